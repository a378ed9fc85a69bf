import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Final canvas that holds the whole game state as fields. As a Runnable it can be handed to a
 * Thread, which the gameThread field can reference.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Volatile, so a change made from one thread, such as clearing the field, is seen by a thread
     * that reads it in a loop.
     */
    public volatile Thread gameThread;
    public short[] screenWidths = {176, 176, 128, 128, 240, 132, 130, 176, 208, 176, 240};
    public short[] screenHeights = {220, 208, 160, 128, 320, 176, 130, 204, 320, 205, 300};
    public Graphics graphics;
    public Graphics hudStripGraphics;
    public Graphics hudImageGraphics;
    public InputStream dataStream = null;
    public Graphics[] bufferGraphics = new Graphics[2];
    public AstralMobile midlet;
    public Random random = new Random();
    public RecordStore recordStore;
    public Player musicPlayer;
    public VolumeControl volumeControl;
    public Image tileImage = null;
    public Image spriteImage = null;
    public Image[] bufferImages = {null, null};
    /**
     * Static, unlike bufferImages, so it is shared by every GameScreen instance and keeps
     * its value when a new canvas is created.
     */
    public static Image loadedImage;
    public Image hudStripImage;
    public Image hudImage;
    /**
     * Static fields from here on are not reset by constructing a new GameScreen; instance fields
     * get their initializers again.
     */
    public static int bufferIndex = 0;
    public static boolean needsRedraw;
    public static int cameraX;
    public static int lastViewX;
    public static int cameraY;
    public static int lastViewY;
    private static int screenWidth;
    private static int screenHeight;
    private static byte[] levelData = new byte[1160];
    private static int viewColumns;
    private static int viewRows;
    public int mapOffsetX;
    public int mapOffsetY;
    public int viewWidth;
    public int viewHeight;
    public int hudStripX;
    public int hudStripY;
    public int hudStripWidth;
    public int hudStripHeight;
    private static byte screenState = 0;
    private static byte gamePhase = 0;
    private static byte screenStep;
    private static byte sequenceStep;
    private static byte nextScreenState;
    private static byte maxLevel = 9;
    public static int randomBit;
    public static int randomValue;
    public static int randomDirection;
    public static int pickupPoolIndex;
    public static byte levelNumber;
    public static byte highestLevel;
    public static byte facing;
    public String text;
    public String charString;
    public String lineBuffer;
    public String currentMessage;
    public String[] pageTexts = new String[30];
    public String[] messages = new String[12];
    public static byte tileSet;
    public static byte loadedTileSet;
    public boolean actionHeld;
    public byte actionLatch;
    public int keyStates;
    public int releasedKey;
    public int heldKey;
    public int inputState;
    public boolean initialized = false;
    public long frameTime;
    public long frameStart;
    private static boolean actionPressed;
    private static byte inputDirection;
    public Font defaultFont;
    public Font boldFont;
    public Font plainFont;
    public Font smallFont;
    public Font headerFont;
    public int defaultFontHeight;
    public int plainFontHeight;
    public int boldFontHeight;
    public int smallFontHeight;
    public int headerFontHeight;
    public int recordLevelId = 1;
    public int recordNamesId = 2;
    public int recordScoresId = 3;
    public int byteIndex;
    public int scoreValue;
    public static int selectKey;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public int objectBaseIndex;
    public int lastCameraTarget;
    public int tileX = 0;
    public int tileY = 0;
    public int tilePixelX = 0;
    public int tilePixelY = 0;
    public int rowStartPixelX = 0;
    public int atlasCell = 0;
    public int drawX;
    public int targetX;
    public int drawY;
    public int targetY;
    public int dataIndex;
    public int minSolidTile;
    public int maxSolidTile;
    public int cell;
    public int currentCell;
    public int cellValue;
    public int entityBase;
    public int otherBase;
    public int linkedBase;
    public int spriteHeight;
    public int spriteId;
    public int direction;
    public int loopIndex;
    public int moveStep;
    public int typeBase;
    public int actionDone;
    public int entityType;
    public int drawWidth;
    public int columnIndex;
    public int foundSlot;
    public int freeSlotBase;
    public int dx;
    public int dy;
    public int frameParity;
    public int playerX;
    public int playerY;
    public int tileFlag;
    public int victimX;
    public int victimY;
    public int diffX;
    public int diffY;
    public int victimBase;
    public int moveRightData;
    public int diagonalContactTimer;
    public int immunityTimer;
    public int scrollDeltaX = 0;
    public int scrollDeltaY = 0;
    public short moveSpeed;
    public short hudIconBlink;
    public short int_AnimCurrentFrame;
    public static boolean conditionMet;
    /**
     * Each table has 64 rows. tileFlags rows hold 13 entries, while the other three tables hold
     * 12.
     */
    private byte[][] tileFlags = new byte[64][13];
    private short[][] tileTypes = new short[64][12];
    private byte[][] cellFlags = new byte[64][12];
    private byte[][] cellKinds = new byte[64][12];
    /**
     * Final fixes only the reference. The 22 entries can still be overwritten. lastSlotByType also
     * holds 22 entries.
     */
    public final short[] firstSlotByType = {0, 49, 32, 32, 32, 21, 24, 17, 91, 32, 16, 15, 4, 13, 4, 48, 32, 30, 32, 3, 58, 0};
    public final short[] lastSlotByType = {0, 49, 47, 47, 47, 23, 29, 20, 91, 47, 16, 15, 12, 13, 12, 48, 47, 31, 47, 3, 64, 0};
    /**
     * These sizes are read only while the fields below are initialized. Changing them later does
     * not resize projectileTable or blastTable.
     */
    public short projectileTableColumns = 10;
    public short projectileTableRows = 5;
    public short blastTableColumns = 4;
    public short blastTableRows = 5;
    /**
     * Holds 5 * 10 = 50 entries. This must stay after projectileTableRows and
     * projectileTableColumns, because instance initializers run in textual order and an earlier
     * position would read 0 and give an empty array.
     */
    private short[] projectileTable = new short[projectileTableRows * projectileTableColumns];
    /**
     * Holds 5 * 4 = 20 entries, with the same ordering rule as projectileTable.
     */
    private short[] blastTable = new short[blastTableRows * blastTableColumns];
    public static long lastTickMillis;
    public static long nowMillis;
    public static short countdownDigitSprite = 144;
    public static byte[] crystalOffsetX = {5, 15, 15, 25, 25, 35};
    public static byte[] crystalOffsetY = {7, 12, 3, 12, 3, 7};
    public static byte[] knockback = {5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 1, 1, 1};
    public static short bombFirstFrame = 57;
    public static short bombLastFrame = 60;
    public static short bombFrameDelay = 1;
    public static short bombFuseTicks = 500;
    public static short bombBlastType = 2;
    public static byte bombFuseField = 19;
    public static byte bombOwnerField = 27;
    public short goldTile;
    public byte revealedTileA;
    public byte revealedTileB;
    public byte unlockedTile;
    /**
     * All item tables from here to manaOrbsDropped hold 20 entries. Byte tables can only hold -128..127,
     * so pointValues is a short table because it holds 200.
     */
    public byte[] shotOffsetX = {0, 0, 11, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] shotOffsetY = {0, 0, 15, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public short[] standFrames = {0, 0, 105, 181, 216, 0, 0, 0, 0, 242, 0, 0, 0, 0, 0, 194, 168, 0, 233, 0};
    public byte[] aggroChance = {0, 0, 4, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0};
    public byte[] attackRange = {0, 0, 100, 0, 120, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 22, 13, 0, 0, 0};
    public short[] portalEnterFrames = {0, 0, 116, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public short[] portalExitFrames = {0, 0, 129, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] touchDamage = {0, 0, 25, 15, 5, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 5, 5, 0, 110, 0};
    public short[] corpseFrames = {0, 0, 124, 191, 240, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 210, 179, 0, 0, 0};
    public short[] corpseFramesLeft = {0, 0, 125, 192, 241, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 211, 180, 0, 0, 0};
    public short[] pointValues = {0, 0, 55, 20, 90, 0, 0, 0, 0, 80, 0, 0, 0, 0, 0, 85, 30, 0, 200, 0};
    public byte[] manaOrbsDropped = {0, 0, 1, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 3, 0};
    public short levelStateBase = 2944;
    /**
     * Holds 2944 + 108 = 3052 entries, so the highest slot below, exitTeleportDone = 3049, is in
     * bounds. This must stay after levelStateBase.
     */
    public short[] entities = new short[levelStateBase + 108];
    public short[] config = new short[704];
    // indexes of the extra slots stored after the base block of entities
    public final short portalBase = levelStateBase;
    /**
     * The cast is needed because short plus int gives an int. Example: 2944 + 10 = 2954. Each slot
     * is fixed when the object is built, so later writes to levelStateBase do not move it.
     */
    public final short crystalsPlaced = (short) (levelStateBase + 10);
    public final short crystalJustPlaced = (short) (levelStateBase + 11);
    public final short messageTimer = (short) (levelStateBase + 12);
    public final short finishTileActive = (short) (levelStateBase + 58);
    public final short finishTileX = (short) (levelStateBase + 59);
    public final short finishTileY = (short) (levelStateBase + 60);
    public final short messageShown = (short) (levelStateBase + 61);
    public final short doorOneX = (short) (levelStateBase + 62);
    public final short doorOneY = (short) (levelStateBase + 63);
    public final short doorTwoX = (short) (levelStateBase + 64);
    public final short doorTwoY = (short) (levelStateBase + 65);
    public final short doorOneTargetX = (short) (levelStateBase + 66);
    public final short doorOneTargetY = (short) (levelStateBase + 67);
    public final short doorTwoTargetX = (short) (levelStateBase + 68);
    public final short doorTwoTargetY = (short) (levelStateBase + 69);
    public final short hitDoorPending = (short) (levelStateBase + 70);
    public final short hitDoorX = (short) (levelStateBase + 71);
    public final short hitDoorY = (short) (levelStateBase + 72);
    public final short hitDoorTimer = (short) (levelStateBase + 73);
    public final short pickupX = (short) (levelStateBase + 74);
    public final short pickupY = (short) (levelStateBase + 75);
    public final short lockedTileX = (short) (levelStateBase + 76);
    public final short lockedTileY = (short) (levelStateBase + 77);
    public final short chainedWarriorX = (short) (levelStateBase + 78);
    public final short chainedWarriorY = (short) (levelStateBase + 79);
    public final short warriorFreed = (short) (levelStateBase + 80);
    public final short extraLifeTaken = (short) (levelStateBase + 81);
    public final short skullDeathTaken = (short) (levelStateBase + 82);
    public final short extraBluePowerTaken = (short) (levelStateBase + 83);
    public final short flashSlot = (short) (levelStateBase + 84);
    public final short extraLifeBlinkActive = (short) (levelStateBase + 85);
    public final short extraLifeBlinkStep = (short) (levelStateBase + 86);
    public final short extraLifeBlinkTimer = (short) (levelStateBase + 87);
    public final short pauseMenuOpen = (short) (levelStateBase + 88);
    public final short activePickupFlags = (short) (levelStateBase + 89);
    public final short alertMessageOffset = (short) (levelStateBase + 101);
    public final short alertMessageTimer = (short) (levelStateBase + 102);
    public final short skullDeathReady = (short) (levelStateBase + 103);
    public final short killCount = (short) (levelStateBase + 104);
    public final short exitTeleportDone = (short) (levelStateBase + 105);
    /**
     * Holds 30 + 120 = 150 entries.
     */
    public static short[] tileAfterHit = new short[30 + 120];
    public static byte exitDoorFirstTile;
    public short doorRestoreTile;
    public short emptyTile;
    public byte[] levelTypeTable = {0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 0, 0};
    public static short[] effectX = new short[21];
    public static short[] effectY = new short[21];
    public static short[] effectSpriteId = new short[21];
    public static short[] effectTimer = new short[21];
    public static short[] spriteOffsetX = new short[288];
    public static short[] spriteOffsetY = new short[288];
    public static byte[] spriteWidths = new byte[288];
    public static byte[] spriteHeights = new byte[288];
    public static byte[] spriteMirrorFlags = new byte[288];
    public static byte[] spriteAnchorX = new byte[288];
    public static byte[] spriteAnchorY = new byte[288];
    /**
     * Evaluates to 37.
     */
    public static short playerFallFrame = 3 * 12 + 1;
    /**
     * Evaluates to 3.
     */
    public static short playerCarrySpeed = 2 + 1;
    /**
     * Evaluates to 5.
     */
    public static short playerStandFrame = 4 + 1;
    /**
     * Evaluates to 48.
     */
    public static short playerThrowFrame = 6 * 8;
    /**
     * Evaluates to 29.
     */
    public static short playerPortalEnterFrame = (5 * 5) + 4;
    public static short playerPortalExitFrame = 131;
    public static short shotEnergyCost = 5;
    /**
     * The last three entries evaluate to 93, 106 and 160. The hudX, hudY, hudSpriteIds,
     * hudWidthTable and hudHeightTable tables each hold 10 entries.
     */
    public static short[] hudX = {8, 28, 39, 56, 0, 0, 76, 20 + 73, 20 + 86, 20 + 140};
    public static short[] hudY = {5 - 2, 5, 5, 5, 0, 0, 3, 5, 1, 5};
    public static short[] hudSpriteIds = {86, 0, 0, 0, 75, 0, 212, 0, 88, 0};
    public static int[] hudShownValues = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static short[] hudWidthTable = {10, 5, 22, 22, 5, 5, 10, 13, 25, 0};
    public static short[] hudHeightTable = {11, 8, 8, 8, 8, 8, 15, 7, 16, 8};
    /**
     * Evaluates to 1568.
     */
    public short playerBase = 7 * 112 * 2;
    public final byte[] bobDeltaY = {1, 1, -1, -1, -1, -1, 1, 1};
    public final byte[] pickupMinLevels = {1, 1, 2, 3, 3, 3};
    /**
     * Holds the same values as pickupLastFrames but is a separate array, so writing into one does
     * not change the other. The final keyword fixes only the reference.
     */
    public final short[] pickupFirstFrames = {154, 155, 158, 159, 156, 157, 160};
    public final short[] pickupLastFrames = {154, 155, 158, 159, 156, 157, 160};
    public final short[] pickupTypePool = {0, 0, 0, 4, 5, 5, 1, 1, 1, 1, 2, 2, 3};
    public final byte[] exclusiveFlags = {0, 0, 0, 1, 1, 1, 0};
    public short skullDeathPoints = 100;
    public byte[] blueWeaponByLevel = {0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public byte[] pentaklBlasterByLevel = {0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Five entries each, the same count as mainMenuItems.
     */
    public int[] menuX = new int[5];
    public int[] menuY = new int[5];
    public final String[] mainMenuItems = {"Start", "Help", "High scores", "About", "Exit"};
    public final String[] gameMenuItems = {"New Game", "Continue"};
    public final String[] introMenuItems = {"Show me intro", "Skip Intro"};
    public final String[] pauseMenuItems = {"Resume", "Exit"};
    public static byte menuSelection;
    public byte menuKeyDelay;
    public final short[] animFrames = {266, 267, 268, 269, 266, 270, 268, 271};
    public short animFrame;
    public short frameTimer;
    public final short[] helpIconIds = {73, 272, 54, 161, 162, 0, 154, 155, 158, 157, 156, 159, 0};
    /**
     * Holds 42 entries. Index 0 is a space, and the digits 0 to 9 sit at indexes 28 to 37.
     */
    public final String[] charset = {
        " ", "A", "B", "C", "D", "E", "F", "G",
        "H", "I", "J", "K",
        "L", "M", "N", "O",
        "P", "R",
        "Q", "R", "S", "T",
        "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3",
        "4", "5", "6", "7", "8", "9", ".", "-", "&", "_"
    };

    /**
     * Three heading strings followed by ten single-space placeholders, 13 entries in all.
     */
    public String[] highScoreTexts = {"HIGH SCORES", "Name", "Score", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
    public byte[] highScoreLetters = {1, 25, 5, 12, 1, 22, 7, 7, 5, 4, 10, 0, 3, 3, 3, 3, 10, 11, 9, 0, 0};
    /**
     * The defaults are in descending order, highest first.
     */
    public int[] highScores = {55000, 40100, 35510, 400, 130};
    public byte[] recordBuffer = new byte[30];
    public short scrollAnimFrame = 0;
    public short[] highScoreTextX = new short[13];
    public short[] highScoreTextY = new short[13];
    public int highlightRow;
    public int currentLetter;
    public int nameCursor;
    public int letterKeyDelay;
    public short cursorBlinkTimer = 0;
    public int boxFrame;
    public int probeSlot;
    public int overlapBase;
    public int probeBase;
    public int leftEdge;
    public int probeLeft;
    public int rightEdge;
    public int probeRight;
    public int topEdge;
    public int probeTop;
    public int bottomEdge;
    public int probeBottom;
    public int digitWidth;
    public int digitValue;
    public boolean soundEnabled = true;
    public boolean isSoundReady = false;
    public static byte startLives;
    public static byte hasBlueWeapon;
    public static byte hasPentaklBlaster;
    public static byte hasExtraBluePower;
    public static short blueShotType = 1;
    public static short pentaklAmmo;
    public static short energy;
    public static int totalScore;
    public static short effectCursor = 0;
    public static boolean levelFinished = false;
    public static boolean isNewHighScore = false;
    public static byte bonusLevel;
    public static boolean isGameOver = false;
    public static boolean advanceRequested = false;

    private static final int HIGH_SCORES_SCREEN = 3;
    private static final int TRANSITION_SCREEN = 10;
    private static final int INITIAL_ENERGY = 50;

    /**
     * Passing false to the GameCanvas constructor keeps key events flowing to keyPressed and
     * keyReleased, which the held-key and inputState logic depends on.
     */
    public GameScreen(AstralMobile midlet) {
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        graphics = getGraphics();
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);


        // Heights are read once here because the fonts are fixed after construction.
        // plainFontHeight takes its value from plainFont's height.
        boldFontHeight = boldFont.getHeight();
        defaultFontHeight = defaultFont.getHeight();
        plainFontHeight = plainFont.getHeight();
        smallFontHeight = smallFont.getHeight();
        headerFontHeight = headerFont.getHeight();

        // These values also serve as key codes in readInput and keyReleased, so they must be set
        // before any key event is handled.
        selectKey = 5;
        leftSoftKey = 6;
        rightSoftKey = 7;

        // Writes reach index 49, so projectileTableRows * projectileTableColumns must be at least 50
        // or construction throws ArrayIndexOutOfBoundsException.
        projectileTable[10] = 72;
        projectileTable[11] = 72;
        projectileTable[12] = 71;
        projectileTable[13] = 71;
        projectileTable[14] = 1;
        projectileTable[15] = 9;
        projectileTable[16] = 20;
        projectileTable[17] = 0;
        projectileTable[18] = 13;
        projectileTable[19] = 1;

        projectileTable[20] = 85;
        projectileTable[21] = 85;
        projectileTable[22] = 85;
        projectileTable[23] = 85;
        projectileTable[24] = 1;
        projectileTable[25] = 10;
        projectileTable[26] = 40;
        projectileTable[27] = 3;
        projectileTable[28] = 0;
        projectileTable[29] = 1;

        projectileTable[30] = 126;
        projectileTable[31] = 128;
        projectileTable[32] = 126;
        projectileTable[33] = 128;
        projectileTable[34] = 1;
        projectileTable[35] = 8;
        projectileTable[36] = 25;
        projectileTable[37] = 0;
        projectileTable[38] = 12;
        projectileTable[39] = 1;

        projectileTable[40] = 213;
        projectileTable[41] = 213;
        projectileTable[42] = 213;
        projectileTable[43] = 213;
        projectileTable[44] = 1;
        projectileTable[45] = 10;
        projectileTable[46] = 70;
        projectileTable[47] = 0;
        projectileTable[48] = 12;
        projectileTable[49] = 1;

        // Writes reach index 11, so blastTableRows * blastTableColumns must be at least 12.
        blastTable[4] = 65;
        blastTable[5] = 70;
        blastTable[6] = 1;
        blastTable[7] = 3;
        blastTable[8] = 80;
        blastTable[9] = 84;
        blastTable[10] = 1;
        blastTable[11] = 70;


        // Story, help and credits texts
        pageTexts[0] = "After passing the Khitu mountains and crossing the Yellow Sea, you will arrive at north to the less known continent. ";
        // Entry 0 is built up by appending one piece at a time, and each step replaces the entry
        // with the longer string.
        pageTexts[0] = new StringBuffer().append(pageTexts[0])                .append("You really can’t say much about this land. If you believe travelers and daredevils who manage to get there and return safely, ").toString();
        pageTexts[0] = new StringBuffer().append(pageTexts[0])                .append("you'll know that this land is occupied by the wildest tribes fighting each other. You will also hear the ").toString();
        pageTexts[0] = new StringBuffer().append(pageTexts[0])                .append("stories about cannibalism and sacrifices from men offered to their tin gods, about demons and creatures from caves, those stories are common. ").toString();
        pageTexts[0] = new StringBuffer().append(pageTexts[0])                .append("Among this wildness and primitive land you will also find the land that may be so called by the man civilized - the Zamor. ").toString();
        pageTexts[0] = new StringBuffer().append(pageTexts[0])                .append("It arose from the ruins of ancient Vandhili civilization. According to the legends the Vandhili kingdom was created a couple of thousands of years ago and slowly ").toString();
        pageTexts[0] = new StringBuffer().append(pageTexts[0])                .append("became the center of harmony and human ideas. It is not clear what caused its annihilation. But something has remained from that time…").toString();
        pageTexts[0] = new StringBuffer().append(pageTexts[0])                .append("The Ahoro’s statues. In Hebrew language it means - without the face. Thousand of them, identical, spread all over the world. ").toString();
        pageTexts[0] = new StringBuffer().append(pageTexts[0])                .append("Recently in Zamor something strange is happening. The story form Magoon is going over again… - very few people dear to travel in those regions. ").toString();
        pageTexts[0] = new StringBuffer().append(pageTexts[0])                .append("And even if he makes it back, he always backs with madness in his eyes and words continuously repeated on his lips - the word MOLASAR! ^").toString();

        pageTexts[1] = "Somewhere in the Magoon castle. The conversation between master Almar with a young warrior Andragon… ^";
        pageTexts[2] = "I've taught you to deter and annihilate Molasar. So prepare yourself forthwith for journey to the north continent. ^";
        pageTexts[3] = "I’m not sure my lord that I can undertake such a task, maybe… ^";
        pageTexts[4] = "I’ve make up my mind.^";
        pageTexts[5] = "You are my best apprentice. Use your skills that I have learned you, and the shield of your new armor will provide you with the better protection. ^";
        pageTexts[6] = "Good luck! ^";
        // The texts end in '^' and use '#' within them. These characters are kept exactly as
        // written, so edits should keep them.
        pageTexts[7] = "GAME’S TARGET #The Power Crystal was supposed to detain the Molasar, and four Goddess of Light had to protect the Power Crystal and delivered power to them. Molasar’s Confessors captured the Light Goddess and the crystals were randomly thrown out. Additionally, the Molasar’s Confessors and creatures protect the access to the Power Crystal. Defeat the guards, collect the Power Crystals and place them in the Slots of Destiny. After placing the sixth crystal run to the doors, which guides you to the next underground part of Molasar, and if you survive till the end, you will fight with Him… ^";
        pageTexts[8] = "CONTROLS ##4: move left #6: move right #2: leader climbing #8: Pentakl throwing (the longer pressed button the further Pentakl flys), walking into the secret doors #5: shooting, picking up the crystals, cart use, activating the switches #Star[*]: Skull Death #1, 3: very fast Pentakl throwing  #Right Soft key, 0: Pause in game and exit to menu ^";
        pageTexts[9] = "THE CRYSTALS OF POWER #Basic game target. They should be all placed in Slots of Destiny. The Crystals placed in one place and in the correct position stop Molasar from returning to earth. ##";
        pageTexts[9] = new StringBuffer().append(pageTexts[9]).append("THE SLOTS OF DESTINY #Here you should place all 6 Power Crystals. ##").toString();
        pageTexts[9] = new StringBuffer().append(pageTexts[9]).append("THE CART #It will safely transport the Power Crystal, without the risk of loosing it in case of meeting with the opponent. ##").toString();
        pageTexts[9] = new StringBuffer().append(pageTexts[9]).append("BLUE WEAPON #It's for shooting. Number of shoots is related to number of possessed mana (the magic energy). The magic energy is gained after placing the Power Crystal in the Slot of Destiny or after killing the opponent. Mana also adds some life energy to our character. ##").toString();
        pageTexts[9] = new StringBuffer().append(pageTexts[9]).append("PENTAKL BLASTER #It shots mini bomb with ignition delayed. It becomes active after specific time, or at the moment of touch. ^").toString();


        pageTexts[10] = "ENERGY #Adds some life energy (vitality). ##POINTS #Additional points. ##PENTAKLS #Additional bullets for Pentakl Blaster ##EXTRA BLUE POWER #Increases the range of the Blue Weapon ##EXTRA LIVE #One live more ##SKULL DEATH #Exterminates all of the opponents on the screen. You can generate Skull Death when you have got full mana - the indicator change to red but it's risky, it takes 40% your life energy ^";



        pageTexts[11] = "COLLECTABLES ^";
        pageTexts[12] = "BONUS ITEMS ^";
        pageTexts[13] = "A few days later in the Magoon castle... ^";
        pageTexts[14] = "Those strange forces that have appeared in here delayed my arrival. By destroying them you just have accelerated your end. ^";
        pageTexts[15] = "Your friend can't help you. Now its time for you… ^";
        pageTexts[16] = "Wait!!! ^";
        pageTexts[17] = "THE END ##thank you for playing Astral Mobile ^";

        // Entry 18 is never assigned and stays null.
        pageTexts[19] = "Level ^";
        pageTexts[20] = "You are entering on Tehed’s ground, who hold your antecedes captive.  ^";
        pageTexts[21] = "On this stage of journey you will meet the imprisoned warriors. Those poor wretches are cuffed to underground walls. You can set them free by activating the hidden switch. Grateful freed warrior will be helping you in fighting with the evil. ^";
        pageTexts[22] = "To obtain all of the Power Crystals you will have to use the secret doors ^";
        pageTexts[23] = "Despite the new opponents you will find in the underground also the fake Power Crystals. Picking up such fake crystal will result in explosion and damage to our charter. To make sure that the crystal isn’t fake, throw the Pentakl on it - the fake crystal will explode ^";
        pageTexts[24] = "You are leaving this part of underground. You have to go to exit. On the way eliminate the opponents ^";
        pageTexts[25] = "Set the Light Goddess free ^";
        pageTexts[26] = "To finish the task you have to use switches, which activate teleportation into inaccessible places ^";
        pageTexts[27] = "Keep your distance from the place of the imprisoned Light Goddess until you no placing all the Power Crystals in the Slot of Destiny. ^";
        pageTexts[28] = "It's the most deadly part of your quest. Be very carefull! ^";
        pageTexts[29] = "Programming: #Jan Kowal ##Graphics artists: #Piotr Lis ##Tests: #Adam Wrona ^";

        messages[0] = "GAME OVER";
        messages[1] = "Try to find extra live";
        messages[2] = "The way unlocked";
        messages[3] = " Crystals left to find";
        messages[4] = "1 Crystal left to find";
        messages[5] = "The warrior is free";
        messages[6] = "Extra live for points";
        messages[7] = "Go to exit!";
        messages[8] = "Find exit - hurry up!";
        // Entry 9 is never assigned, and entry 11 is set to null explicitly, so both hold null.
        messages[10] = "Skull Death is active[*]";
        messages[11] = null;
    }

    public final void showNotify() {
        if (gameThread == null) {
            gameThread = new Thread(this);
        }
        gameThread.start();
    }

    public final void hideNotify() {
        // gameThread is volatile and is cleared under the canvas lock, so a thread reading the
        // field sees null after the canvas is hidden.
        synchronized (this) {
            gameThread = null;

        }
    }

    /**
     * inputDirection and actionPressed are reset at the start of every read, so they describe the
     * current frame only.
     */
    private void readInput() {
        inputDirection = 0;
        actionPressed = false;
        keyStates = getKeyStates();
        // direction codes: 1 up, 2 right, 3 down, 4 left
        if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
            inputDirection = 1;
        } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            inputDirection = 3;
        } else {
            if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                inputDirection = 2;
            } else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                inputDirection = 4;
            }
        }

        // Action counts as held while heldKey still matches, and heldKey is cleared only when that
        // key is released. Pressing any other key overwrites heldKey, so it drops the held action
        // even if the first key is still down.
        if (((keyStates & GameCanvas.FIRE_PRESSED) != 0)
                || (heldKey == selectKey) || (heldKey == KEY_NUM5)) {
            actionHeld = true;
        } else {
            actionHeld = false;
        }
        // actionPressed is set only on the frame the action key goes down
        switch (actionLatch) {
            case 0: {
                if (actionHeld) {
                    actionPressed = true;
                    actionLatch = 1;
                }
            }
            break;
            case 1: {
                if (!actionHeld) {
                    actionLatch = 0;
                }
            }
            break;
        }
    }

    public final void keyPressed(int keyCode) {
        // Codes are stored as absolute values, so a negative code and its positive twin, such as
        // -6 and 6, are treated alike.
        heldKey = Math.abs(keyCode);
        getGameAction(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // The release checks compare against selectKey, leftSoftKey and rightSoftKey, which the
        // constructor sets to 5, 6 and 7. Changing those fields changes which released key codes
        // set inputState or clear heldKey.
        releasedKey = Math.abs(keyCode);
        if (releasedKey == leftSoftKey) {
            inputState = 2;
        }
        if (releasedKey == rightSoftKey) {
            inputState = 1;
        }
        if (releasedKey == KEY_NUM0) {
            inputState = 1;
        }
        if ((releasedKey == selectKey) || (releasedKey == KEY_NUM5)) {
            heldKey = 0;
        }



    }

    /**
     * inputState is cleared on every flush, so a release recorded in keyReleased is visible only
     * until the next frame is pushed to the screen.
     */
    private void flushFrame() {
        inputState = 0;
        // Copies the off-screen buffer drawn through graphics onto the display.
        flushGraphics();
        return;
    }

	public final void run() {
		if (!this.initialized) {
			// Screen size comes from the second entry of each table, giving 176 by 208 pixels.
			screenWidth = screenWidths[1];
			screenHeight = screenHeights[1];
			cellValue = headerFont.charWidth('M');
			entityBase = headerFontHeight;
			drawX = screenWidth >> 1;
			drawY = screenHeight >> 1;
			// Title is centred 4 header-font heights above the middle. The name column starts 5
			// 'M' widths left of centre and the score column 1 width right. Rows sit at -3 (column
			// headers) and -1 to +3 heights, leaving -2 empty.
			this.highScoreTextX[0] = (short)(drawX - this.headerFont.stringWidth(this.highScoreTexts[0]) / 2);
			this.highScoreTextY[0] = (short)(drawY - 4 * entityBase);
			this.highScoreTextX[1] = (short)(drawX - 5 * cellValue);
			this.highScoreTextY[1] = (short)(drawY - 3 * entityBase);
			this.highScoreTextX[2] = (short)(drawX + 1 * cellValue);
			this.highScoreTextY[2] = (short)(drawY - 3 * entityBase);
			this.highScoreTextX[3] = (short)(drawX - 5 * cellValue);
			this.highScoreTextY[3] = (short)(drawY - 1 * entityBase);
			this.highScoreTextX[4] = (short)(drawX + 1 * cellValue);
			this.highScoreTextY[4] = (short)(drawY - 1 * entityBase);
			this.highScoreTextX[5] = (short)(drawX - 5 * cellValue);
			this.highScoreTextY[5] = (short)(drawY + 0 * entityBase);
			this.highScoreTextX[6] = (short)(drawX + 1 * cellValue);
			this.highScoreTextY[6] = (short)(drawY + 0 * entityBase);
			this.highScoreTextX[7] = (short)(drawX - 5 * cellValue);
			this.highScoreTextY[7] = (short)(drawY + 1 * entityBase);
			this.highScoreTextX[8] = (short)(drawX + 1 * cellValue);
			this.highScoreTextY[8] = (short)(drawY + 1 * entityBase);
			this.highScoreTextX[9] = (short)(drawX - 5 * cellValue);
			this.highScoreTextY[9] = (short)(drawY + 2 * entityBase);
			this.highScoreTextX[10] = (short)(drawX + 1 * cellValue);
			this.highScoreTextY[10] = (short)(drawY + 2 * entityBase);
			this.highScoreTextX[11] = (short)(drawX - 5 * cellValue);
			this.highScoreTextY[11] = (short)(drawY + 3 * entityBase);
			this.highScoreTextX[12] = (short)(drawX + 1 * cellValue);
			this.highScoreTextY[12] = (short)(drawY + 3 * entityBase);
			// number of 20-pixel tiles that fit on screen
			viewColumns = screenWidth / 20;
			// Visible tile rows: 208 / 20 = 10, reduced by one because it is above 6, so 9 rows
			// and a 180-pixel map height. A height of 176 is forced to 8 rows, and no size gets
			// more than 9.
			viewRows = screenHeight / 20;
			if (viewRows > 6) {
				--viewRows;
			}
			if (screenHeight == 176) {
				viewRows = 8;
			}
			if (viewRows > 9) {
				viewRows = 9;
			}
			if (viewRows == 6) {
				// With exactly six rows the map takes the screen height minus 16 pixels instead of
				// a whole number of tiles.
				this.viewHeight = this.hudStripY = screenHeight - 16;
			} else {
				this.viewHeight = this.hudStripY = viewRows * 20;
			}
			if (viewColumns > 12) {
				viewColumns = 12;
			}
			this.viewWidth = viewColumns * 20;
			this.hudStripWidth = screenWidth;
			// Shift binds looser than minus, so this is (176 - 160) >> 1 = 8 pixels, which centres
			// the tile view horizontally.
			this.mapOffsetX = screenWidth - this.viewWidth >> 1;
			this.hudStripX = 0;
			this.mapOffsetY = 0;
			this.hudStripHeight = 16;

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
					spriteMirrorFlags[columnIndex] = dataInputStream.readByte();
					spriteAnchorX[columnIndex] = dataInputStream.readByte();
					spriteAnchorY[columnIndex] = dataInputStream.readByte();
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
			this.hudStripImage = Image.createImage(this.hudStripWidth, this.hudStripHeight);
			this.hudStripGraphics = this.hudStripImage.getGraphics();
			this.hudStripGraphics.drawImage(this.hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// The loaded picture is dropped once it has been copied into the strip, so its memory
			// can be reclaimed. The field is then reused for the smaller image.
			this.hudImage = null;
			this.collectGarbage();
			this.hudImage = Image.createImage(25, 16);
			this.hudImageGraphics = this.hudImage.getGraphics();
			this.hudImageGraphics.setClip(0, 0, 25, 16);
			// Copies the 25 by 16 region at x 106 of the strip into its own image, before sprite
			// 160 is drawn onto the strip.
			this.hudImageGraphics.drawImage(this.hudStripImage, -106, 0, Graphics.TOP | Graphics.LEFT);
			drawX = hudX[6];
			drawY = hudY[6];
			this.spriteId = 160;
			// Clip to the destination rectangle, then draw the whole atlas shifted by the cell's
			// atlas offset so only that cell shows. Every sprite draw
			// below uses this pattern.
			this.hudStripGraphics.setClip(drawX, drawY, spriteWidths[this.spriteId], spriteHeights[this.spriteId]);
			drawX-=spriteOffsetX[this.spriteId];
			drawY-=spriteOffsetY[this.spriteId];
			this.hudStripGraphics.drawImage(this.spriteImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);

			levelNumber = 1;
			highestLevel = 1;

			try {
				this.recordStore = RecordStore.openRecordStore("astralmobile", true);
			}
			catch (RecordStoreException e) {}
			try {
				if (this.recordStore.getNumRecords() == 0) {
					this.recordBuffer[0] = levelNumber;
					// First start: store the level byte, the highScoreLetters bytes and the five high
					// scores as three records, in this order.
					this.recordLevelId = this.recordStore.addRecord(this.recordBuffer, 0, 1);
					this.recordNamesId = this.recordStore.addRecord(this.highScoreLetters, 0, this.highScoreLetters.length);
					this.byteIndex = 0;
					this.loopIndex = 0;
					while (this.loopIndex < 5) {
						this.scoreValue = this.highScores[this.loopIndex];
						// Each score is packed big-endian into four bytes. For example, 55000 =
						// 0x0000D6D8 becomes 0, 0, 0xD6, 0xD8.
						this.recordBuffer[this.byteIndex + 0] = (byte)(this.scoreValue >> 24 & 255);
						this.recordBuffer[this.byteIndex + 1] = (byte)(this.scoreValue >> 16 & 255);
						this.recordBuffer[this.byteIndex + 2] = (byte)(this.scoreValue >> 8 & 255);
						this.recordBuffer[this.byteIndex + 3] = (byte)(this.scoreValue >> 0 & 255);
						this.byteIndex+=4;
						++this.loopIndex;
					}
					this.recordScoresId = this.recordStore.addRecord(this.recordBuffer, 0, 4 * 5);
					this.recordStore.closeRecordStore();
				} else {
					try {
						// On later starts the IDs are the field defaults 1, 2 and 3. These are the
						// IDs a new record store gives the first three records added, in the order
						// the first-start branch adds them.
						this.recordBuffer = this.recordStore.getRecord(this.recordLevelId);
						highestLevel = this.recordBuffer[0];
						this.highScoreLetters = this.recordStore.getRecord(this.recordNamesId);
						this.recordBuffer = this.recordStore.getRecord(this.recordScoresId);
						this.byteIndex = 0;
						this.loopIndex = 0;
						while (this.loopIndex < 5) {
							// Masking with 255 undoes Java's signed bytes. Without it, 0xD6 would
							// sign-extend and set the upper bits of the score.
							this.scoreValue = (this.recordBuffer[this.byteIndex + 0] & 255) << 24 | (this.recordBuffer[this.byteIndex + 1] & 255) << 16 | (this.recordBuffer[this.byteIndex + 2] & 255) << 8 | this.recordBuffer[this.byteIndex + 3] & 255;
							this.highScores[this.loopIndex] = this.scoreValue;
							this.byteIndex+=4;
							++this.loopIndex;
						}
						this.recordStore.closeRecordStore();
					}
					catch (RecordStoreException e) {
						try { this.recordStore.closeRecordStore(); } catch (RecordStoreException closeFailed) {}
					}
				}
			}
			catch (Exception e) {}

			screenStep = 0;
			screenState = 0;
			this.initialized = true;
		}
		try {
			// The loop runs until gameThread is replaced or cleared; changing that field is how it
			// stops.
			while (this.gameThread == Thread.currentThread()) {
				if (!this.isShown()) continue;
				this.frameStart = System.currentTimeMillis();
				this.readInput();
				if (screenState == 6) {
					// randomDirection ranges 1 to 4, randomValue 0 to 91, and randomBit is the lowest bit of
					// randomValue.
					randomDirection = Math.abs(this.random.nextInt()) % 4 + 1;
					randomValue = Math.abs(this.random.nextInt()) % 92;
					randomBit = randomValue & 1;
					this.updateGameState();
					if (gamePhase == 3) {
						// 65533 is 0xFFFD, so this clears bit 1 of field 29 on the player and on
						// entity slots 21-23 and 32-47 before the camera update. Entity slots are
						// 32 shorts, so slot n starts at n << 5.
						this.entities[this.playerBase + 29] = (short)(this.entities[this.playerBase + 29] & 65533);
						loopIndex = 21;
						while (loopIndex <= 23) {
							this.entities[(loopIndex << 5) + 29] = (short)(this.entities[(loopIndex << 5) + 29] & 65533);
							++loopIndex;
						}
						loopIndex = 32;
						while (loopIndex <= 47) {
							this.entities[(loopIndex << 5) + 29] = (short)(this.entities[(loopIndex << 5) + 29] & 65533);
							++loopIndex;
						}
						this.updateCamera(1, this.config[57] + 1, facing, this.entities[this.playerBase + 0],this.entities[this.playerBase + 1],false);
						this.drawWorld();
					}
				} else if (screenState == 0) {
					this.updateSoundPrompt();
				} else if (screenState == 1) {
					this.updateCreditsScreen();
				} else if (screenState == 2) {
					this.runTitleScreen();
				} else if (screenState == 9) {
					this.updateEnding();
				} else if (screenState == HIGH_SCORES_SCREEN) {
					this.updateHighScores(isNewHighScore);
				} else if (screenState == TRANSITION_SCREEN) {
					this.drawScrollLines();
				}
				// Alternates between 0 and 1 each frame.
				this.frameParity = 1 - this.frameParity;
				this.flushFrame();
				this.frameTime = System.currentTimeMillis() - this.frameStart;
				// Paces frames to 62 ms. A 20 ms frame waits 42 ms, while a frame at or over 62 ms
				// only yields. Waiting on this lets a notify on it end the pause early.
				if (this.frameTime < 62) {
					synchronized (this) {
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
			this.tilePixelX = this.tileX * 20;
			this.rowStartPixelX = this.tilePixelX -= cameraX;
			this.tileY = cameraY / 20;
			this.tilePixelY = this.tileY * 20;
			this.tilePixelY-= cameraY;
			drawY = 0;
			// One extra row and column cover the part tiles at both edges when the camera is not
			// tile-aligned. Tiles beyond the 64 by 12 map are skipped.
			while (drawY < viewRows + 1) {
				drawX = 0;
				while (drawX < viewColumns + 1) {
					if (tileX + drawX < 64 && tileY + drawY < 12) {
						this.atlasCell = this.tileTypes[this.tileX + drawX][this.tileY + drawY] - 1;
						this.bufferGraphics[bufferIndex].setClip(this.tilePixelX, this.tilePixelY, 20, 20);
						// The atlas is 16 tiles wide and stored values are one-based. So value 18
						// is cell 17, at column 1, row 1, atlas pixel (20, 20).
						this.bufferGraphics[bufferIndex].drawImage(this.tileImage, this.tilePixelX - this.atlasCell % 16 * 20, this.tilePixelY - this.atlasCell / 16 * 20, Graphics.TOP | Graphics.LEFT);
					}
					this.tilePixelX+=20;
					++drawX;
				}
				this.tilePixelX = this.rowStartPixelX;
				this.tilePixelY+=20;
				++drawY;
			}
			needsRedraw = false;
		} else {
			// shift the buffer by the camera movement and draw only the newly exposed tiles
			scrollDeltaX = 0;
			scrollDeltaY = 0;
			if (lastViewX != cameraX) {
				// Deltas are old minus new: moving the camera 3 pixels right gives -3, so the old
				// content shifts left.
				scrollDeltaX = lastViewX - cameraX;
			}
			if (lastViewY != cameraY) {
				scrollDeltaY = lastViewY - cameraY;
			}
			if (scrollDeltaX != 0 || scrollDeltaY != 0) {
				// Copy the previous buffer, shifted, into the other buffer, so the source and
				// target of the copy are always different images.
				loadedImage = this.bufferImages[bufferIndex];
				bufferIndex = 1 - bufferIndex;
				this.bufferGraphics[bufferIndex].setClip(0, 0, screenWidth, screenHeight);
				this.bufferGraphics[bufferIndex].drawImage(loadedImage, scrollDeltaX, scrollDeltaY, Graphics.TOP | Graphics.LEFT);
				int edgeOffset = 0;
				if (scrollDeltaX != 0) {
					if (scrollDeltaX < 0) {
						// When the camera moves right, the exposed strip is at the right edge.
						// With 8 tiles and a 3-pixel move it starts at x 157.
						edgeOffset = viewColumns * 20 + scrollDeltaX;
					} else if (scrollDeltaX > 0) {
						edgeOffset = scrollDeltaX;
					}
					this.tileX = (cameraX + edgeOffset) / 20;
					this.tilePixelX = this.tileX * 20;
					this.tilePixelX-= cameraX;
					this.tileY = cameraY / 20;
					this.tilePixelY = this.tileY * 20;
					this.tilePixelY-= cameraY;
					this.dx = 0;
					this.dataIndex = this.tilePixelY;
					if (scrollDeltaX < 0) {
						// A second column is drawn when the exposed strip crosses a tile boundary
						// inside the view.
						if (this.tilePixelX + 20 < this.mapOffsetX + viewColumns * 20) {
							this.dx = 1;
						}
					} else if (this.tilePixelX > 0 && tileX > 0) {
						this.tilePixelX-=20;
						--this.tileX;
						this.dx = 1;
					}
					drawX = 0;
					while (drawX <= this.dx) {
						this.tilePixelY = this.dataIndex;
						drawY = 0;
						while (drawY < viewRows + 1) {
							if (tileY + drawY < 12 && tileX + drawX < 64) {
								this.atlasCell = this.tileTypes[tileX][tileY + drawY] - 1;
								this.bufferGraphics[bufferIndex].setClip(this.tilePixelX, this.tilePixelY, 20, 20);
								this.bufferGraphics[bufferIndex].drawImage(this.tileImage, this.tilePixelX - this.atlasCell % 16 * 20, this.tilePixelY - this.atlasCell / 16 * 20, Graphics.TOP | Graphics.LEFT);
							}
							this.tilePixelY+=20;
							++drawY;
						}
						this.tilePixelX+=20;
						++this.tileX;
						++drawX;
					}
				}
				if (scrollDeltaY != 0) {
					if (scrollDeltaY < 0) {
						edgeOffset = viewRows * 20 + scrollDeltaY;
					} else if (scrollDeltaY > 0) {
						edgeOffset = scrollDeltaY;
					}
					this.tileX = cameraX / 20;
					this.tilePixelX = this.tileX * 20;
					this.tilePixelX-= cameraX;
					this.tileY = (cameraY + edgeOffset) / 20;
					this.tilePixelY = this.tileY * 20;
					this.tilePixelY-= cameraY;
					this.dy = 0;
					this.dataIndex = this.tilePixelX;
					if (scrollDeltaY < 0) {
						if (this.tilePixelY + 20 < this.mapOffsetY + viewRows * 20) {
							this.dy = 1;
						}
					} else if (this.tilePixelY > 0 && tileY > 0) {
						this.tilePixelY-=20;
						--this.tileY;
						this.dy = 1;
					}
					drawY = 0;
					while (drawY <= this.dy) {
						this.tilePixelX = this.dataIndex;
						drawX = 0;
						while (drawX < viewColumns + 1) {
							if (tileX + drawX < 64 && tileY + drawY < 12) {
								this.atlasCell = this.tileTypes[this.tileX + drawX][this.tileY] - 1;
								this.bufferGraphics[bufferIndex].setClip(this.tilePixelX, this.tilePixelY, 20, 20);
								this.bufferGraphics[bufferIndex].drawImage(this.tileImage, this.tilePixelX - this.atlasCell % 16 * 20, this.tilePixelY - this.atlasCell / 16 * 20, Graphics.TOP | Graphics.LEFT);
							}
							this.tilePixelX+=20;
							++drawX;
						}
						this.tilePixelY+=20;
						++this.tileY;
						++drawY;
					}
				}
			}
		}
		// Remember this camera position so the next frame shifts only by the new movement.
		lastViewX = cameraX;
		lastViewY = cameraY;
		this.graphics.setClip(this.mapOffsetX, this.mapOffsetY, this.viewWidth, this.viewHeight);
		this.graphics.drawImage(this.bufferImages[bufferIndex], this.mapOffsetX, this.mapOffsetY, Graphics.TOP | Graphics.LEFT);
		loopIndex = 0;
		while (loopIndex < effectTimer.length) {
			if (effectTimer[loopIndex] > 0) {
				this.spriteId = effectSpriteId[loopIndex];
				drawX = effectX[loopIndex] + this.mapOffsetX;
				drawY = effectY[loopIndex];
				drawX-= cameraX;
				drawY-= cameraY;
				drawX-= spriteAnchorX[this.spriteId];
				drawY-= spriteAnchorY[this.spriteId];
				drawWidth = spriteWidths[this.spriteId];
				spriteHeight = spriteHeights[this.spriteId];
				if (drawX + drawWidth >= this.mapOffsetX && drawX < this.mapOffsetX + this.viewWidth && drawY + spriteHeight >= this.mapOffsetY && drawY < this.mapOffsetY + this.viewHeight) {
					// Trims sprites at the map's bottom edge so they do not draw below the map.
					if (drawY + spriteHeight > this.viewHeight - 1) {
						spriteHeight-= drawY + spriteHeight - (this.viewHeight - 1);
					}
					this.graphics.setClip(drawX, drawY, drawWidth, spriteHeight);
					drawX-= spriteOffsetX[this.spriteId];
					drawY-= spriteOffsetY[this.spriteId];
					this.graphics.drawImage(this.spriteImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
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
				drawX = this.entities[objectBaseIndex + 0] + this.mapOffsetX;
				drawY = this.entities[objectBaseIndex + 1];
				drawWidth = spriteWidths[this.spriteId];
				spriteHeight = spriteHeights[this.spriteId];
				this.direction = entities[objectBaseIndex + 4];
				drawX-= cameraX;
				drawY-= cameraY;
				// Direction 2 on a sprite with spriteMirrorFlags set is drawn mirrored, so its anchor is
				// measured from the right edge.
				if (this.direction == 2 && spriteMirrorFlags[this.spriteId] != 0) {
					drawX-= drawWidth - spriteAnchorX[this.spriteId];
				} else {
					drawX-= spriteAnchorX[this.spriteId];
				}
				drawY-= spriteAnchorY[this.spriteId];
				if (drawX + drawWidth >= this.mapOffsetX && drawX < this.mapOffsetX + this.viewWidth && drawY + spriteHeight >= this.mapOffsetY && drawY < this.mapOffsetY + this.viewHeight) {
					if (drawY + spriteHeight > this.viewHeight - 1) {
						spriteHeight-= drawY + spriteHeight - (this.viewHeight - 1);
					}
					if (this.direction == 2 && spriteMirrorFlags[this.spriteId] != 0) {
						// mirrored sprite, drawn one pixel column at a time
						this.tileY = drawY;
						this.tileY-= spriteOffsetY[this.spriteId];
						cellValue = 0;
						this.currentCell = spriteOffsetX[this.spriteId];
						this.columnIndex = drawX;
						while (this.columnIndex < drawX + drawWidth) {
							this.tileX = this.columnIndex - this.currentCell;
							this.graphics.setClip(this.columnIndex, drawY, 1, spriteHeight);
							// Screen column k shows sprite column width - 1 - k, which mirrors the
							// sprite one pixel column per draw call.
							this.graphics.drawImage(this.spriteImage, this.tileX - (drawWidth - 1) + cellValue, this.tileY, Graphics.TOP | Graphics.LEFT);
							++cellValue;
							++this.columnIndex;
						}
					} else {
						this.graphics.setClip(drawX, drawY, drawWidth, spriteHeight);
						drawX-= spriteOffsetX[this.spriteId];
						drawY-= spriteOffsetY[this.spriteId];
						this.graphics.drawImage(this.spriteImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			objectBaseIndex+=32;
			++loopIndex;
		}
		// Entry 468 is field 20 of slot 14. When it is set, the value at 470 is drawn with sprite
		// 144 near the bottom-right of the view.
		if (this.entities[468] != 0) {
			this.spriteId = countdownDigitSprite;
			drawX = this.mapOffsetX + this.viewWidth - 2 * (spriteWidths[this.spriteId] + 2);
			drawY = this.mapOffsetY + this.viewHeight - (spriteHeights[this.spriteId] - 4);
			drawY-= spriteHeights[this.spriteId];
			loopIndex = this.entities[470];
			this.drawNumber(drawX, drawY, this.spriteId, 2, loopIndex, this.graphics, false, 2);
		}
		if (this.entities[this.messageShown] != 0) {
			drawX = this.mapOffsetX + (this.viewWidth >> 1);
			drawY = this.mapOffsetY + (this.viewHeight >> 1);
			this.graphics.setClip(0, 0, screenWidth, screenHeight);
			drawWidth = this.smallFont.stringWidth(this.currentMessage);
			this.graphics.setClip(0, 0, screenWidth, screenHeight);
			this.graphics.setColor(2363392);
			// The box pads the text by 5 pixels on each side, and the text is centred on drawX.
			this.targetX = drawX - (drawWidth >> 1) - 5;
			drawWidth+=10;
			this.targetY = drawY - 5;
			spriteHeight = this.smallFontHeight + 10;
			this.graphics.fillRect(this.targetX, this.targetY, drawWidth, spriteHeight);
			this.graphics.setColor(13085812);
			this.graphics.drawRect(this.targetX, this.targetY, drawWidth, spriteHeight);
			this.graphics.setColor(13085812);
			this.graphics.setFont(this.smallFont);
			this.graphics.drawString(this.currentMessage, drawX, drawY, Graphics.TOP | Graphics.HCENTER);
			// messageTimer counts down frames, and the message is hidden once it reaches zero.
			if (--this.entities[this.messageTimer] <= 0) {
				this.entities[this.messageShown] = 0;
			}
		}
		if (this.entities[this.alertMessageTimer] > 0) {
			this.entities[this.alertMessageTimer] = (short)(this.entities[this.alertMessageTimer] - 1);
			drawX = this.mapOffsetX + (this.viewWidth >> 1);
			drawY = this.mapOffsetY + (this.viewHeight >> 1);
			// Shown while alertMessageTimer counts down. alertMessageOffset must be 0 or 1, since
			// messages has 12 entries.
			drawWidth = this.smallFont.stringWidth(this.messages[10 + this.entities[this.alertMessageOffset]]);
			this.graphics.setClip(0, 0, screenWidth, screenHeight);
			this.graphics.setColor(2363392);
			this.targetX = drawX - (drawWidth >> 1) - 5;
			drawWidth+=10;
			this.targetY = drawY - 5;
			spriteHeight = this.smallFontHeight + 10;
			this.graphics.fillRect(this.targetX, this.targetY, drawWidth, spriteHeight);
			this.graphics.setColor(13085812);
			this.graphics.drawRect(this.targetX, this.targetY, drawWidth, spriteHeight);
			this.graphics.setColor(250, 0, 0);
			this.graphics.setFont(this.smallFont);
			this.graphics.drawString(this.messages[10 + this.entities[this.alertMessageOffset]], drawX, drawY, Graphics.TOP | Graphics.HCENTER);
		}
		this.graphics.setClip(0, 0, screenWidth, screenHeight);
		this.graphics.setColor(0);
		// Black bars left and right of the view hide the sprite parts that each sprite's own clip
		// let into the margins, so these bars must be drawn after the sprites.
		this.graphics.fillRect(0, 0, this.mapOffsetX, this.viewHeight);
		this.graphics.fillRect(this.mapOffsetX + this.viewWidth, 0, screenWidth, this.viewHeight);
		// A red flash lasting one frame; resetting the slot means it shows only once.
		if (this.entities[this.flashSlot] == 1) {
			this.entities[this.flashSlot] = 0;
			this.graphics.setColor(16711680);
			this.graphics.fillRect(this.mapOffsetX, this.mapOffsetY, this.viewWidth, this.viewHeight);
		}
		if (this.entities[this.pauseMenuOpen] == 1) {
			this.drawMenu(2, 4, false);
		}
	}

	private void clearState() {
		loopIndex = 0;
		// Zeroes every entity slot, sets every hudShownValues entry to -2 and frees all 21 effect
		// slots. hudShownValues and the effect tables are static, so they are shared by all instances.
		while (loopIndex <= this.entities.length - 1) {
			this.entities[loopIndex] = 0;
			++loopIndex;
		}
		loopIndex = 0;
		while (loopIndex <= hudShownValues.length - 1) {
			hudShownValues[loopIndex] = -2;
			++loopIndex;
		}
		loopIndex = 0;
		while (loopIndex <= effectTimer.length - 1) {
			effectTimer[loopIndex] = 0;
			++loopIndex;
		}
		effectCursor = 0;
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

    /* Update game state and animate everything */
    private void updateGameState() {
        // The phase value steps 0 to 3 and each phase is a separate if, so a phase that sets the
        // next one lets that next phase run in the same call. Phase 0 resets the run-wide values,
        // phase 2 builds the level and phase 3 runs it.
        if (gamePhase == 0) {
            loadedImage = null;
            collectGarbage();
            startLives = 3;
            hasBlueWeapon = 0;
            hasPentaklBlaster = 0;
            hasExtraBluePower = 0;
            blueShotType = 1;
            pentaklAmmo = 0;
            energy = INITIAL_ENERGY;
            totalScore = 0;
            bonusLevel = 0;
            needsRedraw = true;
            gamePhase = 1;
        }
        if (gamePhase == 1) {
            updateLevelIntro();
        }
        if (gamePhase == 2) {
            clearState();
            levelFinished = false;
            isGameOver = false;
            // levelTypeTable has 12 entries, so levelNumber must stay within 0 to 11. Type 0 loads
            // no level here and sets none of the tile values.
            tileSet = levelTypeTable[levelNumber];
            clearScreen();
            if (tileSet == 1) {
                minSolidTile = 57;
                maxSolidTile = 96;
                tileAfterHit[88] = 87;
                tileAfterHit[89] = 87;
                tileAfterHit[90] = 87;
                revealedTileA = 29;
                revealedTileB = 29;
                unlockedTile = 29;
                exitDoorFirstTile = 51;
                doorRestoreTile = 58;
                emptyTile = 59;
                loadMap();
            } else if (tileSet == 2) {
                minSolidTile = 105;
                maxSolidTile = 143;
                revealedTileA = 7;
                revealedTileB = 32;
                unlockedTile = 29;
                exitDoorFirstTile = 0;
                doorRestoreTile = 135;
                emptyTile = 136;
                goldTile = 113;
                loadMap();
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
            // Both strips are viewWidth by viewRows * 20. A failure is swallowed, and any entry
            // not created keeps its earlier value.
            try {
                bufferImages[0] = Image.createImage(viewWidth, viewRows * 20);
                bufferGraphics[0] = bufferImages[0].getGraphics();
                bufferImages[1] = Image.createImage(viewWidth, viewRows * 20);
                bufferGraphics[1] = bufferImages[1].getGraphics();
            } catch (Exception ex) { }
            gamePhase = 3;
        }

        if (gamePhase == 3) {
            // While this slot is 1 the world update is skipped. Fire or input 1 then clears the
            // slot when selection 0 is chosen, or asks to leave when selection 1 is chosen.
            if (entities[pauseMenuOpen] == 1) {
                if (actionPressed || inputState == 1) {
                    if (menuSelection == 0) {
                        entities[pauseMenuOpen] = 0;
                    } else if (menuSelection == 1) {
                        advanceRequested = true;
                    }

                }

            } else {
                // Entering this state always resets the selection to the first entry.
                if (inputState == 1 && !isGameOver) {
                    entities[pauseMenuOpen] = 1;
                    menuSelection = 0;
                }

                // Full mana: '*' sets off Skull Death
                if (entities[skullDeathReady] == 1) {
                    if (releasedKey == KEY_STAR) {
                        releasedKey = 0;
                        hitNearbyEnemies();
                        entities[skullDeathReady] = 0;
                        energy = 0;
                        entities[playerBase + 5] -= 40;
                    }

                }
                // The level ends only when releasedKey equals KEY_NUM9 exactly.
                if (releasedKey == KEY_NUM9) {
                    levelFinished = true;
                }

                updateMovingPlatforms();
                updatePlayer();
                updateUnits();
                updateWarrior();
                updateCaptive();
                updateGoal();
                updateCrystals();
                updateFakeCrystals();
                updateCarts();
                updateManaOrbs((short) 0, (short) 0, (short) 0);
                updateBlasts();
                updateBombs();
                updateProjectiles();
                ageEffects();
                animateDecorations();
                updatePickups(false, (short) 0, (short) 0);
                updateWeaponStations();
                // The HUD is drawn after every update so it shows this frame's values.
                drawHud(false);
                // The tile is restored to the doorRestoreTile type once the timer reaches 0, so it holds
                // for the timer's value plus one more frame.
                if (entities[hitDoorPending] != 0) {
                    if (entities[hitDoorTimer] == 0) {
                        entities[hitDoorPending] = 0;
                        tileX = entities[hitDoorX];
                        tileY = entities[hitDoorY];
                        tileTypes[tileX][tileY] = doorRestoreTile;
                        needsRedraw = true;
                    } else {
                        entities[hitDoorTimer]--;
                    }
                }

                // Once both slots start at 0, the timer counts to 8 and resets, so a step comes
                // every ninth call. The frame slot then runs 0 to 20 and ends on the 21st step,
                // which is 189 calls in all, leaving hudIconBlink at -1.
                if (entities[extraLifeBlinkActive] == 1) {
                    if (entities[extraLifeBlinkTimer] == 8) {
                        entities[extraLifeBlinkTimer] = 0;
                        hudIconBlink = (short) frameParity;
                        if (entities[extraLifeBlinkStep] == 20) {
                            entities[extraLifeBlinkStep] = 0;
                            entities[extraLifeBlinkActive] = 0;
                            hudIconBlink = -1;
                        } else {
                            entities[extraLifeBlinkStep]++;
                        }
                    } else {
                        entities[extraLifeBlinkTimer]++;
                    }
                }
                if (levelFinished) {
                    // The count in player slot +8 carries over into the next level.
                    startLives = (byte) entities[playerBase + 8];

                    if (levelNumber == maxLevel) {
                        advanceRequested = true;
                    } else {
                        levelNumber++;
                        saveRecords(levelNumber > highestLevel ? levelNumber : highestLevel);
                        gamePhase = 1;
                        loadedImage = bufferImages[0];
                        loadedImage = null;
                        collectGarbage();
                        loadedImage = bufferImages[1];
                        loadedImage = null;
                        collectGarbage();
                        // The game's screen state is kept in nextScreenState, which the transition screen
                        // switches back to.
                        nextScreenState = screenState;
                        screenState = TRANSITION_SCREEN;
                    }
                }
            }
            // This is re-applied every frame while isGameOver holds, whether or not the world
            // update runs.
            if (isGameOver) {
                entities[messageShown] = 1;
                currentMessage = messages[0];
                entities[messageTimer] = 35;
                if (actionPressed) {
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
                loadedImage = bufferImages[0];
                loadedImage = null;
                collectGarbage();
                loadedImage = bufferImages[1];
                loadedImage = null;
                tileImage = null;
                collectGarbage();
                sequenceStep = 0;
                gamePhase = 0;
                // levelFinished is still true on this path after the last level, because it is cleared
                // only in phase 2.
                if (levelFinished && levelNumber == maxLevel) {
                    screenState = 9;
                } else {
                    screenState = 2;
                }

                // highScores[4] is the lowest of the five, since the table is in descending order.
                // Beating it overrides the screen state chosen above.
                if (isGameOver && totalScore > highScores[4]) {
                    screenStep = 0;
                    isNewHighScore = true;
                    screenState = HIGH_SCORES_SCREEN;
                }
                isGameOver = false;
                nextScreenState = screenState;
                screenState = TRANSITION_SCREEN;
            }
        }
    }

    /**
     * Draws score, energy, ammo, etc. to the HUD area
     */
    private void drawHud(boolean full) {
        if (full) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(hudStripImage, hudStripX, hudStripY, Graphics.TOP | Graphics.LEFT);
        }
        // Only one HUD cell is redrawn per call, the first changed one in this order: energy,
        // pentaklAmmo, slot +5, slot +8, hasBlueWeapon, hasPentaklBlaster, weapon, score.
        // hudShownValues holds the last drawn value of each cell, so a value still equal to its
        // cached 0 is never drawn.
        cell = -1;
        // Resetting the clip here also undoes any sprite clip left from the previous call.
        hudStripGraphics.setClip(0, 0, hudStripWidth, hudStripHeight);
        if (hudShownValues[3] != energy) {
            hudShownValues[3] = energy;
            cell = 3;
            drawX = hudX[3];
            drawY = hudY[3];
            // Gauge background
            hudStripGraphics.setColor(0x241A1D);
            hudStripGraphics.fillRect(drawX, drawY, 11, 6);
            if (energy > 0) {
                // The clamp happens after the cache is written, so a value above 200 is drawn
                // again on the next call.
                if (energy > 200) {
                    energy = 200;
                }
                loopIndex = 50;
                // With a quarter of 50, energy 120 gives 3 segments and energy 180 gives 4.
                if (energy > 3 * loopIndex) {
                    drawWidth = 4;
                } else if (energy > 2 * loopIndex) {
                    drawWidth = 3;
                } else if (energy > loopIndex) {
                    drawWidth = 2;
                } else {
                    drawWidth = 1;
                }
                // Above 175 the bar turns red and Skull Death is ready
                if (energy > (3 * loopIndex + loopIndex / 2)) {
                    if (entities[skullDeathReady] == 0) {
                        entities[skullDeathReady] = 1;
                        entities[alertMessageOffset] = 0;
                        entities[alertMessageTimer] = 35;
                    }
                    hudStripGraphics.setColor(240, 0, 0);
                } else {
                    entities[skullDeathReady] = 0;
                    hudStripGraphics.setColor(12, 66, 212);
                }
                loopIndex = 1;
                // Each segment is 2 px wide on a 3 px step, so four segments span 11 px, exactly
                // the cleared 11 x 6 box.
                while (loopIndex <= drawWidth) {
                    hudStripGraphics.fillRect(drawX, drawY, 2, 6);
                    drawX += 3;
                    loopIndex++;
                }
            }
        } else if (hudShownValues[7] != pentaklAmmo) {
            // Capped to fit the two-digit field.
            if (pentaklAmmo > 44) {
                pentaklAmmo = 44;
            }
            hudShownValues[7] = pentaklAmmo;
            cell = 7;
            drawX = hudX[7];
            drawY = hudY[7];
            drawNumber(drawX, drawY, 90, 2, pentaklAmmo, hudStripGraphics, true, 2);
        } else if (hudShownValues[2] != entities[playerBase + 5]) {
            hudShownValues[2] = entities[playerBase + 5];
            cell = 2;
            drawX = hudX[2];
            drawY = hudY[2];
            hudStripGraphics.setColor(0x241A1D);
            hudStripGraphics.fillRect(drawX, drawY, 11, 6);
            if (entities[playerBase + 5] > 0) {
                // dataIndex keeps the value from before the clamp, so the segments and colour are
                // worked out from it.
                dataIndex = entities[playerBase + 5];
                typeBase = entities[playerBase + 3] << 5;
                moveSpeed = config[typeBase + 26];
                if (dataIndex > moveSpeed) {
                    entities[playerBase + 5] = moveSpeed;
                }

                // The bar is measured in quarters of the type's maximum, config[type * 32 + 26].
                // With a maximum of 100, a value of 60 gives 3 segments. With a maximum below 4
                // the quarter is 0, so any positive value shows 4.
                loopIndex = moveSpeed / 4;
                if (dataIndex > 3 * loopIndex) {
                    drawWidth = 4;
                } else if (dataIndex > 2 * loopIndex) {
                    drawWidth = 3;
                } else if (dataIndex > loopIndex) {
                    drawWidth = 2;
                } else {
                    drawWidth = 1;
                }

                if (dataIndex <= 40) {
                    hudStripGraphics.setColor(242, 222, 0);
                } else {
                    hudStripGraphics.setColor(12, 198, 84);
                }

                loopIndex = 1;
                while (loopIndex <= drawWidth) {
                    hudStripGraphics.fillRect(drawX, drawY, 2, 6);
                    drawX += 3;
                    loopIndex++;
                }
            }
        } else if (hudShownValues[1] != entities[playerBase + 8]) {
            hudShownValues[1] = entities[playerBase + 8];
            cell = 1;
            columnIndex = entities[playerBase + 8];
            drawX = hudX[1];
            drawY = hudY[1];
            // Capped to fit the single-digit field.
            if (columnIndex > 9) {
                columnIndex = 9;
            }
            drawNumber(drawX, drawY, 90, 2, columnIndex, hudStripGraphics, true, 1);
        } else if (hudShownValues[8] != hasBlueWeapon) {
            hudShownValues[8] = hasBlueWeapon;
            cell = 8;
            spriteId = hudSpriteIds[8];
            drawX = hudX[8];
            drawY = hudY[8];
            // When hasExtraBluePower is 0, sprite 87 is drawn 7 px right and 1 px down instead of
            // sprite 88.
            if (hasExtraBluePower == 0) {
                drawX += 7;
                drawY++;
                spriteId = 87;
            }

            // The hudImage strip at x 106 repaints the cell's background before the powerup sprite
            // is drawn.
            hudStripGraphics.drawImage(hudImage, 106, 0, Graphics.TOP | Graphics.LEFT);
            if (hasBlueWeapon != 0) {
                hudStripGraphics.setClip(drawX, drawY, spriteWidths[spriteId], spriteHeights[spriteId]);
                drawX -= spriteOffsetX[spriteId];
                drawY -= spriteOffsetY[spriteId];
                hudStripGraphics.drawImage(spriteImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (hudShownValues[6] != hasPentaklBlaster) {
            hudShownValues[6] = hasPentaklBlaster;
            cell = 6;
            drawX = hudX[6];
            drawY = hudY[6];
            spriteId = hudSpriteIds[6];
            // Sprite 160 stands in when hasPentaklBlaster is 0.
            if (hasPentaklBlaster == 0) {
                spriteId = 160;
            }

            hudStripGraphics.setClip(drawX, drawY, spriteWidths[spriteId], spriteHeights[spriteId]);
            drawX -= spriteOffsetX[spriteId];
            drawY -= spriteOffsetY[spriteId];
            hudStripGraphics.drawImage(spriteImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else if (hudShownValues[0] != hudIconBlink) {
            hudShownValues[0] = hudIconBlink;
            cell = 0;
            drawX = hudX[0];
            drawY = hudY[0];
            spriteId = hudSpriteIds[0];
            drawWidth = spriteWidths[spriteId];
            spriteHeight = spriteHeights[spriteId];
            hudStripGraphics.setClip(drawX, drawY, drawWidth, spriteHeight);
            // A weapon of 0 or -1 shows the sprite. A positive weapon blanks the cell.
            if (hudIconBlink <= 0) {
                drawX -= spriteOffsetX[spriteId];
                drawY -= spriteOffsetY[spriteId];
                hudStripGraphics.drawImage(spriteImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else {
                hudStripGraphics.setColor(0x241A1D);
                hudStripGraphics.fillRect(drawX, drawY, drawWidth, spriteHeight);
            }
        } else if (hudShownValues[9] != totalScore && hudStripWidth >= 160) {
            hudShownValues[9] = totalScore;
            cell = 9;
            // Six digits, each spriteWidths[90] + 2 wide, are right-aligned 4 px from the clip
            // width. With a digit 5 wide and hudStripWidth 176 the field is 42 px at x = 130. The
            // position and width tables are rewritten so the copy below matches.
            loopIndex = 6;
            drawWidth = (short) (loopIndex * (spriteWidths[90] + 2));
            hudX[9] = (short) (hudStripWidth - drawWidth - 4);
            hudWidthTable[9] = (short) drawWidth;
            drawX = hudX[9];
            drawY = hudY[9];
            drawNumber(drawX, drawY, 90, 2, totalScore, hudStripGraphics, true, loopIndex);
        }
        if (cell != -1) {
            // Copy the changed HUD cell from the HUD strip image onto the screen
            drawX = hudX[cell] + 0;
            drawY = hudY[cell] + hudStripY;
            drawWidth = hudWidthTable[cell];
            spriteHeight = hudHeightTable[cell];
            graphics.setClip(drawX, drawY, drawWidth, spriteHeight);
            graphics.drawImage(hudStripImage, drawX - hudX[cell], drawY - hudY[cell], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws value right-aligned over digitCount digit positions, one digit sprite at a time.
     * Digit sprites start at firstDigitSprite; each position is the sprite width plus spacing wide.
     * Digits are drawn at the current drawY.
     *
     * @param x The left x position
     * @param y The top y position of the cleared area
     * @param firstDigitSprite The sprite index of the digit 0
     * @param spacing The spacing added to the digit width
     * @param value The value to draw
     * @param target The graphics to use for painting the number
     * @param clearField If true clears the whole field before writing
     * @param digitCount How many digit positions the field holds
     */
    private void drawNumber(int x, int y, int firstDigitSprite, int spacing, int value, Graphics target, boolean clearField, int digitCount) {
        // Tampoco deberían pasar estás cosas, si le pasamos un -1, lo ajustamos a 0 y ya está.
        if (value < 0) {
            value = 0;
        }

        text = (new StringBuffer().append("").append(value)).toString();
        loopIndex = text.length();
        // Each digit slot is the width of the zero sprite plus the spacing, so all slots are the
        // same width.
        digitWidth = spriteWidths[firstDigitSprite] + spacing;
        if (clearField) {
            target.setColor(0x241A1D);
            target.fillRect(x, y, digitCount * digitWidth, spriteHeights[firstDigitSprite]);
        }

        // Digits are placed from the least significant one at the rightmost slot, digitCount - 1,
        // moving left. A value with more digits than digitCount draws at negative slots, left of
        // x. With value 7, digitCount 2 and digitWidth 7, the 7 lands at x + 7.
        digitCount--;
        spriteId = loopIndex - 1;

        while (spriteId >= 0) {
            charString = text.substring(spriteId, spriteId + 1);
            digitValue = Integer.parseInt(charString);
            // The clip is sized to this digit's sprite and shifted by its sheet offset, so only
            // that frame of spriteImage shows. Sprites firstDigitSprite to firstDigitSprite + 9 must
            // be the digits 0 to 9.
            target.setClip(x + digitCount * digitWidth, y, spriteWidths[firstDigitSprite + digitValue], spriteHeights[firstDigitSprite
                    + digitValue]);
            // The y position comes from the drawY field, not the y parameter.
            target.drawImage(spriteImage, x + digitCount * digitWidth - spriteOffsetX[firstDigitSprite + digitValue], drawY
                    - spriteOffsetY[firstDigitSprite + digitValue], Graphics.TOP | Graphics.LEFT);
            digitCount--;
            spriteId--;
        }
    }

    private void updatePlayer() {
        entityBase = playerBase;
        typeBase = 32;
        drawX = playerX = this.entities[entityBase + 0];
        tileX = drawX / 20;
        drawY = playerY = this.entities[entityBase + 1];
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
                hasBlueWeapon = blueWeaponByLevel[levelNumber];
                hasPentaklBlaster = pentaklBlasterByLevel[levelNumber];
                hudShownValues[8] = -1;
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
                this.entities[extraBluePowerTaken] = 0;
                // Energy is raised to INITIAL_ENERGY at the start of a round and never lowered here.
                if (energy < INITIAL_ENERGY) {
                    energy = INITIAL_ENERGY;
                }
                releasedKey = 0;
                this.entities[messageShown] = 1;
                this.entities[messageTimer] = 35;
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
                    this.entities[entityBase + 14] = playerFallFrame;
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
                    inputDirection = -1;
                    actionPressed = false;
                    break;
                }
                if (inputDirection == 4) {
                    moveStep = config[typeBase + 25];
                    if (this.entities[entityBase + 15] != 0) {
                        moveStep = playerCarrySpeed;
                    }
                    if (drawX - moveStep > 0 && tileFlags[(drawX - 6) / 20][tileY] < 3) {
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
                            this.entities[entityBase + 0] -= moveStep;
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
                if (inputDirection == 2) {
                    moveStep = config[typeBase + 25];
                    if (this.entities[entityBase + 15] != 0) {
                        moveStep = playerCarrySpeed;
                    }
                    // Keeping drawX + moveStep under 1280 (64 columns * 20 px) keeps the column
                    // index at 63 or less.
                    if (drawX + moveStep < 1280 && tileFlags[(drawX + moveStep) / 20][tileY] < 3) {
                        cell = drawY - tileY * 20;
                        if (tileFlags[tileX][tileY] != 2 || cell >= 13) {
                            if ((this.entities[entityBase + 29] & 2) == 0) {
                                dataIndex = 19 - cell;
                                this.entities[entityBase + 1] += dataIndex;
                            }
                            this.entities[entityBase + 0] += moveStep;
                            this.entities[entityBase + 4] = 1;
                            facing = 1;
                            this.entities[entityBase + 14]++;
                            if (this.entities[entityBase + 14] > config[typeBase + 1]) {
                                this.entities[entityBase + 14] = config[typeBase + 0];
                            }
                        }
                    }
                }
                if (inputDirection == 1 && (this.entities[entityBase + 29] & 2) == 0) {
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
                        this.entities[entityBase + 14] += frameParity;
                        if (this.entities[entityBase + 14] > config[typeBase + 3]) {
                            this.entities[entityBase + 14] = config[typeBase + 2];
                        }
                    } else {
                        inputDirection = 0;
                    }
                    if (cellKinds[tileX][tileY] >= 3 && cellKinds[tileX][tileY] <= 6) {
                        conditionMet = false;
                        // When the left neighbour is also of kind 3..6, the player has to be 6..30
                        // px past that neighbour's left edge. On a lone tile the player only has
                        // to be more than 5 px into it.
                        if (tileX - 1 >= 0 && cellKinds[tileX - 1][tileY] >= 3 && cellKinds[tileX - 1][tileY] <= 6) {
                            cell = drawX - (tileX - 1) * 20;
                            if (cell > 5 && cell < 31) {
                                conditionMet = true;
                            }
                        } else {
                            cell = drawX - tileX * 20;
                            if (cell > 5) {
                                conditionMet = true;
                            }
                        }
                        if (this.entities[entityBase + 16] == 0 && conditionMet) {
                            this.entities[entityBase + 7] = 3;
                            // Entry runs through states 14, 11, 15 and back to 1. That is three
                            // frames of countdown in +7, the jump, then three more frames before
                            // normal control returns.
                            this.entities[entityBase + 10] = 14;
                        }
                    }
                }
                if (inputDirection == 3 || releasedKey == KEY_NUM1 || releasedKey == KEY_NUM3) {
                    if ((this.entities[entityBase + 29] & 2) == 0 && inputDirection == 3) {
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
                            this.entities[entityBase + 14] += frameParity;
                            if (this.entities[entityBase + 14] > config[typeBase + 3]) {
                                this.entities[entityBase + 14] = config[typeBase + 2];
                            }
                        } else {
                            inputDirection = 0;
                        }
                    }
                    if (pentaklAmmo > 0 && this.entities[entityBase + 12] == 0 && this.entities[entityBase + 16] == 0) {
                        if (releasedKey != KEY_NUM1 && releasedKey != KEY_NUM3) {
                            // Here the result of findFreeSlot(50, 57) is only compared with -1.
                            // The shot itself is made later, in state 10.
                            if (this.entities[entityBase + 15] == 0 && this.entities[entityBase + 4] != 3 && hasPentaklBlaster != 0 && findFreeSlot(50, 57) != -1) {
                                conditionMet = false;
                                if (direction == 1 && drawX + 20 < 1280 && tileFlags[(drawX + 20) / 20][tileY] < 4) {
                                    conditionMet = true;
                                }
                                if (direction == 2 && drawX - 20 > 0 && tileFlags[(drawX - 20) / 20][tileY] < 4) {
                                    conditionMet = true;
                                }
                                if (conditionMet) {
                                    this.entities[entityBase + 13] = 0;
                                    this.entities[entityBase + 14] = config[typeBase + 8];
                                    this.entities[entityBase + 12] = 15;
                                    this.entities[entityBase + 10] = 10;
                                    break;
                                }
                            }
                        } else {
                            releasedKey = 0;
                            foundSlot = findFreeSlot(65, 73);
                            if (foundSlot != -1) {
                                // Projectile fields are written through freeSlotBase, while
                                // foundSlot is only compared with -1.
                                this.entities[freeSlotBase + 0] = (short) drawX;
                                this.entities[freeSlotBase + 1] = (short) (drawY - 6);
                                this.entities[freeSlotBase + 4] = (short) direction;
                                this.entities[freeSlotBase + 9] = this.entities[entityBase + 9];
                                this.entities[freeSlotBase + 3] = 2;
                                this.entities[freeSlotBase + 27] = 49;
                                this.entities[freeSlotBase + 11] = -1;
                                this.entities[entityBase + 12] = 15;
                                pentaklAmmo--;
                            }
                        }
                    }
                }
                // With no inputDirection and direction not 3, the frame goes back to playerStandFrame.
                if (inputDirection == 0 && this.entities[entityBase + 4] != 3) {
                    this.entities[entityBase + 14] = playerStandFrame;
                }
                // A fire press tries several actions in order. First it grabs or uses nearby
                // objects, then it drops, attaches or detaches. Next it collects pickups, and it
                // shoots only if nothing else acted.
                if (actionPressed) {
                    foundSlot = findOverlappingSprite(49, 48, 48);
                    if (foundSlot != 0) {
                        this.entities[(foundSlot << 5) + 4] = (short) direction;
                    }
                    actionDone = 0;
                    if (this.entities[entityBase + 15] == 0 && this.entities[entityBase + 16] == 0) {
                        this.entities[entityBase + 2] = playerStandFrame;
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
                        hasBlueWeapon = 1;
                        energy += 10;
                        this.entities[(foundSlot << 5) + 28] = 1;
                        actionDone = 1;
                    }
                    foundSlot = findOverlappingSprite(49, 15, 15);
                    if (foundSlot != 0) {
                        hasPentaklBlaster = 1;
                        // Each pickup adds 4 + levelNumber / 4; at level 9 it adds 6.
                        pentaklAmmo += 4 + levelNumber / 4;
                        this.entities[(foundSlot << 5) + 28] = 1;
                        actionDone = 1;
                    }
                    if (actionDone == 0 && direction != 3 && hasBlueWeapon != 0 && energy > 0) {
                        if (this.entities[entityBase + 19] <= 0 && this.entities[entityBase + 22] <= 0 && drawX > 5) {
                            conditionMet = false;
                            // Math.min keeps the right-hand probe inside the 64 columns. On the
                            // left, drawX > 5 keeps (drawX - 10) / 20 at 0 or more, because Java
                            // division truncates toward zero (x 6 gives -4 / 20 = 0).
                            if (direction == 1 && tileFlags[Math.min(63, (drawX + 10) / 20)][tileY] < 4) {
                                conditionMet = true;
                            }
                            if (direction == 2 && tileFlags[(drawX - 10) / 20][tileY] < 4) {
                                conditionMet = true;
                            }
                            if (conditionMet) {
                                foundSlot = findFreeSlot(65, 73);
                                if (foundSlot != -1) {
                                    this.entities[freeSlotBase + 1] = (short) (drawY - 12);
                                    if (direction == 1) {
                                        this.entities[freeSlotBase + 0] = (short) (drawX + 12);
                                    }
                                    if (direction == 2) {
                                        this.entities[freeSlotBase + 0] = (short) (drawX - 12);
                                    }
                                    this.entities[freeSlotBase + 4] = (short) direction;
                                    this.entities[freeSlotBase + 9] = this.entities[entityBase + 9];
                                    this.entities[freeSlotBase + 3] = blueShotType;
                                    this.entities[freeSlotBase + 27] = 49;
                                    energy -= shotEnergyCost;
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
                        if (hasExtraBluePower == 1 && this.entities[entityBase + 20] <= 0 && this.entities[entityBase + 22] <= 0 && tileX > 0) {
                            conditionMet = false;
                            if (direction == 1 && tileFlags[Math.min(63, (drawX + 20) / 20)][tileY] < 4) {
                                conditionMet = true;
                            }
                            if (direction == 2 && tileFlags[(drawX - 20) / 20][tileY] < 4) {
                                conditionMet = true;
                            }
                            if (conditionMet) {
                                foundSlot = findFreeSlot(65, 73);
                                if (foundSlot != -1) {
                                    this.entities[freeSlotBase + 1] = (short) (drawY - 12);
                                    if (direction == 1) {
                                        this.entities[freeSlotBase + 0] = (short) (drawX + 12);
                                    }
                                    if (direction == 2) {
                                        this.entities[freeSlotBase + 0] = (short) (drawX - 12);
                                    }
                                    this.entities[freeSlotBase + 4] = (short) direction;
                                    this.entities[freeSlotBase + 9] = this.entities[entityBase + 9];
                                    this.entities[freeSlotBase + 3] = blueShotType;
                                    this.entities[freeSlotBase + 27] = 49;
                                    energy -= shotEnergyCost;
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
                    hasExtraBluePower = 0;
                    // The arithmetic shift halves the stock, rounding down, so 7 becomes 3.
                    pentaklAmmo >>= 1;
                    // Energy for the next round depends on the level; level 3 gives 65.
                    energy = (short) (50 + levelNumber * 5);
                    // Clears the 16 entries from levelStateBase + 14 and the 16 from levelStateBase + 30.
                    for (loopIndex = 0; loopIndex <= 15; loopIndex++) {
                        this.entities[levelStateBase + 30 + loopIndex] = 0;
                        this.entities[levelStateBase + 14 + loopIndex] = 0;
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
                this.entities[entityBase + 14] += frameParity;
                // The test is exact equality, so the frame counter has to land on config[typeBase
                // + 11].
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
                isGameOver = true;
                break;
            }
            case 6: {
                this.entities[entityBase + 14] -= frameParity;
                if (this.entities[entityBase + 14] < config[typeBase + 30]) {
                    this.entities[entityBase + 14] = playerStandFrame;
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
                    this.entities[entityBase + 14] += frameParity;
                    if (this.entities[entityBase + 14] == config[typeBase + 13]) {
                        this.entities[entityBase + 10] = 8;
                    }
                }
                if (direction != 1 && direction != 2) break;
                if (this.entities[entityBase + 14] == config[typeBase + 5]) {
                    this.entities[entityBase + 10] = 8;
                    break;
                }
                this.entities[entityBase + 14] += frameParity;
                break;
            }
            case 8: {
                this.entities[entityBase + 23] = 30;
                this.entities[entityBase + 10] = 2;
                break;
            }
            case 9: {
                this.entities[entityBase + 14] += frameParity;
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
                if (inputDirection == 3) {
                    this.entities[entityBase + 13]++;
                }
                this.entities[entityBase + 14] += frameParity;
                if (this.entities[entityBase + 14] == playerThrowFrame) {
                    foundSlot = this.findFreeSlot(65, 73);
                    if (foundSlot != -1) {
                        this.entities[freeSlotBase + 0] = (short) this.drawX;
                        this.entities[freeSlotBase + 1] = (short) (this.drawY - 12);
                        this.entities[freeSlotBase + 4] = (short) this.direction;
                        this.entities[freeSlotBase + 9] = this.entities[entityBase + 9];
                        this.entities[freeSlotBase + 3] = 2;
                        this.entities[freeSlotBase + 27] = 49;
                        // The projectile's +11 is three times the number of frames inputDirection 3 was
                        // held in this state; 5 frames give 15.
                        this.entities[freeSlotBase + 11] = (short) (this.entities[entityBase + 13] * 3);
                        pentaklAmmo--;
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
                this.entities[entityBase + 14] = playerPortalExitFrame;
                this.entities[entityBase + 7] = 3;
                this.entities[entityBase + 10] = 15;
                break;
            }
            case 12: {
                this.entities[entityBase + 14] += frameParity;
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
                this.entities[entityBase + 14] = playerPortalEnterFrame;
                if (--this.entities[entityBase + 7] == 0) {
                    this.entities[entityBase + 10] = 11;
                    break;
                }
                break;
            }
            case 15: {
                if (--this.entities[entityBase + 7] == 0) {
                    this.entities[entityBase + 10] = 1;
                    this.entities[entityBase + 14] = playerStandFrame;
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
            // frameParity is nonzero.
            if (this.frameParity != 0) {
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
			moveSpeed = config[typeBase + 25];
			
			conditionMet = true;
			// 1536 is 48 << 5, the base of slot 48. The target slot 48 is kept only when it has
			// positive field 5 and this unit's field 31 is 48. Without flag 0x0004 that is enough.
			// With the flag, it also needs crystalsPlaced above 3, no overlap with slot 49 and crystalJustPlaced
			// at 0.
			otherBase = 1536;
			
			if (entities[otherBase + 5] > 0 && entities[entityBase + 31] == 48) {
				if ((config[typeBase + 19] & 0x0004) != 0 ) {
					if (entities[crystalsPlaced] > 3) {
						foundSlot = findOverlappingSprite(slot, 49, 49);
						if (foundSlot == 0 && entities[crystalJustPlaced] == 0) {
							conditionMet = false;
						}
					}
				}
				else
				{
					conditionMet = false;
				}
			}
			
			// conditionMet is a shared static that later states reuse as a scratch flag. Its value
			// from the target choice does not survive past the switch.
			if (conditionMet) {
				// From here on, victimX and victimY hold the target's x and y.
				victimX = playerX;
				victimY = playerY;
				// playerBase is 1568, which is 49 << 5. Later reads such as entities[victimBase + 15]
				// then address slot 49, while the other branch sets victimBase to 1536 for slot 48.
				victimBase = playerBase;
				diffX = Math.abs(drawX - victimX);
				diffY = Math.abs(drawY - victimY);
				// Rewriting field 31 to 49 makes the test above fail on later frames. The unit
				// keeps playerX and playerY as its target until field 31 is set back to 48.
				entities[entityBase + 31] = 49;
			} else {
				// Use the object in slot 48 as the target
				victimX = entities[otherBase + 0];
				victimY = entities[otherBase + 1];
				victimBase = 1536;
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
					
					entities[entityBase + 2] = standFrames[entityType];
					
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
						clearSlot(slot);
						continue;
					}
					
					entities[entityBase + 27] = 0;
					
					entities[entityBase + 10] = 2;
					continue;
				
				case 1:
					if (entities[entityBase + 19] > 0) {
						entities[entityBase + 19]--;
					}

					if (frameParity == 0) {
						foundSlot = findOverlappingSprite(slot, 48, 49);
						if (foundSlot != 0 && entities[(foundSlot << 5) + 30] == 0 && entities[(foundSlot << 5) + 10] == 1) {
							// Store the sprite that did the hit
							entities[(foundSlot << 5) + 27] = (short)slot;
							entities[(foundSlot << 5) + 5] -= touchDamage[entityType];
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
						if (cellKinds[tileX][tileY] >= 1 + 2 && cellKinds[tileX][tileY] <= 3 + 3 && diffX > 50 + randomValue && diffY > 60 && randomValue <= aggroChance[entityType]) {
							entities[entityBase + 2] = portalEnterFrames[entityType];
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
						if ((config[typeBase + 19] & 0x2000) != 0 && cellKinds[tileX][tileY] == 2 + 8 && diffX > 40 && randomValue < 5 &&
							tileFlags[tileX - 1][tileY] < 4 && tileFlags[tileX + 1][tileY] < 4
						) {
							entities[entityBase + 10] = 16;
							entities[entityBase + 6] = 7;
							entities[entityBase + 2] = config[typeBase + 12];
							continue;
						}
						
						// victimBase is the base of the chosen target slot, so fields 15 and 5 here
						// belong to slot 48 or 49.
						if ((config[typeBase + 19] & 0x4000) == 0 && entities[entityBase + 19] == 0 && entities[victimBase + 15] == 0 && entities[victimBase + 5] > 0) {
							if ((config[typeBase + 19] & 0x0100) != 0 && (direction == 2 || direction == 1) && diffY < 5 && diffX < attackRange[entityType]) {
								if (direction == 2 && victimX < drawX) {
									entities[entityBase + 10] = 13;
									continue;
								}
								if (direction == 1 && victimX > drawX) {
									entities[entityBase + 10] = 13;
									continue;
								}
							}
							
							// conditionMet is reused here. It only becomes true when the tile one
							// step toward the target is in the map and has a flag below 4.
							if (randomValue <= aggroChance[entityType] && levelNumber > 0 && diffX < attackRange[entityType] && diffY < 20 && (direction == 1 || direction == 2)) {
								conditionMet = false;
								if (drawX < victimX && direction == 1) {
									if (tileX + 1 < 64 && tileFlags[tileX + 1][tileY] < 4) {
										conditionMet = true;
									}
								}
								if (drawX > victimX && direction == 2) {
									if (tileX - 1 >= 0 && tileFlags[tileX - 1][tileY] < 4) {
										conditionMet = true;
									}
								}
								if (conditionMet) {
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
									entities[entityBase + 2] = standFrames[entityType];
									continue;
								}
								
								if ((config[typeBase + 19] & 0x0040) != 0 && victimX > drawX && diffY < 10 && diffX < config[typeBase + 24]) {
									// This adds half the speed, rounded down: a speed of 4 becomes
									// 6 and a speed of 3 becomes 4.
									moveSpeed += moveSpeed >> 1;
								}
								// Move right
								entities[entityBase + 0] += moveSpeed;
								// The step is undone rather than clamped, so the unit never ends a
								// frame past x 1280.
								if (entities[entityBase + 0] > 1280) {
									entities[entityBase + 0] -= moveSpeed;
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
								
								if (diffY < 20 && drawX > victimX && randomBit == 1) {
									if (slot == randomValue && diffX < 120 && (config[typeBase + 19] & 0x1000) == 0) {
										entities[entityBase + 4] = 2;
									}
									else if ((config[typeBase + 19] & 0x0080) != 0 && randomValue < 4 && diffX < 80 && diffX > 30) {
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
										tileFlag = tileFlags[tileX][(entities[entityBase + 1] + 1) / 20];
										if (tileFlag < 4) {
											if (drawY < victimY && (drawX == victimX || diffX < 50)) {
												entities[entityBase + 4] = 4;
											}
											else
											{
												actionDone = 4;
											}
										}
										else
										{
											tileFlag = tileFlags[tileX][(entities[entityBase + 1] - 1) / 20];
											if (tileFlag == 2) {
												if (drawY > victimY && (drawX == victimX || diffX < 50)) {
													entities[entityBase + 4] = 3;
												}
												else
												{
													actionDone = 3;
												}
											}
										}
										if (actionDone != 0 && (drawY != victimY || slot == randomValue)) {
											// randomDirection is used as a direction only when it is 1,
											// 2, or the vertical direction chosen above.
											if (randomDirection == 1 || randomDirection == 2 || randomDirection == actionDone) {
												entities[entityBase + 4] = (short)randomDirection;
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
									entities[entityBase + 2] = standFrames[entityType];
									continue;
								}
								
								if ((config[typeBase + 19] & 0x0040) != 0 && victimX < drawX && diffY < 10 && diffX < config[typeBase + 24]) {
									moveSpeed += moveSpeed >> 1;
								}
								// Move left
								entities[entityBase + 0] -= moveSpeed;
								if (entities[entityBase + 0] < 0) {
									entities[entityBase + 0] += moveSpeed;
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
								
								if (diffY < 20 && drawX < victimX) {
									if (slot == randomValue && diffX < 160 && (config[typeBase + 19] & 0x1000) == 0) {
										entities[entityBase + 4] = 1;
									}
									else if ((config[typeBase + 19] & 0x0080) != 0 && randomValue < 5 && diffX < 80 && diffX > 40) {
										entities[entityBase + 4] = 1;
									}
								}
								else if ((config[typeBase + 19] & 0x0004) != 0) {
									drawX = entities[entityBase + 0];
									tileX = drawX / 20;
									cell = drawX - tileX * 20;
									if (cell >= 8 && cell <= 11) {
										actionDone = 0;
										tileFlag = tileFlags[tileX][(entities[entityBase + 1] + 1) / 20];
										if (tileFlag < 4) {
											if (drawY < victimY && (drawX == victimX || diffX < 50)) {
												entities[entityBase + 4] = 4;
											}
											else
											{
												actionDone = 4;
											}
										}
										else
										{
											tileFlag = tileFlags[tileX][(entities[entityBase + 1] - 1) / 20];
											if (tileFlag == 2) {
												if (drawY > victimY && (drawX == victimX || diffX < 50)) {
													entities[entityBase + 4] = 3;
												}
												else
												{
													actionDone = 3;
												}
											}
										}
										if (actionDone != 0 && (drawY != victimY || slot == randomValue)) {
											if (randomDirection == 1 || randomDirection == 2 || randomDirection == actionDone) {
												entities[entityBase + 4] = (short)randomDirection;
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
							entities[entityBase + 2] += frameParity;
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
							tileFlag = tileFlags[tileX][tileY];
							cell = drawY - (drawY / 20) * 20;
							// With 2-pixel steps, y reaches the last pixel of a row only when it
							// started on one. From 59 it hits 39 after ten frames, so odd y values
							// fit the spawn and portal positions.
							if (cell == 20 - 1) {
								if (tileFlag == 1) {
									if (diffY < 20 && diffX < 120 + randomValue) {
										if (drawX >= victimX) {
											entities[entityBase + 4] = 2;
										}
										if (drawX <= victimX) {
											entities[entityBase + 4] = 1;
										}
									} else {
										if (randomBit == 0) {
											entities[entityBase + 4] = 2;
										} else {
											entities[entityBase + 4] = 1;
										}
									}
								} else if (tileFlag == 2) {
									if (drawY == victimY && diffX < 120 + randomValue) {
										if (drawX > victimX) {
											entities[entityBase + 4] = 2;
										}
										if (drawX < victimX) {
											entities[entityBase + 4] = 1;
										}
									} else {
										if (drawY < victimY && diffX > 20 && (randomDirection == 1 || randomDirection == 2 || randomDirection == 3)) {
											entities[entityBase + 4] = (short)randomDirection;
										}
									}
								}
							}
						}
						if (direction == 4) {
							entities[entityBase + 2] += frameParity;
							spriteId = entities[entityBase + 2];
							if (spriteId < config[typeBase + 2] || spriteId > config[typeBase + 3]) {
								spriteId = config[typeBase + 2];
							}
							entities[entityBase + 2] = (short)spriteId;
							
							// Move down
							entities[entityBase + 1] += 2;
							drawY = entities[entityBase + 1];
							tileY = drawY / 20;
							tileFlag = tileFlags[tileX][tileY];
							cell = drawY - (drawY / 20) * 20;
							if (cell == 20 - 1 && tileFlag == 2) {
								if (diffY < 20 && diffX < 120 + randomValue) {
									if (drawX >= victimX) {
										entities[entityBase + 4] = 2;
									}
									if (drawX <= victimX) {
										entities[entityBase + 4] = 1;
									}
								} else {
									if (tileFlags[tileX][(drawY + 1) / 20] == 3) {
										entities[entityBase + 4] = (short)randomDirection;
									} else {
										if (randomBit == 0) {
											entities[entityBase + 4] = 2;
										} else {
											entities[entityBase + 4] = 1;
										}
									}
								}
							}
						}
					} else {
						entities[entityBase + 2] = standFrames[entityType];
					}
					continue;

				case 2:
					if (frameParity != 0) {
						entities[entityBase + 2] = standFrames[entityType];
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
					conditionMet = true;
					if (direction == 3 || direction == 4) {
						// Check for ground
						cell = tileFlags[tileX][(drawY + 1) / 20];
						// The loop never breaks. conditionMet ends true only if the last check
						// found a tile flag of 4 or more, and a unit that lands early simply stops
						// moving.
						for (spriteId = 1; spriteId <= 6; ++spriteId) {
							if (cell < 4) {
								// Apply gravity
								++entities[entityBase + 1];
								cell = tileFlags[tileX][(entities[entityBase + 1] + 1) / 20];
								conditionMet = false;
							} else {
								conditionMet = true;
							}
						}
					}

					if (conditionMet) {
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
							if (direction != 3 && direction != 4 || slot != randomValue) {
								if (cellValue > cell / 4) {
									if (drawX > victimX) {
										entities[entityBase + 4] = 2;
									}
									if (drawX < victimX) {
										entities[entityBase + 4] = 1;
									}
								}
								else
								{
									// randomBit + 1 is used as a direction, so randomBit of 0
									// gives direction 1 and 1 gives direction 2.
									entities[entityBase + 4] = (short)(randomBit + 1);
								}
							}
							else
							{
								entities[entityBase + 4] = 3;
							}
						}
						else if (cellValue >= cell / 2) {
							if (direction != 3 && direction != 4 || diffX >= 20) {
								if (diffX >= 20 + randomValue && entities[entityBase + 27] != 49) {
									entities[entityBase + 4] = (short)(randomBit + 1);
								}
								else
								{
									if (drawX > victimX) {
										entities[entityBase + 4] = 2;
									}
									if (drawX < victimX) {
										entities[entityBase + 4] = 1;
									}
								}
							}
							else if ((entities[entityBase + 29] & 0x0004) != 0) {
								// The climb mark set by the overlap check is consumed once here.
								entities[entityBase + 29] &= ~4;
								if (slot == randomValue) {
									entities[entityBase + 4] = 3;
								}
								else
								{
									entities[entityBase + 4] = (short)(randomBit + 1);
								}
							}
							else
							{
								entities[entityBase + 4] = 3;
							}
						}
						else if (direction != 3 && direction != 4 || randomValue >= 5) {
							entities[entityBase + 4] = (short)(randomBit + 1);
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
					spriteId = corpseFramesLeft[entityType];
					if (direction != 2) {
						spriteId = corpseFrames[entityType];
					}
					
					// 240 is 12 rows of 20 pixels. A unit at the bottom edge gives no effect,
					// spawn or sprite update but still adds score.
					if (drawY + 1 < 240) {
						conditionMet = true;
						if (tileFlags[drawX / 20][(drawY + 1) / 20] <= 1) {
							conditionMet = false;
						}
						
						if (spriteId != 0 && conditionMet) {
							addEffect(drawX, drawY, spriteId, false);
						}
						
						if (entities[entityBase + 27] != 48) {
							if (conditionMet) {
								updatePickups(true, (short)drawX, (short)drawY);
							}
							updateManaOrbs((short)drawX, (short)(drawY - 2), manaOrbsDropped[entityType]);
						}
					}

					addScore(pointValues[entityType]);
					++entities[killCount];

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
						entities[entityBase + 2] = portalExitFrames[entityType];
						entities[entityBase + 7] = 5;
						entities[entityBase + 10] = 12;
					}
					continue;

				case 12:
					--entities[entityBase + 7];
					if (entities[entityBase + 7] == 0) {
						if (diffY < 20 && diffX < 40 + randomValue) {
							if (drawX > victimX) {
								entities[entityBase + 4] = 2;
							}
							if (drawX < victimX) {
								entities[entityBase + 4] = 1;
							}
						} else {
							entities[entityBase + 4] = (short)(randomBit + 1);
						}
						entities[entityBase + 2] = standFrames[entityType];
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
					conditionMet = false;
					
					if ((config[typeBase + 19] & 0x0010) != 0) {
						if (entities[entityBase + 7] == config[typeBase + 22]) {
							entities[entityBase + 7] = 0;
							++entities[entityBase + 2];
							if (entities[entityBase + 2] == config[typeBase + 11]) {
								conditionMet = true;
								entities[entityBase + 10] = 15;
							}
						} else {
							++entities[entityBase + 7];
						}
					} else {
						conditionMet = true;
						entities[entityBase + 10] = 1;
					}
					
					if (conditionMet) {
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
							cell = shotOffsetX[entityType];
							if (direction == 2) { cell = -cell; }
							// freeSlotBase is expected to point at the slot found above
							entities[freeSlotBase + 0] = (short)(drawX + cell);
							entities[freeSlotBase + 1] = (short)(drawY - shotOffsetY[entityType]);
							entities[freeSlotBase + 4] = (short)direction;
							entities[freeSlotBase + 9] = entities[entityBase + 9];
							entities[freeSlotBase + 3] = config[typeBase + 27];
							entities[freeSlotBase + 27] = (short)slot;
						}
					}
					continue;
					
				case 15:
					entities[entityBase + 2] = standFrames[entityType];
					entities[entityBase + 10] = 1;
					continue;
					
				case 16: // Digging
					entities[entityBase + 2] += frameParity;
					// Field 6 counts full animation cycles: each time the frame reaches
					// config[typeBase + 13], it restarts at config[typeBase + 12].
					if (entities[entityBase + 2] == config[typeBase + 13]) {
						entities[entityBase + 2] = config[typeBase + 12];
						
						if (--entities[entityBase + 6] == 0) {
							conditionMet = true;
							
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
									conditionMet = false;
									break;
								}
							}
							
							if (conditionMet) {
								tileTypes[tileX][tileY] = goldTile;
								// Flag 4 makes the tile solid for the fall and wall checks, so the
								// unit is pushed one tile sideways to leave it.
								tileFlags[tileX][tileY] = 4;
								cellKinds[tileX][tileY] = (byte)(11 + revealedTileB);
								needsRedraw = true;
								
								if (drawX >= victimX) {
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
								entities[entityBase + 0] += cell;
								entities[entityBase + 4] = (short)direction;
								
								// Make the unit walk again
								entities[entityBase + 2] = standFrames[entityType];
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
			if (tileFlags[Math.min(63, (drawX + cell) / 20)][entities[entityBase + 1] / 20] == 4 || drawX / 20 == 0 || drawX / 20 == 63) {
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

		// crystalJustPlaced is cleared after every pass, so a value set before this call affects only the
		// check at the top of one update.
		entities[crystalJustPlaced] = 0;
	}

	private void updateWarrior()
	{
		loopIndex = 48;
		// Slot 48 starts at 48 << 5 = 1536; every record is 32 shorts, so slot n always starts at
		// n * 32.
		entityBase = loopIndex << 5;
		entityType = entities[entityBase + 3];
		if (entityType == 0) { return; }
		typeBase = entityType << 5;
		
		drawX = entities[entityBase + 0];
		drawY = entities[entityBase + 1];
		// Tiles are 20 px square, so drawX 135 lies in column 6.
		tileX = drawX / 20;
		tileY = drawY / 20;
		direction = entities[entityBase + 4];
		moveSpeed = config[typeBase + 25];
		
		switch (entities[entityBase + 10])
		{
			case 0:
				if (entities[entityBase + 28] == 0)
				{
					if (entities[warriorFreed] != 0)
					{
						clearSlot(2);
						entities[entityBase + 28] = 1;
					}
					else
					{
						// Until warriorFreed is set, slot 2 is parked at the centre of the
						// chained warrior's tile, for example column 3 gives x = 70, and nothing else runs
						// this frame.
						drawX = (short)(entities[chainedWarriorX] * 20 + 10);
						drawY = (short)(entities[chainedWarriorY] * 20);
						spriteId = config[typeBase + 12];
						otherBase = 64;
						entities[otherBase + 3] = -1;
						entities[otherBase + 0] = (short)drawX;
						entities[otherBase + 1] = (short)drawY;
						entities[otherBase + 2] = (short)spriteId;
						return;
					}
				}
				
				entities[entityBase + 5] = config[typeBase + 26];
				// This gives a random facing of 1 or 2; even when abs of MIN_VALUE stays negative,
				// the remainder is 0, which still gives 1.
				entities[entityBase + 4] = (short)(Math.abs(random.nextInt()) % 2 + 1);
				entities[entityBase + 2] = standFrames[entityType];
				entities[entityBase + 30] = 20;
				entities[entityBase + 0] = (short)(entities[entityBase + 17] + 20);
				entities[entityBase + 1] = entities[entityBase + 18];
				entities[entityBase + 2] = config[typeBase + 0];
				entities[entityBase + 9] = config[typeBase + 18];
				
				// The counter is tested before it is decremented, so a value of n allows n more
				// spawns before the slot is cleared.
				if (entities[entityBase + 8]-- <= 0)
				{
					clearSlot(loopIndex);
					return;
				}
				else
				{
					entities[entityBase + 27] = 0;
					entities[entityBase + 10] = 7;
					entities[entityBase + 13] = 32;
				}
				// falls through into the common movement update
			case 1:
				if (entities[entityBase + 19] > 0) { entities[entityBase + 19]--; }
				if (entities[entityBase + 30] > 0) { entities[entityBase + 30]--; }
				if (entities[entityBase + 31] == 0)
				{
					// scan the next target slot (32..47) on the same row
					entities[entityBase + 13]++;
					// One slot is scanned per frame, so a full pass over slots 32..47 takes 16
					// frames.
					if (entities[entityBase + 13] > 47) { entities[entityBase + 13] = 32; }
					otherBase = entities[entityBase + 13] << 5;
					if (entities[otherBase + 5] > 0)
					{
						targetX = entities[otherBase + 0];
						targetY = entities[otherBase + 1];
						if (drawY == targetY)
						{
							cell = Math.abs(drawX - targetX);
							// A target is locked only when it is on the same row and closer than
							// config + 24 px.
							if (cell < config[typeBase + 24]) { entities[entityBase + 31] = entities[entityBase + 13]; }
						}
					}
				}
				// Field 27 holds the attacker's slot, written by the attacker's hit. The frame is
				// saved to field 14 so that state 3 can restore it.
				if (entities[entityBase + 27] != 0)
				{
					entities[entityBase + 14] = entities[entityBase + 2];
					entities[entityBase + 2] = 0;
					entities[entityBase + 10] = 3;
					return;
				}
				else if (entities[entityBase + 31] > 0)
				{
					otherBase = entities[entityBase + 31] << 5;
					targetX  = entities[otherBase + 0];
					targetY  = entities[otherBase + 1];
					dx = Math.abs(drawX - targetX);
					dy = Math.abs(drawY - targetY);
					if (entities[otherBase + 5] > 0 && drawY == targetY)
					{
						// Field 19 is the attack cooldown. It is set from config + 28 on a hit and
						// counts down at the top of state 1.
						if (entities[entityBase + 19] == 0)
						{
							cell = attackRange[entityType];
							if (dx < cell)
							{
								// Facing 2 moves left and facing 1 moves right, so an attack
								// starts only when the target is in front.
								if (direction == 2 && targetX < drawX)
								{
									entities[entityBase + 10] = 9;
									return;
								}
								else if (direction == 1 && targetX > drawX)
								{
									entities[entityBase + 10] = 9;
									return;
								}
							}
						}
					}
					else
					{
						// The lock is dropped when the target is dead or has left the row, and the
						// warrior does not move this frame.
						entities[entityBase + 31] = 0;
						return;
					}
				}
				
				if (direction == 1)
				{
					// This probes 6 px ahead. The map is 64 columns of 20 px, or 1280 px, and the
					// guard keeps the column below 64: drawX 1275 probes 1281 and turns back.
					cell = (drawX + 6) / 20;
					if (drawX + 6 < 1280)
					{
						// The body tile must be below 3 to be passable, and the tile under the
						// feet, row (y + 1) / 20, must be above 1. Otherwise the warrior turns at a
						// wall or a ledge.
						if (tileFlags[cell][tileY] < 3)
						{
							if (tileFlags[cell][(entities[entityBase + 1] + 1) / 20] > 1)
							{
								entities[entityBase + 0] += moveSpeed;
								if (entities[entityBase + 0] > 1280)
								{
									entities[entityBase + 0] -= moveSpeed;
									entities[entityBase + 4] = 2;
								}
								
								entities[entityBase + 2]++;
								// The walk animation cycles through frames config + 0 to config +
								// 1.
								if (entities[entityBase + 2] > config[typeBase + 1]) { entities[entityBase + 2] = config[typeBase + 0]; }
								
								if (dy == drawY && drawX > dx)
								{
									if (randomValue < aggroChance[entityType] && dx < 160)
									{
										entities[entityBase + 4] = 2;
										return;
									}
								}
								return;
							}
							else {
								entities[entityBase + 4] = 2;
								return;
							}
						}
						else {
							entities[entityBase + 4] = 2;
							return;
						}
					}
					else {
						entities[entityBase + 4] = 2;
						return;
					}
				}
				else if (direction == 2)
				{
					cell = (drawX - 6) / 20;
					// Integer division truncates toward zero, so without this guard a probe at -1
					// px would map to column 0.
					if (drawX - 6 > 0)
					{
						if (tileFlags[cell][tileY] < 3)
						{
							if (tileFlags[cell][(entities[entityBase + 1] + 1) / 20] > 1)
							{
								entities[entityBase + 0] -= moveSpeed;
								if (entities[entityBase + 0] < 0)
								{
									entities[entityBase + 0] += moveSpeed;
									entities[entityBase + 4] = 1;
								}
								
								entities[entityBase + 2]++;
								if (entities[entityBase + 2] > config[typeBase + 1]) { entities[entityBase + 2] = config[typeBase + 0]; }
								
								if (dy == drawY && drawX < dx)
								{
									if (randomValue < aggroChance[entityType] && dx < 150)
									{
										entities[entityBase + 4] = 1;
										return;
									}
								}
								return;
							}
							else {
								entities[entityBase + 4] = 1;
								return;
							}
						}
						else {
							entities[entityBase + 4] = 1;
							return;
						}
					}
					else {
						entities[entityBase + 4] = 1;
						return;
					}
				}
				return;
			case 3:
				entities[entityBase + 2] = entities[entityBase + 14];
				entities[entityBase + 10] = 4;
				return;
			case 4:
				if (entities[entityBase + 5] <= 0)
				{
					entities[entityBase + 2] = config[typeBase + 4];
					entities[entityBase + 10] = 5;
				}
				else
				{
					cell = config[typeBase + 26];
					cellValue = entities[entityBase + 5];
					entities[entityBase + 30] = 10;
					// Integer halving applies here, so with a maximum of 25 the threshold is 12.
					// At or above it the warrior turns to face the attacker; below it the warrior
					// takes a random direction.
					if (cellValue >= cell / 2)
					{
						if (randomBit + 1 != 0)
						{
							// turn towards the attacker
							entities[entityBase + 31] = entities[entityBase + 27];
							otherBase = entities[entityBase + 31] << 5;
							targetX = entities[otherBase + 0];
							if (targetX < drawX) { entities[entityBase + 4] = 2; }
							if (targetX > drawX) { entities[entityBase + 4] = 1; }
						}
					}
					else
					{
						entities[entityBase + 4] = (short)(randomBit + 1);
					}
					entities[entityBase + 10] = 1;
				}
				entities[entityBase + 27] = 0;
				return;
			case 5:
				// Field 7 is a frame-delay counter. The death animation advances one frame each
				// time the counter reaches config + 21, and it ends at config + 5.
				if (entities[entityBase + 7] == config[typeBase + 21])
				{
					entities[entityBase + 7] = 0;
					entities[entityBase + 2]++;
					if (entities[entityBase + 2] == config[typeBase + 5])
					{
						entities[entityBase + 10] = 6;
					}
					return;
				}
				else
				{
					entities[entityBase + 7]++;
					return;
				}
			case 6:
				spriteId = corpseFramesLeft[entityType];
				if (direction != 2) { spriteId = corpseFrames[entityType]; }
				addEffect(drawX, drawY, spriteId, false);
				
				// The warrior waits config + 15 frames in state 8 and then returns to state 0 to
				// respawn.
				entities[entityBase + 30] = config[typeBase + 15];
				entities[entityBase + 10] = 8;
				return;
			case 7:
				if (frameParity != 0) { entities[entityBase + 2] = standFrames[entityType]; }
				else { entities[entityBase + 2] = 0; }
				
				// The 20 set at spawn has already been decremented once by the fall-through into
				// state 1, so this state lasts 19 frames.
				entities[entityBase + 30]--;
				if (entities[entityBase + 30] == 0)
				{
					entities[entityBase + 2] = config[typeBase + 0];
					entities[entityBase + 10] = 1;
				}
				return;
			case 8:
				entities[entityBase + 2] = 0;
				entities[entityBase + 30]--;
				if (entities[entityBase + 30] == 0)
				{
					entities[entityBase + 10] = 0;
				}
				return;
			case 9:
				entities[entityBase + 2] = config[typeBase + 10];
				
				// There is no break here, so the first attack frame is processed in the same
				// update.
				entities[entityBase + 10] = 10;
			case 10:
				if (entities[entityBase + 7] == config[typeBase + 22])
				{
					entities[entityBase + 7] = 0;
					entities[entityBase + 2]++;
					if (entities[entityBase + 2] == config[typeBase + 11])
					{
						entities[entityBase + 19] = config[typeBase + 28];
						
						cell = entities[entityBase + 31];
						// A result of 0 means nothing was hit, so slot 0 can never take this
						// damage.
						foundSlot = findOverlappingSprite(loopIndex, cell, cell);
						if (foundSlot != 0)
						{
							otherBase = foundSlot << 5;
							// The victim is tagged with the attacker's slot, which sends it into
							// the hit reaction at field 27 on its next update.
							entities[otherBase + 27] = (short)loopIndex;
							entities[otherBase + 5] -= config[typeBase + 30];
						}
						
						entities[entityBase + 10] = 11;
						return;
					}
					else { return; }
				}
				else {
					entities[entityBase + 7]++;
					return;
				}
			case 11:
				entities[entityBase + 2] = standFrames[entityType];
				entities[entityBase + 10] = 1;
				return;
		}
	}

	private void updateCaptive()
	{
		// 416 = 13 * 32, so this is slot 13. State 0 falls through into state 1.
		entityBase = 416;
		entityType = entities[entityBase + 3];
		if (entityType == 0) { return; }
		typeBase = entityType << 5;
		switch (entities[entityBase + 10])
		{
			case 0:
				entities[entityBase + 11] = config[typeBase + 6];
				entities[entityBase + 14] = 0;
				entities[entityBase + 10] = 1;
				
			case 1:
				if (frameParity == 0) { entities[entityBase + 2] = config[typeBase + 0]; }
				else { entities[entityBase + 2] = 0; }
				
				entities[entityBase + 11]--;
				if (entities[entityBase + 11] <= 0)
				{
					if (entities[entityBase + 14] == 0)
					{
						// Type 13 is spawned into slot 2 only if slot 2 is free, and field 14
						// makes this happen once per cycle. After 80 more frames, slot 2 is
						// cleared and the cycle restarts.
						otherBase = 64;
						if (entities[otherBase + 3] == 0)
						{
							entities[otherBase + 3] = 13;
							entities[otherBase + 0] = entities[entityBase + 0];
							entities[otherBase + 1] = entities[entityBase + 1];
							entities[otherBase + 2] = 276;
							entities[entityBase + 14] = 1;
						}
					}
					else
					{
						entities[entityBase + 6]++;
						if (entities[entityBase + 6] >= 80)
						{
							entities[entityBase + 6] = 0;
							clearSlot(2);
							entities[entityBase + 10] = 0;
						}
					}
				}
				
				if (entities[entityBase + 28] == 1)
				{
					if (entities[entityBase + 14] == 1)
					{
						clearSlot(2);
					}
					
					// drop down until solid ground is reached
					cell = 0;
					// The shared loopIndex field is reused as the loop counter. The drop is capped at
					// 240 px; if no tile of 2 or more is found below the feet, the state is left
					// unchanged.
					loopIndex = 0;
					while (loopIndex < 240)
					{
						if (cell < 2)
						{
							entities[entityBase + 1]++;
							cell = tileFlags[entities[entityBase + 0] / 20][(entities[entityBase + 1] + 1) / 20];
							loopIndex++;
						}
						else
						{
							entities[entityBase + 2] = config[typeBase + 3];
							entities[entityBase + 10] = 2;
							return;
						}
					}
				}
				return;
			case 2:
				entities[entityBase + 10] = 3;
		}
	}

	
	private void updateLevelIntro()
	{
		if (screenStep == 0)
		{
			// In state 0 the title is drawn once. State 1 waits 64 frames or a key press, state 2
			// waits for a key, and state 3 pauses 16 frames before resetting.
			fillScreen(2363392);
			graphics.setColor(13414262);
			graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			graphics.drawString("Level " + levelNumber, screenWidth>>1, screenHeight>>1, Graphics.TOP | Graphics.HCENTER);
			
			stopMusic();
			frameTimer = 64;
			screenStep = 1;
		}
		else if (screenStep == 1)
		{
			frameTimer--;
			if (frameTimer == 0 || inputState == 1 || actionPressed)
			{
				// The text for level n is pageTexts[19 + n], so level 1 reads entry 20, and
				// the array of 30 covers levels 1 to 10.
				cell = 20 + (levelNumber - 1);
				if (pageTexts[cell].length() > 0)
				{
					drawWrappedText(cell, 10, 20, 5, 5, true, 13414262, true, false, false, false);
					drawLabels(false, true, "", "Next");
					
					screenStep = 2;
				}
				else
				{
					screenStep = 3;
					frameTimer = 0x10;
				}
			}
		}
		else if (screenStep == 2)
		{
			if (inputState == 1 || actionPressed)
			{
				fillScreen(2363392);
				screenStep = 3;
				frameTimer = 0x10;
			}
		}
		else if (screenStep == 3)
		{
			frameTimer--;
			if (frameTimer == 0)
			{
				screenStep = 0;
				gamePhase = 2;
			}
		}
	}

	private void drawScrollLines()
	{
		graphics.setClip(0, 0, screenWidth, screenHeight);
		
		graphics.setColor(2363392);
		// Lines are drawn every 20 px and shifted down by scrollAnimFrame (0..19), so after 20 calls the
		// pattern has moved one full step.
		for (loopIndex = 0; loopIndex < screenHeight;) { graphics.drawLine(0, loopIndex + scrollAnimFrame, screenWidth, loopIndex + scrollAnimFrame); loopIndex += 20; }
		
		scrollAnimFrame++;
		if (scrollAnimFrame == 20)
		{
			scrollAnimFrame = 0;
			// The display mode switches only after a complete 20-frame cycle.
			screenState = nextScreenState;
		}
	}

    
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
            dataStream.close();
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
                tileTypes[drawX][drawY] = levelData[dataIndex];
                // Worked example: byte -1 gives cell 127 and then 255; byte -128 gives 0 and then
                // 128.
                if (tileTypes[drawX][drawY] < 0)
                {
                    cell = (short) (128 + tileTypes[drawX][drawY]);
                    tileTypes[drawX][drawY] = (short) (128 + cell);
                }
                cell = tileTypes[drawX][drawY];
                tileFlags[drawX][drawY] = 0;
                // Tile values from minSolidTile to maxSolidTile, both inclusive, are solid (flag 4).
                if (cell >= minSolidTile && cell <= maxSolidTile)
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
            
            if (cell >= 1 && cell <= 21)
            {
                // config holds 32 shorts per type, so this is the start of the type's row.
                entityType = cell * 32;
                foundSlot = findFreeSlot(firstSlotByType[cell], lastSlotByType[cell]);
                // If every slot in the type's range is taken, the entity is not created.
                if (foundSlot >= 0)
                {
                    
                    // Tiles are 20 pixels wide. Fields 17 and 18 keep the spawn point, and fields
                    // 0 and 1 the current position.
                    entities[freeSlotBase + 17] = (short) (drawX * 20);
                    entities[freeSlotBase + 18] = (short) (drawY * 20);
                    // Without config bit 2 the entity stands on the bottom pixel row of its tile
                    // (+19). Types 1 and 6 are also centred (+10).
                    if ((config[entityType + 19] & 2) == 0)
                    {
                        if (cell == 1 || cell == 6)
                        {
                            entities[freeSlotBase + 17] += 10;
                        }
                        entities[freeSlotBase + 18] += 19;
                    }
                    entities[freeSlotBase + 0] = entities[freeSlotBase + 17]; // start same as original
                    entities[freeSlotBase + 1] = entities[freeSlotBase + 18];
                    // A nonzero field 3 marks the slot as used for findFreeSlot.
                    entities[freeSlotBase + 3] = (short) cell;
                    entities[freeSlotBase + 8] = config[entityType + 14];
                    if (cell == 1)
                    {
                        entities[freeSlotBase + 8] = startLives;
                    }
                    
                    if (cell == 20)
                    {
                        entities[freeSlotBase + 28] = 2;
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
                entities[levelStateBase + 55] = 1;
                entities[levelStateBase + 56] = (short) drawX;
                entities[levelStateBase + 57] = (short) drawY;
                tileFlags[drawX][drawY] = 4;
                tileFlags[drawX + 1][drawY] = 4;
            }
            if (cell == 38)
            {
                entities[levelStateBase + 52] = 1;
                entities[levelStateBase + 53] = (short) drawX;
                entities[levelStateBase + 54] = (short) drawY;
            }
            if (cell == 39)
            {
                entities[finishTileActive] = 1;
                entities[finishTileX] = (short) drawX;
                entities[finishTileY] = (short) drawY;
            }
            if (cell == 40)
            {
                entities[levelStateBase + 51] = 1;
            }
            if (cell == 44)
            {
                entities[levelStateBase + 49] = (short) drawX;
                entities[levelStateBase + 50] = (short) drawY;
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
                entities[doorOneTargetX] = (short) drawX;
                entities[doorOneTargetY] = (short) drawY;
            }
            if (cell == 54)
            {
                entities[doorTwoX] = (short) drawX;
                entities[doorTwoY] = (short) drawY;
            }
            if (cell == 55)
            {
                entities[doorTwoTargetX] = (short) drawX;
                entities[doorTwoTargetY] = (short) drawY;
            }
            // Cell kinds of 11 and above hold a hidden tile value plus 11, which is revealed when
            // hit.
            if (cell == 45)
            {
                cellKinds[drawX][drawY] = (byte) (11 + revealedTileA);
            }
            if (cell == 46)
            {
                cellKinds[drawX][drawY] = (byte) (11 + revealedTileB);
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
                entities[lockedTileX] = (short) drawX;
                entities[lockedTileY] = (short) drawY;
            }
            if (cell == 50)
            {
                cellKinds[drawX][drawY] = 9;
            }
            if (cell == 51)
            {
                entities[chainedWarriorX] = (short) drawX;
                entities[chainedWarriorY] = (short) drawY;
            }
            
            // The -1 record is read and skipped like any other before the loop stops.
            dataIndex += 3;
        }
        while (cell != -1);
        // The tile set is reloaded only when tileSet has changed or no image is loaded.
        if ((loadedTileSet != tileSet) || tileImage == null)
        {
            if (loadedTileSet != tileSet)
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
                Image.createImage("/t" + tileSet + ".png");
                // This is set only after a successful load, so a failed load is tried again on the
                // next call.
                loadedTileSet = tileSet;
            }
            catch (Exception e)
            {
            }
        }
        drawHud(true);
    }

    
    /**
     * Scrolls the camera horizontally toward focusX in scrollDirection (1 right, 2 left), and
     * places it vertically from focusY. Both axes are clamped to the 1280 x 240 pixel map.
     */
    private void updateCamera(
        int scrollStep,
        int catchUpStep,
        int scrollDirection,
        int focusX,
        int focusY,
        boolean snapToFocus)
    {
        int focusShift;
        // Worked example: viewWidth 160 gives quarterWidth 40. Moving right keeps the focus at
        // least 40 pixels from the left edge; moving left keeps it at most 120 from the left edge.
        int quarterWidth = viewWidth / 4;
        
        // The large scrollStep makes the first step overshoot, so the clamps below place the camera
        // in one call.
        if (snapToFocus)
        {
            needsRedraw = true;
            cameraX = cameraY = 0;
            scrollStep = 64 * 20; // move far right
            scrollDirection = 1;
        }
        // The extra catchUpStep is added only while the focus has moved since the last call.
        focusShift = lastCameraTarget - focusX;
        if (scrollDirection == 1 && cameraX < focusX - quarterWidth)
        {
            cameraX += scrollStep;
            if (focusShift != 0)
            {
                cameraX += catchUpStep;
            }
            if (cameraX + quarterWidth > focusX)
            {
                cameraX = focusX - quarterWidth;
            }
            // This clamp comes after the focus clamp, so the map edge always wins.
            if (cameraX + viewWidth > (64 * 20))
            {
                cameraX = (64 * 20) - viewWidth;
            }
        }
        if (scrollDirection == 2 && cameraX + viewWidth > focusX + quarterWidth)
        {
            cameraX -= scrollStep;
            if (focusShift != 0)
            {
                cameraX -= catchUpStep;
            }
            if (cameraX + (quarterWidth * 3) < focusX)
            {
                cameraX = focusX - (quarterWidth * 3);
            }
            if (cameraX < 0)
            {
                cameraX = 0;
            }
        }
        
        // The focus sits three quarters of the way down the view; with viewHeight 180, cameraY =
        // focusY - 135.
        cameraY = focusY - ((viewHeight / 4) * 3);
        if (cameraY + viewHeight > (12 * 20))
        {
            cameraY = (12 * 20) - viewHeight;
        }
        if (cameraY < 0)
        {
            cameraY = 0;
        }
        lastCameraTarget = focusX;
    }

    
    // returns the first slot in firstSlot..lastSlot whose box overlaps the slot's box, else 0
    private int findOverlappingSprite(
        int slot,
        int firstSlot,
        int lastSlot)
    {
        overlapBase = slot << 5; // * 32
        // Field 2 is the sprite frame. Frame 0 has no box, so nothing can overlap it.
        if ((boxFrame = entities[overlapBase + 2]) == 0)
        return 0;
        
        // The box is the position minus the frame's left and top offsets, extended by the frame's
        // width and height.
        leftEdge = entities[overlapBase + 0] -
        spriteAnchorX[boxFrame];
        topEdge = entities[overlapBase + 1] -
        spriteAnchorY[boxFrame];
        rightEdge =
        leftEdge + spriteWidths[boxFrame];
        bottomEdge =
        topEdge + spriteHeights[boxFrame];
        
        // All comparisons are inclusive, so boxes that only touch count as overlapping.
        for (probeSlot = firstSlot; probeSlot <= lastSlot; probeSlot++)
        {
            probeBase = probeSlot << 5; // * 32
            if ((boxFrame = entities[probeBase + 2]) != 0)
            {
                probeTop = entities[probeBase + 1] -
                spriteAnchorY[boxFrame];
                if (bottomEdge >= probeTop)
                {
                    probeBottom =
                    probeTop + spriteHeights[boxFrame];
                    if (topEdge <= probeBottom)
                    {
                        probeLeft = entities[probeBase + 0] -
                        spriteAnchorX[boxFrame];
                        if (rightEdge >= probeLeft)
                        {
                            probeRight = probeLeft + spriteWidths[boxFrame];
                            if (leftEdge <= probeRight)
                            {
                                return probeSlot;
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
        // On success this also sets freeSlotBase to the slot's first field, which callers then
        // write through. On -1, freeSlotBase keeps its previous value.
        foundSlot = -1;
        for (int index = from; index <= to; index++)
        {
            if (entities[index * 32 + 3] == 0)
            {
                foundSlot = index;
                freeSlotBase = foundSlot * 32;
                break;
            }
        }
        return foundSlot;
    }

    
    /**
     * Zeroing field 3 also makes the slot free for findFreeSlot.
     */
    private void clearSlot(int slot)
    {
        slot *= 32;
        for (int index = 0; index < 32; index++)
        entities[slot++] = 0;
    }

    
    /**
     * Runs the projectiles in slots 65 to 73. Field 10 is the state: 0 sets up, 1 moves and
     * collides, 2 clears the slot on the next pass.
     */
    private void updateProjectiles()
    {
        for (int slot = 65; slot <= 73; slot++)
        {
            byte collided = 0;
            
            entityBase = slot << 5;
            entityType = entities[entityBase + 3]; // type
            if (entityType != 0)
            {
                typeBase = entityType * projectileTableColumns;
                direction = entities[entityBase + 4]; // direction
                switch (entities[entityBase + 10]) // state
                {
                    case 0:
                        // A lifetime already set, such as one written at spawn, is kept.
                        if (entities[entityBase + 11] == 0)
                        {
                            entities[entityBase + 11] = projectileTable[typeBase + 8];
                        }
                        // Direction 1 uses frame range columns 2 and 3; any other direction uses
                        // columns 0 and 1.
                        spriteId = projectileTable[typeBase + 0];
                        if (direction == 1)
                        {
                            spriteId = projectileTable[typeBase + 2];
                        }
                        entities[entityBase + 2] = (short) spriteId; // sprite base
                        entities[entityBase + 10] = 1;
                        break;
                        
                    case 1:
                        // Field 7 counts ticks; a delay of 2 shows each frame for 3 ticks before
                        // wrapping within its range.
                        if (entities[entityBase + 7] == projectileTable[typeBase + 4])
                        {
                            entities[entityBase + 7] = 0;
                            entities[entityBase + 2]++; // next sprite
                            if (direction == 2)
                            {
                                if (entities[entityBase + 2] > projectileTable[typeBase + 1])
                                {
                                    entities[entityBase + 2] = projectileTable[typeBase + 0];
                                }
                            }
                            else
                            {
                                if (entities[entityBase + 2] > projectileTable[typeBase + 3])
                                {
                                    entities[entityBase + 2] = projectileTable[typeBase + 2];
                                }
                            }
                        }
                        else
                        {
                            entities[entityBase + 7]++;
                        }
                        
                        cell = projectileTable[typeBase + 5]; // speed
                        // Flag bit 1 selects ground-bound movement that stops at walls and then
                        // falls.
                        if ((projectileTable[typeBase + 7] & 1) != 0)
                        {
                            // Once the lifetime is negative, field 12 is set to -1, which stops
                            // further knockback.
                            if (
                            entities[entityBase + 11] < 0)
                            {
                                entities[entityBase + 12] = -1;
                            }
                            else
                            {
                                entities[entityBase + 11]--;
                                if (direction == 2)
                                {
                                    cell = -cell; // go left
                                }
                                drawX = entities[entityBase + 0];
                                // stop at the map edges and at solid tiles
                                if (drawX + cell < 0 ||
                                ((drawX + cell) / 20) > 63 ||
                                tileFlags[(drawX + cell) / 20][entities[entityBase + 1] / 20] == 4)
                                {
                                    entities[entityBase + 11] = 0;
                                    entities[entityBase + 12] = -1;
                                }
                            }
                            if (entities[entityBase + 11] > 0)
                            {
                                entities[entityBase + 0] += cell; // movex
                            }
                            else
                            {
                                // Field 12 indexes knockback, the push in pixels for each tick. It
                                // stops at the table's end.
                                if (
                                entities[entityBase + 12] != -1 && entities[entityBase + 12] < knockback.length)
                                {
                                    if (direction == 1)
                                    {
                                        entities[entityBase + 0] += knockback[entities[entityBase + 12]];
                                    }
                                    if (direction == 2)
                                    {
                                        entities[entityBase + 0] -= knockback[entities[entityBase + 12]];
                                    }
                                    entities[entityBase + 12]++;
                                }
                                drawX = entities[entityBase + 0];
                                
                                // fall up to 6 pixels per frame
                                int step = 1;
                                while (step <= 6)
                                {
                                    if (entities[entityBase + 1] + 1 < 12 * 20 &&
                                    tileFlags[drawX / 20][(entities[entityBase + 1] + 1) / 20] < 4)
                                    {
                                        entities[entityBase + 1]++;
                                        step++;
                                    }
                                    else
                                    {
                                        // Landing on a solid tile spawns a type -1 effect in slots
                                        // 50 to 57. Reaching the map bottom spawns nothing. Either
                                        // way the projectile is removed next pass.
                                        if (entities[entityBase + 1] + 1 < 12 * 20)
                                        {
                                            foundSlot = findFreeSlot(50, 57);
                                            if (foundSlot != -1)
                                            {
                                                entities[freeSlotBase + 0] = entities[entityBase + 0]; // x
                                                entities[freeSlotBase + 1] = entities[entityBase + 1]; // y
                                                entities[freeSlotBase + 9] = entities[entityBase + 9];
                                                entities[freeSlotBase + 3] = -1;
                                                // bombOwnerField is field 27, the owner, which is
                                                // carried over to the effect.
                                                entities[freeSlotBase + bombOwnerField] = entities[entityBase + 27];
                                            }
                                        }
                                        entities[entityBase + 10] = 2;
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
                                entities[entityBase + 0] -= cell;
                            }
                            if (direction == 1)
                            {
                                entities[entityBase + 0] += cell;
                            }
                            if (--entities[entityBase + 11] <= 0)
                            {
                                entities[entityBase + 10] = 2;
                            }
                            else
                            {
                                if (entities[entityBase + 0] < 0
                                || entities[entityBase + 0] >= (64 * 20))
                                {
                                    entities[entityBase + 10] = 2;
                                }
                            }
                        }
                        break;
                        
                    case 2:
                        clearSlot(slot);
                        continue;
                }
                
                tileX = entities[entityBase + 0] / 20;
                tileY = entities[entityBase + 1] / 20;
                // Guards the column index; a projectile outside columns 0 to 63 skips tile collision.
                if (tileX >= 0 && tileX < 64
                && tileFlags[tileX][tileY] == 4)
                {
                    collided = 1;
                    cell =
                    tileTypes[tileX][tileY];
                    // A nonzero tileAfterHit entry replaces the hit tile with that tile value.
                    if (tileAfterHit[cell] != 0)
                    {
                        tileTypes[tileX][tileY] = tileAfterHit[cell];
                        needsRedraw = true;
                    }
                    
                    // Only kind-1 projectiles open doors, and only while the player (slot 49) is
                    // in state 1. The player is put in state 16 with the paired door's tile in
                    // fields 25 and 26.
                    if (entities[entityBase + 9] == 1 &&
                    tileX == entities[doorOneX] &&
                    tileY == entities [doorOneY])
                    {
                        if (entities[playerBase + 10/* state */] == 1)
                        {
                            entities[playerBase + 25] = entities[doorOneTargetX];
                            entities[playerBase + 26] = entities[doorOneTargetY];
                            entities[playerBase + 10] = 16;
                            tileTypes[tileX][tileY] = emptyTile;
                            entities[hitDoorPending] = 1;
                            entities[hitDoorTimer] = 10;
                            entities[hitDoorX] = (short) tileX;
                            entities[hitDoorY] = (short) tileY;
                            needsRedraw = true;
                        }
                    }
                    else
                    {
                        if (entities[entityBase + 9] == 1 &&
                        tileX == entities[doorTwoX] &&
                        tileY == entities [doorTwoY])
                        {
                            if (entities[playerBase + 10/* state */] == 1)
                            {
                                entities[playerBase + 25] = entities[doorTwoTargetX];
                                entities[playerBase + 26] = entities[doorTwoTargetY];
                                entities[playerBase + 10] = 16;
                                tileTypes[tileX][tileY] = emptyTile;
                                entities[hitDoorPending] = 1;
                                entities[hitDoorTimer] = 10;
                                entities[hitDoorX] = (short) tileX;
                                entities[hitDoorY] = (short) tileY;
                                needsRedraw = true;
                            }
                        }
                    }
                    
                    cell = cellKinds[tileX][tileY];
                    
                    // Reveals the hidden tile and makes it passable. On tile set 2, a revealed
                    // goldTile cell becomes kind 10.
                    if (cell >= 11)
                    {
                        cellKinds[tileX][tileY] = 0;
                        
                        cellValue = tileTypes[tileX][tileY];
                        if (tileSet == 2 &&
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
                                entities[freeSlotBase + 28] = 4;
                                entities[freeSlotBase + 3] = -1;
                                drawX = entities[pickupX] * 20; // x
                                drawY = entities[pickupY] * 20 + 19;
                                entities[freeSlotBase + 0] = (short) drawX;
                                entities[freeSlotBase + 1] = (short) drawY;
                                
                                entities[messageShown] = 1;
                                entities[messageTimer] = 35;
                                
                                currentMessage = messages[1];
                            }
                            needsRedraw = true;
                        }
                        else
                        {
                            // Kind 8 (record 48) opens the record 49 tile and turns it into
                            // unlockedTile.
                            if (cell == 8)
                            {
                                tileTypes[tileX][tileY] = emptyTile; // Empty out the square
                                cellKinds[tileX][tileY] = 0;
                                tileFlags[entities[lockedTileX]][entities[lockedTileY]] = 0; // Make it passable
                                
                                tileTypes[entities[lockedTileX]][entities[lockedTileY]] = unlockedTile;
                                
                                needsRedraw = true;
                                entities[messageShown] = 1;
                                entities[messageTimer] = 35;
                                
                                currentMessage = messages[2];
                            }
                            else
                            {
                                if (cell == 9)
                                {
                                    tileTypes[tileX][tileY] = emptyTile; // Empty out the square
                                    cellKinds[tileX][tileY] = 0;
                                    entities[warriorFreed] = 1;
                                    entities[chainedWarriorX] = (short) tileX;
                                    entities[chainedWarriorY] = (short) tileY;
                                    needsRedraw = true;
                                    
                                    addScore(pointValues[15]);
                                    entities[messageShown] = 1;
                                    entities[messageTimer] = 35;
                                    
                                    currentMessage = messages[5];
                                }
                            }
                        }
                    }
                }
                
                // Kind-8 projectiles damage slots 48 to 49 in state 1 with field 30 clear. They
                // pass on the owner in field 27.
                if (entities[entityBase + 9] == 8)
                {
                    foundSlot = findOverlappingSprite(slot, 48, 49);
                    if (foundSlot != 0
                    && entities[(foundSlot << 5) + 30] == 0
                    && entities[(foundSlot << 5) + 10] == 1)
                    {
                        otherBase = foundSlot * 32;
                        entities[otherBase + 5] -= projectileTable[typeBase + 6];
                        
                        entities[otherBase + 27] = entities[entityBase + 27];
                        
                        collided = 1;
                    }
                }
                
                // Kinds 1 and 7 damage slots 32 to 47 with field 30 clear, unless the target is in
                // state 16.
                if (entities[entityBase + 9] == 1 || entities[entityBase + 9] == 7)
                {
                    foundSlot = findOverlappingSprite(slot, 32, 47);
                    if (foundSlot != 0)
                    {
                        otherBase = foundSlot << 5; // * 32
                        if (entities[otherBase + 30] == 0 &&
                        entities[otherBase + 10] != 16)
                        {
                            entities[otherBase + 5] -= projectileTable[typeBase + 6];
                            
                            entities[otherBase + 27] = entities[entityBase + 27];
                            
                            collided = 1; // avoid further collision
                        }
                    }
                }
                
                // Projectile-to-projectile checks run only if nothing was hit yet.
                if (collided == 0)
                {
                    foundSlot = findOverlappingSprite(slot, 65, 73);
                    // The search range includes this slot, and a sprite always overlaps itself, so
                    // it must be skipped.
                    if (foundSlot != 0 && foundSlot != slot)
                    {
                        clearSlot(foundSlot);
                        collided = 1;
                    }
                    
                    foundSlot =
                    findOverlappingSprite(slot, 17, 20);
                    if (foundSlot != 0)
                    {
                        collided = 1;
                    }
                }
                
                // On any hit, column 9 names a type to spawn at the impact point in slots 74 to
                // 81. The projectile itself is cleared.
                if (collided == 1)
                {
                    if (projectileTable[typeBase + 9] != 0)
                    {
                        foundSlot = findFreeSlot(74, 81);
                        if (foundSlot != -1)
                        {
                            entities[freeSlotBase + 0] = entities[entityBase + 0]; // x & y same as original
                            entities[freeSlotBase + 1] = entities[entityBase + 1];
                            entities[freeSlotBase + 9] = entities[entityBase + 9];
                            entities[freeSlotBase + 3] = projectileTable[typeBase + 9];
                            entities[freeSlotBase + 27] = entities[entityBase + 27];
                        }
                    }
                    clearSlot(slot);
                }
            }
        }
    }

    // Blasts in slots 74..81: deal damage on their first frame, then animate and expire.
    private void updateBlasts() {
        for (int i = 74; i <= 81; i++) {
            entityBase = i << 5;
            if (entities[entityBase + 3] != 0) {
                // Four shorts per blast type: first frame, last frame, frame delay and
                // damage.
                typeBase = entities[entityBase + 3] << 2;
                switch (entities[entityBase + 10]) {
                    case 0:
                        entities[entityBase + 2] = blastTable[typeBase + 0];
                        // Field 9 selects the targets. Value 8 hits only the player slot 49, and
                        // only while it is in state 1 with field 30 zero. Values 1 and 7 hit slots
                        // 32..47 and trigger fake crystals in 30..31.
                        if (entities[entityBase + 9] == 8) {
                            foundSlot = findOverlappingSprite(i, 49, 49);
                            if (foundSlot != 0 && entities[(foundSlot << 5) + 30] == 0 && entities[(foundSlot << 5) + 10] == 1) {
                                otherBase = foundSlot << 5;
                                entities[otherBase + 5] -= blastTable[typeBase + 3];
                                entities[otherBase + 27] = entities[entityBase + 27];
                            }
                        }
                        if (entities[entityBase + 9] == 1 || entities[entityBase + 9] == 7) {
                            foundSlot = findOverlappingSprite(i, 32, 47);
                            if (foundSlot != 0) {
                                otherBase = foundSlot << 5;
                                if (entities[otherBase + 30] == 0) {
                                    entities[otherBase + 5] -= blastTable[typeBase + 3];
                                    entities[otherBase + 27] = (short) i;
                                }
                            }
                            foundSlot = findOverlappingSprite(i, 30, 31);
                            if (foundSlot != 0) {
                                // Field 28 set to 1 is what makes updateFakeCrystals release its
                                // blast and remove the fake crystal.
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
                        if (entities[entityBase + 7] == blastTable[typeBase + 2]) {
                            entities[entityBase + 7] = 0;
                            entities[entityBase + 2]++;
                            if (entities[entityBase + 2] > blastTable[typeBase + 1]) {
                                clearSlot(i);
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
                cellFlags[entities[entityBase + 0] / 20][entities[entityBase + 1] / 20] = 1;
                conditionMet = false;
                // The fuse fires only when the counter equals bombFuseTicks exactly. With the
                // counter starting at zero, that is after 500 ticks.
                if (entities[entityBase + bombFuseField] == bombFuseTicks) {
                    conditionMet = true;
                }
                foundSlot = findOverlappingSprite(i, 32, 47);
                if (foundSlot != 0) {
                    conditionMet = true;
                }
                foundSlot = findOverlappingSprite(i, 30, 31);
                if (foundSlot != 0) {
                    conditionMet = true;
                }
                if (conditionMet) {
                    foundSlot = findFreeSlot(74, 81);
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
                    cellFlags[entities[entityBase + 0] / 20][entities[entityBase + 1] / 20] = 0;
                    cellFlags[entities[entityBase + 0] / 20][entities[entityBase + 1] / 20] = 0;
                    clearSlot(i);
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
        typeBase = 224;
        for (int i = 17; i <= 20; i++) {
            entityBase = i << 5;
            if (entities[entityBase + 3] != 0) {
                moveStep = 0;
                drawX = entities[entityBase + 0];
                tileX = drawX / 20;
                drawY = entities[entityBase + 1];
                tileY = drawY / 20;
                direction = entities[entityBase + 4];
                switch (entities[entityBase + 10]) {
                    case 0:
                        // Collect the stop rows of this column
                        cellFlags[tileX][tileY] = 2;
                        dx = 0;
                        spriteId = 0;
                        while (spriteId < 12) {
                            if (cellFlags[tileX][spriteId] == 2) {
                                entities[entityBase + 21 + dx] = (short) spriteId;
                                if (tileY == spriteId) {
                                    entities[entityBase + 11] = (short) dx;
                                }
                                dx++;
                            }
                            spriteId++;
                        }
                        entities[entityBase + 12] = (short) (dx - 1);
                        // Frame is the base frame plus tileSet - 1.
                        entities[entityBase + 2] = (short) (config[typeBase + 0] + (tileSet - 1));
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
                            moveStep = -config[typeBase + 3];
                        }
                        if (direction == 1) {
                            moveStep = config[typeBase + 3];
                        }
                        break;
                    case 3:
                        // Wait at the stop
                        entities[entityBase + 19]++;
                        // The wait lasts config[typeBase + 2] ticks, then state 1 picks the next
                        // stop.
                        if (entities[entityBase + 19] == config[typeBase + 2]) {
                            entities[entityBase + 19] = 0;
                            entities[entityBase + 10] = 1;
                        }
                        break;
                    default:
                        break;
                }
                if (entities[entityBase + 10] != 3) {
                    cell = drawX + config[typeBase + 4];
                    otherBase = playerBase;
                    if (entities[entityBase + 1] - 1 == entities[otherBase + 1] && entities[otherBase + 0] > drawX && entities[otherBase + 0] < cell) {
                        entities[otherBase + 1] = (short) (entities[entityBase + 1] - 1 + moveStep);
                        entities[otherBase + 29] |= 2;
                    }
                    spriteId = 21;
                    while (spriteId <= 23) {
                        otherBase = spriteId * 32;
                        if (entities[otherBase + 5] != 0 && entities[entityBase + 1] - 1 == entities[otherBase + 1] && entities[otherBase + 0] > drawX && entities[otherBase + 0] < cell) {
                            entities[otherBase + 1] = (short) (entities[entityBase + 1] - 1 + moveStep);
                            entities[otherBase + 29] |= 2;
                        }
                        spriteId++;
                    }
                    spriteId = 32;
                    while (spriteId <= 47) {
                        otherBase = spriteId * 32;
                        if (entities[otherBase + 5] > 0 && entities[entityBase + 1] - 1 == entities[otherBase + 1] && entities[otherBase + 0] > drawX && entities[otherBase + 0] < cell) {
                            actionDone = entities[otherBase + 3] << 5;
                            // Enemies ride only if their type has flag 0x400 in config word 19.
                            // The type's block starts at type << 5.
                            if ((config[actionDone + 19] & 0x400) != 0) {
                                entities[otherBase + 1] = (short) (entities[entityBase + 1] - 1 + moveStep);
                                entities[otherBase + 29] |= 2;
                            }
                        }
                        spriteId++;
                    }
                }
                entities[entityBase + 1] += moveStep;
                tileY = entities[entityBase + 1] / 20;
                // A platform stops only when its y lands exactly on a multiple of 20 inside the
                // target row. So the speed in config[typeBase + 3] must divide 20, and the start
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
    private void updateCarts() {
        typeBase = 160;
        for (int i = 21; i <= 23; i++) {
            entityBase = i << 5;
            if (entities[entityBase + 3] != 0) {
                conditionMet = false;
                switch (entities[entityBase + 10]) {
                    case 0:
                        entities[entityBase + 5] = 70;
                        entities[entityBase + 2] = config[typeBase + 0];
                        entities[entityBase + 10] = 1;
                        // fall through
                    case 1:
                        if ((entities[entityBase + 29] & 2) != 0) {
                            // Snaps x to the tile centre, for example 47 becomes 50. Setting
                            // conditionMet here ends the player's push in this tick.
                            entities[entityBase + 0] = (short) (entities[entityBase + 0] / 20 * 20 + 10);
                            conditionMet = true;
                        } else {
                            // x + 7 is the leading edge. Reaching x 1280 (64 tiles of 20) or a
                            // tile of value 4 stops the push.
                            if (entities[entityBase + 0] + 7 >= 1280 || tileFlags[(entities[entityBase + 0] + 7) / 20][entities[entityBase + 1] / 20] == 4) {
                                entities[entityBase + 0] = (short) (entities[entityBase + 0] / 20 * 20 + 10);
                                conditionMet = true;
                            }
                            cell = tileFlags[entities[entityBase + 0] / 20][(entities[entityBase + 1] + 1) / 20];
                            // Tile values below 2 under the object mean nothing supports it. The
                            // player's grip (player field 16) is released before the fall starts.
                            if (cell < 2) {
                                // Nothing below: start falling
                                spriteId = entities[playerBase + 16];
                                if (spriteId == i) {
                                    entities[playerBase + 16] = 0;
                                }
                                if (entities[entityBase + 15] == i) {
                                    entities[(entities[entityBase + 15] << 5) + 15] = 0;
                                }
                                entities[entityBase + 2] = config[typeBase + 7];
                                entities[entityBase + 10] = 2;
                                conditionMet = true;
                            }
                        }
                        break;
                    case 2:
                        if (entities[entityBase + 7] >= config[typeBase + 9]) {
                            entities[entityBase + 7] = 0;
                            entities[entityBase + 2]++;
                            if (entities[entityBase + 2] > config[typeBase + 8]) {
                                entities[entityBase + 2] = config[typeBase + 7];
                            }
                        } else {
                            entities[entityBase + 7]++;
                        }
                        tileX = entities[entityBase + 0] / 20;
                        spriteId = 1;
                        while (spriteId <= 6) {
                            // The object falls up to 6 pixels a tick, one at a time, so every step
                            // can hit an enemy in 32..47 that lies lower than the object. A hit
                            // takes 250 from field 5 and names this slot as the cause. A tile of 3
                            // or more lands it; reaching y 240 removes it.
                            if (entities[entityBase + 1] + 1 < 240 && tileFlags[tileX][(entities[entityBase + 1] + 1) / 20] < 3) {
                                entities[entityBase + 1]++;
                                foundSlot = findOverlappingSprite(i, 32, 47);
                                if (foundSlot != 0) {
                                    otherBase = foundSlot << 5;
                                    if (entities[entityBase + 1] < entities[otherBase + 1]) {
                                        entities[otherBase + 27] = (short) i;
                                        entities[otherBase + 5] -= 250;
                                    }
                                }
                            } else if (entities[entityBase + 1] + 1 < 240) {
                                entities[entityBase + 2] = config[typeBase + 2];
                                entities[entityBase + 10] = 3;
                            } else {
                                clearSlot(i);
                            }
                            spriteId++;
                        }
                        break;
                    case 3:
                        if (entities[entityBase + 7] >= config[typeBase + 6]) {
                            entities[entityBase + 7] = 0;
                            entities[entityBase + 2]++;
                            if (entities[entityBase + 2] > config[typeBase + 3]) {
                                // The explosion comes only after the landing animation passes
                                // config[typeBase + 3].
                                addEffect(entities[entityBase + 0], entities[entityBase + 1], config[typeBase + 4], false);
                                clearSlot(i);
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
                    spriteId = entities[playerBase + 16];
                    if (conditionMet) {
                        if (spriteId == i) {
                            entities[playerBase + 16] = 0;
                        }
                    } else if (spriteId == i) {
                        // Follow the player while being pushed and animate when moved
                        entities[entityBase + 0] = (short) (entities[playerBase + 0] + 13);
                        drawX = entities[entityBase + 0];
                        if (drawX != entities[entityBase + 19]) {
                            if (entities[entityBase + 20] >= config[typeBase + 5]) {
                                entities[entityBase + 20] = 0;
                                entities[entityBase + 2]++;
                                if (entities[entityBase + 2] == config[typeBase + 1]) {
                                    entities[entityBase + 2] = config[typeBase + 0];
                                }
                            } else {
                                entities[entityBase + 20]++;
                            }
                        }
                        entities[entityBase + 19] = (short) drawX;
                    }
                } else {
                    // With no energy left the grip is dropped and the object goes to the explode
                    // state.
                    if (entities[playerBase + 16] == i) {
                        entities[playerBase + 16] = 0;
                    }
                    entities[entityBase + 2] = config[typeBase + 2];
                    entities[entityBase + 10] = 3;
                }
            }
        }
    }

    // Slots 24..29: objects that ride on their carrier or fall, and respawn at their
    // start position once they drop out of the level.
    private void updateCrystals() {
        typeBase = 192;
        loopIndex = 24;
        while (loopIndex <= 29) {
            entityBase = loopIndex << 5;
            if (entities[entityBase + 3] != 0) {
                // Bit 1 of field 29 is cleared first and set again only in states 0 and 1, so
                // other states never leave it set.
                entities[entityBase + 29] &= 0xfffe;
                switch (entities[entityBase + 10]) {
                    case 0:
                        entities[entityBase + 2] = config[typeBase];
                        entities[entityBase + 10] = 1;
                        // fall through
                    case 1:
                        entities[entityBase + 29] |= 1;
                        // Field 15 names the carrier. The link holds only while the carrier's
                        // field 15 points back at this slot; otherwise it is dropped and the
                        // crystal restarts from state 0.
                        if (entities[entityBase + 15] != 0) {
                            otherBase = entities[entityBase + 15] << 5;
                            if (entities[otherBase + 15] == loopIndex) {
                                // A crystal carried by the player is shown with frame 0 at the
                                // player's position. Carrier 91 leaves it where it is. Any other
                                // carrier shows it 1 pixel right and 9 pixels above the carrier.
                                if (entities[entityBase + 15] == 49) {
                                    entities[entityBase + 2] = 0;
                                    entities[entityBase + 0] = entities[playerBase + 0];
                                    entities[entityBase + 1] = entities[playerBase + 1];
                                } else if (entities[entityBase + 15] != 91) {
                                    if (entities[entityBase + 7] == config[typeBase + 2]) {
                                        entities[entityBase + 7] = 0;
                                        entities[entityBase + 2]++;
                                    } else {
                                        entities[entityBase + 7]++;
                                    }
                                    if (entities[entityBase + 2] > config[typeBase + 1]) {
                                        entities[entityBase + 2] = config[typeBase];
                                    }
                                    entities[entityBase + 0] = (short) (entities[otherBase + 0] + 1);
                                    entities[entityBase + 1] = (short) (entities[otherBase + 1] - 9);
                                }
                            } else {
                                entities[entityBase + 15] = 0;
                                entities[entityBase + 10] = 0;
                            }
                        } else {
                            if (entities[entityBase + 7] == config[typeBase + 2]) {
                                entities[entityBase + 7] = 0;
                                entities[entityBase + 2]++;
                            } else {
                                entities[entityBase + 7]++;
                            }
                            if (entities[entityBase + 2] > config[typeBase + 1]) {
                                entities[entityBase + 2] = config[typeBase];
                            }
                            tileX = entities[entityBase + 0] / 20;
                            cell = tileFlags[tileX][(entities[entityBase + 1] + 1) / 20];
                            // Tile values below 4 underneath let it fall up to 5 pixels a tick.
                            // The fall stops above a value-4 tile or at y 240, and y 240 sends it
                            // back to its start.
                            if (cell < 4) {
                                // Fall up to 5 pixels
                                spriteId = 1;
                                while (spriteId <= 5) {
                                    entities[entityBase + 1]++;
                                    if (entities[entityBase + 1] >= 240 || tileFlags[entities[entityBase + 0] / 20][(entities[entityBase + 1] + 1) / 20] == 4) {
                                        break;
                                    }
                                    spriteId++;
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
                        entities[entityBase + 2] = config[typeBase + 3];
                        entities[entityBase + 10] = 3;
                        break;
                    case 3:
                        // States 3 and 4 step the frame by frameParity until it passes
                        // config[typeBase + 4].
                        // State 3 also moves the crystal to its start position.
                        entities[entityBase + 2] += frameParity;
                        if (entities[entityBase + 2] > config[typeBase + 4]) {
                            // Back to the start position
                            entities[entityBase + 0] = entities[entityBase + 17];
                            entities[entityBase + 1] = entities[entityBase + 18];
                            entities[entityBase + 2] = config[typeBase + 3];
                            entities[entityBase + 10] = 4;
                        }
                        break;
                    case 4:
                        entities[entityBase + 2] += frameParity;
                        if (entities[entityBase + 2] > config[typeBase + 4]) {
                            entities[entityBase + 10] = 0;
                        }
                        break;
                    default:
                        break;
                }
                entities[entityBase + 27] = 0;
            }
            loopIndex++;
        }
    }

    // Slots 30..31: animate, and when triggered leave a projectile behind and disappear.
    private void updateFakeCrystals() {
        typeBase = 544;
        loopIndex = 30;
        while (loopIndex <= 31) {
            entityBase = loopIndex << 5;
            update:
            {
                if (entities[entityBase + 3] != 0) {
                    switch (entities[entityBase + 10]) {
                        case 0:
                            entities[entityBase + 2] = config[typeBase + 1];
                            entities[entityBase + 9] = config[typeBase + 18];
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
                        if (entities[entityBase + 7] == config[typeBase + 2]) {
                            entities[entityBase + 7] = 0;
                            entities[entityBase + 2]--;
                        } else {
                            entities[entityBase + 7]++;
                        }
                        if (entities[entityBase + 2] < config[typeBase + 0]) {
                            entities[entityBase + 2] = config[typeBase + 1];
                        }
                    }
                    // Cycle counter 0..35
                    if (entities[entityBase + 6]++ >= 35) {
                        entities[entityBase + 6] = 0;
                    }
                    if (entities[entityBase + 28] == 1) {
                        foundSlot = findFreeSlot(74, 81);
                        if (foundSlot != -1) {
                            entities[freeSlotBase + 0] = entities[entityBase + 0];
                            entities[freeSlotBase + 1] = entities[entityBase + 1];
                            entities[freeSlotBase + 9] = entities[entityBase + 9];
                            // The released blast takes type config word 31 and names this
                            // fake crystal as its owner.
                            entities[freeSlotBase + 3] = config[typeBase + 31];
                            entities[freeSlotBase + 27] = (short) loopIndex;
                        }
                        // The fake crystal is removed even when no blast slot is free.
                        clearSlot(loopIndex);
                    }
                }
            }
            loopIndex++;
        }
    }

private void updateGoal(){
    // damage the player when close to the marked tile.
    if(entities[levelStateBase+0x34]==1)
    {
        // Tiles are 20 pixels, so tile coordinates times 20 give pixels.
        drawX=entities[levelStateBase+0x35]*20;
        drawY=entities[levelStateBase+0x36]*20;
        victimX=playerX;
        victimY=playerY;
        diffX=Math.abs(drawX-victimX);
        diffY=Math.abs(drawY-victimY);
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
    if(entities[finishTileActive]!=0)
    {
        tileX=playerX/20;
        tileY=playerY/20;
        if(tileX==entities[finishTileX]&&tileY==entities[finishTileY])
        {
            levelFinished=true;
        }
    }
    // 448 is 14*32, so this is object 14. The else branch uses object 91 (2912 is 91*32).
    entityBase=224*2+0;
    if(entities[entityBase+3]!=0)
    {
        switch(entities[entityBase+10])
        {
        case 0:
            tileX=entities[levelStateBase+0x31];
            tileY=entities[levelStateBase+0x32];
            entities[entityBase+0]=(short) (tileX*20+20);
            entities[entityBase+1]=(short) (tileY*20+19);
            entities[entityBase+2]=48*2+45;
            entities[entityBase+10]=1;
            // This writes a 2x2 block at tileX..tileX+1 and tileY-1..tileY, so it needs tileY>=1
            // and tileX<=62. The byte casts wrap, so a exitDoorFirstTile of 127 gives -128 for the second
            // tile.
            if(exitDoorFirstTile>0)
            {
                tileTypes[tileX][tileY-1]=exitDoorFirstTile;
                tileTypes[tileX+1][tileY-1]=(byte)(exitDoorFirstTile+1);
                tileTypes[tileX][tileY]=(byte)(exitDoorFirstTile+2);
                tileTypes[tileX+1][tileY]=(byte)(exitDoorFirstTile+3);
                needsRedraw=true;
            }
            if(entities[levelStateBase+0x33]!=0)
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
            if(entities[levelStateBase+0x34]==1)
            {
                entities[levelStateBase+0x34]=0;
                if(entities[99]!=0)
                {
                    clearSlot(3);
                }
            }
            if(entities[levelStateBase+0x37]!=0)
            {
                drawX=entities[levelStateBase+0x38];
                drawY=entities[levelStateBase+0x39];
                tileFlags[drawX][drawY]=0;
                tileFlags[drawX+1][drawY]=0;
                tileTypes[drawX][drawY]=5;
                tileTypes[drawX+1][drawY]=6;
                foundSlot=findFreeSlot(32,47);
                if(foundSlot!=-1)
                {
                    entities[freeSlotBase+3]=25-7;
                    entities[freeSlotBase+8]=1;
                    entities[freeSlotBase+17]=(short) (drawX*20+22);
                    entities[freeSlotBase+18]=(short) (drawY*20+19);
                    entities[freeSlotBase+4]=-1;
                }
            }
            // 419 and 444 are fields 3 and 28 of object 13 (13*32+3, 13*32+28).
            if(entities[419]!=0)
            {
                entities[444]=1;
            }
            // show a timed message.
            entities[messageShown]=1;
            entities[messageTimer]=35;
            currentMessage=messages[7];
        // Case 0 has no break, so setup falls through and the first animation step runs in the
        // same call.
        case 1:
            entities[entityBase+2]+=frameParity;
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
                    // finish-tile check near the top of this method instead.
                    if(entities[exitTeleportDone]==0)
                    {
                        entities[exitTeleportDone]=1;
                        entities[playerBase+25]=(short)(entities[finishTileX]-3);
                        entities[playerBase+26]=entities[finishTileY];
                        entities[playerBase+10]=16;
                    }
                }
                else
                {
                    levelFinished=true;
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
                    entities[messageShown]=1;
                    entities[messageTimer]=35;
                    currentMessage=messages[8];
                    return;
                }
            }
        }
    }
    else
    {
        entityBase=2912;
        // crystalsPlaced indexes the 6-entry crystal offset tables, so it must stay 0..5 here. At 6,
        // object 91 is cleared below.
        loopIndex=entities[crystalsPlaced];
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
                            if(drawX<entities[entityBase+0]+crystalOffsetX[loopIndex])
                            {
                                entities[entityBase+21]=1;
                            }
                            if(drawX>entities[entityBase+0]+crystalOffsetX[loopIndex])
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
                    drawX=entities[entityBase+0]+crystalOffsetX[entities[entityBase+20]];
                    targetX=entities[otherBase+0];
                    if(drawX==targetX)
                    {
                        // The object rises one pixel per call until it reaches the table offset.
                        entities[otherBase+1]-- ;
                        drawY=entities[entityBase+1]-crystalOffsetY[entities[entityBase+20]];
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
                        drawX=entities[entityBase+0]+crystalOffsetX[loopIndex];
                        drawY=entities[entityBase+1]-crystalOffsetY[loopIndex];
                        // With true, the slot is 13 plus crystalsPlaced taken before the increment, so
                        // hits 0..5 use slots 13..18.
                        addEffect(drawX,drawY,config[typeBase+9],true);
                        clearSlot(direction);
                        addScore((short)80);
                        updateManaOrbs((short) drawX,(short)(drawY-2),(short)3);
                        entities[crystalsPlaced]++;
                        entities[crystalJustPlaced]=1;
                        entities[entityBase+10]=0;
                        if(entities[crystalsPlaced]==6)
                        {
                            otherBase=224*2+0;
                            entities[otherBase+3]=-1;
                            clearSlot(91);
                        }
                        if(entities[crystalsPlaced]<6)
                        {
                            entities[messageShown]=1;
                            entities[messageTimer]=35;
                            // For example, crystalsPlaced 2 gives "4" followed by messages[3]. The int
                            // is added first and then joined to the string, left to right.
                            if(6-entities[crystalsPlaced]>1)
                            {
                                currentMessage=6-entities[crystalsPlaced]+messages[3];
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

private void addEffect(int x,int y,int sprite,boolean permanent){
    // other effects take a free pooled slot 0..12; player effects use slot 13 + hit count.
        if(!permanent)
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
                    effectSpriteId[slot]=(short) sprite;
                    return;
                }
            }
        }
        else
        {
            // The timer is 1, and ageEffects only touches slots 0..12, so these slots are never
            // aged there.
            int slot=13+entities[crystalsPlaced];
            effectX[slot]=(short) x;
            effectY[slot]=(short) y;
            effectSpriteId[slot]=(short) sprite;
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
    conditionMet=false;
    // The else-if chain grants at most one bonus per call. A jump from 1900 to 5100 awards the
    // first bonus now and the second on the next scoring call.
    if(totalScore>=2000&&bonusLevel==0)
    {
        conditionMet=true;
    }
    else if(totalScore>=5000&&bonusLevel==1)
    {
        conditionMet=true;
    }
    else if(totalScore>=5*4000&&bonusLevel==2)
    {
        conditionMet=true;
    }
    if(conditionMet)
    {
        entities[playerBase+8]++;
        bonusLevel++;
        entities[extraLifeBlinkActive]=1;
        entities[messageShown]=1;
        entities[messageTimer]=35;
        currentMessage=messages[6];
    }
}

private void updateManaOrbs(short dropX,short dropY,short orbCount){
// with a count, queue that many positions; otherwise update objects 86..90 and release queued positions.
    if(orbCount>0)
    {
        for(int n=0;n<=orbCount-1;n++)
        {
            for(int queueIndex=0;queueIndex<=15;queueIndex++)
            {
                // The queue holds 16 x/y pairs, and a pair with both values zero counts as free.
                // So a (0,0) position can't be queued, and when the queue is full extra positions
                // are dropped.
                if(entities[levelStateBase+10+4+queueIndex]==0&&entities[levelStateBase+10+4+16+queueIndex]==0)
                {
                    entities[levelStateBase+10+4+queueIndex]=dropX;
                    entities[levelStateBase+10+4+16+queueIndex]=dropY;
                    break;
                }
            }
        }
    }
    else
    {
        for(int slot=86;slot<=90;slot++)
        {
            entityBase=slot<<5;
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
                    entities[entityBase+2]+=frameParity;
                    if(entities[entityBase+2]>139)
                    {
                        entities[entityBase+2]=46*3+2;
                    }
                    // step up to 12 pixels toward the player, keeping the direction.
                    dx=Math.abs(playerX-drawX);
                    dy=Math.abs(playerY-9-drawY);
                    moveSpeed=12;
                    if(dx>0||dy>0)
                    {
                        // Example: dx=30, dy=10 gives moveSpeed 12, direction 30/12=2, and a step of
                        // (12, 5). The major axis is nonzero and at least moveSpeed, so the divisor
                        // is at least 1.
                        if(dx>=dy)
                        {
                            if(moveSpeed>dx)
                            {
                                moveSpeed=(short) dx;
                            }
                            direction=dx/moveSpeed;
                            targetX=moveSpeed;
                            targetY=dy/direction;
                        }
                        else
                        {
                            if(moveSpeed>dy)
                            {
                                moveSpeed=(short) dy;
                            }
                            direction=dy/moveSpeed;
                            targetY=moveSpeed;
                            targetX=dx/direction;
                        }
                    }
                    if(drawX>playerX)
                    {
                        drawX-=targetX;
                    }
                    if(drawX<playerX)
                    {
                        drawX+=targetX;
                    }
                    if(drawY>playerY-9)
                    {
                        drawY-=targetY;
                    }
                    if(drawY<playerY-9)
                    {
                        drawY+=targetY;
                    }
                    entities[entityBase+0]=(short) drawX;
                    entities[entityBase+1]=(short) drawY;
                    foundSlot=findOverlappingSprite(slot,49,49);
                    // The object is collected only when it overlaps the player or sits exactly on
                    // the target point.
                    if(foundSlot==0&&(playerX!=drawX||playerY-9!=drawY))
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
                    clearSlot(slot);
                    continue;
                default:
                    continue;
                }
                entities[entityBase+2]+=frameParity;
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
        if(frameParity==1)
        {
            // Queued positions are released only when frameParity is 1.
            switch(entities[levelStateBase+10+0x26])
            {
            case 0:
                spriteId=entities[levelStateBase+0x0D];
                // The cursor cycles 0..15, checking one queue pair per call.
                if(++entities[levelStateBase+0x0D]==16)
                {
                    entities[levelStateBase+0x0D]=0;
                }
                if(entities[levelStateBase+10+4+spriteId]!=0||entities[levelStateBase+10+4+16+spriteId]!=0)
                {
                    entities[levelStateBase+0x2E]=(short) spriteId;
                    entities[levelStateBase+10+0x26]=1;
                }
                break;
            case 1:
                if(entities[playerBase+5]<=0)
                {
                    entities[levelStateBase+10+0x26]=0;
                    return;
                }
                // The delay counts 0..10, so the release happens on the eleventh call in state 1.
                if(entities[levelStateBase+0x2F]==10)
                {
                    entities[levelStateBase+0x2F]=0;
                    findFreeSlot(86,90);
                    if(foundSlot!=-1)
                    {
                        spriteId=entities[levelStateBase+0x2E];
                        entities[freeSlotBase+0]=entities[levelStateBase+10+4+spriteId];
                        entities[freeSlotBase+1]=entities[levelStateBase+10+4+16+spriteId];
                        entities[freeSlotBase+3]=-1;
                        entities[levelStateBase+10+4+spriteId]=0;
                        entities[levelStateBase+10+4+16+spriteId]=0;
                    }
                    entities[levelStateBase+10+0x26]=0;
                }
                else
                {
                    entities[levelStateBase+0x2F]++;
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

  /**
   * Runs the title menu, the help pages, the new game and continue choices, the timed intro and
   * the level select, one step per call, driven by screenStep. sequenceStep is the sub-step inside
   * screenStep 10 and 11. In every screen method here screenStep 0 is the setup step, so each exit
   * sets it back to 0 along with a new screenState value.
   */
  private void runTitleScreen()
  {
    if (screenStep == 0) {
      loadImage("title.png");

      drawX = (screenWidth / 2);
      drawY = (screenHeight / 2);

      drawX = (screenWidth - 15);
      drawY = (screenHeight / 2);

      // The five rows are one font height apart and centred on mid-screen. With screenHeight 208
      // and a 16-pixel font they sit at y 72, 88, 104, 120 and 136, right-aligned at x =
      // screenWidth - 15.
      menuX[0] = drawX; menuY[0] = (drawY - 2 * defaultFontHeight);
      menuX[1] = drawX; menuY[1] = (drawY - 1 * defaultFontHeight);
      menuX[2] = drawX; menuY[2] = drawY;
      menuX[3] = drawX; menuY[3] = (drawY + 1 * defaultFontHeight);
      menuX[4] = drawX; menuY[4] = (drawY + 2 * defaultFontHeight);
      screenStep = 1;

      if (!isSoundReady) {
        playMusic("astralmobile.mid");
      }
    } else if (screenStep == 1) {
      // The selection starts at the top item each time this menu is entered, including after Back.
      menuSelection = 0;
      screenStep = 2;
    } else if (screenStep == 2) {
      drawMenu(menuX.length, 1, true);
      drawLabels(false, true, "", "Select");
      if ((actionPressed) || (inputState == 1)) {
        if (menuSelection == 3) {
          screenStep = 0;
          screenState = 1;
        } else if (menuSelection == 4) {
          // Progress is stored before the MIDlet is destroyed.
          saveRecords(highestLevel);
          stopMusic();
          midlet.destroyApp(false);
          midlet.notifyDestroyed();
        } else if (menuSelection == 1) {
          clearScreen();
          screenStep = 5;
        } else if (menuSelection == 2) {
          screenStep = 0;
          screenState = HIGH_SCORES_SCREEN;
        } else if (menuSelection == 0) {
          // offer "Continue" only once a later level has been reached
          if (highestLevel > 1) {
            menuSelection = 0;
            screenStep = 3;
          } else {
            // This is reached only with menuSelection 0, which is also valid in the two-item menu.
            screenStep = 4;
          }
        }

      }

    }
    else if (screenStep == 3) {
      drawMenu(2, 2, true);
      drawLabels(true, true, "Back", "Select");
      if ((actionPressed) || (inputState == 1)) {
        if (menuSelection == 0) {
          // New Game restarts from level 1. Continue goes to the level select with its setup
          // sub-step.
          levelNumber = 1;
          screenStep = 4;
        } else if (menuSelection == 1) {
          sequenceStep = 0;
          screenStep = 11;
        }
      }
      // inputState 2 goes with the left label. Returning to state 1 also resets the selection.
      if (inputState == 2)
        screenStep = 1;
    }
    else if (screenStep == 4)
    {
      drawMenu(2, 3, true);
      drawLabels(true, true, "Back", "Select");
      if ((actionPressed) || (inputState == 1)) {
        if (menuSelection == 0) {
          screenStep = 10;
          sequenceStep = 0;
        } else if (menuSelection == 1) {
          screenStep = 0;
          screenState = 6;
        }
      }
      if (inputState == 2) {
        screenStep = 1;
      }
    } else if (screenStep == 5) {
      loadImage("bg.png");
      drawWrappedText(7, 10, 20, 10, 10, true, 13085812, false, true, false, false);
      screenStep = 6;
    } else if (screenStep == 6) {
      drawLabels(false, true, "", "Next");
      if (inputState == 1) {
        drawWrappedText(8, 10, 20, 10, 10, true, 13085812, false, true, false, false);
        screenStep = 7;
      }
    } else if (screenStep == 7) {
      drawLabels(false, true, "", "Next");
      if (inputState == 1) {
        // Half the heading width, so the heading is centred.
        drawWidth = (smallFont.stringWidth(pageTexts[11]) >> 1);
        drawWrappedText(11, screenWidth / 2 - drawWidth, 20, 10, 10, true, 13085812, false, true, false, false);

        drawX = (screenWidth / 2 - 55);
        drawY = (20 + boldFontHeight + 5 + 20);
        for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
          spriteId = helpIconIds[loopIndex];
          spriteHeight = spriteHeights[spriteId];
          drawWidth = spriteWidths[spriteId];
          // The clip is limited to one sprite cell, and the whole sheet is drawn shifted by that
          // cell's offset. The sprite's bottom edge lands on drawY.
          graphics.setClip(drawX, drawY - spriteHeight, drawWidth, spriteHeight);

          graphics.drawImage(spriteImage, drawX - spriteOffsetX[spriteId], drawY - spriteOffsetY[spriteId] - spriteHeight, Graphics.TOP | Graphics.LEFT);

          drawX += drawWidth + 11;
        }

        drawY = (20 + boldFontHeight + 30);
        drawWrappedText(9, 10, drawY, 10, 10, true, 13085812, false, true, false, true);
        screenStep = 8;
      }
    } else if (screenStep == 8) {
      drawLabels(false, true, "", "Next");
      if (inputState == 1) {
        drawWidth = (smallFont.stringWidth(pageTexts[12]) >> 1);

        drawWrappedText(12, screenWidth / 2 - drawWidth, 20, 10, 10, true, 13085812, false, true, false, false);

        drawX = (screenWidth / 2 - 50);
        drawY = (10 + boldFontHeight + 5 + 20);
        for (loopIndex = 6; loopIndex <= 11; loopIndex++) {
          spriteId = helpIconIds[loopIndex];
          spriteHeight = spriteHeights[spriteId];
          drawWidth = spriteWidths[spriteId];
          graphics.setClip(drawX, drawY - spriteHeight, drawWidth, spriteHeight);

          graphics.drawImage(spriteImage, drawX - spriteOffsetX[spriteId], drawY - spriteOffsetY[spriteId] - spriteHeight, Graphics.TOP | Graphics.LEFT);

          drawX += drawWidth + 5;
        }
        drawY = (10 + boldFontHeight + 30);
        drawWrappedText(10, 10, drawY, 10, 10, true, 13085812, false, true, false, true);
        screenStep = 9;
      }
    } else if (screenStep == 9) {
      drawLabels(false, true, "", "Next");
      if (inputState == 1)
        screenStep = 0;
    } else if (screenStep == 10) {
      // timed intro sequence: each step waits for frameTimer to run out
      switch (sequenceStep) {
      case 0:
        loadImage("bg.png");
        drawWrappedText(0, 10, 20, 10, 10, true, 13414262, false, true, false, false);
        drawLabels(false, true, "", "Next");
        sequenceStep = (byte)(sequenceStep + 1);
        break;
      case 1:
        if (inputState == 1)
          sequenceStep = (byte)(sequenceStep + 1);
        break;
      case 2:
        drawWrappedText(1, 10, 20, 10, 10, false, 13414262, false, true, false, false);
        sequenceStep = (byte)(sequenceStep + 1);
        frameTimer = 112;
        break;
      case 3:
        // The timer is decremented before the test, so a value of N advances after exactly N
        // calls. Each case must load the timer for the next case before leaving.
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          loadImage("anim/i1.png");
          graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          sequenceStep = (byte)(sequenceStep + 1);
          frameTimer = 32;
        }
        break;
      case 4:
        frameTimer = (short)(frameTimer - 1);

        if (frameTimer == 0) {
          drawWrappedText(2, 10, 20, 10, 10, false, 16777215, false, false, true, false);

          sequenceStep = (byte)(sequenceStep + 1);
          frameTimer = 144;
        }
        break;
      case 5:
        frameTimer = (short)(frameTimer - 1);

        if (frameTimer == 0) {
          graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          drawWrappedText(3, 10, screenHeight - 5 * boldFontHeight, 10, 10, false, 16777215, false, false, true, false);
          sequenceStep = (byte)(sequenceStep + 1);
          frameTimer = 80;
        }
        break;
      case 6:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          loadImage("anim/i2.png");
          graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          sequenceStep = (byte)(sequenceStep + 1);
          frameTimer = 32;
        }
        break;
      case 7:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          drawWrappedText(4, 10, 20, 10, 10, false, 16777215, false, false, true, false);
          sequenceStep = (byte)(sequenceStep + 1);
          frameTimer = 64;
        }
        break;
      case 8:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          sequenceStep = (byte)(sequenceStep + 1);
          frameTimer = 32;
        }
        break;
      case 9:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          drawWrappedText(5, 10, 20, 10, 10, false, 16777215, false, false, true, false);
          sequenceStep = (byte)(sequenceStep + 1);
          frameTimer = 176;
        }
        break;
      case 10:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);

          drawWrappedText(6, 10, 20, 10, 10, false, 16777215, false, false, true, false);
          sequenceStep = (byte)(sequenceStep + 1);
          frameTimer = 64;
        }
        break;
      case 11:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          clearScreen();
          sequenceStep = (byte)(sequenceStep + 1);
          frameTimer = 32;
        }
        break;
      case 12:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          screenStep = 0;
          screenState = 6;
        }
        break;
      }
    }
    if (screenStep == 11) {
      if (sequenceStep == 0) {
        loadImage("bg.png");
        // The shown level cycles through 1..highestLevel in both directions and starts on the
        // highest level reached.
        columnIndex = highestLevel;
        sequenceStep = 1;
      } else if (sequenceStep == 1) {
        if (releasedKey == KEY_NUM2) {
          columnIndex -= 1;
          if (columnIndex == 0)
            columnIndex = highestLevel;
          // releasedKey is cleared after use, so one value moves the level only once.
          releasedKey = 0;
        } else if ((releasedKey == KEY_NUM8) || (inputState == 2)) {
          columnIndex += 1;
          if (columnIndex > highestLevel)
            columnIndex = 1;
          releasedKey = 0;
        }
        graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawLabels(true, true, "Next", "Select");
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.setColor(0);
        // Each line is drawn in black one pixel down and right first, then in colour on top, which
        // gives a drop shadow.
        graphics.drawString("SELECT LEVEL", (screenWidth >> 1) + 1, (screenHeight >> 1) - smallFontHeight - 14, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(new StringBuffer().append("Level ").append(columnIndex).toString(), (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(13414262);
        graphics.drawString("SELECT LEVEL", screenWidth >> 1, (screenHeight >> 1) - smallFontHeight - 15, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(new StringBuffer().append("Level ").append(columnIndex).toString(), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        if ((inputState == 1) || (actionPressed)) {
          levelNumber = (byte)columnIndex;
          screenStep = 0;
          screenState = 6;
        }
      }
    }
  }

  /**
   * Draws the animated cursor beside the selected item and the items of list menuType (1 main, 2
   * game, 3 intro, 4 pause), then handles up and down. itemCount must not exceed the chosen list
   * or menuX, which has 5 slots.
   */
  private void drawMenu(int itemCount, int menuType, boolean redrawBackground)
  {
    if (redrawBackground) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    animFrame = (short)(animFrame + frameParity);
    // The index goes back to 0 once it passes the last of the 8 frames.
    if (animFrame > animFrames.length - 1) animFrame = 0;
    spriteId = animFrames[animFrame];
    drawX = (menuX[menuSelection] + 5);
    drawY = (menuY[menuSelection] + 2);

    drawX -= spriteAnchorX[spriteId];
    drawY -= spriteAnchorY[spriteId];
    drawWidth = spriteWidths[spriteId];
    spriteHeight = spriteHeights[spriteId];
    // The clip is limited to the cursor's cell, so drawing the whole sheet below shows only that
    // sprite.
    graphics.setClip(drawX, drawY, drawWidth, spriteHeight);

    drawX -= spriteOffsetX[spriteId];
    drawY -= spriteOffsetY[spriteId];
    graphics.drawImage(spriteImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);

    // The full-screen clip is restored so the item text is not cut down to the cursor cell.
    graphics.setClip(0, 0, screenWidth, screenHeight);

    graphics.setFont(defaultFont);
    for (loopIndex = 0; loopIndex <= itemCount - 1; loopIndex++) {
      if (menuType == 1) {
        text = mainMenuItems[loopIndex];
      }
      if (menuType == 2) {
        text = gameMenuItems[loopIndex];
      }
      if (menuType == 3) {
        text = introMenuItems[loopIndex];
      }
      if (menuType == 4) {
        text = pauseMenuItems[loopIndex];
      }
      graphics.setColor(0);
      graphics.drawString(text, menuX[loopIndex] + 1, menuY[loopIndex] + 1, Graphics.TOP | Graphics.RIGHT);
      if (loopIndex != menuSelection)
        graphics.setColor(16777215);
      else {
        graphics.setColor(16449536);
      }
      graphics.drawString(text, menuX[loopIndex], menuY[loopIndex], Graphics.TOP | Graphics.RIGHT);
    }
    // menuKeyDelay works as a repeat delay for moving the selection
    if (menuKeyDelay == 0) {
      if (inputDirection == 1) {
        menuSelection = (byte)(menuSelection - 1);
        // The selection wraps at both ends of the list.
        if (menuSelection < 0) menuSelection = (byte)(itemCount - 1);
        // After a move, the next 5 calls ignore inputDirection, so a held key moves the selection once
        // every 6 calls.
        menuKeyDelay = 5;
      }
      if (inputDirection == 3) {
        menuSelection = (byte)(menuSelection + 1);
        if (menuSelection > itemCount - 1) menuSelection = 0;
        menuKeyDelay = 5;
      }
    }
    else {
      menuKeyDelay = (byte)(menuKeyDelay - 1);
    }
  }

  /**
   * inputState 1 answers the right label (Yes) and inputState 2 the left label (No).
   */
  private void updateSoundPrompt() {
    if (screenStep == 0) {
      clearScreen();

      graphics.setFont(defaultFont);
      graphics.setColor(16777215);
      graphics.drawString("Do you want sound?", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
      drawLabels(true, true, "No", "Yes");
      screenStep = 1;
    } else if (screenStep == 1) {
      if ((inputState == 1) || (inputState == 2))
      {
        if (inputState == 1) {
          soundEnabled = true;
          playMusic("astralmobile.mid");
        } else {
          soundEnabled = false;
        }
        clearScreen();
        loadImage("title.png");
        graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        screenStep = 2;
        sequenceStep = 0;
        drawLabels(false, true, "", "Next");
      }
    }
    else if ((screenStep == 2) && (inputState == 1)) {
      screenStep = 0;
      screenState = 1;
    }
  }

  private void updateCreditsScreen() {
    if (screenStep == 0) {
      loadImage("bg.png");
      graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      loadImage("akson.png");
      // Widths above 132 use the 140x35 size. Example: a 176-pixel screen puts the 140-pixel logo
      // at x 18.
      if (screenWidth > 176) {
        drawWidth = 140;
        spriteHeight = 35;
      }
      else if (screenWidth > 132) {
        drawWidth = 140;
        spriteHeight = 35;
      }
      else {
        drawWidth = 90;
        spriteHeight = 22;
      }

      drawX = (screenWidth / 2 - (drawWidth >> 1));
      drawY = (screenHeight / 2 - (spriteHeight >> 1));
      graphics.drawImage(loadedImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      sequenceStep = 0;
      screenStep = 1;
      drawLabels(false, true, "", "Next");
    } else if (screenStep == 1) {
      if (sequenceStep == 0) {
        if (inputState == 1) {
          sequenceStep = 1;
          loadImage("bg.png");
          graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          graphics.setColor(13414262);
          drawWrappedText(29, screenWidth / 2, screenHeight / 2 - 4 * plainFontHeight, 10, 10, true, 13414262, true, true, false, false);

          drawLabels(false, true, "", "Next");
        }
      }
      else if ((sequenceStep == 1) && 
        (inputState == 1)) {
        screenStep = 0;
        screenState = 2;
      }
    }
  }

  /**
   * Draws the table. When enterScore is set and totalScore is at least the lowest entry, it
   * inserts the score and runs name entry. Names live in highScoreLetters, four charset indices
   * per row, with row r at r*4 to r*4+3. highScoreTexts holds the titles at 0 to 2, then row r's
   * name at 3+2r and its score at 4+2r. Each entry is drawn at the matching highScoreTextX and
   * highScoreTextY position.
   */
  private void updateHighScores(boolean enterScore)
  {
    if (screenStep == 0) {
      loadImage("bg.png");
      graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (totalScore < highScores[4])
        enterScore = false;
      if (enterScore) {
        // find the row for the new score and shift lower entries down
        for (loopIndex = 0; loopIndex < 5; loopIndex++) {
          if (totalScore == highScores[loopIndex])
          {
            highlightRow = loopIndex;
            break;
          }if (totalScore > highScores[loopIndex])
          {
            highlightRow = loopIndex;
            // Shifting from the bottom up copies each row before it is overwritten; the old row 4
            // drops off.
            for (spriteId = 4; spriteId >= highlightRow + 1; spriteId--) {
              highScores[spriteId] = highScores[(spriteId - 1)];

              for (columnIndex = 0; columnIndex < 4; columnIndex++) {
                cell = spriteId * 4;
                currentCell = (spriteId - 1) * 4;
                highScoreLetters[(cell + columnIndex)] = highScoreLetters[(currentCell + columnIndex)];
              }
            }
            break;
          }
        }

        highScores[highlightRow] = totalScore;
        // 41 is the "_" entry of charset and marks an unset letter.
        highScoreLetters[(highlightRow * 4 + 0)] = 41;
        highScoreLetters[(highlightRow * 4 + 1)] = 41;
        highScoreLetters[(highlightRow * 4 + 2)] = 41;
        highScoreLetters[(highlightRow * 4 + 3)] = 41;
        nameCursor = 0;
        screenStep = 2;
      } else {
        drawLabels(false, true, "", "Menu");
        screenStep = 1;
      }

      for (loopIndex = 0; loopIndex < 5; loopIndex++) {
        // The name string restarts from empty, so a redraw never appends to an earlier name.
        highScoreTexts[(3 + loopIndex * 2)] = "";
        for (spriteId = 0; spriteId < 4; spriteId++) {
          cell = loopIndex * 4;
          highScoreTexts[3 + loopIndex * 2] = new StringBuffer().append(highScoreTexts[3 + loopIndex * 2]).append(charset[highScoreLetters[(cell + spriteId)]]).toString();
        }

        highScoreTexts[(3 + loopIndex * 2 + 1)] = new StringBuffer().append("").append(highScores[loopIndex]).toString();
      }

      graphics.setFont(headerFont);
      for (loopIndex = 0; loopIndex < highScoreTextX.length; loopIndex++) {
        drawX = highScoreTextX[loopIndex];
        drawY = highScoreTextY[loopIndex];
        graphics.setFont(headerFont);
        graphics.setColor(0);
        graphics.drawString(highScoreTexts[loopIndex], drawX + 1, drawY + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(13414262);
        graphics.drawString(highScoreTexts[loopIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
      }

    } else if (screenStep == 1) {
      if (inputState == 1) {
        screenStep = 0;
        screenState = 2;
      }
    }
    else if (screenStep == 2) {
      // name entry: up/down change the letter, left/right move the cursor
      drawX = highScoreTextX[(3 + highlightRow * 2)];
      drawY = highScoreTextY[(3 + highlightRow * 2)];
      // The clip covers only the name slot, five 'M' widths wide. Redrawing the background there
      // erases the previous text.
      graphics.setClip(drawX, drawY, 5 * headerFont.charWidth('M'), headerFontHeight);
      graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      dataIndex = highlightRow * 4;
      currentLetter = highScoreLetters[(dataIndex + nameCursor)];

      if (letterKeyDelay == 0) {
        // Any key sets a 3-call repeat delay. Directions 1 and 3 step the letter, wrapping through
        // charset. Directions 4 and 2 move the cursor, clamped to 0..3.
        if (inputDirection != 0) letterKeyDelay = 3;
        if (inputDirection == 1) {
          currentLetter += 1;
          if (currentLetter == charset.length) currentLetter = 0;
        }
        if (inputDirection == 3) {
          currentLetter -= 1;
          if (currentLetter < 0) currentLetter = charset.length - 1;
        }
        // The letter is written back before the cursor moves, so a move keeps both slots' letters.
        highScoreLetters[(dataIndex + nameCursor)] = (byte)currentLetter;
        if (inputDirection == 4) {
          nameCursor -= 1;
          if (nameCursor < 0) nameCursor = 0;
        }
        if (inputDirection == 2) {
          nameCursor += 1;
          if (nameCursor == 4) nameCursor = 3;
        }
      }
      else {
        letterKeyDelay -= 1;
      }
      text = "";

      cursorBlinkTimer = (short)(cursorBlinkTimer + 1);
      // cursorBlinkTimer cycles 0..9, and the letter under the cursor is blanked for the first 5 of
      // every 10 calls.
      if (cursorBlinkTimer >= 10) {
        cursorBlinkTimer = 0;
      }
      for (spriteId = 0; spriteId < 4; spriteId++) {
        if ((spriteId == nameCursor) && (cursorBlinkTimer < 5))
          text = new StringBuffer().append(text).append(" ").toString();
        else {
          text = new StringBuffer().append(text).append(charset[highScoreLetters[(dataIndex + spriteId)]]).toString();
        }

      }

      graphics.setFont(headerFont);
      graphics.setColor(0);
      graphics.drawString(text, drawX + 1, drawY + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(13414262);
      graphics.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);

      if ((inputState == 1) || (actionPressed)) {
        screenStep = 0;
        isNewHighScore = false;
      }
    }
  }

  private void saveRecords(byte reachedLevel)
  {
    try {
      recordStore = RecordStore.openRecordStore("astralmobile", true);
      recordBuffer[0] = reachedLevel;
      // Record 1 must be written before the loop below reuses recordBuffer for the scores. setRecord
      // only replaces records that already exist, so records 1 to 3 must be present. Any
      // RecordStoreException ends the save with no report.
      recordStore.setRecord(recordLevelId, recordBuffer, 0, 1);

      // Record 2 holds all 21 bytes of highScoreLetters, which include the five names as charset
      // indices.
      recordStore.setRecord(recordNamesId, highScoreLetters, 0, highScoreLetters.length);

      // scores are stored as big-endian 4-byte values
      byteIndex = 0;
      // Example: 55000 is stored as the bytes 00 00 D6 D8. Five scores fill exactly the 20 bytes
      // written as record 3.
      for (loopIndex = 0; loopIndex < 5; loopIndex++) {
        scoreValue = highScores[loopIndex];
        recordBuffer[(byteIndex + 0)] = (byte)(scoreValue >> 24 & 0xFF);
        recordBuffer[(byteIndex + 1)] = (byte)(scoreValue >> 16 & 0xFF);
        recordBuffer[(byteIndex + 2)] = (byte)(scoreValue >> 8 & 0xFF);
        recordBuffer[(byteIndex + 3)] = (byte)(scoreValue >> 0 & 0xFF);
        byteIndex += 4;
      }
      recordStore.setRecord(recordScoresId, recordBuffer, 0, 20);
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException e) {
      try { recordStore.closeRecordStore(); } catch (RecordStoreException closeFailed) { }
    }
  }

  private void loadImage(String fileName) {
    // The old image is dropped and a collection is requested before the new one is created, so
    // both need not be held at once. If loading fails, loadedImage is left null.
    if (loadedImage != null)
    {
      loadedImage = null;
    }
    collectGarbage();
    try
    {
      loadedImage = Image.createImage(new StringBuffer().append("/").append(fileName).toString());
    }
    catch (Exception e) {
    }
  }

  private void collectGarbage() {
    // System.gc is only a request. The yield gives the collector and other threads a chance to
    // run.
    System.gc();
    Thread.yield();
  }

	
	private void drawLabels(boolean showLeft, boolean showRight, String leftText, String rightText)
	{
		graphics.setFont(boldFont);
		graphics.setColor(16777215);
		if(showLeft)
		{
			drawX = 0;
			drawY = screenHeight;
			// The labels sit in the screen's bottom corners.
			graphics.drawString(leftText, drawX, drawY, Graphics.BOTTOM | Graphics.LEFT);
		}
		if(showRight)
		{
			drawX = screenWidth;
			drawY = screenHeight;
			graphics.drawString(rightText, drawX, drawY, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	
	private void updateEnding()
	{
		switch(sequenceStep)
		{
			case 0:
				loadImage("bg.png");
				drawWrappedText(13, 10, screenHeight / 2, 10, 10, true, 13414262, true, true, false, false);
				++sequenceStep;
				frameTimer = 80;
			return;
			case 1:
				--frameTimer;
				if(frameTimer == 0)
				{
					loadImage("anim/i2.png");
					graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					++sequenceStep;
					frameTimer = 32;
				}
			return;
			case 2:
				--frameTimer;
				if(frameTimer == 0)
				{
					loadImage("anim/o1.png");
					graphics.drawImage(loadedImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					++sequenceStep;
					frameTimer = 64;
				}
			return;
			case 3:
				--frameTimer;
				if(frameTimer == 0)
				{
					loadImage("anim/o2.png");
					clearScreen();
					graphics.drawImage(loadedImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					++sequenceStep;
					frameTimer = 32;
				}
			return;
			case 4:
				--frameTimer;
				if(frameTimer == 0)
				{
					drawWrappedText(14, 10, 10, 10, 10, false, 16777215, false, false, true, false);
					++sequenceStep;
					frameTimer = 240;
				}
			return;
			case 5:
				--frameTimer;
				if(frameTimer == 0)
				{
					loadImage("anim/o3.png");
					graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					++sequenceStep;
					frameTimer = 32;
				}
			return;
			case 6:
				--frameTimer;
				if(frameTimer == 0)
				{
					drawWrappedText(15, 10, 20, 10, 10, false, 16777215, false, false, true, false);
					++sequenceStep;
					frameTimer = 128;
				}
			return;
			case 7:
				--frameTimer;
				if(frameTimer == 0)
				{
					clearScreen();
					loadImage("anim/o4.png");
					graphics.drawImage(loadedImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					loadImage("anim/o2.png");
					graphics.drawImage(loadedImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					drawWrappedText(16, 30, 40, 20, 20, false, 16777215, false, false, true, false);
					++sequenceStep;
					frameTimer = 48;
				}
			return;
			case 8:
				--frameTimer;
				if(frameTimer == 0)
				{
					loadImage("anim/o3.png");
					graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					++sequenceStep;
					frameTimer = 16;
				}
			return;
			case 9:
				--frameTimer;
				if(frameTimer == 0)
				{
					fillColorRect(0, 0, screenWidth, screenHeight, 255, 255, 255);
					++sequenceStep;
					frameTimer = 16;
				}
			return;
			case 10:
				--frameTimer;
				if(frameTimer == 0)
				{
					++sequenceStep;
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
					++sequenceStep;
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
					++sequenceStep;
				}
			return;
			case 13:
				// Waits here, without a timeout, until the "Next" key sets inputState to 1.
				if(inputState == 1)
				{
					clearScreen();
					++sequenceStep;
					frameTimer = 48;
				}
			return;
			case 14:
				--frameTimer;
				if(frameTimer == 0)
				{
					screenStep = 0;
					// highScores is held in descending order, so beating entry 4 means the score
					// enters the table.
					if(totalScore > highScores[4])
					{
						isNewHighScore = true;
						screenState = HIGH_SCORES_SCREEN;
					}
					else
					{
						screenState = 2;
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
	private void updatePickups(boolean spawn, short x, short y)
	{
		if(spawn)
		{
			// pickupTypePool works as a weighted table: of its 13 entries, type 1 appears 4 times,
			// type 0 three times, types 2 and 5 twice, types 3 and 4 once.
			pickupPoolIndex = Math.abs(random.nextInt()) % pickupTypePool.length;
			cell = pickupTypePool[pickupPoolIndex];
			conditionMet = true;
			if(cell == 5 && hasBlueWeapon == 0)
				conditionMet = false;
			if(cell == 2 && hasPentaklBlaster == 0)
				conditionMet = false;
			if(cell == 4 && entities[extraLifeTaken] == 1)
				conditionMet = false;
			if(cell == 3 && entities[skullDeathTaken] == 1)
				conditionMet = false;
			if(cell == 5 && entities[extraBluePowerTaken] == 1)
				conditionMet = false;
			if(cell == 5 && hasExtraBluePower == 1)
				conditionMet = false;
			// pickupMinLevels is indexed by pickup type here and gives the lowest level at which that
			// type may appear.
			if(levelNumber < pickupMinLevels[cell])
				conditionMet = false;
			if(cell == 3 && levelNumber == 5)
				conditionMet = false;
			if((cell == 3 || cell == 4) && entities[killCount] < 3)
				conditionMet = false;
			// Types 3, 4 and 5 are exclusive: while the flag at activePickupFlags + type is set, no
			// second one spawns. The flag is cleared on pickup or timeout.
			if(exclusiveFlags[cell] == 1 && entities[activePickupFlags + cell] == 1)
				conditionMet = false;
			// When randomBit is nonzero, a rejected type falls back to type 1 instead of
			// spawning nothing.
			if(conditionMet == false && randomBit != 0)
			{
				cell = 1;
				conditionMet = true;
			}
			if(conditionMet)
			{
				foundSlot = findFreeSlot(58, 64);
				// No free slot between 58 and 64 means the pickup is dropped.
				if(foundSlot == -1)
					return;
				entities[freeSlotBase + 28] = (short)cell;
				entities[freeSlotBase + 3] = -1;
				entities[freeSlotBase + 0] = x;
				entities[freeSlotBase + 1] = y;
				entities[activePickupFlags + cell] = 1;
				return;
			}
		}
		else
		{
			for(int i = 58; i <= 64; ++i)
			{
				entityBase = i << 5;
				entityType = entities[entityBase + 3];
				if(entityType == 0)
					continue;
				typeBase = entities[entityBase + 28];
				// Field 10 is the pickup state: 0 lifts it 2 units and sets its first frame once,
				// 1 animates, bobs and checks collection.
				switch(entities[entityBase + 10])
				{
					case 0:
						entities[entityBase + 1] = (short)(entities[entityBase + 1] - 2);
						entities[entityBase + 2] = pickupFirstFrames[typeBase];
						entities[entityBase + 10] = 1;
					break;
					case 1:
						entities[entityBase + 2] += frameParity;
						if(entities[entityBase + 2] > pickupLastFrames[typeBase])
							entities[entityBase + 2] = pickupFirstFrames[typeBase];
						// Field 31 toggles 0/1, so the bob steps every second update. The eight
						// bobDeltaY steps sum to zero, so after 16 updates the pickup is back at
						// its starting height.
						if(entities[entityBase + 31] == 1)
						{
							entities[entityBase + 31] = 0;
							++entities[entityBase + 6];
							if(entities[entityBase + 6] > bobDeltaY.length - 1)
								entities[entityBase + 6] = 0;
							entities[entityBase + 1] += bobDeltaY[entities[entityBase + 6]];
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
									pentaklAmmo += 8 + levelNumber / 4;
									if(levelNumber == maxLevel)
										pentaklAmmo += 5;
								}
								else if(typeBase == 3)
								{
									entities[skullDeathTaken] = 1;
									hitNearbyEnemies();
								}
								else if(typeBase == 4)
								{
									++entities[playerBase + 8];
									entities[extraLifeTaken] = 1;
									entities[extraLifeBlinkActive] = 1;
									cell = 5;
								}
								else if(typeBase == 5)
								{
									hasBlueWeapon = 2;
									hasExtraBluePower = 1;
									energy += 5;
									entities[extraBluePowerTaken] = 1;
								}
								entities[activePickupFlags + typeBase] = 0;
							}
							clearSlot(i);
						}
						// Pickups with field 8 at zero time out after exactly 1100 updates and
						// release their exclusive flag.
						if(entities[entityBase + 8] == 0)
						{
							++entities[entityBase + 11];
							if(entities[entityBase + 11] == 1100)
							{
								entities[activePickupFlags + typeBase] = 0;
								clearSlot(i);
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
	 * (playerX, playerY). The score is added once, however many are hit.
	 */
	private void hitNearbyEnemies()
	{
		for(int i = 30; i <= 47; ++i)
		{
			otherBase = i << 5;
			if(entities[otherBase + 3] == 0)
				continue;
			drawX = entities[otherBase + 0];
			drawY = entities[otherBase + 1];
			diffX = Math.abs(drawX - playerX);
			diffY = Math.abs(drawY - playerY);
			if(diffX < 140 && diffY < 200)
			{
				entities[otherBase + 27] = 49;
				entities[otherBase + 5] = -999;
				entities[otherBase + 28] = 1;
			}
		}
		addScore(skullDeathPoints);
		entities[flashSlot] = 1;
	}

	
	/**
	 * Animates slot 16 and then slot 15. The labelled block lets slot 16 leave early without
	 * skipping slot 15.
	 */
	private void updateWeaponStations()
	{
		entityBase = 512;
		blueWeaponStation:
		{
			if(entities[entityBase + 3] == 0)
				break blueWeaponStation;
			// The entity type times 32 indexes config: +0 first frame, +1 last frame, +3 pause
			// length, +4 updates per bob step.
			typeBase = entities[entityBase + 3] << 5;
			switch(entities[entityBase + 10])
			{
				case 0:
					entities[entityBase + 2] = config[typeBase];
					entities[entityBase + 10] = 1;
				break;
				case 1:
				break;
				case 2:
					--entities[entityBase + 19];
					if(entities[entityBase + 19] <= 0)
						entities[entityBase + 10] = 0;
				break blueWeaponStation;
				default:
				break blueWeaponStation;
			}
			entities[entityBase + 2] += frameParity;
			if(entities[entityBase + 2] > config[typeBase + 1])
				entities[entityBase + 2] = config[typeBase];
			// The bob only advances while the slot does not overlap the player.
			if(findOverlappingSprite(16, 49, 49) == 0)
			{
				if(entities[entityBase + 31] == config[typeBase + 4])
				{
					entities[entityBase + 31] = 0;
					++entities[entityBase + 6];
					if(entities[entityBase + 6] > bobDeltaY.length - 1)
						entities[entityBase + 6] = 0;
					entities[entityBase + 1] += bobDeltaY[entities[entityBase + 6]];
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
				entities[entityBase + 2] = config[typeBase];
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
		entities[entityBase + 2] += frameParity;
		if(entities[entityBase + 2] > config[typeBase + 1])
			entities[entityBase + 2] = config[typeBase];
		if(findOverlappingSprite(15, 49, 49) == 0)
		{
			if(entities[entityBase + 31] == config[typeBase + 4])
			{
				entities[entityBase + 31] = 0;
				++entities[entityBase + 6];
				if(entities[entityBase + 6] > bobDeltaY.length - 1)
					entities[entityBase + 6] = 0;
				entities[entityBase + 1] += bobDeltaY[entities[entityBase + 6]];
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
	 * Runs only when frameParity is 1. It steps slots 4 to 12, applying the config position offsets once
	 * on the first update.
	 */
	private void animateDecorations()
	{
		if(frameParity == 1)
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
				entityType = entities[entityBase + 3];
				typeBase = entityType << 5;
				if(entities[entityBase + 10] == 0)
				{
					entities[entityBase + 10] = 1;
					entities[entityBase + 2] = config[typeBase + 0];
					entities[entityBase + 0] += config[typeBase + 3];
					entities[entityBase + 1] += config[typeBase + 4];
					++loopIndex;
					continue;
				}
				// Field 7 is a per-slot frame delay, reloaded from config +2 each time the frame
				// advances.
				if(entities[entityBase + 7] == 0)
				{
					entities[entityBase + 7] = config[typeBase + 2];
					++entities[entityBase + 2];
					if(entities[entityBase + 2] > config[typeBase + 1])
						entities[entityBase + 2] = config[typeBase + 0];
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
		if(soundEnabled == false)
			return;
		// Any earlier player is stopped and released before a new one is created.
		stopMusic();
		try
		{
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
			musicPlayer.prefetch();
			volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
			if(volumeControl != null)
				volumeControl.setLevel(70);
			musicPlayer.start();
			isSoundReady = true;
		}
		catch(Exception exception) { }
	}

	
	private void stopMusic()
	{
		// With sound off, or no music playing, this does nothing.
		if(soundEnabled == false || isSoundReady == false)
			return;
		try
		{
			musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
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

	
	// Draws text textIndex word by word; '^' ends the text, '#' forces a line break
	private void drawWrappedText(int textIndex, int x, int y, int originX, int margin, boolean paginate, int color, boolean centered, boolean drawBackground, boolean keepScreen, boolean noClear)
	{
		// The screen is cleared only when both keepScreen and noClear are false.
		if(noClear == false && keepScreen == false)
		{
			fillScreen(2363392);
			if(drawBackground)
				graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		int wordStart = 0;
		boolean done = false;
		int maxX = screenWidth - margin;
		int pageTopY = 3 + boldFontHeight;
		int wrapBottom = (screenHeight - boldFontHeight) - 5;
		lineBuffer = "";
		text = "";
		int wordLength = 0;
		do
		{
			if(done == true)
				break;
			conditionMet = false;
			// The text must end with '^'; without it the index runs past the end of the string.
			char ch = pageTexts[textIndex].charAt(wordStart + wordLength);
			charString = (new StringBuffer().append("").append(ch)).toString();
			if(charString.equals("^") == false && charString.equals("#") == false)
				text = (new StringBuffer().append(text).append(ch)).toString();
			++wordLength;
			// A word ends at a space, '^' or '#'. The space stays part of the word, so widths
			// include it.
			if(charString.equals(" ") || charString.equals("^") || charString.equals("#"))
			{
				if(charString.equals("^"))
				{
					conditionMet = true;
					done = true;
				}
				if(charString.equals("#"))
					conditionMet = true;
				drawWidth = smallFont.stringWidth(new StringBuffer().append(lineBuffer).append(text).toString());
				// A word that would pass maxX is left out of this line and becomes the start of
				// the next one. A word that fits is moved from text into lineBuffer, so the next
				// line does not repeat it.
				if(x + drawWidth < maxX)
				{
					lineBuffer = (new StringBuffer().append(lineBuffer).append(text)).toString();
					text = "";
				}
				else
					conditionMet = true;
				if(conditionMet)
				{
					graphics.setFont(smallFont);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if(centered)
					{
						graphics.setColor(0);
						// Black copy one pixel down and right, then the colored text on top, as a
						// drop shadow.
						graphics.drawString(lineBuffer, screenWidth / 2 + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
						graphics.setColor(color);
						graphics.drawString(lineBuffer, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
					}
					else
					{
						graphics.setColor(0);
						graphics.drawString(lineBuffer, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
						graphics.setColor(color);
						graphics.drawString(lineBuffer, x, y, Graphics.TOP | Graphics.LEFT);
					}
					lineBuffer = text;
					flushFrame();
					// Lines step by boldFontHeight even though widths are measured with smallFont.
					y += boldFontHeight;
					// When the next line would pass wrapBottom, the method blocks until "Next" is
					// pressed or the canvas is hidden, then restarts at pageTopY, which is 3 +
					// boldFontHeight.
					if(paginate && done == false && (y + boldFontHeight) > wrapBottom)
					{
						drawLabels(false, true, "", "Next");
						flushFrame();
						while(inputState != 1 && gameThread == Thread.currentThread())
						{
							readInput();
							Thread.yield();
						}
						if(keepScreen == false)
						{
							fillScreen(2363392);
							if(drawBackground)
								graphics.drawImage(loadedImage, 0, 0, Graphics.TOP | Graphics.LEFT);
						}
						y = pageTopY;
					}
					x = originX;
				}
				wordStart += wordLength;
				wordLength = 0;
				text = "";
			}
		}
		while(true);
	}
}
