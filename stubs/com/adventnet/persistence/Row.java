// Stand-in for the server framework's persistence layer (not available from any registry):
// the selected column values of one table from a query result. Column names are looked up
// case-insensitively; values are as JDBC returns them (BIGINT -> Long, BOOLEAN -> Boolean).
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    Row(String tableName) {
        this.tableName = tableName;
    }

    void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(Locale.ROOT), value);
    }

    String getTableName() {
        return tableName;
    }

    boolean isAllNull() {
        for (Object value : values.values()) {
            if (value != null) {
                return false;
            }
        }
        return true;
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase(Locale.ROOT));
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Row)) {
            return false;
        }
        Row other = (Row) o;
        return tableName.equalsIgnoreCase(other.tableName) && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableName.toUpperCase(Locale.ROOT), values);
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
