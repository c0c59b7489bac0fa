import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class BattleshipCanvas extends Canvas implements Runnable, PlayerListener {

    public static int alphaLevel = 128;
    public static int countdown = -1;
    public static int totalGames = 0;

    public static final int[] keyCodes = {-5, -3, -2, -4, -4};
    public static final int[] delays = {150, 100, 75, 50, 25};

    public static int frameCount = 0;
    public static boolean deviceFailed = false;
    public static long blinkTimer = 0L;

    public static int subState;

    public static int bestScore = 0;
    public static int bonusCount = 0;
    public static int targetRow;

    public static int[] xPositions;
    public static int[] yPositions;
    public static boolean[] shipSunk;
    public static int[] altX, altY;
    public static boolean[] altShipSunk;

    public static boolean computerHitFlag;
    public static short[][] board = new short[10][10];
    public static short[][] enemyBoard = new short[10][10];

    public static int boardRows = 5;
    public static int boardCols = 5;
    public static long idleTicks = 0L;
    public static int baseY;

    public static boolean hasSave = false;

    public static int lastHitResult = 0;
    public static int pauseTimer = 0;
    public static int posX;
    public static int posY;
    public static String[] labels = new String[4];

    public static boolean autoPlay = false;
    public static int activeBoardIndex = 0;
    public static int computerAbilityIndex;

    public static int offsetX = 0;
    public static int offsetY = 0;

    public static boolean[] cellRevealed;
    public static boolean animActive = false;
    public static int animFrame = 0;
    public static boolean drawInitialized = false;

    public static int hintY = 0;

    private static int countOpenCells() {
        int result = subState == 2 ? 9 : 10;
        if (result == 10) {
            int col;
            for (col = 9; col > 0 && board[targetRow][col] == -1; --col)
                ;

            result = col;
        } else {
            int col;
            for (col = 0; col < 9 && enemyBoard[boardRows][col] == -1; ++col)
                ;

            result = col;
        }
        return result;
    }

    private static int countOpenRows(final short[][] cells, final int col) {
        int row;
        for (row = 0; row < 9 && cells[row][col] == -1; ++row)
            ;
        return row;
    }

    private static void markTileTypes(short[][] cells, int row, final int col) {
        cellRevealed = new boolean[5];

        for (int r = row - 2; r < row - 2 + 4; ++r) {
            for (int c = col - 2; c < col - 2 + 4; ++c) {
                // Marks which of piece types 0..4 occur in the 4x4 window whose top-left is two
                // rows and two columns up-left of (row, col); other values such as -1 and -100 are
                // skipped. The caller must keep row-2..row+1 and col-2..col+1 inside the 10x10
                // array.
                short type;
                if ((type = cells[r][c]) >= 0 && type <= 4) {
                    cellRevealed[type] = true;
                }
            }
        }
    }

    private static boolean drawMoveStep(Graphics g, int row, int col, boolean splash) {
        int cellX = cellPixelX(row, col);
        int cellY = cellPixelY(row, col);

        int hit;
        if (!splash) {
            if (subState == 2) {
                // On subState 2 the hit test reads the enemy board at the cursor (boardRows,
                // boardCols) rather than the row and col passed in; -1 and -100 both count as a
                // miss.
                hit = enemyBoard[boardRows][boardCols] != -1 && enemyBoard[boardRows][boardCols] != -100 ? 1 : 0;
            } else {
                hit = board[row][col] != -1 && board[row][col] != -100 ? 1 : 0;
            }

            if (!drawAnimationFrame(g, hit, hit == 1 ? cellX + 5 : cellX + 7, hit == 1 ? cellY - 5 : cellY - 17)) {
                if (hit == 1) {
                    int spriteId = 80 + (row * 10 + col);
                    // nextInt() % 1 is always 0, so frame is always 1; the Random object has no
                    // effect on the result.
                    int frame = new Random(System.currentTimeMillis()).nextInt() % 1 + 1;
                    int x = cellPixelX(row, col) + 10;
                    int y = cellPixelY(row, col) - 10;
                    drawFrame(g, spriteId, frame, x, y);
                } else {
                    drawFrame(g, 11, 2, cellPixelX(row, col) + 7, cellPixelY(row, col) - 3);
                }
                animActive = false;
                return false;
            } else {

                // animActive makes the hit or miss sound and the vibration play once per shot
                // rather than every frame the animation is drawn.
                if (!animActive) {
                    if (hit == 1) {
                        startMusicThread(6);
                        if (hasSave) {
                            vibrate(300);
                        }
                    } else {
                        startMusicThread(7);
                        if (subState == 2) {
                            // free memory shortly after the miss sound has started
                            Thread collector = new Thread() {
                                public final void run() {
                                    try {
                                        sleep(1200L);
                                    } catch (InterruptedException e) {
                                    }
                                    System.gc();
                                }
                            };
                            collector.start();
                        }
                    }

                    animActive = true;
                }

                return true;
            }
        } else {
            ++frameCount;

            // Splash mode animates the 3x3 block around (row, col), so row and col must be 1..8 to
            // keep row+dRow and col+dCol on the board.
            for (int seed = 0, dRow = -1; dRow <= 1; ++dRow) {
                for (int dCol = -1; dCol <= 1; ++dCol) {
                    // each surrounding tile starts after its own pseudo-random delay
                    if (frameCount > Math.abs((int) (seed * 1664525L + 1013904223L) % 18)) {
                        drawTileAt(g, 43 + seed, row, col, dRow, dCol);
                    }
                    ++seed;
                }
            }

            // The splash lasts 30 frames of frameCount; case 1 of drawPhase resets frameCount to 0
            // until the projectile passes the target column, so the count starts on impact.
            if (frameCount > 30) {
                animActive = false;
                return false;
            } else {
                if (!animActive) {
                    startMusicThread(6);
                    if (hasSave) {
                        vibrate(300);
                    }
                    animActive = true;
                }
                return true;
            }
        }
    }

    private static void drawTileAt(Graphics g, final int frameID, final int row, final int col, final int dRow, final int dCol) {
        int r = row + dRow;
        int c = col + dCol;
        short cell = subState == 2 ? enemyBoard[r][c] : board[r][c];
        if (cell == -1 || cell == -100) {
            drawAnimationFrame(g, frameID, cellPixelX(r, c) + 7, cellPixelY(r, c) - 17);
        } else {
            drawAnimationFrame(g, frameID + 17, cellPixelX(r, c) + 5, cellPixelY(r, c) - 5);
        }
    }

    private static boolean drawPhase(Graphics g, int row, int col, int state) {
        boolean running = true;
        // The first call for a shot plays the music for state and loads its animation;
        // drawInitialized is cleared again when the phase ends, so the next shot starts fresh.
        // State 1 loads its animation but plays no music here.
        if (!drawInitialized) {
            if (state != 1) {
                startMusicThread(state);
            }
            loadAnimation(state, row, col);
            drawInitialized = true;
        }
        // Everything in this phase is drawn shifted by the board scroll offset; the matching
        // translate at the end must always run, so every case leaves through the break rather than
        // returning.
        g.translate(offsetX, offsetY);
        if (state == 0 || state == 1) {
            boolean canAnimate = animFrame < 5 && (subState == 2 || autoPlay) && blinkTimer % 2L == 0L;
            if (canAnimate) {
                drawAnimation(g, false);
                ++animFrame;
            }
        }
        switch (state) {
            case 0:
                if (pauseTimer < 70) {

                    computeSlide(pauseTimer);
                    posY += cellPixelY(row, col);
                    posX += cellPixelX(row, col);
                    // pauseTimer runs 0..69, giving sprite frame 0 for 0..23, 1 for 24..46 and 2
                    // for 47..69; after 70 ticks the shot resolves through drawMoveStep.
                    int frame = pauseTimer > 46 ? 2 : (pauseTimer > 23 ? 1 : 0);
                    int sprite;
                    int trailFrame;
                    int spriteDy;
                    int trailDx;
                    int trailDy;
                    if (subState == 3) {
                        sprite = 3;
                        trailFrame = 6;
                        spriteDy = -16;
                        trailDx = 10;
                        trailDy = -1;
                    } else {
                        sprite = 4;
                        trailFrame = 7;
                        spriteDy = -8;
                        trailDx = 6;
                        trailDy = -4;
                    }

                    drawFrame(g, sprite, frame, posX + 9, posY + spriteDy);
                    trailDy += (alphaLevel - 128) / 2;
                    drawFrame(g, 11, trailFrame, posX + trailDx,
                            128 * posX / 212 - 64 + (10 - row) * 128 / 10 + trailDy);
                    ++pauseTimer;
                } else {

                    running = drawMoveStep(g, row, col, false);
                }
                break;
            case 1:
                // posX 1000 is the sentinel for "not yet placed"; the end of the phase sets posX
                // and posY back to 1000.
                if (posX == 1000) {
                    posX = cellPixelX(row, 16);
                    posY = cellPixelY(row, 16);
                }

                // Moving 4 px left and 2 px up per frame keeps the 2:1 slope of the isometric
                // grid.
                posX -= 4;
                posY -= 2;
                if (posX < cellPixelX(row, col - 1)) {
                    drawMoveStep(g, row, col, true);
                } else {
                    frameCount = 0;
                }

                if (posX < cellPixelX(row, -14)) {
                    running = false;
                    break;
                }

                drawFrame(g, 11, 3, posX, posY - 27);
                break;

            case 2:
                if (posX == 1000) {
                    // Cases 2 and 3 keep positions in hundredths of a pixel; adding 212 in x and
                    // -128 in y per frame moves about 2.12 px by 1.28 px, and drawing divides by
                    // 100.
                    posX = cellPixelX(0, col) * 100;
                    posY = cellPixelY(0, col) * 100;
                }
                posX += 212;
                posY -= 128;

                if (posX > cellPixelX(row, col) * 100) {
                    running = drawMoveStep(g, row, col, false);
                    break;
                }
                drawAnimationFrame(g, 7, posX / 100, posY / 100 + 6);

                break;

            case 3:
                if (posX == 1000) {
                    int startCol = subState == 2 ? -12 : 12;
                    posX = cellPixelX(row, startCol) * 100;
                    posY = cellPixelY(row, startCol) * 100;
                }

                posX += (subState == 2 ? 1 : -1) * 212;
                posY += (subState == 2 ? 1 : -1) * 128;

                // The projectile flies toward higher x for subState 2 and lower x for subState 3,
                // so it stops one column before or after the target depending on direction.
                if (subState == 2 && posX > cellPixelX(row, col - 1) * 100 || subState == 3 && posX < cellPixelX(row, col + 1) * 100) {
                    running = drawMoveStep(g, row, col, false);
                    break;
                }
                drawAnimationFrame(g, subState == 2 ? 6 : 5, posX / 100 + 2, posY / 100 - 4);
                break;

            case 4:
                if ((subState == 2 || autoPlay) && animFrame < 30) {
                    // blinkTimer % 10 is never negative for a non-negative timer, so the outline
                    // shows for ticks 5..9 of each ten and the revealed ships for ticks 0..4;
                    // after 30 ship frames the phase ends.
                    if (blinkTimer % 10L < 0L || blinkTimer % 10L >= 5L) {
                        drawTileOutline(g, boardRows, boardCols, 4, 65280);
                        break;
                    }


                    for (int ship = 0; ship <= 4; ++ship) {
                        if (cellRevealed[ship]) {
                            if (subState == 2) {
                                drawRow(g, ship, altX[ship], altY[ship], altShipSunk[ship], false);
                            } else {
                                drawRow(g, ship, xPositions[ship], yPositions[ship], shipSunk[ship], false);
                            }
                        }
                    }

                    ++animFrame;
                } else {
                    running = false;
                }
                break;
            case 5:
                running = false;
        }

        // Resetting here ties the end of any phase to a clean start: animFrame 0, both positions
        // back to the 1000 sentinel, pauseTimer 0 and sounds reloaded.
        if (!running) {
            animFrame = 0;
            posY = 1000;
            posX = 1000;
            pauseTimer = 0;
            loadSounds();
            drawInitialized = false;

        }
        g.translate(-offsetX, -offsetY);
        return running;
    }


    private static void drawCell(Graphics g, int row, int col, int color, int direction) {
        int cellX = cellPixelX(row, col + 1);
        int cellY = cellPixelY(row, col + 1);
        int x = cellX + 5 - 2;
        int y = cellY - 3;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;

        // direction 0 draws a right-pointing arrow, 1 and 2 shift the tip a few pixels and flip
        // one arm; each line is drawn twice, offset by (1,-1), to make it two pixels thick. Any
        // other direction draws lines collapsing to the origin (0,0).
        if (direction == 0) {
            x1 = x - 8;
            y1 = y;
            x2 = x;
            y2 = y + 5;
            g.setColor(color);
        } else if (direction == 1) {
            --y;
            --y;
            --x;
            --x;
            --x;

            x1 = x - 8;
            y1 = y;
            x2 = x;
            y2 = y - 5;
        } else
            if (direction == 2) {
                --x;
                --x;
                x1 = x;
                y1 = y + 5;
                x2 = x + 8;
                y2 = y;
            }

        g.setColor(color);
        g.drawLine(x, y, x1, y1);
        g.drawLine(x + 1, y - 1, x1 + 1, y1 - 1);
        g.drawLine(x, y, x2, y2);
        g.drawLine(x + 1, y - 1, x2 + 1, direction == 0 ? y2 + 1 : y2 - 1);
    }

    private static void drawTileOutline(Graphics g, int row, int col, int mode, int color) {
        int before = 0;
        int after = 0;

        int dx = 4;
        int dy = -3;

        // mode 1 outlines a 4x4 block from one cell before to two after, mode 4 a 5x5 block two
        // either side, and mode 0 a 2x2 block placed in screen space using the scroll offset and
        // baseY; other modes outline a single cell's corner.
        if (mode == 1) {
            before = 1;
            after = 2;
        } else if (mode == 4) {
            before = 2;
            after = 2;
        } else if (mode == 0) {
            before = 0;
            after = 1;
            dx = 4 + offsetX;
            dy = -3 + (baseY - offsetY);
        }

        int left = row - before;
        int top = col - before;
        int right = row + after;
        int bottom = col + after;
        int x0 = cellPixelX(left, top) + dx;
        int x1 = cellPixelX(right, top) + dx;
        int x2 = cellPixelX(left, bottom) + dx;
        int x3 = cellPixelX(right, bottom) + dx;
        int y0 = cellPixelY(left, top) - dy;
        int y1 = cellPixelY(right, top) - dy;
        int y2 = cellPixelY(left, bottom) - dy;
        int y3 = cellPixelY(right, bottom) - dy;

        g.setColor(color);
        g.drawLine(x0, y0, x1, y1);
        g.drawLine(x0, y0, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x1, y1, x3, y3);
    }

    public static final int[] spinnerXOffsets = {6, 11, 17, 22, 27};
    public static final int[] spinnerYOffsets = {-16, -12, -8, -5, -2};
    public static final int[] spinnerXEnds = {58, 52, 47, 41, 36};
    public static final int[] spinnerYEnds = {16, 12, 8, 5, 2};

    public static int spinnerIndex = 0;

    private static void drawSpinner(Graphics g, int x, int y) {
        g.drawLine(x + spinnerXOffsets[spinnerIndex], y, x + 32, y + spinnerYOffsets[spinnerIndex]);
        g.drawLine(x + 32, y + spinnerYOffsets[spinnerIndex], x + spinnerXEnds[spinnerIndex], y);
        g.drawLine(x + spinnerXEnds[spinnerIndex], y, x + 32, y + spinnerYEnds[spinnerIndex]);
        g.drawLine(x + spinnerXOffsets[spinnerIndex], y, x + 32, y + spinnerYEnds[spinnerIndex]);
        // The spinner advances one of its five frames every second tick and wraps back to frame 0.
        if (blinkTimer % 2L == 0L) {
            ++spinnerIndex;
            spinnerIndex %= spinnerXOffsets.length;
        }
    }

    public static int circleIndex = 1;

    private static void drawRings(Graphics g, int steps, int period) {
        int edgeX = cellPixelX(boardRows, boardCols + 1) - 6;
        int x = edgeX - 6;

        int y = cellPixelY(boardRows, boardCols + 1) - 3;
        // Each ring frame sweeps the chord from one circle point to the point two steps ahead, in
        // steps+1 lines fading from bright to darker green; with steps 20, shade is 7, so green
        // falls from 255 to 115.
        int dx = circleX[(circleIndex + 2) % circleX.length] - circleX[circleIndex];
        int dy = circleY[(circleIndex + 2) % circleY.length] - circleY[circleIndex];
        int shade = 140 / steps;

        for (int i = 0; i <= steps; ++i) {
            g.setColor(0, 255 - shade * i, 0);
            g.drawLine(x, y, x + (circleX[circleIndex] + dx * i / steps), y + (circleY[circleIndex] + dy * i / steps));
        }

        // period 0 or less keeps the sweep still; otherwise circleIndex advances every period
        // ticks around the 16 points.
        if (period > 0 && blinkTimer % (long) period == 0L) {
            circleIndex = (circleIndex + 1) % circleX.length;
        }

    }

    public static final int[] circleX = new int[]{
            -26,
            -14,
            0,
            14,
            26,
            33,
            37,
            33,
            26,
            14,
            0,
            -14,
            -26,
            -33,
            -37,
            -33
    };
    public static final int[] circleY = new int[]{
            -16,
            -20,
            -22,
            -20,
            -16,
            -9,
            0,
            9,
            16,
            20,
            22,
            20,
            16,
            9,
            0,
            -9
    };
    public static int hintX = 0;
    public static int hintIndexA = 2;
    public static int hintIndexB = 1;

    private static void drawAnimation(Graphics g, boolean translate) {
        if (translate) {
            g.translate(offsetX, offsetY);
        }

        int mode = subState == 2 ? lastHitResult : computerAbilityIndex;
        switch (mode) {
            case 0:
                // The hint blinks on ticks 0..4 of every ten, but stays on while idleTicks is 30
                // or less.
                if (blinkTimer % 10L >= 0L && blinkTimer % 10L <= 4L || idleTicks <= 30L) {
                    // hintX and hintY ease toward the target cell and are kept with 10 fractional
                    // bits, hence the >> 10 when drawing.
                    hintX = snapValue(hintX, cellPixelX(boardRows, boardCols) + 5 + 1);
                    hintY = snapValue(hintY, cellPixelY(boardRows, boardCols) - 3 + 1);
                    // -101 and -100 on the cell under the cursor select the alternate hint frame
                    // 9.
                    if (subState == 2 && (enemyBoard[boardRows][boardCols] == -101 || enemyBoard[boardRows][boardCols] == -100) || subState == 3 && (board[boardRows][boardCols] == -101 || board[boardRows][boardCols] == -100)) {
                        drawFrame(g, 11, 9, hintX >> 10, hintY >> 10);
                    } else {
                        drawFrame(g, 11, 8, hintX >> 10, hintY >> 10);
                    }
                }
                break;

            case 3:
                if (activeBoardIndex == 0) {
                    // The three arrows move one column per two ticks along the row; hintY is
                    // reused here as a column index, so it no longer holds the pixel value of case
                    // 0.
                    if (blinkTimer % 2L == 0L && blinkTimer % 2L == 0L) {
                        hintY = (hintIndexA + 2) % 10;
                        hintIndexA = (hintIndexA + 1) % 10;
                        hintIndexB = (hintIndexB + 1) % 10;
                    }

                    drawCell(g, boardRows, hintY, 60159, 1);
                    drawCell(g, boardRows, hintIndexA, 2293660, 1);
                    drawCell(g, boardRows, hintIndexB, 491541, 1);

                } else {
                    if (blinkTimer % 2L == 0L && blinkTimer % 2L == 0L) {
                        // Counting down, the arrows are restarted at columns 9 and 8 when
                        // hintIndexB reaches 0, so the % 10 never has to handle a negative index.
                        if (hintIndexB == 0) {
                            hintIndexA = 9;
                            hintIndexB = 8;
                        }

                        hintY = (hintIndexB - 2) % 10;
                        hintIndexB = (hintIndexB - 1) % 10;
                        hintIndexA = (hintIndexA - 1) % 10;
                    }

                    drawCell(g, boardRows, hintY, 60159, 2);
                    drawCell(g, boardRows, hintIndexB, 2293660, 2);
                    drawCell(g, boardRows, hintIndexA, 491541, 2);
                }
                break;

            case 1:
                g.setColor(0x388F15);
                drawSpinner(g, cellPixelX(boardRows - 1, boardCols - 1) + 5, cellPixelY(boardRows - 1, boardCols - 1) - -3);
                drawTileOutline(g, boardRows, boardCols, 1, 0x388F15);
                break;

            case 2:
                if (blinkTimer % 2L == 0L) {
                    hintX = (hintIndexA + 2) % 10;
                    hintIndexA = (hintIndexA + 1) % 10;
                    hintIndexB = (hintIndexB + 1) % 10;
                }

                drawCell(g, hintX, boardCols, 60159, 0);
                drawCell(g, hintIndexA, boardCols, 2293660, 0);
                drawCell(g, hintIndexB, boardCols, 491541, 0);
                break;

            case 4:
                drawRings(g, 20, 1);
                if (blinkTimer % 10L >= 0L && blinkTimer % 10L <= 4L || idleTicks <= 30L) {
                    drawTileOutline(g, boardRows, boardCols, 4, 65280);
                }
                break;
        }

        if (translate) {
            g.translate(-offsetX, -offsetY);
        }
    }
}
