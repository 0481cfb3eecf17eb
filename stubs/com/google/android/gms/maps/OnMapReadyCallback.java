package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps API (a renderer that does not run here).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
