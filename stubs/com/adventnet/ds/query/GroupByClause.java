/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.ds.query;

import java.util.List;

public class GroupByClause {

    private final List<Column> columns;

    public GroupByClause(List<Column> columns) {
        this.columns = columns;
    }
}
