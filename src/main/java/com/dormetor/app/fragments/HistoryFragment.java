/*
 * Shows the access log of one device. onCreate takes the Device from the "device" argument,
 * onCreateView keeps the hosting activity, and onViewCreated sets up toolbar and button, then asks
 * ConnectionManager for the log only if the activity's connection observable currently holds true.
 * The result either fills a vertical RecyclerView or sends the user back with a translated error
 * message. The request's subscription goes into a CompositeDisposable that onDestroyView disposes.
 */
package com.dormetor.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.adapters.HistoryAdapter;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.HistoryElement;
import com.dormetor.shared.data.types.responses.HistoryResponse;

import java.util.List;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import androidx.lifecycle.viewmodel.CreationExtras;

public class HistoryFragment extends Fragment {
    private Device mDevice;
    private String mDeviceId;
    private String mDeviceName;
    /**
     * Collects the log request's subscription; once disposed, RxJava disposes any disposable added
     * afterwards right away.
     */
    private CompositeDisposable historyFragmentCompositeDisposable = new CompositeDisposable();
    private RecyclerView mRecyclerView;
    private DeviceScanActivity mActivity;
    private TranslationManager mTranslationManager;

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mDevice = bundle.getParcelable("device");
        }
        if (mDevice != null) {
            // A null id becomes "", which is then sent as the device id in the request.
            mDeviceId = mDevice.getId() != null ? mDevice.getId() : "";
            mDeviceName = mDevice.getDisplayName();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view =  inflater.inflate(R.layout.fragment_history, container, false);
        // mActivity and mTranslationManager are set here, before onViewCreated uses them.
        if (getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }
        return view;
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initToolbar();
        initFab();

        // Stays false unless every link of the chain is non-null, so a missing connection
        // observable or a null value counts as not connected and takes the else branch.
        Boolean c = false;
        if (mActivity.getPalCommonActivityMethods() != null
                && mActivity.getPalCommonActivityMethods().getConnectionObservable() != null
                && mActivity.getPalCommonActivityMethods().getConnectionObservable().getValue() != null)
        {
            c = mActivity.getPalCommonActivityMethods().getConnectionObservable().getValue();
        }
        if (c) {
            mActivity.getPalCommonActivityMethods().showSnackBarFromClosedFragment();
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted to the main looper, so the dialog is shown after the current main-thread work
            // rather than inside onViewCreated.
            handler.post(() -> showPleaseWaitDialog());

            // mDeviceId stays null if no device argument was given.
            ConnectionManager.getInstance().userGetLog(MainApplication.applicationContext, mDeviceId, new Response() {
                @Override
                public void onResponse(Object response) {
                    mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                    HistoryResponse data = (HistoryResponse) response;
                    // An error, a null log and an empty log all end the same way: back navigation
                    // with "history_empty".
                    if (data.getErr() == null && data.getLog() != null && data.getLog().size() > 0) {
                        // Uses the view passed to onViewCreated; the subscription is disposed in
                        // onDestroyView along with that view.
                        mRecyclerView = (RecyclerView) view.findViewById(R.id.historyRecyclerView);
                        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mActivity.getApplicationContext());
                        LinearLayoutManager linearMan = (LinearLayoutManager) mLayoutManager;
                        linearMan.setOrientation(RecyclerView.VERTICAL);
                        mRecyclerView.setLayoutManager(mLayoutManager);

                        List<HistoryElement> results = data.getLog();

                        // The adapter gets the log list as returned, in its order.
                        RecyclerView.Adapter mAdapter = new HistoryAdapter(results, mActivity);
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    else {
                        mActivity.getPalCommonActivityMethods().goBack(mTranslationManager.getTranslationString("history_empty"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                    }
                }

                @Override
                public void onFailed(Object error) {
                    mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                    // Any failure uses one generic message, whatever the error object holds.
                    mActivity.getPalCommonActivityMethods().goBack(mTranslationManager.getTranslationString("operation_failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                }

                @Override
                public void onSubscribed(Disposable disposable) {
                    // Registering here is what lets clearSubscriptions cancel the request when the
                    // view goes away.
                    historyFragmentCompositeDisposable.add(disposable);
                }
            });
        } else {
            mActivity.getPalCommonActivityMethods().goBack(mTranslationManager.getTranslationString("connectivity_issue"), SnackBarUtils.SnackBarType.ErrorSnackBar);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearSubscriptions();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs from onDestroyView, where the view and this fragment end together.
     */
    private void clearSubscriptions() {
        // The isDisposed check makes a repeated call do nothing.
        if (!historyFragmentCompositeDisposable.isDisposed()) {
            historyFragmentCompositeDisposable.dispose();
        }
    }

    private void initToolbar()
    {
        IPalToolbar toolbar = new PalToolbar(mActivity);
        toolbar.setToolbarTitle(mDeviceName);
        // The title is the device's display name, which is null if no device argument was given.
        toolbar.setToolbarState(2);
    }

    private void initFab() {
        new PalFab(mActivity).setFabMode(0);
    }

    /**
     * Static entry that forwards to showPleaseWaitDialog.
     */
    public static void showLoadingDialog(HistoryFragment fragment) {
        fragment.showPleaseWaitDialog();
    }

    /**
     * Both texts come from the translation manager; hidePleaseWaitDialog in the response callbacks
     * closes it.
     */
    private void showPleaseWaitDialog() {
        mActivity.getPalCommonActivityMethods().showPleaseWaitDialog(
                mTranslationManager.getTranslationString("loading_history"),
                mTranslationManager.getTranslationString("please_wait")
        );
    }
}
