package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (a host app that does not run here): names an API that a
 * GoogleApiClient is built for.
 */
public class Api {
}
