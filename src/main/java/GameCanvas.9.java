import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
	private static boolean keysLocked = false;
	private int sceneTick = 0;
	private int scrollOffset = 0;
	private int bonus = 0;
	private int cursorX = 0;
	private boolean blinking;
	public int state;
	private static int frameCount = 0;
	private int cursor;
	private String[] hintLines;
	private int eventId;
	static int lastKeyCode = -1;
	static int keyMode = -1;
	static boolean confirmPressed = false;
	static boolean paused = false;
	static boolean actionPressed = false;
	static boolean upPressed = false;
	static boolean downPressed = false;
	static boolean leftPressed = false;
	static boolean rightPressed = false;
	private static boolean isSaveDone = false;
	private static boolean busy = false;
	private static boolean anyKeyDown = false;
	private static boolean zeroHeld = false;
	private static boolean isBossDefeated = false;
	private static boolean blinkFlag = false;
	private static boolean debugMode = false;
	private static boolean battleFlag = false;
	private int spriteCount;
	private Actor player;
	private Actor[] actors;
	private int menuLevel;
	private boolean dirty;
	private int cameraX;
	private int cameraY;
	private Image mapImage;
	private int layerCount;
	private Image backBuffer;
	private Image backBuffer2;
	private Graphics backGraphics;
	private Graphics bufferGraphics;
	private int mapCols;
	private int mapRows;
	private int tileWidth;
	private int tileHeight;
	private int layerEntryCount;
	private byte[][][] groundLayers;
	private byte[][][] overlayLayers;
	private int[][] collisionMap;
	private boolean isMapLoaded;
	private int viewCols;
	private int viewRows;
	private static Player bgmPlayer;
	private static int currentBgm = -1;
	private boolean emptyLayoutA;
	private boolean emptyLayoutB;
	RoleSystem game;
	private int choiceParam;
	private boolean[][] eventTriggered;
	private boolean[] chestOpened;
	private boolean inGame;
	private int attempts;
	static int score = 0;
	private int dialogTarget;
	private boolean canMoveFreely() {
		int targetX = this.player.x - (this.player.width >> 1);
		int targetY = this.player.y - (this.player.height >> 1);
		switch (this.player.direction) {
			case 0 :
				targetY -= this.player.speedY;
				break;
			case 1 :
				targetY += this.player.speedY;
				break;
			case 2 :
				targetX -= this.player.speedX;
				break;
			case 3 :
				targetX += this.player.speedX;
				break;
		}

		boolean clear = true;
		for (int i = 0; i < this.spriteCount; i++) {
			if (this.actors[i] != null) {
				if (this.actors[i].active && isOnScreen(this.actors[i])) {
					// Types 1 to 4 and 88 never block the player, and neither do types of zero or
					// below.
					if (this.actors[i].type > 0
							&& this.actors[i].type != 88 && this.actors[i].type != 1 && this.actors[i].type != 2 && this.actors[i].type != 3 && this.actors[i].type != 4) {
						int spriteDist = Math.abs(this.actors[i].x - this.player.x) / this.tileWidth;
						int distY = Math.abs(this.actors[i].y - this.player.y) / this.tileHeight;
						// Only actors fewer than 20 tiles away on both axes are tested; for
						// example, a distance of 20 * tileWidth or more skips the overlap check.
						if (this.actors[i].id != this.player.id && spriteDist < 20 && distY < 20) {
							if (this.actors[i].overlaps(targetX, targetY, this.player, 0))
								clear = false;
							// On the first blocking actor the touch data is recorded and the
							// search stops, so later actors are not checked in the same step.
							if (!clear) {
								if (this.actors[i].type == 65) {
									this.player.touching = true;
									this.player.touchedType = this.actors[i].type;
									this.player.touchedIndex = i;
									// Type 65 is the only touch that copies the actor's param into
									// choiceParam and records the actor's own index.
									this.choiceParam = this.actors[i].param;
									this.actors[i].touching = true;
									this.actors[i].setState(0);
								}

								if (this.actors[i].type == 5 || this.actors[i].type == 110 || this.actors[i].type == 106 || this.actors[i].type == 100 || this.actors[i].type == 101 || this.actors[i].type == 103 || this.actors[i].type == 102 || this.actors[i].type == 104 || this.actors[i].type == 105 || this.actors[i].type == 111 || this.actors[i].type == 112 || this.actors[i].type == 113 || this.actors[i].type == 114 || this.actors[i].type == 9) {
									this.player.touching = true;
									this.player.touchedType = this.actors[i].type;
									this.actors[i].touching = true;
									this.actors[i].setState(0);
								}

								if (this.actors[i].type == 107 || this.actors[i].type == 108 || this.actors[i].type == 109) {
									this.player.touching = true;
									this.player.touchedType = this.actors[i].type;
									// Types 107 to 109 store an offset 0 to 2 in touchedIndex
									// instead of the actor index.
									this.player.touchedIndex = this.actors[i].type - 107;
									this.actors[i].touching = true;
									this.actors[i].setState(0);
								}

								if (this.actors[i].type == 115) {
									this.player.touching = true;
									this.player.touchedType = this.actors[i].type;
									this.actors[i].touching = true;
									this.actors[i].setState(0);
								}

								return false;
							}

							// Any nearby actor that does not overlap clears the touch state, so
							// touching only lasts while the move is actually blocked.
							this.player.touching = false;
							this.actors[i].touching = false;
							this.player.touchedIndex = 0;
							this.player.touchedType = 0;
						}
					}
				}
			}
		}

		return true;
	}

	private boolean isClearOfTiles(Actor actor) {
		int targetX = actor.x - (actor.width >> 1);
		int targetY = actor.y - (actor.height >> 1);
		int spriteWidth = actor.width;
		int spriteHeight = actor.height;
		switch (actor.direction) {
			case 0 :
				targetY -= actor.speedY;
				break;
			case 1 :
				targetY += actor.speedY;
				break;
			case 2 :
				targetX -= actor.speedX;
				break;
			case 3 :
				targetX += actor.speedX;
				break;
		}

		// The whole box must lie inside the map; the right and bottom edges use a strict <, so a
		// box that ends exactly on the map edge is refused.
		if (targetX >= 0
				&& targetY >= 0
				&& targetX + spriteWidth < this.mapCols * this.tileWidth
				&& targetY + spriteHeight < this.mapRows * this.tileHeight) {
			// Nine points are tested: the corners, the edge midpoints and the centre. An obstacle
			// narrower than half the sprite can still slip between two of them.
			if (!isTileOpen((targetX + (spriteWidth >> 1)) / this.tileWidth,
					targetY / this.tileHeight)) {
				return false;
			} else if (!isTileOpen((targetX + (spriteWidth >> 1)) / this.tileWidth,
					(targetY + spriteHeight) / this.tileHeight)) {
				return false;
			} else if (!isTileOpen(targetX / this.tileWidth,
					(targetY + (spriteHeight >> 1)) / this.tileHeight)) {
				return false;
			} else if (!isTileOpen((targetX + spriteWidth) / this.tileWidth,
					(targetY + (spriteHeight >> 1)) / this.tileHeight)) {
				return false;
			} else if (!isTileOpen(targetX / this.tileWidth, targetY / this.tileHeight)) {
				return false;
			} else if (!isTileOpen((targetX + spriteWidth) / this.tileWidth,
					targetY / this.tileHeight)) {
				return false;
			} else if (!isTileOpen((targetX + spriteWidth) / this.tileWidth,
					(targetY + spriteHeight) / this.tileHeight)) {
				return false;
			} else if (!isTileOpen(targetX / this.tileWidth,
					(targetY + spriteHeight) / this.tileHeight)) {
				return false;
			} else
				return isTileOpen((targetX + (spriteWidth >> 1)) / this.tileWidth,
						(targetY + (spriteHeight >> 1)) / this.tileHeight);
		} else
			return false;
	}

	private boolean isOnScreen(Actor sprite) {
		// The screen is 240 by 320. The horizontal test uses imageWidth, while the bottom test
		// allows extraHeight more pixels.
		return sprite != null
				&& sprite.x + sprite.imageWidth / 2 > -this.cameraX
				&& sprite.y + sprite.height / 2 > -this.cameraY
				&& sprite.x - sprite.imageWidth / 2 < -this.cameraX + 240
				&& sprite.y - sprite.height / 2 < -this.cameraY + 320
				+ sprite.extraHeight;
	}

	private boolean isTileOpen(int x, int y) {
		if (x >= 0 && x < this.mapCols && y >= 0 && y < this.mapRows)
			return this.collisionMap[x][y] != 0
					&& this.collisionMap[x][y] != 0;
		return false;
	}

	private void resetPlayerAt(int xOffset, int yOffset) {
		this.cameraY = 0;
		this.cameraX = 0;
		this.player.x = this.player.y = this.player.screenX = this.player.screenY = 0;
		this.isMapLoaded = true;
		// Steps are taken by speed, so the final position can overshoot by up to speed - 1 pixels;
		// with speed 0 these loops never end.
		int targetY = yOffset;
		int targetX = xOffset;
		// walk the player step by step so the camera follows
		for (int x = 0; x < targetX; x += this.player.speedX)
			scrollViewAxisTwo(3);

		for (int y = 0; y < targetY; y += this.player.speedY)
			scrollViewAxisTwo(1);

		keysLocked = false;
		this.player.direction = 1;
		if (this.inGame)
			this.attempts++;
	}

	private void moveToSprite(int spriteType) {
		int newX = 0;
		int newY = 0;
		this.cameraY = 0;
		this.cameraX = 0;
		this.player.x = this.player.y = this.player.screenX = this.player.screenY = 0;
		this.isMapLoaded = true;
		// If several actors share the type, the last one wins; if none match, the path goes to
		// (0,0).
		for (int i = 0; i < this.spriteCount; i++)
			if (this.actors[i] != null && this.actors[i].type == spriteType) {
				newX = this.actors[i].x;
				newY = this.actors[i].y;
			}

		markPath(newX, newY);
		keysLocked = false;
		this.player.direction = 1;
	}

	private void scrollViewAxisOne(int direction) {
		if (isDirectionAllowed(direction))
			if (scrollView(direction, 1, 1))
				this.player.scrollStep(direction);
			else
				this.player.stepWithin(direction, 0, 0, 240, 320);
		else
			this.player.stepWithin(direction, 0, 0, 240, 320);
	}

	private void scrollViewAxisTwo(int direction) {
		if (isDirectionAllowed(direction))
			if (scrollView(direction, this.player.speedX, this.player.speedY))
				this.player.scrollMove(direction);
			else
				this.player.moveWithin(direction, 0, 0, 240, 320);
		else
			this.player.moveWithin(direction, 0, 0, 240, 320);
	}

	// The camera only scrolls once the player has passed the middle of the screen
	private boolean isDirectionAllowed(int direction) {
		int mapX = this.player.screenX;
		// The vertical midpoint is shifted by 30 pixels, so scrolling starts at screen y 190
		// rather than at 160.
		int mapY = this.player.screenY - 30;
		if (direction == 3) {
			return mapX >= 120;
		} else if (direction == 2) {
			return mapX <= 120;
		} else if (direction == 1) {
			return mapY >= 160;
		} else if (direction == 0) {
			return mapY <= 160;
		} else
			return true;
	}

	private boolean scrollView(int direction, int stepX, int stepY) {
		switch (direction) {
			case 0 :
				// cameraY runs from 0 down to 320 - mapRows*tileHeight and is clamped at both
				// ends; when the camera is already at its limit, the player moves on screen
				// instead.
				if (this.cameraY < 0) {
					this.cameraY += stepY;
					if (this.cameraY > 0)
						this.cameraY = 0;
					return true;
				}

				return false;
			case 1 :
				// Subtracting stepY on both sides reduces this to cameraY > 320 - mapHeight. For a
				// 40-row map of 16-pixel tiles the limit is -320.
				if (this.cameraY - stepY > 320
						- this.mapRows * this.tileHeight - stepY) {
					this.cameraY -= stepY;
					if (this.cameraY < 320 - this.mapRows * this.tileHeight)
						this.cameraY = 320 - this.mapRows * this.tileHeight;
					return true;
				}

				return false;
			case 2 :
				if (this.cameraX < 0) {
					this.cameraX += stepX;
					if (this.cameraX > 0)
						this.cameraX = 0;
					return true;
				}

				return false;
			case 3 :
				// The same limit applies horizontally; for 30 columns of 16 pixels it is 240 - 480
				// = -240.
				if (this.cameraX - stepX > 240 - this.mapCols * this.tileWidth
						- stepX) {
					this.cameraX -= stepX;
					if (this.cameraX < 240 - this.mapCols * this.tileWidth)
						this.cameraX = 240 - this.mapCols * this.tileWidth;
					return true;
				}

				return false;
			default :
				return true;
		}
	}

	// Map file: layer names written as "$name#" up to "^", then the map size in
	// tiles, the tile size, and the layer data
	private void loadMap(String path) {
		this.isMapLoaded = true;
		this.layerEntryCount = 0;
		try {
			StringBuffer buffer = new StringBuffer();
			byte[] readByte = new byte[1];
			String[] allLayerNames = new String[6];
			boolean readMode = false;
			InputStream inputStream = getClass().getResourceAsStream(path);
			// available() is halved, so the header scan reads at most half the reported bytes; a
			// "^" ends it sooner, and the header must fit in that half.
			int available = inputStream.available() / 2;
			String[] layerNames;
			byte[][] layers;
			byte[][] tileIndices;
			for (int i = 0; i < available; i++) {
				inputStream.read(readByte);
				if (new String(readByte).equals("^"))
					break;
				if (new String(readByte).equals("#")) {
					readMode = false;
					// Each "#" closes one name, so at most six "$name#" entries fit in
					// allLayerNames; a seventh throws and the whole load is abandoned by the
					// catch.
					allLayerNames[this.layerEntryCount++] = buffer.toString();
					buffer = new StringBuffer();
				}

				if (readMode)
					buffer.append(new String(readByte));
				if (new String(readByte).equals("$")) {
					readMode = true;
					buffer = new StringBuffer();
				}
			}

			// The last entry names no image, so only the first layerEntryCount - 1 names are kept;
			// a header with no entries makes this length negative and aborts the load.
			layerNames = new String[this.layerEntryCount - 1];
			for (int i = 0; i < layerNames.length; i++)
				layerNames[i] = allLayerNames[i];

			// Each size is one unsigned byte, so a map is at most 255 tiles per side and tiles are
			// at most 255 pixels.
			this.mapCols = inputStream.read();
			this.mapRows = inputStream.read();
			this.tileWidth = inputStream.read();
			this.tileHeight = inputStream.read();
			// Every layer is stored row by row, mapCols * mapRows bytes, and the ground layers are
			// followed by one collision layer.
			layers = new byte[this.layerEntryCount][this.mapCols * this.mapRows];
			for (int i = 0; i < layers.length; i++)
				inputStream.read(layers[i]);

			// The overlay block has one layer fewer than the ground block, matching layerNames.
			tileIndices = new byte[this.layerEntryCount - 1][this.mapCols
					* this.mapRows];
			for (int i = 0; i < tileIndices.length; i++)
				inputStream.read(tileIndices[i]);

			inputStream.close();
			this.groundLayers = new byte[this.layerEntryCount - 1][this.mapCols][this.mapRows];
			this.overlayLayers = new byte[this.layerEntryCount - 1][this.mapCols][this.mapRows];
			this.collisionMap = new int[this.mapCols][this.mapRows];
			for (int i = 0; i < this.groundLayers.length; i++) {
				int index = 0;
				for (int j = 0; j < this.mapRows; j++)
					for (int k = 0; k < this.mapCols; k++)
						this.groundLayers[i][k][j] = layers[i][index++];
			}

			for (int i = 0; i < this.overlayLayers.length; i++) {
				int index = 0;
				for (int j = 0; j < this.mapRows; j++)
					for (int k = 0; k < this.mapCols; k++)
						this.overlayLayers[i][k][j] = tileIndices[i][index++];
			}

			// the last layer holds the collision map
			int index = 0;
			for (int i = 0; i < this.mapRows; i++)
				for (int j = 0; j < this.mapCols; j++)
					this.collisionMap[j][i] = layers[this.layerEntryCount - 1][index++];

			this.cameraX = 0;
			this.cameraY = 0;
			// Adds one extra column and row of tiles unless the tile is wider than the screen;
			// with 16-pixel tiles that gives 240/16 + 1 = 16 columns and 320/16 + 1 = 21 rows.
			if (240 / this.tileWidth == 0)
				this.viewCols = 240 / this.tileWidth;
			else
				this.viewCols = 240 / this.tileWidth + 1;
			if (320 / this.tileHeight == 0)
				this.viewRows = 320 / this.tileHeight;
			else
				this.viewRows = 320 / this.tileHeight + 1;
			// The buffers are sized by shifting by 4, which assumes 16-pixel tiles, and they are
			// only created once, so a later map with more visible tiles keeps the first size.
			if (this.backBuffer == null)
				this.backBuffer = Image.createImage(
						(this.viewCols + 1) << 4, (this.viewRows + 1) << 4);
			if (this.backBuffer2 == null)
				this.backBuffer2 = Image.createImage(
						(this.viewCols + 1) << 4, this.tileHeight);
			this.backGraphics = this.backBuffer.getGraphics();
			this.bufferGraphics = this.backBuffer2.getGraphics();
			this.mapImage = null;
			this.layerCount = 0;
			// The old image is released and collected before the new one is loaded, so both never
			// sit in memory together.
			System.gc();
			this.layerCount = layerNames.length;
			this.mapImage = ImageLoader.loadImage("/map/"
					+ layerNames[0] + ".png");
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void keyPressed(int key) {
		// While locked, presses are dropped but releases are still handled, so no flag stays stuck
		// on.
		if (keysLocked)
			return;
		anyKeyDown = true;
		switch (key) {
			case -1 :
			case 50 :
				// Directions are only recorded outside the game or in keyMode 40.
				if (!this.inGame || keyMode == 40)
					upPressed = true;
				break;
			case -2 :
			case 56 :
				if (!this.inGame || keyMode == 40)
					downPressed = true;
				break;
			case -3 :
			case 52 :
				if (!this.inGame || keyMode == 40)
					leftPressed = true;
				break;
			case -4 :
			case 54 :
				if (!this.inGame || keyMode == 40)
					rightPressed = true;
				break;
			case -5 :
			case 53 :
				actionPressed = true;
				break;
			case -21 :
			case -6 :
			case 21 :
				confirmPressed = true;
				break;
			case -22 :
			case -11 :
			case -7 :
			case 22 :
				paused = true;
				break;
			case 35 :
				busy = true;
				break;
			case 42 :
				isSaveDone = true;
				break;
			case 48 :
				zeroHeld = true;
				break;
			case 49 :
				isBossDefeated = true;
				break;
			case 51 :
				blinkFlag = true;
				break;
			case 55 :
				debugMode = true;
				break;
			case 57 :
				battleFlag = true;
				break;
		}

	}

	public final void keyReleased(int key) {
		// Any single release clears anyKeyDown, even while another key is still held.
		anyKeyDown = false;
		switch (key) {
			case -1 :
			case 50 :
				upPressed = false;
				break;
			case -2 :
			case 56 :
				downPressed = false;
				break;
			case -3 :
			case 52 :
				leftPressed = false;
				break;
			case -4 :
			case 54 :
				rightPressed = false;
				break;
			case -5 :
			case 53 :
				actionPressed = false;
				break;
			case -21 :
			case -6 :
			case 21 :
				confirmPressed = false;
				break;
			case -22 :
			case -11 :
			case -7 :
			case 22 :
				paused = false;
				break;
			case 35 :
				busy = false;
				break;
			case 42 :
				isSaveDone = false;
				break;
			case 48 :
				zeroHeld = false;
				break;
			case 49 :
				isBossDefeated = false;
				break;
			case 51 :
				blinkFlag = false;
				break;
			case 55 :
				debugMode = false;
				break;
			case 57 :
				battleFlag = false;
				break;
		}

	}

	public static void clearKeyFlags() {
		confirmPressed = false;
		paused = false;
		actionPressed = false;
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		isSaveDone = false;
		busy = false;
		anyKeyDown = false;
		zeroHeld = false;
		isBossDefeated = false;
		blinkFlag = false;
		debugMode = false;
		battleFlag = false;
	}

	private void playMusic(int musicIndex) {
		// blinking acts here as the music-on switch; when it is false, music is stopped and the
		// player released.
		if (this.blinking) {
			if (currentBgm == musicIndex) {
				return;
			}

			try {
				// The old player is closed before a new one is created. An index with no matching
				// case leaves bgmPlayer null, yet still records the index.
				if (bgmPlayer != null && currentBgm != -1) {
					bgmPlayer.stop();
					bgmPlayer.deallocate();
					bgmPlayer.close();
					bgmPlayer = null;
				}

				switch (musicIndex) {
					case 0 :
						bgmPlayer = Manager.createPlayer(
								getClass().getResourceAsStream("/music/menu.mid"), "audio/midi");
						break;
					case 1 :
						bgmPlayer = Manager.createPlayer(
								getClass().getResourceAsStream("/music/game.mid"), "audio/midi");
						break;
					case 2 :
						bgmPlayer = Manager.createPlayer(
								getClass().getResourceAsStream("/music/battle.mid"),"audio/midi");
				}

				if (bgmPlayer != null) {
					bgmPlayer.realize();
					bgmPlayer.prefetch();
					// A loop count of -1 makes the track repeat without end.
					bgmPlayer.setLoopCount(-1);
					bgmPlayer.start();
				}

				currentBgm = musicIndex;
			} catch (Exception e) {
				System.out.println("@@eeee@@");
				e.printStackTrace();
				// Resetting the index to -1 lets the same track be tried again on the next call.
				currentBgm = -1;
			}
		} else {
			try {
				if (bgmPlayer == null)
					return;
				currentBgm = -1;
				bgmPlayer.stop();
				bgmPlayer.deallocate();
				bgmPlayer.close();
				bgmPlayer = null;
			} catch (Exception e) {
				System.out.println("@@eee2@@");
				e.printStackTrace();
			}
		}

	}

	private void loadGameState() {
		try {
			RecordStore rs = RecordStore.openRecordStore("wwtw", true);
			if (rs.getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						rs.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				// The read order here fixes the save layout: arrays are written with a length
				// prefix, while defaultFlags always holds exactly 3 ints.
				this.game.partyMembers = new int[dis.readInt()];
				for (int i = 0; i < this.game.partyMembers.length; i++)
					this.game.partyMembers[i] = dis.readInt();

				this.game.slotRoles = new int[dis.readInt()];
				for (int i = 0; i < this.game.slotRoles.length; i++)
					this.game.slotRoles[i] = dis.readInt();

				RoleSystem.defaultFlags = new int[3];
				for (int i = 0; i < RoleSystem.defaultFlags.length; i++)
					RoleSystem.defaultFlags[i] = dis.readInt();

				this.game.unlockLevels = new int[dis.readInt()][];
				for (int i = 0; i < this.game.unlockLevels.length; i++) {
					this.game.unlockLevels[i] = new int[dis.readInt()];
					for (int j = 0; j < this.game.unlockLevels[i].length; j++)
						this.game.unlockLevels[i][j] = dis.readInt();
				}

				this.game.roleState = new int[dis.readInt()][];
				for (int i = 0; i < this.game.roleState.length; i++) {
					this.game.roleState[i] = new int[dis.readInt()];
					for (int j = 0; j < this.game.roleState[i].length; j++)
						this.game.roleState[i][j] = dis.readInt();
				}

				this.emptyLayoutA = dis.readBoolean();
				this.emptyLayoutB = dis.readBoolean();
				// A true flag means the layout was not written, and the existing array is kept.
				if (!this.emptyLayoutA) {
					this.game.session.layoutA = new int[dis.readInt()][];
					for (int i = 0; i < this.game.session.layoutA.length; i++) {
						this.game.session.layoutA[i] = new int[dis.readInt()];
						for (int j = 0; j < this.game.session.layoutA[i].length; j++)
							this.game.session.layoutA[i][j] = dis.readInt();
					}
				}

				if (!this.emptyLayoutB) {
					this.game.session.layoutB = new int[dis.readInt()][];
					for (int i = 0; i < this.game.session.layoutB.length; i++) {
						this.game.session.layoutB[i] = new int[dis.readInt()];
						for (int j = 0; j < this.game.session.layoutB[i].length; j++)
							this.game.session.layoutB[i][j] = dis.readInt();
					}
				}

				// Exactly 31*11 booleans are read, although resetGameState allocates 46*6; the
				// save always restores the 31 by 11 shape.
				this.eventTriggered = new boolean[31][11];
				for (int i = 0; i < this.eventTriggered.length; i++)
					for (int j = 0; j < this.eventTriggered[i].length; j++)
						this.eventTriggered[i][j] = dis.readBoolean();

				this.state = dis.readInt();
				this.game.bonusAttack = dis.readInt();
				this.game.bonusDefense = dis.readInt();
				this.game.bonusSpeed = dis.readInt();
				this.game.bonusCrit = dis.readInt();
				this.game.pendingIndex = dis.readInt();
				this.game.maxLevel = dis.readInt();
				score = dis.readInt();
				this.dirty = dis.readBoolean();
				// chestOpened must already be allocated with the length used when writing, or the
				// load fails.
				for (int i = 0; i < this.chestOpened.length; i++)
					this.chestOpened[i] = dis.readBoolean();

				dis.close();
				bais.close();
			}

			// Any exception skips the close and leaves the fields partly loaded, because the catch
			// is empty.
			rs.closeRecordStore();
		} catch (Exception e) {
		}

	}

	private void resetGameState() {
		this.sceneTick = 0;
		this.menuLevel = 1;
		score = 0;
		this.dialogTarget = 0;
		this.state = 0;
		this.eventTriggered = new boolean[46][6];
		for (int i = 0; i < this.eventTriggered.length; i++)
			for (int j = 0; j < this.eventTriggered[i].length; j++)
				this.eventTriggered[i][j] = false;

		// A fresh RoleSystem replaces all party data; only the fields set above are reset here.
		this.game = new RoleSystem();
		System.gc();
	}
}
