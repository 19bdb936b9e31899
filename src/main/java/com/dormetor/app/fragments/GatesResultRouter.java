/*
 * Passes a result, cast to i_2, together with the fragment given at construction, to one of two
 * static GatesFragment handlers; kind 0 picks the first and every other kind the second.
 */
package com.dormetor.app.fragments;

import c3.i0;

public final class GatesResultRouter implements i0 {

    public final int kind;
    public final GatesFragment fragment;

    public GatesResultRouter(GatesFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onResult(Object value) {
        switch (kind) {
            case 0:
                GatesFragment.setLoadingComposition(fragment, (c3.i_2) value);
                break;
            default:
                GatesFragment.playShortAnimation(fragment, (c3.i_2) value);
                break;
        }
    }
}
