/*
 * Tests drive the App Flip linking screen and the intro tutorial under Robolectric. Before each
 * test, the process singletons are reset, a registered phone is seeded and then given this suite's
 * id, token and name, and the calling package is installed with the certificate from a test
 * resource. flipFrom builds the linking activity with its request extras and names the caller
 * before setup, and pickAccount answers the sign-in request the screen launched. The linking test
 * checks the returned code against one fetched from the server separately. The refusal test varies
 * the package name and then the certificate, and the tutorial test walks the slides with a local
 * button finder.
 */
package com.dormetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dormetor.app.activities.AppFlipActivity;
import com.dormetor.app.activities.DeviceScanActivity;
import com.dormetor.app.tutorials.IntroActivity;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.TranslationManager;
import com.dormetor.shared.data.types.responses.GoogleHomeRes;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Assistant account linking (App Flip) and the onboarding tutorial. */
@RunWith(RobolectricTestRunner.class)
public class AssistantLinkAndTutorialTest {

    /**
     * Package name the linking screen is expected to accept; the refusal test reinstalls it with
     * an altered certificate.
     */
    private static final String CALLER = "com.example.appflip.caller";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * DER bytes read before each test, reused for a second package and, with one bit flipped, as a
     * mismatching certificate.
     */
    private byte[] callerCert;

    /** Registered phone 972500610001 (seeded for these tests); the calling app installed with its signing certificate. */
    @Before
    public void registeredPhoneAndCaller() throws Exception {
        // Resets the Preferences, BLEManager and PendingLogsManager singletons first, so the
        // seeding below writes through instances bound to this test's application.
        AppDriver.newProcess(app);
        AppDriver.seedRegisteredPhone(app);
        Preferences prefs = Preferences.from(app);
        // Replaces the seeded owner with this suite's phone; the token keeps the seed pattern of
        // ending in the user id.
        prefs.setString("userId", "972500610001");
        prefs.setString("sessionToken", "5EED0000000000000000972500610001");
        prefs.setString("userName", "Noa Shaked");
        try (InputStream in = getClass().getResourceAsStream("/appflip-caller.der")) {
            callerCert = in.readAllBytes();
        }
        install(CALLER, callerCert);
    }

    /**
     * Registers a package with a single signature built from the given bytes; the refusal test
     * calls it again for CALLER to swap that package's certificate.
     */
    private void install(String pkg, byte[] cert) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[]{new Signature(cert)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The assistant app starts the linking screen for a result, as App Flip does. */
    private AppFlipActivity flipFrom(String pkg) {
        Intent request = new Intent().putExtra("CLIENT_ID", "assistant-client").putExtra("REDIRECT_URI", "https://assistant.example/link")
                .putExtra("SCOPE", "gates");
        ActivityController<AppFlipActivity> c = Robolectric.buildActivity(AppFlipActivity.class, request);
        // The caller is set on the shadow before setup, because the refusal test's checks right
        // after setup rely on the screen knowing its caller while it is created.
        shadowOf(c.get()).setCallingActivity(new ComponentName(pkg, pkg + ".LinkActivity"));
        return c.setup().get();
    }

    /** The account picker answers the sign-in intent the screen launched with this Google account. */
    private static void pickAccount(AppFlipActivity flip, String email) {
        // Waits until the screen has launched its sign-in intent for a result; the assertion fails
        // once AppDriver.until gives up after 20 s.
        assertTrue(AppDriver.until(() -> shadowOf(flip).peekNextStartedActivityForResult() != null));
        Intent signIn = shadowOf(flip).getNextStartedActivityForResult().intent;
        Intent account = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        // Delivers RESULT_OK with a com.google account to the screen as the answer to that same
        // sign-in request.
        shadowOf(flip).receiveResult(signIn, Activity.RESULT_OK, account);
    }

    @Test
    public void assistantLinksTheAccountWithTheServersCode() {
        AppFlipActivity flip = flipFrom(CALLER);
        pickAccount(flip, "noa@example.com");
        assertEquals("Signed in as noa@example.com", ((TextView) flip.findViewById(R.id.appFlipSignInAccountTv)).getText().toString());
        // The mAuthCode field is read by reflection and the wait is not asserted, so a timeout
        // here shows up only in the checks that follow.
        AppDriver.until(() -> ReflectionHelpers.getField(flip, "mAuthCode") != null);

        flip.findViewById(R.id.appFlipAgreeBtn).performClick();
        assertTrue(AppDriver.until(flip::isFinishing));
        // The code is fetched after the screen finished; the equality check below holds only if
        // the server returns the same code for repeated requests by this user.
        GoogleHomeRes server = (GoogleHomeRes) AppDriver.call(r -> ConnectionManager.getInstance().userGetGoogleHomeCode(app, r))[0];
        assertEquals(Activity.RESULT_OK, shadowOf(flip).getResultCode());
        assertEquals(server.getGoogleCode(), shadowOf(flip).getResultIntent().getStringExtra("AUTHORIZATION_CODE"));
        assertTrue(server.getGoogleHomeExists());

        // Cancel instead: the user-denied error, no code.
        AppFlipActivity again = flipFrom(CALLER);
        // Cancel is tapped without any account being picked, and the screen finishes at once, so
        // isFinishing is checked without waiting.
        again.findViewById(R.id.appFlipCancelBtn).performClick();
        assertTrue(again.isFinishing());
        assertEquals(-2, shadowOf(again).getResultCode());
        // getIntExtra falls back to 0, so a missing extra fails these checks instead of passing
        // them.
        assertEquals(2, shadowOf(again).getResultIntent().getIntExtra("ERROR_TYPE", 0));
        assertEquals(13, shadowOf(again).getResultIntent().getIntExtra("ERROR_CODE", 0));
    }

    @Test
    public void callerOfAnotherPackageOrCertificateIsRefused() {
        // Same certificate under another package name: the first case refused for its name alone.
        install("com.example.other", callerCert);
        // clone keeps callerCert intact; flipping the last bit gives a certificate that differs
        // from it by a single bit.
        byte[] otherCert = callerCert.clone();
        otherCert[otherCert.length - 1] ^= 1;
        // Reinstalling CALLER replaces its signature, so the second loop pass has a matching name
        // with a mismatching certificate.
        install(CALLER, otherCert);
        for (String pkg : new String[]{"com.example.other", CALLER}) {
            AppFlipActivity flip = flipFrom(pkg);
            // A refused caller gets no click listeners on either button, starts no sign-in and
            // ends with RESULT_CANCELED; pkg labels which case failed.
            assertFalse(pkg, flip.findViewById(R.id.appFlipAgreeBtn).hasOnClickListeners());
            assertFalse(pkg, flip.findViewById(R.id.appFlipCancelBtn).hasOnClickListeners());
            assertEquals(pkg, null, shadowOf(flip).peekNextStartedActivityForResult());
            assertEquals(pkg, Activity.RESULT_CANCELED, shadowOf(flip).getResultCode());
        }
    }

    /**
     * Depth-first search for a visible Button with exactly this text, returning the first match in
     * child order or null; it checks the button's own visibility only, not its parents' as isShown
     * would.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText()) && v.getVisibility() == View.VISIBLE) {
            return (Button) v;
        }
        // The loop condition doubles as the ViewGroup test, so a leaf view falls straight through
        // to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void tutorialDoneMarksItWatchedAndOpensTheGates() throws Exception {
        // All three slide texts are expected in the screen text right after setup, and
        // AppDriver.screen reads only visible views.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, new Intent(app, IntroActivity.class)).setup().get();
        // Texts are compared through TranslationManager, so the check follows the app's current
        // translations instead of fixed strings.
        TranslationManager t = TranslationManager.getInstance(app);
        String slides = AppDriver.screen(intro);
        for (String key : new String[]{"new_features", "drag_n_drop", "widget_tutorial"}) {
            assertTrue(key, slides.contains(t.getTranslationString(key)));
        }
        View root = intro.getWindow().getDecorView();
        // Two Next taps move from the first slide to the third; Done is then awaited, since it may
        // appear only after the page change settles.
        button(root, "Next").performClick();
        button(root, "Next").performClick();
        AppDriver.until(() -> button(root, "Done") != null);

        // Done sets the watched flag and finishes the intro; AppDriver.next then creates the
        // activity it started, expected to be the gates screen.
        button(root, "Done").performClick();
        assertTrue(Preferences.from(app).didWatchTutorial());
        assertTrue(intro.isFinishing());
        assertTrue(AppDriver.next(intro) instanceof DeviceScanActivity);
    }
}
