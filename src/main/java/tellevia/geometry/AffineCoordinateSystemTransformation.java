/*
 * Maps two-dimensional points with the six-coefficient affine formula, and turns itself into one
 * line of text and back. decode reads the same ten-word layout that encode writes, so settings
 * lines and encode output share one format. transform reads the coefficients in order a to f and
 * gives the result the target system's srsName.
 */
package tellevia.geometry;

/**
 * Affine transformation of two-dimensional points: x' = a*x + b*y + c, y' = d*x + e*y + f.
 */
public class AffineCoordinateSystemTransformation extends CoordinateSystemTransformation {
	private double[] coefficients;

	/**
	 * @param coefficients a, b, c, d, e and f
	 */
	public AffineCoordinateSystemTransformation(String ident, CoordinateSystem src, CoordinateSystem tgt, double... coefficients) {
		super(ident, src, tgt, 2, 2, "affine transformation " + ident + " failed");
		this.coefficients = coefficients;
	}

	/**
	 * @param line "affine identifier source-srsName target-srsName a b c d e f", as encode() gives
	 */
	public static AffineCoordinateSystemTransformation decode(String line) {
		String[] w = line.trim().split("\\s+");
		if (w.length != 10 || !w[0].equals("affine")) {
			throw new IllegalArgumentException("not an affine transformation: " + line);
		}
		double[] c = new double[6];
		for (int i = 0; i < 6; i++) {
			// Words 4 to 9 hold a to f, so in "affine ab A B 1 2 3 4 5 6" word 4 is 1 and word 9
			// is 6.
			c[i] = Double.parseDouble(w[4 + i]);
		}
		return new AffineCoordinateSystemTransformation(w[1], new CoordinateSystem(w[2]), new CoordinateSystem(w[3]), c);
	}

	@Override
	public String getTransformName() {
		return "affine";
	}

	@Override
	public String encode() {
		StringBuilder s = new StringBuilder(getTransformName()).append(' ').append(getIdentifier()).append(' ')
				.append(getSourceCS().getSrsName()).append(' ').append(getTargetCS().getSrsName());
		for (double c : coefficients) {
			s.append(' ').append(c);
		}
		return s.toString();
	}

	@Override
	public DrmPoint transform(DrmPoint p) {
		double[] c = coefficients;
		// With coefficients 1 2 3 4 5 6, the point (1, 2) becomes (1+4+3, 4+10+6) = (8, 20).
		return new DrmPoint(getTargetCS().getSrsName(), c[0] * p.getX() + c[1] * p.getY() + c[2],
				c[3] * p.getX() + c[4] * p.getY() + c[5]);
	}
}
