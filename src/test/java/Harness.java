import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test MIDlet and driver: MicroEmulator runs it headless in the test's own JVM and it
 * starts the game the way the splash screen does once its frames have decoded the
 * char table; tests then send key and pointer events and let the game loop run frames.
 */
public class Harness extends GameMIDlet
{
	/**
	 * Set by the first startApp only; a later startApp on the same instance skips the one-time
	 * setup below.
	 */
	static Harness midlet;

	public void startApp()
	{
		// The char table is decoded in place, so running the loop again would decode entries that
		// are already decoded.
		if (midlet == this)
		{
			super.startApp();
			return;
		}
		midlet = this;
		launchCount++;
		//what SplashScreen.decodeChar does over its first 20 frames, once per JVM
		for (int i = 0; i < 20; i++)
		{
			SplashScreen.charTable[i] = (int) SplashScreen.decode("" + (char) SplashScreen.charTable[i]).charAt(0);
		}
		//what SplashScreen.startGame does
		restartGame();
		resumeGame();
	}

	/** starts the emulator with this MIDlet and the game up to its title, once per JVM (each test class has its own JVM) */
	static synchronized void boot()
	{
		if (midlet == null)
		{
			// Starts the emulator on a 240x320 resizable device and returns once it is running.
			// The wait below then lets the game run on to the title.
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "Harness"});
			//past the logos, as the program starts
			waitFor(new Check() { public boolean done() { return GameCore.scene instanceof CoverScreen; } });
		}
		// Runs at least one frame on every call, including later calls in the same JVM.
		frames(1);
	}

	interface Check
	{
		boolean done();
	}
	static void waitFor(Check check)
	{
		// Polls every 5 ms and fails the test after 60 seconds rather than hanging.
		long end = System.currentTimeMillis() + 60000;
		while (!check.done())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			sleep(5);
		}
	}
	/** lets the game loop run n frames */
	static void frames(int n)
	{
		// Compared by difference rather than frameCount >= end, so the check still works when the
		// counter wraps past Integer.MAX_VALUE.
		final int end = DrawUtil.frameCount + n;
		waitFor(new Check() { public boolean done() { return DrawUtil.frameCount - end >= 0; } });
	}
	/** runs frames until the condition holds, at most max frames */
	static boolean until(Check check, int max)
	{
		// Checks before each frame, so a condition that already holds costs no frames. The result
		// is the last check.
		for (int i = 0; i < max && !check.done(); i++)
		{
			frames(1);
		}
		return check.done();
	}
	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}
	/** presses and releases a key within one frame */
	static void press(int keyCode)
	{
		// Both events arrive before the next frame, so the game sees a tap rather than a held key.
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		frames(1);
	}
	/** holds a key down for n frames */
	static void hold(int keyCode, int n)
	{
		display().keyPressed(keyCode);
		frames(n);
		display().keyReleased(keyCode);
		frames(1);
	}
	static void tap(int x, int y)
	{
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		frames(1);
	}
	/** reads a field of the game's own objects (a static one when the owner is a class) */
	static Object field(Object owner, String name)
	{
		try
		{
			boolean isClass = owner instanceof Class;
			// getDeclaredField finds only fields declared on that exact class, not on its
			// superclasses.
			java.lang.reflect.Field f = (isClass ? (Class) owner : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(isClass ? null : owner);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	static int intField(Object owner, String name)
	{
		// Accepts any numeric field type. A null field fails with an exception.
		return ((Number) field(owner, name)).intValue();
	}
	static GameScene game()
	{
		return (GameScene) GameCore.scene;
	}
	static TileMap world()
	{
		return (TileMap) field(game(), "world");
	}
	static Entity player()
	{
		return (Entity) field(game(), "player");
	}
	/** starts chapter c the way the cover does after Continue, and runs frames until its first level plays */
	static void play(final int chapter)
	{
		boot();
		// The chapter the game starts is read from stat 5.
		GameCore.setStat(5, chapter);
		GameCore.switchScreen(1);
		// Play has begun once the new GameScene has a player and sceneState is 0.
		waitFor(new Check() { public boolean done() { return GameCore.scene instanceof GameScene && field(game(), "player") != null && intField(game(), "sceneState") == 0; } });
		frames(2);
	}
	/** returns to the title screen the way the game's menus do */
	static void toCover()
	{
		boot();
		// One frame first lets the switch start before the check runs. State 0 is the title with
		// no menu open.
		GameCore.switchScreen(2);
		frames(1);
		waitFor(new Check() { public boolean done() { return GameCore.scene instanceof CoverScreen && GameCore.state == 0; } });
	}
	static int gameKey(int action)
	{
		// Maps the game action to this device's key code, so tests never hard-code emulator keys.
		return ((Canvas) display().getCurrent()).getKeyCode(action);
	}
	static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}catch(InterruptedException e){}
	}
}
