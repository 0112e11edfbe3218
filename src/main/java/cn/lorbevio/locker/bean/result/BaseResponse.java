/*
 * data is typed Object, so callers must cast or convert it to the reply-specific type themselves,
 * and a missing data stays null.
 */
package cn.lorbevio.locker.bean.result;

/**
 * The lock server's envelope: rlt_code (HH0000 is success), rlt_msg and the data.
 */
public class BaseResponse {

    private String rlt_code;
    private String rlt_msg;
    private Object data;

    public String getRlt_code() {
        return rlt_code;
    }

    public void setRlt_code(String rlt_code) {
        this.rlt_code = rlt_code;
    }

    public String getRlt_msg() {
        return rlt_msg;
    }

    public void setRlt_msg(String rlt_msg) {
        this.rlt_msg = rlt_msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
