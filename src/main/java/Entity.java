import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A world object: position, collision boxes, animated frame images and the
 * state registers the game logic works with. Templates are built by
 * {@link #create} and cloned with {@link #copy}.
 */
public final class Entity {
	
	// Position: x, y in pixels, fixedX/fixedY and the velocity in 24.8 fixed point.
	public short    x, y;
	public int      fixedX, fixedY;
	public int      velocityX, velocityY;
	
	// Collision boxes of the current frame relative to x,y (box 0 body, box 1 attack).
	public RectList boxes;
	
	// Template data, shared between copies.
	public byte     type, layer, depth, facing;
	public ImageList imageSet;
	public short[][] frameTable;    // per frame: {image, dx, dy}
	private RectList[] frameBoxes;  // per frame: its boxes, unmirrored
	public short[][] animations;    // per animation: frame ids
	
	// Display state.
	public int      animation, frameIndex;
	public int      offsetX, offsetY;   // top-left of the current frame image from x,y
	public int      elevation;
	public byte     orientation;        // MIDP transform of the image and boxes
	public boolean  visible = true;
	public boolean  onScreen;
	
	// Game logic state.
	public byte     param, mode, nextMode;
	public int      ticks;
	public short    tileX = -1, tileY = -1;
	public byte[]   counters  = new byte[2];
	public int[]    registers = new int[3];
	public short[]  values    = new short[5];
	public Entity   link;
	
	/**
	 * Builds a template from its config.pak entry:
	 * K, image runs {pak, first, n} until K images, type, layer, depth,
	 * facing, F frames {image, dx, dy, B boxes {s32 mask, x, y, w, h}},
	 * A animations {n, n frame ids}.
	 */
	public static final Entity create(byte[] data, Image[] images, short[] typeOffsets) {
		
		Entity e = new Entity();
		int pos = 0;
		
		// Images, in the same runs TileMap.loadLevel marks for loading.
		e.imageSet = new ImageList();
		int remaining = data[pos++] & 0xff;
		while (remaining > 0) {
			int base = typeOffsets[data[pos] & 0xff] + (data[pos + 1] & 0xff);
			int n = data[pos + 2] & 0xff;
			for (int i = 0; i < n; i++)
				e.imageSet.addImage(images[base + i]);
			remaining -= n;
			pos += 3;
		}
		
		e.type   = data[pos++];
		e.layer  = data[pos++];
		e.depth  = data[pos++];
		e.facing = data[pos++];
		
		int count = data[pos++] & 0xff;
		e.frameTable = new short[count][];
		e.frameBoxes = new RectList[count];
		for (int i = 0; i < count; i++) {
			e.frameTable[i] = new short[] {(short)(data[pos] & 0xff), data[pos + 1], data[pos + 2]};
			RectList boxes = e.frameBoxes[i] = new RectList();
			int boxCount = data[pos + 3] & 0xff;
			pos += 4;
			for (int j = 0; j < boxCount; j++) {
				boxes.add(DrawUtil.readIntBE(data, pos), new byte[] {data[pos + 4], data[pos + 5], data[pos + 6], data[pos + 7]});
				pos += 8;
			}
		}
		
		count = data[pos++] & 0xff;
		e.animations = new short[count][];
		for (int i = 0; i < count; i++) {
			short[] frames = e.animations[i] = new short[data[pos++] & 0xff];
			for (int j = 0; j < frames.length; j++)
				frames[j] = (short)(data[pos++] & 0xff);
		}
		
		e.setAnimation(0);
		return e;
		
	}
	
	/**
	 * Returns a clone sharing the template data, with its own boxes and
	 * state arrays.
	 */
	public final Entity copy() {
		
		Entity e = new Entity();
		e.x = x;
		e.y = y;
		e.fixedX = fixedX;
		e.fixedY = fixedY;
		e.velocityX = velocityX;
		e.velocityY = velocityY;
		e.boxes = boxes.copy();
		e.type = type;
		e.layer = layer;
		e.depth = depth;
		e.facing = facing;
		e.imageSet = imageSet;
		e.frameTable = frameTable;
		e.frameBoxes = frameBoxes;
		e.animations = animations;
		e.animation = animation;
		e.frameIndex = frameIndex;
		e.offsetX = offsetX;
		e.offsetY = offsetY;
		e.elevation = elevation;
		e.orientation = orientation;
		e.visible = visible;
		e.onScreen = onScreen;
		e.param = param;
		e.mode = mode;
		e.nextMode = nextMode;
		e.ticks = ticks;
		e.tileX = tileX;
		e.tileY = tileY;
		System.arraycopy(counters, 0, e.counters, 0, counters.length);
		System.arraycopy(registers, 0, e.registers, 0, registers.length);
		System.arraycopy(values, 0, e.values, 0, values.length);
		e.link = link;
		return e;
		
	}
	
	/** Sets the pixel position (and the fixed position to match). */
	public final void setPosition(int x, int y) {
		this.x = (short)x;
		this.y = (short)y;
		fixedX = x << 8;
		fixedY = y << 8;
	}
	
	/** Sets the fixed position and rounds it to the pixel position. */
	public final void setFixedPos(int fx, int fy) {
		fixedX = fx;
		fixedY = fy;
		x = (short)FixedMath.toIntRounded(fx);
		y = (short)FixedMath.toIntRounded(fy);
	}
	
	/** Moves by a fixed point delta. */
	public final void moveBy(int dfx, int dfy) {
		setFixedPos(fixedX + dfx, fixedY + dfy);
	}
	
	/** Moves by the velocity, without collision checks. */
	public final void applyVelocity() {
		moveBy(velocityX, velocityY);
	}
	
	/**
	 * Composes a flip transform (0..3, 2 = TRANS_MIRROR) into the orientation;
	 * the frame's boxes and offsets follow it (see setAnimationFrame).
	 */
	public final void turn(int transform) {
		
		orientation ^= transform;
		if ((transform & 2) != 0)
			facing = (byte)(8 - facing);
		setAnimationFrame(animation, frameIndex);
		
	}
	
	/** Starts animation a at its first frame. */
	public final void setAnimation(int a) {
		setAnimationFrame(a, 0);
	}
	
	/**
	 * Shows frame f of animation a with its boxes and offsets, mirrored about the
	 * origin by the orientation the way DrawUtil.alignRect(..., false) does: the
	 * centre x + w/2 goes to -(x + w/2), i.e. x becomes -x - w for even widths.
	 */
	public final void setAnimationFrame(int a, int f) {
		
		animation = a;
		frameIndex = f;
		short[] frame = frameTable[animations[a][f]];
		boxes = frameBoxes[animations[a][f]].copy();
		if (orientation != 0)
			boxes.transform(orientation, 0, 0, false);
		offsetX = frame[1];
		offsetY = frame[2];
		if ((orientation & 2) != 0)
			offsetX = -offsetX - (getWidth() >> 1 << 1);
		if ((orientation & 1) != 0)
			offsetY = -offsetY - (getHeight() >> 1 << 1);
		
	}
	
	/** Advances one frame; returns true (staying on the last frame) once the animation has ended. */
	public final boolean stepAnimation() {
		
		if (frameIndex + 1 >= animations[animation].length)
			return true;
		setAnimationFrame(animation, frameIndex + 1);
		return false;
		
	}
	
	/** Advances one frame, restarting at the first frame after the last. */
	public final void loopAnimation() {
		setAnimationFrame(animation, (frameIndex + 1) % animations[animation].length);
	}
	
	/**
	 * Advances one frame, returning to <code>from</code> after frame <code>to</code>
	 * (clamped to the last frame, so Integer.MAX_VALUE means the end).
	 */
	public final void animateRange(int from, int to) {
		
		int last = animations[animation].length - 1;
		if (to > last)
			to = last;
		setAnimationFrame(animation, frameIndex + 1 > to ? from : frameIndex + 1);
		
	}
	
	private int image() {
		return frameTable[animations[animation][frameIndex]][0];
	}
	
	/** Returns the width of the current frame image. */
	public final int getWidth() {
		return imageSet.imageWidth(image());
	}
	
	/** Returns the height of the current frame image. */
	public final int getHeight() {
		return imageSet.imageHeight(image());
	}
	
	/** Draws the current frame with x,y as the screen position of the map origin. */
	public final void paint(Graphics g, int x, int y) {
		imageSet.drawImage(g, image(), x + this.x + offsetX, y + this.y + offsetY - elevation, orientation);
	}
	
	/** Returns whether box ai of a overlaps box bi of b; probe also requires a common mask bit. */
	public static final boolean overlapsAt(Entity a, int ai, Entity b, int bi, boolean probe) {
		return RectList.overlapsWith(a.boxes, ai, a.x, a.y, b.boxes, bi, b.x, b.y, probe);
	}
	
	/** Returns whether box ai of a overlaps rect ri of r placed at rx,ry. */
	public static final boolean overlapsRect(Entity a, int ai, RectList r, int ri, int rx, int ry, boolean probe) {
		return RectList.overlapsWith(a.boxes, ai, a.x, a.y, r, ri, rx, ry, probe);
	}
	
	/** Inserts (delta > 0) or removes (delta < 0) slots at pos. */
	public static final Entity[] resize(Entity[] array, int pos, int delta) {
		
		Entity[] result = new Entity[array.length + delta];
		System.arraycopy(array, 0, result, 0, pos);
		if (delta > 0)
			System.arraycopy(array, pos, result, pos + delta, array.length - pos);
		else
			System.arraycopy(array, pos - delta, result, pos, array.length + delta - pos);
		return result;
		
	}
	
}
