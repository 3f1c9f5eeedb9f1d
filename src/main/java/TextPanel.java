/*
 * Breaks a string into lines that fit a pixel width, with inline markup changing outline and
 * colours, and draws a window of those lines with an optional scroll bar. layout must run first:
 * it fills lines and tagSpans and derives the widths, heights and page size from the flags. paint
 * and updateScroll then read these and share scrollOffset. updateScroll returns true once reading
 * is done, in a way set by mode: 0 scrolls freely, 1 pages, 2 crawls upward.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
    public int mode;
    private int baseWidth;
    private int viewLimit;
    public String[] lines;
    public int wrapWidth;
    private int lineHeight;
   
	public int viewHeight;
	public int contentWidth;
	public int foreColor;
	public int backColor;
	public int borderColor;
	
	/**
	 * Bit 1 shrinks the width to the widest line, bit 2 shrinks the view to the text when it fits,
	 * bit 4 sizes the view to all the text and disables the scroll restart.
	 */
	public int flags;
    
    public int outline = 0;
    public int anchor = Graphics.TOP | Graphics.LEFT;
    public int fontSize = Font.SIZE_SMALL;

    /**
     * One entry per markup tag, in text order: line index, character offset in that line, then the
     * outline, foreground and background in effect after the tag.
     */
    private int[][] tagSpans;
    
    public int scrollSpeed = 1;
    /**
     * Frames the scroll keys have been held; after more than 5 they repeat every frame.
     */
    private int holdFrames = 0;
    /**
     * Pixel distance of the text above the view top; in mode 2 a negative value leaves that many
     * pixels blank above the first line.
     */
    private int scrollOffset;
    private int totalHeight;
    private int pageSize;

    public int savedOffset;
    public int savedPointer;
    
    public int trackColor = 0xFF666666;	
    public int thumbColor = 0xFFAAAAAA; 
    
    public static final int[] keyMasks = { 4100, 8448, 16400, 360544 };

    /**
     * Line up, line down, page up and page down in mode 0; mode 1 pages on keys[3], mode 2 pauses
     * on keys[0] and speeds up on keys[1].
     */
    public int[] keys = keyMasks;

    private boolean scrolling;
    
	public TextPanel(int mode, int width, int height, int foreColor, int backColor, int borderColor, int flags) {
		this.mode = mode;
		this.baseWidth = width;
		this.viewLimit = height;
		this.foreColor = foreColor;
		this.backColor = backColor;
		this.borderColor = borderColor;
		this.flags = flags;
		tagSpans = new int[0][0];
	}
	
	 public final void layout(String text) {
        int savedSize = DrawUtil.font.getSize();
        DrawUtil.setFontSize(fontSize);
        
        // Drops spans from an earlier layout, since tags are appended to tagSpans below.
        clearLayout();
                
        int currentOutline = outline;
        int currentFgColor = foreColor;
        int currentBgColor = backColor;
        lineHeight = DrawUtil.fontHeight + 2;
        
        Vector lineVector = new Vector();
        
        wrapWidth = baseWidth;
        scrolling = false;
        
        StringBuffer buffer = new StringBuffer();

        int textLen = text.length();
        for (int c = 0; c < textLen; c++) {
            if (text.charAt(c) == '\n' || text.charAt(c) == '|') {
                lineVector.addElement(buffer.toString());
                buffer.setLength(0);
            } else if (text.charAt(c) == '`') {
            	// Markup tag: `s<style> (outline: None, Shadow, All round, Cross), `c<rrggbb> (foreground) or `b<rrggbb> (background)
                int index = tagSpans.length;
                
                // Grows the span array by one; the offset stored is the tag's position within the
                // line being built.
                int[][] tmp = tagSpans;
                tagSpans = new int[index + 1][];
                System.arraycopy(tmp, 0, tagSpans, 0, index);
                tagSpans[index] = new int[5];
                tagSpans[index][0] = lineVector.size();
                tagSpans[index][1] = buffer.length();
                
                // A style tag takes three characters and a colour tag eight, so c skips past them;
                // any other letter leaves c on the backtick and the letter is kept as text.
                switch (text.charAt(c + 1)) {

                    case 's': {
                    switch (text.charAt(c + 2)) 
                    	{
                			case 'N': currentOutline = 0;     break;
                            case 'S': currentOutline = 256;   break;
                            case 'A': currentOutline = 495;   break;
                            case 'C': currentOutline = 170;   break;
                    	}                       
                    c += 2;
                    	break;
                    }

                    case 'c': {
                    	currentFgColor = 0xFF000000 | Integer.valueOf(text.substring(c + 2, c + 8), 16).intValue();
                        c += 7;
                        	break;
                    }

                    case 'b': {
                    	currentBgColor = 0xFF000000 | Integer.valueOf(text.substring(c + 2, c + 8), 16).intValue();
                        c += 7;
                        	break;
                    }
                }
                
                tagSpans[index][2] = currentOutline;
                tagSpans[index][3] = currentFgColor;
                tagSpans[index][4] = currentBgColor;
            } else {
                // Wraps per character, not per word: at wrapWidth 100, if "Hello worl" is 95 px
                // and adding "d" makes 102, "d" is removed, "Hello worl" is stored and c steps
                // back so "d" starts the next line.
                buffer.append(text.charAt(c));
                int s = DrawUtil.stringWidth(buffer.toString());
           	 if (s > wrapWidth) {
                    buffer.setLength(buffer.length() - 1);
                    c--;
                    lineVector.addElement(buffer.toString());
                    buffer.setLength(0);
                }
            }
            // Flushes the last partial line; after a wrap on the last character c is one less, so
            // the flush waits until that character is read again.
            if (c == textLen - 1) {
                lineVector.addElement(buffer.toString());
            }

            // In mode 0, once stored lines overflow viewLimit (or fill it with text left), layout
            // restarts from the first character with 5 px less width for the bar; scrolling keeps
            // this to once. With lineHeight 14 and viewLimit 100 the eighth line (112 px) triggers
            // it.
            if (mode == 0 && !scrolling) {
                if ((flags & 4) == 0) {
   					   int y = lineVector.size() * lineHeight;
                    if (y > viewLimit || (y == viewLimit && c < textLen - 1)) {
                        scrolling = true;
                        wrapWidth = baseWidth - 5;
                        lineVector.removeAllElements();
                        tagSpans = new int[0][0];
                        currentOutline = outline;
                        currentFgColor = foreColor;
                        currentBgColor = backColor;
                        c = -1;
                        buffer.setLength(0);
                    }
                }
            }
        }
        lines = new String[lineVector.size()];
        lineVector.copyInto(lines);
        totalHeight = lines.length * lineHeight;

        // Shrinks to the widest line, adding the 5-pixel bar column back when scrolling.
        if ((flags & 1) != 0) {
            wrapWidth = 0;

            for (int i = 0; i < lines.length; i++) {
                int w = DrawUtil.stringWidth(lines[i]);
           	 if (w > wrapWidth) {
                    wrapWidth = w;
                }
            }
            contentWidth = wrapWidth;
            
            if (scrolling)
            {
            	contentWidth = contentWidth + 5;
            }
        } else {
            contentWidth = baseWidth;
        }

        if ((flags & 4) != 0) {
            pageSize = viewHeight = totalHeight;
        } else {
            // Whole lines that fit: viewLimit 100 and lineHeight 14 give 7 * 14 = 98.
            pageSize = (viewLimit / lineHeight) * lineHeight;

            if ((flags & 2) != 0) {
                viewHeight = (totalHeight <= viewLimit) ? totalHeight : pageSize;
            } else {
                viewHeight = viewLimit;
            }
        }

        // Mode 2 starts with the text just below the view so it crawls in from the bottom.
        scrollOffset = (mode == 2) ? -viewHeight : 0;
        DrawUtil.setFontSize(savedSize);
    }
	 
    private void clearLayout() {
    	if (lines!= null)
    	{
    	tagSpans = new int[0][0];

    	lines = null;    		
    	}
    }
	
	 public final void paint(Graphics g, int x, int y) {         
		 
		 // Fills the whole box, bar column included, then clips text to wrapWidth; the caller's
		 // clip is saved and put back after the text.
		 DrawUtil.fillRect(g, x, y, contentWidth, viewHeight, borderColor);

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, wrapWidth, viewHeight);

        int startLine = 0;
        int yOffset = 0;
        int endY = viewHeight;

        if (mode == 2 && scrollOffset < 0) {
            yOffset = -scrollOffset;
        } else {
            startLine = scrollOffset / lineHeight;
            yOffset = -scrollOffset % lineHeight;
        }

        // Mode 1 draws no line starting at or below pageSize.
        if (mode == 1) endY = pageSize;

        int currentOutline = outline;
        int currentFgColor = foreColor;
        int currentBgColor = backColor;
        
        
        int savedSize = DrawUtil.font.getSize();
        DrawUtil.setFontSize(fontSize);        
        
        // Takes the style left by the last tag on a line above startLine and points currentTag at
        // the first later span; with no such tag it becomes 0 and the defaults hold.
        int currentTag = tagSpans.length;
        
        while (--currentTag >= 0) {
            if (tagSpans[currentTag][0] < startLine) {
                currentOutline = tagSpans[currentTag][2];
                currentFgColor = tagSpans[currentTag][3];
                currentBgColor = tagSpans[currentTag][4];

                break;
            }
        }
        currentTag++;

        for (int currentLine = startLine; currentLine < lines.length && yOffset < endY; currentLine++, yOffset += lineHeight) {
            int startX = 0;
            int endX = x;

            // Each span on this line ends a segment drawn in the previous style, then sets the
            // style for what follows; the style carries into later lines.
            for (int currentSpan = currentTag; currentSpan < tagSpans.length; currentSpan++) {
                if (tagSpans[currentSpan][0] == currentLine) {
                    String segment = lines[currentLine].substring(startX, tagSpans[currentSpan][1]);
                    startX = tagSpans[currentSpan][1];
                    currentTag = currentSpan;
                    
                    DrawUtil.drawAlignedString(
                    		g, 
                    		segment, 
                    		currentFgColor, 
                    		currentBgColor, 
                    		endX, 
                    		y + yOffset, 
                    		wrapWidth, 
                    		DrawUtil.fontHeight, 
                    		currentOutline, 
                    		anchor);
                    
                    endX += DrawUtil.stringWidth(segment);
                    currentOutline = tagSpans[currentSpan][2];
                    currentFgColor = tagSpans[currentSpan][3];
                    currentBgColor = tagSpans[currentSpan][4];
                }
            }

            DrawUtil.drawAlignedString(g, lines[currentLine].substring(startX, lines[currentLine].length()), currentFgColor, currentBgColor, endX, y + yOffset, wrapWidth, DrawUtil.fontHeight, currentOutline, anchor);
        }

        DrawUtil.setFontSize(savedSize);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        
		   // The bar sits in the rightmost 5 px: boxes at top and bottom, a track between them,
		   // and a three-pixel mark in each box.
		   if (scrolling) 
		   {
		       int ls = x + contentWidth - 5;
		       int ts = y + 5 - 1; 
		       int hs = viewHeight - 8; 
		       
		       DrawUtil.drawFrame(g, ls, y, 5, 5, 1, trackColor);

		       DrawUtil.drawFrame(g, ls, y + viewHeight - 5, 5, 5, 1, trackColor);

		       DrawUtil.drawFrame(g, ls, ts, 5, hs, 1, trackColor);

		       // With hs 90, viewHeight 98 and totalHeight 196, h = 88 * 98 / 196 = 44, and at
		       // offset 49 ty = 44 * 49 / 98 + 1 = 23.
		       int h = (hs - 2) * viewHeight / totalHeight;				
		       if (h < 1) 
		       {
		           h = 1;
		       }
		       int ty = (hs - 2 - h) * scrollOffset / (totalHeight - viewHeight) + 1; 
		      
		       DrawUtil.fillRect(g, ls + 2, y + 1,               1, 1, thumbColor); 
		       DrawUtil.fillRect(g, ls + 1, y + 2,               1, 1, thumbColor); 
		       DrawUtil.fillRect(g, ls + 3, y + 2,               1, 1, thumbColor); 
		      
		       DrawUtil.fillRect(g, ls + 2, y + viewHeight - 2,  1, 1, thumbColor); 
		       DrawUtil.fillRect(g, ls + 1, y + viewHeight - 3,  1, 1, thumbColor); 
		       DrawUtil.fillRect(g, ls + 3, y + viewHeight - 3,  1, 1, thumbColor); 
		      
		       DrawUtil.fillRect(g, ls + 1, ts + ty,         3, h, thumbColor);
		   }
		}
		
		public final void paintAt(Graphics g, int x, int y, int width, int height, int alignment) {
        paint(g, DrawUtil.alignX(contentWidth, x, width, alignment),   DrawUtil.alignY(viewHeight, y, height, alignment));
    }

	public final boolean updateScroll() {
        // Returns true when reading is done; an unlaid or empty panel counts as done at once.
        if (lines == null || lines.length == 0) return true;

        switch (mode) {
            case 0: {
                // Dragging: the press stores the pointer and offset, and while held the text
                // follows the pointer, so dragging up 20 px scrolls 20 px down.
                if (GameCore.isKeyPressed(134217728)) {
                    savedPointer = GameCore.touchY;
                    savedOffset = scrollOffset;
                } else if (GameCore.isKeyHeld(134217728))
                    scrollOffset = savedOffset + savedPointer - GameCore.touchY;

                // Only one of the four actions runs per frame; a press acts at once, a hold
                // repeats once holdFrames passes 5.
                if ((holdFrames > 5 && GameCore.isKeyHeld(keys[0])) || (GameCore.isKeyPressed(keys[0]))) {
                    scrollOffset -= lineHeight;
                }  else if ((holdFrames > 5 && GameCore.isKeyHeld(keys[1])) || (GameCore.isKeyPressed(keys[1]))) {
                    scrollOffset += lineHeight;
                }  else if ((holdFrames > 5 && GameCore.isKeyHeld(keys[2])) || (GameCore.isKeyPressed(keys[2]))) {
                    scrollOffset -= pageSize;
                }  else if ((holdFrames > 5 && GameCore.isKeyHeld(keys[3])) || (GameCore.isKeyPressed(keys[3]))) {
                    // Page down at the bottom ends reading instead of moving.
                    if (scrollOffset >= totalHeight - viewHeight) return true;
                    scrollOffset += pageSize;
                }

                holdFrames = (GameCore.isKeyHeld(keys[0] | keys[1] | keys[2] | keys[3])) ? (holdFrames + 1) : 0;

                // The upper clamp runs first so text shorter than the view ends at 0; totalHeight
                // 196 and viewHeight 98 allow offsets 0..98.
                if (scrollOffset + viewHeight > totalHeight) {
                    scrollOffset = totalHeight - viewHeight;
                }
                if (scrollOffset < 0) scrollOffset = 0;

                break;
            }

            case 1: {
                if (GameCore.isKeyPressed(keys[3] | 134217728)) {
                    if (scrollOffset + pageSize >= totalHeight) return true;
                    scrollOffset += pageSize;
                }
                break;
            }

            case 2: {
                // Holding keys[0] or the drag mask pauses the crawl; keys[1] moves 4 times as
                // fast, 4 px per frame at speed 1.
                if (!GameCore.isKeyHeld(keys[0] | 134217728)) {
                    if (GameCore.isKeyHeld(keys[1])) scrollOffset += (scrollSpeed << 2);
                    else scrollOffset += scrollSpeed;
                }

                // Once the last line has scrolled off the top, the offset is reset for another
                // pass and true is returned.
                if (scrollOffset >= totalHeight) {
                    scrollOffset = -viewHeight;
                    return true;
                }
                break;
            }
        }

        return false;
    }
}
