// Stand-in for the server framework's query model (not available from any registry):
// a table column, or a function (such as CONCAT) over columns and string literals. It renders
// itself as SQL (literals become JDBC parameters); a plain column evaluates itself over in-memory rows.
package com.adventnet.ds.query;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

public class Column {

    private final String tableName;
    private final String columnName;
    private final String functionName;
    private final Object[] functionArgs;
    private String dataType;

    private Column(String tableName, String columnName, String functionName, Object[] functionArgs) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.functionName = functionName;
        this.functionArgs = functionArgs;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName, null, null);
    }

    /**
     * Arguments are columns or literals; callers pass both an Object[] and plain varargs.
     */
    public static Column createFunction(String functionName, Object... args) {
        return new Column(null, null, functionName, args);
    }

    /**
     * "CHAR" makes the function's result compare as text.
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * Appends the column's SQL; literal function arguments are added to params.
     */
    public String toSql(List<Object> params) {
        if (functionName == null) {
            return tableName + "." + columnName;
        }
        String sql = render(arg -> {
            if (arg instanceof Column) {
                return ((Column) arg).toSql(params);
            }
            params.add(arg);
            return "CAST(? AS VARCHAR)";
        });
        if (dataType != null) {
            String sqlType = "CHAR".equalsIgnoreCase(dataType) ? "VARCHAR" : dataType;
            return "CAST(" + sql + " AS " + sqlType + ")";
        }
        return sql;
    }

    /**
     * The column's value given a lookup of (table, column) -> value; functions are only run by
     * the database.
     */
    public Object evaluate(BiFunction<String, String, Object> values) {
        if (functionName != null) {
            throw new UnsupportedOperationException("function " + functionName + " is not evaluated in memory");
        }
        return values.apply(tableName, columnName);
    }

    @Override
    public String toString() {
        if (functionName == null) {
            return tableName + "." + columnName;
        }
        return render(arg -> arg instanceof Column ? arg.toString() : "'" + arg + "'");
    }

    private String render(Function<Object, String> argText) {
        StringBuilder sb = new StringBuilder(functionName).append('(');
        for (int i = 0; i < functionArgs.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(argText.apply(functionArgs[i]));
        }
        return sb.append(')').toString();
    }
}
