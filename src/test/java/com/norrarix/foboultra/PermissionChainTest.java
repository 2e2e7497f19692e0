/*
 * Walks the permission chain that IncarListActivity runs on start, where each step waits on the
 * one before it. setUp clears the static service instances, signs in with a matching user document
 * and turns location on. tearDown clears the list instance, logs out and idles the looper. The
 * tests feed permission results back by calling onRequestPermissionsResult themselves, grant
 * permissions through the shadow application, and read started activities, dialogs and services
 * from the Robolectric shadows. They cover a full chain ending in the Bluetooth request and the
 * alarm and scan services, a denial that stops the chain, and Bluetooth that is already on or is
 * refused.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.norrarix.foboultra.activities.IncarListActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 25: the permission chain a drawer screen walks on start. */
@RunWith(RobolectricTestRunner.class)
public class PermissionChainTest {
    private static final String EMAIL = "driver@mail.example.com";
    /**
     * The screen requests these one at a time in this order; both location permissions use request
     * code 1, and the storage pair use codes 3 and 4.
     */
    private static final String[] CHAIN = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Static instances outlive a test, so clearing them means no service counts as already
        // running from an earlier test.
        AlarmService.instance = null;
        BluetoothScanService.instance = null;
        FoboService.instance = null;
        Session.verifySession(EMAIL, "device-1", "key-1");
        Map<String, Object> user = new HashMap<>();
        user.put("type", "user");
        user.put("deviceUuid", "device-1");
        DatabaseHelper.getDocument(EMAIL).putProperties(user);
        // Location starts on; a test that needs it off turns it off itself.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    }

    @After
    public void tearDown() {
        // A list screen that a test left resumed would reload from the deleted database.
        IncarListActivity.instance = null;
        Session.logout();
        // Idles so that work posted during logout runs now rather than inside the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        // Drains the started-service queue, so a later call sees only services started after this
        // one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    /** Checks the shown message and presses its OK. */
    private static void pressOkOnMessage(Activity screen, int message) {
        // Idles so that a message posted to the main looper is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(R.id.textView_warning_message)).getText().toString());
        // Pressing OK on the message is what makes the screen request the permission it explained.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Bluetooth enable request among the screen's requests for a result, or null. */
    private static ShadowActivity.IntentForResult bluetoothRequest(Activity screen) {
        ShadowActivity.IntentForResult found = null;
        // Drains every start-for-result and keeps the last Bluetooth enable request, so it returns
        // null when none was made; a second call on the same screen finds nothing.
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.intent.getAction())) {
                found = asked;
            }
        }
        return found;
    }

    @Test
    public void eachPermissionIsAskedInTurnThenBluetoothThenAlarms() {
        // With location and Bluetooth both off, the screen first sends the user to location
        // settings, and only after all four permissions asks to turn Bluetooth on.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        IncarListActivity screen = Robolectric.buildActivity(IncarListActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());

        // For each step, the request code the screen must use and the message it shows first; both
        // location steps share code 1 and the location message.
        int[] codes = {1, 1, 3, 4};
        int[] messages = {R.string.msg_permission_location_needed, R.string.msg_permission_location_needed,
                R.string.msg_permission_write_external_storage_needed, R.string.msg_permission_write_external_storage_needed};
        for (int i = 0; i < CHAIN.length; i++) {
            pressOkOnMessage(screen, messages[i]);
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            assertEquals(codes[i], asked.requestCode);
            assertArrayEquals(new String[]{CHAIN[i]}, asked.requestedPermissions);
            // AlarmService must not start while any permission in the chain is still missing.
            assertFalse(startedServices().contains(AlarmService.class.getName()));

            // Robolectric shows no permission prompt, so the grant is made in the shadow and the
            // result is delivered to the screen by hand.
            shadowOf(app).grantPermissions(CHAIN[i]);
            screen.onRequestPermissionsResult(codes[i], new String[]{CHAIN[i]}, new int[]{PackageManager.PERMISSION_GRANTED});
        }

        ShadowActivity.IntentForResult enable = bluetoothRequest(screen);
        // Bluetooth enable uses request code 10; at this point AlarmService has started, but the
        // scan waits for Bluetooth.
        assertEquals(10, enable.requestCode);
        List<String> started = startedServices();
        assertTrue(started.contains(AlarmService.class.getName()));
        assertFalse(started.contains(BluetoothScanService.class.getName()));

        // Answering the enable request with RESULT_OK starts the Bluetooth scan.
        shadow.receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertTrue(startedServices().contains(BluetoothScanService.class.getName()));
    }

    @Test
    public void aDeniedPermissionIsNotAskedAgainAndTheChainStops() {
        IncarListActivity screen = Robolectric.buildActivity(IncarListActivity.class).setup().get();
        pressOkOnMessage(screen, R.string.msg_permission_location_needed);
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();

        // Denying the first location permission must close its message without showing a new
        // dialog or making any further request.
        screen.onRequestPermissionsResult(1, new String[]{CHAIN[0]}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // The same dialog is still the latest, so nothing new was shown after the denial.
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertFalse(asked.isShowing());
        assertArrayEquals(new String[]{CHAIN[0]}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertNull(bluetoothRequest(screen));
        assertFalse(startedServices().contains(AlarmService.class.getName()));
    }

    @Test
    public void bluetoothOnStartsTheScanAndARefusedEnableSaysItIsRequired() {
        // With every permission granted and Bluetooth on, the screen asks for nothing and starts
        // both services.
        shadowOf(app).grantPermissions(CHAIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        IncarListActivity screen = Robolectric.buildActivity(IncarListActivity.class).setup().get();
        assertNull(bluetoothRequest(screen));
        List<String> started = startedServices();
        assertTrue(started.contains(BluetoothScanService.class.getName()));
        assertTrue(started.contains(AlarmService.class.getName()));

        // A second screen with Bluetooth off asks to enable it; cancelling shows the
        // Bluetooth-required message, and no scan starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        screen = Robolectric.buildActivity(IncarListActivity.class).setup().get();
        ShadowActivity.IntentForResult enable = bluetoothRequest(screen);
        shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        pressOkOnMessage(screen, R.string.dialog_text_bluetooth_required);
        assertFalse(startedServices().contains(BluetoothScanService.class.getName()));
    }
}
