package com.google.android.gms.location;

/**
 * Stand-in for Google Play services (a host app that does not run here): receives fixes.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
