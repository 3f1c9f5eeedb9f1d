/*
 * Runs the game as a full-screen GameCanvas whose constructor restores saved progress from record
 * 0, registers three sounds, makes itself the current display and queues the logo scene. Each pass
 * of runLoop either counts down a delay or opens any pending scene, latches input and updates the
 * scene, then always renders, paints the touch buttons, flushes and sleeps to keep a 50 ms frame.
 * Key and pointer callbacks arrive on another thread and only set bit masks under the
 * GameCore.class lock. latchInput copies those masks once per updated frame, and all isKey and
 * isButton queries read that copy. The menu panel is built by openPanel, driven by pollPanel and
 * drawn by paintPanel, and all three share the static panel fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/** the game core: canvas, frame loop, scenes, input, menus, saved progress */
public final class GameCore extends GameCanvas
{
	public static int screenWidth, screenHeight;
	public static boolean running, muted, waiting, audioReady, menuOpen;
	public static String aboutText;
	public static int cursorX, cursorY, timer;
	//sub-state of the current scene
	public static int state;
	//saved progress: 2-byte value at offset 0 of each entry (entry 1 also holds a value at offset 3)
	public static byte[][] stats;
	/**
	 * Last pointer position, written by press and drag; pollPanel hit-tests rows against it.
	 */
	public static int touchX, touchY;

	static Scene scene;
	/**
	 * -1 when no scene is pending.
	 */
	private static int nextScene;
	//key bit masks: latched presses, keys down now, and the frame's pressed/held state, set and taken under the class's lock
	private static int keyLatch, keyState, pressed, held;
	private static Sprite[] buttons = new Sprite[0];
	private static int buttonLatch, buttonsTapped;

	//menu panel: 1 main menu, 2 pause menu, 0 chapter list, -1 closed
	private static int panel = -1;
	private static int[] items;
	private static String[] labels;
	private static int selection, panelWidth;
	private static TextPanel about;
	/**
	 * These ids are handled inside pollPanel; any other item id is returned to the caller.
	 */
	private static final int CONTINUE = 4, ABOUT = 5, EXIT = 6;
	//frame time (msec)
	private static final int FRAME_DELAY = 50;

	public GameCore()
	{
		// Passing false keeps keyPressed and keyReleased callbacks coming for the game keys.
		super(false);
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		cursorX = screenWidth >> 1;
		cursorY = screenHeight - 40;
		stats = new byte[15][5];
		byte[] record = DrawUtil.readRecord(0);
		// A save is accepted only at exactly 15 entries of 5 bytes (75 bytes); otherwise every
		// stat stays zero except stat 2, which becomes 1.
		if (record != null && record.length == stats.length * 5)
		{
			for (int i = 0; i < stats.length; i++)
			{
				System.arraycopy(record, i * 5, stats[i], 0, 5);
			}
		}
		else
		{
			setStat(2, 1);
		}
		SoundPlayer.addSound(0, -1);
		SoundPlayer.addSound(1, 1);
		SoundPlayer.addSound(2, 1);
		SoundPlayer.setVolume(muted ? 0 : 80);
		audioReady = true;
		running = true;
		Display.getDisplay(DrawUtil.midlet).setCurrent(this);
		// The logo scene opens on the first frame of runLoop, not here.
		switchScreen(0);
	}

	/** runs frames until the game exits */
	public final void runLoop()
	{
		Graphics g = getGraphics();
		while (running)
		{
			long start = System.currentTimeMillis();
			// During a delay the scene neither changes nor updates and input is not latched, so
			// presses keep collecting in keyLatch until the delay ends.
			if (timer > 0)
			{
				--timer;
			}
			else
			{
				if (nextScene >= 0)
				{
					openScene();
				}
				latchInput();
				scene.update();
			}
			scene.render(g);
			for (int i = 0; i < buttons.length; i++)
			{
				buttons[i].paint(g);
			}
			flushGraphics();
			++DrawUtil.frameCount;
			// A 30 ms frame sleeps 20 ms; a frame of 50 ms or more does not sleep, so the game
			// slows down rather than catching up.
			long wait = FRAME_DELAY - (System.currentTimeMillis() - start);
			if (wait > 0)
			{
				try
				{
					Thread.sleep(wait);
				}catch(Exception ignore){}
			}
		}
	}

	/** scene 0 logos, 1 game, 2 cover: opened at the start of the next frame */
	public static void switchScreen(int id)
	{
		nextScene = id;
	}
	public static void setDelay(int frames)
	{
		timer = frames;
	}
	private static void openScene()
	{
		int id = nextScene;
		// Cleared before the new scene loads, so a switchScreen call made during load stays queued
		// for the next frame.
		nextScene = -1;
		// Buttons and keys from the old scene must not reach the new one.
		clearButtons();
		resetKeys();
		scene = id == 0 ? new LogoScene() : id == 1 ? new GameScene() : new CoverScreen();
		changeState(0);
	}
	public static void changeState(int s)
	{
		state = s;
		scene.load();
		//the cover's main menu is open whenever its load opens the menu
		if (menuOpen && scene instanceof CoverScreen)
		{
			openPanel(1, 0, 100);
		}
	}

	// input
	private final int keyMask(int keyCode)
	{
		// Keys 0-9 map to bits 0-9, so KEY_NUM9 gives 1 << 9 = 512. Bit 27 (134217728) is kept for
		// pointer presses outside buttons.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			return 1 << (keyCode - KEY_NUM0);
		}
		switch (keyCode)
		{
			case KEY_STAR: return 1024;
			case KEY_POUND: return 2048;
			case -6: return 65536;
			case -7: return 131072;
			case -8:
			case -11: return 1048576;
		}
		// getGameAction throws for key codes it does not know; such keys, like all unmapped ones,
		// give no bits.
		try
		{
			switch (getGameAction(keyCode))
			{
				case UP: return 4096;
				case DOWN: return 8192;
				case LEFT: return 16384;
				case RIGHT: return 32768;
				case FIRE: return 262144;
			}
		}catch(Exception ignore){}
		return 0;
	}
	protected final void keyPressed(int keyCode)
	{
		int mask = keyMask(keyCode);
		synchronized (GameCore.class)
		{
			// The latch keeps a press that is released before the next frame, so it still counts
			// once; keyState only says what is down now.
			keyLatch |= mask;
			keyState |= mask;
		}
	}
	protected final void keyReleased(int keyCode)
	{
		int mask = keyMask(keyCode);
		synchronized (GameCore.class)
		{
			keyState &= ~mask;
		}
	}
	protected final void pointerPressed(int x, int y)
	{
		touchX = x;
		touchY = y;
		synchronized (GameCore.class)
		{
			for (int i = 0; i < buttons.length; i++)
			{
				Sprite b = buttons[i];
				// The first visible button that contains the point takes the tap, and it is then
				// not counted as a pointer press.
				if (b.visible && DrawUtil.isInsideRectSize(x, y, b.x, b.y, b.width, b.height))
				{
					buttonLatch |= 1 << i;
					return;
				}
			}
			keyLatch |= 134217728;
			keyState |= 134217728;
		}
	}
	protected final void pointerDragged(int x, int y)
	{
		touchX = x;
		touchY = y;
	}
	protected final void pointerReleased(int x, int y)
	{
		synchronized (GameCore.class)
		{
			// Only the pointer bit is held; button taps are latched and never held.
			keyState &= ~134217728;
		}
	}
	private static synchronized void latchInput()
	{
		// Takes and clears the presses made since the last latch; held is a snapshot of the keys
		// down at this moment.
		pressed = keyLatch;
		keyLatch = 0;
		held = keyState;
		buttonsTapped = buttonLatch;
		buttonLatch = 0;
	}
	/** went down since the last frame (-1: any key) */
	public static boolean isKeyPressed(int mask)
	{
		return (pressed & mask) != 0;
	}
	/** down at the start of this frame */
	public static boolean isKeyHeld(int mask)
	{
		return (held & mask) != 0;
	}
	/** held, or pressed and released within the last frame */
	public static boolean isKeyDown(int mask)
	{
		return ((held | pressed) & mask) != 0;
	}
	public static synchronized void resetKeys()
	{
		keyLatch = keyState = pressed = held = 0;
		buttonLatch = buttonsTapped = 0;
	}
	public static boolean isButtonTapped(int index)
	{
		return (buttonsTapped & (1 << index)) != 0;
	}
	public static void addButton(Sprite button, int w, int h, int x, int y, int areaWidth, int areaHeight, int align)
	{
		button.setSize(w, h);
		button.layout(x, y, areaWidth, areaHeight, align);
		// Appends at the end, so a button's index is its order of addition, which isButtonTapped
		// uses.
		buttons = Sprite.insertSprites(buttons, buttons.length, 1);
		buttons[buttons.length - 1] = button;
	}
	public static void clearButtons()
	{
		buttons = new Sprite[0];
	}
	public static void clearScreen(Graphics g, int color)
	{
		DrawUtil.fillRect(g, 0, 0, screenWidth, screenHeight, color);
	}

	// menus
	public static void openPanel(int id, int sel, int widthPercent)
	{
		panel = id;
		selection = sel;
		// Leaves a 32 px margin: 240 px at 100% gives 208.
		panelWidth = screenWidth * widthPercent / 100 - 32;
		if (id == 0)
		{
			String[] names = DrawUtil.splitBytes(DrawUtil.readBundleEntry("/talk.pak", 21), '\n');
			// Chapters reached come from stat 14, so stat 14 = 3 lists 4 chapters, capped by the
			// number of names; their item ids start at 13.
			labels = new String[Math.min(getStat(14) + 1, names.length)];
			items = new int[labels.length];
			for (int c = 0; c < labels.length; c++)
			{
				labels[c] = names[c];
				items[c] = 13 + c;
			}
		}
		else if (id == 1)
		{
			labels = new String[] {"New game", "Continue", "About", "Exit"};
			items = new int[] {3, CONTINUE, ABOUT, EXIT};
		}
		else
		{
			labels = new String[] {"Resume", "Quit"};
			items = new int[] {12, 1};
		}
		// Drops the key that opened the panel so that it does not act on the panel right away.
		resetKeys();
	}
	public static void setSelection(int index)
	{
		selection = index;
	}
	private static int rowHeight()
	{
		return DrawUtil.fontHeight + 6;
	}
	private static int panelTop()
	{
		return (screenHeight - items.length * rowHeight()) >> 1;
	}
	/** -1 while nothing is chosen, -2 for back, else the chosen item; closes the panel on a result */
	public static int pollPanel()
	{
		if (about != null)
		{
			// The about text takes over until it finishes scrolling or a back key is pressed (mask
			// 1179648 = bits 17 and 20).
			if (about.updateScroll() || isKeyPressed(1179648))
			{
				about = null;
			}
			return -1;
		}
		if (panel < 0)
		{
			return -1;
		}
		int count = items.length;
		int chosen = -1;
		// Each mask pairs a direction with a number key, e.g. 4100 = UP 4096 + key 2; 327712 =
		// FIRE + bit 16 + key 5.
		if (isKeyPressed(4100))
		{
			// Wraps around: with 4 rows, up from 0 gives (0 + 3) % 4 = 3.
			selection = (selection + count - 1) % count;
		}
		else if (isKeyPressed(8448))
		{
			selection = (selection + 1) % count;
		}
		else if (isKeyPressed(327712) && selection >= 0)
		{
			chosen = items[selection];
		}
		else if (isKeyPressed(1179648))
		{
			chosen = -2;
		}
		else if (isKeyPressed(134217728))
		{
			int row = (touchY - panelTop()) / rowHeight();
			// The touchY check is needed because integer division rounds toward zero, so a touch 5
			// px above the panel would otherwise give row 0.
			if (touchY >= panelTop() && row < count && DrawUtil.isInsideRectSize(touchX, touchY, (screenWidth - panelWidth) >> 1, 0, panelWidth, screenHeight))
			{
				selection = row;
				chosen = items[row];
			}
		}
		switch (chosen)
		{
			case -1:
				return -1;
			case -2:
				// Back from the chapter list reopens the main menu on Continue and reports
				// nothing; back from the other panels closes them and returns -2.
				if (panel == 0)
				{
					openPanel(1, 1, 100);
					return -1;
				}
				break;
			case CONTINUE:
				openPanel(0, 0, 100);
				return -1;
			case ABOUT:
				about = new TextPanel(0, screenWidth - 32, screenHeight - 32, -1, 0, 0, 0);
				about.layout(aboutText);
				return -1;
			case EXIT:
				// The loop stops after the current frame finishes.
				running = false;
				return -1;
		}
		panel = -1;
		return chosen;
	}
	public static void paintPanel(Graphics g)
	{
		if (about != null)
		{
			about.paintAt(g, 0, 0, screenWidth, screenHeight, Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
		if (panel < 0)
		{
			return;
		}
		int x = (screenWidth - panelWidth) >> 1;
		int y = panelTop();
		int h = rowHeight();
		DrawUtil.fillRect(g, x, y, panelWidth, h * items.length, 0xC0000000);
		for (int i = 0; i < items.length; i++, y += h)
		{
			if (i == selection)
			{
				DrawUtil.fillRect(g, x, y, panelWidth, h, 0xFF804020);
			}
			DrawUtil.drawAlignedString(g, labels[i], -1, 0xFF000000, x, y, panelWidth, h, 0, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	// saved progress
	public static int getStat(int index)
	{
		// Each entry keeps a big-endian short in bytes 0-1, which setStat writes; it never touches
		// bytes 2-4.
		return DrawUtil.readShortBE(stats[index], 0);
	}
	public static void setStat(int index, int value)
	{
		DrawUtil.writeShortBE(stats[index], 0, value);
	}
	public static void storeRecord(int index)
	{
		// Flattens to the same 75-byte layout the constructor accepts.
		byte[] record = new byte[stats.length * 5];
		for (int i = 0; i < stats.length; i++)
		{
			System.arraycopy(stats[i], 0, record, i * 5, 5);
		}
		DrawUtil.writeRecord(index, record);
	}
	public static void resetProgress()
	{
		// Only DrawUtil.loadProgress is zeroed; the stats are not changed.
		DrawUtil.loadProgress = 0;
	}
}
