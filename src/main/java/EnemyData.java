/** One enemy, computed from its type (0-25 normal, 26-35 bosses) and level. */
public class EnemyData {
    private static final String[] NAMES = {"山贼", "野狼", "毒蛇", "刺客", "剑客", "妖僧"};
    String name;
    int level;
    int hp;
    int maxHp;
    int attack;
    int defense;
    int dodge = 5;
    int crit = 5;
    int goldReward;
    int expBase;
    int[] skillIds;
    int[] statusResist = {100, 100, 100};

    EnemyData(int type, int level) {
        // Bosses are types 26 and up; their factor of 3 triples hit points, gold and experience
        // but leaves attack and defense alone.
        int boss = type >= 26 ? 3 : 1;
        this.level = level;
        // Normal types cycle through the six names by type mod 6, so type 8 gets the name at index
        // 2.
        name = type >= 26 ? "首领" : NAMES[type % NAMES.length];
        // For example, type 2 at level 5 gets 90 hit points, attack 25, defense 5, gold 35 and
        // base experience 60; a boss at level 5 gets 270 hit points.
        maxHp = hp = (40 + 10 * level) * boss;
        attack = 10 + 3 * level;
        defense = level;
        goldReward = (10 + 5 * level) * boss;
        expBase = (10 + 10 * level) * boss;
        // The second skill slot is -1 for normal enemies and 25 for bosses.
        skillIds = new int[]{24, type >= 26 ? 25 : -1};
    }
}
