/*
 * Posts one deferred response step for a fragment or one of its nested callback objects; the
 * opcode picks which of fourteen static handlers run() calls.
 */
package com.dormetor.app.fragments;

public final class FragmentResponseRunnable implements Runnable {

    /**
     * Opcodes 0 to 12 have named cases. Opcode 13 or any other value reaches
     * ManagerAddUserFragment.openSettingsFromResume.
     */
    public final int opcode;

    /**
     * For opcode 8 the target is cast to RtcCallFragment even though the handler is declared on
     * RtcCallFragment$8$1.
     */
    public final Object target;

    public FragmentResponseRunnable(int opcode, Object target) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Each branch returns, so only one handler runs, and a mismatched target fails with
        // ClassCastException.
        switch (opcode) {
            case 0: GatesFragment$11$3.invokeOnResponse0((GatesFragment$11$3) target); return;
            case 1: GatesFragment$11$4.invokeOnResponse0((GatesFragment$11$4) target); return;
            case 2: GatesFragment$12.invokeOnResponse3((GatesFragment$12) target); return;
            case 3: GatesFragment$16.applyLoadedLoadStatus((GatesFragment$16) target); return;
            case 4: GatesFragment$3.runBluetoothOffCallback((GatesFragment$3) target); return;
            case 5: GatesFragment$4.applyLoadSuccessStatus((GatesFragment$4) target); return;
            case 6: GoogleMapFragment$6.onFailedResetStatus((GoogleMapFragment$6) target); return;
            case 7: ManagerEditUserFragment$3$1.setSuccessStatus((ManagerEditUserFragment$3$1) target); return;
            case 8: RtcCallFragment$8$1.hangupAfterAnimation((RtcCallFragment) target); return;
            case 9: VerifyPhoneFragment$4$1.showWrongNumberError((VerifyPhoneFragment$4$1) target); return;
            case 10: AddNewGateFragment_1.openSettingsFromResume((AddNewGateFragment_1) target); return;
            case 11: DeviceLinkFragment.launchDecoderAfterResume((DeviceLinkFragment) target); return;
            case 12: GoogleAssistantFragment.openAccountLinking((GoogleAssistantFragment) target); return;
            default: ManagerAddUserFragment.openSettingsFromResume((ManagerAddUserFragment) target);
        }
    }
}
