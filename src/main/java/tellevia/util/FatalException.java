/*
 * Unchecked wrapper, so a cause can pass through methods that declare only IOException.
 */
package tellevia.util;

/**
 * Unchecked exception for the server's own faults, not the request's.
 */
public class FatalException extends RuntimeException {
	public FatalException(Throwable cause) {
		super(cause);
	}
}
