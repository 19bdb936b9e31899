/*
 * Hands a result, cast to i_2, to one of two handlers by kind, with the target cast to a
 * LottieAnimationView for kind 0 and to a GateOptionsFragment otherwise.
 */
package com.dormetor.app.fragments;

import c3.i0;

import com.airbnb.lottie.LottieAnimationView;

public final class LottieResultRouter implements i0 {

    public final int kind;
    public final Object target;

    public LottieResultRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onResult(Object value) {
        switch (kind) {
            case 0:
                AbsUserFragment.playLoadingAnimation((LottieAnimationView) target, (c3.i_2) value);
                break;
            default:
                GateOptionsFragment.onLoadingAnimationReady((GateOptionsFragment) target, (c3.i_2) value);
                break;
        }
    }
}
