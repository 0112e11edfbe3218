/*
 * Holds three consecutive xml resource ID constants, 2131820544 to 2131820546; instances cannot be
 * made.
 */
package cn.lorbevio.locker;

public final class R$xml {

    private R$xml() {
    }

    public static final int alifb_provider_paths = 2131820544;
    public static final int file_paths = 2131820545;
    public static final int util_code_provider_paths = 2131820546;
}
