/**
 * Fixed-point arithmetic with 8 fractional bits, so 256 stands for 1.0, plus trigonometry on
 * angles in fixed-point degrees. mul and divFixed widen to long so the intermediate cannot
 * overflow, and divFixed clamps its result to plus or minus Integer.MAX_VALUE. sqrt runs Newton
 * iterations on top of divFixed. sin looks up a 91-entry quarter-wave table by whole degree and
 * mirrors it into the other quadrants, and cos shifts its argument by 90 degrees. atan2 reduces to
 * atan, which binary-searches a tangent table and returns whole degrees.
 */
public final class FixedMath 
{
	public static final int FACTOR = 256;
	public static final int ONE = FACTOR;
	//full circle in fixed point degrees
	final static int FULL_CIRCLE = 360 * FACTOR;
	/**
	 * 90 degrees in fixed point (23040); it is both the quadrant step in sin and the shift that
	 * turns sin into cos.
	 */
	final static int COS0 = FULL_CIRCLE / 4;
	final static int AT_90 = FULL_CIRCLE / 4;
	final static int AT_180 = FULL_CIRCLE / 2;
	/**
	 * Negative, so atan2 reports -90 degrees when x is 0 and y is 0 or below.
	 */
	final static int AT_270 = -FULL_CIRCLE / 4;
	private static final int[] EXP_VALUES = {256, 695, 1891, 5141, 13977};
	//sine lookup table
	private final static short[] SINUS = 
	{
		0, 4, 9, 13, 18, 22, 27, 31, 36, 40,
		44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
		88, 92, 96, 100, 104, 108, 112, 116, 120, 124,
		128, 132, 136, 139, 143, 147, 150, 154, 158, 161,
		165, 168, 171, 175, 178, 181, 184, 187, 190, 193,
		196, 199, 202, 204, 207, 210, 212, 215, 217, 219,
		222, 224, 226, 228, 230, 232, 234, 236, 237, 239,
		241, 242, 243, 245, 246, 247, 248, 249, 250, 251,
		252, 253, 254, 254, 255, 255, 255, 256, 256, 256,
		256
	};

	//lookup table for atan
	private final static int[] TANGENS = 
	{
		0, 4, 9, 13, 18, 22, 27, 31, 36, 41,
		45, 50, 54, 59, 64, 69, 73, 78, 83, 88,
		93, 98, 103, 109, 114, 119, 125, 130, 136, 142,
		148, 154, 160, 166, 173, 179, 186, 193, 200, 207,
		215, 223, 231, 239, 247, 256, 265, 275, 284, 294,
		305, 316, 328, 340, 352, 366, 380, 394, 410, 426,
		443, 462, 481, 502, 525, 549, 575, 603, 634, 667,
		703, 743, 788, 837, 893, 955, 1027, 1109, 1204, 1317,
		1452, 1616, 1822, 2085, 2436, 2926, 3661, 4885, 7331, 14666,
		2147483647
	};

	/** round to intrinsic precision */
	private static int round(int i) 
	{
		// Adds half a unit, then clears the 8 fraction bits, so 384 (1.5) becomes 512 (2.0).
		return ((i + FACTOR / 2) & FACTOR_ROUND_MASK);
	}
	public static final int toIntRounded(int fxd) 
	{
		// Example: 640 (2.5) rounds to 768, and 768 >> 8 gives 3.
		return round(fxd) >> PRECISION_BITS;
	}
	public static final int PRECISION_BITS = 8;
	public static final int FACTOR_ROUND_MASK = 0xffffffff << PRECISION_BITS;
	public static final int mul(int fxd1, int fxd2) 
	{
		// Example: 384 * 512 = 196608, and shifting right by 8 gives 768, which is 1.5 * 2.0 =
		// 3.0; the arithmetic shift rounds toward negative infinity.
		return (int) (((long) fxd1 * fxd2) >> PRECISION_BITS);
	}
	public static final int divFixed(int fxdNominator, int fxdDenominator) 
	{
		// Shifting the numerator first keeps 8 fraction bits in the quotient, e.g. 256 / 512 gives
		// 65536 / 512 = 128 (0.5); a zero denominator throws ArithmeticException.
		long result = (((long) fxdNominator) << PRECISION_BITS) / fxdDenominator;
		// check for over- or underflow
		if (result > Integer.MAX_VALUE) 
		{
			return Integer.MAX_VALUE;
		}
		else if (result < -Integer.MAX_VALUE) 
		{
			return -Integer.MAX_VALUE;

		}
		else
			return (int) result;
	}
	public static final int sqrt(int i) 
	{
		// Always runs 16 iterations, whatever the size of the input.
		return sqrtNewton(i, 16);
	}
	/** Newton approximation of the square root */
	private static final int sqrtNewton(int f, int loops) 
	{
		if (f == 0) 
		{
			return 0;
		}
		// Starts halfway between f and 1.0.
		int guess = (f + ONE) >> 1;
		for (int i = 0; i<loops; i++) 
		{
			// Example for f = 1024 (4.0): the guesses go 640, then 524, then 512 (2.0), which then
			// stays fixed.
			guess = (guess + (divFixed(f, (guess)))) >> 1;
		}
		return guess;
	}
	public static final int sin(int angle) 
	{
		// wrap into one full circle
		angle %= FULL_CIRCLE;
		// Java's % keeps the sign of the dividend, so a negative remainder needs one full circle
		// added to land in [0, FULL_CIRCLE).
		if (angle < 0) 
		{
			angle += FULL_CIRCLE;
		}
		if (angle <= COS0) 
		{
			// The index is the angle rounded to a whole degree (0..90), e.g. 7680 (30 degrees)
			// gives index 30 and the value 128 (0.5).
			return SINUS[toIntRounded(angle)]; // first quadrant
		}
		else if (angle <= 2 * COS0) 
		{
			// second quadrant
			return SINUS[180 - toIntRounded(angle)];
		}
		else if (angle <= 3 * COS0) 
		{
			return -SINUS[toIntRounded(angle) - 180];
		}
		else {
			// Example: 350 degrees mirrors to index 10, giving -44.
			return -SINUS[360 - toIntRounded(angle)];
		}
	}
	public static final int cos(int x) 
	{
		// Example: cos(0) is sin(COS0), which is SINUS[90] = 256.
		return sin (COS0-x);
	}
	public static final int atan2(int y, int x) 
	{
		// take 0-Values into consideration
		if (x > 0) 
		{
			return atan(divFixed(y, x));
		}
		else if (x < 0) 
		{
			// Adds 180 degrees, so for x < 0 results lie around 90..270 rather than -180..180; for
			// example y = x = -256 gives 180 + 45 = 225 degrees.
			return AT_180 + atan(divFixed(y, x));
		}
		else {
			// if x is 0
			if (y>0) return AT_90;
			else return AT_270;
		}
	}
	private static int atan (int x) 
	{
		// Works on the magnitude and restores the sign at the end, since tangent is odd.
		boolean isNegative = x < 0;
		if (isNegative) 
		{
			x = -x;			
		}
		/* binary search */
		int iMin,			iMax,			i;
				// The last entry, Integer.MAX_VALUE, stands for 90 degrees, so even a clamped
				// divFixed result stays inside the table.
				iMin = 0;		iMax = TANGENS.length - 1;
		for (;;) {
			if (iMin + 1 == iMax) 
			{
				break;
			}
			i = (iMin + iMax) >> 1;
			// Keeps TANGENS[iMin] <= x < TANGENS[iMax] until the two indices are adjacent, so iMin
			// is the whole degree rounded down, e.g. 256 gives 45.
			if (x < TANGENS[i]) 
			{
				iMax = i;
			}
			else {
				iMin = i;
			}
		}
		// return result in degrees with negative value if necessary
		int result =  isNegative ? -iMin : iMin;
		// Shifting by 8 multiplies by FACTOR, turning 45 into 11520 fixed-point degrees.
		return result << 8;
	}
}
