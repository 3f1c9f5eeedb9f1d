import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps a circular buffer of visibleCols by visibleRows tiles, so scrolling only repaints the
 * tiles that come into view. colIndex and rowIndex mark the buffer cell holding the tile at the
 * scroll position.
 */
public final class TileMapView {


	// Global properties
	
	private TileMap   world;    // Data object for this interface.

	// Screen shake: amplitude, length and frames left; the direction's sign flips each frame and its parity picks the axis.
	public byte    shakeAmplitude = 0;
	public byte    shakeDuration = 0;
	public byte    shakeFrames = 0;
	public byte    shakeDirection = 0;
	
	// Layer properties
	public boolean     wrap         = true;
	public short       originX, originY;
	public Image       buffer;
	private Graphics    graphics;
	private short       tilePixelW, tilePixelH; // Width and height of internal buffer.
	private byte       visibleCols, visibleRows;  // Size of internal buffer in columns and rows.

	// Viewport properties
	public short       mapPixelW, mapPixelH;       // Requested display area in pixels.
	public short       viewW, viewH;             // Size of viewport.
	public short       scrollX, scrollY;           // Position of viewport in map.
	public short       padX, padY;                 // Map padding in pixels in both dimensions.
	public short       screenX, screenY;
	
	// Tile properties
	private short       tileOffsetCol, tileOffsetRow;   // Tile at the scroll position.
	public short       maxScrollX, maxScrollY;     // Maximum scroll position in pixels.
	private short       pixelRemX, pixelRemY; // Scroll offset within the internal buffer.
	private byte       colIndex;  // Column and row position in circular tile buffer for
	public byte       rowIndex;     //   the beginning of the drawing area on the layer.

	
	// Sprite properties
	public Entity[][] layers;
	public final void clearLayers() {
		// Five layers are allocated, but only layer 3 is filled by addSprite and painted by
		// paintLayers.
		layers = new Entity[5][0];
	}
	public final void addSprite(Entity sprite) {
		
		// Don't activate this sprite if it's outside the scroller.
		if (isOutside(sprite)) {
			sprite.onScreen = false;
			return;
		}

		// Insert into layer 3, sorted ascending by depth.
		int index = layers[3].length;
		for (int i = 0; i < layers[3].length; i++)
			if (sprite.depth < layers[3][i].depth) {
				index = i;
				break;
			}
		layers[3] = Entity.resize(layers[3], index, 1);
		layers[3][index] = sprite;
		
		// Activate the sprite.
		sprite.onScreen = true;
		
	}

	private boolean isOutside(Entity sprite) {
		
		// Tests against the viewport in map pixels with half-open ranges, so a sprite that only
		// touches an edge counts as outside.
		if (!sprite.visible || sprite.x + sprite.offsetX >= scrollX + viewW || sprite.x + sprite.offsetX + sprite.getWidth() <= scrollX || sprite.y + sprite.offsetY >= scrollY + viewH || sprite.y + sprite.offsetY + sprite.getHeight() <= scrollY)
			return true;
		return false;
		
	}

	
	public TileMapView(TileMap world) {
		this.world = world;
		reset();
	}
	
	private void release() {
		
		graphics = null;
		buffer = null;
		
	}
	
	private final void createBuffer(int w, int h) {
		
		buffer    = DrawUtil.createBlankImage(w, h);  // Create internal buffer for background layer.
		graphics  = buffer.getGraphics();          // Get graphics for that buffer.
		tilePixelW = (short)w; tilePixelH = (short)h;
		
	}
	
	public final void reset() {
		
		release();
		clearLayers();
		visibleCols = visibleRows = 0;
		mapPixelW = mapPixelH = viewW = viewH = scrollX = scrollY = tileOffsetCol = tileOffsetRow = maxScrollX = padX = maxScrollY = padY = pixelRemX = pixelRemY = colIndex = rowIndex = 0;
		
	}
	
	public final void setOrigin(int x, int y) {
		
		// Set the origin of the background layer on the canvas.
		originX = (short)x;
		originY = (short)y;
		updateScreen();
		
	}
	
	private final void updateScreen() {
		
		// screenX and screenY are where map pixel (0,0) lands on the canvas when unscrolled;
		// padding centres a map smaller than the area.
		screenX = (short)(originX + padX);
		screenY = (short)(originY + padY);
		
	}
	
	public final int toScreenX(int x) { return screenX - scrollX + x; }
	public final int toScreenY(int y) { return screenY - scrollY + y; }
	
	public final void setMapSize(int w, int h) {
		
		// Set scrolling area
		release();
		clearLayers();
		mapPixelW = (short)w;
		mapPixelH = (short)h;

		// Calculate internal buffer dimensions in tiles (maximum number to display on screen).
		visibleCols   = (byte)(w >= world.mapWidth  - world.gridWidth  ? world.gridCountH: (w + world.gridWidth  - 1) / world.gridWidth  + 1);
		visibleRows = (byte)(h >= world.mapHeight - world.gridHeight ? world.gridCountV: (h + world.gridHeight - 1) / world.gridHeight + 1);
		createBuffer(visibleCols * world.gridWidth, visibleRows * world.gridHeight);

		// Calculate the dimensions of the visible map area
		viewW = (short)Math.min(mapPixelW, world.mapWidth);
		viewH = (short)Math.min(mapPixelH, world.mapHeight);

		// Calculate maximum map scroll and padding for both dimensions
		maxScrollX = (short)(world.mapWidth - w);
		if (maxScrollX < 0) {
			padX = (short)(-maxScrollX >> 1);
			maxScrollX = 0;
		} else
			padX = 0;
		maxScrollY = (short)(world.mapHeight - h);
		if (maxScrollY < 0) {
			padY = (short)(-maxScrollY >> 1);
			maxScrollY = 0;
		} else
			padY = 0;
		updateScreen();

		// Align the internal background buffer to the tile column/rows. 
		alignTiles();
		
	}

	public final void scrollTo(int x, int y) {
		
		// Prevent scrolling out of bounds.
		if (x < 0) { x = 0; } else if (x > maxScrollX) { x = maxScrollX; }
		if (y < 0) { y = 0; } else if (y > maxScrollY) { y = maxScrollY; }
		if (x == scrollX && y == scrollY) return; // Get out if scrolling is not possible.
		
		// Calculate change in pixels.
		int dx = x - scrollX;
		int dy = y - scrollY;
		scrollX = (short)x;
		scrollY = (short)y;
		tileOffsetCol = (short)(scrollX / world.gridWidth);
		tileOffsetRow = (short)(scrollY / world.gridHeight);

		// Remember old column position for later comparison.
		byte oldCol = colIndex;
		byte oldRow = rowIndex;
		
		// Calculate new column position within the circular tile buffer.
		pixelRemX += dx;
		colIndex   = (byte)(pixelRemX >= 0 ? pixelRemX / world.gridWidth : (pixelRemX + 1) / world.gridWidth - 1);
		pixelRemY += dy;
		rowIndex = (byte)(pixelRemY >= 0 ? pixelRemY / world.gridHeight : (pixelRemY + 1) / world.gridHeight - 1);

		// Calculate difference between old and new column buffer position.
		int colDiff   = colIndex - oldCol;
		int rowDiff = rowIndex - oldRow;
		if (colDiff == 0 && rowDiff == 0) return; // Get out if we're still working within the same column/row.
		// A jump of a whole buffer width or height leaves no reusable tiles, so everything is
		// repainted.
		if (Math.abs(colDiff) >= visibleCols || Math.abs(rowDiff) >= visibleRows) {
			alignTiles();
			return;
		}
		
		// Calculate dimensions of the rectangles to paint.
		int colAx = -1, colAdx = -1; // Full-height column strips
		int colBx = -1, colBdx = -1;
		int colCx = -1, colCdx = -1; // Column ranges of the new rows
		int colDx = -1, colDdx = -1;
		int rowAy = -1, rowAdy = -1; // New row strips
		int rowBy = -1, rowBdy = -1;
		if (colDiff > 0) {
			colAx = oldCol;
			// Moving right
			if (colIndex >= visibleCols) {
				pixelRemX -= tilePixelW;
				colIndex  -= visibleCols;
				colAdx    = (byte)(visibleCols - 1);
				colBx     = 0;
				colBdx    = (byte)(colIndex - 1);
				colCx     = (byte)colIndex;
				colCdx    = (byte)(oldCol - 1);
			} else {
				colAdx    = (byte)(colIndex - 1);
				colCx     = 0;
				colCdx    = (byte)(oldCol - 1);
				colDx     = (byte)colIndex;
				colDdx    = (byte)(visibleCols - 1);
			}
		} else if (colDiff < 0) {
			// Moving left
			colBdx = (byte)(oldCol - 1);
			if (colIndex < 0) {
				pixelRemX += tilePixelW;
				colIndex  += visibleCols;
				colBx     = 0;
				colAdx    = (byte)(visibleCols - 1);
				colAx     = (byte)colIndex;
				colCx     = (byte)oldCol;
				colCdx    = (byte)(colIndex - 1);
			} else {
				colBx     = (byte)colIndex;
				colCx     = 0;
				colCdx    = (byte)(colIndex - 1);
				colDx     = (byte)oldCol;
				colDdx    = (byte)(visibleCols - 1);
			}
		} else {
			// Neither left or right
			colCx     = 0;
			colCdx    = (byte)(colIndex - 1);
			colDx     = (byte)colIndex;
			colDdx    = (byte)(visibleCols - 1);
		}
		if (rowDiff > 0) {
			// Moving down
			rowAy = (byte)oldRow;
			if (rowIndex >= visibleRows) {
				pixelRemY -= tilePixelH;
				rowIndex  -= visibleRows;
				rowAdy    = (byte)(visibleRows - 1);
				rowBy     = 0;
				rowBdy    = (byte)(rowIndex - 1);
			} else
				rowAdy = (byte)(rowIndex - 1);
		} else if (rowDiff < 0) {
			// Moving up
			rowBdy = (byte)(oldRow - 1);
			if (rowIndex < 0) {
				pixelRemY += tilePixelH;
				rowIndex  += visibleRows;
				rowBy     = 0;
				rowAdy    = (byte)(visibleRows - 1);
				rowAy     = (byte)rowIndex;
			} else {
				rowBy     = (byte)rowIndex;
			}
		}
		
		// We have to paint two rectangles along the x axis.
		if (colAx >= 0) {
			// This uses rowIndex after any wrap above, so these strips must be painted after the
			// row update.
			paintTiles(colAx, 0, colAdx, rowIndex - 1);
			paintTiles(colAx, rowIndex, colAdx, visibleRows - 1);
		}
		if (colBx >= 0) {
			paintTiles(colBx, 0, colBdx, rowIndex - 1);
			paintTiles(colBx, rowIndex, colBdx, visibleRows - 1);
		}
		// We also have to paint two columns along the y axis.
		if (rowAy >= 0) {
			if (colCx >= 0) paintTiles(colCx, rowAy, colCdx, rowAdy);
			if (colDx >= 0) paintTiles(colDx, rowAy, colDdx, rowAdy);
		}
		if (rowBy >= 0) {
			if (colCx >= 0) paintTiles(colCx, rowBy, colCdx, rowBdy);
			if (colDx >= 0) paintTiles(colDx, rowBy, colDdx, rowBdy);
		}
		
	}
	
	public final void centerOn(int x, int y) { scrollTo(x - (viewW >> 1), y - (viewH >> 1)); }
	
	private void scrollTowardCenter(int x, int y, int xp, int yp, int minX, int minY) {
		
		x -= (viewW >> 1);
		y -= (viewH >> 1);
		int dx = 0;
		// Moves xp percent of the remaining distance but at least minX pixels: distance 50 at 10%
		// moves 5, while distance 5 moves 0, which is raised to 1.
		if (x != scrollX && Math.abs(dx = (x - scrollX) * xp / 100) < minX)
			dx = (x < scrollX ? -minX : minX);
		int dy = 0;
		if (y != scrollY && Math.abs(dy = (y - scrollY) * yp / 100) < minY)
			dy = (y < scrollY ? -minY : minY);
		scrollTo(scrollX + dx, scrollY + dy);

	}
	
	public final void scrollSmooth(int x, int y, int xp, int yp) { scrollTowardCenter(x, y, xp, yp, 1, 1); }
	
	public final int centerX() { return scrollX + (viewW >> 1); }
	public final int centerY() { return scrollY + (viewH >> 1); }
	
	private final void alignTiles() {

		// Compute scroll offsets (mod buffer dimensions) and the starting
        // tile position to show on part of the map
		pixelRemX  = (short)(scrollX % tilePixelW);
		pixelRemY  = (short)(scrollY % tilePixelH);
		
		// Compute column/row index in circular buffer (pixel modulus tile width/height)
        colIndex   = (byte)(pixelRemX / world.gridWidth);
        rowIndex   = (byte)(pixelRemY / world.gridHeight);
		paintTiles(0, 0, colIndex - 1, rowIndex - 1);
		paintTiles(colIndex, 0, visibleCols - 1, rowIndex - 1);
		paintTiles(0, rowIndex, colIndex - 1, visibleRows - 1);
		paintTiles(colIndex, rowIndex, visibleCols - 1, visibleRows - 1);

	}
	
	/**
	 * Ranges are inclusive buffer cells; an empty range does nothing. Cells at or after the index
	 * map to tileOffset + cell - index, and cells before it add the buffer size. With 8 columns,
	 * colIndex 3 and tileOffsetCol 20, cell 3 is tile 20 and cell 0 is tile 25.
	 */
	private final void paintTiles(int startCol, int startRow, int endCol, int endRow) {

		// Check coordinate validity
		if (!(startCol <= endCol && startRow <= endRow)) return;
		
		// Compute pixel position to start drawing (upper-left corner of tile)
		int screenRow = startRow * world.gridHeight;

		// Compute tile draw range with respect to row buffer index
		int dRowStart = startRow >= rowIndex
			? startRow + tileOffsetRow - rowIndex
			: startRow + tileOffsetRow - rowIndex + visibleRows;
		int dRowEnd   = endRow + (startRow >= rowIndex
				? tileOffsetRow - rowIndex
				: tileOffsetRow - rowIndex + visibleRows);
		// Tiles past the map's last row or column are clamped away, so those buffer cells keep
		// their old pixels.
		if (dRowEnd >= world.gridCountV)
			dRowEnd = world.gridCountV - 1;

		// Compute pixel position to start drawing (upper-left corner of tile)
		int screenCol = startCol * world.gridWidth;

		// Compute window draw range with respect to column buffer index
		int dColStart = startCol >= colIndex
			? startCol + tileOffsetCol - colIndex
			: startCol + tileOffsetCol - colIndex + visibleCols;
		int dColEnd   = endCol   + (startCol >= colIndex
				? tileOffsetCol - colIndex
				: tileOffsetCol - colIndex + visibleCols);
		if (dColEnd >= world.gridCountH)
			dColEnd = world.gridCountH - 1;

		// Draw the affected rectangle of tiles into the buffer.
		int lRow = screenRow;
		
		for (int tileRow = dRowStart; tileRow <= dRowEnd; tileRow++) {
			int lCol = screenCol;
			for (int tileCol = dColStart; tileCol <= dColEnd; tileCol++) {
				world.tileLayer.drawImage(graphics, world.getTileIndex(tileCol, tileRow), lCol, lRow, world.getGroup(tileCol, tileRow));
				lCol += world.gridWidth;
			}
			lRow += world.gridHeight;
		}

		// Overlay the extra sprite layer.
		if (world.layerFlags != null) {
			int drawScreenX  = screenCol;
			int drawScreenY  = screenRow;
			int drawStartCol = dColStart;
			int drawStartRow = dRowStart;
			int drawEndCol   = dColEnd;
			int drawEndRow   = dRowEnd;
			graphics.setClip(drawScreenX, drawScreenY, (drawEndCol - drawStartCol + 1) * world.gridWidth, (drawEndRow - drawStartRow + 1) * world.gridHeight);
			dRowStart -= world.overlayMarginTop;
			lRow = screenRow - world.overlayMarginTop * world.gridHeight;
			// When the widened range starts above row 0, both the row and its pixel position move
			// down together to stay aligned.
			if (dRowStart < 0) {
				lRow += -dRowStart * world.gridHeight;
				dRowStart = 0;
			}
			dRowEnd += world.overlayMarginBottom;
			if (dRowEnd >= world.gridCountV)
				dRowEnd = world.gridCountV - 1;
			dColStart -= world.overlayMarginLeft;
			int lCol = screenCol - world.overlayMarginLeft * world.gridWidth;
			if (dColStart < 0) {
				lCol += -dColStart * world.gridWidth;
				dColStart = 0;
			}
			dColEnd += world.overlayMarginRight;
			if (dColEnd >= world.gridCountH)
				dColEnd = world.gridCountH - 1;
			// Overlay layers 0 to 2 are drawn in order, so later layers cover earlier ones.
			for (int layerIndex = 0; layerIndex < 3; layerIndex++) {
				if (!world.layerFlags[layerIndex])
					continue;
				int lLayerRow = lRow;
				for (int row = dRowStart; row <= dRowEnd; row++) {
					int lLayerCol = lCol;
					for (int col = dColStart; col <= dColEnd; col++) {
						if (world.isFlagged(col, row)) {
							int typeIndex = world.getTypeIndex(col, row);
							byte[] spec = world.layerInfo[typeIndex];
							// spec[5] picks the layer an object belongs to. The other tests skip
							// objects whose extent misses the repainted tiles.
							if (layerIndex == spec[5] && col - spec[8] <= drawEndCol && col + spec[2] + spec[8] > drawStartCol && row - spec[7] <= drawEndRow && row + spec[3] > drawStartRow)
								world.layerSprites.drawAlignedImage(graphics, typeIndex, lLayerCol, lLayerRow, world.gridWidth * spec[2], world.gridHeight * spec[3] - spec[4], world.getCategory(col, row), Graphics.BOTTOM | Graphics.HCENTER);
						}
						lLayerCol += world.gridWidth;
					}
					lLayerRow += world.gridHeight;
				}
			}
			graphics.setClip(0, 0, tilePixelW, tilePixelH);
		}
		
	}
	
	/**
	 * dx and dy are the first map column and row, and dw and dh the last, all inclusive. The range
	 * is clipped to the visible tiles and moved into buffer cells. A range that wraps past the
	 * buffer edge is split into up to four pieces.
	 */
	public final void repaintRegion(int dx, int dy, int dw, int dh) {
		
		// Compute window draw range with respect to column buffer index
		int colStart = dx - tileOffsetCol;
		int rowStart = dy - tileOffsetRow;
		int colEnd = dw - tileOffsetCol;
		int rowEnd = dh - tileOffsetRow;
		if (colStart < 0)
			colStart = 0;
		if (colEnd >= visibleCols)
			colEnd = visibleCols - 1;
		if (rowStart < 0)
			rowStart = 0;
		if (rowEnd >= visibleRows)
			rowEnd = visibleRows - 1;
		if ((colStart > colEnd) || (rowStart > rowEnd))
			return;
		int dColStart = colStart + colIndex;
		int dColEnd = colEnd + colIndex;
		if (dColEnd >= visibleCols) {
			dColEnd -= visibleCols;
			if (dColStart >= visibleCols)
				dColStart -= visibleCols;
		}
		int dRowStart = rowStart + rowIndex;
		int dRowEnd = rowEnd + rowIndex;
		if (dRowEnd >= visibleRows) {
			dRowEnd -= visibleRows;
			if (dRowStart >= visibleRows)
				dRowStart -= visibleRows;
		}
		if (dColStart > dColEnd) {
			if (dRowStart > dRowEnd) {
				paintTiles(0, 0, dColEnd, dRowEnd);
				paintTiles(dColStart, 0, visibleCols - 1, dRowEnd);
				paintTiles(0, dRowStart, dColEnd, visibleRows - 1);
				paintTiles(dColStart, dRowStart, visibleCols - 1, visibleRows - 1);
			} else {
				paintTiles(0, dRowStart, dColEnd, dRowEnd);
				paintTiles(dColStart, dRowStart, visibleCols - 1, dRowEnd);
			}
		} else if (dRowStart > dRowEnd) {
			paintTiles(dColStart, 0, dColEnd, dRowEnd);
			paintTiles(dColStart, dRowStart, dColEnd, visibleRows - 1);
		} else {
			paintTiles(dColStart, dRowStart, dColEnd, dRowEnd);
		}
		
	}

	public final void paint(Graphics g) {
		
		// Draw background layers.
		if (shakeFrames > 0) {
			// In Java, -3 % 2 is -1, so flipping the sign each frame keeps the axis fixed and only
			// reverses the shift.
			byte shift = (byte)DrawUtil.scaleValue(shakeAmplitude, shakeDirection, shakeDuration, shakeFrames); 
			if (shakeDirection % 2 == 0)
				paintLayers(g, 0, shift);
			else 
				paintLayers(g, shift, 0);
			shakeFrames--;
			shakeDirection = (byte)-shakeDirection;
		} else
			paintLayers(g, 0, 0);
		
	}

	private void paintLayers(Graphics g, int shiftX, int shiftY) {

		// Remember current clip rectangle.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		// Clip it to the tilemap drawing rectangle.
		g.clipRect(screenX, screenY, viewW, viewH);
		
		// Shift origin by the given amount.
		screenX += shiftX;
		screenY += shiftY;
		
		// Draw the background buffer.
		if (wrap) {
			// Paint the four parts of the circular background buffer
			DrawUtil.drawImageRegion(g, buffer, pixelRemX, pixelRemY, tilePixelW - pixelRemX, tilePixelH - pixelRemY, screenX, screenY);
			DrawUtil.drawImageRegion(g, buffer, pixelRemX, 0, tilePixelW - pixelRemX, pixelRemY, screenX, screenY + tilePixelH - pixelRemY);
			DrawUtil.drawImageRegion(g, buffer, 0, 0, pixelRemX, pixelRemY, screenX + tilePixelW - pixelRemX, screenY + tilePixelH - pixelRemY);
			DrawUtil.drawImageRegion(g, buffer, 0, pixelRemY, pixelRemX, tilePixelH - pixelRemY, screenX + tilePixelW - pixelRemX, screenY);
		}
		
		int baseX = screenX - scrollX;
		int baseY = screenY - scrollY;
		
		for (int layer = 3; layer <= 3; layer++) {
			
			// Paint sprite layers.
			boolean[] mask = world.layerMasks[layer];
			// After each sprite, overlay layer 2 is redrawn clipped to that sprite, so scenery can
			// hide part of it.
			boolean useOcclusion = mask[3] && wrap;
			Entity[] sprites = layers[layer];
			for (int i = 0; i < sprites.length; i++) {
				
				// Paint the sprite.
				Entity sprite = sprites[i];
				sprite.paint(g, baseX, baseY);
				
				// Paint the overlay layer over it if this is desired.
				if (useOcclusion) {
					
					// Set clip rectangle to the sprite's area.
					int cX = g.getClipX();
					int cY = g.getClipY();
					int cW = g.getClipWidth();
					int cH = g.getClipHeight();
					g.clipRect(sprite.x + sprite.offsetX + baseX, sprite.y + sprite.offsetY + baseY - sprite.elevation, sprite.getWidth(), sprite.getHeight());
					
					// Paint the corresponding layer, but only around the sprite.
					int tX1 = (sprite.x + sprite.offsetX) / world.gridWidth;
					int tY1 = (sprite.y + sprite.offsetY) / world.gridHeight;
					int tX2 = (sprite.x + sprite.offsetX + sprite.getWidth() - 1) / world.gridWidth;
					int tY2 = (sprite.y + sprite.offsetY + sprite.getHeight() - 1) / world.gridHeight;
					if (mask[2])
						paintSprites(g, baseX, baseY, tX1, tY1, tX2, tY2, 2);
					
					// Reset the clip rectangle.
					g.setClip(cX, cY, cW, cH);

				}
					
			}
	
		}

		// Reset screen origin.
		screenX -= shiftX;
		screenY -= shiftY;
		
		// Reset clip rectangle.
		g.setClip(clipX, clipY, clipW, clipH);
		
		// Finally draw in possible padding.
		if (viewW < mapPixelW) {
			// Left of drawing rectangle
			g.setColor(0x00000000);
			g.fillRect(originX, screenY, padX, mapPixelH - padY);
			// Right of drawing rectangle
			g.fillRect(screenX + viewW, originY, mapPixelW - padX - viewW, padY + viewH);
		}
		if (viewH < mapPixelH) {
			// Upper part, also draw the left corner from the first block
			g.setColor(0x00000000);
			g.fillRect(originX, originY, padX + viewW, padY);
			// Lower part, also draw the right corner from the first block
			g.fillRect(screenX, screenY + viewH, mapPixelW - padX, mapPixelH - padY - viewH);
		}
		
	}
	
	/**
	 * Draws straight to g in map coordinates offset by ox and oy, not into the buffer. The tile
	 * range is widened by the overlay margins and clamped to the map.
	 */
	private final void paintSprites(Graphics g, int ox, int oy, int tX1, int tY1, int tX2, int tY2, int layerIndex) {

		int dRowStart = tY1;
		int dColStart = tX1;
		int dRowEnd = tY2;
		int dColEnd = tX2;
		
		int drawScreenX = ox;
		int drawScreenY = oy;
		dColStart -= world.overlayMarginLeft;
		if (dColStart < 0)
			dColStart = 0;
		dColEnd += world.overlayMarginRight;
		if (dColEnd >= world.gridCountH)
			dColEnd = world.gridCountH - 1;
		dRowStart -= world.overlayMarginTop;
		if (dRowStart < 0)
			dRowStart = 0;
		dRowEnd += world.overlayMarginBottom;
		if (dRowEnd >= world.gridCountV)
			dRowEnd = world.gridCountV - 1;
		drawScreenX += dColStart * world.gridWidth;
		drawScreenY += dRowStart * world.gridHeight;
		for (int row = dRowStart; row <= dRowEnd; row++) {
			int lScreenX = drawScreenX;
			for (int col = dColStart; col <= dColEnd; col++) {
				if (world.isFlagged(col, row)) {
					int typeIndex = world.getTypeIndex(col, row);
					byte[] spec = world.layerInfo[typeIndex];
					if (layerIndex == spec[5] && col - spec[8] <= tX2 && col + spec[2] + spec[8] > tX1 && row - spec[7] <= tY2 && row + spec[3] > tY1)
						world.layerSprites.drawAlignedImage(g, typeIndex, lScreenX, drawScreenY, world.gridWidth * spec[2], world.gridHeight * spec[3] - spec[4], world.getCategory(col, row), Graphics.BOTTOM | Graphics.HCENTER);
				}
				lScreenX += world.gridWidth;
			}
			drawScreenY += world.gridHeight;
		}

	}

}
