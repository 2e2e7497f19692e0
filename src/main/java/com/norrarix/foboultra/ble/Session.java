/*
 * Keeps the login state in private preferences with one cached Fleet. login posts the e-mail,
 * verifySession stores the server's answer, and isLoggedIn and getCurrentAccount read it back.
 * logout undoes all of this on the main thread and opens a fresh login task.
 */
package com.norrarix.foboultra.ble;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.activities.LoginActivity;
import com.norrarix.foboultra.models.Fleet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account. The e-mail, device UUID and secret key from the login server are kept in
 * the "session" preferences, so a new process is still logged in. The push token is kept there
 * too and survives a logout.
 */
public class Session {
    /**
     * Reset to null whenever the credentials change, so the next getCurrentAccount builds a Fleet
     * for the stored e-mail.
     */
    private static Fleet currentAccount;

    private static SharedPreferences getPreferences() {
        // Looked up on every call; the platform caches the preferences object, so reads see the
        // latest commit.
        return FoboApplication.getContext().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * Sends the e-mail to the login server. true only means the request was queued; the answer
     * arrives through the listeners.
     */
    public static boolean login(Context context, String email, Response.Listener<JSONObject> onResponse, Response.ErrorListener onError) {
        // The certificate is installed first, so it is in place for the request that follows.
        HttpHelper.installTrustedCertificate(context);
        JSONObject post = new JSONObject();
        try {
            post.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error means nothing was queued, so false.
            return false;
        }
        return HttpHelper.postJson(HttpHelper.buildUrl("gateway.example", 8002, "user/login"), post, onResponse, onError);
    }

    /**
     * Stores the credentials of the login response. An empty value stores nothing and returns
     * false.
     */
    public static boolean verifySession(String email, String deviceUuid, String secretKey) {
        if (email == null || email.isEmpty() || deviceUuid == null || deviceUuid.isEmpty()
                || secretKey == null || secretKey.isEmpty()) {
            return false;
        }
        // commit writes synchronously, so isLoggedIn sees the new values as soon as this returns.
        getPreferences().edit()
                .putString("email", email)
                .putString("deviceUuid", deviceUuid)
                .putString("secretKey", secretKey)
                .commit();
        currentAccount = null;
        return true;
    }

    public static boolean isLoggedIn() {
        // All three credentials must be stored; the token plays no part.
        return getEmail() != null && getDeviceUuid() != null && getSecretKey() != null;
    }

    public static String getEmail() {
        return getPreferences().getString("email", null);
    }

    /**
     * The sync gateway password, with the e-mail as user.
     */
    public static String getDeviceUuid() {
        return getPreferences().getString("deviceUuid", null);
    }

    /**
     * The PIN of the user's own units.
     */
    public static String getSecretKey() {
        return getPreferences().getString("secretKey", null);
    }

    public static String getToken() {
        return getPreferences().getString("token", null);
    }

    public static void saveToken(String token) {
        // Kept under its own key, which logout does not remove.
        getPreferences().edit().putString("token", token).commit();
    }

    /**
     * The user document, whose id is the e-mail; null when logged out. One instance is kept, since
     * each new Fleet adds a change listener to the document.
     */
    public static Fleet getCurrentAccount() {
        // Built lazily and only while logged in; after a logout it stays null until new
        // credentials are stored.
        if (currentAccount == null && isLoggedIn()) {
            currentAccount = new Fleet(getEmail());
        }
        return currentAccount;
    }

    /**
     * Deletes the local database while the e-mail is still known, then forgets the credentials
     * and shows the login screen. Posted to the main thread, because a logout can be asked from
     * inside a database change notification, and deleting the database waits for that to end.
     */
    public static void logout() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Must run before the credentials are removed, since the e-mail is read here as
                // its argument.
                DatabaseHelper.logout(getEmail());
                getPreferences().edit()
                        .remove("email")
                        .remove("deviceUuid")
                        .remove("secretKey")
                        .commit();
                currentAccount = null;
                startLoginActivity();
            }
        });
    }

    public static void startLoginActivity() {
        Intent intent = new Intent(FoboApplication.getContext(), LoginActivity.class);
        // NEW_TASK is needed to start from the application context, and CLEAR_TASK removes the
        // signed-in screens so Back cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        FoboApplication.getContext().startActivity(intent);
    }
}
