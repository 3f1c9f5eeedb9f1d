import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

/** The shipped data, read through the game's own loaders, against the rules the code relies on. */
public class DataTest
{
	// per template: least animations, least boxes, layer ('?' any, '7' = 6 or 7)
	static final int[] ANIMS = {20, 6, 2, 4, 4, 3, 3, 3, 3, 1, 2, 4, 5, 2, 3, 3, 1, 1, 2, 2, 1, 2, 2, 2, 3, 2, 2, 1, 1, 1, 1, 3, 2, 1, 4};
	/**
	 * ANIMS, BOXES and LAYERS each hold 35 entries, indexed by template type.
	 */
	static final int[] BOXES = {2, 2, 2, 1, 1, 4, 4, 3, 4, 1, 1, 1, 2, 3, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 5, 1, 1, 1, 1};
	static final String LAYERS = "335555555555555555555552222707?9?7?";
	// templates an object spawns: {object, spawned...}
	static final int[][] SPAWNS = {{5, 16}, {6, 17}, {8, 18}, {12, 19}, {13, 19}, {14, 20}, {15, 21}, {22, 11, 4, 2, 12}, {23, 27}, {24, 27}, {25, 27}, {26, 27}};

	@Test
	public void everyLevelTemplateTextImageAndSoundLoads() throws Exception
	{
		// TileMap's typeOffsets and DrawUtil's bundle are static: park the game on the cover first
		Harness.boot();
		final Object before = GameCore.scene;
		GameCore.switchScreen(2);
		// Waits for a fresh cover, so the level loads below share its static state.
		Harness.waitFor(new Harness.Check() { public boolean done() { return GameCore.scene != before && GameCore.scene instanceof CoverScreen; } });
		TileMap map = new TileMap();
		boolean[] loaded = new boolean[35], bossTalk = new boolean[20];
		for (int lv = 0; lv < 24; lv++)
		{
			short[][] objects = map.loadLevel(lv, 0, 0);
			Entity[] t = map.templates;
			String at = "level " + lv;
			assertTrue(at, t.length >= 35);
			int players = 0, bosses = 0, layer5 = 0;
			for (int i = 0; i < objects.length; i++)
			{
				// Row fields used here: 0 is the template, 1 and 2 the grid cell, 4 a parameter.
				// The parameter is the dialog number for triggers (33) and the boss (22).
				int k = objects[i][0], p = objects[i][4];
				assertNotNull(at + " places unloaded template " + k, t[k]);
				assertTrue(at, objects[i][1] < map.gridCountH && objects[i][2] < map.gridCountV);
				players += k == 0 ? 1 : 0;
				bosses += k == 22 ? 1 : 0;
				layer5 += t[k].layer == 5 ? 1 : 0;
				if (k == 33 || k == 22 || lv == 0 && k == 0)
				{
					// trigger and boss dialogs, and level 0's intro dialog 0
					int d = k == 0 ? 0 : p;
					assertTrue(at, d >= 0 && d < 20);
					bossTalk[d] |= k == 22;
					assertTalk(d, k == 22);
				}
				// Every template an object can spawn must be loaded in each level that places that
				// object.
				for (int s = 0; s < SPAWNS.length; s++)
				{
					for (int j = 1; SPAWNS[s][0] == k && j < SPAWNS[s].length; j++)
					{
						assertNotNull(at + ": " + k + " spawns " + SPAWNS[s][j], t[SPAWNS[s][j]]);
					}
				}
			}
			assertEquals(at, 1, players);
			assertTrue(at + ": the boss is the only layer-5 object", bosses == 0 || layer5 == 1);
			// Templates every level needs. Template 32 is required only in level 0; in other
			// levels the extra 0 just repeats a check.
			int[] always = {0, 1, 30, 31, 34, lv == 0 ? 32 : 0};
			for (int i = 0; i < always.length; i++)
			{
				assertNotNull(at + " lacks " + always[i], t[always[i]]);
			}
			for (int k = 0; k < 35; k++)
			{
				if (t[k] != null)
				{
					checkTemplate(k, t[k]);
					loaded[k] = true;
				}
			}
		}
		for (int k = 0; k < 35; k++)
		{
			assertTrue("template " + k + " never loaded", loaded[k]);
		}
		// Each dialog 0-19 must parse, even if no level uses it. Speaker 2 is allowed only in
		// dialogs a boss used.
		for (int d = 0; d < 20; d++)
		{
			assertTalk(d, bossTalk[d]);
		}
		// Entry 20 is the ending text, and entry 21 the newline-separated chapter titles, at least
		// eight of them.
		assertTrue(DrawUtil.decodeUtf8(DrawUtil.readBundleEntry("/talk.pak", 20)).length() > 0);
		String[] titles = DrawUtil.splitBytes(DrawUtil.readBundleEntry("/talk.pak", 21), '\n');
		assertTrue(titles.length >= 8);
		// Images 0-4 are followed by text in entry 5. The bundle is cleared before the button
		// images load.
		byte[][] cover = DrawUtil.loadImageBundle("/cover.pak");
		for (int i = 0; i < 5; i++)
		{
			assertNotNull(DrawUtil.imageFromBundle(i));
		}
		assertTrue(DrawUtil.decodeUtf8(cover[5]).length() > 0);
		DrawUtil.clearImageBundle();
		for (int i = 0; i < 6; i++)
		{
			assertNotNull(DrawUtil.loadBundleEntryImage("/button.pak", i));
		}
		// the three sounds GameCore registers: header matches the MIME type picked; a WAV parses
		String[] magic = {"RIFF", "MThd", "", "#!AMR"};
		// type indexes the magic table. Reading five bytes needs every file to be at least that
		// long, and a WAV (type 0) must also parse and contain frames.
		for (int i = 0; i < 3; i++)
		{
			byte[] file = (byte[]) SoundPlayer.sounds[i][0];
			int type = ((Byte) SoundPlayer.sounds[i][1]).intValue();
			assertTrue("sound " + i, new String(file, 0, 5, "ISO-8859-1").startsWith(magic[type]));
			assertTrue("sound " + i, type != 0 || AudioSystem.getAudioFileFormat(new ByteArrayInputStream(file)).getFrameLength() > 0);
		}
	}

	/** a dialog: speaker/text line pairs, speakers 0-2, speaker 2 (layers[5][0]) only in the boss's */
	static void assertTalk(int d, boolean boss)
	{
		String[] lines = DrawUtil.splitBytes(DrawUtil.readBundleEntry("/talk.pak", d), '\n');
		assertTrue("dialog " + d, lines.length > 0 && lines.length % 2 == 0);
		for (int i = 0; i < lines.length; i += 2)
		{
			// Speaker lines hold a decimal number; anything else throws NumberFormatException.
			int s = Byte.parseByte(lines[i]);
			assertTrue("dialog " + d + " speaker " + s, s >= 0 && s <= (boss ? 2 : 1));
		}
	}

	/** type = index, layer, enough boxes and animations, every frame's image loaded and its box 0 not empty */
	static void checkTemplate(int k, Entity e)
	{
		String at = "template " + k;
		char l = LAYERS.charAt(k);
		assertEquals(at, k, e.type);
		// Char arithmetic: '5' - '0' gives layer 5.
		assertTrue(at + " layer " + e.layer, l == '?' || e.layer == l - '0' || l == '7' && e.layer == 6);
		assertTrue(at, e.animations.length >= ANIMS[k]);
		int most = 0;
		for (int a = 0; a < e.animations.length; a++)
		{
			for (int f = 0; f < e.animations[a].length; f++)
			{
				e.setAnimationFrame(a, f);
				assertTrue(at, e.getWidth() > 0 && e.boxes.width(0) > 0 && e.boxes.height(0) > 0);
				most = Math.max(most, e.boxes.count);
			}
		}
		assertTrue(at, most >= BOXES[k]);
		e.setAnimation(0);
		// frame counts the code steps through: walk loop, companion return, snake segments, attack carry-over
		int[][] least = {{0, 1, 5}, {1, 2, 4}, {1, 3, 3}, {1, 4, 7}, {12, 4, 10}};
		for (int i = 0; i < least.length; i++)
		{
			assertTrue(at, least[i][0] != k || e.animations[least[i][1]].length >= least[i][2]);
		}
		// Template 0's animations 10, 11 and 12 are stepped together, so their lengths must match.
		assertTrue(at, k != 0 || e.animations[10].length == e.animations[11].length && e.animations[11].length == e.animations[12].length);
		// Template 34's first ten images are digits, each the size of image 0.
		for (int i = 0; k == 34 && i < 10; i++)
		{
			Image digit = e.imageSet.images[i];
			assertTrue("digit " + i, digit.getWidth() == e.imageSet.imageWidth(0) && digit.getHeight() == e.imageSet.imageHeight(0));
		}
	}
}
