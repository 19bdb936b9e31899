/*
 * Extends SimpleRes with four FieldKey-tagged fields: a primitive invite flag that reads false
 * when unset, a nullable Boolean image, and the strings userId and messageText.
 * DormeTorAPI.deviceAddAuthUserForDevice returns this type.
 */
package com.dormetor.app.data.types.responses;

import u8.FieldKey;

public class AddUserToDeviceRes extends SimpleRes {

    @FieldKey("invite")
    private boolean invite;

    /**
     * Unlike invite, this flag is boxed, so an absent value stays null and must be checked before
     * unboxing.
     */
    @FieldKey("image")
    private Boolean image;

    @FieldKey("userId")
    private String userId;

    @FieldKey("messageText")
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
