/*
 * Exercises BluetoothScanner's advertisement handling through three users: the scan service, the
 * pairing screen and the list screen's release flow. It also covers the scanner's own listeners
 * and its pending and confirmed address sets. MainUnit.advertise produces the advertisements, and
 * idleFor runs the main looper so the scan callbacks, matchers and any GATT work finish before the
 * checks. Results are read from the Bluetooth log tag, from matchers the test registers or wraps,
 * and from the throwable that stopped the looper. The scanner keeps listeners and addresses in
 * static state, so each test removes what it added.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.activities.IncarSettingsActivity;
import com.norrarix.foboultra.ble.BluetoothScanner;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.services.BluetoothScanService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.MainUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {
    private static final String EMAIL = "driver@mail.example.com";

    @Before
    public void setUp() {
        // Scanning needs a session, the fine location permission and an enabled adapter, so every
        // test starts with all three.
        Session.verifySession(EMAIL, "device-1", "key-1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // A list screen that a test left resumed would reload from the deleted database.
        IncarListActivity.instance = null;
        Session.logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanServiceMatcherGetsTheAdvertisedUnit() throws Exception {
        Map<String, Object> incar = new HashMap<>();
        incar.put("type", "incar");
        incar.put("owner", EMAIL);
        DatabaseHelper.getDocument("A1B2C3D4E501").putProperties(incar);
        // The service begins scanning and matching on its first start command.
        ServiceController<BluetoothScanService> service = Robolectric.buildService(BluetoothScanService.class).create().startCommand(0, 1);
        // The advertised address without its colons is the document id the service looks up, so
        // A1:B2:C3:D4:E5:01 finds the document saved above.
        new MainUnit("AIRPAIR01", "A1:B2:C3:D4:E5:01").advertise(6, false, true);
        Throwable stop = idleFor(0);

        // The log line holds the name, the compact address, two flags and the mode, which is 6
        // here.
        assertEquals(1, logCount("Syncing main unit found. AIRPAIR01, A1B2C3D4E501, false, true, 6"));
        // The GATT flow stops where the callback class first loads: its UUIDs are blank.
        assertTrue(String.valueOf(stop), stop instanceof LinkageError);
        // Destroying the service at the end keeps its scan from running past this test.
        service.destroy();
    }

    @Test
    public void unitWithoutDocumentIsLeftAloneInEveryModeAndLaterSyncsGoOn() throws Exception {
        ServiceController<BluetoothScanService> service = Robolectric.buildService(BluetoothScanService.class).create().startCommand(0, 1);
        // Units this phone keeps no document for, in the sync, force-sync and write-settings modes.
        new MainUnit("AIRPAIR08", "A1:B2:C3:D4:E5:08").advertise(0, false, true);
        assertNull(idleFor(0));
        new MainUnit("AIRPAIR09", "A1:B2:C3:D4:E5:09").advertise(6, false, true);
        assertNull(idleFor(0));
        // requestSync marks A1B2C3D4E50A as waiting for settings, which puts that unit's next
        // advertisement into the write-settings mode.
        BluetoothScanner.requestSync("A1B2C3D4E50A");
        new MainUnit("AIRPAIR0A", "A1:B2:C3:D4:E5:0A").advertise(0, false, true);
        assertNull(idleFor(0));

        Map<String, Object> incar = new HashMap<>();
        incar.put("type", "incar");
        incar.put("owner", EMAIL);
        DatabaseHelper.getDocument("A1B2C3D4E50B").putProperties(incar);
        // Only the unit with a document goes on to sync, which shows the three skipped units left
        // the scanner able to handle later ones.
        new MainUnit("AIRPAIR0B", "A1:B2:C3:D4:E5:0B").advertise(0, false, true);
        Throwable stop = idleFor(0);

        assertEquals(1, logCount("Syncing main unit found. AIRPAIR0B, A1B2C3D4E50B, false, true, 0"));
        assertTrue(String.valueOf(stop), stop instanceof LinkageError);
        // notifyListener removes the address from the confirmed set, undoing the requestSync above
        // so the request does not reach later tests.
        BluetoothScanner.notifyListener("A1B2C3D4E50A");
        service.destroy();
    }

    @Test
    public void bluetoothOffPausesAndOnResumesTheServiceScan() {
        ServiceController<BluetoothScanService> service = Robolectric.buildService(BluetoothScanService.class).create().startCommand(0, 1);
        // The shadow scanner keeps every scan it was given, so the test can count the scans
        // started.
        ShadowBluetoothLeScanner air = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        new MainUnit("AIRPAIR02", "A1:B2:C3:D4:E5:02").advertise(0, false, true);
        idleFor(0);
        assertEquals(1, logCount("Is fresh? false, mode? 0"));

        bluetooth(false);
        // Three seconds with Bluetooth off add no new sighting, so the scan is paused.
        idleFor(3000);
        assertEquals(1, logCount("Is fresh? false, mode? 0"));

        bluetooth(true);
        // Within a second of the on broadcast the unit is heard again.
        idleFor(1000);
        // The scan was stopped when Bluetooth went off (the system drops it; the shadow keeps
        // it), and a new one was started when it came back.
        assertEquals(2, air.getActiveScans().size());
        assertEquals(2, logCount("Is fresh? false, mode? 0"));
        service.destroy();
    }

    @Test
    public void takenUnitIsSkippedUntilItIsPendingAgain() {
        final List<Boolean> skips = new ArrayList<>();
        // The matcher takes the unit only on its first call, by returning true; every later call
        // returns false.
        BluetoothScanner.DeviceMatcher matcher = (device, name, bda, skip, mainUnit, mode) -> {
            skips.add(skip);
            return skips.size() == 1;
        };
        assertTrue(BluetoothScanner.setListener(matcher));
        new MainUnit("AIRPAIR03", "A1:B2:C3:D4:E5:03").advertise(0, false, true);
        idleFor(1000);
        // Marking the address pending again clears the skip flag for the next advertisement.
        BluetoothScanner.addPendingAddress("A1B2C3D4E503");
        idleFor(1000);
        BluetoothScanner.removeListener(matcher);

        // The first sighting is unskipped and taken, the next is skipped, and the one after
        // addPendingAddress is unskipped again.
        assertEquals(List.of(false, true, false), skips);
    }

    @Test
    public void unitWithSettingsWaitingIsReportedForWritingThem() {
        final List<Integer> modes = new ArrayList<>();
        final List<String> heard = new ArrayList<>();
        BluetoothScanner.DeviceMatcher matcher = (device, name, bda, skip, mainUnit, mode) -> {
            modes.add(mode);
            return false;
        };
        BluetoothScanner.setListener(matcher);
        // The method reference selects the address-listener overload, which receives the addresses
        // passed to notifyListener.
        BluetoothScanner.setListener(heard::add);
        BluetoothScanner.requestSync("A1B2C3D4E504");
        assertTrue(BluetoothScanner.getConfirmedAddresses().contains("A1B2C3D4E504"));

        new MainUnit("AIRPAIR04", "A1:B2:C3:D4:E5:04").advertise(0, false, true);
        idleFor(0);
        // Notifying ends the wait: the address leaves the confirmed set and is reported to the
        // address listener.
        BluetoothScanner.notifyListener("A1B2C3D4E504");
        idleFor(1000);
        BluetoothScanner.removeListener(matcher);
        BluetoothScanner.clearListener();

        // The unit, advertised in mode 0, reaches the matcher as mode 8 while its settings wait,
        // and as mode 0 after the notification.
        assertEquals(List.of(8, 0), modes);
        assertEquals(List.of("A1B2C3D4E504"), heard);
        assertFalse(BluetoothScanner.getConfirmedAddresses().contains("A1B2C3D4E504"));
    }

    @Test
    public void hexIsTheAddressForm() {
        byte[] address = {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, 0x06};
        // Each byte becomes two upper-case hex digits, with no separators.
        assertEquals("A1B2C3D4E506", BluetoothScanner.bytesToHex(address));
        assertArrayEquals(address, BluetoothScanner.hexToBytes("A1B2C3D4E506"));
        // An odd-length string and a non-hex string both give null instead of a partial array.
        assertNull(BluetoothScanner.hexToBytes("A1B"));
        assertNull(BluetoothScanner.hexToBytes("ZZ"));
    }

    @Test
    public void pairingScreenMatcherGetsTheUnitInPairingMode() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("Pref_Tutorial", 0).edit().putBoolean("Tutorial_install", true).commit();
        ActivityController<IncarSettingsActivity> screen = Robolectric.buildActivity(IncarSettingsActivity.class).create();
        // The matcher is wrapped after create but before start, so the recorder is already in
        // place when the screen starts scanning.
        List<Object[]> calls = recordMatcher(screen.get(), "getScanCallback");
        screen.start();

        new MainUnit("AIRPAIR05", "A1:B2:C3:D4:E5:05").advertise(1, false, true);
        Throwable stop = idleFor(0);

        // The first recorded call carries the name, the compact address, the two flags and mode 1.
        assertArrayEquals(new Object[]{"AIRPAIR05", "A1B2C3D4E505", false, true, 1}, calls.get(0));
        // The GATT flow stops where the callback class first loads: its UUIDs are blank.
        assertTrue(String.valueOf(stop), stop instanceof LinkageError);
        screen.pause();
    }

    @Test
    public void pairingScreenOutlivesItsOwnPromptsButNotTheUserLeaving() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("Pref_Tutorial", 0).edit().putBoolean("Tutorial_install", true).commit();
        // Without the permission, setup asks for it first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<IncarSettingsActivity> asking = Robolectric.buildActivity(IncarSettingsActivity.class).setup();
        // The system's prompt takes the focus while the user answers it.
        asking.pause();
        bluetooth(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A result of 0 is PERMISSION_GRANTED. It arrives while the screen is paused and the
        // screen then resumes, as happens when the system prompt closes.
        asking.get().onRequestPermissionsResult(11, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        asking.resume();
        // A pause caused by the screen's own prompt does not end the setup.
        assertFalse(asking.get().isFinishing());
        // With Bluetooth off, the grant goes on to ask for Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(asking.get()).getNextStartedActivityForResult().intent.getAction());
        asking.pause();

        // A second screen opens with Bluetooth already off and asks to enable it at once.
        bluetooth(false);
        ActivityController<IncarSettingsActivity> screen = Robolectric.buildActivity(IncarSettingsActivity.class).setup();
        ShadowActivity.IntentForResult prompt = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        screen.pause();
        bluetooth(true);
        // Bluetooth is on by the time RESULT_OK comes back, so after resuming the screen goes on
        // to its loading dialog instead of finishing.
        shadowOf(screen.get()).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        screen.resume();
        idleFor(0);
        assertFalse(screen.get().isFinishing());
        assertNotNull(screen.get().getFragmentManager().findFragmentByTag("LoadingDialog"));

        // A picture chooser left without a picture: leaving the screen afterwards ends the setup.
        screen.get().takePicture(null);
        ShadowActivity.IntentForResult chooser = shadowOf(screen.get()).getNextStartedActivityForResult();
        screen.pause();
        shadowOf(screen.get()).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        screen.resume();
        screen.pause();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void releaseMatcherGetsTheLongPressedUnitInReleaseMode() throws Exception {
        Map<String, Object> incar = new HashMap<>();
        incar.put("type", "incar");
        incar.put("bda", "A1B2C3D4E507");
        incar.put("airpair", "AIRPAIR07");
        incar.put("name", "Blue truck");
        incar.put("owner", EMAIL);
        DatabaseHelper.getDocument("A1B2C3D4E507").putProperties(incar);
        RuntimeEnvironment.getApplication().getSharedPreferences("Pref_Tutorial", 0).edit().putBoolean("Tutorial_release", true).commit();
        ActivityController<IncarListActivity> screen = Robolectric.buildActivity(IncarListActivity.class).setup();
        idleFor(0);

        ListView list = screen.get().findViewById(R.id.listView_incar_list);
        View row = list.getAdapter().getView(0, null, list);
        // Long-pressing the first row asks to release that unit, and the positive button confirms
        // it and starts the release scan.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        idleFor(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        new MainUnit("AIRPAIR07", "A1:B2:C3:D4:E5:07").advertise(2, false, true);
        Throwable stop = idleFor(0);

        // The line may be logged more than once while the looper runs, so the check is only that
        // it appeared.
        assertTrue(logCount("Releasing main unit found. AIRPAIR07, A1B2C3D4E507, false, true, 2") > 0);
        assertTrue(String.valueOf(stop), stop instanceof LinkageError);
        // The list screen's matcher is removed from the scanner's static state so it cannot match
        // in later tests.
        BluetoothScanner.removeMatcher(matcherOf(screen.get()));
    }

    /**
     * Wraps the screen's matcher, made by its own factory method, so that the calls it gets are
     * recorded before they reach it.
     */
    private static List<Object[]> recordMatcher(Object screen, String factory) throws Exception {
        Method make = screen.getClass().getDeclaredMethod(factory);
        // setAccessible lets the test call the screen's factory whatever its access level; the
        // factory returns the screen's real matcher.
        make.setAccessible(true);
        final BluetoothScanner.DeviceMatcher real = (BluetoothScanner.DeviceMatcher) make.invoke(screen);
        final List<Object[]> calls = new ArrayList<>();
        BluetoothScanner.DeviceMatcher recorder = (device, name, bda, skip, mainUnit, mode) -> {
            calls.add(new Object[]{name, bda, skip, mainUnit, mode});
            return real.onDeviceFound(device, name, bda, skip, mainUnit, mode);
        };
        // The recorder replaces scanCallback, so the screen registers the recorder in place of its
        // own matcher.
        Field field = screen.getClass().getDeclaredField("scanCallback");
        field.setAccessible(true);
        field.set(screen, recorder);
        return calls;
    }

    private static BluetoothScanner.DeviceMatcher matcherOf(Object screen) throws Exception {
        Field field = screen.getClass().getDeclaredField("scanCallback");
        field.setAccessible(true);
        return (BluetoothScanner.DeviceMatcher) field.get(screen);
    }

    private static void bluetooth(boolean on) {
        // The shadow setting only changes isEnabled; the broadcast is what BluetoothStateReceiver
        // reacts to.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    /**
     * Runs the main looper; returns what stopped it, if anything.
     */
    private static Throwable idleFor(long ms) {
        try {
            // idleFor(0) runs only the tasks due now; a larger value also moves the clock on, so
            // delayed tasks such as a restarted scan run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            return null;
        } catch (Throwable stop) {
            // Exceptions from looper tasks arrive wrapped, so the loop stops at the first
            // LinkageError, such as an ExceptionInInitializerError, or otherwise at the root
            // cause.
            while (stop.getCause() != null && !(stop instanceof LinkageError)) {
                stop = stop.getCause();
            }
            return stop;
        }
    }

    private static int logCount(String message) {
        int count = 0;
        // ShadowLog keeps every line logged so far in the test, so the count covers the whole test
        // up to now and needs an exact message match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Bluetooth")) {
            if (item.msg.equals(message)) {
                count++;
            }
        }
        return count;
    }
}
