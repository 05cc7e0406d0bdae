/*
 * Checked wrapper that carries either a message or the SQLException raised while connecting or
 * closing.
 */
package tellevia.sql;

/**
 * Failure to reach or use the backend DBMS.
 */
public class DatabaseConnectionException extends Exception {
	public DatabaseConnectionException(String message) {
		super(message);
	}

	public DatabaseConnectionException(Throwable cause) {
		super(cause);
	}
}
