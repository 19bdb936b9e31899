/*
 * Handles the answer to one link-token poll. On success it stores the returned user data and token
 * type in Preferences and then requests the link status, passing itself and the response so
 * LinkStatusResponse can reach the fragment and fall back to these names; on failure it only
 * counts the miss for LinkTokenPollTask.
 */
package com.dormetor.app.fragments;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.MainApplication;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.responses.VerifyCodeSecondaryRes;

class LinkTokenResponse implements Response {
   final LinkTokenPollTask task;

   public LinkTokenResponse(LinkTokenPollTask task) {
      this.task = task;
   }

   @Override
   public void onSubscribed(Disposable disposable) {
      this.task.listener.fragment.mCompositeDisposable.add(disposable);
   }

   @Override
   public void onResponse(Object result) {
      VerifyCodeSecondaryRes verifyCodeSecondaryRes = (VerifyCodeSecondaryRes)result;
      // Integer.parseInt throws on a non-numeric secondary value, and then nothing below it is
      // stored or requested.
      Preferences.from(this.task.listener.fragment.getContext()).setInt("tokenType", Integer.parseInt(verifyCodeSecondaryRes.getSecondary()));
      Preferences.from(this.task.listener.fragment.getContext()).setString("userId", verifyCodeSecondaryRes.getUser().getId());
      Preferences.from(this.task.listener.fragment.getContext()).setString("sessionToken", verifyCodeSecondaryRes.getUser().getToken());
      Preferences.from(this.task.listener.fragment.getContext()).setBoolean("didUpdateToken", true);
      Preferences.from(this.task.listener.fragment.getContext()).setBoolean("userImageExists", verifyCodeSecondaryRes.getUser().getImage());
      // This comes after the writes above because LinkStatusResponse reads tokenType back from
      // Preferences.
      ConnectionManager.getInstance().getDeviceLinkStatus(MainApplication.applicationContext, new LinkStatusResponse(this, verifyCodeSecondaryRes));
   }

   @Override
   public void onFailed(Object result) {
      Integer counter = this.task.listener.fragment.mPollingCounter;
      DeviceLinkQrCodeFragment fragment = this.task.listener.fragment;
      fragment.mPollingCounter = fragment.mPollingCounter + 1;
      counter = this.task.listener.fragment.mPollingCounter;
   }
}
