// Stand-in for the Google Maps UiSettings (play-services-maps is not served for the support
// library): shows or hides the map's zoom buttons.
package com.google.android.gms.maps;

import android.view.View;

public final class UiSettings {
    private final View zoomControls;

    UiSettings(View zoomControls) {
        this.zoomControls = zoomControls;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
}
