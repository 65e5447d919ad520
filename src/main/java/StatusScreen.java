/*
 * Runs the enhancement merchant screen from one per-frame update and one paint, sharing the cursor
 * (row, top) and an open result message. While a message is open, update only waits for a key to
 * close it. Otherwise it moves the cursor with the ItemScreen helpers and, on confirm, charges
 * stones and swaps one piece for a piece one level higher. paint draws the visible stacks with
 * level and cost, then the message on top; release drops the references it holds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enhancement merchant (subState 42), opened by NPC 115. Lists the bag equipment stacks; FIRE or the
 * left soft key enhances one piece of the chosen stack by one level for enhanceLevel + 1 blood
 * stones (RoleSystem.bloodStones), up to MAX_ENHANCE. The right soft key leaves
 * (GameCanvas.screenResult = 1).
 */
public final class StatusScreen {

    private static final int MAX_ENHANCE = 9;

    private GameCanvas canvas;
    private Image[] frameTiles;
    private Image iconStrip;
    private int row = 0;
    private int top = 0;
    /**
     * While non-null, update ignores the cursor, enhancing and leaving, and paint draws this text
     * over the list.
     */
    private String message = null; // result box, closed by any confirm key

    StatusScreen(GameCanvas c, Image[] frameTiles, Image iconStrip) {
        this.canvas = c;
        this.frameTiles = frameTiles;
        this.iconStrip = iconStrip;
    }

    public final void update() {
        if (message != null) {
            if (GameCanvas.actionPressed || GameCanvas.confirmPressed || GameCanvas.backPressed) {
                GameCanvas.clearKeyFlags();
                message = null;
            }
            return;
        }
        ConfigSet bag = canvas.game.inventory;
        // A null equipment array counts as empty, so confirm only clears the keys.
        int count = bag.equipItems == null ? 0 : bag.equipItems.length;
        row = ItemScreen.moveRow(row, count);
        top = ItemScreen.visibleTop(row, top);
        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
            GameCanvas.clearKeyFlags();
            if (count > 0) {
                EquipBonus e = bag.equipItems[row];
                // The cost rises with level: a piece at +2 costs 3 stones, and a +9 piece is
                // refused before the stones are checked.
                int cost = e.enhanceLevel + 1;
                if (e.enhanceLevel >= MAX_ENHANCE) {
                    message = "已强化到最高级";
                } else if (canvas.game.bloodStones < cost) {
                    message = "血石不够";
                } else {
                    canvas.game.bloodStones -= cost;
                    // Removing one piece and adding it back one level higher moves it out of its
                    // stack and into the stack for the new level.
                    bag.removeEquipment(row, 1);
                    bag.addEquipment(e.itemId, e.enhanceLevel + 1, 1);
                    message = "强化成功";
                    // the cursor follows the enhanced piece to its (new) stack
                    row = bag.findEquipment(e.itemId, e.enhanceLevel + 1);
                    top = ItemScreen.visibleTop(row, top);
                }
            }
        }
        if (GameCanvas.backPressed) {
            GameCanvas.clearKeyFlags();
            GameCanvas.screenResult = 1;
        }
    }

    public final void paint(Graphics g) {
        EquipBonus[] stacks = canvas.game.inventory.equipItems;
        int count = stacks == null ? 0 : stacks.length;
        ItemScreen.drawFrame(g, frameTiles, "强化商人", "等级", "血石", "强化");
        // Only up to ROWS stacks from top are drawn, 30 px apart.
        for (int i = top; i < count && i < top + ItemScreen.ROWS; i++) {
            EquipBonus e = stacks[i];
            String name = e.enhanceLevel > 0 ? new StringBuffer("真-").append(e.name).toString() : e.name;
            // At the cap the cost column shows "-" instead of a number.
            String cost = e.enhanceLevel >= MAX_ENHANCE ? "-" : String.valueOf(e.enhanceLevel + 1);
            ItemScreen.drawRow(g, iconStrip, e.kind + e.roleClass, ItemScreen.LIST_Y + (i - top) * 30, i == row, name, new StringBuffer("+").append(e.enhanceLevel).toString(), cost);
        }
        ItemScreen.drawArrows(g, frameTiles, top, count);
        g.setColor(16777215);
        g.drawString(new StringBuffer("血石：").append(canvas.game.bloodStones).toString(), 120, 252, 17);
        ItemScreen.drawMessage(g, frameTiles, message);
    }

    public final void release() {
        frameTiles = null;
        iconStrip = null;
        canvas = null;
    }
}
