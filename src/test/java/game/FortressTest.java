/*
 * Drives whole levels through the emulator. play walks the menus from the shield menu into a
 * chosen level and hero, and walk and at move the cursor and check its level:cell. winLevelOne
 * takes level 1 from the start to the screen that follows the level. The tests then check scores,
 * time, traps, guards, ladders and the menus that come after a level. All timing comes from
 * Emulator's 40 ms frames: a run of 520 ms is 13 frames, and each key press adds one more frame.
 */
package game;

import static game.Emulator.DOWN;
import static game.Emulator.FIRE;
import static game.Emulator.LEFT;
import static game.Emulator.RIGHT;
import static game.Emulator.SOFT_LEFT;
import static game.Emulator.SOFT_RIGHT;
import static game.Emulator.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing a level: level 1 puts portals on 0:6 and 2:15, a trap on 0:2, guards on 1:4 and 2:3, the treasure on 2:12. */
public class FortressTest {
    /** From the start through Play, Start, the level select and the hero select into a level, ready to move. */
    static GameState play(int level, int hero) throws Exception {
        // Level and hero count RIGHT presses from the first item of each select screen, so play(0,
        // 0) takes the first level with the first hero.
        return play(level, hero, 0);
    }

    /** The same with the Play setup's Mode moved on modeSteps values first. */
    static GameState play(int level, int hero, int modeSteps) throws Exception {
        // Play is the shield selected first, so SOFT_LEFT opens it. The 520 ms run, 13 frames,
        // passes before screen 9 is expected.
        GameState state = StartTest.toShieldMenu();
        Emulator.press(state, SOFT_LEFT);
        Emulator.run(state, 520);
        assertEquals(9, GameState.screen);
        // DOWN twice reaches the Mode item, whose value each RIGHT moves on. UP twice returns to
        // the first item, which FIRE takes to the level select, screen 19.
        Emulator.press(state, DOWN, DOWN);
        for (int i = 0; i < modeSteps; i++) {
            Emulator.press(state, RIGHT);
        }
        Emulator.press(state, UP, UP, FIRE);
        assertEquals(19, GameState.screen);
        for (int i = 0; i < level; i++) {
            Emulator.press(state, RIGHT);
        }
        Emulator.press(state, SOFT_LEFT);
        assertEquals(16, GameState.screen);
        for (int i = 0; i < hero; i++) {
            Emulator.press(state, RIGHT);
        }
        Emulator.press(state, SOFT_LEFT);
        // Two frames after the hero is taken, the level screen 4 is expected with Board.state
        // still 0. SOFT_LEFT and 520 ms then bring the board to state 2, where moves are taken.
        Emulator.run(state, 80);
        assertEquals(4, GameState.screen);
        assertEquals(0, Board.state);
        Emulator.press(state, SOFT_LEFT);
        Emulator.run(state, 520);
        assertEquals(2, Board.state);
        return state;
    }

    /** One move, then a how-to message (portal, ladder) is put away. */
    static void walk(GameState state, int... keys) {
        // Each move gets 320 ms, eight frames, to finish. Board.state 10 and 11 are the how-to
        // messages, and one SOFT_LEFT puts either away.
        for (int i = 0; i < keys.length; i++) {
            Emulator.press(state, keys[i]);
            Emulator.run(state, 320);
            if (Board.state == 10 || Board.state == 11) {
                Emulator.press(state, SOFT_LEFT);
            }
        }
    }

    static void at(GameState state, int level, int cell) {
        // Compares one level:cell string, so a failure shows both values together.
        assertEquals(level + ":" + cell, state.board.cursorLevel + ":" + state.board.cursorCell);
    }

    /** Level 1 by the portals to the treasure: its card, then the whole fortress. */
    static void winLevelOne(GameState state) {
        // DOWN, DOWN and FIRE take the portal on 0:6 to 2:15, where a card with outcome 1 is
        // shown. Three LEFTs then reach the treasure on 2:12, whose card has outcome 8, and its
        // SOFT_LEFT leaves for screen 30.
        walk(state, DOWN, DOWN, FIRE);
        at(state, 2, 15);
        assertEquals(8, Board.state);
        assertEquals(1, state.board.outcome);
        Emulator.press(state, SOFT_LEFT);
        walk(state, LEFT, LEFT, LEFT);
        assertEquals(8, Board.state);
        assertEquals(8, state.board.outcome);
        Emulator.press(state, SOFT_LEFT);
        assertEquals(30, GameState.screen);
    }

    @Test
    public void aLevelIsWonByTheTreasureAndTheNextOneOpens() throws Exception {
        GameState state = play(0, 0);
        winLevelOne(state);
        Board board = state.board;
        // The level score is 110 and the extra score equals the time left. levelScores[0] adds 180
        // to both: with 150 seconds left it would be 180 + 110 + 150 = 440.
        assertEquals(110, board.levelScore);
        assertEquals(board.timeLeft, board.extraScore);
        assertEquals(180 + 110 + board.extraScore, GameState.levelScores[0]);
        int scrollX = App.midlet.screen.scrollX;
        int scrollY = App.midlet.screen.scrollY;
        // On screen 30, RIGHT moves scrollX by +8 and UP moves scrollY by -8.
        Emulator.press(state, RIGHT, UP);
        assertEquals(scrollX + 8, App.midlet.screen.scrollX);
        assertEquals(scrollY - 8, App.midlet.screen.scrollY);
        // Two SOFT_LEFTs go to screens 14 and 13. Main menu item 0 then has flags 3, which the
        // menu rules in RulesTest treat as shown and enabled.
        Emulator.press(state, SOFT_LEFT);
        assertEquals(14, GameState.screen);
        Emulator.press(state, SOFT_LEFT);
        assertEquals(13, GameState.screen);
        assertEquals(3, App.midlet.screen.mainMenu.item(0).flags);
        // Playing again goes straight to the hero select with level 1 next. RIGHT then SOFT_LEFT
        // stays on 16, as the second hero is not open. SOFT_RIGHT returns to the level select,
        // where level 2 now has flags 3 and level 3 only flags 2.
        Emulator.press(state, SOFT_LEFT);
        assertEquals(16, GameState.screen);
        assertEquals(1, state.level);
        Emulator.press(state, RIGHT, SOFT_LEFT);
        assertEquals(16, GameState.screen);
        Emulator.press(state, SOFT_RIGHT);
        assertEquals(19, GameState.screen);
        assertEquals(3, App.midlet.screen.levelMenu.item(1).flags);
        assertEquals(2, App.midlet.screen.levelMenu.item(2).flags);
    }

    @Test
    public void aLevelLeftToRunOutOfTimeEndsWithTheTimeCard() throws Exception {
        GameState state = play(0, 0);
        // Nothing is pressed. After 144000 ms, 144 seconds, state 21 shows with 36 left, so the
        // clock began at 144 + 36 = 180. After its SOFT_LEFT, 36100 ms more runs the time out to
        // state 5, and the card that follows has outcome -1 and gives no score.
        Emulator.run(state, 144000);
        assertEquals(21, Board.state);
        assertEquals(36, state.board.timeLeft);
        Emulator.press(state, SOFT_LEFT);
        Emulator.run(state, 36100);
        assertEquals(5, Board.state);
        Emulator.press(state, SOFT_LEFT);
        assertEquals(8, Board.state);
        assertEquals(-1, state.board.outcome);
        Emulator.press(state, SOFT_LEFT);
        assertEquals(30, GameState.screen);
        assertEquals(0, GameState.levelScores[0]);
    }

    @Test
    public void pauseAndTheInGameMenuStopTheTimeAndTheMenuShowsCardsAndQuits() throws Exception {
        GameState state = play(0, 0);
        // Neither 5000 ms while paused nor 400 ms after the resuming SOFT_LEFT changes timeLeft.
        // SOFT_RIGHT then opens the in-game menu, screen 25, and time stands still there too.
        App.midlet.pauseApp();
        int left = state.board.timeLeft;
        Emulator.run(state, 5000);
        Emulator.press(state, SOFT_LEFT);
        Emulator.run(state, 400);
        assertEquals(left, state.board.timeLeft);
        Emulator.press(state, SOFT_RIGHT);
        assertEquals(25, GameState.screen);
        int time = state.board.timeLeft;
        Emulator.run(state, 5000);
        assertEquals(time, state.board.timeLeft);
        // DOWN picks the menu's second item, screen 15, and SOFT_RIGHT comes back to 25. The next
        // DOWN reaches the item that asks screen 23's question, where DOWN and SOFT_LEFT return to
        // 25 again.
        Emulator.press(state, DOWN, SOFT_LEFT);
        assertEquals(15, GameState.screen);
        Emulator.run(state, 3000);
        Emulator.press(state, SOFT_RIGHT);
        assertEquals(25, GameState.screen);
        Emulator.press(state, DOWN, SOFT_LEFT);
        assertEquals(23, GameState.screen);
        Emulator.press(state, DOWN, SOFT_LEFT);
        assertEquals(25, GameState.screen);
        // SOFT_RIGHT closes the menu back to the level. Opening it once more, reaching the
        // question and answering it with UP and SOFT_LEFT quits to the shield menu, screen 1.
        Emulator.press(state, SOFT_RIGHT);
        assertEquals(4, GameState.screen);
        Emulator.press(state, SOFT_RIGHT, SOFT_LEFT, UP, SOFT_LEFT);
        assertEquals(1, GameState.screen);
    }

    @Test
    public void theLevelEndTellsOfANewHeroAndOfEveryLevelWon() throws Exception {
        GameState state = play(0, 0);
        // With levels 2 and 3 already scored, winning level 1 unlocks a new hero. Two SOFT_LEFTs
        // later, screen 26 tells of it and unlocked[1] is set.
        GameState.levelScores[1] = 1;
        GameState.levelScores[2] = 1;
        winLevelOne(state);
        Emulator.press(state, SOFT_LEFT, SOFT_LEFT);
        assertEquals(26, GameState.screen);
        assertTrue(state.board.unlocked[1]);
        Emulator.press(state, SOFT_LEFT);
        assertEquals(13, GameState.screen);

        state = play(0, 0);
        // With every other level scored as well, a third SOFT_LEFT is needed, and it reaches
        // screen 27, shown when every level is won, before the menu at 13.
        for (int i = 1; i < GameState.levelScores.length; i++) {
            GameState.levelScores[i] = 1;
        }
        winLevelOne(state);
        Emulator.press(state, SOFT_LEFT, SOFT_LEFT, SOFT_LEFT);
        assertEquals(27, GameState.screen);
        Emulator.press(state, SOFT_LEFT);
        assertEquals(13, GameState.screen);
    }

    @Test
    public void wallsAndEdgesStopAndNeighboursAreRevealed() throws Exception {
        // UP from the start stops at 0:0 with the board still ready. RIGHT to 0:1 reveals the trap
        // on 0:2: its piece state becomes 1 and bit 0x80 of its tile is set, while tile 0:4 stays
        // 0. DOWN from 0:1 is walled and leaves the cursor in place.
        GameState state = play(0, 0);
        Board board = state.board;
        walk(state, UP);
        at(state, 0, 0);
        assertEquals(2, Board.state);
        walk(state, RIGHT);
        at(state, 0, 1);
        assertEquals(1, board.pieceStates[4]);
        assertTrue((board.tiles[0][2] & 0x80) != 0);
        assertEquals(0, board.tiles[0][4]);
        walk(state, DOWN);
        at(state, 0, 1);
    }

    @Test
    public void aLadderClimbsToTheCellAboveAndBack() throws Exception {
        GameState state = play(0, 0);
        // The walk leads up to the ladder on 0:8. The last RIGHT is pressed by hand so that state
        // 11, the ladder message, can be checked before SOFT_LEFT puts it away. FIRE climbs to
        // cellAbove(0, 8) on level 1, and FIRE again comes back to 0:8.
        walk(state, DOWN, DOWN, RIGHT);
        Emulator.press(state, RIGHT);
        Emulator.run(state, 320);
        assertEquals(11, Board.state);
        Emulator.press(state, SOFT_LEFT);
        walk(state, FIRE);
        at(state, 1, state.board.cellAbove(0, 8));
        walk(state, FIRE);
        at(state, 0, 8);
    }

    @Test
    public void aTrapCostsThirtySeconds() throws Exception {
        GameState state = play(0, 0);
        // The first RIGHT reaches 0:1 beside the trap and the second steps on it. Its card has
        // outcome 4, the trap's piece index, 30 seconds are taken off, and the trap's piece state
        // goes from 1 to 2.
        walk(state, RIGHT);
        int time = state.board.timeLeft;
        walk(state, RIGHT);
        assertEquals(8, Board.state);
        assertEquals(4, state.board.outcome);
        assertEquals(time - 30, state.board.timeLeft);
        assertEquals(2, state.board.pieceStates[4]);
        Emulator.press(state, SOFT_LEFT);
        assertEquals(2, Board.state);
    }

    @Test
    public void aGuardIsBeatenByAHeroOfItsRankAndBeatsAWeakerOne() throws Exception {
        GameState state = play(0, 0);
        // The route climbs the ladder on 0:8 to the guard on 1:4. The fight shows as state 14 and
        // becomes state 15 after 2040 ms, 51 frames, with 50 points. 2040 ms later the board is
        // ready again, with the guard's piece state at 2.
        walk(state, DOWN, DOWN, RIGHT, RIGHT, FIRE, LEFT, UP);
        at(state, 1, 4);
        assertEquals(14, Board.state);
        Emulator.run(state, 2040);
        assertEquals(15, Board.state);
        assertEquals(50, state.board.scoreDelta);
        Emulator.run(state, 2040);
        assertEquals(2, Board.state);
        assertEquals(2, state.board.pieceStates[2]);

        state = play(0, 0);
        // Through the portal, the same first hero meets the guard on 2:3 and loses. State 18
        // follows 14, then a card with outcome 3 ends the level with no score.
        walk(state, DOWN, DOWN, FIRE);
        Emulator.press(state, SOFT_LEFT);
        walk(state, UP, UP, UP);
        at(state, 2, 3);
        assertEquals(14, Board.state);
        Emulator.run(state, 2040);
        assertEquals(18, Board.state);
        Emulator.run(state, 2040);
        assertEquals(8, Board.state);
        assertEquals(3, state.board.outcome);
        Emulator.press(state, SOFT_LEFT);
        assertEquals(30, GameState.screen);
        assertEquals(0, GameState.levelScores[0]);
    }
}
