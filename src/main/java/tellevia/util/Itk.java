/*
 * Formats the current local time to the millisecond, with a new formatter per call because
 * SimpleDateFormat instances are not thread-safe.
 */
package tellevia.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small utilities.
 */
public class Itk {
	/**
	 * @return the current time as text
	 */
	public static String getCurrentTimeStr() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}
