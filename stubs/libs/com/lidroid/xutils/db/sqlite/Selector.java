// Stand-in for xUtils 2 (com.lidroid.xutils, not on Maven Central): Selector, a SELECT over one entity's table.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {

    private final Class<?> entityType;
    private WhereBuilder whereBuilder;
    private final List<String> orderBy = new ArrayList<String>();
    private int limit = 0;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public Selector where(WhereBuilder whereBuilder) {
        this.whereBuilder = whereBuilder;
        return this;
    }

    public Selector where(String columnName, String op, Object value) {
        this.whereBuilder = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector and(String columnName, String op, Object value) {
        if (whereBuilder == null) {
            return where(columnName, op, value);
        }
        whereBuilder.and(columnName, op, value);
        return this;
    }

    public Selector orderBy(String columnName) {
        return orderBy(columnName, false);
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy.add('"' + columnName + '"' + (desc ? " DESC" : " ASC"));
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public WhereBuilder getWhereBuilder() {
        return whereBuilder;
    }

    /** "WHERE …" (if any), "ORDER BY …", "LIMIT …" for the table's SELECT; values stay '?' parameters. */
    public String getTail() {
        StringBuilder sb = new StringBuilder();
        if (whereBuilder != null && whereBuilder.getClause().length() > 0) {
            sb.append(" WHERE ").append(whereBuilder.getClause());
        }
        if (!orderBy.isEmpty()) {
            sb.append(" ORDER BY ");
            for (int i = 0; i < orderBy.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(orderBy.get(i));
            }
        }
        // Like xUtils 2, a limit of 0 or below adds no LIMIT. Unlike the library's Selector, this
        // stub has no offset, so it cannot skip rows to page past the first ones.
        if (limit > 0) {
            sb.append(" LIMIT ").append(limit);
        }
        return sb.toString();
    }

    public String[] getArgs() {
        return whereBuilder == null ? new String[0] : whereBuilder.getArgs();
    }
}
