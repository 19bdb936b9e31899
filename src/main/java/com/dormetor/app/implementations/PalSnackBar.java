/*
 * Shows success, error or info snackbars anchored on the activity's main container view, passing
 * the message, the optional action text and the listener to the matching SnackBarUtils method.
 */
package com.dormetor.app.implementations;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.dormetor.app.R;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.utils.SnackBarUtils;

public class PalSnackBar implements IPalSnackBar {
    private View mView;

    /**
     * The anchor view is looked up only once, so build this only after the layout holding
     * main_container has been set.
     */
    public PalSnackBar(FragmentActivity activity) {
        mView = activity.findViewById(R.id.main_container);
    }

    @Override
    public void showSnackBar(String message, SnackBarUtils.SnackBarType type, String actionButtonTxt, View.OnClickListener action) {
        // A type outside these three cases shows nothing.
        switch (type) {
            case SuccessSnackBar:
                SnackBarUtils.showSuccessSnackBar(mView, message, actionButtonTxt, action);
                break;
            case ErrorSnackBar:
                SnackBarUtils.showErrorSnackBar(mView, message, actionButtonTxt, action);
                break;
            case InfoSnackBar:
                SnackBarUtils.showInfoSnackBar(mView, message, actionButtonTxt, action);
                break;
        }
    }

    @Override
    public void showSnackBarWithNoAction(String message, SnackBarUtils.SnackBarType type) {
        showSnackBar(message, type, null, null);
    }
}
