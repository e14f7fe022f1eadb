package engine.midp.ui;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed-width font cut from two strips, one glyph every charWidth px in the order of the font
 * map. Characters that are not in the map leave a blank of one glyph.
 */
public final class BitmapFont {
    public int charWidth;
    public int charHeight;
    public int lineHeight;
    public Image normalImage;
    public Image highlightImage;
    private String glyphs = "";

    /** Reads the glyphs' characters, each a 2-byte char, until the end of the map. */
    public final void load(String path) {
        StringBuffer map = new StringBuffer();
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            try {
                while (true) {
                    map.append(in.readChar());
                }
            } catch (Exception e) {
            }
            in.close();
        } catch (Exception e) {
        }
        glyphs = map.toString();
    }

    /** Draws inside the caller's clip, which is restored after. Centred text is centred on x. */
    public final void draw(String text, Graphics g, int x, int y, boolean highlight, boolean centered) {
        Image strip = highlight ? highlightImage : normalImage;
        if (strip == null || text == null) {
            return;
        }
        if (centered) {
            x -= text.length() * charWidth >> 1;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyphs.indexOf(text.charAt(i));
            if (glyph >= 0) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(x, y, charWidth, charHeight);
                g.drawImage(strip, x - glyph * charWidth, y, 20);
            }
            x += charWidth;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
