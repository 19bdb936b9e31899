/*
 * Gson-mapped reply holding STUN/TURN connection data: a list of IceServerStruct entries plus
 * username, password, ttl and the created and updated dates. All scalar values are kept as the raw
 * strings received, with no parsing or checks.
 */
package com.dormetor.shared.data.types;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RtcStunTurnStruct
{
    @SerializedName("dateCreated")
    private String dateCreated;
    @SerializedName("dateUpdated")
    private String dateUpdated;
    /**
     * The list is stored and returned by reference, so changes made through the list from
     * getIceServers show up in this object; it is null if the JSON has no iceServers key.
     */
    @SerializedName("iceServers")
    private List<IceServerStruct> iceServers;
    @SerializedName("password")
    private String password;
    /**
     * ttl stays a String as received, so callers that need a number must parse it themselves and
     * handle a null or non-numeric value.
     */
    @SerializedName("ttl")
    private String ttl;
    @SerializedName("username")
    private String username;

    public String getDateCreated() {
        return this.dateCreated;
    }

    public String getDateUpdated() {
        return this.dateUpdated;
    }

    public List<IceServerStruct> getIceServers() {
        return this.iceServers;
    }

    public String getPassword() {
        return this.password;
    }

    public String getTtl() {
        return this.ttl;
    }

    public String getUsername() { return this.username; }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateUpdated(String dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public void setIceServers(List<IceServerStruct> iceServers) {
        this.iceServers = iceServers;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTtl(String ttl) {
        this.ttl = ttl;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
