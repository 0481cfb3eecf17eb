package tw.talrator.cyclepower;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ansca.corona.CoronaView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.talrator.cyclepower.domain.CyclePowerData;
import tw.talrator.cyclepower.domain.LangMapping;
import tw.talrator.cyclepower.domain.UUIDList;
import tw.talrator.cyclepower.fragement.CoronaFragment;
import tw.talrator.cyclepower.service.BLEService;

@RunWith(RobolectricTestRunner.class)
public class CoronaScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startListsFirmwareStartsTheServiceAndReconnectsTheStoredDevice() throws Exception {
        File firmware = new File(app.getFilesDir(), "firmware");
        firmware.mkdirs();
        Files.write(new File(firmware, "powerpro_app_1.zip").toPath(), new byte[]{1});
        Files.write(new File(firmware, "powerhalo_app_2.zip").toPath(), new byte[]{2});
        String address = "AA:BB:CC:00:00:09";
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("RECONNECT_ADDRESS", address).commit();

        CoronaView corona = AppHarness.launchCorona();
        assertEquals(new HashSet<>(Arrays.asList("powerpro_app_1.zip", "powerhalo_app_2.zip")),
                new HashSet<>(Arrays.asList(AppHarness.sent(corona, "zipName").get(0).split(","))));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BLEService.class.getName(), started.getComponent().getClassName());

        BluetoothDevice device = Sensors.device(address, "PowerPro_9");
        int before = shadowOf(device).getBluetoothGatts().size();
        Sensors.advertise(Sensors.advert(device, -55, UUIDList.CYCLING_SERVICE_UUID));
        Sensors.accept(device, before, Sensors.POWER_METER);
        AppHarness.idleUntil(() -> AppHarness.sent(corona, "BELConnant").contains("ON,PowerPro_9," + address + ",b"));
    }

    @Test
    public void appVersionAndCommandLine() {
        CoronaView corona = AppHarness.launchCorona();
        assertEquals("", AppHarness.lua(corona, "app_ver", null));
        assertEquals(List.of("2.0.7-190930"), AppHarness.sent(corona, "app_ver"));
        int events = corona.getSentEvents().size();
        assertEquals("", AppHarness.lua(corona, "SendMessage", "speed,12,3"));
        assertEquals(events, corona.getSentEvents().size());
    }

    @Test
    public void modeSwitchSetsTheDataTypeAndAutoReconnect() {
        CoronaView corona = AppHarness.launchCorona();
        AppHarness.lua(corona, "modeSwitch", "2");
        assertEquals(CyclePowerData.DATA_TYPE.TRAINING, MainApplication.getCurrentType());
        assertFalse(CoronaFragment.isAutoReconnect());
        AppHarness.lua(corona, "modeSwitch", "1.0");
        assertEquals(CyclePowerData.DATA_TYPE.NORMAL, MainApplication.getCurrentType());
        assertTrue(CoronaFragment.isAutoReconnect());
        AppHarness.lua(corona, "modeSwitch", "walk");
        assertTrue(CoronaFragment.isAutoReconnect());
        AppHarness.lua(corona, "modeSwitch", "0");
        assertEquals(CyclePowerData.DATA_TYPE.NORMAL, MainApplication.getCurrentType());
        assertFalse(CoronaFragment.isAutoReconnect());
    }

    @Test
    public void languageTableIsKeyedByPosition() {
        CoronaView corona = AppHarness.launchCorona();
        Hashtable<Object, Object> table = new Hashtable<>();
        table.put(16.0, "Keine Firmware");
        table.put(1.0, "Titel");
        AppHarness.lua(corona, "language", table);
        assertEquals("Keine Firmware", MainApplication.getLangStr(LangMapping.DFU_FILE_NOT_FOUND, "fallback"));
        assertEquals("fallback", MainApplication.getLangStr(LangMapping.DFU_ERROR, "fallback"));
    }

    @Test
    public void mailOffersACopyOfTheRideThroughTheFileProvider() throws Exception {
        CoronaView corona = AppHarness.launchCorona();
        MainActivity activity = (MainActivity) corona.getContext();
        shadowOf(activity).clearNextStartedActivities();
        AppHarness.lua(corona, "mail", "missing.zip");
        assertNull(shadowOf(activity).getNextStartedActivity());

        byte[] ride = {'P', 'K', 3, 4};
        Files.write(new File(activity.getDir("data", Context.MODE_PRIVATE), "ride.zip").toPath(), ride);
        AppHarness.lua(corona, "mail", "ride.zip");
        assertArrayEquals(ride, Files.readAllBytes(new File(activity.getCacheDir(), "email_shares/ride.zip").toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("tw.giant.ridelink.share_provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/ride.zip"));
    }
}
