/*
 * Defers one fragment action behind a Runnable: the opcode fixed at construction picks which of
 * ten static handlers run() calls, and target is cast to that handler's owner type.
 */
package com.dormetor.app.fragments;

public final class FragmentActionRunnable implements Runnable {

    /**
     * Values 0 to 8 select specific handlers. Opcode 9 and any other value fall through to
     * ManagerAddUserFragment.pickContactsFromPermissionGranted.
     */
    public final int opcode;

    public final Object target;

    public FragmentActionRunnable(int opcode, Object target) {
        this.opcode = opcode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Each case returns straight away, so exactly one handler runs per call; a target of the
        // wrong type for its opcode throws ClassCastException.
        switch (opcode) {
            case 0: GatesFragment$11.invokeOpenVpRelay1((GatesFragment$11) target); return;
            case 1: GatesFragment$11$4.invokeOnFailed4((GatesFragment$11$4) target); return;
            case 2: GatesFragment$12.invokeOnResponse2((GatesFragment$12) target); return;
            case 3: GatesFragment$16.applyFailedLoadStatus((GatesFragment$16) target); return;
            case 4: GatesFragment$4.applyLoadFailedStatus((GatesFragment$4) target); return;
            case 5: ManagerEditUserFragment$3.setFailedStatus((ManagerEditUserFragment$3) target); return;
            case 6: ManagerEditUserFragment$5.setFailedStatus((ManagerEditUserFragment$5) target); return;
            case 7: AddNewGateFragment_1.launchDecoderFromResume((AddNewGateFragment_1) target); return;
            case 8: DeviceLinkFragment.openSettingsFromResume((DeviceLinkFragment) target); return;
            default: ManagerAddUserFragment.pickContactsFromPermissionGranted((ManagerAddUserFragment) target);
        }
    }
}
