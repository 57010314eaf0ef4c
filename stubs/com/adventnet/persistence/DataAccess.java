// Stand-in for the server framework's persistence layer (not available from any registry):
// runs a SelectQuery on the database (H2 through JDBC, values bound as parameters) and splits
// each result row into one Row per table of the selected columns.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataAccess {

    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSql(params);
        LOGGER.log(Level.FINE, "{0} {1}", new Object[]{sql, params});
        try (Connection con = DBUtil.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int count = md.getColumnCount();
                List<Column> selectColumns = query.getSelectColumns();
                String[] tables = new String[count];
                String[] columns = new String[count];
                for (int i = 0; i < count; i++) {
                    // with no selected columns (SELECT *) the tables come from the result's metadata
                    tables[i] = selectColumns.isEmpty() ? md.getTableName(i + 1) : selectColumns.get(i).getTableName();
                    columns[i] = selectColumns.isEmpty() ? md.getColumnName(i + 1) : selectColumns.get(i).getColumnName();
                }
                DataObject dataObject = new DataObject();
                while (rs.next()) {
                    Map<String, Row> rows = new LinkedHashMap<>();
                    for (int i = 0; i < count; i++) {
                        if (tables[i] == null) {
                            continue;
                        }
                        final String table = tables[i];
                        rows.computeIfAbsent(table.toUpperCase(Locale.ROOT), k -> new Row(table)).set(columns[i], rs.getObject(i + 1));
                    }
                    for (Row row : rows.values()) {
                        dataObject.addRow(row);
                    }
                }
                return dataObject;
            }
        } catch (SQLException e) {
            throw new DataAccessException("query failed: " + query, e);
        }
    }
}
