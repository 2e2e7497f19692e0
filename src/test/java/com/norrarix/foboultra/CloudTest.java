/*
 * Drives the app's login screen, sensor posting and location tracker against the SyncGateway and
 * Cloud servers, then checks what those servers recorded, which screen opens next and what reached
 * the local database. Robolectric's main looper is paused, so the helpers idle it by hand, and
 * await polls until background network work shows up. startServers brings both servers up before
 * each test. tearDown starts Cloud again and logs out, so a test that stopped the server or signed
 * in does not affect the next one. The later tests use SignedIn for login and for documents saved
 * directly.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.activities.LoginActivity;
import com.norrarix.foboultra.activities.TCActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.LocationTracker;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.models.Sensor;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.Cloud;
import standin.SyncGateway;
import standin.Tls;

/** Login, sensor readings and positions against the REST stand-in, over HTTPS on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * The Robolectric application; shadowOf(app) records the activities the app starts, and
     * nextScreen reads them from there.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() throws Exception {
        // Both servers are started before any activity is built, because the tests log in or post
        // right away.
        SyncGateway.start();
        Cloud.start();
    }

    @After
    public void tearDown() throws Exception {
        // A list screen that a test left resumed would reload from the deleted database.
        IncarListActivity.instance = null;
        // Cloud.start() brings the server back for the tests that called Cloud.stop().
        Cloud.start();
        // Logout runs only for a signed-in session, and the idle lets the main-thread work it
        // posted finish before the next test.
        if (Session.isLoggedIn()) {
            Session.logout();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls up to 400 times, idling the main looper and sleeping 50 ms between tries, so a wait
     * lasts at most about 20 seconds before assertTrue fails. The idle matters because callbacks
     * posted to the main looper run only when Robolectric is told to run them.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    private static String email() {
        return "driver." + UUID.randomUUID().toString().substring(0, 8) + "@mail.example.com";
    }

    /**
     * Depth-first search that returns the first Button in the view tree, or null when there is
     * none; logIn clicks whatever this returns.
     */
    private static Button button(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = button(((ViewGroup) view).getChildAt(i));
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    private LoginActivity logIn(String email) {
        // setup() runs create, start and resume, so the email field exists before it is filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.autoComplete_email)).setText(email);
        button(activity.getWindow().getDecorView()).performClick();
        return activity;
    }

    private Intent nextScreen() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it polled, because getNextStartedActivity
        // removes it from the queue and a second call would return the next one or null.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The login screen's settings fragment, posted before the start, is made while logged in.
        shadowOf(Looper.getMainLooper()).idle();
        return next[0];
    }

    /**
     * Seeds a user document in SyncGateway under the email, with deviceUuid "other-device" and one
     * extra field, so the login finds an existing account in that state.
     */
    private static void user(String email, String key, Object value) {
        Map<String, Object> user = new HashMap<>();
        user.put("type", "user");
        user.put("deviceUuid", "other-device");
        user.put(key, value);
        SyncGateway.put(email, user);
    }

    @Test
    public void newAccountLogsInPullsAndOpensTerms() throws Exception {
        String email = email();
        logIn(email);

        // A new account opens TCActivity with NewUser true; the session's device id must equal the
        // one written back to SyncGateway, and the user document must have been pulled into the
        // local database.
        Intent next = nextScreen();
        assertEquals(TCActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("NewUser", false));
        assertEquals(SyncGateway.get(email).get("deviceUuid"), Session.getDeviceUuid());
        assertEquals("user", DatabaseHelper.getDocument(email).getProperty("type"));
    }

    @Test
    public void agreedAccountGetsANewDeviceAndOpensTheVehicleList() throws Exception {
        String email = email();
        user(email, "isAgree", true);
        logIn(email);

        Intent next = nextScreen();
        assertEquals(IncarListActivity.class.getName(), next.getComponent().getClassName());
        // The seeded "other-device" id is replaced with a new one for this device.
        assertNotEquals("other-device", Session.getDeviceUuid());
        assertEquals(true, DatabaseHelper.getDocument(email).getProperty("isAgree"));
    }

    @Test
    public void accountWaitingForActivationShowsTheActivationMessage() throws Exception {
        String email = email();
        user(email, "status", "pendingactivation");
        LoginActivity activity = logIn(email);

        // The test waits for the warning dialog rather than a next screen, because an account
        // whose status is pendingactivation stays logged out.
        await(() -> activity.getFragmentManager().findFragmentByTag("WarningDialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WarningDialog");
        assertEquals(activity.getString(R.string.message_activation),
                ((TextView) dialog.getDialog().findViewById(R.id.textView_warning_message)).getText().toString());
        // The loading dialog must already be gone once the warning shows.
        assertNull(activity.getFragmentManager().findFragmentByTag("LoadingDialog"));
        assertFalse(Session.isLoggedIn());
    }

    @Test
    public void loginAnsweredWithAnUnlistedErrorClosesTheLoadingDialog() throws Exception {
        // The login host answers 503 while it is down for maintenance.
        Cloud.stop();
        // Cloud is stopped first. This server binds loopback port 8002 with Tls.context(), so the
        // login request completes its TLS handshake and then receives a 503 with an empty JSON
        // body.
        HttpsServer down = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8002), 0);
        down.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
        down.createContext("/user/login", exchange -> {
            // The request body is read in full before the reply, so the client's post is consumed
            // before the response goes out.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{}".getBytes();
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        down.start();
        try {
            LoginActivity activity = logIn(email());
            // One idle lets the loading dialog be added first; otherwise await could pass before
            // the dialog had ever appeared.
            shadowOf(Looper.getMainLooper()).idle();

            await(() -> activity.getFragmentManager().findFragmentByTag("LoadingDialog") == null);
            assertFalse(Session.isLoggedIn());
        } finally {
            // Stopped in finally so that port 8002 is released even when an assertion fails.
            down.stop(0);
        }
    }

    @Test
    public void invalidEmailShowsTheFieldError() {
        // An address without "@" is rejected locally: the field shows the error and no activity
        // starts.
        LoginActivity activity = logIn("driver.example.com");

        assertEquals(activity.getString(R.string.message_invalid_email),
                ((EditText) activity.findViewById(R.id.autoComplete_email)).getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Creates a sensor document under a random id for the fixed bda, with the given sensorBda and
     * pressure and with lastSeen in seconds, then saves and posts it. The tests find the readings
     * in Cloud.readings by sensorBda.
     */
    private static Sensor reading(String sensorBda, int pressure) throws Exception {
        Sensor sensor = Sensor.open(UUID.randomUUID().toString());
        sensor.setProperty("bda", "A1B2C3D4E5F6");
        sensor.setProperty("sensorBda", sensorBda);
        sensor.setProperty("pressure", pressure);
        sensor.setProperty("lastSeen", System.currentTimeMillis() / 1000);
        sensor.saveAndPost(true);
        return sensor;
    }

    private static boolean received(String sensorBda) {
        return Cloud.readings.stream().anyMatch(form -> sensorBda.equals(form.get("sensorBda")));
    }

    /**
     * Form fields arrive as strings, so pressure is compared as text, for example "480".
     */
    private static boolean received(String sensorBda, String pressure) {
        return Cloud.readings.stream().anyMatch(form -> sensorBda.equals(form.get("sensorBda")) && pressure.equals(form.get("pressure")));
    }

    /**
     * Counts the live Volley NetworkDispatcher threads, which shows whether posting created
     * another request queue.
     */
    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void readingArrivesAndOneMadeWhileTheServerIsDownIsSentOnTheNextSuccess() throws Exception {
        reading("11", 500);
        await(() -> received("11"));
        // The first form for sensor 11 carries pressure as "500", and fromInCar as "true" for a
        // reading posted with saveAndPost(true).
        Map<String, String> form = Cloud.readings.stream().filter(f -> "11".equals(f.get("sensorBda"))).findFirst().get();
        assertEquals("500", form.get("pressure"));
        assertEquals("true", form.get("fromInCar"));
        // Counted after the first post has arrived, so the queue's dispatchers are already
        // running.
        long threads = networkThreads();

        // Readings whose post fails are written to sensor_csv_log.csv in the external files
        // directory.
        File backlog = new File(app.getExternalFilesDir(null), "sensor_csv_log.csv");
        Cloud.stop();
        Sensor sensor = reading("22", 480);
        // Saved again before the failed post is answered: the backlog keeps the reading posted.
        sensor.setProperty("pressure", 470);
        sensor.saveAndPost(true);
        // The file can exist before the row for sensor 22 is written, so a second wait looks for
        // ",22,", and a read error counts as not yet.
        await(backlog::exists);
        await(() -> {
            try {
                return new String(Files.readAllBytes(backlog.toPath())).contains(",22,");
            } catch (Exception e) {
                return false;
            }
        });
        // Nothing for sensor 22 reached Cloud while it was down.
        assertFalse(received("22"));

        Cloud.start();
        // A successful post of sensor 33 also sends the backlog: both saved pressures of sensor
        // 22, 480 and 470, must arrive, and the file must be removed.
        reading("33", 470);
        await(() -> received("33") && received("22", "480") && received("22", "470") && !backlog.exists());
        // Every post goes through the one request queue, so no network threads were added.
        assertEquals(threads, networkThreads());
    }

    @Test
    public void positionUpdateReachesTheServer() throws Exception {
        // Fine location permission is granted before the tracker requests updates from
        // LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationTracker.startLocationUpdates();
        // Every posted position carries the bda set here, as the await below checks.
        LocationTracker.setBda("C0FFEE000001");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.0330);
        location.setLongitude(121.5654);
        location.setAccuracy(5);
        location.setSpeed(10);
        location.setTime(System.currentTimeMillis());
        // The tracker's private static locationManager is read by reflection, so its shadow can
        // feed the tracker a fix.
        LocationManager manager = ReflectionHelpers.getStaticField(LocationTracker.class, "locationManager");
        shadowOf(manager).simulateLocation(location);

        await(() -> Cloud.positions.stream().anyMatch(p -> "C0FFEE000001".equals(p.optString("bda"))));
        assertNotNull(Cloud.positions.stream().filter(p -> p.optDouble("lat") == 25.0330).findFirst().orElse(null));
        // The fix is also logged to the trip file that the trip record screen reads.
        File[] trips = app.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("location_"));
        assertTrue(new String(Files.readAllBytes(trips[0].toPath())).contains(",25.033,121.5654,5.0,10.0"));
    }

    /**
     * Sends one GPS fix at longitude 18.0686 with accuracy 5; the callers vary latitude, speed and
     * time to move the position.
     */
    private static void fix(LocationManager manager, double latitude, float speed, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(18.0686);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(time);
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void startingTwiceListensOnceAndStoppingEndsTheUpdatesAfterAChangeOfRate() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // lastLocation is cleared, so the first fix here is not compared with one left by an
        // earlier test.
        ReflectionHelpers.setStaticField(LocationTracker.class, "lastLocation", null);
        LocationManager manager = ReflectionHelpers.getStaticField(LocationTracker.class, "locationManager");
        // Starting twice must leave exactly one GPS listener.
        LocationTracker.startLocationUpdates();
        LocationTracker.startLocationUpdates();
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // A fast fix, then a slow one far away: at least one of them changes the rate.
        long now = System.currentTimeMillis();
        // The fixes are 3 seconds apart: 59.30 to 59.31 at speed 20, then 59.40 at speed 1. After
        // the rate changes there must still be one listener, so re-registering replaces the
        // listener instead of adding another.
        fix(manager, 59.30, 20, now - 6000);
        fix(manager, 59.31, 20, now - 3000);
        fix(manager, 59.40, 1, now);
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // Stopping removes the listener even after the rate changed.
        LocationTracker.stopLocationUpdates();
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aPositionIsTaggedWithTheUnitThisUserSyncedLast() throws Exception {
        // Two units: one synced by another owner with the later lastSeen, 1700000300, and one
        // synced by this user at 1700000200. The position must carry this user's unit although the
        // other one is newer.
        String email = SignedIn.logIn();
        SignedIn.put("0A0000000001", "type", "incar", "bda", "0A0000000001", "owner", "owner@mail.example.com",
                "syncBy", "owner@mail.example.com", "lastSeen", 1700000300);
        SignedIn.put("0B0000000002", "type", "incar", "bda", "0B0000000002", "owner", email,
                "syncBy", email, "lastSeen", 1700000200);
        LocationTracker.startLocationUpdates();
        LocationManager manager = ReflectionHelpers.getStaticField(LocationTracker.class, "locationManager");
        fix(manager, 57.7089, 10, System.currentTimeMillis());

        await(() -> Cloud.positions.stream().anyMatch(p -> p.optDouble("lat") == 57.7089));
        // The position found by its latitude carries the bda of the unit this user synced.
        assertEquals("0B0000000002", Cloud.positions.stream().filter(p -> p.optDouble("lat") == 57.7089).findFirst().get().optString("bda"));
    }
}
