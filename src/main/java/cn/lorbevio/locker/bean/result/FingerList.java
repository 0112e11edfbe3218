/*
 * Holds one member's fingerprint reply: a count, the list of FingerPrintInfoResult entries, and
 * the member's mobile, remark name and authorization window, all with plain getters and setters
 * and no checks.
 */
package cn.lorbevio.locker.bean.result;

import java.util.List;

/**
 * Reply of lock/get_fingers.do.
 */
public class FingerList {

    /**
     * finger_count is stored separately from finger_list and is not derived from its size, so the
     * two can disagree; it reads 0 when not set.
     */
    private int finger_count;
    private List<FingerPrintInfoResult> finger_list;
    private String mobile;
    private String remark_user_name;
    /**
     * Primitive longs, so each reads 0 when its bound was never set.
     */
    private long auth_time_start;
    private long auth_time_end;

    public int getFinger_count() {
        return finger_count;
    }

    public void setFinger_count(int finger_count) {
        this.finger_count = finger_count;
    }

    public List<FingerPrintInfoResult> getFinger_list() {
        return finger_list;
    }

    public void setFinger_list(List<FingerPrintInfoResult> finger_list) {
        this.finger_list = finger_list;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getRemark_user_name() {
        return remark_user_name;
    }

    public void setRemark_user_name(String remark_user_name) {
        this.remark_user_name = remark_user_name;
    }

    public long getAuth_time_start() {
        return auth_time_start;
    }

    public void setAuth_time_start(long auth_time_start) {
        this.auth_time_start = auth_time_start;
    }

    public long getAuth_time_end() {
        return auth_time_end;
    }

    public void setAuth_time_end(long auth_time_end) {
        this.auth_time_end = auth_time_end;
    }
}
