/*
 * Activity-level services shared by screens. They cover network checks and a connectivity
 * LiveData, fragment transactions, back navigation with an optional snackbar message, the
 * please-wait dialog, the session token, turning an exception object into a message string, and
 * refreshing a widget.
 */
package com.dormetor.app.interfaces;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.dormetor.app.utils.SnackBarUtils;

public interface IPalCommonActivityMethods {
    boolean isNetworkAvailable(boolean PmShowDialog);
    void beginTransaction(Fragment PmFragment, boolean PmAddToBackStack, String PmTag);
    void onConnectivityChangeViewHandle(Boolean PmIsConnectionAvailable, View... PmViews);
    MutableLiveData<Boolean> getConnectionObservable();
    void goBack();
    void goBack(String PmMsg, SnackBarUtils.SnackBarType PmSnackBarType);
    void popBackStackInclusive();
    void popBackStackInclusive(String PmMsg, SnackBarUtils.SnackBarType PmSnackBarType);
    void hidePleaseWaitDialog();
    void showPleaseWaitDialog(String PmTitle, String PmMessage);
    void showSnackBarFromClosedFragment();
    String getUserSessionToken();
    String handleSimpleResException(Object PmException);
    String handleSimpleResException(Object PmException, String PmMsg);
    void updatePalWidget();
}
