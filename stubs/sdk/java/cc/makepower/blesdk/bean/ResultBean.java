// Stand-in for the caller's SDK contract (cc.makepower.blesdk): the result of one call.
package cc.makepower.blesdk.bean;

public class ResultBean {
    private boolean ret;
    private String msg;
    private Object obj;

    public boolean isRet() {
        return ret;
    }

    public void setRet(boolean ret) {
        this.ret = ret;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
