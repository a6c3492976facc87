/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Its text is the SELECT statement that RelationalAPI.getSelectSQL hands out.
 */
public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Join> joins = new ArrayList<>();
    private final List<Column> selectColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(selectColumns.stream()
                .map(c -> c.getColumnAlias() == null ? c.toString() : c + " AS \"" + c.getColumnAlias().replace("\"", "\"\"") + "\"")
                .collect(Collectors.joining(", ")));
        sql.append(" FROM ").append(table);
        for (Join join : joins) {
            sql.append(join);
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria);
        }
        return sql.toString();
    }
}
