/*
 * Identifies a coordinate system by its srsName alone, so two instances built from the same name
 * act as the same key in the transformation dictionary's hash maps.
 */
package tellevia.geometry;

import tellevia.util.EqualChecker;

/**
 * Coordinate system, known by its srsName. Two systems are equal when their srs names are.
 */
public class CoordinateSystem {
	private String srsName;

	public CoordinateSystem(String srsName) {
		this.srsName = srsName;
	}

	public String getSrsName() {
		return srsName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CoordinateSystem && EqualChecker.equals(srsName, ((CoordinateSystem)o).srsName);
	}

	@Override
	public int hashCode() {
		return srsName == null ? 0 : srsName.hashCode();
	}
}
