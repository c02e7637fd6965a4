/*
 * Receives BleManagerV1's events: service and connection state, acknowledged writes, unpacked
 * replies, RSSI readings, and a timeout raised when a reply's first byte is 255.
 */
package com.sydelin.blelibraryv1.ble;

import com.sydelin.blebaselib.BleDataClass;

public interface BleMangerV1Callback {
    /**
     * 蓝牙服务状态
     */
    void bluetoothService(boolean connected);

    /**
     * 设备连接状态
     */
    void connect(String mac, boolean connected);

    /**
     * 写消息回调
     */
    void write(String mac, BleDataClass bleDataClass);

    /**
     * 收到消息回调
     */
    void receive(String mac, BleDataClass data);

    void timeout(String mac);

    void rssi(String mac, int rssi);
}
