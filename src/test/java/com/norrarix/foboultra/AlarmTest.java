/*
 * Runs AlarmService against sensor documents written straight into the local database, then reads
 * back the notifications it posts. setUp signs in, stores the parent unit and starts the service.
 * Each reading() saves one sensor document and idles the looper so the service handles the change
 * before the assertions. The tests check the notification id, title, text, channel and sound for
 * each alert type, and the cases that post nothing. Session, the list screen's static instance and
 * the service are shared state, so tearDown clears all three.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norrarix.foboultra.activities.IncarActivity;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.services.AlarmService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/** Job 16: tyre alarms raised by sensor documents that this user's sync wrote. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    private static final String EMAIL = "driver@mail.example.com";
    private static final String UNIT = "A1B2C3D4E5F6";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private ServiceController<AlarmService> alarms;

    @Before
    public void setUp() throws Exception {
        // No list screen is showing: one left resumed by an earlier test would refresh on every unit saved here.
        IncarListActivity.instance = null;
        Session.verifySession(EMAIL, "device-1", "key-1");
        // Gives every data source empty media info so the shadow media player accepts whichever
        // tone the service plays.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // The unit is stored before the service starts, owned and synced by this user.
        unit(UNIT, EMAIL);
        alarms = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // A list screen that a test left resumed would reload from the deleted database.
        IncarListActivity.instance = null;
        Session.logout();
        if (alarms != null) {
            alarms.destroy();
        }
        // Drains callbacks queued by the logout and the service teardown so they do not run during
        // the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores a unit document keyed by its address; syncBy decides whether its sensors' readings
     * raise alarms for this user, as the last test shows.
     */
    private static void unit(String bda, String syncBy) throws Exception {
        Map<String, Object> unit = new HashMap<>();
        unit.put("type", "incar");
        unit.put("bda", bda);
        unit.put("name", "Truck");
        unit.put("owner", syncBy);
        unit.put("syncBy", syncBy);
        DatabaseHelper.getDocument(bda).putProperties(unit);
    }

    /** Saves a reading of the sensor whose address starts with the given byte; returns its notification id. */
    private static int reading(int firstByte, String parent, Integer pressure, int alertType, String from) throws Exception {
        // firstByte 1 gives the sensor address 010B0C0D0E0F and the id 0x0D0C0B01, which is the
        // first four address bytes in reverse order, so each first byte has its own notification
        // id.
        String sensorBda = String.format("%02X0B0C0D0E0F", firstByte);
        Map<String, Object> sensor = new HashMap<>();
        sensor.put("type", "sensor");
        // bda is the parent unit's address, which ties the reading to that unit's name and syncBy.
        sensor.put("bda", parent);
        sensor.put("sensorBda", sensorBda);
        sensor.put("pressure", pressure);
        sensor.put("alertType", alertType);
        sensor.put("axleId", 2);
        sensor.put("tireId", 4);
        // from records where the reading came from; only "incar" posts, as the last test shows.
        sensor.put("from", from);
        DatabaseHelper.getDocument(sensorBda).putProperties(sensor);
        shadowOf(Looper.getMainLooper()).idle();
        return 0x0D0C0B00 + firstByte;
    }

    private Notification posted(int id) {
        return shadowOf(manager).getNotification(id);
    }

    @Test
    public void readingFromThisUsersSyncPostsTheTyreAlarm() throws Exception {
        int id = reading(1, UNIT, 310, 3, "incar");

        Notification alarm = posted(id);
        // The title is the unit name followed by the axle and tire, so axleId 2 with tireId 4
        // reads 2D.
        assertEquals("Truck tire 2D", alarm.extras.getString(Notification.EXTRA_TITLE));
        // alertType 3 is the first low level, and its text shows the reading in kPa.
        assertEquals("Pressure low: 310 kPa", alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens IncarActivity for the parent unit, not for the sensor.
        Intent open = shadowOf(alarm.contentIntent).getSavedIntent();
        assertEquals(IncarActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(UNIT, open.getStringExtra("bda"));
    }

    @Test
    public void serviceStartedAgainHandlesEachReadingOnce() throws Exception {
        // A second start command reaches the running service; the count below must still be 1, so
        // restarting does not make the service handle a change twice.
        alarms.startCommand(0, 2);
        reading(1, UNIT, 310, 3, "incar");

        int handled = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Alarm Service")) {
            // Counts only this sensor's change line under the Alarm Service tag.
            if (item.msg.equals("Sensor 010B0C0D0E0F changed.")) {
                handled++;
            }
        }
        assertEquals(1, handled);
    }

    @Test
    public void alertTypesPickTheirTextAndToneVibrationOrTheSilentMissingChannel() throws Exception {
        // Zero-pressure alerts need this setting, and alarmTone 1 selects the siren resource
        // expected below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_key_alert_at_zero_pressure", true).commit();
        app.getSharedPreferences("preference_alarmTone", 0).edit().putInt("alarmTone", 1).commit();
        String tone = "android.resource://com.norrarix.foboultra/" + R.raw.alarm_siren;
        String vibration = "android.resource://com.norrarix.foboultra/" + R.raw.alert_vibration;
        // alertType -> text, sound (null: the silent missing channel)
        Object[][] rules = {
                {R.string.notification_tirePressureZero, tone},
                {R.string.notification_tirePressureL3Low, tone},
                {R.string.notification_tirePressureL2Low, tone},
                {R.string.notification_tirePressureL1Low, vibration},
                {null, null},
                {R.string.notification_tirePressureL1High, vibration},
                {R.string.notification_tirePressureL2High, tone},
                {R.string.notification_tirePressureL3High, tone},
                {R.string.notification_tirePressureMissing, null},
                {R.string.notification_tireLowBattery, null},
                {R.string.notification_tireHighTemperature, tone}};

        // Each alert type uses its own first byte, so every notification has its own id and none
        // overwrites an earlier one.
        for (int alertType = 0; alertType < rules.length; alertType++) {
            Notification alarm = posted(reading(alertType + 1, UNIT, 280, alertType, "incar"));
            String type = "alertType " + alertType;
            // alertType 4, a reading within limits, posts no notification at all.
            if (rules[alertType][0] == null) {
                assertNull(type, alarm);
                continue;
            }
            assertEquals(type, String.format(app.getString((Integer) rules[alertType][0]), "280 kPa"),
                    alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            String sound = (String) rules[alertType][1];
            // Silent alerts go to the NotificationMissing channel with no sound; all others go to
            // NotificationEmergency with the tone or the vibration resource.
            assertEquals(type, sound == null ? "NotificationMissing" : "NotificationEmergency", alarm.getChannelId());
            assertEquals(type, sound == null ? null : Uri.parse(sound), alarm.sound);
        }
    }

    @Test
    public void nothingIsPostedUnlessAPressureReadingCameFromThisUsersSync() throws Exception {
        // A second unit, synced by another account.
        unit("A1B2C3D4E5F7", "other.driver@mail.example.com");

        // Each of these readings fails exactly one condition: no source, a source other than
        // incar, a unit synced by someone else, no pressure, and a zero alert without the setting.
        reading(1, UNIT, 280, 2, null);
        reading(2, UNIT, 280, 2, "cloud");
        reading(3, "A1B2C3D4E5F7", 280, 2, "incar");
        reading(4, UNIT, null, 2, "incar");
        // A zero-pressure alert needs the user's zero-alert setting.
        reading(5, UNIT, 0, 0, "incar");
        assertEquals(0, shadowOf(manager).size());

        // The same reading with every condition met posts exactly one notification.
        reading(6, UNIT, 280, 2, "incar");
        assertEquals(1, shadowOf(manager).size());
    }
}
