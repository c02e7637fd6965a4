/*
 * Wraps a lock id and encodes it as the SET_LOCK_ID payload.
 */
package com.sydelin.blelibraryv1.data;

import com.sydelin.blebaselib.DataFormatUtils;

public class LockId {
    private int LockId;

    public LockId()
    {
        LockId = 0;
    }

    public LockId(int lockId)
    {
        LockId = lockId;
    }

    public int getLockId() {
        return LockId;
    }

    public void setLockId(int lockId) {
        LockId = lockId;
    }

    /**
     * 8 bytes: the first four stay zero and the id fills bytes 4-7 as a four-byte value.
     */
    public byte[] toBytes()
    {
        byte[] data = new byte[8];
        System.arraycopy(DataFormatUtils.intToByteArray(this.LockId, 4), 0, data, 4, 4);
        return data;
    }
}
