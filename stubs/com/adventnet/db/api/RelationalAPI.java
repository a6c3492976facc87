/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The database named by the settings db.url, db.user and db.password, read at each call.
 */
public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/test"),
                System.getProperty("db.user", "postgres"), System.getProperty("db.password", ""));
    }

    /**
     * The SQL text, criteria values written as escaped literals, for callers that extend it.
     */
    public String getSelectSQL(SelectQuery selectQuery) {
        return selectQuery.toString();
    }

    public DataSet executeQuery(SelectQuery selectQuery, Connection connection) throws SQLException {
        return executeQuery(selectQuery, connection, getSelectSQL(selectQuery));
    }

    public DataSet executeQuery(SelectQuery selectQuery, Connection connection, String sql) throws SQLException {
        return executeQuery(sql, connection, selectQuery.getSelectColumns());
    }

    public DataSet executeQuery(String sql, Connection connection) throws SQLException {
        return executeQuery(sql, connection, null);
    }

    private DataSet executeQuery(String sql, Connection connection, List<Column> columns) throws SQLException {
        Statement statement = connection.createStatement();
        try {
            return new DataSet(statement.executeQuery(sql), columns);
        } catch (SQLException e) {
            statement.close();
            throw e;
        }
    }
}
