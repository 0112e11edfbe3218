/*
 * Holds a single launcher resource ID constant and no behavior.
 */
package cn.lorbevio.locker;

public final class R$mipmap {

    private R$mipmap() {
    }

    public static final int ic_launcher = 2131492864;
}
