/*
 * Adds one parkIsFull flag to what SimpleRes carries. It is primitive, so it reads false when
 * unset, and it is read through parkIsFull() rather than a get- or is- getter.
 */
package com.dormetor.app.data.types.responses;

import u8.FieldKey;

public class AddGuestRes extends SimpleRes {

    @FieldKey("parkIsFull")
    private boolean parkIsFull;

    public boolean parkIsFull() {
        return parkIsFull;
    }

    public void setParkIsFull(boolean parkIsFull) {
        this.parkIsFull = parkIsFull;
    }
}
