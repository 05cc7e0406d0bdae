/*
 * Builds unconnected DatabaseConnection objects whose base URL ends in a slash, so connect appends
 * the database name as the URL path.
 */
package tellevia.sql;

/**
 * Creates connections to MySQL on the given host and port.
 */
public class MySQLDatabaseConnectionFactory {
	private String host;
	private int port;

	public MySQLDatabaseConnectionFactory(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public DatabaseConnection create() {
		return new DatabaseConnection("jdbc:mysql://" + host + ":" + port + "/");
	}
}
