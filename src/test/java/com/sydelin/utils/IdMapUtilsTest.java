/*
 * Checks three things about IdMapUtils. An id whose low or high byte is '[', '\' or ']' maps to
 * another id with none of those bytes, toId turns that result back into the id, and an id free of
 * those bytes maps to itself both ways.
 */
package com.sydelin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdMapUtilsTest {

    @Test
    public void idsHoldingAFrameByteMapToAFreeIdAndBack() {
        IdMapUtils.getmInstance();
        // '[' low, '\' high, ']' low
        for (int id : new int[]{0x005B, 0x5C01, 0x125D}) {
            int mapped = IdMapUtils.fromId(id);
            assertNotEquals(id, mapped);
            for (int b : new int[]{mapped & 0xFF, mapped >> 8}) {
                assertTrue(b != '[' && b != '\\' && b != ']');
            }
            assertEquals(id, IdMapUtils.toId(mapped));
        }
        assertEquals(0x1234, IdMapUtils.fromId(0x1234));
        assertEquals(0x1234, IdMapUtils.toId(0x1234));
    }
}
