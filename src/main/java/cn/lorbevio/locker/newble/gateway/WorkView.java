/*
 * Serializable, so an order can be passed between screens in a Bundle. The same class serves both
 * as the reply wrapper and as the order inside it.
 */
package cn.lorbevio.locker.newble.gateway;

import java.io.Serializable;

/**
 * A work order (work/view.do by send_no): whom the lock or gateway goes to and where; parsed from
 * the whole reply, its data holds the order.
 */
public class WorkView implements Serializable {
    /**
     * The snake_case names match the reply's keys, which fastjson maps through the setters.
     */
    private String operator_code;
    /**
     * The recipient's mobile number as the server sends it; nothing here checks its format.
     */
    private String transfer_user_mobile;
    private String house_code;
    private String house_id;
    private String order_address;
    private String region_code;
    /**
     * Self-typed. On the wrapper this field holds the order, while the wrapper's own order fields
     * stay unset unless the reply's top level has those keys. Read getData() before using any
     * getter.
     */
    private WorkView data;

    public String getOperator_code() {
        return operator_code;
    }

    public void setOperator_code(String operator_code) {
        this.operator_code = operator_code;
    }

    public String getTransfer_user_mobile() {
        return transfer_user_mobile;
    }

    public void setTransfer_user_mobile(String transfer_user_mobile) {
        this.transfer_user_mobile = transfer_user_mobile;
    }

    public String getHouse_code() {
        return house_code;
    }

    public void setHouse_code(String house_code) {
        this.house_code = house_code;
    }

    public String getHouse_id() {
        return house_id;
    }

    public void setHouse_id(String house_id) {
        this.house_id = house_id;
    }

    public String getOrder_address() {
        return order_address;
    }

    public void setOrder_address(String order_address) {
        this.order_address = order_address;
    }

    public String getRegion_code() {
        return region_code;
    }

    public void setRegion_code(String region_code) {
        this.region_code = region_code;
    }

    public WorkView getData() {
        return data;
    }

    public void setData(WorkView data) {
        this.data = data;
    }
}
