/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.ds.query;

/**
 * Only the join type the library uses, 2 (inner join), is known. Its text is its SQL.
 */
public class Join {

    private final String sql;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        if (joinType != 2) {
            throw new UnsupportedOperationException("join type " + joinType);
        }
        StringBuilder sb = new StringBuilder(" INNER JOIN ").append(referencedTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sb.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i])
                    .append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        this.sql = sb.toString();
    }

    @Override
    public String toString() {
        return sql;
    }
}
