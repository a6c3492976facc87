/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.ds.query;

/**
 * CASE WHEN criteria THEN value ... END; its text is its SQL.
 */
public class CaseExpression {

    private final String columnAlias;
    private final StringBuilder whens = new StringBuilder();

    public CaseExpression(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public CaseExpression when(Criteria criteria, Object value) {
        whens.append(" WHEN ").append(criteria).append(" THEN ").append(Column.toLiteral(value));
        return this;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    @Override
    public String toString() {
        return "CASE" + whens + " END";
    }
}
