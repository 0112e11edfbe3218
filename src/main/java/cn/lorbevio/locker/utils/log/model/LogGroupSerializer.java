/*
 * Builds the PutLogs JSON body from a topic and source fixed at construction, plus at most one log
 * group set later. A null group gives an empty __logs__ array.
 */
package cn.lorbevio.locker.utils.log.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Writes a log group as the JSON body of the log store's PutLogs call:
 * {"__topic__", "__source__", "__logs__": [{"__time__", contents...}]}.
 */
public class LogGroupSerializer {
    private String topic;
    private String source;
    private LogGroup group;

    public LogGroupSerializer(String topic, String source) {
        this.topic = topic;
        this.source = source;
    }

    public void setGroup(LogGroup group) {
        this.group = group;
    }

    public String serialize() {
        // The true argument keeps keys in insertion order, so topic and source come first.
        JSONObject body = new JSONObject(true);
        body.put("__topic__", topic);
        body.put("__source__", source);
        JSONArray logs = new JSONArray();
        if (group != null) {
            JSONObject log = new JSONObject(true);
            // Seconds at the moment serialize runs, not when the group was filled.
            log.put("__time__", System.currentTimeMillis() / 1000);
            log.putAll(group.getContents());
            logs.add(log);
        }
        body.put("__logs__", logs);
        return body.toJSONString();
    }
}
