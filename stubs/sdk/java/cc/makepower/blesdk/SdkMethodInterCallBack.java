// Stand-in for the caller's SDK contract (cc.makepower.blesdk): the callbacks that BleBase calls,
// implemented by the caller app.
package cc.makepower.blesdk;

import cc.makepower.blesdk.bean.ResultBean;

public interface SdkMethodInterCallBack {
    void bleConnectCallBack(ResultBean resultBean);

    void disConnectCallBack(ResultBean resultBean);

    void getLockCodeCallBack(ResultBean resultBean);

    void getKeyCodeCallBack(ResultBean resultBean);

    void getBleInfoCallBack(ResultBean resultBean);

    void getLockStateCallBack(ResultBean resultBean);

    void setBleClockCallBack(ResultBean resultBean);

    void initKeyCallBack(ResultBean resultBean);

    void initLockCodeCallBack(ResultBean resultBean);

    void openLockCallBack(ResultBean resultBean);

    void setTaskCallBack(ResultBean resultBean);

    void readLogCallBack(ResultBean resultBean);

    void removeLogCallBack(ResultBean resultBean);
}
