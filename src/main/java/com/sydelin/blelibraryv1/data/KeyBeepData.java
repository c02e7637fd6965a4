/*
 * Wraps one beep code that becomes the single-byte payload of the KEY_BEEP command, with constants
 * for the success and failure beeps.
 */
package com.sydelin.blelibraryv1.data;

public class KeyBeepData {
    public static final byte BEEP_SUCCESS = 0x02;
    public static final byte BEEP_FAILED = 0x03;

    private byte Beep;
    public KeyBeepData()
    {
        this.Beep = 0;
    }

    public KeyBeepData(byte beep)
    {
        this.Beep = beep;
    }

    public byte getBeep() {
        return Beep;
    }

    /**
     * Always a one-element array holding the code.
     */
    public byte[] toBytes()
    {
        byte[] data = new byte[1];
        data[0] = this.Beep;
        return data;
    }

    public void setBeep(byte beep) {
        Beep = beep;
    }
}
