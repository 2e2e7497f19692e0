/*
 * Saves each refreshed FCM registration token into Session whenever Firebase issues a new one, and
 * logs it.
 */
package com.norrarix.foboultra.services;

import android.util.Log;

import com.norrarix.foboultra.ble.Session;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FoboFirebaseInstanceIDService extends FirebaseInstanceIdService{

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i("Firebase", "New token: " + refreshedToken);
        Session.saveToken(refreshedToken);
    }
}
