/*
 * Keeps at most one transformation per source and target pair in a two-level map: the outer level
 * is keyed by source, the inner by target, and both keep insertion order. load fills it from
 * numbered settings, and lookup, removal and clone all go through the same nesting.
 */
package tellevia.geometry;

import tellevia.util.PropertyReader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Configured coordinate system transformations, by source and target coordinate system.
 */
public class CoordinateSystemTransformationDictionary {
	private Map<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>> transMap =
			new LinkedHashMap<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>>();

	/**
	 * @return a dictionary of the transformations in the settings tellevia.transformation.N
	 *         (N = 1, 2, ...), each in its encode() form
	 */
	public static CoordinateSystemTransformationDictionary load() {
		CoordinateSystemTransformationDictionary dic = new CoordinateSystemTransformationDictionary();
		String line;
		// Reading stops at the first missing number, so with settings 1, 2 and 4 only 1 and 2 are
		// loaded; every line must be an affine encoding or decode throws.
		for (int n = 1; (line = PropertyReader.getProperty("tellevia.transformation." + n, null)) != null; n++) {
			dic.add(AffineCoordinateSystemTransformation.decode(line));
		}
		return dic;
	}

	public void add(CoordinateSystemTransformation trans) {
		Map<CoordinateSystem, CoordinateSystemTransformation> m = transMap.get(trans.getSourceCS());
		if (m == null) {
			m = new LinkedHashMap<CoordinateSystem, CoordinateSystemTransformation>();
			transMap.put(trans.getSourceCS(), m);
		}
		// A second transformation for the same pair replaces the first.
		m.put(trans.getTargetCS(), trans);
	}

	public CoordinateSystemTransformation get(CoordinateSystem src, CoordinateSystem tgt) {
		Map<CoordinateSystem, CoordinateSystemTransformation> m = transMap.get(src);
		return m == null ? null : m.get(tgt);
	}

	/**
	 * @return map of target coordinate system to transformation from src, or null
	 */
	public Map<CoordinateSystem, CoordinateSystemTransformation> getTransFrom(CoordinateSystem src) {
		return transMap.get(src);
	}

	public void remove(CoordinateSystemTransformation trans) {
		Map<CoordinateSystem, CoordinateSystemTransformation> m = transMap.get(trans.getSourceCS());
		if (m != null) {
			// Removes the entry only while the pair still maps to a transformation equal to trans,
			// so an entry that has since been replaced stays.
			m.remove(trans.getTargetCS(), trans);
		}
	}

	/**
	 * @return a copy whose changes never touch this dictionary
	 */
	@Override
	public CoordinateSystemTransformationDictionary clone() {
		CoordinateSystemTransformationDictionary copy = new CoordinateSystemTransformationDictionary();
		// Rebuilds both map levels, so adding or removing in the copy leaves this one alone, while
		// the transformation objects themselves are shared.
		for (Map<CoordinateSystem, CoordinateSystemTransformation> m : transMap.values()) {
			for (CoordinateSystemTransformation trans : m.values()) {
				copy.add(trans);
			}
		}
		return copy;
	}
}
