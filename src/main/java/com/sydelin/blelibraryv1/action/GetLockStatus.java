/*
 * Fetches lock status by sending GET_LOCK_STATUS and blocking until a five-byte reply fills a
 * LockStatus, a reply is rejected, or 1500 ms pass since the last write. It uses the same
 * listener-and-polling pattern as GetLockInfo: the callbacks set the volatile flags and send_time,
 * and getStatus polls them and then registers a null listener for the MAC.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blebaselib.DataFormatUtils;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.LockStatus;

public class GetLockStatus {
    private String mac;
    private volatile boolean isOk;
    private volatile long send_time;
    private volatile boolean finish;

    private LockStatus mLockStatus;

    private String result;

    public GetLockStatus(String mac){
        mLockStatus = new LockStatus();
        finish = false;
        this.mac = mac;
        isOk = false;
        BleManagerV1.getInstance().setOnBleDataListener(mac, mOnBleDataListener);
    }
    private OnBleDataListener mOnBleDataListener = new OnBleDataListener() {
        @Override
        public void receive(String mac, BleDataClass bleData) {
            if (null != bleData) {
                receiveData(bleData);
            }
        }

        @Override
        public void write(String mac, BleDataClass bleData) {
            send_time = System.nanoTime()/1000000;
        }

        @Override
        public void timeout(String mac) {
        }
    };

    private void receiveData(BleDataClass bleData) {
        CommandEnum cmd = CommandEnum.fromInteger(bleData.getCmd());
        if (null == cmd) return;
        switch(cmd) {
            case GET_LOCK_STATUS:
                // The reply must be exactly five bytes: bytes 0-1 hold the lock id, followed by
                // one byte each for door sensor, spring bolt and door.
                if (isOk && null != bleData.getData() && 5==bleData.getData().length) {
                    mLockStatus.setLockId(DataFormatUtils.byte2Int(bleData.getData(),0,2));
                    mLockStatus.setDoorSensor(bleData.getData()[2]);
                    mLockStatus.setSpringBolt(bleData.getData()[3]);
                    mLockStatus.setDoor(bleData.getData()[4]);
                    finish = true;
                } else {
                    // A rejected reply ends the wait with false without sending a beep, and
                    // mLockStatus keeps whatever values it already held.
                    isOk = false;
                }
                break;
        }
    }

    public boolean getStatus() {
        isOk = true;
        finish = false;
        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.GET_LOCK_STATUS, null));
        result = "get lock status";
        send_time = System.nanoTime()/1000000;

        while (isOk && !finish) {
            long t = System.nanoTime()/1000000;
            if(1500<t-send_time) {
                isOk = false;
                result = "timeout";
            }
        }

        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }

    /**
     * Returns the same LockStatus instance that receiveData fills in place, so its values reflect
     * a reply only after getStatus returned true.
     */
    public LockStatus getLockStatus() {
        return mLockStatus;
    }
}
