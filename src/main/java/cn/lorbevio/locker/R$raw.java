/*
 * Holds three consecutive raw resource ID constants, 2131558400 through 2131558402, without
 * behavior.
 */
package cn.lorbevio.locker;

public final class R$raw {

    private R$raw() {
    }

    public static final int shake_match = 2131558400;
    public static final int shake_nomatch = 2131558401;
    public static final int zxing_beep = 2131558402;
}
