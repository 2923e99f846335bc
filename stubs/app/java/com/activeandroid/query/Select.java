/*
 * Small replacement of the ActiveAndroid library (no registry serves it): starts a query that
 * reads models of one table.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
