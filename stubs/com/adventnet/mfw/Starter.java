/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.service.ServiceStarter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Scanner;

/**
 * The server's main class: lays the stand-in schema on the database, then starts the services.
 */
public class Starter {

    public static void main(String[] args) throws Exception {
        try (InputStream is = Starter.class.getResourceAsStream("/dmj-standin-schema.sql");
             Scanner scanner = new Scanner(is, StandardCharsets.UTF_8.name()).useDelimiter(";");
             Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement()) {
            while (scanner.hasNext()) {
                String sql = scanner.next().trim();
                if (!sql.isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
        ServiceStarter.initServices();
    }
}
