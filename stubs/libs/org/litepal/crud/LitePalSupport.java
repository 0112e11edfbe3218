// Stand-in for LitePal (org.litepal, not on Maven Central): LitePalSupport, a model that saves its own fields to Android SQLite.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * The model's table is its simple class name. Its columns are the non-static, non-transient
 * fields of primitive, boxed, String or byte[] type; a field named "id" holds the row id, which
 * save() fills in.
 */
public class LitePalSupport {

    private long baseObjId;

    /** Inserts the model, or updates its row when it was saved before; false when the write fails. */
    public boolean save() {
        createTable(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                put(values, field.getName(), field.get(this));
            }
            long id = getBaseObjId();
            if (id > 0 && LitePal.getDatabase().update(tableName(getClass()), values, "id = ?",
                    new String[]{String.valueOf(id)}) > 0) {
                return true;
            }
            id = LitePal.getDatabase().insertOrThrow(tableName(getClass()), null, values);
            setBaseObjId(id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Puts the field back to its type's default (0, false or null), so the next save() writes it
     * so; bean/Lock clears its unlock data this way.
     */
    public void setToDefault(String fieldName) {
        for (Field field : columns(getClass())) {
            if (field.getName().equals(fieldName)) {
                try {
                    Class<?> t = field.getType();
                    // Changes the field in memory at once, so a later save() writes the default;
                    // LitePal's setToDefault instead only records the name and applies it on the
                    // next update() or updateAll(), leaving the field's value alone.
                    field.set(this, !t.isPrimitive() ? null : t == boolean.class ? (Object) false
                            : t == char.class ? (Object) (char) 0 : (Object) 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The row id, 0 before the first save. */
    public long getBaseObjId() {
        Field idField = idField(getClass());
        try {
            return idField == null ? baseObjId : ((Number) idField.get(this)).longValue();
        } catch (IllegalAccessException e) {
            return baseObjId;
        }
    }

    private void setBaseObjId(long id) throws IllegalAccessException {
        baseObjId = id;
        Field idField = idField(getClass());
        if (idField != null) {
            if (idField.getType() == int.class || idField.getType() == Integer.class) {
                idField.set(this, (int) id);
            } else {
                idField.set(this, id);
            }
        }
    }

    public static String tableName(Class<?> modelClass) {
        return '"' + modelClass.getSimpleName() + '"';
    }

    /**
     * Builds the table from the fields the first time a class is used and never alters an existing
     * table; LitePal instead builds tables from the classes mapped in litepal.xml and upgrades
     * them when the configured version rises.
     */
    public static void createTable(Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(modelClass))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass)) {
            Class<?> t = field.getType();
            String type = t == String.class ? "TEXT" : t == byte[].class ? "BLOB"
                    : t == float.class || t == Float.class || t == double.class || t == Double.class ? "REAL" : "INTEGER";
            sql.append(", \"").append(field.getName()).append("\" ").append(type);
        }
        LitePal.getDatabase().execSQL(sql.append(')').toString());
    }

    public static <T> T read(Class<T> modelClass, Cursor cursor) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            if (model instanceof LitePalSupport) {
                ((LitePalSupport) model).setBaseObjId(id);
            }
            for (Field field : columns(modelClass)) {
                int index = cursor.getColumnIndex(field.getName());
                if (index >= 0 && !cursor.isNull(index)) {
                    field.set(model, value(field.getType(), cursor, index));
                }
            }
            return model;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + modelClass.getName(), e);
        }
    }

    private static Object value(Class<?> t, Cursor cursor, int index) {
        if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        } else if (t == short.class || t == Short.class) {
            return cursor.getShort(index);
        } else if (t == byte.class || t == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(index);
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(index);
        } else if (t == byte[].class) {
            return cursor.getBlob(index);
        }
        return cursor.getString(index);
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else if (value instanceof Boolean) {
            values.put(column, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else {
            values.put(column, value.toString());
        }
    }

    private static Field idField(Class<?> modelClass) {
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ("id".equalsIgnoreCase(field.getName()) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> result = new ArrayList<Field>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                Class<?> t = field.getType();
                // Only non-char primitives, boxed numbers, Boolean, String and byte[] become
                // columns; LitePal also stores char, Character and java.util.Date, and treats
                // fields of other model types as associations, which this stub neither saves nor
                // reads.
                boolean stored = (t.isPrimitive() && t != char.class) || t == String.class || t == byte[].class || Number.class.isAssignableFrom(t)
                        || t == Boolean.class;
                if (!stored || Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
                        || "id".equalsIgnoreCase(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }
}
