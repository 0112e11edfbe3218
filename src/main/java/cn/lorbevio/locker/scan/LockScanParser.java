/*
 * Reads a BLE scan record and extracts a lock number plus software version, hardware version and
 * type into a ScanResult2. parse strips an optional 4-byte block with trimRecord and checks fixed
 * header bytes. It then turns a little-endian 32-bit code into a string through ByteUtils.intToIp.
 * When ByteUtils.isValidIp rejects that string, it falls back to reading the number as characters.
 * The result is also kept in scanResult, so isMatch reports on the last parse call and must come
 * after it; subclasses reuse that field.
 */
package cn.lorbevio.locker.scan;

import android.text.TextUtils;

import com.clj.fastble.data.BleDevice;

import cn.lorbevio.locker.utils.ByteUtils;
import cn.lorbevio.locker.utils.log.Logger;

public class LockScanParser implements RecordParser<LockScanParser.ScanResult2> {

    /**
     * Set by each parse call; null until the first one, which isMatch reports as an error.
     */
    protected ScanResult2 scanResult = null;

    static {
        String tag = Logger.appTag;
    }

    public class ScanResult2
    {
        public String lockNo;
        public short swVersion;
        public short hwVersion;
        public short type;
    }


    // Drops the 4 extra bytes of the alternative advertising layout; null if the record is not a lock record
    private byte[] trimRecord(byte[] record) {


        // Anything shorter than 15 bytes cannot hold the fields parse reads, up to index 13.
        if (record == null || record.length < 15) {
            return null;
        }
        // The first three bytes must equal this fixed prefix or the record is not treated as a
        // lock record.
        if (record[0] != 0x02 || record[1] != 0x01 || record[2] != 0x06) {
            return null;
        }
        if (record[3] == 0x03 && record[4] == 0x03 && record[5] == 0x58 && record[6] == 0x69) {
            // Example: a 20-byte record becomes 16 bytes; indices 0..2 are kept and newrecord[3]
            // takes record[7], so bytes 3..6 are dropped and later fields sit at the offsets parse
            // reads.
            int offset = 4;
            byte[] newrecord = new byte[record.length - offset];
            for (int i = 0; i < newrecord.length; i++) {
                if (i <= 2) {
                    newrecord[i] = record[i];
                } else {
                    newrecord[i] = record[i + offset];
                }
            }
            record = newrecord;
        }
        return record;
    }

    @Override
    public boolean isMatch() {
        if (scanResult == null) {
            Logger.reportError("must call handleScanRecord before!!");
            return false;
        }

        // Matches only when the lock number is non-empty and isValidIp accepts it, so a name from
        // the fallback branch of parse matches only if it also passes that check.
        return !TextUtils.isEmpty(scanResult.lockNo) && ByteUtils.isValidIp(scanResult.lockNo);
    }

    @Override
    public ScanResult2 parse(BleDevice device) {
        // A fresh result on every call keeps values from an earlier device out of this one; early
        // returns leave lockNo null and the numbers 0.
        scanResult = new ScanResult2();
        if (device.getDevice() == null) {
            return scanResult;
        }
        byte[] trimedRecord = trimRecord(device.getScanRecord());
        if (trimedRecord == null || trimedRecord.length < 15) {
            return scanResult;
        }

        // The mask is needed because bytes are signed: without it 0xFF would read as -1 and never
        // equal 255.
        if (trimedRecord[3] != 0x0E || (short) (trimedRecord[4]&0xFF) != 0xFF) {
            return scanResult;
        }

        int lockBleCode = 0;
        // Little-endian: bytes 5..8 holding 0x01 0x02 0x03 0x04 give 0x04030201.
        for (int i = 0; i < 4; i++) {
            int lockNoByte = trimedRecord[5 + i] & 0xFF;
            lockBleCode += lockNoByte << (i * 8);
        }

        String deviceIp = ByteUtils.intToIp(lockBleCode);
        // Low byte masked, high byte not; the short cast keeps only 16 bits, so a signed high byte
        // still gives the right value, e.g. 0x34 then 0x80 yields 0x8034.
        short swVersion = (short) ((trimedRecord[9] & 0xFF) + (trimedRecord[10] << 8));
        short hwVersion = (short) ((trimedRecord[11] & 0xFF) + (trimedRecord[12] << 8));
        short type = (short) (trimedRecord[13] & 0xFF);
        Logger.debug("find locker:" + deviceIp + "  SV: 0x" + Integer.toHexString(swVersion) + "  HV: 0x" + Integer.toHexString(hwVersion) + "  TYPE:" + Integer.toHexString(type));
        scanResult.lockNo = deviceIp;
        scanResult.swVersion = swVersion;
        scanResult.hwVersion = hwVersion;
        scanResult.type = type;


        // Fallback that reads the lock number as characters. Byte 3 was already checked to be
        // 0x0E, so nameLength starts at 14 and becomes 9 when byte 17 is 0x41.
        if(!ByteUtils.isValidIp(deviceIp)){
            int nameLength = trimedRecord[3];
            if (trimedRecord.length > 3 + nameLength && trimedRecord[3 + nameLength] == 0x41){ //0x41为A长度减去5
                nameLength = nameLength - 5;
            }

            Logger.debug("  length is " + nameLength);
            if (trimedRecord.length < 4 + nameLength) {
                return scanResult;}
            StringBuffer buffer = new StringBuffer();
            // Reads nameLength - 1 characters from index 5: 13 (indices 5..17) for length 14, or 8
            // (indices 5..12) for length 9; the length check above keeps the last index in range.
            for (int i = 0; i < nameLength -1; i++) {
                buffer.append((char) trimedRecord[i + 5]);}
            scanResult.lockNo = buffer.toString();
        }

        return scanResult;
    }


}
