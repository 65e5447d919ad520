import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean globalFlag = false;
    private String[] primaryLines = null;
    private String[] secondaryLines = null;
    private int progressIndex = 0;
    public int state;
    private int menuIndex;
    private static int animTick = 0;
    private int dialogLine;
    private String[] dialogLines;
    private int eventId;
    static int lastKeyCode = -1;
    static int keyMode = -1;
    private static int stateTimer = 0;
    static boolean confirmPressed = false;
    static boolean paused = false;
    static boolean actionPressed = false;
    static boolean keyLeft = false;
    static boolean keyRight = false;
    static boolean isBattleMode = false;
    static boolean downPressed = false;
    private static boolean globalToggle = false;
    private int sceneStep;
    private static int npcCount;
    private Actor player;
    public static Font font;
    private static Image[] frameTiles = null;
    private Image logoImage;
    private static Image[] splashImages = null;
    private Image[] dialogIcons;
    private Sprite[] loadingSprites;
    private Image loadingImage;
    private static int menuScroll = 0;
    private int textColor;
    private int menuRow;
    private int menuColumn;
    private int subLevel;
    private int maxNum;
    private String[] pages;
    private int page;
    private int slot;
    private int creditsScroll;
    private Image creditsImage;
    private int level;
    private boolean topConsume;
    private boolean introDone;
    private boolean pendingReward;
    private int cameraX;
    private int cameraY;
    private boolean hasSave;
    private int[] typedChars;
    RoleSystem roleSystem;
    public static int sceneNum = 0;
    static Image[] btnImage = null;
    static Image[] panelImages = null;
    private boolean[][] eventFlags;
    private boolean[] chapterFlags;
    private int[][] scriptSteps;
    private boolean waitForKey;
    private boolean inGame;
    private int attempts;
    static int sceneId = 0;
    private int eventStep;

    private void updateDialog() {
        try {
            // reveal the current pair of lines one character at a time
            if (this.typedChars[0] < this.dialogLines[this.dialogLine].length()) {
                this.typedChars[0]++;
            } else {
                this.typedChars[0] = this.dialogLines[this.dialogLine].length();
                // The second line of the pair starts typing only after the first is fully shown,
                // and only when the pair has a second line, so an odd-length array never reads
                // past its end.
                if (this.dialogLines.length > this.dialogLine + 1 && this.typedChars[0] == this.dialogLines[this.dialogLine].length()) {
                    if (this.typedChars[1] < this.dialogLines[this.dialogLine + 1].length()) {
                        this.typedChars[1]++;
                    } else {
                        this.typedChars[1] = this.dialogLines[this.dialogLine + 1].length();
                    }
                }
            }

            // Pages advance two lines at a time; this branch runs while at least one more pair
            // follows the current one, e.g. with 6 lines and dialogLine 0, 1 < 5 holds, so a key
            // press moves to lines 2 and 3.
            if (this.dialogLine + 1 < this.dialogLines.length - 1) {
                if (actionPressed || confirmPressed) {
                    clearKeys();
                    // A key press while either line is still typing only completes both lines; a
                    // second press is needed to move on, so a fast player never skips text unseen.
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
            clearKeys();

            // Same two-press rule as above, applied to the final pair: the first press finishes
            // the typing, the second closes the dialog.
            if (this.typedChars[0] < this.dialogLines[this.dialogLine].length() ||
                    (this.dialogLines.length > this.dialogLine + 1 && this.typedChars[1] < this.dialogLines[this.dialogLine + 1].length())) {
                this.typedChars[0] = this.dialogLines[this.dialogLine].length();
                if (this.dialogLines.length > this.dialogLine + 1) {
                    this.typedChars[1] = this.dialogLines[this.dialogLine + 1].length();
                }
            } else {
                // Counters are reset before endDialog and the follow-up command so the next dialog
                // starts from its first line with nothing typed.
                stateTimer = 0;
                this.dialogLine = 0;
                this.typedChars[0] = 0;
                this.typedChars[1] = 0;
                endDialog();
                // In scripted play each closed dialog counts as one script step, keeping attempts
                // in step with scriptSteps.
                if (inGame) {
                    attempts++;
                }
                // Events 115 and 107 to 109 leave the dialog through their own commands; every
                // other event returns through command 11.
                if (eventId == 115) {
                    handleCommand(42);
                    return;

                } if (eventId == 107 || eventId == 108 || eventId == 109) {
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
     * Screen transitions are paired: even states such as 2, 5, 7, 43 and 45 free resources and
     * load the loading sprites, and the following state (3, 6, 8, 44, 46) drops them again.
     */
    private void loadScreen(int state) {
            // The target state is recorded first and a paint is forced before any resource is
            // freed or loaded, so the screen shows the new state while the slow work runs.
            lastKeyCode = state;


            repaint();
            serviceRepaints();
            stateTimer = 0;
            animTick = 0;
            switch (state) {
                case 0:
                    textColor = 16777215;
                    logoImage = ImageLoader.loadImage("/l0.png");
                    break;

                case 1:
                    animTick = 0;
                    logoImage = null;
                    splashImages = null;
                    break;

                case 2:
                    menuRow = 0;
                    menuColumn = 0;
                    subLevel = 0;
                    maxNum = 0;
                    menuScroll = 0;
                    keyMode = 4;

                    primaryLines = null;
                    secondaryLines = null;
                    repaint();
                    serviceRepaints();
                    this.cameraX = 0;
                    this.cameraY = 0;
                    animTick = 0;
                    sceneStep = 0;
                    npcCount = 0;
                    clearParticles();
                    // The player and caches are released before the loading sprites are created,
                    // so the old scene's images can be collected before the new ones take memory.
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
                    menuIndex = 0;

                    try {
                        // Opening with create set to true makes an empty store on first run, so
                        // hasSave is false rather than an exception.
                        RecordStore rs = RecordStore.openRecordStore("wwtw", true);
                        if (rs.getNumRecords() > 0) {
                            hasSave = true;
                        } else {
                            hasSave = false;
                        }

                        rs.closeRecordStore();
                    } catch (Exception e) {

                    }


                    keyMode = 4;
                    break;

                case 5:
                    pages = null;
                    animTick = 0;
                    player = null;
                    sceneStep = 0;
                    npcCount = 0;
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
                    keyMode = 0;
                    break;

                case 7:
                    creditsImage = null;
                    primaryLines = null;
                    secondaryLines = null;
                    pages = null;
                    animTick = 0;
                    player = null;
                    sceneStep = 0;
                    npcCount = 0;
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

                case 8:
                    loadingSprites = null;
                    loadingImage = null;
                    // States 8 and 46 fall straight through to command 11 once loading has
                    // finished.
                    handleCommand( 11);
                    break;

                case 43:
                    creditsImage = null;
                    keyMode = 0;
                                pages = null;
                                animTick = 0;
                                player = null;
                                sceneStep = 0;
                                npcCount = 0;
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

                case 44:
                    loadingSprites = null;
                    loadingImage = null;
                    creditsScroll = 0;
                    keyMode = 0;
                    break;

                case 45:
                                repaint();
                                serviceRepaints();


                                loadingSprites = new Sprite[3];
                                loadingSprites[0] = new Sprite("/other/l0.sprite", "/other/l0.png");
                                loadingSprites[1] = new Sprite("/other/l1.sprite", "/other/l1.png");
                                loadingSprites[2] = new Sprite("/other/l2.sprite", "/other/l2.png");
                                loadingImage = ImageLoader.loadImage("/other/load.png");

                    break;

                case 46:
                    loadingSprites = null;
                    loadingImage = null;
                    handleCommand(11);
                    break;
            }
        
    }

    /**
     * The last three arguments become the player's start column, row and facing in
     * RoleSystem.playerStart; reload and npc are stored there unchanged.
     */
    private void setState(int state, int reload, int npc, int face) {
        this.state = state;
        this.level = face;
        RoleSystem.playerStart[0] = reload;
        RoleSystem.playerStart[1] = npc;
        RoleSystem.playerStart[2] = this.level;

    }

    /**
     * Looks for the first top level item at level 10 whose id is at least 10 and stores that id in
     * page; returns false when the list is null or nothing matches.
     */
    private boolean setState(int index, int unused) {
        if (roleSystem.inventory.topLevels != null) {
            for (int i = 0; i < roleSystem.inventory.topLevels.length; i++) {
                if (roleSystem.inventory.topLevels[i] != null && roleSystem.inventory.topLevels[i].level == 10) {
                    if (roleSystem.inventory.topLevels[i].id >= 10) {
                        page = roleSystem.inventory.topLevels[i].id;
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    
    private void startNewGame() {
        this.progressIndex = 0;
        sceneId = 0;
        this.eventStep = 0;

        // A new game always gets a fresh 31 by 11 table of event flags, all cleared.
        this.eventFlags = new boolean[31][11];
        for (int i = 0; i < this.eventFlags.length; i++) {
            for (int j = 0; j < this.eventFlags[i].length; j++) {
                this.eventFlags[i][j] = false;
            }
        }
        resetGameData();
        this.introDone = false;
        // The player starts at 110, 160 with the default facing, then the scene is started and
        // loading state 7 begins.
        setState(1, 110, 160, Actor.defaultFacing);
        startBattle(sceneId);
        loadScreen(7);
    }

    /**
     * tickLoading is called between steps so the loading animation keeps moving while the credits
     * image is built.
     */
    private void buildCreditsImage() {
        tickLoading();
        // Only slot 0 creates a new RoleSystem at stage 0; other slots keep the existing one.
        if (slot == 0) {
            this.roleSystem = new RoleSystem();
            this.roleSystem.stage = 0;
        }
        tickLoading();
        this.pages = ImageLoader.wrapText(GameResources.topFormats[slot], 208);
        tickLoading();
        // The text is wrapped to 208 pixels and drawn centred at x 120 on a 240 wide image with 22
        // pixels per line, e.g. 10 wrapped lines give an image 220 pixels high.
        this.creditsImage = Image.createImage(240, this.pages.length * 22);
        tickLoading();
        Graphics g = this.creditsImage.getGraphics();
        tickLoading();
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 240, this.pages.length * 22);
        g.setColor(16777215);
        for (int i = 0; i < this.pages.length; i++) {
            g.drawString(this.pages[i], 120, 0 + i * 22, 17);
        }

        tickLoading();
        tickLoading();
        tickLoading();
        tickLoading();
        tickLoading();

        loadScreen(44);
    }

    private void drawDialogIcons(Graphics g, int x, int y, int width, int height) {
        if (this.dialogIcons != null) {
            g.drawImage(this.dialogIcons[0], x, y, 0);
            // Event 127 shows only the first icon; events 6, 7 and 8 pin the second icon at x 140,
            // and the rest place it 11 pixels right of x, always 21 pixels above y.
            if (eventId != 127) {
                if (eventId == 8 || eventId == 6 || eventId == 7) {
                    g.drawImage(this.dialogIcons[1], 140, y - 21, 0);
                } else {
                    g.drawImage(this.dialogIcons[1], x + 11, y - 21, 0);
                }
            }
        }
    }

    /**
     * The border size is clamped to 32 through 240 wide and 32 through 320 high, while the fill
     * uses the raw width and height; tiles are 16 pixels, so a size that is not a multiple of 16
     * leaves a short gap before the far edge.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        int by = width;
        int bx = height;

        if (width < 32) {
            by = 32;
        } else if (width > 240) {
            by = 240;
        }

        if (height <= 32) {
            bx = 32;
        } else if (height > 320) {
            bx = 320;
        }

        g.setColor(6246012);
        g.fillRect(x + 1, y, width - 2, height);

        int i;
        for (i = 0; i < by / 16; i++) {
            g.drawImage(frameTiles[1], x + i * 16, y, 0);
            // Transform 1 places the same edge tile on the bottom, transform 2 on the right, and
            // transform 3 on the far corner, so one tile set draws the whole frame.
            ImageLoader.drawTransformed(g, frameTiles[1], (byte) 1, x + i * 16, y + bx - 16);
        }

        for (i = 0; i < bx / 16; i++) {
            g.drawImage(frameTiles[2], x, y + (i << 4), 20);
            ImageLoader.drawTransformed(g, frameTiles[2], (byte) 2, x + by - 16, y + (i << 4));
        }

        g.drawImage(frameTiles[0], x, y, 0);
        ImageLoader.drawTransformed(g, frameTiles[0], (byte) 2, x + by - 16, y);
        ImageLoader.drawTransformed(g, frameTiles[0], (byte) 1, x, y + bx - 16);
        ImageLoader.drawTransformed(g, frameTiles[0], (byte) 3, x + by - 16, y + bx - 16);
    }

    /**
     * Draws the border around the full 240 by 320 screen: 15 tiles across and 20 down at 16 pixels
     * each; the position, size and alpha arguments are not used.
     */
    private static void drawScreenFrame(Graphics g, int x, int y, int width, int height, int alpha) {
        g.setColor(3758137);
        g.fillRect(0, 0, 240, 320);

        int i;
        for (i = 0; i < 15; i++) {
            g.drawImage(frameTiles[1], 0 + i * 16, 0, 0);
            ImageLoader.drawTransformed(g, frameTiles[1], (byte) 1, 0 + i * 16, 304);
        }

        for (i = 0; i < 20; i++) {
            g.drawImage(frameTiles[2], 0, 0 + (i << 4), 20);
            ImageLoader.drawTransformed(g, frameTiles[2], (byte) 2, 224, 0 + (i << 4));
        }

        g.drawImage(frameTiles[0], 0, 0, 0);
        ImageLoader.drawTransformed(g, frameTiles[0], (byte) 2, 224, 0);
        ImageLoader.drawTransformed(g, frameTiles[0], (byte) 1, 0, 304);
        ImageLoader.drawTransformed(g, frameTiles[0], (byte) 3, 224, 304);
    }

    private void updateMessage() {
        if (!this.waitForKey) {
            // Messages stay on screen for more than 30 timer ticks before closing on their own
            // unless waitForKey is set.
            if (stateTimer > 30) {
                if (!this.topConsume) {
                    if (inGame) {
                        // scripted step actions
                        if (this.scriptSteps[attempts][1] == 11) {
                            this.roleSystem.grantMemberItem(this.roleSystem.partyMembers[0], 0, 26, 0);
                        }

                        if (this.scriptSteps[attempts][1] == 12) {
                            this.roleSystem.grantMemberItem(this.roleSystem.partyMembers[0], 1, 0, 0);
                        }

                        if (this.scriptSteps[attempts][1] == 13) {
                            this.roleSystem.inventory.addItem(0, 5);
                        }

                        if (this.scriptSteps[attempts][1] == 14) {
                            this.roleSystem.inventory.addItem(2, 5);
                        }

                        if (this.scriptSteps[attempts][1] == 22) {
                            // The new member's level is copied from member 0 before max HP and MP
                            // are computed, because both are derived from the level.
                            this.roleSystem.addMember(1);
                            this.roleSystem.setLevel(1, this.roleSystem.getLevel(0));
                            this.roleSystem.setMaxHp(1, this.roleSystem.computeMaxHp(1));
                            this.roleSystem.setMaxMp(1, this.roleSystem.computeMaxMp(1));
                        }

                        if (this.scriptSteps[attempts][1] == 57) {
                            this.roleSystem.addMember(2);
                            this.roleSystem.setLevel(2, this.roleSystem.getLevel(0));
                            this.roleSystem.setMaxHp(2, this.roleSystem.computeMaxHp(2));
                            this.roleSystem.setMaxMp(2, this.roleSystem.computeMaxMp(2));
                        }

                        if (this.scriptSteps[attempts][1] == 81) {
                            this.roleSystem.addMember(3);
                            this.roleSystem.setLevel(3, this.roleSystem.getLevel(0));
                            this.roleSystem.setMaxHp(3, this.roleSystem.computeMaxHp(3));
                            this.roleSystem.setMaxMp(3, this.roleSystem.computeMaxMp(3));
                        }

                        if (this.scriptSteps[attempts][1] == 83) {
                            boolean isBattleEnd = true;

                            for (int i = 0; i < this.roleSystem.slotRoles.length; i++) {
                                if (this.roleSystem.slotRoles[i] == 1) {
                                    this.roleSystem.slotRoles[i] = -1;
                                }
                            }
                        }

                        // Each auto-closed message moves the script on one step, matching the
                        // increment in updateDialog.
                        attempts++;
                    }

                    // Outside scripted play in scene 29, the follow-up event runs only when every
                    // chapter flag is set.
                    if (sceneId == 29 && !inGame) {
                        boolean isEventRunning = true;

                        for (int i = 0; i < this.chapterFlags.length; i++) {
                            if (!this.chapterFlags[i]) {
                                isEventRunning = false;
                            }
                        }

                        if (isEventRunning) {
                            startBattle(sceneId);
                            queueEvent(26, 10, 11);
                        }
                    }

                    if (this.pendingReward) {
                        this.pendingReward = false;
                        queueEvent(24, 5, 28);
                    }

                    handleCommand( 11);
                } else {
                    // A blocked move is undone by dragging the player one step opposite to the
                    // facing direction: 2 and 3 swap, and 0 and 1 swap.
                    this.topConsume = false;
                    handleCommand( 11);

                    if (player.direction == 2) {
                        startDrag(3, 1);
                    } else if (player.direction == 3) {
                        startDrag(2, 1);
                    } else if (player.direction == 0) {
                        startDrag(1, 1);
                    } else if (player.direction == 1) {
                        startDrag(0, 1);
                    }
                }
            }
        } else if (actionPressed || confirmPressed) {
            // Keys are cleared before the command so the same press does not also act on the next
            // screen.
            clearKeys();
            if (inGame) {
                attempts++;
            }

            handleCommand( 11);
        }
    }

    protected final void hideNotify() {}

    protected final void showNotify() {
        // 不需要特殊处理
    }
}
