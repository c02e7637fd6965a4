// Stand-in for the caller's SDK contract (cc.makepower.blesdk): what getLockState reports.
package cc.makepower.blesdk.bean;

public class LockStateEntity {
    private DoorSensor doorSensorStat;
    private SpringBolt springBoltStat;
    private Door doorStat;

    public DoorSensor getDoorSensorStat() {
        return doorSensorStat;
    }

    public void setDoorSensorStat(DoorSensor doorSensorStat) {
        this.doorSensorStat = doorSensorStat;
    }

    public SpringBolt getSpringBoltStat() {
        return springBoltStat;
    }

    public void setSpringBoltStat(SpringBolt springBoltStat) {
        this.springBoltStat = springBoltStat;
    }

    public Door getDoorStat() {
        return doorStat;
    }

    public void setDoorStat(Door doorStat) {
        this.doorStat = doorStat;
    }
}
