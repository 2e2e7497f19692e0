/*
 * Relays adapter on and off broadcasts to whichever BluetoothScanService is running, reaching it
 * through its static instance instead of the Context, so the receiver keeps no state of its own.
 */
package com.norrarix.foboultra.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrarix.foboultra.services.BluetoothScanService;

/**
 * Registered by BluetoothScanService for BluetoothAdapter.ACTION_STATE_CHANGED: Bluetooth off
 * pauses the service's scan, Bluetooth on resumes it.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The instance is read when the broadcast arrives; if it is null the broadcast is dropped,
        // and nothing is kept for a service started later.
        BluetoothScanService service = BluetoothScanService.instance;
        if (service == null) {
            return;
        }
        // A missing extra gives ERROR, which matches neither branch, and the turning-on and
        // turning-off states are ignored too.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_OFF) {
            service.pauseScan();
        } else if (state == BluetoothAdapter.STATE_ON) {
            service.resumeScan();
        }
    }
}
