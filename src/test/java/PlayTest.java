import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/** Plays levels 0 and 3 through keys and frames: the intro, moves, enemies, props, platforms, triggers and the HUD. */
public class PlayTest
{
	// feet on the floor (rows 12-19) and on the one-way ledge (row 9, cols 24-27)
	private static final int FLOOR = 192, LEDGE = 144;
	// HUD colours of the data set: panel, health bar, experience bar; the digit d image is (255, 255, 20 d)
	private static final int PANEL = 0x282828, RED = 0xff0000, GREEN = 0x00ff00;

	private static int digit(int d)
	{
		// Example: digit 3 is 0xffff3c, blue channel 60.
		return 0xffff00 + 20 * d;
	}

	/** starts chapter 1 (level 3, the FIELD body) with the saved hero level, experience and charges, and returns the hero */
	private static Entity start(int level, int experience, int charges)
	{
		Harness.boot();
		GameCore.setStat(2, level);
		// Experience is a big-endian short at offset 0 of stats[1]; charges is one at offset 3.
		DrawUtil.writeShortBE(GameCore.stats[1], 0, experience);
		DrawUtil.writeShortBE(GameCore.stats[1], 3, charges);
		Harness.play(1);
		return Harness.player();
	}

	private static int get(String name)
	{
		return Harness.intField(Harness.game(), name);
	}

	private static boolean until(final String name, final int value, int frames)
	{
		return Harness.until(new Harness.Check() { public boolean done() { return get(name) == value; } }, frames);
	}

	/** the first entity of the type in the layer, or null */
	private static Entity find(int layer, int type)
	{
		Entity[] all = Harness.world().layers[layer];
		for (int i = 0; i < all.length; i++)
		{
			// The layer array must hold no null entries.
			if (all[i].type == type)
			{
				return all[i];
			}
		}
		return null;
	}

	/** the number of entities in the layer of the type and mode (-1: any) */
	private static int count(int layer, int type, int mode)
	{
		int n = 0;
		Entity[] all = Harness.world().layers[layer];
		for (int i = 0; i < all.length; i++)
		{
			n += (type < 0 || all[i].type == type) && (mode < 0 || all[i].mode == mode) ? 1 : 0;
		}
		return n;
	}

	private static int key(int action)
	{
		return Harness.gameKey(action);
	}

	/** a pixel of the last frame the game drew (its GameCanvas buffer) */
	private static int pixel(int x, int y)
	{
		try
		{
			// Reads the canvas's private back buffer, which holds the last frame drawn.
			java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
			f.setAccessible(true);
			int[] rgb = new int[1];
			((Image) f.get(Harness.display().getCurrent())).getRGB(rgb, 0, 1, x, y, 1, 1);
			// Alpha is masked off so values compare with the RGB constants.
			return rgb[0] & 0xffffff;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static boolean untilPixel(final int x, final int y, final int colour, final boolean is)
	{
		return Harness.until(new Harness.Check() { public boolean done() { return (pixel(x, y) == colour) == is; } }, 20);
	}

	/** checks that the open dialog shows the talk.pak entry's speeches, paged by FIRE, and then play resumes */
	private static void dialog(int entry)
	{
		// The entry's lines alternate between a speaker number and that speaker's speech, so the
		// loop steps by 2.
		String[] talk = DrawUtil.splitBytes(DrawUtil.readBundleEntry("/talk.pak", entry), '\n');
		assertArrayEquals(talk, (String[]) Harness.field(Harness.game(), "dialogLines"));
		for (int i = 0; i < talk.length; i += 2)
		{
			Harness.frames(6);
			assertEquals("dialog stays open until paged", 4, get("sceneState"));
			assertEquals(Byte.parseByte(talk[i]), get("speaker"));
			assertEquals(talk[i + 1], ((TextPanel) Harness.field(Harness.game(), "textBox")).lines[0]);
			Harness.press(key(Canvas.FIRE));
		}
		assertTrue("play resumes after the last page", until("sceneState", 0, 3));
	}

	@Test
	public void introRunsTheHeroInAndPlaysDialog0()
	{
		Harness.boot();
		final Object before = GameCore.scene;
		GameCore.setStat(5, 0);
		GameCore.switchScreen(1);
		// The scene must differ from the one before, or the old GameScene could pass the check.
		assertTrue("chapter 0 opens with the intro", Harness.until(new Harness.Check() { public boolean done() { return GameCore.scene != before && GameCore.scene instanceof GameScene && get("sceneState") == 1; } }, 10));
		assertTrue("dialog 0 opens when the hero has landed", until("sceneState", 4, 250));
		Entity p = Harness.player();
		assertTrue("the hero ran in", p.x > 160);
		assertEquals("and stands on the floor", FLOOR, p.y);
		dialog(0);
	}

	@Test
	public void walkJumpCrouchDropThroughAttackAndChargedAttack()
	{
		final Entity p = start(1, 0, 3);
		// between the trigger and the ledge (the companion follows in one leap past the crate)
		p.setPosition(372, FLOOR);
		Harness.frames(3);
		Harness.hold(key(Canvas.LEFT), 3);
		// facing is 6 for left and 2 for right.
		assertTrue("LEFT walks left", p.x < 372 && p.facing == 6);
		int x = p.x;
		Harness.hold(key(Canvas.RIGHT), 2);
		assertTrue("RIGHT walks right", p.x > x && p.facing == 2);
		// 3 jumps up and right without a key held (over the trigger)
		p.setPosition(300, FLOOR);
		Harness.press(Canvas.KEY_NUM3);
		assertTrue(Harness.until(new Harness.Check() { public boolean done() { return p.y < FLOOR - 40; } }, 10));
		assertTrue(Harness.until(new Harness.Check() { public boolean done() { return p.y == FLOOR && p.animation == 5; } }, 30));
		// It started at x 300, so the jump carried the hero more than 40 px right.
		assertTrue("3 jumps to the right", p.x > 340);
		// UP jumps straight up, through the one-way ledge from below, onto it
		p.setPosition(384, FLOOR);
		Harness.press(key(Canvas.UP));
		assertTrue(Harness.until(new Harness.Check() { public boolean done() { return p.y == LEDGE && p.animation == 5; } }, 30));
		assertEquals("straight up", 384, p.x);
		// DOWN crouches; DOWN again drops through the ledge to the floor
		Harness.press(key(Canvas.DOWN));
		Harness.frames(3);
		assertEquals("crouches", 6, p.animation);
		assertEquals("on the ledge", LEDGE, p.y);
		Harness.press(key(Canvas.DOWN));
		assertTrue("drops through", Harness.until(new Harness.Check() { public boolean done() { return p.y == FLOOR; } }, 20));
		Harness.frames(8);
		// FIRE: the companion attacks, free of charge
		Entity companion = (Entity) Harness.field(Harness.game(), "companion");
		assertEquals("the HUD shows 3 charges", digit(3), pixel(102, 8));
		Harness.press(key(Canvas.FIRE));
		assertEquals("the hero attacks", 10, p.animation);
		assertEquals("with the companion", 1, companion.mode);
		assertTrue(Harness.until(new Harness.Check() { public boolean done() { return p.animation == 0; } }, 20));
		assertEquals(3, get("charges"));
		// holding FIRE charges (HUD bar), releasing it spends 2 charges on a level-2 charged attack
		Harness.display().keyPressed(key(Canvas.FIRE));
		// Holding FIRE raises chargeLevel until it reaches 19.
		assertTrue("holding FIRE charges", until("chargeLevel", 19, 40));
		assertTrue("the HUD charge bar fills", untilPixel(50, 11, PANEL, false));
		Harness.display().keyReleased(key(Canvas.FIRE));
		Harness.frames(2);
		// From 3 charges the charged attack leaves 3 - 2 = 1.
		assertEquals("the charged attack costs 2", 1, get("charges"));
		assertEquals(0, get("chargeLevel"));
		assertTrue("the HUD shows 1 charge", untilPixel(102, 8, digit(1), true));
		assertTrue("and an empty charge bar", untilPixel(50, 11, PANEL, true));
	}

	@Test
	public void enemySpawnsInViewHurtsOnContactAndItsDeathLevelsTheHeroUp()
	{
		// one kill (6 experience in chapter 1) from level 2 (16 needed)
		final Entity p = start(1, 15, 0);
		Entity enemy = find(5, 4);
		assertNotNull("enemy 4's cell (14,11) is in view at the start", enemy);
		assertEquals(14, enemy.tileX);
		assertEquals(11, enemy.tileY);
		// Of this layer's enemies, only the one in view exists.
		assertEquals("the enemies out of view are not spawned", 1, Harness.world().layers[5].length);
		// out of view it is removed, back in view its cell spawns it again
		p.setPosition(600, FLOOR);
		assertTrue("removed out of view", Harness.until(new Harness.Check() { public boolean done() { return find(5, 4) == null; } }, 40));
		p.setPosition(372, FLOOR);
		assertTrue("spawned again in view", Harness.until(new Harness.Check() { public boolean done() { return find(5, 4) != null; } }, 40));
		final Entity back = find(5, 4);
		assertEquals(14, back.tileX);
		// touching it hurts
		final int health = get("health");
		assertTrue(untilPixel(79, 6, RED, true));
		assertEquals("HUD: level 1", digit(1), pixel(4, 8));
		assertEquals("HUD: 15 of 16 experience", GREEN, pixel(75, 15));
		// A 12 px offset overlaps the enemy, so contact damage starts.
		p.setPosition(back.x + 12, FLOOR);
		assertTrue("contact hurts", Harness.until(new Harness.Check() { public boolean done() { return get("health") < health; } }, 10));
		assertTrue("the HUD health bar shrinks", untilPixel(79, 6, RED, false));
		// the companion's attacks kill it; its experience raises the level, with the banner
		for (int i = 0; i < 80 && get("level") == 1; i++)
		{
			Harness.press(key(Canvas.FIRE));
		}
		assertEquals(2, get("level"));
		assertTrue("level-up banner", until("sceneState", 2, 3) && get("levelUpTicks") >= 0);
		assertEquals("health refilled", get("maxHealth"), get("health"));
		assertTrue(until("sceneState", 0, 20));
		assertTrue("the dead enemy is removed", Harness.until(new Harness.Check() { public boolean done() { return find(5, 4) == null; } }, 20));
		assertEquals("its experience counts once", 5, get("experience"));
		assertEquals("HUD: level 2", digit(2), pixel(4, 8));
		// At 5 of 117, the bar is filled at x 21 but not yet at x 75.
		assertEquals("HUD: 5 of 117 experience", PANEL, pixel(75, 15));
		assertEquals(GREEN, pixel(21, 15));
		assertEquals(RED, pixel(79, 6));
	}

	@Test
	public void propsDropPickupsThatAddChargesAndAPlatformCarriesTheHero()
	{
		final Entity p = start(1, 0, 0);
		// Layer 2 holds props such as this crate (type 26). Its pickups are type 27 in layer 6.
		final Entity crate = find(2, 26);
		// the companion's attack breaks the crate (8,11) open: 2 pickups (its param), once; each adds a charge
		Harness.display().keyPressed(key(Canvas.RIGHT));
		// Stops short of the crate at column 8 (x 128) so the attack reaches it.
		assertTrue(Harness.until(new Harness.Check() { public boolean done() { return p.x >= 110; } }, 40));
		Harness.display().keyReleased(key(Canvas.RIGHT));
		Harness.press(key(Canvas.FIRE));
		assertTrue("the crate is open", Harness.until(new Harness.Check() { public boolean done() { return crate.mode == 1; } }, 20));
		Harness.display().keyPressed(key(Canvas.RIGHT));
		assertTrue(Harness.until(new Harness.Check() { public boolean done() { return p.x >= 150; } }, 40));
		Harness.display().keyReleased(key(Canvas.RIGHT));
		Harness.frames(5);
		assertEquals(1, crate.mode);
		assertEquals("its 2 pickups were picked up", 2, get("charges"));
		assertEquals(0, count(6, 27, -1));
		// a moving platform, cell (30,9): the hero standing on it moves with it
		p.setPosition(460, FLOOR);
		assertTrue(Harness.until(new Harness.Check() { public boolean done() { return find(0, 28) != null; } }, 30));
		final Entity platform = find(0, 28);
		// top(0) is the platform's top edge, where the hero's feet go.
		p.setPosition(platform.x, platform.y + platform.boxes.top(0));
		final int x = p.x, dx = p.x - platform.x;
		assertTrue("carried", Harness.until(new Harness.Check() { public boolean done() { return Math.abs(p.x - x) >= 40; } }, 100));
		// The hero's offset from the platform is unchanged, so the hero moved with it.
		assertEquals(dx, p.x - platform.x);
		assertEquals(platform.y + platform.boxes.top(0), p.y);
		// a move stops at a blocker in any layer of its list: falling onto the platform past the pickups' layer
		GameCore.setDelay(1000);
		Harness.frames(2);
		p.setPosition(platform.x, platform.y + platform.boxes.top(0) - 10);
		// The 40 << 8 move is far longer than the 10 px gap, so ending exactly on the platform top
		// shows the blocker stopped it.
		Harness.world().sweep(p, new int[] {0, 6}, false, 0, 40 << 8);
		assertEquals(platform.y + platform.boxes.top(0), p.y);
		GameCore.setDelay(0);
		// the barrel (48,11) and breakables (50,11), (52,11) drop 1-3, 1-3 and 2 (param) pickups
		p.setPosition(720, FLOOR);
		assertTrue(Harness.until(new Harness.Check() { public boolean done() { return count(2, -1, 0) == 3; } }, 10));
		// Pickups still lying on the ground count too, so the tally does not depend on which were
		// collected.
		final int before = get("charges") + count(6, 27, -1);
		for (int i = 0; i < 12 && count(2, -1, 0) > 0; i++)
		{
			Harness.hold(key(Canvas.RIGHT), 2);
			Harness.press(key(Canvas.FIRE));
			Harness.frames(6);
		}
		assertEquals("all broken", 0, count(2, -1, 0));
		Harness.hold(key(Canvas.RIGHT), 10);
		int dropped = get("charges") + count(6, 27, -1) - before;
		// 1-3 plus 1-3 plus 2 gives between 4 and 8.
		assertTrue("dropped " + dropped, dropped >= 4 && dropped <= 8);
	}

	@Test
	public void triggerPlaysItsDialogOnce()
	{
		final Entity p = start(1, 0, 0);
		p.setPosition(372, FLOOR);
		Harness.frames(3);
		// walking left into the trigger (20,11) plays talk.pak entry 1 (its param) and uses the trigger up
		Harness.display().keyPressed(key(Canvas.LEFT));
		assertTrue(until("sceneState", 4, 15));
		Harness.display().keyReleased(key(Canvas.LEFT));
		// The used trigger (type 33) is gone from layer 7.
		assertNull(find(7, 33));
		// the dialog holds play: the enemy stands still
		Entity enemy = find(5, 4);
		int x = enemy.x;
		Harness.frames(5);
		assertEquals(x, enemy.x);
		dialog(1);
		Harness.frames(5);
		assertEquals("not played again", 0, get("sceneState"));
	}
}
