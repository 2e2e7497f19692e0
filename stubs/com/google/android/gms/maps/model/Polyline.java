// Stand-in for the Google Maps Polyline (play-services-maps is not served for the support
// library): a line that its map keeps and shows until it is removed. The fields are read by the
// map's renderer.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    /**
     * Final fields, with no Maps setters: a shown line never changes until it is removed.
     */
    public final List<LatLng> points;
    public final float width;
    public final int color;
    private final List<Polyline> shown;
    private final Runnable redraw;

    /** Made by the map: shown is the map's list of lines, redraw repaints the map. */
    public Polyline(PolylineOptions options, List<Polyline> shown, Runnable redraw) {
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        this.shown = shown;
        this.redraw = redraw;
        shown.add(this);
        redraw.run();
    }

    public void remove() {
        shown.remove(this);
        redraw.run();
    }
}
