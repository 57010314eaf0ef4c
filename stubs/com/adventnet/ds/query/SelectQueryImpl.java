// Stand-in for the server framework's query model (not available from any registry):
// builds the SQL of a SELECT (joins in the order added, values as JDBC parameters) and prints
// it with the values filled in for the log.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table baseTable;
    private final List<Join> joins = new ArrayList<>();
    private final List<Column> selectColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    /**
     * With no selected columns every column of every table is selected.
     */
    @Override
    public String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (selectColumns.isEmpty()) {
            sql.append('*');
        }
        for (int i = 0; i < selectColumns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(selectColumns.get(i).toSql(params));
        }
        sql.append(" FROM ").append(baseTable.getTableName());
        for (Join join : joins) {
            join.toSql(sql, params);
        }
        if (criteria != null) {
            sql.append(" WHERE ");
            criteria.toSql(sql, params);
        }
        return sql.toString();
    }

    /**
     * The SQL with each parameter written in place of its '?' (for logs only).
     */
    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        String sql = toSql(params);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (char c : sql.toCharArray()) {
            if (c == '?' && next < params.size()) {
                sb.append(Criteria.literal(params.get(next++)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
