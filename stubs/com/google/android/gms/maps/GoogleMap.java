// Stand-in for the Google Maps GoogleMap (play-services-maps is not served for the support
// library): a renderer with no tiles and no network. It keeps the markers and lines added to it
// and draws them, the camera centred on its target at its zoom level (Web Mercator, 256 dp world
// at zoom 0), with zoom buttons and a dot at the last known location when those are enabled.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    final FrameLayout view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Runnable redraw;
    private final UiSettings uiSettings;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 0;
    private boolean myLocationEnabled;

    GoogleMap(Context context) {
        Renderer renderer = new Renderer(context);
        redraw = renderer::invalidate;
        ZoomControls zoomControls = new ZoomControls(context);
        zoomControls.setOnZoomInClickListener(v -> zoomBy(1));
        zoomControls.setOnZoomOutClickListener(v -> zoomBy(-1));
        zoomControls.setVisibility(View.GONE);
        uiSettings = new UiSettings(zoomControls);
        view = new FrameLayout(context);
        view.addView(renderer);
        view.addView(zoomControls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        redraw.run();
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        redraw.run();
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers, redraw);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines, redraw);
    }

    private void zoomBy(int step) {
        zoom = Math.max(0, Math.min(21, zoom + step));
        redraw.run();
    }

    /**
     * Handles no touch, so the map cannot be panned or pinch-zoomed, while a Google Maps map can.
     */
    private class Renderer extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density = getResources().getDisplayMetrics().density;

        Renderer(Context context) {
            super(context);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(12 * density);
        }

        private PointF toScreen(LatLng p) {
            double world = 256 * density * Math.pow(2, zoom);
            // Longitudes are not wrapped, so a point across the antimeridian from the target lands
            // a world-width away, while Google Maps repeats the world sideways.
            return new PointF((float) ((p.longitude - target.longitude) / 360 * world) + getWidth() / 2f,
                    (float) ((mercator(target.latitude) - mercator(p.latitude)) / (2 * Math.PI) * world) + getHeight() / 2f);
        }

        private double mercator(double latitude) {
            return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.STROKE);
            for (Polyline line : polylines) {
                paint.setStrokeWidth(line.width);
                paint.setColor(line.color);
                Path path = new Path();
                for (int i = 0; i < line.points.size(); i++) {
                    PointF p = toScreen(line.points.get(i));
                    if (i == 0) {
                        path.moveTo(p.x, p.y);
                    } else {
                        path.lineTo(p.x, p.y);
                    }
                }
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            for (Marker marker : markers) {
                PointF p = toScreen(marker.position);
                canvas.drawBitmap(marker.icon, p.x - marker.anchorU * marker.icon.getWidth(),
                        p.y - marker.anchorV * marker.icon.getHeight(), null);
                // The title is always drawn under the marker, while Google Maps shows it only in
                // the info window when the marker is tapped.
                if (marker.title != null) {
                    canvas.drawText(marker.title, p.x, p.y + paint.getTextSize(), paint);
                }
            }
            if (myLocationEnabled) {
                Location here = ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE))
                        .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (here != null) {
                    PointF p = toScreen(new LatLng(here.getLatitude(), here.getLongitude()));
                    paint.setColor(Color.BLUE);
                    canvas.drawCircle(p.x, p.y, 6 * density, paint);
                }
            }
        }
    }
}
