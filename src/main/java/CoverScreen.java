/*
 * Runs a title sequence in three states kept in GameCore.state: a blinking cursor over the cover
 * art (0), a menu panel (1) and a scrolling story (2). The constructor pulls images and the story
 * text from one bundle, lays the text into a TextPanel and starts sound. update moves between
 * states and, once a menu code in 13..20 is picked or the story ends, leaves through
 * GameCore.switchScreen(1); render draws the art for the current state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoverScreen implements Scene {
	public Image background;
	public Image cursorImage;
	public Image logoImage;
	public Image subtitleImage;

	public TextPanel story;

	public CoverScreen() {
		story = new TextPanel(2, GameCore.screenWidth - 32, GameCore.screenHeight - 32, -1, 0, 0, 0);

		DrawUtil.loadImageBundle("/cover.pak");

		background = DrawUtil.imageFromBundle(3);
		DrawUtil.imageFromBundle(0);
		cursorImage = DrawUtil.imageFromBundle(1);
		logoImage = DrawUtil.imageFromBundle(2);
		subtitleImage = DrawUtil.imageFromBundle(4);

		story.layout(DrawUtil.decodeUtf8(DrawUtil.bundleEntry(5)));

		// All images and the story text must be read before the bundle is cleared.
		DrawUtil.clearImageBundle();

		SoundPlayer.play(0);
		GameCore.running = true;
	}

	public final void load() {
		boolean open;

		switch (GameCore.state) {
			case 0:
			case 2: open = false; break;

			case 1: open = true;  break;

			default: return;
		}
		GameCore.menuOpen = open;
	}

	public final void update() {

		int k;

		switch (GameCore.state) {
			case 0: {
				if (GameCore.isKeyPressed(-1))	GameCore.changeState(1);
				return;
			}

			case 1: {
				k = GameCore.pollPanel();
				switch (k) {

					case -2: {
						GameCore.changeState(0);
						break;
					}

					case 3: {
						GameCore.changeState(2);
						break;
					}
				}

				// Only codes 13..20 leave the screen, storing k - 13 (0..7) as stat 5; -2 and 3
				// only change state, so they land here and return.
				if (k >= 13 && k <= 20) {
					SoundPlayer.releasePlayer();
					GameCore.setStat(5, k - 13);
				} else return;

				break;
			}

			case 2: {
				// The story runs until the panel's crawl finishes (it is built in mode 2) or key 1
				// is pressed; stats 2 and 5 are then reset before leaving.
				if (story.updateScroll() || GameCore.isKeyPressed(1)) {
					SoundPlayer.releasePlayer();

					GameCore.setStat(2, 1);
					GameCore.setStat(5, 0);
					DrawUtil.writeShortBE(GameCore.stats[1], 0, 0);
					DrawUtil.writeShortBE(GameCore.stats[1], 3, 0);
				} else return;
				break;
			}

			default: return;
		}

		GameCore.switchScreen(1);
		GameCore.setSelection(-2);
		GameCore.setDelay(6);
	}

	public final void render(Graphics g) {
		GameCore.clearScreen(g, 0XFF000000);

		boolean draw = false;

		switch (GameCore.state) {
			case 0:
			case 2: draw = true; break;

			case 1: if (GameCore.timer == 0)	draw = true;
		}

		if (draw) {
			DrawUtil.drawAlignedImage(g, background, 0, 0, GameCore.screenWidth, GameCore.screenHeight,	0, Graphics.VCENTER | Graphics.HCENTER);
			
			if (GameCore.state != 2) {
				DrawUtil.drawAlignedImage(g, logoImage, 0, 60, GameCore.screenWidth, 1, 0, Graphics.VCENTER | Graphics.HCENTER);
				DrawUtil.drawAlignedImage(g, subtitleImage, GameCore.screenWidth >> 3, 60 + logoImage.getHeight(), GameCore.screenWidth, 1, 0, Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		switch (GameCore.state) {
			case 0: {
				// Blinks the cursor: it is shown on 7 of every 10 frames.
				if (DrawUtil.frameCount % 10 < 7) DrawUtil.drawAlignedImage(g, cursorImage, GameCore.cursorX, GameCore.cursorY, 1, 1, 0, Graphics.VCENTER | Graphics.HCENTER);
				break;
			}

			case 1: GameCore.paintPanel(g); break;

			case 2: story.paintAt(g, 0, 0, GameCore.screenWidth, GameCore.screenHeight, Graphics.VCENTER | Graphics.HCENTER); break;
		}
	}
}
