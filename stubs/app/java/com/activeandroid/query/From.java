/*
 * Small replacement of the ActiveAndroid library (no registry serves it): the table, joins,
 * condition, order and limit of a Select or Delete, run on SQLite with the values as parameters.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

public final class From {
    private final TableInfo table;
    private final boolean delete;
    private final StringBuilder joins = new StringBuilder();
    private String where;
    private String[] arguments;
    private String orderBy;
    private Integer limit;

    From(Class<? extends Model> table, boolean delete) {
        this.table = TableInfo.of(table);
        this.delete = delete;
    }

    public Join innerJoin(Class<? extends Model> table) {
        return new Join(this, TableInfo.of(table).getName());
    }

    public From where(String clause, Object... args) {
        where = clause;
        arguments = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            arguments[i] = arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg);
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** The matching models; a Delete removes the matching rows and returns null. */
    public <T extends Model> List<T> execute() {
        if (delete) {
            // A Delete uses only the table, condition and arguments; joins, orderBy and limit are
            // dropped, so executeSingle on a Delete removes every matching row. ActiveAndroid
            // instead builds them into its DELETE statement.
            TableInfo.database().delete(table.getName(), where, arguments);
            return null;
        }
        return table.query(sql(), arguments);
    }

    /** The first matching model, or null. */
    public <T extends Model> T executeSingle() {
        limit = 1;
        List<T> models = execute();
        return models == null || models.isEmpty() ? null : models.get(0);
    }

    private String sql() {
        StringBuilder sql = new StringBuilder("SELECT ").append(table.getName()).append(".* FROM ")
                .append(table.getName()).append(joins);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return sql.toString();
    }

    public static final class Join {
        private final From from;
        private final String table;

        Join(From from, String table) {
            this.from = from;
            this.table = table;
        }

        public From on(String condition) {
            from.joins.append(" INNER JOIN ").append(table).append(" ON ").append(condition);
            return from;
        }
    }
}
