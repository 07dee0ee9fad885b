/*
 * Keeps one JDBC connection to a MySQL server, opened lazily from the host, port, database name
 * and credentials given at construction. connect hands back the connection while it is open and
 * otherwise opens a new one. query and update call connect whenever isConnected reports false, so
 * callers need not connect first. disconnect closes the connection but keeps the reference, so
 * isConnected then reports false and the next connect replaces it.
 */
package me.elveTix.UltimateReporter.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * A provider for a MySQL database connection.
 */
public final class MySqlDatabase extends Database
{

    private Connection connection;
    private final String host;
    private final String port;
    private final String database;
    private final String user;
    private final String password;

    public MySqlDatabase(Plugin plugin, String host, String port, String database, String user, String password)
    {
        super(plugin);
        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
        this.connection = null;
    }

    @Override
    public final Connection connect() throws ClassNotFoundException, SQLException
    {
        if (isConnected())
        {
            return connection;
        }
        Class.forName("com.mysql.jdbc.Driver");
        connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
        return connection;
    }

    @Override
    public final boolean isConnected() throws SQLException
    {
        return !(connection == null || connection.isClosed());
    }

    @Override
    public final Connection getConnection()
    {
        return connection;
    }

    @Override
    public final boolean disconnect() throws SQLException
    {
        // Returns false only when no connection was ever opened; after a disconnect the closed
        // connection is still held, so a second call closes it again and returns true.
        if (connection == null)
        {
            return false;
        }
        connection.close();
        return true;
    }

    @Override
    public final ResultSet query(String query) throws ClassNotFoundException, SQLException
    {
        if (!isConnected())
        {
            connect();
        }
        // The statement stays open because closing it would also close the returned ResultSet,
        // which the caller still has to read.
        Statement statement = connection.createStatement();
        return statement.executeQuery(query);
    }

    @Override
    public final int update(String update) throws ClassNotFoundException, SQLException
    {
        if (!isConnected())
        {
            connect();
        }
        try (Statement statement = connection.createStatement())
        {
            return statement.executeUpdate(update);
        }
    }

}
