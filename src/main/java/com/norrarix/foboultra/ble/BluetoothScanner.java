/*
 * Shares one BLE scan among any number of matchers. setListener or addMatcher registers a matcher
 * and starts the scan, and removeListener or removeMatcher unregisters it and stops the scan with
 * the last one. Each advertisement is parsed, given a skip flag from the suppression deadlines and
 * a mode raised by the confirmed set, then offered to a copy of the matcher list. Other classes
 * drive the two sets: requestSync marks a unit for a settings write and clears its deadline,
 * notifyListener ends the write, and suppressDevice holds the unit back for longer.
 */
package com.norrarix.foboultra.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.norrarix.foboultra.FoboApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One LE scan runs while any DeviceMatcher is registered, and every main unit it sees is offered
 * to the matchers in order until one takes it. The address sets decide the flag and the mode a
 * sighting is reported with. bytesToHex/hexToBytes give the one hex form that document ids and
 * GATT payloads share.
 */
public class BluetoothScanner {

    public interface DeviceMatcher {
        /**
         * skip: leave the unit alone for now; mainUnit: an in-car main unit, false for a repeater;
         * mode: 0 sync, 1 pairing, 2 release, 6 force sync, 8 write settings. Returns true when
         * the matcher took the unit (started a GATT connection).
         */
        boolean onDeviceFound(BluetoothDevice device, String name, String bda, boolean skip, boolean mainUnit, int mode);
    }

    /**
     * Told, by bda, each time notifyListener reports a unit's settings as written; only one is
     * held at a time.
     */
    public interface MainUnitListener {
        void onMessage(String bda);
    }

    // How long a unit is reported with skip set after a connection to it, and after it was synced
    // through its main unit.
    private static final long RECENT_MS = 60 * 1000;
    private static final long SUPPRESS_MS = 5 * 60 * 1000;

    /**
     * Changed only inside the synchronized register and unregister methods, and copied under the
     * class lock before each dispatch.
     */
    private static final List<DeviceMatcher> matchers = new ArrayList<>();
    /**
     * Read without the lock; notifyListener copies it into a local first, so a concurrent clear
     * cannot null it between the test and the call.
     */
    private static MainUnitListener listener;
    // Units whose settings still have to be written to them.
    private static final Set<String> confirmed = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * elapsedRealtime deadline per bda; a unit is reported with skip until its deadline passes. A
     * new deadline replaces the old one, and only addPendingAddress removes it.
     */
    private static final Map<String, Long> suppressedUntil = new ConcurrentHashMap<>();
    // Non-null while the scan runs.
    private static BluetoothLeScanner scanner;

    /**
     * A single callback instance, so stopScan can name the same object that startScan was given.
     */
    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onAdvertisement(result);
        }
    };

    /**
     * The code does not say how a unit advertises, so it is read in the plainest way: the
     * advertised device name is the unit's serial (its airpair), and the first manufacturer-specific
     * data entry holds the mode in byte 0 and the two flags in byte 1 (bit 0: leave alone, bit 1:
     * main unit). Advertisements without a name or without that entry are not units.
     */
    private static void onAdvertisement(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null || record.getDeviceName() == null) {
            return;
        }
        SparseArray<byte[]> data = record.getManufacturerSpecificData();
        if (data == null || data.size() == 0 || data.valueAt(0).length < 2) {
            return;
        }
        int mode = data.valueAt(0)[0] & 0xFF;
        int flags = data.valueAt(0)[1] & 0xFF;
        // The colon-free address is the bda key used by both sets and passed to the matchers.
        String bda = result.getDevice().getAddress().replace(":", "");
        Long until = suppressedUntil.get(bda);
        // elapsedRealtime keeps counting through sleep and is not moved by wall-clock changes, so
        // the deadlines stay valid.
        boolean skip = (flags & 1) != 0 || (until != null && SystemClock.elapsedRealtime() < until);
        // Settings waiting for this unit turn a plain sighting into a write-settings sync.
        if (mode == 0 && confirmed.contains(bda)) {
            mode = 8;
        }

        List<DeviceMatcher> current;
        synchronized (BluetoothScanner.class) {
            // The list is copied under the lock and walked outside it, so a matcher may unregister
            // itself from onDeviceFound without a ConcurrentModificationException.
            current = new ArrayList<>(matchers);
        }
        for (DeviceMatcher matcher : current) {
            if (matcher.onDeviceFound(result.getDevice(), record.getDeviceName(), bda, skip, (flags & 2) != 0, mode)) {
                // The unit is then reported with skip for RECENT_MS, so repeated advertisements do
                // not start a second connection; the first matcher to take the unit ends the
                // dispatch.
                markRecentlyConnected(bda);
                return;
            }
        }
    }

    /**
     * Registers the matcher and starts the scan if it is not running. False when it cannot scan:
     * no adapter, Bluetooth off or no location permission; the matcher stays registered.
     */
    public static synchronized boolean setListener(DeviceMatcher matcher) {
        // Registering twice is harmless; the list holds each matcher once.
        if (!matchers.contains(matcher)) {
            matchers.add(matcher);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || ContextCompat.checkSelfPermission(FoboApplication.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // The scanner is reused while non-null, so only the first successful call starts a scan.
        if (scanner == null) {
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
        }
        return true;
    }

    /**
     * Stops the scan when no matcher is left.
     */
    public static synchronized void removeListener(DeviceMatcher matcher) {
        matchers.remove(matcher);
        if (matchers.isEmpty() && scanner != null) {
            // With Bluetooth off the system has already dropped the scan, and stopScan would throw.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                scanner.stopScan(scanCallback);
            }
            scanner = null;
        }
    }

    /**
     * Same as setListener, except that the caller does not learn whether the scan could start.
     */
    public static void addMatcher(DeviceMatcher matcher) {
        setListener(matcher);
    }

    public static void removeMatcher(DeviceMatcher matcher) {
        removeListener(matcher);
    }

    public static void setListener(MainUnitListener mainUnitListener) {
        listener = mainUnitListener;
    }

    public static void clearListener() {
        listener = null;
    }

    /**
     * The unit's settings were written: it leaves the confirmed set, and the listener hears of it.
     */
    public static void notifyListener(String bda) {
        confirmed.remove(bda);
        MainUnitListener current = listener;
        if (current != null) {
            current.onMessage(bda);
        }
    }

    /**
     * Returns the live set, not a copy, so changes through it decide which units get mode 8.
     */
    public static Set<String> getConfirmedAddresses() {
        return confirmed;
    }

    public static void markConfirmed(String bda) {
        confirmed.add(bda);
    }

    /**
     * Settings were saved for this unit: they are written the next time it is seen.
     */
    public static void requestSync(String bda) {
        // Marking the unit confirmed makes its next plain sighting mode 8, and clearing its
        // deadline makes that sighting come without skip.
        markConfirmed(bda);
        addPendingAddress(bda);
    }

    public static void addPendingAddress(String bda) {
        suppressedUntil.remove(bda);
    }

    public static void markRecentlyConnected(String bda) {
        suppressedUntil.put(bda, SystemClock.elapsedRealtime() + RECENT_MS);
    }

    public static void suppressDevice(String bda) {
        suppressedUntil.put(bda, SystemClock.elapsedRealtime() + SUPPRESS_MS);
    }

    /**
     * True if location permission is granted; otherwise it is requested with request code 11.
     */
    public static boolean checkLocationPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Both fine and coarse location are asked for; the answer arrives in the activity's
        // permission callback with code 11.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
        return false;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the user to turn Bluetooth on; the answer comes back with request code 10.
     */
    public static void requestBluetoothEnable(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 10);
    }

    /**
     * Uppercase, two digits a byte, no separator: "A1B2C3D4E5F6" for a 6-byte address.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        String digits = "0123456789ABCDEF";
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Example: byte -95 (0xA1) gives (b >> 4) & 0xF = 10, which is 'A', and b & 0xF = 1,
            // which is '1'; masking after the sign-extending shift keeps negative bytes in range.
            hex.append(digits.charAt((b >> 4) & 0xF)).append(digits.charAt(b & 0xF));
        }
        return hex.toString();
    }

    /**
     * The reverse of bytesToHex; null for a null, odd-length or non-hex string.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for a non-hex character and accepts both letter cases.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            // Example: "A1" gives high 10 and low 1, so 0xA1, stored as the byte -95.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
