package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Stand-in for a main unit, the in-car BLE unit, as far as the phone's scan sees it: it advertises
 * its name (its serial), its address, the two flags and its mode, in the form the app's
 * BluetoothScanner reads (a complete local name, and one manufacturer-specific entry holding the
 * mode, then the flags: bit 0 "leave alone", bit 1 "main unit"). While it advertises, its
 * ScanResult reaches every LE scan running on the phone (Robolectric's ShadowBluetoothLeScanner)
 * once a second, as a real scan's would; with the phone's Bluetooth off nothing is heard. It
 * answers no GATT.
 */
public class MainUnit {

    private static final long INTERVAL_MS = 1000;
    // 0xFFFF is the company id the Bluetooth SIG keeps for tests.
    private static final int COMPANY_ID = 0xFFFF;

    private final String name;
    private final String address;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanResult advertisement;

    private final Runnable advertiseTask = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, INTERVAL_MS);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled()) {
                return;
            }
            ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
            // Every callback hears it whatever its ScanFilters and settings, where a real scan
            // reports only matching devices.
            for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
            }
        }
    };

    /**
     * @param address the unit's Bluetooth address, "AA:BB:CC:DD:EE:FF"
     */
    public MainUnit(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Starts advertising (or changes what is advertised) from the next main-looper turn on.
     */
    public void advertise(int mode, boolean leaveAlone, boolean mainUnit) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes();
        data.write(nameBytes.length + 1);
        data.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
        data.write(nameBytes, 0, nameBytes.length);
        data.write(5);
        data.write(ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA);
        data.write(COMPANY_ID & 0xFF);
        data.write(COMPANY_ID >> 8);
        data.write(mode);
        data.write((leaveAlone ? 1 : 0) | (mainUnit ? 2 : 0));
        // RSSI stays -60 and the timestamp is this call's on every repeat, where a real scan
        // reports each reception's own.
        advertisement = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(data.toByteArray()), -60, SystemClock.elapsedRealtimeNanos());
        handler.removeCallbacks(advertiseTask);
        handler.post(advertiseTask);
    }
}
