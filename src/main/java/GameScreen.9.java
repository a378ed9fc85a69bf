import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas. Entity state is packed into {@link #entities}, 32 shorts per slot,
 * and per-type data lives in {@link #config}.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public volatile Thread gameThread;
    public short[] screenSizes = {220, 208, 160, 128, 320, 176, 130, 204, 320, 205, 300};
    public int state;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static byte frameVariant;
    public int cursorX;
    public int cursorY;
    public int tileX = 0;
    public int tileY = 0;
    public int posX;
    public int posY;
    public int scratch;
    public int entityBase;
    public int otherBase;
    public int loopIndex;
    public int direction;
    public int slotIndex;
    public int deltaY;
    public int configBase;
    public int typeConfigBase;
    public int foundSlot;
    public int freeSlotBase;
    public int stopCount;
    public int animStep;
    public static boolean triggered;
    /**
     * Tiles are 20 pixels, so 64 columns span x 0..1279 and 12 rows span y 0..239. The 13th
     * tileMap row keeps lookups at y + 1 up to 259 in bounds.
     */
    private byte[][] tileMap = new byte[64][13];
    private byte[][] objectMap = new byte[64][12];
    private short[] projectileTypes = new short[projectileTableRows * projectileTableColumns];
    public static short bombFirstFrame = 57;
    public static short bombLastFrame = 60;
    public static short bombFrameDelay = 1;
    public static short bombFuseTicks = 500;
    public static short bombBlastType = 2;
    /**
     * Field indices inside a bomb's slot: the fuse counter and the owner.
     */
    public static byte bombFuseField = 19;
    public static byte bombOwnerField = 27;
    public short[] entities = new short[entityDataSize + 108];
    /**
     * Per-type data uses 32 shorts per type, found at type << 5. The update methods read fixed
     * blocks such as 160 (type 5) and 224 (type 7).
     */
    public short[] config = new short[704];
    // Entity slot 49 (49 << 5)
    public short playerBase = 1568;

    // Projectiles in slots 74..81: deal damage on their first frame, then animate and expire.
    private void updateBossProjectiles() {
        for (int i = 74; i <= 81; i++) {
            entityBase = i << 5;
            if (entities[entityBase + 3] != 0) {
                // Four shorts per projectile type: first frame, last frame, frame delay and
                // damage.
                configBase = entities[entityBase + 3] << 2;
                switch (entities[entityBase + 10]) {
                    case 0:
                        entities[entityBase + 2] = projectileTypes[configBase + 0];
                        // Field 9 selects the targets. Value 8 hits only the player slot 49, and
                        // only while it is in state 1 with field 30 zero. Values 1 and 7 hit slots
                        // 32..47 and trigger spawners in 30..31.
                        if (entities[entityBase + 9] == 8) {
                            foundSlot = findCollidingEntity((byte) i, 49, 49);
                            if (foundSlot != 0 && entities[(foundSlot << 5) + 30] == 0 && entities[(foundSlot << 5) + 10] == 1) {
                                otherBase = foundSlot << 5;
                                entities[otherBase + 5] -= projectileTypes[configBase + 3];
                                entities[otherBase + 27] = entities[entityBase + 27];
                            }
                        }
                        if (entities[entityBase + 9] == 1 || entities[entityBase + 9] == 7) {
                            foundSlot = findCollidingEntity((byte) i, 32, 47);
                            if (foundSlot != 0) {
                                otherBase = foundSlot << 5;
                                if (entities[otherBase + 30] == 0) {
                                    entities[otherBase + 5] -= projectileTypes[configBase + 3];
                                    entities[otherBase + 27] = (short) i;
                                }
                            }
                            foundSlot = findCollidingEntity((byte) i, 30, 31);
                            if (foundSlot != 0) {
                                // Field 28 set to 1 is what makes updateSpawners release its
                                // projectile and remove the spawner.
                                entities[(foundSlot << 5) + 28] = 1;
                            }
                        }
                        // Damage is dealt only in the tick the projectile starts, because state 1
                        // never returns here. Each hit records the cause in the target's field 27.
                        entities[entityBase + 10] = 1;
                        break;
                    case 1:
                        // The timer counts 0..delay before each frame advance, so every frame
                        // shows for delay + 1 ticks. Past the last frame the slot is freed.
                        if (entities[entityBase + 7] == projectileTypes[configBase + 2]) {
                            entities[entityBase + 7] = 0;
                            entities[entityBase + 2]++;
                            if (entities[entityBase + 2] > projectileTypes[configBase + 1]) {
                                removeEntity(i);
                            }
                            break;
                        }
                        entities[entityBase + 7]++;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Bombs in slots 50..57: animate until the fuse runs out or something touches them,
    // then leave a projectile in their place.
    private void updateBombs() {
        for (int i = 50; i <= 57; i++) {
            entityBase = i << 5;
            if (entities[entityBase + 3] != 0) {
                switch (entities[entityBase + 10]) {
                    case 0:
                        entities[entityBase + 2] = bombFirstFrame;
                        entities[entityBase + 10] = 1;
                        // fall through
                    case 1:
                        // A delay of 1 holds each of frames 57..60 for two ticks before the loop
                        // restarts.
                        if (entities[entityBase + 7] == bombFrameDelay) {
                            entities[entityBase + 7] = 0;
                            entities[entityBase + 2]++;
                            if (entities[entityBase + 2] > bombLastFrame) {
                                entities[entityBase + 2] = bombFirstFrame;
                            }
                        } else {
                            entities[entityBase + 7]++;
                        }
                        break;
                    default:
                        break;
                }
                // The bomb's tile is marked again every tick and cleared on removal.
                objectMap[entities[entityBase + 0] / 20][entities[entityBase + 1] / 20] = 1;
                triggered = false;
                // The fuse fires only when the counter equals bombFuseTicks exactly. With the
                // counter starting at zero, that is after 500 ticks.
                if (entities[entityBase + bombFuseField] == bombFuseTicks) {
                    triggered = true;
                }
                foundSlot = findCollidingEntity((byte) i, 32, 47);
                if (foundSlot != 0) {
                    triggered = true;
                }
                foundSlot = findCollidingEntity((byte) i, 30, 31);
                if (foundSlot != 0) {
                    triggered = true;
                }
                if (triggered) {
                    foundSlot = allocateSlot(74, 81);
                    // With no free projectile slot in 74..81 the bomb is still removed, without a
                    // blast.
                    if (foundSlot != -1) {
                        entities[freeSlotBase + 0] = entities[entityBase + 0];
                        entities[freeSlotBase + 1] = entities[entityBase + 1];
                        entities[freeSlotBase + 9] = entities[entityBase + 9];
                        entities[freeSlotBase + 3] = bombBlastType;
                        // The blast takes the bomb's position, its field 9 and type bombBlastType.
                        // Its owner is copied from the bomb's bombOwnerField.
                        entities[freeSlotBase + 27] = entities[entityBase + bombOwnerField];
                    }
                    objectMap[entities[entityBase + 0] / 20][entities[entityBase + 1] / 20] = 0;
                    objectMap[entities[entityBase + 0] / 20][entities[entityBase + 1] / 20] = 0;
                    removeEntity(i);
                }
                entities[entityBase + bombFuseField]++;
            }
        }
    }

    // Moving platforms in slots 17..20: travel vertically between the stops marked in
    // their column, carrying the player and the entities standing on them.
    private void updateMovingPlatforms() {
        // Block of type 7 (7 << 5 = 224): word 0 base frame, word 2 wait ticks, word 3 speed, word
        // 4 width.
        configBase = 224;
        for (int i = 17; i <= 20; i++) {
            entityBase = i << 5;
            if (entities[entityBase + 3] != 0) {
                deltaY = 0;
                posX = entities[entityBase + 0];
                tileX = posX / 20;
                posY = entities[entityBase + 1];
                tileY = posY / 20;
                direction = entities[entityBase + 4];
                switch (entities[entityBase + 10]) {
                    case 0:
                        // Collect the stop rows of this column
                        objectMap[tileX][tileY] = 2;
                        stopCount = 0;
                        loopIndex = 0;
                        while (loopIndex < 12) {
                            if (objectMap[tileX][loopIndex] == 2) {
                                entities[entityBase + 21 + stopCount] = (short) loopIndex;
                                if (tileY == loopIndex) {
                                    entities[entityBase + 11] = (short) stopCount;
                                }
                                stopCount++;
                            }
                            loopIndex++;
                        }
                        entities[entityBase + 12] = (short) (stopCount - 1);
                        // Frame is the base frame plus frameVariant - 1.
                        entities[entityBase + 2] = (short) (config[configBase + 0] + (frameVariant - 1));
                        // fall through
                    case 1:
                        // Pick the next stop, reversing at either end
                        if (direction == 0) {
                            entities[entityBase + 11]--;
                            if (entities[entityBase + 11] < 0) {
                                entities[entityBase + 11] = 1;
                                entities[entityBase + 4] = 1;
                            }
                            entities[entityBase + 20] = entities[entityBase + 21 + entities[entityBase + 11]];
                        } else {
                            entities[entityBase + 11]++;
                            if (entities[entityBase + 11] > entities[entityBase + 12]) {
                                entities[entityBase + 11] = (short) (entities[entityBase + 12] - 1);
                                entities[entityBase + 4] = 0;
                            }
                            entities[entityBase + 20] = entities[entityBase + 21 + entities[entityBase + 11]];
                        }
                        entities[entityBase + 10] = 2;
                        break;
                    case 2:
                        if (direction == 0) {
                            deltaY = -config[configBase + 3];
                        }
                        if (direction == 1) {
                            deltaY = config[configBase + 3];
                        }
                        break;
                    case 3:
                        // Wait at the stop
                        entities[entityBase + 19]++;
                        // The wait lasts config[configBase + 2] ticks, then state 1 picks the next
                        // stop.
                        if (entities[entityBase + 19] == config[configBase + 2]) {
                            entities[entityBase + 19] = 0;
                            entities[entityBase + 10] = 1;
                        }
                        break;
                    default:
                        break;
                }
                if (entities[entityBase + 10] != 3) {
                    scratch = posX + config[configBase + 4];
                    otherBase = playerBase;
                    if (entities[entityBase + 1] - 1 == entities[otherBase + 1] && entities[otherBase + 0] > posX && entities[otherBase + 0] < scratch) {
                        entities[otherBase + 1] = (short) (entities[entityBase + 1] - 1 + deltaY);
                        entities[otherBase + 29] |= 2;
                    }
                    loopIndex = 21;
                    while (loopIndex <= 23) {
                        otherBase = loopIndex * 32;
                        if (entities[otherBase + 5] != 0 && entities[entityBase + 1] - 1 == entities[otherBase + 1] && entities[otherBase + 0] > posX && entities[otherBase + 0] < scratch) {
                            entities[otherBase + 1] = (short) (entities[entityBase + 1] - 1 + deltaY);
                            entities[otherBase + 29] |= 2;
                        }
                        loopIndex++;
                    }
                    loopIndex = 32;
                    while (loopIndex <= 47) {
                        otherBase = loopIndex * 32;
                        if (entities[otherBase + 5] > 0 && entities[entityBase + 1] - 1 == entities[otherBase + 1] && entities[otherBase + 0] > posX && entities[otherBase + 0] < scratch) {
                            typeConfigBase = entities[otherBase + 3] << 5;
                            // Enemies ride only if their type has flag 0x400 in config word 19.
                            // The type's block starts at type << 5.
                            if ((config[typeConfigBase + 19] & 0x400) != 0) {
                                entities[otherBase + 1] = (short) (entities[entityBase + 1] - 1 + deltaY);
                                entities[otherBase + 29] |= 2;
                            }
                        }
                        loopIndex++;
                    }
                }
                entities[entityBase + 1] += deltaY;
                tileY = entities[entityBase + 1] / 20;
                // A platform stops only when its y lands exactly on a multiple of 20 inside the
                // target row. So the speed in config[configBase + 3] must divide 20, and the start
                // y must be aligned. With speed 4 the steps 0, 4, ..., 20 reach the stop; with
                // speed 3 they pass it and the platform keeps moving.
                if (tileY == entities[entityBase + 20] && entities[entityBase + 10] == 2 && entities[entityBase + 1] - tileY * 20 == 0) {
                    entities[entityBase + 10] = 3;
                }
            }
        }
    }

    // Slots 21..23: objects that can be pushed by the player, fall when unsupported
    // and explode on landing or when their energy runs out.
    private void updateChasers() {
        configBase = 160;
        for (int i = 21; i <= 23; i++) {
            entityBase = i << 5;
            if (entities[entityBase + 3] != 0) {
                triggered = false;
                switch (entities[entityBase + 10]) {
                    case 0:
                        entities[entityBase + 5] = 70;
                        entities[entityBase + 2] = config[configBase + 0];
                        entities[entityBase + 10] = 1;
                        // fall through
                    case 1:
                        if ((entities[entityBase + 29] & 2) != 0) {
                            // Snaps x to the tile centre, for example 47 becomes 50. Setting
                            // triggered here ends the player's push in this tick.
                            entities[entityBase + 0] = (short) (entities[entityBase + 0] / 20 * 20 + 10);
                            triggered = true;
                        } else {
                            // x + 7 is the leading edge. Reaching x 1280 (64 tiles of 20) or a
                            // tile of value 4 stops the push.
                            if (entities[entityBase + 0] + 7 >= 1280 || tileMap[(entities[entityBase + 0] + 7) / 20][entities[entityBase + 1] / 20] == 4) {
                                entities[entityBase + 0] = (short) (entities[entityBase + 0] / 20 * 20 + 10);
                                triggered = true;
                            }
                            scratch = tileMap[entities[entityBase + 0] / 20][(entities[entityBase + 1] + 1) / 20];
                            // Tile values below 2 under the object mean nothing supports it. The
                            // player's grip (player field 16) is released before the fall starts.
                            if (scratch < 2) {
                                // Nothing below: start falling
                                loopIndex = entities[playerBase + 16];
                                if (loopIndex == i) {
                                    entities[playerBase + 16] = 0;
                                }
                                if (entities[entityBase + 15] == i) {
                                    entities[(entities[entityBase + 15] << 5) + 15] = 0;
                                }
                                entities[entityBase + 2] = config[configBase + 7];
                                entities[entityBase + 10] = 2;
                                triggered = true;
                            }
                        }
                        break;
                    case 2:
                        if (entities[entityBase + 7] >= config[configBase + 9]) {
                            entities[entityBase + 7] = 0;
                            entities[entityBase + 2]++;
                            if (entities[entityBase + 2] > config[configBase + 8]) {
                                entities[entityBase + 2] = config[configBase + 7];
                            }
                        } else {
                            entities[entityBase + 7]++;
                        }
                        tileX = entities[entityBase + 0] / 20;
                        loopIndex = 1;
                        while (loopIndex <= 6) {
                            // The object falls up to 6 pixels a tick, one at a time, so every step
                            // can hit an enemy in 32..47 that lies lower than the object. A hit
                            // takes 250 from field 5 and names this slot as the cause. A tile of 3
                            // or more lands it; reaching y 240 removes it.
                            if (entities[entityBase + 1] + 1 < 240 && tileMap[tileX][(entities[entityBase + 1] + 1) / 20] < 3) {
                                entities[entityBase + 1]++;
                                foundSlot = findCollidingSlot(i, 32, 47);
                                if (foundSlot != 0) {
                                    otherBase = foundSlot << 5;
                                    if (entities[entityBase + 1] < entities[otherBase + 1]) {
                                        entities[otherBase + 27] = (short) i;
                                        entities[otherBase + 5] -= 250;
                                    }
                                }
                            } else if (entities[entityBase + 1] + 1 < 240) {
                                entities[entityBase + 2] = config[configBase + 2];
                                entities[entityBase + 10] = 3;
                            } else {
                                removeEntity(i);
                            }
                            loopIndex++;
                        }
                        break;
                    case 3:
                        if (entities[entityBase + 7] >= config[configBase + 6]) {
                            entities[entityBase + 7] = 0;
                            entities[entityBase + 2]++;
                            if (entities[entityBase + 2] > config[configBase + 3]) {
                                // The explosion comes only after the landing animation passes
                                // config[configBase + 3].
                                spawnExplosion(entities[entityBase + 0], entities[entityBase + 1], config[configBase + 4], false);
                                removeEntity(i);
                            }
                            break;
                        }
                        entities[entityBase + 7]++;
                        break;
                    default:
                        break;
                }
                // Player field 16 holds the slot being pushed. While pushed, the object sits 13
                // pixels right of the player and animates only when its x changed since the last
                // tick (field 19). Frames cycle from config[0] up to, but not including,
                // config[1].
                if (entities[entityBase + 5] > 0) {
                    loopIndex = entities[playerBase + 16];
                    if (triggered) {
                        if (loopIndex == i) {
                            entities[playerBase + 16] = 0;
                        }
                    } else if (loopIndex == i) {
                        // Follow the player while being pushed and animate when moved
                        entities[entityBase + 0] = (short) (entities[playerBase + 0] + 13);
                        posX = entities[entityBase + 0];
                        if (posX != entities[entityBase + 19]) {
                            if (entities[entityBase + 20] >= config[configBase + 5]) {
                                entities[entityBase + 20] = 0;
                                entities[entityBase + 2]++;
                                if (entities[entityBase + 2] == config[configBase + 1]) {
                                    entities[entityBase + 2] = config[configBase + 0];
                                }
                            } else {
                                entities[entityBase + 20]++;
                            }
                        }
                        entities[entityBase + 19] = (short) posX;
                    }
                } else {
                    // With no energy left the grip is dropped and the object goes to the explode
                    // state.
                    if (entities[playerBase + 16] == i) {
                        entities[playerBase + 16] = 0;
                    }
                    entities[entityBase + 2] = config[configBase + 2];
                    entities[entityBase + 10] = 3;
                }
            }
        }
    }

    // Slots 24..29: objects that ride on their carrier or fall, and respawn at their
    // start position once they drop out of the level.
    private void updatePickups() {
        configBase = 192;
        slotIndex = 24;
        while (slotIndex <= 29) {
            entityBase = slotIndex << 5;
            if (entities[entityBase + 3] != 0) {
                // Bit 1 of field 29 is cleared first and set again only in states 0 and 1, so
                // other states never leave it set.
                entities[entityBase + 29] &= 0xfffe;
                switch (entities[entityBase + 10]) {
                    case 0:
                        entities[entityBase + 2] = config[configBase];
                        entities[entityBase + 10] = 1;
                        // fall through
                    case 1:
                        entities[entityBase + 29] |= 1;
                        // Field 15 names the carrier. The link holds only while the carrier's
                        // field 15 points back at this slot; otherwise it is dropped and the
                        // pickup restarts from state 0.
                        if (entities[entityBase + 15] != 0) {
                            otherBase = entities[entityBase + 15] << 5;
                            if (entities[otherBase + 15] == slotIndex) {
                                // A pickup carried by the player is shown with frame 0 at the
                                // player's position. Carrier 91 leaves it where it is. Any other
                                // carrier shows it 1 pixel right and 9 pixels above the carrier.
                                if (entities[entityBase + 15] == 49) {
                                    entities[entityBase + 2] = 0;
                                    entities[entityBase + 0] = entities[playerBase + 0];
                                    entities[entityBase + 1] = entities[playerBase + 1];
                                } else if (entities[entityBase + 15] != 91) {
                                    if (entities[entityBase + 7] == config[configBase + 2]) {
                                        entities[entityBase + 7] = 0;
                                        entities[entityBase + 2]++;
                                    } else {
                                        entities[entityBase + 7]++;
                                    }
                                    if (entities[entityBase + 2] > config[configBase + 1]) {
                                        entities[entityBase + 2] = config[configBase];
                                    }
                                    entities[entityBase + 0] = (short) (entities[otherBase + 0] + 1);
                                    entities[entityBase + 1] = (short) (entities[otherBase + 1] - 9);
                                }
                            } else {
                                entities[entityBase + 15] = 0;
                                entities[entityBase + 10] = 0;
                            }
                        } else {
                            if (entities[entityBase + 7] == config[configBase + 2]) {
                                entities[entityBase + 7] = 0;
                                entities[entityBase + 2]++;
                            } else {
                                entities[entityBase + 7]++;
                            }
                            if (entities[entityBase + 2] > config[configBase + 1]) {
                                entities[entityBase + 2] = config[configBase];
                            }
                            tileX = entities[entityBase + 0] / 20;
                            scratch = tileMap[tileX][(entities[entityBase + 1] + 1) / 20];
                            // Tile values below 4 underneath let it fall up to 5 pixels a tick.
                            // The fall stops above a value-4 tile or at y 240, and y 240 sends it
                            // back to its start.
                            if (scratch < 4) {
                                // Fall up to 5 pixels
                                loopIndex = 1;
                                while (loopIndex <= 5) {
                                    entities[entityBase + 1]++;
                                    if (entities[entityBase + 1] >= 240 || tileMap[entities[entityBase + 0] / 20][(entities[entityBase + 1] + 1) / 20] == 4) {
                                        break;
                                    }
                                    loopIndex++;
                                }
                                if (entities[entityBase + 1] >= 240) {
                                    entities[entityBase + 10] = 2;
                                }
                            }
                            if (entities[entityBase + 27] != 0) {
                                entities[entityBase + 27] = 0;
                                if (entities[entityBase + 0] != entities[entityBase + 17] || entities[entityBase + 1] != entities[entityBase + 18]) {
                                    entities[entityBase + 10] = 2;
                                }
                            }
                        }
                        break;
                    case 2:
                        entities[entityBase + 2] = config[configBase + 3];
                        entities[entityBase + 10] = 3;
                        break;
                    case 3:
                        // States 3 and 4 step the frame by animStep until it passes
                        // config[configBase + 4], so animStep must be positive for them to end.
                        // State 3 also moves the pickup to its start position.
                        entities[entityBase + 2] += animStep;
                        if (entities[entityBase + 2] > config[configBase + 4]) {
                            // Back to the start position
                            entities[entityBase + 0] = entities[entityBase + 17];
                            entities[entityBase + 1] = entities[entityBase + 18];
                            entities[entityBase + 2] = config[configBase + 3];
                            entities[entityBase + 10] = 4;
                        }
                        break;
                    case 4:
                        entities[entityBase + 2] += animStep;
                        if (entities[entityBase + 2] > config[configBase + 4]) {
                            entities[entityBase + 10] = 0;
                        }
                        break;
                    default:
                        break;
                }
                entities[entityBase + 27] = 0;
            }
            slotIndex++;
        }
    }

    // Slots 30..31: animate, and when triggered leave a projectile behind and disappear.
    private void updateSpawners() {
        configBase = 544;
        slotIndex = 30;
        while (slotIndex <= 31) {
            entityBase = slotIndex << 5;
            update:
            {
                if (entities[entityBase + 3] != 0) {
                    switch (entities[entityBase + 10]) {
                        case 0:
                            entities[entityBase + 2] = config[configBase + 1];
                            entities[entityBase + 9] = config[configBase + 18];
                            entities[entityBase + 10] = 1;
                            break;
                        case 1:
                            break;
                        default:
                            // States other than 0 and 1 skip the whole update for this slot.
                            break update;
                    }
                    // Frames run downward from config[1] to config[0], then wrap back to
                    // config[1].
                    if (entities[entityBase + 6] < 20) {
                        if (entities[entityBase + 7] == config[configBase + 2]) {
                            entities[entityBase + 7] = 0;
                            entities[entityBase + 2]--;
                        } else {
                            entities[entityBase + 7]++;
                        }
                        if (entities[entityBase + 2] < config[configBase + 0]) {
                            entities[entityBase + 2] = config[configBase + 1];
                        }
                    }
                    // Cycle counter 0..35
                    if (entities[entityBase + 6]++ >= 35) {
                        entities[entityBase + 6] = 0;
                    }
                    if (entities[entityBase + 28] == 1) {
                        foundSlot = allocateSlot(74, 81);
                        if (foundSlot != -1) {
                            entities[freeSlotBase + 0] = entities[entityBase + 0];
                            entities[freeSlotBase + 1] = entities[entityBase + 1];
                            entities[freeSlotBase + 9] = entities[entityBase + 9];
                            // The released projectile takes type config word 31 and names this
                            // spawner as its owner.
                            entities[freeSlotBase + 3] = config[configBase + 31];
                            entities[freeSlotBase + 27] = (short) slotIndex;
                        }
                        // The spawner is removed even when no projectile slot is free.
                        removeEntity(slotIndex);
                    }
                }
            }
            slotIndex++;
        }
    }
}
