/*
 * Drives a short probe exchange over a GATT connection, reacting to status notifications and
 * connection changes. Status 0x10 tells the listener the probe is ready and writes an encrypted
 * empty payload to the probe command characteristic, which also sets syncComplete. At the next
 * disconnect, syncComplete picks onFinished over onDisconnected, and failureReported keeps
 * onDisconnected from firing twice for one failure.
 */
package com.norrarix.foboultra.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.norrarix.foboultra.ble.AesCipher;

/**
 * ProbeGattCallback class handles probe communication
 *
 * Simple callback that:
 * - Handles status 16 (Ready) -> sends the probe command
 * - Ignores status 11
 * - Handles status 12 -> reports a disconnect and disables notifications
 */
public class ProbeGattCallback extends BaseGattCallback {

    /**
     * Listener interface for probe events
     */
    public interface ProbeListener {
        void onReady(String serial);
        void onFinished();
        void onDisconnected();
    }

    protected ProbeListener probeListener;

    public ProbeGattCallback(String serial, String pinCode, ProbeListener probeListener) {
        super();
        this.serial = serial;
        this.probeListener = probeListener;
        this.pinCode = pinCode;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(statusUuid)) {
            int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // 0x10 is hex 16 while 11 and 12 are decimal; any other status falls through to the
            // base class handler.
            switch (status) {
                case 0x10 -> {
                    // Ready - send probe command
                    probeListener.onReady(serial);
                    sendProbe(gatt);
                    return;
                }
                case 11 -> {
                    // No action
                    return;
                }
                case 12 -> {
                    // Disconnect
                    probeListener.onDisconnected();
                    // Set here so the disconnect that follows does not report onDisconnected a
                    // second time.
                    failureReported = true;
                    disableNotifications(gatt);
                    handler.removeCallbacks(disconnectTask);
                    return;
                }
            }
        }
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Status 133 closes at once and reports a disconnect, but clears failureReported, so a
        // later disconnect event can still report.
        if (status == 133) {
            gatt.close();
            probeListener.onDisconnected();
            failureReported = false;
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED || status == 19) {
            // Disconnected
            if (syncComplete) {
                handler.removeCallbacks(disconnectTask);
                probeListener.onFinished();
            } else if (!failureReported) {
                probeListener.onDisconnected();
                failureReported = true;
            }
            gatt.close();
        } else {
            super.onConnectionStateChange(gatt, status, newState);
        }
    }

    private void sendProbe(BluetoothGatt gatt) {
        // Mark the probe as sent
        syncComplete = true;
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(probeCommandUuid);
        byte[] payload = AesCipher.encrypt(sessionKey, null, null, emptyPayload);
        writeDelayed(gatt, characteristic, payload);
    }

    // Empty payload constant
    private static final byte[] emptyPayload = new byte[0];

    // Flag to prevent duplicate failure callbacks
    private boolean failureReported = false;
}
