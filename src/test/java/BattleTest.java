import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battle jobs (issue 10): battles start as GameCanvas starts them and are played with keys. Each
 * test reaches its own starting point; the name order only saves new games (the opening battle
 * first, the defeat that ends at the title last).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static final int FIRE = Host.FIRE, UP = Host.UP, DOWN = Host.DOWN, LEFT = Host.LEFT, RIGHT = Host.RIGHT;

    interface Cond {
        boolean holds() throws Exception;
    }

    interface Roll {
        boolean wanted(Random r);
    }

    /**
     * A condition that throws counts as not yet met. Gives up after 20 s and returns false, and
     * callers assert on that.
     */
    static boolean until(final Cond c) throws Exception {
        return Host.waitFor(() -> {
            try {
                return c.holds();
            } catch (Exception e) {
                return false;
            }
        }, 20000);
    }

    static RoleSystem party() throws Exception {
        return (RoleSystem) Host.get("game");
    }

    /** A private field of the running BattleScreen. */
    static Object b(String name) throws Exception {
        // Reads by field name, so a renamed BattleScreen field fails here with
        // NoSuchFieldException.
        Field f = BattleScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Host.get("battle"));
    }

    static int ib(String name) throws Exception {
        // Through Number, so int, short and byte fields all read the same way.
        return ((Number) b(name)).intValue();
    }

    static EnemyData enemy(int i) throws Exception {
        return ((EnemyData[]) b("enemies"))[i];
    }

    static Actor hero(int i) throws Exception {
        return ((Actor[]) b("heroUnits"))[i];
    }

    static int count(int itemId) throws Exception {
        ConfigSet s = party().inventory;
        int i = s.findItemIndex(itemId);
        // 0 when the item is not in the bag.
        return i < 0 ? 0 : s.items[i].count;
    }


    static boolean inPhase(int phase) throws Exception {
        // State 46 with subState 11 is the running battle. phase 0 is the hero's turn and 1 the
        // command menu.
        return GameCanvas.gameState == 46 && GameCanvas.subState == 11 && ib("phase") == phase;
    }

    /** Seeds the game's dice with the first seed whose next rolls are the wanted ones. */
    static void seedFor(Roll roll) throws Exception {
        // Tries seeds from 0 upward. The loop never ends if no seed gives the wanted rolls.
        long s = 0;
        while (!roll.wanted(new Random(s))) {
            s++;
        }
        Field f = ImageLoader.class.getDeclaredField("rnd");
        f.setAccessible(true);
        ((Random) f.get(null)).setSeed(s);
    }

    /** Rolls of generateRewards: each enemy drops with 20% (then picks one of five), then the item-17 roll. */
    static Roll drops(final int enemies) {
        // Must call the Random in exactly the order generateRewards does, or the chosen seed no
        // longer gives these rolls.
        return r -> {
            int n = 0;
            for (int k = 0; k < enemies; k++) {
                if (r.nextInt(100) < 20) {
                    n++;
                    r.nextInt(5);
                }
            }
            // At least one enemy must drop, and then the last roll must be above 10.
            return n > 0 && r.nextInt(61) > 10;
        };
    }

    /** One step towards the free field: answers prompts, skips story text, wins battles. */
    static void step() throws Exception {
        int s = GameCanvas.gameState;
        if (s == 1) {
            Host.press(Host.RSK);
        } else if (s == 3 && GameCanvas.subState == 4) {
            Host.press(FIRE);
        } else if (s == 43 || s == 44) {
            Host.press('0');
        } else if (s == 8 || s == 46) {
            // Sets the flag winAndLeave uses before waiting for phase 9, but not in phase 7 or
            // from phase 9 on.
            if (s == 46 && GameCanvas.subState == 11 && ib("phase") != 7 && ib("phase") < 9) {
                GameCanvas.debugShow = true;
            }
            Host.press(FIRE);
        } else {
            // Any other state just waits for the game to move on.
            Thread.sleep(100);
        }
    }

    /** Goes through the title to a new game and waits for its first battle. */
    static void newGame() throws Exception {
        Host.start();
        // An earlier test may have left the game in the field or a battle. State 2 leads back
        // through the title.
        if (GameCanvas.gameState == 8 || GameCanvas.gameState == 46) {
            Host.call("setState", 2);
        }
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.gameState != 46) {
            assertTrue(System.currentTimeMillis() < end);
            step();
        }
        awaitBattle();
    }

    /** Waits for the hero's first turn (backing out of the menu if a skip key opened it). */
    static void awaitBattle() throws Exception {
        assertTrue(until(() -> inPhase(0) || inPhase(1)));
        // A FIRE used to skip text may have opened the command menu. RSK closes it again.
        if (inPhase(1)) {
            Host.press(Host.RSK);
        }
        assertTrue(until(() -> inPhase(0)));
    }

    /** Story step 5 ends with command 10 key 2: the boss battle of step 6. */
    static void bossFight() throws Exception {
        // The story step is set before the script starts.
        GameCanvas.sceneId = 5;
        Host.call("startScript", 5);
        while (GameCanvas.gameState != 46) {
            step();
        }
        awaitBattle();
    }

    /** Brings the game to the free field of the map at story step 2, party at level 0 and full. */
    static void toField(final int map) throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 120000;
        // Waits until the field has no script running and no battle pending, so enterMap is not
        // overridden.
        while (!(GameCanvas.gameState == 8 && GameCanvas.subState == 11 && !(Boolean) Host.get("scriptRunning")
                && !(Boolean) Host.get("battlePending"))) {
            assertTrue(System.currentTimeMillis() < end);
            step();
        }
        GameCanvas.sceneId = 2;
        RoleSystem p = party();
        if (p.partyMembers.length == 1) {
            // Only when one member is present, so a second call never adds role 1 twice.
            p.addRole(1); // as cartoon2 lets role 1 join before a map loads
        }
        Host.call("enterMap", map, 4, 20);
        assertTrue(until(() -> GameCanvas.gameState == 8 && (Integer) Host.get("mapId") == map));
        for (int i = 0; i < p.partyMembers.length; i++) {
            int r = p.partyMembers[i];
            // Level 0, full HP and MP, and no rage give every test the same stats.
            p.setLevel(r, 0);
            p.setHp(r, p.computeMaxHp(r));
            p.setMp(r, p.computeMaxMp(r));
            p.setRage(r, 0);
            for (int j = 1; j < 6; j++) {
                // Locks slots 1-5 (rank -1), so only slot 0 stays. Tests unlock further slots
                // themselves.
                p.skillRanks[r][j] = -1;
            }
            p.rebuildSkills(r);
        }
    }

    /** Starts a battle on the current map the way an encounter or script command 10 key 2 does. */
    static void fight() throws Exception {
        // The game starts the battle itself once it sees the pending flag.
        Host.set("battlePending", true);
        assertTrue(until(() -> inPhase(0)));
    }

    /** Presses the key until the game shows that it took it. */
    static void press(int key, Cond taken) throws Exception {
        // Up to 5 presses, waiting 1.5 s for each. A press the game takes late can be counted
        // twice.
        for (int i = 0; i < 5; i++) {
            Host.press(key);
            if (Host.waitFor(() -> {
                try {
                    return taken.holds();
                } catch (Exception e) {
                    return false;
                }
            }, 1500)) {
                return;
            }
        }
        assertTrue("key " + key + " not taken", false);
    }

    /** From the hero's turn: opens the command menu and moves to a row (0 attack, 1 skill, ...). */
    static void command(int key, int row) throws Exception {
        press(FIRE, () -> inPhase(1));
        // Reaching the row shows that the key was taken. A wrong key direction fails after 5
        // presses.
        press(key, () -> ib("menuRow") == row);
    }

    /** Moves down a list to entry n (menuRow plus scrollOffset). */
    static void down(int n) throws Exception {
        for (int i = 1; i <= n; i++) {
            final int k = i;
            // k counts menuRow plus scrollOffset, so scrolled entries are reached too.
            press(DOWN, () -> ib("menuRow") + ib("scrollOffset") == k);
        }
    }

    /** From the hero's turn: item row, the bag entry holding the item, then its target. */
    static void useItem(int itemId) throws Exception {
        command(DOWN, 3);
        press(FIRE, () -> inPhase(5));
        // The bag index is the list entry. An item not in the bag gives -1, so no key is pressed.
        down(party().inventory.findItemIndex(itemId));
        // menuMode 1 picks the target. Leaving it means the item was used or refused.
        press(FIRE, () -> ib("menuMode") == 1);
        press(FIRE, () -> ib("menuMode") != 1);
    }

    static void guard() throws Exception {
        command(RIGHT, 4);
        // Guarding ends the turn, so the game leaves the command menu.
        press(FIRE, () -> !inPhase(1));
    }

    static void winAndLeave() throws Exception {
        GameCanvas.debugShow = true;
        assertTrue(until(() -> inPhase(9)));
        // FIRE steps through the victory screens until the battle state ends.
        while (GameCanvas.gameState == 46) {
            Host.press(FIRE);
        }
    }

    @Test
    public void battleAtNewGameFromTheOpeningScriptThenTheNextStoryStep() throws Exception {
        newGame();
        // cartoon0 ends with command 10 key 2: story step 1, battle with the group of map 1
        assertEquals(1, GameCanvas.sceneId);
        assertEquals(1, Host.get("mapId"));
        assertArrayEquals(new int[][] {{25, 3}}, (int[][]) b("enemyGroups"));
        int money = party().money;
        winAndLeave();
        assertEquals(money + 25, party().money);
        // state 47 after story step 1 starts cartoon1 on map 1
        assertTrue(until(() -> GameCanvas.gameState == 8 && (Boolean) Host.get("scriptRunning")));
        assertEquals(1, ((int[][]) Host.get("script"))[0][2]);
        while ((Boolean) Host.get("scriptRunning")) {
            Host.press(FIRE);
        }
        Thread.sleep(3000); // no one has joined: the hero stays where the script ended
        assertEquals(2, GameCanvas.sceneId);
        assertEquals(1, Host.get("mapId"));
        assertEquals(8, GameCanvas.gameState);
    }

    @Test
    public void touchingTheEnemyOnMap1StartsItsBattleAndVictoryReturnsToTheField() throws Exception {
        toField(1);
        Host.call("enterMap", 1, 24, 22);
        assertTrue(until(() -> inPhase(0)));
        assertArrayEquals(new int[][] {{25, 3}}, (int[][]) b("enemyGroups"));
        assertTrue((Boolean) b("canEscape"));
        winAndLeave();
        assertTrue(until(() -> GameCanvas.gameState == 8 && GameCanvas.subState == 11));
        assertEquals(1, Host.get("mapId"));
        assertEquals(2, GameCanvas.sceneId);
    }

    @Test
    public void storyBattleFightsTheBossRefusesTheFleeItemAndLeadsToTheNextStep() throws Exception {
        toField(3);
        // Item 6 is the flee item tested below.
        party().inventory.addItem(6, 1);
        bossFight();
        assertArrayEquals(new int[][] {{26, 4}}, (int[][]) b("enemyGroups"));
        useItem(6);
        assertTrue(until(() -> ib("menuMode") == 5));
        // The refused item is not used up.
        assertEquals(1, count(6));
        winAndLeave();
        // state 47 after story step 6 starts cartoon6 on map 3
        assertTrue(until(() -> GameCanvas.gameState == 8 && (Boolean) Host.get("scriptRunning")));
        assertEquals(6, ((int[][]) Host.get("script"))[0][2]);
        assertEquals(3, Host.get("mapId"));
    }

    @Test
    public void pickAHeroThenAttackTheChosenTargetThenTheEnemiesAct() throws Exception {
        toField(3);
        fight();
        assertEquals(2, ib("heroCount"));
        press(DOWN, () -> ib("activeHero") == 1);
        press(UP, () -> ib("activeHero") == 0);
        press(FIRE, () -> inPhase(1));
        press(FIRE, () -> inPhase(2));
        press(DOWN, () -> ib("targetEnemy") == 1);
        // Dodge 0 makes the hit on enemy 1 certain.
        enemy(1).dodge = 0;
        press(FIRE, () -> !inPhase(2) || ib("menuRow") == 1);
        assertTrue(until(() -> inPhase(0) && ib("activeHero") == 1));
        assertTrue(enemy(1).hp < enemy(1).maxHp);
        assertEquals(enemy(0).maxHp, enemy(0).hp);
        assertEquals(enemy(2).maxHp, enemy(2).hp);
        guard();
        // Counts the enemies still alive, since only they act.
        int acting = 0;
        for (int i = 0; i < 3; i++) {
            acting += enemy(i).hp > 0 ? 1 : 0;
        }
        assertTrue(until(() -> inPhase(0)));
        // every enemy hit a hero once: each hit taken gives 10 rage
        assertEquals(10 * acting, party().getRage(0) + party().getRage(1));
    }

    @Test
    public void skillCostsMpAndShortMpOrRageShowsItsMessage() throws Exception {
        toField(3);
        RoleSystem p = party();
        // Rank 0 unlocks slot 5. The skill list is then slot 0 (row 0) and slot 5 (row 1).
        p.skillRanks[0][5] = 0;
        p.rebuildSkills(0);
        fight();
        // 4 MP is one short of the 5 that slot 0 costs.
        p.setMp(0, 4);
        command(LEFT, 1);
        press(FIRE, () -> inPhase(3));
        press(FIRE, () -> ib("menuMode") == 3); // 真气不足: 剑诀 costs 5 MP
        press(FIRE, () -> ib("menuMode") == 0);
        press(DOWN, () -> ib("menuRow") == 1);
        press(FIRE, () -> ib("menuMode") == 4); // 怒气不足: 绝技 costs 100 rage
        press(FIRE, () -> ib("menuMode") == 0);
        // Enough MP now. One cast of slot 0 leaves 50 - 5 = 45.
        p.setMp(0, 50);
        press(UP, () -> ib("menuRow") == 0);
        press(FIRE, () -> ib("menuMode") == 1);
        press(FIRE, () -> ib("actionStage") != 0 || !inPhase(3));
        assertTrue(until(() -> inPhase(0) && ib("activeHero") == 1));
        assertEquals(45, p.getMp(0));
        assertTrue(enemy(0).hp < enemy(0).maxHp);
    }

    @Test
    public void battleShopSellsForMoneyAndAsksForBillingWhenMoneyIsShort() throws Exception {
        toField(3);
        fight();
        // 30 money covers one buy of item 0 (30 - 20 = 10) but not a second.
        party().money = 30;
        int potions = count(0);
        command(UP, 2);
        press(FIRE, () -> inPhase(4));
        press(FIRE, () -> ib("menuMode") == 1);
        press(FIRE, () -> ib("menuMode") == 2);
        assertEquals(0, ib("buyResult"));
        assertEquals(10, party().money);
        assertEquals(potions + 1, count(0));
        press(FIRE, () -> ib("menuMode") == 0);
        press(FIRE, () -> ib("menuMode") == 1);
        press(FIRE, () -> ib("menuMode") == 2);
        assertEquals(1, ib("buyResult")); // 金钱不够
        // Declining the billing prompt must leave money and bag unchanged.
        press(FIRE, () -> GameCanvas.subState == 50);
        assertEquals(5, GameCanvas.currentIndex);
        press(FIRE, () -> (Integer) Host.get("dialogState") == 2);
        press(FIRE, () -> inPhase(4));
        assertEquals(10, party().money);
        assertEquals(potions + 1, count(0));
    }

    @Test
    public void itemsHealAndCure() throws Exception {
        toField(3);
        RoleSystem p = party();
        p.inventory.addItem(0, 1);
        p.inventory.addItem(5, 1);
        fight();
        p.setHp(0, 10);
        int potions = count(0);
        useItem(0);
        assertTrue(until(() -> inPhase(0) && ib("activeHero") == 1));
        // Item 0 heals 30% of max HP, rounded down.
        assertEquals(10 + p.computeMaxHp(0) * 30 / 100, p.getHp(0));
        assertEquals(potions - 1, count(0));
        // Bleed and skip are set by hand. Item 5 must clear all three.
        hero(0).bleedTimer = 2;
        hero(0).bleedDamage = 5;
        hero(0).skipTimer = 2;
        useItem(5);
        assertTrue(until(() -> inPhase(8)));
        assertEquals(0, hero(0).bleedTimer + hero(0).bleedDamage + hero(0).skipTimer);
    }

    /** Hero 0 attacks the third enemy; the item target of hero 1 then starts on a hero who is there. */
    @Test
    public void itemTargetStartsOnAHeroAfterAnAttackOnTheThirdEnemy() throws Exception {
        toField(3);
        RoleSystem p = party();
        p.inventory.addItem(0, 1);
        fight();
        press(FIRE, () -> inPhase(1));
        press(FIRE, () -> inPhase(2));
        press(DOWN, () -> ib("targetEnemy") == 1);
        press(DOWN, () -> ib("targetEnemy") == 2);
        press(FIRE, () -> !inPhase(2) || ib("menuRow") == 1);
        assertTrue(until(() -> inPhase(0) && ib("activeHero") == 1));
        p.setHp(0, 10);
        useItem(0);
        assertEquals(10 + p.computeMaxHp(0) * 30 / 100, p.getHp(0));
    }

    @Test
    public void fleeItemLeavesAnOrdinaryFight() throws Exception {
        toField(3);
        party().inventory.addItem(6, 1);
        int charms = count(6);
        fight();
        useItem(6);
        assertEquals(4, ib("menuMode")); // 逃跑成功
        assertEquals(charms - 1, count(6));
        press(FIRE, () -> GameCanvas.gameState != 46);
        assertTrue(until(() -> GameCanvas.gameState == 8 && GameCanvas.subState == 11));
        assertEquals(3, Host.get("mapId"));
    }

    @Test
    public void guardRaisesDefenceAndEndsTheHerosTurn() throws Exception {
        toField(3);
        fight();
        guard();
        assertTrue(until(() -> inPhase(0) && ib("activeHero") == 1));
        // Guarding gives half the defence, rounded down, for 2 turns.
        assertEquals(party().computeDefense(0) >> 1, hero(0).defBonus);
        assertEquals(2, hero(0).defBonusTimer);
    }

    @Test
    public void mieUnpaidChangesNothing() throws Exception {
        toField(3);
        fight();
        command(UP, 2);
        // From row 2 the cursor wraps upward: 1, 0, then 5.
        press(UP, () -> ib("menuRow") == 5);
        press(FIRE, () -> GameCanvas.subState == 50);
        assertEquals(10, GameCanvas.currentIndex);
        press(FIRE, () -> (Integer) Host.get("dialogState") == 2);
        press(FIRE, () -> inPhase(1));
        // Unpaid, so the flag stays off and no enemy is hurt.
        assertFalse(GameCanvas.debugShow);
        for (int i = 0; i < 3; i++) {
            assertEquals(enemy(i).maxHp, enemy(i).hp);
        }
    }

    @Test
    public void enemyBleedSkillTakesThirtyPercentOfItsOwnHitAndBleedsWhenTheHeroActs() throws Exception {
        toField(1);
        fight();
        // No crit, so the bleed is taken from a plain hit.
        enemy(0).crit = 0;
        // Both heroes guard, so the enemy turn (phase 8) follows.
        guard();
        guard();
        assertTrue(until(() -> inPhase(8)));
        // Seeded in phase 8, before the enemy rolls for its skill.
        seedFor(r -> r.nextInt(6) == 0); // the enemy uses its skill 24 (bleed)
        assertTrue(until(() -> inPhase(0)));
        // The bled hero is the one with a bleed timer.
        final int t = hero(0).bleedTimer > 0 ? 0 : 1;
        int bleed = hero(t).bleedDamage;
        assertTrue(bleed > 0);
        assertEquals(hero(t).damageValue * 30 / 100, bleed);
        // If hero 1 bled, hero 0 guards first, so the next guard is the bled hero's own action.
        if (t == 1) {
            guard();
        }
        int hp = party().getHp(t);
        guard();
        assertEquals(hp - bleed, party().getHp(t));
    }

    @Test
    public void bossConfusesALoneHeroWhoActsOnItsOwnThenTheBossActsAgain() throws Exception {
        toField(3);
        // Hero 1 at 0 HP leaves hero 0 alone.
        party().setHp(1, 0);
        bossFight();
        guard();
        assertTrue(until(() -> inPhase(8)));
        seedFor(r -> r.nextInt(6) == 0 && r.nextInt(2) == 1); // the boss uses its skill 25 (confuse)
        assertTrue(until(() -> hero(0).skipTimer > 0));
        // no key pressed: the confused hero hits the boss or loses its turn, and the boss hits again
        assertTrue(until(() -> party().getRage(0) >= 20));
    }

    @Test
    public void stunnedEnemySkipsItsTurnAndCanStillBeAttacked() throws Exception {
        toField(1);
        RoleSystem p = party();
        // Unlocks slot 3, which becomes skill list row 1.
        p.skillRanks[0][3] = 0;
        p.rebuildSkills(0);
        fight();
        // No resistance and no dodge, so the stun lands.
        enemy(0).statusResist[0] = 0;
        enemy(0).dodge = 0;
        command(LEFT, 1);
        press(FIRE, () -> inPhase(3));
        press(DOWN, () -> ib("menuRow") == 1);
        press(FIRE, () -> ib("menuMode") == 1);
        press(FIRE, () -> ib("actionStage") != 0 || !inPhase(3));
        assertTrue(until(() -> inPhase(0) && ib("activeHero") == 1));
        // 2 turns, the effectValue of slot 3.
        assertEquals(2, ((Actor[]) b("enemyUnits"))[0].critBonusTimer);
        guard();
        assertTrue(until(() -> inPhase(0) && ib("activeHero") == 0));
        // No rage means no hero was hit.
        assertEquals(0, p.getRage(0) + p.getRage(1)); // the enemy did not act
        int hp = enemy(0).hp;
        press(FIRE, () -> inPhase(1));
        press(FIRE, () -> inPhase(2));
        press(FIRE, () -> !inPhase(2) || ib("menuRow") == 1);
        assertTrue(until(() -> inPhase(0) && ib("activeHero") == 1));
        assertTrue(enemy(0).hp < hp);
    }

    /** Both heroes stunned: they lose their turns, the enemies still hit them, and then they act again. */
    @Test
    public void stunnedHeroesAreStillHitAndActWhenTheStunEnds() throws Exception {
        toField(3);
        RoleSystem p = party();
        fight();
        // 999 HP keeps both heroes alive through two enemy turns.
        p.setHp(0, 999);
        p.setHp(1, 999);
        // A timer of 2 stuns each hero, as the enemy check above shows.
        hero(0).critBonusTimer = 2;
        hero(1).critBonusTimer = 2;
        guard();
        guard();
        assertTrue(until(() -> inPhase(0)));
        // Every enemy hit a stunned hero in the first enemy turn. A second enemy turn follows
        // unless an enemy's bleed skill cleared the stun it landed on.
        int rage = p.getRage(0) + p.getRage(1);
        assertTrue("rage " + rage, rage == 30 || rage == 60);
    }

    @Test
    public void victoryPaysMoneyDropsOfTheLevelBandAndExperienceWithSkillUnlock() throws Exception {
        toField(3);
        RoleSystem p = party();
        // One exp short of level 5. The win reaches level 5, which unlocks slot 1 (slot 1 x 5).
        p.setLevel(0, 4);
        p.setExp(0, p.getNextLevelExp(0) - 1);
        int skills = p.skillList[0].length;
        fight();
        int money = p.money;
        // Three enemies in this group, so the seed covers three drop rolls.
        seedFor(drops(3));
        GameCanvas.debugShow = true;
        assertTrue(until(() -> inPhase(9)));
        // 15 money per enemy.
        assertEquals(money + 3 * 15, p.money);
        int[][] items = (int[][]) b("rewardItems");
        assertTrue(ib("rewardItemCount") > 0);
        for (int i = 0; i < ib("rewardItemCount"); i++) {
            assertTrue("0-29 band", "0,1,3,4,5".indexOf("" + items[i][0]) >= 0);
            assertTrue(count(items[i][0]) >= items[i][1]);
        }
        assertEquals(5, p.getLevel(0));
        assertEquals(skills + 1, p.skillList[0].length);
        assertArrayEquals(new int[] {0, 0, 1}, ((int[][]) b("upgrades"))[0]); // learned skill slot 1
        while (GameCanvas.gameState == 46) {
            Host.press(FIRE);
        }
        assertTrue(until(() -> GameCanvas.gameState == 8 && GameCanvas.subState == 11));
    }

    @Test
    public void keyItem17DropsAtStoryStep27OnMap17() throws Exception {
        toField(17);
        fight();
        // Set after the battle starts but before rewards are rolled.
        GameCanvas.sceneId = 27;
        seedFor(drops(((EnemyData[]) b("enemies")).length));
        GameCanvas.debugShow = true;
        assertTrue(until(() -> inPhase(9)));
        assertEquals(17, ((int[][]) b("rewardItems"))[0][0]);
        assertEquals(1, count(17));
    }

    @Test
    public void wholePartyDownAsksToReviveAndUnpaidReturnsToTheTitle() throws Exception {
        toField(3);
        party().setHp(1, 0);
        // Hero 1 down and hero 0 at 1 HP. The loop keeps resetting HP because an enemy turn may
        // leave hero 0 standing.
        party().setHp(0, 1);
        fight();
        guard();
        assertTrue(until(() -> GameCanvas.subState == 50 || inPhase(0)));
        while (GameCanvas.subState != 50) {
            party().setHp(0, 1);
            guard();
            assertTrue(until(() -> GameCanvas.subState == 50 || inPhase(0)));
        }
        // The revive prompt. Declining it goes back to state 3.
        assertEquals(11, GameCanvas.currentIndex);
        press(FIRE, () -> (Integer) Host.get("dialogState") == 2);
        press(FIRE, () -> GameCanvas.gameState != 46);
        assertTrue(until(() -> GameCanvas.gameState == 3));
    }
}
