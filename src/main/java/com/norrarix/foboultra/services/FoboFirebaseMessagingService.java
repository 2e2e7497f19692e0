/*
 * Routes FCM data messages. Messages with messageType "sensorAlert" go to the running
 * AlarmService. Any other messageType purges the in-car record named by "bda" and refreshes the
 * list screen if it is open. Messages without messageType are ignored.
 */
package com.norrarix.foboultra.services;

import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.models.Incar;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FoboFirebaseMessagingService  extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null)
            return;

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null && remoteMessage.getData().containsKey("messageType")) {
            if (remoteMessage.getData().get("messageType") != null
                    && remoteMessage.getData().get("messageType").equals("sensorAlert")) {

                // Alerts are dropped while AlarmService.instance is null, which is the case before
                // that service has first started.
                if (AlarmService.instance != null)
                    AlarmService.instance.handleFcmAlert(remoteMessage.getData());

            } else {

                // Any failure while purging or refreshing is caught and printed, so the message
                // handler itself does not throw.
                try {
                    Incar.open(remoteMessage.getData().get("bda")).purge();
                    if (IncarListActivity.instance != null) {
                        IncarListActivity.instance.refresh("Firebase");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }

        }
    }



}
