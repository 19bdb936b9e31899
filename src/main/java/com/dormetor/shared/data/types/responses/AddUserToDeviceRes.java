/*
 * Adds user and invite details to the SimpleRes fields for the reply that Gson fills from JSON.
 * invite is a primitive and defaults to false, while image is a boxed Boolean, so callers can tell
 * an absent "image" key (null) from an explicit false.
 */
package com.dormetor.shared.data.types.responses;

import com.google.gson.annotations.SerializedName;

public class AddUserToDeviceRes extends SimpleRes{
    @SerializedName("invite")
    private boolean invite;
    @SerializedName("userId")
    private String userId;
    @SerializedName("image")
    private Boolean image;
    /**
     * Carried as a plain string under "messageText"; nothing here formats or checks it.
     */
    @SerializedName("messageText")
    private String messageText;

    public Boolean getImage() {
        return image;
    }
    public String getMessageText() {
        return messageText;
    }
    public String getUserId() {
        return userId;
    }
    public boolean isInvite() {
        return invite;
    }

    public void setImage(Boolean image) {
        this.image = image;
    }
    public void setInvite(boolean invite) {
        this.invite = invite;
    }
    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
