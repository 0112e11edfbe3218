/*
 * Holds one page of push messages: page numbers as ints that read 0 when not set, and rows, each
 * wrapping a Content with the message text and its time.
 */
package cn.lorbevio.locker.bean.result;

import java.util.List;

/**
 * One page of lock/push_msg_list.do.
 */
public class NotificationResult {

    private int current_page;
    private int total_page;
    private List<NotificationRow> rows;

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

    public List<NotificationRow> getRows() {
        return rows;
    }

    public void setRows(List<NotificationRow> rows) {
        this.rows = rows;
    }

    /**
     * Each row only wraps content, so reading a message takes
     * getRows().get(i).getContent().getMsg(), and content can be null.
     */
    public static class NotificationRow {

        private Content content;

        public Content getContent() {
            return content;
        }

        public void setContent(Content content) {
            this.content = content;
        }
    }

    public static class Content {

        private String msg;
        /**
         * op_time is a primitive long and reads 0 when never set.
         */
        private long op_time;

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public long getOp_time() {
            return op_time;
        }

        public void setOp_time(long op_time) {
            this.op_time = op_time;
        }
    }
}
