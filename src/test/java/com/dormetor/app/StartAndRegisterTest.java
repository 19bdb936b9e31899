/*
 * Drives the app's start and phone registration under Robolectric, from the launcher through to
 * the main screen, with a fresh process before each test. Each test builds activities, taps views,
 * feeds back permission, crop and SMS results, and hands control to AppDriver to reach the next
 * screen or to wait for a condition. Outcomes are read from the preferences, the fragment tags on
 * screen and, through ConnectionManager and the call helper, from the server's replies. The tests
 * share only the app and its preferences, which newProcess resets before each one.
 */
package com.dormetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.canhub.cropper.CropImage;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.activities.RegistrationActivity;
import com.dormetor.app.activities.SplashActivity;
import com.dormetor.app.data.types.CountryDetails;
import com.dormetor.app.utils.CheckUpdatesWorker;
import com.dormetor.app.utils.SnackBarUtils;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.responses.DeviceLinkStatus;
import com.dormetor.shared.data.types.responses.VerifyCodeRes;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The start from the launcher, registering a phone, linking it as a secondary, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class StartAndRegisterTest {

    /**
     * Four entries, in the order the splash test answers them: the results array passed to
     * onRequestPermissionsResult there holds exactly four denials to match.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH};

    private final Application app = RuntimeEnvironment.getApplication();
    private Preferences prefs;

    /**
     * Runs before each test so that no test sees another's preferences; prefs is read again only
     * after the reset, so it wraps the new process's storage.
     */
    @Before
    public void newProcess() {
        AppDriver.newProcess(app);
        prefs = Preferences.from(app);
    }

    /**
     * Looks up the app's translated text for a key, so assertions match whatever the translation
     * manager currently returns rather than a fixed literal.
     */
    private String t(String key) {
        return TranslationManager.getInstance(app).getTranslationString(key);
    }

    /** One server call through ConnectionManager with the token the preferences hold; its reply or failure. */
    private static Object call(java.util.function.Consumer<Response> request) {
        // A one-slot array is used because the anonymous Response can only write to an effectively
        // final holder; both a reply and a failure land in the same slot, so the caller casts to
        // the type it expects.
        Object[] out = new Object[1];
        request.accept(new Response() {
            public void onSubscribed(Disposable d) {
            }

            public void onResponse(Object o) {
                out[0] = o;
            }

            public void onFailed(Object o) {
                out[0] = o;
            }
        });
        // Blocks until a reply or failure arrives; a callback that passes null leaves the slot
        // empty and the wait goes on.
        AppDriver.until(() -> out[0] != null);
        return out[0];
    }

    /**
     * Moves the main looper's clock forward by ms, running every task and timer due in that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Creates, starts and resumes the splash screen, then lets AppDriver follow it to whichever
     * activity it opens next, which is returned.
     */
    private Activity launch() throws Exception {
        return AppDriver.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    @Test
    public void registeredPhoneStartsOnItsGatesWithFreshTokenAndUpdateWorker() throws Exception {
        AppDriver.seedRegisteredPhone(app);
        // Cleared first, so the true value checked after launch can only come from the splash
        // refreshing the token.
        prefs.setBoolean("didUpdateToken", false);
        // The user allowed all the splash asks for: the host granted those the manifest requests on this SDK.
        List<String> requested = List.of(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Only permissions the manifest requests on this SDK are granted, so a permission the app
        // does not declare is never marked granted.
        for (String permission : PERMISSIONS) {
            if (requested.contains(permission)) {
                shadowOf(app).grantPermissions(permission);
            }
        }

        DeviceScanActivity main = (DeviceScanActivity) launch();

        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("GatesFragment"));
        assertTrue(prefs.getBoolean("didUpdateToken"));
        assertTrue(prefs.isPrefExist("timeStampLong"));
        // The update worker is enqueued as unique work named after its class; an unfinished first
        // entry shows it is still scheduled.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(CheckUpdatesWorker.class.getName()).get();
        assertFalse(work.get(0).getState().isFinished());
        assertTrue(work.get(0).getTags().contains(CheckUpdatesWorker.class.getName()));
    }

    @Test
    public void splashRoutesByTheFlagsWhateverThePermissionOrTokenAnswer() throws Exception {
        // Not registered; the user goes on from the explanation and denies in the system dialog.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Confirms the explanation dialog, which makes the splash ask the system; the request code
        // is then read back so the result can be routed to the same request.
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_layout_ok).performClick();
        int code = shadowOf(splash).getLastRequestedPermission().requestCode;
        splash.onRequestPermissionsResult(code, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        RegistrationActivity registration = (RegistrationActivity) AppDriver.next(splash);
        assertNotNull(registration.getSupportFragmentManager().findFragmentByTag("VerifyPhoneFragment"));

        // Registered, but the server refuses the token: on to the main screen (which checks the token).
        AppDriver.seedRegisteredPhone(app);
        // A token the server refuses; the launch still reaches the main screen, and didUpdateToken
        // stays false because no refresh succeeded.
        prefs.setString("sessionToken", "0000000000000000000000000000BAD0");
        prefs.setBoolean("didUpdateToken", false);
        assertTrue(launch() instanceof DeviceScanActivity);
        assertFalse(prefs.getBoolean("didUpdateToken"));

        // The registration step follows the flags: code verified, then name confirmed.
        prefs.setUserRegistered(false);
        prefs.clearPref("userNameConfirmed");
        RegistrationActivity step = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        assertNotNull(step.getSupportFragmentManager().findFragmentByTag("AddNewUserFragment"));
        prefs.setUserNameConfirmed();
        step = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        assertNotNull(step.getSupportFragmentManager().findFragmentByTag("WelcomeUserFragment"));
    }

    @Test
    public void registerNewPhoneFromTheLauncher() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        RegistrationActivity reg = (RegistrationActivity) launch();
        AppDriver.networkAvailable(reg);
        TextView prefix = reg.findViewById(R.id.verifyPhonePrefixTv);
        EditText phone = reg.findViewById(R.id.verifyPhonePhoneEt);

        // Country picker: Israel.
        reg.findViewById(R.id.verifyPhoneCountryTv).performClick();
        // Waits for both the fragment and its view, since the list lives in the view and the view
        // is created after the fragment is added.
        AppDriver.until(() -> reg.getSupportFragmentManager().findFragmentByTag("CountryListFragment") != null
                && reg.getSupportFragmentManager().findFragmentByTag("CountryListFragment").getView() != null);
        ListView list = reg.getSupportFragmentManager().findFragmentByTag("CountryListFragment").getView().findViewById(R.id.lv);
        // Walks the adapter's positions until the entry named Israel, then clicks that position;
        // the picker closing and the prefix becoming +972 confirm the choice.
        int israel = 0;
        while (!"Israel".equals(((CountryDetails) list.getAdapter().getItem(israel)).getCountry())) {
            israel++;
        }
        list.performItemClick(null, israel, israel);
        AppDriver.until(() -> reg.getSupportFragmentManager().findFragmentByTag("CountryListFragment") == null);
        assertEquals("+972", prefix.getText().toString());

        // A number under four digits is refused; a valid one is confirmed in a dialog.
        phone.setText("123");
        // Three digits fail the minimum of four, so the screen shows the translated invalid-phone
        // message and no dialog is confirmed.
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.until(() -> AppDriver.screen(reg).contains(t("enter_valid_phone")));
        assertTrue(AppDriver.screen(reg).contains(t("enter_valid_phone")));
        // Nine digits after the +972 prefix; once confirmed, the stored number is the prefix
        // digits joined to them, 972 followed by 501114455.
        phone.setText("501114455");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.until(() -> "972501114455".equals(reg.getSharedPreferences("Dormetor", 0).getString("phoneNumber", null))));

        // Resend options are open after 30 s; resending by SMS asks the server again.
        TextView resend = reg.findViewById(R.id.verifyPhoneResendSmsTv);
        // 30.5 s, just past the 30 s after which the resend options take clicks again.
        idle(30500);
        assertTrue(resend.hasOnClickListeners());
        // The preferences are cleared, so the phone number that reappears can only have been
        // written by the resend's request.
        reg.getSharedPreferences("Dormetor", 0).edit().clear().commit();
        resend.performClick();
        // A resend closes the option again at once, before its request completes.
        assertFalse(resend.hasOnClickListeners());
        assertTrue(AppDriver.until(() -> reg.getSharedPreferences("Dormetor", 0).contains("phoneNumber")));

        // A wrong code is refused with the server's message (once the resend's bar has gone: a bar's
        // timed dismissal takes whichever bar was built last).
        AppDriver.until(() -> SnackBarUtils.getSnackbar() == null || !SnackBarUtils.getSnackbar().isShownOrQueued());
        EditText pin = reg.findViewById(R.id.verifyPhonePinCode);
        pin.setText("99999");
        assertTrue(AppDriver.until(() -> AppDriver.screen(reg).contains("Wrong code")));
        // A refused code leaves no session token stored.
        assertEquals("", prefs.getString("sessionToken", ""));

        // The SMS Retriever hands in the message; the code (last five digits) is read and verified.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is 14455\nAbCdEfGhIjK");
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION);
        reg.sendBroadcast(sms);
        // Reaching a visible name step proves the code from the broadcast was verified, after
        // which userId holds the full number and SMS activation is set.
        assertTrue(AppDriver.until(() -> reg.getSupportFragmentManager().findFragmentByTag("AddNewUserFragment") != null
                && reg.getSupportFragmentManager().findFragmentByTag("AddNewUserFragment").isVisible()));
        assertEquals("972501114455", prefs.getString("userId"));
        assertTrue(prefs.isSmsActivated());

        // Name: empty is refused; then a photo from the cropper and a name are saved.
        TextView next = reg.findViewById(R.id.rightButtonTv);
        EditText name = reg.findViewById(R.id.addNewUserNameInput);
        // An empty name leaves the user on the step and sets the translated fill-all-fields error
        // on the field's layout.
        name.setText("");
        next.performClick();
        TextInputLayout nameField = reg.findViewById(R.id.addNewUserNameTf);
        assertEquals(t("fill_all_fields"), String.valueOf(nameField.getError()));
        reg.findViewById(R.id.userImage).performClick();
        // Takes the cropper's launch intent, which is needed to route the result back; the next
        // line drops the same launch from the plain started-activity list, which Robolectric keeps
        // separately.
        Intent crop = shadowOf(reg).getNextStartedActivityForResult().intent;
        shadowOf(reg).getNextStartedActivity();
        // A 150 by 150 PNG written to the cache directory stands as the cropped photo the cropper
        // would return under its result extra key.
        File photo = new File(app.getCacheDir(), "cropped.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent result = new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT",
                new CropImage.ActivityResult(Uri.fromFile(photo), Uri.fromFile(photo), null, new float[8], new Rect(), 0, new Rect(), 1));
        shadowOf(reg).receiveResult(crop, Activity.RESULT_OK, result);
        // The double space is kept as typed on the welcome screen, while the server later holds
        // the first and last names split apart.
        name.setText("Dana  Levi"); // two spaces between the names
        // Lets pending work on the main looper run for 1.5 s before Next is tapped.
        idle(1500);
        next.performClick();
        assertTrue(AppDriver.until(() -> reg.getSupportFragmentManager().findFragmentByTag("WelcomeUserFragment") != null));
        assertTrue(AppDriver.screen(reg).contains("Dana  Levi"));

        // After the welcome, the main screen; the server has the name and the photo.
        assertTrue(AppDriver.next(reg) instanceof DeviceScanActivity);
        assertTrue(prefs.isUserRegistered());
        // Reads the account back from the server with the stored token, proving the name and photo
        // were uploaded and not only shown.
        VerifyCodeRes user = (VerifyCodeRes) call(r -> ConnectionManager.getInstance().sVerifyToken(prefs.getString("sessionToken"), r));
        assertEquals("Dana", user.getUser().getFirstname());
        assertEquals("Levi", user.getUser().getLastname());
        assertTrue(user.getUser().getImage());
    }

    @Test
    public void resendOptionsOpenThirtySecondsAfterEachRequest() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        RegistrationActivity reg = (RegistrationActivity) launch();
        AppDriver.networkAvailable(reg);
        EditText phone = reg.findViewById(R.id.verifyPhonePhoneEt);
        phone.setText("500610002");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView[] options = {reg.findViewById(R.id.verifyPhoneResendSmsTv), reg.findViewById(R.id.verifyPhoneResendWhatsAppTv),
                reg.findViewById(R.id.verifyPhoneCallMeTv)};
        // Open once the request's timer ran out; each resend closes all three and runs the code's 30 s timer again
        // (Robolectric's looper runs a started animator to its end within one idle, so the 30 s are read from the timer).
        assertTrue(AppDriver.until(() -> reg.getSharedPreferences("Dormetor", 0).contains("phoneNumber")));
        Object fragment = reg.getSupportFragmentManager().findFragmentByTag("VerifyPhoneFragment");
        // Resends by WhatsApp first and then by SMS, so the timer is shown to restart after each
        // request and not only after the first.
        for (TextView resend : new TextView[]{options[1], options[0]}) {
            idle(30500);
            for (TextView option : options) {
                assertTrue(option.getText() + " after 30 s", option.hasOnClickListeners());
            }
            resend.performClick();
            for (TextView option : options) {
                assertFalse(option.getText() + " after " + resend.getText(), option.hasOnClickListeners());
            }
            // The fragment's private countdown animator is read by reflection, because the looper
            // runs an animator to its end in one idle and the remaining time cannot be seen on
            // screen.
            ValueAnimator timer = ReflectionHelpers.getField(fragment, "mProgressAnimator");
            assertTrue(timer.isRunning());
            assertEquals(30000, timer.getDuration());
        }
    }

    @Test
    public void countryListRecreatedBySystemStillListsTheCountries() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The controller is kept so the same activity can be recreated after the country list has
        // opened.
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        controller.get().findViewById(R.id.verifyPhoneCountryTv).performClick();
        AppDriver.until(() -> controller.get().getSupportFragmentManager().findFragmentByTag("CountryListFragment") != null);
        // The screen turns: the system recreates the activity and its fragments from their saved state.
        controller.recreate();
        RegistrationActivity reg = controller.get();
        AppDriver.until(() -> reg.getSupportFragmentManager().findFragmentByTag("CountryListFragment") != null
                && reg.getSupportFragmentManager().findFragmentByTag("CountryListFragment").getView() != null);
        ListView list = reg.getSupportFragmentManager().findFragmentByTag("CountryListFragment").getView().findViewById(R.id.lv);
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void linkThisPhoneAsSecondaryByQr() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        RegistrationActivity reg = (RegistrationActivity) launch();
        // Opens the secondary-link screen, which shows a QR code for the id it generated.
        reg.findViewById(R.id.userAsSecondaryTv).performClick();
        AppDriver.until(() -> reg.getSupportFragmentManager().findFragmentByTag("DeviceLinkQrCodeFragment") != null);
        Object qrFragment = reg.getSupportFragmentManager().findFragmentByTag("DeviceLinkQrCodeFragment");
        ImageView qr = reg.findViewById(R.id.deviceLinkQrCodeIv);
        assertTrue(AppDriver.until(() -> qr.getDrawable() != null && qr.getVisibility() == View.VISIBLE));

        // The primary phone scans the QR code and links this phone as its first secondary.
        String id = ReflectionHelpers.getField(qrFragment, "mGeneratedUuid");
        prefs.setString("userId", "972500000001");
        prefs.setString("sessionToken", "5EED0000000000000000972500000001");
        prefs.setInt("tokenType", 0);
        Map<String, Object> body = new HashMap<>();
        body.put("secondary", "1");
        body.put("name", "Tablet");
        // Links the id as secondary slot 1 named Tablet; the reply's content is not checked, only
        // that one arrived.
        call(r -> ConnectionManager.getInstance().establishDeviceLink(app, id, body, r));

        // The next poll brings this phone's token; registration completes on the main screen.
        Activity main = AppDriver.next(reg);
        if (main == null) {
            main = AppDriver.next(reg);
        }
        assertTrue(main instanceof DeviceScanActivity);
        // After linking, the token type is 1, the stored name is the one the primary chose and the
        // phone counts as registered.
        assertEquals(Integer.valueOf(1), prefs.getInt("tokenType"));
        assertEquals("Tablet", prefs.getString("userName"));
        assertTrue(prefs.isUserRegistered());
        // The server's link status for the linked phone reports the same name in its first slot.
        DeviceLinkStatus status = (DeviceLinkStatus) call(r -> ConnectionManager.getInstance().getDeviceLinkStatus(app, r));
        assertEquals("Tablet", status.getName1());
    }
}
