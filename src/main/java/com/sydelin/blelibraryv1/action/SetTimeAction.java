/*
 * Sends SET_TIME to one lock and blocks the calling thread until the lock replies with a single
 * zero byte, the reply is rejected, or 1500 ms pass since the last write or write acknowledgement.
 * It uses the same pattern as the key programming action, with volatile flags shared between the
 * waiting thread and the Bluetooth callback.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;

public class SetTimeAction {

    private volatile boolean isOk, finish;
    private String mac;
    private volatile long send_time;

    private OnBleDataListener mOnBleDataListener = new OnBleDataListener() {
        @Override
        public void receive(String mac, BleDataClass bleDataClass) {
            if (null != bleDataClass) {
                receiveData(bleDataClass);
            }
        }

        @Override
        public void write(String mac, BleDataClass bleDataClass) {
            // Restarts the timeout window when the lock's write is acknowledged.
            send_time = (System.nanoTime() / 1000000);
        }

        @Override
        public void timeout(String mac) {
        }
    };

    public SetTimeAction(String mac) {
        finish = false;
        this.mac = mac;
        isOk = false;
        BleManagerV1.getInstance().setOnBleDataListener(mac, mOnBleDataListener);
    }

    private void receiveData(BleDataClass bleDataClass) {
        CommandEnum commandEnum = CommandEnum.fromInteger(bleDataClass.getCmd());
        if (null == commandEnum) return;
        switch (commandEnum) {
            case SET_TIME:
                // Success needs isOk still true and a payload of exactly one zero byte; otherwise
                // a failure beep is sent and the wait ends with false.
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    finish = true;
                } else {
                    BleManagerV1.getInstance().write(mac,
                            CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
        }
    }

    public boolean setTime() {
        isOk = true;
        finish = false;

        BleManagerV1.getInstance().write(mac,
                CommandEnum.toCommandBytes(CommandEnum.SET_TIME, null));

        send_time = (System.nanoTime() / 1000000);

        // Spins without sleeping until finish is set, isOk is cleared, or the 1500 ms limit
        // passes.
        while (isOk && !finish) {
            long time = (System.nanoTime() / 1000000);
            if (1500 < time - send_time) {
                isOk = false;
            }
        }
        return isOk;
    }
}
