// Stand-in for the Google Maps OnMapReadyCallback (play-services-maps is not served for the
// support library).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
