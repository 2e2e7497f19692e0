// Stand-in for the Google Maps Marker (play-services-maps is not served for the support library):
// a marker that its map keeps and shows until it is removed. The fields are read by the map's
// renderer.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.List;

public final class Marker {
    public final LatLng position;
    public final Bitmap icon;
    public final float anchorU, anchorV;
    public String title;
    private final List<Marker> shown;
    private final Runnable redraw;

    /** Made by the map: shown is the map's list of markers, redraw repaints the map. */
    public Marker(MarkerOptions options, List<Marker> shown, Runnable redraw) {
        position = options.position;
        icon = options.icon.bitmap;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        this.shown = shown;
        this.redraw = redraw;
        shown.add(this);
        redraw.run();
    }

    public void setTitle(String title) {
        this.title = title;
        redraw.run();
    }

    public void remove() {
        shown.remove(this);
        redraw.run();
    }
}
