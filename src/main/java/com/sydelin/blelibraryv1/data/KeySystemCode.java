/*
 * Holds a four-byte system code and, for the lock, the old code it replaces, and encodes them as
 * key or lock payloads.
 */
package com.sydelin.blelibraryv1.data;

public class KeySystemCode {
    private byte[] SystemCode;
    private byte[] OldCode;

    public static final byte[] DEFINED_SYSTEM_CODE = {0x36, 0x36, 0x36, 0x36};

    public KeySystemCode()
    {
        this.SystemCode = new byte[4];
        // Refers to the shared constant array itself, so writing into OldCode changes
        // DEFINED_SYSTEM_CODE everywhere.
        OldCode = DEFINED_SYSTEM_CODE;
    }

    public KeySystemCode(byte[] oldCode, byte[] systemCode)
    {
        this.SystemCode = systemCode;
        this.OldCode = oldCode;
    }
    public KeySystemCode(byte[] systemCode)
    {
        this.SystemCode = systemCode;
    }
    public byte[] getSystemCode() {
        return SystemCode;
    }

    public void setSystemCode(byte[] systemCode) {
        SystemCode = systemCode;
    }

    /**
     * A zero byte, then the code twice, e.g. AA BB CC DD gives 00 AA BB CC DD AA BB CC DD.
     */
    public byte[] toKeyBytes()
    {
        byte[] data = new byte[9];
        data[0] = 0x00;
        System.arraycopy(this.SystemCode, 0, data, 1, 4);
        System.arraycopy(this.SystemCode, 0, data, 5, 4);
        return data;
    }
    /**
     * Old code fills bytes 0-3 and new code 4-7; both arrays need at least four bytes or arraycopy
     * throws.
     */
    public byte[] toLockBytes()
    {
        byte[] data = new byte[8];
        System.arraycopy(this.OldCode, 0, data, 0, 4);
        System.arraycopy(this.SystemCode, 0, data, 4, 4);
        return data;
    }
}
