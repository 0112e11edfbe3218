/*
 * Turns BleHistoryAck's parsed items into HistoryRecord objects. getRecords copies each item's
 * time, unlock way and slot into a fresh list, and returns an empty list when there are no items.
 */
package cn.lorbevio.locker.ble.cmd.ack;

import java.util.ArrayList;
import java.util.List;

import cn.lorbevio.locker.ble.cmd.BleCmdAck;

/**
 * Reply 0x2006 to GET_HISTORY: the records BleHistoryAck reads, as the G2 code names them.
 */
public class HistoryAck extends BleHistoryAck {

    public HistoryAck() {
        super();
    }

    /**
     * If BleHistoryAck's constructor throws BleAckException, typed catches it and keeps the plain
     * ack.
     */
    public HistoryAck(BleCmdAck ack) throws BleAckException {
        super(ack);
    }

    public List<HistoryRecord> getRecords() {
        List<HistoryRecord> records = new ArrayList<>();
        List<HistoryItem> items = getHistoryItems();
        if (items != null) {
            for (HistoryItem item : items) {
                HistoryRecord record = new HistoryRecord();
                record.opTime = item.unlockTime;
                record.opWay = item.unlockerType;
                record.pwdNo = item.lockerPos;
                records.add(record);
            }
        }
        return records;
    }

    /**
     * An inner, non-static class, so each record is tied to a HistoryAck instance and is created
     * through one.
     */
    public class HistoryRecord {
        /** Seconds since the epoch. */
        public int opTime;
        public int opWay;
        public int pwdNo;
    }
}
