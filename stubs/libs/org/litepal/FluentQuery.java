// Stand-in for LitePal (org.litepal, not on Maven Central): FluentQuery, a WHERE query over one model's table.
package org.litepal;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.litepal.crud.LitePalSupport;

public class FluentQuery {

    private final String[] conditions;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return query(modelClass, null);
    }

    /** The first matching row by id, or null. */
    public <T> T findFirst(Class<T> modelClass) {
        List<T> list = query(modelClass, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    private <T> List<T> query(Class<T> modelClass, String limit) {
        LitePalSupport.createTable(modelClass);
        String selection = conditions == null || conditions.length == 0 ? null : conditions[0];
        String[] args = conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
        // Rows always come back ordered by id; unlike LitePal's FluentQuery, this stub has no
        // select(), order(), limit() or offset() to change that.
        Cursor cursor = LitePal.getDatabase().query(LitePalSupport.tableName(modelClass), null, selection, args,
                null, null, "id", limit);
        List<T> result = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                result.add(LitePalSupport.read(modelClass, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
