/*
 * Small replacement of the ActiveAndroid library (no registry serves it): the table of one Model
 * subclass, read from its @Table and @Column annotations, and the conversion of its fields to and
 * from SQLite values, type serializers applied.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    private static final Map<Class<?>, TableInfo> TABLES = new HashMap<>();
    private static final Map<Class<?>, TypeSerializer> SERIALIZERS = new HashMap<>();

    private final Class<?> type;
    private final String name;
    private final List<Field> fields = new ArrayList<>();

    private TableInfo(Class<?> type) {
        this.type = type;
        // A class without @Table fails here with a NullPointerException. ActiveAndroid instead
        // falls back to the class's simple name as the table name.
        this.name = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    public static synchronized TableInfo of(Class<?> type) {
        TableInfo info = TABLES.get(type);
        if (info == null) {
            info = new TableInfo(type);
            TABLES.put(type, info);
        }
        return info;
    }

    static synchronized void clear() {
        TABLES.clear();
        SERIALIZERS.clear();
    }

    static synchronized void addSerializer(TypeSerializer serializer) {
        SERIALIZERS.put(serializer.getDeserializedType(), serializer);
    }

    public static SQLiteDatabase database() {
        return ActiveAndroid.getDatabase();
    }

    public String getName() {
        return name;
    }

    List<String> createSql() {
        List<String> sql = new ArrayList<>();
        StringBuilder table = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            // A column holding a Model gets a plain INTEGER type here. ActiveAndroid also appends
            // a REFERENCES clause to the referenced table, with ON DELETE and ON UPDATE actions.
            table.append(", ").append(column.name()).append(' ').append(sqlType(storedType(field)));
            if (column.unique()) {
                table.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
            if (column.index()) {
                sql.add("CREATE INDEX IF NOT EXISTS index_" + name + "_" + column.name()
                        + " ON " + name + " (" + column.name() + ")");
            }
        }
        sql.add(0, table.append(')').toString());
        return sql;
    }

    ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                String column = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                TypeSerializer serializer = SERIALIZERS.get(field.getType());
                if (value != null && serializer != null) {
                    value = serializer.serialize(value);
                }
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Integer || value instanceof Long || value instanceof Short) {
                    values.put(column, ((Number) value).longValue());
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(column, ((Number) value).doubleValue());
                } else if (value instanceof Date) {
                    values.put(column, ((Date) value).getTime());
                } else if (value instanceof Model) {
                    values.put(column, ((Model) value).getId());
                } else if (value instanceof Enum) {
                    values.put(column, ((Enum<?>) value).name());
                } else {
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Runs a query over this table and builds one model per row. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> query(String sql, String[] args) {
        List<T> models = new ArrayList<>();
        try (Cursor cursor = database().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                models.add((T) load(cursor));
            }
        }
        return models;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Model load(Cursor cursor) {
        try {
            Model model = (Model) type.getDeclaredConstructor().newInstance();
            model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            for (Field field : fields) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (index < 0 || cursor.isNull(index)) {
                    if (!field.getType().isPrimitive()) {
                        field.set(model, null);
                    }
                    continue;
                }
                Class<?> stored = storedType(field);
                Object value;
                if (stored == int.class || stored == Integer.class) {
                    value = cursor.getInt(index);
                } else if (stored == long.class || stored == Long.class) {
                    value = cursor.getLong(index);
                } else if (stored == boolean.class || stored == Boolean.class) {
                    value = cursor.getInt(index) != 0;
                } else if (stored == double.class || stored == Double.class) {
                    value = cursor.getDouble(index);
                } else if (stored == float.class || stored == Float.class) {
                    value = cursor.getFloat(index);
                } else if (stored == Date.class) {
                    value = new Date(cursor.getLong(index));
                } else if (Model.class.isAssignableFrom(stored)) {
                    // Each referenced row is read with its own query, and no entity cache is kept
                    // as ActiveAndroid does. Two loads of the same row therefore give distinct
                    // objects.
                    List<Model> found = of(stored).query("SELECT * FROM " + of(stored).getName()
                            + " WHERE id = ?", new String[]{cursor.getString(index)});
                    value = found.isEmpty() ? null : found.get(0);
                } else if (stored.isEnum()) {
                    value = Enum.valueOf((Class<Enum>) stored, cursor.getString(index));
                } else {
                    value = cursor.getString(index);
                }
                TypeSerializer serializer = SERIALIZERS.get(field.getType());
                field.set(model, serializer != null ? serializer.deserialize(value) : value);
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> storedType(Field field) {
        TypeSerializer serializer = SERIALIZERS.get(field.getType());
        return serializer != null ? serializer.getSerializedType() : field.getType();
    }

    private static String sqlType(Class<?> type) {
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
                || type == Date.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        return "TEXT";
    }
}
