// Stand-in for the caller's SDK contract (cc.makepower.blesdk): the door's state.
package cc.makepower.blesdk.bean;

public enum Door {
    CLOSE, OPEN, OPENTIMEOUT, BREAKLOCK, UNKNOWN
}
