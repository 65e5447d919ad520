/**
 * One skill, looked up by id. Hero skills 0-23 (role r owns 6r..6r+5, slot s = id % 6); ids from
 * 24 on are enemy skills. rank -1 means locked.
 */
public class SkillData {
    // per slot, then enemy skills 24 (bleed) and 25 (confuse): targetMode, targetCount, costType,
    // cost, power, statusType, effectValue
    private static final int[][] TABLE = {
            {0, 1, 0, 5, 130, 0, 0}, {0, 3, 0, 15, 100, 0, 0}, {1, 1, 0, 10, 30, 0, 0},
            {0, 1, 0, 20, 120, 1, 2}, {2, 3, 0, 20, 30, 0, 3}, {0, 3, 1, 100, 250, 0, 0},
            {0, 1, 0, 0, 150, 2, 3}, {0, 1, 0, 0, 120, 3, 2}};
    private static final String[] NAMES = {"剑诀", "剑阵", "疗伤术", "定身诀", "激励", "绝技", "妖术", "迷魂"};
    int requiredLevel;
    int levelStep = 5;
    int maxRank = 9;
    String name;
    String detail;
    String description;
    int targetCount;
    int costType;
    int cost;
    int targetMode;
    int passive;
    int effectId = 7;
    int power;
    int statusType;
    int effectValue;

    SkillData(int id, int rank) {
        // Maps the id to a TABLE row. Hero ids give their slot 0-5, and enemy ids 24 and 25 give
        // rows 6 and 7. The table has no row past 25.
        int s = id < 24 ? id % 6 : id - 18;
        // Slot s unlocks at level 5s, so slot 1 needs level 5 and slot 5 needs level 25. Enemy
        // skills need none.
        requiredLevel = id < 24 ? s * 5 : 0;
        targetMode = TABLE[s][0];
        targetCount = TABLE[s][1];
        costType = TABLE[s][2];
        cost = TABLE[s][3];
        // 10% more power per rank
        power = TABLE[s][4] * (10 + (rank > 0 ? rank : 0)) / 10;
        statusType = TABLE[s][5];
        effectValue = TABLE[s][6];
        name = NAMES[s];
        // costType 0 takes the first label. Every other value takes the rage label.
        detail = (costType == 0 ? "消耗内力" : "消耗怒气") + cost;
        // targetMode 2 and any other unlisted mode take the third wording.
        description = (targetMode == 0 ? "攻击" + targetCount + "个敌人，威力" : targetMode == 1 ? "恢复气血" : "提升攻击") + power + "%";
    }
}
