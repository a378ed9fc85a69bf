import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{
	public volatile Thread gameThread;
	public short[] levelValues = {220, 208, 160, 128, 320, 176, 130, 204, 320, 205, 300};
	public Graphics graphics;
	public Random random = new Random();
	public Player musicPlayer;
	public VolumeControl volumeControl;
	public static Image flushImage;
	private static int screenWidth;
	private static int screenHeight;
	public int counter;
	private static byte screenMode = 0;
	private static byte introState;
	private static byte gameState;
	private static byte maxLevel = 9;
	public static int difficulty2;
	public static int bonusCount;
	public static byte levelNumber;
	public String numberText;
	public String charString;
	public String lineBuffer;
	public String[] highScoreNames = new String[30];
	public int inputState;
	public Font bigFont;
	public Font smallFont;
	public int boldFontHeight;
	public int recordLevelId = 1;
	public int cellSize = 2;
	public int holdCount = 3;
	public int byteIndex;
	public int scoreValue;
	public int drawX;
	public int drawY;
	public int cell;
	public int entityBase;
	public int otherBase;
	public int loopIndex;
	public int typeBase;
	public int entityType;
	public int barSegments;
	public int foundSlot;
	public int projectileBase;
	public int speed;
	public int lastX;
	public int lastY;
	public int diffX;
	public int diffY;
	public static boolean bonusReached;
	// Entity slots are 32 shorts wide (slot n starts at n << 5); flags follow the slot area
	public short[] entities = new short[slotAreaSize + 108];
	public short[] config = new short[704];
	public final short tileOffset81 = (short)(slotAreaSize + 81);
	public final short rockFlagIndex = (short)(slotAreaSize + 82);
	public final short resetIndex = (short)(slotAreaSize + 83);
	public final short flashSlot = (short)(slotAreaSize + 84);
	public final short attackActiveIndex = (short)(slotAreaSize + 85);
	public final short tileOffset89 = (short)(slotAreaSize + 89);
	public final short countIndex = (short)(slotAreaSize + 104);
	public short playerBase = 1568;
	public final byte[] dirDeltaX = {1, 1, -1, -1, -1, -1, 1, 1};
	public final byte[] dirDeltaY = {1, 1, 2, 3, 3, 3};
	public final short[] idleFrames = {154, 155, 158, 159, 156, 157, 160};
	public final short[] maxFrames = {154, 155, 158, 159, 156, 157, 160};
	public final short[] menuLabelIds = {0, 0, 0, 4, 5, 5, 1, 1, 1, 1, 2, 2, 3};
	public final byte[] exclusiveFlags = {0, 0, 0, 1, 1, 1, 0};
	public short baseDamage = 100;
	public short frameTimer;
	public int[] highScores = {55000, 40100, 35510, 400, 130};
	public boolean isVisible = true;
	public boolean isSoundReady = false;
	public static byte hasPowerup;
	public static byte ammo3;
	public static byte backlightFlag;
	public static short ammo2;
	public static short energy;
	public static int totalScore;
	public static boolean bonusFlag = false;
	
	private void drawLabels(boolean showLeft, boolean showRight, String leftText, String rightText)
	{
		graphics.setFont(bigFont);
		graphics.setColor(16777215);
		if(showLeft)
		{
			drawX = 0;
			drawY = screenHeight;
			// Anchor 36 is bottom-left and 40 is bottom-right, so the labels sit in the screen
			// corners.
			graphics.drawString(leftText, drawX, drawY, 36);
		}
		if(showRight)
		{
			drawX = screenWidth;
			drawY = screenHeight;
			graphics.drawString(rightText, drawX, drawY, 40);
		}
	}
	
	private void updateIntroSequence()
	{
		switch(gameState)
		{
			case 0:
				loadImage("bg.png");
				drawWrappedText(13, 10, screenHeight / 2, 10, 10, true, 13414262, true, true, false, false);
				++gameState;
				frameTimer = 80;
			return;
			case 1:
				--frameTimer;
				if(frameTimer == 0)
				{
					loadImage("anim/i2.png");
					graphics.drawImage(flushImage, 0, 0, 20);
					++gameState;
					frameTimer = 32;
				}
			return;
			case 2:
				--frameTimer;
				if(frameTimer == 0)
				{
					loadImage("anim/o1.png");
					graphics.drawImage(flushImage, 0, screenHeight, 36);
					++gameState;
					frameTimer = 64;
				}
			return;
			case 3:
				--frameTimer;
				if(frameTimer == 0)
				{
					loadImage("anim/o2.png");
					clearScreen();
					graphics.drawImage(flushImage, 0, screenHeight, 36);
					++gameState;
					frameTimer = 32;
				}
			return;
			case 4:
				--frameTimer;
				if(frameTimer == 0)
				{
					drawWrappedText(14, 10, 10, 10, 10, false, 16777215, false, false, true, false);
					++gameState;
					frameTimer = 240;
				}
			return;
			case 5:
				--frameTimer;
				if(frameTimer == 0)
				{
					loadImage("anim/o3.png");
					graphics.drawImage(flushImage, 0, 0, 20);
					++gameState;
					frameTimer = 32;
				}
			return;
			case 6:
				--frameTimer;
				if(frameTimer == 0)
				{
					drawWrappedText(15, 10, 20, 10, 10, false, 16777215, false, false, true, false);
					++gameState;
					frameTimer = 128;
				}
			return;
			case 7:
				--frameTimer;
				if(frameTimer == 0)
				{
					clearScreen();
					loadImage("anim/o4.png");
					graphics.drawImage(flushImage, 0, screenHeight, 36);
					loadImage("anim/o2.png");
					graphics.drawImage(flushImage, 0, screenHeight, 36);
					drawWrappedText(16, 30, 40, 20, 20, false, 16777215, false, false, true, false);
					++gameState;
					frameTimer = 48;
				}
			return;
			case 8:
				--frameTimer;
				if(frameTimer == 0)
				{
					loadImage("anim/o3.png");
					graphics.drawImage(flushImage, 0, 0, 20);
					++gameState;
					frameTimer = 16;
				}
			return;
			case 9:
				--frameTimer;
				if(frameTimer == 0)
				{
					fillColorRect(0, 0, screenWidth, screenHeight, 255, 255, 255);
					++gameState;
					frameTimer = 16;
				}
			return;
			case 10:
				--frameTimer;
				if(frameTimer == 0)
				{
					++gameState;
					frameTimer = 255;
				}
			return;
			case 11:
				// Fade from white: the shade drops by 10 per update, 255, 245 ... 5, then ends
				// once it goes to zero or below.
				frameTimer -= 10;
				if(frameTimer > 0)
				{
					fillColorRect(0, 0, screenWidth, screenHeight, frameTimer, frameTimer, frameTimer);
				}
				else
				{
					clearScreen();
					++gameState;
					frameTimer = 48;
				}
			return;
			case 12:
				--frameTimer;
				if(frameTimer == 0)
				{
					loadImage("bg.png");
					drawWrappedText(17, 5, screenHeight / 2 - 15, 5, 5, true, 13414262, true, true, false, false);
					drawLabels(false, true, "", "Next");
					++gameState;
				}
			return;
			case 13:
				// Waits here, without a timeout, until the "Next" key sets inputState to 1.
				if(inputState == 1)
				{
					clearScreen();
					++gameState;
					frameTimer = 48;
				}
			return;
			case 14:
				--frameTimer;
				if(frameTimer == 0)
				{
					introState = 0;
					// highScores is held in descending order, so beating entry 4 means the score
					// enters the table.
					if(totalScore > highScores[4])
					{
						bonusFlag = true;
						screenMode = 3;
					}
					else
					{
						screenMode = 2;
					}
					return;
				}
			default:
			return;
		}
	}
	
	/**
	 * Pick a pickup type for a new pickup, or (spawn false) animate and collect the live pickups
	 * in slots 58 to 64.
	 */
	private void spawnEnemy(boolean spawn, short x, short y)
	{
		if(spawn)
		{
			// menuLabelIds works as a weighted table: of its 13 entries, type 1 appears 4 times,
			// type 0 three times, types 2 and 5 twice, types 3 and 4 once.
			bonusCount = Math.abs(random.nextInt()) % menuLabelIds.length;
			cell = (int)menuLabelIds[bonusCount];
			bonusReached = true;
			if(cell == 5 && hasPowerup == 0)
				bonusReached = false;
			if(cell == 2 && ammo3 == 0)
				bonusReached = false;
			if(cell == 4 && entities[tileOffset81] == 1)
				bonusReached = false;
			if(cell == 3 && entities[rockFlagIndex] == 1)
				bonusReached = false;
			if(cell == 5 && entities[resetIndex] == 1)
				bonusReached = false;
			if(cell == 5 && backlightFlag == 1)
				bonusReached = false;
			// dirDeltaY is indexed by pickup type here and gives the lowest level at which that
			// type may appear.
			if(levelNumber < dirDeltaY[cell])
				bonusReached = false;
			if(cell == 3 && levelNumber == 5)
				bonusReached = false;
			if((cell == 3 || cell == 4) && entities[countIndex] < 3)
				bonusReached = false;
			// Types 3, 4 and 5 are exclusive: while the flag at tileOffset89 + type is set, no
			// second one spawns. The flag is cleared on pickup or timeout.
			if(exclusiveFlags[cell] == 1 && entities[tileOffset89 + cell] == 1)
				bonusReached = false;
			// When difficulty2 is nonzero, a rejected type falls back to type 1 instead of
			// spawning nothing.
			if(bonusReached == false && difficulty2 != 0)
			{
				cell = 1;
				bonusReached = true;
			}
			if(bonusReached)
			{
				foundSlot = findFreeSlot(58, 64);
				// No free slot between 58 and 64 means the pickup is dropped.
				if(foundSlot == -1)
					return;
				entities[projectileBase + 28] = (short)cell;
				entities[projectileBase + 3] = -1;
				entities[projectileBase + 0] = x;
				entities[projectileBase + 1] = y;
				entities[tileOffset89 + cell] = 1;
				return;
			}
		}
		else
		{
			for(int i = 58; i <= 64; ++i)
			{
				entityBase = i << 5;
				entityType = (int)entities[entityBase + 3];
				if(entityType == 0)
					continue;
				typeBase = (int)entities[entityBase + 28];
				// Field 10 is the pickup state: 0 lifts it 2 units and sets its first frame once,
				// 1 animates, bobs and checks collection.
				switch(entities[entityBase + 10])
				{
					case 0:
						entities[entityBase + 1] = (short)(entities[entityBase + 1] - 2);
						entities[entityBase + 2] = (short)idleFrames[typeBase];
						entities[entityBase + 10] = 1;
					break;
					case 1:
						entities[entityBase + 2] += (short)speed;
						if(entities[entityBase + 2] > maxFrames[typeBase])
							entities[entityBase + 2] = (short)idleFrames[typeBase];
						// Field 31 toggles 0/1, so the bob steps every second update. The eight
						// dirDeltaX steps sum to zero, so after 16 updates the pickup is back at
						// its starting height.
						if(entities[entityBase + 31] == 1)
						{
							entities[entityBase + 31] = 0;
							++entities[entityBase + 6];
							if(entities[entityBase + 6] > (short)(dirDeltaX.length - 1))
								entities[entityBase + 6] = 0;
							entities[entityBase + 1] += (short)dirDeltaX[entities[entityBase + 6]];
						}
						else
						{
							++entities[entityBase + 31];
						}
						// Slot 49 is the player (playerBase 1568 = 49 << 5).
						foundSlot = findOverlappingSprite(i, 49, 49);
						if(foundSlot != 0)
						{
							// The pickup is always removed on contact, but its effect applies only
							// while player field 5 is above zero.
							if(entities[playerBase + 5] > 0)
							{
								cell = 24;
								if(typeBase == 0)
								{
									entities[playerBase + 5] += 50;
								}
								else if(typeBase == 1)
								{
									addScore((short)100);
								}
								else if(typeBase == 2)
								{
									// Example: on level 9 (maxLevel) this gives 8 + 9 / 4 = 10,
									// then 5 more, for 15.
									ammo2 += (short)(8 + (int)(levelNumber / 4));
									if(levelNumber == maxLevel)
										ammo2 += (short)5;
								}
								else if(typeBase == 3)
								{
									entities[rockFlagIndex] = 1;
									hitNearbyEnemies();
								}
								else if(typeBase == 4)
								{
									++entities[playerBase + 8];
									entities[tileOffset81] = 1;
									entities[attackActiveIndex] = 1;
									cell = 5;
								}
								else if(typeBase == 5)
								{
									hasPowerup = 2;
									backlightFlag = 1;
									energy += (short)5;
									entities[resetIndex] = 1;
								}
								entities[tileOffset89 + (int)typeBase] = 0;
							}
							clearSprite(i);
						}
						// Pickups with field 8 at zero time out after exactly 1100 updates and
						// release their exclusive flag.
						if(entities[entityBase + 8] == 0)
						{
							++entities[entityBase + 11];
							if(entities[entityBase + 11] == 1100)
							{
								entities[tileOffset89 + (int)typeBase] = 0;
								clearSprite(i);
							}
						}
					break;
					default:
					break;
				}
			}
		}
	}
	
	/**
	 * Mark every live enemy in slots 30 to 47 within 140 horizontally and 200 vertically of
	 * (lastX, lastY). The score is added once, however many are hit.
	 */
	private void hitNearbyEnemies()
	{
		for(int i = 30; i <= 47; ++i)
		{
			otherBase = i << 5;
			if(entities[otherBase + 3] == 0)
				continue;
			drawX = (int)entities[otherBase + 0];
			drawY = (int)entities[otherBase + 1];
			diffX = Math.abs(drawX - lastX);
			diffY = Math.abs(drawY - lastY);
			if(diffX < 140 && diffY < 200)
			{
				entities[otherBase + 27] = 49;
				entities[otherBase + 5] = -999;
				entities[otherBase + 28] = 1;
			}
		}
		addScore((short)baseDamage);
		entities[flashSlot] = 1;
	}
	
	/**
	 * Animates slot 16 and then slot 15. The labelled block lets slot 16 leave early without
	 * skipping slot 15.
	 */
	private void updateSpecialSlots()
	{
		entityBase = 512;
		l1:
		{
			if(entities[entityBase + 3] == 0)
				break l1;
			// The entity type times 32 indexes config: +0 first frame, +1 last frame, +3 pause
			// length, +4 updates per bob step.
			typeBase = entities[entityBase + 3] << 5;
			switch(entities[entityBase + 10])
			{
				case 0:
					entities[entityBase + 2] = (short)config[typeBase];
					entities[entityBase + 10] = 1;
				break;
				case 1:
				break;
				case 2:
					--entities[entityBase + 19];
					if(entities[entityBase + 19] <= 0)
						entities[entityBase + 10] = 0;
				break l1;
				default:
				break l1;
			}
			entities[entityBase + 2] += (short)speed;
			if(entities[entityBase + 2] > config[typeBase + 1])
				entities[entityBase + 2] = (short)config[typeBase];
			// The bob only advances while the slot does not overlap the player.
			if(findOverlappingSprite(16, 49, 49) == 0)
			{
				if(entities[entityBase + 31] == config[typeBase + 4])
				{
					entities[entityBase + 31] = 0;
					++entities[entityBase + 6];
					if(entities[entityBase + 6] > (short)(dirDeltaX.length - 1))
						entities[entityBase + 6] = 0;
					entities[entityBase + 1] += (short)dirDeltaX[(int)entities[entityBase + 6]];
				}
				else
				{
					++entities[entityBase + 31];
				}
			}
			// Field 28 set to 1 starts a pause: the frame is reset to 0 and state 2 counts field
			// 19 down to zero before restarting the animation.
			if(entities[entityBase + 28] == 1)
			{
				entities[entityBase + 28] = 0;
				entities[entityBase + 2] = 0;
				entities[entityBase + 19] = config[typeBase + 3];
				entities[entityBase + 10] = 2;
			}
		}
		entityBase = 480;
		if(entities[entityBase + 3] == 0)
			return;
		typeBase = entities[entityBase + 3] << 5;
		switch(entities[entityBase + 10])
		{
			case 0:
				entities[entityBase + 2] = (short)config[typeBase];
				entities[entityBase + 10] = 1;
			break;
			case 1:
			break;
			case 2:
				--entities[entityBase + 19];
				if(entities[entityBase + 19] <= 0)
					entities[entityBase + 10] = 0;
			return;
			default:
			return;
		}
		entities[entityBase + 2] += (short)speed;
		if(entities[entityBase + 2] > config[typeBase + 1])
			entities[entityBase + 2] = (short)config[typeBase];
		if(findOverlappingSprite(15, 49, 49) == 0)
		{
			if(entities[entityBase + 31] == config[typeBase + 4])
			{
				entities[entityBase + 31] = 0;
				++entities[entityBase + 6];
				if(entities[entityBase + 6] > (short)(dirDeltaX.length - 1))
					entities[entityBase + 6] = 0;
				entities[entityBase + 1] += (short)dirDeltaX[(int)entities[entityBase + 6]];
			}
			else
			{
				++entities[entityBase + 31];
			}
		}
		if(entities[entityBase + 28] == 1)
		{
			entities[entityBase + 28] = 0;
			entities[entityBase + 2] = 0;
			entities[entityBase + 19] = config[typeBase + 3];
			entities[entityBase + 10] = 2;
		}
	}
	
	/**
	 * Runs only when speed is 1. It steps slots 4 to 12, applying the config position offsets once
	 * on the first update.
	 */
	private void advanceWalkers()
	{
		if(speed == 1)
		{
			loopIndex = 4;
			do
			{
				if(loopIndex > 12)
					return;
				entityBase = loopIndex << 5;
				if(entities[entityBase + 3] == 0)
				{
					++loopIndex;
					continue;
				}
				entityType = (int)entities[entityBase + 3];
				typeBase = entityType << 5;
				if(entities[entityBase + 10] == 0)
				{
					entities[entityBase + 10] = 1;
					entities[entityBase + 2] = (short)config[typeBase + 0];
					entities[entityBase + 0] += (short)config[typeBase + 3];
					entities[entityBase + 1] += (short)config[typeBase + 4];
					++loopIndex;
					continue;
				}
				// Field 7 is a per-slot frame delay, reloaded from config +2 each time the frame
				// advances.
				if(entities[entityBase + 7] == 0)
				{
					entities[entityBase + 7] = (short)config[typeBase + 2];
					++entities[entityBase + 2];
					if(entities[entityBase + 2] > config[typeBase + 1])
						entities[entityBase + 2] = (short)config[typeBase + 0];
					++loopIndex;
					continue;
				}
				--entities[entityBase + 7];
				++loopIndex;
			}
			while(true);
		}
	}
	
	private void playMusic(String resource)
	{
		if(isVisible == false)
			return;
		// Any earlier player is stopped and released before a new one is created.
		stopMusic();
		try
		{
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
			musicPlayer.prefetch();
			volumeControl = (VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl");
			if(volumeControl != null)
				volumeControl.setLevel(70);
			musicPlayer.start();
			isSoundReady = true;
		}
		catch(Exception exception) { }
	}
	
	private void stopMusic()
	{
		// While hidden this does nothing and isSoundReady stays true.
		if(isVisible == false || isSoundReady == false)
			return;
		try
		{
			musicPlayer.stop();
			musicPlayer.deallocate();
			isSoundReady = false;
		}
		catch(MediaException exception)
		{
			System.out.println("Muzyka nie zostala zatrzymana - zasoby nie zwolnione");
		}
		try
		{
			// Always pauses 50 ms after the release attempt, even when it failed.
			Thread.sleep(50);
		}
		catch(Exception exception) { }
	}
	
	// Draws text line lineIndex word by word; '^' ends the text, '#' forces a line break
	private void drawWrappedText(int lineIndex, int x, int y, int originX, int margin, boolean wrap, int color, boolean centered, boolean drawBackground, boolean keepScreen, boolean noClear)
	{
		// The screen is cleared only when both keepScreen and noClear are false.
		if(noClear == false && keepScreen == false)
		{
			fillScreen(2363392);
			if(drawBackground)
				graphics.drawImage(flushImage, 0, 0, 20);
		}
		int lineStart = 0;
		int extra = 0;
		boolean done = false;
		int originXCopy;
		originXCopy = originX;
		int maxX = screenWidth - margin;
		int startX = 3 + boldFontHeight;
		int wrapBottom = (screenHeight - boldFontHeight) - 5;
		lineBuffer = "";
		numberText = "";
		int charCount = 0;
		do
		{
			if(done == true)
				break;
			bonusReached = false;
			// The text must end with '^'; without it the index runs past the end of the string.
			char ch = highScoreNames[lineIndex].charAt(lineStart + charCount);
			charString = (new StringBuffer().append("").append(ch)).toString();
			if(charString.equals("^") == false && charString.equals("#") == false)
				numberText = (new StringBuffer().append(numberText).append(ch)).toString();
			++charCount;
			// A word ends at a space, '^' or '#'. The space stays part of the word, so widths
			// include it.
			if(charString.equals(" ") || charString.equals("^") || charString.equals("#"))
			{
				if(charString.equals("^"))
				{
					bonusReached = true;
					done = true;
				}
				if(charString.equals("#"))
					bonusReached = true;
				barSegments = smallFont.stringWidth(new StringBuffer().append(lineBuffer).append(numberText).toString());
				// A word that would pass maxX is left out of this line and becomes the start of
				// the next one.
				if(x + barSegments < maxX)
					lineBuffer = (new StringBuffer().append(lineBuffer).append(numberText)).toString();
				else
					bonusReached = true;
				if(bonusReached)
				{
					graphics.setFont(smallFont);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if(centered)
					{
						graphics.setColor(0);
						// Black copy one pixel down and right, then the colored text on top, as a
						// drop shadow.
						graphics.drawString(lineBuffer, screenWidth / 2 + 1, y + 1, 17);
						graphics.setColor(color);
						graphics.drawString(lineBuffer, screenWidth / 2, y, 17);
					}
					else
					{
						graphics.setColor(0);
						graphics.drawString(lineBuffer, x + 1, y + 1, 20);
						graphics.setColor(color);
						graphics.drawString(lineBuffer, x, y, 20);
					}
					lineBuffer = numberText;
					flushFrame();
					// Lines step by boldFontHeight even though widths are measured with smallFont.
					y += boldFontHeight;
					// When the next line would pass wrapBottom, the method blocks until "Next" is
					// pressed, then restarts at startX, which is 3 + boldFontHeight.
					if(wrap && done == false && (y + boldFontHeight) > wrapBottom)
					{
						drawLabels(false, true, "", "Next");
						flushFrame();
						while(inputState != 1)
						{
							readInput();
							Thread.yield();
						}
						if(keepScreen == false)
						{
							fillScreen(2363392);
							if(drawBackground)
								graphics.drawImage(flushImage, 0, 0, 20);
						}
						y = startX;
					}
					x = originXCopy;
				}
				lineStart += charCount;
				charCount = 0;
				numberText = "";
			}
		}
		while(true);
	}
}
