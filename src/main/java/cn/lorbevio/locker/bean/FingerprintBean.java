package cn.lorbevio.locker.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One fingerprint of a lock (lock/get_fingers.do); parsed from the whole reply, its data holds the
 * list.
 */
public class FingerprintBean implements Serializable {

    private String id;
    private String name;
    private List<FingerprintBean> data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FingerprintBean> getData() {
        return data;
    }

    public void setData(List<FingerprintBean> data) {
        this.data = data;
    }
}
