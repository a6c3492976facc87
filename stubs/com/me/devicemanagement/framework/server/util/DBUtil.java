/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DBUtil {

    /**
     * The setting db.name: postgres unless told otherwise.
     */
    public static String getActiveDBName() {
        return System.getProperty("db.name", "postgres");
    }

    /**
     * The first returnColumn of the rows whose column equals value, or null.
     */
    public static Object getValueFromDB(String tableName, String columnName, Object value, String returnColumn) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT " + returnColumn + " FROM " + tableName + " WHERE " + columnName + " = ?")) {
            statement.setObject(1, value);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getObject(1) : null;
            }
        }
    }
}
