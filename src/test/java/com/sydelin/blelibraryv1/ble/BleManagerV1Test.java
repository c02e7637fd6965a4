package com.sydelin.blelibraryv1.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.standin.StandInLock;
import com.sydelin.utils.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleManagerV1Test {
    private static final String MAC = "A4:C1:38:00:00:02";
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Application app = RuntimeEnvironment.getApplication();
    private final BleManagerV1 manager = BleManagerV1.getInstance();

    private final BleMangerV1Callback callback = new BleMangerV1Callback() {
        @Override
        public void bluetoothService(boolean connected) {
            calls.add("service " + connected);
        }

        @Override
        public void connect(String mac, boolean connected) {
            calls.add("connect " + mac + " " + connected);
        }

        @Override
        public void write(String mac, BleDataClass data) {
            calls.add("write " + HexUtil.encodeHexStr(data.toBytes()));
        }

        @Override
        public void receive(String mac, BleDataClass data) {
            calls.add("receive " + HexUtil.encodeHexStr(data.toBytes()));
        }

        @Override
        public void timeout(String mac) {
            calls.add("timeout " + mac);
        }

        @Override
        public void rssi(String mac, int rssi) {
            calls.add("rssi " + rssi);
        }
    };

    private void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_TURNING_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsBluetoothWhileResumed() {
        manager.init(app, callback);
        manager.onResume();
        bluetooth(true);
        bluetooth(false);
        manager.onPause();
        bluetooth(true);
        assertEquals(List.of("service true", "service false"), calls);
    }

    @Test
    public void drivesALinkThroughItsCallback() {
        StandInLock lock = new StandInLock(MAC, 17, null);
        BluetoothAdapter.getDefaultAdapter().enable();
        manager.init(app, callback);
        manager.connect(MAC);
        manager.write(MAC, new BleDataClass((byte) 0x16, null));
        // a lock does not know GET_KEY_INFO: it answers with command 0xFF
        manager.write(MAC, new BleDataClass((byte) 0x25, null));
        lock.rssi(-60);
        lock.drop();
        assertEquals(List.of("connect " + MAC + " true",
                "write 16", "receive 1611000000",
                "write 25", "timeout " + MAC, "receive FF25",
                "rssi -60", "connect " + MAC + " false"), calls);
    }
}
