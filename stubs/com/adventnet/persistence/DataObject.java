/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.persistence;

public interface DataObject {

    boolean isEmpty();

    boolean containsTable(String tableName);

    int size(String tableName);

    Row getFirstRow(String tableName);

    Object getFirstValue(String tableName, String columnName);
}
