package cn.lorbevio.locker.scan;

import com.clj.fastble.data.b_2;

public interface RecordParser<T> {

    boolean isMatch();

    T parse(b_2 scanResult2);

}
