/*
 * Shows a license plate picture and the plate text passed in through the fragment arguments, and
 * lets the user approve adding that car as a guest. onViewCreated first takes the hosting
 * DeviceScanActivity and its TranslationManager, which the later steps read. It then sets up the
 * toolbar, snackbar and fab, reads carId, imgLink and deviceId from the arguments, and starts the
 * background image download. Tapping the toolbar's approve button sends the add-guest request
 * through ConnectionManager, and each outcome hides the wait dialog and leaves through goBack with
 * a translated message.
 */
package com.dormetor.app.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.responses.AddGuestRes;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import timber.log.Timber;

public class LprInviteUserFragment extends Fragment {

    private static final String TAG = "LprInviteUserFragment";
    /**
     * Holds the subscriptions handed to onSubscribed; once it is disposed in onDestroyView, RxJava
     * disposes any later addition straight away rather than keeping it.
     */
    CompositeDisposable lprFragmentCompositeDisposable = new CompositeDisposable();

    /**
     * Set in onViewCreated only when getActivity() is non-null; the download thread and the
     * toolbar callbacks read it later.
     */
    DeviceScanActivity mActivity;
    TranslationManager mTranslationManager;

    private IPalSnackBar mPalSnackBar;

    private View lprInviteUserFragmentView;
    private ImageView ivLicensePlate;
    private ProgressBar progressBar;

    /**
     * Filled from the fragment arguments in onViewCreated, each defaulting to an empty string;
     * mCarId is also appended to the success message.
     */
    String mCarId, mDeviceId;


    /**
     * The fetch and decode run on a new thread so the network call stays off the main thread. The
     * image, progress and failure updates are posted back through runOnUiThread.
     */
    private void downloadAndSetBitmapFromUrl(String url) {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // execute() below blocks this worker thread until the server answers or an
                // IOException ends the call.
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                okhttp3.Response response = null;
                // If execute() throws, response stays null and the exception goes to Crashlytics
                // tagged with the stored user id; neither branch below runs, so no UI update is
                // posted.
                try {
                    response = client.newCall(request).execute();
                } catch (IOException exception) {
                    FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mActivity).getString("userId"));
                    FirebaseCrashlytics.getInstance().recordException(exception);
                }

                if (response != null && response.isSuccessful()) {

                    try {
                        // decodeStream returns null instead of throwing when the bytes are not a
                        // decodable image, and the view is then given a null bitmap.
                        Bitmap finalDecodedBitmap = BitmapFactory.decodeStream(response.body().byteStream());

                        if (mActivity != null) {
                            // Views may only be changed on the UI thread, so the bitmap and the
                            // progress bar update are posted there.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ivLicensePlate.setImageBitmap(finalDecodedBitmap);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    catch (Exception e){
                        // Reached by any exception while decoding or posting; it hides the
                        // progress bar, leaves with an operation_failed error snackbar and reports
                        // to Crashlytics.
                        Timber.e("Encountered an error while trying to download LPR picture. Details: " + e.getMessage());
                        mActivity.runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            mActivity.getPalCommonActivityMethods().goBack(
                                    mTranslationManager.getTranslationString("operation_failed"),
                                    SnackBarUtils.SnackBarType.ErrorSnackBar
                            );
                        });
                        FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mActivity).getString("userId"));
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                else if (response != null && !response.isSuccessful()){
                    mActivity.runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        mActivity.getPalCommonActivityMethods().goBack(
                                mTranslationManager.getTranslationString("operation_failed"),
                                SnackBarUtils.SnackBarType.ErrorSnackBar
                        );
                    });
                }
            }
        };

        // A new Thread is started per call; it is not tied to the fragment's lifecycle or to the
        // CompositeDisposable.
        Thread thread = new Thread(r);
        thread.start();
    }


    private void initFab() {
        // The PalFab instance is not kept; only the setFabMode call on it has an effect here.
        PalFab palFab = new PalFab(mActivity);
        palFab.setFabMode(0);
    }

    private void initSnackBar() {
        // Keeps a single PalSnackBar if the view is created again while this fragment instance is
        // reused.
        if (mPalSnackBar != null)
            return;

        mPalSnackBar = new PalSnackBar(mActivity);
    }

    private void initToolbar() {
        IPalToolbar palToolbar = new PalToolbar(mActivity);
        if (mActivity != null) {
            palToolbar.setToolbarTitle(mTranslationManager.getTranslationString("add_guest"));
            palToolbar.setToolbarState(2);
            palToolbar.setToolbarRightButtonClickListener(mTranslationManager.getTranslationString("approve"), new SingleClickListener() {
                @Override
                public void performClick(View v) {
                    // The add-guest request takes the device id without its first five characters
                    String newDeviceId =  mDeviceId.substring(5);

                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    // Posting to the main looper keeps the wait dialog and the request start on
                    // the UI thread whichever thread runs the click.
                    mainHandler.post(() -> {
                        mActivity.getPalCommonActivityMethods().showPleaseWaitDialog(mTranslationManager.getTranslationString("add_guest"), mTranslationManager.getTranslationString("please_wait"));

                        ConnectionManager.getInstance().deviceGetAddGuest(MainApplication.applicationContext, newDeviceId, new Response() {
                            @Override
                            public void onSubscribed(Disposable d) {
                                // Each subscription is added to lprFragmentCompositeDisposable so
                                // that onDestroyView can call dispose() on all of them together.
                                lprFragmentCompositeDisposable.add(d);
                            }

                            @Override
                            public void onResponse(Object response) {

                                // The cast expects deviceGetAddGuest to deliver an AddGuestRes;
                                // any other type throws ClassCastException.
                                AddGuestRes addGuestRes = (AddGuestRes) response;

                                // With a car id of "12345", the success text is the translated
                                // lpr_guest_successful string followed directly by "12345", with
                                // no separator added.
                                if (addGuestRes.parkIsFull()){
                                    mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                                    mActivity.getPalCommonActivityMethods().goBack(mTranslationManager.getTranslationString("park_is_full"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                                }
                                else {
                                    mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                                    mActivity.getPalCommonActivityMethods().goBack(mTranslationManager.getTranslationString("lpr_guest_successful") + mCarId, SnackBarUtils.SnackBarType.SuccessSnackBar);
                                }
                            }
                            @Override
                            public void onFailed(Object failInfo) {
                                // A failed request ends like a full park, with the dialog hidden
                                // and an error snackbar, but showing operation_failed.
                                mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                                mActivity.getPalCommonActivityMethods().goBack(mTranslationManager.getTranslationString("operation_failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                            }
                        });
                    });
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Calling dispose() on an already disposed CompositeDisposable does nothing, so this check
        // only skips a repeated call.
        if (!lprFragmentCompositeDisposable.isDisposed())
            lprFragmentCompositeDisposable.dispose();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }


        // The toolbar, snackbar and fab all build on mActivity, so they must run after it is set
        // above.
        initToolbar();
        initSnackBar();
        initFab();

        ivLicensePlate = view.findViewById(R.id.lpNumber);
        progressBar = view.findViewById(R.id.progressBar);
        ((TextView)view.findViewById(R.id.licensePlateId)).setText(mTranslationManager.getTranslationString("license_plate_number"));
        TextView tvLicencePlateNumber = view.findViewById(R.id.licensePlateNumber);

        // Each of carId, imgLink and deviceId reads as an empty string when its key is absent from
        // the arguments.
        Bundle carId = getArguments();
        mCarId = carId.getString("carId", "");
        String imgLink = carId.getString("imgLink", "");
        mDeviceId = carId.getString("deviceId", "");

        // The download finishes later on its own thread, so the plate text below is shown before
        // the picture arrives.
        downloadAndSetBitmapFromUrl(imgLink);
        tvLicencePlateNumber.setText(mCarId);

        mActivity.getPalCommonActivityMethods().showSnackBarFromClosedFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        lprInviteUserFragmentView = inflater.inflate(R.layout.fragment_lpr_invite_user, container, false);

        return lprInviteUserFragmentView;
    }
}
