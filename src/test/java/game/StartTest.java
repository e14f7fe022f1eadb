/*
 * Checks the way from launch to the shield menu and the pause behaviour there. toShieldMenu is the
 * shared start for the other test classes: 2000 ms on the splash, FIRE to the language screen,
 * DOWN, UP and SOFT_LEFT to choose English, the given softkey for the sound question, then 600 ms
 * to the menu.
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

public class StartTest {
    /** Splash, language, sound question, shield menu, as a new player goes. */
    static GameState toShieldMenu() throws Exception {
        return toShieldMenu(SOFT_RIGHT);
    }

    /** Starts the game and answers the sound question with the given softkey. */
    static GameState toShieldMenu(int soundAnswer) throws Exception {
        GameState state = Emulator.start();
        Emulator.run(state, 2000);
        Emulator.press(state, FIRE);
        Emulator.press(state, DOWN, UP, SOFT_LEFT);
        Emulator.run(state, 80);
        Emulator.press(state, soundAnswer);
        Emulator.run(state, 600);
        return state;
    }

    @Test
    public void keysLeadFromTheSplashToTheShieldMenu() throws Exception {
        GameState state = Emulator.start();
        GameScreen canvas = App.midlet.screen;
        // The splash stays on screen 11 through 2000 ms until a key is pressed. After English is
        // chosen, 80 ms brings the sound question on screen 20. SOFT_RIGHT turns sound off and
        // shows screen 0, which becomes screen 1 after 600 ms.
        assertEquals(11, GameState.screen);
        Emulator.run(state, 2000);
        assertEquals(11, GameState.screen);
        Emulator.press(state, FIRE);
        assertEquals(12, GameState.screen);
        Emulator.press(state, DOWN, UP, SOFT_LEFT);
        assertEquals("en", canvas.language);
        Emulator.run(state, 80);
        assertEquals(20, GameState.screen);
        assertEquals("Do you want to", canvas.resultLines[0]);
        Emulator.press(state, SOFT_RIGHT);
        assertFalse(state.soundOn);
        assertEquals(0, GameState.screen);
        Emulator.run(state, 600);
        assertEquals(1, GameState.screen);
        assertEquals("Play", canvas.shieldMenu.selected.labels[0]);
        assertEquals(255, canvas.effect.pixels[536]);
        // RIGHT moves to Options, index 1, and the title scroller takes its length. Two LEFTs wrap
        // past Play to Exit.
        Emulator.press(state, RIGHT);
        assertEquals("Options", canvas.shieldMenu.selected.labels[0]);
        assertEquals(1, canvas.shieldMenu.selectedIndex());
        assertEquals("Options".length(), canvas.titleScroller.total);
        Emulator.press(state, LEFT, LEFT);
        assertEquals("Exit", canvas.shieldMenu.selected.labels[0]);
    }

    @Test
    public void pauseStopsTheClockAndItsLeftSoftkeyResumes() throws Exception {
        GameState state = toShieldMenu();
        // pauseApp sets paintMode 1 and freezes App.time through 5000 ms of frames, and RIGHT is
        // ignored. SOFT_LEFT resumes: one frame later paintMode is 0, App.time has moved by at
        // most 200 ms, and keys work again.
        App.midlet.pauseApp();
        assertEquals(1, App.paintMode);
        long time = App.time;
        Emulator.run(state, 5000);
        Emulator.press(state, RIGHT);
        assertEquals(time, App.time);
        assertEquals("Play", App.midlet.screen.shieldMenu.selected.labels[0]);
        Emulator.press(state, SOFT_LEFT);
        Emulator.run(state, 40);
        assertEquals(0, App.paintMode);
        assertTrue(App.time - time <= 200);
        Emulator.press(state, RIGHT);
        assertEquals("Options", App.midlet.screen.shieldMenu.selected.labels[0]);
    }
}
