package com.lidroid.xutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The xUtils 2 DbUtils stand-in keeps the entities KeyManager and UnlockHistory store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbUtilsTest {

    public static class KeyRow {
        @Id
        private String keyId;
        private String lockerNo;
        private long startTime;
        private short swVersion = -1;
        private byte[] data;
        @Transient
        private String remarkUserName;
    }

    @Table(name = "HISTORY")
    public static class HistoryRow {
        @Id
        private int id;
        @Column(column = "LOCKER")
        private String lockerId;
        private int unlockTime;
    }

    private static KeyRow key(String id, String lockerNo) {
        KeyRow k = new KeyRow();
        k.keyId = id;
        k.lockerNo = lockerNo;
        k.startTime = 5L;
        k.remarkUserName = "not stored";
        return k;
    }

    @Test
    public void storesFindsUpdatesAndDeletesEntities() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DbUtils db = DbUtils.create(context, context.getCacheDir().getAbsolutePath(), "u1");
        db.configAllowTransaction(true);
        assertNull(db.findAll(KeyRow.class));

        KeyRow a = key("k1", "L'1");
        a.data = new byte[]{1, 2};
        db.saveBindingId(a);
        db.saveOrUpdate(key("k2", "L2"));
        assertEquals(1, db.count(Selector.from(KeyRow.class).where(WhereBuilder.b().and("lockerNo", "==", "L'1"))));

        KeyRow changed = key("k1", "L9");
        changed.startTime = 7L;
        changed.swVersion = 3;
        db.update(changed, WhereBuilder.b().and("keyId", "==", "k1"), "startTime");
        a.swVersion = 4;
        db.saveOrUpdate(key("k2", "L3"));
        List<KeyRow> rows = db.findAll(Selector.from(KeyRow.class).orderBy("keyId"));
        assertEquals(2, rows.size());
        assertEquals("L'1", rows.get(0).lockerNo);
        assertEquals(7L, rows.get(0).startTime);
        assertEquals(-1, rows.get(0).swVersion);
        assertArrayEquals(new byte[]{1, 2}, rows.get(0).data);
        assertNull(rows.get(0).remarkUserName);
        assertEquals("L3", rows.get(1).lockerNo);

        db.delete(KeyRow.class, WhereBuilder.b().and("keyId", "==", "k2"));
        assertEquals(1, db.findAll(KeyRow.class).size());
        db.dropTable(KeyRow.class);
        assertNull(db.findAll(KeyRow.class));

        HistoryRow h1 = new HistoryRow();
        h1.lockerId = "lock";
        h1.unlockTime = 10;
        HistoryRow h2 = new HistoryRow();
        h2.lockerId = "lock";
        h2.unlockTime = 20;
        db.createTableIfNotExist(HistoryRow.class);
        db.saveAll(Arrays.asList(h1, h2));
        Cursor cursor = db.execQuery("select sum(unlockTime), max(id) from HISTORY where LOCKER='lock'");
        cursor.moveToFirst();
        assertEquals(30, cursor.getInt(0));
        assertEquals(2, cursor.getInt(1));
        cursor.close();
        db.deleteAll(HistoryRow.class);
        assertEquals(0, db.count(HistoryRow.class));
        db.close();
    }
}
