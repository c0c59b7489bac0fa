import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class BattleshipCanvas extends Canvas implements Runnable, PlayerListener {

	public static int alphaLevel = 128;
	public static int selectedIndex = -1;
    public static int phase = 0;

	
	public static final int[] rowWidths = new int[]{7, 6, 8, 6, 5};
    public static final int[] rowOffsetsX = {-6, -7, -9, -10, -9};
    public static final int[] pieceSpeeds = {8, 8, 7, 7, 10};
    public static final int[] rowOffsets = {-5, -3, -2, -4, -4};
    public static final int[] jumpHeights = {12, 10, 8, 6, 4};
    public static final int[] delays = {150, 100, 75, 50, 25};
    
    public static int screenState;
    public static int frameCount = 0;
    public static boolean deviceFailed = false;
    public static long blinkTimer = 0L;
    public static long currentTime = 0L;

    public static int frameDelay = 70;
    
    public static int subState;
    public static int phase2;
    public static int errorCode;
    public static int cursorIndex;
    public static final int[] shipLengths = new int[] { 2, 3, 3, 4, 5 };

    public static int bestScore = 0;
    public static int hitsScored = 0;
    public static int coins2 = 0;
    public static int bonus = 0;
    public static int budget = 0;
    public static int keysReleased = 0;
    public static int aiScore = 0;
    public static int comboMultiplier = 1;
    public static int bonusCount = 0;
    public static int computerSunkCount = 0;
    public static int animStep = 0;
    public static int ammoCount2 = 0;
    public static int flashCounter = 0;
    public static int explosionFrame = 0;
    public static int bonus2 = 0;
    public static int computerSunkTotal = 0;
    public static int computerHitStreak = 0;
    public static int mode = 1;
    public static int combo = 0;
    public static short coins = 0;
    public static short bestCoins = 0;
    public static Image backBuffer = null;
    public static Graphics screenGraphics = null;
    public static int targetRow2 = 0;
    public static int targetCol2 = 0;
    public static int[] xPositions = null;
    public static int[] yPositions = null;
    public static int[] pieceStates = null;
    public static boolean[] cellRevealed = null;
    public static boolean gameOver = false;
    public static boolean enemyReady = false;
    public static short aiState = 0;
    public static int[] altX = null;
    public static int[] altY = null;
    public static int[] altState = null;
    public static boolean[] shipSunk = null;
    public static boolean computerShipSunk = false;
    public static boolean computerHitFlag = false;
    public static boolean fromMenu;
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
    public static long idleTicks = 0L;
    public static String[] messages = new String[5];
    public static int messageIndex = 0;
    public static int inputFlags = 0;
    public static int energy = 0;
    public static int baseY = 0;
    public static boolean gamePaused = false;
    public static String playerName = "";
    public static String bottomText = "";
    public static final String[] admiralNames = new String[]{
        "C. Nimitz", "I. Yamamoto", "K. Dönitz", "B. Ramsay", 
        "E. King", "F. Darlan", "W. Leahy", "C. Lockwood", 
        "L.Mountbatten", "K.Puttkammer"
    };
    public static boolean lastChoice = false;
    public static final String[] musicFiles = new String[]{
        "/shot.mid", "/flyingplane.mid", "/torpedo.mid", "/missile.mid", 
        "/radar.mid", "/splash.mid", "/hit.mid", "/missed.mid", 
        "/messagebox.mid", "/ingamemenu.mid", "/menorcut.mid", 
        "/mxpearlharborcut.mid"
    };
    public static Player[] players = new Player[2];
    public static int currentPlayerIdx = 0;
    public static int lastTrack = 0;
    public static boolean menuShown = false;
    public static Display display;
    public static int currentTextId = 0;
    public static int menuChoice = 0;
    public static int menuCursor = 0;
    public static int difficultyLevel = 0;
    public static int bestRound = 0;
    public static boolean canContinue = false;
    public static int[] bonusUnits = new int[6];
    public static int lastHitResult = 0;
    public static int playerLastAbility;
    public static int[] computerAbilityCounts = new int[6];
    public static int pauseTimer = 0;
    public static int posX = 0;
    public static int posY = 0;
    public static boolean singlePlayer = true;
    public static final char[][] keypadChars = new char[][]{
    	 {'0'},
         {'1'},
        {'A', 'B', 'C', '2'},
        {'D', 'E', 'F', '3'},
        {'G', 'H', 'I', '4'},
        {'J', 'K', 'L', '5'},
        {'M', 'N', 'O', '6'},
        {'P', 'Q', 'R', 'S', '7'},
        {'T', 'U', 'V', '8'},
        {'W', 'X', 'Y', 'Z', '9'},
        {' '}
    };
    
    public static String playerName2;
    public static String opponentName;
    public static StringBuffer nameBuffer = new StringBuffer(8);
    public static int nameCursor = 0;
    public static boolean cursorVisible = false;
    public static int charIndex = 0;
    public static int keyIndex;
    public static int lastKeyIndex = -1;
    public static long keyTime;
    public static String[] highScoreNames = new String[5];
	public static String[] menuItems[] = new String[][]{
		new String[7],
        new String[1],
        new String[4],
        new String[3],
        new String[2],
        new String[5]
    };
	public static String[] labels = new String[4];
	public static String[] captions = new String[6];
	public static String[] hintTexts = new String[8];
	public static String[] errors = new String[1];
	public static String[] textTable = new String[54];
	public static boolean menuShown2 = false;
	public static java.lang.Object lock = new java.lang.Object();
	public static boolean isMenuActive = true;
	public static boolean gameEnded  = false;
	public static boolean canContinue2 = true;
	public static boolean isNight = false;
	public static boolean blinkEnabled = false;
	public static long startTime;
	public static Image titleImage;
	public static Image logoImage;
	public static long elapsedTime;
	public static String[][] scoreNames = new String[2][10];
	public static int[][] scoreValues = new int[2][10];
	public static int helpPage = 0;
	public static boolean isGameOver = false;
	public static short shipTypeId = 1;
	public static Image backgroundImage = null;
	public static Graphics bufferGraphics = null;
	public static boolean isFirstRun = true;
	public static int animCounter = 0;
	public static int[][] cellMetrics;
	static {
		cellMetrics = new int[][]{
			{4, 11, 15, 4}, 
			{4, 16, 19, 7}, 
			{4, 16, 16, 7}, 
			{6, 15, 19, 6}, 
			{8, 14, 19, 7}
		};
	}
	
	public static int menuScroll = 0x14000;
	public static String[] activeMenuItems;
	public static boolean isDialogOpen = false;
	public static boolean exitRequested = false;
	public static int itemIndex = 0;
	public static boolean confirming = false;
	public static String slot1Label;
	public static String slot2Label;
	static {
		slot1Label = textTable[29] + " 1";
		slot2Label = textTable[29] + " 2";
	}
	public static boolean autoPlay = false;
	public static int activeBoardIndex = 0;
	public static boolean awaitingShot = false;
	public static boolean isFinished = false;
	public static final int[] aiThresholdsA = new int[]{60, 50, 40, 20, 10, 5, 0, 0, 0, 0};
	public static final int[] aiThresholdsB = new int[]{15, 15, 10, 10, 5, 5, 0, 0, 0, 0};
	public static final boolean[] unlockedFlags = new boolean[]{false, false, false, false, true, true, true, true, true, true};
	public static int[][] stageSettings = new int[][]{
		{0, 0, 0, 0, 1, 1, 1, 1, 2, 2}, 
		{1, 1, 1, 1, 1, 1, 2, 2, 2, 2}, 
		{1, 1, 1, 1, 1, 1, 2, 2, 2, 2}, 
		{0, 0, 1, 1, 1, 1, 1, 1, 1, 1}, 
		{0, 0, 1, 1, 1, 1, 2, 2, 2, 2}
	};
	public static final int[] difficultyThresholds = new int[]{10, 15, 20, 25, 35, 50, 60, 70, 80, 100};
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
	public static boolean exitedToMenu = false;
	public static boolean gameFinished = false;
	public static RecordStore recordStore = null;
	public static boolean isSaveOpen = false;
	public static int saveSlot = 0;
	public static int masterVolume = 100;
	public static int menuMode = 0;
	public static int cameraZoom = 1;
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int globalCountS = 0;
	public static int gcBest = 0;
    public static final int[] cannonRange = new int[]{30, 20, 20, 30};
    public static short[][] board2 = new short[10][10];
    public static short[][] enemyFog = new short[10][10];
    public static int maxValue = 0;
	public static int maxCount = 0;
	public static boolean firstRun = true;
	public static int computerAbilityIndex;
	public static int phaseTimer = 0;
	public static int[] selectedUnits = new int[5];
	public static boolean[] abilityWasActive = new boolean[6];
	public static int introTimer = 0;
	public static int barWidth = 0x23;
	public static boolean hasTopText = false;
	public static boolean hasBottomText = false;
	public static int offsetX = 0;
	public static int bestStreak = 0;
	public static int offsetY = 0;
	public static int cameraYRaw = 0;
	public static boolean isRadarOn = false;
	public static boolean isSonarOn = false;
	public static boolean isSmokeOn = false;
	public static boolean isFlareOn = false;
	public static boolean isAirOn = false;
	public static int ammoCount = 0;
	public static boolean endFlagA = false;
	public static boolean[] revealedCells;
	public static boolean animActive = false;
	public static int animFrame = 0;
	public static boolean drawInitialized = false;
	public static final int[] spinnerXOffsets = new int[]{6, 11, 17, 22, 27};
	public static final int[] spinnerYOffsets = new int[]{-16, -12, -8, -5, -2};
	public static final int[] spinnerXEnds = new int[]{58, 52, 47, 41, 36};
	public static final int[] spinnerYEnds = new int[]{16, 12, 8, 5, 2};
	public static int spinnerIndex = 0;
	public static final int[] circleX = new int[]{-26, -14, 0, 14, 26, 33, 37, 33, 26, 14, 0, -14, -26, -33, -37, -33};
	public static final int[] circleY = new int[]{-16, -20, -22, -20, -16, -9, 0, 9, 16, 20, 22, 20, 16, 9, 0, -9};
	public static int circleIndex = 1;
	public static int hintX = 0;
	public static int hintIndexA = 2;
	public static int hintIndexB = 1;
	public static int hintY = 0;
	public static boolean isHelpOn = false;
	public static boolean isPromptOpen = false;
	private static boolean initDone = false;
	public static int lineStart = 0;
	public static boolean isSaved = false;
	public static int listLength = 0;
	public static String lastMessage = "";
	public static int layoutBase;
	public static boolean isRecordLoaded = false;
	private static String resourcePrefix;
	private static String[] imageNames;
	private static Image[] images;
	private static int[][][] frames;
	private static int[] animIds;
	private static int[] frameIndex;
	private static int[] loopCounts;
	private static boolean isDirty;
	private static int bitmapWidth;
	private static int baseline;
	private static int bitmapX;
	private static int bitmapY;
	private static int bitmapMode;
    private static Image[] fontImages = null;
	private static short[] glyphOffsets;
	private static short[] glyphWidths;
	
	private static short[] altWidths;
	private static short[] altOffsets;
	private static short[] altCodes;
	
	public static int cellWidth = 0;
	public static int cellHeight = 0;
	public static int gridRows = 0;
	public static int gridCols = 0;
	public static int currentChar;
	public static int textLength = 0;
	public static int nextSpace = 0;
	public static int nextBackslash = 0;
	public static int breakPos = 0;
	public static String lastErrorText = "";
	public static boolean isAutoSave = true;
	public static int menuItemCount = 0;
	public static int menuWidth = 0;
	public static int menuHeight = 0;
	public static int menuPadding = 0;
	public static int charCode;
	public static int drawX = 0;
	public static int hoverMenu = 0;
	public static int activeMenu = 0;
    
    
    private static void computeSlide(int slideOffset) {
		// Fixed-point curve: at slideOffset 70 (the vertex of the x term) posX is 0 and posY is
		// (24500 - 24450) / 100 = 0 outside subState 3; at slideOffset 0 posX is -210 and posY is
		// -244. Subtract before dividing, since integer division truncates toward zero.
		posY = (5 * slideOffset * slideOffset) - 24450;
		// subState 3 mirrors the slide horizontally and flattens the vertical arc by dividing by
		// 450 instead of 100.
		if (subState == 3) {
			posX = (-6 * slideOffset) + 420;
			posY /= 450;
		} else {
			posX = (6 * slideOffset) - 420;
			posY /= 100;
		}
		// The halving comes last so the sign set by the branch carries through.
		posX /= 2;
	}
	
	private static void drawNameEntry(Graphics g) {
		drawPanel(g, 24, 104, 80, 17, true, true);
		drawTextLine(g, 0, nameBuffer.toString().toUpperCase(), 66, 110, 17);
		// The cursor shows on even blink ticks, or always while a multi-tap letter is still
		// pending.
		if (blinkTimer % 2L == 0L || cursorVisible) {
			// The cursor x is the text centre (66) minus half the full width plus the width of the
			// text before the cursor, matching the centred name drawn above.
			int cx = 66 + measureText(nameBuffer.toString().substring(0, nameCursor).toUpperCase())
					- measureText(nameBuffer.toString().toUpperCase()) / 2;
			g.setColor(16777215);
			g.drawLine(cx, 108, cx, 119);
		}
		// After 2 seconds without a keypad press the pending letter is committed, so the next
		// press of the same key starts a new character instead of cycling.
		if (keyTime + 2000 < System.currentTimeMillis() && cursorVisible) {
			cursorVisible = false;
			lastKeyIndex = -1;
		}
		// Flag 16384 deletes the character before the cursor; on an empty position it leaves name
		// entry for screen state 2 instead.
		if ((inputFlags & 16384) != 0) {
			if (nameCursor > 0) {
				nameBuffer.deleteCharAt(nameCursor - 1);
				// Once the name is empty the message line changes so the soft key no longer offers
				// to confirm.
				if (nameBuffer.length() == 0) {
					setMessages(textTable[4], "");
				}
				cursorVisible = false;
				lastKeyIndex = -1;
				nameCursor--;
			} else {
				setScreenState(2);
				setMessages(textTable[4], textTable[3]);
				menuChoice = 2;
			}
			// Each handled key clears all input flags and returns, so only one action runs per
			// frame.
			inputFlags = 0;
			return;
		}
		if ((inputFlags & 4) != 0) {
			if (nameCursor > 0) {
				nameCursor--;
				cursorVisible = false;
				lastKeyIndex = -1;
			}
			inputFlags = 0;
			return;
		}
		if ((inputFlags & 8) != 0) {
			if (nameCursor < nameBuffer.length()) {
				nameCursor++;
				cursorVisible = false;
				lastKeyIndex = -1;
			}
			inputFlags = 0;
			return;
		}
		// Only the first set flag in this chain is used; flag 65536 maps to keypad row 0 and flags
		// 16 through 4096 map to rows 1 to 9.
		if ((inputFlags & 65536) != 0) {
			keyIndex = 0;
		} else if ((inputFlags & 16) != 0) {
			keyIndex = 1;
		} else if ((inputFlags & 32) != 0) {
			keyIndex = 2;
		} else if ((inputFlags & 64) != 0) {
			keyIndex = 3;
		} else if ((inputFlags & 128) != 0) {
			keyIndex = 4;
		} else if ((inputFlags & 256) != 0) {
			keyIndex = 5;
		} else if ((inputFlags & 512) != 0) {
			keyIndex = 6;
		} else if ((inputFlags & 1024) != 0) {
			keyIndex = 7;
		} else if ((inputFlags & 2048) != 0) {
			keyIndex = 8;
		} else if ((inputFlags & 4096) != 0) {
			keyIndex = 9;
		} else {
			return;
		}
		cursorVisible = true;
		keyTime = System.currentTimeMillis();
		// A different key starts a new character at the cursor; the name is capped at 8
		// characters, matching the buffer's initial capacity.
		if (lastKeyIndex != keyIndex) {
			lastKeyIndex = keyIndex;
			charIndex = 0;
			if (nameBuffer.length() < 8) {
				nameCursor++;
				nameBuffer.insert(nameCursor - 1, keypadChars[keyIndex][charIndex]);
				// The first character typed switches the messages so confirming becomes available.
				if (nameBuffer.length() == 1) {
					setMessages(textTable[2], textTable[3]);
				}
			}
		} else {
			// repeated press of the same key cycles through its letters
			charIndex = charIndex == keypadChars[keyIndex].length - 1 ? 0 : charIndex + 1;
			// Overwrites the character just left of the cursor, which is the one the previous
			// press of this key inserted.
			nameBuffer.setCharAt(nameCursor - 1, keypadChars[keyIndex][charIndex]);
		}
		inputFlags = 0;
	}
	
	private static void checkCell(int checkType, int row, int col) {
		// subState 2 checks the enemy board; otherwise the player's board is checked.
		short[][] grid = subState == 2 ? enemyBoard : board;
		boolean anyZero = true;
		boolean valid = true;
		switch (checkType) {
		case 0:
			// Type 0 counts a miss only when the target cell holds -1.
			if (grid[row][col] != -1) {
				anyZero = false;
			}
			break;
		case 1:
			// Type 1 scans the 3x3 neighbourhood, so row and col must be 1 to 8 to stay inside the
			// 10x10 grid; any cell valued 0 to 4 within it counts as a hit.
			for (int r = row - 1; r <= row + 1; r++) {
				for (int c = col - 1; c <= col + 1; c++) {
					if (grid[r][c] >= 0 && grid[r][c] <= 4) {
						anyZero = false;
					}
				}
			}
			break;
		case 2:
			anyZero = grid[countOpenRows(grid, col)][col] == -1;
			break;
		case 3:
			anyZero = grid[row][countOpenCells()] == -1;
			break;
		default:
			valid = false;
			break;
		}
		// Unknown check types play no sound; otherwise track 7 is loaded for a miss and track 6
		// for a hit.
		if (valid) {
			loadPlayerAsync(anyZero ? 7 : 6);
		}
	}
	
	/**
	 * Music starts only when lastChoice is set; the short wait on the lock spaces out successive
	 * player requests before handing work to a new thread.
	 */
	private static void startMusicThread(final int musicIndex) {
		final int index = musicIndex;
		if (lastChoice) {
			try {
				// Each async helper waits up to 70 ms on the shared lock before spawning its
				// thread, so the caller's thread is briefly held here.
				synchronized (lock) {
					lock.wait(70L);
				}
			} catch (InterruptedException e) {
			}
			Thread t = new Thread() {
				public final void run() {
					playMusic(index);
				}
			};
			t.start();
		}
	}
	
	private static void stopMusicAsync() {
		try {
			synchronized (lock) {
				lock.wait(70L);
			}
		} catch (InterruptedException e) {
		}
		Thread t = new Thread() {
			public final void run() {
				stopMusic();
			}
		};
		t.start();
	}
	
	private static void setLoopCountAsync(final int playerIndex) {
		final int index = playerIndex;
		// The loop count passed on equals the player index, so index 0 sets a loop count of 0 and
		// index 1 a count of 1.
		final int count = playerIndex;
		try {
			synchronized (lock) {
				lock.wait(70L);
			}
		} catch (InterruptedException e) {
		}
		Thread t = new Thread() {
			public final void run() {
				setLoopCount2(index, count);
			}
		};
		t.start();
	}
	
	private static void releasePlayerAsync(final int playerIndex) {
		final int index = playerIndex;
		try {
			synchronized (lock) {
				lock.wait(70L);
			}
		} catch (InterruptedException e) {
		}
		Thread t = new Thread() {
			public final void run() {
				releasePlayer(index);
			}
		};
		t.start();
	}
	
	private static void loadPlayerAsync(final int trackId) {
		final int index = trackId;
		try {
			synchronized (lock) {
				lock.wait(70L);
			}
		} catch (InterruptedException e) {
		}
		Thread t = new Thread() {
			public final void run() {
				loadPlayer(index);
			}
		};
		t.start();
	}
	
	public static void playMusic(int trackId) {
		if (lastChoice) {
			try {
				stopMusic();
				int playerIdx = 0;
				// Player slot rule, kept in step with setLoopCount2 and loadPlayer: with
				// menuShown2 set, track 9 uses slot 0 and track 8 slot 1; otherwise tracks 6 and 7
				// use slot 1 and every other track slot 0.
				if (menuShown2) {
					if (trackId == 9) {
						playerIdx = 0;
					} else if (trackId == 8) {
						playerIdx = 1;
					}
				} else if (trackId == 6 || trackId == 7) {
					playerIdx = 1;
				} else {
					// Outside menu mode, tracks that use slot 0 are loaded fresh each time because
					// stopMusic releases slot 0.
					loadPlayer(trackId);
				}
				lastTrack = trackId;
				currentPlayerIdx = playerIdx;
				// Any failure, including an empty slot, is swallowed, so a missing sound just
				// leaves the game silent.
				players[playerIdx].start();
			} catch (Exception e) {
			}
		}
	}
	
	public static void stopMusic() {
		try {
			if (players[currentPlayerIdx] != null) {
				players[currentPlayerIdx].stop();
				// Rewinding after stop lets a cached player restart from the beginning.
				players[currentPlayerIdx].setMediaTime(0L);
			}
			// Slot 1 keeps its player between shots outside menu mode; everything else is
			// released.
			if (menuShown2 || currentPlayerIdx != 1) {
				releasePlayer(currentPlayerIdx);
			}
		} catch (Exception e) {
		}
	}
	
	private static void silenceMusic() {
		stopMusicAsync();
	}
	
	private static void vibrate(int duration) {
		try {
			display.vibrate(duration);
		} catch (Exception e) {
		}
	}
	
	private static void restartMusic(boolean isRelease) {
		if (isRelease) {
			releasePlayerAsync(currentPlayerIdx);
		} else {
			loadPlayerAsync(lastTrack);
			if (subState == 6 || screenState == 2 || screenState == 6 || screenState == 5 
					|| screenState == 7 || screenState == 12 || screenState == 8 || subState == 0 || subState == 8) {
				startMusicThread(lastTrack);
			}
		}
	}
	
	public final void playerUpdate(Player player, java.lang.String event, Object data) {
		try {
			// The event strings are compared by reference against the PlayerListener constants,
			// which are the values the player passes in.
			if (event == "endOfMedia") {
				try {
					// Rewinding on end of media readies the player to be started again.
					player.setMediaTime(0L);
				} catch (Exception e) {
				}
				return;
			}
			if (event == "deviceUnavailable") {
				// Once the device has failed, releasePlayer no longer keeps menu players cached.
				deviceFailed = true;
				restartMusic(true);
			}
		} catch (Exception e) {
		}
	}
	
	public static void setLoopCount2(int trackId, int count) {
		try {
			int playerIdx = 0;
			if (menuShown2) {
				if (trackId == 9) {
					playerIdx = 0;
				} else if (trackId == 8) {
					playerIdx = 1;
				}
			} else if (trackId == 6 || trackId == 7) {
				playerIdx = 1;
			}
			players[playerIdx].setLoopCount(count);
		} catch (Exception e) {
		}
	}
	
	public static void releasePlayer(int trackId) {
		try {
			// In menu mode players stay cached unless the audio device has failed.
			if (menuShown2 && !deviceFailed) {
				return;
			}
			if (trackId == 1) {
				return;
			}
			if (players[0] != null) {
				players[0].close();
			}
		} catch (Exception e) {
		}
		// Slot 0 is cleared even if close threw, so the next load never reuses a broken player;
		// only slot 0 is ever released here.
		players[0] = null;
	}
	
	public static void loadPlayer(int trackId) {
		Player p;
		try {
			int playerIdx = 0;
			if (menuShown2) {
				if (trackId == 9) {
					playerIdx = 0;
				} else if (trackId == 8) {
					playerIdx = 1;
				}
				// In menu mode an already loaded slot is reused instead of being created again.
				if (players[playerIdx] != null) {
					return;
				}
			} else if (trackId == 6 || trackId == 7) {
				playerIdx = 1;
			}
			// The player is realized and prefetched before being stored, which keeps the later
			// start call quick.
			Player n = p = Manager.createPlayer(musicFiles.getClass().getResourceAsStream(musicFiles[trackId]), "audio/midi");
			n.realize();
			p.prefetch();
			p.addPlayerListener(cMIDlet.canvas);
			players[playerIdx] = p;
			// Tracks 5 and 9 loop forever (-1); all others play once.
			if (trackId == 5 || trackId == 9) {
				setLoopCount2(playerIdx, -1);
			} else {
				setLoopCount2(playerIdx, 1);
			}
		} catch (Exception e) {
		}
	}
	
	private static void loadSounds() {
		try {
			// Loads image set 1 and animations 60 to 69, then set 0 and animations 43 to 51. A
			// failure stops the remaining loads silently.
			loadAnimation(1, 1, 1);
			int i = 60;
			while (i <= 69) {
				loadAnimation(i, 1, 1);
				i++;
			}
			loadAnimation(0, 0, 1);
			int j = 43;
			while (j <= 51) {
				loadAnimation(j, 0, 1);
				j++;
			}
		} catch (Exception e) {
		}
	}
	
	private static void updateMenuState() {
		if (!autoPlay) {
			// Difficulty 0 or 1 picks opponent entry 3 for levels below 5 and 2 otherwise; higher
			// difficulties pick 1 or 0.
			if (difficultyLevel == 1 || difficultyLevel == 0) {
				bestRound = levelIndex < 5 ? 3 : 2;
			} else {
				bestRound = levelIndex < 5 ? 1 : 0;
			}
			opponentName = menuItems[2][bestRound];
		}
		if (!gameFinished) {
			// The heatmap is rebuilt only for levels flagged in unlockedFlags, which are levels 4
			// to 9.
			if (unlockedFlags[levelIndex]) {
				updateHeatmap();
			}
			int i = 1;
			while (i <= 5) {
				// Ability counts for both sides come from stageSettings row i-1 at this level.
				// levelIndex must stay within 0 to 9.
				BattleshipCanvas.bonusUnits[i] = BattleshipCanvas.computerAbilityCounts[i] = stageSettings[i - 1][levelIndex];
				++i;
			}
		} else {
			// A finished game skips the per-level reset once and clears the flag, so the counts
			// from the previous game carry over.
			gameFinished = false;
		}
		// Ability slot 0 is always reset to 9 for both sides, even when the per-level reset is
		// skipped.
		BattleshipCanvas.bonusUnits[0] = BattleshipCanvas.computerAbilityCounts[0] = 9;
	}

}
