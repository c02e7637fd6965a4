package com.sydelin.blebaselib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Android's BLE GATT client, one link per device address. A device offers SERVICE_UUID with a
 * write characteristic (WRITE_UUID) for frames to it and a notify one (NOTIFY_UUID) for its
 * replies.
 */
public class BluetoothLeControl {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long RSSI_PERIOD = 2000L;

    private final Context mContext;
    private final BleControlCallback mCallback;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Links that are up or coming up. A link leaves the map when it is given up here, so only a
    // link that drops on its own is reported through onDisconnect.
    private final Map<String, BluetoothGatt> mGattMap = new ConcurrentHashMap<>();
    private boolean mWatching;

    public BluetoothLeControl(Context context, BleControlCallback callback) {
        mContext = context;
        mCallback = callback;
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (BluetoothAdapter.STATE_ON == state) {
                mCallback.onServiceConnected();
            } else if (BluetoothAdapter.STATE_TURNING_OFF == state) {
                mCallback.onServiceDisconnected();
            }
        }
    };

    private final Runnable mRssiTask = new Runnable() {
        @Override
        public void run() {
            for (BluetoothGatt gatt : mGattMap.values()) {
                gatt.readRemoteRssi();
            }
            if (!mGattMap.isEmpty()) {
                mHandler.postDelayed(this, RSSI_PERIOD);
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String mac = gatt.getDevice().getAddress();
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                mGattMap.put(mac, gatt);
                mCallback.onConnected(mac);
                gatt.discoverServices();
            } else if (BluetoothProfile.STATE_DISCONNECTED == newState && mGattMap.remove(mac, gatt)) {
                gatt.close();
                mCallback.onDisconnect(mac);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify = null == service ? null : service.getCharacteristic(NOTIFY_UUID);
            boolean state = BluetoothGatt.GATT_SUCCESS == status && null != notify
                    && null != service.getCharacteristic(WRITE_UUID)
                    && gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = state ? notify.getDescriptor(CONFIG_UUID) : null;
            if (null != descriptor) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            if (state) {
                mHandler.removeCallbacks(mRssiTask);
                mHandler.postDelayed(mRssiTask, RSSI_PERIOD);
            }
            mCallback.onDisplayGattServices(gatt.getDevice().getAddress(), state);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallback.onReceive(gatt.getDevice().getAddress(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            mCallback.onReceive(gatt.getDevice().getAddress(), value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (BluetoothGatt.GATT_SUCCESS == status) {
                mCallback.onWrite(gatt.getDevice().getAddress(), characteristic.getValue());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (BluetoothGatt.GATT_SUCCESS == status) {
                mCallback.onReadRssi(gatt.getDevice().getAddress(), rssi);
            }
        }
    };

    /**
     * Reports Bluetooth being on now, then each time it comes on or goes off, until onPause.
     */
    public void onResume() {
        if (!mWatching) {
            mContext.registerReceiver(mStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            mWatching = true;
        }
        if (null != mAdapter && mAdapter.isEnabled()) {
            mCallback.onServiceConnected();
        }
    }

    public void onPause() {
        if (mWatching) {
            mContext.unregisterReceiver(mStateReceiver);
            mWatching = false;
        }
    }

    public void onDestroy() {
        onPause();
        for (String mac : mGattMap.keySet()) {
            disconnect(mac);
        }
        mHandler.removeCallbacks(mRssiTask);
    }

    /**
     * Opens a link; the result comes through the callback. False when Bluetooth is off.
     */
    public boolean connect(String mac) {
        if (null == mAdapter || !mAdapter.isEnabled()) {
            return false;
        }
        BluetoothGatt gatt = mAdapter.getRemoteDevice(mac).connectGatt(mContext, false, mGattCallback);
        if (null == gatt) {
            return false;
        }
        mGattMap.putIfAbsent(mac, gatt);
        return true;
    }

    public boolean disconnect(String mac) {
        BluetoothGatt gatt = mGattMap.remove(mac);
        if (null == gatt) {
            return false;
        }
        gatt.disconnect();
        gatt.close();
        return true;
    }

    /**
     * Writes one frame to the device's write characteristic.
     */
    public boolean write(String mac, byte[] data) {
        BluetoothGatt gatt = mGattMap.get(mac);
        BluetoothGattService service = null == gatt ? null : gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = null == service ? null : service.getCharacteristic(WRITE_UUID);
        if (null == characteristic) {
            return false;
        }
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }
}
