package tellevia.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class TransformationContextTest {
	private static CoordinateSystemTransformation affine(String src, String tgt) {
		return AffineCoordinateSystemTransformation.decode("affine " + src + tgt + " " + src + " " + tgt + " 1 2 3 4 5 6");
	}

	private static CoordinateSystem cs(String srsName) {
		return new CoordinateSystem(srsName);
	}

	@Test
	public void searchGivesStepsInPathOrderAndPrefersDirectTransformation() {
		CoordinateSystemTransformationDictionary dic = new CoordinateSystemTransformationDictionary();
		CoordinateSystemTransformation ab = affine("A", "B"), bc = affine("B", "C"), ac = affine("A", "C");
		dic.add(ab);
		dic.add(bc);
		assertEquals(Arrays.asList(ab, bc), TransformationContext.search(dic, cs("A"), cs("C")));
		dic.add(ac);
		assertEquals(Arrays.asList(ac), TransformationContext.search(dic, cs("A"), cs("C")));
		assertEquals("affine AC A C 1.0 2.0 3.0 4.0 5.0 6.0", ac.encode());
	}

	@Test
	public void cycleEndsWithNoRouteAndLeavesTheDictionaryUnchanged() {
		CoordinateSystemTransformationDictionary dic = new CoordinateSystemTransformationDictionary();
		CoordinateSystemTransformation ab = affine("A", "B"), ba = affine("B", "A"), bd = affine("B", "D");
		dic.add(ab);
		dic.add(ba);
		dic.add(bd);
		assertNull(TransformationContext.search(dic, cs("A"), cs("C")));
		assertSame(ab, dic.get(cs("A"), cs("B")));
		assertSame(ba, dic.get(cs("B"), cs("A")));
		assertSame(bd, dic.get(cs("B"), cs("D")));
	}
}
