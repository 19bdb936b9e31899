package permissions;

import android.content.Context;

import permissions.dispatcher.PermissionUtils;

/**
 * Permission check used by the gates screen. A permission the running Android version does not
 * have (BLUETOOTH_SCAN below API 31) counts as granted, as PermissionsDispatcher does.
 */
public class PermissionsHelper {

    public static boolean hasPermissions(Context context, String permission) {
        return PermissionUtils.hasSelfPermissions(context, permission);
    }
}
