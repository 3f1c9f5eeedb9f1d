import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest
{
	private static final Harness.Check IN_GAME = new Harness.Check() { public boolean done() { return GameCore.scene instanceof GameScene; } };

	/** from the title, opens the main menu and picks the row (0 New game, 1 Continue, 2 About, 3 Exit) */
	private static void choose(int row)
	{
		// Waits up to 300 frames. The state assertion after the key press catches a timeout here.
		Harness.until(new Harness.Check() { public boolean done() { return GameCore.scene instanceof CoverScreen && GameCore.state == 0; } }, 300);
		// KEY_NUM7 opens the main menu, which is state 1.
		Harness.press(Canvas.KEY_NUM7);
		assertEquals(1, GameCore.state);
		for (int i = 0; i < row; i++)
		{
			Harness.press(Harness.gameKey(Canvas.DOWN));
		}
		Harness.press(Harness.gameKey(Canvas.FIRE));
	}

	@Test
	public void newGameContinueAboutBackAndExit()
	{
		Harness.boot();
		// Stat 14 is the highest chapter reached. With 2, Continue lists chapters 0, 1 and 2.
		GameCore.setStat(14, 2);
		// About shows the about text until Back; a text with colour tags too long for the screen is laid out again narrower, with a scroll bar, and keeps one span a tag
		StringBuffer text = new StringBuffer();
		// Each repeat holds two colour tags, so 200 repeats give the 400 tag spans checked below.
		for (int i = 0; i < 200; i++)
		{
			text.append("Evil `cFF0000Castle `cFFFFFF");
		}
		GameCore.aboutText = text.toString();
		choose(2);
		Object about = Harness.field(GameCore.class, "about");
		assertNotNull("About shows a text panel", about);
		// Only "Evil" is compared, because the tags are not part of the laid-out line.
		assertEquals(GameCore.aboutText.substring(0, 4), ((TextPanel) about).lines[0].substring(0, 4));
		assertEquals(400, ((int[][]) Harness.field(about, "tagSpans")).length);
		Harness.frames(2);
		// The first -8 closes the about panel; the second leaves the menu.
		Harness.press(-8);
		assertNull(Harness.field(GameCore.class, "about"));
		Harness.press(-8);
		assertEquals("Back returns to the title", 0, GameCore.state);
		// Continue lists chapters 0..highest reached; the chosen one starts after the cover's delay
		choose(1);
		assertEquals(3, ((int[]) Harness.field(GameCore.class, "items")).length);
		// Two DOWNs select chapter 2.
		Harness.press(Harness.gameKey(Canvas.DOWN));
		Harness.press(Harness.gameKey(Canvas.DOWN));
		Harness.press(Harness.gameKey(Canvas.FIRE));
		// Four frames in, the delayed switch has not happened yet. Within four more it has.
		Harness.frames(4);
		assertTrue("the switch waits for the delay", GameCore.scene instanceof CoverScreen);
		assertTrue(Harness.until(IN_GAME, 4));
		Harness.frames(2);
		assertEquals(2, GameCore.getStat(5));
		// Here chapter 2 starts at level 6, as chapter 1 starts at level 3.
		assertEquals(6, Harness.intField(Harness.game(), "currentLevel"));
		// New game shows the story, then starts chapter 0 at level 1 with the intro
		GameCore.switchScreen(2);
		choose(0);
		assertEquals(2, GameCore.state);
		// KEY_NUM0 leaves the story screen, which is state 2.
		Harness.press(Canvas.KEY_NUM0);
		assertTrue(Harness.until(IN_GAME, 10));
		Harness.frames(2);
		assertEquals(0, GameCore.getStat(5));
		assertEquals(1, GameCore.getStat(2));
		assertEquals(0, Harness.intField(Harness.game(), "currentLevel"));
		// sceneState 1 is the intro.
		assertEquals(1, Harness.intField(Harness.game(), "sceneState"));
		// Exit ends the loop, and the MIDlet is destroyed
		GameCore.switchScreen(2);
		choose(3);
		// The MIDlet context is gone once the MIDlet is destroyed.
		Harness.waitFor(new Harness.Check() { public boolean done() { return MIDletBridge.getMIDletContext(Harness.midlet) == null; } });
		assertFalse(GameCore.running);
	}
}
