import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private int textBlockHeight = 128;
	private static boolean dialogRedraw = false;
	private int creditsScrollY = 0;
	/**音乐开关*/
	private boolean musicOn;
	private int pauseMenuIndex;
	/**当前地图编号*/
	public int mapId;
	private int waitTicks;
	/**当前对话行*/
	private int dialogLine;
	private String[] dialogLines;
	/**说话者编号*/
	private int speakerId;
	static int pendingState = -1;
	/**当前画面状态*/
	static int state = -1;
	private static int tickCount = 0;
	static boolean stateChanged = false;
	static boolean scriptActive = false;
	private static boolean inputLocked = false;
	private static boolean saveExists = false;
	private int actorCount;
	private static int objectCount;
	private Actor[] actors;
	private MapObject[] mapObjects;
	private Particle[] particles;
	private Image[] menuImages;
	private Image menuCursor;
	private AnimatedSprite portrait;
	private boolean fadeDone;
	private static int particleCount;
	private int pauseSubState;
	/**半透明覆盖层的透明度*/
	private static int overlayAlpha = 0;
	private String[] subtitleLines;
	private int subtitleScroll;
	private String[] pauseMenuItems;
	private boolean playerOnTop;
	private int cameraX;
	private int cameraY;
	private Image tileset;
	private int layerCount;
	/**地图缓冲*/
	private Image mapBuffer;
	/**卷动时使用的临时缓冲*/
	private Image scrollBuffer;
	private Graphics mapBufferGraphics;
	private Graphics scrollBufferGraphics;
	private int mapCols;
	private int mapRows;
	private int tileWidth;
	private int tileHeight;
	private byte[][][] tileIds;
	private byte[][][] tileTransforms;
	private int tileSize;
	/**是否需要重绘整个地图缓冲*/
	private boolean fullRedraw;
	private int visibleCols;
	private int visibleRows;
	/**地图缓冲当前对应的起始列、行*/
	private int drawnCol;
	private int drawnRow;
	private int[] dialogCharCounts;
	SceneData sceneData;
	private boolean flashing;
	private int flashTick;
	private StatusScreen statusScreen;
	private ItemScreen itemScreen;
	public static int subScreenMode = 0;
	private EquipScreen equipScreen;
	private static Image[] boxFrame = null;
	static Image[] iconImages = null;
	static Image[] faceImages = null;
	static Image[] numberImages = null;
	private TextTable tipTable;
	private int tipIndex;
	private boolean screenBlack;
	private boolean showSplash;
	private boolean markerOn;
	private int markerActorId;
	private boolean cutsceneMode;
	private boolean showAllInCutscene;
	private String[] speakerNames;
	private String[] npcNames;
	private String choiceA;
	private String choiceB;
	private int choiceIndex;
	private String[] messageLines;
	private int effectTick;
	private boolean effectActive;
	static int gameProgress = 0;
	private Image splashImage;
	/**特效参数：0.类型 1.x 2.y*/
	private int[] effectParams;
	private AnimatedSprite effectSprite;
	private int optionIndex;
	private String[] options;
	private String optionTitle;
	private int titleTicks;

	/**
	 * 绘制地图、角色以及当前状态的画面
	 */
	private void drawGame(Graphics graphics) {
		try {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			if (fullRedraw) {
				// 重绘整个地图缓冲
				for (int layer = 0; layer < layerCount; layer++) {
					Image image = tileset;
					int firstCol = -cameraX / tileSize;
					int firstRow = -cameraY / tileSize;
					// The buffer covers one column and one row more than the visible count, so
					// partly shown tiles at both edges are still drawn when the offset is not
					// zero.
					int endCol = firstCol + visibleCols + 1;
					int endRow = firstRow + visibleRows + 1;
					int tilesPerRow = tileset.getWidth() / tileSize;
					for (int row = firstRow; row < endRow; row++) {
						int py = (row - firstRow) * tileSize;
						if (row >= 0 && row < mapRows) {
							for (int col = firstCol; col < endCol; col++) {
								if (col >= 0 && col < mapCols) {
									int px = (col - firstCol) * tileSize;
									byte tile = tileIds[layer][col][row];
									byte transform = tileTransforms[layer][col][row];
									// Negative tile ids are empty cells and leave the buffer
									// untouched. Because ids are bytes, only tiles 0 to 127 of the
									// tileset can be used.
									if (tile >= 0) {
										// The clip limits the whole-tileset draw to one cell, so
										// only the chosen tile lands in the buffer.
										mapBufferGraphics.setClip(px, py, tileWidth, tileHeight);
										// Tiles are numbered row by row across the tileset. For
										// example, with 8 tiles per row, tile 19 sits at column 3,
										// row 2.
										int srcX = tile % tilesPerRow * tileSize;
										int srcY = tile / tilesPerRow * tileSize;
										// For flipped drawing the source position is mirrored
										// against the image size, because the tileset is
										// positioned in its transformed form. That is why height -
										// srcY - tileSize is used instead of srcY.
										if (transform == 1) {
											DrawUtil.drawRegion(mapBufferGraphics, image, (byte) 1, px - srcX,
													py - (image.getHeight() - srcY - tileSize));
										} else if (transform == 2) {
											DrawUtil.drawRegion(mapBufferGraphics, image, (byte) 2, px - (image.getWidth() - srcX - tileSize),
													py - srcY);
										} else if (transform == 3) {
											DrawUtil.drawRegion(mapBufferGraphics, image, (byte) 3, px - (image.getWidth() - srcX - tileSize),
													py - (image.getHeight() - srcY - tileSize));
										} else {
											mapBufferGraphics.drawImage(image, px - srcX, py - srcY, 0);
										}
									}
								}
							}
						}
					}
					drawnCol = firstCol;
					drawnRow = firstRow;
					mapBufferGraphics.setClip(0, 0, 240, 320);
				}
				fullRedraw = false;
			} else {
				// 只卷动缓冲并补画新露出的一行或一列
				int firstCol = -cameraX / tileSize;
				int firstRow = -cameraY / tileSize;
				int cols = visibleCols + 1;
				int rows = visibleRows + 1;
				int lastRow = firstRow + rows - 1;
				int lastCol = firstCol + cols - 1;
				int tilesPerRow = tileset.getWidth() / tileSize;
				mapBufferGraphics.setClip(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
				// A column change is handled before any row change. If both changed in the same
				// frame, the row is caught up on the next frame, because drawnRow is left as it
				// was.
				if (drawnCol < firstCol) {
					// The buffer is shifted one tile left, one strip at a time through
					// scrollBuffer. Copying mapBuffer onto itself directly would read pixels that
					// have already been overwritten.
					for (int row = visibleRows; row >= 0; row--) {
						int y = row * tileWidth;
						scrollBufferGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
						scrollBufferGraphics.drawImage(mapBuffer, -tileWidth, -y, 0);
						mapBufferGraphics.drawImage(scrollBuffer, 0, y, 0);
					}
					// After the shift, only the newly exposed rightmost column is drawn, for every
					// layer.
					for (int layer = 0; layer < layerCount; layer++) {
						if (lastCol >= 0 && lastCol < mapCols) {
							for (int row = firstRow; row < firstRow + rows; row++) {
								if (row >= 0 && row < mapRows) {
									int py = (row - firstRow) * tileSize;
									int px = (lastCol - firstCol) * tileSize;
									byte tile = tileIds[layer][lastCol][row];
									byte transform = tileTransforms[layer][lastCol][row];
									if (tile >= 0) {
										mapBufferGraphics.setClip(px, py, tileWidth, tileHeight);
										int srcX = tile % tilesPerRow * tileSize;
										int srcY = tile / tilesPerRow * tileSize;
										if (transform == 1) {
											DrawUtil.drawRegion(mapBufferGraphics, tileset, (byte) 1, px - srcX,
													py - (tileset.getHeight() - srcY - tileSize));
										} else if (transform == 2) {
											DrawUtil.drawRegion(mapBufferGraphics, tileset, (byte) 2, px - (tileset.getWidth() - srcX - tileSize),
													py - srcY);
										} else if (transform == 3) {
											DrawUtil.drawRegion(mapBufferGraphics, tileset, (byte) 3, px - (tileset.getWidth() - srcX - tileSize),
													py - (tileset.getHeight() - srcY - tileSize));
										} else {
											mapBufferGraphics.drawImage(tileset, px - srcX, py - srcY, 0);
										}
									}
								}
							}
						}
					}
					drawnCol = firstCol;
				} else if (drawnCol > firstCol) {
					// To shift right, each strip is copied one tile to the right, and the freshly
					// exposed column 0 is then filled from firstCol.
					for (int row = visibleRows; row >= 0; row--) {
						scrollBufferGraphics.drawImage(mapBuffer, 0, -(row * tileSize), 0);
						mapBufferGraphics.drawImage(scrollBuffer, tileWidth, row * tileSize, 0);
					}
					for (int layer = 0; layer < layerCount; layer++) {
						if (firstCol >= 0 && firstCol < mapCols) {
							for (int row = firstRow; row < firstRow + rows; row++) {
								if (row >= 0 && row < mapRows) {
									int py = (row - firstRow) * tileSize;
									byte tile = tileIds[layer][firstCol][row];
									byte transform = tileTransforms[layer][firstCol][row];
									if (tile >= 0) {
										mapBufferGraphics.setClip(0, py, tileWidth, tileHeight);
										int srcX = tile % tilesPerRow * tileSize;
										int srcY = tile / tilesPerRow * tileSize;
										if (transform == 1) {
											DrawUtil.drawRegion(mapBufferGraphics, tileset, (byte) 1, 0 - srcX,
													py - (tileset.getHeight() - srcY - tileSize));
										} else if (transform == 2) {
											DrawUtil.drawRegion(mapBufferGraphics, tileset, (byte) 2, 0 - (tileset.getWidth() - srcX - tileSize),
													py - srcY);
										} else if (transform == 3) {
											DrawUtil.drawRegion(mapBufferGraphics, tileset, (byte) 3, 0 - (tileset.getWidth() - srcX - tileSize),
													py - (tileset.getHeight() - srcY - tileSize));
										} else {
											mapBufferGraphics.drawImage(tileset, 0 - srcX, py - srcY, 0);
										}
									}
								}
							}
						}
					}
					drawnCol = firstCol;
				} else if (drawnRow < firstRow) {
					// To shift up, rows are copied from the top down, so each source row is read
					// before the row above it is overwritten.
					for (int row = 1; row <= visibleRows; row++) {
						scrollBufferGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
						scrollBufferGraphics.drawImage(mapBuffer, 0, -row * tileHeight, 0);
						mapBufferGraphics.drawImage(scrollBuffer, 0, (row - 1) * tileHeight, 0);
					}
					for (int layer = 0; layer < layerCount; layer++) {
						if (lastRow >= 0 && lastRow < mapRows) {
							for (int col = firstCol; col < firstCol + cols; col++) {
								if (col >= 0 && col < mapCols) {
									int py = (lastRow - firstRow) * tileSize;
									int px = (col - firstCol) * tileSize;
									byte tile = tileIds[layer][col][lastRow];
									byte transform = tileTransforms[layer][col][lastRow];
									if (tile >= 0) {
										mapBufferGraphics.setClip(px, py, tileWidth, tileHeight);
										int srcX = tile % tilesPerRow * tileSize;
										int srcY = tile / tilesPerRow * tileSize;
										if (transform == 1) {
											DrawUtil.drawRegion(mapBufferGraphics, tileset, (byte) 1, px - srcX,
													py - (tileset.getHeight() - srcY - tileSize));
										} else if (transform == 2) {
											DrawUtil.drawRegion(mapBufferGraphics, tileset, (byte) 2, px - (tileset.getWidth() - srcX - tileSize),
													py - srcY);
										} else if (transform == 3) {
											DrawUtil.drawRegion(mapBufferGraphics, tileset, (byte) 3, px - (tileset.getWidth() - srcX - tileSize),
													py - (tileset.getHeight() - srcY - tileSize));
										} else {
											mapBufferGraphics.drawImage(tileset, px - srcX, py - srcY, 0);
										}
									}
								}
							}
						}
					}
					drawnRow = firstRow;
				} else if (drawnRow > firstRow) {
					// To shift down, rows are copied from the bottom up. Each row moves down by
					// one tile before the row above it is written over it.
					for (int row = visibleRows; row >= 0; row--) {
						scrollBufferGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
						scrollBufferGraphics.drawImage(mapBuffer, 0, -(row * tileSize), 0);
						mapBufferGraphics.drawImage(scrollBuffer, 0, (row + 1) * tileSize, 0);
					}
					for (int layer = 0; layer < layerCount; layer++) {
						// The new top row is drawn only when it lies inside the map. Outside the
						// map it keeps whatever the shift left there.
						if (firstRow >= 0 && firstRow < mapRows) {
							for (int col = firstCol; col < firstCol + cols; col++) {
								if (col >= 0 && col < mapCols) {
									int px = (col - firstCol) * tileSize;
									byte tile = tileIds[layer][col][firstRow];
									byte transform = tileTransforms[layer][col][firstRow];
									if (tile >= 0) {
										mapBufferGraphics.setClip(px, 0, tileWidth, tileHeight);
										int srcX = tile % tilesPerRow * tileSize;
										int srcY = tile / tilesPerRow * tileSize;
										if (transform == 1) {
											DrawUtil.drawRegion(mapBufferGraphics, tileset, (byte) 1, px - srcX,
													0 - (tileset.getHeight() - srcY - tileSize));
										} else if (transform == 2) {
											DrawUtil.drawRegion(mapBufferGraphics, tileset, (byte) 2, px - (tileset.getWidth() - srcX - tileSize),
													0 - srcY);
										} else if (transform == 3) {
											DrawUtil.drawRegion(mapBufferGraphics, tileset, (byte) 3, px - (tileset.getWidth() - srcX - tileSize),
													0 - (tileset.getHeight() - srcY - tileSize));
										} else {
											mapBufferGraphics.drawImage(tileset, px - srcX, 0 - srcY, 0);
										}
									}
								}
							}
						}
					}
					drawnRow = firstRow;
				}
			}
			// The camera offset is zero or negative, so the buffer's first column starts at
			// -cameraX / tileSize. Adding that many whole tiles back leaves a sub-tile offset in
			// (-tileSize, 0]. For example, with tileSize 16 and cameraX -37, firstCol is 2 and
			// offsetX is -37 + 32 = -5.
			int offsetX = cameraX + -cameraX / tileSize * tileSize;
			int offsetY = cameraY + -cameraY / tileSize * tileSize;
			graphics.drawImage(mapBuffer, offsetX, offsetY, 0);
			DrawUtil.resetClip(graphics);

			// 地图物件，只画屏幕内的
			for (int i = 0; i < objectCount; i++) {
				if (mapObjects[i] != null) {
					MapObject object = mapObjects[i];
					// Objects are culled against the screen, using half their size as the extent
					// around their centre. Only visible objects that overlap the 240x320 view are
					// drawn.
					if (object.x + object.size / 2 > -cameraX && object.y + object.size / 2 > -cameraY
							&& object.x - object.size / 2 < -cameraX + 240
							&& object.y - object.size / 2 < -cameraY + 320 && mapObjects[i].visible) {
						object.sprite.draw(graphics, object.x + cameraX, object.y + cameraY);
					}
				}
			}

			// 角色按y坐标排序后绘制
			int count = 0;
			// Only on-screen actors are gathered. They are then sorted by ascending y, so actors
			// lower on screen are drawn later and appear in front.
			int[] order = new int[actorCount];
			int[] depths = new int[actorCount];
			for (int i = 0; i < depths.length; i++) {
				if (isOnScreen(actors[i])) {
					depths[count] = actors[i].y;
					order[count] = i;
					count++;
				}
			}
			// This is a simple exchange sort over at most actorCount entries. Actors with equal y
			// keep no guaranteed order.
			for (int i = 0; i < count; i++) {
				for (int k = i + 1; k < count; k++) {
					if (depths[i] > depths[k]) {
						int depth = depths[i];
						depths[i] = depths[k];
						depths[k] = depth;
						int index = order[i];
						order[i] = order[k];
						order[k] = index;
					}
				}
			}
			for (int i = 0; i < count; i++) {
				int index = order[i];
				if (actors[index] != null && actors[index].visible && (!cutsceneMode || actors[index].id != 63)) {
					// Actor 0 is drawn here only when it is not on top. Other actors are drawn
					// only when they have a nonzero flag or an index past the flag table, and,
					// during cutscenes, only when showAllInCutscene is set.
					if (index == 0 ? !playerOnTop
							: index == 0 || index > sceneData.actorFlags.length - 1
							|| sceneData.actorFlags[index] != 0 && !playerOnTop && (!cutsceneMode || showAllInCutscene)) {
						actors[index].draw(graphics, cameraX, cameraY);
					}
					if (actors[index].id != 1 && actors[index].showBubble) {
						actors[index].drawMarker(graphics, actors[index].x + cameraX, actors[index].y + cameraY - 35);
					}
					if (markerOn && markerActorId == actors[index].id) {
						actors[index].drawMarker(graphics, actors[index].x + cameraX, actors[index].y + cameraY - 35);
					}
				}
			}
			// The black cover is drawn after the actors, so only the top-drawn player stays
			// visible on a black screen.
			if (screenBlack) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
			}
			if (playerOnTop) {
				actors[0].draw(graphics, cameraX, cameraY);
				if (markerOn && markerActorId == actors[0].id) {
					// When drawn on top, the player's marker is raised an extra 16 pixels above
					// the usual 35.
					actors[0].drawMarker(graphics, actors[0].x + cameraX, actors[0].y + cameraY - 35 - 16);
				}
			}
			DrawUtil.resetClip(graphics);

			// 粒子（雨雪）
			if (mapId == 11 || mapId == 12 || mapId == 16 || mapId == 17 || mapId == 18) {
				for (int i = 0; i < particleCount; i++) {
					if (particles[i] != null) {
						Particle particle = particles[i];
						if (particle.type == 0) {
							graphics.setColor(16777215);
							graphics.fillRect(particle.x + cameraX - 1, particle.y + cameraY - 1, 2, 2);
						}
						if (particle.type == 1) {
							graphics.setColor(16777215);
							graphics.fillRect(particle.x + cameraX, particle.y + cameraY, 1, 1);
						}
						if (particle.type == 2) {
							graphics.setColor(11854331);
							graphics.drawArc(particle.x + cameraX - 1, particle.y + cameraY - 1, 3, 3, 0, 360);
						}
						if (particle.type == 3) {
							graphics.setColor(11854331);
							graphics.drawArc(particle.x + cameraX - 3, particle.y + cameraY - 3, 6, 6, 0, 360);
						}
					}
				}
			}

			// 地图名称提示
			if (!cutsceneMode && mapId != 0) {
				// The map name shows for the first 30 frames after titleTicks is reset. The
				// counter stops at 30, so it never wraps.
				if (titleTicks < 30) {
					overlayAlpha = 92;
					fillAlphaRect(graphics, 0, 0, 0, 240, 26);
					DrawUtil.resetClip(graphics);
					graphics.setColor(16777215);
					graphics.drawString(mapTitles[mapId], 120, 2, 17);
				}
				if (titleTicks < 30) {
					titleTicks++;
				}
			}
			if (showSplash) {
				DrawUtil.resetClip(graphics);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(splashImage, 120, 160, 3);
			}

			// 对话
			if (state == 10) {
				graphics.setClip(0, 0, 240, 320);
				if (portrait != null) {
					if (speakerId != 1 && speakerId != 15) {
						portrait.draw(graphics, 0, 255);
					} else {
						portrait.draw(graphics, 240, 255);
					}
				}
				drawDialogBox(graphics, 0, 255, 240, 65);
				// Speaker 127 shows no name tag. Ids below 100 index speakerNames from 1, and ids
				// of 100 and up index npcNames from 100.
				if (speakerId != 127) {
					if (speakerId < 100) {
						if (speakerId == 69) {
							DrawUtil.drawNameTag(graphics, "\u79e6\u519b\u5c06\u9886", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId == 73) {
							DrawUtil.drawNameTag(graphics, "\u5e7d\u9b3c", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId == 74) {
							DrawUtil.drawNameTag(graphics, "\u96ea\u5c71\u53e4\u733f", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId == 75) {
							DrawUtil.drawNameTag(graphics, "\u795e\u9f99", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId == 76) {
							DrawUtil.drawNameTag(graphics, "\u5996\u5316\u5f90\u798f", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId == 77) {
							DrawUtil.drawNameTag(graphics, "\u5211\u5929", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId == 78) {
							DrawUtil.drawNameTag(graphics, "\u9646\u8f69\uff08\u5f71\uff09", 27, 239, 5265275, 16777215, 0);
						} else if (speakerId != 8 && speakerId != 6 && speakerId != 7) {
							DrawUtil.drawNameTag(graphics, speakerNames[speakerId - 1], 27, 239, 5265275, 16777215, 0);
						} else {
							DrawUtil.drawNameTag(graphics, speakerNames[speakerId - 1], 156, 239, 5265275, 16777215, 0);
						}
					} else {
						DrawUtil.drawNameTag(graphics, npcNames[speakerId - 100], 27, 239, 5265275, 16777215, 0);
					}
				}
				graphics.setColor(16777215);
				// Two lines are shown at once unless the current line is the last one. Each line
				// is revealed by its own count in dialogCharCounts.
				if (dialogLine < dialogLines.length - 1) {
					drawTypingText(graphics, dialogLines[dialogLine], 20, 265, 2378004, 16711680, dialogCharCounts[0]);
					drawTypingText(graphics, dialogLines[dialogLine + 1], 20, 287, 2378004, 16711680, dialogCharCounts[1]);
				} else {
					drawTypingText(graphics, dialogLines[dialogLine], 20, 265, 2378004, 16711680, dialogCharCounts[0]);
				}
				dialogRedraw = false;
			}

			// 二选一
			if (state == 17) {
				graphics.setClip(0, 0, 240, 320);
				drawDialogBox(graphics, 0, 256, 240, 65);
				graphics.setColor(0);
				graphics.drawString(choiceA, 60, 266, 0);
				graphics.drawString(choiceB, 60, 288, 0);
				// Both choices are first drawn in black, and the selected one is drawn again in
				// red over it.
				if (choiceIndex == 0) {
					graphics.setColor(16711680);
					graphics.drawString(choiceA, 60, 266, 0);
				}
				if (choiceIndex == 1) {
					graphics.setColor(16711680);
					graphics.drawString(choiceB, 60, 288, 0);
				}
			}

			// 提示框
			if (state == 27) {
				DrawUtil.resetClip(graphics);
				// The box grows 22 pixels per line plus 10 for padding. For example, 3 lines give
				// a height of 76.
				int boxHeight = messageLines.length * 22 + 10;
				drawPanel(graphics, 20, 126, 200, boxHeight);
				graphics.setColor(16777215);
				for (int i = 0; i < messageLines.length; i++) {
					graphics.drawString(messageLines[i], 120, 131 + i * 22, 17);
				}
			}
			if (state == 13) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setClip(0, 22, 240, 276);
				String[] creditLines = null;
				for (int i = 0; i < creditLines.length; i++) {
					graphics.setColor(16777215);
					graphics.drawString(creditLines[i], 0, (320 - textBlockHeight) / 2 + 10 + i * 22 + creditsScrollY, 0);
				}
				DrawUtil.resetClip(graphics);
			}
			if (state == 12) {
				equipScreen.draw(graphics);
			}
			if (state == 42) {
				if (subScreenMode == 0) {
					statusScreen.draw(graphics);
				}
			}
			if (state == 30) {
				if (subScreenMode == 0) {
					itemScreen.draw(graphics);
				}
			}
			if (state == 28) {
				String tip = tipTable.texts[tipIndex];
				DrawUtil.resetClip(graphics);
				DrawUtil.drawFrame(graphics, boxFrame, 5, 145, 230, 35, 3176074);
				graphics.setColor(16777215);
				graphics.drawString(tip, 120, 150, 17);
			}

			// 暂停菜单
			if (state == 14) {
				if (pauseSubState == 0) {
					if (menuImages != null) {
						graphics.drawImage(menuImages[0], 120, 96, 17);
					}
					if (menuCursor != null) {
						graphics.drawImage(menuCursor, 27 + pauseMenuIndex * 22, 112, 0);
					}
					for (int i = 0; i < pauseMenuItems.length; i++) {
						drawMenuItem(graphics, pauseMenuItems[i], 33 + i * 22, 120, 0);
						if (pauseMenuIndex == i) {
							drawMenuItem(graphics, pauseMenuItems[i], 33 + i * 22, 120, 16777215);
						}
					}
				}
				if (pauseSubState == 1) {
					drawPanel(graphics, 20, 133, 200, 54);
					graphics.setColor(0);
					if (musicOn) {
						graphics.drawString("\u97f3\u4e50\u5f00\u542f", 120, 144, 17);
					} else {
						graphics.drawString("\u97f3\u4e50\u5173\u95ed", 120, 144, 17);
					}
				} else if (pauseSubState == 2) {
					drawPanel(graphics, 20, 110, 200, 100);
					graphics.setColor(0);
					graphics.drawString("\u662f\u5426\u5b58\u6863\uff1f", 120, 121, 17);
					graphics.drawString("\u662f", 25, 205, 36);
					graphics.drawString("\u5426", 215, 205, 40);
				} else if (pauseSubState == 3) {
					drawPanel(graphics, 20, 110, 200, 100);
					graphics.setColor(0);
					graphics.drawString("\u662f\u5426\u8bfb\u6863\uff1f", 120, 121, 17);
					graphics.drawString("\u662f", 25, 205, 36);
					graphics.drawString("\u5426", 215, 205, 40);
				} else if (pauseSubState == 10) {
					drawPanel(graphics, 20, 140, 200, 40);
					graphics.setColor(0);
					graphics.drawString("\u5b58\u6863\u6210\u529f", 120, 151, 17);
				} else if (pauseSubState == 11) {
					drawPanel(graphics, 20, 140, 200, 40);
					graphics.setColor(0);
					graphics.drawString("\u6ca1\u6709\u5b58\u6863", 120, 151, 17);
				}
			}

			// 选项列表
			if (state == 40) {
				int optionCount = options.length;
				int selected = optionIndex;
				String[] items = options;
				// The panel has one 25-pixel row per option, plus 25 for the title and 15 for
				// padding. For example, 3 options give a height of 115 and a top of 160 - 57 + 5 =
				// 108.
				int boxHeight = optionCount * 25 + 15 + 25;
				int top = 160 - boxHeight / 2 + 5;
				drawPanel(graphics, 20, 160 - boxHeight / 2, 200, boxHeight);
				DrawUtil.fillGradientBox(graphics, 54, top + 25 * selected + 25, 133, 25, 12419421, 12419421, 12342546, 9126164);
				// The selected item is drawn alone over its highlight, so the loop below skips it.
				DrawUtil.drawOutlinedText(graphics, items[selected], 120, top + 25 * selected + 5 + 25, 7546642, 16777215, 17);
				graphics.setColor(16777215);
				graphics.drawString(optionTitle, 120, top + 5, 17);
				for (int i = 0; i < optionCount; i++) {
					if (selected != i) {
						graphics.setColor(0);
						graphics.drawString(items[i], 120, top + 25 * i + 5 + 25, 17);
					}
				}
			}
			if (state == 50) {
				drawExtraScreen(graphics);
			}

			// 字幕滚动
			if (state == 29) {
				// Without loaded lines, the scroll cannot be drawn, so a message is thrown. It is
				// then caught below and printed.
				if (subtitleLines == null) {
					throw new NullPointerException("\u5b57\u5e55\u6ca1\u6709\u52a0\u8f7d\u8fdb\u6765");
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setClip(0, 0, 240, 260);
				graphics.setColor(16777215);
				for (int i = 0; i < subtitleLines.length; i++) {
					graphics.drawString(subtitleLines[i], 120, 260 + i * 22 - subtitleScroll, 17);
				}
				DrawUtil.resetClip(graphics);
				graphics.setColor(16711680);
				// The skip hint blinks, shown for 4 ticks and hidden for 4 ticks.
				if (tickCount / 4 % 2 == 0) {
					graphics.drawString("\u63090\u952e\u8df3\u8fc7", 120, 298, 17);
				}
			}

			// 特效
			if (effectActive) {
				int effectType = effectParams[0];
				DrawUtil.resetClip(graphics);
				switch (effectType) {
					case 1:
						graphics.setColor(0);
						graphics.fillRect(0, 0, 240, 320);
						break;
					case 2:
						graphics.setColor(16777215);
						graphics.fillRect(0, 0, 240, 320);
						break;
					case 3:
						// 震屏
						if (effectTick % 2 == 0) {
							cameraX -= 2;
						} else {
							cameraX += 2;
						}
						effectTick++;
						if (effectTick > 11) {
							endEffect();
						}
						break;
					case 4:
						if (!Transition.play(graphics, true, true, 5, 0, 0, 240, 320, 0, 3, 20)) {
							endEffect();
						}
						break;
					case 5:
						graphics.setColor(16777215);
						graphics.fillRect(0, 0, 240, 320);
						if (effectTick % 2 == 0) {
							graphics.setColor(0);
							graphics.fillRect(0, 0, 240, 320);
						}
						effectTick++;
						if (effectTick > 10) {
							endEffect();
						}
						break;
					case 6:
						// The effect sprite is created lazily on the first frame of an effect.
						// Effects that finish by animation clear it again so the next effect loads
						// its own.
						if (effectSprite == null) {
							effectSprite = new AnimatedSprite("/battle/act/effect.sprite", "/battle/act/effect.png");
							effectSprite.setAnimation(13);
						}
						drawRing(graphics, cameraX + effectParams[1], cameraY + effectParams[2], 16, 4);
						effectSprite.draw(graphics, cameraX + effectParams[1], cameraY + effectParams[2]);
						effectSprite.update();
						effectTick++;
						if (effectTick > 11) {
							endEffect();
						}
						break;
					case 7:
						if (effectSprite == null) {
							effectSprite = new AnimatedSprite("/spr/flash.sprite", "/spr/flash.png");
						}
						effectSprite.draw(graphics, cameraX + effectParams[1], cameraY + effectParams[2]);
						effectSprite.update();
						if (effectSprite.finished) {
							endEffect();
							effectSprite = null;
						}
						break;
					case 8:
						if (effectSprite == null) {
							effectSprite = new AnimatedSprite("/battle/act/effect.sprite", "/battle/act/effect.png");
							effectSprite.setAnimation(11);
						}
						drawRing(graphics, cameraX + effectParams[1], cameraY + effectParams[2], 48, 12);
						effectSprite.draw(graphics, cameraX + effectParams[1], cameraY + effectParams[2]);
						effectSprite.update();
						if (effectSprite.finished) {
							endEffect();
							effectSprite = null;
						}
						break;
					case 9:
						if (!Transition.play(graphics, true, false, 5, 0, 0, 240, 320, 0, 3, 20)) {
							endEffect();
						}
						break;
					case 10:
						// 淡入
						fillAlphaRect(graphics, 0, 0, 0, 240, 320);
						// This fade ends when overlayAlpha reaches zero or below. fadeDone marks
						// that it has finished.
						if ((overlayAlpha -= 10) <= 0) {
							fadeDone = true;
							endEffect();
						}
						break;
					case 11:
						if (effectSprite == null) {
							effectSprite = new AnimatedSprite("/battle/act/effect.sprite", "/battle/act/effect.png");
							effectSprite.setAnimation(16);
						}
						effectSprite.draw(graphics, cameraX + effectParams[1], cameraY + effectParams[2]);
						effectSprite.update();
						if (effectSprite.finished) {
							endEffect();
							effectSprite = null;
						}
						break;
					case 12:
						if (effectSprite == null) {
							effectSprite = new AnimatedSprite("/battle/act/effect.sprite", "/battle/act/effect.png");
							effectSprite.setAnimation(22);
						}
						effectSprite.draw(graphics, cameraX + effectParams[1], cameraY + effectParams[2]);
						effectSprite.update();
						if (effectSprite.finished) {
							endEffect();
							effectSprite = null;
						}
						break;
					case 13:
						// 淡出
						fillAlphaRect(graphics, 0, 0, 0, 240, 320);
						// The fade out steps by 10 until the alpha reaches at least 255.
						if ((overlayAlpha += 10) >= 255) {
							endEffect();
						}
						break;
					case 14:
						graphics.setColor(0);
						graphics.fillRect(0, 0, 240, 320);
						graphics.setColor(16777215);
						graphics.drawString("\u4e07\u91cc\u78a7\u6ce2\u971e\u6ee1\u5929\uff0c", 120, 116, 17);
						graphics.drawString("\u76f8\u4f9d\u76f8\u504e\u6e21\u534e\u5e74\u3002", 120, 138, 17);
						graphics.drawString("\u82e5\u5f97\u771f\u60c5\u5404\u76f8\u62a4\uff0c", 120, 160, 17);
						graphics.drawString("\u53ea\u7fa1\u9e33\u9e2f\u4e0d\u7fa1\u4ed9\uff01", 120, 182, 17);
						effectTick++;
						// The verse stays on screen for 45 frames.
						if (effectTick > 44) {
							endEffect();
						}
						break;
					case 15:
						graphics.setColor(0);
						graphics.fillRect(0, 0, 240, 320);
						if (effectSprite == null) {
							effectSprite = new AnimatedSprite("/battle/act/effect.sprite", "/battle/act/effect.png");
							effectSprite.setAnimation(1);
						}
						effectSprite.draw(graphics, effectParams[1], effectParams[2]);
						effectSprite.update();
						if (effectSprite.finished) {
							endEffect();
							effectSprite = null;
						}
						break;
					case 16:
						// 白色淡入
						fillAlphaRect(graphics, 16777215, 0, 0, 240, 320);
						if ((overlayAlpha -= 10) <= 0) {
							endEffect();
						}
						break;
					default:
						break;
				}
			}

			// 闪屏
			DrawUtil.resetClip(graphics);
			// The flash alternates white and black each frame. At tick 11 it switches to state 45.
			if (flashing) {
				flashTick++;
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				if (flashTick % 2 == 0) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
				}
				if (flashTick == 11) {
					changeState(45);
				}
				// Returning here keeps flashTick from being reset while the flash is running.
				return;
			}
			// Outside a flash the counter is held at zero, so the next flash starts fresh.
			flashTick = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
