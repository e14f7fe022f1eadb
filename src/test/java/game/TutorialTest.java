/*
 * Plays the tutorial by keys from the Play setup to its end. startTutorial reaches the first text,
 * and readTo presses through texts up to the step that must be played. walk makes that step's
 * moves, putting away cards and messages and waiting out fights until the next text shows. The
 * steps and moves depend on each other, so the sequence only works in the order given.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    /** From the start to the tutorial's first step, by the Play setup's Tutorial item. */
    static GameState startTutorial() throws Exception {
        GameState state = StartTest.toShieldMenu();
        Emulator.press(state, SOFT_LEFT);
        Emulator.run(state, 520);
        // The Tutorial item is second in the Play setup. The hero select it opens has back turned
        // off, so SOFT_RIGHT stays on screen 16. SOFT_LEFT and 120 ms then reach the first text,
        // screen 21 at step 0.
        Emulator.press(state, DOWN, SOFT_LEFT);
        assertEquals(16, GameState.screen);
        assertFalse(GameState.backEnabled);
        Emulator.press(state, SOFT_RIGHT);
        assertEquals(16, GameState.screen);
        Emulator.press(state, SOFT_LEFT);
        Emulator.run(state, 120);
        assertEquals(21, GameState.screen);
        assertEquals(0, GameState.tutorialStep);
        return state;
    }

    /** Goes on through the texts up to a step, which must then be played. */
    static void readTo(GameState state, int step) {
        // Each SOFT_LEFT on a text moves the step on. The extra press after the loop leaves the
        // wanted step's text for the level screen.
        while (GameState.tutorialStep < step) {
            assertEquals(21, GameState.screen);
            Emulator.press(state, SOFT_LEFT);
        }
        Emulator.press(state, SOFT_LEFT);
        assertEquals(4, GameState.screen);
    }

    /** Moves, putting away cards and messages and waiting out fights, until the next text. */
    static void walk(GameState state, int... keys) {
        for (int i = 0; i < keys.length; i++) {
            assertEquals(4, GameState.screen);
            Emulator.press(state, keys[i]);
            Emulator.run(state, 320);
            // Until the board is ready at state 2, a fight, state 14 or above, is waited out for
            // 2100 ms, more than the 2040 ms FortressTest allows each fight phase. Anything else
            // is put away with SOFT_LEFT. After all the moves, one frame passes and the next text
            // is expected.
            while (GameState.screen == 4 && Board.state != 2) {
                if (Board.state >= 14) {
                    Emulator.run(state, 2100);
                } else {
                    Emulator.press(state, SOFT_LEFT);
                }
            }
        }
        Emulator.run(state, 40);
        assertEquals(21, GameState.screen);
    }

    /** Steps 2 to 7: walking. */
    static void walkFirstPart(GameState state) {
        readTo(state, 2);
        walk(state, RIGHT);
        readTo(state, 5);
        walk(state, LEFT, DOWN, RIGHT);
        readTo(state, 7);
        walk(state, DOWN);
    }

    @Test
    public void theTutorialRunsToItsEndByKeys() throws Exception {
        GameState state = startTutorial();
        walkFirstPart(state);
        readTo(state, 11);
        walk(state, RIGHT);
        readTo(state, 12);
        walk(state, FIRE);
        readTo(state, 16);
        walk(state, LEFT, UP, UP, RIGHT);
        readTo(state, 18);
        walk(state, FIRE);
        readTo(state, 19);
        walk(state, UP);
        readTo(state, 24);
        walk(state, LEFT);
        readTo(state, 25);
        walk(state, LEFT);
        readTo(state, 26);
        int time = state.board.timeLeft;
        walk(state, LEFT);
        // The trap stepped on here takes 30 seconds off, as in a normal level.
        assertEquals(time - 30, state.board.timeLeft);
        readTo(state, 28);
        walk(state, DOWN, RIGHT);
        readTo(state, 36);
        walk(state, LEFT, UP, UP);
        readTo(state, 37);
        walk(state, UP);
        readTo(state, 38);
        walk(state, FIRE);
        readTo(state, 39);
        walk(state, RIGHT);
        readTo(state, 40);
        walk(state, DOWN, RIGHT);
        assertEquals(2, state.board.pieceStates[2]);
        readTo(state, 46);
        walk(state, LEFT, UP, LEFT, FIRE, RIGHT, RIGHT);
        readTo(state, 48);
        walk(state, RIGHT);
        assertEquals(160, state.board.levelScore);
        readTo(state, 50);
        walk(state, DOWN);
        // The treasure brings the level score to 160. At the end, timeLeft plus 30 is 180, so only
        // the trap's 30 seconds have been lost.
        assertEquals(180, state.board.timeLeft + 30);
        // The last texts are pressed through to screen 31, where the tutorial step is -1.
        // SOFT_LEFT then opens the Play setup with back turned on again.
        while (GameState.screen == 21) {
            Emulator.press(state, SOFT_LEFT);
        }
        assertEquals(31, GameState.screen);
        assertEquals(-1, GameState.tutorialStep);
        Emulator.press(state, SOFT_LEFT);
        assertEquals(9, GameState.screen);
        assertTrue(GameState.backEnabled);
    }

    @Test
    public void theRightSoftkeySkipsTheTutorialOnlyAtAPartsStart() throws Exception {
        GameState state = startTutorial();
        // At step 1, SOFT_RIGHT does not skip. After the first walking part, SOFT_LEFT reaches
        // step 9, where SOFT_RIGHT ends the tutorial and returns to the Play setup.
        Emulator.press(state, SOFT_LEFT, SOFT_RIGHT);
        assertEquals(21, GameState.screen);
        assertEquals(1, GameState.tutorialStep);
        walkFirstPart(state);
        Emulator.press(state, SOFT_LEFT);
        assertEquals(9, GameState.tutorialStep);
        Emulator.press(state, SOFT_RIGHT);
        assertEquals(9, GameState.screen);
        assertEquals(-1, GameState.tutorialStep);
        assertTrue(GameState.backEnabled);
    }
}
