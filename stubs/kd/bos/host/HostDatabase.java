/*
 * Stand-in host: the host database, one in-memory H2 database created from the host's schema
 * (host-schema.sql, in stubs/) and the module's schema (fca-schema.sql, in the module's resources).
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class HostDatabase {
    private static Connection connection;

    private HostDatabase() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:host;DB_CLOSE_DELAY=-1");
                runScript("host-schema.sql");
                runScript("fca-schema.sql");
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("cannot open the host database", e);
            }
        }
        return connection;
    }

    /** Drops every table and creates the schema again. */
    public static synchronized void reset() {
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            try {
                connection.close();
            } catch (SQLException ignored) {
                // a fresh connection follows
            }
            connection = null;
        }
    }

    private static void runScript(String resource) throws IOException, SQLException {
        try (InputStream in = HostDatabase.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            try (Statement st = connection.createStatement()) {
                for (String sql : script.split(";")) {
                    if (!sql.isBlank()) {
                        st.execute(sql);
                    }
                }
            }
        }
    }
}
