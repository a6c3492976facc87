/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

public class DMUserHandler {

    /**
     * NAME and USER_ID of each user of the role, in user id order.
     */
    public static ArrayList<Hashtable> getUserListForRole(String roleName) throws Exception {
        ArrayList<Hashtable> users = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT AaaUser.NAME, AaaUser.USER_ID FROM AaaUser INNER JOIN UserRoleRel ON AaaUser.USER_ID = UserRoleRel.USER_ID"
                             + " WHERE UserRoleRel.ROLE_NAME = ? ORDER BY AaaUser.USER_ID")) {
            statement.setString(1, roleName);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Hashtable<String, Object> user = new Hashtable<>();
                    user.put("NAME", resultSet.getString(1));
                    user.put("USER_ID", resultSet.getLong(2));
                    users.add(user);
                }
            }
        }
        return users;
    }
}
