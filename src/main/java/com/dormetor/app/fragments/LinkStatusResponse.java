/*
 * Handles the answer to the link-status request made after a token arrives. Whichever way it ends,
 * a user name is stored in Preferences, the polling timer is cancelled and purged, and the
 * activity is told that linking is complete; only the source of the name differs.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.responses.DeviceLinkStatus;
import com.dormetor.shared.data.types.responses.VerifyCodeSecondaryRes;

class LinkStatusResponse implements Response {
   final LinkTokenResponse parent;
   final VerifyCodeSecondaryRes verifyCodeSecondaryRes;

   public LinkStatusResponse(LinkTokenResponse parent, VerifyCodeSecondaryRes verifyCodeSecondaryRes) {
      this.parent = parent;
      this.verifyCodeSecondaryRes = verifyCodeSecondaryRes;
   }

   @Override
   public void onSubscribed(Disposable disposable) {
      this.parent.task.listener.fragment.mCompositeDisposable.add(disposable);
   }

   @Override
   public void onResponse(Object result) {
      DeviceLinkStatus deviceLinkStatus = (DeviceLinkStatus)result;

      String userName;
      // tokenType was written by LinkTokenResponse just before this request; a value of 1 selects
      // getName1, any other value selects getName2.
      if (Preferences.from(this.parent.task.listener.fragment.getContext()).getInt("tokenType") == 1) {
         userName = deviceLinkStatus.getName1();
      } else {
         userName = deviceLinkStatus.getName2();
      }

      Preferences.from(this.parent.task.listener.fragment.getContext()).setString("userName", userName);
      this.parent.task.listener.fragment.mPollingTimer.cancel();
      this.parent.task.listener.fragment.mPollingTimer.purge();
      this.parent.task.listener.fragment.mActivity.onDeviceLinkComplete();
   }

   @Override
   public void onFailed(Object result) {
      // On failure the name falls back to the token response's first and last names joined by one
      // space, so a failed status request still completes the link.
      Preferences.from(this.parent.task.listener.fragment.getContext()).setString("userName", this.verifyCodeSecondaryRes.getUser().getFirstname() + " " + this.verifyCodeSecondaryRes.getUser().getLastname());
      this.parent.task.listener.fragment.mPollingTimer.cancel();
      this.parent.task.listener.fragment.mPollingTimer.purge();
      this.parent.task.listener.fragment.mActivity.onDeviceLinkComplete();
   }
}
