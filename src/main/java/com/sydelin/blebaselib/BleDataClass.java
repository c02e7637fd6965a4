package com.sydelin.blebaselib;

/**
 * One frame's content: a command byte and its payload, which may be null.
 */
public class BleDataClass {
    private byte cmd;
    private byte[] data;

    public BleDataClass() {
    }

    public BleDataClass(byte cmd, byte[] data) {
        this.cmd = cmd;
        this.data = data;
    }

    public byte getCmd() {
        return cmd;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * The command byte, then the payload.
     */
    public byte[] toBytes() {
        int len = null == data ? 0 : data.length;
        byte[] out = new byte[1 + len];
        out[0] = cmd;
        if (0 < len) {
            System.arraycopy(data, 0, out, 1, len);
        }
        return out;
    }
}
