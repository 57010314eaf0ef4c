// Stand-in for the server framework's query model (not available from any registry):
// an inner join that brings the referenced table into a query, on pairs of equal columns
// (base.baseCols[i] = ref.refCols[i]) or on a Criteria.
package com.adventnet.ds.query;

import java.util.List;

public class Join {

    public static final int INNER_JOIN = 2;

    private final String baseTableName;
    private final String referencedTableName;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, null, joinType);
    }

    public Join(String baseTableName, String referencedTableName, Criteria criteria, int joinType) {
        this(baseTableName, referencedTableName, null, null, criteria, joinType);
    }

    private Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, Criteria criteria, int joinType) {
        if (joinType != INNER_JOIN) {
            throw new IllegalArgumentException("unsupported join type " + joinType);
        }
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    /** Null for a join on a Criteria. */
    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    /** Null for a join on a Criteria. */
    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    /** Null for a join on columns. */
    public Criteria getCriteria() {
        return criteria;
    }

    /**
     * Appends " INNER JOIN ref ON ..." to sql and the ON values to params.
     */
    public void toSql(StringBuilder sql, List<Object> params) {
        sql.append(" INNER JOIN ").append(referencedTableName).append(" ON ");
        if (criteria != null) {
            criteria.toSql(sql, params);
            return;
        }
        for (int i = 0; i < baseTableColumns.length; i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            sql.append(baseTableName).append('.').append(baseTableColumns[i]).append(" = ")
                    .append(referencedTableName).append('.').append(referencedTableColumns[i]);
        }
    }
}
