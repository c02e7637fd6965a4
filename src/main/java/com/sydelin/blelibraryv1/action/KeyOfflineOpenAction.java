/*
 * Loads a list of offline-open entries into a key through a reply-driven chain: GET_VERSION,
 * SET_TIME, SET_KEY_SYSTEM_CODE, CLEAN_KEY_OFFLINE, SET_KEY_ID, one KEY_OFFLINE_OPEN per list
 * entry, then SET_OFFLINE_OPEN_COUNT. Each step after GET_VERSION waits for a one-byte status
 * reply, where 0x00 lets the next command go out; anything else sends a failure beep and clears
 * isOk. setKeyOfflineOpens writes GET_VERSION and polls the volatile flags until finish, failure
 * or a 1500 ms gap since the last write, then registers a null listener for the MAC.
 */
package com.sydelin.blelibraryv1.action;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blebaselib.DataFormatUtils;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;
import com.sydelin.blelibraryv1.data.KeySystemCode;
import com.sydelin.blelibraryv1.data.OpenKey;

import java.util.List;

public class KeyOfflineOpenAction {
    private String  mac;
    private volatile boolean isOk;
    private volatile boolean finish;
    private volatile long send_time;

    /**
     * Entries to load, in order. If the list is null or empty, a count of zero is written instead.
     */
    private List<OpenKey> mKeyList;
    /**
     * Key code sent as a two-byte payload with SET_KEY_ID.
     */
    private int mKeyCode;
    private KeySystemCode mKeySystemCode;
    /**
     * Index of the next entry to send and, once sending stops, the number of entries the key
     * accepted; starts at zero for a new instance.
     */
    private int mOpenKeyPos;

    private String result;

    public KeyOfflineOpenAction(String mac, KeySystemCode keySystemCode, int keyCode, List<OpenKey> openKeys) {
        mKeyList = openKeys;
        mKeyCode = keyCode;
        finish = false;
        this.mac = mac;
        mKeySystemCode = keySystemCode;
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
            case GET_VERSION:
                if (isOk && null != bleData.getData()) {
                    // The version text is not kept. Only the presence of a payload decides whether
                    // SET_TIME follows.
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_TIME, null));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_TIME:
                if (isOk && null!=bleData.getData() && 1==bleData.getData().length) {
                    if (0x00 == bleData.getData()[0]) {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_KEY_SYSTEM_CODE, mKeySystemCode));
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                        isOk = false;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_KEY_SYSTEM_CODE:
                if (isOk && null!=bleData.getData() && 1==bleData.getData().length) {
                    if (0x00 == bleData.getData()[0]) {
                        BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.CLEAN_KEY_OFFLINE.toByte(), null));
                        // Progress text. Later failures in the other cases leave this text in
                        // place unless a timeout replaces it with "timeout".
                        result = "clean open ";
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                        result = "set system code failed";
                        isOk = false;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    result = "set system code failed";
                    isOk = false;
                }
                break;
            case CLEAN_KEY_OFFLINE:
                if (isOk && null!=bleData.getData() && 1==bleData.getData().length) {
                    if (0x00 == bleData.getData()[0]) {
                        // The key code is packed into two bytes by DataFormatUtils.intToByteArray.
                        BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.SET_KEY_ID.toByte(), DataFormatUtils.intToByteArray(mKeyCode, 2)));
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                        isOk = false;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_KEY_ID:
                if (isOk && null!=bleData.getData() && 1==bleData.getData().length) {
                    if (0x00 == bleData.getData()[0]) {
                        // With no entries the chain goes straight to SET_OFFLINE_OPEN_COUNT with a
                        // count of zero.
                        if (null!=mKeyList && mKeyList.size()>0) {
                            // Entry positions sent to the key are one-based: list index 0 goes out
                            // as entry 1.
                            BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.KEY_OFFLINE_OPEN.toByte(), mKeyList.get(mOpenKeyPos).toOfflineBytes(mOpenKeyPos + 1)));
                        } else {
                            BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.SET_OFFLINE_OPEN_COUNT.toByte(), new byte[]{0x00}));
                        }
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                        isOk = false;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case KEY_OFFLINE_OPEN:
                if (isOk && null!=bleData.getData() && 1==bleData.getData().length) {
                    if (0x00 == bleData.getData()[0]) {
                        // Advances only after the key accepted the current entry, so mOpenKeyPos
                        // counts accepted entries.
                        mOpenKeyPos++;
                        // Example with three entries: accepted replies to entries 1, 2 and 3 raise
                        // mOpenKeyPos to 1, 2 and 3; at 3 sending stops and a count of 3 is
                        // written.
                        if(mOpenKeyPos<mKeyList.size()) {
                            BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.KEY_OFFLINE_OPEN.toByte(), mKeyList.get(mOpenKeyPos).toOfflineBytes(mOpenKeyPos + 1)));
                        } else {
                            // The count is cast to one byte, so only its low eight bits are sent:
                            // 256 entries would go out as 0.
                            BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.SET_OFFLINE_OPEN_COUNT.toByte(), new byte[]{(byte)mOpenKeyPos}));
                        }
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                        isOk = false;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case SET_OFFLINE_OPEN_COUNT:
                if (isOk && null!=bleData.getData() && 1==bleData.getData().length) {
                    if (0x00 == bleData.getData()[0]) {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
                        // This is the only path that sets finish, so setKeyOfflineOpens returns
                        // true only after the key accepted the count.
                        finish = true;
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                        isOk = false;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
        }
    }

    public boolean setKeyOfflineOpens() {
        isOk = true;
        finish = false;
        BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.GET_VERSION.toByte(), null));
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

    @Override
    public String toString() {
        // On failure returns the last result text, e.g. "timeout" or "set system code failed".
        if (!isOk) return result;
        StringBuilder sb = new StringBuilder(64);
        sb.append(String.format("Offline Open Count:%d\n", mOpenKeyPos));
        if (null!=mKeyList && mKeyList.size()>0) {
            // Lists the first mOpenKeyPos entries numbered from 1, matching the positions sent to
            // the key.
            for (int i=0; i<mOpenKeyPos; i++) {
                sb.append(String.format("No.%d %s\n", i+1, mKeyList.get(i).toString()));
            }
        }
        return sb.toString();
    }

    public String getResult() {
        return result;
    }
}
