/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addJoin(Join join);

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    List<Column> getSelectColumns();
}
