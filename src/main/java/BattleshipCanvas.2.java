import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class BattleshipCanvas extends Canvas
  implements Runnable, PlayerListener
{
  public static int alphaLevel = 128;
  public static int selectedIndex = -1;
  public static int phase = 0;
  public static final int[] rowWidths = { 7, 6, 8, 6, 5 };
  public static final int[] rowOffsetsX = { -6, -7, -9, -10, -9 };
  public static final int[] pieceSpeeds = { 8, 8, 7, 7, 10 };
  public static final int[] rowOffsets = { -5, -3, -2, -4, -4 };
  public static final int[] jumpHeights = { 12, 10, 8, 6, 4 };
  public static final int[] delays = { 150, 100, 75, 50, 25 };
  public static int screenState;
  public static boolean exitAtEoc = false;
  public static long blinkTimer = 0L;
  public static long lastTickTime = 0L;
  public static int subState;
  public static int roundState;
  public static int previousScreenState;
  public static int cursorIndex;
  public static final int[] shipLengths = { 2, 3, 3, 4, 5 };
  public static int bestScore = 0;
  public static int shotCount = 0;
  public static int hitCount = 0;
  public static int bonus = 0;
  public static int budget = 0;
  public static int streak = 0;
  public static int comboMultiplier = 1;
  public static int bonusCount = 0;
  public static int animStep = 0;
  public static int enemyShotCount = 0;
  public static int flashCounter = 0;
  public static int explosionFrame = 0;
  public static int enemyHitCount = 0;
  public static int enemyStreak = 0;
  public static int mode = 1;
  public static int combo = 0;
  public static short coins;
  public static short bestCoins;
  public static Image backBuffer;
  public static Graphics screenGraphics;
  public static int targetRow;
  public static int targetCol;
  public static int[] xPositions;
  public static int[] yPositions;
  public static int[] pieceStates;
  public static boolean[] cellRevealed;
  public static boolean endFlagB;
  public static short aiState;
  public static int[] altX;
  public static int[] altY;
  public static int[] altState;
  public static boolean[] shipSunk;
  public static boolean allShipsSunk;
  public static short[][] board = new short[10][10];
  public static short[][] enemyBoard = new short[10][10];
  public static int shipsPlaced = 0;
  public static int enemyShipsPlaced = 0;
  public static int missileCount = 0;
  public static int cursorRow = 0;
  public static int cursorCol = 0;
  public static boolean cursorFlip = true;
  public static int boardRows = 5;
  public static int boardCols = 5;
  public static boolean endFlag = false;
  public static String[] messages = new String[5];
  public static int inputFlags = 0;
  public static int energy;
  public static final String[] admiralNames = { "C. Nimitz", "I. Yamamoto", "K. D\u00f6nitz", "B. Ramsay", "E. King",
      "F. Darlan", "W. Leahy", "C. Lockwood", "L.Mountbatten", "K.Puttkammer" };
  public static Player[] players = new Player[2];
  public static int currentTextId = 0;
  public static int posX;
  public static int posY;
  public static boolean singlePlayer = true;
  public static String playerName2;
  public static String opponentName;
  public static String[] highScoreNames = new String[5];
  public static String[][] menuItems = { new String[7], new String[1], new String[4], new String[3], new String[2],
      new String[5] };
  public static String[] labels = new String[4];
  public static String[] captions = new String[6];
  public static String[] hintTexts = new String[8];
  public static String[] errors = new String[1];
  public static String[] textTable = new String[54];
  public static boolean menuShown = false;
  public static boolean isMenuActive = true;
  public static boolean isNight = false;
  public static boolean blinkEnabled = false;
  public static Image titleImage;
  public static Image logoImage;
  public static long elapsedTime;
  public static String[][] scoreNames = new String[2][10];
  public static int[][] scoreValues = new int[2][10];
  public static Image backgroundImage = null;
  public static Graphics bufferGraphics;
  public static boolean isFirstRun = true;
  public static int itemIndex = 0;
  /**
   * Built when the class loads, while textTable still holds only nulls, so this reads "null 1"
   * until loadText rebuilds it after the text tables are read.
   */
  public static String slot1Label = new StringBuffer().append(textTable[29]).append(" 1").toString();
  public static String slot2Label = new StringBuffer().append(textTable[29]).append(" 2").toString();
  public static boolean autoPlay = false;
  public static int activeBoardIndex = 0;
  public static boolean awaitingShot = false;
  public static boolean isFinished = false;
  public static int sunkCount;
  public static int enemySunkCount;
  public static int levelIndex = 0;
  public static boolean exitedToMenu = false;
  public static boolean gameFinished = false;
  public static RecordStore recordStore = null;
  public static int cameraZoom = 1;
  public static int cameraX = 0;
  public static int cameraY = 0;
  public static int globalCountS = 0;
  public static int gcBest = 0;
  public static short[][] board2 = new short[10][10];
  public static short[][] enemyFog = new short[10][10];
  public static boolean firstRun = true;
  public static int introTimer = 0;
  public static int offsetX = 0;
  public static int offsetY = 0;
  public static boolean isRadarOn = false;
  public static boolean isSonarOn = false;
  public static int ammoCount = 0;
  public static boolean endFlagA = false;
  public static int layoutBase;
  private static int bitmapWidth;

  private static void resetGame()
  {
    drawImageFrame(screenGraphics, 14, 0, 0, 0);
    if (!gameFinished)
    {
      isSonarOn = (isRadarOn = false);
      applySubState(0);
      roundState = 1;
      activeBoardIndex = 0;
      // All cells of both boards are set to -1 (empty); board2 is cleared to 0.
      for (int i = 0; i < 10; i++) {
        for (int j = 0; j < 10; j++) {
          board[i][j] = ((short)-1);
          enemyBoard[i][j] = ((short)-1);
          board2[i][j] = 0;
        }
      }
      xPositions = new int[5];
      yPositions = new int[5];
      altX = new int[5];
      altY = new int[5];
      altState = new int[5];
      pieceStates = new int[5];
      cellRevealed = new boolean[5];
      shipSunk = new boolean[5];

      for (int i = 0; i <= 4; i++)
      {
        // -1 marks a ship that has no position yet, and each ship's remaining length starts at its
        // full length.
        altY[i] = (altX[i] = yPositions[i] = xPositions[i] = -1);

        altState[i] = (pieceStates[i] = shipLengths[i]);
        shipSunk[i] = true;
        cellRevealed[i] = true;
      }
      aiState = 0;
      firstRun = true;

      sunkCount = 0;
      enemySunkCount = 0;
      shipsPlaced = (enemyShipsPlaced = 0);
      hitCount = (enemyHitCount = 0);
      shotCount = (enemyShotCount = 0);

      bonus = bestScore;
      flashCounter = animStep;
    }
    else
    {
      applySubState(cursorIndex);
    }
    // Extra equipment is cleared unless this is an autoPlay game and at least one side has coins.
    if ((!autoPlay) || ((bestCoins == 0) && (coins == 0))) {
      ammoCount = 0;
      isSonarOn = (isRadarOn = false);
    }
    boardRows = (boardCols = 5);
    targetRow = boardRows;
    targetCol = boardCols;
    endFlagA = false;
    cursorCol = (cursorRow = 0);
    posX = 1000;
    posY = 0;
    endFlag = (endFlagB = false);
    isFirstRun = true;
    inputFlags = 0;
    missileCount = 0;

    awaitingShot = false;
    // In autoPlay, play starts straight away and the level is fixed at index 9.
    isFinished = autoPlay;
    if (autoPlay) {
      levelIndex = 9;
    }
    System.gc();
  }

  private static int runLoadStage()
    throws Exception
  {
    energy = 0;
    int result = 0;
    // Each call runs one loading step and returns the next introTimer value. The steps must run in
    // this order, and 100 marks the end of loading; values that match no case return 0.
    switch (introTimer)
    {
    case 0:
      unloadImage(3);

      result = 5;
      break;
    case 5:
      loadAnimation(14, 14, 0);

      result = 10;
      break;
    case 10:
      backBuffer = Image.createImage(212, alphaLevel);
      screenGraphics = backBuffer.getGraphics();
      System.gc();

      result = 15;
      break;
    case 15:
      loadAnimation(17, 17, 0);
      loadAnimation(18, 18, 0);
      loadAnimation(19, 19, 0);
      loadAnimation(20, 20, 0);
      loadAnimation(21, 21, 0);
      loadAnimation(22, 22, 0);
      loadAnimation(10, 10, 0);
      loadAnimation(11, 11, 0);
      loadAnimation(4, 4, 1);

      result = 20;
      break;
    case 20:
      releasePlayerAsync(5);
      System.gc();

      result = 25;
      break;
    case 25:
      result = 30;
      break;
    case 30:
      result = 40;
      break;
    case 40:
      result = 50;
      break;
    case 50:
      result = 70;
      break;
    case 70:
      result = 80;
      break;
    case 80:
      loadAnimation(3, 3, 1);
      loadAnimation(6, 6, -1);
      loadAnimation(5, 5, -1);
      if (exitedToMenu)
      {
        // Returning from the menu restores save slot 1 when the chosen item is the one after the
        // saved progress; otherwise slot 0 is loaded and a fresh level starts at the chosen index.
        if (((singlePlayer) && (itemIndex == cameraY + 1)) || ((!singlePlayer) && (itemIndex == cameraX + 1)) || ((autoPlay) && (itemIndex == 10))) {
          System.gc();
          loadSlot(1);
          gameFinished = true;
        } else {
          System.gc();
          loadSlot(0);

          levelIndex = itemIndex;
          bonusCount = combo = 0;
          comboMultiplier = 1;
          mode = 1;
        }

        exitedToMenu = false;
      }
      else {
        players[0] = (players[1] = null);

        menuShown = true;
        loadPlayerAsync(9);
        loadPlayerAsync(8);

        levelIndex = 0;
        for (int i = 0; i < 10; i++) {
          for (int j = 0; j < 10; j++) {
            enemyFog[i][j] = 0;
          }
        }

        bestCoins = (coins = 0);
        animStep = (bestScore = (bonus = (flashCounter = (bonusCount = (combo = 0)))));
        // A new game deletes only the save store belonging to the current mode: GS or GSM for
        // single player, GC or GCM otherwise.
        if (singlePlayer) {
          if (autoPlay) {
            if (recordStoreExists("GSM"))
              RecordStore.deleteRecordStore("GSM");
          }
          else if (recordStoreExists("GS")) {
            RecordStore.deleteRecordStore("GS");
            globalCountS = 0;
          }
        }
        else if (autoPlay) {
          if (recordStoreExists("GCM"))
            RecordStore.deleteRecordStore("GCM");
        }
        else if (recordStoreExists("GC")) {
          RecordStore.deleteRecordStore("GC");
          gcBest = 0;
        }
      }

      result = 85;
      break;
    case 85:
      loadAnimation(7, 7, -1);
      loadAnimation(12, 12, 0);
      backgroundImage = Image.createImage(55, 8);
      bufferGraphics = backgroundImage.getGraphics();
      loadAnimation(13, 13, 0);
      loadAnimation(15, 15, 0);
      loadSounds();

      result = 90;
      break;
    case 90:
      result = 95;
      break;
    case 95:
      // Indices 80 to 180 all load resource 2.
      for (int i = 80; i <= 180; i++) {
        loadAnimation(i, 2, -1);
      }
      // The back buffer is recreated here if the setup stage released it.
      if (backBuffer == null) {
        backBuffer = Image.createImage(212, alphaLevel);
        screenGraphics = backBuffer.getGraphics();
        drawImageFrame(screenGraphics, 14, 0, 0, 0);
      }
      result = 100;
      break;
    default:
      break;
    }
    return result;
  }

  private static int runSetupStage()
    throws Exception
  {
    int result = 0;
    switch (introTimer)
    {
    case 0:
      result = 5;
      break;
    case 5:
      // When the menu is not active, the game buffers and per-ship arrays are released before the
      // next stage.
      if (!isMenuActive) {
        unloadImage(0);
        backBuffer = null;
        screenGraphics = null;
        xPositions = null;
        yPositions = null;
        altX = null;
        altY = null;
        altState = null;
        pieceStates = null;
        cellRevealed = null;
        shipSunk = null;
        System.gc();
      }

      result = 20;
      break;
    case 20:
      if (isMenuActive) {
        String str = "/data.bin";
        loadSpriteData(str);
      }

      result = 40;
      break;
    case 40:
      if (!isMenuActive) {
        for (int i = 0; i < players.length; i++) {
          if (i != 5) {
            releasePlayerAsync(i);
          }
        }
      }
      System.gc();

      result = 50;
      break;
    case 50:
      setLoopCountAsync(5);

      result = 70;
      break;
    case 70:
      if (isMenuActive) {
        // create default high-score tables that are not stored yet
        String recordName = "SC";
        for (int i = 0; i <= 1; i++) {
          if (!recordStoreExists(recordName)) {
            for (int j = 0; j < 10; j++) {
              scoreNames[i][j] = admiralNames[j];
              // Default scores fall with rank. For example, j = 0 gives 30000, j = 1 gives 10000
              // and j = 9 gives 30000 / 19 = 1578.
              scoreValues[i][j] = (30000 / (j * 2 + 1));
            }
            transferScores(i, true);
          }
          recordName = "SS";
        }
      }

      result = 90;
      break;
    case 90:
      loadAnimation(8, 8, -1);
      loadAnimation(9, 9, 0);
      loadAnimation(16, 16, 0);
      loadSaveFlags();

      removeStaleStores();
      System.gc();

      result = 100;
      // Both flags are cleared once loading finishes, so the data file and default tables are not
      // processed again on later passes.
      isMenuActive = (isNight = false);
      break;
    default:
      break;
    }

    return result;
  }

  private static String[] readStringArray(DataInputStream dis, int length)
    throws IOException
  {
    String[] result = new String[length];
    for (int i = 0; i < length; i++) {
      result[i] = dis.readUTF();
    }
    return result;
  }

  private static void loadText(int textID)
  {
    String fileName = new StringBuffer().append("/text").append(textID).toString();
    currentTextId = textID;

    // Each array's current length fixes how many strings are read for it, so the text file must
    // hold exactly these counts in this order.
    int highScoreCount = highScoreNames.length;
    int labelCount = labels.length;
    int captionCount = captions.length;
    int hintCount = hintTexts.length;
    int errorCount = errors.length;
    int textCount = textTable.length;

    // The old arrays are dropped before reading so their memory can be reclaimed first; if reading
    // fails, the arrays not yet reassigned stay null.
    highScoreNames = null;
    labels = null;
    captions = null;
    hintTexts = null;
    errors = null;
    textTable = null;

    System.gc();
    try
    {
      // If the resource is missing the stream wraps null and the first read fails; only
      // IOException is caught here.
      DataInputStream in = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
      highScoreNames = readStringArray(in, highScoreCount);
      for (int i = 0; i < menuItems.length; i++) {
        // Every menu row keeps its declared size: 7, 1, 4, 3, 2 and 5 strings are read in that
        // order.
        menuItems[i] = readStringArray(in, menuItems[i].length);
      }
      labels = readStringArray(in, labelCount);
      captions = readStringArray(in, captionCount);
      hintTexts = readStringArray(in, hintCount);
      errors = readStringArray(in, errorCount);
      textTable = readStringArray(in, textCount);
      slot1Label = new StringBuffer().append(textTable[29]).append(" 1").toString();
      slot2Label = new StringBuffer().append(textTable[29]).append(" 2").toString();
      in.close();

      System.gc();
    } catch (IOException e) {
      return;
    }
  }

  public BattleshipCanvas()
  {
    setFullScreenMode(true);
    loadOptions();

    isNight = !recordStoreExists("Op");
    loadText(currentTextId);
    setScreenState(0);
    try
    {
      // blinking is enabled when /z.bin cannot be read
      String str = "/z.bin";
      DataInputStream dis = new DataInputStream(str.getClass().getResourceAsStream(str));
      dis.readByte();
    } catch (Exception e) {
      blinkEnabled = true;
    }
    try {
      titleImage = Image.createImage("/vu.png");
      elapsedTime = System.currentTimeMillis();
      logoImage = Image.createImage("/d.png");
    }
    catch (IOException e)
    {
    }
    loadFont();
    layoutBase = bitmapWidth;
    phase = 160 - bitmapWidth;
    // The height of the back buffer and selectedIndex are both derived from alphaLevel, which is
    // raised to at least 160. For example, alphaLevel 160 gives selectedIndex 46 + 32 / 2 = 62.
    if (160 > alphaLevel) {
      alphaLevel = 160;
      selectedIndex = (46 + (alphaLevel - 128) / 2);
    }
    else {
      selectedIndex = 46;
    }
  }

  /**
   * Isometric projection onto a 212-pixel-wide area. For example, r = 0 and c = 0 gives 1 * 212 /
   * 20 - 13 = -3, and r = 9 and c = 9 gives 19 * 212 / 20 - 13 = 188.
   */
  private static int cellPixelX(int r, int c) {
    return (r + c + 1) * 212 / 20 - 13;
  }

  /**
   * The vertical position grows with c - r and is shifted down by selectedIndex. For example, r =
   * 9 and c = 0 gives -7 * 128 / 20 + 62 = 18 when selectedIndex is 62.
   */
  private static int cellPixelY(int r, int c) {
    return (c - r + 2) * 128 / 20 + selectedIndex;
  }

  private static void drawShipPlacement(Graphics g, int pieceID)
  {
    boolean shipOverwritten = true;
    short[][] brd;
    int[] elemStats;
    if (activeBoardIndex == 0) {
      brd = board;
      elemStats = pieceStates;
    }
    else
    {
      brd = enemyBoard;
      elemStats = altState;
    }

    int[] shipStartedPlacing = elemStats;
    // The cursor is clamped so the whole ship stays inside the 10x10 board. For example, a
    // length-5 ship pushes cursorRow back to 5 at most.
    if ((cursorFlip) && (cursorRow + shipLengths[pieceID] > 10))
      cursorRow = (10 - shipLengths[pieceID]);
    else if ((!cursorFlip) && (cursorCol + shipLengths[pieceID] > 10)) {
      cursorCol = (10 - shipLengths[pieceID]);
    }
    // In sub-state 0 the ship is valid only if every cell it covers is still -1 (empty). Otherwise
    // it is valid only while that ship's remaining length equals its full length, meaning it has
    // not been hit.
    if (subState == 0) {
      for (int n = 0; n < shipLengths[pieceID]; n++) {
        if (cursorFlip)
          shipOverwritten = (shipOverwritten) && (brd[(cursorRow + n)][cursorCol] == -1);
        else
          shipOverwritten = (shipOverwritten) && (brd[cursorRow][(cursorCol + n)] == -1);
      }
    }
    else
    {
      shipOverwritten = shipStartedPlacing[pieceID] == shipLengths[pieceID];
    }

    for (int n = 0; n < shipLengths[pieceID]; n++)
      if (cursorFlip)
        drawFrame(g, 11, 
          shipOverwritten ? 4 : 5, 
          offsetX + 
          cellPixelX(cursorRow + n, cursorCol) + 
          6, 
          offsetY + 
          cellPixelY(cursorRow + n, cursorCol) - 1);
      else {
        drawFrame(g, 11, 
          shipOverwritten ? 4 : 5, 
          offsetX + 
          cellPixelX(cursorRow, cursorCol + n) + 6, 
          offsetY + 
          cellPixelY(cursorRow, cursorCol + n) - 1);
      }

    // The ship itself blinks: it is drawn during even ten-tick periods of blinkTimer.
    if (blinkTimer / 10L % 2L == 0L)
      drawRow(g, pieceID, cursorRow, cursorCol, 
        cursorFlip, true);
  }

  private static void drawMessageBox(Graphics g, String s2)
  {
    boolean selected = true;
    int offset = 2;
    if (exitAtEoc) {
      selected = false;
      offset = 122;
      drawPanel(g, 0, 0, 128, 160, true, true);
    }
    drawText(g, 0, s2, 64, offset, 116, 1, selected);
  }

  private static void drawPanel(Graphics g, int x, int y, int fontNo, int maxLines, boolean border, boolean bg)
  {
    if (border) {
      g.setColor(15902);
      g.drawRect(x, y, fontNo, maxLines);
      g.setColor(65286);
      g.drawRect(x + 1, y + 1, fontNo - 2, maxLines - 2);
      g.drawRect(x + 2, y + 2, fontNo - 4, maxLines - 4);
    }
    if (bg) {
      g.setColor(10772);
      g.fillRect(x + 3, y + 3, fontNo - 5, maxLines - 5);
    }
  }

  private static void drawStatusPanel(Graphics g)
  {
    StringBuffer sb = new StringBuffer();
    // The remaining amount is clamped at zero so the display never shows a negative value.
    int remaining = budget - bonusCount;
    if (remaining < 0) {
      remaining = 0;
    }
    sb.append(new StringBuffer()
      .append("\\").append(textTable[41]).append(": ").append(coins).append("\\")
      .append("\\").append(textTable[39]).append(": ").append(budget).append("\\")
      .append(textTable[36]).append(": -").append(bonusCount)
      .append("\\").append(textTable[40]).append(": ").append(remaining).toString());

    if (!autoPlay) {
      sb.insert(0, new StringBuffer()
        .append(textTable[37]).append(" ")
        .append(levelIndex + 1).append("\\")
        .append(playerName2).toString());
    }
    sb.append(new StringBuffer()
      .append("\\").append(textTable[38]).append(": ").append(bestScore).toString());

    if (autoPlay) {
      remaining = explosionFrame - combo;
      if (remaining < 0) remaining = 0;
      sb.insert(0, new StringBuffer()
        .append(textTable[29].charAt(0)).append("1: ").append(playerName2).toString());
      sb.append(new StringBuffer()
        .append("\\\\").append(textTable[29].charAt(0)).append("2: ").append(opponentName)
        .append("\\").append(textTable[41]).append(": ").append(bestCoins)
        .append("\\")
        .append("\\").append(textTable[39]).append(": ").append(explosionFrame)
        .append("\\").append(textTable[36]).append(": - ").append(combo)
        .append("\\").append(textTable[40]).append(": ").append(remaining).toString());

      sb.append(new StringBuffer()
        .append("\\").append(textTable[38]).append(": ").append(animStep).toString());
    }
    drawPanel(g, 10, 10, 108, 120, true, true);
    if ((!autoPlay) && (levelIndex == 9) && (allShipsSunk)) {
      sb.append(new StringBuffer()
        .append("\\\\").append(textTable[45]).toString());
    }
    drawText(g, 0, sb.toString(), 64, 2, 116, 1, true);
  }

  private static void insertScoreEntry(int scoreType, String newEntryName, int newEntryValue)
  {
    // The new entry goes after every entry with an equal or higher value, so ties keep the older
    // entries first. If ten entries beat it, nothing is inserted.
    int insertPosition = 0;
    while ((insertPosition < 10) && 
      (scoreValues[scoreType][insertPosition] >= newEntryValue)) {
      insertPosition++;
    }
    if (insertPosition < 10) {
      // Shifting starts from index 8 so the entry at index 9 is dropped and nothing is overwritten
      // before it has been copied.
      for (int i = 8; i >= insertPosition; i--) {
        scoreNames[scoreType][(i + 1)] = scoreNames[scoreType][i];
        scoreValues[scoreType][(i + 1)] = scoreValues[scoreType][i];
      }
      scoreValues[scoreType][insertPosition] = newEntryValue;
      scoreNames[scoreType][insertPosition] = newEntryName;
    }
  }

  private static void removeScoreEntry(int scoreType, int entryPosition)
  {
    // Later entries move up one place, and the last slot is refilled with a blank name and a value
    // of 0; the score table skips values of 0 or less when it is drawn.
    for (int i = entryPosition; i < 9; i++) {
      scoreNames[scoreType][i] = scoreNames[scoreType][(i + 1)];
      scoreValues[scoreType][i] = scoreValues[scoreType][(i + 1)];
    }
    scoreNames[scoreType][9] = " ";
    scoreValues[scoreType][9] = 0;
  }

  private static void updateScoreEntry(int scoreType, String newEntryName, int newEntryValue)
  {
    int i = 0;
    // Names must match exactly. Every slot must hold a name, because a null entry would throw
    // here.
    while ((i < 10) && (scoreNames[scoreType][i].compareTo(newEntryName) != 0))
    {
      i++;
    }
    // A name already in the table is replaced only when the new value is higher. A new name is
    // inserted directly, and a lower or equal score for an existing name leaves the table
    // unchanged.
    if ((i < 10) && (scoreValues[scoreType][i] < newEntryValue))
      removeScoreEntry(scoreType, i);
    else if (i != 10) {
      return;
    }
    insertScoreEntry(scoreType, newEntryName, newEntryValue);
  }

  public static void recordScore(int scoreType)
  {
    // The table is reloaded from storage before updating, so the in-memory copy matches what is
    // stored before it is written back.
    transferScores(scoreType, false);

    updateScoreEntry(scoreType, playerName2, bestScore);

    transferScores(scoreType, true);
  }

  // Reads (save == false) or writes the high-score table from/to record store "SC" or "SS".
  private static void transferScores(int scoreType, boolean save)
  {
    cameraZoom = 1;
    // Table 0 maps to store "SC" and any other type to "SS"; the setup stage seeds defaults under
    // the same two names in the same order.
    String recordName = scoreType == 0 ? "SC" : "SS";
    try
    {
      recordStore = RecordStore.openRecordStore(recordName, true);
      if (save && recordStore.getNumRecords() > 0) {
        recordStore.closeRecordStore();
        RecordStore.deleteRecordStore(recordName);
        recordStore = RecordStore.openRecordStore(recordName, true);
      }
      for (int i = 0; i < 10; i++) {
        if (!save) {
          scoreNames[scoreType][i] = readRecordString();
          scoreValues[scoreType][i] = readRecordInt();
        } else {
          writeRecordString(scoreNames[scoreType][i]);
          writeRecordInt(scoreValues[scoreType][i]);
        }
      }
      recordStore.closeRecordStore();
    } catch (RecordStoreFullException e) {
      // The current screen is saved before showing the message screen, so that screen has
      // something to return to.
      previousScreenState = screenState;
      messages[0] = "Memory full. Hight score could not be saved.";
      setScreenState(5);
    } catch (RecordStoreNotFoundException e) {
      return;
    } catch (RecordStoreException e) {
      return;
    }
  }

  private static void drawScoreTable(Graphics g, int selectedTable)
  {
    StringBuffer sb = new StringBuffer();
    sb.append((new StringBuffer()).append(textTable[38]).append("\\").append(menuItems[4][selectedTable]).append("\\").toString());
    for (int i = 0; i < scoreNames[selectedTable].length; i++) {
      if (scoreValues[selectedTable][i] > 0) {
        sb.append((new StringBuffer()).append(scoreNames[selectedTable][i]).append(" ").append(scoreValues[selectedTable][i]).append("\\").toString());
      }
    }
    int mLines = bitmapWidth;
    drawText(g, 1, sb.toString(), 2, mLines, 116, 4, true);
  }
}
