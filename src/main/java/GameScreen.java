import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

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
    public short[] noteFrequencies = {(short) 176, (short) 176, (short) 128, (short) 128, (short) 240, (short) 132, (short) 130, (short) 176, (short) 208, (short) 176, (short) 240};
    public short[] levelValues = {(short) 220, (short) 208, (short) 160, (short) 128, (short) 320, (short) 176, (short) 130, (short) 204, (short) 320, (short) 205, (short) 300};
    public Graphics graphics;
    public Graphics graphics2;
    public Graphics graphics3;
    public InputStream inputStream = null;
    public Graphics[] g2 = new Graphics[2];
    public AstralMobile midlet;
    public Random random = new Random();
    public RecordStore recordStore;
    public Player player;
    public VolumeControl volumeControl;
    public Image tileset = null;
    public Image spriteSheet = null;
    public Image[] bufferSpriteSheets = {null, null};
    /**
     * Static, unlike bufferSpriteSheets, so it is shared by every GameScreen instance and keeps
     * its value when a new canvas is created.
     */
    public static Image bufferSpriteSheet;
    public Image backgroundFrozen;
    public Image backgroundActive;
    /**
     * Static fields from here on are not reset by constructing a new GameScreen; instance fields
     * get their initializers again.
     */
    public static int bufferSheetIndex = 0;
    public static boolean levelFinished;
    public static int screenScrollX;
    public static int lastLevelIdxForScroll;
    public static int transitionOffsetY;
    public static int lastTransitionOffsetY;
    private static int scrollY;
    private static int lastScrollY;
    private static byte[] levelData = new byte[1160];
    private static int tileWidth;
    private static int tileHeight;
    public int bulletMaxCooldown;
    public int enemyWaveSize;
    public int bulletSpeed;
    public int wavePause;
    public int blinkTimer2;
    public int mapObject1;
    public int enemyCount;
    public int gameRound;
    private static byte musicVolume = 0;
    private static byte soundVolume = 0;
    private static byte drawParityFlag;
    private static byte gameState;
    private static byte introMode;
    private static byte maxLevel = 9;
    public static int difficulty2;
    public static int enemyCount2;
    public static int coinCount;
    public static int bonusCount;
    public static byte levelNumber;
    public static byte levelNumber2;
    public static byte personType;
    public String tileStr;
    public String charString;
    public String numberText;
    public String currentMessage;
    public String[] messages = new String[30];
    public String[] menuLabels = new String[12];
    public static byte difficulty;
    public static byte secondMeteorLevel;
    public boolean isPaused;
    public byte chargeNeeded;
    public int chargeNeeded2;
    public int pressedKey;
    public int processedInput;
    public int releasedKey;
    public boolean initialized = false;
    public long frameTime;
    public long frameStart;
    private static boolean drawFlag;
    private static byte drawState;
    public Font font;
    public Font font3;
    public Font font2;
    public Font font4;
    public Font font5;
    public int stringHeight;
    public int frameNr;
    public int stringHeight2;
    public int p1side;
    public int wallDistance;
    public int wallSide = 1;
    public int wallSpringTime = 2;
    public int wallSpringTime2 = 3;
    public int lastAction;
    public int jumpLevel;
    public static int floorSide;
    public static int whereContact;
    public static int floorLinearAcceleration;
    public int rightKey;
    public int leftKey;
    public int upKey = 0;
    public int actionKey = 0;
    public int optionKey = 0;
    public int actionKey2 = 0;
    public int rightKey2 = 0;
    public int downKey = 0;
    public int playerSpeed;
    public int playerSpeed2;
    public int accelWhenDash;
    public int playerImpulse;
    public int playerImpulse2;
    public int wallContactTimer;
    public int wallJumpContactTimer;
    public int wallAcceleration;
    public int playerAnimStat;
    public int jumpAnimTimer;
    public int jumpTimer;
    public int wallJumpTime;
    public int jumpTime;
    public int deadTimer;
    public int resurrectTimer;
    public int switcheTimer;
    public int switcheTimer2;
    public int keyHoldTime;
    public int floorTileAcceleration;
    public int floorAcceleration;
    public int animPlayerData;
    public int objectAnimData;
    public int objectAnimData2;
    public int objectAnimData3;
    public int objectAnimData4;
    public int objectAnimData5;
    public int mapTileX;
    public int mapTileY;
    public int touchType;
    public int touchType2;
    public int lastObjectFlag;
    public int moveLeftTile;
    public int jumpHeight;
    public int impulsState;
    public int lastDirectedKey;
    public int lastDirectedKey2;
    public int moveRightData;
    public int diagonalContactTimer;
    public int immunityTimer;
    public int moveLeftData = 0;
    public int moveRightTile = 0;
    public short int_AnimStartFrame;
    public short int_AnimLenFrame;
    public short int_AnimCurrentFrame;
    public static boolean levelExited;
    /**
     * Each table has 64 rows. objectData rows hold 13 entries, while the other three tables hold
     * 12.
     */
    private byte[][] objectData = new byte[64][13];
    private short[][] objectCoords = new short[64][12];
    private byte[][] objectTypes = new byte[64][12];
    private byte[][] objectFlags = new byte[64][12];
    /**
     * Final fixes only the reference. The 22 entries can still be overwritten. keyCodesB also
     * holds 22 entries.
     */
    public final short[] keyCodesA = {0, 49, 32, 32, 32, 21, 24, 17, 91, 32, 16, 15, 4, 13, 4, 48, 32, 30, 32, 3, 58, 0};
    public final short[] keyCodesB = {0, 49, 47, 47, 47, 23, 29, 20, 91, 47, 16, 15, 12, 13, 12, 48, 47, 31, 47, 3, 64, 0};
    /**
     * These sizes are read only while the fields below are initialized. Changing them later does
     * not resize mapData or levelMapData.
     */
    public short xMapSize = 10;
    public short yMapSize = 5;
    public short xLevelSize = 4;
    public short yLevelSize = 5;
    /**
     * Holds 5 * 10 = 50 entries. This must stay after yMapSize and xMapSize, because instance
     * initializers run in textual order and an earlier position would read 0 and give an empty
     * array.
     */
    private short[] mapData = new short[yMapSize * xMapSize];
    /**
     * Holds 5 * 4 = 20 entries, with the same ordering rule as mapData.
     */
    private short[] levelMapData = new short[yLevelSize * xLevelSize];
    public static long lastTickMillis;
    public static long nowMillis;
    public static short iconSpriteId = 144;
    public static byte[] spawnLeftTable = {5, 15, 15, 25, 25, 35};
    public static byte[] spawnRightTable = {7, 12, 3, 12, 3, 7};
    public static byte[] spawnDelayTable = {5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 1, 1, 1};
    public static short minSpawnDelay = 57;
    public static short maxSpawnDelay = 60;
    public static short scoreStep = 1;
    public static short bonusScore = 500;
    public static short lifeStep = 2;
    public static byte textStartRow = 19;
    public static byte textEndRow = 27;
    public short counter;
    public byte blinkTimer;
    public byte cursorDirection;
    public byte chargeLevel;
    /**
     * All item tables from here to itemTypes hold 20 entries. Byte tables can only hold -128..127,
     * so itemValues is a short table because it holds 200.
     */
    public byte[] itemFrameCount = {0, 0, 11, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] itemFrameDelay = {0, 0, 15, 0, 14, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public short[] itemSpriteIds = {0, 0, 105, 181, 216, 0, 0, 0, 0, 242, 0, 0, 0, 0, 0, 194, 168, 0, 233, 0};
    public byte[] itemAnimSteps = {0, 0, 4, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0};
    public byte[] itemDurations = {0, 0, 100, 0, 120, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 22, 13, 0, 0, 0};
    public short[] itemIconIds = {0, 0, 116, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public short[] itemIconIdsAlt = {0, 0, 129, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte[] itemScores = {0, 0, 25, 15, 5, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 5, 5, 0, 110, 0};
    public short[] itemStartFrames = {0, 0, 124, 191, 240, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 210, 179, 0, 0, 0};
    public short[] itemEndFrames = {0, 0, 125, 192, 241, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 211, 180, 0, 0, 0};
    public short[] itemValues = {0, 0, 55, 20, 90, 0, 0, 0, 0, 80, 0, 0, 0, 0, 0, 85, 30, 0, 200, 0};
    public byte[] itemTypes = {0, 0, 1, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 3, 0};
    public short dataSlotBase = 2944;
    /**
     * Holds 2944 + 108 = 3052 entries, so the highest slot below, dataSlot105 = 3049, is in
     * bounds. This must stay after dataSlotBase.
     */
    public short[] gameData = new short[dataSlotBase + 108];
    public short[] mapTiles = new short[704];
    // indexes of the extra slots stored after the base block of gameData
    public final short dataSlot0 = dataSlotBase;
    /**
     * The cast is needed because short plus int gives an int. Example: 2944 + 10 = 2954. Each slot
     * is fixed when the object is built, so later writes to dataSlotBase do not move it.
     */
    public final short dataSlot10 = (short) (dataSlotBase + 10);
    public final short dataSlot11 = (short) (dataSlotBase + 11);
    public final short dataSlot12 = (short) (dataSlotBase + 12);
    public final short dataSlot58 = (short) (dataSlotBase + 58);
    public final short dataSlot59 = (short) (dataSlotBase + 59);
    public final short dataSlot60 = (short) (dataSlotBase + 60);
    public final short dataSlot61 = (short) (dataSlotBase + 61);
    public final short dataSlot62 = (short) (dataSlotBase + 62);
    public final short dataSlot63 = (short) (dataSlotBase + 63);
    public final short dataSlot64 = (short) (dataSlotBase + 64);
    public final short dataSlot65 = (short) (dataSlotBase + 65);
    public final short dataSlot66 = (short) (dataSlotBase + 66);
    public final short dataSlot67 = (short) (dataSlotBase + 67);
    public final short dataSlot68 = (short) (dataSlotBase + 68);
    public final short dataSlot69 = (short) (dataSlotBase + 69);
    public final short dataSlot70 = (short) (dataSlotBase + 70);
    public final short dataSlot71 = (short) (dataSlotBase + 71);
    public final short dataSlot72 = (short) (dataSlotBase + 72);
    public final short dataSlot73 = (short) (dataSlotBase + 73);
    public final short dataSlot74 = (short) (dataSlotBase + 74);
    public final short dataSlot75 = (short) (dataSlotBase + 75);
    public final short dataSlot76 = (short) (dataSlotBase + 76);
    public final short dataSlot77 = (short) (dataSlotBase + 77);
    public final short dataSlot78 = (short) (dataSlotBase + 78);
    public final short dataSlot79 = (short) (dataSlotBase + 79);
    public final short dataSlot80 = (short) (dataSlotBase + 80);
    public final short dataSlot81 = (short) (dataSlotBase + 81);
    public final short dataSlot82 = (short) (dataSlotBase + 82);
    public final short dataSlot83 = (short) (dataSlotBase + 83);
    public final short dataSlot84 = (short) (dataSlotBase + 84);
    public final short dataSlot85 = (short) (dataSlotBase + 85);
    public final short dataSlot86 = (short) (dataSlotBase + 86);
    public final short dataSlot87 = (short) (dataSlotBase + 87);
    public final short dataSlot88 = (short) (dataSlotBase + 88);
    public final short dataSlot89 = (short) (dataSlotBase + 89);
    public final short dataSlot101 = (short) (dataSlotBase + 101);
    public final short dataSlot102 = (short) (dataSlotBase + 102);
    public final short dataSlot103 = (short) (dataSlotBase + 103);
    public final short dataSlot104 = (short) (dataSlotBase + 104);
    public final short dataSlot105 = (short) (dataSlotBase + 105);
    /**
     * Holds 30 + 120 = 150 entries.
     */
    public static short[] albisura = new short[30 + 120];
    public static byte dataOffset;
    public short lastMoveX;
    public short emptyTile;
    public byte[] levelTypeTable = {0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 0, 0};
    public static short[] effectX = new short[21];
    public static short[] effectY = new short[21];
    public static short[] effectZ = new short[21];
    public static short[] effectTimer = new short[21];
    public static short[] spriteOffsetX = new short[288];
    public static short[] spriteOffsetY = new short[288];
    public static byte[] spriteWidths = new byte[288];
    public static byte[] spriteHeights = new byte[288];
    public static byte[] ARRAY_TOLERANCE_HIT_COLLISION = new byte[288];
    public static byte[] ARRAY_TOLERANCE_HIT_COLLISION_Y = new byte[288];
    public static byte[] ARRAY_COLLISION_PLAYER_Y = new byte[288];
    /**
     * Evaluates to 37.
     */
    public static short idleSpeed = 3 * 12 + 1;
    /**
     * Evaluates to 3.
     */
    public static short laserWidth = 2 + 1;
    /**
     * Evaluates to 5.
     */
    public static short laserDelay = 4 + 1;
    /**
     * Evaluates to 48.
     */
    public static short attackFrame = 6 * 8;
    /**
     * Evaluates to 29.
     */
    public static short laserHeight = (5 * 5) + 4;
    public static short dropSpeed = 131;
    public static short ammoCost = 5;
    /**
     * The last three entries evaluate to 93, 106 and 160. The hudX, hudY, hudSpriteIds,
     * hudWidthTable and hudHeightTable tables each hold 10 entries.
     */
    public static short[] hudX = {8, 28, 39, 56, 0, 0, 76, 20 + 73, 20 + 86, 20 + 140};
    public static short[] hudY = {5 - 2, 5, 5, 5, 0, 0, 3, 5, 1, 5};
    public static short[] hudSpriteIds = {86, 0, 0, 0, 75, 0, 212, 0, 88, 0};
    public static int[] itemCosts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static short[] hudWidthTable = {10, 5, 22, 22, 5, 5, 10, 13, 25, 0};
    public static short[] hudHeightTable = {11, 8, 8, 8, 8, 8, 15, 7, 16, 8};
    /**
     * Evaluates to 1568.
     */
    public short playerBase = 7 * 112 * 2;
    public final byte[] pletivaX = {1, 1, -1, -1, -1, -1, 1, 1};
    public final byte[] pletivaY = {1, 1, 2, 3, 3, 3};
    /**
     * Holds the same values as yref but is a separate array, so writing into one does not change
     * the other. The final keyword fixes only the reference.
     */
    public final short[] xref = {154, 155, 158, 159, 156, 157, 160};
    public final short[] yref = {154, 155, 158, 159, 156, 157, 160};
    public final short[] xref_max = {0, 0, 0, 4, 5, 5, 1, 1, 1, 1, 2, 2, 3};
    public final byte[] nLine = {0, 0, 0, 1, 1, 1, 0};
    public short baseDamage = 100;
    public byte[] levelEnabled = {0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public byte[] levelScored = {0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Five entries each, the same count as mainMenuItems.
     */
    public int[] menuItemX = new int[5];
    public int[] menuItemY = new int[5];
    public final String[] mainMenuItems = {"Start", "Help", "High scores", "About", "Exit"};
    public final String[] newGameItems = {"New Game", "Continue"};
    public final String[] introItems = {"Show me intro", "Skip Intro"};
    public final String[] pauseItems = {"Resume", "Exit"};
    public static byte menuIndex;
    public byte menuSelection;
    public final short[] animFrames = {266, 267, 268, 269, 266, 270, 268, 271};
    public short animFrame;
    public short frameTimer;
    public final short[] dialogTileIds = {73, 272, 54, 161, 162, 0, 154, 155, 158, 157, 156, 159, 0};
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
    public String[] highscoreNotifications = {"HIGH SCORES", "Name", "Score", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
    public byte[] charWidths = {1, 25, 5, 12, 1, 22, 7, 7, 5, 4, 10, 0, 3, 3, 3, 3, 10, 11, 9, 0, 0};
    /**
     * The defaults are in descending order, highest first.
     */
    public int[] highScores = {55000, 40100, 35510, 400, 130};
    public byte[] highScoreNicknames = new byte[30];
    public short highScoreIndex = 0;
    public short[] enemyCount3 = new short[13];
    public short[] enemyCount32 = new short[13];
    public int canvasState;
    public int percent;
    public int raceDrawRunInit;
    public int redRTenemyCount;
    public short loadStep = 0;
    public int score;
    public int lives;
    public int health;
    public int energy;
    public int ammo;
    public int bonus;
    public int levelTime;
    public int timeLeft;
    public int comboCount;
    public int killCount;
    public int shotCount;
    public int hitCount;
    public int totalScore;
    public int displayedScore;
    public boolean isVisible = true;
    public boolean isSoundReady = false;
    public static byte currentSoundId;
    public static byte firstMeteorLevel;
    public static byte pendingSoundId;
    public static byte soundLoop;
    public static short gameSpeed = 1;
    public static short viewX;
    public static short viewY;
    public static int elapsedTicks;
    public static short pauseCounter = 0;
    public static boolean gameOver2 = false;
    public static boolean advanceRequested = false;
    public static byte pauseMenuIndex;
    public static boolean soundEnabled = false;
    public static boolean vibrationEnabled = false;
}
