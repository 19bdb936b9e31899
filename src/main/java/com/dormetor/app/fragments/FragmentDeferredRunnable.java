/*
 * Wraps a deferred fragment update as a Runnable so it can be posted and run later; the opcode set
 * at construction selects one of twenty static handlers, and target is cast to the class that
 * handler belongs to.
 */
package com.dormetor.app.fragments;

public final class FragmentDeferredRunnable implements Runnable {

    /**
     * Opcodes 0 to 18 have named cases. Opcode 19 or any other value ends at
     * RtcIncomingCallFragment.finishCallActivity.
     */
    public final int opcode;

    /**
     * Its runtime type must match the opcode: for example, opcode 11 needs a UsersFragment$1 and
     * opcode 18 an RtcCallFragment.
     */
    public final Object target;

    public FragmentDeferredRunnable(int opcode, Object target) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Every case returns immediately, so one run() triggers exactly one handler; running the
        // object again repeats the same handler with the same target.
        switch (opcode) {
            case 0: AddNewGateFragment_4$3.setFailedStatus((AddNewGateFragment_4$3) target); return;
            case 1: DeviceLinkFragment$1.refetchStatus((DeviceLinkFragment$1) target); return;
            case 2: GatesFragment$11.invokeLatchOnGate6((GatesFragment$11) target); return;
            case 3: GatesFragment$11$3.invokeOnResponse1((GatesFragment$11$3) target); return;
            case 4: GatesFragment$11$4.invokeOnResponse1((GatesFragment$11$4) target); return;
            case 5: GatesFragment$13.applyConfirmedStatus((GatesFragment$13) target); return;
            case 6: GatesFragment$16.applyReadyLoadStatus((GatesFragment$16) target); return;
            case 7: GatesFragment$3.applyOpenedStatus((GatesFragment$3) target); return;
            case 8: GatesFragment$5.applyOpenSuccessStatus((GatesFragment$5) target); return;
            case 9: GoogleMapFragment$6.onResponseGoBack((GoogleMapFragment$6) target); return;
            case 10: ManagerEditUserFragment$3$1.setFailedStatus((ManagerEditUserFragment$3$1) target); return;
            case 11: UsersFragment$1.showFab((UsersFragment$1) target); return;
            case 12: AddNewGateFragment_1.launchDecoderFromRetry((AddNewGateFragment_1) target); return;
            case 13: AddNewGateFragment_4.setLoadingStatus((AddNewGateFragment_4) target); return;
            case 14: GateOptionsFragment.onNoChallengeSelected((GateOptionsFragment) target); return;
            case 15: GoogleAssistantFragment.resyncGoogleHome((GoogleAssistantFragment) target); return;
            case 16: GoogleMapFragment.openSettingsForPermission((GoogleMapFragment) target); return;
            case 17: ManagerAddUserFragment.pickContactsFromResume((ManagerAddUserFragment) target); return;
            case 18: RtcCallFragment.runTimerFor((RtcCallFragment) target); return;
            default: RtcIncomingCallFragment.finishCallActivity((RtcIncomingCallFragment) target);
        }
    }
}
