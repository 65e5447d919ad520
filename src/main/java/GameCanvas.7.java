import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private int maxValue = 128;

    private static boolean dragActive = false;
    private String[] dialogLines = null;
    private String[] aboutLines = null;
    private int scrollX = 0;
    private int scrollOffset = 0;
    private int bonus = 0;
    private int cursorX = 0;
    private String[] labels;
    public int state;
    private int counter;
    private static int frameCount = 0;
    private int cursor;
    private String[] hintLines;
    private int eventId;
    static int lastKeyCode = -1;
    static int keyMode = -1;
    static boolean confirmPressed = false;
    static boolean paused = false;
    static boolean actionPressed = false;
    static boolean keyLeft = false;
    static boolean keyRight = false;
    static boolean isBattleMode = false;
    static boolean downPressed = false;
    private static boolean isSaveDone = false;
    private static boolean busy = false;
    private static boolean anyKeyDown = false;
    private static boolean pendingExit = false;
    private static boolean isBossDefeated = false;
    private static boolean blinkFlag = false;
    private static boolean debugMode = false;
    private static boolean battleFlag = false;
    private int spriteCount;
    private static int objectCount;
    private static int animFrame = 0;
    private static String[] imageKeys = new String[100];
    private Actor player;
    private Actor[] actors;
    private MapObject[] objects;
    private Effect[] particles;
    public static Font font;
    private static Image[] iconImages = null;
    private static Image[] borderTiles = null;
    private Image background;
    private int frameCounter;
    private static int fadeAlpha = 0;
    private int menuLevel;
    private boolean dragging;
    private int dragStartX;
    private int dragStartY;
    private int dragDistance;
    private int historyCount;
    private boolean dirty;
    private int[] followerSlots;
    private String headerText;
    private Vector labels2;
    private Vector eventQueue;
    private int tileIndex;
    private int lastTileIndex;
    private boolean movedThisFrame;
    private int tileIndexNow;
    private int mapCols;
    private int tileWidth;
    private int tileHeight;
    RoleSystem game;
    public static int mapX = 0;
    static Image[] btImages = null;
    static Image[] buttonImages = null;
    static Image[] btzImages = null;
    private Choice choice;
    private int choiceParam;
    private boolean[][] eventFlags;
    private boolean[] chestOpened;
    private boolean inGame;
    private boolean isFullscreen;
    private String currentSpeaker;
    static int sceneId = 0;
    private int cachedTileX;
    public static boolean debugShow = false;
    static int currentIndex = 0;
    private static int[] counts = new int[12];
    private static final int[] eventLimits = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    private void storeHeroPosition() {
		RoleSystem.heroState[0] = this.actors[0].x;
		RoleSystem.heroState[1] = this.actors[0].y;
		RoleSystem.heroState[2] = this.actors[0].state;
	}

    private void resetDrag() {
		this.dragging = false;
		this.dragStartX = 0;
		this.dragStartY = 0;
		this.dragDistance = 0;
	}

	private void startDrag(int lastKeyCode, int paint) {
		this.dragStartX = this.player.x;
		this.dragStartY = this.player.y;
		this.dragDistance = 1;
		dragActive = true;
		this.dragging = true;
		if (lastKeyCode == 0) {
			keyLeft = true;
		}
		if (lastKeyCode == 1) {
			keyRight = true;
		}
		if (lastKeyCode == 2) {
			isBattleMode = true;
		}
		if (lastKeyCode == 3) {
			downPressed = true;
		}
	}

	private void applyDirection(Actor actor, int direction) {
		actor.gridX = 4;
		actor.gridY = 4;
		int dx = actor.screenX;
		int dy = actor.screenY - 30;
		// Past the screen centre in the walking direction: try the view first
		boolean pastCenter = direction == 3 ? dx >= 120 : direction == 2 ? dx <= 120 : direction == 1 ? dy >= 160 : direction == 0 ? dy <= 160 : true;
		if (!pastCenter) {
			actor.setClip(direction, 0, 0, 240, 320);
		} else if (scrollView(direction, actor.gridX, actor.gridY)) {
			actor.turnTo(direction);
		} else {
			actor.setClip(direction, 0, 0, 240, 320);
		}
	}

    private void stepTowardTarget(Actor actor, int histIdx) {
		int[] hx = this.player.histX;
		int[] hy = this.player.histY;
		// Horizontal distance is closed before vertical. A follower moves on y only once its x
		// equals the trail entry. After each step the position is clamped so it cannot pass the
		// entry.
		if (actor.x > hx[histIdx]) {
			actor.moveToward(2, this.player.gridX, this.player.gridY);
			actor.setAnimation(Actor.WALK_LEFT);
			if (actor.x <= hx[histIdx]) {
				actor.x = hx[histIdx];
			}
		} else if (actor.x < hx[histIdx]) {
			actor.moveToward(3, this.player.gridX, this.player.gridY);
			actor.setAnimation(Actor.WALK_RIGHT);
			if (actor.x >= hx[histIdx]) {
				actor.x = hx[histIdx];
			}
		} else if (actor.y > hy[histIdx]) {
			actor.moveToward(0, this.player.gridX, this.player.gridY);
			actor.setAnimation(0);
			if (actor.y <= hy[histIdx]) {
				actor.y = hy[histIdx];
			}
		} else if (actor.y < hy[histIdx]) {
			actor.moveToward(1, this.player.gridX, this.player.gridY);
			actor.setAnimation(Actor.WALK_DOWN);
			if (actor.y >= hy[histIdx]) {
				actor.y = hy[histIdx];
			}
		} else {
			if (actor.state == Actor.WALK_DOWN) actor.setAnimation(Actor.STAND_DOWN);
			if (actor.state == 0) actor.setAnimation(Actor.STAND_UP);
			if (actor.state == Actor.WALK_LEFT) actor.setAnimation(Actor.STAND_LEFT);
			if (actor.state == Actor.WALK_RIGHT) actor.setAnimation(Actor.STAND_RIGHT);
		}
	}

	// Moves the hero's trail positions along; followers walk to these entries
	private void shiftHistory() {
		int[] hx = this.player.histX;
		int[] hy = this.player.histY;
		if (this.historyCount > 0)  { hx[1] = hx[0];  hy[1] = hy[0];  }
		// Each copy reads the slot the line above has just overwritten. So when historyCount is 2
		// or more, hx[2] gets the new hx[1], which is the old hx[0], and not the old hx[1]. The
		// entries past slot 1 all end up holding the same value.
		if (this.historyCount >= 2) { hx[2] = hx[1];  hy[2] = hy[1];  }
		if (this.historyCount >= 3) { hx[3] = hx[2];  hy[3] = hy[2];  }
		if (this.historyCount >= 4) { hx[4] = hx[3];  hy[4] = hy[3];  }
		if (this.historyCount >= 5) { hx[5] = hx[4];  hy[5] = hy[4];  }
		if (this.historyCount >= 6) { hx[6] = hx[5];  hy[6] = hy[5];  }
		if (this.historyCount >= 7) { hx[7] = hx[6];  hy[7] = hy[6];  }
		if (this.historyCount >= 8) { hx[8] = hx[7];  hy[8] = hy[7];  }
		if (this.historyCount >= 9) { hx[9] = hx[8];  hy[9] = hy[8];  }
		if (this.historyCount >= 10) { hx[10] = hx[9]; hy[10] = hy[9];  }
		// historyCount goes back to 0 only after the last slot is copied. The next step then
		// copies slot 0 into slot 1 again.
		if (this.historyCount >= 11) {
			hx[11] = hx[10];
			hy[11] = hy[10];
			this.historyCount = 0;
		}
	}

    private void updateGameLogic() {
        actors[0].x = player.x;
        actors[0].y = player.y;
        GameCanvas self = this;
        // A drag ends once the hero has moved dragDistance tiles from its start along the facing
        // axis. Facing 0 and 1 measure on y, facing 2 and 3 on x. Both axes use tileWidth.
        if (self.dragging) {
			boolean resetDrag = false;
			if (self.player.facing == 0 && Math.abs(self.player.y - self.dragStartY) >= self.dragDistance * self.tileWidth) resetDrag = true;
			if (self.player.facing == 1 && Math.abs(self.player.y - self.dragStartY) >= self.dragDistance * self.tileWidth) resetDrag = true;
			if (self.player.facing == 2 && Math.abs(self.player.x - self.dragStartX) >= self.dragDistance * self.tileWidth) resetDrag = true;
			if (self.player.facing == 3 && Math.abs(self.player.x - self.dragStartX) >= self.dragDistance * self.tileWidth) resetDrag = true;
			if (resetDrag) {
				self.resetDrag();
				dragActive = false;
				// Clearing the key flags here stops the drag's direction flag from moving the hero
				// again.
				clearKeyFlags();
			}
		}
        movedThisFrame = false;
        lastTileIndex = -1;
        // Tile under the hero in row-major order: row = y / tileHeight, column = x / tileWidth.
        // With 16-pixel tiles and 40 columns, hero at (48, 33) gives 2 * 40 + 3 = 83.
        tileIndexNow = player.y / tileHeight * mapCols + player.x / tileWidth;
        tileIndex = 0;
        menuLevel = player.facing;
        // Only the first flag that is set gets handled in a frame, in the order of this chain.
        // Every flag before the movement keys also clears all key flags.
        if (confirmPressed) {
            clearKeyFlags();
            handleCommand(14);
        } else if (paused) {
            clearKeyFlags();
            handleCommand(12);
        } else if (isSaveDone) {
            clearKeyFlags();
        } else if (busy) {
            clearKeyFlags();
        } else if (pendingExit) {
            clearKeyFlags();
        } else if (isBossDefeated) {
            clearKeyFlags();
        } else if (blinkFlag) {
            clearKeyFlags();
        } else if (debugMode) {
            clearKeyFlags();
            startDialog(127, sceneId, 0);
        } else if (battleFlag) {
            clearKeyFlags();
            if (sceneId > 8) {
                if (counts[0] >= eventLimits[0]) {
                    // This runs over two frames when dirty is false. The first frame only sets
                    // dirty and returns. The next frame, if canMove allows it, moves the whole
                    // trail and every party follower onto the hero, then clears dirty.
                    if (dirty && canMove()) {
                        for (int i = 0; i < player.histX.length; i++) {
                            player.histX[i] = player.x;
                            player.histY[i] = player.y;
                        }
                        for (int i = 1; i < game.partyMembers.length; i++) {
                            if (game.partyMembers[i] != 0) {
                                actors[i].x = player.x;
                                actors[i].y = player.y;
                            }
                        }
                        dirty = false;
                        return;
                    }
                    // If dirty is set and canMove fails, neither branch runs, and the method goes
                    // on to the position sync at the end.
                    if (!dirty) {
                        dirty = true;
                        return;
                    }
                } else {
                    currentIndex = 0;
                    handleCommand(50);
                }
            }
        } else if (keyLeft) {
            player.setFormation((byte) 0);
            // When dirty is false, followers step toward their trail slots. A successful move
            // pushes the current position onto the trail. When dirty is true, only the hero moves,
            // using the object-only collision check, and the trail is left alone.
            if (!dirty) {
                actors[0].setAnimation(0);
                for (int i = 1; i < game.partyMembers.length; i++) {
                    if (game.partyMembers[i] != 0) {
                        stepTowardTarget(actors[i], followerSlots[i - 1]);
                    }
                }
                if (canMove()) {
                    scrollViewAxisTwo(0);
                    shiftHistory();
                    // shiftHistory must run first so that slot 0 is free for the new position.
                    player.histX[0] = player.x;
                    player.histY[0] = player.y;
                    historyCount++;
                }
            } else {
                actors[0].setAnimation(Actor.ALT_WALK_UP);
                if (canMoveAgainstObjects()) {
                    scrollViewAxisTwo(0);
                }
            }
        } else if (keyRight) {
            player.setFormation((byte) 1);
            if (!dirty) {
                actors[0].setAnimation(Actor.WALK_DOWN);
                for (int i = 1; i < game.partyMembers.length; i++) {
                    if (game.partyMembers[i] != 0) {
                        stepTowardTarget(actors[i], followerSlots[i - 1]);
                    }
                }
                if (canMove()) {
                    scrollViewAxisTwo(1);
                    shiftHistory();
                    player.histX[0] = player.x;
                    player.histY[0] = player.y;
                    historyCount++;
                }
            } else {
                actors[0].setAnimation(Actor.ALT_WALK_DOWN);
                if (canMoveAgainstObjects()) {
                    scrollViewAxisTwo(1);
                }
            }
        } else if (isBattleMode) {
            player.setFormation((byte) 2);
            if (!dirty) {
                actors[0].setAnimation(Actor.WALK_LEFT);
                for (int i = 1; i < game.partyMembers.length; i++) {
                    if (game.partyMembers[i] != 0) {
                        stepTowardTarget(actors[i], followerSlots[i - 1]);
                    }
                }
                if (canMove()) {
                    scrollViewAxisTwo(2);
                    shiftHistory();
                    player.histX[0] = player.x;
                    player.histY[0] = player.y;
                    historyCount++;
                }
            } else {
                actors[0].setAnimation(Actor.ALT_WALK_LEFT);
                if (canMoveAgainstObjects()) {
                    scrollViewAxisTwo(2);
                }
            }
        } else if (downPressed) {
            player.setFormation((byte) 3);
            if (!dirty) {
                actors[0].setAnimation(Actor.WALK_RIGHT);
                for (int i = 1; i < game.partyMembers.length; i++) {
                    if (game.partyMembers[i] != 0) {
                        stepTowardTarget(actors[i], followerSlots[i - 1]);
                    }
                }
                if (canMove()) {
                    scrollViewAxisTwo(3);
                    shiftHistory();
                    player.histX[0] = player.x;
                    player.histY[0] = player.y;
                    historyCount++;
                }
            } else {
                actors[0].setAnimation(Actor.ALT_WALK_RIGHT);
                if (canMoveAgainstObjects()) {
                    scrollViewAxisTwo(3);
                }
            }
        } else if (actionPressed) {
            clearKeyFlags();
            if (player.triggered) {
                if (player.eventCode == 5) {
                    startDialog(player.eventCode, 50, 0);
                } else if (player.eventCode == 9) {
                    startDialog(player.eventCode, 32, 0);
                } else if (player.eventCode == 107) {
                    startDialog(107, 0, 0);
                } else if (player.eventCode == 108) {
                    startDialog(108, 1, 0);
                } else if (player.eventCode == 109) {
                    startDialog(109, 2, 0);
                } else if (player.eventCode == 110) {
                    startDialog(110, 0, 0);
                } else if (player.eventCode == 111) {
                    startDialog(111, 0, 0);
                } else if (player.eventCode == 112) {
                    startDialog(112, 0, 0);
                } else if (player.eventCode == 113) {
                    startDialog(113, 0, 0);
                } else if (player.eventCode == 114) {
                    startDialog(114, 1, 0);
                } else if (player.eventCode == 106) {
                    startDialog(106, 8, 0);
                } else if (player.eventCode == 115) {
                    startDialog(115, 9, 0);
                } else if (player.eventCode == 100 || player.eventCode == 101) {
                    startStory(100);
                } else if (player.eventCode == 102 || player.eventCode == 103) {
                    startStory(101);
                } else if (player.eventCode == 105 || player.eventCode == 104) {
                    startStory(102);
                } else if (player.eventCode == 65) {
                    // The first test can already set state to 1. In that case the second test is
                    // skipped and no Choice is made.
                    if (actors[player.targetIndex].state != 1) {
                        actors[player.targetIndex].setAnimation(1);
                        markUsedSlot(state, player.targetIndex);
                        handleCommand(28);
                    }
                    if (actors[player.targetIndex].state != 1) {
                        choice = null;
                        choice = new Choice(choiceParam);
                        if (choice.result == 0) {
                            actors[player.targetIndex].setAnimation(1);
                            markUsedSlot(state, player.targetIndex);
                            handleCommand(28);
                        } else if (choice.result == 1) {
                            // The Choice is marked used straight away only when counts[1] has
                            // reached its limit. Otherwise the method hands off through command 50
                            // with currentIndex 1.
                            if (counts[1] >= eventLimits[1]) {
                                actors[player.targetIndex].setAnimation(1);
                                markUsedSlot(state, player.targetIndex);
                                handleCommand(28);
                            } else {
                                currentIndex = 1;
                                handleCommand(50);
                            }
                        }
                    }
                }
                // Event code 5 also matches the first branch above. That code starts a second
                // dialog after the first one.
                if (player.eventCode == 5) {
                    startDialog(30, 0, 1);
                }
            }
        } else if (!dirty) {
            actors[0].setAnimation(player.facing + 4);
            for (int i = 1; i < game.partyMembers.length; i++) {
                if (game.partyMembers[i] != 0) {
                    Actor actor;
                    if ((actor = actors[i]).state == Actor.WALK_DOWN) {
                        actor.setAnimation(Actor.STAND_DOWN);
                    }
                    if (actor.state == 0) {
                        actor.setAnimation(Actor.STAND_UP);
                    }
                    if (actor.state == Actor.WALK_LEFT) {
                        actor.setAnimation(Actor.STAND_LEFT);
                    }
                    if (actor.state == Actor.WALK_RIGHT) {
                        actor.setAnimation(Actor.STAND_RIGHT);
                    }
                }
            }
        } else {
            actors[0].setAnimation(player.facing + 8);
        }
        // actors[0] is synced again here because the branches above may have moved player after
        // the sync at the top. The early returns in the battleFlag branch skip this step.
        actors[0].x = player.x;
        actors[0].y = player.y;
    }

    private void setDialogText(String string) {
        currentSpeaker = string;
        handleCommand(27);
    }

    private void loadSceneObjects() {
        placeSprite(1, RoleSystem.heroState[2], RoleSystem.heroState[0], RoleSystem.heroState[1]);
        for (int i = 1; i < game.partyMembers.length; i++) {
            if (game.partyMembers[i] != 0) {
                placeSprite(game.partyMembers[i] + 1, 1, RoleSystem.heroState[0], RoleSystem.heroState[1]);
            }
        }
        // The stored hero position is in pixels. It is turned into 16-pixel tile units and later
        // passed as the start point for the path probe in initLevel2.
        bonus = RoleSystem.heroState[0] / 16;
        cursorX = RoleSystem.heroState[1] / 16;
        int npcIndex = 0;
        // labels2 and eventQueue are parallel lists. Entry i of eventQueue is the int record for
        // name i, and data[0] picks the kind of entry.
        for (int i = 0; i < labels2.size(); i++) {
            String string = (String) labels2.elementAt(i);
            int[] data;
            if ((data = (int[]) eventQueue.elementAt(i))[0] == 0) {
                // Map coordinates are stored as two 7-bit halves, high part first: (data[1] << 7)
                // + data[2]. For example, data[1] = 2 and data[2] = 5 give 2 * 128 + 5 = 261.
                int posX = (data[1] << 7) + data[2];
                int Y = (data[3] << 7) + data[4];
                int frame = data[5];
                Sprite sprite = new Sprite(new StringBuffer("/scene/").append(string).append(".sprite").toString(),
                    new StringBuffer("/scene/").append(string).append(".png").toString());
                (actors[spriteCount] = new Actor(sprite)).x = posX;
                actors[spriteCount].y = Y;
                actors[spriteCount].setAnimation(frame);
                actors[spriteCount].active = true;
                actors[spriteCount].index = spriteCount++;
            }
            if (data[0] == 1) {
                int frame = data[5];
                int posX = (data[1] << 7) + data[2];
                int Y = (data[3] << 7) + data[4];
                Sprite sprite = new Sprite(new StringBuffer("/scene/").append(string).append(".sprite").toString(),
                    new StringBuffer("/scene/").append(string).append(".png").toString());
                (objects[objectCount] = new MapObject(sprite, frame)).zOrder = -1;
                objects[objectCount].x = posX;
                objects[objectCount].y = Y;
                objects[objectCount].setFrame(frame);
                objects[objectCount++].visible = true;
            }
            // npcIndex counts only kind-2 entries. It is the column used in eventFlags[state], so
            // the order of these entries in the scene file matters.
            if (data[0] == 2) {
                if (eventFlags[state][npcIndex]) {
                    spawnSceneSprite(string, (data[1] << 7) + data[2], (data[3] << 7) + data[4], 1, data[6]);
                } else {
                    spawnSceneSprite(string, (data[1] << 7) + data[2], (data[3] << 7) + data[4], 0, data[6]);
                }
                npcIndex++;
            }
            if (data[0] == 3) {
                int posX = (data[1] << 7) + data[2];
                int Y = (data[3] << 7) + data[4];
                int frame = data[5];
                int extraA = data[7];
                int endX = (data[8] << 7) + data[9];
                int endY = (data[10] << 7) + data[11];
                int layer = data[6];
                Sprite sprite = new Sprite(new StringBuffer("/scene/").append(string).append(".sprite").toString(),
                    new StringBuffer("/scene/").append(string).append(".png").toString());
                (actors[spriteCount] = new Actor(sprite)).radius = 64;
                actors[spriteCount].x = posX;
                actors[spriteCount].y = Y;
                actors[spriteCount].pathStartX = extraA;
                actors[spriteCount].pathStartY = endX;
                actors[spriteCount].pathEnd = endY;
                actors[spriteCount].setAnimation(frame);
                actors[spriteCount].active = true;
                actors[spriteCount].layer = layer;
                actors[spriteCount].index = spriteCount++;
            }
            if (data[0] == 4) {
                if (data[6] == 63) {
                    spawnNpc(string, (data[1] << 7) + data[2], (data[3] << 7) + data[4], data[5], data[6], data[7]);
                } else if (data[6] != 1) {
                    spawnSprite(string, (data[1] << 7) + data[2], (data[3] << 7) + data[4], data[5], data[6], data[7]);
                }
            }
        }
        // These sprites are added after the scene file's entries for fixed state and sceneId
        // pairs. Their coordinates are already in pixels, not 7-bit pairs.
        if (state == 0) {
            if (sceneId == 10 || sceneId == 20 || sceneId == 31 || sceneId == 33) {
                spawnSprite("wh000", 96, 201, 0, 68, 0);
            }
            if (sceneId == 17) {
                spawnSprite("wh000", 183, 111, 0, 68, 0);
            }
            if (sceneId == 21 || sceneId == 22) {
                spawnSprite("wh000", 169, 256, 0, 68, 0);
            }
            if (sceneId == 29) {
                spawnSprite("wh000", 206, 312, 0, 68, 0);
            }
            if (sceneId == 40 || sceneId == 41 || sceneId == 48) {
                spawnSprite("wh000", 124, 82, 0, 68, 0);
            }
            if (sceneId == 43) {
                spawnSprite("wh000", 52, 277, 0, 68, 0);
            }
            if (sceneId == 45) {
                spawnSprite("wh000", 61, 128, 0, 68, 0);
            }
        }
        if (state == 6) {
            if (sceneId == 12 || sceneId == 31 || sceneId == 33) {
                spawnSprite("wh000", 550, 353, 0, 68, 0);
            }
            if (sceneId == 20) {
                spawnSprite("wh000", 550, 290, 0, 68, 0);
            }
            if (sceneId == 14) {
                spawnSprite("wh000", 68, 345, 0, 68, 0);
            }
        }
        if (state == 9 && sceneId == 14) {
            spawnSprite("wh000", 320, 235, 0, 68, 0);
        }
        if (state == 23 && sceneId == 49) {
            spawnSprite("zd040", 163, 146, 0, 92, 0);
        }
        if (state == 19 && sceneId == 37) {
            spawnSprite("wh000", 384, 480, 0, 68, 0);
        }
        if (state == 25 && sceneId == 43) {
            spawnSprite("jian0", 137, 106, 0, 91, 0);
        }
        // States 27 to 30 each place one object at fixed coordinates. Its third argument, 1 or 0,
        // comes from chestOpened[0..3].
        if (state == 27) {
            if (chestOpened[0]) {
                spawnObject("zd044", 100, 1, 25, 147);
            } else {
                spawnObject("zd044", 100, 0, 25, 147);
            }
        }
        if (state == 28) {
            if (chestOpened[1]) {
                spawnObject("zd044", 100, 1, 214, 81);
            } else {
                spawnObject("zd044", 100, 0, 214, 81);
            }
        }
        if (state == 29) {
            if (chestOpened[2]) {
                spawnObject("zd044", 100, 1, 140, 253);
            } else {
                spawnObject("zd044", 100, 0, 140, 253);
            }
        }
        if (state == 30) {
            if (chestOpened[3]) {
                spawnObject("zd044", 100, 1, 92, 80);
            } else {
                spawnObject("zd044", 100, 0, 92, 80);
            }
        }
    }

    private void initLevel2() {
        try {
            fadeAlpha = 0;
            cachedTileX = 0;
            frameCounter = 0;
            keyMode = 11;
            isFullscreen = false;
            // Every actor and object slot is emptied and the counters set to zero before the scene
            // file fills them again. loadSceneObjects writes from index 0.
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
            spriteCount = 0;
            for (int i = 0; i < objects.length; i++) {
                objects[i] = null;
            }
            objectCount = 0;
            repaintAndCount();
            // A new array is made on every call, so all three null checks always pass and the
            // icons are loaded again each time.
            if ((iconImages = new Image[3])[0] == null) {
                iconImages[0] = ImageLoader.loadImage("/ui/b0.png");
            }
            if (iconImages[1] == null) {
                iconImages[1] = ImageLoader.loadImage("/ui/b1.png");
            }
            if (iconImages[2] == null) {
                iconImages[2] = ImageLoader.loadImage("/ui/bn.png");
            }
            loadUiIcons();
            repaintAndCount();
            String string = "/map/";
            headerText = null;
            repaintAndCount();
            labels2 = new Vector();
            eventQueue = new Vector();
            // These state and scene pairs use the scene file with the "n_" prefix, and two more
            // pairs use fixed end files. Every other case uses GameResources.sceneFiles[state].
            if (sceneId == 2 && state == 2 || (sceneId == 10 || sceneId == 11) && state == 6 || sceneId == 30 && state == 26 || sceneId == 38 && state == 1
                || sceneId == 39 && state == 7) {
                loadLabels(new StringBuffer(String.valueOf(string)).append("n_").append(GameResources.sceneFiles[state]).toString());
            } else if (sceneId == 48 && state == 23) {
                loadLabels(new StringBuffer(String.valueOf(string)).append("jt1_end0.scene").toString());
            } else if (sceneId == 49 && state == 23) {
                loadLabels(new StringBuffer(String.valueOf(string)).append("jt1_end1.scene").toString());
            } else {
                loadLabels(new StringBuffer(String.valueOf(string)).append(GameResources.sceneFiles[state]).toString());
            }
            repaintAndCount();
            // headerText is set to null just before this. The map name here is expected to come
            // from loadLabels, and it is built after that call for this reason.
            loadMap(new StringBuffer(String.valueOf(string)).append(headerText).append(".map").toString());
            repaintAndCount();
            loadSceneObjects();
            repaintAndCount();
            int x = bonus;
            int y = cursorX;
            player = new Actor(0);
            if (inGame) {
                this.probeMovePath(x, y);
            } else {
                this.probeMovePadded(x, y);
            }
            actors[0].x = player.x;
            actors[0].y = player.y;
            actors[0].setAnimation(menuLevel);
            player.facing = menuLevel;
            // menuLevel holds a facing value from updateGameLogic and is also used directly as an
            // animation index. Values 4 to 7 are brought down to 0 to 3 so they are valid facings.
            if (player.facing > 3) {
                player.facing -= 4;
            }
            if (dirty) {
                actors[0].setAnimation(player.facing + 8);
            }
            repaintAndCount();
            // The whole trail starts at the spawn point, so followers do not walk toward old
            // positions.
            for (int i = 0; i < player.histX.length; i++) {
                player.histX[i] = player.x;
                player.histY[i] = player.y;
            }
            headerText = null;
            repaintAndCount();
            resetTarget();
            repaintAndCount();
            spawnParticles();
            repaintAndCount();
            dragActive = false;
            setState(8);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
