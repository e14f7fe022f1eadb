/*
 * Draws every screen of the game onto a fixed 176 by 220 area and loads the images and localized
 * texts those screens need. loadResources must run first, because nearly every drawer uses the
 * bitmap font and the softkey and symbol sheets it sets up. setLanguage must set languagePath
 * before any other text loader reads its file. The per-screen loaders refill the shared images
 * slots, whose meaning changes with the loader, so a screen is drawn correctly only after its own
 * loader ran. draw dispatches on GameState.screen, and during play on Board.state, to the private
 * drawers, while paint either copies the off-screen buffer or shows the pause screen; three
 * Scroller objects hold the text, title and info line positions that the set and show methods size
 * and the drawers read.
 */
package game;

import app.text.DataReader;
import app.text.TextWrap;
import engine.midp.effect.PixelEffect;
import engine.midp.screen.BaseCanvas;
import engine.midp.ui.Animator;
import engine.midp.ui.BitmapFont;
import engine.midp.ui.IconMenu;
import engine.midp.ui.Menu;
import engine.midp.ui.MenuItem;
import engine.midp.ui.Scroller;
import game.data.MenuData;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing works in a fixed 176 by 220 area, and the clip is reset to 0, 0, 176, 220 between parts
 * that narrow it. Anchor 20 in drawImage calls is Graphics.TOP | Graphics.LEFT. MenuData and
 * GameConstants supply the frame, card and tutorial tables read below.
 */
public final class GameScreen extends BaseCanvas implements MenuData, GameConstants {
    /**
     * Off-screen image of 176 by 220 pixels. paint creates it on the first mode-0 paint while the
     * canvas is shown and copies it to the display on later mode-0 paints.
     */
    protected Image buffer = null;
    /**
     * Top of the 28 pixel softkey squares. loadResources sets it to 192, so a square ends exactly
     * at the bottom edge: 192 + 28 = 220.
     */
    private int softkeyY;
    private int softkeyOffset;
    /**
     * Horizontal pixel position of the time bar icon, kept between 0 and 164 by updateTimebar.
     */
    private int timebarPos;
    private Image symbolsImage = null;
    private Image softkeyImage = null;
    private Image fontOffImage = null;
    private Image fontOnImage = null;
    private Image menuBarImage = null;
    private Image backgroundImage;
    private Image subMenuImage;
    private Image pictureImage;
    /**
     * Twelve shared image slots whose contents depend on the last loader. After loadFortress: 0
     * cards, 1 tiles, 2 pieces, 3 ladder, 4 walls, 5 time bar, 6 time bar icon, 7 danger icon, 8
     * skull, 9 torch, 10 beams. After loadShieldMenu: 0 shields, 1 shield edge, 2 centre, 3
     * border. After loadLevelSelect: 0 level shield, 1 cursor, 2 border. Drawers index these slots
     * directly, so drawing a screen while another screen's images are loaded picks the wrong
     * pictures.
     */
    private Image[] images;
    private Image pieceAnimImage;
    /**
     * Two fighter sheets, index 0 for the left fighter and 1 for the right. endFight replaces the
     * loser's sheet with its dead sheet.
     */
    private Image[] fightImages;
    private BitmapFont bitmapFont;
    /**
     * Indexed by text id. setLanguage stores some ids as a one-element array holding the raw line
     * and the rest as wrapped lines.
     */
    protected String[][] commonTexts = null;
    protected String[] fortressTexts = null;
    protected String[][] messages = null;
    private String[][] tutorialTexts;
    private String[][] characterTexts = null;
    private String[] helpLines = null;
    private String[] scoreLines;
    /**
     * Glow head position in pixels, running from 0 to 174 in steps of 2. glowTime is the App.time
     * at which it next moves.
     */
    private int glowPos;
    private long glowTime;
    /**
     * Pixel offset of each board level in the fortress picture, built by computeLevelOffsets.
     * drawFortress, setFocus and the ladder clip in drawTile add 78 to it to get a level's top.
     */
    private int[] levelOffsets;
    public Board board = null;
    /**
     * Scroll of the fortress view in pixels. followFocus and centerFocus keep scrollX within 4..97
     * and scrollY within 0..137, and screen 30 shows an arrow only where these limits still allow
     * movement.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Focus point in fortress pixels, computed by setFocus from a cell and level.
     */
    private int focusX = 0;
    private int focusY = 0;
    /**
     * Divisor for the hero slide in drawTile while Board.state is 3, so it must be non-zero then.
     * When animators[0] reaches this value, the slide offset reaches its full 14 pixels.
     */
    public int moveDuration;
    public int extraDuration;
    /**
     * Top-left corner of each of the ten 46 by 51 cards in the cards sheet. loadFortress lays them
     * out five to a row.
     */
    private int[] cardOffsetX;
    private int[] cardOffsetY;
    public PixelEffect effect;
    private int effectX;
    private int effectY;
    /**
     * Number of 26 pixel panel tiles drawn side by side. loadResources sets 7, giving 182 pixels,
     * enough to cover the 176 pixel width.
     */
    private int subMenuTiles;
    public IconMenu shieldMenu = null;
    /**
     * Horizontal offset of each shield frame in the shields sheet, where each frame is 37 pixels
     * wide. There is one entry per SHIELD_FRAMES entry, indexed by menu item id.
     */
    private int[] shieldOffsets;
    public Menu confirmMenu = null;
    public Menu optionsMenu = null;
    public Menu mainMenu = null;
    public Menu levelMenu = null;
    /**
     * Level select page. draw skips levelPage * 5 menu items before drawing two rows of five
     * shields.
     */
    public int levelPage;
    public Menu characterMenu = null;
    public Menu inGameMenu = null;
    public Menu fortressMenu = null;
    public Scroller textScroller;
    public Scroller titleScroller;
    public Scroller infoScroller;
    private Font titleFont;
    private Font textFont;
    private String[] textLines;
    private String titleText;
    private String infoText;
    public String[] resultLines;
    /**
     * Positions of the cell timer bar and the versus bar, from 0 to 164, set by updateCellTimers.
     */
    private int cellTimerPos;
    private int opponentTimerPos;
    /**
     * Animation index into LevelTables.pieceFrames[board.heroIndex], used for the hero while
     * Board.state is 3.
     */
    private int pieceAnim;
    /**
     * Per-side fight animation state: the delay between frames, the current frame, the App.time of
     * the next frame, the first frame of the running sequence in fightFrames and that sequence's
     * length. updateFight steps these values, and startFight and endFight reset them.
     */
    private int leftFrameDelay;
    private int rightFrameDelay;
    private int leftFrame;
    private int rightFrame;
    private long leftFrameTime;
    private long rightFrameTime;
    private int leftFrameBase;
    private int leftFrameCount;
    private int rightFrameBase;
    private int rightFrameCount;
    /**
     * Screen x of each fighter and the pixel offset of its current frame in its sheet. updateFight
     * sets these, and so do startFight and endFight.
     */
    private int leftX;
    private int rightX;
    private int leftOffset;
    private int rightOffset;
    /**
     * Set by endFight. From then on, frame sequences stop at their last frame instead of looping,
     * and the fighters stay at their closest spacing.
     */
    private boolean fightOver;
    private boolean leftWins;
    /**
     * Sprite indexes of the fighters, or -1 when there is none. The left one comes from
     * HERO_FRAMES and the right one from PIECE_FRAMES.
     */
    private int leftFighter;
    private int rightFighter;
    /**
     * Card drawn on the result panel, chosen by showResult from board.outcome.
     */
    private int resultCard;
    /**
     * animators[0] drives the hero movement progress in drawTile, animators[1] the fighters'
     * approach in updateFight, and animators[2] the frame index of the hero piece animation.
     */
    public Animator[] animators;
    public Menu languageMenu = null;
    public String languagePath = null;
    public String language = null;

    /**
     * Creates the three animators and an empty image table. The load methods fill the images
     * later.
     */
    public GameScreen() {
        animators = new Animator[3];
        animators[1] = new Animator();
        animators[0] = new Animator();
        animators[2] = new Animator();
        try {
            images = new Image[12];
            for (int i = 0; i < 12; i++) {
                images[i] = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the shared interface images and the bitmap font. If any image fails to load, the
     * handler nulls the images it lists. paint's pause branch checks these for null before using
     * them, but the other screens expect them to be present.
     */
    public final void loadResources() {
        try {
            symbolsImage = Image.createImage("/gui_symbols.png");
            softkeyImage = Image.createImage("/softkey.png");
            fontOffImage = Image.createImage("/font_off.png");
            fontOnImage = Image.createImage("/font_on.png");
            menuBarImage = Image.createImage("/menu_item_bar.png");
            subMenuImage = Image.createImage("/sub_menu.png");
            subMenuTiles = 7;
            backgroundImage = Image.createImage("/background.png");
        } catch (Exception e) {
            symbolsImage = null;
            softkeyImage = null;
            fontOffImage = null;
            fontOnImage = null;
            menuBarImage = null;
            backgroundImage = null;
        }
        softkeyY = 192;
        softkeyOffset = 0;
        bitmapFont = new BitmapFont();
        // Glyph cells are 10 by 12 pixels. A lineHeight of 12 matches the 12 passed to
        // TextWrap.wrap and the 12 pixel scroller steps used throughout.
        bitmapFont.charWidth = 10;
        bitmapFont.charHeight = 12;
        bitmapFont.lineHeight = 12;
        bitmapFont.normalImage = fontOffImage;
        bitmapFont.highlightImage = fontOnImage;
        bitmapFont.load("/fontmap.bin");
    }

    /**
     * Records the language and, when both code and path are non-null, reloads commonTexts from
     * common.txt under that path. The first line gives the entry count. Ids in the first case
     * group are kept as one line; ids in the second group are wrapped to 176 pixels. Any id above
     * 14 falls to the default branch, reads no line and stays null. A non-numeric first line makes
     * Integer.valueOf throw NumberFormatException.
     */
    public final void setLanguage(String code, String path) {
        language = code;
        languagePath = path;
        if (language != null && path != null) {
            DataReader reader = new DataReader();
            reader.open(languagePath + "/common.txt", 0);
            commonTexts = new String[Integer.valueOf(reader.readLine()).intValue()][];
            for (int i = 0; i < commonTexts.length; i++) {
                switch (i) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                    case 11:
                    case 13:
                    case 14:
                        commonTexts[i] = new String[1];
                        commonTexts[i][0] = reader.readLine();
                        break;
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        commonTexts[i] = TextWrap.wrap(reader.readLine(), 176, 12);
                        break;
                    default:
                        break;
                }
            }
            reader.close();
        }
    }

    /**
     * Reads tutorial.txt from languagePath: a count line, then one line per entry, each wrapped to
     * 150 pixels. setLanguage must have set languagePath first.
     */
    public final void loadTutorial() {
        DataReader reader = new DataReader();
        reader.open(languagePath + "/tutorial.txt", 0);
        tutorialTexts = new String[Integer.valueOf(reader.readLine()).intValue()][];
        for (int i = 0; i < tutorialTexts.length; i++) {
            tutorialTexts[i] = TextWrap.wrap(reader.readLine(), 150, 12);
        }
        reader.close();
    }

    /**
     * Shows the tutorial text for a step through setText, with padding 4 for every step except
     * step 4, which uses 2. Several steps share one text; for example, steps 1, 15, 23 and 50 all
     * show entry 0. Steps with no case leave the current text unchanged. tutorialTexts needs at
     * least 39 entries, since the highest index used is 38.
     */
    public final void showTutorial(int step) {
        switch (step) {
            case 0:
                setText(tutorialTexts[10], 4, null);
                return;
            case 1:
            case 15:
            case 23:
            case 50:
                setText(tutorialTexts[0], 4, null);
                return;
            case 2:
            case 7:
            case 11:
            case 16:
            case 19:
            case 24:
            case 25:
            case 36:
            case 38:
            case 40:
                setText(tutorialTexts[5], 4, null);
                return;
            case 3:
            case 6:
            case 51:
                setText(tutorialTexts[7], 4, null);
                return;
            case 4:
                setText(tutorialTexts[11], 2, null);
                return;
            case 5:
            case 28:
                setText(tutorialTexts[6], 4, null);
                return;
            case 8:
            case 13:
            case 21:
            case 32:
            case 43:
            case 53:
                setText(tutorialTexts[9], 4, null);
                return;
            case 9:
                setText(tutorialTexts[12], 4, null);
                return;
            case 10:
            case 55:
                setText(tutorialTexts[4], 4, null);
                return;
            case 12:
                setText(tutorialTexts[13], 4, null);
                return;
            case 14:
                setText(tutorialTexts[15], 4, null);
                return;
            case 17:
                setText(tutorialTexts[16], 4, null);
                return;
            case 18:
                setText(tutorialTexts[1], 4, null);
                return;
            case 20:
                setText(tutorialTexts[17], 4, null);
                return;
            case 22:
                setText(tutorialTexts[18], 4, null);
                return;
            case 26:
                setText(tutorialTexts[19], 4, null);
                return;
            case 27:
                setText(tutorialTexts[2], 4, null);
                return;
            case 29:
                setText(tutorialTexts[21], 4, null);
                return;
            case 30:
                setText(tutorialTexts[22], 4, null);
                return;
            case 31:
                setText(tutorialTexts[24], 4, null);
                return;
            case 33:
                setText(tutorialTexts[25], 4, null);
                return;
            case 34:
            case 45:
                setText(tutorialTexts[3], 4, null);
                return;
            case 35:
                setText(tutorialTexts[26], 4, null);
                return;
            case 37:
            case 39:
                setText(tutorialTexts[27], 4, null);
                return;
            case 41:
                setText(tutorialTexts[28], 4, null);
                return;
            case 42:
                setText(tutorialTexts[29], 4, null);
                return;
            case 44:
                setText(tutorialTexts[30], 4, null);
                return;
            case 46:
                setText(tutorialTexts[31], 4, null);
                return;
            case 47:
                setText(tutorialTexts[8], 4, null);
                return;
            case 48:
                setText(tutorialTexts[32], 4, null);
                return;
            case 49:
                setText(tutorialTexts[33], 4, null);
                return;
            case 52:
                setText(tutorialTexts[35], 4, null);
                return;
            case 54:
                setText(tutorialTexts[36], 4, null);
                return;
            case 56:
                setText(tutorialTexts[37], 4, null);
                return;
            case 57:
                setText(tutorialTexts[38], 4, null);
                break;
            default:
                break;
        }
    }

    /**
     * Draws one 14 by 14 icon from the symbols sheet, optionally on the 28 by 28 softkey square.
     * The caller's clip is saved and restored, because clipRect only narrows it. With withKey, the
     * icon is shifted by 7 so it sits centred in the square: 7 + 14 + 7 = 28. A negative symbol
     * draws only the square. Nothing is drawn unless g and both sheets are non-null.
     */
    private void drawSymbol(Graphics g, int symbol, int x, int y, boolean withKey) {
        if (g != null && symbolsImage != null && softkeyImage != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            if (withKey) {
                g.clipRect(x, y, 28, 28);
                g.drawImage(softkeyImage, x, y, 20);
                x += 7;
                y += 7;
            }
            // Worked example: symbol 9 is column 9 & 3 = 1 and row 9 >> 2 = 2. The sheet is
            // therefore drawn 14 pixels left of and 28 pixels above the icon position.
            if (symbol >= 0) {
                // symbols sheet holds 4 icons of 14x14 per row
                g.clipRect(x, y, 14, 14);
                g.drawImage(symbolsImage, x - (symbol & 3) * 14, y - (symbol >> 2) * 14, 20);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * The left key sits at x 0 and the right key at x 148, which is 176 - 28. Passing -1 for
     * either draws an empty key square.
     */
    private void drawSoftkeys(Graphics g, int left, int right) {
        g.setClip(0, 0, 176, 220);
        drawSymbol(g, left, 0, softkeyY, true);
        drawSymbol(g, right, 148, softkeyY, true);
    }

    /**
     * Returns false if the splash image is missing. pictureImage then keeps whatever it held
     * before, because the assignment never happens.
     */
    public final boolean loadSplash(int index) {
        boolean loaded;
        try {
            pictureImage = Image.createImage("/splash_" + index + ".png");
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Restarts the menu glow at the left edge, with its first step due 3 App.time units from now.
     */
    public final void resetGlow() {
        glowPos = 0;
        glowTime = App.time + 3L;
    }

    /**
     * Moves the glow 2 pixels each time App.time reaches glowTime, wrapping to 0 at 176. A long
     * gap between calls still moves it only one step.
     */
    public final void updateGlow() {
        if (App.time >= glowTime) {
            glowPos += 2;
            if (glowPos >= 176) {
                glowPos = 0;
            }
            glowTime = App.time + 3L;
        }
    }

    /**
     * Draws the two edge lines of a 21 pixel menu bar at y + 1 and y + 19. It adds a short
     * gradient highlight around glowPos on the top line and its mirror at 176 - glowPos on the
     * bottom line, so the two highlights run in opposite directions. For y = 110 the lines are at
     * 111 and 129.
     */
    private void drawGlow(Graphics g, int y) {
        int blue = 255;
        int green = 255;
        int bottom = y + 21 - 1 - 1;
        y++;
        g.setClip(0, 0, 176, 220);
        g.setColor(16759296);
        g.drawLine(0, y, 176, y);
        g.drawLine(0, bottom, 176, bottom);
        // Each of the 8 steps away from the centre lowers blue by 31 and green by 8. The values go
        // from 224 and 247 down to 7 and 191, so the highlight fades toward the edge-line colour
        // set above.
        for (int i = 0; i < 8; i++) {
            blue -= 31;
            green -= 8;
            g.setColor((255 << 16) + (green << 8) + blue);
            g.drawLine(glowPos - i, y, glowPos - i + 1, y);
            g.drawLine(glowPos + i, y, glowPos + i + 1, y);
            g.drawLine(176 - (glowPos - i), bottom, 176 - (glowPos - i + 1), bottom);
            g.drawLine(176 - (glowPos + i), bottom, 176 - (glowPos + i + 1), bottom);
        }
    }

    /**
     * Loads the play screen: fortress.txt as plain lines, messages.txt wrapped to 150 pixels, then
     * the card, time bar, board and fortress images, and finally the card offset tables. Message
     * 15 is wrapped to 131 pixels, the width used for character descriptions, because
     * showCharacter shows it in their place for locked characters. bitmapFont must already exist,
     * so loadResources comes first.
     */
    public final void loadFortress() {
        DataReader reader = new DataReader();
        reader.open(languagePath + "/fortress.txt", 0);
        fortressTexts = new String[Integer.valueOf(reader.readLine()).intValue()];
        for (int i = 0; i < fortressTexts.length; i++) {
            fortressTexts[i] = reader.readLine();
        }
        reader.close();
        reader.open(languagePath + "/messages.txt", 0);
        messages = new String[Integer.valueOf(reader.readLine()).intValue()][];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = TextWrap.wrap(reader.readLine(), i == 15 ? 131 : 150, bitmapFont.lineHeight);
        }
        reader.close();
        // A failure here is ignored. Slots loaded before the failing image keep their new picture,
        // and the remaining slots keep their old contents.
        try {
            images[0] = Image.createImage("/cards.png");
            images[5] = Image.createImage("/timebar.png");
            images[6] = Image.createImage("/timebar_icon.png");
            images[7] = Image.createImage("/timebar_icon_danger.png");
        } catch (Exception e) {
        }
        cardOffsetX = new int[10];
        cardOffsetY = new int[10];
        // Five cards per row: card 7 sits at column 7 % 5 = 2 and row 7 / 5 = 1, so its offset is
        // 92, 51.
        for (int i = 0; i < 10; i++) {
            cardOffsetX[i] = i % 5 * 46;
            cardOffsetY[i] = i / 5 * 51;
        }
        try {
            images[1] = Image.createImage("/tiles.png");
            images[2] = Image.createImage("/pieces.png");
            images[3] = Image.createImage("/ladder.png");
            images[4] = Image.createImage("/walls.png");
            images[8] = Image.createImage("/skull.png");
            images[10] = Image.createImage("/beams.png");
            images[9] = Image.createImage("/torch.png");
            pictureImage = Image.createImage("/fort.png");
        } catch (Exception e) {
            // On failure, the listed board slots and pictureImage are nulled, while slots 9 and 10
            // keep whatever was loaded. drawFortress draws a black fill when pictureImage is null
            // and skips the beams when slot 10 is null.
            images[1] = null;
            images[2] = null;
            images[3] = null;
            images[4] = null;
            images[8] = null;
            pictureImage = null;
        }
    }

    /**
     * Gives level 0 offset 0 and each later level the previous offset plus 28 pixels per column of
     * the previous level. With widths 4 and 3, the offsets are 0, 112 and 196. board must be set
     * and levelCount must be at least 1.
     */
    public final void computeLevelOffsets() {
        levelOffsets = new int[board.levelCount];
        levelOffsets[0] = 0;
        for (int i = 1; i < board.levelCount; i++) {
            levelOffsets[i] = levelOffsets[i - 1] + 28 * board.levelWidths[i - 1];
        }
    }

    /**
     * Draws one cell of one level: its floor tile, tutorial marker, walls, highlight, ladder, any
     * piece on it and, on the cursor or target cell, the hero. Tiles in the sheet are 56 by 28,
     * and each choice below picks a column and row by shifting the sheet left by 56 and up by 28
     * per step. With base set, the cell draws from baseTiles and shows every piece regardless of
     * state; otherwise it uses the current tiles and shows only pieces in state 1.
     */
    private final void drawTile(Graphics g, int cell, int x, int y, int level, boolean base) {
        // Cells far outside the screen are skipped: x must lie in -56..176 and y in -28..220.
        if (x >= -56 && y >= -28 && x <= 176 && y <= 220) {
            Image tiles = images[1];
            // A cell on level 1 or 2 counts as covered when its column and row both fall inside
            // the previous level's width and height. Covered cells use sheet column 1, row 0 for
            // their plain floor.
            boolean covered = level != 0 && cell % board.levelWidths[level] < board.levelWidths[level - 1]
                    && cell / board.levelWidths[level] < board.levelHeights[level - 1];
            byte flags;
            if (base) {
                flags = board.baseTiles[level][cell];
            } else {
                flags = board.tiles[level][cell];
            }
            int piece;
            // Finds the piece standing on this cell. When there is none, piece ends at 9, which
            // the switch below and the PIECE_FRAMES check treat as no piece.
            for (piece = 0; piece < 9 && (board.pieceLevels[piece] != level || board.pieceCells[piece] != cell
                    || board.pieceStates[piece] != 1 && !base); piece++) {
            }
            g.setClip(x, y, 56, 28);
            // The last cell of level 0 or 1 takes sheet column 1, row 1 while the cursor is on the
            // level above and either the cursor cell or the target cell is 0.
            if (level < 2 && cell == board.baseTiles[level].length - 1 && board.cursorLevel == level + 1
                    && (board.cursorCell == 0 || board.targetCell == 0)) {
                g.drawImage(tiles, x - 56, y - 28, 0);
            } else if ((flags & 0x80) == 0 && !base) {
                g.drawImage(tiles, x, y - 28, 0);
            } else {
                // Otherwise, pieces 0 and 1 use row 3, and pieces 4 and 5 use column 1, row 2.
                // Tiles with bit 0x20 use row 2, covered cells use column 1, row 0, and the rest
                // use column 0, row 0.
                switch (piece) {
                    case 0:
                    case 1:
                        g.drawImage(tiles, x, y - 84, 0);
                        break;
                    case 4:
                    case 5:
                        g.drawImage(tiles, x - 56, y - 56, 0);
                        break;
                    default:
                        if ((flags & 0x20) != 0) {
                            g.drawImage(tiles, x, y - 56, 0);
                            break;
                        }
                        if (covered) {
                            g.drawImage(tiles, x - 56, y, 0);
                            break;
                        }
                        g.drawImage(tiles, x, y, 0);
                        break;
                }
            }
            // In Board.state 2 during a tutorial step, the cell named by TUTORIAL_CELLS for that
            // step gets the row 4 overlay. The table entry gives the level first and the cell
            // second.
            if (GameState.tutorialStep >= 0 && Board.state == 2
                    && GameConstants.TUTORIAL_CELLS[GameState.tutorialStep][0] == level
                    && GameConstants.TUTORIAL_CELLS[GameState.tutorialStep][1] == cell) {
                g.drawImage(tiles, x, y - 112, 0);
            }
            // Bit 8 draws the left 30 by 24 half of the walls image and bit 1 draws the right
            // half; the half is chosen by moving the clip rather than the image. Both halves sit
            // 10 pixels above the tile.
            if ((flags & 8) != 0) {
                g.setClip(x, y - 10, 30, 24);
                g.drawImage(images[4], x, y - 10, 0);
            }
            if ((flags & 1) != 0) {
                g.setClip(x + 30, y - 10, 30, 24);
                g.drawImage(images[4], x, y - 10, 0);
            }
            // Highlights appear only in Board.state 2 with App.altControls set. A cell with piece
            // 0 or 1 lights when the cursor is on piece 0 or 1. A 0x10 tile lights when the cursor
            // is on a 0x20 tile one level down at cellBelow, and a 0x20 tile lights when the
            // cursor is on a 0x10 tile one level up at cellAbove. The cursor cell lights when it
            // has either bit or holds piece 0 or 1.
            boolean highlight = false;
            if (Board.state == 2 && App.altControls) {
                int cursorPiece;
                if ((piece == 0 || piece == 1) && ((cursorPiece = board.cursorPiece()) == 0 || cursorPiece == 1)) {
                    highlight = true;
                }
                if ((flags & 0x10) != 0 || (flags & 0x20) != 0) {
                    byte cursorFlags = board.tiles[board.cursorLevel][board.cursorCell];
                    if ((flags & 0x10) != 0 && (cursorFlags & 0x20) != 0 && level - 1 == board.cursorLevel
                            && board.cellBelow(level, cell) == board.cursorCell) {
                        highlight = true;
                    }
                    if ((flags & 0x20) != 0 && (cursorFlags & 0x10) != 0 && level + 1 == board.cursorLevel
                            && board.cellAbove(level, cell) == board.cursorCell) {
                        highlight = true;
                    }
                }
                if (board.cursorLevel == level && board.cursorCell == cell
                        && ((flags & 0x10) != 0 || (flags & 0x20) != 0 || piece == 0 || piece == 1)) {
                    highlight = true;
                }
            }
            if (highlight) {
                g.setClip(x, y, 56, 28);
                g.drawImage(tiles, x - 56, y - 84, 0);
            }
            // Bit 0x10 draws the ladder image 82 pixels above the tile top, clipped at a line
            // halfway between this level's top and the previous one's. With offsets 0 and 112, the
            // clip starts at 78 + 56 = 134 minus scrollY. Only cells on level 1 or above may carry
            // this bit, since levelOffsets[level - 1] is read.
            if ((flags & 0x10) != 0) {
                int lowerOffset = levelOffsets[level - 1];
                g.setClip(0, lowerOffset + 78 + (levelOffsets[level] - lowerOffset >> 1) - scrollY, 176, 220);
                g.drawImage(images[3], x + 21, y - 82, 0);
            }
            // Piece sprites are 23 by 37 frames laid out horizontally. The sprite is placed 16
            // pixels in from the tile's left and 19 pixels above the tile top, since 14 - 37 + 4 =
            // -19.
            int frame;
            if (piece >= 0 && piece < 9) {
                frame = GameConstants.PIECE_FRAMES[piece];
            } else {
                frame = -1;
            }
            if (frame >= 0) {
                int pieceX = x + 16;
                int pieceY = y + 14 - 37 + 4;
                g.setClip(pieceX, pieceY, 23, 37);
                g.drawImage(images[2], pieceX - frame * 23, pieceY, 0);
            }
            // The hero is drawn on the cursor cell and, during Board.state 3, also on the target
            // cell. Its sprite is clipped to each tile, so each call draws only the part inside
            // its own tile.
            if (board.cursorLevel == level && board.cursorCell == cell
                    || Board.state == 3 && board.targetLevel == level && board.targetCell == cell) {
                boolean atTarget = Board.state == 3 && board.targetLevel == level && board.targetCell == cell;
                if (board != null) {
                    boolean visible = true;
                    int heroFrame;
                    // A negative heroIndex hides the hero.
                    if (board.heroIndex >= 0) {
                        heroFrame = GameConstants.HERO_FRAMES[board.heroIndex];
                    } else {
                        heroFrame = -1;
                        visible = false;
                    }
                    int width = 23;
                    // During Board.state 3, the frame width comes from LevelTables.pieceFrames for
                    // the hero, the current piece animation and the frame in animators[2], and so
                    // does the sheet offset used further down. Otherwise the static 23 pixel frame
                    // is used.
                    if (visible && Board.state == 3) {
                        width = LevelTables.pieceFrames[board.heroIndex][pieceAnim][1][animators[2].value];
                    }
                    // Centres the sprite in the 56 pixel tile and lifts it 19 pixels above the
                    // tile top.
                    int heroX = x + (56 - width >> 1);
                    int heroY = y - 19;
                    int progress = animators[0].value;
                    // On the target cell, the offset counts down from 14 to 0 as progress runs to
                    // moveDuration. Halfway through, step is 7, so for direction 1 the hero sits
                    // 14 pixels left of and 7 pixels below its resting place. The 2 to 1 ratio
                    // follows the tile's 56 by 28 shape. Any direction other than 1, 2, 4 or 8
                    // hides the hero.
                    if (visible && atTarget) {
                        int step = 14 - progress * 14 / moveDuration;
                        switch (Board.direction) {
                            case 1:
                                heroX -= step << 1;
                                heroY += step;
                                break;
                            case 2:
                                heroX += step << 1;
                                heroY -= step;
                                break;
                            case 4:
                                heroX -= step << 1;
                                heroY -= step;
                                break;
                            case 8:
                                heroX += step << 1;
                                heroY += step;
                                break;
                            default:
                                visible = false;
                                break;
                        }
                    } else if (visible && Board.state == 3) {
                        int fromLevel = board.cursorLevel;
                        int fromCell = board.cursorCell;
                        int toLevel = board.targetLevel;
                        int toCell = board.targetCell;
                        if (toLevel == fromLevel) {
                            int step = progress * 14 / moveDuration;
                            g.setColor(255);
                            switch (Board.direction) {
                                case 1:
                                    heroX += step << 1;
                                    heroY -= step;
                                    break;
                                case 2:
                                    heroX -= step << 1;
                                    heroY += step;
                                    break;
                                case 4:
                                    heroX += step << 1;
                                    heroY += step;
                                    break;
                                case 8:
                                    heroX -= step << 1;
                                    heroY -= step;
                                    break;
                                default:
                                    visible = false;
                                    break;
                            }
                        } else {
                            int firstLevel = board.pieceLevels[0];
                            int firstCell = board.pieceCells[0];
                            int secondLevel = board.pieceLevels[1];
                            int secondCell = board.pieceCells[1];
                            // moving between the two pieces 0 and 1 hides the hero
                            if ((fromLevel == firstLevel && fromCell == firstCell || fromLevel == secondLevel && fromCell == secondCell)
                                    && (toLevel == firstLevel && toCell == firstCell || toLevel == secondLevel && toCell == secondCell)) {
                                visible = false;
                            } else {
                                // Otherwise, a level change shifts the hero vertically by its
                                // share of the distance between the two level offsets. With
                                // offsets 0 and 112 and progress at half of moveDuration, the hero
                                // is 56 pixels lower.
                                heroY += progress * (levelOffsets[board.targetLevel] - levelOffsets[board.cursorLevel]) / moveDuration;
                            }
                        }
                    }
                    // Clips the sprite to this tile's 56 pixel column. For heroX = x - 10 and
                    // width 23, the clip starts at x with width 13. For heroX = x + 40, it starts
                    // at heroX with width 56 - 40 = 16.
                    if (visible) {
                        int clipX;
                        int clipWidth;
                        if (heroX < x) {
                            clipX = x;
                            clipWidth = width - (x - heroX);
                        } else {
                            clipX = heroX;
                            clipWidth = heroX + width < x + 56 ? width : x + 56 - clipX;
                        }
                        g.setClip(clipX, heroY, clipWidth, 37);
                        // Outside Board.state 3, the static frame comes from the pieces sheet. In
                        // state 3 it comes from pieceAnimImage, which loadPieceAnimation must have
                        // loaded.
                        if (Board.state != 3) {
                            g.drawImage(images[2], heroX - heroFrame * 23, heroY, 0);
                        } else {
                            g.drawImage(pieceAnimImage,
                                    heroX - LevelTables.pieceFrames[board.heroIndex][pieceAnim][0][animators[2].value], heroY, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws every cell of a level along isometric diagonals, each one 14 pixels lower than the
     * last, so later tiles overlap earlier ones. Worked example for width 2, height 3: the first
     * phase draws cell 0, then cells 2 and 1; the middle phase draws 4 and 3; the last phase draws
     * 5. Within a diagonal the cell index drops by width - 1, which is one row up and one column
     * right, while x grows by 56.
     */
    private final void drawLevel(Graphics g, int level, int top, boolean base) {
        int levelY = top - scrollY;
        int width = board.levelWidths[level];
        int height = board.levelHeights[level];
        int count = width * height;
        int shortSide;
        int longSide;
        if (width < height) {
            shortSide = width;
            longSide = height;
        } else {
            shortSide = height;
            longSide = width;
        }
        // A level has width + height - 1 diagonals, so a 2 by 3 level has 4.
        int diagonals = width + height - 1;
        // isometric diagonals: growing, constant, then shrinking rows
        int rowX = -scrollX + 112;
        // In the growing phase, diagonal n holds n + 1 cells and starts 28 pixels further left
        // than the previous one, beginning at x 112 - scrollX.
        int rowCell = 0;
        int rowY = levelY;
        for (int row = 0; row < shortSide; row++) {
            int cell = rowCell;
            int cellX = rowX;
            for (int i = 0; i <= row; i++) {
                drawTile(g, cell, cellX, rowY, level, base);
                cellX += 56;
                cell -= width - 1;
            }
            rowY += 14;
            rowX -= 28;
            rowCell += width;
        }
        // Middle diagonals hold shortSide cells. Their start cell moves down a row while one
        // exists, and after that moves one column right.
        int midCell = shortSide * width;
        int midX = -scrollX + 112 - (shortSide * 56 >> 2);
        int midY = levelY + (shortSide * 28 >> 1);
        for (int row = shortSide; row < longSide; row++) {
            int cell = midCell;
            int cellX = midX;
            for (int i = 0; i < shortSide; i++) {
                drawTile(g, cell, cellX, midY, level, base);
                cell -= width - 1;
                cellX += 56;
            }
            midY += 14;
            if (midCell < count - width) {
                midCell += width;
            } else {
                midCell++;
            }
        }
        // Start cell of the first shrinking diagonal. For a 2 by 3 level it is 3 - 3 + 1 + 2 * 2 =
        // 5, the last cell.
        int endCell;
        if (longSide >= height) {
            endCell = longSide - height + 1 + (height - 1) * width;
        } else {
            endCell = (height - 1) * width;
        }
        int endX = -scrollX + 112 + 28 - (diagonals - longSide) * 28;
        int endY = levelY + longSide * 14;
        // Each shrinking diagonal has one cell fewer than the last and starts 28 pixels further
        // right.
        for (int row = longSide; row < diagonals; row++) {
            int cell = endCell;
            int cellX = endX;
            for (int i = 0; i < diagonals - row; i++) {
                drawTile(g, cell, cellX, endY, level, base);
                cell -= width - 1;
                cellX += 56;
            }
            endY += 14;
            endX += 28;
            endCell++;
        }
    }

    /**
     * Draws the fortress picture at 4 - scrollX, -scrollY, or a black fill when there is none. It
     * then draws levels 2, 1 and 0 in that order, so lower-numbered levels paint over higher ones,
     * and finally the light beams. The board needs at least three levels, since levelOffsets[2] is
     * read.
     */
    private void drawFortress(Graphics g, boolean base) {
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        if (pictureImage != null) {
            g.drawImage(pictureImage, 4 - scrollX, 0 - scrollY, 20);
        } else {
            g.fillRect(0, 0, 176, 220);
        }
        drawLevel(g, 2, levelOffsets[2] + 78, base);
        drawLevel(g, 1, levelOffsets[1] + 78, base);
        drawLevel(g, 0, levelOffsets[0] + 78, base);
        if (images[10] != null) {
            // LevelTables stores beams as x, y pairs, so the beam count is half the array length.
            // Each beam is clipped to its size at its screen position, and the beams image is
            // shifted by that beam's source corner plus the same 4 pixel x offset as the picture.
            int beams = LevelTables.beamSources.length >> 1;
            for (int i = 0; i < beams; i++) {
                g.setClip(LevelTables.beamPositions[i << 1] - scrollX + 4, LevelTables.beamPositions[(i << 1) + 1] - scrollY,
                        LevelTables.beamSizes[i << 1], LevelTables.beamSizes[(i << 1) + 1]);
                g.drawImage(images[10], LevelTables.beamPositions[i << 1] - LevelTables.beamSources[i << 1] - scrollX + 4,
                        LevelTables.beamPositions[(i << 1) + 1] - LevelTables.beamSources[(i << 1) + 1] - scrollY, 20);
            }
        }
    }

    /**
     * Converts a cell to fortress pixels with the layout drawLevel uses. Column minus row gives
     * the horizontal diagonal offset at 28 pixels each, column plus row gives the vertical one at
     * 14 each, and 28 more reaches the middle of the 56 pixel tile. For width 4 and cell 6: column
     * 2, row 1, so focusX = 112 + 28 + 28 = 168 and focusY = levelOffsets[level] + 78 + 42.
     */
    public final void setFocus(int cell, int level) {
        int column = cell % board.levelWidths[level];
        int row = cell / board.levelWidths[level];
        int diff = column - row;
        int sum = column + row;
        focusX = 112 + diff * 28 + 28;
        focusY = levelOffsets[level] + 78 + sum * 14;
    }

    /**
     * Re-centres only when the focus leaves the box 70..106 across and 35..185 down in screen
     * pixels. It then places the focus at the screen centre 88, 110 and clamps the scroll. With
     * focusX 168 and scrollX 4, the focus sits at 164, outside the box, so scrollX becomes 80.
     */
    public final void followFocus() {
        if (focusX - scrollX < 70 || focusX - scrollX > 106) {
            scrollX = focusX - 88;
        }
        if (focusY - scrollY < 35 || focusY - scrollY > 185) {
            scrollY = focusY - 110;
        }
        if (scrollX < 4) {
            scrollX = 4;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (scrollX > 97) {
            scrollX = 97;
        }
        if (scrollY > 137) {
            scrollY = 137;
        }
    }

    /**
     * Always places the focus at the screen centre, then applies the same clamps as followFocus.
     */
    public final void centerFocus() {
        scrollX = focusX - 88;
        scrollY = focusY - 110;
        if (scrollX < 4) {
            scrollX = 4;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (scrollX > 97) {
            scrollX = 97;
        }
        if (scrollY > 137) {
            scrollY = 137;
        }
    }

    /**
     * Sets four pixels of the effect's pixel buffer to 255 between effect.begin() and
     * effect.commit().
     */
    public final void markEffect() {
        int[] pixels = effect.pixels;
        effect.begin();
        pixels[536] = 255;
        pixels[537] = 255;
        pixels[573] = 255;
        pixels[574] = 255;
        effect.commit();
    }

    /**
     * Follows the same order as the other show methods: set up the scroller, store the lines with
     * padding 1, then start at App.time. setText sizes total against textScroller.visible.
     */
    protected final void showMessage(String[] lines) {
        textScroller.setup(88, 85, 62, 12, true, 1, 100, false);
        setText(lines, 1, null);
        textScroller.start(App.time, 4);
    }

    /**
     * Draws the panel strip at y 40, optionally the info line at y 46, and then the current text.
     * The lines argument only decides whether text is drawn. The text itself is textLines from the
     * last setText, so showing these lines relies on setText having stored them.
     */
    private void drawMessagePanel(Graphics g, String[] lines, int top, boolean hideInfo) {
        g.setClip(0, 0, 176, 220);
        int tile = 0;
        int tileX = 0;
        while (tile < subMenuTiles) {
            g.drawImage(subMenuImage, tileX, 40, 20);
            tile++;
            tileX += 26;
        }
        if (!hideInfo) {
            drawInfo(g, 46, false, true);
        }
        g.setClip(0, 0, 176, 220);
        if (lines != null) {
            drawText(g, true, true);
        }
    }

    /**
     * Draws the items with flag bit 2, spread evenly between y and the softkey row at 192. With y
     * 55 and four visible items, spacing is (192 - 55 - 84) / 4 = 13, so the bars sit 34 pixels
     * apart. visibleCount must be non-zero. The selected item shows the glow and the title
     * scroller's text instead of its own label, so the title scroller must hold that label. Other
     * labels over 14 characters are cut to 11 characters plus an ellipsis and drawn from the left
     * edge.
     */
    private void drawMenu(Graphics g, Menu menu, int y) {
        MenuItem item = menu.first;
        int count = menu.visibleCount();
        int spacing = (192 - y - count * 21) / count;
        for (; item != null; item = item.next) {
            if ((item.flags & 2) == 2) {
                g.setClip(0, 0, 176, 220);
                g.drawImage(menuBarImage, 0, y, 20);
                if (item == menu.selected) {
                    drawGlow(g, y);
                    drawTitle(g, y + 4, true, true);
                } else if (item.labels[0].length() <= 14) {
                    bitmapFont.draw(item.labels[0], g, 88, y + 4, false, true);
                } else {
                    bitmapFont.draw(item.labels[0].substring(0, 11) + "...", g, 0, y + 4, false, false);
                }
                y += spacing + 21;
            }
        }
    }

    /**
     * Reads chardesc.txt, wrapping each description to 131 pixels, the same width as message 15.
     */
    public final void loadCharacterTexts() {
        DataReader reader = new DataReader();
        reader.open(languagePath + "/chardesc.txt", 0);
        characterTexts = new String[Integer.valueOf(reader.readLine()).intValue()][];
        for (int i = 0; i < characterTexts.length; i++) {
            characterTexts[i] = TextWrap.wrap(reader.readLine(), 131, bitmapFont.lineHeight);
        }
        reader.close();
    }

    /**
     * Shows the description of the selected character, or message 15 when that character is
     * locked. An unlocked id outside 0 to 3 leaves the previous text in place, but the scroller is
     * still set up and restarted.
     */
    protected final void showCharacter(long time) {
        int character = characterMenu.selected.id;
        String[] lines;
        if (board.unlocked[character]) {
            switch (character) {
                case 0:
                    lines = characterTexts[0];
                    break;
                case 1:
                    lines = characterTexts[1];
                    break;
                case 2:
                    lines = characterTexts[2];
                    break;
                case 3:
                    lines = characterTexts[3];
                    break;
                default:
                    lines = null;
                    break;
            }
        } else {
            lines = messages[15];
        }
        textScroller.setup(45, 106, 48, 12, false, 1, 100, false);
        if (lines != null) {
            setText(lines, 2, null);
        }
        textScroller.start(time, 2);
    }

    /**
     * Redraws the background, panel, heading, name, description, sprite and softkeys only while
     * the text scroller is dirty. The arrow icons are drawn on every call. A locked character
     * shows the skull instead of its sprite, and the left softkey shows symbol 0 only when the
     * character is unlocked. The right softkey shows only when GameState.backEnabled is set.
     */
    private void drawCharacterSelect(Graphics g) {
        g.setClip(0, 0, 176, 220);
        if (textScroller.dirty) {
            g.drawImage(backgroundImage, 0, 0, 20);
            int tile = 0;
            int tileX = 0;
            while (tile < subMenuTiles) {
                g.drawImage(subMenuImage, tileX, 40, 20);
                tile++;
                tileX += 26;
            }
            bitmapFont.draw(fortressTexts[2], g, 88, 46, false, true);
            MenuItem item;
            if (characterMenu != null) {
                item = characterMenu.selected;
            } else {
                item = null;
            }
            // Only items with both flag bits 1 and 2 are drawn.
            if (item != null && (item.flags & 3) == 3) {
                int character = item.id;
                boolean unlocked = board.unlocked[character];
                String[] labels = item.labels;
                int frame;
                if (character >= 0) {
                    frame = GameConstants.HERO_FRAMES[character];
                } else {
                    frame = -1;
                }
                if (labels != null) {
                    bitmapFont.draw(labels[0], g, 88, 82, true, true);
                }
                // The text is clipped to the scroller window starting at y 106, and the sprite to
                // a 23 by 37 box at 10, 94.
                g.setClip(0, 106, 176, textScroller.visible);
                drawText(g, false, true);
                g.setClip(10, 94, 23, 37);
                if (!unlocked) {
                    g.drawImage(images[8], 10, 94, 20);
                } else if (frame >= 0) {
                    g.drawImage(images[2], 10 - frame * 23, 94, 20);
                }
                drawSoftkeys(g, unlocked ? 0 : -1, GameState.backEnabled ? 1 : -1);
            }
        }
        int leftArrow = App.altIcons ? 9 : 5;
        int rightArrow = App.altIcons ? 8 : 4;
        g.setClip(0, 0, 176, 220);
        drawSymbol(g, leftArrow, 7, 131, false);
        drawSymbol(g, rightArrow, 21, 131, false);
    }

    /**
     * Picks the result card and heading from board.outcome, scrolls the heading in the title line
     * and shows fortressTexts[1] in a 150 pixel info line. Outcomes 0 and 1 share card 3, and
     * outcomes 4 and 5 share card 1. Any other outcome gets card 0 and an empty heading.
     */
    public final void showResult() {
        String text;
        switch (board.outcome) {
            case -2:
                resultCard = 2;
                text = fortressTexts[5];
                break;
            case -1:
                resultCard = 0;
                text = fortressTexts[3];
                break;
            case 0:
            case 1:
                resultCard = 3;
                text = fortressTexts[4];
                break;
            case 2:
                resultCard = 5;
                text = fortressTexts[6];
                break;
            case 3:
                resultCard = 6;
                text = fortressTexts[7];
                break;
            case 4:
            case 5:
                resultCard = 1;
                text = fortressTexts[8];
                break;
            case 6:
                resultCard = 7;
                text = fortressTexts[9];
                break;
            case 7:
                resultCard = 8;
                text = fortressTexts[10];
                break;
            case 8:
                resultCard = 9;
                text = fortressTexts[11];
                break;
            default:
                text = "";
                resultCard = 0;
                break;
        }
        titleScroller.setup(88, 0, 176, 12, true, 4, 100, false);
        setScrollerText(titleScroller, text, 2, null);
        titleScroller.start(App.time, 2);
        showInfo(fortressTexts[1], 150);
    }

    /**
     * Drops all twelve image slots, the piece animation and the fight sheets, then calls System.gc
     * so the memory can be reclaimed before the next loader runs.
     */
    public final void releaseImages() {
        images[0] = null;
        images[1] = null;
        images[2] = null;
        images[3] = null;
        images[4] = null;
        images[5] = null;
        images[6] = null;
        images[7] = null;
        images[8] = null;
        images[9] = null;
        images[10] = null;
        images[11] = null;
        pieceAnimImage = null;
        fightImages = null;
        System.gc();
    }

    /**
     * Loads the four shield menu images and clears pictureImage. A load failure is ignored and
     * leaves the remaining slots as they were. Each shield frame is 37 pixels wide, so frame 3
     * begins at 111.
     */
    public final void loadShieldMenu() {
        try {
            images[0] = Image.createImage("/menu_shields.png");
            images[1] = Image.createImage("/menu_shield_edge.png");
            images[2] = Image.createImage("/menu_center.png");
            images[3] = Image.createImage("/menu_border.png");
            pictureImage = null;
        } catch (Exception e) {
        }
        shieldOffsets = new int[MenuData.SHIELD_FRAMES.length];
        for (int i = 0; i < MenuData.SHIELD_FRAMES.length; i++) {
            shieldOffsets[i] = MenuData.SHIELD_FRAMES[i] * 37;
        }
    }

    /**
     * Shield positions are x, y pairs in shieldMenu.positions, relative to 70, 80, in menu order.
     * On screens 1 and 2 the effect is drawn behind the selected shield and the edge image over
     * it. The left softkey appears only on screen 1. The centre image uses anchor 3, which is
     * HCENTER | VCENTER, at 88, 98.
     */
    private void drawShieldMenu(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(backgroundImage, 0, 0, 0);
        int selected = shieldMenu.selectedIndex();
        g.drawImage(images[3], 10, 180, 20);
        if (GameState.screen == 1 || GameState.screen == 2) {
            effectX = 70 + shieldMenu.positions[selected << 1];
            effectY = 80 + shieldMenu.positions[(selected << 1) + 1] - 16 + 6;
            effect.draw(g, effectX, effectY);
        }
        MenuItem item = shieldMenu.first;
        int index = 0;
        while (item != null) {
            int x = 70 + shieldMenu.positions[index];
            int y = 80 + shieldMenu.positions[index + 1];
            g.setClip(x, y, 37, 40);
            g.drawImage(images[0], x - shieldOffsets[item.id], y, 20);
            item = item.next;
            index += 2;
        }
        g.setClip(0, 0, 176, 220);
        if (GameState.screen == 1 || GameState.screen == 2) {
            g.drawImage(images[1], 70 + shieldMenu.positions[selected << 1], 80 + shieldMenu.positions[(selected << 1) + 1] - 1, 20);
        }
        drawSymbol(g, App.altIcons ? 9 : 5, 30, 192, false);
        drawSymbol(g, App.altIcons ? 8 : 4, 132, 192, false);
        drawTitle(g, 193, true, true);
        g.setClip(0, 0, 176, 220);
        if (GameState.screen == 1) {
            drawSoftkeys(g, 0, -1);
        } else {
            drawSoftkeys(g, -1, -1);
        }
        g.setClip(0, 0, 176, 220);
        g.drawImage(images[2], 88, 98, 3);
    }

    /**
     * Maps the remaining time to the bar as (180 - timeLeft) * 164 / 180. 180 left gives 0, 90
     * gives 82, and none left gives 164. Values outside that range are clamped.
     */
    public final void updateTimebar() {
        timebarPos = (180 - board.timeLeft) * 164 / 180;
        if (timebarPos < 0) {
            timebarPos = 0;
        }
        if (timebarPos > 164) {
            timebarPos = 164;
        }
    }

    /**
     * Maps the cursor cell's timer to 0..164 the same way as the time bar. A missing timer table
     * gives -1: with timeLimit 30, that is 31 * 164 / 30 = 169, which is over 164 and so becomes
     * 0, as does any other value above 164. timeLimit must be non-zero. In versus mode the
     * opponent's timer on its current cell is used, and board.opponent must be non-null there.
     */
    public final void updateCellTimers() {
        byte cellTimer = board.cellTimers != null ? board.cellTimers[board.cursorLevel][board.cursorCell] : -1;
        cellTimerPos = (board.timeLimit - cellTimer) * 164 / board.timeLimit;
        if (cellTimerPos < 0) {
            cellTimerPos = 0;
        } else if (cellTimerPos > 164) {
            cellTimerPos = 0;
        }
        if (GameState.versusMode) {
            byte opponentTimer = -1;
            if (board.opponent != null && board.opponent.timers != null) {
                opponentTimer = board.opponent.timers[board.opponent.level][board.opponent.cell];
            }
            opponentTimerPos = (board.opponent.timeLimit - opponentTimer) * 164 / board.opponent.timeLimit;
        }
        // These clamps run in every mode, not only in versus mode.
        if (opponentTimerPos < 0) {
            opponentTimerPos = 0;
            return;
        }
        if (opponentTimerPos > 164) {
            opponentTimerPos = 0;
        }
    }

    /**
     * Builds the score table: the base of 180, the level score, the extra score and their sum.
     * Labels and values are joined with '|' separators and wrapped to 176 pixels. When the lines
     * do not all fit, total gets 2 extra rows, so the repeated copy drawn by screen 14 starts two
     * rows after the last line.
     */
    public final void showScore() {
        scoreLines = TextWrap.wrap(fortressTexts[13] + ":|" + 180 + "|" + fortressTexts[14] + ":|" + board.levelScore + "|"
                + fortressTexts[0] + ":|" + board.extraScore + "||" + fortressTexts[15] + ":|"
                + (180 + board.extraScore + board.levelScore), 176, 12);
        textScroller.setup(0, 34, 156, 12, false, 1, 100, false);
        textScroller.total = scoreLines.length;
        if (textScroller.visible < scoreLines.length) {
            textScroller.total += 2;
        }
        textScroller.start(App.time, 2);
    }

    /**
     * Negative deltas get their minus sign from the number itself. A zero delta, or versus mode,
     * draws nothing.
     */
    private void drawScoreDelta(Graphics g) {
        if (board.scoreDelta != 0 && !GameState.versusMode) {
            bitmapFont.draw((board.scoreDelta > 0 ? "+" : "") + board.scoreDelta, g, 88, 3, true, true);
        }
    }

    private void drawScoreLines(Graphics g, int y) {
        for (int i = 0; i < scoreLines.length; i++) {
            g.setClip(0, textScroller.top, 176, textScroller.extent);
            bitmapFont.draw(scoreLines[i], g, 88, y, false, true);
            y += 12;
        }
    }

    private void drawCards(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(backgroundImage, 0, 0, 20);
        int rowY = textScroller.top - textScroller.offset;
        int end = textScroller.position + textScroller.visible + 2;
        for (int line = textScroller.position; line < end; line++) {
            int row = line;
            if (textScroller.total > textScroller.visible) {
                for (; row >= textScroller.total; row -= textScroller.total) {
                }
            }
            if (row >= 0 && row < MenuData.CARD_ROWS.length) {
                g.setClip(0, textScroller.top, 176, textScroller.extent);
                int count = MenuData.CARD_ROWS[row].length;
                // Cards are spaced evenly: three cards give (176 - 138) / 4 = 9, so their x
                // positions are 9, 64 and 119. Pieces with a negative state take no slot. Pieces
                // with no card still take a slot but draw nothing.
                int gap = (176 - count * 46) / (count + 1);
                int cardX = gap;
                g.setClip(0, textScroller.top, 176, textScroller.extent);
                g.drawImage(menuBarImage, 0, rowY + 51, 20);
                for (int i = 0; i < count; i++) {
                    int piece = MenuData.CARD_ROWS[row][i];
                    int state = board.pieceStates[piece];
                    if (state >= 0) {
                        int card;
                        switch (piece) {
                            case 0:
                                card = 3;
                                break;
                            case 2:
                                card = 5;
                                break;
                            case 3:
                                card = 6;
                                break;
                            case 4:
                                card = 1;
                                break;
                            case 5:
                                card = 1;
                                break;
                            case 6:
                                card = 7;
                                break;
                            case 7:
                                card = 8;
                                break;
                            case 8:
                                card = 9;
                                break;
                            default:
                                card = -1;
                                break;
                        }
                        if (card >= 0) {
                            g.setClip(0, textScroller.top, 176, textScroller.extent);
                            g.clipRect(cardX, rowY, 46, 51);
                            g.drawImage(images[0], cardX - cardOffsetX[card], rowY - cardOffsetY[card], 20);
                            int symbol;
                            // State 0 shows a question mark under the card, state 1 shows symbol 0
                            // and state 2 shows symbol 12. These are the same marks the legend
                            // below pairs with fortressTexts 16 to 18.
                            switch (state) {
                                case 0:
                                    g.setClip(0, textScroller.top, 176, textScroller.extent);
                                    symbol = -1;
                                    bitmapFont.draw("?", g, cardX + 23, rowY + 51 + 4, false, true);
                                    break;
                                case 1:
                                    symbol = 0;
                                    break;
                                case 2:
                                    symbol = 12;
                                    break;
                                default:
                                    symbol = -1;
                                    break;
                            }
                            g.setClip(0, textScroller.top, 176, textScroller.extent);
                            drawSymbol(g, symbol, cardX + 16, rowY + 51 + 3, false);
                        }
                        cardX += gap + 46;
                    }
                }
            }
            rowY += textScroller.step;
        }
        g.setClip(0, 0, 176, 220);
        bitmapFont.draw("?", g, 21, 138, false, false);
        bitmapFont.draw(fortressTexts[16], g, 34, 138, true, false);
        drawSymbol(g, 0, 20, 152, false);
        bitmapFont.draw(fortressTexts[17], g, 34, 153, true, false);
        drawSymbol(g, 12, 20, 166, false);
        g.setClip(0, 0, 176, 220);
        bitmapFont.draw(fortressTexts[18], g, 34, 167, true, false);
    }

    /**
     * Loads the level shield, cursor and border images into slots 0 to 2 and clears slots 4 to 10
     * and pictureImage. Slot 3 keeps its contents.
     */
    public final void loadLevelSelect() {
        try {
            images[0] = Image.createImage("/level_shield.png");
            images[1] = Image.createImage("/level_cursor.png");
            images[2] = Image.createImage("/menu_border.png");
            images[4] = null;
            images[4] = null;
            images[5] = null;
            images[6] = null;
            images[7] = null;
            images[8] = null;
            images[9] = null;
            images[10] = null;
            pictureImage = null;
        } catch (Exception e) {
        }
    }

    /**
     * Clears slots 1 to 10 and pictureImage, keeping slots 0 and 11.
     */
    public final void clearSceneImages() {
        try {
            images[1] = null;
            images[2] = null;
            images[3] = null;
            images[4] = null;
            images[4] = null;
            images[5] = null;
            images[6] = null;
            images[7] = null;
            images[8] = null;
            images[9] = null;
            images[10] = null;
            pictureImage = null;
        } catch (Exception e) {
        }
    }

    /**
     * Clears the same slots as clearSceneImages, again keeping slots 0 and 11.
     */
    public final void clearLevelImages() {
        try {
            images[1] = null;
            images[2] = null;
            images[3] = null;
            images[4] = null;
            images[4] = null;
            images[5] = null;
            images[6] = null;
            images[7] = null;
            images[8] = null;
            images[9] = null;
            images[10] = null;
            pictureImage = null;
        } catch (Exception e) {
        }
    }

    /**
     * Stores lines as the scroller text and sizes textScroller.total. When there are more lines
     * than visible rows, padding empty rows come before the wrapped repeat: 10 lines, 4 visible
     * and padding 4 give a total of 14. A non-null font sets the row step to its height and makes
     * drawText use it instead of the bitmap font. lines must be non-null.
     */
    public final void setText(String[] lines, int padding, Font font) {
        textLines = lines;
        textFont = font;
        if (font != null) {
            textScroller.step = font.getHeight();
        }
        if (lines.length > textScroller.visible) {
            textScroller.total = lines.length + padding;
            return;
        }
        textScroller.total = lines.length;
    }

    /**
     * Stores the text for the title or info line and sizes the scroller in steps. With a font, the
     * size is the font's pixel width divided by step; without one, it is the character count.
     * Either way, 2 more steps are added when the text has more characters than visible. length is
     * the total in pixels, the distance at which drawScrollingLine repeats the text: 20 characters
     * with step 4 give total 22 and length 88. The info line does not keep the font.
     */
    public final void setScrollerText(Scroller scroller, String text, int padding, Font font) {
        if (scroller == titleScroller) {
            titleText = text;
            titleFont = font;
        } else {
            infoText = text;
        }
        if (text.length() > scroller.visible) {
            if (font != null) {
                scroller.total = font.stringWidth(text) / scroller.step + 2;
            } else {
                scroller.total = text.length() + 2;
            }
        } else if (font != null) {
            scroller.total = font.stringWidth(text) / scroller.step;
        } else {
            scroller.total = text.length();
        }
        scroller.length = scroller.total * scroller.step;
    }

    /**
     * Draws visible + 1 rows starting at position, shifted up by the scroller's pixel offset so a
     * partly scrolled row shows at the top. With wrap set and total above visible, row indexes
     * wrap modulo total, and indexes at or past the line count are padding that draws nothing.
     * Without force, it draws only when dirty, and it clears dirty.
     */
    private void drawText(Graphics g, boolean force, boolean wrap) {
        if (!textScroller.dirty && !force) {
            return;
        }
        textScroller.dirty = false;
        int y = textScroller.top - textScroller.offset;
        int length = textLines.length;
        int end = textScroller.position + textScroller.visible + 1;
        for (int line = textScroller.position; line < end; line++) {
            int index = line;
            if (textScroller.total > textScroller.visible && wrap) {
                for (; index >= textScroller.total; index -= textScroller.total) {
                }
            }
            if (index >= 0 && index < length) {
                g.setClip(0, textScroller.top, 176, textScroller.extent);
                if (textFont != null) {
                    g.setFont(textFont);
                    g.setColor(16777215);
                    g.drawString(textLines[index], textScroller.anchorX, y,
                            Graphics.TOP | (textScroller.centered ? Graphics.HCENTER : Graphics.LEFT));
                } else {
                    bitmapFont.draw(textLines[index], g, textScroller.anchorX, y, false, textScroller.centered);
                }
            }
            y += textScroller.step;
        }
    }

    /**
     * drawTitle and drawInfo pass true for force whatever they receive, so they draw on every call
     * once their text is set. drawInfo draws with the bitmap font.
     */
    private void drawTitle(Graphics g, int y, boolean highlight, boolean force) {
        drawScrollingLine(titleScroller, titleText, g, y, highlight, true, titleFont);
    }

    private void drawInfo(Graphics g, int y, boolean highlight, boolean force) {
        drawScrollingLine(infoScroller, infoText, g, y, highlight, true, null);
    }

    /**
     * Text that fits is drawn once at anchorX with the scroller's alignment. Longer text is drawn
     * left-aligned, starting margin plus offset pixels left of the window, and clipped to the
     * window's horizontal extent.
     */
    private void drawScrollingLine(Scroller scroller, String text, Graphics g, int y, boolean highlight, boolean force,
            Font font) {
        if (!scroller.dirty && !force || text == null) {
            return;
        }
        scroller.dirty = false;
        g.setClip(scroller.left, 0, scroller.extent, 220);
        int x;
        boolean centered;
        if (scroller.total <= scroller.visible) {
            x = scroller.anchorX;
            centered = scroller.centered;
        } else {
            x = scroller.left - scroller.margin - scroller.offset;
            centered = false;
            // second copy follows the first so the marquee wraps around
            if (x + scroller.length < scroller.left + scroller.extent) {
                if (font != null) {
                    g.setFont(font);
                    g.setColor(65535);
                    g.drawString(text, x + scroller.length, y, 20);
                } else {
                    bitmapFont.draw(text, g, x + scroller.length, y, highlight, false);
                }
            }
        }
        if (font != null) {
            g.setFont(font);
            g.setColor(65535);
            g.drawString(text, x, y, Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT));
            return;
        }
        bitmapFont.draw(text, g, x, y, highlight, centered);
    }

    /**
     * Loads the sheet for one piece animation set and resets to animation 0. On failure,
     * pieceAnimImage is left null.
     */
    public final void loadPieceAnimation(int index) {
        try {
            pieceAnimImage = Image.createImage("/pieces/" + index + ".png");
        } catch (Exception e) {
            pieceAnimImage = null;
        }
        pieceAnim = 0;
    }

    /**
     * Switches the hero to animation anim. It configures animators[2] with that animation's frame
     * count and restarts it at App.time. board.heroIndex must be a valid index into
     * LevelTables.pieceFrames.
     */
    public final void setPieceAnimation(int anim) {
        pieceAnim = anim;
        animators[2].setup(1, 100, LevelTables.pieceFrames[board.heroIndex][anim][0].length, true);
        animators[2].start(App.time);
    }

    /**
     * Picks the fighter sprites and loads their sheets, along with the first sequence's frame
     * count and delay from fightTimings[f][0]. The left fighter comes from HERO_FRAMES and the
     * right from PIECE_FRAMES. A failed image load drops both sheets. startFight, updateFight and
     * endFight index tables by both fighters, so both must be non-negative for a fight to run.
     */
    protected final void prepareFight(int left, int right, boolean leftWins) {
        animators[1].setup(50, 50);
        if (left >= 0) {
            leftFighter = GameConstants.HERO_FRAMES[left];
        } else {
            leftFighter = -1;
        }
        if (right >= 0) {
            rightFighter = GameConstants.PIECE_FRAMES[right];
        } else {
            rightFighter = -1;
        }
        this.leftWins = leftWins;
        try {
            fightImages = new Image[2];
            if (leftFighter >= 0) {
                leftFrameCount = LevelTables.fightTimings[leftFighter][0][0];
                leftFrameBase = 0;
                leftFrameDelay = LevelTables.fightTimings[leftFighter][0][1];
                fightImages[0] = Image.createImage("/fight/fight_" + leftFighter + ".png");
            } else {
                fightImages[0] = null;
            }
            if (rightFighter >= 0) {
                rightFrameCount = LevelTables.fightTimings[rightFighter][0][0];
                rightFrameBase = 0;
                rightFrameDelay = LevelTables.fightTimings[rightFighter][0][1];
                fightImages[1] = Image.createImage("/fight/fight_" + rightFighter + ".png");
                return;
            }
            fightImages[1] = null;
        } catch (Exception e) {
            fightImages = null;
        }
    }

    /**
     * Restarts both frame sequences at frame 0, with the next frame due one delay from now, and
     * starts the approach animation.
     */
    protected final void startFight() {
        leftFrame = 0;
        rightFrame = 0;
        leftFrameTime = App.time + leftFrameDelay;
        rightFrameTime = App.time + rightFrameDelay;
        leftOffset = LevelTables.fightFrames[leftFighter][0][leftFrame];
        rightOffset = LevelTables.fightFrames[rightFighter][0][rightFrame];
        animators[1].start(App.time);
        fightOver = false;
    }

    /**
     * Switches to the closing sequences. The loser's sheet becomes its dead sheet, and it plays
     * sequence 1; those frames follow sequence 0 in fightFrames, so its base is sequence 0's
     * length. The winner replays sequence 0 from base 0. With fightOver set, both stop on their
     * last frame.
     */
    protected final void endFight() {
        try {
            if (!leftWins) {
                fightImages[0] = Image.createImage("/fight/dead_" + leftFighter + ".png");
            } else {
                fightImages[1] = Image.createImage("/fight/dead_" + rightFighter + ".png");
            }
        } catch (Exception e) {
        }
        leftFrameCount = LevelTables.fightTimings[leftFighter][leftWins ? 0 : 1][0];
        leftFrameBase = leftWins ? 0 : LevelTables.fightTimings[leftFighter][0][0];
        leftFrameDelay = LevelTables.fightTimings[leftFighter][leftWins ? 0 : 1][1];
        rightFrameCount = LevelTables.fightTimings[rightFighter][leftWins ? 1 : 0][0];
        rightFrameBase = leftWins ? LevelTables.fightTimings[rightFighter][0][0] : 0;
        rightFrameDelay = LevelTables.fightTimings[rightFighter][leftWins ? 1 : 0][1];
        leftFrame = 0;
        rightFrame = 0;
        leftFrameTime = App.time + leftFrameDelay;
        rightFrameTime = App.time + rightFrameDelay;
        leftOffset = LevelTables.fightFrames[leftFighter][0][leftFrame + leftFrameBase];
        rightOffset = LevelTables.fightFrames[rightFighter][0][rightFrame + rightFrameBase];
        fightOver = true;
    }

    /**
     * During the approach, the spacing grows with animators[1]: value 500 gives 500 * 109 / 1000 =
     * 54, so half is 27, the left fighter sits at 102 and the right at 47. Beyond 87, or once the
     * fight is over, half stays 43, giving 86 and 63. From then on the frame sequences advance,
     * each on its own delay.
     */
    protected final void updateFight() {
        animators[1].update(App.time);
        int distance = animators[1].value * 109 / 1000;
        int half;
        if (distance <= 87 && !fightOver) {
            half = distance >> 1;
        } else {
            half = 43;
            if (App.time >= leftFrameTime) {
                // Frames loop until fightOver is set, then hold on the last one.
                if (leftFrame < leftFrameCount - 1) {
                    leftFrame++;
                } else if (!fightOver) {
                    leftFrame = 0;
                }
                leftOffset = LevelTables.fightFrames[leftFighter][0][leftFrame + leftFrameBase];
                leftFrameTime = App.time + leftFrameDelay;
            }
            if (App.time >= rightFrameTime) {
                if (rightFrame < rightFrameCount - 1) {
                    rightFrame++;
                } else if (!fightOver) {
                    rightFrame = 0;
                }
                rightOffset = LevelTables.fightFrames[rightFighter][0][rightFrame + rightFrameBase];
                rightFrameTime = App.time + rightFrameDelay;
            }
        }
        leftX = 129 - half;
        rightX = half + 20;
        infoScroller.update(App.time);
    }

    /**
     * Each fighter is clipped to its current frame's width from fightFrames[f][1], and its sheet
     * is shifted by that frame's offset.
     */
    private void drawFight(Graphics g) {
        g.setClip(leftX, 104, LevelTables.fightFrames[leftFighter][1][leftFrame + leftFrameBase], 220);
        g.drawImage(fightImages[0], leftX - leftOffset, 104, 20);
        g.setClip(rightX, 104, LevelTables.fightFrames[rightFighter][1][rightFrame + rightFrameBase], 220);
        g.drawImage(fightImages[1], rightX - rightOffset, 104, 20);
    }

    /**
     * Builds the about or help text and sets up the text and title scrollers for screen 6. The
     * about text joins two lines of about.txt around the MIDlet-Version application property. The
     * help text joins the first line of help.txt, the line of controls.txt and a line read after
     * reopening help.txt with 1. The result is wrapped to 146 pixels.
     */
    public final void loadHelp(boolean about, Font font) {
        pictureImage = null;
        DataReader reader = new DataReader();
        String text;
        if (about) {
            reader.open(languagePath + "/about.txt", 0);
            text = reader.readLine() + App.midlet.getAppProperty("MIDlet-Version") + reader.readLine();
        } else {
            reader.open(languagePath + "/help.txt", 0);
            String help = reader.readLine();
            reader.close();
            reader.open(languagePath + "/controls.txt", 0);
            String withControls = help + reader.readLine();
            reader.close();
            reader.open(languagePath + "/help.txt", 1);
            text = withControls + reader.readLine();
        }
        reader.close();
        if (font != null) {
            helpLines = TextWrap.wrap(text, 146, font);
        } else {
            helpLines = TextWrap.wrap(text, 146, 12);
        }
        // The help text is wrapped and drawn with the given font when there is one, else with the
        // bitmap font at 12 px per line.
        // Its title comes from the selected shield, so shieldMenu needs a selection.
        textScroller.setup(88, 52, 134, font == null ? 12 : font.getHeight(), true, 134, 0, true);
        setText(helpLines, 0, font);
        textScroller.start(0L, 0);
        titleScroller.setup(88, 13, 78, 12, true, 4, 100, false);
        setScrollerText(titleScroller, shieldMenu.selected.labels[0], 2, null);
        titleScroller.start(0L, 0);
    }

    /**
     * Works like loadSplash, but for the more-games picture with the given index.
     */
    public final boolean loadMoreGames(int index) {
        boolean loaded;
        try {
            pictureImage = Image.createImage("/moregames" + index + ".png");
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }
        return loaded;
    }

    /**
     * Mode 0 creates the 176 by 220 buffer on the first paint while shown, filling the display
     * black instead of drawing, and copies the buffer on later paints. Mode 1 draws the pause
     * screen, and other modes draw nothing. Any exception is swallowed. Afterwards, the area below
     * y 220 on taller displays is filled black.
     */
    public final void paint(Graphics g) {
        try {
            switch (App.paintMode) {
                case 0:
                    if (buffer == null && isShown()) {
                        g.setColor(0);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        buffer = Image.createImage(176, 220);
                        break;
                    }
                    if (buffer != null) {
                        g.drawImage(buffer, 0, 0, 20);
                    }
                    break;
                case 1: {
                    // pause screen
                    boolean hasFont = false;
                    String text = null;
                    int width = getWidth();
                    int height = getHeight();
                    g.setClip(0, 0, width, height);
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    // The bitmap font counts as usable only when its highlight image is loaded;
                    // otherwise the pause text falls back to the system font. The softkey falls
                    // back to a text label when either sheet is missing.
                    if (bitmapFont != null && bitmapFont.highlightImage != null) {
                        hasFont = true;
                    }
                    if (commonTexts != null) {
                        text = commonTexts[1][0];
                    }
                    if (text == null) {
                        text = "PAUSED";
                    }
                    if (hasFont) {
                        if (menuBarImage != null) {
                            g.drawImage(menuBarImage, 0, 110, 20);
                        }
                        // Centres the 12 pixel glyph row in the 21 pixel bar: (21 - 12) >> 1 = 4.
                        bitmapFont.draw(text, g, 88, 110 + (21 - bitmapFont.charHeight >> 1), true, true);
                    } else {
                        g.setColor(16777215);
                        g.drawString(text, 88, 110, 17);
                    }
                    if (softkeyImage != null && symbolsImage != null) {
                        drawSoftkeys(g, 3, -1);
                        break;
                    }
                    g.setColor(16777215);
                    int fontHeight;
                    try {
                        // A height of 16 is used when the current font cannot be read.
                        fontHeight = g.getFont().getHeight();
                    } catch (Exception e) {
                        fontHeight = 16;
                    }
                    String label;
                    if (commonTexts != null) {
                        label = commonTexts[2][0];
                    } else {
                        label = "CONTINUE";
                    }
                    g.drawString(label, 0, 220 - fontHeight, 20);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 220, getWidth(), getHeight() - 220);
    }

    /**
     * Draws the fortress menu under the selected shield's icon and the info line. Bars are spread
     * over the 137 pixels between y 55 and 192: three items give (137 - 63) / 3 = 24 spacing.
     * Items with id 2 or more show commonTexts[13] before their label, show arrows on both sides
     * when selected, and hide the left softkey.
     */
    private void drawFortressMenu(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(images[3], 10, 25, 20);
        g.setClip(0, 0, 37, 40);
        g.drawImage(images[0], 0 - shieldOffsets[shieldMenu.selected.id], 0, 20);
        g.setClip(0, 0, 176, 220);
        drawInfo(g, 13, true, true);
        int y = 55;
        MenuItem item = fortressMenu.first;
        int spacing = (137 - fortressMenu.visibleCount() * 21) / fortressMenu.visibleCount();
        for (; item != null; item = item.next) {
            if ((item.flags & 2) == 2) {
                g.setClip(0, 0, 176, 220);
                g.drawImage(menuBarImage, 0, y, 20);
                if (item == fortressMenu.selected) {
                    drawGlow(g, y);
                    drawTitle(g, y + 4, true, true);
                    if (item.id >= 2) {
                        int leftArrow = App.altIcons ? 9 : 5;
                        int rightArrow = App.altIcons ? 8 : 4;
                        g.setClip(0, 0, 176, 220);
                        drawSymbol(g, leftArrow, 0, y + 2, false);
                        drawSymbol(g, rightArrow, 162, y + 2, false);
                    }
                } else {
                    String label;
                    if (item.id >= 2) {
                        label = commonTexts[13][0] + item.labels[0];
                    } else {
                        label = item.labels[0];
                    }
                    if (label.length() <= 14) {
                        bitmapFont.draw(label, g, 88, y + 4, false, true);
                    } else {
                        bitmapFont.draw(label.substring(0, 11) + "...", g, 0, y + 4, false, false);
                    }
                }
                y += spacing + 21;
            }
        }
        if (fortressMenu.selected.id >= 2) {
            drawSoftkeys(g, -1, 1);
            return;
        }
        drawSoftkeys(g, 0, 1);
    }

    /**
     * Draws the screen named by GameState.screen; screens without a case draw nothing. Most cases
     * reset the clip to the full area first, because the private drawers may leave it narrowed.
     */
    public final void draw(Graphics g) {
        switch (GameState.screen) {
            case 0:
            case 1:
            case 2:
            case 3:
                drawShieldMenu(g);
                return;
            // Play screens 4 and 5 draw the fortress, then the time bar at the top. Versus mode
            // shows the opponent's cell timer position. Otherwise the bar shows the remaining
            // time, using the danger icon at 36 or less when App.altIcons is set. Game mode 5 adds
            // a second bar at y 18 for the cursor cell's timer.
            case 4:
            case 5: {
                drawFortress(g, false);
                int barX;
                Image icon;
                if (GameState.versusMode) {
                    barX = opponentTimerPos;
                    icon = images[6];
                } else {
                    barX = timebarPos;
                    if (board.timeLeft <= 36 && App.altIcons) {
                        icon = images[7];
                    } else {
                        icon = images[6];
                    }
                }
                g.setClip(0, 0, 176, 220);
                g.drawImage(images[5], 0, 0, 20);
                g.drawImage(icon, barX, 1, 20);
                switch (GameState.gameMode) {
                    case 5:
                        g.drawImage(images[5], 0, 18, 20);
                        g.drawImage(images[6], cellTimerPos, 19, 20);
                        break;
                    default:
                        break;
                }
                // Board.state picks the overlay and the softkeys. By default the left key shows
                // symbol 3 and the right key shows none. In state 2 the left key shows only on a
                // tile with bit 0x10 or 0x20, or one holding piece 0 or 1, and the right key shows
                // symbol 2.
                if (g != null && board != null) {
                    int leftSymbol = 3;
                    int rightSymbol = -1;
                    switch (Board.state) {
                        case 0:
                            drawMessagePanel(g, messages[17], 40, true);
                            break;
                        case 2: {
                            byte flags = board.tiles[board.cursorLevel][board.cursorCell];
                            int piece = board.cursorPiece();
                            if ((flags & 0x10) == 0 && (flags & 0x20) == 0 && piece != 0 && piece != 1) {
                                leftSymbol = -1;
                            }
                            rightSymbol = 2;
                            break;
                        }
                        case 3:
                        case 6:
                        case 7:
                        case 9:
                        case 13:
                        case 17:
                            leftSymbol = -1;
                            break;
                        case 5:
                            drawMessagePanel(g, messages[12], 40, true);
                            break;
                        // The result panel shows the score delta for outcomes -2, 0 and 1, then
                        // the info line, the heading at y 140, and the card chosen by showResult
                        // at 65, 80.
                        case 8: {
                            g.setClip(0, 0, 176, 220);
                            switch (board.outcome) {
                                case -2:
                                case 0:
                                case 1:
                                    drawScoreDelta(g);
                                    break;
                                default:
                                    break;
                            }
                            int tile = 0;
                            int tileX = 0;
                            while (tile < subMenuTiles) {
                                g.drawImage(subMenuImage, tileX, 40, 20);
                                tile++;
                                tileX += 26;
                            }
                            drawInfo(g, 46, false, true);
                            drawTitle(g, 140, true, true);
                            g.setClip(65, 80, 46, 51);
                            g.drawImage(images[0], 65 - cardOffsetX[resultCard], 80 - cardOffsetY[resultCard], 20);
                            g.setClip(0, 0, 176, 220);
                            break;
                        }
                        case 10:
                            drawMessagePanel(g, messages[0], 40, true);
                            break;
                        case 11:
                            drawMessagePanel(g, messages[1], 40, true);
                            break;
                        case 12:
                            drawMessagePanel(g, messages[2], 40, true);
                            break;
                        // The fight states draw the panel with its info line, then the fighters.
                        // States 15, 16, 19 and 20 also show the score delta.
                        case 14:
                            drawMessagePanel(g, null, 40, false);
                            drawFight(g);
                            break;
                        case 15:
                            drawScoreDelta(g);
                            drawMessagePanel(g, null, 40, false);
                            drawFight(g);
                            break;
                        case 16:
                            drawScoreDelta(g);
                            drawMessagePanel(g, null, 40, false);
                            drawFight(g);
                            break;
                        case 18:
                            drawMessagePanel(g, null, 40, false);
                            drawFight(g);
                            break;
                        case 19:
                            drawScoreDelta(g);
                            drawMessagePanel(g, null, 40, false);
                            drawFight(g);
                            break;
                        case 20:
                            drawScoreDelta(g);
                            drawMessagePanel(g, null, 40, false);
                            drawFight(g);
                            break;
                        case 21:
                            drawMessagePanel(g, messages[10], 40, true);
                            break;
                        case 22:
                            drawScoreDelta(g);
                            drawMessagePanel(g, messages[11], 40, true);
                            break;
                        default:
                            break;
                    }
                    drawSoftkeys(g, leftSymbol, rightSymbol);
                    return;
                }
                break;
            }
            // On the help screen, the background, shield icon, title and text repaint only while a
            // scroller is dirty, and the text is drawn without wrapping. The up arrow shows once
            // the text has scrolled, and the down arrow shows while rows remain below.
            case 6: {
                if (textScroller.dirty || titleScroller.dirty) {
                    g.setClip(0, 0, 176, 220);
                    g.drawImage(backgroundImage, 0, 0, 0);
                    g.drawImage(images[3], 10, 25, 20);
                    g.setClip(0, 0, 37, 40);
                    g.drawImage(images[0], 0 - shieldOffsets[shieldMenu.selected.id], 0, 20);
                    drawTitle(g, 13, true, true);
                    g.setClip(0, 0, 176, 220);
                    try {
                        drawText(g, true, false);
                    } catch (Exception e) {
                    }
                }
                g.setClip(0, 0, 176, 220);
                if (textScroller.position > 0) {
                    drawSymbol(g, App.altIcons ? 10 : 6, 81, 38, false);
                }
                if (textScroller.position < textScroller.total - textScroller.visible) {
                    drawSymbol(g, App.altIcons ? 11 : 7, 81, 186, false);
                }
                drawSoftkeys(g, -1, 1);
                return;
            }
            // The more-games screen shows the picture centred on black, the title unless
            // moreGamesMode is 1, and arrows on both sides.
            case 8: {
                g.setClip(0, 0, 176, 220);
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(pictureImage, 88, 110, 3);
                if (GameState.moreGamesMode != 1) {
                    drawTitle(g, 0, false, true);
                    g.setClip(0, 0, 176, 220);
                }
                drawSymbol(g, App.altIcons ? 9 : 5, 0, 103, false);
                drawSymbol(g, App.altIcons ? 8 : 4, 148, 96, false);
                drawSoftkeys(g, -1, 1);
                return;
            }
            case 9:
                drawFortressMenu(g);
                return;
            // Shows the picture centred on a white fill.
            case 11:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(pictureImage, 88, 110, 3);
                return;
            case 12: {
                g.setClip(0, 0, 176, 220);
                g.drawImage(backgroundImage, 0, 0, 20);
                drawMenu(g, languageMenu, 20);
                drawSoftkeys(g, 0, -1);
                return;
            }
            case 13: {
                g.setClip(0, 0, 176, 220);
                g.drawImage(backgroundImage, 0, 0, 20);
                drawMenu(g, mainMenu, 55);
                drawSoftkeys(g, 0, 1);
                return;
            }
            // On the score screen, lines start at 34 minus the scroll of position * 12 + offset.
            // When the table scrolls, a second copy 12 * total below makes it wrap; total already
            // includes the two-row gap from showScore.
            case 14: {
                g.setClip(0, 0, 176, 220);
                g.drawImage(backgroundImage, 0, 0, 20);
                g.drawImage(menuBarImage, 0, 13, 20);
                bitmapFont.draw(fortressTexts[12], g, 88, 17, true, true);
                int top = 34 - (textScroller.offset + textScroller.position * 12);
                drawScoreLines(g, top);
                if (textScroller.visible < textScroller.total) {
                    drawScoreLines(g, top + 12 * textScroller.total);
                }
                drawSoftkeys(g, 3, -1);
                break;
            }
            case 15:
                drawCards(g);
                drawSoftkeys(g, -1, 1);
                return;
            case 16:
                drawCharacterSelect(g);
                return;
            case 17:
                g.setClip(0, 0, 176, 220);
                g.drawImage(backgroundImage, 0, 0, 20);
                drawMenu(g, optionsMenu, 20);
                drawSoftkeys(g, 0, -1);
                return;
            // Level select skips the earlier pages, then draws up to two rows of five shields, 30
            // pixels apart with 32 pixels between rows. Items without both flag bits take no
            // place. If the list ends mid-page, the next row restarts from the first item. Level
            // numbers are shown with two digits, so level 1 shows as 01, and are highlighted when
            // that level has a positive score.
            case 19: {
                boolean showText = GameState.gameMode == 0;
                g.setClip(0, 0, 176, 220);
                if (textScroller.dirty) {
                    g.drawImage(backgroundImage, 0, 0, 20);
                    if (showText) {
                        drawText(g, false, true);
                    }
                }
                g.setClip(0, 0, 176, 220);
                g.drawImage(menuBarImage, 0, 8, 20);
                drawGlow(g, 8);
                drawInfo(g, 12, true, true);
                MenuItem item = levelMenu.first;
                int rowY = 82;
                int skipped = levelPage * 5;
                for (int i = 0; i < skipped && item != null; i++, item = item.next) {
                }
                // two rows of five level shields
                for (int row = 0; item != null && row < 2; row++) {
                    int cellX = 15;
                    int column = 0;
                    for (; column < 5 && item != null; item = item.next, column++) {
                        int level = item.id;
                        if ((item.flags & 3) == 3) {
                            g.setClip(0, 0, 176, 220);
                            g.drawImage(images[0], cellX, rowY, 20);
                            if (item == levelMenu.selected) {
                                g.drawImage(images[1], cellX, rowY + 1, 20);
                            }
                            bitmapFont.draw((level + 1 < 10 ? "0" : "") + (level + 1), g, cellX + 1, rowY + 8,
                                    GameState.levelScores[level] > 0, false);
                            cellX += 30;
                        }
                    }
                    if (item == null) {
                        item = levelMenu.first;
                    }
                    rowY += 32;
                }
                // With more than ten levels there is more than one page, so the page arrows are
                // shown.
                if (levelMenu.size > 10) {
                    g.setClip(0, 0, 176, 220);
                    if (App.altIcons) {
                        drawSymbol(g, 10, 81, 66, false);
                        drawSymbol(g, 11, 81, 144, false);
                    } else {
                        drawSymbol(g, 6, 81, 66, false);
                        drawSymbol(g, 7, 81, 144, false);
                    }
                }
                // Modes other than 0 and 5 show the title line and the selected level's score
                // under the shields.
                if (GameState.gameMode != 0 && GameState.gameMode != 5) {
                    g.drawImage(images[2], 10, 170, 20);
                    drawTitle(g, 183, false, true);
                    bitmapFont.draw("" + GameState.levelScores[levelMenu.selected.id], g, 88, 195, false, true);
                }
                drawSoftkeys(g, 0, 1);
                return;
            }
            // Result lines start at y 85, one bitmap font row apart.
            case 20: {
                int y = 40;
                String[] lines = resultLines;
                g.setClip(0, 0, 176, 220);
                g.drawImage(backgroundImage, 0, 0, 20);
                y += 45;
                if (lines != null) {
                    for (int i = 0; i < lines.length; i++) {
                        bitmapFont.draw(lines[i], g, 88, y, false, true);
                        y += bitmapFont.charHeight;
                    }
                }
                drawSoftkeys(g, 0, 12);
                return;
            }
            // On the tutorial screen, the panel strip sits 45 pixels above the scroller top. Steps
            // 0, 9, 14, 22, 33, 44 and 54 show softkeys 0 and 12; the other steps show only
            // softkey 3.
            case 21: {
                g.setClip(0, 0, 176, 220);
                if (textScroller.dirty) {
                    int tile = 0;
                    int tileX = 0;
                    while (tile < subMenuTiles) {
                        g.drawImage(subMenuImage, tileX, textScroller.top - 45, 20);
                        tile++;
                        tileX += 26;
                    }
                    drawText(g, false, true);
                }
                switch (GameState.tutorialStep) {
                    case 0:
                    case 9:
                    case 14:
                    case 22:
                    case 33:
                    case 44:
                    case 54:
                        drawSoftkeys(g, 0, 12);
                        return;
                    default:
                        drawSoftkeys(g, 3, -1);
                        return;
                }
            }
            case 23:
                g.setClip(0, 0, 176, 220);
                g.drawImage(backgroundImage, 0, 0, 20);
                drawMenu(g, confirmMenu, 20);
                drawSoftkeys(g, 0, -1);
                return;
            case 25: {
                g.setClip(0, 0, 176, 220);
                g.drawImage(backgroundImage, 0, 0, 20);
                drawMenu(g, inGameMenu, 55);
                drawSoftkeys(g, 0, -1);
                drawSoftkeys(g, 0, 1);
                return;
            }
            case 26:
                g.setClip(0, 0, 176, 220);
                g.drawImage(backgroundImage, 0, 0, 20);
                drawMessagePanel(g, commonTexts[7], 40, true);
                drawSoftkeys(g, 3, -1);
                return;
            case 27:
                g.setClip(0, 0, 176, 220);
                g.drawImage(backgroundImage, 0, 0, 20);
                drawMessagePanel(g, commonTexts[10], 40, true);
                drawSoftkeys(g, 3, -1);
                return;
            // Screen 30 shows the board in its base state, with an arrow on each side where the
            // scroll can still move within 4..97 across and 0..137 down.
            case 30: {
                drawFortress(g, true);
                g.setClip(0, 0, 176, 220);
                if (scrollX < 97) {
                    drawSymbol(g, App.altIcons ? 8 : 4, 148, 110, true);
                }
                if (scrollX > 4) {
                    drawSymbol(g, App.altIcons ? 9 : 5, 0, 110, true);
                }
                if (scrollY < 137) {
                    drawSymbol(g, App.altIcons ? 11 : 7, 74, 192, true);
                }
                if (scrollY > 0) {
                    drawSymbol(g, App.altIcons ? 10 : 6, 74, 0, true);
                }
                drawSoftkeys(g, 0, 1);
                return;
            }
            case 31:
                g.setClip(0, 0, 176, 220);
                g.drawImage(backgroundImage, 0, 0, 20);
                drawMessagePanel(g, commonTexts[5], 40, true);
                drawSoftkeys(g, 3, -1);
                return;
            // Screens 32 and 33 show commonTexts[0] in a glowing bar at y 110, drawn over whatever
            // is already on screen.
            case 32:
            case 33:
                g.setClip(0, 0, 176, 220);
                g.drawImage(menuBarImage, 0, 110, 20);
                drawGlow(g, 110);
                bitmapFont.draw(commonTexts[0][0], g, 88, 110 + (21 - bitmapFont.charHeight >> 1), false, true);
                return;
            default:
                break;
        }
    }

    /**
     * Sets up the info scroller width pixels wide, stores text in it and starts it at App.time.
     */
    public final void showInfo(String text, int width) {
        infoScroller.setup(88, 0, width, 12, true, 4, 100, false);
        setScrollerText(infoScroller, text, 2, null);
        infoScroller.start(App.time, 2);
    }

    /**
     * Scrolls commonTexts[3][0] in a 120 pixel title line, starting at App.time.
     */
    public final void showTitle() {
        titleScroller.setup(88, 0, 120, 12, true, 4, 100, false);
        setScrollerText(titleScroller, commonTexts[3][0], 2, null);
        titleScroller.start(App.time, 2);
    }
}
