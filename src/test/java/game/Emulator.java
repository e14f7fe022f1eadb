package game;

import org.microemu.app.Headless;

/**
 * Starts the game once in a headless MicroEmulator and hands each test a fresh GameState on its
 * canvas, driven by keys and chosen times instead of the loop's thread.
 */
final class Emulator {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = GameState.LEFT_SOFTKEY;
    static final int SOFT_RIGHT = GameState.RIGHT_SOFTKEY;
    private static long now = 0;

    static GameState start() throws InterruptedException {
        if (App.midlet == null) {
            Headless.main(new String[] { "--appclassloader", "system", "game.App" });
            for (int i = 0; i < 200 && (App.midlet == null || App.midlet.state == null || !App.midlet.state.running); i++) {
                Thread.sleep(50);
            }
            App.midlet.state.stop();
            Thread.sleep(200);
        }
        App.paintMode = 0;
        App.altControls = false;
        App.altIcons = false;
        now = 0;
        GameState state = new GameState(App.midlet.screen);
        state.step(now);
        return state;
    }

    /** Runs frames of 40 ms for ms of game time. */
    static void run(GameState state, int ms) {
        for (int t = 0; t < ms; t += 40) {
            now += 40;
            state.step(now);
        }
    }

    /** Presses keys one by one, a frame after each. */
    static void press(GameState state, int... keys) {
        for (int i = 0; i < keys.length; i++) {
            state.keyPressed(keys[i]);
            run(state, 40);
        }
    }
}
