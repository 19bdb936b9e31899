/*
 * Extends SimpleRes with one token field that holds an RtcStunTurnStruct under the key "token".
 * DormeTorAPI.vpGetStunTurn reads it from user/ice.
 */
package com.dormetor.app.data.types.responses;

import com.dormetor.app.data.types.RtcStunTurnStruct;

import u8.FieldKey;

public class RtcStunTurnRes extends SimpleRes {

    @FieldKey("token")
    private RtcStunTurnStruct token;

    public RtcStunTurnStruct getToken() {
        return token;
    }

    public void setToken(RtcStunTurnStruct token) {
        this.token = token;
    }
}
