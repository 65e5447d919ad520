import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private String[] dialogLines = null;
    private String[] aboutLines = null;
    private boolean blinking;
    public int state;
    private int counter;
    private static int frameCount = 0;
    static int lastKeyCode = -1;
    static int keyMode = -1;
    private static int tickCounter = 0;
    static boolean confirmPressed = false;
    static boolean paused = false;
    static boolean downPressed = false;
    private Effect[] particles;
    public static Font font;
    private Image background;
    private static Image[] barImages = null;
    private Image leftButtonImage;
    private Image bodyImage;
    private Sprite[] sprites;
    private Image loadingImage;
    private boolean needRedraw;
    private static int particleCount;
    private int backgroundColor;
    private int animPhase;
    private int cursorY;
    private int hitCount;
    private int barWidth;
    private int idleTimer;
    private Image frameImage;
    private int itemsPerPage;
    private boolean hasMoreItems;
    private boolean hasMoreGroups;
    private int aboutPage;
    private int helpPage;
    private String[] labels3;
    private int mapCols;
    private int columns;
    private int tileSize;

    RoleSystem game;
    private BattleScreen battle;
    static Image[] buttonImages = null;

    protected final void paint(Graphics g) {
        g.setFont(font);
        String s1;
        String s2;
        switch (lastKeyCode) {
            case 0: {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 240, 320);
                g.drawImage(this.background, 240 / 2, 320 / 2, 3);
                break;
            }
            case 1: {
                s1 = "\u5f00\u542f\u97f3\u4e50\u5417\uff1f";
                s2 = "\uff08\u5173\u95ed\u97f3\u4e50\u6e38\u620f\u66f4\u52a0\u6d41\u7545\uff09";
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString(s1, 240 / 2, 149, 1 | 16);
                g.drawString(s2, 240 / 2, 171, 1 | 16);
                g.setColor(16777215);
                g.drawString("\u662f", 0, 320, 4 | 32);
                g.drawString("\u5426", 240, 320, 8 | 32);
                break;
            }
            case 2:
            case 5:
            case 7:
            case 43:
            case 45: {
                g.setColor(0x101010);
                g.fillRect(0, 0, 240, 320);
                if (this.sprites != null) {
                    for (int i = 0; i < 3; ++i) {
                        if (this.sprites[i] != null) {
                            this.sprites[i].advance();
                            this.sprites[i].draw(g, 240 / 2, 260 + i * 6);
                        }
                    }
                }
                if (this.loadingImage != null) {
                    int barW = this.loadingImage.getWidth();
                    int barH = this.loadingImage.getHeight();
                    // reveal the loading image proportionally to the progress (0..10)
                    g.setClip(240 / 2 - barW / 2, 75, barW * frameCount / 10, barH);
                    g.drawImage(this.loadingImage, 240 / 2, 75, 1 | 16);
                }
                break;
            }
            case 3: {
                if (keyMode == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    if (this.animPhase == 0) {
                        // This image is placed hitCount - 379 pixels down, so it stays above the
                        // top edge until hitCount passes 379.
                        g.drawImage(barImages[0], 155, hitCount - 379, 0);
                    }
                    if (this.animPhase == 1) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, 240, 320);
                    }
                    if (this.animPhase == 2) {
                        g.drawImage(barImages[1], 0, 0, 0);
                        g.drawImage(barImages[0], 155, hitCount - 379, 0);
                        g.drawImage(barImages[2], 0, 291, 0);
                    }
                    if (this.animPhase == 3 || this.animPhase == 4) {
                        g.drawImage(barImages[1], 0, 0, 0);
                        g.drawImage(barImages[6], 240 - cursorY, 100, 0);
                        g.drawImage(barImages[0], 155, hitCount - 379, 0);
                        g.drawImage(barImages[2], 0, 291, 0);
                        if (this.animPhase == 4) {
                            // Clipping to barWidth reveals barImages[3] from the left; nothing
                            // resets the clip afterwards, so the overlay drawn later in this paint
                            // is clipped too.
                            g.setClip(15, 50, barWidth, barImages[3].getHeight());
                            g.drawImage(barImages[3], 15, 50, 0);
                        }
                    }
                }
                if (keyMode == 4) {
                    g.drawImage(barImages[1], 0, 0, 0);
                    // The x offset is centred using barImages[5]'s width, not the width of
                    // barImages[4] being drawn.
                    g.drawImage(barImages[4], 240 / 2 - barImages[5].getWidth() / 2 - 13, 247, 0);
                    g.setColor(0xFFFFFF);
                    // counter must be a valid index into labels3.
                    g.drawString(labels3[counter], 240 / 2, 250, 1 | 16);
                }
                if (keyMode == 1) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    paintBackdrop(g, 0, 0, 240, 320, 0x395839);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u5e2e\u52a9", 240 / 2, 10, 1 | 16);
                    if (this.dialogLines != null) {
                        // Pages before the last show a full itemsPerPage lines; the last page
                        // shows only the remainder, e.g. 23 lines at 10 per page gives pages 0 and
                        // 1 full and page 2 with 3 lines.
                        if (this.helpPage < this.dialogLines.length / itemsPerPage) {
                            for (int i = 0 + this.helpPage * itemsPerPage; i < 0 + this.helpPage * itemsPerPage + itemsPerPage; ++i) {
                                g.drawString(this.dialogLines[i], 240 / 2, 32 + (i - this.helpPage * itemsPerPage) * 22, 1 | 16);
                            }
                        } else {
                            // When the line count divides evenly, length % itemsPerPage is 0 and
                            // this page draws nothing, so helpPage must stay below length /
                            // itemsPerPage for text to appear.
                            for (int i = 0 + this.helpPage * itemsPerPage; i < 0 + this.helpPage * itemsPerPage + this.dialogLines.length % itemsPerPage; ++i) {
                                g.drawString(this.dialogLines[i], 240 / 2, 32 + (i - this.helpPage * itemsPerPage) * 22, 1 | 16);
                            }
                        }
                    }
                    if (this.hasMoreItems) {
                        g.setColor(0xFFFFFF);
                        g.drawString("\u7ffb\u9875", 0, 298, 0);
                    }
                }
                if (keyMode == 2) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    paintBackdrop(g, 0, 0, 240, 320, 0x395839);
                    g.setColor(0xFFFFFF);
                    g.drawString("\u5173\u4e8e", 240 / 2, 10, 1 | 16);
                    if (this.aboutLines != null) {
                        // Same paging split as the help screen, but about text is left-aligned at
                        // x 10 and starts lower, at y 62.
                        if (this.aboutPage < this.aboutLines.length / itemsPerPage) {
                            for (int i = 0 + this.aboutPage * itemsPerPage; i < 0 + this.aboutPage * itemsPerPage + itemsPerPage; ++i) {
                                g.drawString(this.aboutLines[i], 10, 62 + (i - this.aboutPage * itemsPerPage) * 22, 0);
                            }
                        } else {
                            for (int i = 0 + this.aboutPage * itemsPerPage; i < 0 + this.aboutPage * itemsPerPage + this.aboutLines.length % itemsPerPage; ++i) {
                                g.drawString(this.aboutLines[i], 10, 62 + (i - this.aboutPage * itemsPerPage) * 22, 0);
                            }
                        }
                    }
                    if (this.hasMoreGroups) {
                        g.setColor(0xFFFFFF);
                        g.drawString("\u7ffb\u9875", 10, 298, 0);
                    }
                }
                if (keyMode == 3) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    paintBackdrop(g, 0, 0, 240, 320, 0x395839);
                    g.setColor(0xFFFFFF);
                    if (this.blinking) {
                        g.drawString(new StringBuffer(String.valueOf(GameResources.labels[0])).append("\u5f00").toString(), 240 / 2, 140, 1 | 16);
                        // Leaving the switch here skips the "off" label; without it both labels
                        // would be drawn on top of each other.
                        break;
                    }
                    g.drawString(new StringBuffer(String.valueOf(GameResources.labels[0])).append("\u5173").toString(), 240 / 2, 140, 1 | 16);
                }
                break;
            }
            case 8: {
                drawFrame(g);
                break;
            }
            case 44: {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setClip(0, 30, 240, 260);
                // The frame image scrolls up one pixel per idleTimer step and is clipped to the
                // band from y 30 to 290.
                g.drawImage(this.frameImage, 0, 280 - this.idleTimer, 0);
                ImageLoader.drawOverlay(g);
                g.setColor(0xFF0000);
                // Dividing by 4 before taking parity keeps the skip prompt on for 4 ticks and off
                // for 4 ticks.
                if (tickCounter / 4 % 2 == 0) {
                    g.drawString("\u63090\u952e\u8df3\u8fc7", 240 / 2, 298, 1 | 16);
                }
                break;
            }
            case 46: {
                battle.draw(g);
                if (keyMode == 50) {
                    paintDialog(g);
                }
                break;
            }
            default:
                break;
        }
        // The overlay and soft-key images are drawn after every screen, so they always sit above
        // the screen content.
        ImageLoader.drawOverlay(g);
        if (this.leftButtonImage != null) {
            g.drawImage(this.leftButtonImage, 4, 320 - this.leftButtonImage.getHeight() - 4, 0);
        }
        if (this.bodyImage != null) {
            g.drawImage(this.bodyImage, 240 - this.bodyImage.getWidth() - 4, 320 - this.bodyImage.getHeight() - 4, 0);
        }
        // The loading screens (2, 5, 7, 43, 45) keep their content while needRedraw is set; every
        // other screen is blanked to black after all drawing, overlay and soft-key images
        // included.
        if (this.needRedraw && lastKeyCode != 7 && lastKeyCode != 2 && lastKeyCode != 43 && lastKeyCode != 45 && lastKeyCode != 5) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
    }

    /* ===== data load + particles =========================================== */

    private void loadGameData() {
        int i;
        // Each role's data is loaded before its skills are rebuilt, and equip slots are rebuilt
        // only after every role is loaded.
        for (i = 0; i < game.roleState.length; ++i) {
            game.loadRoleData("/role_data", game.roleState[i][0]);
            game.rebuildSkills(game.roleState[i][0]);
        }
        game.rebuildEquipSlots();
        ConfigSet cfg = game.session;
        // Bonuses are cleared first so a missing table leaves null rather than entries from an
        // earlier load.
        cfg.equipBonuses = null;
        if (cfg.equipBonusTable != null) {
            cfg.equipBonuses = new EquipBonus[cfg.equipBonusTable.length];
            for (i = 0; i < cfg.equipBonuses.length; ++i) {
                // Each table row supplies its first three values, so every row needs at least
                // three columns.
                cfg.equipBonuses[i] = new EquipBonus(cfg.equipBonusTable[i][0], cfg.equipBonusTable[i][1], cfg.equipBonusTable[i][2]);
            }
        }
        cfg = game.session;
        // Items are cleared and rebuilt the same way, from the first two columns of each row.
        cfg.items = null;
        if (cfg.itemTable != null) {
            cfg.items = new ItemData[cfg.itemTable.length];
            for (i = 0; i < cfg.items.length; ++i) {
                cfg.items[i] = new ItemData(cfg.itemTable[i][0], cfg.itemTable[i][1]);
            }
        }
    }

    /**
     * Slots are nulled and the count reset together, so the next addParticle writes from index 0.
     */
    private void clearParticles() {
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i] = null;
        }
        particleCount = 0;
    }

    /**
     * Call after clearParticles: the y position is derived from particleCount, and a leftover
     * count would push new particles past earlier ones and could overrun the array.
     */
    private void spawnParticles() {
        int i;
        if (this.state == 11 || this.state == 12) {
            for (i = 0; i < this.mapCols * this.tileSize / 4; ++i) {
                // States 11 and 12 place particles 4 pixels apart vertically (0, 4, 8, ...), one
                // for every 4 pixels of mapCols * tileSize.
                addParticle(ImageLoader.random(0, 1), particleCount << 2,
                             ImageLoader.random(0, this.columns * this.tileSize),
                             ImageLoader.random(1, 2));
            }
        }
        if (this.state == 16 || this.state == 17 || this.state == 18) {
            // States 16 to 18 space particles 48 pixels apart, so they are far sparser, e.g. 10
            // columns of 24 pixels give 5 particles.
            for (i = 0; i < this.mapCols * this.tileSize / 48; ++i) {
                addParticle(ImageLoader.random(2, 3), particleCount * 48,
                             ImageLoader.random(0, this.columns * this.tileSize),
                             ImageLoader.random(2, 3));
            }
        }
    }

    /**
     * particles must have room for every particle spawned since the last clear, or the store
     * throws ArrayIndexOutOfBoundsException.
     */
    private void addParticle(int type, int y, int x, int style) {
        Effect p = new Effect(type, style);
        p.y = y;
        p.x = x;
        this.particles[particleCount] = p;
        ++particleCount;
    }

}
