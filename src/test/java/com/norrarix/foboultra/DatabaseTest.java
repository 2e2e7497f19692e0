/*
 * Checks DatabaseHelper's local store: saving documents, the incar list view, the sensor lookup by
 * bda and deletion on logout. It also checks that the sweep run when the database is opened
 * deletes an untyped document and keeps the rest. Each test calls DatabaseHelper.logout first, so
 * it works on an empty database.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.couchbase.lite.QueryRow;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.models.Incar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Saves a document with a fixed owner and the given type and bda; bda may be null.
     */
    private static void put(String id, String type, String bda) throws Exception {
        Map<String, Object> properties = new HashMap<>();
        properties.put("type", type);
        properties.put("owner", "owner@mail.example.com");
        properties.put("bda", bda);
        DatabaseHelper.getDocument(id).putProperties(properties);
    }

    @Test
    public void vehiclesAndSensorsAreStoredListedAndDeletedOnLogout() throws Exception {
        // Starts from an empty database, whatever an earlier test left open.
        DatabaseHelper.logout("owner@mail.example.com");
        Database database = DatabaseHelper.getDatabase();
        assertNotNull(database);
        put("beta", "incar", null);
        put("Alpha", "incar", null);
        put("alpha", "repeater", null);
        put("s1", "sensor", "beta");
        // Sensor s2 differs from "beta" only in case, so the lookup below must leave it out.
        put("s2", "sensor", "Beta");
        put("s3", "sensor", "beta");

        assertEquals("sensor", DatabaseHelper.getDocument("s1").getProperty("type"));
        // The app's change listener links each saved sensor to its vehicle.
        assertTrue(Incar.open("beta").hasSensor("s3"));

        // View keys in JSON collation: strings in ICU order, lowercase before uppercase.
        List<String> vehicles = new ArrayList<>();
        for (QueryRow row : DatabaseHelper.getIncarListView().createQuery().run()) {
            vehicles.add(row.getDocumentId());
        }
        assertEquals(Arrays.asList("alpha", "Alpha", "beta"), vehicles);
        // The bda match is case-sensitive, and s1 comes before s3.
        assertEquals(Arrays.asList("s1", "s3"), DatabaseHelper.getSensorIdsByBda("beta"));

        DatabaseHelper.logout("owner@mail.example.com");
        // Logout deletes the database behind the old handle, and getDatabase then opens a new,
        // empty one.
        assertFalse(database.exists());
        assertEquals(0, DatabaseHelper.getDatabase().getDocumentCount());
    }

    @Test
    public void aDocumentTheOpeningSweepCannotHandleLeavesTheRestSweptAndTheDatabaseOpen() throws Exception {
        DatabaseHelper.logout("owner@mail.example.com");
        // gps1 has a type; untyped is saved through SignedIn.put with no type at all.
        put("gps1", "gps", null);
        SignedIn.put("untyped", "name", "x");

        // Opened again, as in a new process: the sweep runs once more.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "database", null);
        Database database = DatabaseHelper.getDatabase();

        assertNotNull(database);
        // The sweep deleted the untyped document, and the typed one survives.
        assertNull(database.getExistingDocument("untyped"));
        assertNotNull(database.getExistingDocument("gps1"));
        DatabaseHelper.logout("owner@mail.example.com");
    }
}
