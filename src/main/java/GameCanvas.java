/*
 * Loads game data in steps, routes key input and draws full-screen overlay effects on a shared
 * back buffer, with all state held in static fields. advanceLoading is meant to be called
 * repeatedly. Step 1 frees old scene data, step 15 loads the stage, and step 25 works out which
 * animations to read and opens animation.bin. Steps 26 to 79 read two animation records per step,
 * step 85 reads sprite modules from that same stream, and step 90 reads the scene's actor data.
 * keyPressed handles confirm prompts on a few screens and otherwise forwards key bitmasks to
 * KeyInput. drawEffects layers effects each frame according to the effectActive slots.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable 
{
    public static Script mainScript;
    public static Graphics backBuffer;
    public static DirectGraphics directGraphics;
    public static int count = 0;
    public static int currentScreen;        // 현재 화면 모드
    public static int nextState;            // 다음 상태 (로딩 완료 후 복귀할 상태)
    public static int subScreen;
    public static int previousGroup = -1;   // 이전 애니메이션 그룹
    public static int activeGroup = 0;      // 현재 애니메이션 그룹
    public static Image backgroundImage;
    public static Image backImage;
    public static int logoTimer;
    public static int elapsedTicks;
    public static Player player;
    public static int bufferCount = 0;
    public static byte[] data;
    public static int actorCount;
    public static short[] actorData;
    public static short[] actorOffsets;
    public static short[] actorSlot;
    public static long[] actorFlags;
    public static int fadeStep;
    public static final String[] labels;
    public static boolean canEnter;
    public static int level;
    public static boolean doubleExp;
    public static int logoFrame;
    public static byte fadeMode;
    public static final String[] stringTable;
    public static int[] intTable;
    public static String[] floatTexts;
    public static int menuOffset;
    public static int menuCount;
    public static String[] textArray;
    public static int textCount;
    public static boolean mapLoaded;
    public static byte mapIndex;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraX;
    public static int cameraY;
    public static int sequenceIndex;
    public static int sequenceFrame;
    public static int sequenceTick;
    public static short[] sequenceLengths;
    public static byte[] sequenceFlags;
    public static short[][] sequenceData;
    public static byte[][][] sequenceFrames;
    public static int sequenceId;
    public static Script activeScript;
    public static boolean halfSpeed;        // 재생 속도 조절용
    private static int loadStep;            // 로딩 단계
    public static int configCount;
    public static int[] itemIndices;
    public static int animIndex;
    public static int animCount;
    public static short objectCount;
    public static short spriteCount;
    public static short[][] animationLists;
    public static int entryCount;
    public static short[] entryTriggers;
    public static short[] entryTargets;
    public static byte[] entryFlags;
    public static byte[] entryModes;
    /**
     * One bit per animation id, 64 ids per long, is set for ids the active group needs that the
     * previous group did not already load.
     */
    private static long[] animLoadMask;
    /**
     * Opened by loadAnimations, read in order by loadAnimationChunk and then by loadSprites, which
     * closes it and sets it to null, so these three must run in that order.
     */
    private static DataInputStream animStream;
    private static int[] animOffsets;
    private static int animCursor;
    /**
     * Bits for sprite modules currently held in Animation.modules. The mask survives group changes
     * and is dropped only by releaseResources(true).
     */
    private static long[] spriteDirty;
    private static long[] spriteLoaded;
    private static long[] spriteRemoved;
    private static long[] spriteAdded;
    public static int startScene;
    public boolean wasHidden = false;
    public boolean wasHiddenInGame = false;
    public static boolean inputLocked;      // 조작 잠금
    public static int menuChoice;           // 선택 메뉴 인덱스
    /**
     * Five ints per queued line: colour, x1, y1, x2, y2, in world coordinates.
     */
    public static int[] lineBuffer;
    public static int lineCount;
    public static int wipeTicks;
    public static byte transitionType;
    public static byte fadeDirection;
    public static int fadeSpeed;
    public static int barStep;
    public static int barMode;
    public static int barTopStart;
    public static int barBottomStart;
    public static final int[] topPolyX;
    public static final int[] topPolyY;
    public static final int[] bottomPolyX;
    public static final int[] bottomPolyY;
    public static int alpha;                // 0-255
    public static boolean alphaRising;
    public static int fillColorRgb;
    public static final int[] polyX;
    public static final int[] polyY;
    public static int flashCount;
    public static int[] effectActive;
    /**
     * Indexed 0 to 18 through setStateEntry; each index matches one effect slot number used by the
     * draw methods.
     */
    private static int[] stateTable;
    public static int pulseTimer;
    public static int delayTimer;
    private static byte[][][] clipFrames;
    private static byte[][][] clipMasks;
    private static String[] clipNames;
    public static int accountIndex;
    public static int maxCount;

    /**
     * Advances the active script's sequence by one frame. A negative sequenceFrame, which
     * releaseResources leaves as -1, starts the sequence instead. With halfSpeed, sequenceTick
     * rises by 1 per call and the frame advances only when the tick is a multiple of 3: ticks 1,
     * 2, 3 move the frame once. Otherwise the tick rises by 3 and the frame advances every call.
     * Past the last frame the sequence ends, and on screen 14 control returns to nextState.
     */
    private static void updateSequence() {
        if (sequenceFrame < 0) {
            beginSequence();
            return;
        }
        if (halfSpeed) {
            sequenceTick++;
            if (sequenceTick % 3 == 0) {
                sequenceFrame++;
            }
        } else {
            sequenceTick += 3;
            sequenceFrame++;
        }
        if (sequenceFrame >= sequenceLengths[sequenceIndex]) {
            endSequence();
            if (currentScreen == 14) {
                setScreen(nextState);
                return;
            }
        } else if (activeScript.getVar(16399) != 2 && activeScript.getVar(16399) != 1) {
            // Positions carry 8 fractional bits, so a posX of 0x1280 gives a target of 18 pixels.
            cameraTargetX = activeScript.posX >> 8;
            cameraTargetY = activeScript.posY >> 8;
            if (activeScript.state == 0) {}
            scrollCamera(false);
        } else {
            scrollCamera(true);
            if (activeScript.getVar(16399) == 1) {
                player.onScriptEnd();
                return;
            }
        }
    }

    public static void setHalfSpeed(boolean enabled) {
        if (halfSpeed == enabled) return;
        halfSpeed = enabled;
    }

    // 로딩을 한 단계씩 진행하고 다음 단계 번호를 돌려준다
    private static int advanceLoading() {
        // Step numbers that match no branch only increment, so one full load takes about 91 calls,
        // from step 1 up to step 91.
        if (loadStep == 1) {
            if (loadStep == 1) {
                releaseResources(false);
            }
        } else if (loadStep == 15) {
            Stage.load(activeGroup);
        } else if (loadStep == 25) {
            loadAnimations(activeGroup, previousGroup);
        } else if (25 < loadStep && loadStep < 80) {
            if (!loadAnimationChunk() && loadStep >= 80) {
                loadStep = 79;
            }
        } else if (loadStep == 85) {
            loadSprites();
        } else if (loadStep == 90) {
            // prepareScene runs before loadScene for the same group.
            prepareScene(activeGroup);
            loadScene(activeGroup);
        }
        loadStep++;
        return loadStep;
    }

    /**
     * Frees actor arrays, the stage, sequence and clip data, then requests a collection. With
     * releaseAll every animation template is dropped, and the sprite mask is cleared so the next
     * load treats all sprites as new. Without it, only animations in the previous group that the
     * active group does not list are released.
     */
    public static void releaseResources(boolean releaseAll) {
        actorData = null;
        actorOffsets = null;
        actorSlot = null;
        actorFlags = null;
        Stage.release();
        if (releaseAll) {
            for (int i = 0; i < animCount; i++) {
                if (Animation.templates[i] != null) {
                    Animation.templates[i].release();
                    Animation.templates[i] = null;
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000realse animation[").append(i)
                            .append("].").toString());
                }
            }
            spriteDirty = null;
        } else if (animationLists != null) {
            releaseAnimations(activeGroup, previousGroup);
        }
        sequenceLengths = null;
        sequenceFlags = null;
        sequenceData = (short[][]) null;
        sequenceFrames = (byte[][][]) null;
        // These -1 values make the next updateSequence call begin a fresh sequence.
        sequenceIndex = -1;
        sequenceFrame = -1;
        sequenceId = -1;
        clipFrames = (byte[][][]) null;
        clipMasks = (byte[][][]) null;
        clipNames = null;
        System.gc();
    }

    /**
     * config.bin holds a byte scene count, then that count plus one int offsets into scenes.bin.
     * Four shorts follow, then for each group a short length and that many short animation ids.
     * Last comes a byte entry count, and each entry is short, short, byte, byte, byte. A read
     * error is swallowed, and fields filled before the failure keep their new values.
     */
    private static void loadConfig() {
        try {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/config.bin"));
            // 1. 씬 개수 읽기
            configCount = dis.readByte();
            // One more offset than scenes; loadScene skips by itemIndices[sceneIndex] to reach a
            // scene's record.
            itemIndices = new int[configCount + 1];
            for (int i = 0; i < itemIndices.length; i++) {
                itemIndices[i] = dis.readInt();
            }
            animIndex = dis.readShort();
            animCount = dis.readShort();
            objectCount = dis.readShort();
            spriteCount = dis.readShort();
            Stage.cells = new SpriteModule[objectCount];

            animationLists = new short[configCount][];
            for (int i = 0; i < configCount; i++) {
                animationLists[i] = new short[dis.readShort()];
                for (int j = 0; j < animationLists[i].length; j++) {
                    animationLists[i][j] = dis.readShort();
                }
            }

            // 2. 트리거 데이터 읽기
            entryCount = dis.readByte();
            entryTriggers = new short[entryCount];
            entryTargets = new short[entryCount];
            entryFlags = new byte[entryCount];
            data = new byte[entryCount];
            entryModes = new byte[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryTriggers[i] = dis.readShort();
                entryTargets[i] = dis.readShort();
                entryFlags[i] = dis.readByte();
                data[i] = dis.readByte();
                entryModes[i] = dis.readByte();
            }
            dis.close();
            return;
        } catch (Exception ex) {
            if (DebugFlags.logErrors) {
                System.out.println("/bin/config.binis  failing Load");
                ex.printStackTrace();
            }
            return;
        }
    }

    /**
     * Reads one scene record from scenes.bin. Offsets in the file are byte counts, and shifting
     * right by 1 turns them into short indexes: an offset of 40 bytes becomes index 20. Actor i's
     * data then spans actorData from actorOffsets[i] up to actorOffsets[i+1].
     */
    private static void loadScene(int sceneIndex) {
        try {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/scenes.bin"));
            dis.skip(itemIndices[sceneIndex]);
            dis.readShort();
            startScene = dis.readShort();
            dis.readInt();
            dis.readShort();
            actorCount = dis.readShort();

            // 액터 슬롯 및 오프셋 데이터 읽기
            actorSlot = new short[actorCount];
            int[] offsets = new int[actorCount + 1];
            actorOffsets = new short[actorCount + 1];
            actorFlags = new long[actorCount];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readInt();
                // The short cast limits indexes to 32767, so byte offsets must stay below 65536.
                actorOffsets[i] = (short) (offsets[i] >> 1);
            }
            actorData = new short[offsets[actorCount] >> 1];
            for (int i = 0; i < actorData.length; i++) {
                actorData[i] = dis.readShort();
            }
            // loadGroups continues on the same stream, so it must run before the stream is closed.
            loadGroups(dis);
            dis.close();
            // A negative start scene skips loading the key table.
            if (startScene >= 0) {
                loadKeyTable(startScene);
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Builds animLoadMask for the active group and opens animation.bin only if at least one bit is
     * set. The template and module arrays are reallocated only when their size changes, so
     * templates kept from the previous group survive. Sizing uses count/64+1 longs: an animCount
     * of 130 gives 3 longs, covering bits 0 to 191.
     */
    private static void loadAnimations(int groupIndex, int previousGroupIndex) {
        // 1. 애니메이션 객체 배열 초기화
        if (Animation.modules == null || Animation.modules.length != spriteCount) {
            Animation.modules = new SpriteModule[spriteCount];
        }
        if (Animation.templates == null || Animation.templates.length != animCount) {
            Animation.templates = new Animation[animCount];
        }
        // 2. 로드할 애니메이션 비트마스크 초기화
        if (animLoadMask == null) {
            animLoadMask = new long[animCount / 64 + 1];
        }
        for (int i = 0; i < animLoadMask.length; i++) {
            animLoadMask[i] = 0L;
        }
        // 3. 스프라이트 상태 비트마스크 초기화
        if (spriteDirty == null) {
            spriteDirty = new long[spriteCount / 64 + 1];
        }
        // The needed, removed and added sprite masks start at zero on every load.
        spriteLoaded = new long[spriteDirty.length];
        spriteRemoved = new long[spriteDirty.length];
        spriteAdded = new long[spriteDirty.length];

        // 4. 현재 그룹의 애니메이션을 마킹
        int group = groupIndex;
        for (int i = animationLists[group].length - 1; i >= 0; i--) {
            short animId = animationLists[group][i];
            animLoadMask[animId / 64] |= 1L << animId % 64;
        }
        // 이전 그룹에서 이미 로드된 애니메이션은 제외
        if (previousGroupIndex != -1) {
            for (int i = animationLists[previousGroupIndex].length - 1; i >= 0; i--) {
                short animId = animationLists[previousGroupIndex][i];
                if ((animLoadMask[animId / 64] & 1L << animId % 64) != 0L) {
                    animLoadMask[animId / 64] &= ~(1L << animId % 64);
                }
            }
        }

        // 5. 로드할 애니메이션이 있으면 animation.bin 열기
        for (int k = 0; k < animLoadMask.length; k++) {
            if (animLoadMask[k] != 0L) {
                animCursor = 0;
                animStream = null;
                try {
                    animStream = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
                    short arrayLen = animStream.readShort();
                    animStream.readShort();
                    animOffsets = new int[arrayLen + 1];
                    for (int i = 0; i < animOffsets.length; i++) {
                        animOffsets[i] = animStream.readInt();
                    }
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
        }
    }

    // 한 번에 애니메이션 2개씩 읽는다. 모두 읽었으면 true
    private static boolean loadAnimationChunk() {
        if (animStream != null && animOffsets != null) {
            try {
                int loaded = 0;
                while (loaded < 2 && animCursor < animCount) {
                    if ((animLoadMask[animCursor / 64] & 1L << animCursor % 64) != 0L) {
                        Animation.templates[animCursor] = Animation.readFrom(animStream);
                    } else {
                        animStream.skip(animOffsets[animCursor + 1] - animOffsets[animCursor]);
                    }
                    loaded++;
                    animCursor++;
                }
                if (animCursor < animCount) {
                    return false;
                }
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the sprites that the active group's templates reference, then diffs them against
     * spriteDirty. removed is dirty and not needed, and added is needed and not dirty. For
     * example, dirty 0110 and needed 0011 give xor 0101, removed 0100 and added 0001, leaving
     * dirty as 0011. Removed modules are released, then added modules are read and the rest
     * skipped, all in file order.
     */
    private static void loadSprites() {
        try {
            // 현재 그룹의 애니메이션이 참조하는 스프라이트 수집
            for (int i = 0; i < animationLists[activeGroup].length; i++) {
                short animId = animationLists[activeGroup][i];
                // Every id in the active group must already have a template, either read in this
                // load or kept from the previous group.
                Animation.templates[animId].markReferenced(spriteLoaded);
            }
            int[] spriteOffsets = new int[spriteCount + 1];
            for (int i = 0; i < spriteOffsets.length; i++) {
                spriteOffsets[i] = animStream.readInt();
            }
            // 제거할 목록 / 추가할 목록 계산 후 현재 상태 갱신
            for (int i = 0; i < spriteDirty.length; i++) {
                spriteRemoved[i] = (spriteDirty[i] ^ spriteLoaded[i]) & spriteDirty[i];
                spriteAdded[i] = (spriteDirty[i] ^ spriteLoaded[i]) & spriteLoaded[i];
                spriteDirty[i] |= spriteAdded[i];
                spriteDirty[i] &= ~spriteRemoved[i];
            }
            // 스프라이트 제거
            for (int i = 0; i < spriteCount; i++) {
                if ((spriteRemoved[i / 64] & 1L << i % 64) != 0L) {
                    Animation.modules[i].release();
                }
            }
            // 스프라이트 로드
            for (int i = 0; i < spriteCount; i++) {
                if ((spriteAdded[i / 64] & 1L << i % 64) != 0L) {
                    Animation.modules[i] = SpriteModule.read(animStream);
                } else {
                    animStream.skip(spriteOffsets[i + 1] - spriteOffsets[i]);
                }
            }
            animStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            // Runs even after an error, so the next loadAnimations always opens a fresh stream.
            animStream = null;
            animOffsets = null;
        }
    }

    // 이전 그룹에만 있고 현재 그룹에 없는 애니메이션을 해제
    private static void releaseAnimations(int groupIndex, int previousGroupIndex) {
        // For example, with previous group {3, 5} and active group {5, 7}, the mask gets 3 and 5,
        // then 5 is cleared, so only template 3 is released.
        long[] releaseMask = new long[animCount / 64 + 1];
        if (previousGroupIndex != -1) {
            for (int i = animationLists[previousGroupIndex].length - 1; i >= 0; i--) {
                short animId = animationLists[previousGroupIndex][i];
                releaseMask[animId / 64] |= 1L << animId % 64;
            }
        }
        int group = groupIndex;
        for (int i = animationLists[group].length - 1; i >= 0; i--) {
            short animId = animationLists[group][i];
            if ((releaseMask[animId / 64] & 1L << animId % 64) != 0L) {
                releaseMask[animId / 64] &= ~(1L << animId % 64);
            }
        }
        for (int i = 0; i < animCount; i++) {
            int word = i / 64;
            int bit = i % 64;
            if ((releaseMask[word] & 1L << bit) != 0L) {
                Animation.templates[i].release();
                Animation.templates[i] = null;
                System.out.println(new StringBuffer().append("DEBUG >>\u3000\trelease m_animations[").append(i)
                        .append("]").toString());
            }
        }
    }

    /**
     * On screen 2 the canvas only records that it was hidden. On screen 4 it also switches to
     * screen 6.
     */
    public final void hideNotify() {
        if (currentScreen == 2) {
            wasHidden = true;
            return;
        }
        if (currentScreen == 4) {
            wasHiddenInGame = true;
            setScreen(6);
        }
    }

    /**
     * Only clears the flags set by hideNotify; the screen is never changed here.
     */
    public final void showNotify() {
        if (wasHidden) {
            wasHidden = false;
            return;
        }
        if (wasHiddenInGame) {
            wasHiddenInGame = false;
        }
    }

    /**
     * Screens 30, 23, 25 and 26 treat key codes 6 and 7, compared after Math.abs, as prompt
     * answers, and each accepted answer is followed by saveGame. On every other screen the key
     * becomes a bitmask, is added to the held-key set and is queued.
     */
    public final void keyPressed(int keyCode)
    {
        if (inputLocked) return;
        if (currentScreen == 30) {
            int keyCommand;
            // Once count has reached maxCount, key 6 leaves for screen 4 before checkAnswer is
            // tried.
            if ((keyCommand = Math.abs(keyCode)) == 6 && count >= maxCount) {
                setScreen(4);
                return;
            }
            if (keyCommand == 6 && checkAnswer(accountIndex)) {
                count++;
                saveGame(false);
            }
            if (keyCommand == 7) {
                setScreen(2);
                saveGame(false);
                return;
            }
        } else if (currentScreen == 23) {
            int keyCommand;
            if ((keyCommand = Math.abs(keyCode)) == 7) {
                setScreen(nextState);
            }
            if (keyCommand == 6 && checkAnswer(accountIndex)) {
                player.isSolidTile(500);
                saveGame(false);
                return;
            }
        } else if (currentScreen == 25) {
            int keyCommand;
            if ((keyCommand = Math.abs(keyCode)) == 7) {
                setScreen(nextState);
            }
            if (keyCommand == 6) {
                // When doubleExp is already set, key 6 only returns to nextState.
                if (doubleExp) {
                    setScreen(nextState);
                }
                if (!doubleExp && checkAnswer(accountIndex)) {
                    doubleExp = true;
                    saveGame(false);
                    return;
                }
            }
        } else if (currentScreen == 26) {
            int keyCommand;
            if ((keyCommand = Math.abs(keyCode)) == 7) {
                KeyInput.reset();
                setScreen(24);
                // Key 7 undoes the chosen sword: each entry of its stat array is subtracted from
                // player.stats index by index, its use count is zeroed, and its stats are replaced
                // with nine zeros. menuChoice 0 picks the red sword, 1 the fly sword, and any
                // other value changes nothing.
                switch (menuChoice) {
                    case 0:
                        Equipment.redSwordUses = 0;
                        for (int i = 0; i < Equipment.redSwordStats.length; i++) {
                            player.stats[i] -= Equipment.redSwordStats[i];
                        }
                        Equipment.redSwordStats = new int[9];
                        break;
                    case 1:
                        Equipment.flySwordUses = 0;
                        for (int i = 0; i < Equipment.flySwordStats.length; i++) {
                            player.stats[i] -= Equipment.flySwordStats[i];
                        }
                        Equipment.flySwordStats = new int[9];
                        break;
                    default:
                        break;
                }
                saveGame(false);
            }
            if (keyCommand == 6) {
                if (checkAnswer(accountIndex)) {
                    player.isSolidTile(500);
                    saveGame(false);
                }
                // Whether or not checkAnswer succeeds, key 6 returns to screen 24.
                KeyInput.reset();
                setScreen(24);
                return;
            }
        } else {
            int keyMask = KeyInput.keyCodeToMask(keyCode);
            KeyInput.idleKey |= keyMask;
            KeyInput.enqueue(KeyInput.idleKey);
        }
    }

    public final void keyReleased(int keyCode)
    {
        if (inputLocked) {
            return;
        }
        // Clears the released key's bit and queues the new held set, so the queue sees the release
        // as a state change.
        KeyInput.idleKey &= ~KeyInput.keyCodeToMask(keyCode);
        if (DebugFlags.verbose)
        {
            System.out.print("release <----- ");
        }
        KeyInput.enqueue(KeyInput.idleKey);
    }

    // 버퍼에 쌓인 선분(색, x1, y1, x2, y2)을 카메라 기준으로 그린다
    private static void drawLines() {
        // Draws from the end of the buffer backwards and leaves it empty: with lineCount 2, the
        // entry at ints 5 to 9 is drawn before the one at ints 0 to 4.
        while (lineCount > 0) {
            lineCount--;
            backBuffer.setClip(0, 0, 240, 320);
            backBuffer.setColor(lineBuffer[lineCount * 5]);
            backBuffer.drawLine(lineBuffer[lineCount * 5 + 1] - cameraX, lineBuffer[lineCount * 5 + 2] - cameraY,
                    lineBuffer[lineCount * 5 + 3] - cameraX, lineBuffer[lineCount * 5 + 4] - cameraY);
        }
    }

    /**
     * Turning on slot 2 makes drawEffects call drawWipe each frame.
     */
    private static void startWipe(byte type) {
        transitionType = type;
        setStateEntry(1, 2);
    }

    /**
     * Covers the 240-pixel width with 12 columns spaced 20 pixels apart. fadeStep is read here,
     * never changed. Type 0 shrinks the columns as fadeStep rises: step 0 gives 24 pixels,
     * covering each gap, and step 11 gives 2. Other types grow from 0 to 22. Once fadeStep leaves
     * 0 to 11, the slot is cleared and false is returned.
     */
    private static boolean drawWipe() {
        wipeTicks++;
        if (fadeStep >= 0 && fadeStep < 12) {
            backBuffer.setClip(0, 0, 240, 320);
            backBuffer.setColor(0);
            int width = transitionType == 0 ? 12 - fadeStep : fadeStep;
            for (int i = 0; i < 12; i++) {
                backBuffer.fillRect(i * 20, 0, width * 2, 320);
            }
            return true;
        }
        setStateEntry(0, 2);
        transitionType = -1;
        return false;
    }

    /**
     * Joins two bytes big-endian. Masking the low byte stops sign extension: high 0x01 and low
     * (byte)0xFF give 511, where an unmasked OR would give -1.
     */
    public static short toShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xff);
    }

    /**
     * Later effects draw over earlier ones, and the popup is always drawn last, on top. When
     * pulseTimer reaches zero, slot 0 is cleared and the method returns at once, so no other
     * effect or the popup is drawn in that frame.
     */
    private static void drawEffects(Graphics graphics) {
        if (delayTimer > 0 && --delayTimer == 0) {
            delayTimer = 0;
        }
        if (effectActive[0] > 0) {
            if (--pulseTimer == 0) {
                setStateEntry(0, 0);
                return;
            }
            drawPulse();
        }
        if (effectActive[2] > 0) {
            drawWipe();
        }
        if (effectActive[5] > 0) {
            drawSnow(graphics);
        }
        if (effectActive[6] > 0) {
            drawRain(graphics);
        }
        if (effectActive[7] > 0) {
            drawWhiteFlash();
        }
        if (effectActive[11] > 0) {
            drawRedFlash();
        }
        if (effectActive[8] > 0) {
            drawLetterbox();
        }
        if (effectActive[9] > 0) {
            drawMessageBox(graphics);
        }
        if (effectActive[10] > 0) {
            drawAlphaFill();
        }
        drawPopup(graphics);
    }

    /**
     * Direction 1 fades in from transparent to opaque and holds there; any other direction fades
     * out from opaque and turns slot 10 off at zero. duration must be non-zero, since zero throws
     * ArithmeticException. For example, a duration of 350 gives a step of 51, which takes five
     * frames between 0 and 255.
     */
    private static void startAlphaFade(byte direction, int param, int duration) {
        if (direction == 1) {
            alpha = 0;
        } else {
            alpha = 255;
        }
        fadeDirection = direction;
        fadeSpeed = 17850 / duration;
        setStateEntry(1, 10);
    }

    private static void drawAlphaFill() {
        if (fadeDirection == 1) {
            alpha += fadeSpeed;
            if (alpha >= 255) {
                alpha = 255;
            }
        } else {
            alpha -= fadeSpeed;
            if (alpha <= 0) {
                alpha = 0;
                setStateEntry(0, 10);
            }
        }
        // fillColorRgb must fit in the low 24 bits, or it would spill into the alpha byte.
        int argb = alpha << 24 | fillColorRgb;
        backBuffer.setClip(0, 0, 240, 320);
        directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, argb);
    }

    /**
     * Modes 1 and 5 start closed at step 18 and open, then switch to mode 3. Mode 2 closes from
     * step 0 and ends in mode 6, a full fill. Mode 4 grows small bars and then holds them as mode
     * 0. Mode 3 turns slot 8 off, and mode 6 fills the band without touching the slot.
     */
    public static void setLetterbox(int mode) {
        if (mode == 1) {
            barMode = 1;
            barStep = 18;
            setStateEntry(1, 8);
            return;
        }
        if (mode == 2) {
            barMode = 2;
            barStep = 0;
            setStateEntry(1, 8);
            return;
        }
        if (mode == 4) {
            barTopStart = 0;
            barBottomStart = 0;
            barMode = 4;
            barStep = 0;
            setStateEntry(1, 8);
            return;
        }
        if (mode == 5) {
            barTopStart = 64;
            barBottomStart = 32;
            barMode = 5;
            barStep = 18;
            setStateEntry(1, 8);
            return;
        }
        if (mode == 0) {
            barStep = 0;
            barTopStart = 64;
            barBottomStart = 32;
            barMode = 0;
            setStateEntry(1, 8);
            return;
        }
        if (mode == 3) {
            barMode = 3;
            barTopStart = 0;
            barBottomStart = 0;
            barStep = 0;
            setStateEntry(0, 8);
            return;
        }
        if (mode == 6) {
            fillBand(backBuffer, 0, 0, 320);
            barMode = 6;
        }
    }

    // 화면 위아래의 검은 띠를 18단계로 열고 닫는다
    private static void drawLetterbox() {
        if (barMode == 1) {
            barStep--;
            if (barStep < 0) {
                barStep = 0;
                setLetterbox(3);
            }
        } else if (barMode == 2) {
            barStep++;
            if (barStep > 18) {
                barStep = 18;
                setLetterbox(6);
            }
        } else if (barMode == 4) {
            barStep++;
            if (barStep > 18) {
                barStep = 18;
                setLetterbox(0);
            }
        } else if (barMode == 5) {
            barStep--;
            if (barStep < 0) {
                barStep = 0;
                setLetterbox(3);
            }
        } else if (barMode == 0) {
            barStep = 0;
        }
        int step = 0;
        int topHeight;
        int bottomHeight;
        // In modes 0, 1 and 2, heights run from the start values to 161. With starts 64 and 32 at
        // step 9, the top is 64 + 873/18 = 112 and the bottom is 32 + 1161/18 = 96. At step 18
        // both reach 161, and 322 pixels cover the 320-pixel screen. Modes 4 and 5 scale straight
        // from zero: step 9 gives 32 and 16. Mode 2 uses whatever start values were set last.
        if (barMode != 2 && barMode != 1 && barMode != 0) {
            if (barMode != 4 && barMode != 5) {
                bottomHeight = 0;
                topHeight = 0;
            } else {
                step = barStep;
                topHeight = step * 64 / 18;
                bottomHeight = step * 32 / 18;
            }
        } else {
            step = barStep > 18 ? 18 : barStep;
            topHeight = barTopStart + step * (160 - barTopStart + 1) / 18;
            bottomHeight = barBottomStart + step * (160 - barBottomStart + 1) / 18;
        }
        backBuffer.setClip(0, 0, 240, 320);
        backBuffer.setColor(0);
        backBuffer.fillRect(0, 0, 240, topHeight);
        backBuffer.fillRect(0, 320 - bottomHeight, 240, bottomHeight);
        // The two edge lines are drawn only while the bars are still moving.
        if (step != 18) {
            backBuffer.setColor(4276545);
            backBuffer.drawLine(0, topHeight, 240, topHeight);
            backBuffer.drawLine(0, 320 - bottomHeight - 1, 240, 320 - bottomHeight - 1);
            backBuffer.setColor(6974058);
            backBuffer.drawLine(0, topHeight + 1, 240, topHeight + 1);
            backBuffer.drawLine(0, 320 - bottomHeight - 2, 240, 320 - bottomHeight - 2);
        }
        if (barMode == 6) {
            fillBand(backBuffer, 0, 0, 320);
        }
    }

    /**
     * Runs only once fadeStep is at least 12. alpha moves by 51 and reverses exactly at 0 or 255,
     * so it must start at a multiple of 51 for the bounce to happen.
     */
    private static void drawPulse() {
        if (fadeStep >= 12) {
            if (alphaRising) {
                alpha += 51;
            } else {
                alpha -= 51;
            }
            if (alpha == 255 || alpha == 0) {
                alphaRising = !alphaRising;
            }
            int argb = alpha << 24 | 0xff0000;
            backBuffer.setClip(0, 0, 240, 320);
            directGraphics.drawPolygon(topPolyX, 0, topPolyY, 0, 4, argb);
            directGraphics.drawPolygon(bottomPolyX, 0, bottomPolyY, 0, 4, argb);
        }
    }

    /**
     * Rises by 21 per frame and reaches 255 clamped on the 13th frame. It holds there until
     * flashCount passes 5, which is six frames, then falls by 17 for 15 frames to 0. At 0 it turns
     * slot 7 off and resets, ready to rise again.
     */
    private static void drawWhiteFlash() {
        if (alphaRising) {
            alpha += 21;
        } else {
            alpha -= 17;
        }
        if (alpha >= 255) {
            alpha = 255;
            flashCount++;
            if (flashCount > 5) {
                alphaRising = false;
                flashCount = 0;
            }
        }
        if (alpha <= 0) {
            alphaRising = true;
            alpha = 0;
            setStateEntry(0, 7);
        }
        int argb = alpha << 24 | 0xffffff;
        backBuffer.setClip(0, 0, 240, 320);
        directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, argb);
    }

    /**
     * Caps at 63: 21, 42, 63 on the way up, held three frames while flashCount passes 2, then down
     * 42, 21, 0, where slot 11 is turned off.
     */
    private static void drawRedFlash() {
        if (alphaRising) {
            alpha += 21;
        } else {
            alpha -= 21;
        }
        if (alpha >= 63) {
            alpha = 63;
            flashCount++;
            if (flashCount > 2) {
                alphaRising = false;
                flashCount = 0;
            }
        }
        if (alpha <= 0) {
            alphaRising = true;
            alpha = 0;
            setStateEntry(0, 11);
        }
        int argb = alpha << 24 | 0xff0000;
        backBuffer.setClip(0, 0, 240, 320);
        directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, argb);
    }

    /**
     * Writes are ignored for indexes outside 0 to 18.
     */
    public static void setStateEntry(int value, int index) {
        if (index >= 0 && index < 19) {
            stateTable[index] = value;
            if (value <= 0) {
                return;
            }
        }
    }

    /**
     * Returns the live array itself, so a caller's writes change the effect state directly.
     */
    private static int[] getStateTable() {
        return stateTable;
    }

    private static void clearStateTable() {
        for (int i = 0; i < stateTable.length; i++) {
            stateTable[i] = 0;
        }
    }
}
