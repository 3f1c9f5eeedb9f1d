/*
 * Keeps a growing table of sound clips read from a bundled pack and one shared Player. addSound
 * stores each clip's bytes, its MIME index derived from the first byte, and its loop count. play
 * builds a new Player only when the index differs from the last one, then applies the stored
 * volume and starts it. Volume starts at zero, so nothing plays until setVolume receives a
 * positive value. releasePlayer closes the player and stream and resets currentIndex so the next
 * play rebuilds them.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer 
{
	private static Player player;
	private static InputStream stream;
	//list of sound descriptions: Object[]{byte[] file, type, loopcount}
	public static Object[][] sounds = new Object[0][];
	private static byte volume;
	private static byte currentIndex = -1;
	
	//constants: mime types
	private static final String[] MIME_TYPES = 
	{ 
			//WAV
			"audio/x-wav", 
			//MIDI
			"audio/midi", 
			//tone sequence
			"audio/x-tone-seq", 
			//AMR
			"audio/amr"
	};
	private static final int typeCodeToIndex(int typeCode) 
	{
		// Picks a MIME_TYPES index from the file's first byte, e.g. 0x4D gives 1 (audio/midi); any
		// unmatched byte falls to the tone-sequence type.
		switch (typeCode & 0xFF) 
		{
			case 0x23 :
				return 3;
	
			case 0x4D :
				return 1;
	
			case 0x52 :
				return 0;
	
			default :
				return 2;
		}
	}
	/**
	 * add sound to list
	 * @param resourceID index of sound file
	 * @param loopCount loop count for the player
	 */
	public static final void addSound(int resourceID, int loopCount)
	{
		int index = sounds.length;
		Object[][] temp = sounds;
		// Grows the array by exactly one slot on each call, copying all earlier entries.
		sounds = new Object[index + 1][];
		System.arraycopy(temp, 0, sounds, 0, index);
		byte[] file = DrawUtil.readBundleEntry("/sound.pak", resourceID);
		// An empty entry makes file[0] throw; the loop count is stored as a byte, so values
		// outside -128..127 wrap.
		sounds[index] = new Object[] {file, new Byte((byte)typeCodeToIndex(file[0])), new Byte((byte)loopCount)};
	}
	public static final synchronized void play(int index) 
	{	
		// Returns without doing anything while a clip is playing, so a request for a different
		// index is dropped rather than switching clips.
		if (volume>0 && !isPlaying()) 
		{
			try 
			{
				// Replaying the same index reuses the already realized player and its loop count.
				if (currentIndex!=index) 
				{
					releasePlayer();
					stream = new ByteArrayInputStream((byte[])sounds[index][0]);
					player = Manager.createPlayer(stream, MIME_TYPES[((Byte)sounds[index][1]).byteValue()]);
					player.realize();
					player.setLoopCount(((Byte)sounds[index][2]).byteValue());
					currentIndex = (byte) index;
				}
				// Reapplies the stored volume to the player before each start.
				setVolume(volume);
				player.start();
			} 
			catch (Exception ignore) 
			{
			}
		}
	}
	public static final void stop()
	{
		try 
		{
			if (player != null) 
			{
				player.stop();
			}
		} 
		catch (MediaException ignore) 
		{
		}
	}
	public static final void resume()
	{
		try 
		{
			if (player != null && volume>0 && !isPlaying()) 
			{
				player.start();
			}
		} 
		catch (MediaException ignore) 
		{
		}
	}
	public static final void releasePlayer()
	{
		if (player != null) 
		{
			player.close();
			player = null;
		}
		if (stream != null) 
		{
			try 
			{
				stream.close();
			} 
			catch (IOException ignore) 
			{
			}
			stream = null;
		}
		// -1 matches no index, so the next play rebuilds the player.
		currentIndex = (byte) -1;
	}
	public static final void releaseAll()
	{
		releasePlayer();
		// sounds becomes null here, so addSound and play need it reassigned before further use.
		sounds = null;
	}
	public static final void setVolume(int percent)
	{
		volume = (byte) percent;
		if (player != null) 
		{
			((VolumeControl) player.getControl("VolumeControl")).setLevel(percent);
		}
	}
	private static boolean isPlaying()
	{
		if (player == null || player.getState() != Player.STARTED) 
		{
			return false;
		}
		return true;
	}
}
