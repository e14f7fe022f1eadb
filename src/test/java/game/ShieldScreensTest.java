/*
 * Opens each shield from the shield menu by keys and checks the screen it leads to and the way
 * back, in the shield order Play, Options, Help, About, More games, Exit. open counts RIGHT
 * presses from Play, expects screen 2, then waits 520 ms for the target screen. Options and Exit
 * change app-wide state: language, control and icon flags, and the running MIDlet. The last test
 * reads SoundPlayer's track list by reflection.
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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.audio.SoundPlayer;
import engine.midp.ui.Scroller;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens behind the shields: Help, About, More games, Options, Exit. */
public class ShieldScreensTest {
    /** Moves the shield menu to a shield and opens it. */
    static GameState open(int shield) throws Exception {
        // SOFT_RIGHT answers the sound question, which leaves sound off, as StartTest shows.
        return open(shield, SOFT_RIGHT);
    }

    static GameState open(int shield, int soundAnswer) throws Exception {
        // soundAnswer lets the Options test start with sound on by passing SOFT_LEFT.
        GameState state = StartTest.toShieldMenu(soundAnswer);
        for (int i = 0; i < shield; i++) {
            Emulator.press(state, RIGHT);
        }
        Emulator.press(state, SOFT_LEFT);
        assertEquals(2, GameState.screen);
        Emulator.run(state, 520);
        return state;
    }

    @Test
    public void helpPagesWithinItsTextAndGoesBack() throws Exception {
        // Help's text is longer than the scroller's window. UP at the top stays at 0, and ten
        // DOWNs stop at total minus visible. SOFT_RIGHT goes back with Help still selected.
        GameState state = open(2);
        assertEquals(6, GameState.screen);
        Scroller text = App.midlet.screen.textScroller;
        assertTrue(text.total > text.visible);
        Emulator.press(state, UP);
        assertEquals(0, text.position);
        for (int i = 0; i < 10; i++) {
            Emulator.press(state, DOWN);
        }
        assertEquals(text.total - text.visible, text.position);
        Emulator.press(state, SOFT_RIGHT);
        assertEquals(1, GameState.screen);
        assertEquals("Help", App.midlet.screen.shieldMenu.selected.labels[0]);
    }

    @Test
    public void aboutShowsItsTitle() throws Exception {
        GameState state = open(3);
        assertEquals(6, GameState.screen);
        assertEquals("About".length(), App.midlet.screen.titleScroller.total);
        Emulator.press(state, SOFT_RIGHT);
        assertEquals(1, GameState.screen);
    }

    @Test
    public void moreGamesBrowsesItsPicturesAndGoesBack() throws Exception {
        // More games starts in mode 0 on picture 0. RIGHT twice wraps from 1 back to 0 and LEFT
        // wraps to 1, so the pictures cycle through two.
        GameState state = open(4);
        assertEquals(8, GameState.screen);
        assertEquals(0, GameState.moreGamesMode);
        Emulator.press(state, RIGHT);
        assertEquals(1, state.moreGames);
        Emulator.press(state, RIGHT);
        assertEquals(0, state.moreGames);
        Emulator.press(state, LEFT);
        assertEquals(1, state.moreGames);
        Emulator.press(state, SOFT_RIGHT);
        assertEquals(1, GameState.screen);
    }

    @Test
    public void optionsToggleAndRelabelAndChangeLanguage() throws Exception {
        // FIRE toggles sound and relabels the item; each later item is taken with DOWN and
        // SOFT_LEFT. The fourth item opens the language screen, 12, where DOWN picks Polish. Back
        // on 17, the selection stays on the language item and the options and shield labels are in
        // Polish, and the last item returns to screen 1.
        GameState state = open(1, SOFT_LEFT);
        GameScreen canvas = App.midlet.screen;
        assertEquals(17, GameState.screen);
        assertEquals("Sound: on", canvas.optionsMenu.selected.labels[0]);
        Emulator.press(state, FIRE);
        assertFalse(state.soundOn);
        assertEquals("Sound: off", canvas.optionsMenu.selected.labels[0]);
        Emulator.press(state, FIRE);
        assertTrue(state.soundOn);
        assertEquals("Sound: on", canvas.optionsMenu.selected.labels[0]);
        Emulator.press(state, DOWN, SOFT_LEFT);
        assertTrue(App.altControls);
        assertEquals("Keys: turned", canvas.optionsMenu.selected.labels[0]);
        Emulator.press(state, DOWN, SOFT_LEFT);
        assertTrue(App.altIcons);
        Emulator.press(state, DOWN, SOFT_LEFT);
        assertEquals(12, GameState.screen);
        Emulator.press(state, DOWN, SOFT_LEFT);
        assertEquals(17, GameState.screen);
        assertEquals("pl", canvas.language);
        assertEquals("Język", canvas.optionsMenu.selected.labels[0]);
        assertEquals("Dźwięk: wł.", canvas.optionsMenu.item(0).labels[0]);
        assertEquals("Opcje", canvas.shieldMenu.selected.labels[0]);
        Emulator.press(state, DOWN, SOFT_LEFT);
        assertEquals(1, GameState.screen);
    }

    @Test
    public void exitAsksThenShowsThePictureAndEndsTheMidlet() throws Exception {
        // Exit asks on screen 23, and DOWN then SOFT_LEFT returns to the menu. Opening it again
        // and answering with UP leads to screen 8 in mode 1. SOFT_RIGHT there ends the MIDlet, so
        // the bridge no longer reports it as current.
        GameState state = open(5);
        assertEquals(23, GameState.screen);
        Emulator.press(state, DOWN, SOFT_LEFT);
        assertEquals(1, GameState.screen);
        Emulator.press(state, SOFT_LEFT);
        Emulator.run(state, 520);
        Emulator.press(state, UP, SOFT_LEFT);
        assertEquals(8, GameState.screen);
        assertEquals(1, GameState.moreGamesMode);
        assertSame(App.midlet, MIDletBridge.getCurrentMIDlet());
        Emulator.press(state, SOFT_RIGHT);
        assertNotSame(App.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void soundPlayerReadsEveryTrackOfTheList() throws Exception {
        SoundPlayer player = new SoundPlayer();
        assertTrue(player.load("/sound.txt"));
        // trackPaths is private, so reflection reads it. Each of the four paths must name a
        // resource on the class path, and track 3 is played once and stopped.
        Field paths = SoundPlayer.class.getDeclaredField("trackPaths");
        paths.setAccessible(true);
        String[] tracks = (String[]) paths.get(player);
        assertEquals(4, tracks.length);
        for (int i = 0; i < tracks.length; i++) {
            assertFalse(tracks[i], SoundPlayer.class.getResourceAsStream(tracks[i]) == null);
        }
        player.play(3, 1);
        player.stop();
    }
}
