import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas: board state, shots, AI targeting and drawing.
 */
public final class BattleshipCanvas extends Canvas implements Runnable, PlayerListener {
    private static final int BOARD_SIZE = 10;

    public static int energy;

    public static int alphaLevel = 128;

    public static int selectedIndex = -1;

    public static int phase = 0;

    public static final int[] rowOffsets = {
        -5, -3, -2, -4, -4
    };

    public static final int[] findThresholds = {
        12, 10, 8, 6, 4
    };

    public static final int[] delays = {
        150, 100, 75, 50, 25
    };

    public static int screenState;

    public static int frameCount = 0;

    public static boolean deviceFailed = false;

    public static int keysReleased = 0;

    public static long blinkTimer = 0L;

    public static int frameDelay = 70;

    public static int subState;

    public static boolean singlePlayer = true;

    public static int phase2;

    public static int errorCode;

    public static final int[] shipLengths = {
        2, 3, 3, 4, 5
    };

    public static int coins2 = 0;

    public static int bonus = 0;

    public static int aiScore = 0;

    public static int comboMultiplier = 1;

    public static int bonusCount = 0;

    public static int computerSunkCount = 0;

    public static int ammoCount2 = 0;

    public static int flashCounter = 0;

    public static int explosionFrame = 0;

    public static int bonus2 = 0;

    public static int computerSunkTotal = 0;

    public static int computerHitStreak = 0;

    public static int mode = 1;

    public static int combo = 0;

    public static int targetRow;

    public static int targetCol;

    public static Image backBuffer;

    public static Graphics screenGraphics;

    public static int[] xPositions;

    public static int[] yPositions;

    public static int[] pieceStates;

    public static boolean[] cellRevealed;

    public static boolean gameOver;

    public static boolean enemyReady;

    public static short aiState;

    public static int[] altX;

    public static int[] altY;

    public static int[] altState;

    public static boolean[] shipSunk;

    public static boolean computerShipSunk;

    public static boolean computerHitFlag;

    public static boolean allShipsSunk;

    public static short[][] board = new short[10][10];

    public static short[][] enemyBoard = new short[10][10];

    public static int[] boardX = new int[17];

    public static int[] bestScores = new int[17];

    public static int aiLevel = 0;

    public static int[] cellsSunkCount = new int[17];

    public static int[] cellsTotal = new int[17];

    public static int hitCount = 0;

    public static int[] moveXs = new int[27];

    public static int[] moveYs = new int[27];

    public static int moveCount = 0;

    public static int cursorRow = 0;

    public static int cursorCol = 0;

    public static int boardRows = 5;

    public static int boardCols = 5;

    public static boolean isSaving = false;

    public static String[] messages = new String[5];

    public static int inputFlags = 0;

    public static boolean gamePaused = false;

    public static String playerName = "";

    public static String bottomText = "";

    public static Player[] players = new Player[2];

    public static Display display;

    public static int difficultyLevel = 0;

    public static int bestRound = 0;

    public static int[] bonusUnits = new int[6];

    public static int lastHitResult = 0;

    public static int playerLastAbility;

    public static int[] computerAbilityCounts = new int[6];

    public static String playerName2;

    public static String opponentName;

    public static String[] labels = new String[4];

    public static String[] textTable = new String[54];

    public static boolean isNight = false;

    public static boolean blinkEnabled = false;

    public static boolean isFirstRun = true;

    public static boolean autoPlay = false;

    public static int activeBoardIndex = 0;

    public static boolean awaitingShot = false;

    public static boolean isFinished = false;

    public static final int[] aiThresholdsA = new int[]{60, 50, 40, 20, 10, 5, 0, 0, 0, 0};

    public static final int[] aiThresholdsB = new int[]{15, 15, 10, 10, 5, 5, 0, 0, 0, 0};

    public static int bestLevel;

    public static int bestStage;

    public static int levelIndex = 0;

    public static short[][] board2 = new short[10][10];

    public static boolean firstRun = true;

    public static int computerAbilityIndex;

    public static int phaseTimer = 0;

    public static int[] selectedUnits = new int[5];

    public static boolean[] abilityWasActive = new boolean[6];

    public static int introTimer = 0;

    public static int barWidth = 35;

    public static boolean hasTopText = false;

    public static boolean hasBottomText = false;

    public static int offsetX = 0;

    public static int bestStreak = 0;

    public static int offsetY = 0;

    public static int cameraYRaw = 0;

    public static boolean[] revealedCells;

    private static Image[] images;

    private static int[][][] frames;

    private static int[] animIds;

    private static int chooseAiTarget(int direction) {
        // Picks the lane with the longest unshot run from the edge; ties go to the higher score, then at random.
        int bestLen = 0;
        int[] candidates = new int[10];
        int candidateCount = 0;
        int bestScore = 0;
        for (int lane = 0; lane < BOARD_SIZE; lane++) {
            int length = 0;
            int score = 0;
            if (direction == 3) {
                // Direction 3 scans a row from the right edge leftward and stops at the first cell
                // already missed (-100) or hit (-101), so length counts only the unbroken open run
                // touching the edge.
                for (int pos = BOARD_SIZE - 1; pos >= 0 && board2[lane][pos] != -101 && board2[lane][pos] != -100; pos--) {
                    score += cellScore(lane, pos);
                    if (computerAbilityCounts[2] > 0) {
                        // With ability 2 still held, each cell adds lane - 9, which is zero or
                        // negative, so lower rows score higher; for lane 9 the penalty is 0, for
                        // lane 0 it is -9 per cell.
                        score += lane - 9;
                    }
                    length++;
                }
            } else {
                // Other directions scan a column from the top edge down, stopping at the first
                // shot cell in the same way.
                for (int pos = 0; pos < BOARD_SIZE && board2[pos][lane] != -101 && board2[pos][lane] != -100; pos++) {
                    score += cellScore(lane, pos);
                    if (computerAbilityCounts[3] > 0) {
                        // With ability 3 still held, each cell subtracts the lane index, so
                        // leftmost columns are preferred when run lengths tie.
                        score -= lane;
                    }
                    length++;
                }
            }
            // A strictly longer run resets the candidate list; equal length falls through to
            // comparing scores.
            if (length > bestLen) {
                bestLen = length;
                bestScore = score;
                candidates[0] = lane;
                candidateCount = 1;
            } else if (length == bestLen) {
                if (score > bestScore) {
                    bestScore = score;
                    candidates[0] = lane;
                    candidateCount = 1;
                } else if (score == bestScore) {
                    // Equal length and equal score append the lane; candidates holds ten entries,
                    // one per lane, so it cannot overflow.
                    candidates[candidateCount] = lane;
                    candidateCount++;
                }
            }
        }
        if (bestLen > 0) {
            Random rng;
            // candidateCount is at least 1 whenever bestLen is positive, so the modulo never
            // divides by zero; abs keeps the index non-negative because nextInt can be negative.
            int pickIndex = Math.abs((rng = new Random(System.currentTimeMillis())).nextInt() % candidateCount);
            if (direction == 3) {
                if (candidateCount == 1) {
                    targetRow = candidates[0];
                } else if (candidateCount > 1) {
                    targetRow = candidates[pickIndex];
                }
                targetCol = countOpenCells();
            } else {
                if (candidateCount == 1) {
                    targetCol = candidates[0];
                } else if (candidateCount > 1) {
                    targetCol = candidates[pickIndex];
                }
                targetRow = countOpenRows(board, targetCol);
            }
            // Returns the winning lane's score, or 0 when every lane is blocked at its edge; in
            // that case targetRow and targetCol are left unchanged.
            return bestScore;
        }
        return 0;
    }

    private static void runComputerTurn() {
        chooseSpecialAttack();
        Random rng;
        rng = new Random(System.currentTimeMillis());
        // Any special ability from 1 to 5 sets bestLevel to 2; ability 5 also places the remaining
        // ships first.
        if (computerAbilityIndex >= 1 && computerAbilityIndex <= 5) {
            if (computerAbilityIndex == 5) {
                placeRemainingShips();
            }
            bestLevel = 2;
        }
        if (computerAbilityIndex == 0) {
            // Ability 0 aims at the highest-scoring cell unless the roll falls at or below the
            // level threshold, in which case a random cell is chosen. For example, with thresholds
            // A at level 0, a roll of 0..60 gives a random shot and 61..99 an aimed one; once
            // firstRun is cleared the lower B table makes aimed shots more likely.
            if (Math.abs(rng.nextInt() % 100) > (firstRun ? aiThresholdsA : aiThresholdsB)[levelIndex]) {
                computeMaxCell(board2);
                pickMaxCell();
            } else {
                pickRandomCell();
            }
        }
        // Set last so that the turn is flagged as done whichever branch ran.
        isSaving = true;
    }

    /**
     * Maps ship index 0..4 to ability index 5,2,3,4,1; any other value gives 0.
     */
    private static int mapShipToAbility(int value) {
        int result = 0;
        return switch (value) {
            case 0:
                result = 5;
                yield result;
            case 1:
                result = 2;
                yield result;
            case 2:
                result = 3;
                yield result;
            case 3:
                result = 4;
                yield result;
            case 4:
                result = 1;
                yield result;
            default:
                yield result;
        };
    }

    private static void fireAtCell(Graphics graphics, short[][] grid, int row, int col) {
        // Cell values: -1 water, 0..4 ship index; a miss becomes -100, a hit -101.
        int shipType;
        int[] states;
        int[] xs;
        int[] ys;
        boolean[] sunk;
        Object spare = null;
        Object spare1 = null;
        Object spare2 = null;
        Object spare3 = null;
        // subState 2 fires at the board that uses the alt ship arrays; any other subState uses the
        // primary arrays.
        if (subState == 2) {
            states = altState;
            xs = altX;
            ys = altY;
            sunk = shipSunk;
        } else {
            states = pieceStates;
            xs = xPositions;
            ys = yPositions;
            sunk = cellRevealed;
        }
        boolean[] sunkFlags = sunk;
        // In autoPlay every shot is recorded; moveXs holds 27 entries, so more than 27 shots
        // without resetting moveCount would overflow it.
        if (autoPlay) {
            moveXs[moveCount] = row;
            moveYs[moveCount] = col;
            moveCount++;
        }
        short value;
        if ((value = grid[row][col]) == -1) {
            grid[row][col] = -100;
            drawCell(graphics, 11, 2, cellPixelX(row, col) + 7, cellPixelY(row, col) - 3);
            if (subState == 3 && !autoPlay) {
                markMiss(row, col);
            }
            // A miss ends every streak and resets both multipliers to 1.
            aiScore = 0;
            comboMultiplier = 1;
            computerHitStreak = 0;
            mode = 1;
            return;
        } else if (value >= 0 && value <= 4) {
            grid[row][col] = -101;
            if (subState == 2) {
                enemyReady = true;
                boardX[aiLevel] = row;
                bestScores[aiLevel] = col;
                aiLevel++;
                aiScore++;
                combo += 5;
                // The combo multiplier rises only on consecutive hits after the first, caps at 5,
                // and only while no special ability was used.
                if (comboMultiplier < 5 && lastHitResult == 0 && aiScore > 1 && singlePlayer) {
                    comboMultiplier++;
                } else if (lastHitResult != 0) {
                    comboMultiplier = 1;
                }
            } else {
                computerHitFlag = true;
                cellsSunkCount[hitCount] = row;
                cellsTotal[hitCount] = col;
                hitCount++;
                computerHitStreak++;
                bonusCount += 5;
                if (mode < 5 && computerAbilityIndex == 0 && computerHitStreak > 1 && singlePlayer && autoPlay) {
                    mode++;
                } else if (computerAbilityIndex != 0) {
                    mode = 1;
                }
                if (!autoPlay) {
                    markHit(row, col);
                }
            }
            // states holds each ship's remaining unhit cells; reaching 0 means the ship is sunk.
            // Ship cells are turned into -101 above, so a cell can only be counted once.
            states[value]--;
            if (states[value] == 0) {
                aiState = value;
                shipType = mapShipToAbility(value);
                if (subState == 2) {
                    gameOver = true;
                    computerAbilityCounts[shipType] = 0;
                    // A sinking hit scores the ship's delays value plus its threshold times the
                    // multiplier; for ship 4 with multiplier 2 that is 25 + 4*2 = 33.
                    bonus = bonus + delays[value] + findThresholds[value] * comboMultiplier;
                    keysReleased++;
                } else {
                    computerSunkTotal++;
                    computerShipSunk = true;
                    // Remembers whether the matching ability was still held before it is cleared.
                    abilityWasActive[shipType] = bonusUnits[shipType] > 0;
                    bonusUnits[shipType] = 0;
                    if (autoPlay) {
                        flashCounter = flashCounter + delays[value] + findThresholds[value] * mode;
                        bonus2 = bonus2 + delays[value] + findThresholds[value] * mode;
                    } else {
                        placeShip(value);
                    }
                }
                // Appends the sunk ship in order; phaseTimer must stay below 5, which holds
                // because each ship reaches 0 only once.
                selectedUnits[phaseTimer] = value;
                phaseTimer++;
                drawRow(graphics, value, xs[value], ys[value], sunkFlags[value], false);
            } else {
                aiState = value;
                if (subState == 2) {
                    // A hit that does not sink scores threshold times multiplier; for ship 0 with
                    // multiplier 3 that is 12*3 = 36.
                    bonus += findThresholds[value] * comboMultiplier;
                    ammoCount2 += findThresholds[value] * comboMultiplier;
                } else if (subState == 3) {
                    flashCounter += findThresholds[value] * mode;
                    bonus2 += findThresholds[value] * mode;
                }
            }
        }
    }

    private static void fireWithPattern(Graphics graphics, short[][] grid, int row, int col, int pattern) {
        // Patterns: 0 single cell, 1 3x3 area, 2 column run, 3 row run, 4 mark tiles and expose revealed ships.
        switch (pattern) {
            case 0:
                fireAtCell(graphics, grid, row, col);
                break;
            case 1:
                // The 3x3 pattern indexes row-1..row+1 and col-1..col+1 directly, so the centre
                // must be at least one cell away from every edge or the grid indexes go out of
                // bounds.
                for (int rowIndex = row - 1; rowIndex <= row + 1; rowIndex++) {
                    for (int colIndex = col - 1; colIndex <= col + 1; colIndex++) {
                        fireAtCell(graphics, grid, rowIndex, colIndex);
                    }
                }
                return;
            case 2:
                for (int rowIndex = 0; rowIndex <= row; rowIndex++) {
                    fireAtCell(graphics, grid, rowIndex, col);
                }
                return;
            case 3:
                if (subState == 2) {
                    // Player row runs go from column 0 up to col; the computer's run goes from the
                    // right edge down to col, which matches the direction-3 scan in
                    // chooseAiTarget.
                    for (int colIndex = 0; colIndex <= col; colIndex++) {
                        fireAtCell(graphics, grid, row, colIndex);
                    }
                } else {
                    for (int colIndex = BOARD_SIZE - 1; colIndex >= col; colIndex--) {
                        fireAtCell(graphics, grid, row, colIndex);
                    }
                }
                return;
            case 4:
                if (subState == 3 && autoPlay) {
                    markTileTypes(grid, row, col);
                    // For each revealed ship, every cell not yet shot is set to 100 so that later
                    // targeting picks it first; clearing firstRun switches the AI to the B
                    // thresholds.
                    for (int slot = 0; slot <= 4; slot++) {
                        if (revealedCells[slot]) {
                            int shipLen = shipLengths[slot];
                            int startRow = xPositions[slot];
                            int startCol = yPositions[slot];
                            for (int k = 0; k < shipLen; k++) {
                                // cellRevealed doubles as the orientation flag here: true lays the
                                // ship along rows, false along columns.
                                if (cellRevealed[slot]) {
                                    if (board2[startRow + k][startCol] <= -100) {
                                        continue;
                                    }
                                    board2[startRow + k][startCol] = 100;
                                } else {
                                    if (board2[startRow][startCol + k] <= -100) {
                                        continue;
                                    }
                                    board2[startRow][startCol + k] = 100;
                                }
                            }
                            firstRun = false;
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    private static boolean areAllShipsSunk() {
        int alive = 1;
        boolean allSunk = true;
        int idx = 0;
        // The loop stops early once both checks have failed. alive stays 1 only if every primary
        // ship is sunk, and allSunk tracks the same for the alt ships.
        while (idx <= 4 && (alive != 0 || allSunk)) {
            alive = (alive != 0 && pieceStates[idx] == 0) ? 1 : 0;
            allSunk = allSunk && (altState[idx] == 0);
            idx++;
        }
        // True is returned when either fleet is fully sunk; allShipsSunk records whether it was
        // the alt fleet.
        allShipsSunk = allSunk;
        if (alive == 0 && !allSunk) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean consumeEnergy(boolean flag) {
        // Spends 20 energy; returns false once it has run out.
        energy -= 20;
        if (energy <= 0) {
            energy = 0;
            frameDelay = 70;
            return false;
        } else {
            frameDelay = 0;
            return true;
        }
    }

    private static void drawShips(Graphics graphics, boolean hitsOnly) {
        int[] xPositions = BattleshipCanvas.xPositions;
        int[] yPositions = BattleshipCanvas.yPositions;
        int[] pieceStates = BattleshipCanvas.pieceStates;
        boolean[] revealed = BattleshipCanvas.cellRevealed;
        // Chooses the alt fleet when showing board 1 in autoPlay, or in manual play outside
        // subStates 0 and 3, with subState 2 using it only for hits-only drawing.
        if (((!autoPlay && subState != 3) || (autoPlay && activeBoardIndex == 1)) && (autoPlay || subState != 0) && (autoPlay || subState != 2 || hitsOnly)) {
            xPositions = altX;
            yPositions = altY;
            pieceStates = altState;
            revealed = shipSunk;
        }
        for (int slot = 0; slot <= 4; slot++) {
            // -1 in xPositions marks a ship that has not been placed.
            if (xPositions[slot] != -1 && (!hitsOnly || pieceStates[slot] == 0)) {
                drawRow(graphics, slot, xPositions[slot], yPositions[slot], revealed[slot], false);
            }
        }
    }

    private static void drawHitMarkers(Graphics graphics) {
        // grid stays null in autoPlay when activeBoardIndex is neither 0 nor 1, and the loop below
        // would then fail; callers must keep the index at 0 or 1.
        short[][] grid = null;
        if (!autoPlay) {
            if (subState == 3 || subState == 8 || subState == 0) {
                grid = board;
            } else if (subState == 2) {
                grid = enemyBoard;
            } else {
                return;
            }
        } else if ((subState != 8) && (subState != 0 || isFinished)) {
            if (activeBoardIndex == 0) {
                grid = enemyBoard;
            } else if (activeBoardIndex == 1) {
                grid = board;
            }
        } else if (activeBoardIndex == 0) {
            grid = board;
        } else if (activeBoardIndex == 1) {
            grid = enemyBoard;
        }
        for (int row = 0; row < BOARD_SIZE; row++) {
            for (int col = 0; col < BOARD_SIZE; col++) {
                if (grid[row][col] == -100) {
                    drawCell(graphics, 11, 2, cellPixelX(row, col) + 7, cellPixelY(row, col) - 3);
                }
            }
        }
    }

    private static void drawProgressScreen(Graphics graphics, String label) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        if (!isNight) {
            drawTextLine(graphics, 0, label, 64, 143, 17);
        }
        graphics.setColor(0);
        graphics.drawRect(39, 153, barWidth + 2, 4);
        graphics.setColor(16730112);
        graphics.drawRect(40, 154, barWidth, 2);
        graphics.setColor(16777215);
        // The fill width scales introTimer (0..100) to the bar; for example, with barWidth 35 and
        // introTimer 50 it is 17*... that is 35*50/100 - 1 = 16 pixels.
        graphics.fillRect(41, 155, (introTimer * barWidth) / 100 - 1, 1);
    }

    private static void setMessages(String top, String bottom) {
        // Both strings must be non-null; an empty string hides its line.
        hasTopText = top.length() > 0;
        hasBottomText = bottom.length() > 0;
        playerName = top;
        bottomText = bottom;
    }

    private static void drawMessages(Graphics graphics) {
        if (gamePaused && screenState != 1) {
            return;
        } else {
            if (hasTopText) {
                drawTextLine(graphics, 0, playerName, 2, phase + 3, 20);
            }
            if (hasBottomText) {
                drawTextLine(graphics, 0, bottomText, 126, phase + 3, 24);
            }
        }
    }

    private static void drawStatusPanel(Graphics graphics, int[] hits) {
        // Draws ship card health.
        int panelHeight = getFrameValue(11, 10, 4);
        drawCell(graphics, 11, 10, 2, (phase - panelHeight) - 2);
        for (int ship = 0; ship < 5; ship++) {
            // Draws one pip for each cell still unhit; hits[ship] must not exceed the ship's
            // length.
            for (int cell = 0; cell < shipLengths[ship] - hits[ship]; cell++) {
                drawCell(graphics, 13, 0, 3 + 6 * cell, (ship * 7 + phase - panelHeight) - 2);
            }
        }
        drawCell(graphics, 9, subState == 2 ? difficultyLevel : bestRound, 128 - (getFrameValue(9, 0, 3) + 2), 1);
        String text = "";
        if (subState == 2) {
            text = new String(new StringBuffer().append("").append(bonus).toString());
        } else if (autoPlay && subState == 3) {
            text = new String(new StringBuffer().append("").append(flashCounter).toString());
        }
        drawTextLine(graphics, 0, text, 125, 15, 24);
        // Blinks the text on for ticks 0..4 of every 10.
        if (blinkEnabled && blinkTimer % 10L >= 0L && blinkTimer % 10L <= 4L) {
            drawTextLine(graphics, 0, textTable[48], 125, 30, 24);
        }
    }

    private static void drawBackground(Graphics graphics, boolean solid) {
        if (solid) {
            graphics.setColor(11792);
            graphics.fillRect(0, 0, 128, 160);
        } else {
            graphics.setClip(0, 0, 128, 160);
            if (images[frames[animIds[16]][0][0]] != null) {
                drawImageFrame(graphics, 16, 0, 0, 0);
            }
        }
    }

    private static void updateCamera() {
        switch (subState) {
            case 0:
            case 8:
                bestStreak = snapValue(bestStreak, -cellPixelX(cursorRow + 3, cursorCol) + 64);
                cameraYRaw = snapValue(cameraYRaw, -cellPixelY(cursorRow, cursorCol + 0) + 80);
                break;
            case 2:
                bestStreak = snapValue(bestStreak, -cellPixelX(boardRows, boardCols) + 64);
                cameraYRaw = snapValue(cameraYRaw, -cellPixelY(boardRows, boardCols) + 80);
                break;
            case 3:
                bestStreak = snapValue(bestStreak, -cellPixelX(targetRow, targetCol) + 64);
                cameraYRaw = snapValue(cameraYRaw, -cellPixelY(targetRow, targetCol) + 80);
                break;
            case 1:
            default:
                return;
        }
        // The camera values are fixed-point with 10 fractional bits, so a shift by 10 gives
        // pixels.
        offsetX = bestStreak >> 10;
        offsetY = cameraYRaw >> 10;
        if (offsetX <= -84) {
            offsetX = -84;
        }
        if (offsetX >= 0) {
            offsetX = 0;
        }
        // The lower clamp is 32 but the upper one is 0, so the second check always wins and
        // offsetY always ends up at 0.
        if (offsetY <= 32) {
            offsetY = 32;
        }
        if (offsetY >= 0) {
            offsetY = 0;
        }
    }

    private static void drawView(Graphics graphics, int x, int y, boolean refresh) {
        // Optionally recenters the camera, then draws the back buffer.
        if (refresh) {
            updateCamera();
        }
        int drawY;
        // When the board would sit below the top edge, some views pin it to the top; the others
        // paint the gap black.
        if ((drawY = y + offsetY) > 0) {
            if (screenState == 1 || subState == 4 || (subState == 2 && awaitingShot) || !singlePlayer) {
                drawY = 0;
                offsetY = 0;
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, drawY);
            }
        }
        graphics.drawImage(backBuffer, x + offsetX, drawY, 0);
    }

    private static int countActiveShips() {
        // Counts the placed ships on the board being shown.
        int count = 0;
        int[] ships = (autoPlay && activeBoardIndex == 1) ? altX : xPositions;
        for (int idx = 0; idx <= 4; idx++) {
            if (ships[idx] != -1) {
                count++;
            }
        }
        return count;
    }

    private static boolean handleKeyInput() {
        // Handles key interactions.
        boolean handled = false;
        if (inputFlags != 0) {
            int[] units;
            int ability;
            int stage;
            short[][] grid;
            if (subState == 2) {
                units = bonusUnits;
                ability = lastHitResult;
                stage = bestStage;
                grid = enemyBoard;
            } else {
                units = computerAbilityCounts;
                ability = computerAbilityIndex;
                stage = bestLevel;
                grid = board;
            }
            adjustSelection(ability);
            // Bit 8192 or 256 fires; without those, bit 32768 cycles the ability, and only in
            // single-player.
            if ((inputFlags & 8192) == 0 && (inputFlags & 256) == 0) {
                if ((inputFlags & 32768) == 0 || !singlePlayer) {
                    return handled;
                }
                // While a cooldown stage is active the cycle key shows a message and resets the
                // ability to 0 instead of cycling.
                if (stage > 0) {
                    if (subState == 2) {
                        lastHitResult = 0;
                    } else {
                        computerAbilityIndex = 0;
                    }
                    errorCode = subState;
                    messages[0] = new StringBuffer().append(textTable[21]).append(stage).append(textTable[22]).toString();
                    applySubState(4);
                } else {
                    // Steps to the next ability that has units left; ability 0 must always have
                    // units, or this loop never ends.
                    do {
                        int next;
                        if (subState == 2) {
                            next = (ability + 1) % 6;
                            lastHitResult = next;
                        } else {
                            next = (ability + 1) % 6;
                            computerAbilityIndex = next;
                        }
                        ability = next;
                    } while (units[ability] <= 0);
                    isFirstRun = true;
                    boardCols = 5;
                    boardRows = 5;
                }
                inputFlags = 0;
                return handled;
            } else {
                // Ability 0 may always fire; the others only when no stage is pending. Only
                // non-zero abilities use up a unit.
                if (units[ability] > 0 && (ability == 0 || stage <= 0)) {
                    switch (ability) {
                        case 0 -> {
                            short cell = grid[boardRows][boardCols];
                            if (cell != -101 && cell != -100) {
                                handled = true;
                            }
                        }
                        default -> {
                        }
                        case 1 -> {
                            handled = true;
                        }
                        case 2 -> {
                            boardRows = countOpenRows(grid, boardCols);
                            targetRow = boardRows;
                            handled = true;
                        }
                        case 3 -> {
                            boardCols = countOpenCells();
                            if (subState == 3) {
                                targetCol = boardCols;
                            }
                            handled = true;
                        }
                        case 4 -> {
                            markTileTypes(grid, boardRows, boardCols);
                            handled = true;
                        }
                        case 5 -> {
                            aiState = 0;
                            if (subState == 2) {
                                drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                drawShips(screenGraphics, false);
                                phase2 = 3;
                                bestStage = 2;
                            } else {
                                drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                drawShips(screenGraphics, false);
                                phase2 = 2;
                                bestLevel = 2;
                            }
                            applySubState(8);
                            drawHitMarkers(screenGraphics);
                        }
                    }
                    // Using ability 1..4 starts a stage of 2; ability 5 sets its own stage above.
                    if (ability != 0 && ability != 5) {
                        if (subState == 2) {
                            bestStage = 2;
                        } else {
                            bestLevel = 2;
                        }
                    }
                    if (ability != 0) {
                        units[ability]--;
                    }
                    if (subState == 2) {
                        playerLastAbility = ability;
                    }
                }
                inputFlags = 0;
                return handled;
            }
        }
        return handled;
    }

    private static void showNameMessage() {
        messages[0] = new StringBuffer().append(textTable[30]).append(": ").toString();
        if (subState == 2) {
            messages[0] = new StringBuffer().append(messages[0]).append(playerName2).toString();
        } else {
            messages[0] = new StringBuffer().append(messages[0]).append(opponentName).toString();
        }
        errorCode = subState;
        isFinished = false;
        awaitingShot = true;
        applySubState(4);
    }
}
