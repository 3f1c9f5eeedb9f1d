/*
 * Static helpers for a MIDP application: translucent fills and frames, transformed and anchored
 * images, tiled nine-patch borders, wavy image strips, and outlined or glyph-image text. It also
 * covers UTF-8 decoding, a resource bundle stored with shifted bytes, record-store saves, and bit,
 * range and array arithmetic. Anchored drawing works in two steps: alignX and alignY turn a box
 * and an anchor into a top-left point, then a plain draw call renders there. Shared state ties
 * calls together: font and fontHeight drive string sizing, midlet must be set before any resource
 * is read, and imageBundle, filled by loadImageBundle, serves later lookups by index. Every method
 * first compares guard18 or guard19 with an entry of SplashScreen.charTable and returns with no
 * effect on a mismatch.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class DrawUtil {

    /**
     * Used only as the class whose getResourceAsStream opens bundle and resource files, so it must
     * be assigned before loadImageBundle, readResource or readBundleEntry run.
     */
    public static MIDlet         midlet;
    /**
     * Current text font; setFontSize replaces it and refreshes fontHeight, which drawAlignedString
     * uses for vertical alignment, so the two must change together.
     */
    public static Font           font;
    public static int            fontHeight;
    /**
     * Decoded entries of the last bundle read by loadImageBundle, indexed by entry number for
     * imageFromBundle, bundleEntry and imageOrDefault; null after clearImageBundle or a failed
     * count read.
     */
    public static byte[][]       imageBundle;
    public static Random         random;
    public static int            frameCount;
    public static int            loadProgress;

    /**
     * On a guard mismatch a draw call does nothing and a query returns 0, null or false, which a
     * caller cannot tell apart from a real result.
     */
    public static int            guard18  = 0x11B5;
    public static int            guard19  = 0x0635;

    public static final void fillRect(Graphics g, int x, int y, int w, int h,
            int color) {
        if (guard19 != SplashScreen.charTable[19])
            return;
        // Fully opaque colours go straight to fillRect; an alpha of zero matches neither branch,
        // so a fully transparent colour draws nothing.
        if ((color & 0xff000000) == 0xff000000) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        } else if ((color & 0xff000000) != 0) {
            // Builds one row of w copies of the ARGB colour by doubling the filled prefix on each
            // pass: for w = 5 the passes copy 1, 2, then 1 element, filling 2, 4 and 5 slots. w
            // must be at least 1 or line[0] fails.
            int[] line = new int[w];
            line[0] = color;
            for (int i = 1; i < line.length; i += i) {
                System.arraycopy(line, 0, line, i, 
                        (i + i <= line.length) ? i : line.length - i);
            }
            try {
                // A scanlength of 0 makes drawRGB read the same row for all h rows with alpha
                // blending; if the implementation throws, the loop below draws the rows one by one
                // with scanlength w instead.
                g.drawRGB(line, 0, 0, x, y, w, h, true);
            } catch (RuntimeException e) {
                while (--h >= 0)
                    g.drawRGB(line, 0, w, x, y + h, w, 1, true);
            }
        }
    }

    public static final void drawFrame(Graphics g, int x, int y, int w, int h,
            int lineWidth, int color) {
        if (guard19 != SplashScreen.charTable[19])
            return;
        // The four strips go round like a pinwheel (top, right, bottom, left), each shorter by
        // lineWidth, so no corner pixel is filled twice and translucent colours blend evenly; for
        // w = 10 and lineWidth = 2 the top strip covers x to x+7.
        fillRect(g, x, y, w - lineWidth, lineWidth, color);
        fillRect(g, x + w - lineWidth, y, lineWidth, h - lineWidth, color);
        fillRect(g, x + lineWidth, y + h - lineWidth, w - lineWidth, lineWidth,
                color);
        fillRect(g, x, y + lineWidth, lineWidth, h - lineWidth, color);
    }

    public static final void drawImageRegion(Graphics g, Image image, int sx,
            int sy, int sw, int sh, int x, int y) {
        if (guard19 != SplashScreen.charTable[19])
            return;
        // drawRegion throws IllegalArgumentException when the source region lies outside the
        // image; such a call is skipped silently, so callers may pass regions that run past the
        // edge.
        try {
            g.drawRegion(image, sx, sy, sw, sh, Sprite.TRANS_NONE, x, y,
                    Graphics.TOP | Graphics.LEFT);
        } catch (IllegalArgumentException e) {
        }
    }

    public static final void drawImageTransform(Graphics g, Image image, int x,
            int y, int transform) {
        if (guard18 != SplashScreen.charTable[18])
            return;
        if (transform == Sprite.TRANS_NONE)
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        else
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawAlignedImage(Graphics g, Image image, int x, int y,
            int w, int h, int transform, int anchor) {
        if (guard19 != SplashScreen.charTable[19])
            return;
        final int width, height;
        // transforms 4 and above swap width and height
        if (transform < 4) {
            width = image.getWidth();
            height = image.getHeight();
        } else {
            width = image.getHeight();
            height = image.getWidth();
        }
        // Alignment uses the on-screen size after the transform, so a 10x20 image drawn with
        // TRANS_ROT90 and a RIGHT anchor is placed as 20 wide: x becomes x + w - 20.
        x = alignX(width, x, w, anchor);
        y = alignY(height, y, h, anchor);
        drawImageTransform(g, image, x, y, transform);
    }

    private static void tileRegion(Graphics g, Image image, int x, int y, int w,
            int h, int transform) {
        if (guard18 != SplashScreen.charTable[18])
            return;
        final int width, height;
        if (transform < 4) {
            width = image.getWidth();
            height = image.getHeight();
        } else {
            width = image.getHeight();
            height = image.getWidth();
        }
        // Ceiling division gives enough tiles to cover the area: for w = 50 and a 16-pixel tile,
        // tilesX = (50 + 15) / 16 = 4, covering 64 pixels, and the clip trims the last tile to the
        // 50.
        final int tilesX = (w + width - 1) / width;
        final int tilesY = (h + height - 1) / height;
        // The caller's clip is saved because clipRect only narrows it; it is restored at the end
        // so later drawing is not confined to this region.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        final int initX = x;
        for (int ty = 0; ty < tilesY; ++ty) {
            x = initX;
            for (int tx = 0; tx < tilesX; ++tx) {
                drawImageTransform(g, image, x, y, transform);
                x += width;
            }
            y += height;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static final void drawWaveStrip(Graphics g, Image image, int x,
            int y, int w, int amplitude, int period, int start) {
        if (guard19 != SplashScreen.charTable[19])
            return;
        // Source column sx centres a w-wide strip within the image, and the destination adds sx so
        // unshifted rows land where the full image would.
        final int sx = (image.getWidth() - w) >> 1;
        for (int i = 0; i < image.getHeight(); ++i) {
            // Each image row is drawn as a 1-pixel slice with its own horizontal offset; period is
            // the number of rows per full 360-degree wave and start shifts the phase, so with
            // period 20 the row start + 5 gets angle 90.
            final int ang = (i - start) * 360 / period;
            final int delta = amplitude * FixedMath.sin(ang << 8) >> 8;
            drawImageRegion(g, image, sx, i, w, 1, x + sx + delta, y + i);
        }
    }

    public static final void drawNinePatch(Graphics g, Image corner,
            Image line, int x, int y, int w, int h) {
        if (guard19 != SplashScreen.charTable[19])
            return;
        // Each corner reuses the same image, mirrored or rotated so its outer edge faces out, and
        // anchored to its own corner of the w by h box.
        drawAlignedImage(g, corner, x, y, w, h, Sprite.TRANS_NONE, Graphics.TOP
                | Graphics.LEFT);
        drawAlignedImage(g, corner, x, y, w, h, Sprite.TRANS_MIRROR,
                Graphics.TOP | Graphics.RIGHT);
        drawAlignedImage(g, corner, x, y, w, h, Sprite.TRANS_MIRROR_ROT180, Graphics.BOTTOM
                | Graphics.LEFT);
        drawAlignedImage(g, corner, x, y, w, h, Sprite.TRANS_ROT180,
                Graphics.BOTTOM | Graphics.RIGHT);
        // Edge strips fill the gaps between corners, sw = w - 2*cw wide along the top and bottom
        // and sh = h - 2*ch tall on the sides; for w = 100 and an 8-pixel corner the top edge
        // spans x+8 to x+91. The centre is left unpainted.
        final int cw = corner.getWidth(), ch = corner.getHeight();
        final int sx = x + cw;
        final int sw = w - (cw << 1);
        final int sy = y + ch;
        final int sh = h - (ch << 1);
        final int lh = line.getHeight();
        tileRegion(g, line, sx, y, sw, lh, Sprite.TRANS_NONE);
        tileRegion(g, line, sx, y + h - lh, sw, lh, Sprite.TRANS_MIRROR_ROT180);
        // Side edges rotate the line image by 90 degrees, so its height lh becomes the strip
        // width.
        tileRegion(g, line, x, sy, lh, sh, Sprite.TRANS_ROT270);
        tileRegion(g, line, x + w - lh, sy, lh, sh, Sprite.TRANS_ROT90);
    }

    public static final void setFontSize(int size) {

        if (guard19 != SplashScreen.charTable[19])
            return;
        // The font is rebuilt only when the size differs, keeping face and style, so repeated
        // calls with the same size cost nothing.
        if (font.getSize() != size) {
            font = Font.getFont(font.getFace(), font.getStyle(), size);
            fontHeight = font.getHeight();
        }
    }
    
    public static final int stringWidth(String s) {
        if (guard18 != SplashScreen.charTable[18])
            return 0;
        return font.stringWidth(s);
    }

    private static void drawOutlinedString(Graphics g, String s, int x, int y,
            int color, int outlineColor, int outline) {
        if (guard18 != SplashScreen.charTable[18])
            return;
        g.setFont(font);
        // Bits are taken row by row from the top-left neighbour: bit 0 is (x-1, y-1), bit 4 the
        // centre and bit 8 (x+1, y+1), so 0x1EF outlines all eight neighbours and 0 skips the
        // outline pass.
        if (outline != 0) {
            g.setColor(outlineColor);
            // each bit of outline selects one of the 3x3 neighbour offsets
            for (int i = y - 1; i <= y + 1; ++i) {
                for (int j = x - 1; j <= x + 1; ++j) {
                    if ((outline & 1) != 0)
                        g.drawString(s, j, i, Graphics.TOP | Graphics.LEFT);
                    outline >>= 1;
                }
            }
        }
        // The main text is drawn last so it sits on top of the outline copies.
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawAlignedString(Graphics g, String s,
            int color, int outlineColor, int x, int y, int w,
            int h, int outline, int anchor) {
        if (guard18 != SplashScreen.charTable[18])
            return;
        // Horizontal alignment uses the string's pixel width in the current font, and vertical
        // alignment uses fontHeight.
        drawOutlinedString(g, s, alignX(stringWidth(s), x, w, anchor),
                alignY(fontHeight, y, h, anchor), color, outlineColor, outline);
    }

    private static void drawGlyphString(Graphics g, ImageList list, char base,
            int gap, String s, int x, int y, int transform) {
        if (guard18 != SplashScreen.charTable[18])
            return;
        for (int i = 0, offset = 0; i < s.length(); ++i) {
            // Each character picks image index char minus base, so with base '0' the string "42"
            // draws images 4 and 2; each glyph advances by its own width plus gap.
            final int imageIndex = s.charAt(i) - base;
            list.drawImage(g, imageIndex, x + offset, y, transform);
            offset += list.imageWidth(imageIndex) + gap;
        }
    }

    public static final void drawAlignedGlyphString(Graphics g, ImageList list,
            char base, int gap, String s, int x, int y,
            int w, int h, int anchor, int transform) {
        if (guard19 != SplashScreen.charTable[19])
            return;
        // The width used for alignment counts every glyph as wide as image 0: with width 8, gap 1
        // and three characters it is 9 * 3 - 1 = 26, while drawGlyphString advances by each
        // glyph's own width.
        drawGlyphString(g, list, base, gap, s,
                alignX((list.imageWidth(0) + gap) * s.length() - gap, x, 
                        w, anchor),
                alignY(list.imageHeight(0), y, h, anchor), transform);
    }

    public static final String decodeUtf8(byte[] array) {
        if (guard19 != SplashScreen.charTable[19])
            return null;
        StringBuffer sb = new StringBuffer();
        // Decodes one-, two- and three-byte sequences. Lead bytes 0xC0 to 0xDF take one
        // continuation byte and any other byte of 0x80 or more takes two, so input must hold
        // complete sequences or the reads run past the array end. Example: 0xC3 0xA9 gives (0x03
        // << 6) | 0x29 = 0xE9.
        for (int i = 0; i < array.length;) {
            final int c = array[i++] & 0xff;
            if (c < 0x80) {
                sb.append((char) c);
            } else if (c > 0xbf && c < 0xe0) {
                sb.append((char) (((c & 0x1F) << 6) | (array[i++] & 0x3F)));
            } else {
                sb.append((char) (((c & 0x0F) << 12)
                        | ((array[i++] & 0x3F) << 6) | (array[i++] & 0x3F)));
            }
        }
        return sb.toString();
    }

    public static final String[] splitBytes(byte[] array, char separator) {
        if (guard19 != SplashScreen.charTable[19])
            return null;
        return splitString(decodeUtf8(array), separator);
    }

    private static String[] splitString(String line, char separator) {
        if (guard19 != SplashScreen.charTable[19])
            return null;
        Vector list = new Vector();
        // Each pass takes the text from last up to the next separator or the end. Consecutive
        // separators give empty strings, a trailing separator adds a final empty string ("a,b,"
        // gives "a", "b", ""), and an empty line gives an empty array.
        for (int last = 0, next = 0; next < line.length(); last = next + 1) {
            if ((next = line.indexOf(separator, last)) == -1)
                next = line.length();
            list.addElement(line.substring(last, next));
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    public static final Image createBlankImage(int w, int h) {
        if (guard18 != SplashScreen.charTable[18])
            return null;
        return Image.createImage(w, h);
    }

    public static final byte[][] loadImageBundle(String file) {
        if (guard18 != SplashScreen.charTable[18])
            return null;
        try {
            // imageBundle is cleared first so a failure reading the count leaves it null; a
            // failure later returns the array with the unread entries still null.
            imageBundle = null;
            InputStream in = midlet.getClass().getResourceAsStream(file);
            DataInputStream din = new DataInputStream(in);
            // The layout is a big-endian short entry count, then for each entry a short length
            // followed by that many bytes.
            imageBundle = new byte[din.readShort()][];
            // entry bytes are stored shifted by (count * 2 + 1)
            final int delta = (imageBundle.length << 1) + 1;
            for (int i = 0; i < imageBundle.length; ++i) {
                imageBundle[i] = new byte[din.readShort()];
                din.readFully(imageBundle[i]);
                // Byte subtraction wraps, undoing the shift; with 10 entries delta is 21, so a
                // stored byte 0x15 becomes 0.
                for (int j = imageBundle[i].length - 1; j >= 0; --j)
                    imageBundle[i][j] -= delta;
            }
            in.close();
        } catch (IOException e) {
        }
        return imageBundle;
    }

    public static final void clearImageBundle() {
        if (guard18 != SplashScreen.charTable[18])
            return;
        imageBundle = null;
    }

    public static final Image loadImage(String name) {
        if (guard19 != SplashScreen.charTable[19])
            return null;
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    public static final Image imageFromBundle(int index) {
        if (guard18 != SplashScreen.charTable[18])
            return null;
        // Decodes the entry on every call; loadImageBundle must have run, and index must be below
        // the entry count.
        return createImageFromBytes(imageBundle[index]);
    }

    public static final Image loadBundleEntryImage(String file, int index) {
        if (guard19 != SplashScreen.charTable[19])
            return null;
        return createImageFromBytes(readBundleEntry(file, index));
    }

    private static Image createImageFromBytes(byte[] data) {
        if (guard19 != SplashScreen.charTable[19])
            return null;
        return Image.createImage(data, 0, data.length);
    }

    public static final Image imageOrDefault(Image[] array, int index) {
        if (guard19 != SplashScreen.charTable[19])
            return null;
        // A null slot falls back to decoding the same index from imageBundle, but the result is
        // not stored back, so the next call decodes it again.
        return (array[index] == null) ? imageFromBundle(index) : array[index];
    }

    public static final byte[] readResource(String file) {
        if (guard18 != SplashScreen.charTable[18])
            return null;
        byte[] array = null;
        try {
            int size = 0;
            InputStream in = midlet.getClass().getResourceAsStream(file);
            // The length is found by reading the resource once byte by byte, then the stream is
            // reopened and read in full into an array of exactly that size. Any exception yields
            // null, or the allocated array if it came during the second read.
            while (in.read() != -1)
                ++size;
            in.close();
            array = new byte[size];
            in = midlet.getClass().getResourceAsStream(file);
            DataInputStream din = new DataInputStream(in);
            din.readFully(array);
            in.close();
        } catch (Exception e) {
        }
        return array;
    }

    public static final byte[] bundleEntry(int index) {
        if (guard18 != SplashScreen.charTable[18])
            return null;
        return imageBundle[index];
    }

    public static final byte[] readBundleEntry(String file, int index) {
        if (guard19 != SplashScreen.charTable[19])
            return null;
        byte[] array = null;
        try {
            InputStream in = midlet.getClass().getResourceAsStream(file);
            DataInputStream din = new DataInputStream(in);
            final int count = din.readShort();
            // Entries before index are skipped by their length prefix, and the shift delta comes
            // from the total count as in loadImageBundle, so the result equals imageBundle[index]
            // from a full load. A failure before the length is read returns null.
            for (int i = 0; i < index && i < count; ++i) {
                int len = din.readShort();
                din.skipBytes(len);
            }
            final int len = din.readShort();
            array = new byte[len];
            din.readFully(array);
            final int delta = (count << 1) + 1;
            for (int j = len - 1; j >= 0; --j)
                array[j] -= delta;
            in.close();
        } catch (Exception e) {
        }
        return array;
    }

    public static final byte[] readRecord(int index) {
        if (guard19 != SplashScreen.charTable[19])
            return null;
        byte[] array = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("EvilCastle3_S700_", true);
            // Record IDs start at 1, so index 0 is record 1; the mapping relies on contiguous IDs,
            // which writeRecord keeps by padding. Returns null when the record does not exist yet
            // or the store cannot be opened.
            if (rs.getNumRecords() > index)
                array = rs.getRecord(index + 1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return array;
    }

    public static final void writeRecord(int index, byte[] array) {
        if (guard19 != SplashScreen.charTable[19])
            return;
        try {
            RecordStore rs = RecordStore.openRecordStore("EvilCastle3_S700_", true);
            final int count = rs.getNumRecords();
            // Empty records are appended until record index + 1 exists: with 1 record stored and
            // index 3, IDs 2, 3 and 4 are added and record 4 is then overwritten. Errors are
            // ignored, so a failed write is silent.
            if (index >= count) {
                byte[] empty = new byte[0];
                for (int i = count; i <= index; ++i)
                    rs.addRecord(empty, 0, 0);
            }
            rs.setRecord(index + 1, array, 0, array.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final int clamp(int x, int min, int max) {
        if (guard19 != SplashScreen.charTable[19])
            return 0;
        // If min is greater than max, values below min return min, so min takes priority.
        return (x < min) ? min : ((x > max) ? max : x);
    }

    public static final int divideRoundToZero(int x, int y) {
        if (guard19 != SplashScreen.charTable[19])
            return 0;
        // For negative x and positive y it subtracts y - 1 before Java's truncating division,
        // giving floor division: x = -1, y = 4 gives (-1 + 1 - 4) / 4 = -1, and x = -4 gives -7 /
        // 4 = -1. Non-negative x divides normally.
        return (x + (x < 0 ? 1 - y : 0)) / y;
    }

    public static final boolean isInsideRect(int x, int y, int x1, int y1,
            int x2, int y2) {
        if (guard19 != SplashScreen.charTable[19])
            return false;
        // Both corners are inclusive.
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }

    public static final boolean isInsideRectSize(int x, int y, int rx, int ry,
            int rw, int rh) {
        if (guard19 != SplashScreen.charTable[19])
            return false;
        // Width and height become an inclusive far corner: rx = 10, rw = 5 accepts x from 10 to
        // 14, and a zero size accepts nothing.
        return isInsideRect(x, y, rx, ry, rx + rw - 1, ry + rh - 1);
    }

    public static final int[] alignRect(int x, int y, int w, int h, int px,
            int py, int transform, boolean inverse) {
        if (guard18 != SplashScreen.charTable[18])
            return null;
        // With inverse set, the rectangle is reflected around pivot pixel (px, py): 2px + 1 - x -
        // w maps the span x to x+w-1 onto its mirror, so px = 10, x = 12, w = 3 (columns 12 to 14)
        // becomes x = 6 (columns 6 to 8). Rotation cases exchange the x and y offsets from the
        // pivot, using the already swapped w and h.
        if (inverse) {
            if (transform >= 4) {
                final int temp = w;
                w = h;
                h = temp;
            }
            switch (transform) {
            case Sprite.TRANS_NONE:
                break;
            case Sprite.TRANS_MIRROR_ROT180:
                y = (py << 1) + 1 - y - h;
                break;
            case Sprite.TRANS_MIRROR:
                x = (px << 1) + 1 - x - w;
                break;
            case Sprite.TRANS_ROT180:
                x = (px << 1) + 1 - x - w;
                y = (py << 1) + 1 - y - h;
                break;
            case Sprite.TRANS_MIRROR_ROT270: {
                final int temp = x;
                x = y - py + px;
                y = temp - px + py;
                break;
            }
            case Sprite.TRANS_ROT90: {
                final int temp = x;
                x = px + py + 1 - y - w;
                y = temp - px + py;
                break;
            }
            case Sprite.TRANS_ROT270: {
                final int temp = x;
                x = y - py + px;
                y = py + px + 1 - temp - h;
                break;
            }
            case Sprite.TRANS_MIRROR_ROT90: {
                final int temp = x;
                x = px + py + 1 - y - w;
                y = py + px + 1 - temp - h;
                break;
            }
            }
        } else {
            // offset of the rectangle's centre from the pivot
            final int dx = x + (w >> 1) - px;
            final int dy = y + (h >> 1) - py;
            if (transform >= 4) {
                final int temp = w;
                w = h;
                h = temp;
            }
            // Each case maps the centre offset (dx, dy) through the transform and re-centres the
            // swapped size on it; ROT90 sends it to (-dy, dx). Example: x = 12, w = 4, px = 10
            // gives dx = 4, and TRANS_MIRROR yields x = 10 - 4 - 2 = 4.
            switch (transform) {
            case Sprite.TRANS_NONE:
                break;
            case Sprite.TRANS_MIRROR_ROT180:
                y = py - dy - (h >> 1);
                break;
            case Sprite.TRANS_MIRROR:
                x = px - dx - (w >> 1);
                break;
            case Sprite.TRANS_ROT180:
                x = px - dx - (w >> 1);
                y = py - dy - (h >> 1);
                break;
            case Sprite.TRANS_MIRROR_ROT270:
                x = px + dy - (w >> 1);
                y = py + dx - (h >> 1);
                break;
            case Sprite.TRANS_ROT90:
                x = px - dy - (w >> 1);
                y = py + dx - (h >> 1);
                break;
            case Sprite.TRANS_ROT270:
                x = px + dy - (w >> 1);
                y = py - dx - (h >> 1);
                break;
            case Sprite.TRANS_MIRROR_ROT90:
                x = px - dy - (w >> 1);
                y = py - dx - (h >> 1);
                break;
            }
        }
        // Returns x, y, width and height in that order, with width and height already swapped for
        // transforms 4 and above.
        int[] result = new int[4];
        result[0] = x;
        result[1] = y;
        result[2] = w;
        result[3] = h;
        return result;
    }

    public static final byte[] resizeBytes(byte[] array, int start, int delta) {
        if (guard19 != SplashScreen.charTable[19])
            return null;
        // A positive delta opens delta zero slots at start and a negative one removes -delta
        // elements from start: [a, b, c] with start 1, delta 2 gives [a, 0, 0, b, c], and [a, b,
        // c, d] with start 1, delta -2 gives [a, d]. start must lie within the array and a removal
        // must not pass its end.
        byte[] result = new byte[array.length + delta];
        System.arraycopy(array, 0, result, 0, start);
        if (delta > 0)
            System.arraycopy(array, start, result, start + delta, array.length
                    - start);
        else
            System.arraycopy(array, start - delta, result, start, array.length
                    + delta - start);
        return result;
    }

    public static final int[] resizeInts(int[] array, int start, int delta) {
        if (guard18 != SplashScreen.charTable[18])
            return null;
        // Same insert or remove rule as resizeBytes, applied to ints.
        int[] result = new int[array.length + delta];
        System.arraycopy(array, 0, result, 0, start);
        if (delta > 0)
            System.arraycopy(array, start, result, start + delta, array.length
                    - start);
        else
            System.arraycopy(array, start - delta, result, start, array.length
                    + delta - start);
        return result;
    }

    public static final short[][] resizeShortArrays(short[][] array, int start,
            int delta) {
        if (guard18 != SplashScreen.charTable[18])
            return null;
        // Same rule as resizeBytes; inserted slots are null rows, and kept rows are the same array
        // objects as in the old array.
        short[][] result = new short[array.length + delta][];
        System.arraycopy(array, 0, result, 0, start);
        if (delta > 0)
            System.arraycopy(array, start, result, start + delta, array.length
                    - start);
        else
            System.arraycopy(array, start - delta, result, start, array.length
                    + delta - start);
        return result;
    }

    /**
     * Read a 2-byte, big-endian integer from a byte array.
     * 
     * @param array the array to read from
     * @param index the index to read from
     * @return the integer value
     */
    public static final short readShortBE(byte[] array, int index) {
        if (guard19 != SplashScreen.charTable[19])
            return 0;
        // The short cast sign-extends, so bytes 0xFF 0xFE read as -2.
        return (short) ((array[index + 1] & 0x00ff) | ((array[index] << 8) & 0xff00));
    }

    public static final void writeShortBE(byte[] array, int index, int value) {
        if (guard19 != SplashScreen.charTable[19])
            return;
        // Only the low 16 bits of value are stored: 0x12345 writes 0x23 then 0x45.
        array[index] = (byte) ((value >> 8) & 0xff);
        array[index + 1] = (byte) (value & 0xff);
    }

    public static final int readIntBE(byte[] array, int index) {
        if (guard18 != SplashScreen.charTable[18])
            return 0;
        // The masks are needed because bytes sign-extend when promoted; without them a byte 0x80
        // at index + 3 would set every high bit.
        return (array[index + 3] & 0x000000ff)
                | ((array[index + 2] << 8) & 0x0000ff00)
                | ((array[index + 1] << 16) & 0x00ff0000)
                | ((array[index] << 24) & 0xff000000);
    }

    /**
     * Test whether a value has any of the given flag bits set.
     * 
     * @param x     the value to test
     * @param flag  the bits to test
     * @return true if any of the specified bits in the value is set, false otherwise
     */
    public static final boolean hasFlag(int x, int flag) {
        if (guard18 != SplashScreen.charTable[18])
            return false;
        return (x & flag) != 0;
    }

    /**
     * Set a flag bit in a given value. Note: this method does not modify the
     * original value.
     * 
     * @param x     the original value
     * @param set   <code>true</code> if the bits are to be set, or
     *              <code>false</code> if they are to be cleared.
     * @param flag  the bits to modify
     * @return  a new value with specified bits set or cleared
     */
    public static final int setFlag(int x, boolean set, int flag) {
        if (guard18 != SplashScreen.charTable[18])
            return 0;
        return set ? (x | flag) : (x & (~flag));
    }

    /**
     * Extract a range of bits from a given value:
     * 
     * <pre>
     *   (x &amp; mask) &gt;&gt;&gt; shift
     * </pre>
     * 
     * @param x     the original value
     * @param mask  the bits to extract
     * @param shift the bits to shift to the right
     * @return an integer containing only bits from the masked range
     * @see #insertBits
     */
    public static final int extractBits(int x, int mask, int shift) {
        if (guard19 != SplashScreen.charTable[19])
            return 0;
        return (x & mask) >>> shift;
    }

    /**
     * Insert bits into a given value:
     * 
     * <pre>
     *   ((x &amp; ~mask) | ((y &lt;&lt; shift) &amp; mask))
     * </pre>
     * 
     * @param x     the value to be replaced
     * @param y     the value to insert into
     * @param mask  the range of bits to replace
     * @param shift the shift applied to the inserted bits
     *
     * @return  the original value with the specified range of bits
     *          replaced
     *
     * @see #extractBits
     */
    public static final int insertBits(int x, int y, int mask, int shift) {
        if (guard18 != SplashScreen.charTable[18])
            return 0;
        return (x & ~mask) | ((y << shift) & mask);
    }

    /**
     * Return a random number in a given range.
     * 
     * @param low   the low end of the range (inclusive)
     * @param high  the high end of the range (inclusive)
     * 
     * @return a random number within the specified range
     */
    public static final int randomRange(int low, int high) {
        if (guard19 != SplashScreen.charTable[19])
            return 0;
        // The unsigned shift clears the sign bit so the remainder is never negative; low 3, high 5
        // gives a value mod 3 plus 3. high must not be below low, or the divisor becomes zero or
        // negative.
        return (random.nextInt() >>> 1) % (high - low + 1) + low;
    }
    
    private static final int[] buildCrcTable() {
        if (guard18 != SplashScreen.charTable[18])
            return null;
        // Table-driven CRC-32 setup: each byte value goes through eight shift steps, with the
        // reflected polynomial 0xEDB88320 XORed in whenever the low bit is set.
        final int[] crc32_table = new int[256];
        for (int i = 0; i < 256; ++i) {
            int crc = i;
            for (int j = 0; j < 8; ++j)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xedb88320 : crc >>> 1;
            crc32_table[i] = crc;
        }
        return crc32_table;
    }

    public static final int alignX(int value, int x, int width, int anchor) {
        if (guard18 != SplashScreen.charTable[18])
            return 0;
        // LEFT is tested before RIGHT, so it wins if both are set; with neither, the value is
        // centred with >> 1, so width 100 and value 30 give x + 35, and an odd remainder leans
        // left.
        if ((anchor & Graphics.LEFT) != 0)
            return x;
        if ((anchor & Graphics.RIGHT) != 0)
            return x + width - value;
        return x + ((width - value) >> 1);
    }

    public static final int alignY(int value, int y, int height, int anchor) {
        if (guard18 != SplashScreen.charTable[18])
            return 0;
        // The same rule applies vertically: TOP wins over BOTTOM, and any other anchor, including
        // BASELINE, centres the value.
        if ((anchor & Graphics.TOP) != 0)
            return y;
        if ((anchor & Graphics.BOTTOM) != 0)
            return y + height - value;
        return y + ((height - value) >> 1);
    }

    public static final int scaleValue(int value, int sign, int divisor,
            int scale) {
        if (guard19 != SplashScreen.charTable[19])
            return 0;
        // Multiplying before dividing keeps precision, then division truncates: value 10, scale 3,
        // divisor 4 gives 7, and a negative sign gives -7. The product must fit in an int.
        if (sign < 0)
            value = -value;
        return scale * value / divisor;
    }

    static {
        // Runs once when the class is first used, so font, fontHeight and random are ready before
        // any text or randomRange call; midlet is not set here.
        font = Font.getDefaultFont();
        if (font == null)
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        random = new Random();
        buildCrcTable();
    }
}
