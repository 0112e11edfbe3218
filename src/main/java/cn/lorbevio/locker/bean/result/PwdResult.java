/*
 * Holds a lock's password list: three counts, one per kind of password, and the list of password
 * entries, each a Pwd. Both this class and Pwd implement Serializable, so a filled instance can go
 * through Java serialization as long as the list object it holds is serializable too.
 */
package cn.lorbevio.locker.bean.result;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of pwd/multiple_list.do: the counts per kind and the passwords.
 */
public class PwdResult implements Serializable {

    /**
     * The counts are kept as strings, not numbers. A caller that compares or adds them has to
     * parse them first, and each one is null until it is set.
     */
    private String custom_pwd_count;
    private String once_pwd_count;
    private String time_pwd_count;
    /**
     * Null until set. An empty list and a null list are different states, and a caller must handle
     * both.
     */
    private List<Pwd> pwd_list;

    public String getCustom_pwd_count() {
        return custom_pwd_count;
    }

    public void setCustom_pwd_count(String custom_pwd_count) {
        this.custom_pwd_count = custom_pwd_count;
    }

    public String getOnce_pwd_count() {
        return once_pwd_count;
    }

    public void setOnce_pwd_count(String once_pwd_count) {
        this.once_pwd_count = once_pwd_count;
    }

    public String getTime_pwd_count() {
        return time_pwd_count;
    }

    public void setTime_pwd_count(String time_pwd_count) {
        this.time_pwd_count = time_pwd_count;
    }

    public List<Pwd> getPwd_list() {
        return pwd_list;
    }

    public void setPwd_list(List<Pwd> pwd_list) {
        this.pwd_list = pwd_list;
    }

    /**
     * One password entry in the list. It is static, so it needs no enclosing PwdResult and can be
     * built on its own.
     */
    public static class Pwd implements Serializable {

        private String id;
        private String name;
        /**
         * A primitive int, so an entry whose number was never set reads as 0 rather than null.
         */
        private int pwd_no;
        private String pwd_type;
        private String pwd_user_mobile;
        /**
         * The three time fields are primitive longs and read 0 when unset. This class does not fix
         * their unit.
         */
        private long valid_time_start;
        private long valid_time_end;
        private long v_time;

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

        public int getPwd_no() {
            return pwd_no;
        }

        public void setPwd_no(int pwd_no) {
            this.pwd_no = pwd_no;
        }

        public String getPwd_type() {
            return pwd_type;
        }

        public void setPwd_type(String pwd_type) {
            this.pwd_type = pwd_type;
        }

        public String getPwd_user_mobile() {
            return pwd_user_mobile;
        }

        public void setPwd_user_mobile(String pwd_user_mobile) {
            this.pwd_user_mobile = pwd_user_mobile;
        }

        public long getValid_time_start() {
            return valid_time_start;
        }

        public void setValid_time_start(long valid_time_start) {
            this.valid_time_start = valid_time_start;
        }

        public long getValid_time_end() {
            return valid_time_end;
        }

        public void setValid_time_end(long valid_time_end) {
            this.valid_time_end = valid_time_end;
        }

        public long getV_time() {
            return v_time;
        }

        public void setV_time(long v_time) {
            this.v_time = v_time;
        }
    }
}
