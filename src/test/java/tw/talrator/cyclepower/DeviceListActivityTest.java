/*
 * Drives the firmware-update device list under Robolectric. A DFU event from the Lua side starts
 * the screen, fake advertisements fill its list, and taps, dialog buttons and DFU library
 * broadcasts play out an update. The tests check the DFU service intents, progress text, toasts
 * and results sent back to Corona. Before each test a Corona view is launched and the firmware
 * folder is located under the app's files directory. The controller of the last opened screen is
 * kept so a test can step the screen through pause, stop and resume.
 */
package tw.talrator.cyclepower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ansca.corona.CoronaView;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.talrator.cyclepower.domain.CyclePowerData;
import tw.talrator.cyclepower.fragement.CoronaFragment;
import tw.talrator.cyclepower.service.DfuService;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * open hands these two addresses to the first and second names, so a crank pair gets the right
     * side first.
     */
    private static final String RIGHT = "AA:BB:CC:00:01:06";
    private static final String LEFT = "AA:BB:CC:00:01:05";
    private CoronaView corona;
    private File firmware;
    /**
     * Only the most recent open sets this, so lifecycle steps act on that screen.
     */
    private ActivityController<DeviceListActivity> screenController;

    @Before
    public void launch() {
        corona = AppHarness.launchCorona();
        // Tests create this folder and write the zip files they need. A test that writes none
        // leaves every device without firmware.
        firmware = new File(corona.getContext().getFilesDir(), "firmware");
    }

    /** Corona's DFU command opens the screen, which scans and lists what the mode shows. */
    private DeviceListActivity open(String... names) {
        MainActivity main = (MainActivity) corona.getContext();
        // open can run twice in one test, so earlier started activities and services are cleared.
        // The next started activity is then the one from this DFU call.
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).clearStartedServices();
        AppHarness.lua(corona, "DFU", null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen is scanning before the advertisements
        // arrive.
        screenController = Robolectric.buildActivity(DeviceListActivity.class, intent).setup();
        DeviceListActivity screen = screenController.get();
        // Names pair with these addresses by position, so at most four names can be advertised.
        String[] addresses = {RIGHT, LEFT, "AA:BB:CC:00:01:01", "AA:BB:CC:00:01:02"};
        for (int i = 0; i < names.length; i++) {
            // Each advertisement carries no service UUID and a signal of -50. advertise waits
            // between results.
            Sensors.advertise(Sensors.advert(Sensors.device(addresses[i], names[i]), -50, null));
        }
        return screen;
    }

    private static ListView list(DeviceListActivity screen) {
        ListView list = screen.findViewById(R.id.deviceList);
        // Makes the ListView build its item views, so the adapter and item clicks reflect the
        // current list.
        shadowOf(list).populateItems();
        return list;
    }

    private static void tap(DeviceListActivity screen, String name) {
        ListView list = list(screen);
        // This is the first listed device with that name; if there is none, the assertion fails
        // the test instead of clicking position -1.
        int position = names(list).indexOf(name);
        assertTrue(name + " not listed", position >= 0);
        shadowOf(list).performItemClick(position);
        // Lets the click handler and any dialog or toast it starts run before the caller checks
        // them.
        AppHarness.idle(50);
    }

    private static void progress(DeviceListActivity screen, String address, int percent) {
        // Sends the broadcast the DFU library sends, with the device address and the percent done.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address).putExtra(DfuBaseService.EXTRA_DATA, percent));
        AppHarness.idle(50);
    }

    private static List<String> names(ListView list) {
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The list adapter holds BluetoothDevice items, and each is shown by its name.
            names.add(((BluetoothDevice) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void scanListsTheDevicesOfTheCurrentMode() {
        DeviceListActivity screen = open("R_PowerPro_6", "L_PowerPro_5", "PowerHalo_1", "CyclOSmart_1");
        // In the default mode, the left crank and the CyclOSmart device are left out even though
        // they were advertised.
        assertEquals(List.of("R_PowerPro_6", "PowerHalo_1"), names(list(screen)));

        // Switching the mode through Lua changes which names the next opened screen lists.
        AppHarness.lua(corona, "modeSwitch", "2");
        screen = open("CyclOSmart_1", "R_PowerPro_6");
        assertEquals(List.of("CyclOSmart_1"), names(list(screen)));
    }

    @Test
    public void crankPairIsUpdatedOneAfterTheOther() throws Exception {
        // Each zip holds a single byte, since the tests only check which file path is handed to
        // the service.
        firmware.mkdirs();
        File right = new File(firmware, "right_crank_v2.zip");
        File left = new File(firmware, "left_crank_v2.zip");
        Files.write(right.toPath(), new byte[]{1});
        Files.write(left.toPath(), new byte[]{2});
        DeviceListActivity screen = open("R_PowerPro_6", "L_PowerPro_5");
        // Tapping a crank with firmware asks for confirmation before anything starts.
        tap(screen, "R_PowerPro_6");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.ask_start_dfu),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle(50);
        Intent dfu = shadowOf(screen).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(RIGHT, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The service is given the right crank's address and the right-side zip.
        assertEquals(right.getAbsolutePath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        progress(screen, RIGHT, 42);
        // Progress is shown as the device name and the percent from the broadcast.
        assertEquals("Updating R_PowerPro_6: 42%", ((TextView) screen.findViewById(R.id.progressTxt)).getText().toString());
        // the update ends while the user is in another app
        screenController.pause().stop();
        progress(screen, RIGHT, DfuBaseService.PROGRESS_COMPLETED);
        screenController.start().resume();
        // Exactly one DFU event, "1", reaches Corona once the screen is back in front.
        assertEquals(List.of("1"), AppHarness.sent(corona, "DFU"));
        // the partner follows without asking
        dfu = shadowOf(screen).getNextStartedService();
        assertEquals(LEFT, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(left.getAbsolutePath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    @Test
    public void anErrorIsReportedToCorona() throws Exception {
        firmware.mkdirs();
        Files.write(new File(firmware, "powerhalo_app_3.zip").toPath(), new byte[]{1});
        DeviceListActivity screen = open("PowerHalo_1");
        tap(screen, "PowerHalo_1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The error names the RIGHT address because open gave PowerHalo_1 that address. The data
        // and error-type values are passed as the screen receives them.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, RIGHT).putExtra(DfuBaseService.EXTRA_DATA, 133)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE));
        AppHarness.idle(50);
        assertEquals(screen.getString(R.string.dfu_error), ((TextView) screen.findViewById(R.id.progressTxt)).getText().toString());
        // A failed update sends "0" to Corona.
        assertEquals(List.of("0"), AppHarness.sent(corona, "DFU"));
    }

    @Test
    public void missingPartnerFirmwareOrSupportOnlySaySo() {
        // The entry is keyed by the double 16.0. The assertion below shows it is the one used for
        // the no-firmware message.
        Hashtable<Object, Object> language = new Hashtable<>();
        language.put(16.0, "Keine Firmware");
        AppHarness.lua(corona, "language", language);
        // No firmware files are written in this test.
        DeviceListActivity screen = open("R_PowerPro_6", "PowerHalo_1");
        tap(screen, "R_PowerPro_6");
        // The partner message is not taken from the language table, so it stays in English.
        assertEquals("Paired device L_PowerPro_5 not found", ShadowToast.getTextOfLatestToast());
        tap(screen, "PowerHalo_1");
        assertEquals("Keine Firmware", ShadowToast.getTextOfLatestToast());
        // Calls startDFU directly with a device name the screen does not support.
        screen.startDFU(Sensors.device("AA:BB:CC:00:01:09", "Lamp"));
        assertEquals(screen.getString(R.string.dfu_not_support), ShadowToast.getTextOfLatestToast());
        // None of the three paths starts a service or shows a dialog.
        assertNull(shadowOf(screen).getNextStartedService());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bluetoothTurnedOnFromThePromptStartsTheScan() {
        // With Bluetooth off, opening the screen asks the user to enable it instead of scanning.
        Sensors.adapter().disable();
        DeviceListActivity screen = open();
        Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        Sensors.adapter().enable();
        // An OK result after enabling is what starts the scan, so the advertisement that follows
        // is listed.
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, null);
        Sensors.advertise(Sensors.advert(Sensors.device(RIGHT, "R_PowerPro_6"), -50, null));
        assertEquals(List.of("R_PowerPro_6"), names(list(screen)));
    }

    @Test
    public void backTurnsAutoReconnectOnAgain() {
        DeviceListActivity screen = open();
        // Opening the DFU screen turns auto-reconnect off; going back turns it on again and
        // finishes the screen.
        assertTrue(!CoronaFragment.isAutoReconnect());
        screen.onBackPressed();
        assertTrue(CoronaFragment.isAutoReconnect());
        assertTrue(screen.isFinishing());
    }
}
