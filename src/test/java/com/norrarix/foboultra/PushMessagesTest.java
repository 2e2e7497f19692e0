/*
 * Delivers Firebase intents straight to the app's messaging and instance-id services under
 * Robolectric and checks what each message type does. A sensorAlert posts a tire alarm
 * notification, but only once AlarmService has an instance. A purge deletes its unit's document
 * and refreshes the open list. A refreshed token is stored in Session and then written to the user
 * document by DatabaseHelper.uploadDeviceInfo. tearDown clears the list instance, logs out and
 * idles the looper between tests.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.couchbase.lite.Document;
import com.google.firebase.iid.FirebaseInstanceId;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.services.AlarmService;
import com.norrarix.foboultra.services.FoboFirebaseInstanceIDService;
import com.norrarix.foboultra.services.FoboFirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;


@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private static final String EMAIL = "driver@mail.example.com";

    @After
    public void tearDown() {
        IncarListActivity.instance = null;
        Session.logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sensorAlertMessagePostsTyreAlarm() {
        Session.verifySession(EMAIL, "device-1", "key-1");
        // The host plays the alarm tone as a silent clip.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // The alert fields arrive as string extras on a MESSAGING_EVENT intent, which is how the
        // messaging service receives a data message.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("messageType", "sensorAlert")
                .putExtra("incarBda", "A1B2C3D4E5F6")
                .putExtra("incarName", "BlueTruck")
                .putExtra("pressure", "520")
                .putExtra("alertType", "2")
                .putExtra("axleId", "3")
                .putExtra("tireId", "2")
                .putExtra("sensorBda", "0A0B0C0D");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A push that wakes the app before any screen has started the alarm service shows nothing.
        AlarmService.instance = null;
        Robolectric.buildService(FoboFirebaseMessagingService.class, message).create().startCommand(0, 1);
        // Checked under the id the alarm would use, which shows that nothing was posted for this
        // sensor.
        assertNull(shadowOf(manager).getNotification(0x0D0C0B0A));

        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        // With AlarmService created and started, the same message now posts its alarm.
        Robolectric.buildService(FoboFirebaseMessagingService.class, message).create().startCommand(0, 1);

        // The id is made from the first four bytes of sensorBda.
        Notification alarm = shadowOf(manager).getNotification(0x0D0C0B0A);
        assertNotNull(alarm);
        // The title is the incar name followed by the tire, with axle 3 and tire 2 shown as 3B,
        // and the text carries the pressure 520.
        assertEquals("BlueTruck tire 3B", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("520"));
    }

    @Test
    public void otherMessagePurgesItsUnitAndRefreshesTheList() throws Exception {
        Session.verifySession(EMAIL, "device-1", "key-1");
        // An incar owned by another account is stored locally before the list opens, so the purge
        // has a document to delete.
        SignedIn.put("A1B2C3D4E5F6", "type", "incar", "bda", "A1B2C3D4E5F6", "airpair", "AIRPAIR01", "name", "BlueTruck",
                "owner", "other.driver@mail.example.com");
        // The not_display_migrate_dialog flag is committed before the list starts, so the screen
        // reads it on its first resume.
        RuntimeEnvironment.getApplication().getSharedPreferences("foboUltraPreference", 0).edit().putBoolean("not_display_migrate_dialog", true).commit();
        Robolectric.buildActivity(IncarListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("messageType", "purge")
                .putExtra("bda", "A1B2C3D4E5F6");
        Robolectric.buildService(FoboFirebaseMessagingService.class, message).create().startCommand(0, 1);
        // The purge's effect on the list is posted to the main looper, so the looper is idled
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(DatabaseHelper.getDatabase().getExistingDocument("A1B2C3D4E5F6"));
        boolean refreshed = false;
        // The refresh is visible only as a log line tagged Refresh with the message Firebase.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Refresh")) {
            refreshed |= item.msg.equals("Firebase");
        }
        assertTrue(refreshed);
    }

    @Test
    public void refreshedTokenIsWrittenToUserDocument() throws Exception {
        Session.verifySession(EMAIL, "device-1", "key-1");
        // The server makes the user document.
        SignedIn.put(EMAIL, "type", "user", "deviceUuid", "device-1");

        // Starting the instance-id service must store the current Firebase token in Session.
        Robolectric.buildService(FoboFirebaseInstanceIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        assertEquals(token, Session.getToken());

        // uploadDeviceInfo writes the session token into the user document under token.
        DatabaseHelper.uploadDeviceInfo();
        Document account = DatabaseHelper.getDatabase().getDocument(EMAIL);
        assertEquals(token, account.getProperty("token"));
    }
}
