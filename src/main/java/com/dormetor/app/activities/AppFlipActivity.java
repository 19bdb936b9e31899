/*
 * Answers an app-flip account-linking request. onCreate first checks that the calling app's
 * package name and SHA-256 signing-certificate fingerprint match string resources; only then, and
 * only if the request carries a client id, does it set up Google sign-in, show the signed-in
 * account or start a sign-out and fresh sign-in, and ask the server for an authorization code. The
 * code arrives asynchronously in mAuthCode and the chosen email in mCurrentSignIn; Agree returns
 * the code with RESULT_OK and sends the email to the user details, while Cancel returns a
 * consent-denied error.
 */
package com.dormetor.app.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.dormetor.app.MainApplication;
import com.dormetor.app.R;
import com.dormetor.app.implementations.PalCommonActivityMethods;
import com.dormetor.app.interfaces.IPalCommonActivityMethods;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.responses.GoogleHomeRes;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Formatter;
import java.util.HashMap;

import io.reactivex.rxjava3.disposables.Disposable;
import timber.log.Timber;

public class AppFlipActivity extends AppCompatActivity {

  private static final int RC_SIGN_IN = 112;
  private static final String SIGNATURE_DIGEST_ALGORITHM = "SHA-256";
  /**
   * Result code set with every error intent; the error type and code travel as extras.
   */
  private static final int APP_FLIP_RESULT_ERROR = -2;
  private static final int APP_FLIP_RECOVERABLE_ERROR = 1;
  private static final int APP_FLIP_UNRECOVERABLE_ERROR = 2;
  private static final int APP_FLIP_INVALID_REQUEST_ERROR = 3;
  private static final String AUTH_CODE = "palGoogleAssistant";
  private static final int APP_FLIP_USER_DENIED_3P_CONSENT_ERROR_CODE = 13;
  /**
   * Keys shared with the requesting side: CLIENT_ID and REDIRECT_URI are read from the request,
   * the others are written to the result.
   */
  private static final String EXTRA_APP_FLIP_AUTHORIZATION_CODE = "AUTHORIZATION_CODE";
  private static final String EXTRA_APP_FLIP_CLIENT_ID = "CLIENT_ID";
  private static final String EXTRA_APP_FLIP_ERROR_CODE = "ERROR_CODE";
  private static final String EXTRA_APP_FLIP_ERROR_TYPE = "ERROR_TYPE";
  private static final String EXTRA_APP_FLIP_ERROR_DESCRIPTION = "ERROR_DESCRIPTION";
  private static final String EXTRA_APP_FLIP_REDIRECT_URI = "REDIRECT_URI";
  private static final String EXTRA_APP_FLIP_SCOPES = "SCOPE";

  private GoogleSignInOptions mGso;
  private TextView mSignInAccount;
  private TextView mChangeAccount;
  private TextView mPrivacyPolicy;
  private Button mAgreeAndLink;
  private Button mCancel;

  private String mAuthCode;
  /**
   * Empty until an account is known; the Agree handler treats null or empty as no account
   * selected.
   */
  private String mCurrentSignIn = "";
  private String clientId;
  private String redirectUri;

  private IPalCommonActivityMethods mPalCommonActivityMethods;
  private TranslationManager mTranslationManager;

  // To verify calling app compile-time constant values, refer to strings values
  // calling_app_package_name and calling_app_fingerprint.

  // Package name of the expected calling app
  private String callingAppPackageName;

  // SHA-256 fingerprint of the expected calling app's signing certificate
  private String callingAppFingerprint;

  private ActivityResultLauncher<Intent> mAppFlipLauncher;

  /**
   * Writes each byte as two lowercase hex digits followed by a colon, the last without one, then
   * uppercases the whole string; for example bytes 0x0a, 0xff give "0a:ff" and then "0A:FF". An
   * empty array throws an index-out-of-bounds exception at the last-byte step.
   */
  private String byte2HexFormatted(byte[] arr) {

    Formatter formatter = new Formatter();
    for (int i = 0; i < arr.length - 1; i++) {
      formatter.format("%02x:", arr[i]);
    }
    formatter.format("%02x", arr[arr.length - 1]);
    return formatter.toString().toUpperCase();
  }

  /**
   * Parses only the first signature of the installed package as X.509, hashes its encoded bytes
   * with SHA-256 and formats them as colon-separated uppercase hex. Returns null if the
   * certificate or digest cannot be produced, and throws NameNotFoundException when the package is
   * not installed.
   */
  private String getCertificateFingerprint(
      Context context,
      String packageName)
      throws PackageManager.NameNotFoundException {

    // Get the packageInfo with the signatures from packageManager
    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
        packageName, PackageManager.GET_SIGNATURES);

    Signature[] signatures = packageInfo.signatures;
    X509Certificate cert = null;

    try {
      // Secure cast to X509 Certificate Class
      cert = (X509Certificate) CertificateFactory.getInstance("X509")
          .generateCertificate(new ByteArrayInputStream(signatures[0].toByteArray()));

      MessageDigest messageDigest = MessageDigest.getInstance(SIGNATURE_DIGEST_ALGORITHM);
      return byte2HexFormatted(messageDigest.digest(cert.getEncoded()));

    } catch (CertificateException | NoSuchAlgorithmException e) {
      Timber.e(e, "Failed to process the certificate");
      // A null fingerprint makes the comparison in validateCallingApp return false, so validation
      // fails.
      return null;
    }
  }

  /**
   * getResult rethrows the task's ApiException when sign-in failed; it is swallowed, so the label
   * and mCurrentSignIn keep their earlier values.
   */
  private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {

    try {
      GoogleSignInAccount account = completedTask.getResult(ApiException.class);

      mCurrentSignIn = account.getEmail();
      mSignInAccount.setText(
          String.format("%s %s", mTranslationManager.getTranslationString("signed_in_as"),
              mCurrentSignIn));

    } catch (ApiException e) {
    }
  }

  /**
   * Signing out first means the sign-in intent shows the account picker instead of reusing the
   * current account. On success the intent is launched on the main thread; if sign-out fails the
   * screen closes with whatever result is set at that point, the default being cancelled.
   */
  private void onAccountChangeClick() {
    GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, mGso);
    Task<Void> task = mGoogleSignInClient.signOut();

    task.addOnSuccessListener(TaskExecutors.MAIN_THREAD,
        aVoid -> launchSignInIntent(this, mGoogleSignInClient, aVoid));
    task.addOnFailureListener(e -> {
      AppFlipActivity.this.finish();
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_app_flip_v2);
    mTranslationManager = TranslationManager.getInstance(this);

    // Registered in onCreate because a launcher must be registered before the activity starts;
    // launchSignInIntent uses it and the result comes back through onAppFlipResult.
    mAppFlipLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onAppFlipResult(this, result));

    mSignInAccount = (TextView) findViewById(R.id.appFlipSignInAccountTv);
    mChangeAccount = (TextView) findViewById(R.id.appFlipChangeAccountTv);
    mAgreeAndLink = (Button) findViewById(R.id.appFlipAgreeBtn);
    mCancel = (Button) findViewById(R.id.appFlipCancelBtn);
    mPrivacyPolicy = (TextView) findViewById(R.id.googlePrivacyPolicy);

    // Retrieve package name and certificate of expected calling app from resources.
    callingAppPackageName = getString(
        R.string.calling_app_package_name);
    callingAppFingerprint = getString(
        R.string.calling_app_fingerprint);

    mPalCommonActivityMethods = new PalCommonActivityMethods(this);

    mChangeAccount.setText(mTranslationManager.getTranslationString("change_account"));
    mPrivacyPolicy.setText(R.string.googlePolicy);
    mPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

    Intent intent = getIntent();
    Context context = this.getApplicationContext();

    // VALIDATE CALLING ACTIVITY
    // Registered callee that does not ensure end-to-end verification of the
    // caller identity will expose the authorization code.
    // It is the developer's responsibility to ensure the calling app's
    // identity.
    ComponentName callingActivity = this.getCallingActivity();
    // On mismatch onCreate stops here: no click listeners are attached and no result is set, so
    // the buttons do nothing and leaving the screen returns the default cancelled result.
    if (!validateCallingApp(callingActivity)) {
      Timber.e("Intent sender certificate or package ID mismatch!");
      return;
    }

    // Without a client id nothing below runs, leaving the screen in the same inert state as a
    // failed validation.
    if (intent.hasExtra(EXTRA_APP_FLIP_CLIENT_ID)) {

      clientId = intent.getExtras().getString(EXTRA_APP_FLIP_CLIENT_ID);
      redirectUri = intent.getExtras().getString(
          EXTRA_APP_FLIP_REDIRECT_URI);

      // Start from the default sign-in options
      GoogleSignInOptions gso = GoogleSignInOptions.DEFAULT_SIGN_IN;
      String clientIdString = getString
          (R.string.web_client_for_app_flip);

      // Fails if the default options already carry a different server client id.
      //build the mGso with id parameters and scopes parameters
      mGso = new GoogleSignInOptions.Builder(gso)
          .requestIdToken(clientIdString)
          .build();

      // Check if user already signed in and sign in.
      GoogleSignInAccount signIn;
      signIn = GoogleSignIn.getLastSignedInAccount(this);
      // An account remembered from an earlier sign-in is shown at once; otherwise the sign-out and
      // sign-in flow starts immediately.
      if (signIn != null) {
        mCurrentSignIn = signIn.getEmail();
        mSignInAccount.setText(String.format("%s %s",
            mTranslationManager.getTranslationString("signed_in_as"), mCurrentSignIn));
      } else {
        onAccountChangeClick();
      }

      mChangeAccount.setOnClickListener(v -> onAccountChangeClick());

      // RESULT_OK is set before the account check, and only once the code request below has
      // answered; until then a recoverable error is returned. The screen closes only after the
      // user-details update returns, whether it succeeds or fails.
      mAgreeAndLink.setOnClickListener(v -> {
            // If the code request failed, mAuthCode stays null and every tap returns the
            // recoverable error.
            if (mAuthCode == null) {
              Intent errIntent = new Intent();
              errIntent.putExtra(EXTRA_APP_FLIP_ERROR_TYPE, APP_FLIP_RECOVERABLE_ERROR);
              setResult(APP_FLIP_RESULT_ERROR, errIntent);
              finish();
              return;
            }
            Intent data = new Intent();
            data.putExtra(EXTRA_APP_FLIP_AUTHORIZATION_CODE, mAuthCode);
            setResult(RESULT_OK, data);
            // With no account the toast is shown and the screen stays open, but RESULT_OK with the
            // code is already set, so leaving the screen returns it.
            if (mCurrentSignIn != null && !mCurrentSignIn.equals("")) {
              HashMap<String, Object> details = new HashMap<>();
              // The account email is sent under the key googleId.
              details.put("googleId", mCurrentSignIn);
              ConnectionManager.getInstance().userUpdateUserDetails(
                  MainApplication.applicationContext,
                  details, new Response() {
                    @Override
                    public void onSubscribed(Disposable d) {

                    }

                    @Override
                    public void onResponse(Object response) {
                      finish();
                    }

                    @Override
                    public void onFailed(Object error) {
                      finish();
                    }
                  });

            } else {
              Toast.makeText(this,
                  mTranslationManager.getTranslationString("select_account"),
                  Toast.LENGTH_LONG).show();
            }
          }
      );
      // Cancel reports an unrecoverable error with error code 13, the user-denied-consent code.
      mCancel.setOnClickListener(v -> {
            Intent errIntent = new Intent();
            errIntent.putExtra(EXTRA_APP_FLIP_ERROR_TYPE,
                APP_FLIP_UNRECOVERABLE_ERROR);
            errIntent.putExtra(EXTRA_APP_FLIP_ERROR_CODE,
                APP_FLIP_USER_DENIED_3P_CONSENT_ERROR_CODE);
            setResult(APP_FLIP_RESULT_ERROR, errIntent);
            finish();
          }
      );
      // Requested as soon as validation passes, in parallel with sign-in; a failure is ignored and
      // leaves mAuthCode null.
      ConnectionManager.getInstance().userGetGoogleHomeCode(MainApplication.applicationContext,
          new Response() {
            @Override
            public void onSubscribed(Disposable d) {

            }

            @Override
            public void onResponse(Object response) {
              // The Agree handler reads this field later; before this response it is null.
              GoogleHomeRes res = (GoogleHomeRes) response;
              mAuthCode = res.getGoogleCode();
            }

            @Override
            public void onFailed(Object error) {

            }
          });
    }
  }

  /**
   * The activity is passed in so we can safely launch the intent
   */
  public static void launchSignInIntent(final
  AppFlipActivity activity,
      GoogleSignInClient apiClient, Void aVoid) {

    // The Void argument only fits the sign-out success listener and is not read; the launcher must
    // already be registered, which onCreate does.
    Intent intent;
    intent = apiClient.getSignInIntent();
    activity.mAppFlipLauncher.launch(intent);
  }

  /**
   * Handles the sign-in activity result and turns it into a sign-in task
   */
  public static void onAppFlipResult(AppFlipActivity activity,
      ActivityResult activityResult) {

    // A cancelled or failed picker is ignored, so the previously shown account stays.
    if (activityResult.getResultCode() == RESULT_OK) {
      Intent data = activityResult.getData();

      Task<GoogleSignInAccount> googleSignInAccountWrapper;

      // A result that succeeds without an account still becomes a failed task.
      googleSignInAccountWrapper = GoogleSignIn.getSignedInAccountFromIntent(data);
      activity.handleSignInResult(googleSignInAccountWrapper);
    }
  }

  /**
   * Checks the calling app's package name and signing certificate fingerprint
   */
  private boolean validateCallingApp(ComponentName callingActivity) {
    // getCallingActivity is null when the activity was not started for a result, which fails
    // validation. The package name and then the installed package's fingerprint are each compared
    // case-insensitively to the resource values, so the fingerprint resource must be
    // colon-separated hex as byte2HexFormatted produces.
    if (callingActivity != null) {
      String packageName = callingActivity.getPackageName();
      String expectedCallingPackageName = callingAppPackageName;
      if (expectedCallingPackageName.equalsIgnoreCase(packageName)) {
        try {
          String fingerprint = getCertificateFingerprint(
              getApplicationContext(),
              packageName);
          String expectedCallingFingerprint = callingAppFingerprint;
          return expectedCallingFingerprint.equalsIgnoreCase(fingerprint);
        } catch (PackageManager.NameNotFoundException e) {
          // An expected package that is not installed fails validation.
          Timber.e(e, "No such app is installed");
          return false;
        }
      }
    }
    return false;
  }
}
