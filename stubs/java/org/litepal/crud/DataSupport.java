/*
 * Stand-in for the LitePal ORM (org.litepal), which the build takes from no registry: a small working
 * replacement over Android's SQLite. Each model class has its own table, named after the class
 * and created on first use, with a column for each non-static, non-transient field of a simple
 * type (String, int, long, boolean, double, float and their boxed forms), inherited ones
 * included. The field "id" is the row id: it is set after an insert, and save() on a row that
 * has one writes that row again.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataSupport {

    /**
     * Inserts the object, or writes its row again when it has an id (the row is put back if it
     * was deleted meanwhile). Returns true when the row was written.
     */
    public boolean save() {
        return saveObject(this);
    }

    /**
     * Deletes this object's row and clears its id; returns the number of rows deleted (0 for an
     * object that was never saved).
     */
    public int delete() {
        synchronized (DataSupport.class) {
            try {
                Field idField = findField(getClass(), "id");
                long id = idField.getLong(this);
                if (id <= 0) {
                    return 0;
                }
                int rows = table(getClass()).delete(tableName(getClass()), "id = ?", new String[]{String.valueOf(id)});
                idField.setLong(this, 0);
                return rows;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static synchronized <T extends DataSupport> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, "id");
    }

    public static synchronized int deleteAll(Class<?> modelClass) {
        return table(modelClass).delete(tableName(modelClass), null, null);
    }

    public static synchronized <T extends DataSupport> void saveAll(Collection<T> collection) {
        SQLiteDatabase db = LitePal.getDatabase();
        db.beginTransaction();
        try {
            for (T t : collection) {
                saveObject(t);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The order string is used as written, e.g. "sortIndex asc".
     */
    public static ClusterQuery order(String column) {
        return new ClusterQuery(column);
    }

    static synchronized <T extends DataSupport> List<T> query(Class<T> modelClass, String orderBy) {
        List<T> list = new ArrayList<>();
        List<Field> fields = columns(modelClass);
        Cursor cursor = table(modelClass).query(tableName(modelClass), null, null, null, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                java.lang.reflect.Constructor<T> constructor = modelClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                T t = constructor.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (type == String.class) {
                        field.set(t, cursor.getString(index));
                    } else if (type == int.class || type == Integer.class) {
                        field.set(t, cursor.getInt(index));
                    } else if (type == long.class || type == Long.class) {
                        field.set(t, cursor.getLong(index));
                    } else if (type == boolean.class || type == Boolean.class) {
                        field.set(t, cursor.getInt(index) != 0);
                    } else if (type == double.class || type == Double.class) {
                        field.set(t, cursor.getDouble(index));
                    } else {
                        field.set(t, cursor.getFloat(index));
                    }
                }
                list.add(t);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private static synchronized boolean saveObject(DataSupport object) {
        Class<?> modelClass = object.getClass();
        SQLiteDatabase db = table(modelClass);
        try {
            ContentValues values = new ContentValues();
            Field idField = null;
            for (Field field : columns(modelClass)) {
                Object value = field.get(object);
                if (field.getName().equals("id")) {
                    idField = field;
                    if (((Number) value).longValue() <= 0) {
                        continue; // a new row: SQLite picks the id
                    }
                }
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof String) {
                    values.put(field.getName(), (String) value);
                } else if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(field.getName(), ((Number) value).doubleValue());
                } else {
                    values.put(field.getName(), ((Number) value).longValue());
                }
            }
            long rowId = db.insertWithOnConflict(tableName(modelClass), null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (rowId == -1) {
                return false;
            }
            idField.setLong(object, rowId);
            return true;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    /**
     * The database with the class's table in it; CREATE TABLE IF NOT EXISTS makes it on first
     * use.
     */
    private static SQLiteDatabase table(Class<?> modelClass) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName(modelClass)
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(modelClass)) {
            if (field.getName().equals("id")) {
                continue;
            }
            Class<?> type = field.getType();
            String sqlType = type == String.class ? "TEXT"
                    : (type == double.class || type == Double.class || type == float.class || type == Float.class) ? "REAL"
                    : "INTEGER";
            sql.append(", ").append(field.getName()).append(' ').append(sqlType);
        }
        SQLiteDatabase db = LitePal.getDatabase();
        db.execSQL(sql.append(')').toString());
        return db;
    }

    /**
     * Non-static, non-transient fields of simple types, from the class up to DataSupport.
     */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != DataSupport.class && c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                Class<?> type = field.getType();
                boolean simple = type == String.class || type == int.class || type == Integer.class
                        || type == long.class || type == Long.class || type == boolean.class || type == Boolean.class
                        || type == double.class || type == Double.class || type == float.class || type == Float.class;
                if (simple && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field findField(Class<?> modelClass, String name) {
        for (Field field : columns(modelClass)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException(modelClass.getName() + " has no " + name + " field");
    }
}
