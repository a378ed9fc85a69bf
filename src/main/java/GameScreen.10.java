import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
  implements Runnable {

public volatile Thread gameThread;
public short [] levelValues =
{
    220,208,160,128,320,176,130,204,320,205,300
};
public Graphics graphics;
public static boolean needsRedraw;
public int counter;
private static byte musicVolume=0;
private static byte effectVolume=0;
private static byte introState, maxLevel=9;
public static byte levelNumber;
public String currentMessage;
public String [] messages=new String[12];
/** Scratch values shared between the update methods. */
public int tileX=0, tileY=0;
public int drawX, targetX, drawY, targetY, cell, entityBase, otherBase, spriteId, direction, loopIndex;
public int typeBase, foundSlot, projectileBase;
public int dx, dy;
public int speed;
public int lastX, lastY, damage, homeY, diffX, diffY;
public short bgSpeed;
public static boolean bonusReached;
private byte[][] tileFlags =new byte[64][13];
private short[][] tileTypes=new short[64][12];
public static long lastTickMillis, nowMillis;
public static byte[] spawnLeftTable=
{
    5,15,15,25,25,35
};
public static byte[] spawnRightTable=
{
    7,12,3,12,3,7
};
/**
 * Each object takes 32 shorts (index<<5), and 2944 is 92*32, so the fixed slots below start right
 * after object 91.
 */
public short objectBase=2944;
public short [] entities=new short[objectBase+108];
public short [] config=new short[64*11];
/** Fixed slots after objectBase in the entities array. */
public final short hitCount=(short)(objectBase+0x0A);
public final short endFlag=(short)(objectBase+0x0B);
public final short timerSlot=(short)(objectBase+0x0C);
public final short cursorTileX=(short)(objectBase+0x3A);
public final short switchX=(short)(objectBase+0x3B);
public final short switchY=(short)(objectBase+0x3C);
public final short flagIndex=(short)(objectBase+0x3D);
public final short flashSlot=(short)(objectBase+0x54);
public final short attackActiveIndex=(short)(objectBase+0x55);
public final short tileOffset105=(short)(objectBase+0x69);
public static byte dataOffset;
/** Effect pool: 21 slots of position/duration. */
public static short[] effectX=new short[21];
public static short[] effectY=new short[21];
public static short[] effectZ=new short[21];
public static short[] effectTimer=new short[21];
/**
 * 1568 is 49*32, so the player is object 49 in the entities array.
 */
public short playerBase=1568;
public static short energy;
public static int totalScore;
public static short effectCursor=0;
public static boolean gameOver=false;
public static byte bonusLevel;
private void updateGoal(){
    // damage the player when close to the marked tile.
    if(entities[objectBase+0x34]==1)
    {
        // Tiles are 20 pixels, so tile coordinates times 20 give pixels.
        drawX=entities[objectBase+0x35]*20;
        drawY=entities[objectBase+0x36]*20;
        damage=lastX;
        homeY=lastY;
        diffX=Math.abs(drawX-damage);
        diffY=Math.abs(drawY-homeY);
        // Damage applies only within three tiles (60 px) on both axes, and only while the player's
        // field 0x1E is zero.
        if(diffX<3*20&&diffY<3*20&&entities[playerBase+0x1E]==0)
        {
            entities[playerBase+5]-=10;
            entities[playerBase+0x1B]=-1;
        }
        // 99 and 98 are fields 3 and 2 of object 3 (3*32+3, 3*32+2).
        if(entities[99]!=0)
        {
            entities[98]=config[608];
        }
    }
    if(entities[cursorTileX]!=0)
    {
        tileX=lastX/20;
        tileY=lastY/20;
        if(tileX==entities[switchX]&&tileY==entities[switchY])
        {
            gameOver=true;
        }
    }
    // 448 is 14*32, so this is object 14. The else branch uses object 91 (2912 is 91*32).
    entityBase=224*2+0;
    if(entities[entityBase+3]!=0)
    {
        switch(entities[entityBase+10])
        {
        case 0:
            tileX=entities[objectBase+0x31];
            tileY=entities[objectBase+0x32];
            entities[entityBase+0]=(short) (tileX*20+20);
            entities[entityBase+1]=(short) (tileY*20+19);
            entities[entityBase+2]=48*2+45;
            entities[entityBase+10]=1;
            // This writes a 2x2 block at tileX..tileX+1 and tileY-1..tileY, so it needs tileY>=1
            // and tileX<=62. The byte casts wrap, so a dataOffset of 127 gives -128 for the second
            // tile.
            if(dataOffset>0)
            {
                tileTypes[tileX][tileY-1]=(short) dataOffset;
                tileTypes[tileX+1][tileY-1]=(short)(byte)(dataOffset+1);
                tileTypes[tileX][tileY]=(short)(byte)(dataOffset+2);
                tileTypes[tileX+1][tileY]=(short)(byte)(dataOffset+3);
                needsRedraw=true;
            }
            if(entities[objectBase+0x33]!=0)
            {
                entities[entityBase+20]=1;
                // The countdown starts at 59 seconds.
                entities[entityBase+22]=5+54;
                // start the one-second countdown clock.
                lastTickMillis=System.currentTimeMillis();
            }
            entities[flashSlot]=1;
            // disable the live objects in slots 32..47.
            for(int index=0x20;index<=0x2F;index++)
            {
                otherBase=index<<5;
                if(entities[otherBase+3]!=0)
                {
                    entities[otherBase+8]=0;
                    entities[otherBase+0x1B]=48-34;
                    entities[otherBase+5]=-999;
                }
            }
            if(entities[objectBase+0x34]==1)
            {
                entities[objectBase+0x34]=0;
                if(entities[99]!=0)
                {
                    clearSprite(3);
                }
            }
            if(entities[objectBase+0x37]!=0)
            {
                drawX=entities[objectBase+0x38];
                drawY=entities[objectBase+0x39];
                tileFlags[drawX][drawY]=0;
                tileFlags[drawX+1][drawY]=0;
                tileTypes[drawX][drawY]=5;
                tileTypes[drawX+1][drawY]=6;
                foundSlot=findFreeSlot(32,47);
                if(foundSlot!=-1)
                {
                    entities[projectileBase+3]=25-7;
                    entities[projectileBase+8]=1;
                    entities[projectileBase+17]=(short) (drawX*20+22);
                    entities[projectileBase+18]=(short) (drawY*20+19);
                    entities[projectileBase+4]=-1;
                }
            }
            // 419 and 444 are fields 3 and 28 of object 13 (13*32+3, 13*32+28).
            if(entities[419]!=0)
            {
                entities[444]=1;
            }
            // show a timed message.
            entities[flagIndex]=1;
            entities[timerSlot]=35;
            currentMessage=messages[7];
        // Case 0 has no break, so setup falls through and the first animation step runs in the
        // same call.
        case 1:
            entities[entityBase+2]+=speed;
            // The frame cycles 141..143.
            if(entities[entityBase+2]>143)
            {
                entities[entityBase+2]=45+48*2;
            }
            // touching the goal ends the level, except on the last level.
            foundSlot=findOverlappingSprite(14,49,49);
            if(foundSlot!=0)
            {
                if(levelNumber==maxLevel)
                {
                    // The guard makes this run once. On the last level the end comes from the
                    // switch-tile check near the top of this method instead.
                    if(entities[tileOffset105]==0)
                    {
                        entities[tileOffset105]=1;
                        entities[playerBase+25]=(short)(entities[switchX]-3);
                        entities[playerBase+26]=entities[switchY];
                        entities[playerBase+10]=16;
                    }
                }
                else
                {
                    gameOver=true;
                }
            }
            break;
        default:
            break;
        }
        // one-second countdown; at zero the player's values at +5 and +8 are cleared.
        if(entities[entityBase+20]!=0)
        {
            nowMillis=System.currentTimeMillis();
            // lastTickMillis is reset to now rather than advanced by 1000, so slow frames stretch
            // the countdown instead of catching up.
            if(nowMillis-lastTickMillis>=1000)
            {
                lastTickMillis=nowMillis;
                // Once it reaches zero it stays there, and the player fields are cleared again
                // every second.
                if(entities[entityBase+22]==0)
                {
                    entities[playerBase+5]=0;
                    entities[playerBase+8]=0;
                }
                else
                {
                    entities[entityBase+22]--;
                }
                // 59-29 means this message shows 30 seconds after the countdown starts.
                if(entities[entityBase+22]==19+10)
                {
                    // show a timed message.
                    entities[flagIndex]=1;
                    entities[timerSlot]=35;
                    currentMessage=messages[8];
                    return;
                }
            }
        }
    }
    else
    {
        entityBase=2912;
        // hitCount indexes the 6-entry spawn tables, so it must stay 0..5 here. At 6, object 91 is
        // cleared below.
        loopIndex=entities[hitCount];
        if(entities[entityBase+3]!=0)
        {
            switch(entities[entityBase+10])
            {
            case 0:
                // check one of objects 24..29 per call for one in range on the same row.
                direction=24+entities[entityBase+19];
                otherBase=direction<<5;
                if((entities[otherBase+29]&1)!=0&&entities[otherBase+15]==0)
                {
                    drawX=entities[otherBase+0];
                    cell=Math.abs(drawX-(entities[entityBase+0]+20));
                    if(cell<3*20)
                    {
                        drawY=entities[otherBase+1];
                        if(drawY==entities[entityBase+1])
                        {
                            // direction in which to move the object.
                            if(drawX<entities[entityBase+0]+spawnLeftTable[loopIndex])
                            {
                                entities[entityBase+21]=1;
                            }
                            if(drawX>entities[entityBase+0]+spawnLeftTable[loopIndex])
                            {
                                entities[entityBase+21]=-1;
                            }
                            // Setting field 15 to 91 stops the same object from being caught
                            // again, since only objects with field 15 at zero qualify.
                            entities[otherBase+15]=91;
                            entities[entityBase+15]=(short) direction;
                            entities[entityBase+20]=(short) loopIndex;
                            entities[entityBase+10]=1;
                        }
                    }
                }
                entities[entityBase+19]++;
                if(entities[entityBase+19]>5)
                {
                    entities[entityBase+19]=0;
                    return;
                }
                break;
            case 1:
                // move the caught object sideways, then up into place.
                if(entities[entityBase+15]!=0)
                {
                    otherBase=entities[entityBase+15]<<5;
                    // This uses the hit index stored at catch time (field 20).
                    drawX=entities[entityBase+0]+spawnLeftTable[entities[entityBase+20]];
                    targetX=entities[otherBase+0];
                    if(drawX==targetX)
                    {
                        // The object rises one pixel per call until it reaches the table offset.
                        entities[otherBase+1]-- ;
                        drawY=entities[entityBase+1]-spawnRightTable[entities[entityBase+20]];
                        targetY=entities[otherBase+1];
                        if(drawY==targetY)
                        {
                            typeBase=entities[otherBase+3]<<5;
                            entities[otherBase+2]=config[typeBase+6];
                            entities[entityBase+10]=2;
                            break;
                        }
                    }
                    else
                    {
                        entities[otherBase+0]+=entities[entityBase+21];
                        break;
                    }
                }
                else
                {
                    entities[entityBase+10]=0;
                    break;
                }
                break;
            case 2:
                // animate the object; when done, remove it and count the hit.
                if(entities[entityBase+15]!=0)
                {
                    direction=entities[entityBase+15];
                    otherBase=direction<<5;
                    typeBase=entities[otherBase+3]<<5;
                    entities[otherBase+2]++;
                    if(entities[otherBase+2]>config[typeBase+7])
                    {
                        drawX=entities[entityBase+0]+spawnLeftTable[loopIndex];
                        drawY=entities[entityBase+1]-spawnRightTable[loopIndex];
                        // With true, the slot is 13 plus hitCount taken before the increment, so
                        // hits 0..5 use slots 13..18.
                        addEffect(drawX,drawY,config[typeBase+9],true);
                        clearSprite(direction);
                        addScore((short)80);
                        updateSprites((short) drawX,(short)(drawY-2),(short)3);
                        entities[hitCount]++;
                        entities[endFlag]=1;
                        entities[entityBase+10]=0;
                        if(entities[hitCount]==6)
                        {
                            otherBase=224*2+0;
                            entities[otherBase+3]=-1;
                            clearSprite(91);
                        }
                        if(entities[hitCount]<6)
                        {
                            entities[flagIndex]=1;
                            entities[timerSlot]=35;
                            // For example, hitCount 2 gives "4" followed by messages[3]. The int
                            // is added first and then joined to the string, left to right.
                            if(6-entities[hitCount]>1)
                            {
                                currentMessage=6-entities[hitCount]+messages[3];
                                return;
                            }
                            else
                            {
                                currentMessage=messages[4];
                                return;
                            }
                        }
                    }
                }
                else
                {
                    entities[entityBase+10]=0;
                }
                break;
            default:
                break;
            }
        }
    }
}
private void addEffect(int x,int y,int z,boolean playerShot){
    // other effects take a free pooled slot 0..12; player effects use slot 13 + hit count.
        if(!playerShot)
        {
            // If all 13 slots are busy, the effect is dropped.
            for(int slot=0;slot<=12;slot++)
            {
                // find a free effect slot.
                if(effectTimer[slot]==0)
                {
                    // claim the slot and seed position.
                    effectTimer[slot]=200;
                    effectX[slot]=(short) x;
                    effectY[slot]=(short) y;
                    effectZ[slot]=(short) z;
                    return;
                }
            }
        }
        else
        {
            // The timer is 1, and ageEffects only touches slots 0..12, so these slots are never
            // aged there.
            int slot=13+entities[hitCount];
            effectX[slot]=(short) x;
            effectY[slot]=(short) y;
            effectZ[slot]=(short) z;
            effectTimer[slot]=1;
        }
}
private static void ageEffects(){
// age one pooled effect per call, cycling through slots 0..12.
    if(effectTimer[effectCursor]>0)
    {
        effectTimer[effectCursor]--;
    }
    effectCursor++;
    if(effectCursor>12)
    {
        effectCursor=0;
    }
}
private void addScore(short points){
// add points; crossing 2000, 5000 and 20000 awards a bonus.
    totalScore+=points;
    bonusReached=false;
    // The else-if chain grants at most one bonus per call. A jump from 1900 to 5100 awards the
    // first bonus now and the second on the next scoring call.
    if(totalScore>=2000&&bonusLevel==0)
    {
        bonusReached=true;
    }
    else if(totalScore>=5000&&bonusLevel==1)
    {
        bonusReached=true;
    }
    else if(totalScore>=5*4000&&bonusLevel==2)
    {
        bonusReached=true;
    }
    if(bonusReached)
    {
        entities[playerBase+8]++;
        bonusLevel++;
        entities[attackActiveIndex]=1;
        entities[flagIndex]=1;
        entities[timerSlot]=35;
        currentMessage=messages[6];
    }
}
private void updateSprites(short spriteX,short spriteY,short count){
// with a count, queue that many positions; otherwise update objects 86..90 and release queued positions.
    if(count>0)
    {
        for(int n=0;n<=count-1;n++)
        {
            for(int slot=0;slot<=15;slot++)
            {
                // The queue holds 16 x/y pairs, and a pair with both values zero counts as free.
                // So a (0,0) position can't be queued, and when the queue is full extra positions
                // are dropped.
                if(entities[objectBase+10+4+slot]==0&&entities[objectBase+10+4+16+slot]==0)
                {
                    entities[objectBase+10+4+slot]=spriteX;
                    entities[objectBase+10+4+16+slot]=spriteY;
                    break;
                }
            }
        }
    }
    else
    {
        for(int sprite=86;sprite<=90;sprite++)
        {
            entityBase=sprite<<5;
            if(entities[entityBase+3]!=0)
            {
                drawX=entities[entityBase+0];
                drawY=entities[entityBase+1];
                targetX=0;
                targetY=0;
                // player's value at +5 exhausted: remove the object.
                if(entities[playerBase+5]<=0)
                {
                    entities[entityBase+10]=3;
                }
                // Cases 0 and 1 break to the frame and delay code below the switch. Cases 2 and 3
                // continue past it.
                switch(entities[entityBase+10])
                {
                case 0:
                    entities[entityBase+2]=46*3+2;
                    entities[entityBase+10]=1;
                    break;
                case 1:
                    break;
                case 2:
                    entities[entityBase+2]+=speed;
                    if(entities[entityBase+2]>139)
                    {
                        entities[entityBase+2]=46*3+2;
                    }
                    // step up to 12 pixels toward the player, keeping the direction.
                    dx=Math.abs(lastX-drawX);
                    dy=Math.abs(lastY-9-drawY);
                    bgSpeed=12;
                    if(dx>0||dy>0)
                    {
                        // Example: dx=30, dy=10 gives bgSpeed 12, direction 30/12=2, and a step of
                        // (12, 5). The major axis is nonzero and at least bgSpeed, so the divisor
                        // is at least 1.
                        if(dx>=dy)
                        {
                            if(bgSpeed>dx)
                            {
                                bgSpeed=(short) dx;
                            }
                            direction=dx/bgSpeed;
                            targetX=bgSpeed;
                            targetY=dy/direction;
                        }
                        else
                        {
                            if(bgSpeed>dy)
                            {
                                bgSpeed=(short) dy;
                            }
                            direction=dy/bgSpeed;
                            targetY=bgSpeed;
                            targetX=dx/direction;
                        }
                    }
                    if(drawX>lastX)
                    {
                        drawX-=targetX;
                    }
                    if(drawX<lastX)
                    {
                        drawX+=targetX;
                    }
                    if(drawY>lastY-9)
                    {
                        drawY-=targetY;
                    }
                    if(drawY<lastY-9)
                    {
                        drawY+=targetY;
                    }
                    entities[entityBase+0]=(short) drawX;
                    entities[entityBase+1]=(short) drawY;
                    foundSlot=findOverlappingSprite(sprite,49,49);
                    // The object is collected only when it overlaps the player or sits exactly on
                    // the target point.
                    if(foundSlot==0&&(lastX!=drawX||lastY-9!=drawY))
                    {
                        continue;
                    }
                    energy+=25;
                    if(energy>200)
                    {
                        energy=200;
                    }
                    addScore((short)10);
                    entities[playerBase+5]+=5;
                    entities[entityBase+10]=3;
                    continue;
                case 3:
                    clearSprite(sprite);
                    continue;
                default:
                    continue;
                }
                entities[entityBase+2]+=speed;
                if(entities[entityBase+2]>139)
                {
                    entities[entityBase+2]=46*3+2;
                }
                // Field 6 counts up to 5 before the object starts homing in state 2.
                if(entities[entityBase+6]==5)
                {
                    entities[entityBase+10]=2;
                }
                else
                {
                    entities[entityBase+6]++;
                }
            }
        }
        // release queued positions into free objects 86..90.
        if(speed==1)
        {
            // Queued positions are released only when speed is 1.
            switch(entities[objectBase+10+0x26])
            {
            case 0:
                spriteId=entities[objectBase+0x0D];
                // The cursor cycles 0..15, checking one queue pair per call.
                if(++entities[objectBase+0x0D]==16)
                {
                    entities[objectBase+0x0D]=0;
                }
                if(entities[objectBase+10+4+spriteId]!=0||entities[objectBase+10+4+16+spriteId]!=0)
                {
                    entities[objectBase+0x2E]=(short) spriteId;
                    entities[objectBase+10+0x26]=1;
                }
                break;
            case 1:
                if(entities[playerBase+5]<=0)
                {
                    entities[objectBase+10+0x26]=0;
                    return;
                }
                // The delay counts 0..10, so the release happens on the eleventh call in state 1.
                if(entities[objectBase+0x2F]==10)
                {
                    entities[objectBase+0x2F]=0;
                    findFreeSlot(86,90);
                    if(foundSlot!=-1)
                    {
                        spriteId=entities[objectBase+0x2E];
                        entities[projectileBase+0]=entities[objectBase+10+4+spriteId];
                        entities[projectileBase+1]=entities[objectBase+10+4+16+spriteId];
                        entities[projectileBase+3]=-1;
                        entities[objectBase+10+4+spriteId]=0;
                        entities[objectBase+10+4+16+spriteId]=0;
                    }
                    entities[objectBase+10+0x26]=0;
                }
                else
                {
                    entities[objectBase+0x2F]++;
                }
                break;
            default:
                break;
            }
        }
    }
}
private void clearScreen(){
// clear the whole screen to black.
    graphics.setClip(0,0,getWidth(),getHeight());
    graphics.setColor(0);
    graphics.fillRect(0,0,getWidth(),getHeight());
}
}
