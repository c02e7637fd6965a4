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
     * reply is read, so after about 1 second this returns whether both writes were handed to the
     * lock.
     */
    public boolean setLockParam() {
        boolean written = BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.LOCK_PARAM, mLockParam));
        // The pause keeps the two writes 500 ms apart.
        SystemClock.sleep(500);
        written &= BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_LOCK_ID, new LockId(mLockParam.getLockId())));
        SystemClock.sleep(500);
        return written;
    }

    @Override
    public String toString() {
        return "";
    }
}
