/*
 * Builds an unconnected DatabaseConnection; connect appends the database name right after the
 * colon.
 */
package tellevia.sql;

/**
 * Creates connections to PostgreSQL on this machine's default address.
 */
public class PostgreSQLDatabaseConnectionFactory {
	public DatabaseConnection create() {
		return new DatabaseConnection("jdbc:postgresql:");
	}
}
