/*
 * Holds one x, y pair with its srsName; transform passes the point itself to the transformation,
 * so each transformation kind decides the result.
 */
package tellevia.geometry;

/**
 * Two-dimensional point.
 */
public class DrmPoint extends DrmGeometry {
	private double x;
	private double y;

	public DrmPoint(String srsName, double x, double y) {
		super(srsName);
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	@Override
	public DrmGeometry transform(CoordinateSystemTransformation trans) throws TransformationException {
		return trans.transform(this);
	}
}
