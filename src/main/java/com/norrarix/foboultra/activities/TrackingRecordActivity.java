/*
 * Finds recorded trip CSV files under the app's external files directory, lets the user pick one,
 * and draws it on a Google map. Each trip is drawn as black segments between consecutive points,
 * with Departure, Idle and Ended markers. While the latest trip is shown, location updates from
 * LocationTracker extend the drawing with live segments and idle markers. The points, markers,
 * polylines, lastLocation, selectedFile and liveUpdate fields are shared by the trip loader, the
 * live callback and the chooser dialog. The map arrives asynchronously, so the trip is loaded by
 * whichever of onCreate and onMapReady finds both the map and a selected file set.
 */
package com.norrarix.foboultra.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norrarix.foboultra.FoboApplication;
import com.norrarix.foboultra.R;
import com.norrarix.foboultra.ble.LocationTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;

public class TrackingRecordActivity extends BaseDrawerActivity {
    /**
     * Passed to requestPermissions with request code 1, which onRequestPermissionsResult checks
     * for.
     */
    String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private GoogleMap map;
    /**
     * Points of the trip on show, in file order; clearMarkers empties it before each load, and the
     * drawing code indexes into it by position.
     */
    private ArrayList<TrackPoint> points = new ArrayList<>();
    /**
     * Previous point for live drawing: loadSelectedTrip seeds it from the trip's last point, and
     * each live update replaces it; clearMarkers leaves it alone.
     */
    private Location lastLocation;
    /**
     * Scratch pair of millisecond times used to measure the gap between two points; only their
     * difference matters.
     */
    private Long segmentStart = 0L;
    private Long segmentEnd = 0L;

    private List<File> csvFiles = new ArrayList<>();
    private ArrayList<Marker> markers = new ArrayList<>();
    private ArrayList<Polyline> polylines = new ArrayList<>();
    private Button chooseButton;
    /**
     * tripFiles and tripLabels are parallel: the dialog index of a label is the index of its file
     * name.
     */
    private String[] tripFiles;
    private String[] tripLabels;
    private String selectedFile;
    /**
     * Length in milliseconds of the most recent idle gap, shown in the idle marker's title.
     */
    long idleDuration = 0L;
    private Timer tripTimer;

    /**
     * True while the latest trip is on show; it decides whether live updates are drawn and whether
     * the trip's last point gets an Ended marker.
     */
    private boolean liveUpdate = true;
    private LocationTracker.LocationCallback locationListener;
    /**
     * Checked item of the chooser dialog; -1 leaves no item checked.
     */
    private int selectedIndex = -1;
    /**
     * File name behind the "Latest_Tracking" label, the last file in sorted order.
     */
    private String latestTripFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tracking_record);

        Log.e("GPS", "Displaying Map");
        // Get a handle to the Map Fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        chooseButton = (Button) findViewById(R.id.btnChoose);

        // getMapAsync delivers the map later, so map is still null while the rest of onCreate runs
        // and the trip load is repeated in onMapReady.
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setZoomControlsEnabled(true);
                // Check if we have permission
                if (ActivityCompat.checkSelfPermission(TrackingRecordActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(TrackingRecordActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Request permissions if we don't have it.
                    ActivityCompat.requestPermissions(TrackingRecordActivity.this, permissions, 1);
                } else {
                    map.setMyLocationEnabled(true);
                }
                // The map may come only after onCreate, which then leaves the trip or the camera
                // move to this point.
                if (selectedFile != null) {
                    loadSelectedTrip();
                } else {
                    // The passive provider only returns a fix some other client already obtained;
                    // if there is none, the camera keeps its default position.
                    Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    if (location != null) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15.0f));
                    }
                }
            }
        });

        // Searches the directory and its subdirectories for files named location_*.csv.
        this.csvFiles = this.findCsvFiles(new File(this.getExternalFilesDir(null).getPath()));
        if (this.csvFiles.size() > 0) {
            // listFiles gives no set order, so names are sorted case-insensitively; the last name
            // is then taken as the latest trip.
            Collections.sort(this.csvFiles, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return this.compareNames((File) o1, (File) o2);
                }

                public int compareNames(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });

            ArrayList<String> tmpTripLabels = new ArrayList();
            ArrayList<String> tmpTripFiles = new ArrayList();
            for (int i = 0; i < this.csvFiles.size(); i++) {

                int rows = 0;
                boolean validFile = false;
                try {
                    String strLine;
                    BufferedReader br = new BufferedReader(new FileReader(FoboApplication.getExternalFile(this.csvFiles.get(i).getName())));
                    // Reads at most three lines: rows reaches 2 only when the file has at least
                    // two lines, so files with zero or one line are left out of the list.
                    while ((strLine = br.readLine()) != null && rows <= 1) {
                        rows++;
                    }
                    br.close();
                    if (rows == 2) {
                        validFile = true;
                    }

                } catch (IOException e1) {
                    Toast.makeText(this, "Read file error", Toast.LENGTH_LONG).show();
                    Log.e("Read", "ERROR" + e1.getMessage());
                    validFile = false;
                }
                if (validFile == true) {
                    tmpTripFiles.add(this.csvFiles.get(i).getName());
                }
            }

            // The last valid file is labelled "Latest_Tracking"; every other file is labelled with
            // a date formatted from its name.
            for (int i = 0; i < tmpTripFiles.size(); i++) {
                if (i == tmpTripFiles.size() - 1) {
                    this.latestTripFile = tmpTripFiles.get(i);
                    tmpTripLabels.add("Latest_Tracking");
                } else {
                    // Characters 9 to 21 follow the nine-character "location_" prefix and are
                    // parsed as epoch milliseconds, so a name without 13 digits there fails here.
                    tmpTripLabels.add(new SimpleDateFormat("yyyy-MM-dd (HH:mm)").format(Long.valueOf(Long.parseLong(tmpTripFiles.get(i).substring(9, 22)))));
                }
                Log.e("CSV File: ", tmpTripLabels.get(i) + " -> " + tmpTripFiles.get(i));
            }
            // The latest trip starts out selected and checked in the dialog.
            if (tmpTripFiles.size() > 0) {
                this.selectedFile = tmpTripFiles.get(tmpTripFiles.size() - 1);
                this.selectedIndex = tmpTripFiles.size() - 1;
            }

            this.tripLabels = tmpTripLabels.toArray(new String[tmpTripLabels.size()]);
            this.tripFiles = tmpTripFiles.toArray(new String[tmpTripFiles.size()]);
            // Normally false at this point because the map is not ready yet; the load then happens
            // in onMapReady instead.
            if (this.map != null && this.selectedFile != null) {
                this.loadSelectedTrip();
            }
        } else {
            // With no CSV files at all, the chooser stays disabled until the first live location
            // update re-enables it.
            this.chooseButton.setEnabled(false);
            Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            //need to get gps location to reposition map
            if (location != null && this.map != null) {
                this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15.0f));
            }
        }
        this.liveUpdate = true;

        this.chooseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TrackingRecordActivity.this);

                // tripLabels and tripFiles are set only when at least one CSV file was found; the
                // button is enabled without them only after a live update.
                builder.setTitle("Select Trip").setSingleChoiceItems(TrackingRecordActivity.this.tripLabels, TrackingRecordActivity.this.selectedIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Picking "Latest_Tracking" turns live drawing back on; this takes effect
                        // only while a callback is registered, which onResume does only if
                        // liveUpdate is true at that moment.
                        if (TrackingRecordActivity.this.tripLabels[which].equals("Latest_Tracking")) {
                            Toast.makeText(TrackingRecordActivity.this, "Latest Tracking", Toast.LENGTH_SHORT).show();
                            TrackingRecordActivity.this.selectedFile = TrackingRecordActivity.this.latestTripFile;
                            TrackingRecordActivity.this.liveUpdate = true;
                        } else {
                            TrackingRecordActivity.this.selectedFile = TrackingRecordActivity.this.tripFiles[which];
                            Toast.makeText(TrackingRecordActivity.this, TrackingRecordActivity.this.selectedFile, Toast.LENGTH_SHORT).show();
                            // An older trip switches off live drawing, so its last point gets an
                            // Ended marker and no live lines are added.
                            TrackingRecordActivity.this.liveUpdate = false;
                        }
                        TrackingRecordActivity.this.selectedIndex = which;
                        dialog.dismiss();
                        TrackingRecordActivity.this.loadSelectedTrip();
                    }
                });

                builder.create().show();

                Environment.getExternalStorageDirectory();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        Toast.makeText(this, "isLiveUpdate " + this.liveUpdate, Toast.LENGTH_SHORT).show();
        if (liveUpdate) {
            // A new callback is made on each resume, because onPause unregisters the old one and
            // drops the reference to it.
            this.locationListener = new LocationTracker.LocationCallback() {
                @Override
                public void onLocationUpdate(Location location) {
                    TrackingRecordActivity.this.chooseButton.setEnabled(true);
                    // With no earlier location, the first update draws nothing; it only seeds
                    // lastLocation. An older trip on show gets no live lines.
                    if (lastLocation != null && liveUpdate)
                        checkIdle(lastLocation, location);

                    lastLocation = location;
                }
            };

            // Registered only when liveUpdate is true on resume, so showing an older trip across a
            // pause leaves no callback.
            LocationTracker.setLocationCallback(locationListener);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (this.tripTimer != null) {
            this.tripTimer.cancel();
            this.tripTimer.purge();
        }
        // Unregisters the exact callback that was registered, then nulls it so onResume starts
        // clean.
        if (this.locationListener != null) {
            LocationTracker.clearLocationCallback(this.locationListener);
            this.locationListener = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The map's own request: a grant shows the my-location layer.
        if (requestCode == 1 && this.map != null && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            this.map.setMyLocationEnabled(true);
        }
    }


    /**
     * Loads the points of the selected trip CSV file and draws them on the map.
     */
    private void loadSelectedTrip() {
        // Removes the previous trip's markers and lines and empties points, so points from two
        // files never mix.
        clearMarkers();
        String strLine;
        try {
            BufferedReader br = new BufferedReader(new FileReader(FoboApplication.getExternalFile(this.selectedFile)));


            //Read File Line By Line
            strLine = br.readLine();

            while (strLine != null) {
                // Columns: time, latitude, longitude, accuracy, speed
                String[] parts = strLine.split(",");
                if (parts[0] != null) {

                    // Each line must have at least five comma-separated fields; the time column is
                    // kept as text and later parsed as epoch milliseconds wherever it is used.
                    TrackPoint tpoint = new TrackPoint(LocationManager.GPS_PROVIDER);
                    tpoint.setTimeText(parts[0]);
                    tpoint.setLatitude(Double.parseDouble(parts[1]));
                    tpoint.setLongitude(Double.parseDouble(parts[2]));
                    tpoint.setAccuracy(Float.parseFloat(parts[3]));
                    tpoint.setSpeed(Float.parseFloat(parts[4]));
                    this.points.add(tpoint);
                    Log.e("Read", parts[0] + " -> " + parts[1] + " -> " + parts[2] + " -> " + parts[3] + " -> " + parts[4]);
                }
                strLine = br.readLine();
            }

            //Close the input stream
            br.close();
        } catch (IOException e1) {

            Toast.makeText(this, "Read file error", Toast.LENGTH_LONG).show();

            Log.e("Read", "ERROR" + e1.getMessage());
        }

        // Point 0 gets the Departure marker, the last point gets a segment plus an Ended marker or
        // no marker, and each point in between gets a segment from its predecessor plus an idle
        // check. A trip with a single point only gets a Departure marker.
        for (int i = 0; i < this.points.size(); i++) {

            if (i == 0) {
                //add start marker
                this.addMarker(4, i);
            } else if (i == this.points.size() - 1) {
                //remember the last point and add the end marker unless the trip is still live
                this.lastLocation = new TrackPoint(LocationManager.GPS_PROVIDER);
                // Copies the last point into lastLocation, so the first live update draws on from
                // where the trip ends. The time goes through Location's own setTime.
                this.lastLocation.setLatitude(this.points.get(i).getLatitude());
                this.lastLocation.setLongitude(this.points.get(i).getLongitude());
                this.lastLocation.setAccuracy(this.points.get(i).getAccuracy());
                this.lastLocation.setSpeed(this.points.get(i).getSpeed());
                this.lastLocation.setTime(Long.parseLong(this.points.get(i).getTimeText().trim()));
                Log.e("CurrTrip", System.currentTimeMillis() + " - " + this.points.get(this.points.size() - 1).getTimeText() + " = " + (System.currentTimeMillis() - Long.parseLong(this.points.get(this.points.size() - 1).getTimeText())));
                // An end point less than 3600000 ms (one hour) old on a live trip is treated as
                // still ongoing: only its segment is drawn, with no Ended marker.
                if (this.liveUpdate && (System.currentTimeMillis() - Long.parseLong(this.points.get(this.points.size() - 1).getTimeText())) < 3600000) {
                    this.addMarker(1, i);
                } else {
                    this.addMarker(3, i);
                }
            } else {
                // Compares a point with the next one, e.g. times 60000 and 1500000 give 1440000
                // ms, over the 1200000 ms (20 minute) limit, so point i gets an Idle marker.
                this.segmentStart = Long.parseLong(this.points.get(i).getTimeText());
                this.segmentEnd = Long.parseLong(this.points.get(i + 1).getTimeText());
                if (this.segmentEnd - this.segmentStart > 1200000) {
                    //add idle marker
                    this.addMarker(2, i);
                } else {
                    //only draw the segment
                    this.addMarker(1, i);
                }
            }
        }

    }

    /**
     * Type 1 draws only the segment into point i, 2 adds an Idle marker, 3 adds an Ended marker,
     * and any other value adds a Departure marker. Types 1 to 3 need i of at least 1, and type 2
     * needs a point at i + 1.
     */
    private void addMarker(int type, int i) {
        MarkerOptions markerOptions = new MarkerOptions();
        IconGenerator iconFactory = new IconGenerator(this);
        LatLng position = new LatLng(this.points.get(i).getLatitude(), this.points.get(i).getLongitude());
        Marker mapMarker;
        // Built for every type, so a time text that is not numeric throws here even when only a
        // segment is drawn.
        String dateText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(Long.parseLong(this.points.get(i).getTimeText().trim())));

        Bitmap icon;
        switch (type) {
            case 1:
                drawSegment(i);
                break;
            case 2:
                iconFactory.setStyle(IconGenerator.STYLE_BLUE);
                icon = iconFactory.makeIcon("Idle");
                drawSegment(i);

                //add idle marker
                this.segmentStart = Long.parseLong(this.points.get(i).getTimeText());
                this.segmentEnd = Long.parseLong(this.points.get(i + 1).getTimeText());
                // The idle time is the gap to the following point, shown on the marker placed at
                // the point where the gap begins.
                this.idleDuration = this.segmentEnd - this.segmentStart;
                Log.e("Idle", this.segmentEnd + " - " + this.segmentStart + " = " + this.idleDuration + "(" + (this.idleDuration / 60) / 1000 + ")");

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                markerOptions.anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
                markerOptions.position(position);
                mapMarker = map.addMarker(markerOptions);
                mapMarker.setTitle(dateText + " (" + this.formatDuration(this.idleDuration) + ")");
                // Every marker moves the camera to itself, so after a load the camera rests on the
                // last marker added.
                this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0f));
                this.markers.add(mapMarker);
                break;
            case 3:
                iconFactory.setStyle(IconGenerator.STYLE_RED);
                icon = iconFactory.makeIcon("Ended");
                drawSegment(i);

                //add end marker
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
                markerOptions.anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
                markerOptions.position(position);
                mapMarker = this.map.addMarker(markerOptions);
                mapMarker.setTitle(dateText);
                this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0f));
                this.markers.add(mapMarker);
                break;
            default:
                iconFactory.setStyle(IconGenerator.STYLE_GREEN);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon("Departure")));
                markerOptions.anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
                markerOptions.position(position);
                mapMarker = map.addMarker(markerOptions);
                mapMarker.setTitle(dateText);
                this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0f));
                this.markers.add(mapMarker);
                break;
        }
    }

    /**
     * Map objects must be removed one by one before the lists are cleared, or they would stay on
     * the map with no reference left.
     */
    private void clearMarkers() {
        int i;
        for (i = 0; i < this.markers.size(); i++) {
            this.markers.get(i).remove();
        }
        for (i = 0; i < this.polylines.size(); i++) {
            this.polylines.get(i).remove();
        }
        this.markers.clear();
        this.polylines.clear();
        this.points.clear();
        this.idleDuration = 0;
        this.segmentStart = 0L;
        this.segmentEnd = 0L;
    }

    /**
     * Location that keeps its values in its own fields, together with the time text read from the CSV file.
     */
    private class TrackPoint extends Location {
        /**
         * Latitude, longitude, accuracy and speed live in these fields, and the overridden getters
         * return them instead of Location's own values; time is not overridden.
         */
        private double latitudeValue;
        private String timeText;
        private double longitudeValue;
        private float accuracyValue;
        private float speedValue;

        public TrackPoint(String provider) {
            super(provider);
        }

        public double getLatitude() {
            return this.latitudeValue;
        }

        public void setLatitude(double latitude) {
            this.latitudeValue = latitude;
        }

        public double getLongitude() {
            return this.longitudeValue;
        }

        public void setLongitude(double longitude) {
            this.longitudeValue = longitude;
        }

        public float getAccuracy() {
            return this.accuracyValue;
        }

        public void setAccuracy(float accuracy) {
            this.accuracyValue = accuracy;
        }

        public float getSpeed() {
            return this.speedValue;
        }

        public void setSpeed(float speed) {
            this.speedValue = speed;
        }

        public String getTimeText() {
            return this.timeText;
        }

        public void setTimeText(String timeText) {
            this.timeText = timeText;
        }
    }

    /**
     * Draws a 10-pixel black line from point i-1 to point i and keeps it in polylines so
     * clearMarkers can remove it; i must be at least 1.
     */
    private void drawSegment(int i) {
        Polyline line = this.map.addPolyline(new PolylineOptions().add(new LatLng(this.points.get(i - 1).getLatitude(), this.points.get(i - 1).getLongitude()), new LatLng(this.points.get(i).getLatitude(), this.points.get(i).getLongitude())).width(10.0f).color(Color.BLACK));
        this.polylines.add(line);
    }

    /**
     * Always draws the live segment from the previous location to the new one, then checks the
     * time gap between the two Location times.
     */
    private void checkIdle(Location lastLoc, Location loc) {
        Polyline line = this.map.addPolyline(new PolylineOptions().add(new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude()), new LatLng(loc.getLatitude(), loc.getLongitude())).width(10.0f).color(Color.BLACK));
        this.polylines.add(line);
        Toast.makeText(this, loc.getTime() + " - " + lastLoc.getTime() + " = " + (loc.getTime() - lastLoc.getTime()), Toast.LENGTH_SHORT).show();
        Log.e("Idle Check", loc.getTime() + " - " + lastLoc.getTime() + " = " + (loc.getTime() - lastLoc.getTime()));
        // A gap over 1200000 ms (20 minutes) puts an Idle marker at the new location, titled with
        // its time and the gap, and centres the camera there.
        if (loc.getTime() - lastLoc.getTime() > 1200000) {
            MarkerOptions markerOptions = new MarkerOptions();
            IconGenerator iconFactory = new IconGenerator(this);
            LatLng position = new LatLng(loc.getLatitude(), loc.getLongitude());
            Marker mapMarker;
            String dateText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(loc.getTime()));

            iconFactory.setStyle(IconGenerator.STYLE_BLUE);
            Bitmap icon = iconFactory.makeIcon("Idle");

            //add idle marker
            this.segmentStart = lastLoc.getTime();
            this.segmentEnd = loc.getTime();
            this.idleDuration = this.segmentEnd - this.segmentStart;
            Log.e("Idle", this.segmentEnd + " - " + this.segmentStart + " = " + this.idleDuration + "(" + (this.idleDuration / 60) / 1000 + ")");

            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
            markerOptions.anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
            markerOptions.position(position);
            mapMarker = this.map.addMarker(markerOptions);
            mapMarker.setTitle(dateText + " (" + this.formatDuration(this.idleDuration) + ")");
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15.0f));
            this.markers.add(mapMarker);

        }
    }

    /**
     * Turns milliseconds into a single whole unit: 2700000 gives 45 minutes, so "45m"; 10800000
     * gives 3 hours, so "3h"; 90000000 gives 25 hours, which is 1 day, so "1d". Values under one
     * minute give "0m".
     */
    public String formatDuration(long time) {
        long seconds = time / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = 0;
        String output = "";
        String timeUnit = "m";

        if (hours > 0) {
            days = (hours / 24);
            if (days > 0) {
                timeUnit = "d";
                hours = days;
            } else {
                timeUnit = "h";
            }
        } else {
            // In the minutes branch hours holds the minutes, and days is set to 1 so the two-day
            // cap below does not apply.
            hours = minutes;
            days = 1;
        }

        // Days are shown as 2 at most
        if (days >= 2) {
            hours = 2;
        }
        output += Long.toString(hours) + timeUnit;

        return output;
    }

    /**
     * Depth-first collection of matching files, descending into every subdirectory; the result
     * follows listFiles order until the caller sorts it.
     */
    private List<File> findCsvFiles(File directory) {
        ArrayList<File> result = new ArrayList();
        File[] filesAndDirs = directory.listFiles();
        List<File> filesDirs = Arrays.asList(filesAndDirs);
        for (File file : filesDirs) {
            if (file.isDirectory()) {
                Log.e("File 1", file.getPath());
                result.addAll(this.findCsvFiles(file));
            } else {
                // The match is case-sensitive on both the "location_" prefix and the ".csv"
                // suffix.
                if (file.getName().startsWith("location_") && file.getName().endsWith(".csv")) {
                    result.add(file);
                }
            }
        }
        return result;
    }

}
