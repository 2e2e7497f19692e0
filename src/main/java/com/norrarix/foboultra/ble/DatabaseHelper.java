/*
 * Keeps one lazily opened local Couchbase Lite database and the pull and push replications that
 * sync it with a remote gateway, all in static fields shared by every caller. getDatabase opens
 * the store, installs a change listener that reacts to incoming documents by type, and sweeps
 * existing documents to purge stale ones. The replication getters, the views and the document
 * lookups all go through getDatabase. Sync runs either continuously (startContinuousSync) or once
 * (pullOnce, pushOnce), with progress reported through SyncCallback, and models queued with
 * addPendingDocument are purged once a push completes. logout tears this state down so the next
 * getDatabase call starts from a new database.
 */
package com.norrarix.foboultra.ble;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.auth.AuthenticatorFactory;
import com.couchbase.lite.replicator.Replication;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.activities.BaseDrawerActivity;
import com.norrarix.foboultra.activities.IncarActivity;
import com.norrarix.foboultra.activities.IncarListActivity;
import com.norrarix.foboultra.activities.IncarSettingsActivity;
import com.norrarix.foboultra.activities.TCActivity;
import com.norrarix.foboultra.models.DataModel;
import com.norrarix.foboultra.models.Fleet;
import com.norrarix.foboultra.models.Incar;
import com.norrarix.foboultra.models.Sensor;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper {

    /**
     * Models queued by addPendingDocument to be purged locally once a push finishes; every read
     * and write of the list is synchronized on the list itself.
     */
    private static ArrayList<DataModel> pendingDocuments = new ArrayList<>();

    private static Manager manager;
    private static Database database;
    /**
     * One change listener per document id, made by getDocumentChangeListener for incar or repeater
     * documents owned by another email; the map keeps the instance so the same listener can later
     * be removed from that document.
     */
    private static Map<String, Document.ChangeListener> documentListeners = new HashMap<>();

    /**
     * Source of the integer unit codes that getPressureUnit and getTemperatureUnit turn into
     * strings.
     */
    private static UnitConverter unitSettings = new UnitConverter();

    /**
     * Each view is built and given its map function on first use, and logout resets both to null
     * so they are rebuilt against the next database.
     */
    private static View incarListView;
    private static View sensorListView;

    /**
     * The start methods set these to null and recreate them, so each new replication picks up the
     * current session credentials.
     */
    private static Replication pullReplication;
    private static Replication pushReplication;

    /**
     * Created once by their getters, so stopPullReplication removes the same pull listener
     * instance that startContinuousSync added.
     */
    private static PushListener pushListener;
    private static PullListener pullListener;

    /**
     * Progress for one-shot sync: onProgress with completed and total change counts while running,
     * onFinished when the replication ends, and onError when pullOnce finds the pull offline
     * before starting.
     */
    public interface SyncCallback {
        void onFinished();
        void onProgress(int completedChangeCount, int changeCount);
        void onError();
    }

    /**
     * Creates the pull replication on first use with basic auth, using the session email as user
     * name and the device UUID as password; continuity and listeners are left to the caller.
     */
    private static Replication getPullReplication(){
        if(pullReplication == null){
            pullReplication = getDatabase().createPullReplication(getGatewayUrl());
            pullReplication.setAuthenticator(AuthenticatorFactory.createBasicAuthenticator(Session.getEmail(), Session.getDeviceUuid()));
        }
        return pullReplication;
    }

    /**
     * Push counterpart of getPullReplication, with the same lazy creation and the same
     * credentials.
     */
    public static Replication getPushReplication(){
        if(pushReplication == null){
            pushReplication = getDatabase().createPushReplication(getGatewayUrl());
            pushReplication.setAuthenticator(AuthenticatorFactory.createBasicAuthenticator(Session.getEmail(), Session.getDeviceUuid()));
        }
        return pushReplication;
    }

    /**
     * Resets sync and storage state for a signed-in user; a null email does nothing. Replications
     * are dropped, model caches and views cleared and the local database deleted, so the next
     * getDatabase call opens a new empty store. If delete throws, the exception is printed and the
     * field keeps its old handle.
     */
    public static void logout(String email){
        if(email != null){
            try {
                stopPullReplication();

                Log.i("Logout", "3_1");
                // With both fields null, the getters build new replications with whatever
                // credentials the session holds next.
                pullReplication = null;
                pushReplication = null;

                Incar.clearCache();
                Sensor.clearCache();
                if(incarListView != null){
                    incarListView = null;
                }
                Log.i("Logout", "3_2");
                if(sensorListView != null){
                    sensorListView = null;
                }
                Log.i("Logout", "3_3");

                if(database != null){
                    database.delete();
                    database = null;
                }
                Log.i("Logout", "3_4");
            }catch (CouchbaseLiteException e){
                e.printStackTrace();
            }
            Log.i("Logout", "3_5");
        }
    }

    /**
     * Starts a continuous pull, plus a continuous push when the maintenance mode preference is
     * true. Any existing replication is stopped and dropped first, so the getter builds a fresh
     * one and the shared listener is attached to that new instance.
     */
    public static void startContinuousSync(){

        if(pullReplication != null){
            pullReplication.stop();
        }
        pullReplication = null;

        pullReplication = getPullReplication();
        pullReplication.setContinuous(true);
        pullReplication.addChangeListener(getPullListener());

        if(!pullReplication.isRunning()){
            pullReplication.start();
        }

        // The preference is read on every call with false as default, so by default only the pull
        // runs continuously.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FoboApplication.getContext());
        boolean maintenanceMode = preferences.getBoolean("preference_key_maintenance_mode", false);
        if(maintenanceMode) {
            Log.d("DatabaseHelper", "Continuous push.");
            if(pushReplication != null){
                pushReplication.stop();
            }
            pushReplication = null;

            pushReplication = getPushReplication();
            pushReplication.setContinuous(true);
            pushReplication.addChangeListener(getPushListener());

            if (!pushReplication.isRunning()) {
                pushReplication.start();
            }
        }
    }

    /**
     * Runs one non-continuous pull and reports through callback. If the fresh replication already
     * reports REPLICATION_OFFLINE, nothing starts and only onError is called. Otherwise each
     * change event calls onProgress until the status becomes REPLICATION_STOPPED, when the
     * listener removes itself and onFinished is called.
     */
    public static void pullOnce(Context context, final SyncCallback callback) {

        // A running pull, such as the continuous one, is stopped first so it is not orphaned.
        stopPullReplication();
        // Dropping the old instance makes getPullReplication build a new one, so this replication
        // starts with no listeners attached.
        pullReplication = null;
        pullReplication = getPullReplication();
        if(!pullReplication.getStatus().equals(Replication.ReplicationStatus.REPLICATION_OFFLINE)){
            pullReplication.setContinuous(false);
            pullReplication.addChangeListener(new Replication.ChangeListener() {
                @Override
                public void changed(Replication.ChangeEvent event) {
                    Log.d("DatabaseHelper one time", "Change count: " + event.getChangeCount() + ", Completed: " + event.getCompletedChangeCount());
                    Log.d("DatabaseHelper status", event.getSource().getStatus().name());
                    if (event.getSource().getStatus().equals(Replication.ReplicationStatus.REPLICATION_STOPPED)) {
                        // Removed here so later events on this replication no longer reach the
                        // callback.
                        event.getSource().removeChangeListener(this);
                        callback.onFinished();
                    } else {
                        callback.onProgress(event.getCompletedChangeCount(), event.getChangeCount());
                    }
                }
            });

            pullReplication.start();
        }else{
            callback.onError();
        }

    }

    /**
     * Runs a push and reports through callback, which may be null. The listener counts
     * REPLICATION_IDLE as finished as well as REPLICATION_STOPPED, because a continuous push goes
     * idle rather than stopping once it has sent its changes. On finish it removes itself, calls
     * onFinished, then purges every pending model and empties the queue. With a null callback, as
     * uploadDeviceInfo passes, neither the notification nor the purge happens in this listener.
     */
    public static void pushOnce(final SyncCallback callback) {
        Log.d("DatabaseHelper", "One time push.");
        if(pushReplication != null){
            pushReplication.stop();
        }
        pushReplication = null;

        pushReplication = getPushReplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FoboApplication.getContext());
        boolean maintenanceMode = preferences.getBoolean("preference_key_maintenance_mode", false);
        // Maintenance mode makes even this push continuous, which is why idle also counts as
        // finished below.
        pushReplication.setContinuous(maintenanceMode);
        pushReplication.addChangeListener(new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                Log.d("DatabaseHelper one time", "Change count: " + event.getChangeCount() + ", Completed: " + event.getCompletedChangeCount());
                Log.d("DatabaseHelper status", event.getSource().getStatus().name());
                if(event.getError() != null){
                    Log.i("DatabaseHelper", event.getError().getMessage());
                }
                if (event.getSource().getStatus().equals(Replication.ReplicationStatus.REPLICATION_STOPPED) || event.getSource().getStatus().equals(Replication.ReplicationStatus.REPLICATION_IDLE)) {
                    event.getSource().removeChangeListener(this);
                    if(callback != null){
                        callback.onFinished();
                        synchronized (pendingDocuments){
                            for(DataModel dataModel : pendingDocuments){
                                Log.i("Pending document ID", "Purging " + dataModel.getId());
                                // Each purge is guarded on its own, so one failing model does not
                                // stop the rest, and the queue is cleared either way.
                                try {
                                    dataModel.purge();
                                }catch (Throwable e){
                                    Log.e("Error", "Purge after push.");
                                    e.printStackTrace();
                                }
                            }
                            pendingDocuments.clear();
                        }
                    }
                } else {
                    if(callback != null){
                        callback.onProgress(event.getCompletedChangeCount(), event.getChangeCount());
                    }
                }
            }
        });

        pushReplication.start();
    }

    /**
     * Stops the current pull and detaches the shared continuous listener; the one-shot listener
     * from pullOnce removes itself instead. The field keeps the stopped instance, so a caller
     * wanting a new pull sets it to null, as pullOnce does.
     */
    public static void stopPullReplication(){
        if(pullReplication != null){
            pullReplication.stop();
            pullReplication.removeChangeListener(pullListener);
        }
    }

    /**
     * Copies the device token, model, OS release, zero-pressure alert flag, unit codes and app
     * version onto the current account document, saves it and starts a push with no callback. With
     * no current account nothing is written; a save failure is printed and the push is skipped.
     */
    public static void uploadDeviceInfo(){
        Fleet fleet = Session.getCurrentAccount();
        if(fleet != null) {
            fleet.setProperty("token", Session.getToken());
            fleet.setProperty("model", DatabaseHelper.getDeviceModel());
            fleet.setProperty("osVersion", Build.VERSION.RELEASE);
            fleet.setProperty("alertAtZeroPressure", DatabaseHelper.getAlertAtZeroPressure());
            fleet.setProperty("pressureUnit", DatabaseHelper.getPressureUnit());
            fleet.setProperty("temperatureUnit", DatabaseHelper.getTemperatureUnit());
            fleet.setProperty("appVersion", BaseDrawerActivity.appVersion);
            try {
                fleet.save();
                DatabaseHelper.pushOnce(null);
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets isAgree from TCActivity.agreed on the current account document; this method does not
     * save it.
     */
    public static void saveTermsAgreement(){
        Session.getCurrentAccount().setProperty("isAgree", Boolean.valueOf(TCActivity.agreed));
    }

    /**
     * Sets the token, model, OS release and app version as uploadDeviceInfo does, but without the
     * alert or unit fields, and neither saves nor pushes here.
     */
    public static void updateDeviceInfo(){
        Fleet fleet = Session.getCurrentAccount();
        fleet.setProperty("token", Session.getToken());
        fleet.setProperty("model", DatabaseHelper.getDeviceModel());
        fleet.setProperty("osVersion", Build.VERSION.RELEASE);
        fleet.setProperty("appVersion", BaseDrawerActivity.appVersion);
    }

    /**
     * Lazily creates the single PullListener, so add and remove always refer to one instance.
     */
    public static PullListener getPullListener(){
        if(pullListener == null){
            pullListener = new PullListener();
        }
        return pullListener;
    }

    /**
     * Lazily creates the single PushListener used by the continuous push.
     */
    public static PushListener getPushListener(){
        if(pushListener == null){
            pushListener = new PushListener();
        }
        return pushListener;
    }

    /**
     * Opens the manager and the fobo-ultra database on the first call and returns the cached
     * handle after that. Returns null if the manager cannot be created or the database cannot be
     * opened, and a later call tries again. On first open it registers a database change listener
     * and sweeps all stored documents before returning.
     */
    public static Database getDatabase(){
        if(manager == null){
            try {
                manager = new Manager(new AndroidContext(FoboApplication.getContext()), Manager.DEFAULT_OPTIONS);
            }catch (IOException e){
                e.printStackTrace();
                return null;
            }
        }

        if(database == null) {
            try {
                // The field is set before the listener and the sweep, because the sweep calls back
                // into getDatabase through getDocument and must get this handle rather than open
                // the database again.
                database = manager.getDatabase("fobo-ultra");

                database.addChangeListener(new Database.ChangeListener() {
                    @Override
                    public void changed(Database.ChangeEvent event) {
                        // Each changed id is reloaded, so decisions use the document as stored now
                        // rather than the event data.
                        for(DocumentChange change : event.getChanges()){
                            Document document = DatabaseHelper.getDatabase().getDocument(change.getDocumentId());
                            if(document != null) {
                                if (document.isDeleted()) {
                                    Log.e("COUCHBASE", document.getId() + " is deleted.");
                                } else if (document.getProperty("_removed") != null) {
                                    try {
                                        Log.e("COUCHBASE", document.getId() + " is removed.");
                                        document.purge();
                                    } catch (CouchbaseLiteException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.e("COUCHBASE", document.getId() + " is changed." + "Owner: " + document.getProperty("owner"));
                                    String documentType = (String) document.getProperty("type");
                                    // For incar and repeater documents, ownership decides the
                                    // listener. One owned by another email gets a listener that
                                    // reacts to its removal or deletion. One owned by the session
                                    // email has any stored listener detached. The list screen
                                    // refreshes in both cases when it exists.
                                    if (documentType != null && (documentType.equals("incar") || documentType.equals("repeater"))) {
                                        if (!document.getProperty("owner").equals(Session.getEmail())) {
                                            document.addChangeListener(getDocumentChangeListener(document));
                                            if(IncarListActivity.instance != null) {
                                                try {
                                                    IncarListActivity.instance.refresh("DatabaseHelper get database");
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } else {
                                            if (documentListeners.get(document.getId()) != null) {
                                                document.removeChangeListener(documentListeners.get(document.getId()));
                                            }
                                            if(IncarListActivity.instance != null) {
                                                try {
                                                    IncarListActivity.instance.refresh("DatabaseHelper get database");
                                                } catch (NullPointerException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else if(documentType != null && documentType.equals("sensor")){
                                        // A sensor is linked to its incar through the bda
                                        // property, opening that Incar with Incar.open.
                                        String bda = (String)document.getProperty("bda");
                                        Incar incar = Incar.open(bda);
                                        incar.addSensor(document.getId());
                                    } else if(documentType != null && documentType.equals("user")){
                                        // Status is read from the added revision body, not the
                                        // reloaded document; a pendingreactivation value in any
                                        // letter case signs the user out and opens login.
                                        String status = (String) change.getAddedRevision().getBody().getObject("status");
                                        Log.e("COUCHBASE", "User doc changed, status = " + status);
                                        if(status != null && status.toLowerCase().equals("pendingreactivation")){
                                            Log.e("COUCHBASE", "Pending Reactivation -> logout user from device");
                                            Session.logout();
                                            Session.startLoginActivity();
                                        }
                                    }else {
                                        // Any other type whose id has a stored listener is treated
                                        // as unshared: the map entry is dropped and IncarActivity,
                                        // if open, shows the unshared dialog for that id.
                                        if (documentListeners.get(document.getId()) != null) {
                                            String documentID = document.getId();
                                            Log.e("COUCHBASE", document.getId() + " listener remove");
                                            documentListeners.remove(document.getId());
                                            Log.e("DatabaseHelper", documentID);
                                            if(IncarActivity.currentInstance != null) {
                                                try {
                                                    IncarActivity.currentInstance.showUnsharedDialog(documentID);
                                                } catch (NullPointerException e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                });

                // Startup sweep over every stored row. Deleted, _removed and typeless documents
                // are purged, sensors with a bda are linked to their incar, sharee documents are
                // deleted, and gps documents whose lastSeen is older than the cutoff are purged;
                // all others are left unchanged.
                Map<String, Object> allDocs = database.getAllDocs(null);
                for (QueryRow row : (List<QueryRow>) allDocs.get("rows")) {
                    // A document that fails here is logged and skipped, so the rest are still
                    // swept and the open database is returned.
                    try {
                        Document document = DatabaseHelper.getDocument(row.getDocumentId());
                        if (document != null) {
                            if (document.isDeleted()) {
                                Log.e("COUCHBASE INIT", row.getDocumentId() + " is deleted.");
                                document.purge();
                            } else if (document.getProperty("_removed") != null) {
                                Log.e("COUCHBASE INIT", row.getDocumentId() + " is removed.");
                                document.purge();
                            } else if(document.getProperty("type") == null){
                                Log.e("COUCHBASE INIT", row.getDocumentId() + "'s type is null.");
                                document.purge();
                            } else {
                                Log.e("COUCHBASE INIT", row.getDocumentId() + " init.");
                                if (document.getProperty("type").equals("sensor") && document.getProperty("bda") != null) {
                                    Log.e("COUCHBASE INIT", "Sensor " + row.getDocumentId() + " added to incar.");
                                    Incar.open((String)document.getProperty("bda")).addSensor(document.getId());
                                } else if(document.getProperty("type").equals("sharee")){
                                    // Sharee documents are deleted, not purged, so the deletion is
                                    // stored as a tombstone revision rather than only dropped
                                    // locally.
                                    document.delete();
                                } else if(document.getProperty("type").equals("gps")
                                        && Long.parseLong(document.getProperty("lastSeen").toString()) < (new Date()).getTime()- 604800000){
                                    // GPS logs older than one week are purged
                                    Log.e("COUCHBASE INIT", "GPS log removed.");
                                    // The cutoff is now minus 7 × 86,400,000 ms; a lastSeen of
                                    // eight days ago falls below it and is purged, one of six days
                                    // ago is kept.
                                    document.purge();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }catch (CouchbaseLiteException e){
                // If getAllDocs fails after the field was set, this call returns null, but the
                // next call returns the stored handle without repeating the sweep.
                e.printStackTrace();
                return null;
            }
        }

        return database;
    }

    /**
     * Returns the single listener kept for this document id, creating and storing it on the first
     * request; the incar list refreshes only at that creation. The listener acts only when the
     * document gains _removed or _deleted while some BaseDrawerActivity is current, and then shows
     * the unshared dialog whose button opens IncarListActivity.
     */
    private static Document.ChangeListener getDocumentChangeListener(final Document document){
        final String documentId = document.getId();
        if(documentListeners.get(documentId) == null){
            if(IncarListActivity.instance != null) {
                try {
                    IncarListActivity.instance.refresh("MainUnitChange");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            documentListeners.put(documentId, new Document.ChangeListener() {
                @Override
                public void changed(Document.ChangeEvent event) {
                    Document doc = event.getSource();
                    // currentActivity is read once, because the UI thread may clear it at any time.
                    BaseDrawerActivity activity = BaseDrawerActivity.currentActivity;
                    if ((doc.getProperty("_removed") != null || doc.getProperty("_deleted") != null)
                            && activity != null) {
                        // The lock is the class, not the activity field, which can change. The
                        // dialog appears only on IncarActivity or IncarSettingsActivity, and only
                        // when this document id equals the application's email.
                        synchronized (DatabaseHelper.class) {
                            if ((activity instanceof IncarActivity || activity instanceof IncarSettingsActivity)
                            && documentId.equals(((FoboApplication)FoboApplication.getContext()).getEmail())) {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The activity is started from the application context,
                                        // not from an Activity, so FLAG_ACTIVITY_NEW_TASK is
                                        // required.
                                        Intent i = new Intent(FoboApplication.getContext(), IncarListActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        FoboApplication.getContext().startActivity(i);
                                    }
                                };
                                DialogManager.showTutorial(activity, activity.getString(R.string.dialog_text_unshared), dialogClickListener);
                            }
                        }
                    }
                }
            });
        }
        return documentListeners.get(documentId);
    }

    /**
     * Goes through getDatabase, so the first lookup also opens the database and runs its startup
     * sweep.
     */
    public static Document getDocument(String id){
        return DatabaseHelper.getDatabase().getDocument(id);
    }

    /**
     * Finds sensor document ids for one incar through sensorListByBda. Equal start and end keys
     * select only rows whose key is exactly bda, and prefetch loads each row's document along with
     * the query. On query failure the ids gathered so far are returned, possibly an empty list.
     */
    public static List<String> getSensorIdsByBda(String bda){
        List<String> sensors = new ArrayList<>();
        Query query = getSensorListView().createQuery();
        query.setPrefetch(true);
        query.setStartKey(bda);
        query.setEndKey(bda);

        try {
            QueryEnumerator enumerator = query.run();
            while (enumerator.hasNext()) {
                QueryRow row = enumerator.next();
                sensors.add(row.getDocumentId());
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return sensors;
    }

    /**
     * Builds the endpoint from host, port 4982 and the database name through HttpHelper.buildUrl;
     * both replications use it.
     */
    public static URL getGatewayUrl(){
        return HttpHelper.buildUrl("gateway.example", 4982, "fobo-ultra");
    }

    /**
     * Builds the view on first use with a map that emits the _id of every incar or repeater
     * document with a null value. The version string passed with the map must change whenever the
     * map body changes, or Couchbase Lite keeps serving the old index.
     */
    public static View getIncarListView(){
        if(incarListView == null) {
            incarListView = getDatabase().getView("incarListView");
            incarListView.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if(document.get("type") != null) {
                        if(document.get("type").equals("incar") || document.get("type").equals("repeater")) {
                            emitter.emit(document.get("_id"), null);
                        }
                    }
                }
            }, "2");
        }

        return incarListView;
    }

    /**
     * Keyed by each sensor document's bda with its sensorBda as value, which getSensorIdsByBda
     * queries by exact key.
     */
    public static View getSensorListView(){
        if(sensorListView == null) {
            sensorListView = getDatabase().getView("sensorListByBda");
            sensorListView.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if(document.get("type") != null) {
                        if (document.get("type").equals("sensor")) {
                            emitter.emit(document.get("bda"), document.get("sensorBda"));
                        }
                    }
                }
            }, "1");
        }

        return sensorListView;
    }

    /**
     * Uses the model alone when it already begins with the manufacturer, else puts the
     * manufacturer in front. With manufacturer abc, model abc 10 gives Abc 10 and model Z5 gives
     * Abc Z5. The test is case-sensitive, so model ABC 10 gives Abc ABC 10.
     */
    public static String getDeviceModel(){
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged; null or empty gives an
     * empty string, and a string already starting upper case is returned as is.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * The flag is stored on the account document as the string 1 or 0.
     */
    public static String getAlertAtZeroPressure(){
        if(UnitConverter.isZeroPressureAlertEnabled()){
            return "1";
        }else{
            return "0";
        }

    }

    /**
     * The converter's integer code is stored as a decimal string, so code 2 becomes "2".
     */
    public static String getPressureUnit(){
        return Integer.toString(unitSettings.getPressureUnit());
    }

    public static String getTemperatureUnit(){
        return Integer.toString(unitSettings.getTemperatureUnit());
    }

    /**
     * Queues a model to be purged after the next finished push, either through pushOnce with a
     * callback or through PushListener seeing no pending ids. Duplicates are not filtered, so a
     * model added twice is purged twice.
     */
    public static void addPendingDocument(DataModel dataModel){
        synchronized (pendingDocuments) {
            pendingDocuments.add(dataModel);
        }
    }

    /**
     * Listener for the continuous pull. It only logs, except that an error whose message is
     * exactly Unauthorized signs the user out and opens login.
     */
    private static class PullListener implements Replication.ChangeListener{

        @Override
        public void changed(Replication.ChangeEvent event) {
            Log.i("DatabaseHelper pull", "Change count: " + event.getChangeCount() + ", Completed: " + event.getCompletedChangeCount());
            Log.i("DatabaseHelper status", event.getSource().getStatus().name());
            if(event.getError() != null){
                Log.i("DatabaseHelper", event.getError().getMessage());
                if(event.getError().getMessage().equals("Unauthorized")){
                    Session.logout();
                    Session.startLoginActivity();
                }
            }
        }
    }

    /**
     * Listener for the continuous push. On an error-free event from a push replication, a null
     * pending-document set is taken as nothing left to send, so every queued model is purged, each
     * purge guarded on its own, and the queue is emptied.
     */
    private static class PushListener implements Replication.ChangeListener{

        @Override
        public void changed(Replication.ChangeEvent event) {
            Log.i("DatabaseHelper push", "Change count: " + event.getChangeCount() + ", Completed: " + event.getCompletedChangeCount());
            Log.i("DatabaseHelper status", event.getSource().getStatus().name());
            if(event.getError() != null)
                Log.i("DatabaseHelper", event.getError().getMessage());
            else if(!event.getSource().isPull()){
                Log.d("Pending document ID", "push event");
                if(event.getSource().getPendingDocumentIDs() == null){
                    Log.d("Pending document ID", "Pending document IDs is null.");
                    synchronized (pendingDocuments){
                        for(DataModel dataModel : pendingDocuments){
                            Log.i("Pending document ID", "Purging " + dataModel.getId());
                            try {
                                dataModel.purge();
                            }catch (Throwable e){
                                Log.e("Error", "Purge after push.");
                                e.printStackTrace();
                            }
                        }
                        pendingDocuments.clear();
                    }
                }
            }

        }
    }




}
