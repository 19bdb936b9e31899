/*
 * Runs the contacts-pick action on ManagerAddUserFragment only while READ_CONTACTS is granted.
 * pickUserFromContactsListWithPermissionCheck calls the action at once if the permission is held,
 * otherwise requests it with code 3. onRequestPermissionsResult must then receive the fragment's
 * permission result to call the action or showDeniedForReadContacts.
 */
package com.dormetor.app.fragments;

import permissions.dispatcher.PermissionUtils;

final class ManagerAddUserFragmentPermissionsDispatcher {
    private static final String[] PERMISSION_PICKUSERFROMCONTACTSLIST;
    private static final int REQUEST_PICKUSERFROMCONTACTSLIST = 3;

    static {
        PERMISSION_PICKUSERFROMCONTACTSLIST = new String[]{"android.permission.READ_CONTACTS"};
    }

    private ManagerAddUserFragmentPermissionsDispatcher() {
    }

    public static void onRequestPermissionsResult(ManagerAddUserFragment target, int requestCode, int[] grantResults) {
        // Results for any other request code are ignored, so neither callback runs for them.
        if (requestCode == REQUEST_PICKUSERFROMCONTACTSLIST) {
            // Every entry must be granted; an empty grantResults array counts as denied.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.pickUserFromContactsList();
            } else {
                target.showDeniedForReadContacts();
            }
        }
    }

    public static void pickUserFromContactsListWithPermissionCheck(ManagerAddUserFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_PICKUSERFROMCONTACTSLIST)) {
            target.pickUserFromContactsList();
        } else {
            target.requestPermissions(PERMISSION_PICKUSERFROMCONTACTSLIST, REQUEST_PICKUSERFROMCONTACTSLIST);
        }
    }
}
