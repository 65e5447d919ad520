/**
 * One consumable or key item stack, looked up by id. Ids 0-13 are usable, 14-19 are key items
 * (kind 10).
 */
public class ItemData {
    // ids 0-13: kind, hpPercent, mpPercent, targetAll, price
    private static final int[][] TABLE = {
            {0, 30, 0, 0, 20}, {0, 60, 0, 0, 50}, {0, 0, 30, 0, 20}, {0, 0, 60, 0, 50},
            {1, 30, 0, 0, 40}, {2, 4, 0, 0, 30}, {3, 0, 0, 0, 60}, {0, 30, 0, 1, 100},
            {0, 0, 30, 1, 100}, {0, 50, 50, 0, 150}, {0, 100, 0, 0, 120}, {0, 0, 100, 0, 120},
            {0, 100, 100, 0, 300}, {1, 100, 0, 0, 200}};
    /**
     * Names cover ids 0-19, but TABLE covers only 0-13, so ids 14-19 keep kind 10, zero percents
     * and price 0.
     */
    private static final String[] NAMES = {"金创药", "大还丹", "回气散", "归元丹", "怒气丹", "清心丹",
            "遁地符", "疗伤散", "聚气散", "续命丹", "九转丹", "养神丹", "天王丸", "狂怒丹",
            "密信", "令牌", "古卷", "玉佩", "钥匙", "地图"};
    /**
     * Indexed by kind 1-3; key items (kind 10) map to the last entry; kind 0 builds its own text
     * instead.
     */
    private static final String[] DESCRIPTIONS = {"", "增加怒气", "解除异常状态", "战斗中逃跑", "重要物品"};
    int id;
    int count;
    /**
     * Stays 10 for any id outside TABLE, including negative ids, which also keep an empty name.
     */
    int kind = 10;
    int targetAll;
    int hpPercent;
    int mpPercent;
    int hpAmount;
    int mpAmount;
    int actionCost;
    int price;
    String name = "";
    String description;

    ItemData(int id, int count) {
        this.id = id;
        this.count = count;
        if (id >= 0 && id < NAMES.length) {
            name = NAMES[id];
        }
        if (id >= 0 && id < TABLE.length) {
            kind = TABLE[id][0];
            hpPercent = TABLE[id][1];
            mpPercent = TABLE[id][2];
            targetAll = TABLE[id][3];
            price = TABLE[id][4];
        }
        // For kind 0 the text joins only the nonzero parts: id 7 (hp 30, targetAll 1) gives the
        // restore word, the hp word and "30% ", then the all-targets word; id 9 adds both hp and
        // mp parts.
        description = kind != 0 ? DESCRIPTIONS[kind == 10 ? 4 : kind] : "恢复" + (hpPercent > 0 ? "气血" + hpPercent + "% " : "")
                + (mpPercent > 0 ? "内力" + mpPercent + "% " : "") + (targetAll != 0 ? "全体" : "");
    }
}
