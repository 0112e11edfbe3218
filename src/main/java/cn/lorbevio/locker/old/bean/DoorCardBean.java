/*
 * Serializable record of one door card: its id, name, remark name and the start and end of its
 * validity window. The data field holds a list of the same type, so one instance can also wrap a
 * list of card records. The class has only getters, setters and toString.
 */
package cn.lorbevio.locker.old.bean;

import java.io.Serializable;
import java.util.List;

public class DoorCardBean implements Serializable {

    private String id;
    private String name;
    private String remark_name;
    private long valid_time_start;
    private long valid_time_end;
    /**
     * Cards nested here are full DoorCardBean objects, and each can hold its own data list.
     */
    private List<DoorCardBean> data;

    public List<DoorCardBean> getData() {
        return data;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRemark_name() {
        return remark_name;
    }

    public long getValid_time_end() {
        return valid_time_end;
    }

    public long getValid_time_start() {
        return valid_time_start;
    }

    public void setData(List<DoorCardBean> data) {
        this.data = data;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark_name(String remark_name) {
        this.remark_name = remark_name;
    }

    public void setValid_time_end(long valid_time_end) {
        this.valid_time_end = valid_time_end;
    }

    public void setValid_time_start(long valid_time_start) {
        this.valid_time_start = valid_time_start;
    }

    @Override
    public String toString() {
        // Appending data calls toString on every nested card, so the output grows with nesting
        // depth.
        return "DoorCardBean{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", remark_name='" + remark_name + '\'' +
                ", valid_time_start=" + valid_time_start +
                ", valid_time_end=" + valid_time_end +
                ", data=" + data +
                '}';
    }
}
