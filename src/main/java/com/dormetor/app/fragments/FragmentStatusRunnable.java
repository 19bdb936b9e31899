/*
 * Runs one deferred status change when posted: the opcode chosen at construction selects among
 * thirteen static handlers, and target is cast to the class that owns that handler.
 */
package com.dormetor.app.fragments;

public final class FragmentStatusRunnable implements Runnable {

    /**
     * Opcodes 0 through 11 have their own cases. Opcode 12 and any other value call
     * RtcCallFragment.finishCallActivity.
     */
    public final int opcode;

    public final Object target;

    public FragmentStatusRunnable(int opcode, Object target) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Returning from each case limits a single run() to one handler, and the target must match
        // the opcode's cast or run() throws ClassCastException.
        switch (opcode) {
            case 0: AddNewGateFragment_4$3.setSuccessStatus((AddNewGateFragment_4$3) target); return;
            case 1: GatesFragment$11.invokeLatchOnGate7((GatesFragment$11) target); return;
            case 2: GatesFragment$11$3.invokeOnResponse2((GatesFragment$11$3) target); return;
            case 3: GatesFragment$11$4.invokeOnResponse2((GatesFragment$11$4) target); return;
            case 4: GatesFragment$13.applyGroupViolationStatus((GatesFragment$13) target); return;
            case 5: GatesFragment$23.applyLoadingStatus((GatesFragment$23) target); return;
            case 6: GatesFragment$3.applyRemoteOpenedStatus((GatesFragment$3) target); return;
            case 7: GatesFragment$5.applyOpenFailedStatus((GatesFragment$5) target); return;
            case 8: ManagerEditUserFragment$4.setFailedStatus((ManagerEditUserFragment$4) target); return;
            case 9: AddNewGateFragment_4.setFailedStatus((AddNewGateFragment_4) target); return;
            case 10: DeviceLinkFragment.openSettingsAfterDenied((DeviceLinkFragment) target); return;
            case 11: HistoryFragment.showLoadingDialog((HistoryFragment) target); return;
            default: RtcCallFragment.finishCallActivity((RtcCallFragment) target);
        }
    }
}
