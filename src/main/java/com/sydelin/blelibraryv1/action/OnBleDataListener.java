/*
 * Callbacks an action registers per device address to hear of received frames, writes and
 * timeouts.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;

public interface OnBleDataListener {
    void receive(String macstr, BleDataClass data);

    void write(String macstr, BleDataClass data);

    void timeout(String macstr);
}
