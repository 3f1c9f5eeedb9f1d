import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The sprite class: template bytes, animation stepping, mirroring and copies. */
public class EntityTest
{
	static Image[] images = new Image[8];

	@BeforeClass
	public static void boot()
	{
		Harness.boot();
		for (int i = 0; i < images.length; i++)
		{
			// Only image 5 is 16x32 and the rest are 8x8, so an image's size shows which one was
			// picked.
			images[i] = Image.createImage(i == 5 ? 16 : 8, i == 5 ? 32 : 8);
		}
	}

	/** 2 images (pak 1 #0 = images[5] 16x32, pak 0 #2 = 8x8), 3 frames (body and attack box, body only, both), animations of 3 and 4 entries */
	static Entity make()
	{
		byte[] b = {2, 1, 0, 1, 0, 2, 1, 7, 5, -3, 2,
			3, 0, -4, -32, 2, 0, 3, 0, 3, -2, -30, 8, 30, 0, 2, 0, 0, 4, -100, 20, (byte) 200,
			1, 2, -10, 1, 0, 0, 0, 3, -2, -30, 8, 30,
			1, -6, -4, 2, 0, 3, 0, 3, -2, -30, 8, 30, 0, 2, 0, 0, 4, -100, 20, (byte) 200,
			2, 3, 0, 1, 2, 4, 0, 1, 2, 1};
		return Entity.create(b, images, new short[] {0, 5});
	}

	@Test
	public void createReadsTemplateBytes()
	{
		Entity e = make();
		assertSame(images[5], e.imageSet.images[0]);
		assertSame(images[2], e.imageSet.images[1]);
		assertEquals(7, e.type);
		assertEquals(5, e.layer);
		assertEquals(-3, e.depth);
		assertEquals(2, e.facing);
		assertEquals(2, e.boxes.count);
		assertEquals(0x30003, e.boxes.ids[0]);
		assertEquals(0x20000, e.boxes.ids[1]);
		assertEquals(-2, e.boxes.left(0));
		assertEquals(200, e.boxes.height(1));
		assertArrayEquals(new short[] {1, 2, -10}, e.frameTable[1]);
		assertArrayEquals(new short[] {0, 1, 2, 1}, e.animations[1]);
		// each frame brings its own boxes
		e.setAnimationFrame(0, 1);
		assertEquals(1, e.boxes.count);
		assertEquals(3, e.boxes.ids[0]);
		// Back to frame 0, so the defaults below are read from the first frame.
		e.setAnimation(0);
		// runtime defaults: first frame shown, not from the map
		assertEquals(-4, e.offsetX);
		assertEquals(-32, e.offsetY);
		assertEquals(16, e.getWidth());
		assertEquals(-1, e.tileX);
		assertTrue(e.visible);
	}

	@Test
	public void animationsEndLoopAndCycleRanges()
	{
		Entity e = make();
		// each entry shows for one step; the end is reported on the last frame, which stays
		assertFalse(e.stepAnimation());
		assertFalse(e.stepAnimation());
		assertTrue(e.stepAnimation());
		// Once the end is reached, further steps keep returning true.
		assertTrue(e.stepAnimation());
		assertEquals(2, e.frameIndex);
		assertEquals(-6, e.offsetX);
		e.loopAnimation();
		assertEquals(0, e.frameIndex);
		e.setAnimationFrame(1, 3);
		// From entry 3, stepping past the end goes back to the start of the range, entry 1.
		e.animateRange(1, Integer.MAX_VALUE);
		assertEquals(1, e.frameIndex);
		// A range of 1 to 2 alternates between those two entries.
		e.animateRange(1, 2);
		assertEquals(2, e.frameIndex);
		e.animateRange(1, 2);
		assertEquals(1, e.frameIndex);
		e.setAnimationFrame(1, 3);
		// An upper bound past the last entry wraps from entry 3 back to 0.
		e.animateRange(0, 9);
		assertEquals(0, e.frameIndex);
	}

	@Test
	public void turnMirrorsImageAndBoxesTogether()
	{
		Entity t = make();
		// Turns a copy, so the template can be checked unchanged below.
		Entity e = t.copy();
		e.turn(2);
		assertEquals(6, e.facing);
		// image -4..12 becomes -12..4, body -2..6 becomes -6..2, attack 4..24 becomes -24..-4
		assertEquals(-12, e.offsetX);
		assertEquals(-6, e.boxes.left(0));
		assertEquals(-24, e.boxes.left(1));
		assertEquals(-30, e.boxes.top(0));
		// later frames are mirrored too: 8 px image at dx 2 goes to -10
		e.setAnimationFrame(0, 1);
		assertEquals(-10, e.offsetX);
		assertEquals(-6, e.boxes.left(0));
		e.setAnimation(0);
		// the template stays as it was
		assertEquals(2, t.facing);
		assertEquals(-2, t.boxes.left(0));
		assertEquals(-4, t.offsetX);
		// A second turn restores facing 2 and every mirrored value.
		e.turn(2);
		assertEquals(2, e.facing);
		assertEquals(0, e.orientation);
		assertEquals(-4, e.offsetX);
		assertEquals(-2, e.boxes.left(0));
		assertEquals(4, e.boxes.left(1));
	}

	@Test
	public void copyOwnsItsState()
	{
		Entity t = make();
		t.setPosition(30, 40);
		// Set before copying, to show that values carry over.
		t.values[0] = 9;
		Entity c = t.copy();
		assertEquals(40, c.y);
		assertEquals(9, c.values[0]);
		c.values[0] = 1;
		c.registers[0] = 1;
		c.counters[1] = 1;
		c.boxes.rects[0][2] = 1;
		c.setAnimationFrame(1, 2);
		// Every change to the copy, down to its box array, must leave the template as it was.
		c.moveBy(256, 0);
		assertEquals(9, t.values[0]);
		assertEquals(0, t.registers[0]);
		assertEquals(0, t.counters[1]);
		assertEquals(8, t.boxes.width(0));
		assertEquals(0, t.animation);
		assertEquals(30, t.x);
	}
}
