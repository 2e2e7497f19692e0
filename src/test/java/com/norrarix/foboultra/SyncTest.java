/*
 * Checks DatabaseHelper's replications against the SyncGateway server. setUp starts the server,
 * puts a user document there under a random e-mail and device UUID, and verifies that session.
 * Tests put vehicle ("incar") and sensor documents on the server and bring them in with the
 * blocking pull and push helpers from SignedIn. Results are read through the incar list view,
 * getSensorIdsByBda, Incar and the server copy. The tests cover filtering by owner and sharees,
 * attachments, updates, purging, logout on a server status, replications running together, and a
 * refused device id.
 */
package com.norrarix.foboultra;

import static com.norrarix.foboultra.SignedIn.properties;
import static com.norrarix.foboultra.SignedIn.pull;
import static com.norrarix.foboultra.SignedIn.push;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.replicator.RemoteRequestResponseException;
import com.norrarix.foboultra.activities.LoginActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;
import com.norrarix.foboultra.models.Incar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.SyncGateway;

/** The app's replications with the Sync Gateway stand-in, through DatabaseHelper. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private String email;
    private String deviceUuid;

    @Before
    public void setUp() throws Exception {
        SyncGateway.start();
        String id = UUID.randomUUID().toString().substring(0, 8);
        email = "driver." + id + "@mail.example.com";
        // The device UUID is random per test, and the server user document holds it; the last test
        // verifies with a different one.
        deviceUuid = UUID.randomUUID().toString();
        SyncGateway.put(email, properties(null, "type", "user", "deviceUuid", deviceUuid));
        Session.verifySession(email, deviceUuid, "key-1");
    }

    @After
    public void tearDown() {
        SignedIn.logOut();
    }

    private static String unitId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
    }

    /**
     * bda is stored both as the document id and as a property, and each call gets its own mutable
     * sharees list.
     */
    private static Map<String, Object> unit(String bda, String owner, String name, String... sharees) {
        Map<String, Object> unit = new HashMap<>();
        unit.put("type", "incar");
        unit.put("bda", bda);
        unit.put("owner", owner);
        unit.put("name", name);
        unit.put("numberOfAxles", "2");
        unit.put("sharees", new ArrayList<>(Arrays.asList(sharees)));
        return unit;
    }

    /**
     * A sensor points at its vehicle through the bda property, while its own id is sensorBda.
     */
    private static Map<String, Object> sensor(String bda, String sensorBda) {
        Map<String, Object> sensor = new HashMap<>();
        sensor.put("type", "sensor");
        sensor.put("bda", bda);
        sensor.put("sensorBda", sensorBda);
        return sensor;
    }

    /**
     * Runs the incar list view's query and collects the document id of every row, in the order the
     * view returns them.
     */
    private static List<String> listedUnits() throws Exception {
        List<String> ids = new ArrayList<>();
        QueryEnumerator rows = DatabaseHelper.getIncarListView().createQuery().run();
        while (rows.hasNext()) {
            ids.add(rows.next().getDocumentId());
        }
        return ids;
    }

    @Test
    public void pullOnceBringsTheUsersVehicleAndItsSensorsOnly() throws Exception {
        String bda = unitId();
        String sensor = unitId();
        String foreign = unitId();
        SyncGateway.put(bda, unit(bda, email, "Truck"));
        SyncGateway.put(sensor, sensor(bda, sensor));
        // A vehicle owned by another address, with no sharees, must not be pulled.
        SyncGateway.put(foreign, unit(foreign, "someone.else@mail.example.com", "Van"));

        pull();

        assertTrue(listedUnits().contains(bda));
        assertFalse(listedUnits().contains(foreign));
        // The sensor is pulled because its bda names the user's vehicle, and it is found again by
        // that bda.
        assertEquals(Collections.singletonList(sensor), DatabaseHelper.getSensorIdsByBda(bda));
        assertEquals("Truck", DatabaseHelper.getDocument(bda).getProperty("name"));
    }

    @Test
    public void pushOnceSendsALocalChangeThatAnotherInstallPulls() throws Exception {
        String bda = unitId();
        SyncGateway.put(bda, unit(bda, email, "Truck"));
        pull();
        // 5000 random bytes from a fixed seed, so the content compared after the second pull is
        // the same on every run.
        byte[] picture = new byte[5000];
        new java.util.Random(7).nextBytes(picture);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
        Files.write(file.toPath(), picture);

        Incar incar = Incar.open(bda);
        incar.setProperty("name", "Trailer 2");
        incar.setAttachment("profilePicture", Uri.fromFile(file), "image/jpeg");
        // save writes the name and the attachment as one local revision, which push then sends.
        incar.save();
        push();

        assertEquals("Trailer 2", SyncGateway.get(bda).get("name"));
        // The server copy lists the attachment under _attachments with its byte length, 5000 here.
        assertEquals(5000, ((Map<?, ?>) ((Map<?, ?>) SyncGateway.get(bda).get("_attachments")).get("profilePicture")).get("length"));
        // Logout deletes the local database, so the next pull must fetch both the name and the
        // attachment bytes from the server, as another install would.
        Session.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DatabaseHelper.getDocument(bda).getCurrentRevision());
        Session.verifySession(email, deviceUuid, "key-1");
        pull();
        assertEquals("Trailer 2", DatabaseHelper.getDocument(bda).getProperty("name"));
        assertArrayEquals(picture, Incar.open(bda).getAttachment("profilePicture").getContent().readAllBytes());
    }

    @Test
    public void aChangedVehicleAndANewSensorArePulledAgainAndReachTheChangeListener() throws Exception {
        String bda = unitId();
        String sensor = unitId();
        SyncGateway.put(bda, unit(bda, email, "Truck"));
        pull();
        assertFalse(Incar.open(bda).hasSensor(sensor));
        // The server copy is fetched, edited and put back as a new revision, which the next pull
        // has to bring in.
        Map<String, Object> changed = SyncGateway.get(bda);
        changed.put("name", "Bus");
        SyncGateway.put(bda, changed);
        SyncGateway.put(sensor, sensor(bda, sensor));

        pull();

        assertEquals("Bus", DatabaseHelper.getDocument(bda).getProperty("name"));
        assertTrue(Incar.open(bda).hasSensor(sensor));
    }

    @Test
    public void aVehicleSharedLaterArrivesWithItsSensors() throws Exception {
        String bda = unitId();
        String sensor = unitId();
        String owner = "owner." + bda + "@mail.example.com";
        SyncGateway.put(bda, unit(bda, owner, "Caravan"));
        SyncGateway.put(sensor, sensor(bda, sensor));
        String own = unitId();
        SyncGateway.put(own, unit(own, email, "Truck"));
        pull();
        assertTrue(listedUnits().contains(own));
        // The other owner's vehicle is not yet shared, so neither it nor its sensor is pulled.
        assertFalse(listedUnits().contains(bda));

        // Adding this user to sharees makes the next pull bring the vehicle and also the sensor
        // stored earlier, which the first pull skipped.
        SyncGateway.put(bda, unit(bda, owner, "Caravan", email));
        pull();

        assertTrue(listedUnits().contains(bda));
        assertEquals(Collections.singletonList(sensor), DatabaseHelper.getSensorIdsByBda(bda));
    }

    @Test
    public void aVehicleNoLongerSharedIsPurgedOnTheNextPull() throws Exception {
        String bda = unitId();
        String owner = "owner." + bda + "@mail.example.com";
        SyncGateway.put(bda, unit(bda, owner, "Shared truck", email));
        pull();
        assertNotNull(DatabaseHelper.getDocument(bda).getCurrentRevision());

        // Taking the user out of sharees makes the next pull purge the local copy: no current
        // revision and no list row.
        SyncGateway.put(bda, unit(bda, owner, "Shared truck"));
        pull();

        assertNull(DatabaseHelper.getDocument(bda).getCurrentRevision());
        assertFalse(listedUnits().contains(bda));
    }

    @Test
    public void aPulledPendingReactivationLogsTheDeviceOut() throws Exception {
        Map<String, Object> user = SyncGateway.get(email);
        // Setting the server user's status to PendingReactivation must log the session out after a
        // pull and start the login screen.
        user.put("status", "PendingReactivation");
        SyncGateway.put(email, user);

        pull();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(Session.isLoggedIn());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aOneShotPullStopsTheRunningContinuousPull() throws Exception {
        DatabaseHelper.startContinuousSync();
        // The running continuous pull is read by reflection from DatabaseHelper's static
        // pullReplication field.
        Replication continuous = ReflectionHelpers.getStaticField(DatabaseHelper.class, "pullReplication");
        // A replication takes its start on its own thread.
        for (int i = 0; i < 100 && !continuous.isRunning(); i++) {
            Thread.sleep(100);
        }
        assertTrue(continuous.isRunning());

        // The one-shot pull must stop the continuous one; the loop below waits up to about 10 s
        // for that.
        pull();

        for (int i = 0; i < 100 && continuous.isRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse(continuous.isRunning());
    }

    @Test
    public void aPushWithARefusedDeviceIdIsTurnedAway() throws Exception {
        String bda = unitId();
        SyncGateway.put(bda, unit(bda, email, "Truck"));
        pull();
        // Verifying again with a device UUID that differs from the server user document's makes
        // the server refuse the push.
        Session.verifySession(email, "an-older-device-uuid", "key-1");
        Incar incar = Incar.open(bda);
        incar.setProperty("name", "Bus");
        incar.save();

        push();

        // The blocking push still completes through onFinished; the refusal is read from the push
        // replication's last error as 401 Unauthorized, and the server keeps the old name.
        Throwable error = DatabaseHelper.getPushReplication().getLastError();
        assertEquals(401, ((RemoteRequestResponseException) error).getCode());
        assertEquals("Unauthorized", error.getMessage());
        assertEquals("Truck", SyncGateway.get(bda).get("name"));
    }
}
