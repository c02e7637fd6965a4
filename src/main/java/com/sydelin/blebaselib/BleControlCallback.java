package com.sydelin.blebaselib;

/**
 * What BluetoothLeControl reports: Bluetooth itself, and each device's link by its address.
 */
public interface BleControlCallback {
    void onServiceConnected();

    void onServiceDisconnected();

    void onConnected(String mac);

    void onDisconnect(String mac);

    void onDisplayGattServices(String mac, boolean state);

    void onReceive(String mac, byte[] data);

    void onWrite(String mac, byte[] data);

    void onReadRssi(String mac, int rssi);
}
