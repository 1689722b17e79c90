/*
 * Drives every non-hero map unit, from pickups, coins, traps, switches, warps and camera zones to
 * three families of enemy AI, and draws it with its damage popups. update() runs once per tick: it
 * applies a few early exits, then picks a handler from GameState.entryModes[classId]. Most
 * handlers start the same way: when flag 1074266112 is set they load their parameters from
 * readData into timers/stats, clear that flag and return, so the real behavior starts on the next
 * tick. The enemy handlers work as state machines on moveMode, use stepCounter as a per-state
 * clock, and act on the shared GameState.player through hit flags, strike calls and the
 * frontTarget/backTarget slots.
 */
import javax.microedition.lcdui.Graphics;

public final class CombatUnit extends Actor {
    /**
     * Ring of up to 10 damage popups; each row holds a color tag, a screen x and a screen y. A row
     * whose tag is 0 is free.
     */
    public int[][] popups = new int[10][3];
    /**
     * Ticks each popup row has lived; agePopups frees a row once its timer reaches 8.
     */
    public int[] popupTimers = new int[10];
    /**
     * Next row addPopup writes; it wraps back to 0 after row 9, so an eleventh popup overwrites
     * the oldest slot.
     */
    public int popupCount;
    /**
     * Paint calls since the "miss" text was raised; paint uses it to make the text rise.
     */
    private int missFrames;

    /**
     * Besides the base reset, units with class flag 2 get their motion reset and bit 0x1000000 set
     * in physicsFlags. Every unit then returns to action state 0.
     */
    public final void reset() {
        super.reset();
        if (hasClassFlag(2)) {
            resetMotion();
            physicsFlags |= 0x1000000;
        }
        changeAction(0);
    }

    /**
     * Runs once per tick. A unit is skipped when releaseLink() reports true, except on screens 13
     * and 14, or when flag -0x7fffffe0 is set. A unit in moveMode 100 is destroyed. Entry modes
     * with no case here do nothing.
     */
    public final void update() {
        if (GameState.currentScreen != 13 && GameState.currentScreen != 14 && releaseLink()) {
            return;
        }
        if (hasFlag(-0x7fffffe0)) {
            return;
        }
        if (moveMode == 100) {
            destroy(false);
            return;
        }
        switch (GameState.entryModes[classId]) {
            case 1: engage(); return;
            case 3: handleCameraZone(); return;
            case 4:
                // Entry mode 4 has no handler of its own: touching the hero only switches to
                // screen 7.
                if (overlapsCurrent(GameState.player)) {
                    GameState.setScreen(7);
                }
                break;
            case 21: handlePickup(); return;
            case 6: case 11: case 40: handleMelee(); return;
            case 10: handleRanged(); return;
            case 16: handleSwitch(); return;
            case 5: case 12: case 38: handleAttack(); return;
            case 14: case 23: case 24: handleTimedTrap(); return;
            case 17: handleSummon(); return;
            case 22: handleWarpIn(); return;
            case 25: handleCoinReward(); return;
            case 34: case 46: handleBreakable(); return;
            case 65: case 66: case 62: case 68: handleAlert(); return;
            case 41: case 42: case 43: case 52: case 53: case 54: case 33: handleSpawn(); return;
            case 26: handleGuard(); return;
            case 55: handleTouchTrigger(); return;
            case 69: handleProximity(); return;
            case 44: handleCountdown(); return;
            case 37: handleOneShot(); return;
        }
    }

    /**
     * timers[0] picks the reward kind: 0 is equipment, 1 is a bag item, 2 sets player stat
     * timers[1] to 1. timers[1] is the item or stat index, timers[2]==1 starts the unit in state
     * 2, and timers[3]==1 keeps it alive after collection instead of dying.
     */
    private void handlePickup() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            timers[0] = readData(16399);
            timers[1] = readData(16400);
            timers[2] = readData(16401);
            timers[3] = readData(16402);
            if (timers[2] == 1) {
                changeAction(2);
            } else {
                changeAction(0);
            }
            return;
        }
        move();
        switch (moveMode) {
            case 2: if (onGround) {
                velX = 0;
                changeAction(0);
                // State 2 lands the pickup, stopping its horizontal drift. The fall-through below
                // means a falling pickup can also be collected on the tick it is touched.
                startAction(actionId + 1);
            }
            // falls through to the pickup check
            case 0: if (overlapsWith(GameState.player)) {
                if (timers[3] == 1) {
                    changeAction(1);
                    startAction(actionId + 1);
                } else {
                    startDying();
                }
                if (timers[0] == 0) {
                    ItemData item = ItemData.findItem((short) timers[0], (short) timers[1]);
                    GameState.player.addEquip(item);
                    // The message takes the first empty floatTexts slot; when every slot is full,
                    // the item is still granted but no text is shown.
                    for (int i = 0; i < GameState.floatTexts.length; i++) {
                        if (GameState.floatTexts[i] == null) {
                            GameState.floatTexts[i] = new StringBuffer().append("获得").append(item.getName()).append("X1").toString();
                            break;
                        }
                    }
                }
                if (timers[0] == 1) {
                    ItemData item = ItemData.findItem((short) timers[0], (short) timers[1]);
                    GameState.player.addBagItem(item);
                    for (int i = 0; i < GameState.floatTexts.length; i++) {
                        if (GameState.floatTexts[i] == null) {
                            GameState.floatTexts[i] = new StringBuffer().append("获得").append(item.getName()).append("X1").toString();
                            break;
                        }
                    }
                }
                if (timers[0] == 2) {
                    // timers[1] is used directly as an index into stats, so it must be within that
                    // array's range.
                    GameState.player.stats[timers[1]] = 1;
                }
                return;
            }
            break;
            case 1: if (hasFlag(1140850688)) {
                startDying();
            }
            break;
        }
    }

    private void handleOneShot() {
        if (hasFlag(1140850688)) {
            startDying();
        }
    }

    /**
     * Init marks stats[4] as 1. In any state other than 0, touching the hero's rect 2 switches the
     * unit to action 0; it dies once flag 1140850688 is raised while in action 0.
     */
    private void handleBreakable() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            stats[4] = 1;
            return;
        }
        getRect(1, tempRect);
        GameState.player.getRect(2, otherRect);
        if (actionId == 0) {
            if (hasFlag(1140850688)) {
                startDying();
            }
        } else if (DrawUtil.intersects(tempRect, otherRect)) {
            startAction(0);
        }
    }

    /**
     * Works like handleBreakable but loot-bearing. timers[0]==1 scatters coins and timers[1] (when
     * not -1) is passed to a class-21 spawn, the class whose entry mode is usually the pickup
     * handler.
     */
    private void handleSpawn() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            changeAction(0);
            timers[0] = readData(16399);
            timers[1] = readData(16400);
            return;
        }
        getRect(1, tempRect);
        GameState.player.getRect(2, otherRect);
        if (actionId == 0) {
            if (hasFlag(1140850688)) {
                startDying();
                if (timers[0] == 1) {
                    // Scatters randomInt(3, 7) class-25 actors 20 px above this unit's position.
                    int coinCount = DrawUtil.randomInt(3, 7);
                    for (int i = 0; i < coinCount; i++) {
                        Actor drop = spawnNearby(25, 0, false, posX >> 8, (posY >> 8) - 20);
                        // nextInt() % 5 lies in -4..4, so each coin drifts up to 4 px per tick
                        // either way. The unary minus below applies before the shift, so randomInt
                        // 6 gives velY -1536, a launch of 6 px per tick upward. accelY 256 then
                        // pulls it down by 1 px per tick each tick.
                        drop.velX = (DrawUtil.random.nextInt() % 5) << 8;
                        drop.velY = -DrawUtil.randomInt(1, 10) << 8;
                        drop.accelY = 256;
                    }
                }
                if (timers[1] != -1) {
                    spawnNearby(21, timers[1], false, posX >> 8, (posY >> 8) - 20);
                }
            }
        } else if (DrawUtil.intersects(tempRect, otherRect)) {
            startAction(0);
        }
    }

    /**
     * In state 1, overlapping the hero while key 16384 is held or pressed opens screen 19.
     * GameState.mapLoaded is consumed here: it restarts action 2, and action 2 falls back to 1
     * once flag 1140850688 is set.
     */
    private void handleProximity() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            return;
        }
        if (actionId == 1 && overlapsCurrent(GameState.player)
                && (KeyInput.isHeld(16384) || KeyInput.isPressed(16384))) {
            GameState.setScreen(19);
        }
        if (GameState.mapLoaded) {
            startAction(2);
            GameState.mapLoaded = false;
        }
        if (actionId == 2 && hasFlag(1140850688)) {
            startAction(1);
        }
    }

    /**
     * actionId 9 waits for contact, then hides the hero and removes itself. actionId 10 goes to
     * screen 7 at once. In other states, flag -0x7ffffff8 tracks whether the hero overlaps this
     * tick.
     */
    private void handleGuard() {
        Hero hero;
        hero = GameState.player;
        boolean overlap = overlapsCurrent(hero);
        if (actionId == 9) {
            if (overlap) {
                GameState.setHeroHidden(true);
                startDying();
            }
            return;
        }
        if (actionId == 10) {
            GameState.setScreen(7);
            startDying();
            return;
        }
        // Flag -0x7ffffff8 still holds last tick's overlap here, so stepCounter only advances on
        // ticks that follow a tick of contact.
        if (hasFlag(1140850688) && hasFlag(-0x7ffffff8)) {
            stepCounter += getMoveSpeed();
            clearFlags(1140850688);
        }
        if (overlap) {
            addFlags(-0x7ffffff8);
        } else {
            clearFlags(-0x7ffffff8);
        }
    }

    /**
     * timers[0] names the linked actor to trigger. Init also writes -1 into
     * GameState.flagTable[20].
     */
    private void handleSwitch() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            timers[0] = readData(16399);
            GameState.flagTable[20] = -1;
            return;
        }
        Hero hero = GameState.player;
        if (actionId == 4 && GameState.entryModes[classId] == 16
                && overlapsCurrent(hero) && KeyInput.isPressed(16384)) {
            hero.changeAction(8);
            hero.startAction(SpriteTable.sequences[8][0]);
            Actor linked = null;
            linked = linkOrCreate(timers[0], true);
            linked.startAction(1);
            startAction(5);
        }
        if (actionId == 5) {
            startAction(4);
        }
    }

    /**
     * timers[0] is the idle length in ticks and timers[1] the damage. With timers[0] = 30, the
     * trap arms once stepCounter exceeds 30, which is 31 increments after it was last zeroed.
     */
    private void handleTimedTrap() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            timers[0] = readData(16399);
            timers[1] = readData(16400);
            return;
        }
        if (actionId == 0 && stepCounter > timers[0]) {
            startAction(1);
            stepCounter = 0;
        }
        if (actionId == 1) {
            // The active phase ends when flag 1140850688 is set. Until then, each tick the trap's
            // rect 2 overlaps the hero's rect 1 calls hero.strike(timers[1]).
            if (hasFlag(1140850688)) {
                startAction(0);
                stepCounter = 0;
            }
            Hero hero = GameState.player;
            getRect(2, tempRect);
            hero.getRect(1, otherRect);
            if (DrawUtil.intersects(tempRect, otherRect)) {
                // The knock-back animation plays only when strike returns true.
                if (hero.strike(timers[1])) {
                    hero.changeAction(10);
                    hero.startAction(SpriteTable.sequences[10][0]);
                }
            }
        }
        stepCounter++;
    }

    /**
     * The warp zone's rect comes from readRect(index). actionId 3 is snapped to stand 1 px above
     * the rect's top at init, and its test rect is raised by 2 px.
     */
    private void handleWarpIn() {
        if (hasFlag(1074266112)) {
            if (actionId == 3) {
                readRect(index, tempRect);
                posY = (tempRect[1] - 1) << 8;
            }
            clearFlags(1074266112);
        }
        Hero hero = GameState.player;
        readRect(index, tempRect);
        if (actionId == 3) {
            tempRect[1] -= 2;
        }
        hero.getRect(1, otherRect);
        // && binds tighter than ||. A hero not yet in a warp can enter any zone except type 4,
        // while type 4 only accepts a hero in moveMode 20.
        if (!hero.inWarp && actionId != 4 || actionId == 4 && hero.moveMode == 20) {
            if (DrawUtil.intersects(tempRect, otherRect)) {
                // For type 3, a hero in moveMode 5 or 6 must be within 20 px vertically of the
                // zone's top edge.
                if (actionId != 3
                        || (hero.moveMode != 5 && hero.moveMode != 6)
                        || Math.abs(tempRect[1] - otherRect[1]) <= 20) {
                    // Hands the warp to the hero: type, facing, this zone's fixed-point position,
                    // and its left, top and right edges shifted into 8.8 fixed point.
                    hero.inWarp = true;
                    hero.warpType = actionId;
                    hero.warpArg = facingSign();
                    hero.warpX = posX;
                    hero.warpY = posY;
                    hero.minX = tempRect[0] << 8;
                    hero.minY = tempRect[1] << 8;
                    hero.maxX = tempRect[2] << 8;
                }
            }
        }
    }

    /**
     * The simple melee enemy. Init loads stats[4] (checked as health), stats[1], stats[2],
     * stats[12], stats[14] (experience paid on death), timers[0], timers[1], timers[3] (attack
     * range) and timers[5] (attack cooldown), then drops the unit to the ground and sets state 0.
     */
    private void handleAttack() {
        if (hasFlag(1074266112)) {
            clearPopups();
            clearFlags(1074266112);
            stats[4] = readData(16401);
            stats[1] = readData(16399);
            timers[1] = readData(16402);
            timers[3] = readData(16403);
            timers[0] = readData(16400);
            timers[5] = readData(16404);
            stats[12] = readData(16405);
            stats[14] = readData(16406);
            stats[2] = readData(16407);
            fall();
            changeAction(0);
            startAction(0);
            return;
        }
        Hero hero = GameState.player;
        if (hasFlag(1073742848)) {
            clampToBounds();
        }
        updateNearestEnemy();
        agePopups();
        // strikeTarget raises flag 1082130432 on whatever it hits; here the same flag on this unit
        // means it was hit, and it strikes itself with attackData[0].
        if (hasFlag(1082130432)) {
            clearFlags(1082130432);
            strike(attackData[0]);
        }
        move();
        // Flag 1074790400 marks a hit to resolve. Non-positive stats[4] enters death state 4 and
        // pays stats[14] experience. The popup is tagged 65280 when flag 1073743872 is also set,
        // which also spawns a class-37 actor, or 16711680 otherwise.
        if (hasFlag(1074790400)) {
            if (stats[4] <= 0) {
                changeAction(4);
                GameState.player.gainExp(stats[14]);
                startAction(5);
            }
            if (hasFlag(1073743872)) {
                spawnNearby(37, 0, false, posX >> 8, (posY >> 8) - 20);
                addPopup(65280, posX, posY);
                clearFlags(1073743872);
            } else {
                addPopup(16711680, posX, posY);
            }
            clearFlags(1074790400);
        }
        // The changeAction values used in this method match the moveMode cases below, which serve
        // as the AI states.
        switch (moveMode) {
            case 0: if (!isBehind(hero)) {
                faceToward(hero);
            }
            // State 0 attacks only when the hero is in range and the cooldown timers[5] has
            // passed. Each attack picks action 3 with 40% odds, otherwise action 2. State 1,
            // below, attacks as soon as the hero is in range and restarts the cooldown clock.
            if (isTargetInRange(timers[3]) && stepCounter > timers[5]) {
                changeAction(2);
                if (DrawUtil.randomInt(0, 100) < 40) {
                    startAction(3);
                } else {
                    startAction(2);
                }
            } else {
                changeAction(1);
                startAction(1);
            }
            break;
            case 1:
                if (isTargetInRange(timers[3])) {
                    changeAction(2);
                    if (DrawUtil.randomInt(0, 100) < 40) {
                        startAction(3);
                    } else {
                        startAction(2);
                    }
                    stepCounter = 0;
                }
                break;
            case 2:
                // strikeTarget runs every tick of the attack; isFrameReady and attackHits decide
                // which ticks land.
                strikeTarget(hero);
                if (hasFlag(1140850688)) {
                    stepCounter = 0;
                    changeAction(0);
                    startAction(0);
                }
                break;
            case 3: if (hasFlag(1140850688)) {
                changeAction(0);
                startAction(0);
                clearFlags(1074790400);
            }
            break;
            case 4: if (hasFlag(1140850688)) {
                startDying();
                addFlags(-0x7fffff80);
                // A dying unit drops one class-25 actor with 20% odds, drawn from randomInt(0,
                // 100) < 20.
                if (DrawUtil.randomInt(0, 100) < 20) {
                    spawnNearby(25, 0, false, posX >> 8, (posY >> 8) - 20);
                }
            }
            break;
        }
        stepCounter++;
    }

    /**
     * The patrolling enemy that can also fire shots. Init mirrors handleAttack but keeps the
     * attack range in timers[9]. A unit starting in actionId 14 is set up as a moving shot (state
     * 11) with timers[2] = 5; any other starts patrolling in state 1.
     */
    private void handleRanged() {
        if (hasFlag(1074266112)) {
            clearPopups();
            clearFlags(1074266112);
            stats[4] = readData(16401);
            stats[1] = readData(16399);
            timers[1] = readData(16402);
            timers[9] = readData(16403);
            timers[0] = readData(16400);
            timers[5] = readData(16404);
            stats[12] = readData(16405);
            stats[14] = readData(16406);
            stats[2] = readData(16407);
            if (actionId != 14) {
                changeAction(1);
                startAction(5);
                fall();
            } else {
                changeAction(11);
                startAction(14);
                timers[2] = 5;
            }
            return;
        }
        applyAttackData();
        if (hasFlag(1073742848)) {
            clampToBounds();
        }
        updateNearestEnemy();
        agePopups();
        if (hasFlag(1074790400)) {
            clearFlags(1074790400);
            if (stats[4] <= 0) {
                changeAction(4);
                startAction(12);
            } else {
                changeAction(3);
            }
        }
        if (hasClassFlag(2)) {
            move();
        }
        // Touching a hazard sends the unit to death state 4 from any other state.
        if (hazard && moveMode != 4) {
            changeAction(4);
            startAction(12);
        }
        Hero hero = GameState.player;
        switch (moveMode) {
            case 1:
                // timers[1] is the patrol limit for isPastBoundary. Inside it, the unit attacks a
                // hero in range with actions 7 or 8 at even odds, turns at walls and falls (state
                // 7) when there is no ground under its center. Past it, the unit turns back.
                if (isPastBoundary(timers[1])) {
                    if (isTargetInRange(timers[9])) {
                        if (!isBehind(hero)) {
                            faceToward(hero);
                        }
                        changeAction(2);
                        if (DrawUtil.randomInt(0, 100) < 50) {
                            startAction(7);
                        } else {
                            startAction(8);
                        }
                    }
                    if (wallAhead) {
                        startAction(5);
                        mirror();
                    }
                    if (!groundUnderCenter) {
                        changeAction(7);
                        startAction(9);
                    }
                } else {
                    mirror();
                    startAction(5);
                }
                break;
            case 2:
                strikeTarget(hero);
                getRect(2, tempRect);
                Actor shot = null;
                // The shot spawns only on the tick where stepCounter equals exactly 10. It is a
                // class-10 spawn with argument 14, the same value init tests actionId against,
                // aimed by this unit's facing.
                if (tempRect != null && stepCounter == 10) {
                    shot = spawnNearby(10, 14, facingSign() == -1, posX >> 8, posY >> 8);
                }
                if (hasFlag(1140850688)) {
                    changeAction(6);
                    startAction(6);
                }
                break;
            case 6:
                // Recovery state 6 returns to patrol after more than 24 ticks, or at once when a
                // wall is behind. Losing ground switches to falling.
                if (stepCounter > 24) {
                    changeAction(1);
                    startAction(5);
                }
                if (wallBehind) {
                    changeAction(1);
                    startAction(5);
                }
                if (!groundUnderCenter) {
                    changeAction(7);
                    startAction(9);
                }
                break;
            case 9: if (hasFlag(1140850688)) {
                changeAction(1);
                startAction(5);
            }
            break;
            case 10: if (hasFlag(1140850688)) {
                changeAction(9);
                startAction(11);
            }
            if (!groundUnderCenter) {
                changeAction(7);
                startAction(9);
            }
            break;
            // Hit reaction 3 leads to state 10 if it was triggered in actionId 2, otherwise back
            // to patrol.
            case 3: if (hasFlag(1140850688)) {
                if (actionId == 2) {
                    changeAction(10);
                    startAction(10);
                } else {
                    changeAction(1);
                    startAction(5);
                }
            }
            break;
            // Shot behavior: it moves by velX alone, checks for a hit each tick, and removes
            // itself once the hero carries flag 1074790400 or it leaves the view by more than 10
            // px.
            case 11: strikeTarget(hero);
            posX += velX;
            if (!hero.hasFlag(1074790400) && isOnScreen(10)) {
                break;
            }
            startDying();
            addFlags(-0x7fffff80);
            break;
            case 4: if (hasFlag(1140850688)) {
                startDying();
                addFlags(-0x7fffff80);
                GameState.player.gainExp(stats[14]);
            }
            break;
            case 7: if (onGround) {
                changeAction(4);
                startAction(12);
            }
            break;
        }
        stepCounter++;
    }

    /**
     * The configurable melee enemy. timers[0] picks a variant: 0, 1, 2 and 4 run the state machine
     * below, with 4 able to chain attacks. Variant 3 never falls at init, never dies from health
     * loss and skips the state machine and stepCounter. timers[4] is the wake range and timers[5]
     * the recovery length.
     */
    private void handleMelee() {
        if (hasFlag(1074266112)) {
            clearPopups();
            clearFlags(1074266112);
            stats[4] = readData(16401);
            stats[1] = readData(16399);
            timers[1] = readData(16402);
            timers[4] = readData(16408);
            timers[3] = readData(16403);
            timers[0] = readData(16400);
            timers[5] = readData(16404);
            stats[12] = readData(16405);
            stats[14] = readData(16406);
            stats[2] = readData(16407);
            // Both branches start the unit in state 12, asleep until the hero is near.
            if (timers[0] == 2) {
                changeAction(12);
            } else if (timers[0] == 0 || timers[0] == 1 || timers[0] == 4) {
                changeAction(12);
            }
            if (timers[0] != 3) {
                fall();
            }
            return;
        }
        if (hasFlag(1073742848)) {
            clampToBounds();
        }
        updateNearestEnemy();
        agePopups();
        applyAttackData();
        // A hit is only resolved outside death state 4. Hit reaction 3 is not entered from states
        // 4, 7, 10 or 3, so falling or already staggered units keep their current state.
        if (hasFlag(1074790400) && moveMode != 4) {
            clearFlags(1074790400);
            if (stats[4] <= 0) {
                if (timers[0] != 3) {
                    changeAction(4);
                    GameState.player.gainExp(stats[14]);
                    startAction(16);
                }
            } else if (moveMode != 4 && moveMode != 7 && moveMode != 10 && moveMode != 3) {
                changeAction(3);
            }
            if (hasFlag(1073743872)) {
                spawnNearby(37, 0, false, posX >> 8, (posY >> 8) - 20);
                addPopup(65280, posX, posY);
                clearFlags(1073743872);
            } else {
                addPopup(16711680, posX, posY);
            }
        }
        move();
        if (hazard && moveMode != 4) {
            changeAction(4);
            startAction(16);
        }
        Hero hero = GameState.player;
        if (timers[0] == 0 || timers[0] == 1 || timers[0] == 2 || timers[0] == 4) {
            switch (moveMode) {
                case 0:
                    if (isTargetInRange(timers[3])) {
                        if (!isBehind(hero)) {
                            faceToward(hero);
                        }
                        changeAction(2);
                        startAction(12);
                    }
                    break;
                case 1:
                    // actionId 18 is played out to its end before patrolling resumes with action
                    // 5.
                    if (actionId == 18) {
                        if (hasFlag(1140850688)) {
                            startAction(5);
                        }
                        break;
                    }
                    if (isPastBoundary(timers[1])) {
                        if (isTargetInRange(timers[3])) {
                            if (!isBehind(hero)) {
                                faceToward(hero);
                            }
                            changeAction(2);
                            if (timers[0] == 0 || timers[0] == 2) {
                                startAction(12);
                            }
                            if (timers[0] == 4) {
                                startAction(12);
                            }
                        }
                        // The empty branch keeps walking. A wall ahead or a missing floor under
                        // the front turns the unit around instead.
                        if (!wallAhead && groundUnderFront) {
                        } else {
                            startAction(5);
                            mirror();
                        }
                    } else {
                        mirror();
                        startAction(5);
                    }
                    break;
                case 2:
                    strikeTarget(hero);
                    if (hasFlag(1140850688)) {
                        // Variant 4 repeats the attack with 50% odds; every other variant goes
                        // into recovery state 6.
                        if (timers[0] == 4) {
                            if (DrawUtil.randomInt(0, 100) < 50) {
                                startAction(12);
                            } else {
                                changeAction(6);
                                startAction(6);
                            }
                        } else {
                            changeAction(6);
                            startAction(6);
                        }
                    }
                    break;
                case 6:
                    if (stepCounter > timers[5]) {
                        changeAction(1);
                        startAction(5);
                    }
                    if (wallBehind) {
                        changeAction(1);
                        startAction(5);
                    }
                    if (!onGround) {
                        changeAction(7);
                        startAction(10);
                    }
                    break;
                case 9: if (hasFlag(1140850688)) {
                    changeAction(1);
                    startAction(5);
                }
                break;
                case 10: if (hasFlag(1140850688)) {
                    changeAction(9);
                    startAction(14);
                }
                break;
                case 3: if (hasFlag(1140850688)) {
                    clearFlags(1074790400);
                    if (actionId == 3) {
                        changeAction(10);
                        startAction(13);
                    } else {
                        changeAction(1);
                        startAction(5);
                    }
                    if (!onGround) {
                        changeAction(7);
                        startAction(10);
                    }
                }
                break;
                case 4: if (hasFlag(1140850688)) {
                    startDying();
                    addFlags(-0x7fffff80);
                    if (DrawUtil.randomInt(0, 100) < 20) {
                        spawnNearby(25, 0, false, posX >> 8, (posY >> 8) - 20);
                    }
                }
                break;
                // Sleeping units wake when the hero comes within timers[4]; an actor that was in
                // actionId 19 resumes with action 18, others with 5.
                case 12: if (isTargetInRange(timers[4])) {
                    changeAction(1);
                    if (actionId == 19) {
                        startAction(18);
                    } else {
                        startAction(5);
                    }
                }
                break;
                case 7: if (onGround) {
                    changeAction(10);
                    startAction(13);
                }
                break;
            }
            stepCounter++;
        }
    }

    /**
     * A zone that, once the hero touches its bounds, stays active and drives camera locks through
     * hero.pendingFlags. Init reads the lock mode (timers[0], timers[1]), fallback values
     * (timers[2], timers[3]), a fight flag (timers[5]) and up to four linked actor ids
     * (timers[6..9], negative means none).
     */
    private void handleCameraZone() {
        GameState.readActorBounds(index, tempRect);
        GameState.player.getRect(1, otherRect);
        if (active || DrawUtil.intersects(tempRect, otherRect)) {
            int dead = 1;
            if (!active) {
                active = !active;
            }
            if (hasFlag(1074266112)) {
                timers[0] = readData(16399);
                timers[1] = readData(16400);
                timers[2] = readData(16401);
                timers[3] = readData(16402);
                timers[5] = readData(16403);
                if (timers[5] == 1) {
                    Hero.clampInZone = true;
                } else {
                    Hero.clampInZone = false;
                }
                timers[6] = readData(16404);
                timers[7] = readData(16405);
                timers[8] = readData(16406);
                timers[9] = readData(16407);
                for (int n = 0; n < 4; n++) {
                    // Each linked actor has flags -0x7ffffffe cleared and 1073742848 added, the
                    // flag that makes the enemy handlers call clampToBounds.
                    if (timers[6 + n] >= 0) {
                        Actor linked = getLinked(timers[6 + n]);
                        linked.clearFlags(-0x7ffffffe);
                        linked.addFlags(1073742848);
                    }
                }
                clearFlags(1074266112);
            } else if (timers[5] != 0) {
                // The zone ends once none of the linked actors is still alive
                for (int i = 0; i < 4; i++) {
                    if (timers[6 + i] >= 0) {
                        // A link counts as alive only when its slot, its pool entry and a positive
                        // stats[4] all check out.
                        if (GameState.actorSlot[timers[6 + i]] >= 0) {
                            Actor linked;
                            if ((linked = GameState.actorPool[GameState.actorSlot[timers[6 + i]]]) != null) {
                                if (linked.stats[4] > 0) {
                                    dead = 0;
                                    break;
                                }
                            }
                        }
                    }
                }
                // With timers[5] set and no linked actor alive, the zone removes itself and clears
                // every camera flag on the hero.
                if (dead != 0) {
                    destroy(false);
                    GameState.player.pendingFlags = 0;
                    timers[0] = 0;
                    timers[1] = 0;
                    return;
                }
            }
            GameState.readActorBounds(index, tempRect);
            GameState.player.getRect(1, otherRect);
            if (DrawUtil.intersects(tempRect, otherRect)) {
                GameState.readActorBounds(index, tempRect);
                // No lock on either axis: the low nibble of timers[2] goes into bits 8-11 and that
                // of timers[3] into bits 0-3. For example, timers[2] = 3 and timers[3] = 5 give
                // 0x305.
                if (timers[0] == 0 && timers[1] == 0) {
                    GameState.player.pendingFlags |= (timers[2] & 0xf) << 8;
                    GameState.player.pendingFlags |= timers[3] & 15;
                } else if (timers[0] != 0 && timers[1] != 0) {
                    cameraLockX = posX >> 8;
                    leftBound = tempRect[0];
                    rightBound = tempRect[2];
                    cameraLockY = posY >> 8;
                    GameState.player.pendingFlags |= 0x2000000;
                } else if (timers[0] != 0) {
                    GameState.player.pendingFlags |= 0x1000000;
                    cameraLockX = posX >> 8;
                } else if (timers[1] != 0) {
                    GameState.player.pendingFlags |= 0x8000000;
                    cameraLockY = posY >> 8;
                }
                // actionId is also packed from bit 24 up. It shares those bits with the
                // single-axis lock flags, so actionId 1 and an X lock both set 0x1000000.
                GameState.player.pendingFlags |= actionId << 24;
            } else if (timers[5] == 0 && (timers[0] != 0 || timers[1] != 0)) {
                active = false;
                GameState.player.pendingFlags = 0;
            }
        }
    }

    /**
     * Units that do not start in action 3 act as the summoner: after 15 move-speed steps of hero
     * contact it winds up (state 1), after 10 more it casts (state 2) and spawns a class-17 actor
     * set to action 3. That actor runs this same method in state 3 as the missile.
     */
    private void handleSummon() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            if (actionId != 3) {
                changeAction(0);
            } else {
                changeAction(3);
            }
            return;
        }
        move();
        Actor target = GameState.player;
        switch (moveMode) {
            case 0: if (overlapsCurrent(target)) {
                stepCounter += getMoveSpeed();
                if (stepCounter > 15 * getMoveSpeed()) {
                    stepCounter = 0;
                    changeAction(1);
                    startAction(1);
                    return;
                }
            }
            break;
            case 1:
                stepCounter += getMoveSpeed();
                if (stepCounter > 10 * getMoveSpeed()) {
                    stepCounter = 0;
                    changeAction(2);
                    startAction(2);
                    return;
                }
                break;
            case 2: if (hasFlag(1140850688)) {
                Actor projectile = spawnNearby(17, 3, false, posX >> 8, (posY >> 8) - 20);
                projectile.changeAction(3);
                projectile.startAction(3);
                startAction(0);
                changeAction(0);
                return;
            }
            break;
            case 3: if (actionId == 3) {
                move();
                faceToward(target);
                // The missile falls 5 px per tick with no sideways speed while airborne, and moves
                // 4 px per tick along its facing on the ground. It dies when it leaves the view or
                // on contact, where it knocks the hero back and deals 5 damage.
                if (!isOnScreen(0)) {
                    startDying();
                }
                if (!onGround) {
                    velY = 1280;
                } else {
                    velY = 0;
                }
                velX = velY > 0 ? 0 : facingSign() == 1 ? 1024 : -1024;
                if (velX < 0) {
                    posX += velX;
                }
                if (attackHits(GameState.player)) {
                    GameState.player.changeAction(10);
                    target.startAction(SpriteTable.sequences[10][0]);
                    GameState.player.strike(5);
                    startDying();
                }
            }
            break;
        }
    }

    /**
     * In state 0 timers[0] counts down by one per tick and is reloaded from readData(16399) on
     * firing. A value of 20 fires on the 20th tick, and state 1 then strikes the hero until flag
     * 1140850688 is set.
     */
    private void handleCountdown() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            timers[0] = readData(16399);
            timers[1] = readData(16400);
            return;
        }
        if (actionId == 0) {
            timers[0]--;
            if (timers[0] <= 0) {
                startAction(1);
                timers[0] = readData(16399);
            }
        }
        if (actionId == 1) {
            strikeTarget(GameState.player);
            if (hasFlag(1140850688)) {
                startAction(0);
            }
        }
    }

    /**
     * Touching the rect from readRect(index) starts action 1, and the unit removes itself once
     * flag 1140850688 is set in that action.
     */
    private void handleTouchTrigger() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            return;
        }
        readRect(index, tempRect);
        GameState.player.getRect(1, otherRect);
        if (actionId == 1) {
            if (hasFlag(1140850688)) {
                startDying();
            }
        } else if (DrawUtil.intersects(tempRect, otherRect)) {
            startAction(1);
        }
    }

    /**
     * Action 0 waits for this unit's rect 1 to overlap the hero's rect 2. Action 1 then advances
     * to action 2 once flag 1140850688 is set, where the unit stays.
     */
    private void handleAlert() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            startAction(0);
            return;
        }
        getRect(1, tempRect);
        GameState.player.getRect(2, otherRect);
        if (actionId == 0) {
            if (DrawUtil.intersects(tempRect, otherRect)) {
                startAction(1);
            }
        } else if (actionId == 1 && hasFlag(1140850688)) {
            startAction(2);
        }
    }

    /**
     * A landed hit raises flag 1082130432 on the hero, applies damage through computeDamage and
     * calls resetAttack.
     */
    private void strikeTarget(Hero hero) {
        if (isFrameReady() && attackHits(hero)) {
            hero.addFlags(1082130432);
            computeDamage(hero);
            resetAttack();
        }
    }

    /**
     * Registers this enemy as the hero's nearest target on its side, unless the current holder is
     * at most as far away by approxMagnitude.
     */
    private void updateNearestEnemy() {
        Hero hero = GameState.player;
        // Compare horizontal centers to decide on which side of the hero this actor stands
        boolean front = posX + (hitBox[2] + hitBox[0] << 7) < hero.posX + (hero.hitBox[2] + hero.hitBox[0] << 7);
        Actor cur = front ? hero.frontTarget : hero.backTarget;
        if (cur != null
                && DrawUtil.approxMagnitude(hero.posX - cur.posX, hero.posY - cur.posY)
                <= DrawUtil.approxMagnitude(hero.posX - posX, hero.posY - posY)) {
            return;
        }
        if (front) {
            hero.frontTarget = this;
        } else {
            hero.backTarget = this;
        }
    }

    /**
     * Only the color tags are cleared, which is enough to free every row, since rows are tested by
     * tag alone.
     */
    private void clearPopups() {
        popupCount = 0;
        for (int i = 0; i < popups.length; i++) {
            popups[i][0] = 0;
        }
    }

    private void addPopup(int color, int x, int y) {
        popups[popupCount][0] = color;
        // Stores the position in screen pixels with the camera offset taken at creation, so a
        // popup stays put on screen while the camera moves.
        popups[popupCount][1] = (x >> 8) - GameState.cameraX;
        popups[popupCount][2] = (y >> 8) - GameState.cameraY;
        popupTimers[popupCount] = 0;
        popupCount++;
        if (popupCount >= popups.length) {
            popupCount = 0;
        }
    }

    private void agePopups() {
        for (int i = 0; i < popups.length; i++) {
            if (popups[i][0] != 0) {
                popupTimers[i]++;
                if (popupTimers[i] >= 8) {
                    popups[i][0] = 0;
                }
            }
        }
    }

    /**
     * Both popup kinds print the unit's current attackData[0], not a value stored with the popup.
     * Popups tagged 16711680 rise 10 px per tick of age, from 50 to 120 px above their origin;
     * 65280 popups stay 70 px above theirs in the big-number font.
     */
    private void drawPopups(Graphics g) {
        // Resets the clip to a 240x320 area before drawing the popups.
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < popups.length; i++) {
            if (popups[i][0] != 0) {
                if (popups[i][0] == 65280) {
                    GameState.drawDigits(g, new StringBuffer().append(attackData[0]).toString(),
                            GameState.bigNumberImage, popups[i][1], popups[i][2] - 70, 8, 14);
                } else if (popups[i][0] == 16711680) {
                    GameState.drawDigits(g, new StringBuffer().append(attackData[0]).toString(),
                            GameState.frameImage, popups[i][1],
                            popups[i][2] - popupTimers[i] * 10 - 50, 7, 13);
                }
            }
        }
    }

    /**
     * Skips units without an animation. It draws the sprite at its screen position, passing flag
     * -0x7fffffff through to the sprite's draw, then draws the group 10 px above hitBox[1] and the
     * popups.
     */
    public final void paint(Graphics g) {
        if (animationId < 0) {
            return;
        }
        SpriteData sprite = SpriteData.templates[animationId];
        int sx = (posX >> 8) - GameState.cameraX;
        int sy = (posY >> 8) - GameState.cameraY;
        sprite.draw(g, actionId, frameIndex, sx, sy, hasFlag(-0x7fffffff));
        drawGroup(g, sx, sy + hitBox[1] - 10);
        drawPopups(g);
        // "miss" starts 55 px above the unit and rises 5 px per paint. It is cleared when
        // missFrames reaches 6, after six draws.
        if (missed) {
            missFrames++;
            g.setColor(16711680);
            g.drawString("miss", sx, sy - 50 - 5 * missFrames, 0);
            if (missFrames > 5) {
                missed = false;
                missFrames = 0;
            }
        }
    }

    /**
     * Coins slide until they land, then stop. Touching the hero adds 1 money and puts a fixed
     * message in the first free floatTexts slot before the coin removes itself.
     */
    private void handleCoinReward() {
        if (hasFlag(1074266112)) {
            clearFlags(1074266112);
            changeAction(0);
            return;
        }
        Hero hero = GameState.player;
        move();
        if (onGround) {
            velX = 0;
        }
        if (overlapsWith(hero)) {
            GameState.player.addMoney(1);
            for (int i = 0; i < GameState.floatTexts.length; i++) {
                if (GameState.floatTexts[i] == null) {
                    GameState.floatTexts[i] = "获得金币+1";
                    break;
                }
            }
            startDying();
            addFlags(-0x7fffff80);
        }
    }

    /**
     * Returns categoryIds together with an empty second array.
     */
    public final byte[][] getFrames() {
        return new byte[][]{categoryIds, new byte[0]};
    }

    private boolean isOnScreen(int margin) {
        // The shift binds looser than the minus, so each bound is (viewRect edge ± margin) << 8.
        // With viewRect[0] = 100 and margin 10, posX must be at least 23040.
        if (posX >= GameState.viewRect[0] - margin << 8 && posX <= GameState.viewRect[2] + margin << 8
                && posY >= GameState.viewRect[1] - margin << 8 && posY <= GameState.viewRect[3] + margin << 8) {
            return true;
        }
        return false;
    }

    /**
     * Returns false at once for a non-positive range, so a zero range never attacks.
     */
    private boolean isTargetInRange(int maxDist) {
        if (maxDist <= 0) {
            return false;
        }
        Actor hero = GameState.player;
        int ax = posX >> 8, ay = posY >> 8;
        int bx = hero.posX >> 8, by = hero.posY >> 8;
        // The eye point sits 30 px above this unit's position.
        ay -= 30;
        // > binds tighter than ==, so the hero must be on the side matching flag -0x7fffffff: with
        // the flag set, this unit must be right of the hero.
        boolean sameSide = ax > bx == hasFlag(-0x7fffffff);
        if (!sameSide) {
            return false;
        }
        if (Math.abs(by - ay) >= 63) {
            return false;
        }
        // Needs a clear line to at least one of two points on the hero, offset by its readData(3)
        // and readData(1).
        if (!Actor.hasClearLine(ax, ay, bx, by + hero.readData(3))
                && !Actor.hasClearLine(ax, ay, bx, by + hero.readData(1))) {
            return false;
        }
        // With ax = 200, bx = 150 and maxDist 60, the 50 px gap is in range.
        if (Math.abs(ax - bx) <= maxDist) {
            return true;
        }
        return false;
    }
}
