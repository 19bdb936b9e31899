/*
 * Handles the second server reply in phone verification and arms the pin code step. It starts the
 * SMS retriever, combines the fragment's stored mT1_S key with the newly returned key through the
 * native getT3 and saves the hex result in the fragment's mT3, which verifyPinCode later sends as
 * k. It replaces the shared fullNumber with the number the server returns and saves it to
 * preferences. For the call-me method it schedules a timeout message; otherwise it confirms that a
 * code was sent. Failures are handled as in VerifyStartCallback: logged, dialog hidden, error
 * shown, back to phone entry.
 */
package com.dormetor.app.fragments;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.Response;
import com.dormetor.shared.SharedUtils;
import com.dormetor.shared.data.types.responses.OneTimeTokenResponse;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import io.reactivex.rxjava3.disposables.Disposable;

class VerifyTokenCallback implements Response {

    final VerifyStartCallback parent;

    VerifyTokenCallback(VerifyStartCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSubscribed(@NonNull Disposable disposable) {
        parent.fragment.mCompositeDisposable.add(disposable);
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The retriever waits for one matching SMS; the fragment's mSmsBroadcastReceiver fills
            // the pin code field from it.
            parent.fragment.startSmsRetrieverClient();
            OneTimeTokenResponse oneTimeTokenResponse = (OneTimeTokenResponse) response;

            String T1_kPrim = oneTimeTokenResponse.getK();
            String T1_sPrim = parent.fragment.mT1_S;

            int[] T3_I;
            T3_I = parent.faceDetectNative.getT3(Utils.hexStringToByteArray(parent.fragment.mT1_S), Utils.hexStringToByteArray(T1_kPrim));
            parent.fragment.mT3 = SharedUtils.intToHexString(T3_I);

            // From here on the server's form of the number is what verifyPinCode sends and what is
            // saved as userId.
            VerifyPhoneFragment.fullNumber = oneTimeTokenResponse.getPn();

            if (parent.fragment.getContext() != null) {
                SharedPreferences prefs =
                        parent.fragment.getContext().getSharedPreferences("Dormetor",
                                Context.MODE_PRIVATE);

                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString("phoneNumber", VerifyPhoneFragment.fullNumber);
                // The flag makes the fragment's onResume hide the wait dialog and clear the flag
                // the next time it resumes.
                if (parent.fragment.mActivationMethod.equals("pn"))
                    editor.putBoolean("waitForCallMe", true);
                editor.apply();
            }

            if (parent.fragment.mActivationMethod.equals("pn")) {
                parent.fragment.mActivity
                        .getPalCommonActivityMethods().hidePleaseWaitDialog();
                // If no pin is submitted within 25000 ms (25 s) the wrong-number message appears;
                // verifyPinCode removes all callbacks on this handler, which cancels it.
                parent.fragment.mCallMeHandler.postDelayed(
                        () -> showWrongNumber(),
                        25000);
            } else {
                parent.fragment.mActivity
                        .getPalCommonActivityMethods().hidePleaseWaitDialog();
                parent.fragment.mPalSnackBar.showSnackBarWithNoAction(
                        parent.fragment.mTranslationManager.getTranslationString("we_sent_you_sms"),
                        SnackBarUtils.SnackBarType.SuccessSnackBar);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("registration");
            FirebaseCrashlytics.getInstance().log("verifyStart");
            FirebaseCrashlytics.getInstance().log("Get T3 Failure");
            FirebaseCrashlytics.getInstance().recordException(e);

            parent.fragment.mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
            parent.fragment.mPalSnackBar.showSnackBarWithNoAction(parent.fragment.mActivity.getPalCommonActivityMethods().handleSimpleResException(e, parent.phone), SnackBarUtils.SnackBarType.ErrorSnackBar);
            parent.fragment.showPreviousActions();
        }
    }

    @Override
    public void onFailed(Object exception) {
        FirebaseCrashlytics.getInstance().log("api");
        FirebaseCrashlytics.getInstance().log("verifyStart");
        FirebaseCrashlytics.getInstance().log("Get T3 Failure");

        FirebaseCrashlytics.getInstance().recordException((exception instanceof Exception) ? (Exception) exception : new Exception("Get T3 Failure"));

        parent.fragment.mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
        parent.fragment.mPalSnackBar.showSnackBarWithNoAction(parent.fragment.mActivity.getPalCommonActivityMethods().handleSimpleResException(exception, parent.phone), SnackBarUtils.SnackBarType.ErrorSnackBar);
        parent.fragment.showPreviousActions();
    }

    /**
     * Runs on the handler's thread after the delay and hides any remaining wait dialog before
     * showing the error.
     */
    private void showWrongNumber() {
        parent.fragment.mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
        parent.fragment.mPalSnackBar.showSnackBarWithNoAction(parent.fragment.mTranslationManager.getTranslationString("wrong_number"), SnackBarUtils.SnackBarType.ErrorSnackBar);
    }
}
