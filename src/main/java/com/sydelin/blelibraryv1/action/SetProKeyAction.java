/*
 * Programs a key on one lock by chaining three commands: SET_TIME, then SET_KEY_ID with the key
 * code, then PRO_KEY with the key data. Each command is sent only after the lock answers the
 * previous one with a single zero byte. setProKey sends the first command and spins on the calling
 * thread until the chain finishes, a reply is rejected, or 1500 ms pass with no write
 * acknowledgement. The volatile flags isOk and finish are shared between that spinning thread and
 * the Bluetooth callback thread. A final beep command tells the lock whether the chain succeeded
 * or failed.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;
import com.sydelin.blelibraryv1.data.ProKey;
import com.sydelin.utils.HexUtil;

public class SetProKeyAction {

    private int mKeyCode;
    private ProKey mProKey;
    /**
     * isOk stays true while the chain is running and healthy, and finish is set once PRO_KEY
     * succeeds; the wait loop reads both from another thread.
     */
    private volatile boolean isOk, finish;
    private String mac;
    /**
     * Millisecond timestamp of the last write, used as the start of the 1500 ms timeout window.
     */
    private volatile long send_time;
    private String result;

    private OnBleDataListener mOnBleDataListener = new OnBleDataListener() {
        @Override
        public void receive(String mac, BleDataClass bleDataClass) {
            if (null != bleDataClass) {
                receiveData(bleDataClass);
            }
        }

        @Override
        public void write(String mac, BleDataClass bleDataClass) {
            // Each write acknowledgement restarts the timeout window, so the limit applies to each
            // step rather than to the whole chain.
            send_time = (System.nanoTime() / 1000000);
        }

        @Override
        public void timeout(String mac) {
        }
    };

    public SetProKeyAction(String mac, int keyCode, ProKey proKey) {
        mKeyCode = keyCode;
        mProKey = proKey;
        finish = false;
        this.mac = mac;
        isOk = false;
        // Registering here replaces any listener already set for this mac, so only one action per
        // lock receives replies.
        BleManagerV1.getInstance().setOnBleDataListener(mac, mOnBleDataListener);
    }

    private void receiveData(BleDataClass bleDataClass) {
        CommandEnum commandEnum = CommandEnum.fromInteger(bleDataClass.getCmd());
        if (null == commandEnum) return;
        switch (commandEnum) {
            case SET_TIME:
                // A reply counts as success only when isOk is still true and the payload is
                // exactly one zero byte; any other reply, or a reply after a failure or timeout,
                // makes the lock beep failure and ends the wait loop.
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac,
                            CommandEnum.toCommandBytes(CommandEnum.SET_KEY_ID, mKeyCode));
                } else {
                    BleManagerV1.getInstance().write(mac,
                            CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_KEY_ID:
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac,
                            CommandEnum.toCommandBytes(CommandEnum.PRO_KEY, mProKey));
                } else {
                    BleManagerV1.getInstance().write(mac,
                            CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case PRO_KEY:
                if (isOk && null != bleDataClass.getData() && bleDataClass.getData().length == 1 && bleDataClass.getData()[0] == 0) {
                    BleManagerV1.getInstance().write(mac,
                            CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
                    finish = true;
                } else {
                    BleManagerV1.getInstance().write(mac,
                            CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
        }
    }

    public boolean setProKey() {
        isOk = true;
        finish = false;

        BleManagerV1.getInstance().write(mac,
                CommandEnum.toCommandBytes(CommandEnum.SET_TIME, null));

        send_time = (System.nanoTime() / 1000000);

        // Busy-waits without sleeping; it exits when a reply handler sets finish or clears isOk,
        // or when the timeout below fires.
        while (isOk && !finish) {
            long time = (System.nanoTime() / 1000000);
            if (1500 < time - send_time) {
                isOk = false;
                result = "timeout";
            }
        }
        // Unregisters so later replies from this lock no longer drive this chain.
        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }

    @Override
    public String toString() {
        // On failure this returns the stored reason, which only the timeout path sets.
        if (!isOk) {
            return result;
        }

        StringBuilder sb = new StringBuilder(64);

        sb.append(String.format("StartTime:%s, EndTime:%s",
                HexUtil.encodeHexStr(mProKey.getBegin()),
                HexUtil.encodeHexStr(mProKey.getEnd())));

        return sb.toString();
    }
}
