/*
 * Changes a lock's system code through one key in three steps: SET_TIME, then SET_KEY_SYSTEM_CODE
 * with the code passed first to the constructor, then SET_LOCK_SYSTEM_CODE with the code passed
 * second. setLockSystemCode sends SET_TIME and spins on the volatile isOk and finish flags.
 * receiveData, reached through the listener registered in the constructor, sends each next command
 * on a reply of exactly one 0 byte; otherwise it sends a failure beep and clears isOk.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;
import com.sydelin.blelibraryv1.data.KeySystemCode;

public class SetLockSystemCodeAction {
    private String mac;

    /**
     * Sent in the last step, with SET_LOCK_SYSTEM_CODE.
     */
    private KeySystemCode mKeySystemCode;
    /**
     * Sent to the key with SET_KEY_SYSTEM_CODE before the lock is changed.
     */
    private KeySystemCode oKeySystemCode;

    private volatile boolean isOk;
    private volatile boolean finish;

    /**
     * Reset by each write callback; the 1500 ms limit counts from the latest write.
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

    public SetLockSystemCodeAction(String mac, KeySystemCode oKeySystemCode, KeySystemCode keySystemCode) {
        this.mKeySystemCode = keySystemCode;
        this.oKeySystemCode = oKeySystemCode;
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
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_KEY_SYSTEM_CODE, oKeySystemCode));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_KEY_SYSTEM_CODE:
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_LOCK_SYSTEM_CODE, mKeySystemCode));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_LOCK_SYSTEM_CODE:
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
                    // isOk is already true on this path; setting it again keeps the success
                    // return.
                    this.isOk = true;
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
     * Returns true only after SET_LOCK_SYSTEM_CODE succeeds; a failed reply or 1500 ms with no
     * write returns false, and the timeout case also sets result to "timeout".
     */
    public boolean setLockSystemCode() {
        isOk = true;
        finish = false;
        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_TIME, null));
        send_time = System.nanoTime() / 1000000;
        while (isOk && !finish) {
            long send_now = System.nanoTime() / 1000000;
            if (1500 < ((send_now - send_time))) {
                isOk = false;
                this.result = "timeout";
            }
        }
        // The listener for mac is set to null on every exit.
        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }

    @Override
    public String toString() {
        // An empty string after success; otherwise result, which stays null if the run failed on a
        // reply rather than timing out.
        if (!isOk) {
            return result;
        }
        return "";
    }

    public String getResult() {
        return result;
    }
}
