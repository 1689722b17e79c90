/*
 * Runs the game's canvas screens: the loading bar, the in-game world with its HUD, the level
 * select, the story, intro and credits text, the save, defeat and exit prompts, and a camera pan
 * between two points. Each screen has a routine that sets it up, one that reads keys and one that
 * draws, and these are chosen by the screen number passed to setScreen. The routines share static
 * state: the actor pool with its active and draw-order link arrays, the camera position, fadeStep
 * as a frame counter for scrolling text, and dialogLines2 as the wrapped text that the set-up
 * routines fill and the clear routines null.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One part of the GameState class. It holds the fields and the loading, HUD, level select,
// story, save, exit, credits and camera routines.
// Members it uses that are declared in other parts:
//   fillBackground, updateScroll, drawLines, drawEffects2, drawClippedText, drawTextLines,
//   drawOutlinedText, wrapText, setScreen, quitGame, setCameraTarget, updateCamera,
//   stepActors, maybeRunGroups, handleGameKeys, drawFadeStep, moveMenuSelection,
//   activateActor, deactivateActor, computeTileMask, updateAnimation, releaseResources,
//   runScript2, saveGame
public final class GameState extends FullCanvas implements Runnable {

	public static Actor mainActor;
	public static Graphics mainGraphics;
	public static int count = 0;
	public static boolean dialogOpen;
	public static int sceneMode;
	public static int nextState;
	public static int currentIndex = 0;
	public static Image cornerImage;
	public static Image hudBackground;
	public static Image backgroundImage;
	public static Image hudImage;
	public static Image menuImage;
	public static Image titleImage;
	public static Image iconImage;
	public static Image panelImage;
	public static int logoTimer;
	public static boolean stateFlag;
	public static int tickCount;
	public static Player player;
	public static int stepCounter = 0;
	public static byte[] levelData;
	public static int actorCount;
	public static short[] actorData;
	public static short[] actorOffsets;
	public static short[] actorSlot;
	public static long[] actorMasks;
	public static int[] nextLinks;
	public static int[] prevLinks;
	public static int activeHead;
	public static int listTail;
	public static int[] sortLinks;
	public static int cursorIndex;
	/**
	 * Fixed pool of 80 actors; nextLinks, prevLinks and sortLinks are indexed by the same slot
	 * numbers, and -1 ends each chain.
	 */
	public static Actor[] actorPool = new Actor[80];
	public static boolean cameraMoved;
	public static int fadeStep;
	public static boolean hasSave;
	public static int menuSelection;
	public static boolean canEnter;
	/**
	 * Used as the index into textArray for the scrolling top strip.
	 */
	public static int level;
	/**
	 * Counts the frames the top strip has scrolled; it stops being drawn once it reaches 1714.
	 */
	public static int menuOffset;
	public static int menuCount;
	public static String[] textArray;
	public static int flashTick;
	public static boolean mapLoaded;
	/**
	 * Number of nine-line story pages, set by drawPagedText and read by handleStoryInput, so input
	 * always works from the count of the last drawn frame.
	 */
	private static int maxPages;
	public static int pageIndex;
	/**
	 * Flat list in which each scheduled action takes seven consecutive entries, with the actor
	 * first and its counters stored as decimal strings.
	 */
	private static Vector actionLog;
	private static int delayTicks;
	private static int cameraX2;
	private static int cameraY2;
	/**
	 * camX and camY hold the panning camera's centre in fixed point with 8 fraction bits.
	 */
	private static int camX;
	private static int camY;
	public static int cameraX;
	public static int cameraY;
	public static short[] actorStats;
	public static int activeGroup;
	public static int lastIndex;
	public static byte[] scriptData;
	public static short[][] scriptTables;
	public static String[] dialogLines;
	/**
	 * Loading progress in percent; drawProgressBar clamps anything above 100.
	 */
	private static int loadingTicks;
	public static int savedLevel;
	private static byte nextScene;
	private static Actor currentRole;
	private static byte[] readBuffer;
	public static String[] aboutStrings;

	private static void drawBackground(Graphics g) {
		fillBackground(g, 0x00000000);
		drawProgressBar(g);
	}

	private static void drawProgressBar(Graphics g) {
		DrawUtil.drawOutlinedString(g, stringTable[currentIndex], 120, 270, 33, 0xFFFFFF, 0x5D5959);
		g.setColor(0x4C3B18);
		g.fillRect(7, 308, 227, 5);

		g.setColor(0xF6C766);
		g.drawRect(5, 306, 230, 8);

		// Scales percent to the 227-pixel inner width, e.g. 50 ticks gives 50*227/100 = 113
		// pixels.
		int progress = loadingTicks * 227 / 100;

		if (progress > 227) {
			progress = 227;
		}

		g.fillRect(7, 308, progress, 5);
	}

	private static void resetText() {
		// Input is kept when the next state is 13, the state stepCamera switches to when a pan
		// ends.
		if (nextState != 13) {
			KeyInput.reset();
		}

		menuOffset = 0;
	}

	private static void updateTick() {
		logoTimer++;
		
		// Sampled before stepActors, so maybeRunGroups gets the group state from the start of the
		// tick.
		boolean wasPaused = activeGroup >= 0;
		
		stepActors();
		maybeRunGroups(wasPaused);
		
		if (activeGroup == -1) {
			handleGameKeys();
		}
		// The short-circuit order means drawFadeStep is only called while input is unlocked.
		if (!inputLocked && !drawFadeStep() && currentIndex == 2 && KeyInput.isAnyPressed() && count < maxCount) 
			setScreen(30);
	}
	
	private static void drawWorld(Graphics g) {
		fillBackground(g, 0);		
		updateScroll();
		drawCameraLayer(g);
		drawLines();
		drawEffects2(g);
	}

	private static void drawOverlay(Graphics g) {
		// The top strip is a 240x20 band; drawClippedText returns the scroll position, which is
		// saved in menuCount and passed back on the next frame.
		if (textArray[level] != null && menuOffset < 1714) {
	        menuOffset++;

	        int[] rect = new int[]{0, 0, 240, 20};
	        g.setClip(rect[0], rect[1], rect[2], rect[3]);
	        g.setColor(0x00000000);
	        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
	        g.setColor(0xFF0000);
	        menuCount = drawClippedText(g, textArray[level], rect, menuCount, 0);
		}
	
		g.setClip(0, 0, 240, 320);
		g.drawImage(hudBackground, 0, 0, 0);
		g.setColor(0xFA855A);
		// Each bar is current*43/max pixels wide, e.g. 30 of 60 gives 21; the zero checks avoid
		// dividing by zero.
		if (player.stats[5] != 0) {
		    g.fillRect(10, 46, player.stats[4] * 43 / player.stats[5], 3);
		}
		g.setColor(0x40FDFF);
		if (player.stats[7] != 0) {
		    g.fillRect(10, 55, player.stats[6] * 43 / player.stats[7], 3);
		}
		g.setColor(0xFFFC21);
		if (player.stats[11] != 0) {
		    g.fillRect(10, 64, player.stats[14] * 43 / player.stats[11], 3);
		}
		g.setClip(0, 0, 240, 320);
		// Anchor 40 is BOTTOM|RIGHT, pinning this image to the lower right corner; 36 is
		// BOTTOM|LEFT.
		g.drawImage(cornerImage, 240, 320, 40);
		g.drawImage(backgroundImage, 0, 320, 36);

    	for (int i = 0; i < floatTexts.length; i++) {
            if (floatTexts[i] != null) {
            	// intTable counts frames for the matching float text, which rises 10 pixels a
            	// frame above the player; after it passes 15 the slot is freed.
            	intTable[i]++;
                g.setColor(0xF0EB61);
                // Player positions are in fixed point, so shifting right by 8 gives pixels before
                // the camera offset is taken away.
                g.drawString(floatTexts[i], (player.posX >> 8) - cameraX, (player.posY >> 8) - cameraY - intTable[i] * 10, 0);
                if (intTable[i] > 15) {
                    intTable[i] = 0;
                    floatTexts[i] = null;
                }
            }
        }
	
	}

	/**
	 * Insertion-sorts the drawable active actors into a sortLinks chain by ascending baseFrame,
	 * then paints them in that order so higher values land on top. For example, baseFrames 5, 2, 7
	 * in list order give the chain 2, 5, 7. An actor is placed before the first entry whose
	 * baseFrame is equal or larger, so of two equal actors the later one in the active list is
	 * painted first.
	 */
	private static void drawEntities(Graphics g) {
		int sorted = -1;
		for (int index = activeHead; index >= 0; index = nextLinks[index]) {
			int frame;
			if ((frame = actorPool[index].baseFrame) >= 0 && actorPool[index].hasFlag(0x80000008)) {
				int sortedIndex = sorted, prevSorted = -1;
				for (; sortedIndex >= 0 && actorPool[sortedIndex].baseFrame < frame; sortedIndex = sortLinks[sortedIndex]) {
					prevSorted = sortedIndex;
				}
				if (prevSorted < 0) {
					sorted = index;
				} else {
					sortLinks[prevSorted] = index;
				}
				sortLinks[index] = sortedIndex;
			}
		}
		// cursorIndex is the shared static cursor, which updateEntities also uses as its next
		// pointer.
		cursorIndex = sorted;
		while (cursorIndex >= 0) {
			actorPool[cursorIndex].paint(g);
			cursorIndex = sortLinks[cursorIndex];
		}
	}

	private static void drawPlaying(Graphics g) {
		drawWorld(g);  
		drawOverlay(g);
		if (activeGroup >= 0 && dialogLines != null) {
			drawTextLines(dialogLines, 5, 20, 0x808080, 0, 33);
		}
	}

	private static void drawCameraLayer(Graphics g) {
		// The tiles are drawn on mainGraphics, not on g, before the flash and the actors.
		TileMap.draw(mainGraphics, cameraX, cameraY);
		// flashing screen: white on every other frame
		if (flashing && ++flashTick % 2 == 1) {
			fillBackground(g, 0xFFFFFF);
		}
		drawEntities(g);
	}

	private static void enterGameMenu() {
		KeyInput.reset();
		MenuScreen.pushState(110);
		MenuScreen.setPlayer(player);
	}

	private static final void updateGameMenu() {
		MenuScreen.updateState();
	}
	
	public static int configCount;
	public static int animCount;
	public static final String[] stringTable;
	public static boolean inputLocked;
	public static String[] dialogLines2;
	public static int currentScreen;
	
	private static final void drawStageWithUi(Graphics g) {
		drawWorld(g);
		MenuScreen.renderStates(g);
	}

	private static void initGamePass2() {
	    KeyInput.reset();
	    System.out.println("Debug >> initGamePass()");
	    if (dialogLines2 == null) {
	    	dialogLines2 = wrapText("\u7ed3\u675f\uff1a||\u4e00\u573a\u60b2\u559c\uff0c\u4e00\u573a\u68a6\uff0c|\u4eba\u751f\u5f80\u5f80\u5982\u6b64\uff0c\u4e14\u8bf4\u82f1\u96c4\u5927\u68a6\u521d\u9192\uff0c\u8111\u6d77\u91cc\u4ecd\u4e0d\u65ad\u6d6e\u73b0\u68a6\u4e2d\u60c5\u666f\uff0c\u6ee1\u8154\u70ed\u8840\u65e0\u5904\u53d1\u6cc4\u3002\u6b21\u65e5\u4fbf\u544a\u522b\u59bb\u5b50\uff0c\u53bb\u65b0\u7edb\u57ce\u91cc\u627e\u5f20\u58eb\u8d35\u5c06\u519b\uff0c\u5e94\u5f81\u5165\u4f0d\uff0c\u5f00\u59cb\u4e86\u4ed6\u9a70\u9a8b\u6c99\u573a\uff14\uff10\u5e74\u7684\u4f20\u5947\u7ecf\u5386\uff0c\u4ed6\u5c31\u662f\u6211\u56fd\u5510\u4ee3\u7b2c\u4e00\u731b\u5c06\uff0c|\u6c11\u65cf\u82f1\u96c4\u2014\u2014\u859b\u4ec1\u8d35", Tables.font, 230);

	    }
	}

	private static void drawLevelSelect(Graphics g) {		
		fillBackground(g, 0x00000000);
		// With a save, only levels below savedLevel are listed, e.g. savedLevel 4 lists levels 1
		// to 3.
		int levelCount = GameState.configCount;
		
	    if (GameState.hasSave)  levelCount = savedLevel - 1;
	    
		for (int i = 0; i < levelCount; i++) {
		    if (menuSelection == i) {
		    	// The selected row gets a green fill; rows are 20 pixels apart from y=80.
		    	drawOutlinedText("关卡 " + (i + 1), 120, 80 + 20 * i, 0x00FF00, 0xFFFFFF, 33);
		    }
		    else {
		    	drawOutlinedText("关卡 " + (i + 1), 120, 80 + 20 * i, 0, 0xFFFFFF, 33);
		    }
		}
		
		moveMenuSelection(levelCount);
		if (KeyInput.isPressed(20480)) {
		    // The chosen level becomes currentIndex, which drawProgressBar also uses to pick its
		    // loading caption.
		    currentIndex = menuSelection;
		    nextState = 18;
		    setScreen(3);
		}
		else if (KeyInput.isPressed(8192)) {
		    menuSelection = 0;
		    setScreen(2);
		}
		
		
		drawTwoLabels(Tables.labels[0], Tables.labels[1]);
	}
	private static final void drawCredits(Graphics g) {
		fillBackground(g, 0);
		if (dialogLines2 != null) {
			// Text starts at the bottom edge and rises 2 pixels for every fadeStep tick.
			drawTextLines(dialogLines2, 120, 320 - fadeStep * 2, 126, 0xFFFFFF, 33);
		}
		// Leaves once the scroll passes the text height, e.g. 10 lines need fadeStep*2-320 >= 180,
		// so fadeStep 250.
		if (fadeStep * 2 - 320 >= (dialogLines2.length * 20 - 20))
			setScreen(2);
		drawFrameBars(g, 20);
	}


	private static void showSavePrompt() {
		dialogLines2 = wrapText("游戏存档点,|是否保存游戏？", Tables.font, 230);
	}

	private static void handleSaveChoice() {
		if (KeyInput.isPressed(8192)) {
			setScreen(4);
		}

		// Both keys are checked, so if both are pressed the save still happens before the screen
		// change.
		if (KeyInput.isPressed(4096)) {
			saveGame(true);
			mapLoaded = true;
			setScreen(4);
		}
	}

	private static void drawMessage(Graphics g) {
		fillBackground(g, 0);
		drawFrameBars(g, 20);
		if (dialogLines2 != null) {
			drawTextLines(dialogLines2, 120, 160, 0x808080, 0, 33);
		}
		drawTwoLabels(Tables.labels[0], Tables.labels[1]);
	}	

	private static void showDefeat() {
		System.out.println("game continue");
		// Refills stats[4] to its maximum in stats[5], the pair shown by the first HUD bar.
		player.stats[4] = player.stats[5];
		KeyInput.reset();
		dialogLines2 = wrapText("战斗失败,|请重新来过", Tables.font, 230);
	}

	private static void clearMenu() {
		dialogLines2 = null;
	}

	private static final void handleMenuInput() {
		if (KeyInput.isPressed(4096)) {
			setScreen(2);
			releaseResources(true);
			if (canEnter) {
				menuSelection = 1;
			}
		} 
		
		else if (KeyInput.isPressed(8192)) {
			setScreen(2);
			releaseResources(true);
			if (canEnter) {
				menuSelection = 1;
			}
		}
	}

	private static final void drawConfirm(Graphics g) {
		fillBackground(g, 0);
		drawFrameBars(g, 28);
		if (dialogLines2 != null) {
			drawTextLines(dialogLines2, 120, 160, 0x808080, 0, 33);
		}
		drawTwoLabels(Tables.labels[0], Tables.labels[1]);
	}
	
	private static void enterMenuStage() {
		MenuScreen.pushState(106);
		MenuScreen.setPlayer(player);
	}

	private static void leaveMenuStage() {
		MenuScreen.updateState();
	}
	private static void drawPausedScene(Graphics g) {
		drawWorld(g);
		MenuScreen.renderStates(g);
	}
	
	
	private static void showIntro() {		
		if (dialogLines2 == null) {
			dialogLines2 = wrapText(aboutStrings[0], Tables.font, 230);

		}
	}

	private static void clearIntro() {
		dialogLines2 = null;
	}

	
	private static final void handleConfirmInput() {
		if (KeyInput.isPressed(8192)) {
			setScreen(nextState);
		}
	}

	private static final void drawEndScroll(Graphics g) {
		fillBackground(g, 0);
		if (dialogLines2 != null) {
			drawTextLines(dialogLines2, 120, 320 - fadeStep * 2, 0xff00ff, 0, 33);
		}
		
		// Unlike drawCredits, this resets fadeStep to 0 so the text scrolls in again from the
		// bottom.
		if (fadeStep * 2 - 320 >= (dialogLines2.length * 20))
			fadeStep = 0;
		drawFrameBars(g, 20);
		drawTwoLabels("", Tables.labels[1]);
	}

	private static void drawTwoLabels(String left, String right) {
	    // Anchor 20 is TOP|LEFT at x=0 and 24 is TOP|RIGHT at x=240, placing one label in each
	    // bottom corner.
	    drawOutlinedText(left, 0, 320 - Tables.lineHeight, 0xFFFFFF, 0, 20);
	    drawOutlinedText(right, 240, 320 - Tables.lineHeight, 0xFFFFFF, 0, 24);
	}

	private static void fillBand(Graphics g, int color, int top, int height) {
	    g.setClip(0, top, 240, height);
	    g.setColor(color);
	    g.fillRect(0, top, 240, height);
	    // Restores the full 240x320 clip so later drawing isn't cut to the band.
	    g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws black bands of topHeight at the top and bottom, each edged by three one-pixel lines in
	 * graded colours mirrored toward the centre.
	 */
	private static void drawFrameBars(Graphics g, int topHeight) {
	    fillBand(g, 0, 0, topHeight);
	    g.setColor(11387335);
	    g.drawLine(0, topHeight + 2, 240, topHeight + 2);
	    g.setColor(12897486);
	    g.drawLine(0, topHeight + 1, 240, topHeight + 1);
	    g.setColor(14279397);
	    g.drawLine(0, topHeight, 240, topHeight);

	    fillBand(g, 0, 320 - topHeight, topHeight);
	    g.setColor(11387335);
	    g.drawLine(0, 320 - topHeight, 240, 320 - topHeight);
	    g.setColor(12897486);
	    g.drawLine(0, 320 - topHeight - 1, 240, 320 - topHeight - 1);
	    g.setColor(14279397);
	    g.drawLine(0, 320 - topHeight - 2, 240, 320 - topHeight - 2);
	}

	private static void showStory() {
		if (dialogLines2 == null) {

			dialogLines2 = wrapText("\u3010\u5267\u60c5\u4ecb\u7ecd\u3011||\u4e09\u5e74\u524d\uff0c\u4e3b\u89d2\uff08\u58a8\u8005\uff09\u5927\u4e49\u706d\u4eb2\uff0c\u624b\u5203\u6b8b\u66b4\u7684\u4eb2\u7239\uff08\u58a8\u5929\uff09\u3002\u4ece\u6b64\uff0c\u58a8\u5bb6\u5f00\u59cb\u8d25\u843d\uff0c\u4e00\u4e2a\u6708\u540e\uff0c\u516b\u6708\u5341\u4e94\u7684\u591c\u91cc\uff0c\u58a8\u5bb6\u53d1\u751f\u4e86\u4e00\u5b97\u79bb\u5947\u4e8b\u60c5\uff0c\u5927\u5e08\u5144\u60e8\u906d\u6740\u5bb3\uff0c\u5c38\u9aa8\u65e0\u5b58\uff0c\u66f4\u6709\u5c0f\u5e08\u59b9\u7d2b\u513f\u4e0d\u660e\u5931\u8e2a\uff0c\u751f\u6b7b\u672a\u535c\u3002\u58a8\u8005\u4ece\u6b64\u79bb\u5f00\u58a8\u5bb6\u4e91\u6e38\u5404\u5730\uff0c\u5e0c\u671b\u53ef\u4ee5\u627e\u5230\u7d2b\u513f\u2026\u2026||2\u952e\u5411\u4e0a\u8df3\u8dc3\uff0c8\u952e\u4e0b\u8e72\uff0c4\u30016\u952e\u4e3a\u5de6\u53f3\u79fb\u52a8\uff0c\u53cc\u51fb\u4e3a\u98de\u4ed9\u72b6\u6001\u3002\u63095\u952e\u8fdb\u884c\u653b\u51fb\uff0c\u8fde\u7eed5\u952e\u4f1a\u53d1\u51fa\u8fde\u7eed\u6280\uff0c1\u30013\u952e\u4e3a\u805a\u529b\u653b\u51fb\uff0c\u4f24\u5bb33\u500d\uff0c\u4f46\u9700\u8981\u80fd\u91cf\u652f\u6301\uff0c\u5982\u679c\u7ad9\u5728\u654c\u4eba\u80cc\u540e\u53ef\u81ea\u52a8\u89e6\u53d1\u805a\u529b\u653b\u51fb\uff0c\u4e14\u4e0d\u6d88\u8017\u80fd\u91cf\u30020\u952e\u53ef\u5728\u6ee1\u80fd\u91cf\u72b6\u6001\u4e0b\u91ca\u653e\u5927\u62db-\u5e7b\u5251\u51b3\u3002\u6e38\u620f\u4e2d\u654c\u4eba\u6b7b\u4ea1\u6216\u6253\u788e\u7269\u54c1\u90fd\u6709\u51e0\u7387\u83b7\u5f97\u5b9d\u77f3\uff0c\u53ef\u4ee5\u52a0\u6301\u5230\u6b66\u5668\u548c\u88c5\u5907\u4e0a\uff0c\u597d\u4e86\u4e0d\u7f57\u55e6\u4e86\uff0c\u5feb\u5f00\u59cb\u6e38\u620f\u5427\uff01",
					Tables.font, 230);

		}

	}

	private static void resetStoryPage() {
		dialogLines2 = null;
		pageIndex = 0;
	}

	private static void handleStoryInput() {
		if (KeyInput.isPressed(8192)) {
			setScreen(nextState);
		}

		// Paging is clamped here; before the first draw maxPages is 0, so the key mask 8 does
		// nothing.
		if (KeyInput.isPressed(8)) {
			if (pageIndex < maxPages - 1) {
				pageIndex++;
			}
		}

		else if (KeyInput.isPressed(4)) {
			if (pageIndex > 0) {
				pageIndex--;
			}
		}
	}
	
	private static void drawStoryPage(Graphics g) {
		fillBackground(g, 0);
		drawFrameBars(g, 20);
		drawPagedText(g);
		drawTwoLabels("", Tables.labels[1]);
	}
	

	private static void drawPagedText(Graphics g) {
		// Rounds the line count up to whole nine-line pages, e.g. 20 lines give 19/9+1 = 3 pages.
		maxPages = (dialogLines2.length - 1) / 9 + 1;

		if (pageIndex >= maxPages || pageIndex < 0) {
			// Wraps an index that is out of range, e.g. -1 with 3 pages becomes 2.
			pageIndex = (pageIndex + maxPages) % maxPages;
		}

		int startIndex = pageIndex * 9;

		g.setColor(0xF0F0FF);
		

		for (int i = 0; i < 9; i++) {
			if (startIndex + i >= dialogLines2.length)
				break;

			drawOutlinedText(dialogLines2[startIndex + i], 120, 60 + Tables.lineHeight * i, 0xff00ff,
					0, 33);
		}

		if (pageIndex != 0)
			g.drawString("<<", 105, 300, 17);
		if (pageIndex != maxPages - 1)
			g.drawString(">>", 135, 300, 17);

	}
	
	private static void handleExitInput() {
		if (KeyInput.isPressed(4096)) {
			quitGame();

			// Returning stops the other key from also changing the screen after quitting.
			return;
		}
		if (KeyInput.isPressed(8192)) {
			setScreen(nextState);
		}
	}
	
	private static void drawExitConfirm(Graphics g) {
		fillBackground(g, 0);
		drawOutlinedText("是否退出游戏?", 120, 160, 0x808080, 0xFFFFFF, 33);
		drawFrameBars(g, 20);
		drawTwoLabels(Tables.labels[0], Tables.labels[1]);        
	}

	
	private static void updateEntities() {
	    long mapBits = computeTileMask(actorStats);

	    // activate map entities that came into view, release those that left it
	    for (int index = actorCount - 1; index >= 0; --index) {
	        short entityFlags = actorData[2 + actorOffsets[index]];
	        int visible = (entityFlags & 4) != 4
	                && ((actorMasks[index] & mapBits) == 0L
	                || !DrawUtil.intersects(actorStats, Actor.readRect(index, Actor.tempRect)))
	                ? 0 : 1;
	        int hidden = visible == 0 ? 1 : 0;
	        short playerMapSlot = actorSlot[index];
	        if (visible != 0) {
	            // A negative slot means the entry has no live actor yet, so one is made and reset;
	            // an exception is only printed so the rest of the loop still runs.
	            if (playerMapSlot < 0) {
	                Actor createdEntity;
	                if ((createdEntity = activateActor(index, false)) != null) {
	                    try {
	                        createdEntity.reset();
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
	        } else if (hidden != 0) {
	            Actor activePlane;
	            if (playerMapSlot >= 0 && (activePlane = deactivateActor(playerMapSlot)) != null) {
	                activePlane.unlink();
	            }

	            // An entry that leaves view with both 0x40 and 0x02 set has bit 2 cleared in its
	            // stored data.
	            if ((entityFlags & 0x42) == 66) {
	                Actor.writeData(index, (short) 2, entityFlags & ~2);
	            }
	        }
	    }

	    int idx;
	    // While a group runs, actors with a target index run their script instead of their normal
	    // update.
	    boolean groupRunning = lastIndex >= 0 && activeGroup >= 0;

	    for (idx = activeHead; idx >= 0; idx = cursorIndex) {
	        // The next link is read before the actor runs, because the actor may unlink itself
	        // during its update.
	        cursorIndex = nextLinks[idx];
	        Actor actor = actorPool[idx];
	        actor.stepAnimation();
	        if (groupRunning && actor.targetIndex >= 0) {
	            actor.runScript();
	        } else {
	            // In scene mode 15 the player alone skips the lunge and update steps.
	            if (sceneMode != 15 || actor != player) {
	                actor.applyLunge();
	                actor.update();
	            }

	            if (sceneMode != 15) {
	                if (GameState.mainActor != null) {
	                    // The main actor's effects, or the player's, are updated once for each
	                    // actor visited.
	                    GameState.mainActor.updateEffects();
	                } else {
	                    player.updateEffects();
	                }
	            }
	        }
	    }
	}
	
	private static void stepFrame() {
	    fadeStep++;
	    updateEntities();
	    updateAnimation();
	    TileMap.updateView(cameraX, cameraY, cameraMoved);
	    // Cleared after the tile map has used it, so a camera move is reported to
	    // TileMap.updateView only once.
	    cameraMoved = false;
	}

	private static void drawStageAlt(Graphics g) {
		drawWorld(g);
	}
	public static boolean flashing;

	public static String[] floatTexts;

	public static int[] intTable;
	private static void updateScheduled() {
	    // While Actor.hitCounter is above zero, only entities and the camera are advanced and the
	    // action log is left untouched.
	    if (Actor.hitCounter > 0) {
	        updateEntities();
	        updateCamera(true);
	        TileMap.updateView(cameraX, cameraY, false);
	    } else {
	        int i;
	        Actor actor;
	        int countdown;
	        // each scheduled action takes seven entries in the log
	        if (actionLog.size() > 0) {
	            // Records are visited last to first, so removing the current seven entries doesn't
	            // shift the ones still to come.
	            for (i = actionLog.size() - 7; i >= 0; i -= 7) {
	                actor = (Actor) actionLog.elementAt(0 + i);
	                // Entry 5 is a start delay; when it counts down to 1 the action in entry 6
	                // starts. For example, 3 starts it on the second tick, and frames advance from
	                // the fourth.
	                if ((countdown = Integer.parseInt((String) actionLog.elementAt(5 + i))) > 0) {
	                    actionLog.removeElementAt(5 + i);
	                    --countdown;
	                    actionLog.insertElementAt(String.valueOf(countdown), 5 + i);
	                    if (countdown == 1) {
	                        actor.startAction((short) Integer.parseInt((String) actionLog.elementAt(6 + i)));
	                    }
	                } else if (actor.advanceFrame()) {
	                    // Entry 3 counts finished frame cycles; at zero, entry 4 chooses between
	                    // starting the action in entry 1 and holding the last frame, and then the
	                    // whole record is removed.
	                    int entry = Integer.parseInt((String) actionLog.elementAt(3 + i)) - 1;
	                    actionLog.removeElementAt(3 + i);
	                    actionLog.insertElementAt(String.valueOf(entry), 3 + i);
	                    if (entry <= 0) {
	                        if (Integer.parseInt((String) actionLog.elementAt(4 + i)) == 0) {
	                            actor.startAction((short) Integer.parseInt((String) actionLog.elementAt(1 + i)));
	                        } else {
	                            actor.playFrame(actor.actionId, actor.getFrameCount() - 1, 0x50000000);
	                        }

	                        actionLog.removeElementAt(6 + i);
	                        actionLog.removeElementAt(5 + i);
	                        actionLog.removeElementAt(4 + i);
	                        actionLog.removeElementAt(3 + i);
	                        actionLog.removeElementAt(2 + i);
	                        actionLog.removeElementAt(1 + i);
	                        actionLog.removeElementAt(i);
	                    }
	                }
	            }
	        } else {
	            if (delayTicks <= 0) {
	                // Once the log is empty and the delay has run out, runScript2 runs each tick
	                // until it reports completion, and then the saved role and buffer are
	                // released.
	                if (runScript2()) {
	                    currentRole.removed = false;
	                    currentRole = null;
	                    readBuffer = null;

	                    // Scene 3 is redirected to 4 before the screen changes.
	                    if (nextScene == 3) {
	                        nextScene = 4;
	                    }

	                    setScreen(nextScene);
	                }
	            } else if (delayTicks > 0) {
	                delayTicks--;
	            }
	        }
	    }

	}
	private static void drawStageAlt2(Graphics g) {
		drawWorld(g);
	}
	public static int maxCount;
	private static void initCamera() {
	    if (mainActor == null) {
	        // Addition binds before the shift, so this is the screen centre, (cameraX+120) in
	        // fixed point.
	        camX = cameraX + 120 << 8;
	        camY = cameraY + 160 << 8;
	        // Velocity points from the current centre toward the target, scaled to camSpeed per
	        // tick.
	        int angle = DrawUtil.angle(cameraX2 - camX, cameraY2 - camY);
	        camDX = DrawUtil.cosScaled(camSpeed, angle);
	        camDY = DrawUtil.sinScaled(camSpeed, angle);
	    }

	}

	private static int camSpeed;
	private static int camDX;
	private static int camDY;

	private static void stepCamera() {
	    camX += camDX;
	    camY += camDY;
	    // Each axis snaps to the target once within one step, so the camera can't overshoot and
	    // oscillate.
	    if (Math.abs(camX - cameraX2) <= camSpeed) {
	        camX = cameraX2;
	    }

	    if (Math.abs(camY - cameraY2) <= camSpeed) {
	        camY = cameraY2;
	    }

	    
	    setCameraTarget(camX >> 8, camY >> 8);
	    stepActors();
	    // The pan ends, and screen 13 is set, only when both axes have reached the target.
	    if (Math.abs(camX - cameraX2) <= camSpeed
	            && Math.abs(camY - cameraY2) <= camSpeed) {
	    	setScreen(13);
	    }

	    
	}

}
