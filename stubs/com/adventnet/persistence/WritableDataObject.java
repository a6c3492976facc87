/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The rows of a query, each split into a Row per table of the query's select columns. A column
 * is read by its alias, else by its name.
 */
public class WritableDataObject implements DataObject {

    private final LinkedHashMap<String, List<Row>> tableRows = new LinkedHashMap<>();

    public WritableDataObject(DataSet dataSet) throws DataAccessException {
        try {
            while (dataSet.next()) {
                LinkedHashMap<String, Row> rowOfTable = new LinkedHashMap<>();
                for (Column column : dataSet.getColumns()) {
                    String tableName = column.getTableAlias();
                    String label = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName();
                    rowOfTable.computeIfAbsent(tableName, t -> new Row()).set(column.getColumnName(), dataSet.getValue(label));
                }
                rowOfTable.forEach((tableName, row) -> tableRows.computeIfAbsent(tableName, t -> new ArrayList<>()).add(row));
            }
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }

    @Override
    public boolean isEmpty() {
        return tableRows.isEmpty();
    }

    @Override
    public boolean containsTable(String tableName) {
        return tableRows.containsKey(tableName);
    }

    @Override
    public int size(String tableName) {
        return containsTable(tableName) ? tableRows.get(tableName).size() : 0;
    }

    @Override
    public Row getFirstRow(String tableName) {
        return containsTable(tableName) ? tableRows.get(tableName).get(0) : null;
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }
}
