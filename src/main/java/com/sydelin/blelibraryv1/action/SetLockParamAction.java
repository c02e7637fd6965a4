package com.sydelin.blelibraryv1.action;

import android.os.SystemClock;

import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.LockId;
import com.sydelin.blelibraryv1.data.LockParam;

public class SetLockParamAction {
    private String mac;
    private LockParam mLockParam;

    public SetLockParamAction(String mac, LockParam lockParam) {
        this.mLockParam = lockParam;
        this.mac = mac;
    }


    /**
     * Writes LOCK_PARAM, then SET_LOCK_ID using the lock id taken from the same LockParam. No
     * reply is read, so this always returns true after about 1 second.
     */
    public boolean setLockParam() {
        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.LOCK_PARAM, mLockParam));
        // The pause keeps the two writes 500 ms apart.
        SystemClock.sleep(500);
        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_LOCK_ID, new LockId(mLockParam.getLockId())));
        SystemClock.sleep(500);
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        return sb.toString();
    }
}
