package com.sydelin.utils;

/**
 * Android's log, taking the hex text that HexUtil.encodeHex gives.
 */
public class Log {
    public static void d(String tag, char[] msg) {
        android.util.Log.d(tag, new String(msg));
    }
}
