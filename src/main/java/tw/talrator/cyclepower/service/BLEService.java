/*
 * Runs a bound Android service that connects to Bluetooth LE cycling sensors, sorts each new
 * connection by the GATT services it offers, and passes their readings to the app as local
 * broadcasts. connect() opens a BluetoothGatt and parks it in gattQueue. Once services are found,
 * enableTXNotification claims each queued gatt as a cycling, heart-rate or speed/cadence device,
 * records it in gattConnMap by address, subscribes to its characteristics and disconnects the
 * rest. Characteristic reads and writes from the public methods go through bleOperationQueue,
 * which processRequest issues one at a time and the read and write callbacks advance, while
 * subscription descriptor writes go straight to the gatt, spaced by fixed sleeps. Each successful
 * read and each notification becomes an ACTION_* broadcast chosen by characteristic UUID.
 */
package tw.talrator.cyclepower.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Date;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import tw.talrator.cyclepower.Logger;
import tw.talrator.cyclepower.MainActivity;
import tw.talrator.cyclepower.R;
import tw.talrator.cyclepower.Utils;
import tw.talrator.cyclepower.domain.BLEInfo;
import tw.talrator.cyclepower.domain.DeviceInfo;
import tw.talrator.cyclepower.domain.UUIDList;

import static tw.talrator.cyclepower.domain.UUIDList.*;

/**
 * As an IntentService it handles start intents on its own worker thread, while bound clients call
 * the public methods directly on their own threads and the GATT callbacks arrive on yet another
 * thread, so the fields below are touched from several threads.
 */
public class BLEService extends IntentService {

    private static final String TAG = BLEService.class.getSimpleName();
    /**
     * Every action is sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get it. Connection actions carry the device address under GATT_ADDRESS, but
     * ACTION_GATT_CONNECTED carries no extra at all.
     */
    public final static String ACTION_GATT_CONNECTED = "tw.arther.cyclepower.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "tw.arther.cyclepower.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_CLOSED = "tw.arther.cyclepower.ACTION_GATT_CLOSED";
    public final static String ACTION_DATA_BATTERY = "tw.arther.cyclepower.ACTION_DATA_BATTERY";
    public final static String ACTION_DATA_BATTERY_R = "tw.arther.cyclepower.ACTION_DATA_BATTERY_R";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "tw.arther.cyclepower.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE =
            "tw.arther.cyclepower.ACTION_DATA_AVAILABLE";
    /**
     * Holds the raw characteristic bytes for most data actions, but an int beats-per-minute value
     * for ACTION_DATA_HEART_RATE. A characteristic not listed in the payload helper is broadcast
     * with no EXTRA_DATA.
     */
    public final static String EXTRA_DATA =
            "tw.arther.cyclepower.EXTRA_DATA";
    /**
     * Used as the extra key for connection, close and discovery actions, and its value is the
     * device's address string.
     */
    public final static String GATT_ADDRESS =
            "tw.arther.cyclepower.GATT_ADDRESS";
    public final static String ACTION_DATA_POWER_PIE =
            "tw.arther.cyclepower.ACTION_DATA_POWER_PIE";
    public final static String ACTION_DATA_HEART_RATE =
            "tw.arther.cyclepower.ACTION_DATA_HEART_RATE";
    public final static String ACTION_DATA_CALIBRATION =
            "tw.arther.cyclepower.ACTION_DATA_CALIBRATION";
    public final static String ACTION_DATA_CRANK =
            "tw.arther.cyclepower.ACTION_DATA_CRANK";
    /**
     * ACTION_DATA_DEVICE_INFO is sent with a DEV_INFO name as the extra key and the device address
     * as its value. The text itself is fetched from getDeviceInfoMap(address).
     */
    public final static String ACTION_DATA_DEVICE_INFO =
            "tw.arther.cyclepower.ACTION_DATA_DEVICE_INFO";
    public final static String ACTION_DATA_SPEED =
            "tw.arther.cyclepower.ACTION_DATA_SPEED";
    public final static String ACTION_DATA_ERG_SIM =
            "tw.arther.cyclepower.ACTION_DATA_ERG_SIM";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART =
            "tw.arther.cyclepower.DEVICE_DOES_NOT_SUPPORT_UART";
    public final static String ACTION_DATA_PWM = "tw.arther.cyclepower.ACTION_DATA_PWM";

    private static final String packageName = "tw.arther.cyclepower";
    /**
     * Id passed to startForeground, so each start intent reuses the same notification slot.
     */
    public static final int NOTIFICATION_ID = 299;
    /**
     * Newly opened connections wait here, in connection order, until enableTXNotification claims
     * them by type or disconnects them. They are not in gattConnMap meanwhile.
     */
    private final LinkedBlockingQueue<BluetoothGatt> gattQueue = new LinkedBlockingQueue<>();
    /**
     * The UI thread adds requests and the GATT callbacks take them off. processingQueue and the
     * head of this queue change only while holding the service's lock.
     */
    private final Queue<BleOperation> bleOperationQueue = new ConcurrentLinkedQueue<>();

    /**
     * Maps a device address to its claimed type and gatt. Entries are put by the enable steps and
     * leave only through removeGattMap, so a device disconnected by close or disconnect stays
     * listed until then.
     */
    private final ConcurrentHashMap<String, BLEInfo> gattConnMap = new ConcurrentHashMap<>();
    /**
     * Caches the device-information strings read for each address, so getDeviceInfo can answer
     * from memory. refreshDeviceInfo empties it.
     */
    private final ConcurrentHashMap<String, DeviceInfo> deviceInfoMap = new ConcurrentHashMap<>();

    /**
     * Connection states for mConnectionState, which is one field for the whole service: it holds
     * whatever the latest connect call or connection callback set, for any device.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Fixed payload written as-is by sendCalibration.
     */
    public static final byte[] CALIBRATION_COMMAND = {0x00, 0x02, 0x64};
    /**
     * Fixed payload that sendCrank writes to the same characteristic readCrank reads.
     */
    public static final byte[] CRANK_COMMAND = {(byte) 0x55, (byte) 0x66, (byte) 0x77, (byte) 0x88};
    private int mConnectionState = STATE_DISCONNECTED;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private long processingQueue = 0L;

    /**
     * One callback object serves every gatt this service opens, so each method tells devices apart
     * only through its gatt argument.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // The status argument is not checked here; only newState decides which branch runs.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                // Sent with no address, unlike the disconnect broadcast, so a receiver can't tell
                // from this intent alone which device connected.
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // discoverServices below only starts discovery. Its result comes back through
                // onServicesDiscovered, which broadcasts ACTION_GATT_SERVICES_DISCOVERED with the
                // address.
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:" +
                        gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                // The address is read before close below, because the gatt is not to be used after
                // it is closed.
                broadcastUpdate(ACTION_GATT_DISCONNECTED, GATT_ADDRESS, gatt.getDevice().getAddress());
                // close releases this client's resources. Any gattConnMap entry still refers to
                // this gatt until removeGattMap drops it.
                gatt.close();
            }
            Logger.d("State=%d,mConnectionState=%d", newState, mConnectionState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure only a warning is logged and nothing is broadcast, so listeners waiting
            // for discovery get no signal.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "mBluetoothGatt = " + gatt);
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, GATT_ADDRESS, gatt.getDevice().getAddress());
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic
                                                  characteristic, int status) {
            // Runs for every write result, successful or not, and takes the same lock as
            // processRequest, so the head is never dropped while a request is being issued.
            // Descriptor writes report through onDescriptorWrite, which is not overridden, so they
            // never move this queue.
            synchronized (BLEService.this) {
                processingQueue = 0;
                bleOperationQueue.poll();
            }
            // Called after the lock is released. processRequest takes the lock itself and issues
            // the next queued request, if there is one.
            processRequest();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String devAddr = "";
                if (gatt.getDevice() != null) devAddr = gatt.getDevice().getAddress();
                // Each device-information branch stores the text in the per-address cache before
                // broadcasting, so a receiver that calls getDeviceInfoMap(address) on the
                // broadcast finds the new value.
                if (DEVICE_NAME_CHAR_UUID.equals(characteristic.getUuid())) {
                    getDeviceInfoMap(devAddr).setDeviceName(characteristic.getStringValue(0));
                    broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.DEVICE_NAME.toString(), devAddr);
                } else if (DEVICE_TYPE_CHAR_UUID.equals(characteristic.getUuid())) {
                    getDeviceInfoMap(devAddr).setDeviceType(characteristic.getStringValue(0));
                    broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.DEVICE_TYPE.toString(), devAddr);
                } else if (HARDWARE_VER_CHAR_UUID.equals(characteristic.getUuid())) {
                    getDeviceInfoMap(devAddr).setHardwareVer(characteristic.getStringValue(0));
                    broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.HARDWARE_VER.toString(), devAddr);
                } else if (FIRMWARE_VER_CHAR_UUID.equals(characteristic.getUuid())) {
                    getDeviceInfoMap(devAddr).setFirmwareVer(characteristic.getStringValue(0));
                    broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.FIRMWARE_VER.toString(), devAddr);
                } else if (CALIBRATION_GET_CHAR_UUID.equals(characteristic.getUuid())) {
                    // These data characteristics get the same action here as when they notify in
                    // onCharacteristicChanged, so a listener handles read and notified values
                    // alike.
                    broadcastUpdate(ACTION_DATA_CALIBRATION, characteristic);
                } else if (CRANK_GET_SET_CHAR_UUID.equals(characteristic.getUuid())) {
                    broadcastUpdate(ACTION_DATA_CRANK, characteristic);
                } else if (UUIDList.POWER_PIE_CHAR_UUID.equals(characteristic.getUuid())) {
                    broadcastUpdate(ACTION_DATA_POWER_PIE, characteristic);
                } else if (UUIDList.BATTERY_CHAR_UUID.equals(characteristic.getUuid())) {
                    broadcastUpdate(ACTION_DATA_BATTERY, characteristic);
                } else if (UUIDList.RIGHT_BATTERY_CHAR_UUID.equals(characteristic.getUuid())) {
                    broadcastUpdate(ACTION_DATA_BATTERY_R, characteristic);
                } else if (UUIDList.PWM_NOTIFY_CHAR_UUID.equals(characteristic.getUuid())) {
                    broadcastUpdate(ACTION_DATA_PWM, characteristic);
                } else if (UUIDList.SPEED_CHAR_UUID.equals(characteristic.getUuid())) {
                    broadcastUpdate(ACTION_DATA_SPEED, characteristic);
                } else {
                    // A read of any other characteristic falls through to ACTION_DATA_AVAILABLE.
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                }
            }
            // As with writes, the head is dropped whatever the status is, so a failed read is not
            // retried and the next request starts at once.
            synchronized (BLEService.this) {
                processingQueue = 0;
                bleOperationQueue.poll();
            }
            processRequest();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic
                                                    characteristic) {
            // Notifications and indications are not answers to queued requests, so this method
            // never touches bleOperationQueue or processingQueue.
            if (UUIDList.HEART_RATE_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_DATA_HEART_RATE, characteristic);
            } else if (CALIBRATION_GET_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_DATA_CALIBRATION, characteristic);
            } else if (CRANK_GET_SET_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_DATA_CRANK, characteristic);
            } else if (UUIDList.POWER_PIE_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_DATA_POWER_PIE, characteristic);
            } else if (UUIDList.BATTERY_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_DATA_BATTERY, characteristic);
            } else if (UUIDList.RIGHT_BATTERY_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_DATA_BATTERY_R, characteristic);
            } else if (UUIDList.PWM_NOTIFY_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_DATA_PWM, characteristic);
            } else if (UUIDList.SPEED_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_DATA_SPEED, characteristic);
            } else if (ERGSIM_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_DATA_ERG_SIM, characteristic);
            } else {
                // Any UUID not tested above goes out as ACTION_DATA_AVAILABLE. The payload helper
                // attaches bytes only for the UUIDs it knows, CYCLING_CHAR_UUID among them.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }
    };

    /**
     * Handed to every client in onBind, and it exposes this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Get-or-create: an address seen for the first time gets an empty DeviceInfo stored under it,
     * so the result is never null. The get and the put are separate steps, not one atomic map
     * operation.
     */
    public DeviceInfo getDeviceInfoMap(String devAddr) {
        DeviceInfo info = deviceInfoMap.get(devAddr);
        if (info == null) {
            info = new DeviceInfo();
            deviceInfoMap.put(devAddr, info);
        }
        return info;
    }

    /**
     * The three overloads differ only in the extra they attach to the intent.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,
                                 String keyString, String info) {
        final Intent intent = new Intent(action);
        // keyString is the extra's name and info is its value. For example, GATT_ADDRESS maps to
        // the address, or a DEV_INFO name maps to the address.
        intent.putExtra(keyString, info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Chooses the payload by characteristic UUID rather than by action, so a given characteristic
     * always carries the same kind of extra, whichever callback sent it.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // Each byte-array branch attaches the value the characteristic object holds at this
        // moment.
        if (UUIDList.CYCLING_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else if (UUIDList.BATTERY_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else if (UUIDList.RIGHT_BATTERY_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else if (UUIDList.POWER_PIE_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else if (UUIDList.HEART_RATE_CHAR_UUID.equals(characteristic.getUuid())) {
            // Heart rate value format is chosen from bit 0 of the value's flags byte.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            // The value is read at offset 1, after the flags byte. A value {0x00, 0x48} gives 72,
            // and {0x01, 0x2C, 0x01} gives 300.
            final int heartRate = characteristic.getIntValue(format, 1);
            intent.putExtra(EXTRA_DATA, heartRate);
        } else if (CALIBRATION_GET_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else if (CRANK_GET_SET_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else if (UUIDList.PWM_NOTIFY_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else if (UUIDList.SPEED_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else if (ERGSIM_CHAR_UUID.equals(characteristic.getUuid())) {
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }
        // Sent even when no branch matched, in which case it carries no EXTRA_DATA.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Usable only by clients in the same process, since it returns the service object itself.
     */
    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    /**
     * Android creates the service through the no-argument constructor. The name passed here labels
     * IntentService's worker thread.
     */
    public BLEService() {
        super("BLEService");
    }

    /**
     * Lets a caller choose the worker thread's name.
     */
    public BLEService(String name) {
        super(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on IntentService's worker thread for each start intent and puts the service in the
        // foreground with a notification that opens MainActivity when tapped.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent in place.
        // FLAG_IMMUTABLE stops the receiving side from altering the wrapped intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = "BLEService";
        // Notification channels exist only from Android O on. On older releases NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel(channelId);
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_running))
                .setContentIntent(contentIntent)
                .build();
        // Once this returns, IntentService stops itself when no intents are waiting, though the
        // service lives on while a client is still bound.
        startForeground(NOTIFICATION_ID, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = "BLEService";
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_NONE);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Disconnect every device once the UI unbinds from the service.
        close(null);
        // The disconnects started above finish asynchronously: each gatt is closed in
        // onConnectionStateChange, and gattConnMap keeps its entries.
        return super.onUnbind(intent);
    }


    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // The manager is looked up once and kept. The adapter is fetched again on every call, so
        // calling initialize again picks up the current adapter.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                showMessage("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // getAdapter returns null when the device has no Bluetooth. Every later method checks
        // mBluetoothAdapter and does nothing while it stays null.
        if (mBluetoothAdapter == null) {
            showMessage("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }


        if (gattConnMap.containsKey(address)) {
            // Previously connected device.  Try to reconnect.
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // Reuses the stored gatt instead of opening a new one. The result again comes through
            // onConnectionStateChange, and nothing is added to gattQueue, so the device keeps the
            // type it was claimed as.
            if (gattConnMap.get(address).getGatt().connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        // getRemoteDevice builds a handle from the address without contacting the device, so
        // getting one says nothing about whether the device is in range.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        BluetoothGatt gatt = device.connectGatt(this, false, mGattCallback);
        // Until enableTXNotification claims it, the address is not in gattConnMap, so another
        // connect call for the same address opens a second BluetoothGatt.
        gattQueue.offer(gatt);
        Log.d(TAG, "Trying to create a new connection.");
        // Returning true means only that the attempt has started.
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect(String address) {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // A null address disconnects every known device, each in its own try so that one failure
        // doesn't stop the rest. An address not in gattConnMap is ignored.
        if (address == null) {
            for (BLEInfo info : gattConnMap.values()) {
                try {
                    if (info.getGatt() != null) info.getGatt().disconnect();
                } catch (Exception e) {
                    showMessage("disconnect: " + e);
                }
            }
        } else if (gattConnMap.containsKey(address))
            gattConnMap.get(address).getGatt().disconnect();
    }

    /**
     * The only way an entry leaves gattConnMap. Returns the removed BLEInfo, or null if the
     * address was not there.
     */
    public BLEInfo removeGattMap(String address) {
        return gattConnMap.remove(address);
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close(String address) {

        Log.w(TAG, "mBluetoothGatt closed");
        // close neither calls gatt.close nor removes the map entry. It broadcasts
        // ACTION_GATT_CLOSED and asks for a disconnect, and the gatt is closed when
        // onConnectionStateChange reports the disconnect.
        if (address == null) {
            for (BLEInfo info : gattConnMap.values()) {
                try {
                    Log.d(TAG, "close:" + info);
                    if (info.getGatt() != null) {
                        // The closed broadcast goes out before the disconnect is requested, so
                        // listeners hear ACTION_GATT_CLOSED ahead of ACTION_GATT_DISCONNECTED.
                        broadcastUpdate(ACTION_GATT_CLOSED, GATT_ADDRESS, info.getGatt().getDevice().getAddress());
                        info.getGatt().disconnect();
                    }
                } catch (Exception e) {
                    showMessage("close: " + e);
                }
            }
        } else if (gattConnMap.containsKey(address)) {
            // An unknown address is ignored. For a listed one this branch has no try, so an
            // exception here reaches the caller.
            BLEInfo info = gattConnMap.get(address);
            broadcastUpdate(ACTION_GATT_CLOSED, GATT_ADDRESS, info.getGatt().getDevice().getAddress());
            info.getGatt().disconnect();
        }
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Every read goes to the cycling device's gatt, looked up at call time. With no cycling
        // device in gattConnMap, the request is dropped with only a log line.
        BluetoothGatt gatt = getMainGatt();
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // This queues the read rather than performing it. processRequest issues it at once if the
        // queue is idle; otherwise it waits until a callback or the 5-second timeout lets it
        // through.
        bleOperationQueue.add(new BleOperation(
                gatt, OP_TYPE.READ, characteristic));
        processRequest();
    }


    /**
     * Write a given characteristic.
     *
     * @param characteristic The characteristic to write to.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Targets the cycling gatt the same way as readCharacteristic.
        BluetoothGatt gatt = getMainGatt();
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        try {
            bleOperationQueue.add(new BleOperation(
                    gatt, OP_TYPE.WRITE, characteristic));
            processRequest();
            // true means only that the write was queued. The write's own result reaches
            // onCharacteristicWrite, which broadcasts nothing.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void refreshDeviceInfo() {
        // Only the cache is cleared, so the next getDeviceInfo call for each field reads it from
        // the device again.
        deviceInfoMap.clear();
    }

    public void getDeviceInfo(DEV_INFO devInfo) {
        // Serves the cycling device only. A cached field is broadcast at once; a field not yet
        // cached is read, and its broadcast follows when onCharacteristicRead stores it.
        BluetoothGatt mainGatt = getMainGatt();
        if (mBluetoothAdapter == null || mainGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        try {
            String devAddr = mainGatt.getDevice().getAddress();
            DeviceInfo info = deviceInfoMap.get(devAddr);
            switch (devInfo) {
                case DEVICE_NAME:
                    if (info == null || info.getDeviceName() == null) {
                        // The name is read from the generic service, while the other three fields
                        // come from the device-information service through readDeviceInfo.
                        BluetoothGattService bluetoothGattService = mainGatt.getService(GENERIC_SERVICE_UUID);
                        if (bluetoothGattService == null) {
                            showMessage("Generic service not found!");
                            return;
                        }
                        BluetoothGattCharacteristic characteristic =
                                bluetoothGattService.getCharacteristic(DEVICE_NAME_CHAR_UUID);
                        readCharacteristic(characteristic);
                    } else {
                        broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.DEVICE_NAME.toString(), devAddr);
                    }
                    break;
                case DEVICE_TYPE:
                    if (info == null || info.getDeviceType() == null) {
                        readDeviceInfo(DEVICE_TYPE_CHAR_UUID);
                    } else {
                        broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.DEVICE_TYPE.toString(), devAddr);
                    }
                    break;
                case HARDWARE_VER:
                    if (info == null || info.getHardwareVer() == null) {
                        readDeviceInfo(HARDWARE_VER_CHAR_UUID);
                    } else {
                        broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.HARDWARE_VER.toString(), devAddr);
                    }
                    break;
                case FIRMWARE_VER:
                    if (info == null || info.getFirmwareVer() == null) {
                        readDeviceInfo(FIRMWARE_VER_CHAR_UUID);
                    } else {
                        broadcastUpdate(ACTION_DATA_DEVICE_INFO, DEV_INFO.FIRMWARE_VER.toString(), devAddr);
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception on this path is only logged, and the caller gets no signal.
            showMessage("getDeviceInfo: " + e.getMessage());
        }
    }

    private void readDeviceInfo(UUID devInfo) {
        // Looks up the given UUID in the cycling gatt's device-information service and queues a
        // read. A missing service or characteristic is logged, and nothing is queued.
        BluetoothGatt gatt = getMainGatt();
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        BluetoothGattService bluetoothGattService = gatt.getService(DEVICE_INFO_SERVICE_UUID);
        if (bluetoothGattService == null) {
            showMessage("DeviceInfo service not found!");
            return;
        }
        BluetoothGattCharacteristic characteristic =
                bluetoothGattService.getCharacteristic(devInfo);
        if (characteristic == null) {
            showMessage("DeviceInfo Characteristic not found!");
            return;
        }
        readCharacteristic(characteristic);
    }

    /**
     * Enables notifications on the newly connected devices and disconnects
     * any connection that was not recognised.
     */
    public void enableTXNotification() {
        // Each enable step looks only at the head of gattQueue, and removes it from the queue only
        // if it claims it. So the order decides which type wins a device that offers several
        // services. A head that no step claims goes to the back, so that every queued gatt comes to
        // the head once. For example, with a heart-rate gatt queued ahead of a cycling one, the
        // heart-rate step takes the first, and the next round's cycling step takes the second.
        for (int i = gattQueue.size(); i > 0 && gattQueue.size() > 0; i--) {
            // Peeks without removing. The loop condition has already made sure the queue is not
            // empty.
            BluetoothGatt head = gattQueue.element();
            enableCyclingNotification();
            enableHeartRateNotification();
            enableSpeedCadenceNotification();
            // remove returns true only if head is still queued, which means no step claimed it,
            // and it is then put at the back. A claimed head is already gone, so nothing is
            // re-added.
            if (gattQueue.remove(head)) gattQueue.offer(head);
        }

        // Whatever is still queued here matched none of the three services when it was at the
        // head. Each such gatt is disconnected without entering gattConnMap, and
        // onConnectionStateChange closes it.
        while (gattQueue.size() > 0) {
            gattQueue.poll().disconnect();
        }
    }

    /**
     * Claims the head gatt as the cycling device if it offers the cycling service and
     * characteristic. Otherwise it returns early and leaves the gatt queued for the other steps.
     */
    private void enableCyclingNotification() {
        if (gattQueue.size() == 0)
            return;
        BluetoothGatt gatt = gattQueue.element();
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.d(TAG, "enableCyclingNotification: ");
        BluetoothGattService cyclingService = gatt.getService(CYCLING_SERVICE_UUID);
        if (cyclingService == null) {
            Logger.d("Cycling service not found!");
            return;
        }
        BluetoothGattCharacteristic txChar =
                cyclingService.getCharacteristic(CYCLING_CHAR_UUID);
        if (txChar == null) {
            Logger.d("Cycling characteristic not found!");
            return;
        }
        // Local registration comes first, so that values arrive at onCharacteristicChanged once
        // the CCCD write takes effect on the device.
        gatt.setCharacteristicNotification(txChar, true);
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean status = gatt.writeDescriptor(descriptor);
            Log.d(TAG, "enableCyclingNotification: " + status);
        }

        // Only one cycling device is kept active. A previously claimed one is disconnected and
        // announced with ACTION_GATT_CLOSED, but its map entry stays under its own address.
        BluetoothGatt gattByType = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (gattByType != null && gattByType.getDevice() != null)
            close(gattByType.getDevice().getAddress());

        // Registered before the steps below, because getDeviceInfo and readCharacteristic find the
        // cycling gatt through gattConnMap.
        gattConnMap.put(gatt.getDevice().getAddress(),
                new BLEInfo(BLEInfo.BLE_TYPE.CYCLE, gatt));
        // Each of these sleeps 200 ms first and the battery step sleeps twice, so this call blocks
        // its caller for at least one second.
        enablePowerPieNotification(gatt);
        enableBatteryNotification(gatt);
        enablePwmNotification(gatt);
        enableErgSimIndication(gatt);
        //Get Device Info
        for (DEV_INFO info : DEV_INFO.values()) {
            // DEV_INFO.values() runs in declaration order, so reads are queued for firmware,
            // hardware, name, then type, behind any battery reads queued by
            // enableBatteryNotification. Fields already cached are broadcast instead.
            getDeviceInfo(info);
        }
        // Removed last, so the gatt stays at the queue's head while the steps above run.
        gattQueue.remove(gatt);
    }

    private void enablePwmNotification(BluetoothGatt gatt) {
        // These descriptor writes are issued directly, not through bleOperationQueue, so this
        // fixed pause is all that separates each one from the previous write on the same gatt.
        Utils.sleep(200);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.d(TAG, "enablePwmNotification: ");
        BluetoothGattService pwmService = gatt.getService(PWM_SERVICE_UUID);
        if (pwmService == null) {
            Logger.d("PWM Service not found!");
            return;
        }
        BluetoothGattCharacteristic pwmNotifyChar =
                pwmService.getCharacteristic(PWM_NOTIFY_CHAR_UUID);
        if (pwmNotifyChar == null) {
            Logger.d("PWM characteristic not found!");
            return;
        }
        gatt.setCharacteristicNotification(pwmNotifyChar, true);
        BluetoothGattDescriptor descriptor = pwmNotifyChar.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Unlike the other steps, this one writes the CCCD value first and registers the
     * characteristic locally afterwards.
     */
    private void enableErgSimIndication(BluetoothGatt gatt) {
        Utils.sleep(200);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.d(TAG, "enableErgSimIndication: ");
        BluetoothGattService ergsimService = gatt.getService(ERGSIM_SERVICE_UUID);
        if (ergsimService == null) {
            Logger.d("ErgSimService Service not found!");
            return;
        }
        BluetoothGattCharacteristic ergSimChar =
                ergsimService.getCharacteristic(ERGSIM_CHAR_UUID);
        if (ergSimChar == null) {
            Logger.d("ergSim characteristic not found!");
            return;
        }
        BluetoothGattDescriptor descriptor = ergSimChar.getDescriptor(CCCD);
        if (descriptor != null) {
            // Indications are acknowledged by the phone's Bluetooth stack for each value sent,
            // unlike plain notifications.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        gatt.setCharacteristicNotification(ergSimChar, true);
    }

    /**
     * Claims the head as the heart-rate device under the same rules as the cycling step, and
     * replaces an earlier heart-rate device the same way. It adds no extra subscriptions.
     */
    private void enableHeartRateNotification() {
        if (gattQueue.size() == 0)
            return;
        BluetoothGatt gatt = gattQueue.element();
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.d(TAG, "enableHeartRateNotification: ");
        BluetoothGattService hrService = gatt.getService(HEART_RATE_SERVICE_UUID);
        if (hrService == null) {
            Logger.d("Heart Service not found!");
            return;
        }
        BluetoothGattCharacteristic txChar =
                hrService.getCharacteristic(HEART_RATE_CHAR_UUID);
        if (txChar == null) {
            Logger.d("Heart characteristic not found!");
            return;
        }
        gatt.setCharacteristicNotification(txChar, true);
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        BluetoothGatt gattByType = getGattByType(BLEInfo.BLE_TYPE.HEAR_RATE);
        if (gattByType != null && gattByType.getDevice() != null)
            close(gattByType.getDevice().getAddress());

        gattConnMap.put(gatt.getDevice().getAddress(),
                new BLEInfo(BLEInfo.BLE_TYPE.HEAR_RATE, gatt));
        gattQueue.remove(gatt);
    }

    /**
     * Called only for the cycling gatt. Unlike its siblings, it logs a missing service or
     * characteristic at error level.
     */
    private void enablePowerPieNotification(BluetoothGatt gatt) {
        Utils.sleep(200);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.d(TAG, "enablePowerPieNotification: ");
        BluetoothGattService pwrPieService = gatt.getService(POWER_PIE_SERVICE_UUID);
        if (pwrPieService == null) {
            showMessage("PowerPie Service not found!");
            return;
        }
        BluetoothGattCharacteristic txChar =
                pwrPieService.getCharacteristic(POWER_PIE_CHAR_UUID);
        if (txChar == null) {
            showMessage("PowerPie characteristic not found!");
            return;
        }
        gatt.setCharacteristicNotification(txChar, true);
        // A characteristic that cannot notify has no CCCD to write.
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean status = gatt.writeDescriptor(descriptor);
            Log.d(TAG, "enablePowerPieNotification: " + status);
        }
    }

    private void enableBatteryNotification(BluetoothGatt gatt) {
        Utils.sleep(200);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.d(TAG, "enableBatteryNotification: ");
        BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE_UUID);
        // A missing battery service skips both characteristics and both initial reads.
        if (batteryService == null) {
            Logger.d("Battery Service not found!");
            return;
        }
        BluetoothGattCharacteristic battery =
                batteryService.getCharacteristic(BATTERY_CHAR_UUID);
        // A missing first characteristic only skips its own subscription; the right-side one is
        // still tried.
        if (battery == null) {
            Logger.d("Battery characteristic not found!");
        } else {
            gatt.setCharacteristicNotification(battery, true);
            BluetoothGattDescriptor descriptor = battery.getDescriptor(CCCD);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean status = gatt.writeDescriptor(descriptor);
                Log.d(TAG, "enableBatteryNotification: " + status);
            }
        }
        // This second pause separates the two CCCD writes on this gatt.
        Utils.sleep(200);
        BluetoothGattCharacteristic batteryR =
                batteryService.getCharacteristic(RIGHT_BATTERY_CHAR_UUID);
        if (batteryR == null) {
            Logger.d("Battery right characteristic not found!");
        } else {
            gatt.setCharacteristicNotification(batteryR, true);
            BluetoothGattDescriptor descriptor = batteryR.getDescriptor(CCCD);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean status = gatt.writeDescriptor(descriptor);
                Log.d(TAG, "enableRBatteryNotification: " + status);
            }
        }
        // The initial reads go through bleOperationQueue and come back as ACTION_DATA_BATTERY and
        // ACTION_DATA_BATTERY_R, so listeners get a level without waiting for a notification.
        if (battery != null) readCharacteristic(battery);
        if (batteryR != null) readCharacteristic(batteryR);
    }

    /**
     * Claims the head as a speed/cadence device. No earlier speed/cadence entry is closed here, so
     * several such devices can be registered at once under different addresses.
     */
    private void enableSpeedCadenceNotification() {
        if (gattQueue.size() == 0)
            return;
        BluetoothGatt gatt = gattQueue.element();
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.d(TAG, "enableSpeedCadenceNotification: ");
        BluetoothGattService speedService = gatt.getService(SPEED_SERVICE_UUID);
        if (speedService == null) {
            Logger.d("Speed service not found!");
            return;
        }
        BluetoothGattCharacteristic speedChar =
                speedService.getCharacteristic(SPEED_CHAR_UUID);
        if (speedChar == null) {
            Logger.d("speed characteristic not found!");
            return;
        }
        gatt.setCharacteristicNotification(speedChar, true);
        BluetoothGattDescriptor descriptor = speedChar.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean status = gatt.writeDescriptor(descriptor);
            Log.d(TAG, "enableSpeedCadenceNotification: " + status);
        }
        gattConnMap.put(gatt.getDevice().getAddress(), new BLEInfo(BLEInfo.BLE_TYPE.SPEED_CADENCE, gatt));
        gattQueue.remove(gatt);
    }

    /**
     * Logs at error level only; nothing is shown to the user.
     */
    private void showMessage(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Returns the first cycling entry in the map's iteration order, which ConcurrentHashMap does
     * not tie to insertion order. Returns null if there is none.
     */
    private BluetoothGatt getMainGatt() {
        for (BLEInfo info : gattConnMap.values()) {
            if (info.getType() == BLEInfo.BLE_TYPE.CYCLE && info.getGatt() != null)
                return info.getGatt();
        }
        return null;
    }

    /**
     * Performs the same search for any type. The enable steps use it to find the device they
     * replace.
     */
    private BluetoothGatt getGattByType(BLEInfo.BLE_TYPE bleType) {
        for (BLEInfo info : gattConnMap.values()) {
            if (info.getType() == bleType && info.getGatt() != null)
                return info.getGatt();
        }
        return null;
    }

    /**
     * Compares with the name the system reports for the device. A device with no name throws on
     * equals, which is logged, and the loop goes on. Returns the first match, or null.
     */
    public BluetoothGatt getGattByName(String name) {
        for (BLEInfo info : gattConnMap.values()) {
            try {
                if (info.getGatt() != null)
                    if (info.getGatt().getDevice()
                            .getName().equals(name))
                        return info.getGatt();
            } catch (Exception e) {
                showMessage("getGattByName:" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns null for an address not in gattConnMap.
     */
    public BluetoothGatt getGattByAddress(String address) {
        if (!gattConnMap.containsKey(address)) return null;
        return gattConnMap.get(address).getGatt();
    }

    public boolean sendCalibration() {
        // Returns true only if the calibration service and characteristic exist and the write was
        // queued. false doesn't say which of these failed.
        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        boolean status = false;
        BluetoothGattService calibrationService = gatt.getService(CALIBRATION_SERVICE_UUID);
        if (calibrationService != null) {
            BluetoothGattCharacteristic setCalibrationChar =
                    calibrationService.getCharacteristic(CALIBRATION_SET_CHAR_UUID);
            if (setCalibrationChar != null) {
                setCalibrationChar.setValue(CALIBRATION_COMMAND);
                status = writeCharacteristic(setCalibrationChar);
                Log.d(TAG, "write Calibration - status=" + status);
            }
        }
        return status;
    }

    public boolean readCrank() {
        // Returns false in every case, even when the read was queued. The value arrives as
        // ACTION_DATA_CRANK.
        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        BluetoothGattService crankService = gatt.getService(CRANK_SERVICE_UUID);
        if (crankService != null) {
            BluetoothGattCharacteristic getCrankChar =
                    crankService.getCharacteristic(CRANK_GET_SET_CHAR_UUID);
            if (getCrankChar != null) {
                readCharacteristic(getCrankChar);
            }
        }
        return false;
    }

    public boolean sendCrank() {
        // Writes CRANK_COMMAND to the characteristic that readCrank reads. true means only that
        // the write was queued.
        boolean status = false;
        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return status;
        }
        BluetoothGattService crankService = gatt.getService(CRANK_SERVICE_UUID);
        if (crankService != null) {
            BluetoothGattCharacteristic setCrankChar =
                    crankService.getCharacteristic(CRANK_GET_SET_CHAR_UUID);
            if (setCrankChar != null) {
                setCrankChar.setValue(CRANK_COMMAND);
                status = writeCharacteristic(setCrankChar);
                Log.d(TAG, "write Crank - status=" + status);
            }
        }
        return status;
    }

    //Indication onCharacteristicChanged enableCharacteristicNotification
    public boolean sendErgSim(String hex) {
        // Writes caller-supplied hex as raw bytes to the ERG/SIM characteristic. Indications from
        // that characteristic, enabled in enableErgSimIndication, arrive as ACTION_DATA_ERG_SIM.
        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        boolean status = false;
        if (hex == null) return status;
        // Each pair of hex digits makes one byte, so "0A1F" gives {0x0A, 0x1F}. The length is
        // halved, rounding down, so for "0A1" the lone last digit throws on substring, the
        // exception is swallowed, and the result is {0x0A}. A pair that isn't hex likewise leaves
        // its byte at 0.
        byte[] ergSim = new byte[hex.length() >> 1];

        for (int index = 0; index < hex.length(); index += 2) {
            try {
                // 取出兩個字元
                String subStr = hex.substring(index, index + 2);
                // 轉成整數
                int data = Integer.parseInt(subStr, 16);
                // index >> 1 maps a character offset to a byte offset: offsets 0, 2 and 4 fill
                // bytes 0, 1 and 2.
                ergSim[index >> 1] = (byte) data;
            } catch (Exception e) {
            }
        }
        BluetoothGattService ergSimService = gatt.getService(ERGSIM_SERVICE_UUID);
        if (ergSimService != null) {
            BluetoothGattCharacteristic ergSimChar =
                    ergSimService.getCharacteristic(ERGSIM_CHAR_UUID);
            if (ergSimChar != null) {
                ergSimChar.setValue(ergSim);
                status = writeCharacteristic(ergSimChar);
                Log.d(TAG, "write ERG_SIM - status=" + status);
            }
        }
        return status;
    }

    public boolean sendSpindown(String hex) {
        // Uses the same hex decoding as sendErgSim, but the bytes go to the PWM characteristic
        // that sendPwm and getPwm also write.
        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        boolean status = false;
        if (hex == null) return status;
        byte[] spindown = new byte[hex.length() >> 1];

        for (int index = 0; index < hex.length(); index += 2) {
            try {
                // 取出兩個字元
                String subStr = hex.substring(index, index + 2);
                // 轉成整數
                int data = Integer.parseInt(subStr, 16);
                spindown[index >> 1] = (byte) data;
            } catch (Exception e) {
            }
        }
        BluetoothGattService pwmService = gatt.getService(PWM_SERVICE_UUID);
        if (pwmService != null) {
            BluetoothGattCharacteristic setPwmChar =
                    pwmService.getCharacteristic(PWM_CHAR_UUID);
            if (setPwmChar != null) {
                setPwmChar.setValue(spindown);
                status = writeCharacteristic(setPwmChar);
                Log.d(TAG, "write Spindown - status=" + status);
            }
        }
        return status;
    }

    public void readCalibration() {
        // Queues a read of the calibration value, which comes back as ACTION_DATA_CALIBRATION.
        // Nothing is returned, so a missing service or characteristic goes unreported.
        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        BluetoothGattService calibrationService = gatt.getService(CALIBRATION_SERVICE_UUID);
        if (calibrationService != null) {
            BluetoothGattCharacteristic getCalibrationChar =
                    calibrationService.getCharacteristic(CALIBRATION_GET_CHAR_UUID);
            if (getCalibrationChar != null) {
                readCharacteristic(getCalibrationChar);
            }
        }
    }

    public void setCalibrationNotification(boolean b) {
        // b turns notifications on or off both in the local stack and in the device's CCCD.
        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.d(TAG, "setCalibrationNotification");
        BluetoothGattService calibrationService = gatt.getService(CALIBRATION_SERVICE_UUID);
        if (calibrationService == null) {
            showMessage("Calibration Service not found!");
            return;
        }
        BluetoothGattCharacteristic calibrationChar =
                calibrationService.getCharacteristic(CALIBRATION_GET_CHAR_UUID);
        if (calibrationChar == null) {
            showMessage("Calibration characteristic not found!");
            return;
        }
        // The local registration changes even if the descriptor lookup below then fails.
        gatt.setCharacteristicNotification(calibrationChar, b);
        BluetoothGattDescriptor descriptor = calibrationChar.getDescriptor(CCCD);
        if (descriptor == null) {
            showMessage("Calibration descriptor not found!");
            return;
        }
        descriptor.setValue(b ?
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Written directly, not through bleOperationQueue, and its result is not checked.
        gatt.writeDescriptor(descriptor);
    }

    public void setCrankNotification(boolean b) {
        // Follows the same steps as setCalibrationNotification for the crank characteristic.
        // Notified values arrive as ACTION_DATA_CRANK.
        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.d(TAG, "setCrankNotification");
        BluetoothGattService crankService = gatt.getService(CRANK_SERVICE_UUID);
        if (crankService == null) {
            showMessage("Crank Service not found!");
            return;
        }
        BluetoothGattCharacteristic getCrankChar =
                crankService.getCharacteristic(CRANK_GET_SET_CHAR_UUID);
        if (getCrankChar == null) {
            showMessage("Crank characteristic not found!");
            return;
        }
        gatt.setCharacteristicNotification(getCrankChar, b);
        BluetoothGattDescriptor descriptor = getCrankChar.getDescriptor(CCCD);
        if (descriptor == null) {
            showMessage("Crank descriptor not found!");
            return;
        }
        descriptor.setValue(b ?
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    //Notified onCharacteristicChanged enableCharacteristicNotification
    public boolean sendPwm(byte value) {
        // Writes a two-byte command: a fixed first byte, then the caller's value. For example,
        // value 0x10 gives {0xA8, 0x10}. true means only that the write was queued.
        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        boolean status = false;
        BluetoothGattService pwmService = gatt.getService(PWM_SERVICE_UUID);
        if (pwmService != null) {
            BluetoothGattCharacteristic setPwmChar =
                    pwmService.getCharacteristic(PWM_CHAR_UUID);
            if (setPwmChar != null) {
                setPwmChar.setValue(new byte[]{(byte) 0xA8, value});
                status = writeCharacteristic(setPwmChar);
                Log.d(TAG, "write Pwm - status=" + status);
            }
        }
        return status;
    }

    public boolean getPwm() {
        // Queues a one-byte write to the PWM characteristic and returns whether it was queued. It
        // reads nothing back itself; values the device sends on PWM_NOTIFY_CHAR_UUID arrive as
        // ACTION_DATA_PWM.
        BluetoothGatt gatt = getGattByType(BLEInfo.BLE_TYPE.CYCLE);
        if (mBluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        boolean status = false;
        BluetoothGattService pwmService = gatt.getService(PWM_SERVICE_UUID);
        if (pwmService != null) {
            BluetoothGattCharacteristic setPwmChar =
                    pwmService.getCharacteristic(PWM_CHAR_UUID);
            if (setPwmChar != null) {
                setPwmChar.setValue(new byte[]{(byte) 0xC8});
                status = writeCharacteristic(setPwmChar);
                Log.d(TAG, "write Pwm - status=" + status);
            }
        }
        return status;
    }

    /**
     * Runs at most one characteristic read or write at a time. processingQueue holds the time the
     * head request was issued, and 0 means idle. The head leaves the queue only in
     * onCharacteristicWrite, in onCharacteristicRead, or when the retries below give up. This
     * method sleeps on the caller's thread, including the GATT callback thread, and holds the
     * service's lock meanwhile, so only one thread issues a request at a time.
     */
    private synchronized void processRequest() {
        // enqueue a new read or write operation if queue is not busy
        long currentTime = new Date().getTime();
        // For example, a request issued at time 10000 keeps the queue busy until 15000. A call at
        // 12000 returns without doing anything, while a call at 15001 reissues the
        // still-unanswered head. With processingQueue at 0 the difference is the whole clock
        // value, so an idle queue always passes.
        if ((currentTime - processingQueue) > 5000) //wait maximun 5 seconds for response
        {
            // Marked busy before issuing, so a call that comes in after this returns but before
            // the callback sees a recent time and does nothing.
            processingQueue = currentTime;
            BleOperation request = bleOperationQueue.peek();
            // An empty queue puts the state back to idle.
            if (request == null) {
                // no more request in queue
                processingQueue = 0;
                return;
            }
            BluetoothGatt gatt = request.bluetoothGatt;
            if (mBluetoothAdapter == null || gatt == null) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                processingQueue = 0;
                return;
            }
            // Each case tries up to five times, sleeping 250 ms before each try. If all five
            // return false, a sixth pause follows, then the head is dropped and the next request
            // is started recursively, about 1.5 s after the first pause.
            switch (request.opType) {
                case READ:
                    boolean readStatus = false;
                    int retry = 0;
                    do {
                        Utils.sleep(250);
                        // retry counts 0 to 4 across the five tries and gives up at 5. This break
                        // leaves the do-while, and the break after the loop leaves the switch.
                        if (retry++ >= 5) {
                            processingQueue = 0;
                            bleOperationQueue.poll();
                            processRequest();
                            break;
                        }
                        // false means the stack refused the request, for example while another
                        // operation is in progress on this gatt. true only means the request was
                        // sent; the answer comes in a callback.
                        readStatus = gatt.readCharacteristic(request.characteristic);
                    } while (!readStatus);
                    break;
                case WRITE:
                    boolean writeStatus = false;
                    retry = 0;
                    do {
                        Utils.sleep(250);
                        if (retry++ >= 5) {
                            processingQueue = 0;
                            bleOperationQueue.poll();
                            processRequest();
                            break;
                        }
                        writeStatus = gatt.writeCharacteristic(request.characteristic);
                    } while (!writeStatus);
                    break;
            }
        }
    }

    /**
     * Chooses whether a queued BleOperation is issued with readCharacteristic or
     * writeCharacteristic.
     */
    public enum OP_TYPE {
        READ, WRITE
    }

    /**
     * The names double as extra keys in ACTION_DATA_DEVICE_INFO broadcasts. The values() order
     * (firmware, hardware, name, type) is the order in which enableCyclingNotification requests
     * them.
     */
    public enum DEV_INFO {
        FIRMWARE_VER, HARDWARE_VER, DEVICE_NAME, DEVICE_TYPE
    }

    /**
     * Pairs a request with the gatt chosen when it was queued, so the request still goes to that
     * gatt if the cycling device changes before it is issued. The characteristic is held by
     * reference, so a write sends whatever value the characteristic holds when processRequest
     * issues it.
     */
    class BleOperation {
        private BluetoothGatt bluetoothGatt;
        private OP_TYPE opType;
        private BluetoothGattCharacteristic characteristic;

        BleOperation(BluetoothGatt bluetoothGatt,
                     OP_TYPE opType,
                     BluetoothGattCharacteristic characteristic) {
            this.bluetoothGatt = bluetoothGatt;
            this.opType = opType;
            this.characteristic = characteristic;
        }
    }
}
