/*
 * Serializable so a card's id and name can travel in a Bundle or Intent extra; both are plain
 * strings with no checks.
 */
package cn.lorbevio.locker.bean.result;

import java.io.Serializable;

/**
 * A door card of lock/device_list.do.
 */
public class DoorCardResult implements Serializable {

    private String id;
    private String name;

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
}
