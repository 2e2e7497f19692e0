package com.norrarix.foboultra.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.models.Incar;
import com.norrarix.foboultra.ble.BluetoothScanner;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * ConfigGattCallback class handles device configuration communication
 */
public class ConfigGattCallback extends BaseGattCallback {

    /**
     * Listener interface for configuration events
     */
    public interface ConfigListener {
        /**
         * Called when configuration is complete
         */
        void onComplete(Incar config);

        /**
         * Called when configuration fails
         */
        void onFailed();

        /**
         * Called when pressure reading received
         */
        void onPressureReceived(String serial, int psi);
    }

    private ConfigListener configListener;
    private Incar config;
    private byte[] commandId;
    private ArrayDeque<byte[]> pendingWrites = new ArrayDeque<>();

    public ConfigGattCallback(String serial, String pinCode, ConfigListener configListener) {
        super();
        this.serial = serial;
        this.configListener = configListener;
        handler.removeCallbacks(disconnectTask);
        this.pinCode = pinCode;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(statusUuid)) {
            int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (status == 0x10) {
                // Status 0x10: Ready - read firmware version characteristic
                BluetoothGattCharacteristic firmwareVersion = gatt.getService(firmwareServiceUuid)
                        .getCharacteristic(firmwareVersionUuid);
                gatt.readCharacteristic(firmwareVersion);
                return;
            }
        } else if (characteristic.getUuid().equals(notifyUuid)) {
            // Multi-part message: first byte is the part index, second the part count
            byte[] value = characteristic.getValue();
            int partIndex = value[0] & 0xFF;
            int partCount = value[1] & 0xFF;

            if (partIndex == 1) {
                commandId = Arrays.copyOfRange(value, 2, 4);
            }

            if (partIndex == partCount) {
                Log.i("Command id", BluetoothScanner.bytesToHex(commandId));
                Log.i("Command payload", BluetoothScanner.bytesToHex(value));

                if (Arrays.equals(commandId, new byte[]{(byte) 0x02, (byte) 0x50})) {
                    // Command 0x0250 -> sendAck()
                    sendAck(gatt, characteristic);
                } else if (Arrays.equals(commandId, new byte[]{(byte) 0x1e, (byte) 0x20})) {
                    // Command 0x1e20 -> handlePressureResult()
                    handlePressureResult(gatt, characteristic);
                } else if (Arrays.equals(commandId, new byte[]{(byte) 0x12, (byte) 0x20})) {
                    // Command 0x1220 -> sendAxleCount()
                    sendAxleCount(gatt, characteristic);
                } else if (Arrays.equals(commandId, new byte[]{(byte) 0x1a, (byte) 0x20})) {
                    // Command 0x1a20 -> sendAxleSettings()
                    sendAxleSettings(gatt, characteristic);
                } else if (Arrays.equals(commandId, new byte[]{})) {
                    sendUnitSettings(gatt, characteristic);
                } else if (Arrays.equals(commandId, new byte[]{})) {
                    sendTemperatureSettings(gatt, characteristic);
                } else if (Arrays.equals(commandId, new byte[]{})) {
                    sendEmptyCommand(gatt, characteristic);
                } else if (Arrays.equals(commandId, new byte[]{(byte) 0x06, (byte) 0x50})) {
                    // Command 0x0650 -> Sync complete
                    syncComplete = true;
                    handler.removeCallbacks(disconnectTask);
                    setNotifications(gatt, false);
                    configListener.onComplete(config);
                }
            }
            return;
        }

        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(firmwareVersionUuid)) {
            String version = characteristic.getStringValue(0);
            Log.i("Bluetooth FW Version", version);
            setNotifications(gatt, true);
        } else {
            super.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (pendingWrites.size() > 0) {
            characteristic.setValue(pendingWrites.removeFirst());
            gatt.writeCharacteristic(characteristic);
        } else {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.e("ConnectionStateChange ", "FOBOINSTALLGATTCALLBACK" + newState + " Status: " + status);

        if (status == 133 || status == 19) {
            gatt.close();
            configListener.onFailed();
        } else if (newState == BluetoothGatt.STATE_CONNECTED) {
            this.gatt = gatt;
            gatt.discoverServices();
            handler.removeCallbacks(disconnectTask);
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            if (!syncComplete) {
                configListener.onFailed();
            }
            super.onConnectionStateChange(gatt, status, newState);
        } else {
            super.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && descriptor.getCharacteristic().getUuid().equals(notifyUuid)) {
            if (descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                sendHandshake(gatt);
                return;
            } else if (descriptor.getValue().equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                handler.removeCallbacks(disconnectTask);

                disableNotifications(gatt);
                return;
            }
        }

        super.onDescriptorWrite(gatt, descriptor, status);
    }

    /**
     * Sends an empty command to the device
     */
    protected void sendEmptyCommand(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic) {
        writeDelayed(gatt, notifyCharacteristic, new byte[]{});
    }

    /**
     * Sends an ACK command to the device
     */
    protected void sendAck(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic) {
        writeDelayed(gatt, notifyCharacteristic, new byte[]{});
    }

    /**
     * Enables or disables notifications on the device
     */
    protected void setNotifications(BluetoothGatt gatt, boolean enable) {
        BluetoothGattDescriptor descriptor = service.getCharacteristic(notifyUuid)
                .getDescriptor(clientConfigUuid);
        gatt.setCharacteristicNotification(descriptor.getCharacteristic(), enable);

        if (enable) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Handles pressure result from device
     */
    protected void handlePressureResult(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic) {
        int resultCode = notifyCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
        if (resultCode == 0x0000) {
            int psi = notifyCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
            configListener.onPressureReceived(serial, psi);
        } else {
            configListener.onFailed();
        }
    }

    /**
     * Sends unit settings (pressure, temperature, battery units) to the device
     */
    protected void sendUnitSettings(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic) {
        byte[] data = new byte[15];
        byte[] command = {};

        // Command ID
        System.arraycopy(command, 0, data, 0, 6);

        // Device MAC
        byte[] mac = BluetoothScanner.hexToBytes((String) config.getProperty(""));
        System.arraycopy(mac, 0, data, 6, 6);

        // Unit settings from SharedPreferences
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(FoboApplication.getContext());

        int pressureUnit = Integer.valueOf(prefs.getString("preference_key_pressure_unit", "0"));
        int tempUnit = Integer.valueOf(prefs.getString("preference_key_temperature_unit", "0"));
        int batteryUnit = Integer.valueOf(prefs.getString("preference_key_battery_unit", "0"));

        data[12] = (byte) pressureUnit;
        data[13] = (byte) tempUnit;
        data[14] = (byte) batteryUnit;

        Log.i("Command write", BluetoothScanner.bytesToHex(data));
        writeDelayed(gatt, notifyCharacteristic, data);
    }

    /**
     * Sends handshake to the device
     */
    protected void sendHandshake(BluetoothGatt gatt) {
        writeDelayed(gatt, service.getCharacteristic(notifyUuid), new byte[]{});
    }

    /**
     * Sends axle count configuration to the device
     */
    protected void sendAxleCount(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic) {
        byte[] data = new byte[7];
        data[0] = 0x01;
        data[1] = 0x01;
        data[2] = 0x19;
        data[3] = 0x20;
        data[4] = 0x01;
        data[5] = 0x00;
        // Number of axles
        data[6] = (byte)(Integer.valueOf((String) config.getProperty("numberOfAxles")) & 0xFF);

        writeDelayed(gatt, notifyCharacteristic, data);
    }

    /**
     * Sends axle pressure settings to the device.
     * Builds a 14-byte header followed by 16 bytes per axle (min, max and four alert
     * limits as uint16 LE, then the alert-at-zero flag as uint32 LE) and writes it
     * in parts of 14 bytes, each prefixed with the part index and the part count.
     */
    protected void sendAxleSettings(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic) {
        final java.util.Map map = (java.util.Map) config.getProperty("axleSettings");
        String mac = (String) config.getProperty("");

        if (map != null) {
            if (mac != null) {
                // Data size: 14 (header) + (16 * axleCount)
                int axleCount = map.size();
                int dataSize = 14 + (16 * axleCount);
                final byte[] data = new byte[dataSize];

                data[0] = 0x21;
                data[1] = 0x01;
                // Length (little-endian)
                data[2] = (byte) (dataSize & 0xFF);
                data[3] = (byte) ((dataSize >>> 8) & 0xFF);

                // MAC address
                byte[] macBytes = BluetoothScanner.hexToBytes(mac);
                System.arraycopy(macBytes, 0, data, 4, 6);

                // Axle flags (uint32 LE), one bit per axle
                int axleFlags = 0;
                for (int i = 0; i < axleCount; i++) {
                    axleFlags |= (1 << i);
                }
                data[10] = (byte) (axleFlags & 0xFF);
                data[11] = (byte) ((axleFlags >>> 8) & 0xFF);
                data[12] = (byte) ((axleFlags >>> 16) & 0xFF);
                data[13] = (byte) ((axleFlags >>> 24) & 0xFF);

                // Per-axle data (16 bytes each)
                for (int axle = 1; axle <= axleCount; ++axle) {
                    byte[] axleData = new byte[16];

                    // Get axle settings
                    java.util.Map axleSettings = (java.util.Map) map.get(String.valueOf(axle));
                    int min = (int) axleSettings.get("min");
                    int max = (int) axleSettings.get("max");
                    int rec = (int) axleSettings.get("rec");

                    // Calculate L1 limit (lower alert)
                    int margin = 35;
                    int l1 = (int) Math.round(0.85d * rec);
                    if (l1 >= min) {
                        l1 = (int) Math.round(min * 0.95d);
                    }
                    if (l1 < margin) {
                        l1 = margin;
                    }

                    // Calculate H1 limit (upper alert)
                    int h1 = (int) Math.round(1.35d * rec);
                    if (h1 <= max) {
                        h1 = (int) Math.round(max * 1.05d);
                    }
                    if (h1 > 1293) {
                        h1 = 1293;
                    }

                    // Calculate L2 limit, kept below L1
                    int l2 = (int) Math.round(0.75d * rec);
                    if (l2 >= l1) {
                        l2 = (int) Math.round(l1 * 0.95d);
                    }
                    if (l2 < 31) {
                        l2 = 31;
                    }

                    // Calculate H2 limit, kept above H1
                    int h2 = (int) Math.round(rec * 1.45d);
                    if (h2 <= h1) {
                        h2 = (int) Math.round(h1 * 1.05d);
                    }
                    if (h2 > 1296) {
                        h2 = 1296;
                    }

                    // Write axle data (16 bytes, little-endian uint16)
                    // Order: min, max, L1, H1, L2, H2
                    axleData[0] = (byte) (min & 0xFF);
                    axleData[1] = (byte) ((min >>> 8) & 0xFF);
                    axleData[2] = (byte) (max & 0xFF);
                    axleData[3] = (byte) ((max >>> 8) & 0xFF);
                    // Alert levels
                    axleData[4] = (byte) (l1 & 0xFF);
                    axleData[5] = (byte) ((l1 >>> 8) & 0xFF);
                    axleData[6] = (byte) (h1 & 0xFF);
                    axleData[7] = (byte) ((h1 >>> 8) & 0xFF);
                    axleData[8] = (byte) (l2 & 0xFF);
                    axleData[9] = (byte) ((l2 >>> 8) & 0xFF);
                    axleData[10] = (byte) (h2 & 0xFF);
                    axleData[11] = (byte) ((h2 >>> 8) & 0xFF);
                    // alert_on_zero flag (uint32 LE)
                    boolean alertAtZero = PreferenceManager
                            .getDefaultSharedPreferences(FoboApplication.getContext())
                            .getBoolean("preference_key_alert_at_zero_pressure", false);
                    int flags = alertAtZero ? 1 : 0;
                    axleData[12] = (byte) (flags & 0xFF);
                    axleData[13] = (byte) ((flags >>> 8) & 0xFF);
                    axleData[14] = (byte) ((flags >>> 16) & 0xFF);
                    axleData[15] = (byte) ((flags >>> 24) & 0xFF);

                    // Copy axle data to main data array
                    System.arraycopy(axleData, 0, data, 14 + (16 * (axle - 1)), 16);
                }

                // Split data into 14-byte segments with a 2-byte header
                final int segmentSize = 14;
                final int segmentCount = (dataSize + segmentSize - 1) / segmentSize;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        for (int segment = 1; segment <= segmentCount; ++segment) {
                            byte[] bytesToWrite = new byte[16];  // 14 + 2 header

                            // 2-byte header: segment number, total segments
                            bytesToWrite[0] = (byte) (segment & 0xFF);  // segment index
                            bytesToWrite[1] = (byte) (segmentCount & 0xFF);  // total segments

                            // 14-byte data payload
                            if (segment != segmentCount) {
                                // Full segment
                                System.arraycopy(data, (segment - 1) * segmentSize,
                                    bytesToWrite, 2, segmentSize);
                            } else {
                                // Last segment, full or partial
                                System.arraycopy(data, (segment - 1) * segmentSize,
                                    bytesToWrite, 2, dataSize - (segment - 1) * segmentSize);
                            }

                            pendingWrites.addLast(bytesToWrite);
                            Log.i("Bluetooth write", BluetoothScanner.bytesToHex(bytesToWrite));
                        }
                        notifyCharacteristic.setValue(pendingWrites.removeFirst());
                        gatt.writeCharacteristic(notifyCharacteristic);
                    }
                });
            }
        }
    }

    /**
     * Sends temperature sensor settings to the device.
     * Default value when null is 60.
     */
    protected void sendTemperatureSettings(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic) {
        int maxTemp = (config.getProperty("temperatureSettings") == null) ? 0x3C :
                (int) config.getProperty("temperatureSettings");

        byte[] data = new byte[14];
        byte[] command = {};

        // Command ID
        System.arraycopy(command, 0, data, 0, 6);

        // Device MAC
        byte[] mac = BluetoothScanner.hexToBytes((String) config.getProperty(""));
        System.arraycopy(mac, 0, data, 6, 6);

        // Sub-command (always 0)
        data[12] = 0x00;

        // Max temperature value
        data[13] = (byte) maxTemp;

        writeDelayed(gatt, notifyCharacteristic, data);
        Log.i("Bluetooth write", BluetoothScanner.bytesToHex(data));
    }

    /**
     * Sends device name to the device, split into two messages when longer than 16 bytes
     */
    protected void sendDeviceName(final BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic) {
        String name = (String) config.getProperty("name") + '\u0000';
        int nameLength = name.length();

        if (nameLength > 16) {
            name = name.substring(0, 15) + '\u0000';
            nameLength = 16;
        }

        byte[] header = {};
        byte[] nameBytes = name.getBytes();
        byte[] buffer = new byte[header.length + nameBytes.length];
        System.arraycopy(header, 0, buffer, 0, header.length);
        System.arraycopy(nameBytes, 0, buffer, header.length, nameBytes.length);

        if (buffer.length <= 16) {
            notifyCharacteristic.setValue(buffer);
            gatt.writeCharacteristic(notifyCharacteristic);
            Log.i("Bluetooth write", BluetoothScanner.bytesToHex(buffer));
            SystemClock.sleep(50);
        } else {
            byte[] firstPart = new byte[16];
            System.arraycopy(buffer, 0, firstPart, 0, 16);
            writeDelayed(gatt, notifyCharacteristic, firstPart);
            Log.i("Install", BluetoothScanner.bytesToHex(firstPart));

            // Second message: [2, 2] + remaining bytes
            byte[] secondPart = new byte[(buffer.length - 16) + 2];
            secondPart[0] = 2;
            secondPart[1] = 2;
            System.arraycopy(buffer, 16, secondPart, 2, buffer.length - 16);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeDelayed(gatt, notifyCharacteristic, secondPart);
                }
            }, 100);

            Log.i("Install", BluetoothScanner.bytesToHex(secondPart));
        }
    }

    /**
     * Starts the configuration process with a 20 second timeout
     */
    public boolean startConfig(Incar config) {
        handler.postDelayed(disconnectTask, 20000L);
        this.config = config;

        if (gatt == null) {
            return false;
        }

        sendDeviceName(gatt, service.getCharacteristic(notifyUuid));
        return true;
    }
}
