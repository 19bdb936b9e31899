/*
 * Holds one history entry that Gson fills from JSON, with each field bound to the key named in its
 * @SerializedName annotation. It has only getters and setters and no logic of its own. The
 * isClicked flag is also mapped to a JSON key, so Gson reads and writes it along with the rest of
 * the entry.
 */
package com.dormetor.shared.data.types;

import com.google.gson.annotations.SerializedName;

public class HistoryElement
{
    @SerializedName("firstname")
    private String firstname;
    @SerializedName("image")
    private Boolean image;
    @SerializedName("lastname")
    private String lastname;
    @SerializedName("operation")
    private String operation;
    @SerializedName("reason")
    private int reason;
    @SerializedName("sn")
    private String sn;
    /**
     * time and image are boxed, so they stay null when their keys are absent, and unboxing them
     * without a null check throws NullPointerException.
     */
    @SerializedName("time")
    private Double time;
    @SerializedName("type")
    private int type;
    @SerializedName("userId")
    private String userId;
    /**
     * Unlike image, this flag is a primitive boolean, so it defaults to false when the key is
     * absent.
     */
    @SerializedName("isClicked")
    private boolean isClicked;

    public HistoryElement() {
    }

    public boolean isClicked() {
        return isClicked;
    }

    public void setClicked(boolean clicked) {
        isClicked = clicked;
    }


    public String getFirstname() {
        return this.firstname;
    }

    public Boolean getImage() {
        return this.image;
    }

    public String getLastname() {
        return this.lastname;
    }

    public String getOperation() {
        return this.operation;
    }

    public int getReason() {
        return this.reason;
    }

    public String getSn() {
        return this.sn;
    }

    public Double getTime() {
        return this.time;
    }

    public int getType() {
        return this.type;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setImage(Boolean image) {
        this.image = image;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setTime(Double time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
