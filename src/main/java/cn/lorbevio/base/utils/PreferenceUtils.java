/*
 * Reads and writes the default SharedPreferences of BaseApplication's app. put picks the typed
 * editor method from the value's runtime class and applies the change. get reads the raw map and
 * reconciles the stored type with the type of the default. The typed getters and setters are thin
 * wrappers over these two and rely on autoboxing.
 */
package cn.lorbevio.base.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.lorbevio.base.BaseApplication;

/**
 * The app's settings store (the default shared preferences).
 */
public class PreferenceUtils {

    /**
     * Looked up again on every call; the app object must already exist.
     */
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getApplication());
    }

    /**
     * Stores a String, Integer, Long, Boolean or Float under its own type; null removes the key.
     */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Types not listed, such as Double, fall to the last branch and are stored as their
        // toString() text, so they read back only as a String.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after put already sees the new value.
        editor.apply();
    }

    public static void save(String key, Object value) {
        put(key, value);
    }

    /**
     * The value stored under the key, or defValue when there is none or it has another type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defValue) {
        // Reading the raw map instead of a typed getter lets a stored value of another type fall
        // back to the default rather than throw.
        Object value = getPreferences().getAll().get(key);
        if (value == null) {
            return defValue;
        }
        // A number stored as int may be read as long and the other way round.
        if (value instanceof Number && defValue instanceof Long) {
            // Example: a stored int 5 read with the default 0L returns 5L.
            return (T) Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number && defValue instanceof Integer) {
            // Example: a stored long 4294967297 read with the default 0 returns 1, because
            // intValue keeps only the low 32 bits; a stored float 2.7 read with an int default
            // returns 2.
            return (T) Integer.valueOf(((Number) value).intValue());
        }
        // With a null default the type check is skipped and the stored value is returned as it is.
        // A stored String read with an Integer default yields the default.
        if (defValue != null && !defValue.getClass().isInstance(value)) {
            return defValue;
        }
        return (T) value;
    }

    public static String getString(String key, String defValue) {
        return get(key, defValue);
    }

    /**
     * The result is never null when the default is not, so unboxing cannot fail here.
     */
    public static int getInt(String key, int defValue) {
        return get(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return get(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return get(key, defValue);
    }

    public static void putString(String key, String value) {
        put(key, value);
    }

    public static void putInt(String key, int value) {
        put(key, value);
    }

    public static void putLong(String key, long value) {
        put(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public static void setString(String key, String value) {
        put(key, value);
    }

    public static void setInt(String key, int value) {
        put(key, value);
    }

    public static void setLong(String key, long value) {
        put(key, value);
    }

    public static void setBoolean(String key, boolean value) {
        put(key, value);
    }

    public static void setOnSharedPreferenceChangeListener(
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds registered listeners weakly, so the caller must keep its own
        // reference for the callbacks to go on.
        getPreferences().registerOnSharedPreferenceChangeListener(listener);
    }
}
