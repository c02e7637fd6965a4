/*
 * Runs a fixed chain of BLE commands against one key, addressed by mac, that ends in an online
 * open, and blocks the caller until the chain ends. setKeyOnlineOpen sends GET_VERSION and spins.
 * Each reply that reaches receiveData through the listener registered in the constructor sends the
 * next command: SET_TIME, SET_KEY_SYSTEM_CODE, SET_KEY_ID, then KEY_OPEN. The volatile isOk,
 * finish and send_time fields are shared between the spinning caller and the callback side.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blebaselib.DataFormatUtils;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;
import com.sydelin.blelibraryv1.data.KeySystemCode;
import com.sydelin.blelibraryv1.data.OpenKey;

public class KeyOnLineOpenAction {
    private String mac;
    private String firmwareVersion;
    private KeySystemCode mKeySystemCode;
    // Open
    private OpenKey mOpenKey;
    private int mKeyCode;
    /**
     * True only from the start of setKeyOnlineOpen until a failed reply or the timeout clears it;
     * its final value is what setKeyOnlineOpen returns and decides what toString prints.
     */
    private volatile boolean isOk;
    /**
     * Set only by a successful KEY_OPEN reply; together with isOk it ends the wait loop.
     */
    private volatile boolean finish;
    // 计时
    private volatile long send_time;
    /**
     * Names the step in progress or the one that failed; a timeout appends to it, so a stalled
     * time step reads "set time timeout".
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

    public KeyOnLineOpenAction(String mac, KeySystemCode keySystemCode, int keyCode, OpenKey openKey) {
        this.mOpenKey = openKey;
        this.firmwareVersion = "";
        this.finish = false;
        this.mKeyCode = keyCode;
        this.mKeySystemCode = keySystemCode;
        this.mac = mac;
        this.isOk = false;
        BleManagerV1.getInstance().setOnBleDataListener(mac, mOnBleDataListener);
    }

    private void receiveData(BleDataClass bleDataClass) {
        CommandEnum command = CommandEnum.fromInteger(bleDataClass.getCmd());
        // Replies whose command byte maps to no CommandEnum are dropped without changing any
        // state.
        if (null == command) return;
        switch (command) {
            case GET_VERSION:
                if (isOk && null != bleDataClass.getData()) {
                    // Copies bytes up to the first zero: data {'1','.','2',0,'x'} stops with i = 3
                    // and gives "1.2"; with no zero byte the whole array is used.
                    char[] versionChars = new char[bleDataClass.getData().length];
                    int i;
                    for (i = 0; i < bleDataClass.getData().length; i++) {
                        if (0 == bleDataClass.getData()[i]) {
                            break;
                        }
                        versionChars[i] = (char) bleDataClass.getData()[i];
                    }
                    this.firmwareVersion = String.valueOf(versionChars, 0, i);
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_TIME, null));
                    this.result = "set time ";
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    this.result = "get version failed";
                    isOk = false;
                }
                break;
            case SET_TIME:
                // Success means the reply carries exactly one byte equal to 0: data {0} passes,
                // {1}, {0,0} or null fail; the same test guards each later step, and any failure
                // sends a failure beep and clears isOk.
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_KEY_SYSTEM_CODE, mKeySystemCode));
                    this.result = "set system code ";
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    this.result = "set time failed";
                    isOk = false;
                }
                break;
            case SET_KEY_SYSTEM_CODE:
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    // The key code is packed into two bytes by DataFormatUtils.intToByteArray
                    // instead of going through CommandEnum.toCommandBytes.
                    BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.SET_KEY_ID.toByte(), DataFormatUtils.intToByteArray(mKeyCode, 2)));
                    this.result = "clean open ";
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    this.result = "set system code failed";
                    isOk = false;
                }
                break;
            // No shown step writes CLEAN_KEY_OFFLINE, but a successful reply to it still leads to
            // SET_KEY_ID.
            case CLEAN_KEY_OFFLINE:
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.SET_KEY_ID.toByte(), DataFormatUtils.intToByteArray(mKeyCode, 2)));
                    this.result = "set key id";
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    this.result = "clean open failed";
                    isOk = false;
                }
                break;
            case SET_KEY_ID:
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    if (null != mOpenKey) {
                        BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.KEY_OPEN.toByte(), mOpenKey.toOnlineBytes()));
                        this.result = "set open ";
                    } else {
                        // Nothing is written here and the flags stay unchanged, so the loop runs
                        // until the 5000 ms limit and result ends as "open is nulltimeout".
                        this.result = "open is null";
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    this.result = "set key id failed";
                    isOk = false;
                }
                break;
            case KEY_OPEN:
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
                    this.finish = true;
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    this.result = "set open failed";
                    isOk = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spins without sleeping and returns only when a callback changes isOk or finish, or the
     * timeout trips; returns true only if KEY_OPEN succeeded.
     */
    public boolean setKeyOnlineOpen() {
        isOk = true;
        finish = false;
        BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.GET_VERSION.toByte(), null));
        this.result = "get version";
        send_time = System.nanoTime() / 1000000;
        while (isOk && !finish) {
            long send_now = System.nanoTime() / 1000000;
            if (5000 < ((send_now - send_time))) {
                isOk = false;
                this.result += "timeout";
            }
        }
        // The listener for mac is set to null on every exit, success or failure.
        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }

    @Override
    public String toString() {
        // After a failed run this returns result, which is null if setKeyOnlineOpen was never
        // called; after success it prints the open key.
        if (!isOk) {
            return result;
        }
        StringBuilder sb = new StringBuilder(64);
        sb.append(String.format("Online Open:%s\n", mOpenKey.toString()));
        return sb.toString();
    }

    public String getResult() {
        return result;
    }
}
