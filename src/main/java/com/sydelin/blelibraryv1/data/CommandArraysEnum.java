/*
 * Maps a set of command names to single command bytes and back, using a lookup table filled once
 * when the enum class loads. Its codes differ from the same-named constants in CommandEnum
 * (LOCK_PARAM is 0x11 here but 0x14 there), so the two enums are not interchangeable.
 */
package com.sydelin.blelibraryv1.data;

import java.util.HashMap;
import java.util.Map;

public enum CommandArraysEnum {
    OPEN                ((byte) 0x10),
    LOCK_PARAM          ((byte) 0x11),
    SET_LOCK_ID         ((byte) 0x12),
    GET_LOCK_ID         ((byte) 0x13),
    SET_LOCK_SYSTEM_CODE((byte) 0x14),
    GET_KEY_EVENT       ((byte) 0x16),
    GET_KEY_INFO        ((byte) 0x17),

    PRO_KEY             ((byte) 0x19),
    KEY_OPEN            ((byte) 0x1A),
    KEY_OFFLINE_OPEN    ((byte) 0x1B);

    private byte nCode;
    private static final Map<Byte, CommandArraysEnum> map = new HashMap<>();

    static {
        for (CommandArraysEnum p : CommandArraysEnum.values()) {
            map.put(p.nCode, p);
        }
    }

    private CommandArraysEnum(byte _nCode) {
        this.nCode = _nCode;
    }

    /**
     * Returns null for any byte with no constant, e.g. 0x15.
     */
    public static CommandArraysEnum fromInteger(byte i) {
        if (map.containsKey(i)) {
            return map.get(i);
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(nCode);
    }

    public byte toByte() {
        return nCode;
    }

    public static Map<Byte, CommandArraysEnum> getMap() {
        return map;
    }
}
