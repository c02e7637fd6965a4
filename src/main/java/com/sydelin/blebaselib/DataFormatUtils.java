package com.sydelin.blebaselib;

/**
 * Integers on the wire are little-endian: the low byte first. An 8-byte LockId payload holds the
 * id in bytes 4-7, and an 8-byte GET_LOCK_ID reply reads its low two bytes at 4-5.
 */
public class DataFormatUtils {

    public static byte[] intToByteArray(int value, int len) {
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (value >> (8 * i));
        }
        return data;
    }

    public static int byte2Int(byte[] data, int offset, int len) {
        int value = 0;
        for (int i = len - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    public static int byteArrayToInt(byte[] data) {
        return byte2Int(data, 0, data.length);
    }
}
