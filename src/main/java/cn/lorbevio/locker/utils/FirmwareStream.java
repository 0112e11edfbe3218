package cn.lorbevio.locker.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reading a firmware image: a resumed update starts after the packets the lock has already
 * acknowledged.
 */
public class FirmwareStream {

    private static final FirmwareStream INSTANCE = new FirmwareStream();

    public static FirmwareStream getInstance() {
        return INSTANCE;
    }

    /** Skips exactly count bytes, or to the end of the stream if it is shorter. */
    public void skip(InputStream inputStream, long count) throws IOException {
        while (count > 0) {
            long skipped = inputStream.skip(count);
            if (skipped <= 0) {
                if (inputStream.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
