/*
 * Posts notifications that open IncarActivity with the given bda as an intent extra. Alarm
 * notifications carry a sound, a group and the lights and vibrate defaults; for emergencies the
 * tone comes from a user preference. Missing-device notifications are plain. On Android O and
 * later each kind gets its own low-importance channel, and the alarm tone plays directly through a
 * Ringtone. Both methods store the caller's id and post under it, so reusing an id replaces the
 * earlier notification.
 */
package com.norrarix.foboultra.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.activities.IncarActivity;

public class NotificationHelper {

    /**
     * Overwritten by each call, so it holds only the id of the last notification posted.
     */
    private static int notificationId = 1;

    /**
     * Display the notification
     *
     * Emergency as true indicates a special emergency notification
     */
    public static void showAlarmNotification(final int id, String title, String message, String bda, Boolean isEmergency) {

        notificationId = id;

        Uri alarmSound = Uri.parse("android.resource://com.norrarix.foboultra/" + R.raw.alert_vibration);

        // isEmergency is a Boolean that is unboxed here, so callers must pass a non-null value.
        if(isEmergency ) {
            // Process the alarm tone in the saved preferences
            SharedPreferences alarmTonePreferences = FoboApplication.getContext().getSharedPreferences("preference_alarmTone", Context.MODE_PRIVATE);
            // This is an index into alarmToneRawFiles, and it is 0 when no tone has been saved.
            int alarmSelection = alarmTonePreferences.getInt("alarmTone", 0);

            // Selection 2 picks the third name in the array. getIdentifier turns that name into a
            // raw resource id, or 0 when no resource has that name.
            String alarmTone = FoboApplication.getContext().getResources().getStringArray(R.array.alarmToneRawFiles)[alarmSelection];
            int soundId = FoboApplication.getContext().getResources().getIdentifier(alarmTone, "raw", FoboApplication.getContext().getPackageName());

            alarmSound = Uri.parse("android.resource://com.norrarix.foboultra/" + soundId);
        }

        NotificationManager notificationManager = (NotificationManager) FoboApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Add the launch intent (we assume they wanted to go to the incar screen)
        Intent launchAppIntent = new Intent(FoboApplication.getContext(), IncarActivity.class);

        /** create a bundle to be passed with the intent into incar screen **/
        Bundle bundle = new Bundle(1);
        bundle.putString("bda", bda);
        launchAppIntent.putExtras(bundle);

        // CLEAR_TASK together with NEW_TASK clears the existing task, so IncarActivity starts as
        // the only activity in it.
        launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Unique request code so each notification gets its own PendingIntent
        int uniqueId = (int) System.currentTimeMillis();
        // The cast keeps only the low 32 bits of the clock, which can be negative; the value only
        // needs to differ between calls.
        PendingIntent launchAppPendingIntent = PendingIntent.getActivity(FoboApplication.getContext(), uniqueId, launchAppIntent, 0);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is silent, so the alarm tone is played directly
            Ringtone ringtone = RingtoneManager.getRingtone(FoboApplication.getContext(), alarmSound);
            // Plays on every alarm call on O and later, whatever the channel does.
            ringtone.play();

            // A channel's importance and sound stay as they were when it was first created;
            // recreating the same id does not change them.
            NotificationChannel channel = new NotificationChannel("NotificationEmergency", "NotificationAlert", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setDescription("Notification-isEmergency");
            notificationManager.createNotificationChannel(channel);

            builder = new Notification.Builder(FoboApplication.getContext(), "NotificationEmergency");
            builder.setChannelId("NotificationEmergency");
        } else {
            builder = new Notification.Builder(FoboApplication.getContext());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setGroup("Alert");
            // The alert is marked as the summary of its own "Alert" group.
            builder.setGroupSummary(true);

        }

        builder.setContentTitle(title)
                .setSmallIcon(R.drawable.notification_icon)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentText(message);
        // On O and later the channel's null sound governs; before O this sound plays with the
        // notification.
        builder.setSound(alarmSound);

        builder.setContentIntent(launchAppPendingIntent);

        Notification notification;
        notification = builder.build();
        // Posting with an id that is already shown updates that notification in place.
        notificationManager.notify(notificationId, notification);

    }

    public static void showMissingNotification(final int id, String title, String message, String bda){

        notificationId = id;

        NotificationManager notificationManager = (NotificationManager) FoboApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Add the launch intent (we assume they wanted to go to the incar screen)
        Intent launchAppIntent = new Intent(FoboApplication.getContext(), IncarActivity.class);

        /** create a bundle to be passed with the intent into incar screen **/
        Bundle bundle = new Bundle(1);
        bundle.putString("bda", bda);
        launchAppIntent.putExtras(bundle);

        launchAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Unique request code so each notification gets its own PendingIntent
        int uniqueId = (int) System.currentTimeMillis();
        PendingIntent launchAppPendingIntent = PendingIntent.getActivity(FoboApplication.getContext(), uniqueId, launchAppIntent, 0);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel has low importance, so the notification appears without sound.
            NotificationChannel channel = new NotificationChannel("NotificationMissing", "NotificationMute", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Notification-isMissing");

            notificationManager.createNotificationChannel(channel);
            builder = new Notification.Builder(FoboApplication.getContext(), "NotificationMissing");
            builder.setChannelId("NotificationMissing");
        } else {
            builder = new Notification.Builder(FoboApplication.getContext());
        }

        // Unlike alarm notifications, no defaults, sound or group are set.
        builder.setContentTitle(title)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setContentText(message);

        builder.setContentIntent(launchAppPendingIntent);

        Notification notification;
        notification = builder.build();

        notificationManager.notify(notificationId, notification);
    }
}
