/*
 * Base of geometries that carry their coordinate system's srsName and can be mapped into another
 * system, each subclass passing the work to the transformation.
 */
package tellevia.geometry;

/**
 * Geometry in a coordinate system named by its srsName.
 */
public abstract class DrmGeometry {
	private String srsName;

	public DrmGeometry(String srsName) {
		this.srsName = srsName;
	}

	public String getSrsName() {
		return srsName;
	}

	/**
	 * @return this geometry transformed by trans
	 */
	public abstract DrmGeometry transform(CoordinateSystemTransformation trans) throws TransformationException;
}
