/*
 * Writes a system code to one key in two steps, SET_TIME then SET_KEY_SYSTEM_CODE, each sent only
 * after the previous reply reports success. setKeySystemCode sends the first command and spins.
 * Meanwhile the listener registered in the constructor feeds replies to receiveData, which sends
 * the next command, sets finish, or clears isOk through the volatile fields both sides share.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;
import com.sydelin.blelibraryv1.data.KeySystemCode;

public class SetKeySystemCodeAction {
    private String mac;

    private KeySystemCode mKeySystemCode;
    private int mKeyCode;

    private volatile boolean isOk;
    private volatile boolean finish;

    /**
     * Reset by the write callback, so the timeout in setKeySystemCode counts from the latest
     * write.
     */
    private volatile long send_time;

    /**
     * Set only to "timeout" by setKeySystemCode; failed replies leave it as it was.
     */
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

    public SetKeySystemCodeAction(String mac, int keyCode, KeySystemCode keySystemCode) {
        this.mKeyCode = keyCode;
        this.mKeySystemCode = keySystemCode;
        this.finish = false;
        this.mac = mac;
        this.isOk = false;
        BleManagerV1.getInstance().setOnBleDataListener(mac, mOnBleDataListener);
    }

    private void receiveData(BleDataClass bleDataClass) {
        CommandEnum command = CommandEnum.fromInteger(bleDataClass.getCmd());
        // Unknown command bytes are ignored and leave the wait running.
        if (null == command) return;
        switch (command) {
            case SET_TIME:
                // Success is data of exactly one byte equal to 0; anything else, or a reply after
                // isOk is cleared, sends a failure beep and ends the wait with false.
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_KEY_SYSTEM_CODE, mKeySystemCode));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_KEY_SYSTEM_CODE:
                // A good reply here is the final step: success beep and finish = true, while isOk
                // stays true and becomes the return value.
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
                    finish = true;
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
     * Blocks the calling thread while isOk is true and finish is false. It ends when the key
     * confirms the code, a reply clears isOk, or 1500 ms pass with no write, and "timeout" is
     * recorded in result only in the last case.
     */
    public boolean setKeySystemCode() {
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
        // Clears this device's listener by setting it to null, on success and on failure alike.
        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }

    public String getResult() {
        return result;
    }
}
