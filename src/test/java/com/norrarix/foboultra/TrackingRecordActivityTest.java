/*
 * Checks that TrackingRecordActivity reads trip CSV files from the app's external files directory
 * and draws them on its map. Each test writes rows of time in milliseconds, latitude, longitude
 * and two further numbers, then builds the activity and reads the markers and polylines held by
 * the GoogleMap it was given. The map comes through getMapAsync and its lists are read by
 * reflection. The last test also drives the trip chooser and feeds a live position into the
 * callback stored on LocationTracker.
 */
package com.norrarix.foboultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.norrarix.foboultra.activities.TrackingRecordActivity;
import com.norrarix.foboultra.ble.LocationTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackingRecordActivityTest {

    @Test
    public void tripFileIsDrawnAsLinesAndMarkers() throws Exception {
        // Departure, a 25-minute stop after the second point, and the end, long ago.
        long start = 1500000000000L;
        Application app = RuntimeEnvironment.getApplication();
        // Names follow location_<start>.csv. The second row is 60000 ms after the start and the
        // third a further 1500000 ms later, which is the 25-minute stop the middle marker's title
        // reports.
        try (FileWriter trip = new FileWriter(new File(app.getExternalFilesDir(null), "location_" + start + ".csv"))) {
            trip.write(start + ",25.0330,121.5654,5.0,0.0\n");
            trip.write((start + 60000) + ",25.0400,121.5600,5.0,10.0\n");
            trip.write((start + 60000 + 1500000) + ",25.0500,121.5500,5.0,12.0\n");
        }

        // setup() takes the activity through create, start and resume, so the file has to exist
        // before this line.
        TrackingRecordActivity activity = Robolectric.buildActivity(TrackingRecordActivity.class).setup().get();

        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        // map[0] is read on the next line, so the callback must run before getMapAsync returns;
        // the one-element array lets the lambda assign it.
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        List<Marker> markers = ReflectionHelpers.getField(map[0], "markers");
        List<Polyline> lines = ReflectionHelpers.getField(map[0], "polylines");

        // Three markers stand for the start, the stop at the second row and the end. Two polylines
        // join rows 0 to 1 and rows 1 to 2, so each line's second point is the later fix.
        assertEquals(3, markers.size());
        assertEquals(25.0330, markers.get(0).position.latitude, 1e-9);
        assertTrue(markers.get(1).title.endsWith(" (25m)"));
        assertEquals(121.5500, markers.get(2).position.longitude, 1e-9);
        assertEquals(2, lines.size());
        assertEquals(25.0400, lines.get(0).points.get(1).latitude, 1e-9);
        assertEquals(25.0500, lines.get(1).points.get(1).latitude, 1e-9);
    }

    /**
     * Repeats the first test's map lookup and returns the map's polyline list.
     */
    private static List<Polyline> lines(TrackingRecordActivity activity) {
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        return ReflectionHelpers.getField(map[0], "polylines");
    }

    @Test
    public void aOneLineTripFileAloneOpensAnEmptyMap() throws Exception {
        // A trip whose first position is all there is so far.
        Application app = RuntimeEnvironment.getApplication();
        try (FileWriter trip = new FileWriter(new File(app.getExternalFilesDir(null), "location_1500000000000.csv"))) {
            trip.write("1500000000000,25.0330,121.5654,5.0,0.0\n");
        }

        TrackingRecordActivity activity = Robolectric.buildActivity(TrackingRecordActivity.class).setup().get();

        // A single row gives no segment, so no line is drawn and the activity still opens.
        assertEquals(0, lines(activity).size());
    }

    @Test
    public void anOlderTripChosenGetsNoLiveLines() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long start : new long[]{1500000000000L, 1600000000000L}) {
            try (FileWriter trip = new FileWriter(new File(app.getExternalFilesDir(null), "location_" + start + ".csv"))) {
                trip.write(start + ",25.0330,121.5654,5.0,0.0\n");
                trip.write((start + 60000) + ",25.0400,121.5600,5.0,10.0\n");
            }
        }
        TrackingRecordActivity activity = Robolectric.buildActivity(TrackingRecordActivity.class).setup().get();
        List<Polyline> lines = lines(activity);
        Location here = new Location("gps");
        here.setLatitude(25.0500);
        here.setLongitude(121.5500);
        // The live fix is 120000 ms after the newer trip's start, later than both of its rows.
        here.setTime(1600000120000L);

        // Judging by the lines each choice leaves, item 0 of the chooser is the older trip and
        // item 1 the newer.
        activity.findViewById(R.id.btnChoose).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The activity's live updates arrive through this static field.
        LocationTracker.LocationCallback live = ReflectionHelpers.getStaticField(LocationTracker.class, "locationCallback");
        live.onLocationUpdate(here);

        // With the older trip shown, the live fix adds nothing; the one line is that trip's own
        // and starts at its first longitude, 121.5654.
        assertEquals(1, lines.size());
        assertEquals(121.5654, lines.get(0).points.get(0).longitude, 1e-9);

        // Back on the latest trip, live positions are drawn on from its end again.
        activity.findViewById(R.id.btnChoose).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        live.onLocationUpdate(here);

        // The list was fetched once before the clicks. After the newer trip is chosen, the fix
        // adds a second line that starts from its last row at latitude 25.0400.
        assertEquals(2, lines.size());
        assertEquals(25.0400, lines.get(1).points.get(0).latitude, 1e-9);
    }
}
