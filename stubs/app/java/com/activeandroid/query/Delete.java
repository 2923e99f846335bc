/*
 * Small replacement of the ActiveAndroid library (no registry serves it): starts a statement that
 * deletes rows of one table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
