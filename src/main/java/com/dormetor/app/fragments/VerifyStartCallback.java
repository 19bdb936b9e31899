/*
 * Handles the first server reply in phone verification and fires the second request. The
 * fragment's verifyStart passes an instance to the native timestamp call; on reply it keeps the
 * returned key in the fragment's mT1_S, derives a value from it through the native getT2, and
 * sends it with the session id and activation type to sVerifyStart, handing on to a
 * VerifyTokenCallback for the next step. Every subscription goes into the fragment's composite so
 * leaving or going back can clear it. Any failure is logged to Crashlytics, the wait dialog is
 * hidden, an error snackbar is shown and the fragment returns to phone entry.
 */
package com.dormetor.app.fragments;

import androidx.annotation.NonNull;

import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.FaceDetectNative;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.data.types.responses.OneTimeTokenResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import io.reactivex.rxjava3.disposables.Disposable;

class VerifyStartCallback implements Response {

    final VerifyPhoneFragment fragment;
    final FaceDetectNative faceDetectNative;
    final String phone;
    final String startType;

    VerifyStartCallback(VerifyPhoneFragment fragment, FaceDetectNative faceDetectNative, String phone, String startType) {
        this.fragment = fragment;
        this.faceDetectNative = faceDetectNative;
        this.phone = phone;
        this.startType = startType;
    }

    @Override
    public void onSubscribed(@NonNull Disposable disposable) {
        fragment.mCompositeDisposable.add(disposable);
    }

    @Override
    public void onResponse(Object response) {
        try {
            OneTimeTokenResponse oneTimeTokenResponse = (OneTimeTokenResponse) response;

            // Stored on the fragment because VerifyTokenCallback needs this key again to derive
            // the value used when checking the pin.
            fragment.mT1_S = oneTimeTokenResponse.getK();
            String T1_sPrim = fragment.mT1_S;
            byte[] T1_sPrimByteArr = Utils.hexStringToByteArray(fragment.mT1_S);

            // reads the first 16 bytes; a shorter key fails here and is reported below
            for (int i = 0; i < 16; i++) {
                byte b = T1_sPrimByteArr[i];
            }

            int T2_I[];
            T2_I = faceDetectNative.getT2(T1_sPrimByteArr);

            String output = SharedUtils.intToHexString(T2_I);
            HashMap<String, Object> data = new HashMap<>();

            String pk = oneTimeTokenResponse.getPk();
            // The box entry is added only when the reply carries a pk; without one the request
            // goes out with just k, s, v and type.
            if (FaceDetectNative.getInstance() != null && pk != null) {
            FaceDetectNative.getInstance().setPk(pk);
            FaceDetectNative.getInstance().setUser(phone);
            FaceDetectNative.getInstance().startBox();
            data.put("b", FaceDetectNative.getInstance().getBox());
            }

            data.put("k", output);
            data.put("s", fragment.mSessionId);
            data.put("v", 1);
            data.put("type", startType);
            ConnectionManager.getInstance().sVerifyStart(phone, fragment.mCountryCode, "android", data, new VerifyTokenCallback(this));

        } catch (Exception e) {
            // Reached by a reply of the wrong type, a too-short key or a failure inside the native
            // calls; the user is sent back to edit the number.
            FirebaseCrashlytics.getInstance().log("registration");
            FirebaseCrashlytics.getInstance().log("verifyStart");
            FirebaseCrashlytics.getInstance().log("Get T2 Failure");
            FirebaseCrashlytics.getInstance().recordException(e);

            fragment.mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
            fragment.mPalSnackBar.showSnackBarWithNoAction(fragment.mActivity.getPalCommonActivityMethods().handleSimpleResException(e, phone), SnackBarUtils.SnackBarType.ErrorSnackBar);
            fragment.showPreviousActions();
        }
    }

    @Override
    public void onFailed(Object exception) {
        FirebaseCrashlytics.getInstance().log("registration");
        FirebaseCrashlytics.getInstance().log("verifyStart");
        FirebaseCrashlytics.getInstance().log("Get TimeStamp Failure");

        // Anything that is not an Exception is replaced by a generic Exception with the same label
        // so Crashlytics can record it.
        FirebaseCrashlytics.getInstance().recordException((exception instanceof Exception) ? (Exception) exception : new Exception("Get TimeStamp Failure"));

        fragment.mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
        fragment.mPalSnackBar.showSnackBarWithNoAction(fragment.mActivity.getPalCommonActivityMethods().handleSimpleResException(exception, phone), SnackBarUtils.SnackBarType.ErrorSnackBar);

        fragment.showPreviousActions();
    }
}
