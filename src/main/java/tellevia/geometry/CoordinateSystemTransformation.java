package tellevia.geometry;

/** 1つの座標参照系から他の座標参照系への座標系変換 (coordinate system transformation or y coordinate system conversion) 座標系変換という用語を使うのは座標系変換オペレーションの目的は通常、ある座標系を GPS などによる position data がほかの座標系の position data に変換することであるため。
 */
abstract public class CoordinateSystemTransformation {
	/**
	 * Every value is stored as given. Nothing checks the dimensions or the message against the two
	 * coordinate systems, so callers must pass matching values.
	 */
	public CoordinateSystemTransformation(String ident, CoordinateSystem src,
			CoordinateSystem tgt, long srcDim, long tgtDim, String msg) {
		identifier = ident; sourceCS = src; targetCS = tgt; sourceDimension = srcDim; targetDimension = tgtDim;
		transErrorDescription = msg;
	}
	private String identifier;
	private CoordinateSystem sourceCS;
	private CoordinateSystem targetCS;
	private long sourceDimension;
	private long targetDimension;
	/**
	 * Shown through getTransformErrorDescription; this class never sets or changes it after
	 * construction.
	 */
	private String transErrorDescription;
	/// Identifier of this transformation
	public final String getIdentifier() { return identifier; }
	/// Transform name
	public abstract String getTransformName();
	/// source coordinate system
	public final CoordinateSystem getSourceCS() { return sourceCS; }
	/// target coordinate system
	public final CoordinateSystem getTargetCS() { return targetCS; }
	/// Dimention of source coordinate system
	public final long getSourceDimension() { return sourceDimension; }
	/// Dimention of target coordinate system
	public final long getTargetDimension() { return targetDimension; }
	/// Error description (human-readable messages)
	public final String getTransformErrorDescription() { return transErrorDescription; }
	/// 外部表現への変換。移送・保存目的
	public abstract String encode();
	/// Transform a point.
	public abstract DrmPoint transform(DrmPoint geom)	throws TransformationException;
}
