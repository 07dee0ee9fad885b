package me.elveTix.UltimateReporter.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * A provider for SQL database connections.
 */
public abstract class Database
{
    private Plugin plugin;

    protected Database(Plugin plugin)
    {
    }

    /**
     * Connects to the database of the Database object.
     * 
     * @return The Connection object.
     * @throws ClassNotFoundException When the driver class can't be found
     * @throws SQLException When something goes wrong during the connection.
     */
    public abstract Connection connect() throws ClassNotFoundException, SQLException;

    /**
     * Checks if this object is now connected to a database.
     * 
     * @return Whether this object is now connected to a database.
     * @throws SQLException When something goes wrong while checking the
     *             connection.
     */
    public abstract boolean isConnected() throws SQLException;

    /**
     * Returns the Connection object. Can be null if you didn't connect before.
     * 
     * @return The connection object.
     */
    public abstract Connection getConnection();

    /**
     * Disconnects from the database.
     * 
     * @return Whether the disconnection was successful.
     * @throws SQLException When something goes wrong while disconnecting.
     */
    public abstract boolean disconnect() throws SQLException;

    /**
     * Executes a query and returns the results.
     * 
     * @param query The query to execute.
     * @return The result set.
     * @throws ClassNotFoundException When the driver class can't be found
     * @throws SQLException When something goes wrong during the connection.
     */
    public abstract ResultSet query(String query) throws ClassNotFoundException, SQLException;

    /**
     * Executes an update query and returns the number of updated rows.
     * 
     * @param update The update query to execute.
     * @return The number of updated rows.
     * @throws ClassNotFoundException When the driver class can't be found
     * @throws SQLException When something goes wrong during the connection.
     */
    public abstract int update(String update) throws ClassNotFoundException, SQLException;

}
