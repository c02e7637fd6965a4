package com.welrevel.blelibraryv1.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

// Under Robolectric like the other tests that load the library: one class loader may load it.
@RunWith(RobolectricTestRunner.class)
public class BleJniV1Test {
    private final BleJniV1 jni = BleJniV1.getInstance();

    private byte[] pack(byte... in) {
        byte[] out = new byte[30];
        // pack returns the frame's length, which trims the 30-byte buffer down to the frame.
        return Arrays.copyOf(out, jni.pack(in, in.length, out));
    }

    private int unpack(byte[] frame, byte[] dst) {
        return jni.unpack(frame, frame.length, dst);
    }

    @Test
    public void packThenUnpackGivesBackCommandAndPayload() {
        // the payload holds the delimiters and the escape byte
        byte[] in = {0x23, 0x5B, 0x01, 0x5C, 0x5D, (byte) 0xFF};
        byte[] frame = pack(in);
        assertEquals('[', frame[0]);
        assertEquals(']', frame[frame.length - 1]);
        // Exactly one of each delimiter means the payload's own 0x5B and 0x5D were escaped, not
        // sent raw.
        assertEquals(1, count(frame, (byte) '['));
        assertEquals(1, count(frame, (byte) ']'));
        byte[] dst = new byte[20];
        assertEquals(in.length, unpack(frame, dst));
        assertArrayEquals(in, Arrays.copyOf(dst, in.length));
    }

    @Test
    public void unpackRefusesABadCheckByteAndAFrameCutShort() {
        byte[] frame = pack((byte) 0x11, (byte) 0x00);
        byte[] bad = frame.clone();
        // Flips the lowest bit of the byte just before the closing ']', the check byte. The next
        // check drops the last byte, which removes the ']' itself.
        bad[frame.length - 2] ^= 0x01;
        assertEquals(0, unpack(bad, new byte[20]));
        assertEquals(0, unpack(Arrays.copyOf(frame, frame.length - 1), new byte[20]));
    }

    private static int count(byte[] data, byte b) {
        int n = 0;
        for (byte d : data) {
            n += d == b ? 1 : 0;
        }
        return n;
    }
}
