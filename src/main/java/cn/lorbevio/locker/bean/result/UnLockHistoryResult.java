/*
 * Holds one page of unlock history: where the page sits in the paging, and the records on it. Each
 * record is an UnLockHistory that says who opened the lock, how and when. A caller can tell
 * whether more pages remain by comparing current_page with total_page.
 */
package cn.lorbevio.locker.bean.result;

import java.util.List;

/**
 * One page of lock/open_lock_his_list.do.
 */
public class UnLockHistoryResult {

    /**
     * Both counters are primitive ints and read 0 when unset, so a page with no paging data looks
     * like page 0 of 0.
     */
    private int current_page;
    private int total_page;
    /**
     * Null until set, and may be empty on a page that has no records.
     */
    private List<UnLockHistory> rows;

    public int getCurrent_page() {
        return current_page;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public int getTotal_page() {
        return total_page;
    }

    public void setTotal_page(int total_page) {
        this.total_page = total_page;
    }

    public List<UnLockHistory> getRows() {
        return rows;
    }

    public void setRows(List<UnLockHistory> rows) {
        this.rows = rows;
    }

    /**
     * A static nested record, so it can be built without a surrounding page.
     */
    public static class UnLockHistory {

        /**
         * A primitive long that reads 0 when unset. This class does not fix its unit.
         */
        private long op_time;
        private String op_way;
        private String user_name;
        private String user_mobile;
        private String header_img;

        public long getOp_time() {
            return op_time;
        }

        public void setOp_time(long op_time) {
            this.op_time = op_time;
        }

        public String getOp_way() {
            return op_way;
        }

        public void setOp_way(String op_way) {
            this.op_way = op_way;
        }

        public String getUser_name() {
            return user_name;
        }

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }

        public String getUser_mobile() {
            return user_mobile;
        }

        public void setUser_mobile(String user_mobile) {
            this.user_mobile = user_mobile;
        }

        public String getHeader_img() {
            return header_img;
        }

        public void setHeader_img(String header_img) {
            this.header_img = header_img;
        }
    }
}
