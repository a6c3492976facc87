/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.SQLException;

public class Persistence {

    /**
     * Runs the query on a connection of its own.
     */
    public DataObject get(SelectQuery selectQuery) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            try {
                return new WritableDataObject(dataSet);
            } finally {
                dataSet.close();
            }
        } catch (SQLException e) {
            throw new DataAccessException(e);
        }
    }
}
