/*
 * Shows the Google Assistant setup screen. It reads a link code and a linked-user flag from the
 * fragment arguments, shows the code in a read-only field with a copy button, and opens a tutorial
 * page in a browser. When the flag says a Google user is already linked, a dialog offers unlink,
 * which goes back and opens the account-linking page, or resync, which sends a request through the
 * ConnectionManager and goes back with a message on success. The resync Disposable is collected in
 * a CompositeDisposable that is disposed in onDestroyView. onCreateView sets mActivity and
 * mTranslationManager, which every later step depends on.
 */
package com.dormetor.app.fragments;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.CustomDialogBuilder;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

@SuppressWarnings("ALL")
public class GoogleAssistantFragment extends Fragment {
    private ScrollView mGoogleAssistantScrollView;
    private EditText mCopyGoogleCodeEt;
    private TranslationManager mTranslationManager;
    private DeviceScanActivity mActivity;
    /**
     * Link code from the "googleCode" argument; stays null when the fragment has no arguments
     * bundle.
     */
    private String mCode;
    /**
     * True only when the arguments say a Google user is linked; false when there are no arguments.
     */
    private boolean mGoogleUserExists;
    private AlertDialog mAlertDialog;
    /**
     * Created with the fragment instance, not the view, and disposed in onDestroyView.
     */
    private CompositeDisposable mGoogleFragmentCompositeDisposable = new CompositeDisposable();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google_assistant, container, false);
        // The host is cast to DeviceScanActivity. onViewCreated needs both fields set here, so a
        // null activity leaves them null for every later use.
        if (getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Calls d() only while r is false. resyncGoogleHome adds its Disposable to this same field
        // through b(), which ties that request to this view's lifetime.
        if (!mGoogleFragmentCompositeDisposable.isDisposed()) {
            mGoogleFragmentCompositeDisposable.dispose();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull final View view,
                              @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();

        if (bundle != null) {
            // If the key is missing or maps to null, the translated "na" text is shown and copied
            // instead.
            mCode = bundle.getString("googleCode",
                    mTranslationManager.getTranslationString("na"));
            mGoogleUserExists = bundle.getBoolean("isGoogleExists", false);
        }

        mGoogleAssistantScrollView = view.findViewById(R.id.googleAssistantScrollView);
        TextView howToConfigureTv = view.findViewById(R.id.howToConfigureTv);
        mCopyGoogleCodeEt = view.findViewById(R.id.copyGoogleCodeEt);
        // The field is disabled just below, so it only displays the code; copying goes through the
        // copy button.
        mCopyGoogleCodeEt.setText(mCode);
        Button googleLinkButton;
        TextView enterNumberBelowTv = view.findViewById(R.id.enterNumberBelowTf);
        mCopyGoogleCodeEt.setEnabled(false);
        ImageView copyGoogleCodeButton = view.findViewById(R.id.copyGoogleCodeButton);
        TextView followLinkStepByStepTv = view.findViewById(R.id.followLinkStepByStepTv);
        googleLinkButton = view.findViewById(R.id.linkButton);
        googleLinkButton.setText(mTranslationManager.getTranslationString("link"));

        googleLinkButton.setOnClickListener(v -> openTutorials(GoogleAssistantFragment.this, v));

        howToConfigureTv.setText(mTranslationManager.getTranslationString("how_to_conf_assistant"));
        enterNumberBelowTv.setText(mTranslationManager.getTranslationString("google_assistant_enter_number"));
        followLinkStepByStepTv.setText(mTranslationManager.getTranslationString("google_assistant_link"));

        initToolbar();

        // Fetched once from the activity and captured by the copy listener below.
        final ClipboardManager clipboardManager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);

        copyGoogleCodeButton.setOnClickListener(v -> {
            // Copies mCode, not the field's text, under the clip label "googleCode".
            ClipData clip = ClipData.newPlainText("googleCode", mCode);
            clipboardManager.setPrimaryClip(clip);
            Toast.makeText(mActivity, mTranslationManager.getTranslationString("code_copied"), Toast.LENGTH_SHORT).show();
        });

        // The unlink/resync dialog appears only when a linked Google user was reported in the
        // arguments.
        if (mGoogleUserExists) {

            CustomDialogBuilder builder = new CustomDialogBuilder(mActivity);
            // The negative "unlink" button runs openAccountLinking; the positive "resync" button
            // runs resyncGoogleHome.
            builder.setTitle(mTranslationManager.getTranslationString("message"))
                    .setMsg(mTranslationManager.getTranslationString("google_home_connected"))
                    .setCancelable(false)
                    .setCancelButton(true)
                    .setBackOnCancel(true)
                    .setImage(ContextCompat.getDrawable(mActivity, R.drawable.ic_baseline_info_24))
                    .setNegativeButton(mTranslationManager.getTranslationString("unlink"), () -> openAccountLinking(GoogleAssistantFragment.this))
                    .setPositiveButton(mTranslationManager.getTranslationString("resync"), () -> resyncGoogleHome(GoogleAssistantFragment.this));
            builder.createCustomDialog().show();

        }
    }

    /**
     * Sends the resync with the application context. Success goes back with the "resyc_done"
     * translation as an info snackbar, and failure goes back with no message. onSubscribed hands
     * the Disposable to the fragment's composite so onDestroyView can cancel a request still in
     * flight.
     */
    public static void resyncGoogleHome(GoogleAssistantFragment fragment) {
        ConnectionManager.getInstance().googleHomeReSync(MainApplication.applicationContext, new Response() {
            @Override
            public void onResponse(Object response) {
                fragment.mActivity.getPalCommonActivityMethods().goBack(fragment.mTranslationManager.getTranslationString("resyc_done"), SnackBarUtils.SnackBarType.InfoSnackBar);
            }

            @Override
            public void onSubscribed(Disposable d) {
                fragment.mGoogleFragmentCompositeDisposable.add(d);
            }

            @Override
            public void onFailed(Object error) {
                fragment.mActivity.getPalCommonActivityMethods().goBack();
            }
        });
    }

    /**
     * Goes back first, then opens the account-linking page through ACTION_VIEW, letting the system
     * pick the app that handles the URL.
     */
    public static void openAccountLinking(GoogleAssistantFragment fragment) {
        fragment.mActivity.getPalCommonActivityMethods().goBack();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://myaccount.google.com/accountlinking"));
        fragment.startActivity(intent);
    }

    /**
     * Sets the host toolbar to state 2, gives it the translated setup title, and makes it visible.
     */
    private void initToolbar() {
        IPalToolbar palToolbar = new PalToolbar(mActivity);
        palToolbar.setToolbarState(2);
        palToolbar.setToolbarTitle(mTranslationManager.getTranslationString("google_assistant_setup"));
        palToolbar.setToolbarVisibility(View.VISIBLE);
    }


    /**
     * Opens the tutorials page in whichever app handles ACTION_VIEW for that URL.
     */
    public static void openTutorials(GoogleAssistantFragment fragment, View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://www.vendor.example/tutorials"));
        fragment.startActivity(browserIntent);
    }

    /**
     * Returns empty extras, so ViewModels built through this fragment's default factory get
     * nothing from the fragment, such as its arguments.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }
}
