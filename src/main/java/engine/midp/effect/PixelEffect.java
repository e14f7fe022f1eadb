package engine.midp.effect;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A 37x40 glow. Each frame begin() clears the buffer for new seeds, and commit() lays over them
 * the last frame spread to its neighbours and faded one step.
 */
public final class PixelEffect {
    public static final int WIDTH = 37;
    public static final int HEIGHT = 40;
    /** Brightness 0..255 per pixel, row by row. */
    public int[] pixels = new int[WIDTH * HEIGHT];
    private int[] last = new int[WIDTH * HEIGHT];
    private int[] argb = new int[WIDTH * HEIGHT];
    private Image image;

    public final void begin() {
        System.arraycopy(pixels, 0, last, 0, pixels.length);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0;
        }
    }

    public final void commit() {
        for (int i = 0; i < pixels.length; i++) {
            int x = i % WIDTH;
            int sum = last[i];
            int count = 1;
            if (x > 0) {
                sum += last[i - 1];
                count++;
            }
            if (x < WIDTH - 1) {
                sum += last[i + 1];
                count++;
            }
            if (i >= WIDTH) {
                sum += last[i - WIDTH];
                count++;
            }
            if (i < pixels.length - WIDTH) {
                sum += last[i + WIDTH];
                count++;
            }
            // Four fifths of the neighbourhood's mean, less one, so a glow dies out.
            int spread = sum * 4 / (count * 5) - 1;
            if (spread > pixels[i]) {
                pixels[i] = spread;
            }
            int v = pixels[i];
            // Zero stays transparent; the rest goes from red to yellow as it brightens.
            argb[i] = v <= 0 ? 0 : 0xFF000000 | 0xFF0000 | v << 8;
        }
        image = Image.createRGBImage(argb, WIDTH, HEIGHT, true);
    }

    public final void draw(Graphics g, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, 20);
        }
    }
}
