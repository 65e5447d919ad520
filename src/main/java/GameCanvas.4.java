import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private int scrollAreaHeight = 128;
    private static boolean talkActive = false;
    private String[] helpLines = null;
    private String[] creditLines = null;
    private int acceptedCount = 0;
    private int scrollOffset = 0;
    private int scrollMin = 0;
    private int scrollMax = 0;
    private boolean soundOn;
    private int menuIndex;
    public int state;
    private int talkLineIndex;
    private String[] talkLines;
    private int speakerId;
    static int lastKeyCode = -1;
    static int keyMode = -1;
    private static int tickCount = 0;
    private Thread thread;
    static boolean confirmPressed = false;
    static boolean paused = false;
    static boolean actionPressed = false;
    static boolean keyLeft = false;
    static boolean keyRight = false;
    static boolean upPressed = false;
    static boolean downPressed = false;
    private static boolean anyKeyDown = false;
    private static boolean selectPressed = false;
    private int actorCount;
    private static int sceneObjectCount;
    private Actor[] actors;
    private SceneObject[] sceneObjects;
    public static Font font;
    private Image backgroundImage;
    private static Image[] barImages = null;
    private Image leftButtonImage;
    private Image bodyImage;
    private Image portraitImage;
    private Image frameImage2;
    private Image[] talkImages;
    private Image talkBoxImage;
    private Sprite expressSprite;
    private Sprite[] sprites;
    private Image loadingImage;
    private boolean stageIntro;
    private int menuMode;
    private static int fadeAlpha = 0;
    private int backgroundColor;
    private String[] storyLines;
    private int storyScreen;
    private int logoTimer;
    private String[] menuItems;
    private int[] talkScroll;
    Player player;
    private Battle battle;
    int returnSubState;
    private boolean battleStarted;
    private Minigame minigame;
    private Cutscene cutscene;
    public static int screenResult = 0;
    private GameMenu gameMenu;
    private RewardList rewardList;
    private int rewardIndex;
    private int drawCount;
    private int scriptPos;
    private int yesNoIndex;
    static int storyStage = 0;
    private int choiceType;
    private int choiceIndex;
    private String[] choiceOptions;
    private String choiceTitle;
    public static boolean debugShow = false;
    static int pendingAction = 0;
    private static int[] triggeredEvents = new int[12];
    private static final int[] EVENT_LIMIT_TABLE = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    // Draws the given number of one-pixel rows of a translucent colour from the top of the screen.
    private static void drawFadeOverlay(Graphics graphics, int color, int left, int top, int width, int rows) {
        // The row buffer holds four times the 240 pixels, but only the first 240 entries are ever
        // filled or read.
        int rowWidth = 240;
        int[] row = new int[rowWidth << 2];
        for (int x = 0; x < rowWidth; x++) {
            // Alpha is 128 - (fadeAlpha - 127), taken as the top byte of the pixel. With fadeAlpha
            // 0 that is 255, fully opaque. With fadeAlpha 128 it is 127, about half. The shift
            // binds after the subtraction and before the OR, so it places the value in bits 24-31.
            int pixel = color | 128 - (-127 + fadeAlpha) << 24;
            row[x] = pixel;
            row[x] = pixel;
            row[x] = pixel;
            row[x] = pixel;
        }
        // The overlay is drawn one row per call at x 0 and y equal to the row index, always 240
        // pixels wide. The left, top and width arguments have no effect on where it lands.
        for (int y = 0; y < rows; y++) {
            int remaining = rows - y;
            // The row count is min(remaining, 1), so each call draws exactly one row. With rows of
            // zero or less, nothing is drawn.
            graphics.drawRGB(row, 0, 240, 0, y, 240, remaining > 1 ? 1 : remaining, true);
        }
    }

    /**
     * This is the game loop. It never exits, and any Exception thrown during a step is swallowed,
     * so a failing state is simply retried on the next pass.
     */
    public final void run() {
        long lastFrameTime = 0L;
        long lastSlowTick = 0L;
        while (true) {
            // Yielding on every pass lets the UI and event threads run, because this loop never
            // sleeps between timer checks.
            Thread.yield();
            try {
                // Every 100 ms drawCount advances, wrapping to 0 after 999. That gives it a cycle
                // of about 100 seconds, independent of the frame rate.
                if (System.currentTimeMillis() - lastSlowTick >= 100L) {
                    lastSlowTick = System.currentTimeMillis();
                    drawCount++;
                    if (drawCount > 999) {
                        drawCount = 0;
                    }
                }
                // Logic and repaint run at most once per 50 ms, about 20 steps per second.
                // tickCount advances only here, so tick thresholds are counted in these steps.
                if (System.currentTimeMillis() - lastFrameTime >= 50L) {
                    lastFrameTime = System.currentTimeMillis();
                    // soft key images for the current screen
                    switch (lastKeyCode) {
                        case 3:
                            if (keyMode == 4) {
                                leftButtonImage = null;
                                bodyImage = null;
                            }
                            if (keyMode == 0) {
                                leftButtonImage = null;
                                bodyImage = null;
                            }
                            if (keyMode == 1) {
                                leftButtonImage = null;
                                bodyImage = frameImage2;
                            }
                            if (keyMode == 2) {
                                leftButtonImage = null;
                                bodyImage = frameImage2;
                            }
                            if (keyMode == 3) {
                                leftButtonImage = portraitImage;
                                bodyImage = frameImage2;
                            }
                            break;
                        case 8:
                            switch (keyMode) {
                                case 11:
                                    leftButtonImage = null;
                                    bodyImage = null;
                                    break;
                                case 12:
                                    leftButtonImage = portraitImage;
                                    bodyImage = frameImage2;
                                    break;
                                case 13:
                                    leftButtonImage = null;
                                    bodyImage = frameImage2;
                                    break;
                                case 14:
                                    leftButtonImage = null;
                                    bodyImage = null;
                                    break;
                                case 17:
                                    leftButtonImage = null;
                                    bodyImage = null;
                                    break;
                                case 27:
                                    leftButtonImage = null;
                                    bodyImage = null;
                                    break;
                                case 28:
                                    leftButtonImage = null;
                                    bodyImage = null;
                                    break;
                                case 40:
                                    leftButtonImage = null;
                                    bodyImage = null;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            leftButtonImage = null;
                            bodyImage = null;
                            break;
                    }
                    switch (lastKeyCode) {
                        case 0:
                            // At about 20 ticks, roughly one second, the first logo image is
                            // loaded. Past 40 ticks the screen advances on its own. This relies on
                            // tickCount having been reset when this state was entered.
                            if (tickCount == 20) {
                                backgroundColor = 0;
                                backgroundImage = ImageLoader.loadImage("/l1.png");
                            }
                            if (tickCount > 40) {
                                setState(1);
                            }
                            break;
                        case 1:
                            // On this screen, confirm turns sound on and the pause key turns it
                            // off, and either one continues to loading. If both are set in one
                            // step, the later branch leaves sound off.
                            if (confirmPressed) {
                                clearKeys();
                                soundOn = true;
                                setState(2);
                            }
                            if (paused) {
                                clearKeys();
                                soundOn = false;
                                setState(2);
                            }
                            break;
                        case 2:
                            // The scene and actor slots are cleared before loading, so references
                            // from a previous game do not survive into a new one or a return to
                            // the title.
                            for (int index = 0; index < sceneObjects.length; index++) {
                                sceneObjects[index] = null;
                            }
                            sceneObjectCount = 0;
                            for (int index = 0; index < actors.length; index++) {
                                actors[index] = null;
                            }
                            actorCount = 0;
                            // The advanceLoading calls are spread between the real loading steps
                            // so the progress bar moves while images and text load. Their number
                            // decides how far the bar gets.
                            advanceLoading();
                            advanceLoading();
                            // Eight menu bar images are loaded, taken from /menu/m0.png through
                            // /menu/m7.png.
                            barImages = new Image[8];
                            for (int index = 0; index < barImages.length; index++) {
                                barImages[index] = ImageLoader.loadImage(new StringBuffer("/menu/m").append(index).append(".png").toString());
                            }
                            advanceLoading();
                            advanceLoading();
                            advanceLoading();
                            advanceLoading();
                            advanceLoading();
                            // Help and credit text is wrapped to 220 and 230 pixel widths. These
                            // widths must match the panels that draw the lines.
                            helpLines = ImageLoader.wrapText("5\u952e\u5bf9\u8bdd\uff0c7\u952e\u4efb\u52a1\u63d0\u793a\uff0c\u5de6\u8f6f\u4ef6\u7cfb\u7edf\u83dc\u5355\u3002\u6570\u5b57\u952e2\u30018\u30014\u30016\u6216\u4e0a\u4e0b\u5de6\u53f3\u5bfc\u822a\u952e\u5206\u522b\u4e3a\u5411\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u79fb\u52a8\u3002\u5f97\u5230\u63d0\u793a\u540e\u63099\u952e\u53ef\u5fa1\u5251\u98de\u884c\u3002",
                                    220);
                            creditLines = ImageLoader.wrapText("\u53d1\u884c\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4", 230);
                            advanceLoading();
                            // The tables must be initialised before state 3 runs the main menu,
                            // which may read them.
                            initTables();
                            advanceLoading();
                            advanceLoading();
                            setState(3);
                            break;
                        case 3:
                            updateMainMenu();
                            break;
                        case 7:
                            updateLoading();
                            break;
                        case 8:
                            // playMusic is called on every in-game step, so it has to do nothing
                            // when the track is already playing.
                            playMusic(1);
                            switch (keyMode) {
                                case 10:
                                    // The talk update runs only while talkActive is false.
                                    // startTalk sets it to true, so something else has to clear it
                                    // before the dialogue can advance.
                                    if (!talkActive) {
                                        updateTalk();
                                    }
                                    break;
                                case 11:
                                    updateField();
                                    break;
                                case 12:
                                    gameMenu.update();
                                    break;
                                case 13:
                                    // In this sub-state the scroll bounds are computed from a null
                                    // array. Reading its length throws every step, and the loop's
                                    // catch then discards the step.
                                    if ((((Object[]) null).length - 1) * 22 > scrollAreaHeight - 20) {
                                        scrollOffset -= 3;
                                        if (scrollOffset < -((((Object[]) null).length - 2) * 22)) {
                                            scrollOffset = -((((Object[]) null).length - 2) * 22);
                                        }
                                    }
                                    break;
                                case 14:
                                    if (menuMode == 0) {
                                        if (upPressed) {
                                            clearKeys();
                                            menuIndex--;
                                            // Menu selection wraps around at both ends, so from
                                            // the first item up goes to the last.
                                            if (menuIndex < 0) {
                                                menuIndex = menuItems.length - 1;
                                            }
                                        }
                                        if (downPressed) {
                                            clearKeys();
                                            menuIndex++;
                                            if (menuIndex > menuItems.length - 1) {
                                                menuIndex = 0;
                                            }
                                        }
                                        // The pause key closes the menu and frees the talk images
                                        // before returning to the field.
                                        if (paused) {
                                            clearKeys();
                                            releaseTalkImages();
                                            setSubState(11);
                                        }
                                        if (confirmPressed || actionPressed) {
                                            clearKeys();
                                            switch (menuIndex) {
                                                case 0:
                                                    setSubState(11);
                                                    break;
                                                case 1:
                                                    menuMode = 2;
                                                    break;
                                                case 2:
                                                    menuMode = 3;
                                                    break;
                                                case 3:
                                                    // Event 2 can be triggered a limited number of
                                                    // times, set by EVENT_LIMIT_TABLE[2]. Once that
                                                    // limit is reached, the other pending action, 4, is
                                                    // queued instead of 2.
                                                    if (triggeredEvents[2] >= EVENT_LIMIT_TABLE[2]) {
                                                        pendingAction = 4;
                                                        setSubState(50);
                                                    } else {
                                                        pendingAction = 2;
                                                        setSubState(50);
                                                    }
                                                    break;
                                                case 4:
                                                    pendingAction = 3;
                                                    setSubState(50);
                                                    break;
                                                case 5:
                                                    // returnSubState records that this action was
                                                    // started from the menu, so updatePendingAction can
                                                    // come back here.
                                                    returnSubState = 14;
                                                    pendingAction = 5;
                                                    setSubState(50);
                                                    break;
                                                case 6:
                                                    if (soundOn) {
                                                        soundOn = false;
                                                    } else {
                                                        soundOn = true;
                                                    }
                                                    // After the sound toggle, mode 1 shows a
                                                    // confirmation that action or confirm dismisses.
                                                    menuMode = 1;
                                                    break;
                                                case 7:
                                                    setState(2);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else if (menuMode == 1) {
                                        if (actionPressed | confirmPressed) {
                                            clearKeys();
                                            menuMode = 0;
                                        }
                                    } else if (menuMode == 2) {
                                        if (confirmPressed) {
                                            clearKeys();
                                            saveGame();
                                            menuMode = 10;
                                        } else if (paused) {
                                            clearKeys();
                                            menuMode = 0;
                                        }
                                    } else if (menuMode == 3) {
                                        // Loading a save rebuilds the world and scene, then goes
                                        // through the loading state (7) instead of returning to
                                        // the menu.
                                        if (confirmPressed) {
                                            clearKeys();
                                            loadGame();
                                            restoreWorld();
                                            resetScene();
                                            setState(7);
                                        } else if (paused) {
                                            clearKeys();
                                            menuMode = 0;
                                        }
                                    } else if (menuMode == 10 && anyKeyDown) {
                                        clearKeys();
                                        menuMode = 0;
                                    }
                                    break;
                                case 17:
                                    if (keyLeft) {
                                        clearKeys();
                                        yesNoIndex--;
                                        // The yes/no cursor has two positions, 0 and 1, and wraps
                                        // at both ends.
                                        if (yesNoIndex < 0) {
                                            yesNoIndex = 1;
                                        }
                                    }
                                    if (keyRight) {
                                        clearKeys();
                                        yesNoIndex++;
                                        if (yesNoIndex > 1) {
                                            yesNoIndex = 0;
                                        }
                                    }
                                    if (actionPressed || confirmPressed) {
                                        clearKeys();
                                        // Only index 1 counts as accepted and returns to the
                                        // field. Choosing 0 leaves the prompt open.
                                        if (yesNoIndex == 1) {
                                            acceptedCount++;
                                            keyMode = 11;
                                        }
                                    }
                                    break;
                                case 27:
                                    updateShop();
                                    break;
                                case 28:
                                    if (actionPressed) {
                                        clearKeys();
                                        // Each reward entry holds a definition index in [0] and an
                                        // amount in [1]. The definition's type field decides how
                                        // it is applied: 0 adds money, 1 adds an item, 2 adds
                                        // equipment and 3 adds experience. Any other type is
                                        // skipped, but the index still advances.
                                        if (Player.rewardDefs[rewardList.entries[rewardIndex][0]][0] == 0) {
                                            player.money += rewardList.entries[rewardIndex][1];
                                        } else if (Player.rewardDefs[rewardList.entries[rewardIndex][0]][0] == 1) {
                                            player.inventory.addItem(Player.rewardDefs[rewardList.entries[rewardIndex][0]][1], rewardList.entries[rewardIndex][1]);
                                        } else if (Player.rewardDefs[rewardList.entries[rewardIndex][0]][0] == 2) {
                                            player.inventory.addEquipment(Player.rewardDefs[rewardList.entries[rewardIndex][0]][1], 0, rewardList.entries[rewardIndex][1]);
                                        } else if (Player.rewardDefs[rewardList.entries[rewardIndex][0]][0] == 3) {
                                            player.experience += rewardList.entries[rewardIndex][1];
                                        }
                                        // One reward is granted per action press. After the last
                                        // label the screen returns to the field. labels and
                                        // entries must be the same length.
                                        rewardIndex++;
                                        if (rewardIndex > rewardList.labels.length - 1) {
                                            setSubState(11);
                                        }
                                    }
                                    break;
                                case 29:
                                    logoTimer++;
                                    // The story text closes on its own after 22 ticks per line
                                    // plus 100. For example, 5 lines close after 210 ticks, about
                                    // 10.5 s. Select skips it at once.
                                    if (logoTimer > storyLines.length * 22 + 100) {
                                        logoTimer = 0;
                                        closeStoryText();
                                    }
                                    if (selectPressed) {
                                        clearKeys();
                                        closeStoryText();
                                    }
                                    break;
                                case 30:
                                    // screenResult is a shared flag: 0 means still running and 1
                                    // means finished. It is set back to 0 before the screen is
                                    // released, so the next screen starts clean.
                                    if (screenResult == 0) {
                                        cutscene.update();
                                    } else if (screenResult == 1) {
                                        screenResult = 0;
                                        cutscene.release();
                                        cutscene = null;
                                        keyMode = 11;
                                    }
                                    break;
                                case 40: {
                                    // stayOpen 0 closes the choice and moves the script on by one.
                                    // 1 keeps the prompt shown, with no advance.
                                    int stayOpen = 0;
                                    if (keyLeft) {
                                        clearKeys();
                                        choiceIndex--;
                                        // Unlike the yes/no prompt, the choice cursor clamps at
                                        // both ends instead of wrapping.
                                        if (choiceIndex < 0) {
                                            choiceIndex = 0;
                                        }
                                    }
                                    if (keyRight) {
                                        clearKeys();
                                        choiceIndex++;
                                        if (choiceIndex > choiceOptions.length - 1) {
                                            choiceIndex = choiceOptions.length - 1;
                                        }
                                    }
                                    if (!actionPressed && !confirmPressed) {
                                        break;
                                    }
                                    clearKeys();
                                    switch (choiceType) {
                                        case 1:
                                            if (choiceIndex == 0) {
                                                stayOpen = 0;
                                            } else if (choiceIndex == 1) {
                                                // The second option of choice type 1 skips 22 script
                                                // positions, plus the usual single step below.
                                                scriptPos += 22;
                                                stayOpen = 0;
                                            }
                                            break;
                                        case 2:
                                            if (choiceIndex == 0) {
                                                player.inventory.addEquipment(1, 0, 1);
                                                showNotice("\u5f97\u5230\u9752\u886b");
                                            } else if (choiceIndex == 1) {
                                                player.inventory.addEquipment(0, 0, 1);
                                                showNotice("\u5f97\u5230\u7c97\u5e03\u8863");
                                            }
                                            // Type 2 grants equipment but keeps the prompt open,
                                            // so the script does not advance after the gift.
                                            stayOpen = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (stayOpen == 0) {
                                        choiceOptions = null;
                                        choiceTitle = null;
                                        scriptPos++;
                                        keyMode = 11;
                                    }
                                    break;
                                }
                                case 42:
                                    if (screenResult == 0) {
                                        minigame.update();
                                    } else if (screenResult == 1) {
                                        screenResult = 0;
                                        minigame.release();
                                        minigame = null;
                                        setSubState(11);
                                    }
                                    break;
                                case 50:
                                    updatePendingAction();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 43:
                            updateEndingScreen();
                            break;
                        case 44:
                            logoTimer++;
                            // This has the same timing as the story text above, 22 ticks per line
                            // plus 100. The timeout and the select key must take the same branch
                            // for each story screen, which is why the two blocks match.
                            if (logoTimer > storyLines.length * 22 + 100) {
                                logoTimer = 0;
                                if (storyScreen == 0) {
                                    beginAdventure();
                                } else if (storyScreen == 1) {
                                    storyStage++;
                                    loadMap(0, 12, 9);
                                } else if (storyScreen == 2) {
                                    loadMap(0, 5, 9);
                                } else if (storyScreen == 3) {
                                    loadMap(0, 8, 2);
                                } else if (storyScreen == 4) {
                                    prepareStage(storyStage);
                                    loadMap(2, 10, 10);
                                } else if (storyScreen == 5) {
                                    loadMap(0, 8, 2);
                                } else if (storyScreen == 6) {
                                    setState(2);
                                }
                            }
                            if (selectPressed) {
                                clearKeys();
                                if (storyScreen == 0) {
                                    beginAdventure();
                                } else if (storyScreen == 1) {
                                    storyStage++;
                                    loadMap(0, 12, 9);
                                } else if (storyScreen == 2) {
                                    loadMap(0, 5, 9);
                                } else if (storyScreen == 3) {
                                    loadMap(0, 8, 2);
                                } else if (storyScreen == 4) {
                                    prepareStage(storyStage);
                                    loadMap(2, 10, 10);
                                } else if (storyScreen == 5) {
                                    loadMap(0, 8, 2);
                                } else if (storyScreen == 6) {
                                    setState(2);
                                }
                            }
                            break;
                        case 45:
                            updateInterlude();
                            break;
                        case 46:
                            if (keyMode == 11) {
                                battle.update();
                            } else if (keyMode == 50) {
                                updatePendingAction();
                            }
                            break;
                        case 47: {
                            // The defeat flag is read before the battle is released and set to
                            // null. It decides whether the game goes back to the title.
                            boolean defeated = battle.defeated;
                            battle.releaseImages();
                            battle.release();
                            battle = null;
                            sprites = null;
                            loadingImage = null;
                            if (battleStarted) {
                                battleStarted = false;
                            }
                            if (defeated) {
                                setState(2);
                                break;
                            }
                            // Stages 1, 5 and 6 move the player to a fixed map position and facing
                            // before that stage is prepared.
                            if (storyStage == 1) {
                                stageIntro = true;
                                loadMapFacing(1, 110, 160, Actor.DIRECTION_DOWN);
                                prepareStage(storyStage);
                                setState(7);
                                break;
                            }
                            if (storyStage == 5) {
                                stageIntro = true;
                                loadMapFacing(3, 83, 95, Actor.DIRECTION_UP);
                                prepareStage(storyStage);
                                setState(7);
                                break;
                            }
                            if (storyStage == 6) {
                                stageIntro = true;
                                loadMapFacing(3, 83, 95, Actor.DIRECTION_UP);
                                prepareStage(storyStage);
                                setState(7);
                                break;
                            }
                            // After a battle, only the stages listed here run a stage intro. All
                            // other stages return straight to the game.
                            if (storyStage != 11 && storyStage != 15 && storyStage != 19 && storyStage != 26 && storyStage != 30
                                    && storyStage != 44 && storyStage != 46 && storyStage != 47 && storyStage != 49) {
                                setState(8);
                                break;
                            }
                            stageIntro = true;
                            // Finishing stage 19 teaches skill 2, and stage 44 grants equipment
                            // 36, before the next stage is prepared.
                            if (storyStage == 19) {
                                player.learnSkill(2);
                            }
                            if (storyStage == 44) {
                                player.inventory.addEquipment(36, 0, 1);
                            }
                            prepareStage(storyStage);
                            setState(7);
                            break;
                        }
                        default:
                            break;
                    }
                    repaint();
                    // tickCount wraps to 0 after 999, so a timer that depends on it has to finish
                    // within 1000 steps.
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
        talkBoxImage = null;
    }

    private void releaseTalkResources() {
        releaseTalkImages();
        expressSprite = null;
    }

    private void startTalk(int speaker, int lineId, int expression) {
        // A new talk is ignored while a talk is already open (sub-state 10), so one talk cannot
        // cut off another.
        if (keyMode != 10) {
            talkScroll = new int[2];
            talkScroll[0] = 0;
            talkScroll[1] = 0;
            // The talk images are released and loaded again each time, so the null check below is
            // always true.
            releaseTalkImages();
            if (talkImages == null) {
                talkImages = new Image[2];
                talkImages[0] = ImageLoader.loadImage("/ui/talk/talk0.png");
                talkImages[1] = ImageLoader.loadImage("/ui/talk/talk1.png");
            }
            talkLines = null;
            speakerId = speaker;
            // Only speakers 1, 6, 7, 8 and 15 have expression sprites. For any other id,
            // expressSprite is null and no expression is set.
            if (speakerId == 1) {
                expressSprite = new Sprite("/spr/ep/express_lx.sprite", "/spr/ep/express_lx.png");
            } else if (speakerId == 6) {
                expressSprite = new Sprite("/spr/ep/express_mr.sprite", "/spr/ep/express_mr.png");
            } else if (speakerId == 7) {
                expressSprite = new Sprite("/spr/ep/express_hl.sprite", "/spr/ep/express_hl.png");
            } else if (speakerId == 8) {
                expressSprite = new Sprite("/spr/ep/express_mg.sprite", "/spr/ep/express_mg.png");
            } else if (speakerId == 15) {
                expressSprite = new Sprite("/spr/ep/express_su.sprite", "/spr/ep/express_su.png");
            } else {
                expressSprite = null;
            }
            if (expressSprite != null) {
                expressSprite.setAction(expression);
            }
            // The id is matched to a dialogue file and the line is wrapped to 192 pixels. An id
            // with no match leaves talkLines null. Ids 10 and 76 share one file.
            if (speakerId == 1) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/lx.say", lineId), 192);
            }
            if (speakerId == 6) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/mr.say", lineId), 192);
            }
            if (speakerId == 7) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/hl.say", lineId), 192);
            }
            if (speakerId == 8) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/mg.say", lineId), 192);
            }
            if (speakerId == 5) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/ggz.say", lineId), 192);
            }
            if (speakerId == 9) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/zy.say", lineId), 192);
            }
            if (speakerId == 15) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/su.say", lineId), 192);
            }
            if (speakerId == 10) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/xf.say", lineId), 192);
            }
            if (speakerId == 11) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/jsy.say", lineId), 192);
            }
            if (speakerId == 14) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/mrd.say", lineId), 192);
            }
            if (speakerId == 12) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/ny.say", lineId), 192);
            }
            if (speakerId == 13) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/zr.say", lineId), 192);
            }
            if (speakerId == 69 || speakerId == 73 || speakerId == 74 || speakerId == 77 || speakerId == 78) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/boss.say", lineId), 192);
            }
            if (speakerId == 75) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/sl.say", lineId), 192);
            }
            if (speakerId == 76) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/xf.say", lineId), 192);
            }
            if (speakerId == 107 || speakerId == 108 || speakerId == 109 || speakerId == 115) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/n_buy.say", lineId), 192);
            }
            if (speakerId == 110) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/zyjd.say", lineId), 192);
            }
            if (speakerId == 106 || speakerId == 100 || speakerId == 101 || speakerId == 102 || speakerId == 103 || speakerId == 104 || speakerId == 105) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/npc.say", lineId), 192);
            }
            if (speakerId == 111) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/qg.say", lineId), 192);
            }
            if (speakerId == 112) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/sm.say", lineId), 192);
            }
            if (speakerId == 113 || speakerId == 114) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/other.say", lineId), 192);
            }
            if (speakerId == 127) {
                talkLines = ImageLoader.wrapText(ImageLoader.readLine("/say/task.say", lineId), 192);
            }
            // tickCount is reset so talk timing starts from zero. This also restarts every other
            // timer that depends on tickCount.
            tickCount = 0;
            talkLineIndex = 0;
            talkActive = true;
            setSubState(10);
        }
    }
}
