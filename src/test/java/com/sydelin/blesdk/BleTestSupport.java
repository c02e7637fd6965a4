package com.sydelin.blesdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.sydelin.standin.StandInDevice;
import com.sydelin.standin.StandInKey;
import com.sydelin.standin.StandInLock;
import com.sydelin.utils.HexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import cc.makepower.blesdk.SdkMethodInterCallBack;
import cc.makepower.blesdk.bean.ResultBean;

/**
 * A stand-in key and lock with Bluetooth on, and a BleBase whose callbacks are queued by name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleTestSupport {
    static final String KEY_MAC = "A4:C1:38:00:00:01";
    static final String LOCK_MAC = "A4:C1:38:00:00:02";
    static final String SECRET = "1A2B3C4D";
    static final String USER = "00FF";
    static final byte[] CODE = HexUtil.decodeHex(SECRET.toCharArray());
    static final long HOUR = 3600_000L;
    static final long LAG = 50;

    private final Map<String, BlockingQueue<ResultBean>> results = new ConcurrentHashMap<>();
    protected BleBase bleBase;
    protected StandInKey key;
    protected StandInLock lock;

    @Before
    public void setUpDevices() {
        BluetoothAdapter.getDefaultAdapter().enable();
        key = new StandInKey(KEY_MAC);
        lock = new StandInLock(LOCK_MAC, 17, CODE.clone());
        // as on a phone, the devices call back on another thread, a little later
        key.lag = LAG;
        lock.lag = LAG;
        bleBase = new BleBase((SdkMethodInterCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SdkMethodInterCallBack.class},
                (proxy, method, args) -> queue(method.getName()).add((ResultBean) args[0])));
    }

    @After
    public void tearDownLink() {
        bleBase.disConnect();
    }

    /** A second lock, id 18, with the same system code. */
    protected static StandInLock otherLock() {
        StandInLock other = new StandInLock("A4:C1:38:00:00:03", 18, CODE.clone());
        other.lag = LAG;
        return other;
    }

    private BlockingQueue<ResultBean> queue(String callback) {
        return results.computeIfAbsent(callback, name -> new LinkedBlockingQueue<>());
    }

    /** The next result of that callback, e.g. "bleConnectCallBack". */
    protected ResultBean await(String callback) throws InterruptedException {
        ResultBean result = queue(callback).poll(15, TimeUnit.SECONDS);
        assertNotNull(callback + " never came", result);
        return result;
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static Date now(long offset) {
        return new Date(System.currentTimeMillis() + offset);
    }

    protected static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(text);
    }

    /** Starts a connect to the device, as a key or as a lock. */
    protected void bleConnect(StandInDevice device, boolean asKey) {
        bleBase.bleConnect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.mac),
                RuntimeEnvironment.getApplication(), SECRET, SECRET, USER, asKey);
    }

    protected void connect(StandInDevice device) throws InterruptedException {
        bleConnect(device, device instanceof StandInKey);
        assertTrue(await("bleConnectCallBack").isRet());
    }
}
