/*
 * Each test builds its own GameHost, which opens the jar and brings the game up, then walks the
 * game's screens by pressing keys and checks the game's static fields and record stores through
 * GameHost's reflection helpers. Screens are told apart by the number in screenState and, inside a
 * game (screen 3), by subState; tests wait on these numbers instead of sleeping for fixed times.
 * Private helpers chain the common routes: menu() to the main menu, startBattle() and
 * playUntilPlayerTurn() into a battle, exitGame() out of the MIDlet. The @After hook sets screen 4
 * so the game's run loop ends before the next test starts its own game.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** One test a job of the game, run the way a user runs it: the jar in MicroEmulator, keys pressed. */
public class GameIT {
    /**
     * Copies of GameHost's negative key codes, so press() calls read as key names; digit keys are
     * passed as their character codes, such as '2'.
     */
    private static final int FIRE = GameHost.FIRE, LEFT = GameHost.LEFT, RIGHT = GameHost.RIGHT,
            UP = GameHost.UP, DOWN = GameHost.DOWN, SOFT_LEFT = GameHost.SOFT_LEFT,
            SOFT_RIGHT = GameHost.SOFT_RIGHT;
    /**
     * Caps each test at ten minutes, whatever its own waits allow.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(600);
    /**
     * Set by each test (directly or through menu()), so it stays null when a test fails before its
     * GameHost is built.
     */
    private GameHost host;

    @After
    public void stop() {
        // The null check matters when the GameHost constructor itself threw, since then there is
        // no game thread to end.
        if (host != null) {
            host.close();
        }
    }

    /**
     * The constructor already opens the jar and picks the game; toMenu() then answers the sound
     * question with SOFT_LEFT, so these tests run with sound off.
     */
    private GameHost menu() throws Exception {
        host = new GameHost();
        host.toMenu();
        return host;
    }

    @Test
    public void startLoadsDataSeedsScoreTablesAndReachesTheMenu() throws Exception {
        host = new GameHost();
        host.waitScreen(13);
        assertEquals(5, host.i("menuChoice"));
        assertNotNull(host.get("titleImage"));
        RecordStore sc = host.store("SC");
        // Twenty records hold ten entries: odd record ids hold names, the following even ids hold
        // the score as decimal text.
        assertEquals(20, sc.getNumRecords());
        assertEquals("C. Nimitz", new String(sc.getRecord(1)));
        assertEquals("30000", new String(sc.getRecord(2)));
        assertEquals(20, host.store("SS").getNumRecords());
        host.press(FIRE);
        host.waitScreen(11);
        // Text index 14 is the sound question, in the language picked at screen 13.
        assertEquals(host.text(14), "Enable sound?");
        host.press(SOFT_LEFT);
        host.waitScreen(6);
        host.press(FIRE);
        host.waitScreen(2);
        // The main menu opens with its cursor on the one-player entry.
        assertEquals("1 Player", ((String[]) host.get("activeMenuItems"))[host.i("menuCursor")]);
    }

    @Test
    public void languageChosenAtFirstStartIsStoredAtExitAndUsedAtNextStart() throws Exception {
        host = new GameHost();
        host.waitScreen(13);
        // RIGHT moves the language menu to its second language, which the game numbers as text id
        // 1.
        host.press(RIGHT, FIRE);
        host.waitScreen(11);
        assertEquals(1, host.i("currentTextId"));
        assertEquals("Ton einschalten?", host.text(14));
        host.press(SOFT_LEFT);
        host.waitScreen(6);
        host.press(FIRE);
        host.waitScreen(2);
        exitGame();
        // start() reuses the same Common, so the in-memory record stores written at exit,
        // including "Op", are still there for the second start.
        host.start();
        // No key is pressed here: the second start is expected to come to the sound question on
        // its own, already in the stored language.
        host.waitScreen(11);
        assertEquals(1, host.i("currentTextId"));
        assertEquals("Ton einschalten?", host.text(14));
        assertEquals("1 Spieler", ((String[][]) host.get("menuItems"))[0][0]);
    }

    /**
     * Leaves from the main menu: LEFT then FIRE selects exit, two SOFT_RIGHT presses step through
     * the confirmation (text 19) and the demo message (text 49), and the game then reaches screen
     * 4.
     */
    private void exitGame() throws Exception {
        host.press(LEFT, FIRE);
        host.waitScreen(10);
        assertEquals(host.text(19), host.message());
        host.press(SOFT_RIGHT);
        host.frames(2);
        assertEquals(host.text(49), host.message());
        host.press(SOFT_RIGHT);
        host.waitFor("the game's end", () -> host.i("screenState") == 4, 5000);
        // The options store is waited for after screen 4, as the game writes it while ending;
        // store() gives null until it exists.
        host.waitFor("the options", () -> host.store("Op") != null, 5000);
    }

    @Test
    public void soundQuestionAndOptionsToggleSwitchSound() throws Exception {
        host = new GameHost();
        host.waitScreen(13);
        host.press(FIRE);
        host.waitScreen(11);
        // SOFT_RIGHT answers yes, the opposite of toMenu()'s SOFT_LEFT, so sound starts enabled
        // here.
        host.press(SOFT_RIGHT);
        host.waitScreen(6);
        assertTrue(host.b("soundEnabled"));
        host.press(FIRE);
        host.waitScreen(2);
        host.press(RIGHT, RIGHT, FIRE);
        // Two steps right from the first entry lands on the options, which the game numbers as
        // menu choice 3.
        assertEquals(3, host.i("menuChoice"));
        // Each FIRE in the options flips soundEnabled, so two presses bring it back to true.
        host.press(FIRE);
        assertFalse(host.b("soundEnabled"));
        host.press(FIRE);
        assertTrue(host.b("soundEnabled"));
    }

    @Test
    public void newGameAgainstTheComputerReachesShipPlacement() throws Exception {
        menu().newClassicGame();
        assertFalse(host.b("twoPlayers"));
        assertFalse(host.b("salvoMode"));
        // With no keys but confirmations, the defaults are the first names offered for each side
        // and level index 0.
        assertEquals("Nelson", host.get("playerName"));
        assertEquals("Halsey", host.get("opponentName"));
        assertEquals(0, host.i("levelIndex"));
        host.waitSub(4);
        assertTrue(host.message().startsWith("Place your fleet."));
    }

    @Test
    public void nameIsTypedByMultiTapAndRefusedUnderThreeLetters() throws Exception {
        // The same three FIRE presses as newClassicGame(), stopping at the name entry screen with
        // the default name in the buffer.
        menu().press(FIRE, FIRE, FIRE);
        host.waitScreen(9);
        assertEquals("Nelson", host.get("nameBuffer").toString());
        // '2' then '3' append A and D, since a different key ends the letter before; the buffer
        // then holds eight letters, and the two '5' presses add nothing.
        host.press('2', '3', LEFT, LEFT, LEFT, LEFT, LEFT, '5', '5');
        assertEquals("a full name takes no letter", "NelsonAD", host.get("nameBuffer").toString());
        host.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        // After moving back to the end, eight SOFT_LEFT presses delete one letter each, emptying
        // the eight-letter buffer.
        for (int i = 0; i < 8; i++) {
            host.press(SOFT_LEFT);
        }
        assertEquals("", host.get("nameBuffer").toString());
        // Two quick taps on '2' cycle A to B, and '3' starts a new letter D, giving "BD".
        host.press('2', '2', '3');
        assertEquals("BD", host.get("nameBuffer").toString());
        // LEFT puts the cursor between B and D, so '5' inserts J there; the SOFT_LEFT that follows
        // deletes the letter before the cursor, that J.
        host.press(LEFT, '5');
        assertEquals("BJD", host.get("nameBuffer").toString());
        host.press(SOFT_LEFT);
        assertEquals("BD", host.get("nameBuffer").toString());
        host.press(SOFT_RIGHT);
        // Confirming a two-letter name opens message screen 5, which is set to return to the name
        // entry (screen 9).
        host.waitScreen(5);
        assertEquals(host.text(34), host.message());
        assertEquals(9, host.i("returnState"));
    }

    @Test
    public void shipsArePlacedRotatedAndRefusedWhereTheyDoNotFit() throws Exception {
        menu().newClassicGame();
        host.waitSub(4);
        host.press(FIRE);
        host.waitSub(0);
        // The first ship goes down where the cursor starts, standing vertically, and currentShip
        // moves on to the next ship.
        host.press(FIRE);
        assertEquals(1, host.i("currentShip"));
        host.press(FIRE);
        assertEquals("a ship on another is refused", 1, host.i("currentShip"));
        // '1' turns the next ship horizontal.
        host.press('1');
        assertFalse(host.b("placeVertical"));
        // In placement UP moves the cursor to the next row index; one step up still crosses the
        // first ship, two steps clear it.
        host.press(UP, FIRE);
        assertEquals("a ship across another is refused", 1, host.i("currentShip"));
        host.press(UP, FIRE);
        assertEquals(2, host.i("currentShip"));
        short[][] board = (short[][]) host.get("board");
        // Board cells hold the index of the ship on them, -1 being water; ship 1 covers row 2 from
        // column 0 through at least column 2.
        assertEquals(1, board[2][0]);
        assertEquals(1, board[2][2]);
        // Each UP moves one row index further, so ships 2 to 4 lie horizontal in rows 3, 4 and 5.
        host.press(UP, FIRE, UP, FIRE, UP, FIRE);
        assertEquals(5, host.call("countActiveShips"));
    }

    @Test
    public void battleHitsMissesAndSinksThenTheComputerFires() throws Exception {
        menu().newClassicGame();
        host.placeFleet();
        startBattle();
        host.waitSub(4);
        assertEquals(host.hintText(7), host.message());
        host.press(FIRE);
        playUntilPlayerTurn();
        short[][] shots = (short[][]) host.get("board");
        int fired = 0;
        // Fired cells read -100 for a miss and -101 for a hit, so any value at or below -100 on
        // the player's own board is a computer shot.
        for (short[] row : shots) {
            for (short cell : row) {
                fired += cell <= -100 ? 1 : 0;
            }
        }
        assertTrue("the computer fired", fired > 0);
        // Aiming at another cell and then waiting lets the marker glide; after 40 frames it must
        // rest on cell (1,1).
        host.aim(0, 0);
        host.frames(30);
        host.aim(1, 1);
        host.frames(40);
        // markerX keeps ten fractional bits, so shifting right by 10 gives pixels, expected six
        // past the cell's left edge.
        assertEquals("the target marker settles on the cell", (Integer) host.call("cellPixelX", 1, 1) + 6, host.i("markerX") >> 10);
        // The first water cell (-1) of the enemy board gives a sure miss.
        int[] water = host.find("enemyBoard", -1, -1);
        host.aim(water[0], water[1]);
        // The sound player in slot 1 is kept so the test can see the miss put a new player in its
        // place.
        Player computerSound = ((Player[]) host.get("players"))[1];
        host.press(FIRE);
        host.waitFor("the miss", () -> ((short[][]) host.get("enemyBoard"))[water[0]][water[1]] == -100, 20000);
        host.waitFor("the miss sound", () -> ((Player[]) host.get("players"))[1] != computerSound, 5000);
        Player missSound = ((Player[]) host.get("players"))[1];
        host.waitFor("the computer's turn", () -> host.i("subState") == 3, 20000);
        playUntilPlayerTurn();
        // Value 0 marks the patrol boat; after a hit the player shoots again, so the turn stays at
        // sub-state 2.
        int[] boat = host.find("enemyBoard", 0, 0);
        host.aim(boat[0], boat[1]);
        host.press(FIRE);
        host.waitSub(2);
        assertEquals(-101, ((short[][]) host.get("enemyBoard"))[boat[0]][boat[1]]);
        host.waitFor("a later shot's sound", () -> ((Player[]) host.get("players"))[1] != missSound, 5000);
        // When a later sound replaces the miss sound, its old player is expected to be closed, not
        // merely dropped.
        assertEquals("the sound it replaces is closed", Player.CLOSED, missSound.getState());
        int[] rest = host.find("enemyBoard", 0, 0);
        host.aim(rest[0], rest[1]);
        host.press(FIRE);
        host.waitSub(4);
        // Hitting the patrol boat's remaining cell sinks it, and the sinking message is text 23,
        // the ship's name, then text 24.
        assertEquals(" " + host.text(23) + "Patrol boat" + host.text(24), host.message());
        assertEquals(0, ((int[]) host.get("enemyShipCellsLeft"))[0]);
    }

    /** Dismisses the hint that all ships are placed and starts the battle. */
    private void startBattle() throws Exception {
        // Placement ends with a hint at sub-state 4; after FIRE, SOFT_RIGHT in placement starts
        // the battle.
        host.waitSub(4);
        host.press(FIRE);
        host.waitSub(0);
        host.press(SOFT_RIGHT);
    }

    private void playUntilPlayerTurn() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        // Polls every 50 ms for up to two minutes until the player's turn is quiet, answering
        // every message screen (sub-state 4) with FIRE on the way.
        while (!(host.i("subState") == 2 && !host.b("boardSliding") && !host.b("shotInFlight"))) {
            assertTrue("the player's turn comes", System.currentTimeMillis() < end);
            if (host.i("subState") == 4) {
                host.press(FIRE);
            }
            GameHost.sleep(50);
        }
        host.frames(2);
    }

    @Test
    public void roundWonGoesToTheResultAndTheScoreIntoTheClassicTable() throws Exception {
        menu().newClassicGame();
        host.placeFleet();
        startBattle();
        long end = System.currentTimeMillis() + 600000;
        // Loops until the result at sub-state 10, firing only at cells holding an unhit ship (0 to
        // 4), so every player shot hits.
        while (host.i("subState") != 10) {
            assertTrue(System.currentTimeMillis() < end);
            int sub = host.i("subState");
            if (sub == 4) {
                host.press(FIRE);
            } else if (sub == 2 && !host.b("boardSliding") && !host.b("shotInFlight")) {
                int[] target = host.find("enemyBoard", 0, 4);
                host.aim(target[0], target[1]);
                host.press(FIRE);
            }
            GameHost.sleep(50);
        }
        assertTrue(host.b("allShipsSunk"));
        assertEquals(1, host.i("playerWins"));
        int score = host.i("playerScore");
        assertTrue(score > 0);
        // one round scores less than the lowest default entry, so the table is lowered first
        RecordStore.deleteRecordStore("SC");
        // Ten pairs of name "Low" and score "10" give a table any score above 10 can enter.
        RecordStore low = RecordStore.openRecordStore("SC", true);
        for (int i = 0; i < 10; i++) {
            low.addRecord("Low".getBytes(), 0, 3);
            low.addRecord("10".getBytes(), 0, 2);
        }
        low.closeRecordStore();
        // Leaving the result shows the demo message (text 49) and saves the score; isSaving going
        // false marks the save's end.
        host.press(FIRE);
        host.waitScreen(5);
        assertEquals(host.text(49), host.message());
        assertEquals("the demo raises no level", 0, host.i("levelIndex"));
        host.waitFor("the save", () -> !host.b("isSaving"), 5000);
        RecordStore sc = host.store("SC");
        boolean found = false;
        // Names sit at odd ids 1 to 19 with the score at the next id, as in the seeded table.
        for (int r = 1; r <= 19; r += 2) {
            found |= "Nelson".equals(new String(sc.getRecord(r))) && (score + "").equals(new String(sc.getRecord(r + 1)));
        }
        assertTrue("the score is in the Classic table", found);
    }

    @Test
    public void twoPlayersNameAndPlaceTheirFleetsAndTakeTurns() throws Exception {
        // RIGHT picks the two-player entry; the three FIRE presses lead, as for one player, to the
        // name entry.
        menu().press(RIGHT, FIRE, FIRE, FIRE);
        host.waitScreen(9);
        host.press(SOFT_RIGHT);
        host.waitScreen(2);
        // After the first player's name the menu comes back for the second player, which
        // activeBoardIndex 1 marks.
        assertEquals(1, host.i("activeBoardIndex"));
        // Choosing the same first entry again shows message text 53; RIGHT then picks the next
        // entry.
        host.press(FIRE);
        host.waitScreen(5);
        assertEquals("the first player's name is refused", host.text(53), host.message());
        host.press(SOFT_RIGHT);
        host.waitScreen(2);
        host.press(RIGHT, FIRE);
        host.waitScreen(9);
        host.press(SOFT_RIGHT);
        host.waitScreen(1);
        assertEquals("Drake", host.get("opponentName"));
        host.press(SOFT_RIGHT);
        host.waitScreen(3);
        assertTrue(host.b("twoPlayers"));
        host.placeFleet();
        host.waitSub(0);
        // SOFT_RIGHT ends the first fleet's placement; the second player then places on board
        // index 1.
        host.press(SOFT_RIGHT);
        host.waitFor("the second board", () -> host.i("activeBoardIndex") == 1, 10000);
        host.placeFleet();
        host.waitSub(0);
        host.press(SOFT_RIGHT);
        host.waitSub(4);
        host.press(FIRE);
        host.waitSub(3);
        // When the game still waits on a shot after the hint, one more FIRE lets the second
        // player's turn begin.
        if (host.b("awaitingShot")) {
            host.press(FIRE);
            host.waitSub(3);
        }
        // The second player fires at "board", the first player's fleet, so a water cell there
        // gives a sure miss.
        int[] water = host.find("board", -1, -1);
        host.aim(water[0], water[1]);
        host.press(FIRE);
        host.waitFor("the second player's miss", () -> ((short[][]) host.get("board"))[water[0]][water[1]] == -100, 20000);
        host.waitFor("the first player's turn", () -> host.i("subState") == 2 || host.i("subState") == 4, 20000);
        // Seventeen unhit ship cells on enemyBoard show that nobody has yet fired at the second
        // player's fleet.
        assertEquals(17, count("enemyBoard"));
    }

    private int count(String board) {
        int n = 0;
        for (short[] row : (short[][]) host.get(board)) {
            for (short cell : row) {
                // Only values 0 to 4, ship indexes, are counted: water and fired cells are left
                // out.
                n += cell >= 0 && cell <= 4 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void inGameMenuResumesAndLeavesToTheMainMenuAfterConfirming() throws Exception {
        menu().newClassicGame();
        host.placeFleet();
        startBattle();
        playUntilPlayerTurn();
        // SOFT_LEFT opens the in-game menu at sub-state 6, where FIRE on its first entry resumes
        // the turn.
        host.press(SOFT_LEFT);
        assertEquals(6, host.i("subState"));
        host.press(FIRE);
        host.waitSub(2);
        // Two steps right select leaving; sub-state 7 asks for confirmation with text 17, and
        // SOFT_RIGHT gives it.
        host.press(SOFT_LEFT, RIGHT, RIGHT, FIRE);
        assertEquals(7, host.i("subState"));
        assertEquals(host.text(17), host.message());
        host.press(SOFT_RIGHT);
        host.waitScreen(2);
        assertNull("the demo saves no game", host.store("GC"));
    }

    @Test
    public void highScoresShowBothTables() throws Exception {
        menu().press(RIGHT, RIGHT, RIGHT, FIRE);
        host.waitScreen(12);
        assertEquals(0, host.i("scoreTablePage"));
        // The first page is the table seeded at first start, topped by the 30000 entry.
        assertEquals(30000, ((int[][]) host.get("scoreValues"))[0][0]);
        host.press(SOFT_RIGHT);
        assertEquals(1, host.i("scoreTablePage"));
        host.press(SOFT_RIGHT);
        host.waitScreen(2);
    }

    @Test
    public void helpScrollsAndAboutNamesTheMidlet() throws Exception {
        // Three steps left select help, shown at screen 7 starting from the first help text.
        menu().press(LEFT, LEFT, LEFT, FIRE);
        host.waitScreen(7);
        assertEquals(((String[]) host.get("helpTexts"))[0], host.get("lastMessage"));
        host.press(DOWN);
        assertTrue(host.i("lineStart") > 0);
        host.press(UP);
        assertEquals(0, host.i("lineStart"));
        host.press(SOFT_LEFT);
        host.waitScreen(2);
        // Two steps left from the first entry select the about screen, number 8; its text begins
        // with the MIDlet's name.
        host.press(LEFT, LEFT, FIRE);
        host.waitScreen(8);
        assertTrue(((String) host.get("lastMessage")).startsWith("Battleship\\version: 1.0"));
    }

    @Test
    public void exitShowsTheDemoMessageAndEndsTheMidlet() throws Exception {
        menu();
        exitGame();
    }

    @Test
    public void halfWrittenSaveIsDeletedAtStart() throws Exception {
        host = new GameHost();
        host.toMenu();
        // The game's thread is ended before the store is touched, so only the test writes it.
        host.close();
        RecordStore gc = RecordStore.openRecordStore("GC", true);
        // A "GC" store with one one-byte record stands for a save cut short; the next start must
        // delete it.
        gc.addRecord(new byte[] {1}, 0, 1);
        gc.closeRecordStore();
        host.start();
        host.waitScreen(11);
        assertNull(host.store("GC"));
        assertFalse(host.b("hasGcStore"));
    }

    @Test
    public void interruptionWaitsForAKeyThenTheGameGoesOn() throws Exception {
        menu().newClassicGame();
        host.waitSub(4);
        // The canvas is covered by a form for two frames and then shown again, as when a call
        // comes in.
        host.interrupt();
        host.frames(3);
        assertTrue(host.b("interrupted"));
        host.press(FIRE);
        assertFalse(host.b("interrupted"));
        host.waitSub(4);
    }

    @Test
    public void demoLocksSalvoAndEndsTheRoundAfterSixMinutes() throws Exception {
        menu();
        assertTrue(host.b("blinkEnabled"));
        // FIRE then RIGHT and FIRE ask for the second mode; the demo refuses it with message text
        // 51.
        host.press(FIRE, RIGHT, FIRE);
        host.waitScreen(5);
        assertEquals(host.text(51), host.message());
        host.press(SOFT_RIGHT);
        host.waitScreen(2);
        host.newClassicGame();
        // Moving startTime back 360001 ms, one past six minutes, makes the round's time run out at
        // once, bringing up message text 52.
        host.set("startTime", System.currentTimeMillis() - 360001L);
        host.waitScreen(5);
        assertEquals(host.text(52), host.message());
    }
}
