/*
 * Sets a lock id through one key in three steps: SET_TIME, SET_KEY_ID with the key code, then
 * SET_LOCK_ID, each sent only after the previous reply reports success. setLockId sends SET_TIME
 * and spins on the volatile isOk and finish flags. receiveData, fed by the listener registered in
 * the constructor, changes those flags as replies arrive.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;
import com.sydelin.blelibraryv1.data.LockId;

public class SetLockIdAction {
    private String mac;
    private int mKeyCode;
    private int mLockId;

    private volatile boolean isOk;
    private volatile boolean finish;

    /**
     * Milliseconds; the write callback resets it, so the 1500 ms limit restarts with each write.
     */
    private volatile long send_time;

    /**
     * Written only on timeout, so after a failed reply it keeps its old value, null on a first
     * run.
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

    public SetLockIdAction(String mac, int keyCode, int lockId) {
        this.mKeyCode = keyCode;
        this.mLockId = lockId;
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
                    // The key code goes through CommandEnum.toCommandBytes as a plain int.
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_KEY_ID, mKeyCode));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_KEY_ID:
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    // The lock id is wrapped in a LockId before encoding.
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_LOCK_ID, new LockId(mLockId)));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_LOCK_ID:
                // Success is reply data of exactly one 0 byte; only then does the chain end with a
                // success beep and finish = true.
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
     * Blocks without sleeping until SET_LOCK_ID succeeds, a reply fails, or no write happens for
     * 1500 ms, then clears the listener for mac; returns true only in the first case.
     */
    public boolean setLockId() {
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
        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }

    @Override
    public String toString() {
        // Prints the lock id only when the last run succeeded; otherwise returns result, which is
        // "timeout", an earlier value, or null.
        if (!isOk) {
            return result;
        }
        StringBuilder sb = new StringBuilder(64);
        sb.append(String.format("LockID:%d\n", mLockId));
        return sb.toString();
    }
}
