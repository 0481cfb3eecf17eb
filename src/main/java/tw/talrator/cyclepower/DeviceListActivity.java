/*
 * Lists nearby Bluetooth LE sensors and pushes firmware updates to them through the Nordic DFU
 * library, then updates a paired partner without asking. The scan callback filters advertisers by
 * name prefix into an adapter that keeps a shown list and a full list, and records each
 * advertiser's short service ids under its lowercased name. A tap calls startDFU, which checks
 * that the partner is in range, picks a firmware zip by name and service id, confirms with the
 * user and calls doDfu. The progress listener updates the screen, broadcasts the result and chains
 * the partner update.
 */
package tw.talrator.cyclepower;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import tw.talrator.cyclepower.domain.CyclePowerData;
import tw.talrator.cyclepower.domain.LangMapping;
import tw.talrator.cyclepower.fragement.CoronaFragment;
import tw.talrator.cyclepower.service.DfuService;

public class DeviceListActivity extends AppCompatActivity {

    /**
     * Holds both the shown and the full device lists; pair lookups use the full list, so a partner
     * that isShow hides can still be found.
     */
    private LeDeviceListAdapter deviceListAdapter;
    /**
     * Set while a scan started by scanLeDevice is running, so a second start request does not call
     * startScan again.
     */
    private boolean mScanning = false;

    /**
     * Request code that onActivityResult matches, so a scan starts once the user turns Bluetooth
     * on.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Set by doDfu and cleared by onError or onDfuCompleted; while it is true, list taps are
     * ignored.
     */
    private boolean isDFU = false; //is in DFU process
    private ProgressBar progressBar;
    private TextView progressTxt;
    /**
     * Raw name of the device last passed to doDfu; it is shown in the progress text and, after
     * completion, used to find the partner.
     */
    private String lastDfuName = "";
    /**
     * Reset to true on each tap and cleared in onDfuCompleted, so the partner update skips the
     * pair check and the dialog, and its own completion chains nothing further.
     */
    private boolean isFirstDFU = true;     //is the first DFU of a pair

    /*for PowerPro*/
    private HashMap<String, List<String>> pairIdMap = new HashMap<>();  //use to get PPS id
    private TextView notifyTxt;

    /**
     * Broadcasts the outcome locally under the fragment's DFU action: true after a completed
     * update, false after an error.
     */
    private void sendDFUStatus(boolean status) {
        Intent intent = new Intent();
        intent.setAction(CoronaFragment.DFU_ACTION);
        intent.putExtra(CoronaFragment.DFU_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicelist);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Sizes come from the whole screen's metrics rather than from this window.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        ImageView btnBack = findViewById(R.id.back_image);
        // The back button gets a sixth of the width and 93% of the height and is scaled by
        // width/1050, so a 1080-pixel-wide screen scales it by about 1.03; the title gets half the
        // width and 9% of the height.
        btnBack.getLayoutParams().width = width/6;
        btnBack.getLayoutParams().height = (height*93)/100;
        float bScale = width/1050f;
        btnBack.setScaleX(bScale);
        btnBack.setScaleY(bScale);
        ImageView title = findViewById(R.id.title);
        title.getLayoutParams().width = width/2;
        title.getLayoutParams().height = (height*9)/100;

        ListView listView = findViewById(R.id.deviceList);
        progressBar = findViewById(R.id.dfuProgress);
        progressTxt = findViewById(R.id.progressTxt);
        notifyTxt = findViewById(R.id.notifyTxt);
        notifyTxt.setText(R.string.dfu_start);

        btnBack.setOnClickListener(v -> onBackPressed());

        deviceListAdapter = new LeDeviceListAdapter();

        if (listView != null) {
            listView.setAdapter(deviceListAdapter);
            // The position indexes the shown list, which is the list this adapter reports to the
            // ListView.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                if (isDFU) {
                    return;
                }
                // A tap always starts a user-initiated update, so the pair check and the
                // confirmation dialog apply.
                isFirstDFU = true;
                BluetoothDevice device = deviceListAdapter.getShowDevice(position);
                startDFU(device);
            });
        }
        // A scan starts here if Bluetooth is already on. Otherwise the user is asked to enable it,
        // and onActivityResult starts the scan once it is on.
        startScan();
        // The progress listener stays registered until onDestroy, so an update that ends while
        // the screen is paused still clears isDFU and goes on to the partner.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user declines, no scan starts and the list stays empty.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            scanLeDevice(true);
        }
    }

    /**
     * Returns the absolute path of a file in the app's private firmware folder whose name starts
     * with pre, or null when none matches; the folder is created on first use, so an empty folder
     * yields null. If several files match, the last one in the listing is returned.
     */
    private String findDFUFilePath(String pre) {
        String filepath = null;
        File folder = new File(this.getFilesDir(), "firmware");
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        boolean created = folder.mkdirs();   //if not created, create it
        if (created || folder.isDirectory()) {
            File[] files = folder.listFiles((dir, name) -> name.startsWith(pre));
            for (final File file : files) {
                filepath = file.getAbsolutePath();
            }
        }
        return filepath;
    }

    /**
     * Looks up a bundled raw resource by reflection: returns the id of the first R.raw field whose
     * name starts with the lowercased prefix, or -1 when none matches or the field cannot be read.
     */
    private int findDFUFile(String pre) {
        int res = -1;
        // 通过反射获取R文件的所有Field
        Field[] fields = R.raw.class.getFields();
        // 遍历所有的Field对象
        pre = pre.toLowerCase();
        for(Field field : fields) {
            if (field.getName().startsWith(pre)) {
                try {
                    res = field.getInt(null);
                } catch (IllegalAccessException e) {
                    res = -1;
                }
                break;
            }
        }
        return res;
    }

    /**
     * Scanning stops before any check, even when the device is then rejected, so the list no
     * longer grows after a tap.
     */
    protected void startDFU(BluetoothDevice device) {
        scanLeDevice(false);

        if (device == null || device.getName() == null) {
            return;
        }
        //get name
        String name = device.getName().toLowerCase();
        // A user-started update goes ahead only when the partner named by getPairDeviceName is
        // among all scanned devices, hidden or not; an empty partner name means the device needs
        // no partner.
        if (isFirstDFU) {
            String pairName = getPairDeviceName(name);    //for first dfu need check pair device first
            if (!"".equals(pairName)) {
                boolean hasPair = false;
                for (int i = 0; i < deviceListAdapter.getAllCount(); i++) {
                    BluetoothDevice pairDevice = deviceListAdapter.getAllDevice(i);
                    if (pairName.equalsIgnoreCase(pairDevice.getName())) {
                        hasPair = true;
                        break;
                    }
                }
                if (!hasPair) {
                    Toast.makeText(this, MainApplication.getLangStr(LangMapping.PAIR_NOT_FOUND, getString(R.string.device_not_found, pairName)), Toast.LENGTH_LONG).show(); //Pair Device not found!
                    return;
                }
            }
        }

        //find zip file
        String filename;
        // Each supported lowercased prefix maps to a firmware file prefix; any other name gets the
        // not-supported toast and nothing starts.
        if (name.startsWith("l_powerpro")) {
            filename = findDFUFilePath("left_crank");
        } else if (name.startsWith("r_powerpro")) {
            filename = findDFUFilePath("right_crank");
        } else if (name.startsWith("cycl")) { //CyclOSmart
            filename = findDFUFilePath("cycl");
        } else if (name.startsWith("powerpro") || name.startsWith("pps")) {
            // The third advertised service id picks the firmware: an id starting with 3 selects
            // the alternate app file, while 0, 2, any other value, or fewer than three ids fall
            // back to the default app file; for example, ids [a, b, 3001] choose the alternate.
            List<String> ids = pairIdMap.get(name);
            if (ids == null || ids.size() < 3) {
                filename = findDFUFilePath("powerpro_app");
            } else {
                String thirdId = ids.get(2);
                if (thirdId.startsWith("0") || thirdId.startsWith("2")) {
                    filename = findDFUFilePath("powerpro_app");
                } else if (thirdId.startsWith("3")) {   //V3
                    filename = findDFUFilePath("powerpro3_app");
                } else {
                    filename = findDFUFilePath("powerpro_app");
                }
            }
        } else if (name.startsWith("powerhalo")) {
            filename = findDFUFilePath("powerhalo_app");
        } else {
            Toast.makeText(this, MainApplication.getLangStr(LangMapping.DFU_NOT_SUPPORT, getString(R.string.dfu_not_support)), Toast.LENGTH_LONG).show(); //Device not support dfu!
            return;
        }
        // A null path means the firmware folder holds no file with that prefix.
        if (filename == null) {
            Toast.makeText(this, MainApplication.getLangStr(LangMapping.DFU_FILE_NOT_FOUND, getString(R.string.dfu_file_not_found)), Toast.LENGTH_LONG).show(); //Dfu file not found!
            return;
        }

        if (isFirstDFU) {   //for first dfu ask the user before starting
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(MainApplication.getLangStr(LangMapping.ASK_START_DFU, getString(R.string.ask_start_dfu))); //Are you sure to DFU?
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                doDfu(device, filename);
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            // The automatic partner update starts at once, without the dialog.
            doDfu(device, filename);
        }
    }

    /**
     * Starts the DFU service for the device with the chosen zip and records its name; progress and
     * the result come back through mDfuProgressListener.
     */
    private void doDfu(BluetoothDevice device, String filename) {
        //Show message
        notifyTxt.setText(MainApplication.getLangStr(LangMapping.DFU_NOTIFY, ""));

        // Android O and later need a notification channel before a notification can be posted, so
        // the library's channel is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }

        // The target is addressed by its Bluetooth address, and keep-bond leaves any existing bond
        // with the device in place after the update.
        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                .setDeviceName(device.getName())
                .setKeepBond(true);
        starter.setDisableNotification(true);
        starter.setZip(filename);
        // This check uses the raw name, so case matters here, unlike the lowercased checks in
        // startDFU.
        if (device.getName().startsWith("Cycl")) {
            starter.setForceDfu(true);
            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
            starter.setScope(DfuServiceInitiator.SCOPE_APPLICATION);
        }
        progressBar.setIndeterminate(true);
        starter.start(this, DfuService.class);

        // isDFU is set only after the service starts; taps stay blocked from here until onError or
        // onDfuCompleted clears it.
        isDFU = true;
        lastDfuName = device.getName();
        progressTxt.setText(lastDfuName);
    }

    /**
     * DFU ------------------------------------------------------------------------
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        // Connecting and starting show an indeterminate bar, because no percentage is known yet.
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            progressBar.setIndeterminate(true);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            progressTxt.setText(MainApplication.getLangStr(LangMapping.DFU_STARTING, getString(R.string.dfu_starting)));
            progressBar.setIndeterminate(true);
        }

        // Each percent from 0 to 100 fills the bar directly; for example, 42 shows 42 of 100
        // beside the device name.
        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            progressTxt.setText(getString(R.string.dfu_uploading, lastDfuName, percent));
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(percent);
        }

        // On failure the bar is shown full, the library's message is toasted, taps are allowed
        // again and false is broadcast; isFirstDFU is left unchanged and no partner update
        // follows.
        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            super.onError(deviceAddress, error, errorType, message);
            progressTxt.setText(R.string.dfu_error);
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(100);

            Toast.makeText(DeviceListActivity.this, MainApplication.getLangStr(LangMapping.DFU_ERROR, getString(R.string.dfu_error)) + ":\n" + message, Toast.LENGTH_LONG).show();
            isDFU = false;

            sendDFUStatus(false);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // isDFU is cleared before the partner step, because startDFU and doDfu may run again
            // from here.
            super.onDfuCompleted(deviceAddress);
            progressBar.setProgress(100);
            progressTxt.setText(MainApplication.getLangStr(LangMapping.DFU_COMPLETE, getString(R.string.dfu_complete)));

            isDFU = false;

            sendDFUStatus(true);
            // The extra success toast appears only in training mode.
            if (MainApplication.getCurrentType() == CyclePowerData.DATA_TYPE.TRAINING) {
                Toast.makeText(DeviceListActivity.this, MainApplication.getLangStr(LangMapping.TRAIN_DFU_SUCCESS, ""), Toast.LENGTH_LONG).show();
            }

            //for powerpro, dfu the paired device as well
            if (isFirstDFU) {
                isFirstDFU = false;     //only do twice.
                // The partner is looked up from the name just updated; if the full list does not
                // hold it, only a toast is shown.
                String name = lastDfuName.toLowerCase();
                String pairName = getPairDeviceName(name);
                if (!"".equals(pairName)) {
                    boolean hasPair = false;
                    BluetoothDevice device = null;
                    for (int i = 0; i < deviceListAdapter.getAllCount(); i++) {
                        device = deviceListAdapter.getAllDevice(i);
                        if (pairName.equalsIgnoreCase(device.getName())) {
                            hasPair = true;
                            break;
                        }
                    }
                    if (!hasPair) {
                        Toast.makeText(DeviceListActivity.this, MainApplication.getLangStr(LangMapping.PAIR_NOT_FOUND, getString(R.string.device_not_found, pairName)), Toast.LENGTH_LONG).show(); //Pair Device not found!
                    } else {
                        // isFirstDFU is now false, so startDFU skips the pair check and the dialog
                        // and starts at once.
                        startDFU(device);
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        // Stops any scan still running, so the callback no longer adds to this screen's list.
        scanLeDevice(false);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onBackPressed() {
        // Empties both device lists and re-enables the fragment's auto reconnect; super is not
        // called, and finish closes the screen.
        deviceListAdapter.clear();
        CoronaFragment.setAutoReconnect(true);
        finish();
    }

    private void startScan() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a Bluetooth service nothing is scanned and the list stays empty.
        if (bluetoothManager == null) {
            return;
        }
        final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            scanLeDevice(true);
        }
    }

    /**
     * Starts an unfiltered LE scan only when asked to and none is marked running; every other call
     * stops the scan and clears the flag. Filtering by name happens in scanCallback.
     */
    @SuppressLint("MissingPermission")
    private void scanLeDevice(final boolean enable) {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return;
        }
        final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // the LE scanner is null while Bluetooth is off
        if (mBluetoothAdapter == null || mBluetoothAdapter.getBluetoothLeScanner() == null) {
            return;
        }
        if (enable && !mScanning) {
            mScanning = true;
            mBluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    /**
     * Only advertisers whose lowercased name starts with a supported prefix reach the adapter; the
     * service-id map is updated for any result that advertises service UUIDs, named or not.
     */
    @SuppressLint("MissingPermission")
    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getDevice() != null) {
                List<String> supportedPrefixes = Arrays.asList("r_powerpro", "l_powerpro", "cyclosmart", "powerpro", "pps", "powerhalo");
                // An unnamed device gets an empty name, which matches no prefix.
                String name = result.getDevice().getName() != null?result.getDevice().getName().toLowerCase():"";
                for (String s : supportedPrefixes) {
                    if (name.startsWith(s)) {
                        deviceListAdapter.addDevice(result.getDevice());
                        deviceListAdapter.notifyDataSetChanged();
                        break;
                    }
                }

                //for PowerPro get pps id
                if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
                    List<String> ids = new ArrayList<>();
                    for (ParcelUuid p : result.getScanRecord().getServiceUuids()) {
                        // Characters 4 to 7 of the UUID string form the short id; for example,
                        // 0000abcd-0000-1000-8000-00805f9b34fb gives abcd.
                        ids.add(p.toString().substring(4, 8));
                    }
                    pairIdMap.put(name, ids);
                }
            }
        }
    };

    // Adapter for holding devices found through scanning.
    private class LeDeviceListAdapter extends BaseAdapter {
        /**
         * Devices shown in the list, filtered by isShow for the current data type.
         */
        private ArrayList<BluetoothDevice> mLeDevices;
        /**
         * Every device the scan callback accepted, used for partner lookups.
         */
        private ArrayList<BluetoothDevice> mAllDevices;
        private LayoutInflater mInflater;

        LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<>();
            mAllDevices = new ArrayList<>();
            mInflater = DeviceListActivity.this.getLayoutInflater();
        }

        /**
         * Duplicates are ignored by equality in both lists; isShow decides only whether the device
         * enters the shown list.
         */
        void addDevice(BluetoothDevice device) {
            if (!mLeDevices.contains(device) && isShow(device.getName())) {
                mLeDevices.add(device);
            }
            if (!mAllDevices.contains(device)) {
                mAllDevices.add(device);
            }
        }

        BluetoothDevice getShowDevice(int position) {
            return mLeDevices.get(position);
        }

        BluetoothDevice getAllDevice(int position) {
            return mAllDevices.get(position);
        }

        void clear() {
            mLeDevices.clear();
            mAllDevices.clear();
        }

        int getAllCount() {
            return mAllDevices.size();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the row view and its holder when one is given, so row text is styled only once; a
         * position past the shown list, or a device without a name, shows the localized
         * unknown-device text.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflater.inflate(android.R.layout.simple_list_item_1, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = view.findViewById(android.R.id.text1);
                viewHolder.deviceName.setTextColor(Color.WHITE);
                viewHolder.deviceName.setTextSize(22);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            if (i >= mLeDevices.size()) {
                viewHolder.deviceName.setText(MainApplication.getLangStr(LangMapping.UNKNOWN, getString(R.string.unknown_device)));
                return view;
            }
            BluetoothDevice device = mLeDevices.get(i);
            final String deviceName = device.getName();
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName);
            } else {
                viewHolder.deviceName.setText(MainApplication.getLangStr(LangMapping.UNKNOWN, getString(R.string.unknown_device)));
            }
            return view;
        }
    }

    /**
     * Cached text view for a row, stored as the row view's tag.
     */
    static class ViewHolder {
        TextView deviceName;
    }

    /*for PowerPro get pair id*/
    private String getPairDeviceName(String name) {
        // Returns the name of the device that must be updated together with this one, or an empty
        // string. A left name ending in _7 gives the right-side select string formatted with 8,
        // and a right name ending in _8 gives the left one with 7; a plain name, except the _s
        // variant, uses its advertised ids. Every other name returns empty.
        String res = "";
        if (name.startsWith("l_pow")) {
            Pattern pattern = Pattern.compile("^l_powerpro_(\\d*)");                //capture the device number
            Matcher m = pattern.matcher(name);
            if (m.matches()) {
                int id = Integer.parseInt(m.group(1));
                res = getString(R.string.select_r_power, id + 1);
            }
        } else if (name.startsWith("r_pow")) {
            Pattern pattern = Pattern.compile("^r_powerpro_(\\d*)");                //capture the device number
            Matcher m = pattern.matcher(name);
            if (m.matches()) {
                int id = Integer.parseInt(m.group(1));
                res = getString(R.string.select_l_power, id - 1);
            }
        } else if (name.startsWith("powerpro") && !name.startsWith("powerpro_s")) {
            List<String> ids = pairIdMap.get(name);
            if (ids != null && ids.size() >= 2) {
                try {
                    // When the first id equals the literal compared here, the second id is read as
                    // hex, so [1818, 00a3] gives PPS163; any other first id gives PPS0, and an
                    // unparsable id gives an empty string.
                    int id = ids.get(0).equals("1818")?Integer.parseInt(ids.get(1), 16):0;
                    res = "PPS"+id;
                } catch (Exception e) {
                    res = "";
                }
            }
        }
        return res;
    }

    private boolean isShow(String deviceName) {
        // The halo prefix is always shown; NORMAL shows right-side and plain names, so left-side
        // ones are reached only as partners; TRAINING shows the training prefix checked below;
        // anything else, or a null name, is hidden.
        boolean res = false;
        if (deviceName != null) {
            deviceName = deviceName.toLowerCase();
            if (deviceName.startsWith("powerhalo")) {
                return true;
            }
            switch (MainApplication.getCurrentType()) {
                case NORMAL:
                    if (deviceName.startsWith("r_powerpro") || deviceName.startsWith("powerpro")) {
                        res = true;
                    }

                    break;
                case TRAINING:
                    if (deviceName.startsWith("cyclosmart")) { //training
                        res = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return res;
    }
}
