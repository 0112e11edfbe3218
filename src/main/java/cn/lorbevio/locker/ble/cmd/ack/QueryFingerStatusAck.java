package cn.lorbevio.locker.ble.cmd.ack;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2017 to QUERY_ADD_FINGER_STATUS: extra = add status (0 done, 2 in progress, 3 the finger
 * exists, 4 timeout), then the enrolment step.
 */
public class QueryFingerStatusAck extends BleCmdAck {

    public QueryFingerStatusAck(BleCmdAck ack) {
        super(ack);
    }

    public int getAddStatus() {
        return extra != null && extra.length > 0 ? extra[0] & 0xFF : -1;
    }

    public int getStep() {
        return extra != null && extra.length > 1 ? extra[1] & 0xFF : 0;
    }
}
