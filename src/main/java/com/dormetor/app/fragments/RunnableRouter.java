/*
 * Runnable that, when run, invokes one of ten static actions on a target held as a plain Object,
 * choosing the action by kind. The target is cast only inside the chosen branch, so a kind paired
 * with the wrong target type throws ClassCastException when the runnable runs. For example, kind 7
 * with a GatesFragment$6 target calls reloadGatesList.
 */
package com.dormetor.app.fragments;

public final class RunnableRouter implements Runnable {

    public final int kind;
    public final Object target;

    public RunnableRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DeviceLinkQrCodeFragment$1.showQrCodeReady((DeviceLinkQrCodeFragment$1) target);
                break;
            case 1:
                GatesFragment$11.invokeLatchOnGate8((GatesFragment$11) target);
                break;
            case 2:
                GatesFragment$11$3.invokeOnResponse3((GatesFragment$11$3) target);
                break;
            case 3:
                GatesFragment$12.invokeOnFailed4((GatesFragment$12) target);
                break;
            case 4:
                GatesFragment$13.applyTimerStatus((GatesFragment$13) target);
                break;
            case 5:
                GatesFragment$23.applyReloadStatus((GatesFragment$23) target);
                break;
            case 6:
                GatesFragment$3.applyTimerOpenStatus((GatesFragment$3) target);
                break;
            case 7:
                GatesFragment$6.reloadGatesList((GatesFragment$6) target);
                break;
            case 8:
                ManagerEditUserFragment$4.setSuccessStatus((ManagerEditUserFragment$4) target);
                break;
            // Kind 9 and any larger value arrive here, so the target must be an RtcCallFragment.
            default:
                RtcCallFragment.triggerHangup((RtcCallFragment) target);
                break;
        }
    }
}
