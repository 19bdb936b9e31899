/*
 * Plain holder for a set of credential and timing strings plus a list of IceServerStruct entries,
 * each field tagged with a b_2 key equal to its field name. Every getter returns the stored field
 * as is and every setter overwrites it, with no checks or conversion.
 */
package com.dormetor.app.data.types;

import java.util.List;

import u8.b_2;

public class RtcStunTurnStruct {

    @b_2("dateCreated")
    private String dateCreated;

    @b_2("password")
    private String password;

    @b_2("iceServers")
    private List<IceServerStruct> iceServers;

    /**
     * ttl is kept as a String, not a number, so any arithmetic on it needs parsing first.
     */
    @b_2("ttl")
    private String ttl;

    @b_2("username")
    private String username;

    @b_2("dateUpdated")
    private String dateUpdated;

    public String getDateCreated()
    {
        return dateCreated;
    }

    public String getDateUpdated()
    {
        return dateUpdated;
    }

    /**
     * Returns the list object itself, so changes made through it change this instance; it starts
     * as null until a setter or other code assigns it.
     */
    public List<IceServerStruct> getIceServers()
    {
        return iceServers;
    }

    public String getPassword()
    {
        return password;
    }

    public String getTtl()
    {
        return ttl;
    }

    public String getUsername()
    {
        return username;
    }

    public void setDateCreated( String dateCreated )
    {
        this.dateCreated = dateCreated;
    }

    public void setDateUpdated( String dateUpdated )
    {
        this.dateUpdated = dateUpdated;
    }

    public void setIceServers( List<IceServerStruct> iceServers )
    {
        this.iceServers = iceServers;
    }

    public void setPassword( String password )
    {
        this.password = password;
    }

    public void setTtl( String ttl )
    {
        this.ttl = ttl;
    }

    public void setUsername( String username )
    {
        this.username = username;
    }

}
