/*
 * Feeds GPS fixes through the location manager shadow. It checks what Lua receives as GPS events,
 * how many rows the ride table holds, and what the map draws when the ride ends. Each fix first
 * advances the looper clock by just over a second, so updates arrive spaced as on a device. A
 * second test confirms that without location permission no updates are requested.
 */
package tw.talrator.cyclepower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.ansca.corona.CoronaView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.talrator.cyclepower.fragement.CoronaFragment;

@RunWith(RobolectricTestRunner.class)
public class GpsRideTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /**
     * A GPS fix a second after the last: by the wall clock, which the app reads, and by the
     * looper's clock, which spaces the location updates.
     */
    private void fix(double latitude, long time) {
        // Advances the looper clock past one second, so the location manager delivers this fix as
        // a new update.
        AppHarness.idle(1010);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(121.5);
        location.setTime(time);
        // Stamps the fix with the current elapsed time, so it is as fresh as the looper clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        // Lets the app's location listener run before the caller checks the results.
        AppHarness.idle(20);
    }

    private long savedPoints() {
        // Counts the rows of the ride table in the app's database.
        return DatabaseUtils.queryNumEntries(MyDBHelper.getInstance(app).getReadableDatabase(), CoronaFragment.tableName);
    }

    @Test
    public void rideIsTrackedSavedInBatchesAndDrawn() throws Exception {
        // Permissions are granted before launch; the second test shows no updates are requested
        // without them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CoronaView corona = AppHarness.launchCorona();
        AppHarness.lua(corona, "GPS_start", null);
        // about 11 m apart
        for (int i = 0; i < 10; i++) {
            // Steps of 0.0001° in latitude are about 11 m apart, with fix times 0 to 9000 ms.
            fix(25.0 + i * 0.0001, 1000L * i);
        }
        List<String> gps = AppHarness.sent(corona, "GPS");
        // Ten fixes give nine GPS events, and the first event carries the second fix's
        // coordinates; all ten fixes are stored.
        assertEquals(9, gps.size());
        assertTrue(gps.get(0), gps.get(0).startsWith("25.0001,121.5,0.01,"));
        assertEquals(10, savedPoints());
        fix(25.001, 10_000);
        fix(25.001, 11_000);
        assertEquals(11, AppHarness.sent(corona, "GPS").size());
        // After fixes eleven and twelve, Lua has two more events but the table still holds 10
        // rows.
        assertEquals(10, savedPoints());

        AppHarness.lua(corona, "GPS_end", null);
        MapView map = corona.getRootView().findViewById(R.id.mapView);
        assertEquals(View.VISIBLE, map.getVisibility());
        AtomicReference<GoogleMap> googleMap = new AtomicReference<>();
        // The callback stores the map, and the idle that follows lets it run before the map is
        // read.
        map.getMapAsync(googleMap::set);
        AppHarness.idle(20);
        // The ended ride is drawn as one line of 11 points starting at the first fix, and the
        // table is emptied.
        assertEquals(11, googleMap.get().getPolylines().get(0).getPoints().size());
        assertEquals(25.0, googleMap.get().getPolylines().get(0).getPoints().get(0).latitude, 1e-9);
        assertEquals(0, savedPoints());

        AppHarness.lua(corona, "GPS_close", null);
        assertEquals(View.GONE, map.getVisibility());
    }

    @Test
    public void withoutPermissionNoUpdatesAreAskedFor() {
        CoronaView corona = AppHarness.launchCorona();
        AppHarness.lua(corona, "GPS_start", null);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }
}
