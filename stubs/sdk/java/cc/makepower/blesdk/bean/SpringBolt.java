// Stand-in for the caller's SDK contract (cc.makepower.blesdk): the spring bolt's state.
package cc.makepower.blesdk.bean;

public enum SpringBolt {
    POPUP, RETRACTION, UNKNOWN
}
