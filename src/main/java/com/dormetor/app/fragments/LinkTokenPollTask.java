/*
 * Runs on the fragment's Timer thread and asks for a link token for the fragment's UUID, passing
 * the answer to LinkTokenResponse.
 */
package com.dormetor.app.fragments;

import com.dormetor.shared.ConnectionManager;

import java.util.TimerTask;

class LinkTokenPollTask extends TimerTask {

   final QrCodeLoadListener listener;

   public LinkTokenPollTask(QrCodeLoadListener listener) {
      this.listener = listener;
   }

   @Override
   public void run() {
      // Once four requests have failed, the next tick cancels the timer and backs out of the
      // screen instead of asking again.
      if (listener.fragment.mPollingCounter < 4) {
         ConnectionManager connectionManager = ConnectionManager.getInstance();
         String generatedUuid = listener.fragment.mGeneratedUuid;

         connectionManager.getDeviceLinkToken(generatedUuid, new LinkTokenResponse(this));
      } else {
         listener.fragment.mPollingTimer.cancel();
         listener.fragment.mPollingTimer.purge();
         listener.fragment.mActivity.onBackPressed();
      }

   }
}
