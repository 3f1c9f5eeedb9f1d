/*
 * A drawable element with an optional image and text inside a box given by x, y, width and height.
 * layout positions the box through DrawUtil's alignment helpers. paint draws the image, then the
 * text, switching DrawUtil's shared font size for the text and restoring it afterwards.
 * insertSprites returns a new array with a gap opened (positive offset) or entries removed
 * (negative offset).
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite 
{
	public byte type;
	public short x, y, width, height;
	public String text;
	public int fontSize;
	public short outline;
	public byte alignment;
	public int textColor, backgroundColor;
	public Image image;
	public byte transform;
	public byte imageAnchor;
	public boolean visible;
	
	public Sprite(int type, Image img) 
	{
		text = null;
		fontSize = Font.SIZE_SMALL;
		outline = 495;
		alignment = Graphics.VCENTER | Graphics.HCENTER;
		textColor = 0xFFFFFFFF;
		backgroundColor = 0xFF000000;
		transform = 0;
		imageAnchor = Graphics.VCENTER | Graphics.HCENTER;
		visible = true;
		this.type = (byte) type;
		image = img;
	}
	
	public final void setSize(int width, int height) 
	{
		this.width = (short) width;
		this.height = (short) height;
	}
	public final void layout(int pivotX, int pivotY, int areaWidth, int areaHeight, int align) 
	{
		// Results are narrowed to short, so values outside -32768..32767 wrap.
		x = (short) DrawUtil.alignX(width, pivotX, areaWidth, align);
		y = (short) DrawUtil.alignY(height, pivotY, areaHeight, align);
	}
	public final void paint(Graphics g) 
	{
		if (visible) 
		{
			//draw image
			if (image != null) 
			{
				DrawUtil.drawAlignedImage(g, image, x, y, width, height, transform, imageAnchor);
			}
			if (text != null) 
			{
				// The font is shared through DrawUtil, so restoring it afterwards keeps other
				// drawing at the old size.
				int oldFontSize = DrawUtil.font.getSize();
				if (fontSize != oldFontSize) 
				{
					DrawUtil.setFontSize(fontSize);
				}
				DrawUtil.drawAlignedString(g, text, textColor, backgroundColor, x, y, width, height, outline, alignment);
				if (fontSize != oldFontSize) 
				{
					DrawUtil.setFontSize(oldFontSize);
				}
			}
		}
	}
	public static final Sprite[] insertSprites(Sprite[] sprites, int pos, int offset) 
	{
		int length = sprites.length;
		Sprite[] newSprites = new Sprite[length + offset];
		System.arraycopy(sprites, 0, newSprites, 0, pos);
		if (offset>0) 
		{
			int newStartPos = pos + offset;
			// Shifts entries from pos right by offset, leaving nulls in the gap, e.g. length 5,
			// pos 2, offset 2 moves old 2..4 to 4..6.
			System.arraycopy(sprites, pos, newSprites, newStartPos, length - pos);
		}
		else 
		{
			// Removes -offset entries starting at pos, e.g. length 5, pos 1, offset -2 copies old
			// 3..4 to 1..2; offset 0 also takes this branch and gives a plain copy.
			System.arraycopy(sprites, pos - offset, newSprites, pos, length + offset - pos);
		}
		return newSprites;
	}
}
