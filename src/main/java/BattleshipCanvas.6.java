import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class BattleshipCanvas extends Canvas implements Runnable, PlayerListener
{
    public static int alphaLevel = 128;
    public static int selectedIndex = -1;
    public static int phase = 0;
    public static final int[] rowOffsets = new int[] { -5, -3, -2, -4, -4 };
    public static final int[] jumpHeights = new int[] { 12, 10, 8, 6, 4 };
    public static final int[] delays = new int[] { 150, 100, 75, 50, 25 };
    public static int frameCount = 0;
    public static long blinkTimer = 0L;
    public static int subState = 0;
    public static int phase2 = 0;
    public static int errorCode = 0;

    public static int cursorIndex;
    public static final int[] shipLengths = new int[] { 2, 3, 3, 4, 5 };

    public static int hitsScored = 0;
    public static int coins2 = 0;
    public static int aiScore = 0;
    public static int comboMultiplier = 1;
    public static int bonusCount = 0;
    public static int flashCounter = 0;
    public static int explosionFrame = 0;
    public static int bonus2 = 0;
    public static int mode = 1;
    public static int combo = 0;
    public static short coins = 0;
    public static short bestCoins = 0;
    public static Graphics screenGraphics = null;
    public static int targetRow = 0;
    public static int targetCol = 0;
    public static int[] xPositions;
    public static int[] yPositions;
    public static int[] pieceStates;
    public static boolean[] cellRevealed;
    public static boolean gameOver = false;
    public static boolean enemyReady = false;
    public static short aiState = 0;
    public static int[] altX;
    public static int[] altY;

    public static int[] altState;
    public static boolean[] shipSunk;
    public static boolean computerShipSunk = false;
    public static boolean computerHitFlag = false;
    public static boolean fromMenu = false;
    public static boolean allShipsSunk = false;
    public static short[][] board = new short[10][10];
    public static short[][] enemyBoard = new short[10][10];
    public static int[] boardX = new int[17];
    public static int[] bestScores = new int[17];
    public static int aiLevel = 0;
    public static int[] cellsSunkCount = new int[17];
    public static int[] cellsTotal = new int[17];
    public static int aiTurns = 0;
    public static int[] particleX = new int[27];
    public static int[] enemyMissiles = new int[27];
    public static int missileCount = 0;

    public static int cursorRow = 0;
    public static int cursorCol = 0;
    public static boolean cursorFlip = true;
    public static int boardRows = 5;
    public static int boardCols = 5;
    public static boolean gameOver2 = false;
    public static boolean isSaving = false;
    public static String[] messages = new String[5];
    public static int messageIndex = 0;
    public static int inputFlags = 0;
    public static int energy;
    public static int baseY;

    public static boolean gamePaused = false;
    public static Display display;
    public static int menuChoice = 0;
    public static int menuCursor = 0;
    public static int[] bonusUnits = new int[6];

    public static int lastHitResult = 0;
    public static int[] computerAbilityCounts = new int[6];
    public static int pauseTimer = 0;

    public static boolean singlePlayer = true;
    public static String opponentName = null;
    public static String[] highScoreNames = new String[5];
    public static String[] captions = new String[6];
    public static String[] hintTexts = new String[8];
    public static String[] textTable = new String[54];
    public static boolean menuShown = false;
    public static boolean gameEnded = false;
    public static boolean blinkEnabled = false;
    public static long startTime = 0L;
    public static boolean isGameOver = false;
    public static short shipTypeId = 1;
    public static boolean confirming = false;
    public static boolean autoPlay = false;
    public static int activeBoardIndex = 0;
    public static boolean awaitingShot = false;
    public static boolean isFinished = false;
    public static int bestLevel;
    public static int bestStage;
    public static int levelIndex = 0;
    public static boolean isSaveOpen = false;
    public static int menuMode = 0;
    public static int computerAbilityIndex;
    public static int phaseTimer = 0;
    public static int[] selectedUnits = new int[5];
    public static boolean[] abilityWasActive = new boolean[6];
    public static int introTimer = 0;
    public static boolean isRadarOn = false;
    public static boolean isSonarOn = false;
    public static boolean isSmokeOn = false;
    public static boolean isFlareOn = false;
    public static boolean isAirOn = false;
    public static int ammoCount = 0;
    public static boolean endFlagA = false;
    private static boolean initDone = false;
    private static int bitmapMode;

    // Draws the screen of the current sub state and handles its key input for this frame.
    private static void drawScreen(Graphics graphics)
    {
        int clearValue;
        int k;
        if (blinkEnabled)
        {
            // The round is cut off once 360000 ms (six minutes) have passed since startTime; the
            // flag is cleared first so this check does not fire again on later frames.
            if (startTime + 360000L < System.currentTimeMillis())
            {
                gameEnded = false;
                errorCode = 0;
                messages[0] = textTable[52];
                setScreenState(5);
            }
            // The blink test is true for remainders 0 to 4 of blinkTimer modulo 10, so the line
            // shows for half of every ten ticks; the lower bound is always true for a non-negative
            // timer.
            if (blinkTimer % 10L >= 0L && blinkTimer % 10L <= 4L)
            {
                drawTextLine(graphics, 0, textTable[48], 125, 30, 24);
            }
        }
        switch (subState)
        {
            case 0:
                drawBoardImage(graphics, energy, baseY, true);
                if (autoPlay && gamePaused)
                {
                    gamePaused = consumeEnergy(activeBoardIndex == 1);
                }
                else
                {
                    if (autoPlay && activeBoardIndex == 1)
                    {
                        drawItems(graphics, boardX, bestScores, aiLevel);
                    }
                    else
                    {
                        drawItems(graphics, cellsSunkCount, cellsTotal, aiTurns);
                    }
                    if (ammoCount < 3 && (levelIndex == 0 || autoPlay))
                    {
                        errorCode = 0;
                        // The pre-increments consume three hint strings in one message: with
                        // ammoCount at 0 it joins hintTexts[0], [1] and [2] and leaves ammoCount
                        // at 3, which ends this branch on the next frame.
                        messages[0] = new StringBuffer().append(hintTexts[ammoCount]).append(" ").
                                append(hintTexts[++ammoCount]).append(hintTexts[
                                        ++ammoCount]).toString();
                        ammoCount++;
                        applySubState(4);
                    }
                    else
                    {
                        int flagReset;
                        // Placement is over once all five ships are counted as active; until then
                        // the cursor placement branch below runs.
                        if (countActiveShips() == 5)
                        {
                            if (phase2 == 1)
                            {
                                if (ammoCount < 5 && levelIndex == 0)
                                {
                                    errorCode = 0;
                                    // Two more hints are joined here; with ammoCount at 3 this
                                    // reads hintTexts[3] and [4] and leaves ammoCount at 5, so the
                                    // check above stops matching.
                                    messages[0] = new StringBuffer().append(hintTexts[ammoCount]).append(hintTexts[
                                            ++ammoCount]).toString();
                                    ammoCount++;
                                    applySubState(4);
                                }
                                else if (shipTypeId <= 5 && levelIndex != 0 && singlePlayer)
                                {
                                    advanceStep();
                                }
                                else
                                {
                                    setMessages(textTable[8], textTable[9]);
                                    // Key bits 0x8000, 0x2000 and 256 all act as confirm
                                    // throughout this method; 16384 (0x4000) acts as the back or
                                    // menu key.
                                    if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x2000) != 0 || (
                                            inputFlags & 256) != 0)
                                    {
                                        shipTypeId = 1;
                                        // In two-player mode the first confirm hands placement to
                                        // the second board: the cursor, ship index and hint
                                        // counter restart so the second player places from
                                        // scratch.
                                        if (autoPlay && activeBoardIndex == 0)
                                        {
                                            activeBoardIndex = 1;
                                            cursorCol = 0;
                                            cursorRow = 0;
                                            cursorFlip = true;
                                            drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                            // The hint counter is reset only while neither side
                                            // has any coins, so hints are shown again only before
                                            // any round has been won.
                                            if (bestCoins == 0 && coins == 0)
                                            {
                                                ammoCount = 0;
                                            }
                                            aiState = 0;
                                            gamePaused = true;
                                            setMessages("", textTable[3]);
                                        }
                                        else
                                        {
                                            if (autoPlay)
                                            {
                                                drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                            }
                                            stopMusicAsync();
                                            menuShown = false;
                                            applySubState(1);
                                        }
                                        flagReset = 0;

                                        // Input bits are cleared after every handled key so one
                                        // press is not acted on again in the next frame.
                                        inputFlags = flagReset;
                                    }
                                    else if ((inputFlags & 16384) != 0)
                                    {
                                        aiState = 4;
                                        applySubState(8);

                                        flagReset = 0;

                                        inputFlags = flagReset;
                                    }
                                }
                            }
                            else if (phase2 == 3)
                            {
                                if (autoPlay)
                                {
                                    drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                    isFinished = true;
                                    drawHitMarkers(screenGraphics);
                                }
                                applySubState(3);
                                gamePaused = true;
                                phase2 = 1;
                            }
                            else if (phase2 == 2)
                            {
                                if (autoPlay)
                                {
                                    drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                    isFinished = true;
                                    drawHitMarkers(screenGraphics);
                                }
                                applySubState(2);
                                gamePaused = true;
                                phase2 = 1;
                            }
                        }
                        else
                        {
                            if (phase2 == 1 && !endFlagA)
                            {
                                endFlagA = true;
                                startMusicThread(9);
                            }
                            drawShipPlacement(graphics, aiState);
                            moveCursor();
                            if ((inputFlags & 0x2000) != 0 || (inputFlags & 256) != 0 || (
                                    inputFlags & 0x8000) != 0)
                            {
                                if (autoPlay && activeBoardIndex == 1)
                                {
                                    // The second board in two-player mode uses the enemy arrays;
                                    // every other case places on the player's own board. aiState
                                    // advances only when the piece fits, so a rejected spot keeps
                                    // the same ship selected.
                                    if (placePiece(enemyBoard, altX, altY, shipSunk, cursorRow,
                                            cursorCol, shipLengths, aiState, cursorFlip))
                                    {
                                        drawRow(screenGraphics, aiState, altX[aiState],
                                                altY[aiState], shipSunk[aiState], false);
                                        aiState++;
                                    }
                                }
                                else if (placePiece(board, xPositions, yPositions, cellRevealed,
                                        cursorRow, cursorCol, shipLengths, aiState, cursorFlip))
                                {
                                    drawRow(screenGraphics, aiState, xPositions[aiState],
                                            yPositions[aiState], cellRevealed[aiState], false);
                                    aiState++;
                                }
                                flagReset = 0;

                                inputFlags = flagReset;
                            }
                        }
                    }
                }
                drawMessages(graphics);

                return;
            case 1:
                // Fresh round setup: the scroll offsets are zeroed before the computer ships are
                // placed, and the computer places only when there is no second human player.
                initDone = false;
                baseY = 0;
                energy = 0;
                if (!autoPlay)
                {
                    placeShips();
                }
                else
                {
                    isFinished = true;
                }
                // fromMenu decides who shoots first: sub state 2 is the player's turn, 3 the
                // opponent's, which starts behind a pause.
                if (fromMenu)
                {
                    applySubState(2);
                }
                else
                {
                    applySubState(3);
                    gamePaused = true;
                }
                drawImageFrame(screenGraphics, 14, 0, 0, 0);
                drawShips(screenGraphics, false);
                drawHitMarkers(screenGraphics);

                return;
            case 2:
                drawBoardImage(graphics, energy, baseY, !isFinished);
                if (gamePaused)
                {
                    gamePaused = consumeEnergy(true);
                }
                else
                {
                    if (isFinished)
                    {
                        showNameMessage();
                    }
                    else if (awaitingShot)
                    {
                        drawItems(graphics, cellsSunkCount, cellsTotal, aiTurns);
                        try
                        {
                            // Here the remainder 0 is left out, so the outlines show for four
                            // ticks of every ten, not five as with the blink line above.
                            if (blinkTimer % 10L > 0L && blinkTimer % 10L < 5L)
                            {
                                for (k = 0; k < missileCount; k++)
                                {
                                    drawTileOutline(graphics, particleX[k], enemyMissiles[k],
                                            0, 15597568);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        if ((inputFlags & 0x2000) == 0 && (inputFlags & 0x8000) == 0)
                        {
                            adjustSelection(lastHitResult);
                        }
                        else
                        {
                            // Ending the shot view redraws the board image, sets energy to 212 and
                            // pauses so consumeEnergy scrolls to the other board before the next
                            // turn starts.
                            missileCount = 0;
                            drawImageFrame(screenGraphics, 14, 0, 0, 0);
                            energy = 212;
                            drawHitMarkers(screenGraphics);
                            // activeBoardIndex is switched only for the drawShips call and then
                            // set back, so that call draws the other side's ships.
                            activeBoardIndex = 1;
                            drawShips(screenGraphics, true);
                            activeBoardIndex = 0;
                            boardCols = 5;
                            boardRows = 5;
                            awaitingShot = false;
                            gamePaused = true;
                            String title;
                            String subtitle;
                            // The second caption is shown only when there are bonus units left and
                            // bestStage has dropped to zero or below.
                            if (singlePlayer && anyPositive(bonusUnits) && bestStage <= 0)
                            {
                                title = textTable[10];
                                subtitle = textTable[20];
                            }
                            else
                            {
                                title = textTable[10];
                                subtitle = "";
                            }
                            setMessages(title, subtitle);

                            inputFlags = 0;
                        }
                    }
                    else if (!isFlareOn && singlePlayer && (levelIndex == 0 || autoPlay))
                    {
                        isFlareOn = true;
                        errorCode = 2;
                        messages[0] = hintTexts[6];
                        applySubState(4);
                    }
                    else
                    {
                        drawItems(graphics, boardX, bestScores, aiLevel);
                        if (!gameOver2)
                        {
                            // handleKeyInput returning true means a shot has been chosen; the
                            // frames after that run drawPhase until it reports false, at which
                            // point the shot is applied.
                            gameOver2 = handleKeyInput();
                            if (gameOver2)
                            {
                                setMessages("", "");
                                // pauseTimer gives ten frames before the shot animation that
                                // follows.
                                pauseTimer = 10;
                            }
                            drawAnimation(graphics, true);
                        }
                        else
                        {
                            gameOver2 = drawPhase(graphics, boardRows, boardCols, lastHitResult);
                            if (!gameOver2)
                            {
                                String title;
                                String subtitle;
                                if (singlePlayer && anyPositive(bonusUnits) && bestStage <= 0)
                                {
                                    title = textTable[10];
                                    subtitle = textTable[20];
                                }
                                else
                                {
                                    title = textTable[10];
                                    subtitle = "";
                                }
                                setMessages(title, subtitle);
                                // The shot is applied to the enemy board only after the animation
                                // has ended, so the hit flags read below hold the result of this
                                // shot.
                                fireWithPattern(screenGraphics, enemyBoard, boardRows, boardCols,
                                        lastHitResult);
                                if (enemyReady && gameOver)
                                {
                                    startMusicThread(11);
                                    // One message is built per unit recorded in selectedUnits;
                                    // messageIndex counts them up and is then stepped back so it
                                    // points at the last filled message, which sub state 4 shows
                                    // first.
                                    for (k = 0; k < phaseTimer; k++)
                                    {
                                        messages[k] = new StringBuffer( ).append( " ").
                                                append(textTable[23]).append(highScoreNames[
                                                        selectedUnits[k]]).append(textTable[
                                                        24]).toString();

                                        messageIndex++;
                                    }
                                    messageIndex--;
                                    // errorCode is the sub state that sub state 4 returns to after
                                    // the messages: 5 ends the round, 2 keeps the player's turn
                                    // after a plain hit, and 3 hands over after a special shot.
                                    if (areAllShipsSunk())
                                    {
                                        applySubState(5);

                                        errorCode = 5;
                                        StringBuffer sb = new StringBuffer();
                                        String[] arr = messages;
                                        sb.append(arr[0]);
                                        arr[0] = sb.append(textTable[25]).toString();
                                    }
                                    else if (lastHitResult == 0)
                                    {
                                        errorCode = 2;
                                    }
                                    else
                                    {
                                        if (autoPlay)
                                        {
                                            isFinished = true;
                                        }
                                        errorCode = 3;
                                        isGameOver = true;
                                    }
                                    applySubState(4);
                                }
                                // A miss, or any special shot, passes the turn to the opponent
                                // unless a message screen is already pending; a plain miss also
                                // lowers bestStage.
                                if ((!enemyReady || lastHitResult != 0) && subState != 4)
                                {
                                    if (lastHitResult == 0)
                                    {
                                        bestStage--;
                                    }
                                    // Within this branch subState is 2 unless a call above changed
                                    // it, so hitsScored counts turns that end here on the player's
                                    // side.
                                    if (subState == 2)
                                    {
                                        hitsScored++;
                                    }
                                    if (autoPlay)
                                    {
                                        isFinished = true;
                                    }
                                    applySubState(3);
                                }
                                if (enemyReady)
                                {
                                    enemyReady = false;
                                }
                            }
                        }
                    }
                }
                if (singlePlayer && subState == 2)
                {
                    drawSlot(graphics, lastHitResult);
                }
                // The back key opens the pause menu (sub state 6) only when no shot animation is
                // running; cursorIndex keeps the sub state to go back to.
                if ((inputFlags & 0x4000) != 0 && !gameOver2 && subState == 2)
                {
                    cursorIndex = subState;
                    if (!gamePaused)
                    {
                        applySubState(6);
                    }
                    drawBoardImage(graphics, energy, baseY, false);
                    inputFlags = 0;
                }
                if (!gamePaused)
                {
                    drawStatusPanel(graphics, pieceStates);
                }
                drawMessages(graphics);

                return;
            case 3:
                drawBoardImage(graphics, energy, baseY, !isFinished);
                if (gamePaused)
                {
                    gamePaused = consumeEnergy(false);
                }
                else
                {
                    if (isFinished)
                    {
                        showNameMessage();
                    }
                    else if (awaitingShot)
                    {
                        drawItems(graphics, boardX, bestScores, aiLevel);
                        try
                        {
                            if (blinkTimer % 10L > 0L && blinkTimer % 10L < 5L)
                            {
                                for (k = 0; k < missileCount; k++)
                                {
                                    drawTileOutline(graphics, particleX[k], enemyMissiles[k],
                                            0, 15597568);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        if ((inputFlags & 0x2000) == 0 && (inputFlags & 0x8000) == 0)
                        {
                            adjustSelection(computerAbilityIndex);
                        }
                        else
                        {
                            missileCount = 0;
                            drawImageFrame(screenGraphics, 14, 0, 0, 0);
                            energy = 212;
                            drawHitMarkers(screenGraphics);
                            activeBoardIndex = 0;
                            drawShips(screenGraphics, true);
                            activeBoardIndex = 1;
                            boardCols = 5;
                            boardRows = 5;
                            awaitingShot = false;
                            gamePaused = true;
                            if (autoPlay)
                            {
                                adjustSelection(computerAbilityIndex);
                                updateCamera();
                            }
                            String title;
                            String subtitle;
                            // The opponent's side uses computerAbilityCounts and bestLevel just as
                            // the player's side uses bonusUnits and bestStage.
                            if (singlePlayer && anyPositive(computerAbilityCounts) && bestLevel <= 0)
                            {
                                title = textTable[10];
                                subtitle = textTable[20];
                            }
                            else
                            {
                                title = textTable[10];
                                subtitle = "";
                            }
                            setMessages(title, subtitle);

                            inputFlags = 0;
                        }
                    }
                    else if (!isAirOn && singlePlayer && autoPlay)
                    {
                        isAirOn = true;
                        errorCode = 3;
                        messages[0] = hintTexts[6];
                        applySubState(4);
                    }
                    else if (!autoPlay && !isSmokeOn)
                    {
                        errorCode = 3;
                        messages[0] = hintTexts[7];
                        isSmokeOn = true;
                        applySubState(4);
                    }
                    else
                    {
                        drawItems(graphics, cellsSunkCount, cellsTotal, aiTurns);
                        if (!gameOver2)
                        {
                            if (autoPlay)
                            {
                                // A second human player picks the shot by key; otherwise the
                                // computer picks unless isSaving is set, in which case the shot is
                                // started at once and the flag is cleared.
                                gameOver2 = handleKeyInput();

                                drawAnimation(graphics, true);
                            }
                            else if (!isSaving)
                            {
                                runComputerTurn();
                            }
                            else
                            {
                                isSaving = false;
                                gameOver2 = true;
                            }
                            if (gameOver2)
                            {
                                setMessages("", "");
                                pauseTimer = 10;
                            }
                        }
                        else
                        {
                            gameOver2 = drawPhase(graphics, targetRow, targetCol,
                                    computerAbilityIndex);
                            if (!gameOver2)
                            {
                                fireWithPattern(screenGraphics, board, targetRow, targetCol,
                                        computerAbilityIndex);
                                if (autoPlay)
                                {
                                    String title;
                                    String subtitle;
                                    if (singlePlayer && anyPositive(computerAbilityCounts) && bestLevel <= 0)
                                    {
                                        title = textTable[10];
                                        subtitle = textTable[20];
                                    }
                                    else
                                    {
                                        title = textTable[10];
                                        subtitle = "";
                                    }
                                    setMessages(title, subtitle);
                                }
                                String title;
                                String[] arr;
                                // computerHitFlag together with computerShipSunk means this shot
                                // sank a ship; the text differs between a second human player and
                                // the computer.
                                if (computerHitFlag && computerShipSunk)
                                {
                                    if (autoPlay)
                                    {
                                        startMusicThread(11);
                                        for (int idx = 0; idx < phaseTimer; idx++)
                                        {
                                            messages[idx] = new StringBuffer().append(textTable[
                                                    23]).append(
                                                    highScoreNames[selectedUnits[idx]]).append(
                                                    textTable[24]).toString();

                                            messageIndex++;
                                        }
                                    }
                                    else
                                    {
                                        startMusicThread(10);
                                        for (int idx = 0; idx < phaseTimer; idx++)
                                        {
                                            messages[idx] = new StringBuffer().append(" ").append(
                                                    textTable[26]).append(
                                                    highScoreNames[selectedUnits[idx]]).toString();
                                            // mapShipToAbility turns a ship index into an ability
                                            // slot; the extra caption is added only when that
                                            // ability was active for the sunk ship.
                                            if (!autoPlay && singlePlayer && abilityWasActive[mapShipToAbility(
                                                    selectedUnits[idx])])
                                            {
                                                messages[idx] = new StringBuffer().append(
                                                        messages[idx]).append(textTable[31]).append(
                                                        captions[mapShipToAbility(selectedUnits[idx])]).toString();
                                            }
                                            messageIndex++;
                                        }
                                    }
                                    messageIndex--;
                                    if (areAllShipsSunk())
                                    {
                                        errorCode = 5;
                                        if (autoPlay)
                                        {

                                            StringBuffer sb = new StringBuffer();
                                            String[] arr2 = messages;
                                            sb.append(arr2[0]);
                                            arr2[0] = sb.append(textTable[25]).toString();
                                        }
                                        else
                                        {

                                            StringBuffer sb = new StringBuffer();
                                            String[] arr2 = messages;
                                            sb.append(arr2[0]);
                                            arr2[0] = sb.append(textTable[27]).toString();
                                        }
                                    }
                                    else if (computerAbilityIndex == 0)
                                    {
                                        errorCode = 3;
                                    }
                                    else
                                    {
                                        if (autoPlay)
                                        {
                                            isFinished = true;
                                        }
                                        errorCode = 2;
                                        isGameOver = true;
                                    }
                                    applySubState(4);
                                }
                                else if (computerAbilityIndex == 4 && !autoPlay)
                                {
                                    arr = messages;
                                    clearValue = 0;
                                    title = textTable[28];
                                    arr[clearValue] = title;

                                    errorCode = 2;
                                    applySubState(4);
                                }
                                else if (computerAbilityIndex == 5)
                                {
                                    arr = messages;
                                    clearValue = 0;
                                    title = textTable[32];
                                    arr[clearValue] = title;

                                    errorCode = 2;
                                    applySubState(4);
                                }
                                // As on the player's side, a miss or special shot hands the turn
                                // back to sub state 2 unless a message is pending, and a plain
                                // miss lowers bestLevel.
                                if ((!computerHitFlag || computerAbilityIndex != 0) && subState != 4)
                                {
                                    if (computerAbilityIndex == 0)
                                    {
                                        bestLevel--;
                                    }
                                    if (autoPlay)
                                    {
                                        isFinished = true;
                                    }
                                    applySubState(2);
                                }
                                if (computerHitFlag)
                                {
                                    computerHitFlag = false;
                                }
                                // A special shot uses up one charge against the computer only; the
                                // index is then reset so the next shot is a plain one.
                                if (computerAbilityIndex != 0)
                                {
                                    if (!autoPlay)
                                    {
                                        computerAbilityCounts[computerAbilityIndex]--;
                                    }
                                    computerAbilityIndex = 0;
                                }
                                // Energy is set to 212 whenever the turn change paused the game,
                                // so the scroll restarts from the same point.
                                if (gamePaused)
                                {
                                    energy = 212;
                                }
                            }
                        }
                    }
                }
                if (singlePlayer && autoPlay && subState == 3)
                {
                    drawSlot(graphics, computerAbilityIndex);
                }
                if ((inputFlags & 0x4000) != 0 && !gameOver2 && subState == 3)
                {
                    cursorIndex = subState;
                    if (!gamePaused)
                    {
                        applySubState(6);
                    }

                    inputFlags = 0;
                }
                if (autoPlay)
                {
                    if (!gamePaused)
                    {
                        drawStatusPanel(graphics, altState);
                    }
                }
                else if (!gamePaused)
                {
                    drawStatusPanel(graphics, pieceStates);
                }
                drawMessages(graphics);

                return;
            case 4:
                drawNameBox(graphics, messages[messageIndex]);
                if ((inputFlags & 0x2000) != 0 || (inputFlags & 0x8000) != 0 || (
                        inputFlags & 256) != 0)
                {
                    // Messages are stepped through from the last back to index 0; only after the
                    // first one is confirmed does errorCode pick the next sub state.
                    if (messageIndex > 0)
                    {
                        messageIndex--;
                    }
                    else
                    {
                        isGameOver = false;
                        messageIndex = 0;
                        phaseTimer = 0;
                        // errorCode 0 means the tutorial returned to placement, so the next ship
                        // type is taken up.
                        if (errorCode == 0)
                        {
                            shipTypeId++;
                        }
                        applySubState(errorCode);
                        if (gameOver)
                        {
                            gameOver = false;
                        }
                        if (computerShipSunk)
                        {
                            computerShipSunk = false;
                        }
                    }
                    inputFlags = 0;
                }
                drawMessages(graphics);

                return;
            case 5:
                // The win or loss is counted once here and the flow moves straight on to the
                // result screen, so this case runs for a single frame.
                if (allShipsSunk)
                {
                    coins++;
                }
                else
                {
                    startMusicThread(9);
                    if (autoPlay)
                    {
                        bestCoins++;
                    }
                }
                applySubState(10);

                return;
            case 6:
                drawBoardImage(graphics, energy, baseY, false);
                drawPanel(graphics, 3, 115, 122, bitmapMode + 9, true, true);
                drawMenu(graphics);
                drawMessages(graphics);

                return;
            case 7:
                drawNameBox(graphics, messages[0]);
                drawMessages(graphics);
                if ((inputFlags & 0x4000) != 0)
                {
                    applySubState(6);
                    clearValue = 0;

                    inputFlags = clearValue;
                }
                else if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x2000) != 0)
                {
                    applySubState(9);
                    clearValue = 0;
                    inputFlags = clearValue;
                }
                return;

            case 8:
                drawBoardImage(graphics, energy, baseY, true);
                if (gamePaused)
                {
                    if (autoPlay)
                    {
                        gamePaused = consumeEnergy(activeBoardIndex == 1);
                    }
                    else
                    {
                        gamePaused = consumeEnergy(false);
                    }
                }
                else
                {
                    if (autoPlay && activeBoardIndex == 1)
                    {
                        drawItems(graphics, boardX, bestScores, aiLevel);
                        cursorRow = altX[aiState];
                        cursorCol = altY[aiState];
                        cursorFlip = shipSunk[aiState];
                    }
                    else
                    {
                        drawItems(graphics, cellsSunkCount, cellsTotal, aiTurns);
                        cursorRow = xPositions[aiState];
                        cursorCol = yPositions[aiState];
                        cursorFlip = cellRevealed[aiState];
                    }
                    drawShipPlacement(graphics, aiState);
                    if (phase2 == 1 && !endFlagA)
                    {
                        startMusicThread(9);
                        endFlagA = true;
                    }
                    // The radar and sonar flags make sure the repositioning hint is shown only
                    // once per board; ammoCount 5 skips the placement hints that follow.
                    if (!isRadarOn && activeBoardIndex == 0)
                    {
                        errorCode = 8;
                        messages[0] = hintTexts[5];
                        ammoCount = 5;
                        isRadarOn = true;
                        applySubState(4);
                    }
                    else if (!isSonarOn && activeBoardIndex == 1)
                    {
                        errorCode = 8;
                        messages[0] = hintTexts[5];
                        ammoCount = 5;
                        isSonarOn = true;
                        applySubState(4);
                    }
                    else
                    {
                        int newFlags;
                        if ((inputFlags & 0x4) != 0 || (inputFlags & 0x80) != 0)
                        {
                            // Left and right keys cycle through ships 0 to 4, wrapping around at
                            // both ends.
                            aiState--;
                            if (aiState < 0)
                            {
                                aiState = 4;
                            }
                            newFlags = 0;
                            inputFlags = newFlags;
                        }
                        else if ((inputFlags & 0x8) != 0 || (inputFlags & 0x200) != 0)
                        {
                            aiState++;
                            if (aiState > 4)
                            {
                                aiState = 0;
                            }
                            newFlags = 0;
                            inputFlags = newFlags;
                        }
                        else if ((inputFlags & 0x2000) != 0 || (inputFlags & 256) != 0 || (
                                inputFlags & 0x8000) != 0)
                        {
                            if (autoPlay && activeBoardIndex == 1)
                            {
                                // A ship can be lifted only while its state still equals its full
                                // length; its position is then set to -1 and placement starts
                                // again.
                                if (altState[aiState] == shipLengths[aiState])
                                {
                                    removeShip(enemyBoard, altX[aiState], altY[aiState],
                                            shipSunk[aiState]);
                                    altX[aiState] = -1;
                                    altY[aiState] = -1;
                                    applySubState(0);
                                    drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                }
                            }
                            else if (pieceStates[aiState] == shipLengths[aiState])
                            {
                                removeShip(board, xPositions[aiState], yPositions[aiState],
                                        cellRevealed[aiState]);
                                xPositions[aiState] = -1;
                                yPositions[aiState] = -1;
                                applySubState(0);
                                drawImageFrame(screenGraphics, 14, 0, 0, 0);
                            }
                            if (autoPlay || pieceStates[aiState] == shipLengths[aiState])
                            {
                                drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                drawShips(screenGraphics, false);
                                drawHitMarkers(screenGraphics);
                            }
                            newFlags = 0;

                            inputFlags = newFlags;
                        }
                        else if ((inputFlags & 0x4000) != 0)
                        {
                            int sub;
                            if (autoPlay && activeBoardIndex == 1)
                            {
                                // Backing out of repositioning gives back the charge of ability 5
                                // and resets the level or stage counter.
                                if (computerAbilityIndex == 5)
                                {
                                    computerAbilityCounts[5]++;
                                    bestLevel = 0;
                                }
                                // phase2 1 means the game is still in placement: go back there
                                // with the hints skipped; otherwise resume the shooting turn of
                                // the matching side.
                                if (phase2 == 1)
                                {
                                    ammoCount = 5;
                                    sub = 0;
                                }
                                else
                                {
                                    missileCount = 0;
                                    awaitingShot = true;
                                    sub = 3;
                                }
                            }
                            else
                            {
                                if (lastHitResult == 5)
                                {
                                    bonusUnits[5]++;
                                    bestStage = 0;
                                }
                                if (!autoPlay && phase2 == 1)
                                {
                                    ammoCount = 5;
                                    sub = 1;
                                }
                                else if (autoPlay && phase2 == 1)
                                {
                                    ammoCount = 5;
                                    sub = 0;
                                }
                                else
                                {
                                    missileCount = 0;
                                    if (autoPlay)
                                    {
                                        awaitingShot = true;
                                    }
                                    sub = 2;
                                }
                            }
                            applySubState(sub);
                            gamePaused = true;

                            newFlags = 0;

                            inputFlags = newFlags;
                        }
                    }
                }
                drawMessages(graphics);

                return;
            case 9:
                if (blinkEnabled)
                {
                    isSaveOpen = false;
                    introTimer = 100;
                }
                else
                {
                    drawProgressScreen(graphics, textTable[33]);
                    // The save thread is started only once; introTimer reaching 100 with the store
                    // closed means saving is done, and menuCursor picks the screen to go to next.
                    if (introTimer == 0 && !isSaveOpen)
                    {
                        menuMode = 1;
                        startSaveThread();
                    }
                }
                if (introTimer == 100 && !isSaveOpen)
                {
                    if (menuCursor == 2)
                    {
                        gameEnded = false;
                        setScreenState(0);
                    }
                    else if (menuCursor == 3)
                    {
                        setScreenState(4);
                    }
                }
                return;

            case 10:
                drawResultScreen(graphics);
                drawMessages(graphics);
                if ((inputFlags & 256) != 0 || (inputFlags & 0x2000) != 0 || (
                        inputFlags & 0x8000) != 0)
                {
                    int nextSub;
                    // Only a won single-player game below level 9 moves on to the next level. The
                    // combo counters are reset and progress is saved first; in timed mode
                    // (blinkEnabled) the level is not raised and the round ends with a message.
                    if (!autoPlay && allShipsSunk && levelIndex < 9)
                    {
                        if (!blinkEnabled)
                        {
                            levelIndex++;
                        }
                        bonusCount = 0;
                        combo = 0;
                        comboMultiplier = 1;
                        mode = 1;
                        menuMode = 0;
                        startSaveThread();
                        if (blinkEnabled)
                        {
                            errorCode = 1;
                            messages[0] = textTable[49];
                            nextSub = 5;
                        }
                        else
                        {
                            nextSub = 1;
                        }
                        setScreenState(nextSub);
                    }
                    else
                    {
                        if (autoPlay)
                        {
                            applySubState(11);
                        }
                        else
                        {
                            // A lost single-player game deletes the save store before going back
                            // to the title screen.
                            deleteSaveStore();
                            gameEnded = false;
                            nextSub = 0;
                            setScreenState(nextSub);
                        }
                    }
                    clearValue = 0;
                    inputFlags = clearValue;
                }
                return;

            case 11:
                drawNameBox(graphics, textTable[35]);
                drawMessages(graphics);
                int nextSub;
                if ((inputFlags & 0x4000) != 0)
                {
                    gameEnded = false;
                    nextSub = 0;
                }
                else
                {
                    if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x2000) != 0 || (
                            inputFlags & 256) != 0)
                    {
                        // Confirming starts the next level with the combo counters reset, the same
                        // as a win in single-player; the back key returns to the title.
                        levelIndex++;
                        bonusCount = 0;
                        combo = 0;
                        comboMultiplier = 1;
                        mode = 1;
                        nextSub = 1;
                    }
                    else
                    {
                        return;
                    }
                }
                setScreenState(nextSub);
                clearValue = 0;
                inputFlags = clearValue;
                return;

            case 12:
                // Sub state 12 only sets the menu choice and the confirm flag; it draws nothing
                // itself.
                menuChoice = 3;
                confirming = true;
                return;
            default:
                return;
        }
    }
}
