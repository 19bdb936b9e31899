/*
 * Extends SimpleRes with one nullable Integer ts that has a getter but no setter.
 */
package com.dormetor.app.data.types.responses;

import u8.FieldKey;

public class CheckTokenRes extends SimpleRes {

    @FieldKey("ts")
    private Integer ts;

    public Integer getTs() {
        return ts;
    }
}
