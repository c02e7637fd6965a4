package com.sydelin.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydelin.blelibraryv1.action.SetKeySystemCodeAction;
import com.sydelin.blelibraryv1.data.KeySystemCode;
import com.sydelin.utils.HexUtil;

import org.junit.Test;

import cc.makepower.blesdk.bean.BleInfoEntity;
import cc.makepower.blesdk.bean.ResultBean;

public class ConnectionTest extends BleTestSupport {

    @Test
    public void connectingAKeyWritesTheSystemCodeFromTheSecret() throws Exception {
        connect(key);
        assertArrayEquals(HexUtil.decodeHex(SECRET.toCharArray()), key.systemCode);
        // the step bleConnect runs ends as soon as the key confirms
        byte[] code = {0x11, 0x22, 0x33, 0x44};
        long start = System.nanoTime();
        assertTrue(new SetKeySystemCodeAction(KEY_MAC, 1, new KeySystemCode(code)).setKeySystemCode());
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        assertArrayEquals(code, key.systemCode);
    }

    @Test
    public void lockConnects() throws Exception {
        connect(lock);
        assertTrue(lock.isLinked());
    }

    @Test
    public void aLinkTheDeviceRefusesTimesOut() throws Exception {
        lock.refuse = true;
        bleConnect(lock, false);
        // the connect is given up after 30 s
        Thread.sleep(20_000);
        ResultBean result = await("bleConnectCallBack");
        assertFalse(result.isRet());
        assertEquals("timeout", result.getMsg());
    }

    @Test
    public void aReplyWithNoKnownCommandIsPassedOver() throws Exception {
        // connected as a key, the lock answers SET_KEY_SYSTEM_CODE with a 0xFF frame, on the
        // writing thread
        lock.lag = 0;
        bleConnect(lock, true);
        assertTrue(await("bleConnectCallBack").isRet());
    }

    @Test
    public void callsBeforeAnyConnectReportNoDevice() throws Exception {
        bleBase.getBleInfo();
        ResultBean result = await("getBleInfoCallBack");
        assertFalse(result.isRet());
        assertEquals("BluetoothDevice is null", result.getMsg());
    }

    @Test
    public void disConnectEndsTheSessionUntilTheNextConnect() throws Exception {
        connect(key);
        bleBase.disConnect();
        assertTrue(await("disConnectCallBack").isRet());
        assertFalse(key.isLinked());
        bleBase.getBleInfo();
        assertFalse(await("getBleInfoCallBack").isRet());

        connect(key);
        bleBase.getBleInfo();
        assertTrue(await("getBleInfoCallBack").isRet());
    }

    @Test
    public void theDeviceDroppingTheLinkEndsTheSession() throws Exception {
        connect(lock);
        lock.drop();
        assertTrue(await("disConnectCallBack").isRet());
        bleBase.getBleInfo();
        assertFalse(await("getBleInfoCallBack").isRet());
    }

    @Test
    public void keyCodeIsTheKeysAddress() throws Exception {
        connect(key);
        bleBase.getKeyCode();
        ResultBean result = await("getKeyCodeCallBack");
        assertTrue(result.isRet());
        assertEquals(KEY_MAC, result.getObj());
    }

    @Test
    public void aLockHasNoKeyCode() throws Exception {
        connect(lock);
        bleBase.getKeyCode();
        ResultBean result = await("getKeyCodeCallBack");
        assertFalse(result.isRet());
        assertEquals(LOCK_MAC, result.getObj());
    }

    @Test
    public void keyInfoComesFromTheKey() throws Exception {
        connect(key);
        bleBase.getBleInfo();
        ResultBean result = await("getBleInfoCallBack");
        assertTrue(result.isRet());
        BleInfoEntity info = (BleInfoEntity) result.getObj();
        assertEquals(key.version, info.getFirmwareVersion());
        assertEquals(key.battery, info.getBatteryPower());
        assertEquals(key.clock().getTime() / 60000, info.getClock().getTime() / 60000);
    }

    @Test
    public void lockInfoGivesItsVersion() throws Exception {
        connect(lock);
        bleBase.getBleInfo();
        ResultBean result = await("getBleInfoCallBack");
        assertTrue(result.isRet());
        assertEquals(lock.version, ((BleInfoEntity) result.getObj()).getFirmwareVersion());
    }
}
