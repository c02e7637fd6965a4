/*
 * Stand-in for an electronic lock, for the tests and the example: not the lock's firmware. It
 * holds its id, system code, parameters, clock, name and door, sensor and bolt state, and judges
 * an OPEN written to it, or a StandInKey's touch, by its id and clock.
 */
package com.sydelin.standin;

import java.util.Date;

public class StandInLock extends StandInDevice {
    // what REPORT_EVENT carries after an OPEN
    public static final byte OPENED = (byte) 0x80, WRONG_LOCK = (byte) 0x81, NOT_YET = (byte) 0x84, EXPIRED = (byte) 0x86;

    public int lockId;
    public byte[] systemCode;
    /** From LOCK_PARAM: direction, open time, close time, magnet. */
    public byte[] param;
    public int doorSensor, springBolt, door;
    public int opens;

    public StandInLock(String mac, int lockId, byte[] systemCode) {
        super(mac, "LOCK-V2.0");
        this.lockId = lockId;
        this.systemCode = systemCode;
    }

    /** The bolt draws back and the door may be opened. */
    void open() {
        opens++;
        springBolt = 1;
    }

    @Override
    void handle(byte cmd, byte[] data) {
        switch (cmd) {
            case GET_LOCK_ID:
                sendLockId(lockId);
                break;
            case GET_LOCK_STATUS:
                byte[] status = bytes16(lockId);
                send(cmd, status[0], status[1], (byte) doorSensor, (byte) springBolt, (byte) door);
                break;
            case LOCK_PARAM:
                param = data;
                break;
            case SET_LOCK_ID:
                lockId = int16(data, 4);
                break;
            case OPEN:
                // start in 0-4, end in 5-9, lock id in 10-11, user id in 12-13
                Date now = clock();
                byte result = lockId != int16(data, 10) ? WRONG_LOCK
                        : now.before(time5(data, 0)) ? NOT_YET
                        : now.after(time5(data, 5)) ? EXPIRED : OPENED;
                if (OPENED == result) {
                    open();
                }
                byte[] report = report(lockId, int16(data, 12), result);
                events.add(report);
                send(REPORT_EVENT, report);
                break;
            case KEY_BEEP:
                break;
            default:
                super.handle(cmd, data);
                break;
        }
    }
}
