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
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;

//声明为公共最终类，并实现了Runnable接口
public final class GameState extends FullCanvas implements Runnable
{
  public static Actor currentActor;
  public static Graphics screenGraphics;
  public static DirectGraphics directGraphics;
  public static int tickCount = 0;
  public static int elapsedTicks = 0;
  public static String[] colorNames = {"red", "yellow"};
  public static boolean isRun;
  /**
   * Screen number tested by moveMenuCursor, where 2 turns on the main-menu skip of the continue
   * entry; the constructor sets it, nextState and gameState to -1 before the first setScreen.
   */
  public static int state;
  public static int nextState;
  public static int gameState;
  /**
   * Set back to -1 by initMenu, together with currentLevel, each time the main menu is built.
   */
  public static int targetLevel = -1;
  public static int currentLevel = 0;
  public static Image backgroundA;
  public static Image numberImage;
  public static Image backgroundB;
  public static Image layerImage;
  public static Image uiImage;
  public static Image baseImage;
  public static Image backImage;
  public static Image imageB;
  public static Image countdownImage;
  public static Image frameImage;
  public static Image bigNumberImage;
  /**
   * Counted up by advanceLogoTimer; the logo screen leaves once this passes 15.
   */
  public static int logoTimer;
  /**
   * Chosen on the sound prompt in updateIntro: the yes keys set it true and the no key sets it
   * false.
   */
  public static boolean soundEnabled;
  public static int viewOffset;
  public static Player player;
  public static int loadedCount = 0;
  public static byte[] mapData;
  public static int mapDataLength;
  public static short[] tileIds;
  public static short[] tileFlags;
  public static short[] tileLayers;
  public static long[] actorFlags;
  public static int[] actorX;
  public static int[] actorY;
  public static int actorCount;
  public static int activeActorCount;
  public static int[] actorOrder;
  public static int sortedActorCount;
  /**
   * Eighty slots, the same length as actorX, actorY and actorOrder, so one index addresses an
   * actor and its position and order entries.
   */
  public static Actor[] actorPool = new Actor[80];
  public static boolean actorsVisible;
  public static boolean actorsActive;
  public static byte selectedActorType;
  public static int menuSelection;
  /**
   * One page of prompt lines, read with introState as the row; drawIntro reads it only while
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
   * Cursor row on the main menu; drawMenu also uses it to pick that row's label band from imageB.
   */
  public static int menuIndex;
  public static final String[] menuItems;
  public static final String[] pauseMenuItems;
  /**
   * Refreshed from checkSaveExists every time initMenu runs; both cursor movement and the new-game
   * choice depend on it.
   */
  public static boolean hasSave;
  public static int saveSlot;
  public static boolean paused;
  /**
   * Frame counter for drawMenu; it wraps at 8 so that backgroundB shows once in every eight
   * frames.
   */
  public static int flashCount;
  public static byte pauseIndex;
  /**
   * Level names, indexed as the trailing comments number them.
   */
  public static final String[] stringTable;
  public static int[] achivementTable;
  public static String[] helpTable;
  public static int myLevel0;
  public static int myLevelNUm;
  /**
   * Tip texts; the null entries mark indexes that have no tip.
   */
  public static String[] textArray;
  public static int textCount;
  public static boolean textShown;
  public static byte textPage;
  private static int textTimer;
  public static int textScroll;
  private static Vector messageQueue;
  private static int viewX;
  private static int viewLimit;
  private static int viewY;
  private static int viewWidth;
  private static int viewHeight;
  private static int targetViewX;
  private static int targetViewY;
  private static int viewSpeed;
  private static int fadeRed;
  private static int fadeGreen;
  private static int fadeBlue;
  private static int fadeStartX;
  private static int fadeStartY;
  private static int fadeEndX;
  private static int fadeEndY;
  private static boolean fadeActive;
  private static int fadeStep;
  private static int fadeSteps;
  private static int fadeDelay;
  private static int fadeTimer;
  private static int fadeMode;
  private static boolean fadeDone;
  private static boolean fadeReverse;
  /**
   * Half of the 240 by 320 screen that the corner arrays below also outline.
   */
  public static int screenCenterX;
  public static int screenCenterY;
  public static int cameraX;
  public static int cameraY;
  public static short[] cameraBounds;
  public static int mapWidth;
  public static int mapHeight;
  public static int tileColumns;
  public static int tileRows;
  public static short[] tileAttributes;
  public static byte[] tileTypes;
  public static short[][] layerData;
  public static byte[][][] frameSets;
  public static int frameSetCount;
  public static Actor focusActor;
  public static String[] npcNames;
  public static boolean eventLock;
  private static int loadProgress;
  private static int loadingBar;
  public static int eventCount;
  public static int[] eventData;
  public static int eventIndex;
  public static int eventTimer;
  public static short spawnX;
  public static short spawnY;
  public static short[][] eventScripts;
  public static int scriptIndex;
  public static short[] scriptParams;
  public static short[] scriptTargets;
  public static byte[] scriptTypes;
  public static byte[] scriptStates;
  private static long[] scriptFlags;
  private static DataInputStream resourceStream;
  private static int[] resourceOffsets;
  private static int resourceCount;
  private static long[] questFlags;
  private static long[] itemFlags;
  private static long[] mapFlags;
  private static long[] storyFlags;
  public static int questCount;
  public boolean wasHidden = false;
  public boolean wasHiddenInGame = false;
  public static boolean dialogActive;
  public static int dialogLine;
  public static int[] dialogQueue;
  public static int dialogCount;
  public static int dialogSpeaker;
  public static byte dialogSide;
  public static byte dialogStyle;
  public static int dialogX;
  public static int dialogY;
  public static int dialogWidth;
  public static int dialogHeight;
  public static int dialogTimer;
  /**
   * Outline of the 240 by 320 screen: cornerX and cornerY sit on the last pixel, inner corners are
   * inset by one pixel, and screenCornerX and screenCornerY use the exclusive edge at 240 and 320.
   */
  public static final int[] cornerX;
  public static final int[] cornerY;
  public static final int[] innerCornerX;
  public static final int[] innerCornerY;
  public static int borderColor;
  public static boolean drawBorder;
  public static int borderStyle;
  public static final int[] screenCornerX;
  public static final int[] screenCornerY;
  public static int hudState;
  public static int[] hudValues;
  private static int[] statValues;
  public static int[] equipSlots;
  public static int equipIndex;
  public static int equipPage;
  /**
   * Sets the length of the five particle arrays when the static block runs; changing it later does
   * not resize those arrays.
   */
  public static int particleCapacity;
  private static int[] particleX;
  private static int[] particleY;
  private static int[] particleSpeedX;
  private static int[] particleSpeedY;
  private static byte[] particleLife;
  private static int particleCount;
  private static int particleColor;
  private static boolean particlesOn;
  private static boolean particlesFading;
  public static boolean showHud;
  public static int hudMargin;
  public static int hudSpacing;
  public static int hudBarHeight;
  public static int hudBarWidth;
  public static int barColorHigh;
  public static int barColorLow;
  public static int barScale;
  public static int selectedSkill;
  public static int selectedItem;
  public static int selectedTarget;
  public static boolean targetLocked;
  public static int[][] skillGrid;
  private static int skillCursor;
  public static String[] skillNames;
  public static int skillCount;
  public static int skillPage;
  public static int skillLevel;
  public static int shopSelection;
  public static int shopQuantity;
  public static int shopPage;
  private static final byte[][] stepPattern;
  private static final byte[][] pathPattern;
  public static short[] itemIds;
  public static short[] equipIds;
  public static short[] equipLevels;
  public static byte[] itemCounts;
  public static byte[] equipStates;
  public static String[] itemNames;
  private static byte[][][] animationFrames;
  private static byte[][][] animationTimings;
  private static String[] animationNames;
  private static short[][] movementScripts;
  public static byte[][] collisionMaps;
  public static byte[][] triggerMaps;
  private static byte moveAction;
  private static Actor movingActor;
  private static byte[] moveSteps;
  private static int moveX;
  private static int moveY;
  private static int moveStep;
  private static final int[] palette;
  private static final Font[] fonts;
  private static short textX;
  private static short textY;
  private static short textWidth;
  private static short textHeight;
  private static short textColor;
  public static Actor talkTarget;
  private static String talkText;
  private static int talkOffset;
  private static short[] talkIds;
  private static int talkLine;
  private static int talkLines;
  private static int talkPage;
  private static int talkTimer;
  private static int[][] talkLayout;
  private static int choiceIndex;
  private static int choiceCount;
  private static int choiceResult;
  private static int[] choiceValues;
  private static boolean choiceOpen;
  private static short[][] cutsceneData;
  private static int cutsceneIndex;
  private static int cutsceneStep;
  private static int cutsceneTimer;
  private static boolean cutscenePlaying;
  private static Hashtable imageCache;
  private static int cacheSize;
  private static int cachedMapId;
  private static int cachedTileset;
  public static boolean resourcesReady;
  private static int resumeState;
  private static int resumeParam;
  public static int[][] rewardTable;
  public static String[] shopNames;
  public static String[] shopDescriptions;
  public static String[] shopPrices;
  public static String[] shopCodes;
  public static int[] shopValues;
  public static String[] smsNumbers;
  public static String[] configValues;
  public static boolean smsSending;
  public static int smsResult;
  public static MessageConnection messageConnection;
  public static int configNumber;
  public static Font smallFont;
  public static String[] aboutText;
  public static boolean aboutShown;
  private static String pendingMessage;

  static
  {
    // Sized to match the 80 slots of actorPool.
    actorX = new int[80];
    actorY = new int[80];
    actorOrder = new int[80];
    actorsVisible = true;
    actorsActive = true;
    selectedActorType = -1;
    soundPrompt = new String[][]{{"需要声音吗？"}};
    // Key masks for KeyInput.isPressed; the hidden sequence is four presses that alternate between
    // two keys.
    secretKeys = new int[]{256, 512, 256, 512};
    secretMode = false;
    int[] menuOrder = {0, 2, 3, 5, 6};
    menuItems = new String[]{"新游戏", "继续游戏", "帮助", "关于", "退出", "更多精彩"};
    pauseMenuItems = new String[]{"购买金币", "双倍经验", "继续游戏", "返回主菜单"};
    hasSave = false;
    saveSlot = 0;
    flashCount = 0;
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
    short[] scorePair = {0, 0};
    achivementTable = new int[10];
    helpTable = new String[10];
    myLevel0 = 0;
    myLevelNUm = 100;
    textArray = new String[]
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
    textCount = 0;
    textShown = false;
    textScroll = 0;
    messageQueue = new Vector();
    new Vector();
    viewLimit = 1280;
    screenCenterX = 120;
    screenCenterY = 160;
    cameraBounds = new short[4];
    int[] transformOrder = {0, 6, 3, 5, 2, 1, 7, 4};
    int[] transformAngles = {0, 90, 180, 270, 8192, 16384, 8282, 8462};
    dialogLine = 0;
    // Room for 30 queued dialog entries.
    dialogQueue = new int[30];
    dialogSpeaker = -1;
    cornerX = new int[]{0, 239, 239, 0};
    cornerY = new int[]{0, 0, 319, 319};
    innerCornerX = new int[]{1, 238, 238, 1};
    innerCornerY = new int[]{1, 1, 318, 318};
    drawBorder = true;
    screenCornerX = new int[]{0, 240, 240, 0};
    screenCornerY = new int[]{0, 0, 320, 320};
    statValues = new int[19];
    equipSlots = new int[14];
    particleCapacity = 120;
    particleX = new int[particleCapacity];
    particleY = new int[particleCapacity];
    particleSpeedX = new int[particleCapacity];
    particleSpeedY = new int[particleCapacity];
    particleLife = new byte[particleCapacity];
    particlesOn = false;
    particlesFading = false;
    showHud = true;
    hudMargin = 10;
    hudSpacing = 3;
    hudBarHeight = 20;
    hudBarWidth = 30;
    barColorHigh = 1064807167;
    barColorLow = 1064763647;
    barScale = 1;
    selectedSkill = -1;
    selectedItem = -1;
    selectedTarget = -1;
    targetLocked = false;
    skillGrid = new int[6][9];
    new Vector(1);
    shopSelection = -1;
    shopQuantity = 1;
    shopPage = 0;
    stepPattern = new byte[][]{{2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2}, {2, 1, 2}, {1, 1}, {2, 2, 1, 2}, {2, 2, 1}, {2, 1, 2}};
    pathPattern = new byte[][]{{2, 2, 2, 1}, {2, 2, 2, 1}, {1, 2, 2, 1}, {2, 2, 2, 1}, {2}, {2, 1, 1, 1, 1}, {2, 1, 2, 2},
        {1, 2, 2}, {1, 2, 2}, {1, 2, 2}, {1, 2, 1, 2, 2}, {2, 2, 1, 2}, {2, 2, 1}, {2, 1}, {1}, {2, 1, 2},
        {2, 1, 2}, {1}, {1}, {1}, {2, 2}, {2, 2, 2}, {1, 2}, {2, 2, 2}, {2}, {2, 2}, {2}, {1}};
    itemIds = new short[100];
    equipIds = new short[50];
    equipLevels = new short[50];
    itemCounts = new byte[100];
    equipStates = new byte[50];
    itemNames = new String[100];
    palette = new int[]{65535, 0, 255, 16711935, 8421504, 32768, 65280, 8388608, 128, 8421376, 8388736, 16711680,
        12632256, 32896, 16777215, 16776960};
    fonts = new Font[]{Tables.fontSmall, Tables.fontMedium, Tables.fontLarge};
    int[] fontFaces = {0, 1, 2};
    int[] fontStyles = {0, 1, 2};
    int[] fontSizes = {0, 1, 2};
    String[] pathTokens = {"/N", "/C", "/F", "/A", "/S", "/B", "/R"};
    imageCache = new Hashtable();
    cacheSize = 0;
    cachedMapId = -1;
    cachedTileset = -1;
    resourcesReady = false;
    smsResult = 0;
    messageConnection = null;
    configNumber = 0;
    // In MIDP, face 0 is the system face, style 0 is plain and size 8 is small.
    smallFont = Font.getFont(0, 0, 8);
    pendingMessage = null;
  }

  /**
   * Sets up buffers, state and data in a fixed order and starts the game thread last, after all
   * the fields above are set.
   */
  public GameState()
  {
    // init map drawing
    TileMap.initBuffers();

    isRun = true;
    gameState = -1;
    state = -1;
    nextState = -1;

    // loadConfig must fill configValues before the parse below reads index 1.
    loadConfig();
    loadQuestVars();
    loadResourceData();

    // configValues[1] must be a decimal integer; otherwise Integer.parseInt throws
    // NumberFormatException out of the constructor.
    configNumber = Integer.parseInt(configValues[1]);

    Startup.init();
    setScreen(0);

    new Thread(this).start();
  }

  /**
   * Fills every pool slot with a new CombatUnit and then overwrites slot 0 with player. Slot 0
   * holds whatever player is at the time of the call, so it is null unless initMenu has already
   * created the Player.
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
   * Loads the logo into backgroundB together with the menu strip images backImage and imageB and
   * the two numeral sheets; drawMenu draws these later.
   */
  private static void loadLogoImages()
  {
    backgroundB = DrawUtil.loadImage("logo");
    backImage = DrawUtil.loadImage("world_flg");
    imageB = DrawUtil.loadImage("world");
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
    backgroundA = null;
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
    fillBackground(g, 0xffffff);
    g.drawImage(backgroundB, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * Reloads only the backgrounds that were released and resets the sound prompt to its first step
   * and timer.
   */
  private static void loadMenuImages()
  {
    if (backgroundA == null)
    {
      backgroundA = DrawUtil.loadImage("beijing01");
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
    backgroundA = null;
  }

  /**
   * Two-step prompt. Step 0 waits for yes (mask 4096 or 16384) or no (8192), stores the choice and
   * moves on. Step 1 goes to screen 2 on any key.
   */
  private static void updateIntro()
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
  private static void drawIntro(Graphics g)
  {
    fillBackground(g, 0);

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
   * Prepares the main menu. It clears the level targets and pending keys, creates the Player and
   * the shared images only if they are missing, and checks for a save. With a save present the
   * cursor starts on continue at row 1; without one, menuIndex keeps its earlier value.
   */
  private static void initMenu()
  {
    currentLevel = -1;
    targetLevel = -1;
    KeyInput.clear();
    if (numberImage == null)
    {
      numberImage = DrawUtil.loadImage("shuzi");
    }
    if (player == null)
    {
      player = new Player();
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
    hasSave = checkSaveExists();
    if (hasSave)
    {
      menuIndex = 1;
    }
    if (backgroundA == null)
    {
      backgroundA = DrawUtil.loadImage("beijing01");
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
    selectMenuItem(menuIndex);
  }

  /**
   * Mask 5 moves the cursor up and mask 10 moves it down, wrapping at both ends over count rows.
   * On the main menu without a save, row 1 is skipped: up from 2 lands on 0 and down from 0 lands
   * on 2, and with a save these moves are a single step. Only the up move returns true.
   */
  private static boolean moveMenuCursor(int count)
  {
    if (KeyInput.isPressed(5))
    {
      // 主菜单中没有存档时跳过“继续游戏”
      if (state == 2 && menuIndex == 2)
      {
        menuIndex = hasSave ? menuIndex - 1 : menuIndex - 2;
      }
      else
      {
        menuIndex = menuIndex == 0 ? count - 1 : menuIndex - 1;
      }
      return true;
    }
    if (KeyInput.isPressed(10))
    {
      if (state == 2 && menuIndex == 0)
      {
        menuIndex = hasSave ? menuIndex + 1 : menuIndex + 2;
      }
      else
      {
        menuIndex = menuIndex == count - 1 ? 0 : menuIndex + 1;
      }
    }
    return false;
  }

  /**
   * On the confirm mask, acts on the row in menuItems order. New game goes to screen 29 when a
   * save exists and otherwise starts level 0. Continue loads saveSlot. Help, about and exit go to
   * screens 9, 10 and 12, and the last row calls openMoreGames. Index -1 leads to screen 11.
   */
  private static void selectMenuItem(int index)
  {
    if (KeyInput.isPressed(20480))
    {
      menuSelection = -1;
      switch (index)
      {
        case -1:
          setScreen(11);
          return;
        case 0:
          if (hasSave)
          {
            setScreen(29);
            return;
          }
          startNewGame(0);
          return;
        case 1:
          continueGame(saveSlot);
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
          openMoreGames();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Draws the background centred, overlays backgroundB at the top-left corner on every eighth
   * frame, then draws the menu strip and the current row's label. The source offset menuIndex * 12
   * picks one 12-pixel band of imageB for each row, so row 3 reads from 36.
   */
  private static void drawMenu(Graphics g)
  {
    flashCount++;
    fillBackground(g, 0);
    g.drawImage(backgroundA, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    if (flashCount >= 8)
    {
      flashCount = 0;
      g.drawImage(backgroundB, 0, 0, 0);
    }
    g.drawImage(backImage, 120, 295, Graphics.HCENTER | Graphics.VCENTER);
    DrawUtil.drawRegion(g, imageB, 0, menuIndex * 12, 72, 11, 85, 290);
  }

  /**
   * Resets both counters, then starts a loader thread that calls loadNextResource until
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
            GameState.loadNextResource();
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
   * 5 needs at least 20 frames. finishLoading runs only once both the bar and loadProgress have
   * reached 100, and the bar is cleared before it is called.
   */
  private static void updateLoading()
  {
    loadingBar += Tables.loadStep;
    if (loadingBar >= 100 && loadProgress >= 100)
    {
      loadingBar = 0;
      finishLoading();
    }
  }
}
