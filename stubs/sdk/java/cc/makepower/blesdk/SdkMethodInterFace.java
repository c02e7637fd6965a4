// Stand-in for the caller's SDK contract (cc.makepower.blesdk), which the caller app ships;
// only the calls that BleBase offers.
package cc.makepower.blesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Date;
import java.util.List;

public interface SdkMethodInterFace {
    void bleConnect(BluetoothDevice device, Context context, String secretKey, String secretLock, String userID, boolean isKeyDevice);

    void disConnect();

    void getLockCode();

    void getKeyCode();

    void getBleInfo();

    void getLockState();

    void setBleClock(Date date);

    void initKey();

    void initLockCode(String lockCode);

    void initLockCode(String lockCode, boolean leftOpen);

    void initLockCode(boolean leftOpen);

    void openLock(String lockCode, Date startTime, Date endTime);

    void openLock(String lockCode, Date startTime, Date endTime, String systemCode);

    void setTask(List<String> lockCode, List<String> areas, Date startTime, Date endTime, int time);

    void setTask(List<String> lockCode, List<String> areas, Date startTime, Date endTime, int time, String systemCode);

    void readLog();

    void removeLog();

    void setBleName(String name);
}
