package com.sydelin.blesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import cc.makepower.blesdk.bean.Door;
import cc.makepower.blesdk.bean.DoorSensor;
import cc.makepower.blesdk.bean.LockStateEntity;
import cc.makepower.blesdk.bean.LogEntity;
import cc.makepower.blesdk.bean.ResultBean;
import cc.makepower.blesdk.bean.SpringBolt;

public class LockJobsTest extends BleTestSupport {

    private LogEntity openReport() throws InterruptedException {
        // Open reports come as a list on readLogCallBack; only its first entry is looked at.
        return (LogEntity) ((List<?>) await("readLogCallBack").getObj()).get(0);
    }

    private LockStateEntity lockState() throws InterruptedException {
        bleBase.getLockState();
        ResultBean result = await("getLockStateCallBack");
        assertTrue(result.isRet());
        return (LockStateEntity) result.getObj();
    }

    @Test
    public void initLockCodeWritesDirectionAndId() throws Exception {
        connect(lock);
        // Nothing is awaited for initLockCode(false). Its direction shows up only in the write
        // made by initLockCode("21"), as param[0] 0x02, where true below gives 0x01.
        bleBase.initLockCode(false);
        bleBase.initLockCode("21");
        assertTrue(await("initLockCodeCallBack").isRet());
        assertEquals(0x02, lock.param[0]);
        assertEquals(21, lock.lockId);

        bleBase.initLockCode("22", true);
        assertTrue(await("initLockCodeCallBack").isRet());
        assertEquals(0x01, lock.param[0]);
        bleBase.getLockCode();
        // The id is read back as a string.
        assertEquals("22", await("getLockCodeCallBack").getObj());
    }

    @Test
    public void getLockStateMapsTheLocksState() throws Exception {
        connect(lock);
        lock.doorSensor = 1;
        lock.springBolt = 1;
        lock.door = 2;
        // Raw values 1, 1 and 2 map to OFF, RETRACTION and OPENTIMEOUT. The out-of-range 5, 7 and
        // 9 below map to UNKNOWN, and the state read still succeeds.
        LockStateEntity state = lockState();
        assertEquals(DoorSensor.OFF, state.getDoorSensorStat());
        assertEquals(SpringBolt.RETRACTION, state.getSpringBoltStat());
        assertEquals(Door.OPENTIMEOUT, state.getDoorStat());

        lock.doorSensor = 5;
        lock.springBolt = 7;
        lock.door = 9;
        state = lockState();
        assertEquals(DoorSensor.UNKNOWN, state.getDoorSensorStat());
        assertEquals(SpringBolt.UNKNOWN, state.getSpringBoltStat());
        assertEquals(Door.UNKNOWN, state.getDoorStat());
    }

    @Test
    public void lockStateAndClockBeforeAnyConnectReportThroughTheirOwnCallbacks() throws Exception {
        bleBase.getLockState();
        // With no connect, each job still answers on its own callback name, with this message for
        // the state read.
        assertEquals("BluetoothDevice is null", await("getLockStateCallBack").getMsg());
        bleBase.setBleClock(new Date());
        assertFalse(await("setBleClockCallBack").isRet());
    }

    @Test
    public void setBleClockSetsTheLocksClock() throws Exception {
        connect(lock);
        lock.setClock(date("2020-01-01 00:00"));
        bleBase.setBleClock(new Date());
        assertTrue(await("setBleClockCallBack").isRet());
        assertEquals(System.currentTimeMillis() / 60000, lock.clock().getTime() / 60000, 1);
    }

    @Test
    public void openLockOpensInsideTheWindowAndReportsIt() throws Exception {
        lock.lockId = 22;
        connect(lock);
        // The window runs from an hour ago to an hour ahead on a lock whose id matches, so the
        // open is allowed and counted once.
        bleBase.openLock("22", now(-HOUR), now(HOUR));
        LogEntity report = openReport();
        assertTrue(report.isSuccess());
        assertEquals("22", report.getLockId());
        assertTrue(await("openLockCallBack").isRet());
        assertEquals(1, lock.opens);
    }

    @Test
    public void setTaskWithAPastWindowIsRefused() throws Exception {
        lock.lockId = 22;
        connect(lock);
        bleBase.setTask(Collections.singletonList("22"), null, now(-3 * HOUR), now(-HOUR), 0);
        assertFalse(openReport().isSuccess());
        // The refusal shows only in the report: the call itself still reports ret true, and the
        // lock is not opened.
        assertTrue(await("openLockCallBack").isRet());
        assertEquals(0, lock.opens);
    }

    @Test
    public void anOpenTheLockCannotTakeFails() throws Exception {
        lock.lockId = 22;
        connect(lock);
        // the link is lost; the app hears of it a second later
        lock.lag = 1000;
        lock.drop();
        bleBase.openLock("22", now(-HOUR), now(HOUR));
        assertFalse(await("openLockCallBack").isRet());
        // The disconnect is still reported, after the lag.
        assertTrue(await("disConnectCallBack").isRet());

        // The normal lag is put back so the reconnect links as usual, then the link is dropped
        // again the same way.
        lock.lag = LAG;
        connect(lock);
        lock.lag = 1000;
        lock.drop();
        bleBase.setTask(Collections.singletonList("22"), null, now(-HOUR), now(HOUR), 0);
        // setTask also reports its failed open on openLockCallBack.
        assertFalse(await("openLockCallBack").isRet());
        assertEquals(0, lock.opens);
    }

    @Test
    public void readLogOnALockIsEmpty() throws Exception {
        connect(lock);
        bleBase.readLog();
        ResultBean result = await("readLogCallBack");
        assertTrue(result.isRet());
        // A lock gives an empty log with ret true, not a failure.
        assertTrue(((List<?>) result.getObj()).isEmpty());
    }

    @Test
    public void setBleNameRenamesTheLock() throws Exception {
        connect(lock);
        bleBase.setBleName("Lock-3");
        assertTrue(await("removeLogCallBack").isRet());
        assertEquals("Lock-3", lock.name);
    }
}
