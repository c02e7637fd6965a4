/*
 * Holds one lock event and can build it from a 12-byte packet received from the device. Fields
 * keep their defaults (0, or null for time) when the data is null or has any other length.
 * fastjson formats the time field using the pattern in its annotation.
 */
package com.sydelin.blelibraryv1.data;

import com.alibaba.fastjson.annotation.JSONField;
import com.sydelin.blebaselib.DataFormatUtils;
import com.sydelin.blebaselib.TimeUtils;
import com.sydelin.utils.HexUtil;

import java.util.Date;

public class EventData {
    private int lockId;
    private int userId;
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date time;
    private int event;

    public EventData()
    {
        lockId = 0;
        userId = 0;
        time = null;
        event = 0;
    }

    /**
     * Layout read: bytes 3-4 lock id, bytes 5-10 time, byte 11 event; bytes 0-2 are skipped and
     * userId is never set here.
     */
    public EventData(byte[] data)
    {
        if(null == data)
            return;
        if(data.length == 12)
        {
            this.lockId = DataFormatUtils.byte2Int(data, 3, 2);
            byte[] time_buf = new byte[6];
            System.arraycopy(data, 5, time_buf, 0, 6);
            // The six time bytes are hex-encoded first because the time parser takes text.
            this.time = TimeUtils.dateFromNotYMDHMS(HexUtil.encodeHexStr(time_buf));
            // The byte is sign-extended, so codes 0x80 and above become negative, e.g. 0x81 gives
            // -127.
            this.event = data[11];
        }
    }

    public int getLockId() {
        return lockId;
    }

    public void setLockId(int lockId) {
        this.lockId = lockId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }


    @Override
    public String toString()
    {
        StringBuilder sb=new StringBuilder(64);
        sb.append(String.format("UserId:%d;",userId));
        sb.append(String.format("LockId:%d;",lockId));
        sb.append(String.format("Time:%s;",TimeUtils.dateToNotYMDHMS(time)));
        sb.append(String.format("KeyLogEntity:%d;",event));
        return sb.toString();
    }
}
