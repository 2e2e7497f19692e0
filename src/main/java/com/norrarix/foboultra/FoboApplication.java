/*
 * Holds a process-wide static context, starts continuous database sync at launch when a session is
 * logged in, and resets the "Start" preference to 0. saveEmailAndOpen adds the email to a
 * comma-joined list in preferences, then opens either the list screen or the terms screen as a
 * fresh task. getExternalFile builds paths in the app's external files directory and clears the
 * "doclog.csv" file each time it is asked for.
 */
package com.norrarix.foboultra;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.util.Log;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.activities.TCActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FoboApplication extends Application {

    private static Context appContext;
    private String email;

    public String getEmail() {
        return email;
    }
    public void setEmail(String email) { this.email = email; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so getContext() works for the rest of onCreate and for static callers;
        // before onCreate runs, getContext() returns null.
        appContext = this;

        if(Session.isLoggedIn()) {
            // the user is logged in, so start syncing
            DatabaseHelper.startContinuousSync();
        }

        Log.e("Application", "OnCreate");
        // commit() writes synchronously, so "Start" is 0 before any activity of this process reads
        // it.
        getContext().getSharedPreferences("foboUltraPreference", Context.MODE_PRIVATE).edit().putInt("Start", 0).commit();
    }
    public static Context getContext() {
        return appContext;
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static boolean isLollipopOrLater(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    /**
     * The list is rewritten only when the email is new, and the match is exact and case-sensitive.
     */
    public void saveEmailAndOpen(String email, Boolean agreed) {
        SharedPreferences emails = getSharedPreferences("emailsSharedPreferences",
                Context.MODE_PRIVATE);
        // "null" is the fallback when nothing is stored; it lands in the list as an entry and is
        // filtered out on rebuild. Example: nothing stored, email "b" gives ["null","b"] and saves
        // "b,"; then email "c" splits "b," into ["b"] (split drops trailing empty strings) and
        // saves "b,c,".
        String storedEmails = emails.getString("email", "null");
        String[] emailArray = storedEmails.split(",");
        List<String> list = new ArrayList(Arrays.asList(emailArray));
        SharedPreferences.Editor edit = emails.edit();

        if (!list.contains(email)) {
            list.add(email);
            StringBuffer newString = new StringBuffer();
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).equals("null") && !list.get(i).equals("")) {
                    newString.append(list.get(i));
                    newString.append(",");
                }
            }
            edit.putString("email", newString.toString());
            edit.commit();
        }
        Intent intent;
        // true opens IncarListActivity; false or null opens TCActivity, and null also sets
        // NewUser. Account save errors are only printed, and navigation goes ahead.
        if(agreed!=null && agreed) {
            try {
                Session.getCurrentAccount().save();
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
             intent = new Intent(appContext, IncarListActivity.class);
        }
        else {
            intent = new Intent(appContext, TCActivity.class);
            if(agreed == null) {
                intent.putExtra("NewUser", true);
            }
        }
        // NEW_TASK is required because the start comes from the application context rather than an
        // activity; CLEAR_TASK removes existing activities so Back cannot return to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(intent);
    }

    /**
     * Any exception is swallowed and yields null, so callers must handle a null File.
     */
    public static File getExternalFile(String fileName) {
        try {
            File file = new File(getContext().getExternalFilesDir(null), fileName);
            // For "doclog.csv" an existing file is deleted, so the returned path refers to a file
            // that does not exist until the caller writes it; other names are returned as they
            // are.
            if (fileName.equals("doclog.csv")) {
                if (file.exists()) {
                    file.delete();
                }
                file = new File(getContext().getExternalFilesDir(null), fileName);
            }
            return file;
        }
        catch (Exception e) {
            return null;
        }
    }
}
