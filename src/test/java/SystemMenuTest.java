import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** System menu, save and load, billing through the stand-in, story gates and the ending (issue 12). */
public class SystemMenuTest {
    /**
     * Every test shares one game; newGame brings it back to a new game from whatever state the
     * last test left.
     */
    static GameCanvas game;

    /** A new game from the title (cartoon0 stopped), then map m, tile (tx, ty), story step s, no script running. */
    static void field(int m, int tx, int ty, int s) throws Exception {
        newGame();
        jump(m, tx, ty, s, false);
        waitMode(11);
    }

    /** A new game from the title: map 1, cartoon0 running. */
    static void newGame() throws Exception {
        if (game == null) {
            game = Host.start();
            waitMain(1);
            // The right soft key declines music at the sound prompt, so these tests run with
            // soundOn false.
            key(Host.RSK);
        } else if (GameCanvas.gameState == 8 && GameCanvas.subState == 11) {
            // Menu item 7 quits from the field to the title.
            menu(7);
        } else if (GameCanvas.gameState != 3) {
            // setState(2) brings any other state back to the title (gameState 3).
            Host.call("setState", 2);
        }
        waitMain(3);
        Thread.sleep(500);
        // FIRE on the first title entry starts the new game's story (gameState 44); '0' skips it
        // to map 1.
        key(Host.FIRE);
        waitMain(44);
        key('0');
        waitMain(8);
        // Stops cartoon0 so no script holds the keys; a talk it has already opened is closed next.
        Host.call("resetScript");
        Thread.sleep(300);
        if (GameCanvas.subState == 10) {
            talk();
        }
        waitMode(11);
    }

    /**
     * Moves to map m, tile (tx, ty), story step s through the game's own save and the menu's load, so every map change
     * runs on the game thread. With script set, step s's script starts there, as after a portal or a battle.
     */
    static void jump(int m, int tx, int ty, int s, boolean script) throws Exception {
        key(Host.LSK);
        waitMode(14);
        key(Host.RIGHT);
        // Two steps right select item 2, which is load.
        key(Host.RIGHT);
        // The open menu leaves the game loop idle while the test writes the state to save (a running script
        // ignores direction keys, so 读取进度 is picked first).
        GameCanvas.sceneId = s;
        Host.set("mapId", Integer.valueOf(m));
        Actor hero = ((Actor[]) Host.get("actors"))[0];
        // Tiles are 16 px, so tile 8 is x 128.
        hero.x = tx << 4;
        hero.y = ty << 4;
        Host.call("saveGame");
        if (script) {
            Host.call("startScript", s);
        }
        key(Host.FIRE);
        // menuMode 3 is the load confirmation; the left soft key confirms it.
        waitFor("menuMode", Integer.valueOf(3));
        key(Host.LSK);
        assertTrue("map " + m + where(), Host.waitFor(new Host.Check() { public boolean holds() {
            return GameCanvas.gameState == 8 && GameCanvas.subState != 14;
        } }, 20000));
        assertEquals(Integer.valueOf(m), Host.get("mapId"));
    }

    /** Opens the system menu with the left soft key and picks item i (0..7) with FIRE. */
    static void menu(int i) throws Exception {
        key(Host.LSK);
        waitMode(14);
        for (int k = 0; k < i; k++) {
            key(Host.RIGHT);
        }
        // Checks that every RIGHT was taken before FIRE picks the item.
        assertEquals(i, Host.get("menuIndex"));
        key(Host.FIRE);
    }

    /** Picks menu item i (1 save, 2 load), confirms with the left soft key, closes the notice (menuMode notice) and leaves the menu. */
    static void confirmWithNotice(int i, int notice) throws Exception {
        menu(i);
        // menuMode i + 1 is the confirmation for item i. The notice is 10 after a save and 11
        // after a load with no save.
        waitFor("menuMode", Integer.valueOf(i + 1));
        key(Host.LSK);
        waitFor("menuMode", Integer.valueOf(notice));
        key(Host.FIRE);
        waitFor("menuMode", Integer.valueOf(0));
        key(Host.RSK);
        waitMode(11);
    }

    /** Buys menu item i (billing item index) with the left soft key and returns to the field; gives the prompt's state when opened. */
    static int buy(int i, int index) throws Exception {
        menu(i);
        waitMode(50);
        assertEquals(index, Host.get("currentIndex"));
        int opened = ((Integer) Host.get("dialogState")).intValue();
        // dialogState 0 is a prompt not yet sent. 1 shows the item as already granted, and FIRE
        // only closes it.
        if (opened == 0) {
            key(Host.LSK);
            waitFor("dialogState", Integer.valueOf(1));
        }
        key(Host.FIRE);
        waitMode(14);
        key(Host.RSK);
        waitMode(11);
        return opened;
    }

    /** Presses FIRE until the talk (subState 10) closes: a first press may only finish the typing. */
    static void talk() throws Exception {
        waitMode(10);
        // At most five presses, so a talk that never closes fails at the next wait instead of
        // looping.
        for (int i = 0; i < 5 && GameCanvas.subState == 10; i++) {
            key(Host.FIRE);
        }
    }

    /** Holds a key for half a second: the game loop may be slow on a busy machine, and every handler clears the flag. */
    static void key(int k) throws Exception {
        game.keyPressed(k);
        Thread.sleep(500);
        game.keyReleased(k);
        Thread.sleep(100);
    }

    static void waitMain(final int s) throws Exception {
        assertTrue("gameState " + s + where(), Host.waitFor(new Host.Check() { public boolean holds() { return GameCanvas.gameState == s; } }, 20000));
    }

    static void waitMode(final int k) throws Exception {
        assertTrue("subState " + k + where(), Host.waitFor(new Host.Check() { public boolean holds() { return GameCanvas.subState == k; } }, 20000));
    }

    static void waitFor(final String field, final Object v) throws Exception {
        assertTrue(field + " " + v + where(), Host.waitFor(new Host.Check() { public boolean holds() {
            try { return v.equals(Host.get(field)); } catch (Exception e) { return false; }
        } }, 20000));
    }

    static String where() throws Exception {
        // Game state for the assertion messages, so a timed-out wait shows where the game stood.
        return " (gameState " + GameCanvas.gameState + ", subState " + GameCanvas.subState + ", menuMode " + Host.get("menuMode")
            + ", dialogState " + Host.get("dialogState") + ", map " + Host.get("mapId") + ", step " + GameCanvas.sceneId + ")";
    }


    static RoleSystem party() throws Exception {
        return (RoleSystem) Host.get("game");
    }

    static int[] counts() throws Exception {
        return (int[]) Host.get("counts");
    }

    @Test
    public void menuReturnsTogglesMusicAndQuitsToTitle() throws Exception {
        field(1, 8, 6, 2);
        menu(0);
        // Item 0 just closes the menu.
        waitMode(11);
        // Music was declined at the start: the switch turns the game music on, then off again.
        assertEquals(Boolean.FALSE, Host.get("soundOn"));
        menu(6);
        waitFor("menuMode", Integer.valueOf(1));
        // Item 6 plays the field music (currentBgm 1) while soundOn stays false.
        waitFor("currentBgm", Integer.valueOf(1));
        key(Host.FIRE);
        waitFor("menuMode", Integer.valueOf(0));
        key(Host.FIRE);
        waitFor("currentBgm", Integer.valueOf(-1));
        assertEquals(Boolean.FALSE, Host.get("soundOn"));
        key(Host.FIRE);
        waitFor("menuMode", Integer.valueOf(0));
        // One step right from item 6 is item 7, which quits to the title.
        key(Host.RIGHT);
        key(Host.FIRE);
        waitMain(3);
    }

    @Test
    public void saveThenLoadRestoresMapPartyBagMoneyChestsAndStep() throws Exception {
        field(1, 8, 6, 2);
        RoleSystem g = party();
        g.addRole(1);
        g.inventory.addItem(2, 3);
        g.money = 1234;
        ((boolean[][]) Host.get("openedChests"))[1][0] = true;
        Actor hero = (Actor) Host.get("player");
        int x = hero.x, y = hero.y;
        confirmWithNotice(1, 10);
        // Everything changes after the save: the hero walks off, then map, step, money, bag, chest and party.
        game.keyPressed(Host.DOWN);
        Thread.sleep(1000);
        game.keyReleased(Host.DOWN);
        assertTrue(((Actor) Host.get("player")).y > y);
        key(Host.LSK);
        waitMode(14);
        g.money = 0;
        // Only the table is cleared; the load must rebuild it.
        g.inventory.itemTable = null;
        ((boolean[][]) Host.get("openedChests"))[1][0] = false;
        g.partyMembers = new int[] {0};
        GameCanvas.sceneId = 7;
        Host.set("mapId", Integer.valueOf(3));
        key(Host.RIGHT);
        key(Host.RIGHT);
        key(Host.FIRE);
        waitFor("menuMode", Integer.valueOf(3));
        key(Host.LSK);
        // The load returns to map 1 even though mapId was set to 3.
        waitFor("mapId", Integer.valueOf(1));
        waitMain(8);
        waitMode(11);
        g = party();
        hero = (Actor) Host.get("player");
        assertEquals(x, hero.x);
        assertEquals(y, hero.y);
        assertEquals(2, GameCanvas.sceneId);
        assertEquals(1234, g.money);
        assertEquals(3, g.inventory.itemTable[g.inventory.findItemIndex(2)][1]);
        assertTrue(((boolean[][]) Host.get("openedChests"))[1][0]);
        assertEquals(1, g.partyMembers[1]);
    }

    /** Load with no save: the notice shows and loads nothing, a key closes it, the game goes on where it was. */
    @Test
    public void loadWithoutASaveShowsTheNoticeAndTheGameGoesOn() throws Exception {
        try {
            RecordStore.deleteRecordStore("wwtw"); // the title tests the store again
        } catch (Exception none) {
            // no game has run or saved yet
        }
        newGame();
        RoleSystem g = party();
        Actor hero = (Actor) Host.get("player");
        confirmWithNotice(2, 11);
        assertEquals(8, GameCanvas.gameState);
        assertEquals(Integer.valueOf(1), Host.get("mapId"));
        assertEquals(0, GameCanvas.sceneId);
        // A load that finds no save keeps the same party and player objects.
        assertTrue(g == party());
        assertTrue(hero == Host.get("player"));
    }

    @Test
    public void menuPurchasesOpenTheBillingPromptAndFailUnpaid() throws Exception {
        // The billing counts are shared with the other tests, so they start from 0 here.
        java.util.Arrays.fill(counts(), 0);
        field(1, 8, 6, 2);
        RoleSystem g = party();
        int money = g.money;
        Object exp = Host.get("difficulty"), rate = Host.get("rewardRate");
        // 多倍经验: the left soft key sends, unpaid; the next key goes back to the menu.
        menu(3);
        waitMode(50);
        // Menu item 3 uses billing item 2, item 4 uses billing item 3 and item 5 uses billing item
        // 5.
        assertEquals(2, Host.get("currentIndex"));
        assertEquals(0, Host.get("dialogState"));
        key(Host.LSK);
        // dialogState 2: the unpaid send failed.
        waitFor("dialogState", Integer.valueOf(2));
        key(Host.FIRE);
        waitMode(14);
        // 双倍金钱: the right soft key declines.
        key(Host.RSK);
        waitMode(11);
        menu(4);
        waitMode(50);
        assertEquals(3, Host.get("currentIndex"));
        key(Host.RSK);
        waitMode(14);
        // 购买金钱: FIRE sends, unpaid.
        key(Host.RSK);
        waitMode(11);
        menu(5);
        waitMode(50);
        assertEquals(5, Host.get("currentIndex"));
        key(Host.FIRE);
        waitFor("dialogState", Integer.valueOf(2));
        key(Host.FIRE);
        waitMode(14);
        assertEquals(exp, Host.get("difficulty"));
        assertEquals(rate, Host.get("rewardRate"));
        assertEquals(money, g.money);
        // No unpaid send changed anything or was counted.
        assertEquals(0, counts()[2] + counts()[3] + counts()[5]);
    }

    @Test
    public void storyGatesReturnToTheTitleWhenUnpaid() throws Exception {
        java.util.Arrays.fill(counts(), 0);
        // step, map, tile x, tile y (where the code starts the script), billing item, key that answers the prompt
        int[][] gates = {{3, 0, 12, 9, 7, Host.LSK}, {39, 7, 9, 13, 9, Host.FIRE}, {42, 2, 10, 10, 8, Host.RSK}};
        for (int i = 0; i < gates.length; i++) {
            int[] t = gates[i];
            field(1, 8, 6, 2);
            jump(t[1], t[2], t[3], t[0], true);
            waitMode(50);
            assertEquals(t[4], Host.get("currentIndex"));
            key(t[5]);
            // The right soft key declines without sending. The other keys send, fail, and need
            // FIRE to close the failure.
            if (t[5] != Host.RSK) {
                waitFor("dialogState", Integer.valueOf(2));
                key(Host.FIRE);
            }
            // Either way the story stops at the title with the script ended.
            waitMain(3);
            assertFalse(((Boolean) Host.get("scriptRunning")).booleanValue());
            assertEquals(0, counts()[t[4]]);
        }
    }

    @Test
    public void paidItemsAreGrantedOnceAndTheStoryGoesPastAGate() throws Exception {
        // Paid mode is reset in finally, so the unpaid tests that follow are not affected.
        SmsSender.setPaidForTests(true);
        try {
            java.util.Arrays.fill(counts(), 0);
            field(1, 8, 6, 2);
            RoleSystem g = party();
            int money = g.money, stones = g.bloodStones;
            // 多倍经验 gives double, then quadruple experience; after that it shows as bought and sends nothing.
            assertEquals(0, buy(3, 2));
            assertEquals(2, Host.get("difficulty"));
            assertEquals(0, buy(3, 4));
            assertEquals(4, Host.get("difficulty"));
            // Returns 1: the prompt opens as already granted.
            assertEquals(1, buy(3, 4));
            // 双倍金钱 is granted the first time only.
            assertEquals(0, buy(4, 3));
            assertEquals(1, buy(4, 3));
            assertEquals(2, Host.get("rewardRate"));
            // 购买金钱: 5000 money and 5 blood stones; its count goes back to 0, so it can be bought again.
            assertEquals(0, buy(5, 5));
            assertEquals(money + 5000, g.money);
            assertEquals(stones + 5, g.bloodStones);
            assertEquals(1, counts()[2]);
            assertEquals(1, counts()[3]);
            assertEquals(1, counts()[4]);
            assertEquals(0, counts()[5]);
            // Gate 7 paid: the script goes on to step 4 on map 3.
            jump(0, 12, 9, 3, true);
            waitMode(50);
            key(Host.FIRE);
            // Paid: dialogState 1, and FIRE leads on into the talk.
            waitFor("dialogState", Integer.valueOf(1));
            key(Host.FIRE);
            waitMode(10);
            for (int i = 0; i < 5 && GameCanvas.sceneId == 3; i++) {
                key(Host.FIRE);
            }
            assertEquals(4, GameCanvas.sceneId);
            waitFor("mapId", Integer.valueOf(3));
            assertEquals(1, counts()[7]);
        } finally {
            SmsSender.setPaidForTests(false);
        }
    }

    @Test
    public void lastStepEndsWithTheClosingStoryAndTheTitle() throws Exception {
        field(1, 8, 6, 2);
        // Past the gates: the boss battle of step 48 has ended, which starts step 49's script on map 23.
        jump(23, 16, 20, 49, true);
        talk();
        waitMain(44);
        // Story screen 6 closes the game, and '0' skips it to the title.
        assertEquals(6, Host.get("storyScreen"));
        key('0');
        waitMain(3);
    }
}
