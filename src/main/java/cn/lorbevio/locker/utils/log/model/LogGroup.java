package cn.lorbevio.locker.utils.log.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The contents of one uploaded log entry, as key/value pairs in the order they were added.
 */
public class LogGroup {
    private Map<String, String> contents = new LinkedHashMap<>();

    public void addContent(String key, String value) {
        contents.put(key, value == null ? "" : value);
    }

    public Map<String, String> getContents() {
        return contents;
    }
}
