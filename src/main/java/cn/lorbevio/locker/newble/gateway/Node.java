/*
 * Holds one gateway node parsed from the node list reply. It is Serializable so the list screen
 * can pass it to the detail screen in a Bundle.
 */
package cn.lorbevio.locker.newble.gateway;

import java.io.Serializable;

/**
 * A gateway node as the server lists it.
 */
public class Node implements Serializable {
    /**
     * Field and accessor names keep the reply's snake_case keys, so fastjson maps each key through
     * the setter name without annotations.
     */
    private String id;
    private String node_no;
    /**
     * A short; a reply without this key leaves it 0, as it does wifi_rssi.
     */
    private short node_kind;
    private String remark_name;
    /**
     * Kept as the server's raw string; no code here interprets its value.
     */
    private String comu_status;
    private int wifi_rssi;
    private String region_code;
    private String address;
    /**
     * house_code, house_id, region_code and operator_code are the same keys a WorkView carries.
     */
    private String house_code;
    private String house_id;
    private String operator_code;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getNode_no() { return node_no; }
    public void setNode_no(String node_no) { this.node_no = node_no; }
    public short getNode_kind() { return node_kind; }
    public void setNode_kind(short node_kind) { this.node_kind = node_kind; }
    public String getRemark_name() { return remark_name; }
    public void setRemark_name(String remark_name) { this.remark_name = remark_name; }
    public String getComu_status() { return comu_status; }
    public void setComu_status(String comu_status) { this.comu_status = comu_status; }
    public int getWifi_rssi() { return wifi_rssi; }
    public void setWifi_rssi(int wifi_rssi) { this.wifi_rssi = wifi_rssi; }
    public String getRegion_code() { return region_code; }
    public void setRegion_code(String region_code) { this.region_code = region_code; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getHouse_code() { return house_code; }
    public void setHouse_code(String house_code) { this.house_code = house_code; }
    public String getHouse_id() { return house_id; }
    public void setHouse_id(String house_id) { this.house_id = house_id; }
    public String getOperator_code() { return operator_code; }
    public void setOperator_code(String operator_code) { this.operator_code = operator_code; }
}
