package com.dormetor.app.implementations;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import com.dormetor.app.R;
import com.dormetor.app.interfaces.IPalCommonActivityMethods;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.widget.PalWidget;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

/**
 * Handles a number of common tasks for the Activites
 */
public class PalCommonActivityMethods implements IPalCommonActivityMethods {

    private FragmentActivity mFragmentActivity;
    private TranslationManager mTranslationManager;
    private Context mContext;
    private Integer tokenType;
    private String mUserId;
    private boolean mPresentSnackBarInNewFragment;
    private String mErrorFromClosedFragment;
    private SnackBarUtils.SnackBarType mMessageType;

    private MutableLiveData<Boolean> mConnected = new MutableLiveData<>();
    private IPalSnackBar mPalSnackBar;

    private ProgressDialog mDialog;


    /**
     * The context must be a FragmentActivity or the cast throws. The user id and token type are
     * read from preferences once, here.
     */
    public PalCommonActivityMethods(Context context) {
        mTranslationManager = TranslationManager.getInstance(context);
        mContext = context;
        mFragmentActivity = (FragmentActivity) context;
        mUserId = Preferences.from(context).getString("userId");
        tokenType = Preferences.from(context).getInt("tokenType");
    }

    /**
     * Created on first use and reused afterwards.
     */
    private IPalSnackBar getSnackBarInstance() {
        if (mPalSnackBar == null)
            mPalSnackBar = new PalSnackBar(mFragmentActivity);
        return mPalSnackBar;
    }

    /**
     * Brings the fragment with the given tag to the front if it is already added, otherwise hides the
     * currently-visible fragment and adds the given one
     *
     * @param fragment                the fragment instance to add
     * @param shouldAddToBackStackTag whether the transaction is added to the back stack
     * @param tag                     the tag of the fragment
     */
    @Override
    public synchronized void beginTransaction(Fragment fragment, boolean shouldAddToBackStackTag,
                                              String tag) {
        // Nothing happens once the activity is finishing. The method is synchronized, so
        // concurrent callers build and commit their transactions one at a time.
        if (!mFragmentActivity.isFinishing()) {

            //begin transaction
            FragmentManager manager = mFragmentActivity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setReorderingAllowed(true);
            Fragment fragmentToAdd = manager.findFragmentByTag(tag);

            // An already-attached fragment with a view is only raised in z-order; no transaction
            // is committed and the back stack is unchanged.
            if (fragmentToAdd != null && fragmentToAdd.isAdded() && fragmentToAdd.getView() != null) {
                fragmentToAdd.getView().bringToFront();
                return;
            }

            Fragment currentVisibleFragment = manager.findFragmentById(R.id.main_container);
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                    R.anim.enter_from_left, R.anim.exit_to_right);
            if (currentVisibleFragment != null) {
                transaction.hide(currentVisibleFragment);
                currentVisibleFragment.getTag();
            }
            // only add the fragment if it is neither added nor visible yet
            if (fragment != null && !fragment.isAdded() && !fragment.isVisible()) {
                transaction.add(R.id.main_container, fragment, tag);
            }


            // set backstack condition
            if (shouldAddToBackStackTag) {
                transaction.addToBackStack(null);
            }

            transaction.commitAllowingStateLoss();
        }

    }

    /**
     * Removes the currently-visible fragment from the backstack, with no message for the next
     * fragment.
     */
    @Override
    public void goBack() {
        goBack(null, null);
    }

    /**
     * Removes the currently-visible fragment from the backstack
     */
    @Override
    public void goBack(String errorMessage, SnackBarUtils.SnackBarType type) {
        // The message is stored only after the back press, for showSnackBarFromClosedFragment to
        // show later. A null message leaves any earlier pending message in place.
        if (mFragmentActivity.isFinishing()) {
            return;
        }
        Utils.hideSoftKeyboard(mFragmentActivity);
        mFragmentActivity.onBackPressed();

        if (errorMessage != null) {
            mErrorFromClosedFragment = errorMessage;
            mPresentSnackBarInNewFragment = true;
            mMessageType = type;
        }
    }

    /**
     * Used to handle simple common response exceptions
     *
     * @param o the response exception to handle
     * @return a string message containing the error details
     */
    @Override
    public String handleSimpleResException(Object o, String userId) {
        // The passed id only fills an empty stored id; a stored non-empty id is never replaced.
        if (mUserId == null || mUserId.isEmpty()) {
            mUserId = userId;
        }
        // Every exception is recorded, HttpException included, before the message is chosen.
        if (o instanceof Exception) {
            Exception e = (Exception) o;
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (o instanceof HttpException) {
            HttpException e = (HttpException) o;
            try {
                // The error body is read as JSON; its "msg" is returned only when "status" is not
                // accepted by Utils.status. A read or parse failure, an accepted status or a
                // non-HTTP object all yield "operation_failed".
                String errorBody = e.response().errorBody().string();
                JSONObject object = new JSONObject(errorBody);
                if (!Utils.status(object.get("status"))) {
                    return object.getString("msg");
                }
            } catch (JSONException | IOException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return mTranslationManager.getTranslationString("operation_failed");
        }
        return mTranslationManager.getTranslationString("operation_failed");
    }

    @Override
    public String handleSimpleResException(Object resException) {
        // An empty id keeps whatever id is already stored.
        return handleSimpleResException(resException, "");
    }


    /**
     * Hide the Dialog safely from every Thread
     */
    @Override
    public void hidePleaseWaitDialog() {
        // Checked on the calling thread; the dismiss itself runs on the UI thread. Nothing happens
        // if no dialog is showing or the activity is destroyed.
        if (mDialog != null && mDialog.isShowing()
                && !mFragmentActivity.isDestroyed()) {
            mFragmentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDialog.dismiss();
                }
            });
        }

    }

    /**
     * Handle the connectivity Change.And disables buttons after receiving a connectivity change
     *
     * @param isConnected - if the app is connected or not.
     * @param buttons     - all the buttons as Arguments that we want to enable/disable
     */
    @Override
    public void onConnectivityChangeViewHandle(Boolean isConnected, View... buttons) {

        // Each view and its direct children, one level only, are toggled. Disconnected views are
        // dimmed to half alpha. A null isConnected throws on unboxing.
        for (View button : buttons) {
            if (button instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) button;

                if (vg.getChildCount() > 0) {
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        vg.getChildAt(i).setClickable(isConnected);
                        vg.getChildAt(i).setEnabled(isConnected);
                        vg.getChildAt(i).setAlpha(isConnected ? 1f : 0.5f);
                    }
                }
            }
            button.setClickable(isConnected);
            button.setEnabled(isConnected);
            button.setAlpha(isConnected ? 1 : 0.5f);
        }
    }

    /**
     * Pops the entire back stack of the FragmentManager.
     */
    @Override
    public void popBackStackInclusive() {
        popBackStackInclusive(null, null);
    }

    /**
     * Pops the entire back stack on the UI thread and keeps the given message to show in the next
     * fragment.
     */
    @Override
    public void popBackStackInclusive(String errorMessage, SnackBarUtils.SnackBarType type) {
        // Called off the UI thread, the message is stored before the queued pop runs, so it is
        // ready for the next fragment.
        mFragmentActivity.runOnUiThread(this::popBackStackFragmentManager);
        if (errorMessage != null) {
            mErrorFromClosedFragment = errorMessage;
            mPresentSnackBarInNewFragment = true;
            mMessageType = type;
        }
    }

    private void popBackStackFragmentManager() {
        FragmentManager fragmentManager = mFragmentActivity.getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Display a Dialog safely from every Thread
     *
     * @param header  - the header of the dialog
     * @param message - the message in the dialog
     */
    @Override
    public void showPleaseWaitDialog(final String header, final String message) {
        // Only a failure to post is caught and recorded with the user id; errors inside the posted
        // dialog call are not caught here.
        try {
            mFragmentActivity.runOnUiThread(() -> showProgressDialog(header, message));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().setCustomKey("user", mUserId);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void showProgressDialog(String header, String message) {
        // A dialog already showing is reused, so hidePleaseWaitDialog dismisses the one on
        // screen.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.setTitle(header);
            mDialog.setMessage(message);
            return;
        }
        mDialog = ProgressDialog.show(mContext, header, message, true);
    }

    /**
     * Shows the message left by a closed fragment, if there is one
     */
    @Override
    public void showSnackBarFromClosedFragment() {
        // The flag is cleared first so the message is shown once.
        if (mPresentSnackBarInNewFragment) {
            mPresentSnackBarInNewFragment = false;
            getSnackBarInstance().showSnackBarWithNoAction(mErrorFromClosedFragment, mMessageType);
        }
    }

    /**
     * Update the widget like the home screen
     */
    @Override
    public void updatePalWidget() {
        // Sends an explicit update broadcast to PalWidget with all its current ids; with no widget
        // placed the id array is empty.
        Intent intent = new Intent(mContext, PalWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        ComponentName thisWidget = new ComponentName(mContext, PalWidget.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        mContext.sendBroadcast(intent);
    }

    /**
     * Publishes the given network availability to the connection observable
     *
     * @param value - the available Network value
     * @return the given value
     */
    @Override
    public boolean isNetworkAvailable(boolean value) {
        // LiveData.setValue must run on the main thread and throws when called from another
        // thread.
        mConnected.setValue(value);
        return value;
    }

    @Override
    public MutableLiveData<Boolean> getConnectionObservable() {
        return mConnected;
    }

    @Override
    public String getUserSessionToken() {
        // Uses the token type read at construction.
        return Utils.getUserSessionToken(mContext, tokenType);
    }


}
