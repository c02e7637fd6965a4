/*
 * Reads basic details from the key at one address through a fixed chain of requests: version,
 * battery, key info, clock and the key's own address. readKeyInfo sends GET_VERSION and spins.
 * Each accepted reply in the listener stores its value and sends the next request, and the
 * GET_KEY_MAC reply ends the chain with a beep and sets finish. A malformed reply at any step
 * sends a failure beep and clears isOk, which stops the wait and leaves later fields at their
 * defaults. The listener's write callback resets send_time, so the 1500 ms limit applies to each
 * step.
 */
package com.sydelin.blelibraryv1.action;

import com.alibaba.fastjson.annotation.JSONField;
import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blebaselib.TimeUtils;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;
import com.sydelin.utils.HexUtil;

import java.util.Date;

/**
 * description : 获取锁具基本信息
 */

public class GetKeyInfoAction {
    private volatile boolean isOk;
    private volatile boolean finish;
    private String result;

    private volatile long send_time;
    private String mac;

    /**
     * These defaults stay in place for any step the chain did not reach.
     */
    private String hardwareVersion = "";
    private String firmwareVersion = "";
    private String keyCode = "";
    private int batteryPower = 0;
    /**
     * When this object is serialized with fastjson, clock is written in this date pattern.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date clock = null;

    public GetKeyInfoAction(String mac) {
        finish = false;
        this.mac = mac;
        isOk = false;
        BleManagerV1.getInstance().setOnBleDataListener(mac, mOnBleDataListener);
    }

    private void receiveData(BleDataClass data) {
        CommandEnum cmd = CommandEnum.fromInteger(data.getCmd());
        if (null == cmd) return;
        switch (cmd) {
            case GET_VERSION:
                if (isOk && null != data.getData()) {
                    // Copies bytes as chars up to the first zero byte or the end of the data, so a
                    // zero-padded reply yields only the text before the padding. Example: bytes
                    // 'V', '1', 0, 0 give "V1".
                    char[] v = new char[data.getData().length];
                    int i = 0;
                    for (; i < data.getData().length; i++) {
                        if (0 == data.getData()[i]) {
                            break;
                        } else {
                            v[i] = (char) data.getData()[i];
                        }
                    }
                    // Both version fields get the same string, because there is only one version
                    // reply.
                    firmwareVersion = hardwareVersion = String.valueOf(v, 0, i);
                    BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.GET_BATTERY.toByte(), null));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case GET_BATTERY:
                if (isOk && null != data.getData() && data.getData().length == 1) {
                    // The single byte is widened as a signed value; for example 0x64 gives 100.
                    batteryPower = data.getData()[0];
                    BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.GET_KEY_INFO.toByte(), null));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case GET_KEY_INFO:
                // Only the length is checked here; this action does not keep the five bytes.
                if (isOk && null != data.getData() && data.getData().length == 5) {
                    BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.GET_KEY_TIME.toByte(), null));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case GET_KEY_TIME:
                if (isOk && null != data.getData() && data.getData().length == 7) {
                    // The seven bytes become a 14-character hex string, and only its first 11
                    // characters are passed to TimeUtils.dateFromNotYMDHMS.
                    clock = TimeUtils.dateFromNotYMDHMS(HexUtil.encodeHexStr(data.getData()).substring(0, 11));
                    BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.GET_KEY_MAC.toByte(), null));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case GET_KEY_MAC:
                if (isOk && null != data.getData() && data.getData().length == 6) {
                    // keyCode is the address the key reports, in upper case and colon-separated.
                    // Example: bytes A1 00 … give "A1:00:…". The final beep still goes to mac.
                    keyCode = String.format("%02X:%02X:%02X:%02X:%02X:%02X", data.getData()[0], data.getData()[1], data.getData()[2], data.getData()[3], data.getData()[4], data.getData()[5]);
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                // finish is set on both branches, so the wait ends here either way and isOk
                // decides the result.
                finish = true;
                break;
        }
    }

    public boolean readKeyInfo() {
        isOk = true;
        finish = false;
        BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.GET_VERSION.toByte(), null));
        send_time = System.nanoTime() / 1000000;
        // The wait ends when finish is set, when a reply fails, or when 1500 ms pass without a
        // write.
        while (isOk && !finish) {
            long check_time = System.nanoTime() / 1000000;
            if(1500 < (check_time - send_time)) {
                isOk = false;
                result = "timeout";
            }
        }
        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }

    @Override
    public String toString() {
        if (!isOk) {
            return result;
        }
        StringBuffer sb = new StringBuffer(128);
        // Lines in order: version, battery, the address this action was built with, the clock if
        // one was read, then the key address the key reported.
        sb.append(firmwareVersion + "\n");
        sb.append(batteryPower + "\n");
        sb.append(mac + "\n");
        if (null != clock) {
            sb.append(TimeUtils.dateToNotYMDHM(clock) + "\n");
        }
        sb.append(keyCode);
        return sb.toString();
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getKeyCode() {
        return keyCode;
    }

    public int getBatteryPower() {
        return batteryPower;
    }

    public Date getClock() {
        return clock;
    }

    private OnBleDataListener mOnBleDataListener = new OnBleDataListener() {
        @Override
        public void receive(String mac, BleDataClass dataClass) {
            if (null != dataClass) {
                receiveData(dataClass);
            }
        }

        @Override
        public void write(String mac, BleDataClass dataClass) {
            send_time = System.nanoTime() / 1000000;
        }

        @Override
        public void timeout(String mac) {
        }
    };
}
