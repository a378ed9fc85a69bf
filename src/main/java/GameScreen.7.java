import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	public volatile Thread gameThread;
	public short[] screenSizes = {220, 208, 160, 128, 320, 176, 130, 204, 320, 205, 300};
	public Graphics g;
	public Random random = new Random();
	private static int screenWidth;
	private static int screenHeight;
	public int areaX;
	public int areaY;
	public int areaWidth;
	public int areaHeight;
	private static byte displayTimer = 0;
	private static byte bitmapRow = 0;
	private static byte introState;
	private static byte frameMode;
	public static int playerDirection;
	public static int curEnemyType;
	public static byte levelNumber;
	public String[] highScoreNames = new String[30];
	public int keyState;
	private static boolean fireHeld;
	public int eventCode;
	public int xTile = 0;
	public int yTile = 0;
	public int posX;
	public int enemyApproachX;
	public int posY;
	public int enemyApproachY;
	public int tempValue;
	public int currentHealth;
	public int entityOffset;
	public int targetOffset;
	public int arrowX;
	public int facing;
	public int index;
	public int configOffset;
	public int entityType;
	public int foundSlot;
	public int enemyDistance;
	public int enemyYDist;
	public int tempBool;
	public short enemySpeed;
	private byte[][] worldMap = new byte[64][13];
	public short[] enemyDamage = {0, 0, 105, 181, 216, 0, 0, 0, 0, 242, 0, 0, 0, 0, 0, 194, 168, 0, 233, 0};
	public byte[] aggroRange = {0, 0, 4, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0};
	public byte[] attackRange = {0, 0, 100, 0, 120, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 22, 13, 0, 0, 0};
	public short[] attackFrames = {0, 0, 124, 191, 240, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 210, 179, 0, 0, 0};
	public short[] altFrames = {0, 0, 125, 192, 241, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 211, 180, 0, 0, 0};
	// entity records of 32 shorts each
	public short[] entities = new short[tableOffset + 108];
	// per-type configuration records of 32 shorts each
	public short[] config = new short[704];
	public final short LedgeA = (short) (tableOffset + 78);
	public final short LedgeB = (short) (tableOffset + 79);
	public final short playerMapArrived = (short) (tableOffset + 80);
	public short frameTimer;
	public short animFrame = 0;

	private void updateEnemy()
	{
		index = 48;
		// Slot 48 starts at 48 << 5 = 1536; every record is 32 shorts, so slot n always starts at
		// n * 32.
		entityOffset = index << 5;
		entityType = entities[entityOffset + 3];
		if (entityType == 0) { return; }
		configOffset = entityType << 5;
		
		posX = entities[entityOffset + 0];
		posY = entities[entityOffset + 1];
		// Tiles are 20 px square, so posX 135 lies in column 6.
		xTile = posX / 20;
		yTile = posY / 20;
		facing = entities[entityOffset + 4];
		enemySpeed = config[configOffset + 25];
		
		switch (entities[entityOffset + 10])
		{
			case 0:
				if (entities[entityOffset + 28] == 0)
				{
					if (entities[playerMapArrived] != 0)
					{
						clearSprite(2);
						entities[entityOffset + 28] = 1;
					}
					else
					{
						// Until the arrival flag is set, slot 2 is parked at the centre of the
						// ledge tile, for example column 3 gives x = 70, and nothing else runs
						// this frame.
						posX = (short)(entities[LedgeA] * 20 + 10);
						posY = (short)(entities[LedgeB] * 20);
						arrowX = config[configOffset + 12];
						targetOffset = 64;
						entities[targetOffset + 3] = -1;
						entities[targetOffset + 0] = (short)posX;
						entities[targetOffset + 1] = (short)posY;
						entities[targetOffset + 2] = (short)arrowX;
						return;
					}
				}
				
				entities[entityOffset + 5] = config[configOffset + 26];
				// This gives a random facing of 1 or 2; even when abs of MIN_VALUE stays negative,
				// the remainder is 0, which still gives 1.
				entities[entityOffset + 4] = (short)(Math.abs(random.nextInt()) % 2 + 1);
				entities[entityOffset + 2] = enemyDamage[entityType];
				entities[entityOffset + 30] = 20;
				entities[entityOffset + 0] = (short)(entities[entityOffset + 17] + 20);
				entities[entityOffset + 1] = entities[entityOffset + 18];
				entities[entityOffset + 2] = config[configOffset + 0];
				entities[entityOffset + 9] = config[configOffset + 18];
				
				// The counter is tested before it is decremented, so a value of n allows n more
				// spawns before the slot is cleared.
				if (entities[entityOffset + 8]-- <= 0)
				{
					clearSprite(index);
					return;
				}
				else
				{
					entities[entityOffset + 27] = 0;
					entities[entityOffset + 10] = 7;
					entities[entityOffset + 13] = 32;
				}
				// falls through into the common movement update
			case 1:
				if (entities[entityOffset + 19] > 0) { entities[entityOffset + 19]--; }
				if (entities[entityOffset + 30] > 0) { entities[entityOffset + 30]--; }
				if (entities[entityOffset + 31] == 0)
				{
					// scan the next target slot (32..47) on the same row
					entities[entityOffset + 13]++;
					// One slot is scanned per frame, so a full pass over slots 32..47 takes 16
					// frames.
					if (entities[entityOffset + 13] > 47) { entities[entityOffset + 13] = 32; }
					targetOffset = entities[entityOffset + 13] << 5;
					if (entities[targetOffset + 5] > 0)
					{
						enemyApproachX = entities[targetOffset + 0];
						enemyApproachY = entities[targetOffset + 1];
						if (posY == enemyApproachY)
						{
							tempValue = Math.abs(posX - enemyApproachX);
							// A target is locked only when it is on the same row and closer than
							// config + 24 px.
							if (tempValue < config[configOffset + 24]) { entities[entityOffset + 31] = entities[entityOffset + 13]; }
						}
					}
				}
				// Field 27 holds the attacker's slot, written by the attacker's hit. The frame is
				// saved to field 14 so that state 3 can restore it.
				if (entities[entityOffset + 27] != 0)
				{
					entities[entityOffset + 14] = entities[entityOffset + 2];
					entities[entityOffset + 2] = 0;
					entities[entityOffset + 10] = 3;
					return;
				}
				else if (entities[entityOffset + 31] > 0)
				{
					targetOffset = entities[entityOffset + 31] << 5;
					enemyApproachX  = entities[targetOffset + 0];
					enemyApproachY  = entities[targetOffset + 1];
					enemyDistance = Math.abs(posX - enemyApproachX);
					enemyYDist = Math.abs(posY - enemyApproachY);
					if (entities[targetOffset + 5] > 0 && posY == enemyApproachY)
					{
						// Field 19 is the attack cooldown. It is set from config + 28 on a hit and
						// counts down at the top of state 1.
						if (entities[entityOffset + 19] == 0)
						{
							tempValue = attackRange[entityType];
							if (enemyDistance < tempValue)
							{
								// Facing 2 moves left and facing 1 moves right, so an attack
								// starts only when the target is in front.
								if (facing == 2 && enemyApproachX < posX)
								{
									entities[entityOffset + 10] = 9;
									return;
								}
								else if (facing == 1 && enemyApproachX > posX)
								{
									entities[entityOffset + 10] = 9;
									return;
								}
							}
						}
					}
					else
					{
						// The lock is dropped when the target is dead or has left the row, and the
						// enemy does not move this frame.
						entities[entityOffset + 31] = 0;
						return;
					}
				}
				
				if (facing == 1)
				{
					// This probes 6 px ahead. The map is 64 columns of 20 px, or 1280 px, and the
					// guard keeps the column below 64: posX 1275 probes 1281 and turns back.
					tempValue = (posX + 6) / 20;
					if (posX + 6 < 1280)
					{
						// The body tile must be below 3 to be passable, and the tile under the
						// feet, row (y + 1) / 20, must be above 1. Otherwise the enemy turns at a
						// wall or a ledge.
						if (worldMap[tempValue][yTile] < 3)
						{
							if (worldMap[tempValue][(entities[entityOffset + 1] + 1) / 20] > 1)
							{
								entities[entityOffset + 0] += enemySpeed;
								if (entities[entityOffset + 0] > 1280)
								{
									entities[entityOffset + 0] -= enemySpeed;
									entities[entityOffset + 4] = 2;
								}
								
								entities[entityOffset + 2]++;
								// The walk animation cycles through frames config + 0 to config +
								// 1.
								if (entities[entityOffset + 2] > config[configOffset + 1]) { entities[entityOffset + 2] = config[configOffset + 0]; }
								
								if (enemyYDist == posY && posX > enemyDistance)
								{
									if (curEnemyType < aggroRange[entityType] && enemyDistance < 160)
									{
										entities[entityOffset + 4] = 2;
										return;
									}
								}
								return;
							}
							else {
								entities[entityOffset + 4] = 2;
								return;
							}
						}
						else {
							entities[entityOffset + 4] = 2;
							return;
						}
					}
					else {
						entities[entityOffset + 4] = 2;
						return;
					}
				}
				else if (facing == 2)
				{
					tempValue = (posX - 6) / 20;
					// Integer division truncates toward zero, so without this guard a probe at -1
					// px would map to column 0.
					if (posX - 6 > 0)
					{
						if (worldMap[tempValue][yTile] < 3)
						{
							if (worldMap[tempValue][(entities[entityOffset + 1] + 1) / 20] > 1)
							{
								entities[entityOffset + 0] -= enemySpeed;
								if (entities[entityOffset + 0] < 0)
								{
									entities[entityOffset + 0] += enemySpeed;
									entities[entityOffset + 4] = 1;
								}
								
								entities[entityOffset + 2]++;
								if (entities[entityOffset + 2] > config[configOffset + 1]) { entities[entityOffset + 2] = config[configOffset + 0]; }
								
								if (enemyYDist == posY && posX < enemyDistance)
								{
									if (curEnemyType < aggroRange[entityType] && enemyDistance < 150)
									{
										entities[entityOffset + 4] = 1;
										return;
									}
								}
								return;
							}
							else {
								entities[entityOffset + 4] = 1;
								return;
							}
						}
						else {
							entities[entityOffset + 4] = 1;
							return;
						}
					}
					else {
						entities[entityOffset + 4] = 1;
						return;
					}
				}
				return;
			case 3:
				entities[entityOffset + 2] = entities[entityOffset + 14];
				entities[entityOffset + 10] = 4;
				return;
			case 4:
				if (entities[entityOffset + 5] <= 0)
				{
					entities[entityOffset + 2] = config[configOffset + 4];
					entities[entityOffset + 10] = 5;
				}
				else
				{
					tempValue = config[configOffset + 26];
					currentHealth = entities[entityOffset + 5];
					entities[entityOffset + 30] = 10;
					// Integer halving applies here, so with a maximum of 25 the threshold is 12.
					// At or above it the enemy turns to face the attacker; below it the enemy
					// takes the player's direction.
					if (currentHealth >= tempValue / 2)
					{
						if (playerDirection + 1 != 0)
						{
							// turn towards the attacker
							entities[entityOffset + 31] = entities[entityOffset + 27];
							targetOffset = entities[entityOffset + 31] << 5;
							enemyApproachX = entities[targetOffset + 0];
							if (enemyApproachX < posX) { entities[entityOffset + 4] = 2; }
							if (enemyApproachX > posX) { entities[entityOffset + 4] = 1; }
						}
					}
					else
					{
						entities[entityOffset + 4] = (short)(playerDirection + 1);
					}
					entities[entityOffset + 10] = 1;
				}
				entities[entityOffset + 27] = 0;
				return;
			case 5:
				// Field 7 is a frame-delay counter. The death animation advances one frame each
				// time the counter reaches config + 21, and it ends at config + 5.
				if (entities[entityOffset + 7] == config[configOffset + 21])
				{
					entities[entityOffset + 7] = 0;
					entities[entityOffset + 2]++;
					if (entities[entityOffset + 2] == config[configOffset + 5])
					{
						entities[entityOffset + 10] = 6;
					}
					return;
				}
				else
				{
					entities[entityOffset + 7]++;
					return;
				}
			case 6:
				arrowX = altFrames[entityType];
				if (facing != 2) { arrowX = attackFrames[entityType]; }
				addEffect(posX, posY, arrowX, false);
				
				// The enemy waits config + 15 frames in state 8 and then returns to state 0 to
				// respawn.
				entities[entityOffset + 30] = config[configOffset + 15];
				entities[entityOffset + 10] = 8;
				return;
			case 7:
				if (tempBool != 0) { entities[entityOffset + 2] = enemyDamage[entityType]; }
				else { entities[entityOffset + 2] = 0; }
				
				// The 20 set at spawn has already been decremented once by the fall-through into
				// state 1, so this state lasts 19 frames.
				entities[entityOffset + 30]--;
				if (entities[entityOffset + 30] == 0)
				{
					entities[entityOffset + 2] = config[configOffset + 0];
					entities[entityOffset + 10] = 1;
				}
				return;
			case 8:
				entities[entityOffset + 2] = 0;
				entities[entityOffset + 30]--;
				if (entities[entityOffset + 30] == 0)
				{
					entities[entityOffset + 10] = 0;
				}
				return;
			case 9:
				entities[entityOffset + 2] = config[configOffset + 10];
				
				// There is no break here, so the first attack frame is processed in the same
				// update.
				entities[entityOffset + 10] = 10;
			case 10:
				if (entities[entityOffset + 7] == config[configOffset + 22])
				{
					entities[entityOffset + 7] = 0;
					entities[entityOffset + 2]++;
					if (entities[entityOffset + 2] == config[configOffset + 11])
					{
						entities[entityOffset + 19] = config[configOffset + 28];
						
						tempValue = entities[entityOffset + 31];
						// A result of 0 means nothing was hit, so slot 0 can never take this
						// damage.
						foundSlot = findOverlappingSprite(index, tempValue, tempValue);
						if (foundSlot != 0)
						{
							targetOffset = foundSlot << 5;
							// The victim is tagged with the attacker's slot, which sends it into
							// the hit reaction at field 27 on its next update.
							entities[targetOffset + 27] = (short)index;
							entities[targetOffset + 5] -= config[configOffset + 30];
						}
						
						entities[entityOffset + 10] = 11;
						return;
					}
					else { return; }
				}
				else {
					entities[entityOffset + 7]++;
					return;
				}
			case 11:
				entities[entityOffset + 2] = enemyDamage[entityType];
				entities[entityOffset + 10] = 1;
				return;
		}
	}

	private void updatePlayer2()
	{
		// 416 = 13 * 32, so this is slot 13. State 0 falls through into state 1.
		entityOffset = 416;
		entityType = entities[entityOffset + 3];
		if (entityType == 0) { return; }
		configOffset = entityType << 5;
		switch (entities[entityOffset + 10])
		{
			case 0:
				entities[entityOffset + 11] = config[configOffset + 6];
				entities[entityOffset + 14] = 0;
				entities[entityOffset + 10] = 1;
				
			case 1:
				if (tempBool == 0) { entities[entityOffset + 2] = config[configOffset + 0]; }
				else { entities[entityOffset + 2] = 0; }
				
				entities[entityOffset + 11]--;
				if (entities[entityOffset + 11] <= 0)
				{
					if (entities[entityOffset + 14] == 0)
					{
						// Type 13 is spawned into slot 2 only if slot 2 is free, and field 14
						// makes this happen once per cycle. After 80 more frames, slot 2 is
						// cleared and the cycle restarts.
						targetOffset = 64;
						if (entities[targetOffset + 3] == 0)
						{
							entities[targetOffset + 3] = 13;
							entities[targetOffset + 0] = entities[entityOffset + 0];
							entities[targetOffset + 1] = entities[entityOffset + 1];
							entities[targetOffset + 2] = 276;
							entities[entityOffset + 14] = 1;
						}
					}
					else
					{
						entities[entityOffset + 6]++;
						if (entities[entityOffset + 6] >= 80)
						{
							entities[entityOffset + 6] = 0;
							clearSprite(2);
							entities[entityOffset + 10] = 0;
						}
					}
				}
				
				if (entities[entityOffset + 28] == 1)
				{
					if (entities[entityOffset + 14] == 1)
					{
						clearSprite(2);
					}
					
					// drop down until solid ground is reached
					tempValue = 0;
					// The shared index field is reused as the loop counter. The drop is capped at
					// 240 px; if no tile of 2 or more is found below the feet, the state is left
					// unchanged.
					index = 0;
					while (index < 240)
					{
						if (tempValue < 2)
						{
							entities[entityOffset + 1]++;
							tempValue = worldMap[entities[entityOffset + 0] / 20][(entities[entityOffset + 1] + 1) / 20];
							index++;
						}
						else
						{
							entities[entityOffset + 2] = config[configOffset + 3];
							entities[entityOffset + 10] = 2;
							return;
						}
					}
				}
				return;
			case 2:
				entities[entityOffset + 10] = 3;
		}
	}
	
	private void updateLevelIntro()
	{
		if (introState == 0)
		{
			// In state 0 the title is drawn once. State 1 waits 64 frames or a key press, state 2
			// waits for a key, and state 3 pauses 16 frames before resetting.
			fillScreen(2363392);
			g.setColor(13414262);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.drawString("Level " + levelNumber, screenWidth>>1, screenHeight>>1, Graphics.TOP | Graphics.HCENTER);
			
			stopMusic();
			frameTimer = 64;
			introState = 1;
		}
		else if (introState == 1)
		{
			frameTimer--;
			if (frameTimer == 0 || keyState == 1 || fireHeld)
			{
				// The text for level n is highScoreNames[19 + n], so level 1 reads entry 20, and
				// the array of 30 covers levels 1 to 10.
				tempValue = 20 + (levelNumber - 1);
				if (highScoreNames[tempValue].length() > 0)
				{
					drawWrappedText(tempValue, 10, 20, 5, 5, true, 13414262, true, false, false, false);
					drawLabels(false, true, "", "Next");
					
					introState = 2;
				}
				else
				{
					introState = 3;
					frameTimer = 0x10;
				}
			}
		}
		else if (introState == 2)
		{
			if (keyState == 1 || fireHeld)
			{
				fillScreen(2363392);
				introState = 3;
				frameTimer = 0x10;
			}
		}
		else if (introState == 3)
		{
			frameTimer--;
			if (frameTimer == 0)
			{
				introState = 0;
				bitmapRow = 2;
			}
		}
	}

	private void drawScrollLines()
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		
		g.setColor(2363392);
		// Lines are drawn every 20 px and shifted down by animFrame (0..19), so after 20 calls the
		// pattern has moved one full step.
		for (index = 0; index < screenHeight;) { g.drawLine(0, index + animFrame, screenWidth, index + animFrame); index += 20; }
		
		animFrame++;
		if (animFrame == 20)
		{
			animFrame = 0;
			// The display mode switches only after a complete 20-frame cycle.
			displayTimer = frameMode;
		}
	}
}
