// Stand-in for the server framework's query model (not available from any registry):
// a condition on a column (EQUAL, NOT_EQUAL, LIKE with '*' wildcards, GREATER_EQUAL, LESS_EQUAL,
// IN with an array value), or two conditions joined by AND / OR. It renders itself as SQL with
// every value as a JDBC parameter, and evaluates itself over in-memory rows.
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;

    private final Criteria left;
    private final String operator;
    private final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    /**
     * caseSensitive false compares text case-insensitively.
     */
    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.operator = null;
        this.right = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    /**
     * Appends the condition's SQL to sql and its values, in order, to params.
     */
    public void toSql(StringBuilder sql, List<Object> params) {
        if (operator != null) {
            sql.append('(');
            left.toSql(sql, params);
            sql.append(' ').append(operator).append(' ');
            right.toSql(sql, params);
            sql.append(')');
            return;
        }
        List<Object> values = values();
        boolean upper = !caseSensitive && !values.isEmpty() && values.get(0) instanceof String;
        String col = column.toSql(params);
        if (upper) {
            col = "UPPER(" + col + ")";
        }
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
                boolean equal = comparator == QueryConstants.EQUAL;
                if (value == null) {
                    sql.append(col).append(equal ? " IS NULL" : " IS NOT NULL");
                } else {
                    sql.append(col).append(equal ? " = ?" : " <> ?");
                    params.add(param(value, upper));
                }
                break;
            case QueryConstants.LIKE:
                sql.append(col).append(" LIKE ? ESCAPE '\\'");
                params.add(param(likePattern(String.valueOf(value)), upper));
                break;
            case QueryConstants.GREATER_EQUAL:
                sql.append(col).append(" >= ?");
                params.add(param(value, upper));
                break;
            case QueryConstants.LESS_EQUAL:
                sql.append(col).append(" <= ?");
                params.add(param(value, upper));
                break;
            case QueryConstants.IN:
                if (values.isEmpty()) {
                    // an empty list matches nothing
                    sql.append("1 = 0");
                    break;
                }
                sql.append(col).append(" IN (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i > 0 ? ", ?" : "?");
                    params.add(param(values.get(i), upper));
                }
                sql.append(')');
                break;
            default:
                throw new IllegalArgumentException("unsupported comparator " + comparator);
        }
    }

    /**
     * Evaluates the condition given a lookup of (table, column) -> value. As in SQL, a null
     * column value matches only an EQUAL null.
     */
    public boolean matches(BiFunction<String, String, Object> values) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(values) && right.matches(values) : left.matches(values) || right.matches(values);
        }
        Object actual = column.evaluate(values);
        if (actual == null) {
            return comparator == QueryConstants.EQUAL && value == null;
        }
        switch (comparator) {
            case QueryConstants.EQUAL:
                return value != null && compare(actual, value) == 0;
            case QueryConstants.NOT_EQUAL:
                return value == null || compare(actual, value) != 0;
            case QueryConstants.LIKE:
                return likeRegex(String.valueOf(value)).matcher(actual.toString()).matches();
            case QueryConstants.GREATER_EQUAL:
                return value != null && compare(actual, value) >= 0;
            case QueryConstants.LESS_EQUAL:
                return value != null && compare(actual, value) <= 0;
            case QueryConstants.IN:
                for (Object v : values()) {
                    if (v != null && compare(actual, v) == 0) {
                        return true;
                    }
                }
                return false;
            default:
                throw new IllegalArgumentException("unsupported comparator " + comparator);
        }
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object param(Object v, boolean upper) {
        return upper && v instanceof String ? ((String) v).toUpperCase(Locale.ROOT) : v;
    }

    private int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
    }

    /**
     * '*' becomes '%'; the SQL wildcards '%' and '_' and the escape '\' are taken literally.
     */
    private static String likePattern(String pattern) {
        return pattern.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
    }

    private Pattern likeRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        String op;
        switch (comparator) {
            case QueryConstants.EQUAL: op = "="; break;
            case QueryConstants.NOT_EQUAL: op = "<>"; break;
            case QueryConstants.LIKE: op = "LIKE"; break;
            case QueryConstants.GREATER_EQUAL: op = ">="; break;
            case QueryConstants.LESS_EQUAL: op = "<="; break;
            case QueryConstants.IN: op = "IN"; break;
            default: op = "?" + comparator;
        }
        StringBuilder sb = new StringBuilder().append(column).append(' ').append(op).append(' ');
        if (comparator == QueryConstants.IN) {
            sb.append('(');
            List<Object> list = values();
            for (int i = 0; i < list.size(); i++) {
                sb.append(i > 0 ? ", " : "").append(literal(list.get(i)));
            }
            sb.append(')');
        } else {
            sb.append(literal(value));
        }
        return caseSensitive ? sb.toString() : sb.append(" (case-insensitive)").toString();
    }

    static String literal(Object v) {
        return v instanceof String ? "'" + ((String) v).replace("'", "''") + "'" : String.valueOf(v);
    }
}
