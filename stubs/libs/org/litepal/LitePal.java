// Stand-in for LitePal (org.litepal, not on Maven Central): LitePal, the entry point to models stored in Android SQLite.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.LitePalSupport;

/**
 * One database, litepal.db, opened on first use; each model class gets a table named after its
 * simple class name, created when first touched (see LitePalSupport).
 */
public class LitePal {

    private static Context context;
    private static SQLiteDatabase database;

    /** Must run (e.g. in Application.onCreate) before any model is saved or queried. */
    public static void initialize(Context context) {
        LitePal.context = context.getApplicationContext();
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            if (context == null) {
                throw new IllegalStateException("LitePal.initialize(Context) has not been called");
            }
            database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        return database;
    }

    /** conditions[0] is the WHERE clause with '?' placeholders, the rest its values. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /** Deletes the row with this id; returns the number of rows deleted. */
    public static int delete(Class<?> modelClass, long id) {
        LitePalSupport.createTable(modelClass);
        return getDatabase().delete(LitePalSupport.tableName(modelClass), "id = ?", new String[]{String.valueOf(id)});
    }
}
