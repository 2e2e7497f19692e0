/*
 * Drives GeneralSettingsActivity against a SyncGateway server that holds the user document. logIn
 * seeds the server copy, verifies the session and pulls once, so the local account matches the
 * server before any screen opens. Tests tap preference rows through the fragment's list adapter
 * and pick entries in the ListPreference dialog. They then pause and stop the activity and check
 * three results: vehicles confirmed in BluetoothScanner, the activity finishing, and the server
 * copy of the user. Uploads run off the main thread, so awaitServerUser polls the server while
 * idling the looper.
 */
package com.norrarix.foboultra;

import static com.norrarix.foboultra.SignedIn.properties;
import static com.norrarix.foboultra.SignedIn.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norrarix.foboultra.activities.GeneralSettingsActivity;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.ble.BluetoothScanner;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import standin.SyncGateway;

/** Jobs 4 and 5: first settings of a new user, and the general settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A random address per test instance keeps server documents left by earlier tests from being
     * read as this user's.
     */
    private final String email = "driver." + UUID.randomUUID().toString().substring(0, 8) + "@mail.example.com";

    /** A signed-in account whose stored versions match, so opening a screen uploads nothing. */
    @Before
    public void logIn() throws Exception {
        SyncGateway.start();
        SyncGateway.put(email, properties(null, "type", "user", "deviceUuid", "uuid-1", "isAgree", true, "appVersion", "1.0", "osVersion", Build.VERSION.RELEASE));
        Session.verifySession(email, "uuid-1", "key-1");
        // pull blocks until one pull has finished, so the local user document exists before any
        // screen is built.
        pull();
    }

    @After
    public void tearDown() {
        SignedIn.logOut();
    }

    private ActivityController<GeneralSettingsActivity> settings(boolean newUser) {
        // The NewUser extra selects the first-settings variant: true shows the skip view, false
        // hides it, as the tests below check.
        Intent intent = new Intent(app, GeneralSettingsActivity.class).putExtra("NewUser", newUser);
        // setup() takes the activity through create, start and resume, so the preference list is
        // laid out before the test clicks.
        return Robolectric.buildActivity(GeneralSettingsActivity.class, intent).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the preference's row, as a tap on the settings list does. */
    private static void click(GeneralSettingsActivity activity, String key) {
        // The preference fragment sits in the R.id.content container, and its rows are in the view
        // with Android's list id.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        clickRow(fragment.getView().findViewById(android.R.id.list), item -> item instanceof Preference && key.equals(((Preference) item).getKey()));
    }

    /**
     * Walks adapter positions in order and clicks the first item the predicate accepts. It builds
     * that row's view so performItemClick gets a real view, and idles so work posted by the click
     * runs. If nothing matches, the test fails instead of passing silently.
     */
    private static void clickRow(ListView list, Predicate<Object> row) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (row.test(adapter.getItem(i))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("no such row");
    }

    /** Picks an entry in the open list dialog of a ListPreference. */
    private static void choose(String entry) {
        // The latest dialog is taken to be the list dialog the previous click opened, and entries
        // are matched by their exact display text.
        clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), entry::equals);
    }

    /**
     * Polls up to 600 times with 100 ms sleeps, about 60 s, idling the looper each round so posted
     * callbacks run. The assertTrue fails the test if the condition never held, and the server
     * copy is fetched again for the caller.
     */
    private Map<String, Object> awaitServerUser(Predicate<Map<String, Object>> done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.test(SyncGateway.get(email)); i++) {
            idle();
            Thread.sleep(100);
        }
        assertTrue(done.test(SyncGateway.get(email)));
        return SyncGateway.get(email);
    }

    private void putVehicle(String bda) throws Exception {
        Map<String, Object> unit = new HashMap<>();
        unit.put("type", "incar");
        unit.put("owner", email);
        // Only the local database gets these vehicles; the document id is the address and no bda
        // property is set.
        DatabaseHelper.getDocument(bda).putProperties(unit);
    }

    private static String unitId() {
        // Twelve upper-case hex characters from a random UUID, giving a vehicle id no other test
        // uses.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    @Test
    public void newUserCanSkipToTheListAndLeavingUploadsTheDeviceInfo() throws Exception {
        Session.saveToken("push-token");
        ActivityController<GeneralSettingsActivity> controller = settings(true);
        View skip = controller.get().findViewById(R.id.tvSkip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // The token is saved before the screen opens, yet the server copy must not carry it until
        // the screen has been left.
        assertNull(SyncGateway.get(email).get("token"));

        skip.performClick();
        assertEquals(IncarListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The upload is only awaited after pause and stop, when the server copy must hold the
        // token, the device model and pressure unit "0".
        controller.pause().stop();

        assertTrue(controller.get().isFinishing());
        Map<String, Object> user = awaitServerUser(u -> "push-token".equals(u.get("token")));
        assertEquals(DatabaseHelper.getDeviceModel(), user.get("model"));
        assertEquals("0", user.get("pressureUnit"));
    }

    @Test
    public void changedUnitMarksEveryVehicleForASettingsWriteAndUploads() throws Exception {
        String truck = unitId();
        String trailer = unitId();
        putVehicle(truck);
        putVehicle(trailer);
        ActivityController<GeneralSettingsActivity> controller = settings(false);
        // Without the NewUser extra the skip view is gone.
        assertEquals(View.GONE, controller.get().findViewById(R.id.tvSkip).getVisibility());

        click(controller.get(), "preference_key_pressure_unit");
        // After the screen stops, picking psi must leave pressureUnit "1" in the server copy.
        choose("psi");
        controller.pause().stop();

        // Every vehicle owned by the user must end up among BluetoothScanner's confirmed
        // addresses, which is how these tests see a settings write requested.
        assertTrue(BluetoothScanner.getConfirmedAddresses().contains(truck));
        assertTrue(BluetoothScanner.getConfirmedAddresses().contains(trailer));
        // With a real change the activity is finishing after stop; the next test expects the
        // opposite when nothing changed.
        assertTrue(controller.get().isFinishing());
        awaitServerUser(u -> "1".equals(u.get("pressureUnit")));
    }

    @Test
    public void aSettingChangedAndSetBackUploadsNothing() throws Exception {
        String truck = unitId();
        putVehicle(truck);
        ActivityController<GeneralSettingsActivity> controller = settings(false);

        click(controller.get(), "preference_key_temperature_unit");
        // Switching to °F and then back to °C leaves the setting where it started, so the screen
        // must treat it as no change.
        choose("°F");
        click(controller.get(), "preference_key_temperature_unit");
        choose("°C");
        controller.pause().stop();

        // Nothing is marked: the vehicle is not confirmed, no temperatureUnit reaches the local
        // user document, and the activity is not finishing.
        assertFalse(BluetoothScanner.getConfirmedAddresses().contains(truck));
        assertNull(DatabaseHelper.getDocument(email).getProperty("temperatureUnit"));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void turningTheZeroAlertOffAsksAndCancelKeepsItOn() {
        // The switch starts on, so the tap turns it off and raises the confirmation.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_key_alert_at_zero_pressure", true).commit();
        GeneralSettingsActivity activity = settings(false).get();

        click(activity, "preference_key_alert_at_zero_pressure");

        // The confirmation is a DialogFragment found by its "ConfirmDialog" tag, not the latest
        // plain dialog.
        DialogFragment confirm = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ConfirmDialog");
        assertEquals(activity.getString(R.string.msg_close_alert_zero),
                ((TextView) confirm.getDialog().findViewById(R.id.textView_confirm_message)).getText().toString());
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After cancel, both the switch on screen and the value in the default shared preferences
        // must still be true.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        assertTrue(((SwitchPreference) fragment.findPreference("preference_key_alert_at_zero_pressure")).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_key_alert_at_zero_pressure", false));
    }

    @Test
    public void maintenanceModeKeepsPushingLocalChanges() throws Exception {
        GeneralSettingsActivity activity = settings(false).get();

        // With maintenance mode on, a vehicle written after the tap must still reach the server,
        // so the push has to keep running.
        click(activity, "preference_key_maintenance_mode");
        String truck = unitId();
        putVehicle(truck);

        // Waits up to about 60 s for the server copy without idling the looper, because the
        // replication runs on its own threads.
        for (int i = 0; i < 600 && SyncGateway.get(truck) == null; i++) {
            Thread.sleep(100);
        }
        // The running push is stopped before the assertion so it does not carry on into the next
        // test.
        DatabaseHelper.getPushReplication().stop();
        assertEquals(email, SyncGateway.get(truck).get("owner"));
    }
}
