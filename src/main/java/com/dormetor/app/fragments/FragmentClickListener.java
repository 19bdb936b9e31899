/*
 * Click listener that forwards the clicked view to one of seven static handlers; kind picks the
 * handler and target is cast to that handler's owner.
 */
package com.dormetor.app.fragments;

import android.view.View;
import android.widget.Button;

public final class FragmentClickListener implements View.OnClickListener {

    public final int kind;

    /**
     * Usually a fragment, but for kind 3 it must be a Button.
     */
    public final Object target;

    public FragmentClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 5 are explicit. Kind 6 and any other value call UsersFragment.openAddUser.
        switch (kind) {
            case 0: AddNewGateFragment_4.onAddressFieldClick((AddNewGateFragment_4) target, view); break;
            case 1: DeviceLinkFragment.onAddDeviceClick((DeviceLinkFragment) target, view); break;
            case 2: GateOptionsFragment.onEditGateIconClick((GateOptionsFragment) target, view); break;
            case 3: GateOptionsFragment.onRemoveMeCheckChanged((Button) target, view); break;
            case 4: ManagerEditUserFragment.onChangeUserNameClicked((ManagerEditUserFragment) target, view); break;
            case 5: RtcCallFragment.handleBleClick((RtcCallFragment) target, view); break;
            default: UsersFragment.openAddUser((UsersFragment) target, view);
        }
    }
}
