/*
 * Runnable that, when run, calls one of twelve static actions, choosing both the action and the
 * target's expected type by kind. The target is held as a plain Object and cast only inside the
 * selected branch, so a mismatched kind and target pairing fails with ClassCastException at run
 * time rather than at construction. For example, kind 5 with a GatesFragment$3 target calls
 * applyFailedOpenStatus.
 */
package com.dormetor.app.fragments;

public final class PostedRunnableRouter implements Runnable {

    public final int kind;
    /**
     * Its concrete type must match the kind chosen at construction.
     */
    public final Object target;

    public PostedRunnableRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DeviceLinkQrCodeFragment$1.showLoadFailed((DeviceLinkQrCodeFragment$1) target);
                break;
            case 1:
                GatesFragment$11.invokeSetGuestEntrance3((GatesFragment$11) target);
                break;
            case 2:
                GatesFragment$11$3.invokeOnFailed4((GatesFragment$11$3) target);
                break;
            case 3:
                GatesFragment$12.invokeOnResponse0((GatesFragment$12) target);
                break;
            case 4:
                GatesFragment$13.applyDefaultStatus((GatesFragment$13) target);
                break;
            case 5:
                GatesFragment$3.applyFailedOpenStatus((GatesFragment$3) target);
                break;
            case 6:
                ManagerEditUserFragment$5.setSuccessStatus2((ManagerEditUserFragment$5) target);
                break;
            case 7:
                VpDebugFragment$2$1.runPosted((VpDebugFragment$2$1) target);
                break;
            case 8:
                AddNewGateFragment_1.openSettingsFromDenied((AddNewGateFragment_1) target);
                break;
            case 9:
                GateOptionsFragment.restoreAuthSelectionOnPinCancel((GateOptionsFragment) target);
                break;
            case 10:
                ManagerAddUserFragment.openSettingsFromDenied((ManagerAddUserFragment) target);
                break;
            // Kind 11 and every larger value reach markRelayPending, so the target must be an
            // RtcCallFragment.
            default:
                RtcCallFragment.markRelayPending((RtcCallFragment) target);
                break;
        }
    }
}
