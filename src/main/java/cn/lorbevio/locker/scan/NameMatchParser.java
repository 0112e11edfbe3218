/*
 * Parses like LockScanParser but matches on an exact lock number or name instead of address
 * validity.
 */
package cn.lorbevio.locker.scan;

public class NameMatchParser extends LockScanParser {

    private String targetName;

    public NameMatchParser(String targetName) {
        this.targetName = targetName;
    }

    @Override
    public boolean isMatch() {
        // Needs parse first; a null lockNo simply fails the comparison.
        return targetName.equals(scanResult.lockNo);
    }
}
