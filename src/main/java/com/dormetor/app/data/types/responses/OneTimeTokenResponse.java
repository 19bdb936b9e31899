/*
 * Extends SimpleRes with two strings, k and pn, each under a FieldKey equal to its name.
 * DormeTorAPI returns this type from both requestOneTimeToken and sVerifyStart.
 */
package com.dormetor.app.data.types.responses;

import u8.FieldKey;

public class OneTimeTokenResponse extends SimpleRes {

    @FieldKey("k")
    private String k;

    @FieldKey("pn")
    private String pn;

    public String getK() {
        return k;
    }

    public String getPn() {
        return pn;
    }

    public void setK(String k) {
        this.k = k;
    }

    public void setPn(String pn) {
        this.pn = pn;
    }
}
