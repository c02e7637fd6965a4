package com.sydelin.blelibraryv1.action;

import android.os.SystemClock;

import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.OpenLock;
import com.sydelin.utils.HexUtil;

public class SetOpenLockAction {

    private OpenLock mOpenLock;
    private String mac;

    public SetOpenLockAction(String mac, OpenLock openLock) {
        mOpenLock = openLock;
        this.mac = mac;
    }

    /**
     * Sends SET_TIME, then OPEN, with a 500 ms pause after each so the two writes don't overlap.
     * No reply is awaited. It returns whether both writes were handed to the lock.
     */
    public boolean setOpenLock() {
        boolean written = BleManagerV1.getInstance().write(mac,
                CommandEnum.toCommandBytes(CommandEnum.SET_TIME, null));
        SystemClock.sleep(500);

        written &= BleManagerV1.getInstance().write(mac,
                CommandEnum.toCommandBytes(CommandEnum.OPEN, mOpenLock));
        SystemClock.sleep(500);
        return written;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);

        sb.append(String.format("StartTime:%s, EndTime:%s",
                HexUtil.encodeHexStr(mOpenLock.getStartTime()),
                HexUtil.encodeHexStr(mOpenLock.getEndTime())));

        return sb.toString();
    }
}
