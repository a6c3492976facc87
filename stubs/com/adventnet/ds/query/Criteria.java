/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.ds.query;

/**
 * Only the comparator the library uses, 0 (equal), is known. Its text is its SQL, the value
 * written as an escaped literal.
 */
public class Criteria {

    private final String sql;

    public Criteria(Column column, Object value, int comparator) {
        if (comparator != 0) {
            throw new UnsupportedOperationException("comparator " + comparator);
        }
        this.sql = column + " = " + Column.toLiteral(value);
    }

    private Criteria(String sql) {
        this.sql = sql;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria("(" + sql + " AND " + criteria + ")");
    }

    public Criteria or(Criteria criteria) {
        return new Criteria("(" + sql + " OR " + criteria + ")");
    }

    @Override
    public String toString() {
        return sql;
    }
}
