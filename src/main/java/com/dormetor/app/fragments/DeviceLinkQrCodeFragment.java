/*
 * Shows a QR code for linking this device and waits for the link to be confirmed. Each new view
 * gets a random UUID and a fresh Timer; the UUID goes into the QR image URL and later into every
 * token poll. On each resume the load status is set to loading and Glide fetches the image;
 * QrCodeLoadListener then sets the status to ready or failed and, on success, starts
 * LinkTokenPollTask on the timer. The status LiveData drives the Lottie animation and the image's
 * visibility.
 */
package com.dormetor.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.dormetor.app.R;
import com.dormetor.app.activities.RegistrationActivity;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.Utils;
import com.dormetor.shared.SharedConstants;
import com.dormetor.shared.TranslationManager;
import com.bumptech.glide.Glide;

import java.util.Timer;
import java.util.UUID;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

public class DeviceLinkQrCodeFragment extends Fragment
{
    /**
     * Set in onViewCreated from the host activity; the listener and response classes use it for UI
     * work and to report completion.
     */
    RegistrationActivity mActivity;

    private     IPalToolbar mPalToolbar;

    private     TranslationManager mTranslationManager;

    /**
     * Value read by the observer below: 1 shows the looping loading animation, 3 hides it and
     * shows the QR image, 4 plays the one-shot failure animation; other values do nothing.
     */
    final       MutableLiveData<Integer> mLoadStatus         = new MutableLiveData<>();

    final       CompositeDisposable              mCompositeDisposable  = new CompositeDisposable();

    private     LottieAnimationView mLoadingAnim;

    private     ImageView                   mQrCodeIv;

    /**
     * Created per view, so a recreated view shows a new code; LinkTokenPollTask sends this same
     * string on every poll.
     */
    String                          mGeneratedUuid;

    Timer                           mPollingTimer;

    /**
     * Counts failed token requests only, through LinkTokenResponse.onFailed; LinkTokenPollTask
     * gives up once it reaches 4, and nothing here resets it when the view is recreated.
     */
    Integer                         mPollingCounter = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Registering here works although mLoadingAnim is assigned later, because LiveData
        // delivers values only once the view lifecycle owner is started, which comes after
        // onViewCreated.
        setupLoadStatus();

        return inflater.inflate(R.layout.fragment_device_link_qr_code, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Setting loading first makes every resume show the animation again; if building the
        // request throws, the status stays at 1.
        mLoadStatus.setValue(1);
        loadQrCode();
    }

    @Override
    public void onDestroyView()
    {
        // The QR request is cleared first so its listener cannot schedule on the cancelled timer.
        // A destroyed activity has cleared its Glide requests already, and Glide.with throws for it.
        if(mActivity != null && !mActivity.isDestroyed()) Glide.with(mActivity).clear(mQrCodeIv);
        if(mPollingTimer != null) mPollingTimer.cancel();

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        if(getActivity() != null) {

            mActivity           = (RegistrationActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }

        mLoadingAnim = v.findViewById(R.id.deviceLinkLoadAnim);
        mQrCodeIv    = v.findViewById(R.id.deviceLinkQrCodeIv);

        mGeneratedUuid = UUID.randomUUID().toString();
        // A new Timer per view is needed because onDestroyView cancels the previous one, and a
        // cancelled Timer refuses new tasks.
        mPollingTimer = new Timer();

        initToolbar();
        initFab();
    }

    private void initToolbar()
    {
        if(mPalToolbar == null) mPalToolbar = new PalToolbar(mActivity);

        mPalToolbar.setToolbarState(2, new SingleClickListener() {

            @Override
            public void performClick(View v)
            {
                    // The back action gives the parent a result under "requestKey" with
                    // shouldLoadQrCode false; the isAdded check keeps getParentFragmentManager
                    // from throwing on a detached fragment.
                    Bundle shouldLoadQrBundle = new Bundle();
                    shouldLoadQrBundle.putBoolean("shouldLoadQrCode", false);

                    if(isAdded()) getParentFragmentManager().setFragmentResult("requestKey", shouldLoadQrBundle);

                Utils.hideSoftKeyboard(mActivity);
                mActivity.getSupportFragmentManager().popBackStack();
            }
        });

        mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("device_linking"));
        mPalToolbar.setToolbarVisibility(0);
        mPalToolbar.hideToolbarRightImageViewButton();
        mPalToolbar.hideToolbarRightTextViewButton();
    }

    private void initFab()
    {
        PalFab palFab = new PalFab(mActivity);
        palFab.setFabMode(0);
    }

    private void setupLoadStatus()
    {
        mLoadStatus.observe(getViewLifecycleOwner(), integer -> {

            Utils.getLoadString(integer);

            switch (integer)
            {
                case 1:

                    mLoadingAnim.setScaleX(0.7F);
                    mLoadingAnim.setScaleY(0.7F);
                    mLoadingAnim.setAnimation("loading.json");
                    mLoadingAnim.setVisibility(View.VISIBLE);
                    mLoadingAnim.setRepeatCount(LottieDrawable.INFINITE);
                    mLoadingAnim.playAnimation();

                    break;

                case 4:

                    // The loading animation is paused before the failure asset is set, and a
                    // repeat count of 0 makes that asset play once.
                    if (mLoadingAnim.isAnimating()) mLoadingAnim.pauseAnimation();

                    mLoadingAnim.setScaleX(0.3f);
                    mLoadingAnim.setScaleY(0.3f);
                    mLoadingAnim.setRepeatCount(0);
                    mLoadingAnim.setAnimation("failed.json");
                    mLoadingAnim.playAnimation();

                    break;

                case 3:

                    mLoadingAnim.setScaleX(0.7f);
                    mLoadingAnim.setScaleY(0.7f);
                    mLoadingAnim.pauseAnimation();
                    mLoadingAnim.setVisibility(View.GONE);
                    mQrCodeIv.setVisibility(View.VISIBLE);

                    break;

                default:
                    break;
            }
        });
    }

    private void loadQrCode()
    {
        try
        {
            // The address passed to SharedConstants.serverUrl ends with the UUID, tying this image
            // to the id the polls send later.
            String requestUrl = SharedConstants.serverUrl("https://api1.service.example/v1/bt/un/secondary/qr/" + mGeneratedUuid);
            LazyHeaders.Builder   headerBuilder = new LazyHeaders.Builder();
            LazyHeaders header = headerBuilder.build();
            GlideUrl qrCodeUrlModel = new GlideUrl(requestUrl, header);

            // Cross-fade of 300 ms when the QR code appears
            DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions();
            transitionOptions.crossFade(300);

            // Disk caching is turned off so each load skips Glide's disk cache, and FitCenter
            // scales the code to fit the ImageView without cropping.
            Glide.with(mActivity)
                    .load(qrCodeUrlModel)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).transform(new FitCenter()))
                    .listener(new QrCodeLoadListener(this))
                    .transition(transitionOptions).into(mQrCodeIv);
        }

        catch (Exception e) { e.printStackTrace(); }
    }
}
