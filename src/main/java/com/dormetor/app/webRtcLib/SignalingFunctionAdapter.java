/*
 * Wraps one delegate that acts as either a Mapper or a Guard action. apply treats it as a Source
 * and hands the Long argument to PalMqttSignaling.identityMapper, while call runs it as a
 * StoreOperation.
 */
package com.dormetor.app.webRtcLib;

import functions.Mapper;

import locking.Guard;

import reactive.Source;

import store.StoreOperation;

public final class SignalingFunctionAdapter implements Mapper, Guard.Action {
    public final Object delegate;

    public SignalingFunctionAdapter(final Object _delegate) {
        this.delegate = _delegate;
    }

    @Override
    public final Object apply(final Object arg) {
        return PalMqttSignaling.identityMapper((Source) this.delegate, (Long) arg);
    }

    @Override
    public final Object call() {
        return ((StoreOperation) this.delegate).call();
    }
}
