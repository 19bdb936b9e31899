/*
 * Chooses the channel, "wa" or "sms", for each activation attempt from the calling code and
 * whether WhatsApp is installed. For calling codes "1" and "972" every attempt is "sms". For other
 * codes, the first call made while the app is installed returns "wa" and later calls return "sms".
 */
package com.dormetor.app.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dormetor.app.MainApplication;

public class ActivationHelper {

    private final Boolean mIsSmsOverWhatsapp;

    // number of activation attempts that use WhatsApp before falling back to sms
    private Integer mWhatsAppFirstCounter = 0;
    private String mCurrentActivationMethod;

    public ActivationHelper(String countryCallingCode) {
        // countryCallingCode must be non-null, because equals is called on it.
        mIsSmsOverWhatsapp = countryCallingCode.equals("1") ||
                countryCallingCode.equals("972");

        mWhatsAppFirstCounter = mIsSmsOverWhatsapp ? 0 : 1;
    }

    public static boolean isWhatsAppInstalled() {
        PackageManager pm = MainApplication.applicationContext.getPackageManager();
        boolean isWhatsappInstalled = false;
        try {
            // NameNotFoundException means the package is absent.
            // MainApplication.applicationContext must be set before this static method runs.
            PackageInfo info = pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            isWhatsappInstalled = (info != null);
        } catch (PackageManager.NameNotFoundException e) {
            isWhatsappInstalled = false;
        }
        return isWhatsappInstalled;
    }

    public String getActivationMethod() {
        if(!isWhatsAppInstalled()) {
            mCurrentActivationMethod = "sms";
            return mCurrentActivationMethod;
        }

        if(!mIsSmsOverWhatsapp) {

            // Example: code "44" with the app installed starts the counter at 1, so the first call
            // returns "wa" and drops it to 0, and the next call returns "sms".
            if(mWhatsAppFirstCounter > 0) {
                mWhatsAppFirstCounter--;
                mCurrentActivationMethod = "wa";
                return mCurrentActivationMethod;
            }
        }

        // fallback to sms
        mCurrentActivationMethod = "sms";
        return mCurrentActivationMethod;
    }
}
