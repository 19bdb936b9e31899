/*
 * Receives one result value and hands it, cast to i_2, to one of three handlers picked by kind;
 * the target is cast per branch, to a LottieAnimationView for kind 0 and to a fragment type
 * otherwise.
 */
package com.dormetor.app.fragments;

import c3.i0;

import com.airbnb.lottie.LottieAnimationView;

public final class CompositionResultRouter implements i0 {

    public final int kind;
    public final Object target;

    public CompositionResultRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onResult(Object value) {
        switch (kind) {
            case 0:
                AbsUserFragment.playFailedAnimation((LottieAnimationView) target, (c3.i_2) value);
                break;
            case 1:
                GoogleMapFragment.onLoadingAnimationReady((GoogleMapFragment) target, (c3.i_2) value);
                break;
            // Kind 2 and any larger value all reach UsersFragment here.
            default:
                UsersFragment.showLoadingAnimation((UsersFragment) target, (c3.i_2) value);
                break;
        }
    }
}
