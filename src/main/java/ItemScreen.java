import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Merchant buy screen (subState 30), opened by NPC 107/108/109. shopKind 0 sells the usable items,
 * 1 the armour and accessories (equipment kinds 1-3), 2 the weapons (kind 0). UP/DOWN pick a row,
 * FIRE or the left soft key opens the quantity box, the right soft key leaves
 * (GameCanvas.screenResult = 1). Money is RoleSystem.money; a bag stack holds at most 99.
 */
public final class ItemScreen {

    private static final String[] titles = {"药品商人", "装备商人", "武器商人"};
    /** Id ranges of the ItemData and EquipBonus tables. */
    private static final int ITEM_IDS = 20;
    private static final int EQUIP_IDS = 67;
    /** Rows shown at once; a row is 30 pixels high from LIST_Y. */
    static final int ROWS = 6;
    static final int LIST_Y = 56;

    private GameCanvas canvas;
    private Image[] frameTiles;
    private Image iconStrip;
    private int shopKind;
    // goods: id, name, price and icon frame of each row
    private int count = 0;
    private int[] ids;
    private String[] names;
    private int[] prices;
    private int[] icons;
    private int row = 0;
    private int top = 0;
    private int quantity = 0; // 0 = list, >0 = quantity box
    private String message = null; // result box, closed by any confirm key

    ItemScreen(GameCanvas c, Image[] frameTiles, Image iconStrip, int shopKind) {
        this.canvas = c;
        this.frameTiles = frameTiles;
        this.iconStrip = iconStrip;
        this.shopKind = shopKind;
        // The arrays cover the full id range; count ends up at or below n.
        int n = shopKind == 0 ? ITEM_IDS : EQUIP_IDS;
        ids = new int[n];
        names = new String[n];
        prices = new int[n];
        icons = new int[n];
        for (int id = 0; id < n; id++) {
            if (shopKind == 0) {
                ItemData d = new ItemData(id, 0);
                // key items (kind 10) are not sold
                if (d.kind != 10) {
                    addGoods(id, d.name, d.price, 6);
                }
            } else {
                EquipBonus e = new EquipBonus(id, 0, 0);
                // Shop 1 takes every non-weapon and shop 2 only weapons. Icons come out 0-3 for
                // weapons of class 0-3, 4 for body and 5 for kinds 2 and 3; goods in shop 0 use 6.
                if ((shopKind == 2) == (e.kind == 0)) {
                    addGoods(id, e.name, e.price, e.kind + e.roleClass);
                }
            }
        }
    }

    private void addGoods(int id, String name, int price, int icon) {
        ids[count] = id;
        names[count] = name;
        prices[count] = price;
        icons[count] = icon;
        count++;
    }

    /** The list row after UP/DOWN, kept inside 0..count-1. */
    static int moveRow(int row, int count) {
        if (GameCanvas.upHeld) {
            // All key flags are cleared, so one press moves one row. When up and down come in the
            // same frame, only up counts.
            GameCanvas.clearKeyFlags();
            if (row > 0) {
                row--;
            }
        }
        if (GameCanvas.downHeld) {
            GameCanvas.clearKeyFlags();
            // With count 0, row stays 0.
            if (row < count - 1) {
                row++;
            }
        }
        return row;
    }

    /** The first row shown, so that row stays on screen. */
    static int visibleTop(int row, int top) {
        if (row < top) {
            return row;
        }
        // With top 0, moving to row 6 gives top 1.
        return row >= top + ROWS ? row - ROWS + 1 : top;
    }

    // stack size of goods row i in the bag
    private int owned(int i) {
        ConfigSet bag = canvas.game.inventory;
        if (shopKind == 0) {
            int k = bag.findItemIndex(ids[i]);
            // items[k] lines up with itemTable[k] because every change rebuilds items.
            return k < 0 ? 0 : bag.items[k].count;
        }
        // Only level 0 stacks count, the level this shop sells.
        int k = bag.findEquipment(ids[i], 0);
        return k < 0 ? 0 : bag.equipItems[k].count;
    }

    public final void update() {
        if (message != null) {
            if (GameCanvas.actionPressed || GameCanvas.confirmPressed || GameCanvas.backPressed) {
                GameCanvas.clearKeyFlags();
                message = null;
            }
            return;
        }
        if (quantity == 0) {
            row = moveRow(row, count);
            top = visibleTop(row, top);
            if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                GameCanvas.clearKeyFlags();
                if (count > 0) {
                    // A full stack never opens the quantity box.
                    if (owned(row) >= 99) {
                        message = "超过最大携带数量";
                    } else {
                        quantity = 1;
                    }
                }
            }
            if (GameCanvas.backPressed) {
                GameCanvas.clearKeyFlags();
                GameCanvas.screenResult = 1;
            }
            return;
        }
        // Quantity box: like the other shops the keys are not cleared, so holding one counts on.
        if (GameCanvas.upHeld && quantity > 1) {
            quantity--;
        }
        // The cap keeps the stack at 99: owning 95 allows at most 4.
        if (GameCanvas.downHeld && quantity < 99 - owned(row)) {
            quantity++;
        }
        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
            GameCanvas.clearKeyFlags();
            int cost = prices[row] * quantity;
            // Money is checked before anything changes, so a failed purchase keeps both money and
            // bag.
            if (canvas.game.money < cost) {
                message = "金钱不够";
            } else {
                canvas.game.money -= cost;
                if (shopKind == 0) {
                    canvas.game.inventory.addItem(ids[row], quantity);
                } else {
                    canvas.game.inventory.addEquipment(ids[row], 0, quantity);
                }
                message = "购买成功";
            }
            // The box closes whether the purchase worked or not.
            quantity = 0;
        }
        if (GameCanvas.backPressed) {
            GameCanvas.clearKeyFlags();
            quantity = 0;
        }
    }

    public final void paint(Graphics g) {
        drawFrame(g, frameTiles, titles[shopKind], "价格", "持有", "购买");
        for (int i = top; i < count && i < top + ROWS; i++) {
            // Owned counts are read fresh each frame, so they show the result of a purchase at
            // once.
            drawRow(g, iconStrip, icons[i], LIST_Y + (i - top) * 30, i == row, names[i], String.valueOf(prices[i]), String.valueOf(owned(i)));
        }
        drawArrows(g, frameTiles, top, count);
        g.setColor(16777215);
        // Anchor 17 is HCENTER | TOP. Elsewhere 24 is RIGHT | TOP and 20 is LEFT | TOP.
        g.drawString(new StringBuffer("金钱：").append(canvas.game.money).append("两").toString(), 120, 252, 17);
        if (quantity > 0) {
            ImageLoader.drawPanel(g, frameTiles, 15527137, 40, 100, 160, 100);
            g.setColor(0);
            g.drawString(names[row], 120, 112, 17);
            g.drawString(new StringBuffer("数量：").append(quantity).toString(), 120, 137, 17);
            g.drawString(new StringBuffer("总价：").append(prices[row] * quantity).append("两").toString(), 120, 162, 17);
        }
        drawMessage(g, frameTiles, message);
    }

    public final void release() {
        frameTiles = null;
        iconStrip = null;
        canvas = null;
    }

    /** Background, title, column heads and soft key labels shared with StatusScreen. */
    static void drawFrame(Graphics g, Image[] tiles, String title, String head1, String head2, String leftKey) {
        ImageLoader.resetClip(g);
        ImageLoader.drawPanel(g, tiles, 7440543, 0, 0, 240, 320);
        ImageLoader.drawOutlinedText(g, title, 120, 14, 7546642, 16777215, 17);
        g.setColor(16777215);
        g.drawString(head1, 168, 36, 24);
        g.drawString(head2, 222, 36, 24);
        g.drawString(leftKey, 8, 300, 20);
        g.drawString("返回", 232, 300, 24);
    }

    /** One list row: icon frame, name and two right-aligned columns; the cursor row is highlighted. */
    static void drawRow(Graphics g, Image iconStrip, int icon, int y, boolean selected, String name, String col1, String col2) {
        ImageLoader.resetClip(g);
        if (selected) {
            ImageLoader.drawPanelBox(g, 10, y, 220, 26, 12484957, 12484957, 3756386, 11450269);
            g.setColor(16772265);
        } else {
            ImageLoader.drawPanelBox(g, 10, y, 220, 26, 3756386, 3756386, 11450269, 3756386);
            g.setColor(16173168);
        }
        g.drawString(name, 34, y + 6, 20);
        g.drawString(col1, 168, y + 6, 24);
        g.drawString(col2, 222, y + 6, 24);
        // Icon cells are 15 px wide, so icon n starts at x = 15n in the strip.
        ImageLoader.drawImageRegion(g, iconStrip, 14, y + 4, icon * 15, 0, 15, iconStrip.getHeight(), 20);
        ImageLoader.resetClip(g);
    }

    /** Up/down arrows (tile 5, upper/lower half) when the list goes on above or below. */
    static void drawArrows(Graphics g, Image[] tiles, int top, int count) {
        if (top > 0) {
            // The upper half of tile 5 is the up arrow, drawn just above the first row.
            ImageLoader.drawImageRegion(g, tiles[5], 120, LIST_Y - 12, 0, 0, tiles[5].getWidth(), tiles[5].getHeight() >> 1, 17);
        }
        // The lower half of tile 5 goes just below the last shown row when more rows follow.
        if (top + ROWS < count) {
            ImageLoader.drawImageRegion(g, tiles[5], 120, LIST_Y + ROWS * 30, 0, tiles[5].getHeight() >> 1, tiles[5].getWidth(), tiles[5].getHeight() >> 1, 17);
        }
        ImageLoader.resetClip(g);
    }

    /** Short result box in the middle of the screen; nothing when text is null. */
    static void drawMessage(Graphics g, Image[] tiles, String text) {
        if (text != null) {
            ImageLoader.drawPanel(g, tiles, 15527137, 20, 145, 200, 35);
            g.setColor(0);
            g.drawString(text, 120, 155, 17);
        }
    }
}
