/*
 * Defers a single update: the opcode fixed at construction chooses which of twelve static handlers
 * run() calls, and target is cast to that handler's class.
 */
package com.dormetor.app.fragments;

public final class FragmentUpdateRunnable implements Runnable {

    /**
     * Opcodes 0 to 10 have named cases. Opcode 11 and every other value call
     * WelcomeUserFragment.finishRegistration.
     */
    public final int opcode;

    public final Object target;

    public FragmentUpdateRunnable(int opcode, Object target) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Each case returns at once, and the switch reads only opcode, so posting the same
        // instance twice runs the same handler twice.
        switch (opcode) {
            case 0: GatesFragment$11$4.invokeOnFailed3((GatesFragment$11$4) target); return;
            case 1: GatesFragment$12.invokeOnResponse1((GatesFragment$12) target); return;
            case 2: GatesFragment$13.applyFailedStatus((GatesFragment$13) target); return;
            case 3: GatesFragment$3.applyGateOpenFailedStatus((GatesFragment$3) target); return;
            case 4: GoogleMapFragment$3.runMarkerAnimationStep((GoogleMapFragment$3) target); return;
            case 5: ManagerEditUserFragment$5.setSuccessStatus((ManagerEditUserFragment$5) target); return;
            case 6: DeviceLinkFragment.launchDecoderWithPermission((DeviceLinkFragment) target); return;
            case 7: GatesFragment.unlockBtOpen((GatesFragment) target); return;
            case 8: GoogleMapFragment.goBackAfterPermissionDenied((GoogleMapFragment) target); return;
            case 9: ManagerEditUserFragment.setFailedStatus((ManagerEditUserFragment) target); return;
            case 10: RtcCallFragment.logOpenRelay((RtcCallFragment) target); return;
            default: WelcomeUserFragment.finishRegistration((WelcomeUserFragment) target);
        }
    }
}
