/*
 * Keeps the app running as a foreground service with an ongoing notification. Tapping it opens the
 * in-car list, and its Disable action shuts the app down. onCreate builds both intents before
 * setupNotification reads them. It registers the stop receiver and publishes instance only when a
 * user is logged in; otherwise the service stops right after entering the foreground. The stop
 * receiver halts replication, location updates and the alarm and scan services, then ends the
 * process.
 */
package com.norrarix.foboultra.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.norrarix.foboultra.R;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.LocationTracker;
import com.norrarix.foboultra.ble.Session;

public class FoboService extends Service {

    public static FoboService instance;

    private Notification.Builder notificationBuilder;
    private PendingIntent contentPendingIntent;
    private PendingIntent stopPendingIntent;
    private NotificationManager notificationManager;
    private NotificationChannel notificationChannel;

    private Intent contentIntent;
    private Intent stopIntent;

    private BroadcastReceiver stopReceiver;

    private String channelId = "FoboUltraChannel";

    /**
     * From Android 8.0 a low-importance channel is created and the builder is tied to it; older
     * versions build without a channel. contentIntent and stopPendingIntent must already be set.
     * startForeground always uses id 500, so every call updates the same notification.
     */
    public void setupNotification() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationManager  = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationChannel = new NotificationChannel(channelId, "FoboUltra", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("FoboUltra Service");
            if (notificationManager != null) {
                notificationManager .createNotificationChannel(notificationChannel);
            }
            notificationBuilder = new Notification.Builder(this, channelId);
            notificationBuilder.setChannelId(channelId);
        } else {
            notificationBuilder = new Notification.Builder(this);
        }
        contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.addAction(R.drawable.ic_notification_disable, "Disable", stopPendingIntent);
        notificationBuilder.setContentIntent(contentPendingIntent);
        notificationBuilder.setContentText("Running...").setContentTitle("Fobo Ultra Service");
        notificationBuilder.setOngoing(true).setSmallIcon(R.drawable.notification_icon);

        startForeground(500, notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        Log.e("Service", "Fobo Service-> create");
        super.onCreate();
        // CLEAR_TOP with SINGLE_TOP brings an existing list activity to the front instead of
        // stacking a new copy.
        contentIntent = new Intent(this, IncarListActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The Disable action broadcasts this action string, and the receiver registered below
        // listens for the same string.
        stopIntent = new Intent("stopfoboultraservice");
        stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Runs before the login check so startForeground is called even when the service is about
        // to stop.
        setupNotification();

        // Without a login the service stops here, leaving instance null and no receiver
        // registered; onDestroy relies on that.
        if(!Session.isLoggedIn()) {
            stopSelf();
            return;
        }

        instance = this;

        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DatabaseHelper.stopPullReplication();
                LocationTracker.stopLocationUpdates();
                stopService(new Intent(FoboService.this, AlarmService.class));
                stopService(new Intent(FoboService.this, BluetoothScanService.class));
                // Background work and child services stop first, then the notification is removed
                // and the service stopped. instance is cleared before the receiver unregisters
                // itself, so onDestroy does not unregister it a second time.
                stopForeground(true);
                stopSelf();
                instance = null;
                try {
                    unregisterReceiver(stopReceiver);
                } catch (Exception e){
                    e.printStackTrace();
                }
                // Ends the whole app process once everything above has been stopped.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        registerReceiver(stopReceiver, new IntentFilter("stopfoboultraservice"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("Service", "Fobo Service-> start");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e("Service", "Fobo Service-> destroy");
        // instance equals this only while the stop receiver is registered and has not removed
        // itself, so unregisterReceiver is never called on a receiver that is not registered.
        if (instance == this) {
            instance = null;
            unregisterReceiver(stopReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
