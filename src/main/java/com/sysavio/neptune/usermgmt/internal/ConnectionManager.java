/*
 * Gives each thread at most one open JDBC connection per datasource JNDI name. The connection is
 * opened on the first getCurrentConnection and reused until closeCurrentConnection. Instances hold
 * only the name, so a new ConnectionManager for the same name on the same thread sees the same
 * connection, as NeptuneLoginModuleTest relies on. Opening and closing must happen on one thread,
 * because a connection left open stays in that thread's map.
 */
package com.sysavio.neptune.usermgmt.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Keeps the current thread's connection to a datasource, shared by every ConnectionManager
 * of the same datasource name on that thread.
 */
public class ConnectionManager {

    private static final Logger logger = Logger.getLogger(ConnectionManager.class);
    private static final ThreadLocal<Map<String, Connection>> currentConnections =
        new ThreadLocal<Map<String, Connection>>() {
            @Override
            protected Map<String, Connection> initialValue() {
                // Each thread gets its own HashMap, so the map needs no locking.
                return new HashMap<String, Connection>();
            }
        };

    private final String dataSourceName;

    public ConnectionManager(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public Connection getCurrentConnection() throws SQLException {
        Connection connection = currentConnections.get().get(dataSourceName);
        if (connection == null) {
            // A failed lookup or getConnection stores nothing, so the next call tries again.
            DataSource dataSource;
            try {
                dataSource = (DataSource) new InitialContext().lookup(dataSourceName);
            }
            catch (NamingException e) {
                // An unbound name, such as java:/missing in the tests, ends here as an
                // SQLException carrying the NamingException.
                throw new SQLException("Failed to look up datasource " + dataSourceName + ": " + e.getMessage(), e);
            }
            connection = dataSource.getConnection();
            currentConnections.get().put(dataSourceName, connection);
        }
        return connection;
    }

    public boolean isCurrentConnectionActive() {
        return currentConnections.get().containsKey(dataSourceName);
    }

    public void closeSQLStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            }
            catch (SQLException e) {
                logger.warn("Failed to close SQL statement.", e);
            }
        }
    }

    public void closeCurrentConnection() {
        // The entry is removed before closing, so a close that throws still leaves no entry, and
        // the next getCurrentConnection opens a new connection.
        Connection connection = currentConnections.get().remove(dataSourceName);
        if (connection != null) {
            try {
                connection.close();
            }
            catch (SQLException e) {
                logger.warn("Failed to close connection to " + dataSourceName + ".", e);
            }
        }
    }
}
