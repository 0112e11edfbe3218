/*
 * A plain holder for the advert reply. Each field has a getter and setter with no checks, so data
 * stays null until set and its list is returned as is, not copied.
 */
package cn.lorbevio.locker.bean;

import java.util.List;

/**
 * The splash advert reply: data is the list of ads, each an image url and the page it links to.
 */
public class AdImageBean {
    private String rlt_code;
    private String rlt_msg;
    private List<AdImage> data;

    public String getRlt_code() {
        return rlt_code;
    }

    public void setRlt_code(String rlt_code) {
        this.rlt_code = rlt_code;
    }

    public String getRlt_msg() {
        return rlt_msg;
    }

    public void setRlt_msg(String rlt_msg) {
        this.rlt_msg = rlt_msg;
    }

    public List<AdImage> getData() {
        return data;
    }

    public void setData(List<AdImage> data) {
        this.data = data;
    }

    /**
     * One entry of data: url and link_url are kept as the strings received, with no check that
     * either is a valid address.
     */
    public static class AdImage {
        private String url;
        private String link_url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getLink_url() {
            return link_url;
        }

        public void setLink_url(String link_url) {
            this.link_url = link_url;
        }
    }
}
