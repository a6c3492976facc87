/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.ds.query;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * A table's column, or a function of columns, expressions and literals. Its text is its SQL.
 */
public class Column {

    private final String tableName;
    private final String columnName;
    private final Object[] functionArgs;
    private String columnAlias;

    public Column(String tableName, String columnName) {
        this(tableName, columnName, null);
    }

    private Column(String tableName, String columnName, Object[] functionArgs) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.functionArgs = functionArgs;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public static Column createFunction(String functionName, Object[] args) {
        return new Column(null, functionName, args);
    }

    public String getTableAlias() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /**
     * The java.sql.Types of the values. Values are read back in the database's own type, so
     * nothing is kept.
     */
    public void setType(int type) {
    }

    static String toLiteral(Object value) {
        if (value instanceof String) {
            return "'" + ((String) value).replace("'", "''") + "'";
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        if (functionArgs != null) {
            return columnName + Arrays.stream(functionArgs).map(Column::toLiteral).collect(Collectors.joining(", ", "(", ")"));
        }
        return tableName + "." + columnName;
    }
}
