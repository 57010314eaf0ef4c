// Stand-in for the server framework's query model (not available from any registry):
// a SELECT over a base table, its joins, a criteria and the selected columns.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSelectColumn(Column column);

    List<Column> getSelectColumns();

    /**
     * The query as SQL; every value goes to params, in order, as a JDBC parameter.
     */
    String toSql(List<Object> params);
}
