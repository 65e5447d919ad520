import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 11 jobs from the field of map 1 on the shipped data: the party screen (RSK, EquipScreen),
 * the merchants 107-109 (ItemScreen) and the enhancement merchant 115 (StatusScreen).
 */
public class PartyShopTest {
    static GameCanvas canvas;
    /**
     * Replaced on every field call, so money, bag and equipment start over for each test.
     */
    static RoleSystem game;

    /** Map 1 with a fresh party (hero, 慕容雪, 眉儿 as after their joins) and the hero at tile (tx, ty). */
    static void field(int tx, int ty) throws Exception {
        if (canvas == null) {
            canvas = Host.start();
            // Boots to the title only once per JVM; later calls reuse the running game.
            waitFor("gameState 1", new Host.Check() { public boolean holds() { return GameCanvas.gameState == 1; } });
            Host.press(Host.RSK);
            waitFor("title", new Host.Check() { public boolean holds() { return GameCanvas.gameState == 3; } });
            Thread.sleep(500);
            // A fresh, all-false table, so no chest starts out open.
            Host.set("openedChests", new boolean[31][11]);
        }
        game = new RoleSystem();
        game.addRole(1);
        game.addRole(2);
        canvas.game = game;
        // Step 2 is set before enterMap, which reads it while loading.
        GameCanvas.sceneId = 2;
        RoleSystem.heroStart[0] = tx << 4;
        RoleSystem.heroStart[1] = ty << 4;
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("enterMap", int.class, int.class, int.class);
        m.setAccessible(true);
        // enterMap is called directly, without going through the loading state that FieldTest
        // uses.
        m.invoke(canvas, 1, tx, ty);
        waitMode(11);
    }

    static void waitFor(String what, Host.Check check) throws Exception {
        assertTrue(what, Host.waitFor(check, 20000));
    }

    static void waitMode(final int k) throws Exception {
        boolean reached = Host.waitFor(new Host.Check() { public boolean holds() { return GameCanvas.gameState == 8 && GameCanvas.subState == k; } }, 20000);
        assertTrue("subState " + k + ": gameState " + GameCanvas.gameState + ", subState " + GameCanvas.subState, reached);
    }

    /**
     * Presses the keys in order (U D L R F = fire, S = left soft key, B = right soft key), each held
     * until the screen has taken it (its flag cleared), so a slow frame never drops a press.
     */
    static void keys(String ks) throws Exception {
        // The codes and the flags below follow the same order as "UDLRFSB", so one index serves
        // both.
        int[] codes = {Host.UP, Host.DOWN, Host.LEFT, Host.RIGHT, Host.FIRE, Host.LSK, Host.RSK};
        for (int i = 0; i < ks.length(); i++) {
            final int k = "UDLRFSB".indexOf(ks.charAt(i));
            canvas.keyPressed(codes[k]);
            // The release comes after at most 3 s, whether or not the flag cleared.
            Host.waitFor(new Host.Check() { public boolean holds() {
                return !new boolean[]{GameCanvas.upHeld, GameCanvas.downHeld, GameCanvas.leftHeld, GameCanvas.rightHeld,
                        GameCanvas.actionPressed, GameCanvas.confirmPressed, GameCanvas.backPressed}[k]; } }, 3000);
            canvas.keyReleased(codes[k]);
            Thread.sleep(150);
        }
    }

    /** The right soft key in the field opens the party screen. */
    static void openParty() throws Exception {
        keys("B");
        waitMode(12);
    }

    /** A private field of the open party screen. */
    static int screen(String name) throws Exception {
        java.lang.reflect.Field f = EquipScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(Host.get("equipScreen"));
    }

    /** Walks up into the NPC above, talks (FIRE through its line) until its screen opens. */
    static void talkTo(final int mode) throws Exception {
        Host.press(Host.UP);
        Host.Check open = new Host.Check() { public boolean holds() { return GameCanvas.subState == mode; } };
        // Up to eight FIRE presses, each waiting 1.5 s, to get through the line; waitMode then
        // fails if the screen never opened.
        for (int i = 0; i < 8 && !open.holds(); i++) {
            keys("F");
            Host.waitFor(open, 1500);
        }
        waitMode(mode);
    }

    @Test
    public void characterTabShowsStatsChangesEquipmentAndShowsSkills() throws Exception {
        field(2, 11);
        game.inventory.addEquipment(26, 0, 1); // 木剑: class 0, level 0
        game.inventory.addEquipment(37, 0, 1); // 木锋: class 1 (another class)
        game.inventory.addEquipment(29, 0, 1); // 银剑: level 10
        // Taken before equipping: 木剑 adds 5 to it, as checked below.
        int attack = game.computeMinAttack(0);
        openParty();
        keys("FF");
        assertEquals(2, screen("subState"));
        keys("BDF");
        assertEquals(3, screen("subState"));
        keys("F"); // weapon slot: only 木剑 passes the class and level checks
        assertEquals(1, game.equipChoices.length);
        assertEquals(26, game.equipChoices[0].itemId);
        keys("DF");
        assertEquals(2, screen("innerMode"));
        keys("F");
        assertEquals(0, screen("innerMode"));
        assertEquals(26, game.equipSlots[0][0].itemId);
        assertEquals(attack + 5, game.computeMinAttack(0));
        // An equipped piece leaves the bag.
        assertEquals(-1, game.inventory.findEquipment(26, 0));
        keys("BDF");
        assertEquals(4, screen("subState"));
        keys("BB");
        assertEquals(0, screen("subState"));
        keys("B");
        waitMode(11);
    }

    @Test
    public void replacementListScrollsToItsLastCandidateAndUpToUnequip() throws Exception {
        field(2, 11);
        // Enhance levels 0 to 5. Row 0 of the list is the unequip row, so six downs reach level 5.
        for (int e = 0; e < 6; e++) {
            game.inventory.addEquipment(26, e, 1); // six 木剑 candidates for the weapon slot
        }
        openParty();
        keys("FDFF");
        assertEquals(1, screen("innerMode"));
        keys("DDDDDDFF"); // down to the bottom: the last candidate is shown and equipped
        assertEquals(26, game.equipSlots[0][0].itemId);
        assertEquals(5, game.equipSlots[0][0].enhanceLevel);
        keys("FDDDDD"); // five left, scrolled by one
        assertEquals(1, screen("scrollOffset"));
        for (int i = 0; i < 8 && screen("selectedRow") > 0; i++) {
            keys("U"); // up until the unequip row is highlighted
        }
        keys("F");
        assertEquals(0, screen("innerMode"));
        assertEquals(-1, game.equipSlots[0][0].itemId);
        // An unequipped piece returns to the bag with its level kept.
        assertTrue(game.inventory.findEquipment(26, 5) >= 0);
        keys("BBB");
        waitMode(11);
    }

    @Test
    public void equipmentTabEquipsRefusesAndSellsDownToAnEmptyList() throws Exception {
        field(2, 11);
        game.inventory.addEquipment(0, 0, 1);  // 粗布衣, body
        game.inventory.addEquipment(37, 0, 1); // 木锋, class 1 weapon (price 100)
        openParty();
        keys("R");
        keys("FFF"); // 粗布衣 on the hero
        assertEquals(0, game.equipSlots[0][1].itemId);
        keys("F");
        keys("FFF"); // 木锋 on the hero: wrong class, stays in the bag
        assertEquals(-1, game.equipSlots[0][0].itemId);
        assertEquals(0, game.inventory.findEquipment(37, 0));
        keys("F");
        keys("FDFF"); // sell the last piece for half its price
        // An empty equipment list is null, not a zero-length array.
        assertNull(game.inventory.equipItems);
        // Money starts at 0 here: 0 + 100 / 2 = 50.
        assertEquals(50, game.money);
        keys("RL"); // the empty tab still moves on and back
        assertEquals(1, screen("mainTab"));
        game.inventory.addEquipment(26, 0, 1); // 木剑, the only piece
        keys("FFF"); // on the hero: the bag empties
        assertEquals(26, game.equipSlots[0][0].itemId);
        assertNull(game.inventory.equipItems);
        keys("F");
        game.inventory.addEquipment(37, 0, 1);
        keys("FFF"); // 木锋 on the hero: still refused for its class
        assertEquals(26, game.equipSlots[0][0].itemId);
        assertEquals(0, game.inventory.findEquipment(37, 0));
        keys("F");
        keys("B");
        waitMode(11);
    }

    @Test
    public void consumablesTabUsesOnOneHeroOrThePartyAndSellsDownToAnEmptyList() throws Exception {
        field(2, 11);
        game.inventory.addItem(0, 2); // 金创药: hp 30%, one hero
        game.inventory.addItem(7, 1); // 疗伤散: hp 30%, whole party
        for (int r = 0; r < 3; r++) {
            game.setHp(r, 1);
        }
        openParty();
        keys("RR");
        assertEquals(2, screen("mainTab"));
        keys("DFF"); // 疗伤散: the party popup, used once on its confirm
        assertEquals(4, screen("subMode"));
        keys("F");
        for (int r = 0; r < 3; r++) {
            assertTrue(game.getHp(r) > 1);
        }
        // A used-up item leaves the list entirely; 金创药 stays at index 0 with both units.
        assertEquals(-1, game.inventory.findItemIndex(7));
        assertEquals(2, game.inventory.items[0].count);
        keys("F");
        game.setHp(1, 1);
        keys("FFDFFF"); // 金创药 on 慕容雪
        assertTrue(game.getHp(1) > 1);
        assertEquals(1, game.inventory.items[0].count);
        keys("FDFF"); // sell the last one
        assertNull(game.inventory.items);
        // Half of the merchant's price of 20.
        assertEquals(10, game.money);
        game.inventory.addItem(7, 1);
        keys("FFF"); // the last 疗伤散 used: the list empties and the popup closes at once
        assertNull(game.inventory.items);
        game.inventory.addItem(7, 1);
        game.setHp(0, 1);
        keys("FFF"); // another one is used as well
        assertTrue(game.getHp(0) > 1);
        assertNull(game.inventory.items);
        keys("R");
        assertEquals(3, screen("mainTab"));
        keys("B");
        waitMode(11);
    }

    @Test
    public void teamTabMovesMembersBetweenBattleAndStandby() throws Exception {
        field(2, 11);
        openParty();
        keys("L");
        assertEquals(3, screen("mainTab"));
        keys("F"); // the hero cannot leave
        assertEquals(2, screen("teamState"));
        keys("F");
        keys("DF");
        // -1 marks an empty battle slot; the next FIRE puts role 1 back.
        assertEquals(-1, game.slotRoles[1]);
        keys("F");
        assertEquals(1, game.slotRoles[1]);
        for (int i = 0; i < 4; i++) {
            game.inventory.addItem(i, 1);
        }
        keys("LDDDR"); // from consumable row 3 back to the team tab
        assertEquals(3, screen("mainTab"));
        keys("F"); // acts on the first row: the hero cannot leave
        assertEquals(2, screen("teamState"));
        keys("F");
        keys("B");
        waitMode(11);
    }

    @Test
    public void merchantsSellForMoneyIntoTheBagAndRefuseWhenMoneyIsShort() throws Exception {
        field(2, 14);
        game.money = 30;
        talkTo(30);
        keys("FF"); // one 金创药 for 20
        // 30 - 20 = 10, which is less than 20, so the next purchase is refused.
        assertEquals(10, game.money);
        assertEquals(1, game.inventory.items[game.inventory.findItemIndex(0)].count);
        keys("F");
        keys("FF"); // 20 more: refused
        assertEquals(10, game.money);
        assertEquals(1, game.inventory.items[game.inventory.findItemIndex(0)].count);
        keys("FB");
        waitMode(11);
        // Each merchant stands above a different tile of the same row.
        field(4, 14);
        game.money = 100;
        talkTo(30);
        keys("FFFB"); // 粗布衣 for 100
        waitMode(11);
        assertEquals(0, game.money);
        assertEquals(0, game.inventory.findEquipment(0, 0));
        field(6, 14);
        game.money = 100;
        talkTo(30);
        keys("FFFB"); // 木剑 for 100
        waitMode(11);
        assertEquals(0, game.inventory.findEquipment(26, 0));
    }

    @Test
    public void enhancementRaisesABagPieceForBloodStonesAndRefusesWhenShort() throws Exception {
        field(8, 14);
        game.inventory.addEquipment(0, 0, 2);
        // Each step costs stones equal to the new level: +1 for 1 (3 to 2), +2 for 2 (2 to 0), and
        // +3 would need 3.
        game.bloodStones = 3;
        talkTo(42);
        keys("F"); // +1 for one stone
        assertEquals(2, game.bloodStones);
        assertEquals(1, game.inventory.equipBonusTable[game.inventory.findEquipment(0, 1)][2]);
        keys("FF"); // the cursor followed the piece: +2 for two stones
        assertEquals(0, game.bloodStones);
        assertEquals(-1, game.inventory.findEquipment(0, 1));
        assertTrue(game.inventory.findEquipment(0, 2) >= 0);
        keys("FF"); // +3 needs three: refused
        assertEquals(-1, game.inventory.findEquipment(0, 3));
        keys("FB");
        waitMode(11);
    }
}
