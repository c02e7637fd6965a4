/*
 * Stand-in for a key's or a lock's BLE side, for the tests and the example under Robolectric:
 * not the devices' firmware. It attaches to the Bluetooth address through Robolectric's shadows,
 * offers the SDK's service, decodes each frame the app writes with BleJniV1 and answers from its
 * own state.
 */
package com.sydelin.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;

import com.sydelin.blebaselib.BluetoothLeControl;
import com.welrevel.blelibraryv1.jni.BleJniV1;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class StandInDevice {
    // command bytes, as the devices know them
    static final byte OPEN = 0x10, SET_TIME = 0x11, REPORT_EVENT = 0x12, LOCK_PARAM = 0x14, SET_LOCK_ID = 0x15,
            GET_LOCK_ID = 0x16, SET_KEY_SYSTEM_CODE = 0x17, CLEAN_KEY_EVENT = 0x18, GET_LOCK_STATUS = 0x19,
            GET_VERSION = 0x20, SET_LOCK_SYSTEM_CODE = 0x21, GET_KEY_EVENT_COUNT = 0x22, GET_KEY_EVENT = 0x23,
            GET_KEY_MAC = 0x24, GET_KEY_INFO = 0x25, KEY_BEEP = 0x26, GET_KEY_TIME = 0x29, KEY_OPEN = 0x2A,
            KEY_OFFLINE_OPEN = 0x2B, SET_KEY_ID = 0x2C, GET_BATTERY = 0x2D, CLEAN_KEY_OFFLINE = 0x2E,
            SET_OFFLINE_OPEN_COUNT = 0x2F, PRO_KEY = 0x30, SET_BLE_NAME = 0x31;
    static final byte ACCEPTED = 0x00, REFUSED = 0x01, UNKNOWN = (byte) 0xFF;

    public final String mac;
    public String version;
    public String name;
    /** Each entry is one event: 12 bytes for a key, the 8-byte report for a lock. */
    public final List<byte[]> events = new ArrayList<>();
    /**
     * How long the device takes to link and to answer, in ms. Above 0 it does both on its own
     * thread, as a phone's Bluetooth stack calls back; 0 does them at once on the calling thread.
     */
    public long lag;
    /** The device refuses links while this is set. */
    public boolean refuse;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "stand-in radio");
        thread.setDaemon(true);
        return thread;
    });
    private long clockOffset;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    StandInDevice(String mac, String version) {
        this.mac = mac;
        this.version = version;
        this.name = version;
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).setGattConnectionInterceptor(this::attach);
    }

    /** Answers one frame, command and payload: here what a key and a lock both know. */
    void handle(byte cmd, byte[] data) {
        switch (cmd) {
            case SET_TIME:
                setTime(data);
                break;
            case GET_VERSION:
                send(cmd, version.getBytes());
                break;
            case CLEAN_KEY_EVENT:
                events.clear();
                send(cmd, ACCEPTED);
                break;
            case SET_BLE_NAME:
                name = new String(data);
                send(cmd, ACCEPTED);
                break;
            default:
                // a command this device does not know
                send(UNKNOWN, cmd);
                break;
        }
    }

    public synchronized Date clock() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    public synchronized void setClock(Date date) {
        clockOffset = date.getTime() - System.currentTimeMillis();
    }

    public boolean isLinked() {
        return null != gatt && shadowOf(gatt).isConnected();
    }

    /** The device ends the link from its side: writes fail at once, the app hears of it after the lag. */
    public void drop() {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        later(() -> shadow.notifyDisconnection(mac));
    }

    /** A signal strength reading of the link reaches the app. */
    public void rssi(int rssi) {
        app.onReadRemoteRssi(gatt, rssi, BluetoothGatt.GATT_SUCCESS);
    }

    private void attach(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(BluetoothLeControl.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothLeControl.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(BluetoothLeControl.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue();
                appCallback.onCharacteristicWrite(g, c, status);
                receive(frame);
            }
        });
        gatt = newGatt;
        app = appCallback;
        later(() -> {
            if (refuse) {
                // a link that never came up: GATT_ERROR, 133
                app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                shadow.notifyConnection(mac);
            }
        });
    }

    /** Runs the device's next step after the lag, on its own thread, or at once. */
    private void later(Runnable step) {
        if (0 < lag) {
            radio.schedule(step, lag, TimeUnit.MILLISECONDS);
        } else {
            step.run();
        }
    }

    private synchronized void receive(byte[] frame) {
        byte[] buf = new byte[32];
        int len = BleJniV1.getInstance().unpack(frame, frame.length, buf);
        if (0 < len) {
            handle(buf[0], Arrays.copyOfRange(buf, 1, len));
        }
    }

    /** Sends one frame to the app, while a link is up. */
    void send(byte cmd, byte... data) {
        byte[] in = new byte[data.length + 1];
        in[0] = cmd;
        System.arraycopy(data, 0, in, 1, data.length);
        byte[] out = new byte[64];
        byte[] frame = Arrays.copyOf(out, BleJniV1.getInstance().pack(in, in.length, out));
        later(() -> {
            if (isLinked()) {
                app.onCharacteristicChanged(gatt, notify, frame);
            }
        });
    }

    /** GET_LOCK_ID's answer: the id in bytes 0-1. */
    void sendLockId(int lockId) {
        byte[] id = bytes16(lockId);
        send(GET_LOCK_ID, id[0], id[1], (byte) 0, (byte) 0);
    }

    /** REPORT_EVENT's payload: lock id in 0-1, user id in 2-3, dd HH mm of the clock in 4-6, result in 7. */
    byte[] report(int lockId, int userId, byte result) {
        byte[] report = new byte[8];
        System.arraycopy(bytes16(lockId), 0, report, 0, 2);
        System.arraycopy(bytes16(userId), 0, report, 2, 2);
        System.arraycopy(clockBcd(), 1, report, 4, 3);
        report[7] = result;
        return report;
    }

    /** SET_TIME: yy MM dd weekday HH mm ss, in BCD. */
    private void setTime(byte[] data) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2000 + bcd(data[0]), bcd(data[1]) - 1, bcd(data[2]), bcd(data[4]), bcd(data[5]), bcd(data[6]));
        setClock(cal.getTime());
        send(SET_TIME, ACCEPTED);
    }

    /** A 5-byte BCD time, yy MM dd HH mm, at off. */
    static Date time5(byte[] data, int off) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2000 + bcd(data[off]), bcd(data[off + 1]) - 1, bcd(data[off + 2]), bcd(data[off + 3]), bcd(data[off + 4]));
        return cal.getTime();
    }

    /** The clock as BCD: yy MM dd HH mm ss. */
    byte[] clockBcd() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(clock());
        int[] fields = {cal.get(Calendar.YEAR) % 100, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)};
        byte[] out = new byte[fields.length];
        for (int i = 0; i < fields.length; i++) {
            out[i] = (byte) (fields[i] / 10 * 16 + fields[i] % 10);
        }
        return out;
    }

    static int bcd(byte b) {
        return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
    }

    static int int16(byte[] data, int off) {
        return (data[off] & 0xFF) | (data[off + 1] & 0xFF) << 8;
    }

    static byte[] bytes16(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }
}
