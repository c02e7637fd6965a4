package com.sydelin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSON;
import com.sydelin.blesdk.BleBase;
import com.sydelin.standin.StandInKey;
import com.sydelin.standin.StandInLock;
import com.sydelin.utils.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import cc.makepower.blesdk.SdkMethodInterCallBack;
import cc.makepower.blesdk.bean.ResultBean;

/**
 * The caller's part, against a stand-in key and lock on Robolectric's Bluetooth. Not a test: run
 * it with mvn -B test -Dtest=BleExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
    private static final String KEY = "A4:C1:38:00:00:01";
    private static final String LOCK = "A4:C1:38:00:00:02";
    private static final String SECRET = "1A2B3C4D";

    private final Semaphore answered = new Semaphore(0);

    // The app's callback: every callback prints its name and result.
    private final SdkMethodInterCallBack callBack = (SdkMethodInterCallBack) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{SdkMethodInterCallBack.class}, (proxy, method, args) -> {
                ResultBean result = (ResultBean) args[0];
                System.out.println(method.getName() + ": ret=" + result.isRet() + " msg=" + result.getMsg()
                        + " obj=" + JSON.toJSONStringWithDateFormat(result.getObj(), "yyyy-MM-dd HH:mm:ss"));
                answered.release();
                return null;
            });

    @Test
    public void run() throws InterruptedException {
        // a phone with Bluetooth on and the app's permission granted
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        new StandInKey(KEY);
        new StandInLock(LOCK, 17, HexUtil.decodeHex(SECRET.toCharArray()));

        BleBase bleBase = new BleBase(callBack);
        step(() -> bleBase.bleConnect(adapter.getRemoteDevice(KEY), app, SECRET, SECRET, "00FF", true));
        step(bleBase::getKeyCode);
        step(bleBase::getBleInfo);
        step(bleBase::disConnect);

        step(() -> bleBase.bleConnect(adapter.getRemoteDevice(LOCK), app, SECRET, SECRET, "00FF", false));
        step(bleBase::getLockState);
        step(bleBase::disConnect);
    }

    /** Makes one call and waits for its callback. */
    private void step(Runnable call) throws InterruptedException {
        call.run();
        answered.tryAcquire(35, TimeUnit.SECONDS);
    }
}
