/*
 * Runs the player character frame by frame. update() either moves the hero freely in mode 100 or
 * calls updateState. updateState moves the hero, resolves overlap with other actors, handles a
 * pending hit, ticks the combo window, regenerates health every 43 frames or so, and then hands
 * control to one handler chosen by moveMode. Those handlers read KeyInput and the collision
 * results inherited from Actor, and they switch state with changeAction and animation with
 * startAction or moveBy. A separate pendulum model built from angle, velocity and accel places the
 * hero on a swing around baseX/baseY. Stats sit in a 32-entry short array filled from LevelTable,
 * and worn equipment adds or removes its bonuses in that array.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Hero
  extends Actor
{
  /**
   * These are the candidates used by findTargetKind, and by attackNearby when attackMode is 0.
   * update() sets both to null after updateState, so a value only counts if it is assigned again
   * before the next update.
   */
  public CombatUnit frontTarget;
  public CombatUnit backTarget;
  /**
   * This field is static, so it halts every Hero. updateState still advances frameCounter, but
   * then returns before movement, combat and the state handlers.
   */
  public static boolean paused;
  /**
   * Handle passed to removeEffect when a scanning hit lands and when checkDeath processes a
   * pending hit.
   */
  public int effectIndex = 0;
  /**
   * Only read in the 0x2000000 zone branch of updateCameraTarget. When true, that branch calls
   * clampToBounds after applying the horizontal limits.
   */
  public static boolean clampInZone = false;
  /**
   * Static frame tally. updateState raises it on every call, paused ones included, and calls
   * regenHealth and resets it once it passes 42.
   */
  public static int frameCounter = 0;
  /**
   * When this is 0, attackNearby tests a single target, either frontTarget or backTarget as chosen
   * by flag -2147483647. Any other value makes it scan the whole active actor list.
   */
  public static int attackMode = 1;
  /**
   * Checked by updateExit on screen 18. True switches to screen 8. False puts the hero back at
   * savedX and savedY and stops the run.
   */
  public boolean canExit;
  public int savedX;
  public int savedY;
  /**
   * Cleared at the end of every updateState, like inWarp and pendingSpecial. checkWarp and
   * updateLadder therefore react only when it has been raised again since the previous frame.
   */
  public boolean climbing;
  /**
   * Ladder extent in whole units: it is compared with posY >> 8 and with body rectangle edges.
   * checkWarp and updateLadder snap posY to one end after shifting it left by 8.
   */
  public int ladderTop;
  public int ladderBottom;
  /**
   * ladderX is a fixed-point X that is used as it is. ladderIndex is passed to setFacing, so it
   * holds a facing sign.
   */
  public int ladderX;
  public int ladderIndex;
  public boolean inWarp;
  /**
   * Selects the branch in checkWarp: 0 leads to mode 19, 1 to mode 18, 2 to mode 20 and 3 to mode
   * 30. updateHop also drops out of mode 20 when this is 4.
   */
  public int warpType;
  public int warpX;
  public int warpY;
  public int warpArg;
  /**
   * Fixed-point limits. minX and maxX clamp posX in checkWarp and updateSlide, and minY is a floor
   * for posY on warp type 1. maxY is instead compared against ropeLength in updateWarp.
   */
  public int minX;
  public int maxX;
  public int minY;
  public int maxY;
  /**
   * Gates the rope length keys in updateWarp. Without it the hero can swing but not shorten or
   * lengthen the rope.
   */
  public boolean onRope;
  /**
   * Pendulum radius in whole units. It is shifted left by 8 before being handed to the sine and
   * cosine helpers.
   */
  public int ropeLength;
  /**
   * Signed change of angle per step. updatePhysics adds accel to it, limits it to maxSpeed and
   * then adds it to angle.
   */
  public int velocity;
  public int accel = 2;
  /**
   * Pivot of the pendulum in fixed point. updateWarp places the hero at this point plus the
   * rotated rope offset on every frame.
   */
  public int baseX;
  public int baseY;
  /**
   * Swing angle, kept within 0..128 by updatePhysics. changeAction(24) sets it to 64 while placing
   * the hero straight below the pivot, and 64 is also where updatePhysics ends a half swing.
   */
  public int angle;
  public boolean pendingSpecial;
  /**
   * True while the pendulum is still. updatePhysics does nothing until a push in updateWarp clears
   * it.
   */
  public boolean atRest = true;
  /**
   * These allow one push per half swing in each direction. A push clears its own flag, and
   * updatePhysics sets both again when the swing reverses or stops.
   */
  public boolean canPushLeft;
  public boolean canPushRight;
  public boolean movingLeft;
  public boolean turning;
  /**
   * Cap on the magnitude of velocity. A step that would reach 16 is cut back to 15.
   */
  public int maxSpeed = 15;
  public int swingAccel = 2;
  /**
   * Number of ticks passed to tickWait in updateIdle before the second idle animation may start.
   */
  public int idleDelay = 60;
  /**
   * Combo window. resetCombo and every scanning hit set it to 15, and tickCombo counts it down
   * unless holdingCharge is set.
   */
  public int attackTimer;
  /**
   * Key masks per combo step, read as keyMasks[0][comboStep]. Every step in the single row asks
   * for 16384, which is the key handleFight treats as the attack key.
   */
  public static final int[][] keyMasks = new int[][] { { 16384, 16384, 16384 } };
  /**
   * Actions started by checkKeyIndex, indexed by pendingCombo and comboStep. Each row has three
   * steps, after which comboStep wraps to 0.
   */
  public static final int[][] comboActions = new int[][] { { 37, 38, 39 }, { 37, 38, 39 } };
  public static final int keyMaskCount = keyMasks.length;
  /**
   * Static, so combo progress is shared by every Hero. It stays within 0..2 because checkKeyIndex
   * wraps it at the row length.
   */
  public static byte comboStep;
  /**
   * -1 means no step is queued. tickCombo sets it to 0 when the step's key is pressed inside the
   * window, and checkKeyIndex consumes it.
   */
  public static int pendingCombo = -1;
  /**
   * Set when key 16 is pressed in handleFight, and while it is true tickCombo stops counting
   * attackTimer down. checkDeath and the end of a down action clear it.
   */
  public static boolean holdingCharge = false;
  /**
   * Both tables map String.valueOf(item id) to one ItemData whose values[2] holds the stack count.
   * The tables are separate, but they share the 5000 item limit in addEquip and addBagItem.
   */
  public Hashtable equipItems = new Hashtable<Object, Object>();
  public Hashtable bagItems = new Hashtable<Object, Object>();
  /**
   * One entry per LevelTable.skillTable row, in the same order. values[2] of each entry is the
   * learned level, with 0 meaning not learned.
   */
  public ItemData[] skillItems;

  /**
   * Builds a fresh hero of the kind held in extraIndex. It clears both item tables, creates a
   * zeroed stats array and marks slots 20..24 empty with -1. It then applies the starting level
   * with its stat curve, wears the starting gear, grants the starting bag items and learns the
   * skills allowed at that level. Every other stats access relies on the array created here, so
   * this must run before the hero is used.
   */
  public final void initHeroStats() {
    this.equipItems = new Hashtable<Object, Object>();
    this.bagItems = new Hashtable<Object, Object>();
    int heroType = this.extraIndex;
    // Index roles visible in this class: 4 is current health and 5 its maximum, 6 and 7 are a
    // spendable pool and its cap, and 3 is critical chance in percent. 11 is experience needed, 12
    // money, 14 experience, 19 level, 25 the level cap, and 20..24 hold worn item ids.
    this.stats = new short[32];
    this.stats[12] = 0;
    this.stats[14] = 0;
    this.stats[20] = -1;
    this.stats[21] = -1;
    this.stats[22] = -1;
    this.stats[23] = -1;
    this.stats[24] = -1;
    this.stats[27] = LevelTable.levelStats[heroType][0];
    // The starting level goes into both 19 and 26. setLevel with initial true adds the full curve
    // value rather than a difference, which suits a fresh array that starts at zero.
    this.stats[19] = this.stats[26] = LevelTable.levelStats[heroType][1];
    this.stats[25] = LevelTable.levelStats[heroType][2];
    setLevel(this.stats[26], true);

    // Each of the five startEquips columns is optional, and -1 skips it. addEquip stores the item,
    // then putOnItem wears it, which needs the level set above to pass its level check.
    if (LevelTable.startEquips[heroType][0] != -1) {
      ItemData itemData; if ((itemData = ItemData.create((short)0, LevelTable.startEquips[heroType][0])) != null) {
        addEquip(itemData);
        putOnItem(itemData);
      }
    }
    if (LevelTable.startEquips[heroType][1] != -1) {
      ItemData itemData; if ((itemData = ItemData.create((short)0, LevelTable.startEquips[heroType][1])) != null) {
        addEquip(itemData);
        putOnItem(itemData);
      }
    }
    if (LevelTable.startEquips[heroType][2] != -1) {
      ItemData itemData; if ((itemData = ItemData.create((short)0, LevelTable.startEquips[heroType][2])) != null) {
        addEquip(itemData);
        putOnItem(itemData);
      }
    }
    if (LevelTable.startEquips[heroType][3] != -1) {
      ItemData itemData; if ((itemData = ItemData.create((short)0, LevelTable.startEquips[heroType][3])) != null) {
        addEquip(itemData);
        putOnItem(itemData);
      }
    }
    if (LevelTable.startEquips[heroType][4] != -1) {
      ItemData itemData; if ((itemData = ItemData.create((short)0, LevelTable.startEquips[heroType][4])) != null) {
        addEquip(itemData);
        putOnItem(itemData);
      }
    }

    // pairs of (item id, count)
    for (int j = 0; j < (LevelTable.startItemGrants[heroType]).length; j += 2) {
      // One ItemData is created per pair and handed to addBagItem count times. Only the first call
      // stores it; later calls rely on ItemData.sameItem matching the stored object and raise its
      // stack count instead.
      ItemData itemData = ItemData.create((short)1, LevelTable.startItemGrants[heroType][j]);
      for (int k = 0; k < LevelTable.startItemGrants[heroType][j + 1]; k++)
        addBagItem(itemData);
    }
    // Skill entries are created with kind 2 from the first column of each row. This happens before
    // initSkills, which indexes this array by the same row number.
    this.skillItems = new ItemData[LevelTable.skillTable.length];
    for (int k = 0; k < LevelTable.skillTable.length; k++) {
      this.skillItems[k] = ItemData.create((short)2, LevelTable.skillTable[k][0]);
    }
    initSkills();
    this.stats[28] = 10;
  }

  /**
   * Restarts the hero in mode 0 with the first idle animation, sets physics bits 0x1000001, lets
   * it fall, and clears pendingFlags so the camera uses fallbackFlags. If flag 1074266112 is set,
   * it is consumed and timers 0..3 are reloaded from data slots 16400..16403; findTargetKind reads
   * those timers as attack ranges.
   */
  public final void reset() {
    super.reset();
    changeAction(0);
    startAction(SpriteTable.sequences[0][0]);

    this.physicsFlags |= 16777217;
    fall();
    // flagB gates the mode 36 transition in updateIdle, and a reset starts it false.
    flagB = false;
    this.pendingFlags = 0;

    if (hasFlag(1074266112)) {
      clearFlags(1074266112);
      this.timers[0] = readData(16400);
      this.timers[1] = readData(16401);
      this.timers[2] = readData(16402);
      this.timers[3] = readData(16403);
    }
  }

  /**
   * Extends Actor.changeAction. When the base class refuses the change, nothing else happens and
   * false is returned, which callers such as updateIdle use to fall through to another branch. On
   * success it sets physics bit 0x1 only for modes 0..4 with no collider, resets the camera flags,
   * picks the default fallbackFlags and runs per-mode setup.
   */
  public final boolean changeAction(int actionId) {
    if (!super.changeAction(actionId)) return false;

    if ((actionId == 1 || actionId == 0 || actionId == 2 || actionId == 3 || actionId == 4) && this.collider == null) {
      this.physicsFlags |= 0x1;
    }
    else {
      this.physicsFlags &= 0xFFFFFFFE;
    }
    clearFlags(1509949440);
    // 1548 is 0x060C. Through updateCameraTarget it gives offsetY (0x0C - 8) * 20 = 80 and offsetX
    // ((0x0600 - 0x0800) >> 8) * 15 = -30, which becomes 30 when facing -1.
    this.fallbackFlags = 1548;
    addFlags(1073750016);

    switch (actionId) {
      case 24:
        // Entering the swing: the hero starts straight below the pivot at angle 64, moving at
        // speed 8 away from the facing side. accel gets the same sign as that first velocity.
        this.posX = this.baseX;
        this.posY = this.baseY + (this.ropeLength << 8);

        this.movingLeft = (facingSign() == -1);
        this.angle = 64;
        this.turning = true;
        this.atRest = false;
        this.canPushLeft = true;
        this.canPushRight = true;
        this.velocity = (facingSign() == -1) ? 8 : -8;

        this.accel = (facingSign() == -1) ? this.swingAccel : -this.swingAccel;
        // Clears physics bit 0x1000000 and sets 0x20 for the swing. Each exit from updateWarp sets
        // the first again and clears the second.
        this.physicsFlags &= 0xFEFFFFFF;

        this.physicsFlags |= 0x20;
        break;
      case 16:
        // Entering mode 16 runs the grab check at once, so a grab whose animation already carries
        // flag 1140850688 moves on in the same frame.
        updateGrab();
        break;
      case 19:
        // 1545 is 0x0609, which gives a vertical camera offset of (9 - 8) * 20 = 20 instead of the
        // default 80.
        this.fallbackFlags = 1545;
        break;
      case 26:
      case 13:
        // Modes 26 and 13 drop the camera flag that was just added for every mode.
        clearFlags(1073750016);
        break;
      case 28:
        // 2056 is 0x0808, which makes both camera offsets zero in mode 28.
        this.fallbackFlags = 2056;
        clearFlags(1073750016);
        break;
    }

    return true;
  }

  /**
   * Computes where the camera should look and passes it to GameState.setCameraTarget. Each of the
   * low two bytes of pendingFlags overrides the same byte of fallbackFlags only when it is
   * non-zero, while the top byte comes only from pendingFlags and carries lock bits. With no lock
   * bit set, pendingFlags is cleared after one use; with one set, it stays for later frames.
   */
  public final void updateCameraTarget() {
    if (sharedSprite != null)
      return;
    int offsetY = 0;
    int offsetX = 0;
    int flags = this.pendingFlags & 0xFF000000;
    flags |= (((this.pendingFlags & 0xFF) != 0) ? this.pendingFlags : this.fallbackFlags) & 0xFF;
    flags |= (((this.pendingFlags & 0xFF00) != 0) ? this.pendingFlags : this.fallbackFlags) & 0xFF00;

    // A low byte of 8 is the neutral vertical value, and each step above it lifts the target by 20
    // units, so 0x0C gives 80. The second byte is centred on 0x08, with 15 units per step.
    offsetY += (flags & 0xFF) - 8;
    offsetY *= 20;
    offsetX += ((flags & 0xFF00) - 2048 >> 8) * 15;

    // The horizontal offset follows facing only when it came from fallbackFlags. A pending
    // horizontal byte is used exactly as given.
    if (facingSign() == -1 && (this.pendingFlags & 0xFF00) == 0) {
      offsetX = -offsetX;
    }
    // shiftX keeps the offset so the zone branch can compare the hero's position against the
    // bounds with the same shift.
    int shiftX = offsetX;
    offsetX = (this.posX >> 8) - offsetX;
    offsetY = (this.posY >> 8) - offsetY;

    // 0x1000000 pins the horizontal target and 0x8000000 pins the vertical one. 0x2000000 pins
    // vertical while horizontal follows the hero inside a zone. The bits are tested in that order,
    // so only the first one set applies.
    if ((flags & 0x1000000) != 0) {
      offsetX = cameraLockX;
      clampToBounds();
    }
    else if ((flags & 0x8000000) != 0) {
      offsetY = cameraLockY;
      clampToBounds();
    }
    else if ((flags & 0x2000000) != 0) {
      offsetY = cameraLockY;

      // A zone narrower than 240 units cannot hold a 240-wide view. The view is therefore centred
      // on cameraLockX, and the bounds are rewritten to 120 units either side of it.
      if (rightBound - leftBound < 240) {
        offsetX = cameraLockX;
        leftBound = cameraLockX - 120;
        rightBound = cameraLockX + 120;
      }
      else if (this.posX >> 8 < leftBound + 120 + shiftX) {
        offsetX = leftBound + 120;
      } else if (this.posX >> 8 > rightBound - 120 + shiftX) {
        offsetX = rightBound - 120;
      }
      if (clampInZone) {
        clampToBounds();
      }
    }
    GameState.setCameraTarget(offsetX, offsetY);
    if ((flags & 0x1000000) == 0 && (flags & 0x8000000) == 0 && (flags & 0x2000000) == 0)
      this.pendingFlags = 0;
  }

  /**
   * Per-frame entry point. Mode 100 is a free move: one held key moves 4096, or 16 whole units,
   * per frame with priority 8, 4, 1, 2, and only the camera is updated. Otherwise, releaseLink()
   * returning true ends the frame except on screen 13, and both targets are cleared after
   * updateState.
   */
  public final void update() {
    if (this.moveMode == 100) {
      if (KeyInput.isHeld(8)) {
        this.posX += 4096;
      } else if (KeyInput.isHeld(4)) {
        this.posX -= 4096;
      } else if (KeyInput.isHeld(1)) {
        this.posY -= 4096;
      } else if (KeyInput.isHeld(2)) {
        this.posY += 4096;
      }
      updateCameraTarget();
      return;
    }
    if (releaseLink() && GameState.currentScreen != 13) {
      return;
    }
    updateState();
    this.frontTarget = null;
    this.backTarget = null;
  }

  /**
   * Consumes the flag that strike sets. With no health left, the hero enters mode 11. Modes 19 and
   * 24 only restart a hit animation and keep their state. Every other mode except 10 plays any
   * mode-specific animation and enters mode 10, with a downward velY of 2048 when airborne.
   * Holding and flashing are cancelled in every case.
   */
  private void checkDeath() {
    if (!hasFlag(1074790400))
      return;
    GameState.flashing = false;
    holdingCharge = false;

    removeEffect(this.effectIndex);

    if (this.stats[4] <= 0) {
      changeAction(11);
      moveBy(SpriteTable.sequences[11][0], -1, 3);
      addFlags(1107296256);
    }
    else {
      // Modes 5 and 6 start this animation and still reach the mode 10 change below, since neither
      // equals 19 or 24.
      if (this.moveMode == 5 || this.moveMode == 6) {
        startAction(SpriteTable.sequences[5][11]);
      }
      if (this.moveMode == 19) {
        startAction(SpriteTable.sequences[19][2]);
      } else if (this.moveMode == 24) {
        startAction(SpriteTable.sequences[24][0]);
      } else {
        if (this.moveMode == 4 || this.moveMode == 38)
        {
          startAction(SpriteTable.sequences[4][4]);
        }
        if (this.moveMode != 10) {
          if (!onGround)
            this.velY = 2048;
          changeAction(10);
        }
      }
    }
    clearFlags(1074790400);
  }

  /**
   * The frame step runs in order: global blocks, movement and overlap, combat bookkeeping, death
   * and hazard checks, periodic regeneration, then the handler chosen by moveMode. The per-frame
   * triggers inWarp, pendingSpecial and climbing are cleared last, so handlers see them only in
   * the frame they were raised.
   */
  private void updateState() {
    frameCounter++;

    // While a group is active, the focus actor's data slot 16399 holding 0 or 1 freezes the hero
    // for this frame.
    if (GameState.activeGroup >= 0 && (GameState.focusActor
      .readData(16399) == 0 || GameState.focusActor
      .readData(16399) == 1))
      return;
    if (paused) {
      return;
    }
    // stepCounter advances once per active frame. Handlers compare it with thresholds such as 3,
    // 5, 10 and 30 before allowing some transitions.
    this.stepCounter++;
    move();
    updateTarget();
    applyAttackData();
    // checkDeath runs before the moveMode switch, so a hit that changes mode already reaches the
    // new mode's handler in this frame.
    checkDeath();

    tickCombo();

    // A hazard forces mode 11 with its second animation regardless of health, unless the hero is
    // already in mode 11.
    if (hazard && this.moveMode != 11) {
      changeAction(11);
      addFlags(1107296256);
      startAction(SpriteTable.sequences[11][1]);
    }

    if (frameCounter > 42) {
      regenHealth();
      frameCounter = 0;
    }

    // Modes without a case here get no handler this frame.
    switch (this.moveMode) {
      case 0:
        updateIdle();
        break;
      case 1:
        updateRun();
        break;
      case 2:
        updateStance();
        break;
      case 3:
        updateWalk();
        break;
      case 19:
        updateSlide();
        break;
      case 4:
        updateAttack();
        break;
      case 20:
        updateHop();
        break;
      case 48:
        updateDodge();
        break;
      case 8:
      case 9:
        updateDown();
        break;
      case 49:
        if (hasFlag(1140850688)) {
          changeAction(0);
          startAction(SpriteTable.sequences[0][0]);
        }
        break;
      case 10:
        updateRespawn();
        break;
      case 11:
        updateDeadEnd();
        break;
      case 29:
        updateHurt();
        break;
      case 5:
        updatePushPull();
        break;
      case 6:
        updateSpawn();
        break;
      case 13:
        updateSpin();
        break;
      case 15:
        updateCharge();
        break;
      case 23:
        updateRope();
        break;
      case 16:
        updateGrab();
        break;
      case 12:
        updateSwing();
        break;
      case 14:
        updateLadder();
        break;
      case 34:
        updateClimb();
        break;
      case 36:
        updateBlock();
        break;
      case 27:
        updateDrop();
        break;
      case 45:
        updateExit();
        break;
      case 7:
        updateFall();
        break;
      case 28:
        updateCombo();
        break;
      case 30:
        updateWarpMove();
        break;
      case 24:
        updateWarp();
        break;
      case 46:
        updateLand();
        break;
      case 26:
        updatePull();
        break;
      case 35:
        updateRelease();
        break;
    }

    // gainExp raises flag 1073745920 on a level-up. It is consumed here by spawning effect 57 at
    // the hero's whole-unit position.
    if (hasFlag(1073745920)) {
      clearFlags(1073745920);
      super.addEffect((short)this.animationId, (short)57, this.posX >> 8, this.posY >> 8, 0, 0, false, (byte)1);
    }

    this.inWarp = false;
    this.pendingSpecial = false;
    this.climbing = false;
  }

  /**
   * Damage applies only when delay is not positive and health remains, so the seq[4][1] action and
   * mode 35, which hold delay at 1, ignore hits. Health is not floored and may go negative. The
   * raised flag is handled by checkDeath in a later updateState, and the return value says whether
   * the hit counted.
   */
  public final boolean strike(int damage) {
    if (this.delay <= 0 && this.stats[4] > 0) {
      this.stats[4] = (short)(this.stats[4] - damage);

      addFlags(1074790400);
      return true;
    }
    return false;
  }

  /**
   * Resolves overlap with the actor found on the side of motion. Against a wall, or in modes 28
   * and 12, the other actor is pushed out and the hero's horizontal motion stops. Otherwise the
   * hero is moved to the anchor distance plus one unit (256) toward its back.
   */
  private void updateTarget() {
    int targetSide;
    // velX >> 8 is zero only for 0..255, because the arithmetic shift turns any negative velocity
    // into at most -1. In that case the facing sign is used instead.
    if ((targetSide = this.velX >> 8) == 0)
      targetSide = facingSign();
    Actor actor = findActorAt(targetSide, -1);

    if (actor != null) {
      if (wallBehind || wallAhead || this.moveMode == 28 || this.moveMode == 12) {
        actor.impulseX = actor.anchorDistance(this) - this.posX;
        this.accelX = 0;
        this.velX = 0;
        return;
      }
      this.impulseX = anchorDistance(actor) - this.posX;
      this.impulseX += (facingSign() < 0) ? 256 : -256;
    }
  }

  /**
   * Mode 0 handler. The hero falls to mode 6 when unsupported. handleFight and handleDirectionKeys
   * may change mode, but reading input continues afterwards. The turn-around key from
   * keyMaskFor(false) calls mirror(). Other transitions start only from the first idle animation,
   * in priority order: key 2, repeated forward, held forward, key 1 onto a box, key 1 with flagB,
   * then plain key 1.
   */
  private void updateIdle() {
    if (!onGround) {
      changeAction(6);
      startAction(SpriteTable.sequences[6][0]);
      return;
    }
    handleFight();
    handleDirectionKeys();

    if (!KeyInput.isPressed(keyMaskFor(false)) && !KeyInput.isHeld(keyMaskFor(false))) {
      if (this.actionId == SpriteTable.sequences[0][0]) {
        // tickWait counts toward idleDelay, and the variant idle starts only if no key at all is
        // pressed at that moment.
        if (tickWait(this.idleDelay) &&
          !KeyInput.isAnyPressed())
        {
          startAction(SpriteTable.sequences[0][1]);
        }

        if (KeyInput.isPressed(2)) {
          // Key 2 chooses mode 28 at exitX/exitY when wallHit is set, mode 12 at hitX/hitY when
          // rightWallHit is set, and otherwise mode 4 if changeAction accepts it. Setting
          // stepCounter to 5 means the thresholds in updateAttack (>= 5 for walk assist, > 5 for a
          // repeated forward) are met from the next frame.
          if (wallHit) {
            changeAction(28);
            this.posX = exitX;
            this.posY = exitY;
            addFlags(1241513984);
            startAction(SpriteTable.sequences[28][2]);
          }
          else {
            if (rightWallHit) {
              changeAction(12);
              this.posX = hitX;
              this.posY = hitY;
              setFacing(hitDir);
              startAction(SpriteTable.sequences[12][1]);
              return;
            }
            if (changeAction(4)) {
              startAction(SpriteTable.sequences[4][0]);
              this.stepCounter = 5;
              return;
            }
          }
        }
        // A repeated forward press is checked before a plain hold, so it wins. If changeAction
        // refuses mode 2, the hold test below can still start mode 1.
        if (KeyInput.isRepeated(keyMaskFor(true)) && changeAction(2)) {
          startAction(SpriteTable.sequences[2][0]);
          clearFlags(1107296256);
          return;
        }
        if (KeyInput.isHeld(keyMaskFor(true)) || KeyInput.isPressed(keyMaskFor(true))) {
          changeAction(1);
          startAction(SpriteTable.sequences[1][0]);
          clearFlags(1107296256);
          return;
        }
        // canPushBox fills levelOffsetX and levelOffsetY with the box corner the hero moves to
        // before mode 27 starts.
        if (KeyInput.isHeld(1) && canPushBox()) {
          this.posX = levelOffsetX;
          this.posY = levelOffsetY;

          changeAction(27);
          addFlags(1107296256);

          startAction(SpriteTable.sequences[27][0]);
          return;
        }
        if (flagB && (KeyInput.isPressed(1) || KeyInput.isHeld(1))) {
          changeAction(36);
          startAction(SpriteTable.sequences[36][0]);
          // posX is taken from unusedCount as it stands.
          this.posX = unusedCount;
          return;
        }
        if (KeyInput.isPressed(1)) {
          changeAction(5);
          startAction(SpriteTable.sequences[5][0]);

          addFlags(1107296256);

          // Clearing 1073743872 makes updatePushPull follow seq[5][3] once seq[5][0] ends.
          // updateStance sets that flag instead, to follow seq[5][1].
          clearFlags(1073743872);

          // Lifts the hero by 512, two whole units, and then detaches it from any collider through
          // event 2 of handlePushPull.
          this.posY -= 512;

          handlePushPull(2, this.collider);
          return;
        }
      } else if (this.actionId == SpriteTable.sequences[0][1]) {
        if (hasFlag(1140850688)) {
          startAction(SpriteTable.sequences[0][0]);
        }
      }
      return;
    }
    mirror();
  }

  /**
   * Mode 4 handler. delay is zeroed first and only the seq[4][1] branch sets it back to 1, so hits
   * are ignored only while that action plays. Leaving the ground switches to mode 6 without
   * returning, so the action branches below still run in that frame.
   */
  private void updateAttack() {
    this.delay = 0;
    if (!onGround) {
      changeAction(6);

      // When airborne and moving against facing with no floor on that side, mirror() turns the
      // hero toward the motion before the fall animation starts.
      if (!floorHit && facingSign() == 1 && this.velX < 0) {
        mirror();
      }
      else if (!floorHitLeft && facingSign() == -1 && this.velX > 0) {
        mirror();
      }
      startAction(SpriteTable.sequences[6][0]);
    }

    if (this.actionId == SpriteTable.sequences[4][0])
    {
      if (KeyInput.isPressed(keyMaskFor(false)))
      {
        mirror();
        return;
      }
      if (KeyInput.isPressed(16384) || KeyInput.isHeld(16384)) {
        handleFight();
      }
      // A repeated forward after stepCounter passes 5 starts seq[4][1]. A plain press or hold
      // starts seq[4][2] instead.
      if (KeyInput.isRepeated(keyMaskFor(true)) && this.stepCounter > 5) {
        startAction(SpriteTable.sequences[4][1]);
        return;
      }
      if (KeyInput.isPressed(keyMaskFor(true)) || KeyInput.isHeld(keyMaskFor(true))) {
        clearFlags(1107296256);
        startAction(SpriteTable.sequences[4][2]);
        return;
      }
      if (this.stepCounter >= 5)
      {
        handleWalkAssist();
      }
      if (KeyInput.isPressed(2) && rightWallHit) {
        changeAction(12);
        this.posX = hitX;
        this.posY = hitY;
        setFacing(hitDir);
        startAction(SpriteTable.sequences[12][1]);
        return;
      }
      // Key 1 leaves through returnToStance, which re-enters mode 4 if a ceiling is above the
      // hero.
      if (KeyInput.isPressed(1)) {
        returnToStance();
        return;
      }
    } else if (this.actionId == SpriteTable.sequences[4][3]) {
      // seq[4][3] deals damage every frame. At flag 1140850688 it goes back to seq[4][0] only if
      // 16384 is neither pressed nor held, so holding the key keeps it in seq[4][3].
      attackNearby();

      if (hasFlag(1140850688))
      {
        if (!KeyInput.isPressed(16384) && !KeyInput.isHeld(16384))
        {
          startAction(SpriteTable.sequences[4][0]);
          return;
        }
      }
    }
    else if (this.actionId == SpriteTable.sequences[4][2]) {
      if (hasFlag(1140850688))
      {
        if (!KeyInput.isHeld(keyMaskFor(true)))
        {
          startAction(SpriteTable.sequences[4][0]);
          return;
        }
      }

      if (KeyInput.isRepeated(keyMaskFor(true)) && this.stepCounter > 5) {
        startAction(SpriteTable.sequences[4][1]);
        return;
      }
      // hitCounterFlag switches seq[4][2] into mode 34.
      if (hitCounterFlag) {
        changeAction(34);
        startAction(SpriteTable.sequences[34][0]);
        return;
      }
    } else if (this.actionId == SpriteTable.sequences[4][1]) {
      // delay 1 lasts only while this branch runs, since the method zeroes it on entry.
      this.delay = 1;

      if (hasFlag(1140850688))
      {
        this.delay = 0;
        this.stepCounter = 0;
        startAction(SpriteTable.sequences[4][0]);
      }
    }
  }

  /**
   * Mode 1 handler. A pending warp sends the hero into mode 30 at warpY, except that warp type 3
   * waits until stepCounter reaches 3. The airborne check does not return, so the input tests
   * below also run in the frame the fall starts.
   */
  private void updateRun() {
    if (this.inWarp && (this.warpType != 3 || this.stepCounter >= 3)) {
      this.posY = this.warpY;

      changeAction(30);
      startAction(SpriteTable.sequences[30][8]);
      return;
    }
    if (!onGround) {
      changeAction(6);
      startAction(SpriteTable.sequences[6][0]);
    }

    handleFight();

    // pitFound with forward held starts mode 14, shifting posX so the hitBox[8] offset lines up
    // with pitX.
    if (pitFound && KeyInput.isHeld(keyMaskFor(true))) {
      changeAction(14);
      this.posX = pitX - (this.hitBox[8] << 8);
      moveBy(SpriteTable.sequences[14][0], 8, -1);
      return;
    }
    if (KeyInput.isRepeated(keyMaskFor(true)) && changeAction(2)) {
      startAction(SpriteTable.sequences[2][0]);
      clearFlags(1107296256);
      return;
    }
    if (KeyInput.isPressed(1)) {
      changeAction(5);
      startAction(SpriteTable.sequences[5][0]);

      addFlags(1107296256);

      this.posY -= 512;

      handlePushPull(2, this.collider);
      return;
    }
    // Releasing forward returns to idle only after more than 3 frames, so a short release right
    // after entering mode 1 does not stop it.
    if (!KeyInput.isHeld(keyMaskFor(true)) && this.stepCounter > 3) {
      changeAction(0);
      startAction(SpriteTable.sequences[0][0]);
    }
  }

  /**
   * Mode 2 handler, much like updateIdle. Here key 2 goes straight to seq[4][1], and key 1 prefers
   * seq[5][5].
   */
  private void updateStance() {
    if (KeyInput.isPressed(16384) && this.moveMode == 2) {
      changeAction(8);
      startAction(SpriteTable.sequences[8][3]);
      return;
    }
    if (!onGround) {
      changeAction(6);
      startAction(SpriteTable.sequences[6][0]);
      return;
    }
    handleFight();
    handleDirectionKeys();

    if (KeyInput.isPressed(2)) {
      changeAction(4);
      startAction(SpriteTable.sequences[4][1]);
      return;
    }

    if (KeyInput.isPressed(1)) {
      changeAction(5);
      // If seq[5][5] cannot start, seq[5][0] is used with flag 1073743872, which makes
      // updatePushPull continue with seq[5][1].
      if (!startAction(SpriteTable.sequences[5][5])) {
        startAction(SpriteTable.sequences[5][0]);
        addFlags(1073743872);
      }
      this.posY -= 512;
      handlePushPull(2, this.collider);
      addFlags(1107296256);
      return;
    }
    // At flag 1140850688 with forward released, returnToStance moves mode 2 on to mode 3.
    if (hasFlag(1140850688) && !KeyInput.isHeld(keyMaskFor(true))) {
      returnToStance();
    }

    if (pitFound && KeyInput.isHeld(keyMaskFor(true))) {
      changeAction(14);
      this.posX = pitX - (this.hitBox[8] << 8);
      moveBy(SpriteTable.sequences[14][0], 8, -1);
      return;
    }
  }

  /**
   * Mode 29 deals damage through attackNearby while it plays. It then returns to idle and clears
   * the hit flag that attackNearby raised.
   */
  private void updateHurt() {
    attackNearby();

    if (hasFlag(1140850688)) {
      changeAction(0);
      startAction(SpriteTable.sequences[0][0]);
      clearFlags(1073807360);
    }
  }

  /**
   * Mode 48: only seq[48][1] deals damage, and both branches return to idle at flag 1140850688.
   */
  private void updateDodge() {
    if (this.actionId == SpriteTable.sequences[48][1]) {
      if (hasFlag(1140850688)) {
        changeAction(0);
        startAction(SpriteTable.sequences[0][0]);
        return;
      }
      attackNearby();
      return;
    }
    if (hasFlag(1140850688)) {
      changeAction(0);
      startAction(SpriteTable.sequences[0][0]);
    }
  }

  /**
   * Keys 32 and 64 each spend 30 from stats[6] to face -1 or 1 respectively and start seq[9][0].
   * With less than 30 nothing happens. Key 32 is checked first, so it wins if both are pressed.
   */
  private void handleDirectionKeys() {
    if (KeyInput.isPressed(32) && this.stats[6] >= 30) {
      this.stats[6] = (short)(this.stats[6] - 30);
      if (facingSign() != -1)
        setFacing(-1);
      changeAction(9);
      startAction(SpriteTable.sequences[9][0]);
      return;
    }

    if (KeyInput.isPressed(64) && this.stats[6] >= 30) {
      if (facingSign() != 1)
        setFacing(1);
      this.stats[6] = (short)(this.stats[6] - 30);
      changeAction(9);
      startAction(SpriteTable.sequences[9][0]);
      return;
    }
  }

  /**
   * Shared by modes 8 and 9. During seq[9][0] another direction key can chain a new one at the
   * same cost. At flag 1140850688 an unsupported hero falls. Otherwise charge and flashing end,
   * and checkKeyIndex either starts the next combo action (staying in this mode, with the hit flag
   * cleared) or the hero goes idle.
   */
  private void updateDown() {
    if (this.actionId == SpriteTable.sequences[9][0]) {
      handleDirectionKeys();
    }

    if (!onGround && hasFlag(1140850688)) {
      changeAction(6);
      clearFlags(1090519040);
      startAction(SpriteTable.sequences[6][0]);
      return;
    }
    attackNearby();

    if (hasFlag(1140850688)) {
      GameState.flashing = false;
      holdingCharge = false;
      if (!checkKeyIndex()) {
        changeAction(0);
        startAction(SpriteTable.sequences[0][0]);
        return;
      }
      clearFlags(1073807360);
    }
  }

  /**
   * Deals damage with the current frame's rectangle of kind 2. An empty rectangle (equal left and
   * right, or top and bottom) deals nothing, and neither does a frame rejected by isFrameReady.
   * Each hit raises 1073807360 on the hero, which checkKeyIndex needs to chain steps. A target
   * whose health reaches 0 is counted in GameState.counters[3].
   */
  private void attackNearby() {
    getRect(2, tempRect);
    if (tempRect[0] == tempRect[2] || tempRect[1] == tempRect[3])
      return;
    if (!isFrameReady())
      return;
    if (attackMode == 0) {
      // In single-target mode, flag -2147483647 selects frontTarget and its absence selects
      // backTarget.
      Actor target = hasFlag(-2147483647) ? this.frontTarget : this.backTarget;
      if (attackHits(target)) {
        addFlags(1073807360);

        target.addFlags(1082130432);

        computeDamage(target);

        if (target.stats[4] <= 0) {
          GameState.counters[3]++;
        }
        resetAttack();
      }
      return;
    }
    // Scanning mode walks the active list through nextLinks until -1. It hits each living actor
    // whose class entry has bit 0x1 and which carries flag -2147483640, so several actors can be
    // hit in one frame.
    for (int j = GameState.activeHead; j != -1; j = GameState.nextLinks[j]) {
      Actor target = GameState.actorPool[j];

      if ((GameState.entryFlags[target.classId] & 0x1) != 0 && target.stats[4] > 0 && target.hasFlag(-2147483640) &&
        attackHits(target)) {
        addFlags(1073807360);
        // Each scanning hit reopens the 15-frame combo window that tickCombo counts down.
        this.attackTimer = 15;

        removeEffect(this.effectIndex);

        target.addFlags(1073745920);

        // critical hit chance
        if (DrawUtil.randomInt(0, 100) < this.stats[3]) {
          // The roll succeeds when randomInt returns less than stats[3]; with 25, results 0..24
          // succeed.
          target.addFlags(1073743872);
        }
        target.addFlags(1082130432);

        computeDamage(target);
        if (target.stats[4] <= 0) {
          GameState.counters[3]++;
        }

        resetAttack();
      }
    }
  }

  /**
   * Mode 12: seq[12][1] leads into mode 13, and seq[12][0] ends through returnToStance.
   */
  private void updateSwing() {
    if (this.actionId == SpriteTable.sequences[12][1]) {
      if (hasFlag(1140850688)) {
        changeAction(13);
        setFacing(facingSign());
        startAction(SpriteTable.sequences[13][0]);
      }
    } else if (this.actionId == SpriteTable.sequences[12][0] &&
      hasFlag(1140850688)) {
      returnToStance();
    }
  }

  /**
   * Mode 5 handler for airborne movement, and checkWarp runs first and ends the frame if it
   * started another state. Keys 4 and 8 set velX to -2048 or 2048, which is 8 units per frame. A
   * ledge grab into mode 13 is allowed after 5 frames while velY is below tileHeight << 9.
   * chargeReady with key 1 or the altKeyMaskFor(true) key held, while not falling, starts mode 15.
   */
  private void updatePushPull() {
    if (checkWarp())
      return;
    if (KeyInput.isPressed(keyMaskFor(false))) {
      mirror();
    }
    if (KeyInput.isPressed(4)) {
      this.velX = -2048;
    }
    if (KeyInput.isPressed(8)) {
      this.velX = 2048;
    }

    if (ledgeAhead && this.stepCounter > 5 && this.velY < TileMap.tileHeight << 9) {
      this.posX = exitX;
      this.posY = exitY;

      changeAction(13);
      startAction(SpriteTable.sequences[13][0]);
      return;
    }
    if (chargeReady && KeyInput.isHeld(0x1 | altKeyMaskFor(true)) && this.velY <= 0) {
      changeAction(15);
      startAction(SpriteTable.sequences[15][0]);
      clearFlags(1107296256);
    }

    // seq[5][0] ends into seq[5][1] or seq[5][3], depending on flag 1073743872. seq[5][1] moves to
    // seq[5][2] once velY is no longer negative, and seq[5][3] moves to seq[5][4] at its end flag.
    // seq[5][4], seq[5][11] and seq[5][10] land into mode 7 once onGround is set.
    if (this.actionId == SpriteTable.sequences[5][0]) {
      if (hasFlag(1140850688)) {
        if (hasFlag(1073743872)) {
          startAction(SpriteTable.sequences[5][1]);
        } else {
          startAction(SpriteTable.sequences[5][3]);
        }
      }
    } else if (this.actionId == SpriteTable.sequences[5][1]) {
      if (this.velY >= 0) {
        clearFlags(1090519040);
        startAction(SpriteTable.sequences[5][2]);
      }
      resetSwingState();
    } else if (this.actionId == SpriteTable.sequences[5][3]) {
      if (hasFlag(1140850688)) {
        clearFlags(1090519040);
        startAction(SpriteTable.sequences[5][4]);
      }
    } else if (this.actionId != SpriteTable.sequences[5][4] && this.actionId != SpriteTable.sequences[5][11]) {
      if (this.actionId == SpriteTable.sequences[5][8]) {
        if (hasFlag(1140850688)) {
          startAction(SpriteTable.sequences[5][9]);
        }
      }
      else if (this.actionId == SpriteTable.sequences[5][9]) {
        if (hasFlag(1140850688)) {
          clearFlags(1090519040);
          startAction(SpriteTable.sequences[5][10]);
        }
      } else if (this.actionId == SpriteTable.sequences[5][10]) {
        if (onGround) {
          changeAction(7);
          startAction(SpriteTable.sequences[7][0]);
        }
      }
    } else if (onGround) {
      changeAction(7);
      startAction(SpriteTable.sequences[7][0]);
    }

    // A second chain, started by updateStance: seq[5][5] moves to seq[5][6] at the end flag, then
    // to seq[5][7] once velY is no longer negative, then lands into mode 7 with seq[7][1].
    if (this.actionId == SpriteTable.sequences[5][5]) {
      if (hasFlag(1140850688)) {
        startAction(SpriteTable.sequences[5][6]);
      }
    }
    else if (this.actionId == SpriteTable.sequences[5][6]) {
      if (this.velY >= 0) {
        clearFlags(1090519040);
        startAction(SpriteTable.sequences[5][7]);
      }
      resetSwingState();
    }
    else if (this.actionId == SpriteTable.sequences[5][7] &&
      onGround) {
      changeAction(7);
      startAction(SpriteTable.sequences[7][1]);
    }
  }

  /**
   * Holds horizontal speed at facing * 8 whole units (2048 in fixed point) on every frame of
   * seq[5][1] or seq[5][6], unless a wall is ahead.
   */
  private void resetSwingState() {
    if (!wallAhead) this.velX = (facingSign() * 8) << 8;
  }

  /**
   * Mode 6. Touching ceilingRight switches to mode 28 at exitX, raised by the body height
   * (hitBox[3] - hitBox[1] units), with timers[0] set to 1 so updateCombo advances at once.
   * Otherwise checkWarp may take over, and landing leads to mode 7.
   */
  private void updateSpawn() {
    if (ceilingRight) {
      changeAction(28);

      addFlags(1342177280);
      this.timers[0] = 1;
      startAction(SpriteTable.sequences[28][0]);

      this.posX = exitX;
      this.posY = exitY - (this.hitBox[3] - this.hitBox[1] << 8);
      return;
    }
    if (checkWarp())
      return;
    if (onGround) {
      changeAction(7);
      startAction(SpriteTable.sequences[7][0]);
    }
  }

  /**
   * Mode 36: seq[36][0] leads into seq[36][1], where key 2 starts seq[36][3], which ends in idle.
   * seq[36][2] returns to seq[36][1].
   */
  private void updateBlock() {
    if (this.actionId == SpriteTable.sequences[36][0]) {
      if (hasFlag(1140850688)) {
        startAction(SpriteTable.sequences[36][1]);
      }
    } else if (this.actionId == SpriteTable.sequences[36][1]) {
      if (KeyInput.isPressed(2) || KeyInput.isHeld(2)) {
        startAction(SpriteTable.sequences[36][3]);
        return;
      }
      if (KeyInput.isPressed(16384)) {
        return;
      }
    } else if (this.actionId == SpriteTable.sequences[36][2]) {
      if (hasFlag(1140850688)) {
        startAction(SpriteTable.sequences[36][1]);
      }
    } else if (this.actionId == SpriteTable.sequences[36][3] &&
      hasFlag(1140850688)) {
      changeAction(0);
      startAction(SpriteTable.sequences[0][0]);
    }
  }

  /**
   * Mode 7 landing. If support is lost again the hero goes back to mode 6; otherwise
   * returnToStance runs at flag 1140850688.
   */
  private void updateFall() {
    if (!onGround) {
      changeAction(6);
      startAction(SpriteTable.sequences[6][0]);
      return;
    }
    if (hasFlag(1140850688)) {
      returnToStance();
    }
  }

  /**
   * Mode 34: seq[34][0] moves to seq[34][1] at its end flag. On the ground and not turning, key 1
   * leaves to mode 35 when hitCounterFlag is set, or to idle otherwise. Forward starts mode 1 if
   * no wall is ahead.
   */
  private void updateClimb() {
    if (this.actionId == SpriteTable.sequences[34][0] &&
      hasFlag(1140850688)) {
      startAction(SpriteTable.sequences[34][1]);
    }

    if (!onGround) {
      changeAction(6);
      startAction(SpriteTable.sequences[6][0]);
      return;
    }
    if (!KeyInput.isPressed(keyMaskFor(false)) && !KeyInput.isHeld(keyMaskFor(false)))
    {
      if (KeyInput.isPressed(1) && hitCounterFlag) {
        changeAction(35);
        startAction(SpriteTable.sequences[35][0]);

        addFlags(1107296256);
        return;
      }
      if (KeyInput.isPressed(1)) {
        changeAction(0);
        startAction(SpriteTable.sequences[0][0]);
        return;
      }
      if ((KeyInput.isHeld(keyMaskFor(true)) || KeyInput.isPressed(keyMaskFor(true))) &&
        !wallAhead)
      {
        changeAction(1);
        startAction(SpriteTable.sequences[1][0]);
        clearFlags(1107296256);
      }
      return;
    }
    mirror();
  }

  /**
   * Mode 35 holds delay at 1 each frame so strike ignores hits. When seq[35][0] ends, delay goes
   * back to 0 and the hero returns to idle.
   */
  private void updateRelease() {
    attackNearby();

    this.delay = 1;

    if (this.actionId == SpriteTable.sequences[35][0] && hasFlag(1140850688)) {
      changeAction(0);

      moveBy(SpriteTable.sequences[0][0], 8, -1);

      this.delay = 0;
    }
  }

  /**
   * Mode 45. Only on screen 18 does anything beyond animation happen, and it repeats every frame
   * while there. canExit switches to screen 8. Otherwise the hero is returned to savedX/savedY and
   * dropped, the camera is refreshed, state entry 1 is set to 2, running stops and a reload is
   * requested.
   */
  private void updateExit() {
    if (this.actionId == SpriteTable.sequences[45][0] &&
      hasFlag(1140850688)) {
      startAction(SpriteTable.sequences[45][1]);
    }

    if (GameState.currentScreen == 18)
      if (this.canExit) {
        GameState.setScreen(8);
      }
      else {
        startAction(SpriteTable.sequences[45][2]);

        GameState.setStateEntry(1, 2);

        this.posX = this.savedX;
        this.posY = this.savedY;

        fall();

        updateCameraTarget();
        GameState.setRunning(false);
        GameState.needsReload = true;
      }
    if (this.actionId == SpriteTable.sequences[45][2] &&
      hasFlag(1140850688)) {
      changeAction(0);
      startAction(SpriteTable.sequences[0][0]);
    }
  }

  /**
   * Mode 10, entered from checkDeath. At flag 1140850688 the camera flags are cleared. The hero
   * returns to mode 0 or 4 when prevMoveMode was one of those, and otherwise goes through
   * returnToStance.
   */
  private void updateRespawn() {
    if (hasFlag(1140850688)) {
      clearFlags(1509949440);
      if (this.prevMoveMode == 0) {
        changeAction(this.prevMoveMode);
        startAction(SpriteTable.sequences[0][0]);
      }
      else if (this.prevMoveMode == 4) {
        changeAction(this.prevMoveMode);
        startAction(SpriteTable.sequences[4][0]);
      }
      else {
        returnToStance();
      }
    }
  }

  private void updateLand() {
    if (this.actionId == SpriteTable.sequences[46][0] &&
      hasFlag(1140850688)) {
      changeAction(0);
      startAction(SpriteTable.sequences[0][0]);
    }
  }

  /**
   * Mode 11 ends the run: after its animation, clearFlagBit runs and the screen switches to 8.
   */
  private void updateDeadEnd() {
    if (hasFlag(1140850688)) {
      clearFlagBit();

      GameState.setScreen(8);
    }
  }

  /**
   * Mode 3, entered from returnToStance when leaving mode 2. It waits for flag 1140850688 and goes
   * idle, falling if unsupported.
   */
  private void updateWalk() {
    if (!onGround) {
      changeAction(6);
      startAction(SpriteTable.sequences[6][0]);
      return;
    }
    if (hasFlag(1140850688)) {
      changeAction(0);
      startAction(SpriteTable.sequences[0][0]);
    }
  }

  /**
   * Mode 23. Key 1 with ledgeAhead leaves to mode 12 at exitX/exitY. seq[23][1] is the rest pose;
   * holding 1 plays seq[23][2] and holding 2 plays seq[23][3], and each returns to rest when
   * released. The body rectangle's bottom edge, tempRect[3], is compared with ladderTop to stop
   * rising and with ladderBottom to drop into mode 6.
   */
  private void updateRope() {
    if (ledgeAhead && (KeyInput.isPressed(1) || KeyInput.isHeld(1))) {
      this.posX = exitX;
      this.posY = exitY;
      changeAction(12);
      startAction(SpriteTable.sequences[12][0]);
      addFlags(1107296256);
    }
    if (this.actionId == SpriteTable.sequences[23][0] && hasFlag(1140850688)) {
      startAction(SpriteTable.sequences[23][1]);
    }
    if (this.actionId == SpriteTable.sequences[23][1]) {
      if (KeyInput.isPressed(1)) {
        startAction(SpriteTable.sequences[23][2]);
      }
      if (KeyInput.isPressed(2)) {
        startAction(SpriteTable.sequences[23][3]);
        return;
      }
    } else if (this.actionId == SpriteTable.sequences[23][2]) {
      if (!KeyInput.isHeld(1)) {
        startAction(SpriteTable.sequences[23][1]);
        return;
      }
      getRect(1, tempRect);
      if (tempRect[3] < this.ladderTop) {
        this.velY = 0;
        return;
      }
    } else if (this.actionId == SpriteTable.sequences[23][3]) {
      if (!KeyInput.isHeld(2)) {
        startAction(SpriteTable.sequences[23][1]);
      }
      getRect(1, tempRect);
      if (tempRect[3] > this.ladderBottom) {
        changeAction(6);
        moveBy(SpriteTable.sequences[6][0], -1, 1);
      }
    }
  }

  /**
   * There is no cap: the sum is cast to short, so totals above 32767 wrap to negative.
   */
  public final void addMoney(int amount) {
    this.stats[12] = (short)(this.stats[12] + amount);
  }

  /**
   * Experience is doubled when GameState.doubleExp is set, and ignored once the level equals the
   * cap in stats[25]. At most one level is gained per call and the surplus carries over: with 90
   * stored, 100 needed and 30 gained, the level rises and 20 remains. setLevel then adds that
   * level's growth, which may also raise the requirement in stats[11].
   */
  public final void gainExp(short exp) {
    if (GameState.doubleExp) exp = (short)(exp * 2);
    if (this.stats[19] == this.stats[25]) {
      return;
    }

    this.stats[14] = (short)(this.stats[14] + exp);
    if (canLevelUp()) {
      addFlags(1073745920);

      this.stats[14] = (short)(this.stats[14] - this.stats[11]);
      this.stats[19] = (short)(this.stats[19] + 1);
      setLevel(this.stats[19], false);
    }
  }

  private boolean canLevelUp() {
    return (this.stats[14] >= this.stats[11]);
  }

  /**
   * Draws nothing while animationId is negative. Otherwise it turns the fixed-point position into
   * screen units by dropping the fraction and subtracting the camera, then passes the state of
   * flag -2147483647 to both drawing calls.
   */
  public final void paint(Graphics graphics) {
    if (this.animationId < 0)
      return;
    SpriteData spriteData = SpriteData.templates[this.animationId];

    int screenX = (this.posX >> 8) - GameState.cameraX;
    int screenY = (this.posY >> 8) - GameState.cameraY;
    spriteData.drawPosed(graphics, this.actionId, this.frameIndex, screenX, screenY, hasFlag(-2147483647), this.spawnParams);
    drawEffects(graphics, screenX, screenY, hasFlag(-2147483647));
  }

  /**
   * Returns 8 or 4 from the XOR of the argument and flag -2147483647. With the flag clear, true
   * gives 8 (the key that moves right in mode 100) and false gives 4; with the flag set they swap.
   * Handlers use true for the forward key and false for the turn-around key.
   */
  private int keyMaskFor(boolean checkVelocity) {
    return (checkVelocity ^ hasFlag(-2147483647)) ? 8 : 4;
  }

  /**
   * Makes the same choice for keys 64 and 32: with the flag clear, true gives 64.
   */
  private int altKeyMaskFor(boolean down) {
    return (down != hasFlag(-2147483647)) ? 64 : 32;
  }

  public final byte[][] getFrames() {
    return (byte[][])null;
  }

  /**
   * Mode 20, entered from warp type 2. It deals damage while active, key 1 leaves to mode 5 with
   * seq[5][1], and a wall ahead or warp type 4 drops the hero into mode 6.
   */
  private void updateHop() {
    attackNearby();

    if (KeyInput.isPressed(1)) {
      changeAction(5);
      moveBy(SpriteTable.sequences[5][1], 0, 1);

      addFlags(1107296256);
      return;
    }
    if (wallAhead || this.warpType == 4) {
      changeAction(6);
      moveBy(SpriteTable.sequences[6][0], 8, 3);
    }
  }

  /**
   * Mode 30. stepCounter gets an extra getMoveSpeed() per frame, so the thresholds in checkWarp
   * are reached sooner. Two pose pairs are used, seq[30][0]/[1] and seq[30][7]/[8]: holding
   * forward moves from the first pose of a pair to the second, and releasing goes back. inWarp is
   * cleared at the end of every updateState, so !inWarp means the warp was not detected again this
   * frame.
   */
  private void updateWarpMove() {
    this.stepCounter += getMoveSpeed();

    if (this.actionId == SpriteTable.sequences[30][4]) {
      // A repeated key 1 with no ceiling closes the popup shown by checkWarp and snaps the hero to
      // warpY. Otherwise, once the popup is done, the hero falls.
      if (KeyInput.isRepeated(1) && !ceilingHit) {
        startAction(SpriteTable.sequences[30][5]);

        GameState.closePopup();
        this.posY = this.warpY;
      }
      else if (GameState.isPopupDone()) {
        changeAction(6);

        moveBy(SpriteTable.sequences[6][0], -1, 1);
      }
      return;
    }
    if (this.actionId == SpriteTable.sequences[30][5]) {
      if (hasFlag(1140850688))
      {
        startAction(SpriteTable.sequences[30][7]);
      }
    }
    else if (this.actionId == SpriteTable.sequences[30][0]) {
      if (KeyInput.isPressed(keyMaskFor(true)) || KeyInput.isHeld(keyMaskFor(true))) {
        startAction(SpriteTable.sequences[30][1]);
      }
      else if (KeyInput.isPressed(keyMaskFor(false))) {
        mirror();
      }
      else if (KeyInput.isPressed(2) || !this.inWarp) {
        changeAction(6);

        moveBy(SpriteTable.sequences[6][0], -1, 1);
      }
      return;
    }
    if (this.actionId == SpriteTable.sequences[30][1]) {
      if (!this.inWarp) {
        changeAction(6);

        moveBy(SpriteTable.sequences[6][0], -1, 1);
        return;
      }
      if (!KeyInput.isHeld(keyMaskFor(true)))
      {
        startAction(SpriteTable.sequences[30][0]);
      }
    } else if (this.actionId == SpriteTable.sequences[30][6]) {
      if (hasFlag(1140850688))
      {
        startAction(SpriteTable.sequences[30][7]);
      }
    }
    else if (this.actionId == SpriteTable.sequences[30][7]) {
      if (KeyInput.isPressed(keyMaskFor(true)) || KeyInput.isHeld(keyMaskFor(true))) {
        startAction(SpriteTable.sequences[30][8]);
      }
      else if (KeyInput.isPressed(keyMaskFor(false))) {
        mirror();
      }
      else if (KeyInput.isPressed(2) || KeyInput.isHeld(2)) {
        startAction(SpriteTable.sequences[30][9]);
        // Key 2 drops the hero one unit (256) below warpY and plays seq[30][9], which returns to
        // seq[30][0].
        this.posY = this.warpY + 256;
      }
      else if (KeyInput.isPressed(1)) {
        changeAction(5);
        startAction(SpriteTable.sequences[5][0]);

        addFlags(1107296256);
      }
    }
    else if (this.actionId == SpriteTable.sequences[30][8]) {
      // In seq[30][8], groundUnderFront takes priority and the hero leaves into mode 1.
      if (groundUnderFront) {
        changeAction(1);
        startAction(SpriteTable.sequences[1][0]);

        clearFlags(1107296256);
        return;
      }
      if (!this.inWarp) {
        changeAction(6);

        moveBy(SpriteTable.sequences[6][0], -1, 1);
        return;
      }
      if (!KeyInput.isHeld(keyMaskFor(true)))
      {
        startAction(SpriteTable.sequences[30][7]);
      }
    } else if (this.actionId == SpriteTable.sequences[30][2]) {
      if (hasFlag(1140850688))
      {
        startAction(SpriteTable.sequences[30][7]);
      }
    }
    else if (this.actionId == SpriteTable.sequences[30][9]) {
      if (hasFlag(1140850688))
      {
        startAction(SpriteTable.sequences[30][0]);
      }
    }
    else if (this.actionId == SpriteTable.sequences[30][10]) {
      if (hasFlag(1140850688))
      {
        startAction(SpriteTable.sequences[30][7]);
      }
    }
    else if (this.actionId == SpriteTable.sequences[30][3]) {
      if (hasFlag(1140850688))
      {
        startAction(SpriteTable.sequences[30][0]);
      }
    }
  }

  /**
   * Mode 24 swing. It handles the return of the directional animations, three exits and rope
   * length, and turns key 4 and 8 presses into pendulum pushes. It then advances updatePhysics and
   * places the hero at the pivot plus the rope offset rotated by angle.
   */
  private void updateWarp() {
    // Each directional animation goes back to seq[24][0] at its end flag only once its own key is
    // released.
    if (hasFlag(1140850688) && ((this.actionId == SpriteTable.sequences[24][1] &&
      !KeyInput.isHeld(4)) || (this.actionId == SpriteTable.sequences[24][2] &&
      !KeyInput.isHeld(8)) || (this.actionId == SpriteTable.sequences[24][4] &&
      !KeyInput.isHeld(2)) || (this.actionId == SpriteTable.sequences[24][3] &&
      !KeyInput.isHeld(1))))
    {
      startAction(SpriteTable.sequences[24][0]);
    }

    // 16384 leaves the swing into mode 5, restoring the physics bits that changeAction(24)
    // changed.
    if (KeyInput.isPressed(16384)) {
      changeAction(5);
      moveBy(SpriteTable.sequences[5][1], 0, 1);

      addFlags(1107296256);
      this.physicsFlags |= 16777216;
      this.physicsFlags &= 0xFFFFFFDF;
      return;
    }

    if (this.onRope && (KeyInput.isPressed(1) || KeyInput.isHeld(1))) {
      // Key 1 shortens the rope by 2 per frame, down to 5. Key 2 lengthens it by 5 per frame, and
      // reaching maxY drops the hero off, again restoring the physics bits.
      this.ropeLength -= 2;

      if (this.ropeLength < 5) this.ropeLength = 5;
      if (this.actionId != SpriteTable.sequences[24][3]) {
        startAction(SpriteTable.sequences[24][3]);

        clearFlags(1107296256);
      }
    }

    if (this.onRope && (KeyInput.isPressed(2) || KeyInput.isHeld(2))) {
      this.ropeLength += 5;

      if (this.actionId != SpriteTable.sequences[24][4]) {
        startAction(SpriteTable.sequences[24][4]);

        clearFlags(1107296256);
      }

      if (this.ropeLength >= this.maxY) {
        changeAction(6);
        moveBy(SpriteTable.sequences[6][0], -1, 3);

        this.physicsFlags |= 16777216;
        this.physicsFlags &= 0xFFFFFFDF;
        return;
      }
    }

    if (KeyInput.isHeld(4) && this.canPushLeft) {
      if (this.actionId != SpriteTable.sequences[24][1]) {
        startAction(SpriteTable.sequences[24][1]);
        addFlags(1107296256);
      }

      // A push from rest starts the swing at velocity 8 with accel -swingAccel. A later push with
      // velocity above 0 adds 4. With velocity at or below 0 it adds minus half the magnitude, so
      // -6 becomes -6 + -3 = -9.
      if (this.atRest) {
        this.velocity = 8;
        this.atRest = false;
        this.movingLeft = true;
        this.turning = false;
        this.accel = -this.swingAccel;
      }
      else if (this.velocity <= 0) {
        this.velocity += -Math.abs(this.velocity / 2);
      } else {
        this.velocity += 4;
      }
      this.canPushLeft = false;
    }

    if (KeyInput.isHeld(8) && this.canPushRight) {
      if (this.actionId != SpriteTable.sequences[24][2]) {
        startAction(SpriteTable.sequences[24][2]);
        addFlags(1107296256);
      }

      // Mirror of the key 4 push: from rest, velocity becomes -8 and accel becomes +swingAccel. A
      // velocity at or above 0 gains half its magnitude (6 becomes 9); otherwise 4 is subtracted.
      if (this.atRest) {
        this.velocity = -8;
        this.atRest = false;
        this.movingLeft = false;
        this.turning = false;
        this.accel = this.swingAccel;
      }
      else if (this.velocity >= 0) {
        this.velocity += Math.abs(this.velocity / 2);
      } else {
        this.velocity -= 4;
      }
      this.canPushRight = false;
    }

    updatePhysics();

    // ropeLength is in whole units, so it is shifted into fixed point first. cosScaled and
    // sinScaled give the offsets from the pivot for the current angle.
    int dx = DrawUtil.cosScaled(this.ropeLength << 8, this.angle);
    int dy = DrawUtil.sinScaled(this.ropeLength << 8, this.angle);

    this.posX = this.baseX + dx;
    this.posY = this.baseY + dy;
  }

  /**
   * One pendulum step. When velocity reaches zero or changes sign against movingLeft, the
   * direction flag flips, pushes are enabled again and turning is set. While turning, once angle
   * is back past 64, the swing stops if |velocity| is 2 or less; otherwise accel reverses and
   * angle is snapped to 64.
   */
  private void updatePhysics() {
    if (this.atRest)
      return;
    if ((!this.movingLeft && this.velocity >= 0) || (this.movingLeft && this.velocity <= 0)) {
      this.movingLeft = !this.movingLeft;
      this.velocity = 0;
      this.turning = true;
      this.canPushRight = true;
      this.canPushLeft = true;
    }
    else if (((
      this.movingLeft && this.angle >= 64) || (!this.movingLeft && this.angle <= 64)) && this.turning) {
      if (Math.abs(this.velocity) <= 2) {
        this.atRest = true;
        this.velocity = 0;

        if (this.moveMode == 24) this.posX = this.baseX;

        this.canPushRight = true;
        this.canPushLeft = true;
        return;
      }
      this.accel = -this.accel;
      this.turning = false;
      this.angle = 64;
    }

    // Example: velocity 14 with accel 2 gives 16, which is cut to 15, and angle 60 then becomes
    // 75.
    this.velocity += this.accel;

    if (Math.abs(this.velocity) >= this.maxSpeed) {
      this.velocity = (this.velocity > 0) ? this.maxSpeed : -this.maxSpeed;
    }
    this.angle += this.velocity;

    // This early return only skips the upper check, which cannot apply once angle has been set to
    // 0.
    if (this.angle < 0) {
      this.angle = 0;
      return;
    }
    if (this.angle > 128) {
      this.angle = 128;
    }
  }

  /**
   * Checks, in order, a pending warp, a pending swing, a ladder, a ledge and a wall grab. It
   * returns true when one of them started a new state, so the caller stops for this frame. Each
   * entry is suppressed right after leaving the same mode until stepCounter passes 3, 5 or 10,
   * which keeps the hero from re-entering at once. When nothing applies, a ceiling contact cancels
   * upward speed and false is returned.
   */
  private boolean checkWarp() {
    // With inWarp set, the method returns true even if no warp type's condition matched.
    if (this.inWarp) {
      if (this.warpType == 0 && this.prevMoveMode != 19) {
        this.posY = this.warpY;

        if (this.posX < this.minX) {
          this.posX = this.minX;
        } else if (this.posX > this.maxX) {
          this.posX = this.maxX;
        }

        changeAction(19);

        startAction(SpriteTable.sequences[19][1]);
      }
      else if (this.warpType == 2 && (this.prevMoveMode != 20 || this.stepCounter > 3)) {
        this.posX = this.warpX;
        this.posY = this.warpY;
        setFacing(this.warpArg);
        changeAction(20);
        startAction(SpriteTable.sequences[20][0]);
      }
      else if (this.warpType == 1 && (this.prevMoveMode != 18 || this.stepCounter > 3)) {
        this.posX = this.warpX;

        changeAction(18);

        moveBy(SpriteTable.sequences[18][1], -1, 1);

        if (this.posY < this.minY) this.posY = this.minY;
      }
      else if (this.warpType == 3 && (this.prevMoveMode != 30 || this.stepCounter > 5)) {
        this.posY = this.warpY + 256;

        changeAction(30);
        if (this.posX < this.minX) {
          this.posX = this.minX;
        } else if (this.posX > this.maxX) {
          this.posX = this.maxX;
        }

        // velY - accelY not being negative means the hero is not rising. In that case seq[30][4]
        // starts and shows a popup 30 units left of the hero; otherwise seq[30][0] starts
        // directly.
        if (this.velY - this.accelY >= 0) {
          startAction(SpriteTable.sequences[30][4]);
          GameState.showPopup(false, (this.posX >> 8) - 30, this.posY >> 8, 0, 1, 35, 6, 34, 5, 255, 2, 2, 1);
        } else {
          startAction(SpriteTable.sequences[30][0]);
        }
      }

      clearFlags(1107296256);

      return true;
    }
    if (this.pendingSpecial && (this.prevMoveMode != 24 || this.stepCounter > 5)) {
      moveBy(SpriteTable.sequences[24][0], -1, 1);

      changeAction(24);
      clearFlags(1107296256);

      return true;
    }
    if (this.climbing && (this.prevMoveMode != 23 || this.stepCounter > 10)) {
      // snap to whichever ladder end is closer
      if (this.velY > 0 &&
        Math.abs((this.posY >> 8) - this.ladderBottom) > Math.abs((this.posY >> 8) - this.ladderTop)) {
        // The top is picked only when moving down and nearer to it; every other case uses the
        // bottom. Example: posY 100, top 90, bottom 150, velY positive gives 50 > 10, so the top
        // is used.
        this.posY = this.ladderTop << 8;
      } else {
        this.posY = this.ladderBottom << 8;
      }
      setFacing(this.ladderIndex);
      // posX is ladderX, shifted one unit right when facing -1.
      this.posX = this.ladderX + ((
        (facingSign() == -1) ? 1 : 0) << 8);
      moveBy(SpriteTable.sequences[23][0], -1, 3);
      changeAction(23);
      clearFlags(1107296256);

      return true;
    }
    if (ledgeAhead && this.stepCounter > 5) {
      this.posX = exitX;
      this.posY = exitY;

      changeAction(13);
      startAction(SpriteTable.sequences[13][0]);

      return true;
    }

    if (wallAhead) {
      // Touching a wall always stops horizontal motion, whether or not a grab follows.
      this.velX = 0;

      // A wall grab needs ceilingLeft plus either key 1 or flag 1074003968. Only with key 1 is the
      // hero pushed 2048 (8 units) along facing and given velX 3840 (15 units per frame), so a
      // grab from the flag alone keeps its place.
      if ((KeyInput.isPressed(1) || hasFlag(1074003968)) && ceilingLeft) {
        changeAction(16);
        startAction(SpriteTable.sequences[16][0]);

        moveBy(32, 8, -1);

        if (KeyInput.isPressed(1)) {
          if (facingSign() == 1) {
            this.posX += 2048;
          } else {
            this.posX -= 2048;
          }
          this.velX = (facingSign() == 1) ? 3840 : -3840;
        }

        return true;
      }
    }

    if (ceilingHit && this.velY < 0) this.velY = 0;

    return false;
  }

  /**
   * Mode 16. When seq[16][0] ends, the hero leaves into mode 5, turns around and is given 3840
   * along the new facing.
   */
  private void updateGrab() {
    if (this.actionId == SpriteTable.sequences[16][0] &&
      hasFlag(1140850688)) {
      changeAction(5);
      moveBy(SpriteTable.sequences[5][1], 8, -1);

      mirror();
      this.velX = (facingSign() == 1) ? 3840 : -3840;
    }
  }

  /**
   * Mode 14. A ladder found while posY is at most ladderBottom + 10 units snaps the hero to the
   * ladder bottom and into mode 23; + binds tighter than <<, so the whole sum is shifted. In
   * seq[14][0] and seq[14][1], key 1 leaves to mode 16. seq[14][0] follows ledges and moves to
   * [14][1] on forward release or its end flag. [14][1] lands into mode 7, and [14][2] ends in
   * mode 5 turned around.
   */
  private void updateLadder() {
    if (this.climbing && (this.prevMoveMode != 23 || this.stepCounter > 10) &&
      this.posY <= this.ladderBottom + 10 << 8) {
      this.posY = this.ladderBottom << 8;
      setFacing(this.ladderIndex);
      this.posX = this.ladderX + ((
        (facingSign() == -1) ? 1 : 0) << 8);

      moveBy(SpriteTable.sequences[23][0], -1, 3);

      changeAction(23);
      clearFlags(1107296256);

      setFacing(this.ladderIndex);
    }

    if (this.actionId == SpriteTable.sequences[14][0]) {
      if (KeyInput.isPressed(1)) {
        changeAction(16);
        moveBy(SpriteTable.sequences[16][0], 8, -1);
        return;
      }
      if (ledgeAhead) {
        this.posX = exitX;
        this.posY = exitY;
        return;
      }
      if (!KeyInput.isHeld(keyMaskFor(true)) || hasFlag(1140850688)) {
        addFlags(1107296256);

        startAction(SpriteTable.sequences[14][1]);
        return;
      }
    } else if (this.actionId == SpriteTable.sequences[14][1]) {
      if (KeyInput.isPressed(1)) {
        changeAction(16);
        moveBy(SpriteTable.sequences[16][0], 8, -1);
        return;
      }

      if (onGround) {
        changeAction(7);
        moveBy(SpriteTable.sequences[7][0], 8, -1);
        return;
      }
    } else if (this.actionId == SpriteTable.sequences[14][2] &&
      hasFlag(1140850688)) {
      changeAction(5);
      moveBy(SpriteTable.sequences[5][1], 8, -1);

      mirror();
    }
  }

  /**
   * Mode 15 lasts only while chargeReady holds, no ceiling or floorHitLeft contact occurs, and key
   * 1 or the altKeyMaskFor(true) key stays held. Otherwise the hero falls.
   */
  private void updateCharge() {
    if (!chargeReady || ceilingHit || floorHitLeft || !KeyInput.isHeld(0x1 |
        altKeyMaskFor(true))) {
      changeAction(6);
      startAction(SpriteTable.sequences[6][0]);
    }
  }

  /**
   * Mode 13: key 1 leaves to mode 12, and key 2 drops to mode 6 with no horizontal speed.
   * seq[13][1] drops the same way once stepCounter reaches 30, and seq[13][2] and [13][3] return
   * to seq[13][0].
   */
  private void updateSpin() {
    if (KeyInput.isPressed(1)) {
      changeAction(12);
      startAction(SpriteTable.sequences[12][0]);

      addFlags(1107296256);
      return;
    }

    if (KeyInput.isPressed(2)) {
      changeAction(6);
      moveBy(SpriteTable.sequences[6][0], 8, 1);
      this.velX = 0;
      return;
    }
    if (this.actionId == SpriteTable.sequences[13][3]) {
      if (hasFlag(1140850688))
      {
        startAction(SpriteTable.sequences[13][0]);
      }
    }
    else if (this.actionId == SpriteTable.sequences[13][1]) {
      if (this.stepCounter >= 30) {
        changeAction(6);
        moveBy(SpriteTable.sequences[6][0], 8, 1);
        this.velX = 0;
      }
    }
    else if (this.actionId == SpriteTable.sequences[13][2]) {
      if (hasFlag(1140850688)) {
        startAction(SpriteTable.sequences[13][0]);
      }
    }
  }

  /**
   * Mode 19 keeps the body rectangle inside minX..maxX, judged by the position after this frame's
   * velX, and pins posY to warpY. Example: minX 1000, left edge tempRect[0] = -4, and a step that
   * would cross gives posX 1000 + 1024 = 2024 with velX 0.
   */
  private void updateSlide() {
    getRectRaw(1, tempRect);

    if (this.posX + this.velX + (tempRect[0] << 8) < this.minX) {
      this.posX = this.minX - (tempRect[0] << 8);
      this.velX = 0;
    }
    else if (this.posX + this.velX + (tempRect[2] << 8) > this.maxX) {
      this.posX = this.maxX - (tempRect[2] << 8);
      this.velX = 0;
    }

    this.posY = this.warpY;

    // Any end flag restores seq[19][1] before the branches below, so the attack and hit poses fall
    // back to it.
    if (hasFlag(1140850688))
    {
      startAction(SpriteTable.sequences[19][1]);
    }

    if (this.actionId == SpriteTable.sequences[19][1]) {
      // From the rest pose, forward moves and the turn-around key turns and then moves. 16384
      // attacks with seq[19][3], and key 2 or leaving the zone drops the hero.
      if (KeyInput.isPressed(keyMaskFor(true)) || KeyInput.isHeld(keyMaskFor(true))) {
        startAction(SpriteTable.sequences[19][0]);
      }
      else if (KeyInput.isPressed(keyMaskFor(false)) || KeyInput.isHeld(keyMaskFor(false))) {
        mirror();
        startAction(SpriteTable.sequences[19][0]);
      }
      else if (KeyInput.isPressed(16384)) {
        startAction(SpriteTable.sequences[19][3]);
      }
      else if (KeyInput.isPressed(2) || !this.inWarp) {
        changeAction(6);

        moveBy(SpriteTable.sequences[6][0], -1, 1);
      }
    }
    else if (this.actionId == SpriteTable.sequences[19][0]) {
      if (!KeyInput.isHeld(keyMaskFor(true)) && !KeyInput.isHeld(keyMaskFor(false))) {
        startAction(SpriteTable.sequences[19][1]);
      }
      else if (KeyInput.isPressed(16384)) {
        startAction(SpriteTable.sequences[19][3]);
      }
    }
    else if (this.actionId == SpriteTable.sequences[19][3]) {
      attackNearby();

      if (hasFlag(1140850688))
      {
        startAction(SpriteTable.sequences[19][1]);
      }
    }
    else if (this.actionId == SpriteTable.sequences[19][2]) {
      if (hasFlag(1140850688))
      {
        startAction(SpriteTable.sequences[19][1]);
      }
    }
  }

  /**
   * Mode 26. It reads collider without a null check, so it relies on collider being set while in
   * this mode. Holding key 4 while right of the box, or key 8 while left of it, picks seq[26][2].
   * The other direction picks seq[26][3], but only if canPushFurther allows; both then call
   * followBox.
   */
  private void updatePull() {
    if (!onGround) {
      changeAction(6);
      startAction(SpriteTable.sequences[6][0]);
      return;
    }
    if (this.actionId == SpriteTable.sequences[26][1]) {
      if (KeyInput.isHeld(4) || KeyInput.isHeld(8)) {
        boolean left;
        if ((left = KeyInput.isHeld(4)) && this.posX > this.collider.posX || !left && this.posX < this.collider.posX) {
          startAction(SpriteTable.sequences[26][2]);
        } else {
          if (!canPushFurther()) {
            return;
          }
          startAction(SpriteTable.sequences[26][3]);
        }
        followBox();
        return;
      }
      // From seq[26][1], 16384 or key 2 lets go. The box stops and the hero shifts 1024 (4 units),
      // left when flag -2147483647 is set and right otherwise, before going idle.
      if (KeyInput.isPressed(16384) || KeyInput.isPressed(2)) {
        this.collider.velX = 0;
        this.posX += hasFlag(-2147483647) ? -1024 : 1024;
        changeAction(0);
        startAction(SpriteTable.sequences[0][0]);
        return;
      }
      if (KeyInput.isHeld(1) && canPushBox()) {
        this.posX = levelOffsetX;
        this.posY = levelOffsetY;
        changeAction(27);
        addFlags(1107296256);
        startAction(SpriteTable.sequences[27][0]);
        return;
      }
    } else if (this.actionId == SpriteTable.sequences[26][0]) {
      if (KeyInput.isHeld(4) || KeyInput.isHeld(8)) {
        boolean left;
        if ((left = KeyInput.isHeld(4)) && this.posX > this.collider.posX || !left && this.posX < this.collider.posX) {
          startAction(SpriteTable.sequences[26][2]);
        } else {
          if (!canPushFurther()) {
            return;
          }
          startAction(SpriteTable.sequences[26][3]);
        }
        followBox();
        return;
      }
      if (KeyInput.isHeld(1) && canPushBox()) {
        this.posX = levelOffsetX;
        this.posY = levelOffsetY;
        changeAction(27);
        addFlags(1107296256);
        startAction(SpriteTable.sequences[27][0]);
        return;
      }
    } else if (this.actionId == SpriteTable.sequences[26][2]) {
      followBox();
      // seq[26][2] returns to seq[26][0] and stops the box when the hero has stopped or the key
      // matching facing is released.
      if (this.collider != null && (this.velX == 0 || this.actionId == SpriteTable.sequences[26][2]
          && (facingSign() == -1 && !KeyInput.isHeld(4) || facingSign() == 1 && !KeyInput.isHeld(8)))) {
        startAction(SpriteTable.sequences[26][0]);
        this.collider.velX = 0;
        return;
      }
    } else if (this.actionId == SpriteTable.sequences[26][3]
        && (facingSign() == 1 && !KeyInput.isHeld(4) || facingSign() == -1 && !KeyInput.isHeld(8) || !canPushFurther())) {
      // seq[26][3] goes back to seq[26][1] and stops the box when the key opposite to facing is
      // released or canPushFurther refuses.
      startAction(SpriteTable.sequences[26][1]);
      this.collider.velX = 0;
    }
  }

  /**
   * Mode 27. When seq[27][0] ends, updatePlatform runs and the hero goes idle through moveBy, with
   * the camera flag cleared both before and after.
   */
  private void updateDrop() {
    if (this.actionId == SpriteTable.sequences[27][0] && hasFlag(1140850688)) {
      clearFlags(1107296256);

      updatePlatform();

      changeAction(0);
      moveBy(SpriteTable.sequences[0][0], 8, 3);

      clearFlags(1107296256);
    }
  }

  /**
   * Mode 28; it also handles seq[5][4] when started from seq[28][5]. In seq[28][0] the hero moves
   * vertically at 1024 (4 units per frame) between 16-unit rows, waiting for the end flag or the
   * timers[0] marker before each move. Left or right leave through seq[28][5], and down on the
   * ground leaves through seq[28][1]. Flag 1207959552, set when a move starts off frame 0, decides
   * whether seq[28][1] and seq[28][2] stay in mode 28 or end in idle.
   */
  private void updateCombo() {
    if (this.actionId == SpriteTable.sequences[28][0]) {
      // A key counts if held or pressed. The non-short-circuit | evaluates both tests.
      boolean up = KeyInput.isHeld(1) | KeyInput.isPressed(1);
      boolean down = KeyInput.isHeld(2) | KeyInput.isPressed(2);
      boolean left = KeyInput.isHeld(4) | KeyInput.isPressed(4);
      boolean right = KeyInput.isHeld(8) | KeyInput.isPressed(8);

      // Rising with no ceiling contact of either kind ends in seq[28][2]. The row snap maps a top
      // edge of 37 to 2 * 16 + 15 = 47 units before shifting into fixed point.
      if (this.velY < 0 && !ceilingRight && !ceilingHit) {
        getRect(1, tempRect);

        // align to the bottom of the tile row
        this.posY = tempRect[1] / 16 * 16 + 16 - 1 << 8;
        clearFlags(1241513984);
        startAction(SpriteTable.sequences[28][2]);
        return;
      }

      // Falling onto ground counts as a down request and raises the end flag so the down branch
      // runs now. Falling without ceilingRight drops into mode 6.
      if (this.velY > 0 && onGround) {
        down = true;
        addFlags(1140850688);
      }
      else if (this.velY > 0 && !ceilingRight) {
        changeAction(6);
        moveBy(SpriteTable.sequences[6][0], -1, 1);
      }

      clearFlags(1342177280);

      // A repeated key 2 starts seq[28][4], which deals damage until the hero lands.
      if (KeyInput.isRepeated(2)) {
        clearFlags(1509949440);
        startAction(SpriteTable.sequences[28][4]);
        return;
      }

      // 16384 plays seq[28][3] only when findNearest returns an actor with health left.
      if (KeyInput.isPressed(16384)) {
        getRectRaw(1, tempRect);
        Actor actor;
        if ((actor = findNearest(-1, 1, 20, 0, -1)) != null &&
          actor.stats[4] > 0)
        {
          startAction(SpriteTable.sequences[28][3]);
        }
      }

      // timers[0] == 1 is a one-shot marker, set by updateSpawn, by seq[5][4] and when a row move
      // resumes; it raises the end flag once. findTargetKind also reads timers[0] as an attack
      // range, and reset() reloads it.
      if (this.timers[0] == 1) {
        addFlags(1140850688);
        this.timers[0] = 0;
      }

      if (!hasFlag(1140850688)) {
        return;
      }
      // Moving up while not falling, or down while not rising, restarts seq[28][0] with velY -1024
      // or 1024. An up move under ceilingHit does nothing.
      if ((up && this.velY <= 0) || (down && this.velY >= 0)) {
        if (!up || !ceilingHit) {
          if (this.frameIndex == 0) {
            addFlags(1107296256);
            clearFlags(1207959552);
            startAction(SpriteTable.sequences[28][0]);
          }
          else {
            addFlags(1107296256);
            addFlags(1207959552);
            startAction(SpriteTable.sequences[28][0]);
          }
          this.velY = up ? -1024 : 1024;
        }

        if (down) {
          if (onGround) {
            getRect(1, tempRect);

            // Landing snaps the body's bottom edge to the last unit of its 16-unit row before
            // seq[28][1] starts.
            this.posY = tempRect[3] / 16 * 16 + 16 - 1 << 8;
            clearFlags(1241513984);
            addFlags(1107296256);

            startAction(SpriteTable.sequences[28][1]);
            return;
          }
        } else if (up && !ceilingRight && !ceilingHit) {
          getRect(1, tempRect);

          this.posY = tempRect[1] / 16 * 16 + 16 - 1 << 8;
          clearFlags(1241513984);

          startAction(SpriteTable.sequences[28][2]);
          return;
        }
      }
      else {
        if (left || right) {
          if (left) {
            setFacing(-1);
            clearFlags(1509949440);
            startAction(SpriteTable.sequences[28][5]);
            return;
          }
          clearFlags(1509949440);
          setFacing(1);
          startAction(SpriteTable.sequences[28][5]);
          return;
        }
        // With no direction held, the hero stops in place and waitTicks is set to -1.
        this.waitTicks = -1;
        this.velY = 0;
      }
      return;
    }

    // seq[28][1] ends in idle unless the move started off frame 0. In that case the hero is raised
    // by hitBox[3] + 1 units and seq[28][0] resumes with the one-shot marker.
    if (this.actionId == SpriteTable.sequences[28][1]) {
      if (hasFlag(1140850688)) {
        clearFlags(1107296256);
        if (!hasFlag(1207959552)) {
          changeAction(0);
          startAction(SpriteTable.sequences[0][0]);
          return;
        }
        clearFlags(1207959552);

        addFlags(1342177280);
        startAction(SpriteTable.sequences[28][0]);

        this.posY -= this.hitBox[3] + 1 << 8;
        this.timers[0] = 1;
        return;
      }
    }
    else if (this.actionId == SpriteTable.sequences[28][2]) {
      if (hasFlag(1207959552)) {
        if (hasFlag(1140850688)) {
          addFlags(1342177280);

          this.timers[0] = 1;
          startAction(SpriteTable.sequences[28][0]);
          return;
        }
      }
      else if (hasFlag(1140850688)) {
        changeAction(0);
        startAction(SpriteTable.sequences[0][0]);
        return;
      }
    }
    else if (this.actionId == SpriteTable.sequences[28][4]) {
      attackNearby();

      if (this.velY > 0 && !ceilingRight) {
        changeAction(6);
        moveBy(SpriteTable.sequences[6][0], -1, 1);
      }

      if (onGround) {
        getRect(1, tempRect);

        this.posY = tempRect[3] / 16 * 16 + 16 - 1 << 8;

        changeAction(0);

        startAction(SpriteTable.sequences[0][0]);
        return;
      }
    }
    else if (this.actionId == SpriteTable.sequences[28][5]) {
      checkWarp();

      if (hasFlag(1140850688)) {
        // Ending seq[28][5] lowers the hero by hitBox[3] units and hands over to seq[5][4], still
        // in mode 28.
        this.posY += this.hitBox[3] << 8;

        addFlags(1107296256);

        startAction(SpriteTable.sequences[5][4]);
        return;
      }
    }
    else if (this.actionId == SpriteTable.sequences[5][4]) {
      checkWarp();

      if (hasFlag(1140850688)) {
        changeAction(6);
        clearFlags(1090519040);
        moveBy(SpriteTable.sequences[6][0], -1, 1);
        return;
      }
      if (onGround) {
        clearFlags(1107296256);

        changeAction(7);
        startAction(SpriteTable.sequences[7][0]);
      }

      // ceilingRight during seq[5][4] re-enters seq[28][0] with the same setup as updateSpawn.
      if (ceilingRight) {
        changeAction(28);

        addFlags(1342177280);
        this.timers[0] = 1;
        startAction(SpriteTable.sequences[28][0]);

        this.posX = exitX;
        this.posY = exitY - (this.hitBox[3] - this.hitBox[1] << 8);
        return;
      }
    }
    else if (this.actionId == SpriteTable.sequences[28][6]) {
      if (hasFlag(1140850688))
      {
        startAction(SpriteTable.sequences[28][0]);
        return;
      }
    }
    else if (this.actionId == SpriteTable.sequences[28][3]) {
      attackNearby();

      if (hasFlag(1140850688))
      {
        startAction(SpriteTable.sequences[28][0]);
      }
    }
  }

  /**
   * Reacts to collider events. Event 1 adopts the actor as collider (unless seq[5][0] plays) and
   * may enter mode 26. From mode 0 this needs 16384 pressed and class flag 16, and starts
   * seq[26][1] with KeyInput.reset so the press is not reused. From modes 1 or 2 with class flag
   * 16, it starts seq[26][0] if no wall is near. Both need a vertical gap under 1024. Event 2
   * releases the actor if it is the collider, event 3 adopts it and records posX for class flag 4,
   * and event 4 forgets it and runs move().
   */
  private void handlePushPull(int event, Actor actor) {
    switch (event) {
      case 1:
        // equals keeps the same actor from being adopted again, which would run updatePlatform
        // again.
        if ((this.collider == null || !this.collider.equals(actor)) && this.actionId != SpriteTable.sequences[5][0]) {
          this.collider = actor;
          updatePlatform();
        }
        if (actor != null && isBehind(actor)) {
          if (this.moveMode != 1 && this.moveMode != 2 || !actor.hasClassFlag(16)) {
            if (this.moveMode == 0 && actor.hasClassFlag(16) && KeyInput.isPressed(16384) && Math.abs(this.posY - actor.posY) < 1024) {
              changeAction(26);
              startAction(SpriteTable.sequences[26][1]);
              followBox();
              KeyInput.reset();
              return;
            }
            break;
          }
          if (Math.abs(this.posY - actor.posY) < 1024 && !wallAhead && !wallBehind) {
            changeAction(26);
            startAction(SpriteTable.sequences[26][0]);
            followBox();
            return;
          }
        }
        break;
      case 2:
        if (this.collider != null && this.collider.equals(actor)) {
          this.collider.velX = 0;
          this.collider = null;
          if (this.moveMode == 26) {
            changeAction(0);
            startAction(SpriteTable.sequences[0][0]);
          }
        }
        break;
      case 3:
        if ((this.collider == null || !this.collider.equals(actor)) && this.actionId != SpriteTable.sequences[5][0]) {
          this.collider = actor;
          updatePlatform();
        }
        if (this.collider != null && this.collider.hasClassFlag(4)) {
          levelOffsetX = this.collider.posX;
          return;
        }
        break;
      case 4:
        if (this.collider != null && this.collider.equals(actor)) {
          this.collider = null;
          move();
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Keeps the hero flush against the box: the box takes the hero's velX, then the hero is placed
   * edge to edge with it. With flag -2147483647 set, the hero's left edge meets the box's right
   * edge; otherwise the hero's right edge meets the box's left edge. With a wall ahead, only
   * seq[26][0] and [26][1] keep contact, and any other pose lets go through event 2.
   */
  private void followBox() {
    if (this.collider == null) {
      GameFlags.check(false, "m_pushpullObj is null(in followBox())");
      return;
    }
    this.collider.velX = this.velX;
    this.collider.getRectRaw(1, tempRect);
    getRectRaw(1, otherRect);
    if (hasFlag(-2147483647)) {
      if (!wallAhead || this.actionId == SpriteTable.sequences[26][1] || this.actionId == SpriteTable.sequences[26][0]) {
        // Example: box posX 5120, box right edge 8 and hero left edge -6 give posX 5120 + (14 <<
        // 8) = 8704.
        this.posX = this.collider.posX + (tempRect[2] - otherRect[0] << 8);
        return;
      }
    } else if (!wallAhead || this.actionId == SpriteTable.sequences[26][1] || this.actionId == SpriteTable.sequences[26][0]) {
      this.posX = this.collider.posX + (tempRect[0] - otherRect[2] << 8);
      return;
    }
    handlePushPull(2, this.collider);
  }

  /**
   * Further movement is refused only when wallBehind and floorHit are both set.
   */
  private static boolean canPushFurther() {
    if (wallBehind && floorHit) {
      return false;
    }
    return true;
  }

  /**
   * Decides whether the hero can climb onto a box, and where. It looks 15 units past the hitbox
   * edge on the facing side and steps one 16-unit column back toward the hero. Tile type 10
   * anywhere from one body height above the top down to the feet rejects the climb. The collider
   * then needs class flag 16, the hero's exact posY and the side chosen by flag -2147483647;
   * levelOffsetX/Y become its top corner, one unit higher.
   */
  private boolean canPushBox() {
    int aheadX = (this.posX >> 8) + ((facingSign() == -1) ? (this.hitBox[0] - 15) : (this.hitBox[2] + 15));

    // Example: posX >> 8 = 100, hitBox[2] = 8 and facing 1 give aheadX 123, then 123 / 16 = 7, so
    // column 6 is checked.
    int column = aheadX / 16 + ((facingSign() == -1) ? 1 : -1);

    int bottom = ((this.posY >> 8) + this.hitBox[3]) / 16;
    int top = ((this.posY >> 8) + this.hitBox[1]) / 16;
    // With a top row of 5 and a bottom row of 7, rows 3..7 are tested.
    for (int row = top - (bottom - top); row <= bottom; row++) {
      if (TileMap.getTileType(column, row) == 10) return false;
    }
    if (this.collider != null && this.collider.hasClassFlag(16)) {
      this.collider.getRectRaw(1, tempRect);
      short[] rect = tempRect;

      if (this.posY == this.collider.posY)
      {
        if (hasFlag(-2147483647) && this.posX > this.collider.posX) {
          levelOffsetX = this.collider.posX + (rect[2] << 8);
          levelOffsetY = this.collider.posY + (rect[1] << 8) - 256;

          return true;
        }
        if (!hasFlag(-2147483647) && this.posX < this.collider.posX) {
          levelOffsetX = this.collider.posX + (rect[0] << 8);
          levelOffsetY = this.collider.posY + (rect[1] << 8) - 256;

          return true;
        }
      }
    }
    return false;
  }

  /**
   * Opens a fresh 15-frame combo window at step 0 with nothing queued.
   */
  private void resetCombo() {
    this.attackTimer = 15;

    pendingCombo = -1;

    comboStep = 0;
  }

  /**
   * Counts the combo window down unless holdingCharge freezes it. While the window is open,
   * pressing the key for the current step queues row 0; once attackTimer reaches 0, nothing is
   * queued.
   */
  private void tickCombo() {
    if (this.attackTimer <= 0) {
      return;
    }

    if (!holdingCharge) {
      this.attackTimer--;
    }
    if (0 < keyMaskCount) {
      if (KeyInput.isPressed(keyMasks[0][comboStep])) {
        pendingCombo = 0;
      }
      return;
    }
  }

  /**
   * Starts the queued combo action and returns false when nothing was started. Steps after the
   * first need hit flag 1073807360 from attackNearby, so chains only continue after a hit. A hit
   * also refills stats[6] by 5% of stats[7], for example 10 for a cap of 200. comboStep then
   * advances and wraps after the third action, and the queue is emptied.
   */
  private boolean checkKeyIndex() {
    if (pendingCombo < 0) {
      return false;
    }
    if (!hasFlag(1073807360) && comboStep != 0)
    {
      return false;
    }

    if (hasFlag(1073807360)) {
      this.stats[6] = (short)(this.stats[6] + 5 * this.stats[7] / 100);

      clampStats();
    }

    // Trace for resolveAttack kind 1: resetCombo opens the window, tickCombo sees 16384 pressed
    // and queues row 0, and this call starts comboActions[0][0] = 37 with comboStep becoming 1.
    startAction(comboActions[pendingCombo][comboStep]);

    comboStep = (byte)(comboStep + 1);
    System.out.println(new StringBuffer().append("checkKeyIndex====").append(comboStep).toString());
    if (comboStep >= comboActions[pendingCombo].length) comboStep = 0;

    pendingCombo = -1;

    return true;
  }

  /**
   * Attack input for the ground modes. 16384 in mode 2 starts seq[8][3]. Key 16 sets
   * holdingCharge, and only when stats[6] equals its cap stats[7] does it empty the pool and start
   * action 43 in mode 8. Otherwise 16384 pressed or held goes to resolveAttack.
   */
  private void handleFight() {
    if (KeyInput.isPressed(16384) && this.moveMode == 2) {
      changeAction(8);
      startAction(SpriteTable.sequences[8][3]);
      return;
    }
    if (KeyInput.isPressed(16)) {
      if (this.stats[6] == this.stats[7]) {
        changeAction(8);

        this.stats[6] = 0;
        startAction(43);
      }
      holdingCharge = true;
      return;
    }
    if (KeyInput.isPressed(16384) || KeyInput.isHeld(16384))
    {
      resolveAttack();
    }
  }

  /**
   * Classifies an attack press; the first match wins. It returns 4 when both targets are within
   * timers[0] in either direction, and 2 when a target overlaps the body box with margin 16 and
   * passes both isBehind tests. It returns 5, 6 or 7 when a target in front is within timers[1],
   * [2] or [3], and 1 otherwise. It returns -1 unless 16384 was pressed this frame, even if the
   * key is held.
   */
  private byte findTargetKind() {
    getRectRaw(1, tempRect);

    short[] rect = tempRect;

    if (KeyInput.isPressed(16384)) {
      if (inAttackRange(this.timers[0], this.frontTarget, false) &&
        inAttackRange(this.timers[0], this.backTarget, false))
      {
        return 4;
      }

      if ((this.frontTarget != null &&
        !this.frontTarget.isBehind(this) && this.frontTarget
        .overlapsBox(this.posX, this.posY, rect, 16) && isBehind(this.frontTarget)) || (this.backTarget != null &&
        !this.backTarget.isBehind(this) && this.backTarget.overlapsBox(this.posX, this.posY, rect, 16) && isBehind(this.backTarget)))
      {
        return 2;
      }

      if (inAttackRange(this.timers[1], this.frontTarget, true) || inAttackRange(this.timers[1], this.backTarget, true))
      {
        return 5;
      }

      if (inAttackRange(this.timers[2], this.frontTarget, true) || inAttackRange(this.timers[2], this.backTarget, true))
      {
        return 6;
      }

      if (inAttackRange(this.timers[3], this.frontTarget, true) || inAttackRange(this.timers[3], this.backTarget, true))
      {
        return 7;
      }

      return 1;
    }
    return -1;
  }

  /**
   * A negative range disables the check, and a null target never matches. The target must be
   * within 14 units vertically. With inFront, it must also be on the side set by flag -2147483647:
   * left of the hero when set, right or level when clear. Example: hero 100, target 130, range 40,
   * flag clear gives distance 30, so true.
   */
  private boolean inAttackRange(int range, Actor target, boolean inFront) {
    if (range < 0)
    {
      return false;
    }
    if (target == null) return false;

    int heroX = this.posX >> 8;
    int heroY = this.posY >> 8;
    int targetX = target.posX >> 8;
    int targetY = target.posY >> 8;

    if (Math.abs(targetY - heroY) >= 15)
      return false;
    if (inFront)
    {
      if (heroX > targetX != hasFlag(-2147483647)) {
        return false;
      }
    }
    if (Math.abs(heroX - targetX) <= range)
      return true;
    return false;
  }

  /**
   * Maps findTargetKind to an action. Kinds 4, 5, 6 and 7 start mode 8 with seq[8][5], [8][0],
   * [8][1] and [8][2]. Kind 1 starts a fresh combo in mode 8. Kind 2 starts mode 9 and sets
   * GameState.flashing, which checkDeath and updateDown clear. -1 does nothing.
   */
  private void resolveAttack() {
    byte kind;
    if ((kind = findTargetKind()) == 4) {
      changeAction(8);
      startAction(SpriteTable.sequences[8][5]);
    }

    if (kind == 5) {
      changeAction(8);
      startAction(SpriteTable.sequences[8][0]);
    }

    if (kind == 6) {
      changeAction(8);
      startAction(SpriteTable.sequences[8][1]);
    }

    if (kind == 7) {
      changeAction(8);
      startAction(SpriteTable.sequences[8][2]);
    }

    if (kind == 1) {
      changeAction(8);
      resetCombo();
      tickCombo();
      checkKeyIndex();
      return;
    }
    if (kind == 2) {
      changeAction(9);
      startAction(SpriteTable.sequences[9][0]);

      GameState.flashing = true;
    }
  }

  /**
   * Settles the hero after an action, first snapping with moveBy when coming from mode 12.
   * scanTiles refreshes the collision results for the body rectangle. A ceiling above forces mode
   * 4 with stepCounter 5, mode 2 continues as mode 3, and everything else becomes idle.
   */
  public final void returnToStance() {
    if (this.moveMode == 12) {
      moveBy(SpriteTable.sequences[0][0], 8, -1);
    }
    startAction(SpriteTable.sequences[0][0]);

    getRect(1, tempRect);

    scanTiles(tempRect, facingSign());

    if (ceilingHit) {
      changeAction(4);

      startAction(SpriteTable.sequences[4][0]);

      this.stepCounter = 5;
      return;
    }
    if (this.moveMode == 2) {
      changeAction(3);

      startAction(SpriteTable.sequences[3][0]);
      return;
    }
    changeAction(0);

    startAction(SpriteTable.sequences[0][0]);
  }

  /**
   * Keys 512 and 256 start seq[4][1] as if facing 1 or -1, without changing facing. When the key
   * points against facing, facing is flipped just around startAction and restored, then
   * updateHitBox recomputes the box. Nothing happens if neither key is pressed or mode 4 is
   * refused, and with both pressed both branches run.
   */
  private void handleWalkAssist() {
    boolean leftPressed = KeyInput.isPressed(256);
    boolean rightPressed = KeyInput.isPressed(512);

    if (!leftPressed && !rightPressed || !changeAction(4))
      return;
    if (rightPressed && facingSign() == 1) {
      startAction(SpriteTable.sequences[4][1]);
      setFacing(1);
    }
    else if (rightPressed && facingSign() == -1) {
      setFacing(1);
      startAction(SpriteTable.sequences[4][1]);
      setFacing(-1);
      updateHitBox();
    }

    if (leftPressed && facingSign() == 1) {
      setFacing(-1);
      startAction(SpriteTable.sequences[4][1]);
      setFacing(1);
      updateHitBox();
      return;
    }
    if (leftPressed && facingSign() == -1) {
      startAction(SpriteTable.sequences[4][1]);
    }
  }

  /**
   * Adds stats[0] to health and caps it at stats[5]: 95 + 10 with a cap of 100 gives 100.
   */
  private void regenHealth() {
    this.stats[4] = (short)(this.stats[4] + this.stats[0]);
    this.stats[4] = (this.stats[4] >= this.stats[5]) ? this.stats[5] : this.stats[4];
  }

  private int totalItemCount() {
    return equipCount() + bagCount();
  }

  /**
   * Stacks equipment. When the combined equip and bag count exceeds 5000, it logs a message and
   * returns false. A stored item matched by ItemData.sameItem gets its count raised and the
   * argument is not stored. Otherwise the argument's own count is raised and it is stored under
   * its id as a string.
   */
  public final boolean addEquip(ItemData newItem) {
    if (totalItemCount() > 5000) {
      System.out.println("error: 物品栏已满，不可添加物品");
      return false;
    }
    for (Enumeration<String> enumeration = this.equipItems.keys(); enumeration.hasMoreElements(); ) {
      String key = enumeration.nextElement();
      ItemData existing = (ItemData)this.equipItems.get(key);
      if (ItemData.sameItem(existing, newItem)) {
        existing.values[2] = (short)(existing.values[2] + 1);
        return true;
      }
    }
    newItem.values[2] = (short)(newItem.values[2] + 1);

    this.equipItems.put(String.valueOf(newItem.getId()), newItem);

    return true;
  }

  /**
   * Linear scan that parses every key and returns the item under the first one equal to id, or
   * null.
   */
  public final ItemData findEquip(int id) {
    for (Enumeration<String> enumeration = this.equipItems.keys(); enumeration.hasMoreElements(); ) {
      String key = enumeration.nextElement();
      if (Integer.parseInt(key) == id)
        return (ItemData)this.equipItems.get(key);
    }
    return null;
  }

  /**
   * Lowers a stack by count and removes the entry when nothing remains. A negative id logs a
   * message and fails, and an id not in the table returns false. The worn slots in stats 20..24
   * are not touched.
   */
  public final boolean removeItem(int id, int count) {
    if (id < 0) {
      System.out.println("error: 丢弃物品不存在");
      return false;
    }
    ItemData itemData = (ItemData)this.equipItems.get(String.valueOf(id));

    if (itemData != null) {
      int remaining = itemData.values[2] - count;
      if (remaining > 0) {
        itemData.values[2] = (short)remaining;
      }
      else {
        this.equipItems.remove(String.valueOf(id));
      }
      return true;
    }
    return false;
  }

  /**
   * Wears an item expected to be in equipItems; its level requirement getAttr(2) must not exceed
   * the hero's level. Types 0..4 map to slots 20..24, and an item already worn in that slot is
   * taken off first. The new id is then recorded and its non-zero bonuses are added index by
   * index, so bonus[3] = 5 raises stats[3] by 5, before clampStats runs.
   */
  public final boolean putOnEquip(int id) {
    ItemData itemData = (ItemData)this.equipItems.get(String.valueOf(id));

    if (this.stats[19] < itemData.getAttr(2)) {
      System.out.println("putOnEquip()->equipID=" + id + ", heroLevel=" + this.stats[19] + ", equipLevel=" + itemData.getAttr(2) + ",\u7b49\u7ea7\u4e0d\u591f！\u65e0\u6cd5\u7a7f");

      return false;
    }
    int slot = -1;

    switch (itemData.getType()) {
      case 0:
        slot = 20;
        break;
      case 1:
        slot = 21;
        break;
      case 2:
        slot = 22;
        break;
      case 3:
        slot = 23;
        break;
      case 4:
        slot = 24;
        break;
    }

    if (this.stats[slot] != -1) takeOffEquip(this.stats[slot]);
    this.stats[slot] = (short)id;
    short[] bonus = itemData.getStats();
    for (int i = 0; i < bonus.length; i++) {
      if (bonus[i] != 0) this.stats[i] = (short)(this.stats[i] + bonus[i]);
    }
    clampStats();
    return true;
  }

  /**
   * Wears by id, so the item must already have been stored by addEquip.
   */
  private boolean putOnItem(ItemData itemData) {
    return putOnEquip(itemData.getId());
  }

  /**
   * Reverses putOnEquip for a worn item id: it empties the slot with -1 and subtracts the item's
   * bonuses before clampStats runs.
   */
  private boolean takeOffEquip(int id) {
    ItemData itemData = (ItemData)this.equipItems.get(String.valueOf(id));

    int slot = -1;

    switch (itemData.getType()) {
      case 0:
        slot = 20;
        break;
      case 1:
        slot = 21;
        break;
      case 2:
        slot = 22;
        break;
      case 3:
        slot = 23;
        break;
      case 4:
        slot = 24;
        break;
    }

    this.stats[slot] = -1;
    short[] bonus = itemData.getStats();
    for (int i = 0; i < bonus.length; i++) {
      if (bonus[i] != 0) this.stats[i] = (short)(this.stats[i] - bonus[i]);
    }
    clampStats();
    return true;
  }

  /**
   * Sums stack counts and skips negative ones. The short total feeds the 5000 limit.
   */
  private short equipCount() {
    short total = 0;

    for (Enumeration<String> enumeration = this.equipItems.keys(); enumeration.hasMoreElements(); ) {
      String key = enumeration.nextElement();
      ItemData itemData = (ItemData)this.equipItems.get(key);

      short count = itemData.values[2];
      if (count >= 0) total = (short)(total + count);
    }
    return total;
  }

  /**
   * Uses the same stacking and limit as addEquip, but stores into bagItems.
   */
  public final boolean addBagItem(ItemData newItem) {
    if (totalItemCount() > 5000) {
      System.out.println("error: 物品栏已满，不可添加物品");
      return false;
    }
    for (Enumeration<String> enumeration = this.bagItems.keys(); enumeration.hasMoreElements(); ) {
      String key = enumeration.nextElement();
      ItemData existing = (ItemData)this.bagItems.get(key);
      if (ItemData.sameItem(existing, newItem)) {
        existing.values[2] = (short)(existing.values[2] + 1);
        return true;
      }
    }
    newItem.values[2] = (short)(newItem.values[2] + 1);

    this.bagItems.put(String.valueOf(newItem.getId()), newItem);

    return true;
  }

  /**
   * Uses one item from a stack in bagItems, and returns false for an empty stack. The item's
   * non-zero bonuses are added to stats permanently and clampStats runs. The entry is removed when
   * the count reaches 0.
   */
  public final boolean useBagItem(int id) {
    ItemData itemData = (ItemData)this.bagItems.get(String.valueOf(id));

    if (itemData.values[2] > 0) {
      itemData.values[2] = (short)(itemData.values[2] - 1);

      short[] bonus = itemData.getStats();
      for (int i = 0; i < bonus.length; i++) {
        if (bonus[i] != 0) this.stats[i] = (short)(this.stats[i] + bonus[i]);
      }
      clampStats();

      if (itemData.values[2] <= 0) this.bagItems.remove(String.valueOf(id));
      return true;
    }
    return false;
  }

  /**
   * Lowers a stack in bagItems by count and removes it when none remain. It expects the id to be
   * present and always returns true.
   */
  public final boolean dropBagItem(int id, int count) {
    ItemData itemData = (ItemData)this.bagItems.get(String.valueOf(id));

    int remaining = itemData.values[2] - count;
    if (remaining > 0) {
      itemData.values[2] = (short)remaining;
    }
    else {
      this.bagItems.remove(String.valueOf(id));
    }
    return true;
  }

  /**
   * Works like equipCount, but does not count entries whose getType() is 1.
   */
  private short bagCount() {
    short total = 0;

    for (Enumeration<String> enumeration = this.bagItems.keys(); enumeration.hasMoreElements(); ) {
      String key = enumeration.nextElement();
      ItemData itemData = (ItemData)this.bagItems.get(key);
      if (itemData.getType() != 1) {
        short count = itemData.values[2];
        if (count >= 0) total = (short)(total + count);
      }
    }
    return total;
  }

  /**
   * Learns, at level 1, every skill whose required level the hero has reached and whose entry is
   * still at level 0. Each requirement is matched to skillTable rows by the id in column 0.
   */
  private void initSkills() {
    // pairs of (skill id, required level)
    short[] requirements = LevelTable.skillLevelReq[this.extraIndex];

    for (int i = 0; i < requirements.length; i += 2) {
      if (this.stats[19] >= requirements[i + 1]) {
        for (int j = 0; j < LevelTable.skillTable.length; j++) {
          if (LevelTable.skillTable[j][0] == requirements[i] &&
            (this.skillItems[j]).values[2] == 0)
          {
            learnSkill(j);
          }
        }
      }
    }
  }

  /**
   * Raises a skill's level in values[2] by one, up to the row length, and sets values[1] to the
   * row entry for the new level. For a row {101, 102, 103}, the first call gives level 1 and 101,
   * the third gives level 3 and 103, and a fourth returns false. For kind 2, from level 2 on, the
   * previous entry's values are subtracted element by element from the array getStats returns for
   * the new entry.
   */
  private boolean learnSkill(int index) {
    ItemData itemData = this.skillItems[index];
    short level;
    if ((level = itemData.values[2]) < LevelTable.skillTable[index].length) {
      itemData.values[2] = (short)(itemData.values[2] + 1);
      if (itemData.getType() == 2) {
        short[] oldStats = itemData.getStats();

        itemData.values[1] = LevelTable.skillTable[index][itemData.values[2] - 1];

        short[] newStats = itemData.getStats();

        if (itemData.values[2] > 1) {
          for (int i = 0; i < newStats.length; i++)
            newStats[i] = (short)(newStats[i] - oldStats[i]);
        }
      } else {
        itemData.values[1] = LevelTable.skillTable[index][itemData.values[2] - 1];
      }
      return true;
    }
    return false;
  }

  /**
   * Sets the level, then applies growth to stats 0..11 from every LevelTable.statGrowth row that
   * is not all zero. When initial is true it adds the full curve value; otherwise it adds the
   * difference from the previous level. Example with coefficients {0, 50, 500, 1000}: level 3
   * gives 2950 / 100 = 29 and level 2 gives 22, so a level-up adds 7. Health and stats[6] are then
   * refilled to their caps.
   */
  private void setLevel(short level, boolean initial) {
    this.stats[19] = level;

    for (int i = 0; i < 12; i++) {
      short[] growth;
      if (hasStats(growth = LevelTable.statGrowth[this.extraIndex][i])) {
        this.stats[i] = (short)(this.stats[i] + (short)(statAt(level, growth) - (initial ? 0 : statAt(level - 1, growth))));
      }
    }

    this.stats[4] = this.stats[5];
    this.stats[6] = this.stats[7];
  }

  /**
   * setLevel skips a row whose four coefficients are all zero.
   */
  private static final boolean hasStats(short[] growth) {
    if (growth[0] == 0 && growth[1] == 0 && growth[2] == 0 && growth[3] == 0)
      return false;
    return true;
  }

  // cubic growth curve, coefficients scaled by 100
  private static final short statAt(int level, short[] growth) {
    // The whole polynomial is summed in int before the division, which truncates toward zero, and
    // the result is narrowed to short.
    return (short)((growth[0] * level * level * level + growth[1] * level * level + growth[2] * level + growth[3]) / 100);
  }
}
