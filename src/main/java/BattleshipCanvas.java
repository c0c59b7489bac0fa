/*
 * Runs a ship-battle game on a MIDP Canvas. run() repaints every frameDelay ms until screenState
 * becomes 4, paint() dispatches on screenState, and during play drawScreen() dispatches on
 * subState. Keys arrive as bits in inputFlags: keyPressed sets a bit, and each handler clears the
 * mask once it acts. State is static and shared, including two 10x10 boards where -1 is water,
 * 0..4 a ship type, -100 a miss and -101 a hit. Loading runs one stage per paint until progress
 * reaches 100, a background thread writes saves to record stores that are read back in the same
 * order, and music uses two Player slots.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class BattleshipCanvas extends Canvas implements Runnable, PlayerListener {

    /**
     * Side length of the square grids. board, enemyBoard, heatMap and hitHistory are all allocated
     * BOARD_SIZE x BOARD_SIZE, and cell coordinates run 0..9.
     */
    private static final int BOARD_SIZE = 10;
	/**
	 * Height in pixels of the back buffer created in runLoadStage. The constructor raises it to at
	 * least 160 and derives boardTop from it, and drawShotAnimation shifts the shot trail by
	 * (bufferHeight - 128) / 2.
	 */
	public static int bufferHeight = 128;
	/**
	 * Vertical pixel origin that cellPixelY adds to every cell. It is -1 until the constructor
	 * sets it, so no board can be placed correctly before construction.
	 */
	public static int boardTop = -1;
    /**
     * Top of the soft-key text row, which the constructor sets to 160 minus fontHeight.
     * drawMessages, drawStatusPanel and the scroll-list arrows all position themselves from it.
     */
    public static int softKeyY = 0;

	
	/**
	 * Pixel offsets from a cell's position to the first segment of an upright ship, indexed by
	 * ship type 0..4. drawShip switches to the horizontal pair below for ships lying along a row.
	 */
	public static final int[] verticalOffsetX = new int[]{7, 6, 8, 6, 5};
    public static final int[] verticalOffsetY = {-6, -7, -9, -10, -9};
    public static final int[] horizontalOffsetX = {8, 8, 7, 7, 10};
    public static final int[] horizontalOffsetY = {-5, -3, -2, -4, -4};
    /**
     * Points for each hit on a ship of the given type, multiplied by the current combo multiplier
     * in fireAtCell. sinkPoints adds a fixed bonus when the last cell goes, so the shortest ship
     * (type 0) pays the most on both counts.
     */
    public static final int[] hitPoints = {12, 10, 8, 6, 4};
    public static final int[] sinkPoints = {150, 100, 75, 50, 25};
    
    /**
     * Top-level screen that paint() dispatches on. It is set through setScreenState, which also
     * does the entry work for each value. Value 3 is a running game handled by drawScreen, and 4
     * makes run() leave its loop.
     */
    public static int screenState;
    /**
     * Frames elapsed in the area splash of drawMoveStep. Each tile of the 3x3 splash waits until
     * this passes its own delay.
     */
    public static int frameCount = 0;
    /**
     * Set by hideNotify or by a deviceUnavailable player event. While it is set, paint() draws
     * only the resume box; a key press clears it and restarts music.
     */
    public static boolean interrupted = false;
    /**
     * Frame counter advanced once per pass of run(). The code tests blinkTimer % 10 against 0..4
     * to show things on half of every ten frames, and % 2 to step animations every other frame.
     */
    public static long blinkTimer = 0L;
    /**
     * Time at which the current frame started, updated by run(). paint compares it with
     * logoStartTime to hold the black start screen for 3000 ms.
     */
    public static long currentTime = 0L;

    /**
     * Minimum milliseconds per frame in run(). advanceSlide drops it to 0 while a board slides, so
     * the slide runs at full speed, and restores 70 when the slide ends.
     */
    public static int frameDelay = 70;
    
    /**
     * In-game phase dispatched by drawScreen and changed through applySubState: 0 ship placement,
     * 1 round start, 2 the player's shot, 3 the opponent's shot, 4 a message, 5 round end, 6 pause
     * menu, 7 confirmation, 8 ship repositioning, 9 saving, 10 round results, 11 the prompt for
     * another duel round.
     */
    public static int subState;
    /**
     * How placement was entered: 1 for the normal placement phase, 3 after the player used ability
     * 5, and 2 after the opponent did. Once all five ships are placed again, 3 continues with the
     * opponent's turn and 2 with the player's, and the value goes back to 1.
     */
    public static int placementMode;
    /**
     * Where a message leads once it is confirmed. For sub state 4 it is the sub state applied
     * next; for screen 5 it is the screen state set next.
     */
    public static int returnState;
    /**
     * Sub state that the pause menu resumes. It is written into the full save and restored by
     * resetGame when a saved game is loaded.
     */
    public static int resumeSubState;
    /**
     * Lengths of ship types 0..4, 17 cells together, which is why each side's hit list below holds
     * 17 entries.
     */
    public static final int[] shipLengths = new int[] { 2, 3, 3, 4, 5 };

    /**
     * Score banked at the end of each round in sub state 10. playerRunningScore starts each round
     * from it and grows with every hit.
     */
    public static int playerScore = 0;
    public static int playerTurns = 0;
    public static int coins2 = 0;
    public static int playerRunningScore = 0;
    public static int roundPoints = 0;
    public static int enemyShipsSunk = 0;
    /**
     * Consecutive hits by the player. Any miss by either side resets it, and in Salvo a plain shot
     * that hits with a streak above 1 raises comboMultiplier, up to 5.
     */
    public static int playerHitStreak = 0;
    public static int comboMultiplier = 1;
    /**
     * Penalty against the player, raised by 5 for every hit the opponent lands on the player's
     * ships. At round end it is taken off the running score, and it is cleared when a new level
     * starts.
     */
    public static int playerDamage = 0;
    public static int roundsPlayed = 0;
    public static int enemyScore = 0;
    public static int playerHitPoints = 0;
    /**
     * The opponent's counterparts of the player fields above, updated by fireAtCell when the
     * opponent fires.
     */
    public static int enemyRunningScore = 0;
    public static int enemyRoundPoints = 0;
    public static int enemyHitPoints = 0;
    public static int playerShipsSunk = 0;
    public static int computerHitStreak = 0;
    public static int computerMultiplier = 1;
    public static int enemyDamage = 0;
    /**
     * Rounds won by each side, shown on the result screen and saved with a full game.
     */
    public static short playerWins = 0;
    public static short enemyWins = 0;
    /**
     * Off-screen image of the board that drawView blits at slideX plus the camera offset. The
     * board picture, ships and miss marks are drawn into it through screenGraphics rather than on
     * every frame.
     */
    public static Image backBuffer = null;
    public static Graphics screenGraphics = null;
    /**
     * Cell the opponent aims at. runComputerTurn and chooseSpecialAttack set it for the computer,
     * and in sub state 3 moveAim copies the cursor into it when a second player aims.
     */
    public static int enemyTargetRow = 0;
    public static int enemyTargetCol = 0;
    /**
     * Per ship type: the start row and column of the player's ship (-1 means not placed), the
     * cells still afloat, and whether the ship runs down the rows. resetGame allocates these
     * arrays and loadState replaces them.
     */
    public static int[] playerShipRows = null;
    public static int[] playerShipCols = null;
    public static int[] playerShipCellsLeft = null;
    public static boolean[] playerShipVertical = null;
    /**
     * Set when the player's shot sinks a ship and cleared after the result message is confirmed.
     * It also decides which side's label the game-over message box shows.
     */
    public static boolean playerSankShip = false;
    public static boolean playerHitShip = false;
    public static short currentShip = 0;
    /**
     * The same four arrays for the other fleet, placed by placeShips against the computer or by
     * the second player in a duel.
     */
    public static int[] enemyShipRows = null;
    public static int[] enemyShipCols = null;
    public static int[] enemyShipCellsLeft = null;
    public static boolean[] enemyShipVertical = null;
    public static boolean computerSankShip = false;
    public static boolean computerHitShip = false;
    public static boolean fromMenu;
    public static boolean allShipsSunk = false;
    /**
     * The player's own fleet, which the opponent fires at; enemyBoard is the grid the player fires
     * at. Both use -1 for water, 0..4 for the ship type, -100 for a miss and -101 for a hit.
     */
    public static short[][] board = new short[BOARD_SIZE][BOARD_SIZE];
    public static short[][] enemyBoard = new short[BOARD_SIZE][BOARD_SIZE];
    /**
     * Cells the player has hit, in hit order, with playerHitCount entries used. drawHitAnimations
     * plays a burning animation on each of them.
     */
    public static int[] playerHitRows = new int[17];
    public static int[] playerHitCols = new int[17];
    public static int playerHitCount = 0;
    public static int[] enemyHitRows = new int[17];
    public static int[] enemyHitCols = new int[17];
    public static int enemyHitCount = 0;
    /**
     * Every cell shot in the last turn of a two-player game. These cells are outlined in blinking
     * lines so the next player can see what happened.
     */
    public static int[] lastTurnShotRows = new int[27];
    public static int[] lastTurnShotCols = new int[27];
    public static int lastTurnShotCount = 0;
    /**
     * Top cell of the ship being placed. drawShipPlacement and moveCursor keep the whole ship
     * inside the board.
     */
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    public static boolean placeVertical = true;
    /**
     * Cursor of the shooter. It is reset to the centre (5, 5) whenever a turn starts without a
     * shot in flight.
     */
    public static int aimRow = 5;
    public static int aimCol = 5;
    /**
     * True from the moment a shot is chosen until its animation ends. fireWithPattern runs only
     * when it turns false again.
     */
    public static boolean shotInFlight = false;
    /**
     * Set by runComputerTurn after it picks a target. On the next frame sub state 3 clears it and
     * starts the shot, so choosing and launching happen on separate frames.
     */
    public static boolean computerAimed = false;
    /**
     * Frames since the aim last moved. moveAim resets it to 0, and the aim marker stays lit while
     * it is at most 30.
     */
    public static long idleTicks = 0L;
    /**
     * Texts for sub state 4, shown from messageIndex down to index 0.
     */
    public static String[] messages = new String[5];
    public static int messageIndex = 0;
    /**
     * Bit mask of held keys built from keyToFlag. keyPressed sets a bit and keyReleased clears it;
     * most handlers reset the whole mask to 0 once they act, so a held key fires only once.
     */
    public static int inputFlags = 0;
    /**
     * Horizontal pixel offset of the back buffer while a board slides in. applySubState sets it to
     * 212 or more, and advanceSlide lowers it by 20 per frame down to 0.
     */
    public static int slideX = 0;
    public static int baseY = 0;
    /**
     * True while a board slides in. Messages and the status panel are hidden and most input is
     * ignored until advanceSlide clears it.
     */
    public static boolean boardSliding = false;
    /**
     * Left and right soft-key labels, set through setMessages and drawn by drawMessages.
     */
    public static String topText = "";
    public static String bottomText = "";
    /**
     * Names used to fill the high-score tables that do not exist yet on first setup.
     */
    public static final String[] admiralNames = new String[]{
        "C. Nimitz", "I. Yamamoto", "K. Dönitz", "B. Ramsay", 
        "E. King", "F. Darlan", "W. Leahy", "C. Lockwood", 
        "L.Mountbatten", "K.Puttkammer"
    };
    /**
     * Whether music plays. startMusicThread and playMusic do nothing while it is false.
     */
    public static boolean soundEnabled = false;
    /**
     * MIDI resources indexed by track id. Callers pass the id to playMusic, loadPlayer and
     * startMusicThread, and drawShotAnimation uses the ability number as the track id.
     */
    public static final String[] musicFiles = new String[]{
        "/shot.mid", "/flyingplane.mid", "/torpedo.mid", "/missile.mid", 
        "/radar.mid", "/splash.mid", "/hit.mid", "/missed.mid", 
        "/messagebox.mid", "/ingamemenu.mid", "/menorcut.mid", 
        "/mxpearlharborcut.mid"
    };
    /**
     * Two player slots. Outside the menu, slot 1 holds tracks 6 and 7 and slot 0 everything else;
     * inside the menu, slot 0 holds track 9 and slot 1 holds track 8.
     */
    public static Player[] players = new Player[2];
    /**
     * Slot of the last track started; stopMusic stops this one.
     */
    public static int currentPlayerIdx = 0;
    /**
     * Last track started. restartMusic loads and restarts it after an interruption.
     */
    public static int lastTrack = 0;
    public static boolean vibrationEnabled = false;
    public static Display display;
    /**
     * Number of the /text resource in use. It is saved with the options and read back at start so
     * the same text file loads.
     */
    public static int currentTextId = 0;
    /**
     * Which item list drawMenu shows: an index into menuItems for 0..5, 6 for the level list, and
     * 8 for the state after the start prompt is confirmed.
     */
    public static int menuChoice = 0;
    public static int menuCursor = 0;
    /**
     * Index of the player's chosen name and portrait frame in animation 9; opponentNameIndex is
     * the same for the other side.
     */
    public static int playerNameIndex = 0;
    public static int opponentNameIndex = 0;
    public static boolean canContinue = false;
    /**
     * Uses left per ability for the player. Index 0 is the plain shot, set to 9 and shown as '@';
     * indices 1..5 are the special abilities, filled from stageSettings each round.
     */
    public static int[] playerAbilityCounts = new int[6];
    public static int playerAbilityIndex = 0;
    /**
     * Ability the player used last. chooseSpecialAttack answers ability 4 with ability 5 when it
     * can.
     */
    public static int playerLastAbility;
    public static int[] computerAbilityCounts = new int[6];
    /**
     * Frame counter of the plain-shot flight. A new shot sets it to 10, and case 0 of
     * drawShotAnimation runs the flight until it reaches 70.
     */
    public static int pauseTimer = 0;
    /**
     * Position of the projectile in the shot animation. A posX of 1000 marks a flight not yet
     * started, and cases 2 and 3 keep the position multiplied by 100.
     */
    public static int posX = 0;
    public static int posY = 0;
    /**
     * Salvo rules: special abilities, their cooldowns and combo multipliers apply only while this
     * is true.
     */
    public static boolean salvoMode = true;
    /**
     * Letters reached by pressing a digit key repeatedly in name entry, indexed by the key's
     * digit. For keys 0..9 the last entry of each row is the digit itself.
     */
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
    
    /**
     * Names shown for each side, set from name entry or read from a save.
     */
    public static String playerName;
    public static String opponentName;
    /**
     * Name being edited, at most 8 characters as drawNameEntry enforces.
     */
    public static StringBuffer nameBuffer = new StringBuffer(8);
    /**
     * Caret position in nameBuffer; the letter being cycled sits just before it.
     */
    public static int nameCursor = 0;
    /**
     * True while the last letter can still be changed by pressing the same key again. It lapses
     * 2000 ms after keyTime.
     */
    public static boolean letterPending = false;
    /**
     * Position within keypadChars[keyIndex] of the letter shown for the pending key.
     */
    public static int charIndex = 0;
    public static int keyIndex;
    /**
     * Key of the pending letter, or -1 when the next press must insert a new letter.
     */
    public static int lastKeyIndex = -1;
    public static long keyTime;
    /**
     * The lengths of these text arrays decide how many strings loadText reads for each section of
     * a text file, so these sizes must match the file layout.
     */
    public static String[] shipNames = new String[5];
	/**
	 * Six menu lists. loadText refills each one with as many strings as its current length, so
	 * these lengths also fix the file layout.
	 */
	public static String[] menuItems[] = new String[][]{
		new String[7],
        new String[1],
        new String[4],
        new String[3],
        new String[2],
        new String[5]
    };
	public static String[] gameMenuItems = new String[4];
	public static String[] weaponNames = new String[6];
	public static String[] hintTexts = new String[8];
	public static String[] helpTexts = new String[1];
	/**
	 * General strings addressed by index throughout the class, read as the last section of the
	 * text file.
	 */
	public static String[] textTable = new String[54];
	public static boolean inMenu = false;
	/**
	 * Used only as a monitor, to wait 70 ms before each music thread is spawned.
	 */
	public static Object lock = new Object();
	/**
	 * True until the first run of runSetupStage completes. Later runs skip reading the sprite data
	 * and building score tables, and free the game's memory instead.
	 */
	public static boolean firstSetup = true;
	public static boolean gameEnded  = false;
	/**
	 * True until the first loading pass ends. Until then, paint chooses the sound question or
	 * screen 13 instead of the main menu.
	 */
	public static boolean firstLoad = true;
	/**
	 * Set in the constructor when no options store exists and cleared after setup. While it is
	 * set, the progress screen hides its label.
	 */
	public static boolean firstStart = false;
	/**
	 * Set when the resource /z.bin cannot be read. While it is set, a game ends after 360000 ms,
	 * Salvo is refused, the pause-menu save is skipped, levels do not advance, and a marker text
	 * blinks on most screens.
	 */
	public static boolean blinkEnabled = false;
	/**
	 * Start time of the current game, set on screen 1 and checked against the 360000 ms limit when
	 * blinkEnabled is set.
	 */
	public static long startTime;
	public static Image titleImage;
	public static Image logoImage;
	public static long logoStartTime;
	/**
	 * High-score tables: 0 for Classic (store SC) and 1 for Salvo (store SS), each with ten
	 * entries in descending order.
	 */
	public static String[][] scoreNames = new String[2][10];
	public static int[][] scoreValues = new int[2][10];
	/**
	 * Which score table screen 12 shows. Select goes from table 0 to table 1 and then back to the
	 * menu.
	 */
	public static int scoreTablePage = 0;
	/**
	 * Set when a special shot sinks a ship, so the message box labels the shooter; cleared once
	 * the messages are confirmed.
	 */
	public static boolean isGameOver = false;
	/**
	 * Next ability (1..5) that announceNewWeapon checks for a change in uses since the previous
	 * level.
	 */
	public static short newWeaponIndex = 1;
	/**
	 * A 55 x 8 image caching the ability name drawn by drawSlot, redrawn only while redrawCaption
	 * is set.
	 */
	public static Image captionImage = null;
	public static Graphics captionGraphics = null;
	public static boolean redrawCaption = true;
	/**
	 * Vertical offset of the ability strip in 10-bit fixed point, eased by snapValue.
	 */
	public static int slotStripY = 0;
	/**
	 * Per ship type: [0] is the segment count of both orientations together, [1] the horizontal
	 * pixel step between segments, and [3] the vertical step. drawShip reads these values.
	 */
	public static int[][] shipSegmentMetrics;
	static {
		shipSegmentMetrics = new int[][]{
			{4, 11, 15, 4}, 
			{4, 16, 19, 7}, 
			{4, 16, 16, 7}, 
			{6, 15, 19, 6}, 
			{8, 14, 19, 7}
		};
	}
	
	/**
	 * Menu highlight position in 10-bit fixed point; 0x14000 is 80 pixels. drawMenu eases it
	 * toward the selected row.
	 */
	public static int menuScroll = 0x14000;
	/**
	 * List shown by the current menu, rebuilt by drawMenu on each frame from menuChoice.
	 */
	public static String[] activeMenuItems;
	/**
	 * Set while the second duel player chooses a name, so the first player's choice is blocked.
	 */
	public static boolean namingSecondPlayer = false;
	/**
	 * Set when the second player picks the first player's name. Screen 5 then returns to the name
	 * list.
	 */
	public static boolean nameTaken = false;
	/**
	 * Entry of the level list. -1 is a new game, 0..9 a level reached before, and the highest
	 * reached level plus 1 the saved game. In two-player mode, 9 is a new duel and 10 a saved
	 * duel.
	 */
	public static int levelChoice = 0;
	/**
	 * True when the options or sound lists were opened from the pause menu, so back and the sound
	 * toggle act for play instead of the title menu.
	 */
	public static boolean openedFromGame = false;
	/**
	 * Labels for the two duel players, built from textTable[29]. loadText rebuilds them after
	 * every text file it reads.
	 */
	public static String slot1Label;
	public static String slot2Label;
	static {
		slot1Label = textTable[29] + " 1";
		slot2Label = textTable[29] + " 2";
	}
	public static boolean twoPlayers = false;
	/**
	 * Which fleet is current: 0 for the player's, 1 for the other side's. Placement, hit markers
	 * and labels all switch on it.
	 */
	public static int activeBoardIndex = 0;
	/**
	 * Two-player hand-over flag. After a turn, the next shooter sees the previous shots outlined
	 * and confirms before playing. While it is set, moveAim walks the cursor diagonally and clamps
	 * it to 2..8.
	 */
	public static boolean awaitingShot = false;
	/**
	 * In two-player mode, true when the next turn must first show whose turn it is through
	 * showNameMessage. resetGame also sets it for every new duel.
	 */
	public static boolean isFinished = false;
	/**
	 * Per-level percentage: a plain computer shot is random when a roll of 0..99 is at or below
	 * the entry. Table A applies while searching, table B once a hit is being followed.
	 */
	public static final int[] aiThresholdsA = new int[]{60, 50, 40, 20, 10, 5, 0, 0, 0, 0};
	public static final int[] aiThresholdsB = new int[]{15, 15, 10, 10, 5, 5, 0, 0, 0, 0};
	/**
	 * Levels whose heat map is seeded from hitHistory at the start of a round.
	 */
	public static final boolean[] heatmapLevels = new boolean[]{false, false, false, false, true, true, true, true, true, true};
	/**
	 * Uses of abilities 1..5 (rows) granted at each level 0..9 (columns). prepareRound copies them
	 * into both sides' counts.
	 */
	public static int[][] stageSettings = new int[][]{
		{0, 0, 0, 0, 1, 1, 1, 1, 2, 2}, 
		{1, 1, 1, 1, 1, 1, 2, 2, 2, 2}, 
		{1, 1, 1, 1, 1, 1, 2, 2, 2, 2}, 
		{0, 0, 1, 1, 1, 1, 1, 1, 1, 1}, 
		{0, 0, 1, 1, 1, 1, 2, 2, 2, 2}
	};
	/**
	 * Per-level percentage chance that chooseSpecialAttack considers a special ability at all.
	 */
	public static final int[] difficultyThresholds = new int[]{10, 15, 20, 25, 35, 50, 60, 70, 80, 100};
	/**
	 * Turns before the next special ability can be used. Using one sets it to 2, and each plain
	 * shot that ends the turn lowers it by 1.
	 */
	public static int computerAbilityCooldown;
	public static int playerAbilityCooldown;
	/**
	 * Current level, 0..9; two-player games fix it at 9.
	 */
	public static int levelIndex = 0;
	/**
	 * Whether each record store exists. LS and LC hold the level checkpoint for Salvo and Classic,
	 * GS and GC a saved single-player game, GSM and GCM a saved duel, and Op the options.
	 */
	public static boolean hasLsStore = false;
	public static boolean hasLcStore = false;
	
	public static boolean hasGsStore = false;
	public static boolean hasGcStore = false;
	public static boolean hasGsmStore = false;
	public static boolean hasGcmStore = false;
	public static boolean hasOptions = false;
	/**
	 * Set when the level list starts from a stored slot. runLoadStage then reads a save instead of
	 * starting a new game.
	 */
	public static boolean loadRequested = false;
	/**
	 * Set after a full save is read, so resetGame and prepareRound keep the loaded state for one
	 * round start.
	 */
	public static boolean gameLoaded = false;
	/**
	 * The one store that the read and write helpers work on. Each caller opens it, reads or writes
	 * in order, and closes it.
	 */
	public static RecordStore recordStore = null;
	public static boolean isSaving = false;
	/**
	 * Records written so far. progress is 100 * saveStepsDone / saveStepsTotal, and the total is
	 * set per store kind before a full save.
	 */
	public static int saveStepsDone = 0;
	public static int saveStepsTotal = 100;
	/**
	 * Kind of save that startSaveThread writes: 0 for the level checkpoint and score table, 1 for
	 * a full game.
	 */
	public static int saveKind = 0;
	/**
	 * Record id taken by the next read helper. Ids start at 1, and game stores are read from 2
	 * because record 1 is the write-in-progress flag.
	 */
	public static int recordIndex = 1;
	/**
	 * Highest level reached in each mode, read from record 2 of LC and LS, or -1 when the store is
	 * missing. savedClassicLevel and savedSalvoLevel hold the level of the full saves.
	 */
	public static int maxClassicLevel = 0;
	public static int maxSalvoLevel = 0;
	public static int savedSalvoLevel = 0;
	public static int savedClassicLevel = 0;
    /**
     * Base weights of abilities 1..4 in chooseSpecialAttack.
     */
    public static final int[] abilityWeights = new int[]{30, 20, 20, 30};
    /**
     * The computer's picture of the player's board. Open cells hold a score raised near hits and
     * lowered near misses; -100 marks a miss, -101 a hit, -102 a sunk cell, and 100 a cell the
     * radar revealed.
     */
    public static short[][] heatMap = new short[BOARD_SIZE][BOARD_SIZE];
    /**
     * Hits per cell on the player's board, summed over single-player games since the last new
     * game. It is saved in the checkpoint and seeds heatMap on later levels.
     */
    public static short[][] hitHistory = new short[BOARD_SIZE][BOARD_SIZE];
    /**
     * Highest value and the number of cells holding it, found by computeMaxCell and read by
     * pickMaxCell.
     */
    public static int maxValue = 0;
	public static int maxCount = 0;
	/**
	 * True while the computer has no unfinished hit to follow. It selects aiThresholdsA over
	 * aiThresholdsB.
	 */
	public static boolean aiSearching = true;
	public static int computerAbilityIndex;
	/**
	 * Ships sunk by the current shot, one message each; a 3x3 shot can sink several at once.
	 */
	public static int sunkShipCount = 0;
	public static int[] sunkShips = new int[5];
	/**
	 * Per ability, whether the player still had uses of it when the computer sank the ship that
	 * grants it, so the message can name the lost weapon.
	 */
	public static boolean[] abilityWasActive = new boolean[6];
	/**
	 * Percent done, 0..100, of loading or saving. Both loaders return the next value, and 100 ends
	 * the stage.
	 */
	public static int progress = 0;
	/**
	 * Inner width of the progress bar in pixels, 35.
	 */
	public static int barWidth = 0x23;
	public static boolean hasTopText = false;
	public static boolean hasBottomText = false;
	/**
	 * Camera offset applied to the board in pixels, taken from cameraXRaw, which updateCamera
	 * eases in 10-bit fixed point. offsetY and cameraYRaw work the same way vertically.
	 */
	public static int offsetX = 0;
	public static int cameraXRaw = 0;
	public static int offsetY = 0;
	public static int cameraYRaw = 0;
	/**
	 * Tutorial flags, each keeping one hint box from showing twice.
	 */
	public static boolean moveHintShown = false;
	public static boolean secondMoveHintShown = false;
	public static boolean enemyFirstHintShown = false;
	public static boolean weaponHintShown = false;
	public static boolean secondWeaponHintShown = false;
	/**
	 * Next hint in hintTexts to show. Values 3 and 5 mark the end of the two placement hint
	 * groups.
	 */
	public static int hintIndex = 0;
	public static boolean placementMusicStarted = false;
	/**
	 * Which ship types the last radar scan found. radarScan fills it; the radar animation and the
	 * AI update read it.
	 */
	public static boolean[] radarShips;
	/**
	 * Whether the hit or miss sound for the current shot has already played.
	 */
	public static boolean shotSoundPlayed = false;
	/**
	 * Frame counter of the aim-marker and radar animations during a shot, reset when the shot
	 * ends.
	 */
	public static int animFrame = 0;
	/**
	 * Whether drawShotAnimation has done its one-time start for the current shot.
	 */
	public static boolean drawInitialized = false;
	/**
	 * Five frames of the spinner drawn by drawSpinner, given as start and end points around x +
	 * 32.
	 */
	public static final int[] spinnerXOffsets = new int[]{6, 11, 17, 22, 27};
	public static final int[] spinnerYOffsets = new int[]{-16, -12, -8, -5, -2};
	public static final int[] spinnerXEnds = new int[]{58, 52, 47, 41, 36};
	public static final int[] spinnerYEnds = new int[]{16, 12, 8, 5, 2};
	public static int spinnerIndex = 0;
	/**
	 * Sixteen points on an ellipse around the aim. drawRings sweeps lines from one point toward
	 * the point two steps on.
	 */
	public static final int[] circleX = new int[]{-26, -14, 0, 14, 26, 33, 37, 33, 26, 14, 0, -14, -26, -33, -37, -33};
	public static final int[] circleY = new int[]{-16, -20, -22, -20, -16, -9, 0, 9, 16, 20, 22, 20, 16, 9, 0, -9};
	public static int circleIndex = 1;
	/**
	 * Aim-marker pixel position in 10-bit fixed point. The markers of abilities 2 and 3 reuse
	 * markerX and markerY as a row or column index.
	 */
	public static int markerX = 0;
	/**
	 * Positions of the trailing arrows for abilities 2 and 3. They move one cell every other frame
	 * and wrap at 10.
	 */
	public static int arrowIndexA = 2;
	public static int arrowIndexB = 1;
	public static int markerY = 0;
	/**
	 * Whether the sound question on screen 11 has been answered.
	 */
	public static boolean soundAnswered = false;
	/**
	 * Set once the blinkEnabled prompt on screen 5 has appeared, so the next confirm moves on.
	 */
	public static boolean isPromptOpen = false;
	/**
	 * Whether menu music is running, so entering the menu again does not restart it.
	 */
	private static boolean menuMusicStarted = false;
	public static int lineStart = 0;
	/**
	 * Whether the current list page has been drawn. Only screens 7 and 8 set it, so other lists
	 * redraw on every paint.
	 */
	public static boolean listDrawn = false;
	public static int listLength = 0;
	public static String lastMessage = "";
	public static int scrollTop;
	public static boolean listPrepared = false;
	/**
	 * Sprite data read from /data.bin by loadSpriteData: the path prefix of the images and their
	 * file names. images holds each image once it is loaded.
	 */
	private static String resourcePrefix;
	private static String[] imageNames;
	private static Image[] images;
	/**
	 * Per animation, each frame as five values: image index, x and y of the frame inside the
	 * image, width, and height.
	 */
	private static int[][][] frames;
	/**
	 * Per animation slot (300 of them): the animation it plays, its current frame, and the loops
	 * left, where -1 means endless.
	 */
	private static int[] animIds;
	private static int[] frameIndex;
	private static int[] loopCounts;
	/**
	 * Font metrics from /font.bin: whether lower-case glyphs exist, glyph height, baseline, the
	 * accent lifts for lower- and upper-case letters, and line spacing.
	 */
	private static boolean hasLowerCase;
	private static int fontHeight;
	private static int baseline;
	private static int accentShiftLower;
	private static int accentShiftUpper;
	private static int lineHeight;
    private static Image[] fontImages = null;
	/**
	 * x of each glyph in the font strip and its width, indexed by character code minus 32.
	 */
	private static short[] glyphOffsets;
	private static short[] glyphWidths;
	
	/**
	 * Widths and strip offsets of extra glyphs, looked up by their character code in altCodes.
	 */
	private static short[] altWidths;
	private static short[] altOffsets;
	private static short[] altCodes;
	
	/**
	 * Scratch state of wrapText, held in fields across the steps of one call.
	 */
	public static int lineCount = 0;
	public static int lineBegin = 0;
	public static int lastSpace = 0;
	public static int lineWidth = 0;
	public static int currentChar;
	public static int textLength = 0;
	public static int nextSpace = 0;
	public static int nextBackslash = 0;
	public static int breakPos = 0;
	public static String lineText = "";
	public static boolean lineVisible = true;
	/**
	 * Clip saved by drawTextLine and restored after the glyphs are drawn.
	 */
	public static int savedClipX = 0;
	public static int savedClipY = 0;
	public static int savedClipWidth = 0;
	public static int savedClipHeight = 0;
	public static int charCode;
	public static int drawX = 0;
	public static int textWidth = 0;
	public static int glyphWidth = 0;
    
    
    /**
     * Gives the launch point of the plain shot as a parabola over slideOffset, the flight frame: x
     * moves linearly and y as its square, mirrored for sub state 3 with a flatter arc. For sub
     * state 3, frame 10 gives posX (-60 + 420) / 2 = 180 and posY (500 - 24450) / 450 = -53. Frame
     * 69 gives posX 3 and posY -1, so the shot ends almost at the cell position the caller adds.
     */
    private static void computeSlide(int slideOffset) {
		posY = (5 * slideOffset * slideOffset) - 24450;
		if (subState == 3) {
			posX = (-6 * slideOffset) + 420;
			posY /= 450;
		} else {
			posX = (6 * slideOffset) - 420;
			posY /= 100;
		}
		posX /= 2;
	}
	
	/**
	 * Name entry with multi-tap keys. It draws the centred name and a blinking caret, then handles
	 * at most one key action per frame. The back key deletes before the caret or, with an empty
	 * name, returns to the name list; bits 4 and 8 move the caret; digit keys insert a letter or
	 * cycle the pending one.
	 */
	private static void drawNameEntry(Graphics g) {
		drawPanel(g, 24, 104, 80, 17, true, true);
		drawTextLine(g, 0, nameBuffer.toString().toUpperCase(), 66, 110, 17);
		if (blinkTimer % 2L == 0L || letterPending) {
			// The caret x is the centre 66, minus half the name width, plus the width of the text
			// before the caret. For "AB" with 6-pixel letters and the caret at 1, that is 66 + 6 -
			// 6 = 66, between the two letters.
			int cx = 66 + measureText(nameBuffer.toString().substring(0, nameCursor).toUpperCase())
					- measureText(nameBuffer.toString().toUpperCase()) / 2;
			g.setColor(16777215);
			g.drawLine(cx, 108, cx, 119);
		}
		// After 2000 ms the pending letter is committed, so the same key then inserts a new letter
		// instead of cycling.
		if (keyTime + 2000 < System.currentTimeMillis() && letterPending) {
			letterPending = false;
			lastKeyIndex = -1;
		}
		if ((inputFlags & 16384) != 0) {
			if (nameCursor > 0) {
				nameBuffer.deleteCharAt(nameCursor - 1);
				// An emptied name hides the confirm label; the label returns with the first
				// letter.
				if (nameBuffer.length() == 0) {
					setMessages(textTable[4], "");
				}
				letterPending = false;
				lastKeyIndex = -1;
				nameCursor--;
			} else {
				setScreenState(2);
				setMessages(textTable[4], textTable[3]);
				menuChoice = 2;
			}
			inputFlags = 0;
			return;
		}
		if ((inputFlags & 4) != 0) {
			if (nameCursor > 0) {
				nameCursor--;
				letterPending = false;
				lastKeyIndex = -1;
			}
			inputFlags = 0;
			return;
		}
		if ((inputFlags & 8) != 0) {
			if (nameCursor < nameBuffer.length()) {
				nameCursor++;
				letterPending = false;
				lastKeyIndex = -1;
			}
			inputFlags = 0;
			return;
		}
		// Key bits from keyToFlag for digits 0..9 pick the keypadChars row. Any other key leaves
		// without touching inputFlags.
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
		letterPending = true;
		keyTime = System.currentTimeMillis();
		if (lastKeyIndex != keyIndex) {
			// A full name takes no new character, so a repeat of this key has none to cycle.
			lastKeyIndex = nameBuffer.length() < 8 ? keyIndex : -1;
			charIndex = 0;
			if (nameBuffer.length() < 8) {
				nameCursor++;
				// The caret advances first and the letter is inserted just before it, so the caret
				// stays right of the pending letter that later presses replace.
				nameBuffer.insert(nameCursor - 1, keypadChars[keyIndex][charIndex]);
				if (nameBuffer.length() == 1) {
					setMessages(textTable[2], textTable[3]);
				}
			}
		} else {
			// repeated press of the same key cycles through its letters
			charIndex = charIndex == keypadChars[keyIndex].length - 1 ? 0 : charIndex + 1;
			nameBuffer.setCharAt(nameCursor - 1, keypadChars[keyIndex][charIndex]);
		}
		inputFlags = 0;
	}
	
	/**
	 * Preloads the hit or miss sound before a shot animation by testing the cells the pattern
	 * would strike: the aimed cell, any ship in the 3x3 area, or the stopping cell of the column
	 * or row run. Other patterns load nothing. drawMoveStep plays the loaded track when the shot
	 * lands.
	 */
	private static void loadShotSound(int pattern, int row, int col) {
		// Sub state 2 is the player firing at enemyBoard; otherwise the opponent fires at the
		// player's board.
		short[][] grid = subState == 2 ? enemyBoard : board;
		boolean isMiss = true;
		boolean valid = true;
		switch (pattern) {
		case 0:
			if (grid[row][col] != -1) {
				isMiss = false;
			}
			break;
		case 1:
			for (int r = row - 1; r <= row + 1; r++) {
				for (int c = col - 1; c <= col + 1; c++) {
					if (grid[r][c] >= 0 && grid[r][c] <= 4) {
						isMiss = false;
					}
				}
			}
			break;
		case 2:
			isMiss = grid[countOpenRows(grid, col)][col] == -1;
			break;
		case 3:
			isMiss = grid[row][countOpenCells()] == -1;
			break;
		default:
			valid = false;
			break;
		}
		if (valid) {
			// Track 7 is the miss sound and track 6 the hit sound; outside the menu both go into
			// player slot 1.
			loadPlayerAsync(isMiss ? 7 : 6);
		}
	}
	
	/**
	 * Music starts only when soundEnabled is set; the short wait on the lock spaces out successive
	 * player requests before handing work to a new thread.
	 */
	private static void startMusicThread(final int musicIndex) {
		if (soundEnabled) {
			try {
				synchronized (lock) {
					lock.wait(70L);
				}
			} catch (InterruptedException e) {
			}
			// Playback runs on its own thread, so the paint that asked for it goes on without
			// waiting for the player to be created.
			Thread t = new Thread() {
				public final void run() {
					playMusic(musicIndex);
				}
			};
			t.start();
		}
	}
	
	/**
	 * Stops music on a new thread after the same 70 ms wait, whatever soundEnabled is, so a change
	 * of screen does not wait for the player to stop.
	 */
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
	
	/**
	 * Sets the loop count on a new thread. The one argument serves both as the track id that picks
	 * the slot and as the count.
	 */
	private static void setLoopCountAsync(final int playerIndex) {
		try {
			synchronized (lock) {
				lock.wait(70L);
			}
		} catch (InterruptedException e) {
		}
		Thread t = new Thread() {
			public final void run() {
				setLoopCount(playerIndex, playerIndex);
			}
		};
		t.start();
	}
	
	/**
	 * Releases a player on a new thread after the 70 ms wait.
	 */
	private static void releasePlayerAsync(final int playerIndex) {
		try {
			synchronized (lock) {
				lock.wait(70L);
			}
		} catch (InterruptedException e) {
		}
		Thread t = new Thread() {
			public final void run() {
				releasePlayer(playerIndex);
			}
		};
		t.start();
	}
	
	/**
	 * Loads and prefetches a track on a new thread so that a later start is quick. playMusic
	 * relies on such a preload for the menu tracks and the hit and miss tracks.
	 */
	private static void loadPlayerAsync(final int trackId) {
		try {
			synchronized (lock) {
				lock.wait(70L);
			}
		} catch (InterruptedException e) {
		}
		Thread t = new Thread() {
			public final void run() {
				loadPlayer(trackId);
			}
		};
		t.start();
	}
	
	/**
	 * Stops the current track and starts trackId. Only tracks played outside the menu other than 6
	 * and 7 are loaded here. Tracks 8 and 9 in the menu and 6 and 7 in play must already be in
	 * their slot from an earlier loadPlayer; otherwise the start fails inside the catch and
	 * nothing plays.
	 */
	public static void playMusic(int trackId) {
		if (soundEnabled) {
			try {
				stopMusic();
				int playerIdx = 0;
				// Player slot rule, kept in step with setLoopCount and loadPlayer: with
				// inMenu set, track 9 uses slot 0 and track 8 slot 1; otherwise tracks 6 and 7
				// use slot 1 and every other track slot 0.
				if (inMenu) {
					if (trackId == 9) {
						playerIdx = 0;
					} else if (trackId == 8) {
						playerIdx = 1;
					}
				} else if (trackId == 6 || trackId == 7) {
					playerIdx = 1;
				} else {
					loadPlayer(trackId);
				}
				// lastTrack and currentPlayerIdx record the start so that stopMusic and
				// restartMusic can act on it later.
				lastTrack = trackId;
				currentPlayerIdx = playerIdx;
				players[playerIdx].start();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Stops and rewinds the current slot, then releases it unless it is slot 1 outside the menu.
	 * That slot keeps the hit and miss sounds loaded between shots.
	 */
	public static void stopMusic() {
		try {
			if (players[currentPlayerIdx] != null) {
				players[currentPlayerIdx].stop();
				players[currentPlayerIdx].setMediaTime(0L);
			}
			if (inMenu || currentPlayerIdx != 1) {
				releasePlayer(currentPlayerIdx);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Stops music without waiting; used when play starts or resumes.
	 */
	private static void silenceMusic() {
		stopMusicAsync();
	}
	
	/**
	 * Vibrates for duration milliseconds through Display.vibrate; any exception is ignored.
	 */
	private static void vibrate(int duration) {
		try {
			display.vibrate(duration);
		} catch (Exception e) {
		}
	}
	
	/**
	 * With isRelease, the current player is freed, as when the canvas is hidden. Otherwise the
	 * last track is loaded again and restarted only in placement, repositioning, the pause menu,
	 * and screens 2, 5, 6, 7, 8 and 12.
	 */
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
	
	/**
	 * PlayerListener callback. At end of media the player is rewound so the next start plays from
	 * the beginning. When the device becomes unavailable, the canvas is marked interrupted and the
	 * player released; paint restarts music after the next key.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		try {
			if (event == "endOfMedia") {
				try {
					player.setMediaTime(0L);
				} catch (Exception e) {
				}
				return;
			}
			if (event == "deviceUnavailable") {
				interrupted = true;
				restartMusic(true);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Picks the slot with the same rule as playMusic and sets its loop count; in the MMAPI a count
	 * of -1 loops without end.
	 */
	public static void setLoopCount(int trackId, int count) {
		try {
			int playerIdx = 0;
			if (inMenu) {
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
	
	/**
	 * Closes and clears slot 0 unless the menu is showing without an interruption, or the argument
	 * is 1. The argument decides only whether anything happens, and players[0] is set to null even
	 * when close throws.
	 */
	public static void releasePlayer(int trackId) {
		try {
			if (inMenu && !interrupted) {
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
		players[0] = null;
	}
	
	/**
	 * Creates a MIDI player for trackId from the JAR, then realizes and prefetches it so a later
	 * start is fast. It registers the canvas for end-of-media and device events and puts the
	 * player into the slot playMusic uses for that track. In the menu an occupied slot is kept, so
	 * menu tracks load once; outside the menu the old player is replaced.
	 */
	public static void loadPlayer(int trackId) {
		Player p;
		try {
			int playerIdx = 0;
			if (inMenu) {
				if (trackId == 9) {
					playerIdx = 0;
				} else if (trackId == 8) {
					playerIdx = 1;
				}
				if (players[playerIdx] != null) {
					return;
				}
			} else if (trackId == 6 || trackId == 7) {
				playerIdx = 1;
			}
			Player n = p = Manager.createPlayer(musicFiles.getClass().getResourceAsStream(musicFiles[trackId]), "audio/midi");
			n.realize();
			p.prefetch();
			p.addPlayerListener(cMIDlet.canvas);
			// A player already in the slot is closed before the new one replaces it.
			if (players[playerIdx] != null) {
				players[playerIdx].close();
			}
			players[playerIdx] = p;
			// Tracks 5 and 9 loop without end; every other track plays once.
			if (trackId == 5 || trackId == 9) {
				setLoopCount(trackId, -1);
			} else {
				setLoopCount(trackId, 1);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Re-arms the one-shot animation slots used when a shot lands: slot 1 and slots 60..69 with
	 * animation 1, slot 0 and slots 43..51 with animation 0. Each gets a loop count of 1, so
	 * drawAnimationFrame returns false after one pass. drawShotAnimation calls this after every
	 * shot so the next shot plays them again.
	 */
	private static void loadSounds() {
		try {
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
	
	/**
	 * Sets the computer's name and both sides' ability counts for the coming round. The computer's
	 * name index depends on the player's own choice and the level: a player with index 0 or 1
	 * meets index 3 below level 5 and index 2 from level 5 on; any other player meets 1 and then
	 * 0.
	 */
	private static void prepareRound() {
		if (!twoPlayers) {
			if (playerNameIndex == 1 || playerNameIndex == 0) {
				opponentNameIndex = levelIndex < 5 ? 3 : 2;
			} else {
				opponentNameIndex = levelIndex < 5 ? 1 : 0;
			}
			opponentName = menuItems[2][opponentNameIndex];
		}
		if (!gameLoaded) {
			// The heatmap is rebuilt only for levels flagged in heatmapLevels, which are levels 4
			// to 9.
			if (heatmapLevels[levelIndex]) {
				updateHeatmap();
			}
			int i = 1;
			while (i <= 5) {
				playerAbilityCounts[i] = computerAbilityCounts[i] = stageSettings[i - 1][levelIndex];
				++i;
			}
		} else {
			// A loaded game skips the per-level reset once and clears the flag, so the counts
			// read from the save stay.
			gameLoaded = false;
		}
		// Index 0 is the plain shot. drawSlot shows 9 as '@', and handleKeyInput never lowers this
		// count, so plain shots are unlimited.
		playerAbilityCounts[0] = computerAbilityCounts[0] = 9;
	}


  /**
   * Prepares the boards for a round. A new round empties both grids and the heat map, resets the
   * fleets, counters and cooldowns, and starts the running scores from the banked scores; a loaded
   * game only reapplies the saved sub state. Both paths reset the cursor, aim and shot state. The
   * board picture is drawn into the back buffer first to wipe the previous round.
   */
  private static void resetGame()
  {
    drawImageFrame(screenGraphics, 14, 0, 0, 0);
    if (!gameLoaded)
    {
      secondMoveHintShown = (moveHintShown = false);
      applySubState(0);
      placementMode = 1;
      activeBoardIndex = 0;
      // All cells of both boards are set to -1 (empty); heatMap is cleared to 0.
      for (int i = 0; i < BOARD_SIZE; i++) {
        for (int j = 0; j < BOARD_SIZE; j++) {
          board[i][j] = -1;
          enemyBoard[i][j] = -1;
          heatMap[i][j] = 0;
        }
      }
      playerShipRows = new int[5];
      playerShipCols = new int[5];
      enemyShipRows = new int[5];
      enemyShipCols = new int[5];
      enemyShipCellsLeft = new int[5];
      playerShipCellsLeft = new int[5];
      playerShipVertical = new boolean[5];
      enemyShipVertical = new boolean[5];

      for (int i = 0; i <= 4; i++)
      {
        // Row and column -1 mark each ship as unplaced; every ship starts upright with all its
        // cells afloat.
        enemyShipCols[i] = (enemyShipRows[i] = playerShipCols[i] = playerShipRows[i] = -1);

        enemyShipCellsLeft[i] = (playerShipCellsLeft[i] = shipLengths[i]);
        enemyShipVertical[i] = true;
        playerShipVertical[i] = true;
      }
      currentShip = 0;
      aiSearching = true;

      computerAbilityCooldown = 0;
      playerAbilityCooldown = 0;
      playerHitCount = (enemyHitCount = 0);
      coins2 = (enemyHitPoints = 0);
      playerTurns = (playerHitPoints = 0);

      // Running scores restart from the banked totals, so sub state 10 can take this round's
      // points as the difference.
      playerRunningScore = playerScore;
      enemyRunningScore = enemyScore;
    }
    else
    {
      applySubState(resumeSubState);
    }
    // Extra equipment is cleared unless this is a two-player game and at least one side has wins.
    if ((!twoPlayers) || ((enemyWins == 0) && (playerWins == 0))) {
      hintIndex = 0;
      secondMoveHintShown = (moveHintShown = false);
    }
    aimRow = (aimCol = 5);
    enemyTargetRow = aimRow;
    enemyTargetCol = aimCol;
    placementMusicStarted = false;
    cursorCol = (cursorRow = 0);
    // posX 1000 tells drawShotAnimation that no projectile has started.
    posX = 1000;
    posY = 0;
    shotInFlight = (playerSankShip = false);
    redrawCaption = true;
    inputFlags = 0;
    lastTurnShotCount = 0;

    awaitingShot = false;
    // With two players, play starts straight away and the level is fixed at index 9.
    isFinished = twoPlayers;
    if (twoPlayers) {
      levelIndex = 9;
    }
    System.gc();
  }

  /**
   * Second loading stage, run after a game is chosen. It frees the title images, builds the back
   * buffer, loads the game sprites and sounds, and either reads a save or starts a new game.
   */
  private static int runLoadStage()
    throws Exception
  {
    slideX = 0;
    int result = 0;
    // Each call runs one loading step and returns the next progress value. The steps must run in
    // this order, and 100 marks the end of loading; values that match no case return 0.
    switch (progress)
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
      // The back buffer is 212 pixels wide, the width cellPixelX spreads the board over, and
      // bufferHeight pixels tall.
      backBuffer = Image.createImage(212, bufferHeight);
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
      // A chosen slot is loaded. The saved-game entry (highest level plus 1, or 10 in a duel)
      // reads the full save; a level entry reads only the checkpoint header and then starts that
      // level with damage and multipliers reset.
      if (loadRequested)
      {
        if (((salvoMode) && (levelChoice == maxSalvoLevel + 1)) || ((!salvoMode) && (levelChoice == maxClassicLevel + 1)) || ((twoPlayers) && (levelChoice == 10))) {
          System.gc();
          loadSlot(1);
          gameLoaded = true;
        } else {
          System.gc();
          loadSlot(0);

          levelIndex = levelChoice;
          playerDamage = enemyDamage = 0;
          comboMultiplier = 1;
          computerMultiplier = 1;
        }

        loadRequested = false;
      }
      else {
        // A new game empties both player slots and preloads tracks 9 and 8 with inMenu set. It
        // then clears the level, the hit history, the wins and all scores.
        players[0] = (players[1] = null);

        inMenu = true;
        loadPlayerAsync(9);
        loadPlayerAsync(8);

        levelIndex = 0;
        for (int i = 0; i < BOARD_SIZE; i++) {
          for (int j = 0; j < BOARD_SIZE; j++) {
            hitHistory[i][j] = 0;
          }
        }

        enemyWins = (playerWins = 0);
        enemyScore = (playerScore = (playerRunningScore = (enemyRunningScore = (playerDamage = (enemyDamage = 0)))));
        // A new game deletes only the save store belonging to the current mode: GS or GSM for
        // Salvo, GC or GCM otherwise.
        if (salvoMode) {
          if (twoPlayers) {
            if (recordStoreExists("GSM"))
              RecordStore.deleteRecordStore("GSM");
          }
          else if (recordStoreExists("GS")) {
            RecordStore.deleteRecordStore("GS");
            savedSalvoLevel = 0;
          }
        }
        else if (twoPlayers) {
          if (recordStoreExists("GCM"))
            RecordStore.deleteRecordStore("GCM");
        }
        else if (recordStoreExists("GC")) {
          RecordStore.deleteRecordStore("GC");
          savedClassicLevel = 0;
        }
      }

      result = 85;
      break;
    case 85:
      loadAnimation(7, 7, -1);
      loadAnimation(12, 12, 0);
      captionImage = Image.createImage(55, 8);
      captionGraphics = captionImage.getGraphics();
      loadAnimation(13, 13, 0);
      loadAnimation(15, 15, 0);
      loadSounds();

      result = 90;
      break;
    case 90:
      result = 95;
      break;
    case 95:
      // Slots 80..180 share animation 2 with endless loops. drawHitAnimations plays slot 80 + row
      // * 10 + col for each hit cell, so every cell has its own frame counter.
      for (int i = 80; i <= 180; i++) {
        loadAnimation(i, 2, -1);
      }
      if (backBuffer == null) {
        backBuffer = Image.createImage(212, bufferHeight);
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

  /**
   * First loading stage, run at start and after leaving a game. On first setup it reads the sprite
   * data and fills any missing score tables; on later runs it frees the game's images, buffers and
   * ship arrays and releases the players. Both paths then load the menu sprites, check which
   * stores exist, drop stores whose save never finished, and clear firstSetup and firstStart.
   */
  private static int runSetupStage()
    throws Exception
  {
    int result = 0;
    switch (progress)
    {
    case 0:
      result = 5;
      break;
    case 5:
      if (!firstSetup) {
        // Leaving a game frees the board image and the ship arrays; resetGame allocates new ones
        // for the next round.
        unloadImage(0);
        backBuffer = null;
        screenGraphics = null;
        playerShipRows = null;
        playerShipCols = null;
        enemyShipRows = null;
        enemyShipCols = null;
        enemyShipCellsLeft = null;
        playerShipCellsLeft = null;
        playerShipVertical = null;
        enemyShipVertical = null;
        System.gc();
      }

      result = 20;
      break;
    case 20:
      if (firstSetup) {
        String str = "/data.bin";
        loadSpriteData(str);
      }

      result = 40;
      break;
    case 40:
      if (!firstSetup) {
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
      if (firstSetup) {
        // create default high-score tables that are not stored yet
        String recordName = "SC";
        for (int i = 0; i <= 1; i++) {
          if (!recordStoreExists(recordName)) {
            for (int j = 0; j < 10; j++) {
              scoreNames[i][j] = admiralNames[j];
              // Defaults fall with rank: 30000 / (2j + 1) gives 30000, 10000, 6000 and so on, down
              // to 1578 for the tenth entry.
              scoreValues[i][j] = (30000 / (j * 2 + 1));
            }
            transferScores(i, true);
          }
          // The second pass checks store SS, which holds the Salvo table.
          recordName = "SS";
        }
      }

      result = 90;
      break;
    case 90:
      loadAnimation(8, 8, -1);
      loadAnimation(9, 9, 0);
      loadAnimation(16, 16, 0);
      // The store flags must be read before removeStaleStores, which tests only stores flagged as
      // present.
      loadSaveFlags();

      removeStaleStores();
      System.gc();

      result = 100;
      firstSetup = (firstStart = false);
      break;
    default:
      break;
    }

    return result;
  }

  /**
   * Reads length strings written with writeUTF, in order.
   */
  private static String[] readStringArray(DataInputStream dis, int length)
    throws IOException
  {
    String[] result = new String[length];
    for (int i = 0; i < length; i++) {
      result[i] = dis.readUTF();
    }
    return result;
  }

  /**
   * Replaces every text array with the strings of resource /textN. The current lengths are noted
   * first because the arrays are nulled to free memory before the read. The same counts are read
   * back in a fixed order: ship names, the six menu lists, the game menu, weapon names, hints,
   * help, and the general table.
   */
  private static void loadText(int textID)
  {
    String fileName = new StringBuffer().append("/text").append(textID).toString();
    currentTextId = textID;

    int shipNameCount = shipNames.length;
    int gameMenuItemCount = gameMenuItems.length;
    int weaponNameCount = weaponNames.length;
    int hintCount = hintTexts.length;
    int helpTextCount = helpTexts.length;
    int textCount = textTable.length;

    shipNames = null;
    gameMenuItems = null;
    weaponNames = null;
    hintTexts = null;
    helpTexts = null;
    textTable = null;

    System.gc();
    try
    {
      DataInputStream in = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
      shipNames = readStringArray(in, shipNameCount);
      for (int i = 0; i < menuItems.length; i++) {
        menuItems[i] = readStringArray(in, menuItems[i].length);
      }
      gameMenuItems = readStringArray(in, gameMenuItemCount);
      weaponNames = readStringArray(in, weaponNameCount);
      hintTexts = readStringArray(in, hintCount);
      helpTexts = readStringArray(in, helpTextCount);
      textTable = readStringArray(in, textCount);
      // The duel labels depend on textTable, so they are rebuilt for the new text.
      slot1Label = new StringBuffer().append(textTable[29]).append(" 1").toString();
      slot2Label = new StringBuffer().append(textTable[29]).append(" 2").toString();
      in.close();

      System.gc();
    } catch (IOException e) {
      // An IOException ends the load, and arrays not yet read stay null.
      return;
    }
  }

  /**
   * Sets up the canvas: full-screen mode, the saved options and the text file they name, screen 0
   * for loading, the title and logo images, and the font, whose height fixes the soft-key row.
   */
  public BattleshipCanvas()
  {
    setFullScreenMode(true);
    loadOptions();

    // No options store means the very first start; drawProgressScreen then hides its label.
    firstStart = !recordStoreExists("Op");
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
      logoStartTime = System.currentTimeMillis();
      logoImage = Image.createImage("/d.png");
    }
    catch (IOException e)
    {
    }
    loadFont();
    scrollTop = fontHeight;
    softKeyY = 160 - fontHeight;
    // The height of the back buffer and boardTop are both derived from bufferHeight, which is
    // raised to at least 160. For example, bufferHeight 160 gives boardTop 46 + 32 / 2 = 62.
    if (160 > bufferHeight) {
      bufferHeight = 160;
      boardTop = (46 + (bufferHeight - 128) / 2);
    }
    else {
      boardTop = 46;
    }
  }

  /**
   * Pixel x of a cell in the slanted board view. x grows with row plus column, spread over 212
   * pixels in twentieths. Cell (0, 0) gives 212 / 20 - 13 = -3, and cell (9, 9) gives 19 * 212 /
   * 20 - 13 = 188.
   */
  private static int cellPixelX(int r, int c) {
    return (r + c + 1) * 212 / 20 - 13;
  }

  /**
   * The vertical position grows with c - r and is shifted down by boardTop. For example, r =
   * 9 and c = 0 gives -7 * 128 / 20 + 62 = 18 when boardTop is 62.
   */
  private static int cellPixelY(int r, int c) {
    return (c - r + 2) * 128 / 20 + boardTop;
  }

  /**
   * Draws the placement preview of ship type pieceID at the cursor. It first pushes the cursor
   * back so the ship fits on the board, then marks every cell with frame 4 when the spot is valid
   * and frame 5 when it is not, and blinks the ship itself every ten frames.
   */
  private static void drawShipPlacement(Graphics g, int pieceID)
  {
    boolean valid = true;
    short[][] grid;
    int[] cellsLeft;
    if (activeBoardIndex == 0) {
      grid = board;
      cellsLeft = playerShipCellsLeft;
    }
    else
    {
      grid = enemyBoard;
      cellsLeft = enemyShipCellsLeft;
    }

    if ((placeVertical) && (cursorRow + shipLengths[pieceID] > BOARD_SIZE))
      cursorRow = (BOARD_SIZE - shipLengths[pieceID]);
    else if ((!placeVertical) && (cursorCol + shipLengths[pieceID] > BOARD_SIZE)) {
      cursorCol = (BOARD_SIZE - shipLengths[pieceID]);
    }
    // During placement a spot is valid when all its cells are water. During repositioning only a
    // ship with no hits may be picked up.
    if (subState == 0) {
      for (int n = 0; n < shipLengths[pieceID]; n++) {
        if (placeVertical)
          valid = (valid) && (grid[(cursorRow + n)][cursorCol] == -1);
        else
          valid = (valid) && (grid[cursorRow][(cursorCol + n)] == -1);
      }
    }
    else
    {
      valid = cellsLeft[pieceID] == shipLengths[pieceID];
    }

    for (int n = 0; n < shipLengths[pieceID]; n++)
      if (placeVertical)
        drawFrame(g, 11, 
          valid ? 4 : 5, 
          offsetX + 
          cellPixelX(cursorRow + n, cursorCol) + 
          6, 
          offsetY + 
          cellPixelY(cursorRow + n, cursorCol) - 1);
      else {
        drawFrame(g, 11, 
          valid ? 4 : 5, 
          offsetX + 
          cellPixelX(cursorRow, cursorCol + n) + 6, 
          offsetY + 
          cellPixelY(cursorRow, cursorCol + n) - 1);
      }

    if (blinkTimer / 10L % 2L == 0L)
      drawShip(g, pieceID, cursorRow, cursorCol, 
        placeVertical, true);
  }

  /**
   * Draws a message through the cached scroll list. After an interruption it first covers the
   * screen with a panel and draws uncached from y 122 instead of y 2.
   */
  private static void drawMessageBox(Graphics g, String text)
  {
    boolean useCache = true;
    int offset = 2;
    if (interrupted) {
      useCache = false;
      offset = 122;
      drawPanel(g, 0, 0, 128, 160, true, true);
    }
    drawText(g, 0, text, 64, offset, 116, 1, useCache);
  }

  /**
   * Draws a panel. With border, it draws an outer rectangle and two inner ones in a second colour;
   * with bg, it fills the inside from 3 pixels in.
   */
  private static void drawPanel(Graphics g, int x, int y, int width, int height, boolean border, boolean bg)
  {
    if (border) {
      g.setColor(15902);
      g.drawRect(x, y, width, height);
      g.setColor(65286);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);
      g.drawRect(x + 2, y + 2, width - 4, height - 4);
    }
    if (bg) {
      g.setColor(10772);
      g.fillRect(x + 3, y + 3, width - 5, height - 5);
    }
  }

  /**
   * Builds the round result as one text with backslashes as line breaks, then draws it on a panel.
   * Points kept are roundPoints minus playerDamage, floored at 0; for example, 120 points with 35
   * damage shows 85. Single-player adds the level and name on top, and a duel adds both players'
   * blocks, each tagged with the initial of textTable[29].
   */
  private static void drawResultScreen(Graphics g)
  {
    StringBuffer sb = new StringBuffer();
    int remaining = roundPoints - playerDamage;
    if (remaining < 0) {
      remaining = 0;
    }
    sb.append(new StringBuffer()
      .append("\\").append(textTable[41]).append(": ").append(playerWins).append("\\")
      .append("\\").append(textTable[39]).append(": ").append(roundPoints).append("\\")
      .append(textTable[36]).append(": -").append(playerDamage)
      .append("\\").append(textTable[40]).append(": ").append(remaining).toString());

    if (!twoPlayers) {
      sb.insert(0, new StringBuffer()
        .append(textTable[37]).append(" ")
        .append(levelIndex + 1).append("\\")
        .append(playerName).toString());
    }
    sb.append(new StringBuffer()
      .append("\\").append(textTable[38]).append(": ").append(playerScore).toString());

    if (twoPlayers) {
      remaining = enemyRoundPoints - enemyDamage;
      if (remaining < 0) remaining = 0;
      sb.insert(0, new StringBuffer()
        .append(textTable[29].charAt(0)).append("1: ").append(playerName).toString());
      sb.append(new StringBuffer()
        .append("\\\\").append(textTable[29].charAt(0)).append("2: ").append(opponentName)
        .append("\\").append(textTable[41]).append(": ").append(enemyWins)
        .append("\\")
        .append("\\").append(textTable[39]).append(": ").append(enemyRoundPoints)
        .append("\\").append(textTable[36]).append(": - ").append(enemyDamage)
        .append("\\").append(textTable[40]).append(": ").append(remaining).toString());

      sb.append(new StringBuffer()
        .append("\\").append(textTable[38]).append(": ").append(enemyScore).toString());
    }
    drawPanel(g, 10, 10, 108, 120, true, true);
    // A won last level in single-player adds the closing text.
    if ((!twoPlayers) && (levelIndex == 9) && (allShipsSunk)) {
      sb.append(new StringBuffer()
        .append("\\\\").append(textTable[45]).toString());
    }
    drawText(g, 0, sb.toString(), 64, 2, 116, 1, true);
  }

  /**
   * Inserts a score into the descending table for scoreType. The position is the first entry
   * strictly lower, so ties go after older entries; entries below shift down by one and the tenth
   * drops off. With values 500, 300, 300, 100, a new 300 goes to index 3. A score no higher than
   * all ten entries is not inserted.
   */
  private static void insertScoreEntry(int scoreType, String newEntryName, int newEntryValue)
  {
    int insertPosition = 0;
    while ((insertPosition < 10) && 
      (scoreValues[scoreType][insertPosition] >= newEntryValue)) {
      insertPosition++;
    }
    if (insertPosition < 10) {
      for (int i = 8; i >= insertPosition; i--) {
        scoreNames[scoreType][(i + 1)] = scoreNames[scoreType][i];
        scoreValues[scoreType][(i + 1)] = scoreValues[scoreType][i];
      }
      scoreValues[scoreType][insertPosition] = newEntryValue;
      scoreNames[scoreType][insertPosition] = newEntryName;
    }
  }

  /**
   * Removes the entry at entryPosition and shifts the rest up. The tenth slot gets a blank name
   * and 0, which drawScoreTable skips.
   */
  private static void removeScoreEntry(int scoreType, int entryPosition)
  {
    for (int i = entryPosition; i < 9; i++) {
      scoreNames[scoreType][i] = scoreNames[scoreType][(i + 1)];
      scoreValues[scoreType][i] = scoreValues[scoreType][(i + 1)];
    }
    scoreNames[scoreType][9] = " ";
    scoreValues[scoreType][9] = 0;
  }

  /**
   * Keeps one entry per name. An existing lower entry is removed and the new score inserted in
   * order; an existing equal or higher entry leaves the table unchanged; an absent name is
   * inserted if it beats an entry.
   */
  private static void updateScoreEntry(int scoreType, String newEntryName, int newEntryValue)
  {
    int i = 0;
    while ((i < 10) && (scoreNames[scoreType][i].compareTo(newEntryName) != 0))
    {
      i++;
    }
    if ((i < 10) && (scoreValues[scoreType][i] < newEntryValue))
      removeScoreEntry(scoreType, i);
    else if (i != 10) {
      return;
    }
    insertScoreEntry(scoreType, newEntryName, newEntryValue);
  }

  /**
   * Reads the stored table, merges in the current player's banked score, and writes the table
   * back.
   */
  public static void recordScore(int scoreType)
  {
    transferScores(scoreType, false);

    updateScoreEntry(scoreType, playerName, playerScore);

    transferScores(scoreType, true);
  }

  // Reads (save == false) or writes the high-score table from/to record store "SC" or "SS".
  private static void transferScores(int scoreType, boolean save)
  {
    recordIndex = 1;
    String recordName = scoreType == 0 ? "SC" : "SS";
    try
    {
      recordStore = RecordStore.openRecordStore(recordName, true);
      // Writing replaces the store, so the twenty records (name then value, for each rank) are
      // numbered from 1 again. This matches the read, which starts at recordIndex 1.
      if (save && recordStore.getNumRecords() > 0) {
        recordStore.closeRecordStore();
        RecordStore.deleteRecordStore(recordName);
        recordStore = RecordStore.openRecordStore(recordName, true);
      }
      for (int i = 0; i < 10; i++) {
        if (!save) {
          scoreNames[scoreType][i] = readString();
          scoreValues[scoreType][i] = readInt();
        } else {
          writeString(scoreNames[scoreType][i]);
          writeInt(scoreValues[scoreType][i]);
        }
      }
      recordStore.closeRecordStore();
    } catch (RecordStoreFullException e) {
      // A full store shows a message box on screen 5 that returns to the current screen.
      returnState = screenState;
      messages[0] = "Memory full. Hight score could not be saved.";
      setScreenState(5);
    } catch (RecordStoreNotFoundException e) {
      return;
    } catch (RecordStoreException e) {
      return;
    }
  }

  /**
   * Builds the title, the table name, and every entry with a value above 0 as lines, then draws
   * them as a scroll list.
   */
  private static void drawScoreTable(Graphics g, int selectedTable)
  {
    StringBuffer sb = new StringBuffer();
    sb.append((new StringBuffer()).append(textTable[38]).append("\\").append(menuItems[4][selectedTable]).append("\\").toString());
    for (int i = 0; i < scoreNames[selectedTable].length; i++) {
      if (scoreValues[selectedTable][i] > 0) {
        sb.append((new StringBuffer()).append(scoreNames[selectedTable][i]).append(" ").append(scoreValues[selectedTable][i]).append("\\").toString());
      }
    }
    int mLines = fontHeight;
    drawText(g, 1, sb.toString(), 2, mLines, 116, 4, true);
  }

    /**
     * Draws a full-screen message with a label naming the side it concerns. At game over the label
     * names the side that sank a ship; otherwise it names the player or, in a duel, the side given
     * by returnState and activeBoardIndex.
     */
    private static void drawNameBox(final Graphics graphics, final String text) {
        graphics.setColor(7936);
        graphics.fillRect(0, 0, 128, 160);
        String label;
        if (isGameOver) {
            label = playerSankShip
                    ? "" + textTable[29].charAt(0) + "1: " + playerName
                    : "" + textTable[29].charAt(0) + "2: " + opponentName;
        } else if (!twoPlayers
                || returnState == 2
                || (returnState == 0 && activeBoardIndex == 0)) {
            if (twoPlayers) {
                label = "" + textTable[29].charAt(0) + "1: " + playerName;
            } else {
                label = playerName;
            }
        } else if (returnState == 5) {
            if (allShipsSunk) {
                if (twoPlayers) {
                    label = "" + textTable[29].charAt(0) + "1: " + playerName;
                } else {
                    label = playerName;
                }
            } else {
                label = "" + textTable[29].charAt(0) + "2: " + opponentName;
            }
        } else {
            label = twoPlayers && activeBoardIndex == 0
                    ? "" + textTable[29].charAt(0) + "1: " + playerName
                    : "" + textTable[29].charAt(0) + "2: " + opponentName;
        }

        drawText(graphics, 1, "" + label + "\\" + text, 64, fontHeight, 116, 1, true);
    }

    /**
     * levelIndex must be at least 1 whenever newWeaponIndex is 1..5, because the previous level's
     * setting is read. A changed setting shows a message and opens sub-state 4 without advancing.
     * An unchanged one moves on to the next ship type.
     */
    private static void announceNewWeapon() {
        if (newWeaponIndex >= 1 && newWeaponIndex <= 5
                && stageSettings[newWeaponIndex - 1][levelIndex] != stageSettings[newWeaponIndex - 1][levelIndex - 1]) {
            messages[0] = textTable[44] + weaponNames[newWeaponIndex];
            returnState = subState;
            applySubState(4);
        } else {
            ++newWeaponIndex;
        }
    }

    /**
     * Moves the placement cursor one cell per key, or turns the ship with key 1 (bit 16). Before
     * turning, the coordinate the ship will lie along is pulled back so the ship still fits: a
     * 5-long upright ship at column 8 turned to lie along a row moves to column 5. A move that
     * would leave the board is dropped.
     */
    private static void moveCursor() {
        int newRow = cursorRow;
        int newCol = cursorCol;
        // Bits 4/128 move left, 8/512 right, 2/2048 up and 1/32 down; only one of these is taken
        // per call.
        if ((inputFlags & 16) != 0) {
            if (placeVertical) {
                if (cursorCol + shipLengths[currentShip]
                        > BOARD_SIZE) {
                    newCol = BOARD_SIZE - shipLengths[currentShip];
                }
            } else if (cursorRow + shipLengths[currentShip]
                    > BOARD_SIZE) {
                newRow = BOARD_SIZE - shipLengths[currentShip];
            }

            placeVertical = !placeVertical;
        } else if ((inputFlags & 4) != 0 || (inputFlags & 128) != 0) {
            newCol = cursorCol - 1;
        } else if ((inputFlags & 8) != 0 || (inputFlags & 512) != 0) {
            newCol = cursorCol + 1;
        } else if ((inputFlags & 2) != 0 || (inputFlags & 2048) != 0) {
            newRow = cursorRow - 1;
        } else {
            if ((inputFlags & 1) == 0 && (inputFlags & 32) == 0) {
                return;
            }

            newRow = cursorRow + 1;
        }

        inputFlags = 0;
        int colExtent = 1;
        int rowExtent = 1;
        // When placeVertical is true the ship extends down the rows. Otherwise it extends across the
        // columns.
        if (placeVertical) {
            rowExtent = shipLengths[currentShip];
        } else {
            colExtent = shipLengths[currentShip];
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
     * Moves the aim one cell per key, within bounds that depend on the ability, so the whole
     * pattern stays on the board. When awaitingShot is set, the keys move diagonally, changing row
     * and column together, and the result is clamped to 2..8. Any move resets idleTicks.
     */
    private static void moveAim(final int ability) {
        int moved = 0;
        if ((inputFlags & 4) == 0 && (inputFlags & 128) == 0) {
            if ((inputFlags & 8) == 0 && (inputFlags & 512) == 0) {
                if ((inputFlags & 2) == 0 && (inputFlags & 2048) == 0) {
                    if ((inputFlags & 1) != 0 || (inputFlags & 32) != 0) {
                        switch (ability) {
                            case 1:
                                moved = aimRow + 1 < 9 ? 1 : 0;
                                break;
                            // Case 3 here, and case 2 below, set the arrow start positions and
                            // then fall through to the default bound, since neither has a break.
                            case 3:
                                arrowIndexA = 1;
                                arrowIndexB = 0;
                            default:
                                moved = aimRow < 9 ? 1 : 0;
                                break;
                            // Case 4 uses a narrower bound than the default: moving up needs
                            // aimRow - 2 > 0, so aimRow can go no lower than 2.
                            case 4:
                                moved = aimRow + 1 < 9 ? 1 : 0;
                        }

                        if (moved != 0) {
                            if (awaitingShot) {
                                ++aimRow;
                                --aimCol;
                            } else {
                                ++aimRow;
                            }
                        }

                        inputFlags = 0;
                    }
                } else {
                    switch (ability) {
                        case 1:
                            moved = aimRow - 1 > 0 ? 1 : 0;
                            break;
                        case 3:
                            arrowIndexA = 1;
                            arrowIndexB = 0;
                        default:
                            moved = aimRow > 0 ? 1 : 0;
                            break;
                        case 4:
                            moved = aimRow - 2 > 0 ? 1 : 0;
                    }

                    if (moved != 0) {
                        if (awaitingShot) {
                            --aimRow;
                            ++aimCol;
                        } else {
                            --aimRow;
                        }
                    }

                    inputFlags = 0;
                }
            } else {
                switch (ability) {
                    case 1:
                        moved = aimCol + 1 < 9 ? 1 : 0;
                        break;
                    case 2:
                        arrowIndexA = 1;
                        arrowIndexB = 0;
                    default:
                        if (awaitingShot) {
                            moved = aimRow < 9 ? 1 : 0;
                        } else {
                            moved = aimCol < 9 ? 1 : 0;
                        }
                        break;
                    case 4:
                        moved = aimCol + 1 < 9 ? 1 : 0;
                }

                if (moved != 0) {
                    if (awaitingShot) {
                        ++aimRow;
                    }

                    ++aimCol;
                }

                inputFlags = 0;
            }
        } else {
            switch (ability) {
                case 1:
                    moved = aimCol - 1 > 0 ? 1 : 0;
                    break;
                case 2:
                    arrowIndexA = 1;
                    arrowIndexB = 0;
                default:
                    if (awaitingShot) {
                        moved = aimRow > 0 ? 1 : 0;
                    } else {
                        moved = aimCol > 0 ? 1 : 0;
                    }
                    break;
                case 4:
                    moved = aimCol - 2 > 0 ? 1 : 0;
            }

            if (moved != 0) {
                if (awaitingShot) {
                    --aimRow;
                }

                --aimCol;
            }

            inputFlags = 0;
        }

        if (moved != 0) {
            int clampedRows;
            int clampedCols;
            if (awaitingShot) {
                if (aimRow < 2) {
                    clampedRows = 2;
                    aimRow = clampedRows;
                } else if (aimRow > 8) {
                    clampedRows = 8;
                    aimRow = clampedRows;
                }

                if (aimCol < 2) {
                    clampedCols = 2;
                    aimCol = clampedCols;
                } else if (aimCol > 8) {
                    clampedCols = 8;
                    aimCol = clampedCols;
                }
            }

            idleTicks = 0L;
        }

        // In sub state 3 the opponent's target follows the cursor, so a second human player aims
        // the same way as the first.
        if (subState == 3) {
            enemyTargetRow = aimRow;
            enemyTargetCol = aimCol;
        }

    }

    /**
     * The caption is rendered into the off-screen buffer only while redrawCaption is set,
     * which the drawing clears; setting it again makes it redraw.
     */
    private static void drawSlot(final Graphics graphics, final int slot) {
        if (redrawCaption) {
            captionGraphics.setColor(0);
            captionGraphics.fillRect(0, 0, 55, 8);
            drawTextLine(captionGraphics, 1, weaponNames[slot], 27, 1, 17);
            redrawCaption = false;
        }

        // The slot strip slides toward a hidden offset while a shot is pending or the selection
        // sits in the corner cells listed here, and returns to 0 otherwise. The vertical offset is
        // slotStripY >> 10.
        slotStripY = snapValue(slotStripY,
                shotInFlight || awaitingShot
                || (aimRow == 9 || aimRow == 8) && aimCol == 0 || aimRow == 9 && aimCol == 1
                ? -getFrameValue(11, 0, 4) - 1 : 0);
        drawFrame(graphics, 11, 0, 1, 1 + (slotStripY >> 10));
        drawFrame(graphics, 12, slot, 2, 2 + (slotStripY >> 10));
        graphics.drawImage(captionImage, 25, 3 + (slotStripY >> 10), 0);
        // The counter shows the uses left of the ability in the slot; 9, the plain shot, is shown
        // as '@'.
        drawTextLine(graphics, 1, "" + (subState == 2
                ? (playerAbilityCounts[slot] != 9 ? "" + playerAbilityCounts[slot] : "@")
                : (computerAbilityCounts[slot] != 9 ? "" + computerAbilityCounts[slot] : "@")), 91, 4 + (slotStripY >> 10), 17);
    }

    /**
     * True when any special ability 1..5 has uses left; index 0, the plain shot, is ignored.
     */
    private static boolean anyPositive(final int[] counts) {
        boolean found = false;

        for (int index = 1; index <= 5; ++index) {
            found = found || counts[index] > 0;
        }

        return found;
    }

    /**
     * Draws a ship on the slanted board segment by segment, using the frames of animation slot
     * shipType + 17. withOffset adds the camera offset, for drawing straight to the screen rather
     * than into the back buffer.
     */
    private static void drawShip(Graphics graphics, int shipType, int row, int col, boolean vertical, boolean withOffset) {
        int direction = vertical ? -1 : 1;
        int start = 0;
        // A vertical ship uses the segments from 0 up to half the segment count; a horizontal one
        // the rest, with its own base offset. Segments step up for a vertical ship and down for a
        // horizontal one, through direction.
        int end = shipSegmentMetrics[shipType][0] / 2;
        int frameSet = shipType + 17;
        int baseX = verticalOffsetX[shipType];
        int baseY = verticalOffsetY[shipType];

        if (!vertical) {
            baseX = horizontalOffsetX[shipType];
            baseY = horizontalOffsetY[shipType];
            start = shipSegmentMetrics[shipType][0] / 2;
            end = shipSegmentMetrics[shipType][0];
        }

        if (withOffset) {
            baseX += offsetX;
            baseY += offsetY;
        }

        // For ship type 4 with eight segments, an upright ship draws segments 0..3 and a lying
        // ship 4..7; each segment is 14 pixels further right and 7 pixels up or down.
        for (int segment = start; segment < end; ++segment) {
            drawFrame(graphics, frameSet, segment,
                    cellPixelX(row, col) + baseX + shipSegmentMetrics[shipType][1] * (segment - start),
                    cellPixelY(row, col) + baseY + shipSegmentMetrics[shipType][3] * (segment - start) * direction);
        }

    }

    /**
     * Plays the hit animation at each hit cell. Slot 80 + row * 10 + col belongs to that cell, so
     * cell (3, 7) uses slot 117.
     */
    private static void drawHitAnimations(final Graphics graphics, final int[] rows, final int[] cols, final int count) {
        for (int index = 0; index < count; ++index) {
            int row = rows[index];
            int col = cols[index];
            drawAnimationFrame(graphics, 80 + row * 10 + col,
                    cellPixelX(row, col) + 10 + offsetX,
                    cellPixelY(row, col) - 10 + offsetY);
        }

    }


    /**
     * Select keys act on the current entry. Left/right wrap the cursor around the gameMenuItems
     * array: from 0, left goes to gameMenuItems.length - 1.
     */
    private static void handleGameMenuInput() {
        // Entry 0 resumes the game and stops the pause music, and entry 1 opens the options list.
        // Entries 2 and 3 ask for confirmation in sub state 7 with different texts; after saving,
        // sub state 9 goes to the title for entry 2 and ends the program for entry 3.
        if ((inputFlags & 8192) != 0 || (inputFlags & 32768) != 0 || (inputFlags & 256) != 0) {
            switch (menuCursor) {
                case 0:
                    applySubState(resumeSubState);
                    stopMusicAsync();
                    break;
                case 1:
                    menuChoice = 3;
                    openedFromGame = true;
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
                menuCursor = (menuCursor > 0 ? menuCursor : gameMenuItems.length) - 1;
                inputFlags = 0;
                return;
            }
            if ((inputFlags & 8) != 0 || (inputFlags & 512) != 0) {
                menuCursor = menuCursor < gameMenuItems.length - 1 ? menuCursor + 1 : 0;
                inputFlags = 0;
            }
        }
    }

    /**
     * Draws a menu screen and handles its keys. The list comes from menuChoice, or from
     * gameMenuItems on the pause screen. Only the highlighted item is drawn, between angle
     * brackets, and the level list builds its caption from levelChoice and the saved-progress
     * flags.
     */
    private static void drawMenu(final Graphics graphics) {
        // menuChoice 8 follows a confirmed start prompt on screen 14, which leaves the select bit
        // set in inputFlags. Nothing is drawn, and handleMenuInput acts on that bit.
        if (menuChoice == 8) {
            handleMenuInput();
        } else {
            boolean menuScreen = screenState == 3;
            String label = "";
            drawBackground(graphics, false);
            if (menuScreen) {
                if (!openedFromGame) {
                    activeMenuItems = gameMenuItems;
                } else if (menuChoice != 6) {
                    if (menuChoice == 3) {
                        // The options list built this way drops entry 1 of menu 3.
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


            // The list is centred around y 90 with 13-pixel rows, so seven items give a top of 90
            // - 45 = 45; menuScroll eases toward the selected row.
            int listTop = 90 - activeMenuItems.length * 13 / 2;
            menuScroll = snapValue(menuScroll, listTop - 5 + menuCursor * 13);
            String edge = "";
            String suffix = "";
            String prefix = "";
            String caption;
            // On menu 6 the label comes from levelChoice and the saved-progress flags instead of a
            // fixed item list. The branch order matters, because the first match sets the caption.
            if (menuChoice == 6 && subState != 6) {
                caption = "";
                if (twoPlayers) {
                    if (levelChoice == 9) {
                        caption = edge + textTable[42] + edge;
                        if ((hasGcmStore && !salvoMode)
                                || (hasGsmStore && salvoMode)) {
                            caption = prefix + caption;
                        }
                    } else if (levelChoice == 10 && twoPlayers) {
                        caption = edge + textTable[43] + edge + suffix;
                    }
                } else if (levelChoice == -1) {
                    caption = edge + textTable[42] + edge;
                    if (((hasGcStore || hasLcStore) && !salvoMode)
                            || ((hasGsStore || hasLsStore) && salvoMode)) {
                        caption = prefix + caption;
                    }
                } else if (levelChoice == maxSalvoLevel + 1 && salvoMode && hasGsStore) {
                    caption = edge + textTable[43] + ": " + (savedSalvoLevel + 1) + edge + suffix;
                } else if (levelChoice == maxClassicLevel + 1 && !salvoMode && hasGcStore) {
                    caption = edge + textTable[43] + ": " + (savedClassicLevel + 1) + edge + suffix;
                } else if ((hasLcStore && !salvoMode)
                        || (hasLsStore && salvoMode)) {
                    caption = edge + textTable[37] + ": "
                            + (levelChoice + 1) + edge + suffix;
                    if (((levelChoice < maxClassicLevel || hasGcStore)
                            && !salvoMode)
                            || ((levelChoice < maxSalvoLevel || hasGsStore)
                            && salvoMode)) {
                        caption = prefix + caption;
                    }
                }

                label = caption;
            }

            // While the second duel player chooses, the name the first player already took is
            // shown with that player's tag.
            if (namingSecondPlayer && activeBoardIndex == 1
                    && menuCursor == playerNameIndex) {
                label = "" + textTable[29].charAt(0) + "1: " + playerName;
            }

            // Menu 3 entry 0 shows a toggle, with textTable[0] or textTable[1] picked by
            // soundEnabled.
            if (menuChoice == 3 && menuCursor == 0) {
                label = label + (soundEnabled ? textTable[0] : textTable[1]);
            }

            drawTextLine(graphics, 0, "<" + label + ">", 64, 122, 1);
            drawMessages(graphics);
            if (menuScreen && !openedFromGame) {
                handleGameMenuInput();
            } else {
                handleMenuInput();
            }

        }
    }

   /**
    * Handles one key on the menus. Select acts on the highlighted entry, bits 4/0x80 and 8/0x200
    * cycle entries or step through the level list, and back returns to the previous list.
    */
   private static void handleMenuInput() {
      int nextKeys;
      // 0x2000 / 0x8000 / 0x100: select, 4 / 0x80: up, 8 / 0x200: down, 0x4000: back
      if ((inputFlags & 0x2000) == 0 && (inputFlags & 0x8000) == 0 && (inputFlags & 0x100) == 0) {
         if ((inputFlags & 4) == 0 && (inputFlags & 0x80) == 0) {
            if ((inputFlags & 8) == 0 && (inputFlags & 0x200) == 0) {
               // Back does nothing on the main menu or on the first-start list of screen 13.
               if ((inputFlags & 0x4000) == 0 || menuChoice == 0 || screenState == 13) {
                  return;
               }

               // Back from a list opened during play leads to the options list or back to the
               // pause menu, sub state 6.
               if (openedFromGame) {
                  if (menuChoice == 5) {
                     menuChoice = 3;
                  } else {
                     openedFromGame = false;
                     menuChoice = 0;
                     setMessages("", textTable[3]);
                  }

                  subState = 6;
               } else {
                  switch (menuChoice) {
                     case 1:
                        menuChoice = 6;
                        break;
                     case 2:
                        // Back from the name list goes to the level list when a slot exists for
                        // the mode, or back to the previous name entry when the second duel player
                        // is choosing.
                        if (hasGcmStore && twoPlayers) {
                           if (activeBoardIndex != 0) {
                              nameBuffer = new StringBuffer(playerName);
                              nameCursor = nameBuffer.length();
                              setScreenState(9);
                           } else {
                              menuChoice = 6;
                           }
                        } else if (!twoPlayers && salvoMode && (hasGsStore || hasLsStore)) {
                           menuChoice = 6;
                        } else if (!twoPlayers && !salvoMode && (hasGcStore || hasLcStore)) {
                           menuChoice = 6;
                        } else if (twoPlayers && activeBoardIndex == 1) {
                           nameBuffer = new StringBuffer(playerName);
                           nameCursor = nameBuffer.length();
                           setScreenState(9);
                        } else {
                           menuChoice = 4;
                        }

                        activeBoardIndex = 0;
                        break;
                     case 3:
                        menuChoice = 0;
                        setMessages("", textTable[3]);
                        break;
                     case 4:
                        menuChoice = 0;
                        setMessages("", textTable[3]);
                        break;
                     case 5:
                        menuChoice = 3;
                        break;
                     case 6:
                        menuChoice = 4;
                        setMessages(textTable[4], textTable[3]);
                        break;
                     default:
                        break;
                  }
               }

               menuCursor = 0;
               nextKeys = 0;
            } else {
               int selection;
               // Stepping forward on the level list goes down through the levels to -1 (new game).
               // From -1 it goes to the saved-game entry when a full save exists, otherwise to the
               // highest level reached; a duel toggles between 9 and 10.
               if (menuChoice == 6) {
                  levelChoice = twoPlayers ? (levelChoice == 10 ? 9 : 10)
                        : levelChoice >= 0 ? levelChoice - 1
                        : salvoMode && hasGsStore ? maxSalvoLevel + 1
                        : !salvoMode && hasGcStore ? maxClassicLevel + 1
                        : salvoMode ? maxSalvoLevel : maxClassicLevel;
                  selection = 1;
               } else {
                  selection = menuCursor < activeMenuItems.length - 1 ? menuCursor + 1 : 0;
               }

               menuCursor = selection;
               nextKeys = 0;
            }
         } else {
            int selection;
            if (menuChoice == 6) {
               // Stepping back goes up from -1 through the reached levels, then to the saved-game
               // entry, then round to -1.
               levelChoice = twoPlayers ? (levelChoice == 10 ? 9 : 10)
                     : salvoMode && hasLsStore && levelChoice < maxSalvoLevel ? levelChoice + 1
                     : !salvoMode && hasLcStore && levelChoice < maxClassicLevel ? levelChoice + 1
                     : salvoMode && hasGsStore && levelChoice != maxSalvoLevel + 1 ? maxSalvoLevel + 1
                     : !salvoMode && hasGcStore && levelChoice != maxClassicLevel + 1 ? maxClassicLevel + 1
                     : -1;
               selection = 1;
            } else {
               selection = (menuCursor > 0 ? menuCursor : activeMenuItems.length) - 1;
            }

            menuCursor = selection;
            nextKeys = 0;
         }
      } else {
         // Selecting a name copies it into nameBuffer and opens name entry for editing. The second
         // duel player may not take the first player's name.
         if (menuChoice == 2) {
            nameBuffer.delete(0, nameBuffer.length());
            if (twoPlayers && activeBoardIndex != 0) {
               if (menuCursor == playerNameIndex) {
                  nameTaken = true;
                  messages[0] = textTable[53];
                  setScreenState(5);
                  return;
               }

               opponentNameIndex = menuCursor;
               nameBuffer.append(menuItems[2][opponentNameIndex]);
            } else {
               playerNameIndex = menuCursor;
               nameBuffer.append(menuItems[2][playerNameIndex]);
            }

            nameCursor = nameBuffer.length();
            setScreenState(9);
            menuCursor = 0;
         } else if (menuChoice == 6 && canStartSelectedSlot()) {
            // When a full save exists and the choice would start something else, screen 14 asks
            // for confirmation first.
            setScreenState(14);
         } else if (menuChoice != 8 && (menuChoice != 6 || canStartSelectedSlot())) {
            switch (menuCursor) {
               case 0:
                  switch (menuChoice) {
                     case 0:
                        menuChoice = 4;
                        twoPlayers = false;
                        setMessages(textTable[4], textTable[3]);
                        break;
                     // Turning the sound toggle off stops music. Turning it on plays the
                     // pause-menu track if the list was opened from play, otherwise the menu
                     // track.
                     case 3:
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                           stopMusic();
                        } else if (openedFromGame) {
                           playMusic(9);
                        } else {
                           playMusic(5);
                        }
                        break;
                     case 4:
                        salvoMode = false;
                        // levelChoice starts at -1 (new game) unless canContinue is set or a duel
                        // is chosen, in which case it starts at 9.
                        levelChoice = !canContinue && !twoPlayers ? -1 : 9;
                        if (twoPlayers && hasGcmStore || !twoPlayers && (hasGcStore || hasLcStore)) {
                           menuChoice = 6;
                        } else {
                           activeBoardIndex = 0;
                           menuChoice = 2;
                        }

                        menuCursor = 0;
                        break;
                     case 5:
                        loadText(0);
                        setMessages(textTable[4], textTable[3]);
                        menuChoice = 3;
                        menuCursor = 0;
                        break;
                     default:
                        break;
                  }
                  break;
               case 1:
                  switch (menuChoice) {
                     case 0:
                        menuChoice = 4;
                        setMessages(textTable[4], textTable[3]);
                        twoPlayers = true;
                        menuCursor = 0;
                        break;
                     case 3:
                        menuChoice = 5;
                        menuCursor = 0;
                        break;
                     case 4:
                        // Salvo is refused with a message box while blinkEnabled is set.
                        if (!blinkEnabled) {
                           salvoMode = true;
                           levelChoice = !canContinue && !twoPlayers ? -1 : 9;
                           if (twoPlayers && hasGsmStore || !twoPlayers && (hasGsStore || hasLsStore)) {
                              menuChoice = 6;
                           } else {
                              activeBoardIndex = 0;
                              menuChoice = 2;
                           }

                           menuCursor = 0;
                        } else {
                           returnState = screenState;
                           messages[0] = textTable[51];
                           isPromptOpen = true;
                           setScreenState(5);
                        }
                        break;
                     case 5:
                        loadText(1);
                        menuChoice = 3;
                        setMessages(textTable[4], textTable[3]);
                        menuCursor = 0;
                        break;
                     default:
                        break;
                  }
                  break;
               case 2:
                  if (menuChoice == 0) {
                     menuChoice = 3;
                     setMessages(textTable[4], textTable[3]);
                     menuCursor = 0;
                  } else if (menuChoice == 5) {
                     loadText(2);
                     menuChoice = 3;
                     setMessages(textTable[4], textTable[3]);
                     menuCursor = 0;
                  }
                  break;
               case 3:
                  switch (menuChoice) {
                     case 0:
                        setScreenState(12);
                        break;
                     case 5:
                        loadText(3);
                        setMessages(textTable[4], textTable[3]);
                        menuChoice = 3;
                        menuCursor = 0;
                        break;
                     default:
                        break;
                  }
                  break;
               case 4:
                  switch (menuChoice) {
                     case 0:
                        setScreenState(7);
                        break;
                     case 5:
                        loadText(4);
                        setMessages(textTable[4], textTable[3]);
                        menuChoice = 3;
                        menuCursor = 0;
                        break;
                     default:
                        break;
                  }
                  break;
               case 5:
                  if (menuChoice == 0) {
                     setScreenState(8);
                  }
                  break;
               case 6:
                  messages[0] = textTable[19];
                  setScreenState(10);
                  break;
               default:
                  break;
            }
         } else if (levelChoice == -1 && !twoPlayers || levelChoice == 9 && twoPlayers) {
            // A new game (-1, or 9 in a duel) goes to the name list and starts at level 0.
            // loadRequested stays false, so runLoadStage starts fresh.
            if (levelChoice == -1) {
               levelChoice = 0;
            }

            activeBoardIndex = 0;
            menuChoice = 2;
            loadRequested = false;
         } else {
            // Any other slot is loaded: gameEnded sends screen 0 into runLoadStage, and
            // loadRequested makes it read the save.
            gameEnded = true;
            loadRequested = true;
            menuChoice = 0;
            setScreenState(0);
         }

         // A choice on the first-start list of screen 13 goes on to the sound question.
         if (screenState == 13) {
            setScreenState(11);
         }

         nextKeys = 0;
      }

      inputFlags = nextKeys;
   }

   /**
    * True when a full save exists for the current mode and the level choice would start something
    * other than that save. In a duel that is the new-game entry 9; alone, it is any entry below
    * the saved-game entry.
    */
   private static boolean canStartSelectedSlot() {
      if (twoPlayers) {
         if (salvoMode && hasGsmStore || !salvoMode && hasGcmStore) {
            return levelChoice == 9;
         }
      } else {
         if (salvoMode && hasGsStore) {
            return levelChoice < maxSalvoLevel + 1;
         }

         if (!salvoMode && hasGcStore) {
            return levelChoice < maxClassicLevel + 1;
         }
      }

      return false;
   }

   /**
    * Places ship ship at (row, column) if every cell is inside the board and is water. It writes
    * the ship index into the cells and the position and orientation into the given arrays; on
    * failure nothing changes. A vertical ship of length 5 at row 6 fails, since 6 + 5 - 1 = 10 is
    * off the board. Only the far end is checked, so row and column must already be in 0..9.
    */
   private static boolean placePiece(short[][] board, int[] rows, int[] columns, boolean[] vertical, int row, int column, int[] lengths, short ship, boolean isVertical) {
      boolean fits;
      if (isVertical) {
         int cell = row;

         for (fits = row + lengths[ship] - 1 < BOARD_SIZE; fits && cell < row + lengths[ship]; ++cell) {
            if (board[cell][column] != -1) {
               fits = false;
            }
         }

         if (fits) {
            for (cell = row; cell < row + lengths[ship]; ++cell) {
               board[cell][column] = ship;
            }
         }
      } else {
         int cell = column;

         for (fits = column + lengths[ship] - 1 < BOARD_SIZE; fits && cell < column + lengths[ship]; ++cell) {
            if (board[row][cell] != -1) {
               fits = false;
            }
         }

         if (fits) {
            for (cell = column; cell < column + lengths[ship]; ++cell) {
               board[row][cell] = ship;
            }
         }
      }

      if (fits) {
         rows[ship] = row;
         columns[ship] = column;
         vertical[ship] = isVertical;
      }

      return fits;
   }

   /**
    * Clears a ship back to water. Its length is read from the start cell, so that cell must still
    * hold the ship index; callers move only ships without hits.
    */
   private static void clearPiece(short[][] board, int row, int column, boolean isVertical) {
      int length = shipLengths[board[row][column]];
      if (isVertical) {
         for (int cell = row; cell < row + length; ++cell) {
            board[cell][column] = -1;
         }

         return;
      }

      for (int cell = column; cell < column + length; ++cell) {
         board[row][cell] = -1;
      }
   }

   /**
    * Tests for a store by opening it without creating it. Any failure to open it counts as absent.
    */
   private static boolean recordStoreExists(String name) {
      boolean exists = false;

      try {
         recordStore = RecordStore.openRecordStore(name, false);
         exists = true;
         recordStore.closeRecordStore();
         recordStore = null;
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }

      return exists;
   }

   private static void loadSaveFlags() {
      hasLsStore = recordStoreExists("LS");
      hasLcStore = recordStoreExists("LC");
      hasGsStore = recordStoreExists("GS");
      hasGcStore = recordStoreExists("GC");
      hasGsmStore = recordStoreExists("GSM");
      hasGcmStore = recordStoreExists("GCM");
      hasOptions = recordStoreExists("Op");
      System.gc();
   }

   /**
    * Writes a grid as one record of 100 bytes, one per cell; the cell codes from -102 to 100 fit
    * in a signed byte. Each cell advances the save progress.
    */
   private static void writeBoard(short[][] board) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = new byte[board.length * board.length];
      int index = 0;

      for (int row = 0; row < board.length; ++row) {
         for (int column = 0; column < board.length; ++column) {
            data[index] = (byte) board[row][column];
            ++index;
            progress = 100 * ++saveStepsDone / saveStepsTotal;
         }
      }

      recordStore.addRecord(data, 0, data.length);
   }

   /**
    * Writes an int array as one byte per value, which readIntArray sign-extends back.
    */
   private static void writeIntArray(int[] values) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = new byte[values.length];

      for (int index = 0; index < values.length; ++index) {
         data[index] = (byte) values[index];
         progress = 100 * ++saveStepsDone / saveStepsTotal;
      }

      recordStore.addRecord(data, 0, data.length);
   }

   /**
    * Writes an int as its decimal text, which readInt parses back.
    */
   private static void writeInt(int value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = Integer.toString(value).getBytes();
      progress = 100 * ++saveStepsDone / saveStepsTotal;
      recordStore.addRecord(data, 0, data.length);
   }

   private static void writeBoolean(boolean value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = new byte[1];
      data[0] = (byte) (value ? 1 : 0);
      progress = 100 * ++saveStepsDone / saveStepsTotal;
      recordStore.addRecord(data, 0, data.length);
   }

   private static void writeBooleanArray(boolean[] values) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = new byte[values.length];

      for (int index = 0; index < values.length; ++index) {
         data[index] = (byte) (values[index] ? 1 : 0);
         progress = 100 * ++saveStepsDone / saveStepsTotal;
      }

      recordStore.addRecord(data, 0, data.length);
   }

   private static void writeString(String value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = value.getBytes();
      progress = 100 * ++saveStepsDone / saveStepsTotal;
      recordStore.addRecord(data, 0, data.length);
   }

   /**
    * Deletes the full save of the current mode; a missing store is ignored.
    */
   private static void deleteSaveStore() {
      String name;
      if (salvoMode) {
         if (twoPlayers) {
            name = "GSM";
         } else {
            name = "GS";
         }
      } else if (twoPlayers) {
         name = "GCM";
      } else {
         name = "GC";
      }

      try {
         RecordStore.deleteRecordStore(name);
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }
   }

   // Record 1 marks whether a save is still being written
   private static void writeFlagRecord(boolean value) throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
      byte[] data = new byte[1];
      if (value) {
         data[0] = 1;
      } else {
         data[0] = 0;
      }

      // Once the store has records, record 1 is overwritten instead of added, so the flag stays at
      // id 1 however often it is written.
      if (recordStore.getNumRecords() > 0) {
         recordStore.setRecord(1, data, 0, data.length);
         return;
      }

      recordStore.addRecord(data, 0, data.length);
   }

   public static void saveCheckpoint(String name) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
      recordStore = RecordStore.openRecordStore(name, true);
      if (recordStore.getNumRecords() > 0) {
         recordStore.closeRecordStore();
         RecordStore.deleteRecordStore(name);
         recordStore = RecordStore.openRecordStore(name, true);
      }

      writeFlagRecord(true);
      writeInt(levelIndex);
      writeInt(playerNameIndex);
      writeString(playerName);
      writeInt(playerScore);
      // A duel stores the second player's score and name. A single-player game stores
      // hitHistory instead, so the reader must know the mode to parse the rest of the store.
      if (twoPlayers) {
         writeInt(enemyScore);
         writeInt(opponentNameIndex);
         writeString(opponentName);
      } else {
         writeBoard(hitHistory);
      }

      writeFlagRecord(false);
      recordStore.closeRecordStore();
   }

   public static void saveGame(String name) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
      recordStore = RecordStore.openRecordStore(name, true);
      writeFlagRecord(true);
      writeBoard(board);
      writeBoard(enemyBoard);
      writeIntArray(playerShipRows);
      writeIntArray(playerShipCols);
      writeIntArray(enemyShipRows);
      writeIntArray(enemyShipCols);
      writeIntArray(enemyShipCellsLeft);
      writeIntArray(playerShipCellsLeft);
      writeBooleanArray(playerShipVertical);
      writeBooleanArray(enemyShipVertical);
      writeIntArray(playerHitRows);
      writeIntArray(playerHitCols);
      writeIntArray(enemyHitRows);
      writeIntArray(enemyHitCols);
      writeInt(playerHitCount);
      writeInt(enemyHitCount);
      writeInt(resumeSubState);
      writeInt(activeBoardIndex);
      writeInt(playerTurns);
      writeInt(coins2);
      writeInt(playerRunningScore);
      writeInt(enemyShipsSunk);
      writeInt(playerHitStreak);
      writeInt(comboMultiplier);
      writeInt(playerDamage);
      writeInt(playerHitPoints);
      writeInt(enemyRunningScore);
      writeInt(enemyHitPoints);
      writeInt(playerShipsSunk);
      writeInt(computerHitStreak);
      writeInt(computerMultiplier);
      writeInt(enemyDamage);
      writeInt(enemyWins);
      writeInt(playerWins);
      if (!twoPlayers) {
         writeBoard(heatMap);
         writeBoolean(aiSearching);
      }

      if (salvoMode) {
         writeIntArray(playerAbilityCounts);
         writeIntArray(computerAbilityCounts);
         writeInt(playerAbilityCooldown);
         writeInt(computerAbilityCooldown);
      }

      writeFlagRecord(false);
      recordStore.closeRecordStore();
   }

   private static void startSaveThread() {
      isSaving = true;
      saveStepsDone = 0;
      (new Thread() {
         public final void run() {
            System.gc();

            try {
               switch (saveKind) {
                  case 0:
                     if (salvoMode) {
                        if (maxSalvoLevel < levelIndex) {
                           maxSalvoLevel = levelIndex;
                           saveCheckpoint("LS");
                        }

                        recordScore(1);
                        break;
                     }

                     if (maxClassicLevel < levelIndex) {
                        maxClassicLevel = levelIndex;
                        saveCheckpoint("LC");
                     }

                     recordScore(0);
                     break;
                  case 1:
                     String name;
                     if (salvoMode) {
                        if (twoPlayers) {
                           saveStepsTotal = 350;
                           name = "GSM";
                        } else {
                           saveStepsTotal = 540;
                           name = "GS";
                        }
                     } else if (twoPlayers) {
                        saveStepsTotal = 336;
                        name = "GCM";
                     } else {
                        saveStepsTotal = 526;
                        name = "GC";
                     }

                     saveCheckpoint(name);
                     saveGame(name);
                     break;
                  default:
                     break;
               }
            } catch (RecordStoreFullException e) {
               int returnScreen;
               if (screenState == 3 && subState == 9) {
                  gameEnded = false;
                  returnScreen = 0;
               } else {
                  returnScreen = screenState;
               }

               returnState = returnScreen;
               messages[0] = "Memory full. Game could not be saved.";
               setScreenState(5);
            } catch (RecordStoreNotFoundException e) {
            } catch (RecordStoreException e) {
            }

            progress = 100;
            isSaving = false;
         }
      }).start();
   }

   /**
    * Reads always take the record at recordIndex and then advance it. Fields must be read back in
    * exactly the order they were written, starting after the flag record.
    */
   private static int readInt() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
      byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
      int length = recordStore.getRecord(recordIndex, data, 0);
      ++recordIndex;
      return Integer.parseInt(new String(data, 0, length));
   }

   private static boolean readBoolean() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
      byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
      recordStore.getRecord(recordIndex, data, 0);
      ++recordIndex;
      return data[0] == 1;
   }

   private static String readString() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
      byte[] data = new byte[recordStore.getRecordSize(recordIndex)];
      int length = recordStore.getRecord(recordIndex, data, 0);
      ++recordIndex;
      return new String(data, 0, length);
   }

    private static int[] readIntArray() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] bytes = new byte[recordStore.getRecordSize(recordIndex)];
        int[] r = new int[recordStore.getRecord(recordIndex, bytes, 0)];
        for (int i = 0; i < r.length; i++) {
            r[i] = bytes[i];
        }

        recordIndex++;
        return r;
    }

    private static boolean[] readBoolArray() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] bytes = new byte[recordStore.getRecordSize(recordIndex)];
        boolean[] b = new boolean[recordStore.getRecord(recordIndex, bytes, 0)];
        for (int i = 0; i < b.length; i++)
            b[i] = bytes[i] == 1;

        recordIndex++;
        return b;
    }

    private static short[][] readBoardArray() throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] bytes = new byte[recordStore.getRecordSize(recordIndex)];
        recordStore.getRecord(recordIndex, bytes, 0);
        int k = 0;
        short[][] r = new short[BOARD_SIZE][BOARD_SIZE];
        for (int i = 0; i < BOARD_SIZE; i++) {
            for (int j = 0; j < BOARD_SIZE; j++) {
                r[i][j] = bytes[k++];
            }
        }

        recordIndex++;
        return r;
    }

    /**
     * Reads the level, difficulty, name and best score; the remaining fields depend on twoPlayers
     * and must follow the layout used when the store was written.
     */
    private static void loadHeader(String recordName) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        recordStore = RecordStore.openRecordStore(recordName, false);
        levelIndex = readInt();
        playerNameIndex = readInt();
        playerName = readString();
        playerScore = readInt();
        if (twoPlayers) {
            enemyScore = readInt();
            opponentNameIndex = readInt();
            opponentName = readString();
        } else {
            hitHistory = readBoardArray();
        }

        recordStore.closeRecordStore();
    }

    private static void loadState(String recordName) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        recordStore = RecordStore.openRecordStore(recordName, false);
        board = readBoardArray();
        enemyBoard = readBoardArray();
        playerShipRows = readIntArray();
        playerShipCols = readIntArray();
        enemyShipRows = readIntArray();
        enemyShipCols = readIntArray();
        enemyShipCellsLeft = readIntArray();
        playerShipCellsLeft = readIntArray();
        playerShipVertical = readBoolArray();
        enemyShipVertical = readBoolArray();
        playerHitRows = readIntArray();
        playerHitCols = readIntArray();
        enemyHitRows = readIntArray();
        enemyHitCols = readIntArray();
        playerHitCount = readInt();
        enemyHitCount = readInt();
        resumeSubState = readInt();
        activeBoardIndex = readInt();
        playerTurns = readInt();
        coins2 = readInt();
        playerRunningScore = readInt();
        enemyShipsSunk = readInt();
        playerHitStreak = readInt();
        comboMultiplier = readInt();
        playerDamage = readInt();
        playerHitPoints = readInt();
        enemyRunningScore = readInt();
        enemyHitPoints = readInt();
        playerShipsSunk = readInt();
        computerHitStreak = readInt();
        computerMultiplier = readInt();
        enemyDamage = readInt();
        enemyWins = (short)readInt();
        playerWins = (short)readInt();
        // The heat map and aiSearching are present only when twoPlayers is off, and the bonus
        // and ability records only in Salvo; the flags must match those used at save time
        // or later records are misread.
        if (!twoPlayers) {
            heatMap = readBoardArray();
            aiSearching = readBoolean();
        }

        if (salvoMode) {
            playerAbilityCounts = readIntArray();
            computerAbilityCounts = readIntArray();
            playerAbilityCooldown = readInt();
            computerAbilityCooldown = readInt();
        }

        recordStore.closeRecordStore();
    }

    private static void loadSlot(int i) {
        try {
            recordIndex = 2;
            switch (i) {
            case 0: {
                String recordName = salvoMode ? "LS" : "LC";
                loadHeader(recordName);
                break;
            }
            case 1:
                // The store name comes from the salvoMode and twoPlayers flags together, giving
                // four separate save slots.
                String recordName_1 = salvoMode ? (twoPlayers ? "GSM" : "GS") : (twoPlayers ? "GCM" : "GC");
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
            if (recordStore.getNumRecords() > 0) {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("Op");
                recordStore = RecordStore.openRecordStore("Op", true);
            }

            writeBoolean(vibrationEnabled);
            writeInt(currentTextId);
            recordStore.closeRecordStore();
            hasOptions = true;
            return;
        } catch (RecordStoreFullException e) {
            returnState = screenState == 13 ? 11 : 2;
            i = 1;
        } catch (Exception e) {
            i = 1;
        }

        hasOptions = i != 0;
    }

    private static void loadOptions() {
        try {
            recordIndex = 1;
            recordStore = RecordStore.openRecordStore("Op", false);
            vibrationEnabled = readBoolean();
            currentTextId = readInt();
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    private static int readSavedLevel(String recordName, boolean readFrom) {
        if (readFrom) {
            recordIndex = 2;
            int r = 0;
            try {
                recordStore = RecordStore.openRecordStore(recordName, false);
                r = readInt();
                recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }

            return r;
        } else {
            return -1;
        }
    }

    private static void loadSavedLevels() {
        maxClassicLevel = readSavedLevel("LC", hasLcStore);
        maxSalvoLevel = readSavedLevel("LS", hasLsStore);
        savedClassicLevel = readSavedLevel("GC", hasGcStore);
        savedSalvoLevel = readSavedLevel("GS", hasGsStore);
        readSavedLevel("GCM", hasGcmStore);
        readSavedLevel("GSM", hasGsmStore);
    }

    private static boolean isStoreIntact(String recordName) {
        boolean r = true;

        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            byte[] bytes = new byte[recordStore.getRecordSize(1)];
            recordStore.getRecord(1, bytes, 0);
            if (bytes[0] == 1) r = false;
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        return r;
    }

    private static void removeStaleStores() {
        try {
            if (hasLcStore && !isStoreIntact("LC")) {
                RecordStore.deleteRecordStore("LC");
                hasLcStore = false;
            }

            if (hasLsStore && !isStoreIntact("LS")) {
                RecordStore.deleteRecordStore("LS");
                hasLsStore = false;
            }

            if (hasGsStore && !isStoreIntact("GS")) {
                RecordStore.deleteRecordStore("GS");
                hasGsStore = false;
            }

            if (hasGcStore && !isStoreIntact("GC")) {
                RecordStore.deleteRecordStore("GC");
                hasGcStore = false;
            }

            if (hasGsmStore && !isStoreIntact("GSM")) {
                RecordStore.deleteRecordStore("GSM");
                hasGsmStore = false;
            }

            if (hasGcmStore && !isStoreIntact("GCM")) {
                RecordStore.deleteRecordStore("GCM");
                hasGcmStore = false;
            }
        } catch (RecordStoreException e) {
        }
    }

    private static void placeShips() {
        Random random = new Random(System.currentTimeMillis());
        for (short shipIndex = 0; shipIndex <= 4; shipIndex++) {
            int row;
            int col;
            boolean orientation;
            do {
                row = Math.abs(random.nextInt() % 10);
                col = Math.abs(random.nextInt() % 10);
                orientation = random.nextInt() % 2 == 0;
                random.setSeed(System.currentTimeMillis());
            } while (!placePiece(enemyBoard, enemyShipRows, enemyShipCols, enemyShipVertical, row, col, shipLengths, shipIndex, orientation));
        }

    }

    // Moves one randomly chosen enemy ship that has not been hit yet to a new spot.
    private static boolean placeRemainingShips() {
        Random random = new Random(System.currentTimeMillis());
        short[] candidates = new short[5];
        int candidateCount = 0;
        boolean placed = false;

        for (short ship = 0; ship <= 4; ship++) {
            // A ship counts as untouched when enemyShipCellsLeft still equals its full length.
            if (enemyShipCellsLeft[ship] == shipLengths[ship]) {
                candidates[candidateCount++] = ship;
            }
        }

        while (!placed && candidateCount > 0) {
            int pick = Math.abs(random.nextInt() % candidateCount);
            short ship = candidates[pick];

            for (int k = pick + 1; k < candidateCount; k++) {
                candidates[k - 1] = candidates[k];
            }

            candidateCount--;
            int oldX = enemyShipRows[ship];
            int oldY = enemyShipCols[ship];
            boolean oldOrientation = enemyShipVertical[ship];
            int col = Math.abs(random.nextInt() % 10);
            boolean orientation = random.nextInt() % 2 == 0;
            int attempts = 100;

            while (attempts > 0 && !placed) {
                int row = 0;
                while (row < BOARD_SIZE && !placed) {
                    if (!(placed = placePiece(enemyBoard, enemyShipRows, enemyShipCols, enemyShipVertical, row, col, shipLengths, ship, orientation))) {
                        placed = placePiece(enemyBoard, enemyShipRows, enemyShipCols, enemyShipVertical, row, col, shipLengths, ship, !orientation);
                    }

                    row++;
                    attempts--;
                }

                col = (col + 1) % 10;
            }

            if (placed) {
                clearPiece(enemyBoard, oldX, oldY, oldOrientation);
            }
        }

        return placed;
    }

    private static void computeMaxCell(short[][] cells) {
        maxValue = -100;
        maxCount = 0;
        for (int i = 0; i < BOARD_SIZE; i++) {
            for (int j = 0; j < BOARD_SIZE; j++) {
                if (cells[i][j] > maxValue) {
                    maxValue = cells[i][j];
                    maxCount = 1;
                } else if (cells[i][j] == maxValue) {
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
        skip = Math.abs((random = new Random(System.currentTimeMillis())).nextInt() % maxCount);

        for (row = 0; row < BOARD_SIZE && found == 0; row++) {
            for (col = 0; col < BOARD_SIZE && found == 0; col++) {
                if (heatMap[row][col] == maxValue) {
                    found = skip == 0 ? 1 : 0;
                    skip--;
                }
            }
        }

        enemyTargetRow = row - 1;
        enemyTargetCol = col - 1;
    }

    // Cell codes on the heat map: -100 miss, -101 hit, -102 sunk.
    private static void pickRandomCell() {
        int found = 0;
        Random random = null;
        short cell = 0;
        int row = 0;
        int col = 0;
        random = new Random(System.currentTimeMillis());

        do {
            row = Math.abs(random.nextInt() % 10);
            col = Math.abs(random.nextInt() % 10);
            cell = heatMap[row][col];
            if (cell != -100 && cell != -101 && cell != -102) {
                found = 1;
                enemyTargetRow = row;
                enemyTargetCol = col;
            }
        } while(found == 0);

    }

    private static void addToCell(int row, int col, int val) {
        if (row >= 0 && row < BOARD_SIZE && col >= 0 && col < BOARD_SIZE) {
            short cell;
            if ((cell = heatMap[row][col]) != -100 && cell != -101 && cell != -102 && cell != 100) {
                heatMap[row][col] += val;
            }
        }

    }

    private static void markMiss(int row, int col) {
        int i;
        int j;
        if (heatMap[row][col] == 100) {
            for (i = 0; i < BOARD_SIZE; i++) {
                for (j = 0; j < BOARD_SIZE; j++) {
                    if (heatMap[i][j] == 100) {
                        heatMap[i][j] = 0;
                    }
                }
            }
        }

        addToCell(row - 1, col, -2);
        addToCell(row + 1, col, -2);
        addToCell(row - 2, col, -1);
        addToCell(row + 2, col, -1);
        addToCell(row, col + 1, -2);
        addToCell(row, col - 1, -2);
        addToCell(row, col + 2, -1);
        addToCell(row, col - 2, -1);
        if (computerAbilityIndex != 1) {
            aiSearching = true;
        }

        heatMap[row][col] = -100;
    }

    private static void markHit(int row, int col) {
        for (int d = 1; d <= 3; d++) {
            addToCell(row - d, col, 6 - d);
            addToCell(row + d, col, 6 - d);
            addToCell(row, col - d, 6 - d);
            addToCell(row, col + d, 6 - d);
        }

        heatMap[row][col] = -101;
        aiSearching = false;
        // hitHistory counts hits per cell over time; updateHeatmap uses these counts later.
        hitHistory[row][col]++;
    }

    private static void markSunk(int row, int col) {
        heatMap[row][col] = -102;

        for (int d = 1; d <= 3; d++) {
            addToCell(row - d, col, d - 6);
            addToCell(row + d, col, d - 6);
            addToCell(row, col - d, d - 6);
            addToCell(row, col + d, d - 6);
        }

    }

    /**
     * Marks every cell of ship id as sunk; playerShipVertical[id] chooses whether the cells step along x
     * or along y.
     */
    private static void markShipSunk(int id) {
        int x = playerShipRows[id];
        int y = playerShipCols[id];

        for (int i = 0; i < shipLengths[id]; i++) {
            markSunk(x, y);
            if (playerShipVertical[id]) {
                x++;
            } else {
                y++;
            }
        }

        aiSearching = true;
    }

    private static void updateHeatmap() {
        computeMaxCell(hitHistory);
        if (maxValue > 0) {
            for (int i = 0; i < BOARD_SIZE; i++) {
                for (int j = 0; j < BOARD_SIZE; j++) {
                    heatMap[i][j] = (short)(6 * hitHistory[i][j] / maxValue);
                }
            }
        }

    }

    private static boolean containsCell(int val) {
        for (int i = 0; i < BOARD_SIZE; i++) {
            for (int j = 0; j < BOARD_SIZE; j++) {
                if (heatMap[i][j] == val) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Special attacks are only considered in Salvo, while there is no unresolved hit on heatMap
     * and computerAbilityCooldown is 0, and then only with a chance of
     * difficultyThresholds[levelIndex] percent.
     */
    private static void chooseSpecialAttack() {
        int r = 0;
        Random random = new Random(System.currentTimeMillis());
        if (!salvoMode) {
            r = 0;
        } else if (containsCell(-101)) {
            r = 0;
        } else if (computerAbilityCooldown > 0) {
            r = 0;
        } else if (Math.abs(random.nextInt() % 100) < difficultyThresholds[levelIndex]) {
            if (playerLastAbility == 4 && computerAbilityCounts[5] > 0) {
                r = 5;
            } else {
                int count = 0;
                int[] abilities = new int[6];
                int[] weights = new int[6];

                for (int ability = 1; ability <= 4; ability++) {
                    if (computerAbilityCounts[ability] > 0) {
                        abilities[count] = ability;
                        weights[count] = abilityWeights[ability - 1];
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
                                score = chooseAiTarget(2);
                                shipIndex = 1;
                                break;
                            case 3:
                                score = chooseAiTarget(3);
                                shipIndex = 2;
                                break;
                            case 4:
                                score = findBestArea(5, 5);
                                shipIndex = 3;
                                break;
                        }

                        if (score == 0) {
                            for (int m = k + 1; m < count; m++) {
                                abilities[m - 1] = abilities[m];
                                weights[m - 1] = weights[m];
                            }

                            count--;
                            k--;
                        } else {
                            // Abilities of less damaged ships get a higher weight.
                            weights[k] += score + (shipLengths[shipIndex] - enemyShipCellsLeft[shipIndex]) * 150;
                            rows[k] = enemyTargetRow;
                            cols[k] = enemyTargetCol;
                            total += weights[k];
                        }
                    }

                    // total is 0 only when every ability was dropped; then pick is 0 and no
                    // ability is chosen.
                    int pick = total > 0 ? Math.abs(new Random(System.currentTimeMillis()).nextInt() % total) : 0;
                    int sum = 0;

                    for (int k = 0; k < count && pick > sum; k++) {
                        sum += weights[k];
                        if (pick <= sum) {
                            computerAbilityIndex = abilities[k];
                            enemyTargetRow = rows[k];
                            enemyTargetCol = cols[k];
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
        short cell = heatMap[row][col];
        if (cell >= -9) {
            score = cell + 9;
        }

        return score;
    }

    // Finds the width x height area with the highest total score and stores its centre.
    private static int findBestArea(int width, int height) {
        int bestSum = -100;
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        int limitX = BOARD_SIZE - halfWidth;
        int limitY = BOARD_SIZE - halfHeight;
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

                if (sum > bestSum) {
                    bestXs[0] = cx;
                    bestYs[0] = cy;
                    bestCount = 1;
                    bestSum = sum;
                } else if (sum == bestSum) {
                    bestXs[bestCount] = cx;
                    bestYs[bestCount] = cy;
                    ++bestCount;
                }
            }
        }

        int pick = Math.abs(rand.nextInt()) % bestCount;
        enemyTargetRow = bestXs[pick];
        enemyTargetCol = bestYs[pick];
        return bestSum;
    }

    // Draws the screen of the current sub state and handles its key input for this frame.
    private static void drawScreen(Graphics graphics)
    {
        int clearValue;
        int k;
        if (blinkEnabled)
        {
            if (startTime + 360000L < System.currentTimeMillis())
            {
                gameEnded = false;
                returnState = 0;
                messages[0] = textTable[52];
                setScreenState(5);
            }
            if (blinkTimer % 10L >= 0L && blinkTimer % 10L <= 4L)
            {
                drawTextLine(graphics, 0, textTable[48], 125, 30, 24);
            }
        }
        switch (subState)
        {
            case 0:
                drawView(graphics, slideX, baseY, true);
                if (twoPlayers && boardSliding)
                {
                    boardSliding = advanceSlide(activeBoardIndex == 1);
                }
                else
                {
                    if (twoPlayers && activeBoardIndex == 1)
                    {
                        drawHitAnimations(graphics, playerHitRows, playerHitCols, playerHitCount);
                    }
                    else
                    {
                        drawHitAnimations(graphics, enemyHitRows, enemyHitCols, enemyHitCount);
                    }
                    if (hintIndex < 3 && (levelIndex == 0 || twoPlayers))
                    {
                        returnState = 0;
                        // The pre-increments consume three hint strings in one message: with
                        // hintIndex at 0 it joins hintTexts[0], [1] and [2] and leaves hintIndex
                        // at 3, which ends this branch on the next frame.
                        messages[0] = new StringBuffer().append(hintTexts[hintIndex]).append(" ").
                                append(hintTexts[++hintIndex]).append(hintTexts[
                                        ++hintIndex]).toString();
                        hintIndex++;
                        applySubState(4);
                    }
                    else
                    {
                        if (countActiveShips() == 5)
                        {
                            if (placementMode == 1)
                            {
                                if (hintIndex < 5 && levelIndex == 0)
                                {
                                    returnState = 0;
                                    // Two more hints are joined here; with hintIndex at 3 this
                                    // reads hintTexts[3] and [4] and leaves hintIndex at 5, so the
                                    // check above stops matching.
                                    messages[0] = new StringBuffer().append(hintTexts[hintIndex]).append(hintTexts[
                                            ++hintIndex]).toString();
                                    hintIndex++;
                                    applySubState(4);
                                }
                                else if (newWeaponIndex <= 5 && levelIndex != 0 && salvoMode)
                                {
                                    announceNewWeapon();
                                }
                                else
                                {
                                    setMessages(textTable[8], textTable[9]);
                                    if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x2000) != 0 || (
                                            inputFlags & 256) != 0)
                                    {
                                        newWeaponIndex = 1;
                                        if (twoPlayers && activeBoardIndex == 0)
                                        {
                                            activeBoardIndex = 1;
                                            cursorCol = 0;
                                            cursorRow = 0;
                                            placeVertical = true;
                                            drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                            // The hint counter is reset only while neither side
                                            // has any wins, so hints are shown again only before
                                            // any round has been won.
                                            if (enemyWins == 0 && playerWins == 0)
                                            {
                                                hintIndex = 0;
                                            }
                                            currentShip = 0;
                                            boardSliding = true;
                                            setMessages("", textTable[3]);
                                        }
                                        else
                                        {
                                            if (twoPlayers)
                                            {
                                                drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                            }
                                            stopMusicAsync();
                                            inMenu = false;
                                            applySubState(1);
                                        }
                                        inputFlags = 0;
                                    }
                                    else if ((inputFlags & 16384) != 0)
                                    {
                                        currentShip = 4;
                                        applySubState(8);

                                        inputFlags = 0;
                                    }
                                }
                            }
                            else if (placementMode == 3)
                            {
                                if (twoPlayers)
                                {
                                    drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                    isFinished = true;
                                    drawHitMarkers(screenGraphics);
                                }
                                applySubState(3);
                                boardSliding = true;
                                placementMode = 1;
                            }
                            else if (placementMode == 2)
                            {
                                if (twoPlayers)
                                {
                                    drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                    isFinished = true;
                                    drawHitMarkers(screenGraphics);
                                }
                                applySubState(2);
                                boardSliding = true;
                                placementMode = 1;
                            }
                        }
                        else
                        {
                            if (placementMode == 1 && !placementMusicStarted)
                            {
                                placementMusicStarted = true;
                                startMusicThread(9);
                            }
                            drawShipPlacement(graphics, currentShip);
                            moveCursor();
                            if ((inputFlags & 0x2000) != 0 || (inputFlags & 256) != 0 || (
                                    inputFlags & 0x8000) != 0)
                            {
                                if (twoPlayers && activeBoardIndex == 1)
                                {
                                    // The second board in two-player mode uses the enemy arrays;
                                    // every other case places on the player's own board. currentShip
                                    // advances only when the piece fits, so a rejected spot keeps
                                    // the same ship selected.
                                    if (placePiece(enemyBoard, enemyShipRows, enemyShipCols, enemyShipVertical, cursorRow,
                                            cursorCol, shipLengths, currentShip, placeVertical))
                                    {
                                        drawShip(screenGraphics, currentShip, enemyShipRows[currentShip],
                                                enemyShipCols[currentShip], enemyShipVertical[currentShip], false);
                                        currentShip++;
                                    }
                                }
                                else if (placePiece(board, playerShipRows, playerShipCols, playerShipVertical,
                                        cursorRow, cursorCol, shipLengths, currentShip, placeVertical))
                                {
                                    drawShip(screenGraphics, currentShip, playerShipRows[currentShip],
                                            playerShipCols[currentShip], playerShipVertical[currentShip], false);
                                    currentShip++;
                                }
                                inputFlags = 0;
                            }
                        }
                    }
                }
                drawMessages(graphics);

                return;
            case 1:
                menuMusicStarted = false;
                baseY = 0;
                slideX = 0;
                if (!twoPlayers)
                {
                    placeShips();
                }
                else
                {
                    isFinished = true;
                }
                if (fromMenu)
                {
                    applySubState(2);
                }
                else
                {
                    applySubState(3);
                    boardSliding = true;
                }
                drawImageFrame(screenGraphics, 14, 0, 0, 0);
                drawShips(screenGraphics, false);
                drawHitMarkers(screenGraphics);

                return;
            case 2:
                drawView(graphics, slideX, baseY, !isFinished);
                if (boardSliding)
                {
                    boardSliding = advanceSlide(true);
                }
                else
                {
                    if (isFinished)
                    {
                        showNameMessage();
                    }
                    else if (awaitingShot)
                    {
                        drawHitAnimations(graphics, enemyHitRows, enemyHitCols, enemyHitCount);
                        try
                        {
                            if (blinkTimer % 10L > 0L && blinkTimer % 10L < 5L)
                            {
                                for (k = 0; k < lastTurnShotCount; k++)
                                {
                                    drawTileOutline(graphics, lastTurnShotRows[k], lastTurnShotCols[k],
                                            0, 15597568);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        if ((inputFlags & 0x2000) == 0 && (inputFlags & 0x8000) == 0)
                        {
                            moveAim(playerAbilityIndex);
                        }
                        else
                        {
                            // Ending the shot view redraws the board image, sets slideX to 212 and
                            // pauses so advanceSlide scrolls to the other board before the next
                            // turn starts.
                            lastTurnShotCount = 0;
                            drawImageFrame(screenGraphics, 14, 0, 0, 0);
                            slideX = 212;
                            drawHitMarkers(screenGraphics);
                            activeBoardIndex = 1;
                            drawShips(screenGraphics, true);
                            activeBoardIndex = 0;
                            aimCol = 5;
                            aimRow = 5;
                            awaitingShot = false;
                            boardSliding = true;
                            String title;
                            String subtitle;
                            // The second caption is shown only when there are bonus units left and
                            // playerAbilityCooldown has dropped to zero or below.
                            if (salvoMode && anyPositive(playerAbilityCounts) && playerAbilityCooldown <= 0)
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
                    else if (!weaponHintShown && salvoMode && (levelIndex == 0 || twoPlayers))
                    {
                        weaponHintShown = true;
                        returnState = 2;
                        messages[0] = hintTexts[6];
                        applySubState(4);
                    }
                    else
                    {
                        drawHitAnimations(graphics, playerHitRows, playerHitCols, playerHitCount);
                        if (!shotInFlight)
                        {
                            // handleKeyInput returning true means a shot has been chosen; the frames
                            // after that run drawShotAnimation until it reports false, at which
                            // point the shot is applied.
                            shotInFlight = handleKeyInput();
                            if (shotInFlight)
                            {
                                setMessages("", "");
                                pauseTimer = 10;
                            }
                            drawAimMarker(graphics, true);
                        }
                        else
                        {
                            shotInFlight = drawShotAnimation(graphics, aimRow, aimCol, playerAbilityIndex);
                            if (!shotInFlight)
                            {
                                String title;
                                String subtitle;
                                if (salvoMode && anyPositive(playerAbilityCounts) && playerAbilityCooldown <= 0)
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
                                fireWithPattern(screenGraphics, enemyBoard, aimRow, aimCol,
                                        playerAbilityIndex);
                                if (playerHitShip && playerSankShip)
                                {
                                    startMusicThread(11);
                                    // One message is built per ship recorded in sunkShips;
                                    // messageIndex counts them up and is then stepped back so it
                                    // points at the last filled message, which sub state 4 shows
                                    // first.
                                    for (k = 0; k < sunkShipCount; k++)
                                    {
                                        messages[k] = new StringBuffer( ).append( " ").
                                                append(textTable[23]).append(shipNames[
                                                        sunkShips[k]]).append(textTable[
                                                        24]).toString();

                                        messageIndex++;
                                    }
                                    messageIndex--;
                                    // returnState is the sub state that sub state 4 returns to after
                                    // the messages: 5 ends the round, 2 keeps the player's turn
                                    // after a plain hit, and 3 hands over after a special shot.
                                    if (areAllShipsSunk())
                                    {
                                        applySubState(5);

                                        returnState = 5;
                                        StringBuffer sb = new StringBuffer();
                                        String[] arr = messages;
                                        sb.append(arr[0]);
                                        arr[0] = sb.append(textTable[25]).toString();
                                    }
                                    else if (playerAbilityIndex == 0)
                                    {
                                        returnState = 2;
                                    }
                                    else
                                    {
                                        if (twoPlayers)
                                        {
                                            isFinished = true;
                                        }
                                        returnState = 3;
                                        isGameOver = true;
                                    }
                                    applySubState(4);
                                }
                                // A miss, or any special shot, passes the turn to the opponent
                                // unless a message screen is already pending; a plain miss also
                                // lowers playerAbilityCooldown.
                                if ((!playerHitShip || playerAbilityIndex != 0) && subState != 4)
                                {
                                    if (playerAbilityIndex == 0)
                                    {
                                        playerAbilityCooldown--;
                                    }
                                    // Within this branch subState is 2 unless a call above changed
                                    // it, so playerTurns counts turns that end here on the player's
                                    // side.
                                    if (subState == 2)
                                    {
                                        playerTurns++;
                                    }
                                    if (twoPlayers)
                                    {
                                        isFinished = true;
                                    }
                                    applySubState(3);
                                }
                                if (playerHitShip)
                                {
                                    playerHitShip = false;
                                }
                            }
                        }
                    }
                }
                if (salvoMode && subState == 2)
                {
                    drawSlot(graphics, playerAbilityIndex);
                }
                // The back key opens the pause menu (sub state 6) only when no shot animation is
                // running; resumeSubState keeps the sub state to go back to.
                if ((inputFlags & 0x4000) != 0 && !shotInFlight && subState == 2)
                {
                    resumeSubState = subState;
                    if (!boardSliding)
                    {
                        applySubState(6);
                    }
                    drawView(graphics, slideX, baseY, false);
                    inputFlags = 0;
                }
                if (!boardSliding)
                {
                    drawStatusPanel(graphics, playerShipCellsLeft);
                }
                drawMessages(graphics);

                return;
            case 3:
                drawView(graphics, slideX, baseY, !isFinished);
                if (boardSliding)
                {
                    boardSliding = advanceSlide(false);
                }
                else
                {
                    if (isFinished)
                    {
                        showNameMessage();
                    }
                    else if (awaitingShot)
                    {
                        drawHitAnimations(graphics, playerHitRows, playerHitCols, playerHitCount);
                        try
                        {
                            if (blinkTimer % 10L > 0L && blinkTimer % 10L < 5L)
                            {
                                for (k = 0; k < lastTurnShotCount; k++)
                                {
                                    drawTileOutline(graphics, lastTurnShotRows[k], lastTurnShotCols[k],
                                            0, 15597568);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        if ((inputFlags & 0x2000) == 0 && (inputFlags & 0x8000) == 0)
                        {
                            moveAim(computerAbilityIndex);
                        }
                        else
                        {
                            lastTurnShotCount = 0;
                            drawImageFrame(screenGraphics, 14, 0, 0, 0);
                            slideX = 212;
                            drawHitMarkers(screenGraphics);
                            activeBoardIndex = 0;
                            drawShips(screenGraphics, true);
                            activeBoardIndex = 1;
                            aimCol = 5;
                            aimRow = 5;
                            awaitingShot = false;
                            boardSliding = true;
                            if (twoPlayers)
                            {
                                moveAim(computerAbilityIndex);
                                updateCamera();
                            }
                            String title;
                            String subtitle;
                            // The opponent's side uses computerAbilityCounts and computerAbilityCooldown
                            // just as the player's side uses playerAbilityCounts and
                            // playerAbilityCooldown.
                            if (salvoMode && anyPositive(computerAbilityCounts) && computerAbilityCooldown <= 0)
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
                    else if (!secondWeaponHintShown && salvoMode && twoPlayers)
                    {
                        secondWeaponHintShown = true;
                        returnState = 3;
                        messages[0] = hintTexts[6];
                        applySubState(4);
                    }
                    else if (!twoPlayers && !enemyFirstHintShown)
                    {
                        returnState = 3;
                        messages[0] = hintTexts[7];
                        enemyFirstHintShown = true;
                        applySubState(4);
                    }
                    else
                    {
                        drawHitAnimations(graphics, enemyHitRows, enemyHitCols, enemyHitCount);
                        if (!shotInFlight)
                        {
                            if (twoPlayers)
                            {
                                // A second human player picks the shot by key; otherwise the
                                // computer picks unless computerAimed is set, in which case the shot is
                                // started at once and the flag is cleared.
                                shotInFlight = handleKeyInput();

                                drawAimMarker(graphics, true);
                            }
                            else if (!computerAimed)
                            {
                                runComputerTurn();
                            }
                            else
                            {
                                computerAimed = false;
                                shotInFlight = true;
                            }
                            if (shotInFlight)
                            {
                                setMessages("", "");
                                pauseTimer = 10;
                            }
                        }
                        else
                        {
                            shotInFlight = drawShotAnimation(graphics, enemyTargetRow, enemyTargetCol,
                                    computerAbilityIndex);
                            if (!shotInFlight)
                            {
                                fireWithPattern(screenGraphics, board, enemyTargetRow, enemyTargetCol,
                                        computerAbilityIndex);
                                if (twoPlayers)
                                {
                                    String title;
                                    String subtitle;
                                    if (salvoMode && anyPositive(computerAbilityCounts) && computerAbilityCooldown <= 0)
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
                                // computerHitShip together with computerSankShip means this shot
                                // sank a ship; the text differs between a second human player and
                                // the computer.
                                if (computerHitShip && computerSankShip)
                                {
                                    if (twoPlayers)
                                    {
                                        startMusicThread(11);
                                        for (int idx = 0; idx < sunkShipCount; idx++)
                                        {
                                            messages[idx] = new StringBuffer().append(textTable[
                                                    23]).append(
                                                    shipNames[sunkShips[idx]]).append(
                                                    textTable[24]).toString();

                                            messageIndex++;
                                        }
                                    }
                                    else
                                    {
                                        startMusicThread(10);
                                        for (int idx = 0; idx < sunkShipCount; idx++)
                                        {
                                            messages[idx] = new StringBuffer().append(" ").append(
                                                    textTable[26]).append(
                                                    shipNames[sunkShips[idx]]).toString();
                                            if (!twoPlayers && salvoMode && abilityWasActive[mapShipToAbility(
                                                    sunkShips[idx])])
                                            {
                                                messages[idx] = new StringBuffer().append(
                                                        messages[idx]).append(textTable[31]).append(
                                                        weaponNames[mapShipToAbility(sunkShips[idx])]).toString();
                                            }
                                            messageIndex++;
                                        }
                                    }
                                    messageIndex--;
                                    if (areAllShipsSunk())
                                    {
                                        returnState = 5;
                                        if (twoPlayers)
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
                                        returnState = 3;
                                    }
                                    else
                                    {
                                        if (twoPlayers)
                                        {
                                            isFinished = true;
                                        }
                                        returnState = 2;
                                        isGameOver = true;
                                    }
                                    applySubState(4);
                                }
                                else if (computerAbilityIndex == 4 && !twoPlayers)
                                {
                                    arr = messages;
                                    clearValue = 0;
                                    title = textTable[28];
                                    arr[clearValue] = title;

                                    returnState = 2;
                                    applySubState(4);
                                }
                                else if (computerAbilityIndex == 5)
                                {
                                    arr = messages;
                                    clearValue = 0;
                                    title = textTable[32];
                                    arr[clearValue] = title;

                                    returnState = 2;
                                    applySubState(4);
                                }
                                // As on the player's side, a miss or special shot hands the turn
                                // back to sub state 2 unless a message is pending, and a plain
                                // miss lowers computerAbilityCooldown.
                                if ((!computerHitShip || computerAbilityIndex != 0) && subState != 4)
                                {
                                    if (computerAbilityIndex == 0)
                                    {
                                        computerAbilityCooldown--;
                                    }
                                    if (twoPlayers)
                                    {
                                        isFinished = true;
                                    }
                                    applySubState(2);
                                }
                                if (computerHitShip)
                                {
                                    computerHitShip = false;
                                }
                                if (computerAbilityIndex != 0)
                                {
                                    if (!twoPlayers)
                                    {
                                        computerAbilityCounts[computerAbilityIndex]--;
                                    }
                                    computerAbilityIndex = 0;
                                }
                                if (boardSliding)
                                {
                                    slideX = 212;
                                }
                            }
                        }
                    }
                }
                if (salvoMode && twoPlayers && subState == 3)
                {
                    drawSlot(graphics, computerAbilityIndex);
                }
                if ((inputFlags & 0x4000) != 0 && !shotInFlight && subState == 3)
                {
                    resumeSubState = subState;
                    if (!boardSliding)
                    {
                        applySubState(6);
                    }

                    inputFlags = 0;
                }
                if (twoPlayers)
                {
                    if (!boardSliding)
                    {
                        drawStatusPanel(graphics, enemyShipCellsLeft);
                    }
                }
                else if (!boardSliding)
                {
                    drawStatusPanel(graphics, playerShipCellsLeft);
                }
                drawMessages(graphics);

                return;
            case 4:
                drawNameBox(graphics, messages[messageIndex]);
                if ((inputFlags & 0x2000) != 0 || (inputFlags & 0x8000) != 0 || (
                        inputFlags & 256) != 0)
                {
                    // Messages are stepped through from the last back to index 0; only after the
                    // first one is confirmed does returnState pick the next sub state.
                    if (messageIndex > 0)
                    {
                        messageIndex--;
                    }
                    else
                    {
                        isGameOver = false;
                        messageIndex = 0;
                        sunkShipCount = 0;
                        // returnState 0 means the tutorial returned to placement, so the next ship
                        // type is taken up.
                        if (returnState == 0)
                        {
                            newWeaponIndex++;
                        }
                        applySubState(returnState);
                        if (playerSankShip)
                        {
                            playerSankShip = false;
                        }
                        if (computerSankShip)
                        {
                            computerSankShip = false;
                        }
                    }
                    inputFlags = 0;
                }
                drawMessages(graphics);

                return;
            case 5:
                if (allShipsSunk)
                {
                    playerWins++;
                }
                else
                {
                    startMusicThread(9);
                    if (twoPlayers)
                    {
                        enemyWins++;
                    }
                }
                applySubState(10);

                return;
            case 6:
                drawView(graphics, slideX, baseY, false);
                drawPanel(graphics, 3, 115, 122, lineHeight + 9, true, true);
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
                drawView(graphics, slideX, baseY, true);
                if (boardSliding)
                {
                    if (twoPlayers)
                    {
                        boardSliding = advanceSlide(activeBoardIndex == 1);
                    }
                    else
                    {
                        boardSliding = advanceSlide(false);
                    }
                }
                else
                {
                    if (twoPlayers && activeBoardIndex == 1)
                    {
                        drawHitAnimations(graphics, playerHitRows, playerHitCols, playerHitCount);
                        cursorRow = enemyShipRows[currentShip];
                        cursorCol = enemyShipCols[currentShip];
                        placeVertical = enemyShipVertical[currentShip];
                    }
                    else
                    {
                        drawHitAnimations(graphics, enemyHitRows, enemyHitCols, enemyHitCount);
                        cursorRow = playerShipRows[currentShip];
                        cursorCol = playerShipCols[currentShip];
                        placeVertical = playerShipVertical[currentShip];
                    }
                    drawShipPlacement(graphics, currentShip);
                    if (placementMode == 1 && !placementMusicStarted)
                    {
                        startMusicThread(9);
                        placementMusicStarted = true;
                    }
                    // The two move-hint flags make sure the repositioning hint is shown only
                    // once per board; hintIndex 5 skips the placement hints that follow.
                    if (!moveHintShown && activeBoardIndex == 0)
                    {
                        returnState = 8;
                        messages[0] = hintTexts[5];
                        hintIndex = 5;
                        moveHintShown = true;
                        applySubState(4);
                    }
                    else if (!secondMoveHintShown && activeBoardIndex == 1)
                    {
                        returnState = 8;
                        messages[0] = hintTexts[5];
                        hintIndex = 5;
                        secondMoveHintShown = true;
                        applySubState(4);
                    }
                    else
                    {
                        int newFlags;
                        if ((inputFlags & 0x4) != 0 || (inputFlags & 0x80) != 0)
                        {
                            currentShip--;
                            if (currentShip < 0)
                            {
                                currentShip = 4;
                            }
                            newFlags = 0;
                            inputFlags = newFlags;
                        }
                        else if ((inputFlags & 0x8) != 0 || (inputFlags & 0x200) != 0)
                        {
                            currentShip++;
                            if (currentShip > 4)
                            {
                                currentShip = 0;
                            }
                            newFlags = 0;
                            inputFlags = newFlags;
                        }
                        else if ((inputFlags & 0x2000) != 0 || (inputFlags & 256) != 0 || (
                                inputFlags & 0x8000) != 0)
                        {
                            if (twoPlayers && activeBoardIndex == 1)
                            {
                                if (enemyShipCellsLeft[currentShip] == shipLengths[currentShip])
                                {
                                    clearPiece(enemyBoard, enemyShipRows[currentShip], enemyShipCols[currentShip],
                                            enemyShipVertical[currentShip]);
                                    enemyShipRows[currentShip] = -1;
                                    enemyShipCols[currentShip] = -1;
                                    applySubState(0);
                                    drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                }
                            }
                            else if (playerShipCellsLeft[currentShip] == shipLengths[currentShip])
                            {
                                clearPiece(board, playerShipRows[currentShip], playerShipCols[currentShip],
                                        playerShipVertical[currentShip]);
                                playerShipRows[currentShip] = -1;
                                playerShipCols[currentShip] = -1;
                                applySubState(0);
                                drawImageFrame(screenGraphics, 14, 0, 0, 0);
                            }
                            if (twoPlayers || playerShipCellsLeft[currentShip] == shipLengths[currentShip])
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
                            if (twoPlayers && activeBoardIndex == 1)
                            {
                                if (computerAbilityIndex == 5)
                                {
                                    computerAbilityCounts[5]++;
                                    computerAbilityCooldown = 0;
                                }
                                // placementMode 1 means the game is still in placement: go back there
                                // with the hints skipped; otherwise resume the shooting turn of
                                // the matching side.
                                if (placementMode == 1)
                                {
                                    hintIndex = 5;
                                    sub = 0;
                                }
                                else
                                {
                                    lastTurnShotCount = 0;
                                    awaitingShot = true;
                                    sub = 3;
                                }
                            }
                            else
                            {
                                if (playerAbilityIndex == 5)
                                {
                                    playerAbilityCounts[5]++;
                                    playerAbilityCooldown = 0;
                                }
                                if (!twoPlayers && placementMode == 1)
                                {
                                    hintIndex = 5;
                                    sub = 1;
                                }
                                else if (twoPlayers && placementMode == 1)
                                {
                                    hintIndex = 5;
                                    sub = 0;
                                }
                                else
                                {
                                    lastTurnShotCount = 0;
                                    if (twoPlayers)
                                    {
                                        awaitingShot = true;
                                    }
                                    sub = 2;
                                }
                            }
                            applySubState(sub);
                            boardSliding = true;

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
                    isSaving = false;
                    progress = 100;
                }
                else
                {
                    drawProgressScreen(graphics, textTable[33]);
                    // The save thread is started only once; progress reaching 100 with the store
                    // closed means saving is done, and menuCursor picks the screen to go to next.
                    if (progress == 0 && !isSaving)
                    {
                        saveKind = 1;
                        startSaveThread();
                    }
                }
                if (progress == 100 && !isSaving)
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
                    // damage counts and multipliers are reset and progress is saved first; in the
                    // demo (blinkEnabled) the level is not raised and the round ends with a message.
                    if (!twoPlayers && allShipsSunk && levelIndex < 9)
                    {
                        if (!blinkEnabled)
                        {
                            levelIndex++;
                        }
                        playerDamage = 0;
                        enemyDamage = 0;
                        comboMultiplier = 1;
                        computerMultiplier = 1;
                        saveKind = 0;
                        startSaveThread();
                        if (blinkEnabled)
                        {
                            returnState = 1;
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
                        if (twoPlayers)
                        {
                            applySubState(11);
                        }
                        else
                        {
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
                        // Confirming starts the next level with the damage counts and multipliers
                        // reset, the same as a win in single-player; the back key returns to the title.
                        levelIndex++;
                        playerDamage = 0;
                        enemyDamage = 0;
                        comboMultiplier = 1;
                        computerMultiplier = 1;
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
                menuChoice = 3;
                openedFromGame = true;
                return;
            default:
                return;
        }
    }

    private static int countOpenCells() {
        int result = subState == 2 ? 9 : 10;
        if (result == 10) {
            int col;
            for (col = 9; col > 0 && board[enemyTargetRow][col] == -1; --col)
                ;

            result = col;
        } else {
            int col;
            for (col = 0; col < 9 && enemyBoard[aimRow][col] == -1; ++col)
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

    private static void radarScan(short[][] cells, int row, final int col) {
        radarShips = new boolean[5];

        for (int r = row - 2; r < row - 2 + 4; ++r) {
            for (int c = col - 2; c < col - 2 + 4; ++c) {
                short type;
                if ((type = cells[r][c]) >= 0 && type <= 4) {
                    radarShips[type] = true;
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
                // On subState 2 the hit test reads the enemy board at the cursor (aimRow,
                // aimCol) rather than the row and col passed in; -1 and -100 both count as a
                // miss.
                hit = enemyBoard[aimRow][aimCol] != -1 && enemyBoard[aimRow][aimCol] != -100 ? 1 : 0;
            } else {
                hit = board[row][col] != -1 && board[row][col] != -100 ? 1 : 0;
            }

            if (!drawAnimationFrame(g, hit, hit == 1 ? cellX + 5 : cellX + 7, hit == 1 ? cellY - 5 : cellY - 17)) {
                if (hit == 1) {
                    int spriteId = 80 + (row * 10 + col);
                    int frame = new Random(System.currentTimeMillis()).nextInt() % 1 + 1;
                    int x = cellPixelX(row, col) + 10;
                    int y = cellPixelY(row, col) - 10;
                    drawFrame(g, spriteId, frame, x, y);
                } else {
                    drawFrame(g, 11, 2, cellPixelX(row, col) + 7, cellPixelY(row, col) - 3);
                }
                shotSoundPlayed = false;
                return false;
            } else {

                // shotSoundPlayed makes the hit or miss sound and the vibration play once per shot
                // rather than every frame the animation is drawn.
                if (!shotSoundPlayed) {
                    if (hit == 1) {
                        startMusicThread(6);
                        if (vibrationEnabled) {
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

                    shotSoundPlayed = true;
                }

                return true;
            }
        } else {
            ++frameCount;

            for (int seed = 0, dRow = -1; dRow <= 1; ++dRow) {
                for (int dCol = -1; dCol <= 1; ++dCol) {
                    // each surrounding tile starts after its own pseudo-random delay
                    if (frameCount > Math.abs((int) (seed * 1664525L + 1013904223L) % 18)) {
                        drawTileAt(g, 43 + seed, row, col, dRow, dCol);
                    }
                    ++seed;
                }
            }

            // The splash lasts 30 frames of frameCount; case 1 of drawShotAnimation resets frameCount
            // to 0 until the projectile passes the target column, so the count starts on impact.
            if (frameCount > 30) {
                shotSoundPlayed = false;
                return false;
            } else {
                if (!shotSoundPlayed) {
                    startMusicThread(6);
                    if (vibrationEnabled) {
                        vibrate(300);
                    }
                    shotSoundPlayed = true;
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

    private static boolean drawShotAnimation(Graphics g, int row, int col, int state) {
        boolean running = true;
        if (!drawInitialized) {
            if (state != 1) {
                startMusicThread(state);
            }
            loadShotSound(state, row, col);
            drawInitialized = true;
        }
        g.translate(offsetX, offsetY);
        if (state == 0 || state == 1) {
            boolean canAnimate = animFrame < 5 && (subState == 2 || twoPlayers) && blinkTimer % 2L == 0L;
            if (canAnimate) {
                drawAimMarker(g, false);
                ++animFrame;
            }
        }
        switch (state) {
            case 0:
                if (pauseTimer < 70) {

                    computeSlide(pauseTimer);
                    posY += cellPixelY(row, col);
                    posX += cellPixelX(row, col);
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
                    trailDy += (bufferHeight - 128) / 2;
                    drawFrame(g, 11, trailFrame, posX + trailDx,
                            128 * posX / 212 - 64 + (10 - row) * 128 / 10 + trailDy);
                    ++pauseTimer;
                } else {

                    running = drawMoveStep(g, row, col, false);
                }
                break;
            case 1:
                if (posX == 1000) {
                    posX = cellPixelX(row, 16);
                    posY = cellPixelY(row, 16);
                }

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

                if (subState == 2 && posX > cellPixelX(row, col - 1) * 100 || subState == 3 && posX < cellPixelX(row, col + 1) * 100) {
                    running = drawMoveStep(g, row, col, false);
                    break;
                }
                drawAnimationFrame(g, subState == 2 ? 6 : 5, posX / 100 + 2, posY / 100 - 4);
                break;

            case 4:
                if ((subState == 2 || twoPlayers) && animFrame < 30) {
                    if (blinkTimer % 10L < 0L || blinkTimer % 10L >= 5L) {
                        drawTileOutline(g, aimRow, aimCol, 4, 65280);
                        break;
                    }


                    for (int ship = 0; ship <= 4; ++ship) {
                        if (radarShips[ship]) {
                            if (subState == 2) {
                                drawShip(g, ship, enemyShipRows[ship], enemyShipCols[ship], enemyShipVertical[ship], false);
                            } else {
                                drawShip(g, ship, playerShipRows[ship], playerShipCols[ship], playerShipVertical[ship], false);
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


    private static void drawArrows(Graphics g, int row, int col, int color, int direction) {
        int cellX = cellPixelX(row, col + 1);
        int cellY = cellPixelY(row, col + 1);
        int x = cellX + 5 - 2;
        int y = cellY - 3;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;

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

    private static void drawSpinner(Graphics g, int x, int y) {
        g.drawLine(x + spinnerXOffsets[spinnerIndex], y, x + 32, y + spinnerYOffsets[spinnerIndex]);
        g.drawLine(x + 32, y + spinnerYOffsets[spinnerIndex], x + spinnerXEnds[spinnerIndex], y);
        g.drawLine(x + spinnerXEnds[spinnerIndex], y, x + 32, y + spinnerYEnds[spinnerIndex]);
        g.drawLine(x + spinnerXOffsets[spinnerIndex], y, x + 32, y + spinnerYEnds[spinnerIndex]);
        if (blinkTimer % 2L == 0L) {
            ++spinnerIndex;
            spinnerIndex %= spinnerXOffsets.length;
        }
    }

    private static void drawRings(Graphics g, int steps, int period) {
        int edgeX = cellPixelX(aimRow, aimCol + 1) - 6;
        int x = edgeX - 6;

        int y = cellPixelY(aimRow, aimCol + 1) - 3;
        int dx = circleX[(circleIndex + 2) % circleX.length] - circleX[circleIndex];
        int dy = circleY[(circleIndex + 2) % circleY.length] - circleY[circleIndex];
        int shade = 140 / steps;

        for (int i = 0; i <= steps; ++i) {
            g.setColor(0, 255 - shade * i, 0);
            g.drawLine(x, y, x + (circleX[circleIndex] + dx * i / steps), y + (circleY[circleIndex] + dy * i / steps));
        }

        if (period > 0 && blinkTimer % period == 0L) {
            circleIndex = (circleIndex + 1) % circleX.length;
        }

    }

    private static void drawAimMarker(Graphics g, boolean translate) {
        if (translate) {
            g.translate(offsetX, offsetY);
        }

        int mode = subState == 2 ? playerAbilityIndex : computerAbilityIndex;
        switch (mode) {
            case 0:
                // The marker blinks on ticks 0..4 of every ten, but stays on while idleTicks is 30
                // or less.
                if (blinkTimer % 10L >= 0L && blinkTimer % 10L <= 4L || idleTicks <= 30L) {
                    // markerX and markerY ease toward the target cell and are kept with 10
                    // fractional bits, hence the >> 10 when drawing.
                    markerX = snapValue(markerX, cellPixelX(aimRow, aimCol) + 5 + 1);
                    markerY = snapValue(markerY, cellPixelY(aimRow, aimCol) - 3 + 1);
                    // -101 and -100 on the cell under the cursor select the alternate marker frame
                    // 9.
                    if (subState == 2 && (enemyBoard[aimRow][aimCol] == -101 || enemyBoard[aimRow][aimCol] == -100) || subState == 3 && (board[aimRow][aimCol] == -101 || board[aimRow][aimCol] == -100)) {
                        drawFrame(g, 11, 9, markerX >> 10, markerY >> 10);
                    } else {
                        drawFrame(g, 11, 8, markerX >> 10, markerY >> 10);
                    }
                }
                break;

            case 3:
                if (activeBoardIndex == 0) {
                    // The three arrows move one column per two ticks along the row; markerY is
                    // reused here as a column index, so it no longer holds the pixel value of case
                    // 0.
                    if (blinkTimer % 2L == 0L) {
                        markerY = (arrowIndexA + 2) % 10;
                        arrowIndexA = (arrowIndexA + 1) % 10;
                        arrowIndexB = (arrowIndexB + 1) % 10;
                    }

                    drawArrows(g, aimRow, markerY, 60159, 1);
                    drawArrows(g, aimRow, arrowIndexA, 2293660, 1);
                    drawArrows(g, aimRow, arrowIndexB, 491541, 1);

                } else {
                    if (blinkTimer % 2L == 0L) {
                        // Counting down, the arrows are restarted at columns 9 and 8 when
                        // arrowIndexB reaches 0, so the % 10 never has to handle a negative index.
                        if (arrowIndexB == 0) {
                            arrowIndexA = 9;
                            arrowIndexB = 8;
                        }

                        markerY = (arrowIndexB - 2) % 10;
                        arrowIndexB = (arrowIndexB - 1) % 10;
                        arrowIndexA = (arrowIndexA - 1) % 10;
                    }

                    drawArrows(g, aimRow, markerY, 60159, 2);
                    drawArrows(g, aimRow, arrowIndexB, 2293660, 2);
                    drawArrows(g, aimRow, arrowIndexA, 491541, 2);
                }
                break;

            case 1:
                g.setColor(0x388F15);
                drawSpinner(g, cellPixelX(aimRow - 1, aimCol - 1) + 5, cellPixelY(aimRow - 1, aimCol - 1) + 3);
                drawTileOutline(g, aimRow, aimCol, 1, 0x388F15);
                break;

            case 2:
                if (blinkTimer % 2L == 0L) {
                    markerX = (arrowIndexA + 2) % 10;
                    arrowIndexA = (arrowIndexA + 1) % 10;
                    arrowIndexB = (arrowIndexB + 1) % 10;
                }

                drawArrows(g, markerX, aimCol, 60159, 0);
                drawArrows(g, arrowIndexA, aimCol, 2293660, 0);
                drawArrows(g, arrowIndexB, aimCol, 491541, 0);
                break;

            case 4:
                drawRings(g, 20, 1);
                if (blinkTimer % 10L >= 0L && blinkTimer % 10L <= 4L || idleTicks <= 30L) {
                    drawTileOutline(g, aimRow, aimCol, 4, 65280);
                }
                break;
        }

        if (translate) {
            g.translate(-offsetX, -offsetY);
        }
    }

    public final void paint(Graphics g) {
        if (interrupted) {
            g.setClip(0, 0, 128, 160);
            try {
                drawBackground(g, false);
            } catch (Exception e) {
                g.fillRect(0, 0, 128, 160);
            }

            lineStart = 0;
            drawMessageBox(g, textTable[11]);
            // No key yet: keep showing the message box and leave interrupted set.
            if (inputFlags == 0)
                return;
            try {
                drawBackground(g, false);
            } catch (Exception e) {
                g.fillRect(0, 0, 128, 160);
            }

            inputFlags = 0;
            interrupted = false;
            // Clearing listDrawn forces a scroll list to redraw fully on its next paint.
            listDrawn = false;
            drawMessages(g);
            restartMusic(false);
            return;
        }
        g.setClip(0, 0, 128, 160);

        switch (screenState) {
            case 0:
                // progress reaches 100 when the loading stage is complete; it is reset before
                // choosing the next screen so a later return to state 0 starts loading again.
                if (progress == 100) {
                    progress = 0;
                    if (!gameEnded) {
                        // firstLoad is true only on the first pass through loading, so options
                        // or state 13 are shown once and later passes go to the menu.
                        if (firstLoad) {
                            firstLoad = false;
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
                    // Before the first level, the level checkpoint (save kind 0) is written when the
                    // mode's level store (hasLsStore for Salvo, hasLcStore for Classic) is missing.
                    if (levelIndex == 0 && !twoPlayers && (salvoMode && !hasLsStore || !salvoMode && !hasLcStore)) {
                        saveKind = 0;
                        startSaveThread();
                    }
                    setScreenState(1);
                    break;
                }
                // For the first 3000 ms after logoStartTime the screen stays black; after that one
                // loading step runs per paint.
                if (currentTime - logoStartTime >= 3000L) {
                    if (progress > 0)
                        drawProgressScreen(g, textTable[16]);
                    try {
                        if (!gameEnded) {
                            progress = runSetupStage();
                        } else {
                            progress = runLoadStage();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                }
                if (firstLoad)
                    if (progress >= 40 && logoImage != null) {
                        g.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, 48, 0);
                    } else {
                        g.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, 48, 0);
                    }
                break;
            case 1:
                drawView(g, 0, 0, false);

                String str = twoPlayers ? "\\\\" : new StringBuffer().append(textTable[37]).append(" ")
                        .append(levelIndex + 1).append("\\\\").toString();

                String str2 = new StringBuffer().append(str).append("\\").toString();
                drawMessages(g);
                // Both frames are centred horizontally: 64 is half of the 128 pixel screen width,
                // minus half the frame width from frames.
                drawFrame(g, 9, playerNameIndex, 64 - frames[9][0][3] / 2,
                        14 + lineHeight * 2 - 4 + 4);

                drawFrame(g, 9, opponentNameIndex, 64 - frames[9][0][3] / 2,
                        14 + lineHeight * 7 - 4 + 4);

                drawText(g, 0,
                        new StringBuffer().append(str2).append(playerName).append("\\\\ ").append(textTable[12])
                                .append("\\\\\\ ").append(opponentName).toString(),
                        64, 16, 122, 1, false);

                if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x2000) != 0 ||
                        (inputFlags & 0x100) != 0) {
                    inputFlags = 0;
                    setScreenState(3);
                }

                progress = 0;
                break;
            case 2:
            case 13:
                drawMenu(g);
                inputFlags = 0;
                break;
            case 3:
                drawScreen(g);
                break;
            case 10:
                drawBackground(g, false);
            case 5:
                if (menuChoice == 2 || (blinkEnabled && isPromptOpen)) {
                    g.setClip(2, softKeyY, 64, 160);
                    drawImageFrame(g, 16, 0, 0, 0);

                    g.setClip(0, 0, 128, 160);
                }

                drawMessageBox(g, messages[0]);

                if (blinkEnabled && isPromptOpen)
                    setMessages("", textTable[3]);
                drawMessages(g);

                if ((inputFlags & 0x2000) == 0 && (inputFlags & 0x8000) == 0 &&
                        (inputFlags & 0x100) == 0) {
                    if (screenState == 10 && (inputFlags & 0x4000) != 0) {
                        setScreenState(2);
                        inputFlags = 0;
                    }
                    break;
                }
                if (namingSecondPlayer && nameTaken) {
                    nameTaken = false;
                    setScreenState(2);
                    setMessages(textTable[4], textTable[3]);
                    menuChoice = 2;
                } else if (blinkEnabled && !isPromptOpen) {
                    returnState = 4;
                    messages[0] = textTable[49];
                    setMessages("", textTable[3]);
                    drawMessages(g);
                    isPromptOpen = true;
                } else if (blinkEnabled && isPromptOpen) {
                    // State 5 returns to the screen stored in returnState; state 10 goes to state 4.
                    setScreenState((screenState == 5) ? returnState : 4);
                } else if (!blinkEnabled) {
                    setScreenState((screenState == 5) ? returnState : 4);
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
                        y += lineHeight / 2;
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
                if (twoPlayers) {
                    String s = (activeBoardIndex == 0) ? slot1Label : slot2Label;
                    str = new StringBuffer().append(s).append(": ").toString();
                }
                drawNameEntry(g);
                drawMessages(g);
                if (blinkTimer % 10L >= 0L && blinkTimer % 10L <= 4L) {
                    drawText(g, 0,
                            new StringBuffer().append(str).append(textTable[13]).toString(),
                            64, 110 - lineHeight * 3 - 5, 122, 17, false);
                }
                if (nameBuffer.length() > 0 &&
                        ((inputFlags & 0x2000) != 0 || (inputFlags & 0x8000) != 0)) {
                    // Names shorter than 3 characters are rejected with a message, and returnState 9
                    // brings the entry screen back after it.
                    if (nameBuffer.length() >= 3) {
                        // This is true only when twoPlayers is set and the second board is active,
                        // so the second name goes to opponentName and every other case to
                        // playerName.
                        if (twoPlayers && (!twoPlayers || activeBoardIndex != 0)) {
                            opponentName = nameBuffer.toString();
                        } else {
                            playerName = nameBuffer.toString();
                        }
                        if (twoPlayers && activeBoardIndex == 0) {
                            namingSecondPlayer = true;
                            activeBoardIndex = 1;
                            setScreenState(2);
                            setMessages(textTable[4], textTable[3]);
                            menuChoice = 2;
                        } else {
                            namingSecondPlayer = false;
                            gameEnded = true;
                            setScreenState(0);
                        }
                    } else {
                        messages[0] = textTable[34];
                        returnState = 9;
                        setMessages("", textTable[3]);
                        setScreenState(5);
                    }
                }
                inputFlags = 0;
                break;
            case 11:
                drawBackground(g, true);
                if (!soundAnswered) {
                    drawText(g, 0, textTable[14], 64, 160 - lineHeight * 3, 118, 1, false);
                    if ((inputFlags & 0x8000) != 0) {
                        soundEnabled = true;
                        soundAnswered = true;
                        setScreenState(11);
                    } else if ((inputFlags & 0x4000) != 0) {
                        soundEnabled = false;
                        soundAnswered = true;
                        setScreenState(11);
                    }
                    drawMessages(g);
                } else {
                    soundAnswered = false;
                    setScreenState(6);
                }
                inputFlags = 0;
                break;
            case 12:
                drawScoreTable(g, scoreTablePage);
                drawMessages(g);
                if ((inputFlags & 0x8000) != 0 || (inputFlags & 0x2000) != 0) {
                    if (scoreTablePage != 1) {
                        scoreTablePage = 1;
                    } else {
                        scoreTablePage = 0;
                        setScreenState(2);
                    }
                    inputFlags = 0;
                    break;
                }
                if ((inputFlags & 0x4000) != 0) {
                    if (scoreTablePage == 1) {
                        scoreTablePage = 0;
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
        if (blinkEnabled && screenState != 7 && screenState != 8 && screenState != 12) {
            if (blinkTimer % 10L >= 0L && blinkTimer % 10L <= 4L)
                drawTextLine(g, 0, textTable[48], 125, 30, 24);
        }
    }

    /**
     * Draws a text list that pages by whole screens. Redrawing happens only while listDrawn is
     * false, so a static page costs nothing on later paints.
     */
    private static void drawScrollList(Graphics g, int type) {
        scrollTop = 5;

        // Number of text lines shown on one page
        int pageLines = (160 - scrollTop) / lineHeight - 1;

        if ((inputFlags & 0x1) != 0 || (inputFlags & 0x20) != 0) {
            inputFlags = 0;
            listDrawn = false;
            lineStart -= pageLines;
            if (lineStart <= 0) {
                lineStart = 0;
            }
        } else if ((inputFlags & 0x2) != 0 || (inputFlags & 0x800) != 0) {
            inputFlags = 0;
            listDrawn = false;
            if (listLength - lineStart > pageLines) {
                lineStart += pageLines;
            }
        }
        if (!listDrawn) {
            if (screenState == 7 || screenState == 8) {
                listDrawn = true;
            }
            drawPanel(g, 0, 0, 128, pageLines * lineHeight + scrollTop, false, true);
            if ((type & 0x1) != 0) {
                wrapText(g, 0, lastMessage, 64, scrollTop + -lineHeight * lineStart, 116, type);
            } else {
                wrapText(g, 0, lastMessage, 5, scrollTop + -lineHeight * lineStart, 116, type);
            }
            drawPanel(g, 0, 0, 128, pageLines * lineHeight + scrollTop, true, false);
            g.setColor(11792);
            g.fillRect(0, pageLines * lineHeight + scrollTop, 128, 160);
            if (lineStart > 0) {
                int i = getCharWidth(toFontIndex(36) - 3);
                drawTextLine(g, 0, "$", 64 - i, softKeyY + 3, 1);
            }
            if (listLength - lineStart > pageLines) {
                int i = getCharWidth(toFontIndex(38) + 3);
                drawTextLine(g, 0, "&", 64 + i, softKeyY + 3, 1);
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
            listPrepared = false;
    }

    public static void setScreenState(int n) {
        screenState = n;

        switch (n) {
            case 0:
                inMenu = false;
                // Clearing menuMusicStarted makes the next entry to the menu start menu music again.
                menuMusicStarted = false;
                progress = 0;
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
                if (nameTaken) {
                    menuChoice = 2;
                    setMessages(textTable[4], textTable[3]);
                    returnState = 0;
                } else {
                    menuChoice = 0;
                    setMessages("", textTable[3]);
                }
                menuCursor = 0;
                loadSavedLevels();
                if (!menuMusicStarted) {
                    startMusicThread(5);
                    menuMusicStarted = true;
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
                menuMusicStarted = true;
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
                        : helpTexts[0];
                lineStart = 0;
                listDrawn = false;
                listPrepared = false;

                listLength = drawText(null, 0, lastMessage, 5, fontHeight, 116, 4, false);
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
     * Switches the in game sub state to n and sets up its messages and slideX. The previous sub
     * state is kept in i because coming from state 4 keeps slideX and the boards drawn flag.
     */
    private static void applySubState(int n) {
        int i = subState;
        subState = n;
        switch (n) {
            case 0:
                setMessages("", textTable[3]);
                break;
            case 8:
                setMessages(textTable[twoPlayers ? 4 : 9], textTable[3]);
                boardSliding = true;
                break;
            case 2:
                activeBoardIndex = 0;
                if (i != 4)
                    slideX = 212;
                playerAbilityIndex = 0;
                if (!awaitingShot && anyPositive(playerAbilityCounts) &&
                        playerAbilityCooldown <= 0) {
                    setMessages(textTable[10], salvoMode ? textTable[20] : "");
                    break;
                }
                if (twoPlayers && awaitingShot) {
                    setMessages(textTable[10], textTable[3]);
                    break;
                }
                setMessages(textTable[10], "");
                break;
            case 3:
                activeBoardIndex = 1;
                if (i != 4)
                    slideX = 128 + Math.abs(offsetX);
                computerAbilityIndex = 0;
                if (twoPlayers) {
                    if (!awaitingShot && anyPositive(computerAbilityCounts) &&
                            computerAbilityCooldown <= 0) {
                        setMessages(textTable[10], salvoMode ? textTable[20] : "");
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
                if (returnState == 0 || returnState == 8) {
                    stopMusicAsync();
                    placementMusicStarted = false;
                }
                if ((!computerHitShip || !computerSankShip) &&
                        (!playerHitShip || !playerSankShip)) {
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
                progress = 0;
                break;
            case 10:
                // playerScore is raised to the running score minus playerDamage only when that is
                // larger, and the running score follows it; roundPoints keeps the difference
                // before the update.
                roundPoints = playerRunningScore - playerScore;
                int scoreAfterDamage = playerRunningScore - playerDamage;
                if (scoreAfterDamage > playerScore) {
                    playerScore = scoreAfterDamage;
                    playerRunningScore = scoreAfterDamage;
                }

                roundsPlayed++;
                if (twoPlayers) {
                    enemyRoundPoints = enemyRunningScore - enemyScore;
                    int enemyScoreAfterDamage = enemyRunningScore - enemyDamage;
                    if (enemyScoreAfterDamage > enemyScore) {
                        enemyScore = enemyScoreAfterDamage;
                        enemyRunningScore = enemyScoreAfterDamage;
                    }
                    playerHitPoints = 0;
                }

                resumeSubState = 0;
                setMessages("", textTable[3]);
                break;
            case 13:
                progress = 0;
                break;
        }

        if (subState == 3 || subState == 2) {
            if (twoPlayers) {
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
                    boardSliding = true;
                }
            } else {

                drawImageFrame(screenGraphics, 14, 0, 0, 0);

                drawShips(screenGraphics, (subState == 2));

                drawHitMarkers(screenGraphics);

                boardSliding = true;
            }
            if (!shotInFlight) {
                aimRow = 5;
                aimCol = 5;
                redrawCaption = true;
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

        inputFlags &= i ^ 0xFFFFFFFFFFFFFFFFL;
    }

    public final void keyPressed(int key) {
        int i = keyToFlag(key);

        inputFlags |= i;
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        System.gc();
        restartMusic(true);
        // Setting interrupted makes the next paint show the resume message box instead of the
        // current screen, until any key sets inputFlags.
        interrupted = true;
    }

    public final void run() {
        while (screenState != 4) {
            repaint();
            serviceRepaints();
            while (System.currentTimeMillis() < currentTime + frameDelay) {
                Thread.yield();
            }
            currentTime = System.currentTimeMillis();
            blinkTimer++;
            idleTicks++;
        }
        saveOptions();
        cMIDlet.instance.destroyApp(true);
        stopMusicAsync();
    }

    private static void unloadImage(int index) {
        images[index] = null;
        System.gc();
    }

    private static void loadSpriteData(String path) throws Exception {
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        animIds = new int[300];
        frameIndex = new int[300];
        loopCounts = new int[300];

        for (int index = 0; index < frameIndex.length; index++) {
            frameIndex[index] = 0;
            loopCounts[index] = -1;
        }

        resourcePrefix = stream.readUTF();
        short imageCount = stream.readShort();
        imageNames = new String[imageCount];
        images = new Image[imageCount];

        for (int index = 0; index < imageNames.length; index++) {
            imageNames[index] = stream.readUTF();
        }

        stream.readShort();
        int animationCount = stream.readShort();
        frames = new int[animationCount][][];

        for (int animation = 0; animation < frames.length; animation++) {
            short frameCount = stream.readShort();
            frames[animation] = new int[frameCount][5];
            for (int frame = 0; frame < frames[animation].length; frame++) {
                for (int field = 0; field < 5; field++) {
                    frames[animation][frame][field] = stream.readShort();
                }
            }
        }

        stream.close();
    }

    private static void loadAnimation(int slot, int animationId, int loopCount) throws Exception {
        for (int frame = 0; frame < frames[animationId].length; frame++) {
            if (frames[animationId][frame][0] != -1 && images[frames[animationId][frame][0]] == null) {
                try {
                    images[frames[animationId][frame][0]] = Image.createImage(resourcePrefix + imageNames[frames[animationId][frame][0]]);
                } catch (Exception e) {
                    throw new Exception("Loading img: " + imageNames[frames[animationId][frame][0]]);
                }
            }
        }

        frameIndex[slot] = 0;
        animIds[slot] = animationId;
        loopCounts[slot] = loopCount;
    }

    private static boolean drawAnimationFrame(Graphics graphics, int slot, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        if (frameIndex[slot] >= frames[animIds[slot]].length) {
            frameIndex[slot] = 0;
            if (loopCounts[slot] > 0) {
                loopCounts[slot]--;
            }
        }

        if (loopCounts[slot] == 0) {
            return false;
        }

        int offsetX = 0;
        int offsetY = 0;
        int[] frame = frames[animIds[slot]][frameIndex[slot]];
        offsetX += frame[1];
        offsetY += frame[2];
        graphics.setClip(x, y, frame[3], frame[4]);
        graphics.drawImage(images[frame[0]], x - offsetX, y - offsetY, 0);
        frameIndex[slot]++;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return true;
    }

    private static void drawFrame(Graphics graphics, int slot, int frameIndex, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int offsetX = 0;
        int offsetY = 0;
        int[] frame = frames[animIds[slot]][frameIndex];
        offsetX += frame[1];
        offsetY += frame[2];
        graphics.setClip(x, y, frame[3], frame[4]);
        graphics.drawImage(images[frame[0]], x - offsetX, y - offsetY, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawImageFrame(Graphics graphics, int slot, int frameIndex, int x, int y) {
        graphics.drawImage(images[frames[animIds[slot]][frameIndex][0]], x, y, 0);
    }

    private static int getFrameValue(int slot, int frameIndex, int field) {
        return frames[animIds[slot]][frameIndex][field];
    }

    private static boolean isSpecialChar(int charCode) {
        switch (charCode + 32) {
            case 168: case 180: case 94: case 96:
                return true;
            default:
                return false;
        }
    }

    private static short getCharWidth(int charCode) {
        short width = 0;
        if (charCode < glyphWidths.length && charCode >= 0) {
            width = glyphWidths[charCode];
        } else {
            charCode += 32;
            for (int i = 0; i < altCodes.length; i++) {
                if (altCodes[i] == charCode) {
                    return altWidths[i];
                }
            }
        }
        return width;
    }

    private static short getCharOffset(int charCode) {
        short offset = 0;
        if (charCode < glyphOffsets.length && charCode >= 0) {
            offset = glyphOffsets[charCode];
        } else {
            charCode += 32;
            for (int i = 0; i < altCodes.length; i++) {
                if (altCodes[i] == charCode) {
                    return altOffsets[i];
                }
            }
        }
        return offset;
    }

    private static int drawText(Graphics graphics, int fontId, String text, int x, int y, int maxWidth, int align, boolean useCache) {
        if (graphics == null) {
            return wrapText(graphics, fontId, text, x, y, maxWidth, align);
        }

        if (!useCache) {
            wrapText(graphics, fontId, text, x, y, maxWidth, align);
            return 0;
        }

        if (!listPrepared) {
            listPrepared = true;
            lineStart = 0;
            listDrawn = false;
            listLength = wrapText(null, fontId, text, x, y, maxWidth, align);
            lastMessage = text;
            scrollTop = y;
        }

        drawScrollList(graphics, align);
        return 0;
    }

    // Splits the text into lines no wider than maxWidth ('\' forces a break) and draws the visible ones;
    // returns the number of lines.
    private static int wrapText(Graphics graphics, int fontId, String text, int x, int y, int maxWidth, int align) {
        lineCount = 0;
        lineBegin = 0;
        lastSpace = 0;
        lineWidth = 0;
        textLength = 0;
        nextSpace = 0;
        nextBackslash = 0;
        breakPos = 0;
        lineText = "";
        lineVisible = true;

        int pos = 0;
        while (pos < text.length()) {
            currentChar = text.charAt(pos);

            if (lineWidth < maxWidth && currentChar != '\\' && pos != text.length() - 1) {
                if (currentChar == ' ') {
                    lastSpace = pos;
                }

                currentChar = toFontIndex(currentChar);

                if (!isSpecialChar(currentChar)) {
                    lineWidth += getCharWidth(currentChar);
                }

                pos++;
                continue;
            }

            lineText = "";

            if (currentChar == '\\') {
                lineText = text.substring(lineBegin, pos);
                lineBegin = pos + 1;
            } else if (lineWidth >= maxWidth && lastSpace < lineBegin) {
                textLength = text.length();
                nextSpace = text.indexOf(" ", lineBegin);
                nextBackslash = text.indexOf("\\", lineBegin);

                if (nextSpace == -1) {
                    nextSpace = textLength;
                }

                if (nextBackslash == -1) {
                    nextBackslash = textLength;
                }

                breakPos = nextBackslash < nextSpace ? nextBackslash : nextSpace;
                breakPos = breakPos < textLength ? breakPos : textLength;
                lineText = text.substring(lineBegin, breakPos);
                lineBegin = breakPos;
            } else {
                if (lineWidth >= maxWidth) {
                    lineText = text.substring(lineBegin, lastSpace);
                    lineBegin = lastSpace;
                } else {
                    lineText = text.substring(lineBegin, pos + 1);
                    lineBegin = pos;
                }
                lineBegin++;
            }

            if (graphics != null) {
                // In states 7 and 8 only the lines in the scrolled window are drawn. For example,
                // with scrollTop 40, line height 12 and lineStart 2, lines 2 to 11 are drawn.
                if (screenState == 7 || screenState == 8) {
                    lineVisible = lineCount > lineStart - 1 && lineCount < lineStart + (160 - scrollTop) / lineHeight - 1;
                }

                if (lineVisible) {
                    if (lineText.length() != 0 && lineText.charAt(0) == ' ') {
                        lineText = lineText.substring(1, lineText.length());
                    }

                    drawTextLine(graphics, fontId, lineText, x, y + lineCount * lineHeight, align);
                }
            }

            lineWidth = 0;
            // Scanning resumes at the start of the next line, and lineCount counts the lines. With
            // a null graphics, only this count is computed.
            pos = lineBegin;
            lineCount++;
        }

        return lineCount;
    }

    private static void drawTextLine(Graphics graphics, int fontId, String text, int x, int y, int align) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
        drawX = x;

        textWidth = 0;
        glyphWidth = 0;
        textWidth = measureText(text);

        if ((align & Graphics.LEFT) == 0) {
            if ((align & Graphics.RIGHT) != 0) {
                drawX = x - textWidth;
            } else if ((align & Graphics.HCENTER) != 0) {
                drawX = x - textWidth / 2;
            }
        }

        int cellColumn = 0;
        int i = 0;

        for (i = 0; i < text.length(); i++) {
            charCode = toFontIndex(text.charAt(i));
            glyphWidth = getCharWidth(charCode);
            boolean specialChar = isSpecialChar(charCode);
            int drawY = y - baseline;

            // accents are raised according to the case of the following letter
            if (specialChar) {
                drawY += Character.isLowerCase(text.charAt(i + 1)) ? accentShiftLower : accentShiftUpper;
            }

            if (charCode != 0) {
                graphics.setClip(drawX, drawY - 1, glyphWidth, fontHeight);
                drawY--;
                graphics.drawImage(fontImages[0], drawX - getCharOffset(charCode), drawY, 0);
            }

            if (!specialChar) {
                drawX += glyphWidth;
            }
        }

        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static int measureText(String text) {
        int width = 0;
        int charCode = 0;

        for (int i = 0; i < text.length(); i++) {
            charCode = toFontIndex(text.charAt(i));
            if (!isSpecialChar(charCode)) {
                width += getCharWidth(charCode);
            }
        }

        return width;
    }

    private static int toFontIndex(int charCode) {
        if ((charCode < 32 || charCode > 90) && charCode > 96 && charCode < 123 && !hasLowerCase) {
            charCode -= 32;
        }

        charCode -= 32;
        return charCode;
    }

    private static void loadFont() {
        try {
            String path = "/font.bin";
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            hasLowerCase = stream.readInt() == 0;
            fontHeight = stream.readInt();
            baseline = stream.readInt();
            accentShiftLower = stream.readInt();
            accentShiftUpper = stream.readInt();
            lineHeight = stream.readInt();
            int count = stream.readInt();
            glyphWidths = new short[count];

            for (int i = 0; i < count; i++) {
                glyphWidths[i] = (short) stream.readInt();
            }

            short runningOffset = 0;
            glyphOffsets = new short[count];
            glyphOffsets[0] = 18;
            glyphOffsets[1] = 0;

            for (int i = 2; i < glyphWidths.length; i++) {
                runningOffset = (short) (runningOffset + glyphWidths[i - 1]);
                glyphOffsets[i] = runningOffset;
            }

            count = stream.readInt();
            altWidths = new short[count];
            altOffsets = new short[count];
            altCodes = new short[count];

            for (int i = 0; i < count; i++) {
                altCodes[i] = (short) stream.readInt();
                altWidths[i] = (short) stream.readInt();
                altOffsets[i] = (short) stream.readInt();
            }

            stream.close();
            fontImages = new Image[2];
            fontImages[0] = Image.createImage("/font.png");
        } catch (Exception e) {
        }
    }

    // Moves a 10-bit fixed-point value a third of the way towards target, snapping to it when close.
    private static int snapValue(int current, int target) {
        target <<= 10;
        int next = current + ((target - current << 10) / 3072);

        // Once next rounds to the target's whole part and lies within 2.5 units of it, it snaps
        // exactly to the target, from either side, so that it stops approaching in ever smaller
        // steps.
        if (next + 512 >> 10 == target >> 10 && next - target > -2560 && next - target < 2560) {
            next = target;
        }

        return next;
    }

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
                for (int pos = BOARD_SIZE - 1; pos >= 0 && heatMap[lane][pos] != -101 && heatMap[lane][pos] != -100; pos--) {
                    score += cellScore(lane, pos);
                    if (computerAbilityCounts[2] > 0) {
                        score += lane - 9;
                    }
                    length++;
                }
            } else {
                for (int pos = 0; pos < BOARD_SIZE && heatMap[pos][lane] != -101 && heatMap[pos][lane] != -100; pos++) {
                    score += cellScore(pos, lane);
                    if (computerAbilityCounts[3] > 0) {
                        score -= lane;
                    }
                    length++;
                }
            }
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
                    candidates[candidateCount] = lane;
                    candidateCount++;
                }
            }
        }
        if (bestLen > 0) {
            Random rng;
            int pickIndex = Math.abs((rng = new Random(System.currentTimeMillis())).nextInt() % candidateCount);
            if (direction == 3) {
                if (candidateCount == 1) {
                    enemyTargetRow = candidates[0];
                } else if (candidateCount > 1) {
                    enemyTargetRow = candidates[pickIndex];
                }
                enemyTargetCol = countOpenCells();
            } else {
                if (candidateCount == 1) {
                    enemyTargetCol = candidates[0];
                } else if (candidateCount > 1) {
                    enemyTargetCol = candidates[pickIndex];
                }
                enemyTargetRow = countOpenRows(board, enemyTargetCol);
            }
            // Returns the winning lane's score, or 0 when every lane is blocked at its edge; in
            // that case enemyTargetRow and enemyTargetCol are left unchanged.
            return bestScore;
        }
        return 0;
    }

    private static void runComputerTurn() {
        chooseSpecialAttack();
        Random rng;
        rng = new Random(System.currentTimeMillis());
        // Any special ability from 1 to 5 sets computerAbilityCooldown to 2; ability 5 also places
        // the remaining ships first.
        if (computerAbilityIndex >= 1 && computerAbilityIndex <= 5) {
            if (computerAbilityIndex == 5) {
                placeRemainingShips();
            }
            computerAbilityCooldown = 2;
        }
        if (computerAbilityIndex == 0) {
            // Ability 0 aims at the highest-scoring cell unless the roll falls at or below the
            // level threshold, in which case a random cell is chosen. For example, with thresholds
            // A at level 0, a roll of 0..60 gives a random shot and 61..99 an aimed one; once
            // aiSearching is cleared the lower B table makes aimed shots more likely.
            if (Math.abs(rng.nextInt() % 100) > (aiSearching ? aiThresholdsA : aiThresholdsB)[levelIndex]) {
                computeMaxCell(heatMap);
                pickMaxCell();
            } else {
                pickRandomCell();
            }
        }
        computerAimed = true;
    }

    private static int mapShipToAbility(int value) {
        int result = 0;
        switch (value) {
            case 0:
                result = 5;
                break;
            case 1:
                result = 2;
                break;
            case 2:
                result = 3;
                break;
            case 3:
                result = 4;
                break;
            case 4:
                result = 1;
                break;
            default:
                break;
        }
        return result;
    }

    private static void fireAtCell(Graphics graphics, short[][] grid, int row, int col) {
        // Cell values: -1 water, 0..4 ship index; a miss becomes -100, a hit -101.
        int shipType;
        int[] states;
        int[] xs;
        int[] ys;
        boolean[] vertical;
        // subState 2 fires at the board that uses the enemy ship arrays; any other subState uses the
        // player's arrays.
        if (subState == 2) {
            states = enemyShipCellsLeft;
            xs = enemyShipRows;
            ys = enemyShipCols;
            vertical = enemyShipVertical;
        } else {
            states = playerShipCellsLeft;
            xs = playerShipRows;
            ys = playerShipCols;
            vertical = playerShipVertical;
        }
        // With two players every shot is recorded; lastTurnShotRows holds 27 entries, so more than
        // 27 shots without resetting lastTurnShotCount would overflow it.
        if (twoPlayers) {
            lastTurnShotRows[lastTurnShotCount] = row;
            lastTurnShotCols[lastTurnShotCount] = col;
            lastTurnShotCount++;
        }
        short value;
        if ((value = grid[row][col]) == -1) {
            grid[row][col] = -100;
            drawFrame(graphics, 11, 2, cellPixelX(row, col) + 7, cellPixelY(row, col) - 3);
            if (subState == 3 && !twoPlayers) {
                markMiss(row, col);
            }
            playerHitStreak = 0;
            comboMultiplier = 1;
            computerHitStreak = 0;
            computerMultiplier = 1;
            return;
        } else if (value >= 0 && value <= 4) {
            grid[row][col] = -101;
            if (subState == 2) {
                playerHitShip = true;
                playerHitRows[playerHitCount] = row;
                playerHitCols[playerHitCount] = col;
                playerHitCount++;
                playerHitStreak++;
                enemyDamage += 5;
                if (comboMultiplier < 5 && playerAbilityIndex == 0 && playerHitStreak > 1 && salvoMode) {
                    comboMultiplier++;
                } else if (playerAbilityIndex != 0) {
                    comboMultiplier = 1;
                }
            } else {
                computerHitShip = true;
                enemyHitRows[enemyHitCount] = row;
                enemyHitCols[enemyHitCount] = col;
                enemyHitCount++;
                computerHitStreak++;
                playerDamage += 5;
                if (computerMultiplier < 5 && computerAbilityIndex == 0 && computerHitStreak > 1 && salvoMode && twoPlayers) {
                    computerMultiplier++;
                } else if (computerAbilityIndex != 0) {
                    computerMultiplier = 1;
                }
                if (!twoPlayers) {
                    markHit(row, col);
                }
            }
            states[value]--;
            if (states[value] == 0) {
                currentShip = value;
                shipType = mapShipToAbility(value);
                if (subState == 2) {
                    playerSankShip = true;
                    computerAbilityCounts[shipType] = 0;
                    // A sinking hit scores the ship's sinkPoints plus its hitPoints times the
                    // multiplier; for ship 4 with multiplier 2 that is 25 + 4*2 = 33.
                    playerRunningScore = playerRunningScore + sinkPoints[value] + hitPoints[value] * comboMultiplier;
                    enemyShipsSunk++;
                } else {
                    playerShipsSunk++;
                    computerSankShip = true;
                    abilityWasActive[shipType] = playerAbilityCounts[shipType] > 0;
                    playerAbilityCounts[shipType] = 0;
                    if (twoPlayers) {
                        enemyRunningScore = enemyRunningScore + sinkPoints[value] + hitPoints[value] * computerMultiplier;
                        enemyHitPoints = enemyHitPoints + sinkPoints[value] + hitPoints[value] * computerMultiplier;
                    } else {
                        markShipSunk(value);
                    }
                }
                // Appends the sunk ship in order; sunkShipCount must stay below 5, which holds
                // because each ship reaches 0 only once.
                sunkShips[sunkShipCount] = value;
                sunkShipCount++;
                drawShip(graphics, value, xs[value], ys[value], vertical[value], false);
            } else {
                currentShip = value;
                if (subState == 2) {
                    // A hit that does not sink scores hitPoints times multiplier; for ship 0 with
                    // multiplier 3 that is 12*3 = 36.
                    playerRunningScore += hitPoints[value] * comboMultiplier;
                    playerHitPoints += hitPoints[value] * comboMultiplier;
                } else if (subState == 3) {
                    enemyRunningScore += hitPoints[value] * computerMultiplier;
                    enemyHitPoints += hitPoints[value] * computerMultiplier;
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
                if (subState == 3 && !twoPlayers) {
                    radarScan(grid, row, col);
                    // For each revealed ship, every cell not yet shot is set to 100 so that later
                    // targeting picks it first; clearing aiSearching switches the AI to the B
                    // thresholds.
                    for (int slot = 0; slot <= 4; slot++) {
                        if (radarShips[slot]) {
                            int shipLen = shipLengths[slot];
                            int startRow = playerShipRows[slot];
                            int startCol = playerShipCols[slot];
                            for (int k = 0; k < shipLen; k++) {
                                // A vertical ship runs down the rows, a horizontal one along the
                                // columns.
                                if (playerShipVertical[slot]) {
                                    if (heatMap[startRow + k][startCol] <= -100) {
                                        continue;
                                    }
                                    heatMap[startRow + k][startCol] = 100;
                                } else {
                                    if (heatMap[startRow][startCol + k] <= -100) {
                                        continue;
                                    }
                                    heatMap[startRow][startCol + k] = 100;
                                }
                            }
                            aiSearching = false;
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
        // The loop stops early once both checks have failed. alive stays 1 only if every ship of
        // the player's is sunk, and allSunk tracks the same for the enemy ships.
        while (idx <= 4 && (alive != 0 || allSunk)) {
            alive = (alive != 0 && playerShipCellsLeft[idx] == 0) ? 1 : 0;
            allSunk = allSunk && (enemyShipCellsLeft[idx] == 0);
            idx++;
        }
        // True is returned when either fleet is fully sunk; allShipsSunk records whether it was
        // the enemy fleet.
        allShipsSunk = allSunk;
        if (alive == 0 && !allSunk) {
            return false;
        } else {
            return true;
        }
    }

    private static boolean advanceSlide(boolean flag) {
        // Slides the board 20 pixels on; returns false once slideX has run out.
        slideX -= 20;
        if (slideX <= 0) {
            slideX = 0;
            frameDelay = 70;
            return false;
        } else {
            frameDelay = 0;
            return true;
        }
    }

    private static void drawShips(Graphics graphics, boolean hitsOnly) {
        int[] rows = playerShipRows;
        int[] cols = playerShipCols;
        int[] cellsLeft = playerShipCellsLeft;
        boolean[] vertical = playerShipVertical;
        // Chooses the enemy fleet when showing board 1 with two players, or against the computer
        // outside subStates 0 and 3, with subState 2 using it only for hits-only drawing.
        if (((!twoPlayers && subState != 3) || (twoPlayers && activeBoardIndex == 1)) && (twoPlayers || subState != 0) && (twoPlayers || subState != 2 || hitsOnly)) {
            rows = enemyShipRows;
            cols = enemyShipCols;
            cellsLeft = enemyShipCellsLeft;
            vertical = enemyShipVertical;
        }
        for (int slot = 0; slot <= 4; slot++) {
            // -1 in rows marks a ship that has not been placed.
            if (rows[slot] != -1 && (!hitsOnly || cellsLeft[slot] == 0)) {
                drawShip(graphics, slot, rows[slot], cols[slot], vertical[slot], false);
            }
        }
    }

    private static void drawHitMarkers(Graphics graphics) {
        // grid stays null with two players when activeBoardIndex is neither 0 nor 1, and the loop
        // below would then fail; callers must keep the index at 0 or 1.
        short[][] grid = null;
        if (!twoPlayers) {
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
                    drawFrame(graphics, 11, 2, cellPixelX(row, col) + 7, cellPixelY(row, col) - 3);
                }
            }
        }
    }

    private static void drawProgressScreen(Graphics graphics, String label) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        if (!firstStart) {
            drawTextLine(graphics, 0, label, 64, 143, 17);
        }
        graphics.setColor(0);
        graphics.drawRect(39, 153, barWidth + 2, 4);
        graphics.setColor(16730112);
        graphics.drawRect(40, 154, barWidth, 2);
        graphics.setColor(16777215);
        // The fill width scales progress (0..100) to the bar; for example, with barWidth 35 and
        // progress 50 it is 17*... that is 35*50/100 - 1 = 16 pixels.
        graphics.fillRect(41, 155, (progress * barWidth) / 100 - 1, 1);
    }

    private static void setMessages(String top, String bottom) {
        hasTopText = top.length() > 0;
        hasBottomText = bottom.length() > 0;
        topText = top;
        bottomText = bottom;
    }

    private static void drawMessages(Graphics graphics) {
        if (boardSliding && screenState != 1) {
            return;
        } else {
            if (hasTopText) {
                drawTextLine(graphics, 0, topText, 2, softKeyY + 3, 20);
            }
            if (hasBottomText) {
                drawTextLine(graphics, 0, bottomText, 126, softKeyY + 3, 24);
            }
        }
    }

    private static void drawStatusPanel(Graphics graphics, int[] cellsLeft) {
        // Draws ship card health.
        int panelHeight = getFrameValue(11, 10, 4);
        drawFrame(graphics, 11, 10, 2, (softKeyY - panelHeight) - 2);
        for (int ship = 0; ship < 5; ship++) {
            // Draws one pip for each cell hit; cellsLeft[ship] must not exceed the ship's length.
            for (int cell = 0; cell < shipLengths[ship] - cellsLeft[ship]; cell++) {
                drawFrame(graphics, 13, 0, 3 + 6 * cell, (ship * 7 + softKeyY - panelHeight) - 2);
            }
        }
        drawFrame(graphics, 9, subState == 2 ? playerNameIndex : opponentNameIndex, 128 - (getFrameValue(9, 0, 3) + 2), 1);
        String text = "";
        if (subState == 2) {
            text = "" + playerRunningScore;
        } else if (twoPlayers && subState == 3) {
            text = "" + enemyRunningScore;
        }
        drawTextLine(graphics, 0, text, 125, 15, 24);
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
                cameraXRaw = snapValue(cameraXRaw, -cellPixelX(cursorRow + 3, cursorCol) + 64);
                cameraYRaw = snapValue(cameraYRaw, -cellPixelY(cursorRow, cursorCol + 0) + 80);
                break;
            case 2:
                cameraXRaw = snapValue(cameraXRaw, -cellPixelX(aimRow, aimCol) + 64);
                cameraYRaw = snapValue(cameraYRaw, -cellPixelY(aimRow, aimCol) + 80);
                break;
            case 3:
                cameraXRaw = snapValue(cameraXRaw, -cellPixelX(enemyTargetRow, enemyTargetCol) + 64);
                cameraYRaw = snapValue(cameraYRaw, -cellPixelY(enemyTargetRow, enemyTargetCol) + 80);
                break;
            case 1:
            default:
                return;
        }
        offsetX = cameraXRaw >> 10;
        offsetY = cameraYRaw >> 10;
        if (offsetX <= -84) {
            offsetX = -84;
        }
        if (offsetX >= 0) {
            offsetX = 0;
        }
        // offsetY stays within 0..32: the board moves down by up to 32 pixels for the top
        // rows, and drawView fills or pins the gap above it.
        if (offsetY >= 32) {
            offsetY = 32;
        }
        if (offsetY <= 0) {
            offsetY = 0;
        }
    }

    private static void drawView(Graphics graphics, int x, int y, boolean refresh) {
        // Optionally recenters the camera, then draws the back buffer.
        if (refresh) {
            updateCamera();
        }
        int drawY;
        if ((drawY = y + offsetY) > 0) {
            if (screenState == 1 || subState == 4 || (subState == 2 && awaitingShot) || !salvoMode) {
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
        int[] ships = (twoPlayers && activeBoardIndex == 1) ? enemyShipRows : playerShipRows;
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
                units = playerAbilityCounts;
                ability = playerAbilityIndex;
                stage = playerAbilityCooldown;
                grid = enemyBoard;
            } else {
                units = computerAbilityCounts;
                ability = computerAbilityIndex;
                stage = computerAbilityCooldown;
                grid = board;
            }
            moveAim(ability);
            // Bit 8192 or 256 fires; without those, bit 32768 cycles the ability, and only in
            // Salvo.
            if ((inputFlags & 8192) == 0 && (inputFlags & 256) == 0) {
                if ((inputFlags & 32768) == 0 || !salvoMode) {
                    return handled;
                }
                if (stage > 0) {
                    if (subState == 2) {
                        playerAbilityIndex = 0;
                    } else {
                        computerAbilityIndex = 0;
                    }
                    returnState = subState;
                    messages[0] = new StringBuffer().append(textTable[21]).append(stage).append(textTable[22]).toString();
                    applySubState(4);
                } else {
                    do {
                        int next;
                        if (subState == 2) {
                            next = (ability + 1) % 6;
                            playerAbilityIndex = next;
                        } else {
                            next = (ability + 1) % 6;
                            computerAbilityIndex = next;
                        }
                        ability = next;
                    } while (units[ability] <= 0);
                    redrawCaption = true;
                    aimCol = 5;
                    aimRow = 5;
                }
                inputFlags = 0;
                return handled;
            } else {
                if (units[ability] > 0 && (ability == 0 || stage <= 0)) {
                    switch (ability) {
                        case 0: {
                            short cell = grid[aimRow][aimCol];
                            if (cell != -101 && cell != -100) {
                                handled = true;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                        case 1: {
                            handled = true;
                            break;
                        }
                        case 2: {
                            aimRow = countOpenRows(grid, aimCol);
                            enemyTargetRow = aimRow;
                            handled = true;
                            break;
                        }
                        case 3: {
                            aimCol = countOpenCells();
                            if (subState == 3) {
                                enemyTargetCol = aimCol;
                            }
                            handled = true;
                            break;
                        }
                        case 4: {
                            radarScan(grid, aimRow, aimCol);
                            handled = true;
                            break;
                        }
                        case 5: {
                            currentShip = 0;
                            if (subState == 2) {
                                drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                drawShips(screenGraphics, false);
                                placementMode = 3;
                                playerAbilityCooldown = 2;
                            } else {
                                drawImageFrame(screenGraphics, 14, 0, 0, 0);
                                drawShips(screenGraphics, false);
                                placementMode = 2;
                                computerAbilityCooldown = 2;
                            }
                            applySubState(8);
                            drawHitMarkers(screenGraphics);
                            break;
                        }
                    }
                    if (ability != 0 && ability != 5) {
                        if (subState == 2) {
                            playerAbilityCooldown = 2;
                        } else {
                            computerAbilityCooldown = 2;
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
            messages[0] = new StringBuffer().append(messages[0]).append(playerName).toString();
        } else {
            messages[0] = new StringBuffer().append(messages[0]).append(opponentName).toString();
        }
        returnState = subState;
        isFinished = false;
        awaitingShot = true;
        applySubState(4);
    }

}
