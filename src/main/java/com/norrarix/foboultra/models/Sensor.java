/*
 * Models one sensor document, and a static cache gives one shared instance per ID. Every save
 * first queues an HTTP post of the readings and then stores the document with type sensor, without
 * waiting for the post to finish. A failed post appends the snapshot as one comma-separated line
 * to a CSV file in the app's external files directory. A successful post starts a replay chain: it
 * reposts the file's first line, removes that line once the repost returns 200, and repeats until
 * the file is empty or a repost fails. The static logBusy flag keeps a second successful post from
 * starting another chain while one is running.
 */
package com.norrarix.foboultra.models;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.activities.IncarActivity;
import com.norrarix.foboultra.ble.HttpHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sensor extends DataModel {
    /**
     * Keyed by document ID, and a null ID can be a key as well, since open does not check it.
     */
    private static Map<String, Sensor> cache = new HashMap<>();
    /**
     * True while a replay chain is running. It is set under the Sensor class lock when a chain
     * starts, and cleared without that lock wherever a chain ends or a post fails.
     */
    private static volatile boolean logBusy = false;

    /**
     * Receives the HTTP status code, or 0 when the request got no response at all.
     */
    public interface ResponseCallback {
        void onResponse(int responseCode);
    }

    private Sensor(String docId) {
        super(docId);
    }

    public static Sensor open(String docId) {
        // Unlike Incar.open, there is no check here for a null or empty ID.
        if (!cache.containsKey(docId)) {
            cache.put(docId, new Sensor(docId));
        }
        return cache.get(docId);
    }

    @Override
    public void changed(Document.ChangeEvent event) {
        try {
            // A deletion only informs the open incar screen; the sensor stays cached and keeps its
            // staged edits.
            if (event.getChange().isDeletion()) {
                Log.i("Sensor","Deleted. " + this);
                try {
                    if (IncarActivity.currentInstance != null) {
                        IncarActivity.currentInstance.onSensorRemoved(this);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                // The left side is the staged lastSeen when there is one, otherwise the stored
                // value, so with nothing staged the two sides match and the staging is cleared.
                // Example: staged 1700 against stored 1800 clears every staged edit, while staged
                // 2000 against 1800 keeps them. Both values are cut to whole numbers first, so 5.9
                // against 5.2 counts as equal. A missing lastSeen throws, and the catch below only
                // logs it.
                BigDecimal currentLastSeen = new BigDecimal(getProperty("lastSeen").toString());
                BigDecimal newDocLastSeen = new BigDecimal(document.getProperty("lastSeen").toString());
                if (currentLastSeen.longValue() <= newDocLastSeen.longValue()) {
                    Log.i("Sensor","Newer change. " + this);
                    removedKeys.clear();
                    pendingAttachments.clear();
                    attachmentTypes.clear();
                    pendingProperties.clear();
                } else {
                    Log.i("Sensor","Older changed. " + this);
                }

            }
        }
        catch (Exception ex) {
            Log.e("Change Sensor Catch", String.valueOf(ex.getMessage()));
        }

    }

    @Override
    public void close() {
        // Removed before super.close nulls the document and getId starts returning null.
        cache.remove(getId());
        super.close();
    }

    @Override
    public void purge() {
        // Same order as in close, for the same reason.
        cache.remove(getId());
        super.purge();
    }

    @Override
    public void save() throws CouchbaseLiteException, FileNotFoundException {
        saveAndPost(false);
    }

    /**
     * isNewData travels with the post and with any stored log line, but does not change what is
     * saved.
     */
    public void saveAndPost(boolean isNewData) throws CouchbaseLiteException, FileNotFoundException {

        // There is no post without a document ID and a lastSeen value, but the save below still
        // runs. Values come from getProperty, so staged readings are sent, and absent ones are
        // sent as the text null.
        if (getId() != null && getProperty("lastSeen") != null) {
            final String bda = String.valueOf(getProperty("bda"));
            final String axleId = String.valueOf(getProperty("axleId"));
            final String tireId = String.valueOf(getProperty("tireId"));
            final String sensorBda = String.valueOf(getProperty("sensorBda"));
            final String lastSeen = String.valueOf(getProperty("lastSeen"));
            final String pressure = String.valueOf(getProperty("pressure"));
            final String temperature = String.valueOf(getProperty("temperature"));
            final String bat = String.valueOf(getProperty("bat"));
            final String batL = String.valueOf(getProperty("batL"));
            final String alertType = String.valueOf(getProperty("alertType"));
            final String rssi = String.valueOf(getProperty("rssi"));
            final String status = String.valueOf(getProperty("status"));
            final String missingCount = String.valueOf(getProperty("missingCount"));
            postLog(bda,
                    axleId,
                    tireId,
                    sensorBda,
                    lastSeen,
                    pressure,
                    temperature,
                    bat,
                    batL,
                    alertType,
                    rssi,
                    status,
                    missingCount,
                    String.valueOf(isNewData),
                    new ResponseCallback() {
                        @Override
                        public void onResponse(int responseCode) {
                            Log.e("checkk", "onExecute: responseCode " + responseCode);

                            // Success starts a replay of the stored lines unless one is already
                            // running; logBusy is tested and set under the class lock, so only one
                            // caller starts the chain.
                            if (responseCode == 200) {
                                Log.e("checkk", "Sensor Log post successfully");
                                synchronized (Sensor.class) {
                                    if (!logBusy) {
                                        logBusy = true;
                                        repostLog();
                                    }
                                }
                            } else if (responseCode == 0) {
                                Log.e("checkk", "no internet, Store to log");
                                logBusy = false;
                                // The values posted are stored, not those of a later save.
                                appendToLog(bda,
                                        axleId,
                                        tireId,
                                        sensorBda,
                                        lastSeen,
                                        pressure,
                                        temperature,
                                        bat,
                                        batL,
                                        alertType,
                                        rssi,
                                        status,
                                        missingCount,
                                        String.valueOf(isNewData)
                                );

                            }else {
                                // Any status other than 200 or 0 is stored the same way, and the
                                // line is retried by a later replay.
                                Log.e("checkk", "Sensor Log unable to post, store to log");
                                logBusy = false;
                                appendToLog(bda,
                                        axleId,
                                        tireId,
                                        sensorBda,
                                        lastSeen,
                                        pressure,
                                        temperature,
                                        bat,
                                        batL,
                                        alertType,
                                        rssi,
                                        status,
                                        missingCount,
                                        String.valueOf(isNewData)
                                );

                            }
                        }
                    });
        }

        // The document is saved whether or not the post above ran or later succeeds, and a save
        // error propagates after the post has already been queued.
        setProperty("type", "sensor");
        super.save();
    }

    /**
     * Reads only the first non-blank line; blank lines before it are skipped but stay in the file.
     * A file holding only blank lines is deleted and the chain ends, as it also does when the file
     * is missing or reading fails.
     */
    public void repostLog() {
        try {
            File sdcard = FoboApplication.getContext().getExternalFilesDir(null);
            // appendToLog and removeLogEntry use the same file name.
            File file = new File(sdcard, "sensor_csv_log" + ".csv");
            if (file.exists()) {
                Log.e("checkk", "Start reading repost sensor log csv file in read CSV");

                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                String logEntry = "";
                while ((line = br.readLine()) != null) {
                    if(!line.equals("")) {
                        logEntry = line;
                        break;
                    }
                }
                br.close();

                if (!logEntry.equals("")) {
                    Log.e("checkk", "Start Repost sensor Log");
                    repostLogEntry(logEntry);
                } else {
                    logBusy = false;
                    file.delete();
                }

            } else {
                Log.e("checkk", "csv not exist");
                logBusy = false;
            }
        } catch (IOException e) {
            logBusy = false;
            e.printStackTrace();
        }
    }

    /**
     * Expects the fourteen fields that appendToLog writes, in the same order; a line with fewer
     * fields throws ArrayIndexOutOfBoundsException here.
     */
    public void repostLogEntry(final String logEntry) {
        if (!logEntry.equals("")) {
            String[] params = logEntry.split(",");
            Log.e("checkk", "Repost Sensor Log: \n" + logEntry);
            postLog(params[0].trim(), params[1].trim(), params[2].trim(), params[3].trim(), params[4].trim(), params[5].trim(), params[6].trim(), params[7].trim(), params[8].trim(),params[9].trim(),params[10].trim(),params[11].trim(),params[12].trim(),params[13].trim(), new ResponseCallback() {
                @Override
                public void onResponse(int responseCode) {
                    Log.e("checkk", "onRepost Execute: responseCode " + responseCode);

                    if (responseCode == 200) {

                        Log.e("checkk", "Repost sensor Log successful");
                        // Removing the line also moves the chain on to the next line. On failure
                        // the line stays in the file and logBusy is cleared, so a later successful
                        // post restarts the replay.
                        removeLogEntry(logEntry);

                    } else {
                        Log.e("checkk", "Repost sensor Log failed");
                        logBusy = false;
                    }
                }
            });
        } else {
            // An empty entry skips the post and reads the file again.
            repostLog();
        }
    }

    /**
     * Joins the fields with commas in the order repostLogEntry reads them back, so the values must
     * not contain commas, since the split would shift every field after them.
     */
    public void appendToLog(String bda, String axleId, String tireId,
                            String sensorBda, String lastSeen, String pressure, String temperature, String bat, String batL, String alertType,
                            String rssi, String status, String missingCount, String isNewData) {

        Log.e("checkk", "Write CSV file");
        try {
            File sdcard = FoboApplication.getContext().getExternalFilesDir(null);
            File file = new File(sdcard, "sensor_csv_log" + ".csv");
            String entry =  bda + "," + axleId + "," + tireId + "," +
                    sensorBda + "," + lastSeen + "," + pressure + "," + temperature + "," + bat + "," + batL + "," + alertType + "," + rssi + "," + status +
                    "," + missingCount + "," + isNewData;

            synchronized (Sensor.class) {
                // Append mode creates the file when it is missing. The class lock stops this write
                // from interleaving with the rewrite in removeLogEntry.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
                bufferedWriter.append(entry);
                bufferedWriter.newLine();
                bufferedWriter.flush();
                bufferedWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the log without any line equal to the entry and without blank lines, then continues
     * the replay. Example: lines A, B, A with entry A leave only B. If the file has vanished, it
     * still calls repostLog, which then ends the chain.
     */
    private void removeLogEntry(final String logEntry) {

        List<String> logData = new ArrayList<String>();

        Log.e("checkk", "Rewrite Repost Sensor Log \n" + logEntry);
        try {
            File sdcard = FoboApplication.getContext().getExternalFilesDir(null);
            File file = new File(sdcard, "sensor_csv_log" + ".csv");
            if (file.exists()) {
                Log.e("checkk", "Start reading repost sensor log csv file in rewrite CSV");

                synchronized (Sensor.class) {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line = "";
                    while ((line = br.readLine()) != null) {
                        if (!line.equals("") && !logEntry.equals(line)) {
                            logData.add(line);
                        }
                    }
                    br.close();

                    Log.e("checkk", "file delete and recreate a new one");
                    // The file is deleted and rebuilt line by line in append mode; a line whose
                    // write fails is dropped from the file.
                    file.delete();

                    for (int i = 0; i < logData.size(); i++) {
                        try {
                            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
                            bufferedWriter.append(logData.get(i));
                            bufferedWriter.newLine();
                            bufferedWriter.flush();
                            bufferedWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                repostLog();

            } else {
                Log.e("checkk", "csv not exist");
                repostLog();
            }
        } catch (IOException e) {
            logBusy = false;
            e.printStackTrace();
        }
    }

    /**
     * Sends one form-encoded POST through the app's one request queue. isNewData
     * goes out as "fromInCar".
     */
    public void postLog(final String bda, final String axleId, final String tireId, final String sensorBda, final String lastSeen, final String pressure,
                        final String temperature, final String bat, final String batL, final String alertType, final String rssi, final String status,
                        final String missingCount, final String isNewData, final ResponseCallback responseCallback) {

        String resource = "https://api.vendor.example/midget/ultra-sensor";
        Log.e("checkk", "bda: " + bda);
        Log.e("checkk", "axleId: " + axleId);
        Log.e("checkk", "tireId: " + tireId);
        Log.e("checkk", "sensorBda: " + sensorBda);
        Log.e("checkk", "lastSeen: " + lastSeen);
        Log.e("checkk", "pressure: " + pressure);
        Log.e("checkk", "temperature: " + temperature);
        Log.e("checkk", "alertType: " + alertType);
        Log.e("checkk", "rssi: " + rssi);
        Log.e("checkk", "bat: " + bat);
        Log.e("checkk", "batL: " + batL);
        Log.e("checkk", "status: " + status);
        Log.e("checkk", "missingCount: " + missingCount);
        Log.e("checkk", "fromInCar: " + isNewData);

        HttpHelper.installTrustedCertificate(FoboApplication.getContext());

        RequestQueue queue = HttpHelper.getRequestQueue();

        // The listener does nothing because success is reported from parseNetworkResponse below.
        com.android.volley.Response.Listener<String> listener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
            }
        };
        // Volley calls this with a networkResponse for status codes outside the success range. A
        // timeout or a missing connection has no networkResponse and is reported as 0.
        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                Log.e("checkk", "onErrorResponse: " + volleyError.getMessage());
                if (volleyError.networkResponse != null) {
                    responseCallback.onResponse(volleyError.networkResponse.statusCode);
                } else {
                    responseCallback.onResponse(0);
                }
            }
        };

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, resource, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("bda", bda);
                params.put("axleId", axleId);
                params.put("tireId", tireId);
                params.put("sensorBda", sensorBda);
                params.put("lastSeen", lastSeen);
                params.put("pressure", pressure);
                params.put("temperature", temperature);
                params.put("bat", bat);
                params.put("batL", batL);
                params.put("alertType", alertType);
                params.put("rssi", rssi);
                params.put("status", status);
                params.put("missingCount", missingCount);
                params.put("fromInCar", isNewData);

                return params;
            }

            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's network thread for successful responses, so the callback and
                // any replay it starts run off the main thread.
                responseCallback.onResponse(response.statusCode);
                return super.parseNetworkResponse(response);
            }
        };

        // Allows 10 seconds per attempt with no retries, so a slow server ends as an error with no
        // response and the snapshot is written to the log.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        queue.add(stringRequest);
    }

    /**
     * Empties the map without closing the instances; their change listeners stay registered.
     */
    public static void clearCache() {
        cache.clear();
    }

    /**
     * These methods only call the open incar screen, if there is one; nothing is saved.
     */
    public void notifyRemoved() {
        if (IncarActivity.currentInstance != null) {
            IncarActivity.currentInstance.onSensorRemoved(this);
        }
    }

    public void notifyAdded() {
        if (IncarActivity.currentInstance != null) {
            IncarActivity.currentInstance.onSensorDocumentChanged(this);
        }
    }
}
