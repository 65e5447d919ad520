import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas
    extends Canvas
    implements Runnable
{
	private int baseValue = 128;
	private static boolean inputLocked = false;
	private String[] textLines = null;
	private String[] textLines2 = null;
	private int dialogTarget = 0;
	private int cursor = 0;
	private int cursorX = 0;
	private int cursorY = 0;
	private boolean blinking;
	private int bonus;
	private String[] menuItems;
	public int state;
	private static int frameCount = 0;
	private int menuIndex;
	private String[] menuLabels;
	private int menuCount;
	static int lastKeyCode = -1;
	private static int debugNavigation = 0;

	private iApp app;

	// ===== 输入状态 =====
	static boolean confirmPressed = false;
	static boolean paused = false;
	static boolean actionPressed = false;
	static boolean keyLeft = false;
	static boolean keyRight = false;
	static boolean isBattleMode = false;
	static boolean downPressed = false;

	private static boolean busy = false;
	private static boolean anyKeyDown = false;
	private static boolean flag = false;
	private static boolean hasReturned = false;
	private static boolean isBossDefeated = false;
	private static boolean blinkFlag = false;

	private int spriteCount;
	private static int objectCount;
	private static Image[] images = new Image[100];
	private Actor player;
	private Actor[] actors;
	private MapObject[] objects;
	private Effect[] particles;
	private static Image[] portraitImages = null;
	private static Image[] frameImages = null;
	private Image backgroundImage;
	private boolean scriptChanged;
	private static int particleCount;
	private static int fadeAlpha = 0;
	private int bossIndex;
	private int menuLevel;
	private boolean dragging;
	private boolean dragging2;
	private boolean dragByKeys;
	private boolean hasAutoSave;
	private int anchorX;
	private int anchorY;
	private int defense;
	private int dragActor;
	private int dragDir;
	private boolean dirty;
	private boolean movedThisFrame;
	private boolean isPurchasing;
	private int cameraX;
	private int cameraY;
	private int columns;
	private int tileWidth;
	private int tileSize;
	private boolean repositioned;
	GameData game;
	private boolean battleEnded;
	private int[][] mapEvents;
	private boolean endingFlag;
	public static int currentStage = 0;
	static Image[] buttonImages = null;
	static Image[] itemImages = null;
	static Image[] skillImages = null;
	private boolean[] chestOpened;
	private int[][] script;
	private int eventIndex;
	private boolean isEventRunning;
	private boolean blackout;
	private boolean cgShown;
	private boolean isMusicPlaying;
	private int eventTimer;
	private boolean chasing;
	private int chaseTarget;
	private boolean inGame;
	private int attempts;
	private boolean isFullscreen;
	private boolean hasTarget;
	private int moveTargetX;
	private int colCount;
	private int maxCols;
	private int maxRows;
	private boolean animDone;
	static int sceneId = 0;
	private Image animImage;
	private int chatTimer;
	private int[] chatIndices;
	private Sprite dialog2;
	private int dialogTarget2;
	private int choiceKind;
	private int choiceResult;
	private String[] choices;
	private String choicePrompt;
	public static boolean debugShow = false;
	static int commandParam = 0;

	/**
	 * Runs one frame of world logic. Any exception is caught at the bottom and printed, so one bad
	 * frame does not stop the caller's loop, but the rest of that frame's steps are skipped.
	 */
	private void update()
	{
		try {
			for (int i = 0; i < objectCount; ++i) {
				MapObject mol;
				if (objects[i] == null || !objects[i].enabled || !(mol =
						objects[i]).enabled) continue;
				mol.sprite.advance();
			}
			if (state == 11 || state == 12 || state == 16 || state == 17 ||
					state == 18) {
				// Weather particles only run in these scene states. Kinds 0 and 1 fall and wrap to
				// just above the top. Kinds 2 and 3 rise and wrap back to the bottom band of the
				// map.
				for (int i = 0; i < particleCount; ++i) {
					if (particles[i] == null) continue;
					Effect mr = particles[i];
					int type = mr.kind;
					// Map height in pixels, used as the wrap boundary. For example, 20 columns
					// times 16 gives 320.
					int fH = columns * tileSize;

					if (type == 0 || type == 1) {
						mr.velX = ImageLoader.random(2);
						mr.posX += mr.velX;
						mr.posY += mr.velY;
						// A particle that falls past the bottom restarts 1 to 10 pixels above the
						// top, so the fall stays continuous.
						if (mr.posY > fH)
							mr.posY = -ImageLoader.random(1, 10);
					}
					if (mr.kind == 2 || mr.kind == 3) {
						mr.posY -= mr.velY;
						// A rising particle that passes the top restarts within the last 10 pixels
						// of the map height.
						if (mr.posY < 0) mr.posY = ImageLoader.random(fH -
								10, fH);
					}
				}
			}

			for (int i = 0; i < spriteCount; ++i) {
				if (actors[i] == null) continue;
				if (actors[i].active) {
					if (!chasing) actors[i].advance();

					// Scripted push of one actor. It moves a fixed step each frame until its
					// distance from the anchor reaches the range stored in defense. With a range
					// of 32 and steps of 4, this takes 8 frames. On arrival the push state is
					// cleared, input is unlocked, and the script step counter advances.
					if (dragging2 && dragActor == actors[i].id) {
						Actor man = actors[i];
						// The normal push steps 4 pixels per frame and plays a walk or key
						// animation. The hasAutoSave variant below steps 6 pixels and leaves the
						// animation unchanged.
						if (!hasAutoSave) {
							// Directions are 0 up, 1 down, 2 left and 3 right, matching the signs
							// applied to y and x below.
							if (dragDir == 0) {
								int val = Math.abs(man.y - anchorY);
								if (val >= defense) {
									dragging2 = false;
									inputLocked = false;
									anchorX = 0;
									anchorY = 0;
									defense = 0;
									if (!dragByKeys) {
										man.setAnim(Actor.STAND_UP);
									} else {
										man.setAnim(Actor.KEY_UP);
									}
									// Counts as one completed script step only during a scripted
									// scene.
									if (inGame) attempts++;
								} else {
									man.y -= 4;
									if (!dragByKeys) man.setAnim(0);
									else { man.setAnim(Actor.KEY_UP); }
									// The player is turned toward the same direction as the pushed
									// actor on every step.
									applyDirection(player, 0);
								}
							}
							if (dragDir == 1) {
								int val = Math.abs(man.y - anchorY);
								if (val >= defense) {
									dragging2 = false;
									inputLocked = false;
									anchorX = 0;
									anchorY = 0;
									defense = 0;
									if (!dragByKeys) man.setAnim(Actor.STAND_DOWN);
									else man.setAnim(Actor.KEY_DOWN);
									if (inGame) attempts++;
								} else {
									man.y += 4;
									if (!dragByKeys) man.setAnim(Actor.WALK_DOWN);
									else man.setAnim(Actor.KEY_DOWN);
									applyDirection(player, 1);
								}
							}
							if (dragDir == 2) {
								int val = Math.abs(man.x - anchorX);
								if (val >= defense) {
									dragging2 = false;
									inputLocked = false;
									anchorX = 0;
									anchorY = 0;
									defense = 0;
									if (!dragByKeys) man.setAnim(Actor.STAND_LEFT);
									else man.setAnim(Actor.KEY_LEFT);
									if (inGame) attempts++;
								} else {
									man.x -= 4;
									if (!dragByKeys) man.setAnim(Actor.WALK_LEFT);
									else man.setAnim(Actor.KEY_LEFT);
									applyDirection(player, 2);
								}
							}
							if (dragDir == 3) {
								int val = Math.abs(man.x - anchorX);
								if (val >= defense) {
									dragging2 = false;
									inputLocked = false;
									anchorX = 0;
									anchorY = 0;
									defense = 0;
									if (!dragByKeys) man.setAnim(Actor.STAND_RIGHT);
									else man.setAnim(Actor.KEY_RIGHT);
									if (inGame) attempts++;
								} else {
									man.x += 4;
									if (!dragByKeys) man.setAnim(Actor.WALK_RIGHT);
									else man.setAnim(Actor.KEY_RIGHT);
									applyDirection(player, 3);
								}
							}
						} else {
							if (dragDir == 0) {
								int val = Math.abs(man.y - anchorY);
								if (val >= defense) {
									dragging2 = false; inputLocked = false; anchorX = 0; anchorY = 0; defense = 0;
									if (inGame) attempts++;
								} else {
									man.y -= 6; applyDirection(player, 0);
								}
							}
							if (dragDir == 1) {
								int val = Math.abs(man.y - anchorY);
								if (val >= defense) {
									dragging2 = false; inputLocked = false; anchorX = 0; anchorY = 0; defense = 0;
									if (inGame) attempts++;
								} else {
									man.y += 6; applyDirection(player, 1);
								}
							}
							if (dragDir == 2) {
								int val = Math.abs(man.x - anchorX);
								if (val >= defense) {
									dragging2 = false; inputLocked = false; anchorX = 0; anchorY = 0; defense = 0;
									if (inGame) attempts++;
								} else {
									man.x -= 6; applyDirection(player, 2);
								}
							}
							if (dragDir == 3) {
								int val = Math.abs(man.x - anchorX);
								if (val >= defense) {
									dragging2 = false; inputLocked = false; anchorX = 0; anchorY = 0; defense = 0;
									if (inGame) attempts++;
								} else {
									man.x += 6; applyDirection(player, 3);
								}
							}
						}
					}

					if (actors[i].id != 0) {
						Actor man = actors[i];
						for (int k = 0; k < spriteCount; ++k) {
							if (actors[k] != null && actors[k].active && isOnScreen(actors[k]) && actors[k].id != 0) {
								Math.abs(actors[k].x - man.x);
								Math.abs(actors[k].y - man.y);
							}
						}
					}
				}

				// 敌人：追击玩家或巡逻，被击退后计时复活
				if (actors[i].id == 63) {
					if (battleEnded || inGame) break;
					Actor mn = actors[i];
					int dH = (mn.x - player.x) * (mn.x - player.x)
							+ (mn.y - player.y) * (mn.y - player.y);
					if (mn.id == 63) {
						if (mn.active) {
							// The player's centre point is converted to its top-left corner before
							// the collision test. The dirty flag suppresses encounters during
							// scripted pushes.
							if (mn.collidesWith(player.x - (player.width >> 1), player.y - (player.height >> 1), player, 0)
									&& !dirty) {
								int eventId = mn.index;
								int timerVal = mn.idleTimer;
								// mapEvents holds one (enemy index, idle timer) pair per
								// knocked-out enemy. Arrays are fixed size, so adding a pair
								// copies everything into a new array one row longer.
								if (mapEvents != null) {
									int[][] arr1 = new int[mapEvents.length][2];
									for (int j1 = 0; j1 < arr1.length; j1++) System.arraycopy(mapEvents[j1], 0, arr1[j1], 0, 2);
									mapEvents = null;
									mapEvents = new int[arr1.length + 1][2];
									for (int j2 = 0; j2 < arr1.length; j2++) System.arraycopy(arr1[j2], 0, mapEvents[j2], 0, 2);
									mapEvents[arr1.length][0] = eventId;
									mapEvents[arr1.length][1] = timerVal;
								} else {
									mapEvents = new int[1][2];
									mapEvents[0][0] = eventId;
									mapEvents[0][1] = timerVal;
								}
								mn.active = false;
								// battleEnded stops further enemy processing and the normal
								// movement logic until it is cleared elsewhere.
								battleEnded = true;
								storeHeroPosition();
							}
							// The squared distance is compared, so 2500 means within 50 pixels.
							// Inside that radius the enemy chases at speed 5, and it steps back if
							// it has moved onto blocked tiles.
							if (dH < 2500 && !dirty) {
								mn.moveSpeedX = 5;
								mn.moveSpeedY = 5;
								mn.chase(player);
								if (isClearOfTiles(mn)) mn.revert();
							} else {
								// Otherwise the enemy patrols at speed 2. Behaviour 1 bounces left
								// and right, and behaviour 2 bounces up and down, turning whenever
								// the next step is blocked.
								mn.moveSpeedX = 2;
								mn.moveSpeedY = 2;
								if (mn.behavior == 1) {
									if (debugNavigation == 1) mn.facing = 2;
									if (isClearOfTiles(mn)) mn.revert();
									else if (mn.facing == 2) mn.facing = 3;
									else if (mn.facing == 3) mn.facing = 2;
								} else if (mn.behavior == 2) {
									if (debugNavigation == 1) mn.facing = 0;
									if (isClearOfTiles(mn)) mn.revert();
									else if (mn.facing == 0) mn.facing = 1;
									else if (mn.facing == 1) mn.facing = 0;
								}
								// Leash: once more than 30 pixels from home on an axis, the enemy
								// is turned back toward home.
								if (mn.x > mn.homeX + 30) mn.facing = 2;
								if (mn.x < mn.homeX - 30) mn.facing = 3;
								if (mn.y > mn.homeY + 30) mn.facing = 0;
								if (mn.y < mn.homeY - 30) mn.facing = 1;
							}
						} else {
							// One tick per frame while knocked out. The saved pair is updated so
							// the remaining time stays in step with the enemy.
							mn.idleTimer++;
							int eventId = mn.index;
							int timerVal = mn.idleTimer;
							if (mapEvents != null) {
								for (int j = 0; j < mapEvents.length; j++) {
									if (mapEvents[j][0] == eventId) {
										mapEvents[j][1] = timerVal;
										break;
									}
								}
							}
							// After 300 frames the enemy respawns at home and its pair is removed.
							// If it was the only pair, the array becomes null rather than empty.
							if (mn.idleTimer > 300) {
								mn.idleTimer = 0;
								mn.active = true;
								mn.x = mn.homeX;
								mn.y = mn.homeY;
								int removeId = mn.index;
								if (mapEvents != null) {
									boolean found = false;
									int foundAt = 0;
									for (int j = 0; j < mapEvents.length; j++) {
										if (mapEvents[j][0] == removeId) {
											found = true;
											foundAt = j;
											break;
										}
									}
									if (found) {
										if (mapEvents.length == 1) {
											mapEvents = null;
										} else {
											int[][] arr2 = new int[mapEvents.length - 1][2];
											for (int k2 = 0; k2 < arr2.length; k2++) {
												// Rows before the removed one are copied as they
												// are. Rows after it shift down by one.
												if (k2 < foundAt) System.arraycopy(mapEvents[k2], 0, arr2[k2], 0, 2);
												else if (k2 >= foundAt) System.arraycopy(mapEvents[k2 + 1], 0, arr2[k2], 0, 2);
											}
											mapEvents = null;
											mapEvents = new int[arr2.length][2];
											for (int j3 = 0; j3 < mapEvents.length; j3++) System.arraycopy(arr2[j3], 0, mapEvents[j3], 0, 2);
										}
									}
								}
							}
						}
					}
				}
			}

			if (movedThisFrame && !dragging) {
				String command = null;
				String sc = command.substring(0, 2);
				int val = Integer.parseInt(command.substring(2));
				if (sc.equals("go")) {
					resetPlayerAt(val / 100, val % 100);
					movedThisFrame = false;
				}
				if (sc.equals("to")) {
					enterMap(val / 10000, val % 10000 / 100, val % 100);
					movedThisFrame = false;
				}
				sc.equals("mm");
			}
			// Scripted scene. The direction flags drive scrolling, and script rows advance one
			// step at a time.
			if (inGame) {
				if (keyLeft) {
					player.setDirection((byte) 0); scrollViewAxisTwo(0);
				} else if (keyRight) {
					player.setDirection((byte) 1); scrollViewAxisTwo(1);
				} else if (isBattleMode) {
					player.setDirection((byte) 2); scrollViewAxisTwo(2);
				} else if (downPressed) {
					player.setDirection((byte) 3); scrollViewAxisTwo(3);
				}
				if (!animDone) {
					// 执行当前步骤的剧本指令
					for (int i = 0; i < script.length; i++) {
						if (attempts != i) continue;
						switch (script[i][0]) {
						case 0:
							moveToSprite(script[i][1]);
							startDialog(script[i][1], script[i][2], script[i][3]);
							break;
						case 1: {
							int id = script[i][1];
							int pathId = script[i][2];
							// A chase starts only once. The chase block below ends it when the
							// target's path reports finished.
							if (!chasing) {
								chasing = true;
								chaseTarget = id;
								for (int k = 0; k < spriteCount; k++) {
									if (actors[k] != null && actors[k].id == id) {
										actors[k].setPatrol(pathId);
										moveToSprite(id);
									}
								}
							}
						} break;
						case 2: {
							int mapX = script[i][1], mapY = script[i][2];
							if (!hasTarget) {
								// The player's position is saved in maxCols and maxRows so that
								// command 4 can return the player there later.
								maxCols = player.x;
								maxRows = player.y;
								hasTarget = true;
								// Map pixel coordinates are divided by 16 to get a tile target.
								// For example, 160 becomes tile 10.
								moveTargetX = mapX / 16;
								colCount = mapY / 16;
								player.moveSpeedX = 16;
								player.moveSpeedY = 16;
								// Input stays locked until the auto-walk below reaches the tile.
								inputLocked = true;
							}
						} break;
						case 3: {
							int ms = script[i][1];
							// Starts a wait of the given length. It ends in the check at the
							// bottom once eventIndex passes eventTimer.
							if (!isMusicPlaying) {
								isMusicPlaying = true;
								eventTimer = ms;
								eventIndex = 0;
							}
						} break;
						case 4:
							resetPlayerAt(maxCols, maxRows);
							break;
						case 5: {
							int id = script[i][1], atype = script[i][2];
							for (int k = 0; k < spriteCount; k++) {
								if (actors[k] != null && actors[k].id == id) actors[k].setAnim(atype);
							}
							// Instant commands advance to the next script row in the same frame
							// they run.
							if (inGame) attempts++;
						} break;
						case 6:
							isEventRunning = false;
							setDialogText(ImageLoader.loadLine("/say/jh.say", script[i][1]));
							break;
						case 7: {
							int id = script[i][1], dir = script[i][2], range = script[i][3];
							dragByKeys = false;
							hasAutoSave = false;
							dirty = false;
							if (!dragging2) {
								for (int k = 0; k < spriteCount; k++) {
									if (actors[k] != null && actors[k].id == id) {
										anchorX = actors[k].x;
										anchorY = actors[k].y;
										moveToSprite(id);
									}
								}
								dragDir = dir;
								dragActor = id;
								defense = range;
								inputLocked = true;
								dragging2 = true;
							}
						} break;
						case 8: {
							int id = script[i][1], show = script[i][2];
							for (int k = 0; k < spriteCount; k++) {
								if (actors[k] != null && actors[k].id == id) {
									if (show == 0) actors[k].active = false;
									if (show == 1) actors[k].active = true;
								}
							}
							if (inGame) attempts++;
						} break;
						case 9: {
							int id = script[i][1];
							if (!hasTarget) {
								for (int k = 0; k < spriteCount; k++) {
									if (actors[k] != null && actors[k].id == id) {
										moveTargetX = actors[k].x / tileSize;
										colCount = actors[k].y / tileSize;
									}
								}
								maxCols = player.x;
								maxRows = player.y;
								hasTarget = true;
								player.moveSpeedX = 16;
								player.moveSpeedY = 16;
								inputLocked = true;
							}
						} break;
						case 10: {
							int key = script[i][1];
							isEventRunning = false;
							resetAnim();
							chatTimer += 1;
							chatTimer = 0;
							// Command 10 ends the scene. Key 0 just returns control. Keys 1 to 3
							// also hide actors with id 88 and advance sceneId. Key 3 then branches
							// on sceneId to the next map, battle or boss state.
							if (key == 0) {
								inGame = false;
								inputLocked = false;
								attempts = 0;
								isFullscreen = false;
							} else if (key == 1) {
								for (int i1 = 0; i1 < spriteCount; i1++) {
									if (actors[i1] != null && actors[i1].id == 88) actors[i1].active = false;
								}
								// Every trail point is reset to the player's position, and party
								// actors are placed on actors[0], so followers do not trail in
								// from old positions.
								for (int i1 = 0; i1 < player.trailX.length; i1++) {
									player.trailX[i1] = player.x;
									player.trailY[i1] = player.y;
								}
								for (int i1 = 1; i1 < game.partyMembers.length; i1++) {
									if (game.partyMembers[i1] != 0) {
										actors[i1].x = actors[0].x;
										actors[i1].y = actors[0].y;
									}
								}
								blackout = false;
								dirty = false;
								inGame = false;
								inputLocked = false;
								attempts = 0;
								sceneId++;
							} else if (key == 2) {
								for (int i1 = 0; i1 < spriteCount; i1++) {
									if (actors[i1] != null && actors[i1].id == 88) actors[i1].active = false;
								}
								blackout = false;
								inGame = false;
								inputLocked = false;
								attempts = 0;
								// These scene ids set endingFlag when they close with key 2.
								if (sceneId == 5 || sceneId == 10 || sceneId == 14 || sceneId == 18 || sceneId == 25
										|| sceneId == 29 || sceneId == 43 || sceneId == 45 || sceneId == 46 || sceneId == 48) {
									endingFlag = true;
								}
								sceneId++;
								battleEnded = true;
							} else if (key == 3) {
								for (int i1 = 0; i1 < spriteCount; i1++) {
									if (actors[i1] != null && actors[i1].id == 88) actors[i1].active = false;
								}
								dirty = false;
								inGame = false;
								inputLocked = false;
								attempts = 0;
								// Each branch raises sceneId before calling startBattle, so the
								// battle receives the new scene id.
								if (sceneId == 2) {
									sceneId++;
									blackout = false;
									menuLevel = 1;
									enterMap(1, 8, 6);
								} else if (sceneId == 3) {
									sceneId++;
									menuLevel = 1;
									startBattle(sceneId);
									enterMap(3, 10, 16);
								} else if (sceneId == 6) {
									sceneId++;
									menuLevel = 1;
									startBattle(sceneId);
									enterMap(4, 10, 16);
								} else if (sceneId == 11) {
									sceneId++;
									blackout = false;
									menuLevel = 0;
									enterMap(6, 20, 35);
								} else if (sceneId == 12) {
									sceneId++;
									menuLevel = 0;
									startBattle(sceneId);
									enterMap(8, 9, 18);
								} else if (sceneId == 15) {
									sceneId++;
									menuLevel = 0;
									startBattle(sceneId);
									enterMap(8, 9, 18);
								} else if (sceneId == 16) {
									sceneId++;
									blackout = false;
									menuLevel = 0;
									enterMap(8, 10, 10);
								} else if (sceneId == 22) {
									sceneId++;
									menuLevel = 0;
									startBattle(sceneId);
									enterMap(15, 9, 18);
								} else if (sceneId == 23) {
									sceneId++;
									menuLevel = 0;
									startBattle(sceneId);
									enterMap(16, 9, 13);
								} else if (sceneId == 27) {
									sceneId++;
									menuLevel = 1;
									startBattle(sceneId);
									enterMap(26, 9, 13);
								} else if (sceneId == 30) {
									sceneId++;
									game.addMember(2);
									blackout = false;
									bossIndex = 2;
									setState(43);
								} else if (sceneId == 31) {
									sceneId++;
									game.removeMember(2);
									game.removeMember(3);
									menuLevel = 1;
									startBattle(sceneId);
									enterMap(14, 6, 15);
								} else if (sceneId == 33) {
									sceneId++;
									menuLevel = 1;
									startBattle(sceneId);
									enterMap(8, 6, 15);
								} else if (sceneId == 34) {
									sceneId++;
									menuLevel = 1;
									startBattle(sceneId);
									enterMap(7, 9, 13);
								} else if (sceneId == 35) {
									sceneId++;
									blackout = false;
									menuLevel = 1;
									game.addMember(2);
									game.addMember(3);
									enterMap(19, 25, 28);
								} else if (sceneId == 37) {
									sceneId++;
									menuLevel = 1;
									game.removeMember(1);
									startBattle(sceneId);
									enterMap(1, 10, 10);
								} else if (sceneId == 38) {
									sceneId++;
									menuLevel = 1;
									startBattle(sceneId);
									enterMap(7, 9, 13);
								} else if (sceneId == 39) {
									sceneId++;
									blackout = false;
									bossIndex = 3;
									setState(43);
								} else if (sceneId == 41) {
									sceneId++;
									blackout = false;
									bossIndex = 4;
									setState(43);
								} else if (sceneId == 47) {
									sceneId++;
									blackout = false;
									bossIndex = 5;
									setState(43);
								} else if (sceneId == 49) {
									sceneId++;
									blackout = false;
									bossIndex = 6;
									setState(43);
								}
							}
						} break;
						case 11: {
							int id = script[i][1], posX = script[i][2], posY = script[i][3];
							for (int k = 0; k < spriteCount; k++) {
								if (actors[k] != null && actors[k].id == id) {
									actors[k].x = posX;
									actors[k].y = posY;
								}
							}
							if (inGame) attempts++;
						} break;
						case 12: {
							int key = script[i][1], cgX = script[i][2], cgY = script[i][3];
							// Keys 10 and 16 start fully faded at 255. Key 13 starts clear at 0.
							if (key == 10 || key == 16) fadeAlpha = 255;
							if (key == 13) fadeAlpha = 0;
							animDone = true;
							chatIndices[0] = key;
							chatIndices[1] = cgX;
							chatIndices[2] = cgY;
							dialog2 = null;
						} break;
						case 13: {
							int cmd = script[i][1];
							choiceKind = cmd;
							choiceResult = 0;
							choices = null;
							choicePrompt = null;
							// Choice set 2 has no prompt, so choicePrompt stays null.
							switch (cmd) {
							case 0:
								choicePrompt = "是否向慕容攻击？";
								choices = new String[2];
								choices[0] = "是";
								choices[1] = "否";
								break;
							case 1:
								choicePrompt = "真的要向慕容攻击？";
								choices = new String[2];
								choices[0] = "是";
								choices[1] = "否";
								break;
							case 2:
								choices = new String[2];
								choices[0] = "以攻代守";
								choices[1] = "以柔克刚";
								break;
							default:
								break;
							}
							handleCommand(40);
						} break;
						case 14:
							commandParam = script[i][1];
							handleCommand(50);
							break;
						case 15: {
							int dialogNo = script[i][1], mapNo = script[i][2];
							dialogTarget2 = dialogNo;
							animDone = true;
							chatIndices[0] = mapNo;
							chatIndices[1] = 0;
							chatIndices[2] = 0;
							handleCommand(29);
						} break;
						case 16:
							blackout = true;
							if (inGame) {
								attempts++;
								debugNavigation = 0;
							}
							break;
						case 17:
							blackout = false;
							if (inGame) {
								attempts++;
								debugNavigation = 0;
							}
							break;
						case 18:
							moveToSprite(1);
							isEventRunning = true;
							setDialogText(ImageLoader.loadLine("/say/help.say", script[i][1]));
							break;
						case 19: {
							int id = script[i][1];
							int px = 0, py = 0;
							cameraY = 0;
							cameraX = 0;
							player.x = 0;
							player.y = 0;
							player.prevX = 0;
							player.prevY = 0;
							repositioned = true;
							for (int k = 0; k < spriteCount; k++) {
								if (actors[k] != null && actors[k].id == id) {
									px = actors[k].x;
									py = actors[k].y;
								}
							}
							// The player and camera are zeroed first, then placed by markPath at
							// the found actor's position. If no actor matches, the position stays
							// at 0,0.
							markPath(px, py);
							inputLocked = false;
							player.facing = 1;
							if (inGame) attempts++;
						} break;
						case 20: {
							int id = script[i][1], dir = script[i][2], range = script[i][3];
							// Same as command 7, except key animations are used (20) or the faster
							// animation-free push (21). Both set dirty, which blocks encounters
							// and switches.
							dragByKeys = true;
							hasAutoSave = false;
							dirty = true;
							if (!dragging2) {
								for (int k = 0; k < spriteCount; k++) {
									if (actors[k] != null && actors[k].id == id) {
										anchorX = actors[k].x;
										anchorY = actors[k].y;
										moveToSprite(id);
									}
								}
								dragDir = dir;
								dragActor = id;
								defense = range;
								inputLocked = true;
								dragging2 = true;
							}
						} break;
						case 21: {
							int id = script[i][1], dir = script[i][2], range = script[i][3];
							dragByKeys = false;
							hasAutoSave = true;
							dirty = true;
							if (!dragging2) {
								for (int k = 0; k < spriteCount; k++) {
									if (actors[k] != null && actors[k].id == id) {
										anchorX = actors[k].x;
										anchorY = actors[k].y;
										moveToSprite(id);
									}
								}
								dragDir = dir;
								dragActor = id;
								defense = range;
								inputLocked = true;
								dragging2 = true;
							}
						} break;
						case 22:
							// CG images exist only for scenes 4 and 10. For other scenes, cgShown
							// shows whatever animImage already holds.
							if (sceneId == 4) {
								fadeAlpha = 255;
								animImage = ImageLoader.loadImage("/cg/cg0.png");
							}
							if (sceneId == 10) {
								animImage = ImageLoader.loadImage("/cg/cg1.png");
							}
							cgShown = true;
							if (inGame) {
								attempts++;
								debugNavigation = 0;
							}
							break;
						case 23:
							cgShown = false;
							if (inGame) {
								attempts++;
								debugNavigation = 0;
							}
							break;
						case 24:
							startDialog(script[i][1], script[i][2], script[i][3]);
							break;
						default:
							break;
						}
					}
					scriptChanged = false;
				}
				// While a chase is active, actors advance here instead of in the first loop.
				if (chasing) {
					for (int i = 0; i < spriteCount; i++) {
						if (actors[i] != null && actors[i].active) {
							Actor man = actors[i];
							if (man.id == chaseTarget && man.chaseState.finished) {
								chasing = false;
								chaseTarget = 0;
								man.chaseState = null;
								if (inGame) attempts++;
							}
							actors[i].advance();
						}
					}
				}
			} else {
				int px = 0, py = 0;

				// States 27 to 30 each own one switch, chestOpened[0] to [3]. An object of kind
				// 100 fires once when touched, then stays opened.
				if (state == 27 && !dirty) {
					if (player != null) {
						px = player.x - (player.width >> 1);
						py = player.y - (player.height >> 1);
					}
					for (int i = 0; i < objectCount; i++) {
						if (objects[i].kind == 100 && objects[i].enabled && !chestOpened[0]
								&& objects[i].collidesWith(px, py, player, 0)) {
							objects[i].setState(1);
							chestOpened[0] = true;
							setDialogText("机关开启");
						}
					}
				}
				if (state == 28 && !dirty) {
					if (player != null) {
						px = player.x - (player.width >> 1);
						py = player.y - (player.height >> 1);
					}
					for (int i = 0; i < objectCount; i++) {
						if (objects[i].kind == 100 && objects[i].enabled && !chestOpened[1]
								&& objects[i].collidesWith(px, py, player, 0)) {
							objects[i].setState(1);
							chestOpened[1] = true;
							setDialogText("机关开启");
						}
					}
				}
				if (state == 29 && !dirty) {
					if (player != null) {
						px = player.x - (player.width >> 1);
						py = player.y - (player.height >> 1);
					}
					for (int i = 0; i < objectCount; i++) {
						if (objects[i].kind == 100 && objects[i].enabled && !chestOpened[2]
								&& objects[i].collidesWith(px, py, player, 0)) {
							objects[i].setState(1);
							chestOpened[2] = true;
							setDialogText("机关开启");
						}
					}
				}
				if (state == 30 && !dirty) {
					if (player != null) {
						px = player.x - (player.width >> 1);
						py = player.y - (player.height >> 1);
					}
					for (int i = 0; i < objectCount; i++) {
						if (objects[i].kind == 100 && objects[i].enabled && !chestOpened[3]
								&& objects[i].collidesWith(px, py, player, 0)) {
							objects[i].setState(1);
							chestOpened[3] = true;
							setDialogText("机关开启");
						}
					}
				}
				// World map. Each collision zone index is an entrance and sets the object's frame
				// for highlighting. The action key enters only once sceneId has passed that
				// entrance's threshold. Otherwise a refusal line is shown.
				if (state == 0) {
					if (player != null) {
						px = player.x - (player.width >> 1);
						py = player.y - (player.height >> 1);
					}
					// 大地图入口
					for (int i = 0; i < objectCount; i++) {
						if (!objects[i].enabled) continue;
						if (objects[i].collidesWith(px, py, player, 0)) {
							objects[i].setState(0);
							if (actionPressed) {
								clearKeyFlags();
								menuLevel = 2;
								// sceneId 17 also starts its battle before entering. Later scenes
								// enter directly.
								if (sceneId > 16) {
									if (sceneId == 17) startBattle(sceneId);
									enterMap(11, 25, 18);
								} else setDialogText("现在不是进去的时候");
							}
						} else if (objects[i].collidesWith(px, py, player, 2)) {
							objects[i].setState(5);
							if (actionPressed) {
								clearKeyFlags();
								menuLevel = 0;
								// This entrance opens only in scenes 40, 41 and from 48 on.
								if (sceneId != 40 && sceneId != 41 && sceneId < 48) {
									setDialogText("现在不是进去的时候");
								} else {
									if (sceneId == 40) startBattle(sceneId);
									enterMap(22, 21, 29);
								}
							}
						} else if (objects[i].collidesWith(px, py, player, 3)) {
							objects[i].setState(1);
							if (actionPressed) {
								clearKeyFlags();
								menuLevel = 0;
								if (sceneId > 0) enterMap(1, 10, 15);
								else setDialogText("现在不是进去的时候");
							}
						} else if (objects[i].collidesWith(px, py, player, 4)) {
							objects[i].setState(3);
							if (actionPressed) {
								clearKeyFlags();
								menuLevel = 0;
								if (sceneId > 0) enterMap(5, 24, 28);
								else setDialogText("现在不是进去的时候");
							}
						} else if (objects[i].collidesWith(px, py, player, 5)) {
							objects[i].setState(2);
							if (actionPressed) {
								clearKeyFlags();
								menuLevel = 0;
								if (sceneId > 8) enterMap(6, 20, 37);
								else setDialogText("现在不是进去的时候");
							}
						} else if (objects[i].collidesWith(px, py, player, 6)) {
							objects[i].setState(7);
							if (actionPressed) {
								clearKeyFlags();
								menuLevel = 0;
								if (sceneId > 20) {
									if (sceneId == 21) startBattle(sceneId);
									enterMap(13, 6, 28);
								} else setDialogText("现在不是进去的时候");
							}
						} else if (objects[i].collidesWith(px, py, player, 7)) {
							objects[i].setState(4);
							if (actionPressed) {
								clearKeyFlags();
								menuLevel = 0;
								if (sceneId > 28) enterMap(26, 10, 17);
								else setDialogText("现在不是进去的时候");
							}
						} else if (objects[i].collidesWith(px, py, player, 8)) {
							objects[i].setState(6);
							if (actionPressed) {
								clearKeyFlags();
								menuLevel = 0;
								if (sceneId > 42) {
									setDialogText("使用九天碧如意");
									isPurchasing = true;
								} else setDialogText("现在不是进去的时候");
							}
						} else {
							objects[i].setState(8);
						}
					}
				}
				// Free movement and triggers are paused while a battle is pending.
				if (player != null && !battleEnded) {
					updateGameLogic();
					canMoveFreely();
					checkSpriteTriggers();
				}
			}
			// 自动走向目标格子
			if (hasTarget) {
				// Auto-walk moves one axis at a time by setting direction flags. It lines up the
				// column first, then the row, and advances the script when the tile is reached.
				int targetPixelX = moveTargetX, targetPixelY = colCount;
				if (targetPixelX > player.x / tileWidth) downPressed = true;
				else if (targetPixelX < player.x / tileWidth) isBattleMode = true;
				else {
					downPressed = false;
					isBattleMode = false;
					if (targetPixelY > player.y / tileWidth) keyRight = true;
					else if (targetPixelY < player.y / tileWidth) keyLeft = true;
					else {
						clearKeyFlags();
						resetTarget();
						if (inGame) attempts++;
					}
				}
			}
			// The wait ends once eventIndex passes eventTimer. This completes the step started by
			// command 3.
			if (isMusicPlaying && eventIndex > eventTimer) {
				if (inGame) attempts++;
				eventIndex = 0;
				isMusicPlaying = false;
				eventTimer = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
