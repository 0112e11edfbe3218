package cn.lorbevio.locker.api;

import com.alibaba.fastjson.JSONObject;

/**
 * A lock server reply {"rlt_code", "rlt_msg", "data"}. Unparsable or empty input gives an empty
 * object and empty code and message.
 */
public class ApiResponse {

    private JSONObject json;
    private String code = "";
    private String message = "";

    public ApiResponse(String response) {
        try {
            json = JSONObject.parseObject(response);
        } catch (Exception e) {
            json = null;
        }
        if (json == null) {
            json = new JSONObject();
            return;
        }
        code = json.getString("rlt_code");
        message = json.getString("rlt_msg");
    }

    public String getCode() {
        return code;
    }

    public String getReturnCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMsg() {
        return message;
    }

    public String getMsg() {
        return message;
    }

    public String getReturnMsg() {
        return message;
    }

    /**
     * The whole reply.
     */
    public JSONObject getJson() {
        return json;
    }

    public JSONObject getJsonObject() {
        return json;
    }

    public JSONObject getJSON() {
        return json;
    }

    public JSONObject getJSONObject(String key) {
        return json.getJSONObject(key);
    }

    /**
     * The object under key in the reply.
     */
    public JSONObject getData(String key) {
        return json.getJSONObject(key);
    }

    /**
     * The "data" object of the reply, or null when it is absent or not an object.
     */
    public JSONObject getData() {
        Object data = json.get("data");
        return data instanceof JSONObject ? (JSONObject) data : null;
    }
}
