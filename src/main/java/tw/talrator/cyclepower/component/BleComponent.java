/*
 * Runs a filtered Bluetooth LE scan and collects the named devices it finds. The constructor gets
 * the adapter from the fragment's activity and asks the user to turn Bluetooth on if the adapter
 * is missing or off. scanLeDevice starts or stops a low-latency scan for the cycling, heart rate
 * and speed services. Each result is typed in mLeScanCallback by its first matching advertised
 * UUID; addDevice then de-duplicates it by address, keeps its first RSSI and notifies the
 * DeviceCallback.
 */
package tw.talrator.cyclepower.component;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.ParcelUuid;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.talrator.cyclepower.Logger;
import tw.talrator.cyclepower.domain.BLEInfo;
import tw.talrator.cyclepower.domain.UUIDList;

public class BleComponent {
    /**
     * Request code handed to startActivityForResult with the enable-Bluetooth intent; the
     * fragment's result callback receives it back to tell this reply apart.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 10 * 1000;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler = new Handler();
    private boolean mScanning = false;
    /**
     * Holds one entry per address, in order of first sighting. As a CopyOnWriteArrayList,
     * iterating the list returned by getDeviceList walks a snapshot and does not throw when a
     * later scan result adds a device.
     */
    private List<BluetoothDevice> deviceList;
    private DeviceCallback deviceCallback;
    /**
     * Maps each address to the RSSI of the first result that added the device; later results for
     * the same address leave it unchanged.
     */
    private HashMap<String, Integer> rssiMap = new HashMap<>();
    /**
     * Maps each address to a device type, written once per address, so a device keeps the type of
     * the first result that matched.
     */
    private HashMap<String, BLEInfo.BLE_TYPE> bleTypeHashMap = new HashMap<>();
    private ScanCallback mLeScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results with no scan record or no advertised service list skip typing and
                    // fall through to the addDevice call at the end.
                    if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
                        String address = result.getDevice().getAddress();
                        if(address != null && !bleTypeHashMap.containsKey(address)) {
                            // The first advertised UUID that matches sets the type. Returning
                            // right after addDevice keeps the fall-through call below from adding
                            // the same result a second time.
                            for (ParcelUuid parcelUuid : result.getScanRecord().getServiceUuids()) {
                                if (parcelUuid.getUuid().equals(UUIDList.CYCLING_SERVICE_UUID)) {
                                    bleTypeHashMap.put(address, BLEInfo.BLE_TYPE.CYCLE);
                                    addDevice(result.getDevice(), result.getRssi());
                                    return;
                                } else if (parcelUuid.getUuid().equals(UUIDList.HEART_RATE_SERVICE_UUID)) {
                                    bleTypeHashMap.put(address, BLEInfo.BLE_TYPE.HEAR_RATE);
                                    addDevice(result.getDevice(), result.getRssi());
                                    return;
                                } else if (parcelUuid.getUuid().equals(UUIDList.SPEED_SERVICE_UUID)) {
                                    bleTypeHashMap.put(address, BLEInfo.BLE_TYPE.SPEED_CADENCE);
                                    addDevice(result.getDevice(), result.getRssi());
                                    return;
                                }
                            }
                        }
                    }
                    addDevice(result.getDevice(), result.getRssi());
                }
            };


    /**
     * The fragment must be attached, because getActivity is dereferenced. The enable request does
     * not block, so Bluetooth may still be off when scanLeDevice runs; a start then finds no
     * scanner and returns.
     */
    public BleComponent(Fragment fragment, DeviceCallback callback) {
        deviceCallback = callback;
        deviceList = new CopyOnWriteArrayList<>();
        BluetoothManager bluetoothManager =
                (BluetoothManager) fragment.getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            fragment.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    public void scanLeDevice(final boolean enable) {
        // getBluetoothLeScanner() returns null while Bluetooth is off, so a start bails out, and a
        // stop only clears the scanning flag, so that a start after Bluetooth is back scans again.
        if (mBluetoothAdapter == null) {
            return;
        }
        if (enable) {
            Logger.d("Start Scan");
            // mScanning makes a second start a no-op. The same mLeScanCallback is passed to
            // startScan and stopScan, so the stop matches the running scan.
            if (!mScanning) {
                if (mBluetoothAdapter.getBluetoothLeScanner() == null) return;
                mScanning = true;
                // A result is delivered if it matches any one of the three filters.
                ScanFilter powerFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUIDList.CYCLING_SERVICE_UUID)).build();
                ScanFilter heartRateFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUIDList.HEART_RATE_SERVICE_UUID)).build();
                ScanFilter speedFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUIDList.SPEED_SERVICE_UUID)).build();
                // Nothing here stops the scan on a timer; it runs until scanLeDevice(false) is
                // called.
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                mBluetoothAdapter.getBluetoothLeScanner().startScan(Arrays.asList(powerFilter, heartRateFilter, speedFilter), settings, mLeScanCallback);
            }
        } else {
            Logger.d("Stop Scan");
            if (mScanning) {
                mScanning = false;
                if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
                }
            }
        }
    }


    private void addDevice(BluetoothDevice device, int rssi) {
        Logger.d("Scan:%s", device.getName());
        // A device without a name is dropped: it is not listed, gets no RSSI entry and is not
        // reported, although its type may already be in bleTypeHashMap.
        if (device.getName() == null) return;
        boolean deviceFound = false;

        for (BluetoothDevice listDev : deviceList) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        if (!deviceFound) {
            deviceList.add(device);
            rssiMap.put(device.getAddress(), rssi);
        }
        // The callback fires for every named result, including repeats for a device that is
        // already in the list.
        if (deviceCallback != null) {
            deviceCallback.call(device);
        }
    }


    public static interface DeviceCallback {
        public void call(BluetoothDevice device);
    }

    /**
     * The getters return the live collections rather than copies; the two maps are plain HashMaps.
     */
    public List<BluetoothDevice> getDeviceList() {
        return deviceList;
    }

    public HashMap<String, Integer> getRssiMap() {
        return rssiMap;
    }

    public HashMap<String, BLEInfo.BLE_TYPE> getBleTypeHashMap() {
        return bleTypeHashMap;
    }
}
