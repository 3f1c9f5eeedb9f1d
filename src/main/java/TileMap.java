/*
 * Holds one level's tile grid, per-cell object flags, tile images and ten sprite layers, and moves
 * sprites against the tiles and against each other. loadLevel must follow the constructor. It
 * reads a packed level from /config.pak and the /img<n>.pak image packs, then fills tileData,
 * flagData, layerInfo and templates, and returns decoded object records. Those records can be
 * bucketed by initCells; setViewport and getVisibleObjects then hand out only the records that
 * newly enter view, and markSpawned drops one. moveSprite and its helpers step a sprite's
 * fixed-point velocity (256 units per pixel) through cells whose shapes come from attributes and
 * through sprites in chosen layers. A TileMapView made by createCache is told about changed
 * regions and draws the layers in paint. Every method but the constructor first compares a static
 * validatorSeed field with SplashScreen.charTable and returns a default on mismatch.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
  /**
   * Prefix sums of per-type tile counts built by the constructor: typeOffsets[t] is the tileImages
   * index of type t's first tile, and t is also the number of the /img<t>.pak pack. The field is
   * static, so each new TileMap overwrites it.
   */
  private static short[] typeOffsets;
  /**
   * Used as base indices into the /config.pak bundle. Entry 1 is where group records start, entry
   * 2 where layer records start and entry 3 where entity sections start; loadLevel adds an id to
   * these.
   */
  private short[] sectionCounts;
  /**
   * Group and layer whose tileLayer/tileOutputMap and layerSprites/layerInfo are currently built.
   * The starting -1 can never equal a 5-bit group id, so the first loadLevel always builds the
   * group data.
   */
  private byte loadedGroupId = -1;
  private byte loadedLayerId = -1;
  /**
   * One slot per tile of every type, indexed typeOffsets[type] + tile. loadLevel nulls the slots
   * the next level does not mark and fills the marked ones that are empty.
   */
  private Image[] tileImages;
  public RectList attributes;
  /**
   * Object records bucketed by entry [1] / cellWidth and entry [2] / cellHeight. initCells builds
   * it, collectObjects searches it and markSpawned shrinks it.
   */
  private short[][][][] objectGrid;
  private byte cellWidth;
  private byte cellHeight;
  private byte gridCellsX;
  private byte gridCellsY;
  private byte viewHalfW;
  private byte viewHalfH;
  /**
   * Grid cell the view was centred on when getVisibleObjects last saw a change; the old window
   * around it decides which strips are new.
   */
  private short lastCellX;
  private short lastCellY;
  public TileMapView camera = null;
  public byte overlayMarginTop;
  public byte overlayMarginBottom;
  public byte overlayMarginLeft;
  public byte overlayMarginRight;
  public byte layerParamG;
  public byte layerParamH;
  /**
   * Per-cell packed short. Bits 0-6 hold the tile index, bits 9-12 the value setSpriteIndex writes
   * and getAttrIndex reads, bits 13-14 what setGroup writes, and bit 15 the blocked flag.
   * loadLevel also ORs in 16640 (bits 8 and 14) and 8320 (bits 7 and 13).
   */
  private short[][] tileData;
  /**
   * Indexed [cx][cy] like tileData and allocated with it in initGrid.
   */
  private byte[][] flagData;
  public ImageList tileLayer;
  /**
   * One entry per group tile, from tile index to the value stored by setSpriteIndex for a cell
   * with no object. placeObject also reads it to restore cells when an object is removed.
   */
  private byte[] tileOutputMap;
  public short gridCountH;
  public short gridCountV;
  public byte gridWidth;
  public byte gridHeight;
  public int mapWidth;
  public int mapHeight;
  public boolean[] layerFlags;
  public boolean[][] layerMasks;
  public ImageList layerSprites;
  /**
   * Nine bytes per layer record: [0] type and [1] tile of its image, [2] and [3] its extent in
   * cells, [4] a pixel offset subtracted from its y, [5] its layer-flag index, [6] its attributes
   * index. Entries [7] and [8] are nibbles read from the level's layer-extras block.
   */
  public byte[][] layerInfo;
  /**
   * Entities made by Entity.create for the sections a level lists, indexed by section number
   * counted from sectionCounts[3]. Slots not listed stay null.
   */
  public Entity[] templates;
  /**
   * Ten sprite layers from initSpriteLists, fed to the camera in order 0 to 9 by paint. Each layer
   * array is reassigned from Entity.resize on every add or removal.
   */
  public Entity[][] layers;
  /**
   * Shared result of findOverlapping: indices into the scanned array, valid for hitCount entries
   * until the next call.
   */
  private byte[] overlapBuffer = new byte[16];
  public int hitCount;
  /**
   * Shared result rows: [cx, cy] from findTileHits and [layer, index] from findSprites, valid for
   * foundCount rows. Both calls reset foundCount, so read the rows before calling either again.
   */
  public int[][] hitBuffer = new int[12][2];
  public int foundCount;
  /**
   * Each validatorSeedN is compared with SplashScreen.charTable[N] at the top of a method. On
   * mismatch the method returns null, 0 or false, or just returns.
   */
  public static int validatorSeed8 = 39551;
  public static int validatorSeed9 = 35702;
  public static int validatorSeed10 = 4533;
  public static int validatorSeed11 = 64898;
  public static int validatorSeed12 = 52240;
  public static int validatorSeed13 = 17332;

  /**
   * progressStart and progressEnd bound DrawUtil.loadProgress during the load; with an empty or
   * negative span progress is left alone. The returned array holds the level's object records in
   * the layout readCells produces.
   */
  public final short[][] loadLevel(int levelIndex, int progressStart, int progressEnd) {
    if (validatorSeed13 != SplashScreen.charTable[13]) {
      return null;
    }
    int progressSpan = progressEnd - progressStart;
    boolean hasProgress = progressSpan > 0;
    if (hasProgress) {
      // Only a load that starts at 0 resets progress before the first 5% step.
      if (progressStart == 0) {
        GameCore.resetProgress();
      }
      // Progress moves in shares of the span: 5%, 10%, 10%, up to 50% across the image packs, 20%,
      // then exactly progressEnd. For example, start 0 and end 200 adds 10, 20 and 20 before the
      // packs.
      DrawUtil.loadProgress += 5 * progressSpan / 100;
    }
    // The view, the sprite layers, the map arrays and the templates are dropped first. Group and
    // layer data survive only when the id checks below find the same ids.
    releaseCache();
    initSpriteLists();
    clearMap();
    templates = null;
    if (hasProgress) {
      DrawUtil.loadProgress += 10 * progressSpan / 100;
    }
    byte[][] levelBundle = DrawUtil.loadImageBundle("/config.pak");
    DrawUtil.clearImageBundle();
    // One template slot per bundle entry from sectionCounts[3] onward.
    templates = new Entity[levelBundle.length - sectionCounts[3]];
    byte[] levelData = levelBundle[levelIndex];
    // The header is five big-endian unsigned shorts at bytes 0-9. They give the offsets of the
    // flag list, the object runs, the object records, the layer extras and the section list.
    int flagOffset = DrawUtil.readShortBE(levelData, 0) & 65535;
    int runOffset = DrawUtil.readShortBE(levelData, 2) & 65535;
    int objectOffset = DrawUtil.readShortBE(levelData, 4) & 65535;
    int layerInfoOffset = DrawUtil.readShortBE(levelData, 6) & 65535;
    int typeOffset = DrawUtil.readShortBE(levelData, 8) & 65535;
    // Only the low 5 bits of byte 10 form the group id.
    byte groupId = (byte) (levelData[10] & 31);
    if (loadedGroupId != groupId) {
      clearTiles();
    }
    byte[] groupData = levelBundle[sectionCounts[1] + groupId];
    byte layerId = levelData[11];
    if (loadedLayerId != layerId) {
      clearSprites();
    }
    // A layer id of -1 means the level has no layer records. groupData and layerData are taken
    // here because the bundle entries are nulled just below.
    byte[] layerData = layerId != -1 ? levelBundle[sectionCounts[2] + layerId] : null;
    byte[][] sectionData = new byte[levelBundle.length - sectionCounts[3]][];
    // sectionData keeps only the entity sections: sectionData[k] is bundle entry sectionCounts[3]
    // + k.
    System.arraycopy(levelBundle, sectionCounts[3], sectionData, 0, sectionData.length);
    int i = levelBundle.length - 1;
    for (; i >= 0; --i) {
      levelBundle[i] = null;
    }
    if (hasProgress) {
      DrawUtil.loadProgress += 10 * progressSpan / 100;
    }
    // mark every tile image the level needs so unused ones can be dropped
    boolean[] tileUsed = new boolean[tileImages.length];
    // A group record is a count byte, then triples (type, first tile, run length) until count
    // tiles are covered. Each triple marks typeOffsets[type] + first + i; the nibble map follows
    // the triples.
    int groupCount = groupData[0] & 255;
    int groupPos = 1;
    int groupDone = 0;
    while (groupDone < groupCount) {
      for (int gi = 0; gi < (groupData[groupPos + 2] & 255); ++gi) {
        tileUsed[typeOffsets[groupData[groupPos]] + (groupData[groupPos + 1] & 255) + gi] = true;
        ++groupDone;
      }
      groupPos += 3;
    }
    if (layerData != null) {
      // A layer record is a count byte, then one big-endian int per entry; bits 27-30 give the
      // type and bits 19-26 the tile.
      int layerCount = layerData[0] & 255;
      int layerPos = 1;
      for (int li = 0; li < layerCount; ++li) {
        int layerWord = DrawUtil.readIntBE(layerData, layerPos);
        tileUsed[typeOffsets[(layerWord & 2013265920) >>> 27] + ((layerWord & 133693440) >>> 19)] = true;
        layerPos += 4;
      }
    }
    int typePos = typeOffset;
    // The section list is a count byte, then one section number per byte. Each section begins with
    // a tile total followed by (type, first, count) triples, read until the total is used up.
    int typeCount = levelData[typePos++] & 255;
    for (int ti = 0; ti < typeCount; ++ti) {
      byte[] typeData = sectionData[levelData[typePos++] & 255];
      int ptr = 0;
      int remaining = typeData[ptr++] & 255;
      while (remaining > 0) {
        int ra = typeData[ptr++] & 255;
        int rb = typeData[ptr++] & 255;
        int rc = typeData[ptr++] & 255;
        for (int rk = 0; rk < rc; ++rk) {
          tileUsed[typeOffsets[ra] + rb + rk] = true;
        }
        remaining -= rc;
      }
    }
    // Cached images the new level does not mark are dropped before any pack is read.
    for (int ui = 0; ui < tileImages.length; ++ui) {
      if (tileImages[ui] != null && !tileUsed[ui]) {
        tileImages[ui] = null;
      }
    }
    int baseProgress = DrawUtil.loadProgress;
    for (int pi = 0; pi < typeOffsets.length; ++pi) {
      // Progress for pack pi is 50 * pi / packCount in integer steps, then scaled by the span. For
      // example, 4 packs and span 200 at pi = 1 give 50 / 4 = 12, then 12 * 200 / 100 = 24.
      DrawUtil.loadProgress = baseProgress + 50 * pi / typeOffsets.length * progressSpan / 100;
      DrawUtil.loadImageBundle("/img" + pi + ".pak");
      for (int ii = 0; ii < DrawUtil.imageBundle.length; ++ii) {
        // Pack pi holds type pi's tiles in order, so entry ii belongs in
        // tileImages[typeOffsets[pi] + ii]. Every bundle entry is nulled, whether it was used or
        // not.
        int tileIndex = ii + typeOffsets[pi];
        if (tileUsed[tileIndex] && tileImages[tileIndex] == null) {
          tileImages[tileIndex] = DrawUtil.imageFromBundle(ii);
          Thread.yield();
        }
        DrawUtil.imageBundle[ii] = null;
      }
      DrawUtil.clearImageBundle();
    }
    // Walks the same section list again, now that every image the templates refer to is loaded.
    int typeIndexPos = typeOffset;
    byte spriteTypeCount = levelData[typeIndexPos++];
    for (int si = 0; si < spriteTypeCount; ++si) {
      int typeIndex = levelData[typeIndexPos++] & 255;
      templates[typeIndex] = Entity.create(sectionData[typeIndex], tileImages, typeOffsets);
    }
    // Skipped when the group is unchanged, which keeps the previous tileLayer and tileOutputMap.
    if (loadedGroupId != groupId) {
      int groupTotal = groupData[0] & 255;
      int groupScan = 1;
      tileLayer = new ImageList();
      int groupRead = 0;
      while (groupRead < groupTotal) {
        for (int gj = 0; gj < (groupData[groupScan + 2] & 255); ++gj) {
          // tileLayer is filled in the same triple order, so its index equals the group tile
          // index.
          tileLayer.addImage(tileImages[typeOffsets[groupData[groupScan] & 255] + (groupData[groupScan + 1] & 255) + gj]);
          ++groupRead;
        }
        groupScan += 3;
      }
      // two 4-bit entries per byte, high nibble first
      tileOutputMap = new byte[groupTotal];
      for (int gk = 0; gk < groupTotal; ++gk) {
        // groupScan advances only after an odd gk, so one byte serves two entries; for example,
        // 0x5A yields 5 and then 10.
        tileOutputMap[gk] = (byte) ((gk & 1) == 0 ? (groupData[groupScan] & 255) >>> 4 : groupData[groupScan++] & 15);
      }
      loadedGroupId = groupId;
    }
    if (layerData != null && loadedLayerId != layerId) {
      byte layerCountB = layerData[0];
      // Rebuilt only when the layer id changed and the level has layers.
      allocSprites(layerCountB);
      layerSprites = new ImageList();
      int layerScan = 1;
      for (int lj = 0; lj < layerCountB; ++lj) {
        int layerWord = DrawUtil.readIntBE(layerData, layerScan);
        // The word splits into entries 0-6 as bits 27-30, 19-26, 16-18, 13-15, 7-12, 5-6 and 0-4.
        layerInfo[lj][0] = (byte) ((layerWord & 2013265920) >>> 27);
        layerInfo[lj][1] = (byte) ((layerWord & 133693440) >>> 19);
        layerInfo[lj][2] = (byte) ((layerWord & 458752) >>> 16);
        layerInfo[lj][3] = (byte) ((layerWord & 57344) >>> 13);
        layerInfo[lj][4] = (byte) ((layerWord & 8064) >>> 7);
        layerInfo[lj][5] = (byte) ((layerWord & 96) >>> 5);
        layerInfo[lj][6] = (byte) (layerWord & 31);
        layerSprites.addImage(tileImages[typeOffsets[layerInfo[lj][0]] + layerInfo[lj][1]]);
        layerScan += 4;
      }
    }
    // Recorded even when there is no layer data; clearSprites above already dropped the old
    // records if the id changed.
    loadedLayerId = layerId;
    // Bytes 12 and 13 each hold two 4-bit margins, high nibble first.
    overlayMarginTop = (byte) ((levelData[12] & 240) >>> 4);
    overlayMarginBottom = (byte) (levelData[12] & 15);
    overlayMarginLeft = (byte) ((levelData[13] & 240) >>> 4);
    overlayMarginRight = (byte) (levelData[13] & 15);
    layerParamG = levelData[14];
    layerParamH = levelData[15];
    // Bytes 16-19 give the cell counts across and down, then the cell width and height. initGrid
    // has to run before the cell loop, which writes into the arrays it creates.
    initGrid(levelData[16] & 255, levelData[17] & 255, levelData[18], levelData[19]);
    if (hasProgress) {
      DrawUtil.loadProgress += 20 * progressSpan / 100;
    }
    initLayerFlags();
    int cellPos = 20;
    // Cell bytes start at offset 20 and run from the bottom-right cell backwards. The low 7 bits
    // are the tile index; bit 7 ORs 16640 into the cell.
    for (int cy = gridCountV - 1; cy >= 0; --cy) {
      for (int cx = gridCountH - 1; cx >= 0; --cx) {
        setTileIndex(cx, cy, (short) (levelData[cellPos] & 127));
        if ((levelData[cellPos++] & 128) != 0) {
          tileData[cx][cy] |= 16640;
        }
        // Cells with no object take their sprite index from tileOutputMap, so the group has to be
        // loaded first.
        setSpriteIndex(cx, cy, tileOutputMap[getTileIndex(cx, cy)]);
      }
    }
    int flagPos = flagOffset;
    // The flag list is a short count, then (x, y) byte pairs, each ORing 8320 into that cell.
    short flagCount = DrawUtil.readShortBE(levelData, flagPos);
    flagPos += 2;
    for (int fi = 0; fi < flagCount; ++fi) {
      int fx = levelData[flagPos] & 255;
      int fy = levelData[flagPos + 1] & 255;
      tileData[fx][fy] |= 8320;
      flagPos += 2;
    }
    int runPos = runOffset;
    short runCount = DrawUtil.readShortBE(levelData, runPos);
    runPos += 2;
    int runsDone = 0;
    while (runsDone < runCount) {
      // In a run head, bit 7 set means a length byte follows (otherwise the length is 1), bits 5-6
      // are the category and bits 0-4 the type index. The length is followed by that many (x, y)
      // pairs.
      byte runHead = levelData[runPos++];
      int runLen = (runHead & 128) == 0 ? 1 : levelData[runPos++] & 255;
      int runAttr = runHead >> 5 & 3;
      for (int rj = 0; rj < runLen; ++rj) {
        // The type index here is 0 to 31, so placeObject always takes its placing branch; it needs
        // layerInfo, layerSprites and tileOutputMap already set.
        placeObject(levelData[runPos] & 255, levelData[runPos + 1] & 255, runHead & 31, runAttr);
        runPos += 2;
      }
      runsDone += runLen;
    }
    short[][] objects = readCells(levelData, objectOffset);
    if (layerInfo != null) {
      int infoPos = layerInfoOffset;
      for (int ii2 = 0; ii2 < layerInfo.length; ++ii2) {
        // One byte per layer record: the high nibble goes to entry 7, the low nibble to entry 8.
        layerInfo[ii2][7] = (byte) (levelData[infoPos] >> 4 & 15);
        layerInfo[ii2][8] = (byte) (levelData[infoPos] & 15);
        ++infoPos;
      }
    }
    if (hasProgress) {
      DrawUtil.loadProgress = progressEnd;
    }
    return objects;
  }

  /**
   * The data at pos is a short record count, then groups made of a head byte (low 6 bits key, top
   * 2 bits flag), a run byte and run triples (x, y, signed byte). Each record becomes {key, x, y,
   * flag, signed value}. For example, head 0x45 with run 2 gives two records with key 5 and flag
   * 1. The array is sized from the count alone.
   */
  private static short[][] readCells(byte[] data, int pos) {
    if (validatorSeed11 != SplashScreen.charTable[11]) {
      return null;
    }
    int count = DrawUtil.readShortBE(data, pos);
    pos += 2;
    int cellIndex = 0;
    short[][] cells = new short[count][5];
    while (count > 0) {
      short cellKey = (short) (data[pos] & 63);
      short cellFlag = (short) (data[pos] >> 6 & 3);
      ++pos;
      int run = data[pos++] & 255;
      for (int rj = 0; rj < run; ++rj) {
        cells[cellIndex][0] = cellKey;
        cells[cellIndex][3] = cellFlag;
        cells[cellIndex][1] = (short) (data[pos++] & 255);
        cells[cellIndex][2] = (short) (data[pos++] & 255);
        cells[cellIndex][4] = (short) data[pos++];
        ++cellIndex;
      }
      count -= run;
    }
    return cells;
  }

  /**
   * Looks in the bucket for pixelX / cellWidth, pixelY / cellHeight, in the same units as record
   * entries [1] and [2]. Searching from the end, it removes the first record matching both; with
   * no match nothing changes.
   */
  public final void markSpawned(int pixelX, int pixelY) {
    if (validatorSeed11 != SplashScreen.charTable[11]) {
      return;
    }
    int cellX = pixelX / cellWidth;
    int cellY = pixelY / cellHeight;
    short[][] bucket = objectGrid[cellX][cellY];
    int bi = bucket.length - 1;
    for (; bi >= 0; --bi) {
      short[] obj = bucket[bi];
      if (obj[1] == pixelX && obj[2] == pixelY) {
        objectGrid[cellX][cellY] = DrawUtil.resizeShortArrays(bucket, bi, -1);
        return;
      }
    }
  }

  /**
   * cw and ch are bucket sizes in grid cells, and the bucket counts round up. For example, 50
   * cells across with cw 8 gives (50 + 7) / 8 = 7 buckets. Calling it again rebuilds every bucket
   * from objects.
   */
  public final void initCells(short[][] objects, int cw, int ch) {
    if (validatorSeed10 != SplashScreen.charTable[10]) {
      return;
    }
    cellWidth = (byte) cw;
    cellHeight = (byte) ch;
    gridCellsX = (byte) ((gridCountH + cellWidth - 1) / cellWidth);
    gridCellsY = (byte) ((gridCountV + cellHeight - 1) / cellHeight);
    objectGrid = new short[gridCellsX][gridCellsY][0][];
    for (int oi = objects.length - 1; oi >= 0; --oi) {
      short[] obj = objects[oi];
      int gx = obj[1] / cw;
      int gy = obj[2] / ch;
      // The bucket grows by one at index 0 and the record is stored in that slot.
      objectGrid[gx][gy] = DrawUtil.resizeShortArrays(objectGrid[gx][gy], 0, 1);
      objectGrid[gx][gy][0] = obj;
    }
  }

  /**
   * The bounds are inclusive grid-cell coordinates and are clamped to the map; if nothing remains,
   * an empty array comes back. Every bucket the range touches is scanned, and each record whose
   * [1], [2] lie inside is appended, growing the result one entry at a time.
   */
  private short[][] collectObjects(int left, int top, int right, int bottom) {
    if (validatorSeed13 != SplashScreen.charTable[13]) {
      return null;
    }
    short[][] result = new short[0][];
    if (left < 0) {
      left = 0;
    }
    if (top < 0) {
      top = 0;
    }
    if (right >= gridCountH) {
      right = gridCountH - 1;
    }
    if (bottom >= gridCountV) {
      bottom = gridCountV - 1;
    }
    if (left <= right && top <= bottom) {
      int cellLeft = left / cellWidth;
      int cellTop = top / cellHeight;
      int cellRight = right / cellWidth;
      int cellBottom = bottom / cellHeight;
      for (int row = cellBottom; row >= cellTop; --row) {
        for (int col = cellRight; col >= cellLeft; --col) {
          short[][] bucket = objectGrid[col][row];
          int bi = bucket.length - 1;
          for (; bi >= 0; --bi) {
            short[] obj = bucket[bi];
            if (DrawUtil.isInsideRect(obj[1], obj[2], left, top, right, bottom)) {
              result = DrawUtil.resizeShortArrays(result, result.length, 1);
              result[result.length - 1] = obj;
            }
          }
        }
      }
      return result;
    } else {
      return result;
    }
  }

  /**
   * halfW and halfH set the window cellX ± halfW by cellY ± halfH. The last cell is placed so the
   * old window cannot overlap the new one. For example, halfW 4 and cellX 20 give lastCellX 11 and
   * an old span of 7 to 15, which misses the new span of 16 to 24. getVisibleObjects therefore
   * returns the whole window.
   */
  public final short[][] setViewport(int pixelX, int pixelY, int halfW, int halfH) {
    if (validatorSeed13 != SplashScreen.charTable[13]) {
      return null;
    }
    viewHalfW = (byte) halfW;
    viewHalfH = (byte) halfH;
    int cellX = DrawUtil.divideRoundToZero(pixelX, gridWidth);
    int cellY = DrawUtil.divideRoundToZero(pixelY, gridHeight);
    lastCellX = (short) (cellX - (halfW << 1) - 1);
    lastCellY = (short) (cellY - (halfH << 1) - 1);
    return getVisibleObjects(pixelX, pixelY);
  }

  /**
   * Returns only the records of cells that just entered the window, and an empty array when the
   * centre cell is unchanged.
   */
  public final short[][] getVisibleObjects(int pixelX, int pixelY) {
    if (validatorSeed10 != SplashScreen.charTable[10]) {
      return null;
    }
    short[][] result = new short[0][];
    int cellX = DrawUtil.divideRoundToZero(pixelX, gridWidth);
    int cellY = DrawUtil.divideRoundToZero(pixelY, gridHeight);
    if (cellX != lastCellX || cellY != lastCellY) {
      int minX = cellX - viewHalfW;
      int minY = cellY - viewHalfH;
      int maxX = cellX + viewHalfW;
      int maxY = cellY + viewHalfH;
      int oldMinX = lastCellX - viewHalfW;
      int oldMinY = lastCellY - viewHalfH;
      int oldMaxX = lastCellX + viewHalfW;
      int oldMaxY = lastCellY + viewHalfH;
      // Clipping the old window to the new one leaves their overlap, or an empty range if they
      // don't meet.
      if (oldMinX < minX) {
        oldMinX = minX;
      }
      if (oldMaxX > maxX) {
        oldMaxX = maxX;
      }
      if (oldMinY < minY) {
        oldMinY = minY;
      }
      if (oldMaxY > maxY) {
        oldMaxY = maxY;
      }
      // only collect the strips that were not visible at the last position
      if (oldMinX <= oldMaxX && oldMinY <= oldMaxY) {
        int stripX0;
        int stripX1;
        // Example: halfW 5 with the centre moving from x 10 to 11 gives a new window of 6 to 16
        // and an overlap of 6 to 15. The new column strip is therefore 16 to 16.
        if (oldMinX == minX) {
          stripX0 = oldMaxX + 1;
          stripX1 = maxX;
        } else {
          stripX1 = oldMinX - 1;
          stripX0 = minX;
        }
        int stripY0;
        int stripY1;
        if (oldMinY == minY) {
          stripY0 = oldMaxY + 1;
          stripY1 = maxY;
        } else {
          stripY1 = oldMinY - 1;
          stripY0 = minY;
        }
        // The first batch is the full-height column strip outside the overlap.
        result = collectObjects(stripX0, minY, stripX1, maxY);
        short[][] extra;
        int extraLength;
        int sliceX0;
        int sliceY0;
        int sliceX1;
        // The second batch is the row strip across the rest of the width, so corner cells are not
        // collected twice. When the y centre is unchanged, that strip runs from maxY + 1 to maxY
        // and comes back empty.
        if (stripX1 == maxX) {
          sliceX0 = minX;
          sliceY0 = stripY0;
          sliceX1 = stripX0 - 1;
        } else {
          sliceX0 = stripX1 + 1;
          sliceY0 = stripY0;
          sliceX1 = maxX;
        }
        extra = collectObjects(sliceX0, sliceY0, sliceX1, stripY1);
        if ((extraLength = extra.length) > 0) {
          int resultLength = result.length;
          result = DrawUtil.resizeShortArrays(result, resultLength, extraLength);
          System.arraycopy(extra, 0, result, resultLength, extraLength);
        }
      } else {
        result = collectObjects(minX, minY, maxX, maxY);
      }
      // Updated only after a change, so an unchanged cell keeps returning empty.
      lastCellX = (short) cellX;
      lastCellY = (short) cellY;
    }
    return result;
  }

  /**
   * The new view replaces camera; refreshRegion and paint reach it only through that field.
   */
  public final TileMapView createCache() {
    if (validatorSeed12 != SplashScreen.charTable[12]) {
      return null;
    }
    camera = new TileMapView(this);
    return camera;
  }

  /**
   * Called at the start of loadLevel, so a level loads with no view until createCache runs again.
   */
  public final void releaseCache() {
    if (validatorSeed8 != SplashScreen.charTable[8]) {
      return;
    }
    if (camera != null) {
      camera.reset();
      camera = null;
    }
  }

  /**
   * Does nothing without a camera. Otherwise it resubmits every sprite, layer 0 first, on each
   * call before the view draws.
   */
  public final void paint(Graphics graphics) {
    if (validatorSeed12 != SplashScreen.charTable[12]) {
      return;
    }
    if (camera != null) {
      camera.clearLayers();
      for (int li = 0; li < layers.length; ++li) {
        Entity[] sprites = layers[li];
        for (int si = 0; si < sprites.length; ++si) {
          Entity sprite = sprites[si];
          camera.addSprite(sprite);
        }
      }
      camera.paint(graphics);
    }
  }

  // flagData bits: 7 = object placed, 5-6 = category, 0-4 = type index
  private void setFlagBit(int cx, int cy, boolean flag) {
    if (validatorSeed8 != SplashScreen.charTable[8]) {
      return;
    }
    flagData[cx][cy] = (byte) DrawUtil.setFlag(flagData[cx][cy], flag, 128);
  }

  /**
   * Reads bits 5-6 of the cell's flag byte (0 to 3).
   */
  public final int getCategory(int cx, int cy) {
    if (validatorSeed9 != SplashScreen.charTable[9]) {
      return 0;
    }
    return (flagData[cx][cy] & 96) >>> 5;
  }

  private void setCategory(int cx, int cy, int category) {
    if (validatorSeed11 != SplashScreen.charTable[11]) {
      return;
    }
    flagData[cx][cy] = (byte) DrawUtil.insertBits(flagData[cx][cy], category, 96, 5);
  }

  public final int getTypeIndex(int cx, int cy) {
    if (validatorSeed9 != SplashScreen.charTable[9]) {
      return 0;
    }
    return flagData[cx][cy] & 31;
  }

  private void setTypeIndex(int cx, int cy, int typeIndex) {
    if (validatorSeed11 != SplashScreen.charTable[11]) {
      return;
    }
    flagData[cx][cy] = (byte) DrawUtil.insertBits(flagData[cx][cy], typeIndex, 31, 0);
  }

  /**
   * Bit 15 of the cell; placeObject sets it on every cell an object covers.
   */
  private boolean isBlocked(int cx, int cy) {
    if (validatorSeed13 != SplashScreen.charTable[13]) {
      return false;
    }
    if ((tileData[cx][cy] & 32768) != 0) {
      return true;
    } else {
      return false;
    }
  }

  private void setBlocked(int cx, int cy, boolean blocked) {
    if (validatorSeed12 != SplashScreen.charTable[12]) {
      return;
    }
    tileData[cx][cy] = (short) DrawUtil.setFlag(tileData[cx][cy], blocked, 32768);
  }

  /**
   * Bit 14, set by loadLevel for cells whose byte had bit 7.
   */
  private boolean isMarked(int cx, int cy) {
    if (validatorSeed12 != SplashScreen.charTable[12]) {
      return false;
    }
    if ((tileData[cx][cy] & 16384) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Writes bits 13-14; the value is expected to be 0 to 3.
   */
  private void setGroup(int cx, int cy, int group) {
    if (validatorSeed10 != SplashScreen.charTable[10]) {
      return;
    }
    tileData[cx][cy] = (short) DrawUtil.insertBits(tileData[cx][cy], group, 24576, 13);
  }

  /**
   * Writes bits 9-12 (0 to 15), the same bits getAttrIndex reads as the attributes index.
   */
  private void setSpriteIndex(int cx, int cy, int spriteIndex) {
    if (validatorSeed13 != SplashScreen.charTable[13]) {
      return;
    }
    tileData[cx][cy] = (short) DrawUtil.insertBits(tileData[cx][cy], spriteIndex, 7680, 9);
  }

  /**
   * Reads bits 7-8 of the cell.
   */
  public final int getGroup(int cx, int cy) {
    if (validatorSeed10 != SplashScreen.charTable[10]) {
      return 0;
    }
    return (tileData[cx][cy] & 384) >>> 7;
  }

  public final int getTileIndex(int cx, int cy) {
    if (validatorSeed10 != SplashScreen.charTable[10]) {
      return 0;
    }
    return tileData[cx][cy] & 127;
  }

  private void setTileIndex(int cx, int cy, int tileIndex) {
    if (validatorSeed9 != SplashScreen.charTable[9]) {
      return;
    }
    tileData[cx][cy] = (short) DrawUtil.insertBits(tileData[cx][cy], tileIndex, 127, 0);
  }

  private void clearTiles() {
    if (validatorSeed12 != SplashScreen.charTable[12]) {
      return;
    }
    tileLayer = null;
    tileOutputMap = null;
  }

  /**
   * Zeroes sizes and margins too, so mapWidth and mapHeight read 0 until initGrid runs.
   */
  private void clearMap() {
    if (validatorSeed9 != SplashScreen.charTable[9]) {
      return;
    }
    tileData = null;
    flagData = null;
    overlayMarginTop = 0;
    overlayMarginBottom = 0;
    overlayMarginLeft = 0;
    overlayMarginRight = 0;
    layerParamG = 0;
    layerParamH = 0;
    layerFlags = null;
    layerMasks = null;
    gridCountH = 0;
    gridCountV = 0;
    gridWidth = 0;
    gridHeight = 0;
    mapWidth = 0;
    mapHeight = 0;
  }

  /**
   * Pixel size is cell count times cell size; for example, 40 cells of 16 pixels give mapWidth
   * 640.
   */
  private void initGrid(int gridH, int gridV, int gw, int gh) {
    if (validatorSeed12 != SplashScreen.charTable[12]) {
      return;
    }
    gridCountH = (short) gridH;
    gridCountV = (short) gridV;
    gridWidth = (byte) gw;
    gridHeight = (byte) gh;
    mapWidth = gridCountH * gridWidth;
    mapHeight = gridCountV * gridHeight;
    tileData = new short[gridCountH][gridCountV];
    flagData = new byte[gridCountH][gridCountV];
  }

  /**
   * The flag array is created on first use with three entries.
   */
  private void setLayerFlag(int layer) {
    if (validatorSeed12 != SplashScreen.charTable[12]) {
      return;
    }
    if (layerFlags == null) {
      layerFlags = new boolean[3];
    }
    layerFlags[layer] = true;
  }

  private void initLayerFlags() {
    if (validatorSeed10 != SplashScreen.charTable[10]) {
      return;
    }
    // Only slot 3 has masks; the others are null and are not read by updateLayer.
    layerMasks = new boolean[][]{null, null, null, {false, false, true, false}, null};
  }

  /**
   * Touches only layerMasks[3]. The &= true leaves masks[bit] as it is, and masks[3] becomes true
   * once it is ORed with a true entry. Starting from {false, false, true, false}, a bit of 2 sets
   * it.
   */
  private void updateLayer(int bit) {
    if (validatorSeed8 != SplashScreen.charTable[8]) {
      return;
    }
    boolean[] masks;
    for (int li = 3; li <= 3; ++li) {
      masks = layerMasks[li];
      masks[bit] &= true;
      masks[3] |= masks[bit];
    }
  }

  public final boolean isFlagged(int cx, int cy) {
    if (validatorSeed12 != SplashScreen.charTable[12]) {
      return false;
    }
    if ((flagData[cx][cy] & 128) != 0) {
      return true;
    } else {
      return false;
    }
  }

  private int getAttrIndex(int cx, int cy) {
    if (validatorSeed13 != SplashScreen.charTable[13]) {
      return 0;
    }
    return (tileData[cx][cy] & 7680) >>> 9;
  }

  // a negative type index removes the object at the cell instead of placing one
  private void placeObject(int cx, int cy, int typeIndex, int attrIndex) {
    if (validatorSeed10 != SplashScreen.charTable[10]) {
      return;
    }
    byte[] spec;
    if (typeIndex >= 0) {
      setFlagBit(cx, cy, true);
      setTypeIndex(cx, cy, typeIndex);
      setCategory(cx, cy, attrIndex);
      // The layer record for this type. Cells are blocked only when attributes.ids[spec[6]] is
      // nonzero, covering spec[2] by spec[3] cells from (cx, cy), clipped at the map edge.
      byte attr = (spec = layerInfo[typeIndex])[6];
      if (attributes.ids[attr] != 0) {
        byte spanX = spec[2];
        byte spanY = spec[3];
        int endX = Math.min(cx + spanX, gridCountH) - 1;
        int endY = Math.min(cy + spanY, gridCountV) - 1;
        int ry = endY;
        for (; ry >= cy; --ry) {
          for (int rx = endX; rx >= cx; --rx) {
            setBlocked(rx, ry, true);
            // Covered cells take the category as group and spec[6] as their attributes index, so
            // collision tests use the object's shape for them.
            setGroup(rx, ry, attrIndex);
            setSpriteIndex(rx, ry, attr);
          }
        }
      }
      setLayerFlag(spec[5]);
      updateLayer(spec[5]);
    } else {
      // Removal reads the type back from the cell, since the caller passes none.
      typeIndex = getTypeIndex(cx, cy);
      setFlagBit(cx, cy, false);
      spec = layerInfo[typeIndex];
      if (isBlocked(cx, cy)) {
        byte spanX = spec[2];
        byte spanY = spec[3];
        int endX = Math.min(cx + spanX, gridCountH) - 1;
        int endY = Math.min(cy + spanY, gridCountV) - 1;
        int ry = endY;
        for (; ry >= cy; --ry) {
          for (int rx = endX; rx >= cx; --rx) {
            setBlocked(rx, ry, false);
            setGroup(rx, ry, getGroup(rx, ry));
            // Each covered cell gets back the sprite index its own tile maps to.
            setSpriteIndex(rx, ry, tileOutputMap[getTileIndex(rx, ry)]);
          }
        }
      }
    }
    int spriteW = layerSprites.imageWidth(typeIndex);
    int spriteH = layerSprites.imageHeight(typeIndex);
    // The sprite is centred over the object's cell span and bottom-aligned, then lifted by
    // spec[4]. For example, cx 3, gridWidth 16, span 2 and sprite width 24 give 48 + (32 - 24) / 2
    // = 52. With cy 5, span 1, gridHeight 16, height 40 and offset 0, py is 96 - 40 = 56. The
    // refresh then covers cells 3 to 4 across and 3 to 5 down.
    int px = cx * gridWidth + (spec[2] * gridWidth - spriteW >> 1);
    int py = (cy + spec[3]) * gridHeight - spriteH - spec[4];
    refreshRegion(Math.max(px / gridWidth, 0), Math.max(py / gridHeight, 0), Math.min((px + spriteW - 1) / gridWidth, gridCountH - 1), Math.min((py + spriteH - 1) / gridHeight, gridCountV - 1));
  }

  /**
   * Inclusive cell bounds, passed on only while a view exists.
   */
  private void refreshRegion(int x0, int y0, int x1, int y1) {
    if (validatorSeed11 != SplashScreen.charTable[11]) {
      return;
    }
    if (camera != null) {
      camera.repaintRegion(x0, y0, x1, y1);
    }
  }

  private void clearSprites() {
    if (validatorSeed11 != SplashScreen.charTable[11]) {
      return;
    }
    layerSprites = null;
    layerInfo = null;
  }

  private void allocSprites(int count) {
    if (validatorSeed8 != SplashScreen.charTable[8]) {
      return;
    }
    // Nine bytes per record: the seven unpacked fields plus the two extras nibbles.
    layerInfo = new byte[count][9];
  }

  /**
   * Appends at the end of the layer and records the layer on the sprite, which add and
   * removeEntity rely on.
   */
  public final void addToLayer(int layer, Entity sprite) {
    if (validatorSeed10 != SplashScreen.charTable[10]) {
      return;
    }
    int length = layers[layer].length;
    layers[layer] = Entity.resize(layers[layer], length, 1);
    sprite.layer = (byte) layer;
    layers[layer][length] = sprite;
  }

  /**
   * Inserts at the front, so paint submits this sprite first within its layer.
   */
  public final void putInLayer(int layer, Entity sprite) {
    if (validatorSeed9 != SplashScreen.charTable[9]) {
      return;
    }
    layers[layer] = Entity.resize(layers[layer], 0, 1);
    sprite.layer = (byte) layer;
    layers[layer][0] = sprite;
  }

  public final void add(Entity sprite) {
    if (validatorSeed9 != SplashScreen.charTable[9]) {
      return;
    }
    addToLayer(sprite.layer, sprite);
  }

  public final void removeAt(int layer, int index) {
    if (validatorSeed9 != SplashScreen.charTable[9]) {
      return;
    }
    layers[layer] = Entity.resize(layers[layer], index, -1);
  }

  /**
   * Matches by identity, searching from the end, and removes at most one occurrence; an absent
   * sprite leaves the layer unchanged.
   */
  private void removeSpriteFrom(int layer, Entity sprite) {
    if (validatorSeed9 != SplashScreen.charTable[9]) {
      return;
    }
    int length = layers[layer].length;
    while (--length >= 0) {
      if (sprite == layers[layer][length]) {
        removeAt(layer, length);
        break;
      }
    }
  }

  public final void removeEntity(Entity sprite) {
    if (validatorSeed9 != SplashScreen.charTable[9]) {
      return;
    }
    // Uses the layer stored on the sprite, so a sprite whose layer field was changed after
    // insertion is not found.
    removeSpriteFrom(sprite.layer, sprite);
  }

  private void initSpriteLists() {
    if (validatorSeed8 != SplashScreen.charTable[8]) {
      return;
    }
    // Ten empty layers; any layer index passed elsewhere has to be 0 to 9.
    layers = new Entity[10][0];
  }

  // result bits: 1 = blocked below, 64 = blocked above, 4 = blocked right, 2 = blocked left
  private int moveSprite(Entity sprite, int[] blockers, boolean probe) {
    if (validatorSeed9 != SplashScreen.charTable[9]) {
      return 0;
    }
    int result = 0;
    // Zero velocity changes nothing and reports no contact.
    if (sprite.velocityX == 0 && sprite.velocityY == 0) {
      return 0;
    }
    // A move that keeps the rounded pixel position needs no collision test and just accumulates
    // the fraction.
    if (FixedMath.toIntRounded(sprite.fixedX + sprite.velocityX) == sprite.x && FixedMath.toIntRounded(sprite.fixedY + sprite.velocityY) == sprite.y) {
      sprite.applyVelocity();
      return 0;
    }
    int climbType = 0;
    // Slopes are checked only while moving down; resolveTileCollision may already lift the sprite
    // here.
    if (sprite.velocityY > 0 && (climbType = resolveTileCollision(sprite)) != 0) {
      if (probe) {
        return 1;
      }
      switch (climbType) {
        case 1:
          // The slope turns horizontal speed into vertical speed. For example, case 1 with
          // velocityX 512 first slows it to 358, then sets velocityY to -358.
          if (sprite.velocityX > 0) {
            sprite.velocityX = sprite.velocityX * 70 / 100;
          }
          sprite.velocityY = -sprite.velocityX;
          break;
        case 2:
          if (sprite.velocityX < 0) {
            sprite.velocityX = sprite.velocityX * 70 / 100;
          }
          sprite.velocityY = sprite.velocityX;
          break;
        case 3:
          if (sprite.velocityX > 0) {
            sprite.velocityX = sprite.velocityX * 90 / 100;
          }
          // Unary minus binds first, so this is (-velocityX) >> 1, half the climb of cases 1 and
          // 2.
          sprite.velocityY = -sprite.velocityX >> 1;
          break;
        case 4:
          if (sprite.velocityX < 0) {
            sprite.velocityX = sprite.velocityX * 90 / 100;
          }
          sprite.velocityY = sprite.velocityX >> 1;
          break;
      }
    }
    int savedDx = sprite.velocityX;
    int savedDy = sprite.velocityY;
    // split the move into steps no larger than the sprite's own size
    int steps = Math.max(Math.max(Math.abs(savedDx) / sprite.boxes.width(0), Math.abs(savedDy) / sprite.boxes.height(0)) + 256 - 1 >> 8, 1);
    // Example: dx 5120 (20 pixels) with a box width of 8 gives 640, and (640 + 255) >> 8 = 3 steps
    // of 1706 each.
    int stepX = savedDx / steps;
    int stepY = savedDy / steps;
    int remaining = steps;
    moveLoop:
    while (--remaining >= 0) {
      int oldX = sprite.fixedX;
      int oldY = sprite.fixedY;
      short startX = sprite.x;
      short startY = sprite.y;
      // dirX is ±1 only when this step would change the rounded pixel x; otherwise it is 0.
      int dirX = stepX != 0 && FixedMath.toIntRounded(oldX + stepX) != startX ? stepX > 0 ? 1 : -1 : 0;
      int dirY;
      if ((dirY = stepY != 0 && FixedMath.toIntRounded(oldY + stepY) != startY ? stepY > 0 ? 1 : -1 : 0) != 0) {
        // A one-pixel vertical probe that is undone right after; it decides the floor/ceiling bits
        // before moving.
        sprite.moveBy(0, dirY * 256);
        // aj is the y before the step, so entries with mask bit 2 block only a sprite that started
        // above them.
        if (hasTileHit(sprite, 0, startY, 3, true) || hasOverlap(sprite, 0, startY, blockers, 0, 3, true)) {
          result |= dirY > 0 ? 1 : 64;
          dirY = 0;
          stepY = 0;
        } else {
          result &= ~(1 | 64);
        }
        sprite.setFixedPos(oldX, oldY);
      }
      if (dirX != 0) {
        // The horizontal probe includes dirY, which is already 0 if the vertical probe hit, so
        // diagonal corners are tested as well.
        sprite.moveBy(dirX * 256, dirY * 256);
        if (hasTileHit(sprite, 0, startY, 3, true) || hasOverlap(sprite, 0, startY, blockers, 0, 3, true)) {
          result |= dirX > 0 ? 4 : 2;
          dirX = 0;
          stepX = 0;
        } else {
          result &= ~(4 | 2);
        }
        sprite.setFixedPos(oldX, oldY);
      }
      // Stops the step when nothing can move or a probe found contact.
      if (probe && result != 0 || dirX == 0 && dirY == 0) {
        break;
      }
      sprite.moveBy(stepX, stepY);
      boolean hitFound = false;
      while (true) {
        // Tile hits are checked before sprite hits. Only the first hit is pushed out on each pass,
        // then the loop tests again until nothing overlaps.
        int[][] tileHits = findTileHits(sprite, 0, startY, 3, true, true);
        int hitX = 0;
        int hitY = 0;
        int hitAttr = 0;
        RectList hitShape = null;
        if (foundCount > 0) {
          int tx = tileHits[0][0];
          int ty = tileHits[0][1];
          hitShape = attributes;
          hitX = tx * gridWidth;
          hitY = ty * gridHeight;
          hitAttr = getAttrIndex(tx, ty);
        } else {
          int[][] spriteHits = findSprites(sprite, 0, startY, blockers, 0, 3, true, true);
          if (foundCount > 0) {
            Entity hitSprite;
            // findSprites rows are [layer, index into that layer].
            hitShape = (hitSprite = layers[spriteHits[0][0]][spriteHits[0][1]]).boxes;
            hitX = hitSprite.x;
            hitY = hitSprite.y;
          }
        }
        if (hitShape != null) {
          // push the sprite back out of the obstacle and test again
          hitFound = true;
          int adjX;
          if (dirX == 0) {
            adjX = 0;
          } else {
            int edgeX;
            int ownEdgeX;
            RectList edgeShape;
            int edgeAttr;
            if (dirX > 0) {
              edgeX = sprite.x + sprite.boxes.getRight(0);
              ownEdgeX = hitX;
              edgeShape = hitShape;
              edgeAttr = hitAttr;
            } else {
              edgeX = hitX + hitShape.getRight(hitAttr);
              ownEdgeX = sprite.x;
              edgeShape = sprite.boxes;
              edgeAttr = 0;
            }
            // Overlap depth along x. For example, moving right with the sprite's right edge at 115
            // and the tile starting at 112 gives adjX 3, so the sprite moves back to x - 3.
            adjX = edgeX - (ownEdgeX + edgeShape.left(edgeAttr));
          }
          int adjY;
          if (dirY == 0) {
            adjY = 0;
          } else {
            int edgeY;
            int ownEdgeY;
            RectList edgeShape;
            int edgeAttr;
            if (dirY > 0) {
              edgeY = sprite.y + sprite.boxes.bottom(0);
              ownEdgeY = hitY;
              edgeShape = hitShape;
              edgeAttr = hitAttr;
            } else {
              edgeY = hitY + hitShape.bottom(hitAttr);
              ownEdgeY = sprite.y;
              edgeShape = sprite.boxes;
              edgeAttr = 0;
            }
            adjY = edgeY - (ownEdgeY + edgeShape.top(edgeAttr));
          }
          if (dirX == 0) {
            // Shift binds after subtraction: the new pixel y is y - dirY * adjY, converted to
            // fixed point.
            sprite.setFixedPos(sprite.fixedX, sprite.y - dirY * adjY << 8);
            continue;
          }
          if (dirY == 0) {
            sprite.setFixedPos(sprite.x - dirX * adjX << 8, sprite.fixedY);
            continue;
          }
          // Compares the overlap on each axis, weighted by the other axis's step, to find which
          // axis entered last; that axis is backed out along the line of motion.
          int slideX = Math.abs(stepY) * adjX;
          int slideY = Math.abs(stepX) * adjY;
          if (slideX == slideY) {
            sprite.setFixedPos(sprite.x - dirX * adjX << 8, sprite.y - dirY * adjY << 8);
            continue;
          }
          if (slideX < slideY) {
            int projX = sprite.x - dirX * adjX << 8;
            // Y is projected along the step line to the backed-out x and limited to ±adjY pixels.
            // It is used only if it does not move back past the step's starting y.
            int clampedY = DrawUtil.clamp(sprite.fixedY + stepY * (projX - sprite.fixedX) / stepX, sprite.y - adjY << 8, sprite.y + adjY << 8);
            if (dirY == 0 || (dirY > 0 ? clampedY >= oldY : clampedY <= oldY)) {
              sprite.setFixedPos(projX, clampedY);
              continue;
            }
            sprite.setFixedPos(projX, oldY);
          } else {
            int projY = sprite.y - dirY * adjY << 8;
            int clampedX = DrawUtil.clamp(sprite.fixedX + stepX * (projY - sprite.fixedY) / stepY, sprite.x - adjX << 8, sprite.x + adjX << 8);
            if (dirX == 0 || (dirX > 0 ? clampedX >= oldX : clampedX <= oldX)) {
              sprite.setFixedPos(clampedX, projY);
              continue;
            }
            sprite.setFixedPos(oldX, projY);
          }
        }
        if (hitFound) {
          // After the push-out, the floor/ceiling and wall bits are probed again from the settled
          // position.
          int savedX = sprite.fixedX;
          int savedY = sprite.fixedY;
          short savedTileY = sprite.y;
          if (dirY != 0) {
            sprite.moveBy(0, dirY * 256);
            if (hasTileHit(sprite, 0, savedTileY, 3, true) || hasOverlap(sprite, 0, savedTileY, blockers, 0, 3, true)) {
              result |= dirY > 0 ? 1 : 64;
              dirY = 0;
            } else {
              result &= ~(1 | 64);
            }
            sprite.setFixedPos(savedX, savedY);
          }
          // When no bit is set yet, the hit is counted as a wall in the x direction without
          // probing again.
          if (result == 0) {
            result |= dirX > 0 ? 4 : 2;
            dirX = 0;
          } else if (dirX != 0) {
            sprite.moveBy(dirX * 256, dirY * 256);
            if (hasTileHit(sprite, 0, savedTileY, 3, true) || hasOverlap(sprite, 0, savedTileY, blockers, 0, 3, true)) {
              result |= dirX > 0 ? 4 : 2;
              dirX = 0;
            } else {
              result &= ~(4 | 2);
            }
            sprite.setFixedPos(savedX, savedY);
          }
          if (probe) {
            // While probing, a slope under a falling sprite counts as floor.
            if (savedDy > 0 && resolveTileCollision(sprite) != 0) {
              result |= 1;
            }
            break moveLoop;
          }
        }
        // The velocity becomes the part of this step not yet travelled, which the recursive call
        // then moves. For example, stepX 1706 with 1200 moved leaves 506.
        sprite.velocityX = dirX == 0 ? 0 : stepX - (sprite.fixedX - oldX);
        sprite.velocityY = dirY == 0 ? 0 : stepY - (sprite.fixedY - oldY);
        if (sprite.velocityX != 0 || sprite.velocityY != 0) {
          result |= moveSprite(sprite, blockers, probe);
        }
        if (climbType != 0) {
          // After a slope, sweeps down gridHeight - 1 pixels in probe mode. A hit keeps the sprite
          // there and sets the floor bit; otherwise the sprite is moved back up by the same
          // distance.
          if (sweep(sprite, blockers, true, 0, gridHeight - 1 << 8) == 0) {
            sprite.moveBy(0, -(gridHeight - 1) << 8);
          } else {
            result |= 1;
          }
        } else if (savedDy > 0 && (climbType = resolveTileCollision(sprite)) != 0) {
          result |= 1;
        }
        if (probe && result != 0) {
          break moveLoop;
        }
        continue moveLoop;
      }
    }
    // An axis keeps its original velocity unless it was blocked; a probe that found contact zeroes
    // both.
    sprite.velocityX = probe && result != 0 ? 0 : (result & (4 | 2)) == 0 ? savedDx : 0;
    sprite.velocityY = probe && result != 0 ? 0 : (result & (1 | 64)) == 0 ? savedDy : 0;
    return result;
  }

  // snaps the sprite onto a slope tile under its feet; returns the slope kind or 0
  public final int resolveTileCollision(Entity sprite) {
    if (validatorSeed11 != SplashScreen.charTable[11]) {
      return 0;
    }
    // Works only for sprites where DrawUtil.hasFlag accepts mask 252 on box 0's id.
    if (!DrawUtil.hasFlag(sprite.boxes.ids[0], 252)) {
      return 0;
    }
    int footX = sprite.x + sprite.boxes.left(0);
    int footY = sprite.y + sprite.boxes.bottom(0);
    int cellX = footX / gridWidth;
    int cellY = footY / gridHeight;
    int rowStart;
    // Scans the rows holding footY - 1 and footY under the left foot column.
    int ry = rowStart = (footY - 1) / gridHeight;
    for (ry = rowStart; ry <= cellY; ++ry) {
      if (DrawUtil.isInsideRectSize(cellX, ry, 0, 0, gridCountH, gridCountV)) {
        int attrIdx = getAttrIndex(cellX, ry);
        boolean marked = isMarked(cellX, ry);
        int tileAttr = attributes.ids[attrIdx];
        // A marked cell swaps which flag set (52 or 72) counts as a slope for the left column
        // versus the right one.
        if (marked ? DrawUtil.hasFlag(tileAttr, 52) : DrawUtil.hasFlag(tileAttr, 72)) {
          int insetX = footX - cellX * gridWidth;
          int insetY = footY - ry * gridHeight;
          // A 45-degree slope: the foot may sit at most insetX pixels down. For example, gridWidth
          // 16, foot x 37 and foot y 70 give insetX 5 and insetY 6, so the sprite is lifted 1
          // pixel and 2 is returned.
          if (DrawUtil.hasFlag(tileAttr, 12) && insetY >= insetX) {
            sprite.setPosition(sprite.x, sprite.y - (insetY - insetX));
            return 2;
          }
          // Addition binds before the shift, so the limit is (insetX + gridHeight) / 2, a
          // half-height slope raised by half a cell.
          if (DrawUtil.hasFlag(tileAttr, 80) && insetY >= insetX + gridHeight >> 1) {
            sprite.setPosition(sprite.x, sprite.y - (insetY - (insetX + gridHeight >> 1)));
            return 4;
          }
          if (DrawUtil.hasFlag(tileAttr, 160) && insetY >= insetX >> 1) {
            sprite.setPosition(sprite.x, sprite.y - (insetY - (insetX >> 1)));
            return 4;
          }
        }
      }
    }
    // The right column measures insetX from the cell's right edge and returns 1 or 3 instead of 2
    // or 4.
    int footRight = footX + (sprite.boxes.width(0) - 1);
    int rightCell = footRight / gridWidth;
    for (ry = rowStart; ry <= cellY; ++ry) {
      if (DrawUtil.isInsideRectSize(rightCell, ry, 0, 0, gridCountH, gridCountV)) {
        int attrIdx = getAttrIndex(rightCell, ry);
        int tileAttr = attributes.ids[attrIdx];
        boolean marked;
        if ((marked = isMarked(rightCell, ry)) ? DrawUtil.hasFlag(tileAttr, 72) : DrawUtil.hasFlag(tileAttr, 52)) {
          int insetX = (rightCell + 1) * gridWidth - 1 - footRight;
          int insetY = footY - ry * gridHeight;
          if (DrawUtil.hasFlag(tileAttr, 12) && insetY >= insetX) {
            sprite.setPosition(sprite.x, sprite.y - (insetY - insetX));
            return 1;
          }
          if (DrawUtil.hasFlag(tileAttr, 80) && insetY >= insetX + gridHeight >> 1) {
            sprite.setPosition(sprite.x, sprite.y - (insetY - (insetX + gridHeight >> 1)));
            return 3;
          }
          if (DrawUtil.hasFlag(tileAttr, 160) && insetY >= insetX >> 1) {
            sprite.setPosition(sprite.x, sprite.y - (insetY - (insetX >> 1)));
            return 3;
          }
        }
      }
    }
    return 0;
  }

  /**
   * keepX and keepY put back the velocity from before the move, overriding the zero moveSprite
   * leaves on a blocked axis.
   */
  public final int moveSpriteChecked(Entity sprite, int[] blockers, boolean probe, boolean keepX, boolean keepY) {
    if (validatorSeed8 != SplashScreen.charTable[8]) {
      return 0;
    }
    int savedDx = sprite.velocityX;
    int savedDy = sprite.velocityY;
    int moved = moveSprite(sprite, blockers, probe);
    if (keepX) {
      sprite.velocityX = savedDx;
    }
    if (keepY) {
      sprite.velocityY = savedDy;
    }
    return moved;
  }

  public final int move(Entity sprite, int[] blockers, boolean probe, boolean keepX) {
    if (validatorSeed9 != SplashScreen.charTable[9]) {
      return 0;
    }
    // Same as moveSpriteChecked with only the x velocity kept.
    return moveSpriteChecked(sprite, blockers, probe, keepX, false);
  }

  public final int probe(Entity sprite, int[] blockers, boolean probe, boolean keepY) {
    if (validatorSeed11 != SplashScreen.charTable[11]) {
      return 0;
    }
    // Same as moveSpriteChecked with only the y velocity kept.
    return moveSpriteChecked(sprite, blockers, probe, false, keepY);
  }

  /**
   * Moves by dx and dy instead of the sprite's velocity, then restores the velocity; the position
   * change is kept.
   */
  public final int sweep(Entity sprite, int[] blockers, boolean probe, int dx, int dy) {
    if (validatorSeed9 != SplashScreen.charTable[9]) {
      return 0;
    }
    int savedDx = sprite.velocityX;
    int savedDy = sprite.velocityY;
    sprite.velocityX = dx;
    sprite.velocityY = dy;
    int moved = moveSprite(sprite, blockers, probe);
    sprite.velocityX = savedDx;
    sprite.velocityY = savedDy;
    return moved;
  }

  public static boolean overlaps(Entity a, int ai, Entity b, int bi, boolean probe) {
    if (validatorSeed13 != SplashScreen.charTable[13]) {
      return false;
    }
    // A box index past either box list counts as no overlap.
    if (ai >= a.boxes.count || bi >= b.boxes.count) {
      return false;
    } else {
      return Entity.overlapsAt(a, ai, b, bi, probe);
    }
  }

  /**
   * Fills overlapBuffer with indices of entries in others that overlap box ai of the sprite, with
   * hitCount as the count. With probe set, a box whose id has no bit in mask finds nothing.
   */
  private byte[] findOverlapping(Entity sprite, int ai, int aj, Entity[] others, int bi, int mask, boolean probe, boolean firstOnly) {
    if (validatorSeed13 != SplashScreen.charTable[13]) {
      return null;
    }
    hitCount = 0;
    if (ai >= sprite.boxes.count || probe && (sprite.boxes.ids[ai] & mask) == 0) {
      return overlapBuffer;
    }
    byte oi = (byte) others.length;
    while (--oi >= 0) {
      // The sprite itself is skipped and the other box must share a mask bit. Boxes with mask bit
      // 2 count only when aj plus the sprite's bottom is at or above their top.
      if (sprite != others[oi] && (others[oi].boxes.ids[bi] & mask) != 0 && (!probe || (others[oi].boxes.ids[bi] & mask & 2) == 0 || aj + sprite.boxes.bottom(ai) <= others[oi].y + others[oi].boxes.top(bi))) {
        if (overlaps(sprite, ai, others[oi], bi, probe)) {
          overlapBuffer[hitCount++] = oi;
          if (firstOnly) {
            break;
          }
        }
      }
    }
    return overlapBuffer;
  }

  public final boolean hasOverlap(Entity sprite, int ai, int aj, int[] sectionList, int bi, int mask, boolean probe) {
    if (validatorSeed11 != SplashScreen.charTable[11]) {
      return false;
    }
    if (sectionList != null) {
      for (int si = sectionList.length - 1; si >= 0; --si) {
        // Stops at the first listed layer with a hit; a null list means no overlap.
        findOverlapping(sprite, ai, aj, layers[sectionList[si]], bi, mask, probe, true);
        if (hitCount > 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Collects [layer, index] rows for every listed layer; with firstOnly it stops after the first
   * layer that reports a hit.
   */
  private int[][] findSprites(Entity sprite, int ai, int aj, int[] sectionList, int bi, int mask, boolean probe, boolean firstOnly) {
    if (validatorSeed8 != SplashScreen.charTable[8]) {
      return null;
    }
    foundCount = 0;
    if (sectionList != null) {
      int sl = sectionList.length;
      while (--sl >= 0) {
        byte[] found = findOverlapping(sprite, ai, aj, layers[sectionList[sl]], bi, mask, probe, firstOnly);
        int hits = hitCount;
        while (--hits >= 0) {
          hitBuffer[foundCount][0] = sectionList[sl];
          hitBuffer[foundCount++][1] = found[hits];
        }
        if (firstOnly && foundCount > 0) {
          break;
        }
      }
    }
    return hitBuffer;
  }

  private int[][] findTileHits(Entity sprite, int ai, int aj, int mask, boolean probe, boolean firstOnly) {
    if (validatorSeed11 != SplashScreen.charTable[11]) {
      return null;
    }
    foundCount = 0;
    if (ai >= sprite.boxes.count || probe && (sprite.boxes.ids[ai] & mask) == 0) {
      return hitBuffer;
    }
    // The covered cell range is clamped to the grid. For example, box left 20 and width 10 with
    // gridWidth 16 cover cell 1 only (20 / 16 and 29 / 16).
    int left = sprite.x + sprite.boxes.left(ai);
    int top = sprite.y + sprite.boxes.top(ai);
    int cellLeft = left / gridWidth;
    int cellTop = top / gridHeight;
    int cellRight = (left + sprite.boxes.width(ai) - 1) / gridWidth;
    int cellBottom = (top + sprite.boxes.height(ai) - 1) / gridHeight;
    if (cellLeft < 0) {
      cellLeft = 0;
    }
    if (cellRight >= gridCountH) {
      cellRight = gridCountH - 1;
    }
    if (cellTop < 0) {
      cellTop = 0;
    }
    if (cellBottom >= gridCountV) {
      cellBottom = gridCountV - 1;
    }
    int pxLeft = cellLeft * gridWidth;
    int pxTop = cellTop * gridHeight;
    for (int cy = cellTop; cy <= cellBottom; ++cy) {
      int pxX = pxLeft;
      for (int cx = cellLeft; cx <= cellRight; ++cx) {
        int attr = getAttrIndex(cx, cy);
        // The cell's shape must share a mask bit with mask. Shapes with bit 2 count only when the
        // sprite's bottom, offset from aj, is at or above the shape's top in that cell.
        if ((attributes.ids[attr] & mask) != 0 && (!probe || (attributes.ids[attr] & mask & 2) == 0 || aj + sprite.boxes.bottom(0) <= pxTop + attributes.top(attr))) {
          if (Entity.overlapsRect(sprite, ai, attributes, attr, pxX, pxTop, probe)) {
            hitBuffer[foundCount][0] = cx;
            hitBuffer[foundCount++][1] = cy;
            if (firstOnly) {
              return hitBuffer;
            }
          }
        }
        pxX += gridWidth;
      }
      pxTop += gridHeight;
    }
    return hitBuffer;
  }

  public final boolean hasTileHit(Entity sprite, int ai, int aj, int mask, boolean probe) {
    if (validatorSeed8 != SplashScreen.charTable[8]) {
      return false;
    }
    findTileHits(sprite, ai, aj, mask, probe, true);
    if (foundCount > 0) {
      return true;
    } else {
      return false;
    }
  }

  public TileMap() {
    byte[] bs;
    // /gameconfig holds a count byte, then 8-byte entries (a big-endian int and four bytes) for
    // attributes, then a count and one byte per sectionCounts entry, then a count and one tile
    // count per type.
    int entryCount = (bs = DrawUtil.readResource("/gameconfig"))[0] & 255;
    attributes = new RectList();
    int pos = 1;
    for (int entryDone = 0; entryDone < entryCount; ++entryDone) {
      attributes.add(DrawUtil.readIntBE(bs, pos), new byte[]{bs[pos + 4], bs[pos + 5], bs[pos + 6], bs[pos + 7]});
      pos += 8;
    }
    int sectionTotal = bs[pos++] & 255;
    sectionCounts = new short[sectionTotal];
    for (int si = 0; si < sectionTotal; ++si) {
      sectionCounts[si] = (short) (bs[pos++] & 255);
    }
    int typeCount;
    // Type tile counts become offsets; for example, counts 3, 5 and 2 give 0, 3 and 8, and
    // tileImages gets 10 slots.
    typeOffsets = new short[typeCount = bs[pos++] & 255];
    int tileTotal = 0;
    for (int ti = 0; ti < typeCount; ++ti) {
      typeOffsets[ti] = (short) tileTotal;
      tileTotal += bs[pos++] & 255;
    }
    tileImages = new Image[tileTotal];
    // The layers exist right after construction, so sprites can be added before any level loads.
    initSpriteLists();
  }
}
