/*
 * Handles the result of the link request sent from DeviceLinkFragment: failure shows an error
 * snackbar, success shows a success snackbar and fetches the link status again two seconds later,
 * and the request's Disposable joins the fragment's composite so it is cleared with the fragment's
 * view.
 */
package com.dormetor.app.fragments;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.shared.Response;

/*
 * Handles the result of establishing a device link
 */
class DeviceLinkEstablishResponse implements Response {
	final DeviceLinkFragment this$0;

	public DeviceLinkEstablishResponse(final DeviceLinkFragment this$0) {
		this.this$0 = this$0;
	}

	@Override
	public void onFailed(final Object errorBody) {
		this.this$0.mPalSnackBar.showSnackBarWithNoAction(this.this$0.mTranslationManager.getTranslationString("operation_failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
	}

	@Override
	public void onResponse(final Object response) {
		this.this$0.mPalSnackBar.showSnackBarWithNoAction(this.this$0.mTranslationManager.getTranslationString("device_linking_success"), SnackBarUtils.SnackBarType.SuccessSnackBar);
		// Runs on the main looper because fetchDeviceLinkStatus calls setValue and changes views.
		new Handler(Looper.getMainLooper()).postDelayed(() -> this.this$0.fetchDeviceLinkStatus(), 2000L);
	}

	@Override
	public void onSubscribed(final Disposable disposable) {
		this.this$0.deviceLinkFragmentCompositeDisposable.add(disposable);
	}
}
