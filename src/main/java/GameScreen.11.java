import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen extends GameCanvas
  implements Runnable
{
  public static Image flushImage;
  private static int screenWidth;
  private static int screenHeight;
  private static byte[] levelData = new byte[1160];
  public Graphics graphics;
  public Image spriteImage = null;
  private static byte introState;
  private static byte gameState;
  private static byte frameMode;
  private static byte presetValue = 9;
  public static byte levelNumber;
  public static byte highestLevel;
  private static byte musicVolume = 0;
  public String[] highScoreNames = new String[30];
  public int counter;
  public int cameraY2;
  public int inputState;
  private static boolean fireHeld;
  private static byte command;
  public AstralMobile midlet;
  public volatile Thread gameThread;
  public Font defaultFont;
  public Font smallFont;
  public Font headerFont;
  public int defaultFontHeight;
  public int mapTop;
  public int boldFontHeight;
  public int fontHeight;
  public int headerFontHeight;
  public RecordStore recordStore;
  public int recordLevelId = 1;
  public int cellSize = 2;
  public int holdCount = 3;
  public int byteIndex;
  public int scoreValue;
  public int drawX;
  public int drawY;
  public int dataIndex;
  public int cell;
  public int currentCell;
  public int spriteHeight;
  public int spriteId;
  public int loopIndex;
  public int barSegments;
  public int columnIndex;
  public int speed;
  /**
   * Per-sprite sheet data indexed by sprite id, so every id used must be below 288.
   */
  public static short[] spriteOffsetX = new short[288];
  public static short[] spriteOffsetY = new short[288];
  public static byte[] spriteWidths = new byte[288];
  public static byte[] spriteHeights = new byte[288];
  public static byte[] cellFlagsD = new byte[288];
  public static byte[] cellFlagsE = new byte[288];
  public int[] menuX = new int[5];
  public int[] menuY = new int[5];
  public final String[] mainMenuItems = { "Start", "Help", "High scores", "About", "Exit" };
  public final String[] gameMenuItems = { "New Game", "Continue" };
  public final String[] introMenuItems = { "Show me intro", "Skip Intro" };
  public final String[] pauseMenuItems = { "Resume", "Exit" };
  public static byte menuSelection;
  public byte inputMode;
  public final short[] animFrames = { 266, 267, 268, 269, 266, 270, 268, 271 };
  public short animFrame;
  public short frameTimer;
  /**
   * Entries 0 to 4 and 6 to 11 are drawn on the two icon help pages.
   */
  public final short[] dialogTileIds = { 73, 272, 54, 161, 162, 0, 154, 155, 158, 157, 156, 159, 0 };
  /**
   * Stored name bytes index this array, so they must stay below 42. Index 41 ("_") marks an unset
   * letter.
   */
  public final String[] charset = { " ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "R", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "-", "&", "_" };
  public String[] highScoreHeaders = { "HIGH SCORES", "Name", "Score", " ", " ", " ", " ", " ", " ", " ", " ", " ", " " };
  /**
   * Holds the high-score names as charset indices, four per row for five rows. The whole array is
   * saved as record 2.
   */
  public byte[] charWidths = { 1, 25, 5, 12, 1, 22, 7, 7, 5, 4, 10, 0, 3, 3, 3, 3, 10, 11, 9, 0, 0 };
  /**
   * Kept in descending order. Index 4 is the lowest score still accepted.
   */
  public int[] highScores = { 55000, 40100, 35510, 400, 130 };
  public byte[] nameBuffer = new byte[30];
  public short[] highScoreValues = new short[13];
  public short[] highScoreLevels = new short[13];
  public int highlightRow;
  public int currentLetter;
  public int hudWidth;
  public int blinkDelay;
  public short blinkTimer2 = 0;
  public boolean isVisible = true;
  public boolean isSoundReady = false;
  public String numberText;
  public short[] levelValues = { 220, 208, 160, 128, 320, 176, 130, 204, 320, 205, 300 };
  public static int totalScore;
  public static boolean bonusFlag = false;

  /**
   * Runs the title menu, the help pages, the new game and continue choices, the timed intro and
   * the level select, one step per call, driven by introState. gameState is the sub-step inside
   * introState 10 and 11. In every screen method here introState 0 is the setup step, so each exit
   * sets it back to 0 along with a new musicVolume value.
   */
  private void runTitleScreen()
  {
    if (introState == 0) {
      loadImage("title.png");

      drawX = (screenWidth / 2);
      drawY = (screenHeight / 2);

      drawX = (screenWidth - 15);
      drawY = (screenHeight / 2);

      // The five rows are one font height apart and centred on mid-screen. With screenHeight 208
      // and a 16-pixel font they sit at y 72, 88, 104, 120 and 136. Anchor 24 right-aligns the
      // items at x = screenWidth - 15.
      menuX[0] = drawX; menuY[0] = (drawY - 2 * defaultFontHeight);
      menuX[1] = drawX; menuY[1] = (drawY - 1 * defaultFontHeight);
      menuX[2] = drawX; menuY[2] = drawY;
      menuX[3] = drawX; menuY[3] = (drawY + 1 * defaultFontHeight);
      menuX[4] = drawX; menuY[4] = (drawY + 2 * defaultFontHeight);
      introState = 1;

      if (!isSoundReady) {
        playMusic("astralmobile.mid");
      }
    } else if (introState == 1) {
      // The selection starts at the top item each time this menu is entered, including after Back.
      menuSelection = 0;
      introState = 2;
    } else if (introState == 2) {
      drawMainMenu(menuX.length, 1, true);
      drawLabels(false, true, "", "Select");
      if ((fireHeld) || (inputState == 1)) {
        if (menuSelection == 3) {
          introState = 0;
          musicVolume = 1;
        } else if (menuSelection == 4) {
          // Progress is stored before the MIDlet is destroyed.
          saveRecords(highestLevel);
          stopMusic();
          midlet.destroyApp(false);
          midlet.notifyDestroyed();
        } else if (menuSelection == 1) {
          clearScreen();
          introState = 5;
        } else if (menuSelection == 2) {
          introState = 0;
          musicVolume = 3;
        } else if (menuSelection == 0) {
          // offer "Continue" only once a later level has been reached
          if (highestLevel > 1) {
            menuSelection = 0;
            introState = 3;
          } else {
            // This is reached only with menuSelection 0, which is also valid in the two-item menu.
            introState = 4;
          }
        }

      }

    }
    else if (introState == 3) {
      drawMainMenu(2, 2, true);
      drawLabels(true, true, "Back", "Select");
      if ((fireHeld) || (inputState == 1)) {
        if (menuSelection == 0) {
          // New Game restarts from level 1. Continue goes to the level select with its setup
          // sub-step.
          levelNumber = 1;
          introState = 4;
        } else if (menuSelection == 1) {
          gameState = 0;
          introState = 11;
        }
      }
      // inputState 2 goes with the left label. Returning to state 1 also resets the selection.
      if (inputState == 2)
        introState = 1;
    }
    else if (introState == 4)
    {
      drawMainMenu(2, 3, true);
      drawLabels(true, true, "Back", "Select");
      if ((fireHeld) || (inputState == 1)) {
        if (menuSelection == 0) {
          introState = 10;
          gameState = 0;
        } else if (menuSelection == 1) {
          introState = 0;
          musicVolume = 6;
        }
      }
      if (inputState == 2) {
        introState = 1;
      }
    } else if (introState == 5) {
      loadImage("bg.png");
      drawWrappedText(7, 10, 20, 10, 10, true, 13085812, false, true, false, false);
      introState = 6;
    } else if (introState == 6) {
      drawLabels(false, true, "", "Next");
      if (inputState == 1) {
        drawWrappedText(8, 10, 20, 10, 10, true, 13085812, false, true, false, false);
        introState = 7;
      }
    } else if (introState == 7) {
      drawLabels(false, true, "", "Next");
      if (inputState == 1) {
        // Half the heading width, so the heading is centred.
        barSegments = (smallFont.stringWidth(highScoreNames[11]) >> 1);
        drawWrappedText(11, screenWidth / 2 - barSegments, 20, 10, 10, true, 13085812, false, true, false, false);

        drawX = (screenWidth / 2 - 55);
        drawY = (20 + boldFontHeight + 5 + 20);
        for (loopIndex = 0; loopIndex <= 4; loopIndex++) {
          spriteId = dialogTileIds[loopIndex];
          spriteHeight = spriteHeights[spriteId];
          barSegments = spriteWidths[spriteId];
          // The clip is limited to one sprite cell, and the whole sheet is drawn shifted by that
          // cell's offset. The sprite's bottom edge lands on drawY.
          graphics.setClip(drawX, drawY - spriteHeight, barSegments, spriteHeight);

          graphics.drawImage(spriteImage, drawX - spriteOffsetX[spriteId], drawY - spriteOffsetY[spriteId] - spriteHeight, 20);

          drawX += barSegments + 11;
        }

        drawY = (20 + boldFontHeight + 30);
        drawWrappedText(9, 10, drawY, 10, 10, true, 13085812, false, true, false, true);
        introState = 8;
      }
    } else if (introState == 8) {
      drawLabels(false, true, "", "Next");
      if (inputState == 1) {
        barSegments = (smallFont.stringWidth(highScoreNames[12]) >> 1);

        drawWrappedText(12, screenWidth / 2 - barSegments, 20, 10, 10, true, 13085812, false, true, false, false);

        drawX = (screenWidth / 2 - 50);
        drawY = (10 + boldFontHeight + 5 + 20);
        for (loopIndex = 6; loopIndex <= 11; loopIndex++) {
          spriteId = dialogTileIds[loopIndex];
          spriteHeight = spriteHeights[spriteId];
          barSegments = spriteWidths[spriteId];
          graphics.setClip(drawX, drawY - spriteHeight, barSegments, spriteHeight);

          graphics.drawImage(spriteImage, drawX - spriteOffsetX[spriteId], drawY - spriteOffsetY[spriteId] - spriteHeight, 20);

          drawX += barSegments + 5;
        }
        drawY = (10 + boldFontHeight + 30);
        drawWrappedText(10, 10, drawY, 10, 10, true, 13085812, false, true, false, true);
        introState = 9;
      }
    } else if (introState == 9) {
      drawLabels(false, true, "", "Next");
      if (inputState == 1)
        introState = 0;
    } else if (introState == 10) {
      // timed intro sequence: each step waits for frameTimer to run out
      switch (gameState) {
      case 0:
        loadImage("bg.png");
        drawWrappedText(0, 10, 20, 10, 10, true, 13414262, false, true, false, false);
        drawLabels(false, true, "", "Next");
        gameState = (byte)(gameState + 1);
        break;
      case 1:
        if (inputState == 1)
          gameState = (byte)(gameState + 1);
        break;
      case 2:
        drawWrappedText(1, 10, 20, 10, 10, false, 13414262, false, true, false, false);
        gameState = (byte)(gameState + 1);
        frameTimer = 112;
        break;
      case 3:
        // The timer is decremented before the test, so a value of N advances after exactly N
        // calls. Each case must load the timer for the next case before leaving.
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          loadImage("anim/i1.png");
          graphics.drawImage(flushImage, 0, 0, 20);
          gameState = (byte)(gameState + 1);
          frameTimer = 32;
        }
        break;
      case 4:
        frameTimer = (short)(frameTimer - 1);

        if (frameTimer == 0) {
          drawWrappedText(2, 10, 20, 10, 10, false, 16777215, false, false, true, false);

          gameState = (byte)(gameState + 1);
          frameTimer = 144;
        }
        break;
      case 5:
        frameTimer = (short)(frameTimer - 1);

        if (frameTimer == 0) {
          graphics.drawImage(flushImage, 0, 0, 20);
          drawWrappedText(3, 10, screenHeight - 5 * boldFontHeight, 10, 10, false, 16777215, false, false, true, false);
          gameState = (byte)(gameState + 1);
          frameTimer = 80;
        }
        break;
      case 6:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          loadImage("anim/i2.png");
          graphics.drawImage(flushImage, 0, 0, 20);
          gameState = (byte)(gameState + 1);
          frameTimer = 32;
        }
        break;
      case 7:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          drawWrappedText(4, 10, 20, 10, 10, false, 16777215, false, false, true, false);
          gameState = (byte)(gameState + 1);
          frameTimer = 64;
        }
        break;
      case 8:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          graphics.drawImage(flushImage, 0, 0, 20);
          gameState = (byte)(gameState + 1);
          frameTimer = 32;
        }
        break;
      case 9:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          drawWrappedText(5, 10, 20, 10, 10, false, 16777215, false, false, true, false);
          gameState = (byte)(gameState + 1);
          frameTimer = 176;
        }
        break;
      case 10:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          graphics.drawImage(flushImage, 0, 0, 20);

          drawWrappedText(6, 10, 20, 10, 10, false, 16777215, false, false, true, false);
          gameState = (byte)(gameState + 1);
          frameTimer = 64;
        }
        break;
      case 11:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          clearScreen();
          gameState = (byte)(gameState + 1);
          frameTimer = 32;
        }
        break;
      case 12:
        frameTimer = (short)(frameTimer - 1);
        if (frameTimer == 0) {
          introState = 0;
          musicVolume = 6;
        }
        break;
      }
    }
    if (introState == 11) {
      if (gameState == 0) {
        loadImage("bg.png");
        // The shown level cycles through 1..highestLevel in both directions and starts on the
        // highest level reached.
        columnIndex = highestLevel;
        gameState = 1;
      } else if (gameState == 1) {
        if (cameraY2 == 50) {
          columnIndex -= 1;
          if (columnIndex == 0)
            columnIndex = highestLevel;
          // cameraY2 is cleared after use, so one value moves the level only once.
          cameraY2 = 0;
        } else if ((cameraY2 == 56) || (inputState == 2)) {
          columnIndex += 1;
          if (columnIndex > highestLevel)
            columnIndex = 1;
          cameraY2 = 0;
        }
        graphics.drawImage(flushImage, 0, 0, 20);
        drawLabels(true, true, "Select", "Next");
        // Proportional face, bold style, medium size.
        graphics.setFont(Font.getFont(64, 1, 0));
        graphics.setColor(0);
        // Each line is drawn in black one pixel down and right first, then in colour on top, which
        // gives a drop shadow.
        graphics.drawString("SELECT LEVEL", (screenWidth >> 1) + 1, (screenHeight >> 1) - fontHeight - 14, 17);
        graphics.drawString(new StringBuffer().append("Level ").append(columnIndex).toString(), (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, 17);
        graphics.setColor(13414262);
        graphics.drawString("SELECT LEVEL", screenWidth >> 1, (screenHeight >> 1) - fontHeight - 15, 17);
        graphics.drawString(new StringBuffer().append("Level ").append(columnIndex).toString(), screenWidth >> 1, screenHeight >> 1, 17);
        if ((inputState == 1) || (fireHeld)) {
          levelNumber = (byte)columnIndex;
          introState = 0;
          musicVolume = 6;
        }
      }
    }
  }

  /**
   * Draws the animated cursor beside the selected item and the items of list menuType (1 main, 2
   * game, 3 intro, 4 pause), then handles up and down. itemCount must not exceed the chosen list
   * or menuX, which has 5 slots.
   */
  private void drawMainMenu(int itemCount, int menuType, boolean redrawBackground)
  {
    if (redrawBackground) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(flushImage, 0, 0, 20);
    }

    animFrame = (short)(animFrame + speed);
    // The index goes back to 0 once it passes the last of the 8 frames. With a speed above 1, any
    // steps past the end are dropped instead of carried over.
    if (animFrame > animFrames.length - 1) animFrame = 0;
    spriteId = animFrames[animFrame];
    drawX = (menuX[menuSelection] + 5);
    drawY = (menuY[menuSelection] + 2);

    drawX -= cellFlagsD[spriteId];
    drawY -= cellFlagsE[spriteId];
    barSegments = spriteWidths[spriteId];
    spriteHeight = spriteHeights[spriteId];
    // The clip is limited to the cursor's cell, so drawing the whole sheet below shows only that
    // sprite.
    graphics.setClip(drawX, drawY, barSegments, spriteHeight);

    drawX -= spriteOffsetX[spriteId];
    drawY -= spriteOffsetY[spriteId];
    graphics.drawImage(spriteImage, drawX, drawY, 20);

    // The full-screen clip is restored so the item text is not cut down to the cursor cell.
    graphics.setClip(0, 0, screenWidth, screenHeight);

    graphics.setFont(defaultFont);
    for (loopIndex = 0; loopIndex <= itemCount - 1; loopIndex++) {
      if (menuType == 1) {
        numberText = mainMenuItems[loopIndex];
      }
      if (menuType == 2) {
        numberText = gameMenuItems[loopIndex];
      }
      if (menuType == 3) {
        numberText = introMenuItems[loopIndex];
      }
      if (menuType == 4) {
        numberText = pauseMenuItems[loopIndex];
      }
      graphics.setColor(0);
      graphics.drawString(numberText, menuX[loopIndex] + 1, menuY[loopIndex] + 1, 24);
      if (loopIndex != menuSelection)
        graphics.setColor(16777215);
      else {
        graphics.setColor(16449536);
      }
      graphics.drawString(numberText, menuX[loopIndex], menuY[loopIndex], 24);
    }
    // inputMode works as a repeat delay for moving the selection
    if (inputMode == 0) {
      if (command == 1) {
        menuSelection = (byte)(menuSelection - 1);
        // The selection wraps at both ends of the list.
        if (menuSelection < 0) menuSelection = (byte)(itemCount - 1);
        // After a move, the next 5 calls ignore command, so a held key moves the selection once
        // every 6 calls.
        inputMode = 5;
      }
      if (command == 3) {
        menuSelection = (byte)(menuSelection + 1);
        if (menuSelection > itemCount - 1) menuSelection = 0;
        inputMode = 5;
      }
    }
    else {
      inputMode = (byte)(inputMode - 1);
    }
  }

  /**
   * inputState 1 answers the right label (Yes) and inputState 2 the left label (No).
   */
  private void updateSoundPrompt() {
    if (introState == 0) {
      clearScreen();

      graphics.setFont(defaultFont);
      graphics.setColor(16777215);
      graphics.drawString("Do you want sound?", screenWidth >> 1, screenHeight >> 1, 17);
      drawLabels(true, true, "No", "Yes");
      introState = 1;
    } else if (introState == 1) {
      if ((inputState == 1) || (inputState == 2))
      {
        if (inputState == 1) {
          isVisible = true;
          playMusic("astralmobile.mid");
        } else {
          isVisible = false;
        }
        clearScreen();
        loadImage("title.png");
        graphics.drawImage(flushImage, 0, 0, 20);
        introState = 2;
        gameState = 0;
        drawLabels(false, true, "", "Next");
      }
    }
    else if ((introState == 2) && (inputState == 1)) {
      introState = 0;
      musicVolume = 1;
    }
  }

  private void updateIntroScreen() {
    if (introState == 0) {
      loadImage("bg.png");
      graphics.drawImage(flushImage, 0, 0, 20);
      loadImage("akson.png");
      // Widths above 132 use the 140x35 size. Example: a 176-pixel screen puts the 140-pixel logo
      // at x 18.
      if (screenWidth > 176) {
        barSegments = 140;
        spriteHeight = 35;
      }
      else if (screenWidth > 132) {
        barSegments = 140;
        spriteHeight = 35;
      }
      else {
        barSegments = 90;
        spriteHeight = 22;
      }

      drawX = (screenWidth / 2 - (barSegments >> 1));
      drawY = (screenHeight / 2 - (spriteHeight >> 1));
      graphics.drawImage(flushImage, drawX, drawY, 20);
      gameState = 0;
      introState = 1;
      drawLabels(false, true, "", "Next");
    } else if (introState == 1) {
      if (gameState == 0) {
        if (inputState == 1) {
          gameState = 1;
          loadImage("bg.png");
          graphics.drawImage(flushImage, 0, 0, 20);
          graphics.setColor(13414262);
          drawWrappedText(29, screenWidth / 2, screenHeight / 2 - 4 * mapTop, 10, 10, true, 13414262, true, true, false, false);

          drawLabels(false, true, "", "Next");
        }
      }
      else if ((gameState == 1) && 
        (inputState == 1)) {
        introState = 0;
        musicVolume = 2;
      }
    }
  }

  /**
   * Draws the table. When enterScore is set and totalScore is at least the lowest entry, it
   * inserts the score and runs name entry. Names live in charWidths, four charset indices per row,
   * with row r at r*4 to r*4+3. highScoreHeaders holds the titles at 0 to 2, then row r's name at
   * 3+2r and its score at 4+2r. Each entry is drawn at the matching highScoreValues and
   * highScoreLevels position.
   */
  private void updateHighScores(boolean enterScore)
  {
    if (introState == 0) {
      loadImage("bg.png");
      graphics.drawImage(flushImage, 0, 0, 20);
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
                charWidths[(cell + columnIndex)] = charWidths[(currentCell + columnIndex)];
              }
            }
            break;
          }
        }

        highScores[highlightRow] = totalScore;
        // 41 is the "_" entry of charset and marks an unset letter.
        charWidths[(highlightRow * 4 + 0)] = 41;
        charWidths[(highlightRow * 4 + 1)] = 41;
        charWidths[(highlightRow * 4 + 2)] = 41;
        charWidths[(highlightRow * 4 + 3)] = 41;
        hudWidth = 0;
        introState = 2;
      } else {
        drawLabels(false, true, "", "Menu");
        introState = 1;
      }

      for (loopIndex = 0; loopIndex < 5; loopIndex++) {
        // The name string restarts from empty, so a redraw never appends to an earlier name.
        highScoreHeaders[(3 + loopIndex * 2)] = "";
        for (spriteId = 0; spriteId < 4; spriteId++) {
          cell = loopIndex * 4;
          StringBuffer buffer = new StringBuffer();
          String[] lines = highScoreHeaders;
          int i = 3 + loopIndex * 2;
          lines[i] = buffer.append(lines[i]).append(charset[charWidths[(cell + spriteId)]]).toString();
        }

        highScoreHeaders[(3 + loopIndex * 2 + 1)] = new StringBuffer().append("").append(highScores[loopIndex]).toString();
      }

      graphics.setFont(headerFont);
      for (loopIndex = 0; loopIndex < highScoreValues.length; loopIndex++) {
        drawX = highScoreValues[loopIndex];
        drawY = highScoreLevels[loopIndex];
        graphics.setFont(headerFont);
        graphics.setColor(0);
        graphics.drawString(highScoreHeaders[loopIndex], drawX + 1, drawY + 1, 20);
        graphics.setColor(13414262);
        graphics.drawString(highScoreHeaders[loopIndex], drawX, drawY, 20);
      }

    } else if (introState == 1) {
      if (inputState == 1) {
        introState = 0;
        musicVolume = 2;
      }
    }
    else if (introState == 2) {
      // name entry: up/down change the letter, left/right move the cursor
      drawX = highScoreValues[(3 + highlightRow * 2)];
      drawY = highScoreLevels[(3 + highlightRow * 2)];
      // The clip covers only the name slot, five 'M' widths wide. Redrawing the background there
      // erases the previous text.
      graphics.setClip(drawX, drawY, 5 * headerFont.charWidth('M'), headerFontHeight);
      graphics.drawImage(flushImage, 0, 0, 20);
      dataIndex = highlightRow * 4;
      currentLetter = charWidths[(dataIndex + hudWidth)];

      if (blinkDelay == 0) {
        // Any key sets a 3-call repeat delay. Commands 1 and 3 step the letter, wrapping through
        // charset. Commands 4 and 2 move the cursor, clamped to 0..3.
        if (command != 0) blinkDelay = 3;
        if (command == 1) {
          currentLetter += 1;
          if (currentLetter == charset.length) currentLetter = 0;
        }
        if (command == 3) {
          currentLetter -= 1;
          if (currentLetter < 0) currentLetter = charset.length - 1;
        }
        if (command == 4) {
          hudWidth -= 1;
          if (hudWidth < 0) hudWidth = 0;
        }
        if (command == 2) {
          hudWidth += 1;
          if (hudWidth == 4) hudWidth = 3;
        }
      }
      else {
        blinkDelay -= 1;
      }
      // The letter is written back on every call, whether or not it changed.
      charWidths[(dataIndex + hudWidth)] = (byte)currentLetter;
      numberText = "";

      blinkTimer2 = (short)(blinkTimer2 + 1);
      // blinkTimer2 cycles 0..9, and the letter under the cursor is blanked for the first 5 of
      // every 10 calls.
      if (blinkTimer2 >= 10) {
        blinkTimer2 = 0;
      }
      for (spriteId = 0; spriteId < 4; spriteId++) {
        if ((spriteId == hudWidth) && (blinkTimer2 < 5))
          numberText = new StringBuffer().append(numberText).append(" ").toString();
        else {
          numberText = new StringBuffer().append(numberText).append(charset[charWidths[(dataIndex + spriteId)]]).toString();
        }

      }

      graphics.setFont(headerFont);
      graphics.setColor(0);
      graphics.drawString(numberText, drawX + 1, drawY + 1, 20);
      graphics.setColor(13414262);
      graphics.drawString(numberText, drawX, drawY, 20);

      if ((inputState == 1) || (fireHeld)) {
        introState = 0;
        bonusFlag = false;
      }
    }
  }

  private void saveRecords(byte reachedLevel)
  {
    try {
      recordStore = RecordStore.openRecordStore("astralmobile", true);
      nameBuffer[0] = reachedLevel;
      // Record 1 must be written before the loop below reuses nameBuffer for the scores. setRecord
      // only replaces records that already exist, so records 1 to 3 must be present. Any
      // RecordStoreException ends the save with no report.
      recordStore.setRecord(recordLevelId, nameBuffer, 0, 1);

      // Record 2 holds all 21 bytes of charWidths, which include the five names as charset
      // indices.
      recordStore.setRecord(cellSize, charWidths, 0, charWidths.length);

      // scores are stored as big-endian 4-byte values
      byteIndex = 0;
      // Example: 55000 is stored as the bytes 00 00 D6 D8. Five scores fill exactly the 20 bytes
      // written as record 3.
      for (loopIndex = 0; loopIndex < 5; loopIndex++) {
        scoreValue = highScores[loopIndex];
        nameBuffer[(byteIndex + 0)] = (byte)(scoreValue >> 24 & 0xFF);
        nameBuffer[(byteIndex + 1)] = (byte)(scoreValue >> 16 & 0xFF);
        nameBuffer[(byteIndex + 2)] = (byte)(scoreValue >> 8 & 0xFF);
        nameBuffer[(byteIndex + 3)] = (byte)(scoreValue >> 0 & 0xFF);
        byteIndex += 4;
      }
      recordStore.setRecord(holdCount, nameBuffer, 0, 20);
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException e) {
    }
  }

  private void loadImage(String fileName) {
    // The old image is dropped and a collection is requested before the new one is created, so
    // both need not be held at once. If loading fails, flushImage is left null.
    if (flushImage != null)
    {
      flushImage = null;
    }
    collectGarbage();
    try
    {
      flushImage = Image.createImage(new StringBuffer().append("/").append(fileName).toString());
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
}
