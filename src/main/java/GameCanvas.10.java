import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	private static boolean animating = false;
	private int scrollOffset = 0;
	private boolean paused;
	private int frameCounter;
	private String[] labels;
	public int state;
	private int selectedRow;
	private static int globalTick = 0;
	private int scrollY;
	static int previousMode = -1;
	static int keyMode = -1;
	private static int tickCounter = 0;
	static boolean keydown = false;
	static boolean keyLeft = false;
	static boolean keyRight = false;
	static boolean isBattleMode = false;
	private static int stageTimer = 0;
	private Actor _controlPlayer;
	private Actor[] actors;
	public static Font font;
	private Image[] imgNpc;
	private Image backImg;
	private boolean needRedraw;
	private int talkIndex;
	private String[] menuItems;
	private int frameIndex;
	private boolean dragging;
	private boolean dragByKeys;
	private boolean dragPressed;
	private int dragStartX;
	private int dragStartY;
	private int dragX;
	private int dragY;
	private int dragTimer;
	private boolean dirty;
	private Image cacheImage;
	private boolean emptyLayoutA;
	private boolean emptyLayoutB;
	RoleSystem game;
	private BattleScreen battle;
	private boolean battleEnded;
	private boolean canExit;
	private boolean canInteract;
	private int encounterProgress;
	private boolean endingFlag;
	private Battle menuScreen;
	private Dialog shopScreen;
	public static int currentStage = 0;
	private EquipScreen equipDig;
	private static Image[] headerImages = null;
	private static Image[] enemyImages = null;
	private static Image background2 = null;
	static Image[] btImages = null;
	static Image[] buttonImages = null;
	static Image[] btzImages = null;
	private Choice _choice;
	private int _questionIndex;
	private int choiceCursor;
	private boolean[][] tileEvents;
	private boolean[] chestOpened;
	private boolean inGame;
	private int attempts;
	private boolean storyMode;
	private boolean npcTarget;
	private int destX;
	private int mapRow;
	private int maxRows;
	private int maxCols;
	private String listenOption;
	private String knownOption;
	private int _cursor;
	private String[] speakerLines;
	private String speaker;
	private int animTick;
	private boolean animDone;
	static int sceneId = 0;
	private int _addNum;
	public static boolean isDebugger = false;
	private String[] _mText;
	private int keyState;
	static int _idxTemp = 0;
	private String billingPrompt;
	private static int[] counts = new int[12];
	private static final int[] defs = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * Writes the whole game state as one record in the "wwtw" store. A load has to read fields in
	 * exactly this order and width, so adding, removing or reordering a write changes the record
	 * format. Any exception is swallowed, so a failed save leaves the earlier record in place and
	 * gives no sign.
	 */
	private void saveGame()
	{
		try
		{
			// Runs before anything is serialized so the stored hero position is part of the
			// snapshot.
			storeHeroPosition();
			if (game.session.layoutA == null)
				emptyLayoutA = true;
			else
				emptyLayoutA = false;
			if (game.session.layoutB == null)
				emptyLayoutB = true;
			else
				emptyLayoutB = false;

			RecordStore recordStore =  RecordStore.openRecordStore("wwtw", true);
			DataOutputStream dat;
			ByteArrayOutputStream oup = new ByteArrayOutputStream();
			(dat = new DataOutputStream(oup)).writeInt(game.partyMembers.length);
			for (int index = 0; index < game.partyMembers.length; ++index)
			{
				dat.writeInt(game.partyMembers[index]);
			}
			dat.writeInt(game.slotRoles.length);
			for (int index = 0; index < game.slotRoles.length; ++index)
			{
				dat.writeInt(game.slotRoles[index]);
			}
			// No length prefix is written here, unlike the arrays around it, so the reader must
			// already know defaultFlags.length; changing that array's size breaks older saves.
			for (int num13 = 0; num13 < RoleSystem.defaultFlags.length; num13++)
			{
				dat.writeInt(RoleSystem.defaultFlags[num13]);
			}
			dat.writeInt(game.unlockLevels.length);
			for (int index = 0; index < game.unlockLevels.length; index++)
			{
				dat.writeInt(game.unlockLevels[index].length);
				for (int num13 = 0; num13 < game.unlockLevels[index].length; num13++)
				{
					dat.writeInt(game.unlockLevels[index][num13]);
				}
			}
			dat.writeInt(game.roleState.length);
			for (int index = 0; index < game.roleState.length; index++)
			{
				dat.writeInt(game.roleState[index].length);
				for (int num13 = 0; num13 < game.roleState[index].length; num13++)
				{
					dat.writeInt(game.roleState[index][num13]);
				}
			}
			// Both presence flags are written before either layout, so a reader can tell which of
			// the two optional blocks follow.
			dat.writeBoolean(emptyLayoutA);
			dat.writeBoolean(emptyLayoutB);
			if (!emptyLayoutA)
			{
				dat.writeInt(game.session.layoutA.length);
				for (int index = 0; index < game.session.layoutA.length; ++index)
				{
					dat.writeInt(game.session.layoutA[index].length);
					for (int num13 = 0; num13 < game.session.layoutA[index].length; num13++)
					{
						dat.writeInt(game.session.layoutA[index][num13]);
					}
				}
			}
			if (!emptyLayoutB)
			{
				dat.writeInt(game.session.layoutB.length);
				for (int index = 0; index < game.session.layoutB.length; ++index)
				{
					dat.writeInt(game.session.layoutB[index].length);
					for (int num13 = 0; num13 < game.session.layoutB[index].length; num13++)
					{
						dat.writeInt(game.session.layoutB[index][num13]);
					}
				}
			}
			// The tileEvents grid is written with no row count or row lengths, so its shape must
			// match on load. A null row would throw here and the save would be lost silently.
			for (int index = 0; index < tileEvents.length; ++index)
			{
				for (int num13 = 0; num13 < tileEvents[index].length; num13++)
				{
					dat.writeBoolean(tileEvents[index][num13]);
				}
			}
			dat.writeInt(state);
			dat.writeInt(game.bonusAttack);
			dat.writeInt(game.bonusDefense);
			dat.writeInt(game.bonusSpeed);
			dat.writeInt(game.bonusCrit);

			dat.writeInt(game.pendingIndex);
			dat.writeInt(game.maxLevel);
			dat.writeInt(sceneId);
			dat.writeBoolean(dirty);

			// chestOpened is written with no length prefix, so its size is fixed by the format.
			for (int index = 0; index < chestOpened.length; ++index)
			{
				dat.writeBoolean(chestOpened[index]);
			}

			byte[] bytes = oup.toByteArray();
			int num18 = recordStore.getNumRecords();

			// Only record 1 is ever rewritten; a store that already has records keeps any others
			// untouched.
			if (num18 > 0)
			{
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
			else
			{
				recordStore.addRecord(bytes, 0, bytes.length);
			}
			// The streams and the store are closed only on success; an exception before this point
			// leaves the record store open.
			dat.close();
			oup.close();
			recordStore.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
	}

	// Draws the first colorIndex characters; a character after '@' is overdrawn in red.
	private static void drawHighlightedText(Graphics g, String expression, int x, int y, int flag, int seed, int colorIndex)
	{
		if (colorIndex < 0)
		{
			colorIndex = 0;
		}
		// Clamps the visible count to 0..length, so a typewriter counter that overshoots still
		// draws the full string.
		if (colorIndex > expression.length())
		{
			colorIndex = expression.length();
		}
		g.setFont(font);
		int num5 = g.getColor();
		// Each drawn character is followed by a same-position red overdraw when it comes after an
		// '@'; the color is then restored to this base color.
		g.setColor(2378004);
		String drawn = "";
		int edgeColor = 2378004;
		boolean flag2 = false;
		for (int i = 0; i < colorIndex; i++)
		{
			String string2 = expression.substring(i, i + 1);
			// The '@' itself is never drawn and takes no width, because only characters appended
			// to drawn move x forward.
			if (string2.equals("@"))
			{
				flag2 = true;
			}
			else
			{
				// Uses a fixed per-character width taken from one wide glyph, so the layout
				// assumes a monospaced full-width font. For example, with a width of 12 the fourth
				// drawn character sits at x + 36.
				g.drawString(string2, font.charWidth('\u9676') * drawn.length() + x, y, 0);
				
				if (flag2)
				{
					g.setColor(0xff0000);
					g.drawString(string2, font.charWidth('\u9676') * drawn.length() + x, y, 0);
					g.setColor(edgeColor);
					flag2 = false;
				}
				
				drawn = new StringBuffer().append(drawn).append(string2).toString();
			}
		}
		// Restores the caller's color so the surrounding drawing is unaffected.
		g.setColor(num5);
	}

	// Draws the text vertically, one character per line starting at y = 120, thickened by a second pass.
	private static void drawShadowText(Graphics g, String text, int x, int y, int color)
	{
		g.setFont(font);
		int num5 = g.getColor();
		g.setColor(color);
		String drawn = "";
		for (int i = 0; i < text.length(); i++)
		{
			String str = text.substring(i, i + 1);
			// The y argument is unused; columns always start at 120 and advance one font height
			// per character.
			g.drawString(str, x, font.getHeight() * drawn.length() + 120, 0);
			g.drawString(str, x + 1, font.getHeight() * drawn.length() + 120, 0);
			drawn = new StringBuffer().append(drawn).append(str).toString();
		}
		g.setColor(num5);
	}

	/**
	 * Builds the hero list and enemy groups, creates the BattleScreen, loads its art and switches
	 * to state 46. repaintAndCount is called between the steps, probably to show loading progress.
	 * Exceptions are printed and the state is left unchanged.
	 */
	private void initBattle()
	{
		try
		{
			    repaintAndCount();
				int num = 0;
				int num2 = 0;
				repaintAndCount();
				if (!endingFlag)
				{
					// Counts occupied party slots, where negative values mean an empty slot, so
					// the hero array has no gaps.
					for (int k = 0; k < game.slotRoles.length; k++)
					{
						if (game.slotRoles[k] >= 0)
						{
							num++;
						}
					}
				}
				else if (sceneId == 46 || sceneId == 47)
				{
					num = 1;
				}
				else
				{
					for (int k = 0; k < game.slotRoles.length; k++)
					{
						if (game.slotRoles[k] >= 0)
						{
							num++;
						}
					}
				}
				int[] array = new int[num];
				if (endingFlag)
				{
					if (sceneId == 46 || sceneId == 47)
					{
						array[0] = 0;
					}
					else
					{
						for (int m = 0; m < game.slotRoles.length; m++)
						{
							if (game.slotRoles[m] >= 0)
							{
								array[num2++] = game.slotRoles[m];
							}
						}
					}
				}
				else
				{
					for (int m = 0; m < game.slotRoles.length; m++)
					{
						if (game.slotRoles[m] >= 0)
						{
							array[num2++] = game.slotRoles[m];
						}
					}
				}
				// Ending battles cannot be left; normal encounters can.
				if (endingFlag)
				{
					canExit = false;
				}
				else
				{
					canExit = true;
				}
				
				int[][] array2 = null;
				repaintAndCount();
				if (!endingFlag)
				{
					// Each row is {enemy type, level}. The group size and the ranges come from
					// ImageLoader.random and are wrapped in abs. A state with no case leaves
					// array2 null, so array2.length below throws and the battle never starts.
					switch (state)
					{
					case 1:
						array2 = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							// The loop runs once; only row 0 exists.
							array2[0][0] = 25;
							array2[0][1] = 3;
						}
						break;
					case 3:
						array2 = new int[3][2];
						array2[0][0] = 2;
						array2[1][0] = 1;
						array2[2][0] = 2;
						for (int m = 0; m < 3; m++)
						{
							array2[m][1] = 1;
						}
						break;
					case 11:
					case 12:
						{
							int num3 = Math.abs(ImageLoader.random(2, 4));
							array2 = new int[num3][2];
							for (int m = 0; m < num3; m++)
							{
								array2[m][0] = Math.abs(ImageLoader.random(6, 8));
								array2[m][1] = Math.abs(ImageLoader.random(22, 25));
							}
						}
						break;
					case 5:
						{
							int num4 = Math.abs(ImageLoader.random(1, 2));
							array2 = new int[num4][2];
							for (int m = 0; m < num4; m++)
							{
								array2[m][0] = Math.abs(ImageLoader.random(0, 2));
								array2[m][1] = Math.abs(ImageLoader.random(6, 9));
							}
						}
						break;
					case 9:
						{
							int num5 = Math.abs(ImageLoader.random(1, 3));
							array2 = new int[num5][2];
							for (int m = 0; m < num5; m++)
							{
								array2[m][0] = Math.abs(ImageLoader.random(3, 5));
								array2[m][1] = Math.abs(ImageLoader.random(13, 16));
							}
						}
						break;
					case 13:
						{
							int num6 = Math.abs(ImageLoader.random(3, 4));
							array2 = new int[num6][2];
							for (int m = 0; m < num6; m++)
							{
								array2[m][0] = Math.abs(ImageLoader.random(15, 16));
								array2[m][1] = Math.abs(ImageLoader.random(45, 48));
							}
						}
						break;
					case 17:
						{
							int num7 = Math.abs(ImageLoader.random(3, 5));
							array2 = new int[num7][2];
							for (int m = 0; m < num7; m++)
							{
								array2[m][0] = Math.abs(ImageLoader.random(9, 10));
								array2[m][1] = Math.abs(ImageLoader.random(30, 33));
							}
						}
						break;
					case 19:
					case 20:
						{
							int num7 = Math.abs(ImageLoader.random(5, 5));
							array2 = new int[num7][2];
							for (int m = 0; m < num7; m++)
							{
								array2[m][0] = Math.abs(ImageLoader.random(17, 19));
								array2[m][1] = Math.abs(ImageLoader.random(50, 53));
							}
						}
						break;
					case 22:
						{
							int num8 = Math.abs(ImageLoader.random(5, 5));
							array2 = new int[num8][2];
							for (int m = 0; m < num8; m++)
							{
								array2[m][0] = Math.abs(ImageLoader.random(23, 24));
								array2[m][1] = Math.abs(ImageLoader.random(74, 77));
							}
						}
						break;
					case 24:
						{
							int num9 = Math.abs(ImageLoader.random(5, 5));
							array2 = new int[num9][2];
							for (int m = 0; m < num9; m++)
							{
								array2[m][0] = Math.abs(ImageLoader.random(20, 22));
								array2[m][1] = Math.abs(ImageLoader.random(59, 62));
							}
						}
						break;
					
					case 27:
					case 28:
					case 29:
					case 30:
						{
							int num10 = Math.abs(ImageLoader.random(3, 4));
							array2 = new int[num10][2];
							for (int m = 0; m < num10; m++)
							{
								array2[m][0] = Math.abs(ImageLoader.random(11, 14));
								array2[m][1] = Math.abs(ImageLoader.random(37, 40));
							}
						}
						break;
					}
				}
				else
				{
					// Ending battles are fixed single-boss fights keyed by scene. A scene not
					// listed leaves array2 null, as in the normal branch.
					switch (sceneId)
					{
					case 6:
						array2 = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							array2[0][0] = 26;
							array2[0][1] = 4;
						}
						break;
					case 11:
						array2 = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							array2[0][0] = 27;
							array2[0][1] = 12;
						}
						break;
					case 15:
						array2 = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							array2[0][0] = 28;
							array2[0][1] = 18;
						}
						break;
					case 19:
						array2 = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							array2[0][0] = 29;
							array2[0][1] = 27;
						}
						break;
					case 26:
						array2 = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							array2[0][0] = 30;
							array2[0][1] = 30;
						}
						break;
					case 30:
						array2 = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							array2[0][0] = 31;
							array2[0][1] = 45;
						}
						break;
					case 44:
						array2 = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							array2[0][0] = 32;
							array2[0][1] = 65;
						}
						break;
					case 46:
					{
						array2 = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							array2[0][0] = 33;
							array2[0][1] = 70;
						}	
					}
						break;
					case 47:
					{
						array2 = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							array2[0][0] = 34;
							array2[0][1] = 73;
						}	
					}
						break;
					case 49:
					{
						array2 = new int[1][2];
						for (int m = 0; m <= 0; m++)
						{
							array2[0][0] = 35;
							array2[0][1] = 80;
						}	
					}
						break;
					}
				}
				repaintAndCount();
				battle = new BattleScreen(this, array, array2, canExit, canInteract);
				battleEnded = false;
				encounterProgress = 0;
				repaintAndCount();
				battle.setup(game, array.length, array2.length);
				// Selects the battle background set from the map state. A state not listed here
				// keeps the default set 1.
				int num11 = 1;
				repaintAndCount();
				if (state == 1 || state == 2 || state == 5 || state == 3)
				{
					num11 = 1;
				}
				else if (state == 11 || state == 12)
				{
					num11 = 2;
				}
				else if (state == 17 || state == 18 || state == 19 || state == 20 || state == 22 || state == 23 || state == 24 || state == 25)
				{
					num11 = 3;
				}
				else if (state == 6 || state == 9 || state == 13 || state == 26 || state == 27 || state == 28 || state == 29 || state == 30)
				{
					num11 = 4;
				}
				repaintAndCount();
				battle.loadImages(num11);
				repaintAndCount();
				battle.loadUnits();
				repaintAndCount();
				battle.refreshHeroAlive();
				battle.refreshEnemyAlive();
				playMusic(2);
				repaintAndCount();
				setState(46);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Each group is loaded only while its field is null. releaseImages clears all groups except
	 * buttonImages, which is why buttons survive across releases.
	 */
	private static void loadImages()
	{
		if (headerImages == null)
		{
			headerImages = new Image[10];
			for (int k = 0; k < headerImages.length; k++)
			{
				headerImages[k] = ImageLoader.loadImage("/ui/team2/k" + k + ".png");
			}
		}
		if (btImages == null)
		{
			btImages = new Image[3];
			for (int k = 0; k < btImages.length; k++)
			{
				btImages[k] = ImageLoader.loadImage("/ui/team2/bt" + k + ".png");
			}
		}
		if (btzImages == null)
		{
			btzImages = new Image[8];
			for (int k = 0; k < btzImages.length; k++)
			{
				btzImages[k] = ImageLoader.loadImage("/ui/team2/btz" + k + ".png");
			}
		}
		if (buttonImages == null)
		{
			buttonImages = new Image[3];
			for (int k = 0; k < buttonImages.length; k++)
			{
				buttonImages[k] = ImageLoader.loadImage(new StringBuffer().append("/ui/team2/ks").append(k).append(".png").toString());
			}
		}
	}

	/**
	 * Drops the shared image references so the next loadImages reloads them. background2 and
	 * buttonImages are kept.
	 */
	static void releaseImages()
	{
		headerImages = null;
		enemyImages = null;
		btImages = null;
		btzImages = null;
		System.gc();
	}

	public static String[] getSpritePaths(int id)
	{
		// An id outside 0..3 gets two empty paths.
		String[] array = new String[]
		{
			"",
			""
		};
		switch (id)
		{
		case 0:
			array[0] = "/spr/ep/express_lx.sprite";
			array[1] = "/spr/ep/express_lx.png";
			break;
		case 1:
			array[0] = "/spr/ep/express_mr.sprite";
			array[1] = "/spr/ep/express_mr.png";
			break;
		case 2:
			array[0] = "/spr/ep/express_hl.sprite";
			array[1] = "/spr/ep/express_hl.png";
			break;
		case 3:
			array[0] = "/spr/ep/express_mg.sprite";
			array[1] = "/spr/ep/express_mg.png";
			break;
		}
		return array;
	}

	/**
	 * Converts an actor slot into the index of that NPC's type-65 actor among
	 * actors[0..slotIndex]. If none of those actors has type 65, num stays 0 and the write throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void markUsedSlot(int npcId, int slotIndex)
	{
		int num = 0;
		for (int k = 0; k < slotIndex + 1; k++)
		{
			if (actors[k] != null && actors[k].type == 65)
			{
				num++;
			}
		}
		if (tileEvents[npcId] != null)
		{
			tileEvents[npcId][num - 1] = true;
		}
	}

	/**
	 * Counts a repeat only while a transition is active, and restarts its tick.
	 */
	private void tickTransition()
	{
		animDone = false;
		if (inGame)
		{
			attempts++;
			animTick = 0;
		}
	}
	
	private void resetTransition()
	{
		maxRows = 0;
		maxCols = 0;
		inGame = false;
		attempts = 0;
	}
	
	/**
	 * Clears all drag and transition state before loading frames, so input from the previous
	 * screen cannot carry into the new one.
	 */
	private void startBattle(int enemyGroupId)
	{
		needRedraw = true;
		resetDrag();
		dragging = false;
		dragStartX = 0;
		dragStartY = 0;
		dragX = 0;
		dragY = 0;
		dragTimer = 0;
		dragByKeys = false;
		dragPressed = false;
		dirty = false;
		// resetTransition clears inGame, and it is set again only after loadFrames has run.
		resetTransition();
		loadFrames(enemyGroupId);
		inGame = true;
		attempts = 0;
	}

	private void startStory(int mone)
	{
		storyMode = true;
		needRedraw = false;
		resetDrag();
		resetTransition();
		loadFrames(mone);
		inGame = true;
		attempts = 0;
	}
	
	private void resetTarget()
	{
		npcTarget = false;
		destX = 0;
		mapRow = 0;
		_controlPlayer.direction = 4;
		_controlPlayer.nextDirection = 4;
	}
	
	/**
	 * Prepares resources for the screen with the given id. keyMode is recorded after the switch,
	 * so the screen's setup is done before it is marked as current.
	 */
	public final void handleCommand(int id)
	{
		// Every command restarts the shared tick count.
		tickCounter = 0;
		switch (id)
		{
		case 11:
			animating = false;
			break;
		case 12:
		{
			loadImages();
			if (background2 == null)
			{
				background2 = ImageLoader.loadImage("/u_0.png");
			}
			if (enemyImages == null)
			{
				// Only slots 1, 6, 8 and 9 are filled; the other slots stay null.
				enemyImages = new Image[11];
				enemyImages[1] = ImageLoader.loadImage("/battle/r_name.png");
				enemyImages[6] = ImageLoader.loadImage("/ui/team2/ui_lv.png");
				enemyImages[8] = ImageLoader.loadImage("/ui/team2/shu_hmn.png");
				enemyImages[9] = ImageLoader.loadImage("/ui/team2/b_num.png");
			}
			equipDig = new EquipScreen(this, headerImages, enemyImages, background2);
			break;
		}
		case 13:
		{
			scrollOffset = 0;
			labels = null;
			break;
		}
		case 14:
		{	
			GameCanvas canvas = this;
			canvas.talkIndex = 0;
			canvas.frameCounter = 0;
			canvas.clearImages();
			if (canvas.imgNpc == null)
			{
				canvas.imgNpc = new Image[1];
				canvas.imgNpc[0] = ImageLoader.loadImage("/ui/talk/talk2.png");
			}
			canvas.backImg = ImageLoader.loadImage("/ui/talk/talk3.png");
			break;
		}
		case 17:
		{	
			_cursor = 0;
			listenOption = "\u542c\u542c\u770b";
			knownOption = "\u6211\u5df2\u7ecf\u77e5\u9053\u4e86";
			break;
		}
		case 27:
		{
			if (speaker != null)
			{
				// Wraps the pending speaker text into lines of width 144 and consumes it, so the
				// same text is not wrapped twice.
				speakerLines = ImageLoader.splitText(speaker, 144);
			}
			else
			{
				speakerLines = null;
			}
			speaker = null;
			break;
		}
		case 28:
		{
			loadImages();
			choiceCursor = 0;
			_choice = null;
			_choice = new Choice(_questionIndex);
			break;
		}
		case 29:
		{
			frameIndex = 0;
			menuItems = null;
			// Story files are numbered from 1, while _addNum counts from 0.
			menuItems = ImageLoader.splitText(ImageLoader.readText(new StringBuffer().append("/say/story").append(_addNum + 1).append(".say").toString(), 0), 220);
			break;
		}
		case 30:
		{
			loadImages();
			if (background2 == null)
			{
				background2 = ImageLoader.loadImage("/u_0.png");
			}
			shopScreen = new Dialog(this, headerImages, background2, _controlPlayer.money);
			break;
		}
		case 31:
		{
			if (speaker != null)
			{
				speakerLines = ImageLoader.splitText(speaker, 144);
			}
			else
			{
				speakerLines = null;
			}
			speaker = null;
			break;
		}
		case 40:
		{
			loadImages();
			animating = false;
			break;
		}
		case 42:
		{
			loadImages();
			
			if (background2 == null)
			{
				background2 = ImageLoader.loadImage("/u_0.png");
			}
			menuScreen = new Battle(this, headerImages, background2);
			break;
		}
		case 50:
		{
			animating = false;
			speaker = null;
			speaker = new StringBuffer().append(billingPrompt).append(billingMessages[_idxTemp]).append(counts[_idxTemp]).append("\u6761\u3002\n\u5ba2\u670d\u7535\u8bdd\uff1a010-00000000").toString();
			_mText = null;
			_mText = ImageLoader.splitText(speaker, 210);
			// keyState is 1 once the count for this item reaches its required minimum from defs,
			// which is 1 for every item, and 0 otherwise.
			if (counts[_idxTemp] >= defs[_idxTemp])
			{
				keyState = 1;
			}
			else
			{
				keyState = 0;
			}
			break;
		}
		}
		keyMode = id;
	}
}
