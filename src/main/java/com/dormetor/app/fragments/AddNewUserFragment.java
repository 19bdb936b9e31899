/*
 * Collects a new user's name and optional profile photo during registration and sends them to the
 * server. onViewCreated caches the hosting RegistrationActivity and its translation manager,
 * builds the toolbar, fab and snackbar, fills the name and image from Preferences, and installs
 * connectivity and keyboard-layout listeners. Tapping the image opens a crop screen; its result in
 * onActivityResult stores a thumbnail and sets saveImageToServer. The toolbar's "next" button runs
 * saveUserDetails, which validates, posts the details, and only after that succeeds uploads the
 * picked photo. Every subscription goes into one CompositeDisposable that is cleared in
 * onDestroyView.
 */
package com.dormetor.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.activities.RegistrationActivity;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalPhotoManager;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalProfilePhotoManager;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.validators.UserNameValidator;
import com.dormetor.app.validators.ValidationErrorException;
import com.dormetor.shared.SharedConstants;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.responses.SimpleRes;
import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.HashMap;

import com.canhub.cropper.CropImageOptions;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import androidx.lifecycle.viewmodel.CreationExtras;

public class AddNewUserFragment extends Fragment implements View.OnClickListener {

    private static final String SHOWCASE_VIEW_1 = "showcase_1";
    private static final String SHOWCASE_VIEW_2 = "showcase_2";
    private static final String SHOWCASE_VIEW_3 = "showcase_3";

    /**
     * Holds the Disposables of both the details update and the image upload. onDestroyView clears
     * it rather than disposing it, so the same container stays usable if the view is created
     * again.
     */
    private final CompositeDisposable addUserFragmentCompositeDisposable = new CompositeDisposable();
    private TranslationManager mTranslationManager;
    private IPalSnackBar mPalSnackBar;
    private TextView mToolbarDone;
    private TextInputEditText mUserNameInput;
    private ShapeableImageView mUserImage;
    private RegistrationActivity mActivity;
    private ImageView mLogoPal;
    private IPalProfilePhotoManager mPalPhotoManager;
    private TextInputLayout mUserNameWrapper;
    private TextView mWelcomeTo;
    private TextView mPleaseProvideText;
    private View mView;
    /**
     * Thumbnail from the last successful crop; saveUserDetails reads it only when
     * saveImageToServer is true.
     */
    private Bitmap newProfilePic;
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;
    /**
     * Becomes true only after a crop result has been decoded and shown, and false again on the 204
     * result code; it decides whether saveUserDetails adds the upload step.
     */
    private boolean saveImageToServer = false;

    /**
     * Creates the snackbar at most once per fragment instance, so a recreated view keeps the
     * existing one.
     */
    private void initSnackBar() {
        if (mPalSnackBar != null) {
            return;
        }
        mPalSnackBar = new PalSnackBar(mActivity);
    }

    private void initToolbar() {
        IPalToolbar mPalToolbar = new PalToolbar(mActivity);
        mPalToolbar.setToolbarState(3);
        mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("welcome_to"));
        mPalToolbar.setToolbarVisibility(View.VISIBLE);
        // The returned button is kept so handleConnectivityChange can hand it to the activity's
        // connectivity handler.
        mToolbarDone = mPalToolbar.setToolbarRightButtonClickListener(mTranslationManager.getTranslationString("next"), new SingleClickListener() {
            @Override
            public void performClick(View v) {
                saveUserDetails();
            }
        });
    }
    /**
     * Restores the header views hidden by onKeyboardOpen; called from the layout listener whenever
     * the height gap drops back under the threshold.
     */
    private void onKeyboardClosed() {
        mWelcomeTo.setVisibility(View.VISIBLE);
        mLogoPal.setVisibility(View.VISIBLE);
        mPleaseProvideText.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the header texts and logo while the keyboard takes up screen height.
     */
    private void onKeyboardOpen() {
        mWelcomeTo.setVisibility(View.GONE);
        mLogoPal.setVisibility(View.GONE);
        mPleaseProvideText.setVisibility((View.GONE));
    }

    /**
     * Runs validation, the details request and the optional photo upload in that order. The photo
     * is sent only from inside the details success callback, so a failed details update never
     * uploads the image.
     */
    private void saveUserDetails() {
        try
        {

            // A ValidationErrorException jumps straight to the catch below, so no dialog is shown
            // and no request is made for an invalid name.
            isNameValid(((mUserNameInput.getText() == null) ? null : mUserNameInput.getText().toString()));

            Utils.hideSoftKeyboard(mActivity);
            // Clears any error left by an earlier failed attempt before the request starts.
            mUserNameWrapper.setErrorEnabled(false);

            //show please wait dialog
            mActivity.getPalCommonActivityMethods().showPleaseWaitDialog(mTranslationManager.getTranslationString("saving_changes"), mTranslationManager.getTranslationString("please_wait"));




            // Address and language are always sent as empty strings; only the name fields vary.
            HashMap<String, Object> editUserDetails = new HashMap<>();
            editUserDetails.put("address" ,"");

            if(mUserNameInput.getText().toString().length() > 0){
                // The text is trimmed and split on runs of whitespace. For "  Ann  Marie Lee "
                // this gives ["Ann","Marie","Lee"], so firstname is "Ann", lastname is "Marie" and
                // "Lee" is not sent. A single word leaves lastname as "".
                String[] names = mUserNameInput.getText().toString().trim().split("\\s+");
                if(names.length >= 1) {
                    editUserDetails.put("firstname", names[0]);
                    editUserDetails.put("lastname", "");
                }
                if (names.length > 1)
                    editUserDetails.put("lastname", names[1]);
            }
            editUserDetails.put("language", "");


            // The callbacks below run when the request finishes; each one first closes the
            // please-wait dialog opened above.
            ConnectionManager.getInstance().userUpdateUserDetails(MainApplication.applicationContext , editUserDetails, new Response() {
                @Override
                public void onSubscribed(Disposable d) {
                    // Registering the subscription lets onDestroyView cancel a pending request
                    // before its callbacks touch views.
                    addUserFragmentCompositeDisposable.add(d);
                }

                @Override
                public void onFailed(Object error) {
                    mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                    // The failure object is turned into display text by the activity's
                    // handleSimpleResException; the user stays on this screen and can press next
                    // again.
                    mPalSnackBar.showSnackBarWithNoAction(mActivity.getPalCommonActivityMethods().handleSimpleResException(error), SnackBarUtils.SnackBarType.ErrorSnackBar);

                }

                @Override
                public void onResponse(Object response) {
                    mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                    // The success payload is assumed to be a SimpleRes; its message is shown as a
                    // success snackbar.
                    SimpleRes simpleRes = (SimpleRes) response;
                    mPalSnackBar.showSnackBarWithNoAction(simpleRes.getMsg(), SnackBarUtils.SnackBarType.SuccessSnackBar);
                    // Stores the untrimmed input under "userName", which onViewCreated reads to
                    // fill in the field next time.
                    Preferences.from(getContext()).setString("userName", mUserNameInput.getText().toString());

                    //server picture logic
                    if(saveImageToServer){
                        // Wraps the JPEG bytes that bitmapToJpg produces from newProfilePic as an
                        // "image/jpg" multipart part.
                        MultipartBody.Part fileBody = MultipartBody.Part.create(
                                RequestBody.create(
                                        MediaType.get(
                                                "image/jpg"
                                        ),
                                        mPalPhotoManager.bitmapToJpg(newProfilePic)
                                )
                        );

                        ConnectionManager.getInstance().uploadImage(MainApplication.applicationContext, fileBody, new Response() {
                            @Override
                            public void onSubscribed(Disposable d) {
                                addUserFragmentCompositeDisposable.add(d);
                            }

                            @Override
                            public void onFailed(Object error) {
                                // Upload failure and success both move the activity on, so a
                                // failed photo upload never blocks registration.
                                mActivity.onAddNewUserSavedChanges();
                            }

                            @Override
                            public void onResponse(Object response) {
                                mActivity.onAddNewUserSavedChanges();
                            }
                        });
                    }else{
                        mActivity.onAddNewUserSavedChanges();
                    }
                }
            });



        }catch (ValidationErrorException ve) {
            // Shows the generic fill-all-fields message on the name input, whatever the validator
            // rejected.
            mUserNameWrapper.setError(mTranslationManager.getTranslationString("fill_all_fields"));
        }
    }

    /**
     * Returns normally when UserNameValidator accepts the name and otherwise propagates its
     * ValidationErrorException to the caller.
     */
    public void isNameValid(String username) throws ValidationErrorException {
        UserNameValidator usernameIValidator = new UserNameValidator();
        usernameIValidator.validated(username);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 203 is the request code that onClick passes to startActivityForResult, so only the crop
        // screen's result is handled here.
        if (requestCode == 203) {
            // Reads the crop result from the "CROP_IMAGE_EXTRA_RESULT" extra; with no Intent data,
            // result stays null.
            CropImageView.CropResult result = (data != null) ? (CropImage.ActivityResult) data.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT") : null;
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUriContent();
                try {
                    // Scales the cropped image to a thumbnail, encodes it, saves it to preferences
                    // and shows it. An IOException anywhere in this chain is recorded and leaves
                    // saveImageToServer unchanged.
                    newProfilePic = mPalPhotoManager.getThumbnail(resultUri);
                    String encodedImage = mPalPhotoManager.encodeImage(newProfilePic);
                    mPalPhotoManager.saveImageToPreferences(encodedImage);
                    mPalPhotoManager.setUserImage(newProfilePic, mUserImage);
                    saveImageToServer = true;

                } catch (IOException e) {
                    // Tags the crash report with the stored user id before recording the
                    // exception.
                    FirebaseCrashlytics.getInstance().setCustomKey("user", Preferences.from(mActivity).getString("userId"));
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else if (resultCode == 204) {
                // For result code 204 the crop error is printed and the upload flag is reset, so
                // an earlier crop is not sent.
                result.getError().printStackTrace();
                saveImageToServer = false;

            }
        }
    }
    @Override
    public void onClick(View v) {
        // Only the profile image is registered with this listener, in onViewCreated.
        if(v.getId() == R.id.userImage){
            if (getContext() != null) {
                // Requests an oval, fixed-aspect crop with guidelines shown, a crop window of at
                // least 150 by 150, and a centered image.
                CropImageOptions cropImageOptions = new CropImageOptions();
                cropImageOptions.guidelines = CropImageView.Guidelines.ON;
                cropImageOptions.cropShape = CropImageView.CropShape.OVAL;
                cropImageOptions.fixAspectRatio = true;
                cropImageOptions.minCropWindowWidth = 150;
                cropImageOptions.minCropWindowHeight = 150;
                cropImageOptions.scaleType = CropImageView.ScaleType.CENTER;
                Context context = getContext();
                // Launch the crop screen with the options above
                Intent intent = new Intent();
                intent.setClass(context, CropImageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", null);
                bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", cropImageOptions);
                // The options travel inside a nested Bundle; the result returns through
                // onActivityResult under request code 203.
                intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle);
                startActivityForResult(intent, 203);
            } else {
                // Without a context the crop screen can't be started, so a translated toast is
                // shown instead.
                Toast.makeText(mActivity, mTranslationManager.getTranslationString("cant_open_camera"), Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Clearing the disposables stops pending requests from calling back into a destroyed view, and
     * removing the layout listener detaches it from the view tree it was added to.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!addUserFragmentCompositeDisposable.isDisposed()) {
            addUserFragmentCompositeDisposable.clear();
        }
        if (mView != null && mOnGlobalLayoutListener != null) {
            mView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }



    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflates without attaching (false), because the fragment manager adds the returned view
        // itself.
        return layoutInflater.inflate(R.layout.fragment_add_new_user, viewGroup, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mView = view;

        // Later steps use mActivity and mTranslationManager without null checks, so the fragment
        // has to be hosted by a RegistrationActivity; any other host makes this cast throw
        // ClassCastException.
        if (getActivity() != null) {
            mActivity = (RegistrationActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }


        // Must follow the activity lookup because the toolbar and fab are built with mActivity and
        // translated strings.
        initToolbar();
        initFab();
        initSnackBar();


        if(mActivity != null && getView() != null){
            Utils.hideSoftKeyboard(mActivity);
        }

        mUserNameWrapper = view.findViewById(R.id.addNewUserNameTf);
        mUserNameWrapper.setHint(mTranslationManager.getTranslationString("type_name_here"));
        mUserNameInput = view.findViewById(R.id.addNewUserNameInput);

        // Fills the field with the name saved by an earlier successful saveUserDetails; an empty
        // stored value leaves the field blank.
        String userName = Preferences.from(getContext()).getString("userName", "");
        if (!userName.isEmpty()) {
            mUserNameInput.setText(userName);
        }


        //region SetImage
        boolean imageExists = Preferences.from(getContext()).getBoolean("userImageExists");

        // The fragment itself is the click listener, and onClick filters on this view's id.
        mUserImage = view.findViewById(R.id.userImage);
        mUserImage.setOnClickListener(this);
        // Created before the download below and before any crop result arrives, both of which
        // depend on it.
        mPalPhotoManager = new PalPhotoManager(getContext());

        // When preferences mark that an image exists, it is downloaded again using the stored user
        // id and the current session token.
        if(imageExists){
            //Download user image again
            String imageURL = SharedConstants.serverUrl("https://api1.vendor.example/v1/bt/user/image?id=" + Preferences.from(getContext()).getString("userId") +"&bt_token=" + mActivity.getPalCommonActivityMethods().getUserSessionToken());
            mPalPhotoManager.animatedDownloadAndSetUserImageFromUrl(mActivity, imageURL, mUserImage);
        }

        // getView() returns the view from onCreateView here, so the header views are found and
        // translated.
        if(getView() != null) {
            mWelcomeTo = getView().findViewById(R.id.welcomeTo);
            mWelcomeTo.setText(mTranslationManager.getTranslationString("welcome_to"));
            mPleaseProvideText = getView().findViewById(R.id.textView2);
            mPleaseProvideText.setText(mTranslationManager.getTranslationString("please_provide_name_and_profile"));
            mLogoPal = getView().findViewById(R.id.logoPal);
        }
        //endregion

        //region Network Observable
        mActivity.getPalCommonActivityMethods().getConnectionObservable().observe(getViewLifecycleOwner(), value -> {
            // The observer is bound to the view lifecycle owner, so it stops delivering once the
            // view is destroyed; it goes through the static onConnectivityChanged.
            AddNewUserFragment.onConnectivityChanged(this, value);
        });
        //endregion



        //region OnKeyboardShown
        mOnGlobalLayoutListener = () -> {
            // Treats the gap between the root view and this fragment's view as keyboard height.
            // For example, with a root of 2000 px, a view of 1300 px and a threshold that comes
            // out at 550 px, the difference of 700 exceeds it and the header is hidden.
            int deviceHeight = this.mView.getRootView().getHeight();
            int widgetHeight = this.mView.getHeight();
            int difference = deviceHeight - widgetHeight;
            int keyboardHeight = Utils.dpToPx(mActivity, 200.0F);
            if (difference > keyboardHeight) {
                onKeyboardOpen();
            } else {
                onKeyboardClosed();
            }
        };
        // Added on each view creation and removed in onDestroyView, so listeners do not pile up.
        this.mView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        //endregion
    }

    private void initFab() {
        PalFab mPalFab = new PalFab(mActivity);
        mPalFab.setFabMode(0);
    }

    /**
     * Passes the next button, name input wrapper and image to the activity, which applies the
     * connectivity state to them.
     */
    private void handleConnectivityChange(Boolean connected) {
        mActivity.getPalCommonActivityMethods().onConnectivityChangeViewHandle(connected, mToolbarDone, mUserNameWrapper, mUserImage);
    }

    /**
     * Static entry point used by the connectivity observer lambda in onViewCreated.
     */
    public static void onConnectivityChanged(final AddNewUserFragment fragment , Boolean connected){
        fragment.handleConnectivityChange(connected);
    }

    public ShapeableImageView getUserImage() {
        return mUserImage;
    }

    /**
     * @noinspection NullableProblems
     */
    @Override
    @NonNull
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Supplies empty creation extras instead of the fragment's default ones.
        return CreationExtras.Empty.INSTANCE;
    }
}
