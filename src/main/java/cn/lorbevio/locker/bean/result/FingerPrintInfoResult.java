/*
 * Serializable so a fingerprint's id and name can be put in a Bundle or Intent extra; both are
 * plain strings set and read unchanged.
 */
package cn.lorbevio.locker.bean.result;

import java.io.Serializable;

/**
 * A fingerprint of lock/get_fingers.do.
 */
public class FingerPrintInfoResult implements Serializable {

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
