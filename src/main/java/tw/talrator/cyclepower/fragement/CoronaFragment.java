/*
 * Bridges a CoronaView screen to a bound BLE service, the location provider and a local SQLite
 * history table. Events from the Corona side reach the listener installed in onCreateView, keyed
 * by "mode", and drive scanning, connecting, device commands, GPS recording and mail sharing.
 * Results go back through Utils.sendToCorona as "pauseEvent" messages that carry "mode" and "kt"
 * pairs. Service broadcasts reach UARTStatusChangeReceiver, which turns their byte payloads into
 * strings for Corona. A connect request sets wantConnectAddress and calls scanAndConnect, whose
 * background thread waits on scanQueue; deviceCallback fills that queue from scan reports.
 * Location fixes are buffered in locations and written to the history table in batches.
 */
package tw.talrator.cyclepower.fragement;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ansca.corona.CoronaView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.talrator.cyclepower.CLocationListener;
import tw.talrator.cyclepower.DeviceListActivity;
import tw.talrator.cyclepower.GoogleApiUtils;
import tw.talrator.cyclepower.Logger;
import tw.talrator.cyclepower.MainApplication;
import tw.talrator.cyclepower.MapUtils;
import tw.talrator.cyclepower.MyDBHelper;
import tw.talrator.cyclepower.R;
import tw.talrator.cyclepower.Utils;
import tw.talrator.cyclepower.component.BleComponent;
import tw.talrator.cyclepower.domain.BLEInfo;
import tw.talrator.cyclepower.domain.CyclePowerData;
import tw.talrator.cyclepower.domain.LangMapping;
import tw.talrator.cyclepower.domain.PowerPieData;
import tw.talrator.cyclepower.domain.SpeedCadenceData;
import tw.talrator.cyclepower.service.BLEService;

/**
 * Implements the Google API callbacks and CLocationListener so that it can be passed to
 * GoogleApiUtils, which delivers location fixes to onLocationChanged once enableLocation has
 * registered it.
 */
public class CoronaFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, CLocationListener {
    /**
     * Key for the saved-state bundle that onCreateView hands to MapUtils.initMap.
     */
    private static final String MAP_BUNDLE_KEY = "MapViewBundleKey";
    /**
     * Local broadcast action that dfuStatusReceiver listens for; DFU_STATUS is the boolean extra
     * it reads.
     */
    public static final String DFU_ACTION = "DFU_ACTION";
    public static final String DFU_STATUS = "DFU_STATUS";

    /**
     * Preferences key for the remembered reconnect address. BLEConnant-style modes write it for
     * devices named R_Power or Power, and BLEclose removes it.
     */
    private static final String RECONNECT_ADDRESS = "RECONNECT_ADDRESS";
    private ListView logList;
    private CoronaView coronaView;
    private ArrayAdapter<String> logAdapter;
    private SharedPreferences sharedPreferences;

    private BLEService mService = null;
    private CyclePowerData lastCyclePower;
    private SpeedCadenceData lastSpeedCadenceData;
    private BleComponent bleComponent;

    /**
     * Address that the connect logic is currently trying to reach. While it is null,
     * scanAndConnect returns at once, and deviceCallback skips its target check.
     */
    private String wantConnectAddress = null;
    /**
     * Both fields are static, so they are shared by every instance and outlive a recreated
     * fragment within the process. reconnectAddress is reloaded from preferences in onCreateView.
     */
    private static String reconnectAddress;
    private static boolean autoReconnect;
    /**
     * Connection state kept as a single value for all devices. The receiver sets it on GATT
     * connect, disconnect and close, and deviceCallback reads it.
     */
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    private int mState = UART_PROFILE_DISCONNECTED;

    /**
     * Unbounded queue of scanned addresses. deviceCallback produces them and the scanAndConnect
     * thread consumes them with a blocking take().
     */
    private LinkedBlockingQueue<String> scanQueue = new LinkedBlockingQueue<>();
    /**
     * Created when the fragment is constructed, so its delayed calibration and crank tasks run on
     * that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Set when DFU mode opens the device list, so that the next onResume can restore the connect
     * target.
     */
    private boolean isDFU = false;
    /**
     * Set in onPause, so that onResume knows to restart scanAndConnect.
     */
    private boolean isPause = false;
    /**
     * While true, onLocationChanged buffers fixes for the history table. GPS_start sets it and
     * GPS_end clears it.
     */
    private boolean startRecord = false;
    /**
     * Gate whether DEVICE_NAME and DEVICE_TYPE replies are forwarded to Corona. They are set only
     * by BLE_ver1 and BLE_ver2, and this code never clears them.
     */
    private boolean askV1 = false;
    private boolean askV2 = false;
    /**
     * Fixes waiting to be written. addLocation flushes the buffer at ten entries, and drawToMap
     * flushes whatever is left.
     */
    private Queue<Location> locations = new LinkedList<>();
    /**
     * Baseline fix for the distance and speed calculation; lastTime holds the matching arrival
     * time.
     */
    private Location lastLocation;
    /**
     * Formats kilometres to at most two decimals; for example, 1234 m gives 1.234 km, printed as
     * "1.23".
     */
    private DecimalFormat df = new DecimalFormat("#.##");
    private boolean showLogVal = false;
    /**
     * Arrival time in milliseconds of the last deviceCallback call that was allowed to build a
     * table.
     */
    private long lastCallbackTime = 0;
    /**
     * The single connect thread that may be waiting. It is interrupted before a new one starts and
     * in onDestroy.
     */
    private Thread connectThread = null;

    // callback for DFU status
    private final BroadcastReceiver dfuStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DFU_ACTION.equals(intent.getAction())) {
                // A missing extra reads as false; Corona receives "1" or "0" under the DFU mode.
                boolean kt = intent.getBooleanExtra(DFU_STATUS, false);
                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "DFU"), new Pair<>("kt", kt ? "1" : "0"));
            }
        }
    };

    /**
     * Static flag consulted on GATT disconnect and in onResume after DFU. modeSwitch, DFU,
     * BLEConnant and BLEclose change it.
     */
    public static boolean isAutoReconnect() {
        return autoReconnect;
    }

    public static void setAutoReconnect(boolean autoReconnect) {
        CoronaFragment.autoReconnect = autoReconnect;
    }

    /**
     * Called after services are discovered. Reports "ON,name,address,type" under mode BELConnant,
     * using the type recorded for the address. If the lookup throws (for example, when the service
     * has no GATT for the address), the error is logged and nothing is sent.
     */
    private void bleConnect(String address) {
        try {
            BluetoothGatt gatt = mService.getGattByAddress(address);
            BluetoothDevice device = gatt.getDevice();
            if (device != null) {
                BLEInfo.BLE_TYPE type = bleComponent.getBleTypeHashMap().get(device.getAddress());
                String conStr = String.format("ON,%s,%s,%s", device.getName(), device.getAddress(), BLEInfo.convertInfoStr(type));
                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "BELConnant"), new Pair<>("kt", conStr));
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Reports "OFF,name,address,type" under BELConnant, then drops the address from the service's
     * GATT map. When no GATT is known, the name is sent as an empty string and the given address
     * is used as it stands. For example, "OFF,,<address>,<type>".
     */
    private void bleDisConnect(String address) {
        try {
            BluetoothDevice device = null;
            BLEInfo.BLE_TYPE type;
            BluetoothGatt gatt = mService.getGattByAddress(address);
            if (gatt != null) {
                device = gatt.getDevice();
                if (device != null) {
                    type = bleComponent.getBleTypeHashMap().get(device.getAddress());
                    String conStr = String.format("OFF,%s,%s,%s", device.getName(), device.getAddress(), BLEInfo.convertInfoStr(type));
                    Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "BELConnant"), new Pair<>("kt", conStr));
                }
            } else {
                String name = "";
                String conStr = String.format("OFF,%s,%s,%s", name, address, BLEInfo.convertInfoStr(bleComponent.getBleTypeHashMap().get(address)));
                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "BELConnant"), new Pair<>("kt", conStr));
            }
            // Runs after the report on both branches, because the first branch reads the device
            // from this very map entry.
            mService.removeGattMap(address);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Connects to wantConnectAddress. If the address is already in the scanned device list, the
     * thread connects at once. Otherwise a scan starts and the thread blocks on scanQueue until
     * that address is reported. The method does nothing until the service has bound, because
     * bleComponent is null until then.
     */
    private void scanAndConnect() {
        Logger.d("ScanAndConnect %s", wantConnectAddress);
        if (bleComponent == null || wantConnectAddress == null)
            return;
        boolean bleFind = false;
        for (BluetoothDevice device : bleComponent.getDeviceList()) {
            if (wantConnectAddress != null && wantConnectAddress.equals(device.getAddress())) {
                bleFind = true;
                break;
            }
        }
        if (!bleFind) {
            Logger.d("Address not found");
            bleComponent.scanLeDevice(true);
        }
        // Interrupting the old thread makes its blocking take() throw, and the catch below ends it
        // without connecting. This keeps at most one connect attempt waiting.
        if (connectThread != null && connectThread.isAlive()) {
            connectThread.interrupt();
        }
        final boolean deviceFound = bleFind;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!deviceFound) {
                    Logger.d("Wait scan result");
                    try {
                        String address;
                        // take() blocks until an address arrives, and addresses of other devices
                        // are skipped. The target is read again on each pass, so a new
                        // wantConnectAddress set elsewhere changes what ends the wait. If the
                        // target is null, no address matches, because equals(null) is false.
                        do {
                            address = scanQueue.take();
                        } while (address != null && !address.equals(wantConnectAddress));
                    } catch (Exception e) {
                        Logger.d("Stop Connect");
                        return;
                    }
                }
                Logger.d("Found Device");
                // Stops scanning and empties the queue, so that leftover addresses cannot satisfy
                // a later wait immediately.
                bleComponent.scanLeDevice(false);
                scanQueue.clear();
                // Passing null to deviceCallback adds nothing to scanQueue; it only asks for a
                // table refresh.
                if (mService != null) {
                    if (!mService.connect(wantConnectAddress)) {
                        Logger.d("Connect Fail");
                    }
                } else {
                    // service not bound yet, only refresh the device list
                    deviceCallback.call(null);
                }
            }
        };
        // Runs on its own thread, so both the blocking wait and mService.connect happen off the UI
        // thread.
        connectThread = new Thread(runnable);
        connectThread.start();
    }

    /**
     * Arrival time in milliseconds of the last accepted location fix, paired with lastLocation.
     */
    private long lastTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dfuStatusReceiver, new IntentFilter(DFU_ACTION));
        GoogleApiUtils.initApi(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Loaded before service_init binds the service, so that onServiceConnected can start the
        // stored reconnect.
        reconnectAddress = sharedPreferences.getString(RECONNECT_ADDRESS, null);
        service_init();
        View view = inflater.inflate(R.layout.fragment_corona, container, false);
        Button lBtn = view.findViewById(R.id.lBtn);
        logList = view.findViewById(R.id.logList);
        logAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        logList.setAdapter(logAdapter);
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_BUNDLE_KEY);
        }
        MapUtils.initMap(mapViewBundle, view);

        coronaView = view.findViewById(R.id.view_outer);
        coronaView.init("./GiantOTA/Corona/");
        // Puts this surface above other surface views in the same window.
        coronaView.setZOrderMediaOverlay(true);
        coronaView.setCoronaEventListener(new CoronaView.CoronaEventListener() {
            @Override
            public Object onReceivedCoronaEvent(CoronaView eventView, Hashtable<Object, Object> hashtable) {
                if (hashtable.get("message") != null) {
                    Hashtable<String, Object> message = (Hashtable<String, Object>) hashtable.get("message");
                    String type = (String) message.get("mode");
                    Object o = message.get("text");
                    // Events that arrive while the fragment has no activity are ignored, because
                    // many branches need getActivity().
                    if (type != null && getActivity() != null) {
                        // Language events are not logged; every other mode is logged before it is
                        // dispatched.
                        if (!"language".equals(type)) {
                            String logStr = String.format("receiveMode:%s onReceivedCoronaEvent:%s", type, o);
                            showLog(logStr);
                            try {
                                Logger.d(logStr);
                            } catch (Exception e) {
                                Logger.e(e.getMessage());
                            }
                        }
                        switch (type) {
                            case "SendMessage":
                                if (o != null) {
                                    String command;
                                    // Non-string text, such as a number, is turned into a string
                                    // before it is split on commas.
                                    if (o instanceof String) {
                                        command = (String) o;
                                    } else {
                                        command = "" + o;
                                    }
                                    processCommand(command.split(","));
                                }
                                break;
                            case "BLEScan":
                                // Clearing the list first means the refreshed table lists only
                                // devices from the new scan. The null callback forces a table
                                // send, subject to the 150 ms throttle.
                                bleComponent.getDeviceList().clear();
                                bleComponent.scanLeDevice(true);
                                if (deviceCallback != null)
                                    deviceCallback.call(null);
                                break;
                            case "BLEStop":
                                bleComponent.scanLeDevice(false);
                                break;
                            case "BLEList":
                                // Builds a JSON object that maps device name to RSSI. A repeated
                                // name overwrites the earlier entry, and a null RSSI removes the
                                // key. A null name makes put throw JSONException, so that device
                                // is skipped.
                                JSONObject json = new JSONObject();
                                HashMap<String, Integer> rssiMap = bleComponent.getRssiMap();
                                if (bleComponent.getDeviceList() != null) {
                                    for (BluetoothDevice bluetoothDevice : bleComponent.getDeviceList()) {
                                        try {
                                            json.put(bluetoothDevice.getName(), rssiMap.get(bluetoothDevice.getAddress()));
                                        } catch (JSONException e) {
                                            Logger.d(e.getMessage());
                                        }
                                    }
                                }
                                Logger.d("SendList:%s", json.toString());
                                return json.toString();
                            case "BLEClean":
                                // Clearing the target first means a waiting connect thread can no
                                // longer match any address before the service closes.
                                wantConnectAddress = null;
                                mService.close(null);
                                break;
                            case "BLEPassword":
                            case "BLEConnant":
                            case "BLE_newConnant":
                                // Covers the three connect modes. Text that is null becomes the
                                // string "null".
                                wantConnectAddress = "" + o;
                                BluetoothGatt btGatt = mService.getGattByAddress(wantConnectAddress);
                                // Connects only when the service has no GATT for this address; the
                                // address comparison ignores case.
                                if (btGatt == null || !wantConnectAddress.equalsIgnoreCase(btGatt.getDevice().getAddress())) {
                                    for (BluetoothDevice device : bleComponent.getDeviceList()) {
                                        if (device.getAddress().equals(wantConnectAddress)) {
                                            //reconnectDevice
                                            String name = device.getName();
                                            // Only devices named R_Power or Power are remembered:
                                            // their address is saved to preferences and auto
                                            // reconnect is turned on.
                                            if (name.startsWith("R_Power") || name.startsWith("Power")) {
                                                reconnectAddress = wantConnectAddress;
                                                sharedPreferences.edit()
                                                        .putString(RECONNECT_ADDRESS, reconnectAddress)
                                                        .apply();
                                                setAutoReconnect(true);
                                            }
                                            break;
                                        }
                                    }
                                    // Runs whether or not the address was found in the current
                                    // device list; scanAndConnect starts a scan itself if needed.
                                    scanAndConnect();
                                }
                                break;
                            case "BLEclose":
                                // With no GATT, this only reports OFF and clears the map entry.
                                // Otherwise it forgets the stored reconnect address when that
                                // address matches, clears the target, and closes that GATT.
                                BluetoothGatt bluetoothGatt = mService.getGattByAddress(o.toString());
                                if (bluetoothGatt == null || bluetoothGatt.getDevice() == null) {
                                    bleDisConnect(o.toString());
                                } else {
                                    if (reconnectAddress != null && reconnectAddress.equals(bluetoothGatt.getDevice().getAddress())) {
                                        sharedPreferences.edit().remove(RECONNECT_ADDRESS).apply();
                                        reconnectAddress = null;
                                        setAutoReconnect(false);
                                    }
                                    wantConnectAddress = null;
                                    mService.close(bluetoothGatt.getDevice().getAddress());
                                    break;
                                }
                                break;
                            case "app_ver":
                                String ver = "2.0.7-190930";
                                // Replies with a fixed version string under the app_ver mode.
                                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "app_ver"), new Pair<>("kt", ver));
                                break;
                            case "language":
                                // The text is a table keyed by each LangMapping's position; a
                                // missing key passes null on to MainApplication.
                                if (o instanceof Hashtable) {
                                    Hashtable<String, String> langMap = (Hashtable<String, String>) o;
                                    for (LangMapping mapping : LangMapping.values()) {
                                        MainApplication.setLangStr(mapping, langMap.get(mapping.getPosition()));
                                    }
                                }
                                break;
                            case "GPS_start":
                                // Starts location updates, then empties both the buffer and the
                                // history table, so the new track starts empty before recording is
                                // switched on.
                                enableLocation();
                                locations.clear();
                                clearLocationDB();
                                startRecord = true;
                                break;
                            case "GPS_end":
                                // Stops updates and recording. Map work is posted with
                                // runOnUiThread, which runs it at once on the UI thread and queues
                                // it from any other thread.
                                disableLocation();
                                startRecord = false;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MapUtils.showMap();
                                        // drawToMap writes any buffered fixes, draws, and then
                                        // empties the table.
                                        drawToMap();
                                    }
                                });
                                break;
                            case "GPS_close":
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MapUtils.hideMap();
                                    }
                                });
                                break;
                            case "DFU":
                                // Marks DFU so that onResume can restore the connect target. Auto
                                // reconnect is turned off first, so disconnects during the update
                                // do not start a reconnect from the receiver.
                                isDFU = true;
                                setAutoReconnect(false);
                                Intent intent = new Intent(getActivity(), DeviceListActivity.class);
                                getActivity().startActivity(intent);
                                mService.refreshDeviceInfo();
                                break;
                            case "calibration":
                                // Enables calibration notifications before sending. The request
                                // goes out 1.5 s later, and the reply arrives as
                                // ACTION_DATA_CALIBRATION.
                                mService.setCalibrationNotification(true);
                                handler.postDelayed(() -> {
                                    Logger.d("sendCalibration:" + mService.sendCalibration());
                                }, 1500);
                                break;
                            case "crank":
                                // Enables crank notifications, sends the request at 1.5 s and
                                // reads at 5 s. The ACTION_DATA_CRANK handler turns the
                                // notification off again.
                                mService.setCrankNotification(true);
                                handler.postDelayed(() -> {
                                    Logger.d("sendCrank:" + mService.sendCrank());
                                }, 1500);
                                handler.postDelayed(() -> {
                                    Logger.d("sendCrank:" + mService.readCrank());
                                }, 5 * 1000);
                                break;
                            case "BLE_ver1":
                                // BLE_ver1 to BLE_ver4 request device information, and the replies
                                // arrive as ACTION_DATA_DEVICE_INFO. Only ver1 and ver2 set flags,
                                // because only their replies are filtered by those flags.
                                askV1 = true;
                                mService.getDeviceInfo(BLEService.DEV_INFO.DEVICE_NAME);
                                break;
                            case "BLE_ver2":
                                askV2 = true;
                                mService.getDeviceInfo(BLEService.DEV_INFO.DEVICE_TYPE);
                                break;
                            case "BLE_ver3":
                                mService.getDeviceInfo(BLEService.DEV_INFO.FIRMWARE_VER);
                                break;
                            case "BLE_ver4":
                                mService.getDeviceInfo(BLEService.DEV_INFO.HARDWARE_VER);
                                break;
                            case "ERG_SIM":
                                mService.sendErgSim((String) o);
                                break;
                            case "modeSwitch":
                                try {
                                    // The mode is parsed as a double, so "1" and "1.0" both give
                                    // 1. Mode 0 turns auto reconnect off, 1 selects NORMAL data
                                    // with auto reconnect on, and 2 selects TRAINING with it off.
                                    // Other values do nothing, and parse errors are swallowed.
                                    int newMode = (int) Double.parseDouble(o.toString());
                                    switch (newMode) {
                                        case 0:
                                            setAutoReconnect(false);
                                            break;
                                        case 1:
                                            MainApplication.setCurrentType(CyclePowerData.DATA_TYPE.NORMAL);
                                            setAutoReconnect(true);
                                            break;
                                        case 2:
                                            MainApplication.setCurrentType(CyclePowerData.DATA_TYPE.TRAINING);
                                            setAutoReconnect(false);
                                            break;

                                    }
                                } catch (Exception e) {
                                }
                                break;
                            case "PWM":
                                // byteValue narrows the double through int to a byte. For example,
                                // 100.0 sends 100, while 300.0 sends 44, because 300 - 256 = 44.
                                Double value = Double.parseDouble(o.toString());
                                mService.sendPwm(value.byteValue());
                                break;
                            case "spindown":
                                mService.sendSpindown((String) o);
                                break;
                            case "mail":
                                // Looks for the named zip in the app's private "data" directory
                                // and does nothing when it is missing. It copies the zip into the
                                // cache subfolder "email_shares" and offers it through a chooser
                                // as an ACTION_SEND stream. Any failure is shown as a toast on the
                                // UI thread.
                                Activity activity = getActivity();
                                File file = activity.getDir("data", Context.MODE_PRIVATE);
                                String zipFileName = o.toString();
                                File zipFile = new File(file, zipFileName);
                                if (zipFile.exists()) {
                                    try {
                                        File sharedFile = new File(activity.getCacheDir(), "email_shares");
                                        if (!sharedFile.exists()) {
                                            // The mkdirs result is only logged. If it failed, the
                                            // copy below throws and the toast reports it.
                                            boolean isSuccess = sharedFile.mkdirs();
                                            Logger.d("Make Dir:" + isSuccess);
                                        } else {
                                            File[] files = sharedFile.listFiles();
                                            for (File f : files) {
                                                // deleteOnExit only removes these files when the VM
                                                // exits normally, so earlier shared copies stay in
                                                // place for now.
                                                f.deleteOnExit();
                                            }
                                        }
                                        File copyZipFile = new File(sharedFile, zipFileName);
                                        try (FileInputStream inputStream = new FileInputStream(zipFile);
                                             FileOutputStream outputStream = new FileOutputStream(copyZipFile)) {
                                            FileChannel src = inputStream.getChannel();
                                            FileChannel dst = outputStream.getChannel();
                                            // Copies the whole source file, from offset 0 to its
                                            // size, into the cache copy.
                                            src.transferTo(0, src.size(), dst);
                                        }
                                        Intent email = new Intent(android.content.Intent.ACTION_SEND);
                                        email.setType("vnd.android.cursor.dir/email");
                                        // getUriForFile throws unless this authority matches a
                                        // FileProvider declared for the app and the file lies
                                        // under one of its configured paths; that error ends in
                                        // the toast.
                                        Uri uri = FileProvider.getUriForFile(activity, "tw.giant.ridelink.share_provider", copyZipFile);
                                        email.putExtra(Intent.EXTRA_STREAM, uri);
                                        Intent chooser = Intent.createChooser(email, getString(R.string.send_mail));
                                        if (chooser != null)
                                            activity.startActivity(chooser);
                                    } catch (Exception e) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                                break;
                        }
                    }
                }
                return "";
            }
        });
        // Sends the comma-joined firmware file names once, under the zipName mode, when the view
        // is created.
        String zipFileName = createZipList();
        Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "zipName"), new Pair<>("kt", zipFileName));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                coronaView.setVisibility(View.VISIBLE);
            }
        }, 500);
        return view;
    }

    /**
     * A null where clause deletes every row of the history table.
     */
    private void clearLocationDB() {
        SQLiteDatabase sqLiteDatabase = MyDBHelper.getInstance(getActivity()).getWritableDatabase();
        sqLiteDatabase.delete(tableName, null, null);
    }

    /**
     * Buffered fixes are written before drawing and the table is emptied only afterwards, so the
     * table holds the whole track while MapUtils.drawToMap runs.
     */
    private void drawToMap() {
        if (locations.size() > 0) {
            locationToDB();
        }
        MapUtils.drawToMap(getActivity());
        clearLocationDB();
    }

    @Override
    public void onResume() {
        // After DFU, the target is restored from the remembered address only while auto reconnect
        // is on. After any pause, scanAndConnect runs again, and it does nothing when there is no
        // target.
        if (isDFU) {
            isDFU = false;
            if (isAutoReconnect()) {
                wantConnectAddress = reconnectAddress;
            }
        }
        if (isPause) {
            isPause = false;
            scanAndConnect();
        }
        if (coronaView != null)
            coronaView.resume();
        MapUtils.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Scanning stops while the fragment is paused; isPause makes onResume resume the connect
        // attempt.
        isPause = true;
        if (coronaView != null)
            coronaView.pause();
        MapUtils.onPause();
        if (bleComponent != null)
            bleComponent.scanLeDevice(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Interrupts any waiting connect thread. bleComponent is nulled so that deviceCallback and
        // scanAndConnect return early from now on.
        if (connectThread != null && connectThread.isAlive()) {
            connectThread.interrupt();
        }
        bleComponent = null;
        if (coronaView != null)
            coronaView.destroy();
        MapUtils.onDestroy();
        if (mService != null)
            mService.disconnect(null);
        // Both unregisters share one try block; if the first throws, the second is skipped and the
        // error is logged.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dfuStatusReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception ignore) {
            Logger.e(ignore.toString());
        }
        // Unbinds first, then stops the service itself, because it was also started and would
        // otherwise keep running unbound.
        getActivity().unbindService(mServiceConnection);
        if (mService != null) {
            mService.stopSelf();
            mService = null;
        }
        GoogleApiUtils.stopApi(getActivity());
        super.onDestroy();
    }

    /**
     * The service is both started and bound, so it keeps running between bindings until onDestroy
     * stops it. The GATT receiver is registered here, and onDestroy unregisters it.
     */
    private void service_init() {
        Intent bindIntent = new Intent(getActivity(), BLEService.class);
        getActivity().startService(bindIntent);
        getActivity().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast works only for a binder from the in-process BLEService.LocalBinder.
            mService = ((BLEService.LocalBinder) rawBinder).getService();
            Logger.d("onServiceConnected mService=%s", mService);
            // A failed initialize is only logged; setup continues.
            if (!mService.initialize()) {
                Logger.d("Unable to initialize Bluetooth");
            }
            // bleComponent is created only here, so scanning and connecting stay unavailable until
            // the service has bound.
            bleComponent = new BleComponent(CoronaFragment.this, deviceCallback);
            if (reconnectAddress != null) {
                wantConnectAddress = reconnectAddress;
                scanAndConnect();
            }
        }

        // Only the service reference is cleared; bleComponent keeps its reference.
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    /**
     * Receives each scanned device, or null for a plain refresh. It sends a BLE_table JSON array
     * of {name, rssi, uid, dType} entries, one for each listed device with a known type.
     */
    private BleComponent.DeviceCallback deviceCallback = new BleComponent.DeviceCallback() {
        @Override
        public void call(BluetoothDevice device) {
            if (bleComponent == null || bleComponent.getDeviceList() == null)
                return;
            // Every report's address goes to scanQueue, so a waiting connect thread sees the
            // wanted device even when its report comes too soon for a list update.
            if (device != null) {
                scanQueue.add(device.getAddress());
            }
            // throttle list updates to one per 150 ms
            Date currentTime = new Date();
            // Callbacks arriving within 150 ms of the last accepted one send no table. For
            // example, with reports at 0, 100 and 200 ms, the 100 ms one sends none.
            long delta = currentTime.getTime() - lastCallbackTime;
            if (delta < 150) {
                return;
            } else {
                lastCallbackTime = currentTime.getTime();
            }
            JSONArray jsonList = new JSONArray();
            for (BluetoothDevice obj : bleComponent.getDeviceList()) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    String address = obj.getAddress();
                    BLEInfo.BLE_TYPE bleType = bleComponent.getBleTypeHashMap().get(address);
                    // Devices with no recorded type are left out, and the continue also skips the
                    // target check below for them.
                    if (bleType == null) {
                        continue;
                    }
                    jsonObject.put("name", obj.getName());
                    jsonObject.put("rssi", bleComponent.getRssiMap().get(address));
                    jsonObject.put("uid", address);
                    jsonObject.put("dType", BLEInfo.convertInfoStr(bleType));
                    jsonList.put(jsonObject);
                } catch (Exception e) {
                }
                // When the target shows up, scanning stops. The return leaves the whole callback
                // without sending the table if the service is missing, a connection is up, or a
                // GATT already exists.
                if (wantConnectAddress != null && obj.getAddress().equalsIgnoreCase(wantConnectAddress)) {
                    bleComponent.scanLeDevice(false);
                    if (mService == null || mState == UART_PROFILE_CONNECTED || mService.getGattByAddress(wantConnectAddress) != null) {
                        return;
                    }
                }
            }
            String msg = jsonList.toString();
            Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "BLE_table"), new Pair<>("kt", msg));
        }
    };

    /**
     * The history table shared by clearLocationDB and locationToDB.
     */
    public static final String tableName = "history";

    /**
     * Lists every action the receiver handles; an action left off this list never reaches it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BLEService.ACTION_GATT_CLOSED);
        intentFilter.addAction(BLEService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BLEService.ACTION_DATA_DEVICE_INFO);
        intentFilter.addAction(BLEService.ACTION_DATA_HEART_RATE);
        intentFilter.addAction(BLEService.ACTION_DATA_POWER_PIE);
        intentFilter.addAction(BLEService.ACTION_DATA_CALIBRATION);
        intentFilter.addAction(BLEService.ACTION_DATA_CRANK);
        intentFilter.addAction(BLEService.ACTION_DATA_BATTERY);
        intentFilter.addAction(BLEService.ACTION_DATA_BATTERY_R);
        intentFilter.addAction(BLEService.ACTION_DATA_PWM);
        intentFilter.addAction(BLEService.ACTION_DATA_SPEED);
        intentFilter.addAction(BLEService.ACTION_DATA_ERG_SIM);
        intentFilter.addAction(BLEService.DEVICE_DOES_NOT_SUPPORT_UART);
        return intentFilter;
    }

    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals(BLEService.ACTION_GATT_CONNECTED)) {
                Logger.d("UART_CONNECT_MSG");
                // One state for all devices: any connect or disconnect overwrites it.
                mState = UART_PROFILE_CONNECTED;
            } else if (action.equals(BLEService.ACTION_GATT_DISCONNECTED)) {
                Logger.d("UART_DISCONNECT_MSG");
                mState = UART_PROFILE_DISCONNECTED;
                // Reports OFF and drops the GATT entry. A reconnect starts only for the remembered
                // address, and only while auto reconnect is on.
                String address = intent.getStringExtra(BLEService.GATT_ADDRESS);
                bleDisConnect(address);
                if (isAutoReconnect()) {
                    if (reconnectAddress != null && reconnectAddress.equals(address)) {
                        wantConnectAddress = reconnectAddress;
                        scanAndConnect();
                    }
                }
            } else if (action.equals(BLEService.ACTION_GATT_CLOSED)) {
                mState = UART_PROFILE_DISCONNECTED;
                String address = intent.getStringExtra(BLEService.GATT_ADDRESS);
                bleDisConnect(address);
            } else if (action.equals(BLEService.ACTION_GATT_SERVICES_DISCOVERED)) {
                if (mService == null)
                    return;
                // Enables the service's TX notifications before reporting the device as ON.
                mService.enableTXNotification();
                String address = intent.getStringExtra(BLEService.GATT_ADDRESS);
                bleConnect(address);
            } else if (action.equals(BLEService.ACTION_DATA_AVAILABLE)) {
                final byte[] data = intent.getByteArrayExtra(BLEService.EXTRA_DATA);
                // Each sample is paired with the previous one. The first sample is only stored.
                // NORMAL data is converted against the previous sample, and TRAINING data stands
                // alone. Empty strings are not sent, and the sample is stored even if conversion
                // throws.
                CyclePowerData cyclePower = new CyclePowerData(data);
                if (lastCyclePower != null) {
                    try {
                        if (cyclePower.getDataType() == CyclePowerData.DATA_TYPE.NORMAL) {
                            String powerData = cyclePower.toCorona(lastCyclePower);
                            Logger.d("Send:%s", powerData);
                            if (!"".equals(powerData)) {
                                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "msg"), new Pair<>("kt", powerData));
                            }
                        } else if (cyclePower.getDataType() == CyclePowerData.DATA_TYPE.TRAINING) {
                            String trainingData = cyclePower.toCorona();
                            Logger.d("Send:%s", trainingData);
                            if (!"".equals(trainingData)) {
                                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "training"), new Pair<>("kt", trainingData));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                lastCyclePower = cyclePower;
            } else if (action.equals(BLEService.ACTION_DATA_HEART_RATE)) {
                // A missing extra reads as 0, so only positive heart rates are forwarded.
                int hr = intent.getIntExtra(BLEService.EXTRA_DATA, 0);
                if (hr > 0) {
                    Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "HR"), new Pair<>("kt", Integer.toString(hr)));
                }
            } else if (action.equals(BLEService.ACTION_DATA_CALIBRATION)) {
                byte[] data = intent.getByteArrayExtra(BLEService.EXTRA_DATA);
                if (data != null && data.length >= 4) {
                    // Sends the first four bytes as eight lowercase hex digits; for example, bytes
                    // 01 AB 00 FF give "01ab00ff". Shorter or missing payloads are ignored.
                    String msg = String.format("%02x%02x%02x%02x", data[0], data[1], data[2], data[3]);
                    Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "calibration"), new Pair<>("kt", msg));
                }
            } else if (action.equals(BLEService.ACTION_DATA_CRANK)) {
                byte[] data = intent.getByteArrayExtra(BLEService.EXTRA_DATA);
                if (data != null && data.length >= 4) {
                    // Turns crank notifications off once a reply arrives. The hex reply is sent
                    // under the calibration mode, in the same four-byte form.
                    mService.setCrankNotification(false);
                    String msg = String.format("%02x%02x%02x%02x", data[0], data[1], data[2], data[3]);
                    Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "calibration"), new Pair<>("kt", msg));
                }
            } else if (action.equals(BLEService.ACTION_DATA_BATTERY)) {
                byte[] data = intent.getByteArrayExtra(BLEService.EXTRA_DATA);
                // Sends the first byte in decimal; for example, 0x64 gives "100".
                String msg = String.valueOf(data[0]);
                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "battery"), new Pair<>("kt", msg));
            } else if (action.equals(BLEService.ACTION_DATA_BATTERY_R)) {
                byte[] data = intent.getByteArrayExtra(BLEService.EXTRA_DATA);
                String msg = String.valueOf(data[0]);
                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "battery2"), new Pair<>("kt", msg));
                // Byte 0 goes out as battery2. When there are at least six bytes, the first six
                // also go out as twelve uppercase hex digits under extend.
                if (data.length >= 6) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < 6; i++) {
                        String format = String.format("%02X", data[i]);
                        sb.append(format);
                    }
                    Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "extend"), new Pair<>("kt", sb.toString()));
                }
            } else if (action.equals(BLEService.ACTION_DATA_POWER_PIE)) {
                byte[] data = intent.getByteArrayExtra(BLEService.EXTRA_DATA);
                // Only an 11-byte payload is parsed by PowerPieData and sent as pie. Any other
                // length goes out as raw uppercase hex under pie2.
                if (data.length != 11) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : data) {
                        String format = String.format("%02X", b);
                        sb.append(format);
                    }
                    Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "pie2"), new Pair<>("kt", sb.toString()));
                } else {
                    PowerPieData powerPieData = new PowerPieData(data);
                    Logger.d("Pie:%s", powerPieData.toPowerPieData());
                    Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "pie"), new Pair<>("kt", powerPieData.toPowerPieData()));
                }
            } else if (action.equals(BLEService.ACTION_DATA_ERG_SIM)) {
                byte[] data = intent.getByteArrayExtra(BLEService.EXTRA_DATA);
                StringBuilder sb = new StringBuilder();
                // Sends the whole payload as lowercase hex, two digits per byte.
                for (byte b : data) {
                    String format = String.format("%02x", b);
                    sb.append(format);
                }
                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "ERG_SIM"), new Pair<>("kt", sb.toString()));
            } else if (action.equals(BLEService.ACTION_DATA_PWM)) {
                byte[] data = intent.getByteArrayExtra(BLEService.EXTRA_DATA);
                // PWM payloads are forwarded under the spindown mode as lowercase hex; an empty or
                // missing payload is ignored.
                if (data != null && data.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : data) {
                        String format = String.format("%02x", b);
                        sb.append(format);
                    }
                    showLog("get spindown:" + sb.toString());
                    Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "spindown"), new Pair<>("kt", sb.toString()));
                }
            } else if (action.equals(BLEService.ACTION_DATA_SPEED)) {
                final byte[] data = intent.getByteArrayExtra(BLEService.EXTRA_DATA);
                // Uses the same pairing as power data: the first sample is only stored, and later
                // ones are converted against the previous sample.
                SpeedCadenceData speedCadence = new SpeedCadenceData(data);
                if (lastSpeedCadenceData != null) {
                    String rpm = speedCadence.toCorona(lastSpeedCadenceData);
                    Logger.d("Send:%s", rpm);
                    if (!"".equals(rpm)) {
                        Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "otherRpm"), new Pair<>("kt", rpm));
                    }
                }
                lastSpeedCadenceData = speedCadence;
            } else if (action.equals(BLEService.ACTION_DATA_DEVICE_INFO)) {
                Logger.d("ACTION_DATA_DEVICE_INFO:");
                // Each extra key must name a DEV_INFO constant; otherwise valueOf throws and that
                // key is logged and skipped. The raw value is resolved through the service's
                // device-info map. Firmware and hardware replies are always forwarded, while name
                // and type replies go out only after BLE_ver1 or BLE_ver2. A null result is sent
                // as "".
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        String mode = null;
                        String value = intent.getStringExtra(key);
                        try {
                            BLEService.DEV_INFO info = BLEService.DEV_INFO.valueOf(key);
                            switch (info) {
                                case FIRMWARE_VER:
                                    mode = "BLE_ver3";
                                    value = mService.getDeviceInfoMap(value).getFirmwareVer();
                                    break;
                                case HARDWARE_VER:
                                    mode = "BLE_ver4";
                                    value = mService.getDeviceInfoMap(value).getHardwareVer();
                                    break;
                                case DEVICE_TYPE:
                                    if (askV2) {
                                        mode = "BLE_ver2";
                                        value = mService.getDeviceInfoMap(value).getDeviceType();
                                    }
                                    break;
                                case DEVICE_NAME:
                                // DEVICE_NAME and any other DEV_INFO constant share this branch.
                                default:
                                    if (askV1) {
                                        mode = "BLE_ver1";
                                        value = mService.getDeviceInfoMap(value).getDeviceName();
                                    }
                                    break;
                            }
                            if (mode != null) {
                                if (value == null) {
                                    value = "";
                                }
                                Logger.d("%s = %s", key, value);
                                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", mode), new Pair<>("kt", value));
                            }
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }
                    }
                }
            } else if (action.equals(BLEService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                // Retries the connect with the current target.
                scanAndConnect();
            }
        }
    };

    /**
     * Receives the SendMessage text split on commas; only the number of parts is logged.
     */
    private void processCommand(String[] commandSet) {
        if (commandSet == null)
            return;
        Logger.d("Command:%d", commandSet.length);
    }

    private void showLog(String msg) {
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private void enableLocation() {
        // Registers this fragment as the listener before updates start, so that no early fix is
        // missed.
        GoogleApiUtils.regLocationListener(this);
        GoogleApiUtils.enableLocation(getActivity());
    }

    private void disableLocation() {
        GoogleApiUtils.disableLocation(getActivity());
    }

    /**
     * The first fix only sets the baseline. A later fix arriving within 1 s of the last accepted
     * one is dropped, and the baseline stays as it was. Otherwise "lat,lon,km,kmh" is sent. For
     * example, 50 m over 5 s gives 50/5/1000*3600 = 36 km/h, and km is "0.05".
     */
    @Override
    public void onLocationChanged(Location location) {
        Calendar c = Calendar.getInstance();
        long nowTime = c.getTimeInMillis();
        float distance = 0;
        String locationText;
        if (lastLocation != null) {
            distance = lastLocation.distanceTo(location);
            // Time is measured between arrivals on the device clock, not from the fixes' own
            // timestamps.
            float timeDelta = (nowTime - lastTime) / 1000f;
            if (timeDelta > 1) {
                float kmh = distance / timeDelta / 1000.0f * 3600.0f;       //速度
                String km = df.format(distance / 1000.0f);       //路徑
                locationText = location.getLatitude() + "," + location.getLongitude() + "," + km + "," + kmh;
                Logger.d(locationText);
                Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "GPS"), new Pair<>("kt", locationText));
            } else {
                return;
            }
        }
        lastLocation = location;
        lastTime = nowTime;
        // Moves of 1 m or less are not recorded, except when the buffer is empty, so the first fix
        // after each flush is always kept.
        if (startRecord && location != null && (distance > 1 || locations.size() == 0)) {
            Logger.d("Add");
            addLocation(location);
        }
    }

    private void addLocation(Location location) {
        locations.add(location);
        // Writes the buffer out when it reaches ten fixes; locationToDB empties it.
        if (locations.size() >= 10) {
            locationToDB();
        }
    }

    /**
     * Drains the whole buffer into the history table inside one transaction. The finally block
     * ends the transaction, which rolls it back if an insert throws before
     * setTransactionSuccessful.
     */
    private void locationToDB() {
        SQLiteDatabase sqLiteDatabase = MyDBHelper.getInstance(getActivity()).getWritableDatabase();
        try {
            sqLiteDatabase.beginTransaction();
            while (true) {
                Location val = locations.poll();
                if (val == null) {
                    break;
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("longitude", val.getLongitude());
                    contentValues.put("latitude", val.getLatitude());
                    contentValues.put("timeStamp", val.getTime());
                    sqLiteDatabase.insert(tableName, null, contentValues);
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Lists the names in the app's files/firmware folder, creating the folder if it is absent,
     * joined by commas; for example, a.zip and b.zip give "a.zip,b.zip". With no context or no
     * files, it returns "". File.list gives no fixed order.
     */
    private String createZipList() {
        StringBuilder sb = new StringBuilder();
        if (getContext() != null) {
            File file = new File(getContext().getFilesDir(), "firmware");
            // mkdirs returns false when the folder already exists, so isDirectory covers that
            // case.
            if (file.mkdirs() || file.isDirectory()) {
                for (String name : file.list()) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(name);
                }
            }
        }
        return sb.toString();
    }
}
