package com.sydelin.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sydelin.blelibraryv1.action.SetLockIdAction;
import com.sydelin.blelibraryv1.action.SetLockSystemCodeAction;
import com.sydelin.blelibraryv1.data.KeySystemCode;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import cc.makepower.blesdk.bean.LogEntity;

public class KeyLogTest extends BleTestSupport {

    /** A key event record: lock id in 3-4, 2026-12-15 10:30:00 in 5-10, the event in 11. */
    private static byte[] event(int lockId, int code) {
        // Only the low byte of lockId is kept, at index 3 with index 4 left 0, so only ids 0 to
        // 255 come back unchanged; the time is six BCD digit pairs, and the leading index bytes
        // stay 0.
        return new byte[]{0, 0, 0, (byte) lockId, 0, 0x26, 0x12, 0x15, 0x10, 0x30, 0x00, (byte) code};
    }

    @SuppressWarnings("unchecked")
    private List<LogEntity> readLog() throws InterruptedException {
        bleBase.readLog();
        // The log arrives as the callback's object and is cast unchecked, which the annotation on
        // the method silences.
        return (List<LogEntity>) await("readLogCallBack").getObj();
    }

    @Test
    public void readLogGivesTheKeysOpensAndRefusals() throws Exception {
        connect(key);
        // Permission for lock "17" only, from an hour ago to an hour ahead. The touches below
        // happen after disconnecting, so the key only logs them, and the read after reconnecting
        // must find both.
        bleBase.setTask(Collections.singletonList("17"), null, now(-HOUR), now(HOUR), 4);
        assertTrue(await("setTaskCallBack").isRet());
        bleBase.disConnect();
        await("disConnectCallBack");
        key.touch(lock);
        key.touch(otherLock());

        connect(key);
        List<LogEntity> logs = readLog();
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).isSuccess());
        assertEquals("17", logs.get(0).getLockId());
        assertEquals(USER, logs.get(0).getUserId());
        // The second touch, on a lock outside the permission, is kept as a refusal rather than
        // dropped.
        assertFalse(logs.get(1).isSuccess());
        assertEquals("18", logs.get(1).getLockId());

        bleBase.removeLog();
        assertTrue(await("removeLogCallBack").isRet());
        // After removeLog the same read gives an empty list rather than failing.
        assertTrue(readLog().isEmpty());
    }

    @Test
    public void aReadCutShortFails() throws Exception {
        key.events.add(event(17, 1));
        connect(key);
        // the link is lost; the app hears of it a second later
        key.lag = 1000;
        key.drop();
        bleBase.readLog();
        // the read is given up after 30 s
        Thread.sleep(20_000);
        assertFalse(await("readLogCallBack").isRet());
    }

    @Test
    public void onlyOpensAndRefusalsBecomeLogs() throws Exception {
        int[] codes = {1, 2, 4, 5, 6, 7};
        for (int i = 0; i < codes.length; i++) {
            key.events.add(event(i + 1, codes[i]));
        }
        connect(key);
        List<LogEntity> logs = readLog();
        // Codes 1, 2, 4, 5, 6 and 7 went on lock ids 1 to 6. Only ids 1, 3, 4 and 5 (codes 1, 4, 5
        // and 6) come back, so codes 2 and 7 are dropped, and only code 1 counts as a success.
        assertEquals(4, logs.size());
        String[] lockIds = {"1", "3", "4", "5"};
        for (int i = 0; i < 4; i++) {
            assertEquals(lockIds[i], logs.get(i).getLockId());
            assertEquals(0 == i, logs.get(i).isSuccess());
        }
        // The action date is built from the record's BCD time bytes.
        assertEquals(date("2026-12-15 10:30"), logs.get(0).getActionDate());
    }

    @Test
    public void readLogResumesFromTheSavedPosition() throws Exception {
        for (int i = 1; i <= 4; i++) {
            key.events.add(event(i, 1));
        }
        SharedPreferences positions = RuntimeEnvironment.getApplication()
                .getSharedPreferences("event_pos", Context.MODE_PRIVATE);
        // commit writes at once, so the position is stored before the SDK connects. The saved 3
        // makes the read start at the third of four events, giving lock ids 3 and 4.
        positions.edit().putInt(KEY_MAC, 3).commit();
        connect(key);
        List<LogEntity> logs = readLog();
        assertEquals(2, logs.size());
        assertEquals("3", logs.get(0).getLockId());
        // The saved position is removed once a read has gone through.
        assertFalse(positions.contains(KEY_MAC));
    }

    @Test
    public void removeLogClearsTheKeysEvents() throws Exception {
        key.events.add(event(17, 1));
        connect(key);
        bleBase.removeLog();
        assertTrue(await("removeLogCallBack").isRet());
        assertTrue(key.events.isEmpty());
    }

    @Test
    public void setBleNameRenamesTheKey() throws Exception {
        connect(key);
        bleBase.setBleName("Key-7");
        assertTrue(await("removeLogCallBack").isRet());
        assertEquals("Key-7", key.name);
    }

    @Test
    public void lockIdAndLockSystemCodeActionsRunAgainstTheKey() throws Exception {
        connect(key);
        // Runs synchronously. It leaves both the key id and the lock id that the key hands on at
        // its next touch.
        assertTrue(new SetLockIdAction(KEY_MAC, 0x0102, 21).setLockId());
        assertEquals(0x0102, key.keyId);
        assertEquals(21, (int) key.lockIdToWrite);

        byte[] newCode = {0x55, 0x66, 0x77, (byte) 0x88};
        assertTrue(new SetLockSystemCodeAction(KEY_MAC, new KeySystemCode(CODE),
                new KeySystemCode(CODE, newCode)).setLockSystemCode());
        // Cleared so the touch takes the system-code branch instead of handing on an id, which
        // would copy the key's own code to the lock. The lock's code must still equal CODE for the
        // change to apply.
        key.lockIdToWrite = null;
        key.touch(lock);
        assertArrayEquals(newCode, lock.systemCode);
    }
}
