/*
 * Drives a 240×320 full-screen game through numbered screens, a pooled actor system and a
 * following camera. run() repaints about every 70 ms. Each paint() runs the current screen's
 * update step and then, only if that step kept the screen, its draw step. setScreen() tears down
 * the screen being left, prepares the new one and records the old one in nextState. Actors live in
 * an 80-slot pool split into a free list and an active list through shared link arrays. Groups of
 * actors read by readGroups() are started by beginGroup() and finished by endGroup(), and
 * stepActors() either advances a running group or moves the camera.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas: screen switching, the sliding bar popup, camera tracking,
// the actor pool and the loading of actor groups.
public final class GameState extends FullCanvas implements Runnable {
    public  static Actor currentActor;
    public  static Hero player;
    

    public  static int count = 0;
    public  static boolean dialogOpen;
    public  static int currentScreen;
    public  static int nextState;
    public  static int loadStep;
    public  static int lastSubState = -1;
    public  static int currentIndex = 0;  

    public  static Image backgroundImage;
    public  static Image backImage;
    public  static Image imageB;
    public  static Image digitThreeImage;
    public  static Image frameImage;
    public  static Image bigNumberImage;

    public  static int logoTimer;
    public  static boolean dirty;
    public  static int elapsedTicks;

    public  static int bufferCount = 0;
    public  static byte[] data;
    public  static short[] actorData;

    public  static int actorCount;
    public  static short[] actorOffsets;

    /**
     * Maps an actor index to its pool slot, or -1 while that actor is inactive; initWorld sets
     * every entry to -1.
     */
    public  static short[] actorSlot;
    /**
     * One tile bitmask per actor, built by computeTileMask from the actor's rectangle when the
     * world is set up.
     */
    public  static long[] actorMasks;

    /**
     * Forward links between pool slots; a slot is in either the free list or the active list, and
     * -1 ends a list.
     */
    public  static int[] nextLinks; 
    /**
     * Backward links paired with nextLinks, so deactivateActor can unlink a slot from the middle
     * of the active list.
     */
    public  static int[] intValues2;
    
    /**
     * Head of the active list: activateActor pushes onto it and beginGroup walks from it through
     * nextLinks.
     */
    public  static int freeTail;
    /**
     * Head of the free list; a negative value means every shell is in use.
     */
    public  static int freeHead;
    public  static int[] sortLinks;
    public  static int drawHead;
    public  static Actor[] actorPool = new Actor[80];
    public  static Graphics backBuffer;
    public  static DirectGraphics directGraphics;
    public  static boolean cameraMoved;
    public  static boolean musicEnabled;
    public  static byte stateCode;
    public  static int fadeStep;

    public  static final int[] colorTable;


    public  static int menuHoldCount;
    public  static boolean hasSave;
    public  static int menuSelection;
    public  static final String[] labels;

    public  static final String[] helpTexts;
    public  static boolean canEnter;
    public  static int level;
    public  static byte fadeMode;

    public  static boolean mapLoaded;

    public  static byte mapIndex;
    public  static int pageIndex;

    private  static int slideEdgeX;
    private  static int slideEdgeY;

    private  static int slideDirection;
    private  static int slideHeight;
    private  static int slideWidth;

    private  static int slideOffsetY;
    private  static int slideOffsetX;
    private  static boolean slideRelative;

    private  static int slideX;
    private  static int slideY;


    private static int slideSpeedX;
    private static int slideSpeedY;
    private static int slideColor;

    private static boolean slideActive;
    private static boolean slideDone;
    
    public  static int cameraTargetX;
    public  static int cameraTargetY;
    public  static int cameraX;
    public  static int cameraY;
    /**
     * Entries 0 to 3 hold the visible world rectangle (left, top, right, bottom), rewritten by
     * every updateCamera call.
     */
    public  static short[] actorStats;

    /**
     * Index of the running actor group, or -1 when none runs; it selects rows of byteBuffer and
     * frameTable.
     */
    public  static int activeGroup;
    public  static int lastIndex;
    public  static int frameAccum;

    public  static int groupTotal;
    public  static short[] frameDurations;
    /**
     * Per group, the number of member actors; it bounds the rows of frameTable and byteTable3d.
     */
    public  static byte[] byteBuffer;
    /**
     * Per group, the actor indices of its members, searched by findGroup and activated by
     * beginGroup.
     */
    public  static short[][] frameTable;

    /**
     * Per group member, a block of 9-byte records copied unparsed from the stream.
     */
    public  static byte[][][] byteTable3d;
    public  static int focusActorIndex;
    public  static Actor activeScript;

    public  static String[] dialogLines;
    public  static boolean halfSpeed;
    public  static int configCount;
    public  static int pauseTimer;

    public  static int exitCounter;
    public  static int[] effectActive;
    public  static String[] dialogLines2;
    public  static int saveSlot;

    public  static short[] flagTable;
    /**
     * pendingRow, pendingCol, pendingIndex and pendingHasStage are read by startGame's mode 2 to
     * place the player and pick the next screen.
     */
    private static int pendingRow;
    private static int pendingCol;
    private static int pendingIndex;
    private static boolean pendingHasStage;
    public  static String[] cashLabels;


    private static void drawScene(Graphics graphics) {
        // Kept as its own method so paint's screen 15 branch has a single draw call.
        drawWorld(graphics);
    }   

    private static void resetElapsed() {
        elapsedTicks = 0;
        // Zeroing elapsedTicks matters because paint counts it only while screen 4 is shown.
        clearFlags();
    }
    private static void initWorld() {
        // The pool must be linked before the first activateActor call below, which takes its shell
        // from freeHead.
        initObjects();
        initActorPool();
        // Marks every actor inactive and caches its tile mask; readRect fills the shared
        // Actor.tempRect, which is read straight away.
        for (int n = 0; n < actorCount; ++n) {
            actorSlot[n] = -1;
            Actor.readRect(n, Actor.tempRect);
            actorMasks[n] = computeTileMask(Actor.tempRect);
        }
        clearStateTable();
        // Activates the actor whose index is in bufferCount and passes true as activateActor's
        // recycled flag.
        activateActor(bufferCount, true);
        player.reset();
        startFade((byte)0);
        player.updateEffects();
        updateCamera(false);
        // Forces TileMap.updateView to treat the view as moved, because the camera was just
        // snapped to a new place.
        cameraMoved = true;
        exitCounter = 0;
        pauseTimer = 0;
        KeyInput.reset();
        TileMap.updateView(cameraX, cameraY, cameraMoved);
        System.gc();
    }

    private static void startGame() {
        // fadeMode selects the start: 0 resets level and the sword counters, 1 builds the world
        // and then applies loadGame, and 2 places the player at the pending row, column and facing
        // for currentIndex.
        switch (fadeMode) {
            case 0: {
                level = 0;
                player.refreshWorldRect();
                MenuScreen.redSwordUses = 0;
                MenuScreen.flySwordUses = 0;
                MenuScreen.redSwordStats = new int[9];
                MenuScreen.flySwordStats = new int[9];
                initWorld();
                // Copies player stat 5 into stat 4 once the world is built.
                player.stats[4] = player.stats[5];
                setScreen(4);
                break;
            }
            case 1: {
                initWorld();
                loadGame();
                player.updateEffects();
                updateCamera(false);
                player.stats[4] = player.stats[5];
                setScreen(4);
                break;
            }
            case 2: {
                initWorld();
                player.setPosition(pendingRow, pendingCol);
                player.setFacing(Actor.toDirection(pendingIndex));
                updateEntities();
                restoreSnapshots(currentIndex);
                player.updateEffects();
                updateCamera(false);
                level = currentIndex;
                if (pendingHasStage) {
                    // Mode 2 goes to screen 13 instead of 4 when pendingHasStage is set; the break
                    // skips the setScreen(4) below.
                    setScreen(13);
                    break;
                }
                setScreen(4);
                break;
            }
        }
        // Every start mode writes a save and then clears flagTable entries 1 to 28, leaving entry
        // 0 as it was.
        saveGame(true);
        resetElapsed();
        for (int n = 1; n < 29; ++n) {
            flagTable[n] = 0;
        }
        KeyInput.reset();
        // The camera is snapped again at the end, after the save and after the flags and key state
        // are reset.
        updateCamera(false);
    }
    private static void changeLevel(int n) {
        // The level being left is kept in lastSubState, and screen 3 loads the new one; leaving
        // screen 3 later copies currentIndex into saveSlot.
        lastSubState = currentIndex;
        currentIndex = n;
        setScreen(3);
    }
    private static void clearScreen(Graphics graphics, int n) {
        graphics.setColor(n);
        // Clip and fill cover the whole 240×320 screen, so any clip left by earlier drawing is
        // discarded.
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

   /**
    * Shutdown takes two steps: while the loop flag dialogOpen is set, only that flag is cleared,
    * which ends run's loop; run then calls this again, and the MIDlet is destroyed.
    */
   public static void exitGame() {
    if (dialogOpen) {
        dialogOpen = false;
    } else {
     ((MIDlet)CMIDlet.instance).notifyDestroyed();
        CMIDlet.instance.destroyApp(true);
    }
}    
   
    /**
     * Starts the single sliding bar; a call made while one is active prints a message and changes
     * nothing. closeEdge and doneEdge select the edge whose arrival closes the bar or sets
     * slideDone: 0 for X reaching 0, 1 for X reaching width-1, 2 for Y reaching 0, and 3 for Y
     * reaching height-1. direction 0 grows the bar and any other value shrinks it.
     */
    public static void showPopup(boolean relative, int x, int y, int speedX, int speedY, int height, int width, int offsetY, int offsetX, int color, int closeEdge, int doneEdge, int direction) {
        if(slideActive) {
           System.out.println("-------------已经有一个槽存在！--------------");
           return;
        }

        slideRelative = relative;
        slideX = x;
        slideY = y;
        slideSpeedX = speedX;
        slideSpeedY = speedY;
        slideHeight = height;
        slideWidth = width;
        slideOffsetY = offsetY;
        slideOffsetX = offsetX;
        slideColor = color;
        slideActive = true;
        slideDone = false;

        slideEdgeX = closeEdge;
        slideEdgeY = doneEdge;
        slideDirection = direction;
    }

    public static boolean isPopupDone() {
        // Callers poll this after showPopup; the flag stays set until the next showPopup.
        return slideDone;
    } 
   public static void closePopup() {
      slideActive = false;
   }

    private static void drawPopup(Graphics graphics) {
        // The bar advances only while it is drawn, so its speed is counted in paint calls.
        if (!slideActive) {
            return;
        }
        updatePopup();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // When relative is false, slideX and slideY are world coordinates and the camera offset is
        // subtracted; otherwise they are screen coordinates.
        graphics.drawRect(!slideRelative ? slideX - cameraX : slideX, !slideRelative ? slideY - cameraY : slideY, slideWidth, slideHeight);
        int n = 0;
        graphics.setColor(slideColor);
        // Direction 0 anchors the fill one pixel inside the top-left corner; other directions
        // anchor it at the bottom-right so that it shrinks toward that corner.
        int n2 = slideDirection == 0 ? (slideX + 1) : (slideX + slideWidth - slideOffsetX);
        int n3 = slideDirection == 0 ? (slideY + 1) : (slideY + slideHeight - slideOffsetY);
        graphics.fillRect(slideRelative ? n2 : n2 - cameraX, !slideRelative ? n3 - cameraY : n3, slideOffsetX, slideOffsetY);
    }


   // Grows or shrinks the bar; reaching an edge may close the popup or mark it done.
   private static void updatePopup() {
      // Example: height 10, speedY 3 and offsetY 0 growing give 3, 6 and 9, then 12 is clamped to
      // 9; that step fires the Y-max edge, so closeEdge 3 closes the bar.
      slideOffsetY += slideDirection == 0?slideSpeedY:-slideSpeedY;
      slideOffsetX += slideDirection == 0?slideSpeedX:-slideSpeedX;
      // The Y edges fire only when a step overshoots (greater than height-1, or below 0). The X
      // edges below also fire on reaching exactly width-1 or 0.
      if(slideOffsetY > slideHeight - 1) {
         slideOffsetY = slideHeight - 1;
         if(slideEdgeX == 3) {
            slideActive = false;
         }

         if(slideEdgeY == 3) {
            slideDone = true;
         }
      } else if(slideOffsetY < 0) {
         slideOffsetY = 0;
         if(slideEdgeX == 2) {
            slideActive = false;
         }

         if(slideEdgeY == 2) {
            slideDone = true;
         }
      }

      // X and Y are checked independently, so in one step a bar can close on one axis and be
      // marked done on the other.
      if(slideOffsetX >= slideWidth - 1) {
         slideOffsetX = slideWidth - 1;
         if(slideEdgeX == 1) {
            slideActive = false;
         }

         if(slideEdgeY == 1) {
            slideDone = true;
         }
      } else if(slideOffsetX <= 0) {
         slideOffsetX = 0;
         if(slideEdgeX == 0) {
            slideActive = false;
         }

         if(slideEdgeY == 0) {
            slideDone = true;
         }
      }

   }



    private static void drawSoundMenu(Graphics graphics) {
        clearScreen(graphics, 0);
        if (menuSelection == 0) {
            // The text colour depends on menuSelection; dirty holds the sound setting shown and
            // flipped here.
            drawOutlinedText(new StringBuffer().append("声音设置：").append(dirty ? "开启" : "关闭").toString(), 120, 180, 8421504, 16777215, 33);
        }
        if (menuSelection == 1) {
            drawOutlinedText(new StringBuffer().append("声音设置：").append(dirty ? "开启" : "关闭").toString(), 120, 180, 16737677, 16777215, 33);
        }
        drawFrameBars(graphics, 20);
        drawKeyLabels(Tables.keyLabels[0], Tables.keyLabels[1]);
    }
    private static void handleOptionKeys() {
        // Key 8192 returns to nextState, the screen that was showing before this one.
        if (KeyInput.isPressed(8192)) {
            setScreen(nextState);
        }
        if (KeyInput.isPressed(4096) && menuSelection == 0) {
            // Key 4096 toggles the setting only while the first entry is selected.
            dirty = !dirty;
        }
    }

    public final void paint(Graphics g) {
        // The frame's Graphics and its DirectGraphics wrapper are kept in statics so that static
        // draw helpers can use them during this paint.
        backBuffer = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        effectActive = getStateTable();
        ++fadeStep;
        g.setFont(Tables.font);
        // Input is sampled once per frame, before any screen logic, so the update and draw steps
        // of one frame see the same key state.
        KeyInput.update();
        if (currentScreen == 4) {
            ++elapsedTicks;
        }
        // After each update step the screen is checked again: if the update called setScreen, the
        // break skips drawing, and the new screen first appears on the next paint. Screens 7, 18,
        // 23, 25 and 26 only draw, and screen 30 draws without the check.
        switch (currentScreen) {
            case 0: {
                advanceLogoTimer();
                if (0 != currentScreen) break;
                drawLogo(g);
                return;
            }
            case 1: {
                updateIntro();
                if (1 != currentScreen) break;
                drawIntro(g);
                return;
            }
            case 2: {
                updateMenu();
                if (2 != currentScreen) break;
                drawMenu(g);
                return;
            }
            case 3: {
                updateLoading();
                if (3 != currentScreen) break;
                drawBackground(g);
                return;
            }
            case 4: {
                updateTick();
                if (4 != currentScreen) break;
                drawPlaying(g);
                return;
            }
            case 5: {
                updateDialogInput();
                if (5 != currentScreen) break;
                updateActors();
                paintCurrentScene(g);
                return;
            }
            case 6: {
                leaveStage();
                if (6 != currentScreen) break;
                drawStageWithUi(g);
                return;
            }
            case 7: {
                if (7 != currentScreen) break;
                drawCredits(g);
                return;
            }
            case 8: {
                handleMenuInput();
                if (8 != currentScreen) break;
                drawConfirm(g);
                return;
            }
            case 9: {
                handleStoryInput();
                if (9 != currentScreen) break;
                drawStoryPage(g);
                return;
            }
            case 10: {
                handleConfirmInput();
                if (10 != currentScreen) break;
                drawEndScroll(g);
                return;
            }
            case 11: {
                handleOptionKeys();
                if (11 != currentScreen) break;
                drawSoundMenu(g);
                return;
            }
            case 12: {
                handleExitInput();
                if (12 != currentScreen) break;
                drawExitConfirm(g);
                return;
            }
            case 13: {
                updateScheduled();
                if (13 != currentScreen) break;
                drawStageAlt2(g);
                return;
            }
            case 14: {
                stepFrame();
                if (14 != currentScreen) break;
                drawStageAlt(g);
                return;
            }
            case 15: {
                stepCamera();
                if (15 != currentScreen) break;
                drawScene(g);
                return;
            }
            case 16: {
                leaveMenuStage();
                if (16 != currentScreen) break;
                drawPausedScene(g);
                return;
            }
            case 18: {
                if (18 != currentScreen) break;
                drawLevelSelect(g);
                return;
            }
            case 19: {
                handleSaveChoice();
                if (19 != currentScreen) break;
                drawMessage(g);
                return;
            }
            case 23: {
                if (23 != currentScreen) break;
                drawConfirmDialog(g);
                return;
            }
            case 24: {
                resetStage();
                if (24 != currentScreen) break;
                drawStage(g);
                return;
            }
            case 25: {
                if (25 != currentScreen) break;
                drawDoubleExpDialog(g);
                return;
            }
            case 26: {
                if (26 != currentScreen) break;
                drawSecondDialog(g);
                return;
            }
            case 29: {
                handleMenuKeys();
                if (29 != currentScreen) break;
                drawDeleteConfirm(g);
                return;
            }
            case 30: {
                drawPayScreen(g);
                return;
            }
        }
    }

public static void setScreen(int n) {
        // nextState receives the screen being left; the switch below tears that screen down, and
        // handleOptionKeys uses it to go back.
        nextState = currentScreen;
        if (currentScreen == 3) {
            // Leaving the loading screen records the loaded index as the save slot before
            // saveSlotState runs.
            saveSlot = currentIndex;
            saveSlotState();
        }
        // Selection and the optional text arrays are cleared on every change, so no screen
        // inherits another's menu or labels.
        menuSelection = 0;
        dialogLines2 = null;
        cashLabels = null;
        switch (nextState) {
            case 0: {
                releaseLogoImages();
                break;
            }
            case 1: {
                releaseBackground();
                break;
            }
            case 5: {
                clearDialog();
                break;
            }
            case 8: {
                clearMenu();
                break;
            }
            case 9: {
                resetStoryPage();
                break;
            }
            case 10: {
                clearIntro();
                break;
            }
        }
        // The set-up for the new screen runs before currentScreen changes, so set-up code still
        // sees the old screen number.
        loadStep = n;
        switch (loadStep) {
            case 0: {
                loadLogoImages();
                break;
            }
            case 1: {
                loadMenuImages();
                break;
            }
            case 2: {
                initMenu();
                break;
            }
            case 3: {
                startLoading();
                break;
            }
            case 4: {
                resetText();
                break;
            }
            case 5: {
                loadDialog();
                break;
            }
            case 6: {
                enterStage();
                break;
            }
            case 7: {
                initGamePass2();
                break;
            }
            case 8: {
                showDefeat();
                break;
            }
            case 9: {
                showStory();
                break;
            }
            case 10: {
                showIntro();
                break;
            }
            case 15: {
                initCamera();
                break;
            }
            case 16: {
                enterMenuStage();
                break;
            }
            case 19: {
                showSavePrompt();
                break;
            }
            case 23: {
                loadConfirmDialog();
                break;
            }
            case 24: {
                openShop();
                break;
            }
            case 25: {
                loadDoubleExpText();
                break;
            }
            case 26: {
                loadSecondDialog();
                break;
            }
        }
        currentScreen = n;
        // Both timers restart, so the new screen's animations begin at step 0.
        logoTimer = 0;
        fadeStep = 0;
    }
    public final void run() {
        long currentTime = 0L;
        long sleepTime = 0L;
        // Frame loop: each pass repaints and blocks in serviceRepaints, then yields until 70 ms
        // after the pass began, giving at most about 14 frames per second.
        while (dialogOpen) {
            // A pending XConnection exit request ends the loop at once through exitGame.
            if (XConnection.exitRequested) {
                exitGame();
                return;
            }
            sleepTime = System.currentTimeMillis() + 70L;
            currentTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            while (sleepTime > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!dialogOpen) {
            exitGame();
        }
    }

    private static void stepActors() {
        // Entities move first. A running group then drives the frame through updateAnimation;
        // otherwise the camera follows its target, snapping on screen 15 and easing on any other
        // screen.
        updateEntities();
        if (activeGroup >= 0) {
            updateAnimation();
        } else if (currentScreen == 15) {
            updateCamera(false);
        } else {
            updateCamera(true);
        }
        TileMap.updateView(cameraX, cameraY, cameraMoved);
        // The moved flag covers one updateView call only and is cleared for the next frame.
        cameraMoved = false;
    }
    
    // Takes the first shell off the free list and links it at the head of the active list.
    public static Actor activateActor(int n, boolean recycled) {
        Actor actor;
        // n is an actor index or negative for an actor not tied to one; a non-negative n must not
        // already hold a slot.
        GameFlags.check(freeHead >= 0, "No available actor shells!");
        GameFlags.check(n < 0 || actorSlot[n] < 0, new StringBuffer().append("actor #").append(n).append(" has been already activated.").toString());
        short slot;
        // Only the check above guards an empty free list; this null return covers the case it does
        // not stop.
        if ((slot = (short) freeHead) < 0) {
            return null;
        }
        actor = actorPool[slot];
        // If the shell refuses the state, null is returned and the slot stays on the free list,
        // unlinked from everything.
        if (!actor.loadState(slot, n, recycled)) return null;
        if (n >= 0) {
            actorSlot[n] = slot;
        }
        // The slot is popped from the free list and its successor becomes the new free head with
        // no back link.
        freeHead = nextLinks[slot];
        if (freeHead >= 0) {
            intValues2[freeHead] = -1;
        }
        // The slot is then pushed at the front of the active list, whose head is freeTail; its own
        // back link is not set here.
        nextLinks[slot] = freeTail;
        if (freeTail >= 0) {
            intValues2[freeTail] = slot;
        }
        freeTail = slot;
        GameFlags.actorActivated();
        return actor;
    }
    public static Actor obtainActor(int n) {
        // The actor is activated on first request and reset, so callers can ask for any index
        // without checking its state.
        if (actorSlot[n] < 0) {
            Actor actor;
            (actor = activateActor(n, true)).reset();
        }
        return actorPool[actorSlot[n]];
    }
    public static Actor deactivateActor(int n) {
        int actorIndex;
        Actor actor;
        // The argument is a pool slot, not an actor index; the actor index is read from the shell
        // and may be negative for actors not tied to one.
        GameFlags.check((actorIndex = actorPool[n].index) < 0 || actorSlot[actorIndex] >= 0, new StringBuffer().append("actor ").append(actorIndex).append(" has not been activated yet.").toString());
        actor = actorPool[n];
        // If the shell's deactivate returns false, nothing is unlinked and null is returned.
        if (actor.deactivate()) {
            if (actorIndex >= 0) {
                actorSlot[actorIndex] = -1;
            }
            // Unlinking: the predecessor takes over the next link, and if there is none the slot
            // was the active head, so freeTail moves to the next slot.
            if (intValues2[n] >= 0) {
                nextLinks[intValues2[n]] = nextLinks[n];
            } else {
                freeTail = nextLinks[n];
            }
            if (nextLinks[n] >= 0) {
                intValues2[nextLinks[n]] = intValues2[n];
            }
            intValues2[n] = -1;
            // The slot is pushed on the front of the free list, ready for the next activateActor.
            nextLinks[n] = freeHead;
            if (freeHead >= 0) {
                intValues2[freeHead] = (short)n;
            }
            freeHead = (short)n;
            --GameFlags.activeActorCount;
            if (GameFlags.debug) {
                GameFlags.log(new StringBuffer().append(" -- _active_actors_count ").append(GameFlags.activeActorCount).toString());
            }
            return actorPool[n];
        }
        return null;
    }
    private static void initActorPool() {
        if (GameFlags.debug) {
            GameFlags.activeActorCount = 0;
        }
        int index = 0;
        // Links slots 0 to 79 into one free list in order, with back links set, and marks every
        // shell's slot as -1.
        while (index < 80) {
            nextLinks[index] = (short)(index + 1);
            intValues2[index] = (short)(index - 1);
            actorPool[index].slot = -1;
            ++index;
        }
        intValues2[0] = -1;
        nextLinks[79] = -1;
        // No slot is active after this, and the free list starts at slot 0.
        freeTail = -1;
        freeHead = 0;
    }

   // Sets one bit for every 256-pixel tile the rectangle covers.
   public static long computeTileMask(short[] rect) {
      long mask = 0L;
      // Columns are counted in 256-pixel tiles (right shift by 8). Example: map width 1024 gives
      // maxCol 3 and a stride of 4 bits per row.
      int maxCol = TileMap.mapPixelWidth - 1 >> 8;
      int maxRow = TileMap.mapPixelWidth - 1 >> 8;
      int right;
      if ((right = rect[2] >> 8) > maxCol) {
         right = maxCol;
      }
      int bottom;
      if ((bottom = rect[3] >> 8) > maxRow) {
         bottom = maxRow;
      }
      int top;
      if ((top = rect[1] >> 8) < 0) {
         top = 0;
      }
      int left;
      if ((left = rect[0] >> 8) < 0) {
         left = 0;
      }
      int stride = maxCol + 1;
      // Bit index is row × stride + column. Example with stride 4: rect (300, 0, 600, 200) gives
      // columns 1 to 2 and row 0, so bits 1 and 2 are set and the mask is 6.
      long rowBit = 1L << top * stride;

      for(; top <= bottom; ++top) {
         for(int col = left; col <= right; ++col) {
            mask |= rowBit << col;
         }

         rowBit <<= stride;
      }

      return mask;
   }


   public static short[] readActorBounds(int index, short[] bounds) {
      // Each actor record in actorData starts at actorOffsets[index]; its four bound shorts begin
      // 10 entries in and are copied into the caller's array.
      System.arraycopy(actorData, actorOffsets[index] + 10, bounds, 0, 4);
      return bounds;
   }

    public static void updateCamera(boolean smooth) {
       int left;
       // The 240×320 view is centred on the target and clamped to the map. Example: target (100,
       // 500) on a 1000×2000 map gives left 0 (from -20) and top 340.
       if((left = cameraTargetX - 120) < 0) {
          left = 0;
       }
       // At the right or bottom border the view is placed one pixel short of the exact fit.
       if(left >= TileMap.mapPixelWidth - 240) {
          left = TileMap.mapPixelWidth - 240 - 1;
       }

       int top;
       if((top = cameraTargetY - 160) < 0) {
          top = 0;
       }
       if(top >= TileMap.mapPixelHeight - 320) {
          top = TileMap.mapPixelHeight - 320 - 1;
       }

       if(smooth) {
          int dx = left - cameraX;
          int dy = top - cameraY;
          int absX = dx >= 0?dx:-dx;
          int absY = dy >= 0?dy:-dy;
          // Limit the step to 30 pixels along the main axis, keeping the direction.
          if(absX > absY) {
             if(absX > 30) {
                int ratio = (dy << 8) / dx;
                dy = (dx = dx > 0?30:-30) * ratio >> 8;
             }
          } else if(absX < absY && absY > 30) {
             int ratio = (dx << 8) / dy;
             dx = (dy = dy > 0?30:-30) * ratio >> 8;
          }

          // Only half the limited step is applied, so the camera eases toward the goal and never
          // moves more than 15 pixels per axis in one call.
          cameraX += dx / 2;
          cameraY += dy / 2;
       } else {
          // When snapping, the target is rewritten to the centre of the clamped view, so a later
          // smooth call starts with no leftover offset.
          cameraX = left;
          cameraY = top;
          cameraTargetX = left + 120;
          cameraTargetY = top + 160;
      }

      // The visible rectangle is saved for other code to read after every call, whether snapped or
      // eased.
      actorStats[0] = (short)cameraX;
      actorStats[1] = (short)cameraY;
      actorStats[2] = (short)(cameraX + 240);
      actorStats[3] = (short)(cameraY + 320);
   }

    public static void setCameraTarget(int targetX, int targetY) {
       cameraTargetX = targetX;
       cameraTargetY = targetY;
    }

   /**
    * Draws the width×height region at (srcX, srcY) of image to (x, y) under one of eight
    * transforms, clipping to the destination and shifting the whole image so that the region lands
    * on the clip after turning. Transforms 1, 3, 6 and 7 turn the region a quarter, so the clip
    * swaps width and height.
    */
   public static void drawImageRotated(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor, int transform) {
      DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
      switch(transform) {
      case 0:
         graphics.setClip(x, y, width, height);
         graphics.drawImage(image, x - srcX, y - srcY, anchor);
         break;
      case 1:
         graphics.setClip(x, y, height, width);
         dg.drawImage(image, x - srcY, y - (image.getWidth() - srcX - width), anchor, 90);
         break;
      case 2:
         graphics.setClip(x, y, width, height);
         dg.drawImage(image, x - (image.getWidth() - srcX - width), y - (image.getHeight() - srcY - height), anchor, 180);
         break;
      case 3:
         graphics.setClip(x, y, height, width);
         dg.drawImage(image, x - (image.getHeight() - srcY - height), y - srcX, anchor, 270);
         break;
      case 4:
         graphics.setClip(x, y, width, height);
         dg.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, anchor, 8192);
         break;
      case 5:
         graphics.setClip(x, y, width, height);
         dg.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), anchor, 16384);
         break;
      case 6:
         graphics.setClip(x, y, height, width);
         dg.drawImage(image, x - (image.getHeight() - srcY - height), y - (image.getWidth() - srcX - width), anchor, 8282);
         break;
      case 7:
         graphics.setClip(x, y, height, width);
         dg.drawImage(image, x - srcY, y - srcX, anchor, 8462);
         break;
     default:
     }
      // The full-screen clip is restored after every call, including unknown transform values.
      graphics.setClip(0, 0, 240, 320);
   }


    private static void readGroups(DataInputStream dataInputStream) throws IOException {
        // Stream layout: a byte giving the group count, then for each group a short duration and a
        // byte member count, and for each member a short actor index, a byte record count and that
        // many 9-byte records.
        groupTotal = dataInputStream.readByte();
        frameDurations = new short[groupTotal];
        byteBuffer = new byte[groupTotal];
        frameTable = new short[groupTotal][];
        byteTable3d = new byte[groupTotal][][];
        for (int i = 0; i < groupTotal; ++i) {
            frameDurations[i] = dataInputStream.readShort();
            byte group_count = dataInputStream.readByte();
            byteBuffer[i] = group_count;
            frameTable[i] = new short[group_count];
            byteTable3d[i] = new byte[group_count][];
            for (int j = 0; j < group_count; ++j) {
                frameTable[i][j] = dataInputStream.readShort();
                byte group_size = dataInputStream.readByte();
                byteTable3d[i][j] = new byte[group_size * 9];
                dataInputStream.read(byteTable3d[i][j]);
            }
        }
    }

    /**
     * Linear search that returns the first group listing actor index n, or -1 when no group does.
     */
    public static int findGroup(int n) {
        int n2;
        for (int i = 0; i < groupTotal; ++i) {
            n2 = 0;
            while (n2 < byteBuffer[i]) {
                if (frameTable[i][n2] == n) {
                    return i;
                }
                ++n2;
            }
        }
        return -1;
    }

    private static void beginGroup() {
        // Every active actor is first marked as outside any group by walking the active list from
        // freeTail.
        int n = freeTail;
        while (n >= 0) {
            actorPool[n].targetIndex = -1;
            n = nextLinks[n];
        }
        lastIndex = 0;
        frameAccum = 0;
        // Requires activeGroup to be set beforehand. Each member is activated if needed, given its
        // position in the group as targetIndex, rewound to keyframe 0, and has its script run.
        for (int i = 0; i < byteBuffer[activeGroup]; ++i) {
            short s;
            Actor actor = obtainActor(s = frameTable[activeGroup][i]);
            actor.targetIndex = i;
            actor.keyframeIndex = 0;
            actor.runScript();
        }
        dialogLines = null;
        // activeScript must be non-null here; a value of 0 or 1 at 16399 starts wipe 0.
        if (activeScript.readData(16399) == 0 || activeScript.readData(16399) == 1) {
            startWipe(0);
        }
    }
    public static void endGroup() {
        activeGroup = -1;
        lastIndex = -1;
        short s;
        int action;
        // The focus actor is told to start dying only if it still holds a slot.
        if ((s = actorSlot[focusActorIndex]) >= 0) {
            actorPool[s].startDying();
        }
        focusActorIndex = -1;
        activeScript = null;
        startWipe(3);
        dialogLines = null;
        // If the player took part in the group, it leaves the action held in the first sequence
        // entry, some of its state bits are masked off and a fixed set of flags is added.
        if (player.targetIndex >= 0) {
            if ((action = player.actionId) == SpriteTable.sequences[0][0]) {
                player.fall();
                player.changeAction(0);
            }
            player.stateFlags &= 0x300000ff;
            player.addFlags(1090519040);
        }
    }
    private static void runGroupUpdates() {
        // Steps the world until activeGroup or lastIndex goes negative, which endGroup does;
        // nothing is drawn in between.
        while (activeGroup >= 0 && lastIndex >= 0) {
            stepActors();
        }
    }
    private static void skipGroupOnKey(boolean enabled) {
        // Skipping plays the rest of the group at once, and only when the value at 16399 is 0, the
        // flag is true and key 4096 is pressed.
        if (activeScript != null && 0 == activeScript.readData(16399) && enabled && KeyInput.isPressed(4096)) {
            runGroupUpdates();
        }
    }

}
