import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class BattleshipCanvas extends Canvas implements Runnable, PlayerListener
{

    public static int alphaLevel = 128;
    public static int selectedIndex = -1;
    public static int phase = 0;

    public static final int[] pieceSpeeds = { 8, 8, 7, 7, 10 };
    public static final int[] rowOffsets = { -5, -3, -2, -4, -4 };
    public static final int[] jumpHeights = { 12, 10, 8, 6, 4 };

    public static int screenState;
    public static int errorCode;
    public static int bestScore = 0;
    public static int hitsScored = 0;
    public static int coins2 = 0;
    public static int bonus = 0;
    public static int auxCounter = 0;
    public static int keysReleased = 0;
    public static int aiScore = 0;
    public static int comboMultiplier = 1;
    public static int bonusCount = 0;
    public static int extraCounter = 0;
    public static int animStep = 0;
    public static int ammoCount2 = 0;
    public static int flashCounter = 0;
    public static int bonus2 = 0;
    public static int computerSunkTotal = 0;
    public static int specialCount = 0;
    public static int mode = 1;
    public static int combo = 0;
    public static short coins;
    public static short bestCoins;
    public static Graphics graphicsContext;
    public static short cellMarker;
    public static int[] altX;
    public static int[] altY;
    public static int[] altState;
    public static boolean[] shipSunk;
    public static int[] boardX = new int[17];
    public static int[] bestScores = new int[17];
    public static int aiLevel = 0;
    public static int[] cellsSunkCount = new int[17];
    public static int[] cellsTotal = new int[17];
    public static int aiTurns = 0;
    public static String[] textLines = new String[5];
    public static String statusText = "";
    public static Player[] players = new Player[2];
    public static boolean hasSave = false;
    public static int currentTextId = 0;
    public static int difficultyLevel = 0;
    public static int bestRound = 0;
    public static int[] bonusUnits = new int[6];
    public static int playerLastAbility;
    public static int[] computerAbilityCounts = new int[6];
    public static boolean singlePlayer = true;
    public static String playerName2;
    public static String opponentName;
    public static boolean autoPlay = false;
    public static int activeBoardIndex = 0;
    public static final int[] difficultyThresholds = { 10, 15, 20, 25, 35, 50, 60, 70, 80, 100 };
    public static int bestLevel;
    public static int bestStage;
    public static int levelIndex = 0;
    public static boolean doneA = false;
    public static boolean doneB = false;
    public static boolean hasGlobalSave = false;
    public static boolean hasGcStore = false;
    public static boolean hasGlobalSaveMulti = false;
    public static boolean hasGcmStore = false;
    public static boolean hasOptions = false;
    public static RecordStore recordStore = null;
    // Id of the next record to read from the open record store.
    public static int recordIndex = 1;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int globalCountS = 0;
    public static int gcBest = 0;
    public static short[][] board2 = new short[10][10];
    public static short[][] enemyFog = new short[10][10];
    public static int computerAbilityIndex;

    private static int[] readIntArray() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        // Each stored byte becomes one int, so values keep only their low 8 bits and bytes above
        // 127 come back negative.
        byte[] bytes = new byte[recordStore.getRecordSize(recordIndex)];
        // The array length is the byte count getRecord returns, not a fixed size.
        int[] r = new int[recordStore.getRecord(recordIndex, bytes, 0)];
        for (int i = 0; i < r.length; i++) {
            r[i] = bytes[i];
        }

        // Every reader advances recordIndex by one, so the read order must match the write order
        // record for record.
        recordIndex++;
        return r;
    }

    private static boolean[] readBoolArray() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] bytes = new byte[recordStore.getRecordSize(recordIndex)];
        // A byte equal to 1 reads as true; any other value reads as false.
        boolean[] b = new boolean[recordStore.getRecord(recordIndex, bytes, 0)];
        for (int i = 0; i < b.length; i++)
            b[i] = bytes[i] == 1;

        recordIndex++;
        return b;
    }

    private static short[][] readBoardArray() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        // The record must hold at least 100 bytes; they are read row by row into a 10 x 10 board,
        // one signed byte per cell.
        byte[] bytes = new byte[recordStore.getRecordSize(recordIndex)];
        recordStore.getRecord(recordIndex, bytes, 0);
        int k = 0;
        short[][] r = new short[10][10];
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                r[i][j] = (short)bytes[k++];
            }
        }

        recordIndex++;
        return r;
    }

    /**
     * Reads the level, difficulty, name and best score; the remaining fields depend on autoPlay
     * and must follow the layout used when the store was written.
     */
    private static void loadHeader(String recordName) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        recordStore = RecordStore.openRecordStore(recordName, false);
        levelIndex = readInt2();
        difficultyLevel = readInt2();
        playerName2 = readString();
        bestScore = readInt2();
        if (autoPlay) {
            animStep = readInt2();
            bestRound = readInt2();
            opponentName = readString();
        } else {
            enemyFog = readBoardArray();
        }

        // The store is closed here, and loadState reopens it while recordIndex carries on from
        // where this method stopped.
        recordStore.closeRecordStore();
    }

    /**
     * Must run right after loadHeader on the same store, with recordIndex left where loadHeader
     * stopped, because it continues the same record sequence.
     */
    private static void loadState(String recordName) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        recordStore = RecordStore.openRecordStore(recordName, false);
        board = readBoardArray();
        enemyBoard = readBoardArray();
        xPositions = readIntArray();
        yPositions = readIntArray();
        altX = readIntArray();
        altY = readIntArray();
        altState = readIntArray();
        pieceStates = readIntArray();
        cellRevealed = readBoolArray();
        shipSunk = readBoolArray();
        boardX = readIntArray();
        bestScores = readIntArray();
        cellsSunkCount = readIntArray();
        cellsTotal = readIntArray();
        aiLevel = readInt2();
        aiTurns = readInt2();
        cursorIndex = readInt2();
        activeBoardIndex = readInt2();
        hitsScored = readInt2();
        coins2 = readInt2();
        bonus = readInt2();
        keysReleased = readInt2();
        aiScore = readInt2();
        comboMultiplier = readInt2();
        bonusCount = readInt2();
        ammoCount2 = readInt2();
        flashCounter = readInt2();
        bonus2 = readInt2();
        computerSunkTotal = readInt2();
        specialCount = readInt2();
        mode = readInt2();
        combo = readInt2();
        bestCoins = (short)readInt2();
        coins = (short)readInt2();
        // The board2 heat map and firstRun are present only when autoPlay is off, and the bonus
        // and ability records only in single player; the flags must match those used at save time
        // or later records are misread.
        if (!autoPlay) {
            board2 = readBoardArray();
            firstRun = readBoolean();
        }

        if (singlePlayer) {
            bonusUnits = readIntArray();
            computerAbilityCounts = readIntArray();
            bestStage = readInt2();
            bestLevel = readInt2();
        }

        recordStore.closeRecordStore();
    }

    private static void loadSlot(int i) {
        try {
            // Record 1 holds the intact flag checked by isStoreIntact, so data records start at id
            // 2.
            int countIndex = 2;
            recordIndex = countIndex;
            switch (i) {
            case 0: {
                String recordName = singlePlayer ? "LS" : "LC";
                loadHeader(recordName);
                break;
            }
            case 1:
                // The store name comes from the singlePlayer and autoPlay flags together, giving
                // four separate save slots.
                String recordName_1 = singlePlayer ? (autoPlay ? "GSM" : "GS") : (autoPlay ? "GCM" : "GC");
                loadHeader(recordName_1);
                loadState(recordName_1);
                break;
            }
        } catch (RecordStoreException e) {
        }
    }

    private static void saveOptions() {
        int i;

        try {
            recordStore = RecordStore.openRecordStore("Op", true);
            // An existing options store is deleted and recreated so that the boolean and int
            // always land in records 1 and 2, where loadOptions reads them.
            if (recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("Op");
                recordStore = RecordStore.openRecordStore("Op", true);
            }

            writeBoolean(hasSave);
            writeInt(currentTextId);
            recordStore.closeRecordStore();
            hasOptions = true;
            return;
        } catch (RecordStoreFullException e) {
            // A full store sets an error code whose value depends on whether screenState is 13.
            errorCode = screenState == 13 ? 11 : 2;
            i = 1;
        } catch (Exception e) {
            i = 1;
        }

        // On any failure i is 1, so hasOptions also ends up true here.
        hasOptions = i != 0;
    }

    private static void loadOptions() {
        try {
            // Options start at record 1 because this store has no intact-flag record.
            recordIndex = 1;
            recordStore = RecordStore.openRecordStore("Op", false);
            hasSave = readBoolean();
            currentTextId = readInt2();
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Returns the int stored in record 2 of the named store, 0 if it cannot be read, and -1
     * without opening anything when readFrom is false.
     */
    private static int readStoreCount(String recordName, boolean readFrom) {
        if (readFrom) {
            int countIndex = 2;
            recordIndex = countIndex;
            int r = 0;
            try {
                recordStore = RecordStore.openRecordStore(recordName, false);
                r = readInt2();
                recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }

            return r;
        } else {
            return -1;
        }
    }

    private static void loadCounters() {
        cameraX = readStoreCount("LC", doneB);
        cameraY = readStoreCount("LS", doneA);
        gcBest = readStoreCount("GC", hasGcStore);
        globalCountS = readStoreCount("GS", hasGlobalSave);
        readStoreCount("GCM", hasGcmStore);
        readStoreCount("GSM", hasGlobalSaveMulti);
    }

    private static boolean isStoreIntact(String recordName) {
        boolean r = true;

        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            byte[] bytes = new byte[recordStore.getRecordSize(1)];
            recordStore.getRecord(1, bytes, 0);
            // A first byte of 1 marks the store as not intact; a store that is missing or
            // unreadable counts as intact.
            if (bytes[0] == 1) r = false;
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        return r;
    }

    /**
     * Deletes each known store whose first record is flagged and clears its presence flag. A
     * delete error stops the checks for the stores that come after it.
     */
    private static void removeStaleStores() {
        try {
            if (doneB && !isStoreIntact("LC")) {
                RecordStore.deleteRecordStore("LC");
                doneB = false;
            }

            if (doneA && !isStoreIntact("LS")) {
                RecordStore.deleteRecordStore("LS");
                doneA = false;
            }

            if (hasGlobalSave && !isStoreIntact("GS")) {
                RecordStore.deleteRecordStore("GS");
                hasGlobalSave = false;
            }

            if (hasGcStore && !isStoreIntact("GC")) {
                RecordStore.deleteRecordStore("GC");
                hasGcStore = false;
            }

            if (hasGlobalSaveMulti && !isStoreIntact("GSM")) {
                RecordStore.deleteRecordStore("GSM");
                hasGlobalSaveMulti = false;
            }

            if (hasGcmStore && !isStoreIntact("GCM")) {
                RecordStore.deleteRecordStore("GCM");
                hasGcmStore = false;
            }
        } catch (RecordStoreException e) {
        }
    }

    public static short[][] board = new short[10][10];
    public static short[][] enemyBoard = new short[10][10];
    public static int[] xPositions;
    public static int[] yPositions;
    public static int[] pieceStates;
    public static boolean[] cellRevealed;
    public static int cursorIndex;
    public static final int[] shipLengths = { 2, 3, 3, 4, 5 };
    public static boolean gameOver;
    public static boolean enemyReady;

    private static void placeShips() {
        Random random = new Random(System.currentTimeMillis());
        for (short shipIndex = 0; shipIndex <= 4; shipIndex++) {
            int row;
            int col;
            boolean orientation;
            do {
                // The value of nextInt() % 10 lies in -9..9, so Math.abs gives a row or column in
                // 0..9.
                row = Math.abs(random.nextInt() % 10);
                col = Math.abs(random.nextInt() % 10);
                orientation = random.nextInt() % 2 == 0;
                // Reseeding from the clock on each try makes tries within the same millisecond
                // repeat; the loop goes on until placePiece accepts the position.
                random.setSeed(System.currentTimeMillis());
            } while (!placePiece(enemyBoard, altX, altY, shipSunk, row, col, shipLengths, shipIndex, orientation));
        }

    }

    // Moves one randomly chosen enemy ship that has not been hit yet to a new spot.
    private static boolean placeRemainingShips() {
        Random random = new Random(System.currentTimeMillis());
        short[] candidates = new short[5];
        int candidateCount = 0;
        boolean placed = false;

        for (short ship = 0; ship <= 4; ship++) {
            // A ship counts as untouched when altState still equals its full length.
            if (altState[ship] == shipLengths[ship]) {
                candidates[candidateCount++] = ship;
            }
        }

        while (!placed && candidateCount > 0) {
            int pick = Math.abs(random.nextInt() % candidateCount);
            short ship = candidates[pick];

            // Removes the picked ship from the candidate list so that each ship is tried at most
            // once.
            for (int k = pick + 1; k < candidateCount; k++) {
                candidates[k - 1] = candidates[k];
            }

            candidateCount--;
            int oldX = altX[ship];
            int oldY = altY[ship];
            boolean oldOrientation = shipSunk[ship];
            int col = Math.abs(random.nextInt() % 10);
            boolean orientation = random.nextInt() % 2 == 0;
            int attempts = 100;

            // At most 100 placements are tried, a full column of 10 rows and then the next column
            // with wraparound, and each cell is tried in both orientations.
            while (attempts > 0 && !placed) {
                int row = 0;
                while (row < 10 && !placed) {
                    if (!(placed = placePiece(enemyBoard, altX, altY, shipSunk, row, col, shipLengths, ship, orientation))) {
                        placed = placePiece(enemyBoard, altX, altY, shipSunk, row, col, shipLengths, ship, !orientation);
                    }

                    row++;
                    attempts--;
                }

                col = (col + 1) % 10;
            }

            // The old cells are cleared only after the new placement succeeds, so a failed move
            // leaves the ship where it was.
            if (placed) {
                clearPiece(enemyBoard, oldX, oldY, oldOrientation);
            }
        }

        return placed;
    }

    public static int rotateCol;
    public static int rotateRow;
    public static final int[] cannonRange = { 30, 20, 20, 30 };
    public static int maxValue = 0;
    public static int maxCount = 0;
    public static boolean firstRun = true;

    private static void computeMaxCell(short[][] r) {
        // Starts at -100 so that a board full of miss marks (-100) still yields a maximum and a
        // count of at least 1.
        maxValue = -100;
        maxCount = 0;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (r[i][j] > maxValue) {
                    maxValue = r[i][j];
                    maxCount = 1;
                } else if (r[i][j] == maxValue) {
                    maxCount++;
                }
            }
        }
    }

    private static void pickMaxCell() {
        Random random = null;
        int found = 0;
        int row = 0;
        int col = 0;
        int skip = 0;
        // Needs maxCount > 0, which computeMaxCell guarantees for a 10 x 10 board. skip picks
        // which of the tied cells to use.
        skip = Math.abs((random = new Random(System.currentTimeMillis())).nextInt() % maxCount);

        for (row = 0; row < 10 && found == 0; row++) {
            for (col = 0; col < 10 && found == 0; col++) {
                if (board2[row][col] == maxValue) {
                    found = skip == 0 ? 1 : 0;
                    skip--;
                }
            }
        }

        // The for loops increment row and col once more after the match is found, so 1 is
        // subtracted here.
        rotateRow = row - 1;
        rotateCol = col - 1;
    }

    // Cell codes on the heat map: -100 miss, -101 hit, -102 sunk.
    private static void pickRandomCell() {
        int found = 0;
        Random random = null;
        short cell = 0;
        int row = 0;
        int col = 0;
        random = new Random(System.currentTimeMillis());

        // This loops forever if every cell is a miss, hit or sunk mark.
        do {
            row = Math.abs(random.nextInt() % 10);
            col = Math.abs(random.nextInt() % 10);
            cell = board2[row][col];
            if (cell != -100 && cell != -101 && cell != -102) {
                found = 1;
                rotateRow = row;
                rotateCol = col;
            }
        } while(found == 0);

    }

    private static void addToCell(int row, int col, int val) {
        if (row >= 0 && row < 10 && col >= 0 && col < 10) {
            short cell;
            // Marked cells and cells holding 100 are never changed by the weighting.
            if ((cell = board2[row][col]) != -100 && cell != -101 && cell != -102 && cell != 100) {
                board2[row][col] += val;
            }
        }

    }

    private static void markMiss(int row, int col) {
        int i;
        int j;
        // If the missed cell was a 100 cell, every 100 cell is reset to 0.
        if (board2[row][col] == 100) {
            for (i = 0; i < 10; i++) {
                for (j = 0; j < 10; j++) {
                    if (board2[i][j] == 100) {
                        board2[i][j] = 0;
                    }
                }
            }
        }

        // Neighbours at distance 1 lose 2 points and those at distance 2 lose 1, in all four
        // directions.
        addToCell(row - 1, col, -2);
        addToCell(row + 1, col, -2);
        addToCell(row - 2, col, -1);
        addToCell(row + 2, col, -1);
        addToCell(row, col + 1, -2);
        addToCell(row, col - 1, -2);
        addToCell(row, col + 2, -1);
        addToCell(row, col - 2, -1);
        if (computerAbilityIndex == 1) {
            firstRun = firstRun;
        } else {
            firstRun = true;
        }

        board2[row][col] = -100;
    }

    private static void markHit(int row, int col) {
        for (int d = 1; d <= 3; d++) {
            // The bonus falls with distance: distance 1 adds 5, 2 adds 4, 3 adds 3.
            addToCell(row - d, col, 6 - d);
            addToCell(row + d, col, 6 - d);
            addToCell(row, col - d, 6 - d);
            addToCell(row, col + d, 6 - d);
        }

        board2[row][col] = -101;
        firstRun = false;
        // enemyFog counts hits per cell over time; updateHeatmap uses these counts later.
        enemyFog[row][col]++;
    }

    private static void markSunk(int row, int col) {
        board2[row][col] = -102;

        for (int d = 1; d <= 3; d++) {
            // Mirrors markHit with negative values: -5, -4, -3 at distances 1 to 3.
            addToCell(row - d, col, d - 6);
            addToCell(row + d, col, d - 6);
            addToCell(row, col - d, d - 6);
            addToCell(row, col + d, d - 6);
        }

    }

    /**
     * Marks every cell of ship id as sunk; cellRevealed[id] chooses whether the cells step along x
     * or along y.
     */
    private static void placeShip(int id) {
        int x = xPositions[id];
        int y = yPositions[id];

        for (int i = 0; i < shipLengths[id]; i++) {
            markSunk(x, y);
            if (cellRevealed[id]) {
                x++;
            } else {
                y++;
            }
        }

        firstRun = true;
    }

    private static void updateHeatmap() {
        computeMaxCell(enemyFog);
        if (maxValue > 0) {
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 10; j++) {
                    // The counts are scaled to 0..6. For example, with maxValue 4, a count of 2
                    // gives 6*2/4 = 3, using integer division.
                    board2[i][j] = (short)(6 * enemyFog[i][j] / maxValue);
                }
            }
        }

    }

    private static boolean containsCell(int val) {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (board2[i][j] == val) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Special attacks are only considered in single player, while there is no unresolved hit on
     * board2 and bestLevel is 0, and then only with a chance of difficultyThresholds[levelIndex]
     * percent.
     */
    private static void chooseSpecialAttack() {
        int r = 0;
        Random random = new Random(System.currentTimeMillis());
        if (!singlePlayer) {
            r = 0;
        } else if (containsCell(-101)) {
            r = 0;
        } else if (bestLevel > 0) {
            r = 0;
        } else if (Math.abs(random.nextInt() % 100) < difficultyThresholds[levelIndex]) {
            // When the player last used ability 4 and ability 5 is still in stock, ability 5 is
            // chosen directly.
            if (playerLastAbility == 4 && computerAbilityCounts[5] > 0) {
                r = 5;
            } else {
                int count = 0;
                int[] abilities = new int[6];
                int[] weights = new int[6];

                for (int ability = 1; ability <= 4; ability++) {
                    if (computerAbilityCounts[ability] > 0) {
                        abilities[count] = ability;
                        weights[count] = cannonRange[ability - 1];
                        count++;
                    }
                }

                if (count > 0) {
                    int total = 0;
                    int shipIndex = 0;
                    int score = 0;
                    int[] rows = new int[6];
                    int[] cols = new int[6];

                    for (int k = 0; k < count; k++) {
                        switch (abilities[k]) {
                            case 1:
                                score = findBestArea(3, 3);
                                shipIndex = 4;
                                break;
                            case 2:
                                score = findBestLine(2);
                                shipIndex = 1;
                                break;
                            case 3:
                                score = findBestLine(3);
                                shipIndex = 2;
                                break;
                            case 4:
                                score = findBestArea(5, 5);
                                shipIndex = 3;
                                break;
                        }

                        // An ability whose best target scores 0 is dropped, and k is decremented
                        // so the next ability, shifted into slot k, is still checked.
                        if (score == 0) {
                            for (int m = k + 1; m < count; m++) {
                                abilities[m - 1] = abilities[m];
                                weights[m - 1] = weights[m];
                            }

                            count--;
                            k--;
                        } else {
                            // Abilities of less damaged ships get a higher weight.
                            weights[k] += score + (shipLengths[shipIndex] - altState[shipIndex]) * 150;
                            rows[k] = rotateRow;
                            cols[k] = rotateCol;
                            total += weights[k];
                        }
                    }

                    // total is positive here because every ability that is kept has a nonzero
                    // score added to its weight.
                    int pick = Math.abs(new Random(System.currentTimeMillis()).nextInt() % total);
                    int sum = 0;

                    // This is a weighted pick: the first ability whose running sum reaches pick
                    // wins. A pick of 0 skips the loop and keeps the previous
                    // computerAbilityIndex.
                    for (int k = 0; k < count && pick > sum; k++) {
                        sum += weights[k];
                        if (pick <= sum) {
                            computerAbilityIndex = abilities[k];
                            rotateRow = rows[k];
                            rotateCol = cols[k];
                        }
                    }
                }

                if (count <= 0) {
                    computerAbilityIndex = 0;
                }

                return;
            }
        } else {
            r = 0;
        }

        computerAbilityIndex = r;
    }

    private static int cellScore(int row, int col) {
        int score = 0;
        short cell = board2[row][col];
        // Scores are shifted so that -9 maps to 0; marked cells (-100 and below) score 0.
        if (cell >= -9) {
            score = cell + 9;
        }

        return score;
    }

    // Finds the width x height area with the highest total score and stores its centre.
    private static int findBestArea(int width, int height) {
        int bestScore_2 = -100;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        // The centres run from half to 9 - half, so the whole area stays on the board. For
        // example, a 5x5 area gives centres 2..7.
        int limitX = 10 - halfWidth;
        int limitY = 10 - halfHeight;
        int[] bestXs = new int[limitX * limitY];
        int[] bestYs = new int[limitX * limitY];
        int bestCount = 0;
        Random rand = new Random(System.currentTimeMillis());

        for (int cx = halfWidth; cx < limitX; ++cx) {
            for (int cy = halfHeight; cy < limitY; ++cy) {
                int sum = 0;

                for (int y = cy - halfHeight; y <= cy + halfHeight; ++y) {
                    for (int x = cx - halfWidth; x <= cx + halfWidth; ++x) {
                        sum += cellScore(x, y);
                    }
                }

                if (sum > bestScore_2) {
                    bestXs[0] = cx;
                    bestYs[0] = cy;
                    bestCount = 1;
                    bestScore_2 = sum;
                } else if (sum == bestScore_2) {
                    bestXs[bestCount] = cx;
                    bestYs[bestCount] = cy;
                    ++bestCount;
                }
            }
        }

        // Ties are broken at random; bestCount is at least 1 because every sum is at least 0,
        // above the start value of -100.
        int pick = Math.abs(rand.nextInt()) % bestCount;
        rotateRow = bestXs[pick];
        rotateCol = bestYs[pick];
        return bestScore_2;
    }
}
