package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas and the game loop on the first start.
 */
public final class App extends MIDlet {
    /** The game clock in ms; it stands still while the game is paused. */
    public static long time = 0;
    /** 0 play, 1 the pause screen. */
    public static int paintMode = 0;
    public static boolean altIcons = false;
    public static boolean altControls = false;
    public static App midlet = null;
    GameScreen screen = null;
    GameState state = null;

    protected void startApp() {
        if (state == null) {
            midlet = this;
            paintMode = 0;
            screen = new GameScreen();
            state = new GameState(screen);
            Display.getDisplay(this).setCurrent(screen);
            state.start();
        }
    }

    protected void pauseApp() {
        paintMode = 1;
    }

    protected void destroyApp(boolean unconditional) {
        if (state != null) {
            state.stop();
        }
    }

    /** Ends the MIDlet. */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
