/*
 * Models one incar document, and open returns one shared instance per ID while that ID is in a
 * static cache. open fills the cache, and close, purge, removeIfInvalid and deletion handling
 * empty it. The sensors list is loaded from the stored sensors ID array and written back whole on
 * every save, together with a default owner. The change listener links incars through parentBda.
 * When this incar is deleted or marked _removed, it purges its sensors and the cached children
 * that point at it. On other changes it purges children whose bda is missing from this incar's
 * bdas list. In both cases it spares children that the current account lists or that are shared
 * with the session email.
 */
package com.norrarix.foboultra.models;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.ble.DatabaseHelper;
import com.norrarix.foboultra.ble.Session;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Incar extends DataModel {
    /**
     * Keyed by document ID; open creates an entry on first use and returns the same object after
     * that.
     */
    private static Map<String, Incar> cache = new HashMap<>();
    private List<Sensor> sensors = new ArrayList<>();
    private Incar(String docId) {
        super(docId);
        // Null sensor IDs in the stored array are skipped because hasSensor calls equals on the
        // ID.
        if (!isNewDocument && document.getProperty("sensors") != null) {
            ArrayList<String> sensorList = (ArrayList<String>) document.getProperty("sensors");
            for (String sensorId : sensorList) {
                if (sensorId != null) {
                    addSensor(sensorId);
                }
            }
        }
    }


    public static Incar open(String docId) {
        if (docId == null || docId.length() == 0) {
            return null;
        }
        if (!cache.containsKey(docId)) {
            cache.put(docId, new Incar(docId));
        }
        return cache.get(docId);
    }

    /**
     * Drops a cached entry whose document is gone or has no type property, and reports whether an
     * entry remains; an ID that is not cached returns false.
     */
    public static boolean removeIfInvalid(String id) {
        if (cache.containsKey(id)) {
            Incar incar = cache.get(id);
            if (incar.document == null || incar.document.getProperty("type") == null) {
                cache.remove(id);
            }
        }
        return cache.containsKey(id);
    }

    @Override
    public void changed(Document.ChangeEvent event) {
        try {
            Log.e("Incar", "Changed. " + this);
            // Deletion handling runs only for a change to the current revision. A plain deletion
            // leaves this object itself in place, while a _removed marker also purges it further
            // down.
            if (event.getChange().isCurrentRevision() && (this.document.isDeleted() || this.document.getProperty("_removed") != null)) {
                Log.e("Incar", "Event get change is current revision, "+event.getChange().isCurrentRevision());
                // Holds the cache map's lock while this entry is removed and the children are
                // scanned.
                synchronized (cache) {
                    try {
                        cache.remove(getId());
                        // Iterate over a copy, purging removes entries from the cache
                        for (Incar incar : new ArrayList<>(cache.values())) {
                            if (incar.getProperty("parentBda") != null && incar.getProperty("parentBda").equals(getId())) {
                                boolean isBelongToCurrentUser = false;
                                // A child is kept if the current account lists it or its sharees
                                // include the session email; otherwise it is purged, which also
                                // takes it out of the cache.
                                if (Session.getCurrentAccount().getIncar(incar.getId()) != null) {
                                    isBelongToCurrentUser = true;
                                } else if (incar.getProperty("sharees") != null) {
                                    List<String> sharees = (List<String>) incar.getProperty("sharees");
                                    if (sharees.contains(Session.getEmail())) {
                                        isBelongToCurrentUser = true;
                                    }
                                }

                                if (isBelongToCurrentUser == false) {
                                    Log.e("Incar", "Purge");
                                    incar.purge();
                                }
                            }
                        }

                        for (Sensor sensor : sensors) {
                            Log.e("Sensor", "Purged. " + sensor.getId());
                            sensor.purge();
                        }
                        sensors.clear();

                        // Only a _removed marker purges this incar itself; after a plain deletion
                        // the document stays referenced.
                        if (this.document.getProperty("_removed") != null) {
                            purge();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Iterate over a copy, purging removes entries from the cache
                for (Incar incar : new ArrayList<>(cache.values())) {
                    Log.e("Incar", incar.getProperty("parentBda") + "->" + getId() + "->" + incar.getProperty("bda"));
                    // Example: this incar has bdas [X, Y], and a cached child with parentBda equal
                    // to this ID has bda Z. That child is purged unless the account lists it or it
                    // is shared with the session email. Nothing is purged when this incar has no
                    // bdas property.
                    if (incar.getProperty("parentBda") != null && incar.getProperty("parentBda").equals(getId())) {
                        if (this.getProperty("bdas") != null) {
                            List<String> bdas = (List<String>) getProperty("bdas");
                            if (bdas.contains(incar.getProperty("bda")) == false) {
                                Log.e("Incar 2", "bdas not contains");
                                boolean isBelongToCurrentUser = false;
                                if (Session.getCurrentAccount().getIncar(incar.getId()) != null) {
                                    isBelongToCurrentUser = true;
                                } else if (incar.getProperty("sharees") != null) {
                                    List<String> sharees = (List<String>) incar.getProperty("sharees");
                                    if (sharees.contains(Session.getEmail())) {
                                        isBelongToCurrentUser = true;
                                    }
                                }

                                if (isBelongToCurrentUser == false) {
                                    Log.e("Incar", "Purge");
                                    try {
                                        incar.purge();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                }
                Log.e("Incar", "is new " + isNewDocument);
                // Properties staged before the first revision arrived are saved now, but only when
                // both parentBda and hookBy were staged; after this event the incar no longer
                // counts as new.
                if (isNewDocument &&
                        pendingProperties.containsKey("parentBda") &&
                        pendingProperties.containsKey("hookBy")) {
                    try {
                        save();
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                isNewDocument = false;
            }
        } catch (Exception ex) {
            Log.e("Change Incar Catch", String.valueOf(ex.getMessage()));
        }

        // The list screen is refreshed after every event, whichever branch ran and even if it
        // threw.
        if (IncarListActivity.instance != null) {
            try {
                IncarListActivity.instance.refresh("Document changed");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void close() {
        // Read before super.close, which nulls the document so that getId would return null.
        String currentInCarId = getId();
        super.close();
        // Sensors are closed after this incar, and each one drops itself from the sensor cache.
        for (Sensor sensor : sensors) {
            sensor.close();
        }
        cache.remove(currentInCarId);
        sensors.clear();
    }

    @Override
    public void purge() {
        Log.d("Pending document ID","Incar purging.");
        // Removed before super.purge nulls the document, for the same reason as in close.
        cache.remove(getId());
        for (Sensor sensor : sensors) {
            Log.i("Sensor","Purged. " + sensor.getId());
            sensor.purge();
        }
        sensors.clear();
        super.purge();
    }

    public void register() {
        DatabaseHelper.addPendingDocument(this);
    }

    @Override
    public void save() throws CouchbaseLiteException, FileNotFoundException {

        // The sensors array is rebuilt from the list every time, so each save stages at least this
        // property and always writes a revision. Sensors whose ID is null are left out.
        List<String> sensorIds = new ArrayList<>();
        for (Sensor sensor : sensors) {
            if (sensor.getId() != null) {
                sensorIds.add(sensor.getId());
            }
        }
        this.setProperty("sensors", sensorIds);
        // The owner defaults to the session email only when there is neither a staged nor a stored
        // owner.
        if (this.getProperty("owner") == null) {
            this.setProperty("owner", Session.getEmail());
        }
        super.save();
    }


    /**
     * Empties the map without closing the instances or removing their change listeners.
     */
    public static void clearCache() {
        cache.clear();
    }

    /**
     * Sensor.open returns the cached instance, so the same Sensor object can sit in the lists of
     * several incars.
     */
    public Sensor addSensor(String docId) {
        if (!hasSensor(docId)) {
            sensors.add(Sensor.open(docId));
        }
        return getSensor(docId);
    }

    public Sensor getSensor(String docId) {
        if (docId == null) {
            return null;
        }
        for (Sensor sensor : sensors) {
            if (docId.equals(sensor.getId())) {
                return sensor;
            }
        }
        return null;
    }

    public List<Sensor> getSensors() {
        return sensors;
    }

    /**
     * Requires a non-null ID; sensors whose documents were closed have a null ID and never match.
     */
    public boolean hasSensor(String docId) {
        for (Sensor sensor : sensors) {
            if (docId.equals(sensor.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Affects only the list; the next save writes the shorter sensors array.
     */
    public void removeSensor(Sensor sensor) {
        sensors.remove(sensor);
    }
}
