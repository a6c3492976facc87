/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.customgroup;

import com.adventnet.ds.query.DataSet;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomGroupUtil {

    private static final Logger LOGGER = Logger.getLogger(CustomGroupUtil.class.getName());

    /**
     * Closes both, either of which may be null; a failure is logged.
     */
    public static void closeConnection(Connection connection, DataSet dataSet) {
        try {
            if (dataSet != null) {
                dataSet.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
    }
}
