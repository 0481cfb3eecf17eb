/*
 * Holds one static Play services client and one static location listener, and turns fused location
 * updates into calls on that listener. The client is built once from a CoronaFragment, which
 * receives its connection callbacks. enableLocation requests high-accuracy updates,
 * locationCallback forwards the last location of each batch to the listener, and disableLocation
 * or stopApi removes the updates. checkPlayServices reports whether Play services is available and
 * offers the user a fix when the problem can be resolved.
 */
package tw.talrator.cyclepower;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import tw.talrator.cyclepower.fragement.CoronaFragment;

public class GoogleApiUtils {
    private static CLocationListener cLocationListener;
    private static GoogleApiClient mGoogleApiClient;

    /**
     * Runs on the main looper requested in enableLocation; only the last location of each result
     * is forwarded.
     */
    private static LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            GoogleApiUtils.onLocationChanged(locationResult.getLastLocation());
        }
    };

    private static void onLocationChanged(Location location) {
        if (cLocationListener != null) {
            cLocationListener.onLocationChanged(location);
        }
    }

    /**
     * Only one listener is held: registering another replaces it, and null stops forwarding.
     */
    public static void regLocationListener(CLocationListener listener) {
        cLocationListener = listener;
    }

    /**
     * Returns true only when Play services is available. For a user-resolvable error it shows a
     * dialog with request code 9000, and cancelling that dialog finishes the activity; every
     * failure returns false.
     */
    static boolean checkPlayServices(final Activity act) {
        boolean ret = false;
        // Check that Google Play services is available
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(act);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                Dialog dialog = googleApiAvailability.getErrorDialog(act, resultCode, 9000);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        act.finish();
                    }
                });
                dialog.show();
            }
        } else {
            ret = true;
        }

        return ret;
    }

    public static void initApi(Object pointer) {
        // Builds and connects only when no client exists and the pointer is a CoronaFragment; any
        // other object is ignored.
        if (mGoogleApiClient == null && pointer instanceof CoronaFragment) {
            CoronaFragment f = (CoronaFragment)pointer;
            mGoogleApiClient = new GoogleApiClient.Builder(f.getActivity())
                    .addConnectionCallbacks(f)
                    .addOnConnectionFailedListener(f)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        }
    }

    /**
     * The client is cleared, so that it no longer holds the fragment and its activity, and a later
     * initApi builds a new one.
     */
    public static void stopApi(Activity act) {
        if (mGoogleApiClient != null) {
            // Updates are removed before disconnecting, so the shared callback stops receiving
            // fixes.
            LocationServices.getFusedLocationProviderClient(act).removeLocationUpdates(locationCallback);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }

    public static void enableLocation(Activity act) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Uses a 1000 ms interval; updates are requested only when both location permissions are
        // granted, and otherwise nothing happens.
        locationRequest.setInterval(1000);
        if (act != null && MainActivity.hasPermissions(act, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationServices.getFusedLocationProviderClient(act).requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        }
    }

    public static void disableLocation(Activity act) {
        if (act != null) {
            LocationServices.getFusedLocationProviderClient(act).removeLocationUpdates(locationCallback);
        }
    }
}
