/*
 * Pairs a token string with a boolean flag, both fixed at construction since neither field has a
 * setter.
 */
package cn.lorbevio.locker.event;

public class TokenEvent {
    private String token;

    private boolean enabled = false;

    public TokenEvent(String token, boolean enabled) {
        this.token = token;
        this.enabled = enabled;
    }

    public String getToken() {
        return token;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
