// Stand-in for xUtils 2 (com.lidroid.xutils, not on Maven Central): WhereBuilder, a WHERE clause whose values are SQL parameters.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {

    private final StringBuilder clause = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();

    private WhereBuilder() {
    }

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().and(columnName, op, value);
    }

    /** op is one of ==, =, !=, <>, <, <=, >, >=, like; "==" is SQL "=". A null value tests IS (NOT) NULL. */
    public WhereBuilder and(String columnName, String op, Object value) {
        return append(clause.length() == 0 ? null : "AND", columnName, op, value);
    }

    private WhereBuilder append(String conj, String columnName, String op, Object value) {
        if (conj != null) {
            clause.append(' ').append(conj).append(' ');
        }
        String sqlOp = "==".equals(op) ? "=" : op.trim();
        clause.append('"').append(columnName).append('"');
        if (value == null) {
            clause.append("=".equals(sqlOp) ? " IS NULL" : " IS NOT NULL");
        } else {
            clause.append(' ').append(sqlOp).append(" ?");
            args.add(value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : value);
        }
        return this;
    }

    /** The clause with '?' for each value, without the word WHERE. */
    public String getClause() {
        return clause.toString();
    }

    public String[] getArgs() {
        String[] result = new String[args.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(args.get(i));
        }
        return result;
    }

    @Override
    public String toString() {
        return clause.toString();
    }
}
