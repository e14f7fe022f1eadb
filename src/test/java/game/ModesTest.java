/*
 * Checks the Play setup's Mode values and the distance tables behind them. The first three tests
 * go through the menus by keys. The last two build a Board directly, start a record and check
 * Board.distances and Opponent.step without driving any screen.
 */
package game;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.LEFT;
import static game.Emulator.SOFT_LEFT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Play setup's modes and the distances that Hot and cold and the rival follow. */
public class ModesTest {
    @Test
    public void adventureShowsItsTextAndTimeTrialTheBestScore() throws Exception {
        GameState state = StartTest.toShieldMenu();
        GameScreen canvas = App.midlet.screen;
        Emulator.press(state, SOFT_LEFT);
        Emulator.run(state, 520);
        // DOWN twice reaches Mode and one RIGHT sets gameMode 1, whose level select is titled
        // "Best score". Going back and moving Mode LEFT to 0 makes Start show a text as long as
        // commonTexts[12]'s lines plus two.
        Emulator.press(state, DOWN, DOWN, Emulator.RIGHT, Emulator.UP, Emulator.UP, FIRE);
        assertEquals(19, GameState.screen);
        assertEquals(1, GameState.gameMode);
        assertFalse(GameState.versusMode);
        assertEquals("Best score".length(), canvas.titleScroller.total);
        Emulator.press(state, Emulator.SOFT_RIGHT);
        assertEquals(9, GameState.screen);
        Emulator.press(state, DOWN, DOWN, Emulator.LEFT);
        assertEquals(0, GameState.gameMode);
        Emulator.press(state, Emulator.UP, Emulator.UP, FIRE);
        assertEquals(canvas.commonTexts[12].length + 2, canvas.textScroller.total);
    }

    @Test
    public void hotAndColdCountsTheMovesToTheTreasure() throws Exception {
        // Two Mode steps give gameMode 5. The cell timers count moves to the treasure: 6 at the
        // start with a limit of 8, 4 after DOWN DOWN, and 3 once FIRE has taken the portal and its
        // card is put away.
        GameState state = FortressTest.play(0, 0, 2);
        assertEquals(5, GameState.gameMode);
        Board board = state.board;
        assertEquals(6, board.cellTimers[0][0]);
        assertEquals(8, board.timeLimit);
        FortressTest.walk(state, DOWN, DOWN);
        assertEquals(4, board.cellTimers[board.cursorLevel][board.cursorCell]);
        FortressTest.walk(state, FIRE);
        Emulator.press(state, SOFT_LEFT);
        assertEquals(3, board.cellTimers[board.cursorLevel][board.cursorCell]);
    }

    @Test
    public void versusRivalWinsWhenTheHeroDawdles() throws Exception {
        // Three Mode steps turn versusMode on, and the rival needs 6 moves. After 1520 ms it is 5
        // from the treasure, and 7500 ms more let it arrive. The level ends with outcome -2 while
        // timeLeft still reads 180, and no score is kept.
        GameState state = FortressTest.play(0, 0, 3);
        assertTrue(GameState.versusMode);
        Board board = state.board;
        Opponent rival = board.opponent;
        assertEquals(6, rival.timeLimit);
        Emulator.run(state, 1520);
        assertEquals(5, rival.timers[rival.level][rival.cell]);
        Emulator.run(state, 7500);
        assertEquals(8, Board.state);
        assertEquals(-2, board.outcome);
        assertEquals(180, board.timeLeft);
        Emulator.press(state, SOFT_LEFT);
        assertEquals(30, GameState.screen);
        assertEquals(0, GameState.levelScores[0]);
    }

    @Test
    public void wallsLengthenPathsWhileLaddersAndPortalsShortenThem() {
        Board board = new Board();
        board.start(1, 0);
        // Cell 4 of level 0 is three moves from cell 1 but one from cell 3, so walls are counted.
        // The ladder on 0:8 and the portal on 0:6 each put the cell they lead to one move away.
        byte[][] fromCenter = board.distances(0, 4);
        assertEquals(3, fromCenter[0][1]);
        assertEquals(1, fromCenter[0][3]);
        byte[][] fromLadder = board.distances(0, 8);
        assertEquals(1, fromLadder[1][8]);
        byte[][] fromPortal = board.distances(0, 6);
        assertEquals(1, fromPortal[2][15]);
    }

    @Test
    public void theRivalsStepsNeverGoAwayFromTheTreasure() {
        Board board = new Board();
        // Record 0 is skipped. For each other record, each step lowers the rival's timer by
        // exactly one, step returns true only on the last, and the rival ends on piece 8's cell.
        for (int record = 1; record < board.recordCount(); record++) {
            board.start(record, 0);
            Opponent rival = new Opponent(board);
            byte[][] timers = rival.timers;
            assertTrue(rival.timeLimit > 0);
            for (int left = rival.timeLimit; left > 0; left--) {
                assertEquals(left == 1, rival.step());
                assertEquals(left - 1, timers[rival.level][rival.cell]);
            }
            assertEquals(board.pieceLevels[8] + ":" + board.pieceCells[8], rival.level + ":" + rival.cell);
        }
    }
}
