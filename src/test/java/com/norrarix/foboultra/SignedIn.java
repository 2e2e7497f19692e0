/*
 * Helpers shared by the tests. logIn creates a fresh user on the SyncGateway server and in the
 * local database. put merges keys into a local document, and open builds activities and remembers
 * their controllers. dialog and press drive AlertDialogs, pull and push block on one-shot
 * replications, and onServer polls the server copy. All of them share the static screens list, so
 * any test that calls open must end in logOut, usually from an @After method.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norrarix.foboultra.activities.BaseDrawerActivity;
import com.norrarix.foboultra.activities.IncarActivity;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.SyncGateway;

/** A signed-in user of the Sync Gateway stand-in, documents in the app's database, and the screens the tests drive. */
final class SignedIn {
    /**
     * Controllers of every activity built by open, kept so logOut can destroy those still alive;
     * it is static, so it lasts across tests until cleared.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new user, known to the server, with the permissions granted and the upgrade notice off. */
    static String logIn() throws Exception {
        // Screens left open by earlier tests belong to a deleted database.
        IncarListActivity.instance = null;
        // The other static activity handles are cleared too, so code that reads them cannot reach
        // an activity from a previous test.
        IncarActivity.currentInstance = null;
        BaseDrawerActivity.currentActivity = null;
        String email = "driver." + UUID.randomUUID().toString().substring(0, 8) + "@mail.example.com";
        SyncGateway.start();
        SyncGateway.put(email, properties(null, "type", "user", "deviceUuid", "uuid-1"));
        // Location and storage permissions are granted up front so no screen stops at a permission
        // request.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Writes the flag into the "foboUltraPreference" file with mode 0, Context.MODE_PRIVATE,
        // before any screen reads it.
        app().getSharedPreferences("foboUltraPreference", 0).edit().putBoolean("not_display_migrate_dialog", true).commit();
        Session.verifySession(email, "uuid-1", "key-1");
        // The local user document adds isAgree true, which the server copy written above does not
        // have.
        put(email, "type", "user", "deviceUuid", "uuid-1", "isAgree", true);
        return email;
    }

    /**
     * The base map is copied, never changed, and later keys overwrite earlier ones:
     * properties(null, "a", 1, "a", 2) gives {a=2}. An odd number of arguments makes the last key
     * read past the array end and throw.
     */
    static Map<String, Object> properties(Map<String, Object> base, Object... keysAndValues) {
        Map<String, Object> properties = base == null ? new HashMap<>() : new HashMap<>(base);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return properties;
    }

    /** Writes the keys over the document's current properties, as a new revision. */
    static void put(String id, Object... keysAndValues) throws Exception {
        // Keys not named keep their current values. The idle afterwards runs work the write posted
        // to the main looper.
        DatabaseHelper.getDocument(id).putProperties(properties(DatabaseHelper.getDocument(id).getProperties(), keysAndValues));
        idle();
    }

    static <T extends Activity> T open(Class<T> type, String bda) {
        Intent intent = new Intent(app(), type);
        // With a null bda the screen starts without the extra.
        if (bda != null) {
            intent.putExtra("bda", bda);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        idle();
        T activity = controller.get();
        // Clearing the started activities means nextScreen returns only what the test triggers
        // after opening.
        shadowOf(app()).clearNextStartedActivities();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Idles first so a dialog posted by the last click is showing. The assertTrue fails if the
        // latest dialog has already been dismissed.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static Intent nextScreen() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Waits up to 30 s for onFinished. onError does not count down, so a replication that only
     * reports an error fails the test at the timeout.
     */
    static void pull() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        DatabaseHelper.pullOnce(app(), callback(done));
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    static void push() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        DatabaseHelper.pushOnce(callback(done));
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /**
     * Counts the latch down only on onFinished; progress and error reports are ignored.
     */
    private static DatabaseHelper.SyncCallback callback(CountDownLatch done) {
        return new DatabaseHelper.SyncCallback() {
            @Override
            public void onFinished() {
                done.countDown();
            }

            @Override
            public void onProgress(int completedChangeCount, int changeCount) {
            }

            @Override
            public void onError() {
            }
        };
    }

    /** The server's copy of the document once it has the value, or after 30 s. */
    static Map<String, Object> onServer(String id, String key, Object value) throws Exception {
        // 300 tries at 100 ms give the 30 s. A document that never gets the value is still
        // returned as it stands, or null, so the caller's assertEquals shows what the server had.
        for (int i = 0; i < 300; i++) {
            Map<String, Object> document = SyncGateway.get(id);
            if (document != null && value.equals(document.get(key))) {
                return document;
            }
            Thread.sleep(100);
        }
        return SyncGateway.get(id);
    }

    /** Closes the screens this test opened, then logs out. */
    static void logOut() {
        // A list screen that a test left resumed would reload from the deleted database.
        IncarListActivity.instance = null;
        // Only screens not yet destroyed go through pause, stop and destroy, since a test may have
        // finished some itself.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Emptied so the next test starts with no remembered screens.
        screens.clear();
        // Logs out only when a session exists, so a test that already logged out, or never logged
        // in, still tears down. The idle runs the work logout posted.
        if (Session.isLoggedIn()) {
            Session.logout();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
