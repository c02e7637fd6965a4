/*
 * Plain holder for a lock's id and sensor readings. doorSensor and springBolt start at -1 while
 * door and lockId start at 0, so only those first two can show that no reading was stored.
 */
package com.sydelin.blelibraryv1.data;

public class LockStatus {
    private int lockId = 0;
    private int doorSensor = -1;
    private int springBolt = -1;
    private int door;

    public LockStatus()
    {
        doorSensor = -1; // 门磁
    }

    public int getLockId(){
        return lockId;
    }

    public void setLockId(int lockId)
    {
        this.lockId = lockId;
    }

    public int getDoorSensor() {
        return doorSensor;
    }

    public void setDoorSensor(int doorSensor)
    {
        this.doorSensor = doorSensor;
    }

    public int getSpringBolt() {
        return springBolt;
    }

    public void setSpringBolt(int springBolt) {
        this.springBolt = springBolt;
    }

    public int getDoor() {
        return door;
    }

    public void setDoor(int door) {
        this.door = door;
    }
}
