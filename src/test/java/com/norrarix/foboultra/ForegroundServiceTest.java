/*
 * Drives the foreground keep-alive FoboService under Robolectric, first from a signed-in list
 * screen and then from a logged-out state. Signing in goes through SyncGateway, Session and
 * DatabaseHelper, so the screen and the service see a user document whose deviceUuid matches the
 * session. The first test starts continuous sync, resumes IncarListActivity, runs the service that
 * the screen asked for and checks its ongoing notification. It then fires the notification's
 * Disable action and expects the other services, the pull replication, the notification and the
 * process to go. The second test checks that a logged-out resume opens login instead, and that a
 * service created in that state stops itself.
 */
package com.norrarix.foboultra;

import static com.norrarix.foboultra.SignedIn.properties;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.couchbase.lite.replicator.Replication;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.activities.LoginActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.services.AlarmService;
import com.norrarix.foboultra.services.BluetoothScanService;
import com.norrarix.foboultra.services.FoboService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.SyncGateway;

/** Job 15: the foreground keep-alive service and its Disable action. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private static final String EMAIL = "driver@mail.example.com";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Static state outlives a single test in the same JVM, so this is cleared before each test
        // starts with no service recorded as running.
        FoboService.instance = null;
    }

    @After
    public void tearDown() {
        // Signs out after every test, so the next one starts logged out; the second test relies on
        // that because it never logs in itself.
        SignedIn.logOut();
    }

    /**
     * Puts the user on SyncGateway first, then verifies a session for the same device id, then
     * writes the same properties locally, so both copies carry deviceUuid device-1.
     */
    private void logIn() throws Exception {
        SyncGateway.start();
        Map<String, Object> user = properties(null, "type", "user", "deviceUuid", "device-1");
        SyncGateway.put(EMAIL, user);
        Session.verifySession(EMAIL, "device-1", "key-1");
        DatabaseHelper.getDocument(EMAIL).putProperties(user);
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        // Drains the queue of started-service intents; each call removes one, so a later call sees
        // only services started since the previous drain.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    /**
     * True while any pull replication on the database is running, which is how the test observes
     * continuous sync.
     */
    private static boolean pulling() {
        for (Replication replication : DatabaseHelper.getDatabase().getAllReplications()) {
            if (replication.isPull() && replication.isRunning()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void resumedListRunsTheServiceWhoseDisableStopsEverything() throws Exception {
        logIn();
        DatabaseHelper.startContinuousSync();
        Robolectric.buildActivity(IncarListActivity.class).setup();
        // Resuming the signed-in list must queue a FoboService start as the first started service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FoboService.class.getName(), start.getComponent().getClassName());

        // The service is built from the exact intent the screen sent, then created and given one
        // start command with flags 0 and start id 1.
        ServiceController<FoboService> service = Robolectric.buildService(FoboService.class, start).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The keep-alive notification is posted under id 500, and tapping its content reopens
        // IncarListActivity.
        Notification ongoing = shadowOf(manager).getNotification(500);
        assertEquals("FoboUltraChannel", ongoing.getChannelId());
        assertEquals("Fobo Ultra Service", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(IncarListActivity.class.getName(),
                shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
        // A list resumed again finds the service running and starts no second one.
        Robolectric.buildActivity(IncarListActivity.class).setup();
        // The queue can still hold other services started by the first resume, but it must not
        // hold a second FoboService.
        assertFalse(startedServices().contains(FoboService.class.getName()));
        assertTrue(pulling());

        Notification.Action disable = ongoing.actions[0];
        assertEquals("Disable", disable.title.toString());
        // The Disable pending intent does its work on the main looper, so the looper is idled
        // before anything is checked.
        disable.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> stopped = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(AlarmService.class.getName()));
        assertTrue(stopped.contains(BluetoothScanService.class.getName()));
        assertEquals("Stopped", ShadowToast.getTextOfLatestToast());
        // The pull replication stops asynchronously, so this polls up to 100 times at 100 ms,
        // about ten seconds, before the final check.
        for (int i = 0; i < 100 && pulling(); i++) {
            Thread.sleep(100);
        }
        assertFalse(pulling());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(manager).getNotification(500));
        assertNull(FoboService.instance);
        // Disable ends by killing the app's own process; ShadowProcess records the kill instead of
        // carrying it out.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void loggedOutResumeOpensLoginAndAServiceStartedLoggedOutStopsItself() {
        Robolectric.buildActivity(IncarListActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(startedServices().contains(FoboService.class.getName()));

        // The system restarts a sticky service after the user has logged out.
        FoboService service = Robolectric.buildService(FoboService.class).create().get();
        // Created without a start command while logged out, the service stops itself at once and
        // leaves no static instance behind.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(FoboService.instance);
        // Sending the stop broadcast after that must not kill the process, unlike the Disable path
        // in the first test.
        app.sendBroadcast(new Intent("stopfoboultraservice"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
