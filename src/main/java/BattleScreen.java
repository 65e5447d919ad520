/*
 * Runs one turn-based battle between up to three heroes and up to five enemies on a 240 by 320
 * canvas. After the constructor, setup() must run before loadUnits(), because it sizes the arrays
 * and home positions that loadUnits() reads, and loadImages() must run before paint(). Each frame,
 * update() advances a state machine keyed on phase, using menuRow, menuMode, actionStage,
 * subPhase, moveStep and confusedStep as its sub-steps, and paint() draws the overlay for the same
 * phase. Heroes act first, and every finished hero action ends in advanceTurn(), which picks the
 * next ready hero, jumps to victory when all enemies are down, or hands over to updateEnemyTurn().
 * HP, MP, rage, money and inventory live in the RoleSystem passed to setup(), while effects,
 * status timers and readiness flags live here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    /**
     * Gates the sixth command-menu entry, menuRow 5. That entry is drawn only when this is true,
     * and rows 2 and 3 move onto it only when this is true.
     */
    private boolean fleeEnabled = true;
    /**
     * Top-level state read by update() and paint(): 0 pick a hero, 1 command menu, 2 melee target,
     * 3 skills, 4 shop, 5 items, 6 guard, 7 enemy wipe-out sequence, 8 enemy turn, 9 rewards, 10
     * defeat wait, 11 victory, 12 confused heroes.
     */
    private int phase = 0;
    private int heroCount = 0;
    private int enemyCount = 0;
    /**
     * Index into heroUnits and heroIds of the hero whose command is being taken. The phase 0 keys
     * and advanceTurn() move it only onto heroes flagged in heroAlive.
     */
    private int activeHero = 0;
    /**
     * Enemy chosen for a melee attack in phase 2. The item menu reuses it as the index of the hero
     * the item is used on.
     */
    private int targetEnemy = 0;
    /**
     * Cursor row of whichever menu is open. Phases 2, 7 and 9 also use it as a step number.
     */
    private int menuRow = 0;
    /**
     * Step of updateEnemyTurn(): 0 choose the next enemy, 1 choose an action, 2 close in on a
     * hero, 3 close in on another enemy, 4 and 5 run skill slot 0 or 1.
     */
    private int subPhase = 0;
    /**
     * Index of the enemy acting now.
     */
    private int activeEnemy = 0;
    /**
     * Target of the acting enemy. It is a hero index in sub-phase 2 but an enemy index in
     * sub-phase 3.
     */
    private int targetHero = 0;
    /**
     * Selects how drawDamageNumber() draws floating numbers: 0 plain damage, 1 the miss image, 2
     * critical digits, 3 a heal with a plus sign. One value serves every unit, so all numbers on
     * screen follow the latest roll.
     */
    private int hitKind = 0;
    /**
     * Index of the first entry shown in a three-row list. The selected entry is menuRow +
     * scrollOffset.
     */
    private int scrollOffset = 0;
    /**
     * Sub-mode of phases 3, 4 and 5, such as the list, the target choice and the message boxes.
     */
    private int menuMode = 0;
    /**
     * Frame-by-frame step of a skill, whether cast by a hero or by an enemy in runEnemySkill().
     */
    private int actionStage = 0;
    /**
     * Step of phase 12, in which heroes with skipTimer set act on their own.
     */
    private int confusedStep = 0;
    /**
     * Step of meleeHeroMove() and meleeAllyMove(): 0 walk, 1 strike, 2 short wait, 3 end the turn.
     */
    private int moveStep = 0;
    /**
     * Hero acting under confusion in phase 12.
     */
    private int confusedHero = 0;
    /**
     * Target of the confused hero: an enemy index for step 2, a hero index for step 3.
     */
    private int confusedTarget = 0;
    /**
     * Quantity chosen in the shop dialog. It is kept at 1 or more and at no more than 99 minus the
     * amount already carried.
     */
    private int itemQuantity = 0;
    /**
     * Outcome of the last purchase, shown in shop mode 2: 0 bought, 1 not enough money, 2 would
     * exceed 99 carried.
     */
    private byte buyResult = 0;
    /**
     * Battle drops as {item id, count} rows. generateRewards() makes ten rows filled with -1 and
     * fills the first rewardItemCount of them.
     */
    private int rewardItems[][] = null;
    private int rewardItemCount = 0;
    /**
     * Sum of every enemy's goldReward for this battle.
     */
    private int rewardGold = 0;
    /**
     * First drop row shown while the reward list scrolls. Phase 9 row 0 keeps it between 0 and
     * rewardItemCount - 2.
     */
    private int rewardScroll = 0;
    /**
     * Which level-up entry the reward screen is showing.
     */
    private int upgradeSelect = 0;
    /**
     * Number of filled rows in upgrades.
     */
    private int upgradeCount = 0;
    /**
     * Level-up rows. drawRewards() adds a skill line when the second value is 0 or 1 and adds none
     * for -1.
     */
    private int upgrades[][] = null;
    /**
     * Size of the active hero's skill list. drawSkillMenu() refreshes it on each paint, and the
     * phase 3 key handling in update() clamps menuRow with it, so it is valid only after a paint
     * in that phase.
     */
    private int skillCount = 0;
    /**
     * How many units the current skill hits. It is capped at heroCount whenever heroes are the
     * targets.
     */
    private int targetCount;
    /**
     * Indices of the units the skill hits. They are enemy indices when a hero attacks, and hero
     * indices when a hero supports the party or an enemy casts.
     */
    private int targets[] = null;
    /**
     * While this is set and no flash runs, paint() fills the screen black behind the units every
     * frame. Skills with several targets set it while their effect plays.
     */
    private boolean flashBlack = false;
    /**
     * Red variant of the fill, set only by the phase 7 sequence.
     */
    private boolean flashRed = false;
    /**
     * Makes paint() jolt the background sideways. paint() clears it after 21 frames.
     */
    private boolean shaking = false;
    /**
     * Painted frames of the current shake.
     */
    private int shakeTimer = 0;
    /**
     * Makes paint() blink the screen fill on two frames of every three. paint() clears it,
     * together with both colour flags, after 11 frames.
     */
    private boolean flashing = false;
    /**
     * Painted frames of the current flash.
     */
    private int flashTimer = 0;
    /**
     * Party data source. HP, MP, rage, stats, skills, money and inventory are read and written
     * through it, always keyed by a role id from heroIds.
     */
    private RoleSystem player = null;
    /**
     * Owning canvas, used for mapId, nextState and handleCommand(). Its game field supplies the
     * party for the full restore on a wipe.
     */
    private GameCanvas game = null;
    /**
     * Combat stats per enemy, built in setup() from enemyGroups. Each entry's hp is that enemy's
     * live HP.
     */
    private EnemyData enemies[] = null;
    /**
     * Hero actors in heroIds order. Each holds position, pose, the damage number on display and
     * the status timers.
     */
    private Actor heroUnits[] = null;
    private Sprite heroSprites[] = null;
    /**
     * Enemy actors, in the same order as enemies and enemyGroups.
     */
    private Actor enemyUnits[] = null;
    private Sprite enemySprites[] = null;
    /**
     * Pool of effect actors. Only slots below effectCount are in use, and spawnEffect() reuses a
     * slot only when it is inactive and has the same animation state.
     */
    private Actor effects[] = new Actor[100];
    /**
     * Number of pool slots in use. It only grows, and only loadUnits() resets it.
     */
    private int effectCount = 0;
    /**
     * Single sprite shared by every effect actor.
     */
    private Sprite effectSprite = null;
    /**
     * Battle shop opened from command row 2. A new Shop(6) is built each time the shop opens.
     */
    private Shop shop = null;
    /**
     * Home positions for up to three heroes. setup() uses row 1 for a lone hero and rows 0 and 2
     * for two.
     */
    private final static int HERO_POSITIONS[][] = {
        {180, 160}, {170, 200},
        {180, 240}
    };
    /**
     * Home positions for up to five enemies. One enemy uses row 1, two use rows 0 and 2, and three
     * or more take the rows in order.
     */
    private final static int ENEMY_POSITIONS[][] = {
        {60, 159}, {40, 189},
        {20, 229}, {80, 174},
        {60, 214}
    };
    /**
     * Drop tables by enemy level band: row 0 for levels 0-29, row 1 for 30-59, row 2 for 60 and
     * up.
     */
    private final static int[][] DROP_ITEM_IDS = {
        {0, 1, 3, 4, 5},
        {6, 7, 8, 9, 10},
        {11, 12, 13}
    };
    /**
     * Home position of each hero. Units that lunge or recoil are snapped back to it.
     */
    private int heroPos[][] = null;
    private int enemyPos[][] = null;
    /**
     * For each enemy slot, [0] is the enemy type passed to EnemyData and enemySpritePaths(), and
     * [1] is the second EnemyData argument.
     */
    private int enemyGroups[][] = null;
    /**
     * RoleSystem role id for each battle slot. Every player call takes heroIds[i], not the slot
     * index i.
     */
    private int heroIds[] = null;
    /**
     * True while a hero can still act in the current round. It is cleared after the hero acts and
     * rebuilt by refreshHeroAlive(), so it is not the same thing as having HP above zero. During the
     * enemy turn it marks the heroes an enemy can hit: every hero with HP left, stunned ones too.
     */
    private boolean heroAlive[] = null;
    /**
     * True while an enemy can still act this round (a stunned one is skipped) or be targeted. Enemy
     * turns clear it one enemy at a time until none is left.
     */
    private boolean enemyAlive[] = null;
    /**
     * True while heroes are still acting in this round. advanceTurn() clears it and sets it again
     * when it finds another ready hero.
     */
    private boolean heroTurn = false;
    /**
     * Per-hero counter that setup() zeroes and that applyItem() can reset for kind 2 items.
     */
    private int heroDelay[] = null;
    /**
     * Per-enemy counter that setup() zeroes.
     */
    private int enemyDelay[] = null;
    private Image[] battleImages;
    private Image[] uiImages;
    /**
     * Shared wait counter for the timed steps, such as the enemy wind-up, the melee pause and the
     * hit recoil. Each step sets it back to 0 when its wait ends, so only one timed step can run
     * at a time.
     */
    private int frameCounter;
    /**
     * Allows the kind 3 item in the item menu to end the battle.
     */
    private boolean canEscape = false;
    private int defeatTimer = 0;
    boolean defeated = false;
    /**
     * Only stores its inputs and clears the defeat state. setup(), loadUnits() and loadImages()
     * must follow before update() or paint() runs.
     */
    BattleScreen(GameCanvas canvas, int ids[], int groups[][], boolean escapable, boolean option) {
        game = canvas;
        enemyGroups = groups;
        heroIds = ids;
        canEscape = escapable;
        defeatTimer = 0;
        defeated = false;
    }

    /**
     * Sizes all per-unit arrays and picks screen positions. heroTotal is the hero count (1-3) and
     * enemyTotal is the enemy count; it must not exceed enemyGroups.length or five. Each EnemyData
     * is built from its group's pair of values.
     */
    public final void setup(RoleSystem roleSystem, int heroTotal, int enemyTotal) {
        heroCount = heroTotal;
        enemyCount = enemyTotal;
        player = roleSystem;
        enemies = new EnemyData[enemyTotal];
        heroPos = new int[heroTotal][2];
        enemyPos = new int[enemyTotal][2];
        // New boolean arrays start all false, and setup() marks no unit ready. refreshHeroAlive(),
        // refreshEnemyAlive() or advanceTurn() must fill them before any turn calls nextAlive() on
        // them.
        heroAlive = new boolean[heroTotal];
        enemyAlive = new boolean[enemyTotal];
        heroDelay = new int[heroTotal];
        enemyDelay = new int[enemyTotal];
        // Heroes take the first round.
        heroTurn = true;
        frameCounter = 0;
        for (int k = 0; k < heroDelay.length; k++) {
            heroDelay[k] = 0;
        }

        for (int l = 0; l < enemyDelay.length; l++) {
            enemyDelay[l] = 0;
        }

        // Only the first enemyTotal rows of enemyGroups are read.
        for (int k = 0; k < enemies.length; k++) {
            enemies[k] = new EnemyData(enemyGroups[k][0], enemyGroups[k][1]);
        }

        // With two heroes, k << 1 gives rows 0 and 2, so the heroes stand at (180, 160) and (180,
        // 240) and the middle slot stays empty. A count above 3 leaves every position at (0, 0).
        switch (heroTotal) {
        case 1:
            heroPos[0][0] = HERO_POSITIONS[1][0];
            heroPos[0][1] = HERO_POSITIONS[1][1];
            break;

        case 2:
            for (int k = 0; k < heroPos.length; k++) {
                heroPos[k][0] = HERO_POSITIONS[k << 1][0];
                heroPos[k][1] = HERO_POSITIONS[k << 1][1];
            }

            break;

        case 3:
            for (int k = 0; k < heroPos.length; k++) {
                heroPos[k][0] = HERO_POSITIONS[k][0];
                heroPos[k][1] = HERO_POSITIONS[k][1];
            }

            break;

        default:
            break;
        }
        // Enemies follow the same spacing rule. One enemy stands at (40, 189); two stand at (60,
        // 159) and (20, 229).
        if (enemyTotal == 1) {
            enemyPos[0][0] = ENEMY_POSITIONS[1][0];
            enemyPos[0][1] = ENEMY_POSITIONS[1][1];
        } else if (enemyTotal == 2) {
            for (int k = 0; k < enemyPos.length; k++) {
                enemyPos[k][0] = ENEMY_POSITIONS[k << 1][0];
                enemyPos[k][1] = ENEMY_POSITIONS[k << 1][1];
            }

        } else if (enemyTotal >= 3) {
            for (int k = 0; k < enemyPos.length; k++) {
                enemyPos[k][0] = ENEMY_POSITIONS[k][0];
                enemyPos[k][1] = ENEMY_POSITIONS[k][1];
            }

        }
    }

    /**
     * Builds one sprite and one actor per hero and per enemy at its home position, sets each
     * hero's starting pose from HP, and empties the effect pool. It needs setup() first for the
     * counts, the positions and heroAlive.
     */
    public final void loadUnits() {
        heroSprites = new Sprite[heroCount];
        enemySprites = new Sprite[enemyCount];
        heroUnits = new Actor[heroCount];
        for (int i = 0; i < heroCount; i++) {
            // heroSpritePaths() is called twice per hero, once for each path.
            heroSprites[i] = new Sprite(heroSpritePaths(heroIds[i])[0], heroSpritePaths(heroIds[i])[1]);
            heroUnits[i] = new Actor(heroSprites[i], 0, heroPos[i][0], heroPos[i][1]);
            // A fallen hero starts in pose 5 and is flagged not ready. A hero at 30% of max HP or
            // less starts in pose 4; with 250 max HP the limit is 250 * 3 / 10 = 75. Living heroes
            // are not marked ready here.
            if (player.getHp(heroIds[i]) <= 0) {
                heroUnits[i].setAnimation(5);
                heroAlive[i] = false;
            } else if (player.getHp(heroIds[i]) <= (player.computeMaxHp(heroIds[i]) * 3) / 10) {
                heroUnits[i].setAnimation(4);
            }
        }

        enemyUnits = new Actor[enemyCount];
        for (int j = 0; j < enemyCount; j++) {
            enemySprites[j] = new Sprite(enemySpritePaths(enemyGroups[j][0])[0], enemySpritePaths(enemyGroups[j][0])[1]);
            enemyUnits[j] = new Actor(enemySprites[j], 1, enemyPos[j][0], enemyPos[j][1]);
            // Enemy types 28 and 34 use hero sprite sheets, as enemySpritePaths() shows, and start
            // in pose 6.
            if (enemyGroups[j][0] == 28) {
                enemyUnits[j].setAnimation(6);
            }
            if (enemyGroups[j][0] == 34) {
                enemyUnits[j].setAnimation(6);
            }
        }

        // Every effect shares this sprite. Clearing the slots and effectCount makes spawnEffect()
        // fill the pool again from slot 0.
        effectSprite = new Sprite("/battle/act/effect.sprite", "/battle/act/effect.png");
        for (int k = 0; k < effects.length; k++) {
            effects[k] = null;
        }

        effectCount = 0;
    }

    /**
     * Drops only the unit arrays; the effect pool, the images and the battle data stay.
     * loadUnits() must run again before update() or paint().
     */
    public final void releaseUnits() {
        heroUnits = null;
        heroSprites = null;
        enemyUnits = null;
        enemySprites = null;
    }

    /**
     * Maps a role id to its {sprite data, image} pair. Ids outside 0 to 3 get two empty strings.
     */
    private static String[] heroSpritePaths(int i) {
        String s[] = {
            "", ""
        };
        switch (i) {
        case 0:
            s[0] = "/battle/act/lx.sprite";
            s[1] = "/battle/act/lx.png";
            break;

        case 1:
            s[0] = "/battle/act/mr.sprite";
            s[1] = "/battle/act/mr.png";
            break;

        case 2:
            s[0] = "/battle/act/hl.sprite";
            s[1] = "/battle/act/hl.png";
            break;

        case 3:
            s[0] = "/battle/act/mg.sprite";
            s[1] = "/battle/act/mg.png";
            break;
        }
        return s;
    }

    /**
     * Maps an enemy type to its {sprite data, image} pair. Several types share a sheet: 19 with
     * 13, 20 with 12, 22 with 9, 25 with 21, and 33 with 26, while 28 and 34 use hero sheets.
     * Unknown types get two empty strings.
     */
    private static String[] enemySpritePaths(int i) {
        String s[] = {
            "", ""
        };
        switch (i) {
        case 0:
            s[0] = "/battle/act/e000.sprite";
            s[1] = "/battle/act/e000.png";
            break;

        case 1:
            s[0] = "/battle/act/e001.sprite";
            s[1] = "/battle/act/e001.png";
            break;

        case 2:
            s[0] = "/battle/act/e002.sprite";
            s[1] = "/battle/act/e002.png";
            break;

        case 3:
            s[0] = "/battle/act/e003.sprite";
            s[1] = "/battle/act/e003.png";
            break;

        case 4:
            s[0] = "/battle/act/e004.sprite";
            s[1] = "/battle/act/e004.png";
            break;

        case 5:
            s[0] = "/battle/act/e005.sprite";
            s[1] = "/battle/act/e005.png";
            break;

        case 6:
            s[0] = "/battle/act/e006.sprite";
            s[1] = "/battle/act/e006.png";
            break;

        case 7:
            s[0] = "/battle/act/e007.sprite";
            s[1] = "/battle/act/e007.png";
            break;

        case 8:
            s[0] = "/battle/act/e008.sprite";
            s[1] = "/battle/act/e008.png";
            break;

        case 9:
            s[0] = "/battle/act/e009.sprite";
            s[1] = "/battle/act/e009.png";
            break;

        case 10:
            s[0] = "/battle/act/e010.sprite";
            s[1] = "/battle/act/e010.png";
            break;

        case 11:
            s[0] = "/battle/act/e011.sprite";
            s[1] = "/battle/act/e011.png";
            break;

        case 12:
            s[0] = "/battle/act/e012.sprite";
            s[1] = "/battle/act/e012.png";
            break;

        case 13:
            s[0] = "/battle/act/e013.sprite";
            s[1] = "/battle/act/e013.png";
            break;

        case 14:
            s[0] = "/battle/act/e014.sprite";
            s[1] = "/battle/act/e014.png";
            break;

        case 15:
            s[0] = "/battle/act/e015.sprite";
            s[1] = "/battle/act/e015.png";
            break;

        case 16:
            s[0] = "/battle/act/e016.sprite";
            s[1] = "/battle/act/e016.png";
            break;

        case 17:
            s[0] = "/battle/act/e017.sprite";
            s[1] = "/battle/act/e017.png";
            break;

        case 18:
            s[0] = "/battle/act/e018.sprite";
            s[1] = "/battle/act/e018.png";
            break;

        case 19:
            s[0] = "/battle/act/e013.sprite";
            s[1] = "/battle/act/e013.png";
            break;

        case 20:
            s[0] = "/battle/act/e012.sprite";
            s[1] = "/battle/act/e012.png";
            break;

        case 21:
            s[0] = "/battle/act/e019.sprite";
            s[1] = "/battle/act/e019.png";
            break;

        case 22:
            s[0] = "/battle/act/e009.sprite";
            s[1] = "/battle/act/e009.png";
            break;

        case 23:
            s[0] = "/battle/act/e020.sprite";
            s[1] = "/battle/act/e020.png";
            break;

        case 24:
            s[0] = "/battle/act/e021.sprite";
            s[1] = "/battle/act/e021.png";
            break;

        case 25:
            s[0] = "/battle/act/e019.sprite";
            s[1] = "/battle/act/e019.png";
            break;

        case 26:
            s[0] = "/battle/act/boss0.sprite";
            s[1] = "/battle/act/boss0.png";
            break;

        case 27:
            s[0] = "/battle/act/boss1.sprite";
            s[1] = "/battle/act/boss1.png";
            break;

        case 28:
            s[0] = "/battle/act/mg.sprite";
            s[1] = "/battle/act/mg.png";
            break;

        case 29:
            s[0] = "/battle/act/boss2.sprite";
            s[1] = "/battle/act/boss2.png";
            break;

        case 30:
            s[0] = "/battle/act/boss3.sprite";
            s[1] = "/battle/act/boss3.png";
            break;

        case 31:
            s[0] = "/battle/act/boss4.sprite";
            s[1] = "/battle/act/boss4.png";
            break;

        case 32:
            s[0] = "/battle/act/boss5.sprite";
            s[1] = "/battle/act/boss5.png";
            break;

        case 33:
            s[0] = "/battle/act/boss0.sprite";
            s[1] = "/battle/act/boss0.png";
            break;

        case 34:
            s[0] = "/battle/act/lx.sprite";
            s[1] = "/battle/act/lx.png";
            break;

        case 35:
            s[0] = "/battle/act/boss6.sprite";
            s[1] = "/battle/act/boss6.png";
            break;

        default:
            break;
        }
        return s;
    }

    /**
     * background picks the image /battle/b_bat/<background>.png. The slot order of battleImages
     * matters, because every draw method reads it by fixed index.
     */
    public final void loadImages(int background) {
        // The three panel pieces passed to ImageLoader.drawPanel().
        uiImages = null;
        uiImages = new Image[3];
        uiImages[0] = ImageLoader.loadImage("/battle/k0.png");
        uiImages[1] = ImageLoader.loadImage("/battle/k1.png");
        uiImages[2] = ImageLoader.loadImage("/battle/k2.png");
        battleImages = null;
        // Slot use in this class: 0 background, 1 and 2 top and bottom bars, 3 target marker, 4
        // and 5 command icons (normal and selected, five columns), 6 small digits, 7 command
        // backdrop, 8 and 9 the row 5 icon, 10 and 11 status-bar frame and three-band bar, 12 icon
        // beside the rage number, 13 hero icons in four columns, 15 damage and heal digits, 16
        // miss image, 17 critical digits, 18 name strip.
        battleImages = new Image[19];
        // The background file name is the decimal number itself; background 3 loads
        // /battle/b_bat/3.png.
        battleImages[0] = ImageLoader.loadImage((new StringBuffer()).append("/battle/b_bat/").append(background).append(".png").toString());
        battleImages[1] = ImageLoader.loadImage("/battle/top_back.png");
        battleImages[2] = ImageLoader.loadImage("/battle/bottom_back.png");
        battleImages[3] = ImageLoader.loadImage("/battle/a_zhishi.png");
        battleImages[4] = ImageLoader.loadImage("/battle/c_zi.png");
        battleImages[5] = ImageLoader.loadImage("/battle/cs_zi.png");
        battleImages[6] = ImageLoader.loadImage("/battle/b_num.png");
        battleImages[7] = ImageLoader.loadImage("/battle/c_back.png");
        battleImages[8] = ImageLoader.loadImage("/battle/zi_mie.png");
        battleImages[9] = ImageLoader.loadImage("/battle/mie_back.png");
        battleImages[10] = ImageLoader.loadImage("/battle/hm_zi.png");
        battleImages[11] = ImageLoader.loadImage("/battle/hm_cao.png");
        battleImages[12] = ImageLoader.loadImage("/battle/z_nu.png");
        battleImages[13] = ImageLoader.loadImage("/battle/xiaotouxiang.png");
        battleImages[14] = ImageLoader.loadImage("/battle/ahm_cao.png");
        battleImages[15] = ImageLoader.loadImage("/battle/h_num.png");
        battleImages[16] = ImageLoader.loadImage("/battle/sanb.png");
        battleImages[17] = ImageLoader.loadImage("/battle/bo_num.png");
        battleImages[18] = ImageLoader.loadImage("/battle/r_name.png");
    }

    /**
     * After this call, paint() works again only once loadImages() has run; until then its catch
     * only prints the null access.
     */
    public final void unloadImages() {
        uiImages = null;
        battleImages = null;
    }

    /**
     * Draws the background, the screen fill, both bars, every unit and effect sorted by depth, and
     * then the overlay for the current phase. The shake and flash timers advance here, so their
     * lengths count painted frames, not updates.
     */
    public final void paint(Graphics g) {
        try {
            ImageLoader.resetClip(g);
            // A shake alternates the background between x 0 and x -5 on each frame and stops after
            // 21 frames.
            if (shaking) {
                shakeTimer++;
                if (shakeTimer % 2 == 0) {
                    g.drawImage(battleImages[0], 0, 0, 0);
                } else {
                    g.drawImage(battleImages[0], -5, 0, 0);
                }
                if (shakeTimer > 20) {
                    shakeTimer = 0;
                    shaking = false;
                }
            } else {
                shakeTimer = 0;
                g.drawImage(battleImages[0], 0, 0, 0);
            }
            // During a flash, frames 1, 2, 4, 5, 7, 8, 10 and 11 get a full-screen fill. Red wins
            // when both colours are set, because its setColor runs second. When the flash ends all
            // three flags drop, which also ends the black backdrop.
            if (flashing) {
                flashTimer++;
                if (flashTimer % 3 != 0) {
                    if (flashBlack) {
                        g.setColor(0);
                    }
                    if (flashRed) {
                        g.setColor(0xff0000);
                    }
                    g.fillRect(0, 0, 240, 320);
                }
                if (flashTimer > 10) {
                    flashTimer = 0;
                    flashing = false;
                    flashBlack = false;
                    flashRed = false;
                }
            } else {
                // With no flash running, a set colour flag fills the whole screen every frame. The
                // fill is drawn before the bars and units, so it acts as a backdrop behind them.
                flashTimer = 0;
                if (flashBlack) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                if (flashRed) {
                    g.setColor(0xff0000);
                    g.fillRect(0, 0, 240, 320);
                }
            }
            g.drawImage(battleImages[1], 0, 0, 0);
            // Anchor 36 is BOTTOM | LEFT, so the lower bar rests on the bottom edge of the screen.
            g.drawImage(battleImages[2], 0, 320, 36);
            // drawUnitLayer() also snaps recoiled units home when their damage number ends, so it
            // must run every frame while numbers are showing.
            drawUnitLayer(g, heroUnits, heroCount, enemyUnits, enemyCount, effects, effectCount);
            if (phase == 0) {
                drawHeroIndicator(g);
            } else if (phase == 1) {
                drawHeroMenu(g);
            } else if (phase == 2) {
                drawEnemyTarget(g);
            } else if (phase == 3) {
                drawSkillMenu(g);
            } else if (phase == 4) {
                drawShopMenu(g);
            } else if (phase == 5) {
                drawItemMenu(g);
            } else if (phase == 9) {
                drawRewards(g);
            } else if (phase == 7) {
                drawUnitBars(g);
            } else if (phase == 8) {
                // During enemy sub-phases 0 and 1 the acting enemy's status is shown. While it
                // moves or casts, only the hero bars are drawn.
                if (subPhase != 0 && subPhase != 1) {
                    drawUnitBars(g);
                } else {
                    drawEnemyStatus(g, activeEnemy);
                }
            } else if (phase == 10) {
                drawMessage(g, "战斗失败");
            } else if (phase == 11) {
                drawMessage(g, "战斗胜利");
            }
        } catch (RuntimeException e) {
            // A runtime error is printed and the rest of this frame's drawing is skipped.
            e.printStackTrace();
        }
    }

    /**
     * Draws marker image 3 with anchor 33 (BOTTOM | HCENTER) at the hero's home x and the top of
     * its sprite, just above its head, and adds the hero's status panel.
     */
    private void drawHeroIndicator(Graphics graphics) {
        ImageLoader.resetClip(graphics);
        graphics.drawImage(battleImages[3], heroPos[activeHero][0], heroPos[activeHero][1] - heroUnits[activeHero].sprite.frameHeight(), 33);
        drawHeroStatus(graphics, activeHero);
    }

    /**
     * Draws the command cross: row 0 in the centre at (120, 160), row 1 to the left, row 2 above,
     * row 3 below and row 4 to the right, matching the key moves in update() phase 1. Each icon is
     * one fifth of image 4 when normal or of image 5 when selected.
     */
    private void drawHeroMenu(Graphics graphics) {
        ImageLoader.resetClip(graphics);
        drawHeroStatus(graphics, activeHero);
        graphics.drawImage(battleImages[7], 120, 160, 3);
        if (menuRow == 0) {
            ImageLoader.drawImageRegion(graphics, battleImages[5], 120, 160, 0, 0, battleImages[5].getWidth() / 5, battleImages[5].getHeight(), 3);
        } else {
            ImageLoader.drawImageRegion(graphics, battleImages[4], 120, 160, 0, 0, battleImages[4].getWidth() / 5, battleImages[4].getHeight(), 3);
        }
        if (menuRow == 1) {
            // The source x is taken from one strip's width but drawn from the other strip, so
            // images 4 and 5 must have the same width. Row 3 takes column 4 and row 4 takes column
            // 3.
            ImageLoader.drawImageRegion(graphics, battleImages[5], 90, 160, battleImages[4].getWidth() / 5, 0, battleImages[5].getWidth() / 5, battleImages[5].getHeight(), 3);
        } else {
            ImageLoader.drawImageRegion(graphics, battleImages[4], 90, 160, battleImages[5].getWidth() / 5, 0, battleImages[4].getWidth() / 5, battleImages[4].getHeight(), 3);
        }
        if (menuRow == 2) {
            ImageLoader.drawImageRegion(graphics, battleImages[5], 120, 130, (battleImages[4].getWidth() / 5) << 1, 0, battleImages[5].getWidth() / 5, battleImages[5].getHeight(), 3);
        } else {
            ImageLoader.drawImageRegion(graphics, battleImages[4], 120, 130, (battleImages[5].getWidth() / 5) << 1, 0, battleImages[4].getWidth() / 5, battleImages[4].getHeight(), 3);
        }
        if (menuRow == 3) {
            ImageLoader.drawImageRegion(graphics, battleImages[5], 120, 190, (battleImages[4].getWidth() / 5) << 2, 0, battleImages[5].getWidth() / 5, battleImages[5].getHeight(), 3);
        } else {
            ImageLoader.drawImageRegion(graphics, battleImages[4], 120, 190, (battleImages[5].getWidth() / 5) << 2, 0, battleImages[4].getWidth() / 5, battleImages[4].getHeight(), 3);
        }
        if (menuRow == 4) {
            ImageLoader.drawImageRegion(graphics, battleImages[5], 150, 160, (battleImages[4].getWidth() / 5) * 3, 0, battleImages[5].getWidth() / 5, battleImages[5].getHeight(), 3);
        } else {
            ImageLoader.drawImageRegion(graphics, battleImages[4], 150, 160, (battleImages[5].getWidth() / 5) * 3, 0, battleImages[4].getWidth() / 5, battleImages[4].getHeight(), 3);
        }
        // Row 5 is a separate image above the cross at (120, 100).
        if (fleeEnabled) {
            if (menuRow == 5) {
                graphics.drawImage(battleImages[9], 120, 100, 3);
            } else {
                graphics.drawImage(battleImages[8], 120, 100, 3);
            }
        }
    }

    /**
     * menuRow 0 is target selection, with a marker over the chosen enemy and its status. menuRow 1
     * is the hero's walk, which shows only the hero bars.
     */
    private void drawEnemyTarget(Graphics graphics) {
        ImageLoader.resetClip(graphics);
        if (menuRow == 0) {
            graphics.drawImage(battleImages[3], enemyPos[targetEnemy][0], enemyPos[targetEnemy][1] - enemyUnits[targetEnemy].sprite.frameHeight(), 33);
            drawEnemyStatus(graphics, targetEnemy);
        } else if (menuRow == 1) {
            drawUnitBars(graphics);
        }
    }

    /**
     * Sets skillCount as a side effect. Input in phase 3 relies on that value, so this method must
     * paint at least once before the list is navigated.
     */
    private void drawSkillMenu(Graphics graphics) {
        ImageLoader.resetClip(graphics);
        switch (menuMode) {
        case 0:
            graphics.setColor(0xdddED9);
            graphics.drawString("\u4F7F\u7528\u6280\u80FD", 30, 8, 20);
            ImageLoader.resetClip(graphics);
            ImageLoader.drawPanel(graphics, uiImages, 0xc5c2b1, 20, 100, 200, 125);
            skillCount = player.skillList[heroIds[activeHero]].length;
            // An empty skill list leaves the panel blank.
            if (skillCount == 0) {
                return;
            }
            // Up to three skills are listed without scrolling; longer lists show a window of three
            // starting at scrollOffset. The highlight bar for row r starts at y 107 + 30r, the
            // selected skill's detail sits on the dark strip at y 200, and its description at y
            // 290.
            if (skillCount <= 3) {
                for (int i = 0; i < skillCount; i++) {
                    graphics.setColor(0x292621);
                    graphics.drawString(player.skillList[heroIds[activeHero]][i].name, 120, 110 + i * 30, 17);
                }

                graphics.setColor(0x7f735b);
                graphics.fillRect(25, (110 + 30 * menuRow) - 3, 190, 25);
                graphics.setColor(0xddded9);
                graphics.drawString(player.skillList[heroIds[activeHero]][menuRow + scrollOffset].name, 120, 110 + 30 * menuRow, 17);
                graphics.setColor(0x40413b);
                graphics.fillRect(25, 197, 190, 25);
                graphics.setColor(0xddded9);
                graphics.drawString(player.skillList[heroIds[activeHero]][menuRow + scrollOffset].detail, 120, 200, 17);
                graphics.drawString(player.skillList[heroIds[activeHero]][menuRow + scrollOffset].description, 120, 290, 17);
            } else {
                for (int j = 0; j < 3; j++) {
                    graphics.setColor(0x292621);
                    graphics.drawString(player.skillList[heroIds[activeHero]][j + scrollOffset].name, 120, 110 + j * 30, 17);
                }

                graphics.setColor(0x7f735b);
                graphics.fillRect(25, (110 + 30 * menuRow) - 3, 190, 25);
                graphics.setColor(0xddded9);
                graphics.drawString(player.skillList[heroIds[activeHero]][menuRow + scrollOffset].name, 120, 110 + 30 * menuRow, 17);
                graphics.setColor(0x40413b);
                graphics.fillRect(25, 197, 190, 25);
                graphics.setColor(0xddded9);
                graphics.drawString(player.skillList[heroIds[activeHero]][menuRow + scrollOffset].detail, 120, 200, 17);
                graphics.drawString(player.skillList[heroIds[activeHero]][menuRow + scrollOffset].description, 120, 290, 17);
                return;
            }
            break;

        // Mode 1 marks every enemy target while they are being chosen (actionStage 0) and always
        // shows the first target's status.
        case 1:
            if (actionStage == 0) {
                for (int k = 0; k < targetCount; k++) {
                    graphics.drawImage(battleImages[3], enemyPos[targets[k]][0], enemyPos[targets[k]][1] - enemyUnits[targets[k]].sprite.frameHeight(), 33);
                }

            }
            drawEnemyStatus(graphics, targets[0]);
            break;

        // Mode 2 marks each chosen hero while targets are chosen.
        case 2:
            if (actionStage == 0) {
                for (int l = 0; l < targetCount; l++) {
                    graphics.drawImage(battleImages[3], heroPos[targets[l]][0], heroPos[targets[l]][1] - heroUnits[targets[l]].sprite.frameHeight(), 33);
                }

            }
            drawUnitBars(graphics);
            break;

        // update() sets mode 3 when a skill paid in MP is picked with too little MP, and mode 4
        // when a rage skill is picked with too little rage.
        case 3:
            ImageLoader.resetClip(graphics);
            ImageLoader.drawPanel(graphics, uiImages, 0x7f735b, 20, 145, 200, 35);
            graphics.setColor(0xddded9);
            graphics.drawString("\u771F\u6C14\u4E0D\u8DB3", 120, 150, 17);
            break;

        case 4:
            ImageLoader.resetClip(graphics);
            ImageLoader.drawPanel(graphics, uiImages, 0x7f735b, 20, 145, 200, 35);
            graphics.setColor(0xddded9);
            graphics.drawString("\u6012\u6C14\u4E0D\u8DB3", 120, 150, 17);
            break;
        }
    }

    /**
     * Runs one step per frame of an enemy skill from enemies[activeEnemy].skillIds[slot]. Stage 0
     * picks targets and spawns the cast effect, 1 waits for it, 2 applies damage and status, 3
     * holds for a few frames and updates poses, and 4 hands control back to enemy sub-phase 0.
     */
    private void runEnemySkill(int slot) {
        switch (actionStage) {
        case 0: {
            // SkillData is rebuilt from the skill id at rank 0 in every stage. Only targets and
            // targetCount carry over between frames.
            SkillData skill = new SkillData(enemies[activeEnemy].skillIds[slot], 0);
            targetCount = skill.targetCount;
            // An enemy skill never names more targets than there are heroes.
            if (targetCount > heroCount) {
                targetCount = heroCount;
            }
            // Only target mode 0 chooses heroes here. Each pick starts at a random hero, moves on
            // to the next ready one, and steps forward again when it equals an earlier pick. With
            // three heroes and two picks that both roll 1, the second pick becomes 2 if hero 2 is
            // ready.
            if (skill.targetMode == 0) {
                targets = null;
                targets = new int[targetCount];
                for (int i = 0; i < targets.length; i++) {
                    targets[i] = ImageLoader.random(0, heroCount - 1);
                    targets[i] = nextAlive(heroAlive, targets[i], heroCount);
                    for (int j = 0; j < i; j++) {
                        if (targets[i] == targets[j]) {
                            targets[i]++;
                            targets[i] = nextAlive(heroAlive, targets[i], heroCount);
                        }
                    }

                }

                // A cast effect of kind 3 plays over each target, and stage 1 waits for it to
                // finish.
                for (int i = 0; i < targets.length; i++) {
                    spawnEffect(targets[i], 3, skill.effectId, heroUnits[targets[i]].x, heroUnits[targets[i]].y, false);
                }

                // A skill that hits several heroes darkens the screen until its effect ends; stage
                // 1 then starts a flash.
                if (targetCount > 1) {
                    flashBlack = true;
                }
            }
            actionStage = 1;
            break;
        }

        case 1: {
            SkillData skill = new SkillData(enemies[activeEnemy].skillIds[slot], 0);
            // isEffectDone() also deactivates the finished effects, so the check fires only once.
            if (isEffectDone(skill.effectId)) {
                actionStage = 2;
                if (targetCount > 1) {
                    flashing = true;
                }
            }
            break;
        }

        case 2: {
            SkillData skill = new SkillData(enemies[activeEnemy].skillIds[slot], 0);
            for (int j = 0; j < targetCount; j++) {
                // A hit effect plays and the hero recoils 5 pixels to the right. Stage 3 moves the
                // hero back after three frames.
                spawnEffect(targets[j], 5, 2, heroUnits[targets[j]].x, heroUnits[targets[j]].y + 1, true);
                heroUnits[targets[j]].x = heroPos[targets[j]][0] + 5;
                heroUnits[targets[j]].showDamage = true;
                // Unlike a plain attack, the dodge argument is 0 here; only the enemy's crit is
                // rolled in.
                hitKind = rollHitKind(0, enemies[activeEnemy].crit);
                int attack = enemies[activeEnemy].attack;
                int defense;
                // Status type 4 ignores effectValue percent of the defence. Defence 40 with
                // effectValue 25 leaves 40 * 75 / 100 = 30.
                if (skill.statusType == 4) {
                    defense = ((player.computeDefense(heroIds[targets[j]]) + heroUnits[targets[j]].defBonus) * (100 - skill.effectValue)) / 100;
                } else {
                    defense = player.computeDefense(heroIds[targets[j]]) + heroUnits[targets[j]].defBonus;
                }
                // Damage is attack * (100 + atkBonus) / 100 * power / 100, minus defence, floored
                // at 0. Attack 50 with no bonus and power 150 gives 75, and against defence 30 the
                // hit is 45.
                heroUnits[targets[j]].damageValue = subtractFloor(((attack * (100 + enemyUnits[activeEnemy].atkBonus) * skill.power) / 100) / 100, defense);
                // Resist values are out of 1000, so 150 means a 15% chance to shrug a status off.
                // A landed status first clears the others, so a unit carries one at a time. Type 1
                // sets critBonusTimer, which removes the unit from the ready list; type 2 sets
                // bleed; type 3 sets skipTimer, which makes the unit act confused.
                if (skill.statusType == 1) {
                    if (!ImageLoader.chance(player.computeResist(heroIds[targets[j]], 0), 1000)) {
                        resetHeroStatus(targets[j]);
                        heroUnits[targets[j]].critBonusTimer = skill.effectValue;
                        spawnEffect(targets[j], 4, 4, heroUnits[targets[j]].x, heroUnits[targets[j]].y + 1, true);
                    }
                } else if (skill.statusType == 2) {
                    if (!ImageLoader.chance(player.computeResist(heroIds[targets[j]], 1), 1000)) {
                        resetHeroStatus(targets[j]);
                        heroUnits[targets[j]].bleedTimer = skill.effectValue;
                        // Bleed per round is 30% of this hit, taken before the miss and critical
                        // adjustments below; a hit of 45 gives 13.
                        heroUnits[targets[j]].bleedDamage = (heroUnits[targets[j]].damageValue * 30) / 100;
                        spawnEffect(targets[j], 4, 5, heroUnits[targets[j]].x, heroUnits[targets[j]].y + 1, true);
                    }
                } else if (skill.statusType == 3 && !ImageLoader.chance(player.computeResist(heroIds[targets[j]], 2), 1000)) {
                    resetHeroStatus(targets[j]);
                    heroUnits[targets[j]].skipTimer = skill.effectValue;
                    spawnEffect(targets[j], 4, 6, heroUnits[targets[j]].x, heroUnits[targets[j]].y + 1, true);
                }
                // A miss zeroes the hit and a critical doubles it.
                if (hitKind == 1) {
                    heroUnits[targets[j]].damageValue = 0;
                } else if (hitKind == 2) {
                    heroUnits[targets[j]].damageValue += heroUnits[targets[j]].damageValue;
                }
                player.setHp(heroIds[targets[j]], subtractFloor(player.getHp(heroIds[targets[j]]), heroUnits[targets[j]].damageValue));
                // Each target gains 10 rage when struck, capped at 100, even on a miss.
                player.setRage(heroIds[targets[j]], addCapped(player.getRage(heroIds[targets[j]]), 10, 100));
            }

            actionStage = 3;
            break;
        }

        // Waits until frameCounter passes 2, which takes three frames, then returns the heroes
        // home and sets their poses from HP.
        case 3:
            frameCounter++;
            if (frameCounter > 2) {
                for (int j = 0; j < targetCount; j++) {
                    heroUnits[targets[j]].x = heroPos[targets[j]][0];
                }

                for (int j = 0; j < targetCount; j++) {
                    if (player.getHp(heroIds[targets[j]]) <= 0) {
                        heroUnits[targets[j]].setAnimation(5);
                        heroAlive[targets[j]] = false;
                    } else if (player.getHp(heroIds[targets[j]]) <= (player.computeMaxHp(heroIds[targets[j]]) * 3) / 10) {
                        heroUnits[targets[j]].setAnimation(4);
                    }
                }

                frameCounter = 0;
                // This enemy has now acted for the round.
                enemyAlive[activeEnemy] = false;
                actionStage = 4;
            }
            break;

        // Returns to sub-phase 0, which picks the next enemy or closes the enemy turn.
        case 4:
            subPhase = 0;
            menuMode = 0;
            actionStage = 0;
            break;

        default:
            return;
        }
    }

    /**
     * Runs the enemy half of a round, one step per frame driven by subPhase. Each enemy acts at
     * most once, in index order, and the round then closes and control returns to the heroes.
     */
    private void updateEnemyTurn() {
        switch (subPhase) {
        case 0: {
            boolean found = false;
            // The first enemy still flagged in enemyAlive and without critBonusTimer acts. A held
            // enemy keeps its flag but is passed over on every pass until the next rebuild.
            for (int i = 0; i < enemyAlive.length; i++) {
                if (!enemyAlive[i] || enemyUnits[i].critBonusTimer > 0) {
                    continue;
                }
                found = true;
                activeEnemy = i;
                break;
            }

            // No enemy is left to act, so the round closes. Enemy timers tick and both readiness
            // arrays are rebuilt; heroes with HP but with critBonusTimer set stay not ready.
            if (!found) {
                heroTurn = true;
                menuRow = 0;
                tickEnemyStatus();
                refreshHeroAlive();
                refreshEnemyAlive();
                boolean allDead = true;
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].hp > 0) {
                        allDead = false;
                        break;
                    }
                }

                // If every enemy is down, for example from bleeding, advanceTurn() sees it and
                // moves to phase 11. advanceTurn(0) applies hero 0's bleed first.
                if (allDead) {
                    menuRow = 0;
                    moveStep = 0;
                    confusedStep = 0;
                    advanceTurn(0);
                    menuMode = 0;
                    actionStage = 0;
                    return;
                }
                boolean anyReady = false;
                for (int i = 0; i < heroAlive.length; i++) {
                    if (heroAlive[i]) {
                        anyReady = true;
                        break;
                    }
                }

                // Phase 12 first runs any confused heroes and then hands control to phase 0.
                if (anyReady) {
                    activeHero = 0;
                    activeHero = nextAlive(heroAlive, 0, heroCount);
                    confusedStep = 0;
                    phase = 12;
                } else {
                    // Every hero is down or held, so advanceTurn(0) finds no ready hero, ticks the
                    // hero timers and starts the next enemy turn at once.
                    menuRow = 0;
                    moveStep = 0;
                    confusedStep = 0;
                    advanceTurn(0);
                    menuMode = 0;
                    actionStage = 0;
                }
                return;
            }
            // Each enemy waits 11 frames before it acts. A bleeding enemy takes its bleed damage
            // first; if that kills it, it loses its action and sub-phase 0 picks the next enemy.
            frameCounter++;
            if (frameCounter > 10) {
                frameCounter = 0;
                if (enemyUnits[activeEnemy].bleedTimer > 0) {
                    enemyUnits[activeEnemy].showDamage = true;
                    enemyUnits[activeEnemy].damageTimer = 0;
                    hitKind = 0;
                    enemyUnits[activeEnemy].damageValue = enemyUnits[activeEnemy].bleedDamage;
                    enemies[activeEnemy].hp = subtractFloor(enemies[activeEnemy].hp, enemyUnits[activeEnemy].bleedDamage);
                    if (enemies[activeEnemy].hp <= 0) {
                        resetEnemyStatus(activeEnemy);
                        spawnEffect(activeEnemy, 2, 0, enemyUnits[activeEnemy].x, enemyUnits[activeEnemy].y, false);
                        enemyUnits[activeEnemy].active = false;
                        enemyAlive[activeEnemy] = false;
                        return;
                    }
                    subPhase = 1;
                    return;
                }
                subPhase = 1;
                return;
            }
            break;
        }

        // Only a roll of 0 from random(0, 5) sends a confused enemy at a hero; any other roll
        // picks a random enemy other than itself. A pick that fails leaves subPhase at 1, so the
        // roll is retried on the next frame.
        case 1: {
            if (enemyUnits[activeEnemy].skipTimer > 0) {
                // a confused enemy may hit a hero or another enemy
                int roll = ImageLoader.random(0, 5);
                if (roll == 0) {
                    targetHero = ImageLoader.random(0, heroCount - 1);
                    if (heroAlive[targetHero]) {
                        subPhase = 2;
                        return;
                    }
                    break;
                }
                targetHero = ImageLoader.random(0, enemyCount - 1);
                if (enemies[targetHero].hp > 0 && targetHero != activeEnemy) {
                    subPhase = 3;
                }
                // With only one visible enemy there is no other enemy to hit, so the confused
                // enemy gives up its action.
                int visible = 0;
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (enemyUnits[i].active) {
                        visible++;
                    }
                }

                if (visible == 1) {
                    enemyAlive[activeEnemy] = false;
                    subPhase = 0;
                    return;
                }
                break;
            }
            // On the normal path, a roll of 0 uses a skill when slot 0 holds one, picking at
            // random between slots 0 and 1 when both do. Otherwise the enemy attacks a random hero
            // and retries on the next frame if that hero is not flagged.
            int roll = ImageLoader.random(0, 5);
            if (roll == 0) {
                if (enemies[activeEnemy].skillIds[0] >= 0) {
                    if (enemies[activeEnemy].skillIds[1] >= 0) {
                        int pick = ImageLoader.random(0, 1);
                        if (pick == 0) {
                            subPhase = 4;
                            return;
                        }
                        subPhase = 5;
                        return;
                    }
                    subPhase = 4;
                    return;
                }
                targetHero = ImageLoader.random(0, heroCount - 1);
                if (heroAlive[targetHero]) {
                    subPhase = 2;
                    return;
                }
                break;
            }
            targetHero = ImageLoader.random(0, heroCount - 1);
            if (heroAlive[targetHero]) {
                subPhase = 2;
                return;
            }
            break;
        }

        // Sub-phase 2 walks the enemy to the hero in about five frames. Enemy at (60, 159) and
        // hero at (180, 160): stepX = (180 - 80) / 5 = 20, so x runs 60, 80 ... 160, where x + 20
        // reaches the hero. stepY is 0, which already counts as arrived.
        case 2: {
            boolean reachedX = false;
            boolean reachedY = false;
            int stepX = (heroPos[targetHero][0] - (enemyPos[activeEnemy][0] + 20)) / 5;
            int stepY = Math.abs(heroPos[targetHero][1] - (enemyPos[activeEnemy][1] + 1)) / 5;
            if (enemyUnits[activeEnemy].x + 20 < heroUnits[targetHero].x) {
                enemyUnits[activeEnemy].x += stepX;
            } else {
                reachedX = true;
            }
            if (enemyUnits[activeEnemy].y + 1 > heroUnits[targetHero].y + stepY) {
                enemyUnits[activeEnemy].y -= stepY;
            } else if (enemyUnits[activeEnemy].y + 1 < heroUnits[targetHero].y - stepY) {
                enemyUnits[activeEnemy].y += stepY;
            } else {
                reachedY = true;
            }
            // After arriving the enemy waits six more frames (frameCounter past 5) and then
            // strikes once.
            if (reachedX && reachedY) {
                frameCounter++;
                if (frameCounter > 5) {
                    spawnEffect(targetHero, 5, 2, heroUnits[targetHero].x, heroUnits[targetHero].y, true);
                    // The struck hero gains 10 rage before the damage is worked out.
                    player.setRage(heroIds[targetHero], addCapped(player.getRage(heroIds[targetHero]), 10, 100));
                    heroUnits[targetHero].x = heroPos[targetHero][0] + 5;
                    heroUnits[targetHero].showDamage = true;
                    // A plain attack deals the enemy's attack minus the hero's defence and guard
                    // bonus, floored at 0. The hero's dodge and the enemy's crit are then rolled.
                    heroUnits[targetHero].damageValue = subtractFloor(enemies[activeEnemy].attack, player.computeDefense(heroIds[targetHero]) + heroUnits[targetHero].defBonus);
                    hitKind = rollHitKind(player.computeDodge(heroIds[targetHero]), enemies[activeEnemy].crit);
                    if (hitKind == 1) {
                        heroUnits[targetHero].damageValue = 0;
                    } else if (hitKind == 2) {
                        heroUnits[targetHero].damageValue += heroUnits[targetHero].damageValue;
                    }
                    player.setHp(heroIds[targetHero], subtractFloor(player.getHp(heroIds[targetHero]), heroUnits[targetHero].damageValue));
                    if (player.getHp(heroIds[targetHero]) <= 0) {
                        heroUnits[targetHero].setAnimation(5);
                        heroAlive[targetHero] = false;
                    } else if ((player.getHp(heroIds[targetHero]) * 10) / 3 <= player.computeMaxHp(heroIds[targetHero])) {
                        // hp * 10 / 3 <= maxHp is the low-HP test written the other way round: 30
                        // HP of 100 gives 100 <= 100, so pose 4.
                        heroUnits[targetHero].setAnimation(4);
                    }
                    // The enemy snaps home and is marked as done. The hero's recoil is undone by
                    // drawUnitLayer() when its damage number ends.
                    subPhase = 0;
                    enemyUnits[activeEnemy].x = enemyPos[activeEnemy][0];
                    enemyUnits[activeEnemy].y = enemyPos[activeEnemy][1];
                    enemyAlive[activeEnemy] = false;
                    frameCounter = 0;
                    return;
                }
            }
            break;
        }

        // Sub-phase 3 is a confused enemy attacking another enemy, with targetHero holding that
        // enemy's index. It closes in the same way, deals its attack minus the target's defence
        // using the target's dodge, and removes the target when its HP reaches 0.
        case 3: {
            boolean reachedX = false;
            boolean reachedY = false;
            int stepX = (enemyPos[targetHero][0] - (enemyPos[activeEnemy][0] + 20)) / 5;
            int stepY = Math.abs(enemyPos[targetHero][1] - enemyPos[activeEnemy][1]) / 5;
            if (enemyUnits[activeEnemy].x + 20 < enemyUnits[targetHero].x) {
                enemyUnits[activeEnemy].x += stepX;
            } else {
                reachedX = true;
            }
            if (enemyUnits[activeEnemy].y > enemyUnits[targetHero].y + stepY) {
                enemyUnits[activeEnemy].y -= stepY;
            } else if (enemyUnits[activeEnemy].y < enemyUnits[targetHero].y - stepY) {
                enemyUnits[activeEnemy].y += stepY;
            } else {
                reachedY = true;
            }
            if (reachedX && reachedY) {
                frameCounter++;
                if (frameCounter > 5) {
                    spawnEffect(targetHero, 5, 2, enemyUnits[targetHero].x, enemyUnits[targetHero].y, false);
                    enemyUnits[targetHero].x = enemyPos[targetHero][0] + 5;
                    enemyUnits[targetHero].showDamage = true;
                    enemyUnits[targetHero].damageValue = subtractFloor(enemies[activeEnemy].attack, enemies[targetHero].defense);
                    hitKind = rollHitKind(enemies[targetHero].dodge, enemies[activeEnemy].crit);
                    if (hitKind == 1) {
                        enemyUnits[targetHero].damageValue = 0;
                    } else if (hitKind == 2) {
                        enemyUnits[targetHero].damageValue += enemyUnits[targetHero].damageValue;
                    }
                    enemies[targetHero].hp = subtractFloor(enemies[targetHero].hp, enemyUnits[targetHero].damageValue);
                    if (enemies[targetHero].hp <= 0) {
                        resetEnemyStatus(targetHero);
                        spawnEffect(targetHero, 2, 0, enemyUnits[targetHero].x, enemyUnits[targetHero].y, false);
                        enemyUnits[targetHero].active = false;
                        enemyAlive[targetHero] = false;
                    }
                    subPhase = 0;
                    enemyUnits[activeEnemy].x = enemyPos[activeEnemy][0];
                    enemyUnits[activeEnemy].y = enemyPos[activeEnemy][1];
                    enemyAlive[activeEnemy] = false;
                    frameCounter = 0;
                    return;
                }
            }
            break;
        }

        // The skill slot is run frame by frame until runEnemySkill() sets subPhase back to 0.
        case 4:
            runEnemySkill(0);
            return;

        case 5:
            runEnemySkill(1);
            break;

        default:
            return;
        }
    }

    /**
     * Works out gold, item drops, experience and level-ups once after victory, pays them into the
     * party, and opens the reward screen at phase 9, row 0.
     */
    private void generateRewards() {
        rewardGold = 0;
        rewardItems = null;
        rewardItems = new int[10][2];
        rewardItemCount = 0;
        for (int i = 0; i < rewardItems.length; i++) {
            // -1 marks an empty drop row.
            rewardItems[i][0] = -1;
            rewardItems[i][1] = -1;
        }

        for (int j = 0; j < enemies.length; j++) {
            rewardGold += enemies[j].goldReward;
        }

        // The party's money; shop purchases take from the same field.
        player.money += rewardGold;
        // Each enemy has a 20-in-100 chance to drop one item from the table for its level band. A
        // level 45 enemy gives 45 / 30 = 1, so it picks from row 1.
        for (int k = 0; k < enemies.length; k++) {
            if (!ImageLoader.chance(20, 100)) {
                continue;
            }
            int band;
            int pick;
            if (enemies[k].level / 30 == 0) {
                band = 0;
                pick = ImageLoader.random(0, DROP_ITEM_IDS[0].length - 1);
            } else if (enemies[k].level / 30 == 1) {
                band = 1;
                pick = ImageLoader.random(0, DROP_ITEM_IDS[1].length - 1);
            } else {
                band = 2;
                pick = ImageLoader.random(0, DROP_ITEM_IDS[2].length - 1);
            }
            // A repeat of an item already dropped raises that row's count instead of adding a row,
            // so rewardItemCount never exceeds the number of enemies.
            boolean isNew = true;
            for (int i = 0; i < rewardItemCount; i++) {
                if (rewardItems[i][0] != DROP_ITEM_IDS[band][pick]) {
                    continue;
                }
                rewardItems[i][1]++;
                isNew = false;
                break;
            }

            if (isNew) {
                rewardItems[rewardItemCount][0] = DROP_ITEM_IDS[band][pick];
                rewardItems[rewardItemCount][1] = 1;
                rewardItemCount++;
            }
        }

        if (rewardItemCount > 0) {
            for (int i = 0; i < rewardItems.length; i++) {
                // At story step 27 on map 17, a 50-in-61 chance replaces the first drop with item
                // 17, quantity 1.
                if (i == 0 && ImageLoader.random(0, 60) > 10) {
                    if (GameCanvas.sceneId == 27 && game.mapId == 17) {
                        rewardItems[0][0] = 17;
                        rewardItems[0][1] = 1;
                    }
                }
                player.inventory.addItem(rewardItems[i][0], rewardItems[i][1]);
            }

        }
        // levelSnapshot keeps the pre-battle level. The reward screen shows it as the old level,
        // and the level-up check below compares against it.
        for (int i = 0; i < heroUnits.length; i++) {
            heroUnits[i].levelSnapshot = player.getLevel(heroIds[i]);
            // Only heroes with HP left earn experience.
            if (player.getHp(heroIds[i]) > 0) {
                heroUnits[i].gainedExp = 0;
                for (int j = 0; j < enemies.length; j++) {
                    // For each enemy at or above the hero's level, the hero earns the base plus
                    // 10% of the base per level of difference; 1 to 7 levels below earns 10% of
                    // the base, and more than 7 below earns 5%. With expBase 50 and hero level 10,
                    // level 12 gives 10 + 50 = 60, level 8 gives 5, and level 2 gives 2.
                    if (enemies[j].level >= player.getLevel(heroIds[i])) {
                        heroUnits[i].gainedExp += ((enemies[j].level - player.getLevel(heroIds[i])) * 10 * enemies[j].expBase) / 100 + enemies[j].expBase;
                        continue;
                    }
                    if (player.getLevel(heroIds[i]) - enemies[j].level > 7) {
                        heroUnits[i].gainedExp += (5 * enemies[j].expBase) / 100;
                    } else if (player.getLevel(heroIds[i]) - enemies[j].level <= 7 && player.getLevel(heroIds[i]) > enemies[j].level) {
                        heroUnits[i].gainedExp += (10 * enemies[j].expBase) / 100;
                    }
                }

                // The total is divided by heroCount, fallen heroes included; 60 experience with
                // three heroes gives each survivor 20.
                heroUnits[i].gainedExp = heroUnits[i].gainedExp / heroCount;
                heroUnits[i].pendingExp = heroUnits[i].gainedExp;
                // addExp() consumes pendingExp and may raise several levels at once.
                addExp(i);
            }
        }

        upgradeCount = 0;
        // At most three level-up entries, one per hero, each holding the hero index and the two
        // values from updateSkillRanks().
        upgrades = new int[3][3];
        // A level-up row is added only for a hero whose level changed, and updateSkillRanks() is
        // called once for each such hero.
        for (int i = 0; i < heroUnits.length; i++) {
            if (heroUnits[i].levelSnapshot != player.getLevel(heroIds[i])) {
                upgrades[upgradeCount][0] = i;
                int levelInfo[] = player.updateSkillRanks(heroIds[i]);
                upgrades[upgradeCount][1] = levelInfo[0];
                upgrades[upgradeCount][2] = levelInfo[1];
                upgradeCount++;
            }
        }

        menuRow = 0;
        phase = 9;
    }

    /**
     * Runs the per-frame logic: animates every actor, moves status markers with their owners,
     * checks for a party wipe, and then runs the handler for the current phase. Each handled key
     * calls GameCanvas.clearKeyFlags().
     */
    public final void update() {
        try {
            for (int i = 0; i < heroCount; i++) {
                heroUnits[i].update();
            }

            for (int j = 0; j < enemyCount; j++) {
                enemyUnits[j].update();
            }

            if (effects != null) {
                for (int k = 0; k < effectCount; k++) {
                    // Status markers (effect kind 4) follow their owner's current position on the
                    // side given by heroSide.
                    if (effects[k].active) {
                        if (effects[k].kind == 4 && effects[k].heroSide) {
                            effects[k].x = heroUnits[effects[k].ownerIndex].x;
                            effects[k].y = heroUnits[effects[k].ownerIndex].y;
                        } else if (effects[k].kind == 4 && !effects[k].heroSide) {
                            effects[k].x = enemyUnits[effects[k].ownerIndex].x;
                            effects[k].y = enemyUnits[effects[k].ownerIndex].y;
                        }
                    }
                    effects[k].update();
                }

            }
            // The wipe check runs on every update, before the phase handler, whatever the phase.
            boolean anyAlive = false;
            for (int i = 0; i < heroUnits.length; i++) {
                if (player.getHp(heroIds[i]) > 0) {
                    anyAlive = true;
                }
            }

            if (!anyAlive) {
                // When GameCanvas.extraUnlocked is set, a wipe instead fully restores every member
                // of game.game.partyMembers (HP, MP, rage 100), clears hero statuses and hero-side
                // effects, starts a fresh hero round at phase 12, and clears the flag.
                if (GameCanvas.extraUnlocked) {
                    for (int l = 0; l < game.game.partyMembers.length; l++) {
                        game.game.setHp(game.game.partyMembers[l], game.game.computeMaxHp(game.game.partyMembers[l]));
                        game.game.setMp(game.game.partyMembers[l], game.game.computeMaxMp(game.game.partyMembers[l]));
                        game.game.setRage(game.game.partyMembers[l], 100);
                    }

                    for (int i = 0; i < heroCount; i++) {
                        heroUnits[i].setAnimation(0);
                        resetHeroStatus(i);
                    }

                    for (int i = 0; i < effectCount; i++) {
                        if (effects[i].heroSide) {
                            effects[i].active = false;
                        }
                    }

                    heroTurn = true;
                    menuRow = 0;
                    // Enemy timers tick as at the end of a round, and every hero is made ready.
                    tickEnemyStatus();
                    refreshEnemyAlive();
                    for (int i = 0; i < heroAlive.length; i++) {
                        heroAlive[i] = true;
                    }

                    activeHero = 0;
                    activeHero = nextAlive(heroAlive, 0, heroCount);
                    confusedStep = 0;
                    phase = 12;
                    GameCanvas.extraUnlocked = false;
                    activeHero = 0;
                    activeHero = nextAlive(heroAlive, 0, heroCount);
                    confusedStep = 0;
                    phase = 12;
                    GameCanvas.extraUnlocked = false;
                } else {
                    // Without the flag, control passes to the canvas with currentIndex 11 and
                    // command 50.
                    GameCanvas.currentIndex = 11;
                    game.handleCommand(50);
                }
            }
            // debugShow jumps straight to the phase 7 sequence.
            if (GameCanvas.debugShow) {
                phase = 7;
                menuRow = 0;
                GameCanvas.debugShow = false;
            }
            switch (phase) {
            // Phase 0: up and down cycle through ready heroes with wrap-around, and action opens
            // that hero's command menu.
            case 0:
                if (GameCanvas.upHeld) {
                    GameCanvas.clearKeyFlags();
                    activeHero--;
                    activeHero = prevAlive(heroAlive, activeHero, heroCount);
                }
                if (GameCanvas.downHeld) {
                    GameCanvas.clearKeyFlags();
                    activeHero++;
                    activeHero = nextAlive(heroAlive, activeHero, heroCount);
                }
                if (GameCanvas.actionPressed) {
                    GameCanvas.clearKeyFlags();
                    phase = 1;
                    menuRow = 0;
                }
                return;

            case 1:
                // Back returns to hero choice from the first ready hero. It is checked before the
                // row handlers, which still run in the same frame.
                if (GameCanvas.backPressed) {
                    GameCanvas.clearKeyFlags();
                    activeHero = 0;
                    activeHero = nextAlive(heroAlive, activeHero, heroCount);
                    phase = 0;
                }
                // In the command cross each row maps the four directions to fixed neighbours; from
                // row 0, up goes to 2, down to 3, left to 1 and right to 4. Row 5 can be reached
                // only from row 2 (up) and row 3 (down), and only when fleeEnabled is set.
                if (menuRow == 0) {
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 2;
                    }
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 3;
                    }
                    if (GameCanvas.leftHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 1;
                    }
                    if (GameCanvas.rightHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 4;
                    }
                    // Attack opens target choice on the first ready enemy.
                    if (GameCanvas.actionPressed) {
                        GameCanvas.clearKeyFlags();
                        phase = 2;
                        menuRow = 0;
                        targetEnemy = 0;
                        targetEnemy = nextAlive(enemyAlive, targetEnemy, enemyCount);
                        return;
                    }
                } else if (menuRow == 1) {
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 2;
                    }
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 3;
                    }
                    if (GameCanvas.leftHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 4;
                    }
                    if (GameCanvas.rightHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 0;
                    }
                    // Skills opens the list at its top.
                    if (GameCanvas.actionPressed) {
                        GameCanvas.clearKeyFlags();
                        phase = 3;
                        menuRow = 0;
                        menuMode = 0;
                        scrollOffset = 0;
                        return;
                    }
                } else if (menuRow == 2) {
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeyFlags();
                        if (fleeEnabled) {
                            menuRow = 5;
                        }
                    }
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 0;
                    }
                    if (GameCanvas.leftHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 1;
                    }
                    if (GameCanvas.rightHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 4;
                    }
                    // Shop builds Shop(6) and opens its list at the top.
                    if (GameCanvas.actionPressed) {
                        GameCanvas.clearKeyFlags();
                        shop = new Shop(6);
                        phase = 4;
                        menuRow = 0;
                        scrollOffset = 0;
                        menuMode = 0;
                        return;
                    }
                } else if (menuRow == 3) {
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 0;
                    }
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeyFlags();
                        if (fleeEnabled) {
                            menuRow = 5;
                        }
                    }
                    if (GameCanvas.leftHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 1;
                    }
                    if (GameCanvas.rightHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 4;
                    }
                    if (GameCanvas.actionPressed) {
                        GameCanvas.clearKeyFlags();
                        phase = 5;
                        menuRow = 0;
                        menuMode = 0;
                        scrollOffset = 0;
                        return;
                    }
                } else if (menuRow == 4) {
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 2;
                    }
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 3;
                    }
                    if (GameCanvas.leftHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 0;
                    }
                    if (GameCanvas.rightHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 1;
                    }
                    // Guard ends the hero's action at once.
                    if (GameCanvas.actionPressed) {
                        GameCanvas.clearKeyFlags();
                        guardAction();
                        return;
                    }
                } else if (menuRow == 5) {
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 3;
                    }
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 2;
                    }
                    if (GameCanvas.leftHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 1;
                    }
                    if (GameCanvas.rightHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 4;
                    }
                    // Row 5 hands control to the canvas with currentIndex 10 and command 50,
                    // unless debugShow is set, in which case it starts phase 7.
                    if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                        GameCanvas.clearKeyFlags();
                        if (GameCanvas.debugShow) {
                            phase = 7;
                            menuRow = 0;
                            GameCanvas.debugShow = false;
                            return;
                        }
                        if (!GameCanvas.debugShow) {
                            GameCanvas.currentIndex = 10;
                            game.handleCommand(50);
                        }
                    }
                }
                return;

            case 2:
                // Phase 2: while menuRow is 0, up and down move between ready enemies and action
                // starts the walk in pose 1. At menuRow 1, meleeHeroMove() runs every frame until
                // it ends the turn.
                if (menuRow == 0) {
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeyFlags();
                        targetEnemy--;
                        targetEnemy = prevAlive(enemyAlive, targetEnemy, enemyCount);
                    }
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeyFlags();
                        targetEnemy++;
                        targetEnemy = nextAlive(enemyAlive, targetEnemy, enemyCount);
                    }
                    if (GameCanvas.actionPressed) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 1;
                        moveStep = 0;
                        heroUnits[activeHero].setAnimation(1);
                    }
                    if (GameCanvas.backPressed) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 0;
                        moveStep = 0;
                        phase = 1;
                        return;
                    }
                } else if (menuRow == 1) {
                    meleeHeroMove(activeHero, targetEnemy);
                }
                return;

            case 3:
                // Phase 3 sub-modes: 0 skill list, 1 enemy targets, 2 hero targets, 3 and 4 cost
                // messages.
                switch (menuMode) {
                case 0:
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow--;
                        if (menuRow < 0) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                            menuRow = 0;
                        }
                    }
                    // Scrolling keeps the cursor inside three visible rows. With 5 skills, the
                    // cursor moves over rows 0 to 2; each further down press then raises
                    // scrollOffset while menuRow + scrollOffset < 5, stopping at offset 2 with row
                    // 2 on skill 4.
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow++;
                        if (skillCount > 2) {
                            if (menuRow > 2) {
                                if (menuRow + scrollOffset < skillCount) {
                                    scrollOffset++;
                                    menuRow = 2;
                                } else {
                                    menuRow = 2;
                                }
                            }
                        } else if (menuRow > skillCount - 1) {
                            menuRow = skillCount - 1;
                        }
                    }
                    if (GameCanvas.leftHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    if (GameCanvas.rightHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    // Action compares the cost with MP for cost type 0 or with rage for type 1,
                    // but pays nothing yet; paySkillCost() runs on confirm in the targeting step.
                    // Target mode 0 aims at enemies and any other mode at heroes.
                    if (GameCanvas.actionPressed) {
                        GameCanvas.clearKeyFlags();
                        targetCount = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].targetCount;
                        int costType;
                        if ((costType = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].costType) == 0) {
                            int cost = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].cost;
                            if (player.getMp(heroIds[activeHero]) >= cost) {
                                if (player.skillList[heroIds[activeHero]][menuRow + scrollOffset].targetMode == 0) {
                                    menuMode = 1;
                                    targets = null;
                                    targets = new int[targetCount];
                                    // The first enemy targets are distinct ready enemies in index
                                    // order; targetCount 2 with enemy 0 down gives {1, 2}.
                                    for (int i = 0; i < targets.length; i++) {
                                        targets[i] = i;
                                        targets[i] = nextAlive(enemyAlive, targets[i], enemyCount);
                                        for (int j = 0; j < i; j++) {
                                            if (targets[i] == targets[j]) {
                                                targets[i]++;
                                                targets[i] = nextAlive(enemyAlive, targets[i], enemyCount);
                                            }
                                        }

                                    }

                                } else {
                                    menuMode = 2;
                                    targets = null;
                                    if (targetCount > heroCount) {
                                        targetCount = heroCount;
                                    }
                                    targets = new int[targetCount];
                                    // Hero targets start as heroes 0 to targetCount - 1.
                                    for (int i = 0; i < targets.length; i++) {
                                        targets[i] = i;
                                    }

                                }
                                actionStage = 0;
                            } else {
                                menuMode = 3;
                                actionStage = 0;
                            }
                        } else if (costType == 1) {
                            int cost = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].cost;
                            if (player.getRage(heroIds[activeHero]) >= cost) {
                                if (player.skillList[heroIds[activeHero]][menuRow + scrollOffset].targetMode == 0) {
                                    menuMode = 1;
                                    targets = null;
                                    targets = new int[targetCount];
                                    for (int i = 0; i < targets.length; i++) {
                                        targets[i] = i;
                                        targets[i] = nextAlive(enemyAlive, targets[i], enemyCount);
                                        for (int j = 0; j < i; j++) {
                                            if (targets[i] == targets[j]) {
                                                targets[i]++;
                                                targets[i] = nextAlive(enemyAlive, targets[i], enemyCount);
                                            }
                                        }

                                    }

                                } else {
                                    menuMode = 2;
                                    targets = null;
                                    if (targetCount > heroCount) {
                                        targetCount = heroCount;
                                    }
                                    targets = new int[targetCount];
                                    for (int i = 0; i < targets.length; i++) {
                                        targets[i] = i;
                                    }

                                }
                            } else {
                                menuMode = 4;
                            }
                            actionStage = 0;
                        }
                    }
                    // Back returns to the command menu with the list reset.
                    if (GameCanvas.backPressed) {
                        GameCanvas.clearKeyFlags();
                        menuMode = 0;
                        menuRow = 0;
                        scrollOffset = 0;
                        actionStage = 0;
                        phase = 1;
                        menuRow = 0;
                        return;
                    }
                    break;

                case 1:
                    switch (actionStage) {
                    // During targeting, up and down shift every target one ready enemy along while
                    // keeping them distinct, so a multi-target skill slides its whole group.
                    case 0:
                        if (GameCanvas.upHeld) {
                            GameCanvas.clearKeyFlags();
                            for (int j = 0; j < targets.length; j++) {
                                targets[j]--;
                                targets[j] = prevAlive(enemyAlive, targets[j], enemyCount);
                                for (int i = 0; i < j; i++) {
                                    if (targets[j] == targets[i]) {
                                        targets[j]--;
                                        targets[j] = prevAlive(enemyAlive, targets[j], enemyCount);
                                    }
                                }

                            }

                        }
                        if (GameCanvas.downHeld) {
                            GameCanvas.clearKeyFlags();
                            for (int k = 0; k < targets.length; k++) {
                                targets[k]++;
                                targets[k] = nextAlive(enemyAlive, targets[k], enemyCount);
                                for (int j = 0; j < k; j++) {
                                    if (targets[k] == targets[j]) {
                                        targets[k]++;
                                        targets[k] = nextAlive(enemyAlive, targets[k], enemyCount);
                                    }
                                }

                            }

                        }
                        // Confirm pays the cost and plays cast pose 3 and cast effect state 3 over
                        // the hero.
                        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                            GameCanvas.clearKeyFlags();
                            paySkillCost();
                            heroUnits[activeHero].setAnimation(3);
                            spawnEffect(activeHero, 5, 3, heroUnits[activeHero].x, heroUnits[activeHero].y, true);
                            actionStage = 1;
                        }
                        // Back returns to the skill list; no cost has been paid.
                        if (GameCanvas.backPressed) {
                            GameCanvas.clearKeyFlags();
                            menuMode = 0;
                            actionStage = 0;
                            targetEnemy = 0;
                            break;
                        }
                        return;

                    case 1:
                        // Once the cast pose ends, the hero's pose is set from HP and the skill's
                        // effect (kind 3) is spawned on each target.
                        if (heroUnits[activeHero].isAnimDone()) {
                            if (player.getHp(heroIds[activeHero]) <= 0) {
                                heroUnits[activeHero].setAnimation(5);
                                heroAlive[activeHero] = false;
                            } else if (player.getHp(heroIds[activeHero]) <= (player.computeMaxHp(heroIds[activeHero]) * 3) / 10) {
                                heroUnits[activeHero].setAnimation(4);
                            } else {
                                heroUnits[activeHero].setAnimation(0);
                            }
                            if (player.skillList[heroIds[activeHero]][menuRow + scrollOffset].targetCount > 1) {
                                flashBlack = true;
                            }
                            for (int i = 0; i < targets.length; i++) {
                                spawnEffect(targets[i], 3, player.skillList[heroIds[activeHero]][menuRow + scrollOffset].effectId, enemyUnits[targets[i]].x, enemyUnits[targets[i]].y, false);
                            }

                            actionStage = 2;
                            break;
                        }
                        return;

                    case 2:
                        // When the skill effect ends, a hit effect (state 1) plays on each target.
                        // Several targets also flash the screen, and a rage skill with several
                        // targets shakes it too.
                        if (isEffectDone(player.skillList[heroIds[activeHero]][menuRow + scrollOffset].effectId)) {
                            actionStage = 3;
                            for (int l = 0; l < targets.length; l++) {
                                spawnEffect(targets[l], 5, 1, enemyUnits[targets[l]].x, enemyUnits[targets[l]].y + 1, false);
                            }

                            if (player.skillList[heroIds[activeHero]][menuRow + scrollOffset].targetCount > 1) {
                                if (player.skillList[heroIds[activeHero]][menuRow + scrollOffset].costType == 1) {
                                    shaking = true;
                                }
                                flashing = true;
                                break;
                            }
                            return;
                        }
                        return;

                    case 3:
                        // Resolves each target with the same formula as an enemy skill, using the
                        // hero's rolled damage, atkBonus and the skill's power, against defence
                        // reduced for status type 4. Enemies recoil 5 pixels to the left, and
                        // statuses use the enemy's statusResist per mille. hitKind is rolled for
                        // each target, but the last roll decides how every number is drawn.
                        for (int i = 0; i < targetCount; i++) {
                            enemyUnits[targets[i]].x = enemyPos[targets[i]][0] - 5;
                            enemyUnits[targets[i]].showDamage = true;
                            hitKind = rollHitKind(0, player.computeCrit(heroIds[activeHero]));
                            // Hero damage is rolled between computeMinAttack and computeMaxAttack, used
                            // here as the low and high ends of the roll.
                            int damage = ImageLoader.random(player.computeMinAttack(heroIds[activeHero]), player.computeMaxAttack(heroIds[activeHero]));
                            int defense;
                            if (player.skillList[heroIds[activeHero]][menuRow + scrollOffset].statusType == 4) {
                                defense = (enemies[targets[i]].defense * (100 - player.skillList[heroIds[activeHero]][menuRow + scrollOffset].effectValue)) / 100;
                            } else {
                                defense = enemies[targets[i]].defense;
                            }
                            enemyUnits[targets[i]].damageValue = subtractFloor(((damage * (100 + heroUnits[activeHero].atkBonus) * player.skillList[heroIds[activeHero]][menuRow + scrollOffset].power) / 100) / 100, defense);
                            if (player.skillList[heroIds[activeHero]][menuRow + scrollOffset].statusType == 1) {
                                if (!ImageLoader.chance(enemies[targets[i]].statusResist[0], 1000)) {
                                    resetEnemyStatus(targets[i]);
                                    enemyUnits[targets[i]].critBonusTimer = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].effectValue;
                                    spawnEffect(targets[i], 4, 4, enemyUnits[targets[i]].x, enemyUnits[targets[i]].y + 1, false);
                                }
                            } else if (player.skillList[heroIds[activeHero]][menuRow + scrollOffset].statusType == 2) {
                                if (!ImageLoader.chance(enemies[targets[i]].statusResist[1], 1000)) {
                                    resetEnemyStatus(targets[i]);
                                    enemyUnits[targets[i]].bleedTimer = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].effectValue;
                                    enemyUnits[targets[i]].bleedDamage = (enemyUnits[targets[i]].damageValue * 30) / 100;
                                    spawnEffect(targets[i], 4, 5, enemyUnits[targets[i]].x, enemyUnits[targets[i]].y + 1, false);
                                }
                            } else if (player.skillList[heroIds[activeHero]][menuRow + scrollOffset].statusType == 3 && !ImageLoader.chance(enemies[targets[i]].statusResist[2], 1000)) {
                                resetEnemyStatus(targets[i]);
                                enemyUnits[targets[i]].skipTimer = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].effectValue;
                                spawnEffect(targets[i], 4, 6, enemyUnits[targets[i]].x, enemyUnits[targets[i]].y + 1, false);
                            }
                            if (hitKind == 1) {
                                enemyUnits[targets[i]].damageValue = 0;
                            } else if (hitKind == 2) {
                                enemyUnits[targets[i]].damageValue += enemyUnits[targets[i]].damageValue;
                            }
                            enemies[targets[i]].hp = subtractFloor(enemies[targets[i]].hp, enemyUnits[targets[i]].damageValue);
                        }

                        actionStage = 4;
                        break;

                    // After three frames the targets return home. Any enemy at 0 HP loses its
                    // statuses, shows death effect state 0, and stops being drawn or targeted.
                    case 4:
                        frameCounter++;
                        if (frameCounter > 2) {
                            for (int i = 0; i < targetCount; i++) {
                                enemyUnits[targets[i]].x = enemyPos[targets[i]][0];
                            }

                            for (int i = 0; i < targetCount; i++) {
                                if (enemies[targets[i]].hp <= 0) {
                                    resetEnemyStatus(targets[i]);
                                    spawnEffect(targets[i], 2, 0, enemyUnits[targets[i]].x, enemyUnits[targets[i]].y, false);
                                    enemyUnits[targets[i]].active = false;
                                    enemyAlive[targets[i]] = false;
                                }
                            }

                            frameCounter = 0;
                            actionStage = 5;
                            break;
                        }
                        return;

                    // Ends the hero's action; advanceTurn() picks the next hero or starts the
                    // enemy turn.
                    case 5:
                        heroAlive[activeHero] = false;
                        advanceTurn(activeHero);
                        menuMode = 0;
                        actionStage = 0;
                        return;

                    default:
                        return;
                    }
                    break;

                case 2:
                    switch (actionStage) {
                    // Hero targeting wraps over all heroes, fallen ones included, and shifts every
                    // target together.
                    case 0:
                        if (GameCanvas.upHeld) {
                            GameCanvas.clearKeyFlags();
                            for (int i = 0; i < targets.length; i++) {
                                targets[i]--;
                                if (targets[i] < 0) {
                                    targets[i] = heroCount - 1;
                                }
                            }

                        }
                        if (GameCanvas.downHeld) {
                            GameCanvas.clearKeyFlags();
                            for (int i = 0; i < targets.length; i++) {
                                targets[i]++;
                                if (targets[i] > heroCount - 1) {
                                    targets[i] = 0;
                                }
                            }

                        }
                        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                            GameCanvas.clearKeyFlags();
                            paySkillCost();
                            spawnEffect(activeHero, 5, 3, heroUnits[activeHero].x, heroUnits[activeHero].y, true);
                            heroUnits[activeHero].setAnimation(3);
                            actionStage = 1;
                        }
                        if (GameCanvas.backPressed) {
                            GameCanvas.clearKeyFlags();
                            menuMode = 0;
                            actionStage = 0;
                            targetEnemy = 0;
                            break;
                        }
                        return;

                    case 1:
                        if (heroUnits[activeHero].isAnimDone()) {
                            if (player.getHp(heroIds[activeHero]) <= 0) {
                                heroUnits[activeHero].setAnimation(5);
                                heroAlive[activeHero] = false;
                            } else if (player.getHp(heroIds[activeHero]) <= (player.computeMaxHp(heroIds[activeHero]) * 3) / 10) {
                                heroUnits[activeHero].setAnimation(4);
                            } else {
                                heroUnits[activeHero].setAnimation(0);
                            }
                            // Support effects play as kind 5 on each target hero.
                            for (int i = 0; i < targets.length; i++) {
                                spawnEffect(targets[i], 5, player.skillList[heroIds[activeHero]][menuRow + scrollOffset].effectId, heroUnits[targets[i]].x, heroUnits[targets[i]].y, true);
                            }

                            actionStage = 2;
                            break;
                        }
                        return;

                    case 2:
                        if (isEffectDone(player.skillList[heroIds[activeHero]][menuRow + scrollOffset].effectId)) {
                            actionStage = 3;
                            break;
                        }
                        return;

                    case 3: {
                        int mode;
                        // Target mode 1 heals power percent of max HP on each target not in pose
                        // 5. A hero at 150 of 200 HP with power 30 gains 60, capped at 200, so the
                        // number shows +50.
                        if ((mode = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].targetMode) == 1) {
                            for (int i = 0; i < targetCount; i++) {
                                if (heroUnits[targets[i]].state == 5) {
                                    continue;
                                }
                                heroUnits[targets[i]].showDamage = true;
                                hitKind = 3;
                                int healed = addCapped(player.getHp(heroIds[targets[i]]), (player.computeMaxHp(heroIds[targets[i]]) * player.skillList[heroIds[activeHero]][menuRow + scrollOffset].power) / 100, player.computeMaxHp(heroIds[targets[i]]));
                                heroUnits[targets[i]].damageValue = healed - player.getHp(heroIds[targets[i]]);
                                player.setHp(heroIds[targets[i]], healed);
                                if (player.getHp(heroIds[targets[i]]) > (player.computeMaxHp(heroIds[targets[i]]) * 3) / 10) {
                                    heroUnits[targets[i]].setAnimation(0);
                                } else if (player.getHp(heroIds[targets[i]]) <= (player.computeMaxHp(heroIds[targets[i]]) * 3) / 10 && player.getHp(heroIds[targets[i]]) > 0) {
                                    heroUnits[targets[i]].setAnimation(4);
                                }
                            }

                        } else if (mode == 2) {
                            // Mode 2 gives heroes 0 to targetCount - 1, by index rather than
                            // through targets[], an attack bonus of power percent for effectValue
                            // rounds, after clearing their statuses.
                            for (int i = 0; i < targetCount; i++) {
                                resetHeroStatus(i);
                                heroUnits[i].atkBonus = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].power;
                                heroUnits[i].atkBonusTimer = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].effectValue;
                            }

                        } else if (mode != 3) {
                            // Mode 4 heals like mode 1 but without the pose 5 skip, so it can
                            // raise a hero from 0 HP. That hero becomes ready again only at the
                            // next rebuild of heroAlive.
                            if (mode == 4) {
                                for (int i = 0; i < targetCount; i++) {
                                    heroUnits[targets[i]].showDamage = true;
                                    hitKind = 3;
                                    int healed = addCapped(player.getHp(heroIds[targets[i]]), (player.computeMaxHp(heroIds[targets[i]]) * player.skillList[heroIds[activeHero]][menuRow + scrollOffset].power) / 100, player.computeMaxHp(heroIds[targets[i]]));
                                    heroUnits[targets[i]].damageValue = healed - player.getHp(heroIds[targets[i]]);
                                    player.setHp(heroIds[targets[i]], healed);
                                    if (player.getHp(heroIds[targets[i]]) > (player.computeMaxHp(heroIds[targets[i]]) * 3) / 10) {
                                        heroUnits[targets[i]].setAnimation(0);
                                    } else if (player.getHp(heroIds[targets[i]]) <= (player.computeMaxHp(heroIds[targets[i]]) * 3) / 10 && player.getHp(heroIds[targets[i]]) > 0) {
                                        heroUnits[targets[i]].setAnimation(4);
                                    }
                                }

                            } else if (mode == 5) {
                                // Mode 5 clears statuses on heroes 0 to targetCount - 1. Mode 3
                                // does nothing in this step.
                                for (int i = 0; i < targetCount; i++) {
                                    resetHeroStatus(i);
                                }

                            }
                        }
                        actionStage = 4;
                        break;
                    }

                    case 4:
                        frameCounter++;
                        if (frameCounter > 2) {
                            frameCounter = 0;
                            actionStage = 5;
                            break;
                        }
                        return;

                    // Ends the support action the same way as an attack skill.
                    case 5:
                        menuRow = 0;
                        moveStep = 0;
                        confusedStep = 0;
                        heroAlive[activeHero] = false;
                        advanceTurn(activeHero);
                        menuMode = 0;
                        actionStage = 0;
                        return;

                    default:
                        return;
                    }
                    break;

                // Modes 3 and 4 show the cost message until it is confirmed and then return to the
                // list.
                case 3:
                    if (GameCanvas.leftHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    if (GameCanvas.rightHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                        GameCanvas.clearKeyFlags();
                        menuMode = 0;
                        actionStage = 0;
                        return;
                    }
                    break;

                case 4:
                    if (GameCanvas.leftHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    if (GameCanvas.rightHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                        GameCanvas.clearKeyFlags();
                        menuMode = 0;
                        actionStage = 0;
                    }
                    break;
                }
                return;

            // Phase 4 battle shop sub-modes: 0 list, 1 quantity, 2 result.
            case 4:
                switch (menuMode) {
                case 0:
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow--;
                        if (menuRow < 0) {
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                            menuRow = 0;
                        }
                    }
                    // Down scrolls while entries remain below, by the same three-row rule as the
                    // skill list.
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeyFlags();
                        menuRow++;
                        if (menuRow > 2) {
                            if (menuRow + scrollOffset < shop.goods.length) {
                                scrollOffset++;
                            }
                            menuRow = 2;
                        }
                    }
                    if (GameCanvas.leftHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    if (GameCanvas.rightHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    if (GameCanvas.actionPressed) {
                        GameCanvas.clearKeyFlags();
                        menuMode = 1;
                        itemQuantity = 1;
                    }
                    if (GameCanvas.backPressed) {
                        GameCanvas.clearKeyFlags();
                        menuMode = 0;
                        menuRow = 0;
                        scrollOffset = 0;
                        phase = 1;
                        menuRow = 0;
                        return;
                    }
                    break;

                case 1:
                    // Unlike the other menus, the quantity keys do not call clearKeyFlags(). The
                    // upper bound is 99 minus the count already carried, so with 95 carried the
                    // most is 4.
                    if (GameCanvas.upHeld) {
                        itemQuantity--;
                        if (itemQuantity <= 0) {
                            itemQuantity = 1;
                        }
                    }
                    if (GameCanvas.downHeld) {
                        itemQuantity++;
                        if (player.inventory.findItemIndex(shop.goods[menuRow + scrollOffset].id) != -1) {
                            if (itemQuantity > 99 - player.inventory.items[player.inventory.findItemIndex(shop.goods[menuRow + scrollOffset].id)].count) {
                                itemQuantity = 99 - player.inventory.items[player.inventory.findItemIndex(shop.goods[menuRow + scrollOffset].id)].count;
                            }
                        } else if (itemQuantity > 99) {
                            itemQuantity = 99;
                        }
                    }
                    if (GameCanvas.leftHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    if (GameCanvas.rightHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    // A purchase checks the 99 cap first and then money against price * quantity.
                    // Only on success does it take the money and add the items.
                    if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                        GameCanvas.clearKeyFlags();
                        if (player.inventory.findItemIndex(shop.goods[menuRow + scrollOffset].id) != -1) {
                            if (itemQuantity + player.inventory.items[player.inventory.findItemIndex(shop.goods[menuRow + scrollOffset].id)].count > 99) {
                                buyResult = 2;
                            } else if (player.money >= shop.goods[menuRow + scrollOffset].price * itemQuantity) {
                                player.money -= shop.goods[menuRow + scrollOffset].price * itemQuantity;
                                player.inventory.addItem(shop.goods[menuRow + scrollOffset].id, itemQuantity);
                                buyResult = 0;
                            } else {
                                buyResult = 1;
                            }
                        } else if (player.money >= shop.goods[menuRow + scrollOffset].price * itemQuantity) {
                            player.money -= shop.goods[menuRow + scrollOffset].price * itemQuantity;
                            player.inventory.addItem(shop.goods[menuRow + scrollOffset].id, itemQuantity);
                            buyResult = 0;
                        } else {
                            buyResult = 1;
                        }
                        menuMode = 2;
                    }
                    if (GameCanvas.backPressed) {
                        GameCanvas.clearKeyFlags();
                        menuMode = 0;
                        return;
                    }
                    break;

                case 2:
                    if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                        GameCanvas.clearKeyFlags();
                        // Acknowledging a purchase that failed for lack of money sets
                        // game.nextState to 11 and passes control to the canvas with currentIndex
                        // 5 and command 50.
                        if (buyResult == 1) {
                            game.nextState = 11;
                            GameCanvas.currentIndex = 5;
                            game.handleCommand(50);
                        }
                        menuMode = 0;
                        itemQuantity = 0;
                    }
                    break;
                }
                return;

            case 5:
                updateItemMenu();
                return;

            case 6:
                guardAction();
                return;

            // Phase 7 sequence: menuRow 0 starts a red flash with a shake. Row 1 waits until
            // paint() has ended both (flashRed drops with the flash) and then kills every living
            // enemy with death effect state 0. Row 2 waits for those effects, and row 3 calls
            // advanceTurn(), which finds every enemy down and moves to phase 11.
            case 7:
                switch (menuRow) {
                case 0:
                    flashRed = true;
                    flashing = true;
                    shaking = true;
                    menuRow = 1;
                    return;

                case 1:
                    if (!shaking && !flashing && !flashRed) {
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i].hp > 0) {
                                enemies[i].hp = 0;
                                resetEnemyStatus(i);
                                enemyUnits[i].active = false;
                                spawnEffect(i, 2, 0, enemyUnits[i].x, enemyUnits[i].y, false);
                            }
                        }

                        menuRow = 2;
                        return;
                    }
                    break;

                case 2:
                    if (isEffectDone(0)) {
                        menuRow = 3;
                        return;
                    }
                    break;

                case 3:
                    menuRow = 0;
                    advanceTurn(activeHero);
                    break;
                }
                return;

            case 8:
                updateEnemyTurn();
                return;

            // Phase 9 pages: row 0 drops, row 1 experience, row 2 one level-up per action press.
            // The last page sets GameCanvas.gameState to 47, and back on row 0 also moves to row
            // 1.
            case 9:
                if (menuRow == 0) {
                    // With more than two drops the list scrolls; rewardScroll ranges over
                    // 0..rewardItemCount-2, so the last view ends on the last drop.
                    if (rewardItemCount > 2) {
                        if (GameCanvas.upHeld) {
                            GameCanvas.clearKeyFlags();
                            rewardScroll--;
                            if (rewardScroll < 0) {
                                rewardScroll = 0;
                            }
                        }
                        if (GameCanvas.downHeld) {
                            GameCanvas.clearKeyFlags();
                            rewardScroll++;
                            if (rewardScroll > rewardItemCount - 2) {
                                rewardScroll = rewardItemCount - 2;
                            }
                        }
                    }
                    if (GameCanvas.actionPressed) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 1;
                    }
                    if (GameCanvas.backPressed) {
                        GameCanvas.clearKeyFlags();
                        menuRow = 1;
                        return;
                    }
                } else if (menuRow == 1) {
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    // With no level-ups the battle ends here.
                    if (GameCanvas.actionPressed) {
                        GameCanvas.clearKeyFlags();
                        if (upgradeCount > 0) {
                            menuRow = 2;
                        } else {
                            menuRow = 0;
                            GameCanvas.gameState = 47;
                        }
                    }
                    if (GameCanvas.backPressed) {
                        GameCanvas.clearKeyFlags();
                        return;
                    }
                } else if (menuRow == 2) {
                    if (GameCanvas.upHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    if (GameCanvas.downHeld) {
                        GameCanvas.clearKeyFlags();
                    }
                    if (GameCanvas.actionPressed) {
                        GameCanvas.clearKeyFlags();
                        upgradeSelect++;
                        if (upgradeSelect >= upgradeCount) {
                            menuRow = 0;
                            upgradeSelect = 0;
                            GameCanvas.gameState = 47;
                        }
                    }
                    if (GameCanvas.backPressed) {
                        GameCanvas.clearKeyFlags();
                    }
                }
                return;

            case 10:
                defeatTimer++;
                // About 30 frames after defeat the screen sets defeated and switches to state 47.
                if (defeatTimer > 30) {
                    defeatTimer = 0;
                    defeated = true;
                    GameCanvas.gameState = 47;
                }
                return;

            // generateRewards() switches to phase 9 itself, so it runs only once.
            case 11:
                generateRewards();
                return;

            // Phase 12 runs confused heroes (skipTimer above 0) one at a time before normal input.
            case 12:
                switch (confusedStep) {
                case 0: {
                    boolean found = false;
                    // The first ready confused hero is taken and marked as having acted. When none
                    // is left, phase 0 takes normal input.
                    for (int i = 0; i < heroUnits.length; i++) {
                        if (heroAlive[i] && heroUnits[i].skipTimer > 0) {
                            confusedHero = i;
                            heroAlive[i] = false;
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        confusedStep = 1;
                        return;
                    }
                    confusedHero = 0;
                    confusedTarget = 0;
                    confusedStep = 0;
                    phase = 0;
                    return;
                }

                case 1: {
                    // a confused hero may hit an enemy or another hero
                    int roll = ImageLoader.random(0, 5);
                    // Only a roll of 0 sends the hero at a random enemy; otherwise it picks a
                    // random other hero with HP left. A rejected pick leaves confusedStep at 1 and
                    // retries on the next frame.
                    if (roll == 0) {
                        confusedTarget = ImageLoader.random(0, enemyCount - 1);
                        if (enemies[confusedTarget].hp > 0) {
                            confusedStep = 2;
                            moveStep = 0;
                            return;
                        }
                        break;
                    }
                    confusedTarget = ImageLoader.random(0, heroCount - 1);
                    if (player.getHp(heroIds[confusedTarget]) > 0 && confusedTarget != confusedHero) {
                        confusedStep = 3;
                        moveStep = 0;
                    }
                    int living = 0;
                    for (int i = 0; i < heroUnits.length; i++) {
                        if (player.getHp(heroIds[i]) > 0) {
                            living++;
                        }
                    }

                    // If it is the only hero with HP, it loses the action instead.
                    if (living == 1) {
                        heroAlive[confusedHero] = false;
                        confusedStep = 0;
                        advanceTurn(confusedHero);
                        return;
                    }
                    break;
                }

                // Steps 2 and 3 reuse the melee walks. Both end in advanceTurn(), which comes back
                // to phase 12 if another confused hero is ready.
                case 2:
                    meleeHeroMove(confusedHero, confusedTarget);
                    return;

                case 3:
                    meleeAllyMove(confusedHero, confusedTarget);
                    break;
                }
                return;

            default:
                return;
            }
        } catch (RuntimeException e) {
            // A runtime error is printed and the rest of this frame's logic is skipped.
            System.out.println((new StringBuffer()).append("\u903b\u8F91\u51FA\u9519").append(e).toString());
        }
    }

    /**
     * Handles item use in phase 5, driven by menuMode: 0 list, 1 target hero, 2 wait for the use
     * effect, 3 consume and end, 4 escape message, 5 refusal message. The item is always the one
     * at menuRow + scrollOffset, so those must stay unchanged from mode 0 to mode 3.
     */
    private void updateItemMenu() {
        switch (menuMode) {
        case 0:
            // Back works even with an empty inventory.
            if (GameCanvas.backPressed) {
                GameCanvas.clearKeyFlags();
                menuMode = 0;
                menuRow = 0;
                scrollOffset = 0;
                phase = 1;
                menuRow = 0;
            }
            if (player.inventory.items == null) {
                return;
            }
            if (GameCanvas.upHeld) {
                GameCanvas.clearKeyFlags();
                menuRow--;
                if (menuRow < 0) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    menuRow = 0;
                }
            }
            // Uses the same three-row scrolling as the skill list, measured against the inventory
            // length.
            if (GameCanvas.downHeld) {
                GameCanvas.clearKeyFlags();
                menuRow++;
                if (player.inventory.items.length > 2) {
                    if (menuRow > 2) {
                        if (menuRow + scrollOffset < player.inventory.items.length) {
                            scrollOffset++;
                            menuRow = 2;
                        } else {
                            menuRow = 2;
                        }
                    }
                } else if (menuRow > player.inventory.items.length - 1) {
                    menuRow = player.inventory.items.length - 1;
                }
            }
            if (GameCanvas.leftHeld) {
                GameCanvas.clearKeyFlags();
            }
            if (GameCanvas.rightHeld) {
                GameCanvas.clearKeyFlags();
            }
            if (GameCanvas.actionPressed) {
                GameCanvas.clearKeyFlags();
                // Items of kind 10 cannot be picked. targetEnemy is reused as the hero index and
                // starts at 0.
                if (player.inventory.items[menuRow + scrollOffset].kind != 10) {
                    menuMode = 1;
                    itemQuantity = 1;
                    targetEnemy = 0;
                    return;
                }
            }
            break;

        // Target choice wraps over all heroes, fallen ones included.
        case 1:
            if (GameCanvas.upHeld) {
                GameCanvas.clearKeyFlags();
                targetEnemy--;
                if (targetEnemy < 0) {
                    targetEnemy = heroCount - 1;
                }
            }
            if (GameCanvas.downHeld) {
                GameCanvas.clearKeyFlags();
                targetEnemy++;
                if (targetEnemy > heroCount - 1) {
                    targetEnemy = 0;
                }
            }
            if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                GameCanvas.clearKeyFlags();
                // Type 3 is the flee item. It works and is used up only when canEscape is set.
                if (player.inventory.items[menuRow + scrollOffset].kind == 3) {
                    if (canEscape) {
                        player.inventory.consumeItem(menuRow + scrollOffset, 1);
                        menuMode = 4;
                    } else {
                        menuMode = 5;
                    }
                } else if (player.inventory.items[menuRow + scrollOffset].kind == 2) {
                    // Kind 2 cures statuses, with hpPercent acting as a selector. Value 1 clears
                    // only critBonusTimer, while 2, 3 and 4 fall through to resetHeroStatus(),
                    // which clears every status. No effect plays, so the menu goes straight to
                    // mode 3.
                    if (player.inventory.items[menuRow + scrollOffset].targetAll != 0) {
                        for (int j = 0; j < heroCount; j++) {
                            switch (player.inventory.items[menuRow + scrollOffset].hpPercent) {
                            case 1:
                                heroUnits[j].critBonusTimer = 0;
                                break;

                            case 2:
                                heroUnits[j].critBonusTimer = 0;
                                // fall through

                            case 3:
                                heroUnits[j].critBonusTimer = 0;
                                // fall through

                            case 4:
                                resetHeroStatus(j);
                                break;
                            }
                        }

                        menuMode = 3;
                    } else {
                        switch (player.inventory.items[menuRow + scrollOffset].hpPercent) {
                        case 1:
                            heroUnits[targetEnemy].critBonusTimer = 0;
                            break;

                        case 2:
                            heroUnits[targetEnemy].critBonusTimer = 0;
                            // fall through

                        case 3:
                            heroUnits[targetEnemy].critBonusTimer = 0;
                            // fall through

                        case 4:
                            resetHeroStatus(targetEnemy);
                            break;
                        }
                        menuMode = 3;
                    }
                } else if (player.inventory.items[menuRow + scrollOffset].targetAll != 0) {
                    // An all-party item is applied to every hero, and the use effect (state 16)
                    // shows only on those left with HP.
                    for (int i = 0; i < heroCount; i++) {
                        hitKind = 3;
                        applyItem(i);
                        if (player.getHp(heroIds[i]) > 0) {
                            spawnEffect(i, 5, 16, heroUnits[i].x, heroUnits[i].y, true);
                        }
                    }

                    menuMode = 2;
                } else {
                    // A single target with HP gets the effect. A fallen target is accepted only if
                    // the item restores both HP and MP; otherwise mode 5 refuses it.
                    hitKind = 3;
                    applyItem(targetEnemy);
                    if (player.getHp(heroIds[targetEnemy]) > 0) {
                        spawnEffect(targetEnemy, 5, 16, heroUnits[targetEnemy].x, heroUnits[targetEnemy].y, true);
                        menuMode = 2;
                    } else if (player.inventory.items[menuRow + scrollOffset].hpPercent > 0 && player.inventory.items[menuRow + scrollOffset].mpPercent > 0) {
                        spawnEffect(targetEnemy, 5, 16, heroUnits[targetEnemy].x, heroUnits[targetEnemy].y, true);
                        menuMode = 2;
                    } else {
                        menuMode = 5;
                    }
                }
            }
            if (GameCanvas.backPressed) {
                GameCanvas.clearKeyFlags();
                menuMode = 0;
                targetEnemy = 0;
                return;
            }
            break;

        case 2:
            // When effect 16 ends, the gain numbers show on heroes with HP.
            if (isEffectDone(16)) {
                if (player.inventory.items[menuRow + scrollOffset].targetAll != 0) {
                    for (int i = 0; i < heroCount; i++) {
                        hitKind = 3;
                        if (player.getHp(heroIds[i]) > 0) {
                            heroUnits[i].showDamage = true;
                        }
                    }
                } else {
                    hitKind = 3;
                    if (player.getHp(heroIds[targetEnemy]) > 0) {
                        heroUnits[targetEnemy].showDamage = true;
                    }
                }
                menuMode = 3;
                return;
            }
            break;

        case 3:
            // An item with actionCost 0 uses up the hero's action; with any other cost the hero
            // stays ready and advanceTurn() can give it another command. advanceTurn() applies
            // this hero's bleed either way.
            if (player.inventory.items[menuRow + scrollOffset].actionCost == 0) {
                heroAlive[activeHero] = false;
            }
            player.inventory.consumeItem(menuRow + scrollOffset, 1);
            advanceTurn(activeHero);
            return;

        // Confirming after a successful escape sets GameCanvas.gameState to 47.
        case 4:
            if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                GameCanvas.clearKeyFlags();
                GameCanvas.gameState = 47;
                return;
            }
            break;

        case 5:
            if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                GameCanvas.clearKeyFlags();
                menuMode = 1;
            }
            break;
        }
    }

    /**
     * Draws the shop dialogs by menuMode. The list always draws three entries from scrollOffset,
     * so the shop needs at least three goods.
     */
    private void drawShopMenu(Graphics graphics) {
        graphics.setColor(0xddded9);
        graphics.drawString("战斗商店", 30, 8, 20);
        switch (menuMode) {
        case 0:
            ImageLoader.resetClip(graphics);
            ImageLoader.drawPanel(graphics, uiImages, 0xc5c2b1, 20, 100, 200, 125);
            for (int i = 0; i < 3; i++) {
                graphics.setColor(0x292621);
                graphics.drawString(shop.goods[i + scrollOffset].name, 120, 110 + i * 30, 17);
            }

            graphics.setColor(0x7f735b);
            graphics.fillRect(25, (110 + 30 * menuRow) - 3, 190, 25);
            graphics.setColor(0xddded9);
            graphics.drawString(shop.goods[menuRow + scrollOffset].name, 120, 110 + 30 * menuRow, 17);
            graphics.setColor(0x40413b);
            graphics.fillRect(25, 197, 190, 25);
            graphics.setColor(0xddded9);
            graphics.drawString((new StringBuffer()).append(shop.goods[menuRow + scrollOffset].price).append(" 两").toString(), 120, 200, 17);
            graphics.drawString(shop.goods[menuRow + scrollOffset].description, 120, 290, 17);
            break;

        // The quantity dialog shows the item name, the count, the total price, the current money
        // and two button labels in the bottom corners.
        case 1:
            ImageLoader.resetClip(graphics);
            ImageLoader.drawPanel(graphics, uiImages, 0x7f735b, 20, 85, 200, 155);
            graphics.setColor(0xddded9);
            graphics.drawString(shop.goods[menuRow + scrollOffset].name, 120, 95, 17);
            graphics.drawString((new StringBuffer()).append(itemQuantity).append("个").toString(), 120, 125, 17);
            graphics.drawString((new StringBuffer()).append("总价：").append(shop.goods[menuRow + scrollOffset].price * itemQuantity).append("两").toString(), 120, 155, 17);
            graphics.setColor(0x99ffff);
            graphics.drawString((new StringBuffer()).append("金钱：").append(player.money).append("两").toString(), 120, 185, 17);
            graphics.drawString("确定", 25, 215, 20);
            graphics.drawString("取消", 215, 215, 24);
            graphics.drawString(shop.goods[menuRow + scrollOffset].description, 120, 290, 17);
            break;

        // The result text is chosen by buyResult.
        case 2:
            ImageLoader.resetClip(graphics);
            ImageLoader.drawPanel(graphics, uiImages, 0x7f735b, 20, 145, 200, 35);
            graphics.setColor(0xddded9);
            if (buyResult == 0) {
                graphics.drawString("购买成功", 120, 150, 17);
            } else if (buyResult == 1) {
                graphics.drawString("金钱不够", 120, 150, 17);
            } else if (buyResult == 2) {
                graphics.drawString("超过最大携带数量", 120, 150, 17);
            }
            break;

        default:
            return;
        }
    }

    /**
     * Mirrors drawSkillMenu() for the inventory and shows the selected item's count. Mode 1 marks
     * the target hero, or every hero for an all-party item; modes 2 and 3 add nothing.
     */
    private void drawItemMenu(Graphics graphics) {
        ImageLoader.resetClip(graphics);
        switch (menuMode) {
        case 0:
            graphics.setColor(0xddded9);
            graphics.drawString("使用药品", 30, 8, 20);
            ImageLoader.resetClip(graphics);
            ImageLoader.drawPanel(graphics, uiImages, 0xc5c2b1, 20, 100, 200, 125);
            // A null item list leaves the panel empty.
            if (player.inventory.items == null) {
                return;
            }
            if (player.inventory.items.length <= 3) {
                for (int i = 0; i < player.inventory.items.length; i++) {
                    graphics.setColor(0x292621);
                    graphics.drawString(player.inventory.items[i].name, 120, 110 + i * 30, 17);
                }

                graphics.setColor(0x7f735b);
                graphics.fillRect(25, (110 + 30 * menuRow) - 3, 190, 25);
                graphics.setColor(0xddded9);
                graphics.drawString(player.inventory.items[menuRow + scrollOffset].name, 120, 110 + 30 * menuRow, 17);
                graphics.setColor(0x40413b);
                graphics.fillRect(25, 197, 190, 25);
                graphics.setColor(0xddded9);
                graphics.drawString((new StringBuffer()).append(player.inventory.items[menuRow + scrollOffset].count).append("个").toString(), 120, 200, 17);
                graphics.drawString(player.inventory.items[menuRow + scrollOffset].description, 120, 290, 17);
            } else {
                for (int j = 0; j < 3; j++) {
                    graphics.setColor(0x292621);
                    graphics.drawString(player.inventory.items[j + scrollOffset].name, 120, 110 + j * 30, 17);
                }

                graphics.setColor(0x7f735b);
                graphics.fillRect(25, (110 + 30 * menuRow) - 3, 190, 25);
                graphics.setColor(0xddded9);
                graphics.drawString(player.inventory.items[menuRow + scrollOffset].name, 120, 110 + 30 * menuRow, 17);
                graphics.setColor(0x40413b);
                graphics.fillRect(25, 197, 190, 25);
                graphics.setColor(0xddded9);
                graphics.drawString((new StringBuffer()).append(player.inventory.items[menuRow + scrollOffset].count).append("个").toString(), 120, 200, 17);
                graphics.drawString(player.inventory.items[menuRow + scrollOffset].description, 120, 290, 17);
                return;
            }
            break;

        case 1:
            if (player.inventory.items[menuRow + scrollOffset].targetAll == 0) {
                graphics.drawImage(battleImages[3], heroPos[targetEnemy][0], heroPos[targetEnemy][1] - heroUnits[targetEnemy].sprite.frameHeight(), 33);
                drawHeroStatus(graphics, targetEnemy);
            } else {
                for (int k = 0; k < heroCount; k++) {
                    graphics.drawImage(battleImages[3], heroPos[k][0], heroPos[k][1] - heroUnits[k].sprite.frameHeight(), 33);
                }

                drawUnitBars(graphics);
            }
            break;

        case 4:
            ImageLoader.resetClip(graphics);
            ImageLoader.drawPanel(graphics, uiImages, 0x7f735b, 20, 145, 200, 35);
            graphics.setColor(0xddded9);
            graphics.drawString("逃跑成功", 120, 150, 17);
            break;

        case 5:
            ImageLoader.resetClip(graphics);
            ImageLoader.drawPanel(graphics, uiImages, 0x7f735b, 20, 145, 200, 35);
            graphics.setColor(0xddded9);
            graphics.drawString("不能使用", 120, 150, 17);
            break;

        default:
            return;
        }
    }

    /**
     * Draws the reward page given by menuRow.
     */
    private void drawRewards(Graphics graphics) {
        switch (menuRow) {
        case 0:
            // Up to two drops fit a panel sized to its lines: top = 160 - (10 + 10 * (n + 1)),
            // height 20 + 20 * (n + 2). With n = 2 the panel spans y 120 to 220, the gold line
            // sits at y 155 and the drops at 175 and 195.
            if (rewardItemCount <= 2) {
                ImageLoader.drawPanel(graphics, uiImages, 0x7f735b, 20, 160 - (10 + 10 * (rewardItemCount + 1)), 200, 20 + 20 * (rewardItemCount + 2));
                ImageLoader.drawOutlinedText(graphics, "战斗奖励", 120, 160 - (10 + 10 * (rewardItemCount + 1)) + 5, 0xffffff, 0, 17);
                graphics.setColor(0xddded9);
                graphics.drawString((new StringBuffer()).append("获得金钱:").append(rewardGold).toString(), 120, 160 - (10 + 10 * (rewardItemCount + 1)) + 15 + 20, 17);
                for (int i = 0; i < rewardItemCount; i++) {
                    ItemData item = new ItemData(rewardItems[i][0], 0);
                    graphics.setColor(0xddded9);
                    graphics.drawString((new StringBuffer()).append("获得物品:").append(item.name).append("x").append(rewardItems[i][1]).toString(), 120, 160 - (10 + 10 * (rewardItemCount + 1)) + 15 + 20 * (i + 2), 17);
                }

                break;
            }
            // More drops use a fixed 120-pixel panel with three rows. rewardScroll 0 shows the
            // gold line and the first two drops.
            ImageLoader.drawPanel(graphics, uiImages, 0x7f735b, 20, 120, 200, 120);
            ImageLoader.drawOutlinedText(graphics, "战斗奖励", 120, 125, 0xffffff, 0, 17);
            for (int row = 0; row < 3; row++) {
                if (rewardScroll == 0) {
                    graphics.setColor(0xddded9);
                    graphics.drawString((new StringBuffer()).append("获得金钱:").append(rewardGold).toString(), 120, 155, 17);
                    ItemData firstItem = new ItemData(rewardItems[0][0], 0);
                    graphics.setColor(0xddded9);
                    graphics.drawString((new StringBuffer()).append("获得物品:").append(firstItem.name).append("x").append(rewardItems[0][1]).toString(), 120, 175, 17);
                    ItemData secondItem = new ItemData(rewardItems[1][0], 0);
                    graphics.setColor(0xddded9);
                    graphics.drawString((new StringBuffer()).append("获得物品:").append(secondItem.name).append("x").append(rewardItems[1][1]).toString(), 120, 195, 17);
                } else {
                    // Scrolled view: the first row shown is drop rewardScroll-1 and the gold line
                    // has scrolled away.
                    ItemData item = new ItemData(rewardItems[(row + rewardScroll) - 1][0], 0);
                    graphics.setColor(0xddded9);
                    // Rows land at y 155, 175 and 195. With four drops and rewardScroll 2, they
                    // show drops 1, 2 and 3.
                    graphics.drawString((new StringBuffer()).append("获得物品:").append(item.name).append("x").append(rewardItems[(row + rewardScroll) - 1][1]).toString(), 120, 135 + 20 * ((row + 2) - 1), 17);
                }
            }

            break;

        case 1:
            // The experience page shows one line per hero from gainedExp and uses the same height
            // formula with heroCount lines.
            ImageLoader.drawPanel(graphics, uiImages, 0x7f735b, 20, 160 - (10 + 10 * (heroCount + 1)), 200, 20 + 20 * (heroCount + 2));
            ImageLoader.drawOutlinedText(graphics, "战斗获得经验", 120, 160 - (10 + 10 * (heroCount + 1)) + 5, 0xffffff, 0, 17);
            for (int k = 0; k < heroCount; k++) {
                graphics.setColor(0xddded9);
                graphics.drawString((new StringBuffer()).append(player.roleNames[heroIds[k]]).append("获得:").append(heroUnits[k].gainedExp).toString(), 120, 160 - (10 + 10 * (heroCount + 1)) + 15 + 20 * (k + 1), 17);
            }

            break;

        case 2: {
            // Level-up page for entry upgradeSelect: the old level from levelSnapshot, the new
            // level from the player, and a skill line when the second value is 0 or 1, built from
            // the skill in slot [2] at its current rank.
            int i = upgradeSelect;
            int lines = 0;
            if (upgrades[i][1] != -1) {
                lines++;
            }
            int top = 160 - (10 + 10 * (lines + 1));
            ImageLoader.drawPanel(graphics, uiImages, 0x7f735b, 20, top, 200, 20 + 20 * (lines + 2));
            ImageLoader.drawOutlinedText(graphics, (new StringBuffer()).append(player.roleNames[heroIds[upgrades[i][0]]]).append("升级").toString(), 120, top + 5, 0xffffff, 0, 17);
            graphics.setColor(0xddded9);
            graphics.drawString((new StringBuffer()).append(heroUnits[upgrades[i][0]].levelSnapshot).append("级->").append(player.getLevel(heroIds[upgrades[i][0]])).append("级").toString(), 120, top + 15 + 20, 17);
            if (upgrades[i][1] == 0) {
                SkillData skill = new SkillData(RoleSystem.roleSkillIds[heroIds[upgrades[i][0]]][upgrades[i][2]], player.skillRanks[heroIds[upgrades[i][0]]][upgrades[i][2]]);
                graphics.setColor(0xddded9);
                graphics.drawString((new StringBuffer()).append("习得").append(skill.name).toString(), 120, top + 15 + 40, 17);
            } else if (upgrades[i][1] == 1) {
                SkillData skill = new SkillData(RoleSystem.roleSkillIds[heroIds[upgrades[i][0]]][upgrades[i][2]], player.skillRanks[heroIds[upgrades[i][0]]][upgrades[i][2]]);
                graphics.setColor(0xddded9);
                graphics.drawString((new StringBuffer()).append(skill.name).append("等级提升").toString(), 120, top + 15 + 40, 17);
            }
            break;
        }

        default:
            return;
        }
    }

    /**
     * Draws every hero's icon, HP and MP numbers and bars along the bottom edge.
     */
    private void drawUnitBars(Graphics graphics) {
        ImageLoader.resetClip(graphics);
        // Slot layout: the icon is a quarter of image 13 wide, and the bars start 5 pixels after
        // it and are 40 wide. With an icon 20 wide, hero i's bars start at x 35 + 70 * i.
        int iconWidth = battleImages[13].getWidth() / 4;
        int height = battleImages[13].getHeight();
        int barOffset = iconWidth + 5;
        int slotWidth = barOffset + 40 + 5;
        for (int i = 0; i < heroCount; i++) {
            // The icon column is the role id, so image 13 covers role ids 0 to 3.
            ImageLoader.drawImageRegion(graphics, battleImages[13], 10 + slotWidth * i, 290, iconWidth * heroIds[i], 0, iconWidth, height, 20);
            // The current value takes anchor 24 and the maximum takes anchor 20 at the same x;
            // these are the Graphics codes for TOP | RIGHT and TOP | LEFT, so the split falls at x
            // + 20, the middle of the bar.
            ImageLoader.drawNumberText(graphics, (new StringBuffer()).append(player.getHp(heroIds[i])).append("/").toString(), battleImages[6], barOffset + 10 + slotWidth * i + 20, 288, 24);
            ImageLoader.drawNumberText(graphics, (new StringBuffer()).append(player.computeMaxHp(heroIds[i])).toString(), battleImages[6], barOffset + 10 + slotWidth * i + 20, 288, 20);
            graphics.setColor(0);
            graphics.drawRect(barOffset + 10 + slotWidth * i, 295, 40, 4);
            graphics.setColor(0xff0000);
            // The bar fill is 39 * hp / maxHp pixels wide; 50 of 200 HP gives 9.
            graphics.fillRect(barOffset + 10 + slotWidth * i + 1, 296, (39 * player.getHp(heroIds[i])) / player.computeMaxHp(heroIds[i]), 3);
            ImageLoader.drawNumberText(graphics, (new StringBuffer()).append(player.getMp(heroIds[i])).append("/").toString(), battleImages[6], barOffset + 10 + slotWidth * i + 20, 303, 24);
            ImageLoader.drawNumberText(graphics, (new StringBuffer()).append(player.computeMaxMp(heroIds[i])).toString(), battleImages[6], barOffset + 10 + slotWidth * i + 20, 303, 20);
            graphics.setColor(0);
            graphics.drawRect(barOffset + 10 + slotWidth * i, 310, 40, 4);
            graphics.setColor(255);
            graphics.fillRect(barOffset + 10 + slotWidth * i + 1, 311, (39 * player.getMp(heroIds[i])) / player.computeMaxMp(heroIds[i]), 3);
        }

    }

    /**
     * Draws the detailed panel for one hero: portrait, name, HP and MP bars with numbers, and
     * rage.
     */
    private void drawHeroStatus(Graphics graphics, int i) {
        ImageLoader.resetClip(graphics);
        // A new portrait sprite and actor are built on every call from GameCanvas.getSpritePaths()
        // and drawn in pose 6 at (-15, 340).
        Sprite sprite = new Sprite(GameCanvas.getSpritePaths(heroIds[i])[0], GameCanvas.getSpritePaths(heroIds[i])[1]);
        Actor actor = new Actor(sprite, 4, -15, 340);
        actor.setAnimation(6);
        actor.draw(graphics, 0, 0);
        // The name strip in image 18 holds one 15-pixel row per role id. The clip shows row
        // heroIds[i] by shifting the image up.
        graphics.setClip(8, 10, 53, 15);
        graphics.drawImage(battleImages[18], 8, 10 - heroIds[i] * 15, 0);
        ImageLoader.resetClip(graphics);
        graphics.drawImage(battleImages[10], 115, 315, 36);
        ImageLoader.drawNumberText(graphics, (new StringBuffer()).append(player.getHp(heroIds[i])).append("/").toString(), battleImages[6], 158 + (battleImages[11].getWidth() >> 1), 300 - battleImages[11].getHeight() / 3 - 7, 24);
        ImageLoader.drawNumberText(graphics, (new StringBuffer()).append(player.computeMaxHp(heroIds[i])).toString(), battleImages[6], 158 + (battleImages[11].getWidth() >> 1), 300 - battleImages[11].getHeight() / 3 - 7, 20);
        // Image 11 holds three bands: the bottom third is the empty bar, the top third the HP fill
        // and the middle third the MP fill. Each fill is cropped to the current fraction and
        // anchored BOTTOM | LEFT (36).
        ImageLoader.drawImageRegion(graphics, battleImages[11], 158, 300, 0, (battleImages[11].getHeight() / 3) << 1, battleImages[11].getWidth(), battleImages[11].getHeight() / 3, 36);
        ImageLoader.drawImageRegion(graphics, battleImages[11], 158, 300, 0, 0, (battleImages[11].getWidth() * player.getHp(heroIds[i])) / player.computeMaxHp(heroIds[i]), battleImages[11].getHeight() / 3, 36);
        ImageLoader.drawNumberText(graphics, (new StringBuffer()).append(player.getMp(heroIds[i])).append("/").toString(), battleImages[6], 158 + (battleImages[11].getWidth() >> 1), 320 - battleImages[11].getHeight() / 3 - 7, 24);
        ImageLoader.drawNumberText(graphics, (new StringBuffer()).append(player.computeMaxMp(heroIds[i])).toString(), battleImages[6], 158 + (battleImages[11].getWidth() >> 1), 320 - battleImages[11].getHeight() / 3 - 7, 20);
        ImageLoader.drawImageRegion(graphics, battleImages[11], 158, 320, 0, (battleImages[11].getHeight() / 3) << 1, battleImages[11].getWidth(), battleImages[11].getHeight() / 3, 36);
        ImageLoader.drawImageRegion(graphics, battleImages[11], 158, 320, 0, battleImages[11].getHeight() / 3, (battleImages[11].getWidth() * player.getMp(heroIds[i])) / player.computeMaxMp(heroIds[i]), battleImages[11].getHeight() / 3, 36);
        // The rage number is right-aligned at x 210, beside image 12.
        ImageLoader.drawNumberText(graphics, (new StringBuffer()).append(player.getRage(heroIds[i])).toString(), battleImages[6], 210, 24, 24);
        graphics.drawImage(battleImages[12], 212, 2, 20);
    }

    /**
     * Draws the enemy's name and level at top left and its HP bar at top right from the same bands
     * of image 11, then the hero bars.
     */
    private void drawEnemyStatus(Graphics graphics, int i) {
        ImageLoader.resetClip(graphics);
        graphics.setColor(0xddded9);
        graphics.drawString((new StringBuffer()).append(enemies[i].name).append(" 等级").append(enemies[i].level).toString(), 10, 8, 20);
        ImageLoader.drawNumberText(graphics, (new StringBuffer()).append(enemies[i].hp).append("/").toString(), battleImages[6], 150 + (battleImages[11].getWidth() >> 1), 10, 24);
        ImageLoader.drawNumberText(graphics, (new StringBuffer()).append(enemies[i].maxHp).toString(), battleImages[6], 150 + (battleImages[11].getWidth() >> 1), 10, 20);
        ImageLoader.drawImageRegion(graphics, battleImages[11], 150, 18, 0, (battleImages[11].getHeight() / 3) << 1, battleImages[11].getWidth(), battleImages[11].getHeight() / 3, 20);
        ImageLoader.drawImageRegion(graphics, battleImages[11], 150, 17, 0, 0, (battleImages[11].getWidth() * enemies[i].hp) / enemies[i].maxHp, battleImages[11].getHeight() / 3, 20);
        drawUnitBars(graphics);
    }

    /**
     * Draws a centred one-line message panel, used for the end-of-battle texts.
     */
    private void drawMessage(Graphics graphics, String text) {
        ImageLoader.resetClip(graphics);
        ImageLoader.drawPanel(graphics, uiImages, 0x7f735b, 20, 145, 200, 35);
        graphics.setColor(0xddded9);
        graphics.drawString(text, 120, 150, 17);
    }

    // draws heroes, enemies and effects sorted by their y position
    private void drawUnitLayer(Graphics g, Actor heroes[], int heroCount, Actor enemiesArr[],
            int enemyCount, Actor effects[], int effectCount) {
        // Heroes fill indices 0 to heroCount - 1, enemies the next enemyCount, and effects the
        // rest. The home-position snapping below relies on this layout.
        int total = heroCount + enemyCount;
        if (effects != null) total += effectCount;
        Actor actors[] = new Actor[total];
        int sortY[] = new int[total];
        int sortIdx[] = new int[total];
        for (int k = 0; k < total; k++) {
            if (k < heroCount) {
                actors[k] = heroes[k];
                sortY[k] = heroes[k].y;
                sortIdx[k] = k;
            } else if (k < heroCount + enemyCount) {
                actors[k] = enemiesArr[k - heroCount];
                sortY[k] = enemiesArr[k - heroCount].y;
                sortIdx[k] = k;
            } else {
                actors[k] = effects[k - heroCount - enemyCount];
                sortY[k] = effects[k - heroCount - enemyCount].y;
                sortIdx[k] = k;
            }
        }

        // Swap-sorts by y in ascending order, carrying the original indices. Units lower on screen
        // are drawn later, so they overlap those above them.
        for (int k = 0; k < total; k++) {
            for (int j = k + 1; j < total; j++) {
                if (sortY[k] > sortY[j]) {
                    int swap = sortY[k];
                    sortY[k] = sortY[j];
                    sortY[j] = swap;
                    swap = sortIdx[k];
                    sortIdx[k] = sortIdx[j];
                    sortIdx[j] = swap;
                }
            }

        }

        for (int k = 0; k < total; k++) {
            // Effect slots may be empty. Inactive actors are not drawn, but their damage numbers
            // still run.
            if (actors[sortIdx[k]] == null) continue;
            if (actors[sortIdx[k]].active) {
                actors[sortIdx[k]].draw(g, 0, 0);
            }
            // A damage number rises 2 pixels a frame from 50 pixels above the unit, 20 further
            // left for heroes, and disappears after 11 frames. It is drawn in the style of the
            // shared hitKind.
            if (actors[sortIdx[k]].showDamage) {
                actors[sortIdx[k]].damageTimer += 2;
                if (actors[sortIdx[k]].kind == 0) {
                    drawDamageNumber(g, hitKind, actors[sortIdx[k]].damageValue, actors[sortIdx[k]].x - 20, actors[sortIdx[k]].y - 50 - actors[sortIdx[k]].damageTimer);
                } else {
                    drawDamageNumber(g, hitKind, actors[sortIdx[k]].damageValue, actors[sortIdx[k]].x, actors[sortIdx[k]].y - 50 - actors[sortIdx[k]].damageTimer);
                }
                // When the number ends, a unit that is not bleeding returns to its home x: a hero
                // only when its state is 0, an enemy always. Effects are never moved, because
                // their kinds are not 0 or 1.
                if (actors[sortIdx[k]].damageTimer > 20) {
                    actors[sortIdx[k]].damageTimer = 0;
                    actors[sortIdx[k]].showDamage = false;
                    if (actors[sortIdx[k]].bleedTimer <= 0) {
                        if (actors[sortIdx[k]].kind == 0) {
                            if (actors[sortIdx[k]].state == 0) {
                                actors[sortIdx[k]].x = heroPos[sortIdx[k]][0];
                            }
                        } else if (actors[sortIdx[k]].kind == 1) {
                            actors[sortIdx[k]].x = enemyPos[sortIdx[k] - heroCount][0];
                        }
                    }
                }
            } else {
                actors[sortIdx[k]].damageTimer = 0;
            }
        }
    }

    /**
     * Draws one floating value 20 pixels left of x, chosen by kind: 0 "-value" in image 15 digits,
     * 1 image 16, 2 "-value" in image 17 digits, 3 "+value" in image 15 digits.
     */
    private void drawDamageNumber(Graphics g, int kind, int value, int x, int y) {
        ImageLoader.resetClip(g);
        x -= 20;
        if (kind == 0) {
            ImageLoader.drawNumberAt(g, (new StringBuffer()).append("-").append(value).toString(), battleImages[15], x, y);
            return;
        }
        if (kind == 1) {
            g.drawImage(battleImages[16], x, y, 0);
            return;
        }
        if (kind == 2) {
            ImageLoader.drawNumberAt(g, (new StringBuffer()).append("-").append(value).toString(), battleImages[17], x, y);
            return;
        }
        if (kind == 3) {
            ImageLoader.drawNumberAt(g, (new StringBuffer()).append("+").append(value).toString(), battleImages[15], x, y);
        }
    }

    /**
     * Applies the selected inventory item to hero i and stores the gain in damageValue for
     * display; the caller consumes the item afterwards.
     */
    private void applyItem(int i) {
        if (player.inventory.items[menuRow + scrollOffset].kind == 0) {
            // Items that restore both HP and MP skip the HP check, so they also raise a fallen
            // hero. Both at 100 means a full restore, with rage set to 100.
            if (player.inventory.items[menuRow + scrollOffset].hpPercent > 0 && player.inventory.items[menuRow + scrollOffset].mpPercent > 0) {
                if (player.inventory.items[menuRow + scrollOffset].hpPercent == 100 && player.inventory.items[menuRow + scrollOffset].mpPercent == 100) {
                    heroUnits[i].damageValue = addCapped(player.getHp(heroIds[i]), player.computeMaxHp(heroIds[i]), player.computeMaxHp(heroIds[i])) - player.getHp(heroIds[i]);
                    player.setHp(heroIds[i], player.computeMaxHp(heroIds[i]));
                    player.setMp(heroIds[i], player.computeMaxMp(heroIds[i]));
                    player.setRage(heroIds[i], 100);
                    heroUnits[i].setAnimation(0);
                    return;
                }
                // The gain is percent of the maximum plus a flat amount, capped at the maximum.
                // With max HP 300, hpPercent 20, hpAmount 50 and 100 HP, the result is 100 + 60 +
                // 50 = 210, shown as +110.
                heroUnits[i].damageValue = addCapped(player.getHp(heroIds[i]), (player.computeMaxHp(heroIds[i]) * player.inventory.items[menuRow + scrollOffset].hpPercent) / 100 + player.inventory.items[menuRow + scrollOffset].hpAmount, player.computeMaxHp(heroIds[i])) - player.getHp(heroIds[i]);
                player.setHp(heroIds[i], addCapped(player.getHp(heroIds[i]), (player.computeMaxHp(heroIds[i]) * player.inventory.items[menuRow + scrollOffset].hpPercent) / 100 + player.inventory.items[menuRow + scrollOffset].hpAmount, player.computeMaxHp(heroIds[i])));
                player.setMp(heroIds[i], addCapped(player.getMp(heroIds[i]), (player.computeMaxMp(heroIds[i]) * player.inventory.items[menuRow + scrollOffset].mpPercent) / 100 + player.inventory.items[menuRow + scrollOffset].mpAmount, player.computeMaxMp(heroIds[i])));
                if (player.getHp(heroIds[i]) > (player.computeMaxHp(heroIds[i]) * 3) / 10) {
                    heroUnits[i].setAnimation(0);
                } else {
                    heroUnits[i].setAnimation(4);
                }
            } else if (player.getHp(heroIds[i]) > 0) {
                // Single-stat items work only on a hero with HP left. An MP item shows its MP gain
                // as the number.
                if (player.inventory.items[menuRow + scrollOffset].hpPercent > 0 && player.inventory.items[menuRow + scrollOffset].mpPercent == 0) {
                    heroUnits[i].damageValue = addCapped(player.getHp(heroIds[i]), (player.computeMaxHp(heroIds[i]) * player.inventory.items[menuRow + scrollOffset].hpPercent) / 100 + player.inventory.items[menuRow + scrollOffset].hpAmount, player.computeMaxHp(heroIds[i])) - player.getHp(heroIds[i]);
                    player.setHp(heroIds[i], addCapped(player.getHp(heroIds[i]), (player.computeMaxHp(heroIds[i]) * player.inventory.items[menuRow + scrollOffset].hpPercent) / 100 + player.inventory.items[menuRow + scrollOffset].hpAmount, player.computeMaxHp(heroIds[i])));
                    if (player.getHp(heroIds[i]) > (player.computeMaxHp(heroIds[i]) * 3) / 10) {
                        heroUnits[i].setAnimation(0);
                    } else {
                        heroUnits[i].setAnimation(4);
                    }
                } else if (player.inventory.items[menuRow + scrollOffset].hpPercent == 0 && player.inventory.items[menuRow + scrollOffset].mpPercent > 0) {
                    heroUnits[i].damageValue = addCapped(player.getMp(heroIds[i]), (player.computeMaxMp(heroIds[i]) * player.inventory.items[menuRow + scrollOffset].mpPercent) / 100 + player.inventory.items[menuRow + scrollOffset].mpAmount, player.computeMaxMp(heroIds[i])) - player.getMp(heroIds[i]);
                    player.setMp(heroIds[i], addCapped(player.getMp(heroIds[i]), (player.computeMaxMp(heroIds[i]) * player.inventory.items[menuRow + scrollOffset].mpPercent) / 100 + player.inventory.items[menuRow + scrollOffset].mpAmount, player.computeMaxMp(heroIds[i])));
                    return;
                }
            }
        } else if (player.inventory.items[menuRow + scrollOffset].kind == 1) {
            // Kind 1 raises rage by hpPercent, capped at 100.
            player.setRage(heroIds[i], addCapped(player.getRage(heroIds[i]), player.inventory.items[menuRow + scrollOffset].hpPercent, 100));
        } else if (player.inventory.items[menuRow + scrollOffset].kind == 2 && heroDelay[i] == player.inventory.items[menuRow + scrollOffset].hpPercent + 1) {
            // Kind 2 zeroes heroDelay only when it equals hpPercent + 1.
            heroDelay[i] = 0;
        }
    }

    /**
     * Creates an effect actor and places it in the pool. The kind tells other code how to treat
     * it: 2 death, 3 skill effect, 4 status marker that follows its owner, 5 hit, cast or use
     * effect. The state picks the animation and is the key isEffectDone() looks up.
     */
    private void spawnEffect(int owner, int kind, int state, int x, int y, boolean heroSide) {
        Actor actor = new Actor(effectSprite, owner, kind, x, y);
        actor.ownerIndex = owner;
        actor.kind = kind;
        actor.x = x;
        // The 2-pixel y offset sorts the effect just after its owner in drawUnitLayer(), so it
        // draws on top.
        actor.y = y + 2;
        actor.heroSide = heroSide;
        actor.setAnimation(state);
        actor.active = true;
        boolean replaced = false;
        // An inactive slot with the same state is reused; otherwise the effect is appended and
        // effectCount grows, with effects.length of 100 as the hard limit.
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != state || effects[i].active) {
                continue;
            }
            effects[i] = actor;
            replaced = true;
            break;
        }

        if (!replaced) {
            effects[effectCount++] = actor;
        }
    }

    /**
     * Returns 1 for a dodge, 2 for a critical and 0 otherwise. Dodge is rolled first, so a dodged
     * hit is never critical; both chances are out of 100.
     */
    private static int rollHitKind(int dodge, int crit) {
        if (ImageLoader.chance(dodge, 100)) {
            return 1;
        }
        if (ImageLoader.chance(crit, 100)) {
            return 2;
        }
        return 0;
    }

    /**
     * Takes the selected skill's cost from the active hero's MP (cost type 0) or rage (cost type
     * 1).
     */
    private void paySkillCost() {
        int costType;
        if ((costType = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].costType) == 0) {
            int cost = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].cost;
            player.setMp(heroIds[activeHero], player.getMp(heroIds[activeHero]) - cost);
        } else if (costType == 1) {
            int cost = player.skillList[heroIds[activeHero]][menuRow + scrollOffset].cost;
            player.setRage(heroIds[activeHero], player.getRage(heroIds[activeHero]) - cost);
        }
    }

    /**
     * Returns the first index from start onward, wrapping at count, where alive is true. It recurses
     * until one is found, so an all-false array never returns.
     */
    private int nextAlive(boolean alive[], int start, int count) {
        int index = start;
        // With alive {false, true, false} and start 2, index 2 is false, the search wraps to 0,
        // which is false, and returns 1. A start past the end begins again at 0.
        if (start > count - 1) {
            index = 0;
        }
        if (!alive[index]) {
            index++;
            if (index > count - 1) {
                index = 0;
            }
            index = nextAlive(alive, index, count);
        }
        return index;
    }

    /**
     * Mirror of nextAlive(): it searches downward from start, wrapping from 0 to count - 1, and
     * recurses without end when no entry is true.
     */
    private int prevAlive(boolean alive[], int start, int count) {
        int index = start;
        if (start < 0) {
            index = count - 1;
        }
        if (!alive[index]) {
            index--;
            if (index < 0) {
                index = count - 1;
            }
            index = prevAlive(alive, index, count);
        }
        return index;
    }

    /**
     * Returns true once any effect with this animation state has finished. Death and hit effects
     * (kinds 2 and 5) count even when inactive; other kinds count only while active. On success
     * every effect with that state is deactivated; with no such effect in the pool it keeps
     * returning false.
     */
    private boolean isEffectDone(int state) {
        boolean finished = false;
        for (int k = 0; k < effectCount; k++) {
            if (effects[k].state == state) {
                if (effects[k].kind == 2 || effects[k].kind == 5) {
                    if (effects[k].isAnimDone()) {
                        finished = true;
                        break;
                    }
                } else if (effects[k].active && effects[k].isAnimDone()) {
                    finished = true;
                    break;
                }
            }
        }

        if (finished) {
            for (int j = 0; j < effectCount; j++) {
                if (effects[j].state == state) {
                    effects[j].active = false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Guard: adds half of computeDefense as a defence bonus for two rounds and ends the hero's
     * action.
     */
    private void guardAction() {
        // Defence 45 gives a bonus of 22. advanceTurn() counts the timer down at the end of each
        // hero round, so the bonus holds through the next two enemy turns.
        heroUnits[activeHero].defBonus = player.computeDefense(heroIds[activeHero]) >> 1;
        heroUnits[activeHero].defBonusTimer = 2;
        // Effect state 35 plays over the guarding hero.
        spawnEffect(activeHero, 5, 35, heroUnits[activeHero].x, heroUnits[activeHero].y, true);
        heroAlive[activeHero] = false;
        advanceTurn(activeHero);
    }

    /**
     * Called whenever hero i finishes an action. It applies i's bleed, then ends the battle in
     * victory, passes control to the next ready hero, or closes the hero round.
     */
    private void advanceTurn(int i) {
        if (heroUnits[i].bleedTimer > 0) {
            heroUnits[i].showDamage = true;
            heroUnits[i].damageTimer = 0;
            hitKind = 0;
            heroUnits[i].damageValue = heroUnits[i].bleedDamage;
            player.setHp(heroIds[i], subtractFloor(player.getHp(heroIds[i]), heroUnits[i].damageValue));
            if (player.getHp(heroIds[i]) <= 0) {
                heroUnits[i].setAnimation(5);
                heroAlive[i] = false;
            } else if (player.getHp(heroIds[i]) <= (player.computeMaxHp(heroIds[i]) * 3) / 10) {
                heroUnits[i].setAnimation(4);
            }
        }
        heroTurn = false;
        // Victory is checked after the bleed tick, so the hero's bleed still lands on the winning
        // action.
        boolean allDead = true;
        for (int j = 0; j < enemies.length; j++) {
            if (enemies[j].hp > 0) {
                allDead = false;
            }
        }

        if (allDead) {
            menuRow = 0;
            phase = 11;
            return;
        }
        // The lowest-index ready hero goes next: phase 12 if it is confused, otherwise phase 0
        // with it as activeHero.
        for (int k = 0; k < heroAlive.length; k++) {
            if (!heroAlive[k]) {
                continue;
            }
            if (heroUnits[k].skipTimer > 0) {
                heroTurn = true;
                confusedStep = 0;
                phase = 12;
            } else {
                heroTurn = true;
                activeHero = k;
                phase = 0;
            }
            break;
        }

        // With no hero ready, every hero's timers count down one round, and each timer that
        // expires hides that hero's first active marker. The enemy turn then starts in sub-phase
        // 0.
        if (!heroTurn) {
            menuRow = 0;
            activeHero = 0;
            for (int l = 0; l < heroCount; l++) {
                if (heroUnits[l].atkBonusTimer > 0) {
                    heroUnits[l].atkBonusTimer--;
                    if (heroUnits[l].atkBonusTimer == 0) {
                        heroUnits[l].atkBonus = 0;
                        if (findAllyEffect(l) >= 0 && effects[findAllyEffect(l)].kind == 4 && effects[findAllyEffect(l)].heroSide) {
                            effects[findAllyEffect(l)].active = false;
                        }
                    }
                }
                if (heroUnits[l].defBonusTimer > 0) {
                    heroUnits[l].defBonusTimer--;
                    if (heroUnits[l].defBonusTimer == 0) {
                        heroUnits[l].defBonus = 0;
                        if (findAllyEffect(l) >= 0 && effects[findAllyEffect(l)].kind == 4 && effects[findAllyEffect(l)].heroSide) {
                            effects[findAllyEffect(l)].active = false;
                        }
                    }
                }
                if (heroUnits[l].critBonusTimer > 0) {
                    heroUnits[l].critBonusTimer--;
                    if (heroUnits[l].critBonusTimer == 0 && findAllyEffect(l) >= 0 && effects[findAllyEffect(l)].kind == 4 && effects[findAllyEffect(l)].heroSide) {
                        effects[findAllyEffect(l)].active = false;
                    }
                }
                if (heroUnits[l].bleedTimer > 0) {
                    heroUnits[l].bleedTimer--;
                    // Bleed loses a third of its strength each round, so 30 becomes 20 and then
                    // 13.
                    heroUnits[l].bleedDamage = (heroUnits[l].bleedDamage << 1) / 3;
                    if (heroUnits[l].bleedTimer == 0) {
                        heroUnits[l].bleedDamage = 0;
                        if (findAllyEffect(l) >= 0 && effects[findAllyEffect(l)].kind == 4 && effects[findAllyEffect(l)].heroSide) {
                            effects[findAllyEffect(l)].active = false;
                        }
                    }
                }
                if (heroUnits[l].skipTimer <= 0) {
                    continue;
                }
                heroUnits[l].skipTimer--;
                if (heroUnits[l].skipTimer == 0 && findAllyEffect(l) >= 0 && effects[findAllyEffect(l)].kind == 4 && effects[findAllyEffect(l)].heroSide) {
                    effects[findAllyEffect(l)].active = false;
                }
            }

            // During the enemy turn heroAlive marks the heroes that can be hit: a stunned hero
            // loses its own turn but stays a target. The round's end rebuilds it for the heroes.
            for (int k = 0; k < heroAlive.length; k++) {
                heroAlive[k] = player.getHp(heroIds[k]) > 0;
            }
            refreshEnemyAlive();
            subPhase = 0;
            phase = 8;
        }
    }

    /**
     * Returns value - amount but never less than 0, so 5 - 8 gives 0. Every damage and HP loss
     * goes through it.
     */
    private static int subtractFloor(int value, int amount) {
        int result = 0;
        if (value - amount >= 0) {
            result = value - amount;
        }
        return result;
    }

    /**
     * Returns value+amount capped at max, so a heal never exceeds the maximum.
     */
    private static int addCapped(int value, int amount, int max) {
        int result;
        if (value + amount >= max) {
            result = max;
        } else {
            result = value + amount;
        }
        return result;
    }

    /**
     * Ready means HP left and no critBonusTimer, so a held hero sits out its turn.
     * updateEnemyTurn() calls it when a round closes.
     */
    public final void refreshHeroAlive() {
        for (int i = 0; i < heroAlive.length; i++) {
            if (player.getHp(heroIds[i]) > 0 && heroUnits[i].critBonusTimer <= 0) {
                heroAlive[i] = true;
            } else {
                heroAlive[i] = false;
            }
        }

    }

    /**
     * Rebuilds enemyAlive from each actor's active flag, which this class clears when an enemy
     * dies.
     */
    public final void refreshEnemyAlive() {
        for (int i = 0; i < enemyAlive.length; i++) {
            // A stunned enemy stays a target; its turn is skipped in updateEnemyTurn().
            if (enemyUnits[i].active) {
                enemyAlive[i] = true;
            } else {
                enemyAlive[i] = false;
            }
        }

    }

    // a confused hero walks up to another hero and hits him
    private void meleeAllyMove(int i, int j) {
        switch (moveStep) {
        case 0: {
            boolean reachedX = false;
            boolean reachedY = false;
            // Each step is a fifth of the distance between home positions, and both axis checks
            // run twice per frame, so the walk covers up to two steps a frame. From (180, 160) to
            // a hero at (180, 240), y goes to 176 and 192, then 208 and 224, and on the third
            // frame the hero has arrived.
            int stepX = (heroPos[i][0] - (heroPos[j][0] + 20)) / 5;
            int stepY = Math.abs(heroPos[i][1] - heroPos[j][1]) / 5;
            if (heroUnits[i].x > heroUnits[j].x + 20) {
                heroUnits[i].x -= stepX;
            } else {
                reachedX = true;
            }
            if (heroUnits[i].y > heroPos[j][1] + stepY) {
                heroUnits[i].y -= stepY;
            } else if (heroUnits[i].y < heroPos[j][1] - stepY) {
                heroUnits[i].y += stepY;
            } else {
                reachedY = true;
            }
            if (heroUnits[i].x > heroUnits[j].x + 20) {
                heroUnits[i].x -= stepX;
            } else {
                reachedX = true;
            }
            if (heroUnits[i].y > heroUnits[j].y + stepY) {
                heroUnits[i].y -= stepY;
            } else if (heroUnits[i].y < heroUnits[j].y - stepY) {
                heroUnits[i].y += stepY;
            } else {
                reachedY = true;
            }
            // Once there, the hero waits six frames; then the target recoils 5 pixels to the left
            // and attack pose 2 plays.
            if (reachedX && reachedY) {
                frameCounter++;
                if (frameCounter > 5) {
                    heroUnits[j].x = heroPos[j][0] - 5;
                    heroUnits[i].setAnimation(2);
                    moveStep = 1;
                    frameCounter = 0;
                    return;
                }
            }
            break;
        }

        case 1:
            // When the pose ends, the hit resolves with the attacker's crit and the target's
            // dodge, and the attacker jumps straight home.
            if (heroUnits[i].isAnimDone()) {
                spawnEffect(j, 5, 2, heroUnits[j].x, heroUnits[j].y, true);
                heroUnits[j].showDamage = true;
                hitKind = rollHitKind(player.computeDodge(heroIds[j]), player.computeCrit(heroIds[i]));
                // Uses the same damage roll as a hit on an enemy, minus the target's defence
                // and guard bonus.
                int damage = ImageLoader.random(player.computeMinAttack(heroIds[i]), player.computeMaxAttack(heroIds[i]));
                heroUnits[j].damageValue = subtractFloor(damage * (100 + heroUnits[i].atkBonus) / 100, player.computeDefense(heroIds[j]) + heroUnits[j].defBonus);
                if (hitKind == 1) {
                    heroUnits[j].damageValue = 0;
                } else if (hitKind == 2) {
                    heroUnits[j].damageValue += heroUnits[j].damageValue;
                }
                player.setHp(heroIds[j], subtractFloor(player.getHp(heroIds[j]), heroUnits[j].damageValue));
                if (player.getHp(heroIds[j]) <= 0) {
                    heroUnits[j].setAnimation(5);
                    heroAlive[j] = false;
                } else if (player.getHp(heroIds[j]) <= (player.computeMaxHp(heroIds[j]) * 3) / 10) {
                    heroUnits[j].setAnimation(4);
                }
                if (player.getHp(heroIds[i]) <= (player.computeMaxHp(heroIds[i]) * 3) / 10) {
                    heroUnits[i].setAnimation(4);
                } else {
                    heroUnits[i].setAnimation(0);
                }
                heroUnits[i].x = heroPos[i][0];
                heroUnits[i].y = heroPos[i][1];
                moveStep = 2;
                return;
            }
            break;

        // Three frames pass before the turn ends.
        case 2:
            frameCounter++;
            if (frameCounter > 2) {
                frameCounter = 0;
                moveStep = 3;
                return;
            }
            break;

        // Ends the confused hero's action through advanceTurn().
        case 3:
            menuRow = 0;
            moveStep = 0;
            confusedStep = 0;
            heroAlive[i] = false;
            advanceTurn(i);
            break;

        default:
            return;
        }
    }

    /**
     * Clears critBonusTimer, bleed and skipTimer but keeps the attack and guard bonuses. Unlike
     * resetEnemyStatus(), it leaves marker effects alone.
     */
    private void resetHeroStatus(int i) {
        heroUnits[i].critBonusTimer = 0;
        heroUnits[i].bleedDamage = 0;
        heroUnits[i].bleedTimer = 0;
        heroUnits[i].skipTimer = 0;
    }

    /**
     * Counts down enemy bonuses and statuses at the end of a round, mirroring the hero countdown
     * in advanceTurn(). Each timer drops by one; when it reaches 0, its value is cleared and the
     * enemy's first active marker is hidden.
     */
    private void tickEnemyStatus() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemyUnits[i].atkBonusTimer > 0) {
                enemyUnits[i].atkBonusTimer--;
                if (enemyUnits[i].atkBonusTimer == 0) {
                    enemyUnits[i].atkBonus = 0;
                    if (findEnemyEffect(i) >= 0 && effects[findEnemyEffect(i)].kind == 4 && !effects[findEnemyEffect(i)].heroSide) {
                        effects[findEnemyEffect(i)].active = false;
                    }
                }
            }
            if (enemyUnits[i].defBonusTimer > 0) {
                enemyUnits[i].defBonusTimer--;
                if (enemyUnits[i].defBonusTimer == 0) {
                    enemyUnits[i].defBonus = 0;
                    if (findEnemyEffect(i) >= 0 && effects[findEnemyEffect(i)].kind == 4 && !effects[findEnemyEffect(i)].heroSide) {
                        effects[findEnemyEffect(i)].active = false;
                    }
                }
            }
            if (enemyUnits[i].critBonusTimer > 0) {
                enemyUnits[i].critBonusTimer--;
                if (enemyUnits[i].critBonusTimer == 0 && findEnemyEffect(i) >= 0 && effects[findEnemyEffect(i)].kind == 4 && !effects[findEnemyEffect(i)].heroSide) {
                    effects[findEnemyEffect(i)].active = false;
                }
            }
            if (enemyUnits[i].bleedTimer > 0) {
                enemyUnits[i].bleedTimer--;
                // Bleed decays to two thirds each round, as it does for heroes.
                enemyUnits[i].bleedDamage = (enemyUnits[i].bleedDamage << 1) / 3;
                if (enemyUnits[i].bleedTimer == 0) {
                    enemyUnits[i].bleedDamage = 0;
                    if (findEnemyEffect(i) >= 0 && effects[findEnemyEffect(i)].kind == 4 && !effects[findEnemyEffect(i)].heroSide) {
                        effects[findEnemyEffect(i)].active = false;
                    }
                }
            }
            if (enemyUnits[i].skipTimer <= 0) {
                continue;
            }
            enemyUnits[i].skipTimer--;
            if (enemyUnits[i].skipTimer == 0 && findEnemyEffect(i) >= 0 && effects[findEnemyEffect(i)].kind == 4 && !effects[findEnemyEffect(i)].heroSide) {
                effects[findEnemyEffect(i)].active = false;
            }
        }

    }

    /**
     * Clears critBonusTimer, bleed and skipTimer and hides one active marker on the enemy. It runs
     * when a new status lands and when the enemy dies.
     */
    private void resetEnemyStatus(int i) {
        enemyUnits[i].critBonusTimer = 0;
        enemyUnits[i].bleedDamage = 0;
        enemyUnits[i].bleedTimer = 0;
        enemyUnits[i].skipTimer = 0;
        if (findEnemyEffect(i) >= 0) {
            effects[findEnemyEffect(i)].active = false;
        }
    }

    /**
     * Adds pendingExp to hero i and levels up as many times as it covers. With 80 of 100 exp and
     * 50 pending, 20 fills the level; the hero rises, HP and MP refill, exp resets to 0, and the
     * call repeats with 30. Each level's threshold must be above 0 for the recursion to stop.
     */
    private void addExp(int i) {
        int level = player.getLevel(heroIds[i]);
        if (player.getExp(heroIds[i]) + heroUnits[i].pendingExp >= player.getNextLevelExp(heroIds[i])) {
            heroUnits[i].pendingExp = heroUnits[i].pendingExp - (player.getNextLevelExp(heroIds[i]) - player.getExp(heroIds[i]));
            level++;
            player.setLevel(heroIds[i], level);
            player.setHp(heroIds[i], player.computeMaxHp(heroIds[i]));
            player.setMp(heroIds[i], player.computeMaxMp(heroIds[i]));
            player.setExp(heroIds[i], 0);
            addExp(i);
            return;
        }
        player.setExp(heroIds[i], player.getExp(heroIds[i]) + heroUnits[i].pendingExp);
    }

    /**
     * Returns the index of the first active kind 4 marker on the enemy side owned by enemy i, or
     * -1. An exception, such as from an empty slot, is printed and also gives -1.
     */
    private int findEnemyEffect(int i) {
        try {
            for (int j = 0; j < effectCount; j++) {
                if (effects[j].active && !effects[j].heroSide && effects[j].kind == 4 && effects[j].ownerIndex == i) {
                    return j;
                }
            }

            return -1;
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("enemykilld").append(exception).toString());
        }
        return -1;
    }

    /**
     * Runs the same search on the hero side.
     */
    private int findAllyEffect(int i) {
        try {
            for (int j = 0; j < effectCount; j++) {
                if (effects[j].active && effects[j].heroSide && effects[j].kind == 4 && effects[j].ownerIndex == i) {
                    return j;
                }
            }

            return -1;
        } catch (Exception exception) {
            System.out.println((new StringBuffer()).append("roleskilld").append(exception).toString());
        }
        return -1;
    }

    // a hero walks up to an enemy and hits it
    private void meleeHeroMove(int i, int j) {
        switch (moveStep) {
        case 0: {
            boolean reachedX = false;
            boolean reachedY = false;
            // The hero walks left toward the enemy in about five steps. Hero at (180, 160) and a
            // lone enemy at (40, 189): stepX = (180 - 50) / 5 = 26, so x runs 180, 154, 128, 102,
            // 76 and stops once it is no longer past 50 + 26; stepY = 6 takes y from 160 to 190 in
            // five steps.
            int stepX = (heroPos[i][0] - (enemyPos[j][0] + 10)) / 5;
            int stepY = Math.abs(heroPos[i][1] - (enemyPos[j][1] + 1)) / 5;
            if (heroUnits[i].x > enemyUnits[j].x + 10 + stepX) {
                heroUnits[i].x -= stepX;
            } else {
                reachedX = true;
            }
            if (heroUnits[i].y > enemyPos[j][1] + 1 + stepY) {
                heroUnits[i].y -= stepY;
            } else if (heroUnits[i].y < enemyPos[j][1] + 1) {
                heroUnits[i].y += stepY;
            } else {
                reachedY = true;
            }
            // Once both axes have arrived, the hero waits three frames, knocks the enemy 5 pixels
            // to the left and plays attack pose 2.
            if (reachedX && reachedY) {
                frameCounter++;
                if (frameCounter > 2) {
                    enemyUnits[j].x = enemyPos[j][0] - 5;
                    heroUnits[i].setAnimation(2);
                    moveStep = 1;
                    frameCounter = 0;
                    return;
                }
            }
            break;
        }

        case 1:
            // When the attack pose ends, hit effect state 1 plays and damage comes from the
            // min-max roll scaled by atkBonus, minus the enemy's defence, using the enemy's dodge
            // and the hero's crit. The hero jumps home, and the enemy's recoil is undone when its
            // damage number ends.
            if (heroUnits[i].isAnimDone()) {
                spawnEffect(j, 5, 1, enemyUnits[j].x, enemyUnits[j].y, false);
                enemyUnits[j].showDamage = true;
                hitKind = rollHitKind(enemies[j].dodge, player.computeCrit(heroIds[i]));
                int damage = ImageLoader.random(player.computeMinAttack(heroIds[i]), player.computeMaxAttack(heroIds[i]));
                enemyUnits[j].damageValue = subtractFloor(damage * (100 + heroUnits[i].atkBonus) / 100, enemies[j].defense);
                if (hitKind == 1) {
                    enemyUnits[j].damageValue = 0;
                } else if (hitKind == 2) {
                    enemyUnits[j].damageValue += enemyUnits[j].damageValue;
                }
                enemies[j].hp = subtractFloor(enemies[j].hp, enemyUnits[j].damageValue);
                if (player.getHp(heroIds[i]) <= (player.computeMaxHp(heroIds[i]) * 3) / 10) {
                    heroUnits[i].setAnimation(4);
                } else {
                    heroUnits[i].setAnimation(0);
                }
                heroUnits[i].x = heroPos[i][0];
                heroUnits[i].y = heroPos[i][1];
                moveStep = 2;
                return;
            }
            break;

        // Death is checked three frames later; a slain enemy is removed from drawing and
        // targeting.
        case 2:
            frameCounter++;
            if (frameCounter > 2) {
                if (enemies[j].hp <= 0) {
                    resetEnemyStatus(j);
                    spawnEffect(j, 2, 0, enemyUnits[j].x, enemyUnits[j].y, false);
                    enemyUnits[j].active = false;
                    enemyAlive[j] = false;
                }
                frameCounter = 0;
                moveStep = 3;
                return;
            }
            break;

        // Ends the action; advanceTurn() applies bleed and decides what comes next.
        case 3:
            menuRow = 0;
            moveStep = 0;
            confusedStep = 0;
            heroAlive[i] = false;
            advanceTurn(i);
            break;

        default:
            return;
        }
    }
}
