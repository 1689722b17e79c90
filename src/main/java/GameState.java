/*
 * Drives the game's screens from one full-screen canvas that keeps nearly all game data in static
 * fields, so every screen routine reads and writes the same shared state. The constructor loads
 * configuration, quest variables and resource data, calls Startup.init, selects screen 0 and then
 * starts a thread on this object. The screens shown here run as update and draw pairs for the
 * logo, the sound prompt, the main menu and loading. Images are loaded lazily behind null checks
 * and released by setting them to null. Loading runs on its own thread while updateLoading
 * animates a bar on the game side.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameState extends FullCanvas implements Runnable
{
  /** 镜头跟随的角色；跟随玩家时为 null */
  public static Actor mainActor;
  public static Graphics backBuffer;
  public static DirectGraphics directGraphics;
  public static int count = 0;
  public static int textIndex = 0;
  public static String[] colorNames = {"red", "yellow"};
  public static boolean gameRunning;
  /**
   * Screen number tested by moveMenuCursor, where 2 turns on the main-menu skip of the continue
   * entry; the constructor sets it, previousScreen and enteringScreen to -1 before the first setScreen.
   */
  public static int currentScreen;
  public static int previousScreen;
  public static int enteringScreen;
  /**
   * Set back to -1 by initMenu, together with currentIndex, each time the main menu is built.
   */
  public static int previousLevel = -1;
  /**
   * Opcode 2 compares its target with this value; a match moves the player within the current
   * map instead of calling startScene. Opcode 11 also passes it to storeSnapshot.
   */
  public static int currentIndex = 0;
  public static Image menuBackground;
  public static Image numberImage;
  public static Image backgroundB;
  public static Image layerImage;
  public static Image uiImage;
  public static Image baseImage;
  public static Image menuBarImage;
  public static Image menuLabelsImage;
  public static Image countdownImage;
  public static Image frameImage;
  public static Image bigNumberImage;
  /**
   * Counted up by advanceLogoTimer; the logo screen leaves once this passes 15.
   */
  public static int logoTimer;
  /**
   * Chosen on the sound prompt in updateSoundPrompt: the yes keys set it true and the no key sets it
   * false.
   */
  public static boolean soundEnabled;
  public static int elapsedTicks;
  /**
   * Condition 1 reads these stats, isNearPlayer measures distance from this actor, and several
   * opcodes stop it before a dialog or camera move.
   */
  public static Hero player;
  public static int playerActorIndex = 0;
  public static byte[] baseFrames;
  public static int actorCount;
  public static short[] actorData;
  public static short[] actorOffsets;
  /**
   * Maps an actor index to its pool slot, or -1 while that actor is inactive; initWorld sets
   * every entry to -1.
   */
  public static short[] actorSlot;
  /**
   * One tile bitmask per actor, built by computeTileMask from the actor's rectangle when the
   * world is set up.
   */
  public static long[] actorMasks;
  /**
   * Forward links between pool slots; a slot is in either the free list or the active list, and
   * -1 ends a list.
   */
  public static int[] nextLinks;
  /**
   * Backward links paired with nextLinks, so deactivateActor can unlink a slot from the middle
   * of the active list.
   */
  public static int[] prevLinks;
  /**
   * Head of the active list: activateActor pushes onto it and beginGroup walks from it through
   * nextLinks.
   */
  public static int activeHead;
  /**
   * Head of the free list; a negative value means every shell is in use.
   */
  public static int freeHead;
  public static int[] sortLinks;
  public static int walkNext;
  /**
   * Eighty slots, the same length as nextLinks, prevLinks and sortLinks, so one index addresses an
   * actor and its position and order entries.
   */
  public static Actor[] actorPool = new Actor[80];
  public static boolean cameraMoved;
  public static boolean musicEnabled;
  public static byte stateCode;
  public static int fadeStep;
  /**
   * One page of prompt lines, read with introState as the row; drawSoundPrompt reads it only while
   * introState is 0, the only row present.
   */
  private static final String[][] soundPrompt;
  private static int introState;
  private static int introTimer;
  // 主菜单中的隐藏按键序列
  public static final int[] secretKeys;
  /**
   * Index into secretKeys of the next key the sequence expects; it runs from 0 to 3 and returns to
   * 0 after a full match or a wrong key.
   */
  public static int secretKeyStep;
  public static boolean secretMode;
  /**
   * Cursor row on the main menu; drawMenu also uses it to pick that row's label band from menuLabelsImage.
   */
  public static int menuSelection;
  public static final String[] menuItems;
  public static final String[] pauseMenuItems;
  /**
   * Refreshed from checkSaveExists every time initMenu runs; both cursor movement and the new-game
   * choice depend on it.
   */
  public static boolean canEnter;
  /**
   * Used as the index into levelTips for the scrolling top strip.
   */
  public static int level;
  /** 双倍经验是否已开启 */
  public static boolean doubleExp;
  /**
   * Frame counter for drawMenu; it wraps at 8 so that backgroundB shows once in every eight
   * frames.
   */
  public static int menuFlashFrame;
  public static byte startMode;
  /**
   * Level names, indexed as the trailing comments number them.
   */
  public static final String[] stringTable;
  public static int[] intTable;
  public static String[] floatTexts;
  /**
   * Counts the frames the top strip has scrolled; it stops being drawn once it reaches 1714.
   */
  public static int tipFrames;
  public static int tipScrollX;
  /**
   * Tip texts; the null entries mark indexes that have no tip.
   */
  public static String[] levelTips;
  public static int flashFrame;
  public static boolean mapLoaded;
  public static byte mapIndex;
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
  /** 执行延时计数 */
  private static int delayTicks;
  /**
   * Set only by opcode 23, shifted left by 8 into the same fixed-point scale as panTargetX and
   * panTargetY; opcode 25 leaves it unchanged.
   */
  private static int camSpeed;
  /** 镜头移动的目标位置 */
  private static int panTargetX;
  private static int panTargetY;
  /**
   * camX and camY hold the panning camera's centre in fixed point with 8 fraction bits.
   */
  private static int camX;
  private static int camY;
  private static int camDX;
  private static int camDY;
  private static int slideCloseEdge;
  private static int slideDoneEdge;
  private static int slideDirection;
  private static int slideHeight;
  private static int slideWidth;
  private static int slideOffsetY;
  private static int slideOffsetX;
  private static boolean slideRelative;
  private static int slideX;
  private static int slideY;
  private static int slideSpeedX;
  private static int slideSpeedY;
  private static int slideColor;
  private static boolean slideActive;
  private static boolean slideDone;
  /**
   * Centre of the view the camera moves toward; it starts at the middle of the 240 by 320 screen.
   */
  public static int cameraTargetX;
  public static int cameraTargetY;
  /** 镜头当前位置 X/Y */
  public static int cameraX;
  public static int cameraY;
  /**
   * Entries 0 to 3 hold the visible world rectangle (left, top, right, bottom), rewritten by
   * every updateCamera call.
   */
  public static short[] viewRect;
  /**
   * Index of the running actor group, or -1 when none runs; it selects rows of groupMemberCounts and
   * groupMembers.
   */
  public static int activeGroup;
  public static int groupFrame;
  public static int groupTicks;
  public static int groupTotal;
  public static short[] frameDurations;
  /**
   * Per group, the number of member actors; it bounds the rows of groupMembers and groupKeyframes.
   */
  public static byte[] groupMemberCounts;
  /**
   * Per group, the actor indices of its members, searched by findGroup and activated by
   * beginGroup.
   */
  public static short[][] groupMembers;
  /**
   * Per group member, a block of 9-byte records copied unparsed from the stream.
   */
  public static byte[][][] groupKeyframes;
  public static int focusActorIndex;
  public static Actor focusActor;
  public static String[] dialogLines;
  public static boolean halfSpeed;
  private static int loadProgress;
  /**
   * Loading progress in percent; drawProgressBar clamps anything above 100.
   */
  private static int loadingBar;
  public static int sceneCount;
  public static int[] sceneOffsets;
  public static int animIndex;
  public static int animCount;
  public static short objectCount;
  public static short spriteCount;
  public static short[][] animationLists;
  public static int entryCount;
  public static short[] entryTriggers;
  /**
   * Indexed by an actor's classId in opcode 3; a value of 1 sends that actor to forceEngage and
   * screen 14 instead of placing it on the map.
   */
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
   * Bits for sprite modules currently held in SpriteData.modules. The mask survives group changes
   * and is dropped only by releaseResources(true).
   */
  private static long[] spritesHeld;
  private static long[] spritesNeeded;
  private static long[] spriteRemoved;
  private static long[] spriteAdded;
  public static int startScene;
  public boolean wasHidden = false;
  public boolean wasHiddenInGame = false;
  public static boolean inputLocked;
  public static int menuChoice;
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
  /**
   * Outline of the 240 by 320 screen: topPolyX and topPolyY sit on the last pixel, inner corners are
   * inset by one pixel, and polyX and polyY use the exclusive edge at 240 and 320.
   */
  public static final int[] topPolyX;
  public static final int[] topPolyY;
  public static final int[] bottomPolyX;
  public static final int[] bottomPolyY;
  public static int alpha;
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
  /**
   * Holds at least seven entries, because clearFlags zeroes indexes 0 to 6 without checking the
   * length.
   */
  public static int[] flags;
  public static int pulseTimer;
  public static int delayTimer;
  /**
   * Sets the length of the five particle arrays when the static block runs; changing it later does
   * not resize those arrays.
   */
  public static int snowCount;
  /**
   * The particle arrays are shared by drawSnow and drawRain, so they must be sized for the
   * larger of snowCount and rainDropCount.
   */
  private static int[] particleX;
  private static int[] particleY;
  private static int[] particleSpeed;
  private static int[] particleDrift;
  private static byte[] particleType;
  private static int windDir;
  private static int windTimer;
  /**
   * The first call to drawSnow or drawRain only seeds the particles and returns. One frame is
   * therefore drawn without particles.
   */
  private static boolean snowReady;
  private static boolean rainReady;
  public static boolean weatherMoving;
  public static int rainSpeedBase;
  public static int rainDriftBase;
  public static int windPeriod;
  public static int rainDropCount;
  public static int barColorHigh;
  public static int barColorLow;
  public static int barScale;
  public static int selectedSkill;
  public static int selectedItem;
  public static int selectedTarget;
  public static boolean animationDone;
  /**
   * Each effect slot row holds: [0] the box state, [1..4] the x, y, width and height, [5] the
   * effect type, [6] and [7] the horizontal and vertical step counters, and [8] the pending
   * action or phase. A state of 0 marks a free slot.
   */
  public static int[][] effectSlots;
  private static int animationStep;
  public static String[] messageLines;
  public static int skillCount;
  public static int skillPage;
  public static int skillLevel;
  public static int shopSelection;
  public static int levelCount;
  public static int saveSlot;
  /** 每种条件/指令各参数所占的字节数 */
  private static final byte[][] conditionArgSizes;
  /**
   * Gives the byte widths used by readScriptArg.
   */
  private static final byte[][] opcodeArgSizes;
  /** 系统变量表 */
  public static short[] flagTable;
  /**
   * Read by condition 0, indexed by the condition's first argument.
   */
  public static short[] counters;
  public static short[] spawnInfo;
  public static byte[] flagTypes;
  public static byte[] questVarFlags;
  public static String[] questVarNames;
  /**
   * These arrays hold the condition blocks (areaConditionBlocks) and action blocks (areaActionBlocks) of the loaded area,
   * indexed by an actor's linkIndex. The two are parallel, so block i of one pairs with block i
   * of the other.
   */
  private static byte[][][] areaConditionBlocks;
  private static byte[][][] areaActionBlocks;
  /**
   * Condition 3 parses an entry as a whole number, trimmed of spaces, and compares it with
   * answerChoice.
   */
  private static String[] dialogTexts;
  private static short[][] dialogSigns;
  public static byte[][] conditions;
  public static byte[][] actions;
  /** 脚本开始或切换时记录的系统状态 */
  private static byte returnScreen;
  /** 当前执行脚本的 Actor */
  private static Actor currentRole;
  /** 当前正在读取的脚本字节数组 */
  private static byte[] readBuffer;
  /** 已执行指令计数（执行一条递增一条） */
  private static int scriptExecuted;
  /** 当前脚本读取偏移位置 */
  private static int readPos;
  /** 当前脚本指令总数 */
  private static int scriptLength;
  private static final int[] colors;
  private static final Font[] fontTable;
  /** 对话参数 */
  private static short dialogId;
  /**
   * Like dialogStyle, dialogPortrait and dialogTextIndex, this is filled by opcode 10 next to dialogId;
   * dialogPortrait holds the script's value minus one.
   */
  private static short dialogSpeakerId;
  private static short dialogStyle;
  private static short dialogPortrait;
  private static short dialogTextIndex;
  public static Actor dialogActor;
  private static String currentText;
  private static int signCount;
  private static short[] signData;
  private static int textColor;
  private static int lastColor;
  private static int scrollStart;
  /**
   * Exclusive end of the text drawn on the current page, and the start of the next page.
   */
  private static int textEnd;
  /**
   * Each row is laid out as [?, x, y, width, height], with row 0 used for text and row 1 for the
   * frame anchor.
   */
  private static int[][] dialogLayout;
  private static int idleTicks;
  private static int optionCount;
  /** 玩家在对话中选择的选项，匹配条件后置为 -1 */
  private static int answerChoice;
  private static int[] optionStarts;
  private static boolean firstOptionZero;
  private static short[][] publicFrames;
  /**
   * pendingX, pendingY, pendingFacing and pendingResumeScript are read by startGame's mode 2 to
   * place the player and pick the next screen.
   */
  private static int pendingX;
  private static int pendingY;
  private static int pendingFacing;
  private static boolean pendingResumeScript;
  /**
   * Maps the decimal string of a packed snapshot key to its saved short values.
   */
  private static Hashtable snapshotKeys;
  private static int backupLevel;
  private static int backupX;
  private static int backupY;
  public static boolean mapReady;
  private static int scrollSpeed;
  private static int scrollFrames;
  /** 预定义按键表 */
  public static int[][] keyTable;
  public static String[] answers;
  public static String[] numbers;
  public static String[] passwords;
  public static String[] contents;
  public static int[] counts;
  public static String[] texts;
  public static String[] aboutStrings;
  public static boolean optionFlag;
  public static int accountIndex;
  public static MessageConnection messageConnection;
  public static int maxCount;
  public static Font defaultFont;
  public static String[] cashLabels;
  public static boolean centered;
  private static String platformUrl;
  public static boolean flashing;
  public  static int pauseTimer;
  public  static int exitCounter;
  public static int pendingAction;
  public static int pendingTarget;
  public static int areaLeft, areaTop, areaRight;
  public static int messageTimer = -1;
  public static int pendingCount;
  public static int timer;
  public static int effectPasses;
  /**
   * Animation speed mode set by setMode from actor director commands: -1 is normal speed, 1 slows
   * every actor to a third, 2 every actor but the hero, and 0 the hero only.
   */
  public static int speedMode = -1;
  /**
   * Written by actor director commands 12 and 13; nothing reads it yet.
   */
  public static boolean overlayVisible = true;
  public static boolean heroHidden;
  public static boolean needsReload;


  static
  {
    // Sized to match the 80 slots of actorPool.
    nextLinks = new int[80];
    prevLinks = new int[80];
    sortLinks = new int[80];
    cameraMoved = true;
    musicEnabled = true;
    stateCode = -1;
    soundPrompt = new String[][]{{"需要声音吗？"}};
    // Key masks for KeyInput.isPressed; the hidden sequence is four presses that alternate between
    // two keys.
    secretKeys = new int[]{256, 512, 256, 512};
    secretMode = false;
    menuItems = new String[]{"新游戏", "继续游戏", "帮助", "关于", "退出", "更多精彩"};
    pauseMenuItems = new String[]{"购买金币", "双倍经验", "继续游戏", "返回主菜单"};
    canEnter = false;
    level = 0;
    menuFlashFrame = 0;
    stringTable = new String[]
        {
            "墨家宅院",        // 0, begin level
            "密洞一层",        // 1
            "秦国走廊",        // 2
            "密洞二层",        // 3
            "神秘宫殿",        // 4
            "秦国城楼",        // 5
            "秦国密室",        // 6
            "密洞三层",        // 7
            "决战场地",        // 8
            "试炼洞穴",        // 9
            "墨家后院"        // 10
        };
    intTable = new int[10];
    floatTexts = new String[10];
    tipFrames = 0;
    tipScrollX = 100;
    levelTips = new String[]
        {
            "点击右软键可进入<<商店>>，游戏开始有宝石\u201c赠送\u201d，请打开<<装备道具>>使用，打开<<人物属性>>察看装备及其属性",
            "游戏开始穿齐所有装备，能让你的冒险旅程更轻松，点击右软键可进入<<商店>>，请打开<<商店系统>>购买，打开<<装备道具>>使用",
            "在游戏中收集到的宝石可用来锻造武器和防具，随着装备等级的提高，锻造的成功率会降低",
            "点击左软键可选择开启双倍经验，让您的成长事半功倍",
            "宝石可用来锻造武器和防具，威力会大幅的提升,但有失败的危险",
            "及时更换装备，使您对付妖魔更加得心应手，有些高属性装备对等级需求却很低，性价较高，是您最佳的选择",
            "及时更换装备，使您对付妖魔更加得心应手，有些高属性装备对等级需求却很低，性价较高，是您最佳的选择",
            "永远不要小看爆击和躲避,它们才是boss的噩梦",
            null,
            "欢迎来到试炼洞穴，点击左软键可选择开启双倍经验，让您的成长事半功倍",
            null};
    flashFrame = 0;
    mapLoaded = false;
    pageIndex = 0;
    actionLog = new Vector();
    camSpeed = 1280;
    cameraTargetX = 120;
    cameraTargetY = 160;
    viewRect = new short[4];
    menuChoice = 0;
    // Room for 30 ints: six queued lines of five ints each.
    lineBuffer = new int[30];
    wipeTicks = -1;
    topPolyX = new int[]{0, 239, 239, 0};
    topPolyY = new int[]{0, 0, 319, 319};
    bottomPolyX = new int[]{1, 238, 238, 1};
    bottomPolyY = new int[]{1, 1, 318, 318};
    alphaRising = true;
    polyX = new int[]{0, 240, 240, 0};
    polyY = new int[]{0, 0, 320, 320};
    stateTable = new int[19];
    flags = new int[14];
    snowCount = 120;
    particleX = new int[snowCount];
    particleY = new int[snowCount];
    particleSpeed = new int[snowCount];
    particleDrift = new int[snowCount];
    particleType = new byte[snowCount];
    snowReady = false;
    rainReady = false;
    weatherMoving = true;
    rainSpeedBase = 10;
    rainDriftBase = 3;
    windPeriod = 20;
    rainDropCount = 30;
    barColorHigh = 1064807167;
    barColorLow = 1064763647;
    barScale = 1;
    selectedSkill = -1;
    selectedItem = -1;
    selectedTarget = -1;
    animationDone = false;
    effectSlots = new int[6][9];
    shopSelection = -1;
    levelCount = 1;
    saveSlot = 0;
    conditionArgSizes = new byte[][]{{2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2}, {2, 1, 2}, {1, 1}, {2, 2, 1, 2}, {2, 2, 1}, {2, 1, 2}};
    opcodeArgSizes = new byte[][]{{2, 2, 2, 1}, {2, 2, 2, 1}, {1, 2, 2, 1}, {2, 2, 2, 1}, {2}, {2, 1, 1, 1, 1}, {2, 1, 2, 2},
        {1, 2, 2}, {1, 2, 2}, {1, 2, 2}, {1, 2, 1, 2, 2}, {2, 2, 1, 2}, {2, 2, 1}, {2, 1}, {1}, {2, 1, 2},
        {2, 1, 2}, {1}, {1}, {1}, {2, 2}, {2, 2, 2}, {1, 2}, {2, 2, 2}, {2}, {2, 2}, {2}, {1}};
    flagTable = new short[100];
    counters = new short[50];
    spawnInfo = new short[50];
    flagTypes = new byte[100];
    questVarFlags = new byte[50];
    questVarNames = new String[100];
    colors = new int[]{65535, 0, 255, 16711935, 8421504, 32768, 65280, 8388608, 128, 8421376, 8388736, 16711680,
        12632256, 32896, 16777215, 16776960};
    fontTable = new Font[]{Tables.fontSmall, Tables.fontMedium, Tables.fontLarge};
    snapshotKeys = new Hashtable();
    backupLevel = 0;
    backupX = -1;
    backupY = -1;
    mapReady = false;
    accountIndex = 0;
    messageConnection = null;
    maxCount = 0;
    defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    platformUrl = null;
  }

  /**
   * Sets up buffers, state and data in a fixed order and starts the game thread last, after all
   * the fields above are set.
   */
  public GameState()
  {
    // init map drawing
    TileMap.createBuffer();

    gameRunning = true;
    enteringScreen = -1;
    currentScreen = -1;
    previousScreen = -1;

    // loadResourceData must fill aboutStrings before the parse below reads index 1.
    loadConfig();
    loadQuestVars();
    loadResourceData();

    // aboutStrings[1] must be a decimal integer; otherwise Integer.parseInt throws
    // NumberFormatException out of the constructor.
    maxCount = Integer.parseInt(aboutStrings[1]);

    Startup.init();
    setScreen(0);

    new Thread(this).start();
  }

  /**
   * Fills every pool slot with a new CombatUnit and then overwrites slot 0 with player. Slot 0
   * holds whatever player is at the time of the call, so it is null unless initMenu has already
   * created the Hero.
   */
  private static void initObjects()
  {
    for (int i = 0; i < actorPool.length; i++)
    {
      actorPool[i] = new CombatUnit();
    }

    actorPool[0] = player;
  }

  /**
   * Loads the logo into backgroundB together with the menu strip images menuBarImage and menuLabelsImage and
   * the two numeral sheets; drawMenu draws these later.
   */
  private static void loadLogoImages()
  {
    backgroundB = DrawUtil.loadImage("logo");
    menuBarImage = DrawUtil.loadImage("world_flg");
    menuLabelsImage = DrawUtil.loadImage("world");
    frameImage = DrawUtil.loadImage("xiaoshuzi");
    bigNumberImage = DrawUtil.loadImage("dashuzi");
  }

  /**
   * Clears both background slots. Without this, the null checks in loadMenuImages and initMenu
   * would leave the logo image in backgroundB, and the menu would flash the logo in place of
   * beijing02.
   */
  private static void releaseLogoImages()
  {
    menuBackground = null;
    backgroundB = null;
  }

  /**
   * Compares before incrementing, so starting from 0 the 17th call is the first to see 16 > 15 and
   * switch to screen 2.
   */
  private static void advanceLogoTimer()
  {
    if (logoTimer++ > 15)
    {
      setScreen(2);
    }
  }

  /**
   * A white fill first, then the logo centred on the screen midpoint.
   */
  private static void drawLogo(Graphics g)
  {
    clearScreen(g, 0xffffff);
    g.drawImage(backgroundB, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * Reloads only the backgrounds that were released and resets the sound prompt to its first step
   * and timer.
   */
  private static void loadMenuImages()
  {
    if (menuBackground == null)
    {
      menuBackground = DrawUtil.loadImage("beijing01");
    }
    if (backgroundB == null)
    {
      backgroundB = DrawUtil.loadImage("beijing02");
    }
    introState = 0;
    introTimer = 0;
    frameImage = DrawUtil.loadImage("xiaoshuzi");
    bigNumberImage = DrawUtil.loadImage("dashuzi");
  }

  private static void releaseBackground()
  {
    menuBackground = null;
  }

  /**
   * Two-step prompt. Step 0 waits for yes (mask 4096 or 16384) or no (8192), stores the choice and
   * moves on. Step 1 goes to screen 2 on any key.
   */
  private static void updateSoundPrompt()
  {
    switch (introState)
    {
      case 0:
        if (KeyInput.isPressed(4096) || KeyInput.isPressed(16384))
        {
          soundEnabled = true;
          introState++;
        }
        else if (KeyInput.isPressed(8192))
        {
          soundEnabled = false;
          introState++;
        }
        break;
      case 1:
        if (KeyInput.isAnyPressed())
          setScreen(2);
        break;
    }
  }

  /**
   * For step 0 the prompt block is centred vertically: y = (320 - lines * Tables.lineHeight) >> 1,
   * so one line with a line height of 20 starts at 150. Yes is drawn at the bottom left and no at
   * the bottom right. For step 1 the hint blinks: it is hidden on each frame where introTimer is a
   * multiple of 9, one frame in nine.
   */
  private static void drawSoundPrompt(Graphics g)
  {
    clearScreen(g, 0);

    switch (introState)
    {
      case 0:
        int y = (320 - soundPrompt[introState].length * Tables.lineHeight) >> 1;
        g.setColor(0xffffff);
        for (int i = 0; i < soundPrompt[introState].length; i++)
        {
          g.drawString(soundPrompt[introState][i], 120, y, Graphics.TOP | Graphics.HCENTER);
          y += Tables.lineHeight;
        }
        g.setColor(0xffffff);
        g.drawString("是", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("否", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        break;
      case 1:
        introTimer++;
        if (introTimer % 9 != 0)
        {
          g.setColor(0xffffff);
          g.drawString("任意键继续", 120, 290, Graphics.BASELINE | Graphics.HCENTER);
        }
        break;
    }
  }

  /**
   * Prepares the main menu. It clears the level targets and pending keys, creates the Hero and
   * the shared images only if they are missing, and checks for a save. With a save present the
   * cursor starts on continue at row 1; without one, menuSelection keeps its earlier value.
   */
  private static void initMenu()
  {
    currentIndex = -1;
    previousLevel = -1;
    KeyInput.reset();
    if (numberImage == null)
    {
      numberImage = DrawUtil.loadImage("shuzi");
    }
    if (player == null)
    {
      player = new Hero();
    }
    if (countdownImage == null)
    {
      countdownImage = DrawUtil.loadImage("321");
    }
    if (layerImage == null)
    {
      layerImage = DrawUtil.loadImage("2");
    }
    if (baseImage == null)
    {
      baseImage = DrawUtil.loadImage("1");
    }
    if (uiImage == null)
    {
      uiImage = DrawUtil.loadImage("ui");
    }
    canEnter = checkSaveExists();
    if (canEnter)
    {
      menuSelection = 1;
    }
    if (menuBackground == null)
    {
      menuBackground = DrawUtil.loadImage("beijing01");
    }
    if (backgroundB == null)
    {
      backgroundB = DrawUtil.loadImage("beijing02");
    }
  }

  /**
   * Runs once per frame. Each key that matches secretKeys[secretKeyStep] advances the step, and
   * the fourth match, seen while the step is still 3 before the post-increment, toggles secretMode
   * and resets the step. Any other key resets the sequence. Cursor movement and selection are then
   * handled in the same frame.
   */
  private static void updateMenu()
  {
    // 按对隐藏按键序列时切换隐藏模式
    if (KeyInput.isPressed(secretKeys[secretKeyStep]))
    {
      if (secretKeyStep++ >= 3)
      {
        secretMode = !secretMode;
        secretKeyStep = 0;
      }
    }
    else if (KeyInput.isAnyPressed())
    {
      secretKeyStep = 0;
    }
    moveMenuCursor(menuItems.length);
    selectMenuItem(menuSelection);
  }

  /**
   * Mask 5 moves the cursor up and mask 10 moves it down, wrapping at both ends over rowCount rows.
   * On the main menu without a save, row 1 is skipped: up from 2 lands on 0 and down from 0 lands
   * on 2, and with a save these moves are a single step. Only the up move returns true.
   */
  private static boolean moveMenuCursor(int rowCount)
  {
    if (KeyInput.isPressed(5))
    {
      // 主菜单中没有存档时跳过“继续游戏”
      if (currentScreen == 2 && menuSelection == 2)
      {
        menuSelection = canEnter ? menuSelection - 1 : menuSelection - 2;
      }
      else
      {
        menuSelection = menuSelection == 0 ? rowCount - 1 : menuSelection - 1;
      }
      return true;
    }
    if (KeyInput.isPressed(10))
    {
      if (currentScreen == 2 && menuSelection == 0)
      {
        menuSelection = canEnter ? menuSelection + 1 : menuSelection + 2;
      }
      else
      {
        menuSelection = menuSelection == rowCount - 1 ? 0 : menuSelection + 1;
      }
    }
    return false;
  }

  /**
   * On the confirm mask, acts on the row in menuItems order. New game goes to screen 29 when a
   * save exists and otherwise starts level 0. Continue loads saveSlot. Help, about and exit go to
   * screens 9, 10 and 12, and the last row calls openPlatformUrl. Index -1 leads to screen 11.
   */
  private static void selectMenuItem(int index)
  {
    if (KeyInput.isPressed(20480))
    {
      fadeStep = -1;
      switch (index)
      {
        case -1:
          setScreen(11);
          return;
        case 0:
          if (canEnter)
          {
            setScreen(29);
            return;
          }
          enterSceneNormal(0);
          return;
        case 1:
          enterSceneAlt(saveSlot);
          return;
        case 2:
          setScreen(9);
          return;
        case 3:
          setScreen(10);
          return;
        case 4:
          setScreen(12);
          return;
        case 5:
          openPlatformUrl();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Draws the background centred, overlays backgroundB at the top-left corner on every eighth
   * frame, then draws the menu strip and the current row's label. The source offset menuSelection * 12
   * picks one 12-pixel band of menuLabelsImage for each row, so row 3 reads from 36.
   */
  private static void drawMenu(Graphics g)
  {
    menuFlashFrame++;
    clearScreen(g, 0);
    g.drawImage(menuBackground, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    if (menuFlashFrame >= 8)
    {
      menuFlashFrame = 0;
      g.drawImage(backgroundB, 0, 0, 0);
    }
    g.drawImage(menuBarImage, 120, 295, Graphics.HCENTER | Graphics.VCENTER);
    DrawUtil.drawImageClipped(g, menuLabelsImage, 0, menuSelection * 12, 72, 11, 85, 290);
  }

  /**
   * Resets both counters, then starts a loader thread that calls stepLoading until
   * getLoadProgress reaches 100. If an exception is thrown, its stack trace is printed and the
   * loop ends, and progress stays wherever it stopped.
   */
  private static void startLoading()
  {
    loadProgress = 0;
    loadingBar = 0;
    DrawUtil.loadImage("loading");
    new Thread()
    {
      public final void run()
      {
        try
        {
          while (GameState.getLoadProgress() < 100)
          {
            GameState.stepLoading();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }.start();
  }

  /**
   * The displayed bar grows by Tables.loadStep per call regardless of real progress, so a step of
   * 5 needs at least 20 frames. startGame runs only once both the bar and loadProgress have
   * reached 100, and the bar is cleared before it is called.
   */
  private static void updateLoading()
  {
    loadingBar += Tables.loadStep;
    if (loadingBar >= 100 && loadProgress >= 100)
    {
      loadingBar = 0;
      startGame();
    }
  }

  /**
   * Loads levelCount and saveSlot from store "r", then reports whether store "chibiRms2" holds a
   * full save, the same test as loadGame. The store is closed on every path.
   */
  private static boolean checkSaveExists()
  {
    syncRecordStore(false);
    RecordStore store = null;
    boolean exists = false;
    try
    {
      store = RecordStore.openRecordStore("chibiRms2", true);
      exists = store.getNumRecords() > 0;
    }
    catch (Exception e)
    {
    }
    try
    {
      if (store != null)
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
    }
    return exists;
  }

  public static void setMode(int mode)
  {
    speedMode = mode;
  }

  public static void setHeroHidden(boolean hidden)
  {
    heroHidden = hidden;
  }

  /**
   * Called only from a branch of Hero that cannot run; clearing gameRunning here would end the game
   * thread, so it does nothing.
   */
  public static void setRunning(boolean running)
  {
  }

  /*
   * Runs the game's canvas screens: the loading bar, the in-game world with its HUD, the level
   * select, the story, intro and credits text, the save, defeat and exit prompts, and a camera pan
   * between two points. Each screen has a routine that sets it up, one that reads keys and one that
   * draws, and these are chosen by the screen number passed to setScreen. The routines share static
   * state: the actor pool with its active and draw-order link arrays, the camera position, fadeStep
   * as a frame counter for scrolling text, and messageLines as the wrapped text that the set-up
   * routines fill and the clear routines null.
   */

	private static void drawLoading(Graphics g) {
		clearScreen(g, 0x00000000);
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
		int progress = loadingBar * 227 / 100;

		if (progress > 227) {
			progress = 227;
		}

		g.fillRect(7, 308, progress, 5);
	}

	private static void resetText() {
		// Input is kept when the next state is 13, the state stepCamera switches to when a pan
		// ends.
		if (previousScreen != 13) {
			KeyInput.reset();
		}

		tipFrames = 0;
	}

	private static void updateTick() {
		logoTimer++;
		
		// Sampled before stepActors, so skipGroupOnKey gets the group state from the start of the
		// tick.
		boolean wasPaused = activeGroup >= 0;
		
		stepActors();
		skipGroupOnKey(wasPaused);
		
		if (activeGroup == -1) {
			handleGameKeys();
		}
		// The short-circuit order means drawWipe is only called while input is unlocked.
		if (!inputLocked && !drawWipe() && currentIndex == 2 && KeyInput.isAnyPressed() && count < maxCount) 
			setScreen(30);
	}
	
	private static void drawWorld(Graphics g) {
		clearScreen(g, 0);		
		updateScroll();
		drawCameraLayer(g);
		drawLines();
		drawOverlays(g);
	}

	private static void drawOverlay(Graphics g) {
		// The top strip is a 240x20 band; drawClippedText returns the scroll position, which is
		// saved in tipScrollX and passed back on the next frame.
		if (levelTips[level] != null && tipFrames < 1714) {
	        tipFrames++;

	        int[] rect = new int[]{0, 0, 240, 20};
	        g.setClip(rect[0], rect[1], rect[2], rect[3]);
	        g.setColor(0x00000000);
	        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
	        g.setColor(0xFF0000);
	        tipScrollX = drawClippedText(g, levelTips[level], rect, tipScrollX, 0);
		}
	
		g.setClip(0, 0, 240, 320);
		g.drawImage(uiImage, 0, 0, 0);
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
		g.drawImage(layerImage, 240, 320, 40);
		g.drawImage(baseImage, 0, 320, 36);

    	for (int i = 0; i < floatTexts.length; i++) {
            if (floatTexts[i] != null) {
            	// intTable counts frames for the matching float text, which rises 10 pixels a
            	// frame above the player; after it passes 15 the slot is freed.
            	intTable[i]++;
                g.setColor(0xF0EB61);
                // Hero positions are in fixed point, so shifting right by 8 gives pixels before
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
		// walkNext is the shared static cursor, which updateEntities also uses as its next
		// pointer.
		walkNext = sorted;
		while (walkNext >= 0) {
			actorPool[walkNext].paint(g);
			walkNext = sortLinks[walkNext];
		}
	}

	private static void drawPlaying(Graphics g) {
		drawWorld(g);  
		drawOverlay(g);
		if (activeGroup >= 0 && dialogLines != null) {
			drawTextLines(dialogLines, 120, 20, 0x808080, 0, 33);
		}
	}

	private static void drawCameraLayer(Graphics g) {
		// The tiles are drawn on backBuffer, not on g, before the flash and the actors.
		TileMap.renderView(backBuffer, cameraX, cameraY);
		// flashing screen: white on every other frame
		if (flashing && ++flashFrame % 2 == 1) {
			clearScreen(g, 0xFFFFFF);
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
	
	private static final void drawStageWithUi(Graphics g) {
		drawWorld(g);
		MenuScreen.renderStates(g);
	}

	private static void initCredits() {
	    KeyInput.reset();
	    System.out.println("Debug >> initGamePass()");
	    if (messageLines == null) {
	    	messageLines = wrapText("\u7ed3\u675f\uff1a||\u4e00\u573a\u60b2\u559c\uff0c\u4e00\u573a\u68a6\uff0c|\u4eba\u751f\u5f80\u5f80\u5982\u6b64\uff0c\u4e14\u8bf4\u82f1\u96c4\u5927\u68a6\u521d\u9192\uff0c\u8111\u6d77\u91cc\u4ecd\u4e0d\u65ad\u6d6e\u73b0\u68a6\u4e2d\u60c5\u666f\uff0c\u6ee1\u8154\u70ed\u8840\u65e0\u5904\u53d1\u6cc4\u3002\u6b21\u65e5\u4fbf\u544a\u522b\u59bb\u5b50\uff0c\u53bb\u65b0\u7edb\u57ce\u91cc\u627e\u5f20\u58eb\u8d35\u5c06\u519b\uff0c\u5e94\u5f81\u5165\u4f0d\uff0c\u5f00\u59cb\u4e86\u4ed6\u9a70\u9a8b\u6c99\u573a\uff14\uff10\u5e74\u7684\u4f20\u5947\u7ecf\u5386\uff0c\u4ed6\u5c31\u662f\u6211\u56fd\u5510\u4ee3\u7b2c\u4e00\u731b\u5c06\uff0c|\u6c11\u65cf\u82f1\u96c4\u2014\u2014\u859b\u4ec1\u8d35", Tables.font, 230);

	    }
	}

	private static void drawLevelSelect(Graphics g) {		
		clearScreen(g, 0x00000000);
		// In secret mode, only levels below levelCount are listed, e.g. levelCount 4 lists levels 1
		// to 3.
		int rowCount = GameState.sceneCount;
		
	    if (GameState.secretMode)  rowCount = GameState.levelCount - 1;
	    
		for (int i = 0; i < rowCount; i++) {
		    if (menuSelection == i) {
		    	// The selected row gets a green fill; rows are 20 pixels apart from y=80.
		    	drawOutlinedText("关卡 " + (i + 1), 120, 80 + 20 * i, 0x00FF00, 0xFFFFFF, 33);
		    }
		    else {
		    	drawOutlinedText("关卡 " + (i + 1), 120, 80 + 20 * i, 0, 0xFFFFFF, 33);
		    }
		}
		
		moveMenuCursor(rowCount);
		if (KeyInput.isPressed(20480)) {
		    // The chosen level becomes currentIndex, which drawProgressBar also uses to pick its
		    // loading caption.
		    currentIndex = menuSelection;
		    previousScreen = 18;
		    setScreen(3);
		}
		else if (KeyInput.isPressed(8192)) {
		    menuSelection = 0;
		    setScreen(2);
		}
		
		
		drawTwoLabels(Tables.labels[0], Tables.labels[1]);
	}
	private static final void drawCredits(Graphics g) {
		clearScreen(g, 0);
		if (messageLines != null) {
			// Text starts at the bottom edge and rises 2 pixels for every fadeStep tick.
			drawTextLines(messageLines, 120, 320 - fadeStep * 2, 126, 0xFFFFFF, 33);
		}
		// Leaves once the scroll passes the text height, e.g. 10 lines need fadeStep*2-320 >= 180,
		// so fadeStep 250.
		if (fadeStep * 2 - 320 >= (messageLines.length * 20 - 20))
			setScreen(2);
		drawFrameBars(g, 20);
	}


	private static void showSavePrompt() {
		messageLines = wrapText("游戏存档点,|是否保存游戏？", Tables.font, 230);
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

	private static void drawSavePrompt(Graphics g) {
		clearScreen(g, 0);
		drawFrameBars(g, 20);
		if (messageLines != null) {
			drawTextLines(messageLines, 120, 160, 0x808080, 0, 33);
		}
		drawTwoLabels(Tables.labels[0], Tables.labels[1]);
	}	

	private static void showDefeat() {
		System.out.println("game continue");
		// Refills stats[4] to its maximum in stats[5], the pair shown by the first HUD bar.
		player.stats[4] = player.stats[5];
		KeyInput.reset();
		messageLines = wrapText("战斗失败,|请重新来过", Tables.font, 230);
	}

	private static void clearDefeat() {
		messageLines = null;
	}

	private static final void handleDefeatInput() {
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

	private static final void drawDefeat(Graphics g) {
		clearScreen(g, 0);
		drawFrameBars(g, 28);
		if (messageLines != null) {
			drawTextLines(messageLines, 120, 160, 0x808080, 0, 33);
		}
		drawTwoLabels(Tables.labels[0], Tables.labels[1]);
	}
	
	private static void enterMenuStage() {
		MenuScreen.pushState(106);
		MenuScreen.setPlayer(player);
	}

	private static void updateMenuStage() {
		MenuScreen.updateState();
	}
	private static void drawPausedScene(Graphics g) {
		drawWorld(g);
		MenuScreen.renderStates(g);
	}
	
	
	private static void showAbout() {		
		if (messageLines == null) {
			messageLines = wrapText(aboutStrings[0], Tables.font, 230);

		}
	}

	private static void clearAbout() {
		messageLines = null;
	}

	
	private static final void handleAboutInput() {
		if (KeyInput.isPressed(8192)) {
			setScreen(previousScreen);
		}
	}

	private static final void drawAboutScroll(Graphics g) {
		clearScreen(g, 0);
		if (messageLines != null) {
			drawTextLines(messageLines, 120, 320 - fadeStep * 2, 0xff00ff, 0, 33);
		}
		
		// Unlike drawCredits, this resets fadeStep to 0 so the text scrolls in again from the
		// bottom.
		if (fadeStep * 2 - 320 >= (messageLines.length * 20))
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
		if (messageLines == null) {

			messageLines = wrapText("\u3010\u5267\u60c5\u4ecb\u7ecd\u3011||\u4e09\u5e74\u524d\uff0c\u4e3b\u89d2\uff08\u58a8\u8005\uff09\u5927\u4e49\u706d\u4eb2\uff0c\u624b\u5203\u6b8b\u66b4\u7684\u4eb2\u7239\uff08\u58a8\u5929\uff09\u3002\u4ece\u6b64\uff0c\u58a8\u5bb6\u5f00\u59cb\u8d25\u843d\uff0c\u4e00\u4e2a\u6708\u540e\uff0c\u516b\u6708\u5341\u4e94\u7684\u591c\u91cc\uff0c\u58a8\u5bb6\u53d1\u751f\u4e86\u4e00\u5b97\u79bb\u5947\u4e8b\u60c5\uff0c\u5927\u5e08\u5144\u60e8\u906d\u6740\u5bb3\uff0c\u5c38\u9aa8\u65e0\u5b58\uff0c\u66f4\u6709\u5c0f\u5e08\u59b9\u7d2b\u513f\u4e0d\u660e\u5931\u8e2a\uff0c\u751f\u6b7b\u672a\u535c\u3002\u58a8\u8005\u4ece\u6b64\u79bb\u5f00\u58a8\u5bb6\u4e91\u6e38\u5404\u5730\uff0c\u5e0c\u671b\u53ef\u4ee5\u627e\u5230\u7d2b\u513f\u2026\u2026||2\u952e\u5411\u4e0a\u8df3\u8dc3\uff0c8\u952e\u4e0b\u8e72\uff0c4\u30016\u952e\u4e3a\u5de6\u53f3\u79fb\u52a8\uff0c\u53cc\u51fb\u4e3a\u98de\u4ed9\u72b6\u6001\u3002\u63095\u952e\u8fdb\u884c\u653b\u51fb\uff0c\u8fde\u7eed5\u952e\u4f1a\u53d1\u51fa\u8fde\u7eed\u6280\uff0c1\u30013\u952e\u4e3a\u805a\u529b\u653b\u51fb\uff0c\u4f24\u5bb33\u500d\uff0c\u4f46\u9700\u8981\u80fd\u91cf\u652f\u6301\uff0c\u5982\u679c\u7ad9\u5728\u654c\u4eba\u80cc\u540e\u53ef\u81ea\u52a8\u89e6\u53d1\u805a\u529b\u653b\u51fb\uff0c\u4e14\u4e0d\u6d88\u8017\u80fd\u91cf\u30020\u952e\u53ef\u5728\u6ee1\u80fd\u91cf\u72b6\u6001\u4e0b\u91ca\u653e\u5927\u62db-\u5e7b\u5251\u51b3\u3002\u6e38\u620f\u4e2d\u654c\u4eba\u6b7b\u4ea1\u6216\u6253\u788e\u7269\u54c1\u90fd\u6709\u51e0\u7387\u83b7\u5f97\u5b9d\u77f3\uff0c\u53ef\u4ee5\u52a0\u6301\u5230\u6b66\u5668\u548c\u88c5\u5907\u4e0a\uff0c\u597d\u4e86\u4e0d\u7f57\u55e6\u4e86\uff0c\u5feb\u5f00\u59cb\u6e38\u620f\u5427\uff01",
					Tables.font, 230);

		}

	}

	private static void resetStoryPage() {
		messageLines = null;
		pageIndex = 0;
	}

	private static void handleStoryInput() {
		if (KeyInput.isPressed(8192)) {
			setScreen(previousScreen);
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
		clearScreen(g, 0);
		drawFrameBars(g, 20);
		drawPagedText(g);
		drawTwoLabels("", Tables.labels[1]);
	}
	

	private static void drawPagedText(Graphics g) {
		// Rounds the line count up to whole nine-line pages, e.g. 20 lines give 19/9+1 = 3 pages.
		maxPages = (messageLines.length - 1) / 9 + 1;

		if (pageIndex >= maxPages || pageIndex < 0) {
			// Wraps an index that is out of range, e.g. -1 with 3 pages becomes 2.
			pageIndex = (pageIndex + maxPages) % maxPages;
		}

		int startIndex = pageIndex * 9;

		g.setColor(0xF0F0FF);
		

		for (int i = 0; i < 9; i++) {
			if (startIndex + i >= messageLines.length)
				break;

			drawOutlinedText(messageLines[startIndex + i], 120, 60 + Tables.lineHeight * i, 0xff00ff,
					0, 33);
		}

		if (pageIndex != 0)
			g.drawString("<<", 105, 300, 17);
		if (pageIndex != maxPages - 1)
			g.drawString(">>", 135, 300, 17);

	}
	
	private static void handleExitInput() {
		if (KeyInput.isPressed(4096)) {
			exitGame();

			// Returning stops the other key from also changing the screen after quitting.
			return;
		}
		if (KeyInput.isPressed(8192)) {
			setScreen(previousScreen);
		}
	}
	
	private static void drawExitConfirm(Graphics g) {
		clearScreen(g, 0);
		drawOutlinedText("是否退出游戏?", 120, 160, 0x808080, 0xFFFFFF, 33);
		drawFrameBars(g, 20);
		drawTwoLabels(Tables.labels[0], Tables.labels[1]);        
	}

	
	private static void updateEntities() {
	    long mapBits = computeTileMask(viewRect);

	    // activate map entities that came into view, release those that left it
	    for (int index = actorCount - 1; index >= 0; --index) {
	        short entityFlags = actorData[2 + actorOffsets[index]];
	        int visible = (entityFlags & 4) != 4
	                && ((actorMasks[index] & mapBits) == 0L
	                || !DrawUtil.intersects(viewRect, Actor.readRect(index, Actor.tempRect)))
	                ? 0 : 1;
	        int hidden = visible == 0 ? 1 : 0;
	        short slot = actorSlot[index];
	        if (visible != 0) {
	            // A negative slot means the entry has no live actor yet, so one is made and reset;
	            // an exception is only printed so the rest of the loop still runs.
	            if (slot < 0) {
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
	            Actor removedActor;
	            if (slot >= 0 && (removedActor = deactivateActor(slot)) != null) {
	                removedActor.unlink();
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
	    boolean groupRunning = groupFrame >= 0 && activeGroup >= 0;

	    for (idx = activeHead; idx >= 0; idx = walkNext) {
	        // The next link is read before the actor runs, because the actor may unlink itself
	        // during its update.
	        walkNext = nextLinks[idx];
	        Actor actor = actorPool[idx];
	        actor.stepAnimation();
	        if (groupRunning && actor.targetIndex >= 0) {
	            actor.runScript();
	        } else {
	            // In scene mode 15 the player alone skips the lunge and update steps.
	            if (currentScreen != 15 || actor != player) {
	                actor.applyLunge();
	                actor.update();
	            }
	        }
	    }

	    if (currentScreen != 15) {
	        if (GameState.mainActor != null) {
	            // The main actor's effects, or the player's, are updated once a frame, after
	            // every actor has moved.
	            GameState.mainActor.updateCameraTarget();
	        } else {
	            player.updateCameraTarget();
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
	                    int cyclesLeft = Integer.parseInt((String) actionLog.elementAt(3 + i)) - 1;
	                    actionLog.removeElementAt(3 + i);
	                    actionLog.insertElementAt(String.valueOf(cyclesLeft), 3 + i);
	                    if (cyclesLeft <= 0) {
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
	                // Once the log is empty and the delay has run out, executeScript runs each tick
	                // until it reports completion, and then the saved role and buffer are
	                // released.
	                if (executeScript()) {
	                    currentRole.scriptRunning = false;
	                    currentRole = null;
	                    readBuffer = null;

	                    // Scene 3 is redirected to 4 before the screen changes.
	                    if (returnScreen == 3) {
	                        returnScreen = 4;
	                    }

	                    setScreen(returnScreen);
	                }
	            } else if (delayTicks > 0) {
	                delayTicks--;
	            }
	        }
	    }

	}
	private static void drawScriptStage(Graphics g) {
		drawWorld(g);
	}
	private static void initCamera() {
	    if (mainActor == null) {
	        // Addition binds before the shift, so this is the screen centre, (cameraX+120) in
	        // fixed point.
	        camX = cameraX + 120 << 8;
	        camY = cameraY + 160 << 8;
	        // Velocity points from the current centre toward the target, scaled to camSpeed per
	        // tick.
	        int angle = DrawUtil.angle(panTargetX - camX, panTargetY - camY);
	        camDX = DrawUtil.cosScaled(camSpeed, angle);
	        camDY = DrawUtil.sinScaled(camSpeed, angle);
	    }

	}

	private static void stepCamera() {
	    camX += camDX;
	    camY += camDY;
	    // Each axis snaps to the target once within one step, so the camera can't overshoot and
	    // oscillate.
	    if (Math.abs(camX - panTargetX) <= camSpeed) {
	        camX = panTargetX;
	    }

	    if (Math.abs(camY - panTargetY) <= camSpeed) {
	        camY = panTargetY;
	    }

	    
	    setCameraTarget(camX >> 8, camY >> 8);
	    stepActors();
	    // The pan ends, and screen 13 is set, only when both axes have reached the target.
	    if (Math.abs(camX - panTargetX) <= camSpeed
	            && Math.abs(camY - panTargetY) <= camSpeed) {
	    	setScreen(13);
	    }

	    
	}

  /*
   * Drives a 240×320 full-screen game through numbered screens, a pooled actor system and a
   * following camera. run() repaints about every 70 ms. Each paint() runs the current screen's
   * update step and then, only if that step kept the screen, its draw step. setScreen() tears down
   * the screen being left, prepares the new one and records the old one in previousScreen. Actors live in
   * an 80-slot pool split into a free list and an active list through shared link arrays. Groups of
   * actors read by readGroups() are started by beginGroup() and finished by endGroup(), and
   * stepActors() either advances a running group or moves the camera.
   */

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
        // Activates the actor whose index is in playerActorIndex and passes true as activateActor's
        // recycled flag.
        activateActor(playerActorIndex, true);
        player.reset();
        startWipe((byte)0);
        player.updateCameraTarget();
        updateCamera(false);
        // Forces TileMap.updateView to treat the view as moved, because the camera was just
        // snapped to a new place.
        cameraMoved = true;
        exitCounter = 0;
        pauseTimer = 0;
        KeyInput.reset();
        TileMap.updateView(cameraX, cameraY, cameraMoved);
        mapReady = true;
        System.gc();
    }

    private static void startGame() {
        // startMode selects the start: 0 resets level and the sword counters, 1 builds the world
        // and then applies loadGame, and 2 places the player at the pending row, column and facing
        // for currentIndex.
        switch (startMode) {
            case 0: {
                level = 0;
                player.initHeroStats();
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
                player.updateCameraTarget();
                updateCamera(false);
                player.stats[4] = player.stats[5];
                setScreen(4);
                break;
            }
            case 2: {
                initWorld();
                player.setPosition(pendingX, pendingY);
                player.setFacing(Actor.toDirection(pendingFacing));
                updateEntities();
                restoreSnapshots(currentIndex);
                player.updateCameraTarget();
                updateCamera(false);
                level = currentIndex;
                if (pendingResumeScript) {
                    // Mode 2 goes to screen 13 instead of 4 when pendingResumeScript is set; the break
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
    private static void changeLevel(int levelIndex) {
        // The level being left is kept in previousLevel, and screen 3 loads the new one; leaving
        // screen 3 later copies currentIndex into saveSlot.
        previousLevel = currentIndex;
        currentIndex = levelIndex;
        setScreen(3);
    }
    private static void clearScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        // Clip and fill cover the whole 240×320 screen, so any clip left by earlier drawing is
        // discarded.
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
    }

   /**
    * Shutdown takes two steps: while the loop flag gameRunning is set, only that flag is cleared,
    * which ends run's loop; run then calls this again, and the MIDlet is destroyed.
    */
   public static void exitGame() {
    if (gameRunning) {
        gameRunning = false;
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

        slideCloseEdge = closeEdge;
        slideDoneEdge = doneEdge;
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
        graphics.setColor(slideColor);
        // Direction 0 anchors the fill one pixel inside the top-left corner; other directions
        // anchor it at the bottom-right so that it shrinks toward that corner.
        int fillX = slideDirection == 0 ? (slideX + 1) : (slideX + slideWidth - slideOffsetX);
        int fillY = slideDirection == 0 ? (slideY + 1) : (slideY + slideHeight - slideOffsetY);
        graphics.fillRect(slideRelative ? fillX : fillX - cameraX, !slideRelative ? fillY - cameraY : fillY, slideOffsetX, slideOffsetY);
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
         if(slideCloseEdge == 3) {
            slideActive = false;
         }

         if(slideDoneEdge == 3) {
            slideDone = true;
         }
      } else if(slideOffsetY < 0) {
         slideOffsetY = 0;
         if(slideCloseEdge == 2) {
            slideActive = false;
         }

         if(slideDoneEdge == 2) {
            slideDone = true;
         }
      }

      // X and Y are checked independently, so in one step a bar can close on one axis and be
      // marked done on the other.
      if(slideOffsetX >= slideWidth - 1) {
         slideOffsetX = slideWidth - 1;
         if(slideCloseEdge == 1) {
            slideActive = false;
         }

         if(slideDoneEdge == 1) {
            slideDone = true;
         }
      } else if(slideOffsetX <= 0) {
         slideOffsetX = 0;
         if(slideCloseEdge == 0) {
            slideActive = false;
         }

         if(slideDoneEdge == 0) {
            slideDone = true;
         }
      }

   }



    private static void drawSoundMenu(Graphics graphics) {
        clearScreen(graphics, 0);
        if (menuSelection == 0) {
            // The text colour depends on menuSelection; soundEnabled holds the sound setting shown and
            // flipped here.
            drawOutlinedText(new StringBuffer().append("声音设置：").append(soundEnabled ? "开启" : "关闭").toString(), 120, 180, 8421504, 16777215, 33);
        }
        if (menuSelection == 1) {
            drawOutlinedText(new StringBuffer().append("声音设置：").append(soundEnabled ? "开启" : "关闭").toString(), 120, 180, 16737677, 16777215, 33);
        }
        drawFrameBars(graphics, 20);
        drawTwoLabels(Tables.labels[0], Tables.labels[1]);
    }
    private static void handleOptionKeys() {
        // Key 8192 returns to previousScreen, the screen that was showing before this one.
        if (KeyInput.isPressed(8192)) {
            setScreen(previousScreen);
        }
        if (KeyInput.isPressed(4096) && menuSelection == 0) {
            // Key 4096 toggles the setting only while the first entry is selected.
            soundEnabled = !soundEnabled;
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
                updateSoundPrompt();
                if (1 != currentScreen) break;
                drawSoundPrompt(g);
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
                drawLoading(g);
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
                updateGameMenu();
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
                handleDefeatInput();
                if (8 != currentScreen) break;
                drawDefeat(g);
                return;
            }
            case 9: {
                handleStoryInput();
                if (9 != currentScreen) break;
                drawStoryPage(g);
                return;
            }
            case 10: {
                handleAboutInput();
                if (10 != currentScreen) break;
                drawAboutScroll(g);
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
                drawScriptStage(g);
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
                updateMenuStage();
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
                drawSavePrompt(g);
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

public static void setScreen(int screen) {
        // previousScreen receives the screen being left; the switch below tears that screen down, and
        // handleOptionKeys uses it to go back.
        previousScreen = currentScreen;
        if (currentScreen == 3) {
            // Leaving the loading screen records the loaded index as the save slot before
            // saveSlotState runs.
            saveSlot = currentIndex;
            saveSlotState();
        }
        // Selection and the optional text arrays are cleared on every change, so no screen
        // inherits another's menu or labels.
        menuSelection = 0;
        messageLines = null;
        cashLabels = null;
        switch (previousScreen) {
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
                clearDefeat();
                break;
            }
            case 9: {
                resetStoryPage();
                break;
            }
            case 10: {
                clearAbout();
                break;
            }
        }
        // The set-up for the new screen runs before currentScreen changes, so set-up code still
        // sees the old screen number.
        enteringScreen = screen;
        switch (enteringScreen) {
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
                enterGameMenu();
                break;
            }
            case 7: {
                initCredits();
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
                showAbout();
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
        currentScreen = screen;
        // Both timers restart, so the new screen's animations begin at step 0.
        logoTimer = 0;
        fadeStep = 0;
    }
    public final void run() {
        long currentTime = 0L;
        long frameEnd = 0L;
        // Frame loop: each pass repaints and blocks in serviceRepaints, then yields until 70 ms
        // after the pass began, giving at most about 14 frames per second.
        while (gameRunning) {
            // A pending XConnection exit request ends the loop at once through exitGame, and the
            // MIDlet is then destroyed below.
            if (XConnection.exitRequested) {
                exitGame();
                break;
            }
            frameEnd = System.currentTimeMillis() + 70L;
            currentTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!gameRunning) {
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
            prevLinks[freeHead] = -1;
        }
        // The slot is then pushed at the front of the active list, whose head is activeHead; its own
        // back link is not set here.
        nextLinks[slot] = activeHead;
        if (activeHead >= 0) {
            prevLinks[activeHead] = slot;
        }
        activeHead = slot;
        GameFlags.actorActivated();
        return actor;
    }
    public static Actor obtainActor(int n) {
        // The actor is activated on first request and reset, so callers can ask for any index
        // without checking its state; null means no shell was free.
        if (actorSlot[n] < 0) {
            Actor actor;
            if ((actor = activateActor(n, true)) == null) {
                return null;
            }
            actor.reset();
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
            // was the active head, so activeHead moves to the next slot.
            if (prevLinks[n] >= 0) {
                nextLinks[prevLinks[n]] = nextLinks[n];
            } else {
                activeHead = nextLinks[n];
            }
            if (nextLinks[n] >= 0) {
                prevLinks[nextLinks[n]] = prevLinks[n];
            }
            prevLinks[n] = -1;
            // The slot is pushed on the front of the free list, ready for the next activateActor.
            nextLinks[n] = freeHead;
            if (freeHead >= 0) {
                prevLinks[freeHead] = (short)n;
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
            prevLinks[index] = (short)(index - 1);
            actorPool[index].slot = -1;
            ++index;
        }
        prevLinks[0] = -1;
        nextLinks[79] = -1;
        // No slot is active after this, and the free list starts at slot 0.
        activeHead = -1;
        freeHead = 0;
    }

   // Sets one bit for every 256-pixel tile the rectangle covers.
   public static long computeTileMask(short[] rect) {
      long mask = 0L;
      // Columns are counted in 256-pixel tiles (right shift by 8). Example: map width 1024 gives
      // maxCol 3 and a stride of 4 bits per row.
      int maxCol = TileMap.mapPixelWidth - 1 >> 8;
      int maxRow = TileMap.mapPixelHeight - 1 >> 8;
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
      viewRect[0] = (short)cameraX;
      viewRect[1] = (short)cameraY;
      viewRect[2] = (short)(cameraX + 240);
      viewRect[3] = (short)(cameraY + 320);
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
        groupMemberCounts = new byte[groupTotal];
        groupMembers = new short[groupTotal][];
        groupKeyframes = new byte[groupTotal][][];
        for (int i = 0; i < groupTotal; ++i) {
            frameDurations[i] = dataInputStream.readShort();
            byte group_count = dataInputStream.readByte();
            groupMemberCounts[i] = group_count;
            groupMembers[i] = new short[group_count];
            groupKeyframes[i] = new byte[group_count][];
            for (int j = 0; j < group_count; ++j) {
                groupMembers[i][j] = dataInputStream.readShort();
                byte group_size = dataInputStream.readByte();
                groupKeyframes[i][j] = new byte[group_size * 9];
                dataInputStream.readFully(groupKeyframes[i][j]);
            }
        }
    }

    /**
     * Linear search that returns the first group listing actor index n, or -1 when no group does.
     */
    public static int findGroup(int n) {
        int member;
        for (int i = 0; i < groupTotal; ++i) {
            member = 0;
            while (member < groupMemberCounts[i]) {
                if (groupMembers[i][member] == n) {
                    return i;
                }
                ++member;
            }
        }
        return -1;
    }

    private static void beginGroup() {
        // Every active actor is first marked as outside any group by walking the active list from
        // activeHead.
        int n = activeHead;
        while (n >= 0) {
            actorPool[n].targetIndex = -1;
            n = nextLinks[n];
        }
        groupFrame = 0;
        groupTicks = 0;
        // Requires activeGroup to be set beforehand. Each member is activated if needed, given its
        // position in the group as targetIndex, rewound to keyframe 0, and has its script run.
        for (int i = 0; i < groupMemberCounts[activeGroup]; ++i) {
            Actor actor = obtainActor(groupMembers[activeGroup][i]);
            actor.targetIndex = i;
            actor.keyframeIndex = 0;
            actor.runScript();
        }
        // The caption is the scene text named by the started actor's parameter p1 (-1 = none);
        // director command 7 and endGroup clear it.
        dialogLines = focusActor.readData(16400) < 0 ? null : wrapText(dialogTexts[focusActor.readData(16400)], Tables.font, 230);
        // focusActor must be non-null here; a value of 0 or 1 at 16399 starts wipe 0.
        if (focusActor.readData(16399) == 0 || focusActor.readData(16399) == 1) {
            setLetterbox(0);
        }
    }
    public static void endGroup() {
        activeGroup = -1;
        groupFrame = -1;
        speedMode = -1;
        short slot;
        // The focus actor is told to start dying only if it still holds a slot.
        if ((slot = actorSlot[focusActorIndex]) >= 0) {
            actorPool[slot].startDying();
        }
        focusActorIndex = -1;
        focusActor = null;
        setLetterbox(3);
        dialogLines = null;
        // If the player took part in the group, it leaves the action held in the first sequence
        // entry, some of its state bits are masked off and a fixed set of flags is added.
        if (player.targetIndex >= 0) {
            if (player.actionId == SpriteTable.sequences[0][0]) {
                player.fall();
                player.changeAction(0);
            }
            player.stateFlags &= 0x300000ff;
            player.addFlags(1090519040);
        }
    }
    private static void runGroupUpdates() {
        // Steps the world until activeGroup or groupFrame goes negative, which endGroup does;
        // nothing is drawn in between.
        while (activeGroup >= 0 && groupFrame >= 0) {
            stepActors();
        }
    }
    private static void skipGroupOnKey(boolean enabled) {
        // Skipping plays the rest of the group at once, and only when the value at 16399 is 0, the
        // flag is true and key 4096 is pressed.
        if (focusActor != null && 0 == focusActor.readData(16399) && enabled && KeyInput.isPressed(4096)) {
            runGroupUpdates();
            // The press is used up here, so it does not also open the system menu once the group is
            // over.
            KeyInput.reset();
        }
    }

  /*
   * Loads game data in steps, routes key input and draws full-screen overlay effects on a shared
   * back buffer, with all state held in static fields. advanceLoading is meant to be called
   * repeatedly. Step 1 frees old scene data, step 15 loads the stage, and step 25 works out which
   * animations to read and opens animation.bin. Steps 26 to 79 read two animation records per step
   * (step 79 repeats until all are read),
   * step 85 reads sprite modules from that same stream, and step 90 reads the scene's actor data.
   * keyPressed handles confirm prompts on a few screens and otherwise forwards key bitmasks to
   * KeyInput. drawOverlays layers effects each frame according to the effectActive slots.
   */

    /**
     * Advances the active script's sequence by one frame. A negative groupFrame, which
     * releaseResources leaves as -1, starts the sequence instead. With halfSpeed, groupTicks
     * rises by 1 per call and the frame advances only when the tick is a multiple of 3: ticks 1,
     * 2, 3 move the frame once. Otherwise the tick rises by 3 and the frame advances every call.
     * Past the last frame the sequence ends, and on screen 14 control returns to previousScreen.
     */
    private static void updateAnimation() {
        if (groupFrame < 0) {
            beginGroup();
            return;
        }
        if (halfSpeed) {
            groupTicks++;
            if (groupTicks % 3 == 0) {
                groupFrame++;
            }
        } else {
            groupTicks += 3;
            groupFrame++;
        }
        if (groupFrame >= frameDurations[activeGroup]) {
            endGroup();
            if (currentScreen == 14) {
                setScreen(previousScreen);
                return;
            }
        } else if (focusActor.readData(16399) != 2 && focusActor.readData(16399) != 1) {
            // Positions carry 8 fractional bits, so a posX of 0x1280 gives a target of 18 pixels.
            cameraTargetX = focusActor.posX >> 8;
            cameraTargetY = focusActor.posY >> 8;
            updateCamera(false);
        } else {
            updateCamera(true);
            if (focusActor.readData(16399) == 1) {
                player.updateCameraTarget();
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
        // from step 1 up to step 91; step 79 repeats until every animation has been read.
        if (loadProgress == 1) {
            if (loadProgress == 1) {
                releaseResources(false);
            }
        } else if (loadProgress == 15) {
            TileMap.loadMap(currentIndex);
        } else if (loadProgress == 25) {
            loadAnimations(currentIndex, previousLevel);
        } else if (25 < loadProgress && loadProgress < 80) {
            if (!loadAnimationChunk() && loadProgress >= 79) {
                loadProgress = 78;
            }
        } else if (loadProgress == 85) {
            loadSprites();
        } else if (loadProgress == 90) {
            // loadScript runs before loadScene for the same group.
            loadScript(currentIndex);
            loadScene(currentIndex);
        }
        loadProgress++;
        return loadProgress;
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
        actorMasks = null;
        TileMap.unloadMap();
        mapReady = false;
        if (releaseAll) {
            for (int i = 0; i < animCount; i++) {
                if (SpriteData.templates[i] != null) {
                    SpriteData.templates[i].clearData();
                    SpriteData.templates[i] = null;
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000realse animation[").append(i)
                            .append("].").toString());
                }
            }
            spritesHeld = null;
        } else if (animationLists != null) {
            releaseAnimations(currentIndex, previousLevel);
        }
        frameDurations = null;
        groupMemberCounts = null;
        groupMembers = (short[][]) null;
        groupKeyframes = (byte[][][]) null;
        // These -1 values make the next updateAnimation call begin a fresh sequence.
        activeGroup = -1;
        groupFrame = -1;
        focusActorIndex = -1;
        areaConditionBlocks = (byte[][][]) null;
        areaActionBlocks = (byte[][][]) null;
        dialogTexts = null;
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
            sceneCount = dis.readByte();
            // One more offset than scenes; loadScene skips by sceneOffsets[sceneIndex] to reach a
            // scene's record.
            sceneOffsets = new int[sceneCount + 1];
            for (int i = 0; i < sceneOffsets.length; i++) {
                sceneOffsets[i] = dis.readInt();
            }
            animIndex = dis.readShort();
            animCount = dis.readShort();
            objectCount = dis.readShort();
            spriteCount = dis.readShort();
            TileMap.cells = new MapCell[objectCount];

            animationLists = new short[sceneCount][];
            for (int i = 0; i < sceneCount; i++) {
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
            baseFrames = new byte[entryCount];
            entryModes = new byte[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryTriggers[i] = dis.readShort();
                entryTargets[i] = dis.readShort();
                entryFlags[i] = dis.readByte();
                baseFrames[i] = dis.readByte();
                entryModes[i] = dis.readByte();
            }
            dis.close();
            return;
        } catch (Exception ex) {
            if (GameFlags.logErrors) {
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
            dis.skip(sceneOffsets[sceneIndex]);
            dis.readShort();
            startScene = dis.readShort();
            dis.readInt();
            dis.readShort();
            actorCount = dis.readShort();

            // 액터 슬롯 및 오프셋 데이터 읽기
            actorSlot = new short[actorCount];
            int[] offsets = new int[actorCount + 1];
            actorOffsets = new short[actorCount + 1];
            actorMasks = new long[actorCount];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readInt();
                // The short cast limits indexes to 32767, so byte offsets must stay below 65536.
                actorOffsets[i] = (short) (offsets[i] >> 1);
            }
            actorData = new short[offsets[actorCount] >> 1];
            for (int i = 0; i < actorData.length; i++) {
                actorData[i] = dis.readShort();
            }
            // readGroups continues on the same stream, so it must run before the stream is closed.
            readGroups(dis);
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
        if (SpriteData.modules == null || SpriteData.modules.length != spriteCount) {
            SpriteData.modules = new MapCell[spriteCount];
        }
        if (SpriteData.templates == null || SpriteData.templates.length != animCount) {
            SpriteData.templates = new SpriteData[animCount];
        }
        // 2. 로드할 애니메이션 비트마스크 초기화
        if (animLoadMask == null) {
            animLoadMask = new long[animCount / 64 + 1];
        }
        for (int i = 0; i < animLoadMask.length; i++) {
            animLoadMask[i] = 0L;
        }
        // 3. 스프라이트 상태 비트마스크 초기화
        if (spritesHeld == null) {
            spritesHeld = new long[spriteCount / 64 + 1];
        }
        // The needed, removed and added sprite masks start at zero on every load.
        spritesNeeded = new long[spritesHeld.length];
        spriteRemoved = new long[spritesHeld.length];
        spriteAdded = new long[spritesHeld.length];

        // 4. 현재 그룹의 애니메이션을 마킹
        for (int i = animationLists[groupIndex].length - 1; i >= 0; i--) {
            short animId = animationLists[groupIndex][i];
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

        // 5. animation.bin 열기: 읽을 애니메이션이 없어도 loadSprites가 이 스트림을 읽는다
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
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 한 번에 애니메이션 2개씩 읽는다. 모두 읽었으면 true
    private static boolean loadAnimationChunk() {
        if (animStream != null && animOffsets != null) {
            try {
                int loaded = 0;
                while (loaded < 2 && animCursor < animCount) {
                    if ((animLoadMask[animCursor / 64] & 1L << animCursor % 64) != 0L) {
                        SpriteData.templates[animCursor] = SpriteData.readFrom(animStream);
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
     * spritesHeld. removed is held and not needed, and added is needed and not held. For
     * example, held 0110 and needed 0011 give xor 0101, removed 0100 and added 0001, leaving
     * held as 0011. Removed modules are released, then added modules are read and the rest
     * skipped, all in file order.
     */
    private static void loadSprites() {
        try {
            // 현재 그룹의 애니메이션이 참조하는 스프라이트 수집
            for (int i = 0; i < animationLists[currentIndex].length; i++) {
                short animId = animationLists[currentIndex][i];
                // Every id in the active group must already have a template, either read in this
                // load or kept from the previous group.
                SpriteData.templates[animId].markReferenced(spritesNeeded);
            }
            int[] spriteOffsets = new int[spriteCount + 1];
            for (int i = 0; i < spriteOffsets.length; i++) {
                spriteOffsets[i] = animStream.readInt();
            }
            // 제거할 목록 / 추가할 목록 계산 후 현재 상태 갱신
            for (int i = 0; i < spritesHeld.length; i++) {
                spriteRemoved[i] = (spritesHeld[i] ^ spritesNeeded[i]) & spritesHeld[i];
                spriteAdded[i] = (spritesHeld[i] ^ spritesNeeded[i]) & spritesNeeded[i];
                spritesHeld[i] |= spriteAdded[i];
                spritesHeld[i] &= ~spriteRemoved[i];
            }
            // 스프라이트 제거
            for (int i = 0; i < spriteCount; i++) {
                if ((spriteRemoved[i / 64] & 1L << i % 64) != 0L) {
                    SpriteData.modules[i].release();
                }
            }
            // 스프라이트 로드
            for (int i = 0; i < spriteCount; i++) {
                if ((spriteAdded[i / 64] & 1L << i % 64) != 0L) {
                    SpriteData.modules[i] = MapCell.load(animStream);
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
        for (int i = animationLists[groupIndex].length - 1; i >= 0; i--) {
            short animId = animationLists[groupIndex][i];
            if ((releaseMask[animId / 64] & 1L << animId % 64) != 0L) {
                releaseMask[animId / 64] &= ~(1L << animId % 64);
            }
        }
        for (int i = 0; i < animCount; i++) {
            int word = i / 64;
            int bit = i % 64;
            if ((releaseMask[word] & 1L << bit) != 0L) {
                SpriteData.templates[i].clearData();
                SpriteData.templates[i] = null;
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
                setScreen(previousScreen);
            }
            if (keyCommand == 6 && checkAnswer(accountIndex)) {
                player.addMoney(500);
                saveGame(false);
                return;
            }
        } else if (currentScreen == 25) {
            int keyCommand;
            if ((keyCommand = Math.abs(keyCode)) == 7) {
                setScreen(previousScreen);
            }
            if (keyCommand == 6) {
                // When doubleExp is already set, key 6 only returns to previousScreen.
                if (doubleExp) {
                    setScreen(previousScreen);
                }
                if (!doubleExp && checkAnswer(accountIndex)) {
                    doubleExp = true;
                    saveGame(false);
                    return;
                }
            }
        } else if (currentScreen == 26) {
            int keyCommand;
            if ((keyCommand = Math.abs(keyCode)) == 6 && checkAnswer(accountIndex)) {
                player.addMoney(500);
                saveGame(false);
                KeyInput.reset();
                setScreen(24);
                return;
            }
            // Key 7, or key 6 without a payment, returns to screen 24 without the upgrade.
            if (keyCommand == 7 || keyCommand == 6) {
                KeyInput.reset();
                setScreen(24);
                // This undoes the chosen sword: each entry of its stat array is subtracted from
                // player.stats index by index, its use count is zeroed, and its stats are replaced
                // with nine zeros. menuChoice 0 picks the red sword, 1 the fly sword, and any
                // other value changes nothing.
                switch (menuChoice) {
                    case 0:
                        MenuScreen.redSwordUses = 0;
                        for (int i = 0; i < MenuScreen.redSwordStats.length; i++) {
                            player.stats[i] -= MenuScreen.redSwordStats[i];
                        }
                        MenuScreen.redSwordStats = new int[9];
                        break;
                    case 1:
                        MenuScreen.flySwordUses = 0;
                        for (int i = 0; i < MenuScreen.flySwordStats.length; i++) {
                            player.stats[i] -= MenuScreen.flySwordStats[i];
                        }
                        MenuScreen.flySwordStats = new int[9];
                        break;
                    default:
                        break;
                }
                saveGame(false);
            }
        } else {
            int keyMask = KeyInput.keyCodeToMask(keyCode);
            KeyInput.deviceKeys |= keyMask;
            KeyInput.enqueue(KeyInput.deviceKeys);
        }
    }

    public final void keyReleased(int keyCode)
    {
        if (inputLocked) {
            return;
        }
        // Clears the released key's bit and queues the new held set, so the queue sees the release
        // as a state change.
        KeyInput.deviceKeys &= ~KeyInput.keyCodeToMask(keyCode);
        if (GameFlags.verbose)
        {
            System.out.print("release <----- ");
        }
        KeyInput.enqueue(KeyInput.deviceKeys);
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
     * Turning on slot 2 makes drawOverlays call drawWipe each frame.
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
    private static void drawOverlays(Graphics graphics) {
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

  /*
   * Draws the overlay layers of a full-screen canvas and loads per-area script data. Snow or slanted
   * rain particles wrap around a 240x320 view that follows the camera, translucent message boxes
   * animate in a fixed table of effect slots, and text is word-wrapped and drawn with an outline.
   * Boxes are queued by addEffect and moved one step per frame by drawEffects; drawMessageBox calls
   * drawEffects before it shows messageLines and counts messageTimer down. loadScript reads the
   * current area's condition blocks, action blocks and texts from script.bin into static arrays.
   * bindScripts gives an actor its blocks by linkIndex, and runScripts tests them on each call and
   * starts the first one whose trigger and conditions pass.
   */

    private static final void clearFlags() {
        for (int i = 0; i < 7; i++) {
            flags[i] = 0;
        }
    }

    private static void drawSnow(Graphics g) {
        int counter;
        Random r = new Random();

        if (!snowReady) {
            for (int j = 0; j < snowCount; j++) {
                // Random.nextInt() can be negative, so the remainder lies in -99..99. The scaled
                // offset places a flake anywhere from one screen width left of the camera to one
                // screen width right of it, and likewise vertically.
                particleX[j] = (r.nextInt() % 100) * 240 / 100 + cameraX;
                particleY[j] = (r.nextInt() % 100) * 320 / 100 + cameraY;
                particleDrift[j] = r.nextInt() % 2;
                particleType[j] = (byte) (r.nextInt() % 2);
            }
            snowReady = true;
            return;
        }
        g.setColor(255, 255, 255);
        // Particles move, and the wind changes, only while weatherMoving is true. Otherwise the
        // flakes are redrawn where they stand.
        if (weatherMoving) {

            if (windTimer > 1) {
                windTimer--;
            } else {
                // The wind timer reloads to windPeriod plus a value from -7 to 7. The remainder
                // of nextInt() % 2 is -1, 0 or 1, and the loop rerolls 0, so windDir always ends
                // as -1 or 1.
                windTimer = windPeriod + ((r.nextInt() % 8));
                windDir = (r.nextInt() % 2);
                while (windDir == 0) {
                    windDir = (r.nextInt() % 2);
                }
            }
        }
        for (counter = 0; counter < snowCount; counter++) {
            if (weatherMoving) {
                particleX[counter] += particleDrift[counter];
                particleY[counter]++;
                // wrap around the visible screen area
                particleX[counter] = (particleX[counter] - cameraX + 240) % 240 + cameraX;
                particleY[counter] = (particleY[counter] - cameraY + 320) % 320 + cameraY;
                // When the wind changes, a roll of -9, -8 or -7 out of -9..9 gives the flake its
                // own random drift of -1 or 1. Every other flake follows windDir.
                if (windTimer <= 1) {
                    if (r.nextInt() % 10 < -6) {
                        particleDrift[counter] = (r.nextInt() % 2);
                        while (particleDrift[counter] == 0) {
                            particleDrift[counter] = (r.nextInt() % 2);
                        }
                    } else {
                        particleDrift[counter] = windDir;
                    }
                }
            }
            // A non-zero type draws a single pixel; type 0 draws a 2x2 outline.
            if (particleType[counter] != 0) {
                g.drawLine(particleX[counter] - cameraX, particleY[counter] - cameraY, particleX[counter] - cameraX, particleY[counter] - cameraY);
            } else {
                g.drawRect(particleX[counter] - cameraX, particleY[counter] - cameraY, 1, 1);
            }
        }
    }

    private static void drawRain(Graphics g) {
        int count;
        Random numberGenerator = new Random();
        if (!rainReady) {
            // Rain drops start in evenly spaced columns 8 px apart. Their speed is rainSpeedBase plus
            // -5..5, and their drift is the absolute value of rainDriftBase plus -4..4.
            for (int i = 0; i < rainDropCount; i++) {
                particleX[i] = i * 8;
                particleY[i] = (numberGenerator.nextInt() % 100) * 320 / 100 + cameraY;
                particleSpeed[i] = rainSpeedBase + (numberGenerator.nextInt() % 6);
                particleDrift[i] = Math.abs(rainDriftBase + (numberGenerator.nextInt() % 5));
                particleType[i] = (byte) (numberGenerator.nextInt() % 6);
            }
            rainReady = true;
            return;
        }
        g.setColor(167, 167, 167);
        if (weatherMoving) {
            // In this method the timer is reloaded only after it has reached 1 or below, to
            // windPeriod plus a value from -79 to 79.
            if (windTimer <= 1) {
                windTimer = windPeriod + (numberGenerator.nextInt() % 80);
                windDir = Math.abs(numberGenerator.nextInt() % 5);
            }
        }
        for (count = 0; count < rainDropCount; count++) {
            if (weatherMoving) {
                // Type 0 drops move 3 px left and 5 px down per frame and are drawn as a short
                // 1-pixel diagonal. Other types move 5 left and 7 down and are drawn as a 7x13
                // streak.
                if (particleType[count] == 0) {
                    particleY[count] += 5;
                    particleX[count] -= 3;
                } else {
                    particleY[count] += 7;
                    particleX[count] -= 5;
                }
                particleY[count] = (particleY[count] - cameraY + 320) % 320 + cameraY;
                particleX[count] = (particleX[count] - cameraX + 240) % 240 + cameraX;
                // A roll of 9 raises the drift, and a roll of 2 or less (including negatives)
                // lowers it. The drift is then clamped so it never goes below 0, and a value above
                // 5 is set back to 4.
                int shift = numberGenerator.nextInt() % 10;
                if (shift > 8) {
                    particleDrift[count]++;
                }
                if (shift < 2) {
                    particleDrift[count]--;
                }
                if (particleDrift[count] < 0) {
                    particleDrift[count] = 0;
                }
                if (particleDrift[count] > 5) {
                    particleDrift[count] = 4;
                }
            }
            if (particleType[count] == 0) {
                g.drawLine(particleX[count] - cameraX, particleY[count] - cameraY, particleX[count] - 1 - cameraX, particleY[count] - cameraY + 1);
            } else {
                g.drawLine(particleX[count] - cameraX, particleY[count] - cameraY, particleX[count] - cameraX - 7, particleY[count] - cameraY + 13);
            }
        }
    }

    /**
     * Claims the first free slot (state 0) among the ten rows. It returns that slot's index, or -1
     * when all ten are taken. The step counters start at their maximum padding. For example, a
     * 160-wide box of type 2 gets [6] = 160/2/8 - 1 = 9, and type 4 gets 160/4 - 1 = 39.
     */
    public static int addEffect(int centerX, int centerY, int width, int height, int type, int effectType, int pendingAction) {
        int effectIndex = 0;
        effectIndex = -1;
        for (int effectCounter = 0; effectCounter < 10; effectCounter++) {
            if (effectSlots[effectCounter][0] == 0) {
                effectSlots[effectCounter][0] = type;
                effectSlots[effectCounter][1] = centerX;
                effectSlots[effectCounter][2] = centerY;
                effectSlots[effectCounter][3] = width;
                effectSlots[effectCounter][4] = height;
                effectSlots[effectCounter][5] = effectType;
                if (effectSlots[effectCounter][0] == 4) {
                    effectSlots[effectCounter][6] = width / 4 - 1;
                    effectSlots[effectCounter][7] = height / 4 - 1;
                } else {
                    effectSlots[effectCounter][6] = (width / 2 / 8) - 1;
                    effectSlots[effectCounter][7] = (height / 2 / 8) - 1;
                }
                effectSlots[effectCounter][8] = pendingAction;
                effectIndex = effectCounter;
                // Setting the counter to 10 ends the loop after the first free slot, so one call
                // fills exactly one slot.
                effectCounter = 10;
            }
        }
        return effectIndex;
    }

    public static void clearEffects() {
        if (effectSlots == null) {
            return;
        }
        // Clears only the first six slots. Rows 6 to 9, which addEffect can fill, are left as they
        // are.
        for (int frameCounter = 0; frameCounter < 6; frameCounter++) {
            effectSlots[frameCounter][0] = 0;
        }
    }

    private static void markEffectsFading() {
        if (effectSlots == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            // Only fully open boxes (state 1) are switched to state 3, which closes them. Boxes
            // that are still opening are left alone.
            if (effectSlots[i][0] == 1) {
                effectSlots[i][0] = 3;
            }
        }
    }

    private static void drawEffects(Graphics g) {
        // The clip is reset to the whole screen first, so particle or text drawing cannot leave a
        // smaller clip in place.
        g.setClip(0, 0, 240, 320);
        if (effectSlots == null) {
            return;
        }
        for (int effectCounter = 0; effectCounter < 6; effectCounter++) {
            switch (effectSlots[effectCounter][0]) {
                case 4:
                    animationStep = 0;
                    // effectPasses is set to 3 here, and cases 2 and 3 reuse whatever value it
                    // holds. Each of those loops advances the counters effectPasses times per frame
                    // but draws only on the last pass.
                    effectPasses = 3;
                    if (effectSlots[effectCounter][8] == 0) {
                        for (int a = 0; a < effectPasses; a++) {
                            final int offsetX = effectSlots[effectCounter][6];
                            final int offsetY = effectSlots[effectCounter][7];
                            if (a == effectPasses - 1) {
                                // drawEffectBox draws nothing for style 4, so in this case only
                                // the counters and the phase in [8] change. Phase 0 grows the
                                // padding toward width/4 - 1; phase 1 shrinks it back to 0.
                                drawEffectBox(g, effectSlots[effectCounter][1] + offsetX, effectSlots[effectCounter][2] + offsetY, effectSlots[effectCounter][3] - offsetX * 2, effectSlots[effectCounter][4] - offsetY * 2, effectSlots[effectCounter][0]);
                            }
                            if (effectSlots[effectCounter][6] < ((effectSlots[effectCounter][3] / 4) - 1)) {
                                effectSlots[effectCounter][6]++;
                            }
                            if (effectSlots[effectCounter][7] < ((effectSlots[effectCounter][4] / 4) - 1)) {
                                effectSlots[effectCounter][7]++;
                            }
                            if (effectSlots[effectCounter][6] == ((effectSlots[effectCounter][3] / 4) - 1) && effectSlots[effectCounter][7] == ((effectSlots[effectCounter][4] / 4) - 1)) {
                                effectSlots[effectCounter][8] = 1;
                            }
                        }
                        break;
                    }
                    for (int pos = 0; pos < effectPasses; pos++) {
                        final int offsetX = effectSlots[effectCounter][6];
                        final int offsetY = effectSlots[effectCounter][7];
                        if (pos == effectPasses - 1) {
                            drawEffectBox(g, effectSlots[effectCounter][1] + offsetX, effectSlots[effectCounter][2] + offsetY, effectSlots[effectCounter][3] - offsetX * 2, effectSlots[effectCounter][4] - offsetY * 2, effectSlots[effectCounter][0]);
                        }
                        if (effectSlots[effectCounter][6] > 0) {
                            effectSlots[effectCounter][6]--;
                        }
                        if (effectSlots[effectCounter][7] > 0) {
                            effectSlots[effectCounter][7]--;
                        }
                        if (effectSlots[effectCounter][6] == 0 && effectSlots[effectCounter][7] == 0) {
                            effectSlots[effectCounter][8] = 0;
                        }
                    }
                    break;
                case 2:
                    //starts padded, moves out
                    animationStep = 0;
                    animationDone = false;
                    // The box opens from its centre. With a 160-wide box, [6] starts at 9, so the
                    // padding is 72 px and the drawn width is 16. The padding falls one step of 8
                    // px per pass; at 0 the box is full size and the slot becomes state 1.
                    for (int a = 0; a < effectPasses; a++) {
                        final int offsetX = effectSlots[effectCounter][6] * 8;
                        final int offsetY = effectSlots[effectCounter][7] * 8;
                        if (a == effectPasses - 1) {
                            drawEffectBox(g, effectSlots[effectCounter][1] + offsetX, effectSlots[effectCounter][2] + offsetY, effectSlots[effectCounter][3] - offsetX * 2, effectSlots[effectCounter][4] - offsetY * 2, 0);
                        }
                        if (effectSlots[effectCounter][6] > 0) {
                            effectSlots[effectCounter][6]--;
                        }
                        if (effectSlots[effectCounter][7] > 0) {
                            effectSlots[effectCounter][7]--;
                        }
                        if (effectSlots[effectCounter][6] == 0 && effectSlots[effectCounter][7] == 0) {
                            effectSlots[effectCounter][0] = 1;
                        }
                    }
                    break;
                case 1:
                    // A fully open box is drawn at its stored size. animationStep is shared by all
                    // slots and counts frames; after four frames animationDone lets drawMessageBox
                    // print the text.
                    drawEffectBox(g, effectSlots[effectCounter][1], effectSlots[effectCounter][2], effectSlots[effectCounter][3], effectSlots[effectCounter][4], 0);
                    animationStep++;
                    if (animationStep > 3) {
                        animationDone = true;
                    }
                    break;
                case 3:
                    //moves in, ends padded
                    animationStep = 0;
                    animationDone = false;
                    // This is the reverse of case 2. The padding grows back to width/16 - 1 steps.
                    // When both counters reach their maximum, the slot returns to state 0 and is
                    // free for addEffect.
                    for (int pos = 0; pos < effectPasses; pos++) {
                        final int offsetX = effectSlots[effectCounter][6] * 8;
                        final int offsetY = effectSlots[effectCounter][7] * 8;
                        if (pos == effectPasses - 1) {
                            drawEffectBox(g, effectSlots[effectCounter][1] + offsetX, effectSlots[effectCounter][2] + offsetY, effectSlots[effectCounter][3] - offsetX * 2, effectSlots[effectCounter][4] - offsetY * 2, 0);
                        }
                        if (effectSlots[effectCounter][6] < effectSlots[effectCounter][3] / 2 / 8 - 1) {
                            effectSlots[effectCounter][6]++;
                        }
                        if (effectSlots[effectCounter][7] < effectSlots[effectCounter][4] / 2 / 8 - 1) {
                            effectSlots[effectCounter][7]++;
                        }
                        if (effectSlots[effectCounter][6] == effectSlots[effectCounter][3] / 2 / 8 - 1 && effectSlots[effectCounter][7] == effectSlots[effectCounter][4] / 2 / 8 - 1) {
                            effectSlots[effectCounter][0] = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawEffectBox(Graphics g, int xParam, int yParam, int wParam, int hParam, int styleParam) {
        if (styleParam != 4) {
            // The fill uses DirectGraphics so that an ARGB colour with alpha can be used. Plain
            // Graphics has no alpha.
            final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            int argColor = 1337903564;
            int[] xPoints = {xParam, xParam + wParam, xParam + wParam, xParam};
            int[] yPoints = {yParam, yParam, yParam + hParam, yParam + hParam};
            directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, argColor);
            g.setColor(8947848);
            // Two frame lines are drawn on each side, separate from the fill. The first colour
            // sits 4 px outside the top and left edges and 3 px outside the bottom and right
            // edges; the second colour sits one pixel closer.
            g.drawLine(xParam, yParam - 4, xParam + wParam, yParam - 4);
            g.drawLine(xParam, yParam + hParam + 3, xParam + wParam, yParam + hParam + 3);
            g.drawLine(xParam - 4, yParam, xParam - 4, yParam + hParam);
            g.drawLine(xParam + wParam + 3, yParam, xParam + wParam + 3, yParam + hParam);
            g.setColor(14211288);
            g.drawLine(xParam, yParam - 3, xParam + wParam, yParam - 3);
            g.drawLine(xParam, yParam + hParam + 2, xParam + wParam, yParam + hParam + 2);
            g.drawLine(xParam - 3, yParam, xParam - 3, yParam + hParam);
            g.drawLine(xParam + wParam + 2, yParam, xParam + wParam + 2, yParam + hParam);
        }
    }

    /**
     * Splits text into lines no wider than wrapWidth pixels, and a '|' forces a break. Each
     * character's width is checked against the current line before it is appended, so an
     * overflowing character starts the next line. For example, "ab|c" gives {"ab", "c"}. A
     * trailing part is added only if it is non-empty, and an empty input returns null rather than
     * an empty array.
     */
    public static String[] wrapText(String str, Font f, int wrapWidth) {
        int charWidth, realWidth;
        Vector strVector = new Vector(10, 5);
        charWidth = 0;
        StringBuffer line = new StringBuffer();
        int len = str.length();
        realWidth = 0;
        int i = 0;
        while (true) {
            char c;
            if (i >= len) {
                break;
            }
            c = str.charAt(i);
            if (c == '|') {
                strVector.addElement(line.toString());
                line.delete(0, line.length());
            } else {
                realWidth = f.stringWidth(line.toString());
                charWidth = f.charWidth(c);
                if (realWidth + charWidth > wrapWidth) {
                    // If a single character is wider than wrapWidth on an empty line, an empty
                    // string is emitted first.
                    strVector.addElement(line.toString());
                    line.delete(0, line.length());
                }
                line.append(c);
            }
            i++;
        }
        if (i == len && (line.length() > 0)) {
            strVector.addElement(line.toString());
        }
        len = strVector.size();
        String[] strings = null;
        if (len > 0) {
            strings = new String[len];
            for (i = 0; i < len; i++) {
                strings[i] = (String) strVector.elementAt(i);
            }
        }
        return strings;
    }

    private static void drawOutlinedText(String text, int x, int y, int color, int outline, int anchor) {
        int drawX = x;
        // An x of -1 asks for horizontal centring on the 240 px screen, based on the measured
        // string width.
        if (drawX == -1) {
            drawX = (240 - Tables.font.stringWidth(text)) / 2;
        }

        backBuffer.setFont(Tables.font);
        backBuffer.setClip(0, 0, 240, 320);

        // A negative outline colour skips the four 1-pixel offset copies that form the outline, so
        // only the main text is drawn.
        if (outline >= 0) {
            backBuffer.setColor(outline);
            backBuffer.drawString(text, drawX + 1, y, anchor);
            backBuffer.drawString(text, drawX - 1, y, anchor);
            backBuffer.drawString(text, drawX, y + 1, anchor);
            backBuffer.drawString(text, drawX, y - 1, anchor);
        }

        backBuffer.setColor(color);
        backBuffer.drawString(text, drawX, y, anchor);
    }

    /**
     * Consecutive lines are placed Tables.lineHeight pixels apart, starting at y.
     */
    private static void drawTextLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            drawOutlinedText(lines[i], x, y + Tables.lineHeight * i, color, outline, anchor);
        }
    }

    private static void drawMessageBox(Graphics g) {
        // The text is centred between areaLeft and areaRight, 4 px below areaTop.
        int x = (areaLeft + areaRight) / 2;
        int y = areaTop + 4;
        drawEffects(g);
        // Nothing is printed until an open box has been shown for more than three frames. The box
        // itself is still drawn by drawEffects on every call.
        if (animationDone) {
            drawTextLines(messageLines, x, y, 65280, 0, Graphics.HCENTER | Graphics.TOP);
            // keep the message on screen for 50 frames, then fade the box out
            if (messageTimer == -1) {
                // A messageTimer of -1 means the countdown has not started yet. It is set back to
                // -1 after the box begins to close, ready for the next message.
                messageTimer = 50;
            }
            if (messageTimer > 0) {
                messageTimer--;
                return;
            }
            markEffectsFading();
            pendingAction = -1;
            messageTimer = -1;
            setStateEntry(0, 9);
            return;
        }
    }

    private static void loadQuestVars() {
        try {
            // questvar.bin holds two lists, each starting with a short count. The first list has
            // index/value byte pairs for flagTypes. The second list has index/value pairs for
            // questVarFlags, and each pair is followed by two UTF strings stored at
            // questVarNames[2*index] and [2*index+1].
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/bin/questvar.bin"));
            int size, index;
            byte value;
            size = is.readShort();
            for (int i = 0; i < size; i++) {
                index = is.readByte();
                value = is.readByte();
                // The arrays are not created here, so they must already be allocated large enough.
                // An index out of range throws, and the exception is caught below, which ends
                // loading part way through.
                flagTypes[index] = value;
            }
            size = is.readShort();
            for (int i = 0; i < size; i++) {
                index = is.readByte();
                value = is.readByte();
                questVarFlags[index] = value;
                index = index << 1;
                questVarNames[index] = is.readUTF();
                index++;
                questVarNames[index] = is.readUTF();
            }
            is.close();
        } catch (Exception e) {
            System.out.println(">>ERROR: loadQuestVar()");
            e.printStackTrace();
        }
    }

    public static void bindScripts(Actor actor) {
        // A negative linkIndex means the actor has no script blocks, and its frames are left
        // untouched.
        short index = (short) actor.linkIndex;
        if (index > -1) {
            actor.conditionBlocks = areaConditionBlocks[index];
            actor.actionBlocks = areaActionBlocks[index];
        }
    }

    private static void loadScript(int areaNumber) {
        try {
            // script.bin holds the script section followed by the text section. Each section
            // starts with its own per-area offset table, so both reads must happen in this order
            // on the same stream.
            DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/bin/script.bin"));
            readScriptSection(is, areaNumber);
            readTexts(is, areaNumber);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readScriptSection(DataInputStream is, int areaNumber) throws Exception {
        int[] offsets;
        int areaCount;
        // The table has one more offset than areas. For area k, the method skips offsets[k], reads
        // that area's data, then skips offsets[n] - offsets[k+1] to reach the section's end. For
        // example, with offsets {0,100,250,400} and k = 1, it skips 100, reads 150 and skips 150.
        areaCount = is.readShort();
        offsets = new int[areaCount + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = is.readInt();
        }
        is.skip(offsets[areaNumber]);
        readScriptLevel(is, areaNumber);
        is.skip(offsets[areaCount] - offsets[areaNumber + 1]);
    }

    private static void readScriptLevel(DataInputStream is, int areaNumber) throws Exception {
        short countOfActors = is.readShort();
        // Both arrays are filled locally and assigned to areaConditionBlocks and areaActionBlocks only at the end. An
        // exception part way through therefore leaves the previous area's blocks bound.
        byte[][][] conditionBlocks = new byte[countOfActors][][];
        byte[][][] actionBlocks = new byte[countOfActors][][];
        // The pre-decrement changes only the local copy, so the log shows areaNumber - 1.
        System.out.println("DEBUG >>　\nread level:" + --areaNumber + ", AScript count is " + countOfActors);

        for (int i = 0; i < countOfActors; i++) {
            // readScriptGroup returns its result through the static conditions and actions fields.
            // They are copied out and cleared before the next group is read.
            readScriptGroup(is);
            conditionBlocks[i] = conditions;
            actionBlocks[i] = actions;
            conditions = null;
            actions = null;
        }
        areaConditionBlocks = conditionBlocks;
        areaActionBlocks = actionBlocks;
    }

    private static void readScriptGroup(DataInputStream is) throws Exception {
        short scriptCount = is.readShort();
        conditions = new byte[scriptCount][];
        actions = new byte[scriptCount][];
        System.out.println("DEBUG >>　\ta script: sub script count is " + scriptCount);

        // The file stores all condition blocks of a group before all of its action blocks, so the
        // two loops must run in this order.
        for (int i = 0; i < scriptCount; i++) {
            conditions[i] = readConditions(is);
        }
        for (int i = 0; i < scriptCount; i++) {
            actions[i] = readActions(is);
        }
    }

    private static byte[] readActions(DataInputStream is) throws Exception {
        int dataLength = is.readInt();
        // One extra byte is allocated because byte 0 is the unit count and the length excludes it.
        // The returned array still includes that leading count byte.
        byte[] block = new byte[dataLength + 1];
        is.readFully(block);
        byte unitCount = block[0];
        System.out.println("DEBUG >>　\t\tConduct:  count: " + unitCount);
        System.out.println("DEBUG >>　\t\t\tunits: ");
        String chars = "";
        for (int i = 1; i < dataLength + 1; i++) {
            chars += Integer.toHexString(block[i]) + " ";
        }
        System.out.println("\t\t\t\t" + chars);
        return block;
    }

    private static byte[] readConditions(DataInputStream is) throws Exception {
        int dataLength = is.readInt();
        // Two header bytes precede the units: byte 0 is the script type that runScripts switches
        // on, and byte 1 is the condition count.
        byte[] block = new byte[dataLength + 2];
        is.readFully(block);
        byte scriptType = block[0];
        byte conditionCount = block[1];
        System.out.println("\t\tConditon:  scriptType: " + scriptType + " count: " + conditionCount);
        System.out.println("\t\t\tunits: ");
        String chars = "";
        for (int i = 2; i < dataLength + 2; i++) {
            chars += Integer.toHexString(block[i]) + " ";
        }
        System.out.println("\t\t\t\t" + chars);
        return block;
    }

    private static void readTexts(DataInputStream is, int areaNumber) throws Exception {
        int areaCount = is.readShort();
        int[] offsets = new int[areaCount + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = is.readInt();
        }
        is.skip(offsets[areaNumber]);
        
        // Each text entry is a short count of sign values, then that many shorts, then a UTF
        // string. Entries are kept at matching indexes in dialogSigns and dialogTexts.
        int count = is.readShort();
        dialogTexts = new String[count];
        dialogSigns = new short[count][];
        for (int i = 0; i < count; i++) {
            int signTotal = is.readShort();
            dialogSigns[i] = new short[signTotal];
            for (int j = 0; j < signTotal; j++) {
                dialogSigns[i][j] = is.readShort();
            }
            String str = is.readUTF();
            dialogTexts[i] = str;
            System.out.println("DEBUG >>　read " + (areaNumber - 1) + " text " + i + ": " + str);
        }
        // This skip moves the stream to the end of the text section, using the same offset
        // arithmetic as readScriptSection.
        is.skip(offsets[areaCount] - offsets[areaNumber + 1]);
    }

    public static void runScripts(Actor actor) {
        int i;
        // The scan resumes at nextConditionBlock, so blocks before it are not tested on this call.
        // After a call in which nothing fires, the counter is reset to 0 and the next call starts
        // from the first block.
        for (i = actor.nextConditionBlock; i < actor.conditionBlocks.length; i++) {
            boolean run = true;
            actor.conditionBlock = actor.conditionBlocks[i];
            // Byte 0 of the condition block selects the trigger. Type 0 needs the actor to be near
            // the player. Type 1 also needs key 16384 to be pressed. Type 2 needs the actor's
            // flag, which is consumed here. Type 3 needs the player's flag, which is not cleared.
            // Any other type always passes to the condition check.
            switch (actor.conditionBlock[0]) {
                case 1:
                    if (KeyInput.isPressed(16384)) {
                        if (isNearPlayer(actor)) {
                            System.out.println("DEBUG >>　script precondition:玩家对此对象说话时");
                        } else {
                            run = false;
                        }
                    } else {
                        run = false;
                    }
                    break;
                case 2:
                    if (actor.hasFlag(1075838976)) {
                        actor.clearFlags(1075838976);
                        System.out.println("DEBUG >>　script precondition:战斗胜利");
                    } else {
                        run = false;
                    }
                    break;
                case 3:
                    if (player.hasFlag(1075838976)) {
                        System.out.println("script precondition:当玩家战斗失败时, actorID=" + actor.index);
                    } else {
                        run = false;
                    }
                    break;
                case 0:
                    if (isNearPlayer(actor)) {
                        System.out.println("DEBUG >>　script precondition:主角靠近NPC");
                        break;
                    } else {
                        run = false;
                        break;
                    }
                default:
                    break;
            }
            if (!run) {
                continue;
            }
            actor.conditionCursor = 1;
            if (checkConditions(actor)) {
                // After a block fires, the next call starts at the following block, wrapping
                // around. For example, with three blocks, firing block 2 sets the counter to 0.
                // The actor is marked scriptRunning, and the action block with the same index is
                // started.
                actor.nextConditionBlock = (short) ((i + 1) % actor.conditionBlocks.length);
                actor.scriptRunning = true;
                startScript(actor, actor.actionBlocks[i]);
                return;
            }
        }
        actor.nextConditionBlock = 0;
    }

  /*
   * Runs the game's byte-coded scripts on a Nokia FullCanvas. Conditions are read from an Actor's
   * conditionBlock, with conditionCursor as the read cursor and conditionArgSizes giving the byte width of each
   * argument. Instructions are read from readBuffer: startScript loads a script and switches to
   * screen 13, and executeScript works through opcodes until one asks to wait a frame. Because readPos
   * and scriptExecuted are static, a later call resumes at the next instruction. The two interpreters
   * share static game state: player, counters, flagTable, the camera fields and the current screen.
   */

    /**
     * 依次检查脚本中的条件列表，遇到不满足的条件即停止。
     *
     * <p>条件类型 0-7: 计数器值 / 主角属性 / 系统变量
     * / 对话选择结果 / 物品（未实现） / 按键 / 角色属性 / 角色状态</p>
     *
     * @return 所有条件都满足返回 true
     */
    private static boolean checkConditions(Actor actor) {
        // passed holds the combined result; the loop ends at the first condition that sets it
        // false, so the later conditions are never read.
        boolean passed = true;
        int checked = 0;
        int index = 0;
        int keyCode = 0;
        // The first byte at the cursor is the number of conditions. A count of zero returns true
        // and leaves the cursor just past that byte.
        byte conditionCount = actor.conditionBlock[actor.conditionCursor++];
        while (passed && checked < conditionCount) {
            checked++;
            byte conditionType;
            // Each condition starts with its type byte, which also picks the conditionArgSizes row that
            // readArg uses for that condition's arguments.
            switch (conditionType = actor.conditionBlock[actor.conditionCursor++]) {

                // 条件0：计数器值比较（counters[index] vs 值）
                case 0:
                    index = readArg(actor, conditionType, 0);
                    int op = readArg(actor, conditionType, 1);
                    int operand = readArg(actor, conditionType, 2);
                    passed = compareValues(counters[index], op, operand);
                    break;

                // 条件1：主角属性比较
                case 1:
                    // The test is on the scripted actor's stats array, but the comparison below
                    // reads the player's stats.
                    if (actor.stats == null) {
                        passed = false;
                        break;
                    }
                    index = readArg(actor, conditionType, 0);
                    op = readArg(actor, conditionType, 1);
                    operand = readArg(actor, conditionType, 2);
                    // Stat 12 is compared using only its low 16 bits taken as unsigned, so a
                    // stored -1 compares as 65535.
                    if (index == 12) {
                        passed = compareValues(player.stats[index] & 65535, op, operand);
                    } else {
                        passed = compareValues(player.stats[index], op, operand);
                    }
                    break;

                // 条件2：系统变量值比较（flagTable[index] vs 值）
                case 2:
                    index = readArg(actor, conditionType, 0);
                    op = readArg(actor, conditionType, 1);
                    operand = readArg(actor, conditionType, 2);
                    passed = compareValues(flagTable[index], op, operand);
                    break;

                // 条件3：对话选择结果判断，检查玩家在对话中的选择
                case 3:
                    index = readArg(actor, conditionType, 0);
                    int textIndex;
                    // Integer.parseInt throws NumberFormatException if the text is not a number.
                    // Values outside 1..4 are only logged and still compared.
                    if ((textIndex = Integer.parseInt(dialogTexts[index].trim())) <= 0 || textIndex > 4) {
                        System.out.println("WARNNING >> checkCondition(): 对话中包含 ,textIndex=" + textIndex + " maybe illegal!");
                    }
                    // A match sets answerChoice to -1, so one answer can satisfy only one
                    // condition-3 check.
                    if (passed = answerChoice == textIndex) {
                        answerChoice = -1;
                    }
                    break;

                // 条件4：物品条件（未实现，按数量 0 比较）
                case 4:
                    // All three arguments are read even though they are not used, so the cursor
                    // stays aligned for the next condition. With op 2 (equal) and operand 0, the
                    // check passes.
                    index = readArg(actor, conditionType, 0);
                    op = readArg(actor, conditionType, 1);
                    operand = readArg(actor, conditionType, 2);
                    System.out.println("物品条件,还没有实现！");
                    passed = compareValues(0, op, operand);
                    break;

                // 条件5：按键条件
                case 5:
                    // The first argument is read only to advance the cursor; the second is the
                    // script key code.
                    index = readArg(actor, conditionType, 0);
                    passed = isScriptKeyPressed(keyCode = readArg(actor, conditionType, 1));
                    break;

                // 条件6：角色属性条件（roleID->Actor, statIndex=属性编号, op=比较符, val=比较值）
                // 从角色属性数组中取值与给定值比较
                case 6:
                    int roleId = readArg(actor, conditionType, 0);
                    int statIndex = readArg(actor, conditionType, 1);
                    int statOp = readArg(actor, conditionType, 2);
                    int val = readArg(actor, conditionType, 3);
                    Actor propertyActor;
                    // On a missing actor or a stat index out of range, only a log is written.
                    // passed keeps its earlier value, so the condition counts as passed.
                    if ((propertyActor = findActor(roleId)) == null || propertyActor.stats == null || statIndex >= propertyActor.stats.length) {
                        System.out.println(">>Error: CDN_ConditionRoleProperty invalid parameters!!");
                        break;
                    }
                    passed = compareValues(propertyActor.stats[statIndex], statOp, val);
                    break;

                // 条件7：角色状态条件（按 state 比较属性 30 或 31）
                case 7:
                    roleId = readArg(actor, conditionType, 0);
                    val = readArg(actor, conditionType, 1);
                    int state = readArg(actor, conditionType, 2);
                    Actor stateActor;
                    if ((stateActor = findActor(roleId)) == null) {
                        System.out.println(">>Error: CDN_ConditionRoleState invalid parameters!!");
                        break;
                    }
                    // State 0 compares stat 30; any other state compares stat 31.
                    if (state == 0) {
                        passed = stateActor.stats[30] == val;
                    } else {
                        passed = stateActor.stats[31] == val;
                    }
                    break;

                // An unknown type is logged and leaves passed unchanged, and no argument bytes are
                // skipped for it.
                default:
                    System.out.println("ERRROR >> checkCondition(): invalid conditionID=" + conditionType + "\n\tScript.bin export error!");
            }
        }
        return passed;
    }

    /**
     * 判断脚本指定的按键是否按下。
     *
     * @return 是否检测到了对应按键
     */
    private static boolean isScriptKeyPressed(int keyCode) {
        // Maps script key codes 0-4 to KeyInput bit masks; any other code is false except 99.
        switch (keyCode) {
            case 0:
                return KeyInput.isPressed(16384);
            case 1:
                return KeyInput.isPressed(4);
            case 2:
                return KeyInput.isPressed(8);
            case 3:
                return KeyInput.isPressed(1);
            case 4:
                return KeyInput.isPressed(2);
            // Code 99 always passes, so a script can mark a key condition that needs no key.
            case 99:
                return true;
            default:
                return false;
        }
    }

    /**
     * 从条件参数字节流中读取一个整型参数。
     *
     * @param actor  当前执行脚本的角色实例
     * @param condId 条件类型ID
     * @param pos    参数在类型数组中的位置（0=第1个，1=第2个，...）
     * @return 读取的整数值
     */
    private static int readArg(Actor actor, int condId, int pos) {
        // The width comes from the table row of the condition type and the argument's position.
        // readArg calls must follow the arguments' order in the conditionBlock, because each call reads
        // at the cursor.
        byte argSize = conditionArgSizes[condId][pos];
        int value = DrawUtil.readIntBE(actor.conditionBlock, actor.conditionCursor, argSize);
        // Moving the cursor by the width makes the next call read the next argument. For widths 1,
        // 2 and 2, three calls advance it by 5.
        actor.conditionCursor += argSize;
        return value;
    }

    /**
     * 判断角色是否与玩家足够接近。
     *
     * <p>带标志 {@code 64} 的角色按重叠判断，
     * 其余使用曼哈顿距离 &lt; 12288 判定。</p>
     *
     * @return true 表示足够接近
     */
    private static boolean isNearPlayer(Actor actor) {
        Actor hero = player;
        // Actors with class flag 64 are tested only by overlap with the player, not by distance.
        if (actor.hasClassFlag(64)) {
            return actor.overlapsCurrent(hero);
        }
        // Positions are in 8-bit fixed point (opcode 3 shifts posX right by 8 to get pixels), so
        // 12288 is 48 pixels. Offsets of 20 and 27 pixels add up to 47, which counts as near.
        if (Math.abs(actor.posX - hero.posX)
                + Math.abs(actor.posY - hero.posY) < 12288) {
            return true;
        }
        return false;
    }

    /**
     * 比较两个整数，支持 6 种关系运算符。
     *
     * @param left  左操作数
     * @param op    运算符编号：0=大于 1=大于等于 2=等于 3=小于等于 4=小于 5=不等于
     * @param right 右操作数
     * @return 比较结果
     */
    private static boolean compareValues(int left, int op, int right) {
        // An op code outside 0..5 is always false, so a bad op fails its condition.
        switch (op) {
            case 0:
                if (left > right) {
                    return true;
                }
                return false;

            case 1:
                if (left >= right) {
                    return true;
                }
                return false;

            case 2:
                if (left == right) {
                    return true;
                }
                return false;

            case 3:
                if (left <= right) {
                    return true;
                }
                return false;

            case 4:
                if (left < right) {
                    return true;
                }
                return false;

            case 5:
                if (left != right) {
                    return true;
                }
                return false;

            default:
                return false;
        }
    }

    /** 开始执行一段脚本：初始化执行数据区后切换到脚本执行状态 */
    private static void startScript(Actor actor, byte[] runData) {
        // Record the current screen before switching to the script screen.
        returnScreen = (byte) currentScreen;
        currentRole = actor;
        readBuffer = runData;
        scriptExecuted = 0;
        readPos = 0;
        // The first byte of the script is its instruction count, and readPos then points at the
        // first opcode. A negative byte gives a negative length, so executeScript runs nothing.
        scriptLength = readBuffer[readPos++];
        setScreen(13);
    }

    /**
     * 执行当前脚本数据中的指令，直到脚本结束或某条指令要求暂停。
     *
     * @return false 表示脚本暂停，等待后续帧继续执行
     */
    private static boolean executeScript() {
        int arg1 = 0;
        int arg2 = 0;
        int arg3 = 0;
        // scriptExecuted counts executed instructions. Each opcode reads its arguments before
        // returning, so a call that returns false resumes at the next opcode on a later call.
        while (scriptExecuted < scriptLength) {
            scriptExecuted++;
            byte opcode;
            // readScriptArg is given the opcode and the argument position, the same scheme that
            // readArg uses for conditions.
            switch (opcode = readBuffer[readPos++]) {

                // 指令0：修改角色状态
                case 0:
                    System.out.println("DEBUG >>　runScript():修改角色状态 conductID=" + opcode);
                    int targetId = readScriptArg(opcode, 0);
                    arg1 = readScriptArg(opcode, 1);
                    arg2 = readScriptArg(opcode, 2);
                    arg3 = readScriptArg(opcode, 3);
                    int value = 0;
                    Actor actor;
                    if ((actor = findActor(targetId)) != null) {
                        actor.changeAction(arg1);
                        actor.startAction(arg2);
                    } else {
                        System.out.println(">>Error: CDT_SetRoleStateValueItem invalid parameters!!");
                    }
                    break;

                // 指令1：移动角色，连续的移动指令在同一帧内执行
                case 1:
                    System.out.println("DEBUG >>　runScript():移动角色 conductID=" + opcode);
                    targetId = readScriptArg(opcode, 0);
                    arg1 = readScriptArg(opcode, 1);
                    arg2 = readScriptArg(opcode, 2);
                    arg3 = readScriptArg(opcode, 3);
                    // Converts a tile to the fixed-point centre of the tile. Tile 3 gives
                    // (3*16+8)<<8 = 56<<8 = 14336.
                    arg1 = (arg1 * 16 + 8) << 8;
                    arg2 = (arg2 * 16 + 8) << 8;
                    if ((actor = findActor(targetId)) != null) {
                        actor.teleport(arg1, arg2, arg3, true);
                    }
                    // Peeks at the next opcode without consuming it. Runs of opcode 1 all start in
                    // the same call, and the script waits a frame only after the last one.
                    if (scriptExecuted < scriptLength
                            && readBuffer[readPos] == 1) {
                        break;
                    }
                    return false;

                // 指令2：传送
                case 2:
                    System.out.println("DEBUG >>　runScript():传送指令 conductID=" + opcode);
                    targetId = readScriptArg(opcode, 0);
                    arg1 = readScriptArg(opcode, 1);
                    arg2 = readScriptArg(opcode, 2);
                    arg3 = (short) readScriptArg(opcode, 3);
                    // Here coordinates stay in whole pixels, not fixed point, because setPosition
                    // takes shorts. Tile 2 gives 40.
                    short pixelX = (short) (arg1 * 16 + 8);
                    short pixelY = (short) (arg2 * 16 + 8);
                    // After moving the player, the steps below reset the player's effects,
                    // position the camera, drop the player to the ground and restart the idle
                    // animation, then redraw the map view at the new camera.
                    if (targetId == currentIndex) {
                        player.setPosition(pixelX, pixelY);
                        arg3 = Actor.toDirection(arg3);
                        player.setFacing(arg3);
                        player.updateCameraTarget();
                        updateCamera(false);
                        player.fall();
                        player.returnToStance();
                        player.changeAction(0);
                        player.startAction(SpriteTable.sequences[0][0]);
                        TileMap.updateView(cameraX, cameraY, true);
                    } else {
                        // Another target starts a new scene and pauses the script, so no further
                        // opcodes run in this call.
                        startScene(targetId, pixelX, pixelY,
                                (short) arg3, true);
                        return false;
                    }
                    break;

                // 指令3：增加角色
                case 3:
                    System.out.println("DEBUG >>　runScript():增加角色 conductID=" + opcode);
                    targetId = readScriptArg(opcode, 0);
                    arg1 = readScriptArg(opcode, 1);
                    arg2 = readScriptArg(opcode, 2);
                    arg3 = readScriptArg(opcode, 3);
                    Actor addedActor = obtainActor(targetId);
                    // A class marked 1 in entryTargets is engaged at once and moves to screen 14,
                    // and the script waits.
                    if (addedActor != null && entryTargets[addedActor.classId] == 1) {
                        addedActor.clearFlags(-2147483646);
                        addedActor.forceEngage();
                        setScreen(14);
                        return false;
                    }
                    // Non-negative tiles are converted to pixel centres: tile (2,5) gives (40,88).
                    // A negative coordinate keeps the actor's current spot, converted from fixed
                    // point by shifting right by 8.
                    if (arg1 >= 0 && arg2 >= 0) {
                        arg1 = arg1 * 16 + 8;
                        arg2 = arg2 * 16 + 8;
                    } else if (addedActor != null) {
                        arg1 = addedActor.posX >> 8;
                        arg2 = addedActor.posY >> 8;
                    }
                    if (addedActor != null) {
                        addedActor.addFlags(-2147483640);
                        addedActor.clearFlags(-2147483646);
                        addedActor.setPosition((short) arg1, (short) arg2);
                        addedActor.setFacing(Actor.toDirection(arg3));
                        addedActor.setHomePosition(arg1, arg2);
                        // Only actors with class flag 2 are dropped to the ground after placement.
                        if (addedActor.hasClassFlag(2)) {
                            addedActor.fall();
                        }
                    }
                    break;

                // 指令4：从地图中删除角色
                case 4:
                    System.out.println("DEBUG >>　runScript():删除角色 conductID=" + opcode);
                    Actor removedActor;
                    if ((removedActor = findActor(targetId = readScriptArg(opcode, 0))) != null) {
                        // The role id is the only argument; a role that is not found is skipped
                        // silently.
                        removedActor.startDying();
                    }
                    break;

                // 指令5：修改角色动作，记录动作参数，连续的同类指令在同一帧内执行
                case 5:
                    System.out.println("DEBUG >>　runScript():修改角色动作 conductID=" + opcode);
                    targetId = readScriptArg(opcode, 0);
                    arg1 = readScriptArg(opcode, 1);
                    arg2 = readScriptArg(opcode, 2);
                    arg3 = readScriptArg(opcode, 3);
                    int extraArg = readScriptArg(opcode, 4);
                    Actor loggedActor;
                    if ((loggedActor = findActor(targetId)) != null) {
                        // Each change appends seven elements: the actor, its actionId before the
                        // change, then the script arguments in the order shown, with arg1 written
                        // twice.
                        actionLog.addElement(loggedActor);
                        actionLog.addElement(String.valueOf(loggedActor.actionId));
                        actionLog.addElement(String.valueOf(arg1));
                        actionLog.addElement(String.valueOf(arg3));
                        actionLog.addElement(String.valueOf(arg2));
                        actionLog.addElement(String.valueOf(extraArg));
                        actionLog.addElement(String.valueOf(arg1));
                        // The new action starts at once only when the fifth argument is 0.
                        if (extraArg == 0) {
                            loggedActor.startAction((short) arg1);
                        }
                    } else {
                        // An unknown role skips the chaining check below, so the script goes on in
                        // this call without pausing.
                        break;
                    }
                    // As with opcode 1, consecutive opcode 5 instructions run in one call, and the
                    // script waits a frame after the last.
                    if (scriptExecuted < scriptLength
                            && readBuffer[readPos] == 5) {
                        break;
                    }
                    return false;

                // 指令6：修改角色属性（0=增加，1=置为）
                case 6:
                    System.out.println("DEBUG >>　runScript():角色属性 conductID=" + opcode);
                    arg1 = readScriptArg(opcode, 0);
                    arg2 = readScriptArg(opcode, 1);
                    arg3 = readScriptArg(opcode, 2);
                    int roleId = readScriptArg(opcode, 3);
                    Actor targetActor;
                    // The argument order is stat index, mode, value, then role id last.
                    if ((targetActor = findActor(roleId)) == null || targetActor.stats == null || arg1 >= targetActor.stats.length) {
                        System.out.println(">>Error: CDT_SetRolePropertyValueItem invalid parameters!!!");
                    } else {
                        switch (arg2) {
                            case 0:
                                // Any mode other than 0 or 1 leaves the stat unchanged but still
                                // leads to the clamp check below.
                                targetActor.stats[arg1] += arg3;
                                addFloatText("属性" + arg1 + "增加：" + arg3);
                                break;

                            case 1:
                                targetActor.stats[arg1] = (short) arg3;
                                addFloatText("属性" + arg1 + "被置为：" + arg3);
                                break;
                        }
                        // 修改属性 4 或 6 后重新校正角色属性
                        if (arg1 != 4 && arg1 != 6) {
                            break;
                        }
                        targetActor.clampStats();
                    }
                    break;

                // 指令10：对话
                case 10:
                    System.out.println("DEBUG >>　runScript():对话 conductID=" + opcode);
                    // Saves the dialog parameters, stops the player, clears pending keys, opens
                    // screen 5 and waits, so the dialog runs before the next opcode.
                    dialogId = (short) readScriptArg(opcode, 0);
                    dialogSpeakerId = (short) readScriptArg(opcode, 1);
                    dialogStyle = (short) readScriptArg(opcode, 2);
                    dialogPortrait = (short)(readScriptArg(opcode, 3) - 1) ;
                    dialogTextIndex = (short) readScriptArg(opcode, 4);
                    player.fall();
                    player.returnToStance();
                    player.changeAction(0);
                    player.startAction(SpriteTable.sequences[0][0]);
                    KeyInput.reset();
                    player.update();
                    setScreen(5);
                    return false;

                // 指令11：创建地物
                case 11:
                    System.out.println("DEBUG >>　runScript():创建地物 conductID=" + opcode);
                    arg1 = readScriptArg(opcode, 0);
                    arg2 = readScriptArg(opcode, 1);
                    // Layer 3 is written as layer 2.
                    if ((extraArg = readScriptArg(opcode, 2)) == 3) {
                        extraArg = 2;
                    }
                    int tileValue = readScriptArg(opcode, 3);
                    // 返回 true 时记录该地物变化
                    if (TileMap.setTileValue(extraArg, arg1, arg2, tileValue)) {
                        // Packs the layer, x and y into one int with 2, 10 and 12 bits: layer 2, x=5,
                        // y=7 gives (2<<22)|(5<<12)|7 = 8409095. Each layer of a tile keeps its own
                        // change.
                        storeSnapshot(1, currentIndex, extraArg << 22 | (arg1 & 1023) << 12 | arg2 & 4095, new short[] {(byte) extraArg, (byte) tileValue});
                    }
                    break;

                // 指令12：清除地物，将地图层的瓦片值设为 0
                case 12:
                    arg1 = readScriptArg(opcode, 0);
                    arg2 = readScriptArg(opcode, 1);
                    // Layer 3 again maps to layer 2 before the tile is cleared to 0. The change is
                    // recorded as opcode 11 records it, so it stays after the map is left.
                    if ((extraArg = readScriptArg(opcode, 2)) == 3) {
                        extraArg = 2;
                    }
                    if (TileMap.setTileValue(extraArg, arg1, arg2, 0)) {
                        storeSnapshot(1, currentIndex, extraArg << 22 | (arg1 & 1023) << 12 | arg2 & 4095, new short[] {(byte) extraArg, 0});
                    }
                    break;

                // 指令13：改变角色有效性
                case 13:
                    System.out.println("DEBUG >>　runScript():改变角色有效性 conductID=" + opcode);
                    System.out.println("WARNING >> \tNo implement!");
                    targetId = readScriptArg(opcode, 0);
                    arg1 = readScriptArg(opcode, 1);
                    if ((targetActor = findActor(targetId)) != null) {
                        // A value of 1 clears the flag bits; any other value sets them.
                        if (arg1 == 1) {
                            targetActor.clearFlags(-2147483616);
                        } else {
                            targetActor.addFlags(-2147483616);
                        }
                    }
                    break;

                // 指令14：改变系统状态，停止当前脚本运行
                case 14:
                    System.out.println("DEBUG >>　runScript():改变系统状态 conductID=" + opcode);
                    // The new screen is also stored as returnScreen. Returning true ends this call
                    // like the end of the script, so later instructions do not run.
                    arg1 = (byte) readScriptArg(opcode, 0);
                    returnScreen = (byte) arg1;
                    setScreen(arg1);
                    return true;

                // 指令15：任务状态值
                case 15:
                    System.out.println("DEBUG >>　runScript():任务状态值 conductID=" + opcode);
                    targetId = readScriptArg(opcode, 0);
                    arg1 = readScriptArg(opcode, 1);
                    // The arguments are id, mode and value; mode 0 is passed as true.
                    setCounterValue(targetId, (byte) readScriptArg(opcode, 2), arg1 == 0);
                    break;

                // 指令16：系统变量（0=增加，1=置为，其他=随机值）
                case 16:
                    System.out.println("DEBUG >>　runScript():系统变量 conductID=" + opcode);
                    arg2 = readScriptArg(opcode, 0);
                    arg3 = readScriptArg(opcode, 1);
                    value = readScriptArg(opcode, 2);
                    switch (arg2) {
                        // Variable 43 is not written; it switches to screen 24 and pauses the
                        // script.
                        case 43:
                            setScreen(24);
                            return false;
                    }
                    if (arg3 == 0) {
                        // The compound add narrows to short, so 32767 + 1 wraps to -32768.
                        flagTable[arg2] += value;    
                    } else if (arg3 == 1) {
                        flagTable[arg2] = (short) value;
                    } else {
                        // Any mode other than 0 or 1 stores a random value from
                        // DrawUtil.randomInt(0, value).
                        flagTable[arg2] = (short) DrawUtil.randomInt(0, value);
                    }
                    break;

                // 指令20：设置标志
                case 20:
                    arg1 = readScriptArg(opcode, 0);
                    arg2 = readScriptArg(opcode, 1);
                    System.out.println(">>设置标志：roleID=" + arg1 + ", faceID=" + arg2);
                    if ((actor = findActor(arg1)) != null) {
                        actor.setGroup(arg2);
                    }
                    break;

                // 指令21：角色重生
                case 21:
                    arg1 = readScriptArg(opcode, 0);
                    arg2 = readScriptArg(opcode, 1);
                    arg3 = readScriptArg(opcode, 2);
                    System.out.println(">>角色重生：roleID=" + arg1 + ", count=" + arg2 + ", span=" + arg3);
                    if ((actor = findActor(arg1)) != null) {
                        actor.reset();
                    }
                    break;

                // 指令22：屏幕控制
                case 22:
                    arg1 = readScriptArg(opcode, 0);
                    arg2 = readScriptArg(opcode, 1);
                    System.out.println(">>屏幕控制：type=" + arg1 + ", value=" + arg2);
                    // Types 0 and 1 scroll horizontally or vertically, 2 and 3 map script values
                    // to wipe and fade modes, and 4 and 5 start alpha fades with the value as the
                    // third argument. Values not listed do nothing.
                    switch (arg1) {
                        case 0:
                            setScroll(arg2, 0);
                            break;

                        case 1:
                            setScroll(0, arg2);
                            break;

                        case 2:
                            switch (arg2) {
                                case 0:
                                    setLetterbox(4);
                                    break;

                                case 1:
                                    setLetterbox(5);
                                    break;

                                case 2:
                                    setLetterbox(0);
                                    break;

                                case 3:
                                    setLetterbox(2);
                                    break;

                                case 4:
                                    setLetterbox(1);
                                    break;
                            }

                            break;

                        case 3:
                            switch (arg2) {
                                case 0:
                                    startWipe((byte) 0);
                                    break;

                                case 1:
                                    startWipe((byte) 1);
                                    break;
                            }

                            break;

                        case 4:
                            startAlphaFade((byte) 1, 0, arg2);
                            break;

                        case 5:
                            startAlphaFade((byte) 0, 0, arg2);
                    }

                    break;

                // 指令23：屏幕移至某点
                case 23:
                    arg1 = readScriptArg(opcode, 0);
                    arg2 = readScriptArg(opcode, 1);
                    arg3 = readScriptArg(opcode, 2);
                    System.out.println(">>屏幕移至某点：x=" + arg1 + ", y=" + arg2 + ", sp=" + arg3);
                    // The target and speed are stored in 8-bit fixed point: tile (1,2) gives
                    // (24<<8, 40<<8) = (6144, 10240).
                    camSpeed = arg3 << 8;
                    panTargetX = ((arg1 * 16 + 8)) << 8;
                    panTargetY = ((arg2 * 16 + 8)) << 8;
                    setScreen(15);
                    // The player is stopped and pending keys are cleared so nothing moves while
                    // the camera pans on screen 15.
                    player.fall();
                    player.returnToStance();
                    player.changeAction(0);
                    player.startAction(SpriteTable.sequences[0][0]);
                    KeyInput.reset();
                    player.update();
                    return false;

                // 指令24：镜头跟随对象
                case 24:
                    arg1 = readScriptArg(opcode, 0);
                    System.out.println(">>跟随对象：roleID=" + arg1);
                    (targetActor = findActor(arg1)).fallbackFlags = 1548;
                    targetActor.updateCameraTarget();
                    // Following the player is stored as a null mainActor.
                    if (targetActor == player) {
                        mainActor = null;
                    } else {
                        mainActor = targetActor;
                    }
                    updateCamera(false);
                    TileMap.updateView(cameraX, cameraY, true);
                    break;

                // 指令25：镜头移至角色
                case 25:
                    arg1 = readScriptArg(opcode, 0);
                    arg2 = readScriptArg(opcode, 1);
                    System.out.println(">>镜头移至角色：roleID=" + arg1 + ", sp=" + arg2);
                    // Actor positions are already in fixed point, so no tile conversion is needed.
                    // The speed is stored in fixed point as for opcode 23.
                    camSpeed = arg2 << 8;
                    panTargetX = (targetActor = findActor(arg1)).posX;
                    panTargetY = targetActor.posY;
                    setScreen(15);
                    return false;

                // 指令26：执行延时，暂停时间按 70 换算为延时计数
                case 26:
                    arg1 = readScriptArg(opcode, 0);
                    System.out.println(">>执行延时：pauseTime=" + arg1);
                    // Integer division by 70: 1000 gives 14 ticks, and anything under 70 gives 0.
                    // The script still waits.
                    delayTicks = arg1 / 70;
                    return false;

                // 指令27：加载预定义按键表
                case 27:
                    // A negative index skips loading the key table and the screen change, but the
                    // script still waits.
                    if ((extraArg = readScriptArg(opcode, 0)) >= 0) {
                        KeyInput.loadCommands(keyTable[extraArg]);
                        setScreen(4);
                    }
                    return false;

                // An unknown opcode is logged, and none of its argument bytes are skipped.
                default:
                    System.out.println("DEBUG >>　runScript(): no match the conduct!");
            }

        }
        // Reached only when every instruction has run, meaning the script is finished.
        return true;
    }

  /*
   * Runs the in-game dialog box, scene changes and saved progress. loadDialog prepares the text,
   * sign table and layout for the current dialog, updateDialogInput handles keys each frame,
   * paintCurrentScene draws the world and the box, and clearDialog drops the references again. Text
   * is laid out one character at a time from sign triples that mark line breaks, colour and font
   * changes, and scrollStart and textEnd are shared between drawing and input for paging. Leaving a
   * scene writes the active actors' state into per-actor data and into a hashtable of snapshots
   * keyed by type, map and id, which restoreSnapshots applies back for a map. Progress is read from
   * record stores: a small record holds the level count and slot, and a larger one is read field by
   * field into the hero, flags, items and menu counters.
   */

    /**
     * Needs dialogId, dialogSpeakerId, dialogTextIndex, currentRole and player set beforehand. Both
     * actors are put back to action 0, except that currentRole is left alone while its moveMode is
     * 100. The layout is then chosen by dialog kind.
     */
    private static void loadDialog()
    {
        dialogActor = findActor(dialogSpeakerId);
        currentText = dialogTexts[dialogTextIndex];
        signData = dialogSigns[dialogTextIndex];
        // Signs are stored as triples, so the count is length / 3; for example, 9 shorts give 3
        // signs.
        signCount = signData.length / 3;
        if (currentRole.moveMode != 100) {
            currentRole.changeAction(0);
        }
        player.changeAction(0);
        textColor = 0xffffff;
        scrollStart = 0;
        textEnd = currentText.length();
        switch (dialogId) {
        case 0:
        case 1:
            if (dialogStyle == 0) {
                // Kinds 0 and 1 only choose layout set 0 or 1 by dialogStyle and skip the option
                // setup below.
                dialogLayout = MenuScreen.getLayoutRects(0);
            } else {
                dialogLayout = MenuScreen.getLayoutRects(1);
            }
            return;

        case 2:
            // every line-break sign (0 or 6) starts a new answer option
            answerChoice = 1;
            optionCount = 1;
            for (int i = 0; i < signCount; i++) {
                if (signData[1 + i * 3] == 0 || signData[1 + i * 3] == 6) {
                    optionCount++;
                }
            }

            // One extra slot is kept so that option n spans optionStarts[n] to optionStarts[n+1],
            // with the text length as the last bound. optionStarts[0] stays 0, so the text before
            // the first break is option 0.
            optionStarts = new int[optionCount + 1];
            optionStarts[optionCount] = currentText.length();
            int nextOption = 1;
            for (int j = 0; j < signCount; j++) {
                if (signData[1 + j * 3] == 0 || signData[1 + j * 3] == 6) {
                    optionStarts[nextOption++] = signData[0 + j * 3];
                }
            }

            // When the first sign has type 6, row 0 is painted as well; otherwise painting starts
            // at row 1.
            firstOptionZero = signData[1] == 6;
            int[][] baseLayout = MenuScreen.getLayoutRects(2);
            // The rows are copied into new width-5 arrays so that the top adjustment below writes
            // only to this copy.
            dialogLayout = new int[baseLayout.length][5];
            for (int k = 0; k < baseLayout.length; k++) {
                System.arraycopy(baseLayout[k], 0, dialogLayout[k], 0, baseLayout[k].length);
            }

            if (optionCount > 2) {
                // Raises the box top by one line for each painted row beyond three. Example:
                // optionCount 5 with firstOptionZero false gives 4 rows, so the top moves up by 1
                // lineHeight. With firstOptionZero true it gives 5 rows and a shift of 2
                // lineHeights.
                dialogLayout[0][2] = baseLayout[0][2] - Tables.lineHeight * ((optionCount - (firstOptionZero ? 0 : 1)) - 3);
                return;
            }
            break;

        case 3:
            dialogLayout = MenuScreen.getLayoutRects(3);
            textColor = 0x75f2dc;
            break;

        default:
            break;
        }
    }

    /**
     * updateDialogInput and paintCurrentScene read these fields, so loadDialog must run again
     * before either is used.
     */
    private static void clearDialog()
    {
        if (dialogActor != null) {
            dialogActor = null;
        }
        currentText = null;
        signCount = 0;
        signData = null;
        dialogLayout = null;
        optionStarts = null;
    }

    private static void updateDialogInput()
    {
        switch (dialogId) {
        case 0:
        default:
            break;

        case 1:
            // confirms on its own after 18 frames without the key held
            if (KeyInput.isPressed(16384)) {
                idleTicks = 0;
            } else {
                idleTicks++;
                // 0x12 is 18. The bit it sets, 0x4000, is the same value as the 16384 mask tested
                // at the end of this method.
                if (idleTicks > 0x12) {
                    idleTicks = 0;
                    KeyInput.deviceKeys |= 0x4000;
                }
            }
            break;

        case 2:
            // Key 2 moves down, wrapping from the last option back to 1, and key 1 moves up,
            // wrapping to optionCount - 1. Option 0 is never selected: with optionCount 4 the
            // choice cycles through 1, 2 and 3.
            if (KeyInput.isPressed(2)) {
                answerChoice++;
                if (answerChoice >= optionCount) {
                    answerChoice = 1;
                }
                KeyInput.reset();
            } else if (KeyInput.isPressed(1)) {
                answerChoice--;
                if (answerChoice <= 0) {
                    answerChoice = optionCount - 1;
                }
                KeyInput.reset();
            }
            break;

        case 3:
            break;
        }
        // If the whole text has been shown, the confirm key moves to screen 13. Otherwise the next
        // page starts where the last draw stopped, and textEnd goes back to the full length so
        // drawDialogText can find the new cut. The colour carries over from lastColor.
        if (KeyInput.isPressed(16384)) {
            if (textEnd == currentText.length()) {
                GameState.setScreen(13);
            } else {
				scrollStart = textEnd;
				textEnd = currentText.length();
				textColor = lastColor;
            }
            KeyInput.reset();
        }
    }

    /**
     * Walks the actor list from activeHead. The next index passes through the shared walkNext field,
     * so the walk goes on from whatever walkNext holds after stepAnimation returns, and a negative
     * index ends it.
     */
    private static void updateActors()
    {
        for (int i = activeHead; i >= 0; i = walkNext) {
            GameState.walkNext = nextLinks[i];
            actorPool[i].stepAnimation();
        }
    }
    
    private static void paintCurrentScene(Graphics g)
    {
        drawWorld(g);
        switch (dialogId) {
        case 2:
            MenuScreen.drawState(g, 2);
            // Layout row fields: [1] is x, [2] is y and [3] is width.
            int[] rect = dialogLayout[0];
            int x = rect[1];
            int y = rect[2];
            int width = rect[3];
            for (int option = firstOptionZero ? 0 : 1; option < optionCount; option++) {
                if (answerChoice == option) {
                    g.setColor(0xff0000);
                    g.fillRect(x, y, width, Tables.lineHeight);
                    g.setColor(0xff00ffff);
                } else {
                    g.setColor(textColor);
                }
                String optionText = currentText.substring(optionStarts[option], optionStarts[option + 1]);
                // Only the highlighted option scrolls when it is too wide. Every other option is
                // clipped to its row, and the clip is then reset to the full 240x320 screen.
                if (answerChoice == option && Tables.font.stringWidth(optionText) >= width) {
                    DrawUtil.drawScrollingText(g, optionText, x, y, width, Tables.lineHeight);
                } else {
                    g.setClip(x, y, width, Tables.lineHeight);
                    g.drawString(optionText, x, y, 20);
                    g.setClip(0, 0, 240, 320);
                }
                y += Tables.lineHeight;
            }

            break;

        case 3:
            MenuScreen.drawState(g, 3);
            // Draws at most two lines with no highlighted row, because choiceState is -1.
            drawDialogText(g, 2, -1, dialogLayout[0]);
            break;

        case 0:
            if (dialogStyle == 0) {
                MenuScreen.drawState(g, 0);
                // The frame is centred in layout row 1 at x + width/2 and y + height/2; for
                // example, x 10 and width 20 give 20.
                drawPublicFrame(g, dialogPortrait, dialogLayout[1][1] + (dialogLayout[1][3] >> 1), dialogLayout[1][2] + (dialogLayout[1][4] >> 1));
                drawDialogText(g, 2, -1, dialogLayout[0]);
            } else {
                MenuScreen.drawState(g, 1);
                drawPublicFrame(g, dialogPortrait, dialogLayout[1][1] + (dialogLayout[1][3] >> 1), dialogLayout[1][2] + (dialogLayout[1][4] >> 1));
                drawDialogText(g, 2, -1, dialogLayout[0]);
            }
            break;

        case 1:
            if (dialogStyle == 0) {
                MenuScreen.drawState(g, 0);
                drawPublicFrame(g, dialogPortrait, dialogLayout[1][1] + (dialogLayout[1][3] >> 1), dialogLayout[1][2] + (dialogLayout[1][4] >> 1));
                drawDialogText(g, 2, -1, dialogLayout[0]);
            } else {
                MenuScreen.drawState(g, 1);
                drawPublicFrame(g, dialogPortrait, dialogLayout[1][1] + (dialogLayout[1][3] >> 1), dialogLayout[1][2] + (dialogLayout[1][4] >> 1));
                drawDialogText(g, 2, -1, dialogLayout[0]);
            }
            break;
        }
    }

    /**
     * Does nothing for index -1 or when the template is not loaded. publicFrames is allocated on
     * first use with one pair of shorts per animation. advanceFrame updates the pair, and element
     * 0 is the frame passed to drawFrame.
     */
    public static void drawPublicFrame(Graphics g, int animIdx, int x, int y)
	{
		if (animIdx == -1)
			return;
		if ((GameState.animIndex < 0) || (GameState.animIndex > GameState.animCount))
		{
			System.out.println(">>drawPublicFrame(): \"PUBLIC\" animation wasn't loaded!");
			return;
		}
		if (SpriteData.templates[GameState.animIndex] == null)
		{
			System.out.println(">>drawPublicFrame(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
			return;
		}
		SpriteData template = SpriteData.templates[GameState.animIndex];
		if (publicFrames == null)
			publicFrames = new short[template.animCount][2];
		template.advanceFrame((short)animIdx, publicFrames[animIdx]);
		template.drawFrame(g, animIdx, publicFrames[animIdx][0], x, y, false);
	}

    /**
     * Draws from scrollStart up to textEnd, wrapping at pos[1] + pos[3]. When a character would
     * open row maxLines, textEnd is set to that character and the loop ends, so the next page
     * starts there. For example, with maxLines 2 and a third row starting at character 40, textEnd
     * becomes 40.
     */
    private static void drawDialogText(Graphics g, int maxLines, int choiceState, int[] pos)
    {
        int x = pos[1];
        int y = pos[2] + 3;
        int row = 0;
        // A positive choiceState fills a red bar behind that row.
        if (choiceState > 0) {
            g.setColor(0xff0000);
            g.fillRect(x, y + choiceState * Tables.lineHeight, pos[3], Tables.lineHeight);
        }
        g.setColor(textColor);
        for (int i = scrollStart; i < textEnd; i++) {
            boolean newLine = false;
            int j = 0;
            // sign entries are triples: text position, sign type, argument
            for (int k = 0; k < signCount; k++) {
                // Stops at the first sign whose position matches i, so only one sign takes effect
                // per character.
                if (i != signData[0 + j]) {
                    j += 3;
                    continue;
                }
                switch (signData[1 + j]) {
                case 0:
                    newLine = true;
                    break;

                case 1:
                    short color;
                    if ((color = signData[2 + j]) == -1) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(colors[color]);
                    }
                    break;

                case 2:
                    short newFont;
                    if ((newFont = signData[2 + j]) == -1) {
                        g.setFont(Tables.font);
                    } else {
                        int lastHeight = g.getFont().getHeight();
                        g.setFont(fontTable[newFont]);
                        // Moves y up by half the height gained, which keeps a taller font roughly
                        // centred; going from height 12 to 16 raises y by 2. The shift persists
                        // for the rest of the text.
                        y -= g.getFont().getHeight() - lastHeight >> 1;
                    }
                    break;

                case 4:
                case 5:
                case 6:
                    break;

                default:
                    System.out.println((new StringBuffer("matchDialogSign():no match the dialog text sign = ")).append(signData[1 + j]).toString());
                    break;
                }
                break;
            }

            char ch = currentText.charAt(i);
            // A break sign or a character that would cross the right edge starts a new row.
            if (newLine || x + g.getFont().charWidth(ch) > pos[1] + pos[3]) {
                row++;
                x = pos[1];
                y += Tables.lineHeight;
                if (row >= maxLines) {
                    textEnd = i;
                    continue;
                }
            }
            g.drawChar(ch, x, y, 20);
            x += g.getFont().charWidth(ch);
            // Drawing the last character marks the whole text as shown, so the next confirm closes
            // the dialog.
            if (i == currentText.length() - 1) {
                textEnd = currentText.length();
            }
        }

        // The colour in force at the cut is saved so the next page starts with it.
        lastColor = g.getColor();
    }

    /**
     * Returns null for a negative id. Otherwise it looks in the slot table first and falls back to
     * obtainActor, logging in either fallback case.
     */
    private static Actor findActor(int actorId)
    {
        if (actorId < 0) {
            return null;
        }

        Actor actor = null;
        if (actorSlot[actorId] != -1) {
            actor = actorPool[actorSlot[actorId]];
        }
        if (actor == null) {
            actor = GameState.obtainActor(actorId);
            System.out.println((new StringBuffer(">>\u8ddf\u968f\u5bf9\u8c61\u4e0d\u5728\u6fc0\u6d3b\u533a\u57df\u9700\u8981\u5f3a\u5236\u6fc0\u6d3b\uff1aroleID=")).append(actorId).toString());
        }
        if (actor == null) {
            System.out.println((new StringBuffer("runScript()->getObject(): \u89d2\u8272\u6ca1\u6709\u521b\u5efa,\u8bf7\u68c0\u6d4b\u662f\u5426actived\uff01actorID=")).append(actorId).toString());
        }
        return actor;
    }

    /**
     * The field width comes from opcodeArgSizes, and readPos advances by that many bytes so
     * consecutive calls read consecutive fields.
     */
    private static int readScriptArg(int opcode, int argPos)
    {
        byte dataSize = opcodeArgSizes[opcode][argPos];
        int value = DrawUtil.readIntBE(readBuffer, readPos, dataSize);
        readPos += dataSize;
        return value;
    }

    /**
     * Shows a message in the first free floatTexts slot; drawOverlay lets it rise over the player on
     * screen 4. With every slot taken the message is dropped.
     */
    private static void addFloatText(String text)
    {
        for (int i = 0; i < floatTexts.length; i++) {
            if (floatTexts[i] == null) {
                floatTexts[i] = text;
                return;
            }
        }
    }

    /**
     * Clears every flag and the first 50 counters, then enters the state with startMode 0.
     * enterSceneAlt clears only the first 100 flags and uses startMode 1.
     */
    private static void enterSceneNormal(int levelIndex)
    {
        for (int i = 0; i < flagTable.length; i++) {
            flagTable[i] = 0;
        }

        for (int j = 0; j < 50; j++) {
            counters[j] = 0;
        }

        startMode = 0;

        changeLevel(levelIndex);
    }

    private static void enterSceneAlt(int levelIndex)
    {
        for (int i = 0; i < 100; i++) {
            flagTable[i] = 0;
        }

        for (int j = 0; j < 50; j++) {
            counters[j] = 0;
        }

        startMode = 1;

        changeLevel(levelIndex);
    }

    /**
     * The target values are kept in the pending fields for later use. Actor state is saved before
     * the state change, which uses startMode 2.
     */
    private static void startScene(int levelIndex, int spawnX, int spawnY, int direction, boolean resumeScript)
    {
        GameState.pendingX = spawnX;
        GameState.pendingY = spawnY;
        GameState.pendingFacing = direction;
        GameState.pendingResumeScript = resumeScript;

        // Base fields are written first because saveActorBlobs reads actor data back through
        // readData, and those slots may be among them.
        saveActorStates();

        saveActorBlobs(currentIndex);

        startMode = 2;

        changeLevel(levelIndex);
    }

    private static final void saveActorStates()
    {
        for (int idx = activeHead; idx >= 0; idx = nextLinks[idx]) {
            Actor actor = actorPool[idx];
            // Only actors that pass hasFlag with this mask are saved.
            if ((actor == null) || (!actor.hasFlag(-2147483628))) {
                continue;
            }

            Actor.writeData(actor.index, (short) 2, actor.stateFlags);
            // Positions carry 8 fraction bits, so only whole units are stored; 0x1280 is stored as
            // 18. Restoring shifts left by 8, so the fraction becomes 0.
            Actor.writeData(actor.index, (short) 8, actor.posX >> 8);
            Actor.writeData(actor.index, (short) 9, actor.posY >> 8);
            Actor.writeData(actor.index, (short) 7, actor.actionId);
            Actor.writeData(actor.index, (short) 3, actor.moveMode);
        }
    }

    private static final void saveActorBlobs(int mapIdx)
    {
        for (int idx = activeHead; idx >= 0; idx = nextLinks[idx]) {
            Actor actor = actorPool[idx];
            if ((actor == null) || (!actor.hasFlag(-2147483628))) {
                continue;
            }

            // getFrames yields two index lists: [0] names data slots read through readData, and
            // [1] names stats entries. The values are concatenated in that order, and
            // restoreSnapshots reads them back in the same order.
            byte[][] saveInfo = actor.getFrames();
            if (saveInfo == null) {
                continue;
            }
            if (saveInfo.length != 2) {
                System.out.println((new StringBuffer("ERROR: ")).append(actor).append(", \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4").toString());
                continue;
            }
            int byteSize = saveInfo[0] == null ? 0 : saveInfo[0].length;
            int statsSize = saveInfo[1] == null ? 0 : saveInfo[1].length;

            short[] values = new short[byteSize + statsSize];
            int valuePos = 0;

            if (saveInfo[0] != null) {
                for (int i = 0; i < byteSize; i++) {
                    values[valuePos++] = actor.readData(saveInfo[0][i]);
                }
            }

            if (saveInfo[1] != null) {
                for (int i = 0; i < statsSize; i++) {
                    values[valuePos++] = actor.stats[saveInfo[1][i]];
                }
            }

            storeSnapshot(0, mapIdx, actor.index, values);
        }

        // A persistent actor that was killed has left the active list (destroy deactivates it), but
        // its record keeps the dead flags; it is stored from the record, in the order of the actors'
        // save-info, so that it stays dead when the map is entered again.
        for (int n = 0; n < actorCount; n++) {
            if (actorSlot[n] < 0 && (Actor.readDataAt(2, n) & 0x94) == 0x94) {
                short[] values = new short[Actor.categoryIds.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Actor.readDataAt(Actor.categoryIds[i], n);
                }
                storeSnapshot(0, mapIdx, n, values);
            }
        }
    }

    // key layout: 2 bits type, 6 bits map index, 24 bits id
    private static final int packSnapshotKey(int type, int mapIdx, int id)
    {
        // Example: type 1, map 3 and id 0x102 give 0x43000102. Types 2 and 3 make the int
        // negative, and it is still stored as signed decimal text.
        return (type & 3) << 30 | (mapIdx & 0x3f) << 24 | id & 0xffffff;
    }

    private static final void storeSnapshot(int type, int mapIdx, int id, short[] values)
    {
        snapshotKeys.put(String.valueOf(packSnapshotKey(type, mapIdx, id)), values);
    }

    private static final void restoreSnapshots(int mapIdx)
    {
        for (Enumeration keys = snapshotKeys.keys(); keys.hasMoreElements();) {
            String keyStr = (String) keys.nextElement();
            // The key is parsed back from its decimal string, and the mask on each shift removes
            // sign extension.
            int key = Integer.parseInt(keyStr);
            if (mapIdx != (key >> 24 & 0x3f)) {
                continue;
            }
            int type = key >> 30 & 3;
            int id = key & 0xffffff;
            short[] values = (short[]) snapshotKeys.get(keyStr);

            switch (type) {
            case 0:
                if (actorSlot[id] < 0) {
                    continue;
                }
                Actor actor = actorPool[actorSlot[id]];
                if ((actor == null) || (!actor.hasFlag(-2147483628))) {
                    continue;
                }

                // Values are consumed in the same order saveActorBlobs wrote them: data slots
                // first, then stats.
                byte[][] saveIndices = actor.getFrames();
                if (saveIndices == null) {
                    continue;
                }

                int idx = 0;
                if (saveIndices[0] != null) {
                    int length = saveIndices[0].length;
                    for (int arrayIdx = 0; arrayIdx < length; arrayIdx++) {
                        short value = values[idx++];
                        Actor.writeData(actor.index, saveIndices[0][arrayIdx], value);
                        if (saveIndices[0][arrayIdx] == 2) {
                            actor.stateFlags = value;
                        } else if (saveIndices[0][arrayIdx] == 8) {
                            // Restored positions are scaled back up to the 8-fraction-bit form.
                            actor.posX = value << 8;
                        } else if (saveIndices[0][arrayIdx] == 9) {
                            actor.posY = value << 8;
                        } else if (saveIndices[0][arrayIdx] == 7) {
                            actor.actionId = value;
                            actor.startAction(actor.actionId);
                        } else if (saveIndices[0][arrayIdx] == 3) {
                            actor.moveMode = value;
                            actor.changeAction(actor.moveMode);
                        }
                    }

                }
                // Stats are restored only when the actor fails this second flag mask and a stats
                // list exists.
                if (actor.hasFlag(-2147483520) || (saveIndices[1] == null)) {
                    continue;
                }

                int length = saveIndices[1].length;
                for (int arrayIdx = 0; arrayIdx < length; arrayIdx++) {
                    actor.stats[saveIndices[1][arrayIdx]] = values[idx++];
                }

                break;
            case 1:
                // In a type 1 snapshot the id packs the layer (2 bits), x (10 bits) and y (12 bits);
                // 0x805003 gives x 5 and y 3. They are passed along with values[0] (the layer) and
                // values[1].
                TileMap.setTileValue(values[0], id >> 12 & 0x3ff, id & 0xfff, values[1]);
                break;
            default:
                continue;
            }
        }

    }

    /**
     * A value of 1 also records currentIndex << 10 | role index; for example, index 2 and role 7
     * give 2055. With increment set the value is added to the counter, otherwise the counter is
     * overwritten.
     */
    private static void setCounterValue(int flagIdx, byte value, boolean increment)
    {
        if (1 == value) {
            spawnInfo[flagIdx] = (short) (GameState.currentIndex << 10 | currentRole.index);
        }
        if (increment) {
            counters[flagIdx] += value;
            return;
        } else {
            counters[flagIdx] = value;
        }
    }

    /**
     * When loading, levelCount is reset to 1 and saveSlot to 0 first, so these defaults remain if
     * no record exists. Only the first record of store "r" is used. It holds 4 bytes, of which
     * bytes 2 and 3 stay 0. Exceptions are swallowed and the store is closed afterwards.
     */
    private static void syncRecordStore(boolean save)
    {
        RecordStore store = null;

        if (!save) {
            levelCount = 1;
            saveSlot = 0;
        }

        try {
            store = RecordStore.openRecordStore("r", true);
            RecordEnumeration enumeration;
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[4];
                data[0] = (byte) levelCount;
                data[1] = (byte) saveSlot;
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, 4);
                } else {
                    store.addRecord(data, 0, 4);
                }
            } else {
                if (enumeration.hasNextElement()) {
                    byte[] data = store.getRecord(enumeration.nextRecordId());
                    // The bytes are signed, so stored values above 127 come back negative.
                    levelCount = data[0];
                    saveSlot = data[1];
                }
            }
            enumeration.destroy();
        } catch (Exception ex) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex2) {
        }
    }

    private static void saveSlotState()
    {
        syncRecordStore(true);
    }

    /**
     * Record 1 is read in a fixed order that has to match the order it was written. False is
     * returned only when the store is empty. A failure while reading prints the stack trace and
     * still returns true.
     */
    private static boolean loadGame()
    {
        RecordStore store = null;

        try {
            if ((store = RecordStore.openRecordStore("chibiRms2", true)) == null || store.getNumRecords() == 0) {
                if (store != null) {
                    store.closeRecordStore();
                }
                return false;
            }
        } catch (RecordStoreFullException ex2) {
            ex2.printStackTrace();
        } catch (RecordStoreNotFoundException ex1) {
            ex1.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        DataInputStream stream;
        try {
            byte[] data = store.getRecord(1);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            stream = new DataInputStream(inputStream);
            for (int i = 0; i < player.stats.length; i++) {
                player.stats[i] = stream.readShort();
            }

            for (int idx = 0; idx < flagTable.length; idx++) {
                // Only flags whose flagTypes entry is 1 are stored in the record.
                if (flagTypes[idx] == 1) {
                    flagTable[idx] = stream.readShort();
                }
            }

            // Each item list is a count followed, per item, by a string that is read and discarded
            // and a short array. The item is keyed by its values[3]. The hero's lists are emptied
            // first, so items got after the save do not stay.
            player.equipItems.clear();
            player.bagItems.clear();
            int num = stream.readInt();
            for (int i = 0; i < num; i++) {
                stream.readUTF();
                ItemData itemData = new ItemData();
                itemData.values = readShortArray(stream);
                player.equipItems.put(String.valueOf(itemData.values[3]), itemData);
            }

            num = stream.readInt();
            for (int i = 0; i < num; i++) {
                stream.readUTF();
                ItemData itemData = new ItemData();
                itemData.values = readShortArray(stream);
                player.bagItems.put(String.valueOf(itemData.values[3]), itemData);
            }

            count = stream.readInt();
            doubleExp = stream.readBoolean();
            level = stream.readInt();
            // The loaded level and position are copied into the backup fields.
            backupLevel = level;
            player.posX = stream.readInt();
            backupX = player.posX;
            player.posY = stream.readInt();
            backupY = player.posY;
            MenuScreen.redSwordUses = stream.readInt();
            MenuScreen.flySwordUses = stream.readInt();
            // The two sword arrays are stored interleaved by index, and redSwordStats' length
            // governs both.
            for (int i = 0; i < MenuScreen.redSwordStats.length; i++) {
                MenuScreen.redSwordStats[i] = stream.readInt();
                MenuScreen.flySwordStats[i] = stream.readInt();
            }

            accountIndex = stream.readInt();
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

   

    public static void saveGame(boolean atSavePoint) {
    	RecordStore record = null;
    	try {
    		record = RecordStore.openRecordStore("chibiRms2", true);
    	} catch (RecordStoreFullException e) {
    		e.printStackTrace();
    	} catch (RecordStoreNotFoundException e2) {
    		e2.printStackTrace();
    	} catch (RecordStoreException e3) {
    		e3.printStackTrace();
    	}
    	
    	try {
    		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(byteStream);
	    		 
    		try {
	    		for (int i = 0; i < player.stats.length; i++) {
	    			dos.writeShort(player.stats[i]);
	    		}
	    		for (int i = 0; i < flagTable.length; i++) {
	    			if (flagTypes[i] == 1) {
	    				dos.writeShort(flagTable[i]);
	    			}
	    		}
	    		dos.writeInt(player.equipItems.size());
	    		Enumeration keys = player.equipItems.keys();
	    		
	    		String key;
	    		while (keys.hasMoreElements()) {
	    			key = (String) keys.nextElement();
	    			dos.writeUTF(key);
	    			System.out.println("curHero.hsEquipList->key=" + key);
	    			
	    			ItemData item = (ItemData) player.equipItems.get(key);
	    			DrawUtil.writeShortArray(item.values, dos);
	    		}
	    		
	    		dos.writeInt(player.bagItems.size());
	    		keys = player.bagItems.keys();
	    		
	    		while (keys.hasMoreElements()) {
	    			key = (String) keys.nextElement();
	    			dos.writeUTF(key);
	    			System.out.println("curHero.hsItemList->key=" + key);
	    			
	    			ItemData item = (ItemData) player.bagItems.get(key);
	    			DrawUtil.writeShortArray(item.values, dos);
	    		}
	    		
	    		dos.writeInt(count);
	    		dos.writeBoolean(doubleExp);
	    		if (atSavePoint) {
	    			dos.writeInt(level);
	    			dos.writeInt(player.posX);
	    			dos.writeInt(player.posY);
	    			backupLevel = level;
	    			backupX = player.posX;
	    			backupY = player.posY;
	    		} else {
	    			dos.writeInt(backupLevel);
	    			dos.writeInt(backupX);
	    			dos.writeInt(backupY);
	    		}
	    		dos.writeInt(MenuScreen.redSwordUses);
	    		dos.writeInt(MenuScreen.flySwordUses);
	    		for (int di = 0; di < MenuScreen.redSwordStats.length; di++) {
	    			dos.writeInt(MenuScreen.redSwordStats[di]);
	    			dos.writeInt(MenuScreen.flySwordStats[di]);
	    		}
	    		dos.writeInt(accountIndex);
    		} catch (Exception eio) {
    			eio.printStackTrace();
    		}
    		dos.close();
    		byte[] data = byteStream.toByteArray();
    		
    		if (record.getNumRecords() == 0) {
    			record.addRecord(data, 0, data.length);
    		} else {
    			record.setRecord(1, data, 0, data.length);
    		}
    		
    		record.closeRecordStore();
    		byteStream.close();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		return;
    	}
    }

    private static short[] readShortArray(DataInputStream is) throws Exception {
        short len = is.readShort();
        short[] arr = new short[len];
        for (int i = 0; i < len; i++) {
            arr[i] = is.readShort();
        }
        return arr;
    }

    private static void setScroll(int speed, int duration) {
        if (speed != 0) {
            scrollSpeed = speed;
        }
        if (duration != 0) {
            scrollFrames = duration / 70;
        }
    }

    private static void updateScroll() {
        if (scrollFrames > 0) {
            // Odd frames take back the even frames' shift, so the view shakes in place instead of
            // drifting (the camera is not recomputed while a script runs).
            if ((scrollFrames & 1) == 0) {
                cameraX += scrollSpeed;
            } else {
                cameraX -= scrollSpeed;
            }
            scrollFrames--;
        }
    }

    public static void drawDigits(Graphics graphics, String text, Image digits, int x, int y, int spacing, int height) {
        for (int i = 0; i < text.length(); i++) {
            int glyph = 0;
            switch (text.charAt(i)) {
                case ' ':
                    continue;
                case '%':
                    glyph = 13;
                    break;
                case '*':
                    glyph = 12;
                    break;
                case '+':
                    glyph = 10;
                    break;
                case '-':
                    glyph = 11;
                    break;
                case '/':
                    glyph = 14;
                    break;
                default:
                    glyph = text.charAt(i) - 48;
                    break;
            }
            int cellX = (x - (text.length() - i) * spacing) + 1;
            graphics.setClip(cellX, y, spacing, height);
            graphics.drawImage(digits, cellX - (glyph * spacing), y, 20);
        }
    }

    private static void loadKeyTable(int index) {
        try {
            DataInputStream inputStream = new DataInputStream("".getClass().getResourceAsStream("/bin/keyArray.bin"));
            int[] offsets = new int[inputStream.readShort() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = inputStream.readInt();
            }
            inputStream.skip(offsets[index]);
            keyTable = new int[inputStream.readShort()][];
            for (int i = 0; i < keyTable.length; i++) {
                short k = (short) (inputStream.readShort() * 4);
                keyTable[i] = new int[k];
                for (int j = 0; j < k; j++) {
                    keyTable[i][j] = inputStream.readInt();
                }
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 重置动画索引
     * @param index effectSlots 索引
     */
    public static void resetAnimation(int index) {
        if (effectSlots == null) {
            return;
        }
        if (index < 0) {
            return;
        } else {
            effectSlots[index][0] = 0;
        }
    }

    /**
     * 画动画
     * @param g 绘制区域
     * @param index 动画帧索引
     */
    public static void updateAnimation(Graphics g, int index) {
        switch (effectSlots[index][0]) {
            case 1:
                drawEffectBox(g, effectSlots[index][1], effectSlots[index][2], effectSlots[index][3], effectSlots[index][4], 0);
                animationStep++;
                if (animationStep > 3) {
                    animationDone = true;
                    break;
                }
                break;
            case 2:
                animationStep = 0;
                animationDone = false;
                for (int i = 0; i < effectPasses; i++) {
                    int insetX = effectSlots[index][6] * 8;
                    int insetY = effectSlots[index][7] * 8;
                    if (i == effectPasses - 1) {
                        drawEffectBox(g, effectSlots[index][1] + insetX, effectSlots[index][2] + insetY, effectSlots[index][3] - (insetX * 2), effectSlots[index][4] - (insetY * 2), 0);
                    }
                    if (((effectSlots[index][6])) > 0) {
                        effectSlots[index][6]--;
                    }
                    if (((effectSlots[index][7])) > 0) {
                        effectSlots[index][7]--;
                    }
                    if ((((0 + ((effectSlots[index][6])))) == 0) && (((0 + ((effectSlots[index][7])))) == 0)) {
                        effectSlots[index][0] = 1;
                    }
                }
                break;
            case 3:
                animationStep = 0;
                animationDone = false;
                for (int i = 0; i < effectPasses; i++) {
                    int insetX = effectSlots[index][6] * 8;
                    int insetY = effectSlots[index][7] * 8;
                    if (i == effectPasses - 1) {
                        drawEffectBox(g, effectSlots[index][1] + insetX, effectSlots[index][2] + insetY, effectSlots[index][3] - (insetX * 2), effectSlots[index][4] - (insetY * 2), 0);
                    }
                    if (((effectSlots[index][6])) < (((effectSlots[index][3]) / 2) / 8) - 1) {
                        effectSlots[index][6]++;
                    }
                    if (((effectSlots[index][7])) < (((effectSlots[index][4]) / 2) / 8) - 1) {
                        effectSlots[index][7]++;
                    }
                    if (((effectSlots[index][6])) == ((((effectSlots[index][3]) / 2) / 8) - 1) && ((effectSlots[index][7])) == ((((effectSlots[index][4]) / 2) / 8) - 1)) {
                        effectSlots[index][0] = 0;
                    }
                }
                break;
            case 4:
                animationStep = 0;
                effectPasses = 3;
                if (effectSlots[index][8] == 0) {
                    for (int i = 0; i < effectPasses; i++) {
                        int insetX = effectSlots[index][6];
                        int insetY = effectSlots[index][7];
                        if (i == effectPasses - 1) {
                            drawEffectBox(g, effectSlots[index][1] + insetX, effectSlots[index][2] + insetY, effectSlots[index][3] - (insetX * 2), effectSlots[index][4] - (insetY * 2), effectSlots[index][0]);
                        }
                        if (((effectSlots[index][6])) < (((effectSlots[index][3]) / 4) - 1)) {
                            effectSlots[index][6]++;
                        }
                        if (((effectSlots[index][7])) < (((effectSlots[index][4]) / 4) - 1)) {
                            effectSlots[index][7]++;
                        }
                        if (((effectSlots[index][6])) == (((effectSlots[index][3]) / 4) - 1) && ((effectSlots[index][7])) == (((effectSlots[index][4]) / 4) - 1)) {
                            effectSlots[index][8] = 1;
                        }
                    }
                    break;
                } else {
                    for (int i = 0; i < effectPasses; i++) {
                        int insetX = effectSlots[index][6];
                        int insetY = effectSlots[index][7];
                        if (i == effectPasses - 1) {
                            drawEffectBox(g, effectSlots[index][1] + insetX, effectSlots[index][2] + insetY, effectSlots[index][3] - (insetX * 2), effectSlots[index][4] - (insetY * 2), effectSlots[index][0]);
                        }
                        if (((effectSlots[index][6])) > 0) {
                            effectSlots[index][6]--;
                        }
                        if (((effectSlots[index][7])) > 0) {
                            effectSlots[index][7]--;
                        }
                        if (((effectSlots[index][6])) == 0 && ((effectSlots[index][7])) == 0) {
                            effectSlots[index][8] = 0;
                        }
                    }
                    break;
                }
        }
    }

    private static void handleGameKeys() {
        if (effectActive[2] <= 0) {
            if (KeyInput.isPressed(4096)) {
                setScreen(6);
            }
            if (KeyInput.isPressed(8192)) {
                setScreen(24);
            }
        }
    }

    private static void openShop() {
        MenuScreen.pushState(101);
        MenuScreen.setPlayer(player);
    }

    private static void resetStage() {
        MenuScreen.updateState();
    }

    private static void drawStage(Graphics g) {
        drawWorld(g);
        MenuScreen.renderStates(g);
    }

    private static void loadConfirmDialog() {
        messageLines = wrapText(texts[1], Tables.font, 230);
    }

    private static void drawConfirmDialog(Graphics g) {
        clearScreen(g, 0);
        drawTextLines(messageLines, 120, 0, 8421504, 0, 17);
        drawTwoLabels("确定", "取消");
    }

    private static void loadDoubleExpText() {
        messageLines = wrapText(texts[2], Tables.font, 230);
    }

    private static void drawDoubleExpDialog(Graphics g) {
        clearScreen(g, 0);
        if (doubleExp) {
            drawTextLines(new String[]{"双倍经验已开启"}, 120, 160, 8421504, 0, 17);
        } else {
            drawTextLines(messageLines, 120, 0, 8421504, 0, 17);
        }
        drawTwoLabels("确定", "取消");
    }

    private static void loadSecondDialog() {
        messageLines = wrapText(texts[3], Tables.font, 230);
    }

    private static void drawSecondDialog(Graphics g) {
        clearScreen(g, 0);
        drawTextLines(messageLines, 120, 0, 8421504, 0, 17);
        drawTwoLabels("确定", "取消");
    }

    private static void handleMenuKeys() {
        if (KeyInput.isPressed(4096)) {
            enterSceneNormal(0);
        } else if (KeyInput.isPressed(8192)) {
            setScreen(previousScreen);
        }
    }

    private static void drawDeleteConfirm(Graphics g) {
        clearScreen(g, 0);
        g.setColor(16777215);
        g.drawString("点击删除记录？", 120, 140, 17);
        g.drawString("确定", 4, 316, 36);
        g.drawString("返回", 236, 316, 40);
    }

    private static void drawPayScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawPagedText(texts[textIndex], 16777215, 3, 12, 126);
        g.drawString(new StringBuffer().append("您已支付").append(count).append("元").toString(), 120, 298, 33);
        g.drawString(new StringBuffer().append("仅需再付").append(maxCount - count).append("元").toString(), 120, 318, 33);
        if (count < maxCount) {
            drawTwoLabels("支付", "返回");
        } else {
            drawTwoLabels("进入游戏", "返回");
        }
    }

    /**
     * 从 /bin/l1.bin 依次读取号码、密码、内容、数量、文本、关于信息和标志
     */
    private void loadResourceData() {
        DataInputStream rms = new DataInputStream(getClass().getResourceAsStream("/bin/l1.bin"));
        try {
            int numbersLen = rms.readInt();
            System.out.println(new StringBuffer().append("number len =").append(numbersLen).toString());

            numbers = new String[numbersLen];
            for (int i = 0; i < numbersLen; i++) {
                numbers[i] = rms.readUTF();
                System.out.println(new StringBuffer().append("number=").append(numbers[i]).toString());
            }

            int passwordsLen = rms.readInt();
            System.out.println(new StringBuffer().append("PASSWORD len =").append(passwordsLen).toString());
            passwords = new String[passwordsLen];
            answers = new String[passwordsLen];
            for (int i = 0; i < passwordsLen; i++) {
                passwords[i] = rms.readUTF();
                System.out.println(new StringBuffer().append("PASSWORD[").append(i).append("]=***").toString());
                answers[i] = xorString(numbers[i], passwords[i]);
                System.out.println(new StringBuffer().append("number[").append(i).append("]=").append(answers[i]).toString());
            }

            int contentLen = rms.readInt();
            contents = new String[contentLen];
            System.out.println(new StringBuffer().append("contents len =").append(contentLen).toString());
            for (int i = 0; i < contentLen; i++) {
                contents[i] = rms.readUTF();
                System.out.println(new StringBuffer().append("contents[").append(i).append("]=").append(contents[i]).toString());
            }

            int countLen = rms.readInt();
            counts = new int[countLen];
            System.out.println(new StringBuffer().append("count len =").append(countLen).toString());
            for (int i = 0; i < countLen; i++) {
                counts[i] = rms.readInt();
                System.out.println(new StringBuffer().append("count[").append(i).append("]=").append(counts[i]).toString());
            }

            int textLen = rms.readInt();
            texts = new String[textLen];
            System.out.println(new StringBuffer().append("texts len =").append(textLen).toString());
            for (int i = 0; i < textLen; i++) {
                texts[i] = rms.readUTF();
                System.out.println(new StringBuffer().append("texts[").append(i).append("]=").append(texts[i]).toString());
            }

            int aboutLen = rms.readInt();
            aboutStrings = new String[aboutLen];
            System.out.println(new StringBuffer().append("strAbout len =").append(aboutLen).toString());
            for (int i = 0; i < aboutLen; i++) {
                aboutStrings[i] = rms.readUTF();
                System.out.println(new StringBuffer().append("strAbout[").append(i).append("]=").append(aboutStrings[i]).toString());
            }
            platformUrl = aboutStrings[2];
            optionFlag = rms.readBoolean();
            System.out.println(new StringBuffer().append("flag=").append(optionFlag).toString());
            rms.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String xorString(String text, String password) {
        byte[] textBytes = text.getBytes();
        byte[] passwordBytes = password.getBytes();
        for (int i = 0; i < textBytes.length; i++) {
            for (int j = 0; j < passwordBytes.length; j++) {
                textBytes[i] = (byte) (passwordBytes[j] ^ textBytes[i]);
            }
        }
        return new String(textBytes);
    }

    /**
     * 把内容作为短信发往 answer 号码；发出时返回 answer，否则返回空串
     */
    private static String selectText(String answer, String network, int select) {
        try {
            messageConnection = (MessageConnection) Connector.open("sms://" + answer);
            TextMessage message = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(network);
            messageConnection.send(message);
            messageConnection.close();
            return answer;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 校验指定索引的数据，成功时轮换 accountIndex
     * @param index 数据索引
     * @return 是否一致
     */
    private static boolean checkAnswer(int index) {
        if (selectText(answers[index], contents[index], counts[index]).equals(xorString(numbers[index], passwords[index]))) {
            accountIndex++;
            if (accountIndex > answers.length - 1) {
                accountIndex = 0;
            }
            return true;
        }
        return false;
    }

    private static void drawPagedText(String text, int color, int initX, int linesPerPage, int maxWidth) {
        int i = linesPerPage;
        int i2 = initX;
        if (cashLabels == null) {
            cashLabels = wrapText(text, defaultFont, maxWidth);
        }
        maxPages = (((cashLabels.length - 0) - 1) / i) + 1;
        if (pageIndex >= maxPages || pageIndex < 0) {
            pageIndex = (pageIndex + maxPages) % maxPages;
        }
        int initY = 0 + (pageIndex * i);
        int m = 0;
        while (m < i && initY + m < cashLabels.length) {
            if (!centered) {
                drawShadowText(cashLabels[initY + m], (240 - defaultFont.stringWidth(cashLabels[initY + m])) / 2, (i2 + (m * 17)) + 1, color, -1);
            } else {
                drawShadowText(cashLabels[initY + m], 10, (i2 + (m * 17)) + 1, color, -1);
            }
            m++;
        }
        backBuffer.setColor(16711680);
        if (linesPerPage == 9) {
            if (pageIndex != 0) {
                backBuffer.drawString("<<", 110, 296, 17);
            }
            if (pageIndex != maxPages - 1) {
                backBuffer.drawString(">>", 130, 296, 17);
            }
        }
    }

    private static void drawShadowText(String text, int initX, int initY, int color, int shadow) {
        if (initX == -1) {
            initX = (240 - defaultFont.stringWidth(text)) / 2;
        }
        backBuffer.setFont(defaultFont);
        backBuffer.setClip(0, 0, 240, 320);
        if (shadow >= 0) {
            backBuffer.setColor(shadow);
            backBuffer.drawString(text, initX + 1, initY, 20);
            backBuffer.drawString(text, initX - 1, initY, 20);
            backBuffer.drawString(text, initX, initY + 1, 20);
            backBuffer.drawString(text, initX, initY - 1, 20);
        }
        backBuffer.setColor(color);
        backBuffer.drawString(text, initX, initY, 20);
    }

    private static int drawClippedText(Graphics g, String str, int[] clipArgs, int initX, int y) {
        int textWidth = g.getFont().stringWidth(str);
        g.setClip(clipArgs[0], clipArgs[1], clipArgs[2], clipArgs[3]);
        g.drawString(str, initX, y, 0);
        int nextX = initX - (Tables.scrollSpeed / 5);
        if (clipArgs[0] - nextX > textWidth) {
            nextX = clipArgs[0] + clipArgs[2];
        }
        return nextX;
    }

    private static void openPlatformUrl() {
        try {
            if (((MIDlet) CMIDlet.instance).platformRequest(platformUrl)) {
                ((MIDlet) CMIDlet.instance).notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }

    public static int getLoadProgress() {
        return loadProgress;
    }

    public static int stepLoading() {
        return advanceLoading();
    }
}
