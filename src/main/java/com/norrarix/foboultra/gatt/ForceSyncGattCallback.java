/*
 * Extends the authentication handshake into a settings exchange over a second, notifying
 * characteristic. When the status notification reports 16, it enables notifications on that
 * characteristic and tells the listener the peripheral is ready; the confirmed descriptor write
 * then sends a 15-byte settings frame built from the address and unit preferences. Incoming
 * notifications are reassembled from numbered packets into a command id and a payload, and each
 * complete command selects a reply: axle alert settings, the stored name, an empty write, or, for
 * the finishing command, completion reporting and notification shutdown. Replies longer than one
 * packet are queued in pendingWrites and sent one per write-complete callback.
 */
package com.norrarix.foboultra.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.couchbase.lite.Document;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.ble.BluetoothScanner;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.FileLogger;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;

/**
 * Each instance holds the reassembly buffers and write queue for a single connection.
 */
public class ForceSyncGattCallback extends BaseGattCallback {

    /**
     * Command id and payload of the notification sequence being reassembled; both are replaced
     * when a packet with sequence 1 arrives.
     */
    private byte[] commandId;
    private byte[] payload;
    private String address;
    private ForceSyncListener forceSyncListener;
    /**
     * Chunks still to send; every write callback, whatever its status, takes the next one, so the
     * chunks go out one at a time.
     */
    private ArrayDeque<byte[]> pendingWrites;

    /**
     * sessionKey is not set here; it comes from the challenge read in the base class.
     */
    public ForceSyncGattCallback(String serialNumber, String address, String pinCode, ForceSyncListener forceSyncListener) {
        this.serial = serialNumber;
        this.forceSyncListener = forceSyncListener;
        this.address = address;
        this.pendingWrites = new ArrayDeque<>();
        this.pinCode = pinCode;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(statusUuid)) {
            Integer status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            switch (status) {
                // This replaces the base handling of status 16, so the watchdog keeps running,
                // status notifications stay on and onAuthenticated is not called. Other statuses
                // still go to the base handshake.
                case 16:
                    setNotification(gatt, true);
                   forceSyncListener.onDeviceReady(serial);
                    break;
                default:
                    super.onCharacteristicChanged(gatt, characteristic);
                    break;
            }
        } else if (characteristic.getUuid().equals(notifyUuid)) {
            FileLogger.logDetailed("Change," + BluetoothScanner.bytesToHex(characteristic.getValue()));
            byte[] value = characteristic.getValue();
            // Packets of two bytes or fewer carry no payload and are dropped.
            if (value.length <= 2)
                return;
            Log.i("Command Receive", BluetoothScanner.bytesToHex(value));

            // Byte 0 is this packet's 1-based sequence number and byte 1 the total packet count,
            // both read unsigned.
            int sequence = value[0] & 0xFF;
            int packetCount = value[1] & 0xFF;
            // The first packet holds a two-byte command id and a little-endian payload length,
            // followed by payload from byte 6. For example, length bytes 0x1E 0x00 give a 30-byte
            // payload.
            if (sequence == 1) {
                if (value.length < 6)
                    return;
                commandId = Arrays.copyOfRange(value, 2, 4);
                payload = new byte[(value[4] & 0xFF) + ((value[5] & 0xFF) << 8)];
                System.arraycopy(value, 6, payload, 0, Math.min(value.length - 6, payload.length));
            } else {
                // Later packets are ignored until a first packet has set up the buffers.
                if (sequence < 2 || payload == null || commandId == null)
                    return;
                // Each later packet carries 14 payload bytes after its header, following the 10
                // bytes of a 16-byte first packet: sequence 2 starts at offset 10 and sequence 3
                // at 24. Copies are clipped to the payload length.
                int offset = 10 + (sequence - 2) * 14;
                if (offset > payload.length)
                    return;
                System.arraycopy(value, 2, payload, offset, Math.min(value.length - 2, payload.length - offset));
            }

            // The packet whose sequence equals the count triggers dispatch on the two command id
            // bytes; ids not listed get no reply.
            if (sequence == packetCount) {
                Log.i("Command id", BluetoothScanner.bytesToHex(commandId));
                Log.i("Command payload", BluetoothScanner.bytesToHex(payload));
                if (commandId[0] == 70 && commandId[1] == 1) {
                    sendAxleSettings(gatt);
                } else if (commandId[0] == 34 && commandId[1] == 1) {
                    sendName(gatt, characteristic);
                } else if (commandId[0] == 18 && commandId[1] == 32) {
                    sendEmptyCommand(gatt, characteristic);
                } else if (commandId[0] == 10 && commandId[1] == 80) {
                    // Set before notifications are disabled so that the disconnect that follows is
                    // not reported as a lost connection.
                    syncComplete = true;
                    handler.removeCallbacks(disconnectTask);
                    forceSyncListener.onSyncComplete();
                    disableNotifications(gatt);
                }
            }
        } else {
            super.onCharacteristicChanged(gatt, characteristic);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        FileLogger.logDetailed("Read," + BluetoothScanner.bytesToHex(characteristic.getValue()));
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        FileLogger.logDetailed("Write," + BluetoothScanner.bytesToHex(characteristic.getValue()));
        // While chunks remain, each write completion sends the next one on the same
        // characteristic; once the queue is empty, the base class only logs.
        if (pendingWrites.size() > 0) {
            characteristic.setValue(pendingWrites.removeFirst());
            gatt.writeCharacteristic(characteristic);
        } else {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.e("ConnectionStateChange ", "FOBOFORCESYNCGATTCALLBACK" + newState+" Status: "+status);
        // Statuses 133 and 19 close the client and report a lost connection without calling the
        // base handler.
        if (status == 133 || status == 19) {
            gatt.close();
            forceSyncListener.onConnectionLost();
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // A disconnect before the finishing command counts as lost; the base handler then
            // closes the client.
            if (!syncComplete) {
                forceSyncListener.onConnectionLost();
            }
            super.onConnectionStateChange(gatt, status, newState);
        } else {
            FileLogger.logDetailed("Connected.");
            super.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Handles only successful writes to the notify characteristic's descriptor. Enabling sends
        // the settings frame; disabling stops the watchdog and turns off status notifications,
        // whose confirmation disconnects in the base class. Anything else goes to the base
        // handler.
        if (status == BluetoothGatt.GATT_SUCCESS && descriptor.getCharacteristic().getUuid().equals(notifyUuid)) {
            if (descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                sendSettings(gatt);
                return;
            }
            if (descriptor.getValue().equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                handler.removeCallbacks(disconnectTask);
                disableNotifications(gatt);
                return;
            }
        }
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    protected void setNotification(BluetoothGatt gatt, boolean value) {
        // Uses the service chosen during discovery, either primary or fallback, whereas setNotify
        // always looks up serviceUuid.
        BluetoothGattDescriptor clientConfig = service.getCharacteristic(notifyUuid).getDescriptor(clientConfigUuid);
        gatt.setCharacteristicNotification(clientConfig.getCharacteristic(), value);
        if (value) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        gatt.writeDescriptor(clientConfig);
    }

    protected void sendSettings(final BluetoothGatt gatt) {
        // Frame layout: bytes 0–5 are filled from a constant array, bytes 6–11 hold the address as
        // six bytes, and bytes 12–14 hold the pressure, temperature and battery unit preferences
        // as single bytes.
        byte[] value = new byte[15];
        System.arraycopy(new byte[]{}, 0, value, 0, 6);
        // hexToBytes on the address must yield at least six bytes.
        System.arraycopy(BluetoothScanner.hexToBytes(address), 0, value, 6, 6);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(FoboApplication.getContext());
        // The unit preferences are stored as strings and parsed; a non-numeric value throws
        // NumberFormatException.
        int pressureUnit = Integer.valueOf(prefs
                .getString("preference_key_pressure_unit", "0"));
        int temperatureUnit = Integer.valueOf(prefs.getString(
                "preference_key_temperature_unit", "0"));
        int batteryUnit = Integer.valueOf(prefs.getString(
                "preference_key_battery_unit", "0"));
        value[12] = (byte) pressureUnit;
        value[13] = (byte) temperatureUnit;
        value[14] = (byte) batteryUnit;
        Log.i("Command write", BluetoothScanner.bytesToHex(value));
        writeDelayed(gatt, service.getCharacteristic(notifyUuid), value);
    }

    /**
     * Builds the axle settings message from the stored document for this address and sends it in
     * 16-byte chunks; nothing is sent if either the axle map or the device id is missing.
     */
    protected void sendAxleSettings(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(notifyUuid);
        Document document = DatabaseHelper.getDocument(address);
        Map<String, Object> axles = (Map<String, Object>) document.getProperty("axleSettings");
        String deviceId = (String) document.getProperty("");
        if (axles != null && deviceId != null) {
            int axleCount = axles.size();
            // Message: the marker bytes 0x21 0x01, the total length little-endian, a 6-byte device
            // id and a 4-byte axle bitmask, then 16 bytes per axle. Two axles give 2*16+14 = 46
            // bytes.
            byte[] value = new byte[axleCount * 16 + 14];
            int settingsLength = value.length;
            value[0] = 0x21;
            value[1] = 1;
            value[2] = (byte) (settingsLength & 0xFF);
            value[3] = (byte) ((settingsLength >>> 8) & 0xFF);
            // set device id
            System.arraycopy(BluetoothScanner.hexToBytes(deviceId), 0, value, 4, 6);
            // calculate flags
            int flags = 0;
            // One bit per axle, starting from the lowest: three axles give 0b111 = 7.
            for (int i = 0; i < axleCount; i++) {
                flags |= 1 << i;
            }
            value[10] = (byte) (flags & 0xFF);
            value[11] = (byte) ((flags >>> 8) & 0xFF);
            value[12] = (byte) ((flags >>> 16) & 0xFF);
            value[13] = (byte) ((flags >>> 24) & 0xFF);

            // Axles are looked up by the string keys "1" to axleCount, so the keys must be
            // consecutive, and min, max and rec must be Integers for the casts.
            for (int i = 1; i <= axleCount; i++) {
                byte[] axleSetting = new byte[16];
                Map<String, Object> axle = (Map<String, Object>) axles.get(String.valueOf(i));
                int low = (int) axle.get("min");
                int high = (int) axle.get("max");
                int targetPsi = (int) axle.get("rec");
                // Alert 3 low starts at 85% of rec; if that reaches the minimum, it drops to 95%
                // of the minimum, with a floor of 35. For rec 100 and min 70, 85 becomes
                // round(66.5) = 67.
                int alert3LowPressure = (int) Math.round(0.85 * targetPsi);
                if (alert3LowPressure >= low)
                    alert3LowPressure =   (int) (Math.round(0.95 * low));
                if (alert3LowPressure < 35) {
                    alert3LowPressure = 35;
                }
                // Alert 3 high works the same way above the maximum and is capped at 1293: rec 100
                // and max 120 give 135, which is kept.
                int alert3HighPressure = (int) Math.round(1.35 * targetPsi);
                if (alert3HighPressure <= high)
                    alert3HighPressure =  (int) Math.round(1.05 * high);
                if (alert3HighPressure > 1293) {
                    alert3HighPressure = 1293;
                }
                // Alert 2 limits sit beyond alert 3: 75% and 145% of rec, moved 5% past alert 3
                // when they do not already exceed it, and bounded by 31 and 1296. With alert 3 low
                // at 67, 75 becomes round(63.65) = 64.
                int alert2LowPressure = (int) Math.round(0.75 * targetPsi);
                if (alert2LowPressure >= alert3LowPressure)
                    alert2LowPressure = (int) Math.round(0.95 * alert3LowPressure);
                if (alert2LowPressure < 31) {
                    alert2LowPressure = 31;
                }
                int alert2HighPressure = (int) Math.round(1.45 * targetPsi);
                if (alert2HighPressure <= alert3HighPressure)
                    alert2HighPressure = (int) Math.round(1.05 * alert3HighPressure);
                if (alert2HighPressure > 1296) {
                    alert2HighPressure = 1296;
                }
                // The zero-pressure alert preference is read for each axle and written as a 4-byte
                // little-endian flag.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FoboApplication.getContext());
                boolean alertAtZero = prefs.getBoolean("preference_key_alert_at_zero_pressure", false);
                int alertAtZeroFlag = alertAtZero ? 1 : 0;
                // Each field is a little-endian 16-bit value at a fixed offset in the 16-byte
                // block.
                axleSetting[0] = (byte) (low & 0xFF);// min
                axleSetting[1] = (byte) ((low >>> 8) & 0xFF);
                axleSetting[2] = (byte) (high & 0xFF);// max
                axleSetting[3] = (byte) ((high >>> 8) & 0xFF);
                axleSetting[4] = (byte) (alert3LowPressure & 0xFF);// alert 3 low pressure
                axleSetting[5] = (byte) ((alert3LowPressure >>> 8) & 0xFF);
                axleSetting[6] = (byte) (alert3HighPressure & 0xFF);// alert 3 high pressure
                axleSetting[7] = (byte) ((alert3HighPressure >>> 8) & 0xFF);
                axleSetting[8] = (byte) (alert2LowPressure & 0xFF);// alert 2 low pressure
                axleSetting[9] = (byte) ((alert2LowPressure >>> 8) & 0xFF);
                axleSetting[10] = (byte) (alert2HighPressure & 0xFF);// alert 2 high pressure
                axleSetting[11] = (byte) ((alert2HighPressure >>> 8) & 0xFF);
                axleSetting[12] = (byte) (alertAtZeroFlag & 0xFF);// alert at zero pressure
                axleSetting[13] = (byte) ((alertAtZeroFlag >>> 8) & 0xFF);
                axleSetting[14] = (byte) ((alertAtZeroFlag >>> 16) & 0xFF);
                axleSetting[15] = (byte) ((alertAtZeroFlag >>> 24) & 0xFF);
                // Axle i starts at byte 14+(i-1)*16, straight after the header.
                System.arraycopy(axleSetting, 0, value, 14 + (i - 1) * 16, 16);
            }

            // Split into packets of 14 data bytes behind a sequence/count header, the same format
            // as incoming packets. 46 bytes give 4 chunks, and the last carries 4 bytes
            // zero-padded to 16.
            int chunks = (int) Math.ceil((double) value.length / 14);
            for (int i = 1; i <= chunks; i++) {
                byte[] chunk = new byte[16];
                chunk[0] = (byte) (i & 0xFF);
                chunk[1] = (byte) (chunks & 0xFF);
                if (i != chunks) {
                    System.arraycopy(value, (i - 1) * 14, chunk, 2, 14);
                } else {
                    System.arraycopy(value, (i - 1) * 14, chunk, 2, value.length - (i - 1) * 14);
                }
                pendingWrites.addLast(chunk);
                Log.i("Bluetooth write", BluetoothScanner.bytesToHex(chunk));
            }
            // The first chunk is written now; the rest are sent from onCharacteristicWrite.
            characteristic.setValue(pendingWrites.removeFirst());
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Sends the stored name, NUL-terminated and cut to at most 10 characters plus the NUL, after a
     * constant header.
     */
    protected void sendName(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        Document document = DatabaseHelper.getDocument(address);
        String name = ((String) document.getProperty("name"));
        // The terminator is added before measuring, so a 10-character name gives len 11 and is
        // kept whole, while longer names are cut to 10.
        name += (char) 0x00;
        int len = name.length();
        if (len > 11) {
            name = name.substring(0, 10) + (char) 0x00;
            len = 11;
        }

        byte[] header = new byte[]{};
        // getBytes uses the platform default charset, so characters outside ASCII can take more
        // than one byte each.
        byte[] nameBytes = name.getBytes();
        byte[] value = new byte[header.length + nameBytes.length];
        System.arraycopy(header, 0, value, 0, header.length);
        System.arraycopy(nameBytes, 0, value, header.length, nameBytes.length);
        // Values over 16 bytes go in two writes: the first 16 bytes as they are, then the rest
        // behind 0x02 0x02, which in the packet format above reads as sequence 2 of 2.
        if (value.length > 16) {
            byte[] part1 = new byte[16];
            System.arraycopy(value, 0, part1, 0, 16);
            Log.i("Install", BluetoothScanner.bytesToHex(part1));
            pendingWrites.addLast(part1);
            byte[] part2 = new byte[value.length - 16 + 2];
            part2[0] = 0x02;
            part2[1] = 0x02;
            System.arraycopy(value, 16, part2, 2, value.length - 16);
            Log.i("Install", BluetoothScanner.bytesToHex(part2));
            pendingWrites.addLast(part2);
            characteristic.setValue(pendingWrites.removeFirst());
            gatt.writeCharacteristic(characteristic);
        } else {
            // A short value goes through the 50 ms delayed write instead of the queue.
            writeDelayed(gatt, characteristic, value);
            Log.i("Bluetooth write", BluetoothScanner.bytesToHex(value));
        }
    }

    /**
     * Replies with a zero-length write after the 50 ms delay.
     */
    protected void sendEmptyCommand(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        writeDelayed(gatt, characteristic, new byte[]{});
    }

    /**
     * onDeviceReady follows status 16, onSyncComplete follows the finishing command, and
     * onConnectionLost follows error statuses 133 and 19 or a disconnect before completion.
     */
    public interface ForceSyncListener {
        public void onDeviceReady(String serial);

        public void onSyncComplete();

        public void onConnectionLost();
    }
}
