/*
 * Keeps the party's characters: fixed per-role stats unpacked from a resource, per-character
 * mutable state, equipment, skills and party slots, all in parallel arrays. Two indexings run side
 * by side: roleStats, skillRanks, skillList and roleNames are indexed by role id, while roleState
 * and equipSlots are indexed by a row that findRoleIndex looks up from the id in column 0. Derived
 * stats are base plus level times growth plus each equipped piece's bonus, and for some stats a
 * class-wide bonus field. The constructor sets up role 0 only; any other role needs addRole before
 * a getter or compute method is called for it, or the row lookup returns -1 and the array access
 * throws.
 */
import java.io.InputStream;

public final class RoleSystem {
    /**
     * Fixed stats per role id, 25 columns. The shown code reads columns 1 to 7 as base min attack,
     * max attack, defense, max HP, max MP, crit and dodge, and column 8 as role class. It reads 13
     * to 18 as per-level growth for attack, defense, HP, MP, crit and dodge, and stat + 9 and stat
     * + 20 for resistances.
     */
    private int[][] roleStats = null;
    /**
     * Four rows of six skill ids, one row per role id, so only role ids 0 to 3 have skills even
     * though roleStats, roleNames and skillList have five rows.
     */
    public static final byte[][] roleSkillIds = {
            {0, 1, 2, 3, 4, 5},
            {6, 7, 8, 9, 10, 11},
            {12, 13, 14, 15, 16, 17},
            {18, 19, 20, 21, 22, 23}};
    /**
     * Same shape as roleSkillIds: -1 marks a locked skill, 0 or more its rank.
     */
    public int[][] skillRanks;
    /**
     * Filled per role id by loadRoleData from the name resource.
     */
    String[] roleNames = null;
    // one row per role: id, level, hp, mp, rage, experience, then item id and level for each of the 4 equipment slots
    int[][] roleState = null;
    /**
     * One row per roleState row, in the same order, with four EquipBonus objects. addRole,
     * equipItem and rebuildEquipSlots keep it in step with roleState columns 6 to 13. The compute
     * methods count a piece only when its EquipBonus matches that item id and level pair.
     */
    public EquipBonus[][] equipSlots = null;
    /**
     * Result of listEquipChoices; null when no inventory item qualifies.
     */
    public EquipBonus[] equipChoices = null;
    /**
     * Working list of {itemId, level} pairs that addEquipChoice grows one row at a time; null
     * means empty.
     */
    public int[][] equipChoiceIds = null;
    public static final String[] descriptions = {"华山剑宗弟子，剑宗掌门段子羽的爱徒。善于用剑，最终凭独孤九剑独步江湖。为人侠义。", "华山剑宗大弟子，剑法精深，外表英俊潇洒，风度翩翩。", "华山气宗弟子，掌门陈若雨的独生女，虽为女子却在气宗中剑法超群，一般男儿都难以近身。", "铁剑帮帮主韩岳峰之女，善于用鞭，身法敏捷，武功自有独到之处。", "残剑养女，深得残剑武功精髓，武艺高强，剑法犀利。"};
    public ConfigSet inventory = null;
    int money = 0;
    int bloodStones = 10;
    /**
     * Added to every role's totals in computeMaxHp, computeMaxMp, computeDefense and computeCrit,
     * but never in the preview methods.
     */
    int bonusMaxHp = 0;
    int bonusMaxMp = 0;
    int bonusDefense = 0;
    int bonusCrit = 0;
    /**
     * Three slots holding role ids, with -1 for empty; addMember fills the first empty slot and
     * removeMember clears the slot of the removed id.
     */
    int[] slotRoles = {0, -1, -1};
    /**
     * Role ids in join order; applyItemEffect takes a position in this array, not a role id.
     */
    int[] partyMembers = null;
    /**
     * Per role id, the SkillData for unlocked skills only, rebuilt by rebuildSkills from
     * skillRanks.
     */
    public SkillData[][] skillList = null;

    public static final int[][] rewardTable = {
            {0, 0}, {1, 0}, {1, 1}, {1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5},
            {1, 6}, {1, 7}, {1, 10}, {1, 11}, {2, 27}, {2, 28}, {2, 29}, {2, 30},
            {2, 31}, {2, 32}, {2, 33}, {2, 34}, {2, 35}, {2, 38}, {2, 39}, {2, 40},
            {2, 41}, {2, 42}, {2, 43}, {2, 44}, {2, 45}, {2, 46}, {2, 48}, {2, 49},
            {2, 50}, {2, 51}, {2, 52}, {2, 53}, {2, 54}, {2, 55}, {2, 56}, {2, 58},
            {2, 59}, {2, 60}, {2, 61}, {2, 62}, {2, 63}, {2, 64}, {2, 65}, {2, 66},
            {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}, {2, 6}, {2, 7}, {2, 8},
            {2, 9}, {2, 10}, {2, 11}, {2, 12}, {2, 13}, {2, 14}, {2, 15}, {2, 16},
            {2, 17}, {2, 18}, {2, 19}, {2, 20}, {2, 21}, {2, 22}, {2, 23}, {2, 24},
            {2, 25}
    };
    public static int[] heroStart = {0, 0, 1};

    RoleSystem() {
        initialize();
    }

    private void initialize() {
        // roleState and equipSlots start with a single row for role 0, and addRole grows both.
        roleStats = new int[5][25];
        roleNames = new String[5];
        roleState = new int[1][14];
        skillList = new SkillData[5][1];

        // Only role 0's stats are loaded here; every other role's row of roleStats stays zero
        // until addRole loads it.
        loadRoleData("/role_data", 0);
        this.skillRanks = new int[roleSkillIds.length][];
        for (int i = 0; i < roleSkillIds.length; i++) {
            this.skillRanks[i] = new int[roleSkillIds[i].length];
        }

        // Every role starts with its first skill at rank 0 and the other five locked.
        for (int i = 0; i < roleSkillIds.length; i++) {
            for (int j = 0; j < roleSkillIds[i].length; j++) {
                if (j == 0) {
                    this.skillRanks[i][j] = 0;
                } else {
                    this.skillRanks[i][j] = -1;
                }
            }
        }

        for (int i = 0; i < roleSkillIds.length; i++) {
            rebuildSkills(i);
        }
        this.slotRoles[0] = 0;
        // equipSlots must exist before computeMaxHp and computeMaxMp below, because findSlot reads
        // equipSlots[row].
        this.equipSlots = new EquipBonus[1][4];
        for (int i = 0; i < this.equipSlots[0].length; i++) {
            this.equipSlots[0][i] = new EquipBonus(-1, -1, 0);
        }
        roleState[0][0] = 0;
        roleState[0][1] = 0;
        // findRoleIndex(0) already finds row 0 here, since a new int array is all zero, so column
        // 0 holds 0; with level 0 this yields the base HP of column 4 plus bonusMaxHp.
        roleState[0][2] = computeMaxHp(0);
        roleState[0][3] = computeMaxMp(0);
        roleState[0][4] = 0;
        roleState[0][5] = 0;
        roleState[0][6] = -1;
        roleState[0][7] = -1;
        roleState[0][8] = -1;
        roleState[0][9] = -1;
        roleState[0][10] = -1;
        roleState[0][11] = -1;
        roleState[0][12] = -1;
        roleState[0][13] = -1;
        this.partyMembers = new int[1];
        this.partyMembers[0] = 0;
        this.inventory = new ConfigSet();
    }

    /**
     * Refreshes one role's skill ranks from its current level and returns {flag, index}. flag -1
     * means nothing to report, 0 means slot index was just unlocked, and 1 means slot index
     * reached a new rank step.
     */
    public final int[] updateSkillRanks(int idx) {
        int flag = -1;
        int index = -1;
        int level = getLevel(idx);
        // idx is used both as a role id for getLevel and as the row in skillRanks and
        // roleSkillIds, so it must be below roleSkillIds.length.
        for (int j = 0; j < this.skillRanks[idx].length; j++) {
            SkillData skill = new SkillData(roleSkillIds[idx][j], this.skillRanks[idx][j]);
            // Reaching requiredLevel exactly only unlocks the skill at rank 0; no rank is computed
            // on this path.
            if (level == skill.requiredLevel) {
                if (this.skillRanks[idx][j] == -1) {
                    flag = 0;
                    index = j;
                    this.skillRanks[idx][j] = 0;
                }
            } else if (level > skill.requiredLevel) {
                // A skill unlocked here has rank 0 when the rank test below runs. For example,
                // with requiredLevel 5, step 3 and level 8, a locked skill is set to 0, 8 equals 5
                // + 1 * 3 so flag becomes 1, and the rank becomes (8 - 5) / 3 = 1.
                if (this.skillRanks[idx][j] == -1) {
                    flag = 0;
                    index = j;
                    this.skillRanks[idx][j] = 0;
                }
                // A pending flag of 1 is raised only when the level lands exactly on the next rank
                // step below maxRank, e.g. requiredLevel 5, step 3, rank 1: level 11 signals rank 2,
                // level 12 does not.
                if (this.skillRanks[idx][j] < skill.maxRank && level == skill.requiredLevel + (this.skillRanks[idx][j] + 1) * skill.levelStep) {
                    index = j;
                    flag = 1;
                }
                // The rank is recomputed from the level on each call rather than incremented, and
                // is capped at maxRank. levelStep must be nonzero or this division throws
                // ArithmeticException.
                this.skillRanks[idx][j] = (level - skill.requiredLevel) / skill.levelStep;
                if (this.skillRanks[idx][j] > skill.maxRank) {
                    this.skillRanks[idx][j] = skill.maxRank;
                }
            }
            // The skill list is rebuilt after each slot so it always mirrors skillRanks, where
            // -1 means locked and 0 or more is the rank.
            rebuildSkills(idx);
        }
        // flag and index are overwritten by each slot that changes, so when several skills change
        // in one call only the last one is reported.
        return new int[]{flag, index};
    }

    /**
     * Removes the first occurrence of role id idx from partyMembers and frees its party slot;
     * nothing happens when partyMembers is null.
     */
    public final void removeMember(int idx) {
        if (this.partyMembers != null) {
            int found = 0;
            boolean isMember = false;
            for (int k = 0; k < this.partyMembers.length; k++) {
                if (this.partyMembers[k] == idx) {
                    found = k;
                    isMember = true;
                    break;
                }
            }
            if (isMember) {
                // Entries after the removed one shift down one place, e.g. [0, 2, 3] with idx 2
                // gives found 1 and a result of [0, 3].
                int[] remaining = new int[this.partyMembers.length - 1];
                for (int l = 0; l < remaining.length; l++) {
                    if (l < found) {
                        remaining[l] = this.partyMembers[l];
                    } else {
                        remaining[l] = this.partyMembers[l + 1];
                    }
                }
                this.partyMembers = null;
                this.partyMembers = new int[remaining.length];
                for (int i = 0; i < remaining.length; i++) {
                    this.partyMembers[i] = remaining[i];
                }
            }
            // The slot is cleared even when idx was not in partyMembers, and the other slots keep
            // their positions rather than closing the gap.
            for (int i = 0; i < this.slotRoles.length; i++) {
                if (this.slotRoles[i] == idx) {
                    this.slotRoles[i] = -1;
                    return;
                }
            }
        }
    }

    /**
     * Appends role id m to partyMembers and gives it the first empty party slot. A duplicate id
     * returns at once, so its slot is not touched either.
     */
    public final void addMember(int m) {
        if (this.partyMembers != null) {
            for (int i = 0; i < this.partyMembers.length; i++) {
                if (this.partyMembers[i] == m) {
                    return;
                }
            }
            int[] copy = new int[this.partyMembers.length];
            for (int k = 0; k < this.partyMembers.length; k++) {
                copy[k] = this.partyMembers[k];
            }
            this.partyMembers = null;
            this.partyMembers = new int[copy.length + 1];
            for (int l = 0; l < copy.length; l++) {
                this.partyMembers[l] = copy[l];
            }
            this.partyMembers[copy.length] = m;
        } else {
            this.partyMembers = new int[1];
            this.partyMembers[0] = m;
        }
        // When all three slots are taken, m joins partyMembers without a slot.
        for (int i = 0; i < this.slotRoles.length; i++) {
            if (this.slotRoles[i] == -1) {
                this.slotRoles[i] = m;
                return;
            }
        }
    }

    /**
     * Recruits role id m: grows roleState and equipSlots by one row each, loads m's stats, fills
     * the new row like initialize does for role 0, then adds m to the party.
     */
    public final void addRole(int m) {
        // Reads roleState[0].length and equipSlots[0].length, so both must already have at least
        // one row, which initialize ensures.
        int[][] oldState = new int[this.roleState.length][this.roleState[0].length];
        for (int k = 0; k < oldState.length; k++) {
            for (int l = 0; l < oldState[0].length; l++) {
                oldState[k][l] = this.roleState[k][l];
            }
        }
        this.roleState = null;
        this.roleState = new int[oldState.length + 1][oldState[0].length];
        for (int row = 0; row < oldState.length; row++) {
            for (int col = 0; col < oldState[0].length; col++) {
                this.roleState[row][col] = oldState[row][col];
            }
        }
        EquipBonus[][] oldSlots = new EquipBonus[this.equipSlots.length][this.equipSlots[0].length];
        for (int row = 0; row < oldSlots.length; row++) {
            for (int col = 0; col < oldSlots[0].length; col++) {
                oldSlots[row][col] = this.equipSlots[row][col];
            }
        }
        this.equipSlots = null;
        this.equipSlots = new EquipBonus[oldSlots.length + 1][oldSlots[0].length];
        for (int row = 0; row < oldSlots.length; row++) {
            for (int col = 0; col < oldSlots[0].length; col++) {
                this.equipSlots[row][col] = oldSlots[row][col];
            }
        }
        // The new character starts with four empty pieces, using the same -1 pair that the
        // roleState columns hold.
        for (int col = 0; col < this.equipSlots[0].length; col++) {
            this.equipSlots[oldSlots.length][col] = new EquipBonus(-1, -1, 0);
        }
        // m must be below 5, the number of roleStats and roleNames rows, or the exception is
        // caught inside loadRoleData and the compute calls below throw.
        loadRoleData("/role_data", m);
        // The id is written before computeMaxHp and computeMaxMp run, so that findRoleIndex finds
        // the new row. An id that already has a row gets a second row that the getters never
        // reach, because findRoleIndex returns the first match.
        this.roleState[oldState.length][0] = m;
        this.roleState[oldState.length][1] = 0;
        this.roleState[oldState.length][2] = computeMaxHp(m);
        this.roleState[oldState.length][3] = computeMaxMp(m);
        this.roleState[oldState.length][4] = 0;
        this.roleState[oldState.length][5] = 0;
        this.roleState[oldState.length][6] = -1;
        this.roleState[oldState.length][7] = -1;
        this.roleState[oldState.length][8] = -1;
        this.roleState[oldState.length][9] = -1;
        this.roleState[oldState.length][10] = -1;
        this.roleState[oldState.length][11] = -1;
        this.roleState[oldState.length][12] = -1;
        this.roleState[oldState.length][13] = -1;
        addMember(m);
        System.gc();
    }

    /**
     * Recreates every EquipBonus from roleState columns 6 to 13, one row per roleState row, so
     * both arrays end up the same length, for example after roleState rows are written directly.
     */
    public final void rebuildEquipSlots() {
        this.equipSlots = null;
        this.equipSlots = new EquipBonus[this.roleState.length][4];
        for (int row = 0; row < this.equipSlots.length; row++) {
            for (int i = 0; i < 4; i++) {
                this.equipSlots[row][i] = new EquipBonus(this.roleState[row][6 + i * 2], this.roleState[row][7 + i * 2], 0);
            }
        }
    }

    /**
     * Puts item itemId at enhancement level into the given slot of roleId's character, keeping the
     * inventory and both equipment arrays in step.
     */
    public final void equipItem(int roleId, int slot, int itemId, int level) {
        try {
            // An unknown roleId gives row -1, and a slot outside 0 to 3 indexes past the four
            // pairs. The exception is caught and printed, but the inventory removal above may
            // already have happened.
            int row = findRoleIndex(roleId);
            // Equipping a negative id clears the slot without taking anything from inventory.
            if (itemId >= 0 && level >= 0) {
                this.inventory.removeEquipment(this.inventory.findEquipment(itemId, level), 1);
            }
            // Any item already in the slot is returned to the inventory before the new one
            // is written, so items are not lost; a negative id or level marks an empty slot and is
            // skipped.
            if (this.roleState[row][6 + slot * 2] >= 0 && this.roleState[row][7 + slot * 2] >= 0) {
                this.inventory.addEquipment(this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2], 1);
            }
            this.roleState[row][6 + slot * 2] = itemId;
            this.roleState[row][7 + slot * 2] = level;
            // The EquipBonus is replaced so that findSlot and the compute methods see the new
            // piece; without this, the old piece no longer matches roleState and its bonus drops
            // out.
            this.equipSlots[row][slot] = null;
            this.equipSlots[row][slot] = new EquipBonus(this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2], 0);
        } catch (Exception e) {
            System.out.println("主角类换装备函数出错" + e);
        }
    }

    public final void rebuildSkills(int idx) {
        int count = 0;
        // Counts unlocked skills first so the list is sized exactly, keeping the order of
        // roleSkillIds.
        for (int i = 0; i < this.skillRanks[idx].length; i++) {
            if (this.skillRanks[idx][i] >= 0) {
                count++;
            }
        }
        int next = 0;
        this.skillList[idx] = null;
        this.skillList[idx] = new SkillData[count];
        for (int k = 0; k < this.skillRanks[idx].length; k++) {
            if (this.skillRanks[idx][k] >= 0) {
                this.skillList[idx][next++] = new SkillData(roleSkillIds[idx][k], this.skillRanks[idx][k]);
            }
        }
    }

    /**
     * Collects the inventory items a role could put in the slot, without duplicates, into
     * equipChoices; equipChoices becomes null when none qualify.
     */
    public final void listEquipChoices(int slot, int roleId) {
        this.equipChoiceIds = null;
        // An unknown roleId gives -1 and the roleState reads below throw; nothing here catches it.
        int row = findRoleIndex(roleId);
        if (this.inventory.equipItems != null) {
            for (int k = 0; k < this.inventory.equipItems.length; k++) {
                // Only slot 0 also requires the item's roleClass to equal the role's class from
                // roleStats column 8. All slots require a matching kind, a requiredLevel no higher
                // than the character's level, and an id or level different from the piece already
                // worn there.
                if (slot == 0) {
                    if (this.inventory.equipItems[k].kind == slot && this.inventory.equipItems[k].roleClass == getRoleClass(roleId) && this.inventory.equipItems[k].requiredLevel <= this.roleState[row][1] && (this.inventory.equipItems[k].itemId != this.roleState[row][6 + slot * 2] || this.inventory.equipItems[k].enhanceLevel != this.roleState[row][7 + slot * 2])) {
                        addEquipChoice(this.inventory.equipItems[k].itemId, this.inventory.equipItems[k].enhanceLevel);
                    }
                } else if (this.inventory.equipItems[k].kind == slot && this.inventory.equipItems[k].requiredLevel <= this.roleState[row][1] && (this.inventory.equipItems[k].itemId != this.roleState[row][6 + slot * 2] || this.inventory.equipItems[k].enhanceLevel != this.roleState[row][7 + slot * 2])) {
                    addEquipChoice(this.inventory.equipItems[k].itemId, this.inventory.equipItems[k].enhanceLevel);
                }
            }
        }
        // The choices are rebuilt from scratch on each call; the last argument 0 matches what
        // equipItem uses, not the 1 of the preview methods.
        if (this.equipChoiceIds != null) {
            this.equipChoices = null;
            this.equipChoices = new EquipBonus[this.equipChoiceIds.length];
            for (int l = 0; l < this.equipChoiceIds.length; l++) {
                this.equipChoices[l] = new EquipBonus(this.equipChoiceIds[l][0], this.equipChoiceIds[l][1], 0);
            }
        } else {
            this.equipChoices = null;
        }
    }

    /**
     * Indexed by role id, so it is 0 for any role whose stats have not been loaded.
     */
    public final int getRoleClass(int roleId) {
        return this.roleStats[roleId][8];
    }

    /**
     * Applies inventory.items[base + offset] to the party member at position memberIndex. kind 0
     * restores HP and/or MP by a percentage of the maximum plus a flat amount, and kind 1 adds
     * rage; any other kind does nothing.
     */
    public final void applyItemEffect(int memberIndex, int base, int offset) {
        if (this.inventory.items[base + offset].kind == 0) {
            // At least one percentage is not positive, so this path restores at most one stat and
            // does nothing for a character at 0 HP or below. When both percentages are 0, nothing
            // happens regardless of the flat amounts.
            if (this.inventory.items[base + offset].hpPercent <= 0 || this.inventory.items[base + offset].mpPercent <= 0) {
                if (getHp(this.partyMembers[memberIndex]) <= 0) {
                    return;
                }
                // For example, max HP 200, hpPercent 30, hpAmount 50 and current HP 120 give 200 *
                // 30 / 100 + 50 = 110, and 120 + 110 = 230 is clamped to 200.
                if (this.inventory.items[base + offset].hpPercent > 0 && this.inventory.items[base + offset].mpPercent == 0) {
                    setHp(this.partyMembers[memberIndex], clampSum(getHp(this.partyMembers[memberIndex]), computeMaxHp(this.partyMembers[memberIndex]) * this.inventory.items[base + offset].hpPercent / 100 + this.inventory.items[base + offset].hpAmount, computeMaxHp(this.partyMembers[memberIndex])));
                } else if (this.inventory.items[base + offset].hpPercent == 0 && this.inventory.items[base + offset].mpPercent > 0) {
                    setMp(this.partyMembers[memberIndex], clampSum(getMp(this.partyMembers[memberIndex]), computeMaxMp(this.partyMembers[memberIndex]) * this.inventory.items[base + offset].mpPercent / 100 + this.inventory.items[base + offset].mpAmount, computeMaxMp(this.partyMembers[memberIndex])));
                }
            } else if (this.inventory.items[base + offset].hpPercent == 100 && this.inventory.items[base + offset].mpPercent == 100) {
                setHp(this.partyMembers[memberIndex], computeMaxHp(this.partyMembers[memberIndex]));
                setMp(this.partyMembers[memberIndex], computeMaxMp(this.partyMembers[memberIndex]));
                setRage(this.partyMembers[memberIndex], 100);
            } else {
                setHp(this.partyMembers[memberIndex], clampSum(getHp(this.partyMembers[memberIndex]), computeMaxHp(this.partyMembers[memberIndex]) * this.inventory.items[base + offset].hpPercent / 100 + this.inventory.items[base + offset].hpAmount, computeMaxHp(this.partyMembers[memberIndex])));
                setMp(this.partyMembers[memberIndex], clampSum(getMp(this.partyMembers[memberIndex]), computeMaxMp(this.partyMembers[memberIndex]) * this.inventory.items[base + offset].mpPercent / 100 + this.inventory.items[base + offset].mpAmount, computeMaxMp(this.partyMembers[memberIndex])));
            }
        } else if (this.inventory.items[base + offset].kind == 1) {
            // For kind 1, hpPercent is the rage gain, capped at 100.
            setRage(this.partyMembers[memberIndex], clampSum(getRage(this.partyMembers[memberIndex]), this.inventory.items[base + offset].hpPercent, 100));
        }
    }

    /**
     * Caps only the top: clampSum(90, 20, 100) is 100 and clampSum(40, 20, 100) is 60; a negative
     * sum is returned as is.
     */
    private static int clampSum(int value, int delta, int max) {
        return (value + delta >= max) ? max : (value + delta);
    }

    /**
     * Adds the pair unless the same itemId and level are already listed, growing equipChoiceIds by
     * copying it into an array one row longer.
     */
    private void addEquipChoice(int itemId, int level) {
        boolean listed = false;
        if (this.equipChoiceIds == null) {
            this.equipChoiceIds = new int[1][2];
            this.equipChoiceIds[0][0] = itemId;
            this.equipChoiceIds[0][1] = level;
        } else {
            for (int j = 0; j < this.equipChoiceIds.length; j++) {
                if (this.equipChoiceIds[j][0] == itemId && this.equipChoiceIds[j][1] == level) {
                    listed = true;
                    break;
                }
            }
            if (!listed) {
                int[][] copy = new int[this.equipChoiceIds.length][this.equipChoiceIds[0].length];
                for (int row = 0; row < copy.length; row++) {
                    for (int col = 0; col < copy[0].length; col++) {
                        copy[row][col] = this.equipChoiceIds[row][col];
                    }
                }
                this.equipChoiceIds = null;
                this.equipChoiceIds = new int[copy.length + 1][copy[0].length];
                for (int row = 0; row < copy.length; row++) {
                    for (int col = 0; col < copy[0].length; col++) {
                        this.equipChoiceIds[row][col] = copy[row][col];
                    }
                }
                this.equipChoiceIds[copy.length][0] = itemId;
                this.equipChoiceIds[copy.length][1] = level;
            }
        }
    }

    /**
     * Returns the first of roleRow's four slots whose EquipBonus has this itemId and enhanceLevel.
     * Returns -1 when none match, when equipSlots is null, or when itemId or level is negative, so
     * empty slots add nothing to totals.
     */
    private int findSlot(int roleRow, int itemId, int level) {
        int found = -1;
        if (this.equipSlots != null && itemId >= 0 && level >= 0) {
            for (int slot = 0; slot < this.equipSlots[roleRow].length; slot++) {
                if (this.equipSlots[roleRow][slot].itemId == itemId && this.equipSlots[roleRow][slot].enhanceLevel == level) {
                    found = slot;
                    break;
                }
            }
            return found;
        }
        return -1;
    }

    /**
     * Linear search over column 0; returns the first matching row, or -1. Every getter, setter and
     * compute method indexes roleState with this result, so an unknown id throws
     * ArrayIndexOutOfBoundsException.
     */
    private int findRoleIndex(int r) {
        for (int i = 0; i < this.roleState.length; i++) {
            if (this.roleState[i][0] == r) {
                return i;
            }
        }
        return -1;
    }

    public final int getLevel(int r) {
        int row = findRoleIndex(r);
        return this.roleState[row][1];
    }

    public final void setLevel(int r, int value) {
        int row = findRoleIndex(r);
        this.roleState[row][1] = value;
    }

    public final int getHp(int r) {
        int row = findRoleIndex(r);
        return this.roleState[row][2];
    }

    public final void setHp(int r, int value) {
        int row = findRoleIndex(r);
        this.roleState[row][2] = value;
    }

    public final int getMp(int r) {
        int row = findRoleIndex(r);
        return this.roleState[row][3];
    }

    public final void setMp(int r, int value) {
        int row = findRoleIndex(r);
        this.roleState[row][3] = value;
    }

    public final int getRage(int r) {
        int row = findRoleIndex(r);
        return this.roleState[row][4];
    }

    public final void setRage(int r, int value) {
        int row = findRoleIndex(r);
        this.roleState[row][4] = value;
    }

    public final int getExp(int r) {
        int row = findRoleIndex(r);
        return this.roleState[row][5];
    }

    public final void setExp(int r, int value) {
        int row = findRoleIndex(r);
        this.roleState[row][5] = value;
    }

    /**
     * Experience needed is 4 * (level + 1)^2, e.g. level 4 needs 4 * 25 = 100 and level 0 needs 4.
     */
    public final int getNextLevelExp(int r) {
        int row = findRoleIndex(r);
        return 4 * (this.roleState[row][1] + 1) * (this.roleState[row][1] + 1);
    }

    /**
     * roleStats is indexed by the role id r and roleState by its row. For example, base HP 100,
     * growth 12 and level 5 give 100 + 5 * 12 = 160, before equipment and bonusMaxHp.
     */
    public final int computeMaxHp(int r) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][4] + this.roleState[row][1] * this.roleStats[r][15];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0) {
                total += this.equipSlots[row][index].getHpBonus();
            }
        }
        return total + this.bonusMaxHp;
    }

    public final int computeMaxMp(int r) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][5] + this.roleState[row][1] * this.roleStats[r][16];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0) {
                total += this.equipSlots[row][index].getMpBonus();
            }
        }
        return total + this.bonusMaxMp;
    }

    /**
     * Base column 1 plus level times column 13, plus each worn piece's min attack bonus; no
     * class-wide bonus field applies.
     */
    public final int computeMinAttack(int r) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][1] + this.roleState[row][1] * this.roleStats[r][13];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0) {
                total += this.equipSlots[row][index].getMinAttackBonus();
            }
        }
        return total;
    }

    public final int computeMaxAttack(int r) {
        int row = findRoleIndex(r);
        // The top of the roll grows by the same column 13 as the bottom (computeMinAttack).
        int total = this.roleStats[r][2] + this.roleState[row][1] * this.roleStats[r][13];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0) {
                total += this.equipSlots[row][index].getMaxAttackBonus();
            }
        }
        return total;
    }

    /**
     * Base column 3 plus level times column 14, plus equipment, plus bonusDefense.
     */
    public final int computeDefense(int r) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][3] + this.roleState[row][1] * this.roleStats[r][14];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0) {
                total += this.equipSlots[row][index].getDefenseBonus();
            }
        }
        return total + this.bonusDefense;
    }

    /**
     * For each piece, crit is its critBase plus enhanceLevel times critGrowth, e.g. base 2, level
     * 3 and growth 1 give 5.
     */
    public final int computeCrit(int r) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][6] + this.roleState[row][1] * this.roleStats[r][17];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0) {
                total += this.equipSlots[row][index].critBase + this.equipSlots[row][index].enhanceLevel * this.equipSlots[row][index].critGrowth;
            }
        }
        return total + this.bonusCrit;
    }

    /**
     * Like computeCrit with columns 7 and 18 and the dodge fields, but with no class-wide bonus.
     */
    public final int computeDodge(int r) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][7] + this.roleState[row][1] * this.roleStats[r][18];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0) {
                total += this.equipSlots[row][index].dodgeBase + this.equipSlots[row][index].enhanceLevel * this.equipSlots[row][index].dodgeGrowth;
            }
        }
        return total;
    }

    /**
     * A skipSlot outside 0 to 3, such as -1, skips nothing, and a negative itemId adds no
     * candidate, so the result shows the totals with that slot emptied.
     */
    public final int previewMaxHp(int r, int skipSlot, int itemId, int level) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][4] + this.roleState[row][1] * this.roleStats[r][15];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            // Preview totals for a trial item: the piece in skipSlot is left out and the
            // candidate, built with a last argument of 1, is added; the bonus fields are
            // not added here, unlike in computeMaxHp.
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.equipSlots[row][index].getHpBonus();
            }
        }
        if (itemId >= 0) {
            total += new EquipBonus(itemId, level, 1).getHpBonus();
        }
        return total;
    }

    public final int previewMaxMp(int r, int skipSlot, int itemId, int level) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][5] + this.roleState[row][1] * this.roleStats[r][16];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.equipSlots[row][index].getMpBonus();
            }
        }
        if (itemId >= 0) {
            total += new EquipBonus(itemId, level, 1).getMpBonus();
        }
        return total;
    }

    public final int previewMinAttack(int r, int skipSlot, int itemId, int level) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][1] + this.roleState[row][1] * this.roleStats[r][13];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.equipSlots[row][index].getMinAttackBonus();
            }
        }
        if (itemId >= 0) {
            total += new EquipBonus(itemId, level, 1).getMinAttackBonus();
        }
        return total;
    }

    public final int previewMaxAttack(int r, int skipSlot, int itemId, int level) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][2] + this.roleState[row][1] * this.roleStats[r][13];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.equipSlots[row][index].getMaxAttackBonus();
            }
        }
        if (itemId >= 0) {
            total += new EquipBonus(itemId, level, 1).getMaxAttackBonus();
        }
        return total;
    }

    public final int previewDefense(int r, int skipSlot, int itemId, int level) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][3] + this.roleState[row][1] * this.roleStats[r][14];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.equipSlots[row][index].getDefenseBonus();
            }
        }
        if (itemId >= 0) {
            total += new EquipBonus(itemId, level, 1).getDefenseBonus();
        }
        return total;
    }

    /**
     * Same as computeCrit for the worn pieces except skipSlot, plus the candidate built with last
     * argument 1, without bonusCrit.
     */
    public final int previewCrit(int r, int skipSlot, int itemId, int level) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][6] + this.roleState[row][1] * this.roleStats[r][17];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.equipSlots[row][index].critBase + this.equipSlots[row][index].enhanceLevel * this.equipSlots[row][index].critGrowth;
            }
        }
        if (itemId >= 0) {
            EquipBonus piece = new EquipBonus(itemId, level, 1);
            total += piece.critBase + piece.enhanceLevel * piece.critGrowth;
        }
        return total;
    }

    public final int previewDodge(int r, int skipSlot, int itemId, int level) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][7] + this.roleState[row][1] * this.roleStats[r][18];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.equipSlots[row][index].dodgeBase + this.equipSlots[row][index].enhanceLevel * this.equipSlots[row][index].dodgeGrowth;
            }
        }
        if (itemId >= 0) {
            EquipBonus piece = new EquipBonus(itemId, level, 1);
            total += piece.dodgeBase + piece.enhanceLevel * piece.dodgeGrowth;
        }
        return total;
    }

    /**
     * Resistance number stat reads base column stat + 9 and growth column stat + 20, so stat must
     * be at most 4 to stay within the 25 columns, and within the length of the pieces' resistBase
     * and resistGrowth arrays.
     */
    public final int computeResist(int r, int stat) {
        int row = findRoleIndex(r);
        int total = this.roleStats[r][stat + 9] + this.roleState[row][1] * this.roleStats[r][stat + 20];
        for (int slot = 0; slot < 4; slot++) {
            int index;
            if ((index = findSlot(row, this.roleState[row][6 + slot * 2], this.roleState[row][7 + slot * 2])) >= 0) {
                total += this.equipSlots[row][index].resistBase[stat] + this.equipSlots[row][index].enhanceLevel * this.equipSlots[row][index].resistGrowth[stat];
            }
        }
        return total;
    }

    /**
     * Reads role r's name, then the whole table from the resource at path, and unpacks row r into
     * roleStats[r].
     */
    public final void loadRoleData(String path, int r) {
        InputStream in = null;
        try {
            int statIndex = 0;
            byte[] data = new byte[2];
            in = getClass().getResourceAsStream(path);
            this.roleNames[r] = ImageLoader.readLine("/role_name", r);
            // Both header values are signed bytes, so each must be under 128 for the array sizes
            // to be positive.
            in.read(data);
            // header: row count, then values per row; each value is stored as two 7-bit bytes
            byte[][] table = new byte[data[0]][data[1] << 1];
            for (int i = 0; i < table.length; i++) {
                in.read(table[i]);
            }
            // Every row is read to move through the stream, but only row r is kept; r must be
            // below the row count in the header.
            int[] values = new int[table[r].length];
            for (int i = 0; i < values.length; i++) {
                values[i] = table[r][i];
            }
            for (int i = 0; i < values.length; i++) {
                // Even bytes are the high 7 bits and odd bytes the low 7 bits, e.g. bytes 1 and 44
                // give 128 + 44 = 172. A row with more than 25 value pairs overflows the roleStats
                // row.
                if (i % 2 == 0) {
                    this.roleStats[r][statIndex] = values[i] << 7;
                }
                if (i % 2 == 1) {
                    this.roleStats[r][statIndex] += values[i];
                    statIndex++;
                }
            }
            in.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
