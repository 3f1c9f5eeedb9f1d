/*
 * Runs one play session of the side-scrolling game: it loads a level's objects into a TileMap,
 * steps the player, its companion, enemies, props and a boss each frame, resolves hits, and draws
 * the world with a HUD, banners and dialog boxes. update() first lets updateMenu handle the
 * overlay menus, then applies any queued sceneState (play, intro, level-up pause, ending text or
 * dialog) and runs that state's logic; render() draws according to the same two states. Every
 * entity changes behaviour through a mode/nextMode pair: each updater applies the queued mode,
 * runs its entry code, then its per-tick code, and repeats until no new mode is queued. Progress
 * (level, chapter, experience, charges, per-chapter rating) is read from GameCore's stats on load
 * and written back when a level is left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene implements Scene {
   private final int screenWidth;
   private final int screenHeight;
   /**
    * Overlay menu state installed by updateMenu. Value 0 is normal play; while it holds any other
    * value, update skips all game logic.
    */
   private byte menuState;
   /**
    * Queued menu state, where -1 means nothing is pending. It starts at 0 so that the first
    * updateMenu call installs the two play-mode buttons.
    */
   private byte nextMenuState = 0;
   /**
    * Level to load on the next play-state update. A value of -1 loads the ending, and the -10 that
    * loadLevel leaves behind means nothing is queued; update only loads when the value is at least
    * -2.
    */
   private int nextLevel;
   private int currentLevel = -1;
   /**
    * A chapter spans three levels. Its first level is chapter * 3, and updateExit advances the
    * chapter after each level whose index leaves remainder 2 when divided by 3.
    */
   private int chapter;
   /**
    * Vertical camera lead relative to the player, set to a negative third of the view height each
    * time the camera is rebuilt.
    */
   private int cameraOffsetY;
   /**
    * Scene states seen in update: 0 play, 1 intro run-in, 2 the short pause after a level-up, 3
    * scrolling ending text, 4 dialog. It changes only when update applies nextSceneState, which
    * then resets stateTicks.
    */
   private byte sceneState;
   private byte nextSceneState = 0;
   private int stateTicks;
   /**
    * Intro strip state. introScroll grows to introLength over 100 ticks, and the strip repeats
    * every introTileWidth pixels.
    */
   public int introScroll;
   public int introLength;
   public int introTileWidth;
   /**
    * Screen point where the title and level-up banners are centred, captured from the camera when
    * either banner starts.
    */
   public int bannerX;
   public int bannerY;
   /**
    * Title banner clock. -1 means idle, and updateEffects drives it from 0 through 60.
    */
   public int titleTicks = -1;
   public String titleText;
   public int titleHalfWidth;
   public int titleRise;
   /**
    * Level-up banner clock, -1 when idle. levelUpSpan is the current width of the wave strip.
    */
   public int levelUpTicks = -1;
   public int levelUpSpan;
   /**
    * Tick count of the frame drawn around HUD box 1 when the charge reaches a threshold, -1 when
    * idle.
    */
   private int flashTicks = -1;
   private int flashColor;
   private Entity player;
   private int health;
   /**
    * Health carried over a level reload: saveProgress stores it, and loadProgress copies it back
    * into health.
    */
   private int savedHealth;
   private int maxHealth;
   /**
    * Charges spent by charged releases, 1, 2 or 5 per release depending on the charge tier. Each
    * collected pickup adds one.
    */
   private int charges;
   private int level;
   private int experience;
   private int experienceNeeded;
   private int attackPower;
   /**
    * Width in pixels of the drawn health bar. render eases it toward the true value instead of
    * jumping.
    */
   private int displayedHealthWidth;
   /**
    * Fractional health from regeneration, in 1/256 units, so that small per-tick gains are not
    * lost to rounding.
    */
   private int regenAccumulator;
   /**
    * Chapter score. It is set to 100 on the chapter's first level and loses 3 on each hit, never
    * dropping below 0; saveProgress keeps the best value per chapter.
    */
   private byte rating;
   private Entity companion;
   /**
    * Charge counter while the player holds an attack (mode 14). The thresholds 8, 18 and 33 pick
    * the release tier and the HUD bar band.
    */
   private int chargeLevel;
   /**
    * Boss attack-pattern pools used as shuffle bags by updateBoss mode 3.
    */
   private byte[] primaryPatterns;
   private byte[] secondaryPatterns;
   /**
    * HUD entity. Its boxes mark the screen areas for health (0), charge (1), experience (2), level
    * digits (3) and charge count (4).
    */
   private Entity hud;
   private TileMap world;
   private int savedScrollX;
   private int savedScrollY;
   /**
    * Object entries kept to spawn repeatedly, or to be dropped later, while their kind needs it.
    * They use the same five-short layout as spawn, with bits 5 to 7 of entry[4] giving the kind.
    */
   private short[][] spawners;
   /**
    * Half-size in tiles of the active window around the camera centre. Objects outside the window
    * of (2 * range + 1) tiles are culled.
    */
   private int viewRangeX;
   private int viewRangeY;
   /**
    * Enemy behaviour scripts indexed first by entity type, then by mode; see initBehaviours and
    * updateEnemy.
    */
   private int[][][] behaviours;
   private TextPanel textBox;
   /**
    * Index into talk.pak of the dialog to start, -1 for none. Any value of 0 or more switches the
    * scene to state 4 at the end of update.
    */
   private byte pendingDialog;
   /**
    * For each speaker id read from a dialog line, the {layer, index} of the entity the speech box
    * points at.
    */
   private byte[][] speakerSlots;
   /**
    * Current speaker id, used as an index into speakerSlots; it must stay below its length of 3.
    */
   private byte speaker;
   private String[] dialogLines;
   private byte dialogIndex;
   /**
    * Entity types passed to world movement and overlap calls as solid for the player and enemies.
    */
   private final int[] blockers;
   /**
    * Cleared by the dialog state and by boss mode 1 so the player ignores input. updatePlayer sets
    * it back to true at its end, so each clear lasts one update.
    */
   private boolean inputEnabled;
   /**
    * Marks the cached ground test as stale after the player moves. isPlayerAirborne recomputes it
    * at most once per move.
    */
   private boolean airborneDirty;
   private boolean airborneCached;
   // each method runs only while its seed matches SplashScreen.charTable
   public static int guardSeed0 = 49931;
   public static int guardSeed1 = 6288;
   public static int guardSeed2 = 17157;
   public static int guardSeed3 = 508;
   public static int guardSeed4 = 62346;
   public static int guardSeed5 = 9794;
   public static int guardSeed6 = 60825;
   public static int guardSeed7 = 23665;

   /**
    * Nothing is prepared here beyond the guard check; levels are loaded later from update through
    * loadLevel.
    */
   public final void load() {
      if(guardSeed7 != SplashScreen.charTable[7]) return;
   }

   /**
    * The order matters here. Behaviours and the TileMap must exist before loadProgress, which sets
    * level and maxHealth through recalcStats; only then can health and savedHealth be filled to
    * maxHealth. A game starting at chapter 0 begins with the intro (state 1), while a later
    * chapter goes straight to play with that chapter's first level queued.
    */
   public GameScene() {
      this.screenWidth = GameCore.screenWidth;
      this.screenHeight = GameCore.screenHeight;
      // -1 means no camera scroll has been saved, so restoreCamera(false) does nothing.
      this.savedScrollX = -1;
      this.spawners = new short[0][];
      // -1: no dialog pending.
      this.pendingDialog = -1;
      this.speakerSlots = new byte[][] {{3, 1}, {3, 0}, {5, 0}};
      this.blockers = new int[] {0};
      this.inputEnabled = true;
      GameCore.muted = false;
      GameCore.menuOpen = false;
      GameCore.running = true;
      this.initBehaviours();
      this.world = new TileMap();
      this.loadProgress();
      this.health = this.maxHealth;
      this.savedHealth = this.maxHealth;
      this.chapter = GameCore.getStat(5);
      this.nextLevel = this.chapter * 3;
      this.nextSceneState = (byte)(this.nextLevel == 0?1:0);
   }

   /**
    * Stores level and chapter as stats, then experience and charges as big-endian shorts at byte
    * offsets 0 and 3 of stats[1]. When finished is true, health refills on the next loadProgress,
    * the chapter keeps its best rating, and stat 14 keeps the highest chapter reached; otherwise
    * the current health is carried over.
    */
   private void saveProgress(boolean finished) {
      if(guardSeed5 != SplashScreen.charTable[5]) return;
      GameCore.setStat(2, this.level);
      GameCore.setStat(5, this.chapter);
      DrawUtil.writeShortBE(GameCore.stats[1], 0, this.experience);
      DrawUtil.writeShortBE(GameCore.stats[1], 3, this.charges);
      if(finished) {
         this.savedHealth = this.maxHealth;
         // updateExit has already advanced chapter, so chapter - 1 is the chapter just completed.
         // For example, finishing level 2 moves chapter from 0 to 1 and writes stat 6.
         GameCore.setStat(6 + this.chapter - 1, Math.max(this.rating, GameCore.getStat(6 + this.chapter - 1)));
         GameCore.setStat(14, Math.max(this.chapter, GameCore.getStat(14)));
      } else {
         this.savedHealth = this.health;
      }

   }

   /**
    * Restores the saved state. recalcStats must run before the caller reads maxHealth. Experience
    * and charges come from the same stats[1] offsets that saveProgress writes.
    */
   private void loadProgress() {
      if(guardSeed1 != SplashScreen.charTable[1]) return;
      this.health = this.savedHealth;
      this.level = GameCore.getStat(2);
      this.recalcStats();
      this.experience = DrawUtil.readShortBE(GameCore.stats[1], 0);
      this.charges = DrawUtil.readShortBE(GameCore.stats[1], 3);
   }

   /**
    * Linear stat curves in integer division. Level 1 gives maxHealth 12544 / 98 = 128, attackPower
    * 490 / 98 = 5 and experienceNeeded 1568 / 98 = 16. Level 2 gives 144, 7 and 117.
    */
   private void recalcStats() {
      if(guardSeed6 != SplashScreen.charTable[6]) return;
      this.maxHealth = (this.level * 1572 + 10972) / 98;
      this.attackPower = (this.level * 217 + 273) / 98;
      this.experienceNeeded = (this.level * 9984 - 8416) / 98;
   }

   /**
    * Saves the camera first, which also releases the tile cache. It then drops every per-level
    * reference so the next load starts from empty lists, with both banners cancelled.
    */
   private final void unloadLevel() {
      if(guardSeed4 != SplashScreen.charTable[4]) return;
      this.saveCamera();
      this.hud = null;
      this.player = null;
      this.companion = null;
      this.titleText = null;
      this.titleTicks = -1;
      this.levelUpTicks = -1;
      this.spawners = new short[0][];
      this.primaryPatterns = null;
      this.secondaryPatterns = null;
   }

   /**
    * Rebuilds the tile cache and camera, but only if a scroll was saved or force is set. The saved
    * scroll is then applied and forgotten.
    */
   private final void restoreCamera(boolean force) {
      if(guardSeed4 != SplashScreen.charTable[4]) return;
      if(this.savedScrollX != -1 || force) {
         this.world.createCache();
         this.world.camera.setMapSize(this.screenWidth, this.screenHeight);
         // With a 240-pixel view this is -80, so centring on player.y + cameraOffsetY puts the
         // camera centre 80 pixels above the player.
         this.cameraOffsetY = -this.world.camera.viewH / 3;
         this.world.camera.setOrigin(0, 0);
         this.world.camera.scrollTo(this.savedScrollX, this.savedScrollY);
         // Clearing the saved scroll makes a second unforced call a no-op until saveCamera runs
         // again.
         this.savedScrollX = -1;
      }

   }

   /**
    * Keeps the scroll position and frees the cache, for example while the pause panel (menu state
    * 1) is open. Without a camera nothing is saved and savedScrollX keeps its value.
    */
   private final void saveCamera() {
      if(guardSeed2 != SplashScreen.charTable[2]) return;
      if(this.world.camera != null) {
         this.savedScrollX = this.world.camera.scrollX;
         this.savedScrollY = this.world.camera.scrollY;
         this.world.releaseCache();
      }

   }

   private final void loadLevel() {
      if(guardSeed5 != SplashScreen.charTable[5]) return;
      this.unloadLevel();
      this.currentLevel = this.nextLevel;
      // -10 is below update's >= -2 test, so the level is not loaded again on the next frame.
      this.nextLevel = -10;
      // A queued -1 means the last level was cleared. It saves as finished and switches to the
      // ending text (state 3) without loading any map.
      if(this.currentLevel == -1) {
         this.saveProgress(true);
         this.nextSceneState = 3;
         return;
      }

      // Only a chapter's first level shows a title, taken from the chapter-th newline-separated
      // line of talk.pak entry 21; the chapter rating restarts here.
      if(this.currentLevel == this.chapter * 3) {
         this.titleText = DrawUtil.splitBytes(DrawUtil.readBundleEntry("/talk.pak", 21), '\n')[this.chapter];
         this.rating = 100;
      }

      short[][] objects = this.world.loadLevel(this.currentLevel, 0, 100);
      int index = objects.length;
      // Scans from the end for the first entry whose template is 0 and spawns only that one.
      // Everything else is spawned later through setViewport and updateSpawners.
      while(--index >= 0) {
         if(objects[index][0] == 0) {
            this.world.add(this.spawn(objects[index]));
            break;
         }
      }

      // The spawned template-0 entity is expected to land in layer 3 at index 0; updatePlayer and
      // the camera code depend on this.
      this.player = this.world.layers[3][0];
      // Loaded after the player exists, so a reload from the game-over menu restores the stats
      // saved when the previous level was left.
      this.loadProgress();
      this.hud = this.world.templates[30];
      this.restoreCamera(true);
      this.world.camera.centerOn(this.player.x + (this.player.facing == 2?this.screenWidth >> 3:-(this.screenWidth >> 3)), this.player.y + this.cameraOffsetY);
      // Three quarters of the view measured in tiles. For example, a 240-pixel view with 16-pixel
      // tiles gives 180 / 16 = 11, so the window is 23 tiles wide.
      this.viewRangeX = this.world.camera.mapPixelW * 3 / 4 / this.world.gridWidth;
      this.viewRangeY = this.world.camera.mapPixelH * 3 / 4 / this.world.gridHeight;
      this.world.initCells(objects, (this.viewRangeX << 1) + 1, (this.viewRangeY << 1) + 1);
      // Marks the player's own tile so its object entry is not spawned a second time.
      this.world.markSpawned(this.player.tileX, this.player.tileY);
      // setViewport returns the entries that have come into range now; they go through the same
      // spawn rules as each frame's visible objects.
      this.updateSpawners(this.world.setViewport(this.world.camera.centerX(), this.world.camera.centerY(), this.viewRangeX, this.viewRangeY));
      if(this.titleText != null) {
         this.startTitle();
      }

   }

   // entry: template, tile x, tile y, direction, flags
   private Entity spawn(short[] entry) {
      // Copies the template and centres it in tile column entry[1], resting the bottom of box 0 on
      // the bottom edge of tile row entry[2]. With 16-pixel tiles and a box ending 20 pixels below
      // the origin, tile (3, 5) gives x = 56 and y = 96 - 20 = 76. Direction 3 turns the copy.
      // entry[4] becomes param, which keeps the kind bits that cullObjects reads.
      if(guardSeed4 != SplashScreen.charTable[4]) return null;
      Entity entity = this.world.templates[entry[0]].copy();
      entity.tileX = entry[1];
      entity.tileY = entry[2];
      entity.setPosition(entry[1] * this.world.gridWidth + (this.world.gridWidth >> 1), (entry[2] + 1) * this.world.gridHeight - (entity.boxes.top(0) + entity.boxes.height(0)));
      if(entry[3] == 3) {
         entity.turn(2);
      }

      entity.param = (byte)entry[4];
      return entity;
   }

   /**
    * First decides for each newly visible entry whether to spawn it now, register it as a
    * repeating spawner, or skip it. Then it runs every registered spawner for this frame. Only
    * entries whose template sits in layer 5 go through the duplicate and registration rules; all
    * others always spawn.
    */
   private void updateSpawners(short[][] entries) {
      if(guardSeed1 != SplashScreen.charTable[1]) return;
      int index = entries.length;
      while(--index >= 0) {
         short[] entry = entries[index];
         byte layer = this.world.templates[entry[0]].layer;
         short flags = entry[4];
         // Kind is bits 5 to 7 of the flags. For example, flags 0x45 gives kind 2, count bits
         // (bits 2 to 4) 1 and param bits (bits 0 to 1) 1.
         int kind = (flags & 0xe0) >>> 5;
         boolean spawnNow = true;
         if(layer == 5) {
            int slot = this.spawners.length;
            while(--slot >= 0) {
               // For a kind-3 entry, a registered spawner with the same template and the same low
               // five flag bits is removed instead, including the entry itself if already
               // registered, and the entry is neither spawned nor registered. For other kinds,
               // only the very same array instance counts as already registered.
               if(kind == 3 && entry[0] == this.spawners[slot][0] && (flags & 0xff & ~0xe0) == (this.spawners[slot][4] & 0xff & ~0xe0)) {
                  this.spawners = DrawUtil.resizeShortArrays(this.spawners, slot, -1);
               } else if(this.spawners[slot] != entry) {
                  continue;
               }

               spawnNow = false;
               break;
            }

            if(spawnNow) {
               // Kinds other than 0 and 5 are not spawned directly; they are put at the front of
               // the spawner list for the loop below.
               if(kind != 0 && kind != 5) {
                  this.spawners = DrawUtil.resizeShortArrays(this.spawners, 0, 1);
                  this.spawners[0] = entry;
                  spawnNow = false;
               } else {
                  // Kinds 0 and 5 spawn once. They are skipped while a layer-5 entity already
                  // stands on the same tile.
                  int other = this.world.layers[5].length;
                  while(--other >= 0) {
                     Entity present = this.world.layers[5][other];
                     if(present.tileX == entry[1] && present.tileY == entry[2]) {
                        spawnNow = false;
                        break;
                     }
                  }
               }
            }
         }

         if(spawnNow) {
            Entity entity = this.spawn(entry);
            this.world.add(entity);
            // Kind 5 builds a stack: the count bits give the total height, and each copy is raised
            // by one box-0 height. With count 3 and a 20-pixel box, copies sit 20 and 40 pixels
            // above the first; param is zeroed so cullObjects treats the stack as kind 0.
            if(kind == 5) {
               entity.param = 0;
               int count = (flags & 0x1c) >>> 2;
               for(int part = 1; part < count; part++) {
                  Entity copy = entity.copy();
                  copy.tileX = entity.tileX;
                  copy.tileY = entity.tileY;
                  copy.moveBy(0, -entity.boxes.height(0) * part << 8);
                  this.world.add(copy);
               }
            }
         }
      }

      // Runs each registered spawner once per frame. Kinds 1 and 2 fire on a frame-count period
      // and only during play; kind 4 refills whenever its tile has no layer-5 entity.
      int slot = this.spawners.length;
      while(--slot >= 0) {
         short[] entry = this.spawners[slot];
         short flags = entry[4];
         Entity entity;
         switch((flags & 0xe0) >>> 5) {
         case 1:
            // Kind 1 period is count bits × 30 frames; for example, count 2 spawns at its own tile
            // every 60 frames.
            if(this.sceneState == 0 && DrawUtil.frameCount % (((flags & 0x1c) >>> 2) * 30) == 0) {
               entity = this.spawn(entry);
               break;
            }
            continue;
         case 2:
            // Kind 2 period is count bits × 15 frames. The spawn appears just outside the left or
            // right view edge near the player's height, and param takes the low two flag bits.
            if(this.sceneState == 0 && DrawUtil.frameCount % (((flags & 0x1c) >>> 2) * 15) == 0) {
               entity = this.spawn(entry);
               int spawnX;
               int spawnY;
               if(DrawUtil.randomRange(0, 1) == 0) {
                  spawnX = this.world.camera.scrollX - (entity.boxes.width(0) >> 1) + 1;
                  spawnY = this.player.y + this.player.boxes.top(0);
               } else {
                  entity.turn(2);
                  spawnX = this.world.camera.scrollX + this.world.camera.viewW + (entity.boxes.width(0) >> 1) - 2;
                  spawnY = this.player.y;
               }

               // Adds a vertical spread of viewH / 4 either way. With a 240-pixel view the offset
               // is drawn from the range 0 to 120, minus 60.
               entity.setPosition(spawnX, spawnY + DrawUtil.randomRange(0, this.world.camera.viewH >> 1) - (this.world.camera.viewH >> 2));
               entity.param = (byte)(flags & 3);
               break;
            }
            continue;
         // Kind 4 picks a random point in the view, then one random choice pushes it just past one
         // of the four view edges by the entity's box size, so it enters from off-screen.
         case 4: {
            boolean present = false;
            int other = this.world.layers[5].length;
            while(--other >= 0) {
               Entity existing = this.world.layers[5][other];
               if(existing.tileX == entry[1] && existing.tileY == entry[2]) {
                  present = true;
                  break;
               }
            }

            if(present) {
               continue;
            }

            entity = this.spawn(entry);
            entity.setPosition(DrawUtil.randomRange(this.world.camera.scrollX, this.world.camera.scrollX + this.world.camera.viewW), DrawUtil.randomRange(this.world.camera.scrollY, this.world.camera.scrollY + this.world.camera.viewH));
            switch(DrawUtil.randomRange(0, 3)) {
            case 0:
               entity.setPosition(this.world.camera.scrollX - entity.boxes.width(0), entity.y);
               break;
            case 1:
               entity.setPosition(this.world.camera.scrollX + this.world.camera.viewW + entity.boxes.width(0), entity.y);
               break;
            case 2:
               entity.setPosition(entity.x, this.world.camera.scrollY - entity.boxes.height(0));
               break;
            case 3:
               entity.setPosition(entity.x, this.world.camera.scrollY + this.world.camera.viewH + entity.boxes.height(0));
               break;
            default:
               break;
            }

            entity.param = (byte)(flags & 3);
            break;
         }
         default:
            continue;
         }

         this.world.add(entity);
      }
   }

   /**
    * Removes, or sends to removal, objects outside the active window around the camera centre. It
    * also drops kind-1 spawners whose tile has left the window. The player layer, bosses (type
    * 22), platforms (type 28) and type 26 objects outside mode 0 are never culled here.
    */
   private void cullObjects() {
      if(guardSeed6 != SplashScreen.charTable[6]) return;
      int layer = this.world.layers.length;
      while(--layer >= 0) {
         int index = this.world.layers[layer].length;
         while(--index >= 0) {
            Entity entity = this.world.layers[layer][index];
            if(entity.layer != 3 && (entity.type != 26 || entity.mode == 0) && entity.type != 28 && entity.type != 22) {
               int kind = (entity.param & 0xe0) >>> 5;
               // Layer-5 entities created from a spawner kind other than 0 keep their kind in
               // param and are not culled.
               if(entity.layer == 5 && kind != 0) {
                  continue;
               }

               // The entity's tile is compared with a window of (2 * viewRange + 1) tiles centred
               // on the camera centre tile.
               if(!DrawUtil.isInsideRectSize(entity.x / this.world.gridWidth, entity.y / this.world.gridHeight, this.world.camera.centerX() / this.world.gridWidth - this.viewRangeX, this.world.camera.centerY() / this.world.gridHeight - this.viewRangeY, (this.viewRangeX << 1) + 1, (this.viewRangeY << 1) + 1)) {
                  if(entity.layer == 5) {
                     // Layer-5 entities are not deleted outright. Mode 8 in their script ends
                     // them, for example the {0, 0, 12, 0} row removes after zero ticks. Entities
                     // with a negative tileX are left alone.
                     if(entity.tileX >= 0) {
                        if(entity.type == 13) {
                           // A type-13 stack is ended only from its base piece, the one whose box
                           // bottom sits on its tile's floor. That sends every type-13 piece
                           // sharing the tile to mode 8 together.
                           if(entity.y + entity.boxes.bottom(0) == (entity.tileY + 1) * this.world.gridHeight) {
                              int other = this.world.layers[5].length;
                              while(--other >= 0) {
                                 Entity part = this.world.layers[5][other];
                                 if(part.type == 13 && part.tileX == entity.tileX && part.tileY == entity.tileY) {
                                    part.nextMode = 8;
                                 }
                              }
                           }
                           continue;
                        }

                        entity.nextMode = 8;
                     }
                     continue;
                  }

                  // Objects outside layer 5 are removed at once. The backward loop keeps the
                  // indices still to be visited valid.
                  this.world.removeAt(layer, index);
                  continue;
               }

               if(entity.layer == 5) {
                  // Clears register 1 of in-window layer-5 entities.
                  entity.registers[1] = 0;
               }
            }
         }
      }

      int slot = this.spawners.length;
      while(--slot >= 0) {
         short[] entry = this.spawners[slot];
         if(((entry[4] & 0xe0) >>> 5) == 1 && !DrawUtil.isInsideRectSize(entry[1], entry[2], this.world.camera.centerX() / this.world.gridWidth - this.viewRangeX, this.world.camera.centerY() / this.world.gridHeight - this.viewRangeY, (this.viewRangeX << 1) + 1, (this.viewRangeY << 1) + 1)) {
            this.spawners = DrawUtil.resizeShortArrays(this.spawners, slot, -1);
         }
      }
   }

   /**
    * Applies queued menu states and reads menu input. It returns true whenever game logic should
    * be skipped this frame. One press can change the state, and the loop then immediately installs
    * the new state's buttons; firstPass keeps the new state from reading that same press.
    */
   private final boolean updateMenu() {
      if(guardSeed3 != SplashScreen.charTable[3]) return false;
      boolean firstPass = true;

      do {
         if(this.nextMenuState != -1) {
            this.menuState = this.nextMenuState;
            this.nextMenuState = -1;
            // Each state rebuilds its own button set from scratch.
            GameCore.clearButtons();
            switch(this.menuState) {
            case 0:
               GameCore.addButton(new Sprite(3, DrawUtil.loadBundleEntryImage("/button.pak", 0)), 16, 16, 0, 0, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
               GameCore.addButton(new Sprite(4, DrawUtil.loadBundleEntryImage("/button.pak", 5)), 16, 16, 0, 0, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
               // Returning to play re-creates the camera cache if a scroll was saved when the
               // panel opened, and clears held keys so a menu press does not leak into the game.
               this.restoreCamera(false);
               GameCore.resetKeys();
               break;
            case 1:
               this.saveCamera();
               GameCore.openPanel(2, 0, 100);
               break;
            case 2:
            case 4:
            case 5:
               GameCore.addButton(new Sprite(1, DrawUtil.loadBundleEntryImage("/button.pak", 4)), 16, 16, 0, 0, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
               GameCore.addButton(new Sprite(1, DrawUtil.loadBundleEntryImage("/button.pak", 3)), 16, 16, 0, 0, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
               break;
            case 3:
               GameCore.addButton(new Sprite(5, DrawUtil.loadBundleEntryImage("/button.pak", 2)), 16, 16, 0, 0, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
               GameCore.menuOpen = true;
               break;
            default:
               break;
            }

            // Only state 3 keeps GameCore.menuOpen set; every other state clears it.
            if(this.menuState != 3) {
               GameCore.menuOpen = false;
            }
         }

         switch(this.menuState) {
         case 0:
            // GameCore.menuOpen being set from outside also sends play into state 3.
            if(firstPass && (GameCore.isKeyPressed(65536) || GameCore.isButtonTapped(1)) || GameCore.menuOpen) {
               this.nextMenuState = 3;
               break;
            }

            if(firstPass && (GameCore.isKeyPressed(1179648) || GameCore.isButtonTapped(0))) {
               this.nextMenuState = 1;
            }
            break;
         case 1: {
            int result = GameCore.pollPanel();
            // Panel results -2 and 12 return to play; result 1 switches to screen 2.
            if(firstPass && (result == -2 || result == 12)) {
               this.nextMenuState = 0;
               break;
            }

            if(result == 1) {
               GameCore.switchScreen(2);
            }
            break;
         }
         case 2:
            // State 2 is queued by the player's death animation (mode 11): one input switches to
            // screen 2, the other reloads the current level.
            if(firstPass && (GameCore.isKeyPressed(1179648) || GameCore.isButtonTapped(1))) {
               GameCore.switchScreen(2);
               return true;
            }

            if(firstPass && (GameCore.isKeyPressed(327712) || GameCore.isButtonTapped(0))) {
               // Queues the same level again and restores the progress saved on the last exit. The
               // play state then calls loadLevel on the next update.
               this.nextLevel = this.currentLevel;
               this.loadProgress();
               this.nextMenuState = 0;
               return true;
            }
            break;
         case 3:
            if(firstPass && (GameCore.isKeyPressed(65536) || GameCore.isButtonTapped(0) || !GameCore.menuOpen)) {
               this.nextMenuState = 0;
            }
            break;
         default:
            break;
         }

         firstPass = false;
      } while(this.nextMenuState != -1);

      // Any state other than plain play keeps the game paused.
      if(this.menuState != 0) {
         return true;
      }

      return false;
   }

   /**
    * Once per frame: menus first, then the scene state machine, then camera follow and the dialog
    * trigger. Every scene-state change made this frame takes effect on the next call.
    */
   public final void update() {
      if(guardSeed0 != SplashScreen.charTable[0]) return;
      if(this.updateMenu()) {
         return;
      }

      ++this.stateTicks;
      // Switching state resets the tick counter and drops the previous state's text box and dialog
      // lines before the new state's setup runs.
      if(this.nextSceneState != -1) {
         this.sceneState = this.nextSceneState;
         this.nextSceneState = -1;
         this.stateTicks = 0;
         this.textBox = null;
         this.dialogLines = null;
         switch(this.sceneState) {
         case 1:
            // Intro setup: loads the level, sizes the run-in strip at 48 tiles long and repeating
            // every 6 tiles, and centres the camera vertically on the map.
            this.loadLevel();
            this.introScroll = 0;
            this.introLength = 48 * this.world.gridWidth;
            this.introTileWidth = 6 * this.world.gridWidth;
            this.player.setPosition(0, Integer.MAX_VALUE);
            this.updatePlayer(this.player);
            // The scenery sprite is placed eight tile rows above the map bottom, the same height
            // the intro landing uses as its ground.
            this.world.templates[32].setPosition(0, this.world.mapHeight - this.world.gridHeight * 8);
            this.player.setAnimation(19);
            this.world.camera.centerOn(0, this.world.mapHeight >> 1);
            break;
         case 3:
            this.textBox = new TextPanel(2, GameCore.screenWidth - 32, GameCore.screenHeight - 32, -1, 0, 0, 0);
            this.textBox.layout(DrawUtil.decodeUtf8(DrawUtil.readBundleEntry("/talk.pak", 20)));
            break;
         case 4:
            this.textBox = new TextPanel(1, this.screenWidth * 2 / 3, this.screenHeight >> 2, -16777216, -3158065, 0, 3);
            this.dialogLines = DrawUtil.splitBytes(DrawUtil.readBundleEntry("/talk.pak", this.pendingDialog), '\n');
            this.dialogIndex = 0;
            this.pendingDialog = -1;
            break;
         default:
            break;
         }
      }

      switch(this.sceneState) {
      case 0:
         // A queued level (0 or more) or the ending (-1) is loaded before anything else moves. The
         // rest of the frame, including the camera follow, is skipped.
         if(this.nextLevel >= -2) {
            this.loadLevel();
            return;
         }

         // Culling runs before new spawns so freed tiles can refill. Objects then move, and the
         // banner effects advance.
         this.cullObjects();
         this.updateSpawners(this.world.getVisibleObjects(this.world.camera.centerX(), this.world.camera.centerY()));
         this.updateObjects();
         this.updateEffects();
         break;
      case 1:
         // Between ticks 15 and 30 the player slides in from the left of the view. With screenX 0,
         // viewW 240 and screenWidth 240 the target is 90 pixels, and tick 20 puts it at 90 × 5 /
         // 15 = 30.
         if(this.stateTicks >= 15 && this.stateTicks <= 30) {
            this.player.setPosition(this.world.camera.screenX + ((this.world.camera.viewW >> 1) - (this.screenWidth >> 3)) * (this.stateTicks - 15) / 15, this.world.mapHeight - this.world.gridHeight * 9);
         }

         // Reaches introLength at tick 100. With 16-pixel tiles introLength is 768, so tick 50
         // gives 384.
         this.introScroll = this.stateTicks * this.introLength / 100;
         if(this.stateTicks < 100) {
            this.player.loopAnimation();
         } else if(this.stateTicks == 100) {
            // At tick 100 the player jumps forward at the strip's own speed (introLength pixels
            // over 100 ticks, in 1/256-pixel units) with an upward speed of 15 pixels per tick.
            this.player.velocityX = (this.introLength << 8) / 100;
            this.player.velocityY = -3840;
            this.player.setAnimation(3);
            this.companion.setPosition(this.player.x, this.player.y);
         }

         if(this.stateTicks >= 100) {
            // Landing clamps the player to the ground row, then keeps 80% of the horizontal speed
            // each tick. From 2000 the speed falls below 256 after ten ticks, which queues dialog
            // 0 and so moves the scene to dialog.
            if(this.player.y >= this.world.mapHeight - this.world.gridHeight * 8 - 1) {
               this.player.velocityY = 0;
               this.player.setAnimation(6);
               this.player.setPosition(this.player.x, this.world.mapHeight - this.world.gridHeight * 8 - 1);
               this.player.velocityX = this.player.velocityX * 80 / 100;
               if(this.player.velocityX < 256) {
                  this.pendingDialog = 0;
               }
            } else {
               // Same gravity step of 448 per tick that the entity updaters use.
               this.player.velocityY += 448;
               if(this.player.velocityY > 0 && this.player.animation != 4) {
                  this.player.setAnimation(4);
               }
            }

            this.player.applyVelocity();
            this.player.stepAnimation();
            this.updateCompanion(this.companion);
            this.world.camera.centerOn(this.player.x + (this.player.facing == 2?this.screenWidth >> 3:-(this.screenWidth >> 3)), this.world.mapHeight >> 1);
         }
         break;
      case 2:
         // The level-up pause lasts 16 ticks; only the banner effects advance in it.
         if(this.stateTicks >= 16) {
            this.nextSceneState = 0;
         }

         this.updateEffects();
         break;
      case 3:
         // Leaves for screen 2 as soon as updateScroll returns true or the key mask 1 is pressed.
         if(!this.textBox.updateScroll() && !GameCore.isKeyPressed(1)) {
            break;
         }
         GameCore.switchScreen(2);
         break;
      case 4:
         // During dialog the world keeps running, but the player gets no input for this frame.
         this.inputEnabled = false;
         this.cullObjects();
         this.updateSpawners(this.world.getVisibleObjects(this.world.camera.centerX(), this.world.camera.centerY()));
         this.updatePlayer(this.player);
         this.updateCompanion(this.companion);
         // A boss standing first in layer 5 keeps acting, so its dialog mode (10) can see when the
         // scene leaves state 4.
         if(this.world.layers[5].length > 0 && this.world.layers[5][0].type == 22) {
            this.updateBoss(this.world.layers[5][0]);
         }

         // The first frame has no laid-out lines and goes straight to the first entry. Later
         // entries wait at least four ticks and until updateScroll returns true.
         if(this.textBox.lines != null && (this.stateTicks <= 4 || !this.textBox.updateScroll())) {
            break;
         }

         // Dialog text alternates a speaker id line and a text line, so the index moves in steps
         // of two. Running past the last pair returns to play.
         if(this.dialogIndex >= this.dialogLines.length) {
            this.nextSceneState = 0;
            break;
         }

         this.speaker = Byte.parseByte(this.dialogLines[this.dialogIndex]);
         this.textBox.layout(this.dialogLines[this.dialogIndex + 1]);
         this.dialogIndex += 2;
         break;
      default:
         break;
      }

      // Camera lead is screenWidth / 8 ahead of the facing direction, or 3/8 while a charge is
      // held past four ticks or released. With 240 pixels these are 30 and 90.
      if((this.sceneState == 4 || this.sceneState == 0) && this.player != null) {
         int focusX = this.player.mode == 14 && this.player.ticks > 4 || this.player.mode == 15
               ? this.player.x + (this.player.facing == 2?(this.screenWidth >> 2) + (this.screenWidth >> 3):-((this.screenWidth >> 2) + (this.screenWidth >> 3)))
               : this.player.x + (this.player.facing == 2?this.screenWidth >> 3:-(this.screenWidth >> 3));
         int focusY;
         int offsetY;
         // In crouch and some attack animations the camera aims at the middle of the player's box
         // instead of its origin plus the usual offset.
         if(this.player.mode != 8 && (this.player.mode != 12 || this.player.animation != 12) && (this.player.mode != 14 || this.player.animation != 15) && (this.player.mode != 15 || this.player.animation != 15)) {
            focusY = this.player.y;
            offsetY = this.cameraOffsetY;
         } else {
            focusY = this.player.y + this.player.boxes.top(0);
            offsetY = this.player.boxes.height(0) >> 1;
         }

         this.world.camera.scrollSmooth(focusX, focusY + offsetY, 25, 25);
      }

      // Queuing here lets a trigger, boss or intro landing that set pendingDialog this frame open
      // the dialog on the next update.
      if(this.pendingDialog >= 0) {
         this.nextSceneState = 4;
      }

   }

   /**
    * Records the current clip rectangle so a temporary clip can be undone with restoreClip.
    */
   private static int[] saveClip(Graphics graphics) {
      if(guardSeed2 != SplashScreen.charTable[2]) return null;
      return new int[] {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
   }

   private static void restoreClip(Graphics graphics, int[] clip) {
      if(guardSeed6 != SplashScreen.charTable[6]) return;
      graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   private void startTitle() {
      if(guardSeed2 != SplashScreen.charTable[2]) return;
      // Both banners are centred on the middle of the camera's map area.
      this.bannerX = this.world.camera.originX + (this.world.camera.mapPixelW >> 1);
      this.bannerY = this.world.camera.originY + (this.world.camera.mapPixelH >> 1);
      this.titleTicks = 0;
      this.titleRise = 0;
   }

   private void startLevelUp() {
      if(guardSeed2 != SplashScreen.charTable[2]) return;
      this.bannerX = this.world.camera.originX + (this.world.camera.mapPixelW >> 1);
      this.bannerY = this.world.camera.originY + (this.world.camera.mapPixelH >> 1);
      this.levelUpTicks = 0;
   }

   private void startFlash() {
      if(guardSeed4 != SplashScreen.charTable[4]) return;
      this.flashTicks = 0;
   }

   /**
    * Advances the banner timers. Each timer ends by being set to -2 just before the shared
    * increment, which leaves it at -1 (idle).
    */
   private void updateEffects() {
      if(guardSeed4 != SplashScreen.charTable[4]) return;
      if(this.titleTicks >= 0) {
         // Title timeline: ticks 0 to 10 widen the underline to half the text width, 11 to 25
         // raise the text, 26 to 45 hold, 46 to 60 narrow it again. With a text width of 80, the
         // half width is 40, so tick 5 gives 20 and tick 50 gives 40 × 10 / 15 = 26.
         if(this.titleTicks <= 10) {
            this.titleHalfWidth = (DrawUtil.stringWidth(this.titleText) + 1 >> 1) * this.titleTicks / 10;
         } else if(this.titleTicks <= 25) {
            this.titleRise = 1 + DrawUtil.fontHeight * (this.titleTicks - 10) / 15;
         } else if(this.titleTicks > 45) {
            if(this.titleTicks <= 60) {
               this.titleHalfWidth = (DrawUtil.stringWidth(this.titleText) + 1 >> 1) * (60 - this.titleTicks) / 15;
            } else {
               this.titleTicks = -2;
            }
         }

         ++this.titleTicks;
      }

      if(this.levelUpTicks >= 0) {
         Image image = frameImage(this.world.templates[34], 1, 0);
         // Level-up strip: it narrows from the screen width to the image width over ticks 0 to 8,
         // holds until 16, then widens back by 24. With a 240-pixel screen and a 40-pixel image,
         // tick 4 gives 40 + 200 × 4 / 8 = 140.
         if(this.levelUpTicks <= 8) {
            this.levelUpSpan = image.getWidth();
            this.levelUpSpan += (this.screenWidth - this.levelUpSpan) * (8 - this.levelUpTicks) / 8;
         } else if(this.levelUpTicks > 16) {
            if(this.levelUpTicks <= 24) {
               this.levelUpSpan = image.getWidth();
               this.levelUpSpan += (this.screenWidth - this.levelUpSpan) * (this.levelUpTicks - 16) / 8;
            } else {
               this.levelUpTicks = -2;
            }
         }

         ++this.levelUpTicks;
      }

      if(this.flashTicks >= 0) {
         // The flash is drawn on ticks 1 to 6 and then ends.
         if(this.flashTicks > 5) {
            this.flashTicks = -2;
         }

         ++this.flashTicks;
      }

   }

   /**
    * Draws the active banners and the charge flash over the world and HUD. Tick 0 of each effect
    * is skipped because its sizes are not computed until updateEffects runs.
    */
   private void paintEffects(Graphics graphics) {
      if(guardSeed6 != SplashScreen.charTable[6]) return;
      if(this.titleTicks > 0) {
         DrawUtil.fillRect(graphics, this.bannerX - this.titleHalfWidth, this.bannerY, this.titleHalfWidth << 1, 1, -1);
         int[] clip = saveClip(graphics);
         // The text is clipped to a band one font height tall just above the underline. Because
         // titleRise climbs from 1 to fontHeight + 1, the text slides up out of the line into full
         // view.
         graphics.clipRect(this.bannerX - this.titleHalfWidth, this.bannerY - 1 - DrawUtil.fontHeight, this.titleHalfWidth << 1, DrawUtil.fontHeight);
         DrawUtil.drawAlignedString(graphics, this.titleText, -1, 0, this.bannerX, this.bannerY - this.titleRise, 0, 0, 0, Graphics.TOP | Graphics.HCENTER);
         restoreClip(graphics, clip);
      }

      if(this.levelUpTicks > 0) {
         Image image = frameImage(this.world.templates[34], 1, 0);
         int width = image.getWidth();
         DrawUtil.drawWaveStrip(graphics, image, this.bannerX - (width >> 1), this.bannerY, width, this.levelUpSpan - width, 15, this.levelUpTicks);
      }

      if(this.flashTicks > 0) {
         // The flash frame grows outward by one pixel on every side per tick around HUD box 1, the
         // charge bar.
         DrawUtil.drawFrame(graphics, this.hud.x + this.hud.boxes.left(1) - this.flashTicks, this.hud.y + this.hud.boxes.top(1) - this.flashTicks, this.hud.boxes.width(1) + (this.flashTicks << 1), this.hud.boxes.height(1) + (this.flashTicks << 1), 1, this.flashColor);
      }

   }

   // draws a region of a vertically wrapping image, splitting it where it passes the image's end
   private static void drawWrapped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int imageTop, int x, int y) {
      // Treats the image rows from imageTop onward as the start of a ring, then wraps back to row
      // 0. With image height 100 and imageTop 60, limit is 40: srcY 30 with height 20 draws rows
      // 90 to 99 and then rows 0 to 9, and srcY 50 starts at row 10.
      if(guardSeed7 != SplashScreen.charTable[7]) return;
      int limit = image.getHeight() - imageTop;
      if(srcY < limit) {
         if(srcY + height > limit) {
            int firstPart = limit - srcY;
            DrawUtil.drawImageRegion(graphics, image, srcX, imageTop + srcY, width, firstPart, x, y);
            DrawUtil.drawImageRegion(graphics, image, srcX, 0, width, height - firstPart, x, y + firstPart);
            return;
         }

         DrawUtil.drawImageRegion(graphics, image, srcX, imageTop + srcY, width, height, x, y);
      } else {
         DrawUtil.drawImageRegion(graphics, image, srcX, srcY - limit, width, height, x, y);
      }

   }

   /**
    * Draws the speech box above the current speaker, kept horizontally inside the view, with a
    * pointer image under it aimed at the speaker.
    */
   private final void paintDialog(Graphics graphics) {
      if(guardSeed3 != SplashScreen.charTable[3]) return;
      // Speaker ids 0 and 1 point at the first two layer-3 entries, the second of which loadLevel
      // takes as the player; id 2 points at the first layer-5 entity.
      Entity talker = this.world.layers[this.speakerSlots[this.speaker][0]][this.speakerSlots[this.speaker][1]];
      int anchorX = this.world.camera.toScreenX(talker.x);
      int anchorY = this.world.camera.toScreenY(talker.y) + talker.offsetY - 12;
      int boxWidth = this.textBox.contentWidth + 8;
      int boxHeight = this.textBox.viewHeight + 8;
      // The left edge is kept at least 4 pixels inside the view and far enough left for the whole
      // box to fit.
      int boxX = DrawUtil.clamp(anchorX - (this.textBox.contentWidth >> 1), this.world.camera.screenX + 4, this.world.camera.screenX + this.world.camera.viewW - boxWidth);
      int boxY = anchorY - this.textBox.viewHeight - 4;
      // White fill, then four edges one pixel in from each end plus one pixel per corner, giving
      // the frame notched corners.
      DrawUtil.fillRect(graphics, boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2, -1);
      DrawUtil.fillRect(graphics, boxX + 2, boxY, boxWidth - 4, 1, -11969368);
      DrawUtil.fillRect(graphics, boxX + 2, boxY + boxHeight - 1, boxWidth - 4, 1, -11969368);
      DrawUtil.fillRect(graphics, boxX, boxY + 2, 1, boxHeight - 4, -11969368);
      DrawUtil.fillRect(graphics, boxX + boxWidth - 1, boxY + 2, 1, boxHeight - 4, -11969368);
      DrawUtil.fillRect(graphics, boxX + 1, boxY + 1, 1, 1, -11969368);
      DrawUtil.fillRect(graphics, boxX + boxWidth - 2, boxY + 1, 1, 1, -11969368);
      DrawUtil.fillRect(graphics, boxX + 1, boxY + boxHeight - 2, 1, 1, -11969368);
      DrawUtil.fillRect(graphics, boxX + boxWidth - 2, boxY + boxHeight - 2, 1, 1, -11969368);
      this.textBox.paint(graphics, boxX + 4, boxY + 4);
      Image pointer = frameImage(this.world.templates[34], 2, 0);
      // The pointer stays at least its own width inside the box edges while following the
      // speaker's x.
      DrawUtil.drawAlignedImage(graphics, pointer, DrawUtil.clamp(anchorX, boxX + pointer.getWidth(), boxX + boxWidth - pointer.getWidth()), anchorY + 4 - 1, 0, 0, 0, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Clears to black, draws the scene for the current state, then the HUD, effects, dialog and
    * menu overlays in that order, so overlays end up on top.
    */
   public final void render(Graphics graphics) {
      if(guardSeed1 != SplashScreen.charTable[1]) return;
      GameCore.clearScreen(graphics, -16777216);
      switch(this.sceneState) {
      case 1:
         if(this.world.camera != null) {
            if(this.stateTicks >= 100) {
               this.world.paint(graphics);
               break;
            }

            // Before the jump the intro draws the camera's cached rows as a horizontally repeating
            // strip instead of the normal map. sourceY is where the camera's first row starts in
            // that ring buffer.
            int sourceY = this.world.camera.rowIndex * this.world.gridHeight;
            // Java's remainder keeps the sign, so the first tile starts between -introTileWidth
            // and 0. For example, introScroll 100 with 96-pixel tiles starts at -4.
            int offset = -this.introScroll % this.introTileWidth;
            int visibleEnd = this.introScroll + this.world.camera.viewW;
            for(; offset < this.world.camera.viewW && offset + this.introScroll < this.introLength; offset += this.introTileWidth) {
               drawWrapped(graphics, this.world.camera.buffer, 0, this.world.camera.scrollY % this.world.gridHeight, this.introTileWidth, this.world.camera.viewH, sourceY, offset + this.world.camera.screenX, this.world.camera.screenY);
            }

            // Covers the part of the view that lies past introLength with one more wrapped piece.
            if(visibleEnd > this.introLength) {
               drawWrapped(graphics, this.world.camera.buffer, 0, this.world.camera.scrollY % this.world.gridHeight, visibleEnd - this.introLength, this.world.camera.viewH, sourceY, offset + this.world.camera.screenX, this.world.camera.screenY);
            }

            // Three passes of the scenery sprite make parallax: period 96 at twice the scroll
            // speed, period 96 at three times, and period 192 at four times drawn after the player
            // so it passes in front. Each loop's second test stops that layer before its scrolled
            // end.
            int farX = -(this.introScroll * 2) % 96;
            this.world.templates[32].setAnimation(1);
            for(; farX < this.world.camera.viewW && farX + this.introScroll * 2 < this.introLength * 2 - this.world.camera.viewW; farX += 96) {
               this.world.templates[32].paint(graphics, this.world.camera.screenX + farX, this.world.camera.screenY - this.world.camera.scrollY);
            }

            int middleX = -(this.introScroll * 3) % 96;
            this.world.templates[32].setAnimation(0);
            for(; middleX < this.world.camera.viewW && middleX + this.introScroll * 3 < this.introLength * 3 - this.world.camera.viewW * 2; middleX += 96) {
               this.world.templates[32].paint(graphics, this.world.camera.screenX + middleX, this.world.camera.screenY - this.world.camera.scrollY);
            }

            this.player.paint(graphics, this.world.camera.screenX, this.world.camera.screenY - this.world.camera.scrollY);
            this.world.templates[32].setAnimation(1);
            for(int nearX = -(this.introScroll * 4) % 192; nearX < this.world.camera.viewW && nearX + this.introScroll * 4 < this.introLength * 4 - this.world.camera.viewW * 3; nearX += 192) {
               this.world.templates[32].paint(graphics, this.world.camera.screenX + nearX, this.world.camera.screenY - this.world.camera.scrollY);
            }
         }
         break;
      case 3:
         this.textBox.paint(graphics, 10, 5);
         break;
      default:
         if(this.world.camera != null) {
            this.world.paint(graphics);
         }
         break;
      }

      if(this.hud != null) {
         this.hud.paint(graphics, 0, 0);
         // The health bar eases toward its target width by a quarter of the gap each frame. From 0
         // to a target of 40 it steps 10, 7, 5 and so on.
         int targetWidth = this.hud.boxes.width(0) * this.health / this.maxHealth;
         int difference = targetWidth - this.displayedHealthWidth;
         if(difference != 0) {
            // For gaps of 1 to 3 the shift yields 0, so the step becomes 1. Negative gaps never
            // shift to 0 because arithmetic shift rounds down, so shrinking also finishes.
            int step = difference >> 2;
            this.displayedHealthWidth += step != 0?step:(step < 0?-1:1);
         }

         DrawUtil.fillRect(graphics, this.hud.x + this.hud.boxes.left(0), this.hud.y + this.hud.boxes.top(0), this.displayedHealthWidth, this.hud.boxes.height(0), -65536);
         // Experience bar width is the share of experienceNeeded already earned.
         DrawUtil.fillRect(graphics, this.hud.x + this.hud.boxes.left(2), this.hud.y + this.hud.boxes.top(2), this.hud.boxes.width(2) * this.experience / this.experienceNeeded, this.hud.boxes.height(2), -16711936);
         // The charge bar has three bands matching the thresholds in updatePlayer. Levels 1 to 8
         // fill the first colour in eighths; levels 9 to 18 show it full and fill the second in
         // tenths; higher levels show the second full and fill the third in fifteenths.
         if(this.chargeLevel > 0) {
            int barX = this.hud.x + this.hud.boxes.left(1);
            int barY = this.hud.y + this.hud.boxes.top(1);
            int barWidth = this.hud.boxes.width(1);
            int barHeight = this.hud.boxes.height(1);
            if(this.chargeLevel > 18) {
               DrawUtil.fillRect(graphics, barX, barY, barWidth, barHeight, -256);
               DrawUtil.fillRect(graphics, barX, barY, (this.chargeLevel - 1 - 18) * barWidth / 15, barHeight, -65536);
            } else if(this.chargeLevel > 8) {
               DrawUtil.fillRect(graphics, barX, barY, barWidth, barHeight, -16711936);
               DrawUtil.fillRect(graphics, barX, barY, (this.chargeLevel - 1 - 8) * barWidth / 10, barHeight, -256);
            } else {
               DrawUtil.fillRect(graphics, barX, barY, (this.chargeLevel - 1) * barWidth / 8, barHeight, -16711936);
            }
         }

         // Numbers are drawn with the glyph images of template 34, one image per digit counted
         // from '0'.
         DrawUtil.drawAlignedGlyphString(graphics, this.world.templates[34].imageSet, '0', 1, this.charges + "", this.hud.x + this.hud.boxes.left(4), this.hud.y + this.hud.boxes.top(4), 1, 1, Graphics.VCENTER | Graphics.LEFT, 0);
         DrawUtil.drawAlignedGlyphString(graphics, this.world.templates[34].imageSet, '0', 1, this.level + "", this.hud.x + this.hud.boxes.left(3), this.hud.y + this.hud.boxes.top(3), 1, 1, Graphics.VCENTER | Graphics.HCENTER, 0);
      }

      this.paintEffects(graphics);
      if(this.sceneState == 4 && this.world.camera != null) {
         this.paintDialog(graphics);
      }

      // Menu state 1 draws the pause panel; state 2 draws frame 3 image centred on screen.
      if(this.menuState == 1) {
         GameCore.paintPanel(graphics);
      } else if(this.menuState == 2) {
         DrawUtil.drawAlignedImage(graphics, frameImage(this.world.templates[34], 3, 0), 0, 0, this.screenWidth, this.screenHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
      }

   }

   /**
    * Level 99 is the cap. A level-up refills health to the new maximum and starts the 16-tick
    * pause state.
    */
   private final void levelUp() {
      if(guardSeed7 != SplashScreen.charTable[7]) return;
      if(this.level < 99) {
         ++this.level;
         this.recalcStats();
         this.health = this.maxHealth;
         this.nextSceneState = 2;
      }

   }

   /**
    * isPressed, isHeld and isDown check keys and the matching touch region, all gated by
    * inputEnabled.
    */
   private boolean isPressed(int keys) {
      if(guardSeed7 != SplashScreen.charTable[7]) return false;
      return this.inputEnabled && (GameCore.isKeyPressed(keys) || this.isTouchPressed(keys));
   }

   private boolean isHeld(int keys) {
      if(guardSeed3 != SplashScreen.charTable[3]) return false;
      return this.inputEnabled && (GameCore.isKeyHeld(keys) || this.isTouchHeld(keys));
   }

   private boolean isDown(int keys) {
      if(guardSeed3 != SplashScreen.charTable[3]) return false;
      return this.inputEnabled && (GameCore.isKeyDown(keys) || this.isTouchDown(keys));
   }

   // maps the touch point to a key group by its position around the player
   private boolean touchMatches(int keys) {
      // Builds the player's on-screen box 0, widened by 8 pixels left, right and above. Regions
      // are tested in order and the first hit wins: the box itself, the band to its left, the band
      // to its right, the column above it, the upper-left area, the upper-right area, then
      // everything below it. The masks combine with updatePlayer's: 16402 is the left band plus
      // upper-left, 32840 the right band plus upper-right, 4110 above plus both upper corners, 10
      // the two corners (sideways jump), 8448 below, 262176 the box itself.
      if(guardSeed1 != SplashScreen.charTable[1]) return false;
      int left = this.world.camera.toScreenX(this.player.x) + this.player.boxes.left(0) - 8;
      int top = this.world.camera.toScreenY(this.player.y) + this.player.boxes.top(0) - 8;
      int right = left + this.player.boxes.width(0) + 16;
      int bottom = top + this.player.boxes.height(0) + 8;
      if(DrawUtil.isInsideRect(GameCore.touchX, GameCore.touchY, left, top, right, bottom)) {
         return (keys & 0x40020) != 0;
      } else if(DrawUtil.isInsideRect(GameCore.touchX, GameCore.touchY, 0, top, left, bottom)) {
         return (keys & 0x4010) != 0;
      } else if(DrawUtil.isInsideRect(GameCore.touchX, GameCore.touchY, left, top, GameCore.screenWidth, bottom)) {
         return (keys & 0x8040) != 0;
      } else if(DrawUtil.isInsideRect(GameCore.touchX, GameCore.touchY, left, 0, right, top)) {
         return (keys & 0x1004) != 0;
      } else if(DrawUtil.isInsideRect(GameCore.touchX, GameCore.touchY, 0, 0, left, top)) {
         return (keys & 2) != 0;
      } else if(DrawUtil.isInsideRect(GameCore.touchX, GameCore.touchY, right, 0, GameCore.screenWidth, top)) {
         return (keys & 8) != 0;
      } else if(DrawUtil.isInsideRect(GameCore.touchX, GameCore.touchY, 0, bottom, GameCore.screenWidth, GameCore.screenHeight)) {
         return (keys & 0x2100) != 0;
      } else {
         return false;
      }
   }

   private boolean isTouchPressed(int keys) {
      if(guardSeed3 != SplashScreen.charTable[3]) return false;
      // Touch input counts only while mask 134217728 is pressed, held or down; that is the state
      // these three helpers test before mapping the touch point.
      return GameCore.isKeyPressed(134217728) && this.touchMatches(keys);
   }

   private boolean isTouchHeld(int keys) {
      if(guardSeed7 != SplashScreen.charTable[7]) return false;
      return GameCore.isKeyHeld(134217728) && this.touchMatches(keys);
   }

   private boolean isTouchDown(int keys) {
      if(guardSeed4 != SplashScreen.charTable[4]) return false;
      return GameCore.isKeyDown(134217728) && this.touchMatches(keys);
   }

   // true when nothing is one pixel below the entity
   private boolean checkAirborne(Entity entity, int[] blockers) {
      // Moves the entity one pixel (256 fixed units) down, then tests tiles, blocker entities and
      // tile collision in turn. The original vertical position is restored before returning,
      // whatever the result.
      if(guardSeed2 != SplashScreen.charTable[2]) return false;
      short startY = entity.y;
      int fixedY = entity.fixedY;
      entity.moveBy(0, 256);
      boolean airborne = true;
      if(this.world.hasTileHit(entity, 0, startY, 3, true)) {
         airborne = false;
      }

      if(airborne && this.world.hasOverlap(entity, 0, startY, blockers, 0, 3, true)) {
         airborne = false;
      }

      if(airborne && this.world.resolveTileCollision(entity) != 0) {
         airborne = false;
      }

      entity.setFixedPos(entity.fixedX, fixedY);
      return airborne;
   }

   private boolean isPlayerAirborne() {
      if(guardSeed0 != SplashScreen.charTable[0]) return false;
      // The ground test moves the entity, so its result is cached until the player moves again;
      // the mode loop in updatePlayer may ask several times per update.
      if(this.airborneDirty) {
         this.airborneCached = this.checkAirborne(this.player, this.blockers);
         this.airborneDirty = false;
      }

      return this.airborneCached;
   }

   /**
    * One player update: the hit freeze, gravity and movement, then a mode loop. Each pass applies
    * a queued mode's entry code, runs the mode's per-tick code, then lets the flag bits in
    * registers[0] queue the next mode. resumeTicks and restartAnimation let a mode re-enter itself
    * (ground/air switch) without restarting its animation or tick count.
    */
   private final void updatePlayer(Entity entity) {
      if(guardSeed2 != SplashScreen.charTable[2]) return;
      // A positive counters[0] freezes the player for that many updates; resolveCombat sets it to
      // 1 on a hit.
      if(entity.counters[0] > 0) {
         --entity.counters[0];
         return;
      }

      ++entity.ticks;
      // Zero stays zero, while a negative value turns into a freeze of that many updates starting
      // with the next one.
      entity.counters[0] = (byte)-entity.counters[0];
      // -1, 0 or +1. Pressing both directions cancels out to 0.
      int direction = (this.isDown(16402)?-1:0) + (this.isDown(32840)?1:0);
      int resumeTicks = 0;
      boolean restartAnimation = true;
      if(hasFlags(entity, 2)) {
         entity.velocityY += 448;
      }

      // Taken before moving: a fall of at least 5760 (22.5 pixels per tick) lands as mode 16
      // instead of the soft landing.
      boolean hardLanding = entity.velocityY >= 5760;
      int savedVelocityX = entity.velocityX;
      // Trims this step's horizontal speed so the rounded position stays within 0 and mapWidth -
      // 1. For example, at fixed x 512 with speed -1024, the speed becomes -512 and the player
      // stops at x 0.
      int targetX = FixedMath.toIntRounded(entity.fixedX + entity.velocityX);
      if(targetX < 0) {
         entity.velocityX = -entity.fixedX;
      } else if(targetX >= this.world.mapWidth) {
         entity.velocityX = (this.world.mapWidth - 1 << 8) - entity.fixedX;
      }

      this.world.move(entity, this.blockers, false, true);
      // The untrimmed speed is put back so walking resumes at full speed once away from the edge.
      entity.velocityX = savedVelocityX;
      // counters[1] is the post-hit invulnerability time; resolveCombat counts it down while the
      // player blinks.
      if(entity.counters[1] > 0) {
         entity.visible = !entity.visible;
      } else {
         entity.visible = true;
      }

      this.airborneDirty = true;

      do {
         if(entity.nextMode != -1) {
            entity.mode = entity.nextMode;
            entity.nextMode = -1;
            entity.ticks = resumeTicks;
            switch(entity.mode) {
            // Mode 0 runs once: it places the template-1 entity itself (not a copy) as the
            // companion in layer 3, at the player's position, then goes idle.
            case 0:
               entity.nextMode = 1;
               this.companion = this.world.templates[1];
               this.companion.setFixedPos(entity.fixedX, entity.fixedY);
               this.world.putInLayer(3, this.companion);
               break;
            case 1:
               entity.velocityX = 0;
               if(restartAnimation) {
                  entity.setAnimation(0);
               }

               setFlags(entity, 22965);
               break;
            case 2:
               // Walking is 1024 per tick (4 pixels) in the facing direction.
               setSpeedX(entity, 1024);
               setFlags(entity, 8118);
               break;
            case 5:
               // A jump starts at -3840, 15 pixels per tick upward. clearFlags with -65 keeps only
               // bit 64, since ~-65 is 64, so a sideways jump keeps its lock on air control.
               entity.velocityY = -3840;
               entity.setAnimation(3);
               clearFlags(entity, -65);
               addFlags(entity, 7426);
               break;
            case 6:
               entity.setAnimation(4);
               // ~-8257 is 8256, so only bits 64 and 8192 survive into the fall.
               clearFlags(entity, -8257);
               addFlags(entity, 7434);
               break;
            // Entered by pressing down in a mode with bit 128 set. When re-entered from an attack,
            // the animation resumes at frame 1 instead of restarting.
            case 8:
               entity.velocityX = 0;
               if(restartAnimation) {
                  entity.setAnimation(6);
               } else {
                  entity.setAnimationFrame(6, 1);
               }

               setFlags(entity, 20756);
               break;
            case 9:
               entity.setAnimation(7);
               setFlags(entity, 4373);
               break;
            case 10:
               // Each hit costs 3 rating points, clamped at 0, and cancels any charge, sending a
               // charging companion back to following.
               this.rating -= 3;
               if(this.rating < 0) {
                  this.rating = 0;
               }

               this.chargeLevel = 0;
               // Knockback: backwards at 4 pixels per tick and upward at 7.5 pixels per tick, with
               // only gravity left in the flags.
               setSpeedX(entity, -1024);
               entity.velocityY = -1920;
               entity.setAnimation(8);
               setFlags(entity, 2);
               if(this.companion.mode == 2) {
                  this.companion.nextMode = 0;
               }
               break;
            // Death: a small backward hop. The per-tick code opens menu state 2 when the animation
            // ends.
            case 11:
               entity.setAnimation(9);
               setFlags(entity, 0);
               setSpeedX(entity, -256);
               entity.velocityY = -768;
               break;
            case 12:
               // Attack. In the air it keeps air control; on the ground it stops and picks
               // animation 12 when coming from the crouch animation (6), otherwise 10.
               if(this.isPlayerAirborne()) {
                  if(restartAnimation) {
                     entity.setAnimation(11);
                  } else {
                     entity.setAnimationFrame(11, entity.frameIndex);
                  }

                  clearFlags(entity, -65);
                  addFlags(entity, 5130);
                  break;
               }

               entity.velocityX = 0;
               if(restartAnimation) {
                  if(entity.animation == 6) {
                     entity.setAnimation(12);
                  } else {
                     entity.setAnimation(10);
                  }
               } else {
                  entity.setAnimationFrame(10, entity.frameIndex);
               }

               setFlags(entity, 4100);
               break;
            case 14:
               if(restartAnimation) {
                  // A fresh charge starts at 0. A re-entry after a ground/air change subtracts one
                  // to cancel the increment that follows in the per-tick code, so the level
                  // carries over.
                  this.chargeLevel = 0;
               } else {
                  --this.chargeLevel;
               }

               if(this.isPlayerAirborne()) {
                  entity.setAnimation(14);
                  clearFlags(entity, -65);
                  addFlags(entity, 5130);
               } else {
                  entity.velocityX = 0;
                  if(entity.animation == 12) {
                     entity.setAnimation(15);
                  } else {
                     entity.setAnimation(13);
                  }

                  setFlags(entity, 4100);
               }

               this.companion.nextMode = 2;
               break;
            case 15:
               if(this.isPlayerAirborne()) {
                  clearFlags(entity, -65);
                  addFlags(entity, 1034);
               } else {
                  entity.velocityX = 0;
                  setFlags(entity, 4);
               }

               // Release tier and cost are chosen only on a fresh entry. Above 33 costs 5 charges
               // (companion mode 4), above 18 costs 2 (mode 7), otherwise 1 (mode 3).
               if(restartAnimation) {
                  clearFlags(this.companion, 1);
                  if(this.chargeLevel > 33) {
                     this.charges -= 5;
                     this.companion.nextMode = 4;
                  } else if(this.chargeLevel > 18) {
                     this.charges -= 2;
                     this.companion.nextMode = 7;
                  } else {
                     --this.charges;
                     this.companion.nextMode = 3;
                  }
               }

               this.chargeLevel = 0;
               break;
            // Hard landing: plays animation 6 and slides to a stop in the per-tick code.
            case 16:
               setFlags(entity, 4102);
               entity.setAnimation(6);
               break;
            default:
               break;
            }

            resumeTicks = 0;
            restartAnimation = true;
         }

         switch(entity.mode) {
         case 1:
            if(entity.ticks > 0) {
               entity.stepAnimation();
            }
            break;
         case 2:
            if(entity.ticks > 0) {
               entity.animateRange(4, Integer.MAX_VALUE);
            }
            break;
         case 5:
            // Landing detection (bit 8) is only added from the second tick, so the jump does not
            // end on its first frame while still touching the ground.
            if(entity.ticks == 1) {
               addFlags(entity, 8);
            }

            // At the top of the jump the player switches to falling.
            if(entity.velocityY >= 0) {
               entity.nextMode = 6;
            }
            break;
         case 6:
            if(entity.ticks > 0) {
               entity.stepAnimation();
            }
            break;
         case 8:
            // Pressing the above-player group stands up through mode 9. Bits 2048 and 1 added on
            // tick 1 allow attacking and walking from the crouch.
            if(this.isPressed(4100)) {
               entity.nextMode = 9;
            }

            if(entity.ticks > 0) {
               if(entity.ticks == 1) {
                  addFlags(entity, 2049);
               }

               entity.stepAnimation();
               // Down again: the player is moved one pixel lower. If the ground test then reports
               // no support, bit 8192 is added and the player stays lower; otherwise the move is
               // undone.
               if(this.isPressed(8448)) {
                  entity.moveBy(0, 256);
                  if(!this.isPlayerAirborne()) {
                     entity.moveBy(0, -256);
                     break;
                  }

                  addFlags(entity, 8192);
               }
            }
            break;
         case 9:
            if(entity.ticks > 0 && entity.stepAnimation()) {
               entity.nextMode = 1;
            }
            break;
         case 10:
            // Knockback ends on the ground: 80% speed per tick until below 1 pixel per tick, then
            // the stand-up animation.
            if(entity.ticks > 0 && !this.isPlayerAirborne()) {
               addFlags(entity, 4);
               entity.setAnimationFrame(6, 1);
               entity.velocityX = entity.velocityX * 80 / 100;
               if(Math.abs(entity.velocityX) < 256) {
                  entity.nextMode = 9;
               }
            }
            break;
         case 11:
            if(entity.ticks > 0 && entity.stepAnimation()) {
               this.nextMenuState = 2;
            }

            entity.velocityY += 28;
            break;
         case 12:
            entity.stepAnimation();
            if(entity.ticks > 0) {
               // The attack ends once the companion has left mode 1. The player returns to crouch,
               // fall or idle according to which attack animation was playing.
               if(this.companion.mode != 1) {
                  if(entity.animation == 12) {
                     entity.nextMode = 8;
                     restartAnimation = false;
                     break;
                  }

                  if(entity.animation == 11) {
                     entity.nextMode = 6;
                     break;
                  }

                  entity.nextMode = 1;
                  break;
               }

               // Holding attack past four ticks with at least one charge starts charging.
               if(entity.ticks > 4 && this.isHeld(262176) && this.charges >= 1) {
                  entity.nextMode = 14;
               }
            }
            break;
         case 14:
            // Letting go releases only above level 8; a weaker charge is dropped and the companion
            // recovers.
            if(!this.isHeld(262176) && !this.isHeld(134217728)) {
               if(this.chargeLevel > 8) {
                  entity.nextMode = 15;
                  break;
               }

               this.chargeLevel = 0;
               if(entity.animation == 15) {
                  entity.nextMode = 8;
                  restartAnimation = false;
               } else if(entity.animation == 14) {
                  entity.nextMode = 6;
               } else {
                  entity.nextMode = 1;
               }

               this.companion.nextMode = 8;
               break;
            }

            // A HUD flash marks reaching each tier: 8, 18 and 33.
            if(this.chargeLevel == 8) {
               this.flashColor = -16711936;
               this.startFlash();
            } else if(this.chargeLevel == 18) {
               this.flashColor = -256;
               this.startFlash();
            } else if(this.chargeLevel == 33) {
               this.flashColor = -65536;
               this.startFlash();
            }

            // Charging stops at a cap set by the charges on hand. With 1 charge it stops at 9,
            // with 2 to 4 at 19, with 5 or more at 34, so every tier reached can be paid for at
            // release.
            if(this.charges < 2?this.chargeLevel <= 8:(this.charges < 5?this.chargeLevel <= 18:this.chargeLevel <= 33)) {
               ++this.chargeLevel;
            }
            break;
         case 15:
            // The release pose ends when the companion has returned to mode 0. On the ground the
            // player slows to 60% each tick meanwhile.
            if(entity.ticks > 0 && this.companion.mode == 0) {
               if(entity.animation == 15) {
                  entity.nextMode = 8;
                  restartAnimation = false;
               } else {
                  entity.nextMode = 1;
               }
            }

            if(entity.ticks > 0 && !this.isPlayerAirborne()) {
               entity.velocityX = entity.velocityX * 60 / 100;
            }
            break;
         case 16:
            if(entity.ticks > 0 && entity.stepAnimation()) {
               entity.velocityX = entity.velocityX * 80 / 100;
               if(Math.abs(entity.velocityX) < 256) {
                  entity.nextMode = 9;
               }
            }
            break;
         default:
            break;
         }

         // Flag-driven transitions run after the mode code, every pass. Bit 2048 with an attack
         // press overrides all the others.
         if(hasFlags(entity, 2048) && this.isPressed(262176)) {
            clearFlags(entity, 256);
            entity.nextMode = 12;
            this.companion.nextMode = 1;
         } else {
            // Bit 512: with no direction held, walking stops with the stop animation.
            if(hasFlags(entity, 512) && direction == 0) {
               entity.setAnimation(2);
               entity.nextMode = 1;
               restartAnimation = false;
            }

            // Facing 2 is the positive-x direction (see directed), so turning means the held
            // direction opposes the facing.
            boolean turning = direction != 0 && (direction > 0?entity.facing == 6:entity.facing == 2);
            if(hasFlags(entity, 1) && direction != 0) {
               entity.setAnimationFrame(1, 4);
               entity.nextMode = 2;
            }

            if(hasFlags(entity, 16) && turning) {
               entity.setAnimation(1);
               entity.nextMode = 2;
            }

            // Bit 256 turns in place. It also clears bit 64, so air control returns after turning.
            if(hasFlags(entity, 256) && turning) {
               entity.turn(2);
               clearFlags(entity, 64);
            }

            // Bit 1024 is air control: the held direction sets the speed directly unless bit 64
            // (from a sideways jump) blocks it.
            if(hasFlags(entity, 1024)) {
               if(turning) {
                  clearFlags(entity, 64);
               }

               if(!hasFlags(entity, 64)) {
                  entity.velocityX = direction * 1024;
               }
            }

            if(hasFlags(entity, 128) && this.isPressed(8448)) {
               entity.nextMode = 8;
            }

            // A jump that also matches the corner mask 10 while a direction is held becomes a
            // sideways jump at 4 pixels per tick, with air control locked.
            if(hasFlags(entity, 32) && this.isPressed(4110)) {
               entity.nextMode = 5;
               if(direction != 0 && this.isPressed(10)) {
                  entity.velocityX = this.playerDirected(1024);
                  addFlags(entity, 64);
               }
            }

            // Regeneration starts after 45 ticks in a mode with bit 16384. It adds 2% of maxHealth
            // per 15 ticks in 1/256 units: with maxHealth 128 that is 43 per tick, about 2.5
            // health per 15 ticks.
            if(hasFlags(entity, 16384) && this.health < this.maxHealth) {
               if(entity.ticks == 45) {
                  this.regenAccumulator = 0;
               } else if(entity.ticks >= 45) {
                  this.regenAccumulator += (this.maxHealth << 8 << 1) / 100 / 15;
                  int gained = this.regenAccumulator >> 8;
                  this.health += gained;
                  this.regenAccumulator -= gained << 8;
                  if(this.health > this.maxHealth) {
                     this.health = this.maxHealth;
                  }
               }
            }

            // Bit 4 marks a ground mode that ends when support is lost; otherwise bit 8 marks an
            // air mode that ends on touching ground.
            if(hasFlags(entity, 12) && (hasFlags(entity, 4)?this.isPlayerAirborne():!this.isPlayerAirborne())) {
               // Attack, charge and release re-enter themselves with their tick count, so only the
               // ground/air variant changes.
               if(entity.mode == 12) {
                  entity.nextMode = 12;
                  restartAnimation = false;
                  resumeTicks = entity.ticks;
               } else {
                  if(entity.mode == 14) {
                     entity.nextMode = 14;
                     resumeTicks = entity.ticks;
                  } else if(entity.mode == 15) {
                     entity.nextMode = 15;
                     resumeTicks = entity.ticks;
                  } else {
                     // Walking off a ledge: a downward sweep of up to one tile less one pixel
                     // looks for ground. Only when not moving, or when none is found, does the
                     // player switch to falling; the probe position is restored either way.
                     if(hasFlags(entity, 4)) {
                        int fixedY = entity.fixedY;
                        if(entity.velocityX == 0 || !DrawUtil.hasFlag(this.world.sweep(entity, this.blockers, true, 0, this.world.gridHeight - 1 << 8), 1)) {
                           entity.nextMode = 6;
                        }

                        entity.setFixedPos(entity.fixedX, fixedY);
                        continue;
                     }

                     // Still rising, so no landing yet.
                     if(entity.velocityY < 0) {
                        continue;
                     }

                     if(hardLanding) {
                        entity.nextMode = 16;
                        continue;
                     }

                     entity.setAnimation(5);
                     entity.nextMode = 1;
                  }

                  restartAnimation = false;
               }
            }
         }
      } while(entity.nextMode != -1);

      // Input is re-enabled for the next frame after dialog or the boss disabled it.
      this.inputEnabled = true;
   }

   // runs the entity's behaviour script: each mode row is [flags, animation, opcode, args...]
   private final void updateEnemy(Entity enemy, int index) {
      // Script rows are indexed by mode. The first two entries are the entry flags and animation,
      // then opcodes follow, each with its own argument count. ticks is 0 only on the frame a mode
      // is entered, which is when the ticks == 0 opcodes fire.
      if(guardSeed0 != SplashScreen.charTable[0]) return;
      if(enemy.counters[0] > 0) {
         --enemy.counters[0];
         return;
      }

      int[][] script = this.behaviours[enemy.type];
      // Row 0 flag 0x800: off screen, the entity is not updated at all, unless its mode or queued
      // mode is 0, 1, 6, 7 or 8 (mask 0x1c3).
      if((script[0][4] & 0x800) != 0 && !enemy.onScreen && (((enemy.nextMode != -1?1 << enemy.nextMode:0) | 1 << enemy.mode) & 0x1c3) == 0) {
         return;
      }

      ++enemy.ticks;
      enemy.counters[0] = (byte)-enemy.counters[0];
      // Entity flag bits from the mode row: 1 gravity, 2 tile-checked movement with bits 4, 8 and
      // 16 passed on, 8 also restores the trimmed speed, 32 clamps x into the map, 64 records a
      // home point, 128 sets the row's animation.
      if(hasFlags(enemy, 1)) {
         enemy.velocityY += 448;
      }

      int contacts = 0;
      // Speed is trimmed like the player's so the rounded x stays inside the map. The returned
      // contact bits feed the contact opcodes below.
      if(hasFlags(enemy, 2)) {
         int savedVelocityX = enemy.velocityX;
         int targetX = FixedMath.toIntRounded(enemy.fixedX + enemy.velocityX);
         if(targetX < 0) {
            enemy.velocityX = -enemy.fixedX;
         } else if(targetX >= this.world.mapWidth) {
            enemy.velocityX = (this.world.mapWidth - 1 << 8) - enemy.fixedX;
         }

         contacts = this.world.moveSpriteChecked(enemy, this.blockers, hasFlags(enemy, 4), hasFlags(enemy, 8), hasFlags(enemy, 16));
         if(hasFlags(enemy, 8)) {
            enemy.velocityX = savedVelocityX;
         }
      } else {
         enemy.applyVelocity();
      }

      if(hasFlags(enemy, 32)) {
         if(enemy.x < 0) {
            enemy.setFixedPos(0, enemy.fixedY);
         } else if(enemy.x >= this.world.mapWidth) {
            enemy.setFixedPos(this.world.mapWidth - 1 << 8, enemy.fixedY);
         }
      }

      do {
         int[] step = script[enemy.mode];
         if(enemy.nextMode != -1) {
            enemy.mode = enemy.nextMode;
            enemy.nextMode = -1;
            enemy.ticks = 0;
            step = script[enemy.mode];
            switch(enemy.mode) {
            // Mode 0 sets hit points scaled by chapter and moves on to row 0's first mode, or to
            // the spawn param when that is -1. For example, 44 points in chapter 1 become 44 + 22
            // = 66. continue re-tests nextMode, so row 0 is never run as a script.
            case 0:
               enemy.values[0] = (short)(step[0] + this.chapter * (step[0] >> 1));
               enemy.nextMode = (byte)(step[1] != -1?step[1]:enemy.param);
               continue;
            default:
               setFlags(enemy, step[0]);
               if(hasFlags(enemy, 128)) {
                  enemy.setAnimation(step[1]);
               }

               // The home point is only taken once, while both values are still 0.
               if(hasFlags(enemy, 64) && enemy.values[1] == 0 && enemy.values[2] == 0) {
                  enemy.values[1] = enemy.x;
                  enemy.values[2] = enemy.y;
               }
               break;
            }
         }

         // Opcodes that end with continue advance pos themselves; the few that end with break
         // share the trailing pos += 2.
         int pos = 2;
         while(pos < step.length) {
            switch(step[pos++]) {
            case 1:
               // Op 1 turns to face the player.
               if(enemy.facing == 2?enemy.x > this.player.x:enemy.x < this.player.x) {
                  enemy.turn(2);
               }
               continue;
            case 3:
               // Ops 3 and 4 (box, mode): change mode when the given box overlaps, or stops
               // overlapping, the player's box 0.
               if(TileMap.overlaps(enemy, step[pos + 0], this.player, 0, false)) {
                  enemy.nextMode = (byte)step[pos + 1];
               }

               pos += 2;
               continue;
            case 4:
               if(!TileMap.overlaps(enemy, step[pos + 0], this.player, 0, false)) {
                  enemy.nextMode = (byte)step[pos + 1];
               }

               pos += 2;
               continue;
            case 5:
               // Op 5 (mode): changes mode on any contact in mask 71, which is bits 1, 2, 4 and
               // 64.
               if(DrawUtil.hasFlag(contacts, 71)) {
                  enemy.nextMode = (byte)step[pos];
               }

               ++pos;
               continue;
            case 6:
               // Op 6 (ticks, mode): changes mode once the mode has lasted that many ticks.
               if(enemy.ticks >= step[pos + 0]) {
                  enemy.nextMode = (byte)step[pos + 1];
               }

               pos += 2;
               continue;
            case 7:
               // Op 7 (tick, box, template, param): fires a copy of the template from the given
               // box corner, facing the same way, and runs its first update at once so it is
               // initialised this frame.
               if(enemy.ticks == step[pos + 0]) {
                  Entity shot = this.world.templates[step[pos + 2]].copy();
                  if(shot.facing != enemy.facing) {
                     shot.turn(2);
                  }

                  shot.setPosition(enemy.x + enemy.boxes.left(step[pos + 1]), enemy.y + enemy.boxes.top(step[pos + 1]));
                  shot.param = (byte)step[pos + 3];
                  this.world.add(shot);
                  this.updateEnemy(shot, this.world.layers[5].length - 1);
               }

               pos += 4;
               continue;
            case 8: {
               // Op 8 (animation): adds an invisible type-34 copy one depth behind, linked back to
               // this entity.
               Entity shadow = enemy.copy();
               shadow.setAnimation(step[pos]);
               --shadow.depth;
               shadow.type = 34;
               shadow.link = enemy;
               shadow.visible = false;
               setFlags(shadow, 0);
               this.world.add(shadow);
               ++pos;
               continue;
            }
            case 9:
               enemy.visible = !enemy.visible;
               continue;
            case 10:
               // Ops 10, 11 and 12 remove the entity: when off screen, when the animation
               // finishes, or after the given number of ticks.
               if(!enemy.onScreen) {
                  this.world.removeAt(5, index);
               }
               continue;
            case 11:
               if(enemy.ticks > 0 && enemy.stepAnimation()) {
                  this.world.removeAt(5, index);
               }
               continue;
            case 12:
               if(enemy.ticks >= step[pos]) {
                  this.world.removeAt(5, index);
               }

               ++pos;
               continue;
            case 13:
               if(enemy.ticks > 0) {
                  enemy.loopAnimation();
               }
               continue;
            case 14:
               if(enemy.ticks > 0) {
                  enemy.stepAnimation();
               }
               continue;
            case 15:
               // Op 15 (count, animation): builds a chain of type-35 segments. The first links to
               // the entity and each later one to the segment before it; the entity then links to
               // the last segment, closing a ring that op 18 can walk. Segment param counts down
               // from count - 1 to 0.
               for(int part = 0; part < step[pos + 0]; part++) {
                  Entity segment = enemy.copy();
                  segment.setAnimation(step[pos + 1]);
                  segment.depth -= part + 1;
                  segment.param = (byte)(step[pos] - part - 1);
                  segment.type = 35;
                  if(part == 0) {
                     segment.link = enemy;
                  } else {
                     segment.link = this.world.layers[5][this.world.layers[5].length - 1];
                  }

                  setFlags(segment, 0);
                  this.world.add(segment);
               }

               enemy.link = this.world.layers[5][this.world.layers[5].length - 1];
               break;
            case 16:
               // Op 16 (mode): on entry, splits into one piece per frame of the current animation,
               // each thrown upward and queued for the given mode.
               if(enemy.ticks == 0) {
                  int part = enemy.animations[enemy.animation].length;
                  while(--part >= 0) {
                     Entity piece = enemy.copy();
                     piece.setAnimationFrame(enemy.animation, part);
                     piece.nextMode = (byte)step[pos];
                     piece.velocityY = -448;
                     this.world.add(piece);
                  }
               }

               ++pos;
               continue;
            case 17:
               // Op 17: on entry, every entity linked to this one gets a velocity toward the
               // previously released one (double in y), gravity-free movement, and mode 6.
               if(enemy.ticks == 0) {
                  Entity previous = enemy;
                  int other = this.world.layers[5].length;
                  Entity follower;
                  while(--other >= 0 && (follower = this.world.layers[5][other]) != enemy) {
                     if(follower.link == enemy) {
                        setFlags(follower, 2);
                        follower.velocityX = previous.fixedX - follower.fixedX;
                        follower.velocityY = previous.fixedY - follower.fixedY << 1;
                        follower.nextMode = 6;
                        previous = follower;
                     }
                  }
               }
               continue;
            case 18:
               // Op 18: on entry, walks the ring made by op 15, setting each segment to its frame
               // and to mode 6.
               if(enemy.ticks == 0) {
                  Entity next;
                  for(Entity current = enemy; (next = current.link) != enemy; current = next) {
                     next.setAnimationFrame(4, next.param);
                     next.nextMode = 6;
                  }
               }
               continue;
            case 19:
               // Op 19 (tick, box, animation): spawns an effect on the given box at that tick; box
               // -1 uses the origin.
               if(enemy.ticks == step[pos + 0]) {
                  this.spawnEffectAt(step[pos + 2], enemy, step[pos + 1], enemy.orientation);
               }

               pos += 3;
               continue;
            case 20:
               // Op 20 removes on floor contact (bit 1). Op 21 (box, animation) spawns an effect
               // on that contact. Op 22 (box, animation) spawns one and removes when the animation
               // ends.
               if(DrawUtil.hasFlag(contacts, 1)) {
                  this.world.removeAt(5, index);
               }
               continue;
            case 21:
               if(DrawUtil.hasFlag(contacts, 1)) {
                  this.spawnEffectAt(step[pos + 1], enemy, step[pos + 0], enemy.orientation);
               }

               pos += 2;
               continue;
            case 22:
               if(enemy.ticks > 0 && enemy.stepAnimation()) {
                  this.spawnEffectAt(step[pos + 1], enemy, step[pos + 0], enemy.orientation);
                  this.world.removeAt(5, index);
               }
               break;
            case 23:
               // Op 23 (mode): changes mode when the animation finishes.
               if(enemy.ticks > 0 && enemy.stepAnimation()) {
                  enemy.nextMode = (byte)step[pos];
               }

               ++pos;
               continue;
            case 24:
               // Op 24 (step): moves the home y by step per tick toward the player's vertical
               // centre.
               if(this.player.y + this.player.boxes.top(0) + (this.player.boxes.height(0) >> 1) < enemy.values[2]) {
                  enemy.values[2] = (short)(enemy.values[2] - step[pos]);
               } else {
                  enemy.values[2] = (short)(enemy.values[2] + step[pos]);
               }

               ++pos;
               continue;
            case 25:
               // Op 25: if the entity just before this one in layer 5 has the same type and
               // overlaps it, this entity sits on top of it with no vertical speed.
               if(index > 0) {
                  Entity below = this.world.layers[5][index - 1];
                  if(below.type == enemy.type && TileMap.overlaps(below, 0, enemy, 0, false)) {
                     enemy.setPosition(enemy.x, below.y + below.boxes.top(0) - (enemy.boxes.top(0) + enemy.boxes.height(0)));
                     enemy.velocityY = 0;
                  }
               }
               continue;
            case 26:
               // Op 26 (ticks, percent): every ticks + 1 ticks, turns around if randomRange(1,
               // 100) is at most percent, then restarts its tick count.
               if(enemy.ticks > step[pos]) {
                  if(DrawUtil.randomRange(1, 100) <= step[pos + 1]) {
                     enemy.turn(2);
                  }

                  enemy.ticks = 0;
               }

               pos += 2;
               continue;
            case 27:
               // Op 27 (template, param, count): on entry, grows layer 5 at this entity's slot and
               // fills the new places with orbiters linked to it.
               if(enemy.ticks == 0) {
                  int slot = this.world.layers[5].length;
                  while(--slot >= 0 && this.world.layers[5][slot] != enemy) {}
                  this.world.layers[5] = Entity.resize(this.world.layers[5], slot, step[pos + 2]);
                  int part = step[pos + 2];
                  while(--part >= 0) {
                     Entity orbiter = this.world.templates[step[pos + 0]].copy();
                     orbiter.param = (byte)step[pos + 1];
                     // Starting angles are spread evenly: a count of 4 gives 0, 90, 180 and 270.
                     orbiter.values[1] = (short)(part * 360 / step[pos + 2]);
                     orbiter.link = enemy;
                     this.world.layers[5][slot + part] = orbiter;
                  }
               }

               pos += 3;
               continue;
            case 28:
               // Op 28: on entry, frees every entity linked to this one and sends it to mode 6.
               if(enemy.ticks == 0) {
                  int other = this.world.layers[5].length;
                  while(--other >= 0) {
                     Entity linked = this.world.layers[5][other];
                     if(linked.link == enemy) {
                        linked.link = null;
                        linked.nextMode = 6;
                     }
                  }
               }
               continue;
            case 29:
               // Op 29: removes once off screen beyond the view edge it is heading toward.
               if(!enemy.onScreen && (enemy.facing == 2?enemy.x >= this.world.camera.scrollX + this.world.camera.viewW:enemy.x < this.world.camera.scrollX)) {
                  this.world.removeAt(5, index);
               }
               continue;
            case 30:
               // Op 30 (mode): changes mode on a contact in mask 6, the bits op 109 treats as
               // walls.
               if(DrawUtil.hasFlag(contacts, 6)) {
                  enemy.nextMode = (byte)step[pos];
               }

               ++pos;
               continue;
            case 31:
               // Op 31 (period, box, animation): every period ticks, spawns an effect at a random
               // point in the box.
               if(enemy.ticks % step[pos + 0] == 0) {
                  this.spawnEffect(step[pos + 2], DrawUtil.randomRange(enemy.x + enemy.boxes.left(step[pos + 1]), enemy.x + enemy.boxes.getRight(step[pos + 1]) - 1), DrawUtil.randomRange(enemy.y + enemy.boxes.top(step[pos + 1]), enemy.y + enemy.boxes.bottom(step[pos + 1]) - 1), enemy.orientation, -1);
               }

               pos += 3;
               continue;
            case 32:
               // Op 32 (ticks, mode): after that many ticks, changes mode once the ground test
               // finds support.
               if(enemy.ticks >= step[pos + 0] && !this.checkAirborne(enemy, this.blockers)) {
                  enemy.nextMode = (byte)step[pos + 1];
               }

               pos += 2;
               continue;
            case 100:
               // Ops 100 and 101 stop all movement, or only horizontal movement, on entry.
               if(enemy.ticks == 0) {
                  enemy.velocityX = 0;
                  enemy.velocityY = 0;
               }
               continue;
            case 101:
               if(enemy.ticks == 0) {
                  enemy.velocityX = 0;
               }
               continue;
            case 102:
               // Op 102 (period, percent, speed): every period ticks picks forward or back,
               // forward when randomRange(1, 100) is at most percent, relative to facing.
               if(enemy.ticks % step[pos + 0] == 0) {
                  enemy.velocityX = (DrawUtil.randomRange(1, 100) <= step[pos + 1]?1:-1) * directed(enemy, step[pos + 2]);
               }

               pos += 3;
               continue;
            case 103:
               // Op 103 (speed, min, max, default): on entry, aims at the player's centre clamped
               // between min and max, mirrored by AT_180 when facing the other way. With the
               // player behind, it uses the default angle.
               if(enemy.ticks == 0) {
                  int angle;
                  if(enemy.facing == 2?this.player.x <= enemy.x:this.player.x >= enemy.x) {
                     angle = enemy.facing == 2?step[pos + 3]:step[pos + 3] + FixedMath.AT_180;
                  } else {
                     int aim = FixedMath.atan2(this.player.fixedY + (this.player.boxes.top(0) + (this.player.boxes.height(0) >> 1) << 8) - enemy.fixedY, this.player.fixedX - enemy.fixedX);
                     if(enemy.facing == 2) {
                        angle = DrawUtil.clamp(aim, step[pos + 1], step[pos + 2]);
                     } else {
                        angle = DrawUtil.clamp(aim, step[pos + 1] + FixedMath.AT_180, step[pos + 2] + FixedMath.AT_180);
                     }
                  }

                  enemy.velocityX = FixedMath.mul(step[pos + 0], FixedMath.cos(angle));
                  enemy.velocityY = FixedMath.mul(step[pos + 0], FixedMath.sin(angle));
               }

               pos += 4;
               continue;
            case 104:
               // Op 104 (jump speed, fallback): on entry, jumps so as to land by the player. The
               // flight time solves the rise and fall under the 448 gravity step (896 is twice
               // that), and the horizontal speed spreads the x gap over it; with no real solution
               // the fallback speed is used.
               if(enemy.ticks == 0) {
                  int jumpSpeed = -step[pos + 0];
                  int discriminant = FixedMath.mul(jumpSpeed, jumpSpeed) + 896 * (this.player.y + this.player.boxes.top(0) - enemy.y);
                  int speed;
                  if(discriminant < 0) {
                     speed = step[pos + 1];
                  } else {
                     int flightTime = FixedMath.toIntRounded(FixedMath.divFixed(-jumpSpeed + FixedMath.sqrt(discriminant), 448));
                     if(flightTime <= 0) {
                        speed = step[pos + 1];
                     } else {
                        speed = Math.abs(enemy.fixedX - this.player.fixedX) / flightTime;
                     }
                  }

                  setSpeedX(enemy, speed);
                  enemy.velocityY = jumpSpeed;
               }

               pos += 2;
               continue;
            case 105:
               // Op 105 (speed): sets forward speed on entry and again whenever movement has
               // turned backward, for example after a bounce.
               if(enemy.ticks == 0 || (enemy.facing == 2?enemy.velocityX < 0:enemy.velocityX > 0)) {
                  setSpeedX(enemy, step[pos]);
               }

               ++pos;
               continue;
            case 106:
               // Op 106 (speed, percent): sets the speed on entry, then keeps percent of it each
               // tick.
               if(enemy.ticks == 0) {
                  setSpeedX(enemy, step[pos + 0]);
               }

               enemy.velocityX = enemy.velocityX * step[pos + 1] / 100;
               break;
            case 107: {
               // Op 107 (max turn, speed): homes on the player's centre, turning the heading by at
               // most max turn per tick.
               if(enemy.ticks == 0) {
                  setSpeedX(enemy, step[pos + 1]);
               }

               int heading = FixedMath.atan2(enemy.velocityY, enemy.velocityX);
               if(heading < 0) {
                  heading += FixedMath.FULL_CIRCLE;
               }

               int dx = this.player.fixedX - enemy.fixedX;
               int dy = this.player.y + this.player.boxes.top(0) + (this.player.boxes.height(0) >> 1) - enemy.y << 8;
               if(dx != 0 || dy != 0) {
                  int target = FixedMath.atan2(dy, dx);
                  if(target < 0) {
                     target += FixedMath.FULL_CIRCLE;
                  }

                  // Wraps the turn into the half circle either side, so the entity always turns
                  // the short way.
                  int turn = target - heading;
                  if(turn > FixedMath.AT_180) {
                     turn -= FixedMath.FULL_CIRCLE;
                  } else if(turn < -FixedMath.AT_180) {
                     turn += FixedMath.FULL_CIRCLE;
                  }

                  if(turn > step[pos + 0]) {
                     target = heading + step[pos + 0];
                  } else if(turn < -step[pos + 0]) {
                     target = heading - step[pos + 0];
                  }

                  int speed = step[pos + 1];
                  enemy.velocityX = FixedMath.mul(speed, FixedMath.cos(target));
                  enemy.velocityY = FixedMath.mul(speed, FixedMath.sin(target));
               }

               pos += 2;
               continue;
            }
            case 108:
               // Op 108 (speed, amplitude, period): moves forward while y bobs on a sine around
               // the home y, one cycle per period ticks.
               if(enemy.ticks == 0) {
                  setSpeedX(enemy, step[pos + 0]);
               }

               enemy.setFixedPos(enemy.fixedX, (enemy.values[2] << 8) + step[pos + 1] * FixedMath.sin(360 * (enemy.ticks % 360) / step[pos + 2] << 8));
               pos += 3;
               continue;
            case 109:
               // Op 109 (speed, min jump, max jump): bounces. Walls or the map edges reverse x, a
               // ceiling (bit 64) reverses y, and a floor hop uses a random jump strength and
               // turns toward the player.
               if(DrawUtil.hasFlag(contacts, 6) || enemy.x <= 0 || enemy.x >= this.world.mapWidth - 1) {
                  enemy.velocityX = -enemy.velocityX;
                  enemy.turn(2);
               }

               if(DrawUtil.hasFlag(contacts, 64)) {
                  enemy.velocityY = -enemy.velocityY;
               } else if(DrawUtil.hasFlag(contacts, 1)) {
                  enemy.velocityY = -DrawUtil.randomRange(step[pos + 1], step[pos + 2]);
                  if(enemy.facing == 2?enemy.x > this.player.x:enemy.x < this.player.x) {
                     enemy.turn(2);
                  }

                  setSpeedX(enemy, step[pos + 0]);
               }

               pos += 3;
               continue;
            case 110:
               // Op 110 (ten arguments): wanders around the home x toward random targets with
               // limited acceleration and top speed. It also bobs vertically on a sine whose
               // amplitude is nudged by a random step every period ticks, using the register named
               // by the last argument as the phase counter.
               if(enemy.ticks == 0 || enemy.velocityX > 0 && enemy.x >= enemy.values[1] + enemy.values[3] || enemy.velocityX < 0 && enemy.x <= enemy.values[1] + enemy.values[3]) {
                  enemy.values[3] = (short)directed(enemy, DrawUtil.randomRange(step[pos + 0], step[pos + 1]));
               }

               enemy.velocityX = DrawUtil.clamp(enemy.velocityX + (enemy.x < enemy.values[1] + enemy.values[3]?step[pos + 2]:-step[pos + 2]), -step[pos + 3], step[pos + 3]);
               if(enemy.ticks % step[pos + 4] == 0) {
                  enemy.values[4] = (short)DrawUtil.clamp(enemy.values[4] + (DrawUtil.randomRange(0, 1) == 0?step[pos + 8]:-step[pos + 8]), step[pos + 6], step[pos + 7]);
               }

               enemy.setFixedPos(enemy.fixedX, (enemy.values[2] + step[pos + 5] << 8) + enemy.values[4] * FixedMath.sin(360 * (enemy.registers[step[pos + 9]]++ % 360) / step[pos + 4] << 8));
               pos += 10;
               continue;
            case 111:
               // Op 111 (divisor): pulls a chain segment toward the point param / (param + 1) of
               // the way from its home to the entity it links to. The divisor sets how quickly
               // each segment closes the gap.
               enemy.moveBy(FixedMath.divFixed((enemy.values[1] << 8) + (enemy.link.fixedX - (enemy.values[1] << 8)) * enemy.param / (enemy.param + 1) - enemy.fixedX, 512 - (enemy.param << 8) / step[pos]), FixedMath.divFixed((enemy.values[2] << 8) + (enemy.link.fixedY - (enemy.values[2] << 8)) * enemy.param / (enemy.param + 1) - enemy.fixedY, 512 - (enemy.param << 8) / step[pos]));
               ++pos;
               continue;
            case 112:
               // Op 112 (spread, vertical speed): on entry, flies at 4 pixels per tick in the
               // companion's facing direction, plus a random spread.
               if(enemy.ticks == 0) {
                  enemy.velocityX = (this.companion.facing == 2?1024:-1024) + DrawUtil.randomRange(-step[pos + 0], step[pos + 0]);
                  enemy.velocityY = step[pos + 1];
               }

               pos += 2;
               continue;
            case 113:
               // Op 113 (vertical speed, percent): starts with that vertical speed and, on each
               // floor contact, rebounds with percent of the speed.
               if(enemy.ticks == 0) {
                  enemy.velocityY = step[pos + 0];
               }

               if(DrawUtil.hasFlag(contacts, 1)) {
                  enemy.velocityY = -enemy.velocityY * step[pos + 1] / 100;
               }

               pos += 2;
               continue;
            case 114: {
               // Op 114 (radius, angular step): circles the linked entity, starting from the angle
               // in values[1], and faces the same way as it.
               int offsetX = step[pos + 0] * FixedMath.cos((enemy.values[1] << 8) + enemy.ticks * step[pos + 1]);
               int offsetY = step[pos + 0] * FixedMath.sin((enemy.values[1] << 8) + enemy.ticks * step[pos + 1]);
               if(enemy.facing != enemy.link.facing) {
                  enemy.turn(2);
               }

               enemy.setFixedPos(enemy.link.fixedX + offsetX, enemy.link.fixedY + offsetY);
               break;
            }
            default:
               continue;
            }

            pos += 2;
         }
      } while(enemy.nextMode != -1);

   }

   /**
    * Behaviour flag helpers on registers[0]. Platforms use the same register for their travel
    * angle instead.
    */
   private static void setFlags(Entity entity, int flags) {
      if(guardSeed4 != SplashScreen.charTable[4]) return;
      entity.registers[0] = flags;
   }

   private static void addFlags(Entity entity, int flags) {
      if(guardSeed6 != SplashScreen.charTable[6]) return;
      entity.registers[0] |= flags;
   }

   /**
    * Clears the given bits. A negative mask such as -65 clears everything except the bits in its
    * complement.
    */
   private static void clearFlags(Entity entity, int flags) {
      if(guardSeed5 != SplashScreen.charTable[5]) return;
      entity.registers[0] &= ~flags;
   }

   private static boolean hasFlags(Entity entity, int flags) {
      if(guardSeed1 != SplashScreen.charTable[1]) return false;
      return DrawUtil.hasFlag(entity.registers[0], flags);
   }

   private final int playerDirected(int value) {
      // Turns a forward-relative value into an x value by the player's facing.
      if(guardSeed5 != SplashScreen.charTable[5]) return 0;
      return directed(this.player, value);
   }

   private static int directed(Entity entity, int value) {
      if(guardSeed0 != SplashScreen.charTable[0]) return 0;
      return entity.facing == 2?value:-value;
   }

   private static void setSpeedX(Entity entity, int speed) {
      if(guardSeed0 != SplashScreen.charTable[0]) return;
      entity.velocityX = entity.facing == 2?speed:-speed;
   }

   /**
    * Effects are copies of template 31 in layer 9, removed by updateObjects when their animation
    * ends. Only a positive depth overrides the template's.
    */
   private final void spawnEffect(int animation, int x, int y, int orientation, int depth) {
      if(guardSeed3 != SplashScreen.charTable[3]) return;
      Entity effect = this.world.templates[31].copy();
      effect.setAnimation(animation);
      effect.setPosition(x, y);
      effect.turn(orientation);
      if(depth > 0) {
         effect.depth = (byte)depth;
      }

      this.world.addToLayer(9, effect);
   }

   private final void spawnEffectOn(int animation, Entity source, int box, int orientation, int depth) {
      if(guardSeed3 != SplashScreen.charTable[3]) return;
      // A negative box id places the effect at the entity's origin instead of at a box corner.
      if(box < 0) {
         this.spawnEffect(animation, source.x, source.y, orientation, depth);
      } else {
         this.spawnEffect(animation, source.x + source.boxes.left(box), source.y + source.boxes.top(box), orientation, depth);
      }

   }

   private final void spawnEffectAt(int animation, Entity source, int box, int orientation) {
      if(guardSeed6 != SplashScreen.charTable[6]) return;
      this.spawnEffectOn(animation, source, box, orientation, -1);
   }

   private final void spawnEffectBetween(int animation, Entity first, int firstBox, Entity second, int secondBox, int orientation) {
      if(guardSeed5 != SplashScreen.charTable[5]) return;
      // Places the effect at a random point inside the overlap of the two boxes.
      int[] point = overlapPoint(first, firstBox, second, secondBox);
      this.spawnEffect(animation, point[0], point[1], orientation, -1);
   }

   /**
    * Attack box 1 of the companion is checked first, then box 1 of each layer-4 entity, such as
    * the sparks of the strongest release.
    */
   private final Entity findAttackHitting(Entity target) {
      if(guardSeed1 != SplashScreen.charTable[1]) return null;
      if(TileMap.overlaps(this.companion, 1, target, 0, true)) {
         return this.companion;
      }

      int index = this.world.layers[4].length;
      while(--index >= 0) {
         if(TileMap.overlaps(this.world.layers[4][index], 1, target, 0, true)) {
            return this.world.layers[4][index];
         }
      }

      return null;
   }

   /**
    * Experience stops at level 99. Surplus rolls over through as many level-ups as it covers: at
    * level 1 (16 needed), gaining 20 gives level 2 with 4 left over.
    */
   private final void addExperience(int amount) {
      if(guardSeed4 != SplashScreen.charTable[4]) return;
      if(this.level == 99) {
         return;
      }

      this.experience += amount;
      while(this.experience >= this.experienceNeeded) {
         this.experience -= this.experienceNeeded;
         this.levelUp();
         this.startLevelUp();
         if(this.level == 99) {
            this.experience = 0;
            break;
         }
      }

   }

   /**
    * Runs after all updates each frame. First the player takes contact damage from layer 5; then
    * the companion's attacks hit enemies in layer 5 and breakable props in layer 2.
    */
   private final void resolveCombat() {
      if(guardSeed4 != SplashScreen.charTable[4]) return;
      // The player can be hit only in modes with bit 4096 and while not frozen. During the
      // invulnerability time the counter just runs down.
      if(hasFlags(this.player, 4096) && this.player.counters[0] == 0) {
         if(this.player.counters[1] <= 0) {
            int index = this.world.layers[5].length;
            Entity attacker = null;
            while(--index >= 0) {
               Entity candidate = this.world.layers[5][index];
               // Contact needs a shared bit in the upper 16 bits of both box-0 ids as well as
               // overlapping boxes.
               if((candidate.boxes.ids[0] & this.player.boxes.ids[0] & ~0xffff) != 0 && TileMap.overlaps(candidate, 0, this.player, 0, true)) {
                  attacker = candidate;
                  break;
               }
            }

            if(attacker != null) {
               attacker.counters[0] = 1;
               int[] stats = this.behaviours[attacker.type][0];
               // Damage is row 0's contact damage scaled by chapter and never more than the
               // remaining health. For example, 11 in chapter 2 deals 11 + 2 × 5 = 21.
               this.health -= Math.min(this.health, stats[2] + this.chapter * (stats[2] >> 1));
               if(this.health <= 0) {
                  this.player.nextMode = 11;
               } else {
                  this.player.counters[0] = 1;
                  this.player.counters[1] = 15;
                  // The player is turned to face against the attacker's facing, so the knockback
                  // in mode 10 pushes away from it.
                  if(attacker.facing == this.player.facing) {
                     this.player.turn(2);
                  }

                  this.player.nextMode = 10;
               }

               // Row 0 flag 1024 removes the attacker on contact.
               if(DrawUtil.hasFlag(stats[4], 1024)) {
                  this.world.removeAt(5, index);
               }
            }
         } else {
            --this.player.counters[1];
         }
      }

      // The companion only hits while it has more than one box, meaning an attack box 1 is
      // present.
      if(this.companion != null && this.companion.boxes.count > 1) {
         int index = this.world.layers[5].length;
         while(--index >= 0) {
            Entity target = this.world.layers[5][index];
            // A struck enemy ignores further hits for 4 frames and freezes for 2 updates.
            if(target.counters[1] > 0) {
               target.counters[1] = (byte)(target.counters[1] - 1);
               continue;
            }

            Entity hit = this.findAttackHitting(target);
            if(hit == null) {
               continue;
            }

            this.spawnEffectBetween(2, hit, 1, target, 0, this.companion.orientation);
            this.companion.counters[0] = 1;
            // Damage is the companion's current attack value, capped at the remaining hit points.
            // At 0 the enemy goes to its mode 6 and gives chapter-scaled experience, unless the
            // player is already dying.
            target.values[0] -= Math.min(this.companion.values[2], target.values[0]);
            if(target.values[0] <= 0) {
               target.nextMode = 6;
               int[] stats = this.behaviours[target.type][0];
               if(this.player.mode != 11) {
                  this.addExperience(stats[3] + this.chapter * (stats[3] >> 1));
               }

               if(DrawUtil.hasFlag(stats[4], 512)) {
                  target.velocityX = 0;
                  target.velocityY = 0;
               }
               continue;
            }

            target.counters[0] = 2;
            target.counters[1] = 4;
         }

         // Props of types 23 to 26 break (mode 1) when struck.
         int propIndex = this.world.layers[2].length;
         while(--propIndex >= 0) {
            Entity prop = this.world.layers[2][propIndex];
            Entity hit = this.findAttackHitting(prop);
            if(hit != null) {
               this.spawnEffectBetween(2, hit, 1, prop, 0, this.companion.orientation);
               this.companion.counters[0] = 1;
               switch(prop.type) {
               case 23:
               case 24:
               case 25:
               case 26:
                  prop.nextMode = 1;
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   /**
    * Layer-8 entities blink for their remaining tick count, then are removed.
    */
   private final void updateBlinking(Entity entity, int index) {
      if(guardSeed6 != SplashScreen.charTable[6]) return;
      if(entity.ticks > 0) {
         entity.visible = !entity.visible;
         --entity.ticks;
      } else {
         this.world.removeAt(8, index);
      }

   }

   /**
    * Updates every layer from 9 down to 0, each from its last entry down. An entity removing
    * itself at its own index therefore leaves the lower indices still to be visited unchanged. The
    * entity type picks the updater, and any other type runs its behaviour script.
    */
   private final void updateObjects() {
      if(guardSeed1 != SplashScreen.charTable[1]) return;
      for(int layer = 9; layer >= 0; layer--) {
         Entity[] entities = this.world.layers[layer];
         for(int index = entities.length - 1; index >= 0; index--) {
            Entity entity = entities[index];
            if(layer == 8) {
               this.updateBlinking(entity, index);
            } else {
               switch(entity.type) {
               case 0:
                  this.updatePlayer(entity);
                  break;
               case 1:
                  this.updateCompanion(entity);
                  break;
               case 22:
                  this.updateBoss(entity);
                  break;
               case 23:
                  this.updateBarrel(entity, index);
                  break;
               case 24:
               case 25:
                  this.updateBreakable(entity, index);
                  break;
               case 26:
                  this.updateCrate(entity);
                  break;
               case 27:
                  this.updatePickup(entity, index);
                  break;
               case 28:
                  this.updatePlatform(entity);
                  break;
               case 29:
                  this.updateExit(entity);
                  break;
               case 31:
                  if(entity.stepAnimation()) {
                     this.world.removeAt(9, index);
                  }
                  break;
               case 33:
                  this.updateTrigger(entity, index);
                  break;
               default:
                  this.updateEnemy(entity, index);
                  break;
               }
            }
         }
      }

      // Hits are resolved only after every entity has moved this frame.
      this.resolveCombat();
   }

   private final void updateTrigger(Entity trigger, int index) {
      if(guardSeed5 != SplashScreen.charTable[5]) return;
      // Touching a trigger queues its dialog and marks its tile so it is not spawned again.
      if(TileMap.overlaps(trigger, 0, this.player, 0, false)) {
         this.pendingDialog = trigger.param;
         this.world.markSpawned(trigger.tileX, trigger.tileY);
         this.world.removeAt(trigger.layer, index);
      }

   }

   /**
    * Touching the exit saves and queues the next level, unless a boss is still in layer 5.
    */
   private final void updateExit(Entity exit) {
      if(guardSeed5 != SplashScreen.charTable[5]) return;
      if(TileMap.overlaps(exit, 0, this.player, 0, false)) {
         int index = this.world.layers[5].length;
         while(--index >= 0) {
            if(this.world.layers[5][index].type == 22) {
               return;
            }
         }

         boolean finished;
         // Level 23 is the last and leads to the ending. A level with remainder 2 mod 3 closes a
         // chapter: leaving level 5 moves chapter from 1 to 2 and saves the chapter as finished.
         if(this.currentLevel == 23) {
            this.nextLevel = -1;
            ++this.chapter;
            finished = true;
         } else {
            this.nextLevel = this.currentLevel + 1;
            if(this.currentLevel % 3 == 2) {
               ++this.chapter;
               finished = true;
            } else {
               finished = false;
            }
         }

         this.saveProgress(finished);
         GameCore.storeRecord(0);
      }

   }

   /**
    * The boss alternates between flying to a point, attacking with a pattern, and idling. Dialog,
    * death and the freeze counter work as for the player.
    */
   private final void updateBoss(Entity boss) {
      if(guardSeed6 != SplashScreen.charTable[6]) return;
      if(boss.counters[0] > 0) {
         --boss.counters[0];
         return;
      }

      ++boss.ticks;
      boss.counters[0] *= -1;
      boss.loopAnimation();
      // Flag 1 flies toward the target in values[1] and values[2]. A sign change or zero in the
      // remaining distance means the target was reached or passed, so the boss snaps onto it: with
      // 6 left before and -2 after, 6 × -2 ≤ 0.
      if(hasFlags(boss, 1)) {
         int beforeX = boss.values[1] - boss.x;
         int beforeY = boss.values[2] - boss.y;
         boss.applyVelocity();
         int afterX = boss.values[1] - boss.x;
         int afterY = boss.values[2] - boss.y;
         if(beforeX != 0 && beforeX * afterX <= 0) {
            boss.velocityX = 0;
            boss.setPosition(boss.values[1], boss.y);
            afterX = 0;
         }

         if(beforeY != 0 && beforeY * afterY <= 0) {
            boss.velocityY = 0;
            boss.setPosition(boss.x, boss.values[2]);
            afterY = 0;
         }

         if(afterX == 0 && afterY == 0) {
            // On arrival the opening descent (mode 1) opens the dialog mode, and every later
            // flight starts an attack.
            boss.nextMode = (byte)(boss.mode == 1?10:3);
         }
      }

      do {
         if(boss.nextMode != -1) {
            boss.mode = boss.nextMode;
            boss.nextMode = -1;
            boss.ticks = 0;
            switch(boss.mode) {
            // Start: hit points from row 0, placed above the view centre, pattern pools reset, and
            // its tile marked so it is not spawned again.
            case 0:
               boss.values[0] = (short)this.behaviours[boss.type][0][0];
               boss.setPosition(this.world.camera.viewW >> 1, this.world.camera.scrollY - this.world.gridHeight);
               boss.nextMode = 1;
               this.primaryPatterns = new byte[] {0, 1};
               this.secondaryPatterns = new byte[] {1, 2, 3};
               this.world.markSpawned(boss.tileX, boss.tileY);
               break;
            case 1: {
               SoundPlayer.play(1);
               boss.values[1] = boss.x;
               boss.values[2] = (short)(this.world.mapHeight - (this.world.camera.viewH >> 1));
               setFlags(boss, 3);
               int dx = boss.values[1] - boss.x;
               int dy = boss.values[2] - boss.y;
               if(dx == 0 && dy == 0) {
                  boss.velocityX = 0;
                  boss.velocityY = 0;
                  break;
               }

               int angle = FixedMath.atan2(dy << 8, dx << 8);
               // Flies at a fixed speed of 4 times the unit direction toward the target.
               boss.velocityX = 4 * FixedMath.cos(angle);
               boss.velocityY = 4 * FixedMath.sin(angle);
               break;
            }
            case 2:
               setFlags(boss, 2);
               break;
            // Pattern choice: after flying to the centre point (param 0) the primary pool is used;
            // after a side point the boss turns toward the arena and the secondary pool is used.
            case 3: {
               SoundPlayer.play(1);
               setFlags(boss, 2);
               int pick;
               byte[] pool;
               if(boss.param == 0) {
                  pick = DrawUtil.randomRange(0, this.primaryPatterns.length - 1);
                  pool = this.primaryPatterns;
               } else {
                  if(boss.facing == 2?boss.param == 2:boss.param == 1) {
                     boss.turn(2);
                  }

                  pick = DrawUtil.randomRange(0, this.secondaryPatterns.length - 1);
                  pool = this.secondaryPatterns;
               }

               boss.param = pool[pick];
               // A pool left with one entry is refilled before the picked pattern is removed from
               // both pools, so neither pool runs empty and a pattern cannot repeat until its pool
               // refills.
               if(this.primaryPatterns.length == 1) {
                  this.primaryPatterns = new byte[] {0, 1};
               }

               if(this.secondaryPatterns.length == 1) {
                  this.secondaryPatterns = new byte[] {1, 2, 3};
               }

               int slot = this.primaryPatterns.length;
               while(--slot >= 0) {
                  if(this.primaryPatterns[slot] == boss.param) {
                     this.primaryPatterns = DrawUtil.resizeBytes(this.primaryPatterns, slot, -1);
                     break;
                  }
               }

               slot = this.secondaryPatterns.length;
               while(--slot >= 0) {
                  if(this.secondaryPatterns[slot] == boss.param) {
                     this.secondaryPatterns = DrawUtil.resizeBytes(this.secondaryPatterns, slot, -1);
                     break;
                  }
               }
               break;
            }
            // Picks one of three destination points: centre high, or bottom near either side. The
            // chosen index becomes param for the next pattern choice.
            case 4: {
               setFlags(boss, 3);
               boss.param = (byte)DrawUtil.randomRange(0, 2);
               switch(boss.param) {
               case 0:
                  boss.values[1] = (short)(this.world.mapWidth >> 1);
                  boss.values[2] = (short)(this.world.mapHeight - this.world.gridHeight * 12);
                  break;
               case 1:
                  boss.values[1] = (short)(this.world.gridWidth * 4);
                  boss.values[2] = (short)(this.world.mapHeight - this.world.gridHeight * 4);
                  break;
               case 2:
                  boss.values[1] = (short)(this.world.mapWidth - this.world.gridWidth * 4);
                  boss.values[2] = (short)(this.world.mapHeight - this.world.gridHeight * 4);
                  break;
               default:
                  break;
               }

               int dx = boss.values[1] - boss.x;
               int dy = boss.values[2] - boss.y;
               if(dx == 0 && dy == 0) {
                  boss.velocityX = 0;
                  boss.velocityY = 0;
                  break;
               }

               int angle = FixedMath.atan2(dy << 8, dx << 8);
               boss.velocityX = 4 * FixedMath.cos(angle);
               boss.velocityY = 4 * FixedMath.sin(angle);
               break;
            }
            // Death: every other layer-5 entity is sent to its mode 6; the boss then shows
            // explosion effects for 15 ticks before being removed.
            case 6: {
               boss.setAnimation(1);
               setFlags(boss, 0);
               int slot = this.world.layers[5].length;
               while(--slot >= 1) {
                  this.world.layers[5][slot].nextMode = 6;
               }
               break;
            }
            // Opens the dialog whose index is in param.
            case 10:
               setFlags(boss, 0);
               this.pendingDialog = boss.param;
               break;
            default:
               break;
            }
         }

         if(hasFlags(boss, 2) && (boss.facing == 2?boss.x > this.player.x:boss.x < this.player.x)) {
            boss.turn(2);
         }

         behaviour:
         switch(boss.mode) {
         // During the descent the player gets no input.
         case 1:
            this.inputEnabled = false;
            break;
         case 2:
            if(boss.ticks > 30) {
               boss.nextMode = 4;
            }
            break;
         case 3:
            // continue in this inner switch ends the pass unless a new mode is queued.
            switch(boss.param) {
            case 0:
               // Pattern 0 spawns a minion at ticks 0 and 100, then waits until only the boss is
               // left in layer 5.
               if(boss.ticks <= 100 && boss.ticks % 100 == 0) {
                  Entity minion = this.world.templates[11].copy();
                  minion.setPosition(boss.x, boss.y);
                  if(minion.facing != boss.facing) {
                     minion.turn(2);
                  }

                  this.world.add(minion);
                  this.updateEnemy(minion, this.world.layers[5].length - 1);
                  // The immediate updateEnemy call has already set the minion's hit points; they
                  // are now quadrupled.
                  minion.values[0] <<= 2;
                  setSpeedX(minion, 1024);
                  continue;
               }

               if(this.world.layers[5].length == 1) {
                  boss.nextMode = 2;
               }
               continue;
            case 1:
               if(boss.ticks == 0) {
                  // Pattern 1 spawns a row of minions along the floor every eight tiles, starting
                  // one tile in, then idles after 150 ticks.
                  for(int spawnX = this.world.gridWidth; spawnX <= this.world.mapWidth - this.world.gridWidth; spawnX += this.world.gridWidth * 8) {
                     Entity minion = this.world.templates[4].copy();
                     minion.setPosition(spawnX, this.world.mapHeight - this.world.gridHeight - 1);
                     this.world.add(minion);
                     this.updateEnemy(minion, this.world.layers[5].length - 1);
                     minion.values[0] <<= 2;
                  }
                  break behaviour;
               }

               if(boss.ticks > 150) {
                  boss.nextMode = 2;
               }
               continue;
            case 2:
               // Pattern 2 spawns a minion every 15 ticks up to tick 200, each sent to its mode 3.
               if(boss.ticks <= 200 && boss.ticks % 15 == 0) {
                  Entity minion = this.world.templates[2].copy();
                  minion.setPosition(boss.x, boss.y);
                  if(minion.facing != boss.facing) {
                     minion.turn(2);
                  }

                  this.world.add(minion);
                  this.updateEnemy(minion, this.world.layers[5].length - 1);
                  minion.values[0] <<= 2;
                  minion.nextMode = 3;
                  continue;
               }

               if(boss.ticks > 200) {
                  boss.nextMode = 2;
               }
               continue;
            case 3: {
               // Pattern 3 crawls forward at 1 pixel per tick, spawns minions at ticks 0, 5 and
               // 10, and gives every type-12 and type-35 entity the boss position as home, so the
               // chain trails it.
               if(boss.ticks == 0 || (boss.facing == 2?boss.velocityX < 0:boss.velocityX > 0)) {
                  setSpeedX(boss, 256);
               }

               if(boss.ticks <= 10 && boss.ticks % 5 == 0) {
                  Entity minion = this.world.templates[12].copy();
                  minion.setPosition(boss.x, boss.y);
                  if(minion.facing != boss.facing) {
                     minion.turn(2);
                  }

                  this.world.add(minion);
                  this.updateEnemy(minion, this.world.layers[5].length - 1);
                  minion.values[0] <<= 2;
               } else if(this.world.layers[5].length == 1) {
                  boss.nextMode = 2;
               }

               int slot = this.world.layers[5].length;
               while(--slot >= 0) {
                  Entity follower = this.world.layers[5][slot];
                  if(follower.type != 12 && follower.type != 35) {
                     continue;
                  }

                  if(follower.facing != boss.facing) {
                     follower.turn(2);
                  }

                  follower.values[1] = boss.x;
                  follower.values[2] = boss.y;
               }

               boss.applyVelocity();
               continue;
            }
            default:
               continue;
            }
         case 6:
            if(boss.ticks < 15) {
               this.spawnEffect(0, DrawUtil.randomRange(boss.x + boss.boxes.left(0), boss.x + boss.boxes.getRight(0) - 1), DrawUtil.randomRange(boss.y + boss.boxes.top(0), boss.y + boss.boxes.bottom(0) - 1), boss.orientation, -1);
               break;
            }

            this.world.removeEntity(boss);
            break;
         case 10:
            if(boss.ticks > 0 && this.sceneState != 4) {
               boss.nextMode = 2;
            }
            break;
         default:
            break;
         }
      } while(boss.nextMode != -1);

   }

   // moves a rider standing on the platform, or pushes one the platform rises into
   private final void carryRider(Entity platform, Entity rider) {
      // Standing means box 0's bottom is exactly one pixel above the platform's top box; the rider
      // is then swept along by the platform's whole displacement. A rising platform that reaches a
      // rider from below pushes it up to rest on top. A platform that is not rising and has no
      // rider on it leaves the rider alone.
      if(guardSeed1 != SplashScreen.charTable[1]) return;
      short startX = platform.x;
      short startY = platform.y;
      int nextX = FixedMath.toIntRounded(platform.fixedX + platform.velocityX);
      int nextY = FixedMath.toIntRounded(platform.fixedY + platform.velocityY);
      int platformTop = platform.y + platform.boxes.top(0);
      int riderBottom = rider.y + rider.boxes.bottom(0) - 1;
      if(TileMap.overlaps(rider, 0, platform, 1, true) && riderBottom == platformTop - 1) {
         platform.applyVelocity();
         this.world.sweep(rider, this.blockers, false, nextX - startX << 8, nextY - startY << 8);
      } else {
         if(nextY >= startY) {
            return;
         }

         platform.applyVelocity();
         if(platformTop > riderBottom && TileMap.overlaps(platform, 0, rider, 0, true)) {
            this.world.sweep(rider, this.blockers, false, 0, nextY + platform.boxes.top(0) - 1 - riderBottom << 8);
         }
      }

      // The platform's own move is undone here, because updatePlatform applies its velocity once
      // more after all riders.
      platform.moveBy(-platform.velocityX, -platform.velocityY);
   }

   private final void updatePlatform(Entity platform) {
      if(guardSeed6 != SplashScreen.charTable[6]) return;
      ++platform.ticks;
      // Riders are only carried within a 3 × 3 screen area around the view.
      if(DrawUtil.isInsideRectSize(platform.x, platform.y, this.world.camera.scrollX - this.world.camera.mapPixelW, this.world.camera.scrollY - this.world.camera.mapPixelH, this.world.camera.mapPixelW * 3, this.world.camera.mapPixelH * 3)) {
         this.carryRider(platform, this.player);
         // A player with bit 8192 from the crouch drop rides a descending platform down with it.
         if(platform.velocityY > 0 && hasFlags(this.player, 8192) && TileMap.overlaps(this.player, 0, platform, 1, true) && this.player.y + this.player.boxes.bottom(0) - 1 == platform.y + platform.boxes.top(0)) {
            this.world.sweep(this.player, this.blockers, false, 0, platform.velocityY);
            this.player.velocityY = platform.velocityY;
         }

         int index = this.world.layers[5].length;
         while(--index >= 0) {
            this.carryRider(platform, this.world.layers[5][index]);
         }
      }

      platform.applyVelocity();

      do {
         if(platform.nextMode != -1) {
            platform.mode = platform.nextMode;
            platform.nextMode = -1;
            platform.ticks = 0;
            switch(platform.mode) {
            case 0:
               platform.values[0] = platform.x;
               platform.values[1] = platform.y;
               // The top two bits of param pick the travel direction. The angle is stored in
               // registers[0], and each outward or return leg adds AT_180 to it so the next leg
               // runs the opposite way.
               switch(DrawUtil.extractBits(platform.param, 192, 6)) {
               case 0:
                  platform.registers[0] = 0;
                  break;
               case 1:
                  platform.registers[0] = -23040;
                  break;
               case 2:
                  platform.registers[0] = -11520;
                  break;
               case 3:
                  platform.registers[0] = 11520;
                  break;
               default:
                  break;
               }

               platform.nextMode = 1;
               this.world.markSpawned(platform.tileX, platform.tileY);
               break;
            case 1:
            case 3:
               platform.velocityX = 0;
               platform.velocityY = 0;
               break;
            case 2:
            case 4:
               platform.velocityX = FixedMath.mul(512, FixedMath.cos(platform.registers[0]));
               platform.velocityY = FixedMath.mul(512, FixedMath.sin(platform.registers[0]));
               platform.registers[0] += FixedMath.AT_180;
               break;
            default:
               break;
            }
         }

         switch(platform.mode) {
         case 1:
            if(platform.ticks > 30) {
               platform.nextMode = 2;
            }
            break;
         case 2: {
            // Travel length is the low six bits in tiles; for example, 5 with 16-pixel tiles gives
            // 80 pixels. Each leg waits 30 ticks at its ends.
            int distance = (platform.param & 0x3f) * this.world.gridWidth;
            switch(DrawUtil.extractBits(platform.param, 192, 6)) {
            case 0:
            case 2:
            case 3:
               if(platform.x == platform.values[0] + distance) {
                  platform.nextMode = 3;
                  continue;
               }

               // On the last step the speed is trimmed so the platform stops exactly at the end
               // point.
               if((platform.values[0] + distance << 8) - platform.fixedX < platform.velocityX) {
                  platform.velocityX = (platform.values[0] + distance << 8) - platform.fixedX;
               }
               continue;
            case 1:
               // Direction 1 moves vertically, up from home, so it is tested on y.
               if(platform.y == platform.values[1] - distance) {
                  platform.nextMode = 3;
                  continue;
               }

               if((platform.values[1] - distance << 8) - platform.fixedY > platform.velocityY) {
                  platform.velocityY = (platform.values[1] - distance << 8) - platform.fixedY;
               }
               continue;
            default:
               continue;
            }
         }
         case 3:
            if(platform.ticks > 30) {
               platform.nextMode = 4;
            }
            break;
         case 4:
            switch(DrawUtil.extractBits(platform.param, 192, 6)) {
            case 0:
            case 2:
            case 3:
               if(platform.x == platform.values[0]) {
                  platform.nextMode = 1;
                  continue;
               }

               if((platform.values[0] << 8) - platform.fixedX > platform.velocityX) {
                  platform.velocityX = (platform.values[0] << 8) - platform.fixedX;
               }
               continue;
            case 1:
               if(platform.y == platform.values[1]) {
                  platform.nextMode = 1;
                  continue;
               }

               if((platform.values[1] << 8) - platform.fixedY < platform.velocityY) {
                  platform.velocityY = (platform.values[1] << 8) - platform.fixedY;
               }
               continue;
            default:
               continue;
            }
         default:
            break;
         }
      } while(platform.nextMode != -1);

   }

   /**
    * Breakable props: a hit (mode 1) drops pickups and debris, then the prop itself flies off and
    * is removed once off screen.
    */
   private final void updateBreakable(Entity prop, int index) {
      if(guardSeed7 != SplashScreen.charTable[7]) return;
      ++prop.ticks;

      do {
         if(prop.nextMode != -1) {
            prop.mode = prop.nextMode;
            prop.nextMode = -1;
            prop.ticks = 0;
            switch(prop.mode) {
            case 0:
               if(!GameCore.waiting && prop.type == 24) {
                  prop.setAnimation(2);
               }
               break;
            case 1: {
               prop.setAnimation(1);
               // Type 25 drops param pickups, others drop a random 1 to 3. They are spread evenly
               // over the box width: 3 pickups over 30 pixels land at left + 30, + 15 and + 0. A
               // single pickup sits at the origin, which also avoids dividing by zero.
               int count = prop.type == 25?prop.param:DrawUtil.randomRange(1, 3);
               int drop = count;
               while(--drop >= 0) {
                  Entity pickup = this.world.templates[27].copy();
                  pickup.setPosition(count == 1?prop.x:prop.x + prop.boxes.left(0) + prop.boxes.width(0) * drop / (count - 1), prop.y + prop.boxes.top(0) + DrawUtil.randomRange(-5, 1));
                  this.world.add(pickup);
               }

               // Frames 1 onward of the current animation become separate debris pieces in layer
               // 2.
               int part = prop.animations[prop.animation].length;
               while(--part >= 1) {
                  Entity piece = prop.copy();
                  piece.setAnimationFrame(prop.animation, part);
                  piece.nextMode = 2;
                  this.world.addToLayer(2, piece);
               }

               prop.nextMode = 2;
               this.world.markSpawned(prop.tileX, prop.tileY);
               break;
            }
            case 2:
               // Debris flies in the companion's facing direction with a random spread.
               prop.velocityX = (this.companion.facing == 2?1024:-1024) + DrawUtil.randomRange(-512, 512);
               prop.velocityY = -2048;
               break;
            default:
               break;
            }
         }

         switch(prop.mode) {
         case 0:
            prop.loopAnimation();
            break;
         case 2:
            prop.velocityY += 448;
            prop.applyVelocity();
            if(!prop.onScreen) {
               this.world.removeAt(prop.layer, index);
            }
            break;
         default:
            break;
         }
      } while(prop.nextMode != -1);

   }

   /**
    * Pickups drift down while swaying, rest when they touch the floor, blink after 30 ticks and
    * vanish at 50. Touching the player collects one charge.
    */
   private final void updatePickup(Entity pickup, int index) {
      if(guardSeed6 != SplashScreen.charTable[6]) return;
      int contacts = this.world.probe(pickup, null, true, true);
      ++pickup.ticks;

      do {
         if(pickup.nextMode != -1) {
            pickup.mode = pickup.nextMode;
            pickup.nextMode = -1;
            pickup.ticks = 0;
            switch(pickup.mode) {
            case 0:
               pickup.values[0] = pickup.x;
               pickup.velocityY = 256;
               // The tick counter is reset to a random start so pickups sway out of step.
               pickup.ticks = DrawUtil.randomRange(0, 359);
               break;
            case 1:
               pickup.setAnimation(0);
               break;
            default:
               break;
            }
         }

         switch(pickup.mode) {
         case 0:
            pickup.loopAnimation();
            if(DrawUtil.hasFlag(contacts, 1)) {
               pickup.nextMode = 1;
               break;
            }

            // Sets the speed to reach home x plus a sine offset of 15 (in 1/256 pixels per unit)
            // on a 30-tick cycle.
            pickup.velocityX = (pickup.values[0] << 8) + 15 * FixedMath.sin(360 * (pickup.ticks % 360) / 30 << 8) - pickup.fixedX;
            break;
         case 1:
            if(pickup.ticks > 50) {
               this.world.removeAt(pickup.layer, index);
               break;
            }

            if(pickup.ticks > 30) {
               pickup.visible = !pickup.visible;
            }
            break;
         default:
            break;
         }
      } while(pickup.nextMode != -1);

      if(TileMap.overlaps(pickup, 0, this.player, 0, false)) {
         this.world.removeAt(pickup.layer, index);
         ++this.charges;
      }

   }

   /**
    * A struck crate drops param pickups, spread like the breakables' drops, and is marked so it is
    * not spawned again.
    */
   private final void updateCrate(Entity crate) {
      if(guardSeed4 != SplashScreen.charTable[4]) return;
      ++crate.ticks;

      do {
         if(crate.nextMode != -1) {
            crate.mode = crate.nextMode;
            crate.nextMode = -1;
            crate.ticks = 0;
            switch(crate.mode) {
            case 1: {
               crate.setAnimation(1);
               int drop = crate.param;
               while(--drop >= 0) {
                  Entity pickup = this.world.templates[27].copy();
                  pickup.setPosition(crate.param == 1?crate.x:crate.x + crate.boxes.left(0) + crate.boxes.width(0) * drop / (crate.param - 1), crate.y + crate.boxes.top(0) + DrawUtil.randomRange(-5, 1));
                  this.world.add(pickup);
               }

               this.world.markSpawned(crate.tileX, crate.tileY);
               break;
            }
            default:
               break;
            }
         }
      } while(crate.nextMode != -1);

   }

   /**
    * A struck barrel is removed at once, then drops 1 to 3 pickups at its last position.
    */
   private final void updateBarrel(Entity barrel, int index) {
      if(guardSeed6 != SplashScreen.charTable[6]) return;
      ++barrel.ticks;

      do {
         if(barrel.nextMode != -1) {
            barrel.mode = barrel.nextMode;
            barrel.nextMode = -1;
            barrel.ticks = 0;
            switch(barrel.mode) {
            case 0:
               if(!GameCore.waiting) {
                  barrel.setAnimation(1);
               }
               break;
            default:
               break;
            }
         }

         switch(barrel.mode) {
         case 0:
            barrel.loopAnimation();
            break;
         case 1: {
            this.world.removeAt(2, index);
            int count = DrawUtil.randomRange(1, 3);
            int drop = count;
            while(--drop >= 0) {
               Entity pickup = this.world.templates[27].copy();
               pickup.setPosition(count == 1?barrel.x:barrel.x + barrel.boxes.left(0) + barrel.boxes.width(0) * drop / (count - 1), barrel.y + DrawUtil.randomRange(-5, 1));
               this.world.add(pickup);
            }

            this.world.markSpawned(barrel.tileX, barrel.tileY);
            break;
         }
         default:
            break;
         }
      } while(barrel.nextMode != -1);

   }

   /**
    * The companion follows an anchor on the player's box 1. Its modes cover idling, the attack
    * swing, the charge glow, the three release shots, and the homing return.
    */
   private final void updateCompanion(Entity familiar) {
      if(guardSeed6 != SplashScreen.charTable[6]) return;
      if(familiar.counters[0] > 0) {
         --familiar.counters[0];
         return;
      }

      ++familiar.ticks;
      familiar.counters[0] *= -1;
      if(hasFlags(familiar, 1)) {
         int dx = this.player.x + this.player.boxes.left(1) - (familiar.x + familiar.boxes.left(0));
         int dy = this.player.y + this.player.boxes.top(1) - (familiar.y + familiar.boxes.top(0));
         if(dx != 0) {
            // Steps a third of the gap per axis, or one pixel for gaps under 3. For example, a gap
            // of 10 moves 3, a gap of 2 moves 1, and a gap of -7 moves -2.
            dx /= Math.min(Math.abs(dx), 3);
         }

         if(dy != 0) {
            dy /= Math.min(Math.abs(dy), 3);
         }

         familiar.moveBy(dx << 8, dy << 8);
      }

      do {
         if(familiar.nextMode != -1) {
            familiar.mode = familiar.nextMode;
            familiar.nextMode = -1;
            familiar.ticks = 0;
            switch(familiar.mode) {
            case 0:
               familiar.setAnimation(0);
               setFlags(familiar, 1);
               break;
            case 1:
               SoundPlayer.play(2);
               // The plain attack deals attackPower. The release shots deal four times that, or
               // twice for the sparks of mode 5.
               familiar.values[2] = (short)this.attackPower;
               familiar.setAnimation(1);
               setFlags(familiar, 1);
               break;
            case 2:
               familiar.setAnimation(2);
               setFlags(familiar, 1);
               break;
            case 3:
            case 4:
               familiar.values[2] = (short)(this.attackPower << 2);
               familiar.setAnimation(3);
               setFlags(familiar, 0);
               break;
            case 5:
               familiar.values[2] = (short)(this.attackPower << 1);
               familiar.setAnimation(3);
               setFlags(familiar, 0);
               break;
            case 6:
               familiar.velocityX = 0;
               familiar.velocityY = -3840;
               familiar.setAnimation(4);
               setFlags(familiar, 0);
               break;
            case 7:
               setSpeedX(this.player, -768);
               this.spawnEffectAt(1, familiar, 0, familiar.orientation);
               familiar.values[2] = (short)(this.attackPower << 2);
               familiar.setAnimation(3);
               setFlags(familiar, 0);
               break;
            case 8:
               familiar.setAnimation(5);
               setFlags(familiar, 1);
               break;
            case 9:
               setFlags(familiar, 0);
               familiar.values[0] = familiar.x;
               familiar.values[1] = familiar.y;
               break;
            default:
               break;
            }
         }

         switch(familiar.mode) {
         case 0: {
            if(familiar.facing != this.player.facing) {
               familiar.turn(2);
            }

            int dx = this.player.x + this.player.boxes.left(1) - (familiar.x + familiar.boxes.left(0));
            int dy = this.player.y + this.player.boxes.top(1) - (familiar.y + familiar.boxes.top(0));
            if(dx == 0 && dy == 0) {
               familiar.nextMode = 9;
            }
            break;
         }
         case 1:
            if(familiar.ticks > 0 && familiar.stepAnimation()) {
               familiar.nextMode = 8;
            }
            break;
         case 2: {
            // The charge animation stage follows the same thresholds as the HUD bar: below 8,
            // below 18, otherwise the top stage.
            int stage = this.chargeLevel < 8?0:(this.chargeLevel < 18?1:2);
            familiar.animateRange(stage, stage + 1);
            break;
         }
         case 3:
         case 7:
            // Shots fly forward 32 pixels per tick for 5 ticks. Mode 7 then homes back to the
            // player, while the others recover.
            if(familiar.ticks < 5) {
               familiar.moveBy(directed(familiar, 8192), 0);
               break;
            }

            if(familiar.mode == 7) {
               familiar.nextMode = 6;
               break;
            }

            familiar.nextMode = 8;
            break;
         case 4:
            // The strongest release glows for 25 ticks and throws sparks into layer 4 for the
            // first 20, then finishes as mode 7.
            if(familiar.ticks <= 25) {
               familiar.animateRange(1, 2);
            } else {
               familiar.nextMode = 7;
            }

            if(familiar.ticks < 20) {
               Entity spark = familiar.copy();
               spark.setAnimationFrame(3, 0);
               spark.setPosition(familiar.x, spark.y + DrawUtil.randomRange(-30, 30));
               spark.nextMode = 5;
               this.world.addToLayer(4, spark);
            }
            break;
         case 5:
            if(familiar.ticks < 8) {
               familiar.moveBy(directed(familiar, 8192), 0);
               break;
            }

            this.world.removeEntity(familiar);
            break;
         case 6: {
            familiar.loopAnimation();
            // Homing return at 15 pixels per tick, turning by at most 2048 angle units per tick,
            // until the companion is behind the player on frame 6.
            int heading = FixedMath.atan2(familiar.velocityY, familiar.velocityX);
            if(heading < 0) {
               heading += FixedMath.FULL_CIRCLE;
            }

            int target = FixedMath.atan2(this.player.y + this.player.boxes.top(1) - (familiar.y + familiar.boxes.top(0)) << 8, this.player.x + this.player.boxes.left(1) - (familiar.x + familiar.boxes.left(0)) << 8);
            if(target < 0) {
               target += FixedMath.FULL_CIRCLE;
            }

            int turn = target - heading;
            if(turn > FixedMath.AT_180) {
               turn -= FixedMath.FULL_CIRCLE;
            } else if(turn < -FixedMath.AT_180) {
               turn += FixedMath.FULL_CIRCLE;
            }

            if(turn > 2048) {
               target = heading + 2048;
            } else if(turn < -2048) {
               target = heading - 2048;
            }

            familiar.velocityX = FixedMath.mul(3840, FixedMath.cos(target));
            familiar.velocityY = FixedMath.mul(3840, FixedMath.sin(target));
            familiar.applyVelocity();
            if((this.player.facing == 2?familiar.x < this.player.x:familiar.x > this.player.x) && familiar.frameIndex == 6) {
               familiar.nextMode = 0;
            }
            break;
         }
         case 8:
            if(familiar.ticks > 0) {
               familiar.nextMode = 0;
            }
            break;
         case 9: {
            // Bobs on a sine in place while the player's anchor stays where it was when the bob
            // began; any player movement resumes following.
            int dx = this.player.x + this.player.boxes.left(1) - (familiar.values[0] + familiar.boxes.left(0));
            int dy = this.player.y + this.player.boxes.top(1) - (familiar.values[1] + familiar.boxes.top(0));
            if(dx == 0 && dy == 0) {
               familiar.setFixedPos(familiar.x << 8, (familiar.values[1] << 8) + 2 * FixedMath.sin(360 * (familiar.ticks % 360) / 20 << 8));
               break;
            }

            familiar.nextMode = 0;
            break;
         }
         default:
            break;
         }
      } while(familiar.nextMode != -1);

   }

   private static Image frameImage(Entity entity, int animation, int frame) {
      if(guardSeed1 != SplashScreen.charTable[1]) return null;
      // Looks up the image of a given animation frame through the frame table, for drawing HUD and
      // banner graphics.
      return entity.imageSet.images[entity.frameTable[entity.animations[animation][frame]][0]];
   }

   // random point inside the overlap of two entities' boxes
   private static int[] overlapPoint(Entity first, int firstBox, Entity second, int secondBox) {
      if(guardSeed1 != SplashScreen.charTable[1]) return null;
      // The random point uses the range between the larger of the left edges and the smaller of
      // the right edges, and likewise vertically.
      int[] point = new int[2];
      int firstLeft = first.x + first.boxes.left(firstBox);
      int firstRight = firstLeft + first.boxes.width(firstBox);
      int secondLeft = second.x + second.boxes.left(secondBox);
      int secondRight = secondLeft + second.boxes.width(secondBox);
      int firstTop = first.y + first.boxes.top(firstBox);
      int firstBottom = firstTop + first.boxes.height(firstBox);
      int secondTop = second.y + second.boxes.top(secondBox);
      int secondBottom = secondTop + second.boxes.height(secondBox);
      point[0] = DrawUtil.randomRange(Math.max(firstLeft, secondLeft), Math.min(firstRight, secondRight));
      point[1] = DrawUtil.randomRange(Math.max(firstTop, secondTop), Math.min(firstBottom, secondBottom));
      return point;
   }

   // row 0 of each table: hit points, first mode, contact damage, experience, flags
   private void initBehaviours() {
      // Each later row is a mode: entry flags, animation, then opcode groups read by updateEnemy.
      // Empty rows mark unused modes, and most types end with the {0, 0, 12, 0} row at mode 8 that
      // cullObjects uses to remove them. Types sharing rows (6 and 8 with 5) share the same array
      // instances.
      if(guardSeed3 != SplashScreen.charTable[3]) return;
      this.behaviours = new int[36][][];
      this.behaviours[22] = new int[][] {{1000, 2, 50, 1000, 512}};
      // For example, type 4 mode 5 {139, 1, 1, 105, 256, 32, 150, 7, 30, 7, 13} reads: flags 139
      // (gravity, checked movement, kept speed, animation), animation 1, face the player, walk at
      // 256, after 150 ticks on ground go to mode 7, on a wall contact go to mode 7, loop the
      // animation.
      this.behaviours[4] = new int[][] {{8, 4, 2, 4, 512}, {128, 0, 23, 5}, new int[0], new int[0], {0, 0, 1, 6, 0, 1}, {139, 1, 1, 105, 256, 32, 150, 7, 30, 7, 13}, {128, 3, 31, 1, 0, 0, 12, 8}, {128, 2, 101, 11}, {0, 0, 12, 0}};
      this.behaviours[3] = new int[][] {{44, 4, 11, 60, 2560}, {128, 0, 23, 5}, new int[0], new int[0], {0, 0, 1, 6, 0, 1}, {139, 1, 105, 1024, 32, 45, 7, 30, 7, 13}, {128, 3, 31, 1, 0, 0, 12, 8}, {128, 2, 101, 11}, {0, 0, 12, 0}};
      this.behaviours[2] = new int[][] {{1, 1, 1, 2, 512}, {192, 0, 1, 3, 1, 3}, new int[0], {128, 1, 24, 1, 108, 768, 15, 30, 13, 29}, new int[0], new int[0], {0, 0, 19, 0, -1, 0, 12, 0}, new int[0], {0, 0, 12, 0}};
      this.behaviours[13] = new int[][] {{100, 2, 25, 46, 2560}, new int[0], {131, 0, 26, 50, 80, 25, 3, 1, 3}, {131, 0, 1, 25, 6, 30, 4}, {131, 1, 25, 13, 6, 15, 5}, {131, 1, 25, 7, 0, 2, 19, 2, 6, 15, 2}, {0, 0, 19, 0, -1, 0, 12, 0}, new int[0], {0, 0, 12, 0}};
      this.behaviours[5] = new int[][] {{19, 2, 5, 18, 2560}, new int[0], {171, 0, 1, 102, 8, 50, 512, 3, 1, 3, 13}, {171, 0, 1, 102, 8, 75, 512, 3, 2, 4, 4, 1, 2, 13}, {171, 0, 102, 8, 50, 512, 6, 15, 5, 13}, {131, 1, 101, 6, 30, 3, 7, 8, 3, 16, -1, 14}, {128, 2, 16, 7, 12, 0}, {1, 0, 112, 1024, -1792, 10}, {0, 0, 12, 0}};
      this.behaviours[6] = new int[][] {{19, 2, 5, 18, 2560}, new int[0], this.behaviours[5][2], this.behaviours[5][3], this.behaviours[5][4], {131, 1, 101, 6, 30, 3, 7, 8, 3, 17, -1, 14}, {128, 2, 16, 7, 12, 0}, {1, 0, 112, 1024, -1792, 10}, {0, 0, 12, 0}};
      this.behaviours[8] = new int[][] {{19, 2, 5, 18, 2560}, new int[0], this.behaviours[5][2], this.behaviours[5][3], this.behaviours[5][4], {131, 1, 101, 6, 30, 3, 7, 8, 3, 18, -1, 14}, {128, 2, 16, 7, 12, 0}, {7, 0, 112, 1024, -1792, 21, 1, 0, 20, 10}, {0, 0, 12, 0}};
      this.behaviours[7] = new int[][] {{60, 2, 15, 154, 2560}, new int[0], {171, 0, 1, 102, 8, 50, 256, 3, 1, 3, 13}, {171, 0, 1, 105, 512, 3, 2, 4, 4, 1, 2, 13}, {131, 1, 101, 6, 10, 5}, {171, 1, 106, 4096, 70, 6, 20, 3, 14}, {128, 2, 16, 7, 12, 0}, {1, 0, 112, 1024, -1792, 10}, {0, 0, 12, 0}};
      this.behaviours[14] = new int[][] {{40, 2, 8, 32, 2560}, new int[0], {171, 0, 1, 102, 8, 50, 512, 3, 1, 3, 13}, {171, 0, 1, 102, 8, 75, 512, 3, 2, 4, 4, 1, 2, 13}, {171, 0, 102, 8, 50, 512, 6, 15, 5, 13}, {131, 1, 101, 6, 30, 3, 7, 10, 3, 20, -1, 14}, {128, 2, 16, 7, 12, 0}, {1, 0, 112, 1024, -1792, 10}, {0, 0, 12, 0}};
      this.behaviours[15] = new int[][] {{45, 2, 10, 40, 2560}, new int[0], {171, 0, 1, 102, 8, 50, 512, 3, 1, 3, 13}, {171, 0, 1, 102, 8, 75, 512, 3, 2, 4, 4, 1, 2, 13}, {171, 0, 102, 8, 50, 512, 6, 15, 5, 13}, {131, 1, 101, 6, 30, 3, 7, 10, 3, 21, -1, 14}, {128, 2, 16, 7, 12, 0}, {1, 0, 112, 1024, -1792, 10}, {0, 0, 12, 0}};
      this.behaviours[16] = new int[][] {{1, 2, 2, 2, 1536}, new int[0], {128, 0, 105, 1536, 13, 29}, new int[0], new int[0], new int[0], {0, 0, 19, 0, -1, 0, 12, 0}};
      this.behaviours[20] = new int[][] {{1, 2, 4, 2, 1536}, new int[0], {128, 0, 105, 2048, 13, 10}, new int[0], new int[0], new int[0], {0, 0, 19, 0, -1, 0, 12, 0}};
      this.behaviours[21] = new int[][] {{1, 2, 10, 2, 512}, new int[0], {128, 0, 105, 2048, 3, 0, 5, 13, 10}, new int[0], new int[0], {128, 1, 100, 14, 11}, {0, 0, 6, 0, 5}};
      this.behaviours[17] = new int[][] {{1, 2, 4, 2, 1536}, new int[0], {129, 0, 104, 3840, 512, 13, 10}, new int[0], new int[0], new int[0], {0, 0, 19, 0, -1, 0, 12, 0}};
      this.behaviours[18] = new int[][] {{1, 2, 10, 2, 512}, new int[0], {135, 0, 104, 3840, 512, 3, 0, 5, 5, 5, 13, 10}, new int[0], new int[0], {128, 1, 100, 14, 11}, {0, 0, 6, 0, 5}};
      this.behaviours[19] = new int[][] {{1, -1, 15, 2, 512}, new int[0], {128, 0, 105, 1536, 3, 0, 5, 5, 5, 13, 10}, {128, 0, 103, 1536, -11520, 11520, 0, 3, 0, 5, 5, 5, 13, 29}, new int[0], {128, 1, 100, 14, 11}, {0, 0, 6, 0, 5}};
      this.behaviours[9] = new int[][] {{10, -1, 2, 30, 512}, {0, 0, 27, 9, 4, 4, 6, 0, 2}, {128, 0, 1, 107, 1280, 512, 13}, {192, 0, 108, 512, 15, 28, 13, 29}, {128, 0, 114, 30, 1280, 13}, new int[0], {0, 0, 28, 19, 0, -1, 0, 12, 0}, new int[0], {0, 0, 28, 12, 0}};
      this.behaviours[10] = new int[][] {{15, -1, 10, 40, 512}, {0, 0, 27, 10, 4, 4, 6, 0, 2}, {128, 0, 1, 107, 1280, 512, 3, 0, 6, 13}, {192, 0, 108, 512, 15, 28, 3, 0, 6, 13, 29}, {128, 0, 114, 30, 1280, 3, 0, 6, 13}, {128, 1, 100, 14, 11}, {0, 0, 28, 6, 0, 5}, new int[0], {0, 0, 28, 12, 0}};
      this.behaviours[11] = new int[][] {{128, 3, 32, 456, 0}, new int[0], new int[0], {175, 0, 109, 1024, 2560, 5120, 8, 1}, new int[0], new int[0], {143, 2, 17, 5, 7, 10}, {27, 0, 113, 3840, 60, 13, 19, 15, -1, 0, 12, 15}, {0, 0, 17, 12, 0}};
      this.behaviours[34] = new int[][] {{128, 1, 32, 456, 0}, {0, 1, 100, 6, 1, 3}, new int[0], {0, 1, 9, 12, 16}, new int[0], new int[0], {143, 3, 5, 7, 10}, {27, 0, 113, 3840, 60, 13, 19, 15, -1, 0, 12, 15}};
      this.behaviours[12] = new int[][] {{80, 1, 20, 220, 512}, {64, 0, 15, 10, 2, 6, 0, 2}, {128, 0, 110, 24, 64, 128, 768, 20, 12, 24, 48, 2, 2, 6, 60, 4}, new int[0], {128, 1, 110, 24, 64, 128, 768, 20, 12, 24, 48, 2, 2, 13, 6, 20, 5}, {128, 1, 7, 0, 1, 19, 3, 110, 24, 64, 128, 768, 20, 12, 24, 48, 2, 2, 105, -2048, 6, 2, 2}, {128, 3, 18, 22, -1, 0}, new int[0], {0, 0, 18, 12, 0}};
      this.behaviours[35] = new int[][] {{80, 2, 20, 220, 0}, new int[0], {0, 0, 111, 10}, {175, 0, 109, 1024, 2560, 5120, 8, 1}, new int[0], new int[0], {0, 0, 22, -1, 0}};
   }
}
