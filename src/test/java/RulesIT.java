/*
 * One game is started for the whole class, taken to its first hint and parked at screen 99, so the
 * tests can call the game's rule methods by reflection without the game's paint interfering.
 * Before each test resetGame clears the round, with subState set to 2 both before and after, so
 * every test begins on the player's turn. The tests read and change the game's static boards,
 * fleet arrays, heat map and score tables directly; cells hold -1 for water, a ship index 0 to 4,
 * -100 for a miss and -101 for a hit.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called through the game's own methods in a running game that is
 * kept away from its paint (see GameHost.park).
 */
public class RulesIT {
    private static GameHost host;

    @BeforeClass
    public static void startGame() throws Exception {
        host = new GameHost();
        host.toMenu();
        host.newClassicGame();
        host.waitSub(4);
        host.park();
    }

    @AfterClass
    public static void stop() {
        host.close();
    }

    @Before
    public void freshRound() {
        // subState is set before the call, as the reset runs on the player's turn, and again after
        // it, whatever the reset left there.
        host.set("subState", 2);
        host.call("resetGame");
        host.set("subState", 2);
    }

    private short[][] grid(String name) {
        return (short[][]) host.get(name);
    }

    /**
     * The ship index is passed as short: Method.invoke does not narrow an Integer to a short
     * parameter, and call() matches by name and argument count only.
     */
    private boolean place(String board, String rows, String cols, String vertical, int row, int col, int ship,
            boolean isVertical) {
        return (Boolean) host.call("placePiece", host.get(board), host.get(rows), host.get(cols), host.get(vertical),
                row, col, host.get("shipLengths"), (short) ship, isVertical);
    }

    private boolean placeEnemy(int row, int col, int ship, boolean vertical) {
        return place("enemyBoard", "enemyShipRows", "enemyShipCols", "enemyShipVertical", row, col, ship, vertical);
    }

    private void fire(String board, int row, int col) {
        // fireAtCell also takes the game's screen graphics, as it draws the shot even while the
        // game is parked.
        host.call("fireAtCell", host.get("screenGraphics"), host.get(board), row, col);
    }

    @Test
    public void shipsMustFitOnTheBoardAndOnFreeCells() {
        // Ship 2 standing in row 8 does not fit, so it is longer than two cells.
        assertFalse("past the last row", placeEnemy(8, 0, 2, true));
        assertFalse("past the last column", placeEnemy(0, 8, 2, false));
        assertTrue(placeEnemy(0, 0, 4, false));
        // Ship 1 standing from (0,2) would cross ship 4 at (0,2); the refusal leaves no cell
        // behind, as (1,2) shows.
        assertFalse("across another ship", placeEnemy(0, 2, 1, true));
        assertEquals(-1, grid("enemyBoard")[1][2]);
        assertTrue(placeEnemy(1, 2, 1, true));
        // From (1,2) down, ship 1 reaches row 3, so it is at least three cells long.
        assertEquals(1, grid("enemyBoard")[3][2]);
        host.call("clearPiece", host.get("enemyBoard"), 1, 2, true);
        assertEquals(-1, grid("enemyBoard")[3][2]);
    }

    @Test
    public void missHitAndSunkScoreAndTheLastSinkingWins() {
        for (int ship = 0; ship < 5; ship++) {
            // Each ship lies horizontal in its own even row, ship n in row 2n from column 0.
            assertTrue(placeEnemy(ship * 2, 0, ship, false));
        }
        fire("enemyBoard", 9, 9);
        assertEquals(-100, grid("enemyBoard")[9][9]);
        assertFalse(host.b("playerHitShip"));
        fire("enemyBoard", 0, 0);
        assertEquals(-101, grid("enemyBoard")[0][0]);
        assertTrue(host.b("playerHitShip"));
        assertFalse(host.b("playerSankShip"));
        assertEquals(12, host.i("playerRunningScore"));
        fire("enemyBoard", 0, 1);
        assertTrue("the patrol boat is sunk", host.b("playerSankShip"));
        assertEquals(0, ((int[]) host.get("enemyShipCellsLeft"))[0]);
        // A hit scores 12 and a sinking 150 more: the first hit gives 12, the second sinks the
        // patrol boat for 150 + 12, 174 in all.
        assertEquals(12 + 150 + 12, host.i("playerRunningScore"));
        assertFalse((Boolean) host.call("areAllShipsSunk"));
        for (int ship = 1; ship < 5; ship++) {
            // Every cell of ships 1 to 4, by their lengths, is hit, leaving no ship afloat.
            for (int c = 0; c < ((int[]) host.get("shipLengths"))[ship]; c++) {
                fire("enemyBoard", ship * 2, c);
            }
        }
        assertTrue((Boolean) host.call("areAllShipsSunk"));
        assertTrue(host.b("allShipsSunk"));
    }

    @Test
    public void scoreTableKeepsTheBestScoreOfEachNameInOrder() {
        // Loads table 0 into scoreNames and scoreValues; the test holds these arrays and expects
        // the updates to change them in place.
        host.call("transferScores", 0, false);
        String[] names = ((String[][]) host.get("scoreNames"))[0];
        int[] values = ((int[][]) host.get("scoreValues"))[0];
        host.call("updateScoreEntry", 0, "Ann", 5000);
        // 5000 enters at index 3, so the entries below move down one place and the former tenth
        // entry falls off.
        assertEquals("Ann", names[3]);
        assertEquals(4285, values[4]);
        assertEquals("the lowest entry drops out", 1764, values[9]);
        host.call("updateScoreEntry", 0, "Ann", 100);
        assertEquals("a lower score keeps the better one", 5000, values[3]);
        host.call("updateScoreEntry", 0, "Ann", 20000);
        assertEquals("Ann", names[1]);
        // A better score moves Ann's single entry up to index 1, and removing her old entry brings
        // 6000 back to index 3.
        assertEquals("the old entry is gone", 6000, values[3]);
        host.call("updateScoreEntry", 0, "Bob", 10000);
        assertEquals("a tie goes after the older entry", "Bob", names[3]);
        // A score below the lowest entry is not entered at all.
        host.call("updateScoreEntry", 0, "Cy", 10);
        for (String name : names) {
            assertNotEquals("Cy", name);
        }
    }

    @Test
    public void savedGameReadsBackWhatWasWritten() throws Exception {
        for (int ship = 0; ship < 5; ship++) {
            placeEnemy(ship, 0, ship, false);
            // Enemy ship n lies horizontal in row n; the player's ship n stands vertical in column
            // 2n.
            place("board", "playerShipRows", "playerShipCols", "playerShipVertical", 0, ship * 2, ship, true);
        }
        fire("enemyBoard", 0, 0);
        // subState 3 makes the shot at "board" count as the computer's, so each side has one hit.
        host.set("subState", 3);
        fire("board", 0, 2);
        host.set("levelIndex", 3);
        host.set("playerName", "Ann");
        host.set("playerScore", 777);
        host.set("playerDamage", 15);
        // playerWins is a short field, and Field.set does not narrow an Integer, hence the cast.
        host.set("playerWins", (short) 2);
        host.call("saveCheckpoint", "GC");
        host.call("saveGame", "GC");
        // Deep copies keep the values as saved, since the live arrays are what resetGame and
        // loadSlot change.
        short[][] board = copy(grid("board"));
        short[][] enemy = copy(grid("enemyBoard"));
        short[][] heat = copy(grid("heatMap"));
        host.set("subState", 2);
        host.call("resetGame");
        host.set("levelIndex", 0);
        host.set("playerName", "");
        host.set("playerScore", 0);
        host.set("playerDamage", 0);
        host.set("playerWins", (short) 0);
        // Slot 1 is read back after every field written has been cleared, so each assertion shows
        // a value from the store.
        host.call("loadSlot", 1);
        assertArrayEquals(board, grid("board"));
        assertArrayEquals(enemy, grid("enemyBoard"));
        assertArrayEquals(heat, grid("heatMap"));
        assertEquals(3, host.i("levelIndex"));
        assertEquals("Ann", host.get("playerName"));
        assertEquals(777, host.i("playerScore"));
        assertEquals(15, host.i("playerDamage"));
        assertEquals(2, host.i("playerWins"));
        assertEquals(1, host.i("playerHitCount"));
        assertEquals(1, host.i("enemyHitCount"));
        assertEquals(1, ((int[]) host.get("enemyShipCellsLeft"))[0]);
        assertEquals(2, ((int[]) host.get("playerShipCols"))[1]);
        assertFalse(((boolean[]) host.get("enemyShipVertical"))[4]);
    }

    private static short[][] copy(short[][] cells) {
        short[][] out = new short[10][];
        for (int r = 0; r < 10; r++) {
            out[r] = cells[r].clone();
        }
        return out;
    }

    @Test
    public void computerAimsNextToItsHitsAndAlongTheBestLane() {
        host.set("subState", 3);
        // A hit at (5,5) on the computer's turn raises the heat of its neighbours, and the best
        // cell found is one step away.
        host.call("markHit", 5, 5);
        host.call("computeMaxCell", host.get("heatMap"));
        host.call("pickMaxCell");
        int row = host.i("enemyTargetRow");
        int col = host.i("enemyTargetCol");
        assertEquals("a cell next to the hit", 1, Math.abs(row - 5) + Math.abs(col - 5));
        host.call("resetGame");
        int[] counts = (int[]) host.get("computerAbilityCounts");
        counts[2] = 0;
        counts[3] = 0;
        // With one hot cell at (2,5) in a cleared heat map, ability 2 aims along that cell's
        // column and ability 3 along its row.
        grid("heatMap")[2][5] = 50;
        host.call("chooseAiTarget", 2);
        assertEquals("the column holding the best cell", 5, host.i("enemyTargetCol"));
        host.call("chooseAiTarget", 3);
        assertEquals("the row holding the best cell", 2, host.i("enemyTargetRow"));
    }

    @Test
    public void computerRadarMarksTheShipsItReveals() {
        // Ship 1 standing at (4,4) covers rows 4 to 6 of column 4.
        assertTrue(place("board", "playerShipRows", "playerShipCols", "playerShipVertical", 4, 4, 1, true));
        host.set("subState", 3);
        host.set("aiSearching", true);
        // Pattern 4 fired at (5,5) while searching reveals ship cells near it, marking each with
        // heat 100 and ending the search.
        host.call("fireWithPattern", host.get("screenGraphics"), host.get("board"), 5, 5, 4);
        assertEquals(100, grid("heatMap")[4][4]);
        assertEquals(100, grid("heatMap")[6][4]);
        assertFalse(host.b("aiSearching"));
    }
}
