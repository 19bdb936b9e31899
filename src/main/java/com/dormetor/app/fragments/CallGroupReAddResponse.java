/*
 * Second step of a call-group change: handles the reply to the re-add request that
 * CallGroupRemoveResponse sends. It sets the fragment's edit status on the UI thread, 3 on success
 * and 4 on failure. It then goes back with either the server message or the error text. Its
 * subscription joins the fragment's composite disposable, so clearing that disposable on stop
 * disposes a pending re-add.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.responses.SimpleRes;

class CallGroupReAddResponse implements Response {
    final CallGroupRemoveResponse parent;

    public CallGroupReAddResponse(CallGroupRemoveResponse parent) {
        this.parent = parent;
    }

    public void onResponse(Object responseObject) {
        parent.fragment.mActivity.runOnUiThread(() -> parent.fragment.mUserEditStatus.setValue(3));
        parent.fragment.mActivity.getPalCommonActivityMethods().goBack(((SimpleRes) responseObject).getMsg(), SnackBarUtils.SnackBarType.SuccessSnackBar);
    }

    public void onFailed(Object response) {
        parent.fragment.mActivity.runOnUiThread(() -> parent.fragment.mUserEditStatus.setValue(4));
        parent.fragment.mActivity.getPalCommonActivityMethods().goBack(parent.fragment.mActivity.getPalCommonActivityMethods().handleSimpleResException(response), SnackBarUtils.SnackBarType.ErrorSnackBar);
    }

    public void onSubscribed(Disposable d) {
        parent.fragment.userFragmentCompositeDisposable.add(d);
    }
}
