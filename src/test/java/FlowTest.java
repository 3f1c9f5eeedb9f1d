import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** level flow through the running game: exits and saving, the boss and the ending, game over, pause */
public class FlowTest
{
	private static int get(String name)
	{
		return Harness.intField(Harness.game(), name);
	}
	/** holds a key (0: none) until the named game field has the value (at most max frames) */
	private static void holdUntil(int action, final String name, final int value, int max)
	{
		int key = action == 0 ? 0 : Harness.gameKey(action);
		Harness.display().keyPressed(key);
		boolean done = Harness.until(new Harness.Check() { public boolean done() { return get(name) == value; } }, max);
		Harness.display().keyReleased(key);
		assertTrue(name + " never became " + value, done);
	}
	private static boolean onCover()
	{
		return Harness.until(new Harness.Check() { public boolean done() { return GameCore.scene instanceof CoverScreen; } }, 60);
	}
	private static int recordStat(byte[] record, int index)
	{
		// Reads entry index from offset index*5, big-endian, the layout storeRecord writes.
		return DrawUtil.readShortBE(new byte[] {record[index * 5], record[index * 5 + 1]}, 0);
	}

	/** the exit two cells left of the start loads the next level and saves; leaving a chapter's last level opens the next chapter with its title */
	@Test
	public void exitLoadsNextLevelAndSaves()
	{
		Harness.play(1);
		int level = get("level");
		GameCore.setStat(2, 0);
		GameCore.setStat(5, 0);
		// A blank 75-byte record, so the reads that follow show only what the exit saved.
		DrawUtil.writeRecord(0, new byte[75]);
		// currentLevel 4 is the level beyond the exit.
		holdUntil(Canvas.LEFT, "currentLevel", 4, 60);
		assertEquals(level, GameCore.getStat(2));
		assertEquals(1, GameCore.getStat(5));
		byte[] record = DrawUtil.readRecord(0);
		assertNotNull(record);
		assertEquals(level, recordStat(record, 2));
		assertEquals(1, recordStat(record, 5));
		assertNull("no title inside a chapter", Harness.game().titleText);

		// The next exit ends chapter 1, so chapter, entry 5 and the record all move to 2, and the
		// chapter title appears.
		holdUntil(Canvas.LEFT, "currentLevel", 6, 120);
		assertEquals(2, get("chapter"));
		assertEquals(2, GameCore.getStat(5));
		assertTrue(GameCore.getStat(14) >= 2);
		assertEquals(2, recordStat(DrawUtil.readRecord(0), 5));
		String[] names = DrawUtil.splitBytes(DrawUtil.readBundleEntry("/talk.pak", 21), '\n');
		assertEquals(names[2], Harness.game().titleText);
		assertTrue(Harness.game().titleTicks >= 0);
	}

	/** chapter 7's exits lead to the arena; the boss enters with its dialog, moves, spawns minions, dies; its exit shows the ending, which returns to the cover */
	@Test
	public void bossFightEndsTheGame()
	{
		Harness.boot();
		int saved = GameCore.getStat(2);
		//a strong hero survives the boss's touch
		GameCore.setStat(2, 99);
		try
		{
			Harness.play(7);
			holdUntil(Canvas.LEFT, "currentLevel", 23, 120);
			//a fixed seed: the boss picks a corner first, so the fight stays short
			DrawUtil.random = new java.util.Random(2);
			// sceneState 4 holds while the boss's dialog plays.
			holdUntil(0, "sceneState", 4, 200);
			assertArrayEquals(DrawUtil.splitBytes(DrawUtil.readBundleEntry("/talk.pak", 2), '\n'), (String[]) Harness.field(Harness.game(), "dialogLines"));
			final Entity boss = Harness.world().layers[5][0];
			assertEquals(22, boss.type);
			int bossX = boss.x, bossY = boss.y;
			// FIRE advances the dialog, with at most 50 presses.
			for (int i = 0; i < 50 && get("sceneState") == 4; i++)
			{
				Harness.press(Harness.gameKey(Canvas.FIRE));
			}
			assertEquals("the exit stays shut while the boss lives", 23, get("currentLevel"));
			//the boss flies to a corner or the centre and spawns minions; the player attacks minions, walks under a low boss, jumps and attacks
			boolean minions = false, moved = false;
			for (int i = 0; i < 400 && boss.mode != 6; i++)
			{
				minions |= Harness.world().layers[5].length > 1;
				moved |= boss.x != bossX || boss.y != bossY;
				boss.values[0] = 1;
				Entity p = Harness.player();
				// In mode 4 the test aims at values[1] and values[2] rather than the boss's
				// position.
				int x = boss.mode == 4 ? boss.values[1] : boss.x;
				if (!minions || (boss.mode == 4 ? boss.values[2] : boss.y) < 240)
				{
					Harness.press(Harness.gameKey(Canvas.FIRE));
				}
				else if (Math.abs(p.x - x) > 12)
				{
					Harness.hold(Harness.gameKey(p.x < x ? Canvas.RIGHT : Canvas.LEFT), 2);
				}
				else if (boss.y >= 240)
				{
					Harness.press(Harness.gameKey(Canvas.UP));
					Harness.frames(3);
					Harness.press(Harness.gameKey(Canvas.FIRE));
				}
				else
				{
					Harness.frames(1);
				}
			}
			assertTrue("boss moved", moved);
			assertTrue("boss spawned minions", minions);
			assertEquals("boss dying", 6, boss.mode);
			assertTrue("boss removed", Harness.until(new Harness.Check() { public boolean done() { return Harness.world().layers[5].length == 0 || Harness.world().layers[5][0] != boss; } }, 60));
			// sceneState 3 is the ending text, shown with currentLevel -1.
			holdUntil(Canvas.RIGHT, "sceneState", 3, 200);
			assertEquals(-1, get("currentLevel"));
			String ending = ((TextPanel) Harness.field(Harness.game(), "textBox")).lines[0];
			assertTrue(ending, ending.length() > 0 && DrawUtil.decodeUtf8(DrawUtil.readBundleEntry("/talk.pak", 20)).startsWith(ending));
			//the last chapter counts: its rating in its own slot, all 8 chapters in the record and in Continue's list
			assertEquals(get("rating"), GameCore.getStat(13));
			assertEquals(8, GameCore.getStat(14));
			Harness.press(Canvas.KEY_NUM0);
			assertTrue(onCover());
			Harness.press(Canvas.KEY_NUM0);
			Harness.press(Harness.gameKey(Canvas.DOWN));
			Harness.press(Harness.gameKey(Canvas.FIRE));
			assertEquals(8, ((int[]) Harness.field(GameCore.class, "items")).length);
		}
		finally
		{
			// Restores entry 2 and saves it, so later tests and a new core see the earlier value.
			GameCore.setStat(2, saved);
			GameCore.storeRecord(0);
		}
	}

	/** the player's death shows the game-over screen; confirm retries the level, the right soft key quits to the cover */
	@Test
	public void gameOverRetriesOrQuits()
	{
		Harness.play(1);
		Entity start = Harness.player();
		int startX = start.x;
		dieOnEnemy();
		// FIRE on the game-over screen retries; the reloaded level brings a new player at the
		// start.
		Harness.press(Harness.gameKey(Canvas.FIRE));
		Harness.frames(3);
		assertEquals(0, get("menuState"));
		assertEquals(3, get("currentLevel"));
		assertNotSame("level reloaded", start, Harness.player());
		assertEquals(startX, Harness.player().x);
		assertTrue(get("health") > 1);
		dieOnEnemy();
		// Code -7 on the game-over screen quits to the cover.
		Harness.press(-7);
		assertTrue(onCover());
	}
	private static void dieOnEnemy()
	{
		Harness.frames(2);
		try
		{
			java.lang.reflect.Field f = GameScene.class.getDeclaredField("health");
			f.setAccessible(true);
			// Health 1 means one touch of an enemy ends the game, and walking right leads to one.
			f.setInt(Harness.game(), 1);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		holdUntil(Canvas.RIGHT, "menuState", 2, 200);
		assertEquals(0, get("health"));
	}

	/** the left soft key freezes play until pressed again; the right soft key opens the pause menu: Resume plays on, Quit goes to the cover */
	@Test
	public void pauseAndPauseMenu()
	{
		Harness.play(1);
		int x = Harness.player().x;
		// Code -6 toggles the frozen state 3, so holding RIGHT leaves x unchanged.
		Harness.press(-6);
		assertEquals(3, get("menuState"));
		Harness.hold(Harness.gameKey(Canvas.RIGHT), 10);
		assertEquals("frozen", x, Harness.player().x);
		Harness.press(-6);
		assertEquals(0, get("menuState"));
		Harness.hold(Harness.gameKey(Canvas.RIGHT), 5);
		assertTrue("plays again", Harness.player().x > x);

		// Code -7 opens the pause menu (state 1). FIRE on Resume returns to state 0; DOWN then
		// FIRE picks Quit.
		Harness.press(-7);
		assertEquals(1, get("menuState"));
		Harness.press(Harness.gameKey(Canvas.FIRE));
		assertEquals("Resume", 0, get("menuState"));
		Harness.press(-7);
		Harness.press(Harness.gameKey(Canvas.DOWN));
		assertEquals(1, get("menuState"));
		Harness.press(Harness.gameKey(Canvas.FIRE));
		assertTrue("Quit", onCover());
	}
}
