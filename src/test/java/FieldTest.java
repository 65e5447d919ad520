import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** Field jobs (issue 9) from a new game on the shipped data, through the game's own code. */
public class FieldTest {
    /**
     * Shared by every test in the class, so each test builds on whatever state the one before
     * left.
     */
    static GameCanvas game;

    /** Title, "新游戏", key 0 skips the opening story: map 1 with cartoon0 running. */
    static void newGame() throws Exception {
        // Only the first call boots to the title. Later calls park the loop, unlock input and
        // resume from main state 2, so input left locked by an earlier test cannot swallow the
        // taps.
        if (game == null) {
            game = Host.start();
            until(() -> GameCanvas.gameState == 1);
            tap(Host.RSK);
        } else {
            park();
            Host.set("inputLocked", Boolean.FALSE);
            GameCanvas.gameState = 2;
        }
        until(() -> GameCanvas.gameState == 3 && GameCanvas.subState == 4);
        tap(Host.FIRE);
        until(() -> GameCanvas.gameState == 44);
        tap('0');
        until(() -> GameCanvas.gameState == 8);
    }

    /**
     * Holds the game loop in an idle main state, so the test can set fields and call game methods
     * without racing it; the caller then sets the main state the loop goes on with.
     */
    static void park() throws Exception {
        // The loop may overwrite gameState while a step is under way, so the write is repeated
        // until 99 survives two tickCount changes.
        do {
            GameCanvas.gameState = 99;
            for (int n = 0; n < 2; n++) { // the loop step under way ends, one more step sees state 99
                Object t = get("tickCount");
                until(() -> !t.equals(get("tickCount")));
            }
        } while (GameCanvas.gameState != 99);
    }

    /** Map m with the hero at tile (tx, ty) at story step s and no script running (a new game first if none runs). */
    static void field(int m, int tx, int ty, int s) throws Exception {
        if (game == null) {
            newGame();
        }
        load(m, tx, ty, s);
    }

    /** Loads map m through the loading state (7), as enterMap does, at story step s. */
    static void load(int m, int tx, int ty, int s) throws Exception {
        // Parked first, so a running loop step never sees these fields half set.
        park();
        GameCanvas.sceneId = s;
        Host.set("battlePending", Boolean.FALSE);
        Host.set("flying", Boolean.FALSE);
        Host.call("resetScript");
        Host.set("mapId", Integer.valueOf(m));
        // Tile to pixel: tx << 4 is tx * 16, so tile 6 gives x 96.
        RoleSystem.heroStart[0] = tx << 4;
        RoleSystem.heroStart[1] = ty << 4;
        GameCanvas.gameState = 7;
        // The load is done once the loop is back in the field (state 8) in walking mode 11.
        until(() -> GameCanvas.gameState == 8 && GameCanvas.subState == 11);
    }

    /** Starts cartoon script n on the current map (startScript is the game's script loader). */
    static void script(int n) throws Exception {
        park();
        Host.call("startScript", n);
        // Only resuming state 8 lets the loop run the script that startScript set up.
        GameCanvas.gameState = 8;
    }

    /** Waits (generously: the test machine is busy) until the check holds; the failure shows where the game is. */
    static void until(Host.Check c) throws Exception {
        // Each wait may take up to 40 s. On failure the dump is the assertion message.
        assertTrue(dump(), Host.waitFor(c, 40000));
    }

    static String dump() {
        Actor h = hero();
        return "gameState " + GameCanvas.gameState + " subState " + GameCanvas.subState + " mapId " + game.mapId + " step " + GameCanvas.sceneId
                + " script " + get("scriptRunning") + " locked " + get("inputLocked") + " hero " + (h == null ? "-" : h.x + "," + h.y);
    }

    /**
     * Checks subState only; gameState may be anything.
     */
    static void mode(int k) throws Exception {
        until(() -> GameCanvas.subState == k);
    }

    /**
     * Wraps the checked reflection exceptions, so it can be called inside Check lambdas.
     */
    static Object get(String f) {
        try {
            return Host.get(f);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null or non-Boolean value counts as off.
     */
    static boolean on(String flag) {
        return Boolean.TRUE.equals(get(flag));
    }

    /** Presses a key and releases it once the game has consumed it (the game clears the key flag when it acts). */
    static void tap(int key) throws Exception {
        // Any key not listed here waits on nineHeld, so tap serves only these keys and '9'.
        String flag = key == Host.FIRE ? "actionPressed" : key == Host.LSK ? "confirmPressed" : key == Host.RSK ? "backPressed"
                : key == Host.UP ? "upHeld" : key == Host.DOWN ? "downHeld" : key == Host.LEFT ? "leftHeld"
                : key == Host.RIGHT ? "rightHeld" : key == '0' ? "zeroHeld" : key == '7' ? "sevenHeld" : "nineHeld";
        // The press is made only once the input lock is off.
        until(() -> !on("inputLocked"));
        game.keyPressed(key);
        // The key stays down until the game clears its flag, so a slow frame cannot miss the
        // press.
        until(() -> !on(flag));
        game.keyReleased(key);
    }

    /** Holds a direction key until the check holds. */
    static void walk(int key, Host.Check c) throws Exception {
        game.keyPressed(key);
        until(c);
        game.keyReleased(key);
        // Gives the loop a moment after the release before the next check.
        Thread.sleep(100);
    }


    static Actor hero() {
        return (Actor) get("player");
    }

    static Actor actor(int i) {
        return ((Actor[]) get("actors"))[i];
    }

    /** Index of the first actor of that type. */
    static int find(int type) {
        int i = 0;
        // There is no bounds check: an actor of that type must exist, or this runs past the array
        // and throws.
        while (actor(i) == null || actor(i).type != type) {
            i++;
        }
        return i;
    }

    static String line(String field) {
        return ((String[]) get(field))[0];
    }

    static int count(int itemId) {
        // An item not in the bag counts as 0; column 1 of itemTable holds the count.
        int i = game.game.inventory.findItemIndex(itemId);
        return i < 0 ? 0 : game.game.inventory.itemTable[i][1];
    }

    /** Walking: scrolling, the party trailing the hero in a line; map 1's wall tiles and its decor stop the hero. */
    @Test
    public void walkScrollCollideAndFollow() throws Exception {
        // The roles are added while parked, and the map is reloaded so they are placed as
        // followers.
        field(1, 6, 10, 9);
        park();
        game.game.addRole(1);
        game.game.addRole(2);
        load(1, 6, 10, 9);
        Actor h = hero();
        walk('6', () -> h.x >= 200);
        // Once scrolling, the hero stays at screen x 120 and the camera takes the rest: at x 200,
        // cameraX is -80.
        assertEquals(120, h.screenX);
        assertEquals(120 - h.x, get("cameraX"));
        assertEquals(h.y, actor(1).y);
        // The first follower is on the hero's row, less than 40 px behind, and the second is more
        // than 16 px behind the first.
        assertTrue(h.x - 40 < actor(1).x && actor(1).x < h.x);
        assertTrue(actor(2).x < actor(1).x - 16);
        for (int col = 1; col <= 3; col += 2) { // wall tiles (1..2, 5..6), decor on tile (3, 6): both end at y 112 (hero y 120)
            load(1, col, 9, 9);
            Actor k = hero();
            // Key 2 walks up from y 144 (tile 9). Once past 130 it is held for another 500 ms to
            // show the wall stops the hero.
            walk('2', () -> k.y < 130);
            game.keyPressed('2');
            Thread.sleep(500);
            game.keyReleased('2');
            assertEquals(120, k.y); // its 12 px box (y - 6) stops short of 112: the next 4 px step would reach it
        }
    }

    /** Portal (scene kind 3) to the world: refused with a message before its step, entered after it. */
    @Test
    public void portal() throws Exception {
        field(1, 16, 6, 1);
        walk(Host.UP, () -> GameCanvas.subState == 27);
        int y = hero().y;
        assertEquals("师傅找你有事！", line("tipLines"));
        until(() -> GameCanvas.subState == 11 && !on("dragging")); // the refused step is undone
        // A refused portal step puts the hero back one tile (16 px).
        assertEquals(y + 16, hero().y);
        load(1, 16, 6, 4);
        walk(Host.UP, () -> GameCanvas.gameState != 8);
        until(() -> GameCanvas.gameState == 8);
        assertEquals(0, game.mapId);
        // Entrances put the hero at a tile centre: 12 * 16 + 8 = 200.
        assertEquals(12 * 16 + 8, hero().x);
    }

    /** World map: FIRE on entrance 3 refuses before step 1 and enters map 1 after it. */
    @Test
    public void worldMapEntrance() throws Exception {
        field(0, 10, 14, 0);
        tap(Host.FIRE);
        mode(27);
        assertEquals("现在不是进去的时候", line("tipLines"));
        mode(11);
        GameCanvas.sceneId = 1;
        tap(Host.FIRE);
        until(() -> GameCanvas.gameState == 8 && game.mapId == 1);
        // Tile 10's centre is 10 * 16 + 8 = 168.
        assertEquals(10 * 16 + 8, hero().x);
    }

    /** Talk: the merchant's .say line types into the box, FIRE completes it, LSK goes on to the shop screen. */
    @Test
    public void talkToMerchant() throws Exception {
        field(1, 2, 11, 9);
        walk('8', () -> hero().touching);
        tap(Host.FIRE);
        mode(10);
        assertEquals(107, get("speakerId"));
        String say = ImageLoader.readLine("/say/n_buy.say", 0);
        assertEquals(say, line("dialogLines"));
        until(() -> ((int[]) get("typedChars"))[0] == say.length());
        ((int[]) get("typedChars"))[0] = 0; // type it again, and press FIRE while it types
        tap(Host.FIRE);
        // The first FIRE only completes the typing; the talk stays open in mode 10.
        assertEquals(say.length(), ((int[]) get("typedChars"))[0]);
        assertEquals(10, GameCanvas.subState);
        tap(Host.LSK);
        mode(30);
        assertTrue(get("shopScreen") != null);
    }

    /** Chest: opens once, one reward per FIRE; still open after a reload and after save, new game, load. */
    @Test
    public void chestOpensOnceAndStaysOpen() throws Exception {
        newGame();
        load(1, 20, 12, 9);
        int chest = find(65);
        walk('2', () -> hero().touching);
        tap(Host.FIRE);
        mode(28);
        // State 1 is the opened chest. One FIRE per reward: first the money, then two of item 0,
        // then nothing more.
        assertEquals(1, actor(chest).state);
        tap(Host.FIRE);
        assertEquals(200, game.game.money);
        assertEquals(0, count(0));
        tap(Host.FIRE);
        mode(11);
        assertEquals(2, count(0));
        tap(Host.FIRE);
        assertEquals(11, GameCanvas.subState);
        assertEquals(200, game.game.money);
        load(1, 20, 12, 9);
        assertEquals(1, actor(chest).state);
        tap(Host.LSK); // pause menu: 1 save, confirm
        tap(Host.RIGHT);
        tap(Host.FIRE);
        tap(Host.LSK);
        until(() -> get("menuMode").equals(10));
        newGame();
        load(1, 20, 12, 9);
        // A new game closes the chest again, so state 1 after loading proves the save kept it.
        assertEquals(0, actor(chest).state);
        tap(Host.LSK); // pause menu: 2 load, confirm
        tap(Host.RIGHT);
        tap(Host.RIGHT);
        tap(Host.FIRE);
        tap(Host.LSK);
        until(() -> GameCanvas.gameState == 8 && GameCanvas.subState == 11 && actor(chest) != null);
        assertEquals(1, actor(chest).state);
        assertEquals(200, game.game.money);
    }

    /** A paid chest (billing item 1) asks first; unpaid, it stays closed. */
    @Test
    public void paidChestAsksFirst() throws Exception {
        field(1, 20, 12, 9);
        int chest = find(65);
        // triggerId 1 makes this a paid chest; the prompt below shows billing item 1 in
        // currentIndex.
        actor(chest).triggerId = 1;
        actor(chest).setAnimation(0);
        walk('2', () -> hero().touching);
        tap(Host.FIRE);
        mode(50);
        assertEquals(1, GameCanvas.currentIndex);
        tap(Host.FIRE);
        tap(Host.FIRE);
        mode(11);
        assertEquals(0, actor(chest).state);
    }

    /** Key 7: the quest hint is the task.say line of the current step. */
    @Test
    public void questHint() throws Exception {
        field(1, 6, 10, 12);
        tap('7');
        mode(10);
        assertEquals(127, get("speakerId"));
        talk(ImageLoader.readLine("/say/task.say", 12));
        mode(11);
    }

    /** Key 9: nothing before step 9; then the billing prompt, unpaid flight stays off; paid, it toggles. */
    @Test
    public void swordFlight() throws Exception {
        field(1, 6, 10, 8);
        tap('9');
        assertEquals(11, GameCanvas.subState);
        GameCanvas.sceneId = 9;
        tap('9');
        mode(50);
        // Sword flight is billing item 0.
        assertEquals(0, GameCanvas.currentIndex);
        tap(Host.FIRE);
        assertEquals(2, get("dialogState"));
        tap(Host.FIRE);
        mode(11);
        assertFalse(on("flying"));
        tap('9');
        mode(50);
        try {
            // Reset in finally so the paid flag does not leak into later tests in this JVM.
            SmsSender.setPaidForTests(true);
            tap(Host.FIRE);
            assertEquals(1, get("dialogState"));
        } finally {
            SmsSender.setPaidForTests(false);
        }
        tap(Host.FIRE);
        mode(11);
        tap('9');
        assertTrue(on("flying"));
        tap('9');
        assertFalse(on("flying"));
    }

    static boolean has(int[] list, int v) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == v) {
                return true;
            }
        }
        return false;
    }

    /** Closes the open talk once its line is typed. */
    static void talk(String text) throws Exception {
        mode(10);
        assertEquals(text, line("dialogLines"));
        // FIRE waits for the full line, so it closes the talk rather than completing the typing.
        until(() -> ((int[]) get("typedChars"))[0] == text.length());
        tap(Host.FIRE);
    }

    /** The new game's cartoon0: talk, four message boxes with their gifts, a choice, a caption, then the step and a battle. */
    @Test
    public void newGameScript() throws Exception {
        newGame();
        assertEquals(1, get("speakerId"));
        talk(ImageLoader.readLine("/say/lx.say", 0));
        mode(27);
        assertEquals(ImageLoader.readLine("/say/jh.say", 11), line("tipLines"));
        // The gifts arrive while the message boxes run, so this waits for the count instead of
        // reading it at once.
        until(() -> count(2) == 5);
        assertEquals(26, game.game.roleState[0][6]);
        assertEquals(5, count(0));
        mode(40);
        assertEquals("是否向慕容攻击？", get("choicePrompt"));
        tap(Host.DOWN);
        assertEquals(1, get("choiceIndex"));
        tap(Host.FIRE);
        mode(29);
        assertEquals(ImageLoader.readLine("/say/story1.say", 0), line("storyLines"));
        tap('0');
        until(() -> GameCanvas.gameState == 46);
        assertEquals(1, GameCanvas.sceneId);
    }

    /**
     * A story trigger (type 88) on map 2 at step 2 starts cartoon2: message 22 lets role 1 join, the end (key 3) moves
     * on to step 3 on map 1, where the role follows the hero; cartoon37: message 83 takes it out of the battle slots,
     * the end removes it.
     */
    @Test
    public void storyTriggerThenPartyJoinsFollowsAndLeaves() throws Exception {
        field(2, 16, 24, 2);
        walk(Host.UP, () -> on("scriptRunning"));
        talk(ImageLoader.readLine("/say/lx.say", 2));
        // The end of cartoon2 sets step 3 and reloads map 1, so all four conditions must hold
        // together.
        until(() -> GameCanvas.sceneId == 3 && game.mapId == 1 && GameCanvas.gameState == 8 && GameCanvas.subState == 11);
        assertTrue(has(game.game.partyMembers, 1));
        assertTrue(has(game.game.slotRoles, 1));
        assertEquals(game.game.getLevel(0), game.game.getLevel(1));
        assertEquals(2, actor(1).type);
        Actor h = hero();
        walk('6', () -> h.x >= 200);
        assertEquals(h.y, actor(1).y);
        assertTrue(h.x - 40 < actor(1).x && actor(1).x < h.x);
        assertEquals(1, game.mapId);
        load(19, 25, 28, 37);
        // cartoon37 is started directly rather than through a trigger on the map.
        script(37);
        talk(ImageLoader.readLine("/say/lx.say", 37));
        until(() -> !has(game.game.slotRoles, 1));
        until(() -> game.mapId == 1 && GameCanvas.gameState == 8);
        assertEquals(38, GameCanvas.sceneId);
        assertFalse(has(game.game.partyMembers, 1));
    }

    /** cartoon4 (step 4, map 3): a talk, CG 0 for a while, then key 2: step 5 and a battle. */
    @Test
    public void cgScript() throws Exception {
        field(3, 10, 16, 4);
        script(4);
        talk(ImageLoader.readLine("/say/lx.say", 4));
        until(() -> on("cgShown") && get("animImage") != null);
        until(() -> !on("cgShown"));
        until(() -> GameCanvas.sceneId == 5 && GameCanvas.gameState >= 45);
    }

    /** Script rows through the interpreter: black screen, shake, a push, an auto-walk and back, hide, end with key 1. */
    @Test
    public void scriptScreensPushesAndWalks() throws Exception {
        field(1, 6, 10, 4);
        park();
        // spawnSprite is private, so it is reached through reflection with its exact six-parameter
        // signature.
        Method spawn = GameCanvas.class.getDeclaredMethod("spawnSprite", String.class, int.class, int.class, int.class, int.class, int.class);
        spawn.setAccessible(true);
        spawn.invoke(game, "npc00", 104, 240, 0, 6, 0); // listed after the map's enemy
        Actor pushed = actor(find(6));
        // Script 100 is started for its setup, then its rows are swapped for these four-int rows.
        Host.call("startScript", 100);
        // Row {7, 6, 3, 32} matches the 32 px push checked below (104 to 136). Row {2, 160, 224}
        // walks to pixel (160, 224), which is tile (10, 14).
        Host.set("script", new int[][] {{16, 0, 0, 0}, {3, 10, 0, 0}, {17, 0, 0, 0}, {12, 3, 0, 0}, {7, 6, 3, 32},
                {2, 160, 224, 0}, {4, 0, 0, 0}, {8, 6, 0, 0}, {10, 1, 0, 0}});
        GameCanvas.gameState = 8;
        until(() -> on("blackout"));
        until(() -> !on("blackout") && on("effectActive"));
        until(() -> pushed.x == 104 + 32);
        until(() -> hero().x / 16 == 10 && hero().y / 16 == 14);
        until(() -> !on("scriptRunning"));
        assertFalse(pushed.active);
        assertEquals(5, GameCanvas.sceneId);
        assertEquals(pushed.x, hero().x); // back where the walk started (on the pushed actor)
        assertEquals(pushed.y, hero().y);
    }
}
