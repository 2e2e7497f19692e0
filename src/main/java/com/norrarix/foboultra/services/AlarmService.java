/*
 * Raises phone notifications for tyre alerts that arrive either as changes in the local Couchbase
 * Lite database or as FCM data messages. Both paths do the same steps: pack the sensor address
 * into a notification id, format the kPa pressure in the chosen unit, map the tire id to a letter,
 * then pick a message and alarm style from the alert type. The database path is a listener
 * registered in onStartCommand and removed in onDestroy. The FCM path reaches this class through
 * the static instance set in onStartCommand. The listener, the last sensor document and its in-car
 * document are static and shared by every run.
 */
package com.norrarix.foboultra.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.ble.BluetoothScanner;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.NotificationHelper;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.ble.UnitConverter;

import java.util.ArrayList;
import java.util.Map;

public class AlarmService extends Service {

    /**
     * Set on each start. FoboFirebaseMessagingService calls handleFcmAlert through it when it is
     * not null.
     */
    public static AlarmService instance;
    /**
     * Kept static so a repeated onStartCommand can remove the listener added by the previous call
     * before adding a new one.
     */
    private static Database.ChangeListener changeListener;
    private static Document sensorDocument;
    private static Document incarDocument;

    private String defaultTitle = "Warning";
    /**
     * Formatted pressure plus unit label, rebuilt for every alert and passed into the message
     * templates.
     */
    private String alertMessage;
    private String incarName;


    NotificationHelper notifier = new NotificationHelper();
    UnitConverter unitConverter = new UnitConverter();

    BluetoothScanner bdaCodec = new BluetoothScanner();
    private String pressureUnitLabel = "kpa";
    private ArrayList<String> alertHistory = new ArrayList<>();

    /**
     * Letters for tire positions 1 to 4. tirePositionIndex keeps its result within this string's
     * length.
     */
    private String tirePositionLetters = "ABCD";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Alarm Service", "Started.");

        instance = this;

        // Removing first leaves at most one listener from this service. Each onStartCommand would
        // otherwise add another, and one change would raise several identical alerts.
        DatabaseHelper.getDatabase().removeChangeListener(changeListener);
        changeListener = new Database.ChangeListener(){
            @Override
            public void changed(Database.ChangeEvent event) {
                // One event can carry several document changes. Each document is fetched fresh and
                // checked on its own, so a continue below skips only that change.
                for(DocumentChange documentChange: event.getChanges()){
                    sensorDocument = DatabaseHelper.getDocument(documentChange.getDocumentId());
                    // Only documents of type "sensor" that name their in-car unit in "bda" go
                    // further. That address is also the id of the in-car document.
                    if(sensorDocument.getProperty("type")!=null
                            && sensorDocument.getProperty("type").equals("sensor")
                            && sensorDocument.getProperty("bda") !=null) {

                        String incarBda = (String) sensorDocument.getProperty("bda");

                        incarDocument = DatabaseHelper.getDocument(incarBda);

                        incarName = (String) incarDocument.getProperty("name");

                        // An alert is raised only for readings reported by the in-car unit, where
                        // "from" is "incar". The unit's "syncBy" must also equal the signed-in
                        // account's email, so units synced by another account stay silent here.
                        if(sensorDocument.getProperty("pressure")!=null
                                && sensorDocument.getProperty("from")!=null
                                && sensorDocument.getProperty("from").equals("incar")
                                && incarDocument.getProperty("syncBy")!=null
                                && incarDocument.getProperty("syncBy").equals(Session.getEmail())) {

                            // pressure is in kPa, and alertType selects the case in the switch
                            // below.
                            final int pressure = ((Integer) sensorDocument.getProperty("pressure"));
                            final int status = ((Integer) sensorDocument.getProperty("alertType"));

                            // Built as "tire_<axleId>_<tireId>", for example "tire_1_2".
                            // tirePositionIndex reads its character at index 7.
                            final String tirePath = "tire_" + sensorDocument.getProperty("axleId").toString() + "_" + sensorDocument.getProperty("tireId").toString();

                            final String sensorBda = (String) sensorDocument.getProperty("sensorBda");
                            if (sensorBda == null) {
                                continue;
                            }
                            final byte[] bdaBytes = bdaCodec.hexToBytes(sensorBda);
                            if (bdaBytes == null || bdaBytes.length < 4) {
                                continue;
                            }
                            // Notification id built from the first four bytes of the sensor address
                            int nid = 0;
                            // Bytes are packed little-endian, so 01 02 03 04 gives 0x04030201 =
                            // 67305985. Java bytes are signed, so a byte of 0x80 or more is
                            // sign-extended before it is added. One sensor address always yields
                            // the same id.
                            nid += bdaBytes[0];
                            nid += bdaBytes[1] << 8;
                            nid += bdaBytes[2] << 16;
                            nid += bdaBytes[3] << 24;

                            int pressureUnit = unitConverter.getPressureUnit();
                            // The label is indexed by the same preference code that formatPressure
                            // used, so number and label agree. For example, 250 with psi selected
                            // gives "36.3" followed by the psi entry.
                            pressureUnitLabel = FoboApplication.getContext().getResources().getStringArray(R.array.pressure_unit_entries)[pressureUnit];
                            alertMessage = unitConverter.formatPressure(Integer.toString(pressure)) + " " + pressureUnitLabel;

                            // Tire letter taken from the digit at index 7 of the tire path
                            int positionIndex = tirePositionIndex(tirePath);
                            // A negative index means index 7 held no digit from 1 to 4, for
                            // example when axleId has two characters. That change is skipped
                            // without a notification.
                            if (positionIndex < 0) {
                                continue;
                            }
                            char position = tirePositionLetters.toUpperCase().charAt(positionIndex);
                            // The title is the unit name, " tire ", the axle id and the position
                            // letter, so axle 1, tire 2 ends in "tire 1B".
                            String titleTire = incarName + " tire " + sensorDocument.getProperty("axleId").toString() + position;

                            // Types 3, 2 and 1 are low-pressure levels 1 to 3, and 5, 6 and 7 are
                            // high-pressure levels 1 to 3. Type 8 is a missing sensor, 9 low
                            // battery, 10 high temperature and 0 zero pressure. Types 3 and 5 pass
                            // loop=false and the other alarms pass true. Types 8 and 9 use the
                            // four-argument overload. Type 4 and unlisted values raise nothing.
                            switch (status) {
                                case 3:
                                    showAlert(nid, titleTire,
                                            String.format(AlarmService.this.getText(R.string.notification_tirePressureL1Low).toString(), alertMessage),
                                            incarBda, false);
                                    break;
                                case 2:
                                    showAlert(nid, titleTire,
                                            String.format(AlarmService.this.getText(R.string.notification_tirePressureL2Low).toString(), alertMessage),
                                            incarBda, true);
                                    break;
                                case 1:
                                    showAlert(nid, titleTire,
                                            String.format(AlarmService.this.getText(R.string.notification_tirePressureL3Low).toString(), alertMessage),
                                            incarBda, true);
                                    break;
                                case 5:
                                    showAlert(nid, titleTire,
                                            String.format(AlarmService.this.getText(R.string.notification_tirePressureL1High).toString(), alertMessage),
                                            incarBda, false);
                                    break;
                                case 6:
                                    showAlert(nid, titleTire,
                                            String.format(AlarmService.this.getText(R.string.notification_tirePressureL2High).toString(), alertMessage),
                                            incarBda, true);
                                    break;
                                case 7:
                                    showAlert(nid, titleTire,
                                            String.format(AlarmService.this.getText(R.string.notification_tirePressureL3High).toString(), alertMessage),
                                            incarBda, true);
                                    break;
                                case 8:
                                    showAlert(nid, titleTire,
                                            String.format(AlarmService.this.getText(R.string.notification_tirePressureMissing).toString()),
                                            incarBda);
                                    break;
                                case 9:
                                    showAlert(nid, titleTire,
                                            String.format(AlarmService.this.getText(R.string.notification_tireLowBattery).toString()),
                                            incarBda);
                                    break;
                                case 10:
                                    showAlert(nid, titleTire,
                                            String.format(AlarmService.this.getText(R.string.notification_tireHighTemperature).toString()),
                                            incarBda, true);
                                    break;
                                case 0:
                                    // Zero pressure raises an alert only when the zero-pressure
                                    // preference is on; otherwise the change is only logged.
                                    if(UnitConverter.isZeroPressureAlertEnabled()) {
                                        showAlert(nid, titleTire,
                                                String.format(AlarmService.this.getText(R.string.notification_tirePressureZero).toString(), alertMessage),
                                                incarBda, true);
                                    }
                                    break;

                            }

                            Log.i("Alarm Service", "Sensor " + sensorDocument.getProperty("sensorBda") + " changed.");
                        }
                    }
                }
            }
        };
        DatabaseHelper.getDatabase().addChangeListener(changeListener);
        return START_STICKY;
    }

    /**
     * Takes the FCM data map, whose string values are incarBda, incarName, pressure, alertType,
     * axleId, tireId and sensorBda. Unlike the database path, it does not check type, source or
     * syncBy. Any unusable field logs a warning and drops the whole message.
     */
    public void handleFcmAlert(Map<String, String> data){
        String incarBda = data.get("incarBda");
        String incarName = data.get("incarName");

        final int pressure;
        final int status;
        try {
            // Integer.parseInt throws NumberFormatException on null as well as on non-numeric
            // text, so a missing pressure or alertType also ends here.
            pressure = Integer.parseInt(data.get("pressure"));
            status = Integer.parseInt(data.get("alertType"));
        } catch (NumberFormatException e) {
            Log.w("Alarm Service", "Invalid alert payload from fcm.");
            return;
        }

        // A missing axleId or tireId becomes the text "null", as in "tire_null_null". Its
        // character at index 7 is 'l', with numeric value 21, so tirePositionIndex rejects it.
        final String tirePath = "tire_" + data.get("axleId") + "_" + data.get("tireId");

        final String sensorBda = data.get("sensorBda");
        if (sensorBda == null) {
            Log.w("Alarm Service", "Invalid alert payload from fcm.");
            return;
        }
        final byte[] bdaBytes =BluetoothScanner.hexToBytes(sensorBda);
        if (bdaBytes == null || bdaBytes.length < 4) {
            Log.w("Alarm Service", "Invalid alert payload from fcm.");
            return;
        }
        // Notification id built from the first four bytes of the sensor address
        int nid = 0;
        // Same packing as the database path, so both sources give one sensor the same notification
        // id.
        nid += bdaBytes[0];
        nid += bdaBytes[1] << 8;
        nid += bdaBytes[2] << 16;
        nid += bdaBytes[3] << 24;

        int pressureUnit = unitConverter.getPressureUnit();
        pressureUnitLabel = FoboApplication.getContext().getResources().getStringArray(R.array.pressure_unit_entries)[pressureUnit];
        // Formatting matches the database path; the label goes into the shared pressureUnitLabel
        // field.
        alertMessage = unitConverter.formatPressure(Integer.toString(pressure)) + " " + pressureUnitLabel;

        // Tire letter taken from the digit at index 7 of the tire path
        int positionIndex = tirePositionIndex(tirePath);
        if (positionIndex < 0) {
            Log.w("Alarm Service", "Invalid alert payload from fcm.");
            return;
        }
        char position = tirePositionLetters.toUpperCase().charAt(positionIndex);
        // incarName comes straight from the payload, so if it is absent the title begins with
        // "null".
        String titleTire = incarName + " tire " + data.get("axleId") + position;


        // Same type-to-message mapping as in onStartCommand. A change to one switch normally needs
        // the same change in the other.
        switch (status) {
            case 3:
                showAlert(nid, titleTire,
                        String.format(AlarmService.this.getText(R.string.notification_tirePressureL1Low).toString(), alertMessage),
                        incarBda, false);
                break;
            case 2:
                showAlert(nid, titleTire,
                        String.format(AlarmService.this.getText(R.string.notification_tirePressureL2Low).toString(), alertMessage),
                        incarBda, true);
                break;
            case 1:
                showAlert(nid, titleTire,
                        String.format(AlarmService.this.getText(R.string.notification_tirePressureL3Low).toString(), alertMessage),
                        incarBda, true);
                break;
            case 5:
                showAlert(nid, titleTire,
                        String.format(AlarmService.this.getText(R.string.notification_tirePressureL1High).toString(), alertMessage),
                        incarBda, false);
                break;
            case 6:
                showAlert(nid, titleTire,
                        String.format(AlarmService.this.getText(R.string.notification_tirePressureL2High).toString(), alertMessage),
                        incarBda, true);
                break;
            case 7:
                showAlert(nid, titleTire,
                        String.format(AlarmService.this.getText(R.string.notification_tirePressureL3High).toString(), alertMessage),
                        incarBda, true);
                break;
            case 8:
                showAlert(nid, titleTire,
                        String.format(AlarmService.this.getText(R.string.notification_tirePressureMissing).toString()),
                        incarBda);
                break;
            case 9:
                showAlert(nid, titleTire,
                        String.format(AlarmService.this.getText(R.string.notification_tireLowBattery).toString()),
                        incarBda);
                break;
            case 10:
                showAlert(nid, titleTire,
                        String.format(AlarmService.this.getText(R.string.notification_tireHighTemperature).toString()),
                        incarBda, true);
                break;
            case 0:
                if(UnitConverter.isZeroPressureAlertEnabled()) {
                    showAlert(nid, titleTire,
                            String.format(AlarmService.this.getText(R.string.notification_tirePressureZero).toString(), alertMessage),
                            incarBda, true);
                }
                break;

        }

        Log.i("Alarm Service", "Sensor " + data.get("sensorBda") + "alert type? " + status + " from fcm.");
    }

    /**
     * Returns the zero-based letter index from the character at index 7, or -1. "tire_1_2" has '2'
     * there, and 2 − 1 gives 1, the letter B. "tire_12_3" has '_' there, so getNumericValue gives
     * -1 and the result is -1. Letters give 10 or more and are also rejected. Paths of 7
     * characters or fewer return -1 before charAt could throw.
     */
    private int tirePositionIndex(String tirePath) {
        if (tirePath.length() <= 7) {
            return -1;
        }
        int index = Character.getNumericValue(tirePath.charAt(7)) - 1;
        return index >= 0 && index < tirePositionLetters.length() ? index : -1;
    }

    /**
     * Forwards to showAlarmNotification with the loop flag chosen per alert type. alertKey is the
     * in-car unit's address.
     */
    public void showAlert(int nid, String title, String body, String alertKey, boolean loop) {
        notifier.showAlarmNotification(nid, title, body, alertKey, loop);
    }

    /**
     * Overload without a loop flag, used for missing-sensor and low-battery alerts through
     * showMissingNotification.
     */
    public void showAlert(int nid, String title, String body, String alertKey) {
        notifier.showMissingNotification(nid, title, body, alertKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the database listener so that document changes no longer raise alerts once
        // the service ends.
        DatabaseHelper.getDatabase().removeChangeListener(changeListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
