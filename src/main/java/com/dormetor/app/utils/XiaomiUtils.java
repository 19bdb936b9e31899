package com.dormetor.app.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.dormetor.app.MainApplication;

import java.lang.reflect.Method;

/**
 * MIUI keeps some permissions as its own app ops (10020 lets an app start activities from the
 * background), which the standard permission API does not report.
 */
public class XiaomiUtils {

    public static boolean isMIUI() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Reads the app op through AppOpsManager.checkOpNoThrow(int, int, String), which takes op
     * codes but is not public; false when it cannot be read.
     */
    public static boolean isCustomPermissionGranted(int op) {
        Context context = MainApplication.applicationContext;
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method method = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            Object result = method.invoke(manager, op, Process.myUid(), context.getPackageName());
            return result instanceof Integer && (Integer) result == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }
}
