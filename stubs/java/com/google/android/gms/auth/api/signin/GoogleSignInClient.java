/*
 * Stand-in for Google Sign-In's GoogleSignInClient (com.google.android.gms:play-services-auth); see
 * GoogleSignIn here. Only the members the app calls: signing out forgets the picked account, and the
 * sign-in intent is Android's account picker for Google accounts.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<Void> signOut() {
        GoogleSignIn.sLastSignedIn = null;
        return Tasks.forResult(null);
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(options.getAccount(), null, new String[]{"com.google"}, null, null, null, null);
    }
}
