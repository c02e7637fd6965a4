/*
 * Defines the command bytes exchanged with the lock and key, and turns a command plus an optional
 * argument object into a BleDataClass carrying the command byte and its payload. A static map
 * built at class load lets fromInteger turn a received byte back into a constant. toCommandBytes
 * picks the encoder per command: setters need an argument of one exact class and delegate to its
 * byte method, while query commands send no payload. A missing or wrong-typed argument makes the
 * call return null.
 */
package com.sydelin.blelibraryv1.data;

import com.sydelin.blebaselib.BleDataClass;
import com.sydelin.blebaselib.DataFormatUtils;
import com.sydelin.blebaselib.TimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public enum CommandEnum {
    OPEN                ((byte) 0x10),
    SET_TIME            ((byte) 0x11),
    REPORT_EVENT        ((byte) 0x12),
    LOCK_EVENT          ((byte) 0x13),
    LOCK_PARAM          ((byte) 0x14),
    SET_LOCK_ID         ((byte) 0x15),
    GET_LOCK_ID         ((byte) 0x16),
    SET_LOCK_SYSTEM_CODE((byte) 0x21),
    CLEAN_KEY_EVENT     ((byte) 0x18),
    GET_VERSION         ((byte) 0x20),
    SET_KEY_SYSTEM_CODE ((byte) 0x17),
    GET_KEY_EVENT_COUNT ((byte) 0x22),
    GET_KEY_EVENT       ((byte) 0x23),
    GET_KEY_MAC         ((byte) 0x24),
    GET_KEY_INFO        ((byte) 0x25),
    KEY_BEEP            ((byte) 0x26),
    GET_KEY_TIME        ((byte) 0x29),
    PRO_KEY             ((byte) 0x30),
    KEY_OPEN            ((byte) 0x2A),
    KEY_OFFLINE_OPEN    ((byte) 0x2B),
    CLEAN_KEY_OFFLINE   ((byte) 0x2E),
    SET_OFFLINE_OPEN_COUNT((byte) 0x2F),
    SET_KEY_ID          ((byte) 0x2C),
    GET_BATTERY         ((byte) 0x2D),
    SET_BLE_NAME        ((byte) 0x31),

    GET_LOCK_STATUS     ((byte) 0x19);


    private byte nCode;
    /**
     * Filled by the static block from values(); every code is distinct, so each byte maps to
     * exactly one constant.
     */
    private static final Map<Byte, CommandEnum> map = new HashMap<>();

    static {
        for (CommandEnum p : CommandEnum.values()) {
            map.put(p.nCode, p);
        }
    }

    private CommandEnum(byte _nCode) {
        this.nCode = _nCode;
    }

    /**
     * Returns null when the byte matches no constant, so callers must check before switching on
     * the result.
     */
    public static CommandEnum fromInteger(byte i) {
        if (map.containsKey(i)) {
            return map.get(i);
        }
        return null;
    }

    @Override
    public String toString() {
        // Renders the code in signed decimal rather than hex, e.g. GET_KEY_MAC (0x24) gives "36".
        return String.valueOf(nCode);
    }

    public byte toByte() {
        return nCode;
    }

    /**
     * Returns the same map that fromInteger reads, so entries changed through it alter later
     * lookups.
     */
    public static Map<Byte, CommandEnum> getMap() {
        return map;
    }

    /**
     * Type checks compare exact class names, so a subclass of the expected argument type is
     * rejected and yields null, just like a null argument.
     */
    public static<T> BleDataClass toCommandBytes(CommandEnum commandEnum, T t)
    {
        if(null == commandEnum)
            return null;
        // For commands with no payload setData is never called, so only the command byte is set on
        // the returned object.
        BleDataClass bleDataClass = new BleDataClass();
        switch (commandEnum)
        {
            case OPEN:
            {
                if(null == t
                        || !t.getClass().getName().equals(OpenLock.class.getName()))
                    return null;
                bleDataClass.setData(((OpenLock)t).toBytes());
                break;
            }
            case SET_TIME:
            {
                // Ignores t and uses the current clock, so the time sent is the moment this method
                // ran, not when the packet is written.
                bleDataClass.setData(TimeUtils.calToBytesYMDWHMS(Calendar.getInstance()));
                break;
            }
            case REPORT_EVENT: break;
            case LOCK_EVENT: break;
            case LOCK_PARAM:
            {
                if(null == t
                        || !LockParam.class.getName().equals(t.getClass().getName()))
                    return null;
                bleDataClass.setData(((LockParam)t).toBytes());
                break;
            }
            case SET_LOCK_ID:
            {
                if(null == t
                        || !LockId.class.getName().equals(t.getClass().getName()))
                    return null;
                bleDataClass.setData(((LockId) t).toBytes());
                break;
            }
            case GET_LOCK_ID: break;
            // SET_LOCK_SYSTEM_CODE and SET_KEY_SYSTEM_CODE both take a KeySystemCode but encode it
            // differently: the lock form is old plus new code (8 bytes), the key form a 9-byte
            // block.
            case SET_LOCK_SYSTEM_CODE:
            {
                if(null == t
                        || !KeySystemCode.class.getName().equals(t.getClass().getName()))
                    return null;
                bleDataClass.setData(((KeySystemCode) t).toLockBytes());
                break;
            }
            case SET_KEY_SYSTEM_CODE:
            {
                if(null == t
                        || !KeySystemCode.class.getName().equals(t.getClass().getName()))
                    return null;
                bleDataClass.setData(((KeySystemCode) t).toKeyBytes());
                break;
            }
            case CLEAN_KEY_EVENT: break;
            case GET_VERSION: break;
            case GET_KEY_EVENT_COUNT: break;
            case GET_KEY_EVENT:
            {
                if(null == t
                        || !Integer.class.getName().equals(t.getClass().getName()))
                    return null;
                // The event index goes out as a two-byte field, e.g. an Integer of 5 becomes the
                // 2-byte array from intToByteArray.
                bleDataClass.setData(DataFormatUtils.intToByteArray((Integer)t, 2));
                break;
            }
            case GET_KEY_MAC: break;
            case GET_KEY_INFO: break;
            case GET_KEY_TIME: break;
            case KEY_BEEP:
            {
                if(null == t
                        || !KeyBeepData.class.getName().equals(t.getClass().getName()))
                    return null;
                bleDataClass.setData(((KeyBeepData) t).toBytes());
                break;
            }
            case PRO_KEY:
            {
                if(null == t
                        || !ProKey.class.getName().equals(t.getClass().getName()))
                    return null;
                bleDataClass.setData(((ProKey) t).toBytes());
                break;
            }
            case KEY_OPEN:
            {
                if(null == t
                        || !OpenKey.class.getName().equals(t.getClass().getName()))
                    return null;
                bleDataClass.setData(((OpenKey) t).toOnlineBytes());
                break;
            }
            case KEY_OFFLINE_OPEN:
            {
                if(null == t
                        || !OpenKey.class.getName().equals(t.getClass().getName()))
                    return null;
                // Offline open always passes 1 as the leading number byte; KEY_OPEN above sends
                // the same fields without that byte.
                bleDataClass.setData(((OpenKey) t).toOfflineBytes(1));
                break;
            }
            case CLEAN_KEY_OFFLINE: break;
            case GET_BATTERY: break;
            case SET_KEY_ID:
            {
                if(null == t
                        || !Integer.class.getName().equals(t.getClass().getName()))
                    return null;
                bleDataClass.setData(DataFormatUtils.intToByteArray((Integer)t, 2));
                break;
            }
            case SET_OFFLINE_OPEN_COUNT:
            {
                if(null == t
                        || !Integer.class.getName().equals(t.getClass().getName()))
                    return null;
                // Unlike SET_KEY_ID, the count occupies one byte.
                bleDataClass.setData(DataFormatUtils.intToByteArray((Integer)t, 1));
                break;
            }
            case GET_LOCK_STATUS: break;
            case SET_BLE_NAME:
            {
                if(null == t
                        || !String.class.getName().equals(t.getClass().getName()))
                    return null;
                // Encoded with the platform default charset, so non-ASCII names may give different
                // bytes on different systems.
                bleDataClass.setData(((String)t).getBytes());
                break;
            }
            // Every current constant has a case, so only a constant added without one reaches this
            // and yields null.
            default: return null;
        }
        // Set last, so nothing is returned until the argument has passed its check.
        bleDataClass.setCmd(commandEnum.toByte());
        return bleDataClass;
    }
}
