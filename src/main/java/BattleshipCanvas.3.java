import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Shared game state is held in static fields, so every method reads and writes the same globals
 * instead of instance state.
 */
public final class BattleshipCanvas extends Canvas implements Runnable, PlayerListener {

    public static int alphaLevel = 128;
    public static int selectedIndex = -1;
    public static int phase = 0;

    /**
     * rowWidths/rowOffsetsX give the pixel offset of the first half of each ship type's sprite
     * strip, and pieceSpeeds/rowOffsets give the offset of the second half. All are indexed by
     * ship type 0..4.
     */
    public static final int[] rowWidths = new int[]{7, 6, 8, 6, 5};
    public static final int[] rowOffsetsX = new int[]{-6, -7, -9, -10, -9};
    public static final int[] pieceSpeeds = new int[]{8, 8, 7, 7, 10};
    public static final int[] rowOffsets = new int[]{-5, -3, -2, -4, -4};
    public static final int[] jumpHeights = new int[]{12, 10, 8, 6, 4};

    public static int screenState;
    public static boolean deviceFailed = false;
    public static int subState;
    public static int phase2;
    public static int errorCode;
    public static int cursorIndex;
    /**
     * Ship lengths are indexed by aiState during placement. Every entry is at most 10, so the
     * clamp in moveCursor never produces a negative anchor.
     */
    public final static int[] shipLengths = new int[]{2, 3, 3, 4, 5};
    public static int coins2 = 0;
    public static int aiScore = 0;
    public static int targetRow;
    public static int targetCol;
    public static boolean gameOver;
    public static short aiState;
    public static boolean allShipsSunk;
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    public static boolean cursorFlip = true;
    public static int boardRows = 5;
    public static int boardCols = 5;
    public static boolean gameOver2 = false;
    public static long idleTicks = 0L;
    public static String[] messages = new String[5];
    public static int inputFlags = 0;
    public static boolean lastChoice = false;
    public static int menuChoice = 0;
    public static int menuCursor = 0;
    public static int difficultyLevel = 0;
    public static int[] bonusUnits = new int[6];
    public static int[] computerAbilityCounts = new int[6];
    public static boolean singlePlayer = true;
    public static String playerName;
    public static String opponentName;

    public static StringBuffer nameBuffer = new StringBuffer(8);
    public static String[][] menuItems = new String[][]{new String[7], new String[1], new String[4], new String[3],
        new String[2], new String[5]};
    public static String[] labels = new String[4];
    public static String[] captions = new String[6];
    public static String[] textTable = new String[54];
    public static boolean isGameOver = false;
    public static short shipTypeId = 1;
    public static Image backgroundImage = null;
    public static Graphics bufferGraphics;
    public static boolean isFirstRun = true;
    public static int animCounter = 0;
    /**
     * Per ship type: segment count, x step per segment, unused here, and y step per segment.
     * drawRow splits the segment count into halves with integer division, so 5 segments become
     * halves of 2 and 3.
     */
    public static int[][] cellMetrics = new int[][]{{4, 11, 15, 4}, {4, 16, 19, 7}, {4, 16, 16, 7}, {6, 15, 19, 6},
        {8, 14, 19, 7}};
    /**
     * This value is in 10-bit fixed point. It is read back with >> 10 elsewhere, and 81920 >> 10 =
     * 80.
     */
    public static int menuScroll = 81920;
    public static String[] activeMenuItems;
    public static boolean isDialogOpen = false;
    public static int itemIndex = 0;
    public static boolean confirming = false;
    public static boolean autoPlay = false;
    public static int activeBoardIndex = 0;
    public static boolean awaitingShot = false;
    public static int levelIndex = 0;
    public static boolean doneA = false;
    public static boolean doneB = false;
    public static boolean hasGlobalSave = false;
    public static boolean hasGcStore = false;
    public static boolean hasGlobalSaveMulti = false;
    public static boolean hasGcmStore = false;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int globalCountS = 0;
    public static int gcBest = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int hintIndexA = 2;
    public static int hintIndexB = 1;

    private static int bitmapWidth;

    /**
     * The label is built from whose turn it is, then drawn with the text after a "\" separator. It
     * is prefixed with the first character of textTable[29] plus 1 or 2 when two sides share the
     * device.
     */
    private static void drawNameBox(final Graphics graphics, final String text) {
        graphics.setColor(7936);
        graphics.fillRect(0, 0, 128, 160);
        String label;
        if (isGameOver) {
            label = gameOver
                    ? "" + textTable[29].charAt(0) + "1: " + playerName
                    : "" + textTable[29].charAt(0) + "2: " + opponentName;
        } else if (!autoPlay
                || errorCode == 2
                || (errorCode == 0 && activeBoardIndex == 0)) {
            if (autoPlay) {
                label = "" + textTable[29].charAt(0) + "1: " + playerName;
            } else {
                label = playerName;
            }
        } else if (errorCode == 5) {
            if (allShipsSunk) {
                if (autoPlay) {
                    label = "" + textTable[29].charAt(0) + "1: " + playerName;
                } else {
                    label = playerName;
                }
            } else {
                label = "" + textTable[29].charAt(0) + "2: " + opponentName;
            }
        } else {
            label = autoPlay && activeBoardIndex == 0
                    ? "" + textTable[29].charAt(0) + "1: " + playerName
                    : "" + textTable[29].charAt(0) + "2: " + opponentName;
        }

        drawText(graphics, 1, "" + label + "\\" + text, 64, bitmapWidth, 116, 1, true);
    }

    /**
     * levelIndex must be at least 1 whenever shipTypeId is 1..5, because the previous level's
     * setting is read. A changed setting shows a message and opens sub-state 4 without advancing.
     * An unchanged one moves on to the next ship type.
     */
    private static void advanceStep() {
        if (shipTypeId >= 1 && shipTypeId <= 5
                && stageSettings[shipTypeId - 1][levelIndex] != stageSettings[shipTypeId - 1][levelIndex - 1]) {
            messages[0] = textTable[44] + captions[shipTypeId];
            errorCode = subState;
            applySubState(4);
        } else {
            ++shipTypeId;
        }
    }

    private static void moveCursor() {
        int newRow = cursorRow;
        int newCol = cursorCol;
        if ((inputFlags & 16) != 0) {
            // Rotating pushes the anchor back so the ship fits after the flip. A length-5 ship at
            // column 7 would end at column 12, so it moves to column 5 (10 - 5).
            if (cursorFlip) {
                if (cursorCol + shipLengths[aiState]
                        > 10) {
                    newCol = 10 - shipLengths[aiState];
                }
            } else if (cursorRow + shipLengths[aiState]
                    > 10) {
                newRow = 10 - shipLengths[aiState];
            }

            // The flip happens after the clamp, so the clamp works on the orientation the ship has
            // before it rotates.
            cursorFlip = !cursorFlip;
        } else if ((inputFlags & 4) != 0 || (inputFlags & 128) != 0) {
            newCol = cursorCol - 1;
        } else if ((inputFlags & 8) != 0 || (inputFlags & 512) != 0) {
            newCol = cursorCol + 1;
        } else if ((inputFlags & 2) != 0 || (inputFlags & 2048) != 0) {
            newRow = cursorRow - 1;
        } else {
            // Only flag bits 1 and 32 are left to mean "down". With no movement bit set, the
            // method returns early and inputFlags is kept for other handlers.
            if ((inputFlags & 1) == 0 && (inputFlags & 32) == 0) {
                return;
            }

            newRow = cursorRow + 1;
        }

        // Input is consumed only after a movement or rotate bit was recognised.
        inputFlags = 0;
        int colExtent = 1;
        int rowExtent = 1;
        // When cursorFlip is true the ship extends down the rows. Otherwise it extends across the
        // columns.
        if (cursorFlip) {
            rowExtent = shipLengths[aiState];
        } else {
            // A move is accepted only if the whole ship still fits on the 10x10 board. Rows are
            // checked first, so a row change wins over a column change in the same call.
            colExtent = shipLengths[aiState];
        }

        // a move is taken only while the ship stays on the 10x10 board
        if (cursorRow < newRow && newRow + rowExtent <= 10
                || cursorRow > newRow && newRow >= 0) {
            cursorRow = newRow;
        } else if (cursorCol < newCol && newCol + colExtent <= 10
                || cursorCol > newCol && newCol >= 0) {
            cursorCol = newCol;
        }
    }

    /**
     * Left/right/up/down are tested in that priority, and only the first pressed direction acts.
     * When awaitingShot, each move adjusts both counters so the selection moves diagonally, and
     * both are clamped to 2..8 afterwards.
     */
    private static void adjustSelection(final int mode) {
        int moved = 0;
        if ((inputFlags & 4) == 0 && (inputFlags & 128) == 0) {
            if ((inputFlags & 8) == 0 && (inputFlags & 512) == 0) {
                if ((inputFlags & 2) == 0 && (inputFlags & 2048) == 0) {
                    if ((inputFlags & 1) != 0 || (inputFlags & 32) != 0) {
                        switch (mode) {
                            case 1:
                                moved = boardRows + 1 < 9 ? 1 : 0;
                                break;
                            // Case 3 sets the hint indexes and then falls through into the default
                            // bound check.
                            case 3:
                                hintIndexA = 1;
                                hintIndexB = 0;
                            default:
                                moved = boardRows < 9 ? 1 : 0;
                                break;
                            // Case 4 uses a narrower bound than the default: moving up needs
                            // boardRows - 2 > 0, so boardRows can go no lower than 2.
                            case 4:
                                moved = boardRows + 1 < 9 ? 1 : 0;
                        }

                        if (moved != 0) {
                            if (awaitingShot) {
                                ++boardRows;
                                --boardCols;
                            } else {
                                ++boardRows;
                            }
                        }

                        inputFlags = 0;
                    }
                } else {
                    switch (mode) {
                        case 1:
                            moved = boardRows - 1 > 0 ? 1 : 0;
                            break;
                        case 3:
                            hintIndexA = 1;
                            hintIndexB = 0;
                        default:
                            moved = boardRows > 0 ? 1 : 0;
                            break;
                        case 4:
                            moved = boardRows - 2 > 0 ? 1 : 0;
                    }

                    if (moved != 0) {
                        if (awaitingShot) {
                            --boardRows;
                            ++boardCols;
                        } else {
                            --boardRows;
                        }
                    }

                    inputFlags = 0;
                }
            } else {
                switch (mode) {
                    case 1:
                        moved = boardCols + 1 < 9 ? 1 : 0;
                        break;
                    // Case 2 also falls through into the default branch after resetting the hint
                    // indexes.
                    case 2:
                        hintIndexA = 1;
                        hintIndexB = 0;
                    default:
                        if (awaitingShot) {
                            moved = boardRows < 9 ? 1 : 0;
                        } else {
                            moved = boardCols < 9 ? 1 : 0;
                        }
                        break;
                    case 4:
                        moved = boardCols + 1 < 9 ? 1 : 0;
                }

                if (moved != 0) {
                    if (awaitingShot) {
                        ++boardRows;
                    }

                    ++boardCols;
                }

                inputFlags = 0;
            }
        } else {
            switch (mode) {
                case 1:
                    moved = boardCols - 1 > 0 ? 1 : 0;
                    break;
                case 2:
                    hintIndexA = 1;
                    hintIndexB = 0;
                default:
                    if (awaitingShot) {
                        moved = boardRows > 0 ? 1 : 0;
                    } else {
                        moved = boardCols > 0 ? 1 : 0;
                    }
                    break;
                case 4:
                    moved = boardCols - 2 > 0 ? 1 : 0;
            }

            if (moved != 0) {
                if (awaitingShot) {
                    --boardRows;
                }

                --boardCols;
            }

            inputFlags = 0;
        }

        if (moved != 0) {
            int clampedRows;
            int clampedCols;
            if (awaitingShot) {
                if (boardRows < 2) {
                    clampedRows = 2;
                    boardRows = clampedRows;
                } else if (boardRows > 8) {
                    clampedRows = 8;
                    boardRows = clampedRows;
                }

                if (boardCols < 2) {
                    clampedCols = 2;
                    boardCols = clampedCols;
                } else if (boardCols > 8) {
                    clampedCols = 8;
                    boardCols = clampedCols;
                }
            }

            // Any accepted move resets the idle counter, so only inactivity counts toward
            // idleTicks.
            idleTicks = 0L;
        }

        // Sub-state 3 mirrors the selection into the shot target after every call, even when
        // nothing moved.
        if (subState == 3) {
            targetRow = boardRows;
            targetCol = boardCols;
        }

    }

    /**
     * The caption is rendered into the off-screen buffer only on the first call. Clearing
     * isFirstRun again makes it redraw.
     */
    private static void drawSlot(final Graphics graphics, final int slot) {
        if (isFirstRun) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 55, 8);
            drawTextLine(bufferGraphics, 1, captions[slot], 27, 1, 17);
            isFirstRun = false;
        }

        // The slot strip slides toward a hidden offset while a shot is pending or the selection
        // sits in the corner cells listed here, and returns to 0 otherwise. The vertical offset is
        // animCounter >> 10.
        animCounter = snapValue(animCounter,
                gameOver2 || awaitingShot
                || (boardRows == 9 || boardRows == 8) && boardCols == 0 || boardRows == 9 && boardCols == 1
                ? -getFrameValue(11, 0, 4) - 1 : 0);
        drawFrame(graphics, 11, 0, 1, 1 + (animCounter >> 10));
        drawFrame(graphics, 12, slot, 2, 2 + (animCounter >> 10));
        graphics.drawImage(backgroundImage, 25, 3 + (animCounter >> 10), 0);
        // A count of 9 is shown as "@" instead of the digit.
        drawTextLine(graphics, 1, "" + (subState == 2
                ? (bonusUnits[slot] != 9 ? "" + bonusUnits[slot] : "@")
                : (computerAbilityCounts[slot] != 9 ? "" + computerAbilityCounts[slot] : "@")), 91, 4 + (animCounter >> 10), 17);
    }

    /**
     * Index 0 is skipped, and only entries 1..5 are inspected, so arrays need at least 6 elements.
     */
    private static boolean anyPositive(final int[] counts) {
        boolean found = false;

        for (int index = 1; index <= 5; ++index) {
            found = found || counts[index] > 0;
        }

        return found;
    }

    private static void drawRow(Graphics graphics, int shipType, int row, int col, boolean firstHalf, boolean withOffset) {
        int direction = firstHalf ? -1 : 1;
        int start = 0;
        // The first half runs from segment 0 up to half the segment count. The second half covers
        // the rest with its own base offset. Segments step up for the first half and down for the
        // second, through direction.
        int end = cellMetrics[shipType][0] / 2;
        int frameSet = shipType + 17;
        int baseX = rowWidths[shipType];
        int baseY = rowOffsetsX[shipType];

        if (!firstHalf) {
            baseX = pieceSpeeds[shipType];
            baseY = rowOffsets[shipType];
            start = cellMetrics[shipType][0] / 2;
            end = cellMetrics[shipType][0];
        }

        if (withOffset) {
            baseX += offsetX;
            baseY += offsetY;
        }

        for (int segment = start; segment < end; ++segment) {
            drawFrame(graphics, frameSet, segment,
                    cellPixelX(row, col) + baseX + cellMetrics[shipType][1] * (segment - start),
                    cellPixelY(row, col) + baseY + cellMetrics[shipType][3] * (segment - start) * direction);
        }

    }

    private static void drawItems(final Graphics graphics, final int[] rows, final int[] cols, final int count) {
        for (int index = 0; index < count; ++index) {
            int row = rows[index];
            int col = cols[index];
            // The animation id encodes the cell as 80 + row*10 + col. Row 2, col 3 gives 103.
            drawAnimationFrame(graphics, 80 + row * 10 + col,
                    cellPixelX(row, col) + 10 + offsetX,
                    cellPixelY(row, col) - 10 + offsetY);
        }

    }


    /**
     * Select keys act on the current entry. Left/right wrap the cursor around the labels array:
     * from 0, left goes to labels.length - 1.
     */
    private static void handleMenuSelect() {
        if ((inputFlags & 8192) != 0 || (inputFlags & 32768) != 0 || (inputFlags & 256) != 0) {
            switch (menuCursor) {
                case 0:
                    applySubState(cursorIndex);
                    stopMusicAsync();
                    break;
                case 1:
                    menuChoice = 3;
                    confirming = true;
                    setMessages(textTable[4], textTable[3]);
                    break;
                case 2:
                    applySubState(7);
                    messages[0] = textTable[17];
                    break;
                case 3:
                    applySubState(7);
                    messages[0] = textTable[18];
            }
            inputFlags = 0;
        } else {
            if ((inputFlags & 4) != 0 || (inputFlags & 128) != 0) {
                // At 0 the cursor wraps to the last entry.
                menuCursor = (menuCursor > 0 ? menuCursor : labels.length) - 1;
                inputFlags = 0;
                return;
            }
            if ((inputFlags & 8) != 0 || (inputFlags & 512) != 0) {
                menuCursor = menuCursor < labels.length - 1 ? menuCursor + 1 : 0;
                inputFlags = 0;
            }
        }
    }

//以上是处理菜单选择的方法，处理不同菜单项的选择和菜单光标的移动。以下是绘制菜单的方法。
    private static void drawMenu(final Graphics graphics) {
        if (menuChoice == 8) {
            processInput();
        } else {
            boolean menuScreen = screenState == 3;
            String label = "";
            drawBackground(graphics, false);
            if (menuScreen) {
                if (!confirming) {
                    activeMenuItems = labels;
                } else if (menuChoice != 6) {
                    if (menuChoice == 3) {
                        // Menu 3 shows only entries 0 and 2 of its list.
                        activeMenuItems = new String[2];
                        activeMenuItems[0] = menuItems[menuChoice][0];
                        activeMenuItems[1] = menuItems[menuChoice][2];
                    } else {
                        activeMenuItems = menuItems[menuChoice];
                    }
                }
            } else if (menuChoice != 6) {
                if (menuChoice == 3) {
                    activeMenuItems = new String[2];
                    activeMenuItems[0] = menuItems[menuChoice][0];
                    activeMenuItems[1] = menuItems[menuChoice][2];
                } else {
                    activeMenuItems = menuItems[menuChoice];
                }
            }

            if (activeMenuItems != null && menuChoice != 6
                    && activeMenuItems[menuCursor] != null) {
                label = activeMenuItems[menuCursor];
            }


            // The list is centred on y=90 with 13-pixel rows. With 4 items, listTop = 90 - 26 =
            // 64, and the highlight scrolls toward listTop - 5 + cursor*13.
            int listTop = 90 - activeMenuItems.length * 13 / 2;
            menuScroll = snapValue(menuScroll, listTop - 5 + menuCursor * 13);
            String edge = "";
            String suffix = "";
            String prefix = "";
            String caption;
            // On menu 6 the label comes from itemIndex and the saved-progress flags instead of a
            // fixed item list. The branch order matters, because the first match sets the caption.
            if (menuChoice == 6 && subState != 6) {
                caption = "";
                if (autoPlay) {
                    if (itemIndex == 9) {
                        caption = edge + textTable[42] + edge;
                        if ((hasGcmStore && !singlePlayer)
                                || (hasGlobalSaveMulti && singlePlayer)) {
                            caption = prefix + caption;
                        }
                    } else if (itemIndex == 10 && autoPlay) {
                        caption = edge + textTable[43] + edge + suffix;
                    }
                } else if (itemIndex == -1) {
                    caption = edge + textTable[42] + edge;
                    if (((hasGcStore || doneB) && !singlePlayer)
                            || ((hasGlobalSave || doneA) && singlePlayer)) {
                        caption = prefix + caption;
                    }
                } else if (itemIndex == cameraY + 1 && singlePlayer && hasGlobalSave) {
                    caption = edge + textTable[43] + ": " + (globalCountS + 1) + edge + suffix;
                } else if (itemIndex == cameraX + 1 && !singlePlayer && hasGcStore) {
                    caption = edge + textTable[43] + ": " + (gcBest + 1) + edge + suffix;
                } else if ((doneB && !singlePlayer)
                        || (doneA && singlePlayer)) {
                    caption = edge + textTable[37] + ": "
                            + (itemIndex + 1) + edge + suffix;
                    if (((itemIndex < cameraX || hasGcStore)
                            && !singlePlayer)
                            || ((itemIndex < cameraY || hasGlobalSave)
                            && singlePlayer)) {
                        caption = prefix + caption;
                    }
                }

                label = caption;
            }

            if (isDialogOpen && activeBoardIndex == 1
                    && menuCursor == difficultyLevel) {
                label = "" + textTable[29].charAt(0) + "1: " + playerName;
            }

            // Menu 3 entry 0 shows a toggle, with textTable[0] or textTable[1] picked by
            // lastChoice.
            if (menuChoice == 3 && menuCursor == 0) {
                label = label + (lastChoice ? textTable[0] : textTable[1]);
            }

            drawTextLine(graphics, 0, "<" + label + ">", 64, 122, 1);
            drawMessages(graphics);
            // The top-level screen with no confirmation open uses the wrapping menu handler. Every
            // other case goes to the general input handler.
            if (menuScreen && !confirming) {
                handleMenuSelect();
            } else {
                processInput();
            }

        }
    }
}
