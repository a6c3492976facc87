/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.persistence;

import java.util.HashMap;

/**
 * One table's values of one result row, by column name.
 */
public class Row {

    private final HashMap<String, Object> values = new HashMap<>();

    void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }
}
