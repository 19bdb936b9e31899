/*
 * Serves as a callback for two interfaces: completion results are routed by kind to one of two
 * static RtcCallFragment handlers, while exceptions go to a single handler.
 */
package com.dormetor.app.fragments;

import com.dormetor.app.webRtcLib.PalMqttSignaling;

public final class MqttCompletionCallback implements PalMqttSignaling.ICompletion, x6.d_2 {

    public final int kind;

    public MqttCompletionCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void completion(boolean success) {
        switch (kind) {
            case 0:
                RtcCallFragment$6.ignoreFailedState(success);
                break;
            default:
                RtcCallFragment.ignoreCallReady(success);
                break;
        }
    }

    /**
     * Unlike completion, this ignores kind: every instance forwards the exception to
     * VerifyPhoneFragment.onSmsClientFailed.
     */
    @Override
    public final void h(Exception e) {
        VerifyPhoneFragment.onSmsClientFailed(e);
    }
}
