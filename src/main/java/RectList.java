/**
 * Keeps parallel arrays of ids and four-byte rectangles (left and top as signed bytes, width and
 * height as unsigned bytes) and tests whether a rectangle from one list overlaps one from another
 * at given offsets. When asked, the test first requires the two ids to share a bit.
 */
public final class RectList {
	
	/**
	 * overlapsWith ANDs these values, so the ids act as category bit masks.
	 */
	public int[]    ids    = new int[0];
	public int      count  = 0;
	public byte[][] rects  = new byte[0][];

	public final void add(int id, byte[] rect) {
		
		// Both arrays grow by exactly one per add, so each call copies the whole list.
		ids = DrawUtil.resizeInts(ids, count, 1);

		byte[][] newRects = new byte[count+1][];
		System.arraycopy(rects, 0, newRects, 0, count);
		rects = newRects;
		
		ids[count] = id;
		rects[count] = rect;

		count++;
		
	}
	
	public final int left(int i) { return rects[i][0]; }
	public final int top(int i) { return rects[i][1]; }
	/**
	 * Masking keeps a stored byte of 200 as 200 rather than -56; left and top stay in -128..127.
	 */
	public final int width(int i) { return rects[i][2] & 0xff; }
	public final int height(int i) { return rects[i][3] & 0xff; }
	public final int getRight(int i) { return left(i) + width(i); }
	public final int bottom(int i) { return top(i) + height(i); }
	
	public final RectList copy() {
		
		RectList copy = new RectList();
		copy.ids    = new int[count];
		System.arraycopy(ids, 0, copy.ids, 0, count);
		copy.rects  = new byte[count][];
		for (int i = count-1; i >= 0; i--) {
			// Each byte array is duplicated, so transforming the copy leaves this list untouched.
			copy.rects[i] = new byte[rects[i].length];
			System.arraycopy(rects[i], 0, copy.rects[i], 0, rects[i].length);
		}
		copy.count  = count;
		return copy;
		
	}
	
	public final void transform(int anchor, int x, int y, boolean flipX) {
		
		for (int i = 0; i < count; i++) {
			// x and y are shifted right by 8 (floor of dividing by 256). The casts below wrap any
			// result outside a byte.
			int[] newRect = DrawUtil.alignRect(rects[i][0], rects[i][1], rects[i][2] & 0xff, rects[i][3] & 0xff, x >> 8, y >> 8, anchor, flipX);
			rects[i][0] = (byte)newRect[0];
			rects[i][1] = (byte)newRect[1];
			rects[i][2] = (byte)newRect[2];
			rects[i][3] = (byte)newRect[3];
		}
		
	}

	/**
	 * With checkCats, ids 0b01 and 0b10 share no bit, so the result is false without any geometry
	 * test.
	 */
	public static final boolean overlapsWith(RectList a, int i, int ax, int ay, RectList b, int j, int bx, int by, boolean checkCats) {
		
		// Return whether rectangle i of set A overlaps with rectangle j of set B.
		if (!checkCats || (a.ids[i] & b.ids[j]) != 0)
			return overlapsAt(a, i, ax, ay, b, j, bx, by);
		else
			return false;
		
	}
	
	private static boolean overlapsAt(RectList a, int i, int ax, int ay, RectList b, int j, int bx, int by) {
		
		int   x   = a.rects[i][0] + ax;
		int   y   = a.rects[i][1] + ay;
		int   w   = a.rects[i][2] & 0xff;
		int   h   = a.rects[i][3] & 0xff;
		
		return overlaps(x, y, w, h, b.rects[j][0] + bx, b.rects[j][1] + by, b.rects[j][2] & 0xff, b.rects[j][3] & 0xff);
		
	}
	
	private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		
		// Return whether the two rectangles overlap, in which case they are not empty.
		if (w1 <= 0 || h1 <= 0 || w2 <= 0 || h2 <= 0) return false;
		// Strict comparisons mean rectangles that only touch do not overlap, for example x1=0,
		// w1=10 and x2=10.
		if (x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1)
		    return true;
		return false;

	}

}
