// Stand-in for the server framework's persistence layer (not available from any registry):
// the result of a query, as rows per table (identical rows of a table kept once). Lookups by
// Criteria (and by Join) are evaluated in memory over those rows; table names are
// case-insensitive.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

public class DataObject {

    private final Map<String, LinkedHashSet<Row>> rowsByTable = new LinkedHashMap<>();

    DataObject() {
    }

    void addRow(Row row) {
        if (!row.isAllNull()) {
            rowsByTable.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), k -> new LinkedHashSet<>()).add(row);
        }
    }

    public boolean isEmpty() {
        return rowsByTable.isEmpty();
    }

    /** The first row of the table, or null. */
    public Row getRow(String tableName) {
        Iterator<Row> rows = getRows(tableName);
        return rows.hasNext() ? rows.next() : null;
    }

    /** The first row of the table matching the criteria, or null. */
    public Row getRow(String tableName, Criteria criteria) {
        Iterator<Row> rows = getRows(tableName, criteria);
        return rows.hasNext() ? rows.next() : null;
    }

    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    /** The rows of the table matching the criteria. */
    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        List<Row> result = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (criteria.matches(valuesOf(row))) {
                result.add(row);
            }
        }
        return result.iterator();
    }

    /**
     * Rows of tableName (one side of the join) that join, by the join's columns or its criteria,
     * with some row of the join's other table such that the criteria holds over the pair.
     */
    public Iterator<Row> getRows(String tableName, Criteria criteria, Join join) {
        boolean isBase = join.getBaseTableName().equalsIgnoreCase(tableName);
        String otherTable = isBase ? join.getReferencedTableName() : join.getBaseTableName();
        List<Row> result = new ArrayList<>();
        for (Row row : rows(tableName)) {
            for (Row other : rows(otherTable)) {
                Row base = isBase ? row : other;
                Row ref = isBase ? other : row;
                BiFunction<String, String, Object> values = valuesOf(base, ref);
                if (joined(join, base, ref, values) && (criteria == null || criteria.matches(values))) {
                    result.add(row);
                    break;
                }
            }
        }
        return result.iterator();
    }

    private static boolean joined(Join join, Row base, Row ref, BiFunction<String, String, Object> values) {
        if (join.getCriteria() != null) {
            return join.getCriteria().matches(values);
        }
        String[] baseCols = join.getBaseTableColumns();
        String[] refCols = join.getReferencedTableColumns();
        for (int i = 0; i < baseCols.length; i++) {
            Object baseValue = base.get(baseCols[i]);
            if (baseValue == null || !new Criteria(Column.getColumn(join.getReferencedTableName(), refCols[i]), baseValue, QueryConstants.EQUAL).matches(values)) {
                return false;
            }
        }
        return true;
    }

    private Collection<Row> rows(String tableName) {
        Collection<Row> rows = rowsByTable.get(tableName.toUpperCase(Locale.ROOT));
        return rows == null ? Collections.emptyList() : rows;
    }

    /** A (table, column) -> value lookup over the given rows; other tables give null. */
    private static BiFunction<String, String, Object> valuesOf(Row... rows) {
        return (table, column) -> {
            for (Row row : rows) {
                if (row.getTableName().equalsIgnoreCase(table)) {
                    return row.get(column);
                }
            }
            return null;
        };
    }
}
