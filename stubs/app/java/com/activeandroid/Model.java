/*
 * Small replacement of the ActiveAndroid library (no registry serves it): a row of the table that
 * the subclass's @Table names, saved and deleted by its id.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    Long id;

    public Model() {
    }

    /** Null until the first save. */
    public final Long getId() {
        return id;
    }

    public final void save() {
        TableInfo table = TableInfo.of(getClass());
        SQLiteDatabase database = TableInfo.database();
        if (id == null) {
            id = database.insertOrThrow(table.getName(), null, table.values(this));
        } else {
            database.update(table.getName(), table.values(this), "id = ?", new String[]{id.toString()});
        }
    }

    public final void delete() {
        TableInfo.database().delete(TableInfo.of(getClass()).getName(), "id = ?", new String[]{String.valueOf(id)});
    }
}
