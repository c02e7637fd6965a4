package com.sydelin.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sydelin.standin.StandInLock;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import cc.makepower.blesdk.bean.LogEntity;
import cc.makepower.blesdk.bean.ResultBean;

public class KeyJobsTest extends BleTestSupport {

    private static long minutes(Date date) {
        return date.getTime() / 60000;
    }

    @Test
    public void setBleClockSetsTheKeysClockToThePhonesTime() throws Exception {
        connect(key);
        key.setClock(date("2020-01-01 00:00"));
        bleBase.setBleClock(new Date());
        assertTrue(await("setBleClockCallBack").isRet());
        assertEquals(minutes(new Date()), minutes(key.clock()), 1);
    }

    @Test
    public void initKeyWritesTimeAndSystemCode() throws Exception {
        connect(key);
        key.systemCode = new byte[4];
        key.setClock(date("2020-01-01 00:00"));
        bleBase.initKey();
        assertTrue(await("initKeyCallBack").isRet());
        assertArrayEquals(CODE, key.systemCode);
        assertEquals(minutes(new Date()), minutes(key.clock()), 1);
    }

    @Test
    public void initLockCodeHandsTheIdToTheNextLockTheKeyTouches() throws Exception {
        connect(key);
        StandInLock fresh = new StandInLock("A4:C1:38:00:00:04", 0, null);
        bleBase.initLockCode("17");
        waitFor(() -> null != key.lockIdToWrite);
        Thread.sleep(500);
        key.touch(fresh);
        assertTrue(await("initLockCodeCallBack").isRet());
        assertEquals(17, fresh.lockId);
        assertArrayEquals(CODE, fresh.systemCode);

        bleBase.initLockCode("19", true);
        waitFor(() -> null != key.lockIdToWrite);
        key.touch(fresh);
        assertTrue(await("initLockCodeCallBack").isRet());
        bleBase.getLockCode();
        assertEquals("19", await("getLockCodeCallBack").getObj());
    }

    @Test
    public void initLockCodeRefusedByTheKeyFailsWithAFailureBeep() throws Exception {
        connect(key);
        bleBase.initLockCode("0");
        assertFalse(await("initLockCodeCallBack").isRet());
        assertEquals(3, key.lastBeep);
    }

    @Test
    public void getLockCodeGivesTheLastLockTheKeyTouched() throws Exception {
        connect(key);
        key.touch(otherLock());
        bleBase.getLockCode();
        ResultBean result = await("getLockCodeCallBack");
        assertTrue(result.isRet());
        assertEquals("18", result.getObj());
    }

    @Test
    public void getLockCodeWaitsForATouchWhenTheKeyHasNone() throws Exception {
        connect(key);
        bleBase.getLockCode();
        // the key answers 0 and the SDK beeps it
        waitFor(() -> 2 == key.lastBeep);
        Thread.sleep(500);
        key.touch(lock);
        ResultBean result = await("getLockCodeCallBack");
        assertTrue(result.isRet());
        assertEquals("17", result.getObj());
    }

    @Test
    public void openLockGivesAnOnlinePermissionAndTheOpenIsReported() throws Exception {
        connect(key);
        bleBase.openLock("17", now(-HOUR), now(HOUR));
        assertTrue(await("openLockCallBack").isRet());
        assertEquals(17, key.online.lockId);

        key.touch(lock);
        assertEquals(1, lock.opens);
        LogEntity log = (LogEntity) ((List<?>) await("readLogCallBack").getObj()).get(0);
        assertTrue(log.isSuccess());
        assertEquals("17", log.getLockId());
        assertEquals("00FF", log.getUserId());
        assertTrue(await("removeLogCallBack").isRet());

        StandInLock other = otherLock();
        key.touch(other);
        assertEquals(0, other.opens);
        assertFalse(((LogEntity) ((List<?>) await("readLogCallBack").getObj()).get(0)).isSuccess());
    }

    @Test
    public void openLockWithASystemCodeSignsWithIt() throws Exception {
        connect(key);
        bleBase.openLock("17", now(-HOUR), now(HOUR), "55667788");
        assertTrue(await("openLockCallBack").isRet());
        assertArrayEquals(new byte[]{0x55, 0x66, 0x77, (byte) 0x88}, key.systemCode);
    }

    @Test
    public void aStepTheKeyRefusesFailsTheOpen() throws Exception {
        connect(key);
        bleBase.openLock("17", now(-3 * HOUR), now(-HOUR));
        ResultBean result = await("openLockCallBack");
        assertFalse(result.isRet());
        assertEquals(3, key.lastBeep);
        assertNull(key.online);
    }

    @Test
    public void setTaskWithTheRayoAreaWritesAProKey() throws Exception {
        connect(key);
        Date start = date("2026-12-15 08:00");
        bleBase.setTask(Collections.emptyList(), Collections.singletonList("rayo"), start, date("2026-12-15 18:00"), 4);
        assertTrue(await("setTaskCallBack").isRet());
        assertEquals(start, key.pro.start);
    }

    @Test
    public void setTaskWritesOfflinePermissionsThatOpenEachLock() throws Exception {
        connect(key);
        bleBase.setTask(Arrays.asList("17", "18"), null, date("2026-12-15 08:00"), date("2026-12-15 18:00"), 4);
        assertTrue(await("setTaskCallBack").isRet());
        assertEquals(2, key.offlineCount);
        bleBase.disConnect();
        await("disConnectCallBack");

        key.setClock(date("2026-12-15 10:00"));
        StandInLock other = otherLock();
        key.touch(lock);
        key.touch(other);
        assertEquals(1, lock.opens);
        assertEquals(1, other.opens);
    }

    @Test
    public void offlineEndsAreCappedAtStartPlusTheHours() throws Exception {
        connect(key);
        bleBase.setTask(Collections.singletonList("17"), null, date("2026-12-15 08:00"), date("2026-12-15 18:00"), 4);
        assertTrue(await("setTaskCallBack").isRet());
        assertEquals(date("2026-12-15 12:00"), key.offline.get(0).end);

        bleBase.setTask(Collections.singletonList("17"), null, date("2026-12-15 08:00"), date("2026-12-15 10:00"), 4);
        assertTrue(await("setTaskCallBack").isRet());
        assertEquals(date("2026-12-15 10:00"), key.offline.get(0).end);
    }

    @Test
    public void setTaskWithNoHoursOpensTheFirstLockOnline() throws Exception {
        connect(key);
        bleBase.setTask(Arrays.asList("17", "18"), null, now(-HOUR), now(HOUR), 0);
        assertTrue(await("openLockCallBack").isRet());
        assertEquals(17, key.online.lockId);
    }

    @Test
    public void setTaskWithNoLocksFails() throws Exception {
        connect(key);
        bleBase.setTask(Collections.emptyList(), null, now(-HOUR), now(HOUR), 4);
        ResultBean result = await("setTaskCallBack");
        assertFalse(result.isRet());
        assertEquals("no locks", result.getMsg());
    }

    @Test
    public void setTaskWithASystemCodeSignsWithIt() throws Exception {
        connect(key);
        bleBase.setTask(Collections.singletonList("17"), null, now(-HOUR), now(HOUR), 4, "55667788");
        assertTrue(await("setTaskCallBack").isRet());
        assertArrayEquals(new byte[]{0x55, 0x66, 0x77, (byte) 0x88}, key.systemCode);
    }
}
