/*
 * Robolectric tests for open logs whose upload fails while the server is down: the tests expect
 * them to be kept in the "PendingUploadHistory" preferences store and later uploaded by
 * PendingLogsManager. Each test signs in a seeded user, sends logs through ConnectionManager
 * inside AppDriver.serverDown with BluetoothLogResponse handlers, and then reads the back door's
 * history to count entries at each log time. Replies are delivered on the main looper, so every
 * wait goes through waitFor, which runs that looper while it polls.
 */
package com.dormetor.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormetor.app.AppDriver;
import com.dormetor.app.utils.PendingLogsManager;
import com.dormetor.shared.ConnectionManager;
import com.dormetor.shared.Preferences;
import com.dormetor.shared.Response;
import com.dormetor.shared.data.types.HistoryElement;
import com.dormetor.shared.data.types.bodies.LogBody;
import com.dormetor.shared.data.types.responses.HistoryResponse;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Bluetooth open logs of the gates screen that could not be sent, kept and sent later in one batch. */
@RunWith(RobolectricTestRunner.class)
public class PendingLogsTest {

    /**
     * Shared by every helper, so the uploads, the history reads and the pending store all use the
     * same Robolectric application.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The manager's store is this test's application's (not an earlier test's). */
    @Before
    public void newProcess() {
        AppDriver.newProcess(context);
    }

    /**
     * Polls until done is true or millis have passed, and never throws on timeout, so callers
     * assert the condition afterwards themselves.
     */
    private static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Runs queued main-thread tasks such as the response callbacks; without it done could
            // never become true.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** BluetoothListener's upload of one open log, with its own result handler. */
    private void sendOpenLog(LogBody log, Response handler) throws InterruptedException {
        // A one-element array, because the anonymous Response can only capture effectively final
        // locals but must still set the flag.
        boolean[] done = {false};
        ConnectionManager.getInstance().userLogDB(context, new LogBody[]{log}, new Response() {
            @Override
            public void onSubscribed(Disposable d) {
                handler.onSubscribed(d);
            }

            @Override
            public void onResponse(Object o) {
                handler.onResponse(o);
                done[0] = true;
            }

            @Override
            public void onFailed(Object o) {
                handler.onFailed(o);
                done[0] = true;
            }
        });
        waitFor(() -> done[0], 20000);
        // Fails the test if neither onResponse nor onFailed ran within 20 seconds.
        assertTrue(done[0]);
    }

    /** How often the back door's history holds an entry at each time. */
    private int[] inHistory(long... times) throws InterruptedException {
        // Holds the reply, so the poll below can stop as soon as onResponse has stored it;
        // onFailed leaves it null.
        HistoryResponse[] out = {null};
        ConnectionManager.getInstance().userGetLog(context, "BT0001003", new Response() {
            @Override
            public void onSubscribed(Disposable d) {
            }

            @Override
            public void onResponse(Object o) {
                out[0] = (HistoryResponse) o;
            }

            @Override
            public void onFailed(Object o) {
            }
        });
        waitFor(() -> out[0] != null, 20000);
        int[] found = new int[times.length];
        // Each time's count goes up once for every history element with an exactly equal time, so
        // a log uploaded twice counts as 2.
        for (HistoryElement e : out[0].getLog()) {
            for (int i = 0; i < times.length; i++) {
                found[i] += e.getTime() == times[i] ? 1 : 0;
            }
        }
        return found;
    }

    /** The seeded phone signed in, and the Bluetooth listener of its gates screen. */
    private BluetoothListener signedInListener() {
        Preferences prefs = Preferences.from(context);
        // Signs the phone in by writing the stored token, user id, token type and timestamp
        // directly, without going through a sign-in request.
        prefs.setString(Preferences.K_S_T, "5EED0000000000000000972500000001");
        prefs.setString(Preferences.KEY_USER_ID, "972500000001");
        prefs.setInt(Preferences.TOKEN_TYPE, 0);
        prefs.setLong(Preferences.TIME_STAMP_LONG, 0L);
        return new BluetoothListener(new GatesFragment(), context);
    }

    @Test
    public void openLogsFailedOfflineAreKeptAndUploadedInOneBatchLater() throws Exception {
        BluetoothListener listener = signedInListener();
        // Uses a time a day back, less a varying offset of 0 to 65535 seconds taken from nanoTime,
        // so each run's two times are unlikely to match entries left by earlier runs.
        long time = System.currentTimeMillis() / 1000 - 86400 - (System.nanoTime() & 0xFFFF);
        LogBody first = new LogBody();
        first.setDeviceId("BT0001003");
        first.setOperation("sr1");
        first.setOpenBy(8);
        first.setTime(time);
        LogBody second = new LogBody();
        second.setDeviceId("BT0001003");
        second.setOperation("sr1");
        second.setOpenBy(8);
        second.setTime(time + 1);

        // While the server is down both uploads fail; the test expects each handler to keep its
        // log.
        AppDriver.serverDown(() -> {
            sendOpenLog(first, new BluetoothLogResponse(listener, first));
            sendOpenLog(second, new BluetoothLogResponse(listener, second));
        });
        // Both counts must be 0, meaning neither log reached the history.
        assertEquals(0, inHistory(time, time + 1)[0] + inHistory(time, time + 1)[1]);

        // Back online (the gates screen calls this on resume and on pause).
        CompositeDisposable disposables = new CompositeDisposable();
        PendingLogsManager.getInstance().handlePendingHistoryLogs(disposables);
        int[][] found = {new int[2]};
        // Re-reads the history on each poll until each time appears exactly once.
        waitFor(() -> {
            try {
                found[0] = inHistory(time, time + 1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return found[0][0] == 1 && found[0][1] == 1;
        }, 20000);
        assertEquals(1, found[0][0]);
        assertEquals(1, found[0][1]);

        // Sent logs are no longer pending (once the reply came): a second call sends nothing again.
        waitFor(() -> context.getSharedPreferences("PendingUploadHistory", Context.MODE_PRIVATE).getAll().isEmpty(), 20000);
        // Runs only after the waited-for store is empty. A second upload would show up below as a
        // count of 2.
        PendingLogsManager.getInstance().handlePendingHistoryLogs(disposables);
        // A condition that is never true, so this waits the full second while running the main
        // looper, giving any second upload time to land.
        waitFor(() -> false, 1000);
        int[] again = inHistory(time, time + 1);
        assertEquals(1, again[0]);
        assertEquals(1, again[1]);
    }

    @Test
    public void aLogKeptWhileABatchIsOnItsWayStaysPending() throws Exception {
        BluetoothListener listener = signedInListener();
        long time = System.currentTimeMillis() / 1000 - 86400 - (System.nanoTime() & 0xFFFF);
        LogBody[] logs = {new LogBody(), new LogBody()};
        for (int i = 0; i < 2; i++) {
            logs[i].setDeviceId("BT0001003");
            logs[i].setOperation("sr1");
            logs[i].setOpenBy(8);
            logs[i].setTime(time + i);
        }
        // Read both while the server is down and after it, to see which logs are still pending.
        SharedPreferences store = context.getSharedPreferences("PendingUploadHistory", Context.MODE_PRIVATE);

        AppDriver.serverDown(() -> {
            sendOpenLog(logs[0], new BluetoothLogResponse(listener, logs[0]));
            // The second open's upload fails as well; its reply waits on the main thread.
            ConnectionManager.getInstance().userLogDB(context, new LogBody[]{logs[1]}, new BluetoothLogResponse(listener, logs[1]));
            // Sleeps for up to 10 seconds while the main looper has nothing queued, and stops once
            // the second upload's failure reply is queued. That reply is left unrun, so only the
            // first log is kept so far.
            for (int i = 0; i < 1000 && ShadowLooper.shadowMainLooper().isIdle(); i++) {
                Thread.sleep(10);
            }
        });
        // Back online the batch (the first log) goes out; the second log is kept before its reply.
        String sent = store.getAll().keySet().iterator().next();
        // Sends the single kept log. The following waits run the main looper, which also delivers
        // the second log's failure reply while this batch is still on its way.
        PendingLogsManager.getInstance().handlePendingHistoryLogs(new CompositeDisposable());
        waitFor(() -> !store.contains(sent), 20000);
        assertFalse(store.contains(sent));
        // After the batch's own entry is removed, the second log, kept in the meantime, must
        // remain as the only entry.
        assertEquals(1, store.getAll().size());
    }
}
