/*
 * Holds one set of log-store credentials, with plain getters and setters and no validation of any
 * field.
 */
package cn.lorbevio.locker.bean.result;

/**
 * Temporary log-store credentials from common/log/sts_credentials.do. expiration is in epoch
 * milliseconds.
 */
public class AliLogKey {
    private String access_key_id;
    private String access_key_secret;
    private String security_token;
    /**
     * A primitive long, so it reads 0 when never set rather than null; compared with
     * System.currentTimeMillis(), a 0 is always in the past.
     */
    private long expiration;

    public String getAccess_key_id() {
        return access_key_id;
    }

    public void setAccess_key_id(String access_key_id) {
        this.access_key_id = access_key_id;
    }

    public String getAccess_key_secret() {
        return access_key_secret;
    }

    public void setAccess_key_secret(String access_key_secret) {
        this.access_key_secret = access_key_secret;
    }

    public String getSecurity_token() {
        return security_token;
    }

    public void setSecurity_token(String security_token) {
        this.security_token = security_token;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long expiration) {
        this.expiration = expiration;
    }
}
