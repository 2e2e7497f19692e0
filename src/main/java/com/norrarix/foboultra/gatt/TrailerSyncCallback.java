/*
 * Runs one Bluetooth LE sync session with an in-car unit and writes what it reports into the local
 * Incar and Sensor records. Setup is a chain of callbacks: a status notification of 16 turns on
 * notifications, the descriptor write triggers a firmware read, and the read sends the first
 * request. Notifications are then reassembled into commands, and each finished command goes by its
 * two-byte id to one handler: trailer list, sensor report, sensor count, sensor data or missing
 * trailer. These handlers share the sensors map, trailerBdas, hookedRepeaters and the counters, so
 * they rely on the order in which the device sends commands. finishSync saves everything, sets
 * syncComplete and disconnects, and the disconnect callback then tells the SyncListener how the
 * session ended.
 */
package com.norrarix.foboultra.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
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

public class TrailerSyncCallback extends BaseGattCallback {
    /**
     * Receives onDeviceReady during setup and exactly one of onSynced or onDisconnected per
     * disconnect callback.
     */
    private SyncListener syncListener;
    private Location location;
    /**
     * Session time in whole seconds, fixed at construction, so every lastSeen written in this
     * session is the same value; e.g. 12345678 ms becomes 12345.
     */
    private long timestamp;
    /**
     * Hex address of the connected unit; a sensor report carrying a different address is treated
     * as a hooked repeater.
     */
    private String deviceBda;
    /**
     * Existing (non-new) Incar records for other addresses seen in sensor reports, in arrival
     * order; handleMissingTrailer indexes it and finishSync saves each entry.
     */
    private List<Incar> hookedRepeaters;
    /**
     * The connected unit's address followed by each address from the trailer list; a
     * missing-trailer payload is looked up here by position.
     */
    private List<String> trailerBdas;
    /**
     * Sensor reports are counted against the chunk count from the trailer list, and the sensor
     * request is sent when the two match.
     */
    private int chunksProcessed, expectedChunks;
    /**
     * Reassembly buffer for the command being received; a null payload means the current command
     * was dropped, and later packets are ignored until a new first packet arrives.
     */
    private byte[] commandId, commandPayload;
    private Incar cluster;
    /**
     * When true, the sensor count and sensor data handlers never call finishSync themselves.
     */
    private boolean firmwareReady;
    /**
     * Sensors collected from reports, keyed by hex address; only these are updated by sensor data
     * and saved by finishSync.
     */
    private Map<String, Sensor> sensors;
    private int expectedSensorCount, sensorDataCount;
    /**
     * Payloads still to be written; each completed write sends the next one.
     */
    private ArrayDeque<byte[]> pendingWrites;

    public TrailerSyncCallback(String serial, String deviceBda, String pinCode, SyncListener syncListener) {
        this.serial = serial;
        this.syncListener = syncListener;
        this.deviceBda = deviceBda;
        trailerBdas = new ArrayList<String>();
        hookedRepeaters = new ArrayList<Incar>();
        timestamp = new Date().getTime() / 1000;
        // The account's cached record for this address is used if there is one; otherwise the
        // record is opened by address.
        cluster = Session.getCurrentAccount().getIncar(deviceBda);
        if (cluster == null) {
            cluster = Incar.open(deviceBda);
        }
        firmwareReady = false;
        // Location is captured once per session and may be null; the cluster and sensor
        // coordinates are written only when it is present.
        location = LocationTracker.getLastLocation();
        sensors = new HashMap<String, Sensor>();
        pendingWrites = new ArrayDeque<byte[]>();
        this.pinCode=pinCode;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.e("ConnectionStateChange ", "SYNCGATTCALLBACK" + newState + " Status: " + status);
        
        // For status 133 or 19 the connection is closed here and the base handler is skipped, so
        // the listener only hears onDisconnected.
        if (status == 133 || status == 19) {
            gatt.close();
            syncListener.onDisconnected();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // syncComplete is set only by finishSync, so a drop at any earlier point is reported
            // as a failed sync.
            if (!syncComplete) {
                syncListener.onDisconnected();
            } else {
                // The disconnect has already happened, so the pending disconnect task is cancelled
                // before success is reported.
                handler.removeCallbacks(disconnectTask);
                syncListener.onSynced();
            }
            super.onConnectionStateChange(gatt, status, newState);
        } else {
            FileLogger.logDetailed("Connected.");
            FileLogger.logConnection("=\""+deviceBda+"\",,CONNECTED");
            super.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only a successful write to the notify characteristic's descriptor is handled here;
        // anything else goes to the base class.
        if (status == BluetoothGatt.GATT_SUCCESS &&
                descriptor.getCharacteristic().getUuid().equals(notifyUuid)) {

            if (descriptor.getValue().equals(
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                // Enabling notifications moves setup on to the firmware read.
                this.readFirmware(gatt);
                return;
            } else if (descriptor.getValue().equals(
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                // This calls the base version on purpose, because this class's override only
                // disconnects.
                super.disableNotifications(gatt);
                return;
            }
        }
        super.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(statusUuid)) {
            int status = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // Status value 16 starts notification setup and tells the listener the device is
            // ready; other values fall through to the base handler.
            if (status == 16) {
                this.setNotification(gatt, true);
                syncListener.onDeviceReady(serial);
                return;
            }
        } else if (characteristic.getUuid().equals(notifyUuid)) {
            FileLogger.logDetailed("Change,"+BluetoothScanner.bytesToHex(characteristic.getValue()));
            byte[] data = characteristic.getValue();
            // A packet of two bytes or fewer holds only the header and no payload.
            if (data.length <= 2) {
                return;
            }

            Log.i("Command Receive", BluetoothScanner.bytesToHex(data));

            // Byte 0 is this packet's index, counted from 1, and byte 1 is the total packet count.
            int currentPacket = data[0] & 0xff, totalPackets = data[1] & 0xff;

            // The first packet carries the command id and the total payload length
            if (currentPacket == 1) {
                // The first packet needs a six-byte header: index, total, a two-byte command id
                // and a two-byte little-endian payload length.
                if (data.length < 6) {
                    commandPayload = null;
                    return;
                }
                commandId = Arrays.copyOfRange(data, 2, 4);
                // Example: length bytes 0x1E 0x00 give 30 + 0 * 256 = 30 payload bytes.
                int payloadLength = (data[4] & 0xff) + ((data[5] & 0xff) << 8);
                // If the first packet already holds more data than the declared length, the
                // command is dropped instead of overflowing the buffer.
                if (data.length - 6 > payloadLength) {
                    commandPayload = null;
                    return;
                }
                commandPayload = new byte[payloadLength];
                System.arraycopy(data, 6, commandPayload, 0, data.length - 6);
            } else {
                // Packet 2 is placed at offset 10, right after the first packet's data, and each
                // later packet 14 bytes further on; e.g. packet 4 lands at (4 - 2) * 14 + 10 = 38.
                int offset = (currentPacket - 2) * 14 + 10;
                // A packet with no first packet before it, an index below 2, or data that would
                // run past the declared length drops the whole command.
                if (commandPayload == null || currentPacket < 2
                        || offset + (data.length - 2) > commandPayload.length) {
                    commandPayload = null;
                    return;
                }
                System.arraycopy(data, 2, commandPayload, offset, data.length - 2);
            }

            // Dispatch waits for the packet whose index equals the total; the buffer is not
            // cleared, and the next first packet replaces it.
            if (currentPacket == totalPackets) {
                Log.i("Command id", BluetoothScanner.bytesToHex(commandId));
                Log.i("Command payload", BluetoothScanner.bytesToHex(commandPayload));

                // Id bytes are compared in the order they arrived; an unknown id is reassembled
                // and then ignored.
                if (commandId[0] == 0x0C && commandId[1] == 0x20) {
                    handleSensorReport(commandPayload);
                } else if (commandId[0] == 0x36 && commandId[1] == 0x20) {
                    handleTrailerList(commandPayload);
                } else if (commandId[0] == 0x42 && commandId[1] == 0x01) {
                    handleSensorCount(commandPayload);
                } else if (commandId[0] == 0x04 && commandId[1] == 0x01) {
                    handleSensorData(commandPayload);
                } else if (commandId[0] == 0x50 && commandId[1] == 0x01) {
                    handleMissingTrailer(commandPayload);
                }
            }
            return;
        }
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        FileLogger.logDetailed("Read,"+BluetoothScanner.bytesToHex(characteristic.getValue()));
        if (characteristic.getUuid().equals(firmwareVersionUuid)) {
            // The full string from offset 0 is stored as the firmware property, and the cluster is
            // saved later in finishSync.
            cluster.setProperty("firmware", characteristic.getStringValue(0));
            firmwareReady = characteristic.getStringValue(9).compareToIgnoreCase("") >= 0;
            // Once the firmware is known, the first request is written and the device begins
            // sending commands.
            this.requestStatus(gatt);
        } else {
            super.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        FileLogger.logDetailed("Write,"+BluetoothScanner.bytesToHex(characteristic.getValue()));
        // Queued payloads go out one per write callback, after a 200 ms sleep on the callback
        // thread; the base class sees the callback only when the queue is empty.
        if (pendingWrites.size() > 0) {
            SystemClock.sleep(200);
            characteristic.setValue(pendingWrites.removeFirst());
            gatt.writeCharacteristic(characteristic);
        } else {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    @Override
    protected void disableNotifications(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Payload layout: bytes 1 to 6 hold the reporting cluster's address, byte 64 the sensor count,
     * and nine-byte sensor entries start at byte 65.
     */
    private void handleSensorReport(byte[] data) {
        if (data.length < 7) {
            return;
        }
        byte sensorDataAddress[] = Arrays.copyOfRange(data, 1, 7);
        Incar theCluster;
        String sensorDataAddressHex = BluetoothScanner.bytesToHex(sensorDataAddress);

        // A report for another address is a hooked repeater; only records that already exist are
        // hidden from scanning and kept for saving.
        if (!sensorDataAddressHex.equals(deviceBda)) {
            Log.i("Hook", "Got hooked repeater " + BluetoothScanner.bytesToHex(sensorDataAddress));
            theCluster = Incar.open(sensorDataAddressHex);
            if (!theCluster.isNew()) {
                BluetoothScanner.suppressDevice(BluetoothScanner.bytesToHex(sensorDataAddress));
                hookedRepeaters.add(theCluster);
            }
        } else {
            theCluster = cluster;
        }

        // The sharees list is cloned so that adding the owner does not change the stored property;
        // the result is written as hookBy.
        @SuppressWarnings("unchecked")
        ArrayList<String> shareesCopy = cluster.getProperty("sharees") == null ? new ArrayList<String>() :
                (ArrayList<String>) ((ArrayList<String>) cluster.getProperty("sharees")).clone();
        shareesCopy.add((String) cluster.getProperty("owner"));

        // A cluster without a type property only gets its parent link; its sensor list is left
        // alone.
        if (theCluster.getProperty("type") != null) {
            // The count is capped at the number of entries that fit; e.g. with a length of 92, (92
            // - 65) / 9 = 3, so a byte-64 value of 5 gives 3.
            int nSensors = data.length > 64 ? Math.min(data[64] & 0xff, (data.length - 65) / 9) : 0;

            int sensorAddrOffset, sensorAddrLength, axleIdOffset, tireIdOffset, tireStatusOffset;

            // Working copy of the existing sensors; each match in the report is removed from it,
            // and whatever is left is deleted after the loop.
            List<Sensor> oldSensors = new ArrayList<Sensor>(theCluster.getSensors());
            theCluster.setProperty("hasError",false);
            theCluster.setProperty("lastSeen", timestamp);
            theCluster.setProperty("syncBy",Session.getEmail());

            if (!sensorDataAddressHex.equals(deviceBda)) {
                theCluster.setProperty("parentBda", deviceBda);
                theCluster.setProperty("hookBy", shareesCopy);
            }

            Log.i("Command sensor", BluetoothScanner.bytesToHex(sensorDataAddress) + ", " + nSensors);

            for (int i = 0; i < nSensors; i++) {
                // Each entry is a six-byte address followed by axle, tire and status bytes; entry
                // 2 starts at 2 * 9 + 65 = 83.
                sensorAddrOffset = i * 9 + 65;
                sensorAddrLength = 6;
                axleIdOffset = sensorAddrOffset + sensorAddrLength;
                tireIdOffset = axleIdOffset + 1;
                tireStatusOffset = tireIdOffset + 1;

                byte sensorBdaRaw[] = Arrays.copyOfRange(data, sensorAddrOffset, sensorAddrOffset + sensorAddrLength);
                byte sensorZeroNull[] = {0, 0, 0, 0, 0, 0};

                if (Arrays.equals(sensorBdaRaw, sensorZeroNull)) {
                    continue;
                }

                int axleId = data[axleIdOffset] & 0xff;
                int tireId = data[tireIdOffset] & 0xff;
                int tireStatus = data[tireStatusOffset] & 0xff;
                String sensorBda = BluetoothScanner.bytesToHex(sensorBdaRaw);

                Log.i("Command sensor", sensorBda + ", " + axleId + ", " + tireId + ", " + tireStatus);

                for (Sensor oldSensor : oldSensors) {
                    if (sensorBda.equals(oldSensor.getId())) {
                        Log.i("Command remove sensor", sensorBda + ", " + axleId + ", " + tireId + ", " + tireStatus);
                        // Breaking right after the removal keeps the for-each loop from going on
                        // over the changed list.
                        oldSensors.remove(oldSensor);
                        break;
                    }
                }


                Sensor sensor = theCluster.addSensor(sensorBda);
                // New records, records flagged as removed, and records missing that property get
                // every field written; otherwise fields are rewritten only when a reported value
                // differs.
                if (sensor.isNew() || sensor.getProperty("_removed") != null || sensor.getProperty("") == null) {
                    sensor.setProperty("", BluetoothScanner.bytesToHex(sensorDataAddress));
                    sensor.setProperty("sensorBda", sensorBda);
                    sensor.setProperty("axleId", axleId);
                    sensor.setProperty("tireId", tireId);
                    sensor.setProperty("status", tireStatus);
                } else if (!sensor.getProperty("").equals(BluetoothScanner.bytesToHex(sensorDataAddress)) ||
                           !sensor.getProperty("axleId").equals(axleId) ||
                           !sensor.getProperty("tireId").equals(tireId) ||
                           !sensor.getProperty("status").equals(tireStatus)){
                    sensor.setProperty("", BluetoothScanner.bytesToHex(sensorDataAddress));
                    sensor.setProperty("axleId", axleId);
                    sensor.setProperty("tireId", tireId);
                    sensor.setProperty("status", tireStatus);
                }

                // Every reported sensor, changed or not, is kept so that sensor data can find it
                // and finishSync saves it.
                sensors.put(sensorBda, sensor);
            }

            // Sensors missing from this report are notified, detached from the cluster and closed.
            for (Sensor oldSensor : oldSensors) {
                oldSensor.notifyRemoved();
                theCluster.removeSensor(oldSensor);
                oldSensor.close();
            }
        } else {
            if (!sensorDataAddressHex.equals(deviceBda)) {
                theCluster.setProperty("parentBda", deviceBda);
                theCluster.setProperty("hookBy", shareesCopy);
            }
        }

        // Reports are counted even for clusters without a type, and only the report that brings
        // the count up to the chunk total sends the sensor request.
        chunksProcessed++;
        if (chunksProcessed == expectedChunks) {
            this.requestSensors(gatt);
        }
    }

    private void handleTrailerList(byte[] data) {
        // The count is reset first, so an early return leaves it at zero.
        expectedChunks = 0;
        int offset, chunkSize;
        byte buffer[] = new byte[6];
        List<String> chunkBdas = new ArrayList<String>(), trailerBdaList;

        if (data.length < 2) {
            return;
        }

        // A first byte of 0x06 ends the session by disconnecting without saving, so the listener
        // is told onDisconnected.
        if (data[0] == 0x06) {
            this.disableNotifications(gatt);
            return;
        }

        // Byte 1 is the chunk count, and the first chunk stands for the connected unit, whose
        // address is added here rather than read.
        expectedChunks = data[1] & 0xff;
        trailerBdas.add(deviceBda);

        if (expectedChunks > 1) {
            // The bytes after the two-byte header are split evenly; e.g. a length of 62 with 3
            // chunks gives a chunk size of 20, and addresses are read at offsets 22 and 42.
            chunkSize = (data.length - 2) / expectedChunks;
            // The addresses stored by the last sync start the list, and any that are reported
            // again are removed, leaving those no longer attached.
            trailerBdaList = (List<String>) cluster.getProperty("bdas");
            if (trailerBdaList == null) {
                trailerBdaList = new ArrayList<String>();
            }

            for (int i = 2; i <= expectedChunks && chunkSize >= 6; i++) {
                offset = (i - 1) * chunkSize + 2;
                System.arraycopy(data, offset, buffer, 0, 6);
                chunkBdas.add(BluetoothScanner.bytesToHex(buffer));
                trailerBdas.add(BluetoothScanner.bytesToHex(buffer));
                if (trailerBdaList.contains(BluetoothScanner.bytesToHex(buffer))) {
                    trailerBdaList.remove(BluetoothScanner.bytesToHex(buffer));
                }
            }
        } else {
            if (cluster.getProperty("bdas") != null) {
                trailerBdaList = (List<String>) cluster.getProperty("bdas");
            } else {
                trailerBdaList = new ArrayList<String>();
            }
        }

        // A trailer that has dropped off and still names this unit as parent is unlinked and
        // saved; if the user is neither its owner nor a sharee, its sensors are left out of this
        // sync and the trailer is registered.
        for (String trailerBda : trailerBdaList) {
            BluetoothScanner.markRecentlyConnected(trailerBda);
            Incar trailer = Incar.open(trailerBda);
            if (trailer.getProperty("parentBda") != null && trailer.getProperty("parentBda").equals(deviceBda)) {
                trailer.removeProperty("parentBda");
                trailer.removeProperty("hookBy");
                try {
                    trailer.save();
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!trailer.getProperty("owner").equals(Session.getEmail()) &&
                        (trailer.getProperty("sharees") == null ||
                                !((List<String>)trailer.getProperty("sharees")).contains(Session.getEmail()))) {
                    try {
                        for (Sensor sensor : trailer.getSensors()) {
                            sensors.remove(sensor.getId());
                        }
                        trailer.register();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }

        // The stored list is replaced with this sync's trailer addresses, which never include the
        // connected unit.
        cluster.setProperty("bdas", chunkBdas);
    }

    private void handleMissingTrailer(byte[] data) {
        byte[] zero = {0, 0, 0, 0, 0, 0};

        if (data.length < 4) {
            return;
        }

        // A payload equal to the six-byte zero array finishes the sync without an alert.
        if (Arrays.equals(data, zero)) {
            Log.d("MISSTINGT", "No trailers missing, good.");
            finishSync(gatt);
        } else {
            // The whole payload, as hex, is looked up among the trailer addresses, and the same
            // index is used into hookedRepeaters.
            int trailerIndex = trailerBdas.indexOf(BluetoothScanner.bytesToHex(data));
            // The first four bytes form a little-endian notification id; e.g. 01 02 00 00 gives 1
            // + 2 * 256 = 513.
            int id = (data[0] & 0xFF) +
                    ((data[1] & 0xFF) << 8) +
                    ((data[2] & 0xFF) << 16) +
                    ((data[3] & 0xFF) << 24);

            // With no repeater at that index, the alert is raised for the connected cluster
            // instead.
            if (hookedRepeaters.size() == 0 || trailerIndex == -1 || trailerIndex >= hookedRepeaters.size()) {
                NotificationHelper.showAlarmNotification(id,
                        "Missing Trailer", cluster.getProperty("name") + "'s trailer is released. Please drop it using in-car unit.", cluster.getId(),false);
            } else {
                Log.d("MISSTINGT", "" + (trailerIndex + 1) + " is missing. Not good.");
                Incar targetTrailer = hookedRepeaters.get(trailerIndex);
                NotificationHelper.showAlarmNotification(id,
                        "Missing Trailer", targetTrailer.getProperty("name") + " is missing.", targetTrailer.getId(),false);

                // Sensors matching any trailer address after the missing one have their pending
                // changes discarded and are removed, so finishSync does not save them; iterating
                // over a copy makes this removal possible.
                for (int i = trailerIndex + 1; i < trailerBdas.size(); i++) {
                    for (Sensor sensor : new ArrayList<Sensor>(sensors.values())) {
                        if (sensor.getProperty("").equals(trailerBdas.get(i))) {
                            Log.d("MISSTINGT", sensor.getProperty("") + " belongs to T" + i);
                            sensor.discardPending();
                            sensors.remove(sensor.getId());
                        }
                    }
                }
            } finishSync(gatt);
        }
    }

    /**
     * Layout: bytes 0 to 5 hold the address, 8 to 9 the axle, 10 to 11 the tire and 12 to 13 the
     * pressure, all little-endian; byte 14 is the temperature, byte 15 the mode, and the optional
     * bytes 16 to 18 hold the missing count, an rssi flag and the rssi.
     */
    private void handleSensorData(byte[] data) {
        int axleId, tireId, pressure, temperature, mode;
        // These defaults are used when the optional bytes are absent.
        int missingCount = 4, rssi = 0;

        if (data.length < 16) {
            return;
        }

        byte[] sensorBdaRaw = Arrays.copyOfRange(data, 0, 6);

        axleId = (data[8] & 0xff) + ((data[9] & 0xff) << 8);
        tireId = (data[10] & 0xff) + ((data[11] & 0xff) << 8);
        pressure = (data[12] & 0xff) + ((data[13] & 0xff) << 8);
        // The temperature byte carries an offset of 40; e.g. 65 becomes 25.
        temperature = (data[14] & 0xff) - 40;
        mode = data[15] & 0xff;

        if (data.length > 16) {
            missingCount = data[16] & 0xff;
        }
        if (data.length > 18 && (data[17] & 0xff) == 1) {
            // The byte is not masked, so rssi keeps its sign; e.g. 0xC4 becomes -60.
            rssi = data[18];
        }

        Log.i("Command sensor data", BluetoothScanner.bytesToHex(sensorBdaRaw) + ", " + axleId + ", " + tireId + ", " + pressure + ", " + temperature + ", " + mode + ", " + missingCount + ", " + rssi);

        // Only sensors collected from reports are updated, but every data command is counted.
        Sensor sensor = sensors.get(BluetoothScanner.bytesToHex(sensorBdaRaw));
        if (sensor != null) {
            FileLogger.logRssi("=\""+BluetoothScanner.bytesToHex(sensorBdaRaw)+"\","+
                    (sensor.getProperty("axleId")!=null?sensor.getProperty("axleId"):"?")+","+
                    (sensor.getProperty("tireId")!=null?sensor.getProperty("tireId"):"?")+","+
                    axleId+","+tireId+","+pressure+","+temperature+","+missingCount+","+rssi);
            // Readings are stored only when the missing count is 0 and the pressure is not 2047;
            // otherwise the stored missing count can only go up.
            if (missingCount == 0 && pressure != 2047) {
                sensor.setProperty("", axleId);
                sensor.setProperty("", tireId);
                sensor.setProperty("lastSeen", timestamp);
                sensor.setProperty("missingCount", missingCount);
                sensor.setProperty("pressure", pressure);
                sensor.setProperty("rssi", rssi);
                sensor.setProperty("temperature", temperature);
            } else if (sensor.getProperty("missingCount") == null) {
                sensor.setProperty("missingCount", missingCount);
            } else if (((Integer)sensor.getProperty("missingCount")) < missingCount) {
                sensor.setProperty("missingCount", missingCount);
            }
            sensor.setProperty("mode", mode);
            // The alert type is computed after the updates above, and any value other than 4 sets
            // hasError on the Incar opened from that sensor property.
            sensor.setProperty("alertType", AlertCalculator.calculateAlertType(sensor));
            if ((Integer)sensor.getProperty("alertType") != 4) {
                Incar.open((String)sensor.getProperty("")).setProperty("hasError", true);
            }
            if (location != null) {
                sensor.setProperty("lastLat", location.getLatitude());
                sensor.setProperty("lastLng", location.getLongitude());
            }

            sensor.setProperty("from", "incar");
        }

        sensorDataCount++;
        // The sync ends when the last expected data command arrives, but only while firmwareReady
        // is false.
        if (sensorDataCount == expectedSensorCount && !firmwareReady) {
            this.finishSync(gatt);
        }
    }

    private void handleSensorCount(byte[] data) {
        // The data counter is reset for each count command; byte 1 is the number of data commands
        // to expect.
        sensorDataCount = 0;
        if (data.length < 2) {
            return;
        }
        expectedSensorCount = data[1] & 0xff;

        // With zero sensors to expect, the sync finishes at once.
        if (expectedSensorCount == 0 && !firmwareReady) {
            this.finishSync(gatt);
        }
    }

    private void finishSync(BluetoothGatt gatt) {
        try {
            if (location != null) {
                cluster.setProperty("lastAccuracy", location.getAccuracy());
                cluster.setProperty("lastLat", location.getLatitude());
                cluster.setProperty("lastLng", location.getLongitude());
                cluster.setProperty("lastSpeed", location.getSpeed());
            }
            cluster.save();
            LocationTracker.setBda((String) cluster.getProperty(""));
        } catch (Exception e) {
            Log.e("Exception", "Cluster " + cluster.getId() + " failed to save.");
            // If the cluster fails to save, the session disconnects without setting syncComplete,
            // so nothing else is saved and the listener is told onDisconnected.
            this.disableNotifications(gatt);
            return;
        }

        // Failures for a single repeater or sensor are logged and do not stop the other saves.
        for (Incar hookedCluster : hookedRepeaters) {
            try {
                hookedCluster.save();
            } catch (Exception e) {
                Log.e("Exception", "Cluster " + hookedCluster.getId() + " failed to save.");
            }
        }

        for (Sensor sensor : sensors.values()) {
            try {
                sensor.saveAndPost(true);
            } catch (Exception e) {
                Log.e("Exception", "Sensor " + sensor.getId() + " failed to save.");
            }
        }


        // This is set before disconnecting so that the disconnect callback reports onSynced.
        syncComplete=true;
        this.disableNotifications(gatt);
    }

    /**
     * Writes an empty payload to the notify characteristic through writeDelayed; requestSensors
     * does the same, and the two differ only in when they are called.
     */
    protected void requestStatus(BluetoothGatt gatt) {
        BluetoothGattCharacteristic syncCharacteristic = this.service.getCharacteristic(notifyUuid);
        writeDelayed(gatt, syncCharacteristic, new byte[]{});
    }

    protected void requestSensors(BluetoothGatt gatt) {
        BluetoothGattCharacteristic syncCharacteristic = this.service.getCharacteristic(notifyUuid);
        writeDelayed(gatt, syncCharacteristic, new byte[]{});
    }

    /**
     * Turns notifications on or off locally and then writes the client configuration descriptor;
     * the result comes back in onDescriptorWrite.
     */
    protected void setNotification(BluetoothGatt gatt, boolean enabled) {
        BluetoothGattDescriptor descriptor = this.service.getCharacteristic(notifyUuid)
                .getDescriptor(clientConfigUuid);
        gatt.setCharacteristicNotification(descriptor.getCharacteristic(), enabled);
        if (enabled) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        gatt.writeDescriptor(descriptor);
    }

    /**
     * The value is returned in onCharacteristicRead, which stores the firmware and sends the first
     * request.
     */
    private void readFirmware(BluetoothGatt gatt) {
        BluetoothGattService firmwareService = gatt.getService(firmwareServiceUuid);
        BluetoothGattCharacteristic firmwareCharacteristic = firmwareService
                .getCharacteristic(firmwareVersionUuid);
        this.readCharacteristic(gatt, firmwareCharacteristic);
    }

    /**
     * Gets the session's results; onDeviceReady receives the serial passed to the constructor.
     */
    public interface SyncListener {
        void onSynced();

        void onDisconnected();

        void onDeviceReady(String serial);
    }
}
