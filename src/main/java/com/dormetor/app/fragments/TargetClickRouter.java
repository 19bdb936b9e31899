/*
 * Routes a view click, with the clicked view, to one of four handlers chosen by kind, casting the
 * Object target to the type each branch expects.
 */
package com.dormetor.app.fragments;

import android.view.View;

public final class TargetClickRouter implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public TargetClickRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                VerifyPhoneFragment$7.resendSms((VerifyPhoneFragment$7) target, view);
                break;
            case 1:
                AbsUserFragment.onLatchOutputOneClick((AbsUserFragment) target, view);
                break;
            case 2:
                GatesFragment.onUserImageClick((GatesFragment) target, view);
                break;
            // Kind 3 and any larger value end here, so the target must then be an RtcCallFragment
            // or the cast throws.
            default:
                RtcCallFragment.handleFullScreenClick((RtcCallFragment) target, view);
                break;
        }
    }
}
