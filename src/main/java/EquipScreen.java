/*
 * EquipScreen draws and drives a four-tab game menu: a character page with stats, equipment slots
 * and skills, an equipment bag, a consumable bag and a team list. The canvas calls update to turn
 * the key flags held in GameCanvas static fields into state changes, and paint to render that
 * state. Both methods branch first on mainTab and then on that tab's sub-state (subState and
 * innerMode, subMode and usePhase, or teamState), so the two must agree on what each value means.
 * The list cursor (selectedRow, scrollOffset, focusIndex) and the scrolling description in
 * scrollLines are shared by every tab. resetView clears them whenever a tab or list changes, and
 * the caller then wraps the description of the newly selected entry. All game data is read and
 * written through gameRef.game.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance keeps all cursor, popup and animation state between frames. update changes that
 * state from the key flags, and paint reads it while advancing a few animation counters, so both
 * are called in turn on the same object.
 */
public final class EquipScreen {

    /**
     * Action menu for both bag tabs. There menuIndex is clamped to 0..1: entry 0 leads to the
     * character picker or to item use, and entry 1 leads to the sell panel in subMode 3.
     */
    private static final String[] actionNames = new String[]{"装备使用", "淘汰出售"};
    /**
     * Menu opened from the character page with subState 1. menuIndex wraps over these three
     * entries, and confirm maps entries 0, 1 and 2 to subState 2, 3 and 4.
     */
    private static final String[] characterMenuItems = new String[]{"详细属性", "更换装备", "查看技能"};

    /**
     * Set to true only when the equipment picker is confirmed and the item fits the picked
     * member's class. drawEquipList reads it to choose the result message, and dismissing subMode
     * 4 clears it back to false.
     */
    private boolean typeMatched = false;
    /**
     * True when the picked member's level is at least the item's requiredLevel. Like typeMatched
     * it is only ever set to true on confirm, so it must be cleared before the next attempt, and
     * leaving subMode 4 does that.
     */
    private boolean levelMet = false;
    /**
     * Cursor row inside the visible window; the entry under it is selectedRow + scrollOffset. The
     * bags and the skill list keep it in 0..3. The replacement list uses 0..4, because its row 0
     * is the extra unequip row.
     */
    private int selectedRow = 0;
    /**
     * Index of the first entry shown. Example: with seven entries and scrollOffset 3, entries 3..6
     * appear on rows 0..3.
     */
    private int scrollOffset = 0;
    /**
     * Frame and arrow tiles. drawBox places [0] at the corners, [1] along the top and bottom and
     * [2] down the sides. [5] is drawn as a top half and a bottom half for the up and down arrows,
     * and [9] as a left half and a right half for the side arrows.
     */
    private Image[] tileImages = null;
    /**
     * Character-page graphics. [1] is cut into one row per role id, [8] into thirds for the HP and
     * MP bars, and [9] is passed as the glyph image to every drawNumberText call.
     */
    private Image[] iconImages = null;
    /**
     * Horizontal strip of 15-pixel-wide icon frames. Callers give drawSlot a frame number, such as
     * 6 for every consumable or 10 for a passive skill.
     */
    private Image slotIcons = null;
    /**
     * Every read or write of game data goes through gameRef.game.
     */
    private GameCanvas gameRef;
    /**
     * Row that drawSlot highlights. In lists it copies selectedRow. On the equipment-change page
     * it is the equipment slot, 0..3. On the team tab it is the party position that is acted on
     * and whose description is shown.
     */
    private int focusIndex = 0; // 选中
    /**
     * Position in partyMembers of the member shown on the character page. Every change wraps: with
     * three members, going back from 0 gives 2.
     */
    private int charIndex = 0; // 人物序号
    /**
     * Shared by two animations. It counts frames before the description starts to scroll, and it
     * sets the growing width of message popups, capped at 136. Every reset, through resetView or a
     * direct 0, restarts both.
     */
    private int animTimer = 0; // 动画计时
    /**
     * Bounce offset for the side arrows, 0..10. Each paint that draws the arrows adds 1 and wraps
     * to 0 after 10, so the arrows drift out 10 pixels and jump back.
     */
    private int arrowPhase = 0; // 箭头相位
    /**
     * Line of scrollLines shown at the top of the 20-pixel description window. It wraps to 0 after
     * the last line.
     */
    private int scrollLineIndex = 0; // 滚动行索引
    /**
     * Vertical shift of the description text. It moves from 0 down to -21, and then the next line
     * takes over.
     */
    private int scrollOffsetY = 0; // 滚动量
    /**
     * Character tab state: 0 browsing members, 1 menu, 2 stats panel, 3 equipment change, 4 skill
     * list.
     */
    private int subState = 0; // 人物页状态
    /**
     * State of both bag tabs: 0 list, 1 action menu, 2 character picker, 3 sell quantity, 4 result
     * or use confirmation. paint draws the overlays of several values at once, so a higher state
     * keeps the lower popups visible beneath it.
     */
    private int subMode = 0; // 子模式
    private int menuIndex = 0; // 选项
    /**
     * Which picker row is highlighted. With 0, choiceIndex is the upper row and the next member
     * shows below it. With 1, the previous member shows above and choiceIndex is the lower row.
     */
    private int choiceState = 0; // 选择状态
    /**
     * Position in partyMembers chosen in the picker, clamped to the party size.
     */
    private int choiceIndex = 0; // 选择序号
    /**
     * Step inside subState 3: 0 moves over the four slots, 1 shows the replacement list, 2 shows
     * the stat deltas, and 3 applies the choice on the next update.
     */
    private int innerMode = 0; // 更换装备子状态
    /**
     * Team tab state: 0 is browsing. 1, 2 and 10 are message popups returned by teamAction, and
     * each one closes on confirm.
     */
    private int teamState = 0; // 队伍
    /**
     * Top tab: 0 character, 1 equipment bag, 2 item bag, 3 team. The highlighted tab image goes at
     * x = 28 + 46 * mainTab, so tab 3 sits at 166.
     */
    private int mainTab = 0; // 标签页
    /**
     * Amount to sell. The quantity handlers keep it between 1 and the stack's count.
     */
    private int quantity = 0; // 数量
    /**
     * Description of the current entry, split by ImageLoader.wrapText. resetView sets it to null,
     * so every caller that resets must wrap again. Some draw paths skip the text when it is null.
     */
    private String[] scrollLines = null; // 滚动文本
    /**
     * Item-use step in subMode 4. 0 waits for confirm before the item is used. 1 shows the outcome
     * and waits for confirm before returning to the list.
     */
    private int usePhase = 0; // 物品使用结果阶段
    /**
     * List layout. Rows start at (slotX, slotY) and step slotSpacing downward, so the four rows
     * sit at y 100, 130, 160 and 190, and the down arrow under them sits at 220.
     */
    private int slotX = 27;        // 槽位X坐标
    private int slotY = 100;       // 槽位Y坐标
    private int slotSpacing = 30;  // 每个槽位纵向间距
    /**
     * The description text starts at descriptionY + 24 = 232 and is clipped to a band 20 pixels
     * tall.
     */
    private int descriptionY = 208; // 说明文字Y坐标
    /**
     * Panel geometry shared by the equipment and skill pages. The strip behind the description is
     * filled at panelY + 147 = 227; it is 25 pixels tall and panelWidth - 1 wide.
     */
    private int panelX = 40;       // 说明面板X坐标
    private int panelY = 80;       // 说明面板Y坐标
    private int panelWidth = 160;  // 说明面板宽度
    private int panelHeight = 152; // 说明面板高度

    /**
     * Only stores the canvas and the image arrays; nothing is loaded here. The arrays must already
     * hold every index the draw methods read.
     */
    EquipScreen(GameCanvas gameCanvas, Image[] tiles, Image[] icons, Image slots) {
        this.focusIndex = 0;
        this.selectedRow = 0;
        this.scrollOffset = 0;
        this.gameRef = gameCanvas;
        this.tileImages = tiles;
        this.slotIcons = slots;
        this.iconImages = icons;
    }

    // 底部信息面板
    private static void drawBottomPanel(Graphics g, int x, int y, int width, int height, int color) {
        // Draws the money and experience panel at fixed coordinates. First comes a fill from (22,
        // 212), then edge tiles from GameCanvas.bottomPanelTiles every 16 pixels, then the four
        // corner tiles, which are drawn last so they cover the ends of the edges.
        g.setColor(4608863);
        g.fillRect(22, 212, 196, 56);
        // Eleven top and bottom edge tiles, at x 36 to 196, on y 210 and y 254.
        for (int i = 1; i < 12; i++) {
            g.drawImage(GameCanvas.bottomPanelTiles[1], 20 + i * 16, 210, 0);
            ImageLoader.drawTransformed(g, GameCanvas.bottomPanelTiles[1], (byte) 1, 20 + i * 16, 254);
        }
        // Two side tiles per side, at y 226 and 242, on x 20 and x 204.
        for (int i = 1; i < 3; i++) {
            g.drawImage(GameCanvas.bottomPanelTiles[2], 20, 210 + (i << 4), 20);
            ImageLoader.drawTransformed(g, GameCanvas.bottomPanelTiles[2], (byte) 2, 204, 210 + (i << 4));
        }
        g.drawImage(GameCanvas.bottomPanelTiles[0], 20, 210, 20);
        ImageLoader.drawTransformed(g, GameCanvas.bottomPanelTiles[0], (byte) 2, 204, 210);
        ImageLoader.drawTransformed(g, GameCanvas.bottomPanelTiles[0], (byte) 1, 20, 254);
        ImageLoader.drawTransformed(g, GameCanvas.bottomPanelTiles[0], (byte) 3, 204, 254);
    }

    // 绘制框
    private void drawBox(Graphics g, int x, int y, int width, int height, int color) {
        // The frame is built from 16-pixel tiles. The size used for tiles is clamped to 32..240
        // wide and 32..320 high, while the inner fill, inset 2 pixels, uses the size as passed.
        // Example: width 200 gives 200/16 = 12, so the top and bottom edge tiles run from x+16 to
        // x+176 and the right-hand pieces sit at x+184.
        int adjustedWidth = width;
        int adjustedHeight = height;
        if (width < 32) {
            adjustedWidth = 32;
        } else if (width > 240) {
            adjustedWidth = 240;
        }
        if (height <= 32) {
            adjustedHeight = 32;
        } else if (height > 320) {
            adjustedHeight = 320;
        }
        // The fill is drawn first, so the frame tiles drawn after it lie on top.
        g.setColor(color);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        // Top and bottom edges. The first column is skipped because the corner tile covers it.
        for (int i = 1; i < (adjustedWidth / 16); i++) {
            g.drawImage(this.tileImages[1], x + i * 16, y, 0);
            if (adjustedHeight == 16) {
                ImageLoader.drawTransformed(g, this.tileImages[1], (byte) 1, x + i * 16, y + 8);
            } else {
                ImageLoader.drawTransformed(g, this.tileImages[1], (byte) 1, x + i * 16, y + adjustedHeight - 16);
            }
        }
        // Left and right edges, one tile for each 16 pixels of height below the top corner.
        for (int i = 1; i < (adjustedHeight / 16); i++) {
            g.drawImage(this.tileImages[2], x, y + (i << 4), 20);
            ImageLoader.drawTransformed(g, this.tileImages[2], (byte) 2, x + adjustedWidth - 16, y + (i << 4));
        }
        // Corners come last. Each right or bottom corner is placed 16 pixels in from that edge, so
        // it ends flush with the frame.
        g.drawImage(this.tileImages[0], x, y, 20);
        ImageLoader.drawTransformed(g, this.tileImages[0], (byte) 2, x + adjustedWidth - 16, y);
        if (adjustedHeight == 16) {
            ImageLoader.drawTransformed(g, this.tileImages[0], (byte) 1, x, y + 8);
            ImageLoader.drawTransformed(g, this.tileImages[0], (byte) 3, x + adjustedWidth - 16, y + 8);
        } else {
            ImageLoader.drawTransformed(g, this.tileImages[0], (byte) 1, x, y + adjustedHeight - 16);
            ImageLoader.drawTransformed(g, this.tileImages[0], (byte) 3, x + adjustedWidth - 16, y + adjustedHeight - 16);
        }
    }

    /**
     * Renders one frame: the outer box, the tab bar, then the page for mainTab with any overlay
     * for the current sub-state on top. Drawing also advances the arrow bounce, the description
     * scroll and the popup growth, so their speed depends on how often paint is called.
     */
    public final void paint(Graphics g) {
        // Full-screen background box, 240 by 320.
        drawBox(g, 0, 0, 240, 320, 7440543);
        g.setColor(16777215);
        g.fillRect(8, 11, 224, 42);
        // The tab bar frame is 14 tiles of 16 pixels, 224 wide starting at x 8. It is skipped when
        // the canvas has not loaded its tiles, but the white fill beneath it is drawn either way.
        if (GameCanvas.tabBarFrameTiles != null) {
            for (int col = 0; col < 14; col++) {
                g.drawImage(GameCanvas.tabBarFrameTiles[1], 8 + col * 16, 8, 0);
                ImageLoader.drawTransformed(g, GameCanvas.tabBarFrameTiles[1], (byte) 1, 8 + col * 16, 40);
            }
            for (int row = 0; row < 3; row++) {
                g.drawImage(GameCanvas.tabBarFrameTiles[2], 8, 8 + (row << 4), 20);
                ImageLoader.drawTransformed(g, GameCanvas.tabBarFrameTiles[2], (byte) 2, 216, 8 + (row << 4));
            }
            g.drawImage(GameCanvas.tabBarFrameTiles[0], 8, 8, 0);
            ImageLoader.drawTransformed(g, GameCanvas.tabBarFrameTiles[0], (byte) 2, 216, 8);
            ImageLoader.drawTransformed(g, GameCanvas.tabBarFrameTiles[0], (byte) 1, 8, 40);
            ImageLoader.drawTransformed(g, GameCanvas.tabBarFrameTiles[0], (byte) 3, 216, 40);
        }
        // Plain tab labels at x 28, 74, 120 and 166, 46 pixels apart. The highlighted copy is then
        // drawn over the active one.
        g.drawImage(GameCanvas.tabImages[0], 28, 17, 0);
        g.drawImage(GameCanvas.tabImages[1], 74, 17, 0);
        g.drawImage(GameCanvas.tabImages[2], 120, 17, 0);
        g.drawImage(GameCanvas.tabImages[3], 166, 17, 0);
        int tabX = 28 + (this.mainTab * 46);
        // tabImages[4..7] hold the highlighted versions of tabs 0..3.
        g.drawImage(GameCanvas.tabImages[4 + this.mainTab], tabX, 17, 0);
        // The clip is reset so each tab page starts from a full-screen clip.
        ImageLoader.resetClip(g);
        switch (this.mainTab) {
            case 0:
                // 人物界面
                ImageLoader.resetClip(g);
                // The portrait is clipped to a 100 by 152 area at (20, 80). Its file name is built
                // from the role id; for role 3 it is "/ui/team2/h3.png". loadImage is called on
                // every paint.
                g.setClip(20, 80, 100, 152);
                g.drawImage(ImageLoader.loadImage((new StringBuffer("/ui/team2/h")).append(this.gameRef.game.partyMembers[this.charIndex]).append(".png").toString()), 20, 90, 0);
                // Name strip: the row at y = role id * 15 in iconImages[1], 53 by 15 pixels.
                ImageLoader.drawImageRegion(g, this.iconImages[1], 140, 92, 0, this.gameRef.game.partyMembers[this.charIndex] * 15, 53, 15, 20);
                // The top half of tileImages[5] is shown when a member comes before this one. The
                // bottom half is shown whenever the party has more than one member.
                if (this.charIndex != 0) {
                    ImageLoader.drawImageRegion(g, this.tileImages[5], 130, 92, 0, 0, this.tileImages[5].getWidth(), this.tileImages[5].getHeight() / 2, 20);
                }
                if (this.gameRef.game.partyMembers.length > 1) {
                    ImageLoader.drawImageRegion(g, this.tileImages[5], 130, 103, 0, this.tileImages[5].getHeight() / 2, this.tileImages[5].getWidth(), this.tileImages[5].getHeight() / 2, 20);
                }
                g.drawImage(this.iconImages[6], 140, 110, 0);
                // 等级
                ImageLoader.drawNumberText(g, (new StringBuffer()).append(this.gameRef.game.getLevel(this.gameRef.game.partyMembers[this.charIndex])).toString(), this.iconImages[9], 195, 117, 24);
                // 生命
                ImageLoader.drawNumberText(g, (new StringBuffer()).append(this.gameRef.game.getHp(this.gameRef.game.partyMembers[this.charIndex])).append("/").toString(), this.iconImages[9], 178, 134, 24);
                // The current value, ending in "/", and the maximum are drawn at the same x, 178.
                // They use anchors 24 and 20 (RIGHT|TOP and LEFT|TOP as Graphics values), so the
                // pair reads as current/max.
                ImageLoader.drawNumberText(g, (new StringBuffer()).append(this.gameRef.game.computeMaxHp(this.gameRef.game.partyMembers[this.charIndex])).toString(), this.iconImages[9], 178, 134, 20);
                // HP bar. The bottom third of iconImages[8] is the background, and the top third
                // is cut to width * hp / maxHp. Example: a 60-pixel bar with 30 of 120 HP fills 15
                // pixels.
                ImageLoader.drawImageRegion(g, this.iconImages[8], 140, 145, 0, (this.iconImages[8].getHeight() << 1) / 3, this.iconImages[8].getWidth(), this.iconImages[8].getHeight() / 3, 20);
                ImageLoader.drawImageRegion(g, this.iconImages[8], 140, 145, 0, 0, (this.iconImages[8].getWidth() * this.gameRef.game.getHp(this.gameRef.game.partyMembers[this.charIndex])) / this.gameRef.game.computeMaxHp(this.gameRef.game.partyMembers[this.charIndex]), this.iconImages[8].getHeight() / 3, 20);
                // 真气
                ImageLoader.drawNumberText(g, (new StringBuffer()).append(this.gameRef.game.getMp(this.gameRef.game.partyMembers[this.charIndex])).append("/").toString(), this.iconImages[9], 178, 158, 24);
                ImageLoader.drawNumberText(g, (new StringBuffer()).append(this.gameRef.game.computeMaxMp(this.gameRef.game.partyMembers[this.charIndex])).toString(), this.iconImages[9], 178, 158, 20);
                ImageLoader.drawImageRegion(g, this.iconImages[8], 140, 169, 0, (this.iconImages[8].getHeight() << 1) / 3, this.iconImages[8].getWidth(), (this.iconImages[8].getHeight() << 1) / 3, 20);
                // The MP fill uses the middle third of iconImages[8], scaled by mp / maxMp in the
                // same way as HP.
                ImageLoader.drawImageRegion(g, this.iconImages[8], 140, 169, 0, this.iconImages[8].getHeight() / 3, (this.iconImages[8].getWidth() * this.gameRef.game.getMp(this.gameRef.game.partyMembers[this.charIndex])) / this.gameRef.game.computeMaxMp(this.gameRef.game.partyMembers[this.charIndex]), this.iconImages[8].getHeight() / 3, 20);
                // Experience and money panel at the bottom of the page.
                drawBottomPanel(g, 20, 210, 200, 60, 4608863);
                ImageLoader.drawOutlinedText(g, "经验", 60, 218, 9922103, -1, 0);
                // Experience is shown as current/next-level amount.
                ImageLoader.drawNumberText(g, (new StringBuffer()).append(this.gameRef.game.getExp(this.gameRef.game.partyMembers[this.charIndex])).append("/").append(this.gameRef.game.getNextLevelExp(this.gameRef.game.partyMembers[this.charIndex])).toString(), this.iconImages[9], 100, 221, 20);
                ImageLoader.drawOutlinedText(g, "金钱", 60, 240, 9922103, -1, 0);
                // The money figure is the same field that selling adds to.
                ImageLoader.drawNumberText(g, (new StringBuffer()).append(this.gameRef.game.money).toString(), this.iconImages[9], 100, 243, 20);
                
                // Overlays for subState are drawn after the page, so they cover it. subState 0
                // adds nothing.
                switch (this.subState) {
                    case 0:
                        break;
                    case 1:
                        // Menu box sized for three entries, with menuIndex highlighted.
                        drawChoiceMenu(g, characterMenuItems.length, this.menuIndex, characterMenuItems);
                        break;
                    case 2:
                        // 显示属性面板
                        drawStatsPanel(g, true, (new StringBuffer()).append(this.gameRef.game.computeMinAttack(this.gameRef.game.partyMembers[this.charIndex])).append("/").append(this.gameRef.game.computeMaxAttack(this.gameRef.game.partyMembers[this.charIndex])).toString(), (new StringBuffer()).append(this.gameRef.game.computeMaxHp(this.gameRef.game.partyMembers[this.charIndex])).toString(), (new StringBuffer()).append(this.gameRef.game.computeMaxMp(this.gameRef.game.partyMembers[this.charIndex])).toString(), (new StringBuffer()).append(this.gameRef.game.computeDefense(this.gameRef.game.partyMembers[this.charIndex])).toString(), (new StringBuffer()).append(this.gameRef.game.computeCrit(this.gameRef.game.partyMembers[this.charIndex])).toString(), (new StringBuffer()).append(this.gameRef.game.computeDodge(this.gameRef.game.partyMembers[this.charIndex])).toString());
                        break;
                    case 3:
                        // 装备属性显示
                        ImageLoader.drawPanelBox(g, this.panelX, this.panelY - 20, this.panelWidth + 1, this.panelHeight + 1 + 20 + 24, 15527137, 15527137, 15527137, 0);
                        // The equipment page header repeats the member's name strip, centred at x
                        // 120.
                        ImageLoader.drawImageRegion(g, this.iconImages[1], 120, this.panelY - 10, 0, 15 * this.gameRef.game.partyMembers[this.charIndex], 53, 15, 17);
                        // The side arrows only appear when left and right can switch to another
                        // member.
                        if (this.gameRef.game.partyMembers.length > 1) {
                            ++this.arrowPhase;
                            if (this.arrowPhase > 10) {
                                this.arrowPhase = 0;
                            }
                            // The two halves are placed at 92 - phase and 148 + phase, so they
                            // move apart as the phase grows. Example: phase 4 puts them at x 88
                            // and 152.
                            ImageLoader.drawImageRegion(g, this.tileImages[9], 92 - this.arrowPhase, this.panelY - 5, 0, 0, this.tileImages[9].getWidth() / 2, this.tileImages[9].getHeight(), 24);
                            ImageLoader.drawImageRegion(g, this.tileImages[9], 148 + this.arrowPhase, this.panelY - 5, this.tileImages[9].getWidth() / 2, 0, this.tileImages[9].getWidth() / 2, this.tileImages[9].getHeight(), 20);
                        }
                        EquipBonus slotItem;
                        // The four equipment slots are drawn 25 pixels right of slotX, one per
                        // row.
                        for (int slot = 0; slot < 4; ++slot) {
                            // equipSlots is checked for each slot; when it is null, no slot is
                            // drawn.
                            if (this.gameRef.game.equipSlots != null) {
                                if (slot == 0) {
                                    // A positive enhanceLevel marks the "真-" variant of an item, which
                                    // is shown with that prefix.
                                    if (this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][slot].enhanceLevel > 0) {
                                        slotItem = this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][slot];

                                        String slotName = (new StringBuffer("真-")).append(slotItem.name).toString();
                                        // Slot 0's icon frame is slot + role class, which equals
                                        // the role class; slot 1 uses frame 4, and slots 2 and 3
                                        // use frame 5. Example: role class 2 shows frame 2 for
                                        // slot 0. The final null means no value column.
                                        this.drawSlot(g, this.slotX + 25, this.slotY + slot * this.slotSpacing, slot, slotName, this.slotIcons, slot + this.gameRef.game.getRoleClass(this.gameRef.game.partyMembers[this.charIndex]), null);
                                    } else {
                                        slotItem = this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][slot];

                                        String slotName = slotItem.name;
                                        this.drawSlot(g, this.slotX + 25, this.slotY + slot * this.slotSpacing, slot, slotName, this.slotIcons, slot + this.gameRef.game.getRoleClass(this.gameRef.game.partyMembers[this.charIndex]), null);
                                    }
                                }
                                if (slot == 1) {
                                    slotItem = this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][slot];

                                    String slotName = slotItem.name;
                                    this.drawSlot(g, this.slotX + 25, this.slotY + slot * this.slotSpacing, slot, slotName, this.slotIcons, 4, null);
                                }
                                if (slot == 2) {
                                    slotItem = this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][slot];

                                    String slotName = slotItem.name;
                                    this.drawSlot(g, this.slotX + 25, this.slotY + slot * this.slotSpacing, slot, slotName, this.slotIcons, 5, null);
                                }
                                if (slot == 3) {
                                    slotItem = this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][slot];

                                    String slotName = slotItem.name;
                                    this.drawSlot(g, this.slotX + 25, this.slotY + slot * this.slotSpacing, slot, slotName, this.slotIcons, 5, null);
                                }
                            }
                        }
                        // The description text starts at descriptionY + 24 = 232, inside the strip
                        // filled just below.
                        int startY = this.descriptionY + 24;
                        g.setColor(11906737);
                        g.fillRect(this.panelX + 1, this.panelY + 123 + 24, this.panelWidth - 1, 25);
                        // 说明
                        if (this.innerMode == 0 && this.scrollLines != null) {
                            // The 20-pixel clip shows only the band where the current line and the
                            // following one slide past.
                            g.setClip(this.panelX, startY, this.panelWidth, 20);
                            g.setColor(0);
                            // The current line is drawn at the shifted y and the next one 20
                            // pixels lower. After the last line the first one follows, so the text
                            // loops.
                            g.drawString(this.scrollLines[this.scrollLineIndex], 120, startY + this.scrollOffsetY, 17);
                            if (this.scrollLineIndex < this.scrollLines.length - 1) {
                                g.drawString(this.scrollLines[this.scrollLineIndex + 1], 120, startY + 20 + this.scrollOffsetY, 17);
                            } else if (this.scrollLineIndex == this.scrollLines.length - 1) {
                                g.drawString(this.scrollLines[0], 120, startY + 20 + this.scrollOffsetY, 17);
                            }
                            // Scroll timing: the text stays still until animTimer passes 20, then
                            // rises 1 pixel per frame. At -21 the next line takes over and the
                            // timer restarts, so each line rests 21 frames and then moves for 21.
                            // The text only scrolls while innerMode is 0.
                            ++this.animTimer;
                            if (this.animTimer > 20) {
                                --this.scrollOffsetY;
                                if (this.scrollOffsetY < -20) {
                                    ++this.scrollLineIndex;
                                    this.animTimer = 0;
                                    this.scrollOffsetY = 0;
                                    if (this.scrollLineIndex > this.scrollLines.length - 1) {
                                        this.scrollLineIndex = 0;
                                    }
                                }
                            }
                        }
                        // The replacement list has a fixed row 0, "卸下" (unequip), followed by up
                        // to 4 candidates. Row r>0 shows equipChoices[r-1+scrollOffset].
                        if (this.innerMode == 1) {
                            try {
                                // rowCount is the number of candidates shown at once, at most 4.
                                // It stays 0 when the game has no candidate ids.
                                int rowCount = 0;
                                if (this.gameRef.game.equipChoiceIds != null) {
                                    // Row count is taken from equipChoices but gated on
                                    // equipChoiceIds, so both arrays must stay the same length.
                                    rowCount = this.gameRef.game.equipChoices.length > 4 ? 4 : this.gameRef.game.equipChoices.length;
                                }
                                // One extra row for the unequip entry.
                                ++rowCount;
                                ImageLoader.resetClip(g);
                                // The box is centred on y 160. Example: three candidates give
                                // rowCount 4 and height 115, so the box top is 103, the first text
                                // row is at 108, and rows are 25 pixels apart.
                                int boxHeight = 15 + rowCount * 25;
                                int textY = 160 - boxHeight / 2 + 5;
                                this.drawBox(g, 20, 160 - boxHeight / 2, 200, boxHeight, 15527137);
                                // Highlight bar behind the selected row.
                                ImageLoader.drawPanelBox(g, 60, textY + 25 * this.selectedRow, 120, 25, 15527137, 13480053, 12342546, 9126164);
                                for (int row = 0; row < rowCount; ++row) {
                                    if (row == 0) {
                                        if (this.selectedRow != row) {
                                            g.setColor(0);
                                            g.drawString("卸下", 120, textY + 25 * row + 5, 17);
                                        } else {
                                            ImageLoader.drawOutlinedText(g, "卸下", 120, textY + 25 * row + 5, 7546642, 16777215, 17);
                                        }
                                    } else if (this.selectedRow != row) {
                                        g.setColor(0);
                                        // Candidates with a positive enhanceLevel get the "真-"
                                        // prefix, as in the slot list.
                                        if (this.gameRef.game.equipChoices[row - 1 + this.scrollOffset].enhanceLevel > 0) {
                                            g.drawString((new StringBuffer("真-")).append(this.gameRef.game.equipChoices[row - 1 + this.scrollOffset].name).toString(), 120, textY + 25 * row + 5, 17);
                                        } else {
                                            g.drawString(this.gameRef.game.equipChoices[row - 1 + this.scrollOffset].name, 120, textY + 25 * row + 5, 17);
                                        }
                                    } else if (this.gameRef.game.equipChoices[row - 1 + this.scrollOffset].enhanceLevel > 0) {
                                        ImageLoader.drawOutlinedText(g, (new StringBuffer("真-")).append(this.gameRef.game.equipChoices[row - 1 + this.scrollOffset].name).toString(), 120, textY + 25 * row + 5, 7546642, 16777215, 17);
                                    } else {
                                        ImageLoader.drawOutlinedText(g, this.gameRef.game.equipChoices[row - 1 + this.scrollOffset].name, 120, textY + 25 * row + 5, 7546642, 16777215, 17);
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while drawing the list is printed, and the rest of
                                // the frame still draws.
                                System.out.println((new StringBuffer("展开装备出错")).append(e).toString());
                            }
                        } else if (this.innerMode == 2) {
                            try {
                                // Each delta is the stat previewed with the candidate in slot
                                // focusIndex, minus the current stat. The candidate's id pair is
                                // equipChoiceIds[selectedRow + scrollOffset - 1]; the -1 skips the
                                // unequip row. Example: current defense 40 and previewed defense
                                // 52 give +12.
                                if (this.gameRef.game.equipChoiceIds != null) {
                                    // 属性变化
                                    int minAttackDelta = this.gameRef.game.previewMinAttack(this.gameRef.game.partyMembers[this.charIndex], this.focusIndex, this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][0], this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][1]) - this.gameRef.game.computeMinAttack(this.gameRef.game.partyMembers[this.charIndex]);
                                    int maxAttackDelta = this.gameRef.game.previewMaxAttack(this.gameRef.game.partyMembers[this.charIndex], this.focusIndex, this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][0], this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][1]) - this.gameRef.game.computeMaxAttack(this.gameRef.game.partyMembers[this.charIndex]);
                                    int hpDelta = this.gameRef.game.previewMaxHp(this.gameRef.game.partyMembers[this.charIndex], this.focusIndex, this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][0], this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][1]) - this.gameRef.game.computeMaxHp(this.gameRef.game.partyMembers[this.charIndex]);
                                    int mpDelta = this.gameRef.game.previewMaxMp(this.gameRef.game.partyMembers[this.charIndex], this.focusIndex, this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][0], this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][1]) - this.gameRef.game.computeMaxMp(this.gameRef.game.partyMembers[this.charIndex]);
                                    int defenseDelta = this.gameRef.game.previewDefense(this.gameRef.game.partyMembers[this.charIndex], this.focusIndex, this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][0], this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][1]) - this.gameRef.game.computeDefense(this.gameRef.game.partyMembers[this.charIndex]);
                                    int critDelta = this.gameRef.game.previewCrit(this.gameRef.game.partyMembers[this.charIndex], this.focusIndex, this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][0], this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][1]) - this.gameRef.game.computeCrit(this.gameRef.game.partyMembers[this.charIndex]);
                                    int dodgeDelta = this.gameRef.game.previewDodge(this.gameRef.game.partyMembers[this.charIndex], this.focusIndex, this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][0], this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][1]) - this.gameRef.game.computeDodge(this.gameRef.game.partyMembers[this.charIndex]);
                                    // Deltas are shown with a sign. The least and the most attack
                                    // share one row as "min/max".
                                    this.drawStatsPanel(g, false, (new StringBuffer(formatSigned(minAttackDelta))).append("/").append(formatSigned(maxAttackDelta)).toString(), formatSigned(hpDelta), formatSigned(mpDelta), formatSigned(defenseDelta), formatSigned(critDelta), formatSigned(dodgeDelta));
                                }
                            } catch (Exception e) {
                                System.out.println((new StringBuffer("装备属性变化出错")).append(e).toString());
                            }
                        }
                        break;
                    case 4:
                        try {
                            // skillList is indexed by role id. visibleCount caps the rows drawn at
                            // 4.
                            int skillCount = this.gameRef.game.skillList[this.gameRef.game.partyMembers[this.charIndex]].length;
                            // 技能数量最多显示4个
                            int visibleCount = skillCount > 4 ? 4 : skillCount;
                            
                            // 绘制技能图标面板
                            ImageLoader.drawPanelBox(g, this.panelX, this.panelY - 20, this.panelWidth + 1, this.panelHeight + 1 + 20 + 24, 15527137, 15527137, 15527137, 0);
                            // Same header and bouncing member arrows as the equipment page.
                            ImageLoader.drawImageRegion(g, this.iconImages[1], 120, this.panelY - 10, 0, 15 * this.gameRef.game.partyMembers[this.charIndex], 53, 15, 17);
                            if (this.gameRef.game.partyMembers.length > 1) {
                                ++this.arrowPhase;
                                if (this.arrowPhase > 10) {
                                    this.arrowPhase = 0;
                                }
                                ImageLoader.drawImageRegion(g, this.tileImages[9], 92 - this.arrowPhase, this.panelY - 5, 0, 0, this.tileImages[9].getWidth() / 2, this.tileImages[9].getHeight(), 24);
                                ImageLoader.drawImageRegion(g, this.tileImages[9], 148 + this.arrowPhase, this.panelY - 5, this.tileImages[9].getWidth() / 2, 0, this.tileImages[9].getWidth() / 2, this.tileImages[9].getHeight(), 20);
                            }
                            int skillY;
                            for (skillY = 0; skillY < 4; ++skillY) {
                                // Four empty icon and name frames are drawn first, so rows without
                                // a skill still show their boxes.
                                ImageLoader.drawPanelBox(g, this.slotX + 25, this.slotY + skillY * this.slotSpacing, 16 + 4, 24 + 2, 3756386, 3756386, 11450269, 3756386);
                                ImageLoader.drawPanelBox(g, this.slotX + 25 + 16 + 4 + 2, this.slotY + skillY * this.slotSpacing, 120 + 4, 24 + 2, 3756386, 3756386, 11450269, 3756386);
                            }
                            for (skillY = 0; skillY < visibleCount; ++skillY) {
                                // 被动技能图标为10，否则按kind区分
                                if (this.gameRef.game.skillList[this.gameRef.game.partyMembers[this.charIndex]][skillY + this.scrollOffset].passive == 1) {
                                    this.drawSlot(g, this.slotX + 25, this.slotY + skillY * this.slotSpacing, skillY, this.gameRef.game.skillList[this.gameRef.game.partyMembers[this.charIndex]][skillY + this.scrollOffset].name, this.slotIcons, 10, null);
                                } else if (this.gameRef.game.skillList[this.gameRef.game.partyMembers[this.charIndex]][skillY + this.scrollOffset].targetMode == 5) {
                                    this.drawSlot(g, this.slotX + 25, this.slotY + skillY * this.slotSpacing, skillY, this.gameRef.game.skillList[this.gameRef.game.partyMembers[this.charIndex]][skillY + this.scrollOffset].name, this.slotIcons, this.gameRef.game.skillList[this.gameRef.game.partyMembers[this.charIndex]][skillY + this.scrollOffset].targetMode + 6, null);
                                } else {
                                    this.drawSlot(g, this.slotX + 25, this.slotY + skillY * this.slotSpacing, skillY, this.gameRef.game.skillList[this.gameRef.game.partyMembers[this.charIndex]][skillY + this.scrollOffset].name, this.slotIcons, this.gameRef.game.skillList[this.gameRef.game.partyMembers[this.charIndex]][skillY + this.scrollOffset].targetMode + 7, null);
                                }
                            }
                            // skillY is reused here as the y of the description text.
                            skillY = this.descriptionY + 24;
                            g.setColor(11906737);
                            g.fillRect(this.panelX + 1, this.panelY + 123 + 24, this.panelWidth - 1, 25);
                            // 显示描述文字
                            if (this.scrollLines != null) {
                                // The description band is clipped and scrolled as on the equipment
                                // page, but here it does not depend on innerMode.
                                g.setClip(this.panelX, skillY, this.panelWidth, 20);
                                g.setColor(0);
                                g.drawString(this.scrollLines[this.scrollLineIndex], 120, skillY + this.scrollOffsetY, 17);
                                if (this.scrollLineIndex < this.scrollLines.length - 1) {
                                    g.drawString(this.scrollLines[this.scrollLineIndex + 1], 120, skillY + 20 + this.scrollOffsetY, 17);
                                } else if (this.scrollLineIndex == this.scrollLines.length - 1) {
                                    g.drawString(this.scrollLines[0], 120, skillY + 20 + this.scrollOffsetY, 17);
                                }
                                ++this.animTimer;
                                if (this.animTimer > 20) {
                                    --this.scrollOffsetY;
                                    if (this.scrollOffsetY < -20) {
                                        ++this.scrollLineIndex;
                                        this.animTimer = 0;
                                        this.scrollOffsetY = 0;
                                        if (this.scrollLineIndex > this.scrollLines.length - 1) {
                                            this.scrollLineIndex = 0;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Errors on the skill page are printed, and the frame goes on.
                            System.out.println((new StringBuffer("查看技能出错")).append(e).toString());
                        }
                        break;
                }
                // Drawing for the character tab ends here; the other tabs each delegate to their
                // own method.
                return;
            case 1:
                this.drawEquipList(g);
                return;
            case 2:
                this.drawItemList(g);
                return;
            case 3:
                this.drawTeamList(g);
        }
    }
    // 带符号格式化
    private static String formatSigned(int value) {
        String text;
        // Zero and positive values get a "+": 0 reads "+0" and 7 reads "+7". A negative value
        // keeps its own minus, so -5 reads "-5".
        if (value >= 0) {
        	text = (new StringBuffer("+")).append(value).toString();

        } else {
        	text = (new StringBuffer()).append(value).toString();

        }

        return text;
    }
    // 属性
    private void drawStatsPanel(Graphics g, boolean isCurrent, String attackText, String hpText, String magicText, String defenseText, String critText, String dodgeText) {
        // Row height is the pixel width of one CJK glyph in the canvas font, plus 3. Example: a
        // 12-pixel glyph gives rowHeight 15 and total height 140, so the box starts at y 90 and
        // startY is 95.
        int rowHeight = GameCanvas.font.stringWidth("笑") + 3;
        int totalHeight = rowHeight * 7 + 35;
        int startY = 160 - totalHeight / 2 + 5;
        ImageLoader.resetClip(g);
        this.drawBox(g, 60, 160 - totalHeight / 2, 120, totalHeight, 15527137);
        ImageLoader.drawImageRegion(g, this.iconImages[1], 120, startY, 0, 15 * this.gameRef.game.partyMembers[this.charIndex], 53, 15, 17);
        // isCurrent is true only for the stats panel of subState 2, where left and right switch
        // members, so only that panel shows the side arrows. The delta preview passes false.
        if (isCurrent) {
            ++this.arrowPhase;
            if (this.arrowPhase > 10) {
                this.arrowPhase = 0;
            }
            ImageLoader.drawImageRegion(g, this.tileImages[9], 92 - this.arrowPhase, startY + 5, 0, 0, this.tileImages[9].getWidth() / 2, this.tileImages[9].getHeight(), 24);
            ImageLoader.drawImageRegion(g, this.tileImages[9], 148 + this.arrowPhase, startY + 5, this.tileImages[9].getWidth() / 2, 0, this.tileImages[9].getWidth() / 2, this.tileImages[9].getHeight(), 20);
        }
        // Labels sit at startY + 21 + row * rowHeight, at x 70. Each value is drawn at x 170 with
        // anchor 24, 6 pixels lower than its label.
        ImageLoader.drawOutlinedText(g, "攻击", 70, startY + 18 + 3 + 0 * rowHeight, 7546642, 16777215, 20);
        ImageLoader.drawNumberText(g, attackText, this.iconImages[9], 170, startY + 18 + 9 + 0 * rowHeight, 24);
        ImageLoader.drawOutlinedText(g, "生命", 70, startY + 18 + 3 + 1 * rowHeight, 7546642, 16777215, 20);
        ImageLoader.drawNumberText(g, hpText, this.iconImages[9], 170, startY + 18 + 9 + 1 * rowHeight, 24);
        ImageLoader.drawOutlinedText(g, "真气", 70, startY + 18 + 3 + 2 * rowHeight, 7546642, 16777215, 20);
        ImageLoader.drawNumberText(g, magicText, this.iconImages[9], 170, startY + 18 + 9 + 2 * rowHeight, 24);
        ImageLoader.drawOutlinedText(g, "防御", 70, startY + 18 + 3 + 3 * rowHeight, 7546642, 16777215, 20);
        ImageLoader.drawNumberText(g, defenseText, this.iconImages[9], 170, startY + 18 + 9 + 3 * rowHeight, 24);
        ImageLoader.drawOutlinedText(g, "暴击", 70, startY + 18 + 3 + 4 * rowHeight, 7546642, 16777215, 20);
        ImageLoader.drawNumberText(g, critText, this.iconImages[9], 170, startY + 18 + 9 + 4 * rowHeight, 24);
        ImageLoader.drawOutlinedText(g, "闪避", 70, startY + 18 + 3 + 5 * rowHeight, 7546642, 16777215, 20);
        ImageLoader.drawNumberText(g, dodgeText, this.iconImages[9], 170, startY + 18 + 9 + 5 * rowHeight, 24);
    }

    // 装备界面
    private void drawEquipList(Graphics g) {
        // Each row has three frames: an icon frame 20 wide, a name frame 124 wide and a count
        // frame 38 wide. They are drawn before the entries, so empty rows keep their boxes.
        for (int i = 0; i < 4; ++i) {
            ImageLoader.drawPanelBox(g, this.slotX, this.slotY + i * this.slotSpacing, 16 + 4, 24 + 2, 3756386, 3756386, 11450269, 3756386);
            ImageLoader.drawPanelBox(g, this.slotX + 16 + 4 + 2, this.slotY + i * this.slotSpacing, 120 + 4, 24 + 2, 3756386, 3756386, 11450269, 3756386);
            ImageLoader.drawPanelBox(g, this.slotX + 16 + 4 + 2 + 120 + 4 + 2, this.slotY + i * this.slotSpacing, 38, 24 + 2, 3756386, 3756386, 11450269, 3756386);
        }
        // Same description strip position as the character pages, with text from y 232.
        int textY = this.descriptionY + 24;
        g.setColor(11906737);
        g.fillRect(this.panelX + 1, this.panelY + 123 + 24, this.panelWidth - 1, 25);
        
        // With no equipment, the page shows only the frames and any popup.
        if (this.gameRef.game.inventory.equipItems != null) {
        	int i;
            // With more than four entries, four are drawn starting at scrollOffset; otherwise
            // every entry is drawn.
            if (this.gameRef.game.inventory.equipItems.length > 4) {
                for (i = 0; i < 4; ++i) {
                    if (this.gameRef.game.inventory.equipItems[this.scrollOffset + i].enhanceLevel > 0) {
                        // The icon frame is kind + roleClass and the count column shows the stack
                        // count. A positive enhanceLevel adds the "真-" prefix.
                        this.drawSlot(g, this.slotX, this.slotY + i * this.slotSpacing, i, (new StringBuffer("真-")).append(this.gameRef.game.inventory.equipItems[this.scrollOffset + i].name).toString(), this.slotIcons, this.gameRef.game.inventory.equipItems[this.scrollOffset + i].kind + this.gameRef.game.inventory.equipItems[this.scrollOffset + i].roleClass, (new StringBuffer()).append(this.gameRef.game.inventory.equipItems[this.scrollOffset + i].count).toString());
                    } else {
                        this.drawSlot(g, this.slotX, this.slotY + i * this.slotSpacing, i, this.gameRef.game.inventory.equipItems[this.scrollOffset + i].name, this.slotIcons, this.gameRef.game.inventory.equipItems[this.scrollOffset + i].kind + this.gameRef.game.inventory.equipItems[this.scrollOffset + i].roleClass, (new StringBuffer()).append(this.gameRef.game.inventory.equipItems[this.scrollOffset + i].count).toString());
                    }
                }
            } else {
                for (i = 0; i < this.gameRef.game.inventory.equipItems.length; ++i) {
                    if (this.gameRef.game.inventory.equipItems[this.scrollOffset + i].enhanceLevel > 0) {
                        this.drawSlot(g, this.slotX, this.slotY + i * this.slotSpacing, i, (new StringBuffer("真-")).append(this.gameRef.game.inventory.equipItems[this.scrollOffset + i].name).toString(), this.slotIcons, this.gameRef.game.inventory.equipItems[this.scrollOffset + i].kind + this.gameRef.game.inventory.equipItems[this.scrollOffset + i].roleClass, (new StringBuffer()).append(this.gameRef.game.inventory.equipItems[this.scrollOffset + i].count).toString());
                    } else {
                        this.drawSlot(g, this.slotX, this.slotY + i * this.slotSpacing, i, this.gameRef.game.inventory.equipItems[this.scrollOffset + i].name, this.slotIcons, this.gameRef.game.inventory.equipItems[this.scrollOffset + i].kind + this.gameRef.game.inventory.equipItems[this.scrollOffset + i].roleClass, (new StringBuffer()).append(this.gameRef.game.inventory.equipItems[this.scrollOffset + i].count).toString());
                    }
                }
            }
            // The up arrow appears when entries lie above the window. The down arrow is always
            // drawn below the fourth row, at y 220.
            if (this.scrollOffset > 0) {
                ImageLoader.drawImageRegion(g, this.tileImages[5], 120, this.panelY + 5, 0, 0, this.tileImages[5].getWidth(), this.tileImages[5].getHeight() >> 1, 17);
            }
            ImageLoader.drawImageRegion(g, this.tileImages[5], 120, this.slotY + 4 * this.slotSpacing, 0, this.tileImages[5].getHeight() >> 1, this.tileImages[5].getWidth(), this.tileImages[5].getHeight() >> 1, 17);
            // The description is drawn here without a null check, so scrollLines must have been
            // wrapped when the tab was entered or the cursor moved.
            g.setClip(this.panelX, textY, this.panelWidth, 20);
            g.setColor(0);
            g.drawString(this.scrollLines[this.scrollLineIndex], 120, textY + this.scrollOffsetY, 17);
            if (this.scrollLineIndex < this.scrollLines.length - 1) {
                g.drawString(this.scrollLines[this.scrollLineIndex + 1], 120, textY + 20 + this.scrollOffsetY, 17);
            } else if (this.scrollLineIndex == this.scrollLines.length - 1) {
                g.drawString(this.scrollLines[0], 120, textY + 20 + this.scrollOffsetY, 17);
            }
        }
        // The text only scrolls while the list itself takes input (subMode 0); opening a popup
        // freezes it.
        if (this.subMode == 0 && this.gameRef.game.inventory.equipItems != null) {
            ++this.animTimer;
            if (this.animTimer > 20) {
                --this.scrollOffsetY;
                if (this.scrollOffsetY < -20) {
                    ++this.scrollLineIndex;
                    this.animTimer = 0;
                    this.scrollOffsetY = 0;
                    if (this.scrollLineIndex > this.scrollLines.length - 1) {
                        this.scrollLineIndex = 0;
                    }
                }
            }
        }
        ImageLoader.resetClip(g);
        // The action menu stays drawn under the picker and the result popup, which are drawn after
        // it.
        if (this.subMode == 1 || this.subMode == 2 || this.subMode == 4) {
            drawChoiceMenu(g, actionNames.length, this.menuIndex, actionNames);
        }
        // Sell quantity panel.
        if (this.subMode == 3) {
            drawQuantityPanel(g);
        }
        if (this.subMode == 2 || this.subMode == 4) {
            drawCharSelect(g);
        }
        // The result message checks the class first, then the level. animTimer is 0 on confirm, so
        // the width grows 10 pixels a frame from 50: animTimer goes 10, 20, ... 130, 140, and then
        // the cap sets it to 136. The box settles at 176 wide, centred on x 120.
        if (this.subMode == 4) {
            if (!this.typeMatched) {
                if (this.animTimer >= 136) {
                    this.animTimer = 136;
                } else {
                    this.animTimer += 10;
                }
                int boxWidth = this.animTimer + 40;
                ImageLoader.resetClip(g);
                this.drawBox(g, 120 - boxWidth / 2, 145, boxWidth, 30, 15527137);
                g.setColor(0);
                g.drawString("不能使用", 120, 150, 17);
            } else if (!this.levelMet) {
                if (this.animTimer >= 136) {
                    this.animTimer = 136;
                } else {
                    this.animTimer += 10;
                }
                int boxWidth = this.animTimer + 40;
                ImageLoader.resetClip(g);
                this.drawBox(g, 120 - boxWidth / 2, 145, boxWidth, 30, 15527137);
                g.setColor(0);
                g.drawString("使用级别不够", 120, 150, 17);
            } else if (this.typeMatched && this.levelMet) {
                if (this.animTimer >= 136) {
                    this.animTimer = 136;
                } else {
                    this.animTimer += 10;
                }
                int boxWidth = this.animTimer + 40;
                ImageLoader.resetClip(g);
                this.drawBox(g, 120 - boxWidth / 2, 145, boxWidth, 30, 15527137);
                g.setColor(0);
                g.drawString("装备成功", 120, 150, 17);
            }
        }
    }

    // 使用界面
    private void drawItemList(Graphics g) {
        // Same three-column row frames as the equipment list.
        for (int i = 0; i < 4; ++i) {
            ImageLoader.drawPanelBox(g, this.slotX, this.slotY + i * this.slotSpacing, 16 + 4, 24 + 2, 3756386, 3756386, 11450269, 3756386);
            ImageLoader.drawPanelBox(g, this.slotX + 16 + 4 + 2, this.slotY + i * this.slotSpacing, 120 + 4, 24 + 2, 3756386, 3756386, 11450269, 3756386);
            ImageLoader.drawPanelBox(g, this.slotX + 16 + 4 + 2 + 120 + 4 + 2, this.slotY + i * this.slotSpacing, 38, 24 + 2, 3756386, 3756386, 11450269, 3756386);
        }
        int textY = this.descriptionY + 24;
        g.setColor(11906737);
        g.fillRect(this.panelX + 1, this.panelY + 123 + 24, this.panelWidth - 1, 25);

        
        // With no items, only the frames and the empty strip are drawn, and no popup.
        if (this.gameRef.game.inventory.items == null) {
            return;
        }
        if (this.gameRef.game.inventory.items.length > 4) {
            for (int i = 0; i < 4; ++i) {
                // All consumables share icon frame 6, and the count column shows the stack size.
                this.drawSlot(g, this.slotX, this.slotY + i * this.slotSpacing, i, this.gameRef.game.inventory.items[this.scrollOffset + i].name, this.slotIcons, 6, (new StringBuffer()).append(this.gameRef.game.inventory.items[this.scrollOffset + i].count).toString());
            }
        } else {
            for (int i = 0; i < this.gameRef.game.inventory.items.length; ++i) {
                this.drawSlot(g, this.slotX, this.slotY + i * this.slotSpacing, i, this.gameRef.game.inventory.items[this.scrollOffset + i].name, this.slotIcons, 6, (new StringBuffer()).append(this.gameRef.game.inventory.items[this.scrollOffset + i].count).toString());
            }
        }
        if (this.scrollOffset > 0) {
            ImageLoader.drawImageRegion(g, this.tileImages[5], 120, this.panelY + 5, 0, 0, this.tileImages[5].getWidth(), this.tileImages[5].getHeight() >> 1, 17);
        }
        ImageLoader.drawImageRegion(g, this.tileImages[5], 120, this.slotY + 4 * this.slotSpacing, 0, this.tileImages[5].getHeight() >> 1, this.tileImages[5].getWidth(), this.tileImages[5].getHeight() >> 1, 17);
        g.setClip(this.panelX, textY, this.panelWidth, 20);
        g.setColor(0);
        // A null description is skipped here rather than drawn.
        if (this.scrollLines != null) {
            g.drawString(this.scrollLines[this.scrollLineIndex], 120, textY + this.scrollOffsetY, 17);
            if (this.scrollLineIndex < this.scrollLines.length - 1) {
                g.drawString(this.scrollLines[this.scrollLineIndex + 1], 120, textY + 20 + this.scrollOffsetY, 17);
            } else if (this.scrollLineIndex == this.scrollLines.length - 1) {
                g.drawString(this.scrollLines[0], 120, textY + 20 + this.scrollOffsetY, 17);
            }

        }
        // Scrolling pauses while any popup is open.
        if (this.subMode == 0) {
            ++this.animTimer;
            if (this.animTimer > 20) {
                --this.scrollOffsetY;
                if (this.scrollOffsetY < -20) {
                    ++this.scrollLineIndex;
                    this.animTimer = 0;
                    this.scrollOffsetY = 0;
                    if (this.scrollLineIndex > this.scrollLines.length - 1) {
                        this.scrollLineIndex = 0;
                    }
                }
            }
        }
        // The full-screen clip is restored before the popups.
        g.setClip(0, 0, 240, 320);
        // Overlay order: menu, then picker, then quantity panel, then the use popup on top.
        if (this.subMode == 1 || this.subMode == 2 || this.subMode == 4) {
            drawChoiceMenu(g, actionNames.length, this.menuIndex, actionNames);
        }
        if (this.subMode == 2 || this.subMode == 4) {
            drawCharSelect(g);
        }
        if (this.subMode == 3) {
            drawQuantityPanel(g);
        }
        // subMode 4 draws either a refusal message or the target's HP, MP and rage bars. The item
        // is read from items[selectedRow + scrollOffset].
        if (this.subMode == 4) {
            // 不能使用的物品
            if (this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].kind == 2 || this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].kind == 3) {
                // Kinds 2, 3 and 10 are the kinds that update sends straight to usePhase 1, so the
                // refusal message stays up until confirm.
                if (this.animTimer >= 136) {
                    this.animTimer = 136;
                } else {
                    this.animTimer += 10;
                }
                int boxWidth = this.animTimer + 40;
                ImageLoader.resetClip(g);
                this.drawBox(g, 120 - boxWidth / 2, 145, boxWidth, 30, 15527137);
                g.setColor(0);
                g.drawString("不能使用", 120, 150, 17);
            } else if (this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].kind == 10) {
                if (this.animTimer >= 136) {
                    this.animTimer = 136;
                } else {
                    this.animTimer += 10;
                }
                int boxWidth = this.animTimer + 40;
                ImageLoader.resetClip(g);
                this.drawBox(g, 120 - boxWidth / 2, 145, boxWidth, 30, 15527137);
                g.setColor(0);
                g.drawString("不能使用", 120, 150, 17);
            } else if (this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].targetAll == 0) {
                // Single-target items show the picked member; whole-party items show every member.
                this.drawCharBars(g, 1, this.choiceIndex);
            } else {
                this.drawCharBars(g, this.gameRef.game.partyMembers.length, 0);
            }
        }
    }
    
    // 队伍界面
    private void drawTeamList(Graphics g) {
        // One row per party member. The value column reads "战斗" when the member's role id is in
        // slotRoles and "待命" otherwise. The highlighted row is focusIndex.
        for (int i = 0; i < this.gameRef.game.partyMembers.length; ++i) {
            if (this.findTeamIndex(this.gameRef.game.partyMembers[i]) != -1) {
                this.drawSlot(g, this.slotX, this.slotY + i * this.slotSpacing, i, this.gameRef.game.roleNames[this.gameRef.game.partyMembers[this.scrollOffset + i]], this.slotIcons, this.gameRef.game.getRoleClass(this.gameRef.game.partyMembers[this.scrollOffset + i]), "战斗");
            } else {
                this.drawSlot(g, this.slotX, this.slotY + i * this.slotSpacing, i, this.gameRef.game.roleNames[this.gameRef.game.partyMembers[this.scrollOffset + i]], this.slotIcons, this.gameRef.game.getRoleClass(this.gameRef.game.partyMembers[this.scrollOffset + i]), "待命");
            }
        }
        // From 0, animTimer grows by 30 a frame: 30, 60, 90, 120, 150, then 136 on the next frame.
        // The box therefore settles at 176 wide.
        if (this.teamState == 1) {
            if (this.animTimer >= 136) {
                this.animTimer = 136;
            } else {
                this.animTimer += 30;
            }
            int boxWidth = this.animTimer + 40;
            ImageLoader.resetClip(g);
            this.drawBox(g, 120 - boxWidth / 2, 145, boxWidth, 30, 15527137);
            g.setColor(0);
            g.drawString("队伍不能超过三人", 120, 150, 17);
        } else if (this.teamState == 2) {
            if (this.animTimer >= 136) {
                this.animTimer = 136;
            } else {
                this.animTimer += 10;
            }
            ImageLoader.resetClip(g);
            // These two messages use a fixed 176-wide box, so animTimer's growth does not change
            // their size.
            this.drawBox(g, 32, 145, 176, 30, 15527137);
            g.setColor(0);
            g.drawString("主角不能离队", 120, 150, 17);
        } else if (this.teamState == 10) {
            if (this.animTimer >= 136) {
                this.animTimer = 136;
            } else {
                this.animTimer += 10;
            }
            ImageLoader.resetClip(g);
            this.drawBox(g, 32, 145, 176, 30, 15527137);
            g.setColor(0);
            g.drawString("无法出战", 120, 150, 17);
        }
    }

    /**
     * Draws a box holding a portrait row and three 51-pixel bars (HP, MP and rage) for each
     * member. With count 1 it shows only partyMembers[index]; otherwise it shows the first count
     * members and does not read index.
     */
    private void drawCharBars(Graphics g, int count, int index) {
        // Each row is a quarter of iconImages[1]'s height, plus 3 pixels of spacing.
        int rowHeight = this.iconImages[1].getHeight() / 4 + 3;
        // The box height is the rows plus 20, centred on y 160. Content starts 10 pixels below the
        // box top.
        int panelHeight = rowHeight * count + 20;
        int startY = 160 - panelHeight / 2 + 10;
        this.drawBox(g, 45, 160 - panelHeight / 2, 150, panelHeight, 15527137);
        // 单人
        if (count == 1) {
            // The portrait row for role r starts at height * r / 4 in iconImages[1].
            ImageLoader.drawImageRegion(g, this.iconImages[1], 60, startY, 0, this.iconImages[1].getHeight() * this.gameRef.game.partyMembers[index] / 4, this.iconImages[1].getWidth(), this.iconImages[1].getHeight() / 4, 20);
            g.setColor(0);
            g.drawRect(60 + this.iconImages[1].getWidth() + 10, startY, 52, 4);
            g.drawRect(60 + this.iconImages[1].getWidth() + 10, startY + 7, 52, 4);
            g.drawRect(60 + this.iconImages[1].getWidth() + 10, startY + 14, 52, 4);
            g.setColor(16711680);
            // Each bar fills 51 * current / max pixels. Example: 30 of 90 HP fills 17 pixels. Rage
            // is scaled on 100, so rage 50 fills 25.
            g.fillRect(61 + this.iconImages[1].getWidth() + 10, startY + 1, 51 * this.gameRef.game.getHp(this.gameRef.game.partyMembers[index]) / this.gameRef.game.computeMaxHp(this.gameRef.game.partyMembers[index]), 3);
            g.setColor(255);
            g.fillRect(61 + this.iconImages[1].getWidth() + 10, startY + 1 + 7, 51 * this.gameRef.game.getMp(this.gameRef.game.partyMembers[index]) / this.gameRef.game.computeMaxMp(this.gameRef.game.partyMembers[index]), 3);
            g.setColor(65280);
            g.fillRect(61 + this.iconImages[1].getWidth() + 10, startY + 1 + 14, 51 * this.gameRef.game.getRage(this.gameRef.game.partyMembers[index]) / 100, 3);
        } else {
            for (int i = 0; i < count; ++i) {
                ImageLoader.drawImageRegion(g, this.iconImages[1], 60, startY + rowHeight * i, 0, this.iconImages[1].getHeight() * this.gameRef.game.partyMembers[i] / 4, this.iconImages[1].getWidth(), this.iconImages[1].getHeight() / 4, 20);
                g.setColor(0);
                g.drawRect(60 + this.iconImages[1].getWidth() + 10, startY + rowHeight * i, 52, 4);
                g.drawRect(60 + this.iconImages[1].getWidth() + 10, startY + 7 + rowHeight * i, 52, 4);
                g.drawRect(60 + this.iconImages[1].getWidth() + 10, startY + 14 + rowHeight * i, 52, 4);
                g.setColor(16711680);
                g.fillRect(61 + this.iconImages[1].getWidth() + 10, startY + 1 + rowHeight * i, 51 * this.gameRef.game.getHp(this.gameRef.game.partyMembers[i]) / this.gameRef.game.computeMaxHp(this.gameRef.game.partyMembers[i]), 3);
                g.setColor(255);
                g.fillRect(61 + this.iconImages[1].getWidth() + 10, startY + 1 + 7 + rowHeight * i, 51 * this.gameRef.game.getMp(this.gameRef.game.partyMembers[i]) / this.gameRef.game.computeMaxMp(this.gameRef.game.partyMembers[i]), 3);
                g.setColor(65280);
                g.fillRect(61 + this.iconImages[1].getWidth() + 10, startY + 1 + 14 + rowHeight * i, 51 * this.gameRef.game.getRage(this.gameRef.game.partyMembers[i]) / 100, 3);
            }
        }
    }

    /**
     * Character picker: a two-row window over the party with one row highlighted according to
     * choiceState. The update handlers move choiceIndex and choiceState together.
     */
    private void drawCharSelect(Graphics g) {
        this.drawBox(g, 20, 105, 200, 110, 15527137);
        g.setColor(0);
        g.drawString("选择人物", 120, 110, 17);
        // With choiceState 0, choiceIndex is the highlighted upper row, and the next member shows
        // below when the party has more than one.
        if (this.choiceState == 0) {
            ImageLoader.drawPanelBox(g, 54, 133, 133, 25, 13480053, 13480053, 12342546, 9126164);
            String selectedName = this.gameRef.game.roleNames[this.gameRef.game.partyMembers[this.choiceIndex]];
            ImageLoader.drawOutlinedText(g, selectedName, 120, 138, 7546642, 16777215, 17);
            if (this.gameRef.game.partyMembers.length > 1) {
                g.setColor(0);
                String nextName = this.gameRef.game.roleNames[this.gameRef.game.partyMembers[this.choiceIndex + 1]];
                g.drawString(nextName, 120, 165, 17);
            }
        } else if (this.choiceState == 1) {
            // With choiceState 1, the previous member sits above and the highlighted choiceIndex
            // sits below.
            ImageLoader.drawPanelBox(g, 54, 160, 133, 25, 13480053, 13480053, 12342546, 9126164);
            g.setColor(0);
            String previousName = this.gameRef.game.roleNames[this.gameRef.game.partyMembers[this.choiceIndex - 1]];
            g.drawString(previousName, 120, 138, 17);
            String name = this.gameRef.game.roleNames[this.gameRef.game.partyMembers[this.choiceIndex]];
            ImageLoader.drawOutlinedText(g, name, 120, 165, 7546642, 16777215, 17);
        }
    }

    /**
     * Sell panel: the name, quantity/owned with arrows, the unit price, and a total of price *
     * quantity. The sale handlers add only half of that total, rounded down: price 30 and quantity
     * 3 show 90 and add 45.
     */
    private void drawQuantityPanel(Graphics g) {
        ImageLoader.resetClip(g);
        this.drawBox(g, 60, 93, 120, 125, 15527137);
        // mainTab picks the source list: items for tab 2, equipItems for tab 1. Any other tab gets
        // only the empty box.
        if (this.mainTab == 2) {
            ImageLoader.drawPanelBox(g, 70, 110, 100, 27, 3756386, 3756386, 11450269, 3756386);
            ImageLoader.drawOutlinedText(g, this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].name, 120, 113, 7546642, 16777215, 17);
            ImageLoader.drawPanelBox(g, 70, 137, 100, 27, 3756386, 3756386, 11450269, 3756386);
            ImageLoader.drawOutlinedText(g, (new StringBuffer()).append(this.quantity).append("/").append(this.getItemCount(this.selectedRow + this.scrollOffset)).toString(), 117, 140, 7546642, 16777215, 24);
            // The left arrow appears once quantity is above 1; the right arrow is always drawn.
            if (this.quantity > 1) {
                ImageLoader.drawImageRegion(g, this.tileImages[5], 77, 143, 0, 0, this.tileImages[5].getWidth(), this.tileImages[5].getHeight() >> 1, 20);
            }
            ImageLoader.drawImageRegion(g, this.tileImages[5], 120, 143, 0, this.tileImages[5].getHeight() >> 1, this.tileImages[5].getWidth(), this.tileImages[5].getHeight() >> 1, 20);
            ImageLoader.drawPanelBox(g, 130, 140, 35, 20, 15527137, 3756386, 11450269, 3756386);
            ImageLoader.drawOutlinedText(g, (new StringBuffer()).append(this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].price).toString(), 160, 142, 7546642, 16777215, 24);
            ImageLoader.drawPanelBox(g, 70, 164, 100, 27, 3756386, 3756386, 11450269, 3756386);
            ImageLoader.drawOutlinedText(g, "总价：", 77, 167, 7546642, 16777215, 20);
            ImageLoader.drawOutlinedText(g, (new StringBuffer()).append(this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].price * this.quantity).toString(), 165, 167, 7546642, 16777215, 24);
        } else if (this.mainTab == 1) {
            ImageLoader.drawPanelBox(g, 70, 110, 100, 27, 3756386, 3756386, 11450269, 3756386);
            if (this.gameRef.game.inventory.equipItems[this.selectedRow + this.scrollOffset].enhanceLevel > 0) {
                ImageLoader.drawOutlinedText(g, (new StringBuffer("真-")).append(this.gameRef.game.inventory.equipItems[this.selectedRow + this.scrollOffset].name).toString(), 120, 113, 7546642, 16777215, 17);
            } else {
                ImageLoader.drawOutlinedText(g, this.gameRef.game.inventory.equipItems[this.selectedRow + this.scrollOffset].name, 120, 113, 7546642, 16777215, 17);
            }
            ImageLoader.drawPanelBox(g, 70, 137, 100, 27, 3756386, 3756386, 11450269, 3756386);
            ImageLoader.drawOutlinedText(g, (new StringBuffer()).append(this.quantity).append("/").append(this.getEquipCount(this.selectedRow + this.scrollOffset)).toString(), 117, 140, 7546642, 16777215, 24);
            if (this.quantity > 1) {
                ImageLoader.drawImageRegion(g, this.tileImages[5], 77, 143, 0, 0, this.tileImages[5].getWidth(), this.tileImages[5].getHeight() >> 1, 20);
            }
            ImageLoader.drawImageRegion(g, this.tileImages[5], 120, 143, 0, this.tileImages[5].getHeight() >> 1, this.tileImages[5].getWidth(), this.tileImages[5].getHeight() >> 1, 20);
            ImageLoader.drawPanelBox(g, 130, 140, 35, 20, 15527137, 3756386, 11450269, 3756386);
            ImageLoader.drawOutlinedText(g, (new StringBuffer()).append(this.gameRef.game.inventory.equipItems[this.selectedRow + this.scrollOffset].price).toString(), 160, 142, 7546642, 16777215, 24);
            ImageLoader.drawPanelBox(g, 70, 164, 100, 27, 3756386, 3756386, 11450269, 3756386);
            ImageLoader.drawOutlinedText(g, "总价：", 77, 167, 7546642, 16777215, 20);
            ImageLoader.drawOutlinedText(g, (new StringBuffer()).append(this.gameRef.game.inventory.equipItems[this.selectedRow + this.scrollOffset].price * this.quantity).toString(), 165, 167, 7546642, 16777215, 24);
        }
    }

    /**
     * Returns the count of the first equipment entry with the same itemId and enhanceLevel as the
     * item at index. When that entry is the item itself, this is its own count.
     */
    private int getEquipCount(int index) {
        int itemId = this.gameRef.game.inventory.equipItems[index].itemId;
        int enhanceLevel = this.gameRef.game.inventory.equipItems[index].enhanceLevel;
        if (this.gameRef.game.inventory.equipItems != null) {
            // The scan starts at 0, so when two stacks share itemId and enhanceLevel, the earlier
            // stack's count is returned even for a later index.
            for (int i = 0; i < this.gameRef.game.inventory.equipItems.length; ++i) {
                if (this.gameRef.game.inventory.equipItems[i].itemId == itemId && this.gameRef.game.inventory.equipItems[i].enhanceLevel == enhanceLevel) {
                    return this.gameRef.game.inventory.equipItems[i].count;
                }
            }
        }
        return 0;
    }

    /**
     * Same lookup for consumables, matched by id and returning that stack's count.
     */
    private int getItemCount(int index) {
        int itemId = this.gameRef.game.inventory.items[index].id;
        if (this.gameRef.game.inventory.items != null) {
            // Matching is on id alone, so the first stack with that id decides the count.
            for (int i = 0; i < this.gameRef.game.inventory.items.length; ++i) {
                if (this.gameRef.game.inventory.items[i].id == itemId) {
                    return this.gameRef.game.inventory.items[i].count;
                }
            }
        }
        return 0;
    }
    
    /**
     * Draws one list row as icon, name and optional value boxes. The focused row gets the
     * highlight colors. The icon is one 15-pixel frame of the iconStrip image, picked by
     * iconFrame.
     */
    private void drawSlot(Graphics g, int x, int y, int index, String name, Image iconStrip, int iconFrame, String valueStr) {
        if (this.focusIndex != index) {
            ImageLoader.resetClip(g);
            // Unfocused row: the icon frame is drawn clipped to 15 by 22, inside a 19 by 26 box.
            ImageLoader.drawPanelBox(g, x, y, 15 + 4, 24 + 2, 3756386, 3756386, 11450269, 3756386);
            g.setClip(x + 2, y + 2, 15, 22);
            // The strip is shifted left by iconFrame*15 and clipped to 15x22, so only one frame
            // shows. For example iconFrame 4 moves it 60 pixels left.
            g.drawImage(iconStrip, x + 2 - iconFrame * 15, y + 4, 0);
            ImageLoader.resetClip(g);
            // The name box is 124 wide starting at x + 21; the name is centred at x + 83, its
            // middle.
            ImageLoader.drawPanelBox(g, x + 15 + 4 + 2, y, 120 + 4, 24 + 2, 3756386, 3756386, 11450269, 3756386);
            g.setColor(16173168);
            g.drawString(name, x + 15 + 4 + 2 + 62, y + 2, 17);

            // The value column is 38 wide starting at x + 147, and the value is centred at x +
            // 166. A null valueStr leaves the column out.
            if (valueStr != null) {
                ImageLoader.resetClip(g);
                ImageLoader.drawPanelBox(g, x + 15 + 4 + 2 + 120 + 4 + 2, y, 38, 24 + 2, 3756386, 3756386, 11450269, 3756386);
                g.setColor(16777215);
                g.drawString(valueStr, x + 15 + 4 + 2 + 120 + 4 + 2 + 19, y + 2, 17);
                g.setClip(0, 0, 240, 320);
            }
        } else {
            // Focused row: same layout, drawn with the highlight panel and text colours.
            ImageLoader.resetClip(g);
            ImageLoader.drawPanelBox(g, x, y, 15 + 4, 24 + 2, 12484957, 12484957, 3756386, 11450269);
            g.setClip(x + 2, y + 2, 15, 22);
            g.drawImage(iconStrip, x + 2 - iconFrame * 15, y + 4, 0);
            ImageLoader.resetClip(g);
            ImageLoader.drawPanelBox(g, x + 15 + 4 + 2, y, 120 + 4, 24 + 2, 12484957, 12484957, 3756386, 11450269);
            g.setColor(16772265);
            g.drawString(name, x + 15 + 4 + 2 + 62, y + 2, 17);
            if (valueStr != null) {
                ImageLoader.resetClip(g);
                ImageLoader.drawPanelBox(g, x + 15 + 4 + 2 + 120 + 4 + 2, y, 38, 24 + 2, 12484957, 12484957, 3756386, 11450269);
                g.setColor(16777215);
                g.drawString(valueStr, x + 15 + 4 + 2 + 120 + 4 + 2 + 19, y + 2, 17);
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Menu height is 25 per option plus 15, centred on y 160. Example: three options give 90, so
     * the box starts at y 115 and text rows sit at 120, 145 and 170. The selected option is drawn
     * outlined over its bar, the rest plain.
     */
    private void drawChoiceMenu(Graphics graphics, int optionCount, int index, String[] options) {
        int boxHeight = 25 * optionCount + 15;
        int textY = 160 - boxHeight / 2 + 5;
        this.drawBox(graphics, 20, 160 - boxHeight / 2, 200, boxHeight, 15527137);
        ImageLoader.drawPanelBox(graphics, 54, textY + 25 * index, 133, 25, 13480053, 13480053, 12342546, 9126164);
        ImageLoader.drawOutlinedText(graphics, options[index], 120, textY + 25 * index + 5, 7546642, 16777215, 17);
        for (int i = 0; i < optionCount; ++i) {
            if (index != i) {
                graphics.setColor(0);
                graphics.drawString(options[i], 120, textY + 25 * i + 5, 17);
            }
        }
    }

    /**
     * Runs one input step. It reads the key flags on GameCanvas, changes state for the current tab
     * and sub-state, and most handlers clear the flags right after reading them. Many branches are
     * separate if statements, so several flags set in the same step are all handled, in order.
     */
    public final void update() {
        switch (this.mainTab) {
            case 0:
                switch (this.subState) {
                    // Member browsing: up and down wrap over the party.
                    case 0:
                        if (GameCanvas.upHeld) {
                            GameCanvas.clearKeyFlags();
                            --this.charIndex;
                            if (this.charIndex < 0) {
                                this.charIndex = this.gameRef.game.partyMembers.length - 1;
                            }
                        }
                        if (GameCanvas.downHeld) {
                            GameCanvas.clearKeyFlags();
                            ++this.charIndex;
                            if (this.charIndex > this.gameRef.game.partyMembers.length - 1) {
                                this.charIndex = 0;

                            }
                        }

                        // In this screen leftHeld and rightHeld act as the previous-tab and
                        // next-tab keys. Tab 0 wraps back to the team tab (3).
                        if (GameCanvas.leftHeld) {
                            GameCanvas.clearKeyFlags();
                            resetView();
                            // The team tab opens on RoleSystem.descriptions[0], because its
                            // focusIndex starts at 0.
                            scrollLines = ImageLoader.wrapText(RoleSystem.descriptions[0], 100);
                            focusIndex = 0;
                            mainTab = 3;

                        }
                        if (GameCanvas.rightHeld) {
                            GameCanvas.clearKeyFlags();
                            resetView();
                            if (this.gameRef.game.inventory.equipItems != null) {
                                // The equipment tab opens on row 0, so it shows the first entry's
                                // description, or none when the bag is empty.
                                scrollLines = ImageLoader.wrapText(gameRef.game.inventory.equipItems[0].description, 100);
                            }
                            focusIndex = 0;
                            mainTab = 1;

                        }
                        // Confirm opens the character menu.
                        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                            GameCanvas.clearKeyFlags();
                            this.subState = 1;
                        }
                        // Leaving the screen: switching subState to 11 and releasing the shared
                        // images hands control back to the canvas.
                        if (GameCanvas.backPressed) {
                            clearKeys();
                            resetView();
                            GameCanvas.subState = 11;
                            GameCanvas.releaseImages();

                        }
                        break;
                    // Character menu: up and down wrap over the three entries.
                    case 1:
                        if (GameCanvas.upHeld) {
                            GameCanvas.clearKeyFlags();
                            --this.menuIndex;
                            if (this.menuIndex < 0) {
                                this.menuIndex = characterMenuItems.length - 1;
                            }
                        }
                        if (GameCanvas.downHeld) {
                            GameCanvas.clearKeyFlags();
                            ++this.menuIndex;
                            if (this.menuIndex > characterMenuItems.length - 1) {
                                this.menuIndex = 0;
                            }
                        }
                        // Back closes the menu and returns to member browsing, with menuIndex
                        // reset.
                        if (GameCanvas.backPressed) {
                            clearKeys();
                            resetView();
                            this.menuIndex = 0;
                            this.subState = 0;
                        }
                        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                            clearKeys();
                            if (this.menuIndex == 0) {
                                this.subState = 2;

                            } else if (this.menuIndex == 1) {
                                // Equipment change starts on slot 0 with the list view cleared.
                                this.subState = 3;
                                resetView();
                                this.focusIndex = 0;
                                this.innerMode = 0;
                                // An itemId of -1 marks an empty slot. Its description is skipped
                                // and scrollLines stays null, so no text is drawn.
                                if (this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][this.focusIndex].itemId != -1) {
                                    scrollLines = ImageLoader.wrapText(gameRef.game.equipSlots[gameRef.game.partyMembers[charIndex]][focusIndex].description, 100);
                                }

                            } else if (this.menuIndex == 2) {
                                // Skill page: resetView has made selectedRow + scrollOffset 0, so
                                // this wraps the first skill's description. The member needs at
                                // least one skill.
                                this.subState = 4;
                                resetView();
                                this.focusIndex = 0;
                                this.scrollLines = null;
                                this.scrollLines = ImageLoader.wrapText(gameRef.game.skillList[gameRef.game.partyMembers[charIndex]][selectedRow + scrollOffset].description, 100);

                            }
                        }
                        break;
                    // Stats panel: left and right switch members, and paint recomputes the stats.
                    // Any of confirm, action or back returns to the menu.
                    case 2:
                        if (GameCanvas.leftHeld) {
                            GameCanvas.clearKeyFlags();
                            --this.charIndex;
                            if (this.charIndex < 0) {
                                this.charIndex = this.gameRef.game.partyMembers.length - 1;
                            }
                        }
                        if (GameCanvas.rightHeld) {
                            GameCanvas.clearKeyFlags();
                            ++this.charIndex;
                            if (this.charIndex > this.gameRef.game.partyMembers.length - 1) {
                                this.charIndex = 0;
                            }
                        }
                        if (GameCanvas.actionPressed || GameCanvas.confirmPressed || GameCanvas.backPressed) {
                            clearKeys();
                            this.menuIndex = 0;
                            this.subState = 1;

                        }
                        break;
                    case 3:
                        switch (this.innerMode) {
                            case 0:
                                // Switching member keeps the focused slot and re-wraps that slot's
                                // description for the new member.
                                if (GameCanvas.leftHeld) {
                                    GameCanvas.clearKeyFlags();
                                    --this.charIndex;
                                    if (this.charIndex < 0) {
                                        this.charIndex = this.gameRef.game.partyMembers.length - 1;

                                    }
                                    this.resetView();
                                    if (this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][this.focusIndex].itemId != -1) {
                                        scrollLines = ImageLoader.wrapText(gameRef.game.equipSlots[gameRef.game.partyMembers[charIndex]][focusIndex].description, 100);
                                    }
                                }
                                if (GameCanvas.rightHeld) {
                                    GameCanvas.clearKeyFlags();
                                    ++this.charIndex;
                                    if (this.charIndex > this.gameRef.game.partyMembers.length - 1) {
                                        this.charIndex = 0;

                                    }
                                    this.resetView();
                                    if (this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][this.focusIndex].itemId != -1) {
                                        scrollLines = ImageLoader.wrapText(gameRef.game.equipSlots[gameRef.game.partyMembers[charIndex]][focusIndex].description, 100);
                                    }
                                }
                                // Up and down wrap over the four slots and re-wrap the
                                // description.
                                if (GameCanvas.upHeld) {
                                    GameCanvas.clearKeyFlags();
                                    --this.focusIndex;
                                    if (this.focusIndex < 0) {
                                        this.focusIndex = 3;

                                    }
                                    this.resetView();
                                    if (this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][this.focusIndex].itemId != -1) {
                                        scrollLines = ImageLoader.wrapText(gameRef.game.equipSlots[gameRef.game.partyMembers[charIndex]][focusIndex].description, 100);
                                    }

                                }
                                if (GameCanvas.downHeld) {
                                    GameCanvas.clearKeyFlags();
                                    ++this.focusIndex;
                                    if (this.focusIndex > 3) {
                                        this.focusIndex = 0;

                                    }
                                    this.resetView();
                                    if (this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][this.focusIndex].itemId != -1) {
                                        scrollLines = ImageLoader.wrapText(gameRef.game.equipSlots[gameRef.game.partyMembers[charIndex]][focusIndex].description, 100);

                                    }

                                }
                                if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                                    clearKeys();
                                    // Asks the game for the candidates for this slot and member.
                                    // innerMode 1 then reads equipChoices and equipChoiceIds to
                                    // draw and select them, starting at row 0 with no scroll.
                                    this.gameRef.game.listEquipChoices(this.focusIndex, this.gameRef.game.partyMembers[this.charIndex]);
                                    this.selectedRow = 0;
                                    this.scrollOffset = 0;
                                    this.innerMode = 1;

                                }
                                if (GameCanvas.backPressed) {
                                    clearKeys();
                                    resetView();
                                    this.subState = 1;

                                }
                                break;
                            case 1:
                                // Replacement list navigation.
                                if (GameCanvas.upHeld) {
                                    clearKeys();
                                    // Row 1 scrolls back while the list is scrolled, so row 0
                                    // (unequip) is only reached with scrollOffset 0.
                                    if (this.selectedRow == 0 || this.selectedRow == 1 && this.scrollOffset > 0) {
                                        if (this.scrollOffset == 0) {
                                            this.selectedRow = 0;
                                        } else {
                                            // Example: selectedRow 1 with scrollOffset 2 becomes
                                            // scrollOffset 1, and row 1 then shows candidate 1.
                                            --this.scrollOffset;
                                        }
                                    } else {
                                        --this.selectedRow;
                                    }
                                }
                                if (GameCanvas.downHeld) {
                                    clearKeys();
                                    int rowCount = 0;
                                    if (this.gameRef.game.equipChoiceIds != null) {
                                        rowCount = this.gameRef.game.equipChoices.length > 4 ? 4 : this.gameRef.game.equipChoices.length;
                                    }
                                    // selectedRow runs 0..rowCount because row 0 is the extra
                                    // unequip row. Past the bottom the list scrolls while
                                    // equipChoiceIds has more entries.
                                    if (this.selectedRow >= rowCount) {
                                        // Example: six candidates give rowCount 4. At row 4 the
                                        // offset grows while 4 + offset < 6, so it stops at 2, and
                                        // row 4 then shows candidate 4 - 1 + 2 = 5, the last one.
                                        this.selectedRow = rowCount;
                                        if (this.gameRef.game.equipChoiceIds != null && this.selectedRow + this.scrollOffset < this.gameRef.game.equipChoiceIds.length) {
                                            ++this.scrollOffset;
                                        }
                                    } else {
                                        ++this.selectedRow;
                                    }
                                }
                                if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                                    clearKeys();
                                    // Row 0 unequips: equipItem gets -1 for both the id and the
                                    // enhance level. The page then returns to slot browsing on
                                    // slot 0 with that slot's description.
                                    if (this.selectedRow == 0 && this.scrollOffset == 0) {
                                        this.innerMode = 0;
                                        this.gameRef.game.equipItem(this.gameRef.game.partyMembers[this.charIndex], this.focusIndex, -1, -1);
                                        this.focusIndex = 0;
                                        this.selectedRow = 0;
                                        this.scrollOffset = 0;
                                        this.scrollLines = null;
                                        if (this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][this.focusIndex].itemId != -1) {
                                            scrollLines = ImageLoader.wrapText(gameRef.game.equipSlots[gameRef.game.partyMembers[charIndex]][focusIndex].description, 100);
                                        }

                                    } else {
                                        // Any other row opens the stat preview for that candidate.
                                        this.innerMode = 2;

                                    }
                                }
                                if (GameCanvas.backPressed) {
                                    clearKeys();
                                    // Back leaves the list but keeps focusIndex, and re-wraps that
                                    // slot's description.
                                    this.innerMode = 0;
                                    scrollLines = null;
                                    if (this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][this.focusIndex].itemId != -1) {
                                        scrollLines = ImageLoader.wrapText(gameRef.game.equipSlots[gameRef.game.partyMembers[charIndex]][focusIndex].description, 100);

                                    }

                                }
                                break;
                            case 2:
                                if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                                    clearKeys();
                                    // Confirm moves to innerMode 3, which applies the change on
                                    // the next update without waiting for another key.
                                    this.innerMode = 3;

                                }
                                if (GameCanvas.backPressed) {
                                    clearKeys();
                                    this.innerMode = 0;
                                    // Back from the preview returns to slot browsing, not to the
                                    // list, and clears the list position.
                                    resetView();
                                    if (this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][this.focusIndex].itemId != -1) {
                                        scrollLines = ImageLoader.wrapText(gameRef.game.equipSlots[gameRef.game.partyMembers[charIndex]][focusIndex].description, 100);

                                    }

                                }
                                break;
                            case 3:
                                // Same row-to-entry mapping as the preview:
                                // equipChoiceIds[selectedRow+scrollOffset-1] holds the itemId and
                                // enhanceLevel.
                                this.gameRef.game.equipItem(this.gameRef.game.partyMembers[this.charIndex], this.focusIndex, this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][0], this.gameRef.game.equipChoiceIds[this.selectedRow + this.scrollOffset - 1][1]);
                                // After equipping, the view resets, and the description of the
                                // same slot, now holding the new item, is wrapped.
                                this.resetView();
                                if (this.gameRef.game.equipSlots[this.gameRef.game.partyMembers[this.charIndex]][this.focusIndex].itemId != -1) {
                                    this.scrollLines = ImageLoader.wrapText(gameRef.game.equipSlots[gameRef.game.partyMembers[charIndex]][focusIndex].description, 100);

                                }
                                this.innerMode = 0;
                        }
                        break;
                    case 4:
                        try {
                            // Skill list: up moves the cursor, and at row 0 scrolls back one skill
                            // when possible.
                            if (GameCanvas.upHeld) {
                                clearKeys();
                                if (this.selectedRow == 0) {
                                    if (this.scrollOffset == 0) {
                                        this.selectedRow = 0;
                                    } else {
                                        --this.scrollOffset;
                                    }
                                } else {
                                    --this.selectedRow;
                                }
                                // focusIndex follows the row so drawSlot highlights it, and the
                                // description restarts from its first line.
                                this.focusIndex = this.selectedRow;
                                scrollLines = null;
                                scrollLineIndex = 0;
                                scrollOffsetY = 0;
                                animTimer = 0;
                                scrollLines = ImageLoader.wrapText(gameRef.game.skillList[gameRef.game.partyMembers[charIndex]][selectedRow + scrollOffset].description, 100);
                            }
                            if (GameCanvas.downHeld) {
                                clearKeys();
                                int skillCount = gameRef.game.skillList[gameRef.game.partyMembers[charIndex]].length;
                                int visibleCount = skillCount > 4 ? 4 : skillCount;
                                // Example: six skills give visibleCount 4. At row 3 the offset
                                // grows while 3 + offset < 5, up to 2, so the last row then shows
                                // skill 5.
                                if (this.selectedRow >= visibleCount - 1) {
                                    this.selectedRow = visibleCount - 1;
                                    if (this.selectedRow + this.scrollOffset < skillCount - 1) {
                                        ++this.scrollOffset;
                                    }
                                } else {
                                    ++this.selectedRow;
                                }
                                focusIndex = selectedRow;
                                scrollLines = null;
                                scrollLineIndex = 0;
                                scrollOffsetY = 0;
                                animTimer = 0;
                                try {
                                    scrollLines = ImageLoader.wrapText(gameRef.game.skillList[gameRef.game.partyMembers[charIndex]][selectedRow + scrollOffset].description, 100);

                                } catch (Exception e) {
                                    // If wrapping fails, the raw description is printed before the
                                    // stack trace.
                                    System.out.println((new StringBuffer()).append(gameRef.game.skillList[gameRef.game.partyMembers[charIndex]][selectedRow + scrollOffset].description).toString());
                                    e.printStackTrace();
                                }

                            }

                            if (GameCanvas.leftHeld) {
                                GameCanvas.clearKeyFlags();
                                --this.charIndex;
                                if (this.charIndex < 0) {
                                    this.charIndex = this.gameRef.game.partyMembers.length - 1;

                                }
                                // Changing member clears the row and offset, so the new member's
                                // first skill is described.
                                this.resetView();
                                this.focusIndex = 0;
                                scrollLines = null;
                                scrollLines = ImageLoader.wrapText(gameRef.game.skillList[gameRef.game.partyMembers[charIndex]][selectedRow + scrollOffset].description, 100);

                            }
                            if (GameCanvas.rightHeld) {
                                GameCanvas.clearKeyFlags();
                                ++this.charIndex;
                                if (this.charIndex > this.gameRef.game.partyMembers.length - 1) {
                                    this.charIndex = 0;

                                }
                                this.resetView();
                                this.focusIndex = 0;
                                scrollLines = null;
                                scrollLines = ImageLoader.wrapText(gameRef.game.skillList[gameRef.game.partyMembers[charIndex]][selectedRow + scrollOffset].description, 100);

                            }
                            if (GameCanvas.backPressed) {
                                clearKeys();
                                resetView();
                                this.subState = 1;

                            }
                        } catch (Exception e) {
                            // Any exception on the skill page is printed, and the rest of this
                            // step is skipped.
                            e.printStackTrace();
                        }
                }
                break;
            case 1:
                // Empty equipment bag: only tab switches and back are handled. If subMode is 4
                // while the bag is null, confirm clears the popup and both check flags.
                if (this.gameRef.game.inventory.equipItems == null) {
                    switch (this.subMode) {
                        case 0:
                            if (GameCanvas.leftHeld) {
                                clearKeys();
                                resetView();
                                this.focusIndex = 0;
                                this.mainTab = 0;

                            }
                            if (GameCanvas.rightHeld) {
                                clearKeys();
                                resetView();
                                if (this.gameRef.game.inventory.items != null) {
                                    scrollLines = ImageLoader.wrapText(gameRef.game.inventory.items[0].description, 100);

                                }
                                focusIndex = 0;
                                mainTab = 2;

                            }
                            if (GameCanvas.backPressed) {
                                clearKeys();
                                resetView();
                                // Back hands control to the canvas by setting its subState to 11.
                                GameCanvas.subState = 11;

                            }
                            break;
                        case 4:
                            if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                                clearKeys();
                                resetView();
                                this.levelMet = false;
                                this.typeMatched = false;
                                this.subMode = 0;
                            }
                    }
                } else {
                    switch (this.subMode) {
                        case 0:
                            // Equipment list: up at row 0 scrolls back one entry when possible,
                            // and the description is re-wrapped for the new entry.
                            if (GameCanvas.upHeld) {
                                clearKeys();
                                --this.selectedRow;
                                if (this.selectedRow < 0) {
                                    this.selectedRow = 0;
                                    if (this.scrollOffset > 0) {
                                        --this.scrollOffset;
                                    }
                                }
                                this.scrollOffsetY = 0;
                                this.scrollLineIndex = 0;
                                this.animTimer = 0;
                                scrollLines = ImageLoader.wrapText(gameRef.game.inventory.equipItems[selectedRow + scrollOffset].description, 100);

                                this.focusIndex = this.selectedRow;
                            }
                            if (GameCanvas.downHeld) {
                                clearKeys();
                                ++this.selectedRow;
                                // visibleCount is min(4, length). Example: seven entries allow
                                // scrollOffset up to 3, which shows entries 3..6.
                                int visibleCount = 4 >= this.gameRef.game.inventory.equipItems.length ? this.gameRef.game.inventory.equipItems.length : 4;
                                if (this.selectedRow > visibleCount - 1) {
                                    this.selectedRow = visibleCount - 1;
                                    if (this.gameRef.game.inventory.equipItems.length > 4 && this.scrollOffset < this.gameRef.game.inventory.equipItems.length - 4) {
                                        ++this.scrollOffset;
                                    }
                                }
                                this.scrollOffsetY = 0;
                                this.scrollLineIndex = 0;
                                this.animTimer = 0;
                                scrollLines = ImageLoader.wrapText(gameRef.game.inventory.equipItems[selectedRow + scrollOffset].description, 100);

                                this.focusIndex = this.selectedRow;
                            }
                            // Confirm opens the action menu and restarts the description scroll.
                            if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                                clearKeys();
                                this.subMode = 1;
                                this.menuIndex = 0;
                                this.scrollOffsetY = 0;
                                this.scrollLineIndex = 0;
                                this.animTimer = 0;
                            }
                            if (GameCanvas.leftHeld) {
                                clearKeys();
                                resetView();
                                this.focusIndex = 0;
                                this.mainTab = 0;

                            }
                            if (GameCanvas.rightHeld) {
                                clearKeys();
                                resetView();
                                if (this.gameRef.game.inventory.items != null) {
                                    scrollLines = ImageLoader.wrapText(gameRef.game.inventory.items[0].description, 100);

                                }
                                focusIndex = 0;
                                mainTab = 2;

                            }
                            if (GameCanvas.backPressed) {
                                clearKeys();
                                resetView();
                                GameCanvas.subState = 11;

                            }
                            break;
                        case 1:
                            // This menu clamps at both ends instead of wrapping like the character
                            // menu.
                            if (GameCanvas.upHeld) {
                                clearKeys();
                                --this.menuIndex;
                                if (this.menuIndex <= 0) {
                                    this.menuIndex = 0;
                                }
                            }
                            if (GameCanvas.downHeld) {
                                clearKeys();
                                ++this.menuIndex;
                                if (this.menuIndex >= actionNames.length - 1) {
                                    this.menuIndex = actionNames.length - 1;
                                }
                            }
                            if (GameCanvas.backPressed) {
                                clearKeys();
                                this.subMode = 0;

                            }
                            if (this.menuIndex == 0) {
                                if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                                    clearKeys();
                                    // Use opens the picker on the first member, with the upper row
                                    // highlighted.
                                    this.subMode = 2;
                                    this.choiceState = 0;
                                    this.choiceIndex = 0;

                                }
                            } else if (this.menuIndex == 1 && (GameCanvas.actionPressed || GameCanvas.confirmPressed)) {
                                clearKeys();
                                // Sell starts the quantity at 1.
                                this.quantity = 1;
                                this.subMode = 3;

                            }
                            break;
                        case 2:
                            // In the picker, up always highlights the upper row and down the lower
                            // one, and each moves choiceIndex within the party. Down does nothing
                            // when the party has a single member.
                            if (GameCanvas.upHeld) {
                                clearKeys();
                                this.choiceState = 0;
                                --this.choiceIndex;
                                if (this.choiceIndex <= 0) {
                                    this.choiceIndex = 0;
                                }
                            }
                            if (GameCanvas.downHeld) {
                                clearKeys();
                                if (this.gameRef.game.partyMembers.length > 1) {
                                    this.choiceState = 1;
                                    ++this.choiceIndex;
                                    if (this.choiceIndex > this.gameRef.game.partyMembers.length - 1) {
                                        this.choiceIndex = this.gameRef.game.partyMembers.length - 1;
                                    }
                                }
                            }
                            if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                                clearKeys();
                                // Both checks only set their flags to true. The flags start out
                                // false because every way out of subMode 4 clears them.
                                if (this.gameRef.game.getLevel(this.gameRef.game.partyMembers[this.choiceIndex]) >= this.gameRef.game.inventory.equipItems[this.selectedRow + this.scrollOffset].requiredLevel) {
                                    this.levelMet = true;
                                }
                                // Only kind 0 items are class-restricted: the wearer's role class
                                // must equal roleClass. Every other kind fits any class.
                                if (this.gameRef.game.inventory.equipItems[this.selectedRow + this.scrollOffset].kind != 0) {
                                    this.typeMatched = true;
                                } else if (this.gameRef.game.getRoleClass(this.gameRef.game.partyMembers[this.choiceIndex]) == this.gameRef.game.inventory.equipItems[this.selectedRow + this.scrollOffset].roleClass) {
                                    this.typeMatched = true;
                                }
                                // The item is equipped only when both checks pass; the result
                                // popup follows either way.
                                if (this.levelMet && this.typeMatched) {
                                    // Equips the chosen item's kind, itemId and enhanceLevel onto the
                                    // picked member.
                                    this.gameRef.game.equipItem(this.gameRef.game.partyMembers[this.choiceIndex], this.gameRef.game.inventory.equipItems[this.selectedRow + this.scrollOffset].kind, this.gameRef.game.inventory.equipItems[this.selectedRow + this.scrollOffset].itemId, this.gameRef.game.inventory.equipItems[this.selectedRow + this.scrollOffset].enhanceLevel);
                                }
                                // The list returns to row 0 and wraps the first entry's
                                // description.
                                this.focusIndex = 0;
                                resetView();
                                if (this.gameRef.game.inventory.equipItems != null) {
                                    scrollLines = ImageLoader.wrapText(gameRef.game.inventory.equipItems[0].description, 100);
                                }
                                this.subMode = 4;
                                // Setting animTimer to 0 lets the result popup grow from its
                                // smallest width.
                                this.animTimer = 0;
                            }
                            if (GameCanvas.backPressed) {
                                clearKeys();
                                this.subMode = 0;

                            }
                            break;
                        case 3:
                            // These up and down branches leave the key flags set, unlike most of
                            // update, so the quantity changes by one on each step while a flag
                            // stays set.
                            if (GameCanvas.upHeld) {
                                --this.quantity;
                                if (this.quantity <= 1) {
                                    this.quantity = 1;
                                }
                            }
                            // Down only counts up when more than one is owned, and stops at the
                            // owned count.
                            if (GameCanvas.downHeld && this.getEquipCount(this.selectedRow + this.scrollOffset) > 1) {
                                ++this.quantity;
                                if (this.quantity > this.getEquipCount(this.selectedRow + this.scrollOffset)) {
                                    this.quantity = this.getEquipCount(this.selectedRow + this.scrollOffset);
                                }
                            }
                            if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                                clearKeys();
                                this.subMode = 0;
                                // The sale adds half of price * quantity, rounded down by integer
                                // division: price 25 and quantity 3 add 37. Money is added before
                                // removeEquipment changes the list, while selectedRow +
                                // scrollOffset still points at the sold entry.
                                this.gameRef.game.money += this.gameRef.game.inventory.equipItems[this.selectedRow + this.scrollOffset].price * this.quantity / 2;
                                this.gameRef.game.inventory.removeEquipment(this.selectedRow + this.scrollOffset, this.quantity);
                                this.focusIndex = 0;
                                resetView();
                                // Re-wraps the description at index 0, because resetView zeroed
                                // both selectedRow and scrollOffset; none when the bag is empty.
                                if (this.gameRef.game.inventory.equipItems != null) {
                                    scrollLines = ImageLoader.wrapText(gameRef.game.inventory.equipItems[selectedRow + scrollOffset].description, 100);
                                }

                            }
                            if (GameCanvas.backPressed) {
                                clearKeys();
                                this.subMode = 0;

                            }
                            break;
                        case 4:
                            // Confirm closes the result popup and clears both check flags. This
                            // branch only runs when the bag is not null, which the null-bag branch
                            // above handles.
                            if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                                this.focusIndex = 0;
                                clearKeys();
                                resetView();
                                scrollLines = ImageLoader.wrapText(gameRef.game.inventory.equipItems[0].description, 100);
                                this.levelMet = false;
                                this.typeMatched = false;
                                this.subMode = 0;

                            }
                    }
                }
                break;
            case 2:
                this.updateItemMenu();
                break;
            case 3:
                switch (this.teamState) {
                    case 0:
                        // Team tab: up and down clamp to the party instead of wrapping. Each move
                        // wraps RoleSystem.descriptions at focusIndex, indexed by party position.
                        if (GameCanvas.upHeld) {
                            GameCanvas.clearKeyFlags();
                            --this.focusIndex;
                            if (this.focusIndex < 0) {
                                this.focusIndex = 0;
                            }
                            resetView();
                            scrollLines = ImageLoader.wrapText(RoleSystem.descriptions[this.focusIndex], 100);
                        }
                        if (GameCanvas.downHeld) {
                            GameCanvas.clearKeyFlags();
                            ++this.focusIndex;
                            if (this.focusIndex > this.gameRef.game.partyMembers.length - 1) {
                                this.focusIndex = this.gameRef.game.partyMembers.length - 1;

                            }
                            resetView();
                            scrollLines = ImageLoader.wrapText(RoleSystem.descriptions[this.focusIndex], 100);
                        }
                        // Left goes to the item tab and right to the character tab.
                        if (GameCanvas.leftHeld) {
                            GameCanvas.clearKeyFlags();
                            resetView();
                            if (this.gameRef.game.inventory.items != null) {
                                scrollLines = ImageLoader.wrapText(gameRef.game.inventory.items[0].description, 100);

                            }
                            focusIndex = 0;
                            mainTab = 2;

                        }
                        if (GameCanvas.rightHeld) {
                            GameCanvas.clearKeyFlags();
                            resetView();
                            this.focusIndex = 0;
                            this.mainTab = 0;

                        }
                        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                            GameCanvas.clearKeyFlags();
                            // teamAction changes slotRoles and returns either 0 on success, which
                            // keeps browsing, or a message state.
                            this.teamState = this.teamAction(this.focusIndex);

                        }
                        if (GameCanvas.backPressed) {
                            clearKeys();
                            resetView();
                            GameCanvas.subState = 11;

                        }
                        break;
                    // Each message state closes back to browsing on confirm.
                    case 1:
                        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                            GameCanvas.clearKeyFlags();
                            this.teamState = 0;

                        }
                        break;
                    case 2:
                        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                            GameCanvas.clearKeyFlags();
                            this.teamState = 0;

                        }
                        break;
                    case 10:
                        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                            GameCanvas.clearKeyFlags();
                            this.teamState = 0;

                        }

                }
        }
    }

    private void updateItemMenu() {
        // Empty item bag: only tab switches and back are handled, and a pending subMode 4 resets
        // at once without a key.
        if (this.gameRef.game.inventory.items == null) {
            switch (this.subMode) {
                case 0:
                    if (GameCanvas.leftHeld) {
                        clearKeys();
                        resetView();
                        if (this.gameRef.game.inventory.equipItems != null) {
                            scrollLines = ImageLoader.wrapText(gameRef.game.inventory.equipItems[0].description, 100);
                        }
                        focusIndex = 0;
                        mainTab = 1;

                    }
                    if (GameCanvas.rightHeld) {
                        clearKeys();
                        resetView();
                        scrollLines = ImageLoader.wrapText(RoleSystem.descriptions[0], 100);
                        focusIndex = 0;
                        mainTab = 3;

                    }
                    if (GameCanvas.backPressed) {
                        clearKeys();
                        resetView();
                        GameCanvas.subState = 11;

                    }
                    break;
                case 4:
                    resetView();
                    this.usePhase = 0;
                    this.subMode = 0;
            }
        } else {
            switch (this.subMode) {
                case 0:
                    // Item list navigation works the same way as the equipment list.
                    if (GameCanvas.upHeld) {
                        clearKeys();
                        --this.selectedRow;
                        if (this.selectedRow < 0) {
                            this.selectedRow = 0;
                            if (this.scrollOffset > 0) {
                                --this.scrollOffset;

                            }

                        }
                        this.scrollOffsetY = 0;
                        this.scrollLineIndex = 0;
                        this.animTimer = 0;
                        scrollLines = ImageLoader.wrapText(gameRef.game.inventory.items[selectedRow + scrollOffset].description, 100);

                        this.focusIndex = this.selectedRow;
                    }
                    if (GameCanvas.downHeld) {
                        clearKeys();
                        ++this.selectedRow;
                        int visibleCount = 4 >= this.gameRef.game.inventory.items.length ? this.gameRef.game.inventory.items.length : 4;
                        if (this.selectedRow > visibleCount - 1) {
                            this.selectedRow = visibleCount - 1;
                            if (this.gameRef.game.inventory.items.length > 4 && this.scrollOffset < this.gameRef.game.inventory.items.length - 4) {
                                ++this.scrollOffset;

                            }

                        }
                        this.scrollOffsetY = 0;
                        this.scrollLineIndex = 0;
                        this.animTimer = 0;
                        scrollLines = ImageLoader.wrapText(gameRef.game.inventory.items[selectedRow + scrollOffset].description, 100);

                        this.focusIndex = this.selectedRow;
                    }
                    if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                        clearKeys();
                        this.subMode = 1;
                        this.menuIndex = 0;
                        this.scrollOffsetY = 0;
                        this.scrollLineIndex = 0;
                        this.animTimer = 0;
                    }
                    if (GameCanvas.leftHeld) {
                        clearKeys();
                        this.resetView();
                        if (this.gameRef.game.inventory.equipItems != null) {
                            scrollLines = ImageLoader.wrapText(gameRef.game.inventory.equipItems[0].description, 100);
                        }
                        this.focusIndex = 0;
                        this.mainTab = 1;

                    }
                    if (GameCanvas.rightHeld) {
                        clearKeys();
                        this.resetView();
                        scrollLines = ImageLoader.wrapText(RoleSystem.descriptions[0], 100);
                        this.focusIndex = 0;
                        this.mainTab = 3;

                    }
                    if (GameCanvas.backPressed) {
                        clearKeys();
                        this.resetView();
                        GameCanvas.subState = 11;

                    }
                    break;
                case 1:
                    if (GameCanvas.upHeld) {
                        clearKeys();
                        --this.menuIndex;
                        if (this.menuIndex <= 0) {
                            this.menuIndex = 0;
                        }
                    }
                    if (GameCanvas.downHeld) {
                        clearKeys();
                        ++this.menuIndex;
                        if (this.menuIndex >= actionNames.length - 1) {
                            this.menuIndex = actionNames.length - 1;
                        }
                    }
                    if (GameCanvas.backPressed) {
                        clearKeys();
                        this.subMode = 0;
                    }

                    if (this.menuIndex == 0) {
                        if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                            clearKeys();
                            // Kinds 2, 3 and 10 cannot be used. They skip the target choice and go
                            // to the refusal popup in usePhase 1.
                            if (this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].kind == 2) {
                                this.subMode = 4;
                                this.usePhase = 1;
                            } else if (this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].kind == 3) {
                                this.subMode = 4;
                                this.usePhase = 1;
                            } else if (this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].kind == 10) {
                                this.subMode = 4;
                                this.usePhase = 1;
                            } else if (this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].targetAll != 0) {
                                // 作用于全体队员: the popup shows the whole party and its confirm
                                // (subMode 4, phase 0) uses the item once on everyone.
                                this.subMode = 4;
                            } else {
                                // Single-target items open the picker.
                                this.subMode = 2;
                            }
                            this.choiceState = 0;
                            this.choiceIndex = 0;
                        }
                    } else if (this.menuIndex == 1 && (GameCanvas.actionPressed || GameCanvas.confirmPressed)) {
                        clearKeys();
                        // Kind 10 items cannot be sold; confirm leaves the menu open.
                        if (this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].kind != 10) {
                            this.quantity = 1;
                            this.subMode = 3;
                        }
                    }
                    break;
                case 2:
                    if (GameCanvas.upHeld) {
                        clearKeys();
                        this.choiceState = 0;
                        --this.choiceIndex;
                        if (this.choiceIndex <= 0) {
                            this.choiceIndex = 0;
                        }
                    }
                    if (GameCanvas.downHeld) {
                        clearKeys();
                        if (this.gameRef.game.partyMembers.length > 1) {
                            this.choiceState = 1;
                            ++this.choiceIndex;
                            if (this.choiceIndex > this.gameRef.game.partyMembers.length - 1) {
                                this.choiceIndex = this.gameRef.game.partyMembers.length - 1;
                            }
                        }
                    }
                    // Choosing a member opens the use confirmation in usePhase 0, which shows that
                    // member's bars and waits for another confirm.
                    if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                        clearKeys();
                        this.usePhase = 0;
                        this.subMode = 4;
                    }
                    if (GameCanvas.backPressed) {
                        clearKeys();
                        this.subMode = 0;
                    }
                    break;
                // Same quantity rules as selling equipment, but counted with getItemCount.
                case 3:
                    if (GameCanvas.upHeld) {
                        --this.quantity;
                        if (this.quantity <= 1) {
                            this.quantity = 1;
                        }
                    }
                    if (GameCanvas.downHeld && this.getItemCount(this.selectedRow + this.scrollOffset) > 1) {
                        ++this.quantity;
                        if (this.quantity > this.getItemCount(this.selectedRow + this.scrollOffset)) {
                            this.quantity = this.getItemCount(this.selectedRow + this.scrollOffset);
                        }
                    }
                    if (GameCanvas.actionPressed || GameCanvas.confirmPressed) {
                        clearKeys();
                        this.subMode = 0;
                        // Half the price, rounded down, is added before consumeItem removes the
                        // sold amount.
                        this.gameRef.game.money += this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].price * this.quantity / 2;
                        this.gameRef.game.inventory.consumeItem(this.selectedRow + this.scrollOffset, this.quantity);
                        resetView();
                        this.focusIndex = 0;
                        if (this.gameRef.game.inventory.items != null) {
                            scrollLines = ImageLoader.wrapText(gameRef.game.inventory.items[selectedRow + scrollOffset].description, 100);
                        }
                    }
                    if (GameCanvas.backPressed) {
                        clearKeys();
                        this.subMode = 0;
                    }
                    break;
                case 4:
                    // usePhase 0 waits for a key. Back returns to the picker for single-target
                    // items, or to the action menu for whole-party items.
                    if (this.usePhase == 0) {
                        if (!GameCanvas.actionPressed && !GameCanvas.confirmPressed) {
                            if (GameCanvas.backPressed) {
                                clearKeys();
                                if (this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].targetAll == 0) {
                                    this.subMode = 2;
                                    return;
                                }
                                this.subMode = 1;
                                return;
                            }
                            break;
                        }
                        GameCanvas.clearKeyFlags();
                        if (this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].targetAll != 0) {
                            // applyItemEffect receives the party position i, not the role id,
                            // together with the row and offset that locate the item.
                            for (int i = 0; i < this.gameRef.game.partyMembers.length; ++i) {
                                this.gameRef.game.applyItemEffect(i, this.selectedRow, this.scrollOffset);
                            }
                            // consumeItem returns true in this branch when the view should
                            // reset to the start of the list.
                            if (this.gameRef.game.inventory.consumeItem(this.selectedRow + this.scrollOffset, 1)) {
                                resetView();
                                if (this.gameRef.game.inventory.items != null) {
                                    scrollLines = ImageLoader.wrapText(gameRef.game.inventory.items[selectedRow + scrollOffset].description, 100);
                                }
                            }
                        } else if (this.gameRef.game.getHp(this.gameRef.game.partyMembers[this.choiceIndex]) > 0) {
                            // A living target always receives the effect, and one item is used.
                            this.gameRef.game.applyItemEffect(this.choiceIndex, this.selectedRow, this.scrollOffset);
                            this.gameRef.game.inventory.consumeItem(this.selectedRow + this.scrollOffset, 1);
                        } else if (this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].hpPercent > 0 && this.gameRef.game.inventory.items[this.selectedRow + this.scrollOffset].mpPercent > 0) {
                            // A target with no HP only receives items whose hpPercent and
                            // mpPercent are both positive; otherwise nothing is applied or used.
                            this.gameRef.game.applyItemEffect(this.choiceIndex, this.selectedRow, this.scrollOffset);
                            this.gameRef.game.inventory.consumeItem(this.selectedRow + this.scrollOffset, 1);
                        }
                        // Then the list view resets, the first description is wrapped, and
                        // usePhase 1 keeps the popup up until confirm.
                        resetView();
                        if (this.gameRef.game.inventory.items != null) {
                            scrollLines = ImageLoader.wrapText(gameRef.game.inventory.items[0].description, 100);
                        }
                        this.usePhase = 1;
                        return;
                    }
                    // Confirm in usePhase 1 closes the popup and returns to the list on row 0.
                    if (this.usePhase == 1 && (GameCanvas.actionPressed || GameCanvas.confirmPressed)) {
                        clearKeys();
                        this.usePhase = 0;
                        resetView();
                        this.focusIndex = 0;
                        if (this.gameRef.game.inventory.items != null) {
                            scrollLines = ImageLoader.wrapText(gameRef.game.inventory.items[0].description, 100);
                        }
                        this.levelMet = false;
                        this.typeMatched = false;
                        this.subMode = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Toggles a party member in or out of slotRoles, and the result becomes teamState. It returns
     * 0 on success, 1 when three slots are already active, and 2 for the member in slot 0. It
     * returns 10 for party position 1 while GameCanvas.sceneId is 18.
     */
    private int teamAction(int memberIndex) {
        byte result = -1;
        int teamSlot = -1;
        if (this.findTeamIndex(this.gameRef.game.partyMembers[memberIndex]) != -1) {
            teamSlot = this.findTeamIndex(this.gameRef.game.partyMembers[memberIndex]);
        }

        int activeCount = 0;

        // A slot counts as active when it holds a role id of 0 or more; a negative value means the
        // slot is free.
        for (int i = 0; i < this.gameRef.game.slotRoles.length; ++i) {
            if (this.gameRef.game.slotRoles[i] >= 0) {
                ++activeCount;
            }
        }

        if (teamSlot == -1) {
            // Example: slotRoles {0, 4, -1} has two active slots, so a third member can join and
            // takes index 2, the first negative slot.
            if (activeCount >= 3) {
                result = 1;
            } else {
                if (memberIndex == 1 && GameCanvas.sceneId == 18) {
                    return 10;
                }

                for (int i = 0; i < this.gameRef.game.slotRoles.length; ++i) {
                    if (this.gameRef.game.slotRoles[i] < 0) {
                        this.gameRef.game.slotRoles[i] = this.gameRef.game.partyMembers[memberIndex];

                        result = 0;
                        break;
                    }
                }
            }
        } else if (teamSlot == 0) {
            // The member in slot 0 cannot leave.
            result = 2;
        } else {
            // Leaving frees the slot by setting it to -1; the other members keep their slots.
            this.gameRef.game.slotRoles[teamSlot] = -1;

            result = 0;
        }

        return result;
    }

    private int findTeamIndex(int roleId) {
        // Returns the first slot in slotRoles holding roleId, or -1 when none does.
        for (int i = 0; i < this.gameRef.game.slotRoles.length; ++i) {
            if (this.gameRef.game.slotRoles[i] == roleId) {
                return i;
            }
        }

        return -1;
    }

    private static void clearKeys() {
        // Clears all seven key flags on GameCanvas, so a press handled in one state is not handled
        // again by the state it leads to on the next update.
        GameCanvas.actionPressed = false;
        GameCanvas.upHeld = false;
        GameCanvas.downHeld = false;
        GameCanvas.confirmPressed = false;
        GameCanvas.backPressed = false;
        GameCanvas.leftHeld = false;
        GameCanvas.rightHeld = false;
    }

    private void resetView() {
        // Clears the list position and description scroll but leaves focusIndex, menuIndex and
        // every sub-state to the caller. scrollLines becomes null, so callers wrap a new
        // description after calling it.
        this.scrollLineIndex = 0;
        this.scrollOffsetY = 0;
        this.animTimer = 0;
        this.selectedRow = 0;
        this.scrollOffset = 0;
        this.scrollLines = null;
    }
}
