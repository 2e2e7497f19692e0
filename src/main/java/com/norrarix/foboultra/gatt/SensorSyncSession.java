/*
 * Runs one Bluetooth sync with a tyre-sensor gateway and the trailers hooked to it, and stores
 * what it reports in Incar and Sensor records. The chain starts when the status characteristic
 * reports 16: notifications are enabled, the descriptor write triggers a firmware read, and the
 * read triggers the first data request. Notifications arrive as numbered packets, which
 * onCharacteristicChanged joins in the shared commandId and payload fields before passing them to
 * a handler chosen by the two-byte id. Handlers fill sensorsByAddress, repeaters and
 * trailerAddresses, and saveAndFinish later saves from them. Multi-packet writes go through
 * writeQueue: the first packet is written directly and each onCharacteristicWrite sends the next
 * one.
 */
package com.norrarix.foboultra.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.models.Incar;
import com.norrarix.foboultra.models.Sensor;
import com.norrarix.foboultra.ble.AlertCalculator;
import com.norrarix.foboultra.ble.BluetoothScanner;
import com.norrarix.foboultra.ble.FileLogger;
import com.norrarix.foboultra.ble.LocationTracker;
import com.norrarix.foboultra.ble.NotificationHelper;
import com.norrarix.foboultra.ble.Session;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends the base GATT callback and handles only the status, notify and firmware characteristics
 * itself, passing other events up.
 */
public class SensorSyncSession extends BaseGattCallback
{
    /**
     * Receives the disconnect, sensors-ready and error events.
     */
    private Callback callback;

    /**
     * Sensors listed in hooked-sensor payloads, keyed by hex address. handleSensorData looks
     * sensors up here and saveAndFinish saves every entry, so removing an entry keeps that sensor
     * from being saved.
     */
    private Map<String,Sensor> sensorsByAddress;

    private Incar cluster;
    /**
     * Hooked records that already existed before this sync. checkMissingTrailers reads it by the
     * index it finds in trailerAddresses.
     */
    private List<Incar> repeaters;
    private String deviceAddress;
    /**
     * The gateway's own hex address first, then each repeater address in payload order.
     */
    private List<String> trailerAddresses;

    /**
     * Seconds since the epoch at construction, written as lastSeen on every record this sync
     * updates.
     */
    private long startTime;
    private Location location;
    /**
     * Counts hooked-sensor payloads. When it reaches expectedRepeaters, repeater data is
     * requested.
     */
    private int processedHooks;
    private int expectedRepeaters;
    /**
     * Counts sensor-data payloads against the count from the last sensor-count payload.
     */
    private int processedSensors;
    private int expectedSensors;

    /**
     * Set from the firmware read. While true, the sensor-count and sensor-data handlers do not
     * call saveAndFinish.
     */
    private boolean firmwareReady;

    /**
     * Two-byte command id from the first packet of a message, kept while the continuation packets
     * arrive.
     */
    private byte[] commandId;
    /**
     * Payload buffer sized by the first packet and filled in by later packets.
     */
    private byte[] payload;

    /**
     * Packets still waiting to be written. onCharacteristicWrite drains it one packet per
     * completed write.
     */
    private ArrayDeque<byte[]> writeQueue;

    /**
     * Selects the axle-settings target: 0 is the cluster, n is repeaters[n-1]. Each
     * sendAxleSettings call that reaches a target moves it forward.
     */
    private int axleIndex;

    public SensorSyncSession(String serial, String deviceAddress, String pinCode, Callback callback)
    {
        this.serial = serial;
        this.callback = callback;
        this.deviceAddress = deviceAddress;

        this.trailerAddresses = new ArrayList<>();
        this.repeaters = new ArrayList<>();

        // Milliseconds divided by 1000 give whole seconds, for example 5,250 ms gives 5.
        this.startTime = new Date().getTime() / 1000;

        this.axleIndex = 0;

        // Try and get cluster from current account
        this.cluster = Session.getCurrentAccount().getIncar(deviceAddress);

        // A device that is not in the current account is opened directly by its address.
        if (this.cluster == null)
        {
            this.cluster = Incar.open(deviceAddress);
        }

        this.firmwareReady = false;

        // Get the last known location, if there is one.
        this.location = LocationTracker.getLastLocation();
        this.sensorsByAddress = new HashMap<>();

        this.writeQueue = new ArrayDeque<>();

        this.pinCode = pinCode;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // A first status byte of 16 starts the sync. Any other value falls through to the base
        // class at the end.
        if (characteristic.getUuid().equals(statusUuid))
        {
            int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (status == 16) {
                setNotification(gatt, true);
                callback.onSensorsReady(this.serial);
                return;
            }
        }
        else if (characteristic.getUuid().equals(notifyUuid))
        {
            FileLogger.logDetailed("Change," + BluetoothScanner.bytesToHex(characteristic.getValue()));
            byte[] value = characteristic.getValue();

            // Packets of two bytes or fewer carry only a header, so there is nothing to store.
            if (value.length <= 2)
            {
                return;
            }

            Log.i("Command Receive", BluetoothScanner.bytesToHex(value));

            // The first packet carries the command id and payload size, later packets carry 14 payload bytes each.
            int packetNumber = value[0] & 0xFF;
            int packetsTotal = value[1] & 0xFF;
            if (packetNumber == 1)
            {
                // A first packet needs six header bytes: the number, the total, two id bytes and
                // two size bytes.
                if (value.length < 6)
                {
                    return;
                }

                this.commandId = Arrays.copyOfRange(value, 2, 4);

                // The payload size is little-endian: bytes 0x1E,0x00 give 30.
                int payloadSize = (value[4] & 0xFF) + ((value[5] & 0xFF) << 8);

                this.payload = new byte[payloadSize];
                // Copies no more than the payload size. A 16-byte first packet holds 10 payload
                // bytes, at offsets 0 to 9.
                System.arraycopy(value, 6, this.payload, 0, Math.min(value.length - 6, payloadSize));
            }
            else
            {
                // Drops packet number 0, and any continuation that arrives before a first packet.
                if (packetNumber < 2 || this.payload == null)
                {
                    return;
                }

                // Continuation packets start after the 10 bytes held by the first packet. Packet 2
                // writes at offset 10 and packet 3 at offset 24, each carrying up to 14 bytes.
                int offset = 10 + ((packetNumber - 2) * 14);
                // A packet number that would start past the end of the buffer is ignored.
                if (offset > this.payload.length)
                {
                    return;
                }

                // The copy is capped at the buffer end. With a size of 30, packet 3 copies only
                // the 6 remaining bytes.
                System.arraycopy(value, 2, this.payload, offset, Math.min(value.length - 2, this.payload.length - offset));
            }

            // Dispatch happens once the packet whose number equals the total has arrived. Earlier
            // packets only fill the buffer.
            if (packetNumber == packetsTotal && this.commandId != null && this.payload != null)
            {
                Log.i("Command id", BluetoothScanner.bytesToHex(this.commandId));
                Log.i("Command payload", BluetoothScanner.bytesToHex(this.payload));
                // Each id pair picks one step. Some steps reply with a write, others update
                // records from the payload.
                if (this.commandId[0] == 70 && this.commandId[1] == 1)
                {
                    sendAxleSettings(gatt);
                }
                else if (this.commandId[0] == 54 && this.commandId[1] == 32)
                {
                    handleRepeaterList(this.payload);
                }
                else if (this.commandId[0] == 12 && this.commandId[1] == 32) {
                    handleHookedSensors(this.payload);
                }
                else if (this.commandId[0] == 66 && this.commandId[1] == 1) {
                    handleSensorCount(this.payload);
                }
                else if (this.commandId[0] == 4 && this.commandId[1] == 1) {
                    handleSensorData(this.payload);
                }
                else if (this.commandId[0] == 34 && this.commandId[1] == 1)
                {
                    sendNameInstall(gatt, characteristic);
                }
                else if (this.commandId[0] == 80 && this.commandId[1] == 1)
                {
                    checkMissingTrailers(this.payload);
                }
                else if (this.commandId[0] == 18 && this.commandId[1] == 32)
                {
                    sendTemperatureSettings(gatt, characteristic);
                }
                else if (this.commandId[0] == 42 && this.commandId[1] == 1)
                {
                    // This id marks the sync as complete before notifications are switched off,
                    // and onConnectionStateChange branches on that flag.
                    this.syncComplete = true;
                    disableNotifications(gatt);
                }
            }

            return;
        }

        // Only characteristics other than the status and notify ones reach the base handler.
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        FileLogger.logDetailed("Read," + BluetoothScanner.bytesToHex(characteristic.getValue()));
        if (characteristic.getUuid().equals(firmwareVersionUuid))
        {
            // Stores the whole firmware string on the cluster before sensor data is requested.
            this.cluster.setProperty("firmware", characteristic.getStringValue(0));
            this.firmwareReady = characteristic.getStringValue(9).compareToIgnoreCase("") >= 0;
            // The firmware read is what triggers the first data request.
            requestSensorData(gatt);
            return;
        }

        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        FileLogger.logDetailed("Write," + BluetoothScanner.bytesToHex(characteristic.getValue()));
        // While packets are queued, each completed write sends the next one, and the base handler
        // is skipped until the queue is empty.
        if (this.writeQueue.size() > 0)
        {
            // Blocks the callback thread for 200 ms between queued packets.
            SystemClock.sleep(200);
            characteristic.setValue(this.writeQueue.removeFirst());
            gatt.writeCharacteristic(characteristic);
            return;
        }

        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        Log.e("ConnectionStateChange ", "WRITESETTING" + newState + " Status: " + status);
        // These two status codes close the GATT client and report a disconnect without calling the
        // base handler.
        if(status == 133 || status == 19){
            gatt.close();
            this.callback.onDisconnect();
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            // An unfinished sync reports a plain disconnect. After syncComplete, the pending
            // disconnect task is cancelled and onError is reported.
            if (!this.syncComplete)
            {
                this.callback.onDisconnect();
            }
            else
            {
                this.handler.removeCallbacks(this.disconnectTask);
                this.callback.onError();
            }

            super.onConnectionStateChange(gatt, status, newState);

        } else {
            FileLogger.logDetailed("Connected.");
            super.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status)
    {
        // Only successful writes to the notify characteristic's descriptor are handled here.
        // Everything else goes to the base class.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            if (desc.getCharacteristic().getUuid().equals(notifyUuid))
            {
                // Confirmed enabling continues the chain with the firmware read.
                if (desc.getValue().equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                {
                    readFirmware(gatt);
                    return;
                }
                else if (desc.getValue().equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
                {
                    // Confirmed disabling cancels the scheduled disconnect task before
                    // notifications are disabled.
                    handler.removeCallbacks(disconnectTask);
                    disableNotifications(gatt);
                    return;
                }

            }
        }

        super.onDescriptorWrite(gatt, desc, status);
    }

    @Override
    public void disconnect()
    {
        // Tells the callback before the base class disconnects.
        this.callback.onDisconnect();
        super.disconnect();
    }

    /*
     * Polling methods.
     */

    protected void requestSensorData(BluetoothGatt gatt)
    {
        // Writes an empty value to the notify characteristic through writeDelayed to ask for
        // sensor data.
        writeDelayed(gatt, service.getCharacteristic(notifyUuid), new byte[]{});
    }

    protected void requestRepeaterData(BluetoothGatt gatt)
    {
        // Sends the same empty write, here once every expected hook payload has been handled.
        writeDelayed(gatt, service.getCharacteristic(notifyUuid), new byte[]{});
    }

    /*
     * Notification methods.
     */
    protected void setNotification(BluetoothGatt gatt, boolean enable)
    {
        // Uses the notify characteristic's client configuration descriptor.
        BluetoothGattDescriptor desc = this.service.getCharacteristic(notifyUuid).getDescriptor(clientConfigUuid);
        // Local notification delivery is switched first, then the descriptor write tells the
        // device. onDescriptorWrite continues once that write completes.
        gatt.setCharacteristicNotification(desc.getCharacteristic(), enable);

        if (enable)
        {
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        else
        {
            desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        gatt.writeDescriptor(desc);
    }

    private void handleHookedSensors(byte[] data)
    {
        // Payload bytes 1 to 6 hold the hook address. Byte 64 holds the sensor count, and each
        // sensor entry is 9 bytes starting at byte 65.
        byte[] hook = Arrays.copyOfRange(data, 1, 7);
        String hookBda = BluetoothScanner.bytesToHex(hook);

        Incar hookCluster = cluster;

        // A hook other than the gateway itself is opened by its address. Only records that already
        // exist are kept in repeaters and hidden from scanning.
        if (!hookBda.equals(this.deviceAddress))
        {
            Log.i("Hook", "Got hooked repeater " + BluetoothScanner.bytesToHex(hook));
            hookCluster = Incar.open(hookBda);

            if (!hookCluster.isNew())
            {
                BluetoothScanner.suppressDevice(BluetoothScanner.bytesToHex(hook));
                repeaters.add(hookCluster);
            }
        }

        // Builds a copy of the parent's sharees plus its owner, so that adding the owner leaves
        // the parent's stored list unchanged. This becomes hookBy on trailers.
        ArrayList<String> shareesOfParent = this.cluster.getProperty("sharees") == null ? new ArrayList<String>() :
                (ArrayList<String>)((ArrayList<String>)this.cluster.getProperty("sharees")).clone();
        shareesOfParent.add((String)this.cluster.getProperty("owner"));

        // Records with no type get only their parent link. Sensors are read only for typed
        // records.
        if (hookCluster.getProperty("type") != null)
        {
            int sensorCount = data[64] & 0xFF;

            // Starts with every stored sensor. Each one found in the payload is removed from this
            // list, and whatever is left at the end is deleted from the hook.
            List<Sensor> oldSensors = new ArrayList<>(hookCluster.getSensors());
            hookCluster.setProperty("hasError", false);
            hookCluster.setProperty("lastSeen", this.startTime);

            hookCluster.setProperty("syncBy", Session.getEmail());

            // Apply this account's shared axle settings, if any.
            Map shareSettings = (Map)hookCluster.getProperty("shareSettings");
            if (shareSettings != null)
            {
                Map mySettings = (Map)shareSettings.get(Session.getEmail());
                if (mySettings != null)
                {
                    hookCluster.setProperty("axleSettings", mySettings);
                }
            }

            if (!hookBda.equals(this.deviceAddress)) {
                hookCluster.setProperty("parentBda", this.deviceAddress);
                hookCluster.setProperty("hookBy", shareesOfParent);
            }

            Log.i("Command sensor", BluetoothScanner.bytesToHex(hook) + ", " + sensorCount);

            for (int i = 0; i < sensorCount; i++)
            {
                // Entry i starts at 65 + 9*i. For i = 2 this is offset 83: the address is bytes 83
                // to 88, then axle 89, tire 90 and status 91.
                int offset = (i * 9) + 65;
                byte[] bda = Arrays.copyOfRange(data, offset, offset + 6);
                String bdaHex = BluetoothScanner.bytesToHex(bda);

                // A six-byte all-zero address marks an empty slot, which is skipped.
                if (Arrays.equals(bda, new byte[] { 0, 0, 0, 0, 0, 0 }))
                {
                    continue;
                }

                int axleId = data[offset + 6] & 0xFF;
                int tireId = data[offset + 7] & 0xFF;
                int status = data[offset + 8] & 0xFF;

                Log.i("Command sensor", bdaHex + ", " + axleId + ", " + tireId + ", " + status);
                for (Sensor oldSensor : oldSensors)
                {
                    if (bdaHex.equals(oldSensor.getId()))
                    {
                        // The break right after the removal keeps the for-each loop from iterating
                        // a modified list.
                        oldSensors.remove(oldSensor);
                        break;
                    }
                }


                Sensor s = hookCluster.addSensor(bdaHex);
                // New or previously removed sensors get every field set. Existing ones are written
                // only when the hook, axle, tire or status has changed.
                if (s.isNew() || s.getProperty("_removed") != null)
                {
                    s.setProperty("", BluetoothScanner.bytesToHex(hook));
                    s.setProperty("sensorBda", bdaHex);
                    s.setProperty("axleId", axleId);
                    s.setProperty("tireId", tireId);
                    s.setProperty("status", status);
                }
                else
                {
                    if (!s.getProperty("").equals(BluetoothScanner.bytesToHex(hook))
                            || !s.getProperty("axleId").equals(axleId)
                            || !s.getProperty("tireId").equals(tireId)
                            || !s.getProperty("status").equals(status))
                    {
                        s.setProperty("", BluetoothScanner.bytesToHex(hook));
                        s.setProperty("axleId", axleId);
                        s.setProperty("tireId", tireId);
                        s.setProperty("status", status);
                    }
                }

                // Only sensors in this map are updated by sensor data and saved at the end.
                sensorsByAddress.put(bdaHex, s);
            }

            for (Sensor s : oldSensors)
            {
                // Sensors no longer reported are announced as removed, detached from the hook and
                // closed.
                s.notifyRemoved();

                hookCluster.removeSensor(s);
                s.close();
            }
        }
        else
        {
            if (!hookBda.equals(deviceAddress))
            {
                hookCluster.setProperty("parentBda", this.deviceAddress);
                hookCluster.setProperty("hookBy", shareesOfParent);
            }
        }

        processedHooks++;

        // expectedRepeaters counts the gateway too, so one hook payload is expected for each entry
        // in the repeater list.
        if (processedHooks == expectedRepeaters)
        {
            requestRepeaterData(gatt);
        }
    }


    private void handleRepeaterList(byte[] data)
    {
        // Reset first, so the early exit leaves the count at zero.
        this.expectedRepeaters = 0;

        // A first byte of 6 cancels the disconnect task and switches notifications off instead of
        // reading a list.
        if (data[0] == 6)
        {
            this.handler.removeCallbacks(this.disconnectTask);
            disableNotifications(gatt);
            return;
        }

        // The count includes the gateway. For that reason the loop starts at i = 2, and a count of
        // 1 lists no repeaters.
        this.expectedRepeaters = data[1] & 0xFF;
        byte[] slice = new byte[6];

        List<String> bdas = new ArrayList<>();
        // The repeater count includes the gateway itself.
        this.trailerAddresses.add(this.deviceAddress);
        List oldBdas = new ArrayList();
        if (this.expectedRepeaters > 1)
        {
            // Addresses are spaced evenly. With a 26-byte payload and a count of 3, sliceSize is
            // 8, so the addresses start at bytes 10 and 18.
            int sliceSize = (data.length - 2) / this.expectedRepeaters;
            oldBdas = (List)cluster.getProperty("bdas");
            if (oldBdas == null) {
                oldBdas = new ArrayList();
            }
            for (int i = 2; i <= this.expectedRepeaters; i++)
            {
                System.arraycopy(data, (sliceSize * (i - 1)) + 2, slice, 0, 6);
                bdas.add(BluetoothScanner.bytesToHex(slice));
                this.trailerAddresses.add(BluetoothScanner.bytesToHex(slice));
                // Addresses still present are removed from the old list, leaving only trailers
                // that are no longer hooked.
                if (oldBdas.contains(BluetoothScanner.bytesToHex(slice)))
                {
                    oldBdas.remove(BluetoothScanner.bytesToHex(slice));
                }
            }
        } else if (cluster.getProperty("bdas") != null){
            oldBdas = (List)cluster.getProperty("bdas");
        }

        // Each trailer that dropped off is marked as recently connected. If this gateway was its
        // parent, the parent link and hookBy are cleared and saved.
        for (Object o: oldBdas) {
            String bda = (String)o;
            BluetoothScanner.markRecentlyConnected(bda);
            Incar trailer = Incar.open(bda);

            if (trailer.getProperty("parentBda") != null &&
                    trailer.getProperty("parentBda").equals(deviceAddress))
            {
                trailer.removeProperty("parentBda");
                trailer.removeProperty("hookBy");
                try {
                    trailer.save();
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Trailers the signed-in email neither owns nor shares have their sensors dropped
                // from this sync and are registered again.
                if (trailer.getProperty("owner").equals(Session.getEmail()) || (trailer.getProperty("sharees") != null && ((List<String>)trailer.getProperty("sharees")).contains(Session.getEmail()))) {
                } else {
                    try {
                        for (Sensor s : trailer.getSensors()) {
                            sensorsByAddress.remove(s.getId());
                        }
                        trailer.register();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        }
        // Stores only this sync's repeater addresses, without the gateway.
        cluster.setProperty("bdas", bdas);
    }

    private void checkMissingTrailers(byte[] payload)
    {
        // Six zero bytes mean no trailer is missing, so saving starts at once.
        if (Arrays.equals(payload, new byte[] { 0, 0, 0, 0, 0, 0 }))
        {
            Log.d("MISSTINGT", "No trailers missing, good.");
            saveAndFinish(gatt);
        }
        else
        {
            String hex = BluetoothScanner.bytesToHex(payload);
            int index = this.trailerAddresses.indexOf(hex);
            // An address that is not found, or that has no matching repeater record, also just
            // saves.
            if (index == -1 || index >= this.repeaters.size())
            {
                saveAndFinish(gatt);
                return;
            }

            Log.d("MISSTINGT", "" + (index + 1) + " is missing. Not good.");
            byte[] nextAddress = BluetoothScanner.hexToBytes(this.trailerAddresses.get(index + 1));
            // The alarm id is the next address's first four bytes, little-endian. Bytes 01 02 03
            // 04 give 0x04030201.
            int id = (nextAddress[0] & 0xFF) + ((nextAddress[1] & 0xFF) << 8) + ((nextAddress[2] & 0xFF) << 16) + ((nextAddress[3] & 0xFF) << 24);
            Incar repeater = this.repeaters.get(index);
            Object name = repeater.getProperty("name");
            NotificationHelper.showAlarmNotification(id, "Missing Trailer", name + " is missing.", repeater.getId(), false);

            // Every trailer after the missing one loses its sensors' pending changes, and those
            // sensors are removed from the map so they are not saved.
            for (int x = (index + 1); x < this.trailerAddresses.size(); x++)
            {
                for (Sensor s : new ArrayList<>(this.sensorsByAddress.values()))
                {
                    if (s.getProperty("").equals(this.trailerAddresses.get(x)))
                    {
                        Log.d("MISSTINGT", s.getProperty("").toString() + " belongs to T" + x);
                        s.discardPending();
                        this.sensorsByAddress.remove(s.getId());
                    }

                }
            }

            saveAndFinish(gatt);
        }
    }

    private void handleSensorData(byte[] packet)
    {
        byte[] sensorBDA = Arrays.copyOfRange(packet, 0, 6);

        // Axle, tire and pressure are little-endian 16-bit values at bytes 8, 10 and 12.
        int axleId = (packet[8] & 0xFF) + ((packet[9] & 0xFF) << 8);
        int tireId = (packet[10] & 0xFF) + ((packet[11] & 0xFF) << 8);
        int pressure = (packet[12] & 0xFF) + ((packet[13] & 0xFF) << 8);
        // Temperature is stored offset by 40: a byte of 65 gives 25.
        int temperature = ((packet[14] & 0xFF)) - 40;
        int mode = (packet[15] & 0xFF);
        // Payloads without byte 16 count as missing = 4.
        int missing = 4;

        if (packet.length > 16)
        {
            missing = (packet[16] & 0xFF);
        }

        byte rssi = 0;

        if (packet.length > 18)
        {
            // Byte 18 is read as signed RSSI only when byte 17 is 1. Otherwise the RSSI stays 0.
            if ((packet[17] & 0xFF) == 1)
            {
                rssi = packet[18];
            }
        }

        Log.i("Command sensor data", BluetoothScanner.bytesToHex(sensorBDA) + ", "
                + axleId + ", "
                + tireId + ", "
                + pressure + ", "
                + temperature + ", "
                + mode + ", "
                + missing + ", "
                + rssi);

        Sensor s = this.sensorsByAddress.get(BluetoothScanner.bytesToHex(sensorBDA));

        if (s != null)
        {
            FileLogger.logRssi(
                    "=\"" + BluetoothScanner.bytesToHex(sensorBDA) + "\","
                            + ((s.getProperty("axleId") != null) ? s.getProperty("axleId") : "?") + ","
                            + ((s.getProperty("tireId") != null) ? s.getProperty("tireId") : "?") + ","
                            + axleId + ","
                            + tireId + ","
                            + pressure + ","
                            + temperature + ","
                            + missing + ","
                            + rssi);
            // Readings are stored only when missing is 0 and the pressure is not 0x7FF. Otherwise
            // only missingCount changes, and only upward.
            if (missing == 0 && pressure != 0x7FF)
            {
                s.setProperty("", axleId);
                s.setProperty("", tireId);
                s.setProperty("lastSeen", this.startTime);
                s.setProperty("missingCount", missing);
                s.setProperty("pressure", pressure);
                s.setProperty("rssi", (int) rssi);
                s.setProperty("temperature", temperature);
            }
            else if (s.getProperty("missingCount") == null)
            {
                s.setProperty("missingCount", missing);
            }
            else if ((Integer)s.getProperty("missingCount") < missing)
            {
                s.setProperty("missingCount", missing);
            }

            s.setProperty("mode", mode);
            // The alert type is worked out from the properties just set, so it must come after
            // them.
            s.setProperty("alertType", AlertCalculator.calculateAlertType(s));

            // Any alert type other than 4 marks the sensor's hook record as having an error.
            if ((Integer)s.getProperty("alertType") != 4)
            {
                Incar tempCluster = Incar.open((String)s.getProperty(""));
                tempCluster.setProperty("hasError", true);
            }

            if (this.location != null)
            {
                s.setProperty("lastLat", this.location.getLatitude());
                s.setProperty("lastLng", this.location.getLongitude());
            }

            s.setProperty("from", "incar");
        }

        // Payloads for unknown sensors still count toward expectedSensors.
        this.processedSensors++;
        if (this.processedSensors == this.expectedSensors && !this.firmwareReady)
        {
            saveAndFinish(gatt);
        }
    }

    private void handleSensorCount(byte[] data)
    {
        this.processedSensors = 0;
        // Byte 1 holds the number of sensor-data payloads that will follow.
        this.expectedSensors = (data[1] & 0xFF);

        // A count of zero saves at once, since no sensor data will arrive to do it.
        if (this.expectedSensors == 0 && !this.firmwareReady)
        {
            saveAndFinish(gatt);
        }
    }

    private void saveAndFinish(BluetoothGatt gatt)
    {
        // A failed cluster save switches notifications off and skips the remaining saves and the
        // settings write.
        try
        {
            if (this.location != null)
            {
                cluster.setProperty("lastAccuracy", this.location.getAccuracy());
                cluster.setProperty("lastLat", this.location.getLatitude());
                cluster.setProperty("lastLng", this.location.getLongitude());
                cluster.setProperty("lastSpeed", this.location.getSpeed());
            }

            cluster.save();
            LocationTracker.setBda((String)cluster.getProperty(""));
        }
        catch (Exception e)
        {
            Log.e("Exception", "Cluster " + cluster.getId() + " failed to save.");
            disableNotifications(gatt);
            return;
        }

        // Repeater and sensor saves are tried one by one. A failure is logged and the loop moves
        // on.
        for (Incar repeater : this.repeaters)
        {
            try
            {
                repeater.save();
            } catch (Exception e) {
                Log.e("Exception", "Cluster " + repeater.getId() + " failed to save.");
            }
        }

        for (Sensor sensor : sensorsByAddress.values())
        {
            try
            {
                sensor.saveAndPost(true);
            }
            catch (Exception e)
            {
                Log.e("Exception", "Sensor " + sensor.getId() + " failed to save.");
            }
        }

        // Sending the unit settings is the last step of saving.
        sendSettings(gatt);
    }

    protected void sendSettings(BluetoothGatt gatt)
    {
        byte[] packet = new byte[15];

        System.arraycopy(new byte[] {}, 0, packet, 0, 6);
        // Bytes 6 to 11 carry the gateway address.
        System.arraycopy(BluetoothScanner.hexToBytes(this.deviceAddress), 0, packet, 6, 6);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FoboApplication.getContext());
        // Unit preferences are stored as strings. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        Integer pressureUnit = Integer.valueOf(sp.getString("preference_key_pressure_unit", "0"));
        Integer temperatureUnit = Integer.valueOf(sp.getString("preference_key_temperature_unit", "0"));
        Integer batteryUnit = Integer.valueOf(sp.getString("preference_key_battery_unit", "0"));

        // Bytes 12 to 14 carry the pressure, temperature and battery units.
        packet[12] = pressureUnit.byteValue();
        packet[13] = temperatureUnit.byteValue();
        packet[14] = batteryUnit.byteValue();

        Log.i("Command write", BluetoothScanner.bytesToHex(packet));
        writeDelayed(gatt, this.service.getCharacteristic(notifyUuid), packet);
    }

    protected void sendAxleSettings(BluetoothGatt gatt)
    {
        BluetoothGattCharacteristic characteristic = this.service.getCharacteristic(notifyUuid);
        Incar target;

        // Index 0 targets the gateway's own record.
        if (axleIndex == 0)
        {
            // Cluster
            target = this.cluster;
        }
        else
        {
            // An index beyond the repeaters list has no target, so it moves on like a target
            // without settings.
            target = axleIndex <= this.repeaters.size() ? this.repeaters.get(axleIndex - 1) : null;
        }

        if ( target != null && target.getProperty("axleSettings") != null )
        {
            Map settings = (Map) target.getProperty("axleSettings");
            String owner = target.getId();

            if ( settings != null && owner != null )
            {
                // A 14-byte header plus 16 bytes per axle. Two axles give 46 bytes.
                int settingsLength = 14 + ((16 * settings.size()));
                byte[] settingsBinary = new byte[settingsLength];

                settingsBinary[0] = 0x21;
                settingsBinary[1] = 1;
                settingsBinary[2] = (byte) (settingsLength & 0xFF);
                // Bytes 2 and 3 hold the total length, little-endian.
                settingsBinary[3] = (byte) ((settingsLength >>> 8) & 0xFF);

                // Bytes 4 to 9 carry the target's address, taken from its id.
                System.arraycopy(BluetoothScanner.hexToBytes(owner), 0, settingsBinary, 4, 6);

                // Sets the lowest n bits for n axles. Three axles give 0b111, which is 7.
                int axleFlags = 0;
                for (int x = 0; x < settings.size(); x++) {
                    axleFlags |= (1 << x);
                }

                settingsBinary[10] = (byte) (axleFlags & 0xFF);
                settingsBinary[11] = (byte) ((axleFlags >>> 8) & 0xFF);
                settingsBinary[12] = (byte) ((axleFlags >>> 16) & 0xFF);
                settingsBinary[13] = (byte) ((axleFlags >>> 24) & 0xFF);

                for (int x = 1; x <= settings.size(); x++) {
                    byte[] axleSetting = new byte[16];
                    // Settings must be keyed "1" to n, each holding integer min, max and rec
                    // values.
                    Map axle = (Map) settings.get(String.valueOf(x));

                    int min = (Integer) axle.get("min");
                    int max = (Integer) axle.get("max");
                    int rec = (Integer) axle.get("rec");

                    // Alert thresholds start as fixed fractions of rec. With rec 100, min 90 and
                    // max 120, they come out as 85, 135, 75 and 145, and none of the checks below
                    // change them.
                    int alert3LowPressure = (int) Math.round(rec * 0.85);
                    int alert3HighPressure = (int) Math.round(rec * 1.35);
                    int alert2LowPressure = (int) Math.round(rec * 0.75);
                    int alert2HighPressure = (int) Math.round(rec * 1.45);

                    // A low alert must sit below min. With min 80, 85 becomes round(76.0), which
                    // is 76.
                    if (alert3LowPressure >= min)
                    {
                        alert3LowPressure = (int) Math.round(min * 0.95);
                    }

                    // Each threshold is then held within fixed bounds: 35 and 31 are the floors,
                    // and 1293 and 1296 are the ceilings.
                    if (alert3LowPressure < 35)
                    {
                        alert3LowPressure = 35;
                    }

                    // A high alert must sit above max, so it is raised to 5 percent over max.
                    if (alert3HighPressure <= max)
                    {
                        alert3HighPressure = (int) Math.round(max * 1.05);
                    }

                    if (alert3HighPressure > 1293)
                    {
                        alert3HighPressure = 1293;
                    }

                    // The second low alert is kept below the first, and the second high alert
                    // above the first.
                    if (alert2LowPressure >= alert3LowPressure)
                    {
                        alert2LowPressure = (int) Math.round(alert3LowPressure * 0.95);
                    }

                    if (alert2LowPressure < 31)
                    {
                        alert2LowPressure = 31;
                    }

                    if (alert2HighPressure <= alert3HighPressure)
                    {
                        alert2HighPressure = (int) Math.round(alert3HighPressure * 1.05);
                    }

                    if (alert2HighPressure > 1296)
                    {
                        alert2HighPressure = 1296;
                    }

                    axleSetting[0] = (byte) (min & 0xFF);
                    axleSetting[1] = (byte) ((min >>> 8) & 0xFF);
                    axleSetting[2] = (byte) (max & 0xFF);
                    axleSetting[3] = (byte) ((max >>> 8) & 0xFF);
                    axleSetting[4] = (byte) (alert3LowPressure & 0xFF);
                    axleSetting[5] = (byte) ((alert3LowPressure >>> 8) & 0xFF);
                    axleSetting[6] = (byte) (alert3HighPressure & 0xFF);
                    axleSetting[7] = (byte) ((alert3HighPressure >>> 8) & 0xFF);
                    axleSetting[8] = (byte) (alert2LowPressure & 0xFF);
                    axleSetting[9] = (byte) ((alert2LowPressure >>> 8) & 0xFF);
                    axleSetting[10] = (byte) (alert2HighPressure & 0xFF);
                    axleSetting[11] = (byte) ((alert2HighPressure >>> 8) & 0xFF);

                    // The zero-pressure alert preference is written as a 32-bit little-endian 0 or
                    // 1.
                    int alertAtZeroFlag = PreferenceManager.getDefaultSharedPreferences(FoboApplication.getContext()).getBoolean("preference_key_alert_at_zero_pressure", false) ? 1 : 0;

                    axleSetting[12] = (byte) (alertAtZeroFlag & 0xFF);
                    axleSetting[13] = (byte) ((alertAtZeroFlag >>> 8 ) & 0xFF);
                    axleSetting[14] = (byte) ((alertAtZeroFlag >>> 16 ) & 0xFF);
                    axleSetting[15] = (byte) ((alertAtZeroFlag >>> 24 ) & 0xFF);

                    System.arraycopy(axleSetting, 0, settingsBinary, 14 + ((x - 1) * 16), axleSetting.length);
                }

                // Split into 14-byte chunks: 46 bytes need ceil(46 / 14) = 4 packets, carrying 14,
                // 14, 14 and 4 bytes.
                int totalPackets = (int) Math.ceil(settingsLength / 14.0);
                for (int x = 1; x <= totalPackets; x++) {
                    byte[] packet = new byte[16];
                    packet[0] = (byte) (x & 0xFF);
                    packet[1] = (byte) (totalPackets & 0xFF);

                    // The last packet copies only the remainder. Its unused bytes stay zero,
                    // because each packet is a new 16-byte array.
                    if (x != totalPackets) {
                        System.arraycopy(settingsBinary, ((x - 1) * 14), packet, 2, 14);
                    } else {
                        System.arraycopy(settingsBinary, ((x - 1) * 14), packet, 2, settingsLength - ((x - 1) * 14));
                    }
                    writeQueue.addLast(packet);
                    Log.i("Bluetooth write", BluetoothScanner.bytesToHex(packet));
                }

                // The first packet is written here. onCharacteristicWrite sends the rest.
                characteristic.setValue(this.writeQueue.removeFirst());

                gatt.writeCharacteristic(characteristic);
                // The next target is handled when the device sends this command id again.
                this.axleIndex++;
            }
        }
        else
        {
            // Targets without settings are skipped one after another. Once the index passes the
            // trailer count, the name install is sent.
            this.axleIndex++;
            if (this.axleIndex >= this.trailerAddresses.size())
            {
                sendNameInstall(gatt, characteristic);
            }
            else
            {
                sendAxleSettings(gatt);
            }
        }
    }

    protected void sendTemperatureSettings(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // An unset temperature setting is sent as 0.
        int tempSetting = ((this.cluster.getProperty("temperatureSettings") == null) ? 0 : (Integer) this.cluster.getProperty("temperatureSettings"));

        byte[] packet = new byte[14];

        System.arraycopy(new byte[] {}, 0, packet, 0, 6);
        // Bytes 6 to 11 carry the gateway address. Byte 12 is 0 and byte 13 holds the setting,
        // cast to a byte, which keeps its low 8 bits.
        System.arraycopy(BluetoothScanner.hexToBytes(this.deviceAddress), 0, packet, 6, 6);

        packet[12] = 0;
        packet[13] = (byte)tempSetting;

        writeDelayed(gatt, characteristic, packet);
        Log.i("Bluetooth write", BluetoothScanner.bytesToHex(packet));
    }

    protected void sendNameInstall(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        String name = (String) this.cluster.getProperty("name");

        byte[] nameBytes;

        // Null-terminate the name, keeping at most 10 characters.
        name += '\0';
        int length = name.length();

        if (length > 11)
        {
            name = name.substring(0, 10);
            name += '\0';
            length = 11;
        }

        // getBytes uses the platform default charset, so the byte count can be higher than the
        // character count.
        nameBytes = name.getBytes();

        // Joining onto an empty array leaves concat equal to the name bytes.
        byte[] concat = new byte[0];
        byte[] joined = new byte[concat.length + nameBytes.length];
        System.arraycopy(concat, 0, joined, 0, concat.length);
        System.arraycopy(nameBytes, 0, joined, concat.length, nameBytes.length);
        concat = joined;

        // Only names encoded in more than 16 bytes are split: 16 bytes first, then a packet with
        // header bytes 2,2 and the remaining bytes.
        if (concat.length > 16)
        {
            byte[] first = new byte[16];
            System.arraycopy(concat, 0, first, 0, 16);
            Log.i("Install", BluetoothScanner.bytesToHex(first));

            writeQueue.addLast(first);
            byte[] second = new byte[2 + concat.length - 16];
            second[0] = (byte)2;
            second[1] = (byte)2;
            System.arraycopy(concat, 16, second, 2, concat.length - 16);

            Log.i("Install", BluetoothScanner.bytesToHex(second));
            writeQueue.addLast(second);

            characteristic.setValue(this.writeQueue.removeFirst());

            gatt.writeCharacteristic(characteristic);
        }
        else
        {
            // Short names go out in a single write.
            writeDelayed(gatt, characteristic, concat);
        }
    }

    private void readFirmware(BluetoothGatt gatt)
    {
        // The result arrives in onCharacteristicRead, which continues the sync.
        readCharacteristic(gatt, gatt.getService(firmwareServiceUuid).getCharacteristic(firmwareVersionUuid));
    }

    /**
     * Events reported to the code that started the session.
     */
    public interface Callback
    {
        void onDisconnect();
        void onSensorsReady(String serial);
        void onError();
    }
}
