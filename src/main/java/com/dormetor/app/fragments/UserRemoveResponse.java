/*
 * Handles the reply to the removal confirmed in removeUserFromDb. On success it sets status 3 and
 * compares the removed id with userPhoneNumber. On a match it deletes all stored outputs for
 * mDevice and pops the back stack inclusively; otherwise it only goes back. Both paths carry the
 * server message. On failure it sets status 4 and shows the error on the fragment's snackbar,
 * staying on the screen.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.responses.SimpleRes;

 class UserRemoveResponse implements Response {
    final ManagerEditUserFragment fragment;
    final String userIdToDelete;
    final String userPhoneNumber;

    public UserRemoveResponse(ManagerEditUserFragment fragment, String userIdToDelete, String userPhoneNumber) {
        this.fragment = fragment;
        this.userIdToDelete = userIdToDelete;

        this.userPhoneNumber = userPhoneNumber;
    }

    public void onResponse(Object responseObject) {
        SimpleRes response = (SimpleRes) responseObject;
        String msg = response.getMsg();
        // The comparison ignores case, so ids that differ only in letter case still match; a null
        // userPhoneNumber never matches.
        if (this.userIdToDelete.equalsIgnoreCase(this.userPhoneNumber)) {
            DataBaseManager.getInstance().deleteDeviceAllOutputs(this.fragment.mActivity, this.fragment.mDevice.getId());

            this.fragment.mActivity.runOnUiThread(() -> this.fragment.mUserEditStatus.setValue(3));
            this.fragment.mActivity.getPalCommonActivityMethods().popBackStackInclusive(msg, SnackBarUtils.SnackBarType.SuccessSnackBar);
            return;
        }
        this.fragment.mActivity.runOnUiThread(() -> this.fragment.mUserEditStatus.setValue(3));
        this.fragment.mActivity.getPalCommonActivityMethods().goBack(msg, SnackBarUtils.SnackBarType.SuccessSnackBar);
    }

    public void onFailed(Object response) {

        this.fragment.mActivity.runOnUiThread(() -> this.fragment.mUserEditStatus.setValue(4));
        this.fragment.mPalSnackBar.showSnackBarWithNoAction(this.fragment.mActivity.getPalCommonActivityMethods().handleSimpleResException(response), SnackBarUtils.SnackBarType.ErrorSnackBar);
    }

    public void onSubscribed(Disposable d) {
        this.fragment.userFragmentCompositeDisposable.add(d);
    }
}
