/*
 * Decides whether to show a permission explanation dialog and remembers, per permission, whether
 * it was refused, using boolean flags in the private "PermissionStatus" preference file.
 * askForPermissions checks the runtime grants. If all are granted, it clears the flags and runs
 * the positive runnable. If some are missing and no flag is stored, it shows the dialog. If a flag
 * is stored, it rewrites the flags and runs the negative runnable. The dialog's button, message
 * and icon are chosen from the stored flags and the feature key.
 */
package com.dormetor.app.utils;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.dormetor.app.R;
import com.dormetor.shared.TranslationManager;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.ContextCompat;

import permissions.dispatcher.PermissionUtils;

public class PermissionHelper {

    /**
     * Permission names, which also serve as the keys of the boolean refusal flags in the
     * preference file.
     */
    @NonNull
    private String[] mPermissions;
    private Context mContext;
    private Runnable mPositiveRunnable;
    private Runnable mNegativeRunnable;
    private TranslationManager mTranslationManager;
    /**
     * Feature key that picks the dialog icon and message; it must be non-null, because both
     * resolvers switch on it and a switch on a null string throws NullPointerException.
     */
    private String mPalPermission;
    /**
     * Most recently shown dialog; each show call replaces it, so dismiss and isShowing only reach
     * the latest one.
     */
    private PermissionDialog mDialog;
    /**
     * Null when the helper was built with a null context; isAnyOfPermissionsDenied then answers
     * false until writePermissionsDeniedStatus(Context, boolean) loads the file.
     */
    private SharedPreferences mSharedPreferences;

    private static final String PERMISSION_SP = "PermissionStatus";

    /**
     * Both constructors open the same private preference file, so flags written by one helper are
     * seen by any other helper that uses the same permission name.
     */
    public PermissionHelper(Context context, String palFeature, String[] permissions, TranslationManager translationManager, Runnable positiveRunnable, Runnable negativeRunnable) {
        for (String permission: permissions)
            if (permission == null)
                permission = "";
        mPermissions = permissions;
        this.mContext = context;
        this.mPositiveRunnable = positiveRunnable;
        this.mNegativeRunnable = negativeRunnable;
        this.mTranslationManager = translationManager;
        mPalPermission = palFeature;
        if (mContext != null) {
            mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PERMISSION_SP, Context.MODE_PRIVATE);
        }
    }

    /**
     * Wraps the single permission in a one-element array; the rest matches the array constructor.
     */
    public PermissionHelper(Context context, String palFeature, String permission, TranslationManager translationManager, Runnable positiveRunnable, Runnable negativeRunnable) {
        mPermissions = new String[]{permission};
        this.mContext = context;
        this.mPositiveRunnable = positiveRunnable;
        this.mNegativeRunnable = negativeRunnable;
        this.mTranslationManager = translationManager;
        mPalPermission = palFeature;
        if (mContext != null) {
            mSharedPreferences = mContext.getSharedPreferences(PERMISSION_SP, Context.MODE_PRIVATE);
        }
    }

    /**
     * For the camera, tries to open camera 0 and reports true only if that succeeds. For any other
     * permission, it needs the runtime grant and, where the permission maps to an app-op, that op
     * must be MODE_ALLOWED.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean hasSelfPermissionForXiaomi(Context context, String permission){
        if (permission.equalsIgnoreCase("android.permission.CAMERA")){
            Camera camera = null;
            try {
                camera = Camera.open(0);
            } catch (RuntimeException e) {
                // Opening throws RuntimeException when the camera is busy or blocked; the finally
                // block still runs, with camera null.
                return false;
            }finally {
                // Releasing at once frees the device for later real use; this also runs on the
                // success path before true is returned.
                if (camera != null) camera.release();
            }
            return true;
        }

        AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
        String op = AppOpsManagerCompat.permissionToOp(permission);
        // Without the app-op service the op cannot be checked, so the answer is false.
        if (appOpsManager == null) return false;

        // A null op means no app-op guards this permission, so only the runtime grant decides; a
        // granted permission whose op is MODE_IGNORED gives false.
        return (op == null || appOpsManager.checkOpNoThrow(op, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED) && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void openApplicationSettings() {
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.setData(Uri.parse("package:" + mContext.getPackageName()));
        mContext.startActivity(appSettingsIntent);
    }

    /**
     * True only if some permission that PermissionUtils.hasSelfPermissions reports false for also has a stored true flag. It
     * stops at the first match. It is false for an empty array or when preferences are null.
     */
    public boolean isAnyOfPermissionsDenied() {
        boolean isDenied = false;
        if (mSharedPreferences != null) {
            for (String permission : mPermissions) {
                if (!PermissionUtils.hasSelfPermissions(mContext, permission)) {
                    isDenied = mSharedPreferences.getBoolean(permission, false);
                    if (isDenied) break;
                }
            }
        }
        return isDenied;
    }

    public void askForPermissionExplicitly() {
        showPermissionExplanationDialog();
    }

    public void askForPermissions() {
        // ORs over every permission with no early exit; with one granted and one missing, the
        // result ends true.
        boolean isSomePermissionNotGranted = false;
        for (String permission : mPermissions) {
            isSomePermissionNotGranted |= ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED;
        }
        if (isSomePermissionNotGranted) {
            if (!isAnyOfPermissionsDenied()) {
                for (String permission : mPermissions) {
                }
                // No stored refusal yet, so the explanation dialog is shown and the next step is
                // left to the runnables passed to it; no system request is made here.
                showPermissionExplanationDialog(mPositiveRunnable, mNegativeRunnable);
            } else {
                for (String permission : mPermissions) {
                }
                // A stored refusal exists, so the flags of still-missing permissions are rewritten
                // true and the negative path runs without a dialog.
                writePermissionsDeniedStatus(true);
                if (mNegativeRunnable != null) {
                    mNegativeRunnable.run();
                }
            }
        } else {
            // Everything is granted, so all flags reset to false; a later revocation then starts
            // again with the explanation dialog.
            writePermissionsDeniedStatus(false);
            if (mPositiveRunnable != null) {
                mPositiveRunnable.run();
            }
        }
    }

    /**
     * Read by askForPermissions and the private show method; the public show method takes its own
     * runnables instead.
     */
    public void setPositiveRunnable(Runnable runnable) {
        mPositiveRunnable = runnable;
    }

    public void dismissPermissionDialog() {
        if (mDialog != null) {
            mDialog.dismissPermissionDialog();
        }
    }

    public boolean isPermissionDialogShowing() {
        boolean dialogShowing = false;
        if (mDialog != null) {
            dialogShowing = mDialog.isShowingPermissionDialog();
        }
        return dialogShowing;
    }

    /**
     * Builds a fresh dialog with the given callbacks rather than the stored ones; the button shows
     * the settings label when a stored refusal exists and the continue label otherwise.
     */
    public void showPermissionExplanationDialog(Runnable positiveRunnable, Runnable negativeRunnable) {
        mDialog = new PermissionDialog(mContext, mTranslationManager, positiveRunnable, negativeRunnable);
        mDialog.setContinueButton(isAnyOfPermissionsDenied() ? mTranslationManager.getTranslationString("settings") : mTranslationManager.getTranslationString("continue"));
        mDialog.setMessage(permissionMessageResolver());
        mDialog.setImageView(permissionImageResolver());
        mDialog.showPermissionDialog();
    }

    public void writePermissionsDeniedStatus(boolean status) {
        if(mContext != null) {
            writePermissionsDeniedStatus(mContext, status);
        }
    }

    /**
     * Reloads mSharedPreferences from the given context, so later isAnyOfPermissionsDenied calls
     * read this file even if the constructor had none. Example: status true with camera granted
     * and location missing writes only location=true.
     */
    public void writePermissionsDeniedStatus(Context context, boolean status) {
        if (context != null) {
            mSharedPreferences = context.getSharedPreferences(PERMISSION_SP, Context.MODE_PRIVATE);
            if (mSharedPreferences != null) {
                for (String permission : mPermissions) {
                    // A false status is written for every permission; a true status only for permissions that
                    // PermissionUtils.hasSelfPermissions reports false for. Each one is applied on its own editor.
                    if (!status || !PermissionUtils.hasSelfPermissions(context, permission)) {
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putBoolean(permission, status);
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no positive runnable is set, so askForPermissionExplicitly then shows no
     * dialog.
     */
    private void showPermissionExplanationDialog() {
        if (mPositiveRunnable != null) {
            mDialog = new PermissionDialog(mContext, mTranslationManager, mPositiveRunnable, mNegativeRunnable);
            mDialog.setContinueButton(isAnyOfPermissionsDenied() ? mTranslationManager.getTranslationString("settings") : mTranslationManager.getTranslationString("continue"));
            mDialog.setMessage(permissionMessageResolver());
            mDialog.setImageView(permissionImageResolver());
            mDialog.showPermissionDialog();
        }
    }



    /**
     * Three location-style keys share one icon; any unknown key gets the settings icon.
     */
    private Drawable permissionImageResolver() {
        switch (mPalPermission) {
            case "palGeoLocation":
            case "palBleScanSdk31":
            case "palLocation":
                return ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_location_on_24px);
            case "palNotifications":
                return ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_notifications_24);
            case "palContacts":
                return ContextCompat.getDrawable(mContext, R.drawable.ic_contact_calendar_24px);
            case "palManageOwnCalls":
                return ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_call_24_black);
            case "palCamera":
                return ContextCompat.getDrawable(mContext, R.drawable.ic_menu_camera);
            default:
                return ContextCompat.getDrawable(mContext, R.drawable.ic_baseline_settings_24_black);
        }
    }

    /**
     * Picks the settings text when a stored refusal exists, matching the settings button label,
     * and the rationale text otherwise; palBleScanSdk31 shares the location texts, and unknown
     * keys give an empty message.
     */
    private String permissionMessageResolver() {
        switch (mPalPermission) {
            case "palLocation":
            case "palBleScanSdk31":
                if (isAnyOfPermissionsDenied()) {
                    return mTranslationManager.getTranslationString("location_permission_settings");
                } else return mTranslationManager.getTranslationString("location_rationale");
            case "palGeoLocation":
                if (isAnyOfPermissionsDenied()) {
                    return mTranslationManager.getTranslationString("geolocation_permission_settings");
                } else return mTranslationManager.getTranslationString("geolocation_rationale");
            case "palContacts":
                if (isAnyOfPermissionsDenied()) {
                    return mTranslationManager.getTranslationString("contacts_permission_settings");
                } else return mTranslationManager.getTranslationString("contacts_rationale");
            case "palNotifications":
                if (isAnyOfPermissionsDenied()) {
                    return mTranslationManager.getTranslationString("notifications_permission_setting");
                } else return mTranslationManager.getTranslationString("notifications_permission_rationale");
            case "palManageOwnCalls":
                if (isAnyOfPermissionsDenied()) {
                    return mTranslationManager.getTranslationString("phone_call_permission_settings");
                } else return mTranslationManager.getTranslationString("call_rationale");
            case "palCamera":
                if (isAnyOfPermissionsDenied()) {
                    return mTranslationManager.getTranslationString("camera_permission_settings");
                } else return mTranslationManager.getTranslationString("turn_on_camera_permission");
            default:
                return "";
        }
    }
}
