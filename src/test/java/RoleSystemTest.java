import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** RoleSystem over the shipped /role_data and /role_name, and the bag (ConfigSet). */
public class RoleSystemTest {

    /** Shipped /role_data: role r has class r, HP 100 + 20/level, MP 50 + 5/level. */
    @Test
    public void roleDataGivesStatsAndMaximaGrowWithLevel() {
        RoleSystem rs = new RoleSystem();
        assertEquals(100, rs.getHp(0)); // the hero starts full at level 0
        assertEquals(50, rs.getMp(0));
        rs.setLevel(0, 3);
        // Level 3 maxima: HP 100 + 20 × 3 = 160 and MP 50 + 5 × 3 = 65.
        assertEquals(160, rs.computeMaxHp(0));
        assertEquals(65, rs.computeMaxMp(0));
        // addRole appends the role to partyMembers after the hero, in the order added.
        rs.addRole(2);
        assertEquals("眉儿", rs.roleNames[2]);
        assertEquals(2, rs.getRoleClass(2));
        assertEquals(100, rs.getHp(2));
        assertArrayEquals(new int[] {0, 2}, rs.partyMembers);
    }

    /** Skill slot s of a role unlocks at level 5s and ranks up every 5 levels, at most rank 9. */
    @Test
    public void levellingUnlocksAndRanksSkills() {
        RoleSystem rs = new RoleSystem();
        // At level 0 only slot 0 is in the list, since its unlock level is 5 × 0 = 0.
        assertEquals(1, rs.skillList[0].length);
        rs.setLevel(0, 5);
        // The second value is the slot that just unlocked; at level 5, slot 0 also reaches rank 5
        // / 5 = 1.
        assertArrayEquals("slot 1 newly unlocked", new int[] {0, 1}, rs.updateSkillRanks(0));
        assertEquals(2, rs.skillList[0].length);
        assertEquals(1, rs.skillRanks[0][0]);
        rs.setLevel(0, 6);
        // {-1, -1} means no slot unlocked on this call.
        assertArrayEquals("nothing changed", new int[] {-1, -1}, rs.updateSkillRanks(0));
        rs.setLevel(0, 12); // skipped level 10: slot 2 still unlocks
        // Unlocking compares against the current level, so slot 2 (level 10) still opens at 12.
        assertArrayEquals(new int[] {0, 2}, rs.updateSkillRanks(0));
        assertEquals(3, rs.skillList[0].length);
        rs.setLevel(0, 80);
        rs.updateSkillRanks(0);
        // Level 80 would allow 80 / 5 = 16 slots and rank 16, but the list stops at 6 slots and
        // the rank at 9.
        assertEquals(6, rs.skillList[0].length);
        assertEquals(9, rs.skillRanks[0][0]);
    }

    /** listEquipChoices lists the bag's pieces a role may wear in a slot; equipItem swaps with the bag. */
    @Test
    public void equipCandidatesCheckClassAndLevelAndSwapsReturnToBag() {
        RoleSystem rs = new RoleSystem();
        ConfigSet bag = rs.inventory;
        bag.addEquipment(26, 0, 1); // class 0 weapon, level 0
        bag.addEquipment(28, 0, 1); // class 0 weapon, level 10
        bag.addEquipment(37, 0, 1); // class 1 weapon
        bag.addEquipment(2, 0, 1); // body piece, level 10
        // Only piece 26 fits slot 0 at level 0: 28 needs level 10 and 37 is for class 1.
        rs.listEquipChoices(0, 0);
        assertEquals(1, rs.equipChoices.length);
        assertEquals(26, rs.equipChoices[0].itemId);
        rs.listEquipChoices(1, 0);
        // With no candidate, equipChoices is null rather than an empty array.
        assertNull("the level-10 body piece is too high", rs.equipChoices);
        rs.setLevel(0, 10);
        rs.listEquipChoices(0, 0);
        assertEquals(2, rs.equipChoices.length);
        // Candidates keep the bag's order, so 28 comes after 26.
        assertEquals(28, rs.equipChoices[1].itemId);

        int attack = rs.computeMinAttack(0);
        // The bag held a single 26 at +0, so wearing it removes that stack.
        rs.equipItem(0, 0, 26, 0);
        assertEquals(-1, bag.findEquipment(26, 0));
        assertTrue(rs.computeMinAttack(0) > attack);
        rs.listEquipChoices(0, 0);
        // Piece 26 left the bag when it was worn, so only 28 remains.
        assertEquals("the worn piece is not offered again", 1, rs.equipChoices.length);
        rs.equipItem(0, 0, 28, 0);
        assertTrue("the replaced piece returns to the bag", bag.findEquipment(26, 0) >= 0);
        assertEquals(-1, bag.findEquipment(28, 0));
        int hp = rs.computeMaxHp(0);
        // Body piece 2 adds 20 to max HP.
        rs.equipItem(0, 1, 2, 0);
        assertEquals(hp + 20, rs.computeMaxHp(0));
        // Item -1 empties the slot; with nothing worn, attack is back to its starting value.
        rs.equipItem(0, 0, -1, -1);
        assertTrue("taking off returns the piece", bag.findEquipment(28, 0) >= 0);
        assertEquals(attack, rs.computeMinAttack(0));
    }

    /** Each enhancement level raises every bonus a piece has, a small one too, and its text gives the values at its level. */
    @Test
    public void enhancedPiecesGiveMoreAndTheirTextSaysHowMuch() {
        RoleSystem rs = new RoleSystem();
        ConfigSet bag = rs.inventory;
        // Each enhancement level adds one point: defence 2 + 3 = 5.
        bag.addEquipment(0, 3, 1); // body: defence 2 at +0
        // Attack 5 + 4 = 9.
        bag.addEquipment(26, 4, 1); // weapon: attack 5 at +0
        assertEquals("等级0 防御+5 气血+0", bag.equipItems[bag.findEquipment(0, 3)].description);
        assertEquals("等级0 攻击+9", bag.equipItems[bag.findEquipment(26, 4)].description);
        int defense = rs.computeDefense(0);
        int attack = rs.computeMinAttack(0);
        rs.equipItem(0, 1, 0, 3);
        rs.equipItem(0, 0, 26, 4);
        assertEquals(defense + 5, rs.computeDefense(0));
        assertEquals(attack + 9, rs.computeMinAttack(0));
    }

    /** items/equipItems mirror itemTable/equipBonusTable after each change; both null when empty. */
    @Test
    public void bagTablesStayInStepDownToEmpty() {
        ConfigSet bag = new ConfigSet();
        bag.addItem(2, 3);
        bag.addItem(5, 1);
        // The same id stacks: id 2 holds 3 + 2 = 5 in one row.
        bag.addItem(2, 2);
        assertEquals(2, bag.itemTable.length);
        inStep(bag);
        assertEquals(5, bag.items[0].count);
        // consumeItem returns true only when the stack runs out and its row goes; here 5 - 1 = 4
        // are left.
        assertFalse(bag.consumeItem(0, 1));
        assertTrue("the emptied stack goes", bag.consumeItem(0, 4));
        inStep(bag);
        assertEquals(5, bag.items[0].id);
        assertEquals(0, bag.findItemIndex(5));
        assertEquals(-1, bag.findItemIndex(2));
        // Removing the last row leaves items and itemTable null, not empty arrays.
        assertTrue(bag.consumeItem(0, 1));
        assertNull(bag.items);
        assertNull(bag.itemTable);

        bag.addEquipment(26, 0, 1);
        // Stacks are keyed by item id and enhancement level together.
        bag.addEquipment(26, 1, 1); // another level is another stack
        bag.addEquipment(26, 0, 1);
        assertEquals(2, bag.equipBonusTable.length);
        inStep(bag);
        bag.removeEquipment(bag.findEquipment(26, 0), 1);
        assertEquals(1, bag.equipItems[0].count);
        bag.removeEquipment(bag.findEquipment(26, 0), 1);
        inStep(bag);
        assertEquals(1, bag.equipItems[0].enhanceLevel);
        // Index -1, which findEquipment gives for a missing piece, is ignored.
        bag.removeEquipment(-1, 1); // not in the bag: nothing happens
        bag.removeEquipment(bag.findEquipment(26, 1), 1);
        assertNull(bag.equipItems);
        assertNull(bag.equipBonusTable);
    }

    /**
     * Row i of itemTable is {id, count} and row i of equipBonusTable is {itemId, enhanceLevel,
     * count}; the object arrays must match them row by row.
     */
    private static void inStep(ConfigSet bag) {
        for (int i = 0; bag.itemTable != null && i < bag.itemTable.length; i++) {
            assertEquals(bag.itemTable[i][0], bag.items[i].id);
            assertEquals(bag.itemTable[i][1], bag.items[i].count);
        }
        assertEquals(bag.itemTable == null, bag.items == null);
        for (int i = 0; bag.equipBonusTable != null && i < bag.equipBonusTable.length; i++) {
            assertEquals(bag.equipBonusTable[i][0], bag.equipItems[i].itemId);
            assertEquals(bag.equipBonusTable[i][1], bag.equipItems[i].enhanceLevel);
            assertEquals(bag.equipBonusTable[i][2], bag.equipItems[i].count);
        }
        assertEquals(bag.equipBonusTable == null, bag.equipItems == null);
    }
}
