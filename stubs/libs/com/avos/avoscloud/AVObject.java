// Stand-in for the LeanCloud SDK (com.avos.avoscloud, not on Maven Central): AVObject, saved into an in-memory list instead of the cloud.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVObject {

    private static final List<AVObject> SAVED = Collections.synchronizedList(new ArrayList<AVObject>());

    private final String className;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public AVObject(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    /** Saves unless AVOSCloud was never initialized; the callback runs on the main looper. */
    public void saveInBackground(final SaveCallback callback) {
        final AVException error = AVOSCloud.applicationId == null
                ? new AVException(AVException.NOT_INITIALIZED, "AVOSCloud is not initialized") : null;
        if (error == null) {
            SAVED.add(this);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.done(error);
                }
            });
        }
    }

    /** Every object saved so far, oldest first. */
    public static List<AVObject> getSavedObjects() {
        return new ArrayList<AVObject>(SAVED);
    }
}
