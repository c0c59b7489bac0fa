import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class BattleshipCanvas
        extends Canvas
        implements Runnable, PlayerListener {
    public static int alphaLevel;
    public static int longWindow;
    public static int phase;

    static {
        alphaLevel = 128;
        longWindow = -1;
        phase = 0;
    }

    public static final int[] rowWidths = {7, 6, 8, 6, 5};
    public static final int[] rowOffsetsX = {-6, -7, -9, -10, -9};
    public static final int[] rowOffsets = {-5, -3, -2, -4, -4};
    public static final int[] jumpHeights = {12, 10, 8, 6, 4};
    public static final int[] delays = {150, 100, 75, 50, 25};
    public static int screenState;
    public static boolean deviceFailed = false;
    public static long blinkTimer = 0L;
    public static long currentTime = 0L;
    public static int subState;
    public static int errorCode;
    public static int computerSunkTotal;
    public static int bestScore = 0;
    public static int coins2 = 0;
    public static int bonus = 0;
    public static int budget = 0;
    public static int keysReleased = 0;
    public static int aiScore = 0;
    public static int bonusCount = 0;
    public static int computerSunkCount = 0;
    public static int animStep = 0;
    public static int ammoCount2 = 0;
    public static int flashCounter = 0;
    public static int explosionFrame = 0;
    public static int extraCounter = 0;
    public static int hitBase = 0;
    public static Graphics screenGraphics;
    public static boolean gameOver;
    public static boolean enemyReady;
    public static boolean computerShipSunk;
    public static boolean computerHitFlag;
    public static int boardRows = 5;
    public static int boardCols = 5;
    public static boolean boardSizeLocked = false;
    public static long idleTicks = 0L;
    public static String[] messages = new String[5];
    public static int inputFlags = 0;
    public static int energy;
    public static boolean boardsDrawn = false;
    public static boolean lastChoice = false;
    public static int currentTextId = 0;
    public static int menuChoice = 0;
    public static int menuCursor = 0;
    public static int difficultyLevel = 0;
    public static int bestRound = 0;
    public static int[] bonusUnits = new int[6];
    public static int lastHitResult = 0;
    public static int[] computerAbilityCounts = new int[6];
    public static boolean singlePlayer = true;
    public static String playerName2;
    public static String opponentName;
    public static StringBuffer nameBuffer = new StringBuffer(8);
    public static long keyTime;
    public static String[][] menuItems = {new String[7], new String[1], new String[4], new String[3],
            new String[2], new String[5]};
    public static String[] errors = new String[1];
    public static String[] textTable = new String[54];
    public static boolean menuShown = false;
    public static boolean gameEnded = false;
    public static boolean canContinue2 = true;
    public static boolean blinkEnabled = false;
    public static long startTime;
    public static Image titleImage;
    public static Image logoImage;
    public static long elapsedTime;
    public static int helpPage = 0;
    public static boolean isFirstRun = true;
    public static boolean isDialogOpen = false;
    public static boolean exitRequested = false;
    public static String slot1Label = new StringBuffer().append(textTable[29]).append(" 1").toString();
    public static String slot2Label = new StringBuffer().append(textTable[29]).append(" 2").toString();
    public static boolean autoPlay = false;
    public static int activeBoardIndex = 0;
    public static boolean awaitingShot = false;
    public static int bestLevel;
    public static int bestStage;
    public static int levelIndex = 0;
    public static boolean doneA = false;
    public static boolean doneB = false;
    public static boolean hasOptions = false;
    public static int menuMode = 0;
    public static int computerAbilityIndex;
    public static int introTimer = 0;
    public static int offsetX = 0;
    public static boolean endFlagA = false;
    public static boolean isHelpOn = false;
    public static boolean isPromptOpen = false;
    private static boolean initDone = false;
    public static int lineStart = 0;
    public static boolean isSaved = false;
    public static int listLength = 0;
    public static String lastMessage = "";
    public static int layoutBase;
    public static boolean isRecordLoaded = false;
    private static int[][][] frames4;
    private static int bitmapWidth;
    private static int bitmapMode;

    /**
     * Draws one frame of the current screenState and also acts on keys gathered in inputFlags, so
     * paint drives both rendering and state changes. Every path that consumes input resets
     * inputFlags to 0 so one press is handled once.
     */
    public final void paint(Graphics g) {
        // After hideNotify the canvas waits on a message box; the first key press redraws the
        // background, clears the flag and restarts music before normal screens resume.
        if (deviceFailed) {
            g.setClip(0, 0, 128, 160);
            try {
                drawBackground(g, false);
            } catch (Exception e) {
                g.fillRect(0, 0, 128, 160);
            }

            lineStart = 0;
            drawMessageBox(g, textTable[11]);
            // No key yet: keep showing the message box and leave deviceFailed set.
            if (inputFlags == 0)
                return;
            try {
                drawBackground(g, false);
            } catch (Exception e) {
                g.fillRect(0, 0, 128, 160);
            }

            inputFlags = 0;
            deviceFailed = false;
            // Clearing isSaved forces a scroll list to redraw fully on its next paint.
            isSaved = false;
            drawMessages(g);
            restartMusic(false);
            return;
        }
        g.setClip(0, 0, 128, 160);

        switch (screenState) {
            case 0:
                // introTimer reaches 100 when the loading stage is complete; it is reset before
                // choosing the next screen so a later return to state 0 starts loading again.
                if (introTimer == 100) {
                    introTimer = 0;
                    if (!gameEnded) {
                        // canContinue2 is true only on the first pass through loading, so options
                        // or state 13 are shown once and later passes go to the menu.
                        if (canContinue2) {
                            canContinue2 = false;
                            if (hasOptions) {
                                setScreenState(11);
                                break;
                            }
                            setScreenState(13);
                            break;
                        }
                        setScreenState(2);
                        break;
                    }
                    // Before the first level, menu mode 0 is prepared when the matching single or
                    // two player flag (doneA or doneB) is still false.
                    if (levelIndex == 0 && !autoPlay && (singlePlayer && !doneA || !singlePlayer && !doneB)) {
                        menuMode = 0;
                        updateMenuState();
                    }
                    setScreenState(1);
                    break;
                }
                // For the first 3000 ms after elapsedTime the screen stays black; after that one
                // loading step runs per paint.
                if (currentTime - elapsedTime >= 3000L) {
                    if (introTimer > 0)
                        drawProgressScreen(g, textTable[16]);
                    try {
                        if (!gameEnded) {
                            introTimer = runSetupStage();
                        } else {
                            introTimer = runLoadStage();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                }
                if (canContinue2)
                    if (introTimer >= 40 && logoImage != null) {
                        g.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, 48, 0);
                    } else {
                        g.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, 48, 0);
                    }
                break;
            case 1:
                drawBoardImage(g, 0, 0, false);

                String str = autoPlay ? "\\\\" : new StringBuffer().append(textTable[37]).append(" ")
                        .append(levelIndex + 1).append("\\\\").toString();

                String str2 = new StringBuffer().append(str).append("\\").toString();
                drawMessages(g);
                // Both frames are centred horizontally: 64 is half of the 128 pixel screen width,
                // minus half the frame width from frames4.
                drawFrame(g, 9, difficultyLevel, 64 - frames4[9][0][3] / 2,
                        14 + bitmapMode * 2 - 4 + 4);

                drawFrame(g, 9, bestRound, 64 - frames4[9][0][3] / 2,
                        14 + bitmapMode * 7 - 4 + 4);

                drawText(g, 0,
                        new StringBuffer().append(str2).append(playerName2).append("\\\\ ").append(textTable[12])
                                .append("\\\\\\ ").append(opponentName).toString(),
                        64, 16, 122, 1, false);

                // 0x8000, 0x2000 and 0x100 are the flags for key -7, key -5 and the 5 key, used
                // throughout as confirm keys.
                if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x2000) != 0 ||
                        (inputFlags & 0x100) != 0) {
                    inputFlags = 0;
                    setScreenState(3);
                }

                introTimer = 0;
                break;
            case 2:
            case 13:
                drawMenu(g);
                inputFlags = 0;
                break;
            case 3:
                drawScreen(g);
                break;
            // State 10 falls through into state 5 after drawing the background; the two share the
            // message box and differ only in where the back key and confirm lead.
            case 10:
                drawBackground(g, false);
            case 5:
                if (menuChoice == 2 || (blinkEnabled && isPromptOpen)) {
                    g.setClip(2, phase, 64, 160);
                    drawImageFrame(g, 16, 0, 0, 0);

                    g.setClip(0, 0, 128, 160);
                }

                drawMessageBox(g, messages[0]);

                if (blinkEnabled && isPromptOpen)
                    setMessages("", textTable[3]);
                drawMessages(g);

                if ((inputFlags & 0x2000) == 0 && (inputFlags & 0x8000) == 0 &&
                        (inputFlags & 0x100) == 0) {
                    // 0x4000 is key -6; only state 10 lets it go back to the menu.
                    if (screenState == 10 && (inputFlags & 0x4000) != 0) {
                        setScreenState(2);
                        inputFlags = 0;
                    }
                    break;
                }
                // When the first of two names was just entered, confirm returns to the menu to
                // enter the second.
                if (isDialogOpen && exitRequested) {
                    exitRequested = false;
                    setScreenState(2);
                    setMessages(textTable[4], textTable[3]);
                    menuChoice = 2;
                } else if (blinkEnabled && !isPromptOpen) {
                    errorCode = 4;
                    messages[0] = textTable[49];
                    setMessages("", textTable[3]);
                    drawMessages(g);
                    isPromptOpen = true;
                } else if (blinkEnabled && isPromptOpen) {
                    // State 5 returns to the screen stored in errorCode; state 10 goes to state 4.
                    setScreenState((screenState == 5) ? errorCode : 4);
                } else if (!blinkEnabled) {
                    setScreenState((screenState == 5) ? errorCode : 4);
                }
                inputFlags = 0;
                break;
            case 6:
                drawBackground(g, false);
                // Blink: visible during the first half of every 10 ticks
                if (blinkTimer % 10L >= 0L && blinkTimer % 10L <= 4L) {
                    g.setColor(16777215);
                    int y = 38;
                    if (currentTextId == 1 || currentTextId == 3)
                        y += bitmapMode / 2;
                    drawText(g, 0, textTable[11], 64, 160 - y, 122, 17, false);
                }

                if (inputFlags != 0) {
                    setScreenState(2);
                    inputFlags = 0;
                }
                break;
            case 7:
                drawScrollList(g, 4);
                break;
            case 8:
                drawScrollList(g, 4);
                break;
            case 9:
                drawBackground(g, true);
                str = "";
                if (autoPlay) {
                    String s = (activeBoardIndex == 0) ? slot1Label : slot2Label;
                    str = new StringBuffer().append(s).append(": ").toString();
                }
                drawNameEntry(g);
                drawMessages(g);
                // The prompt blinks with the same half on, half off cycle as state 6.
                if (blinkTimer % 10L >= 0L && blinkTimer % 10L <= 4L) {
                    drawText(g, 0,
                            new StringBuffer().append(str).append(textTable[13]).toString(),
                            64, 110 - bitmapMode * 3 - 5, 122, 17, false);
                }
                // Confirm is ignored while the name buffer is empty.
                if (nameBuffer.length() > 0 &&
                        ((inputFlags & 0x2000) != 0 || (inputFlags & 0x8000) != 0)) {
                    // Names shorter than 3 characters are rejected with a message, and errorCode 9
                    // brings the entry screen back after it.
                    if (nameBuffer.length() >= 3) {
                        // This is true only when autoPlay is set and the second board is active,
                        // so the second name goes to opponentName and every other case to
                        // playerName2.
                        if (autoPlay && (!autoPlay || activeBoardIndex != 0)) {
                            opponentName = nameBuffer.toString();
                        } else {
                            playerName2 = nameBuffer.toString();
                        }
                        // With two players the first name moves on to the second board and returns
                        // to the menu; otherwise loading restarts with gameEnded set.
                        if (autoPlay && activeBoardIndex == 0) {
                            isDialogOpen = true;
                            activeBoardIndex = 1;
                            setScreenState(2);
                            setMessages(textTable[4], textTable[3]);
                            menuChoice = 2;
                        } else {
                            isDialogOpen = false;
                            gameEnded = true;
                            setScreenState(0);
                        }
                    } else {
                        messages[0] = textTable[34];
                        errorCode = 9;
                        setMessages("", textTable[3]);
                        setScreenState(5);
                    }
                }
                inputFlags = 0;
                break;
            case 11:
                drawBackground(g, true);
                if (!isHelpOn) {
                    drawText(g, 0, textTable[14], 64, 160 - bitmapMode * 3, 118, 1, false);
                    if ((inputFlags & 0x8000) != 0) {
                        lastChoice = true;
                        isHelpOn = true;
                        setScreenState(11);
                    } else if ((inputFlags & 0x4000) != 0) {
                        lastChoice = false;
                        isHelpOn = true;
                        setScreenState(11);
                    }
                    drawMessages(g);
                } else {
                    isHelpOn = false;
                    setScreenState(6);
                }
                inputFlags = 0;
                break;
            case 12:
                drawScoreTable(g, helpPage);
                drawMessages(g);
                // Confirm moves from page 0 to page 1, and from page 1 back to the menu; key -6
                // steps back one page or leaves from page 0.
                if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x2000) != 0) {
                    if (helpPage != 1) {
                        helpPage = 1;
                    } else {
                        helpPage = 0;
                        setScreenState(2);
                    }
                    inputFlags = 0;
                    break;
                }
                if ((inputFlags & 0x4000) != 0) {
                    if (helpPage == 1) {
                        helpPage = 0;
                    } else {
                        setScreenState(2);
                    }
                    inputFlags = 0;
                }
                break;
            case 14:
                drawMessageBox(g, textTable[46]);
                if ((inputFlags & 0x8000) != 0) {
                    menuChoice = 8;
                    // screenState is set directly, not through setScreenState, so the menu entry
                    // actions for state 2 are skipped and the chosen menuChoice is kept.
                    screenState = 2;
                    break;
                }
                if ((inputFlags & 0x4000) != 0) {
                    menuChoice = 6;
                    screenState = 2;
                }
                inputFlags = 0;
                break;
        }
        // In blink mode a flashing note is drawn over every screen except the two scroll lists and
        // the score table.
        if (blinkEnabled && screenState != 7 && screenState != 8 && screenState != 12) {
            if (blinkTimer % 10L >= 0L && blinkTimer % 10L <= 4L)
                drawTextLine(g, 0, textTable[48], 125, 30, 24);
        }
    }

    /**
     * Draws a text list that pages by whole screens. Redrawing happens only while isSaved is
     * false, so a static page costs nothing on later paints.
     */
    private static void drawScrollList(Graphics g, int type) {
        layoutBase = 5;

        // Number of text lines shown on one page
        int r1 = (160 - layoutBase) / bitmapMode - 1;

        if ((inputFlags & 0x1) != 0 || (inputFlags & 0x20) != 0) {
            inputFlags = 0;
            isSaved = false;
            lineStart -= r1;
            // Paging up stops at the first line.
            if (lineStart <= 0) {
                lineStart = 0;
            }
        } else if ((inputFlags & 0x2) != 0 || (inputFlags & 0x800) != 0) {
            inputFlags = 0;
            isSaved = false;
            // Paging down only moves while more than one page of lines remains below lineStart.
            if (listLength - lineStart > r1) {
                lineStart += r1;
            }
        }
        if (!isSaved) {
            // Only states 7 and 8 keep the drawn page; any other caller redraws every paint.
            if (screenState == 7 || screenState == 8) {
                isSaved = true;
            }
            drawPanel(g, 0, 0, 128, r1 * bitmapMode + layoutBase, false, true);
            if ((type & 0x1) != 0) {
                // Bit 0 of type centres the text at x 64; otherwise it is left aligned at x 5.
                wrapText(g, 0, lastMessage, 64, layoutBase + -bitmapMode * lineStart, 116, type);
            } else {
                wrapText(g, 0, lastMessage, 5, layoutBase + -bitmapMode * lineStart, 116, type);
            }
            drawPanel(g, 0, 0, 128, r1 * bitmapMode + layoutBase, true, false);
            g.setColor(11792);
            // Fills the band below the list area so text scrolled past the page does not show.
            g.fillRect(0, r1 * bitmapMode + layoutBase, 128, 160);
            // Arrows mark that more text lies above or below the visible page.
            if (lineStart > 0) {
                int i = getCharWidth(toFontIndex(36) - 3);
                drawTextLine(g, 0, "$", 64 - i, phase + 3, 1);
            }
            if (listLength - lineStart > r1) {
                int i = getCharWidth(toFontIndex(38) + 3);
                drawTextLine(g, 0, "&", 64 + i, phase + 3, 1);
            }
            drawMessages(g);
        }
        if ((screenState == 7 || screenState == 8) &&
                (inputFlags & 0x4000) != 0) {
            setScreenState(2);
            inputFlags = 0;
        }

        if ((inputFlags & 0x4000) != 0 || (inputFlags & 0x80) != 0 ||
                (inputFlags & 0x2000) != 0 || (inputFlags & 0x8000) != 0 ||
                (inputFlags & 0x200) != 0 || (inputFlags & 0x100) != 0)
            isRecordLoaded = false;
    }

    /**
     * Sets screenState and runs its one time entry actions. Callers that set screenState directly
     * skip these actions.
     */
    public static void setScreenState(int n) {
        screenState = n;

        switch (n) {
            case 0:
                menuShown = false;
                // Clearing initDone makes the next entry to the menu start menu music again.
                initDone = false;
                introTimer = 0;
                if (gameEnded) {
                    stopMusicAsync();
                }
                return;
            case 1:
                silenceMusic();
                resetGame();
                prepareRound();
                setMessages("", textTable[3]);
                startTime = System.currentTimeMillis();
                System.gc();
                return;
            case 2:
                if (exitRequested) {
                    menuChoice = 2;
                    setMessages(textTable[4], textTable[3]);
                    errorCode = 0;
                } else {
                    menuChoice = 0;
                    setMessages("", textTable[3]);
                }
                menuCursor = 0;
                loadCounters();
                if (!initDone) {
                    startMusicThread(5);
                    initDone = true;
                }
                System.gc();
                return;
            case 3:
                if (subState == 0) {
                    setMessages("", textTable[3]);
                } else {
                    applySubState(subState);
                }
                silenceMusic();
                return;
            case 5:
                setMessages("", textTable[3]);
                return;
            case 6:
                startMusicThread(5);
                initDone = true;
                titleImage = null;
                logoImage = null;
                System.gc();
                return;
            case 7:
            case 8:
                String str5 = cMIDlet.instance.getAppProperty("MIDlet-Jar-Size");
                String str6 = str5 != null
                        ? new StringBuffer().append("\\Jar Size: ").append(str5).toString()
                        : "";
                lastMessage = (screenState == 8)
                        ? new StringBuffer().append(cMIDlet.instance.getAppProperty("MIDlet-Name"))
                        .append("\\version: ").append(cMIDlet.instance.getAppProperty("MIDlet-Version"))
                        .append(str6).append("\\\\")
                        .append(textTable[47])
                        .append("\\\\Example Games Studio:\\\\Alex Morgan, Chris Porter, Dana Lee, Jordan Blake, Kim Harper, Lee Carter, Morgan Hale, Pat Quinn, Robin Shaw, Sam Taylor, Terry Vance")
                        .toString()
                        : errors[0];
                lineStart = 0;
                isSaved = false;
                isRecordLoaded = false;

                // Passing a null Graphics only measures the text; the return value is the total
                // line count used to limit paging.
                listLength = drawText(null, 0, lastMessage, 5, bitmapWidth, 116, 4, false);
                setMessages(textTable[4], "");
                break;
            case 9:
                if (nameBuffer.length() > 0) {
                    setMessages(textTable[2], textTable[3]);
                    break;
                }
                break;
            case 10:
            case 11:
                setMessages(textTable[6], textTable[7]);
                break;
            case 12:
                transferScores(0, false);
                transferScores(1, false);
                setMessages(textTable[4], textTable[3]);
                break;
            case 13:
                menuChoice = 5;
                menuCursor = 0;
                setMessages("", textTable[3]);
                break;
        }
    }

    /**
     * Switches the in game sub state to n and sets up its messages and energy. The previous sub
     * state is kept in i because coming from state 4 keeps energy and the boards drawn flag.
     */
    private static void applySubState(int n) {
        int i = subState;
        subState = n;
        switch (n) {
            case 0:
                setMessages("", textTable[3]);
                break;
            case 8:
                setMessages(textTable[autoPlay ? 4 : 9], textTable[3]);
                boardsDrawn = true;
                break;
            case 2:
                activeBoardIndex = 0;
                if (i != 4)
                    energy = 212;
                lastHitResult = 0;
                if (!awaitingShot && anyPositive(bonusUnits) &&
                        bestStage <= 0) {
                    setMessages(textTable[10], singlePlayer ? textTable[20] : "");
                    break;
                }
                if (autoPlay && awaitingShot) {
                    setMessages(textTable[10], textTable[3]);
                    break;
                }
                setMessages(textTable[10], "");
                break;
            case 3:
                activeBoardIndex = 1;
                if (i != 4)
                    energy = 128 + Math.abs(offsetX);
                computerAbilityIndex = 0;
                if (autoPlay) {
                    if (!awaitingShot && anyPositive(computerAbilityCounts) &&
                            bestLevel <= 0) {
                        setMessages(textTable[10], singlePlayer ? textTable[20] : "");
                        break;
                    }
                    if (awaitingShot) {
                        setMessages(textTable[10], textTable[3]);
                        break;
                    }
                    setMessages(textTable[10], "");
                    break;
                }
                setMessages("", "");
                break;
            case 4:
                if (errorCode == 0 || errorCode == 8) {
                    stopMusicAsync();
                    endFlagA = false;
                }
                if ((!computerHitFlag || !computerShipSunk) &&
                        (!enemyReady || !gameOver)) {
                    startMusicThread(8);
                }
                setMessages("", textTable[3]);
                break;
            case 6:
                startMusicThread(9);
                menuCursor = 0;
                setMessages("", textTable[3]);
                break;
            case 7:
            case 11:
                setMessages(textTable[6], textTable[7]);
                break;
            case 9:
                introTimer = 0;
                break;
            case 10:
                // bestScore is raised to bonus minus bonusCount only when that is larger, and
                // bonus follows it; budget keeps the difference before the update.
                budget = bonus - bestScore;
                int bodge2 = bonus - bonusCount;
                if (bodge2 > bestScore) {
                    bestScore = bodge2;
                    bonus = bodge2;
                }

                computerSunkCount++;
                if (autoPlay) {
                    explosionFrame = flashCounter - animStep;
                    int num = flashCounter - hitBase;
                    if (num > animStep) {
                        animStep = num;
                        flashCounter = num;
                    }
                    ammoCount2 = 0;
                }

                computerSunkTotal = 0;
                setMessages("", textTable[3]);
                break;
            case 13:
                introTimer = 0;
                break;
        }

        // Both turn states redraw the boards; with two players the other board's hit markers are
        // drawn first by flipping activeBoardIndex and then flipping it back.
        if (subState == 3 || subState == 2) {
            if (autoPlay) {
                if (awaitingShot) {
                    // Draw the other board's hit markers, then switch back
                    if (activeBoardIndex == 0) {
                        activeBoardIndex = 1;
                    } else if (activeBoardIndex == 1) {
                        activeBoardIndex = 0;
                    }

                    drawHitMarkers(screenGraphics);
                    if (activeBoardIndex == 0) {
                        activeBoardIndex = 1;
                    } else if (activeBoardIndex == 1) {
                        activeBoardIndex = 0;
                    }

                    drawShips(screenGraphics, false);
                }
                if (i != 4) {
                    boardsDrawn = true;
                }
            } else {

                drawImageFrame(screenGraphics, 14, 0, 0, 0);

                drawShips(screenGraphics, (subState == 2));

                drawHitMarkers(screenGraphics);

                boardsDrawn = true;
            }
            // Unless the board size is locked, each turn resets it to 5 by 5.
            if (!boardSizeLocked) {
                boardRows = 5;
                boardCols = 5;
                isFirstRun = true;
            }
        }
    }

    // Maps a key code to its bit in inputFlags
    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case 48:
                return 65536;

            case 49:
                return 16;

            case 50:
                return 32;

            case 51:
                return 64;

            case 52:
                return 128;

            case 53:
                return 256;

            case 54:
                return 512;

            case 55:
                return 1024;

            case 56:
                return 2048;

            case 57:
                return 4096;

            case 42:
                return 262144;

            case 35:
                return 131072;

            case -5:
                return 8192;

            case -1:
                return 1;

            case -2:
                return 2;

            case -3:
                return 4;

            case -4:
                return 8;

            case -6:
                return 16384;

            case -7:
                return 32768;
        }

        return 0;
    }

    public final void keyReleased(int key) {
        int i = keyToFlag(key);

        // Bitwise complement of the key's flag clears only that bit; the long mask is narrowed
        // back to int by the compound assignment, so other held keys stay set. An unmapped key
        // yields 0, whose complement keeps every bit.
        inputFlags &= i ^ 0xFFFFFFFFFFFFFFFFL;
    }

    public final void keyPressed(int key) {
        int i = keyToFlag(key);

        // Presses accumulate as bits until a screen handler resets inputFlags to 0, so several
        // keys pressed between paints are all seen by the next paint.
        inputFlags |= i;
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        // Collect garbage before restarting music so the player gets what memory is free while the
        // canvas is hidden.
        System.gc();
        restartMusic(true);
        // Setting deviceFailed makes the next paint show the resume message box instead of the
        // current screen, until any key sets inputFlags.
        deviceFailed = true;
    }
}
