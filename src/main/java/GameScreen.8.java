import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * GameScreen is the <code>GameCanvas</code> class for the <code>AstralMobile</code>.
 * This is where all happens
 */
public final class GameScreen
extends GameCanvas
implements Runnable
{
    public volatile Thread gameThread;
    public short[] levelValues =
    {
        220,
        208,
        160,
        128,
        320,
        176,
        130,
        204,
        320,
        205,
        300
    };
    
    public InputStream dataStream = null;
    public Image tileImage = null;
    
    public static boolean needsRedraw;
    public static int cameraX;
    public static int cameraY;
    
    /**
     * This array will hold the level maps
     */
    private static byte[] levelData = new byte[40 * 29];
    
    public int viewWidth;
    public int counter;
    public int enemyCount;
    public int frameCounter;
    public static byte levelNumber;
    public String currentMessage;
    public String[] messages = new String[12];
    public static byte difficulty;
    
    /**
     * Tile set that is currently loaded into `tileImage`
     */
    public static byte currentSoundId;
    
    private static byte command;
    public int lastCameraTarget;
    public int tileX = 0;
    public int tileY = 0;
    public int drawX;
    public int drawY;
    public int dataIndex;
    public int minSolidTile;
    public int height;
    public int cell;
    public int cellValue;
    public int baseA;
    public int targetBase;
    public int spriteId;
    public int direction;
    public int typeBase;
    public int entityType;
    public int foundSlot;
    public int projectileBase;
    
    private byte[][] tileFlags = new byte[64][13];
    private short[][] tileTypes = new short[64][12];
    private byte[][] cellFlags = new byte[64][12];
    private byte[][] cellKinds = new byte[64][12];
    
    // first and last slot searched when spawning each entity type
    public final short[] keyCodesA = {0, 49, 32, 32, 32, 21, 24, 17, 91, 32, 16, 15, 4, 13, 4, 48, 32, 30, 32, 3, 58, 0};
    public final short[] keyCodesB = {0, 49, 47, 47, 47, 23, 29, 20, 91, 47, 16, 15, 12, 13, 12, 48, 47, 31, 47, 3, 64, 0};
    
    public short mapColumns = 10;
    private short[] mapTiles = new short[typeCount * mapColumns];
    public static byte[] knockback = {5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 1, 1, 1};
    public static byte ownerIndex = 27;
    public short goldTile;
    public byte doorColorA;
    public byte cellBonus;
    public byte exitTile;
    public short[] effectSpeed = {0, 0, 55, 20, 90, 0, 0, 0, 0, 80, 0, 0, 0, 0, 0, 85, 30, 0, 200, 0};
    
    // entities holds 32 shorts per slot, followed by the level markers
    public short objectBase = 2944;
    public short[] entities = new short[objectBase + 108];
    public short[] config = new short[704];
    public final short portalBase = objectBase;
    public final short timerSlot = (short) (objectBase + 12);
    public final short cursorTileX = (short) (objectBase + 58);
    public final short switchX = (short) (objectBase + 59);
    public final short switchY = (short) (objectBase + 60);
    public final short flagIndex = (short) (objectBase + 61);
    public final short doorOneX = (short) (objectBase + 62);
    public final short doorOneY = (short) (objectBase + 63);
    public final short doorTwoX = (short) (objectBase + 64);
    public final short doorTwoY = (short) (objectBase + 65);
    public final short doorThreeX = (short) (objectBase + 66);
    public final short doorThreeY = (short) (objectBase + 67);
    public final short doorFourX = (short) (objectBase + 68);
    public final short doorFourY = (short) (objectBase + 69);
    public final short grabbed = (short) (objectBase + 70);
    public final short grabX = (short) (objectBase + 71);
    public final short grabY = (short) (objectBase + 72);
    public final short grabTimer = (short) (objectBase + 73);
    public final short pickupX = (short) (objectBase + 74);
    public final short pickupY = (short) (objectBase + 75);
    public final short keyX = (short) (objectBase + 76);
    public final short keyY = (short) (objectBase + 77);
    public final short exitX = (short) (objectBase + 78);
    public final short exitY = (short) (objectBase + 79);
    public final short flagSlot = (short) (objectBase + 80);
    
    public static short[] frameTable = new short[150];
    public short emptyTile;
    public static byte[] spriteWidths = new byte[288];
    public static byte[] spriteHeights = new byte[288];
    public static byte[] cellFlagsD = new byte[288];
    public static byte[] cellFlagsE = new byte[288];
    public short playerBase = 1568;
    
    public int checkpointX;
    public int checkpointY;
    public int overlapBase;
    public int lastCheckY;
    public int leftEdge;
    public int probeLeft;
    public int blinkTimer;
    public int blinkRate;
    public int colorIndex;
    public int paletteIndex;
    public int bottomEdge;
    public int paletteCount;
    public static byte levelMode;
    
    /**
     * loadMap reads the level into the tile arrays,
     * then creates the entities and markers listed after the map
     */
    private void loadMap()
    {
        // Any exception here is ignored, so the map is then built from whatever levelData already
        // holds.
        try
        {
            dataStream = getClass().getResourceAsStream("/" + "level" + levelNumber);
            dataStream.read(levelData);
        }
        catch (Exception e)
        {
        }
        
        // The first 64 * 12 bytes are the map, column by column within each row; entity records
        // follow at offset 768.
        dataIndex = 0;
        
        for (drawY = 0; drawY < 12; drawY++)
        {
            for (drawX = 0; drawX < 64; drawX++)
            {
                cellKinds[drawX][drawY] = cellFlags[drawX][drawY] = 0;
                // convert signed byte to unsigned value
                tileTypes[drawX][drawY] = (short) levelData[dataIndex];
                // Worked example: byte -1 gives cell 127 and then 255; byte -128 gives 0 and then
                // 128.
                if (tileTypes[drawX][drawY] < 0)
                {
                    cell = (short) (128 + tileTypes[drawX][drawY]);
                    tileTypes[drawX][drawY] = (short) (128 + cell);
                }
                cell = tileTypes[drawX][drawY];
                tileFlags[drawX][drawY] = 0;
                // Tile values from minSolidTile to height, both inclusive, are solid (flag 4).
                if (cell >= minSolidTile && cell <= height)
                {
                    tileFlags[drawX][drawY] = 4;
                }
                dataIndex++;
            }
        }
        
        // records of type, x, y until type -1
        do
        {
            // Each record is three signed bytes: type, then x and y in tiles.
            cell = levelData[dataIndex + 0];
            drawX = levelData[dataIndex + 1];
            drawY = levelData[dataIndex + 2];
            
            if (cell >= 1 && cell <= 29)
            {
                // config holds 32 shorts per type, so this is the start of the type's row.
                entityType = cell * 32;
                foundSlot = findFreeSlot(keyCodesA[cell], keyCodesB[cell]);
                // If every slot in the type's range is taken, the entity is not created.
                if (foundSlot >= 0)
                {
                    
                    // Tiles are 20 pixels wide. Fields 17 and 18 keep the spawn point, and fields
                    // 0 and 1 the current position.
                    entities[projectileBase + 17] = (short) (drawX * 20);
                    entities[projectileBase + 18] = (short) (drawY * 20);
                    // Without config bit 2 the entity stands on the bottom pixel row of its tile
                    // (+19). Types 1 and 6 are also centred (+10).
                    if ((config[entityType + 19] & 2) == 0)
                    {
                        if (cell == 1 || cell == 6)
                        {
                            entities[projectileBase + 17] += 10;
                        }
                        entities[projectileBase + 18] += 19;
                    }
                    entities[projectileBase + 0] = entities[projectileBase + 17]; // start same as original
                    entities[projectileBase + 1] = entities[projectileBase + 18];
                    // A nonzero field 3 marks the slot as used for findFreeSlot.
                    entities[projectileBase + 3] = (short) cell;
                    entities[projectileBase + 8] = config[entityType + 14];
                    if (cell == 1)
                    {
                        entities[projectileBase + 8] = levelMode;
                    }
                    
                    if (cell == 20)
                    {
                        entities[projectileBase + 28] = 2;
                    }
                }
            }
            
            // Records 68 to 70 replace the solid flag set from the tile value.
            if (cell == 67)
            {
                cellFlags[drawX][drawY] = 2;
            }
            if (cell == 68)
            {
                tileFlags[drawX][drawY] = 1;
            }
            if (cell == 69)
            {
                tileFlags[drawX][drawY] = 2;
            }
            if (cell == 70)
            {
                tileFlags[drawX][drawY] = 3;
            }
            
            // Types 37, 61, 63, 65 and 71 also write to column x + 1, so x must leave room for it.
            if (cell == 37)
            {
                entities[objectBase + 55] = 1;
                entities[objectBase + 56] = (short) drawX;
                entities[objectBase + 57] = (short) drawY;
                tileFlags[drawX][drawY] = 4;
                tileFlags[drawX + 1][drawY] = 4;
            }
            if (cell == 38)
            {
                entities[objectBase + 52] = 1;
                entities[objectBase + 53] = (short) drawX;
                entities[objectBase + 54] = (short) drawY;
            }
            if (cell == 39)
            {
                entities[cursorTileX] = 1;
                entities[switchX] = (short) drawX;
                entities[switchY] = (short) drawY;
            }
            if (cell == 40)
            {
                entities[objectBase + 51] = 1;
            }
            if (cell == 44)
            {
                entities[objectBase + 49] = (short) drawX;
                entities[objectBase + 50] = (short) drawY;
            }
            if (cell == 61)
            {
                cellKinds[drawX + 1][drawY] = cellKinds[drawX][drawY] = 3;
            }
            if (cell == 62)
            {
                entities[portalBase + 0] = (short) drawX;
                entities[portalBase + 1] = (short) drawY;
            }
            if (cell == 63)
            {
                cellKinds[drawX + 1][drawY] = cellKinds[drawX][drawY] = 4;
            }
            if (cell == 64)
            {
                entities[portalBase + 2] = (short) drawX;
                entities[portalBase + 3] = (short) drawY;
            }
            if (cell == 65)
            {
                cellKinds[drawX + 1][drawY] = cellKinds[drawX][drawY] = 5;
            }
            if (cell == 66)
            {
                entities[portalBase + 4] = (short) drawX;
                entities[portalBase + 5] = (short) drawY;
            }
            if (cell == 71)
            {
                cellKinds[drawX + 1][drawY] = cellKinds[drawX][drawY] = 6;
            }
            if (cell == 72)
            {
                entities[portalBase + 6] = (short) drawX;
                entities[portalBase + 7] = (short) drawY;
            }
            // Records 52 and 53 form one door pair, and 54 and 55 the other. A hit on 52 or 54
            // sends the player to 53 or 55.
            if (cell == 52)
            {
                entities[doorOneX] = (short) drawX;
                entities[doorOneY] = (short) drawY;
            }
            if (cell == 53)
            {
                entities[doorThreeX] = (short) drawX;
                entities[doorThreeY] = (short) drawY;
            }
            if (cell == 54)
            {
                entities[doorTwoX] = (short) drawX;
                entities[doorTwoY] = (short) drawY;
            }
            if (cell == 55)
            {
                entities[doorFourX] = (short) drawX;
                entities[doorFourY] = (short) drawY;
            }
            // Cell kinds of 11 and above hold a hidden tile value plus 11, which is revealed when
            // hit.
            if (cell == 45)
            {
                cellKinds[drawX][drawY] = (byte) (11 + doorColorA);
            }
            if (cell == 46)
            {
                cellKinds[drawX][drawY] = (byte) (11 + cellBonus);
            }
            if (cell == 41)
            {
                cellKinds[drawX][drawY] = 7;
            }
            if (cell == 42)
            {
                entities[pickupX] = (short) drawX;
                entities[pickupY] = (short) drawY;
            }
            if (cell == 43)
            {
                cellKinds[drawX][drawY] = 10;
            }
            if (cell == 48)
            {
                cellKinds[drawX][drawY] = 8;
            }
            if (cell == 49)
            {
                entities[keyX] = (short) drawX;
                entities[keyY] = (short) drawY;
            }
            if (cell == 50)
            {
                cellKinds[drawX][drawY] = 9;
            }
            if (cell == 51)
            {
                entities[exitX] = (short) drawX;
                entities[exitY] = (short) drawY;
            }
            
            // The -1 record is read and skipped like any other before the loop stops.
            dataIndex += 3;
        }
        while (cell != -1);
        // The tile set is reloaded only when difficulty has changed or no image is loaded.
        if ((currentSoundId != difficulty) || tileImage == null)
        {
            if (currentSoundId != difficulty)
            {
                if (tileImage != null)
                {
                    // The old image is dropped before the new one is decoded, so the two are never
                    // referenced together.
                    tileImage = null;
                }
                collectGarbage();
            }
            try
            {
                tileImage =
                Image.createImage("/t" + difficulty + ".png");
                // This is set only after a successful load, so a failed load is tried again on the
                // next call.
                currentSoundId = difficulty;
            }
            catch (Exception e)
            {
            }
        }
        drawHud(true);
    }
    
    /**
     * Scrolls the camera horizontally toward targetX in the given direction (1 right, 2 left), and
     * places it vertically from targetY. Both axes are clamped to the 1280 x 240 pixel map.
     */
    private void updateCamera(
        int offsetA,
        int offsetB,
        int direction,
        int targetX,
        int targetY,
        boolean canvasEntry)
    {
        int move;
        // Worked example: viewWidth 176 gives hr 44. Moving right keeps the target at least 44
        // pixels from the left edge; moving left keeps it at most 132 from the left edge.
        int hr = viewWidth / 4;
        
        // The large offsetA makes the first step overshoot, so the clamps below place the camera
        // in one call.
        if (canvasEntry)
        {
            needsRedraw = true;
            cameraX = cameraY = 0;
            offsetA = 64 * 20; // move far right
            direction = 1;
        }
        // The extra offsetB is added only while the target has moved since the last call.
        move = lastCameraTarget - targetX;
        if (direction == 1 && cameraX < targetX - hr)
        {
            cameraX += offsetA;
            if (move != 0)
            {
                cameraX += offsetB;
            }
            if (cameraX + hr > targetX)
            {
                cameraX = targetX - hr;
            }
            // This clamp comes after the target clamp, so the map edge always wins.
            if (cameraX + viewWidth > (64 * 20))
            {
                cameraX = (64 * 20) - viewWidth;
            }
        }
        if (direction == 2 && cameraX + viewWidth > targetX + hr)
        {
            cameraX -= offsetA;
            if (move != 0)
            {
                cameraX -= offsetB;
            }
            if (cameraX + (hr * 3) < targetX)
            {
                cameraX = targetX - (hr * 3);
            }
            if (cameraX < 0)
            {
                cameraX = 0;
            }
        }
        
        // counter is used as the view height here. The target sits three quarters of the way down;
        // with counter 208, cameraY = targetY - 156.
        cameraY = targetY - ((counter / 4) * 3);
        if (cameraY + counter > (12 * 20))
        {
            cameraY = (12 * 20) - counter;
        }
        if (cameraY < 0)
        {
            cameraY = 0;
        }
        lastCameraTarget = targetX;
    }
    
    // returns the first slot in startRow..endRow whose box overlaps the sprite's box, else 0
    private int findOverlappingSprite(
        int sprite,
        int startRow,
        int endRow)
    {
        overlapBase = sprite << 5; // * 32
        // Field 2 is the sprite frame. Frame 0 has no box, so nothing can overlap it.
        if ((checkpointX = entities[overlapBase + 2]) == 0)
        return 0;
        
        // The box is the position minus the frame's left and top offsets, extended by the frame's
        // width and height.
        leftEdge = entities[overlapBase + 0] -
        cellFlagsD[checkpointX];
        colorIndex = entities[overlapBase + 1] -
        cellFlagsE[checkpointX];
        blinkTimer =
        leftEdge + spriteWidths[checkpointX];
        bottomEdge =
        colorIndex + spriteHeights[checkpointX];
        
        // All comparisons are inclusive, so boxes that only touch count as overlapping.
        for (checkpointY = startRow; checkpointY <= endRow; checkpointY++)
        {
            lastCheckY = checkpointY << 5; // * 32
            if ((checkpointX = entities[lastCheckY + 2]) != 0)
            {
                paletteIndex = entities[lastCheckY + 1] -
                cellFlagsE[checkpointX];
                if (bottomEdge >= paletteIndex)
                {
                    paletteCount =
                    paletteIndex + spriteHeights[checkpointX];
                    if (colorIndex <= paletteCount)
                    {
                        probeLeft = entities[lastCheckY + 0] -
                        cellFlagsD[checkpointX];
                        if (blinkTimer >= probeLeft)
                        {
                            blinkRate = probeLeft + spriteWidths[checkpointX];
                            if (leftEdge <= blinkRate)
                            {
                                return checkpointY;
                            }
                        }
                    }
                }
            }
        }
        
        // 0 means no hit, so slot 0 can never be reported as a hit.
        return 0;
    }
    
    // find free slot(offset) from hint
    private int findFreeSlot(int from, int to)
    {
        // On success this also sets projectileBase to the slot's first field, which callers then
        // write through. On -1, projectileBase keeps its previous value.
        foundSlot = -1;
        for (int index = from; index <= to; index++)
        {
            if (entities[index * 32 + 3] == 0)
            {
                foundSlot = index;
                projectileBase = foundSlot * 32;
                break;
            }
        }
        return foundSlot;
    }
    
    /**
     * Zeroing field 3 also makes the slot free for findFreeSlot.
     */
    private void clearSprite(int slot)
    {
        slot *= 32;
        for (int index = 0; index < 32; index++)
        entities[slot++] = 0;
    }
    
    /**
     * Runs the projectiles in slots 65 to 73. Field 10 is the state: 0 sets up, 1 moves and
     * collides, 2 clears the slot on the next pass.
     */
    private void updateSprites()
    {
        for (int slot = 65; slot <= 73; slot++)
        {
            byte collided = 0;
            
            baseA = slot << 5;
            entityType = entities[baseA + 3]; // type
            if (entityType != 0)
            {
                typeBase = entityType * mapColumns;
                direction = entities[baseA + 4]; // direction
                switch (entities[baseA + 10]) // state
                {
                    case 0:
                        // A lifetime already set, such as one written at spawn, is kept.
                        if (entities[baseA + 11] == 0)
                        {
                            entities[baseA + 11] = mapTiles[typeBase + 8];
                        }
                        // Direction 1 uses frame range columns 2 and 3; any other direction uses
                        // columns 0 and 1.
                        spriteId = mapTiles[typeBase + 0];
                        if (direction == 1)
                        {
                            spriteId = mapTiles[typeBase + 2];
                        }
                        entities[baseA + 2] = (short) spriteId; // sprite base
                        entities[baseA + 10] = 1;
                        break;
                        
                    case 1:
                        // Field 7 counts ticks; a delay of 2 shows each frame for 3 ticks before
                        // wrapping within its range.
                        if (entities[baseA + 7] == mapTiles[typeBase + 4])
                        {
                            entities[baseA + 7] = 0;
                            entities[baseA + 2]++; // next sprite
                            if (direction == 2)
                            {
                                if (entities[baseA + 2] > mapTiles[typeBase + 1])
                                {
                                    entities[baseA + 2] = mapTiles[typeBase + 0];
                                }
                            }
                            else
                            {
                                if (entities[baseA + 2] > mapTiles[typeBase + 3])
                                {
                                    entities[baseA + 2] = mapTiles[typeBase + 2];
                                }
                            }
                        }
                        else
                        {
                            entities[baseA + 7]++;
                        }
                        
                        cell = mapTiles[typeBase + 5]; // speed
                        // Flag bit 1 selects ground-bound movement that stops at walls and then
                        // falls.
                        if ((mapTiles[typeBase + 7] & 1) != 0)
                        {
                            // Once the lifetime is negative, field 12 is set to -1, which stops
                            // further knockback.
                            if (
                            entities[baseA + 11] < 0)
                            {
                                entities[baseA + 12] = -1;
                            }
                            else
                            {
                                entities[baseA + 11]--;
                                if (direction == 2)
                                {
                                    cell = -cell; // go left
                                }
                                drawX = entities[baseA + 0];
                                // stop at the map edges and at solid tiles
                                if (drawX + cell < 0 ||
                                ((drawX + cell) / 20) > 63 ||
                                tileFlags[(drawX + cell) / 20][entities[baseA + 1] / 20] == 4)
                                {
                                    entities[baseA + 11] = 0;
                                    entities[baseA + 12] = -1;
                                }
                            }
                            if (entities[baseA + 11] > 0)
                            {
                                entities[baseA + 0] += cell; // movex
                            }
                            else
                            {
                                // Field 12 indexes knockback, the push in pixels for each tick. It
                                // stops at the table's end.
                                if (
                                entities[baseA + 12] != -1 && entities[baseA + 12] < knockback.length)
                                {
                                    if (direction == 1)
                                    {
                                        entities[baseA + 0] += knockback[entities[baseA + 12]];
                                    }
                                    if (direction == 2)
                                    {
                                        entities[baseA + 0] -= knockback[entities[baseA + 12]];
                                    }
                                    entities[baseA + 12]++;
                                }
                                drawX = entities[baseA + 0];
                                
                                // fall up to 6 pixels per frame
                                int step = 1;
                                while (step <= 6)
                                {
                                    if (entities[baseA + 1] + 1 < 12 * 20 &&
                                    tileFlags[drawX / 20][(entities[baseA + 1] + 1) / 20] < 4)
                                    {
                                        entities[baseA + 1]++;
                                        step++;
                                    }
                                    else
                                    {
                                        // Landing on a solid tile spawns a type -1 effect in slots
                                        // 50 to 57. Reaching the map bottom spawns nothing. Either
                                        // way the projectile is removed next pass.
                                        if (entities[baseA + 1] + 1 < 12 * 20)
                                        {
                                            foundSlot = findFreeSlot(50, 57);
                                            if (foundSlot != -1)
                                            {
                                                entities[projectileBase + 0] = entities[baseA + 0]; // x
                                                entities[projectileBase + 1] = entities[baseA + 1]; // y
                                                entities[projectileBase + 9] = entities[baseA + 9];
                                                entities[projectileBase + 3] = (short) -1;
                                                // ownerIndex is field 27, the owner, which is
                                                // carried over to the effect.
                                                entities[projectileBase + ownerIndex] = entities[baseA + 27];
                                            }
                                        }
                                        entities[baseA + 10] = 2;
                                        break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Without bit 1 the projectile flies straight and is removed when its
                            // lifetime runs out or it leaves the map sideways.
                            if (direction == 2)
                            {
                                entities[baseA + 0] -= cell;
                            }
                            if (direction == 1)
                            {
                                entities[baseA + 0] += cell;
                            }
                            if (--entities[baseA + 11] <= 0)
                            {
                                entities[baseA + 10] = 2;
                            }
                            else
                            {
                                if (entities[baseA + 0] < 0
                                || entities[baseA + 0] >= (64 * 20))
                                {
                                    entities[baseA + 10] = 2;
                                }
                            }
                        }
                        break;
                        
                    case 2:
                        clearSprite(slot);
                        continue;
                }
                
                tileX = entities[baseA + 0] / 20;
                tileY = entities[baseA + 1] / 20;
                // Guards the column index; a projectile past column 63 skips tile collision.
                if (tileX < 64
                && tileFlags[tileX][tileY] == 4)
                {
                    collided = 1;
                    cell =
                    tileTypes[tileX][tileY];
                    // A nonzero frameTable entry replaces the hit tile with its next tile value.
                    if (frameTable[cell] != 0)
                    {
                        tileTypes[tileX][tileY] = frameTable[cell];
                        needsRedraw = true;
                    }
                    
                    // Only kind-1 projectiles open doors, and only while the player (slot 49) is
                    // in state 1. The player is put in state 16 with the paired door's tile in
                    // fields 25 and 26.
                    if (entities[baseA + 9] == 1 &&
                    tileX == entities[doorOneX] &&
                    tileY == entities [doorOneY])
                    {
                        if (entities[playerBase + 10/* state */] == 1)
                        {
                            entities[playerBase + 25] = entities[doorThreeX];
                            entities[playerBase + 26] = entities[doorThreeY];
                            entities[playerBase + 10] = 16;
                            tileTypes[tileX][tileY] = emptyTile;
                            entities[grabbed] = 1;
                            entities[grabTimer] = 10;
                            entities[grabX] = (short) tileX;
                            entities[grabY] = (short) tileY;
                            needsRedraw = true;
                        }
                    }
                    else
                    {
                        if (entities[baseA + 9] == 1 &&
                        tileX == entities[doorTwoX] &&
                        tileY == entities [doorTwoY])
                        {
                            if (entities[playerBase + 10/* state */] == 1)
                            {
                                entities[playerBase + 25] = entities[doorFourX];
                                entities[playerBase + 26] = entities[doorFourY];
                                entities[playerBase + 10] = 16;
                                tileTypes[tileX][tileY] = emptyTile;
                                entities[grabbed] = 1;
                                entities[grabTimer] = 10;
                                entities[grabX] = (short) tileX;
                                entities[grabY] = (short) tileY;
                                needsRedraw = true;
                            }
                        }
                    }
                    
                    cell = cellKinds[tileX][tileY];
                    
                    // Reveals the hidden tile and makes it passable. At difficulty 2, a revealed
                    // goldTile cell becomes kind 10.
                    if (cell >= 11)
                    {
                        cellKinds[tileX][tileY] = 0;
                        
                        cellValue = tileTypes[tileX][tileY];
                        if (difficulty == 2 &&
                        cellValue == goldTile)
                        {
                            cellKinds[tileX][tileY] = 10;
                        }
                        
                        tileTypes[tileX][tileY] = (short) (cell - 11);
                        
                        // Make it passable
                        tileFlags[tileX][tileY] = 0;
                        
                        needsRedraw = true;
                    }
                    else
                    {
                        // Kind 7 (record 41) spawns an object at the record 42 position, standing
                        // on the tile bottom. The message and timer are set only if slot 58 to 64
                        // is free.
                        if (cell == 7)
                        {
                            tileTypes[tileX][tileY] = emptyTile; // Empty out the square
                            cellKinds[tileX][tileY] = 0;
                            foundSlot = findFreeSlot(58, 64);
                            if (foundSlot != -1)
                            {
                                entities[projectileBase + 28] = 4;
                                entities[projectileBase + 3] = -1;
                                drawX = entities[pickupX] * 20; // x
                                drawY = entities[pickupY] * 20 + 19;
                                entities[projectileBase + 0] = (short) drawX;
                                entities[projectileBase + 1] = (short) drawY;
                                
                                entities[flagIndex] = 1;
                                entities[timerSlot] = 35;
                                
                                currentMessage = messages[1];
                            }
                            needsRedraw = true;
                        }
                        else
                        {
                            // Kind 8 (record 48) opens the record 49 tile and turns it into
                            // exitTile.
                            if (cell == 8)
                            {
                                tileTypes[tileX][tileY] = emptyTile; // Empty out the square
                                cellKinds[tileX][tileY] = 0;
                                tileFlags[entities[keyX]][entities[keyY]] = 0; // Make it passable
                                
                                tileTypes[entities[keyX]][entities[keyY]] = (short) exitTile;
                                
                                needsRedraw = true;
                                entities[flagIndex] = 1;
                                entities[timerSlot] = 35;
                                
                                currentMessage = messages[2];
                            }
                            else
                            {
                                if (cell == 9)
                                {
                                    tileTypes[tileX][tileY] = emptyTile; // Empty out the square
                                    cellKinds[tileX][tileY] = 0;
                                    entities[flagSlot] = 1;
                                    entities[exitX] = (short) drawX;
                                    entities[exitY] = (short) drawY;
                                    needsRedraw = true;
                                    
                                    drawNumber(effectSpeed[15]);
                                    entities[flagIndex] = 1;
                                    entities[timerSlot] = 35;
                                    
                                    currentMessage = messages[5];
                                }
                            }
                        }
                    }
                }
                
                // Kind-8 projectiles damage slots 48 to 49 in state 1 with field 30 clear. They
                // pass on the owner in field 27.
                if (entities[baseA + 9] == 8)
                {
                    foundSlot = findOverlappingSprite((byte) slot, 48, 49);
                    if (foundSlot != 0
                    && entities[(foundSlot << 5) + 30] == 0
                    && entities[(foundSlot << 5) + 10] == 1)
                    {
                        targetBase = foundSlot * 32;
                        entities[targetBase + 5] -= mapTiles[typeBase + 6];
                        
                        entities[targetBase + 27] = entities[baseA + 27];
                        
                        collided = 1;
                    }
                }
                
                // Kinds 1 and 7 damage slots 32 to 47 with field 30 clear, unless the target is in
                // state 16.
                if (entities[baseA + 9] == 1 || entities[baseA + 9] == 7)
                {
                    foundSlot = findOverlappingSprite((byte) slot, 32, 47);
                    if (foundSlot != 0)
                    {
                        targetBase = foundSlot << 5; // * 32
                        if (entities[targetBase + 30] == 0 &&
                        entities[targetBase + 10] != 16)
                        {
                            entities[targetBase + 5] -= mapTiles[typeBase + 6];
                            
                            entities[targetBase + 27] = entities[baseA + 27];
                            
                            collided = 1; // avoid further collision
                        }
                    }
                }
                
                // Projectile-to-projectile checks run only if nothing was hit yet.
                if (collided == 0)
                {
                    foundSlot = findOverlappingSprite((byte) slot, 65, 73);
                    // The search range includes this slot, and a sprite always overlaps itself, so
                    // it must be skipped.
                    if (foundSlot != 0 && foundSlot != slot)
                    {
                        clearSprite(foundSlot);
                        collided = 1;
                    }
                    
                    foundSlot =
                    findOverlappingSprite((byte) slot, 17, 20);
                    if (foundSlot != 0)
                    {
                        collided = 1;
                    }
                }
                
                // On any hit, column 9 names a type to spawn at the impact point in slots 74 to
                // 81. The projectile itself is cleared.
                if (collided == 1)
                {
                    if (mapTiles[typeBase + 9] != 0)
                    {
                        foundSlot = findFreeSlot(74, 81);
                        if (foundSlot != -1)
                        {
                            entities[projectileBase + 0] = entities[baseA + 0]; // x & y same as original
                            entities[projectileBase + 1] = entities[baseA + 1];
                            entities[projectileBase + 9] = entities[baseA + 9];
                            entities[projectileBase + 3] = mapTiles[typeBase + 9];
                            entities[projectileBase + 27] = entities[baseA + 27];
                        }
                    }
                    clearSprite(slot);
                }
            }
        }
    }
 }
