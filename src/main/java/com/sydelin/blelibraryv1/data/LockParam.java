/*
 * Holds the lock's direction, open and close times and motor mode, and packs them into the
 * four-byte LOCK_PARAM payload. lockId is kept alongside but is not written to the payload.
 */
package com.sydelin.blelibraryv1.data;

import java.io.Serializable;

public class LockParam implements Serializable {
    public static final int LOCK_LEFT = 1;
    public static final int LOCK_RIGHT = 2;

    private int Direction;//门锁方向
    private int OpenTime;
    private int CloseTime;
    private byte Magnet;//电机模式
    private int lockId;//锁ID

    public LockParam()
    {
        Direction = LOCK_LEFT;
        OpenTime = 8;
        CloseTime = 1;
        Magnet = 0x22;
        lockId = 0;
    }

    /**
     * Uses the same defaults as the no-argument constructor except direction; lockId stays at the
     * int default 0.
     */
    public LockParam(int direction)
    {
        Direction = direction;
        OpenTime = 8;
        CloseTime = 1;
        Magnet = 0x22;
    }

    public int getDirection() {
        return Direction;
    }

    public void setDirection(int direction) {
        Direction = direction;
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

    public byte getMagnet() {
        return Magnet;
    }

    public void setMagnet(byte magnet) {
        Magnet = magnet;
    }

    public int getLockId() {
        return lockId;
    }

    public void setLockId(int lockId) {
        this.lockId = lockId;
    }

    /**
     * Each int is cast to byte, keeping only its low eight bits, e.g. an OpenTime of 300 is sent
     * as 44.
     */
    public byte[] toBytes()
    {
        byte[] data = new byte[4];
        data[0] = (byte) this.Direction;
        data[1] = (byte) this.OpenTime;
        data[2] = (byte) this.CloseTime;
        data[3] = this.Magnet;
        return data;
    }
}
