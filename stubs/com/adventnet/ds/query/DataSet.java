/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The rows of one query, read by column alias or name; closing it closes its statement.
 */
public class DataSet {

    private final ResultSet resultSet;
    private final List<Column> columns;

    public DataSet(ResultSet resultSet, List<Column> columns) {
        this.resultSet = resultSet;
        this.columns = columns;
    }

    /**
     * The query's select columns, null for a query given as text.
     */
    public List<Column> getColumns() {
        return columns;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(String columnName) throws SQLException {
        return resultSet.getObject(columnName);
    }

    public void close() throws SQLException {
        resultSet.getStatement().close();
    }
}
