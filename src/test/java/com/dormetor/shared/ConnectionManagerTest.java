/*
 * Runs ConnectionManager and FaceDetectNative network calls through AppDriver.call and reads each
 * outcome as a two-slot array. Slot 0 holds the parsed success response and slot 1 holds the
 * failure, which is either a reply body whose status is not ok or a thrown exception. Before each
 * test, Preferences is filled with a token, a user id, token type 0 and a zero timestamp, so every
 * call runs as one registered phone. Single tests then overwrite the token or take the server down
 * to reach the failure paths.
 */
package com.dormetor.shared;

import static com.dormetor.app.AppDriver.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dormetor.app.AppDriver;
import com.dormetor.shared.data.types.Device;
import com.dormetor.shared.data.types.responses.DeviceRes;
import com.dormetor.shared.data.types.responses.OneTimeTokenResponse;
import com.dormetor.shared.data.types.responses.SimpleRes;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import retrofit2.HttpException;

/** ConnectionManager against the stand-in server that the build starts (system property dormetor.server). */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void registeredSeedPhone() {
        // All four values are rewritten before every test, so the token that
        // badTokenIsRefusedWith401 overwrites is never carried into a later test.
        Preferences prefs = Preferences.from(context);
        // The seeded user's token; badTokenIsRefusedWith401 replaces only this value and gets 401,
        // which shows the device calls send it.
        prefs.setString(Preferences.K_S_T, "5EED0000000000000000972500000001");
        prefs.setString(Preferences.KEY_USER_ID, "972500000001");
        prefs.setInt(Preferences.TOKEN_TYPE, 0);
        prefs.setLong(Preferences.TIME_STAMP_LONG, 0L);
    }

    @Test
    public void timeStampThenOneTimeKeyForRegistration() throws Exception {
        // GET un/ts, then the native key POSTed as a body to un/k11.
        Object[] r = call(response -> FaceDetectNative.getInstance("session-1").getTimeForFace("+972 50-000-0009", response));
        // A null error slot means the whole chain succeeded, and only then is slot 0 cast to
        // OneTimeTokenResponse.
        assertNull(r[1]);
        assertEquals(32, ((OneTimeTokenResponse) r[0]).getK().length());
    }

    @Test
    public void tokenCallGetsTheUsersDevices() throws Exception {
        Object[] r = call(response -> ConnectionManager.getInstance().deviceGetAllAuthDevices(context, response));
        assertNull(r[1]);
        // The loop ORs over every device in the reply, so the test passes when the seeded gate
        // appears anywhere in the list, not only first.
        boolean found = false;
        for (Device device : ((DeviceRes) r[0]).getDevices()) {
            found |= "3G0001001".equals(device.getId());
        }
        assertTrue(found);
    }

    @Test
    public void multipartImageUpload() throws Exception {
        // The part is built from a bare four-byte body typed image/jpg, with no form-data headers
        // of its own.
        MultipartBody.Part fileBody = MultipartBody.Part.create(
                RequestBody.create(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, MediaType.get("image/jpg")));
        Object[] r = call(response -> ConnectionManager.getInstance().uploadImage(context, fileBody, response));
        assertNull(r[1]);
        assertEquals("ok", ((SimpleRes) r[0]).getStatus());
    }

    @Test
    public void statusOtherThanOkIsAFailure() throws Exception {
        // The seeded 3G gate has one output, so opening output 2 is refused in the reply body.
        Object[] r = call(response -> ConnectionManager.getInstance().deviceOpenGate3G(context, "3G0001001", 100, "2", response));
        // Here the server replies but the body's status is "error", and that reply arrives in the
        // failure slot as a SimpleRes rather than as an exception.
        assertNull(r[0]);
        assertEquals("error", ((SimpleRes) r[1]).getStatus());
    }

    @Test
    public void badTokenIsRefusedWith401() throws Exception {
        Preferences.from(context).setString(Preferences.K_S_T, "00000000000000000000000000000000");
        Object[] r = call(response -> ConnectionManager.getInstance().deviceGetAllAuthDevices(context, response));
        assertNull(r[0]);
        // A rejected token shows up as a Retrofit HttpException whose code() is the HTTP status.
        assertEquals(401, ((HttpException) r[1]).code());
    }

    @Test
    public void serverDownIsAFailure() throws Exception {
        // The assertions run inside the block passed to serverDown, so they check the call made
        // while the server is unreachable, where the failure is an IOException.
        AppDriver.serverDown(() -> {
            Object[] r = call(response -> ConnectionManager.getInstance().deviceGetAllAuthDevices(context, response));
            assertNull(r[0]);
            assertTrue(r[1] instanceof IOException);
        });
    }
}
