/*
 * Stand-in for an electronic key, for the tests and the example: not the key's firmware. It holds
 * what the app writes (clock, system code, key id, permissions, a lock id to hand on, name) and an
 * event log, and opens a StandInLock that it touches when a permission covers that lock and time.
 */
package com.sydelin.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StandInKey extends StandInDevice {
    // events in the key's log, and the byte that REPORT_EVENT carries for each
    public static final int EVENT_OPENED = 1, EVENT_LOCK_ID_WRITTEN = 2, EVENT_NO_PERMISSION = 4,
            EVENT_OUT_OF_TIME = 5, EVENT_WRONG_SYSTEM_CODE = 6;
    private static final byte[] REPORTS = {0, 0x01, (byte) 0x82, 0, 0x02, 0x03, 0x04};
    private static final int ANY_LOCK = -1;

    public int battery = 87;
    public byte[] systemCode = new byte[4];
    public int keyId;
    public byte lastBeep;
    /** The id that the next touched lock gets, from SET_LOCK_ID; null when none waits. */
    public Integer lockIdToWrite;
    /** From SET_LOCK_SYSTEM_CODE: the old code in 0-3, the new one in 4-7; null when none waits. */
    public byte[] lockCodeToWrite;
    /** The id of the lock touched last; 0 when none yet. */
    public int lastLockId;
    public final List<Permission> offline = new ArrayList<>();
    public Permission online;
    public Permission pro;
    public int offlineCount;
    private boolean waitingForLockId;

    /** A window in which a lock, or every lock, opens. */
    public static class Permission {
        public final int lockId;
        public final Date start, end;

        Permission(int lockId, Date start, Date end) {
            this.lockId = lockId;
            this.start = start;
            this.end = end;
        }
    }

    public StandInKey(String mac) {
        super(mac, "KEY-V1.2");
    }

    @Override
    void handle(byte cmd, byte[] data) {
        switch (cmd) {
            case GET_BATTERY:
                send(cmd, (byte) battery);
                break;
            case GET_KEY_INFO:
                byte[] key = bytes16(keyId), count = bytes16(events.size());
                send(cmd, key[0], key[1], (byte) offline.size(), count[0], count[1]);
                break;
            case GET_KEY_TIME:
                byte[] time = Arrays.copyOf(clockBcd(), 7);
                send(cmd, time);
                break;
            case GET_KEY_MAC:
                byte[] address = new byte[6];
                String[] parts = mac.split(":");
                for (int i = 0; i < 6; i++) {
                    address[i] = (byte) Integer.parseInt(parts[i], 16);
                }
                send(cmd, address);
                break;
            case SET_KEY_SYSTEM_CODE:
                // 0, then the code twice; the two copies must agree
                boolean same = 9 == data.length && Arrays.equals(Arrays.copyOfRange(data, 1, 5), Arrays.copyOfRange(data, 5, 9));
                if (same) {
                    systemCode = Arrays.copyOfRange(data, 1, 5);
                }
                send(cmd, same ? ACCEPTED : REFUSED);
                break;
            case SET_KEY_ID:
                keyId = int16(data, 0);
                send(cmd, ACCEPTED);
                break;
            case SET_LOCK_ID:
                // the id in bytes 4-7; 0 is no lock's id
                int id = int16(data, 4);
                lockIdToWrite = 0 == id ? null : id;
                send(cmd, 0 == id ? REFUSED : ACCEPTED);
                break;
            case SET_LOCK_SYSTEM_CODE:
                lockCodeToWrite = data;
                send(cmd, ACCEPTED);
                break;
            case GET_LOCK_ID:
                if (0 == lastLockId) {
                    // none yet: the id follows at the next touch
                    waitingForLockId = true;
                    send(cmd, (byte) 0);
                } else {
                    sendLockId(lastLockId);
                }
                break;
            case KEY_BEEP:
                lastBeep = data[0];
                break;
            case KEY_OPEN:
                Permission permission = new Permission(int16(data, 10), time5(data, 0), time5(data, 5));
                boolean current = !permission.end.before(clock());
                if (current) {
                    online = permission;
                }
                send(cmd, current ? ACCEPTED : REFUSED);
                break;
            case CLEAN_KEY_OFFLINE:
                offline.clear();
                offlineCount = 0;
                send(cmd, ACCEPTED);
                break;
            case KEY_OFFLINE_OPEN:
                // its number first, counted from 1
                boolean next = (data[0] & 0xFF) == offline.size() + 1;
                if (next) {
                    offline.add(new Permission(int16(data, 11), time5(data, 1), time5(data, 6)));
                }
                send(cmd, next ? ACCEPTED : REFUSED);
                break;
            case SET_OFFLINE_OPEN_COUNT:
                boolean all = (data[0] & 0xFF) == offline.size();
                if (all) {
                    offlineCount = offline.size();
                }
                send(cmd, all ? ACCEPTED : REFUSED);
                break;
            case PRO_KEY:
                pro = new Permission(ANY_LOCK, time5(data, 1), time5(data, 6));
                send(cmd, ACCEPTED);
                break;
            case GET_KEY_EVENT_COUNT:
                send(cmd, bytes16(events.size()));
                break;
            case GET_KEY_EVENT:
                int index = int16(data, 0);
                if (0 < index && index <= events.size()) {
                    send(cmd, events.get(index - 1));
                } else {
                    send(cmd, REFUSED);
                }
                break;
            default:
                super.handle(cmd, data);
                break;
        }
    }

    /**
     * The key touches a lock: it hands on a waiting lock id (with its own system code) or a waiting
     * system code, reads the lock's id when the app waits for it, or else tries to open it; then it
     * logs the event and reports it while a link is up.
     */
    public synchronized void touch(StandInLock lock) {
        int event;
        if (null != lockIdToWrite) {
            lock.lockId = lockIdToWrite;
            lock.systemCode = systemCode.clone();
            lockIdToWrite = null;
            event = EVENT_LOCK_ID_WRITTEN;
        } else if (null != lockCodeToWrite && Arrays.equals(lock.systemCode, Arrays.copyOf(lockCodeToWrite, 4))) {
            lock.systemCode = Arrays.copyOfRange(lockCodeToWrite, 4, 8);
            lockCodeToWrite = null;
            lastLockId = lock.lockId;
            return;
        } else if (waitingForLockId) {
            waitingForLockId = false;
            lastLockId = lock.lockId;
            sendLockId(lastLockId);
            return;
        } else {
            event = judge(lock);
        }
        lastLockId = lock.lockId;
        if (EVENT_OPENED == event) {
            lock.open();
        }
        byte[] record = new byte[12];
        System.arraycopy(bytes16(events.size() + 1), 0, record, 0, 2);
        System.arraycopy(bytes16(lock.lockId), 0, record, 3, 2);
        System.arraycopy(clockBcd(), 0, record, 5, 6);
        record[11] = (byte) event;
        events.add(record);
        send(REPORT_EVENT, report(lock.lockId, keyId, REPORTS[event]));
    }

    private int judge(StandInLock lock) {
        if (!Arrays.equals(systemCode, lock.systemCode)) {
            return EVENT_WRONG_SYSTEM_CODE;
        }
        List<Permission> held = new ArrayList<>(offline);
        if (null != online) {
            held.add(online);
        }
        if (null != pro) {
            held.add(pro);
        }
        Date now = clock();
        boolean forLock = false;
        for (Permission permission : held) {
            if (ANY_LOCK == permission.lockId || lock.lockId == permission.lockId) {
                forLock = true;
                if (!now.before(permission.start) && !now.after(permission.end)) {
                    return EVENT_OPENED;
                }
            }
        }
        return forLock ? EVENT_OUT_OF_TIME : EVENT_NO_PERMISSION;
    }
}
