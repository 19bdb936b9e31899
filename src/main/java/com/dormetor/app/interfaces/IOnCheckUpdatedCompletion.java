/*
 * Callbacks for an update check: loading, done with an updated flag, and database reload.
 */
package com.dormetor.app.interfaces;

public interface IOnCheckUpdatedCompletion {

    void onLoading();
    void onDone(boolean PmIsUpdated);
    void onReloadDb();
}
