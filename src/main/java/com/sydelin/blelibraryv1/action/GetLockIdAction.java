/*
 * Reads a lock id through the key at one address. getLockId sends GET_LOCK_ID and spins until the
 * listener sets finish, a reply fails, or 10000 ms pass since the last write. A four-byte reply
 * gives the id from its first two bytes, and an eight-byte reply gives it from bytes 4 and 5;
 * either one sets finish. A SET_TIME reply of one zero byte also leads to a GET_LOCK_ID request.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blebaselib.DataFormatUtils;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;

/**
 * description : 获取锁具ID
 */

public class GetLockIdAction {
    private volatile boolean isOk;
    private volatile boolean finish;
    private String result;

    private volatile long send_time;
    private String mac;

    /**
     * Stays zero until a four- or eight-byte reply arrives; getLockID reads it after the wait.
     */
    private int lockID;

    public GetLockIdAction(String mac) {
        finish = false;
        this.mac = mac;
        isOk = false;
        lockID = 0;
        BleManagerV1.getInstance().setOnBleDataListener(mac, mOnBleDataListener);
    }

    private void receiveData(BleDataClass data) {
        CommandEnum cmd = CommandEnum.fromInteger(data.getCmd());
        if (null == cmd) return;
        switch (cmd) {
            case SET_TIME:
                if (isOk && null != data.getData() && data.getData().length == 1) {
                    if (data.getData()[0] == 0) {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.GET_LOCK_ID, null));
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                        isOk = false;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case GET_LOCK_ID:
                // A single zero byte means no id was found. A success beep is sent but neither
                // flag changes, so the wait goes on until another reply or the timeout, and
                // writing that beep resets the timer.
                if (isOk && null != data.getData() && data.getData().length == 1 && data.getData()[0] == 0) { // 未获取到锁ID
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
                } else if (isOk && null != data.getData() && data.getData().length == 4) { // 获取成功
                    // In the four-byte reply the id comes from the two bytes at offset 0; the last
                    // two bytes are not used.
                    lockID = DataFormatUtils.byte2Int(data.getData(), 0, 2);
                    isOk = true;
                    finish = true;
                } else if (isOk && null != data.getData() && data.getData().length == 8) { // 获取成功
                    // In the eight-byte reply the id comes from the two bytes at offset 4; the
                    // first four bytes and the last two are not used.
                    lockID = DataFormatUtils.byte2Int(data.getData(), 4, 2);
                    isOk = true;
                    finish = true;
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
        }
    }

    public boolean getLockId() {
        isOk = true;
        finish = false;
        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.GET_LOCK_ID, null));
        send_time = System.nanoTime() / 1000000;
        while (isOk && !finish) {
            long check_time = System.nanoTime() / 1000000;
            // The limit counts from the last write, because the listener's write callback resets
            // send_time.
            if(10000 < (check_time - send_time)) {
                isOk = false;
                result = "timeout";
            }
        }
        // The listener is set to null on exit, after the wait has ended either way.
        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }

    @Override
    public String toString() {
        if (!isOk) {
            return result;
        }
        return "";
    }

    private OnBleDataListener mOnBleDataListener = new OnBleDataListener() {
        @Override
        public void receive(String mac, BleDataClass dataClass) {
            if (null != dataClass) {
                receiveData(dataClass);
            }
        }

        @Override
        public void write(String mac, BleDataClass dataClass) {
            send_time = System.nanoTime() / 1000000;
        }

        @Override
        public void timeout(String mac) {
        }
    };

    public int getLockID() {
        return lockID;
    }
}
