/*
 * Runs the phone number entry and pin code steps of registration in one fragment whose ViewFlipper
 * holds the two pages. The user picks a country and types a number; after a confirmation dialog,
 * verifyPhone flips to the pin page, makes a new session id, starts the server handshake through
 * VerifyStartCallback and VerifyTokenCallback, and starts a 30-second countdown whose end lets
 * ResendAnimatorListener enable the resend actions. The pin arrives by typing into the pin
 * EditText, whose digits are mirrored on five glyph images, or from an SMS read by the retriever;
 * the fifth digit triggers verifyPinCode, which sends the code with the handshake result mT3 and
 * saves the returned session to preferences. The static fullNumber and the composite of
 * subscriptions are shared with the helper classes, and showPreviousActions resets both on the way
 * back.
 */
package com.dormetor.app.fragments;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dormetor.app.R;
import com.dormetor.app.activities.RegistrationActivity;
import com.dormetor.app.data.types.CountryDetails;
import com.dormetor.app.fab.PalFab;
import com.dormetor.app.implementations.PalSmsReceiverStateChange;
import com.dormetor.app.implementations.PalSnackBar;
import com.dormetor.app.implementations.PalToolbar;
import com.dormetor.app.interfaces.IPalCountryList;
import com.dormetor.app.interfaces.IPalSnackBar;
import com.dormetor.app.interfaces.IPalToolbar;
import com.dormetor.app.utils.ActivationHelper;
import com.dormetor.app.utils.SingleClickListener;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.app.utils.Utils;
import com.dormetor.app.validators.PhoneNumValidator;
import com.dormetor.app.validators.PinCodeValidator;
import com.dormetor.app.validators.ValidationErrorException;
import com.dormetor.app.validators.Validator;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.FaceDetectNative;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.responses.VerifyCodeRes;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class VerifyPhoneFragment extends Fragment implements View.OnClickListener {

    // elements
    TextView mResendSms, mResendWhatsApp, mCallMe;
    /**
     * Icons beside the three resend labels; their alpha drops to 64 of 255 while the actions are
     * disabled and returns to 255 when the countdown ends.
     */
    ImageView mResendSmsImage, mResendWhatsAppImage, mCallMeImage;
    /**
     * ISO code of the chosen country, sent with every verify request; set from
     * mCountryDetails.iso.
     */
    String mCountryCode;
    /**
     * Nullable because the constructor may pass none; initSnackBar then creates one when the view
     * is set up.
     */
    @Nullable
    IPalSnackBar mPalSnackBar;
    RegistrationActivity mActivity;
    TranslationManager mTranslationManager;
    ArrayList<CountryDetails> mCountryList;
    /**
     * Fresh UUID for each verifyPhone call; the same id goes into both handshake requests and the
     * pin check, so a resend starts a new session.
     */
    String mSessionId;
    private TextView mPrefix;
    private EditText mPhoneNumber, mPinCode;
    private TextView mDidNotReceiveCode, mUserAsSecondaryTv;
    private TextView mTvCountry;
    private TextView mPinCodeTitle;
    private ObjectAnimator mProgressAnimator;
    private CountryDetails mCountryDetails;
    private ProgressBar mProgressBar;
    private LinearLayout mGlyphContainer;
    private ImageView pinCodeGlyphView1, pinCodeGlyphView2, pinCodeGlyphView3, pinCodeGlyphView4, pinCodeGlyphView5, mCountryArrow;
    private ViewFlipper mViewFlipper;
    private TextWatcher mTextWatcher;
    /**
     * mOrientationChange marks a restored state with a saved number so onResume re-opens the pin
     * page; mShouldLoadQrCode comes from the fragment result listener and stays null until a
     * result arrives.
     */
    private Boolean mOrientationChange = false, mShouldLoadQrCode;
    private IPalToolbar mPalToolbar;
    private TextView mToolbarDone;
    private IPalCountryList mPalCountryList;
    private PalSmsReceiverStateChange mPalSmsReceiverStateChange;
    /**
     * Holds the call-me timeout that VerifyTokenCallback posts; verifyPinCode clears it.
     */
    final Handler mCallMeHandler = new Handler();
    /**
     * Collects the subscriptions of the verify requests made here and by both handshake callbacks
     * so they can be cancelled together.
     */
    final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * null until the connection observable first reports; the phone field's done action treats
     * null as offline.
     */
    private Boolean mConnected;

    /**
     * Mirrors the digits shown on the glyphs, one entry per filled glyph, so the text watcher can
     * tell whether a digit was added or removed.
     */
    private Stack<String> mDigitsStack;
    /**
     * Digits sent to verifyPinCode, built up by setDigit and shortened by clearDigit.
     */
    private String pinCodeStr = "";
    /**
     * Static and package-visible: the resend listener and both handshake callbacks read and write
     * it, and it outlives a view re-creation.
     */
    static String fullNumber = "";

   /**
    * Guards verifyPinCode against a second request while one is in flight; reset on either
    * outcome.
    */
   private boolean verifying;
   /**
    * Key from the first handshake reply, kept for the second step in VerifyTokenCallback.
    */
   String mT1_S;
   /**
    * Hex result of the handshake, sent as k together with the pin code.
    */
   String mT3;
   /**
    * Compared against "wa" for the pin page title and against "pn" in VerifyTokenCallback; it
    * starts empty, which matches neither.
    */
   String mActivationMethod = "";

    /**
     * mIsAlertDialogShowing is saved with the instance state; mIsCountryChosen becomes false when
     * the country list opens and true when verifyPhone runs.
     */
    private boolean mIsAlertDialogShowing, mIsCountryChosen;

    /**
     * Needed for the framework to re-create the fragment; state then comes from onViewCreated and
     * the saved bundle.
     */
    public VerifyPhoneFragment() {
    }

    /**
     * The view references and activity passed here are replaced in onViewCreated; what carries
     * over is the snack bar if non-null, the country details if non-null and the verifying flag,
     * while the country code and list are recomputed whenever a context is available.
     */
    public VerifyPhoneFragment(EditText mPhoneNumber, EditText mPinCode, TextView mPrefix, TextView mTvCountry,
                               String mCountryCode, IPalSnackBar mPalSnackBar, TranslationManager mTranslationManager,
                               RegistrationActivity mActivity, ArrayList<CountryDetails> mCountryList, CountryDetails mCountryDetails,
                               boolean verifying) {
        this.mPhoneNumber = mPhoneNumber;
        this.mPinCode = mPinCode;
        this.mPrefix = mPrefix;
        this.mTvCountry = mTvCountry;
        this.mCountryCode = mCountryCode;
        this.mPalSnackBar = mPalSnackBar;
        this.mTranslationManager = mTranslationManager;
        this.mActivity = mActivity;
        this.mCountryList = mCountryList;
        this.mCountryDetails = mCountryDetails;
        this.verifying = verifying;
    }

    /**
     * Index is 1-based, matching the stack size before the pop, so clearDigit(3) drops the last
     * character of pinCodeStr and resets the third glyph to its placeholder.
     */
    private void clearDigit(int index) {
        pinCodeStr = pinCodeStr.substring(0, pinCodeStr.length() - 1);
        switch (index) {
            case 1:
                pinCodeGlyphView1.setImageResource(R.drawable.baseline_remove_24);
                break;
            case 2:
                pinCodeGlyphView2.setImageResource(R.drawable.baseline_remove_24);
                break;
            case 3:
                pinCodeGlyphView3.setImageResource(R.drawable.baseline_remove_24);
                break;
            case 4:
                pinCodeGlyphView4.setImageResource(R.drawable.baseline_remove_24);
                break;
            case 5:
                pinCodeGlyphView5.setImageResource(R.drawable.baseline_remove_24);
                break;
            default:
        }
    }

    /**
     * Posts the captcha key and the given response token to the reCAPTCHA siteverify endpoint; on
     * any HTTP reply the SMS receiver is registered, and on a transport failure an error snackbar
     * is shown.
     */
    private void handleVerification(final String phone, boolean shouldSaveNumber, boolean shouldSubscribe, String response) {

        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody formBody = new FormBody.Builder()
                .add("secret", FaceDetectNative.getInstance().getCaptchaKey())
                .add("response", response)
                .build();

        Request request = new Request.Builder()
                .url("https://www.google.com/recaptcha/api/siteverify")
                .post(formBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                call.toString();
                mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("operation_failed"), SnackBarUtils.SnackBarType.ErrorSnackBar);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull okhttp3.Response response) {
                response.body().toString();
                registerToSmsIntent();
            }
        });
    }

    /**
     * Keeps a snack bar passed to the constructor; creates one only when none was given.
     */
    private void initSnackBar() {
        if (mPalSnackBar != null)
            return;

        mPalSnackBar = new PalSnackBar(mActivity);

    }

    /**
     * The pin page title depends on mActivationMethod: "wa" picks the WhatsApp wording, anything
     * else the SMS wording.
     */
    private void initTextLabels() {
        if (getView() != null) {
            mPinCodeTitle.setText(mTranslationManager.getTranslationString(mActivationMethod.equals("wa") ? "we_sent_you_whatsapp" : "we_sent_you_sms"));
            mDidNotReceiveCode.setText(mTranslationManager.getTranslationString("did_not_receive_a_code"));
            mCallMe.setText(mTranslationManager.getTranslationString("call_me"));
            mResendSms.setText(mTranslationManager.getTranslationString("resend_sms"));
            mResendWhatsApp.setText(mTranslationManager.getTranslationString("resend_whatsapp"));
        }
    }

    /**
     * Sets up the phone-entry toolbar with a done button that runs verifyPhoneWithValidation;
     * showPreviousActions calls it again to undo initToolbarFlippedView.
     */
    private void initToolbar() {
        if (mPalToolbar == null)
            mPalToolbar = new PalToolbar(mActivity);

        mPalToolbar.setToolbarState(3);
        mPalToolbar.setToolbarTitle(mTranslationManager.getTranslationString("your_phone_number"));
        mPalToolbar.setToolbarVisibility(View.VISIBLE);

        setToolbarRightButtonDoneState();
    }

    /**
     * Toolbar for the pin page: its back action returns to phone entry via showPreviousActions,
     * the right button is cleared and the title shows the number being verified.
     */
    private void initToolbarFlippedView() {
        mPalToolbar.setToolbarState(2, new SingleClickListener() {
            @Override
            public void performClick(View v) {
                showPreviousActions();
            }

        });
        mPalToolbar.setToolbarRightButtonClickListener("", null);
        mPalToolbar.setToolbarTitle(fullNumber);

    }

    /**
     * Falls back to the country detected from the device when none was passed in, then fills the
     * country label and the prefix, for example "+49" for a country code of 49, and loads the
     * picker list.
     */
    private void initializeCountryRelatedDetails() {
        if (getContext() == null)
            return;

        if (mCountryDetails == null)
            mCountryDetails = Utils.detectCountryCode(getContext()); // init the country details

        mTvCountry.setText(mCountryDetails.getCountry());
        mPrefix.setText(String.format("+%s", mCountryDetails.getCountryCode()));
        mCountryCode = mCountryDetails.iso;
        mCountryList = Utils.getCountryList(getContext(), mTranslationManager.getTranslationString("custom"));
    }

    /**
     * Receives results posted under "requestKey"; a missing key reads as false.
     */
    private void handleFragmentResult(String requestKey, Bundle b) {
        mShouldLoadQrCode = b.getBoolean("shouldLoadQrCode");
    }

    private void openQrCode(View view) {
        DeviceLinkQrCodeFragment fragment = new DeviceLinkQrCodeFragment();
        mActivity.getPalCommonActivityMethods().beginTransaction(fragment, true, "DeviceLinkQrCodeFragment");
    }

    /**
     * Stores the state for the phone field's done action and lets the activity enable or disable
     * the listed views.
     */
    private void handleConnectionState(Boolean isConnected) {
        mConnected = isConnected;

        mActivity.getPalCommonActivityMethods().onConnectivityChangeViewHandle(isConnected, mTvCountry, mCountryArrow, mToolbarDone, mPhoneNumber, mGlyphContainer, mResendSms, mResendWhatsApp, mCallMe, mPinCode);
    }

    private void handleDialogCancel(DialogInterface dialog, int which) {
        mIsAlertDialogShowing = false;
        dialog.cancel();
    }

    /**
     * Creates the registration helper once and reuses it for later registrations of the same
     * receiver.
     */
    private void registerToSmsIntent() {
        if (mPalSmsReceiverStateChange == null)
            mPalSmsReceiverStateChange = new PalSmsReceiverStateChange(mActivity);

        mPalSmsReceiverStateChange.register(mSmsBroadcastReceiver);
    }

    // clear, not dispose: the fragment stays and sends again after showPreviousActions, and a
    // disposed composite would cancel every later request at once.
    private void resetListenersAndSubscriptions() {
        // Removing the listeners keeps a countdown that ends later from re-enabling resend actions
        // on the phone page.
        if (mProgressAnimator != null)
            mProgressAnimator.removeAllListeners();

        if (!mCompositeDisposable.isDisposed())
            mCompositeDisposable.clear();
    }

    /**
     * Greys out the three resend actions and drops their click listeners; ResendAnimatorListener
     * restores them when the countdown ends. Alpha 64 of 255 leaves the icons at about a quarter
     * opacity.
     */
    final void resetResendMethods() {
        mCallMe.setClickable(false);
        mResendSms.setClickable(false);

        mCallMe.setTextColor(Color.GRAY);
        mResendSms.setTextColor(Color.GRAY);
        mResendWhatsApp.setTextColor(Color.GRAY);

        mCallMe.setOnClickListener(null);
        mResendSms.setOnClickListener(null);
        mResendWhatsApp.setOnClickListener(null);

        mResendSmsImage.setImageAlpha(64);
        mCallMeImage.setImageAlpha(64);
        mResendWhatsAppImage.setImageAlpha(64);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates the two-page layout; the views are looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment_verify_phone_v2, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Results for "requestKey" from the parent fragment manager set mShouldLoadQrCode, which
        // onViewCreated reads.
        if (isAdded())
            getParentFragmentManager().setFragmentResultListener("requestKey", this, this::handleFragmentResult);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering and clearing here keeps SMS broadcasts and server replies from reaching
        // views that no longer exist.
        unregisterToSmsIntent();
        resetListenersAndSubscriptions();

        // Dropping the details makes the next onViewCreated detect the country again.
        if (mCountryDetails != null)
            mCountryDetails = null;
    }

    /**
     * Draws the digit in white at text size 80 on a 100x100 bitmap, baseline at y 77, and shows it
     * on the glyph for the 0-based index; only index 4, the fifth digit, submits pinCodeStr.
     * Example: digits 1,2,3,4,5 at indexes 0 to 4 send "12345".
     */
    private void setDigit(String num, int index) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(80);
        canvas.drawText(num, 0, 77, paint);

        switch (index) {
            case 0:
                pinCodeStr += num;
                pinCodeGlyphView1.setImageBitmap(bitmap);
                break;
            case 1:
                pinCodeStr += num;
                pinCodeGlyphView2.setImageBitmap(bitmap);
                break;
            case 2:
                pinCodeStr += num;
                pinCodeGlyphView3.setImageBitmap(bitmap);
                break;
            case 3:
                pinCodeStr += num;
                pinCodeGlyphView4.setImageBitmap(bitmap);
                break;
            case 4:
                pinCodeStr += num;
                pinCodeGlyphView5.setImageBitmap(bitmap);

                // Submitting from index 4 ties the code length of five to the five glyphs.
                verifyPinCode(pinCodeStr);
                break;
            default:
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getContext() != null) {

            SharedPreferences prefs = getContext().getSharedPreferences("Dormetor", Context.MODE_PRIVATE);
            // Set by VerifyTokenCallback for the call-me method; the first resume afterwards
            // closes the wait dialog and clears the flag so later resumes leave dialogs alone.
            if (prefs.getBoolean("waitForCallMe", false)) {
                mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("waitForCallMe", false);
                editor.apply();
            }
        }

        // After re-creation with a saved number the flipper starts on its first page, so it is
        // advanced once to the pin page.
        if (mOrientationChange) {
            mOrientationChange = false;
            mViewFlipper.showNext();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The number is saved only once one has been confirmed; showPreviousActions empties it, so
        // after going back nothing is restored.
        if (!fullNumber.isEmpty())
            outState.putString("phone", fullNumber);

        // Progress is saved only after a countdown has started; onViewCreated resumes it when the
        // value is above zero.
        if (mProgressAnimator != null)
            outState.putInt("progress", mProgressBar.getProgress());

        outState.putBoolean("dialogShowing", mIsAlertDialogShowing);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // Activity and translation manager are taken from the host when attached, replacing
            // any passed to the constructor.
            mActivity = (RegistrationActivity) getActivity();
            mTranslationManager = mActivity.getTranslationManager();
        }

        // initToolbar sets mToolbarDone, which the connectivity calls at the end of this method
        // pass to the activity.
        initToolbar();
        initFab();
        initSnackBar();

        mCountryArrow = view.findViewById(R.id.verifyPhoneCountryIv);
        mViewFlipper = view.findViewById(R.id.verifyPhoneViewFlipper);
        mPrefix = view.findViewById(R.id.verifyPhonePrefixTv);
        mPhoneNumber = view.findViewById(R.id.verifyPhonePhoneEt);
        mPinCode = view.findViewById(R.id.verifyPhonePinCode);
        mProgressBar = view.findViewById(R.id.verifyPhoneProgressBar);
        mResendSms = view.findViewById(R.id.verifyPhoneResendSmsTv);
        mResendWhatsApp = view.findViewById(R.id.verifyPhoneResendWhatsAppTv);
        mResendSmsImage = view.findViewById(R.id.verifyPhoneResendSmsIv);
        mResendWhatsAppImage = view.findViewById(R.id.verifyPhoneResendWhatsAppIv);
        mCallMeImage = view.findViewById(R.id.verifyPhoneCallMeIv);

        TextView mPhoneNumberTitle = view.findViewById(R.id.verifyPhoneTitleTv);
        mTvCountry = view.findViewById(R.id.verifyPhoneCountryTv);

        mPinCodeTitle = view.findViewById(R.id.verifyPhonePinCodeTv);
        mDidNotReceiveCode = view.findViewById(R.id.verifyPhoneNotReceivedCodeTv);
        mCallMe = view.findViewById(R.id.verifyPhoneCallMeTv);

        mUserAsSecondaryTv = view.findViewById(R.id.userAsSecondaryTv);
        mUserAsSecondaryTv.setText(mTranslationManager.getTranslationString("device_linking_title"));
        // Opens the device linking QR code page instead of phone verification.
        mUserAsSecondaryTv.setOnClickListener(v -> openQrCode(v));

        mPhoneNumberTitle.setText(mTranslationManager.getTranslationString("please_enter_phone_get_started"));
        mPhoneNumber.setHint(mTranslationManager.getTranslationString("your_phone_number"));
        // Done on the phone keyboard validates and asks for confirmation only when the last
        // connection report was true; invalid input already shows its own snackbar, so the
        // rethrown exception is just printed.
        mPhoneNumber.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (mConnected != null && mConnected) {
                    try {
                        verifyPhoneWithValidation();
                    } catch (ValidationErrorException e) {
                        e.printStackTrace();
                    }
                } else {

                    mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("no_internet_connection"), SnackBarUtils.SnackBarType.ErrorSnackBar);
                }

                return true;
            }

            return false;
        });

        // Done on the pin keyboard submits the field once PinCodeValidator accepts it, independent
        // of the text watcher reaching five digits.
        mPinCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    verifyPinCodeWithValidation();
                } catch (ValidationErrorException e) {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        });
        mDigitsStack = new Stack<>();
        mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                s.toString();
                // Index 0 is meant to be an empty entry so that index i holds the i-th character
                // and digits.size() - 1 equals the text length; on Q and later that entry is
                // inserted here for non-empty text.
                ArrayList<String> digits = new ArrayList<>(Arrays.asList(s.toString().split("")));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!s.toString().isEmpty())
                        digits.add(0, "");
                }

                Utils.printStringArr(digits);

                s.toString();
                // When the lengths differ and the text is not 5 long, exactly one glyph is added
                // or removed. Example: stack [1,2] and text "123" push 3 and draw it at index 2;
                // stack [1,2] and text "1" clear glyph 2 and pop. Equal lengths, or any
                // 5-character text, rebuild everything, and a rebuild of 5 characters reaches
                // setDigit index 4 and submits.
                if ((mDigitsStack.size() != digits.size() - 1) && (digits.size() - 1) != 5) {
                    if (mDigitsStack.size() < digits.size() - 1) {
                        mDigitsStack.push(digits.get(digits.size() - 1));
                        setDigit(mDigitsStack.peek(), mDigitsStack.size() - 1);
                    } else {
                        clearDigit(mDigitsStack.size());
                        mDigitsStack.pop();
                    }

                } else {
                    // The rebuild resets pinCodeStr first because setDigit appends to it; without
                    // the reset the digits would be doubled.
                    pinCodeStr = "";
                    mDigitsStack.clear();
                    for (int i = 1; i <= s.length(); ++i) {
                        mDigitsStack.push(digits.get(i));
                        setDigit(digits.get(i), i - 1);
                    }
                }

            }
        };

        mPinCode.addTextChangedListener(mTextWatcher);

        mTvCountry.setOnClickListener(this);
        // Shows the placeholder first; initializeCountryRelatedDetails then overwrites it whenever
        // a context is available.
        mTvCountry.setText(mTranslationManager.getTranslationString("please_select_country"));

        initializeCountryRelatedDetails();

        mGlyphContainer = view.findViewById(R.id.verifyPhoneGlyphLayout);
        // Tapping the glyph row focuses the pin field and raises the keyboard.
        mGlyphContainer.setOnClickListener(this);

        pinCodeGlyphView1 = view.findViewById(R.id.verifyPhoneGlyphView1);
        pinCodeGlyphView2 = view.findViewById(R.id.verifyPhoneGlyphView2);
        pinCodeGlyphView3 = view.findViewById(R.id.verifyPhoneGlyphView3);
        pinCodeGlyphView4 = view.findViewById(R.id.verifyPhoneGlyphView4);
        pinCodeGlyphView5 = view.findViewById(R.id.verifyPhoneGlyphView5);

        initTextLabels();
        // Resend actions start disabled; only a finished countdown enables them.
        resetResendMethods();

        // This observer feeds mConnected and one set of views; the observer at the end of this
        // method drives another set.
        mActivity.getPalCommonActivityMethods().getConnectionObservable().observe(getViewLifecycleOwner(), this::handleConnectionState);

        // Restores what onSaveInstanceState wrote: a saved number schedules the flip to the pin
        // page in onResume, and saved progress restarts the countdown at that point.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("phone") != null) {
                fullNumber = savedInstanceState.getString("phone");
                mOrientationChange = true;
            }
            if (savedInstanceState.getInt("progress") > 0)
                startProgressBar(savedInstanceState.getInt("progress"));

            mIsAlertDialogShowing = savedInstanceState.getBoolean("dialogShowing", false);
        }

        // With no SIM and a true result from the fragment result listener, the QR code linking
        // page opens right away.
        if (!Utils.isSimPresent(mActivity) && mShouldLoadQrCode != null && mShouldLoadQrCode) {
            DeviceLinkQrCodeFragment fragment = new DeviceLinkQrCodeFragment();
            mActivity.getPalCommonActivityMethods().beginTransaction(fragment, true, "DeviceLinkQrCodeFragment");
        }

        // default is to disable connection-oriented views, since we can't yet assume that we are connected
        mActivity.getPalCommonActivityMethods().onConnectivityChangeViewHandle(false, mUserAsSecondaryTv, mTvCountry, mCountryArrow, mResendSms, mResendWhatsApp, mCallMe, mToolbarDone);

        // Re-applies the connection state to the views disabled just above each time it changes.
        mActivity.getPalCommonActivityMethods().getConnectionObservable().observe(getViewLifecycleOwner(), isConnected ->
                mActivity.getPalCommonActivityMethods().onConnectivityChangeViewHandle(isConnected, mUserAsSecondaryTv, mTvCountry, mCountryArrow, mResendSms, mResendWhatsApp, mCallMe, mToolbarDone));
    }

    /**
     * Called from the country picker; mCountryCode takes the ISO code that the verify requests
     * send.
     */
    public void setUserCountry(CountryDetails countryDetails) {
        mCountryDetails = countryDetails;
        String iso = countryDetails.iso;
        mCountryCode = iso;
        mTvCountry.setText(countryDetails.getCountry());
        mPrefix.setText(String.format("+%s", countryDetails.getCountryCode()));
    }

    /**
     * Needs mCountryDetails to be set, since the activation method is derived from its country
     * code. Confirming registers the SMS receiver and calls verifyPhone with shouldAllowUserBack
     * true, which flips to the pin page; "edit" only closes the dialog so the number can be
     * changed.
     */
    public void showAlertDialog(String title, String msg) {
        if (getContext() == null || getView() == null)
            return;

        ActivationHelper mActivationHelper = new ActivationHelper(mCountryDetails.getCountryCode());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(mTranslationManager.getTranslationString("yes"), (dialog, which) -> {
                    mIsAlertDialogShowing = false;

                    // Crashlytics reports from here on carry the confirmed number as the user id.
                    FirebaseCrashlytics.getInstance().setUserId(fullNumber);
                    registerToSmsIntent();
                    mActivity.runOnUiThread(() -> verifyPhone(fullNumber, mActivationHelper.getActivationMethod(), true));
                })
                .setNegativeButton(mTranslationManager.getTranslationString("edit"), (dialog, which) ->

                        handleDialogCancel(dialog, which)
                )
                .create()
                .show();

        mIsAlertDialogShowing = true;
    }

    /**
     * Return path used by the toolbar back action and by every handshake failure: back to phone
     * entry, pending replies and countdown listeners dropped so the resend actions stay disabled,
     * and the shared number emptied.
     */
    public void showPreviousActions() {
        mViewFlipper.showPrevious();
        initToolbar();
        resetListenersAndSubscriptions();

        resetResendMethods();

        fullNumber = "";
    }

    /**
     * Builds fullNumber as the prefix text plus the typed digits, e.g. "+49" and "1234567" give
     * "+491234567", and asks the user to confirm it. On invalid input it shows a snackbar and
     * rethrows, so callers only log.
     */
    public void verifyPhoneWithValidation() throws ValidationErrorException {

        Utils.hideSoftKeyboard(mActivity);

        try {
            Validator phoneNumValidator = new PhoneNumValidator();
            phoneNumValidator.validated(mPhoneNumber.getText().toString());
            fullNumber = mPrefix.getText().toString() + mPhoneNumber.getText().toString();
            showAlertDialog(mTranslationManager.getTranslationString("number_confirmation"), fullNumber + " " + mTranslationManager.getTranslationString("is_phone_correct"));


        } catch (ValidationErrorException validationErrorException) {
            mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("enter_valid_phone"), SnackBarUtils.SnackBarType.ErrorSnackBar);
            throw validationErrorException;
        }

    }

    /**
     * Validates the raw field text and passes it straight to verifyPinCode; the verifying flag
     * there blocks a second request if the text watcher already submitted.
     */
    public void verifyPinCodeWithValidation() throws ValidationErrorException {

        Utils.hideSoftKeyboard(mActivity);

        try {
            Validator pinCodeValidator = new PinCodeValidator();
            pinCodeValidator.validated(mPinCode.getText().toString());
            verifyPinCode(mPinCode.getText().toString());
        } catch (ValidationErrorException validationErrorException) {
            mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("enter_valid_phone"), SnackBarUtils.SnackBarType.SuccessSnackBar);
            throw validationErrorException;
        }

    }

    /**
     * Animates progress from startProgress to 1000 over (1000 - startProgress) * 30 ms, so 0 takes
     * 30000 ms and a restored 400 takes 18000 ms, with the three resend actions unclickable until
     * ResendAnimatorListener sees the end.
     */
    private void startProgressBar(int startProgress) {
        int delay = startProgress;

        mCallMe.setClickable(false);
        mResendSms.setClickable(false);
        mResendWhatsApp.setClickable(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mProgressBar.setProgress(startProgress, true);
        else
            mProgressBar.setProgress(startProgress);

        mProgressAnimator = ObjectAnimator.ofInt(mProgressBar, "progress", startProgress, 1000);
        mProgressAnimator.setDuration((1000 - delay) * 30);
        mProgressAnimator.setInterpolator(new LinearInterpolator());
        mProgressAnimator.addListener(new ResendAnimatorListener(this));
        mProgressAnimator.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.verifyPhoneCountryTv) {

            // The list is loaded in initializeCountryRelatedDetails; while it is null or empty the
            // user is told to wait.
            if (mCountryList != null && mCountryList.size() > 0) {
                mIsCountryChosen = false;

                if (mPalCountryList == null) {

                    // Created once and reused: picking a country applies it and returns from the
                    // list.
                    mPalCountryList = countryDetails -> {
                        setUserCountry(countryDetails);
                        mActivity.getPalCommonActivityMethods().goBack();
                    };
                }

                mActivity.getPalCommonActivityMethods().beginTransaction(CountryListFragment.getInstance(mCountryList, mPalCountryList), true, "CountryListFragment");
            } else {
                Toast.makeText(getContext(), mTranslationManager.getTranslationString("please_wait"), Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.verifyPhoneResendSmsTv) {


        } else if (id == R.id.verifyPhoneGlyphLayout) {
            String digit = mPinCode.getText().toString();
            handlePincodeFocusTouch();
        }
    }

    /**
     * Forces the soft keyboard visible for the window and asks the input method to show it for the
     * pin field, then gives that field focus.
     */
    private void handlePincodeFocusTouch() {
        if (getContext() != null) {
            mActivity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(mPinCode, InputMethodManager.SHOW_IMPLICIT);
        }
        mPinCode.requestFocus();
    }

    /**
     * Starts one verification attempt; the confirmation dialog (shouldAllowUserBack true) and each
     * resend (false) both come here. "pn" skips the generic wait dialog because the call-me click
     * shows its own. A new session id is made before verifyStart reads it, and the countdown
     * restarts from 0.
     */
    final void verifyPhone(String phone, String actType, boolean shouldAllowUserBack) {
        mIsCountryChosen = true;
        Utils.hideSoftKeyboard(mActivity);

        if (!actType.equals("pn"))
            mActivity.getPalCommonActivityMethods().showPleaseWaitDialog(mTranslationManager.getTranslationString("verifying_number"), mTranslationManager.getTranslationString("please_wait"));

        if (shouldAllowUserBack) {
            mViewFlipper.showNext();
            initToolbarFlippedView();
        }

        mSessionId = UUID.randomUUID().toString();
        verifyStart(phone, actType);
        startProgressBar();
    }

    private void startProgressBar() {
        startProgressBar(0);
    }

    /**
     * Called by VerifyTokenCallback after the second handshake reply; the retriever's result
     * reaches mSmsBroadcastReceiver, which has to be registered through registerToSmsIntent.
     */
    final void startSmsRetrieverClient() {
        // Get an instance of SmsRetrieverClient, used to start listening for a matching
        // SMS message.

        SmsRetrieverClient client = SmsRetriever.getClient(mActivity);

        // Starts SmsRetriever, which waits for one matching SMS message. The matching
        // SMS message will be sent via a Broadcast Intent with action
        // SmsRetriever#SMS_RETRIEVED_ACTION

        Task<Void> task = client.startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });

        task.addOnFailureListener(e -> {
        });
    }

    /**
     * Fills the pin field from a retrieved SMS, one character at a time so the text watcher
     * handles each as a keystroke.
     */
    private final BroadcastReceiver mSmsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // A broadcast without extras or without a status is ignored.
                if (extras == null)
                    return;

                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (status == null)
                    return;

                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        if (message == null)
                            return;

                        // Extract the one-time code from the message and fill it into the pin code field
                        Pattern regex = Pattern.compile("^\\D+(\\d+).*");
                        // The pattern needs at least one non-digit at the start and captures the
                        // first run of digits, e.g. "Code: 12345 ..." yields "12345".
                        Matcher matcher = regex.matcher(message);
                        if (matcher.find()) {
                            String smsCode = matcher.group(1);
                            ArrayList<String> digits = new ArrayList<>(Arrays.asList(smsCode.split("")));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                digits.add(0, "");

                            Utils.printStringArr(digits);
                            mPinCode.requestFocus();
                            StringBuilder pinCode = new StringBuilder();
                            // Each setText grows the text by one: for "12345" the watcher pushes 1
                            // to 4 singly, then the 5-character text triggers its rebuild, which
                            // ends in verifyPinCode("12345").
                            for (int i = 1; i < digits.size(); ++i) {
                                pinCode.append(digits.get(i));
                                mPinCode.setText(pinCode);
                            }
                        }

                        break;
                    // No matching SMS arrived in time, so the user has to type the code.
                    case CommonStatusCodes.TIMEOUT: {
                        mPalSnackBar.showSnackBarWithNoAction(mTranslationManager.getTranslationString("sms_parse_fail"), SnackBarUtils.SnackBarType.InfoSnackBar);
                    }
                    break;
                }
            }
        }
    };

    /**
     * True only while the view exists and the flipper shows the pin code page.
     */
    public boolean isViewFlipped() {
        View currentView = mViewFlipper.getCurrentView();
        return getView() != null && currentView == getView().findViewById(R.id.VerifyPhoneEnterPinCodeView);
    }

    /**
     * Keeps the done button view in mToolbarDone so connectivity changes can enable or disable it.
     */
    private void setToolbarRightButtonDoneState() {
        mToolbarDone = mPalToolbar.setToolbarRightButtonClickListener(mTranslationManager.getTranslationString("done"),
                new SingleClickListener() {
                    @Override
                    public void performClick(@NonNull View v) {
                        try {
                            verifyPhoneWithValidation();
                        } catch (ValidationErrorException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void initFab() {
        PalFab fab = new PalFab(mActivity);
        fab.setFabMode(0);
    }

    private void unregisterToSmsIntent() {
        if (mPalSmsReceiverStateChange != null)
            mPalSmsReceiverStateChange.unregister(mSmsBroadcastReceiver);
    }

    /**
     * First of three server steps: the native timestamp request answers into VerifyStartCallback,
     * which calls sVerifyStart and then VerifyTokenCallback; the resulting mT3 is what
     * verifyPinCode sends.
     */
    private void verifyStart(final String phone, final String actType) {
        final FaceDetectNative faceDetectNative = FaceDetectNative.getInstance(mSessionId);

        faceDetectNative.getTimeForFace(phone, new VerifyStartCallback(this, faceDetectNative, phone, actType));
    }

    private void verifyPinCode(String pinCode) {
        // this should fix duplicate verifications
        if (verifying)
            return;

        // Cancels the pending call-me timeout so a wrong-number message cannot appear after the
        // pin is submitted.
        mCallMeHandler.removeCallbacksAndMessages(null);
        verifying = true;
        Utils.hideSoftKeyboard(mActivity);
        mActivity.getPalCommonActivityMethods().showPleaseWaitDialog(mTranslationManager.getTranslationString("verifying_pin_code"),
                mTranslationManager.getTranslationString("please_wait"));

        // k carries mT3 from VerifyTokenCallback and s the current session id, both from the
        // latest verifyPhone.
        HashMap<String, Object> data = new HashMap<>();
        data.put("k", mT3);
        data.put("code", pinCode);
        data.put("s", mSessionId);
        data.put("v", 1);

        ConnectionManager.getInstance().sVerifyCode(fullNumber, mCountryCode, data, new Response() {
            @Override
            public void onSubscribed(@NonNull Disposable disposable) {
                mCompositeDisposable.add(disposable);
            }

            @Override
            public void onResponse(Object response) {

                mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();

                VerifyCodeRes rsp = (VerifyCodeRes) response;
                // Saves the returned session token and profile details with fullNumber as the user
                // id, then hands over to the activity.
                Preferences.from(getContext()).setString("userId", fullNumber);
                Preferences.from(getContext()).setInt("tokenType", 0);
                Preferences.from(getContext()).setString("sessionToken", rsp.getUser().getToken());
                Preferences.from(getContext()).setBoolean("didUpdateToken", true);
                Preferences.from(getContext()).setString("userName", rsp.getUser().getFirstname() + " " + rsp.getUser().getLastname());
                Preferences.from(getContext()).setBoolean("userImageExists", rsp.getUser().getImage());

                // The server's own message, when present, is shown as a success note.
                if (rsp.getMsg() != null)
                    mPalSnackBar.showSnackBarWithNoAction(rsp.getMsg(), SnackBarUtils.SnackBarType.SuccessSnackBar);

                // The flag is reset only after the activity is told, so a second submission in
                // between is still blocked.
                mActivity.onSmsVerificationComplete();
                verifying = false;
            }

            @Override
            public void onFailed(Object exception) {
                // Clearing the flag lets the user retry with the same or a new code.
                verifying = false;
                mActivity.getPalCommonActivityMethods().hidePleaseWaitDialog();
                mPalSnackBar.showSnackBarWithNoAction(mActivity.getPalCommonActivityMethods().handleSimpleResException(exception), SnackBarUtils.SnackBarType.ErrorSnackBar);

            }
        });
    }
}
