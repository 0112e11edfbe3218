/*
 * Parser contract: parse a scanned device into T, then isMatch judges that last result.
 */
package cn.lorbevio.locker.scan;

import com.clj.fastble.data.BleDevice;

public interface RecordParser<T> {

    boolean isMatch();

    T parse(BleDevice device);

}
