import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen
extends GameCanvas
implements Runnable {
	public volatile Thread gameThread;
	public short[] noteFrequencies = {176, 176, 128, 128, 240, 132, 130, 176, 208, 176, 240};
	public short[] levelValues = {220, 208, 160, 128, 320, 176, 130, 204, 320, 205, 300};
	public Graphics graphics;
	public Graphics backBuffer;
	public Graphics screenGraphics;
	public InputStream dataStream = null;
	public Graphics[] bufferGraphics = new Graphics[2];
	public Random random = new Random();
	public RecordStore recordStore;
	public Image tileImage = null;
	public Image spriteImage = null;
	public Image[] bufferImages = {null, null};
	public static Image flushImage;
	public Image backgroundImage;
	public Image hudImage;
	public static int bufferIndex = 0;
	public static boolean needsRedraw;
	public static int cameraX;
	public static int lastViewX;
	public static int cameraY;
	public static int lastViewY;
	private static int screenWidth;
	private static int screenHeight;
	private static byte[] levelData = new byte[1160];
	private static int scrollX;
	private static int bufferUnit;
	public int frame;
	public int mapOffsetY;
	public int viewWidth;
	public int counter;
	public int backgroundX;
	public int backgroundY;
	public int enemyCount;
	public int frameCounter;
	private static byte musicVolume = 0;
	private static byte effectVolume = 0;
	private static byte introState;
	private static byte frameMode;
	private static byte maxLevel = 9;
	public static int effectX;
	public static int effectY;
	public static int effectZ;
	public static byte levelNumber;
	public static byte highestLevel;
	public static byte facing;
	public String currentMessage;
	public String[] messages = new String[12];
	public boolean initialized = false;
	public long frameTime;
	public long frameStart;
	private static byte command;
	public Font smallFont;
	public Font headerFont;
	public int fontHeight;
	public int headerFontHeight;
	public int recordLevelId = 1;
	public int cellSize = 2;
	public int holdCount = 3;
	public int byteIndex;
	public int scoreValue;
	public int objectBaseIndex;
	public int tileX = 0;
	public int tileY = 0;
	public int itemCounter = 0;
	public int enemyHitCount = 0;
	public int comboCount = 0;
	public int bombCount = 0;
	public int drawX;
	public int rectX;
	public int drawY;
	public int targetY;
	public int angle;
	public int animOffset;
	public int charWidth;
	public int headerFontHeightCopy;
	public int spriteHeight;
	public int spriteId;
	public int direction;
	public int loopIndex;
	public int barSegments;
	public int columnIndex;
	public int distanceX;
	public int distanceY;
	public int speed;
	public int animFrameX = 0;
	public int animFrameY = 0;
	private short[][] tileTypes = new short[64][12];
	public static short iconSpriteId = 144;
	public short[] entities = new short[objectBase + 108];
	public short[] config = new short[704];
	public final short timerSlot = (short) (objectBase + 12);
	public final short flagIndex = (short) (objectBase + 61);
	public final short flashSlot = (short) (objectBase + 84);
	public final short fireIndex = (short) (objectBase + 88);
	public final short gaugeTimerIndex = (short) (objectBase + 101);
	public final short gaugeStepIndex = (short) (objectBase + 102);
	public static short[] effectXs = new short[21];
	public static short[] effectYs = new short[21];
	public static short[] effectZs = new short[21];
	public static short[] effectTimer = new short[21];
	public static short[] spriteOffsetX = new short[288];
	public static short[] spriteOffsetY = new short[288];
	public static byte[] spriteWidths = new byte[288];
	public static byte[] spriteHeights = new byte[288];
	public static byte[] cellFlagsC = new byte[288];
	public static byte[] cellFlagsD = new byte[288];
	public static byte[] cellFlagsE = new byte[288];
	public static short[] hudX = {8, 28, 39, 56, 0, 0, 76, 93, 106, 160};
	public static short[] hudY = {3, 5, 5, 5, 0, 0, 3, 5, 1, 5};
	public static int[] itemCosts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public short playerBase = 1568;
	public String[] highScoreHeaders = {"HIGH SCORES", "Name", "Score", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
	public byte[] charWidths = {1, 25, 5, 12, 1, 22, 7, 7, 5, 4, 10, 0, 3, 3, 3, 3, 10, 11, 9, 0, 0};
	public int[] highScores = {55000, 40100, 35510, 400, 130};
	public byte[] nameBuffer = new byte[30];
	public short[] highScoreValues = new short[13];
	public short[] highScoreLevels = new short[13];
	public static short effectCursor = 0;
	public static boolean bonusFlag = false;

	public final void run() {
		if (!this.initialized) {
			// Screen size comes from the second entry of each table, giving 176 by 208 pixels.
			screenWidth = noteFrequencies[1];
			screenHeight = levelValues[1];
			charWidth = headerFont.charWidth('M');
			headerFontHeightCopy = headerFontHeight;
			drawX = screenWidth >> 1;
			drawY = screenHeight >> 1;
			// Title is centred 4 header-font heights above the middle. The name column starts 5
			// 'M' widths left of centre and the score column 1 width right. Rows sit at -3 (column
			// headers) and -1 to +3 heights, leaving -2 empty.
			this.highScoreValues[0] = (short)(drawX - this.headerFont.stringWidth(this.highScoreHeaders[0]) / 2);
			this.highScoreLevels[0] = (short)(drawY - 4 * headerFontHeightCopy);
			this.highScoreValues[1] = (short)(drawX - 5 * charWidth);
			this.highScoreLevels[1] = (short)(drawY - 3 * headerFontHeightCopy);
			this.highScoreValues[2] = (short)(drawX + 1 * charWidth);
			this.highScoreLevels[2] = (short)(drawY - 3 * headerFontHeightCopy);
			this.highScoreValues[3] = (short)(drawX - 5 * charWidth);
			this.highScoreLevels[3] = (short)(drawY - 1 * headerFontHeightCopy);
			this.highScoreValues[4] = (short)(drawX + 1 * charWidth);
			this.highScoreLevels[4] = (short)(drawY - 1 * headerFontHeightCopy);
			this.highScoreValues[5] = (short)(drawX - 5 * charWidth);
			this.highScoreLevels[5] = (short)(drawY + 0 * headerFontHeightCopy);
			this.highScoreValues[6] = (short)(drawX + 1 * charWidth);
			this.highScoreLevels[6] = (short)(drawY + 0 * headerFontHeightCopy);
			this.highScoreValues[7] = (short)(drawX - 5 * charWidth);
			this.highScoreLevels[7] = (short)(drawY + 1 * headerFontHeightCopy);
			this.highScoreValues[8] = (short)(drawX + 1 * charWidth);
			this.highScoreLevels[8] = (short)(drawY + 1 * headerFontHeightCopy);
			this.highScoreValues[9] = (short)(drawX - 5 * charWidth);
			this.highScoreLevels[9] = (short)(drawY + 2 * headerFontHeightCopy);
			this.highScoreValues[10] = (short)(drawX + 1 * charWidth);
			this.highScoreLevels[10] = (short)(drawY + 2 * headerFontHeightCopy);
			this.highScoreValues[11] = (short)(drawX - 5 * charWidth);
			this.highScoreLevels[11] = (short)(drawY + 3 * headerFontHeightCopy);
			this.highScoreValues[12] = (short)(drawX + 1 * charWidth);
			this.highScoreLevels[12] = (short)(drawY + 3 * headerFontHeightCopy);
			// number of 20-pixel tiles that fit on screen
			scrollX = screenWidth / 20;
			// Visible tile rows: 208 / 20 = 10, reduced by one because it is above 6, so 9 rows
			// and a 180-pixel map height. A height of 176 is forced to 8 rows, and no size gets
			// more than 9.
			bufferUnit = screenHeight / 20;
			if (bufferUnit > 6) {
				--bufferUnit;
			}
			if (screenHeight == 176) {
				bufferUnit = 8;
			}
			if (bufferUnit > 9) {
				bufferUnit = 9;
			}
			if (bufferUnit == 6) {
				// With exactly six rows the map takes the screen height minus 16 pixels instead of
				// a whole number of tiles.
				this.counter = this.backgroundY = screenHeight - 16;
			} else {
				this.counter = this.backgroundY = bufferUnit * 20;
			}
			if (scrollX > 12) {
				scrollX = 12;
			}
			this.viewWidth = scrollX * 20;
			this.enemyCount = screenWidth;
			// Shift binds looser than minus, so this is (176 - 160) >> 1 = 8 pixels, which centres
			// the tile view horizontally.
			this.frame = screenWidth - this.viewWidth >> 1;
			this.backgroundX = 0;
			this.mapOffsetY = 0;
			this.frameCounter = 16;

			try {
				this.spriteImage = Image.createImage("/ims");
			}
			catch (Exception e) {}
			try {
				// sprite atlas metadata, then level configuration
				this.dataStream = this.getClass().getResourceAsStream("/imsd");
				DataInputStream dataInputStream = new DataInputStream(this.dataStream);
				columnIndex = 0;
				// Reads 277 records of 9 bytes each (two shorts and five bytes) into the 288-slot
				// tables. The bound is inclusive, and slots above 276 stay zero.
				while (columnIndex <= 276) {
					spriteOffsetX[columnIndex] = dataInputStream.readShort();
					spriteOffsetY[columnIndex] = dataInputStream.readShort();
					spriteWidths[columnIndex] = dataInputStream.readByte();
					spriteHeights[columnIndex] = dataInputStream.readByte();
					cellFlagsC[columnIndex] = dataInputStream.readByte();
					cellFlagsD[columnIndex] = dataInputStream.readByte();
					cellFlagsE[columnIndex] = dataInputStream.readByte();
					++columnIndex;
				}
				this.dataStream.close();
				this.dataStream = null;
				this.dataStream = this.getClass().getResourceAsStream("/ssd");
				DataInputStream dataConfig = new DataInputStream(this.dataStream);
				columnIndex = 0;
				// 672 shorts fill the leading part of the 704-entry config table.
				while (columnIndex < 672) {
					this.config[columnIndex] = dataConfig.readShort();
					++columnIndex;
				}

				this.dataStream.close();
				this.dataStream = null;
				this.collectGarbage();
			}
			catch (Exception e) {}

			try {
				this.hudImage = Image.createImage("/p.png");
			}
			catch (Exception e) {}
			this.backgroundImage = Image.createImage(this.enemyCount, this.frameCounter);
			this.backBuffer = this.backgroundImage.getGraphics();
			this.backBuffer.drawImage(this.hudImage, 0, 0, 20);
			// The loaded picture is dropped once it has been copied into the strip, so its memory
			// can be reclaimed. The field is then reused for the smaller image.
			this.hudImage = null;
			this.collectGarbage();
			this.hudImage = Image.createImage(25, 16);
			this.screenGraphics = this.hudImage.getGraphics();
			this.screenGraphics.setClip(0, 0, 25, 16);
			// Copies the 25 by 16 region at x 106 of the strip into its own image, before sprite
			// 160 is drawn onto the strip.
			this.screenGraphics.drawImage(this.backgroundImage, -106, 0, 20);
			drawX = hudX[6];
			drawY = hudY[6];
			this.spriteId = 160;
			// Clip to the destination rectangle, then draw the whole atlas shifted by the cell's
			// atlas offset so only that cell shows. Anchor 20 is TOP | LEFT. Every sprite draw
			// below uses this pattern.
			this.backBuffer.setClip(drawX, drawY, spriteWidths[this.spriteId], spriteHeights[this.spriteId]);
			drawX-=spriteOffsetX[this.spriteId];
			drawY-=spriteOffsetY[this.spriteId];
			this.backBuffer.drawImage(this.spriteImage, drawX, drawY, 20);

			levelNumber = 1;
			highestLevel = 1;

			try {
				this.recordStore = RecordStore.openRecordStore("astralmobile", true);
			}
			catch (RecordStoreException e) {}
			try {
				if (this.recordStore.getNumRecords() == 0) {
					this.nameBuffer[0] = levelNumber;
					// First start: store the level byte, the charWidths bytes and the five high
					// scores as three records, in this order.
					this.recordLevelId = this.recordStore.addRecord(this.nameBuffer, 0, 1);
					this.cellSize = this.recordStore.addRecord(this.charWidths, 0, this.charWidths.length);
					this.byteIndex = 0;
					this.loopIndex = 0;
					while (this.loopIndex < 5) {
						this.scoreValue = this.highScores[this.loopIndex];
						// Each score is packed big-endian into four bytes. For example, 55000 =
						// 0x0000D6D8 becomes 0, 0, 0xD6, 0xD8.
						this.nameBuffer[this.byteIndex + 0] = (byte)(this.scoreValue >> 24 & 255);
						this.nameBuffer[this.byteIndex + 1] = (byte)(this.scoreValue >> 16 & 255);
						this.nameBuffer[this.byteIndex + 2] = (byte)(this.scoreValue >> 8 & 255);
						this.nameBuffer[this.byteIndex + 3] = (byte)(this.scoreValue >> 0 & 255);
						this.byteIndex+=4;
						++this.loopIndex;
					}
					this.holdCount = this.recordStore.addRecord(this.nameBuffer, 0, 4 * 5);
					this.recordStore.closeRecordStore();
				} else {
					try {
						// On later starts the IDs are the field defaults 1, 2 and 3. These are the
						// IDs a new record store gives the first three records added, in the order
						// the first-start branch adds them.
						this.nameBuffer = this.recordStore.getRecord(this.recordLevelId);
						highestLevel = this.nameBuffer[0];
						this.charWidths = this.recordStore.getRecord(this.cellSize);
						this.nameBuffer = this.recordStore.getRecord(this.holdCount);
						this.byteIndex = 0;
						this.loopIndex = 0;
						while (this.loopIndex < 5) {
							// Masking with 255 undoes Java's signed bytes. Without it, 0xD6 would
							// sign-extend and set the upper bits of the score.
							this.scoreValue = (this.nameBuffer[this.byteIndex + 0] & 255) << 24 | (this.nameBuffer[this.byteIndex + 1] & 255) << 16 | (this.nameBuffer[this.byteIndex + 2] & 255) << 8 | this.nameBuffer[this.byteIndex + 3] & 255;
							this.highScores[this.loopIndex] = this.scoreValue;
							this.byteIndex+=4;
							++this.loopIndex;
						}
						this.recordStore.closeRecordStore();
					}
					catch (RecordStoreException e) {}
				}
			}
			catch (Exception e) {}

			introState = 0;
			musicVolume = 0;
			this.initialized = true;
		}
		try {
			// The loop runs until gameThread is replaced or cleared; changing that field is how it
			// stops.
			while (this.gameThread == Thread.currentThread()) {
				if (!this.isShown()) continue;
				this.frameStart = System.currentTimeMillis();
				this.readInput();
				if ((byte)musicVolume == 6) {
					// effectZ ranges 1 to 4, effectY 0 to 91, and effectX is the lowest bit of
					// effectY.
					effectZ = Math.abs(this.random.nextInt()) % 4 + 1;
					effectY = Math.abs(this.random.nextInt()) % 92;
					effectX = effectY & 1;
					this.updateGameState();
					if ((byte)effectVolume == 3) {
						// 65533 is 0xFFFD, so this clears bit 1 of field 29 on the player and on
						// entity slots 21-23 and 32-47 before the camera update. Entity slots are
						// 32 shorts, so slot n starts at n << 5.
						this.entities[(int)this.playerBase + 29] = (short)(this.entities[(int)this.playerBase + 29] & 65533);
						loopIndex = 21;
						while (loopIndex <= 23) {
							this.entities[(int)((loopIndex << 5) + 29)] = (short)(this.entities[(loopIndex << 5) + 29] & 65533);
							++loopIndex;
						}
						loopIndex = 32;
						while (loopIndex <= 47) {
							this.entities[(int)((loopIndex << 5) + 29)] = (short)(this.entities[(loopIndex << 5) + 29] & 65533);
							++loopIndex;
						}
						this.updateCamera(1, this.config[57] + 1, (byte)facing, this.entities[this.playerBase + 0],this.entities[this.playerBase + 1],false);
						this.drawWorld();
					}
				} else if ((byte)musicVolume == 0) {
					this.updateSoundPrompt();
				} else if ((byte)musicVolume == 1) {
					this.updateIntroScreen();
				} else if ((byte)musicVolume == 2) {
					this.runTitleScreen();
				} else if ((byte)musicVolume == 9) {
					this.updateIntroSequence();
				} else if ((byte)musicVolume == 3) {
					this.updateHighScores(bonusFlag ? true : false);
				} else if ((byte)musicVolume == 10) {
					this.drawScrollLines();
				}
				// Alternates between 0 and 1 each frame.
				this.speed = 1 - this.speed;
				this.flushFrame();
				this.frameTime = System.currentTimeMillis() - this.frameStart;
				// Paces frames to 62 ms. A 20 ms frame waits 42 ms, while a frame at or over 62 ms
				// only yields. Waiting on this lets a notify on it end the pause early.
				if (this.frameTime < 62) {
					Object object = this;
					synchronized (object) {
						this.wait(62L - this.frameTime);
						continue;
					}
				}
				Thread.yield();
			}
			return;
		}
		catch (InterruptedException e) {
			return;
		}
	}

	/**
	 * Draws the map through two tile buffers, then effects, entities, the number overlay, message
	 * boxes, margins and the flash, in that order. Later layers cover earlier ones.
	 */
	private void drawWorld() {
		if (needsRedraw) {
			// redraw the whole tile buffer
			this.tileX = cameraX / 20;
			// Tiles are 20 pixels. The first tile's offset is zero or negative; for example,
			// camera x 47 gives tile 2 at pixel -7.
			this.itemCounter = this.tileX * 20;
			this.comboCount = this.itemCounter -= cameraX;
			this.tileY = cameraY / 20;
			this.enemyHitCount = this.tileY * 20;
			this.enemyHitCount-= cameraY;
			drawY = 0;
			// One extra row and column cover the part tiles at both edges when the camera is not
			// tile-aligned. Tiles beyond the 64 by 12 map are skipped.
			while (drawY < bufferUnit + 1) {
				drawX = 0;
				while (drawX < scrollX + 1) {
					if (tileX + drawX < 64 && tileY + drawY < 12) {
						this.bombCount = this.tileTypes[this.tileX + drawX][this.tileY + drawY] - 1;
						this.bufferGraphics[bufferIndex].setClip(this.itemCounter, this.enemyHitCount, 20, 20);
						// The atlas is 16 tiles wide and stored values are one-based. So value 18
						// is cell 17, at column 1, row 1, atlas pixel (20, 20).
						this.bufferGraphics[bufferIndex].drawImage(this.tileImage, this.itemCounter - this.bombCount % 16 * 20, this.enemyHitCount - this.bombCount / 16 * 20, 20);
					}
					this.itemCounter+=20;
					++drawX;
				}
				this.itemCounter = this.comboCount;
				this.enemyHitCount+=20;
				++drawY;
			}
			needsRedraw = false;
		} else {
			// shift the buffer by the camera movement and draw only the newly exposed tiles
			animFrameX = 0;
			animFrameY = 0;
			if (lastViewX != cameraX) {
				// Deltas are old minus new: moving the camera 3 pixels right gives -3, so the old
				// content shifts left.
				animFrameX = lastViewX - cameraX;
			}
			if (lastViewY != cameraY) {
				animFrameY = lastViewY - cameraY;
			}
			if (animFrameX != 0 || animFrameY != 0) {
				// Copy the previous buffer, shifted, into the other buffer, so the source and
				// target of the copy are always different images.
				flushImage = this.bufferImages[bufferIndex];
				bufferIndex = 1 - bufferIndex;
				this.bufferGraphics[bufferIndex].setClip(0, 0, screenWidth, screenHeight);
				this.bufferGraphics[bufferIndex].drawImage(flushImage, animFrameX, animFrameY, 20);
				int edgeOffset = 0;
				if (animFrameX != 0) {
					if (animFrameX < 0) {
						// When the camera moves right, the exposed strip is at the right edge.
						// With 8 tiles and a 3-pixel move it starts at x 157.
						edgeOffset = scrollX * 20 + animFrameX;
					} else if (animFrameX > 0) {
						edgeOffset = animFrameX;
					}
					this.tileX = (cameraX + edgeOffset) / 20;
					this.itemCounter = this.tileX * 20;
					this.itemCounter-= cameraX;
					this.tileY = cameraY / 20;
					this.enemyHitCount = this.tileY * 20;
					this.enemyHitCount-= cameraY;
					this.distanceX = 0;
					this.angle = this.enemyHitCount;
					if (animFrameX < 0) {
						// A second column is drawn when the exposed strip crosses a tile boundary
						// inside the view.
						if (this.itemCounter + 20 < this.frame + scrollX * 20) {
							this.distanceX = 1;
						}
					} else if (this.itemCounter > 0 && tileX > 0) {
						this.itemCounter-=20;
						--this.tileX;
						this.distanceX = 1;
					}
					drawX = 0;
					while (drawX <= this.distanceX) {
						this.enemyHitCount = this.angle;
						drawY = 0;
						while (drawY < bufferUnit + 1) {
							if (tileY + drawY < 12 && tileX + drawX < 64) {
								this.bombCount = this.tileTypes[tileX][tileY + drawY] - 1;
								this.bufferGraphics[bufferIndex].setClip(this.itemCounter, this.enemyHitCount, 20, 20);
								this.bufferGraphics[bufferIndex].drawImage(this.tileImage, this.itemCounter - this.bombCount % 16 * 20, this.enemyHitCount - this.bombCount / 16 * 20, 20);
							}
							this.enemyHitCount+=20;
							++drawY;
						}
						this.itemCounter+=20;
						++this.tileX;
						++drawX;
					}
				}
				if (animFrameY != 0) {
					if (animFrameY < 0) {
						edgeOffset = bufferUnit * 20 + animFrameY;
					} else if (animFrameY > 0) {
						edgeOffset = animFrameY;
					}
					this.tileX = cameraX / 20;
					this.itemCounter = this.tileX * 20;
					this.itemCounter-= cameraX;
					this.tileY = (cameraY + edgeOffset) / 20;
					this.enemyHitCount = this.tileY * 20;
					this.enemyHitCount-= cameraY;
					this.distanceY = 0;
					this.angle = this.itemCounter;
					if (animFrameY < 0) {
						if (this.enemyHitCount + 20 < this.mapOffsetY + bufferUnit * 20) {
							this.distanceY = 1;
						}
					} else if (this.enemyHitCount > 0 && tileY > 0) {
						this.enemyHitCount-=20;
						--this.tileY;
						this.distanceY = 1;
					}
					drawY = 0;
					while (drawY <= this.distanceY) {
						this.itemCounter = this.angle;
						drawX = 0;
						while (drawX < scrollX + 1) {
							if (tileX + drawX < 64 && tileY + drawY < 12) {
								this.bombCount = this.tileTypes[this.tileX + drawX][this.tileY] - 1;
								this.bufferGraphics[bufferIndex].setClip(this.itemCounter, this.enemyHitCount, 20, 20);
								this.bufferGraphics[bufferIndex].drawImage(this.tileImage, this.itemCounter - this.bombCount % 16 * 20, this.enemyHitCount - this.bombCount / 16 * 20, 20);
							}
							this.itemCounter+=20;
							++drawX;
						}
						this.enemyHitCount+=20;
						++this.tileY;
						++drawY;
					}
				}
			}
		}
		// Remember this camera position so the next frame shifts only by the new movement.
		lastViewX = cameraX;
		lastViewY = cameraY;
		this.graphics.setClip(this.frame, this.mapOffsetY, this.viewWidth, this.counter);
		this.graphics.drawImage(this.bufferImages[bufferIndex], this.frame, this.mapOffsetY, 20);
		loopIndex = 0;
		while (loopIndex < effectTimer.length) {
			if (effectTimer[loopIndex] > 0) {
				this.spriteId = effectZs[loopIndex];
				drawX = effectXs[loopIndex] + this.frame;
				drawY = effectYs[loopIndex];
				drawX-= cameraX;
				drawY-= cameraY;
				drawX-= cellFlagsD[this.spriteId];
				drawY-= cellFlagsE[this.spriteId];
				barSegments = spriteWidths[this.spriteId];
				spriteHeight = spriteHeights[this.spriteId];
				if (drawX + barSegments >= this.frame && drawX < this.frame + this.viewWidth && drawY + spriteHeight >= this.mapOffsetY && drawY < this.mapOffsetY + this.counter) {
					// Trims sprites at the map's bottom edge so they do not draw below the map.
					if (drawY + spriteHeight > this.counter - 1) {
						spriteHeight-= drawY + spriteHeight - (this.counter - 1);
					}
					this.graphics.setClip(drawX, drawY, barSegments, spriteHeight);
					drawX-= spriteOffsetX[this.spriteId];
					drawY-= spriteOffsetY[this.spriteId];
					this.graphics.drawImage(this.spriteImage, drawX, drawY, 20);
				}
			}
			++loopIndex;
		}
		objectBaseIndex = 0;
		loopIndex = 2;
		// There are 88 entity slots of 32 shorts each, starting at 0. Field 0 is x, 1 is y, 2 is
		// the sprite and 4 is the direction; a slot is drawn only when field 3 is nonzero.
		while (loopIndex < 90) {
			if (this.entities[objectBaseIndex + 3] != 0) {
				this.spriteId = this.entities[objectBaseIndex + 2];
				drawX = this.entities[objectBaseIndex + 0] + this.frame;
				drawY = this.entities[objectBaseIndex + 1];
				barSegments = spriteWidths[this.spriteId];
				spriteHeight = spriteHeights[this.spriteId];
				this.direction = entities[objectBaseIndex + 4];
				drawX-= cameraX;
				drawY-= cameraY;
				// Direction 2 on a sprite with cellFlagsC set is drawn mirrored, so its anchor is
				// measured from the right edge.
				if (this.direction == 2 && cellFlagsC[this.spriteId] != 0) {
					drawX-= barSegments - cellFlagsD[this.spriteId];
				} else {
					drawX-= cellFlagsD[this.spriteId];
				}
				drawY-= cellFlagsE[this.spriteId];
				if (drawX + barSegments >= this.frame && drawX < this.frame + this.viewWidth && drawY + spriteHeight >= this.mapOffsetY && drawY < this.mapOffsetY + this.counter) {
					if (drawY + spriteHeight > this.counter - 1) {
						spriteHeight-= drawY + spriteHeight - (this.counter - 1);
					}
					if (this.direction == 2 && cellFlagsC[this.spriteId] != 0) {
						// mirrored sprite, drawn one pixel column at a time
						this.tileY = drawY;
						this.tileY-= spriteOffsetY[this.spriteId];
						charWidth = 0;
						this.animOffset = spriteOffsetX[this.spriteId];
						this.columnIndex = drawX;
						while (this.columnIndex < drawX + barSegments) {
							this.tileX = this.columnIndex - this.animOffset;
							this.graphics.setClip(this.columnIndex, drawY, 1, spriteHeight);
							// Screen column k shows sprite column width - 1 - k, which mirrors the
							// sprite one pixel column per draw call.
							this.graphics.drawImage(this.spriteImage, this.tileX - (barSegments - 1) + charWidth, this.tileY, 20);
							++charWidth;
							++this.columnIndex;
						}
					} else {
						this.graphics.setClip(drawX, drawY, barSegments, spriteHeight);
						drawX-= spriteOffsetX[this.spriteId];
						drawY-= spriteOffsetY[this.spriteId];
						this.graphics.drawImage(this.spriteImage, drawX, drawY, 20);
					}
				}
			}
			objectBaseIndex+=32;
			++loopIndex;
		}
		// Entry 468 is field 20 of slot 14. When it is set, the value at 470 is drawn with sprite
		// 144 near the bottom-right of the view.
		if (this.entities[(int)468] != 0) {
			this.spriteId = iconSpriteId;
			drawX = this.frame + this.viewWidth - 2 * (spriteWidths[this.spriteId] + 2);
			drawY = this.mapOffsetY + this.counter - (spriteHeights[this.spriteId] - 4);
			drawY-= spriteHeights[this.spriteId];
			loopIndex = this.entities[470];
			this.drawNumber(drawX, drawY, this.spriteId, 2, loopIndex, this.graphics, false, 2);
		}
		if (this.entities[(int)this.flagIndex] != 0) {
			drawX = this.frame + (this.viewWidth >> 1);
			drawY = this.mapOffsetY + (this.counter >> 1);
			this.graphics.setClip(0, 0, screenWidth, screenHeight);
			barSegments = this.smallFont.stringWidth(this.currentMessage);
			this.graphics.setClip(0, 0, screenWidth, screenHeight);
			this.graphics.setColor(2363392);
			// The box pads the text by 5 pixels on each side. Anchor 17 is TOP | HCENTER, so the
			// text is centred on drawX.
			this.rectX = drawX - (barSegments >> 1) - 5;
			barSegments+=10;
			this.targetY = drawY - 5;
			spriteHeight = this.fontHeight + 10;
			this.graphics.fillRect(this.rectX, this.targetY, barSegments, spriteHeight);
			this.graphics.setColor(13085812);
			this.graphics.drawRect(this.rectX, this.targetY, barSegments, spriteHeight);
			this.graphics.setColor(13085812);
			this.graphics.setFont(this.smallFont);
			this.graphics.drawString(this.currentMessage, drawX, drawY, 17);
			// timerSlot counts down frames, and the message is hidden once it reaches zero.
			if (--this.entities[(int)this.timerSlot] <= 0) {
				this.entities[(int)this.flagIndex] = (short)0;
			}
		}
		if (this.entities[(int)this.gaugeStepIndex] > 0) {
			this.entities[(int)this.gaugeStepIndex] = (short)(this.entities[(int)this.gaugeStepIndex] - 1);
			drawX = this.frame + (this.viewWidth >> 1);
			drawY = this.mapOffsetY + (this.counter >> 1);
			// Shown while gaugeStepIndex counts down. gaugeTimerIndex must be 0 or 1, since
			// messages has 12 entries.
			barSegments = this.smallFont.stringWidth(this.messages[10 + this.entities[(int)this.gaugeTimerIndex]]);
			this.graphics.setClip(0, 0, screenWidth, screenHeight);
			this.graphics.setColor(2363392);
			this.rectX = drawX - (barSegments >> 1) - 5;
			barSegments+=10;
			this.targetY = drawY - 5;
			spriteHeight = this.fontHeight + 10;
			this.graphics.fillRect(this.rectX, this.targetY, barSegments, spriteHeight);
			this.graphics.setColor(13085812);
			this.graphics.drawRect(this.rectX, this.targetY, barSegments, spriteHeight);
			this.graphics.setColor(250, 0, 0);
			this.graphics.setFont(this.smallFont);
			this.graphics.drawString(this.messages[10 + this.entities[(int)this.gaugeTimerIndex]], drawX, drawY, 17);
		}
		this.graphics.setClip(0, 0, screenWidth, screenHeight);
		this.graphics.setColor(0);
		// Black bars left and right of the view hide the sprite parts that each sprite's own clip
		// let into the margins, so these bars must be drawn after the sprites.
		this.graphics.fillRect(0, 0, this.frame, this.counter);
		this.graphics.fillRect(this.frame + this.viewWidth, 0, screenWidth, this.counter);
		// A red flash lasting one frame; resetting the slot means it shows only once.
		if (this.entities[(int)this.flashSlot] == 1) {
			this.entities[(int)this.flashSlot] = (short)0;
			this.graphics.setColor(16711680);
			this.graphics.fillRect(this.frame, this.mapOffsetY, this.viewWidth, this.counter);
		}
		if (this.entities[(int)this.fireIndex] == 1) {
			this.drawMainMenu(2, 4, false);
		}
	}

	private void clearState() {
		loopIndex = 0;
		// Zeroes every entity slot, sets every itemCosts entry to -2 and frees all 21 effect
		// slots. itemCosts and the effect tables are static, so they are shared by all instances.
		while (loopIndex <= this.entities.length - 1) {
			this.entities[loopIndex] = (short)0;
			++loopIndex;
		}
		loopIndex = 0;
		while (loopIndex <= itemCosts.length - 1) {
			itemCosts[loopIndex] = -2;
			++loopIndex;
		}
		loopIndex = 0;
		while (loopIndex <= effectTimer.length - 1) {
			effectTimer[loopIndex] = (short)0;
			++loopIndex;
		}
		effectCursor = (short)0;
	}

	private void fillColorRect(int x, int y, int width, int height, int red, int green, int blue) {
		// Leaves the clip set to this rectangle for the draws that follow.
		this.graphics.setClip(x, y, width, height);
		this.graphics.setColor(red, green, blue);
		this.graphics.fillRect(x, y, width, height);
	}

	private void fillScreen(int color) {
		this.graphics.setColor(color);
		this.graphics.setClip(0, 0, screenWidth, screenHeight);
		this.graphics.fillRect(0, 0, screenWidth, screenHeight);
	}
}
