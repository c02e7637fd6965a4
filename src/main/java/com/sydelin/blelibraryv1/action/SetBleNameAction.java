/*
 * Renames one BLE device by sending SET_BLE_NAME and blocking until the reply, sharing the
 * volatile isOk, finish and send_time fields between the spinning caller and the listener
 * registered in the constructor. A success reply sends a success beep and sets finish; a failed
 * one sends a failure beep and clears isOk.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;

public class SetBleNameAction {
    private String mac;

    private String name;

    private volatile boolean isOk;
    private volatile boolean finish;

    /**
     * Milliseconds since the last reported write; the 1500 ms limit in setName counts from here.
     */
    private volatile long send_time;

    private String result;

    private OnBleDataListener mOnBleDataListener = new OnBleDataListener() {
        @Override
        public void receive(String macstr, BleDataClass data) {
            if (null != data) {
                receiveData(data);
            }
        }

        @Override
        public void write(String mac, BleDataClass data) {
            send_time = System.nanoTime() / 1000000;
        }

        @Override
        public void timeout(String mac) {

        }
    };

    public SetBleNameAction(String mac, String name) {
        this.name = name;
        this.finish = false;
        this.mac = mac;
        this.isOk = false;
        BleManagerV1.getInstance().setOnBleDataListener(mac, mOnBleDataListener);
    }

    private void receiveData(BleDataClass bleDataClass) {
        CommandEnum command = CommandEnum.fromInteger(bleDataClass.getCmd());
        if (null == command) return;
        switch (command) {
            case SET_TIME:
                // Only a SET_TIME reply with data exactly {0} while isOk holds sends the name;
                // setName itself never sends SET_TIME, so this branch runs only if such a reply
                // arrives anyway.
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_BLE_NAME, name));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_BLE_NAME:
                // A reply whose data is anything but a single 0 byte, or any reply after isOk is
                // cleared, takes the failure branch.
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
                    this.finish = true;
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spins without sleeping until the SET_BLE_NAME reply, a failed reply, or 1500 ms without a
     * write; returns true only on a success reply.
     */
    public boolean setName() {
        isOk = true;
        finish = false;
        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_BLE_NAME, name));
        send_time = System.nanoTime() / 1000000;
        while (isOk && !finish) {
            long send_now = System.nanoTime() / 1000000;
            // Example: a write at 0 ms and no further write callback gives isOk = false at the
            // first check past 1500 ms, with result set to "timeout".
            if (1500 < ((send_now - send_time))) {
                isOk = false;
                this.result = "timeout";
            }
        }
        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }
}
