/*
 * Holds one history entry as plain mutable fields with getters and setters and no other logic;
 * each field carries a b_2 annotation with a string key.
 */
package com.dormetor.app.data.types;

import u8.b_2;

public class HistoryElement {
    @b_2("firstname")
    private String firstname;
    @b_2("image")
    private Boolean image;
    /**
     * A primitive boolean, so it is false until setClicked is called.
     */
    @b_2("isClicked")
    private boolean isClicked;
    @b_2("lastname")
    private String lastname;
    @b_2("operation")
    private String operation;
    /**
     * reason and type are primitives and read as 0 when never assigned.
     */
    @b_2("reason")
    private int reason;
    @b_2("sn")
    private String sn;
    /**
     * Boxed Double, so getTime may return null and unboxing that null throws NullPointerException.
     */
    @b_2("time")
    private Double time;
    @b_2("type")
    private int type;
    @b_2("userId")
    private String userId;

    public String getFirstname() {
        return firstname;
    }

    public Boolean getImage() {
        return image;
    }

    /**
     * Reads the isClicked field; its setter is named setClicked, not setIsClicked.
     */
    public boolean isClicked() {
        return isClicked;
    }


    public String getLastname() {
        return lastname;
    }


    public String getOperation() {
        return operation;
    }


    public int getReason() {
        return reason;
    }


    public String getSn() {
        return sn;
    }


    public Double getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }


    /**
     * Only changes this object's field.
     */
    public void setClicked(boolean clicked) {
        isClicked = clicked;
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
