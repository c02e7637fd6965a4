package com.sydelin.blebaselib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Device times are BCD, one byte per two-digit field; "Not" texts are the digits with no
 * separators.
 */
public class TimeUtils {

    /**
     * 5 bytes: yy MM dd HH mm.
     */
    public static byte[] dateToBytesYMDHM(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return toBcd(cal.get(Calendar.YEAR) % 100, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * 7 bytes: yy MM dd weekday HH mm ss, the weekday 0 for Sunday to 6 for Saturday.
     */
    public static byte[] calToBytesYMDWHMS(Calendar cal) {
        return toBcd(cal.get(Calendar.YEAR) % 100, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.DAY_OF_WEEK) - 1, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }

    /**
     * Parses "yyMMddHHmmss"; null when the text is no date.
     */
    public static Date dateFromNotYMDHMS(String text) {
        try {
            return format("yyMMddHHmmss").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToNotYMDHM(Date date) {
        return format("yyMMddHHmm").format(date);
    }

    public static String dateToNotYMDHMS(Date date) {
        return format("yyMMddHHmmss").format(date);
    }

    private static SimpleDateFormat format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }

    private static byte[] toBcd(int... fields) {
        byte[] data = new byte[fields.length];
        for (int i = 0; i < fields.length; i++) {
            data[i] = (byte) ((fields[i] / 10) << 4 | fields[i] % 10);
        }
        return data;
    }
}
