/*
 * Clears the event log kept on the key at one address, then forgets the saved read index for that
 * address. The constructor registers a listener with BleManagerV1, and cleanEvents sends SET_TIME.
 * From there the listener drives the run: a SET_TIME reply of one zero byte leads to a
 * CLEAN_KEY_EVENT request, and a CLEAN_KEY_EVENT reply of one zero byte sends a success beep and
 * sets finish. Any other reply to either command sends a failure beep and clears isOk. cleanEvents
 * spins until one of these flags ends the wait or the timeout hits, then sets the listener to
 * null.
 */
package com.sydelin.blelibraryv1.action;

import android.content.Context;
import android.content.SharedPreferences;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blelibraryv1.ble.BleManagerV1;
import com.sydelin.blelibraryv1.data.CommandEnum;
import com.sydelin.blelibraryv1.data.KeyBeepData;

/**
 * description : 清除锁内事件
 */

public class CleanKeyEventAction {
    /**
     * Set by cleanEvents, and cleared by a bad reply or by the timeout. It is volatile because the
     * loop in cleanEvents only reads it, while replies change it through the listener.
     */
    private volatile boolean isOk;
    private volatile boolean finish;
    private String result;

    /**
     * Time in ms of the last write. The listener's write callback resets it, so the 1500 ms limit
     * counts from the most recent command, not from the start of the run.
     */
    private volatile long send_time;
    private String mac;
    private Context mContext;

    public CleanKeyEventAction(Context context, String mac) {
        finish = false;
        this.mac = mac;
        isOk = false;
        mContext = context;
        BleManagerV1.getInstance().setOnBleDataListener(mac, mOnBleDataListener);
    }

    private void receiveData(BleDataClass data) {
        CommandEnum cmd = CommandEnum.fromInteger(data.getCmd());
        if (null == cmd) return;
        switch (cmd) {
            case SET_TIME:
                // Replies are accepted only while a run is active (isOk), so a reply before
                // cleanEvents or after a failure only beeps failure.
                if (isOk && null != data.getData() && data.getData().length == 1) {
                    if (data.getData()[0] == 0) {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.CLEAN_KEY_EVENT, null));
                    } else {
                        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                        isOk = false;
                    }
                } else {
                    BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.KEY_BEEP, new KeyBeepData(KeyBeepData.BEEP_FAILED)));
                    isOk = false;
                }
                break;
            case CLEAN_KEY_EVENT:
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

    public boolean cleanEvents() {
        isOk = true;
        finish = false;
        BleManagerV1.getInstance().write(mac, CommandEnum.toCommandBytes(CommandEnum.SET_TIME, null));
        send_time = System.nanoTime() / 1000000;
        // Busy-waits on the calling thread, so only replies arriving through the listener can
        // change isOk or finish.
        while (isOk && !finish) {
            long check_time = System.nanoTime() / 1000000;
            if(1500 < (check_time - send_time)) {
                isOk = false;
                result = "timeout";
            }
        }
        // The saved index for this address in "event_pos" is removed whatever the outcome, so the
        // next GetKeyEventsAction read starts again from index 1.
        SharedPreferences sp = mContext.getSharedPreferences("event_pos", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(mac);
        editor.commit();
        BleManagerV1.getInstance().setOnBleDataListener(mac, null);
        return isOk;
    }

    @Override
    public String toString() {
        // Only the timeout branch assigns result. On success the text is empty.
        if (!isOk) {
            return result;
        }
        return "";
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
