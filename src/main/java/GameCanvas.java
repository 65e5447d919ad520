/*
 * Runs the whole game on one canvas. The constructor starts a thread whose run loop, every 50 ms,
 * updates whatever gameState selects (splash, sound prompt, loading, title menu, map load, field,
 * story text, battle), then repaints and advances tickCount. paint and drawGame draw the same
 * states, and inside the field, subState, set by handleCommand, picks the overlay: dialog, tip,
 * menu, shop or billing prompt. Key events only set static flags, which the update code reads and
 * then clears. setState pairs each loading state with the state after it, loadScene builds each
 * map from resource files, and the rows read by loadScript drive cutscenes through scriptRow.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Height of the credits scroll area for subState 13. run compares the text height with it to
     * decide whether to scroll, and paint centres the text with it, so the first line sits at (320
     * - 128) / 2 + 10 = 106 before any scrolling.
     */
    private int scrollAreaHeight = 128;
    // 为 true 时 keyPressed 丢弃按下的键（入场动画、拖动、剧本推动等期间置位）
    private static boolean inputLocked = false;
    // 帮助页文本行
    private String[] helpLines = null;
    // 关于页文本行
    private String[] aboutLines = null;
    /**
     * Counts how often the yes/no prompt of subState 17 was answered with its second line. A new
     * game, resetGameState and closeStoryText's target 1 set it back to 0.
     */
    private int acceptedCount = 0;
    /**
     * Vertical offset of the credits text. handleCommand(13) sets it to 0, and run lowers it by 3
     * per tick down to a limit derived from the line count.
     */
    private int scrollOffset = 0;
    /**
     * Hero start in 16-pixel tiles. loadSceneObjects computes it from the pixel start in
     * RoleSystem.heroStart, and loadScene then walks the hero this many tiles right and down from
     * the map origin so the camera follows.
     */
    private int startTileX = 0;
    private int startTileY = 0;
    // 音乐开关，true 表示开启
    private boolean soundOn = false;
    /**
     * Selected pause menu entry, 0 to 7 to match pauseMenuItems. Left and Right wrap around, and
     * handleCommand(14) resets it to 0 each time the menu opens.
     */
    private int menuIndex = 0;
    private String[] labels = null;
    // 当前地图编号
    public int mapId = 0;
    // 主菜单当前选中项下标
    private int titleMenuIndex = 0;
    // repaintAndCount 的累计调用次数
    private static int frameCount = 0;
    // 当前对话行
    private int dialogLine;
    private String[] dialogLines = null;
    // 说话者编号
    private int speakerId = 0;
    /**
     * Top-level screen state, read by run, paint and the soft-key switch. It is -1 only until the
     * constructor calls setState(0). Values used here: 0 splash, 1 sound prompt, 2, 5, 7, 43 and
     * 45 loading screens, 3 title menu, 8 field, 44 story text, 46 battle and 47 the step after a
     * battle.
     */
    static int gameState = -1;
    // 当前画面状态（gameState）下的子状态：
    // 主菜单里 0 入场动画，1 帮助，2 关于，3 音乐设置，4 菜单；游戏里是 handleCommand 打开的界面编号
    static int subState = -1;
    // 游戏循环每步加一的计时（过 999 回到 0），切换状态、对话和剧本时清零
    private static int tickCount = 0;
    /**
     * Application object, used by the title menu to quit and to make the platform request of its
     * last entry.
     */
    private iApp app = null;
    /**
     * Runs the game loop in run; the constructor starts it only after setState(0) has prepared the
     * splash screen.
     */
    private Thread thread = null;
    // ===== 输入状态 =====
    // 确定键
    static boolean confirmPressed = false;
    // 返回键
    static boolean backPressed = false;
    // 动作键
    static boolean actionPressed = false;
    /**
     * Direction flags stay true while the key is held. Handlers that want one move per press call
     * clearKeyFlags after reading them, but the field's walking code does not, so holding a
     * direction keeps the hero walking. Autopilot (hasTarget) and startDrag also set these flags
     * directly.
     */
    static boolean upHeld = false;
    static boolean downHeld = false;
    static boolean leftHeld = false;
    static boolean rightHeld = false;
    /**
     * In the field, updateGameLogic clears the star, pound, 0, 1 and 3 flags and does nothing else
     * with them. The 0 key skips story text, 7 opens the task hint and 9 handles flying.
     */
    private static boolean starHeld = false;
    private static boolean poundHeld = false;
    /**
     * Set by any press and cleared by any release. The pause menu's "saved" and "no save" notices
     * (modes 10 and 11) close on it.
     */
    private static boolean anyKeyDown = false;
    private static boolean zeroHeld = false;
    private static boolean oneHeld = false;
    private static boolean threeHeld = false;
    private static boolean sevenHeld = false;
    private static boolean nineHeld = false;
    // actors 中已用的个数
    private int actorCount;
    // objects 中已用的个数
    private static int objectCount;
    // 图片缓存中已存的个数
    private static int cachedImageCount = 0;
    /**
     * Parallel to cachedImages: the key at index i names the image at the same index. Both arrays
     * hold 100 slots, and cachedImageCount can never safely exceed that.
     */
    // 图片缓存的 key
    private static String[] imageKeys = new String[100];
    // 图片缓存
    private static Image[] cachedImages = new Image[100];
    // 主角
    private Actor player = null;
    // 当前地图上的角色
    private Actor[] actors = new Actor[100];
    // 当前地图上的场景物件
    private MapObject[] objects = new MapObject[100];
    /**
     * Weather particles for maps 11, 12 and 16 to 18, packed from index 0 up to particleCount.
     * clearParticles empties the array before each new spawn.
     */
    private Effect[] particles = new Effect[200];
    /**
     * Static so that the static drawing helpers drawTypingText and drawMenuItem can use it. The
     * constructor sets the small plain system font, and every paint call selects it first.
     */
    public static Font font;
    /**
     * Bottom panel images, shared statically with other screens. Every loadScene loads them again,
     * and releaseResources drops them.
     */
    static Image[] bottomPanelTiles = null;
    // /ui/k*.png
    private static Image[] frameTiles = null;
    /**
     * Image centred on the splash screen. setState(0) loads the first one on white, and run swaps
     * in a second one on black after 20 ticks.
     */
    private Image background = null;
    // 主菜单用图 /menu/m*.png（入场动画和菜单画面）
    private static Image[] menuImages = null;
    /**
     * Soft-key images drawn in the bottom corners after every screen. run picks them each tick
     * from gameState and subState, and null leaves that corner empty.
     */
    private Image leftButtonImage = null;
    private Image rightButtonImage = null;
    private Image yesImage = null;
    private Image noImage = null;
    /**
     * Dialog frame images. startDialog loads two, the box and a second image drawn 21 pixels above
     * it, while the pause menu (handleCommand(14)) loads a single background into slot 0, so code
     * must not assume both slots exist.
     */
    private Image[] talkImages = null;
    /**
     * Cursor image for the pause menu, loaded by handleCommand(14) and dropped together with
     * talkImages.
     */
    private Image menuCursor = null;
    /**
     * Portrait sprite for the current speaker, or null when the speaker has none. drawGame anchors
     * it at the left or right edge of the dialog box.
     */
    private Sprite expressionSprite = null;
    /**
     * Three animated sprites shown on loading screens at y 260, 266 and 272. Each loading state
     * loads them, and the state that follows sets them to null again.
     */
    private Sprite[] loadingSprites = null;
    private Image loadingImage = null;
    /**
     * When true, paint covers every non-loading screen with black after all drawing. startScript
     * and some post-battle paths set it, each script frame and startStory clear it, and effect 10
     * sets it when its fade ends.
     */
    private boolean screenBlanked = false;
    /**
     * Number of used particle slots. It is static and shared by clearParticles, spawnParticles and
     * addParticle.
     */
    private static int particleCount;
    /**
     * Pause menu view: 0 item list, 1 music notice, 2 save question, 3 load question, 10 "saved"
     * notice and 11 "no save" notice. loadScene and handleCommand(14) reset it to 0.
     */
    private int menuMode = -1;
    // 半透明覆盖层的透明度
    private static int fadeAlpha = 0;
    /**
     * Fill colour behind the splash image: white for the first image and black once the second one
     * loads.
     */
    private int backgroundColor = 0xFFFFFF;
    // 入场动画阶段
    private int animPhase = 0;
    /**
     * Intro phase 3 draws menuImages[6] at x 240 - slideDistance, so it slides in from the right
     * by 30 pixels a frame. It stops at 257, which leaves the image 17 pixels past the left edge.
     */
    private int slideDistance = 0;
    /**
     * Intro drop: menuImages[0] is drawn at y dropDistance - 379, so it falls 35 pixels a frame
     * until dropDistance is capped at 370, where the image rests 9 pixels above the top edge.
     */
    private int dropDistance = 0;
    /**
     * Intro phase 4: width of the clip that uncovers menuImages[3] from its left side. It grows 20
     * pixels a frame up to the image width.
     */
    private int revealWidth = 0;
    /**
     * Wrapped lines of the current story text or caption. Both scroll timers close the text after
     * 22 ticks per line plus 100.
     */
    private String[] storyLines = null;
    /**
     * Id of the key item found by findKeyItem. When scene 27's trigger runs, canMove stores it
     * into inventory value 17 and then clears it.
     */
    private int foundItemId = 0;
    /**
     * Selects which story screen state 43 builds and what state 44 does afterwards: 0 starts a new
     * game, 1 to 5 enter fixed maps or scripts, and 6 returns to the title. It also indexes
     * GameResources.dialogues for the text.
     */
    private int storyScreen = 0;
    /**
     * Scroll position in pixels of the story text (state 44) and of captions (subState 29). It
     * rises by one per tick and is reset when the text closes.
     */
    private int subtitleScroll = 0;
    /**
     * Story text drawn ahead of time by buildStoryImage at 22 pixels per line, so state 44 only
     * has to draw and clip one image per frame.
     */
    private Image storyTextImage = null;
    /**
     * Facing to give the hero after the next map load. updateGameLogic copies player.facing into
     * it each frame, and scripts and map exits set it before calling enterMap.
     */
    private int heroFacing = 0;
    /**
     * The eight pause menu entries. Their order must match the case numbers 0 to 7 that run
     * handles for menuIndex.
     */
    private String[] pauseMenuItems = {"返回游戏", "保存进度", "读取进度", "多倍经验", "双倍金钱", "购买金钱", "音乐开关", "退出游戏"};
    // 前置条件未满足、无法进入时置位
    private boolean blocked = false;
    /**
     * While set, a forced walk started by startDrag is running. updateGameLogic ends it after
     * dragDistance tiles, then releases input and clears the direction flags.
     */
    private boolean dragging = false;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int dragDistance = 0;
    /**
     * Scripted push in progress. The actor whose type equals pushActorType moves in pushDir until
     * it is pushRange pixels from anchorX/anchorY, and the player moves along with it.
     */
    private boolean pushing = false;
    /**
     * Selects the ALT_WALK animations for the pushed actor (command 20) instead of the normal walk
     * and stand poses (command 7).
     */
    private boolean pushAltWalk = false;
    /**
     * Command 21's push: 6 pixels a frame with no animation change, instead of 4 pixels with
     * animation.
     */
    private boolean fastPush = false;
    /**
     * Position of the pushed actor when the push began. The distance from it along the push axis
     * is compared with pushRange.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    private int pushRange = 0;
    private int pushActorType = 0;
    /**
     * Direction of the push: 0 up, 1 down, 2 left, 3 right, the same codes moveOneStep and the
     * Actor moves use.
     */
    private int pushDir = 0;
    /**
     * Hero steps counted since the trail last wrapped. shiftHistory shifts min(historyCount, 11)
     * slots and sets this back to 0 once it reaches 11.
     */
    private int historyCount = 0;
    /**
     * Flying mode. The hero moves with canMoveIgnoringTiles and is drawn above everything,
     * followers are hidden, and encounters and floor switches are skipped. The 9 key toggles it,
     * and it is saved with the game.
     */
    private boolean flying = false;
    /**
     * Trail slots followed by party members 1 to 3. Member i walks toward
     * player.histX[followerSlots[i - 1]], so the three trail at different distances behind the
     * hero; slot 11 is the last one shiftHistory fills.
     */
    private int[] followerSlots = new int[]{
        3, 7, 11
    };
    // 标签文件第一个 < 之前的文字
    private String headerText = null;
    // 标签名，每个 5 字节
    private Vector sceneEntryNames = null;
    // 每个标签后的 12 个参数
    private Vector sceneEntryParams = null;
    /**
     * Lines per help or about page. Paging uses (lines - 1) / linesPerPage as the last page index,
     * so 24 lines give pages 0 and 1 and 25 lines give pages 0 to 2.
     */
    private int linesPerPage = 12;
    // 帮助页是否不止一页
    private boolean helpHasMorePages = false;
    // 关于页是否不止一页
    private boolean aboutHasMorePages = false;
    /**
     * Current about page. updateMainMenu resets it to 0 when the page opens and wraps it after the
     * last page.
     */
    private int aboutPage = 0;
    private int helpPage = 0;
    private String[] titleMenuItems = {"新游戏", "继续游戏", "游戏帮助", "游戏关于", "游戏设置", "退出游戏", "更多精彩"}; // 主菜单标签
    private int tileIndex;
    private int lastTileIndex = -1;
    private boolean movedThisFrame;
    /**
     * Hero's cell in row-major order, set each frame by updateGameLogic as row times mapCols plus
     * column; for example row 5, column 3 on a 40-column map gives 203.
     */
    private int heroTileIndex = 0;
    /**
     * Set when the map 0 entrance that needs a scene above 42 is used. updateMessage enters map 24
     * once the tip shown with it closes.
     */
    private boolean pendingMapEntry = false;
    /**
     * Camera offset: a map point at x is drawn at x + cameraX. scrollView keeps it between 0 and
     * 240 - mapCols * tileWidth, and the same holds vertically with 320 and mapRows.
     */
    private int cameraX = 0;
    private int cameraY = 0;
    /**
     * Tile sheet shared by all layers, loaded from the first layer name in the map file.
     */
    private Image tileset = null;
    /**
     * Number of tile layers drawn. It is one fewer than the names in the map file, because the
     * last name stands for the collision layer.
     */
    private int layerCount = 0;
    private boolean isShopActive = false;
    // 地图缓冲
    private Image mapBuffer = null;
    // 卷动时使用的临时缓冲
    private Image scrollBuffer = null;
    private Graphics mapBufferGraphics;
    private Graphics scrollBufferGraphics;
    /**
     * Map size in tiles, read as single bytes from the map file, so each is at most 255.
     */
    private int mapCols = 0;
    private int mapRows = 0;
    // 单个 tile 宽度
    private int tileWidth = 0;
    // 单个 tile 高度
    private int tileHeight = 0;
    /**
     * Count of "$name#" entries read from the map header, the collision layer included.
     */
    private int layerEntryCount = 0;
    /**
     * Tile numbers per layer, indexed [layer][column][row]. A negative value leaves that cell
     * empty, so lower layers show through.
     */
    private byte[][][] tileIds;
    /**
     * Drawing transform per tile, indexed like tileIds. 1, 2 and 3 draw the tile through
     * ImageLoader.drawTransformed; any other value draws it as stored.
     */
    private byte[][][] tileTransforms;
    /**
     * Walkability per cell, indexed [column][row] and taken from the last layer of the map file.
     * isTileOpen treats nonzero as open and anything outside the map as closed.
     */
    private int[][] collisionMap;
    /**
     * Cell size used for the buffer layout, the scroll offset, particle spacing and script command
     * 9. The buffers are allocated at 16 pixels per tile whatever tile size the map file gives.
     */
    private int tileSize = 16;
    // 是否需要重绘整个地图缓冲
    private boolean fullRedraw = false;
    /**
     * Tiles needed to cover the screen, plus one for a partly visible tile: 240/16 + 1 = 16
     * columns and 320/16 + 1 = 21 rows with 16-pixel tiles.
     */
    private int viewCols;
    private int viewRows;
    // 地图缓冲当前对应的起始列、行
    private int drawnCol;
    /**
     * Set by drawGame after each full redraw or shift. When it differs from the camera's first
     * column or row, drawGame knows which way to shift the buffer.
     */
    private int drawnRow;
    // 音乐播放器
    private static Player bgmPlayer;
    /**
     * Track playing now: 0 menu, 1 field, 2 battle, or -1 for none. playMusic compares with it, so
     * repeated requests for the same track do nothing.
     */
    private static int currentBgm = -1;
    /**
     * Written by saveGame just before the inventory tables, so loadGameState knows whether each
     * table follows in the record.
     */
    private boolean noEquipBonusTable = false;
    private boolean noItemTable = false;
    // 是否可以“继续游戏”
    private boolean hasSave = false;
    /**
     * Characters revealed so far on the two visible dialog lines. startDialog makes a fresh pair
     * and updateDialog advances them.
     */
    private int[] typedChars = null;
    /**
     * Party, inventory and progress data. buildStoryImage creates it for story screen 0, and
     * resetGameState creates it before a save is loaded.
     */
    RoleSystem game;
    /**
     * Active battle, created by initBattle and released in state 47.
     */
    private BattleScreen battle;
    /**
     * Set by an enemy touch or by script command 10 with key 2. drawGame then flashes the screen
     * and calls setState(45) on the 11th frame, and initBattle clears the flag.
     */
    private boolean battlePending = false;
    /**
     * Passed to BattleScreen; it is false for scripted battles, so they cannot be left.
     */
    private boolean canExit = true;
    private boolean battleOption = true;
    /**
     * subState to return to after billing offer 5 closes. The pause menu sets it to 14 so that the
     * menu reopens.
     */
    int nextState = 0;
    /**
     * Frames of the pre-battle flash. drawGame resets it to 0 on every frame without a pending
     * battle.
     */
    private int flashTick = 0;
    // 每行：{角色下标, 空闲计时}
    private int[][] defeatedEnemies = null;
    /**
     * Set by command 10 with key 2 for the listed scenes. initBattle then uses the fixed fight for
     * sceneId instead of a random group for mapId, and state 47 clears it.
     */
    private boolean scriptedBattle = false;
    private StatusScreen enhanceScreen = null;
    private ItemScreen shopScreen = null;
    /**
     * Shared with the shop and enhance screens. run updates a screen while this is 0, and once it
     * reads 1 it closes and frees the screen and resets this to 0.
     */
    public static int screenResult = 0;
    private EquipScreen equipScreen = null;
    /**
     * Shared menu art loaded by loadImages and handed to the equipment, shop and enhance screens.
     * releaseImages drops most of it.
     */
    private static Image[] menuFrameTiles = null;
    private static Image[] equipScreenIcons = null;
    private static Image iconStrip = null;
    static Image[] tabBarFrameTiles = null;
    static Image[] buttonImages = null;
    static Image[] tabImages = null;
    /**
     * Rewards of the chest being opened, created from chestId. subState 28 shows
     * labels[rewardIndex] and applies entries[rewardIndex], one per action press.
     */
    private RewardList rewardList = null;
    /**
     * Trigger id of the touched chest, copied by canMoveFreely and passed to RewardList.
     */
    private int chestId = 0;
    private int rewardIndex = 0;
    /**
     * Opened flags per map and chest, [mapId][chest number], sized 31 maps by 11 chests.
     * markChestOpened sets them, and loadSceneObjects reads them so that opened chests are spawned
     * open.
     */
    private boolean[][] openedChests = null;
    private boolean[] switchesOn = null;
    /**
     * Loaded cutscene rows of four ints: column 0 is the command that updateField runs, and
     * columns 1 to 3 are its arguments.
     */
    private int[][] script = null;
    /**
     * Coarse clock raised every 100 ms by run. Script command 3 zeroes it and waits until it
     * passes waitDuration, so a duration of 20 waits about 2 s.
     */
    private int waitTicks = 0;
    /**
     * When true the tip box (subState 27) waits for a key; when false it closes by itself after 30
     * ticks.
     */
    private boolean waitForKey = false;
    /**
     * Black cover over the map and actors. Script command 16 sets it, and command 17 and several
     * scene endings clear it.
     */
    private boolean blackout = false;
    /**
     * While true, drawGame shows animImage centred on black over the map. Script commands 22 and
     * 23 turn it on and off.
     */
    private boolean cgShown = false;
    /**
     * A command 3 wait is running; the check at the end of updateField advances the script when
     * the wait is over.
     */
    private boolean scriptWaiting = false;
    private int waitDuration = 0;
    /**
     * A script actor is walking a patrol path. While set, actor updates move into the
     * followingPath block of updateField and a marker is drawn over that actor.
     */
    private boolean followingPath = false;
    private int pathActorType = 0;
    /**
     * A cutscene script is running: keys cannot move the hero, and updateField runs the command at
     * scriptRow each frame.
     */
    private boolean scriptRunning = false;
    /**
     * Current row of script. Commands that take several frames leave it unchanged until they
     * finish and then add one; choice set 1 can jump 22 rows further.
     */
    private int scriptRow = 0;
    /**
     * Set by startStory for NPC scripts, so that party followers stay visible while the script
     * runs. loadScene and command 10 with key 0 clear it.
     */
    private boolean storyMode = false;
    /**
     * Autopilot is active: updateField sets direction flags each frame until the hero stands on
     * tile moveTargetX, moveTargetY.
     */
    private boolean hasTarget = false;
    private int moveTargetX = 0;
    private int moveTargetY = 0;
    /**
     * Hero position saved when command 2 or 9 starts an autopilot walk, so that command 4 can put
     * the hero back there.
     */
    private int savedPlayerX = 0;
    private int savedPlayerY = 0;
    /**
     * Speaker names read at speakerId - 1 by drawGame for ids below 100; ids from 100 up read
     * npcNames instead.
     */
    private String[] speakerNames = new String[]{"陆轩", "慕容雪", "眉儿", "玫瑰", "鬼谷子", "慕容雪", "眉儿", "玫瑰", "张仪", "徐福", "贾神医", "女妖", "众人", "老者", "秦王", " ", " ", " ", "", "", ""};
    /**
     * Padded the same way as speakerNames, so both name tables can be indexed over the same
     * range.
     */
    private String[] npcNames = new String[]{"假宝玉", "赛如花", "黑土", "白云", "赌徒甲", "赌徒乙", "秦宫卫兵", "药品商人", "装备商人", "武器商人", "张府门人", "乞丐", "算命先生", "老人", "小童", "强化商人", " ", " ", " ", "", "", ""};
    /**
     * The two lines of the yes/no prompt in subState 17, set by handleCommand(17).
     */
    private String choiceA = null;
    private String choiceB = null;
    /**
     * Selected yes/no line, 0 or 1; Up and Down wrap between them.
     */
    private int yesNoIndex = 0;
    private int effectIndex = 0;
    /**
     * Wrapped lines of the tip box. handleCommand(27) builds them from the pending tipText and
     * then clears tipText.
     */
    private String[] tipLines = null;
    private String tipText = null;
    /**
     * Frame counter for timed effects. endEffect resets it only while a script runs, and resetAnim
     * resets it in every case.
     */
    private int effectTick = 0;
    /**
     * An effect started by script command 12 or 15 is being drawn; while it is true, updateField
     * runs no script commands.
     */
    private boolean effectActive = false;
    // 当前剧情进度
    static int sceneId = 0;
    /**
     * Full-screen picture shown while cgShown is true; command 22 loads it for scenes 4 and 10.
     */
    private Image animImage = null;
    /**
     * Selects what closeStoryText does after a caption: 0 resumes the script in the field, 1
     * switches to state 48.
     */
    private int dialogTarget = 0;
    // 特效参数：0.类型 1.x 2.y
    private int[] effectParams = new int[3];
    private Sprite effectSprite = null;
    /**
     * Caption number used by handleCommand(29), which reads the file numbered one higher.
     */
    private int captionIndex = 0;
    /**
     * Choice set opened by command 13; it decides the outcome in run's subState 40 handling.
     */
    private int choiceType = 0;
    private int choiceIndex = 0;
    /**
     * Option labels of the choice list (subState 40), filled by command 13 together with
     * choicePrompt and cleared when the list closes.
     */
    private String[] choices = null;
    private String choicePrompt = null;
    /**
     * Frames the map name banner has shown since loadScene reset it; the banner shows while this
     * is below 30.
     */
    private int mapNameTicks = 0;
    /**
     * Banner text per mapId. drawGame indexes it directly, so every map id in use needs an entry.
     */
    private static final String[] mapNames = {"", "鬼谷", "鬼谷子屋", "桃源村外", "慕容雪屋", "桃源村", "咸阳城", "皇宫",
                                   "张仪府", "玫瑰庄园", "商店", "天山一", "天山二", "南海码头外", "南海码头", "船舱",
                                   "海底一", "海底二", "海底三", "地牢一", "地牢二", "地牢三", "地下宫殿", "地下祭坛",
                                   "大禹水道一", "大禹水道二", "纯阳塔一", "纯阳塔二", "纯阳塔三", "纯阳塔四", "纯阳塔五"};
    /**
     * Static flags set by purchases 10 and 11 when their counts reach the limit.
     */
    public static boolean debugShow = false;
    public static boolean extraUnlocked = false;
    private boolean hasPendingEvent = false;
    /**
     * Wrapped billing prompt drawn by paintDialog in dialogState 0; handleCommand(50) and
     * purchaseItem rebuild it.
     */
    private String[] messageLines = null;
    /**
     * Billing overlay view: 0 asks, 1 reports success, 2 reports failure. handleCommand(50) starts
     * at 1 when the item's limit is already reached.
     */
    private int dialogState = 0;
    /**
     * Billing item number 0 to 11. It indexes billingMessages, counts and eventLimits and selects
     * the branches in purchaseItem, updatePendingAction and paintDialog.
     */
    static int currentIndex = 0;
    /**
     * Set to 2 by purchase 2 and to 4 by purchase 4, and written to storage by saveRecords.
     */
    private int difficulty = 1;
    /**
     * Set to 2 by purchase 3 and written to storage by saveRecords.
     */
    private int rewardRate = 1;
    private SmsSender sender = null;
    private String number = "106600000";
    private String content = "YOUR_SMS_CODE";
    /**
     * Fixed opening of every billing prompt; handleCommand(50) appends the item's message and its
     * current count.
     */
    private String billingPrompt = "您将使用由示例科技提供的助理业务，需支付2元，共需发送1条供费短信。请点击确定发送第1条。";

    /**
     * Twelve item descriptions, one per currentIndex 0 to 11, parallel to counts and eventLimits.
     */
    private static final String[] billingMessages={ //短信
        "开启御剑飞行。需支付信息费2元，不含通信费，继续点播开始后享受服务，返回则不扣费。共发1条短信，已发送",
        "开启妙手空空。需支付信息费2元，不含通信费，继续点播开始后享受服务，返回则不扣费。共发1条短信，已发送",
        "开启双倍经验。需支付信息费2元，不含通信费，继续点播开始后享受服务，返回则不扣费。共发1条短信，已发送",
        "开启双倍金钱。需支付信息费2元，不含通信费，继续点播开始后享受服务，返回则不扣费。共发1条短信，已发送",
        "开启四倍经验。需支付信息费2元，不含通信费，继续点播开始后享受服务，返回则不扣费。共发1条短信，已发送",
        "购买5000金钱，赠送5个强化用的血晶石。需支付信息费2元，不含通信费，继续点播开始后享受服务，返回则不扣费。共发1条短信，已发送",
        "开启即时存档。需支付信息费2元，不含通信费，继续点播开始后享受服务，返回则不扣费。共发1条短信，已发送",
        "出谷继续进行游戏。需支付信息费2元，不含通信费，继续点播开始后享受服务，返回则不扣费。共发1条短信，已发送",
        "得到残剑的消息。需支付信息费2元，不含通信费，继续点播开始后享受服务，返回则不扣费。共发1条短信，已发送",
        "下山去救慕容。需支付信息费2元，不含通信费，继续点播开始后享受服务，返回则不扣费。共发1条短信，已发送",
        "使用破，消灭所有敌人。需支付信息费2元，不含通信费，继续点播开始后享受服务，返回则不扣费。共发1条短信，已发送",
        "复活所有人。需支付信息费2元，不含通信费，继续点播开始后享受服务，返回则不扣费。共发1条短信，已发送"
    };

    /**
     * Successful sends per billing item. An item counts as bought once its count reaches its
     * eventLimits entry. Items 5, 10 and 11 reset their count to 0 when they pay out, so they can
     * be bought again.
     */
    private static int[] counts = new int[12];
    /**
     * Sends needed per item. All are 1, so one successful send completes any purchase.
     */
    private static final int[] eventLimits = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Sets full-screen mode, loads shared images and clears the four floor switches, then enters
     * the splash state before starting the thread, so run's first tick already sees gameState 0
     * and its image.
     */
    public GameCanvas(iApp app) {
        this.setFullScreenMode(true); // 切换至全屏模式，再使用getWidth、getHeight系列方法获取尺寸即为全屏尺寸
        this.app = app;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); // 创建字体
        this.yesImage = ImageLoader.loadImage("/ui/yes.png");
        this.noImage = ImageLoader.loadImage("/ui/no.png"); // 加载文本图片
        ImageLoader.loadImage("/ui/sys.png");
        this.heroFacing = 1;
        // One flag per switch of maps 27 to 30. A switch index of 4 or higher would throw.
        this.switchesOn = new boolean[4];
        for (int i = 0; i < this.switchesOn.length; ++i) {
            this.switchesOn[i] = false;
        }
        this.setState(0);
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Drops references so images can be reclaimed. bottomPanelTiles, menuImages and frameTiles are
     * static, so every instance loses them, and they must be reloaded before they are drawn again.
     */
    private void releaseResources() {
        this.releaseTalkResources();

        this.frameTiles = null;

        this.mapBuffer = null;
        this.scrollBuffer = null;
        this.loadingSprites = null;
        this.loadingImage = null;
        this.menuImages = null;
        this.bottomPanelTiles = null; // 释放资源
    }

    /**
     * Draws the frame for gameState at fixed 240 by 320 coordinates. After the switch the clip is
     * reset, the soft-key images go into the bottom corners, and screenBlanked can still black
     * everything out.
     */
    protected final void paint(Graphics g) {
        g.setFont(font);
        switch (gameState) {
            case 0: {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.background, 240 / 2, 320 / 2, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            // Sound prompt: two centred lines and two answer labels in the bottom corners, placed
            // to match run's case 1, where confirm (left) turns music on and back (right) turns it
            // off.
            case 1: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("\u5f00\u542f\u97f3\u4e50\u5417\uff1f", 240 / 2, 149, Graphics.TOP | Graphics.HCENTER);
                g.drawString("\uff08\u5173\u95ed\u97f3\u4e50\u6e38\u620f\u66f4\u52a0\u6d41\u7545\uff09", 240 / 2, 171, Graphics.TOP | Graphics.HCENTER);
                g.setColor(16777215);
                g.drawString("\u662f", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("\u5426", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            // Shared loading screen: the three loading sprites animate here, and the progress
            // image is uncovered as frameCount rises.
            case 2:
            case 5:
            case 7:
            case 43:
            case 45: {
                g.setColor(0x101010);
                g.fillRect(0, 0, 240, 320);
                if (this.loadingSprites != null) {
                    for (int i = 0; i < 3; ++i) {
                        if (this.loadingSprites[i] != null) {
                            this.loadingSprites[i].update();
                            this.loadingSprites[i].draw(g, 240 / 2, 260 + i * 6);
                        }
                    }
                }
                if (this.loadingImage != null) {
                    // frameCount is raised by repaintAndCount. With a 200-pixel image, frameCount
                    // 4 shows 80 pixels, and counts above 10 only make the clip wider than the
                    // image.
                    int barW = this.loadingImage.getWidth();
                    int barH = this.loadingImage.getHeight();
                    // reveal the loading image proportionally to the progress (0..10)
                    g.setClip(240 / 2 - barW / 2, 75, barW * frameCount / 10, barH);
                    g.drawImage(this.loadingImage, 240 / 2, 75, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case 3: {
                if (subState == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    // Intro phase 0 draws only the falling image on black. Phase 1 is a plain
                    // white frame, phase 2 adds the background and the bottom bar, and phases 3
                    // and 4 add the sliding and uncovered images.
                    if (this.animPhase == 0) {
                        // This image is placed dropDistance - 379 pixels down, so it stays above
                        // the top edge until dropDistance passes 379.
                        g.drawImage(menuImages[0], 155, dropDistance - 379, 0);
                    }
                    if (this.animPhase == 1) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 240, 320);
                    }
                    if (this.animPhase == 2) {
                        g.drawImage(menuImages[1], 0, 0, 0);
                        g.drawImage(menuImages[0], 155, dropDistance - 379, 0);
                        g.drawImage(menuImages[2], 0, 291, 0);
                    }
                    if (this.animPhase == 3 || this.animPhase == 4) {
                        g.drawImage(menuImages[1], 0, 0, 0);
                        g.drawImage(menuImages[6], 240 - slideDistance, 100, 0);
                        g.drawImage(menuImages[0], 155, dropDistance - 379, 0);
                        g.drawImage(menuImages[2], 0, 291, 0);
                        if (this.animPhase == 4) {
                            // Clipping to revealWidth reveals menuImages[3] from the left; the clip
                            // is reset before the overlay is drawn.
                            g.setClip(15, 50, revealWidth, menuImages[3].getHeight());
                            g.drawImage(menuImages[3], 15, 50, 0);
                        }
                    }
                }
                if (subState == 4) {
                    g.drawImage(menuImages[1], 0, 0, 0);
                    // The x offset is centred using menuImages[5]'s width, not the width of
                    // menuImages[4] being drawn.
                    g.drawImage(menuImages[4], 240 / 2 - menuImages[5].getWidth() / 2 - 13, 247, 0);
                    g.setColor(0xFFFFFF);
                    // titleMenuIndex must be a valid index into titleMenuItems.
                    g.drawString(titleMenuItems[titleMenuIndex], 240 / 2, 250, Graphics.TOP | Graphics.HCENTER);
                }
                if (subState == 1) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    paintBackdrop(g, 0, 0, 240, 320, 0x395839);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u5e2e\u52a9", 240 / 2, 10, Graphics.TOP | Graphics.HCENTER);
                    if (this.helpLines != null) {
                        // Pages before the last show a full linesPerPage lines; the last page
                        // shows only the remainder, e.g. 23 lines at 10 per page gives pages 0 and
                        // 1 full and page 2 with 3 lines.
                        if (this.helpPage < this.helpLines.length / linesPerPage) {
                            for (int i = this.helpPage * linesPerPage; i < this.helpPage * linesPerPage + linesPerPage; ++i) {
                                g.drawString(this.helpLines[i], 240 / 2, 32 + (i - this.helpPage * linesPerPage) * 22, Graphics.TOP | Graphics.HCENTER);
                            }
                        } else {
                            // When the line count divides evenly, length % linesPerPage is 0 and
                            // this page draws nothing, so helpPage must stay below length /
                            // linesPerPage for text to appear.
                            for (int i = this.helpPage * linesPerPage; i < this.helpPage * linesPerPage + this.helpLines.length % linesPerPage; ++i) {
                                g.drawString(this.helpLines[i], 240 / 2, 32 + (i - this.helpPage * linesPerPage) * 22, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                    if (this.helpHasMorePages) {
                        g.setColor(0xFFFFFF);
                        g.drawString("\u7ffb\u9875", 0, 298, 0);
                    }
                }
                if (subState == 2) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    paintBackdrop(g, 0, 0, 240, 320, 0x395839);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u5173\u4e8e", 240 / 2, 10, Graphics.TOP | Graphics.HCENTER);
                    if (this.aboutLines != null) {
                        // About lines use the same paging as the help page, but are left-aligned
                        // at x 10 and start at y 62.
                        if (this.aboutPage < this.aboutLines.length / linesPerPage) {
                            for (int i = this.aboutPage * linesPerPage; i < this.aboutPage * linesPerPage + linesPerPage; ++i) {
                                g.drawString(this.aboutLines[i], 10, 62 + (i - this.aboutPage * linesPerPage) * 22, 0);
                            }
                        } else {
                            for (int i = this.aboutPage * linesPerPage; i < this.aboutPage * linesPerPage + this.aboutLines.length % linesPerPage; ++i) {
                                g.drawString(this.aboutLines[i], 10, 62 + (i - this.aboutPage * linesPerPage) * 22, 0);
                            }
                        }
                    }
                    if (this.aboutHasMorePages) {
                        g.setColor(0xFFFFFF);
                        g.drawString("\u7ffb\u9875", 10, 298, 0);
                    }
                }
                if (subState == 3) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    paintBackdrop(g, 0, 0, 240, 320, 0x395839);
                    g.setColor(0xFFFFFF);
                    // This break leaves the whole switch, so only one of the two labels is drawn.
                    if (this.soundOn) {
                        g.drawString(GameResources.labels[0] + "\u5f00", 240 / 2, 140, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    g.drawString(GameResources.labels[0] + "\u5173", 240 / 2, 140, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case 8: {
                drawGame(g);
                break;
            }
            case 44: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setClip(0, 30, 240, 260);
                // The story text image scrolls up one pixel per tick and is clipped to the
                // band from y 30 to 290.
                g.drawImage(this.storyTextImage, 0, 280 - this.subtitleScroll, 0);
                ImageLoader.resetClip(g);
                g.setColor(0xFF0000);
                // The skip hint is drawn only on even 4-tick blocks, so it blinks on and off every
                // 4 ticks, about 0.2 s.
                if (tickCount / 4 % 2 == 0) {
                    g.drawString("\u63090\u952e\u8df3\u8fc7", 240 / 2, 298, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            // Battle screen; while subState is 50 the billing overlay is drawn over it.
            case 46: {
                battle.paint(g);
                if (subState == 50) {
                    paintDialog(g);
                }
                break;
            }
            default:
                break;
        }
        ImageLoader.resetClip(g);
        // Soft-key images sit 4 pixels in from the bottom corners, measured from their own width
        // and height.
        if (this.leftButtonImage != null) {
            g.drawImage(this.leftButtonImage, 4, 320 - this.leftButtonImage.getHeight() - 4, 0);
        }
        if (this.rightButtonImage != null) {
            g.drawImage(this.rightButtonImage, 240 - this.rightButtonImage.getWidth() - 4, 320 - this.rightButtonImage.getHeight() - 4, 0);
        }
        // The loading screens (2, 5, 7, 43, 45) keep their content while screenBlanked is set;
        // every other screen is blanked to black after all drawing, overlay and soft-key images
        // included.
        if (this.screenBlanked && gameState != 7 && gameState != 2 && gameState != 43 && gameState != 45 && gameState != 5) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
    }

    /**
     * Rebuilds role data and inventory objects from the raw tables held by game, which come either
     * from a fresh RoleSystem or from loadGameState; call it after those tables are final.
     */
    private void loadGameData() {
        int i;
        // Column 0 of each roleState row is the role id passed to both loaders.
        for (i = 0; i < game.roleState.length; ++i) {
            game.loadRoleData("/role_data", game.roleState[i][0]);
            game.rebuildSkills(game.roleState[i][0]);
        }
        game.rebuildEquipSlots();
        ConfigSet inventory = game.inventory;
        // equipItems and items are rebuilt from their tables on each call. A null table leaves the
        // list null, which findKeyItem checks for before searching.
        inventory.equipItems = null;
        if (inventory.equipBonusTable != null) {
            inventory.equipItems = new EquipBonus[inventory.equipBonusTable.length];
            for (i = 0; i < inventory.equipItems.length; ++i) {
                inventory.equipItems[i] = new EquipBonus(inventory.equipBonusTable[i][0], inventory.equipBonusTable[i][1], inventory.equipBonusTable[i][2]);
            }
        }
        inventory.items = null;
        if (inventory.itemTable != null) {
            inventory.items = new ItemData[inventory.itemTable.length];
            for (i = 0; i < inventory.items.length; ++i) {
                inventory.items[i] = new ItemData(inventory.itemTable[i][0], inventory.itemTable[i][1]);
            }
        }
    }

    /**
     * Empties every particle slot and resets the count, so spawnParticles starts again at index 0.
     */
    private void clearParticles() {
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i] = null;
        }
        particleCount = 0;
    }

    /**
     * Call after clearParticles: the x position is derived from particleCount, and a leftover
     * count would push new particles past earlier ones and could overrun the array.
     */
    private void spawnParticles() {
        int i;
        if (this.mapId == 11 || this.mapId == 12) {
            for (i = 0; i < this.mapCols * this.tileSize / 4; ++i) {
                // Maps 11 and 12 place particles 4 pixels apart horizontally (0, 4, 8, ...), one
                // for every 4 pixels of mapCols * tileSize.
                addParticle(ImageLoader.random(0, 1), particleCount << 2,
                             ImageLoader.random(0, this.mapRows * this.tileSize),
                             ImageLoader.random(1, 2));
            }
        }
        if (this.mapId == 16 || this.mapId == 17 || this.mapId == 18) {
            // Maps 16 to 18 space particles 48 pixels apart, so they are far sparser, e.g. 10
            // columns of 24 pixels give 5 particles.
            for (i = 0; i < this.mapCols * this.tileSize / 48; ++i) {
                addParticle(ImageLoader.random(2, 3), particleCount * 48,
                             ImageLoader.random(0, this.mapRows * this.tileSize),
                             ImageLoader.random(2, 3));
            }
        }
    }

    /**
     * Stores the new particle at particleCount and then raises the count, which keeps particles
     * packed from index 0 within the 200 slots.
     */
    private void addParticle(int type, int mapX, int mapY, int speed) {
        Effect particle = new Effect(type, speed);
        particle.x = mapX;
        particle.y = mapY;
        this.particles[particleCount] = particle;
        ++particleCount;
    }

	/**
	 * 绘制地图、角色以及当前状态的画面
	 */
	private void drawGame(Graphics graphics) {
		try {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			// fullRedraw is set when a map loads or the hero is repositioned. Otherwise the buffer
			// only shifts by one tile in the scrolled direction. The redraw loops over the layers
			// in order, so later layers cover earlier ones.
			if (fullRedraw) {
				// 重绘整个地图缓冲
				for (int layer = 0; layer < layerCount; layer++) {
					// cameraX is 0 or below, so -cameraX / tileSize is the first map column on
					// screen; for example cameraX -37 with 16-pixel tiles gives column 2.
					int firstCol = -cameraX / tileSize;
					int firstRow = -cameraY / tileSize;
					int endCol = firstCol + viewCols + 1;
					int endRow = firstRow + viewRows + 1;
					// Tiles are numbered row by row across the sheet. In a 160-pixel-wide sheet
					// (10 per row), tile 13 is column 3 of row 1, with its source at (48, 16).
					int tilesPerRow = tileset.getWidth() / tileSize;
					for (int row = firstRow; row < endRow; row++) {
						int py = (row - firstRow) * tileSize;
						if (row >= 0 && row < mapRows) {
							for (int col = firstCol; col < endCol; col++) {
								if (col >= 0 && col < mapCols) {
									int px = (col - firstCol) * tileSize;
									byte tile = tileIds[layer][col][row];
									byte transform = tileTransforms[layer][col][row];
									if (tile >= 0) {
										// Clipping to one cell lets the whole sheet be drawn at an
										// offset, so only the wanted tile lands in the cell.
										mapBufferGraphics.setClip(px, py, tileWidth, tileHeight);
										int srcX = tile % tilesPerRow * tileSize;
										int srcY = tile / tilesPerRow * tileSize;
										// For transforms the sheet is drawn transformed, so the
										// cell position is measured from the opposite edge: from
										// the bottom for 1, from the right for 2 and from both for
										// 3.
										if (transform == 1) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 1, px - srcX,
													py - (tileset.getHeight() - srcY - tileSize));
										} else if (transform == 2) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 2, px - (tileset.getWidth() - srcX - tileSize),
													py - srcY);
										} else if (transform == 3) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 3, px - (tileset.getWidth() - srcX - tileSize),
													py - (tileset.getHeight() - srcY - tileSize));
										} else {
											mapBufferGraphics.drawImage(tileset, px - srcX, py - srcY, 0);
										}
									}
								}
							}
						}
					}
					// Recording the first column and row drawn lets later frames detect a scroll
					// by comparing with the camera's first column and row.
					drawnCol = firstCol;
					drawnRow = firstRow;
					mapBufferGraphics.setClip(0, 0, 240, 320);
				}
				fullRedraw = false;
			} else {
				// 只卷动缓冲并补画新露出的一行或一列
				int firstCol = -cameraX / tileSize;
				// Only one direction is handled per frame, tested in the order right, left, down,
				// up. If the column and the row both change, the row is caught up on the next
				// frame, because drawnRow is not updated here.
				int firstRow = -cameraY / tileSize;
				int cols = viewCols + 1;
				int rows = viewRows + 1;
				int lastRow = firstRow + rows - 1;
				int lastCol = firstCol + cols - 1;
				int tilesPerRow = tileset.getWidth() / tileSize;
				mapBufferGraphics.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
				// The view moved right: each strip is shifted one tile left through scrollBuffer,
				// and then the new last column is drawn on every layer.
				if (drawnCol < firstCol) {
					for (int row = viewRows; row >= 0; row--) {
						int y = row * tileWidth;
						scrollBufferGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
						scrollBufferGraphics.drawImage(mapBuffer, -tileWidth, -y, 0);
						mapBufferGraphics.drawImage(scrollBuffer, 0, y, 0);
					}
					for (int layer = 0; layer < layerCount; layer++) {
						if (lastCol >= 0 && lastCol < mapCols) {
							for (int row = firstRow; row < firstRow + rows; row++) {
								if (row >= 0 && row < mapRows) {
									int py = (row - firstRow) * tileSize;
									int px = (lastCol - firstCol) * tileSize;
									byte tile = tileIds[layer][lastCol][row];
									byte transform = tileTransforms[layer][lastCol][row];
									if (tile >= 0) {
										mapBufferGraphics.setClip(px, py, tileWidth, tileHeight);
										int srcX = tile % tilesPerRow * tileSize;
										int srcY = tile / tilesPerRow * tileSize;
										if (transform == 1) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 1, px - srcX,
													py - (tileset.getHeight() - srcY - tileSize));
										} else if (transform == 2) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 2, px - (tileset.getWidth() - srcX - tileSize),
													py - srcY);
										} else if (transform == 3) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 3, px - (tileset.getWidth() - srcX - tileSize),
													py - (tileset.getHeight() - srcY - tileSize));
										} else {
											mapBufferGraphics.drawImage(tileset, px - srcX, py - srcY, 0);
										}
									}
								}
							}
						}
					}
					drawnCol = firstCol;
				} else if (drawnCol > firstCol) {
					for (int row = viewRows; row >= 0; row--) {
						scrollBufferGraphics.drawImage(mapBuffer, 0, -(row * tileSize), 0);
						mapBufferGraphics.drawImage(scrollBuffer, tileWidth, row * tileSize, 0);
					}
					for (int layer = 0; layer < layerCount; layer++) {
						if (firstCol >= 0 && firstCol < mapCols) {
							for (int row = firstRow; row < firstRow + rows; row++) {
								if (row >= 0 && row < mapRows) {
									int py = (row - firstRow) * tileSize;
									byte tile = tileIds[layer][firstCol][row];
									byte transform = tileTransforms[layer][firstCol][row];
									if (tile >= 0) {
										mapBufferGraphics.setClip(0, py, tileWidth, tileHeight);
										int srcX = tile % tilesPerRow * tileSize;
										int srcY = tile / tilesPerRow * tileSize;
										if (transform == 1) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 1, -srcX,
													py - (tileset.getHeight() - srcY - tileSize));
										} else if (transform == 2) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 2, -(tileset.getWidth() - srcX - tileSize),
													py - srcY);
										} else if (transform == 3) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 3, -(tileset.getWidth() - srcX - tileSize),
													py - (tileset.getHeight() - srcY - tileSize));
										} else {
											mapBufferGraphics.drawImage(tileset, -srcX, py - srcY, 0);
										}
									}
								}
							}
						}
					}
					drawnCol = firstCol;
				} else if (drawnRow < firstRow) {
					for (int row = 1; row <= viewRows; row++) {
						scrollBufferGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
						scrollBufferGraphics.drawImage(mapBuffer, 0, -row * tileHeight, 0);
						mapBufferGraphics.drawImage(scrollBuffer, 0, (row - 1) * tileHeight, 0);
					}
					for (int layer = 0; layer < layerCount; layer++) {
						if (lastRow >= 0 && lastRow < mapRows) {
							for (int col = firstCol; col < firstCol + cols; col++) {
								if (col >= 0 && col < mapCols) {
									int py = (lastRow - firstRow) * tileSize;
									int px = (col - firstCol) * tileSize;
									byte tile = tileIds[layer][col][lastRow];
									byte transform = tileTransforms[layer][col][lastRow];
									if (tile >= 0) {
										mapBufferGraphics.setClip(px, py, tileWidth, tileHeight);
										int srcX = tile % tilesPerRow * tileSize;
										int srcY = tile / tilesPerRow * tileSize;
										if (transform == 1) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 1, px - srcX,
													py - (tileset.getHeight() - srcY - tileSize));
										} else if (transform == 2) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 2, px - (tileset.getWidth() - srcX - tileSize),
													py - srcY);
										} else if (transform == 3) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 3, px - (tileset.getWidth() - srcX - tileSize),
													py - (tileset.getHeight() - srcY - tileSize));
										} else {
											mapBufferGraphics.drawImage(tileset, px - srcX, py - srcY, 0);
										}
									}
								}
							}
						}
					}
					drawnRow = firstRow;
				} else if (drawnRow > firstRow) {
					for (int row = viewRows; row >= 0; row--) {
						scrollBufferGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
						scrollBufferGraphics.drawImage(mapBuffer, 0, -(row * tileSize), 0);
						mapBufferGraphics.drawImage(scrollBuffer, 0, (row + 1) * tileSize, 0);
					}
					for (int layer = 0; layer < layerCount; layer++) {
						if (firstRow >= 0 && firstRow < mapRows) {
							for (int col = firstCol; col < firstCol + cols; col++) {
								if (col >= 0 && col < mapCols) {
									int px = (col - firstCol) * tileSize;
									byte tile = tileIds[layer][col][firstRow];
									byte transform = tileTransforms[layer][col][firstRow];
									if (tile >= 0) {
										mapBufferGraphics.setClip(px, 0, tileWidth, tileHeight);
										int srcX = tile % tilesPerRow * tileSize;
										int srcY = tile / tilesPerRow * tileSize;
										if (transform == 1) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 1, px - srcX,
													-(tileset.getHeight() - srcY - tileSize));
										} else if (transform == 2) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 2, px - (tileset.getWidth() - srcX - tileSize),
													-srcY);
										} else if (transform == 3) {
											ImageLoader.drawTransformed(mapBufferGraphics, tileset, (byte) 3, px - (tileset.getWidth() - srcX - tileSize),
													-(tileset.getHeight() - srcY - tileSize));
										} else {
											mapBufferGraphics.drawImage(tileset, px - srcX, -srcY, 0);
										}
									}
								}
							}
						}
					}
					drawnRow = firstRow;
				}
			}
			// Sub-tile part of the camera. With cameraX -37 and tileSize 16 it is -37 + 2 * 16 =
			// -5, so the tile-aligned buffer is drawn 5 pixels to the left.
			int offsetX = cameraX + -cameraX / tileSize * tileSize;
			int offsetY = cameraY + -cameraY / tileSize * tileSize;
			graphics.drawImage(mapBuffer, offsetX, offsetY, 0);
			ImageLoader.resetClip(graphics);

			// 地图物件，只画屏幕内的
			for (int i = 0; i < objectCount; i++) {
				// Objects are culled with their centre and size, so one that overlaps the screen
				// edge is still drawn.
				if (objects[i] != null) {
					MapObject object = objects[i];
					if (object.x + object.size / 2 > -cameraX && object.y + object.size / 2 > -cameraY
							&& object.x - object.size / 2 < -cameraX + 240
							&& object.y - object.size / 2 < -cameraY + 320 && objects[i].visible) {
						object.sprite.draw(graphics, object.x + cameraX, object.y + cameraY);
					}
				}
			}

			// 角色按y坐标排序后绘制
			int count = 0;
			// On-screen actors are collected with their y and then exchange-sorted by y ascending,
			// so an actor lower on the screen is drawn later and overlaps those above it.
			int[] order = new int[actorCount];
			int[] depths = new int[actorCount];
			for (int i = 0; i < depths.length; i++) {
				if (isOnScreen(actors[i])) {
					depths[count] = actors[i].y;
					order[count] = i;
					count++;
				}
			}
			for (int i = 0; i < count; i++) {
				for (int k = i + 1; k < count; k++) {
					if (depths[i] > depths[k]) {
						int depth = depths[i];
						depths[i] = depths[k];
						depths[k] = depth;
						int index = order[i];
						order[i] = order[k];
						order[k] = index;
					}
				}
			}
			for (int i = 0; i < count; i++) {
				int index = order[i];
				if (actors[index] != null && actors[index].active && (!scriptRunning || actors[index].type != 63)) {
					// Actor 0 is drawn here only when it is not on top. Other actors are drawn
					// only when they have a nonzero flag or an index past the flag table, and,
					// during cutscenes, only when storyMode is set.
					if (index == 0 ? !flying
							: index > game.partyMembers.length - 1
							|| game.partyMembers[index] != 0 && !flying && (!scriptRunning || storyMode)) {
						actors[index].draw(graphics, cameraX, cameraY);
					}
					// Non-hero actors that the hero is touching get a marker 35 pixels above their
					// position; the actor walking a script path gets one as well.
					if (actors[index].type != 1 && actors[index].touching) {
						actors[index].drawMarker(graphics, actors[index].x + cameraX, actors[index].y + cameraY - 35);
					}
					if (followingPath && pathActorType == actors[index].type) {
						actors[index].drawMarker(graphics, actors[index].x + cameraX, actors[index].y + cameraY - 35);
					}
				}
			}
			// The blackout is drawn after the map and actors, so only the flying hero, particles
			// and overlays can appear over it.
			if (blackout) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
			}
			// The flying hero is drawn last among the actors, above the blackout and every other
			// actor.
			if (flying) {
				actors[0].draw(graphics, cameraX, cameraY);
				if (followingPath && pathActorType == actors[0].type) {
					actors[0].drawMarker(graphics, actors[0].x + cameraX, actors[0].y + cameraY - 35 - 16);
				}
			}
			ImageLoader.resetClip(graphics);

			// 粒子（雪花、气泡）
			if (mapId == 11 || mapId == 12 || mapId == 16 || mapId == 17 || mapId == 18) {
				// Particles are drawn in map coordinates shifted by the camera, so they scroll
				// with the map.
				for (int i = 0; i < particleCount; i++) {
					if (particles[i] != null) {
						Effect particle = particles[i];
						// Kinds 0 and 1 are white dots of 2 and 1 pixels; kinds 2 and 3 are small
						// and large outline circles in a second colour.
						if (particle.kind == 0) {
							graphics.setColor(16777215);
							graphics.fillRect(particle.x + cameraX - 1, particle.y + cameraY - 1, 2, 2);
						}
						if (particle.kind == 1) {
							graphics.setColor(16777215);
							graphics.fillRect(particle.x + cameraX, particle.y + cameraY, 1, 1);
						}
						if (particle.kind == 2) {
							graphics.setColor(11854331);
							graphics.drawArc(particle.x + cameraX - 1, particle.y + cameraY - 1, 3, 3, 0, 360);
						}
						if (particle.kind == 3) {
							graphics.setColor(11854331);
							graphics.drawArc(particle.x + cameraX - 3, particle.y + cameraY - 3, 6, 6, 0, 360);
						}
					}
				}
			}

			// 地图名称提示
			if (!scriptRunning && mapId != 0) {
				// The map name shows for the first 30 frames after mapNameTicks is reset. The
				// counter stops at 30, so it never wraps.
				if (mapNameTicks < 30) {
					fadeAlpha = 92;
					fillAlphaRect(graphics, 0, 0, 0, 240, 26);
					ImageLoader.resetClip(graphics);
					graphics.setColor(16777215);
					graphics.drawString(mapNames[mapId], 120, 2, Graphics.TOP | Graphics.HCENTER);
				}
				if (mapNameTicks < 30) {
					mapNameTicks++;
				}
			}
			// A CG covers everything drawn so far with black and the picture, but the overlays
			// below still draw on top of it.
			if (cgShown) {
				ImageLoader.resetClip(graphics);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(animImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			}

			// 对话
			if (subState == 10) {
				graphics.setClip(0, 0, 240, 320);
				if (expressionSprite != null) {
					// Speakers 1 and 15 have their portrait anchored at the right edge (x 240);
					// every other speaker's portrait is anchored at the left edge.
					if (speakerId != 1 && speakerId != 15) {
						expressionSprite.draw(graphics, 0, 255);
					} else {
						expressionSprite.draw(graphics, 240, 255);
					}
				}
				drawDialogBox(graphics, 0, 255, 240, 65);
				// Speaker 127 shows no name. Ids below 100 take their name from speakerNames and
				// ids from 100 from npcNames, while 69 and 73 to 78 use fixed name strings.
				if (speakerId != 127) {
					if (speakerId < 100) {
						if (speakerId == 69) {
							ImageLoader.drawOutlinedText(graphics, "\u79e6\u519b\u5c06\u9886", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId == 73) {
							ImageLoader.drawOutlinedText(graphics, "\u5e7d\u9b3c", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId == 74) {
							ImageLoader.drawOutlinedText(graphics, "\u96ea\u5c71\u53e4\u733f", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId == 75) {
							ImageLoader.drawOutlinedText(graphics, "\u795e\u9f99", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId == 76) {
							ImageLoader.drawOutlinedText(graphics, "\u5996\u5316\u5f90\u798f", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId == 77) {
							ImageLoader.drawOutlinedText(graphics, "\u5211\u5929", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId == 78) {
							ImageLoader.drawOutlinedText(graphics, "\u9646\u8f69\uff08\u5f71\uff09", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId != 8 && speakerId != 6 && speakerId != 7) {
							ImageLoader.drawOutlinedText(graphics, speakerNames[speakerId - 1], 27, 239, 5265275, 16777215, 0);
						} else {
							ImageLoader.drawOutlinedText(graphics, speakerNames[speakerId - 1], 156, 239, 5265275, 16777215, 0);
						}
					} else {
						ImageLoader.drawOutlinedText(graphics, npcNames[speakerId - 100], 27, 239, 5265275, 16777215, 0);
					}
				}
				graphics.setColor(16777215);
				// Two lines are shown at once unless the current line is the last one. Each line
				// is revealed by its own count in typedChars.
				if (dialogLine < dialogLines.length - 1) {
					drawTypingText(graphics, dialogLines[dialogLine], 20, 265, 2378004, 16711680, typedChars[0]);
					drawTypingText(graphics, dialogLines[dialogLine + 1], 20, 287, 2378004, 16711680, typedChars[1]);
				} else {
					drawTypingText(graphics, dialogLines[dialogLine], 20, 265, 2378004, 16711680, typedChars[0]);
				}
				inputLocked = false;
			}

			// 二选一
			if (subState == 17) {
				graphics.setClip(0, 0, 240, 320);
				drawDialogBox(graphics, 0, 256, 240, 65);
				graphics.setColor(0);
				graphics.drawString(choiceA, 60, 266, 0);
				graphics.drawString(choiceB, 60, 288, 0);
				// The selected line is drawn a second time in red over its black copy.
				if (yesNoIndex == 0) {
					graphics.setColor(16711680);
					graphics.drawString(choiceA, 60, 266, 0);
				}
				if (yesNoIndex == 1) {
					graphics.setColor(16711680);
					graphics.drawString(choiceB, 60, 288, 0);
				}
			}

			// 提示框
			if (subState == 27) {
				ImageLoader.resetClip(graphics);
				// The box grows 22 pixels per tip line plus 10 of padding; three lines give a
				// height of 76.
				int boxHeight = tipLines.length * 22 + 10;
				drawPanel(graphics, 20, 126, 200, boxHeight);
				graphics.setColor(16777215);
				for (int i = 0; i < tipLines.length; i++) {
					graphics.drawString(tipLines[i], 120, 131 + i * 22, Graphics.TOP | Graphics.HCENTER);
				}
			}
			if (subState == 13) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setClip(0, 22, 240, 276);
				String[] creditLines = null;
				for (int i = 0; i < creditLines.length; i++) {
					graphics.setColor(16777215);
					graphics.drawString(creditLines[i], 0, (320 - scrollAreaHeight) / 2 + 10 + i * 22 + scrollOffset, 0);
				}
				ImageLoader.resetClip(graphics);
			}
			if (subState == 12) {
				equipScreen.paint(graphics);
			}
			// The enhance and shop screens paint only while screenResult is 0. Once they report 1,
			// run releases them on its next tick.
			if (subState == 42) {
				if (screenResult == 0) {
					enhanceScreen.paint(graphics);
				}
			}
			if (subState == 30) {
				if (screenResult == 0) {
					shopScreen.paint(graphics);
				}
			}
			// Reward notice: the label of the current reward in a framed bar across the middle.
			// run applies the reward and moves to the next one on each action press.
			if (subState == 28) {
				String tip = rewardList.labels[rewardIndex];
				ImageLoader.resetClip(graphics);
				ImageLoader.drawPanel(graphics, menuFrameTiles, 3176074, 5, 145, 230, 35);
				graphics.setColor(16777215);
				graphics.drawString(tip, 120, 150, Graphics.TOP | Graphics.HCENTER);
			}

			// 暂停菜单
			if (subState == 14) {
				// Pause menu list: items are drawn as vertical columns 22 pixels apart from x 33,
				// and the cursor image is placed 6 pixels left of the selected column.
				if (menuMode == 0) {
					if (talkImages != null) {
						graphics.drawImage(talkImages[0], 120, 96, Graphics.TOP | Graphics.HCENTER);
					}
					if (menuCursor != null) {
						graphics.drawImage(menuCursor, 27 + menuIndex * 22, 112, 0);
					}
					for (int i = 0; i < pauseMenuItems.length; i++) {
						drawMenuItem(graphics, pauseMenuItems[i], 33 + i * 22, 120, 0);
						// The selected item is drawn again in white over its black copy.
						if (menuIndex == i) {
							drawMenuItem(graphics, pauseMenuItems[i], 33 + i * 22, 120, 16777215);
						}
					}
				}
				// Modes 1, 2, 3, 10 and 11 replace the list with a framed notice: music state, the
				// save and load questions with their two answer labels, and the saved and no-save
				// messages.
				if (menuMode == 1) {
					drawPanel(graphics, 20, 133, 200, 54);
					graphics.setColor(0);
					if (soundOn) {
						graphics.drawString("\u97f3\u4e50\u5f00\u542f", 120, 144, Graphics.TOP | Graphics.HCENTER);
					} else {
						graphics.drawString("\u97f3\u4e50\u5173\u95ed", 120, 144, Graphics.TOP | Graphics.HCENTER);
					}
				} else if (menuMode == 2) {
					drawPanel(graphics, 20, 110, 200, 100);
					graphics.setColor(0);
					graphics.drawString("\u662f\u5426\u5b58\u6863\uff1f", 120, 121, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("\u662f", 25, 205, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawString("\u5426", 215, 205, Graphics.BOTTOM | Graphics.RIGHT);
				} else if (menuMode == 3) {
					drawPanel(graphics, 20, 110, 200, 100);
					graphics.setColor(0);
					graphics.drawString("\u662f\u5426\u8bfb\u6863\uff1f", 120, 121, Graphics.TOP | Graphics.HCENTER);
					graphics.drawString("\u662f", 25, 205, Graphics.BOTTOM | Graphics.LEFT);
					graphics.drawString("\u5426", 215, 205, Graphics.BOTTOM | Graphics.RIGHT);
				} else if (menuMode == 10) {
					drawPanel(graphics, 20, 140, 200, 40);
					graphics.setColor(0);
					graphics.drawString("\u5b58\u6863\u6210\u529f", 120, 151, Graphics.TOP | Graphics.HCENTER);
				} else if (menuMode == 11) {
					drawPanel(graphics, 20, 140, 200, 40);
					graphics.setColor(0);
					graphics.drawString("\u6ca1\u6709\u5b58\u6863", 120, 151, Graphics.TOP | Graphics.HCENTER);
				}
			}

			// 选项列表
			if (subState == 40) {
				// With two options boxHeight is 2 * 25 + 40 = 90, so the panel spans y 115 to 205
				// and top is 120. The prompt goes at top + 5 and option i at top + 30 + 25 * i.
				int optionCount = choices.length;
				int selected = choiceIndex;
				String[] items = choices;
				int boxHeight = optionCount * 25 + 15 + 25;
				int top = 160 - boxHeight / 2 + 5;
				drawPanel(graphics, 20, 160 - boxHeight / 2, 200, boxHeight);
				// The selected option gets a filled bar and outlined text; the loop below draws
				// the other options in black.
				ImageLoader.drawPanelBox(graphics, 54, top + 25 * selected + 25, 133, 25, 12419421, 12419421, 12342546, 9126164);
				ImageLoader.drawOutlinedText(graphics, items[selected], 120, top + 25 * selected + 5 + 25, 7546642, 16777215, Graphics.TOP | Graphics.HCENTER);
				graphics.setColor(16777215);
				graphics.drawString(choicePrompt, 120, top + 5, Graphics.TOP | Graphics.HCENTER);
				for (int i = 0; i < optionCount; i++) {
					if (selected != i) {
						graphics.setColor(0);
						graphics.drawString(items[i], 120, top + 25 * i + 5 + 25, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
			if (subState == 50) {
				paintDialog(graphics);
			}

			// 字幕滚动
			if (subState == 29) {
				// A missing caption throws here. drawGame's catch prints the trace, and the rest
				// of this frame, effects and battle flash included, is skipped.
				if (storyLines == null) {
					throw new NullPointerException("\u5b57\u5e55\u6ca1\u6709\u52a0\u8f7d\u8fdb\u6765");
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setClip(0, 0, 240, 260);
				graphics.setColor(16777215);
				for (int i = 0; i < storyLines.length; i++) {
					// Line i starts at y 260 + 22 * i and moves up one pixel per tick of
					// subtitleScroll. The clip ends at 260, so lines appear from the bottom of the
					// text area.
					graphics.drawString(storyLines[i], 120, 260 + i * 22 - subtitleScroll, Graphics.TOP | Graphics.HCENTER);
				}
				ImageLoader.resetClip(graphics);
				graphics.setColor(16711680);
				if (tickCount / 4 % 2 == 0) {
					graphics.drawString("\u63090\u952e\u8df3\u8fc7", 120, 298, Graphics.TOP | Graphics.HCENTER);
				}
			}

			// 特效
			if (effectActive) {
				// effectParams[0] selects the effect; script command 12 or 15 sets it. Timed cases
				// count effectTick per frame and call endEffect, which also advances a running
				// script.
				int effectType = effectParams[0];
				ImageLoader.resetClip(graphics);
				switch (effectType) {
					case 1:
						graphics.setColor(0);
						graphics.fillRect(0, 0, 240, 320);
						break;
					case 2:
						graphics.setColor(16777215);
						graphics.fillRect(0, 0, 240, 320);
						break;
					case 3:
						// 震屏
						if (effectTick % 2 == 0) {
							// The camera moves 2 pixels one way and then back, for 12 frames, so
							// it ends where it started.
							cameraX -= 2;
						} else {
							cameraX += 2;
						}
						effectTick++;
						if (effectTick > 11) {
							endEffect();
						}
						break;
					case 4:
						// Transition.play returns false once the transition is finished, which
						// ends the effect.
						if (!Transition.play(graphics, true, true, 5, 0, 0, 240, 320, 0, 3, 20)) {
							endEffect();
						}
						break;
					case 5:
						graphics.setColor(16777215);
						graphics.fillRect(0, 0, 240, 320);
						// Frames alternate black and white, starting with black, and the effect
						// ends after 11 frames.
						if (effectTick % 2 == 0) {
							graphics.setColor(0);
							graphics.fillRect(0, 0, 240, 320);
						}
						effectTick++;
						if (effectTick > 10) {
							endEffect();
						}
						break;
					case 6:
						// The sprite is created on first use; command 12 resets effectSprite to
						// null, so each new effect starts a fresh animation.
						if (effectSprite == null) {
							effectSprite = new Sprite("/battle/act/effect.sprite", "/battle/act/effect.png");
							effectSprite.setAnimation(13);
						}
						// A black ellipse under the sprite works as its ground shadow.
						fillEllipse(graphics, cameraX + effectParams[1], cameraY + effectParams[2], 16, 4);
						effectSprite.draw(graphics, cameraX + effectParams[1], cameraY + effectParams[2]);
						effectSprite.update();
						effectTick++;
						if (effectTick > 11) {
							endEffect();
						}
						break;
					case 7:
						if (effectSprite == null) {
							effectSprite = new Sprite("/spr/flash.sprite", "/spr/flash.png");
						}
						effectSprite.draw(graphics, cameraX + effectParams[1], cameraY + effectParams[2]);
						effectSprite.update();
						if (effectSprite.finished) {
							endEffect();
							effectSprite = null;
						}
						break;
					case 8:
						if (effectSprite == null) {
							effectSprite = new Sprite("/battle/act/effect.sprite", "/battle/act/effect.png");
							effectSprite.setAnimation(11);
						}
						fillEllipse(graphics, cameraX + effectParams[1], cameraY + effectParams[2], 48, 12);
						effectSprite.draw(graphics, cameraX + effectParams[1], cameraY + effectParams[2]);
						effectSprite.update();
						if (effectSprite.finished) {
							endEffect();
							effectSprite = null;
						}
						break;
					case 9:
						if (!Transition.play(graphics, true, false, 5, 0, 0, 240, 320, 0, 3, 20)) {
							endEffect();
						}
						break;
					case 10:
						// 淡入
						fillAlphaRect(graphics, 0, 0, 0, 240, 320);
						// This fade ends when fadeAlpha reaches zero or below; it then sets
						// screenBlanked and ends the effect.
						if ((fadeAlpha -= 10) <= 0) {
							screenBlanked = true;
							endEffect();
						}
						break;
					case 11:
						if (effectSprite == null) {
							effectSprite = new Sprite("/battle/act/effect.sprite", "/battle/act/effect.png");
							effectSprite.setAnimation(16);
						}
						effectSprite.draw(graphics, cameraX + effectParams[1], cameraY + effectParams[2]);
						effectSprite.update();
						if (effectSprite.finished) {
							endEffect();
							effectSprite = null;
						}
						break;
					case 12:
						if (effectSprite == null) {
							effectSprite = new Sprite("/battle/act/effect.sprite", "/battle/act/effect.png");
							effectSprite.setAnimation(22);
						}
						effectSprite.draw(graphics, cameraX + effectParams[1], cameraY + effectParams[2]);
						effectSprite.update();
						if (effectSprite.finished) {
							endEffect();
							effectSprite = null;
						}
						break;
					case 13:
						// 淡出
						fillAlphaRect(graphics, 0, 0, 0, 240, 320);
						// Command 12 starts this at fadeAlpha 0, an opaque layer in fillAlphaRect.
						// Rising 10 per frame, the black cover clears over 26 frames before the
						// effect ends.
						if ((fadeAlpha += 10) >= 255) {
							endEffect();
						}
						break;
					case 14:
						graphics.setColor(0);
						graphics.fillRect(0, 0, 240, 320);
						graphics.setColor(16777215);
						graphics.drawString("\u4e07\u91cc\u78a7\u6ce2\u971e\u6ee1\u5929\uff0c", 120, 116, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("\u76f8\u4f9d\u76f8\u504e\u6e21\u534e\u5e74\u3002", 120, 138, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("\u82e5\u5f97\u771f\u60c5\u5404\u76f8\u62a4\uff0c", 120, 160, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("\u53ea\u7fa1\u9e33\u9e2f\u4e0d\u7fa1\u4ed9\uff01", 120, 182, Graphics.TOP | Graphics.HCENTER);
						// The four verse lines are held on black for 45 frames, about 2.25 s at 50
						// ms per frame.
						effectTick++;
						if (effectTick > 44) {
							endEffect();
						}
						break;
					case 15:
						graphics.setColor(0);
						graphics.fillRect(0, 0, 240, 320);
						if (effectSprite == null) {
							effectSprite = new Sprite("/battle/act/effect.sprite", "/battle/act/effect.png");
							effectSprite.setAnimation(1);
						}
						// Unlike the other sprite effects, this one is placed in screen
						// coordinates with no camera offset.
						effectSprite.draw(graphics, effectParams[1], effectParams[2]);
						effectSprite.update();
						if (effectSprite.finished) {
							endEffect();
							effectSprite = null;
						}
						break;
					case 16:
						// 白色淡入
						fillAlphaRect(graphics, 16777215, 0, 0, 240, 320);
						// Starting from 255 (command 12 with key 16), the white cover becomes
						// opaque over 26 frames as fadeAlpha falls.
						if ((fadeAlpha -= 10) <= 0) {
							endEffect();
						}
						break;
					default:
						break;
				}
			}

			// 闪屏
			ImageLoader.resetClip(graphics);
			// Pre-battle flash: alternating white and black frames replace everything drawn above.
			if (battlePending) {
				flashTick++;
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				if (flashTick % 2 == 0) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
				}
				// On the 11th flash frame the battle loading state starts. The return skips the
				// reset of flashTick below, so the count survives between frames.
				if (flashTick == 11) {
					setState(45);
				}
				return;
			}
			flashTick = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    // Draws the given number of one-pixel rows of a translucent colour from the top of the screen.
    private static void fillAlphaRect(Graphics graphics, int color, int left, int top, int width, int rows) {
        int rowWidth = 240;
        int[] row = new int[rowWidth << 2];
        for (int x = 0; x < rowWidth; x++) {
            // The subtraction binds before the shift, so the alpha byte is 255 - fadeAlpha: 0
            // gives an opaque layer, 255 a clear one, and the map banner's 92 gives alpha 163.
            // fadeAlpha must stay within 0 to 255 for this to hold.
            int pixel = color | 128 - (-127 + fadeAlpha) << 24;
            row[x] = pixel;
        }
        for (int y = 0; y < rows; y++) {
            int remaining = rows - y;
            // Each pass draws one one-pixel row at y; the height expression gives 1 on every pass,
            // since remaining is at least 1 inside the loop.
            graphics.drawRGB(row, 0, 240, 0, y, 240, remaining > 1 ? 1 : remaining, true);
        }
    }

    /**
     * Game loop. waitTicks keeps a 100 ms clock, and each 50 ms frame picks the soft-key images,
     * updates the current gameState, repaints and advances tickCount. Any exception from a frame
     * is caught and ignored, so the loop keeps running.
     */
    public final void run() {
        long lastFrameTime = 0L;
        long lastSlowTick = 0L;
        while (true) {
            Thread.yield();
            try {
                // Every 100 ms waitTicks advances, wrapping to 0 after 999. That gives it a cycle
                // of about 100 seconds, independent of the frame rate.
                if (System.currentTimeMillis() - lastSlowTick >= 100L) {
                    lastSlowTick = System.currentTimeMillis();
                    waitTicks++;
                    if (waitTicks > 999) {
                        waitTicks = 0;
                    }
                }
                // Frames run every 50 ms, about 20 per second, so a tickCount of 20 is roughly one
                // second.
                if (System.currentTimeMillis() - lastFrameTime >= 50L) {
                    lastFrameTime = System.currentTimeMillis();
                    // soft key images for the current screen
                    switch (gameState) {
                        case 3:
                            if (subState == 4) {
                                leftButtonImage = null;
                                rightButtonImage = null;
                            }
                            if (subState == 0) {
                                leftButtonImage = null;
                                rightButtonImage = null;
                            }
                            if (subState == 1) {
                                leftButtonImage = null;
                                rightButtonImage = noImage;
                            }
                            if (subState == 2) {
                                leftButtonImage = null;
                                rightButtonImage = noImage;
                            }
                            if (subState == 3) {
                                leftButtonImage = yesImage;
                                rightButtonImage = noImage;
                            }
                            break;
                        case 8:
                            switch (subState) {
                                case 11:
                                    leftButtonImage = null;
                                    rightButtonImage = null;
                                    break;
                                case 12:
                                    leftButtonImage = yesImage;
                                    rightButtonImage = noImage;
                                    break;
                                case 13:
                                    leftButtonImage = null;
                                    rightButtonImage = noImage;
                                    break;
                                case 14:
                                    leftButtonImage = null;
                                    rightButtonImage = null;
                                    break;
                                case 17:
                                    leftButtonImage = null;
                                    rightButtonImage = null;
                                    break;
                                case 27:
                                    leftButtonImage = null;
                                    rightButtonImage = null;
                                    break;
                                case 28:
                                    leftButtonImage = null;
                                    rightButtonImage = null;
                                    break;
                                case 40:
                                    leftButtonImage = null;
                                    rightButtonImage = null;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            leftButtonImage = null;
                            rightButtonImage = null;
                            break;
                    }
                    switch (gameState) {
                        // Splash: at tick 20 the second image is shown on black, and after tick
                        // 40, about 2 s, the sound prompt follows.
                        case 0:
                            if (tickCount == 20) {
                                backgroundColor = 0;
                                background = ImageLoader.loadImage("/l1.png");
                            }
                            if (tickCount > 40) {
                                setState(1);
                            }
                            break;
                        case 1:
                            // On this screen, confirm turns sound on and the back key turns it
                            // off, and either one continues to loading. If both are set in one
                            // step, the later branch leaves sound off.
                            if (confirmPressed) {
                                clearKeyFlags();
                                soundOn = true;
                                setState(2);
                            }
                            if (backPressed) {
                                clearKeyFlags();
                                soundOn = false;
                                setState(2);
                            }
                            break;
                        case 2:
                            // Going back to the title first drops every actor and object.
                            for (int index = 0; index < objects.length; index++) {
                                objects[index] = null;
                            }
                            objectCount = 0;
                            for (int index = 0; index < actors.length; index++) {
                                actors[index] = null;
                            }
                            actorCount = 0;
                            // The repaintAndCount calls are spread between the real loading steps
                            // so the progress bar moves while images and text load. Their number
                            // decides how far the bar gets.
                            repaintAndCount();
                            repaintAndCount();
                            menuImages = new Image[8];
                            for (int index = 0; index < menuImages.length; index++) {
                                menuImages[index] = ImageLoader.loadImage(new StringBuffer("/menu/m").append(index).append(".png").toString());
                            }
                            repaintAndCount();
                            repaintAndCount();
                            repaintAndCount();
                            repaintAndCount();
                            repaintAndCount();
                            helpLines = ImageLoader.wrapText("5\u952e\u5bf9\u8bdd\uff0c7\u952e\u4efb\u52a1\u63d0\u793a\uff0c\u5de6\u8f6f\u4ef6\u7cfb\u7edf\u83dc\u5355\u3002\u6570\u5b57\u952e2\u30018\u30014\u30016\u6216\u4e0a\u4e0b\u5de6\u53f3\u5bfc\u822a\u952e\u5206\u522b\u4e3a\u5411\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u79fb\u52a8\u3002\u5f97\u5230\u63d0\u793a\u540e\u63099\u952e\u53ef\u5fa1\u5251\u98de\u884c\u3002",
                                    220);
                            aboutLines = ImageLoader.wrapText("\u53d1\u884c\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4", 230);
                            repaintAndCount();
                            // The frame tiles must be loaded before state 3 runs the main menu,
                            // whose help, about and sound screens draw their border with them.
                            loadFrameTiles();
                            repaintAndCount();
                            repaintAndCount();
                            setState(3);
                            break;
                        case 3:
                            updateMainMenu();
                            break;
                        case 7:
                            loadScene();
                            break;
                        case 8:
                            // Requested every field frame. playMusic returns at once while track 1
                            // already plays, so the music only restarts after the menu or a battle
                            // changed it.
                            playMusic(1);
                            switch (subState) {
                                case 10:
                                    // The talk update runs only while inputLocked is false.
                                    // startDialog sets it to true and paint clears it after drawing
                                    // the dialog box, so the dialogue advances only once it is
                                    // shown.
                                    if (!inputLocked) {
                                        updateDialog();
                                    }
                                    break;
                                case 11:
                                    updateField();
                                    break;
                                case 12:
                                    equipScreen.update();
                                    break;
                                case 13:
                                    if ((((Object[]) null).length - 1) * 22 > scrollAreaHeight - 20) {
                                        scrollOffset -= 3;
                                        if (scrollOffset < -((((Object[]) null).length - 2) * 22)) {
                                            scrollOffset = -((((Object[]) null).length - 2) * 22);
                                        }
                                    }
                                    break;
                                case 14:
                                    // Mode 0 is the menu list. The other modes are notices or
                                    // questions that return to mode 0 on their key.
                                    if (menuMode == 0) {
                                        if (leftHeld) {
                                            clearKeyFlags();
                                            menuIndex--;
                                            // Menu selection wraps around at both ends, so from
                                            // the first item Left goes to the last.
                                            if (menuIndex < 0) {
                                                menuIndex = pauseMenuItems.length - 1;
                                            }
                                        }
                                        if (rightHeld) {
                                            clearKeyFlags();
                                            menuIndex++;
                                            if (menuIndex > pauseMenuItems.length - 1) {
                                                menuIndex = 0;
                                            }
                                        }
                                        // The back key closes the menu and frees the talk images
                                        // before returning to the field.
                                        if (backPressed) {
                                            clearKeyFlags();
                                            releaseTalkImages();
                                            handleCommand(11);
                                        }
                                        if (confirmPressed || actionPressed) {
                                            clearKeyFlags();
                                            switch (menuIndex) {
                                                case 0:
                                                    handleCommand(11);
                                                    break;
                                                case 1:
                                                    menuMode = 2;
                                                    break;
                                                case 2:
                                                    menuMode = 3;
                                                    break;
                                                case 3:
                                                    // Offer 4 is shown only after offer 2 has reached
                                                    // its limit; before that, offer 2 is shown.
                                                    if (counts[2] >= eventLimits[2]) {
                                                        currentIndex = 4;
                                                        handleCommand(50);
                                                    } else {
                                                        currentIndex = 2;
                                                        handleCommand(50);
                                                    }
                                                    break;
                                                case 4:
                                                    currentIndex = 3;
                                                    handleCommand(50);
                                                    break;
                                                case 5:
                                                    // nextState 14 makes updatePendingAction reopen the
                                                    // pause menu when offer 5 closes.
                                                    nextState = 14;
                                                    currentIndex = 5;
                                                    handleCommand(50);
                                                    break;
                                                case 6:
                                                    if (soundOn) {
                                                        soundOn = false;
                                                    } else {
                                                        soundOn = true;
                                                    }
                                                    menuMode = 1;
                                                    break;
                                                case 7:
                                                    // Quitting to the title goes through loading state
                                                    // 2, which frees the map and reloads the menu art.
                                                    setState(2);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else if (menuMode == 1) {
                                        if (actionPressed | confirmPressed) {
                                            clearKeyFlags();
                                            menuMode = 0;
                                        }
                                    } else if (menuMode == 2) {
                                        // Saving writes the record and then shows the "saved"
                                        // notice, which any key closes.
                                        if (confirmPressed) {
                                            clearKeyFlags();
                                            saveGame();
                                            menuMode = 10;
                                        } else if (backPressed) {
                                            clearKeyFlags();
                                            menuMode = 0;
                                        }
                                    } else if (menuMode == 3) {
                                        // Loading a save rebuilds the world and scene, then goes
                                        // through the loading state (7) instead of returning to
                                        // the menu; with no save, mode 11 says so and the game goes on.
                                        if (confirmPressed && !hasSave) {
                                            clearKeyFlags();
                                            menuMode = 11;
                                        } else if (confirmPressed) {
                                            clearKeyFlags();
                                            resetGameState();
                                            loadGameState();
                                            loadGameData();
                                            setState(7);
                                        } else if (backPressed) {
                                            clearKeyFlags();
                                            menuMode = 0;
                                        }
                                    } else if ((menuMode == 10 || menuMode == 11) && anyKeyDown) {
                                        clearKeyFlags();
                                        menuMode = 0;
                                    }
                                    break;
                                case 17:
                                    // Up and Down wrap between the two lines.
                                    if (upHeld) {
                                        clearKeyFlags();
                                        yesNoIndex--;
                                        if (yesNoIndex < 0) {
                                            yesNoIndex = 1;
                                        }
                                    }
                                    if (downHeld) {
                                        clearKeyFlags();
                                        yesNoIndex++;
                                        if (yesNoIndex > 1) {
                                            yesNoIndex = 0;
                                        }
                                    }
                                    if (actionPressed || confirmPressed) {
                                        clearKeyFlags();
                                        // Only the second line (index 1) closes the prompt and is
                                        // counted in acceptedCount; choosing index 0 keeps the
                                        // prompt open.
                                        if (yesNoIndex == 1) {
                                            acceptedCount++;
                                            subState = 11;
                                        }
                                    }
                                    break;
                                case 27:
                                    updateMessage();
                                    break;
                                case 28:
                                    if (actionPressed) {
                                        clearKeyFlags();
                                        // Each reward entry holds a definition index in [0] and an
                                        // amount in [1]. The definition's type field decides how
                                        // it is applied: 0 adds money, 1 adds an item, 2 adds
                                        // equipment and 3 adds blood stones. Any other type is
                                        // skipped, but the index still advances.
                                        if (RoleSystem.rewardTable[rewardList.entries[rewardIndex][0]][0] == 0) {
                                            game.money += rewardList.entries[rewardIndex][1];
                                        } else if (RoleSystem.rewardTable[rewardList.entries[rewardIndex][0]][0] == 1) {
                                            game.inventory.addItem(RoleSystem.rewardTable[rewardList.entries[rewardIndex][0]][1], rewardList.entries[rewardIndex][1]);
                                        } else if (RoleSystem.rewardTable[rewardList.entries[rewardIndex][0]][0] == 2) {
                                            game.inventory.addEquipment(RoleSystem.rewardTable[rewardList.entries[rewardIndex][0]][1], 0, rewardList.entries[rewardIndex][1]);
                                        } else if (RoleSystem.rewardTable[rewardList.entries[rewardIndex][0]][0] == 3) {
                                            game.bloodStones += rewardList.entries[rewardIndex][1];
                                        }
                                        // When the index passes the last label the field resumes;
                                        // labels and entries are read in step by the same index.
                                        rewardIndex++;
                                        if (rewardIndex > rewardList.labels.length - 1) {
                                            handleCommand(11);
                                        }
                                    }
                                    break;
                                case 29:
                                    subtitleScroll++;
                                    // The story text closes on its own after 22 ticks per line
                                    // plus 100. For example, 5 lines close after 210 ticks, about
                                    // 10.5 s. The 0 key skips it at once.
                                    if (subtitleScroll > storyLines.length * 22 + 100) {
                                        subtitleScroll = 0;
                                        closeStoryText();
                                    }
                                    if (zeroHeld) {
                                        clearKeyFlags();
                                        closeStoryText();
                                    }
                                    break;
                                // The shop updates until it reports 1; it is then released and the
                                // field resumes directly through subState 11.
                                case 30:
                                    if (screenResult == 0) {
                                        shopScreen.update();
                                    } else if (screenResult == 1) {
                                        screenResult = 0;
                                        shopScreen.release();
                                        shopScreen = null;
                                        subState = 11;
                                    }
                                    break;
                                case 40: {
                                    int stayOpen = 0;
                                    // Unlike the yes/no prompt, the choice list clamps at both
                                    // ends instead of wrapping.
                                    if (upHeld) {
                                        clearKeyFlags();
                                        choiceIndex--;
                                        if (choiceIndex < 0) {
                                            choiceIndex = 0;
                                        }
                                    }
                                    if (downHeld) {
                                        clearKeyFlags();
                                        choiceIndex++;
                                        if (choiceIndex > choices.length - 1) {
                                            choiceIndex = choices.length - 1;
                                        }
                                    }
                                    if (!actionPressed && !confirmPressed) {
                                        break;
                                    }
                                    clearKeyFlags();
                                    switch (choiceType) {
                                        case 1:
                                            // Set 1: choice 0 resumes at the next row; choice 1
                                            // also jumps 22 rows, so the script resumes 23 rows
                                            // later. Set 0 and any unlisted set fall to the
                                            // default and also resume at the next row.
                                            if (choiceIndex == 0) {
                                                stayOpen = 0;
                                            } else if (choiceIndex == 1) {
                                                scriptRow += 22;
                                                stayOpen = 0;
                                            }
                                            break;
                                        case 2:
                                            if (choiceIndex == 0) {
                                                // Set 2 grants one of two garments and shows a tip.
                                                // stayOpen 1 skips the close block because
                                                // setDialogText has already switched to subState 27,
                                                // and closing that tip advances the script.
                                                game.inventory.addEquipment(1, 0, 1);
                                                setDialogText("\u5f97\u5230\u9752\u886b");
                                            } else if (choiceIndex == 1) {
                                                game.inventory.addEquipment(0, 0, 1);
                                                setDialogText("\u5f97\u5230\u7c97\u5e03\u8863");
                                            }
                                            stayOpen = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Closing the list clears its texts, moves to the next script
                                    // row and returns to the field.
                                    if (stayOpen == 0) {
                                        choices = null;
                                        choicePrompt = null;
                                        scriptRow++;
                                        subState = 11;
                                    }
                                    break;
                                }
                                // The enhance screen updates until it reports 1; it is then
                                // released and handleCommand(11) returns to the field.
                                case 42:
                                    if (screenResult == 0) {
                                        enhanceScreen.update();
                                    } else if (screenResult == 1) {
                                        screenResult = 0;
                                        enhanceScreen.release();
                                        enhanceScreen = null;
                                        handleCommand(11);
                                    }
                                    break;
                                case 50:
                                    updatePendingAction();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Story loading runs in one tick: buildStoryImage builds the text image
                        // and switches to state 44 itself.
                        case 43:
                            buildStoryImage();
                            break;
                        case 44:
                            subtitleScroll++;
                            // This has the same timing as the story text above, 22 ticks per line
                            // plus 100. The timeout and the 0 key must take the same branch
                            // for each story screen, which is why the two blocks match.
                            if (subtitleScroll > storyLines.length * 22 + 100) {
                                subtitleScroll = 0;
                                // When the text times out, storyScreen decides the next step: 0
                                // starts a new game, 1 advances the scene and enters map 0, 2, 3
                                // and 5 enter maps, 4 starts a script on map 2, and 6 returns to
                                // the title.
                                if (storyScreen == 0) {
                                    beginAdventure();
                                } else if (storyScreen == 1) {
                                    sceneId++;
                                    enterMap(0, 12, 9);
                                } else if (storyScreen == 2) {
                                    enterMap(0, 5, 9);
                                } else if (storyScreen == 3) {
                                    enterMap(0, 8, 2);
                                } else if (storyScreen == 4) {
                                    startScript(sceneId);
                                    enterMap(2, 10, 10);
                                } else if (storyScreen == 5) {
                                    enterMap(0, 8, 2);
                                } else if (storyScreen == 6) {
                                    setState(2);
                                }
                            }
                            if (zeroHeld) {
                                clearKeyFlags();
                                if (storyScreen == 0) {
                                    beginAdventure();
                                } else if (storyScreen == 1) {
                                    sceneId++;
                                    enterMap(0, 12, 9);
                                } else if (storyScreen == 2) {
                                    enterMap(0, 5, 9);
                                } else if (storyScreen == 3) {
                                    enterMap(0, 8, 2);
                                } else if (storyScreen == 4) {
                                    startScript(sceneId);
                                    enterMap(2, 10, 10);
                                } else if (storyScreen == 5) {
                                    enterMap(0, 8, 2);
                                } else if (storyScreen == 6) {
                                    setState(2);
                                }
                            }
                            break;
                        // Battle loading runs in one tick; initBattle ends with setState(46).
                        case 45:
                            initBattle();
                            break;
                        case 46:
                            if (subState == 11) {
                                battle.update();
                            } else if (subState == 50) {
                                updatePendingAction();
                            }
                            break;
                        // Post-battle step: the outcome is read before the battle's images and
                        // units are released and the reference is dropped.
                        case 47: {
                            boolean defeated = battle.defeated;
                            battle.unloadImages();
                            battle.releaseUnits();
                            battle = null;
                            loadingSprites = null;
                            loadingImage = null;
                            if (scriptedBattle) {
                                scriptedBattle = false;
                            }
                            // Defeat goes back to the title through loading state 2.
                            if (defeated) {
                                setState(2);
                                break;
                            }
                            // Scenes 1, 5 and 6 move the hero to a fixed map position, then reload
                            // the map through state 7 with their scene script.
                            if (sceneId == 1) {
                                screenBlanked = true;
                                setHeroStart(1, 110, 160, Actor.DIRECTION_DOWN);
                                startScript(sceneId);
                                setState(7);
                                break;
                            }
                            if (sceneId == 5) {
                                screenBlanked = true;
                                setHeroStart(3, 83, 95, Actor.DIRECTION_UP);
                                startScript(sceneId);
                                setState(7);
                                break;
                            }
                            if (sceneId == 6) {
                                screenBlanked = true;
                                setHeroStart(3, 83, 95, Actor.DIRECTION_UP);
                                startScript(sceneId);
                                setState(7);
                                break;
                            }
                            // Scenes outside this list resume the field directly with setState(8),
                            // keeping the map that was loaded before the battle; the listed scenes
                            // reload through state 7 with their next script.
                            if (sceneId != 11 && sceneId != 15 && sceneId != 19 && sceneId != 26 && sceneId != 30
                                    && sceneId != 44 && sceneId != 46 && sceneId != 47 && sceneId != 49) {
                                setState(8);
                                break;
                            }
                            screenBlanked = true;
                            // Finishing stage 19 updates the skills of role 2, and stage 44 grants
                            // equipment 36, before the next stage is prepared.
                            if (sceneId == 19) {
                                game.updateSkillRanks(2);
                            }
                            if (sceneId == 44) {
                                game.inventory.addEquipment(36, 0, 1);
                            }
                            startScript(sceneId);
                            setState(7);
                            break;
                        }
                        default:
                            break;
                    }
                    repaint();
                    // tickCount wraps from 999 back to 0, so timers compared with it must stay
                    // below 1000.
                    if (++tickCount > 999) {
                        tickCount = 0;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void releaseTalkImages() {
        talkImages = null;
        menuCursor = null;
    }

    private void releaseTalkResources() {
        releaseTalkImages();
        expressionSprite = null;
    }

    /**
     * Opens a dialog for a speaker id and a line number of that speaker's file, with an expression
     * animation. Nothing happens while a dialog is already open, so a script row that calls this
     * every frame opens it only once.
     */
    private void startDialog(int speaker, int lineId, int expression) {
        if (subState != 10) {
            typedChars = new int[2];
            typedChars[0] = 0;
            typedChars[1] = 0;
            // releaseTalkImages clears talkImages first, so the null test always passes and both
            // dialog images are loaded fresh.
            releaseTalkImages();
            if (talkImages == null) {
                talkImages = new Image[2];
                talkImages[0] = ImageLoader.loadImage("/ui/talk/talk0.png");
                talkImages[1] = ImageLoader.loadImage("/ui/talk/talk1.png");
            }
            dialogLines = null;
            speakerId = speaker;
            // Only speakers 1, 6, 7, 8 and 15 have expression sprites. For any other id,
            // expressionSprite is null and no expression is set.
            if (speakerId == 1) {
                expressionSprite = new Sprite("/spr/ep/express_lx.sprite", "/spr/ep/express_lx.png");
            } else if (speakerId == 6) {
                expressionSprite = new Sprite("/spr/ep/express_mr.sprite", "/spr/ep/express_mr.png");
            } else if (speakerId == 7) {
                expressionSprite = new Sprite("/spr/ep/express_hl.sprite", "/spr/ep/express_hl.png");
            } else if (speakerId == 8) {
                expressionSprite = new Sprite("/spr/ep/express_mg.sprite", "/spr/ep/express_mg.png");
            } else if (speakerId == 15) {
                expressionSprite = new Sprite("/spr/ep/express_su.sprite", "/spr/ep/express_su.png");
            } else {
                expressionSprite = null;
            }
            if (expressionSprite != null) {
                expressionSprite.setAnimation(expression);
            }
            // The id is matched to a dialogue file and the line is wrapped to 192 pixels. An id
            // with no match leaves dialogLines null. Ids 10 and 76 share one file.
            if (speakerId == 1) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/lx.say", lineId), 192);
            }
            if (speakerId == 6) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/mr.say", lineId), 192);
            }
            if (speakerId == 7) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/hl.say", lineId), 192);
            }
            if (speakerId == 8) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/mg.say", lineId), 192);
            }
            if (speakerId == 5) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/ggz.say", lineId), 192);
            }
            if (speakerId == 9) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/zy.say", lineId), 192);
            }
            if (speakerId == 15) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/su.say", lineId), 192);
            }
            if (speakerId == 10) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/xf.say", lineId), 192);
            }
            if (speakerId == 11) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/jsy.say", lineId), 192);
            }
            if (speakerId == 14) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/mrd.say", lineId), 192);
            }
            if (speakerId == 12) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/ny.say", lineId), 192);
            }
            if (speakerId == 13) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/zr.say", lineId), 192);
            }
            if (speakerId == 69 || speakerId == 73 || speakerId == 74 || speakerId == 77 || speakerId == 78) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/boss.say", lineId), 192);
            }
            if (speakerId == 75) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/sl.say", lineId), 192);
            }
            if (speakerId == 76) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/xf.say", lineId), 192);
            }
            if (speakerId == 107 || speakerId == 108 || speakerId == 109 || speakerId == 115) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/n_buy.say", lineId), 192);
            }
            if (speakerId == 110) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/zyjd.say", lineId), 192);
            }
            if (speakerId == 106 || speakerId == 100 || speakerId == 101 || speakerId == 102 || speakerId == 103 || speakerId == 104 || speakerId == 105) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/npc.say", lineId), 192);
            }
            if (speakerId == 111) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/qg.say", lineId), 192);
            }
            if (speakerId == 112) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/sm.say", lineId), 192);
            }
            if (speakerId == 113 || speakerId == 114) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/other.say", lineId), 192);
            }
            if (speakerId == 127) {
                dialogLines = ImageLoader.wrapText(ImageLoader.readLine("/say/task.say", lineId), 192);
            }
            // tickCount and dialogLine restart, and inputLocked blocks keys until paint has drawn
            // the box and clears the lock.
            tickCount = 0;
            dialogLine = 0;
            inputLocked = true;
            handleCommand(10);
        }
    }

    private void updateDialog() {
        try {
            // reveal the current pair of lines one character at a time
            if (this.typedChars[0] < this.dialogLines[this.dialogLine].length()) {
                this.typedChars[0]++;
            } else {
                this.typedChars[0] = this.dialogLines[this.dialogLine].length();
                // The second line types only after the first is complete, one character per tick.
                // Lines of 10 and 6 characters finish after 16 ticks: ticks 1 to 10 type the first
                // and ticks 11 to 16 the second.
                if (this.dialogLines.length > this.dialogLine + 1 && this.typedChars[0] == this.dialogLines[this.dialogLine].length()) {
                    if (this.typedChars[1] < this.dialogLines[this.dialogLine + 1].length()) {
                        this.typedChars[1]++;
                    } else {
                        this.typedChars[1] = this.dialogLines[this.dialogLine + 1].length();
                    }
                }
            }

            if (this.dialogLine + 1 < this.dialogLines.length - 1) {
                if (actionPressed || confirmPressed) {
                    clearKeyFlags();
                    if (this.typedChars[0] < this.dialogLines[this.dialogLine].length() ||
                            (this.dialogLines.length > this.dialogLine + 1 && this.typedChars[1] < this.dialogLines[this.dialogLine + 1].length())) {
                        this.typedChars[0] = this.dialogLines[this.dialogLine].length();
                        if (this.dialogLines.length > this.dialogLine + 1) {
                            this.typedChars[1] = this.dialogLines[this.dialogLine + 1].length();
                        }
                    } else {
                        this.dialogLine += 2;
                        this.typedChars[0] = 0;
                        this.typedChars[1] = 0;
                    }
                }
                return;
            }

            // last pair of lines
            if (!actionPressed && !confirmPressed) {
                return;
            }
            clearKeyFlags();

            if (this.typedChars[0] < this.dialogLines[this.dialogLine].length() ||
                    (this.dialogLines.length > this.dialogLine + 1 && this.typedChars[1] < this.dialogLines[this.dialogLine + 1].length())) {
                this.typedChars[0] = this.dialogLines[this.dialogLine].length();
                if (this.dialogLines.length > this.dialogLine + 1) {
                    this.typedChars[1] = this.dialogLines[this.dialogLine + 1].length();
                }
            } else {
                // Counters are reset before releaseTalkResources and the follow-up command so the
                // next dialog starts from its first line with nothing typed.
                tickCount = 0;
                this.dialogLine = 0;
                this.typedChars[0] = 0;
                this.typedChars[1] = 0;
                releaseTalkResources();
                // In scripted play each closed dialog counts as one script step: scriptRow moves
                // in step with the rows of script.
                if (scriptRunning) {
                    scriptRow++;
                }
                // Speakers 115 and 107 to 109 leave the dialog through their own commands; every
                // other speaker returns through command 11.
                if (speakerId == 115) {
                    handleCommand(42);
                    return;

                } if (speakerId == 107 || speakerId == 108 || speakerId == 109) {
                    handleCommand( 30);
                    return;
                }
                handleCommand(11);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Screen transitions are paired: loading states 2, 5, 7, 43 and 45 load the loading sprites
     * (all but 45 free resources first), and the following state (3, 6, 8, 44, 46) drops them
     * again.
     */
    private void setState(int state) {
            gameState = state;


            // serviceRepaints finishes painting the new state before the setup below frees or
            // loads anything.
            repaint();
            serviceRepaints();
            // tickCount and frameCount restart, so each state's timers and the loading bar begin
            // at 0.
            tickCount = 0;
            frameCount = 0;
            switch (state) {
                case 0:
                    backgroundColor = 16777215;
                    background = ImageLoader.loadImage("/l0.png");
                    break;

                case 1:
                    frameCount = 0;
                    background = null;
                    menuImages = null;
                    break;

                // Return to the title: resets the intro values and the camera, empties actors,
                // objects and particles, frees images and the image cache, then loads the loading
                // art. run's case 2 loads the menu art and calls setState(3).
                case 2:
                    animPhase = 0;
                    slideDistance = 0;
                    dropDistance = 0;
                    revealWidth = 0;
                    fadeAlpha = 0;
                    // subState 4 is the title menu list, which setState(3) also selects.
                    subState = 4;

                    helpLines = null;
                    aboutLines = null;
                    repaint();
                    serviceRepaints();
                    this.cameraX = 0;
                    this.cameraY = 0;
                    frameCount = 0;
                    actorCount = 0;
                    objectCount = 0;
                    clearParticles();
                    player = null;
                    releaseResources();
                    clearImageCache();
                    loadingSprites = new Sprite[3];
                    loadingSprites[0] = new Sprite("/other/l0.sprite", "/other/l0.png");
                    loadingSprites[1] = new Sprite("/other/l1.sprite", "/other/l1.png");
                    loadingSprites[2] = new Sprite("/other/l2.sprite", "/other/l2.png");
                    loadingImage = ImageLoader.loadImage("/other/load.png");
                    break;

                case 3:
                    loadingSprites = null;
                    loadingImage = null;
                    titleMenuIndex = 0;

                    // hasSave follows whether the store holds any record. Opening with create set
                    // to true makes an empty store on first use, and a failure leaves hasSave
                    // unchanged.
                    try {
                        RecordStore rs = RecordStore.openRecordStore("wwtw", true);
                        if (rs.getNumRecords() > 0) {
                            hasSave = true;
                        } else {
                            hasSave = false;
                        }

                        rs.closeRecordStore();
                    } catch (Exception e) {

                    }


                    subState = 4;
                    break;

                // Loading state that frees story text, actors, objects, images and the cache, then
                // shows the loading art.
                case 5:
                    storyLines = null;
                    frameCount = 0;
                    player = null;
                    actorCount = 0;
                    objectCount = 0;
                    releaseResources();
                    clearImageCache();
                    repaint();
                    serviceRepaints();

                    loadingSprites = new Sprite[3];
                    loadingSprites[0] = new Sprite("/other/l0.sprite", "/other/l0.png");
                    loadingSprites[1] = new Sprite("/other/l1.sprite", "/other/l1.png");
                    loadingSprites[2] = new Sprite("/other/l2.sprite", "/other/l2.png");
                    loadingImage = ImageLoader.loadImage("/other/load.png");
                    break;

                case 6:
                    loadingSprites = null;
                    loadingImage = null;
                    subState = 0;
                    break;

                // Map loading: drops story, help and about text, actors, objects, particles,
                // images and the cache, and shows the loading art. On the next tick run's case 7
                // calls loadScene.
                case 7:
                    storyTextImage = null;
                    helpLines = null;
                    aboutLines = null;
                    storyLines = null;
                    frameCount = 0;
                    player = null;
                    actorCount = 0;
                    objectCount = 0;
                    clearParticles();
                    releaseResources();

                    clearImageCache();
                    repaint();
                    serviceRepaints();


                    loadingSprites = new Sprite[3];
                    loadingSprites[0] = new Sprite("/other/l0.sprite", "/other/l0.png");
                    loadingSprites[1] = new Sprite("/other/l1.sprite", "/other/l1.png");
                    loadingSprites[2] = new Sprite("/other/l2.sprite", "/other/l2.png");
                    loadingImage = ImageLoader.loadImage("/other/load.png");
                    break;

                // Entering the field frees the loading art, and handleCommand(11) makes the field
                // subState current and unlocks input.
                case 8:
                    loadingSprites = null;
                    loadingImage = null;
                    handleCommand( 11);
                    break;

                // Story loading: the same unloading as the map load; run's case 43 then builds the
                // story image and calls setState(44).
                case 43:
                    storyTextImage = null;
                    subState = 0;
                                storyLines = null;
                                frameCount = 0;
                                player = null;
                                actorCount = 0;
                                objectCount = 0;
                                releaseResources();
                                clearImageCache();
                                repaint();
                                serviceRepaints();
                                

                                loadingSprites = new Sprite[3];
                                loadingSprites[0] = new Sprite("/other/l0.sprite", "/other/l0.png");
                                loadingSprites[1] = new Sprite("/other/l1.sprite", "/other/l1.png");
                                loadingSprites[2] = new Sprite("/other/l2.sprite", "/other/l2.png");
                                loadingImage = ImageLoader.loadImage("/other/load.png");

                    break;

                // Story text starts at scroll 0 with the loading art freed.
                case 44:
                    loadingSprites = null;
                    loadingImage = null;
                    subtitleScroll = 0;
                    subState = 0;
                    break;

                // Unlike the other loading states, this one frees nothing, so the map, actors and
                // buffers survive the battle and state 47 can return straight to the field with
                // setState(8).
                case 45:
                                repaint();
                                serviceRepaints();


                                loadingSprites = new Sprite[3];
                                loadingSprites[0] = new Sprite("/other/l0.sprite", "/other/l0.png");
                                loadingSprites[1] = new Sprite("/other/l1.sprite", "/other/l1.png");
                                loadingSprites[2] = new Sprite("/other/l2.sprite", "/other/l2.png");
                                loadingImage = ImageLoader.loadImage("/other/load.png");

                    break;

                // Battle screen: frees the loading art and selects subState 11, in which run
                // updates the battle each tick.
                case 46:
                    loadingSprites = null;
                    loadingImage = null;
                    handleCommand(11);
                    break;
            }
        
    }

    /**
     * Sets the map and the player's start x and y in pixels and facing in
     * RoleSystem.heroStart; the facing is also kept in heroFacing.
     */
    private void setHeroStart(int mapIndex, int heroX, int heroY, int facing) {
        this.mapId = mapIndex;
        this.heroFacing = facing;
        RoleSystem.heroStart[0] = heroX;
        RoleSystem.heroStart[1] = heroY;
        RoleSystem.heroStart[2] = this.heroFacing;

    }

    /**
     * Looks for the first held key item (kind 10) whose id is at least 10 and stores that id in
     * foundItemId; returns false when the list is null or nothing matches. Both arguments are
     * unused.
     */
    private boolean findKeyItem(int index, int unused) {
        if (game.inventory.items != null) {
            for (int i = 0; i < game.inventory.items.length; i++) {
                if (game.inventory.items[i] != null && game.inventory.items[i].kind == 10) {
                    if (game.inventory.items[i].id >= 10) {
                        foundItemId = game.inventory.items[i].id;
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    
    /**
     * New-game setup reached from story screen 0. It clears progress and chest flags, rebuilds
     * role data in the RoleSystem made by buildStoryImage, places the hero on map 1 and starts
     * scene 0's script.
     */
    private void beginAdventure() {
        this.acceptedCount = 0;
        sceneId = 0;
        this.dialogTarget = 0;

        // A new game always gets a fresh 31 by 11 table of opened-chest flags, all cleared.
        this.openedChests = new boolean[31][11];
        for (int i = 0; i < this.openedChests.length; i++) {
            for (int j = 0; j < this.openedChests[i].length; j++) {
                this.openedChests[i][j] = false;
            }
        }
        loadGameData();
        this.flying = false;
        setHeroStart(1, 110, 160, Actor.DIRECTION_DOWN);
        // The script starts before setState(7), so loadScene sees scriptRunning and places the
        // hero with exact tile steps.
        startScript(sceneId);
        setState(7);
    }

    /**
     * repaintAndCount is called between steps so the loading animation keeps moving while the story
     * text image is built.
     */
    private void buildStoryImage() {
        repaintAndCount();
        // Only story screen 0, the opening of a new game, creates a new RoleSystem; later screens
        // keep the existing one.
        if (storyScreen == 0) {
            this.game = new RoleSystem();
            this.game.money = 0;
        }
        repaintAndCount();
        this.storyLines = ImageLoader.wrapText(GameResources.dialogues[storyScreen], 208);
        repaintAndCount();
        // One 22-pixel row per wrapped line; for example 12 lines make an image 264 pixels tall.
        this.storyTextImage = Image.createImage(240, this.storyLines.length * 22);
        repaintAndCount();
        Graphics g = this.storyTextImage.getGraphics();
        repaintAndCount();
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 240, this.storyLines.length * 22);
        g.setColor(16777215);
        for (int i = 0; i < this.storyLines.length; i++) {
            g.drawString(this.storyLines[i], 120, i * 22, Graphics.TOP | Graphics.HCENTER);
        }

        repaintAndCount();
        repaintAndCount();
        repaintAndCount();
        repaintAndCount();
        repaintAndCount();

        // State 44 then scrolls the image, and when it ends, storyScreen decides where play goes.
        setState(44);
    }

    private void drawDialogBox(Graphics g, int x, int y, int width, int height) {
        if (this.talkImages != null) {
            g.drawImage(this.talkImages[0], x, y, 0);
            // Speaker 127 shows only the first icon; speakers 6, 7 and 8 pin the second icon at x
            // 140, and the rest place it 11 pixels right of x, always 21 pixels above y.
            if (speakerId != 127) {
                if (speakerId == 8 || speakerId == 6 || speakerId == 7) {
                    g.drawImage(this.talkImages[1], 140, y - 21, 0);
                } else {
                    g.drawImage(this.talkImages[1], x + 11, y - 21, 0);
                }
            }
        }
    }

    /**
     * Fills the inside with a solid colour, then tiles 16-pixel border pieces along the edges,
     * using transformed copies of three tiles for the opposite sides and the corners. The border
     * size is clamped to 32..240 wide and 32..320 high.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        int frameWidth = width;
        int frameHeight = height;

        if (width < 32) {
            frameWidth = 32;
        } else if (width > 240) {
            frameWidth = 240;
        }

        if (height <= 32) {
            frameHeight = 32;
        } else if (height > 320) {
            frameHeight = 320;
        }

        g.setColor(6246012);
        // The fill uses the unclamped size, one pixel in from each side.
        g.fillRect(x + 1, y, width - 2, height);

        int i;
        // frameWidth / 16 tiles cover each horizontal edge; with width 200 that is 12 tiles, and
        // the right edge pieces start at x + 184.
        for (i = 0; i < frameWidth / 16; i++) {
            g.drawImage(frameTiles[1], x + i * 16, y, 0);
            ImageLoader.drawTransformed(g, frameTiles[1], (byte) 1, x + i * 16, y + frameHeight - 16);
        }

        for (i = 0; i < frameHeight / 16; i++) {
            g.drawImage(frameTiles[2], x, y + (i << 4), Graphics.TOP | Graphics.LEFT);
            ImageLoader.drawTransformed(g, frameTiles[2], (byte) 2, x + frameWidth - 16, y + (i << 4));
        }

        // Corners are drawn last, so they cover the ends of the edge runs.
        g.drawImage(frameTiles[0], x, y, 0);
        ImageLoader.drawTransformed(g, frameTiles[0], (byte) 2, x + frameWidth - 16, y);
        ImageLoader.drawTransformed(g, frameTiles[0], (byte) 1, x, y + frameHeight - 16);
        ImageLoader.drawTransformed(g, frameTiles[0], (byte) 3, x + frameWidth - 16, y + frameHeight - 16);
    }

    /**
     * Draws the border around the full 240 by 320 screen: 15 tiles across and 20 down at 16 pixels
     * each; the position, size and color arguments are not used (the fill is always 0x395839).
     */
    private static void paintBackdrop(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(3758137);
        g.fillRect(0, 0, 240, 320);

        int i;
        for (i = 0; i < 15; i++) {
            g.drawImage(frameTiles[1], i * 16, 0, 0);
            ImageLoader.drawTransformed(g, frameTiles[1], (byte) 1, i * 16, 304);
        }

        for (i = 0; i < 20; i++) {
            g.drawImage(frameTiles[2], 0, i << 4, Graphics.TOP | Graphics.LEFT);
            ImageLoader.drawTransformed(g, frameTiles[2], (byte) 2, 224, i << 4);
        }

        g.drawImage(frameTiles[0], 0, 0, 0);
        ImageLoader.drawTransformed(g, frameTiles[0], (byte) 2, 224, 0);
        ImageLoader.drawTransformed(g, frameTiles[0], (byte) 1, 0, 304);
        ImageLoader.drawTransformed(g, frameTiles[0], (byte) 3, 224, 304);
    }

    /**
     * Closes the tip box (subState 27). Without waitForKey it closes by itself once tickCount
     * passes 30, about 1.5 s; with waitForKey set only a key closes it.
     */
    private void updateMessage() {
        if (!this.waitForKey) {
            if (tickCount > 30) {
                if (!this.blocked) {
                    // During a script, column 1 of the current row, the same value that picked the
                    // tip text, can also trigger an action as the tip closes; for example 22 adds
                    // role 1 at the leader's level with full HP and MP.
                    if (scriptRunning) {
                        // scripted step actions
                        if (this.script[scriptRow][1] == 11) {
                            this.game.equipItem(this.game.partyMembers[0], 0, 26, 0);
                        }

                        if (this.script[scriptRow][1] == 12) {
                            this.game.equipItem(this.game.partyMembers[0], 1, 0, 0);
                        }

                        if (this.script[scriptRow][1] == 13) {
                            this.game.inventory.addItem(0, 5);
                        }

                        if (this.script[scriptRow][1] == 14) {
                            this.game.inventory.addItem(2, 5);
                        }

                        // Adding a role sets its level to role 0's level before filling HP and MP,
                        // so the new member starts at full strength for that level.
                        if (this.script[scriptRow][1] == 22) {
                            this.game.addRole(1);
                            this.game.setLevel(1, this.game.getLevel(0));
                            this.game.setHp(1, this.game.computeMaxHp(1));
                            this.game.setMp(1, this.game.computeMaxMp(1));
                        }

                        if (this.script[scriptRow][1] == 57) {
                            this.game.addRole(2);
                            this.game.setLevel(2, this.game.getLevel(0));
                            this.game.setHp(2, this.game.computeMaxHp(2));
                            this.game.setMp(2, this.game.computeMaxMp(2));
                        }

                        if (this.script[scriptRow][1] == 81) {
                            this.game.addRole(3);
                            this.game.setLevel(3, this.game.getLevel(0));
                            this.game.setHp(3, this.game.computeMaxHp(3));
                            this.game.setMp(3, this.game.computeMaxMp(3));
                        }

                        // Code 83 frees every party slot that holds role 1.
                        if (this.script[scriptRow][1] == 83) {
                            for (int i = 0; i < this.game.slotRoles.length; i++) {
                                if (this.game.slotRoles[i] == 1) {
                                    this.game.slotRoles[i] = -1;
                                }
                            }
                        }

                        scriptRow++;
                    }

                    // Outside scripted play in scene 29, the follow-up event runs only when every
                    // switchesOn switch is set.
                    if (sceneId == 29 && !scriptRunning) {
                        boolean allSwitchesOn = true;

                        for (int i = 0; i < this.switchesOn.length; i++) {
                            if (!this.switchesOn[i]) {
                                allSwitchesOn = false;
                            }
                        }

                        if (allSwitchesOn) {
                            startScript(sceneId);
                            enterMap(26, 10, 11);
                        }
                    }

                    // A map 0 entrance queued the move, and it happens only once the tip that
                    // announced it closes.
                    if (this.pendingMapEntry) {
                        this.pendingMapEntry = false;
                        enterMap(24, 5, 28);
                    }

                    handleCommand( 11);
                } else {
                    this.blocked = false;
                    handleCommand( 11);

                    if (player.facing == 2) {
                        startDrag(3, 1);
                    } else if (player.facing == 3) {
                        startDrag(2, 1);
                    } else if (player.facing == 0) {
                        startDrag(1, 1);
                    } else if (player.facing == 1) {
                        startDrag(0, 1);
                    }
                }
            }
        } else if (actionPressed || confirmPressed) {
            clearKeyFlags();
            if (scriptRunning) {
                scriptRow++;
            }

            handleCommand( 11);
        }
    }

    protected final void hideNotify() {}

    protected final void showNotify() {
        // 不需要特殊处理
    }

	/**
	 * Per-frame field update: animates objects and weather, updates actors and pushes, handles
	 * enemies, then runs either the current script row or free play, followed by the autopilot and
	 * wait checks. Everything sits in one try, so an exception skips the rest of the frame.
	 */
	private void updateField()
	{
		try {
			// Object sprites animate only while they are visible.
			for (int i = 0; i < objectCount; ++i) {
				if (objects[i] == null || !objects[i].visible) continue;
				objects[i].sprite.update();
			}
			if (mapId == 11 || mapId == 12 || mapId == 16 || mapId == 17 ||
					mapId == 18) {
				// Weather particles only run on these maps. Kinds 0 and 1 fall and wrap to
				// just above the top. Kinds 2 and 3 rise and wrap back to the bottom band of the
				// map.
				for (int i = 0; i < particleCount; ++i) {
					if (particles[i] == null) continue;
					Effect particle = particles[i];
					// Map height in pixels, used as the wrap boundary. For example, 20 rows
					// times 16 gives 320.
					int mapHeight = mapRows * tileSize;

					if (particle.kind == 0 || particle.kind == 1) {
						particle.velX = ImageLoader.random(2);
						particle.x += particle.velX;
						particle.y += particle.velY;
						if (particle.y > mapHeight)
							particle.y = -ImageLoader.random(1, 10);
					}
					if (particle.kind == 2 || particle.kind == 3) {
						particle.y -= particle.velY;
						if (particle.y < 0) particle.y = ImageLoader.random(mapHeight -
								10, mapHeight);
					}
				}
			}

			// Actors are updated here unless a script path walk is active, in which case the
			// followingPath block further down updates them.
			for (int i = 0; i < actorCount; ++i) {
				if (actors[i] == null) continue;
				if (actors[i].active) {
					if (!followingPath) actors[i].update();

					// Scripted push of one actor. It moves a fixed step each frame until its
					// distance from the anchor reaches the range stored in pushRange. With a range
					// of 32 and steps of 4, this takes 8 frames. On arrival the push state is
					// cleared, input is unlocked, and the script step counter advances.
					if (pushing && pushActorType == actors[i].type) {
						Actor actor = actors[i];
						// The normal push steps 4 pixels per frame and plays a walk or key
						// animation. The fastPush variant below steps 6 pixels and leaves the
						// animation unchanged.
						if (!fastPush) {
							if (pushDir == 0) {
								if (Math.abs(actor.y - anchorY) >= pushRange) {
									pushing = false;
									inputLocked = false;
									anchorX = 0;
									anchorY = 0;
									pushRange = 0;
									if (!pushAltWalk) {
										actor.setAnimation(Actor.STAND_UP);
									} else {
										actor.setAnimation(Actor.ALT_WALK_UP);
									}
									if (scriptRunning) scriptRow++;
								} else {
									actor.y -= 4;
									if (!pushAltWalk) actor.setAnimation(Actor.WALK_UP);
									else { actor.setAnimation(Actor.ALT_WALK_UP); }
									// The player moves one step the same way as the pushed actor
									// on every step.
									moveOneStep(player, 0);
								}
							}
							if (pushDir == 1) {
								if (Math.abs(actor.y - anchorY) >= pushRange) {
									pushing = false;
									inputLocked = false;
									anchorX = 0;
									anchorY = 0;
									pushRange = 0;
									if (!pushAltWalk) actor.setAnimation(Actor.STAND_DOWN);
									else actor.setAnimation(Actor.ALT_WALK_DOWN);
									if (scriptRunning) scriptRow++;
								} else {
									actor.y += 4;
									if (!pushAltWalk) actor.setAnimation(Actor.WALK_DOWN);
									else actor.setAnimation(Actor.ALT_WALK_DOWN);
									moveOneStep(player, 1);
								}
							}
							if (pushDir == 2) {
								if (Math.abs(actor.x - anchorX) >= pushRange) {
									pushing = false;
									inputLocked = false;
									anchorX = 0;
									anchorY = 0;
									pushRange = 0;
									if (!pushAltWalk) actor.setAnimation(Actor.STAND_LEFT);
									else actor.setAnimation(Actor.ALT_WALK_LEFT);
									if (scriptRunning) scriptRow++;
								} else {
									actor.x -= 4;
									if (!pushAltWalk) actor.setAnimation(Actor.WALK_LEFT);
									else actor.setAnimation(Actor.ALT_WALK_LEFT);
									moveOneStep(player, 2);
								}
							}
							if (pushDir == 3) {
								if (Math.abs(actor.x - anchorX) >= pushRange) {
									pushing = false;
									inputLocked = false;
									anchorX = 0;
									anchorY = 0;
									pushRange = 0;
									if (!pushAltWalk) actor.setAnimation(Actor.STAND_RIGHT);
									else actor.setAnimation(Actor.ALT_WALK_RIGHT);
									if (scriptRunning) scriptRow++;
								} else {
									actor.x += 4;
									if (!pushAltWalk) actor.setAnimation(Actor.WALK_RIGHT);
									else actor.setAnimation(Actor.ALT_WALK_RIGHT);
									moveOneStep(player, 3);
								}
							}
						} else {
							if (pushDir == 0) {
								if (Math.abs(actor.y - anchorY) >= pushRange) {
									pushing = false; inputLocked = false; anchorX = 0; anchorY = 0; pushRange = 0;
									if (scriptRunning) scriptRow++;
								} else {
									actor.y -= 6; moveOneStep(player, 0);
								}
							}
							if (pushDir == 1) {
								if (Math.abs(actor.y - anchorY) >= pushRange) {
									pushing = false; inputLocked = false; anchorX = 0; anchorY = 0; pushRange = 0;
									if (scriptRunning) scriptRow++;
								} else {
									actor.y += 6; moveOneStep(player, 1);
								}
							}
							if (pushDir == 2) {
								if (Math.abs(actor.x - anchorX) >= pushRange) {
									pushing = false; inputLocked = false; anchorX = 0; anchorY = 0; pushRange = 0;
									if (scriptRunning) scriptRow++;
								} else {
									actor.x -= 6; moveOneStep(player, 2);
								}
							}
							if (pushDir == 3) {
								if (Math.abs(actor.x - anchorX) >= pushRange) {
									pushing = false; inputLocked = false; anchorX = 0; anchorY = 0; pushRange = 0;
									if (scriptRunning) scriptRow++;
								} else {
									actor.x += 6; moveOneStep(player, 3);
								}
							}
						}
					}

					if (actors[i].type != 0) {
						Actor actor = actors[i];
						for (int k = 0; k < actorCount; ++k) {
							if (actors[k] != null && actors[k].active && isOnScreen(actors[k]) && actors[k].type != 0) {
								Math.abs(actors[k].x - actor.x);
								Math.abs(actors[k].y - actor.y);
							}
						}
					}
				}

				// 敌人：追击玩家或巡逻，被击退后计时复活
				if (actors[i].type == 63) {
					// Enemies freeze while a battle flash is pending or a script runs.
					if (battlePending || scriptRunning) continue;
					Actor enemy = actors[i];
					int distanceSquared = (enemy.x - player.x) * (enemy.x - player.x)
							+ (enemy.y - player.y) * (enemy.y - player.y);
					if (enemy.type == 63) {
						if (enemy.active) {
							// The player's centre point is converted to its top-left corner before
							// the collision test. The flying flag suppresses encounters, as during
							// the scripted pushes of commands 20 and 21.
							if (enemy.collides(player.x - (player.width >> 1), player.y - (player.height >> 1), player, 0)
									&& !flying) {
								int enemyIndex = enemy.index;
								int timerVal = enemy.idleTimer;
								// defeatedEnemies holds one (enemy index, idle timer) pair per
								// knocked-out enemy. Arrays are fixed size, so adding a pair
								// copies everything into a new array one row longer.
								if (defeatedEnemies != null) {
									int[][] oldEvents = new int[defeatedEnemies.length][2];
									for (int j = 0; j < oldEvents.length; j++) System.arraycopy(defeatedEnemies[j], 0, oldEvents[j], 0, 2);
									defeatedEnemies = null;
									defeatedEnemies = new int[oldEvents.length + 1][2];
									for (int j = 0; j < oldEvents.length; j++) System.arraycopy(oldEvents[j], 0, defeatedEnemies[j], 0, 2);
									defeatedEnemies[oldEvents.length][0] = enemyIndex;
									defeatedEnemies[oldEvents.length][1] = timerVal;
								} else {
									defeatedEnemies = new int[1][2];
									defeatedEnemies[0][0] = enemyIndex;
									defeatedEnemies[0][1] = timerVal;
								}
								enemy.active = false;
								// battlePending stops further enemy processing and the normal
								// movement logic until it is cleared elsewhere.
								battlePending = true;
								storeHeroPosition();
							}
							// The squared distance is compared, so 2500 means within 50 pixels.
							// Inside that radius the enemy turns toward the player and steps 5
							// pixels forward, but only when that step is clear of blocked tiles.
							if (distanceSquared < 2500 && !flying) {
								enemy.stepX = 5;
								enemy.stepY = 5;
								enemy.chase(player);
								if (isClearOfTiles(enemy)) enemy.stepForward();
							} else {
								enemy.stepX = 2;
								enemy.stepY = 2;
								// Out of range, behavior 1 patrols left and right and behavior 2
								// up and down, turning around at closed tiles; on tickCount 1 the
								// start heading is set.
								if (enemy.behavior == 1) {
									if (tickCount == 1) enemy.facing = 2;
									if (isClearOfTiles(enemy)) enemy.stepForward();
									else if (enemy.facing == 2) enemy.facing = 3;
									else if (enemy.facing == 3) enemy.facing = 2;
								} else if (enemy.behavior == 2) {
									if (tickCount == 1) enemy.facing = 0;
									if (isClearOfTiles(enemy)) enemy.stepForward();
									else if (enemy.facing == 0) enemy.facing = 1;
									else if (enemy.facing == 1) enemy.facing = 0;
								}
								// Leash: beyond 30 pixels from its start point, an enemy's facing
								// is forced back toward it.
								if (enemy.x > enemy.startX + 30) enemy.facing = 2;
								if (enemy.x < enemy.startX - 30) enemy.facing = 3;
								if (enemy.y > enemy.startY + 30) enemy.facing = 0;
								if (enemy.y < enemy.startY - 30) enemy.facing = 1;
							}
						} else {
							// A knocked-out enemy counts idleTimer each frame and copies it into
							// its defeatedEnemies row, so spawnNpc can restore the count after a
							// map reload.
							enemy.idleTimer++;
							int enemyIndex = enemy.index;
							int timerVal = enemy.idleTimer;
							if (defeatedEnemies != null) {
								for (int j = 0; j < defeatedEnemies.length; j++) {
									if (defeatedEnemies[j][0] == enemyIndex) {
										defeatedEnemies[j][1] = timerVal;
										break;
									}
								}
							}
							// After 300 frames, about 15 s, the enemy returns to its start point
							// and its row is removed.
							if (enemy.idleTimer > 300) {
								enemy.idleTimer = 0;
								enemy.active = true;
								enemy.x = enemy.startX;
								enemy.y = enemy.startY;
								int removeId = enemy.index;
								if (defeatedEnemies != null) {
									boolean found = false;
									int foundAt = 0;
									for (int j = 0; j < defeatedEnemies.length; j++) {
										if (defeatedEnemies[j][0] == removeId) {
											found = true;
											foundAt = j;
											break;
										}
									}
									if (found) {
										if (defeatedEnemies.length == 1) {
											defeatedEnemies = null;
										} else {
											// Removal copies the rows before foundAt unchanged and
											// shifts the later ones down by one.
											int[][] remainingEvents = new int[defeatedEnemies.length - 1][2];
											for (int j = 0; j < remainingEvents.length; j++) {
												if (j < foundAt) System.arraycopy(defeatedEnemies[j], 0, remainingEvents[j], 0, 2);
												else if (j >= foundAt) System.arraycopy(defeatedEnemies[j + 1], 0, remainingEvents[j], 0, 2);
											}
											defeatedEnemies = null;
											defeatedEnemies = new int[remainingEvents.length][2];
											for (int j = 0; j < defeatedEnemies.length; j++) System.arraycopy(remainingEvents[j], 0, defeatedEnemies[j], 0, 2);
										}
									}
								}
							}
						}
					}
				}
			}

			if (movedThisFrame && !dragging) {
				String command = null;
				String prefix = command.substring(0, 2);
				int val = Integer.parseInt(command.substring(2));
				if (prefix.equals("go")) {
					resetPlayerAt(val / 100, val % 100);
					movedThisFrame = false;
				}
				if (prefix.equals("to")) {
					enterMap(val / 10000, val % 10000 / 100, val % 100);
					movedThisFrame = false;
				}
				prefix.equals("mm");
			}
			// During a script, direction flags come from autopilot or drags rather than keys,
			// since keyPressed ignores directions while a script runs. The hero then moves without
			// collision tests.
			if (scriptRunning) {
				if (upHeld) {
					player.setDirection(Actor.DIRECTION_UP); movePlayerOneStep(0);
				} else if (downHeld) {
					player.setDirection(Actor.DIRECTION_DOWN); movePlayerOneStep(1);
				} else if (leftHeld) {
					player.setDirection(2); movePlayerOneStep(2);
				} else if (rightHeld) {
					player.setDirection(3); movePlayerOneStep(3);
				}
				if (!effectActive) {
					// 执行当前步骤的剧本指令
					for (int i = 0; i < script.length; i++) {
						// Only the row at scriptRow runs. A command that spans several frames runs
						// every frame until its own completion code advances scriptRow, which is
						// why such commands guard their setup with flags like hasTarget or
						// pushing.
						if (scriptRow != i) continue;
						switch (script[i][0]) {
						case 0:
							// Command 0: jumps the camera to actor type column 1, then opens that
							// speaker's dialog; closing the dialog advances the row.
							moveToSprite(script[i][1]);
							startDialog(script[i][1], script[i][2], script[i][3]);
							break;
						case 1: {
							int id = script[i][1];
							int pathId = script[i][2];
							// A path walk starts only once. The followingPath block below ends it
							// when the target's path reports finished.
							if (!followingPath) {
								followingPath = true;
								pathActorType = id;
								for (int k = 0; k < actorCount; k++) {
									if (actors[k] != null && actors[k].type == id) {
										actors[k].setPatrol(pathId);
										moveToSprite(id);
									}
								}
							}
						} break;
						// Command 2 takes a pixel target and walks there tile by tile: (160, 96)
						// becomes tile (10, 6), stepping 16 pixels at a time.
						case 2: {
							int mapX = script[i][1], mapY = script[i][2];
							if (!hasTarget) {
								// The player's position is saved in savedPlayerX and savedPlayerY
								// so that command 4 can return the player there later.
								savedPlayerX = player.x;
								savedPlayerY = player.y;
								hasTarget = true;
								moveTargetX = mapX / 16;
								moveTargetY = mapY / 16;
								player.stepX = 16;
								player.stepY = 16;
								inputLocked = true;
							}
						} break;
						case 3: {
							int duration = script[i][1];
							// Starts a wait of the given length. It ends in the check at the
							// bottom once waitTicks passes waitDuration.
							if (!scriptWaiting) {
								scriptWaiting = true;
								waitDuration = duration;
								waitTicks = 0;
							}
						} break;
						// Command 4 walks back to the saved spot; resetPlayerAt advances the row
						// itself.
						case 4:
							resetPlayerAt(savedPlayerX, savedPlayerY);
							break;
						case 5: {
							int id = script[i][1], animation = script[i][2];
							for (int k = 0; k < actorCount; k++) {
								if (actors[k] != null && actors[k].type == id) actors[k].setAnimation(animation);
							}
							if (scriptRunning) scriptRow++;
						} break;
						// Command 6 shows a tip that closes by itself after 30 ticks; closing it
						// advances the row in updateMessage.
						case 6:
							waitForKey = false;
							setDialogText(ImageLoader.readLine("/say/jh.say", script[i][1]));
							break;
						case 7: {
							int id = script[i][1], dir = script[i][2], range = script[i][3];
							pushAltWalk = false;
							fastPush = false;
							flying = false;
							// Command 7 sets up the push once; the push block earlier in this
							// method moves the actor each frame and advances the row on arrival.
							if (!pushing) {
								for (int k = 0; k < actorCount; k++) {
									if (actors[k] != null && actors[k].type == id) {
										anchorX = actors[k].x;
										anchorY = actors[k].y;
										moveToSprite(id);
									}
								}
								pushDir = dir;
								pushActorType = id;
								pushRange = range;
								inputLocked = true;
								pushing = true;
							}
						} break;
						case 8: {
							// Command 8 shows (1) or hides (0) every actor of the given type and
							// moves on at once.
							int id = script[i][1], show = script[i][2];
							for (int k = 0; k < actorCount; k++) {
								if (actors[k] != null && actors[k].type == id) {
									if (show == 0) actors[k].active = false;
									if (show == 1) actors[k].active = true;
								}
							}
							if (scriptRunning) scriptRow++;
						} break;
						case 9: {
							// Command 9 works like command 2, but the target is the tile under the
							// last actor of the given type.
							int id = script[i][1];
							if (!hasTarget) {
								for (int k = 0; k < actorCount; k++) {
									if (actors[k] != null && actors[k].type == id) {
										moveTargetX = actors[k].x / tileSize;
										moveTargetY = actors[k].y / tileSize;
									}
								}
								savedPlayerX = player.x;
								savedPlayerY = player.y;
								hasTarget = true;
								player.stepX = 16;
								player.stepY = 16;
								inputLocked = true;
							}
						} break;
						case 10: {
							int key = script[i][1];
							waitForKey = false;
							resetAnim();
							dialogTarget += 1;
							dialogTarget = 0;
							// Command 10 ends the scene. Key 0 just returns control. Keys 1 to 3
							// also hide actors with id 88. Keys 1 and 2 advance sceneId. Key 3
							// branches on sceneId; each listed scene advances it and goes on to the
							// next map, a script or a story screen (state 43).
							if (key == 0) {
								scriptRunning = false;
								inputLocked = false;
								scriptRow = 0;
								storyMode = false;
							} else if (key == 1) {
								for (int k = 0; k < actorCount; k++) {
									if (actors[k] != null && actors[k].type == 88) actors[k].active = false;
								}
								// Key 1 also snaps the hero's trail and every party follower onto
								// the leader, so followers do not walk in from their cutscene
								// positions.
								for (int k = 0; k < player.histX.length; k++) {
									player.histX[k] = player.x;
									player.histY[k] = player.y;
								}
								for (int k = 1; k < game.partyMembers.length; k++) {
									if (game.partyMembers[k] != 0) {
										actors[k].x = actors[0].x;
										actors[k].y = actors[0].y;
									}
								}
								blackout = false;
								flying = false;
								scriptRunning = false;
								inputLocked = false;
								scriptRow = 0;
								sceneId++;
							} else if (key == 2) {
								for (int k = 0; k < actorCount; k++) {
									if (actors[k] != null && actors[k].type == 88) actors[k].active = false;
								}
								blackout = false;
								scriptRunning = false;
								inputLocked = false;
								scriptRow = 0;
								// These scene ids set scriptedBattle when they close with key 2.
								if (sceneId == 5 || sceneId == 10 || sceneId == 14 || sceneId == 18 || sceneId == 25
										|| sceneId == 29 || sceneId == 43 || sceneId == 45 || sceneId == 46 || sceneId == 48) {
									scriptedBattle = true;
								}
								sceneId++;
								// The battle flash starts on the next draw; initBattle then reads
								// the already advanced sceneId.
								battlePending = true;
							} else if (key == 3) {
								for (int k = 0; k < actorCount; k++) {
									if (actors[k] != null && actors[k].type == 88) actors[k].active = false;
								}
								flying = false;
								scriptRunning = false;
								inputLocked = false;
								scriptRow = 0;
								// Each branch raises sceneId before calling startScript, so the
								// script receives the new scene id.
								if (sceneId == 2) {
									sceneId++;
									blackout = false;
									heroFacing = 1;
									enterMap(1, 8, 6);
								} else if (sceneId == 3) {
									sceneId++;
									heroFacing = 1;
									startScript(sceneId);
									enterMap(3, 10, 16);
								} else if (sceneId == 6) {
									sceneId++;
									heroFacing = 1;
									startScript(sceneId);
									enterMap(4, 10, 16);
								} else if (sceneId == 11) {
									sceneId++;
									blackout = false;
									heroFacing = 0;
									enterMap(6, 20, 35);
								} else if (sceneId == 12) {
									sceneId++;
									heroFacing = 0;
									startScript(sceneId);
									enterMap(8, 9, 18);
								} else if (sceneId == 15) {
									sceneId++;
									heroFacing = 0;
									startScript(sceneId);
									enterMap(8, 9, 18);
								} else if (sceneId == 16) {
									sceneId++;
									blackout = false;
									heroFacing = 0;
									enterMap(8, 10, 10);
								} else if (sceneId == 22) {
									sceneId++;
									heroFacing = 0;
									startScript(sceneId);
									enterMap(15, 9, 18);
								} else if (sceneId == 23) {
									sceneId++;
									heroFacing = 0;
									startScript(sceneId);
									enterMap(16, 9, 13);
								} else if (sceneId == 27) {
									sceneId++;
									heroFacing = 1;
									startScript(sceneId);
									enterMap(26, 9, 13);
								} else if (sceneId == 30) {
									sceneId++;
									game.addMember(2);
									blackout = false;
									storyScreen = 2;
									setState(43);
								} else if (sceneId == 31) {
									sceneId++;
									game.removeMember(2);
									game.removeMember(3);
									heroFacing = 1;
									startScript(sceneId);
									enterMap(14, 6, 15);
								} else if (sceneId == 33) {
									sceneId++;
									heroFacing = 1;
									startScript(sceneId);
									enterMap(8, 6, 15);
								} else if (sceneId == 34) {
									sceneId++;
									heroFacing = 1;
									startScript(sceneId);
									enterMap(7, 9, 13);
								} else if (sceneId == 35) {
									sceneId++;
									blackout = false;
									heroFacing = 1;
									game.addMember(2);
									game.addMember(3);
									enterMap(19, 25, 28);
								} else if (sceneId == 37) {
									sceneId++;
									heroFacing = 1;
									game.removeMember(1);
									startScript(sceneId);
									enterMap(1, 10, 10);
								} else if (sceneId == 38) {
									sceneId++;
									heroFacing = 1;
									startScript(sceneId);
									enterMap(7, 9, 13);
								} else if (sceneId == 39) {
									sceneId++;
									blackout = false;
									storyScreen = 3;
									setState(43);
								} else if (sceneId == 41) {
									sceneId++;
									blackout = false;
									storyScreen = 4;
									setState(43);
								} else if (sceneId == 47) {
									sceneId++;
									blackout = false;
									storyScreen = 5;
									setState(43);
								} else if (sceneId == 49) {
									sceneId++;
									blackout = false;
									storyScreen = 6;
									setState(43);
								}
							}
						} break;
						case 11: {
							int id = script[i][1], posX = script[i][2], posY = script[i][3];
							for (int k = 0; k < actorCount; k++) {
								if (actors[k] != null && actors[k].type == id) {
									actors[k].x = posX;
									actors[k].y = posY;
								}
							}
							if (scriptRunning) scriptRow++;
						} break;
						case 12: {
							// Command 12 starts an effect. Fades 10 and 16 start at fadeAlpha 255
							// and count down; fade 13 starts at 0 and counts up.
							int key = script[i][1], cgX = script[i][2], cgY = script[i][3];
							if (key == 10 || key == 16) fadeAlpha = 255;
							if (key == 13) fadeAlpha = 0;
							effectActive = true;
							effectParams[0] = key;
							effectParams[1] = cgX;
							effectParams[2] = cgY;
							effectSprite = null;
						} break;
						case 13: {
							// Command 13 opens a choice list; sets 0 and 1 have a heading and two
							// answers, set 2 two options only.
							int choiceSet = script[i][1];
							choiceType = choiceSet;
							choiceIndex = 0;
							choices = null;
							choicePrompt = null;
							switch (choiceSet) {
							case 0:
								choicePrompt = "是否向慕容攻击？";
								choices = new String[2];
								choices[0] = "是";
								choices[1] = "否";
								break;
							case 1:
								choicePrompt = "真的要向慕容攻击？";
								choices = new String[2];
								choices[0] = "是";
								choices[1] = "否";
								break;
							case 2:
								choices = new String[2];
								choices[0] = "以攻代守";
								choices[1] = "以柔克刚";
								break;
							default:
								break;
							}
							handleCommand(40);
						} break;
						// Command 14 opens the billing offer numbered in column 1;
						// updatePendingAction decides how the script goes on.
						case 14:
							currentIndex = script[i][1];
							handleCommand(50);
							break;
						case 15: {
							// Command 15 shows a caption and runs an effect together; the effect
							// number comes from column 2.
							int dialogNo = script[i][1], mapNo = script[i][2];
							captionIndex = dialogNo;
							effectActive = true;
							effectParams[0] = mapNo;
							effectParams[1] = 0;
							effectParams[2] = 0;
							handleCommand(29);
						} break;
						// Commands 16 and 17 turn the black cover on and off and restart
						// tickCount.
						case 16:
							blackout = true;
							if (scriptRunning) {
								scriptRow++;
								tickCount = 0;
							}
							break;
						case 17:
							blackout = false;
							if (scriptRunning) {
								scriptRow++;
								tickCount = 0;
							}
							break;
						// Command 18 jumps to actor type 1 and shows a hint that waits for a key.
						case 18:
							moveToSprite(1);
							waitForKey = true;
							setDialogText(ImageLoader.readLine("/say/help.say", script[i][1]));
							break;
						case 19: {
							int id = script[i][1];
							int px = 0, py = 0;
							cameraY = 0;
							cameraX = 0;
							player.x = 0;
							player.y = 0;
							player.screenX = 0;
							player.screenY = 0;
							fullRedraw = true;
							for (int k = 0; k < actorCount; k++) {
								if (actors[k] != null && actors[k].type == id) {
									px = actors[k].x;
									py = actors[k].y;
								}
							}
							// The player and camera are zeroed first, then placed by walkByPixels
							// at the found actor's position. If no actor matches, the position
							// stays at 0,0.
							walkByPixels(px, py);
							inputLocked = false;
							player.facing = Actor.DIRECTION_DOWN;
							if (scriptRunning) scriptRow++;
						} break;
						case 20: {
							int id = script[i][1], dir = script[i][2], range = script[i][3];
							// Same as command 7, except the ALT_WALK animations are used (20) or
							// the faster animation-free push (21). Both set flying, which blocks
							// encounters and switches.
							pushAltWalk = true;
							fastPush = false;
							flying = true;
							if (!pushing) {
								for (int k = 0; k < actorCount; k++) {
									if (actors[k] != null && actors[k].type == id) {
										anchorX = actors[k].x;
										anchorY = actors[k].y;
										moveToSprite(id);
									}
								}
								pushDir = dir;
								pushActorType = id;
								pushRange = range;
								inputLocked = true;
								pushing = true;
							}
						} break;
						case 21: {
							int id = script[i][1], dir = script[i][2], range = script[i][3];
							pushAltWalk = false;
							fastPush = true;
							flying = true;
							if (!pushing) {
								for (int k = 0; k < actorCount; k++) {
									if (actors[k] != null && actors[k].type == id) {
										anchorX = actors[k].x;
										anchorY = actors[k].y;
										moveToSprite(id);
									}
								}
								pushDir = dir;
								pushActorType = id;
								pushRange = range;
								inputLocked = true;
								pushing = true;
							}
						} break;
						// Command 22 shows a still picture for scene 4 or 10 over the map and
						// continues; command 23 hides it.
						case 22:
							if (sceneId == 4) {
								fadeAlpha = 255;
								animImage = ImageLoader.loadImage("/cg/cg0.png");
							}
							if (sceneId == 10) {
								animImage = ImageLoader.loadImage("/cg/cg1.png");
							}
							cgShown = true;
							if (scriptRunning) {
								scriptRow++;
								tickCount = 0;
							}
							break;
						case 23:
							cgShown = false;
							if (scriptRunning) {
								scriptRow++;
								tickCount = 0;
							}
							break;
						// Command 24 opens a dialog without moving the camera, unlike command 0.
						case 24:
							startDialog(script[i][1], script[i][2], script[i][3]);
							break;
						default:
							break;
						}
					}
					// screenBlanked, set by startScript, is cleared after any script frame that
					// runs without an effect, so the map appears once the script is underway.
					screenBlanked = false;
				}
				// While an actor follows a script path, actors advance here instead of in the first
				// loop.
				if (followingPath) {
					for (int i = 0; i < actorCount; i++) {
						if (actors[i] != null && actors[i].active) {
							Actor actor = actors[i];
							if (actor.type == pathActorType && actor.chaseState.finished) {
								followingPath = false;
								pathActorType = 0;
								actor.chaseState = null;
								if (scriptRunning) scriptRow++;
							}
							actors[i].update();
						}
					}
				}
			} else {
				// Free play: floor switches on maps 27 to 30, entrances on map 0, then hero input
				// and touch checks.
				int px = 0, py = 0;

				// Maps 27 to 30 each own one switch, switchesOn[0] to [3]. An object of kind
				// 100 fires once when touched, then stays opened.
				if (mapId == 27 && !flying) {
					if (player != null) {
						px = player.x - (player.width >> 1);
						py = player.y - (player.height >> 1);
					}
					for (int i = 0; i < objectCount; i++) {
						if (objects[i].kind == 100 && objects[i].visible && !switchesOn[0]
								&& objects[i].collidesWith(px, py, player, 0)) {
							objects[i].setAnimation(1);
							switchesOn[0] = true;
							setDialogText("机关开启");
						}
					}
				}
				if (mapId == 28 && !flying) {
					if (player != null) {
						px = player.x - (player.width >> 1);
						py = player.y - (player.height >> 1);
					}
					for (int i = 0; i < objectCount; i++) {
						if (objects[i].kind == 100 && objects[i].visible && !switchesOn[1]
								&& objects[i].collidesWith(px, py, player, 0)) {
							objects[i].setAnimation(1);
							switchesOn[1] = true;
							setDialogText("机关开启");
						}
					}
				}
				if (mapId == 29 && !flying) {
					if (player != null) {
						px = player.x - (player.width >> 1);
						py = player.y - (player.height >> 1);
					}
					for (int i = 0; i < objectCount; i++) {
						if (objects[i].kind == 100 && objects[i].visible && !switchesOn[2]
								&& objects[i].collidesWith(px, py, player, 0)) {
							objects[i].setAnimation(1);
							switchesOn[2] = true;
							setDialogText("机关开启");
						}
					}
				}
				if (mapId == 30 && !flying) {
					if (player != null) {
						px = player.x - (player.width >> 1);
						py = player.y - (player.height >> 1);
					}
					for (int i = 0; i < objectCount; i++) {
						if (objects[i].kind == 100 && objects[i].visible && !switchesOn[3]
								&& objects[i].collidesWith(px, py, player, 0)) {
							objects[i].setAnimation(1);
							switchesOn[3] = true;
							setDialogText("机关开启");
						}
					}
				}
				// On map 0 each visible object is tested with collidesWith using modes 0 and 2 to
				// 8 in turn; the first match sets the highlight frame and, on action, the
				// destination and the sceneId it needs. Untouched objects show frame 8.
				if (mapId == 0) {
					if (player != null) {
						px = player.x - (player.width >> 1);
						py = player.y - (player.height >> 1);
					}
					// 大地图入口
					for (int i = 0; i < objectCount; i++) {
						if (!objects[i].visible) continue;
						if (objects[i].collidesWith(px, py, player, 0)) {
							objects[i].setAnimation(0);
							if (actionPressed) {
								clearKeyFlags();
								heroFacing = 2;
								// sceneId 17 also starts its script before entering. Later scenes
								// enter directly.
								if (sceneId > 16) {
									if (sceneId == 17) startScript(sceneId);
									enterMap(11, 25, 18);
								} else setDialogText("现在不是进去的时候");
							}
						} else if (objects[i].collidesWith(px, py, player, 2)) {
							objects[i].setAnimation(5);
							if (actionPressed) {
								clearKeyFlags();
								heroFacing = 0;
								if (sceneId != 40 && sceneId != 41 && sceneId < 48) {
									setDialogText("现在不是进去的时候");
								} else {
									if (sceneId == 40) startScript(sceneId);
									enterMap(22, 21, 29);
								}
							}
						} else if (objects[i].collidesWith(px, py, player, 3)) {
							objects[i].setAnimation(1);
							if (actionPressed) {
								clearKeyFlags();
								heroFacing = 0;
								if (sceneId > 0) enterMap(1, 10, 15);
								else setDialogText("现在不是进去的时候");
							}
						} else if (objects[i].collidesWith(px, py, player, 4)) {
							objects[i].setAnimation(3);
							if (actionPressed) {
								clearKeyFlags();
								heroFacing = 0;
								if (sceneId > 0) enterMap(5, 24, 28);
								else setDialogText("现在不是进去的时候");
							}
						} else if (objects[i].collidesWith(px, py, player, 5)) {
							objects[i].setAnimation(2);
							if (actionPressed) {
								clearKeyFlags();
								heroFacing = 0;
								if (sceneId > 8) enterMap(6, 20, 37);
								else setDialogText("现在不是进去的时候");
							}
						} else if (objects[i].collidesWith(px, py, player, 6)) {
							objects[i].setAnimation(7);
							if (actionPressed) {
								clearKeyFlags();
								heroFacing = 0;
								if (sceneId > 20) {
									if (sceneId == 21) startScript(sceneId);
									enterMap(13, 6, 28);
								} else setDialogText("现在不是进去的时候");
							}
						} else if (objects[i].collidesWith(px, py, player, 7)) {
							objects[i].setAnimation(4);
							if (actionPressed) {
								clearKeyFlags();
								heroFacing = 0;
								if (sceneId > 28) enterMap(26, 10, 17);
								else setDialogText("现在不是进去的时候");
							}
						} else if (objects[i].collidesWith(px, py, player, 8)) {
							objects[i].setAnimation(6);
							if (actionPressed) {
								clearKeyFlags();
								heroFacing = 0;
								if (sceneId > 42) {
									setDialogText("使用九天碧如意");
									pendingMapEntry = true;
								} else setDialogText("现在不是进去的时候");
							}
						} else {
							objects[i].setAnimation(8);
						}
					}
				}
				// Order matters: updateGameLogic moves the hero, canMoveFreely records the NPC,
				// merchant or chest in front for the next action press, and checkSpriteTriggers
				// handles portals.
				if (player != null && !battlePending) {
					updateGameLogic();
					canMoveFreely();
					checkSpriteTriggers();
				}
			}
			// 自动走向目标格子
			if (hasTarget) {
				// Autopilot sets one direction flag per frame, columns first and then rows; on the
				// target tile it clears the flags, resets the step and advances the script.
				int targetCol = moveTargetX, targetRow = moveTargetY;
				if (targetCol > player.x / tileWidth) rightHeld = true;
				else if (targetCol < player.x / tileWidth) leftHeld = true;
				else {
					rightHeld = false;
					leftHeld = false;
					if (targetRow > player.y / tileWidth) downHeld = true;
					else if (targetRow < player.y / tileWidth) upHeld = true;
					else {
						clearKeyFlags();
						resetTarget();
						if (scriptRunning) scriptRow++;
					}
				}
			}
			// The wait ends once waitTicks passes waitDuration. This completes the step started by
			// command 3.
			if (scriptWaiting && waitTicks > waitDuration) {
				if (scriptRunning) scriptRow++;
				waitTicks = 0;
				scriptWaiting = false;
				waitDuration = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Saves the leader actor's position and animation state into heroStart, so a later map load
     * places the hero there; saveGame and enemy encounters call it.
     */
    private void storeHeroPosition() {
		RoleSystem.heroStart[0] = this.actors[0].x;
		RoleSystem.heroStart[1] = this.actors[0].y;
		RoleSystem.heroStart[2] = this.actors[0].state;
	}

    private void resetDrag() {
		this.dragging = false;
		this.dragStartX = 0;
		this.dragStartY = 0;
		this.dragDistance = 0;
	}

	/**
	 * Forces one direction flag on and locks keys. updateGameLogic then walks the hero until it
	 * has moved dragDistance tiles, 1 here, and releases the lock.
	 */
	private void startDrag(int direction, int paint) {
		this.dragStartX = this.player.x;
		this.dragStartY = this.player.y;
		this.dragDistance = 1;
		inputLocked = true;
		this.dragging = true;
		if (direction == 0) {
			upHeld = true;
		}
		if (direction == 1) {
			downHeld = true;
		}
		if (direction == 2) {
			leftHeld = true;
		}
		if (direction == 3) {
			rightHeld = true;
		}
	}

	/**
	 * Moves an actor one 4-pixel step. Past the screen centre the camera scrolls instead when the
	 * map has room; otherwise the actor moves within the screen bounds. Scripted pushes use it to
	 * carry the player along.
	 */
	private void moveOneStep(Actor actor, int direction) {
		actor.stepX = 4;
		actor.stepY = 4;
		int dx = actor.screenX;
		int dy = actor.screenY - 30;
		// Past the screen centre in the walking direction: try the view first
		boolean pastCenter = direction == 3 ? dx >= 120 : direction == 2 ? dx <= 120 : direction == 1 ? dy >= 160 : direction == 0 ? dy <= 160 : true;
		if (!pastCenter) {
			actor.moveWithin(direction, 0, 0, 240, 320);
		} else if (scrollView(direction, actor.stepX, actor.stepY)) {
			actor.scrollMove(direction);
		} else {
			actor.moveWithin(direction, 0, 0, 240, 320);
		}
	}

    /**
     * Moves a follower toward the hero's trail entry histIdx, horizontally first, snapping onto
     * the target so it cannot overshoot. Once there, a walking pose switches to the matching
     * standing pose.
     */
    private void stepTowardTarget(Actor actor, int histIdx) {
		int[] hx = this.player.histX;
		int[] hy = this.player.histY;
		if (actor.x > hx[histIdx]) {
			actor.moveToward(2, this.player.stepX, this.player.stepY);
			actor.setAnimation(Actor.WALK_LEFT);
			if (actor.x <= hx[histIdx]) {
				actor.x = hx[histIdx];
			}
		} else if (actor.x < hx[histIdx]) {
			actor.moveToward(3, this.player.stepX, this.player.stepY);
			actor.setAnimation(Actor.WALK_RIGHT);
			if (actor.x >= hx[histIdx]) {
				actor.x = hx[histIdx];
			}
		} else if (actor.y > hy[histIdx]) {
			actor.moveToward(0, this.player.stepX, this.player.stepY);
			actor.setAnimation(Actor.WALK_UP);
			if (actor.y <= hy[histIdx]) {
				actor.y = hy[histIdx];
			}
		} else if (actor.y < hy[histIdx]) {
			actor.moveToward(1, this.player.stepX, this.player.stepY);
			actor.setAnimation(Actor.WALK_DOWN);
			if (actor.y >= hy[histIdx]) {
				actor.y = hy[histIdx];
			}
		} else {
			if (actor.state == Actor.WALK_DOWN) actor.setAnimation(Actor.STAND_DOWN);
			if (actor.state == Actor.WALK_UP) actor.setAnimation(Actor.STAND_UP);
			if (actor.state == Actor.WALK_LEFT) actor.setAnimation(Actor.STAND_LEFT);
			if (actor.state == Actor.WALK_RIGHT) actor.setAnimation(Actor.STAND_RIGHT);
		}
	}

	// Moves the hero's trail positions along; followers walk to these entries
	private void shiftHistory() {
		int[] hx = this.player.histX;
		int[] hy = this.player.histY;
		// Copied from the far end down, so each slot takes the old value of the slot before it.
		for (int k = Math.min(this.historyCount, 11); k >= 1; k--) {
			hx[k] = hx[k - 1];
			hy[k] = hy[k - 1];
		}
		// historyCount goes back to 0 once the last slot is copied.
		if (this.historyCount >= 11) {
			this.historyCount = 0;
		}
	}

    /**
     * Free-play input for one frame. actors[0] follows player before and after the key handling,
     * and keys are checked in a fixed priority, so only the first held one acts each frame.
     */
    private void updateGameLogic() {
        actors[0].x = player.x;
        actors[0].y = player.y;
        if (dragging) {
			boolean resetDrag = false;
			// The forced walk ends once the hero has moved dragDistance tiles along its facing, 16
			// pixels for one 16-pixel tile.
			if (player.facing == 0 && Math.abs(player.y - dragStartY) >= dragDistance * tileWidth) resetDrag = true;
			if (player.facing == 1 && Math.abs(player.y - dragStartY) >= dragDistance * tileWidth) resetDrag = true;
			if (player.facing == 2 && Math.abs(player.x - dragStartX) >= dragDistance * tileWidth) resetDrag = true;
			if (player.facing == 3 && Math.abs(player.x - dragStartX) >= dragDistance * tileWidth) resetDrag = true;
			if (resetDrag) {
				resetDrag();
				inputLocked = false;
				clearKeyFlags();
			}
		}
        movedThisFrame = false;
        lastTileIndex = -1;
        // The column uses tileWidth and the row tileHeight, then the cell index is row * mapCols +
        // column.
        heroTileIndex = player.y / tileHeight * mapCols + player.x / tileWidth;
        tileIndex = 0;
        heroFacing = player.facing;
        // Confirm opens the pause menu (command 14); back opens the equipment screen (command 12).
        if (confirmPressed) {
            clearKeyFlags();
            handleCommand(14);
        } else if (backPressed) {
            clearKeyFlags();
            handleCommand(12);
        } else if (starHeld) {
            clearKeyFlags();
        } else if (poundHeld) {
            clearKeyFlags();
        } else if (zeroHeld) {
            clearKeyFlags();
        } else if (oneHeld) {
            clearKeyFlags();
        } else if (threeHeld) {
            clearKeyFlags();
        } else if (sevenHeld) {
            clearKeyFlags();
            // The 7 key shows the task hint, using the current sceneId as speaker 127's line
            // number.
            startDialog(127, sceneId, 0);
        } else if (nineHeld) {
            clearKeyFlags();
            // The 9 key works only after scene 8. With billing item 0 bought it toggles flying;
            // otherwise it opens that offer.
            if (sceneId > 8) {
                if (counts[0] >= eventLimits[0]) {
                    // This runs over two frames when flying is false. The first frame only sets
                    // flying and returns. The next frame, if canMove allows it, moves the whole
                    // trail and every party follower onto the hero, then clears flying.
                    if (flying && canMove()) {
                        for (int i = 0; i < player.histX.length; i++) {
                            player.histX[i] = player.x;
                            player.histY[i] = player.y;
                        }
                        for (int i = 1; i < game.partyMembers.length; i++) {
                            if (game.partyMembers[i] != 0) {
                                actors[i].x = player.x;
                                actors[i].y = player.y;
                            }
                        }
                        flying = false;
                        return;
                    }
                    // If flying is set and canMove fails, neither branch runs, and the method goes
                    // on to the position sync at the end.
                    if (!flying) {
                        flying = true;
                        return;
                    }
                } else {
                    currentIndex = 0;
                    handleCommand(50);
                }
            }
        } else if (upHeld) {
            player.setDirection(Actor.DIRECTION_UP);
            // When flying is false, followers step toward their trail slots. A successful move
            // pushes the current position onto the trail. When flying is true, only the hero moves,
            // using canMoveIgnoringTiles, which skips the tile tests, and the trail is left alone.
            if (!flying) {
                actors[0].setAnimation(Actor.WALK_UP);
                for (int i = 1; i < game.partyMembers.length; i++) {
                    if (game.partyMembers[i] != 0) {
                        // Followers step toward their trail slots before the hero moves; a refused
                        // hero move leaves the trail as it was.
                        stepTowardTarget(actors[i], followerSlots[i - 1]);
                    }
                }
                // A successful step shifts the older trail entries up and records the new position
                // in slot 0.
                if (canMove()) {
                    movePlayerOneStep(0);
                    shiftHistory();
                    player.histX[0] = player.x;
                    player.histY[0] = player.y;
                    historyCount++;
                }
            } else {
                actors[0].setAnimation(Actor.ALT_WALK_UP);
                if (canMoveIgnoringTiles()) {
                    movePlayerOneStep(0);
                }
            }
        } else if (downHeld) {
            player.setDirection(Actor.DIRECTION_DOWN);
            if (!flying) {
                actors[0].setAnimation(Actor.WALK_DOWN);
                for (int i = 1; i < game.partyMembers.length; i++) {
                    if (game.partyMembers[i] != 0) {
                        stepTowardTarget(actors[i], followerSlots[i - 1]);
                    }
                }
                if (canMove()) {
                    movePlayerOneStep(1);
                    shiftHistory();
                    player.histX[0] = player.x;
                    player.histY[0] = player.y;
                    historyCount++;
                }
            } else {
                actors[0].setAnimation(Actor.ALT_WALK_DOWN);
                if (canMoveIgnoringTiles()) {
                    movePlayerOneStep(1);
                }
            }
        } else if (leftHeld) {
            player.setDirection(2);
            if (!flying) {
                actors[0].setAnimation(Actor.WALK_LEFT);
                for (int i = 1; i < game.partyMembers.length; i++) {
                    if (game.partyMembers[i] != 0) {
                        stepTowardTarget(actors[i], followerSlots[i - 1]);
                    }
                }
                if (canMove()) {
                    movePlayerOneStep(2);
                    shiftHistory();
                    player.histX[0] = player.x;
                    player.histY[0] = player.y;
                    historyCount++;
                }
            } else {
                actors[0].setAnimation(Actor.ALT_WALK_LEFT);
                if (canMoveIgnoringTiles()) {
                    movePlayerOneStep(2);
                }
            }
        } else if (rightHeld) {
            player.setDirection(3);
            if (!flying) {
                actors[0].setAnimation(Actor.WALK_RIGHT);
                for (int i = 1; i < game.partyMembers.length; i++) {
                    if (game.partyMembers[i] != 0) {
                        stepTowardTarget(actors[i], followerSlots[i - 1]);
                    }
                }
                if (canMove()) {
                    movePlayerOneStep(3);
                    shiftHistory();
                    player.histX[0] = player.x;
                    player.histY[0] = player.y;
                    historyCount++;
                }
            } else {
                actors[0].setAnimation(Actor.ALT_WALK_RIGHT);
                if (canMoveIgnoringTiles()) {
                    movePlayerOneStep(3);
                }
            }
        } else if (actionPressed) {
            clearKeyFlags();
            // Action on a touched actor: the dialog id and line depend on touchedType. Shops 107
            // to 109 and the enhancer 115 open their screens when their dialog closes.
            if (player.touching) {
                if (player.touchedType == 5) {
                    startDialog(player.touchedType, 50, 0);
                } else if (player.touchedType == 9) {
                    startDialog(player.touchedType, 32, 0);
                } else if (player.touchedType == 107) {
                    startDialog(107, 0, 0);
                } else if (player.touchedType == 108) {
                    startDialog(108, 1, 0);
                } else if (player.touchedType == 109) {
                    startDialog(109, 2, 0);
                } else if (player.touchedType == 110) {
                    startDialog(110, 0, 0);
                } else if (player.touchedType == 111) {
                    startDialog(111, 0, 0);
                } else if (player.touchedType == 112) {
                    startDialog(112, 0, 0);
                } else if (player.touchedType == 113) {
                    startDialog(113, 0, 0);
                } else if (player.touchedType == 114) {
                    startDialog(114, 1, 0);
                } else if (player.touchedType == 106) {
                    startDialog(106, 8, 0);
                } else if (player.touchedType == 115) {
                    startDialog(115, 9, 0);
                } else if (player.touchedType == 100 || player.touchedType == 101) {
                    startStory(100);
                } else if (player.touchedType == 102 || player.touchedType == 103) {
                    startStory(101);
                } else if (player.touchedType == 105 || player.touchedType == 104) {
                    startStory(102);
                } else if (player.touchedType == 65) {
                    // A closed chest (state 0) opens once; its RewardList decides whether it needs
                    // billing item 1 first.
                    if (actors[player.touchedIndex].state != 1) {
                        rewardList = null;
                        rewardList = new RewardList(chestId);
                        if (rewardList.result == 0) {
                            actors[player.touchedIndex].setAnimation(1);
                            markChestOpened(mapId, player.touchedIndex);
                            handleCommand(28);
                        } else if (rewardList.result == 1) {
                            if (counts[1] >= eventLimits[1]) {
                                actors[player.touchedIndex].setAnimation(1);
                                markChestOpened(mapId, player.touchedIndex);
                                handleCommand(28);
                            } else {
                                currentIndex = 1;
                                handleCommand(50);
                            }
                        }
                    }
                }
                if (player.touchedType == 5) {
                    startDialog(30, 0, 1);
                }
            }
        } else if (!flying) {
            // No key: the hero shows the standing pose of its facing and walking followers switch
            // to standing; while flying the hero keeps its flying pose instead.
            actors[0].setAnimation(player.facing + Actor.STAND_UP);
            for (int i = 1; i < game.partyMembers.length; i++) {
                if (game.partyMembers[i] != 0) {
                    Actor actor;
                    if ((actor = actors[i]).state == Actor.WALK_DOWN) {
                        actor.setAnimation(Actor.STAND_DOWN);
                    }
                    if (actor.state == Actor.WALK_UP) {
                        actor.setAnimation(Actor.STAND_UP);
                    }
                    if (actor.state == Actor.WALK_LEFT) {
                        actor.setAnimation(Actor.STAND_LEFT);
                    }
                    if (actor.state == Actor.WALK_RIGHT) {
                        actor.setAnimation(Actor.STAND_RIGHT);
                    }
                }
            }
        } else {
            actors[0].setAnimation(player.facing + Actor.ALT_WALK_UP);
        }
        // actors[0] is synced again here because the branches above may have moved player after
        // the sync at the top. The early returns in the nineHeld branch skip this step.
        actors[0].x = player.x;
        actors[0].y = player.y;
    }

    /**
     * Queues text for the tip box. handleCommand(27) wraps it and switches to subState 27, where
     * updateMessage closes it.
     */
    private void setDialogText(String text) {
        tipText = text;
        handleCommand(27);
    }

    private void loadSceneObjects() {
        // The hero goes in first, so it lands in actors[0]. Party members follow as types
        // partyMembers[i] + 1, all at the start position.
        placeSprite(1, RoleSystem.heroStart[2], RoleSystem.heroStart[0], RoleSystem.heroStart[1]);
        for (int i = 1; i < game.partyMembers.length; i++) {
            if (game.partyMembers[i] != 0) {
                placeSprite(game.partyMembers[i] + 1, 1, RoleSystem.heroStart[0], RoleSystem.heroStart[1]);
            }
        }
        // The stored hero position is in pixels. It is turned into 16-pixel tile units and later
        // passed as the tile counts for walkByTiles in loadScene.
        startTileX = RoleSystem.heroStart[0] / 16;
        startTileY = RoleSystem.heroStart[1] / 16;
        int chestIndex = 0;
        // sceneEntryNames and sceneEntryParams are parallel lists. Entry i of sceneEntryParams is
        // the int record for name i, and data[0] picks the kind of entry.
        for (int i = 0; i < sceneEntryNames.size(); i++) {
            String name = (String) sceneEntryNames.elementAt(i);
            int[] data;
            if ((data = (int[]) sceneEntryParams.elementAt(i))[0] == 0) {
                // Coordinates are stored as two bytes, high part times 128 plus low part: 3 and 20
                // give 3 * 128 + 20 = 404 pixels. The bytes are read signed, so each part must
                // stay below 128.
                int posX = (data[1] << 7) + data[2];
                int posY = (data[3] << 7) + data[4];
                int frame = data[5];
                Sprite sprite = new Sprite(new StringBuffer("/scene/").append(name).append(".sprite").toString(),
                    new StringBuffer("/scene/").append(name).append(".png").toString());
                (actors[actorCount] = new Actor(sprite)).x = posX;
                actors[actorCount].y = posY;
                actors[actorCount].setAnimation(frame);
                actors[actorCount].active = true;
                actors[actorCount].index = actorCount++;
            }
            // Kind 1 entries become objects with the animation frame in data[5]; they are drawn
            // but not collided with here.
            if (data[0] == 1) {
                int frame = data[5];
                int posX = (data[1] << 7) + data[2];
                int posY = (data[3] << 7) + data[4];
                Sprite sprite = new Sprite(new StringBuffer("/scene/").append(name).append(".sprite").toString(),
                    new StringBuffer("/scene/").append(name).append(".png").toString());
                (objects[objectCount] = new MapObject(sprite, frame)).kind = -1;
                objects[objectCount].x = posX;
                objects[objectCount].y = posY;
                objects[objectCount].setAnimation(frame);
                objects[objectCount++].visible = true;
            }
            // chestIndex counts only kind-2 entries. It is the column used in openedChests[mapId],
            // so the order of these entries in the scene file matters.
            if (data[0] == 2) {
                if (openedChests[mapId][chestIndex]) {
                    spawnSceneSprite(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], 1, data[6]);
                } else {
                    spawnSceneSprite(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], 0, data[6]);
                }
                chestIndex++;
            }
            // Kind 3 entries are portals, type 64, with a target map, target tile and the scene
            // that must already be passed to use them.
            if (data[0] == 3) {
                int posX = (data[1] << 7) + data[2];
                int posY = (data[3] << 7) + data[4];
                int frame = data[5];
                int targetMap = data[7];
                // Target coordinates are tile units; enterMap multiplies them by 16.
                int targetX = (data[8] << 7) + data[9];
                int targetY = (data[10] << 7) + data[11];
                int requiredScene = data[6];
                Sprite sprite = new Sprite(new StringBuffer("/scene/").append(name).append(".sprite").toString(),
                    new StringBuffer("/scene/").append(name).append(".png").toString());
                (actors[actorCount] = new Actor(sprite)).type = 64;
                actors[actorCount].x = posX;
                actors[actorCount].y = posY;
                actors[actorCount].targetMap = targetMap;
                actors[actorCount].targetX = targetX;
                actors[actorCount].targetY = targetY;
                actors[actorCount].setAnimation(frame);
                actors[actorCount].active = true;
                actors[actorCount].requiredScene = requiredScene;
                actors[actorCount].index = actorCount++;
            }
            // Kind 4 entries are characters: type 63 are roaming enemies created through spawnNpc,
            // type 1 entries are skipped, and the rest go to spawnSprite with data[7] as the
            // hidden flag.
            if (data[0] == 4) {
                if (data[6] == 63) {
                    spawnNpc(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], data[5], data[6], data[7]);
                } else if (data[6] != 1) {
                    spawnSprite(name, (data[1] << 7) + data[2], (data[3] << 7) + data[4], data[5], data[6], data[7]);
                }
            }
        }
        // These sprites are added after the scene file's entries for fixed mapId and sceneId
        // pairs. Their coordinates are already in pixels, not 7-bit pairs.
        if (mapId == 0) {
            if (sceneId == 10 || sceneId == 20 || sceneId == 31 || sceneId == 33) {
                spawnSprite("wh000", 96, 201, 0, 68, 0);
            }
            if (sceneId == 17) {
                spawnSprite("wh000", 183, 111, 0, 68, 0);
            }
            if (sceneId == 21 || sceneId == 22) {
                spawnSprite("wh000", 169, 256, 0, 68, 0);
            }
            if (sceneId == 29) {
                spawnSprite("wh000", 206, 312, 0, 68, 0);
            }
            if (sceneId == 40 || sceneId == 41 || sceneId == 48) {
                spawnSprite("wh000", 124, 82, 0, 68, 0);
            }
            if (sceneId == 43) {
                spawnSprite("wh000", 52, 277, 0, 68, 0);
            }
            if (sceneId == 45) {
                spawnSprite("wh000", 61, 128, 0, 68, 0);
            }
        }
        if (mapId == 6) {
            if (sceneId == 12 || sceneId == 31 || sceneId == 33) {
                spawnSprite("wh000", 550, 353, 0, 68, 0);
            }
            if (sceneId == 20) {
                spawnSprite("wh000", 550, 290, 0, 68, 0);
            }
            if (sceneId == 14) {
                spawnSprite("wh000", 68, 345, 0, 68, 0);
            }
        }
        if (mapId == 9 && sceneId == 14) {
            spawnSprite("wh000", 320, 235, 0, 68, 0);
        }
        if (mapId == 23 && sceneId == 49) {
            spawnSprite("zd040", 163, 146, 0, 92, 0);
        }
        if (mapId == 19 && sceneId == 37) {
            spawnSprite("wh000", 384, 480, 0, 68, 0);
        }
        if (mapId == 25 && sceneId == 43) {
            spawnSprite("jian0", 137, 106, 0, 91, 0);
        }
        // Maps 27 to 30 each place one object at fixed coordinates. Its third argument, 1 or 0,
        // comes from switchesOn[0..3].
        if (mapId == 27) {
            if (switchesOn[0]) {
                spawnObject("zd044", 100, 1, 25, 147);
            } else {
                spawnObject("zd044", 100, 0, 25, 147);
            }
        }
        if (mapId == 28) {
            if (switchesOn[1]) {
                spawnObject("zd044", 100, 1, 214, 81);
            } else {
                spawnObject("zd044", 100, 0, 214, 81);
            }
        }
        if (mapId == 29) {
            if (switchesOn[2]) {
                spawnObject("zd044", 100, 1, 140, 253);
            } else {
                spawnObject("zd044", 100, 0, 140, 253);
            }
        }
        if (mapId == 30) {
            if (switchesOn[3]) {
                spawnObject("zd044", 100, 1, 92, 80);
            } else {
                spawnObject("zd044", 100, 0, 92, 80);
            }
        }
    }

    /**
     * Map loading, run in a single tick. It clears actors and objects, reads the scene file (which
     * names the map), loads the map and its actors, places the hero by walking it from the origin
     * so the camera follows, and enters the field.
     */
    private void loadScene() {
        try {
            fadeAlpha = 0;
            mapNameTicks = 0;
            menuMode = 0;
            subState = 11;
            storyMode = false;
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
            actorCount = 0;
            for (int i = 0; i < objects.length; i++) {
                objects[i] = null;
            }
            objectCount = 0;
            repaintAndCount();
            // A new array is made on every call, so all three null checks always pass and the
            // tiles are loaded again each time.
            if ((bottomPanelTiles = new Image[3])[0] == null) {
                bottomPanelTiles[0] = ImageLoader.loadImage("/ui/b0.png");
            }
            if (bottomPanelTiles[1] == null) {
                bottomPanelTiles[1] = ImageLoader.loadImage("/ui/b1.png");
            }
            if (bottomPanelTiles[2] == null) {
                bottomPanelTiles[2] = ImageLoader.loadImage("/ui/bn.png");
            }
            loadFrameTiles();
            repaintAndCount();
            String mapFolder = "/map/";
            headerText = null;
            repaintAndCount();
            sceneEntryNames = new Vector();
            sceneEntryParams = new Vector();
            // These map and scene pairs use the scene file with the "n_" prefix, and two more
            // pairs use fixed end files. Every other case uses GameResources.sceneFiles[mapId].
            if (sceneId == 2 && mapId == 2 || (sceneId == 10 || sceneId == 11) && mapId == 6 || sceneId == 30 && mapId == 26 || sceneId == 38 && mapId == 1
                || sceneId == 39 && mapId == 7) {
                loadSceneFile(new StringBuffer(mapFolder).append("n_").append(GameResources.sceneFiles[mapId]).toString());
            } else if (sceneId == 48 && mapId == 23) {
                loadSceneFile(new StringBuffer(mapFolder).append("jt1_end0.scene").toString());
            } else if (sceneId == 49 && mapId == 23) {
                loadSceneFile(new StringBuffer(mapFolder).append("jt1_end1.scene").toString());
            } else {
                loadSceneFile(new StringBuffer(mapFolder).append(GameResources.sceneFiles[mapId]).toString());
            }
            repaintAndCount();
            // headerText is set to null just before this. The map name here is expected to come
            // from loadSceneFile, and it is built after that call for this reason.
            loadMap(new StringBuffer(mapFolder).append(headerText).append(".map").toString());
            repaintAndCount();
            loadSceneObjects();
            repaintAndCount();
            // The new hero starts at 0,0 while loadMap has reset the camera to 0,0, so the walk
            // below moves both into place.
            player = new Actor(0);
            // Scripted scenes use exact tile steps. Free play walks 8 more pixels on each axis, so
            // tile (10, 6) gives (160, 96) with a script and (168, 104) without.
            if (scriptRunning) {
                walkByTiles(startTileX, startTileY);
            } else {
                walkByTilesPadded(startTileX, startTileY);
            }
            // The leader actor is drawn at the player's position, so it is synced here and again
            // every frame.
            actors[0].x = player.x;
            actors[0].y = player.y;
            actors[0].setAnimation(heroFacing);
            player.facing = heroFacing;
            // heroFacing holds a facing value from updateGameLogic and is also used directly as an
            // animation index. Values 4 to 7 are brought down to 0 to 3 so they are valid facings.
            if (player.facing > 3) {
                player.facing -= 4;
            }
            if (flying) {
                actors[0].setAnimation(player.facing + Actor.ALT_WALK_UP);
            }
            repaintAndCount();
            // The trail is filled with the start position, so followers do not walk in from old
            // positions.
            for (int i = 0; i < player.histX.length; i++) {
                player.histX[i] = player.x;
                player.histY[i] = player.y;
            }
            headerText = null;
            repaintAndCount();
            // resetTarget also restores the normal 4-pixel step.
            resetTarget();
            repaintAndCount();
            // Weather is spawned after the map size is known, since particle spacing and range
            // come from it.
            spawnParticles();
            repaintAndCount();
            inputLocked = false;
            // inputLocked is cleared just before, so the player can move as soon as the field
            // opens.
            setState(8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 读取标签文件：第一个 < 之前的文字存入 headerText，之后每个 < 跟 5 字节标签名与 12 字节参数
    private void loadSceneFile(String path) {

        StringBuffer headerBuf = new StringBuffer();
        byte[] oneByteBuf = new byte[1];
        byte[] fiveByteBuf = new byte[5];
        byte[] twelveByteBuf = new byte[12];
        int[] record = new int[12];

        boolean inHeader = true;
        try {
            InputStream is = getClass().getResourceAsStream(path);
            int available = is.available();
            for (int pos = 0; pos < available; pos++) {
                is.read(oneByteBuf);
                if (new String(oneByteBuf).equals("<")) {
                    if (inHeader)
                        headerText = headerBuf.toString();

                    is.read(fiveByteBuf);
                    // pos also counts the 5 name bytes and 12 parameter bytes read here, so the
                    // loop stops at the resource length.
                    pos += 5;

                    sceneEntryNames.addElement(new String(fiveByteBuf));
                    inHeader = false;

                    headerBuf = new StringBuffer();

                    is.read(twelveByteBuf);
                    for (int i = 0; i < twelveByteBuf.length; i++) {
                        record[i] = twelveByteBuf[i];
                    }
                    pos += 12;

                    // A fresh record array is made for the next entry below, so stored parameters
                    // are not overwritten.
                    sceneEntryParams.addElement(record);
                    fiveByteBuf = new byte[5];
                    twelveByteBuf = new byte[12];
                    record = new int[12];
                }

                // After the first '<', inHeader stays false, so text between later labels is
                // never collected.
                if (inHeader) {
                    if (new String(oneByteBuf).equals("*")) {// * 清空已收集的文字
                        headerBuf = new StringBuffer();
                    } else {
                        headerBuf.append(new String(oneByteBuf));
                    }
                }
            }

            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts map loading first, then sets the map and the start in pixels, e.g. tile (10, 16)
     * becomes (160, 256). The facing in heroStart[2] is left as it was.
     */
    private void enterMap(int mapIndex, int posX, int posY) {

        setState(7);
        mapId = mapIndex;
        RoleSystem.heroStart[0] = posX << 4;
        RoleSystem.heroStart[1] = posY << 4;
    }

    // 主菜单：入场动画、菜单选择、帮助、关于与音乐设置
    private void updateMainMenu() {

        // The music is requested on every update of the main menu, whatever sub-screen subState
        // shows.
        playMusic(0);

        if (subState == 0) {// 入场动画
            inputLocked = true;
            if (animPhase == 0) {
                // The first intro phase grows dropDistance by 35 per frame until it is capped at
                // 370, which takes 11 frames: 35*11 = 385, clamped to 370.
                dropDistance += 35;
                if (dropDistance > 370) {
                    dropDistance = 370;
                    animPhase = 1;
                    tickCount = 0;
                }
            }
            // Phases 1 and 2 wait until tickCount exceeds 3. tickCount is reset here but
            // advanced elsewhere.
            if (animPhase == 1 && tickCount > 3) {
                animPhase = 2;
                tickCount = 0;
            }
            if (animPhase == 2 && tickCount > 3) {
                animPhase = 3;
                tickCount = 0;
            }
            if (animPhase == 3) {
                slideDistance += 30;
                if (slideDistance > 257) {
                    slideDistance = 257;
                    animPhase = 4;
                    tickCount = 0;
                }
            }
            if (animPhase == 4) {
                revealWidth += 20;
                // Phase 4 ends when revealWidth reaches the width of menuImages[3]. menuImages must
                // be loaded before subState 0 runs.
                if (revealWidth > menuImages[3].getWidth()) {
                    revealWidth = menuImages[3].getWidth();
                    subState = 4;
                    tickCount = 0;
                    inputLocked = false;
                }
            }
        }

        if (subState == 4) {
            // Left moves the selection back and Right moves it forward; both wrap around
            // titleMenuItems.
            if (leftHeld) {
                clearKeyFlags();
                titleMenuIndex--;
                if (titleMenuIndex < 0)
                    titleMenuIndex = titleMenuItems.length - 1;
            }
            if (rightHeld) {
                clearKeyFlags();
                titleMenuIndex++;
                if (titleMenuIndex > titleMenuItems.length - 1)
                    titleMenuIndex = 0;
            }

            if (backPressed) {
                clearKeyFlags();
            }

            if (actionPressed || confirmPressed) {
                clearKeyFlags();
                switch (titleMenuIndex) {
                    case 0:// 新游戏
                        storyScreen = 0;
                        setState(43);
                        break;
                    case 1:// 继续游戏
                        // Without a save this entry does nothing.
                        if (hasSave) {
                            startTileX = 0;
                            startTileY = 0;
                            resetGameState();
                            loadGameState();
                            loadGameData();
                            setState(7);
                        }
                        break;
                    case 2:// 帮助
                        helpHasMorePages = false;
                        helpPage = 0;
                        // More pages exist when there are over linesPerPage lines: 13 lines give
                        // (13 - 1) / 12 = 1, 12 lines give 0.
                        if ((helpLines.length - 1) / linesPerPage > 0)
                            helpHasMorePages = true;
                        else
                            helpHasMorePages = false;
                        subState = 1;
                        break;
                    case 3:// 关于
                        aboutHasMorePages = false;
                        if ((aboutLines.length - 1) / linesPerPage > 0) {
                            aboutHasMorePages = true;
                            aboutPage = 0;
                        } else {
                            aboutHasMorePages = false;
                            aboutPage = 0;
                        }
                        subState = 2;
                        break;
                    case 4:
                        subState = 3;
                        break;
                    case 5:// 退出
                        try {
                            // The player is only stopped when soundOn is set, which is the
                            // music-on flag.
                            if (soundOn) {
                                bgmPlayer.stop();
                                bgmPlayer.deallocate();
                                bgmPlayer.close();
                            }
                            app.destroyApp(false);
                        } catch (Exception e) {
                        }
                        break;
                    case 6:
                        try {
                            app.platformRequest("http://games.example");// 打开默认浏览器
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (subState == 1) {// 帮助页，确定键翻页
            if (helpHasMorePages && confirmPressed) {
                clearKeyFlags();
                // The page wraps to 0 after the last index (lines - 1) / linesPerPage; with 25
                // lines that index is 2.
                helpPage++;
                if (helpPage > (helpLines.length - 1) / linesPerPage)
                    helpPage = 0;
            }

            if (backPressed) {
                clearKeyFlags();
                subState = 4;
            }
        }

        if (subState == 2) {// 关于页，确定键翻页
            if (aboutHasMorePages && confirmPressed) {
                clearKeyFlags();
                aboutPage++;
                if (aboutPage > (aboutLines.length - 1) / linesPerPage)
                    aboutPage = 0;
            }
            if (backPressed) {
                clearKeyFlags();
                subState = 4;
            }
        }

        if (subState == 3) {// 音乐开关
            playMusic(0);
            if (backPressed) {
                clearKeyFlags();
                subState = 4;
            }
            if (confirmPressed || actionPressed) {
                clearKeyFlags();
                if (soundOn) {
                    soundOn = false;
                    // Returning here skips the line that sets soundOn to true, so the key toggles
                    // it. The early return is safe only because nothing follows in the method.
                    return;
                }
                soundOn = true;
            }
        }

    }

    /**
     * Raises frameCount, which the loading bar reads, and paints at once, so progress shows while
     * long loads run on this same thread.
     */
    private int repaintAndCount() {

        frameCount++;
        repaint();
        serviceRepaints();
        return frameCount;
    }

    private static void loadFrameTiles() {// 加载 /ui/k0.png ~ /ui/k2.png
        // A new array on each call means the null tests always pass and the three border tiles
        // load again.
        frameTiles = new Image[3];
        for (int i = 0; i < frameTiles.length; i++) {
            if (frameTiles[i] == null)
                frameTiles[i] = ImageLoader.loadImage("/ui/k" + i + ".png");
        }

    }

    private static void clearImageCache() {// 清空图片缓存

        // Both arrays are dropped before System.gc so the old images can be collected, and then
        // 100 empty slots start over.
        imageKeys = null;
        cachedImages = null;
        System.gc();
        cachedImages = new Image[100];
        imageKeys = new String[100];
        cachedImageCount = 0;

    }

    public static Image getCachedImage(String key) {// 取 key 对应的图片，缓存里没有就加载并存入
        int index = -1;
        // Linear search by exact key. A miss loads the image and appends it at cachedImageCount,
        // so keys stay unique and packed until the next clearImageCache.
        for (int i = 0; i < cachedImageCount; i++) {
            if (key.compareTo(imageKeys[i]) == 0) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            imageKeys[cachedImageCount] = key;
            cachedImages[cachedImageCount] = ImageLoader.loadImage(key);
            cachedImageCount++;
            return cachedImages[cachedImageCount - 1];

        } else
            return cachedImages[index];
    }

    // 创建 NPC，defeatedEnemies 中有记录的则设为不显示并取回记录的 idleTimer
    private void spawnNpc(String npcId, int x, int y, int action, int type, int behavior) {

        Sprite sprite = new Sprite(("/npc/") + npcId + ".sprite", ("/npc/" + npcId + ".png"));
        Actor actor = new Actor(sprite);

        actor.type = type;
        actor.x = x;
        actor.y = y;
        actor.startX = x;
        actor.startY = y;

        actor.behavior = behavior;
        actor.setAnimation(action);

        // defeatedEnemies rows are keyed by this slot index, so a map must add its actors in the
        // same order each time for knocked-out enemies to stay down after a reload.
        actor.index = actorCount;
        actors[actorCount++] = actor;

        actor.active = true;
        actor.idleTimer = 0;

        if (defeatedEnemies != null) {
            for (int i = 0; i < defeatedEnemies.length; i++) {
                if (defeatedEnemies[i][0] == actor.index) {
                    actor.active = false;
                    actor.idleTimer = defeatedEnemies[i][1];
                    break;
                }

            }

        }

    }

    /**
     * Adds a chest-style scene actor whose triggerId later becomes chestId; action is 1 for a
     * chest already opened and 0 otherwise.
     */
    private void spawnSceneSprite(String name, int x, int y, int action, int triggerId) {

        Sprite sprite = new Sprite("/scene/" + name + ".sprite", ("/scene/" + name + ".png"));
        Actor actor = new Actor(sprite);
        // Scene sprites always get type 65 and are never linked to defeatedEnemies.
        actor.type = 65;

        actor.x = x;
        actor.y = y;
        actor.triggerId = triggerId;
        actor.setAnimation(action);

        actor.active = true;
        actor.index = actorCount;
        actors[actorCount++] = actor;

    }

    // 按类型选用资源创建角色，hiddenFlag 为 0 时显示
    private void spawnSprite(String name, int x, int y, int action, int type, int hiddenFlag) {
        Sprite sprite = null;
        // Story monsters, bosses and the three companions use fixed sprite files, type 92 reads
        // from the scene folder, and any other type uses the named NPC sprite.
        if (type == 66) {
            sprite = new Sprite("/battle/act/e019.sprite", "/battle/act/e019.png");
        } else if (type == 5) {
            sprite = new Sprite("/npc/ggz.sprite", ("/npc/ggz.png"));
        } else if (type == 69) {
            sprite = new Sprite("/battle/act/e001.sprite", "/battle/act/e001.png");
        } else if (type == 70) {
            sprite = new Sprite("/battle/act/e002.sprite", "/battle/act/e002.png");

        } else if (type == 71) {
            sprite = new Sprite("/battle/act/e002.sprite", "/battle/act/e002.png");
        } else if (type == 72) {
            sprite = new Sprite("/battle/act/boss0.sprite", "/battle/act/boss0.png");
        } else if (type == 73) {
            sprite = new Sprite("/battle/act/boss1.sprite", "/battle/act/boss1.png");
        } else if (type == 74) {
            sprite = new Sprite("/battle/act/boss2.sprite", "/battle/act/boss2.png");
        } else if (type == 75) {
            sprite = new Sprite("/battle/act/boss3.sprite", "/battle/act/boss3.png");
        } else if (type == 76) {
            sprite = new Sprite("/battle/act/boss4.sprite", "/battle/act/boss4.png");

        } else if (type == 6) {
            sprite = new Sprite(("/spr/xz/mr.sprite"), ("/spr/xz/mr.png"));
        } else if (type == 7) {
            sprite = new Sprite(("/spr/xz/hl.sprite"), ("/spr/xz/hl.png"));
        } else if (type == 8) {
            sprite = new Sprite(("/spr/xz/mg.sprite"), ("/spr/xz/mg.png"));
        } else if (type == 92) {
            sprite = new Sprite("/scene/" + name + ".sprite", ("/scene/" + name + ".png"));
        } else {
            sprite = new Sprite("/npc/" + name + ".sprite", ("/npc/" + name + ".png"));
        }
        Actor actor = new Actor(type, sprite);
        actor.x = x;
        actor.y = y;
        actor.startX = x;
        actor.startY = y;

        actor.setAnimation(action);
        // A nonzero hiddenFlag creates the actor inactive, so script command 8 can reveal it
        // later.
        if (hiddenFlag == 0) {
            actor.active = true;
        } else {
            actor.active = false;
        }

        actor.index = actorCount;
        actors[actorCount++] = actor;

    }

    // 放置同伴角色：已有同类型但未显示的就替换它，否则追加
    private void placeSprite(int spriteType, int action, int x, int y) {
        boolean replaced = false;
        Sprite sprite = null;
        if (spriteType == 4) {
            sprite = new Sprite(("/spr/xz/mg.sprite"), ("/spr/xz/mg.png"));
        }
        if (spriteType == 3) {
            sprite = new Sprite(("/spr/xz/hl.sprite"), ("/spr/xz/hl.png"));
        }
        if (spriteType == 2) {
            sprite = new Sprite(("/spr/xz/mr.sprite"), ("/spr/xz/mr.png"));
        }

        if (spriteType == 1) {
            sprite = new Sprite(("/spr/xz/lx.sprite"), ("/spr/xz/lx.png"));
        }

        Actor actor = new Actor(spriteType, sprite);
        actor.x = x;
        actor.y = y;
        actor.startX = x;
        actor.startY = y;

        actor.setAnimation(action);
        actor.active = true;

        // Reusing an inactive slot of the same type keeps that slot's index; otherwise the actor
        // is appended.
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].type == spriteType) {
                if (!actors[i].active) {

                    actors[i] = actor;
                    actors[i].index = i;
                    replaced = true;
                    break;
                }

            }

        }
        if (!replaced) {
            actor.index = actorCount;
            actors[actorCount++] = actor;

        }

    } // end - placeSprite

    /**
     * Adds a kind-100 object, the kind the map 27 to 30 switch checks in updateField look for;
     * action 1 draws it in its switched-on frame.
     */
    private void spawnObject(String name, int index, int action, int x, int y) {
        Sprite sprite = new Sprite(("/scene/" + name + ".sprite"), ("/scene/" + name + ".png"));
        MapObject mapObject = new MapObject(sprite, action);

        mapObject.kind = 100;
        mapObject.x = x;
        mapObject.y = y;
        mapObject.setAnimation(action);

        mapObject.visible = true;
        objects[objectCount++] = mapObject;

    }

    // 按 tile 数让主角向右、向下走，视图随之滚动
    private void walkByTiles(int cols, int rows) {

        // The hero is stepped rather than placed, so scrollView moves the camera with it. With
        // stepX 4, 10 tiles of 16 pixels take 40 steps.
        for (int i = 0; i < cols * tileWidth; i += (player.stepX)) {
            movePlayerOneStep(3);
        }

        for (int i = 0; i < rows * tileHeight; i += (player.stepY)) {
            movePlayerOneStep(1);
        }

    }

    // 同 walkByTiles，但各多走 8 像素
    private void walkByTilesPadded(int cols, int rows) {

        for (int i = 0; i < (cols) * (tileWidth) + (8); i += (player.stepX)) {
            movePlayerOneStep(3);
        }

        for (int i = 0; i < (rows) * (tileHeight) + (8); i += (player.stepY)) {
            movePlayerOneStep(1);
        }

    }

    /**
     * Calls movePlayerOnePixel once per count: pixelsRight times to the right, then pixelsDown
     * times down.
     */
    private void walkByPixels(int pixelsRight, int pixelsDown) {
        int i;
        for (i = 0; i < pixelsRight; i++) {
            movePlayerOnePixel(3);
        }
        for (i = 0; i < pixelsDown; i++) {
            movePlayerOnePixel(1);
        }

    }

    // 主角按当前方向走一步是否可行：检查地图边界、九个采样点的 tile 以及附近角色
    private boolean canMove() {
        // Tests the hero's box one step ahead: map edges first, then nine sample points on the
        // collision map, then nearby actors.
        int nextLeft = player.x - (player.width >> 1);
        int nextTop = player.y - (player.height >> 1);

        switch (player.facing) {
            case 3:
                nextLeft = nextLeft + player.stepX;
                break;

            case 2:
                nextLeft = nextLeft - player.stepX;
                break;
            case 1:
                nextTop = nextTop + player.stepY;
                break;

            case 0:
                nextTop = nextTop - player.stepY;
                break;

        }

        // nextTop below 16 is refused, which keeps the hero out of the top 16 pixels of the map.
        if (nextLeft < (0) || (nextTop < (16)) || nextLeft + player.width >= mapCols * tileWidth
                || nextTop + player.height >= mapRows * tileHeight)
            return false;

        // The nine points are the edge centres, the corners and the middle, each turned into a
        // tile; any closed tile refuses the move.
        if (!isTileOpen((nextLeft + (player.width >> 1)) / tileWidth, nextTop / tileHeight))// 上中
            return false;
        else if (!isTileOpen((nextLeft + (player.width >> 1)) / tileWidth, (nextTop + player.height) / tileHeight))// 下中
            return false;
        else if (!isTileOpen(nextLeft / tileWidth, (nextTop + (player.height >> 1)) / tileHeight))// 左中
            return false;
        else if (!isTileOpen((nextLeft + player.width) / tileWidth, (nextTop + (player.height >> 1)) / tileHeight))// 右中
            return false;
        else if(!isTileOpen(nextLeft / tileWidth, nextTop / tileHeight))// 左上
            return false;
        else if(!isTileOpen((nextLeft + player.width) / tileWidth, nextTop / tileHeight))// 右上
            return false;
        else if(!isTileOpen((nextLeft + player.width) / tileWidth, (nextTop + player.height) / tileHeight))// 右下
            return false;
        else if(!isTileOpen(nextLeft / tileWidth, (nextTop + player.height) / tileHeight))// 左下
            return false;
        else if(!isTileOpen((nextLeft + (player.width >> 1)) / tileWidth, (nextTop + (player.height >> 1)) / tileHeight))// 中心
            return false;

        // Actors within 20 tiles on both axes are then tested with collides at the next position.
        boolean pathClear = true;
        for (int i = 0; i < actorCount; i++) {

            if (actors[i] == null || !actors[i].active)
                continue;

            if (!isOnScreen(actors[i]))
                continue;

            // Types 2 to 4, the types placeSprite gives to companions, are skipped and never
            // block.
            if (actors[i].type == 2 || actors[i].type == 3 || actors[i].type == 4)
                continue;

            int tileDistanceX = (Math.abs(actors[i].x - player.x)) / tileWidth;
            int tileDistanceY = (Math.abs(actors[i].y - player.y)) / tileHeight;
            // The distance filter is in whole tiles, so actors 20 or more tiles away on either
            // axis are not tested.
            if ((actors[i].index != player.index) && (tileDistanceX < (20)) && (tileDistanceY < (20))) {

                // Once pathClear turns false it stays false, but this check returns on the first
                // collision anyway.
                if(actors[i].collides(nextLeft, nextTop, player, 0) || actors[i].collides(nextLeft, nextTop, player, 2))
                    pathClear = false;

                if (!pathClear) {

                    // 类型大于 4 的角色可穿过，类型 88 在指定进度与地图下触发剧情
                    if (actors[i].type > 4){
                        if ((sceneId == 2 && (mapId == 2)) || (sceneId == 10 && mapId == 6)
                                || (sceneId == 12 && mapId == 6) || (sceneId == 14 && mapId == 9)
                                || (sceneId == 18 && mapId == 12) || (sceneId == 25 && mapId == 18)
                                || (sceneId == 33 && mapId == 6) || (sceneId == 36 && mapId == 21)
                                || (sceneId == 37 && mapId == 19) || (sceneId == 41 && mapId == 23)
                                || (sceneId == 43 && mapId == 25) || (sceneId == 45 && mapId == 2)
                                || (sceneId == 48 && mapId == 23) || (sceneId == 31 && mapId == 6)) {
                            if(actors[i].type == 88)
                                startScript(sceneId);
                        }

                        // Scene 27 on map 18 additionally needs findKeyItem(10, 10). It saves
                        // foundItemId into progress slot 17 before resetting it.
                        if (sceneId == 27 && mapId == 18 && findKeyItem(10, 10)) {
                            if(actors[i].type == 88){
                                startScript(sceneId);
                                game.inventory.setValue(17, foundItemId);
                                foundItemId = 0;
                            }

                        }

                        // Touching an actor of type above 4 can start a scene script but still
                        // returns true, so such actors do not stop the hero.
                        return true;
                    }

                    // Touching an actor of type 0 or 1 refuses the move.
                    return false;
                }

            }

        }
        return true;
    }

    // 只检查地图边界与类型 88 的角色
    private boolean canMoveIgnoringTiles() {
        int nextLeft = player.x - (player.width >> 1);
        int nextTop = player.y - (player.height >> 1);

        switch (player.facing) {
            case 3:
                nextLeft = nextLeft + player.stepX;
                break;

            case 2:
                nextLeft = nextLeft - player.stepX;
                break;
            case 1:
                nextTop = nextTop + player.stepY;
                break;

            case 0:
                nextTop = nextTop - player.stepY;
                break;

        }

        if (nextLeft < (0) || (nextTop < (16)) || nextLeft + player.width >= mapCols * tileWidth
                || nextTop + player.height >= mapRows * tileHeight)
            return false;

        boolean pathClear = true;
        for (int i = 0; i < actorCount; i++) {

            if (actors[i] == null || !actors[i].active)
                continue;

            if (!isOnScreen(actors[i]))
                continue;

            // Only type 88 actors are checked, and the result is true either way; touching one can
            // only start a scene script.
            if (actors[i].type != 88)
                continue;

            if (actors[i].index != player.index) {

                if(actors[i].collides(nextLeft, nextTop, player, 0))
                    pathClear = false;

                if (!pathClear) {

                    if ((sceneId == 2 && (mapId == 2)) || (sceneId == 10 && mapId == 6)
                            || (sceneId == 12 && mapId == 6) || (sceneId == 14 && mapId == 9)
                            || (sceneId == 18 && mapId == 12) || (sceneId == 25 && mapId == 18)
                            || (sceneId == 33 && mapId == 6) || (sceneId == 36 && mapId == 21)
                            || (sceneId == 37 && mapId == 19) || (sceneId == 41 && mapId == 23)
                            || (sceneId == 43 && mapId == 25) || (sceneId == 45 && mapId == 2)
                            || (sceneId == 48 && mapId == 23) || (sceneId == 31 && mapId == 6)) {
                        if(actors[i].type == 88)
                            startScript(sceneId);
                    }

                    if (sceneId == 27 && mapId == 18 && findKeyItem(10, 10)) {
                        if(actors[i].type == 88){
                            startScript(sceneId);
                            game.inventory.setValue(17, foundItemId);
                            foundItemId = 0;
                        }

                    }

                    return true;
                }

            }

        }
        return true;
    }

    // 检查主角下一步碰到的角色，类型 64 为传送点
    private boolean checkSpriteTriggers() {

        // The same next-step box as canMove, used here for portals (type 64). updateField does not
        // use the result.
        int nextLeft = player.x - (player.width >> 1);
        int nextTop = player.y - (player.height >> 1);

        switch (player.facing) {
            case 3:
                nextLeft = nextLeft + player.stepX;
                break;

            case 2:
                nextLeft = nextLeft - player.stepX;
                break;
            case 1:
                nextTop = nextTop + player.stepY;
                break;

            case 0:
                nextTop = nextTop - player.stepY;
                break;

        }

        boolean pathClear = true;
        for (int i = 0; i < actorCount; i++) {

            if (actors[i] == null || !actors[i].active)
                continue;

            if (!isOnScreen(actors[i]))
                continue;

            if (actors[i].type == 2 || actors[i].type == 3 || actors[i].type == 4)
                continue;

            int tileDistanceX = (Math.abs(actors[i].x - player.x)) / tileWidth;
            int tileDistanceY = (Math.abs(actors[i].y - player.y)) / tileHeight;
            if ((actors[i].index != player.index) && (tileDistanceX < (20)) && (tileDistanceY < (20))) {

                if(actors[i].collides(nextLeft, nextTop, player, 0) || actors[i].collides(nextLeft, nextTop, player, 2))
                    pathClear = false;

                if (!pathClear) {
                    // Any touched actor with a positive type ends the scan with true; type 0
                    // returns false.
                    if (actors[i].type > 0) {

                        if(actors[i].type == 64)
                        {

                            // 剧情进度已达到要求时传送到目标地图
                            if (actors[i].requiredScene < sceneId) {

                                if (sceneId == 3 && mapId == 1 && actors[i].targetMap == 0)
                                    startScript(sceneId);

                                if (sceneId == 8 && mapId == 3 && actors[i].targetMap == 5)
                                    startScript(sceneId);

                                // Scene 9, leaving map 5 for map 0, switches to state 43 with
                                // storyScreen 1 and returns before the map change.
                                if (sceneId == 9 && mapId == 5 && actors[i].targetMap == 0) {
                                    storyScreen = 1;
                                    setState(43);
                                    return true;
                                }

                                if (sceneId == 20 && mapId == 6 && actors[i].targetMap == 8)
                                    startScript(sceneId);

                                if (sceneId == 22 && mapId == 13 && actors[i].targetMap == 14)
                                    startScript(sceneId);

                                // After a script may have started, this call still moves to the
                                // target map.
                                enterMap(actors[i].targetMap, actors[i].targetX, actors[i].targetY);

                            }else{// 进度不足，不能进入
                                blocked = true;

                                if (mapId == 1 && actors[i].targetMap == 0)
                                    setDialogText("师傅找你有事！");

                                if (mapId == 6 && actors[i].targetMap == 9)
                                    setDialogText("禁止入内！");

                            }

                            // defeatedEnemies is cleared on any portal contact, whether entry was
                            // allowed or blocked.
                            defeatedEnemies = null;

                        }

                        return true;
                    }

                    return false;

                }

            }

        }
        return true;
    }

	/**
	 * updateField ignores the result. What matters is that it records the NPC, merchant or chest
	 * in front of the hero in player.touching, touchedType and touchedIndex, which the action key
	 * reads next frame.
	 */
	private boolean canMoveFreely() {
		int targetX = this.player.x - (this.player.width >> 1);
		int targetY = this.player.y - (this.player.height >> 1);
		switch (this.player.facing) {
			case 0 :
				targetY -= this.player.stepY;
				break;
			case 1 :
				targetY += this.player.stepY;
				break;
			case 2 :
				targetX -= this.player.stepX;
				break;
			case 3 :
				targetX += this.player.stepX;
				break;
		}

		boolean clear = true;
		for (int i = 0; i < this.actorCount; i++) {
			if (this.actors[i] != null) {
				if (this.actors[i].active && isOnScreen(this.actors[i])) {
					// Only actors that can be talked to or opened are considered: positive types
					// other than 88 and 1 to 4.
					if (this.actors[i].type > 0
							&& this.actors[i].type != 88 && this.actors[i].type != 1 && this.actors[i].type != 2 && this.actors[i].type != 3 && this.actors[i].type != 4) {
						int distX = Math.abs(this.actors[i].x - this.player.x) / this.tileWidth;
						int distY = Math.abs(this.actors[i].y - this.player.y) / this.tileHeight;
						if (this.actors[i].index != this.player.index && distX < 20 && distY < 20) {
							if (this.actors[i].collides(targetX, targetY, this.player, 0))
								clear = false;
							if (!clear) {
								if (this.actors[i].type == 65) {
									this.player.touching = true;
									this.player.touchedType = this.actors[i].type;
									this.player.touchedIndex = i;
									// Type 65 is the only touch that copies the actor's triggerId
									// into chestId and records the actor's own index.
									this.chestId = this.actors[i].triggerId;
									this.actors[i].touching = true;
									this.actors[i].setMode(0);
								}

								if (this.actors[i].type == 5 || this.actors[i].type == 110 || this.actors[i].type == 106 || this.actors[i].type == 100 || this.actors[i].type == 101 || this.actors[i].type == 103 || this.actors[i].type == 102 || this.actors[i].type == 104 || this.actors[i].type == 105 || this.actors[i].type == 111 || this.actors[i].type == 112 || this.actors[i].type == 113 || this.actors[i].type == 114 || this.actors[i].type == 9) {
									this.player.touching = true;
									this.player.touchedType = this.actors[i].type;
									this.actors[i].touching = true;
									this.actors[i].setMode(0);
								}

								if (this.actors[i].type == 107 || this.actors[i].type == 108 || this.actors[i].type == 109) {
									this.player.touching = true;
									this.player.touchedType = this.actors[i].type;
									// Merchants 107 to 109 store 0 to 2 as touchedIndex, which
									// handleCommand(30) passes to ItemScreen.
									this.player.touchedIndex = this.actors[i].type - 107;
									this.actors[i].touching = true;
									this.actors[i].setMode(0);
								}

								if (this.actors[i].type == 115) {
									this.player.touching = true;
									this.player.touchedType = this.actors[i].type;
									this.actors[i].touching = true;
									this.actors[i].setMode(0);
								}

								return false;
							}

							// An actor in range that is not touched clears the touch state. The
							// flags therefore end up describing the first touched actor in scan
							// order, or nothing; with no actor in range, the previous values stay.
							this.player.touching = false;
							this.actors[i].touching = false;
							this.player.touchedIndex = 0;
							this.player.touchedType = 0;
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * The same nine-point tile test as canMove, used for enemy movement, with no 16-pixel top
	 * margin and no actor checks.
	 */
	private boolean isClearOfTiles(Actor actor) {
		int targetX = actor.x - (actor.width >> 1);
		int targetY = actor.y - (actor.height >> 1);
		int spriteWidth = actor.width;
		int spriteHeight = actor.height;
		switch (actor.facing) {
			case 0 :
				targetY -= actor.stepY;
				break;
			case 1 :
				targetY += actor.stepY;
				break;
			case 2 :
				targetX -= actor.stepX;
				break;
			case 3 :
				targetX += actor.stepX;
				break;
		}

		if (targetX >= 0
				&& targetY >= 0
				&& targetX + spriteWidth < this.mapCols * this.tileWidth
				&& targetY + spriteHeight < this.mapRows * this.tileHeight) {
			if (!isTileOpen((targetX + (spriteWidth >> 1)) / this.tileWidth,
					targetY / this.tileHeight)) {
				return false;
			} else if (!isTileOpen((targetX + (spriteWidth >> 1)) / this.tileWidth,
					(targetY + spriteHeight) / this.tileHeight)) {
				return false;
			} else if (!isTileOpen(targetX / this.tileWidth,
					(targetY + (spriteHeight >> 1)) / this.tileHeight)) {
				return false;
			} else if (!isTileOpen((targetX + spriteWidth) / this.tileWidth,
					(targetY + (spriteHeight >> 1)) / this.tileHeight)) {
				return false;
			} else if (!isTileOpen(targetX / this.tileWidth, targetY / this.tileHeight)) {
				return false;
			} else if (!isTileOpen((targetX + spriteWidth) / this.tileWidth,
					targetY / this.tileHeight)) {
				return false;
			} else if (!isTileOpen((targetX + spriteWidth) / this.tileWidth,
					(targetY + spriteHeight) / this.tileHeight)) {
				return false;
			} else if (!isTileOpen(targetX / this.tileWidth,
					(targetY + spriteHeight) / this.tileHeight)) {
				return false;
			} else
				return isTileOpen((targetX + (spriteWidth >> 1)) / this.tileWidth,
						(targetY + (spriteHeight >> 1)) / this.tileHeight);
		} else
			return false;
	}

	/**
	 * Width uses imageWidth and height uses height, and extraHeight extends only the bottom limit.
	 */
	private boolean isOnScreen(Actor actor) {
		return actor != null
				&& actor.x + actor.imageWidth / 2 > -this.cameraX
				&& actor.y + actor.height / 2 > -this.cameraY
				&& actor.x - actor.imageWidth / 2 < -this.cameraX + 240
				&& actor.y - actor.height / 2 < -this.cameraY + 320
				+ actor.extraHeight;
	}

	/**
	 * Out-of-map cells count as closed, so edge checks need no separate bounds test.
	 */
	private boolean isTileOpen(int x, int y) {
		if (x >= 0 && x < this.mapCols && y >= 0 && y < this.mapRows)
			return this.collisionMap[x][y] != 0;
		return false;
	}

	private void resetPlayerAt(int targetX, int targetY) {
		this.cameraY = 0;
		this.cameraX = 0;
		this.player.x = this.player.y = this.player.screenX = this.player.screenY = 0;
		this.fullRedraw = true;
		// Steps are taken by speed, so the final position can overshoot by up to speed - 1 pixels;
		// with speed 0 these loops never end.
		// walk the player step by step so the camera follows
		for (int x = 0; x < targetX; x += this.player.stepX)
			movePlayerOneStep(3);

		for (int y = 0; y < targetY; y += this.player.stepY)
			movePlayerOneStep(1);

		inputLocked = false;
		this.player.facing = Actor.DIRECTION_DOWN;
		if (this.scriptRunning)
			this.scriptRow++;
	}

	/**
	 * Jumps the view to the last actor of the given type, or to 0,0 if none matches, by zeroing
	 * everything and walking pixel by pixel so the camera ends up following.
	 */
	private void moveToSprite(int spriteType) {
		int newX = 0;
		int newY = 0;
		this.cameraY = 0;
		this.cameraX = 0;
		this.player.x = this.player.y = this.player.screenX = this.player.screenY = 0;
		this.fullRedraw = true;
		for (int i = 0; i < this.actorCount; i++)
			if (this.actors[i] != null && this.actors[i].type == spriteType) {
				newX = this.actors[i].x;
				newY = this.actors[i].y;
			}

		walkByPixels(newX, newY);
		inputLocked = false;
		this.player.facing = Actor.DIRECTION_DOWN;
	}

	/**
	 * Used by walkByPixels: past the centre the camera scrolls one pixel if it can, otherwise the
	 * hero moves one pixel, so exact pixel positions can be reached.
	 */
	private void movePlayerOnePixel(int direction) {
		if (isPastCenter(direction))
			if (scrollView(direction, 1, 1))
				this.player.scrollStep(direction);
			else
				this.player.stepWithin(direction, 0, 0, 240, 320);
		else
			this.player.stepWithin(direction, 0, 0, 240, 320);
	}

	/**
	 * The same choice as movePlayerOnePixel but with a full stepX/stepY step.
	 */
	private void movePlayerOneStep(int direction) {
		if (isPastCenter(direction))
			if (scrollView(direction, this.player.stepX, this.player.stepY))
				this.player.scrollMove(direction);
			else
				this.player.moveWithin(direction, 0, 0, 240, 320);
		else
			this.player.moveWithin(direction, 0, 0, 240, 320);
	}

	// The camera only scrolls once the player has passed the middle of the screen
	private boolean isPastCenter(int direction) {
		int screenX = this.player.screenX;
		int shiftedY = this.player.screenY - 30;
		if (direction == 3) {
			return screenX >= 120;
		} else if (direction == 2) {
			return screenX <= 120;
		} else if (direction == 1) {
			return shiftedY >= 160;
		} else if (direction == 0) {
			return shiftedY <= 160;
		} else
			return true;
	}

	/**
	 * Moves the camera instead of the hero when the map can still scroll that way, clamping at the
	 * edge. A 40-column map of 16-pixel tiles scrolls from 0 down to 240 - 640 = -400.
	 */
	private boolean scrollView(int direction, int stepX, int stepY) {
		switch (direction) {
			case 0 :
				if (this.cameraY < 0) {
					this.cameraY += stepY;
					if (this.cameraY > 0)
						this.cameraY = 0;
					return true;
				}

				return false;
			case 1 :
				// cameraY - stepY > limit - stepY is the same as cameraY > limit, so this asks
				// whether any room is left to scroll down.
				if (this.cameraY - stepY > 320
						- this.mapRows * this.tileHeight - stepY) {
					this.cameraY -= stepY;
					if (this.cameraY < 320 - this.mapRows * this.tileHeight)
						this.cameraY = 320 - this.mapRows * this.tileHeight;
					return true;
				}

				return false;
			case 2 :
				if (this.cameraX < 0) {
					this.cameraX += stepX;
					if (this.cameraX > 0)
						this.cameraX = 0;
					return true;
				}

				return false;
			case 3 :
				// The same test horizontally: true while cameraX is above 240 - mapCols *
				// tileWidth.
				if (this.cameraX - stepX > 240 - this.mapCols * this.tileWidth
						- stepX) {
					this.cameraX -= stepX;
					if (this.cameraX < 240 - this.mapCols * this.tileWidth)
						this.cameraX = 240 - this.mapCols * this.tileWidth;
					return true;
				}

				return false;
			default :
				return true;
		}
	}

	// Map file: layer names written as "$name#" up to "^", then the map size in
	// tiles, the tile size, and the layer data
	private void loadMap(String path) {
		// fullRedraw is set so the first frame of the new map redraws the whole buffer.
		this.fullRedraw = true;
		this.layerEntryCount = 0;
		try {
			StringBuffer buffer = new StringBuffer();
			byte[] readByte = new byte[1];
			String[] allLayerNames = new String[6];
			boolean readingName = false;
			InputStream inputStream = getClass().getResourceAsStream(path);
			// The header scan stops at '^' or after half of the resource's bytes, whichever comes
			// first.
			int available = inputStream.available() / 2;
			String[] layerNames;
			byte[][] layers;
			byte[][] transformLayers;
			for (int i = 0; i < available; i++) {
				inputStream.read(readByte);
				if (new String(readByte).equals("^"))
					break;
				if (new String(readByte).equals("#")) {
					readingName = false;
					// Each '#' closes one name, so layerEntryCount counts names; the last one
					// stands for the collision layer, which is why the tile layers are one fewer.
					allLayerNames[this.layerEntryCount++] = buffer.toString();
					buffer = new StringBuffer();
				}

				if (readingName)
					buffer.append(new String(readByte));
				if (new String(readByte).equals("$")) {
					readingName = true;
					buffer = new StringBuffer();
				}
			}

			// Only the tile layer names are kept; the last name, for the collision layer, is
			// dropped.
			layerNames = new String[this.layerEntryCount - 1];
			for (int i = 0; i < layerNames.length; i++)
				layerNames[i] = allLayerNames[i];

			// Four single bytes give the map size and tile size, each at most 255.
			this.mapCols = inputStream.read();
			this.mapRows = inputStream.read();
			this.tileWidth = inputStream.read();
			this.tileHeight = inputStream.read();
			// Every name, the collision layer included, has a block of mapCols * mapRows bytes.
			layers = new byte[this.layerEntryCount][this.mapCols * this.mapRows];
			for (int i = 0; i < layers.length; i++)
				inputStream.read(layers[i]);

			// The transform block has one layer fewer than the tile block, matching layerNames.
			transformLayers = new byte[this.layerEntryCount - 1][this.mapCols
					* this.mapRows];
			for (int i = 0; i < transformLayers.length; i++)
				inputStream.read(transformLayers[i]);

			inputStream.close();
			this.tileIds = new byte[this.layerEntryCount - 1][this.mapCols][this.mapRows];
			this.tileTransforms = new byte[this.layerEntryCount - 1][this.mapCols][this.mapRows];
			this.collisionMap = new int[this.mapCols][this.mapRows];
			// The file stores each layer row by row; these loops transpose it to [column][row].
			for (int i = 0; i < this.tileIds.length; i++) {
				int index = 0;
				for (int j = 0; j < this.mapRows; j++)
					for (int k = 0; k < this.mapCols; k++)
						this.tileIds[i][k][j] = layers[i][index++];
			}

			for (int i = 0; i < this.tileTransforms.length; i++) {
				int index = 0;
				for (int j = 0; j < this.mapRows; j++)
					for (int k = 0; k < this.mapCols; k++)
						this.tileTransforms[i][k][j] = transformLayers[i][index++];
			}

			// the last layer holds the collision map
			int index = 0;
			for (int i = 0; i < this.mapRows; i++)
				for (int j = 0; j < this.mapCols; j++)
					this.collisionMap[j][i] = layers[this.layerEntryCount - 1][index++];

			this.cameraX = 0;
			this.cameraY = 0;
			// viewCols is the whole tiles across plus one for a partial tile, unless a tile is
			// wider than the screen; the same applies to viewRows.
			if (240 / this.tileWidth == 0)
				this.viewCols = 240 / this.tileWidth;
			else
				this.viewCols = 240 / this.tileWidth + 1;
			if (320 / this.tileHeight == 0)
				this.viewRows = 320 / this.tileHeight;
			else
				this.viewRows = 320 / this.tileHeight + 1;
			// The buffers are created once and kept until releaseResources drops them. With 16 and
			// 21 view tiles the map buffer is 272 by 352 pixels.
			if (this.mapBuffer == null)
				this.mapBuffer = Image.createImage(
						(this.viewCols + 1) << 4, (this.viewRows + 1) << 4);
			if (this.scrollBuffer == null)
				this.scrollBuffer = Image.createImage(
						(this.viewCols + 1) << 4, this.tileHeight);
			this.mapBufferGraphics = this.mapBuffer.getGraphics();
			this.scrollBufferGraphics = this.scrollBuffer.getGraphics();
			this.tileset = null;
			this.layerCount = 0;
			System.gc();
			this.layerCount = layerNames.length;
			this.tileset = ImageLoader.loadImage("/map/"
					+ layerNames[0] + ".png");
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Ignored while inputLocked is set, so presses during a locked period are lost rather than
	 * queued; releases still clear flags.
	 */
	public final void keyPressed(int key) {
		if (inputLocked)
			return;
		anyKeyDown = true;
		switch (key) {
			case -1 :
			case KEY_NUM2 :
				// Directions are only recorded while no script runs, or in subState 40.
				if (!this.scriptRunning || subState == 40)
					upHeld = true;
				break;
			case -2 :
			case KEY_NUM8 :
				if (!this.scriptRunning || subState == 40)
					downHeld = true;
				break;
			case -3 :
			case KEY_NUM4 :
				if (!this.scriptRunning || subState == 40)
					leftHeld = true;
				break;
			case -4 :
			case KEY_NUM6 :
				if (!this.scriptRunning || subState == 40)
					rightHeld = true;
				break;
			case -5 :
			case KEY_NUM5 :
				actionPressed = true;
				break;
			case -21 :
			case -6 :
			case 21 :
				confirmPressed = true;
				break;
			case -22 :
			case -11 :
			case -7 :
			case 22 :
				backPressed = true;
				break;
			case KEY_POUND :
				poundHeld = true;
				break;
			case KEY_STAR :
				starHeld = true;
				break;
			case KEY_NUM0 :
				zeroHeld = true;
				break;
			case KEY_NUM1 :
				oneHeld = true;
				break;
			case KEY_NUM3 :
				threeHeld = true;
				break;
			case KEY_NUM7 :
				sevenHeld = true;
				break;
			case KEY_NUM9 :
				nineHeld = true;
				break;
		}

	}

	/**
	 * anyKeyDown drops on any release, even if another key is still held.
	 */
	public final void keyReleased(int key) {
		anyKeyDown = false;
		switch (key) {
			case -1 :
			case KEY_NUM2 :
				upHeld = false;
				break;
			case -2 :
			case KEY_NUM8 :
				downHeld = false;
				break;
			case -3 :
			case KEY_NUM4 :
				leftHeld = false;
				break;
			case -4 :
			case KEY_NUM6 :
				rightHeld = false;
				break;
			case -5 :
			case KEY_NUM5 :
				actionPressed = false;
				break;
			case -21 :
			case -6 :
			case 21 :
				confirmPressed = false;
				break;
			case -22 :
			case -11 :
			case -7 :
			case 22 :
				backPressed = false;
				break;
			case KEY_POUND :
				poundHeld = false;
				break;
			case KEY_STAR :
				starHeld = false;
				break;
			case KEY_NUM0 :
				zeroHeld = false;
				break;
			case KEY_NUM1 :
				oneHeld = false;
				break;
			case KEY_NUM3 :
				threeHeld = false;
				break;
			case KEY_NUM7 :
				sevenHeld = false;
				break;
			case KEY_NUM9 :
				nineHeld = false;
				break;
		}

	}

	/**
	 * Called after each handled key, so one press acts once even if the key is still held;
	 * keyReleased would otherwise be the only thing clearing these flags.
	 */
	public static void clearKeyFlags() {
		confirmPressed = false;
		backPressed = false;
		actionPressed = false;
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
		starHeld = false;
		poundHeld = false;
		anyKeyDown = false;
		zeroHeld = false;
		oneHeld = false;
		threeHeld = false;
		sevenHeld = false;
		nineHeld = false;
	}

	private void playMusic(int musicIndex) {
		// soundOn is the music switch; when it is false, music is stopped and the
		// player released.
		if (this.soundOn) {
			// Requesting the track that is already playing does nothing, which lets run call this
			// every frame.
			if (currentBgm == musicIndex) {
				return;
			}

			try {
				if (bgmPlayer != null) {
					bgmPlayer.stop();
					bgmPlayer.deallocate();
					bgmPlayer.close();
					bgmPlayer = null;
				}

				switch (musicIndex) {
					case 0 :
						bgmPlayer = Manager.createPlayer(
								getClass().getResourceAsStream("/music/menu.mid"), "audio/midi");
						break;
					case 1 :
						bgmPlayer = Manager.createPlayer(
								getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
						break;
					case 2 :
						bgmPlayer = Manager.createPlayer(
								getClass().getResourceAsStream("/music/battle.mid"),"audio/midi");
				}

				if (bgmPlayer != null) {
					bgmPlayer.realize();
					bgmPlayer.prefetch();
					// A loop count of -1 repeats the track until it is stopped.
					bgmPlayer.setLoopCount(-1);
					bgmPlayer.start();
				}

				currentBgm = musicIndex;
			} catch (Exception e) {
				System.out.println("@@eeee@@");
				e.printStackTrace();
				// After a failure currentBgm is -1, so the next call tries to create the player
				// again.
				currentBgm = -1;
			}
		} else {
			try {
				if (bgmPlayer == null)
					return;
				currentBgm = -1;
				bgmPlayer.stop();
				bgmPlayer.deallocate();
				bgmPlayer.close();
				bgmPlayer = null;
			} catch (Exception e) {
				System.out.println("@@eee2@@");
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads the save written by saveGame, in the same order, into the RoleSystem that
	 * resetGameState has just created; callers then call loadGameData to rebuild objects from the
	 * tables.
	 */
	private void loadGameState() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("wwtw", true);
			if (rs.getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						rs.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				// The read order here fixes the save layout: arrays are written with a length
				// prefix, while heroStart always holds exactly 3 ints.
				this.game.partyMembers = new int[dis.readInt()];
				for (int i = 0; i < this.game.partyMembers.length; i++)
					this.game.partyMembers[i] = dis.readInt();

				this.game.slotRoles = new int[dis.readInt()];
				for (int i = 0; i < this.game.slotRoles.length; i++)
					this.game.slotRoles[i] = dis.readInt();

				RoleSystem.heroStart = new int[3];
				for (int i = 0; i < RoleSystem.heroStart.length; i++)
					RoleSystem.heroStart[i] = dis.readInt();

				this.game.skillRanks = new int[dis.readInt()][];
				for (int i = 0; i < this.game.skillRanks.length; i++) {
					this.game.skillRanks[i] = new int[dis.readInt()];
					for (int j = 0; j < this.game.skillRanks[i].length; j++)
						this.game.skillRanks[i][j] = dis.readInt();
				}

				this.game.roleState = new int[dis.readInt()][];
				for (int i = 0; i < this.game.roleState.length; i++) {
					this.game.roleState[i] = new int[dis.readInt()];
					for (int j = 0; j < this.game.roleState[i].length; j++)
						this.game.roleState[i][j] = dis.readInt();
				}

				this.noEquipBonusTable = dis.readBoolean();
				this.noItemTable = dis.readBoolean();
				if (!this.noEquipBonusTable) {
					this.game.inventory.equipBonusTable = new int[dis.readInt()][];
					for (int i = 0; i < this.game.inventory.equipBonusTable.length; i++) {
						this.game.inventory.equipBonusTable[i] = new int[dis.readInt()];
						for (int j = 0; j < this.game.inventory.equipBonusTable[i].length; j++)
							this.game.inventory.equipBonusTable[i][j] = dis.readInt();
					}
				}

				if (!this.noItemTable) {
					this.game.inventory.itemTable = new int[dis.readInt()][];
					for (int i = 0; i < this.game.inventory.itemTable.length; i++) {
						this.game.inventory.itemTable[i] = new int[dis.readInt()];
						for (int j = 0; j < this.game.inventory.itemTable[i].length; j++)
							this.game.inventory.itemTable[i][j] = dis.readInt();
					}
				}

				// Exactly 31*11 booleans are read, the shape every other allocation uses.
				this.openedChests = new boolean[31][11];
				for (int i = 0; i < this.openedChests.length; i++)
					for (int j = 0; j < this.openedChests[i].length; j++)
						this.openedChests[i][j] = dis.readBoolean();

				this.mapId = dis.readInt();
				this.game.bonusMaxHp = dis.readInt();
				this.game.bonusMaxMp = dis.readInt();
				this.game.bonusDefense = dis.readInt();
				this.game.bonusCrit = dis.readInt();
				this.game.money = dis.readInt();
				this.game.bloodStones = dis.readInt();
				sceneId = dis.readInt();
				this.flying = dis.readBoolean();
				// switchesOn must already be allocated with the length used when writing, or the
				// load fails.
				for (int i = 0; i < this.switchesOn.length; i++)
					this.switchesOn[i] = dis.readBoolean();

				dis.close();
				bais.close();
			}
		} catch (Exception e) {
			// Any exception leaves the fields partly loaded, because the catch is empty.
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Clears progress, facing and chest flags and replaces game with a new RoleSystem, ready to be
	 * filled by loadGameState.
	 */
	private void resetGameState() {
		this.acceptedCount = 0;
		this.heroFacing = 1;
		sceneId = 0;
		this.dialogTarget = 0;
		this.mapId = 0;
		this.openedChests = new boolean[31][11];
		for (int i = 0; i < this.openedChests.length; i++)
			for (int j = 0; j < this.openedChests[i].length; j++)
				this.openedChests[i][j] = false;

		this.game = new RoleSystem();
		System.gc();
	}

	/**
	 * Writes the whole game into record 1 of the "wwtw" store; the layout must match loadGameState
	 * field for field.
	 */
	private void saveGame()
	{
		RecordStore recordStore = null;
		try
		{
			// The leader's position is captured first, so the save reloads the hero where it
			// stands.
			storeHeroPosition();
			if (game.inventory.equipBonusTable == null)
				noEquipBonusTable = true;
			else
				noEquipBonusTable = false;
			if (game.inventory.itemTable == null)
				noItemTable = true;
			else
				noItemTable = false;

			recordStore =  RecordStore.openRecordStore("wwtw", true);
			DataOutputStream dataStream;
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			(dataStream = new DataOutputStream(byteStream)).writeInt(game.partyMembers.length);
			for (int index = 0; index < game.partyMembers.length; ++index)
			{
				dataStream.writeInt(game.partyMembers[index]);
			}
			dataStream.writeInt(game.slotRoles.length);
			for (int index = 0; index < game.slotRoles.length; ++index)
			{
				dataStream.writeInt(game.slotRoles[index]);
			}
			// No length prefix is written here, unlike the arrays around it, so the reader must
			// already know heroStart.length; changing that array's size breaks older saves.
			for (int j = 0; j < RoleSystem.heroStart.length; j++)
			{
				dataStream.writeInt(RoleSystem.heroStart[j]);
			}
			dataStream.writeInt(game.skillRanks.length);
			for (int index = 0; index < game.skillRanks.length; index++)
			{
				dataStream.writeInt(game.skillRanks[index].length);
				for (int j = 0; j < game.skillRanks[index].length; j++)
				{
					dataStream.writeInt(game.skillRanks[index][j]);
				}
			}
			dataStream.writeInt(game.roleState.length);
			for (int index = 0; index < game.roleState.length; index++)
			{
				dataStream.writeInt(game.roleState[index].length);
				for (int j = 0; j < game.roleState[index].length; j++)
				{
					dataStream.writeInt(game.roleState[index][j]);
				}
			}
			dataStream.writeBoolean(noEquipBonusTable);
			dataStream.writeBoolean(noItemTable);
			if (!noEquipBonusTable)
			{
				dataStream.writeInt(game.inventory.equipBonusTable.length);
				for (int index = 0; index < game.inventory.equipBonusTable.length; ++index)
				{
					dataStream.writeInt(game.inventory.equipBonusTable[index].length);
					for (int j = 0; j < game.inventory.equipBonusTable[index].length; j++)
					{
						dataStream.writeInt(game.inventory.equipBonusTable[index][j]);
					}
				}
			}
			if (!noItemTable)
			{
				dataStream.writeInt(game.inventory.itemTable.length);
				for (int index = 0; index < game.inventory.itemTable.length; ++index)
				{
					dataStream.writeInt(game.inventory.itemTable[index].length);
					for (int j = 0; j < game.inventory.itemTable[index].length; j++)
					{
						dataStream.writeInt(game.inventory.itemTable[index][j]);
					}
				}
			}
			// The openedChests grid is written with no row count or row lengths, so its shape must
			// match on load. A null row would throw here and the save would be lost silently.
			for (int index = 0; index < openedChests.length; ++index)
			{
				for (int j = 0; j < openedChests[index].length; j++)
				{
					dataStream.writeBoolean(openedChests[index][j]);
				}
			}
			dataStream.writeInt(mapId);
			dataStream.writeInt(game.bonusMaxHp);
			dataStream.writeInt(game.bonusMaxMp);
			dataStream.writeInt(game.bonusDefense);
			dataStream.writeInt(game.bonusCrit);

			dataStream.writeInt(game.money);
			dataStream.writeInt(game.bloodStones);
			dataStream.writeInt(sceneId);
			dataStream.writeBoolean(flying);

			// switchesOn is written with no length prefix, so its size is fixed by the format.
			for (int index = 0; index < switchesOn.length; ++index)
			{
				dataStream.writeBoolean(switchesOn[index]);
			}

			byte[] bytes = byteStream.toByteArray();

			// Record 1 is overwritten when a record exists; otherwise the first record is added.
			if (recordStore.getNumRecords() > 0)
			{
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
			else
			{
				recordStore.addRecord(bytes, 0, bytes.length);
			}
			// The streams are closed only on success; the store is closed in any case.
			dataStream.close();
			byteStream.close();
			// Only a complete write enables "continue" on the title menu.
			hasSave = true;
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				if (recordStore != null) recordStore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
	}

	// Draws the first visibleCount characters; a character after '@' is overdrawn in red.
	private static void drawTypingText(Graphics g, String text, int x, int y, int textColor, int highlightColor, int visibleCount)
	{
		if (visibleCount < 0)
		{
			visibleCount = 0;
		}
		if (visibleCount > text.length())
		{
			visibleCount = text.length();
		}
		g.setFont(font);
		int savedColor = g.getColor();
		g.setColor(2378004);
		String drawn = "";
		int baseColor = 2378004;
		boolean highlightNext = false;
		for (int i = 0; i < visibleCount; i++)
		{
			String character = text.substring(i, i + 1);
			if (character.equals("@"))
			{
				highlightNext = true;
			}
			else
			{
				// Each character is placed at a fixed advance, the width of one wide character
				// times the characters drawn so far, so '@' markers take no space.
				g.drawString(character, font.charWidth('\u9676') * drawn.length() + x, y, 0);
				
				if (highlightNext)
				{
					g.setColor(0xff0000);
					g.drawString(character, font.charWidth('\u9676') * drawn.length() + x, y, 0);
					g.setColor(baseColor);
					highlightNext = false;
				}
				
				drawn = new StringBuffer().append(drawn).append(character).toString();
			}
		}
		g.setColor(savedColor);
	}

	// Draws the text vertically, one character per line starting at y = 120, thickened by a second pass.
	private static void drawMenuItem(Graphics g, String text, int x, int y, int color)
	{
		g.setFont(font);
		int savedColor = g.getColor();
		g.setColor(color);
		String drawn = "";
		for (int i = 0; i < text.length(); i++)
		{
			String str = text.substring(i, i + 1);
			g.drawString(str, x, font.getHeight() * drawn.length() + 120, 0);
			g.drawString(str, x + 1, font.getHeight() * drawn.length() + 120, 0);
			drawn = new StringBuffer().append(drawn).append(str).toString();
		}
		g.setColor(savedColor);
	}

	/**
	 * Battle loading, run in one tick: builds the hero and enemy lists, creates the BattleScreen,
	 * loads its art with repaintAndCount between steps, starts the battle music and switches to
	 * state 46.
	 */
	private void initBattle()
	{
		try
		{
			    repaintAndCount();
				int heroCount = 0;
				int heroIndex = 0;
				repaintAndCount();
				// heroCount is the number of filled party slots (slotRoles of 0 or more); scripted
				// battles in scenes 46 and 47 use role 0 alone.
				if (!scriptedBattle)
				{
					for (int k = 0; k < game.slotRoles.length; k++)
					{
						if (game.slotRoles[k] >= 0)
						{
							heroCount++;
						}
					}
				}
				else if (sceneId == 46 || sceneId == 47)
				{
					heroCount = 1;
				}
				else
				{
					for (int k = 0; k < game.slotRoles.length; k++)
					{
						if (game.slotRoles[k] >= 0)
						{
							heroCount++;
						}
					}
				}
				// heroIds lists the role ids in slot order, skipping empty slots.
				int[] heroIds = new int[heroCount];
				if (scriptedBattle)
				{
					if (sceneId == 46 || sceneId == 47)
					{
						heroIds[0] = 0;
					}
					else
					{
						for (int m = 0; m < game.slotRoles.length; m++)
						{
							if (game.slotRoles[m] >= 0)
							{
								heroIds[heroIndex++] = game.slotRoles[m];
							}
						}
					}
				}
				else
				{
					for (int m = 0; m < game.slotRoles.length; m++)
					{
						if (game.slotRoles[m] >= 0)
						{
							heroIds[heroIndex++] = game.slotRoles[m];
						}
					}
				}
				// Scripted battles cannot be left; normal encounters can.
				if (scriptedBattle)
				{
					canExit = false;
				}
				else
				{
					canExit = true;
				}
				
				// Each row of enemyGroups is {enemy type, level}; normal encounters pick by mapId,
				// scripted ones by sceneId.
				int[][] enemyGroups = null;
				repaintAndCount();
				if (!scriptedBattle)
				{
					// Each row is {enemy type, level}. The group size and the ranges come from
					// ImageLoader.random and are wrapped in abs. A map with no case leaves
					// enemyGroups null, so enemyGroups.length below throws and the battle never
					// starts.
					switch (mapId)
					{
					case 1:
						enemyGroups = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							enemyGroups[0][0] = 25;
							enemyGroups[0][1] = 3;
						}
						break;
					case 3:
						enemyGroups = new int[3][2];
						enemyGroups[0][0] = 2;
						enemyGroups[1][0] = 1;
						enemyGroups[2][0] = 2;
						for (int m = 0; m < 3; m++)
						{
							enemyGroups[m][1] = 1;
						}
						break;
					case 11:
					case 12:
						{
							int enemyCount = Math.abs(ImageLoader.random(2, 4));
							enemyGroups = new int[enemyCount][2];
							for (int m = 0; m < enemyCount; m++)
							{
								enemyGroups[m][0] = Math.abs(ImageLoader.random(6, 8));
								enemyGroups[m][1] = Math.abs(ImageLoader.random(22, 25));
							}
						}
						break;
					case 5:
						{
							int enemyCount = Math.abs(ImageLoader.random(1, 2));
							enemyGroups = new int[enemyCount][2];
							for (int m = 0; m < enemyCount; m++)
							{
								enemyGroups[m][0] = Math.abs(ImageLoader.random(0, 2));
								enemyGroups[m][1] = Math.abs(ImageLoader.random(6, 9));
							}
						}
						break;
					case 9:
						{
							int enemyCount = Math.abs(ImageLoader.random(1, 3));
							enemyGroups = new int[enemyCount][2];
							for (int m = 0; m < enemyCount; m++)
							{
								enemyGroups[m][0] = Math.abs(ImageLoader.random(3, 5));
								enemyGroups[m][1] = Math.abs(ImageLoader.random(13, 16));
							}
						}
						break;
					case 13:
						{
							int enemyCount = Math.abs(ImageLoader.random(3, 4));
							enemyGroups = new int[enemyCount][2];
							for (int m = 0; m < enemyCount; m++)
							{
								enemyGroups[m][0] = Math.abs(ImageLoader.random(15, 16));
								enemyGroups[m][1] = Math.abs(ImageLoader.random(45, 48));
							}
						}
						break;
					case 17:
						{
							int enemyCount = Math.abs(ImageLoader.random(3, 5));
							enemyGroups = new int[enemyCount][2];
							for (int m = 0; m < enemyCount; m++)
							{
								enemyGroups[m][0] = Math.abs(ImageLoader.random(9, 10));
								enemyGroups[m][1] = Math.abs(ImageLoader.random(30, 33));
							}
						}
						break;
					case 19:
					case 20:
						{
							int enemyCount = Math.abs(ImageLoader.random(5, 5));
							enemyGroups = new int[enemyCount][2];
							for (int m = 0; m < enemyCount; m++)
							{
								enemyGroups[m][0] = Math.abs(ImageLoader.random(17, 19));
								enemyGroups[m][1] = Math.abs(ImageLoader.random(50, 53));
							}
						}
						break;
					case 22:
						{
							int enemyCount = Math.abs(ImageLoader.random(5, 5));
							enemyGroups = new int[enemyCount][2];
							for (int m = 0; m < enemyCount; m++)
							{
								enemyGroups[m][0] = Math.abs(ImageLoader.random(23, 24));
								enemyGroups[m][1] = Math.abs(ImageLoader.random(74, 77));
							}
						}
						break;
					case 24:
						{
							int enemyCount = Math.abs(ImageLoader.random(5, 5));
							enemyGroups = new int[enemyCount][2];
							for (int m = 0; m < enemyCount; m++)
							{
								enemyGroups[m][0] = Math.abs(ImageLoader.random(20, 22));
								enemyGroups[m][1] = Math.abs(ImageLoader.random(59, 62));
							}
						}
						break;
					
					case 27:
					case 28:
					case 29:
					case 30:
						{
							int enemyCount = Math.abs(ImageLoader.random(3, 4));
							enemyGroups = new int[enemyCount][2];
							for (int m = 0; m < enemyCount; m++)
							{
								enemyGroups[m][0] = Math.abs(ImageLoader.random(11, 14));
								enemyGroups[m][1] = Math.abs(ImageLoader.random(37, 40));
							}
						}
						break;
					}
				}
				else
				{
					// Scripted battles are fixed single-boss fights keyed by scene. A scene not
					// listed leaves enemyGroups null, as in the normal branch.
					switch (sceneId)
					{
					case 6:
						enemyGroups = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							enemyGroups[0][0] = 26;
							enemyGroups[0][1] = 4;
						}
						break;
					case 11:
						enemyGroups = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							enemyGroups[0][0] = 27;
							enemyGroups[0][1] = 12;
						}
						break;
					case 15:
						enemyGroups = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							enemyGroups[0][0] = 28;
							enemyGroups[0][1] = 18;
						}
						break;
					case 19:
						enemyGroups = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							enemyGroups[0][0] = 29;
							enemyGroups[0][1] = 27;
						}
						break;
					case 26:
						enemyGroups = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							enemyGroups[0][0] = 30;
							enemyGroups[0][1] = 30;
						}
						break;
					case 30:
						enemyGroups = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							enemyGroups[0][0] = 31;
							enemyGroups[0][1] = 45;
						}
						break;
					case 44:
						enemyGroups = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							enemyGroups[0][0] = 32;
							enemyGroups[0][1] = 65;
						}
						break;
					case 46:
					{
						enemyGroups = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							enemyGroups[0][0] = 33;
							enemyGroups[0][1] = 70;
						}	
					}
						break;
					case 47:
					{
						enemyGroups = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							enemyGroups[0][0] = 34;
							enemyGroups[0][1] = 73;
						}	
					}
						break;
					case 49:
					{
						enemyGroups = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							enemyGroups[0][0] = 35;
							enemyGroups[0][1] = 80;
						}	
					}
						break;
					}
				}
				repaintAndCount();
				// The pending flag and flash counter are cleared as soon as the battle exists.
				battle = new BattleScreen(this, heroIds, enemyGroups, canExit, battleOption);
				battlePending = false;
				flashTick = 0;
				repaintAndCount();
				// setup receives the hero and enemy counts, so enemyGroups must be filled by this
				// point.
				battle.setup(game, heroIds.length, enemyGroups.length);
				// Selects the battle background set from mapId. A map not listed here
				// keeps the default set 1.
				int backgroundSet = 1;
				repaintAndCount();
				if (mapId == 1 || mapId == 2 || mapId == 5 || mapId == 3)
				{
					backgroundSet = 1;
				}
				else if (mapId == 11 || mapId == 12)
				{
					backgroundSet = 2;
				}
				else if (mapId == 17 || mapId == 18 || mapId == 19 || mapId == 20 || mapId == 22 || mapId == 23 || mapId == 24 || mapId == 25)
				{
					backgroundSet = 3;
				}
				else if (mapId == 6 || mapId == 9 || mapId == 13 || mapId == 26 || mapId == 27 || mapId == 28 || mapId == 29 || mapId == 30)
				{
					backgroundSet = 4;
				}
				repaintAndCount();
				battle.loadImages(backgroundSet);
				repaintAndCount();
				battle.loadUnits();
				repaintAndCount();
				battle.refreshHeroAlive();
				battle.refreshEnemyAlive();
				playMusic(2);
				repaintAndCount();
				setState(46);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Loads each shared menu art set only while its array is null, so repeated screen openings
	 * reuse it until releaseImages.
	 */
	private static void loadImages()
	{
		if (menuFrameTiles == null)
		{
			menuFrameTiles = new Image[10];
			for (int k = 0; k < menuFrameTiles.length; k++)
			{
				menuFrameTiles[k] = ImageLoader.loadImage("/ui/team2/k" + k + ".png");
			}
		}
		if (tabBarFrameTiles == null)
		{
			tabBarFrameTiles = new Image[3];
			for (int k = 0; k < tabBarFrameTiles.length; k++)
			{
				tabBarFrameTiles[k] = ImageLoader.loadImage("/ui/team2/bt" + k + ".png");
			}
		}
		if (tabImages == null)
		{
			tabImages = new Image[8];
			for (int k = 0; k < tabImages.length; k++)
			{
				tabImages[k] = ImageLoader.loadImage("/ui/team2/btz" + k + ".png");
			}
		}
		if (buttonImages == null)
		{
			buttonImages = new Image[3];
			for (int k = 0; k < buttonImages.length; k++)
			{
				buttonImages[k] = ImageLoader.loadImage(new StringBuffer().append("/ui/team2/ks").append(k).append(".png").toString());
			}
		}
	}

	/**
	 * Drops the shared image references so the next loadImages reloads them. iconStrip and
	 * buttonImages are kept.
	 */
	static void releaseImages()
	{
		menuFrameTiles = null;
		equipScreenIcons = null;
		tabBarFrameTiles = null;
		tabImages = null;
		System.gc();
	}

	/**
	 * Maps ids 0 to 3 to expression sprite and image paths; other ids keep the two empty strings.
	 */
	public static String[] getSpritePaths(int id)
	{
		String[] paths = new String[]
		{
			"",
			""
		};
		switch (id)
		{
		case 0:
			paths[0] = "/spr/ep/express_lx.sprite";
			paths[1] = "/spr/ep/express_lx.png";
			break;
		case 1:
			paths[0] = "/spr/ep/express_mr.sprite";
			paths[1] = "/spr/ep/express_mr.png";
			break;
		case 2:
			paths[0] = "/spr/ep/express_hl.sprite";
			paths[1] = "/spr/ep/express_hl.png";
			break;
		case 3:
			paths[0] = "/spr/ep/express_mg.sprite";
			paths[1] = "/spr/ep/express_mg.png";
			break;
		}
		return paths;
	}

	/**
	 * Marks the chest actors[actorIndex] as opened in openedChests[mapIndex]; its column is its
	 * rank among the type-65 actors in actors[0..actorIndex]. If none of those actors has type 65,
	 * chestNumber stays 0 and the write throws ArrayIndexOutOfBoundsException.
	 */
	private void markChestOpened(int mapIndex, int actorIndex)
	{
		int chestNumber = 0;
		for (int k = 0; k < actorIndex + 1; k++)
		{
			if (actors[k] != null && actors[k].type == 65)
			{
				chestNumber++;
			}
		}
		if (openedChests[mapIndex] != null)
		{
			openedChests[mapIndex][chestNumber - 1] = true;
		}
	}

	/**
	 * Ends the effect; only while a script runs does it also advance the script one step and
	 * restart effectTick.
	 */
	private void endEffect()
	{
		effectActive = false;
		if (scriptRunning)
		{
			scriptRow++;
			effectTick = 0;
		}
	}
	
	/**
	 * Clears the running flag, the row and the saved autopilot position; callers load a new script
	 * afterwards.
	 */
	private void resetScript()
	{
		savedPlayerX = 0;
		savedPlayerY = 0;
		scriptRunning = false;
		scriptRow = 0;
	}
	
	/**
	 * Clears all drag and script state before loading the script, so input from the previous
	 * screen cannot carry into the new one.
	 */
	private void startScript(int scriptId)
	{
		screenBlanked = true;
		resetDrag();
		pushing = false;
		anchorX = 0;
		anchorY = 0;
		pushRange = 0;
		pushActorType = 0;
		pushDir = 0;
		pushAltWalk = false;
		fastPush = false;
		flying = false;
		// resetScript clears scriptRunning, and it is set again only after loadScript has run.
		resetScript();
		loadScript(scriptId);
		scriptRunning = true;
		scriptRow = 0;
	}

	/**
	 * Like startScript but for NPC scripts: it sets storyMode so followers stay drawn, shows the
	 * screen instead of blanking it, and keeps push and flying state.
	 */
	private void startStory(int scriptId)
	{
		storyMode = true;
		screenBlanked = false;
		resetDrag();
		resetScript();
		loadScript(scriptId);
		scriptRunning = true;
		scriptRow = 0;
	}
	
	/**
	 * Also restores the normal 4-pixel step that commands 2 and 9 raised to 16.
	 */
	private void resetTarget()
	{
		hasTarget = false;
		moveTargetX = 0;
		moveTargetY = 0;
		player.stepX = 4;
		player.stepY = 4;
	}
	
	/**
	 * Prepares resources for the screen with the given id. subState is recorded after the switch,
	 * so the screen's setup is done before it is marked as current.
	 */
	public final void handleCommand(int id)
	{
		tickCount = 0;
		switch (id)
		{
		// Back to the field, with keys unlocked.
		case 11:
			inputLocked = false;
			break;
		// Equipment screen: loads shared art and icons once, then creates a new EquipScreen each
		// time.
		case 12:
		{
			loadImages();
			if (iconStrip == null)
			{
				iconStrip = ImageLoader.loadImage("/u_0.png");
			}
			if (equipScreenIcons == null)
			{
				equipScreenIcons = new Image[11];
				equipScreenIcons[1] = ImageLoader.loadImage("/battle/r_name.png");
				equipScreenIcons[6] = ImageLoader.loadImage("/ui/team2/ui_lv.png");
				equipScreenIcons[8] = ImageLoader.loadImage("/ui/team2/shu_hmn.png");
				equipScreenIcons[9] = ImageLoader.loadImage("/ui/team2/b_num.png");
			}
			equipScreen = new EquipScreen(this, menuFrameTiles, equipScreenIcons, iconStrip);
			break;
		}
		case 13:
		{
			scrollOffset = 0;
			labels = null;
			break;
		}
		// Pause menu: resets the mode and selection and loads the menu background and cursor.
		case 14:
		{	
			menuMode = 0;
			menuIndex = 0;
			releaseTalkImages();
			if (talkImages == null)
			{
				talkImages = new Image[1];
				talkImages[0] = ImageLoader.loadImage("/ui/talk/talk2.png");
			}
			menuCursor = ImageLoader.loadImage("/ui/talk/talk3.png");
			break;
		}
		case 17:
		{	
			yesNoIndex = 0;
			choiceA = "\u542c\u542c\u770b";
			choiceB = "\u6211\u5df2\u7ecf\u77e5\u9053\u4e86";
			break;
		}
		case 27:
		{
			if (tipText != null)
			{
				// Wraps the pending tipText into lines of width 144 and consumes it, so the
				// same text is not wrapped twice.
				tipLines = ImageLoader.wrapText(tipText, 144);
			}
			else
			{
				tipLines = null;
			}
			tipText = null;
			break;
		}
		// Reward notice: creates the chest's RewardList from chestId and starts at its first
		// reward.
		case 28:
		{
			loadImages();
			rewardIndex = 0;
			rewardList = null;
			rewardList = new RewardList(chestId);
			break;
		}
		case 29:
		{
			subtitleScroll = 0;
			storyLines = null;
			// Story files are numbered from 1, while captionIndex counts from 0.
			storyLines = ImageLoader.wrapText(ImageLoader.readLine(new StringBuffer().append("/say/story").append(captionIndex + 1).append(".say").toString(), 0), 220);
			break;
		}
		// Shop: player.touchedIndex selects which merchant's stock ItemScreen shows.
		case 30:
		{
			loadImages();
			if (iconStrip == null)
			{
				iconStrip = ImageLoader.loadImage("/u_0.png");
			}
			shopScreen = new ItemScreen(this, menuFrameTiles, iconStrip, player.touchedIndex);
			break;
		}
		case 31:
		{
			if (tipText != null)
			{
				tipLines = ImageLoader.wrapText(tipText, 144);
			}
			else
			{
				tipLines = null;
			}
			tipText = null;
			break;
		}
		case 40:
		{
			loadImages();
			inputLocked = false;
			break;
		}
		// Enhance screen: a new StatusScreen with the shared art.
		case 42:
		{
			loadImages();
			
			if (iconStrip == null)
			{
				iconStrip = ImageLoader.loadImage("/u_0.png");
			}
			enhanceScreen = new StatusScreen(this, menuFrameTiles, iconStrip);
			break;
		}
		// Billing prompt for currentIndex; the text includes the item's current count.
		case 50:
		{
			inputLocked = false;
			tipText = null;
			tipText = new StringBuffer().append(billingPrompt).append(billingMessages[currentIndex]).append(counts[currentIndex]).append("\u6761\u3002\n\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000").toString();
			messageLines = null;
			messageLines = ImageLoader.wrapText(tipText, 210);
			// An item already at its limit opens straight on the success view.
			if (counts[currentIndex] >= eventLimits[currentIndex])
			{
				dialogState = 1;
			}
			else
			{
				dialogState = 0;
			}
			break;
		}
		}
		subState = id;
	}

	// Reads a cartoon script into script: every byte is shifted by 10; "<n>" gives the row count,
	// then each row is "~v0,v1,v2,v3|".
	private void loadScript(int index) {
		// Fills script from /cartoon/cartoon(index)_data; errors are printed and leave whatever
		// was read.
		try {
			StringBuffer buffer = new StringBuffer();
			byte[] oneByte = new byte[1];
			int readingCount = 0;
			int readingRow = 0;
			int inRows = 0;
			InputStream in = getClass().getResourceAsStream(
					new StringBuffer().append("/cartoon/cartoon").append(index).append("_data").toString());
			int available = in.available();
			int row = 0;
			int column = 0;
			int rowCount = 0;
			for (int pos = 0; pos < available; pos++) {
				in.read(oneByte);
				oneByte[0] = (byte) (oneByte[0] - 10);
				// '>' ends the row count; script is sized rowCount by 4, so each row holds up to
				// four values.
				if (new String(oneByte).equals(">")) {
					readingCount = 0;
					inRows = 1;
					try {
						rowCount = Integer.parseInt(buffer.toString());
					} catch (Exception ignored) {
					}
					this.script = new int[rowCount][4];
					buffer = new StringBuffer();
					oneByte = new byte[1];
				}
				// Bytes between '<' and '>' collect the count digits. After a marker the byte
				// array is replaced, so the same byte is not matched again by the tests below.
				if (readingCount != 0) {
					buffer.append(new String(oneByte));
					oneByte = new byte[1];
				}
				// '<' starts the count, and nothing before it is kept.
				if (new String(oneByte).equals("<")) {
					readingCount = 1;
					buffer = new StringBuffer();
					oneByte = new byte[1];
				}
				if (inRows != 0) {
					if (new String(oneByte).equals("|")) {
						readingRow = 0;
						this.script[row][column] = Integer.parseInt(buffer.toString());
						buffer = new StringBuffer();
						column = 0;
						// Reading stops after the last row's '|', so bytes after it are ignored.
						if (row >= rowCount - 1)
							break;
						row++;
					}
					if (readingRow != 0) {
						if (new String(oneByte).equals(",")) {
							// Each ',' stores the value so far in the next column; the last value
							// of a row is stored at '|'.
							this.script[row][column++] = Integer.parseInt(buffer.toString());
							buffer = new StringBuffer();
						} else {
							buffer.append(new String(oneByte));
						}
					}
					if (new String(oneByte).equals("~")) {
						readingRow = 1;
						column = 0;
						buffer = new StringBuffer();
					}
					oneByte = new byte[1];
				}
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A black filled ellipse centred on x, y, used as a ground shadow under effect sprites.
	 */
	private static void fillEllipse(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0);
		graphics.fillArc(x - width / 2, y - height / 2, width, height, 0, 360);
	}

	/**
	 * Drops the CG image and ends any effect, without advancing the script.
	 */
	private void resetAnim() {
		this.animImage = null;
		this.effectTick = 0;
		this.effectActive = false;
	}

	/**
	 * Finishes a caption (subState 29): target 0 clears the effect, advances the script and
	 * returns to the field; target 1 resets the counter and facing and switches to state 48.
	 */
	private void closeStoryText() {
		switch (dialogTarget) {
		case 0:
			resetAnim();
			scriptRow++;
			subState = 11;
			break;
		case 1:
			acceptedCount = 0;
			heroFacing = 1;
			resetAnim();
			setState(48);
		}
	}

	/**
	 * Billing overlay: dialogState 0 shows the wrapped prompt with confirm and cancel labels; 1
	 * and 2 show a success or failure line for currentIndex with a single confirm label.
	 */
	private void paintDialog(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		drawPanel(graphics, 0, 0, 240, 320);
		if (this.dialogState == 0) {
			graphics.setColor(16777215);
			for (int line = 0; line < this.messageLines.length; line++) {
				// Anchor 17 is TOP | HCENTER, so lines are centred on x 120.
				graphics.drawString(this.messageLines[line], 120, 20 + line * 22, 17);
			}
			graphics.setColor(16777215);
			graphics.drawString("确定", 24, 298, 0);
			graphics.drawString("取消", 196, 298, 0);
		}
		// The success line depends on currentIndex.
		if (this.dialogState == 1) {
			if (currentIndex == 0) {
				graphics.setColor(16777215);
				graphics.drawString("开启御剑飞行成功", 120, 140, 17);
			}
			if (currentIndex == 1) {
				graphics.setColor(16777215);
				graphics.drawString("开启妙手空空成功", 120, 140, 17);
			}
			if (currentIndex == 2) {
				graphics.setColor(16777215);
				graphics.drawString("开启双倍经验成功", 120, 140, 17);
			}
			if (currentIndex == 3) {
				graphics.setColor(16777215);
				graphics.drawString("开启双倍金钱成功", 120, 140, 17);
			}
			if (currentIndex == 4) {
				graphics.setColor(16777215);
				graphics.drawString("开启四倍经验成功", 120, 140, 17);
			}
			if (currentIndex == 5) {
				graphics.setColor(16777215);
				graphics.drawString("购买金钱成功", 120, 140, 17);
			}
			if (currentIndex == 6) {
				graphics.setColor(16777215);
				graphics.drawString("开启即时存档成功", 120, 140, 17);
			}
			if (currentIndex == 7) {
				graphics.setColor(16777215);
				graphics.drawString("游戏激活成功", 120, 140, 17);
			}
			if (currentIndex == 8) {
				graphics.setColor(16777215);
				graphics.drawString("成功得到残剑消息", 120, 140, 17);
			}
			if (currentIndex == 9) {
				graphics.setColor(16777215);
				graphics.drawString("游戏激活成功", 120, 140, 17);
			}
			if (currentIndex == 10) {
				graphics.setColor(16777215);
				graphics.drawString("成功使用破", 120, 140, 17);
			}
			if (currentIndex == 11) {
				graphics.setColor(16777215);
				graphics.drawString("成功复活所有人", 120, 140, 17);
			}
			graphics.setColor(16777215);
			graphics.drawString("确定", 24, 298, 0);
		}
		if (this.dialogState == 2) {
			graphics.setColor(16777215);
			if (currentIndex == 0) {
				graphics.drawString("开启失败", 120, 140, 17);
			}
			if (currentIndex == 1) {
				graphics.drawString("开启失败", 120, 140, 17);
			}
			if (currentIndex == 2) {
				graphics.setColor(16777215);
				graphics.drawString("开启失败", 120, 140, 17);
			}
			if (currentIndex == 3) {
				graphics.setColor(16777215);
				graphics.drawString("开启失败", 120, 140, 17);
			}
			if (currentIndex == 4) {
				graphics.setColor(16777215);
				graphics.drawString("开启失败", 120, 140, 17);
			}
			if (currentIndex == 5) {
				graphics.setColor(16777215);
				graphics.drawString("购买失败", 120, 140, 17);
			}
			if (currentIndex == 6) {
				graphics.setColor(16777215);
				graphics.drawString("开启失败", 120, 140, 17);
			}
			if (currentIndex == 7) {
				graphics.setColor(16777215);
				graphics.drawString("游戏激活失败", 120, 140, 17);
			}
			if (currentIndex == 8) {
				graphics.setColor(16777215);
				graphics.drawString("没有得到残剑消息", 120, 140, 17);
			}
			if (currentIndex == 9) {
				graphics.setColor(16777215);
				graphics.drawString("游戏激活失败", 120, 140, 17);
			}
			if (currentIndex == 10) {
				graphics.setColor(16777215);
				graphics.drawString("使用破失败", 120, 140, 17);
			}
			if (currentIndex == 11) {
				graphics.setColor(16777215);
				graphics.drawString("复活队友失败", 120, 140, 17);
			}
			graphics.setColor(16777215);
			graphics.drawString("确定", 24, 298, 0);
		}
	}

	/**
	 * Stores the twelve counts, then rewardRate and difficulty, in record 1 of a separate store.
	 */
	private void saveRecords() {
		try {
			RecordStore store = RecordStore.openRecordStore("sms", true);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			for (int i = 0; i < counts.length; i++) {
				dataStream.writeInt(counts[i]);
			}
			dataStream.writeInt(this.rewardRate);
			dataStream.writeInt(this.difficulty);
			byte[] data = byteStream.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			dataStream.close();
			byteStream.close();
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Sends one message for currentIndex. Each block runs only while SmsSender.success is false.
	 * On success the count rises; reaching the limit applies the item's effect and shows success,
	 * the prompt is rebuilt with the new count and the counts are saved. A failure shows
	 * dialogState 2.
	 */
	private void purchaseItem() {
		if ((currentIndex == 10) && (!SmsSender.success)) {
			this.sender = SmsSender.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!SmsSender.success) {
				this.dialogState = 2;
			}
			// Item 10 resets its count after paying out, so it can be bought again.
			if (SmsSender.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					counts[currentIndex] = 0;
					this.debugShow = true;
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 11) && (!SmsSender.success)) {
			this.sender = SmsSender.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!SmsSender.success) {
				this.dialogState = 2;
			}
			if (SmsSender.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					counts[currentIndex] = 0;
					this.extraUnlocked = true;
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 0) && (!SmsSender.success)) {
			this.sender = SmsSender.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!SmsSender.success) {
				this.dialogState = 2;
			}
			if (SmsSender.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 1) && (!SmsSender.success)) {
			this.sender = SmsSender.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!SmsSender.success) {
				this.dialogState = 2;
			}
			if (SmsSender.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 2) && (!SmsSender.success)) {
			this.sender = SmsSender.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!SmsSender.success) {
				this.dialogState = 2;
			}
			if (SmsSender.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.difficulty = 2;
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 3) && (!SmsSender.success)) {
			this.sender = SmsSender.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!SmsSender.success) {
				this.dialogState = 2;
			}
			if (SmsSender.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.rewardRate = 2;
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 4) && (!SmsSender.success)) {
			this.sender = SmsSender.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!SmsSender.success) {
				this.dialogState = 2;
			}
			if (SmsSender.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.difficulty = 4;
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 5) && (!SmsSender.success)) {
			this.sender = SmsSender.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!SmsSender.success) {
				this.dialogState = 2;
			}
			if (SmsSender.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					// Item 5 pays 5000 money and 5 blood stones, then resets its count so it can
					// be bought again.
					this.game.money += 5000;
					this.game.bloodStones += 5;
					counts[currentIndex] = 0;
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 6) && (!SmsSender.success)) {
			this.sender = SmsSender.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!SmsSender.success) {
				this.dialogState = 2;
			}
			if (SmsSender.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 7) && (!SmsSender.success)) {
			this.sender = SmsSender.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!SmsSender.success) {
				this.dialogState = 2;
			}
			if (SmsSender.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 9) && (!SmsSender.success)) {
			this.sender = SmsSender.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!SmsSender.success) {
				this.dialogState = 2;
			}
			if (SmsSender.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
		if ((currentIndex == 8) && (!SmsSender.success)) {
			this.sender = SmsSender.getInstance();
			this.sender.setMessage(this.number, this.content);
			this.sender.send();
			if (!SmsSender.success) {
				this.dialogState = 2;
			}
			if (SmsSender.success) {
				counts[currentIndex] += 1;
				if (counts[currentIndex] >= eventLimits[currentIndex]) {
					this.dialogState = 1;
				}
				this.messageLines = null;
				this.messageLines = ImageLoader.wrapText(new StringBuffer().append(this.billingPrompt)
						.append(billingMessages[currentIndex]).append(counts[currentIndex]).append("条。\n客服电话：010-55550100")
						.toString(), 210);
				saveRecords();
				this.sender.close();
			}
		}
	}

	/**
	 * Input for the billing overlay. Confirm in state 0 buys. Confirm in state 1 or 2, or back in
	 * state 0, leaves to a place that depends on the item: the field (11), the pause menu (14),
	 * nextState, or the title through setState(2).
	 */
	private void updatePendingAction() {
		if (currentIndex == 10) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(11);
				}
				if (this.dialogState == 1) {
					handleCommand(11);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (backPressed) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(11);
				}
			}
		}
		// Item 0 is offered from scripts, so every exit advances scriptRow.
		if (currentIndex == 0) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					clearKeyFlags();
					this.scriptRow += 1;
					handleCommand(11);
				}
				if (this.dialogState == 1) {
					this.scriptRow += 1;
					handleCommand(11);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (backPressed) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					this.scriptRow += 1;
					handleCommand(11);
				}
			}
		}
		if (currentIndex == 1) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(11);
				}
				if (this.dialogState == 1) {
					handleCommand(11);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (backPressed) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(11);
				}
			}
		}
		// Items 2, 3 and 4 come from the pause menu and return to it.
		if (currentIndex == 2) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(14);
				}
				if (this.dialogState == 1) {
					handleCommand(14);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (backPressed) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(14);
				}
			}
		}
		if (currentIndex == 3) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(14);
				}
				if (this.dialogState == 1) {
					handleCommand(14);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (backPressed) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(14);
				}
			}
		}
		if (currentIndex == 4) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(14);
				}
				if (this.dialogState == 1) {
					handleCommand(14);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (backPressed) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(14);
				}
			}
		}
		// Item 5 has no limit check up front, since it resets its count after paying; it returns
		// to nextState.
		if (currentIndex == 5) {
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(this.nextState);
				}
				if (this.dialogState == 1) {
					handleCommand(this.nextState);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (backPressed) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(this.nextState);
				}
			}
		}
		// Item 6 returns to the pause menu at once when its limit is already reached.
		if (currentIndex == 6) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				handleCommand(14);
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					handleCommand(14);
				}
				if (this.dialogState == 1) {
					handleCommand(14);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (backPressed) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					handleCommand(14);
				}
			}
		}
		// Items 7 and 9: declining or failing stops the script and returns to the title; success
		// advances the script and resumes the field.
		if ((currentIndex == 7) || (currentIndex == 9)) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					this.scriptRunning = false;
					inputLocked = false;
					this.scriptRow = 0;
					setState(2);
				}
				if (this.dialogState == 1) {
					this.scriptRow += 1;
					handleCommand(11);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (backPressed) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					this.scriptRunning = false;
					inputLocked = false;
					this.scriptRow = 0;
					setState(2);
				}
			}
		}
		if (currentIndex == 8) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					this.scriptRunning = false;
					inputLocked = false;
					this.scriptRow = 0;
					setState(2);
				}
				if (this.dialogState == 1) {
					this.scriptRow += 1;
					handleCommand(11);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (backPressed) {
				clearKeyFlags();
				if (this.dialogState == 0) {
					this.scriptRunning = false;
					inputLocked = false;
					this.scriptRow = 0;
					setState(2);
				}
			}
		}
		// Item 11: success resumes the field, while declining or failing returns to the title.
		if (currentIndex == 11) {
			if (counts[currentIndex] >= eventLimits[currentIndex]) {
				this.dialogState = 1;
			}
			if ((confirmPressed) || (actionPressed)) {
				clearKeyFlags();
				if (this.dialogState == 2) {
					setState(2);
				}
				if (this.dialogState == 1) {
					handleCommand(11);
				}
				if ((this.dialogState == 0) && (counts[currentIndex] < eventLimits[currentIndex])) {
					purchaseItem();
				}
			}
			if (backPressed) {
				clearKeyFlags();
				if (this.dialogState == 0)
					setState(2);
			}
		}
	}
}
