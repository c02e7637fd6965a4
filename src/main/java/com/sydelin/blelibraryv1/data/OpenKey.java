/*
 * Describes a key's open permission as a start time, end time and lock id, and encodes it into the
 * online or offline open-command payloads. Both encodings use one field order; the offline form
 * only adds a leading number byte. toString prints both times as hex.
 */
package com.sydelin.blelibraryv1.data;

import com.sydelin.blebaselib.DataFormatUtils;
import com.sydelin.utils.HexUtil;

public class OpenKey {
    private byte[] StartTime;
    private byte[] EndTime;
    private int LockId;

    public OpenKey()
    {
        StartTime = new byte[5];
        EndTime = new byte[5];
        LockId = 0;
    }

    /**
     * The arrays are stored as given, not copied, so later changes by the caller show up in the
     * encoded bytes.
     */
    public OpenKey(byte[] startTime, byte[] endTime, int lockId)
    {
        StartTime = startTime;
        EndTime = endTime;
        LockId = lockId;
    }

    public byte[] getStartTime() {
        return StartTime;
    }

    public void setStartTime(byte[] startTime) {
        StartTime = startTime;
    }

    public byte[] getEndTime() {
        return EndTime;
    }

    public void setEndTime(byte[] endTime) {
        EndTime = endTime;
    }

    public int getLockId() {
        return LockId;
    }

    public void setLockId(int lockId) {
        LockId = lockId;
    }

    /**
     * 12 bytes: start time 0-4, end time 5-9, lock id 10-11; each time array needs at least five
     * bytes.
     */
    public byte[] toOnlineBytes()
    {
        byte[] data = new byte[12];
        System.arraycopy(this.StartTime, 0, data, 0, 5);
        System.arraycopy(this.EndTime, 0, data, 5, 5);
        System.arraycopy(DataFormatUtils.intToByteArray(this.LockId, 2), 0, data, 10, 2);
        return data;
    }
    /**
     * Same fields shifted by one with no in byte 0, e.g. no=1 gives 01 followed by the 12 online
     * bytes.
     */
    public byte[] toOfflineBytes(int no)
    {
        byte[] data = new byte[13];
        data[0] = (byte) no;
        System.arraycopy(this.StartTime, 0, data, 1, 5);
        System.arraycopy(this.EndTime, 0, data, 6, 5);
        System.arraycopy(DataFormatUtils.intToByteArray(this.LockId, 2), 0, data, 11, 2);
        return data;
    }
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(64);
        sb.append(String.format("StartTime:%s;", HexUtil.encodeHexStr(StartTime)));
        sb.append(String.format("EndTime:%s;", HexUtil.encodeHexStr(EndTime)));
        sb.append(String.format("LockId:%d;", LockId));
        return sb.toString();
    }
}
