/*
 * Describes a permission for a user to open a lock within a time window and encodes it as the OPEN
 * command payload. The default constructor gives zeroed five-byte times and open and close times
 * of 10 and 2; the four-argument one leaves those two at 0.
 */
package com.sydelin.blelibraryv1.data;

import com.sydelin.blebaselib.DataFormatUtils;

public class OpenLock {
    private byte[] StartTime;
    private byte[] EndTime;
    private int OpenTime;
    private int CloseTime;
    private int UserId;
    private int LockId;

    public OpenLock()
    {
        StartTime = new byte[5];
        EndTime = new byte[5];
        OpenTime = 10;
        CloseTime = 2;
        UserId = 0;
        LockId = 0;
    }

    public OpenLock(byte[] startTime, byte[] endTime, int userId, int lockId)
    {
        // Arrays are stored by reference and each needs at least five bytes for toBytes.
        StartTime = startTime;
        EndTime = endTime;
        UserId = userId;
        LockId = lockId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public int getLockId() {
        return LockId;
    }

    public void setLockId(int lockId) {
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

    public int getOpenTime() {
        return OpenTime;
    }

    public void setOpenTime(int openTime) {
        OpenTime = openTime;
    }

    public int getCloseTime() {
        return CloseTime;
    }

    public void setCloseTime(int closeTime) {
        CloseTime = closeTime;
    }

    /**
     * 15 bytes: start time 0-4, end time 5-9, lock id 10-11, user id 12-13; byte 14 stays zero and
     * OpenTime and CloseTime are not written.
     */
    public byte[] toBytes()
    {
        byte[] data = new byte[15];
        System.arraycopy(this.StartTime, 0, data, 0, 5);
        System.arraycopy(this.EndTime, 0, data, 5, 5);
        System.arraycopy(DataFormatUtils.intToByteArray(this.LockId, 2), 0, data, 10, 2);
        System.arraycopy(DataFormatUtils.intToByteArray(this.UserId, 2), 0, data, 12, 2);
        return data;
    }
}
