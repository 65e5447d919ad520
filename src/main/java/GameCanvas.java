import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Main game screen, which runs its own thread. Much of its state is static, so it is shared by
 * every instance and survives when an instance is replaced.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private int frameDelay = 128;
    private static boolean hasNextIndex = false;
    private String[] chatLines = null;
    private String[] hintLines = null;
    private int colCount = 0;
    private int maxRows = 0;
    private int dialogIndex = 0;
    private int bossIndex = 0;
    private boolean messageActive = false;
    private int idleTimer = 0;
    private String[] messageLines = null;
    public int state = 0;
    private int counter = 0;
    private static int globalIndex = 0;
    private int eventId;
    private String[] choices = null;
    private int choiceIndex = 0;
    static int lastKeyCode = -1;
    static int keyMode = -1;
    private static int tickCounter = 0;
    private iApp app = null;
    private Thread thread = null;
    static boolean confirmPressed = false;
    static boolean paused = false;
    static boolean actionPressed = false;
    static boolean keyLeft = false;
    static boolean keyRight = false;
    static boolean isBattleMode = false;
    static boolean downPressed = false;
    private static boolean isSaveDone = false;
    private static boolean busy = false;
    private static boolean anyKeyDown = false;
    private static boolean inputLocked = false;
    private static boolean isBossDefeated = false;
    private static boolean blinkFlag = false;
    private static boolean debugMode = false;
    private static boolean battleFlag = false;
    private int currentIndex;
    private static int animFrame;
    private static int objectCount = 0;
    /**
     * Parallel to tileImages: the key at index i names the image at the same index. Both arrays
     * hold 100 slots, and objectCount can never safely exceed that.
     */
    private static String[] imageKeys = new String[100];
    private static Image[] tileImages = new Image[100];
    private Actor player = null;
    private Actor[] actors = new Actor[100];
    private MapObject[] objects = new MapObject[100];
    /**
     * Twice the actor and object capacity. Code that adds particles must stop at 200 slots.
     */
    private Effect[] particles = new Effect[200];
    public static Font font;
    private static Image[] borderTiles = null;
    private static Image[] iconImages = null;
    private Image background = null;
    private static Image[] barImages = null;
    private Image leftButtonImage = null;
    private Image bodyImage = null;
    private Image yesImage = null;
    private Image noImage = null;
    private Image[] talkImages = null;
    private Image backgroundImage = null;
    private Sprite expressSprite = null;
    private Sprite[] sprites = null;
    private Image loadingImage = null;
    private boolean needRedraw = false;
    private static int particleCount;
    private int frameCounter = -1;
    private static int fadeAlpha = 0;
    private int backgroundColor = 0xFFFFFF;
    private int animPhase = 0;
    private int hitCount = 0;
    private int barWidth = 0;
    private int optionCount = 0;
    private String[] menuLines = null;
    private int menuIndex = 0;
    private int menuLevel = 0;
    private int spriteCount = 0;
    private Image frameImage = null;
    private int menuMode = 0;
    /**
     * In-game menu entries. Code picks an action by its index here, so reordering entries changes
     * which action runs.
     */
    private String[] choiceLabels = {"返回游戏", "保存进度", "读取进度", "多倍经验", "双倍金钱", "购买金钱", "音乐开关", "退出游戏"};
    private boolean blocked = false;
    private boolean dragging = false;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int dragDistance = 0;
    private boolean dragging2 = false;
    private boolean dragByKeys = false;
    private boolean hasAutoSave = false;
    private int anchorX = 0;
    private int anchorY = 0;
    private int defense = 0;
    private int dragActor = 0;
    private int dragDir = 0;
    private int historyCount = 0;
    private boolean dirty = false;
    /**
     * Three fixed slot numbers. Anything that indexes by these needs at least 12 entries.
     */
    private int[] followerSlots = new int[]{
        3, 7, 11
    };
    private String headerText = null;
    private Vector labels2 = null;
    private Vector eventQueue = null;
    private int itemsPerPage = 12;
    private boolean hasMoreItems = false;
    private boolean hasMoreGroups = false;
    private int aboutPage = 0;
    private int helpPage = 0;
    /**
     * Main menu entries. Selection code depends on this order in the same way as the in-game menu.
     */
    private String[] labels3 = {"新游戏", "继续游戏", "游戏帮助", "游戏关于", "游戏设置", "退出游戏", "更多精彩"}; // 主菜单标签
    private int menuSelection;
    private int selectedIndex = -1;
    private boolean movedThisFrame;
    private int tileIndexNow = 0;
    private boolean isPurchasing = false;
    private int cameraX = 0;
    private int cameraY = 0;
    private Image mapImage = null;
    private int layerCount = 0;
    private boolean isShopActive = false;
    private Image backBuffer = null;
    private Image backBuffer2 = null;
    private Graphics backGraphics;
    private Graphics bufferGraphics;
    private int mapCols = 0;
    private int columns = 0;
    private int tileWidth = 0;
    private int tileHeight = 0;
    private int cameraZoom = 0;
    private byte[][][] groundLayers;
    private byte[][][] collisionData;
    private int[][] collisionMap;
    private int tileSize = 16;
    private boolean isMapLoaded = false;
    private int viewCols;
    private int viewRows;
    private int lastCamTileX;
    private int lastCamTileY;
    private static Player bgmPlayer;
    private static int currentBgm = -1;
    private boolean emptyLayoutA = false;
    private boolean emptyLayoutB = false;
    private boolean pendingRedraw = false;
    private int[] pathSteps = null;
    RoleSystem game;
    private BattleScreen battle;
    private boolean inBattle = false;
    private boolean canExit = true;
    private boolean canInteract = true;
    int nextState = 0;
    private int cachedTileX = 0;
    private int[][] mapEvents = null;
    private boolean hasPendingEvent = false;
    private Battle menuScreen = null;
    private Dialog shopScreen = null;
    public static int stageCount = 0;
    private ChoiceMenu choice = null;
    private static Image[] headerImages = null;
    private static Image[] enemyImages = null;
    private static Image background2Image = null;
    static Image[] btImages = null;
    static Image[] buttonImages = null;
    static Image[] btzImages = null;
    private EquipScreen dialog = null;
    private int choiceKind = 0;
    private int choiceResult = 0;
    private boolean[][] eventTriggered = null;
    private boolean[] chestOpened = null;
    private int[][] script = null;
    private int eventIndex = 0;
    private boolean isEventActive = false;
    private boolean blackout = false;
    private boolean cgShown = false;
    private boolean isMusicPlaying = false;
    private int eventTimer = 0;
    private boolean battleEnded = false;
    private int chaseTarget = 0;
    private boolean chasing = false;
    private int attempts = 0;
    private boolean inGame = false;
    private boolean isConnected = false;
    private int dialogState = 0;
    private int encounterRate = 0;
    private int moveTargetX = 0;
    private int lineSpacing = 0;
    /**
     * Padded with blank and empty names so a speaker index past the real characters still stays
     * inside the array.
     */
    private String[] characterNames = new String[]{"陆轩", "慕容雪", "眉儿", "玫瑰", "鬼谷子", "慕容雪", "眉儿", "玫瑰", "张仪", "徐福", "贾神医", "女妖", "众人", "老者", "秦王", " ", " ", " ", "", "", ""};
    /**
     * Padded the same way as characterNames, so both name tables can be indexed over the same
     * range.
     */
    private String[] altNameTexts = new String[]{"假宝玉", "赛如花", "黑土", "白云", "赌徒甲", "赌徒乙", "秦宫卫兵", "药品商人", "装备商人", "武器商人", "张府门人", "乞丐", "算命先生", "老人", "小童", "强化商人", " ", " ", " ", "", "", ""};
    private String optionA = null;
    private String confirmText = null;
    private int choiceParam = 0;
    private int effectIndex = 0;
    private String[] optionLines = null;
    private String choicePrompt = null;
    private int chaseInterval = 0;
    private boolean isFullscreen = false;
    static int globalCounter = 0;
    private Image animImage = null;
    private int animTick = 0;
    private int[] chatIndices = new int[3];
    private Sprite overlaySprite = null;
    private int eventNodeIndex = 0;
    private int eventOneTimer = 0;
    private int eventTwoTimer = 0;
    private String[] speakerLines = null;
    private String currentSpeaker = null;
    private int chatTimer = 0;
    /**
     * Index 0 is empty, so map ids begin at 1 and a lookup by map id needs no offset. There are 31
     * entries, so valid ids run from 0 to 30.
     */
    private static final String[] mapNames = {"", "鬼谷", "鬼谷子屋", "桃源村外", "慕容雪屋", "桃源村", "咸阳城", "皇宫",
                                   "张仪府", "玫瑰庄园", "商店", "天山一", "天山二", "南海码头外", "南海码头", "船舱",
                                   "海底一", "海底二", "海底三", "地牢一", "地牢二", "地牢三", "地下宫殿", "地下祭坛",
                                   "大禹水道一", "大禹水道二", "纯阳塔一", "纯阳塔二", "纯阳塔三", "纯阳塔四", "纯阳塔五"};
    public static boolean isLoaded = false;
    public static boolean extraUnlocked = false;
    private boolean endingFlag = false;
    private String[] noticeLines = null;
    private int chasePause = 0;
    static int sharedCounter = 0;
    private int difficulty = 1;
    private int rewardRate = 1;
    private SmsSender sender = null;
    private String number = "106600000";
    private String content = "YOUR_SMS_CODE";
    private String billingPrompt = "您将使用由示例科技提供的助理业务，需支付2元，共需发送1条供费短信。请点击确定发送第1条。";

    /**
     * Twelve billing prompts. The index of each prompt is shared with eventPlayCounts and
     * eventLimits, so all three arrays must keep the same length and order.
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
     * Counts per billing item, with the same index as billingMessages. Being static, the counts
     * persist across canvas instances within one run.
     */
    private static int[] eventPlayCounts = new int[12];
    /**
     * Every billing item is capped at one play. Adding a prompt requires adding a limit here as
     * well.
     */
    private static final int[] eventLimits = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    public GameCanvas(iApp app) {
        ((Canvas) this).setFullScreenMode(true); // 切换至全屏模式，再使用getWidth、getHeight系列方法获取尺寸即为全屏尺寸
        this.app = app;
        // The font field is static, so this assignment replaces the font for all instances.
        this.font = Font.getFont(0, 0, 8); // 创建字体
        this.yesImage = ImageLoader.loadImage("/ui/yes.png");
        this.noImage = ImageLoader.loadImage("/ui/no.png"); // 加载文本图片
        ImageLoader.loadImage("/ui/sys.png");
        this.menuMode = 1;
        // One flag per chest, four chests in total. A chest index of 4 or higher would throw.
        this.chestOpened = new boolean[4];
        for (int i = 0; i < this.chestOpened.length; ++i) {
            this.chestOpened[i] = false;
        }
        // The starting state is set before the thread starts, so the first run() pass never sees
        // an unset state.
        this.setState(0);
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Drops references so images can be reclaimed. iconImages, barImages and borderTiles are
     * static, so every instance loses them, and they must be reloaded before they are drawn again.
     */
    private void releaseResources() {
        // Expression resources are cleared first, before the sprite array they may belong to is
        // released.
        this.resetExpression();

        this.iconImages = null;

        this.backBuffer = null;
        this.backBuffer2 = null;
        this.sprites = null;
        this.loadingImage = null;
        this.barImages = null;
        this.borderTiles = null; // 释放资源
    }

}
