/*
 * Checks launch under Robolectric. The app goes from the update check to the Corona screen and
 * sends one zipName event without a server. It asks for the location and Bluetooth permissions
 * only when they are not yet granted.
 */
package tw.talrator.cyclepower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.ansca.corona.CoronaView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The order matters, because the test compares this list with the requested permissions in
     * order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};

    @Test
    public void launchGoesFromTheUpdateCheckToTheCoronaScreenWithoutServer() {
        CoronaView corona = AppHarness.launchCorona();
        assertNotNull(corona);
        assertEquals(1, AppHarness.sent(corona, "zipName").size());
    }

    @Test
    public void missingPermissionsAreAskedForAndGrantedOnesAreNot() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> asked = Arrays.asList(shadowOf(AppHarness.launch()).getLastRequestedPermission().requestedPermissions);
        assertEquals(Arrays.asList(PERMISSIONS), asked);

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Once all four are granted, a fresh launch requests nothing.
        assertNull(shadowOf(AppHarness.launch()).getLastRequestedPermission());
    }
}
