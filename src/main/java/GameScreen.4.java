import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int GAME_UPDATE_STATE = 3;
    private static final int GAME_SCREEN_COMMAND = 10;
    private static final int INITIAL_ENERGY = 50;

    public volatile Thread gameThread;
    public Graphics graphics;
    public Graphics backBuffer;
    public Graphics[] arrgraph = new Graphics[2];
    public Image offscreenImage = null;
    public Image spriteImage = null;
    public Image[] arrimages = {null, null};
    public static Image load;
    public Image background;
    public Image hudImage;
    public static boolean needsRedraw;
    private static int screenWidth;
    private static int screenHeight;
    private static int bufferUnit;
    public int offsetX;
    public int offsetY;
    public int viewWidth;
    public int viewHeight;
    public int backgroundX;
    public int backgroundY;
    public int counter;
    public int frameCounter;
    private static byte command = 0;
    private static byte musicVolume = 0;
    private static byte introState;
    private static byte gameState;
    private static byte frameMode;
    private static byte maxLevel = 9;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static byte levelNumber;
    public static byte highestLevel;
    public String numberText;
    public String charString;
    public String currentMessage;
    public String[] messages = new String[12];
    public static byte difficulty;
    public int lastKeyCode;
    public int cameraY2;
    public int inputState;
    private static boolean fireHeld;
    private static byte pauseState;
    public int stepSize = 2;
    public int stepDelay = 3;
    public int stepCounter;
    public int tileX = 0;
    public int tileY = 0;
    public int drawX;
    public int drawY;
    public int dataIndex;
    public int minSolidTile;
    public int height;
    public int cell;
    public int spriteHeight;
    public int spriteId;
    public int loopIndex;
    public int typeBase;
    public int barSegments;
    public int columnIndex;
    public int speed;
    public short bgOffset;
    public short activeWeapon;
    private byte[][] tileFlags = new byte[64][13];
    private short[][] tileTypes = new short[64][12];
    public short goldTile;
    public byte doorColorA;
    public byte cellBonus;
    public byte exitTile;
    public short[] entities = new short[slotBase + 108];
    public short[] config = new short[704];
    public final short timerSlot = (short) (slotBase + 12);
    public final short flagIndex = (short) (slotBase + 61);
    public final short grabbed = (short) (slotBase + 70);
    public final short grabX = (short) (slotBase + 71);
    public final short grabY = (short) (slotBase + 72);
    public final short grabTimer = (short) (slotBase + 73);
    public final short attackActiveIndex = (short) (slotBase + 85);
    public final short attackFrameIndex = (short) (slotBase + 86);
    public final short attackTimerIndex = (short) (slotBase + 87);
    public final short fireIndex = (short) (slotBase + 88);
    public final short gaugeTimerIndex = (short) (slotBase + 101);
    public final short gaugeStepIndex = (short) (slotBase + 102);
    public final short overheatIndex = (short) (slotBase + 103);
    public static short[] frameTable = new short[150];
    public static byte dataOffset;
    public short lastMoveX;
    public short emptyTile;
    public byte[] levelTypeTable = {0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 0, 0};
    public static short[] spriteOffsetX = new short[288];
    public static short[] spriteOffsetY = new short[288];
    public static byte[] spriteWidths = new byte[288];
    public static byte[] spriteHeights = new byte[288];
    public static short[] hudX = {8, 28, 39, 56, 0, 0, 76, 93, 106, 160};
    public static short[] hudY = {3, 5, 5, 5, 0, 0, 3, 5, 1, 5};
    public static short[] hudSpriteIds = {86, 0, 0, 0, 75, 0, 212, 0, 88, 0};
    public static int[] itemCosts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static short[] hudWidthTable = {10, 5, 22, 22, 5, 5, 10, 13, 25, 0};
    public static short[] hudHeightTable = {11, 8, 8, 8, 8, 8, 15, 7, 16, 8};
    public short playerBase = 1568;
    public static byte menuSelection;
    public int[] highScores = {55000, 40100, 35510, 400, 130};
    public int digitWidth;
    public int digitValue;
    public static byte levelMode;
    public static byte hasPowerup;
    public static byte ammo3;
    public static byte backlightFlag;
    public static short gameLevel = 1;
    public static short ammo2;
    public static short energy;
    public static int totalScore;
    public static boolean gameOver = false;
    public static boolean bonusFlag = false;
    public static byte bonusLevel;
    public static boolean gameOver2 = false;
    public static boolean advanceRequested = false;

    /* Update game state and animate everything */
    private void updateGameState() {
        // The phase value steps 0 to 3 and each phase is a separate if, so a phase that sets the
        // next one lets that next phase run in the same call. Phase 0 resets the run-wide values,
        // phase 2 builds the level and phase 3 runs it.
        if (musicVolume == 0) {
            load = null;
            collectGarbage();
            levelMode = 3;
            hasPowerup = 0;
            ammo3 = 0;
            backlightFlag = 0;
            gameLevel = 1;
            ammo2 = 0;
            energy = INITIAL_ENERGY;
            totalScore = 0;
            bonusLevel = 0;
            needsRedraw = true;
            musicVolume = 1;
        }
        if (musicVolume == 1) {
            updateLevelIntro();
        }
        if (musicVolume == 2) {
            clearState();
            gameOver = false;
            gameOver2 = false;
            // levelTypeTable has 12 entries, so levelNumber must stay within 0 to 11. Type 0 loads
            // no level here and sets none of the tile values.
            difficulty = levelTypeTable[levelNumber];
            clearScreen();
            if (difficulty == 1) {
                minSolidTile = 57;
                height = 96;
                frameTable[88] = 87;
                frameTable[89] = 87;
                frameTable[90] = 87;
                doorColorA = 29;
                cellBonus = 29;
                exitTile = 29;
                dataOffset = 51;
                lastMoveX = 58;
                emptyTile = 59;
                loadLevel();
            } else if (difficulty == 2) {
                minSolidTile = 105;
                height = 143;
                doorColorA = 7;
                cellBonus = 32;
                exitTile = 29;
                dataOffset = 0;
                lastMoveX = 135;
                emptyTile = 136;
                goldTile = 113;
                loadLevel();
                // The scan covers the 64 by 12 grid of tileTypes. Row 12 of tileFlags is never
                // touched here.
                for (drawY = 0; drawY < 12; drawY++) {
                    for (drawX = 0; drawX < 64; drawX++) {
                        cell = tileTypes[drawX][drawY];
                        if (cell == 59 || cell == 61 || cell == 62) {
                            tileFlags[drawX][drawY] = 4;
                        }

                    }
                }
            }
            // Both strips are viewWidth by bufferUnit * 20. A failure is swallowed, and any entry
            // not created keeps its earlier value.
            try {
                arrimages[0] = Image.createImage(viewWidth, bufferUnit * 20);
                arrgraph[0] = arrimages[0].getGraphics();
                arrimages[1] = Image.createImage(viewWidth, bufferUnit * 20);
                arrgraph[1] = arrimages[1].getGraphics();
            } catch (Exception ex) { }
            musicVolume = 3;
        }

        if (musicVolume == 3) {
            // While this slot is 1 the world update is skipped. Fire or input 1 then clears the
            // slot when selection 0 is chosen, or asks to leave when selection 1 is chosen.
            if (entities[fireIndex] == 1) {
                if (fireHeld || inputState == 1) {
                    if (menuSelection == 0) {
                        entities[fireIndex] = 0;
                    } else if (menuSelection == 1) {
                        advanceRequested = true;
                    }

                }

            } else {
                // Entering this state always resets the selection to the first entry.
                if (inputState == 1 && !gameOver2) {
                    entities[fireIndex] = 1;
                    menuSelection = 0;
                }

                // Plasma overheated (too much power at once)
                if (entities[overheatIndex] == 1) {
                    if (cameraY2 == 42) {
                        cameraY2 = 0;
                        hitNearbyEnemies();
                        entities[overheatIndex] = 0;
                        energy = 0;
                        entities[playerBase + 5] -= 40;
                    }

                }
                // The level ends only when cameraY2 equals 57 exactly.
                if (cameraY2 == 57) {
                    gameOver = true;
                }

                updatePlatforms();
                updatePlayer();
                updateUnits();
                updateEnemy();
                updatePlayer2();
                updateGame();
                updateWalkers();
                updateSpawners();
                updateChasers();
                updateObjects((short) 0, (short) 0, (short) 0);
                updateBullets();
                updatePatrols();
                updateSprites();
                advanceEffects();
                advanceWalkers();
                spawnEnemy(false, (short) 0, (short) 0);
                updateSpecialSlots();
                // The HUD is drawn after every update so it shows this frame's values.
                drawHud(false);
                // The tile is restored to the lastMoveX type once the timer reaches 0, so it holds
                // for the timer's value plus one more frame.
                if (entities[grabbed] != 0) {
                    if (entities[grabTimer] == 0) {
                        entities[grabbed] = 0;
                        tileX = entities[grabX];
                        tileY = entities[grabY];
                        tileTypes[tileX][tileY] = lastMoveX;
                        needsRedraw = true;
                    } else {
                        entities[grabTimer]--;
                    }
                }

                // Once both slots start at 0, the timer counts to 8 and resets, so a step comes
                // every ninth call. The frame slot then runs 0 to 20 and ends on the 21st step,
                // which is 189 calls in all, leaving activeWeapon at -1.
                if (entities[attackActiveIndex] == 1) {
                    if (entities[attackTimerIndex] == 8) {
                        entities[attackTimerIndex] = 0;
                        activeWeapon = (short) speed;
                        if (entities[attackFrameIndex] == 20) {
                            entities[attackFrameIndex] = 0;
                            entities[attackActiveIndex] = 0;
                            activeWeapon = -1;
                        } else {
                            entities[attackFrameIndex]++;
                        }
                    } else {
                        entities[attackTimerIndex]++;
                    }
                }
                if (gameOver) {
                    // The count in player slot +8 carries over into the next level.
                    levelMode = (byte) entities[playerBase + 8];

                    if (levelNumber == maxLevel) {
                        advanceRequested = true;
                    } else {
                        levelNumber++;
                        prepareLevel(levelNumber);
                        musicVolume = 1;
                        load = arrimages[0];
                        load = null;
                        collectGarbage();
                        load = arrimages[1];
                        load = null;
                        collectGarbage();
                        // The outgoing command is kept in frameMode before command switches to the
                        // screen command.
                        frameMode = command;
                        command = GAME_SCREEN_COMMAND;
                    }
                }
            }
            // This is re-applied every frame while gameOver2 holds, whether or not the world
            // update runs.
            if (gameOver2) {
                entities[flagIndex] = 1;
                currentMessage = messages[0];
                entities[timerSlot] = 35;
                if (fireHeld) {
                    advanceRequested = true;
                }
            }

            // highestLevel only grows. Going back to phase 0 makes the next call reset the
            // run-wide values.
            if (advanceRequested) {
                advanceRequested = false;

                if (levelNumber >= highestLevel) {
                    highestLevel = levelNumber;
                }
                load = arrimages[0];
                load = null;
                collectGarbage();
                load = arrimages[1];
                load = null;
                offscreenImage = null;
                collectGarbage();
                gameState = 0;
                musicVolume = 0;
                // gameOver is still true on this path after the last level, because it is cleared
                // only in phase 2.
                if (gameOver && levelNumber == maxLevel) {
                    command = 9;
                } else {
                    command = 2;
                }

                // highScores[4] is the lowest of the five, since the table is in descending order.
                // Beating it overrides the command chosen above.
                if (gameOver2 && totalScore > highScores[4]) {
                    introState = 0;
                    bonusFlag = true;
                    command = GAME_UPDATE_STATE;
                }
                gameOver2 = false;
                frameMode = command;
                command = GAME_SCREEN_COMMAND;
            }
        }
    }

    /**
     * Draws score, energy, ammo, etc. to the HUD area
     */
    private void drawHud(boolean full) {
        if (full) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(background, backgroundX, backgroundY, Graphics.TOP | Graphics.LEFT);
        }
        // Only one HUD cell is redrawn per call, the first changed one in this order: energy,
        // ammo2, slot +5, slot +8, powerup, ammo3, weapon, score. itemCosts holds the last drawn
        // value of each cell, so a value still equal to its cached 0 is never drawn.
        cell = -1;
        // Resetting the clip here also undoes any sprite clip left from the previous call.
        backBuffer.setClip(0, 0, counter, frameCounter);
        if (itemCosts[3] != energy) {
            itemCosts[3] = energy;
            cell = 3;
            drawX = hudX[3];
            drawY = hudY[3];
            // Gauge background
            backBuffer.setColor(0x241A1D);
            backBuffer.fillRect(drawX, drawY, 11, 6);
            if (energy > 0) {
                // The clamp happens after the cache is written, so a value above 200 is drawn
                // again on the next call.
                if (energy > 200) {
                    energy = 200;
                }
                loopIndex = 50;
                // With a quarter of 50, energy 120 gives 3 segments and energy 180 gives 4.
                if (energy > 3 * loopIndex) {
                    barSegments = 4;
                } else if (energy > 2 * loopIndex) {
                    barSegments = 3;
                } else if (energy > loopIndex) {
                    barSegments = 2;
                } else {
                    barSegments = 1;
                }
                // Overheat beyond max energy
                if (energy > (3 * loopIndex + loopIndex / 2)) {
                    if (entities[overheatIndex] == 0) {
                        entities[overheatIndex] = 1;
                        entities[gaugeTimerIndex] = 0;
                        entities[gaugeStepIndex] = 35;
                    }
                    backBuffer.setColor(240, 0, 0);
                } else {
                    entities[overheatIndex] = 0;
                    backBuffer.setColor(12, 66, 212);
                }
                loopIndex = 1;
                // Each segment is 2 px wide on a 3 px step, so four segments span 11 px, exactly
                // the cleared 11 x 6 box.
                while (loopIndex <= barSegments) {
                    backBuffer.fillRect(drawX, drawY, 2, 6);
                    drawX += 3;
                    loopIndex++;
                }
            }
        } else if (itemCosts[7] != ammo2) {
            // Capped to fit the two-digit field.
            if (ammo2 > 44) {
                ammo2 = 44;
            }
            itemCosts[7] = ammo2;
            cell = 7;
            drawX = hudX[7];
            drawY = hudY[7];
            drawNumber(drawX, drawY, 90, 2, ammo2, backBuffer, true, 2);
        } else if (itemCosts[2] != entities[playerBase + 5]) {
            itemCosts[2] = entities[playerBase + 5];
            cell = 2;
            drawX = hudX[2];
            drawY = hudY[2];
            backBuffer.setColor(0x241A1D);
            backBuffer.fillRect(drawX, drawY, 11, 6);
            if (entities[playerBase + 5] > 0) {
                // dataIndex keeps the value from before the clamp, so the segments and colour are
                // worked out from it.
                dataIndex = entities[playerBase + 5];
                typeBase = entities[playerBase + 3] << 5;
                bgOffset = config[typeBase + 26];
                if (dataIndex > bgOffset) {
                    entities[playerBase + 5] = bgOffset;
                }

                // The bar is measured in quarters of the type's maximum, config[type * 32 + 26].
                // With a maximum of 100, a value of 60 gives 3 segments. With a maximum below 4
                // the quarter is 0, so any positive value shows 4.
                loopIndex = bgOffset / 4;
                if (dataIndex > 3 * loopIndex) {
                    barSegments = 4;
                } else if (dataIndex > 2 * loopIndex) {
                    barSegments = 3;
                } else if (dataIndex > loopIndex) {
                    barSegments = 2;
                } else {
                    barSegments = 1;
                }

                if (dataIndex <= 40) {
                    backBuffer.setColor(242, 222, 0);
                } else {
                    backBuffer.setColor(12, 198, 84);
                }

                loopIndex = 1;
                while (loopIndex <= barSegments) {
                    backBuffer.fillRect(drawX, drawY, 2, 6);
                    drawX += 3;
                    loopIndex++;
                }
            }
        } else if (itemCosts[1] != entities[playerBase + 8]) {
            itemCosts[1] = entities[playerBase + 8];
            cell = 1;
            columnIndex = entities[playerBase + 8];
            drawX = hudX[1];
            drawY = hudY[1];
            // Capped to fit the single-digit field.
            if (columnIndex > 9) {
                columnIndex = 9;
            }
            drawNumber(drawX, drawY, 90, 2, columnIndex, backBuffer, true, 1);
        } else if (itemCosts[8] != hasPowerup) {
            itemCosts[8] = hasPowerup;
            cell = 8;
            spriteId = hudSpriteIds[8];
            drawX = hudX[8];
            drawY = hudY[8];
            // When backlightFlag is 0, sprite 87 is drawn 7 px right and 1 px down instead of
            // sprite 88.
            if (backlightFlag == 0) {
                drawX += 7;
                drawY++;
                spriteId = 87;
            }

            // The hudImage strip at x 106 repaints the cell's background before the powerup sprite
            // is drawn.
            backBuffer.drawImage(hudImage, 106, 0, Graphics.TOP | Graphics.LEFT);
            if (hasPowerup != 0) {
                backBuffer.setClip(drawX, drawY, spriteWidths[spriteId], spriteHeights[spriteId]);
                drawX -= spriteOffsetX[spriteId];
                drawY -= spriteOffsetY[spriteId];
                backBuffer.drawImage(spriteImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (itemCosts[6] != ammo3) {
            itemCosts[6] = ammo3;
            cell = 6;
            drawX = hudX[6];
            drawY = hudY[6];
            spriteId = hudSpriteIds[6];
            // Sprite 160 stands in when ammo3 is 0.
            if (ammo3 == 0) {
                spriteId = 160;
            }

            backBuffer.setClip(drawX, drawY, spriteWidths[spriteId], spriteHeights[spriteId]);
            drawX -= spriteOffsetX[spriteId];
            drawY -= spriteOffsetY[spriteId];
            backBuffer.drawImage(spriteImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else if (itemCosts[0] != activeWeapon) {
            itemCosts[0] = activeWeapon;
            cell = 0;
            drawX = hudX[0];
            drawY = hudY[0];
            spriteId = hudSpriteIds[0];
            barSegments = spriteWidths[spriteId];
            spriteHeight = spriteHeights[spriteId];
            backBuffer.setClip(drawX, drawY, barSegments, spriteHeight);
            // A weapon of 0 or -1 shows the sprite. A positive weapon blanks the cell.
            if (activeWeapon <= 0) {
                drawX -= spriteOffsetX[spriteId];
                drawY -= spriteOffsetY[spriteId];
                backBuffer.drawImage(spriteImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else {
                backBuffer.setColor(0x241A1D);
                backBuffer.fillRect(drawX, drawY, barSegments, spriteHeight);
            }
        } else if (itemCosts[9] != totalScore && counter >= 160) {
            itemCosts[9] = totalScore;
            cell = 9;
            // Six digits, each spriteWidths[90] + 2 wide, are right-aligned 4 px from the clip
            // width. With a digit 5 wide and counter 176 the field is 42 px at x = 130. The
            // position and width tables are rewritten so the copy below matches.
            loopIndex = 6;
            barSegments = (short) (loopIndex * (spriteWidths[90] + 2));
            hudX[9] = (short) (counter - barSegments - 4);
            hudWidthTable[9] = (short) barSegments;
            drawX = hudX[9];
            drawY = hudY[9];
            drawNumber(drawX, drawY, 90, 2, totalScore, backBuffer, true, loopIndex);
        }
        if (cell != -1) {
            // Copy the changed HUD cell from the back buffer image onto the screen
            drawX = hudX[cell] + 0;
            drawY = hudY[cell] + backgroundY;
            barSegments = hudWidthTable[cell];
            spriteHeight = hudHeightTable[cell];
            graphics.setClip(drawX, drawY, barSegments, spriteHeight);
            graphics.drawImage(background, drawX - hudX[cell], drawY - hudY[cell], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws value right-aligned over attr2 digit positions, one digit sprite at a time.
     * Digit sprites start at index; each position is the sprite width plus valueInt wide.
     * Digits are drawn at the current drawY.
     *
     * @param valueX The left x position
     * @param valueY The top y position of the cleared area
     * @param index The sprite index of the digit 0
     * @param valueInt The spacing added to the digit width
     * @param value The value to draw
     * @param graphics The graphics to use for painting the number
     * @param attr If true clears the whole field before writing
     * @param attr2 How many digit positions the field holds
     */
    private void drawNumber(int valueX, int valueY, int index, int valueInt, int value, Graphics graphics, boolean attr, int attr2) {
        // Tampoco deberían pasar estás cosas, si le pasamos un -1, lo ajustamos a 0 y ya está.
        if (value < 0) {
            value = 0;
        }

        numberText = (new StringBuffer().append("").append(value)).toString();
        loopIndex = numberText.length();
        // Each digit slot is the width of the zero sprite plus the spacing, so all slots are the
        // same width.
        digitWidth = spriteWidths[index] + valueInt;
        if (attr) {
            graphics.setColor(0x241A1D);
            graphics.fillRect(valueX, valueY, attr2 * digitWidth, spriteHeights[index]);
        }

        // Digits are placed from the least significant one at the rightmost slot, attr2 - 1,
        // moving left. A value with more digits than attr2 draws at negative slots, left of
        // valueX. With value 7, attr2 2 and digitWidth 7, the 7 lands at valueX + 7.
        attr2--;
        spriteId = loopIndex - 1;

        while (spriteId >= 0) {
            charString = numberText.substring(spriteId, spriteId + 1);
            digitValue = Integer.parseInt(charString);
            // The clip is sized to this digit's sprite and shifted by its sheet offset, so only
            // that frame of spriteImage shows. Sprites index to index + 9 must be the digits 0 to
            // 9.
            graphics.setClip(valueX + attr2 * digitWidth, valueY, spriteWidths[index + digitValue], spriteHeights[index
                    + digitValue]);
            // The y position comes from the drawY field, not valueY.
            graphics.drawImage(spriteImage, valueX + attr2 * digitWidth - spriteOffsetX[index + digitValue], drawY
                    - spriteOffsetY[index + digitValue], Graphics.TOP | Graphics.LEFT);
            attr2--;
            spriteId--;
        }
    }

}
