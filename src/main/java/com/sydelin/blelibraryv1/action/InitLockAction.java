/*
 * Initialises a lock through a chain of commands driven by replies: SET_TIME, then
 * SET_KEY_SYSTEM_CODE, then SET_LOCK_SYSTEM_CODE or SET_LOCK_ID depending on the action field. An
 * eight-byte REPORT_EVENT from the device decides the outcome. setLockId starts the chain and
 * polls the volatile flags for up to 100 s since the last write, and only the REPORT_EVENT case
 * sets finish. Progress text builds up in result, and toString reports it on success or the lock
 * id otherwise.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;
import com.sydelin.blelibraryv1.data.KeySystemCode;
import com.sydelin.blelibraryv1.data.LockId;

public class InitLockAction {
    private String  mac;
    private volatile boolean isOk;
    private volatile boolean finish;
    private volatile long send_time;

    /**
     * Lock id supplied by the caller, sent wrapped in a LockId with SET_LOCK_ID.
     */
    private int mLockId;
    private KeySystemCode mKeySystemCode;

    /**
     * Step selector read by the SET_KEY_SYSTEM_CODE and REPORT_EVENT cases. A value of 1 routes to
     * the lock system code step and to a resend of the key system code. A value of 2 routes to the
     * lock id step and to the final check. Any other value makes a REPORT_EVENT fail.
     */
    private int action;
    private String result;

    public InitLockAction(String mac, int lockId, KeySystemCode keySystemCode) {
        mLockId = lockId;
        mKeySystemCode = keySystemCode;
        finish = false;
        this.mac = mac;
        isOk = false;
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
                if (isOk && null!=bleData.getData() && 1==bleData.getData().length) {
                    if (0x00 == bleData.getData()[0]) {
                        // Sets action to 2 so the following SET_KEY_SYSTEM_CODE reply leads to
                        // SET_LOCK_ID.
                        action = 2;
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_KEY_SYSTEM_CODE, mKeySystemCode));
                        result = "set key system code";
                    } else {
                        isOk = false;
                    }
                } else {
                    isOk = false;
                }
                break;
            case SET_LOCK_SYSTEM_CODE:
                if (isOk && null!=bleData.getData() && 1==bleData.getData().length) {
                    if (0x00 == bleData.getData()[0]) {
                        // Success here only beeps; this case writes no further command.
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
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
                        // With action 1 the lock system code is sent next; otherwise the lock id
                        // is sent.
                        if (1==action) {
                            BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_LOCK_SYSTEM_CODE, mKeySystemCode));
                            result = "set lock system code";
                        } else {
                            BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_LOCK_ID, new LockId(mLockId)));
                            // Appends rather than assigns: after the SET_TIME path set "set key
                            // system code", result becomes "set key system codeset lock id".
                            result += "set lock id";
                        }
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                        isOk = false;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_LOCK_ID:
                if (isOk && null!=bleData.getData() && 1==bleData.getData().length) {
                    if (0x00 == bleData.getData()[0]) {
                        // A successful lock id write beeps success but does not set finish, so the
                        // wait continues until a REPORT_EVENT or the timeout.
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                        isOk = false;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case REPORT_EVENT:
                if (isOk && null!=bleData.getData() && 8==bleData.getData().length) {
                    // With action 1, an event switches to action 2 and resends the key system
                    // code, so the next SET_KEY_SYSTEM_CODE reply leads to SET_LOCK_ID.
                    if (1 == action) {
                        action = 2;
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_KEY_SYSTEM_CODE, mKeySystemCode));
                    } else if (2 == action) {
                        // The eighth byte decides the final result. The cast matters because Java
                        // bytes are signed: 0x82 as an int is 130, while the byte value is -126,
                        // so an uncast comparison would never match.
                        if ((byte)0x82 == bleData.getData()[7]) {
                            isOk = true;
                        } else {
                            isOk = false;
                        }
                        finish = true;
                    } else isOk = false;
                } else {
                    isOk = false;
                }
                break;
        }
    }

    public boolean setLockId() {
        isOk = true;
        finish = false;
        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_TIME, null));
        // Set after the SET_TIME command is written; the SET_TIME reply handler also sets action
        // to 2.
        action = 2;
        send_time = System.nanoTime()/1000000;

        while (isOk && !finish) {
            long t = System.nanoTime()/1000000;
            // The limit here is 100000 ms, i.e. 100 s since the last write, far longer than the
            // 1500 ms the other actions use.
            if(100000<t-send_time) {
                isOk = false;
                // Appends, so the progress text gathered so far stays in front of "timeout".
                result += "timeout";
            }
        }

        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }

    @Override
    public String toString() {
        // On success returns the progress text; on failure returns a line such as "LockID:12\n".
        if (isOk) return result;
        StringBuilder sb = new StringBuilder(64);
        sb.append(String.format("LockID:%d\n", mLockId));
        return sb.toString();
    }
}
