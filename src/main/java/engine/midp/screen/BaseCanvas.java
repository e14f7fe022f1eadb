package engine.midp.screen;

import game.App;

import javax.microedition.lcdui.Canvas;

/**
 * A full-screen canvas that keeps the last key pressed until the game loop takes it.
 */
public abstract class BaseCanvas extends Canvas {
    /** The key code last pressed, 0 when none waits. */
    public int key = 0;

    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    protected void keyPressed(int keyCode) {
        key = keyCode;
    }

    /** Hiding the canvas, as by a call, pauses the game. */
    protected void hideNotify() {
        App.paintMode = 1;
    }
}
