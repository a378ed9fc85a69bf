import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas. updatePlayer advances the player by one frame. The player is entity slot 49, its
 * state is kept in +10 and its base animation frame in +14.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public volatile Thread gameThread;
    public Random random = new Random();
    public int frame;
    public int counter;
    public static byte levelNumber;
    public static byte facing;
    public String currentMessage;
    public int cameraY2;
    private static boolean fireHeld;
    private static byte command;
    public int tileX = 0;
    public int tileY = 0;
    public int drawX;
    public int drawY;
    public int dataIndex;
    public int cell;
    public int currentCell;
    public int cellValue;
    public int entityBase;
    public int otherBase;
    public int linkedBase;
    public int spriteId;
    public int direction;
    public int loopIndex;
    public int deltaX;
    public int typeBase;
    public int actionDone;
    public int foundSlot;
    public int projectileBase;
    public int speed;
    public int lastX;
    public int lastY;
    public static boolean bonusReached;
    /**
     * The map is 64 columns by 13 rows of 20 px tiles, and 64 * 20 = 1280 is the width used in the
     * bounds checks. cellKinds has only 12 rows.
     */
    private byte[][] tileFlags = new byte[64][13];
    private byte[][] cellKinds = new byte[64][12];
    public short objectBase = 2944;
    /**
     * Each object slot spans 32 shorts and is addressed as slot << 5. The 2944 shorts below
     * objectBase therefore hold slots 0 to 91, and the player at slot 49 starts at 49 * 32 = 1568.
     * The 108 shorts from objectBase up hold level-wide values.
     */
    public short[] entities = new short[objectBase + 108];
    public short[] config = new short[704];
    public final short portalBase = objectBase;
    public final short timerSlot = (short) (objectBase + 12);
    public final short flagIndex = (short) (objectBase + 61);
    public final short resetIndex = (short) (objectBase + 83);
    public static short idleSpeed = 37;
    public static short laserWidth = 3;
    public static short laserDelay = 5;
    public static short attackFrame = 48;
    public static short laserHeight = 29;
    public static short dropSpeed = 131;
    public static short ammoCost = 5;
    public static int[] itemCosts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public short playerBase = 1568;
    /**
     * These tables are indexed by levelNumber, which therefore has to stay within 0..16.
     */
    public byte[] powerupTable = {0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public byte[] accelTable = {0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static byte hasPowerup;
    public static byte ammo3;
    public static byte backlightFlag;
    public static short gameLevel = 1;
    public static short ammo2;
    public static short energy;
    public static boolean gameOver2 = false;

    private void updatePlayer() {
        entityBase = playerBase;
        typeBase = 32;
        drawX = lastX = this.entities[entityBase + 0];
        tileX = drawX / 20;
        drawY = lastY = this.entities[entityBase + 1];
        tileY = drawY / 20;
        direction = this.entities[entityBase + 4];
        // The frame offset is cleared on every call, so any offset set below lasts for one frame
        // only.
        this.entities[entityBase + 11] = 0;
        switch (this.entities[entityBase + 10]) {
            case 0: {
                if (direction == 0 || direction == 3) {
                    // Math.abs(Integer.MIN_VALUE) stays negative, but its remainder by 2 is 0, so
                    // the result is always 1 or 2.
                    this.entities[entityBase + 4] = (short) (Math.abs(random.nextInt()) % 2 + 1);
                }
                facing = (byte) this.entities[entityBase + 4];
                this.entities[entityBase + 14] = config[typeBase + 0];
                this.entities[entityBase + 5] = config[typeBase + 26];
                hasPowerup = powerupTable[levelNumber];
                ammo3 = accelTable[levelNumber];
                itemCosts[8] = -1;
                // x 0, or y at or below 240 (12 rows * 20 px), lies outside the playfield, so the
                // position stored in +17/+18 is used instead.
                if (this.entities[entityBase + 0] == 0 || this.entities[entityBase + 1] >= 240) {
                    this.entities[entityBase + 0] = this.entities[entityBase + 17];
                    this.entities[entityBase + 1] = this.entities[entityBase + 18];
                }
                this.entities[entityBase + 11] = 0;
                this.entities[entityBase + 16] = 0;
                this.entities[entityBase + 15] = 0;
                this.entities[entityBase + 9] = 1;
                updateCamera(0, 0, 0, this.entities[entityBase + 0], this.entities[entityBase + 1], true);
                this.entities[entityBase + 10] = 1;
                this.entities[entityBase + 30] = 60;
                this.entities[resetIndex] = 0;
                // Energy is raised to 50 at the start of a round and never lowered here.
                if (energy < 50) {
                    energy = 50;
                }
                cameraY2 = 0;
                this.entities[flagIndex] = 1;
                this.entities[timerSlot] = 35;
                currentMessage = new StringBuffer().append("Level ").append(levelNumber).toString();
                break;
            }
            case 1: {
                if ((this.entities[entityBase + 29] & 2) != 0) {
                    this.entities[entityBase + 16] = 0;
                }
                cell = tileFlags[tileX][(drawY + 1) / 20];
                // Bit 2 of +29 turns off falling, climbing and the snap to the tile bottom.
                if (cell < 2 && (this.entities[entityBase + 29] & 2) == 0) {
                    // The player falls at most 6 px per frame. The fall stops at the first pixel
                    // where the tile below has a flag of 2 or more.
                    for (loopIndex = 1; loopIndex <= 6; loopIndex++) {
                        if (cell < 2) {
                            this.entities[entityBase + 1]++;
                            cell = tileFlags[tileX][(this.entities[entityBase + 1] + 1) / 20];
                        }
                    }
                    this.entities[entityBase + 15] = 0;
                    this.entities[entityBase + 16] = 0;
                    this.entities[entityBase + 14] = idleSpeed;
                    cell = -2;
                    if (direction == 1) {
                        cell = 2;
                    }
                    drawX = (this.entities[entityBase + 0] + cell) / 20;
                    drawY = this.entities[entityBase + 1] / 20;
                    if (tileFlags[drawX][drawY] < 2) {
                        if (direction == 1) {
                            this.entities[entityBase + 0]++;
                        }
                        if (direction == 2) {
                            this.entities[entityBase + 0]--;
                        }
                    }
                    tileX = this.entities[entityBase + 0] / 20;
                    tileY = (this.entities[entityBase + 1] + 1) / 20;
                    // tileY 12 is the row below the 12 playfield rows, and tileFlags has 13 rows
                    // so the index stays valid. Reaching it starts the 30-frame countdown of state
                    // 2 instead of a landing.
                    if (tileFlags[tileX][tileY] > 1 || tileY == 12) {
                        if (tileY == 12) {
                            this.entities[entityBase + 5] = 0;
                            this.entities[entityBase + 10] = 2;
                            this.entities[entityBase + 23] = 30;
                        } else {
                            this.entities[entityBase + 10] = 3;
                            this.entities[entityBase + 14] = config[typeBase + 10];
                        }
                    }
                    // Input given while falling is discarded, so a held key does not act on the
                    // landing frame.
                    command = -1;
                    fireHeld = false;
                    break;
                }
                if (command == 4) {
                    deltaX = config[typeBase + 25];
                    if (this.entities[entityBase + 15] != 0) {
                        deltaX = laserWidth;
                    }
                    if (drawX - deltaX > 0 && tileFlags[(drawX - 6) / 20][tileY] < 3) {
                        cell = drawY - tileY * 20;
                        // On a tile flagged 2, sideways moves are only allowed from the lower 7 px
                        // of the tile, at offset 13 or more.
                        if (tileFlags[tileX][tileY] != 2 || cell >= 13) {
                            if ((this.entities[entityBase + 29] & 2) == 0) {
                                // cell is the offset inside the current tile (0..19), and adding
                                // 19 - cell snaps the feet to the tile's bottom pixel row. For
                                // example, y 47 in tile row 2 has offset 7, so y moves by 12 to
                                // 59.
                                dataIndex = 19 - cell;
                                this.entities[entityBase + 1] += dataIndex;
                            }
                            this.entities[entityBase + 0] -= deltaX;
                            this.entities[entityBase + 4] = 2;
                            facing = 2;
                            // While +16 holds a link, walking left keeps the sprite direction at 1
                            // even though facing becomes 2.
                            if (this.entities[entityBase + 16] != 0) {
                                this.entities[entityBase + 4] = 1;
                            }
                            this.entities[entityBase + 14]++;
                            // Walk frames cycle from config[typeBase + 0] up to config[typeBase +
                            // 1].
                            if (this.entities[entityBase + 14] > config[typeBase + 1]) {
                                this.entities[entityBase + 14] = config[typeBase + 0];
                            }
                        }
                    }
                }
                if (command == 2) {
                    deltaX = config[typeBase + 25];
                    if (this.entities[entityBase + 15] != 0) {
                        deltaX = laserWidth;
                    }
                    // Keeping drawX + deltaX under 1280 (64 columns * 20 px) keeps the column
                    // index at 63 or less.
                    if (drawX + deltaX < 1280 && tileFlags[(drawX + deltaX) / 20][tileY] < 3) {
                        cell = drawY - tileY * 20;
                        if (tileFlags[tileX][tileY] != 2 || cell >= 13) {
                            if ((this.entities[entityBase + 29] & 2) == 0) {
                                dataIndex = 19 - cell;
                                this.entities[entityBase + 1] += dataIndex;
                            }
                            this.entities[entityBase + 0] += deltaX;
                            this.entities[entityBase + 4] = 1;
                            facing = 1;
                            this.entities[entityBase + 14]++;
                            if (this.entities[entityBase + 14] > config[typeBase + 1]) {
                                this.entities[entityBase + 14] = config[typeBase + 0];
                            }
                        }
                    }
                }
                if (command == 1 && (this.entities[entityBase + 29] & 2) == 0) {
                    cell = tileFlags[tileX][(drawY - 2) / 20];
                    currentCell = tileFlags[tileX][tileY];
                    // This is the distance from the tile's left edge; x 125 gives 5. Climbing
                    // starts only when the player is 3..17 px into the tile, and x is then snapped
                    // to the tile centre.
                    cellValue = Math.abs(drawX / 20 * 20 - drawX);
                    if (cell > 0 && cellValue > 2 && cellValue < 18 && currentCell > 1 && this.entities[entityBase + 16] == 0) {
                        this.entities[entityBase + 0] = (short) (tileX * 20 + 10);
                        this.entities[entityBase + 4] = 3;
                        this.entities[entityBase + 1] -= 2;
                        spriteId = this.entities[entityBase + 14];
                        // A frame outside the climb range, allowing one past its last frame,
                        // restarts at the first climb frame before advancing.
                        if (spriteId < config[typeBase + 2] || spriteId > config[typeBase + 3] + 1) {
                            this.entities[entityBase + 14] = config[typeBase + 2];
                        }
                        this.entities[entityBase + 14] += speed;
                        if (this.entities[entityBase + 14] > config[typeBase + 3]) {
                            this.entities[entityBase + 14] = config[typeBase + 2];
                        }
                    } else {
                        command = 0;
                    }
                    if (cellKinds[tileX][tileY] >= 3 && cellKinds[tileX][tileY] <= 6) {
                        bonusReached = false;
                        // When the left neighbour is also of kind 3..6, the player has to be 6..30
                        // px past that neighbour's left edge. On a lone tile the player only has
                        // to be more than 5 px into it.
                        if (tileX - 1 >= 0 && cellKinds[tileX - 1][tileY] >= 3 && cellKinds[tileX - 1][tileY] <= 6) {
                            cell = drawX - (tileX - 1) * 20;
                            if (cell > 5 && cell < 31) {
                                bonusReached = true;
                            }
                        } else {
                            cell = drawX - tileX * 20;
                            if (cell > 5) {
                                bonusReached = true;
                            }
                        }
                        if (this.entities[entityBase + 16] == 0 && bonusReached) {
                            this.entities[entityBase + 7] = 3;
                            // Entry runs through states 14, 11, 15 and back to 1. That is three
                            // frames of countdown in +7, the jump, then three more frames before
                            // normal control returns.
                            this.entities[entityBase + 10] = 14;
                        }
                    }
                }
                if (command == 3 || cameraY2 == 49 || cameraY2 == 51) {
                    if ((this.entities[entityBase + 29] & 2) == 0 && command == 3) {
                        cell = tileFlags[tileX][(drawY + 2) / 20];
                        cellValue = Math.abs(drawX / 20 * 20 - drawX);
                        if (cell < 4 && cellValue > 2 && cellValue < 18 && this.entities[entityBase + 16] == 0) {
                            this.entities[entityBase + 0] = (short) (tileX * 20 + 10);
                            this.entities[entityBase + 4] = 3;
                            this.entities[entityBase + 1] += 2;
                            spriteId = this.entities[entityBase + 14];
                            if (spriteId < config[typeBase + 2] || spriteId > config[typeBase + 3] + 1) {
                                this.entities[entityBase + 14] = config[typeBase + 2];
                            }
                            this.entities[entityBase + 14] += speed;
                            if (this.entities[entityBase + 14] > config[typeBase + 3]) {
                                this.entities[entityBase + 14] = config[typeBase + 2];
                            }
                        } else {
                            command = 0;
                        }
                    }
                    if (ammo2 > 0 && this.entities[entityBase + 12] == 0 && this.entities[entityBase + 16] == 0) {
                        if (cameraY2 != 49 && cameraY2 != 51) {
                            // Here the result of findFreeSlot(50, 57) is only compared with -1.
                            // The shot itself is made later, in state 10.
                            if (this.entities[entityBase + 15] == 0 && this.entities[entityBase + 4] != 3 && ammo3 != 0 && findFreeSlot(50, 57) != -1) {
                                bonusReached = false;
                                if (direction == 1 && drawX + 20 < 1280 && tileFlags[(drawX + 20) / 20][tileY] < 4) {
                                    bonusReached = true;
                                }
                                if (direction == 2 && drawX - 20 > 0 && tileFlags[(drawX - 20) / 20][tileY] < 4) {
                                    bonusReached = true;
                                }
                                if (bonusReached) {
                                    this.entities[entityBase + 13] = 0;
                                    this.entities[entityBase + 14] = config[typeBase + 8];
                                    this.entities[entityBase + 12] = 15;
                                    this.entities[entityBase + 10] = 10;
                                    break;
                                }
                            }
                        } else {
                            cameraY2 = 0;
                            foundSlot = findFreeSlot(65, 73);
                            if (foundSlot != -1) {
                                // Projectile fields are written through projectileBase, while
                                // foundSlot is only compared with -1.
                                this.entities[projectileBase + 0] = (short) drawX;
                                this.entities[projectileBase + 1] = (short) (drawY - 6);
                                this.entities[projectileBase + 4] = (short) direction;
                                this.entities[projectileBase + 9] = this.entities[entityBase + 9];
                                this.entities[projectileBase + 3] = 2;
                                this.entities[projectileBase + 27] = 49;
                                this.entities[projectileBase + 11] = -1;
                                this.entities[entityBase + 12] = 15;
                                ammo2--;
                            }
                        }
                    }
                }
                // With no command and direction not 3, the frame goes back to laserDelay.
                if (command == 0 && this.entities[entityBase + 4] != 3) {
                    this.entities[entityBase + 14] = laserDelay;
                }
                // A fire press tries several actions in order. First it grabs or uses nearby
                // objects, then it drops, attaches or detaches. Next it collects pickups, and it
                // shoots only if nothing else acted.
                if (fireHeld) {
                    foundSlot = findOverlappingSprite(49, 48, 48);
                    if (foundSlot != 0) {
                        this.entities[(foundSlot << 5) + 4] = (short) direction;
                    }
                    actionDone = 0;
                    if (this.entities[entityBase + 15] == 0 && this.entities[entityBase + 16] == 0) {
                        this.entities[entityBase + 2] = laserDelay;
                        foundSlot = findOverlappingSprite(49, 24, 29);
                        if (foundSlot != 0) {
                            // Links are kept in both directions. The object stores 49, the player
                            // slot, in its +15, and the player stores the object's slot in its own
                            // +15. Any earlier partner of the object has its back link cleared
                            // first, so no slot keeps pointing at an old holder.
                            otherBase = foundSlot << 5;
                            if (this.entities[otherBase + 15] != 91 && this.entities[otherBase + 10] == 1) {
                                if (this.entities[otherBase + 15] != 0) {
                                    linkedBase = this.entities[otherBase + 15] << 5;
                                    this.entities[linkedBase + 15] = 0;
                                }
                                this.entities[otherBase + 15] = 49;
                                this.entities[entityBase + 15] = (short) foundSlot;
                                actionDone = 1;
                            }
                        }
                        foundSlot = findOverlappingSprite(49, 30, 31);
                        if (foundSlot != 0) {
                            this.entities[(foundSlot << 5) + 28] = 1;
                            actionDone = 1;
                        }
                    }
                    // A carried object is only released on a tile flagged below 4. If a slot in
                    // 21..23 overlaps the player, the object and that slot are linked to each
                    // other in both directions.
                    if (this.entities[entityBase + 15] != 0 && actionDone == 0) {
                        if (tileFlags[tileX][tileY] < 4) {
                            cell = this.entities[entityBase + 15];
                            otherBase = cell << 5;
                            this.entities[entityBase + 15] = 0;
                            this.entities[otherBase + 15] = 0;
                            foundSlot = findOverlappingSprite(49, 21, 23);
                            if (foundSlot != 0) {
                                linkedBase = foundSlot << 5;
                                this.entities[otherBase + 15] = (short) foundSlot;
                                this.entities[linkedBase + 15] = (short) cell;
                            }
                            this.entities[otherBase + 10] = 0;
                            actionDone = 1;
                        }
                    } else {
                        if (this.entities[entityBase + 16] == 0 && direction == 1 && actionDone == 0) {
                            for (int index = 21; index <= 23; index++) {
                                otherBase = index << 5;
                                // Attaching needs the player facing right and on the same y as the
                                // target. The player also has to be 1..15 px left of the target's
                                // x, with the tile 13 px ahead flagged below 4.
                                if (this.entities[entityBase + 5] != 0 && drawY == this.entities[otherBase + 1] && drawX > this.entities[otherBase + 0] - 16 && drawX < this.entities[otherBase + 0] && drawX + 13 < 1280 && tileFlags[(drawX + 13) / 20][tileY] < 4) {
                                    this.entities[entityBase + 16] = (short) index;
                                    actionDone = 1;
                                    break;
                                }
                            }
                        }
                        // A fire press while attached detaches the player.
                        if (this.entities[entityBase + 16] != 0 && actionDone == 0) {
                            this.entities[entityBase + 16] = 0;
                            actionDone = 1;
                        }
                    }
                    foundSlot = findOverlappingSprite(49, 16, 16);
                    if (foundSlot != 0) {
                        hasPowerup = 1;
                        energy += 10;
                        this.entities[(foundSlot << 5) + 28] = 1;
                        actionDone = 1;
                    }
                    foundSlot = findOverlappingSprite(49, 15, 15);
                    if (foundSlot != 0) {
                        ammo3 = 1;
                        // Each pickup adds 4 + levelNumber / 4; at level 9 it adds 6.
                        ammo2 += 4 + levelNumber / 4;
                        this.entities[(foundSlot << 5) + 28] = 1;
                        actionDone = 1;
                    }
                    if (actionDone == 0 && direction != 3 && hasPowerup != 0 && energy > 0) {
                        if (this.entities[entityBase + 19] <= 0 && this.entities[entityBase + 22] <= 0 && drawX > 5) {
                            bonusReached = false;
                            // Math.min keeps the right-hand probe inside the 64 columns. On the
                            // left, drawX > 5 keeps (drawX - 10) / 20 at 0 or more, because Java
                            // division truncates toward zero (x 6 gives -4 / 20 = 0).
                            if (direction == 1 && tileFlags[Math.min(63, (drawX + 10) / 20)][tileY] < 4) {
                                bonusReached = true;
                            }
                            if (direction == 2 && tileFlags[(drawX - 10) / 20][tileY] < 4) {
                                bonusReached = true;
                            }
                            if (bonusReached) {
                                foundSlot = findFreeSlot(65, 73);
                                if (foundSlot != -1) {
                                    this.entities[projectileBase + 1] = (short) (drawY - 12);
                                    if (direction == 1) {
                                        this.entities[projectileBase + 0] = (short) (drawX + 12);
                                    }
                                    if (direction == 2) {
                                        this.entities[projectileBase + 0] = (short) (drawX - 12);
                                    }
                                    this.entities[projectileBase + 4] = (short) direction;
                                    this.entities[projectileBase + 9] = this.entities[entityBase + 9];
                                    this.entities[projectileBase + 3] = gameLevel;
                                    this.entities[projectileBase + 27] = 49;
                                    energy -= ammoCost;
                                    if (energy < 0) {
                                        energy = 0;
                                    }
                                    // +22 is a 3-frame cooldown shared by both shots, while +19
                                    // and +20 are each shot's own 12-frame cooldown. All of them
                                    // count down at the end of the method.
                                    this.entities[entityBase + 22] = 3;
                                    this.entities[entityBase + 19] = 12;
                                    this.entities[entityBase + 11] = 14;
                                }
                            }
                        }
                        // tileX > 0 means drawX is at least 20, so the left probe column is never
                        // negative.
                        if (backlightFlag == 1 && this.entities[entityBase + 20] <= 0 && this.entities[entityBase + 22] <= 0 && tileX > 0) {
                            bonusReached = false;
                            if (direction == 1 && tileFlags[(drawX + 20) / 20][tileY] < 4) {
                                bonusReached = true;
                            }
                            if (direction == 2 && tileFlags[(drawX - 20) / 20][tileY] < 4) {
                                bonusReached = true;
                            }
                            if (bonusReached) {
                                foundSlot = findFreeSlot(65, 73);
                                if (foundSlot != -1) {
                                    this.entities[projectileBase + 1] = (short) (drawY - 12);
                                    if (direction == 1) {
                                        this.entities[projectileBase + 0] = (short) (drawX + 12);
                                    }
                                    if (direction == 2) {
                                        this.entities[projectileBase + 0] = (short) (drawX - 12);
                                    }
                                    this.entities[projectileBase + 4] = (short) direction;
                                    this.entities[projectileBase + 9] = this.entities[entityBase + 9];
                                    this.entities[projectileBase + 3] = gameLevel;
                                    this.entities[projectileBase + 27] = 49;
                                    energy -= ammoCost;
                                    if (energy < 0) {
                                        energy = 0;
                                    }
                                    this.entities[entityBase + 22] = 3;
                                    this.entities[entityBase + 20] = 12;
                                    this.entities[entityBase + 11] = 14;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // This is a post-decrement, so the branch runs when the counter read 0. A start
                // value of 30 therefore keeps this state for 31 frames.
                if (this.entities[entityBase + 23]-- == 0) {
                    this.entities[entityBase + 8]--;
                    this.entities[entityBase + 16] = 0;
                    this.entities[entityBase + 15] = 0;
                    this.entities[entityBase + 11] = 0;
                    backlightFlag = 0;
                    // The arithmetic shift halves the stock, rounding down, so 7 becomes 3.
                    ammo2 >>= 1;
                    // Energy for the next round depends on the level; level 3 gives 65.
                    energy = (short) (50 + levelNumber * 5);
                    // Clears the 16 entries from objectBase + 14 and the 16 from objectBase + 30.
                    for (loopIndex = 0; loopIndex <= 15; loopIndex++) {
                        short[] entityArray = this.entities;
                        int slot = objectBase + 14 + loopIndex;
                        this.entities[objectBase + 30 + loopIndex] = 0;
                        entityArray[slot] = 0;
                    }
                    if (this.entities[entityBase + 8] <= 0) {
                        this.entities[entityBase + 10] = 5;
                        break;
                    }
                    this.entities[entityBase + 10] = 0;
                    // Returning here skips the frame composition and the cooldown decrements at
                    // the end of the method for this frame.
                    return;
                }
                break;
            }
            case 3: {
                this.entities[entityBase + 14] += speed;
                // The test is exact equality, so the frame counter has to land on config[typeBase
                // + 11]. With speed 0 the state never ends.
                if (this.entities[entityBase + 14] == config[typeBase + 11]) {
                    if (direction == 3) {
                        this.entities[entityBase + 4] = 1;
                    }
                    this.entities[entityBase + 10] = 1;
                    break;
                }
                break;
            }
            case 5: {
                if (drawY >= 240) {
                    this.entities[entityBase + 14] = 0;
                }
                gameOver2 = true;
                break;
            }
            case 6: {
                this.entities[entityBase + 14] -= speed;
                if (this.entities[entityBase + 14] < config[typeBase + 30]) {
                    this.entities[entityBase + 14] = laserDelay;
                    this.entities[entityBase + 10] = 1;
                    break;
                }
                break;
            }
            case 7: {
                cell = tileFlags[tileX][(drawY + 1) / 20];
                if (cell < 4) {
                    // This is the same 6 px per frame fall as in state 1, but only a tile flag of
                    // 4 or more stops it.
                    for (loopIndex = 1; loopIndex <= 6; loopIndex++) {
                        if (cell < 4) {
                            this.entities[entityBase + 1]++;
                            cell = tileFlags[tileX][(this.entities[entityBase + 1] + 1) / 20];
                        }
                    }
                    break;
                }
                if (direction == 3) {
                    this.entities[entityBase + 14] += speed;
                    if (this.entities[entityBase + 14] == config[typeBase + 13]) {
                        this.entities[entityBase + 10] = 8;
                    }
                }
                if (direction != 1 && direction != 2) break;
                if (this.entities[entityBase + 14] == config[typeBase + 5]) {
                    this.entities[entityBase + 10] = 8;
                    break;
                }
                this.entities[entityBase + 14] += speed;
                break;
            }
            case 8: {
                this.entities[entityBase + 23] = 30;
                this.entities[entityBase + 10] = 2;
                break;
            }
            case 9: {
                this.entities[entityBase + 14] += speed;
                if (this.entities[entityBase + 14] > config[typeBase + 31]) {
                    this.entities[entityBase + 14] = config[typeBase + 31];
                    this.entities[entityBase + 0] = (short) (this.entities[entityBase + 25] * 20);
                    this.entities[entityBase + 1] = (short) (this.entities[entityBase + 26] * 20);
                    if (this.entities[entityBase + 4] == 3) {
                        this.entities[entityBase + 4] = 1;
                    }
                    this.updateCamera(0, 0, 0, this.entities[entityBase + 0], this.entities[entityBase + 1], true);
                    this.entities[entityBase + 10] = 6;
                    break;
                }
                break;
            }
            case 10: {
                if (command == 3) {
                    this.entities[entityBase + 13]++;
                }
                this.entities[entityBase + 14] += speed;
                if (this.entities[entityBase + 14] == attackFrame) {
                    foundSlot = this.findFreeSlot(65, 73);
                    if (foundSlot != -1) {
                        this.entities[projectileBase + 0] = (short) this.drawX;
                        this.entities[projectileBase + 1] = (short) (this.drawY - 12);
                        this.entities[projectileBase + 4] = (short) this.direction;
                        this.entities[projectileBase + 9] = this.entities[entityBase + 9];
                        this.entities[projectileBase + 3] = 2;
                        this.entities[projectileBase + 27] = 49;
                        // The projectile's +11 is three times the number of frames command 3 was
                        // held in this state; 5 frames give 15.
                        this.entities[projectileBase + 11] = (short) (this.entities[entityBase + 13] * 3);
                        ammo2--;
                        this.entities[entityBase + 10] = 12;
                        break;
                    }
                    break;
                }
                break;
            }
            case 11: {
                cell = cellKinds[tileX][tileY];
                // cellKinds 3..6 map to the pairs 0, 2, 4 and 6 after portalBase, each holding a
                // destination tile column and row. Kind 5 reads portalBase + 4 and portalBase + 5.
                cellValue = (cell - 3) * 2;
                this.tileX = this.entities[portalBase + cellValue + 0];
                this.tileY = this.entities[portalBase + cellValue + 1];
                this.entities[entityBase + 0] = (short) (this.tileX * 20);
                // The player lands at the destination tile's left edge, on its bottom pixel row
                // (row * 20 + 19).
                this.entities[entityBase + 1] = (short) (this.tileY * 20 + 19);
                this.updateCamera(0, 0, 0, this.entities[entityBase + 0], this.entities[entityBase + 1], true);
                this.entities[entityBase + 14] = dropSpeed;
                this.entities[entityBase + 7] = 3;
                this.entities[entityBase + 10] = 15;
                break;
            }
            case 12: {
                this.entities[entityBase + 14] += speed;
                if (this.entities[entityBase + 14] == config[typeBase + 9]) {
                    this.entities[entityBase + 10] = 1;
                    break;
                }
                break;
            }
            case 13: {
                if (--this.entities[entityBase + 6] == 0) {
                    this.entities[entityBase + 10] = 1;
                    break;
                }
                break;
            }
            case 14: {
                this.entities[entityBase + 14] = laserHeight;
                if (--this.entities[entityBase + 7] == 0) {
                    this.entities[entityBase + 10] = 11;
                    break;
                }
                break;
            }
            case 15: {
                if (--this.entities[entityBase + 7] == 0) {
                    this.entities[entityBase + 10] = 1;
                    this.entities[entityBase + 14] = laserDelay;
                    break;
                }
                break;
            }
            // The sequence runs 16, 9, 6, 1. In state 9 the frames count up past config[typeBase +
            // 31], and the player is moved to tile (+25, +26) * 20. In state 6 the frames count
            // back down below config[typeBase + 30].
            case 16: {
                this.entities[entityBase + 14] = config[typeBase + 30];
                this.entities[entityBase + 16] = 0;
                this.entities[entityBase + 10] = 9;
                break;
            }
        }
        // This applies only in states 0 and 1. When +5 drops to 0 or below, the sequence 7, 8, 2
        // starts, using a frame from config chosen by direction.
        if (this.entities[entityBase + 5] <= 0 && this.entities[entityBase + 10] < 2) {
            if (this.direction == 2 || this.direction == 1) {
                this.entities[entityBase + 14] = config[typeBase + 4];
            } else {
                this.entities[entityBase + 14] = config[typeBase + 12];
            }
            this.entities[entityBase + 16] = 0;
            this.entities[entityBase + 15] = 0;
            this.entities[entityBase + 10] = 7;
        }
        // +27 is cleared on every call but only acts in state 1. There it causes one frame in
        // state 13 and restarts the 30-frame +30 countdown.
        if (this.entities[entityBase + 27] != 0) {
            this.entities[entityBase + 27] = 0;
            if (this.entities[entityBase + 10] == 1) {
                this.entities[entityBase + 6] = 1;
                this.entities[entityBase + 10] = 13;
                this.entities[entityBase + 30] = 30;
            }
        }
        if (this.entities[entityBase + 15] != 0 && (this.entities[entityBase + 10] == 1 || this.entities[entityBase + 10] == 11)) {
            this.entities[entityBase + 11] = 7;
            if (this.direction == 3) {
                this.entities[entityBase + 11] = 4;
            }
        }
        if (this.entities[entityBase + 16] != 0) {
            this.entities[entityBase + 11] = 21;
        }
        // The shown frame is the base frame in +14 plus this frame's offset in +11.
        this.entities[entityBase + 2] = (short) (this.entities[entityBase + 14] + this.entities[entityBase + 11]);
        if (this.entities[entityBase + 30] > 0 && this.entities[entityBase + 10] == 1) {
            this.entities[entityBase + 30]--;
            // During the +30 countdown in state 1, the shown frame is forced to 0 on calls where
            // speed is nonzero.
            if (this.speed != 0) {
                this.entities[entityBase + 2] = 0;
            }
        }
        if (this.entities[entityBase + 22] > 0) {
            this.entities[entityBase + 22]--;
        }
        if (this.entities[entityBase + 19] > 0) {
            this.entities[entityBase + 19]--;
        }
        if (this.entities[entityBase + 20] > 0) {
            this.entities[entityBase + 20]--;
        }
        if (this.entities[entityBase + 12] > 0) {
            this.entities[entityBase + 12]--;
        }
    }

}
