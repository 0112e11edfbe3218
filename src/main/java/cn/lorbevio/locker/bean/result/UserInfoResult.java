/*
 * Holds the signed-in user's name, mobile number and avatar image reference. It is Serializable so
 * it can travel as an intent extra, and each field is null until it is set.
 */
package cn.lorbevio.locker.bean.result;

import java.io.Serializable;

/**
 * The signed-in user's profile. Handed from MineFragment to UserInfoActivity as an extra.
 */
public class UserInfoResult implements Serializable {
    private String name;
    private String mobile;
    private String header_img;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getHeader_img() {
        return header_img;
    }

    public void setHeader_img(String header_img) {
        this.header_img = header_img;
    }
}
