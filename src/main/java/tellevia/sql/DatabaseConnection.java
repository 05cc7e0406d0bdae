/*
 * Wraps one JDBC connection whose URL is the factory's base followed directly by the database
 * name, with no separator added. getConnection returns null until connect succeeds.
 */
package tellevia.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * JDBC connection to a backend DBMS, opened by connect and closed by close.
 */
public class DatabaseConnection {
	private String urlBase;
	private Connection connection = null;

	/**
	 * @param urlBase JDBC URL to which the database name is appended
	 */
	public DatabaseConnection(String urlBase) {
		this.urlBase = urlBase;
	}

	public void connect(String databaseName, String user, String passwd) throws DatabaseConnectionException {
		try {
			connection = DriverManager.getConnection(urlBase + databaseName, user, passwd);
		} catch (SQLException e) {
			throw new DatabaseConnectionException(e);
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public void close() throws DatabaseConnectionException {
		try {
			// Closing before connect does nothing.
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			throw new DatabaseConnectionException(e);
		}
	}
}
