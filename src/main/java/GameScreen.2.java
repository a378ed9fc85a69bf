import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static boolean fireHeld;
    private static byte command;
    public volatile Thread gameThread;
    public short[] levelValues = {220, 208, 160, 128, 320, 176,
        130, 204, 320, 205, 300};
    public Graphics graphics;
    public AstralMobile midlet;
    public String[] highScoreNames = new String[30];
    public String[] messages = new String[12];
    public boolean actionHeld;
    public byte cursorDirection;
    public int cameraX2;
    public int cameraY2;
    public int heldKey;
    public int inputState;
    public Font defaultFont;
    public Font bigFont;
    public Font largeFont;
    public Font smallFont;
    public Font headerFont;

    public int defaultFontHeight;
    public int mapTop;
    public int boldFontHeight;
    public int fontHeight;
    public int headerFontHeight;
    public static int bonusTimer;
    public static int hurtTimer;
    public static int flashTimer;
    private short[] mapTiles = new short[mapRows * mapColumns];
    private short[] bufferTiles = new short[bufferRows * bufferColumns];

    /**
     * Passing false to the GameCanvas constructor keeps key events flowing to keyPressed and
     * keyReleased, which the held-key and inputState logic depends on.
     */
    public GameScreen(AstralMobile midlet) {
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        graphics = getGraphics();
        bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        headerFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);


        // Heights are read once here because the fonts are fixed after construction. mapTop takes
        // its value from largeFont's height.
        boldFontHeight = bigFont.getHeight();
        defaultFontHeight = defaultFont.getHeight();
        mapTop = largeFont.getHeight();
        fontHeight = smallFont.getHeight();
        headerFontHeight = headerFont.getHeight();

        // These values also serve as key codes in readInput and keyReleased, so they must be set
        // before any key event is handled.
        bonusTimer = 5;
        hurtTimer = 6;
        flashTimer = 7;

        // Writes reach index 49, so mapRows * mapColumns must be at least 50 or construction
        // throws ArrayIndexOutOfBoundsException.
        mapTiles[10] = 72;
        mapTiles[11] = 72;
        mapTiles[12] = 71;
        mapTiles[13] = 71;
        mapTiles[14] = 1;
        mapTiles[15] = 9;
        mapTiles[16] = 20;
        mapTiles[17] = 0;
        mapTiles[18] = 13;
        mapTiles[19] = 1;

        mapTiles[20] = 85;
        mapTiles[21] = 85;
        mapTiles[22] = 85;
        mapTiles[23] = 85;
        mapTiles[24] = 1;
        mapTiles[25] = 10;
        mapTiles[26] = 40;
        mapTiles[27] = 3;
        mapTiles[28] = 0;
        mapTiles[29] = 1;

        mapTiles[30] = 126;
        mapTiles[31] = 128;
        mapTiles[32] = 126;
        mapTiles[33] = 128;
        mapTiles[34] = 1;
        mapTiles[35] = 8;
        mapTiles[36] = 25;
        mapTiles[37] = 0;
        mapTiles[38] = 12;
        mapTiles[39] = 1;

        mapTiles[40] = 213;
        mapTiles[41] = 213;
        mapTiles[42] = 213;
        mapTiles[43] = 213;
        mapTiles[44] = 1;
        mapTiles[45] = 10;
        mapTiles[46] = 70;
        mapTiles[47] = 0;
        mapTiles[48] = 12;
        mapTiles[49] = 1;

        // Writes reach index 11, so bufferRows * bufferColumns must be at least 12.
        bufferTiles[4] = 65;
        bufferTiles[5] = 70;
        bufferTiles[6] = 1;
        bufferTiles[7] = 3;
        bufferTiles[8] = 80;
        bufferTiles[9] = 84;
        bufferTiles[10] = 1;
        bufferTiles[11] = 70;


        // Story, help and credits texts
        highScoreNames[0] = "After passing the Khitu mountains and crossing the Yellow Sea, you will arrive at north to the less known continent. ";
        // Entry 0 is built up by appending one piece at a time, and each step replaces the entry
        // with the longer string.
        highScoreNames[0] = new StringBuffer().append(highScoreNames[0])                .append("You really can’t say much about this land. If you believe travelers and daredevils who manage to get there and return safely, ").toString();
        highScoreNames[0] = new StringBuffer().append(highScoreNames[0])                .append("you'll know that this land is occupied by the wildest tribes fighting each other. You will also hear the ").toString();
        highScoreNames[0] = new StringBuffer().append(highScoreNames[0])                .append("stories about cannibalism and sacrifices from men offered to their tin gods, about demons and creatures from caves, those stories are common. ").toString();
        highScoreNames[0] = new StringBuffer().append(highScoreNames[0])                .append("Among this wildness and primitive land you will also find the land that may be so called by the man civilized - the Zamor. ").toString();
        highScoreNames[0] = new StringBuffer().append(highScoreNames[0])                .append("It arose from the ruins of ancient Vandhili civilization. According to the legends the Vandhili kingdom was created a couple of thousands of years ago and slowly ").toString();
        highScoreNames[0] = new StringBuffer().append(highScoreNames[0])                .append("became the center of harmony and human ideas. It is not clear what caused its annihilation. But something has remained from that time…").toString();
        highScoreNames[0] = new StringBuffer().append(highScoreNames[0])                .append("The Ahoro’s statues. In Hebrew language it means - without the face. Thousand of them, identical, spread all over the world. ").toString();
        highScoreNames[0] = new StringBuffer().append(highScoreNames[0])                .append("Recently in Zamor something strange is happening. The story form Magoon is going over again… - very few people dear to travel in those regions. ").toString();
        highScoreNames[0] = new StringBuffer().append(highScoreNames[0])                .append("And even if he makes it back, he always backs with madness in his eyes and words continuously repeated on his lips - the word MOLASAR! ^").toString();

        highScoreNames[1] = "Somewhere in the Magoon castle. The conversation between master Almar with a young warrior Andragon… ^";
        highScoreNames[2] = "I've taught you to deter and annihilate Molasar. So prepare yourself forthwith for journey to the north continent. ^";
        highScoreNames[3] = "I’m not sure my lord that I can undertake such a task, maybe… ^";
        highScoreNames[4] = "I’ve make up my mind.^";
        highScoreNames[5] = "You are my best apprentice. Use your skills that I have learned you, and the shield of your new armor will provide you with the better protection. ^";
        highScoreNames[6] = "Good luck! ^";
        // The texts end in '^' and use '#' within them. These characters are kept exactly as
        // written, so edits should keep them.
        highScoreNames[7] = "GAME’S TARGET #The Power Crystal was supposed to detain the Molasar, and four Goddess of Light had to protect the Power Crystal and delivered power to them. Molasar’s Confessors captured the Light Goddess and the crystals were randomly thrown out. Additionally, the Molasar’s Confessors and creatures protect the access to the Power Crystal. Defeat the guards, collect the Power Crystals and place them in the Slots of Destiny. After placing the sixth crystal run to the doors, which guides you to the next underground part of Molasar, and if you survive till the end, you will fight with Him… ^";
        highScoreNames[8] = "CONTROLS ##4: move left #6: move right #2: leader climbing #8: Pentakl throwing (the longer pressed button the further Pentakl flys), walking into the secret doors #5: shooting, picking up the crystals, cart use, activating the switches #Star[*]: Skull Death #1, 3: very fast Pentakl throwing  #Right Soft key, 0: Pause in game and exit to menu ^";
        highScoreNames[9] = "THE CRYSTALS OF POWER #Basic game target. They should be all placed in Slots of Destiny. The Crystals placed in one place and in the correct position stop Molasar from returning to earth. ##";
        highScoreNames[9] = new StringBuffer().append(highScoreNames[9]).append("THE SLOTS OF DESTINY #Here you should place all 6 Power Crystals. ##").toString();
        highScoreNames[9] = new StringBuffer().append(highScoreNames[9]).append("THE CART #It will safely transport the Power Crystal, without the risk of loosing it in case of meeting with the opponent. ##").toString();
        highScoreNames[9] = new StringBuffer().append(highScoreNames[9]).append("BLUE WEAPON #It's for shooting. Number of shoots is related to number of possessed mana (the magic energy). The magic energy is gained after placing the Power Crystal in the Slot of Destiny or after killing the opponent. Mana also adds some life energy to our character. ##").toString();
        highScoreNames[9] = new StringBuffer().append(highScoreNames[9]).append("PENTAKL BLASTER #It shots mini bomb with ignition delayed. It becomes active after specific time, or at the moment of touch. ^").toString();


        highScoreNames[10] = "ENERGY #Adds some life energy (vitality). ##POINTS #Additional points. ##PENTAKLS #Additional bullets for Pentakl Blaster ##EXTRA BLUE POWER #Increases the range of the Blue Weapon ##EXTRA LIVE #One live more ##SKULL DEATH #Exterminates all of the opponents on the screen. You can generate Skull Death when you have got full mana - the indicator change to red but it's risky, it takes 40% your life energy ^";



        highScoreNames[11] = "COLLECTABLES ^";
        highScoreNames[12] = "BONUS ITEMS ^";
        highScoreNames[13] = "A few days later in the Magoon castle... ^";
        highScoreNames[14] = "Those strange forces that have appeared in here delayed my arrival. By destroying them you just have accelerated your end. ^";
        highScoreNames[15] = "Your friend can't help you. Now its time for you… ^";
        highScoreNames[16] = "Wait!!! ^";
        highScoreNames[17] = "THE END ##thank you for playing Astral Mobile ^";

        // Entry 18 is never assigned and stays null.
        highScoreNames[19] = "Level ^";
        highScoreNames[20] = "You are entering on Tehed’s ground, who hold your antecedes captive.  ^";
        highScoreNames[21] = "On this stage of journey you will meet the imprisoned warriors. Those poor wretches are cuffed to underground walls. You can set them free by activating the hidden switch. Grateful freed warrior will be helping you in fighting with the evil. ^";
        highScoreNames[22] = "To obtain all of the Power Crystals you will have to use the secret doors ^";
        highScoreNames[23] = "Despite the new opponents you will find in the underground also the fake Power Crystals. Picking up such fake crystal will result in explosion and damage to our charter. To make sure that the crystal isn’t fake, throw the Pentakl on it - the fake crystal will explode ^";
        highScoreNames[24] = "You are leaving this part of underground. You have to go to exit. On the way eliminate the opponents ^";
        highScoreNames[25] = "Set the Light Goddess free ^";
        highScoreNames[26] = "To finish the task you have to use switches, which activate teleportation into inaccessible places ^";
        highScoreNames[27] = "Keep your distance from the place of the imprisoned Light Goddess until you no placing all the Power Crystals in the Slot of Destiny. ^";
        highScoreNames[28] = "It's the most deadly part of your quest. Be very carefull! ^";
        highScoreNames[29] = "Programming: #Jan Kowal ##Graphics artists: #Piotr Lis ##Tests: #Adam Wrona ^";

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
     * command and fireHeld are reset at the start of every read, so they describe the current
     * frame only.
     */
    private void readInput() {
        command = 0;
        fireHeld = false;
        cameraX2 = getKeyStates();
        // direction codes: 1 up, 2 right, 3 down, 4 left
        if ((cameraX2 & GameCanvas.UP_PRESSED) != 0) {
            command = 1;
        } else if ((cameraX2 & GameCanvas.DOWN_PRESSED) != 0) {
            command = 3;
        } else {
            if ((cameraX2 & GameCanvas.RIGHT_PRESSED) != 0) {
                command = 2;
            } else if ((cameraX2 & GameCanvas.LEFT_PRESSED) != 0) {
                command = 4;
            }
        }

        // Action counts as held while heldKey still matches, and heldKey is cleared only when that
        // key is released. Pressing any other key overwrites heldKey, so it drops the held action
        // even if the first key is still down.
        if (((cameraX2 & GameCanvas.FIRE_PRESSED) != 0)
                || (heldKey == bonusTimer) || (heldKey == 53)) {
            actionHeld = true;
        } else {
            actionHeld = false;
        }
        // fireHeld is set only on the frame the action key goes down
        switch (cursorDirection) {
            case 0: {
                if (actionHeld) {
                    fireHeld = true;
                    cursorDirection = 1;
                }
            }
            break;
            case 1: {
                if (!actionHeld) {
                    cursorDirection = 0;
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
        // The release checks compare against bonusTimer, hurtTimer and flashTimer, which the
        // constructor sets to 5, 6 and 7. Changing those fields changes which released key codes
        // set inputState or clear heldKey.
        cameraY2 = Math.abs(keyCode);
        if (cameraY2 == hurtTimer) {
            inputState = 2;
        }
        if (cameraY2 == flashTimer) {
            inputState = 1;
        }
        // 48 and 53 are the MIDP codes for the 0 and 5 number keys.
        if (cameraY2 == 48) {
            inputState = 1;
        }
        if ((cameraY2 == bonusTimer) || (cameraY2 == 53)) {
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
}
