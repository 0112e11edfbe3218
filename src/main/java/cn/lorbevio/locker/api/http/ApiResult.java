package cn.lorbevio.locker.api.http;

/**
 * A lock server reply parsed with Gson: rlt_code, rlt_msg and the data as maps and lists.
 */
public class ApiResult {
    private String rlt_code;
    private String rlt_msg;
    private Object data;

    public String getRlt_code() {
        return rlt_code;
    }

    public String getRlt_msg() {
        return rlt_msg;
    }

    public String getCode() {
        return rlt_code;
    }

    public String getMessage() {
        return rlt_msg;
    }

    public Object getData() {
        return data;
    }
}
