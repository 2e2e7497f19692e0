/*
 * Appends timestamped CSV lines to fixed files in external storage, and can dump every database
 * document into a CSV. Each write opens its file in append mode, writes one line and a newline,
 * then closes it through try-with-resources. Nothing stays open between calls, and I/O errors are
 * only printed. The four file constants are resolved once, when the class loads. dumpDocsToLog
 * builds on appendLine and reopens the file for every line it writes.
 */
package com.norrarix.foboultra.ble;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.QueryRow;
import com.norrarix.foboultra.FoboApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class FileLogger {

    public static final File detailedLogFile = FoboApplication.getExternalFile("detailedLog.csv");
    public static final File rssiLogFile = FoboApplication.getExternalFile("rssiLog.csv");
    public static final File mobileRssiLogFile = FoboApplication.getExternalFile("mobileRssiLog.csv");
    public static final File connectionLogFile = FoboApplication.getExternalFile("connectionLog.csv");

    public static void logDetailed(String log) {

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(detailedLogFile, true))) {

            // Prefixes a human-readable local time, whereas logRssi writes epoch seconds.
            bw.append(new Date().toLocaleString() + "," + log);
            bw.newLine();
            bw.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void logRssi(String log) {

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(rssiLogFile, true))) {

            // Integer division gives whole epoch seconds, so 12345 ms becomes 12.
            bw.append(((new Date()).getTime()/1000) + "," + log);
            bw.newLine();
            bw.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void logMobileRssi(String log) {

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(mobileRssiLogFile, true))) {

            bw.append(((new Date()).getTime()/1000) + "," + log);
            bw.newLine();
            bw.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void logConnection(String log) {

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(connectionLogFile, true))) {

            bw.append(new Date().toLocaleString() + "," + log);
            bw.newLine();
            bw.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the text as given with no timestamp, so the caller supplies every column.
     */
    public static void appendLine(String log, File file) {

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, true))) {

            bw.append(log);
            bw.newLine();
            bw.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void dumpDocsToLog() {

        try {

            File doclogFile = FoboApplication.getExternalFile("doclog.csv");

            Map<String, Object> allDocs = DatabaseHelper.getDatabase().getAllDocs(null);

            for (Map.Entry<String, Object> entry : allDocs.entrySet()) {
                // Only the "rows" entry of the getAllDocs result is read, and it is cast to a list
                // of QueryRow.
                if (entry.getKey().equals("rows")) {

                    ArrayList<QueryRow> rows = ((ArrayList<QueryRow>)entry.getValue());

                    for (QueryRow row : rows) {

                        FileLogger.appendLine("DOC," + row.getDocumentId(), doclogFile);

                        // Each document is fetched again by its id to get its full property map.
                        Map<String, Object> properties = DatabaseHelper.getDatabase().getDocument(row.getDocumentId()).getProperties();
                        for (Map.Entry<String, Object> property : properties.entrySet()) {
                            if(property.getKey().equals("axleSettings")) {
                                // Turns nested map text into CSV cells: "{a={x=1}, b={y=2}}"
                                // becomes " a, x,1", then a new line ",, b, y,2  ". Each nested
                                // entry after the first therefore starts a row with two empty
                                // cells.
                                String axleSettings = property.getValue().toString().replace("},","\n\r,,").replace("=",",").replace("{"," ").replace("}"," ");
                                FileLogger.appendLine("," + property.getKey() + "," + axleSettings, doclogFile);
                            }
                            else {
                                FileLogger.appendLine("," + property.getKey() + "," + property.getValue(), doclogFile);
                            }
                        }
                    }
                }
            }

        } catch (CouchbaseLiteException cble) {
            // Only Couchbase errors are caught here; other exceptions propagate to the caller.
            cble.printStackTrace();
        }
    }
}
