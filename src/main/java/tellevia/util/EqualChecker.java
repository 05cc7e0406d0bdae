/*
 * Compares two references, treating null as equal to null, for values such as CoordinateSystem's
 * srsName.
 */
package tellevia.util;

/**
 * Null-safe equality.
 */
public class EqualChecker {
	/**
	 * @return true when both are null or a equals b
	 */
	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
