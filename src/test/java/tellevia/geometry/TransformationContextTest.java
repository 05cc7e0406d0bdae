/*
 * Checks the path search of TransformationContext over small dictionaries, and transform for a
 * context with no target. Every transformation here is affine, named source plus target, with
 * coefficients 1 to 6.
 */
package tellevia.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class TransformationContextTest {
	private static CoordinateSystemTransformation affine(String src, String tgt) {
		// For A and C this decodes "affine AC A C 1 2 3 4 5 6".
		return AffineCoordinateSystemTransformation.decode("affine " + src + tgt + " " + src + " " + tgt + " 1 2 3 4 5 6");
	}

	private static CoordinateSystem cs(String srsName) {
		return new CoordinateSystem(srsName);
	}

	private static CoordinateSystemTransformationDictionary dictionary(CoordinateSystemTransformation... transformations) {
		CoordinateSystemTransformationDictionary dic = new CoordinateSystemTransformationDictionary();
		for (CoordinateSystemTransformation trans : transformations) {
			dic.add(trans);
		}
		return dic;
	}

	@Test
	public void searchGivesStepsInPathOrderAndPrefersDirectTransformation() {
		CoordinateSystemTransformation ab = affine("A", "B"), bc = affine("B", "C"), ac = affine("A", "C");
		CoordinateSystemTransformationDictionary dic = dictionary(ab, bc);
		// With only A to B and B to C, the route from A to C is the two steps in path order.
		assertEquals(Arrays.asList(ab, bc), TransformationContext.search(dic, cs("A"), cs("C")));
		dic.add(ac);
		// Once a direct A to C exists, it wins over the two-step path.
		assertEquals(Arrays.asList(ac), TransformationContext.search(dic, cs("A"), cs("C")));
		assertEquals("affine AC A C 1.0 2.0 3.0 4.0 5.0 6.0", ac.encode());
	}

	@Test
	public void cycleEndsWithNoRouteAndLeavesTheDictionaryUnchanged() {
		CoordinateSystemTransformation ab = affine("A", "B"), ba = affine("B", "A"), bd = affine("B", "D");
		CoordinateSystemTransformationDictionary dic = dictionary(ab, ba, bd);
		// A and B point at each other and B leads only to D, so the search must stop without
		// looping and find no route to C.
		assertNull(TransformationContext.search(dic, cs("A"), cs("C")));
		assertSame(ab, dic.get(cs("A"), cs("B")));
		assertSame(ba, dic.get(cs("B"), cs("A")));
		assertSame(bd, dic.get(cs("B"), cs("D")));
	}

	@Test
	public void contextWithoutTargetReturnsGeometryUnchanged() throws TransformationException {
		DrmGeometry point = new DrmPoint("A", 1, 2);
		// A context built with no target must return the very same object.
		assertSame(point, new TransformationContext().transform(point));
	}
}
