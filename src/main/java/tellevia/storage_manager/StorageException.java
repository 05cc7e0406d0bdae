/*
 * Checked exception; the cause constructor copies the cause's message, so an SQL error text
 * survives when callers rethrow only getMessage.
 */
package tellevia.storage_manager;

/**
 * Failure to store or read features.
 */
public class StorageException extends Exception {
	public StorageException(String message) {
		super(message);
	}

	public StorageException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
