/*
 * Wraps a Bluetooth LE key and lock command library behind SdkMethodInterFace, reporting every
 * outcome as a ResultBean through the matching SdkMethodInterCallBack method. bleConnect must run
 * first: it stores the secret, user id and device kind, registers the inner BleMangerV1Callback,
 * starts the link and queues a task that polls for up to 30 s until that callback marks the link
 * as up. Most other public methods check the stored device, then queue one command action on the
 * same single-thread executor, so commands run one at a time and wait behind the connect poll. The
 * type field picks key-side or lock-side actions in most methods. Unlock events pushed by the
 * device are turned into the shared LogEntity, reported through readLogCallBack, and followed by
 * removeLog.
 */
package com.sydelin.blesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import cc.makepower.blesdk.SdkMethodInterCallBack;
import cc.makepower.blesdk.SdkMethodInterFace;
import cc.makepower.blesdk.bean.BleInfoEntity;
import cc.makepower.blesdk.bean.Door;
import cc.makepower.blesdk.bean.DoorSensor;
import cc.makepower.blesdk.bean.LockStateEntity;
import cc.makepower.blesdk.bean.LogEntity;
import cc.makepower.blesdk.bean.LogType;
import cc.makepower.blesdk.bean.ResultBean;
import cc.makepower.blesdk.bean.SpringBolt;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blebaselib.TimeUtils;
import com.sydelin.blelibraryv1.action.CleanKeyEventAction;
import com.sydelin.blelibraryv1.action.GetKeyEventsAction;
import com.sydelin.blelibraryv1.action.GetKeyInfoAction;
import com.sydelin.blelibraryv1.action.GetLockIdAction;
import com.sydelin.blelibraryv1.action.GetLockInfo;
import com.sydelin.blelibraryv1.action.GetLockStatus;
import com.sydelin.blelibraryv1.action.InitKeyAction;
import com.sydelin.blelibraryv1.action.InitLockAction;
import com.sydelin.blelibraryv1.action.KeyOfflineOpenAction;
import com.sydelin.blelibraryv1.action.KeyOnLineOpenAction;
import com.sydelin.blelibraryv1.action.SetBleNameAction;
import com.sydelin.blelibraryv1.action.SetKeySystemCodeAction;
import com.sydelin.blelibraryv1.action.SetLockParamAction;
import com.sydelin.blelibraryv1.action.SetOpenLockAction;
import com.sydelin.blelibraryv1.action.SetProKeyAction;
import com.sydelin.blelibraryv1.action.SetTimeAction;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.ble.BleMangerV1Callback;
import com.sydelin.blelibraryv1.data.EventData;
import com.sydelin.blelibraryv1.data.KeySystemCode;
import com.sydelin.blelibraryv1.data.LockParam;
import com.sydelin.blelibraryv1.data.OpenKey;
import com.sydelin.blelibraryv1.data.OpenLock;
import com.sydelin.blelibraryv1.data.ProKey;
import com.sydelin.utils.HexUtil;
import com.sydelin.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 产品的实现类
 */

public class BleBase implements SdkMethodInterFace {
    /**
     * Receives every result this class produces; set once in the constructor and called from the
     * caller's thread, the executor thread, or the manager callback thread, depending on the
     * method.
     */
    private SdkMethodInterCallBack bleCallBack;
    /**
     * Hex string from bleConnect, decoded with HexUtil.decodeHex into a KeySystemCode whenever a
     * key-side action needs signing; the overloads that take systemCode use that argument instead.
     */
    private String mSecretKey;
    private String mSecretLock;
    /**
     * Parsed from the userID string as hexadecimal, so "00A1" gives 161; log entries format it
     * back with %04X, which turns 161 into "00A1" again.
     */
    private int mUserId;
    /**
     * Holds the context without keeping it alive; get() may return null once it is collected, and
     * that value is what reaches BleManagerV1.init and the event-reading actions.
     */
    private WeakReference<Context> mReference;
    /**
     * Null until the first bleConnect and replaced by each later one; after disConnect it is shut
     * down, so queued-style methods take their failure branch until the next connect.
     */
    private ExecutorService mExecutorService = null;
    /**
     * Set by bleConnect; its address identifies the target in every action, and the null checks in
     * the command methods compare against it.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Cleared by the connect callback when the link is up.
     */
    private volatile boolean isRunning;
    /**
     * Staged lock parameters for the lock side: initLockCode(boolean) replaces it with a new
     * direction-only instance, and initLockCode(String) adds the id to whatever is staged before
     * sending it.
     */
    private LockParam lockParam = new LockParam();
    /**
     * Set to 1 on connect and again after a successful removeLog.
     */
    private int eventPos;
    /**
     * Set from isKeyDevice in bleConnect; getKeyCode and initKey report failure unless it is 0,
     * and most commands branch on it.
     */
    private int type;//0钥匙 1门锁
    /**
     * One entity per connection: openLock and setTask store the lock code in it, and the receive
     * callback fills success, user and date before handing this same instance to readLogCallBack.
     */
    private LogEntity mLogEntity;
    /**
     * Message placed in the ResultBean when a command is issued before any device was stored.
     */
    private static final String DEVICE_NULL = "BluetoothDevice is null";

    /**
     * Only stores the callback; no connection exists until bleConnect is called.
     */
    public BleBase(SdkMethodInterCallBack bleCallBack) {
        this.bleCallBack = bleCallBack;
    }

    /**
     * Resets the session state, starts the link, and queues a poll that reports bleConnectCallBack
     * exactly once, with success or "timeout".
     */
    public void bleConnect(final BluetoothDevice device, final Context context, final String secretKey,
                           final String secretLock, final String userID, final boolean isKeyDevice) {
        //启动
        mReference = new WeakReference<Context>(context);
        mBluetoothDevice = device;
        // Set before connect is called, so a connect callback that arrives quickly clears it after
        // this write rather than being overwritten by it.
        isRunning = true;
        eventPos = 1;
        mSecretKey = secretKey;
        mSecretLock = secretLock;
        mLogEntity = new LogEntity();
        mLogEntity.setUserId(userID);
        // A userID that is not valid hex throws NumberFormatException here on the caller's thread,
        // before any link is started and before any callback is sent.
        mUserId =Integer.valueOf(userID,16);
        // The key side logs as LogType.KEY with type 0; the lock side logs as LogType.BLE with
        // type 1.
        if (isKeyDevice) {
            type = 0;
            mLogEntity.setLogType(LogType.KEY);
        } else {
            mLogEntity.setLogType(LogType.BLE);
            type = 1;

        }
        //设置广播，连接
        BleManagerV1.getInstance().init(mReference.get(), mBleMangerV1Callback);
        // A new single-thread executor is created on each connect. All actions are queued on it
        // and run one at a time, in the order they were submitted, so a command never overlaps the
        // one before it.
        // The previous executor, if any, ends once its queued actions have run.
        if (null != mExecutorService) mExecutorService.shutdown();
        mExecutorService = Executors.newSingleThreadExecutor();
        // Connection starts asynchronously; only the connect callback's status decides whether the
        // poll below succeeds.
        BleManagerV1.getInstance().connect(mBluetoothDevice.getAddress());


        // Checked on the executor just created above; the else branch reports the same "timeout"
        // message the poll uses.
        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Milliseconds from System.nanoTime, which is monotonic, so the 30 000 ms
                    // window is not affected by changes to the wall clock.
                    long start = System.nanoTime() / 1000000;
                    //检查是否连接成功
                    while (30000 > System.nanoTime() / 1000000 - start) {
                        //连接成功后继续
                        if (!isRunning) {
                            // A fixed 500 ms pause follows link-up before anything is written or
                            // success is reported.
                            SystemClock.sleep(500);

                            // For a key, the system code from mSecretKey and the user id are
                            // written right after connecting; the boolean result of
                            // setKeySystemCode is not checked, so success is reported either way.
                            if (isKeyDevice) {
                                SetKeySystemCodeAction setKeySystemCodeAction = new SetKeySystemCodeAction(device.getAddress(),
                                        mUserId, new KeySystemCode(HexUtil.decodeHex(mSecretKey.toCharArray())));
                                setKeySystemCodeAction.setKeySystemCode();
                            }

                            // Reported from the executor thread, so commands the caller queued
                            // after bleConnect run only after this point.
                            bleCallBack.bleConnectCallBack(setResultBean(true, "", null));
                            return;
                        }
                    }
                    // Reached when 30 000 ms pass without the connect callback clearing isRunning;
                    // commands already queued behind the poll still run afterwards.
                    bleCallBack.bleConnectCallBack(setResultBean(false, "timeout", null));
                }
            });
        } else {
            bleCallBack.bleConnectCallBack(setResultBean(false, "timeout", null));
        }
    }

    /**
     * Stops the executor, then releases the link and the manager, and always reports through
     * disConnectCallBack; also called from the connect callback when a link attempt fails.
     */
    public void disConnect() {
        if (null != mExecutorService) {
            // shutdown lets the running task finish; after 100 ms shutdownNow interrupts it and
            // drops queued tasks, and a second 100 ms wait follows before the code moves on.
            mExecutorService.shutdown();
            try {
                if (!mExecutorService.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                    mExecutorService.shutdownNow();
                    if (!mExecutorService.awaitTermination(100, TimeUnit.MILLISECONDS))
                        System.err.println("Pool did not terminate");
                }
            } catch (InterruptedException ie) {
                mExecutorService.shutdownNow();
                // Restores the interrupt flag so code further up the calling thread can still see
                // that it was interrupted.
                Thread.currentThread().interrupt();
            }
        }
        // With no device stored, the executor is still shut down above but the manager is left
        // untouched and failure is reported.
        if (null == mBluetoothDevice) {
            bleCallBack.disConnectCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }
        BleManagerV1.getInstance().disconnect(mBluetoothDevice.getAddress());
        // onDestroy runs after disconnect; a later bleConnect calls init again before connecting.
        BleManagerV1.getInstance().onDestroy();
        bleCallBack.disConnectCallBack(setResultBean(true, "", null));

    }


    /**
     * Reads the lock id on the executor; success returns it as a decimal string with a null
     * message, failure returns an empty message and no value.
     */
    public void getLockCode() {
        // 获取设备id
        if (null == mBluetoothDevice) {
            bleCallBack.getLockCodeCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }
        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    GetLockIdAction getLockIdAction = new GetLockIdAction(mBluetoothDevice.getAddress());
                    boolean ret = getLockIdAction.getLockId();
                    if (!ret) {
                        bleCallBack.getLockCodeCallBack(setResultBean(ret, "", null));
                    } else {
                        bleCallBack.getLockCodeCallBack(setResultBean(ret,null,
                                String.valueOf(getLockIdAction.getLockID())));
                    }

                }
            });
        } else {
            bleCallBack.getLockCodeCallBack(setResultBean(false, "", null));
        }

    }

    /**
     * 直接返回蓝牙地址
     */
    public void getKeyCode() {
        // Answers at once on the caller's thread without talking to the device: the Bluetooth
        // address is returned in both cases, but ret is true only on the key side.
        if(0==type)
        {
            bleCallBack.getKeyCodeCallBack(setResultBean(true, "", mBluetoothDevice.getAddress()));
        }else
        bleCallBack.getKeyCodeCallBack(setResultBean(false, "", mBluetoothDevice.getAddress()));



    }

    /**
     * Both sides return an entity even when the read fails, so callers must check ret before
     * trusting its fields.
     */
    public void getBleInfo() {
        if (null == mBluetoothDevice) {
            bleCallBack.getBleInfoCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }
        if (!mExecutorService.isShutdown()) {

            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (type == 0) {
                        // On a key, battery, clock and versions all come from the device, and the
                        // validity period is always set to 0.
                        GetKeyInfoAction getKeyInfoAction = new GetKeyInfoAction(mBluetoothDevice.getAddress());
                        boolean ret = getKeyInfoAction.readKeyInfo();
                        BleInfoEntity keyInfoEntity = new BleInfoEntity();
                        keyInfoEntity.setBatteryPower(getKeyInfoAction.getBatteryPower());
                        keyInfoEntity.setClock(getKeyInfoAction.getClock());
                        keyInfoEntity.setHardwareVersion(getKeyInfoAction.getHardwareVersion());
                        keyInfoEntity.setFirmwareVersion(getKeyInfoAction.getFirmwareVersion());
                        keyInfoEntity.setValidityPeriod(0);

                        bleCallBack.getBleInfoCallBack(setResultBean(ret, "", keyInfoEntity));
                    } else {
                        // On a lock, only the versions come from the device; the clock is the
                        // phone's current time and no battery value is set.
                        GetLockInfo getLockInfo = new GetLockInfo(mBluetoothDevice.getAddress());
                        boolean ret = getLockInfo.readLockInfo();
                        BleInfoEntity bleInfoEntity = new BleInfoEntity();
                        bleInfoEntity.setClock(new Date());
                        bleInfoEntity.setHardwareVersion(getLockInfo.getHardwareVersion());
                        bleInfoEntity.setFirmwareVersion(getLockInfo.getFirmwareVersion());

                        bleCallBack.getBleInfoCallBack(setResultBean(ret, "", bleInfoEntity));

                    }


                }
            });
        } else {
            bleCallBack.getBleInfoCallBack(setResultBean(false, "", null));
        }


    }

    /**
     * Reads the lock status once and maps its three raw fields onto the SDK enums; the entity is
     * delivered only when the read succeeded.
     */
    public void getLockState() {
        if (null == mBluetoothDevice) {
            bleCallBack.getLockStateCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }
        if (!mExecutorService.isShutdown()) {

            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {

                    GetLockStatus getLockStatus = new GetLockStatus(mBluetoothDevice.getAddress());
                    boolean ret = getLockStatus.getStatus();
                    LockStateEntity lockStateEntity =new LockStateEntity();
                    // Door sensor: 0 maps to ON, 1 to OFF, any other value to UNKNOWN.
                    if(getLockStatus.getLockStatus().getDoorSensor()==0x00){
                        lockStateEntity.setDoorSensorStat(DoorSensor.ON);
                    }else
                    if(getLockStatus.getLockStatus().getDoorSensor()==0x01){
                        lockStateEntity.setDoorSensorStat(DoorSensor.OFF);
                    }else{
                        lockStateEntity.setDoorSensorStat(DoorSensor.UNKNOWN);
                    }
                    // Spring bolt: 0 maps to POPUP, 1 to RETRACTION, any other value to UNKNOWN.
                    if(getLockStatus.getLockStatus().getSpringBolt()==0x00){
                        lockStateEntity.setSpringBoltStat(SpringBolt.POPUP);
                    }else
                    if(getLockStatus.getLockStatus().getSpringBolt()==0x01){
                        lockStateEntity.setSpringBoltStat(SpringBolt.RETRACTION);
                    }else{
                        lockStateEntity.setSpringBoltStat(SpringBolt.UNKNOWN);
                    }
                    // Door: 0 is CLOSE, 1 OPEN, 2 OPENTIMEOUT, 3 BREAKLOCK, anything else UNKNOWN;
                    // these fields are read before ret is checked.
                    if(getLockStatus.getLockStatus().getDoor()==0x00){
                        lockStateEntity.setDoorStat(Door.CLOSE);
                    }else
                    if(getLockStatus.getLockStatus().getDoor()==0x01){
                        lockStateEntity.setDoorStat(Door.OPEN);
                    }else
                    if(getLockStatus.getLockStatus().getDoor()==2){
                        lockStateEntity.setDoorStat(Door.OPENTIMEOUT);
                    }else
                    if(getLockStatus.getLockStatus().getDoor()==3){
                        lockStateEntity.setDoorStat(Door.BREAKLOCK);
                    }else{
                        lockStateEntity.setDoorStat(Door.UNKNOWN);
                    }

                    if(ret){
                        // On success the entity built above is passed to the callback.
                        bleCallBack.getLockStateCallBack(setResultBean(true, "", lockStateEntity));
                    }else
                    bleCallBack.getLockStateCallBack(setResultBean(false, "", null));
                }
            });
        } else {
            bleCallBack.getLockStateCallBack(setResultBean(false, "", null));
        }

    }

    /**
     * Queues SetTimeAction, which is built from the address alone, and reports its boolean result.
     */
    public void setBleClock(final Date date) {
        if (null == mBluetoothDevice) {
            bleCallBack.setBleClockCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }
        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    SetTimeAction setTimeAction = new SetTimeAction(mBluetoothDevice.getAddress());
                    boolean ret = setTimeAction.setTime();
                    bleCallBack.setBleClockCallBack(setResultBean(ret, "", null));
                }
            });
        } else {
            bleCallBack.setBleClockCallBack(setResultBean(false, "", null));
        }
    }

    /**
     * Only a key can be initialised; on the lock side the task still runs but reports failure
     * together with the address.
     */
    public void initKey() {
        if (null == mBluetoothDevice) {
            bleCallBack.initKeyCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }

        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    if(0==type){

                        // The key is initialised with the KeySystemCode decoded from the secret
                        // passed to bleConnect.
                        boolean ret = new InitKeyAction(mBluetoothDevice.getAddress(), new KeySystemCode(HexUtil.decodeHex(mSecretKey.toCharArray()))).initKey();
                        bleCallBack.initKeyCallBack(setResultBean(ret, "", mBluetoothDevice.getAddress()));

                    }else
                    bleCallBack.initKeyCallBack(setResultBean(false, "", mBluetoothDevice.getAddress()));
                }
            });
        } else {
            bleCallBack.initKeyCallBack(setResultBean(false, "", mBluetoothDevice.getAddress()));
        }
    }

    /**
     * Writes a lock id: a key receives it through InitLockAction, while a lock receives the staged
     * lockParam through SetLockParamAction.
     */
    public void initLockCode(final String lockCode) {
        if (null == mBluetoothDevice) {
            bleCallBack.initLockCodeCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }
        if (!mExecutorService.isShutdown()) {
            if(type==0){
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // On a key the lock id is written through InitLockAction, signed with the
                        // stored secretKey. The code is parsed as decimal on the worker thread.
                        InitLockAction initLockAction = new InitLockAction(mBluetoothDevice.getAddress(), Integer.valueOf(lockCode), new KeySystemCode(HexUtil.decodeHex(mSecretKey.toCharArray())));
                        boolean ret = initLockAction.setLockId();
                        if (ret) {
                            bleCallBack.initLockCodeCallBack(setResultBean(true, "", null));
                        } else
                            bleCallBack.initLockCodeCallBack(setResultBean(false, "", null));
                    }
                });

            }else {
                // Reuses the staged lockParam, so a direction set earlier through
                // initLockCode(boolean) is sent along with the lock id. The id is parsed as
                // decimal, and a non-numeric lockCode throws on the calling thread.
                lockParam.setLockId(Integer.valueOf(lockCode));

                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        SetLockParamAction setLockParamAction = new SetLockParamAction(mBluetoothDevice.getAddress(), lockParam);
                        boolean ret = setLockParamAction.setLockParam();
                        if (ret) {
                            bleCallBack.initLockCodeCallBack(setResultBean(true, "", null));
                        } else
                            bleCallBack.initLockCodeCallBack(setResultBean(false, "", null));
                    }
                });



            }

        } else {
            bleCallBack.initLockCodeCallBack(setResultBean(false, "", null));
        }
    }

    /**
     * Like initLockCode(String), but on the lock side a fresh LockParam holding this direction
     * replaces whatever was staged; on the key side leftOpen has no effect.
     */
    public void initLockCode(final String lockCode,final boolean leftOpen) {
        if (null == mBluetoothDevice) {
            bleCallBack.initLockCodeCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }
        if (!mExecutorService.isShutdown()) {
            if(type==0){
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        InitLockAction initLockAction = new InitLockAction(mBluetoothDevice.getAddress(), Integer.valueOf(lockCode), new KeySystemCode(HexUtil.decodeHex(mSecretKey.toCharArray())));
                        boolean ret = initLockAction.setLockId();
                        if (ret) {
                            bleCallBack.initLockCodeCallBack(setResultBean(true, "", null));
                        } else
                            bleCallBack.initLockCodeCallBack(setResultBean(false, "", null));
                    }
                });

            }else {
                // The new LockParam stays stored, so a later initLockCode(String) sends this
                // direction again.
                lockParam=new LockParam();
                if(leftOpen){
                    lockParam.setDirection(LockParam.LOCK_LEFT);
                }else
                lockParam.setDirection(LockParam.LOCK_RIGHT);
                // Parsed as decimal on the caller's thread; a non-numeric code throws before
                // anything is queued or reported.
                lockParam.setLockId(Integer.valueOf(lockCode));

                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        SetLockParamAction setLockParamAction = new SetLockParamAction(mBluetoothDevice.getAddress(), lockParam);
                        boolean ret = setLockParamAction.setLockParam();
                        if (ret) {
                            bleCallBack.initLockCodeCallBack(setResultBean(true, "", null));
                        } else
                            bleCallBack.initLockCodeCallBack(setResultBean(false, "", null));
                    }
                });



            }

        } else {
            bleCallBack.initLockCodeCallBack(setResultBean(false, "", null));
        }
    }
    /*
* 只提供参数 ，方向参数
*
* */
    public void initLockCode(boolean leftOpen) {
        // Only stages the direction: nothing is sent and no callback fires until
        // initLockCode(String) sends it with an id.
        lockParam=new LockParam();
        if(leftOpen){
            lockParam.setDirection(LockParam.LOCK_LEFT);
        }else
            lockParam.setDirection(LockParam.LOCK_RIGHT);

    }

    /**
     * Grants one opening window for a lock code, reported through openLockCallBack; on a key it is
     * signed with the connect-time secret.
     */
    public void openLock(final String lockCode, final Date startTime, final Date endTime) {
        if (null == mBluetoothDevice) {
            bleCallBack.openLockCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }
        // Stored on the caller's thread before queuing, so an unlock event pushed later by the
        // device is logged under this lock code.
        mLogEntity.setLockId(lockCode);
        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    if(type==0)
                    {

                        // Start and end are packed with TimeUtils.dateToBytesYMDHM, which keeps
                        // year through minute, and the code is parsed as a decimal int.
                        OpenKey openKey = new OpenKey(TimeUtils.dateToBytesYMDHM(startTime), TimeUtils.dateToBytesYMDHM(endTime),
                                Integer.valueOf(lockCode));
                        KeyOnLineOpenAction keyOnLineOpenAction = new KeyOnLineOpenAction(mBluetoothDevice.getAddress(),
                                new KeySystemCode(HexUtil.decodeHex(mSecretKey.toCharArray())), mUserId, openKey);
                        if (keyOnLineOpenAction.setKeyOnlineOpen()) {
                            bleCallBack.openLockCallBack(setResultBean(true, "", null));
                        } else
                            bleCallBack.openLockCallBack(setResultBean(false, keyOnLineOpenAction.getResult(), null));

                    }else{
                        // Lock side: the window, user id and lock id are written straight to the
                        // lock in one OpenLock record.
                        OpenLock openLock = new OpenLock();
                        openLock.setStartTime(TimeUtils.dateToBytesYMDHM(startTime));
                        openLock.setEndTime(TimeUtils.dateToBytesYMDHM(endTime));
                        openLock.setUserId(mUserId);
                        openLock.setLockId(Integer.valueOf(lockCode));
                        SetOpenLockAction setOpenLockAction = new SetOpenLockAction(mBluetoothDevice.getAddress(), openLock);
                        boolean ret = setOpenLockAction.setOpenLock();
                        bleCallBack.openLockCallBack(setResultBean(ret, "", null));
                    }



                }
            });
        } else {
            bleCallBack.openLockCallBack(setResultBean(false, "", null));
        }

    }

    /**
     * Same as the three-argument openLock, except that the key side signs with the given
     * systemCode; the lock side does not use systemCode.
     */
    public void openLock(final String lockCode, final Date startTime, final Date endTime,final String systemCode) {
        if (null == mBluetoothDevice) {
            bleCallBack.openLockCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }
        mLogEntity.setLockId(lockCode);
        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    if(type==0)
                    {

                        OpenKey openKey = new OpenKey(TimeUtils.dateToBytesYMDHM(startTime), TimeUtils.dateToBytesYMDHM(endTime),
                                Integer.valueOf(lockCode));
                        KeyOnLineOpenAction keyOnLineOpenAction = new KeyOnLineOpenAction(mBluetoothDevice.getAddress(),
                                new KeySystemCode(HexUtil.decodeHex(systemCode.toCharArray())), mUserId, openKey);
                        if (keyOnLineOpenAction.setKeyOnlineOpen()) {
                            bleCallBack.openLockCallBack(setResultBean(true, "", null));
                        } else
                            bleCallBack.openLockCallBack(setResultBean(false, keyOnLineOpenAction.getResult(), null));

                    }else{
                        OpenLock openLock = new OpenLock();
                        openLock.setStartTime(TimeUtils.dateToBytesYMDHM(startTime));
                        openLock.setEndTime(TimeUtils.dateToBytesYMDHM(endTime));
                        openLock.setUserId(mUserId);
                        openLock.setLockId(Integer.valueOf(lockCode));
                        SetOpenLockAction setOpenLockAction = new SetOpenLockAction(mBluetoothDevice.getAddress(), openLock);
                        boolean ret = setOpenLockAction.setOpenLock();
                        bleCallBack.openLockCallBack(setResultBean(ret, "", null));
                    }



                }
            });
        } else {
            bleCallBack.openLockCallBack(setResultBean(false, "", null));
        }

    }

    /**
     * Key side with areas exactly ["rayo"] writes a ProKey window; otherwise a positive time
     * writes offline windows for every lock, and a time of zero or less opens only the first lock
     * online. The lock side sends the first lock code.
     */
    public void setTask(final List<String> lockCode, final List<String> areas, final Date startTime, final Date endTime, final int time) {
        if (null == mBluetoothDevice) {
            bleCallBack.setTaskCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }
        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (type == 0) {
                        // The check needs areas to hold exactly one element equal to "rayo"; a
                        // null list or any other size falls through to the lock-code cases.
                        if (null != areas && areas.size() == 1 && areas.get(0).equals("rayo")) {

                            ProKey proKey = new ProKey((byte) 0xf6, TimeUtils.dateToBytesYMDHM(startTime), TimeUtils.dateToBytesYMDHM(endTime));
                            SetProKeyAction setProKeyAction = new SetProKeyAction(mBluetoothDevice.getAddress(), mUserId, proKey);
                            if (setProKeyAction.setProKey()) {
                                // On success the message is the action's toString output rather
                                // than an empty string.
                                bleCallBack.setTaskCallBack(setResultBean(true, setProKeyAction.toString(), null));

                            } else
                                bleCallBack.setTaskCallBack(setResultBean(false, "", null));

                        } else if (null != lockCode && lockCode.size() > 0) {

                            // With a positive time, the window for every listed lock ends at
                            // whichever comes first, endTime or startTime plus time hours.
                            if (time > 0) {
                                List<OpenKey> keyList = new ArrayList<>();
                                Date cappedEndTime = endTime;
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(startTime);
                                cal.add(Calendar.HOUR_OF_DAY, time);
                                // Example: start 08:00, time 4 and end 18:00 give a cap of 12:00,
                                // which replaces the end; with end 10:00 the cap is later, so
                                // 10:00 is kept.
                                if (endTime.getTime() > cal.getTime().getTime()) {
                                    cappedEndTime = cal.getTime();
                                }
                                // Each code becomes one OpenKey with the same window, and the
                                // whole list is written in a single offline action.
                                for (String code : lockCode) {
                                    keyList.add(new OpenKey(TimeUtils.dateToBytesYMDHM(startTime),
                                            TimeUtils.dateToBytesYMDHM(cappedEndTime), Integer.valueOf(code)));
                                }
                                KeyOfflineOpenAction keyOfflineOpenAction = new KeyOfflineOpenAction(mBluetoothDevice.getAddress(),
                                        new KeySystemCode(HexUtil.decodeHex(mSecretKey.toCharArray())), mUserId, keyList);
                                if (keyOfflineOpenAction.setKeyOfflineOpens()) {
                                    bleCallBack.setTaskCallBack(setResultBean(true, "", null));
                                } else
                                    bleCallBack.setTaskCallBack(setResultBean(false, keyOfflineOpenAction.getResult(), null));

                            } else {
                                // With time zero or less only the first lock code is used; it is
                                // also stored for unlock logging, and the result goes to
                                // openLockCallBack instead of setTaskCallBack.
                                mLogEntity.setLockId(lockCode.get(0));
                                OpenKey openKey = new OpenKey(TimeUtils.dateToBytesYMDHM(startTime), TimeUtils.dateToBytesYMDHM(endTime),
                                        Integer.valueOf(lockCode.get(0)));
                                KeyOnLineOpenAction keyOnLineOpenAction = new KeyOnLineOpenAction(mBluetoothDevice.getAddress(),
                                        new KeySystemCode(HexUtil.decodeHex(mSecretKey.toCharArray())), mUserId, openKey);
                                if (keyOnLineOpenAction.setKeyOnlineOpen()) {
                                    bleCallBack.openLockCallBack(setResultBean(true, "", null));
                                } else
                                    bleCallBack.openLockCallBack(setResultBean(false, keyOnLineOpenAction.getResult(), null));


                            }

                        } else {
                            // Reached on the key side when lockCode is null or empty and the
                            // "rayo" case does not apply.
                            bleCallBack.setTaskCallBack(setResultBean(false, "no locks", null));
                        }

                    } else {
                        // Lock side: areas and time are not consulted, only the first lock code is
                        // sent, and the result goes to openLockCallBack.
                        OpenLock openLock = new OpenLock();
                        openLock.setStartTime(TimeUtils.dateToBytesYMDHM(startTime));
                        openLock.setEndTime(TimeUtils.dateToBytesYMDHM(endTime));
                        openLock.setUserId(mUserId);
                        openLock.setLockId(Integer.valueOf(lockCode.get(0)));
                        mLogEntity.setLockId(lockCode.get(0));
                        SetOpenLockAction setOpenLockAction = new SetOpenLockAction(mBluetoothDevice.getAddress(), openLock);
                        boolean ret = setOpenLockAction.setOpenLock();
                        bleCallBack.openLockCallBack(setResultBean(ret, "", null));
                    }

                }
            });
        } else {
            // When the executor is already shut down, this failure is reported through
            // openLockCallBack, not setTaskCallBack.
            bleCallBack.openLockCallBack(setResultBean(false, "", null));
        }

    }

    /**
     * Same cases as the five-argument setTask, but key-side actions are signed with the given
     * systemCode instead of the connect-time secret.
     */
    public void setTask(final List<String> lockCode, final List<String> areas, final Date startTime, final Date endTime, final int time,final String systemCode) {
        if (null == mBluetoothDevice) {
            bleCallBack.setTaskCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }
        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (type == 0) {
                        if (null != areas && areas.size() == 1 && areas.get(0).equals("rayo")) {

                            // The ProKey write takes only the user id and the window; systemCode
                            // is not part of it.
                            ProKey proKey = new ProKey((byte) 0xf6, TimeUtils.dateToBytesYMDHM(startTime), TimeUtils.dateToBytesYMDHM(endTime));
                            SetProKeyAction setProKeyAction = new SetProKeyAction(mBluetoothDevice.getAddress(), mUserId, proKey);
                            if (setProKeyAction.setProKey()) {
                                bleCallBack.setTaskCallBack(setResultBean(true, setProKeyAction.toString(), null));

                            } else
                                bleCallBack.setTaskCallBack(setResultBean(false, "", null));

                        } else if (null != lockCode && lockCode.size() > 0) {

                            if (time > 0) {
                                List<OpenKey> keyList = new ArrayList<>();
                                Date cappedEndTime = endTime;
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(startTime);
                                cal.add(Calendar.HOUR_OF_DAY, time);
                                if (endTime.getTime() > cal.getTime().getTime()) {
                                    cappedEndTime = cal.getTime();
                                }
                                for (String code : lockCode) {
                                    keyList.add(new OpenKey(TimeUtils.dateToBytesYMDHM(startTime),
                                            TimeUtils.dateToBytesYMDHM(cappedEndTime), Integer.valueOf(code)));
                                }
                                KeyOfflineOpenAction keyOfflineOpenAction = new KeyOfflineOpenAction(mBluetoothDevice.getAddress(),
                                        new KeySystemCode(HexUtil.decodeHex(systemCode.toCharArray())), mUserId, keyList);
                                if (keyOfflineOpenAction.setKeyOfflineOpens()) {
                                    bleCallBack.setTaskCallBack(setResultBean(true, "", null));
                                } else
                                    bleCallBack.setTaskCallBack(setResultBean(false, keyOfflineOpenAction.getResult(), null));

                            } else {
                                mLogEntity.setLockId(lockCode.get(0));
                                OpenKey openKey = new OpenKey(TimeUtils.dateToBytesYMDHM(startTime), TimeUtils.dateToBytesYMDHM(endTime),
                                        Integer.valueOf(lockCode.get(0)));
                                KeyOnLineOpenAction keyOnLineOpenAction = new KeyOnLineOpenAction(mBluetoothDevice.getAddress(),
                                        new KeySystemCode(HexUtil.decodeHex(systemCode.toCharArray())), mUserId, openKey);
                                if (keyOnLineOpenAction.setKeyOnlineOpen()) {
                                    bleCallBack.openLockCallBack(setResultBean(true, "", null));
                                } else
                                    bleCallBack.openLockCallBack(setResultBean(false, keyOnLineOpenAction.getResult(), null));


                            }

                        } else {
                            bleCallBack.setTaskCallBack(setResultBean(false, "no locks", null));
                        }

                    } else {
                        // Unlike the five-argument setTask, this lock branch does not store the
                        // lock code in mLogEntity.
                        OpenLock openLock = new OpenLock();
                        openLock.setStartTime(TimeUtils.dateToBytesYMDHM(startTime));
                        openLock.setEndTime(TimeUtils.dateToBytesYMDHM(endTime));
                        openLock.setUserId(mUserId);
                        openLock.setLockId(Integer.valueOf(lockCode.get(0)));
                        SetOpenLockAction setOpenLockAction = new SetOpenLockAction(mBluetoothDevice.getAddress(), openLock);
                        boolean ret = setOpenLockAction.setOpenLock();
                        bleCallBack.openLockCallBack(setResultBean(ret, "", null));
                    }

                }
            });
        } else {
            bleCallBack.openLockCallBack(setResultBean(false, "", null));
        }


    }

    /**
     * Key side reads stored events from the key and converts the recognised ones; lock side
     * answers at once with an empty list, since lock records arrive through the receive callback
     * instead.
     */
    public void readLog() {
        if (null == mBluetoothDevice) {
            bleCallBack.readLogCallBack(setResultBean(false, DEVICE_NULL, null));
            return;
        }
        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    if(type==0){

                        // The context comes from the weak reference and may be null if it has been
                        // collected.
                        GetKeyEventsAction getKeyEventsAction = new GetKeyEventsAction(mReference.get(), mBluetoothDevice.getAddress(), 1);
                        boolean ret = getKeyEventsAction.readKeyEvents();
                        List<LogEntity> logEntities = new ArrayList<>();
                        // The events read before a failure are listed too, since the saved
                        // position is already past them.
                        for (EventData event : getKeyEventsAction.getEvents()) {
                            // Event code 1 becomes a successful entry, codes 4, 5 and 6 become
                            // failed entries, and any other code is dropped.
                            if (event.getEvent() == 1) {
                                LogEntity logEntity = new LogEntity();
                                logEntity.setActionDate(event.getTime());
                                logEntity.setSuccess(true);
                                logEntity.setLogType(LogType.KEY);
                                logEntity.setLockId(String.valueOf(event.getLockId()));
                                // The user id is printed as four upper-case hex digits, so 161
                                // becomes "00A1" and 4660 becomes "1234".
                                logEntity.setUserId(String.format("%04X", event.getUserId()));
                                logEntities.add(logEntity);
                            } else if ((event.getEvent() == 4) || (event.getEvent() == 5)
                                    || (event.getEvent() == 6)) {
                                LogEntity logEntity = new LogEntity();
                                logEntity.setActionDate(event.getTime());
                                logEntity.setLogType(LogType.KEY);
                                logEntity.setSuccess(false);
                                logEntity.setLockId(String.valueOf(event.getLockId()));
                                logEntity.setUserId(String.format("%04X", event.getUserId()));
                                logEntities.add(logEntity);
                            }
                        }
                        bleCallBack.readLogCallBack(setResultBean(ret, "", logEntities));

                    }else{

                        List<LogEntity> logEntities = new ArrayList<>();
                        // Always succeeds with an empty list on the lock side, without contacting
                        // the device.
                        bleCallBack.readLogCallBack(setResultBean(true, "", logEntities));
                    }

                }
            });
        } else {
            bleCallBack.readLogCallBack(setResultBean(false, "", null));
        }

    }

    /**
     * Clears the stored events on either device kind; it is also queued automatically after each
     * unlock event received from the device.
     */
    public void removeLog() {
        if (null == mBluetoothDevice) {
            // Unlike the other commands, a missing device is reported here with an empty message
            // instead of DEVICE_NULL.
            bleCallBack.removeLogCallBack(setResultBean(false, "", null));
            return;
        }
        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    CleanKeyEventAction cleanKeyEventAction =
                            new CleanKeyEventAction(mReference.get(), mBluetoothDevice.getAddress());
                    boolean ret = cleanKeyEventAction.cleanEvents();
                    if (ret) {
                        eventPos = 1;
                    }
                    bleCallBack.removeLogCallBack(setResultBean(ret, "", null));

                }
            });
        } else {
            bleCallBack.removeLogCallBack(setResultBean(false, "", null));
        }
    }

    /**
     * Renames the advertised Bluetooth name; every outcome, including a missing device, is
     * reported through removeLogCallBack, so callers must listen there.
     */
    public void setBleName(final String name) {
        if (null == mBluetoothDevice) {
            bleCallBack.removeLogCallBack(setResultBean(false, "", null));
            return;
        }
        if (!mExecutorService.isShutdown()) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    SetBleNameAction setBleNameAction =
                            new SetBleNameAction(mBluetoothDevice.getAddress(), name);
                    boolean ret = setBleNameAction.setName();
                    bleCallBack.removeLogCallBack(setResultBean(ret, "", null));

                }
            });
        } else {
            bleCallBack.removeLogCallBack(setResultBean(false, "", null));
        }
    }
    /**
     * Receives link and data events from BleManagerV1 on its own callback thread; only connect and
     * receive act, and the other methods are empty.
     */
    private BleMangerV1Callback mBleMangerV1Callback = new BleMangerV1Callback() {


        @Override
        public void bluetoothService(boolean status) {
        }

        @Override
        public void connect(String address, boolean status) {
            // Cleared only when the link is up. This is what releases the polling loop started by
            // bleConnect, which otherwise reports "timeout" after 30 s.
            if (status) isRunning = false;
            // A failed link tears the whole session down through disConnect, which also reports
            // through disConnectCallBack.
            if (!status) {
                disConnect();
            }
        }

        @Override
        public void write(String address, BleDataClass data) {

        }

        @Override
        public void receive(String address, BleDataClass data) {
            // Only command 0x12 is handled; every other command is ignored.
            switch (data.getCmd()) {
                case (byte) 0x12://开锁信息
                    EventData eventData = new EventData();
                    // Byte 7 of the payload is the outcome code, and the classification below uses
                    // only that byte.
                    eventData.setEvent(data.getData()[7]);
                    eventData.setTime(new Date());
                    // Two codes count as success and seven count as failure; any other code
                    // returns early, so no log is reported and removeLog is not queued.
                    if (data.getData()[7] == (byte) 0b10000000 || data.getData()[7] == (byte) 0b00000001) {//成功记录

                        mLogEntity.setSuccess(true);

                    } else if (data.getData()[7] == (byte) 0b10000001
                            || data.getData()[7] == (byte) 0b10000100
                            || data.getData()[7] == (byte) 0b10000110
                            || data.getData()[7] == (byte) 0b10000111
                            || data.getData()[7] == (byte) 0b00000010
                            || data.getData()[7] == (byte) 0b00000011
                            || data.getData()[7] == (byte) 0b00000100
                            ) {//失败记录
                        mLogEntity.setSuccess(false);

                    } else {
                        return;
                    }
                    // The user id and date are taken from this session, not from the packet: an
                    // mUserId of 161 is logged as "00A1", stamped with the phone's current time.
                    mLogEntity.setUserId(String.format("%04X", mUserId));
                    mLogEntity.setActionDate(new Date());

                    List<LogEntity> logEntities = new ArrayList<>();
                    // The list wraps the shared mLogEntity itself, so every report in this session
                    // hands back the same object with its fields overwritten.
                    logEntities.add(mLogEntity);
                    bleCallBack.readLogCallBack(setResultBean(true,"",logEntities));
                    Log.d("ContentValues", HexUtil.encodeHex(data.getData()));
                    // Queues a clean of the device's stored events after each reported unlock; its
                    // result arrives separately through removeLogCallBack.
                    removeLog();

                    break;
            }
        }

        @Override
        public void rssi(String address, int rssi) {

        }

        @Override
        public void timeout(String address) {

        }
    };

    /**
     * Builds the ResultBean every callback receives: ret is the outcome, msg the text (empty,
     * null, DEVICE_NULL, "timeout", "no locks" or an action result), and obj the payload or null.
     */
    private <T> ResultBean setResultBean(boolean result, String message, T t) {
        ResultBean resultBean = new ResultBean();
        resultBean.setRet(result);
        resultBean.setMsg(message);
        resultBean.setObj(t);
        return resultBean;
    }
}
