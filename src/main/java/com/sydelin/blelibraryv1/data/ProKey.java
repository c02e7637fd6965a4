package com.sydelin.blelibraryv1.data;

/**
 * PRO_KEY payload: a type byte, then the begin and end times, 5 bytes each.
 */
public class ProKey {
    private byte Type;
    private byte[] Begin;
    private byte[] End;

    public ProKey(byte type, byte[] begin, byte[] end) {
        Type = type;
        Begin = begin;
        End = end;
    }

    public byte[] getBegin() {
        return Begin;
    }

    public byte[] getEnd() {
        return End;
    }

    /**
     * 11 bytes: type in 0, begin in 1-5, end in 6-10.
     */
    public byte[] toBytes() {
        byte[] data = new byte[11];
        data[0] = Type;
        System.arraycopy(Begin, 0, data, 1, 5);
        System.arraycopy(End, 0, data, 6, 5);
        return data;
    }
}
