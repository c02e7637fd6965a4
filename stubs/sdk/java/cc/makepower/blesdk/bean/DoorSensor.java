// Stand-in for the caller's SDK contract (cc.makepower.blesdk): the door sensor's state.
package cc.makepower.blesdk.bean;

public enum DoorSensor {
    ON, OFF, UNKNOWN
}
