/*
 * Checked exception, so callers must catch or declare it; it carries only a message.
 */
package tellevia.geometry;

/**
 * A geometry could not be transformed.
 */
public class TransformationException extends Exception {
	public TransformationException(String message) {
		super(message);
	}
}
