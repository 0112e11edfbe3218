/*
 * Holds one page of locks. current_page and total_page are ints that read 0 when not set, and rows
 * is the page's Lock list, returned as is without copying.
 */
package cn.lorbevio.locker.bean.result;

import cn.lorbevio.locker.bean.Lock;
import java.util.List;

/**
 * One page of lock/list.do.
 */
public class DeviceLock {

    private int current_page;
    private int total_page;
    private List<Lock> rows;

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

    public List<Lock> getRows() {
        return rows;
    }

    public void setRows(List<Lock> rows) {
        this.rows = rows;
    }
}
