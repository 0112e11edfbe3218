/*
 * Parses one JSON server reply, keeping rlt_code and rlt_msg, and exposes the parsed object
 * through typed getters. Null, empty or malformed input yields an empty object with empty code and
 * message.
 */
package cn.lorbevio.locker.network;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

public class Response {

	/**
	 * Becomes null when a parsed reply lacks rlt_code; callers compare with the constant on the
	 * left.
	 */
	private String returnCode = "";
	private String errorMsg = "";
	private JSONObject datas;
	public Response(String response) {
		try {
			datas = JSONObject.parseObject(response);
			// null or empty input parses to null
			if (datas == null) {
				datas = new JSONObject();
				return;
			}
			returnCode = datas.getString("rlt_code");
			errorMsg = datas.getString("rlt_msg");
		} catch (JSONException e) {
			datas = new JSONObject();
		}
	}

	public String getReturnCode() {
		return returnCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public String get(String key) {
		return datas.getString(key);
	}
	
	/**
	 * A missing key yields 0.
	 */
	public int getInt(String key) {
		return datas.getIntValue(key);
	}
	
	public long getLong(String key) {
		return datas.getLong(key);
	}
	
	public JSONObject getJsonObject(String key) throws JSONException {
		return datas.getJSONObject(key); 
	}

	public JSONObject getDatas() {
		return datas;
	}
}
