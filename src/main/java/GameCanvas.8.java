import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private int frameLimit = 128;
    private static boolean inTransition = false;// 主菜单入场动画进行中
    private String[] helpLines = null;// 帮助页文本行
    private String[] aboutLines = null;// 关于页文本行
    private int auxCounter = 0;
    private int viewX = 0;
    private int viewY = 0;

    private boolean blinking;// 音乐开关，true 表示开启

    public int state;// 当前地图编号
    private int counter;// 主菜单当前选中项下标

    private static int frameCount = 0;// repaintAndCount 的累计调用次数
    static int lastKeyCode = -1;
    static int keyMode = -1;// 主菜单子界面：0 入场动画，1 帮助，2 关于，3 音乐设置，4 菜单
    private static int phaseTimer = 0;// 入场动画各阶段的计时

    private iApp app;

    static boolean confirmPressed = false;// 确定键
    static boolean paused = false;// 返回键
    static boolean actionPressed = false;// 动作键
    static boolean upPressed = false;
    static boolean downPressed = false;
    static boolean keyRight = false;

    private int spriteCount;// actors 中已用的个数
    private static int objectCount;// objects 中已用的个数

    private static int animFrame = 0;// 图片缓存中已存的个数
    private static String[] imageKeys = new String[100];// 图片缓存的 key
    private static Image[] tileImages = new Image[100];// 图片缓存

    private Actor player;// 主角
    private Actor[] actors;// 当前地图上的角色
    private MapObject[] objects;// 当前地图上的场景物件

    private static Image[] borderTiles = null;// /ui/k*.png
    private static Image[] barImages = null;// 入场动画用图

    private int animPhase;// 入场动画阶段
    private int cursorY;
    private int hitCount;
    private int barWidth;
    private int dialogIndex;
    private int bossIndex;

    private boolean blocked;// 前置条件未满足、无法进入时置位

    private String headerText;// 标签文件第一个 < 之前的文字
    private Vector labels2;// 标签名，每个 5 字节
    private Vector eventQueue;// 每个标签后的 12 个参数
    private int linesPerPage;
    private boolean hasMoreItems;// 帮助页是否不止一页
    private boolean hasMoreGroups;// 关于页是否不止一页
    private int aboutPage;
    private int helpPage;
    private String[] menuItems;// 主菜单选项
    private Image backBuffer2;
    private int mapCols;
    private int columns;
    private int tileWidth;// 单个 tile 宽度
    private int tileHeight;// 单个 tile 高度
    private static Player bgmPlayer;// 音乐播放器
    private boolean gameLoaded;// 是否可以“继续游戏”
    RoleSystem game;
    private int[][] mapEvents;// 每行：{角色下标, 事件编号}
    static Image[] sharedImages = null;
    static int sceneId = 0;// 当前剧情进度

    // 读取标签文件：第一个 < 之前的文字存入 headerText，之后每个 < 跟 5 字节标签名与 12 字节参数
    private void loadLabels(String groupName) {

        StringBuffer labelBuf = new StringBuffer();
        byte[] oneByteBuf = new byte[1];
        byte[] fiveByteBuf = new byte[5];
        byte[] twelveByteBuf = new byte[12];
        int[] arrayPramas = new int[12];

        boolean isOpening = true;
        try {
            InputStream is = getClass().getResourceAsStream(groupName);
            // The loop length comes from available(), read once up front. The counter is advanced
            // by 5 and 12 below so that the bytes consumed after a '<' are counted against that
            // total.
            int available = is.available();
            for (int pos = 0; pos < available; pos++) {
                is.read(oneByteBuf);
                if (new String(oneByteBuf).equals("<")) {
                    if (isOpening)
                        headerText = labelBuf.toString();

                    is.read(fiveByteBuf);
                    pos += 5;

                    labels2.addElement(new String(fiveByteBuf));
                    isOpening = false;

                    labelBuf = new StringBuffer();

                    is.read(twelveByteBuf);
                    for (int i = 0; i < twelveByteBuf.length; i++) {
                        // Each byte is copied as a signed Java byte, so stored values fall in
                        // -128..127 rather than 0..255.
                        arrayPramas[i] = twelveByteBuf[i];
                    }
                    pos += 12;

                    // A new int[12] is allocated after each add because the Vector keeps a
                    // reference. Refilling the old array would change every entry added before it.
                    eventQueue.addElement(arrayPramas);
                    fiveByteBuf = new byte[5];
                    twelveByteBuf = new byte[12];
                    arrayPramas = new int[12];
                }

                // After the first '<', isOpening stays false, so text between later labels is
                // never collected.
                if (isOpening) {
                    if (new String(oneByteBuf).equals("*")) {// * 清空已收集的文字
                        labelBuf = new StringBuffer();
                    } else {
                        labelBuf.append(new String(oneByteBuf));
                    }
                }
            }

            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enterMap(int mapIndex, int posX, int posY) {

        setState(7);
        state = mapIndex;
        // Map positions are passed in tile-like units and stored shifted left by 4, so 3 becomes
        // 48.
        RoleSystem.defaultFlags[0] = posX << 4;
        RoleSystem.defaultFlags[1] = posY << 4;
    }

    // 主菜单：入场动画、菜单选择、帮助、关于与音乐设置
    private void updateState2() {

        // The music is requested on every update of the main menu, whatever sub-screen keyMode
        // shows.
        playMusic(0);

        if (keyMode == 0) {// 入场动画
            inTransition = true;
            if (animPhase == 0) {
                // The first intro phase grows hitCount by 35 per frame until it is capped at 370,
                // which takes 11 frames: 35*11 = 385, clamped to 370.
                hitCount += 35;
                if (hitCount > 370) {
                    hitCount = 370;
                    animPhase = 1;
                    phaseTimer = 0;
                }
            }
            // Phases 1 and 2 wait until phaseTimer exceeds 3. phaseTimer is reset here but
            // advanced elsewhere.
            if (animPhase == 1 && phaseTimer > 3) {
                animPhase = 2;
                phaseTimer = 0;
            }
            if (animPhase == 2 && phaseTimer > 3) {
                animPhase = 3;
                phaseTimer = 0;
            }
            if (animPhase == 3) {
                cursorY += 30;
                if (cursorY > 257) {
                    cursorY = 257;
                    animPhase = 4;
                    phaseTimer = 0;
                }
            }
            if (animPhase == 4) {
                barWidth += 20;
                // Phase 4 ends when barWidth reaches the width of barImages[3]. barImages must be
                // loaded before keyMode 0 runs.
                if (barWidth > barImages[3].getWidth()) {
                    barWidth = barImages[3].getWidth();
                    keyMode = 4;
                    phaseTimer = 0;
                    inTransition = false;
                }
            }
        }

        if (keyMode == 4) {
            // Down moves the selection back and Right moves it forward; both wrap around
            // menuItems.
            if (downPressed) {
                // Key flags are cleared on each handled press, so a held key acts once per press.
                clearKeyFlags();
                counter--;
                if (counter < 0)
                    counter = menuItems.length - 1;
            }
            if (keyRight) {
                clearKeyFlags();
                counter++;
                if (counter > menuItems.length - 1)
                    counter = 0;
            }

            if (paused) {
                clearKeyFlags();
            }

            if (actionPressed || confirmPressed) {
                clearKeyFlags();
                switch (counter) {
                    case 0:// 新游戏
                        bossIndex = 0;
                        setState(43);
                        break;
                    case 1:// 继续游戏
                        if (gameLoaded) {
                            viewX = 0;
                            viewY = 0;
                            resetGameState();
                            loadGameState();
                            loadGameData();
                            setState(7);
                        }
                        break;
                    case 2:// 帮助
                        hasMoreItems = false;
                        helpPage = 0;
                        // Pages are counted as (lines - 1) / linesPerPage. For example, 10 lines
                        // at 5 per page gives index 1, so there are two pages. linesPerPage must
                        // not be 0.
                        if ((helpLines.length - 1) / linesPerPage > 0)
                            hasMoreItems = true;
                        else
                            hasMoreItems = false;
                        keyMode = 1;
                        break;
                    case 3:// 关于
                        hasMoreGroups = false;
                        if ((aboutLines.length - 1) / linesPerPage > 0) {
                            hasMoreGroups = true;
                            aboutPage = 0;
                        } else {
                            hasMoreGroups = false;
                            aboutPage = 0;
                        }
                        keyMode = 2;
                        break;
                    case 4:
                        keyMode = 3;
                        break;
                    case 5:// 退出
                        try {
                            // The player is only stopped when blinking is set, which is the
                            // music-on flag.
                            if (blinking) {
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
                            ((MIDlet) app).platformRequest("http://games.example");// 打开默认浏览器
                        } catch (ConnectionNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (keyMode == 1) {// 帮助页，确定键翻页
            if (hasMoreItems && confirmPressed) {
                clearKeyFlags();
                helpPage++;
                // The page index wraps to 0 after the last page, using the same page formula as
                // when the help screen was opened.
                if (helpPage > (helpLines.length - 1) / linesPerPage)
                    helpPage = 0;
            }

            if (paused) {
                clearKeyFlags();
                keyMode = 4;
            }
        }

        if (keyMode == 2) {// 关于页，确定键翻页
            if (hasMoreGroups && confirmPressed) {
                clearKeyFlags();
                aboutPage++;
                if (aboutPage > (aboutLines.length - 1) / linesPerPage)
                    aboutPage = 0;
            }
            if (paused) {
                clearKeyFlags();
                keyMode = 4;
            }
        }

        if (keyMode == 3) {// 音乐开关
            playMusic(0);
            if (paused) {
                clearKeyFlags();
                keyMode = 4;
            }
            if (confirmPressed || actionPressed) {
                clearKeyFlags();
                if (blinking) {
                    blinking = false;
                    // Returning here skips the line that sets blinking to true, so the key toggles
                    // it. The early return is safe only because nothing follows in the method.
                    return;
                }
                blinking = true;
            }
        }

    }// end - updateState2

    /**
     * Repaints and then blocks in serviceRepaints until painting finishes, and returns the running
     * count of these calls.
     */
    private int repaintAndCount() {

        frameCount++;
        repaint();
        serviceRepaints();
        return frameCount;
    }

    private static void loadUiIcons() {// 加载 /ui/k0.png ~ /ui/k2.png
        borderTiles = new Image[3];
        for (int i = 0; i < borderTiles.length; i++) {
            if (borderTiles[i] == null)
                borderTiles[i] = ImageLoader.load("/ui/k" + i + ".png");
        }

    }

    private static void clearImageCache() {// 清空图片缓存

        // The arrays are dropped before System.gc() so the cached images can be collected before
        // new arrays are allocated.
        imageKeys = null;
        tileImages = null;
        System.gc();
        tileImages = new Image[100];
        imageKeys = new String[100];
        animFrame = 0;

    }

    /**
     * This is a linear cache with a fixed size of 100. A 101st distinct key would index past the
     * end of the arrays. Keys are compared with compareTo, so a null key throws.
     */
    public static Image getCachedImage(String key) {// 取 key 对应的图片，缓存里没有就加载并存入
        int index = -1;
        for (int i = 0; i < animFrame; i++) {
            if (key.compareTo(imageKeys[i]) == 0) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            imageKeys[animFrame] = key;
            tileImages[animFrame] = ImageLoader.load(key);
            animFrame++;
            return tileImages[animFrame - 1];

        } else
            return tileImages[index];
    }

    // 创建 NPC，mapEvents 中有记录的则设为不显示并带上对应事件
    private void spawnNpc(String npcId, int x, int y, int action, int type, int dialogue) {

        Sprite r = new Sprite(("/npc/") + npcId + ".sprite", ("/npc/" + npcId + ".png"));
        Actor myLogic = new Actor(r);

        myLogic.type = type;
        myLogic.x = x;
        myLogic.y = y;
        myLogic.startX = x;
        myLogic.startY = y;

        myLogic.dialogId = dialogue;
        myLogic.setAction(action);

        myLogic.index = spriteCount;
        // There is no bounds check. The actors array must have room for every spawned actor.
        actors[spriteCount++] = myLogic;

        myLogic.active = true;
        myLogic.eventId = 0;

        if (mapEvents != null) {
            for (int i = 0; i < mapEvents.length; i++) {
                if (mapEvents[i][0] == myLogic.index) {
                    myLogic.active = false;
                    myLogic.eventId = mapEvents[i][1];
                    break;
                }

            }

        }

    }

    private void spawnSceneSprite(String name, int x, int y, int action, int triggerId) {

        Sprite r = new Sprite("/scene/" + name + ".sprite", ("/scene/" + name + ".png"));
        Actor myLogic = new Actor(r);
        // Scene sprites always get type 65 and are never linked to mapEvents.
        myLogic.type = 65;

        myLogic.x = x;
        myLogic.y = y;
        myLogic.triggerId = triggerId;
        myLogic.setAction(action);

        myLogic.active = true;
        myLogic.index = spriteCount;
        actors[spriteCount++] = myLogic;

    }

    // 按类型选用资源创建角色，hiddenFlag 为 0 时显示
    private void spawnSprite(String name, int x, int y, int action, int type, int hiddenFlag) {
        Sprite r = null;
        if (type == 66) {
            r = new Sprite("/battle/act/e019.sprite", "/battle/act/e019.png");
        } else if (type == 5) {
            r = new Sprite("/npc/ggz.sprite", ("/npc/ggz.png"));
        } else if (type == 69) {
            r = new Sprite("/battle/act/e001.sprite", "/battle/act/e001.png");
        } else if (type == 70) {
            r = new Sprite("/battle/act/e002.sprite", "/battle/act/e002.png");

        } else if (type == 71) {
            r = new Sprite("/battle/act/e002.sprite", "/battle/act/e002.png");
        } else if (type == 72) {
            r = new Sprite("/battle/act/boss0.sprite", "/battle/act/boss0.png");
        } else if (type == 73) {
            r = new Sprite("/battle/act/boss1.sprite", "/battle/act/boss1.png");
        } else if (type == 74) {
            r = new Sprite("/battle/act/boss2.sprite", "/battle/act/boss2.png");
        } else if (type == 75) {
            r = new Sprite("/battle/act/boss3.sprite", "/battle/act/boss3.png");
        } else if (type == 76) {
            r = new Sprite("/battle/act/boss4.sprite", "/battle/act/boss4.png");

        } else if (type == 6) {
            r = new Sprite(("/spr/xz/mr.sprite"), ("/spr/xz/mr.png"));
        } else if (type == 7) {
            r = new Sprite(("/spr/xz/hl.sprite"), ("/spr/xz/hl.png"));
        } else if (type == 8) {
            r = new Sprite(("/spr/xz/mg.sprite"), ("/spr/xz/mg.png"));
        } else if (type == 92) {
            r = new Sprite("/scene/" + name + ".sprite", ("/scene/" + name + ".png"));
        } else {
            r = new Sprite("/npc/" + name + ".sprite", ("/npc/" + name + ".png"));
        }
        Actor myLogic = new Actor(type, r);
        myLogic.x = x;
        myLogic.y = y;
        myLogic.startX = x;
        myLogic.startY = y;

        myLogic.setAction(action);
        if (hiddenFlag == 0) {
            myLogic.active = true;
        } else {
            myLogic.active = false;
        }

        myLogic.index = spriteCount;
        actors[spriteCount++] = myLogic;

    }

    // 放置同伴角色：已有同类型但未显示的就替换它，否则追加
    private void placeSprite(int spriteType, int action, int x, int y) {
        boolean flg = false;
        Sprite r = null;
        if (spriteType == 4) {
            r = new Sprite(("/spr/xz/mg.sprite"), ("/spr/xz/mg.png"));
        }
        if (spriteType == 3) {
            r = new Sprite(("/spr/xz/hl.sprite"), ("/spr/xz/hl.png"));
        }
        if (spriteType == 2) {
            r = new Sprite(("/spr/xz/mr.sprite"), ("/spr/xz/mr.png"));
        }

        if (spriteType == 1) {
            r = new Sprite(("/spr/xz/lx.sprite"), ("/spr/xz/lx.png"));
        }

        Actor myLogic = new Actor(spriteType, r);
        myLogic.x = x;
        myLogic.y = y;
        myLogic.startX = x;
        myLogic.startY = y;

        myLogic.setAction(action);
        myLogic.active = true;

        for (int i = 0; i < spriteCount; i++) {
            if (actors[i].type == spriteType) {
                if (!actors[i].active) {

                    // The reused slot is given index spriteCount, not i, so its index differs from
                    // its position in actors.
                    actors[i] = myLogic;
                    actors[i].index = spriteCount;
                    flg = true;
                    break;
                }

            }

        }
        if (!flg) {
            myLogic.index = spriteCount;
            actors[spriteCount++] = myLogic;

        }

    } // end - placeSprite

    private void spawnObject(String spriteDeclare, int index, int action, int x, int y) {
        Sprite r = new Sprite(("/scene/" + spriteDeclare + ".sprite"), ("/scene/" + spriteDeclare + ".png"));
        MapObject prefixmap = new MapObject(r, action);

        // All scene objects are placed on layer 100.
        prefixmap.layer = 100;
        prefixmap.x = x;
        prefixmap.y = y;
        prefixmap.setAction(action);

        prefixmap.visible = true;
        // objectCount is static, so it carries over between instances until it is reset elsewhere.
        objects[objectCount++] = prefixmap;

    }

    // 按 tile 数向右、向下滚动视图
    private void probeMovePath(int cols, int rows) {

        for (int i = 0; i < cols * tileWidth; i += (player.stepX)) {
            scrollViewAxisTwo(3);
        }

        for (int i = 0; i < rows * tileHeight; i += (player.stepY)) {
            scrollViewAxisTwo(1);
        }

    }

    // 同 probeMovePath，但各多走 8 像素
    private void probeMovePadded(int cols, int rows) {

        for (int i = 0; i < (cols) * (tileWidth) + (8); i += (player.stepX)) {
            scrollViewAxisTwo(3);
        }

        for (int i = 0; i < (rows) * (tileHeight) + (8); i += (player.stepY)) {
            scrollViewAxisTwo(1);
        }

    }

    /**
     * Calls scrollViewAxisOne once per count: dirs times to the right, then dist times down.
     */
    private void markPath(int dirs, int dist) {
        int i;
        for (i = 0; i < dirs; i++) {
            scrollViewAxisOne(3);
        }
        for (i = 0; i < dist; i++) {
            scrollViewAxisOne(1);
        }

    }

    // 主角按当前方向走一步是否可行：检查地图边界、九个采样点的 tile 以及附近角色
    private boolean canMove() {
        int x2 = player.x - (player.width >> 1);
        int y2 = player.y - (player.height >> 1);

        switch (player.direction) {
            case 3:
                x2 = x2 + player.stepX;
                break;

            case 2:
                x2 = x2 - player.stepX;
                break;
            case 1:
                y2 = y2 + player.stepY;
                break;

            case 0:
                y2 = y2 - player.stepY;
                break;

        }

        // The top 16 pixels of the map are treated as out of bounds.
        if (x2 < (0) || (y2 < (16)) || x2 + player.width >= mapCols * tileWidth
                || y2 + player.height >= columns * tileHeight)
            return false;

        // Nine points are sampled: the corners, edge midpoints and centre. Each point's pixel
        // position is divided by the tile size to find the tile.
        if (!isTileOpen((x2 + (player.width >> 1)) / tileWidth, y2 / tileHeight))// 上中
            return false;
        else if (!isTileOpen((x2 + (player.width >> 1)) / tileWidth, (y2 + player.height) / tileHeight))// 下中
            return false;
        else if (!isTileOpen(x2 / tileWidth, (y2 + (player.height >> 1)) / tileHeight))// 左中
            return false;
        else if (!isTileOpen((x2 + player.width) / tileWidth, (y2 + (player.height >> 1)) / tileHeight))// 右中
            return false;
        else if(!isTileOpen(x2 / tileWidth, y2 / tileHeight))// 左上
            return false;
        else if(!isTileOpen((x2 + player.width) / tileWidth, y2 / tileHeight))// 右上
            return false;
        else if(!isTileOpen((x2 + player.width) / tileWidth, (y2 + player.height) / tileHeight))// 右下
            return false;
        else if(!isTileOpen(x2 / tileWidth, (y2 + player.height) / tileHeight))// 左下
            return false;
        else if(!isTileOpen((x2 + (player.width >> 1)) / tileWidth, (y2 + (player.height >> 1)) / tileHeight))// 中心
            return false;

        boolean blag = true;
        for (int i = 0; i < spriteCount; i++) {

            if (actors[i] == null || !actors[i].active)
                continue;

            if (!isOnScreen(actors[i]))
                continue;

            // Companion types 2 to 4 never block the player.
            if (actors[i].type == 2 || actors[i].type == 3 || actors[i].type == 4)
                continue;

            // Only actors within 20 tiles on each axis are tested for collision.
            int dsx = (Math.abs(actors[i].x - player.x)) / tileWidth;
            int dsy = (Math.abs(actors[i].y - player.y)) / tileHeight;
            if ((actors[i].index != player.index) && (dsx < (20)) && (dsy < (20))) {

                // Once blag turns false it stays false, but this check returns on the first
                // collision anyway.
                if(actors[i].collides(x2, y2, player, 0) || actors[i].collides(x2, y2, player, 2))
                    blag = false;

                if (!blag) {

                    // 类型大于 4 的角色可穿过，类型 88 在指定进度与地图下触发剧情
                    if (actors[i].type > 4){
                        if ((sceneId == 2 && (state == 2)) || (sceneId == 10 && state == 6)
                                || (sceneId == 12 && state == 6) || (sceneId == 14 && state == 9)
                                || (sceneId == 18 && state == 12) || (sceneId == 25 && state == 18)
                                || (sceneId == 33 && state == 6) || (sceneId == 36 && state == 21)
                                || (sceneId == 37 && state == 19) || (sceneId == 41 && state == 23)
                                || (sceneId == 43 && state == 25) || (sceneId == 45 && state == 2)
                                || (sceneId == 48 && state == 23) || (sceneId == 31 && state == 6)) {
                            if(actors[i].type == 88)
                                startBattle(sceneId);
                        }

                        // Scene 27 on map 18 additionally needs checkStoredLevel(10, 10). It saves
                        // dialogIndex into progress slot 17 before resetting it.
                        if (sceneId == 27 && state == 18 && checkStoredLevel(10, 10)) {
                            if(actors[i].type == 88){
                                startBattle(sceneId);
                                game.progress.setValue(17, dialogIndex);
                                dialogIndex = 0;
                            }

                        }

                        return true;
                    }

                    return false;
                }

            }

        }
        return true;
    }

    // 只检查地图边界与类型 88 的角色
    private boolean canMoveAgainstObjects() {
        int x2 = player.x - (player.width >> 1);
        int y2 = player.y - (player.height >> 1);

        switch (player.direction) {
            case 3:
                x2 = x2 + player.stepX;
                break;

            case 2:
                x2 = x2 - player.stepX;
                break;
            case 1:
                y2 = y2 + player.stepY;
                break;

            case 0:
                y2 = y2 - player.stepY;
                break;

        }

        if (x2 < (0) || (y2 < (16)) || x2 + player.width >= mapCols * tileWidth
                || y2 + player.height >= columns * tileHeight)
            return false;

        boolean blag = true;
        for (int i = 0; i < spriteCount; i++) {

            if (actors[i] == null || !actors[i].active)
                continue;

            if (!isOnScreen(actors[i]))
                continue;

            if (actors[i].type != 88)
                continue;

            int dsx = (Math.abs(actors[i].x - player.x)) / tileWidth;
            int dsy = (Math.abs(actors[i].y - player.y)) / tileHeight;
            if (actors[i].index != player.index) {

                if(actors[i].collides(x2, y2, player, 0))
                    blag = false;

                if (!blag) {

                    if ((sceneId == 2 && (state == 2)) || (sceneId == 10 && state == 6)
                            || (sceneId == 12 && state == 6) || (sceneId == 14 && state == 9)
                            || (sceneId == 18 && state == 12) || (sceneId == 25 && state == 18)
                            || (sceneId == 33 && state == 6) || (sceneId == 36 && state == 21)
                            || (sceneId == 37 && state == 19) || (sceneId == 41 && state == 23)
                            || (sceneId == 43 && state == 25) || (sceneId == 45 && state == 2)
                            || (sceneId == 48 && state == 23) || (sceneId == 31 && state == 6)) {
                        if(actors[i].type == 88)
                            startBattle(sceneId);
                    }

                    if (sceneId == 27 && state == 18 && checkStoredLevel(10, 10)) {
                        if(actors[i].type == 88){
                            startBattle(sceneId);
                            game.progress.setValue(17, dialogIndex);
                            dialogIndex = 0;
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

        int x2 = player.x - (player.width >> 1);
        int y2 = player.y - (player.height >> 1);

        switch (player.direction) {
            case 3:
                x2 = x2 + player.stepX;
                break;

            case 2:
                x2 = x2 - player.stepX;
                break;
            case 1:
                y2 = y2 + player.stepY;
                break;

            case 0:
                y2 = y2 - player.stepY;
                break;

        }

        boolean blag = true;
        for (int i = 0; i < spriteCount; i++) {

            if (actors[i] == null || !actors[i].active)
                continue;

            if (!isOnScreen(actors[i]))
                continue;

            if (actors[i].type == 2 || actors[i].type == 3 || actors[i].type == 4)
                continue;

            int dsx = (Math.abs(actors[i].x - player.x)) / tileWidth;
            int dsy = (Math.abs(actors[i].y - player.y)) / tileHeight;
            if ((actors[i].index != player.index) && (dsx < (20)) && (dsy < (20))) {

                if(actors[i].collides(x2, y2, player, 0) || actors[i].collides(x2, y2, player, 2))
                    blag = false;

                if (!blag) {
                    if (actors[i].type > 0) {

                        if(actors[i].type == 64)
                        {

                            // 剧情进度已达到要求时传送到目标地图
                            if (actors[i].requiredScene < sceneId) {

                                if (sceneId == 3 && state == 1 && actors[i].targetMap == 0)
                                    startBattle(sceneId);

                                if (sceneId == 8 && state == 3 && actors[i].targetMap == 5)
                                    startBattle(sceneId);

                                // Scene 9, leaving map 5 for map 0, switches to state 43 with
                                // bossIndex 1 and returns before the map change.
                                if (sceneId == 9 && state == 5 && actors[i].targetMap == 0) {
                                    bossIndex = 1;
                                    setState(43);
                                    return true;
                                }

                                if (sceneId == 20 && state == 6 && actors[i].targetMap == 8)
                                    startBattle(sceneId);

                                if (sceneId == 22 && state == 13 && actors[i].targetMap == 14)
                                    startBattle(sceneId);

                                // After a battle may have started, this call still moves to the
                                // target map.
                                enterMap(actors[i].targetMap, actors[i].targetX, actors[i].targetY);

                            }else{// 进度不足，不能进入
                                blocked = true;

                                if (state == 1 && actors[i].targetMap == 0)
                                    setDialogText("师傅找你有事！");

                                if (state == 6 && actors[i].targetMap == 9)
                                    setDialogText("禁止入内！");

                            }

                            // The map events are cleared on any portal contact, whether entry was
                            // allowed or blocked.
                            mapEvents = null;

                        }

                        return true;
                    }

                    return false;

                }

            }

        }
        return true;
    }


}
