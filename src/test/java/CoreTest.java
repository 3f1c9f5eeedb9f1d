/*
 * Drives the real GameCore through Harness and checks the logo-to-cover sequence, key masks
 * latched as pressed, held and down, taps on menu rows and buttons, progress saved and read back
 * by a new core, and the sounds together with MIDlet pause and resume. The tests share static game
 * state, so each one boots or moves to the scene it needs before it asserts anything.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class CoreTest
{
	/**
	 * Reached when the cover scene is current and at state 0.
	 */
	private static final Harness.Check AT_TITLE = new Harness.Check() { public boolean done() { return GameCore.scene instanceof CoverScreen && GameCore.state == 0; } };

	/**
	 * Reads the private player and its clip by reflection; null when no player exists.
	 */
	private static Clip music()
	{
		Object player = Harness.field(SoundPlayer.class, "player");
		return player == null ? null : (Clip) Harness.field(player, "clip");
	}

	@Test
	public void logosThenTitleThenMenu()
	{
		Harness.boot();
		GameCore.switchScreen(0);
		Harness.until(new Harness.Check() { public boolean done() { return GameCore.scene instanceof LogoScene; } }, 5);
		assertNotNull("/logo0.png shows", Harness.field(GameCore.scene, "logo"));
		// Cleared so that the assertion below proves the cover path loaded the text again from
		// /about.txt.
		GameCore.aboutText = null;
		assertTrue(Harness.until(AT_TITLE, 60));
		assertEquals(new String(DrawUtil.readResource("/about.txt")), GameCore.aboutText);
		// any key on the title opens the main menu
		Harness.press(Canvas.KEY_POUND);
		assertEquals(1, GameCore.state);
		assertEquals(1, Harness.intField(GameCore.class, "panel"));
	}

	@Test
	public void keysLatchAsPressedHeldAndDown()
	{
		Harness.play(1);
		// every key code sets the bit mask the game reads
		int[] codes = {Canvas.KEY_NUM0, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, Harness.gameKey(Canvas.UP), Harness.gameKey(Canvas.RIGHT), Harness.gameKey(Canvas.FIRE), -6, -7, -8};
		// The masks follow keyMask: KEY_NUM9 gives 512, UP gives 4096, FIRE gives 262144, and -8
		// gives 1048576.
		int[] masks = {1, 512, 1024, 2048, 4096, 32768, 262144, 65536, 131072, 1048576};
		for (int i = 0; i < codes.length; i++)
		{
			Harness.press(codes[i]);
			assertTrue("key " + codes[i], GameCore.isKeyPressed(masks[i]) && GameCore.isKeyDown(masks[i]));
			// No other bit may be pressed, apart from the pointer bit.
			assertFalse(GameCore.isKeyPressed(~masks[i] & ~134217728));
			assertFalse("a tap between frames is not held", GameCore.isKeyHeld(masks[i]));
		}
		Harness.frames(1);
		assertFalse("a tap counts once", GameCore.isKeyDown(512));
		Harness.display().keyPressed(Canvas.KEY_NUM9);
		Harness.frames(2);
		assertTrue(GameCore.isKeyHeld(512) && GameCore.isKeyDown(512));
		assertFalse(GameCore.isKeyPressed(512));
		Harness.display().keyReleased(Canvas.KEY_NUM9);
		Harness.frames(1);
		assertFalse(GameCore.isKeyHeld(512) || GameCore.isKeyDown(512));
	}

	@Test
	public void tapsChooseMenuRowsAndButtons()
	{
		Harness.toCover();
		Harness.press(Canvas.KEY_NUM9);
		// a tap on the third row of the main menu chooses About
		int rowHeight = DrawUtil.fontHeight + 6;
		// On a 320 px screen, the panel top plus two rows plus 2 px falls in row 2, which is
		// About.
		Harness.tap(120, (320 - 4 * rowHeight) / 2 + 2 * rowHeight + 2);
		assertNotNull(Harness.field(GameCore.class, "about"));
		// in play, a tap on a button latches it and is no pointer press; a tap elsewhere is
		Harness.play(1);
		Harness.display().pointerPressed(4, 316);
		Harness.frames(1);
		assertTrue(GameCore.isButtonTapped(1));
		assertFalse(GameCore.isKeyPressed(134217728));
		Harness.display().pointerReleased(4, 316);
		Harness.tap(120, 100);
		assertTrue(GameCore.isKeyPressed(134217728));
		assertEquals(100, GameCore.touchY);
	}

	@Test
	public void progressSavedAtAnExitIsReadBackByANewCore()
	{
		Harness.boot();
		// With no valid save, the constructor's default sets stat 2 to 1.
		assertEquals("defaults without a save", 1, GameCore.getStat(2));
		Harness.play(1);
		GameCore.setStat(14, 3);
		// the exit stands two cells left of the start
		Harness.hold(Harness.gameKey(Canvas.LEFT), 20);
		Harness.until(new Harness.Check() { public boolean done() { return Harness.intField(Harness.game(), "currentLevel") == 4; } }, 100);
		// a new core starts as the program does, with no sound playing
		SoundPlayer.releasePlayer();
		// With stats set to null, the values asserted below can only come from the record read
		// back by the new core.
		GameCore.stats = null;
		new GameCore();
		assertEquals(1, GameCore.getStat(5));
		// Stat 14 = 3 later yields the 4 chapter items checked at the end.
		assertEquals(3, GameCore.getStat(14));
		// Continue lists the chapters reached
		Harness.until(AT_TITLE, 100);
		// Key 9 opens the main menu, DOWN moves to Continue and FIRE opens the chapter list.
		Harness.press(Canvas.KEY_NUM9);
		Harness.press(Harness.gameKey(Canvas.DOWN));
		Harness.press(Harness.gameKey(Canvas.FIRE));
		assertEquals(4, ((int[]) Harness.field(GameCore.class, "items")).length);
	}

	@Test
	public void soundsFromTheBundleAndMidletPauseResume() throws Exception
	{
		Harness.toCover();
		assertEquals(3, SoundPlayer.sounds.length);
		for (int i = 0; i < 3; i++)
		{
			assertArrayEquals(DrawUtil.readBundleEntry("/sound.pak", i), (byte[]) SoundPlayer.sounds[i][0]);
		}
		assertEquals("the cover plays sound 0", 0, ((Number) Harness.field(SoundPlayer.class, "currentIndex")).intValue());
		assertTrue(Harness.until(new Harness.Check() { public boolean done() { return music().isRunning(); } }, 5));
		// MicroEmulator closes a player once it stops, so record what pause and resume ask of the game's player
		final StringBuffer calls = new StringBuffer();
		Player recorder = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (!method.getName().equals("getState"))
				{
					calls.append(method.getName()).append(' ');
				}
				// getState reports PREFETCHED, and every other call is only recorded.
				return method.getReturnType() == int.class ? Integer.valueOf(Player.PREFETCHED) : null;
			}
		});
		SoundPlayer.releasePlayer();
		java.lang.reflect.Field player = SoundPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		player.set(null, recorder);
		MIDletAccess access = MIDletBridge.getMIDletAccess(Harness.midlet);
		access.pauseApp();
		assertEquals("stop ", calls.toString());
		access.startApp();
		assertEquals("stop start ", calls.toString());
		// paused in play, the game comes back paused
		Harness.play(1);
		access.pauseApp();
		access.startApp();
		Harness.frames(2);
		// Resuming while in play is expected to leave the game scene with menuState 3.
		assertEquals(3, Harness.intField(Harness.game(), "menuState"));
	}
}
