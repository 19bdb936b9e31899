/*
 * Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms:play-services-auth). The served
 * library signs in through the Google Play services process, which Robolectric does not have (its sign-out
 * and sign-in calls never complete there); this plain stand-in holds only the members the app calls: the
 * account comes from Android's own account picker (AccountManager), and the last one picked is remembered
 * for the process. GoogleSignInAccount and GoogleSignInOptions stay the served ones (play-services-base).
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static GoogleSignInAccount sLastSignedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastSignedIn;
    }

    /** The account picker's result (AccountManager's account name and type) as a signed-in account, or a failed task. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        sLastSignedIn = GoogleSignInAccount.fromAccount(new Account(name, data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)));
        return Tasks.forResult(sLastSignedIn);
    }
}
