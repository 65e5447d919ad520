/**
 * Rewards of one chest (subState 28). entries[i] = {row of RoleSystem.rewardTable, amount}; the row's
 * type gives money (0), an item (1) or equipment (2). labels[i] is the line shown for entries[i];
 * GameCanvas grants one entry per FIRE press.
 */
public class RewardList {

    /** Contents by chest id (scene entry p6); any other id gets DEFAULT_REWARD. */
    private static final int[][][] CHESTS = {
            {{0, 200}, {1, 2}},          // 0: 200 money, 2 of item 0
            {{0, 1000}, {49, 1}}         // 1: paid chest: 1000 money, equipment 1
    };
    private static final int[][] DEFAULT_REWARD = {{0, 100}};
    /** Chest that needs billing item 1 ("妙手空空"). */
    private static final int PAID_CHEST = 1;

    String[] labels = null;
    int[][] entries = null;
    /** 1 = the chest needs billing item 1, 0 = free. */
    int result = 0;

    RewardList(int chestId) {
        if (chestId >= 0 && chestId < CHESTS.length) {
            // entries points at the shared static row, not a copy, so writing into it would change
            // that chest for every later RewardList.
            entries = CHESTS[chestId];
        } else {
            entries = DEFAULT_REWARD;
        }
        // Only chest 1 is paid. Ids outside CHESTS get DEFAULT_REWARD and stay free.
        if (chestId == PAID_CHEST) {
            result = 1;
        }
        labels = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // def[0] is the reward type and def[1] the id handed to ItemData or EquipBonus. Any
            // type other than 0 or 1 takes the equipment branch.
            int[] def = RoleSystem.rewardTable[entries[i][0]];
            int amount = entries[i][1];
            if (def[0] == 0) {
                labels[i] = new StringBuffer("获得金钱").append(amount).append("两").toString();
            } else if (def[0] == 1) {
                labels[i] = new StringBuffer("获得").append(new ItemData(def[1], amount).name).append("×").append(amount).toString();
            } else {
                labels[i] = new StringBuffer("获得").append(new EquipBonus(def[1], 0, amount).name).append("×").append(amount).toString();
            }
        }
    }
}
