package com.google.android.gms.maps;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps API (a renderer that does not run here): the lines and the camera
 * of one MapView, which draws them.
 */
public class GoogleMap {
    private final MapView view;
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.invalidate();
    }

    public void clear() {
        polylines.clear();
        view.invalidate();
    }

    /**
     * The lines added since the last clear.
     */
    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    CameraUpdate getCamera() {
        return camera;
    }
}
