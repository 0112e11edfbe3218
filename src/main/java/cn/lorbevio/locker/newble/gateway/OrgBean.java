package cn.lorbevio.locker.newble.gateway;

import java.io.Serializable;
import java.util.List;

/**
 * An organisation a lock or gateway can be handed to (common/org/list.do); parsed from the whole
 * reply, its data holds the list.
 */
public class OrgBean implements Serializable {
    private String code;
    private String name;
    private List<OrgBean> data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<OrgBean> getData() {
        return data;
    }

    public void setData(List<OrgBean> data) {
        this.data = data;
    }
}
