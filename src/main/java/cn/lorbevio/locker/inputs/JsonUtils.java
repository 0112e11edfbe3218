package cn.lorbevio.locker.inputs;

import com.google.gson.Gson;

/**
 * The one Gson the account screens parse replies with.
 */
public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
