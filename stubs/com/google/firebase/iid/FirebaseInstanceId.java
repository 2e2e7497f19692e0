// Stand-in for the instance id of the Firebase instance-id library, which is not served for this
// build: this install's push token, made once and kept in the app's SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    /** Set by FirebaseInstanceIdService when it is created. */
    static Context context;

    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never null, unlike the library's getToken, which gives null until a token has been fetched.
     */
    public synchronized String getToken() {
        SharedPreferences preferences = context.getSharedPreferences("pushInstanceId", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
