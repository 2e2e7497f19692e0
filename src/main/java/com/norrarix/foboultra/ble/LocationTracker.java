package com.norrarix.foboultra.ble;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.norrarix.foboultra.FoboApplication;

import java.math.BigDecimal;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static and shared by the whole process. GPS fixes that pass isBetterLocation are
 * posted to the gateway, tagged with the current bda or, without one, the session email.
 */
public class LocationTracker {
    private static LocationCallback locationCallback;

    private static Handler handler = new Handler(Looper.getMainLooper());

    private static Location lastLocation;
    private static boolean needsFreshFix = false;

    /**
     * Starts at the slowest speed tier used in LocationChangeListener (10 m, 3000 ms). A slow
     * first fix therefore matches it and causes no re-registration.
     */
    private static int minDistance = 10;
    private static int minTime = 3000;

    private static String sessionId = "location_" + System.currentTimeMillis();

    private static LocationManager locationManager = (LocationManager) FoboApplication.getContext()
            .getSystemService(Context.LOCATION_SERVICE);

    private static String currentBda;

    private static LocationChangeListener locationListener = new LocationChangeListener();

    /**
     * Starts sending location updates
     */
    public static void startLocationUpdates() {
        // Check permissions
        if ((ActivityCompat.checkSelfPermission(FoboApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(FoboApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)) {
            // Without fine or coarse permission this returns silently and requests no updates.
            return;
        }

        //setup query to find most recent sync by email location session pair (bda)
        Query query = DatabaseHelper.getIncarListView().createQuery();
        query.setPrefetch(true);
        QueryEnumerator result;
        long mostRecentLastSeen = 0;
        QueryRow mostRecentRow = null;

        try {
            //run query to obtain all rows
            result = query.run();

            // Row 0 is the starting candidate only if its syncBy equals the session email. A later
            // row replaces it only if it has both fields, a strictly greater lastSeen, and a syncBy
            // equal to the session email.
            if (result.getCount() > 0) { // If there are entries

                //get first row and initialize last seen
                if (result.getRow(0).getDocumentProperties().get("syncBy") != null
                        && result.getRow(0).getDocumentProperties().get("syncBy").toString().equals(Session.getEmail())) {
                    mostRecentRow = result.getRow(0);//set all values equal to first row
                    if (result.getRow(0).getDocumentProperties().get("lastSeen") != null) {
                        // BigDecimal accepts lastSeen stored as integer or floating text, for example
                        // "1.5E12" becomes 1500000000000.
                        mostRecentLastSeen = new BigDecimal(result.getRow(0).getDocumentProperties().get("lastSeen").toString()).longValue();
                    }
                }

                //iterate rows starting from second row
                for (int i = 1; i < result.getCount(); i++) {
                    //avoid null last seen
                    if (result.getRow(i).getDocumentProperties().get("lastSeen") != null &&
                            result.getRow(i).getDocumentProperties().get("syncBy") != null) {
                        //compare current last seen to most recent
                        long currentLastSeen = new BigDecimal(result.getRow(i).getDocumentProperties().get("lastSeen").toString()).longValue();
                        if (currentLastSeen > mostRecentLastSeen) {
                            //check syncBy
                            if (result.getRow(i).getDocumentProperties().get("syncBy").toString().equals(Session.getEmail())) {
                                mostRecentLastSeen = currentLastSeen;
                                mostRecentRow = result.getRow(i);
                            }
                        }
                    }
                }

                //set current bda with most recently synced dongle from query
                if (mostRecentRow != null) {
                    currentBda = (String) mostRecentRow.getDocumentProperties().get("bda");
                }
            }
        }catch(CouchbaseLiteException cble){
            cble.printStackTrace();
        }

        // Every call registers the one listener instance again, with minTime in milliseconds and
        // minDistance in metres. The GPS provider needs fine permission; with coarse only it throws.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
        } catch (SecurityException se) {
            se.printStackTrace();
        }
        Log.e("LocationHelper" , "Location onStart fired.");

    }

    /**
     * Stops sending location updates
     */
    public static void stopLocationUpdates() {
        Log.e("LocationHelper" , "Location onStop fired.");
        Toast.makeText(FoboApplication.getContext(),"Stopped", Toast.LENGTH_SHORT).show();
        // Drops any queued work on the main-thread handler.
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(locationListener);

        if(!needsFreshFix) {
            needsFreshFix = true;
        }
    }

    public static void setBda(String bda){
        currentBda = bda;
    }

    /**
     * Processes location changed event
     * @param location
     */
    private static void handleLocation(Location location) {
        // See if we need a new session
        // We want to reset all previous locations if there was a longer period of time missing
        float accuracy = location.getAccuracy();

        long logTime = System.currentTimeMillis();

        handler.removeCallbacksAndMessages(null);
        handler = new Handler(Looper.getMainLooper());

        if(lastLocation != null) {
            /* check for if it's been an hour or longer since our last known location */
            if (location.getTime() - lastLocation.getTime() > (60 * 60000)) { // 1,000 * 60 * 60ms
                needsFreshFix = true; // Set to fresh fix. On next recording this would indicate a new session
                // Generate new session id
                sessionId = "location_" + System.currentTimeMillis();
                Toast.makeText(FoboApplication.getContext(), sessionId, Toast.LENGTH_SHORT).show();
            }
        }
        else { // If haven't already initialized our last known location
            needsFreshFix = true;
            sessionId = "location_" + System.currentTimeMillis();
            Toast.makeText(FoboApplication.getContext(), sessionId, Toast.LENGTH_SHORT).show();
        }

        if(locationCallback != null) {
            locationCallback.onLocationUpdate(location);
        }

        // The posted time is wall-clock time at handling plus 1 ms, not the fix's own timestamp.
        postLocation(logTime + 1, location.getLatitude(), location.getLongitude(), accuracy,
                location.getSpeed());

        FileLogger.appendLine(logTime + "," + location.getLatitude() + "," + location.getLongitude() + ","
                + accuracy + "," + location.getSpeed(), FoboApplication.getExternalFile(sessionId + ".csv"));
        Log.e("Log to:" , sessionId);
    }

    /**
     * Posts the location and timestamp to our gateway server
     * @param utcMillis UTC time in milliseconds
     */
    private static void postLocation(final long utcMillis, final double latitude, final double longitude, final float accuracy, final float speed) {
        String owner = Session.getEmail();
        URL postURL = HttpHelper.buildUrl("gateway.example", 8002, "gps/log");

        JSONObject post = new JSONObject();

        try {

            post.put("t", utcMillis);
            post.put("lat", latitude);
            post.put("lng", longitude);
            post.put("a", accuracy);
            post.put("s", speed);

            // Exactly one of bda or owner is sent, and bda takes priority.
            if(currentBda != null) {
                //handle syncing pairs
                post.put("bda", currentBda);
            }
            else{
                //handle normal locations
                post.put("owner", owner);
            }

        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

        // With a null URL nothing is sent and the false result is ignored.
        HttpHelper.postJson(postURL, post, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("GPS Post", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("GPS Post Error", error.toString(), error);
            }
        });


    }

    /**
     * Decide if new location is better than older by using some heuristics.
     * Helper method that determines if one location is better than the current location
     *
     * @param location      The new location that you want to evaluate
     * @param currentBestLocation   The current location fix, to which you want to compare the new one
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 20 * 60 * 1000;
        boolean isNewer = timeDelta > 0;

        // A fix older than the current one is never better
        if (timeDelta < 0) {
            return false;
        }

        // Accept the new location if it moved farther than both accuracies plus 500 m
        if (location.distanceTo(currentBestLocation) > location.getAccuracy() + currentBestLocation.getAccuracy() + 500) {
            return true;
        }

        // Only accurate really good readings that are moving faster than walking speed
        // Otherwise we're going to also be picking up false readings when the user
        // first pairs a device and can capture readings when they're not really at the car
        if (location.getAccuracy() <= 30 && location.getSpeed() >= 3) { // Accuracy and speed is in meters
            return true;
        }

        return false;
    }

    public static void setLocationCallback(LocationCallback callback) {
        locationCallback = callback;
    }

    /**
     * Clears only when the same instance is registered, so an old caller cannot remove a newer
     * callback.
     */
    public static void clearLocationCallback(LocationCallback callback) {
        if(locationCallback == callback) {
            locationCallback = null;
        }
    }

    /**
     * Get the last known location reading
     * @return   The last known location
     */
    public static Location getLastLocation() {
        // null until the first accepted fix.
        return lastLocation;
    }

    public interface LocationCallback {
        void onLocationUpdate(Location location);
    }


    static class LocationChangeListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (isBetterLocation(location, lastLocation)) {
                // The rate is adapted only when the fix has a speed, a previous fix exists, and
                // more than 2 s have passed since it.
                if(location.hasSpeed() && lastLocation != null && (location.getTime() - lastLocation.getTime()) > 2000) {
                    int dist = 10;
                    int time = 3000;
                    // Tiers: up to 5 m/s gives 10 m / 3 s, up to 15 m/s gives 30 m / 6 s, faster
                    // gives 60 m / 9 s. Example: 12 m/s (43 km/h) gives 30 m / 6 s.
                    if (location.getSpeed() <= 5){
                        dist = 10;
                        time = 3000;
                    } else if (location.getSpeed() <= 15 ){
                        dist = 30;
                        time = 6000;
                    } else {
                        dist = 60;
                        time = 9000;
                    }

                    // Re-registers this same listener only when the tier changes, so
                    // stopLocationUpdates still removes it. The statics change only if the new
                    // request succeeds.
                    if(dist != minDistance || time != minTime) {
                        locationManager.removeUpdates(this);
                        try {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, time, dist, this);
                            minDistance = dist;
                            minTime = time;
                        } catch (SecurityException se) {
                            se.printStackTrace();
                        }
                    }
                }
                needsFreshFix = false;

                // handleLocation must run before lastLocation is replaced, because its one-hour
                // gap check compares against the previous fix.
                handleLocation(location);
                lastLocation = location;

                Toast.makeText(FoboApplication.getContext(),"onLocationChg ADD",Toast.LENGTH_SHORT).show();
                Log.e("onLocationChg Add" , location.getLatitude() + " -> " + location.getLongitude());

            }

        }

        /**
         * Required by LocationListener. Status and provider changes are ignored.
         */
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }
}
