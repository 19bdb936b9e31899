/*
 * Handles the reply to the user update sent by saveChanges. On success it sets status 3 first.
 * Then, only when the edited id equals userPhoneNumber, it copies the latch, admin and local-only
 * switches into a DormeTorDevice and writes them over the matching local device rows. A changed
 * admin flag pops the back stack inclusively instead of going back one step. Every other success
 * goes back with the server message. A failure sets status 4 and goes back with the error text.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.utils.DataBaseManager;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.DormeTorDevice;
import com.dormetor.shared.data.types.responses.SimpleRes;

 class UserUpdateResponse implements Response {
    final ManagerEditUserFragment fragment;

    public UserUpdateResponse(ManagerEditUserFragment fragment) {
        this.fragment = fragment;
    }

    public void onResponse(Object responseObject) {

        this.fragment.mActivity.runOnUiThread(() -> this.fragment.mUserEditStatus.setValue(3));
        SimpleRes response = (SimpleRes) responseObject;
        // Exact comparison here, unlike UserRemoveResponse, which ignores case.
        if (this.fragment.userPhoneNumber.equals(this.fragment.tvEditUserId.getText().toString())) {
            DormeTorDevice updatedUserDevice = new DormeTorDevice();
            updatedUserDevice.setIsOutput1Latch(this.fragment.latchOutputOneSw.isChecked());
            updatedUserDevice.setIsOutput2Latch(this.fragment.latchOutputTwoSw.isChecked());
            updatedUserDevice.setIsAdmin(this.fragment.adminToggle.isChecked());
            updatedUserDevice.setIsLocalOnly(this.fragment.localOnlySw.isChecked());
            // Two-relay devices get two row updates. For a second-relay setting id, these are the
            // normalized id and the id itself; otherwise, the id and the id with ":2" appended.
            // For example, id X updates rows X and X:2.
            if (Utils.doesTwoRelayDevice(this.fragment.mDevice.getId())) {
                if (Utils.isInSecondRelaySetting(this.fragment.mDevice.getId())) {
                    DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(Utils.deviceIdNormalizer(this.fragment.mDevice.getId())), updatedUserDevice);
                    DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(this.fragment.mDevice.getId()), updatedUserDevice);
                } else {
                    DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(this.fragment.mDevice.getId()), updatedUserDevice);
                    DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(this.fragment.mDevice.getId() + ":2"), updatedUserDevice);
                }
            } else {
                DataBaseManager.getInstance().update(DormeTorDevice.DEVICE_ID.eq(this.fragment.mDevice.getId()), updatedUserDevice);
            }
            // mDevice's admin flag is unboxed here, so it must be non-null. When it differs from
            // the toggle, the back stack is popped inclusively.
            if (this.fragment.mDevice.getAdmin().booleanValue() != this.fragment.adminToggle.isChecked()) {
                this.fragment.mActivity.getPalCommonActivityMethods().popBackStackInclusive(response.getMsg(), SnackBarUtils.SnackBarType.SuccessSnackBar);
                return;
            } else {
                this.fragment.mActivity.getPalCommonActivityMethods().goBack(response.getMsg(), SnackBarUtils.SnackBarType.SuccessSnackBar);
                return;
            }
        }
        this.fragment.mActivity.getPalCommonActivityMethods().goBack(response.getMsg(), SnackBarUtils.SnackBarType.SuccessSnackBar);
    }

    public void onFailed(Object response) {
        this.fragment.mActivity.runOnUiThread(() -> this.fragment.mUserEditStatus.setValue(4));
        this.fragment.mActivity.getPalCommonActivityMethods().goBack(this.fragment.mActivity.getPalCommonActivityMethods().handleSimpleResException(response), SnackBarUtils.SnackBarType.ErrorSnackBar);
    }

    public void onSubscribed(Disposable d) {
        this.fragment.userFragmentCompositeDisposable.add(d);
    }
}
