/*
 * Reacts to BLE scan results from BluetoothScanner by connecting to in-car units and running one
 * of three GATT sessions, chosen by the reported mode. One lazily built listener is registered on
 * start and resume and removed on pause and destroy, so the scanner always sees the same object.
 * Mode 0 runs one sync at a time under syncInProgress. Every session ends by calling resumeScan,
 * which clears that flag and registers the listener again. A receiver for Bluetooth adapter state
 * changes stays registered while the service runs.
 */
package com.norrarix.foboultra.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.couchbase.lite.Document;
import com.norrarix.foboultra.receivers.BluetoothStateReceiver;
import com.norrarix.foboultra.ble.BluetoothScanner;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.gatt.ForceSyncGattCallback;
import com.norrarix.foboultra.gatt.SensorSyncSession;
import com.norrarix.foboultra.gatt.TrailerSyncCallback;

public class BluetoothScanService extends Service {

    public static BluetoothScanService instance;
    /**
     * Static and created once in getScanListener, so removeListener is handed the same instance
     * that setListener added.
     */
    private static BluetoothScanner.DeviceMatcher scanListener;
    private static BluetoothStateReceiver stateReceiver;
    /**
     * Set when a mode-0 sync starts and cleared only in resumeScan. Modes 6 and 8 neither check
     * nor set it.
     */
    private boolean syncInProgress = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Bluetooth", "Service started.");
        instance = this;
        BluetoothScanner.setListener(getScanListener());
        // The static null check stops repeated starts from registering a second receiver.
        // onDestroy unregisters it and resets it to null so the next start registers again.
        if (stateReceiver == null) {
            stateReceiver = new BluetoothStateReceiver();
            registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("Bluetooth", "Service destroyed.");
        BluetoothScanner.removeListener(getScanListener());
        unregisterReceiver(stateReceiver);
        stateReceiver = null;
        super.onDestroy();
    }

    /**
     * Detaches the listener so no new sessions start; resumeScan attaches it again.
     */
    public void pauseScan(){
        Log.i("Bluetooth", "Service paused.");
        BluetoothScanner.removeListener(getScanListener());
    }

    public void resumeScan(){
        syncInProgress = false;
        Log.i("Bluetooth", "Service resumed.");
        BluetoothScanner.setListener(getScanListener());
    }

    /**
     * onDeviceFound returns true when it has started a GATT connection and false when it ignored
     * the device. A result with skip set, or with a mode other than 0, 6 or 8, is ignored.
     */
    public BluetoothScanner.DeviceMatcher getScanListener(){
        if(scanListener ==null){
            scanListener = new BluetoothScanner.DeviceMatcher() {
                @Override
                public boolean onDeviceFound(final BluetoothDevice device, final String bluetoothName, final String bda, boolean skip, boolean mainUnit, final int mode) {
                    Log.i("Bluetooth", "Is fresh? " + skip + ", mode? " + mode);

                    // In mode 0 the unit must already have a local document with a "type"
                    // property. The flag is set only after those checks pass, so an unknown unit
                    // never blocks later syncs.
                    if (!skip && mode == 0 && !syncInProgress) {
                        Log.i("Bluetooth", "Syncing main unit found. " + bluetoothName + ", " + bda + ", " + skip + ", " + mainUnit + ", " + mode);

                        String savedSecret;
                        Document incarDocument = DatabaseHelper.getDocument(bda);
                        if (incarDocument == null){
                            return false;
                        }

                        if (incarDocument.getProperty("type") == null){
                            return false;
                        }
                        syncInProgress = true;

                        Object savedOwner = incarDocument.getProperty("owner");
                        boolean ownedByOtherUser = !savedOwner.equals(Session.getEmail());

                        // Units owned by another account are opened with the default device key
                        savedSecret = ownedByOtherUser ? "YOUR_DEFAULT_DEVICE_KEY" : Session.getSecretKey();

                        TrailerSyncCallback trailerSyncCallback = new TrailerSyncCallback(bluetoothName, bda, savedSecret, new TrailerSyncCallback.SyncListener() {
                            @Override
                            public void onDeviceReady(String name) {

                            }

                            @Override
                            public void onDisconnected() {
                                Log.i("Bluetooth", "Sync failed.");
                                // On disconnect the address goes to
                                // BluetoothScanner.addPendingAddress, and scanning resumes.
                                BluetoothScanner.addPendingAddress(bda);
                                resumeScan();
                            }

                            @Override
                            public void onSynced() {
                                Log.i("Bluetooth", "Sync complete.");
                                // After a successful sync the local database is pushed once, then
                                // scanning resumes for the next unit.
                                DatabaseHelper.pushOnce(null);
                                resumeScan();
                            }
                        });

                        // autoConnect false asks for a direct connection. From here the callback
                        // object drives the session and reports back through the listener.
                        device.connectGatt(BluetoothScanService.this, false, trailerSyncCallback);

                        return true;
                    }

                    else if (!skip && mode == 6) {
                        Log.i("Bluetooth", "Syncing main unit found. " + bluetoothName + ", " + bda + ", " + skip + ", " + mainUnit + ", " + mode);


                        String savedSecret;
                        Document incarDocument = DatabaseHelper.getDocument(bda);
                        if (incarDocument.getProperty("type") == null){
                            return false;
                        }
                        Object savedOwner = incarDocument.getProperty("owner");
                        boolean ownedByOtherUser = !savedOwner.equals(Session.getEmail());

                        savedSecret = ownedByOtherUser? "YOUR_DEFAULT_DEVICE_KEY": Session.getSecretKey();

                        ForceSyncGattCallback callback = new ForceSyncGattCallback(bluetoothName, bda, savedSecret, new ForceSyncGattCallback.ForceSyncListener() {
                            @Override
                            public void onDeviceReady(String name) {

                            }

                            @Override
                            public void onConnectionLost() {
                                Log.i("Bluetooth", "Sync failed.");
                                // On connection loss the address goes to markConfirmed, not back
                                // to the pending list as in mode 0.
                                BluetoothScanner.markConfirmed(bda);
                                BluetoothScanner.markConfirmed(bda);
                                resumeScan();
                            }

                            @Override
                            public void onSyncComplete() {
                                Log.i("Bluetooth", "Sync complete.");
                                DatabaseHelper.pushOnce(null);
                                resumeScan();
                            }
                        });

                        device.connectGatt(BluetoothScanService.this, false, callback);
                        return true;
                    }

                    else if(!skip && mode == 8){
                        Log.i("Bluetooth", "Write settings main unit found. " + bluetoothName + ", " + bda + ", " + skip + ", " + mainUnit + ", " + mode);


                        String savedSecret;
                        Document incarDocument = DatabaseHelper.getDocument(bda);
                        if (incarDocument.getProperty("type") == null){
                            return false;
                        }
                        Object savedOwner = incarDocument.getProperty("owner");
                        boolean ownedByOtherUser = !savedOwner.equals(Session.getEmail());

                        savedSecret = ownedByOtherUser? "YOUR_DEFAULT_DEVICE_KEY": Session.getSecretKey();

                        SensorSyncSession syncSession = new SensorSyncSession(bluetoothName, bda, savedSecret, new SensorSyncSession.Callback() {
                            @Override
                            public void onSensorsReady(String name) {

                            }

                            @Override
                            public void onDisconnect() {
                                Log.i("Bluetooth", "Sync failed.");
                                BluetoothScanner.markConfirmed(bda);
                                resumeScan();
                            }

                            @Override
                            public void onError() {
                                Log.i("Bluetooth", "Sync complete.");
                                BluetoothScanner.notifyListener(bda);
                                DatabaseHelper.pushOnce(null);
                                resumeScan();
                            }
                        });
                        // Connects the same way as the other modes; the session object receives
                        // all GATT events.
                        device.connectGatt(BluetoothScanService.this, false, syncSession);
                        return true;
                    }
                    else return false;
                }
            };
        }
        return scanListener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
