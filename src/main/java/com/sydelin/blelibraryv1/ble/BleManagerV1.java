/*
 * Process-wide entry point to the Bluetooth lock layer: it wraps a BluetoothLeControl, frames
 * outgoing commands through BleJniV1.pack and unframes incoming bytes through unpack. Bluetooth
 * events arrive on mBleControlCallback and are forwarded to the app callback given to init and to
 * the per-mac action listener, if one is set. init must run before the other methods, because it
 * creates the control and both maps. Callers of write and the Bluetooth callbacks both touch these
 * maps.
 */
package com.sydelin.blelibraryv1.ble;

import android.content.Context;
import android.util.Log;

import com.sydelin.blebaselib.BleControlCallback;
import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blebaselib.BluetoothLeControl;
import com.sydelin.blelibraryv1.action.OnBleDataListener;
import com.sydelin.utils.HexUtil;
import com.welrevel.blelibraryv1.jni.BleJniV1;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BleManagerV1 {
    private final String TAG = getClass().getSimpleName();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile BleManagerV1 instance = null;
    private WeakReference<Context> reference;
    // Ble
    private BluetoothLeControl mLeControl;
    private BleMangerV1Callback mBleMangerV1Callback;
    // mac -> last data written
    private Map<String, BleDataClass> mBleMap;
    /**
     * Holds one action listener per mac; a put replaces the previous one, and a null value stops
     * delivery.
     */
    private Map<String, OnBleDataListener> mOnBleDataListenerHashMap;
    private static long TIME_OUT = 500L;


    public static BleManagerV1 getInstance() {
        if (instance == null) {
            synchronized (BleManagerV1.class) {
                if (instance == null) {
                    instance = new BleManagerV1();
                }
            }
        }
        return instance;
    }

    /**
     * ble callback
     */
    private BleControlCallback mBleControlCallback = new BleControlCallback() {
        @Override
        public void onServiceConnected() {
            Log.d(TAG, "onServiceConnected");
            mBleMangerV1Callback.bluetoothService(true);
        }

        @Override
        public void onServiceDisconnected() {
            Log.d(TAG, "onServiceDisconnected");
            mBleMangerV1Callback.bluetoothService(false);
        }

        @Override
        public void onConnected(String mac) {
            Log.d(TAG, "onConnected-->" + mac);
        }

        @Override
        public void onDisconnect(String mac) {
            Log.d(TAG, "onDisconnect-->" + mac);
            mBleMangerV1Callback.connect(mac, false);
            // Dropping the entry means onWrite reports nothing for this lock until it is written
            // to again.
            mBleMap.remove(mac);
        }

        @Override
        public void onDisplayGattServices(String mac, boolean state) {
            Log.d(TAG, "DisplayGattServices-->" + mac + ":" + state);
            if (state) {
                mBleMangerV1Callback.connect(mac, true);
                // The lock is reported connected only after its services are discovered; the null
                // entry marks it connected with nothing written yet.
                mBleMap.put(mac, null);
            }
        }

        @Override
        public void onReceive(String mac, byte[] data) {
            Log.i(TAG, "receive-->" + mac + ":" + HexUtil.encodeHexStr(data));
            receiveData(mac, data);
        }

        @Override
        public void onWrite(String mac, byte[] data) {
            Log.i(TAG, "write-->" + mac + ":" + HexUtil.encodeHexStr(data));
            // Write acknowledgements are reported with the last BleDataClass passed to write for
            // this mac, not the raw bytes; with no prior write nothing is reported.
            if (null != mBleMap.get(mac)) {
                mBleMangerV1Callback.write(mac, mBleMap.get(mac));
                // write call back
                if (mOnBleDataListenerHashMap.containsKey(mac) && mOnBleDataListenerHashMap.get(mac) != null) {
                    mOnBleDataListenerHashMap.get(mac).write(mac, mBleMap.get(mac));
                }
            }
        }

        @Override
        public void onReadRssi(String mac, int rssi) {
            Log.d(TAG, "rssi-->" + mac + ":" + rssi);
            mBleMangerV1Callback.rssi(mac, rssi);
            if (mOnBleDataListenerHashMap.containsKey(mac) && mOnBleDataListenerHashMap.get(mac) != null) {
                // RSSI readings are passed to the action listener as its timeout event.
                mOnBleDataListenerHashMap.get(mac).timeout(mac);
            }
        }
    };

    /**
     * ble init
     */
    public void init(Context context, BleMangerV1Callback bleMangerV1Callback) {
        reference = new WeakReference<>(context);
        mBleMangerV1Callback = bleMangerV1Callback;
        // The context is taken from the weak reference right away, while the caller still holds
        // it.
        mLeControl = new BluetoothLeControl(reference.get(), mBleControlCallback);
        // Both maps are used from the caller's thread and from the Bluetooth callbacks.
        mBleMap = Collections.synchronizedMap(new HashMap<>());
        mOnBleDataListenerHashMap = Collections.synchronizedMap(new HashMap<>());
    }


    /**
     * ble onResume
     */
    public void onResume() {
        if (null != mLeControl) {
            mLeControl.onResume();
        }
    }

    /**
     * ble onPause
     */
    public void onPause() {
        if (null != mLeControl) {
            mLeControl.onPause();
        }
    }

    /**
     * ble onDestroy
     */
    public void onDestroy() {
        if (null != mLeControl) {
            mLeControl.onDestroy();
        }
        mBleMap.clear();
    }

    /**
     * connect ble
     */
    public boolean connect(String mac) {
        if (null != mLeControl) {
            return mLeControl.connect(mac);
        }
        return false;
    }

    /**
     * stop ble connect
     */
    public boolean disconnect(String mac) {
        if (null != mLeControl) {
            return mLeControl.disconnect(mac);
        }
        return false;
    }

    /**
     * write data; false when it could not be handed to the device
     */
    public boolean write(String mac, BleDataClass bleDataClass) {
        // Without init, or with no data, nothing is sent and false is returned.
        if (null == mLeControl || null == bleDataClass) {
            return false;
        }
        // Stored before sending so the onWrite acknowledgement can report which command went out.
        mBleMap.put(mac, bleDataClass);
        return sendData(mac, bleDataClass);
    }

    /**
     * send data
     */
    private boolean sendData(String mac, BleDataClass bleDataClass) {
        byte[] buf = new byte[30];
        byte[] in = bleDataClass.toBytes();
        // pack writes the framed bytes into buf and returns how many it used; only that many are
        // copied out.
        int len = BleJniV1.getInstance().pack(in, in.length, buf);
        byte[] out = new byte[len];
        System.arraycopy(buf, 0, out, 0, len);
        return mLeControl.write(mac, out);
    }

    /**
     * receive data
     */
    private void receiveData(String mac, byte[] data) {
        byte[] buf = new byte[20];
        int len = BleJniV1.getInstance().unpack(data, data.length, buf);

        // At least two bytes are needed, the first being the command and the rest the payload, so
        // an unpacked length of 3 gives a command byte plus a 2-byte payload.
        if (null != buf && 1 < len) {
            // A first byte of 255 also raises the app timeout callback, but the data is still
            // delivered below.
            if (buf[0] == (byte) 255) {
                mBleMangerV1Callback.timeout(mac);
            }
            byte[] out_data = new byte[len - 1];
            System.arraycopy(buf, 1, out_data, 0, len - 1);
            BleDataClass bleDataClass = new BleDataClass(buf[0], out_data);
            mBleMangerV1Callback.receive(mac, bleDataClass);
            if (mOnBleDataListenerHashMap.containsKey(mac) && mOnBleDataListenerHashMap.get(mac) != null) {
                mOnBleDataListenerHashMap.get(mac).receive(mac, bleDataClass);
            }
        }
    }

    /**
     * set lock action callback
     */
    public void setOnBleDataListener(String mac, OnBleDataListener onBleDataListener) {
        mOnBleDataListenerHashMap.put(mac, onBleDataListener);
    }


}
