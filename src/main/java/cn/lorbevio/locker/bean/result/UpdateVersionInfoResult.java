package cn.lorbevio.locker.bean.result;

import java.util.List;

/**
 * The latest app version: code compared with the local version code, upgrade_ways holding "H"
 * (forced), "M" (at most every 3 days) and/or "S" (on request).
 */
public class UpdateVersionInfoResult {
    private int code;
    private String url;
    private String version;
    private String version_info;
    private List<String> upgrade_ways;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion_info() {
        return version_info;
    }

    public void setVersion_info(String version_info) {
        this.version_info = version_info;
    }

    public List<String> getUpgrade_ways() {
        return upgrade_ways;
    }

    public void setUpgrade_ways(List<String> upgrade_ways) {
        this.upgrade_ways = upgrade_ways;
    }
}
