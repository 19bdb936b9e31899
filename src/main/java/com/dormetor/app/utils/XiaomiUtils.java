package com.dormetor.app.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.dormetor.app.MainApplication;

import java.lang.reflect.Method;

/**
 * MIUI specifics: MIUI keeps extra app-op permissions (e.g. 10020, show on the lock screen) that the
 * public API cannot ask for.
 */
public class XiaomiUtils {
    public static boolean isMIUI() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Reads the MIUI app-op through AppOpsManager.checkOpNoThrow(int, int, String); anything that
     * cannot be read counts as not granted.
     */
    public static boolean isCustomPermissionGranted(int op) {
        Context context = MainApplication.applicationContext;
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Object mode = checkOp.invoke(manager, op, Process.myUid(), context.getPackageName());
            return mode instanceof Integer && (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
