/*
 * Runs an authentication handshake with a Bluetooth LE peripheral through the Android GATT
 * callbacks, with each step started by the result of the one before. A successful connection
 * starts service discovery and arms a 20-second disconnect watchdog. Discovery enables
 * notifications on the status characteristic, and the confirmed descriptor write triggers a read
 * of the challenge characteristic. The decrypted challenge becomes the session key, which encrypts
 * the PIN and then the serial. Status notifications choose the next write, and status 16 cancels
 * the watchdog, reports the serial and disables notifications, whose confirmation disconnects.
 * Subclasses reuse the shared gatt, service, key and handler fields and fall back to these
 * handlers through super.
 */
package com.norrarix.foboultra.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norrarix.foboultra.ble.AesCipher;
import com.norrarix.foboultra.ble.BluetoothScanner;

import java.util.UUID;

/**
 * Keeps the state of one connection in protected fields so subclasses can override each callback
 * and still delegate to the handshake here.
 */
public class BaseGattCallback extends BluetoothGattCallback {

    /**
     * Single zero byte written to the init characteristic when the status notification reports 0.
     */
    protected static final byte[] zeroValue = new byte[]{0};
    public static final UUID serviceUuid = UUID.fromString("");
    public static final UUID altServiceUuid = UUID.fromString("");
    public static final UUID primaryServiceUuid = UUID.fromString("");
    public static final UUID fallbackServiceUuid = UUID.fromString("");
    protected static final UUID cmdWriteUuid = UUID.fromString("");
    protected static final UUID statusUuid = UUID.fromString("");
    protected static final UUID authWriteUuid = UUID.fromString("");
    protected static final UUID challengeUuid = UUID.fromString("");
    protected static final UUID probeCommandUuid = UUID.fromString("");
    protected static final UUID firmwareServiceUuid = UUID.fromString("");
    protected static final UUID firmwareVersionUuid = UUID.fromString("");
    protected static final UUID initUuid = UUID.fromString("");
    protected static final UUID notifyUuid = UUID.fromString("");
    protected static final UUID clientConfigUuid = UUID.fromString("");
    public interface StatusListener {
        public void onAuthenticated(String serialNumber);
    }
    protected StatusListener listener;
    protected byte[] sessionKey;
    protected String serial;
    protected String pinCode;
    protected BluetoothGatt gatt;
    protected BluetoothGattService service;
    /**
     * Posted on connect as a watchdog and removed on successful authentication, abort or explicit
     * disconnect, so it fires only if the exchange stalls.
     */
    protected Runnable disconnectTask = new Runnable() {
        @Override
        public void run() {
            Log.i("Disconnect runnable", "Running");
            disconnect();
        }
    };
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs this callback, and that thread must have one.
     */
    protected Handler handler = new Handler();
    /**
     * Never set in this class; subclasses set it when their exchange finishes so that the
     * following disconnect is not treated as a loss.
     */
    protected boolean syncComplete = false;

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only the status characteristic is handled here; its first byte, read unsigned, selects
        // the next step, and values without a case are ignored.
        if (characteristic.getUuid().equals(statusUuid)) {
            Integer status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            switch (status) {
                case 0:
                    BluetoothGattService fboService = gatt.getService(serviceUuid);
                    BluetoothGattCharacteristic writeCharacteristic = fboService.getCharacteristic(initUuid);
                    writeDelayed(gatt, writeCharacteristic, zeroValue);
                    break;
                // Statuses 7 and 8 both answer with the serial encrypted under the session key
                // from the challenge read, so sessionKey and serial must already be set.
                case 7:
                    fboService = gatt.getService(serviceUuid);
                    writeCharacteristic = fboService.getCharacteristic(cmdWriteUuid);
                    writeDelayed(gatt, writeCharacteristic, AesCipher.encrypt(sessionKey, null, null, serial.getBytes()));
                    break;
                case 8:
                    fboService = gatt.getService(serviceUuid);
                    writeCharacteristic = fboService.getCharacteristic(cmdWriteUuid);
                    writeDelayed(gatt, writeCharacteristic, AesCipher.encrypt(sessionKey, null, null, serial.getBytes()));
                    break;
                // The watchdog is cancelled before notifications are turned off, and the disable
                // confirmation in onDescriptorWrite then disconnects.
                case 16:
                    handler.removeCallbacks(disconnectTask);
                    listener.onAuthenticated(serial);
                    disableNotifications(gatt);
                    break;
            }
        } else
            super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only a successful challenge read is handled; the PIN written back is encrypted with the
        // key just derived, and that write should prompt the next status notification.
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(challengeUuid)) {
            sessionKey = AesCipher.decrypt(null, null, null, characteristic.getValue());
            BluetoothGattService service = gatt.getService(serviceUuid);
            BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(authWriteUuid);
            writeDelayed(gatt, writeCharacteristic, AesCipher.encrypt(sessionKey, null, null, pinCode.getBytes()));
        } else {
            super.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.e("ConnectionStateChange ", "FoboGATTCALLBACK" + newState+"Status: "+status);
        // With a success status, both connecting and disconnecting return early; any error status
        // closes the client but leaves the stored gatt field as it is.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                this.gatt = gatt;
                // requestConnectionPriority exists only from API 21.
                if (Build.VERSION.SDK_INT >= 21) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                gatt.discoverServices();
                // Removing before posting leaves a single pending watchdog if the link connects
                // again.
                handler.removeCallbacks(disconnectTask);
                handler.postDelayed(disconnectTask, 20000);
                return;
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // The field is cleared so that disconnect and abort become no-ops afterwards.
                gatt.close();
                this.gatt = null;
                return;
            }
        } else {
            gatt.close();
        }
        super.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // On success only status-descriptor writes matter: enabling leads to reading the
        // challenge, and disabling leads to disconnecting.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (descriptor.getCharacteristic().getUuid().equals(statusUuid)) {
                if (descriptor.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    readCharacteristic(gatt, gatt.getService(serviceUuid).getCharacteristic(challengeUuid));
                } else if (descriptor.getValue().equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    gatt.disconnect();
                }
            }
        } else if (descriptor.getValue().equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            handler.removeCallbacks(disconnectTask);
            gatt.disconnect();
        } else {
            handler.removeCallbacks(disconnectTask);
            disableNotifications(gatt);
        }
    }

    protected void disableNotifications(BluetoothGatt gatt) {
        if (gatt != null) {
            setNotify(gatt, false);
        }
    }

    /**
     * Stops the watchdog and disables notifications, leaving the descriptor-write callback to
     * disconnect; does nothing once gatt is null.
     */
    public void abort() {
        if (gatt != null) {
            handler.removeCallbacks(disconnectTask);
            disableNotifications(gatt);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.i("Bluetooth on write", characteristic.getUuid().toString() + " : " + BluetoothScanner.bytesToHex(characteristic.getValue()));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The chosen service is stored for subclasses, but setNotify always uses the status
        // characteristic of serviceUuid, whichever service was chosen.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (gatt.getService(primaryServiceUuid)!=null){
                service = gatt.getService(primaryServiceUuid);
            }else{
                service = gatt.getService(fallbackServiceUuid);
            }
            setNotify(gatt, true);
        } else {
            super.onServicesDiscovered(gatt, status);
        }
    }

    /**
     * Only asks the stack to disconnect; closing happens in onConnectionStateChange when the
     * disconnected state arrives.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            handler.removeCallbacks(disconnectTask);
        }
    }

    /**
     * Notifications need both the local setCharacteristicNotification call and a write of the
     * client configuration descriptor; the result of that write arrives in onDescriptorWrite.
     */
    protected void setNotify(BluetoothGatt gatt, boolean value) {
        BluetoothGattDescriptor clientConfig = gatt.getService(serviceUuid).getCharacteristic(statusUuid).getDescriptor(clientConfigUuid);
        gatt.setCharacteristicNotification(clientConfig.getCharacteristic(), value);
        if (value) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        gatt.writeDescriptor(clientConfig);
    }

    protected void readCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        gatt.readCharacteristic(characteristic);
    }

    /**
     * Each write is deferred by 50 ms on the main looper, so it runs after the current callback
     * has returned, and this method returns before the write is issued.
     */
    protected void writeDelayed(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] data) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("Bluetooth write", BluetoothScanner.bytesToHex(data));
                characteristic.setValue(data);
                gatt.writeCharacteristic(characteristic);
            }
        }, 50);
    }
}
