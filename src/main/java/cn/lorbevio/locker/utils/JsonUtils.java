/*
 * Holds one shared Gson instance and turns objects into JSON text with fastjson.
 */
package cn.lorbevio.locker.utils;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

public class JsonUtils {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    /**
     * Null stays null; a String is taken as JSON already.
     */
    public static String toJsonString(Object object) {
        if (object == null) {
            return null;
        }
        // A String comes back as given and unquoted: abc stays abc rather than becoming "abc".
        if (object instanceof String) {
            return (String) object;
        }
        return JSON.toJSONString(object);
    }
}
