/*
 * One page of the node list reply's data. GatewayListFragment reads only rows, which stays null
 * when the reply has no rows key.
 */
package cn.lorbevio.locker.newble.gateway;

import java.util.ArrayList;

/**
 * A page of gateway nodes.
 */
public class NodeListBean {
    private int current_page;
    private int total_page;
    private ArrayList<Node> rows;

    public int getCurrent_page() { return current_page; }
    public void setCurrent_page(int current_page) { this.current_page = current_page; }
    public int getTotal_page() { return total_page; }
    public void setTotal_page(int total_page) { this.total_page = total_page; }
    public ArrayList<Node> getRows() { return rows; }
    public void setRows(ArrayList<Node> rows) { this.rows = rows; }
}
