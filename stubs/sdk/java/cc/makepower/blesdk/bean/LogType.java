// Stand-in for the caller's SDK contract (cc.makepower.blesdk): which device wrote a record.
package cc.makepower.blesdk.bean;

public enum LogType {
    KEY, BLE
}
