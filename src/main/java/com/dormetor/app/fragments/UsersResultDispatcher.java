/*
 * Bridges three callback interfaces to three different fragments without any kind field. A string
 * value goes to the users fragment, an activity result to the add-user fragment, and a bundle with
 * its key string to the verify-phone fragment.
 */
package com.dormetor.app.fragments;

import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.b0_2;

import listeners.ValueListener;

public final class UsersResultDispatcher implements ActivityResultCallback, ValueListener, b0_2 {
    /**
     * Its runtime type must suit whichever callback is invoked, because each method casts it to a
     * different fragment class.
     */
    public final Fragment fragment;

    public UsersResultDispatcher(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onValue(Object object) {
        UsersFragment.onValueReceived((UsersFragment)this.fragment, (String)object);
    }

    @Override
    public final void onActivityResult(Object object) {
        ManagerAddUserFragment.handleLauncherResult((ManagerAddUserFragment)this.fragment, (ActivityResult)object);
    }

    @Override
    public final void c(Bundle bundle, String string2) {
        // The string is passed before the bundle, which reverses the order in which they arrive.
        VerifyPhoneFragment.onFragmentResult((VerifyPhoneFragment)this.fragment, string2, bundle);
    }
}
