package com.sydelin.blelibraryv1.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydelin.blebaselib.BleDataClass;

import org.junit.Test;

import java.util.Calendar;

public class CommandEnumTest {
    private static final byte[] START = {0x26, 0x12, 0x15, 0x08, 0x00};
    private static final byte[] END = {0x26, 0x12, 0x15, 0x18, 0x30};

    @Test
    public void buildsThePayloadsTheDeviceReceives() {
        BleDataClass open = CommandEnum.toCommandBytes(CommandEnum.OPEN, new OpenLock(START, END, 0x00FF, 22));
        assertArrayEquals(new byte[]{0x10, 0x26, 0x12, 0x15, 0x08, 0x00, 0x26, 0x12, 0x15, 0x18, 0x30,
                22, 0, (byte) 0xFF, 0, 0}, open.toBytes());

        BleDataClass offline = CommandEnum.toCommandBytes(CommandEnum.KEY_OFFLINE_OPEN, new OpenKey(START, END, 17));
        assertArrayEquals(new byte[]{0x2B, 1, 0x26, 0x12, 0x15, 0x08, 0x00, 0x26, 0x12, 0x15, 0x18, 0x30, 17, 0},
                offline.toBytes());

        byte[] code = {0x1A, 0x2B, 0x3C, 0x4D};
        assertArrayEquals(new byte[]{0x17, 0, 0x1A, 0x2B, 0x3C, 0x4D, 0x1A, 0x2B, 0x3C, 0x4D},
                CommandEnum.toCommandBytes(CommandEnum.SET_KEY_SYSTEM_CODE, new KeySystemCode(code)).toBytes());
        assertArrayEquals(new byte[]{0x21, 0x36, 0x36, 0x36, 0x36, 0x1A, 0x2B, 0x3C, 0x4D},
                CommandEnum.toCommandBytes(CommandEnum.SET_LOCK_SYSTEM_CODE,
                        new KeySystemCode(KeySystemCode.DEFINED_SYSTEM_CODE, code)).toBytes());
        assertArrayEquals(new byte[]{0x15, 0, 0, 0, 0, 0x15, 0, 0, 0},
                CommandEnum.toCommandBytes(CommandEnum.SET_LOCK_ID, new LockId(21)).toBytes());
        assertArrayEquals(new byte[]{0x23, 0x5E, 0x01},
                CommandEnum.toCommandBytes(CommandEnum.GET_KEY_EVENT, 0x015E).toBytes());
        assertArrayEquals(new byte[]{0x30, (byte) 0xF6, 0x26, 0x12, 0x15, 0x08, 0x00, 0x26, 0x12, 0x15, 0x18, 0x30},
                CommandEnum.toCommandBytes(CommandEnum.PRO_KEY, new ProKey((byte) 0xF6, START, END)).toBytes());
        assertArrayEquals(new byte[]{0x16}, CommandEnum.toCommandBytes(CommandEnum.GET_LOCK_ID, null).toBytes());
    }

    @Test
    public void setTimeSendsThePhonesTimeInBcd() {
        Calendar before = Calendar.getInstance();
        byte[] data = CommandEnum.toCommandBytes(CommandEnum.SET_TIME, null).getData();
        assertEquals(7, data.length);
        int year = before.get(Calendar.YEAR) % 100;
        assertEquals((year / 10) << 4 | year % 10, data[0]);
        assertEquals(before.get(Calendar.DAY_OF_WEEK) - 1, data[3]);
    }

    @Test
    public void aPayloadOfTheWrongClassGivesNull() {
        assertNull(CommandEnum.toCommandBytes(CommandEnum.OPEN, new OpenKey(START, END, 17)));
        assertNull(CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, (byte) 0x03));
        assertNull(CommandEnum.toCommandBytes(CommandEnum.SET_KEY_ID, null));
        assertNull(CommandEnum.toCommandBytes(null, 1));
    }
}
