/*
 * First step of a call-group change started by saveChanges. When removal from the old group
 * succeeds, onResponse asks ConnectionManager to add the user back to mDevice with the saved
 * params. It passes itself to CallGroupReAddResponse, which reaches the fragment through it. A
 * failed removal sets status 4 and goes back with the error, and no re-add is attempted.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.MainApplication;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;

import java.util.Map;

 class CallGroupRemoveResponse implements Response {
    final ManagerEditUserFragment fragment;
    /**
     * The params map built by saveChanges, passed as-is as the re-add request body.
     */
    final Map params;

    public CallGroupRemoveResponse(ManagerEditUserFragment fragment, Map map) {
        this.fragment = fragment;

        this.params = map;
    }

    public void onResponse(Object responseObject) {
        ConnectionManager instance = ConnectionManager.getInstance();
        String id = this.fragment.mDevice.getId();
        instance.deviceAddAuthUserForDevice(MainApplication.applicationContext, id, this.params, new CallGroupReAddResponse(this));
    }

    public void onFailed(Object response) {

        this.fragment.mActivity.runOnUiThread(() -> this.fragment.mUserEditStatus.setValue(4));
        this.fragment.mActivity.getPalCommonActivityMethods().goBack(this.fragment.mActivity.getPalCommonActivityMethods().handleSimpleResException(response), SnackBarUtils.SnackBarType.ErrorSnackBar);
    }

    public void onSubscribed(Disposable d) {
        this.fragment.userFragmentCompositeDisposable.add(d);
    }
}
