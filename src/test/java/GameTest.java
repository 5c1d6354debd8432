/*
 * Plays one game in name order through the cursor, moves, lines, scoring, refills, help, continue
 * and sound. From j on, it calls the board routines of LinesCanvas directly. The static game is
 * taken once, and each test reads and writes its fields through Phone's reflection, so board,
 * score, cursor and selection carry over from one test to the next. Tests that select a ball reset
 * selectedX and selectedY to -1 so that the next test starts with nothing selected. The two d_
 * tests run with the fiveInARow test first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 4, 6, 7 and 16 on one running game, then the board rules of LinesCanvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * The LinesCanvas of the running game, shared by every test in the class.
     */
    static Object game;

    @BeforeClass
    public static void newGame() {
        Phone.startToMenu();
        Phone.keys("5");
        Phone.waitFor("LinesCanvas", 3000);
        game = Phone.game();
    }

    @Test
    public void a_newGameHasThreeBallsThreeNextAndAWrappingCursor() {
        assertEquals(3, Phone.balls());
        int[] nextColor = (int[]) Phone.get(game, "nextColor");
        int[] nextX = (int[]) Phone.get(game, "nextX");
        int[] nextY = (int[]) Phone.get(game, "nextY");
        for (int c = 0; c < 3; c++) {
            // Each of the three next balls has a colour from 1 to 6 and waits on an empty cell.
            assertTrue(nextColor[c] >= 1 && nextColor[c] <= 6);
            assertEquals(0, Phone.board()[nextX[c]][nextY[c]]);
        }
        // Five -3 presses and five -1 presses each end at 8, which holds when the cursor starts at
        // (4,4): 4 to 0 takes four presses, and the fifth wraps to 8. Then -4 and -2 wrap 8 back
        // to 0.
        Phone.keys(-3, -3, -3, -3, -3, -1, -1, -1, -1, -1);
        assertEquals(8, Phone.field("cursorX"));
        assertEquals(8, Phone.field("cursorY"));
        Phone.keys(-4, -2);
        assertEquals(0, Phone.field("cursorX"));
        assertEquals(0, Phone.field("cursorY"));
    }

    @Test
    public void b_aBallMovesAlongAPathThenThreeBallsDrop() {
        // A colour 1 ball at (0,0) and a colour 5 ball at (2,0). The next balls will drop at
        // (8,0), (8,1) and (8,2) in colours 2, 3 and 4.
        Phone.layout(0, 0, 1, 2, 0, 5);
        Phone.press5At(0, 0);
        assertEquals(0, Phone.field("selectedX"));
        Phone.keys("66");
        // "66" moved the cursor to (2,0), so the select key there picks the second ball in place
        // of the first.
        Phone.keys(-5); // the select key
        assertEquals("another ball is selected instead", 2, Phone.field("selectedX"));
        Phone.press5At(2, 3);
        // Just after the press the ball is still at its start cell, because the move is drawn step
        // by step.
        assertEquals("the move is animated", 5, Phone.board()[2][0]);
        Phone.waitUntil("the move", 10000, () -> Phone.field("moveMode") == 0);
        assertEquals(0, Phone.board()[2][0]);
        assertEquals(5, Phone.board()[2][3]);
        assertEquals(2, Phone.board()[8][0]);
        assertEquals(3, Phone.board()[8][1]);
        assertEquals(4, Phone.board()[8][2]);
        // Two balls plus the three that drop after a move with no line gives five.
        assertEquals(5, Phone.balls());
    }

    @Test
    public void c_withNoPathNothingMoves() {
        // The ball at (0,0) is boxed in by balls at (1,0) and (0,1), so no path reaches (5,5).
        // moveMode stays 0 and no balls drop.
        Phone.layout(0, 0, 1, 1, 0, 2, 0, 1, 3);
        Phone.press5At(0, 0);
        Phone.press5At(5, 5);
        Phone.pause(300);
        assertEquals(0, Phone.field("moveMode"));
        assertEquals(1, Phone.board()[0][0]);
        assertEquals(0, Phone.board()[5][5]);
        assertEquals(3, Phone.balls());
    }

    @Test
    public void d_fiveInARowClearAndScoreFiveAndNoBallsDrop() {
        Phone.set(game, "score", 0);
        // Colour 1 balls at (0..3,0) and one at (4,2), plus a colour 6 ball at (8,8). Moving (4,2)
        // to (4,0) makes a row of five, which scores 5. No balls drop after a clearing move, so
        // only (8,8) is left.
        Phone.layout(0, 0, 1, 1, 0, 1, 2, 0, 1, 3, 0, 1, 4, 2, 1, 8, 8, 6);
        Phone.move(4, 2, 4, 0);
        assertEquals(5, Phone.field("score"));
        assertEquals("only the other ball is left", 1, Phone.balls());
        assertEquals(6, Phone.board()[8][8]);
    }

    @Test
    public void d_noBallMovesWhileALineClears() {
        Phone.set(game, "score", 0);
        Phone.layout(0, 0, 1, 1, 0, 1, 2, 0, 1, 3, 0, 1, 4, 2, 1, 8, 8, 6);
        Phone.press5At(4, 2);
        Phone.press5At(4, 0);
        // While clearPending is 1, the test selects (8,8) and presses 5 on the empty cell (8,7).
        // The ball staying at (8,8) shows the press was ignored.
        Phone.waitUntil("the clear", 10000, () -> Phone.field("clearPending") == 1);
        Phone.set(game, "cursorX", 8);
        Phone.set(game, "cursorY", 7);
        Phone.set(game, "selectedX", 8);
        Phone.set(game, "selectedY", 8);
        Phone.keys("5");
        Phone.waitUntil("the clear", 10000, () -> Phone.field("clearPending") == 0);
        Phone.pause(300);
        assertEquals(5, Phone.field("score"));
        assertEquals(6, Phone.board()[8][8]);
        assertEquals(1, Phone.balls());
        Phone.set(game, "selectedX", -1);
        Phone.set(game, "selectedY", -1);
    }

    @Test
    public void e_sixScoreSevenAndSevenScoreTen() {
        Phone.set(game, "score", 0);
        // Five colour 1 balls in row 0 with a gap at 3. Moving (3,2) to (3,0) makes six, which
        // scores 7. The second layout has six plus the mover, seven, which scores 10. The score is
        // not reset in between, so the total is 7 + 10 = 17.
        Phone.layout(0, 0, 1, 1, 0, 1, 2, 0, 1, 4, 0, 1, 5, 0, 1, 3, 2, 1, 8, 8, 6);
        Phone.move(3, 2, 3, 0);
        assertEquals(7, Phone.field("score"));
        Phone.layout(0, 0, 1, 1, 0, 1, 2, 0, 1, 4, 0, 1, 5, 0, 1, 6, 0, 1, 3, 2, 1, 8, 8, 6);
        Phone.move(3, 2, 3, 0);
        assertEquals(17, Phone.field("score"));
    }

    @Test
    public void f_anEmptiedBoardIsRefilled() {
        // Colour 3 balls at (0..3,4) and (4,6). The move clears the only five balls on the board,
        // and the emptied board gets three new balls.
        Phone.layout(0, 4, 3, 1, 4, 3, 2, 4, 3, 3, 4, 3, 4, 6, 3);
        Phone.move(4, 6, 4, 4);
        assertEquals(3, Phone.balls());
    }

    @Test
    public void g_helpShowsTheKeysInTwoColumnsAndAnyKeyGoesBack() {
        Phone.keys("1");
        Object help = Phone.waitFor("InfoScreen", 3000);
        assertEquals("Help", Phone.get(help, "title"));
        assertEquals(2, Phone.get(help, "columns"));
        // items[6] of the help list is the 5 key's entry.
        assertEquals("5-Ok", ((String[]) Phone.get(help, "items"))[6]);
        Phone.keys("0");
        Phone.waitFor("LinesCanvas", 3000);
    }

    @Test
    public void h_continueReturnsToTheSameBoardAfterTheHighScores() {
        int[][] before = new int[9][];
        // Each column is cloned because board() returns the live array, which the game changes.
        for (int x = 0; x < 9; x++) before[x] = Phone.board()[x].clone();
        int score = Phone.field("score");
        Phone.keys("3");
        Phone.waitFor("MenuCanvas", 3000);
        Phone.keys("88885"); // High scores
        Phone.waitFor("InfoScreen", 3000);
        Phone.keys("0");
        Object menu = Phone.waitFor("MenuCanvas", 3000);
        // enabled[1] is the flag of Continue. One "8" from the top item selects it.
        assertEquals("Continue stays enabled", 1, ((int[]) Phone.get(menu, "enabled"))[1]);
        Phone.keys("8");
        assertEquals(1, Phone.get(menu, "selectedIndex"));
        Phone.keys("5");
        Phone.waitFor("LinesCanvas", 3000);
        assertArrayEquals(before, Phone.board());
        assertEquals(score, Phone.field("score"));
    }

    @Test
    public void i_soundOnPlaysBlinkMoveAndClearTones() {
        Phone.keys("3");
        Phone.waitFor("MenuCanvas", 3000);
        Phone.keys("885"); // Continue, Options
        Phone.waitFor("OptionsCanvas", 3000);
        Phone.keys("88585"); // Sound on, Ok
        Phone.waitFor("MenuCanvas", 3000);
        Phone.keys("5");
        Phone.waitFor("LinesCanvas", 3000);
        assertEquals(1, Phone.field("soundOn"));
        Phone.layout(0, 0, 1, 1, 0, 1, 2, 0, 1, 3, 0, 1, 4, 2, 1, 8, 8, 6);
        Phone.press5At(4, 2);
        Phone.pause(1500);
        // The game's tones are checked in what it printed to standard output, captured by Phone.
        // 1400 Hz is printed within 1.5 s of selecting (4,2).
        assertTrue(Phone.output().contains("Sound: tone 1400 Hz"));
        Phone.press5At(4, 0);
        Phone.waitUntil("the clear", 10000, () -> Phone.field("score") == 5);
        String out = Phone.output();
        assertTrue(out.contains("Sound: tone 200 Hz"));
        // The move prints 200 Hz, and the clear prints 3600 Hz after 4000 Hz.
        assertTrue(out.indexOf("Sound: tone 3600 Hz") > out.indexOf("Sound: tone 4000 Hz"));
    }

    /** The rules below run with the menu shown, so the game's thread leaves the board alone. */
    @Test
    public void j_findChainsFindsLinesInEveryDirectionButNotFour() {
        Phone.keys("3");
        Phone.waitFor("MenuCanvas", 3000);
        // Each entry is five (x, y) pairs. findChains counts five cells for a row, a column and
        // both diagonals.
        int[][] lines = {
            {0, 0, 1, 0, 2, 0, 3, 0, 4, 0},   // row
            {7, 4, 7, 5, 7, 6, 7, 7, 7, 8},   // column, to the edge
            {4, 4, 5, 5, 6, 6, 7, 7, 8, 8},   // diagonal, both indexes growing
            {8, 0, 7, 1, 6, 2, 5, 3, 4, 4},   // diagonal, second index falling
        };
        for (int[] line : lines) {
            Phone.layout();
            for (int i = 0; i < 10; i += 2) Phone.board()[line[i]][line[i + 1]] = 4;
            assertEquals(5, Phone.call(game, "findChains"));
        }
        // Four colour 1 balls with a colour 2 ball at the fifth cell find no chain.
        Phone.layout(0, 0, 1, 1, 0, 1, 2, 0, 1, 3, 0, 1, 4, 0, 2);
        assertEquals("four of a colour is no line", 0, Phone.call(game, "findChains"));
        // A colour 1 row at y = 2 and a colour 1 column at x = 2 cross at (2,2). The cells are
        // gathered in a set so that a crossing cell listed twice counts once. x * 10 + y is unique
        // because both are below 9.
        Phone.layout(0, 2, 1, 1, 2, 1, 2, 2, 1, 3, 2, 1, 4, 2, 1, 2, 0, 1, 2, 1, 1, 2, 3, 1, 2, 4, 1);
        int found = (Integer) Phone.call(game, "findChains");
        int[] chainX = (int[]) Phone.get(game, "chainX");
        int[] chainY = (int[]) Phone.get(game, "chainY");
        java.util.Set<Integer> cells = new java.util.HashSet<>();
        for (int i = 0; i < found; i++) cells.add(chainX[i] * 10 + chainY[i]);
        assertEquals("both crossing lines", 9, cells.size());
    }

    @Test
    public void k_findPathRunsOnlyOverEmptyCells() {
        // A colour 2 wall fills x = 1 from y = 0 to y = 7. The only way from (0,0) to (2,0) is
        // down to (0,8), across (1,8) and up x = 2. That is 8 + 1 + 8 = 17 cells between the ends,
        // at chain indexes 0 to 16.
        Phone.layout(1, 0, 2, 1, 1, 2, 1, 2, 2, 1, 3, 2, 1, 4, 2, 1, 5, 2, 1, 6, 2, 1, 7, 2, 0, 0, 1);
        Phone.set(game, "selectedX", 0);
        Phone.set(game, "selectedY", 0);
        Phone.set(game, "cursorX", 2);
        Phone.set(game, "cursorY", 0);
        assertEquals(1, Phone.call(game, "findPath"));
        int[] chainX = (int[]) Phone.get(game, "chainX");
        int[] chainY = (int[]) Phone.get(game, "chainY");
        int length = Phone.field("chainLength");
        assertEquals("around the wall", 16, length);
        int x = 0, y = 0;
        for (int i = 0; i <= length; i++) {
            // Each chain cell is one step from the one before, starting from the selected ball,
            // and is empty.
            assertEquals(1, Math.abs(chainX[i] - x) + Math.abs(chainY[i] - y));
            x = chainX[i];
            y = chainY[i];
            assertEquals(0, Phone.board()[x][y]);
        }
        // The last chain cell is next to the target.
        assertEquals(1, Math.abs(2 - x) + Math.abs(0 - y));
        // A ball at (1,8) closes the only gap in the wall.
        Phone.board()[1][8] = 2;
        assertEquals("a walled-off ball gets no move", 0, Phone.call(game, "findPath"));
        // findPath leaves no negative value on the board, whether or not it finds a path.
        for (int[] column : Phone.board())
            for (int cell : column)
                assertTrue("no wave marks are left", cell >= 0);
        Phone.set(game, "selectedX", -1);
        Phone.set(game, "selectedY", -1);
    }

    @Test
    public void l_refillBoardDropsThreeBallsAndEndsTheGameWithNoRoom() {
        Phone.layout();
        // Every cell is filled except (0..5,0), in a colour pattern the refill test takes to have
        // no line. refillBoard drops three balls into the six empty cells, giving 78 balls. The
        // second call leaves no room for the balls after those, so status becomes 0.
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++)
                if (y > 0 || x > 5) Phone.board()[x][y] = (x + 2 * y) % 6 + 1;
        Phone.call(game, "refillBoard");
        assertEquals(1, Phone.field("status"));
        assertEquals(81 - 6 + 3, Phone.balls());
        Phone.call(game, "refillBoard");
        assertEquals("no room for the next balls", 0, Phone.field("status"));
        Phone.layout();
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++)
                if (x < 8 || y > 2) Phone.board()[x][y] = x > 3 && y == 0 ? 2 : (x + 2 * y) % 6 + 1;
        Phone.call(game, "refillBoard");
        assertEquals("the dropped balls made a line", 1, Phone.field("clearPending"));
        assertEquals(1, Phone.field("status"));
        // The pending clear is dropped and reset is called, so the game is left as a new one.
        Phone.set(game, "clearPending", 0);
        Phone.call(game, "reset");
    }
}
