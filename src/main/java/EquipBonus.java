/**
 * One equipment piece or bag stack, looked up by id; id -1 is an empty slot. Ids 0-9 body
 * (kind 1), 10-17 kind 2, 18-25 kind 3, 26-36 / 37-46 / 47-56 / 57-66 weapons (kind 0) of class
 * 0 / 1 / 2 / 3.
 */
public class EquipBonus {
    // first id of each group: body, kind 2, kind 3, weapons of class 0-3, end
    private static final int[] FIRST = {0, 10, 18, 26, 37, 47, 57, 67};
    private static final String[] TIERS = {"木", "铁", "钢", "银", "青", "赤", "紫", "玄", "金", "玉", "神"};
    private static final String[] NOUNS = {"甲", "戒", "佩", "剑", "锋", "刃", "鞭"};
    int itemId;
    int enhanceLevel;
    int count;
    int kind;
    int roleClass;
    int requiredLevel;
    String name = "";
    String description = "";
    int price;
    int critBase;
    int critGrowth;
    int dodgeBase;
    int dodgeGrowth;
    int[] resistBase = new int[5];
    int[] resistGrowth = new int[5];
    private int hp;
    private int mp;
    private int attack;
    private int defense;

    EquipBonus(int itemId, int level, int count) {
        this.itemId = itemId;
        this.enhanceLevel = level;
        this.count = count;
        if (itemId < 0) {
            return;
        }
        int g = 0;
        // This finds the group g with FIRST[g] <= itemId < FIRST[g + 1]. itemId must be below 67.
        while (itemId >= FIRST[g + 1]) {
            g++;
        }
        // The offset inside the group: id 12 is group 1, tier 2.
        int tier = itemId - FIRST[g];
        kind = g < 3 ? g + 1 : 0;
        // weapons: the wearer's class; others: the icon offset (kind + roleClass = 4 or 5)
        roleClass = g < 3 ? (g == 2 ? 2 : 3) : g - 3;
        // The required level rises by 10 every two tiers: tiers 0-1 need 0, tiers 2-3 need 10.
        requiredLevel = tier / 2 * 10;
        price = 100 * (tier + 1);
        // TIERS has 11 names for the widest group, 26-36.
        name = itemId == 0 ? "粗布衣" : itemId == 1 ? "青衫" : TIERS[tier] + NOUNS[g];
        if (kind == 0) {
            attack = 5 + 5 * tier;
            // enhanceLevel is already set, so the text shows the enhanced bonus.
            description = "攻击+" + getMinAttackBonus();
        } else if (kind == 1) {
            defense = 2 + 2 * tier;
            hp = 10 * tier;
            description = "防御+" + getDefenseBonus() + " 气血+" + getHpBonus();
        } else if (kind == 2) {
            mp = 10 + 10 * tier;
            critBase = 2 + tier;
            critGrowth = 1;
            description = "内力+" + getMpBonus() + " 暴击+" + (critBase + level * critGrowth) + "%";
        } else {
            dodgeBase = 2 + tier;
            dodgeGrowth = 1;
            for (int i = 0; i < 3; i++) {
                resistBase[i] = 50 + 50 * tier;
                resistGrowth[i] = 10;
            }
            // Tier 0 at level 0 gives 50 / 10 = 5%.
            description = "闪避+" + (dodgeBase + level * dodgeGrowth) + "% 抗性+" + (resistBase[0] + level * resistGrowth[0]) / 10 + "%";
        }
        description = "等级" + requiredLevel + " " + description;
    }

    /** Base bonus plus 20% of it, and at least 1, per enhancement level; a bonus of 0 stays 0. */
    private int grow(int base) {
        // Base 12 at level 3 gives 12 + 3 * 2 = 18. Base 3 gives 3 + 3 * 1 = 6.
        return base > 0 ? base + enhanceLevel * Math.max(1, base / 5) : base;
    }

    int getHpBonus() {
        return grow(hp);
    }

    int getMpBonus() {
        return grow(mp);
    }

    // the low and high ends of the damage roll: a weapon raises both
    int getMinAttackBonus() {
        return grow(attack);
    }

    int getMaxAttackBonus() {
        return grow(attack);
    }

    int getDefenseBonus() {
        return grow(defense);
    }
}
