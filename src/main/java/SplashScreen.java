/*
 * A full-screen Canvas that shows a logo for about two seconds and then asks the MIDlet to build
 * and resume the game. The logo resource is decrypted before use: a SHA-1 digest of header bytes
 * and a key taken from stored strings keys RC4, and a second SHA-1 over the header and the
 * plaintext must match the hash stored in the data. The rc4 and digest fields are state shared
 * between these helpers, so the calls must run in the order resetDigest, updateDigest, getDigest,
 * and initRc4 before xorCopy. The display thread counts time only while the canvas is visible.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas implements Runnable
{
	/**
	 * Transformed in place by the static block; entry 0 feeds the logo resource name and entries 1
	 * and 2 supply the two halves of the key.
	 */
	private static final String[] strings;
	/**
	 * Byte 0 of the encrypted data must equal this, or verifyAndDecrypt rejects the data.
	 */
	private final byte formatVersion = 2;
	/**
	 * The RC4 permutation; rc4I and rc4J carry the stream position between xorCopy calls so that
	 * successive calls continue one keystream.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * The five SHA-1 chaining words; byteCount actually accumulates bits, rising by 512 per
	 * 64-byte block.
	 */
	private int digestA;
	private int digestB;
	private int digestC;
	private int digestD;
	private int digestE;
	private long byteCount;
	/**
	 * Number of bytes waiting in block until a full 64-byte chunk is available.
	 */
	private int bufferLength;
	private byte[] block;
	private int[] words;
	static 
    {
		strings = new String[]
		{
				"",
				"",
				""
		};
		//decode the stored strings with a repeating 5-value xor key
		for (int i = 0; i<strings.length; i++) 
		{
			char[] string = strings[i].toCharArray();
			for (int j = 0; j<string.length; j++) 
			{
				int stringXorValue;
				switch (j % 5) 
				{
					case 0:
						stringXorValue = 48;
						break;
					case 1:
						stringXorValue = 105;
						break;
					case 2:
						stringXorValue = 50;
						break;
					case 3:
						stringXorValue = 80;
						break;
					default:
						stringXorValue = 53;
						break;
				}
				// Example of the key cycle: the character at j = 7 uses j % 5 = 2, so it is XORed
				// with 50.
				string[j] = (char) (string[j] ^ stringXorValue);
			}
			strings[i] = new String(string);
			System.out.println("good");
		}
	}
	private final void initRc4(byte[] key)
	{
		for (int i = 0; i<256; i++) 
		{
			rc4State[i] = (byte) i;
		}
		int j, k = 0;
		for (j = 0; j<256; j++) 
		{
			// The state and key bytes are signed, but masking with 0xff keeps the sum correct
			// modulo 256; an empty key throws on j % key.length.
			k = (k + rc4State[j] + key[j % key.length]) & 0xff;
			byte b = rc4State[j];
			rc4State[j] = rc4State[k];
			rc4State[k] = b;
		}
		rc4I = 0;
		rc4J = 0;
	}
	private final void xorInPlace(byte[] buffer, int offset, int numBytes)
	{
		// Works in place because each byte is read before its slot is written.
		xorCopy(buffer, offset, buffer, offset, numBytes);
	}
	private final void xorCopy(byte[] input, int inputOffset, byte[] output, int outputOffset, int numBytes)
	{
		int i = rc4I;
		int j = rc4J;
		for (int k = 0; k<numBytes; k++) 
		{
			// The & 0xff masks here and in the output index undo sign extension of the byte state.
			i = (i + 1) & 0xff;
			j = (j + rc4State[i]) & 0xff;
			byte b = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = b;
			output[outputOffset + k] = (byte) (input[inputOffset + k] ^ rc4State[(rc4State[i] + rc4State[j]) & 0xff]);
		}
		// Stores the indices back so the next call continues the same keystream.
		rc4I = i;
		rc4J = j;
	}
	private final void resetDigest()
	{
		byteCount = 0;
		bufferLength = 0;
		// The SHA-1 initial chaining values.
		digestA = 0x67452301;
		digestB = 0xefcdab89;
		digestC = 0x98badcfe;
		digestD = 0x10325476;
		digestE = 0xc3d2e1f0;
		// Fresh buffers are needed because finishDigest sets both to null.
		block =new byte[64];
		words =new int[80];
	}
	private final void updateDigest(byte[] input, int inputOffset, int inputLength)
	{
		/* fill block with any leftover data from previous call */
		if (bufferLength>0) 
		{
			// Completes the pending block only when the input covers the gap; otherwise the input
			// is appended below, e.g. 7 buffered bytes plus 16 new bytes leave 23 buffered.
			int toCopy = 64 - bufferLength;
			if (inputLength >= toCopy) 
			{
				System.arraycopy(input, inputOffset, block, bufferLength, toCopy);
				processBlock(block, 0);
				bufferLength = 0;
				inputOffset += toCopy;
				inputLength -= toCopy;
			}
		}
		// Whole blocks are hashed straight from input without copying into block.
		while (inputLength >= 64) 
		{
			/* process whole blocks */
			processBlock(input, inputOffset);
			inputOffset += 64;
			inputLength -= 64;
		}
		if (inputLength>0) 
		{
			/* fill block */
			System.arraycopy(input, inputOffset, block, bufferLength, inputLength);
			bufferLength += inputLength;
		}
	}
	private final byte[] getDigest()
	{
		// After this call block is null, so resetDigest must run before any further updateDigest;
		// a repeat getDigest only re-emits the same words.
		byte[] hashBytes = new byte[20];
		finishDigest(hashBytes, 0);
		return hashBytes;
	}
	private final void finishDigest(byte[] output, int outputOffset)
	{
		if (block != null) 
		{
			/* save number of bits */
			long totalBits = byteCount + (bufferLength << 3);
			/* add padding chars */
			int i = bufferLength;
			block[i++] = (byte) 0x80;
			// With fewer than 8 bytes left for the length field, the block is zero-filled and
			// processed, and the length goes into an extra block, e.g. bufferLength 60 puts the
			// marker at 60 and i = 61.
			if (i > 56) 
			{
				while (i<64)
					block[i++] = 0;
				processBlock(block, 0);
				i = 0;
			}
			
			while (i<56)
				block[i++] = 0;
			
			/* do final processing */
			writeInt(block, 56, (int) (totalBits >> 32));
			writeInt(block, 60, (int) totalBits);
			processBlock(block, 0);
			this.block = null;
			this.words = null;
		}
		writeInt(output, outputOffset, digestA);
		writeInt(output, outputOffset + 4, digestB);
		writeInt(output, outputOffset + 8, digestC);
		writeInt(output, outputOffset + 12, digestD);
		writeInt(output, outputOffset + 16, digestE);
	}
	private final void processBlock(byte[] input, int offset)
	{
		int sA = digestA;
		int sB = digestB;
		int sC = digestC;
		int sD = digestD;
		int sE = digestE;
		int temp;
		int[] w = words;
		int i = 0;
		int j;
		/* fill the first 16 words of the message schedule */
		while (i<16) 
		{
			// The first byte needs no mask because shifting it by 24 pushes its sign bits out; the
			// others are masked so sign extension does not set high bits.
			w[i++] = input[offset] << 24 | ((input[offset + 1] & 0xff) << 16) | ((input[offset + 2] & 0xff) << 8) | (input[offset + 3] & 0xff);
			offset += 4;
		}
		/* fill the remaining 64 words of the message schedule */
		for (i = 16; i<80; i++) 
		{
			j = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			// Rotates left by 1; >>> is required so the wrapped bit comes in as a plain bit.
			w[i] = j << 1 | j >>> 31;
		}
		/* loop for i from 0 through 19 */
		for (i = 0; i<20; i++) 
		{
			// sA << 5 | sA >>> 27 rotates left by 5, and sB << 30 | sB >>> 2 rotates left by 30;
			// this round uses the choose function.
			temp = (sA << 5 | sA >>> 27) + ((sB & sC) | (~sB & sD)) + sE + w[i] + 0x5a827999;
			sE = sD;
			sD = sC;
			sC = sB << 30 | sB >>> 2;
			sB = sA;
			sA = temp;
		}
		/* loop for i from 20 through 39 */
		for (; i<40; i++) 
		{
			temp = (sA << 5 | sA >>> 27) + (sB ^ sC ^ sD) + sE + w[i] + 0x6ed9eba1;
			sE = sD;
			sD = sC;
			sC = sB << 30 | sB >>> 2;
			sB = sA;
			sA = temp;
		}
		/* loop for i from 40 through 59 */
		for (; i<60; i++) 
		{
			temp = (sA << 5 | sA >>> 27) + ((sB & sC) | (sB & sD) | (sC & sD)) + sE + w[i] + 0x8f1bbcdc;
			sE = sD;
			sD = sC;
			sC = sB << 30 | sB >>> 2;
			sB = sA;
			sA = temp;
		}
		/* loop for i from 60 through 79 */
		for (; i<80; i++) 
		{
			temp = (sA << 5 | sA >>> 27) + (sB ^ sC ^ sD) + sE + w[i] + 0xca62c1d6;
			sE = sD;
			sD = sC;
			sC = sB << 30 | sB >>> 2;
			sB = sA;
			sA = temp;
		}
		/* add results into state */
		digestA += sA;
		digestB += sB;
		digestC += sC;
		digestD += sD;
		digestE += sE;
		byteCount += 512;
	}
	private static void writeInt(byte[] output, int offset, int value)
	{
		// Big-endian, most significant byte first.
		output[offset] = (byte) (value >>> 24);
		output[offset + 1] = (byte) (value >>> 16);
		output[offset + 2] = (byte) (value >>> 8);
		output[offset + 3] = (byte) value;
	}
	//time to wait between display refreshes (msec)
	private int frameDelay;
	//total splash screen display time (msec)
	private long totalTime;
	//current splash screen time (msec)
	private long elapsed;
	//reference to MIDlet
	public static MIDlet midlet;
	private Image logo;
	/**
	 * Leaves the timing fields at zero, with no logo and the static midlet unchanged.
	 */
	public SplashScreen()
	{
	}
	public SplashScreen(MIDlet midlet)
	{
		// At 50 ms per frame, the loop condition elapsed <= 2000 allows about 41 frames.
		frameDelay = 50;
		totalTime = 2000;
		elapsed = 0;
		// Static, so getForeignDisplayable and startGame can reach the MIDlet.
		SplashScreen.midlet = midlet;	
		// Runs before the canvas is shown; if loading fails, the MIDlet is ended.
		loadLogo();
		//set full screen mode
	    setFullScreenMode(true);
	    //show this canvas
		Display.getDisplay(SplashScreen.midlet).setCurrent(this);
	}
	public static Displayable getForeignDisplayable()
	{
		// Returns the current Displayable only when it exists and is not a SplashScreen.
		if(Display.getDisplay(midlet).getCurrent() == null)
			return null;
		if(Display.getDisplay(midlet).getCurrent() instanceof SplashScreen)
			return null;
		return Display.getDisplay(midlet).getCurrent();
	}
	//starts display thread
	public final void startLoop()
	{
		// Running on its own thread lets startApp return immediately.
		new Thread(this).start();
	}
	public final void run()
	{
		//main loop
		while(elapsed <= totalTime)
		{
			// elapsed advances only while the canvas is shown, so hidden time does not count
			// toward totalTime.
			if(isShown())
			{
				//limit frame rate for frameDelay
				long startTime = System.currentTimeMillis();
				// Transforms one charTable entry per frame for the first 20 frames.
				decodeChar();
				//render
				repaint();
				// Blocks until paint finishes, so cycleTime includes rendering.
				serviceRepaints();
				long stopTime = System.currentTimeMillis();
				int cycleTime = (int)(stopTime - startTime);
				if(cycleTime < frameDelay)
				{
					try
					{
						Thread.sleep(frameDelay - cycleTime);
					}catch(Exception ignore){}
					// Adds only the sleep time, e.g. a 10 ms cycle adds 40 ms, not 50.
					elapsed += frameDelay - cycleTime;
				}
				else
				{
					elapsed += frameDelay;
				}
			}
		}
		onFinish();
		//start actual app
		try 
		{
			// Any exception, including a MIDlet that is not a GameMIDlet, is swallowed.
			startGame();
		}
		catch (Exception e) 
		{
		}
	}
	private final void onFinish()
	{
		
	}
	
	private final void loadLogo()
	{
		try 
		{
			// Null from decryptStream makes data.length throw, which is caught below like image
			// decoding errors.
			byte[] data = decryptStream(decode("").getClass().getResourceAsStream(decode(strings[0])));
			logo = Image.createImage(data, 0, data.length);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			midlet.notifyDestroyed();
		}
	}
	public final byte[] decryptStream(InputStream encryptedStream)
	{
		byte[] encryptedData = null;
		try 
		{
			// Reads 1 KB chunks until read returns 0 or -1.
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int bytesRead = -1;
			while ((bytesRead = encryptedStream.read(buffer)) > 0)
				bos.write(buffer, 0, bytesRead);
			encryptedData = bos.toByteArray();
			//cryptKey = first 8 bytes of decoded strings[2] followed by first 8 bytes of decoded strings[1]
			byte[] cryptKey = new byte[16];
			// Each key string must yield at least 8 bytes in the default encoding, or arraycopy
			// throws and null is returned.
			System.arraycopy(decode(strings[2]).getBytes(), 0, cryptKey, 0, 8);
			System.arraycopy(decode(strings[1]).getBytes(), 0, cryptKey, 8, 8);
			return verifyAndDecrypt(cryptKey, encryptedData);
		}
		catch (Exception ex) 
		{
			// Any failure, whether I/O, key or verification, yields null instead of an exception.
			return null;
		}
	}
	private int charIndex = 0;
	public static int[] charTable = new int[20];
	static
	{
		charTable[0] = -1634024692;
		charTable[1] = -1603921775;
		charTable[2] = -416922874;
		charTable[3] = -1124728323;
		charTable[4] = 44888971;
		charTable[5] = 1239885379;
		charTable[6] = 1551035802;
		charTable[7] = -1709876110;
		charTable[8] = 1928174208;
		charTable[9] = 297175927;
		charTable[10] = 231477686;
		charTable[11] = -167641725;
		charTable[12] = -1928475631;
		charTable[13] = 104219573;
		charTable[14] = -1960747019;
		charTable[15] = -1232373953;
		charTable[16] = -1468959341;
		charTable[17] = -416922874;
		charTable[18] = 231477686;
		charTable[19] = 641926710;
	}
	//decodes one entry of the char table per frame
	private final void decodeChar()
	{
		if(charIndex < 20)
		{
			// At position 0 the XOR in decode does nothing, so each entry becomes its low 16 bits
			// minus one, e.g. 0x0041 becomes 64.
			charTable[charIndex] = (int)(decode(""+(char)charTable[charIndex]).charAt(0));
		}
		// Keeps counting past 20, but the guard stops any further writes.
		charIndex++;
	}
	public final void startGame() throws Exception
	{
		((GameMIDlet) midlet).restartGame();
	    ((GameMIDlet) midlet).resumeGame();
	}
	protected final void paint(Graphics graphics)
	{
		//clear screen
        graphics.setColor(0x000000);
        // Fills the whole canvas black before drawing the centered logo.
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0xffffff);
        //draw logo
        if(logo != null)
        {
        	graphics.drawImage(logo, getWidth()/2, getHeight()/2, Graphics.VCENTER | Graphics.HCENTER);
        }
	}
	/**
	 * Decrypts and verifies the data stored in the given input byte array.
	 * @param key the secret key (any length is allowed)
	 * @param data the encrypted data array
	 * @return the decrypted data
	 */
	private final byte[] verifyAndDecrypt(byte[] key, byte[] data)
	{
		//check minimum length and format version
		int dataLength = data.length;
		// 36 is the least possible length: an 8-byte header, then after decryption 4 size bytes, 4
		// marker bytes and a 20-byte hash.
		if(dataLength < 36 || data[0] != formatVersion)
		{
			throw new IllegalArgumentException();
		}
		resetDigest();
		// Hashes header bytes 1..7, then the key; the 20-byte digest becomes the RC4 key.
		updateDigest(data, 1, 7);
		updateDigest(key, 0, key.length);
		//decrypt data block with RC4 keyed by the digest of header and key
		initRc4(getDigest());
		byte[] decrypted = new byte[dataLength - 8];
		xorCopy(data, 8, decrypted, 0, dataLength - 8);
		//compute and check verification hash (last 20 bytes of decrypted data)
		resetDigest();
		updateDigest(data, 0, 8);
		// The check covers all 8 header bytes and the decrypted bytes except the last 20, since
		// dataLength - 8 - 20 = dataLength - 28.
		updateDigest(decrypted, 0, dataLength - 28);
		byte[] computedHash = getDigest();
		for(int i = 0; i < 20; i++)
		{
			if(computedHash[i] != decrypted[dataLength - 28 + i])
			{
				throw new IllegalArgumentException();
			}
		}
		//read length of original data (32-bit big endian)
		int originalSize = readInt(decrypted, 0);
		//read verification value
		int verifyValue = readInt(decrypted, 4);
		// originalSize must be at least dataLength - 36, or the copy below throws; any extra bytes
		// stay zero, and a negative size throws here.
		byte[] decodedBytes = new byte[originalSize];
		// The marker must be all ones, that is -1.
		if(verifyValue != 0xffffffff)
		{
			throw new IllegalArgumentException();
		}
		//return decrypted data
		System.arraycopy(decrypted, 8, decodedBytes, 0, dataLength - 36);
		return decodedBytes;
	}
	private static int readInt(byte[] buffer, int offset)
	{
		// Masks every byte, so the 32-bit value is assembled big-endian without sign extension.
		return (buffer[offset] & 0xFF) << 24 | ((buffer[offset + 1] & 0xFF) << 16) | ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
	}
	public static String decode(String encodedString) 
	{
		char currentChar, chars[];
		chars =new char[encodedString.length()];
		encodedString.getChars(0, encodedString.length(), chars, 0);
		for (int i = 0; i < chars.length; i++) 
		{
			// Subtracts 1, then XORs with the position, e.g. "bc" becomes "ac" because 'c' - 1 is
			// 'b', and 'b' ^ 1 is 'c'.
			currentChar = (char) (chars[i] - 0x01);
			chars[i] = (char) (currentChar ^ i);
		}
		return new String(chars);
	}
}
