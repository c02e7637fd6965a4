/*
 * Reads the event log from the key at one address, starting at an index saved in SharedPreferences
 * by the previous run, and clears the log once every event is read. readKeyEvents sends
 * GET_KEY_INFO. The listener then chains GET_KEY_EVENT_COUNT, one GET_KEY_EVENT per index and
 * finally CLEAN_KEY_EVENT, each reply triggering the next request. pos is shared between the reply
 * handler and readKeyEvents: when the clean succeeds the saved index is removed, otherwise pos is
 * saved so a later run resumes there. Any malformed reply sends a failure beep and clears isOk,
 * which ends the wait.
 */
package com.sydelin.blelibraryv1.action;

import android.content.Context;
import android.content.SharedPreferences;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blebaselib.DataFormatUtils;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.EventData;
import com.sydelin.blelibraryv1.data.KeyBeepData;

import java.util.ArrayList;
import java.util.List;

/**
 * description : 获取锁内事件
 */

public class GetKeyEventsAction {
    private volatile boolean isOk;
    private volatile boolean finish;
    private String result;

    private long send_time;
    private String mac;

    /**
     * Taken from the GET_KEY_INFO reply and set as the user id on every event read in this run.
     */
    private int keyCode = 0;
    private int eventCount;
    /**
     * Next event index to request. It starts as the constructor argument but is replaced by the
     * saved value once the count reply arrives.
     */
    private int pos;
    private List<EventData> events = new ArrayList<>();
    private Context mContext;

    public GetKeyEventsAction(Context context, String mac, int pos) {
        this.mac = mac;
        this.pos = pos;
        mContext = context;
        finish = false;
        isOk = true;
        eventCount = 0;
        BleManagerV1.getInstance().setOnBleDataListener(mac, mOnBleDataListener);
    }

    private void  receiveData(BleDataClass data) {
        CommandEnum cmd = CommandEnum.fromInteger(data.getCmd());
        if (null == cmd) return;
        switch (cmd) {
            case GET_KEY_INFO:
                if (isOk && null != data.getData() && data.getData().length == 5) {
                    // The code is read from the first two bytes of the five-byte reply; this
                    // action does not use the rest.
                    keyCode = DataFormatUtils.byte2Int(data.getData(), 0, 2);
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.GET_KEY_EVENT_COUNT, null));
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case GET_KEY_EVENT_COUNT:
                if (isOk && null != data.getData() && data.getData().length == 2) {
                    // With a count of zero there is nothing to read, so it sends a success beep
                    // and finishes without a clean. readKeyEvents then removes the saved index.
                    eventCount = DataFormatUtils.byteArrayToInt(data.getData());
                    if (eventCount > 0) {
                        pos = getPos();
                        // Skips any index whose two-byte form contains 0x5B, 0x5C or 0x5D,
                        // checking again after each step. Example: index 91 is 0x005B, so it moves
                        // to 92 (0x5C), then 93 (0x5D), and stops at 94 (0x5E).
                        for (boolean pos_bol = true; pos_bol;) {
                            byte[] pos_buf = DataFormatUtils.intToByteArray(pos, 2);
                            for (byte b : pos_buf) {
                                if (b == 0x5B || b == 0x5C || b == 0x5D) {
                                    pos_bol = true;
                                    pos++; // 发送消息前改变索引值，跳过敏感字符
                                    break;
                                } else {
                                    pos_bol = false;
                                }
                            }
                        }
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.GET_KEY_EVENT, pos));
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
                        finish = true;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case GET_KEY_EVENT:
                if (isOk && null != data.getData()) {
                    // Every GET_KEY_EVENT reply with data is kept whatever its length; EventData
                    // parses the bytes.
                    EventData eventData = new EventData(data.getData());
                    eventData.setUserId(keyCode);
                    events.add(eventData);
                    // Moves past the event just read, then applies the same skip rule before the
                    // next request.
                    pos++; // 保存索引值时，实际+1
                    for (boolean pos_bol = true; pos_bol;) {
                        byte[] pos_buf = DataFormatUtils.intToByteArray(pos, 2);
                        for (byte b : pos_buf) {
                            if (b == 0x5B || b == 0x5C || b == 0x5D) {
                                pos_bol = true;
                                pos++; // 发送消息前改变索引值，跳过敏感字符
                                break;
                            } else {
                                pos_bol = false;
                            }
                        }
                    }
                    // Requests continue while the index is within the count, so indices up to and
                    // including eventCount are read. Example: count 3 and saved index 1 read
                    // indices 1, 2 and 3; after the third reply pos becomes 4, which is past the
                    // count, so CLEAN_KEY_EVENT is sent.
                    if (eventCount >= pos) {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.GET_KEY_EVENT, pos));
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.CLEAN_KEY_EVENT, null));
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case CLEAN_KEY_EVENT:
                // Only a one-byte zero reply to the clean counts as success and sets finish; that
                // is what makes readKeyEvents drop the saved index.
                if (isOk && null != data.getData() && data.getData().length == 1) {
                    if (data.getData()[0] == 0) {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_SUCCESS)));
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

    /**
     * Spins on the calling thread until the clean is confirmed, a reply fails, or 30000 ms pass.
     * This listener does not reset send_time, so the 30000 ms cover the whole read. Returns true
     * only when the read is complete; getEvents holds what was read either way.
     */
    public boolean readKeyEvents() {
        isOk = true;
        finish = false;
        BleManagerV1.getInstance().write(mac, new BleDataClass(CommandEnum.GET_KEY_INFO.toByte(), null));
        send_time = System.nanoTime() / 1000000;
        while (isOk && !finish) {
            long check_time = System.nanoTime() / 1000000;
            if(30000 < (check_time - send_time)) {
                isOk = false;
                result = "timeout";
            }
        }
        // Success removes the saved index, so the next run starts at 1. On failure or timeout pos
        // is stored as it stands, which after some events is the next index to request. A pos of 0
        // also removes the entry, since savePos treats 0 as clear.
        if (finish && isOk) {
            savePos(0);
        } else {
            savePos(pos);
        }
        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }

    @Override
    public String toString() {
        // On failure only the result text is returned; on success the events are listed, numbered
        // from 1.
        if (!isOk) {
            return result;
        }
        StringBuffer sb = new StringBuffer(128);
        sb.append(String.format("KeyLogEntity count:%d\n", events.size()));
        if ((null != events) && (events.size() > 0)) {
            for (int i = 0; i < events.size(); i++) {
                sb.append(String.format("No.%d %s\n", i + 1, events.get(i).toString()));
            }
        }
        return sb.toString();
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
        }

        @Override
        public void timeout(String mac) {
        }
    };

    public String getResult() {
        return result;
    }

    public List<EventData> getEvents() {
        // Returns the list itself; events collected before a failure or timeout stay in it.
        return events;
    }

    // 从sp读取上次保存的索引值，默认为1
    private int getPos() {
        SharedPreferences sp = mContext.getSharedPreferences("event_pos", Context.MODE_PRIVATE);
        return sp.getInt(mac, 1);
    }

    // 保存索引值最新位置到sp，供下次使用
    private void savePos(int pos) {
        SharedPreferences sp = mContext.getSharedPreferences("event_pos", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Zero means nothing to keep, so the entry is removed and getPos falls back to its
        // default. commit writes before returning, so the value is stored when readKeyEvents
        // returns.
        if (pos == 0) {
            editor.remove(mac);
        } else {
            editor.putInt(mac, pos);
        }
        editor.commit();
    }
}
