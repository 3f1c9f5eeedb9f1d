/*
 * Checks the 8.8 fixed-point sine, cosine and atan2 at known angles in all four quadrants, with
 * both degrees and results scaled by 256.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedMathTest
{
	@Test
	public void sinCosAndAtan2InEachQuadrant()
	{
		// 8.8 fixed point degrees in, 8.8 fixed point values out (256 = 1.0)
		assertEquals(0, FixedMath.sin(0));
		assertEquals(128, FixedMath.sin(30 << 8));
		assertEquals(256, FixedMath.sin(90 << 8));
		assertEquals(128, FixedMath.sin(150 << 8));
		// sin 225 is about -0.7071, and times 256 that gives -181.
		assertEquals(-181, FixedMath.sin(225 << 8));
		assertEquals(-256, FixedMath.sin(-90 << 8));
		assertEquals(256, FixedMath.cos(0));
		assertEquals(-128, FixedMath.cos(120 << 8));
		assertEquals(128, FixedMath.cos(300 << 8));
		// whole degrees from y, x
		assertEquals(45 << 8, FixedMath.atan2(256, 256));
		assertEquals(135 << 8, FixedMath.atan2(256, -256));
		// The third quadrant gives 225 rather than -135, while the fourth stays negative (-45).
		assertEquals(225 << 8, FixedMath.atan2(-256, -256));
		assertEquals(-45 << 8, FixedMath.atan2(-256, 256));
		// 148/256 is about 0.578, whose arctangent is about 30.03 degrees, so the result is 30
		// whole degrees.
		assertEquals(30 << 8, FixedMath.atan2(148, 256));
		assertEquals(90 << 8, FixedMath.atan2(5, 0));
		assertEquals(-90 << 8, FixedMath.atan2(-5, 0));
	}
}
