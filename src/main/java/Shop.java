/** Goods of the battle shop: the usable items 0-6 (every shop id gets the same list). */
public class Shop {
    ItemData[] goods = new ItemData[7];

    /**
     * shopId is never read. Each Shop builds seven fresh ItemData for ids 0-6, all with count 0.
     */
    Shop(int shopId) {
        for (int i = 0; i < goods.length; i++) {
            goods[i] = new ItemData(i, 0);
        }
    }
}
