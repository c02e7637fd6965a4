/*
 * Initialises a key in two steps: SET_TIME, then SET_KEY_SYSTEM_CODE with the supplied code once
 * the key reports success, ending with a success beep. Each reply is a single status byte where
 * 0x00 means accepted. Any other value or a malformed reply sends a failure beep and clears isOk.
 * initKey writes the first command and polls the volatile flags until finish, failure or a 1500 ms
 * gap since the last write, then registers a null listener for the MAC.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;
import com.sydelin.blelibraryv1.data.KeySystemCode;

public class InitKeyAction {
    private String  mac;
    private volatile boolean isOk;
    private volatile boolean finish;
    private volatile long send_time;

    private int mKeyCode;
    private KeySystemCode mKeySystemCode;

    private String result;

    public InitKeyAction(String mac, KeySystemCode keySystemCode) {
        mKeySystemCode = keySystemCode;
        finish = false;
        this.mac = mac;
        // isOk starts true here, unlike the other actions, so replies that arrive before initKey
        // runs are already processed.
        isOk = true;
        BleManagerV1.getInstance().setOnBleDataListener(mac, mOnBleDataListener);
    }

    private OnBleDataListener mOnBleDataListener = new OnBleDataListener() {
        @Override
        public void receive(String mac, BleDataClass bleData) {
            if (null != bleData) {
                receiveData(bleData);
            }
        }

        @Override
        public void write(String mac, BleDataClass bleData) {
            send_time = System.nanoTime()/1000000;
        }

        @Override
        public void timeout(String mac) {
        }
    };

    private void receiveData(BleDataClass bleData) {
        CommandEnum cmd = CommandEnum.fromInteger(bleData.getCmd());
        if (null == cmd) return;
        switch (cmd) {
            case SET_TIME:
                // Requires a one-byte status payload; a null or longer payload counts as failure.
                if (isOk && null!=bleData.getData() && 1==bleData.getData().length) {
                    if (0x00 == bleData.getData()[0]) {
                        // The reply to this write comes back as SET_KEY_SYSTEM_CODE and is handled
                        // in the next case.
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_KEY_SYSTEM_CODE, mKeySystemCode));
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                        isOk = false;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_KEY_SYSTEM_CODE:
                if (isOk && null!=bleData.getData() && 1==bleData.getData().length) {
                    if (0x00 == bleData.getData()[0]) {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
                        // This is the only path that sets finish, so initKey returns true only
                        // after both steps succeeded.
                        finish = true;
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                        isOk = false;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
        }
    }

    public boolean initKey() {
        isOk = true;
        finish = false;
        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_TIME, null));
        result = "set time";
        send_time = System.nanoTime()/1000000;

        while (isOk && !finish) {
            long t = System.nanoTime()/1000000;
            // The listener's write callback resets send_time, so the limit applies to each step:
            // two quick steps can take longer than 1500 ms in total.
            if(1500<t-send_time) {
                isOk = false;
                result = "timeout";
            }
        }

        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }
}
