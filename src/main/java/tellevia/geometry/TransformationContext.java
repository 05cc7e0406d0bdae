package tellevia.geometry;

import tellevia.util.EqualChecker;
import tellevia.util.LogWriter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 Transformation context.
 
 This class contains geometry transformation configuration information and logic.
 
 Caution: no normalization of CRS (coordinate reference system) parameters.
 */
public class TransformationContext {
	public enum TransformationType { NoConv, Conv, Selective }

	private TransformationType transformationType;
	private CoordinateSystem targetCoord;
	private CoordinateSystemTransformationDictionary coordTransDictionary = null;
	
	/**
	 * A null target means transform() returns every geometry unchanged.
	 */
	public TransformationContext() {
		transformationType = TransformationType.Conv;	// default
		targetCoord = null; // → no conversion required in default
	}
	
	public TransformationContext(TransformationType transformationType, CoordinateSystem targetCoord) {
		this.transformationType = transformationType;
		this.targetCoord = targetCoord;	// may be null
	}
	
	public TransformationContext.TransformationType getTransformationType() {
		return transformationType; 
	}
	
	public void setTransformationType(TransformationType t) {
		transformationType = t;
	}
	
	public CoordinateSystem getTargetCoordinateSystem() {
		return targetCoord;
	}
	
	public void setCoordTransDictionary(CoordinateSystemTransformationDictionary dic) {
		coordTransDictionary = dic;
	}

	public DrmGeometry transform(DrmGeometry geom) throws TransformationException {
		if (targetCoord == null) {
			return geom; // → no conversion required
		} else {
			// Matching srs names count as the same system, so no path search is made and the
			// geometry is returned as is.
			if (EqualChecker.equals(targetCoord.getSrsName(), geom.getSrsName())) {
				return geom; // → no conversion required
			}
		}

		// coordTransDictionary starts as null and search calls get on it, so
		// setCoordTransDictionary must have been called before any geometry needs a conversion.
		List<CoordinateSystemTransformation> transPath = search(coordTransDictionary,
				new CoordinateSystem(geom.getSrsName()), targetCoord);
		
		if (transPath == null) {
			throw new TransformationException("no route to transform");
		}
		
		// Steps are applied in path order and each output feeds the next, e.g. a path A→B, B→C
		// applies A→B first.
		for (CoordinateSystemTransformation trans: transPath) {
			geom = geom.transform(trans);
		}
		
		return geom;
	}
	
	/**
	 Get transformation path from source coordinate system to target coordinate system
	 Note that this method is static.  This method doesn't depend to instance-internal variables.
	 
	 @param dictionary: A dictionary contains configured (defined) coordinate system transformations
	 @param sourceCS: source coordinate system
	 @param targetCS: target coordinate system

	 @return A path (chain of coordinate system transformation) to transform.
	 Returns null if the path was not found (is not configured).
	 */
	public static List<CoordinateSystemTransformation>
			search(CoordinateSystemTransformationDictionary dictionary, CoordinateSystem sourceCS, CoordinateSystem targetCS) {
		// 初回呼び出し以外、再帰呼び出しの場合は CIR により CS が同一の場合はトランスフォームが構成されないため、初回呼出しで catch.
		assert ! sourceCS.equals(targetCS);

		LogWriter.qwrite("DEBUG", "Entering search, [", sourceCS.getSrsName(), "] to [", targetCS.getSrsName(), "]");
		
		// A new list is made on every call, so a returned path is never shared with another branch
		// of the recursion.
		List<CoordinateSystemTransformation> ret = new LinkedList<CoordinateSystemTransformation>();
		
		// 1. check if direct transformation is available
		CoordinateSystemTransformation trans = dictionary.get(sourceCS, targetCS);
		// A direct transformation always wins and gives a one-step path; multi-step paths are
		// found depth-first in map order, not by length.
		if (trans != null) {
			LogWriter.qwrite("DEBUG", "route found!!");
			ret.add(trans);
			return ret;
		}
	
		// 2. get possible next transformation candidates
		Map<CoordinateSystem, CoordinateSystemTransformation> nextCandidates = dictionary.getTransFrom(sourceCS);
		if (nextCandidates == null) {
			LogWriter.qwrite("DEBUG", "no candidates!!");
			return null;
		}
		
		// 3. try each candidate(s) to reach target
		for (Map.Entry<CoordinateSystem, CoordinateSystemTransformation> c: nextCandidates.entrySet()) {
			CoordinateSystem nextTarget = c.getKey();
			CoordinateSystemTransformation tr = c.getValue();
			
			// Each branch searches a private copy with the used transformation removed, so the
			// same step cannot be reused in one path and a cycle ends the recursion. Sibling
			// candidates still see the full dictionary.
			CoordinateSystemTransformationDictionary dic = dictionary.clone();
			dic.remove(tr); // → 同じ候補を使わない (Circuit prover).
				
			List<CoordinateSystemTransformation> path = search(dic, nextTarget, targetCS);
			if (path != null) {
				LogWriter.qwrite("DEBUG", "path found!!");
				// ret is still empty here, so the path is the chosen step followed by the rest
				// found from nextTarget.
				ret.add(tr);
				ret.addAll(path);
				return ret;
			}
		}
		LogWriter.qwrite("DEBUG", "path not found!!");
		return null;
	}
}
