/*
 * Joins the parts with no separator, so qwrite("INFO", "serving on port ", 8800) prints INFO
 * serving on port 8800.
 */
package tellevia.util;

/**
 * Writes log lines on stderr.
 */
public class LogWriter {
	/**
	 * Writes one log line: the level followed by the parts joined.
	 */
	public static void qwrite(String level, Object... parts) {
		StringBuilder line = new StringBuilder(level).append(' ');
		for (Object part : parts) {
			line.append(part);
		}
		System.err.println(line);
	}
}
