/*
 * Drives the signed-in account through IncarListActivity under Robolectric: each test stores a
 * user document keyed by the email, opens the list screen and checks what the screen did with that
 * document. A document with the current app and OS versions is left alone except for the upgrade
 * notice. One with older versions makes the screen write this device's details back, and one
 * naming another device logs the user out. The tests share the static Session and the first-launch
 * flag, so tearDown logs out and newProcessWithPermissions sets the flag again.
 */
package com.norrarix.foboultra;

import static com.norrarix.foboultra.SignedIn.properties;
import static com.norrarix.foboultra.SignedIn.pull;
import static com.norrarix.foboultra.SignedIn.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norrarix.foboultra.activities.BaseDrawerActivity;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.activities.LoginActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import standin.SyncGateway;

/** Jobs 21, 23 and 24: the upgrade notice, the single-device logout and the device info upload. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance gets its own address, so the document and any server entry one test
     * writes sit under a key that no other test uses.
     */
    private final String email = "driver." + UUID.randomUUID().toString().substring(0, 8) + "@mail.example.com";

    @After
    public void tearDown() {
        SignedIn.logOut();
    }

    /**
     * The app and OS versions passed in decide whether the screen uploads; "1.0" with the running
     * OS release leaves nothing to upload, as onlyAChangedVersionUploads shows.
     */
    private Map<String, Object> user(String appVersion, String osVersion) {
        return properties(null, "type", "user", "deviceUuid", "uuid-1", "isAgree", true, "appVersion", appVersion, "osVersion", osVersion);
    }

    /**
     * Signs in as device uuid-1, then saves the user document locally; the idle runs the change
     * callbacks queued on the main looper before the test goes on.
     */
    private void storeAccount(String appVersion, String osVersion) throws Exception {
        Session.verifySession(email, "uuid-1", "key-1");
        DatabaseHelper.getDocument(email).putProperties(user(appVersion, osVersion));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() runs create, start and resume; the idle then lets the work the screen posted finish
     * before the caller looks at it.
     */
    private IncarListActivity openList() {
        IncarListActivity activity = Robolectric.buildActivity(IncarListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A new process that has every permission, so the permission chain runs to its end. */
    private void newProcessWithPermissions() {
        // Static fields keep their value across tests in the same JVM, so the flag is set back to
        // true to make the next list screen act as the first one in a process.
        ReflectionHelpers.setStaticField(BaseDrawerActivity.class, "firstLaunch", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void upgradeNoticeShowsOnceWithTheEmailAndItsCheckboxHidesIt() throws Exception {
        storeAccount("1.0", Build.VERSION.RELEASE);
        newProcessWithPermissions();
        IncarListActivity activity = openList();

        // The notice is a DialogFragment found by its tag, and its message is the upgrade text
        // with the signed-in email filled in.
        DialogFragment notice = (DialogFragment) activity.getFragmentManager().findFragmentByTag("UpgradeDialog");
        assertEquals(String.format(activity.getString(R.string.msg_upgrade_notice), email),
                ((TextView) notice.getDialog().findViewById(R.id.tv_displayMsg)).getText().toString());
        ((CheckBox) notice.getDialog().findViewById(R.id.checkbox)).performClick();
        // Ticking the box writes the preference at once, before the dialog is closed.
        assertTrue(app.getSharedPreferences("foboUltraPreference", 0).getBoolean("not_display_migrate_dialog", false));
        ((AlertDialog) notice.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        // Other activities may have been started first, so the queue is read until the view intent
        // that opens the store listing.
        while (!Intent.ACTION_VIEW.equals(store.getAction())) {
            store = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("market://details?id=com.example.foboultra2", store.getDataString());

        // With the preference cleared, a reopened screen still shows no notice: the first screen
        // used up the first-launch flag, so the notice appears only once per process.
        app.getSharedPreferences("foboUltraPreference", 0).edit().putBoolean("not_display_migrate_dialog", false).commit();
        assertNull(openList().getFragmentManager().findFragmentByTag("UpgradeDialog"));
    }

    @Test
    public void upgradeNoticeHiddenBeforeIsNotShown() throws Exception {
        storeAccount("1.0", Build.VERSION.RELEASE);
        newProcessWithPermissions();
        // Set before the screen exists, the hide preference alone suppresses the notice, even
        // though the first-launch flag is set.
        app.getSharedPreferences("foboUltraPreference", 0).edit().putBoolean("not_display_migrate_dialog", true).commit();

        assertNull(openList().getFragmentManager().findFragmentByTag("UpgradeDialog"));
    }

    @Test
    public void userDocumentFromAnotherDeviceLogsOutToTheLoginScreen() throws Exception {
        storeAccount("1.0", Build.VERSION.RELEASE);
        openList();
        assertTrue(Session.isLoggedIn());

        // Writes a different deviceUuid into the stored user document, as another phone signing in
        // would.
        put(email, "deviceUuid", "uuid-2");

        assertFalse(Session.isLoggedIn());
        // Logout also deletes the local document, so it has no current revision.
        assertNull(DatabaseHelper.getDocument(email).getCurrentRevision());
        Intent next;
        // Walks the started-activity queue, skipping intents that have no component or name
        // another screen; it stops at the LoginActivity intent, or at null when the queue runs
        // out, which the assertion then rejects.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !LoginActivity.class.getName().equals(next.getComponent().getClassName())));
        assertNotNull(next);
    }

    @Test
    public void openingAScreenAfterAnUpdateUploadsTheDeviceInfo() throws Exception {
        SyncGateway.start();
        // The server copy holds older versions (app "0.9", OS "9"), and a version change is what
        // makes the screen upload.
        SyncGateway.put(email, user("0.9", "9"));
        Session.verifySession(email, "uuid-1", "key-1");
        pull();
        // The token and the pressure-unit preference are set before the screen opens, so the
        // upload can carry them.
        Session.saveToken("push-token");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_key_pressure_unit", "2").commit();

        openList();

        // The upload finishes asynchronously, so the loop idles the looper and polls up to 600
        // times at 100 ms, about a minute, until the token shows up on the gateway.
        for (int i = 0; i < 600 && !"push-token".equals(SyncGateway.get(email).get("token")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        Map<String, Object> uploaded = SyncGateway.get(email);
        assertEquals("push-token", uploaded.get("token"));
        assertEquals(DatabaseHelper.getDeviceModel(), uploaded.get("model"));
        assertEquals(Build.VERSION.RELEASE, uploaded.get("osVersion"));
        assertEquals("1.0", uploaded.get("appVersion"));
        assertEquals("2", uploaded.get("pressureUnit"));
        // The temperature unit and the zero-pressure alert were never set, so their default "0"
        // values are uploaded.
        assertEquals("0", uploaded.get("temperatureUnit"));
        assertEquals("0", uploaded.get("alertAtZeroPressure"));
        // Unlike a deviceUuid change, the device-info upload does not log the user out.
        assertTrue(Session.isLoggedIn());
    }

    @Test
    public void onlyAChangedVersionUploads() throws Exception {
        storeAccount("1.0", Build.VERSION.RELEASE);
        openList();
        // With matching versions the first opening writes no device details, so model stays unset.
        assertNull(DatabaseHelper.getDocument(email).getProperty("model"));

        // The change is made on a copy of the current properties and saved whole; only osVersion
        // differs, "9" instead of the running release.
        Map<String, Object> older = new HashMap<>(DatabaseHelper.getDocument(email).getProperties());
        older.put("osVersion", "9");
        DatabaseHelper.getDocument(email).putProperties(older);
        openList();
        // Reopening sees the changed OS version and writes back both the running release and the
        // device model.
        assertEquals(Build.VERSION.RELEASE, DatabaseHelper.getDocument(email).getProperty("osVersion"));
        assertEquals(DatabaseHelper.getDeviceModel(), DatabaseHelper.getDocument(email).getProperty("model"));
    }
}
