/*
 * Drives the app from its launcher screen through each screen it opens next, giving each about two
 * seconds, printing its text and saving a picture of it. run starts a new process, optionally
 * seeds a registered phone, grants permissions and builds the splash. It then asks AppDriver.next
 * for the following activity until that returns null. When a registration screen shows its
 * phone-verification fragment, register fills the phone, the code and the name in turn, waits for
 * each step's result and takes a picture between steps, so count numbers every picture in the
 * order taken.
 */
package com.dormetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dormetor.app.activities.RegistrationActivity;
import com.dormetor.app.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (not part of the test run): the app from its launcher against the stand-in server,
 * each screen printed and saved as target/screens/NN-Activity.png. Without -Dregistered=true it registers
 * -Dphone (default 501234567, in the detected country) named -Dname; with it, the seeded phone 972500000001.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Numbers the saved pictures across the whole run; it is incremented before formatting, so the
     * first file is 01.
     */
    private int count;

    private void show(Activity activity) throws Exception {
        // A fixed wait: the condition turns true only once the clock passes end, so
        // AppDriver.until keeps the app running for two seconds before the screen is read and
        // drawn.
        long end = System.currentTimeMillis() + 2000;
        AppDriver.until(() -> System.currentTimeMillis() > end);
        System.out.println("\n== " + AppDriver.screen(activity));
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the view must already be laid out;
        // createBitmap refuses a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // With count at 2 before this call and a RegistrationActivity, the file is
        // target/screens/03-RegistrationActivity.png; mkdirs creates the folder on the first save
        // and does nothing afterwards.
        File file = new File("target/screens", String.format("%02d-%s.png", ++count, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    /**
     * True only when a fragment with that tag is in the manager and visible; a hidden or detached
     * one counts as not shown.
     */
    private boolean shows(RegistrationActivity reg, String tag) {
        Fragment f = reg.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isVisible();
    }

    private void register(RegistrationActivity reg) throws Exception {
        AppDriver.networkAvailable(reg);
        EditText phone = reg.findViewById(R.id.verifyPhonePhoneEt);
        phone.setText(System.getProperty("phone", "501234567"));
        // The keyboard's Done action submits the number, and the dialog it opens is then accepted
        // with its positive button.
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        show(reg);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The number appearing in the Dormetor preferences marks the request as finished; the code
        // step reads it back from there.
        AppDriver.until(() -> reg.getSharedPreferences("Dormetor", 0).contains("phoneNumber"));
        show(reg);
        // The code typed is the stored number's last five digits, e.g. 972501234567 gives 34567,
        // and the add-user step is then awaited.
        String number = reg.getSharedPreferences("Dormetor", 0).getString("phoneNumber", "");
        ((EditText) reg.findViewById(R.id.verifyPhonePinCode)).setText(number.substring(number.length() - 5));
        AppDriver.until(() -> shows(reg, "AddNewUserFragment"));
        show(reg);
        ((EditText) reg.findViewById(R.id.addNewUserNameInput)).setText(System.getProperty("name", "New User"));
        // rightButtonTv submits the name; the welcome fragment showing ends registration.
        reg.findViewById(R.id.rightButtonTv).performClick();
        AppDriver.until(() -> shows(reg, "WelcomeUserFragment"));
        show(reg);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.newProcess(app);
        // Boolean.getBoolean reads the system property registered and is true only when its text
        // is true, ignoring case.
        if (Boolean.getBoolean("registered")) {
            AppDriver.seedRegisteredPhone(app);
        }
        // The user allows location and Bluetooth.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH);
        // setup takes the splash through create, start and resume before its picture is taken.
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(activity);
        // AppDriver.next gets the activity started from the current one, or null, which ends the
        // run.
        while ((activity = AppDriver.next(activity)) != null) {
            show(activity);
            // Registration is driven only while the verification fragment shows; other
            // RegistrationActivity screens are only pictured.
            if (activity instanceof RegistrationActivity && shows((RegistrationActivity) activity, "VerifyPhoneFragment")) {
                register((RegistrationActivity) activity);
            }
        }
    }
}
