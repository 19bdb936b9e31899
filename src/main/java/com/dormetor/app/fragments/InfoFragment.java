/*
 * Shows a legend of symbols with translated labels and a close icon. updateLanguage fills the
 * texts when the view is created and again each time the activity-scoped InfoViewModel emits
 * languageUpdated. Tapping the icon only sets infoClose in that same model; this fragment does not
 * remove itself.
 */
package com.dormetor.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.dormetor.app.R;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.view.models.InfoViewModel;
import com.dormetor.shared.TranslationManager;

public class InfoFragment extends Fragment {

    private DeviceScanActivity mActivity;
    private TranslationManager mTranslationManager;
    private InfoViewModel mInfoViewModel;
    private TextView mInfoLegend;
    private TextView mInfoAdmin;
    private TextView mInfoLatchOff;
    private TextView mInfoLatchOn;
    private TextView mInfoRelayLock;
    private TextView mInfoAutoOpen;
    private TextView mInfoLocalOnly;
    private ImageView mCloseInfo;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onViewCreated (@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            mActivity = (DeviceScanActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
            // The activity is the owner, so this fragment and the activity share one InfoViewModel
            // instance.
            mInfoViewModel = new ViewModelProvider(mActivity).get(InfoViewModel.class);
        }

        mInfoLegend = view.findViewById(R.id.infoTitle);
        mInfoAdmin = view.findViewById(R.id.infoAdminOn);
        mInfoLatchOff = view.findViewById(R.id.infoLatchOff);
        mInfoLatchOn = view.findViewById(R.id.infoLatchOn);
        mInfoRelayLock = view.findViewById(R.id.infoGateLockDown);
        mInfoAutoOpen = view.findViewById(R.id.infoAutoOpen);
        mInfoLocalOnly = view.findViewById(R.id.infoLocalOnly);
        mCloseInfo = view.findViewById(R.id.ivCloseInfo);

        // Must follow the findViewById calls, since it writes into those fields.
        updateLanguage();

        mCloseInfo.setOnClickListener(v -> closeInfo(v));

        // The observer is tied to this view's lifecycle. It is removed when the view is
        // destroyed.
        mInfoViewModel.getLanguageUpdated().observe(getViewLifecycleOwner(), updated -> refreshLanguage(updated));
    }

    private void updateLanguage() {
        mInfoLegend.setText(mTranslationManager.getTranslationString("symbols"));
        mInfoAdmin.setText(mTranslationManager.getTranslationString("admin"));
        mInfoRelayLock.setText(mTranslationManager.getTranslationString("output_admin_lock"));
        mInfoLatchOff.setText(mTranslationManager.getTranslationString("normal_mode"));
        mInfoAutoOpen.setText(mTranslationManager.getTranslationString("auto_open"));
        mInfoLocalOnly.setText(mTranslationManager.getTranslationString("local_only"));
        // The two translations are joined with no separator added between them.
        mInfoLatchOn.setText(mTranslationManager.getTranslationString("output_latch").concat(mTranslationManager.getTranslationString("on")));
    }

    public static void onCloseClicked(InfoFragment fragment, View view) {
        fragment.closeInfo(view);
    }

    private void closeInfo(View view) {
        mInfoViewModel.setInfoClose(true);
    }

    /**
     * Static entry that forwards to refreshLanguage.
     */
    public static void onLanguageChanged(InfoFragment fragment, Boolean updated) {
        fragment.refreshLanguage(updated);
    }

    /**
     * The flag's value is not read; any emission, even false or null, reapplies all labels.
     */
    private void refreshLanguage(Boolean updated) {
        updateLanguage();
    }

    /**
     * View models using this fragment as owner get no extras from it; InfoViewModel has the
     * activity as owner instead.
     */
    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

}
