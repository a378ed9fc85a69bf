import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public volatile Thread gameThread;
	public short[] levelValues = {
		(short) 220, (short) 208, (short) 160, (short) 128, 
		(short) 320, (short) 176, (short) 130, (short) 204, 
		(short) 320, (short) 205, (short) 300
	};

	public Random random = new Random();
	public static boolean needsRedraw;
	public int mapOffsetY;
	public int counter;
	public static int difficulty2;
	public static int enemyCount2;
	public static int coinCount;
	public static byte levelNumber;
	public int tileX = 0;
	public int tileY = 0;
	public int drawX;
	public int targetX;
	public int drawY;
	public int targetY;
	public int cell;
	public int cellValue;
	public int entityBase;
	public int otherBase;
	public int spriteId;
	public int direction;
	public int typeBase;
	public int actionDone;
	public int entityType;
	public int foundSlot;
	public int projectileBase;
	public int speed;
	public int lastX;
	public int lastY;
	public int animTimer;
	public int damage;
	public int homeY;
	public int diffX;
	public int diffY;
	public int armor;
	public short bgSpeed;
	public static boolean bonusReached;
	private byte[][] tileFlags = new byte[64][13];
	private short[][] tileTypes = new short[64][12];
	private byte[][] cellFlags = new byte[64][12];
	private byte[][] cellKinds = new byte[64][12];
	public static byte[] knockback = {
		(byte) 5, (byte) 5, (byte) 4, 
		(byte) 4, (byte) 3, (byte) 3, 
		(byte) 2, (byte) 2, (byte) 1, 
		(byte) 1, (byte) 1, (byte) 1, 
		(byte) 1
	};

	public short goldTile;
	public byte cellBonus;
	public byte[] enemyTypeA = {
		(byte) 0, (byte) 0, (byte) 11, 
		(byte) 0, (byte) 7, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0
	};

	public byte[] enemyTypeB = {
		(byte) 0, (byte) 0, (byte) 15, 
		(byte) 0, (byte) 14, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0
	};

	public short[] enemyDamage = {
		(short) 0, (short) 0, (short) 105, 
		(short) 181, (short) 216, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 242, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 194, (short) 168, (short) 0, 
		(short) 233, (short) 0
	};

	public byte[] aggroRange = {
		(byte) 0, (byte) 0, (byte) 4, 
		(byte) 0, (byte) 4, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 8, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0
	};

	public byte[] attackRange = {
		(byte) 0, (byte) 0, (byte) 100, 
		(byte) 0, (byte) 120, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 15, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 22, (byte) 13, (byte) 0, 
		(byte) 0, (byte) 0
	};

	public short[] chaseFrames = {
		(short) 0, (short) 0, (short) 116, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0
	};

	public short[] enemyArmor = {
		(short) 0, (short) 0, (short) 129, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0
	};

	public byte[] damage2 = {
		(byte) 0, (byte) 0, (byte) 25, 
		(byte) 15, (byte) 5, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 10, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 5, (byte) 5, (byte) 0, 
		(byte) 110, (byte) 0
	};

	public short[] attackFrames = {
		(short) 0, (short) 0, (short) 124, 
		(short) 191, (short) 240, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 210, (short) 179, (short) 0, 
		(short) 0, (short) 0
	};

	public short[] altFrames =  {
		(short) 0, (short) 0, (short) 125, 
		(short) 192, (short) 241, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 211, (short) 180, (short) 0, 
		(short) 0, (short) 0
	};

	public short[] effectSpeed = {
		(short) 0, (short) 0, (short) 55, 
		(short) 20, (short) 90, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 80, (short) 0, (short) 0, 
		(short) 0, (short) 0, (short) 0, 
		(short) 85, (short) 30, (short) 0, 
		(short) 200, (short) 0
	};

	public byte[] effectIds = {
		(byte) 0, (byte) 0, (byte) 1, 
		(byte) 1, (byte) 2, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 1, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 0, (byte) 0, 
		(byte) 0, (byte) 1, (byte) 0, 
		(byte) 3, (byte) 0
	};

	public short[] entities = new short[objectBase + 108];
	public short[] config = new short[704];
	public final short portalBase = objectBase;
	public final short hitCount = (short) (objectBase + 10);
	public final short endFlag = (short) (objectBase + 11);
	public final short countIndex = (short) (objectBase + 104);
	public static byte[] spriteHeights = new byte[288];
	public short defaultArmor = 1568;

	private void updateUnits() {
		for (int slot = 32; slot <= 47; slot++) {
			// Each slot owns 32 consecutive shorts in entities, so slot 32 starts at 1024 and slot
			// 47 at 1504. Only slots 32 to 47 are updated here, and a slot whose field 3 is 0 is
			// skipped.
			entityBase = slot << 5;
			entityType = entities[entityBase + 3];
			if (entityType == 0) {
				continue;
			}
			// Position in pixels
			drawX = entities[entityBase + 0];
			drawY = entities[entityBase + 1];
			// Position in tiles
			tileX = drawX / 20;
			tileY = drawY / 20;

			typeBase = entityType << 5;
			direction = entities[entityBase + 4];
			bgSpeed = config[typeBase + 25];
			
			bonusReached = true;
			// 1536 is 48 << 5, the base of slot 48. The target slot 48 is kept only when it has
			// positive field 5 and this unit's field 31 is 48. Without flag 0x0004 that is enough.
			// With the flag, it also needs hitCount above 3, no overlap with slot 49 and endFlag
			// at 0.
			otherBase = 1536;
			
			if (entities[otherBase + 5] > 0 && entities[entityBase + 31] == 48) {
				if ((config[typeBase + 19] & 0x0004) != 0 ) {
					if (entities[hitCount] > 3) {
						foundSlot = findOverlappingSprite(slot, 49, 49);
						if (foundSlot == 0 && entities[endFlag] == 0) {
							bonusReached = false;
						}
					}
				}
				else
				{
					bonusReached = false;
				}
			}
			
			// bonusReached is a shared static that later states reuse as a scratch flag. Its value
			// from the target choice does not survive past the switch.
			if (bonusReached) {
				// From here on, damage and homeY hold the target's x and y, not a damage value.
				damage = lastX;
				homeY = lastY;
				// defaultArmor is 1568, which is 49 << 5. Later reads such as entities[armor + 15]
				// then address slot 49, while the other branch sets armor to 1536 for slot 48.
				armor = defaultArmor;
				diffX = Math.abs(drawX - damage);
				diffY = Math.abs(drawY - homeY);
				// Rewriting field 31 to 49 makes the test above fail on later frames. The unit
				// keeps lastX and lastY as its target until field 31 is set back to 48.
				entities[entityBase + 31] = 49;
			} else {
				// Use the object in slot 48 as the target
				damage = entities[otherBase + 0];
				homeY = entities[otherBase + 1];
				armor = 1536;
				diffX = Math.abs(drawX - entities[otherBase + 0]); // Get distance horizontally
				diffY = Math.abs(drawY - entities[otherBase + 1]); // Get distance vertically
			}
			
			switch (entities[entityBase + 10]) // Sprite state
			{
				case 0:
					entities[entityBase + 5] = config[typeBase + 26];
					
					if (entities[entityBase + 4] != -1) {
						entities[entityBase + 4] = 2;
					} else {
						// Math.abs(Integer.MIN_VALUE) stays negative, but that value is even, so
						// the remainder is 0. The result is therefore always 1 or 2.
						entities[entityBase + 4] = (short)(Math.abs(random.nextInt()) % 2 + 1);
					}
					
					entities[entityBase + 2] = enemyDamage[entityType];
					
					// State 2 counts this down, so a reset unit waits 40 frames before state 1.
					entities[entityBase + 30] = 40;
					
					// Restore starting position
					entities[entityBase + 0] = entities[entityBase + 17];
					entities[entityBase + 1] = entities[entityBase + 18];
					
					entities[entityBase + 2] = config[typeBase];
					entities[entityBase + 9] = config[typeBase + 18];
					
					// The test uses the value before the decrement. A unit with field 8 at 2
					// passes through state 0 twice more and is cleared on the third pass.
					if (entities[entityBase + 8]-- <= 0) {
						// Release entity
						clearSprite(slot);
						continue;
					}
					
					entities[entityBase + 27] = 0;
					
					entities[entityBase + 10] = 2;
					continue;
				
				case 1:
					if (entities[entityBase + 19] > 0) {
						entities[entityBase + 19]--;
					}

					if (speed == 0) {
						foundSlot = findOverlappingSprite(slot, 48, 49);
						if (foundSlot != 0 && entities[(foundSlot << 5) + 30] == 0 && entities[(foundSlot << 5) + 10] == 1) {
							// Store the sprite that did the hit
							entities[(foundSlot << 5) + 27] = (short)slot;
							entities[(foundSlot << 5) + 5] -= damage2[entityType];
						}
						
						foundSlot = findOverlappingSprite(slot, 21, 23);
						if (foundSlot != 0) {
							otherBase = foundSlot << 5;
							targetX = entities[otherBase + 0];
							targetY = entities[otherBase + 1];
							cell = Math.abs(targetX - drawX);
							cellValue = Math.abs(targetY - drawY);
							spriteId = spriteHeights[entities[entityBase + 2]];
							
							// This applies while climbing up (direction 3) below the other sprite,
							// within 6 pixels horizontally, and when the vertical gap exceeds half
							// the sprite height from spriteHeights.
							if (entityType != 9 && direction == 3 && drawY > targetY && cell < 7 && cellValue > spriteId >> 1) {
								entities[entityBase + 29] |= 4;
								entities[entityBase + 5] -= 3;
								entities[entityBase + 27] = (short)foundSlot;
								entities[otherBase + 5] -= 5;
							}
						}
					} else {
						foundSlot = findOverlappingSprite(slot, 24, 29);
						if (foundSlot != 0) {
							otherBase = foundSlot << 5;
							targetX = entities[otherBase + 0] / 20;
							// Adding 1 reads the tile under the feet. A y of 39 is the last pixel
							// of row 1, and (39 + 1) / 20 = 2 gives the row beneath.
							targetY = (entities[otherBase + 1] + 1) / 20;
							if (entities[otherBase + 15] == 0 && entities[otherBase + 1] < drawY && (direction == 3 || direction == 4) && tileFlags[targetX][targetY] < 4) {
								entities[entityBase + 5] -= 80;
								entities[entityBase + 27] = (short)foundSlot;
							} else if (entities[otherBase + 15] == 0) {
								entities[otherBase + 27] = (short)slot;
							}
						}
					}
					// Handle collision damage
					if (entities[entityBase + 27] != 0) {
						entities[entityBase + 14] = entities[entityBase + 2];
						entities[entityBase + 2] = 0;
						entities[entityBase + 31] = entities[entityBase + 27];
						entities[entityBase + 10] = 4;
						continue;
					}
					
					if ((config[typeBase + 19] & 0x1000) == 0) {
						// Kinds 3 to 6 are the only values that state 11 can turn into an offset
						// of 0, 2, 4 or 6 into the pairs at portalBase.
						if (cellKinds[tileX][tileY] >= 1 + 2 && cellKinds[tileX][tileY] <= 3 + 3 && diffX > 50 + enemyCount2 && diffY > 60 && enemyCount2 <= aggroRange[entityType]) {
							entities[entityBase + 2] = chaseFrames[entityType];
							entities[entityBase + 7] = 5;
							entities[entityBase + 10] = 11;
							continue;
						}
					}
					if ((entities[entityBase + 29] & 2) == 0) {
						// tileFlags below 2 means no footing. The unit then drops up to 6 pixels
						// this frame and does nothing else.
						cell = tileFlags[tileX][(drawY + 1) / 20];
						if (cell < 2) {
							// Apply gravity
							for (spriteId = 1; spriteId <= 6; ++spriteId) {
								if (cell < 2) {
									++entities[entityBase + 1];
									cell = tileFlags[tileX][(entities[entityBase + 1] + 1) / 20];
								}
							}
							tileY = (entities[entityBase + 1] + 1) / 20;
							// Row 12 lies just below the 12-row map. tileFlags has 13 rows so this
							// lookup stays in bounds, and reaching it always leads to state 3.
							if (tileFlags[tileX][tileY] > 1 || tileY == 12) {
								if (tileY != 12 && entities[entityBase + 5] > 0) {
									entities[entityBase + 2] = config[typeBase];
									if (direction == 4) {
										entities[entityBase + 4] = 1;
									}
									continue;
								}
								entities[entityBase + 30] = config[typeBase + 15];
								entities[entityBase + 10] = 3;
								continue;
							}
							continue;
						}
						if ((config[typeBase + 19] & 0x2000) != 0 && cellKinds[tileX][tileY] == 2 + 8 && diffX > 40 && enemyCount2 < 5 &&
							tileFlags[tileX - 1][tileY] < 4 && tileFlags[tileX + 1][tileY] < 4
						) {
							entities[entityBase + 10] = 16;
							entities[entityBase + 6] = 7;
							entities[entityBase + 2] = config[typeBase + 12];
							continue;
						}
						
						// armor is the base of the chosen target slot, so fields 15 and 5 here
						// belong to slot 48 or 49.
						if ((config[typeBase + 19] & 0x4000) == 0 && entities[entityBase + 19] == 0 && entities[armor + 15] == 0 && entities[armor + 5] > 0) {
							if ((config[typeBase + 19] & 0x0100) != 0 && (direction == 2 || direction == 1) && diffY < 5 && diffX < attackRange[entityType]) {
								if (direction == 2 && damage < drawX) {
									entities[entityBase + 10] = 13;
									continue;
								}
								if (direction == 1 && damage > drawX) {
									entities[entityBase + 10] = 13;
									continue;
								}
							}
							
							// bonusReached is reused here. It only becomes true when the tile one
							// step toward the target is in the map and has a flag below 4.
							if (enemyCount2 <= aggroRange[entityType] && levelNumber > 0 && diffX < attackRange[entityType] && diffY < 20 && (direction == 1 || direction == 2)) {
								bonusReached = false;
								if (drawX < damage && direction == 1) {
									if (tileX + 1 < 64 && tileFlags[tileX + 1][tileY] < 4) {
										bonusReached = true;
									}
								}
								if (drawX > damage && direction == 2) {
									if (tileX - 1 >= 0 && tileFlags[tileX - 1][tileY] < 4) {
										bonusReached = true;
									}
								}
								if (bonusReached) {
									entities[entityBase + 10] = 13;
									continue;
								}
							}
						}
						
						if (direction == 1) {
							cell = (drawX + 6) / 20;
							// 1280 is 64 columns of 20 pixels, the right edge of the map.
							if (drawX + 6 < 1280 && tileFlags[cell][tileY] < 3 && tileFlags[cell][(entities[entityBase + 1] + 1) / 20] > 1) {
								if ((config[typeBase + 19] & 0x0800) != 0 && tileX + 1 < 64 && cellFlags[tileX + 1][tileY] == 1 + 0) {
									if (tileX - 1 > 0 && cellFlags[tileX - 1][tileY] != 1 + 0 && tileFlags[tileX - 1][tileY] < 4) {
										// Move in other direction
										entities[entityBase + 4] = 2;
										continue;
									}
									entities[entityBase + 2] = enemyDamage[entityType];
									continue;
								}
								
								if ((config[typeBase + 19] & 0x0040) != 0 && damage > drawX && diffY < 10 && diffX < config[typeBase + 24]) {
									// This adds half the speed, rounded down: a speed of 4 becomes
									// 6 and a speed of 3 becomes 4.
									bgSpeed += bgSpeed >> 1;
								}
								// Move right
								entities[entityBase + 0] += bgSpeed;
								// The step is undone rather than clamped, so the unit never ends a
								// frame past x 1280.
								if (entities[entityBase + 0] > 1280) {
									entities[entityBase + 0] -= bgSpeed;
									// Turn back around
									entities[entityBase + 4] = 2;
								}
								
								// Animate
								++entities[entityBase + 6];
								// The frame advances once every config[typeBase + 20] frames and
								// wraps from config[typeBase + 1] back to config[typeBase].
								if (entities[entityBase + 6] >= config[typeBase + 20]) {
									entities[entityBase + 6] = 0;
									++entities[entityBase + 2];
									if (entities[entityBase + 2] > config[typeBase + 1]) {
										entities[entityBase + 2] = config[typeBase];
									}
								}
								
								if (diffY < 20 && drawX > damage && difficulty2 == 1) {
									if (slot == enemyCount2 && diffX < 120 && (config[typeBase + 19] & 0x1000) == 0) {
										entities[entityBase + 4] = 2;
									}
									else if ((config[typeBase + 19] & 0x0080) != 0 && enemyCount2 < 4 && diffX < 80 && diffX > 30) {
										entities[entityBase + 4] = 2;
									}
								}
								else if ((config[typeBase + 19] & 0x0004) != 0) {
									drawX = entities[entityBase + 0];
									tileX = drawX / 20;
									// cell is drawX modulo 20. A climb or descent is only chosen
									// in the middle pixels 8 to 11 of a column, for example x 48
									// to 51 in column 2.
									cell = drawX - tileX * 20;
									if (cell >= 8 && cell <= 11) {
										actionDone = 0;
										animTimer = tileFlags[tileX][(entities[entityBase + 1] + 1) / 20];
										if (animTimer < 4) {
											if (drawY < homeY && (drawX == damage || diffX < 50)) {
												entities[entityBase + 4] = 4;
											}
											else
											{
												actionDone = 4;
											}
										}
										else
										{
											animTimer = tileFlags[tileX][(entities[entityBase + 1] - 1) / 20];
											if (animTimer == 2) {
												if (drawY > homeY && (drawX == damage || diffX < 50)) {
													entities[entityBase + 4] = 3;
												}
												else
												{
													actionDone = 3;
												}
											}
										}
										if (actionDone != 0 && (drawY != homeY || slot == enemyCount2)) {
											// coinCount is used as a direction only when it is 1,
											// 2, or the vertical direction chosen above.
											if (coinCount == 1 || coinCount == 2 || coinCount == actionDone) {
												entities[entityBase + 4] = (short)coinCount;
											}
										}
									}
								}
							} else {
								entities[entityBase + 4] = 2;
							}
						}
						if (direction == 2) {
							cell = (drawX - 6) / 20;
							// drawX - 6 > 0 keeps cell at column 0 or more before tileFlags is
							// indexed.
							if (drawX - 6 > 0 && tileFlags[cell][tileY] < 3 && tileFlags[cell][(entities[entityBase + 1] + 1) / 20] > 1) {
								if ((config[typeBase + 19] & 0x0800) != 0 && tileX - 1 >= 0 && cellFlags[tileX - 1][tileY] == 1 + 0) {
									if (tileX + 1 < 64 && cellFlags[tileX + 1][tileY] != 1 + 0 && tileFlags[tileX + 1][tileY] < 4) {
										// Move in other direction
										entities[entityBase + 4] = 1;
										continue;
									}
									entities[entityBase + 2] = enemyDamage[entityType];
									continue;
								}
								
								if ((config[typeBase + 19] & 0x0040) != 0 && damage < drawX && diffY < 10 && diffX < config[typeBase + 24]) {
									bgSpeed += bgSpeed >> 1;
								}
								// Move left
								entities[entityBase + 0] -= bgSpeed;
								if (entities[entityBase + 0] < 0) {
									entities[entityBase + 0] += bgSpeed;
									// Turn back around
									entities[entityBase + 4] = 1;
								}
								
								// Animate
								++entities[entityBase + 6];
								if (entities[entityBase + 6] >= config[typeBase + 20]) {
									entities[entityBase + 6] = 0;
									++entities[entityBase + 2];
									if (entities[entityBase + 2] > config[typeBase + 1]) {
										entities[entityBase + 2] = config[typeBase];
									}
								}
								
								if (diffY < 20 && drawX < damage) {
									if (slot == enemyCount2 && diffX < 160 && (config[typeBase + 19] & 0x1000) == 0) {
										entities[entityBase + 4] = 1;
									}
									else if ((config[typeBase + 19] & 0x0080) != 0 && enemyCount2 < 5 && diffX < 80 && diffX > 40) {
										entities[entityBase + 4] = 1;
									}
								}
								else if ((config[typeBase + 19] & 0x0004) != 0) {
									drawX = entities[entityBase + 0];
									tileX = drawX / 20;
									cell = drawX - tileX * 20;
									if (cell >= 8 && cell <= 11) {
										actionDone = 0;
										animTimer = tileFlags[tileX][(entities[entityBase + 1] + 1) / 20];
										if (animTimer < 4) {
											if (drawY < homeY && (drawX == damage || diffX < 50)) {
												entities[entityBase + 4] = 4;
											}
											else
											{
												actionDone = 4;
											}
										}
										else
										{
											animTimer = tileFlags[tileX][(entities[entityBase + 1] - 1) / 20];
											if (animTimer == 2) {
												if (drawY > homeY && (drawX == damage || diffX < 50)) {
													entities[entityBase + 4] = 3;
												}
												else
												{
													actionDone = 3;
												}
											}
										}
										if (actionDone != 0 && (drawY != homeY || slot == enemyCount2)) {
											if (coinCount == 1 || coinCount == 2 || coinCount == actionDone) {
												entities[entityBase + 4] = (short)coinCount;
											}
										}
									}
								}
							}
							else
							{
								entities[entityBase + 4] = 1;
							}
						}
						if (direction == 3) {
							entities[entityBase + 2] += speed;
							spriteId = entities[entityBase + 2];
							// Any frame outside config[typeBase + 2] to config[typeBase + 3] snaps
							// back to the first frame of that range.
							if (spriteId < config[typeBase + 2] || spriteId > config[typeBase + 3]) {
								spriteId = config[typeBase + 2];
							}
							entities[entityBase + 2] = (short)spriteId;
							
							// Move up
							entities[entityBase + 1] -= 2;
							drawY = entities[entityBase + 1];
							tileY = drawY / 20;
							animTimer = tileFlags[tileX][tileY];
							cell = drawY - (drawY / 20) * 20;
							// With 2-pixel steps, y reaches the last pixel of a row only when it
							// started on one. From 59 it hits 39 after ten frames, so odd y values
							// fit the spawn and portal positions.
							if (cell == 20 - 1) {
								if (animTimer == 1) {
									if (diffY < 20 && diffX < 120 + enemyCount2) {
										if (drawX >= damage) {
											entities[entityBase + 4] = 2;
										}
										if (drawX <= damage) {
											entities[entityBase + 4] = 1;
										}
									} else {
										if (difficulty2 == 0) {
											entities[entityBase + 4] = 2;
										} else {
											entities[entityBase + 4] = 1;
										}
									}
								} else if (animTimer == 2) {
									if (drawY == homeY && diffX < 120 + enemyCount2) {
										if (drawX > damage) {
											entities[entityBase + 4] = 2;
										}
										if (drawX < damage) {
											entities[entityBase + 4] = 1;
										}
									} else {
										if (drawY < homeY && diffX > 20 && (coinCount == 1 || coinCount == 2 || coinCount == 3)) {
											entities[entityBase + 4] = (short)coinCount;
										}
									}
								}
							}
						}
						if (direction == 4) {
							entities[entityBase + 2] += speed;
							spriteId = entities[entityBase + 2];
							if (spriteId < config[typeBase + 2] || spriteId > config[typeBase + 3]) {
								spriteId = config[typeBase + 2];
							}
							entities[entityBase + 2] = (short)spriteId;
							
							// Move down
							entities[entityBase + 1] += 2;
							drawY = entities[entityBase + 1];
							tileY = drawY / 20;
							animTimer = tileFlags[tileX][tileY];
							cell = drawY - (drawY / 20) * 20;
							if (cell == 20 - 1 && animTimer == 2) {
								if (diffY < 20 && diffX < 120 + enemyCount2) {
									if (drawX >= damage) {
										entities[entityBase + 4] = 2;
									}
									if (drawX <= damage) {
										entities[entityBase + 4] = 1;
									}
								} else {
									if (tileFlags[tileX][(drawY + 1) / 20] == 3) {
										entities[entityBase + 4] = (short)coinCount;
									} else {
										if (difficulty2 == 0) {
											entities[entityBase + 4] = 2;
										} else {
											entities[entityBase + 4] = 1;
										}
									}
								}
							}
						}
					} else {
						entities[entityBase + 2] = enemyDamage[entityType];
					}
					continue;

				case 2:
					if (speed != 0) {
						entities[entityBase + 2] = enemyDamage[entityType];
					} else {
						entities[entityBase + 2] = 0;
					}
					// The 40 frames set in state 0 run out here, and then the walk frame is
					// restored.
					entities[entityBase + 30]--;

					if (entities[entityBase + 30] == 0) {
						entities[entityBase + 2] = config[typeBase];
						entities[entityBase + 10] = 1;
					}
					continue;

				case 3:
					entities[entityBase + 2] = 0;

					// State 3 returns to state 0 when the timer ends, so the unit is reset or
					// released there.
					if (--entities[entityBase + 30] == 0) {
						entities[entityBase + 10] = 0;
					}
					continue;

				case 4:
					// Restore the saved sprite
					entities[entityBase + 2] = entities[entityBase + 14];
					entities[entityBase + 10] = 5;
					continue;

				case 5:
					bonusReached = true;
					if (direction == 3 || direction == 4) {
						// Check for ground
						cell = tileFlags[tileX][(drawY + 1) / 20];
						// The loop never breaks. bonusReached ends true only if the last check
						// found a tile flag of 4 or more, and a unit that lands early simply stops
						// moving.
						for (spriteId = 1; spriteId <= 6; ++spriteId) {
							if (cell < 4) {
								// Apply gravity
								++entities[entityBase + 1];
								cell = tileFlags[tileX][(entities[entityBase + 1] + 1) / 20];
								bonusReached = false;
							} else {
								bonusReached = true;
							}
						}
					}

					if (bonusReached) {
						entities[entityBase + 10] = 1;

						// Out of health
						if (entities[entityBase + 5] <= 0) {
							entities[entityBase + 2] = config[typeBase + 4];
							entities[entityBase + 10] = 6;
							// A health of exactly -999 skips state 7 and goes only through state
							// 6.
							if ((config[typeBase + 19] & 0x0020) != 0 && (direction == 1 || direction == 2) && entities[entityBase + 5] != -999) {
								entities[entityBase + 10] = 7;
							}
							continue;
						}
						
						// Pick a new direction from the remaining health
						cell = config[typeBase + 26];
						cellValue = entities[entityBase + 5];
						if ((config[typeBase + 19] & 0x1000) != 0) {
							if (direction != 3 && direction != 4 || slot != enemyCount2) {
								if (cellValue > cell / 4) {
									if (drawX > damage) {
										entities[entityBase + 4] = 2;
									}
									if (drawX < damage) {
										entities[entityBase + 4] = 1;
									}
								}
								else
								{
									// difficulty2 + 1 is used as a direction, so difficulty2 of 0
									// gives direction 1 and 1 gives direction 2.
									entities[entityBase + 4] = (short)(difficulty2 + 1);
								}
							}
							else
							{
								entities[entityBase + 4] = 3;
							}
						}
						else if (cellValue >= cell / 2) {
							if (direction != 3 && direction != 4 || diffX >= 20) {
								if (diffX >= 20 + enemyCount2 && entities[entityBase + 27] != 49) {
									entities[entityBase + 4] = (short)(difficulty2 + 1);
								}
								else
								{
									if (drawX > damage) {
										entities[entityBase + 4] = 2;
									}
									if (drawX < damage) {
										entities[entityBase + 4] = 1;
									}
								}
							}
							else if ((entities[entityBase + 29] & 0x0004) != 0) {
								// The climb mark set by the overlap check is consumed once here.
								entities[entityBase + 29] &= ~4;
								if (slot == enemyCount2) {
									entities[entityBase + 4] = 3;
								}
								else
								{
									entities[entityBase + 4] = (short)(difficulty2 + 1);
								}
							}
							else
							{
								entities[entityBase + 4] = 3;
							}
						}
						else if (direction != 3 && direction != 4 || enemyCount2 >= 5) {
							entities[entityBase + 4] = (short)(difficulty2 + 1);
						}
						else
						{
							entities[entityBase + 4] = 3;
						}
						entities[entityBase + 27] = 0;
					}
					continue;

				case 6:
					// One frame step takes config[typeBase + 21] + 1 updates. At config[typeBase +
					// 5] the unit moves on to state 10.
					if (entities[entityBase + 7] == config[typeBase + 21]) {
						entities[entityBase + 7] = 0;
						++entities[entityBase + 2];
						if (entities[entityBase + 2] >= config[typeBase + 5]) {
							entities[entityBase + 2] = config[typeBase + 5];
							entities[entityBase + 10] = 10;
						}
						continue;
					}
					++entities[entityBase + 7];
					continue;

				case 7:
					// Face away from the sprite that did the hit
					otherBase = entities[entityBase + 27] << 5;
					targetX = entities[otherBase + 0];
					if (drawX > targetX) {
						entities[entityBase + 4] = 2;
					}
					if (drawX < targetX) {
						entities[entityBase + 4] = 1;
					}
					
					direction = entities[entityBase + 4];
					
					entities[entityBase + 28] = 0;
					entities[entityBase + 6] = 10;
					entities[entityBase + 10] = 8;
					// States 7 and 8 use break rather than continue, so only they reach the
					// knockback code after the switch.
					break;

				case 8:
					break;

				case 9:
				case 10:
					spriteId = altFrames[entityType];
					if (direction != 2) {
						spriteId = attackFrames[entityType];
					}
					
					// 240 is 12 rows of 20 pixels. A unit at the bottom edge gives no effect,
					// spawn or sprite update but still adds score.
					if (drawY + 1 < 240) {
						bonusReached = true;
						if (tileFlags[drawX / 20][(drawY + 1) / 20] <= 1) {
							bonusReached = false;
						}
						
						if (spriteId != 0 && bonusReached) {
							addEffect(drawX, drawY, spriteId, false);
						}
						
						if (entities[entityBase + 27] != 48) {
							if (bonusReached) {
								spawnEnemy(true, (short)drawX, (short)drawY);
							}
							updateSprites((short)drawX, (short)(drawY - 2), (short)effectIds[entityType]);
						}
					}

					addScore(effectSpeed[entityType]);
					++entities[countIndex];

					entities[entityBase + 30] = config[typeBase + 15];
					entities[entityBase + 10] = 3;
					continue;

				case 11:
					--entities[entityBase + 7];
					if (entities[entityBase + 7] == 0) {
						// Jump to the linked portal
						cell = cellKinds[tileX][tileY];
						// For example, kind 5 gives offset 4, so the destination column and row
						// are read from portalBase + 4 and portalBase + 5.
						cellValue = (cell - 3) << 1;
						tileX = entities[portalBase + cellValue + 0];
						tileY = entities[portalBase + cellValue + 1];
						entities[entityBase + 0] = (short)(tileX * 20);
						// The unit is placed on the last pixel of the row: tile row 3 gives y 79.
						entities[entityBase + 1] = (short)(tileY * 20 + (20 - 1));
						entities[entityBase + 2] = enemyArmor[entityType];
						entities[entityBase + 7] = 5;
						entities[entityBase + 10] = 12;
					}
					continue;

				case 12:
					--entities[entityBase + 7];
					if (entities[entityBase + 7] == 0) {
						if (diffY < 20 && diffX < 40 + enemyCount2) {
							if (drawX > damage) {
								entities[entityBase + 4] = 2;
							}
							if (drawX < damage) {
								entities[entityBase + 4] = 1;
							}
						} else {
							entities[entityBase + 4] = (short)(difficulty2 + 1);
						}
						entities[entityBase + 2] = enemyDamage[entityType];
						entities[entityBase + 10] = 1;
					}
					continue;

				// State 13 falls into state 14 in the same update. The start frame is set once and
				// state 14 then advances it.
				case 13:
					if ((config[typeBase + 19] & 0x0010) != 0) {
						entities[entityBase + 2] = config[typeBase + 10];
					}
					entities[entityBase + 10] = 14;
					// falls through
				case 14:
					bonusReached = false;
					
					if ((config[typeBase + 19] & 0x0010) != 0) {
						if (entities[entityBase + 7] == config[typeBase + 22]) {
							entities[entityBase + 7] = 0;
							++entities[entityBase + 2];
							if (entities[entityBase + 2] == config[typeBase + 11]) {
								bonusReached = true;
								entities[entityBase + 10] = 15;
							}
						} else {
							++entities[entityBase + 7];
						}
					} else {
						bonusReached = true;
						entities[entityBase + 10] = 1;
					}
					
					if (bonusReached) {
						// Field 19 is the delay before the next attack. State 1 lowers it by one
						// per frame and allows attacks only at 0.
						entities[entityBase + 19] = config[typeBase + 28];
						
						if((config[typeBase + 19] & 0x0100) != 0) {
							// Melee hit
							foundSlot = findOverlappingSprite(slot, 48, 49);
							if (foundSlot != 0) {
								otherBase = foundSlot << 5;
								entities[otherBase + 27] = (short)slot;
								entities[otherBase + 5] -= config[typeBase + 30];
							}
							continue;
						}
						// Fire a projectile
						foundSlot = findFreeSlot(65, 73);
						if (foundSlot != -1) {
							cell = enemyTypeA[entityType];
							if (direction == 2) { cell = -cell; }
							// projectileBase is expected to point at the slot found above
							entities[projectileBase + 0] = (short)(drawX + cell);
							entities[projectileBase + 1] = (short)(drawY - enemyTypeB[entityType]);
							entities[projectileBase + 4] = (short)direction;
							entities[projectileBase + 9] = entities[entityBase + 9];
							entities[projectileBase + 3] = config[typeBase + 27];
							entities[projectileBase + 27] = (short)slot;
						}
					}
					continue;
					
				case 15:
					entities[entityBase + 2] = enemyDamage[entityType];
					entities[entityBase + 10] = 1;
					continue;
					
				case 16: // Digging
					entities[entityBase + 2] += speed;
					// Field 6 counts full animation cycles: each time the frame reaches
					// config[typeBase + 13], it restarts at config[typeBase + 12].
					if (entities[entityBase + 2] == config[typeBase + 13]) {
						entities[entityBase + 2] = config[typeBase + 12];
						
						if (--entities[entityBase + 6] == 0) {
							bonusReached = true;
							
							// Make sure no other sprite is close by
							for (spriteId = 21; spriteId <= 49; ++spriteId) {
								// This covers slots 21 to 49 by x distance only. The unit's own
								// slot is given 30 so it never blocks itself.
								targetX = entities[(spriteId << 5) + 0];
								cell = Math.abs(drawX - targetX);
								if (spriteId == slot) {
									cell = 30;
								}
								if (cell < 30) {
									bonusReached = false;
									break;
								}
							}
							
							if (bonusReached) {
								tileTypes[tileX][tileY] = goldTile;
								// Flag 4 makes the tile solid for the fall and wall checks, so the
								// unit is pushed one tile sideways to leave it.
								tileFlags[tileX][tileY] = 4;
								cellKinds[tileX][tileY] = (byte)(11 + cellBonus);
								needsRedraw = true;
								
								if (drawX >= damage) {
									direction = 2;
									// Move away from a wall
									if (drawX - 20 > 0 && tileFlags[tileX - 1][tileY] < 4) {
										cell = -20;
									} else {
										cell = 20;
									}
								}
								else
								{
									direction = 1;
									// Move away from a wall
									if (drawX + 20 < 1280 && tileFlags[tileX + 1][tileY] < 4) {
										cell = 20;
									} else {
										cell = -20;
									}
								}
								entities[entityBase + 0] += (short)cell;
								entities[entityBase + 4] = (short)direction;
								
								// Make the unit walk again
								entities[entityBase + 2] = enemyDamage[entityType];
							}
								
							entities[entityBase + 10] = 1;
						}
					}
					continue;

				default:
					continue;
			}

			// Knockback (states 7 and 8)
			if (entities[entityBase + 7] == config[typeBase + 21]) {
				entities[entityBase + 7] = 0;
				if (entities[entityBase + 2] < config[typeBase + 5]) {
					++entities[entityBase + 2];
				}
			} else {
				++entities[entityBase + 7];
			}
			--entities[entityBase + 6];
			// The push runs against the facing direction: facing 1 slides 6 pixels left each frame
			// for the 10 frames set in state 7.
			if (direction == 1) {
				cell = -6;
			}
			if (direction == 2) {
				cell = 6;
			}
			drawX = entities[entityBase + 0];
			// A solid tile ahead or being in column 0 or 63 ends the slide at once. Field 28 at -1
			// also skips the table steps.
			if (tileFlags[(drawX + cell) / 20][entities[entityBase + 1] / 20] == 4 || drawX / 20 == 0 || drawX / 20 == 63) {
				entities[entityBase + 6] = 0;
				entities[entityBase + 28] = -1;
			}
			if (entities[entityBase + 6] <= 0) {
				// Field 28 walks through knockback, one entry per frame, for a further 33 pixels
				// over 13 frames. It then stays at 13.
				if (entities[entityBase + 28] != -1 && entities[entityBase + 28] < knockback.length) {
					if (direction == 1) {
						entities[entityBase + 0] -= knockback[entities[entityBase + 28]];
					}
					if (direction == 2) {
						entities[entityBase + 0] += knockback[entities[entityBase + 28]];
					}
					++entities[entityBase + 28];
				}
				drawX = entities[entityBase + 0];
				// Fall until ground is reached
				for (int step = 1; step <= 8; step++) {
					// The unit drops at most 8 pixels a frame and enters state 10 on solid ground
					// or at the bottom edge of 240.
					if (entities[entityBase + 1] + 1 >= 240 || tileFlags[drawX / 20][(entities[entityBase + 1] + 1) / 20] >= 4) {
						entities[entityBase + 10] = 10;
						break;
					}
					++entities[entityBase + 1];
				}
				continue;
			}
			entities[entityBase + 0] += cell;
		}

		// endFlag is cleared after every pass, so a value set before this call affects only the
		// check at the top of one update.
		entities[endFlag] = 0;
	}

}
