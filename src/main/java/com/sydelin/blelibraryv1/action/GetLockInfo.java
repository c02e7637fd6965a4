/*
 * Reads a version string from the lock at one MAC address by sending GET_VERSION and blocking the
 * caller until the reply is parsed, a reply is rejected, or 1500 ms pass since the last write. The
 * constructor registers a listener for the MAC. Its receive callback feeds receiveData, which
 * fills the version fields and sets finish, and its write callback refreshes send_time.
 * readLockInfo polls these volatile flags and, on return, registers a null listener for the MAC.
 */
package com.sydelin.blelibraryv1.action;

import com.alibaba.fastjson.annotation.JSONField;
import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blebaselib.TimeUtils;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;

import java.util.Date;

public class GetLockInfo {
    private String mac;
    @JSONField(format="yyyy-MM-dd HH:mm:ss")
    private Date clock;
    /**
     * Millisecond timestamp of the last write, taken from System.nanoTime()/1000000; volatile so
     * the polling loop sees updates made in the listener callbacks.
     */
    private volatile long send_time;
    private volatile boolean isOk;
    private volatile boolean finish;

    private String firmwareVersion;
    private String hardwareVersion;

    private String result;

    public GetLockInfo(String mac) {
        hardwareVersion = "";
        firmwareVersion = "";
        clock = null;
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
            // Every write on this MAC restarts the 1500 ms timeout window.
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
            case GET_VERSION:
                // A reply is accepted only while a read is in progress (isOk true) and carries a
                // payload; otherwise the key is told to beep failure and the cleared isOk ends the
                // wait with false.
                if (isOk && null != bleData.getData()) {
                    char[] strChar = new char[bleData.getData().length];
                    int index = 0;
                    // Copies bytes as chars up to the first zero byte or the end of the array,
                    // e.g. payload {0x41,0x42,0x00,0x00} stops at index 2 and gives "AB".
                    while (index<bleData.getData().length && 0!=bleData.getData()[index]) {
                        strChar[index] = (char)bleData.getData()[index];
                        index++;
                    }
                    String str = String.valueOf(strChar,0,index);
                    firmwareVersion = str;
                    hardwareVersion = str;//!!!we supply the same information of firmware and hardware!!!!
                    finish = true;
                    isOk = true;
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
        }
    }

    public boolean readLockInfo() {
        isOk = true;
        finish = false;
        BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.GET_VERSION.toByte(), null));
        send_time = System.nanoTime()/1000000;

        // Spins on the calling thread until a reply sets finish, a rejected reply clears isOk, or
        // the timeout below clears isOk.
        while (isOk && !finish) {
            long t = System.nanoTime()/1000000;
            // Example: send_time 1000 and t 2501 give a gap of 1501 ms, which exceeds 1500 and
            // ends the wait with result "timeout".
            if(1500<t-send_time) {
                isOk = false;
                result = "timeout";
            }
        }

        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }

    @Override
    public String toString() {
        // On failure returns result, which holds "timeout" after a timeout and is not assigned
        // anywhere else in this class.
        if (!isOk) return result;
        StringBuffer strBuffer = new StringBuffer(128);
        strBuffer.append(firmwareVersion+"\n");
        strBuffer.append(mac+"\n");
        if(null!=clock) {
            strBuffer.append(TimeUtils.dateToNotYMDHM(clock)+"\n");
        }
        return strBuffer.toString();
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public Date getClock() {
        return clock;
    }
}
