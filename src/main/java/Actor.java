/*
 * Base type for game objects that combines position and motion in 8.8 fixed point, sprite-driven
 * animation, a per-frame hit box and a persistent per-actor record held in GameState.actorData.
 * The animation calls (startAction, stepAnimation, advanceFrame) read frame rows from SpriteData
 * templates and rebuild hitBox, and getRect turns hitBox into world rectangles for overlap, damage
 * and collision tests. move drives physics: resolveMovement and resolveCollision clip the step
 * against the tile map, scanTiles reports the surroundings of the destination through shared
 * static flags, collider and support corrections follow, and applyCarry commits the step.
 * tempRect, otherRect and those static flags are shared by every actor, so each result must be
 * read before another actor's call overwrites it. runScript replays group keyframes while a group
 * is active.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {

	/**
	 * Actor tested by collideWith on every move through updatePlatform; its landing or ceiling
	 * result is added to the static onGround and ceilingHit flags.
	 */
	public Actor collider;
	/**
	 * Actor tested by collideWithPlatform on every move through updateSupport.
	 */
	public Actor support;
	/**
	 * Bits that collideWithPlatform reads: 2 while falling, 1 while rising, 4 and 8 for sideways
	 * blocking. Bits 2, 4 and 8 are cleared once they are used; bit 1 is not.
	 */
	public int collisionFlags;
	public static Actor sharedSprite;
	/**
	 * Pool slot. A negative value means not loaded: loadState only proceeds when it is negative,
	 * and deactivate sets it back to -1.
	 */
	public int slot;
	/**
	 * Record index into GameState.actorOffsets. When it is negative, reads go through
	 * fallbackIndex and record writes are skipped.
	 */
	public int index;
	public int classId;
	public int linkIndex;
	public int extraIndex;
	public boolean active;
	public int fallbackIndex = -1;
	/**
	 * Fixed point with 8 fractional bits, so the pixel value is posX >> 8; posY uses the same
	 * scale.
	 */
	public int posX;
	public int posY;
	/**
	 * Home x in the same fixed point; isPastBoundary measures distance from it, and reset sets it
	 * to the current posX.
	 */
	public int startX;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int baseFrame;
	public boolean missed = false;
	public int stepCounter;
	public int moveMode;
	public int animationId;
	public int actionId;
	public int frameIndex;
	public int frameTimer;
	/**
	 * Pixel offsets from the position. Indices 0 to 3 are the body rect (left, top, right,
	 * bottom), 4 to 7 the attack rect, 8 and 9 the body's front and back edges, and 10 and 11 the
	 * body centre x and y.
	 */
	public short[] hitBox = new short[12];
	/**
	 * Scratch rects shared by all actors; getRect, overlap and collision helpers overwrite them on
	 * every call.
	 */
	public static short[] tempRect = new short[4];
	public static short[] otherRect = new short[4];
	/**
	 * Per-actor counters; reset zeroes all 23.
	 */
	public int[] timers = new int[23];
	/**
	 * Stats by index: 4 is reduced by strike and clamped to stats[5], 6 is clamped to stats[7], 1
	 * and 2 enter computeDamage, and 30 and 31 hold the current and previous moveMode.
	 */
	public short[] stats = new short[32];
	/**
	 * strike has no effect while this is above zero.
	 */
	public int delay;
	public static byte hitCounter;
	public int prevMoveMode;
	/**
	 * Extra duration units added to the current frame before the frame-advance test; it is reset
	 * to zero whenever a frame advances.
	 */
	public byte frameOffset;
	/**
	 * Bit set read and written through hasFlag, addFlags and clearFlags. Those helpers drop the
	 * top two bits of a mask, while loadState and the record writes assign the whole word.
	 */
	public int stateFlags;
	public int targetIndex;
	/**
	 * Cursor into the current group's keyframe list; it persists between runScript calls so the
	 * seek starts near the last position.
	 */
	public int keyframeIndex = 0;
	/**
	 * Pending displacement for this move in fixed point, set by move or resolveMovement, committed
	 * and zeroed by applyCarry, and zeroed by collision snaps.
	 */
	public int carryX;
	public int carryY;
	/**
	 * World-pixel body rect captured at the start of a tile-collision move; resolveMovement treats
	 * it as the starting rect.
	 */
	public short[] collisionRect = new short[4];
	/**
	 * Limits in world pixels (left, top, right, bottom) that resolveCollision clamps leading edges
	 * to while hasClip is true.
	 */
	public short[] clipRect = new short[4];
	public boolean hasClip;
	/**
	 * Movement options: bit 16777216 enables tile collision in move, 32 stops applyCarry from
	 * moving, and 1, 8 and 16 shape resolveMovement.
	 */
	public int physicsFlags;
	/**
	 * One-shot push in fixed point, added to the velocity for a single resolveMovement and then
	 * zeroed. Only the tile-collision path of move reads it.
	 */
	public int impulseX;
	public int impulseY;
	/**
	 * Chooses the sign of the 20-pixel vertical probe in resolveMovement. It is separate from the
	 * facing bit in stateFlags.
	 */
	public boolean facingLeft;
	/**
	 * Bits from the last resolveMovement: 1 probe, 2, 4 horizontal clamp, 8 vertical clamp or
	 * ground snap, and 64, 128 and 256 from slope tiles in findGroundY.
	 */
	public int collisionResult;
	private int[] newRect = new int[4];
	private int[] oldRect = new int[4];
	private short[] workRect = new short[4];
	/**
	 * Per rect side, tile and pixel offsets used to clamp an edge just outside a blocking tile.
	 * Moving right into column 7 gives 7*16-1 = 111. Moving left into column 3 gives (3+1)*16 =
	 * 64.
	 */
	private static final short[] edgeTileOffset = {1, 1, 0, 0};
	private static final short[] edgePixelOffset = {0, 0, -1, -1};
	/**
	 * One bit per tile type, tested as 1 << type in tileFlags. These masks are static, and
	 * tileFlags rewrites bit 2 of horizontalBlockMask on every call according to the calling
	 * actor's class.
	 */
	public static int verticalBlockMask = 101504;
	public static int horizontalBlockMask = 101376;
	/**
	 * Results of scanTiles. clearHitFlags resets them at the start of each scan, so they describe
	 * only the most recent move that scanned tiles; updatePlatform and updateSupport may add to
	 * onGround and ceilingHit afterwards.
	 */
	public static boolean hazard;
	public static boolean wallAhead;
	public static boolean wallBehind;
	public static boolean ceilingHit;
	public static boolean onGround;
	public static boolean groundUnderCenter;
	public static boolean groundUnderFront;
	public static boolean groundUnderBack;
	public static boolean floorHit;
	public static boolean ledgeAhead;
	/**
	 * Fixed-point point recorded by scanTiles when it finds one of several tile codes at the
	 * leading side or under the rect.
	 */
	public static int exitX;
	public static int exitY;
	public static int levelOffsetX;
	public static int levelOffsetY;
	public static boolean rightWallHit;
	public static boolean ceilingRight;
	public static boolean wallHit;
	/**
	 * Fixed-point point and side recorded when the bottom-row sweep in scanTiles meets tile code
	 * 11.
	 */
	public static int hitX;
	public static int hitY;
	public static int hitDir;
	public static boolean pitFound;
	public static int pitX;
	public static boolean unusedFlag;
	public static boolean flagA;
	public static boolean flagB;
	public static boolean floorHitLeft;
	public static boolean chargeReady;
	public static boolean hitCounterFlag;
	public static boolean ceilingLeft;
	public static int unusedCount;
	/**
	 * Outcomes of collideWith and collideWithPlatform: -1 means not hit and 10 means hit, for the
	 * side each name describes.
	 */
	public byte blockedLeft;
	public byte hitCeiling;
	public byte blockedRight;
	public byte landed;
	/**
	 * -1 means idle. tickWait starts counting from 0, and changeAction sets it back to -1.
	 */
	public int waitTicks = -1;
	public short[] spawnParams;
	public byte[][] conditionBlocks;
	public byte[][] actionBlocks;
	public short nextConditionBlock;
	public short conditionCursor = 0;
	public byte[] conditionBlock;
	/**
	 * releaseLink runs scripts only while this is false, and reports whether running them made it
	 * true.
	 */
	public boolean scriptRunning;
	public static byte defaultDirection = 1;
	public static byte reverseDirection = -1;
	public static final byte[] categoryIds = new byte[] {2, 3, 8, 9, 7};
	/**
	 * Camera request read by updateCameraTarget: the low byte is the vertical offset, the second
	 * byte the horizontal offset, and the top byte control bits. fallbackFlags supplies either
	 * offset byte when pendingFlags leaves it zero.
	 */
	public int pendingFlags;
	public int fallbackFlags;
	public static int cameraLockX;
	public static int cameraLockY;
	/**
	 * Pixel limits used by clampToBounds.
	 */
	public static int leftBound;
	public static int rightBound;
	/**
	 * Hit data shared between attacker and target by computeDamage: [0] damage, [1] reaction
	 * action, [2] knockback speed in pixels, [3] extra frame duration.
	 */
	public short[] attackData;
	/**
	 * Fixed pool of 20 effect slots; null marks a free slot.
	 */
	public Effect[] effectList;
	/**
	 * Pending text entries, each a String[3] of text, "0" and kind.
	 */
	public Vector textLog;
	/**
	 * -1 makes drawGroup draw nothing.
	 */
	public int groupId;

	public Actor() {
		this.attackData = new short[4];
		this.effectList = new Effect[20];
		this.textLog = new Vector();
		this.groupId = -1;
	}

	/**
	 * Returns the actor to its starting state for its current action. The mask is added before
	 * startAction so that startAction reloads motion through loadAnimation, which overwrites the
	 * velocities zeroed above with the action's motion table.
	 */
	public void reset() {
		this.velX = 0;
		this.velY = 0;
		this.accelX = 0;
		this.accelY = 0;
		this.delay = 0;
		this.baseFrame = GameState.baseFrames[this.classId];
		this.stepCounter = 0;
		this.addFlags(1090519040);
		// Home x follows wherever the actor is placed at reset time.
		this.startX = this.posX;
		for (int i = 0; i < this.timers.length; i++) {
			this.timers[i] = 0;
		}
		this.targetIndex = -1;
		this.collider = null;
		// Nothing restarts when animationId or actionId is negative, because startAction returns
		// early.
		this.startAction(this.actionId);
		GameState.bindScripts(this);
		this.addFlags(1074266112);
		this.active = false;
	}

	/**
	 * Fills fields from the persistent record into an unloaded actor (slot < 0). Position offsets
	 * 8 and 9 are stored in whole pixels and converted to fixed point here. Without force, a
	 * record whose flags already contain the mask is refused, but index and stateFlags have
	 * already been overwritten by then and slot stays negative.
	 */
	public final boolean loadState(int slotNum, int actorIndex, boolean force) {
		if (this.slot >= 0) return false;

		this.index = actorIndex;

		if (this.index >= 0) {
			this.stateFlags = this.readData(2);
			if (!force && this.hasFlag(-2147483646)) {
				return false;
			}
			this.classId = this.readData(0);
			this.posX = this.readData(8) << 8;
			this.posY = this.readData(9) << 8;
			this.linkIndex = this.readData(5);
			this.extraIndex = this.readData(14);
			this.animationId = GameState.entryTriggers[this.classId];
			if (GameFlags.debug
					&& this.hasFlag(-2147483640)
					&& this.animationId > 0
					&& SpriteData.templates[this.animationId] == null) {
				System.out.println("you are a foolish pig");
				System.out.println("m_classID>>=" + this.classId
						+ "   Animationsi's flag is not seleceted");
			}
			this.actionId = this.readData(7);
			this.moveMode = this.readData(3);
		} else {
			// No record: the actor gets a fixed flag word and keeps whatever other fields it
			// already had.
			this.stateFlags = -2147483636;
		}
		this.slot = slotNum;
		return true;
	}

	/**
	 * Drops references to this actor from the player's front and back targets and from its own
	 * collider.
	 */
	public final void unlink() {
		if (GameState.player.frontTarget == this) {
			GameState.player.frontTarget = null;
		}
		if (GameState.player.backTarget == this) {
			GameState.player.backTarget = null;
		}
		if (this.collider != null) {
			this.collider = null;
		}
	}

	/**
	 * Flips the actor horizontally while keeping its body rect at the same world place. With left
	 * -4 and right 12 at x 100 the body spans 96 to 112; x moves to 108 and the box becomes -12 to
	 * 4, which still spans 96 to 112. Facing, x velocity and x acceleration are reversed.
	 */
	public final void mirror() {
		short left = this.hitBox[0];
		short right = this.hitBox[2];
		this.posX += left + right << 8;
		this.setHitValue(0, -right);
		this.setHitValue(2, -left);
		short extraLeft = this.hitBox[8];
		short extraRight = this.hitBox[9];
		this.setHitValue(8, -extraLeft);
		this.setHitValue(9, -extraRight);
		short attackLeft = this.hitBox[4];
		short attackRight = this.hitBox[6];
		this.setHitValue(4, -attackLeft);
		this.setHitValue(6, -attackRight);
		this.setFacing(-this.facingSign());
		this.velX = -this.velX;
		this.accelX = -this.accelX;
	}

	/**
	 * Applies damage to stats[4] only when delay is not positive and stats[4] is above zero. About
	 * half the time the damage is doubled, and the message kind (0 or 1) records which case
	 * happened. stats[4] can go below zero here; clampStats raises it back to 0.
	 */
	public boolean strike(int damage) {
		if (this.delay <= 0) {
			if (this.stats[4] > 0) {
				if (DrawUtil.randomInt(0, 100) < 50) {
					this.addMessage(damage, null, (byte) 0);
					this.stats[4] -= damage;
				} else {
					this.addMessage(2 * damage, null, (byte) 1);
					this.stats[4] -= 2 * damage;
				}
				this.addFlags(1074790400);
				return true;
			}
		}
		return false;
	}

	/**
	 * Against the actor with index 0, the player's stats[8] is a percent chance to miss, and a
	 * miss sets missed. Otherwise the test compares this actor's attack rect with the other
	 * actor's body rect in world pixels.
	 */
	public final boolean attackHits(Actor other) {
		if (other.index == 0) {
			if (DrawUtil.randomInt(0, 100) < GameState.player.stats[8]) {
				this.missed = true;
				return false;
			}
		}
		if (other != null) {
			this.getRect(2, Actor.tempRect);
			other.getRect(1, Actor.otherRect);
			return DrawUtil.intersects(Actor.tempRect, Actor.otherRect);
		}
		return false;
	}

	/**
	 * -1 means keep the current mode. Otherwise the new mode is written to record offset 3, the
	 * old and new modes are saved in stats[31] and stats[30], and the step and wait counters
	 * restart.
	 */
	public boolean changeAction(int action) {
		if (action != -1) {
			this.waitTicks = -1;
			Actor.writeData(this.index, (short) 3, action);
			this.prevMoveMode = this.moveMode;
			this.moveMode = action;
			this.recordModeChange((short) this.prevMoveMode, (short) this.moveMode);
			this.stepCounter = 0;
			return true;
		}
		return false;
	}

	/**
	 * Flags are added first so that startAction already sees them when choosing the first frame
	 * and timer. A frame of -1 keeps the frame startAction chose.
	 */
	public final void playFrame(int action, int frame, int flags) {
		this.addFlags(flags);
		this.startAction(action);
		if (frame != -1) {
			this.frameIndex = frame;
		}
	}

	/**
	 * Starts an action: with the reverse mask set it begins on the last frame, otherwise on frame
	 * 0, and with the hold-timer mask the timer begins at -1. The hit box is rebuilt for that
	 * frame. Motion is reloaded from the sprite's table only while the mask checked below is set;
	 * it is set again at the end, so later calls reload motion too unless other code clears it.
	 */
	public final boolean startAction(int action) {
		if (this.animationId >= 0 && action >= 0) {
			SpriteData sprite = SpriteData.templates[this.animationId];

			this.actionId = action;
			if (this.hasFlag(1207959552)) {
				this.frameIndex = sprite.animLengths[this.actionId] - 1;
			} else {
				this.frameIndex = 0;
			}
			if (this.hasFlag(1342177280)) {
				this.frameTimer = -1;
			} else {
				this.frameTimer = 0;
			}

			// Clears the end-of-animation mask that stepAnimation sets when it runs past the last
			// frame.
			this.clearFlags(1140850688);

			this.updateHitBox();

			if (this.hasFlag(1090519040)) {
				this.carryY = this.carryX = 0;
				this.loadAnimation();
			}
			this.addFlags(1090519040);
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 when the animation has no template.
	 */
	public final int getFrameCount() {
		SpriteData sprite;
		if ((sprite = SpriteData.templates[this.animationId]) != null) {
			return sprite.animLengths[this.actionId];
		}
		return 0;
	}

	/**
	 * Forward-only frame step. Each frame's duration sits in bits 10 to 14 of its entry, and the
	 * frame ends when frameTimer reaches (duration + frameOffset) * 3; duration 4 means 12 timer
	 * units, so 4 calls at speed 3 or 12 at speed 1. Returns true only on the call that wraps back
	 * to frame 0.
	 */
	public final boolean advanceFrame() {
		if (this.animationId >= 0 && this.actionId >= 0) {
			SpriteData sprite = SpriteData.templates[this.animationId];

			this.frameTimer += this.getMoveSpeed();
			short start = sprite.animStarts[this.actionId];
			try {
				if (this.frameTimer
						< ((sprite.frameEntries[start + (this.frameIndex << 1)] >> 10 & 31)
								+ this.frameOffset) * 3) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("classID===" + this.classId + "&&&m_animationID=" + this.animationId
						+ "***m_actionID=" + this.actionId + "$$$m_actorID==" + this.index);
				System.out.println("m_actionSequenceID =" + this.frameIndex);
				System.out.println("offset =" + start);
				System.out.println("count=" + sprite.animLengths[this.actionId]);
			}
			this.frameOffset = 0;
			this.frameTimer = 0;
			this.frameIndex++;
			if (this.frameIndex < sprite.animLengths[this.actionId]) {
				this.updateHitBox();
				return false;
			}
			this.frameIndex = 0;
			this.updateHitBox();
			// Both fields were just zeroed, so this returns true whenever the animation wraps.
			return this.frameIndex == 0 && this.frameTimer == 0;
		}
		return false;
	}

	/**
	 * Steps the animation forward, or backward while the reverse mask is set, using the same
	 * duration rule as advanceFrame. With the hold-timer mask the timer does not grow and the end
	 * mask is set at once. Passing either end sets the end mask; with the stay mask the frame goes
	 * back to the last one reached, otherwise it wraps around.
	 */
	public final void stepAnimation() {
		if (this.animationId >= 0 && this.actionId >= 0) {
			SpriteData sprite = SpriteData.templates[this.animationId];
			if (!this.hasFlag(1207959552)) {
				if (!this.hasFlag(1342177280)) {
					this.frameTimer += this.getMoveSpeed();
				} else {
					this.addFlags(1140850688);
				}

				short start = sprite.animStarts[this.actionId];
				try {
					if (this.frameTimer
							< ((sprite.frameEntries[start + (this.frameIndex << 1)] >> 10 & 31)
									+ this.frameOffset) * 3) {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("classID===" + this.classId + "&&&m_animationID=" + this.animationId
							+ "***m_actionID=" + this.actionId + "$$$m_actorID==" + this.index);
					System.out.println("m_actionSequenceID =" + this.frameIndex);
					System.out.println("offset =" + start);
					System.out.println("count=" + sprite.animLengths[this.actionId]);
				}
				this.frameOffset = 0;
				this.frameTimer = 0;
				this.frameIndex++;
				if (this.frameIndex < sprite.animLengths[this.actionId]) {
					this.updateHitBox();
					return;
				}
				this.addFlags(1140850688);
				if (this.hasFlag(1107296256)) {
					// Undoes the increment so the animation stays on its final frame.
					this.frameIndex--;
					return;
				}
				this.frameIndex = 0;
				this.updateHitBox();
				return;
			}
			if (!this.hasFlag(1342177280)) {
				this.frameTimer += this.getMoveSpeed();
			} else {
				this.addFlags(1140850688);
			}

			short start = sprite.animStarts[this.actionId];
			try {
				if (this.frameTimer
						< ((sprite.frameEntries[start + (this.frameIndex << 1)] >> 10 & 31)
								+ this.frameOffset) * 3) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("classID===" + this.classId + "&&&m_animationID=" + this.animationId
						+ "***m_actionID=" + this.actionId + "$$$m_actorID==" + this.index);
				System.out.println("m_actionSequenceID =" + this.frameIndex);
				System.out.println("offset =" + start);
				System.out.println("count=" + sprite.animLengths[this.actionId]);
			}
			this.frameOffset = 0;
			this.frameTimer = 0;
			// Reverse playback: a frame index of -1 means the start was passed.
			this.frameIndex--;
			if (this.frameIndex >= 0) {
				this.updateHitBox();
				return;
			}
			this.addFlags(1140850688);
			if (this.hasFlag(1107296256)) {
				this.frameIndex++;
				return;
			}
			this.frameIndex = sprite.animLengths[this.actionId] - 1;
			this.updateHitBox();
		}
	}

	/**
	 * Frees the slot only for a loaded actor whose mask is not set, and only when no group is
	 * active or the actor is not following a script.
	 */
	public final boolean deactivate() {
		if (this.slot < 0) {
			return false;
		}
		if (GameState.activeGroup < 0 || this.targetIndex < 0) {
			if (!this.hasFlag(-2147483392)) {
				this.slot = -1;
				return true;
			}
		}
		return false;
	}

	/**
	 * A zero direction leaves the facing unchanged, so faceToward keeps the current facing when
	 * both x values are equal.
	 */
	public final void setFacing(int dir) {
		if (dir < 0) {
			this.addFlags(-2147483647);
		} else if (dir > 0) {
			this.clearFlags(-2147483647);
		}
	}

	public final void faceToward(Actor other) {
		this.setFacing(other.posX - this.posX);
	}

	/**
	 * 1 for right and -1 for left, read from the facing bit in stateFlags.
	 */
	public final int facingSign() {
		return this.hasFlag(-2147483647) ? -1 : 1;
	}

	/**
	 * Maps a stored direction code to a facing sign: 0 gives 1, anything else gives -1.
	 */
	public static int toDirection(int dir) {
		return dir == 0 ? 1 : -1;
	}

	/**
	 * Takes whole pixels, unlike teleport, which takes coordinates already in fixed point.
	 */
	public final void setPosition(int x, int y) {
		this.posX = x << 8;
		this.posY = y << 8;
	}

	public final void teleport(int x, int y, int dir, boolean drop) {
		this.posX = x;
		this.posY = y;
		this.setFacing(toDirection(dir));
		// Only classes with class flag 2 drop onto the ground through fall.
		if (drop && this.hasClassFlag(2)) {
			this.fall();
		}
	}

	/**
	 * x is in whole pixels; the record keeps pixels at offsets 8 and 9, the same format loadState
	 * reads.
	 */
	public final void setHomePosition(int x, int y) {
		this.startX = x << 8;
		this.setDataValue((short) 8, x);
		this.setDataValue((short) 9, y);
	}

	/**
	 * Sign test with XOR: true when the other actor lies in the direction this one faces. Facing
	 * right with this.posX below other.posX gives a negative difference, which stays negative
	 * after XOR with 1. At equal x it is true only while facing left, since 0 ^ -1 = -1.
	 */
	public final boolean isBehind(Actor other) {
		return (this.posX - other.posX ^ this.facingSign()) < 0;
	}

	/**
	 * The top two mask bits are dropped and every remaining bit must be set. For example
	 * -2147483647 reduces to bit 1. A mask that keeps no bits after this always tests true.
	 */
	public final boolean hasFlag(int mask) {
		int bits = mask & 1073741823;
		return (this.stateFlags & bits) == bits;
	}

	public final void addFlags(int mask) {
		this.stateFlags |= mask & 1073741823;
	}

	public final void clearFlags(int mask) {
		this.stateFlags &= ~(mask & 1073741823);
	}

	/**
	 * True if any of the bits is set in the class entry flags.
	 */
	public final boolean hasClassFlag(int mask) {
		return (GameState.entryFlags[this.classId] & mask) != 0;
	}

	/**
	 * The record field sits at actorOffsets[index] + (offset & 255); actors without a record are
	 * skipped.
	 */
	public final void setDataValue(short offset, int value) {
		if (this.index >= 0) {
			if (this.index >= 0) {
				GameState.actorData[(offset & 255) + GameState.actorOffsets[this.index]] = (short) value;
			}
		}
	}

	/**
	 * Without its own record the actor reads through fallbackIndex, and gets 0 when that is
	 * negative too.
	 */
	public final short readData(int offset) {
		if (this.index < 0) {
			return readDataAt(offset, this.fallbackIndex);
		}
		return GameState.actorData[(offset & 255) + GameState.actorOffsets[this.index]];
	}

	public static short readDataAt(int offset, int idx) {
		if (idx < 0) {
			return 0;
		}
		return GameState.actorData[(offset & 255) + GameState.actorOffsets[idx]];
	}

	/**
	 * Starts a scripted group when the player's body overlaps this actor's stored record rect,
	 * unless stats[4] of the player is already at 0 or below. Any other focus actor is ended and
	 * set dying first. The group frame restarts at -1 so runScript seeks from the beginning.
	 */
	public final void engage() {
		if (this.overlapsCurrent(GameState.player)) {
			if (GameState.player.stats[4] <= 0) {
				return;
			}
			if (GameState.focusActor != null && GameState.focusActor != this) {
				GameState.focusActor.targetIndex = -1;
				GameState.focusActor.startDying();
			}
			this.addFlags(-2147483646);
			GameState.activeGroup = GameState.findGroup(this.index);
			GameState.focusActorIndex = this.index;
			GameState.focusActor = this;
			GameState.groupFrame = -1;
		}
	}

	/**
	 * Same as engage without the overlap test.
	 */
	public final void forceEngage() {
		if (GameState.player.stats[4] <= 0) {
			return;
		}
		if (GameState.focusActor != null && GameState.focusActor != this) {
			GameState.focusActor.targetIndex = -1;
			GameState.focusActor.startDying();
		}
		this.addFlags(-2147483646);
		GameState.activeGroup = GameState.findGroup(this.index);
		GameState.focusActorIndex = this.index;
		GameState.focusActor = this;
		GameState.groupFrame = -1;
	}

	/**
	 * Follows this actor's keyframe track in the active group. It requires activeGroup and
	 * targetIndex to be valid indices, since both select the track.
	 */
	public final void runScript() {
		byte[] frames;

		// each 9-byte keyframe holds time (0-1), command (2), x (4-5), y (6-7) and flags (8)
		int count = (frames = GameState.groupKeyframes[GameState.activeGroup][this.targetIndex]).length / 9;

		int keyOffset;

		// Seeks keyframeIndex until the current key matches groupFrame exactly or groupFrame lies
		// between it and the next key, stepping back or forward one key per pass.
		while (true) {
			keyOffset = this.keyframeIndex * 9;
			byte flags = frames[keyOffset + 8];
			if (GameState.groupFrame
					== GameState.toShort(frames[keyOffset + 0], frames[keyOffset + 0 + 1])) {
				// groupTicks runs three ticks per group frame, so a key's effects apply only on
				// the first tick of its frame.
				if (GameState.groupTicks % 3 == 0) {
					// Flag bit 2 clears the mask and otherwise sets it; bit 1 sets the facing-left
					// bit; bit 8 ends the track; bit 4 ends the track and sets the actor dying
					// unless it is the focus actor.
					if ((flags & 2) == 2) {
						this.clearFlags(-2147483640);
					} else {
						this.addFlags(-2147483640);
					}

					if ((flags & 1) == 1) {
						this.addFlags(-2147483647);
					} else {
						this.clearFlags(-2147483647);
					}

					if ((flags & 8) == 8) {
						this.targetIndex = -1;
						return;
					}
					if ((flags & 4) == 4) {
						if (this.index != GameState.focusActorIndex) {
							this.targetIndex = -1;
							this.startDying();
							return;
						}
					}
					// The command byte doubles as the action started below and, for classes whose
					// entryTargets value is 1, as an order to change GameState.
					int command = frames[keyOffset + 2] & 255;
					this.posX =
							GameState.toShort(frames[keyOffset + 4], frames[keyOffset + 4 + 1]) << 8;
					this.posY =
							GameState.toShort(frames[keyOffset + 6], frames[keyOffset + 6 + 1]) << 8;
					if (GameState.entryTargets[this.classId] == 1) {
						if (command == 1) {
							GameState.inputLocked = false;
						} else if (command == 2) {
							GameState.inputLocked = true;
						} else if (command == 3) {
							GameState.fadeStep = 0;
						} else if (command == 7) {
							GameState.dialogLines = null;
						}

						if (command == 9) {
							GameState.setMode(1);
						} else if (command == 10) {
							GameState.setMode(2);
						} else if (command == 11) {
							GameState.setMode(0);
						} else if (command == 12) {
							GameState.overlayVisible = false;
						} else if (command == 13) {
							GameState.overlayVisible = true;
						} else if (this.animationId == 3) {
							GameState.endGroup();
						}
					}

					this.startAction(command);
				}
				break;
			}
			// Stops seeking when groupFrame lies past the last key's time (read unsigned) or
			// strictly between this key and the next.
			if (GameState.groupFrame
							> (GameState.toShort(
											frames[frames.length - 9 + 0],
											frames[frames.length - 9 + 0 + 1])
									& 0xFFFF)
					|| GameState.groupFrame
									> GameState.toShort(
											frames[keyOffset + 0], frames[keyOffset + 0 + 1])
							&& GameState.groupFrame
									< GameState.toShort(
											frames[keyOffset + 0 + 9],
											frames[keyOffset + 0 + 1 + 9])) {
				break;
			}
			// Before the first key the track has not begun: the mask is cleared and the cursor is
			// parked at 0.
			if (GameState.groupFrame
					< GameState.toShort(frames[keyOffset + 0], frames[keyOffset + 0 + 1])) {
				this.keyframeIndex--;
				if (this.keyframeIndex < 0) {
					this.clearFlags(-2147483640);
					this.keyframeIndex = 0;
					return;
				}
			} else if (GameState.groupFrame
					>= GameState.toShort(
							frames[keyOffset + 0 + 9], frames[keyOffset + 0 + 1 + 9])) {
				this.keyframeIndex++;
			}
		}

		// A motionless actor is placed by linear interpolation between keys; a moving one follows
		// its own velocity and acceleration instead.
		if (this.velX == 0 && this.velY == 0 && this.accelX == 0 && this.accelY == 0) {
			// no motion: interpolate between this keyframe and the next
			if (this.keyframeIndex < count - 1) {
				short fromX = GameState.toShort(frames[keyOffset + 4], frames[keyOffset + 4 + 1]);
				short fromY = GameState.toShort(frames[keyOffset + 6], frames[keyOffset + 6 + 1]);
				short toX =
						GameState.toShort(
								frames[keyOffset + 4 + 9], frames[keyOffset + 4 + 9 + 1]);
				short toY =
						GameState.toShort(
								frames[keyOffset + 6 + 9], frames[keyOffset + 6 + 9 + 1]);
				int span =
						(GameState.toShort(frames[keyOffset + 0 + 9], frames[keyOffset + 0 + 1 + 9])
										- GameState.toShort(
												frames[keyOffset + 0], frames[keyOffset + 0 + 1]))
								* 3;
				// Key times are in frames and groupTicks in ticks, hence the factors of 3. Keys at
				// frames 10 and 20 with x values 100 and 200 at groupTicks 45 give span 30 and t
				// 15, so x = 150 pixels.
				int t =
						GameState.groupTicks
								- GameState.toShort(frames[keyOffset + 0], frames[keyOffset + 0 + 1])
										* 3;
				this.posX = fromX + (toX - fromX) * t / span << 8;
				this.posY = fromY + (toY - fromY) * t / span << 8;
			}
		} else {
			this.velX += scaleSpeed(this.accelX);
			this.velY += scaleSpeed(this.accelY);
			this.posX += scaleSpeed(this.velX);
			this.posY += scaleSpeed(this.velY);
		}
	}

	/**
	 * Body against body, both in world pixels.
	 */
	public final boolean overlapsWith(Actor other) {
		this.getRect(1, Actor.tempRect);
		other.getRect(1, Actor.otherRect);
		return DrawUtil.intersects(Actor.tempRect, Actor.otherRect);
	}

	/**
	 * Compares the other actor's body with this actor's stored record rect at offsets 10 to 13, so
	 * it works from the record alone without this actor's animation.
	 */
	public final boolean overlapsCurrent(Actor other) {
		other.getRect(1, Actor.tempRect);
		Actor.readRect(this.index, Actor.otherRect);
		return DrawUtil.intersects(Actor.tempRect, Actor.otherRect);
	}

	/**
	 * Rebuilds hitBox from the frame's body row and attack row, each as left, top, right and
	 * bottom. Vertical values are copied. Facing left flips the horizontal ones around the origin:
	 * body left -4 and right 12 become -12 and 4, with front edge 8 = -12, back edge 9 = 4 and
	 * centre 10 = -4.
	 */
	public final void updateHitBox() {
		SpriteData sprite;
		short[] bodyRow =
				(sprite = SpriteData.templates[this.animationId])
						.getFrameRow((byte) 1, this.actionId, this.frameIndex);
		short[] attackRow = sprite.getFrameRow((byte) 2, this.actionId, this.frameIndex);
		this.setHitValue(1, bodyRow[1]);
		this.setHitValue(3, bodyRow[3]);
		this.setHitValue(5, attackRow[1]);
		this.setHitValue(7, attackRow[3]);
		this.setHitValue(11, bodyRow[1] + bodyRow[3] >> 1);
		if (this.facingSign() == -1) {
			this.setHitValue(0, -bodyRow[2]);
			this.setHitValue(2, -bodyRow[0]);
			this.setHitValue(4, -attackRow[2]);
			this.setHitValue(6, -attackRow[0]);
			this.setHitValue(8, -bodyRow[2]);
			this.setHitValue(9, -bodyRow[0]);
			this.setHitValue(10, -(bodyRow[2] + bodyRow[0] >> 1));
		} else {
			this.setHitValue(0, bodyRow[0]);
			this.setHitValue(2, bodyRow[2]);
			this.setHitValue(4, attackRow[0]);
			this.setHitValue(6, attackRow[2]);
			this.setHitValue(8, bodyRow[2]);
			this.setHitValue(9, bodyRow[0]);
			this.setHitValue(10, bodyRow[2] + bodyRow[0] >> 1);
		}
	}

	public final void setHitValue(int index, int value) {
		this.hitBox[index] = (short) value;
	}

	/**
	 * which == 1 selects the body rect and any other value the attack rect; the result is shifted
	 * to world pixels.
	 */
	public final void getRect(int which, short[] rect) {
		int offset = which == 1 ? 0 : 4;
		System.arraycopy(this.hitBox, offset, rect, 0, 4);
		DrawUtil.offsetRect(rect, this.posX >> 8, this.posY >> 8);
	}

	public final void getRectRaw(int which, short[] rect) {
		int offset = which == 1 ? 0 : 4;
		System.arraycopy(this.hitBox, offset, rect, 0, 4);
	}

	/**
	 * The action's motion row has 5 bytes per type; the first four are signed velocity and
	 * acceleration in whole pixels (-128 to 127), converted to fixed point and mirrored when
	 * facing left.
	 */
	public final void loadAnimation() {
		SpriteData sprite;
		byte[] extra = (sprite = SpriteData.templates[this.animationId]).extraData;
		int offset = sprite.animTypes[this.actionId] * 5;
		this.velX = extra[offset + 0] << 8;
		this.velY = extra[offset + 1] << 8;
		this.accelX = extra[offset + 2] << 8;
		this.accelY = extra[offset + 3] << 8;
		if (this.hasFlag(-2147483647)) {
			this.velX = -this.velX;
			this.accelX = -this.accelX;
		}
	}

	/**
	 * Record offsets 10 to 13 hold a world-pixel rect, written by setHitBoxData.
	 */
	public static short[] readRect(int idx, short[] rect) {
		System.arraycopy(GameState.actorData, GameState.actorOffsets[idx] + 10, rect, 0, 4);
		return rect;
	}

	public static void writeData(int idx, short offset, int value) {
		if (idx >= 0) {
			GameState.actorData[(offset & 255) + GameState.actorOffsets[idx]] = (short) value;
		}
	}

	/**
	 * Retires a loaded actor and stores its flags, masked, in record offset 2 so later loads see
	 * it as already handled. The successor link is read before deactivateActor runs, so a list
	 * walk parked on this slot (GameState.walkNext) resumes at the saved successor.
	 */
	public final void destroy(boolean instant) {
		if (this.slot >= 0) {
			this.addFlags(-2147483520);
			this.clearFlags(-2147483392);
			this.addFlags(-2147483646);
			if (instant) {
				this.addFlags(-2147483584);
			}
			this.velX = 0;
			if (this.index >= 0) {
				this.setDataValue((short) 2, this.stateFlags & 805306623);
			}

			int slotValue = this.slot;
			int next = GameState.nextLinks[slotValue];
			if (GameState.deactivateActor(this.slot) != null) {
				this.unlink();
				if (GameState.walkNext == slotValue) {
					GameState.walkNext = next;
				}
			}

			// Written again after deactivation so the record holds the final flags.
			this.setDataValue((short) 2, this.stateFlags & 805306623);
		}
	}

	/**
	 * changeAction accepts any value other than -1, so action 100 always starts and the mask is
	 * always cleared.
	 */
	public final void startDying() {
		this.addFlags(1075838976);
		if (this.changeAction(100)) {
			this.clearFlags(-2147483640);
		}
	}

	public abstract void update();

	public abstract void paint(Graphics graphics);

	/**
	 * Turns tile collision and the other physics options off, drops any pending impulse and
	 * removes the clip.
	 */
	public final void resetMotion() {
		this.physicsFlags = 0;
		this.impulseX = 0;
		System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
		this.impulseY = 0;
		this.collisionResult = 0;
		this.setClip((short[]) null);
	}

	public final void clearFlagBit() {
		if ((this.physicsFlags & 16777216) != 0) {
			this.physicsFlags &= -16777217;
		}
	}

	/**
	 * null means unlimited: the clip spans the full short range and hasClip is false.
	 */
	public final void setClip(short[] rect) {
		if (rect == null) {
			this.clipRect[0] = -32767;
			this.clipRect[1] = -32767;
			this.clipRect[2] = 32767;
			this.clipRect[3] = 32767;
			this.hasClip = false;
		} else {
			System.arraycopy(rect, 0, this.clipRect, 0, 4);
			this.hasClip = true;
		}
	}

	private void refreshWorldRect() {
		this.getRect(1, this.collisionRect);
	}

	/**
	 * With tile collision on, the world body rect is captured, the step is resolved into carry,
	 * and scanTiles inspects the rect shifted by the whole-pixel part of that carry, so the flags
	 * describe the destination. Without it the carry is simply the scaled velocity. The collider
	 * and support corrections then run before applyCarry, so they can cancel carry and velocity,
	 * and they add to the flags scanTiles has just reset.
	 */
	public final void move() {
		if ((this.physicsFlags & 16777216) != 0) {
			this.refreshWorldRect();
			this.resolveMovement();
			this.getRect(1, Actor.tempRect);
			if (this.carryX != 0) {
				Actor.tempRect[0] += scaleSpeed(this.carryX) >> 8;
				Actor.tempRect[2] += scaleSpeed(this.carryX) >> 8;
			}
			if (this.carryY != 0) {
				Actor.tempRect[1] += scaleSpeed(this.carryY) >> 8;
				Actor.tempRect[3] += scaleSpeed(this.carryY) >> 8;
			}
			Actor.scanTiles(Actor.tempRect, this.facingSign());
		} else {
			this.collisionResult = 0;
			this.carryX = scaleSpeed(this.velX);
			this.carryY = scaleSpeed(this.velY);
		}
		this.updatePlatform();
		this.updateSupport();
		this.applyCarry();
	}

	/**
	 * Carry is always zeroed, even while bit 32 stops the position from changing, so each move
	 * starts from a fresh carry.
	 */
	private void applyCarry() {
		if ((this.physicsFlags & 32) == 0) {
			this.posX += scaleSpeed(this.carryX);
			this.posY += scaleSpeed(this.carryY);
			this.velX += scaleSpeed(this.accelX);
			this.velY += scaleSpeed(this.accelY);
		}
		this.carryY = 0;
		this.carryX = 0;
	}

	/**
	 * half is half the body width. Nothing happens while the actor is strictly inside both limits
	 * or moving away from the limit it touches. With leftBound 0 and half 8, an actor at x 8
	 * pixels or less that is not moving right is set to 2048 (8 pixels) and stopped.
	 */
	public final void clampToBounds() {
		int half = Math.abs(this.hitBox[0] + this.hitBox[2]) / 2;
		if (this.posX > (leftBound + half << 8) || this.velX > 0) {
			if (this.posX < (rightBound - half << 8) || this.velX < 0) {
				return;
			}
		}
		if (this.posX <= (leftBound + half << 8) && this.velX <= 0) {
			this.posX = (leftBound + half << 8);
			this.accelX = 0;
			this.velX = 0;
		} else if (this.posX >= (rightBound - half << 8) && this.velX >= 0) {
			this.posX = (rightBound - half << 8);
			this.accelX = 0;
			this.velX = 0;
		}
	}

	/**
	 * Computes this move's carry from velocity plus impulse, clipped against tiles and the clip
	 * rect. A collision rect with zero width or height returns at once, leaving carry and impulse
	 * untouched.
	 */
	public final void resolveMovement() {
		this.collisionResult = 0;
		if (this.collisionRect[0] == this.collisionRect[2]) return;
		if (this.collisionRect[1] == this.collisionRect[3]) return;

		int dx = this.velX + this.impulseX;
		int dy = this.velY + this.impulseY;

		// While not moving vertically, physics bit 1 probes 20 pixels (5120 >> 8) up or down,
		// depending on facingLeft, and marks result bit 1.
		if (this.velY == 0) {
			if ((this.physicsFlags & 1) != 0) {
				this.collisionResult |= 1;
				dy = this.facingLeft ? -5120 : 5120;
			}
		}

		// Only the leading edges move: the right edge (2) for dx >= 0 or the left edge (0), and
		// the bottom edge (3) for dy >= 0 or the top edge (1).
		int axisX = dx >= 0 ? 2 : 0;
		int axisY = dy >= 0 ? 3 : 1;

		System.arraycopy(this.collisionRect, 0, this.workRect, 0, 4);
		this.workRect[axisX] += dx >> 8;
		this.workRect[axisY] += dy >> 8;

		int hit = this.resolveCollision(this.collisionRect, this.workRect, axisX, axisY);
		this.collisionResult |= hit;

		// save to old/new working rects
		this.newRect[0] = this.workRect[0];
		this.newRect[1] = this.workRect[1];
		this.newRect[2] = this.workRect[2];
		this.newRect[3] = this.workRect[3];

		this.oldRect[0] = this.collisionRect[0];
		this.oldRect[1] = this.collisionRect[1];
		this.oldRect[2] = this.collisionRect[2];
		this.oldRect[3] = this.collisionRect[3];

		this.newRect[0] = this.workRect[0];
		this.newRect[1] = this.workRect[1];
		this.newRect[2] = this.workRect[2];
		this.newRect[3] = this.workRect[3];

		// Whole-pixel distance each leading edge actually moved after clipping.
		int moveX = this.newRect[axisX] - this.oldRect[axisX];
		int moveY = this.newRect[axisY] - this.oldRect[axisY];

		// Bit 16 keeps a clipped diagonal on its original heading. dx and dy are fixed point, so
		// an unclipped axis gives a ratio of about 256. With dx = dy = 2560, moveX 5 (ratio 512)
		// and moveY 2 (ratio 1280), moveX becomes 2560 / 1280 = 2, matching moveY. If either ratio
		// is 256 or less, both axes stop.
		if ((this.physicsFlags & 16) != 0) {
			if ((this.collisionResult & 12) != 0) {
				if (moveX == 0) {
					moveY = 0;
				} else if (moveY == 0) {
					moveX = 0;
				} else {
					int ratioX = dx / moveX;
					int ratioY = dy / moveY;
					if (ratioX > 256 && ratioY > 256) {
						if (ratioX < ratioY) {
							moveX = dx / ratioY;
						} else if (ratioX > ratioY) {
							moveY = dy / ratioX;
						}
					} else {
						moveX = 0;
						moveY = 0;
					}
				}
			}
		}

		// If the probe travelled its full length, nothing was below or above it: with bit 8 the
		// actor stops and result bit 1 becomes bit 2. A probe that was clipped just drops bit 1.
		if ((this.collisionResult & 1) != 0) {
			if (moveY == dy >> 8) {
				if ((this.physicsFlags & 8) != 0) {
					moveX = 0;
					moveY = 0;
					this.collisionResult &= -2;
					this.collisionResult |= 2;
				}
			} else {
				this.collisionResult &= -2;
			}
		}

		// Unless moving up, the destination point is snapped so its y lands one pixel above the
		// ground that findGroundY finds, and result bit 8 is set.
		if (this.velY >= 0) {
			int cellX = (this.posX >> 8) + moveX;
			int cellY = (this.posY >> 8) + moveY;
			int groundY;
			if ((groundY = this.findGroundY(cellX, cellY)) >= 0) {
				moveY += groundY - cellY - 1;
				this.collisionResult |= 8;
			}
		}

		// An unclipped axis keeps its full fixed-point step, sub-pixel part included; a clipped
		// axis uses whole pixels.
		if (dx >> 8 == moveX) {
			this.carryX = dx;
		} else {
			this.carryX = moveX << 8;
		}

		if (dy >> 8 == moveY) {
			this.carryY = dy;
		} else {
			this.carryY = moveY << 8;
		}

		this.impulseX = 0;
		this.impulseY = 0;
	}

	// Walks the tiles between the old and new rect edges and clamps the new edges at solid tiles.
	public final int resolveCollision(short[] from, short[] to, int axisA, int axisB) {
		// axisA is side 0 or 2 and axisB side 1 or 3, the leading edges chosen by the caller; the
		// new rect's edges are clamped in place. It returns 4 when the horizontal edge was stopped
		// and 8 when the vertical edge was, so both can be set at once.
		int result = 0;
		if (to[axisA] == from[axisA] && to[axisB] == from[axisB]) {
			return 0;
		}
		// A leading edge outside the clip range is set to the clip value on the same side.
		if (this.hasClip) {
			if (to[axisA] < this.clipRect[0] || to[axisA] > this.clipRect[2]) {
				to[axisA] = this.clipRect[axisA];
				result = 4;
			}
			if (to[axisB] < this.clipRect[1] || to[axisB] > this.clipRect[3]) {
				to[axisB] = this.clipRect[axisB];
				result |= 8;
			}
		}

		short fromA = from[axisA];
		short fromB = from[axisB];
		short fromOppA = from[2 - axisA];
		short fromOppB = from[4 - axisB];
		short toA = to[axisA];
		short toB = to[axisB];
		// Tiles are 16 pixels, so tile = pixel >> 4.
		int tileFromA = fromA >> 4;
		int tileOppA = fromOppA >> 4;
		int tileToA = toA >> 4;
		int tileFromB = fromB >> 4;
		int tileOppB = fromOppB >> 4;
		int tileToB = toB >> 4;
		// -1 when moving left or up, +1 when moving right or down.
		int stepA = axisA - 1;
		int limitB = axisB - 2;
		int sameRowB = tileFromB == tileToB ? 1 : 0;
		int cur = sameRowB != 0 ? tileFromA + stepA : tileOppA;
		int endA = tileToA + stepA;
		int endB = tileToB + limitB;
		// Walks columns from just beyond the starting column to the target column, and within each
		// column walks the rows the move covers. A horizontally blocking tile clamps the
		// horizontal edge and ends the search at once. A vertically blocking tile clamps the
		// vertical edge and shortens endB, so later columns stop at that row.
		while (cur != endA) {
			if (sameRowB == 0) {
				sameRowB = cur == tileFromA + stepA ? 1 : 0;
			}

			int notFirst = sameRowB == 0 ? 1 : 0;
			int inner = sameRowB != 0 ? tileOppB : tileFromB + limitB;
			while (true) {
				int probe = inner;
				if (inner != endB) {
					if (notFirst == 0) {
						notFirst = probe == tileFromB + limitB ? 1 : 0;
					}
					int tileBits = this.tileFlags(cur, probe);
					if (notFirst == 0 || (tileBits & 8) == 0) {
						if (sameRowB != 0 && (tileBits & 4) != 0) {
							result |= 4;
							to[axisA] = (short) ((cur + edgeTileOffset[axisA] << 4) + edgePixelOffset[axisA]);
							return result;
						}

						inner = probe + limitB;
						continue;
					}

					result |= 8;
					to[axisB] = (short) ((probe + edgeTileOffset[axisB] << 4) + edgePixelOffset[axisB]);
					endB = probe + limitB;
				}
				cur += stepA;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns 4 if the tile type blocks horizontally and 8 if it blocks vertically. Class 36 adds
	 * type 1 to the shared horizontal mask and every other class removes it, so the mask follows
	 * whichever actor called last.
	 */
	public final int tileFlags(int x, int y) {
		int bit = 1 << TileMap.getTileType(x, y);
		if (this.classId == 36) {
			horizontalBlockMask |= 2;
		} else {
			horizontalBlockMask &= -3;
		}
		int flags = 0;
		if ((bit & horizontalBlockMask) != 0) {
			flags = 4;
		}
		if ((bit & verticalBlockMask) != 0) {
			flags |= 8;
		}
		return flags;
	}

	/**
	 * Returns the ground y in world pixels under point (x, y), or -1. If the tile at y is not in
	 * the ground set (5104), the tile one pixel lower is tried instead. A type-7 tile makes it
	 * look one tile higher, falling back to the original tile when that one is not ground.
	 */
	public final int findGroundY(int x, int y) {
		int tileX = x >> 4;
		int tileY = y >> 4;
		int tileType = TileMap.getTileType(tileX, tileY);
		int bitMask;
		if (((bitMask = 1 << tileType) & 5104) == 0) {
			tileY = y + 1 >> 4;
			tileType = TileMap.getTileType(tileX, tileY);
			if (((bitMask = 1 << tileType) & 5104) == 0) {
				return -1;
			}
		} else if ((bitMask & 128) != 0) {
			--tileY;
			tileType = TileMap.getTileType(tileX, tileY);
			bitMask = 1 << tileType;
			if ((bitMask & 5104) == 0) {
				++tileY;
				tileType = TileMap.getTileType(tileX, tileY);
				bitMask = 1 << tileType;
			}
		}

		int groundY;
		// Slope tiles give a height that depends on x inside the tile. TileMap.lastTileFlags is
		// read right after this tile's lookup; bit 128 there chooses which way the slope rises and
		// sets result bit 128, otherwise result bit 64.
		if ((bitMask & 4976) != 0) {
			// slope tile: ground height depends on the position inside the tile
			int offsetInTile = x & 15;
			if ((TileMap.lastTileFlags & 128) == 0) {
				offsetInTile = 16 - offsetInTile;
				this.collisionResult |= 64;
			} else {
				this.collisionResult |= 128;
			}

			// Ramps over three tiles: type 5 with offset 9 in tile row 10 gives 176 - (16 + 9) / 3
			// = 168. The next case spreads the ramp over two tiles, and the last rises one pixel
			// per pixel.
			if ((bitMask & 112) != 0) {
				groundY =
						(tileY + 1 << 4)
								- ((6 - tileType << 4) + offsetInTile)
										/ 3;
			} else if ((bitMask & 768) != 0) {
				groundY =
						(tileY + 1 << 4)
								- ((9 - tileType << 4) + offsetInTile)
										/ 2;
				this.collisionResult |= 256;
			} else {
				groundY = (tileY + 1 << 4) - offsetInTile;
			}
		} else {
			// Flat ground: the top edge of the tile.
			groundY = tileY << 4;
		}

		return groundY;
	}

	/**
	 * One move with a 100-pixel downward velocity, so with tile collision on the ground snap in
	 * resolveMovement settles the actor on the floor below. Vertical velocity is set to 0
	 * afterwards.
	 */
	public final void fall() {
		this.velY = 25600;
		this.move();
		this.velY = 0;
	}

	public static void clearHitFlags() {
		hazard = false;
		wallAhead = false;
		wallBehind = false;
		ceilingHit = false;
		onGround = false;
		groundUnderCenter = false;
		groundUnderFront = false;
		groundUnderBack = false;
		floorHit = false;
		rightWallHit = false;
		ledgeAhead = false;
		pitFound = false;
		unusedFlag = false;
		ceilingRight = false;
		wallHit = false;
		flagA = false;
		flagB = false;
		floorHitLeft = false;
		chargeReady = false;
		hitCounterFlag = false;
		ceilingLeft = false;
	}

	// Checks the tiles around the rect and sets the static hit flags.
	public static void scanTiles(short[] rect, int dir) {
		// layerTwoData is row-major by mapWidth; the low 6 bits hold a tile code, and a value of
		// 10 or more in the low 7 bits counts as solid.
		clearHitFlags();

		// A rect whose bottom lies outside the map rows only sets hazard.
		if (rect[3] < TileMap.mapPixelHeight - 1 && rect[3] >= 1) {
			// Keeps the probe row above the rect inside the map.
			if (rect[1] < 1) {
				rect[1] = 1;
			}

			if (rect[0] <= 1) {
				if (dir > 0) {
					wallBehind = true;
				} else {
					wallAhead = true;
				}
			}

			if (rect[2] >= TileMap.mapPixelWidth - 1) {
				if (dir < 0) {
					wallBehind = true;
				} else {
					wallAhead = true;
				}
			}

			int leftTile = rect[0] / 16;
			int rightTile = rect[2] / 16;
			int topTile = rect[1] / 16;
			int bottomTile = rect[3] / 16;
			int midX = (rect[0] + rect[2]) / 32;
			int midY = (rect[1] + rect[3]) / 32;
			int leftProbe = (rect[0] - 1) / 16;
			int rightProbe = (rect[2] + 1) / 16;
			int topProbe = (rect[1] - 1) / 16;
			int bottomProbe = (rect[3] + 1) / 16;
			int frontTile;
			int backTile;
			int frontProbe;
			int backProbe;
			int edgeLimit;
			// Front and back follow dir; edgeLimit picks the last pixel of a tile (15) when facing
			// right or its first pixel (0) when facing left.
			if (dir > 0) {
				frontTile = rightTile;
				backTile = leftTile;
				frontProbe = rightProbe;
				backProbe = leftProbe;
				edgeLimit = 15;
			} else {
				frontTile = leftTile;
				backTile = rightTile;
				frontProbe = leftProbe;
				backProbe = rightProbe;
				edgeLimit = 0;
			}

			int topRow = topTile * TileMap.mapWidth;
			int bottomRow = bottomTile * TileMap.mapWidth;
			int bottomIndex = bottomRow + midX;
			// Code 14 under the centre of the bottom row ends the scan at once, leaving every
			// other flag false.
			if ((TileMap.layerTwoData[bottomIndex] & 63) == 14) {
				hazard = true;
				return;
			}

			int frontIndex = bottomRow + frontTile;
			if ((TileMap.layerTwoData[frontIndex] & 63) == 3
					&& (TileMap.layerTwoData[frontIndex + dir] & 127) >= 10) {
				pitFound = true;
				pitX = frontTile * 16 + edgeLimit << 8;
			}

			// The probe column is one pixel beyond the leading edge. Any solid tile in it sets
			// wallAhead, and one in the bottom row also sets floorHit.
			int probeIndex = topRow + frontProbe;
			int rowY = topTile - 1;
			while (rowY != bottomTile) {
				++rowY;
				if ((TileMap.layerTwoData[probeIndex] & 127) >= 10) {
					wallAhead = true;
					if (rowY == bottomTile) {
						floorHit = true;
					}
				}
				probeIndex += TileMap.mapWidth;
			}

			// Only the rows from the top down to the middle are checked for codes 11 and 16 that
			// have non-solid space above them.
			int scanIndex = topRow + frontProbe;
			int scanY = topTile - 1;
			while (scanY != midY) {
				++scanY;
				byte tile = TileMap.layerTwoData[scanIndex];
				if ((tile & 63) == 11) {
					if ((TileMap.layerTwoData[scanIndex - TileMap.mapWidth] & 127) < 10) {
						ledgeAhead = true;
						exitX = frontTile * 16 + edgeLimit << 8;
						exitY = scanY * 16 - 1 << 8;
					}
				} else if ((tile & 63) == 16
						&& (TileMap.layerTwoData[scanIndex - TileMap.mapWidth] & 127) < 10) {
					exitX = frontTile * 16 + edgeLimit << 8;
					exitY = scanY * 16 - 1 << 8;
				}
				scanIndex += TileMap.mapWidth;
			}

			// Sweeps the bottom row from front to back, or the row below when the pixel under the
			// rect falls into the next tile row.
			int sweepIndex = bottomRow + frontTile;
			if (bottomProbe > bottomTile) {
				sweepIndex += TileMap.mapWidth;
			}

			// Starts one past the front column because the counter steps back before each read.
			int sweepX = frontTile + dir;
			while (sweepX != backTile) {
				sweepX -= dir;
				byte tile = TileMap.layerTwoData[sweepIndex];
				if ((tile & 63) == 11) {
					rightWallHit = true;
					hitDir = (TileMap.layerTwoData[sweepIndex + dir] & 63) < 10 ? -dir : dir;
					hitY = bottomProbe * 16 - 1 << 8;
					hitX = sweepX * 16 + (hitDir > 0 ? -1 : 16) << 8;
				}

				if ((tile & 63) == 2) {
					wallHit = true;
					exitX = sweepX * 16 + 8 << 8;
					exitY = bottomTile * 16 + 16 - 1 << 8;
				}

				if ((tile & 127) >= 10 || isSolidTile(tile)) {
					onGround = true;
					if (sweepX == frontTile) {
						groundUnderFront = true;
					}
					if (sweepX == backTile) {
						groundUnderBack = true;
					}
					if (sweepX == midX) {
						groundUnderCenter = true;
					}
					if ((tile & 63) == 14) {
						hazard = true;
					}
				}

				sweepIndex -= dir;
			}

			int backIndex = topRow + backProbe;
			int backY = topTile - 1;
			while (backY != bottomTile) {
				++backY;
				if ((TileMap.layerTwoData[backIndex] & 127) >= 10) {
					wallBehind = true;
				}
				backIndex += TileMap.mapWidth;
			}

			// Leaves fullY equal to bottomTile.
			int fullY = topTile - 1;
			while (fullY != bottomTile) {
				++fullY;
			}

			// Sweeps the top row for code 2, and the row above (when the pixel over the rect is in
			// another tile row) for solid tiles that set ceilingHit.
			int upperIndex = topRow + frontTile;
			int lowerIndex = topRow + frontTile;
			if (topProbe < topTile) {
				upperIndex -= TileMap.mapWidth;
			}

			int cornerX = frontTile + dir;
			while (cornerX != backTile) {
				cornerX -= dir;
				byte upper = TileMap.layerTwoData[upperIndex];
				byte lower = TileMap.layerTwoData[lowerIndex];
				if ((lower & 63) == 2) {
					ceilingRight = true;
					exitX = cornerX * 16 + 8 << 8;
					exitY = (fullY + 1) * 16 - 1 << 8;
				}

				if ((upper & 127) >= 10) {
					ceilingHit = true;
				}

				upperIndex -= dir;
				lowerIndex -= dir;
			}

			// After the sweep, upperIndex + dir is the upper tile over the back column; a solid
			// tile there together with a ceiling cancels ledgeAhead.
			if (ceilingHit && ledgeAhead && (TileMap.layerTwoData[upperIndex + dir] & 127) >= 10) {
				ledgeAhead = false;
			}
			return;
		}
		hazard = true;
	}

	/**
	 * Tile codes 4 to 9 in the low 6 bits also count as ground in the bottom-row sweep.
	 */
	private static boolean isSolidTile(int tileBits) {
		if ((tileBits & 63) >= 4
				&& (tileBits & 63) <= 9) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the fixed-point x at which this actor's edge ownIndex would line up with the other
	 * actor's edge otherIndex. With other at 100 pixels, its edge at +8 and this actor's edge at
	 * -6, the result is 114 pixels, which puts this actor's edge at 108.
	 */
	public final int anchorPointX(short ownIndex, Actor other, short otherIndex) {
		return other.posX + (other.hitBox[otherIndex] - this.hitBox[ownIndex] << 8);
	}

	/**
	 * Front (8) or back (9) edges are chosen for each actor from isBehind; the result is a
	 * position, not a distance.
	 */
	public final int anchorDistance(Actor other) {
		return this.anchorPointX(
				this.isBehind(other) ? (short) 8 : (short) 9,
				other,
				other.isBehind(this) ? (short) 8 : (short) 9);
	}

	/**
	 * rect is given relative to point (x, y) in fixed point and is tested against this actor's
	 * body, with every limit widened by margin. A rect of zero width never overlaps.
	 */
	public final boolean overlapsBox(int x, int y, short[] rect, int margin) {
		if (rect[0] == rect[2]) {
			return false;
		} else {
			this.getRectRaw(1, Actor.tempRect);
			short[] box = Actor.tempRect;
			int dx = x - this.posX >> 8;
			int dy = y - this.posY >> 8;
			if (dx + rect[0] > box[2] + margin || dy + rect[1] > box[3] + margin) {
				return false;
			}
			if (dx + rect[2] >= box[0] - margin && dy + rect[3] >= box[1] - margin) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the first active actor of class classIdx (or any class for -1) with class flag 4 and
	 * the spawned-state mask, lying on the side given by the sign of x, whose body meets this
	 * actor's body stretched x pixels toward that side.
	 */
	public final Actor findActorAt(int x, int classIdx) {
		for (int i = GameState.activeHead; i >= 0; i = GameState.nextLinks[i]) {
			Actor other;
			if (!(other = GameState.actorPool[i]).hasFlag(-2147483616)
					&& other.hasClassFlag(4)
					&& other != this
					&& (x ^ other.posX - this.posX) >= 0
					&& other.hasFlag(-2147483640)
					&& (other.classId == classIdx || classIdx == -1)) {
				this.getRect(1, Actor.tempRect);
				other.getRect(1, Actor.otherRect);
				if (x > 0) {
					Actor.tempRect[2] += x;
				} else {
					Actor.tempRect[0] += x;
				}
				if (DrawUtil.intersects(Actor.tempRect, Actor.otherRect)) {
					return other;
				}
			}
		}

		return null;
	}

	/**
	 * dx is mirrored when spawning to the left; both offsets are fixed point.
	 */
	public final Actor spawnNearby(int newClassId, int newActionId, boolean left, int dx, int dy) {
		return Actor.spawn(newClassId, newActionId, this.posX + (left ? -dx : dx), this.posY + dy, left);
	}

	/**
	 * Takes a pooled actor with no record (-1) and sets it up at a fixed-point position. Facing is
	 * set before reset so that loadAnimation mirrors the action's velocity, and a negative class
	 * means no animation at all.
	 */
	public static Actor spawn(int newClassId, int newActionId, int newX, int newY, boolean left) {
		Actor actor = GameState.activateActor(-1, true);
		actor.posX = newX;
		actor.posY = newY;
		actor.classId = newClassId;
		actor.actionId = newActionId;
		actor.linkIndex = -1;
		actor.animationId = newClassId < 0 ? -1 : (int) GameState.entryTriggers[actor.classId];
		actor.setFacing(left ? -1 : 1);
		actor.reset();
		if (newActionId != -1) {
			actor.startAction(newActionId);
		}

		actor.addFlags(-2147483640);
		return actor;
	}

	/**
	 * Nearest actor matching the class or the class-flag mask, by approximate pixel distance. A
	 * positive dirX keeps only candidates strictly to the right, a negative one only strictly to
	 * the left, and 0 keeps both sides; dirY works the same vertically. maxDist 0 or less means no
	 * limit, and ties keep the earlier list entry.
	 */
	public final Actor findNearest(
			int classIdx, int classMask, int maxDist, int dirX, int dirY) {
		Actor nearest = null;
		int bestDist = maxDist > 0 ? maxDist : Integer.MAX_VALUE;
		int minX = 0;
		int maxX = 0;
		int minY = 0;
		int maxY = 0;
		if (dirX >= 0) {
			maxX = Integer.MAX_VALUE;
		}

		if (dirX <= 0) {
			minX = Integer.MIN_VALUE;
		}

		if (dirY >= 0) {
			maxY = Integer.MAX_VALUE;
		}

		if (dirY <= 0) {
			minY = Integer.MIN_VALUE;
		}

		for (int idx = GameState.activeHead; idx >= 0; idx = GameState.nextLinks[idx]) {
			Actor candidate;
			if ((candidate = GameState.actorPool[idx]).classId == classIdx
					|| (classMask & GameState.entryFlags[candidate.classId]) != 0) {
				int dx = candidate.posX - this.posX;
				int dy = candidate.posY - this.posY;
				int dist;
				if (dx > minX
						&& dx < maxX
						&& dy > minY
						&& dy < maxY
						&& (dist = DrawUtil.approxMagnitude(dx >> 8, dy >> 8)) < bestDist) {
					nearest = candidate;
					bestDist = dist;
				}
			}
		}

		return nearest;
	}

	/**
	 * Pushes this actor out of the other actor's body, with positions compared in pixels relative
	 * to the other's origin. Vertical overlap counts one pixel below the other's top as touching.
	 * A fall is stopped only if the overlap could have come from this step's velY; the actor is
	 * then lifted one pixel clear and all motion stops.
	 */
	public final boolean collideWith(Actor other) {
		if (other == null) {
			return false;
		}
		this.blockedLeft = -1;
		this.blockedRight = -1;
		this.hitCeiling = -1;
		this.landed = -1;
		int dx = this.posX - other.posX >> 8;
		int dy = this.posY - other.posY >> 8;
		other.getRectRaw(1, Actor.tempRect);
		short[] box = Actor.tempRect;
		if (dx + this.hitBox[0] > box[2] || dx + this.hitBox[2] < box[0]) {
			return false;
		}
		if (dy + this.hitBox[1] > box[3] || dy + this.hitBox[3] + 1 < box[1]) {
			return false;
		}

		if (this.velY > 0) {
			int amount;
			if (dy + this.hitBox[3] >= box[1]
					&& (amount = dy + this.hitBox[3] - box[1] << 8) <= this.velY) {
				this.posY -= amount;
				this.posY -= 256;
				this.landed = 10;
				this.carryX = 0;
				this.velX = 0;
				this.carryY = 0;
				this.velY = 0;
				this.accelY = 0;
				return true;
			}
		} else if (this.velY < 0) {
			int amount;
			if (dy + this.hitBox[1] <= box[3]
					&& (amount = dy + this.hitBox[1] - box[3] << 8) >= this.velY) {
				this.posY -= amount;
				this.posY += 256;
				this.hitCeiling = 10;
				return true;
			}
		} else {
			if (dy + this.hitBox[3] + 1 == box[1]) {
				this.landed = 10;
				return true;
			}
			if (dy + this.hitBox[1] == box[3]) {
				this.hitCeiling = 10;
				return true;
			}
		}

		// When no vertical case applied, the side to push out of comes from the box edges, or from
		// facing if the body is inside both edges. The push leaves a one-pixel gap and stops
		// horizontal motion.
		if (dx + this.hitBox[0] < box[0]) {
			if (dx > box[2]) {
				this.blockedLeft = 10;
			} else {
				this.blockedRight = 10;
			}
		} else if (dx + this.hitBox[2] > box[2]) {
			if (dx >= box[0]) {
				this.blockedLeft = 10;
			} else {
				this.blockedRight = 10;
			}
		} else if (this.hasFlag(-2147483647)) {
			this.blockedLeft = 10;
		} else {
			this.blockedRight = 10;
		}

		if (this.blockedLeft == 10) {
			if (this.blockedRight <= 10) {
				this.posX -= dx + this.hitBox[0] - box[2] << 8;
				this.posX += 256;
				this.carryX = 0;
				this.velX = 0;
			}
		} else if (this.blockedRight == 10 && this.blockedLeft <= 10) {
			this.posX -= dx + this.hitBox[2] - box[0] << 8;
			this.posX -= 256;
			this.carryX = 0;
			this.velX = 0;
		}
		return true;
	}

	/**
	 * Unlike collideWith, the vertical cases rely on collisionFlags set by other code rather than
	 * on overlap. Bit 2 while falling puts the origin on the other's top; bit 1 while rising
	 * bounces velY back. It returns true even when no case applied.
	 */
	public final boolean collideWithPlatform(Actor other) {
		if (other == null) {
			return false;
		}
		this.blockedLeft = -1;
		this.blockedRight = -1;
		this.hitCeiling = -1;
		this.landed = -1;
		int dy = this.posY - other.posY >> 8;
		other.getRectRaw(1, Actor.tempRect);
		short[] box = Actor.tempRect;
		if (this.velY > 0) {
			if ((this.collisionFlags & 2) != 0) {
				this.collisionFlags &= -3;
				this.posY = other.posY + (box[1] << 8);
				this.landed = 10;
				this.carryX = 0;
				this.velX = 0;
				this.carryY = 0;
				this.velY = 0;
				this.accelY = 0;
				return true;
			}
		} else if (this.velY < 0) {
			if ((this.collisionFlags & 1) != 0) {
				this.posY = other.posY + (box[3] << 8);
				this.landed = 10;
				this.velY = -this.velY;
				this.carryY = this.velY;
				this.hitCeiling = 10;
				return true;
			}
		} else {
			if (dy + this.hitBox[3] == box[1]) {
				this.landed = 10;
				return true;
			}
			if (dy + this.hitBox[1] == box[3]) {
				this.hitCeiling = 10;
				return true;
			}
		}

		// Bits 4 and 8 choose the blocked side relative to facing; each bit is consumed once used.
		if ((this.collisionFlags & 4) != 0) {
			this.collisionFlags &= -5;
			if (this.hasFlag(-2147483647)) {
				this.blockedLeft = 10;
			} else {
				this.blockedRight = 10;
			}
		} else if ((this.collisionFlags & 8) != 0) {
			this.collisionFlags &= -9;
			if (!this.hasFlag(-2147483647)) {
				this.blockedLeft = 10;
			} else {
				this.blockedRight = 10;
			}
		}

		if (this.blockedLeft == 10) {
			this.posX = other.posX + (other.hitBox[2] - this.hitBox[0] << 8);
			this.posX += 256;
			this.carryX = 0;
			this.velX = 0;
		} else if (this.blockedRight == 10) {
			this.posX = other.posX + (other.hitBox[0] - this.hitBox[2] << 8);
			this.posX -= 256;
			this.carryX = 0;
			this.velX = 0;
		}

		return true;
	}

	/**
	 * Counts calls and returns true on every frames-th one, then starts again: with 3 the results
	 * are false, false, true, false, false, true.
	 */
	public final boolean tickWait(int frames) {
		if (this.waitTicks < 0) {
			this.waitTicks = 0;
		}

		if (++this.waitTicks < frames) {
			return false;
		}
		this.waitTicks = 0;
		return true;
	}

	/**
	 * If the record idx has no pool slot, an actor is obtained for it. Its stored rect grows to
	 * include this actor's stored rect, and its tile mask is recomputed from the union. The pool
	 * entry is then returned through actorSlot.
	 */
	public final Actor getLinked(int idx) {
		if (GameState.actorSlot[idx] < 0) {
			Actor linked = GameState.obtainActor(idx);
			Actor.readRect(idx, Actor.tempRect);
			Actor.readRect(this.index, Actor.otherRect);
			DrawUtil.unionRect(Actor.tempRect, Actor.otherRect);
			linked.setHitBoxData(Actor.tempRect);
			GameState.actorMasks[linked.index] = GameState.computeTileMask(Actor.tempRect);
		}

		return GameState.actorPool[GameState.actorSlot[idx]];
	}

	/**
	 * Like getLinked, but activates the actor with the given facing and resets it, and returns
	 * null when activation fails.
	 */
	public final Actor linkOrCreate(int idx, boolean left) {
		Actor linked;
		if (GameState.actorSlot[idx] < 0) {
			if ((linked = GameState.activateActor(idx, left)) == null) {
				return null;
			}
			linked.reset();
			Actor.readRect(idx, Actor.tempRect);
			Actor.readRect(this.index, Actor.otherRect);
			DrawUtil.unionRect(Actor.tempRect, Actor.otherRect);
			linked.setHitBoxData(Actor.tempRect);
			GameState.actorMasks[linked.index] = GameState.computeTileMask(Actor.tempRect);
		}

		linked = GameState.actorPool[GameState.actorSlot[idx]];
		return linked;
	}

	public final void setHitBoxData(short[] rect) {
		this.setDataValue((short) 10, rect[0]);
		this.setDataValue((short) 11, rect[1]);
		this.setDataValue((short) 12, rect[2]);
		this.setDataValue((short) 13, rect[3]);
	}

	/**
	 * Timer units per animation step: 3 normally and 1 when slowed. speedMode 1 slows everyone, 2
	 * slows all classes but 0, and 0 slows class 0 only. Everyone else is slowed only by
	 * halfSpeed.
	 */
	public final int getMoveSpeed() {
		if (GameState.speedMode == 1) {
			return 1;
		}
		if (GameState.speedMode == 2) {
			if (this.classId != 0) {
				return 1;
			}
		} else if (GameState.speedMode == 0) {
			if (this.classId == 0) {
				return 1;
			}
		}

		if (GameState.halfSpeed) {
			return 1;
		} else {
			return 3;
		}
	}

	public final void updatePlatform() {
		if (this.collider != null) {
			if (this.collideWith(this.collider)) {
				if (this.hitCeiling == 10) {
					ceilingHit = true;
				}

				if (this.landed == 10) {
					onGround = true;
				}
			}
		}
	}

	/**
	 * Thirds the value while halfSpeed is on, matching the 3-to-1 ratio of getMoveSpeed; division
	 * truncates toward zero, so -5 gives -1.
	 */
	public static int scaleSpeed(int value) {
		if (GameState.halfSpeed) {
			return value / 3;
		} else {
			return value;
		}
	}

	/**
	 * Samples the segment in pixel coordinates at twice as many steps as the longer axis spans
	 * tiles, at least 1. The end point is tested and the start is not. A 64-pixel horizontal line
	 * gives 8 steps of 8 pixels, and any tile type of 10 or more blocks.
	 */
	public static boolean hasClearLine(int x1, int y1, int x2, int y2) {
		int width = x2 - x1;
		int height = y2 - y1;
		int stepCount;
		int raw;
		if ((raw = Math.max(Math.abs(width / 16), Math.abs(height / 16)) << 1) < 1) {
			stepCount = 1;
		} else {
			stepCount = raw;
		}

		int stepX = (width << 8) / stepCount;
		int stepY = (height << 8) / stepCount;
		int px = x1 << 8;
		int py = y1 << 8;
		for (int i = 0; i < stepCount; i++) {
			px += stepX;
			py += stepY;
			if (TileMap.getTileType((px >> 8) / 16, (py >> 8) / 16) >= 10) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Switches action while keeping the chosen hit-box point fixed in the world. If the bottom
	 * offset (index 3) is 20 before and 30 after, posY gains 20 and loses 30, so the origin rises
	 * 10 pixels and the bottom stays put.
	 */
	public final void moveBy(int action, int xIndex, int yIndex) {
		if (xIndex != -1) {
			this.posX += this.hitBox[xIndex] << 8;
		}

		if (yIndex != -1) {
			this.posY += this.hitBox[yIndex] << 8;
		}

		this.startAction(action);
		if (xIndex != -1) {
			this.posX -= this.hitBox[xIndex] << 8;
		}

		if (yIndex != -1) {
			this.posY -= this.hitBox[yIndex] << 8;
		}
	}

	/**
	 * Runs scripts only for a linked actor that is not already running one. The mode-change stats
	 * are then cleared so each change is seen by one script pass. Returns true when a script
	 * started.
	 */
	public final boolean releaseLink() {
		if (this.linkIndex > -1 && !this.scriptRunning) {
			GameState.runScripts(this);
			this.clearModeChange();
			if (this.scriptRunning) {
				return true;
			}
		}

		return false;
	}

	public final void triggerHit(
			int unusedA, int unusedB, int unusedC, boolean countHit) {
		this.changeAction(101);
		if (countHit) {
			hitCounter++;
		}
	}

	public abstract byte[][] getFrames();

	/**
	 * Aims the camera from the combined request: (low byte - 8) * 20 pixels above the actor and
	 * (second byte - 8) * 15 pixels beside it. A second byte of 6 gives -30, so the target lies 30
	 * pixels right of the actor. That offset is mirrored when facing left, unless pendingFlags
	 * supplied it.
	 */
	public void updateCameraTarget() {
		if (Actor.sharedSprite != null) {
			return;
		}
		if (this instanceof Hero) {
			return;
		}
		if (!this.hasFlag(1073742848)) {
			return;
		}
		// high byte from pendingFlags, each low byte from pendingFlags if set, else from fallbackFlags
		int combined =
				(this.pendingFlags & -16777216)
						| ((this.pendingFlags & 255) != 0
								? this.pendingFlags
								: this.fallbackFlags)
								& 255
						| ((this.pendingFlags & 0xFF00) != 0
								? this.pendingFlags
								: this.fallbackFlags)
								& 0xFF00;
		int targetY = (this.posY >> 8) - ((combined & 255) - 8) * 20;
		int offsetX = ((combined & 0xFF00) - 2048 >> 8) * 15;
		if (this.facingSign() == -1
				&& (this.pendingFlags & 0xFF00) == 0) {
			offsetX = -offsetX;
		}

		int targetX = (this.posX >> 8) - offsetX;
		GameState.setCameraTarget(targetX, targetY);
		// With none of control bits 24, 25 and 27 set, the request is used once and cleared; with
		// any of them it stays and the actor is clamped to the bounds.
		if ((combined & 16777216) == 0 && (combined & 134217728) == 0) {
			if ((combined & 33554432) == 0) {
				this.pendingFlags = 0;
			}
		}

		if ((combined & 16777216) != 0) {
			this.clampToBounds();
		} else if ((combined & 134217728) != 0) {
			this.clampToBounds();
		} else if ((combined & 33554432) != 0) {
			this.clampToBounds();
		}
	}

	/**
	 * Damage is the frame's nibble 3 plus this actor's stats[1] minus the target's stats[2]; a
	 * negative result becomes 1, while 0 stays 0. For example 3 + 5 - 10 = -2 gives 1. A nibble
	 * value of 15 doubles it, and so does the target's mask.
	 */
	public final void computeDamage(Actor other) {
		SpriteData sprite;
		int damage;
		if ((damage =
						(byte) (sprite = SpriteData.templates[this.animationId])
										.getNibble3(this.actionId, this.frameIndex)
								+ this.stats[1]
								- other.stats[2])
				< 0) {
			damage = 1;
		}

		if ((byte) sprite.getNibble3(this.actionId, this.frameIndex) == 15) {
			damage *= 2;
		}

		if (other.hasFlag(1073743872)) {
			damage *= 2;
		}

		// Both actors get the same hit data; the target's current frame is lengthened by [3] and
		// it turns to face the attacker.
		this.attackData[0] = other.attackData[0] = (short) damage;
		this.attackData[1] = other.attackData[1] =
				(short) (byte) sprite.getNibble0(this.actionId, this.frameIndex);
		this.attackData[2] = other.attackData[2] =
				(short) (byte) sprite.getNibble2(this.actionId, this.frameIndex);
		this.attackData[3] = other.attackData[3] =
				(short) (byte) sprite.getNibble1(this.actionId, this.frameIndex);
		other.frameOffset = (byte) this.attackData[3];
		other.faceToward(this);
	}

	/**
	 * True only while the frame timer is zero on a frame that the template marks.
	 */
	public final boolean isFrameReady() {
		if (this.animationId == -1) {
			return false;
		}
		SpriteData sprite;
		if ((sprite = SpriteData.templates[this.animationId])
						.hasFlag(this.actionId, this.frameIndex)
				&& this.frameTimer == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Consumes a pending hit once: starts the reaction action, applies the damage, lengthens the
	 * frame and sets knockback.
	 */
	public final void applyAttackData() {
		if (this.hasFlag(1082130432)) {
			this.clearFlags(1082130432);
			this.actionId = this.attackData[1];
			this.startAction(this.actionId);
			this.strike(this.attackData[0]);
			this.frameOffset = (byte) this.attackData[3];
			this.setKnockbackSpeed();
		}
	}

	/**
	 * On a marked frame whose nibble 3 ends in digit 1, nibble 2 gives a push in pixels along the
	 * facing, reversed when the tens digit is 1. The push is stored as impulseX, which the next
	 * resolveMovement consumes.
	 */
	public final void applyLunge() {
		if (!this.isFrameReady()) {
			return;
		}
		SpriteData sprite;
		int type;
		if ((type = (sprite = SpriteData.templates[this.animationId]).getNibble3(this.actionId, this.frameIndex))
						% 10
				== 1) {
			int speed;
			if (type / 10 == 1) {
				speed =
						sprite.getNibble2(this.actionId, this.frameIndex)
								* -1
								* this.facingSign();
			} else {
				speed = sprite.getNibble2(this.actionId, this.frameIndex) * this.facingSign();
			}

			this.impulseX = speed << 8;
		}
	}

	public final void resetAttack() {
		this.frameOffset = (byte) this.attackData[3];
		this.setKnockbackSpeed();
	}

	/**
	 * Multiplication happens before the shift: facing -1 with speed 3 gives -768.
	 */
	public final void setKnockbackSpeed() {
		this.impulseX = this.facingSign() * this.attackData[2] << 8;
	}

	/**
	 * Returns true while moving right and still short of startX + dist, or moving left and still
	 * short of startX - dist; it returns false when velX is 0.
	 */
	public final boolean isPastBoundary(int dist) {
		if (this.velX <= 0 || this.posX >= this.startX + (dist << 8)) {
			if (this.velX >= 0 || this.posX <= this.startX - (dist << 8)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the slot index used, or -1 when all 20 slots are taken.
	 */
	public final int addEffect(
			short type, short subtype, int x, int y, int dx, int dy, boolean mirrored, byte layer) {
		for (int i = 0; i < this.effectList.length; i++) {
			if (this.effectList[i] == null) {
				this.effectList[i] = new Effect(type, subtype, x, y, dx, dy, mirrored, layer);
				return i;
			}
		}

		return -1;
	}

	public final void removeEffect(int index) {
		if (this.effectList[index] != null) {
			this.effectList[index] = null;
		}
	}

	/**
	 * An effect whose draw returns true is removed right after being drawn.
	 */
	public final void drawEffects(Graphics graphics, int x, int y, boolean flag) {
		for (int i = 0; i < this.effectList.length; i++) {
			if (this.effectList[i] != null && this.effectList[i].draw(graphics, x, y, flag)) {
				this.removeEffect(i);
			}
		}
	}

	/**
	 * Without text the negated value is shown, so 7 becomes "-7".
	 */
	public final void addMessage(int value, String text, byte kind) {
		if (text == null) {
			text = String.valueOf(-value);
		}

		this.textLog.addElement(new String[] {text, String.valueOf(0), String.valueOf(kind)});
	}

	/**
	 * Keeps stats[6] within 0 to stats[7] and stats[4] within 0 to stats[5].
	 */
	public final void clampStats() {
		if (this.stats[6] < 0) {
			this.stats[6] = 0;
		} else if (this.stats[6] > this.stats[7]) {
			this.stats[6] = this.stats[7];
		}

		if (this.stats[4] < 0) {
			this.stats[4] = 0;
		} else if (this.stats[4] > this.stats[5]) {
			this.stats[4] = this.stats[5];
		}
	}

	public final void updateSupport() {
		if (this.support != null) {
			if (this.collideWithPlatform(this.support)) {
				if (this.hitCeiling == 10) {
					ceilingHit = true;
				}

				if (this.landed == 10) {
					onGround = true;
				}
			}
		}
	}

	/**
	 * stats[30] holds the current mode and stats[31] the previous one; clearModeChange sets both
	 * to -1.
	 */
	public final void recordModeChange(short previous, short current) {
		this.stats[30] = current;
		this.stats[31] = previous;
	}

	public final void clearModeChange() {
		this.stats[30] = -1;
		this.stats[31] = -1;
	}

	public final void setGroup(int group) {
		if (this.groupId != group) {
			this.groupId = group;
		}
	}

	public final void drawGroup(Graphics graphics, int x, int y) {
		if (this.groupId != -1) {
			GameState.drawPublicFrame(graphics, this.groupId, x, y);
		}
	}
}
