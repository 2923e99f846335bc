/*
 * Small replacement of the ActiveAndroid library (no registry serves it): opens the app's SQLite
 * database, makes a table for each registered model and runs transactions.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.serializer.TypeSerializer;

public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";
    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /** Opens the database again on each call, so a fresh app data directory gets its own. */
    public static synchronized void initialize(Configuration configuration) {
        if (database != null && database.isOpen()) {
            database.close();
        }
        TableInfo.clear();
        try {
            for (Class<?> type : configuration.typeSerializers) {
                TableInfo.addSerializer((TypeSerializer) type.getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        database = configuration.context.openOrCreateDatabase(DATABASE_NAME, 0, null);
        for (Class<? extends Model> type : configuration.modelClasses) {
            for (String sql : TableInfo.of(type).createSql()) {
                database.execSQL(sql);
            }
        }
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return database;
    }
}
