package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (a host app that does not run here): the result of a
 * connection.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
