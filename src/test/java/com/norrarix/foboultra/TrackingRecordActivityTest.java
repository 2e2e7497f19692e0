package com.norrarix.foboultra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.norrarix.foboultra.activities.TrackingRecordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        try (FileWriter trip = new FileWriter(new File(app.getExternalFilesDir(null), "location_" + start + ".csv"))) {
            trip.write(start + ",25.0330,121.5654,5.0,0.0\n");
            trip.write((start + 60000) + ",25.0400,121.5600,5.0,10.0\n");
            trip.write((start + 60000 + 1500000) + ",25.0500,121.5500,5.0,12.0\n");
        }

        TrackingRecordActivity activity = Robolectric.buildActivity(TrackingRecordActivity.class).setup().get();

        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        List<Marker> markers = ReflectionHelpers.getField(map[0], "markers");
        List<Polyline> lines = ReflectionHelpers.getField(map[0], "polylines");

        assertEquals(3, markers.size());
        assertEquals(25.0330, markers.get(0).position.latitude, 1e-9);
        assertTrue(markers.get(1).title.endsWith(" (25m)"));
        assertEquals(121.5500, markers.get(2).position.longitude, 1e-9);
        assertEquals(2, lines.size());
        assertEquals(25.0400, lines.get(0).points.get(1).latitude, 1e-9);
        assertEquals(25.0500, lines.get(1).points.get(1).latitude, 1e-9);
    }
}
