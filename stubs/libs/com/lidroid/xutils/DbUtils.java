// Stand-in for xUtils 2 (com.lidroid.xutils, not on Maven Central): DbUtils, entities stored in Android SQLite by reflection.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.config.DbConfig;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One table per entity class: the @Table name, else the class name with '.' as '_'. Stored fields
 * are the non-static fields of the class and its superclasses that have a column type and are not
 * transient/@Transient; the column is the @Column name, else the field name. The key is the @Id
 * field, else a field named "id" or "_id"; an int/long key auto-increments.
 */
public class DbUtils {

    private static final String TAG = "DbUtils";

    private final SQLiteDatabase database;
    private boolean allowTransaction = false;
    private boolean debug = false;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /** Opens (creating if needed) the database file dbDir/dbName. */
    public static DbUtils create(Context context, String dbDir, String dbName) {
        File dir = new File(dbDir);
        dir.mkdirs();
        // This stub opens a new handle on every call and does not use the context. xUtils 2
        // instead keeps one DbUtils per database and returns that same instance from later create
        // calls.
        return new DbUtils(SQLiteDatabase.openOrCreateDatabase(new File(dir, dbName), null));
    }

    public static DbUtils create(Context context, String dbDir, DbConfig config) {
        return create(context, dbDir, config.getDbName());
    }

    /** Opens (creating if needed) the app's private database dbName. */
    public static DbUtils create(Context context, String dbName) {
        // Like the overload above, this opens a new handle on every call rather than returning a
        // cached DbUtils per database name as xUtils 2 does.
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    public DbUtils configDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    /** With transactions allowed, saveAll writes the whole list in one transaction. */
    public DbUtils configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
        return this;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void close() {
        database.close();
    }

    public boolean tableIsExist(Class<?> entityType) throws DbException {
        Cursor cursor = rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{TableInfo.of(entityType).tableName});
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        TableInfo table = TableInfo.of(entityType);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table.tableName).append("\" (");
        if (table.id != null) {
            sql.append('"').append(table.idColumn).append("\" ")
                    .append(table.autoIncrement ? "INTEGER PRIMARY KEY AUTOINCREMENT" : columnType(table.id.getType()) + " PRIMARY KEY");
        }
        for (int i = 0; i < table.columns.size(); i++) {
            if (i > 0 || table.id != null) {
                sql.append(", ");
            }
            sql.append('"').append(table.columnNames.get(i)).append("\" ").append(columnType(table.columns.get(i).getType()));
        }
        exec(sql.append(')').toString());
    }

    public void dropTable(Class<?> entityType) throws DbException {
        exec("DROP TABLE IF EXISTS \"" + TableInfo.of(entityType).tableName + "\"");
    }

    public void save(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        insert(entity, false);
    }

    /** Saves and, for an auto-increment key, writes the new row id into the entity. */
    public boolean saveBindingId(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        return insert(entity, true) != -1;
    }

    public void saveAll(List<?> entities) throws DbException {
        if (entities == null || entities.isEmpty()) {
            return;
        }
        createTableIfNotExist(entities.get(0).getClass());
        beginTransaction();
        try {
            for (Object entity : entities) {
                insert(entity, false);
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /** Replaces the row with the entity's key; an unset auto-increment key saves a new row. */
    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo table = TableInfo.of(entity.getClass());
        createTableIfNotExist(entity.getClass());
        if (table.autoIncrement && ((Number) get(table.id, entity)).longValue() == 0) {
            insert(entity, true);
            return;
        }
        ContentValues values = table.values(entity, true);
        debugSql("REPLACE " + table.tableName + " " + values);
        try {
            database.replaceOrThrow('"' + table.tableName + '"', null, values);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Rewrites the named columns (all when none named) of the rows the where clause selects. */
    public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames) throws DbException {
        TableInfo table = TableInfo.of(entity.getClass());
        if (!tableIsExist(entity.getClass())) {
            return;
        }
        ContentValues all = table.values(entity, false);
        ContentValues values = all;
        if (updateColumnNames != null && updateColumnNames.length > 0) {
            values = new ContentValues();
            for (String name : updateColumnNames) {
                if (all.containsKey(name)) {
                    putValue(values, name, all.get(name));
                }
            }
        }
        String clause = whereBuilder == null ? null : whereBuilder.getClause();
        debugSql("UPDATE " + table.tableName + " " + values + " WHERE " + clause);
        try {
            database.update('"' + table.tableName + '"', values, clause, whereBuilder == null ? null : whereBuilder.getArgs());
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        if (!tableIsExist(entityType)) {
            return;
        }
        String clause = whereBuilder == null ? null : whereBuilder.getClause();
        debugSql("DELETE FROM " + TableInfo.of(entityType).tableName + " WHERE " + clause);
        try {
            database.delete('"' + TableInfo.of(entityType).tableName + '"', clause,
                    whereBuilder == null ? null : whereBuilder.getArgs());
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        delete(entityType, null);
    }

    /** Null when the entity's table does not exist yet. */
    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    /** Null when the entity's table does not exist yet. */
    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        Class<T> entityType = (Class<T>) selector.getEntityType();
        if (!tableIsExist(entityType)) {
            return null;
        }
        TableInfo table = TableInfo.of(entityType);
        Cursor cursor = rawQuery("SELECT * FROM \"" + table.tableName + "\"" + selector.getTail(), selector.getArgs());
        List<T> result = new ArrayList<T>();
        try {
            while (cursor.moveToNext()) {
                result.add((T) table.read(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        return findFirst(Selector.from(entityType));
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = findAll(selector.limit(1));
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public long count(Class<?> entityType) throws DbException {
        return count(Selector.from(entityType));
    }

    /** 0 when the entity's table does not exist yet. */
    public long count(Selector selector) throws DbException {
        if (!tableIsExist(selector.getEntityType())) {
            return 0;
        }
        Cursor cursor = rawQuery("SELECT COUNT(*) FROM \"" + TableInfo.of(selector.getEntityType()).tableName + "\""
                + selector.getTail(), selector.getArgs());
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public Cursor execQuery(String sql) throws DbException {
        return rawQuery(sql, null);
    }

    private long insert(Object entity, boolean bindId) throws DbException {
        TableInfo table = TableInfo.of(entity.getClass());
        ContentValues values = table.values(entity, !table.autoIncrement);
        debugSql("INSERT " + table.tableName + " " + values);
        long rowId;
        try {
            rowId = database.insertOrThrow('"' + table.tableName + '"', null, values);
        } catch (Exception e) {
            throw new DbException(e);
        }
        if (bindId && table.autoIncrement && rowId != -1) {
            set(table.id, entity, rowId);
        }
        return rowId;
    }

    private void beginTransaction() {
        if (allowTransaction) {
            database.beginTransaction();
        }
    }

    private void setTransactionSuccessful() {
        if (allowTransaction) {
            database.setTransactionSuccessful();
        }
    }

    private void endTransaction() {
        if (allowTransaction) {
            database.endTransaction();
        }
    }

    private void exec(String sql) throws DbException {
        debugSql(sql);
        try {
            database.execSQL(sql);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private Cursor rawQuery(String sql, String[] args) throws DbException {
        debugSql(sql + (args == null ? "" : " " + Arrays.toString(args)));
        try {
            return database.rawQuery(sql, args);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private void debugSql(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }

    private static String columnType(Class<?> type) {
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class || type == char.class || type == Character.class) {
            return "TEXT";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return "INTEGER";
    }

    private static boolean isColumnType(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == byte[].class || type == Date.class
                || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class
                || type == Boolean.class || type == Float.class || type == Double.class || type == Character.class;
    }

    private static Object get(Field field, Object entity) throws DbException {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static void set(Field field, Object entity, long rowId) throws DbException {
        try {
            if (field.getType() == int.class || field.getType() == Integer.class) {
                field.set(entity, (int) rowId);
            } else {
                field.set(entity, rowId);
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else if (value instanceof Boolean) {
            values.put(column, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Date) {
            values.put(column, ((Date) value).getTime());
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            values.put(column, ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else {
            values.put(column, value.toString());
        }
    }

    /** The stored shape of one entity class. */
    private static final class TableInfo {
        final Class<?> type;
        final String tableName;
        Field id;
        String idColumn;
        boolean autoIncrement;
        final List<Field> columns = new ArrayList<Field>();
        final List<String> columnNames = new ArrayList<String>();

        private TableInfo(Class<?> type) {
            this.type = type;
            Table table = type.getAnnotation(Table.class);
            tableName = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
            Field namedId = null;
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                            || field.isAnnotationPresent(Transient.class) || !isColumnType(field.getType())) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (field.isAnnotationPresent(Id.class)) {
                        id = field;
                    } else if (namedId == null && ("id".equals(field.getName()) || "_id".equals(field.getName()))) {
                        namedId = field;
                    } else {
                        columns.add(field);
                        columnNames.add(columnName(field));
                    }
                }
            }
            if (id == null) {
                id = namedId;
            } else if (namedId != null) {
                columns.add(namedId);
                columnNames.add(columnName(namedId));
            }
            if (id != null) {
                Id idAnnotation = id.getAnnotation(Id.class);
                idColumn = idAnnotation != null && idAnnotation.column().length() > 0 ? idAnnotation.column() : columnName(id);
                Class<?> t = id.getType();
                autoIncrement = t == int.class || t == Integer.class || t == long.class || t == Long.class;
            }
        }

        static TableInfo of(Class<?> type) {
            return new TableInfo(type);
        }

        private static String columnName(Field field) {
            Column column = field.getAnnotation(Column.class);
            return column != null && column.column().length() > 0 ? column.column() : field.getName();
        }

        ContentValues values(Object entity, boolean withId) throws DbException {
            ContentValues values = new ContentValues();
            if (id != null && withId) {
                putValue(values, idColumn, get(id, entity));
            }
            for (int i = 0; i < columns.size(); i++) {
                putValue(values, columnNames.get(i), get(columns.get(i), entity));
            }
            return values;
        }

        Object read(Cursor cursor) throws DbException {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                Object entity = constructor.newInstance();
                if (id != null) {
                    readField(cursor, id, idColumn, entity);
                }
                for (int i = 0; i < columns.size(); i++) {
                    readField(cursor, columns.get(i), columnNames.get(i), entity);
                }
                return entity;
            } catch (Exception e) {
                throw new DbException(e);
            }
        }

        private static void readField(Cursor cursor, Field field, String column, Object entity) throws IllegalAccessException {
            int index = cursor.getColumnIndex(column);
            if (index < 0) {
                return;
            }
            Class<?> t = field.getType();
            if (cursor.isNull(index)) {
                if (!t.isPrimitive()) {
                    field.set(entity, null);
                }
                return;
            }
            if (t == int.class || t == Integer.class) {
                field.set(entity, cursor.getInt(index));
            } else if (t == long.class || t == Long.class) {
                field.set(entity, cursor.getLong(index));
            } else if (t == short.class || t == Short.class) {
                field.set(entity, cursor.getShort(index));
            } else if (t == byte.class || t == Byte.class) {
                field.set(entity, (byte) cursor.getInt(index));
            } else if (t == boolean.class || t == Boolean.class) {
                field.set(entity, cursor.getInt(index) != 0);
            } else if (t == float.class || t == Float.class) {
                field.set(entity, cursor.getFloat(index));
            } else if (t == double.class || t == Double.class) {
                field.set(entity, cursor.getDouble(index));
            } else if (t == char.class || t == Character.class) {
                String s = cursor.getString(index);
                field.set(entity, s.isEmpty() ? '\0' : s.charAt(0));
            } else if (t == byte[].class) {
                field.set(entity, cursor.getBlob(index));
            } else if (t == Date.class) {
                field.set(entity, new Date(cursor.getLong(index)));
            } else {
                field.set(entity, cursor.getString(index));
            }
        }
    }
}
