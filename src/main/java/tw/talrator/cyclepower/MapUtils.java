package tw.talrator.cyclepower;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import tw.talrator.cyclepower.fragement.CoronaFragment;

/**
 * The map of the Corona screen, which shows the recorded ride.
 */
public class MapUtils {
    private static final int TRACK_PADDING = 50;
    private static MapView mapView;
    private static GoogleMap googleMap;

    public static void initMap(Bundle savedInstanceState, View view) {
        mapView = view.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(map -> googleMap = map);
    }

    public static void showMap() {
        mapView.setVisibility(View.VISIBLE);
    }

    public static void hideMap() {
        mapView.setVisibility(View.GONE);
    }

    /**
     * Draws the points of table history, in time order, as one line and moves the camera onto it.
     */
    public static void drawToMap(Activity activity) {
        if (googleMap == null) {
            return;
        }
        PolylineOptions line = new PolylineOptions();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        try (Cursor cursor = MyDBHelper.getInstance(activity).getReadableDatabase().query(CoronaFragment.tableName,
                new String[]{"latitude", "longitude"}, null, null, null, null, "timeStamp")) {
            while (cursor.moveToNext()) {
                LatLng point = new LatLng(cursor.getDouble(0), cursor.getDouble(1));
                line.add(point);
                bounds.include(point);
            }
        }
        googleMap.clear();
        if (!line.getPoints().isEmpty()) {
            googleMap.addPolyline(line);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), TRACK_PADDING));
        }
    }

    public static void onResume() {
        if (mapView != null) mapView.onResume();
    }

    public static void onPause() {
        if (mapView != null) mapView.onPause();
    }

    public static void onDestroy() {
        if (mapView != null) mapView.onDestroy();
    }
}
