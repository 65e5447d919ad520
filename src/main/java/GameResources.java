/**
 * Static text tables: the scene file of each map, the sound setting label and the story texts.
 */
public final class GameResources
{
    /**
     * Scene file under /map/ for each map id.
     */
    static String[] sceneFiles = { "world.scene", "gg0.scene", "gg1.scene", "tyc0.scene", "mrw.scene", "tyc1.scene", "xy0.scene", "xygd.scene", "xyzhang.scene", "xymg.scene", "xyshop.scene", "tsh0.scene", "tsh1.scene", "gk0.scene", "gk1.scene", "gk2.scene", "hd0.scene", "hd1.scene", "hd2.scene", "dl0.scene", "dl1.scene", "dl2.scene", "jt0.scene", "jt1.scene", "dy0.scene", "dy1.scene", "cyt0.scene", "cyt1.scene", "cyt2.scene", "cyt3.scene", "cyt4.scene" };
    
    /**
     * Entry 0 is drawn with on or off on the sound setting screen.
     */
    static final String[] labels = { "\u6e38\u620f\u97f3\u6548\uff1a", "\u5e2e\u52a9\u63d0\u793a\uff1a" };
    
    /**
     * Story text of each story screen, wrapped into pages when shown.
     */
    static final String[] dialogues = {
        "\u540e\u7fbf\u5c04\u65e5\u65f6\u957f\u65f6\u95f4\u9762\u5bf9\u592a\u9633\uff0c\u5bfc\u81f4\u773c\u795e\u7ecf\u9ad8\u5ea6\u7d27\u5f20\uff0c\u6700\u540e\u4e00\u4e2a\u592a\u9633\u6ca1\u6709\u5c04\u5230\u4ed6\u7684\u8981\u5bb3\u3002\u8fd9\u4e2a\u592a\u9633\u91cd\u4f24\u6c89\u7761\u4e86\uff0c\u4ed6\u4e00\u76f4\u518d\u7b49\u4e00\u4e2a\u5951\u673a\uff0c\u4e00\u4e2a\u53ef\u4ee5\u4f7f\u81ea\u5df1\u82cf\u9192\u540e\u6709\u6240\u4f5c\u4e3a\u7684\u65f6\u673a\u3002\u4ed6\u9009\u62e9\u4e86\u8fd9\u4e2a\u65f6\u4ee3\u82cf\u9192\uff0c\u56e0\u4e3a\u4ece\u6625\u79cb\u5230\u6218\u56fd\u957f\u5e74\u7684\u6218\u4e71\uff0c\u5bfc\u81f4\u6c11\u4e0d\u804a\u751f\uff0c\u5996\u5b7d\u56db\u8d77\u3002\u4e00\u4e9b\u6709\u9053\u4e4b\u4eba\u4e0d\u613f\u5377\u5165\u8fd9\u653f\u6cbb\u662f\u975e\uff0c\u90fd\u8d70\u4e86\u4fee\u4ed9\u4e4b\u8def\u3002\u53ef\u4ee5\u8bf4\u8fd9\u4e2a\u65f6\u4ee3\u662f\u4e00\u4e2a\u4eba\u3001\u5996\u3001\u4ed9\u540c\u65f6\u5b58\u5728\u3001\u4e0d\u65ad\u78b0\u649e\u7684\u65f6\u4ee3\u3002\u4ed6\u89c9\u5f97\u65f6\u673a\u6210\u719f\u4e86\uff0c\u4e8e\u662f\u82cf\u9192\u4e86\u3002",
        "\u90a3\u4e2a\u82cf\u9192\u7684\u592a\u9633\u6162\u6162\u56de\u590d\u4e86\u6cd5\u529b\uff0c\u4ed6\u5e7b\u5316\u6210\u4eba\u578b\u3002\u4ed6\u5486\u54ee\u7740\uff0c\u8981\u505a\u4e00\u6b21\u6539\u53d8\u5929\u5730\u7684\u5927\u4e8b\u3002\u4ed6\u5148\u5f00\u542f\u5ff5\u529b\u62db\u6765\u4e0a\u53e4\u795e\u517d\u5e2e\u5fd9\u3002\u7136\u540e\u5229\u7528\u81ea\u5df1\u6cd5\u529b\u5728\u4eba\u95f4\u9009\u53d6\u4e00\u4e2a\u4eba\u738b\uff0c\u4e3a\u4ed6\u4fee\u5efa\u4e2d\u534e\u9f99\uff0c\u5e2e\u52a9\u4ed6\u6536\u96c6\u5929\u4e0b\u7684\u5730\u8109\u7075\u6c14\u3002",
        "\u9646\u8f69\u7b49\u4eba\u4ece\u6d77\u4e0a\u56de\u6765\uff0c\u770b\u5230\u4e2d\u539f\u8840\u6d41\u6210\u6cb3\uff0c\u6ee1\u76ee\u75ae\u75cd\uff0c\u539f\u6765\u6b64\u65f6\u79e6\u738b\u5df2\u7ecf\u7edf\u4e00\u4e86\u516d\u56fd\u3002\u6b63\u5728\u53eb\u4eba\u4fee\u5efa\u4e07\u91cc\u957f\u57ce\u3002\u9762\u5bf9\u5982\u6b64\u60e8\u72b6\uff0c\u9646\u8f69\u51b3\u5b9a\u53bb\u627e\u5e08\u5144\u5f20\u4eea\u3002",
        "\u665a\u4e0a\uff0c\u9646\u8f69\u62c5\u5fc3\u6155\u5bb9\u7684\u5b89\u5371\u548c\u7709\u513f\u3001\u73ab\u7470\u4e00\u8d77\u5077\u5077\u4e0b\u5c71\u3002\u53bb\u5230\u79e6\u5bab\uff0c\u6ca1\u6709\u53d1\u73b0\u6155\u5bb9\u548c\u4eb2\u738b\uff0c\u903c\u95ee\u4f8d\u536b\u5f97\u77e5\uff0c\u5979\u4eec\u53bb\u4e86\u79bb\u54b8\u9633\u4e0d\u8fdc\u7684\u4e00\u4e2a\u79d8\u5bc6\u796d\u575b\u3002",
        "\u9646\u8f69\u88ab\u5e26\u56de\u4e86\u9b3c\u8c37\uff0c\u9b3c\u8c37\u5b50\u6cbb\u597d\u4e86\u9646\u8f69\u7684\u4f24\uff0c\u4f46\u662f\u5927\u4e3a\u56f0\u60d1\u3002\u800c\u9646\u8f69\u5fc3\u7070\u610f\u61d2\uff0c\u996e\u9152\u5ea6\u65e5\u3002",
        "\u5f97\u5230\u4e86\u4e0a\u53e4\u795e\u5668\u8f69\u8f95\u5251\u548c\u5211\u5929\u8840\u6c14\u52a0\u5f3a\u540e\u7684\u9646\u8f69\u7b49\u4eba\u518d\u6b21\u6765\u5230\u4e86\u796d\u53f0\u3002",
        "\u611f\u8c22\u5927\u5bb6\u5bf9\u672c\u4f5c\u7684\u652f\u6301\uff0c\u9884\u77e5\u540e\u4e8b\u5982\u4f55\uff0c\u4e14\u7b49\u4e0b\u90e8\u5206\u89e3\u3002" };
    
    static {
        // Table of value pairs; built here but not kept afterwards.
        final int[][] pairs = new int[46][];
        // n is the next free slot: each assignment below stores at pairs[n] and then advances it,
        // so the entries land in slots 0 to 45 in the order written. Exactly 46 assignments
        // follow, filling the 46-slot array. Adding one without enlarging the array would throw
        // ArrayIndexOutOfBoundsException while the class initializes, which surfaces as
        // ExceptionInInitializerError on the first use of any static field here.
        int n = 0;
        // Each entry is a new two-element array of the form {first, second}. The first element
        // runs in groups: one entry with 0, twelve with 1, thirty-two with 2 and one with 3,
        // giving 1 + 12 + 32 + 1 = 46 entries.
        pairs[n++] = new int[] { 0, 0 };
        // The group whose first element is 1 occupies slots 1 to 12. Entries keep the order in
        // which they are written, and the second values are not kept sorted: 19 sits in slot 10,
        // before 17 and 18 in slots 11 and 12.
        pairs[n++] = new int[] { 1, 0 };
        pairs[n++] = new int[] { 1, 1 };
        pairs[n++] = new int[] { 1, 2 };
        pairs[n++] = new int[] { 1, 5 };
        pairs[n++] = new int[] { 1, 6 };
        pairs[n++] = new int[] { 1, 7 };
        pairs[n++] = new int[] { 1, 10 };
        pairs[n++] = new int[] { 1, 13 };
        pairs[n++] = new int[] { 1, 14 };
        pairs[n++] = new int[] { 1, 19 };
        pairs[n++] = new int[] { 1, 17 };
        pairs[n++] = new int[] { 1, 18 };
        // The group whose first element is 2 starts here at slot 13, because slots 0 to 12 already
        // hold the thirteen entries above, and it runs to slot 44. Within it the second values
        // rise steadily from 1 to 49 but skip ranges, such as 7 to 9 and 33 to 37.
        pairs[n++] = new int[] { 2, 1 };
        pairs[n++] = new int[] { 2, 2 };
        pairs[n++] = new int[] { 2, 3 };
        pairs[n++] = new int[] { 2, 4 };
        pairs[n++] = new int[] { 2, 5 };
        pairs[n++] = new int[] { 2, 6 };
        pairs[n++] = new int[] { 2, 10 };
        pairs[n++] = new int[] { 2, 11 };
        pairs[n++] = new int[] { 2, 12 };
        pairs[n++] = new int[] { 2, 13 };
        pairs[n++] = new int[] { 2, 14 };
        pairs[n++] = new int[] { 2, 15 };
        pairs[n++] = new int[] { 2, 18 };
        pairs[n++] = new int[] { 2, 19 };
        pairs[n++] = new int[] { 2, 20 };
        pairs[n++] = new int[] { 2, 21 };
        pairs[n++] = new int[] { 2, 22 };
        pairs[n++] = new int[] { 2, 23 };
        pairs[n++] = new int[] { 2, 27 };
        pairs[n++] = new int[] { 2, 28 };
        pairs[n++] = new int[] { 2, 29 };
        pairs[n++] = new int[] { 2, 30 };
        pairs[n++] = new int[] { 2, 31 };
        pairs[n++] = new int[] { 2, 32 };
        pairs[n++] = new int[] { 2, 38 };
        pairs[n++] = new int[] { 2, 39 };
        pairs[n++] = new int[] { 2, 40 };
        pairs[n++] = new int[] { 2, 41 };
        pairs[n++] = new int[] { 2, 42 };
        pairs[n++] = new int[] { 2, 47 };
        pairs[n++] = new int[] { 2, 48 };
        pairs[n++] = new int[] { 2, 49 };
        // This last assignment uses slot 45 and leaves n at 46, equal to pairs.length, so every
        // slot is filled and none stays null.
        pairs[n++] = new int[] { 3, 0 };
        // Menu entries and tab labels, likewise built but not kept.
        final String[] menuItems = { "\u97f3\u4e50\u8bbe\u7f6e", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u9000\u51fa\u6e38\u620f" };
        // Like menuItems, this array is a local variable of the static block. It holds four
        // one-character entries indexed 0 to 3, the same count as menuItems.
        final String[] tabLabels = { "\u5c5e", "\u88c5", "\u7269", "\u961f" };
    }
    
    /**
     * The constructor takes no arguments and sets nothing, because every field is static. The
     * tables above are filled once, when the class is initialized, which happens on the first read
     * of a static field or the first construction. They are not rebuilt for each new instance.
     * Because the constructor is package-private, only code in the same package can call it.
     */
    GameResources() {
    }
}
