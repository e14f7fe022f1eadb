/*
 * Loads the images and language text for a 128 by 128 pixel MIDP canvas and draws the game's
 * screens: shield and list menus, a three-floor isometric board with the player's piece, the fight
 * animation, result cards and scrolling text pages. drawScreen chooses what to draw from
 * GameState.screen, and on the board from Level.state, reading state shared through Level,
 * GameState, App and LevelTables. Text is read line by line from files under resourcePath, wrapped
 * with TextWrap and shown through three Label objects: mainBox for lists, titleBox and statusBox
 * for single scrolling lines. The twelve spriteImages slots are refilled per screen, so the
 * matching load method must run before the screen that reads them, initResources before anything
 * that uses textFont, and computeLevelOffsets before the board is drawn. A fight runs initFight,
 * startFight, updateFight each frame, then endFight when the outcome is shown.
 */
package game;

import app.text.DataReader;
import app.text.TextWrap;
import engine.core.gfx.PixelBuffer;
import engine.core.ui.FontRenderer;
import engine.core.ui.Label;
import engine.core.ui.Timer;
import engine.midp.screen.BaseCanvas;
import engine.midp.ui.IconMenu;
import engine.midp.ui.Menu;
import engine.midp.ui.MenuItem;
import game.data.MenuData;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tables referenced as MenuData.SHIELD_FRAMES, MenuData.CARD_ROWS, GameConstants.HERO_FRAMES,
 * GameConstants.PIECE_FRAMES and GameConstants.TUTORIAL_CELLS come from the two implemented
 * interfaces. Every drawing routine assumes a 128 by 128 play area, and paint blacks out whatever
 * the device shows below row 128.
 */
public final class GameCanvas extends BaseCanvas implements MenuData, GameConstants {

    /**
     * Allocated at 128 by 128 by the first mode-0 paint once the canvas is shown; later mode-0
     * paints copy it to the screen at the top-left corner.
     */
    protected Image backBuffer = null;
    /**
     * Both softkey frames are drawn at this y, which initResources sets to 100, so the 28-pixel
     * frames reach exactly to row 128.
     */
    private int softkeyY;
    private int softkeyX;
    /**
     * Horizontal position of the time icon on the time bar, kept between 0 and 120 by
     * updateTimeBar.
     */
    private int timeBarX;
    private Image symbolsImage = null;
    private Image softkeyImage = null;
    private Image fontOffImage = null;
    private Image fontOnImage = null;
    private Image menuItemBarImage = null;
    private Image backgroundImage;
    private Image subMenuImage;
    private Image splashImage;
    /**
     * Twelve slots whose contents depend on the screen. After loadFortress slot 0 holds the cards,
     * 1 tiles, 2 pieces, 3 ladder, 4 walls, 5 the time bar, 6 and 7 the bar icons, 8 the skull, 9
     * the torch and 10 the beams. loadMenuImages puts shields, shield edge, centre and border in 0
     * to 3, and loadLevelSelectImages puts shield, cursor and border in 0 to 2. The drawing code
     * indexes slots directly, so the right load call must come first.
     */
    private Image spriteImages[];
    private Image pieceImage;
    /**
     * Index 0 holds the player's fight strip and index 1 the opponent's; endFight swaps the
     * loser's entry for its dead image.
     */
    private Image fightImages[];
    private FontRenderer textFont;
    /**
     * Filled by setLanguage from common.txt; each row is either a single line or a line wrapped
     * into several.
     */
    protected String texts[][] = null;
    protected String fortressNames[] = null;
    /**
     * Wrapped lines from messages.txt, shown as board panels and in the character menu.
     */
    protected String messages[][] = null;
    private String tutorialTexts[][];
    private String charDescriptions[][] = null;
    private String aboutLines[] = null;
    private String resultLines[];
    /**
     * Position of the moving highlight on menu bars, advanced 2 pixels at a time by updateWave and
     * wrapped back to 0 at 128.
     */
    private int waveOffset;
    private long waveTime;
    /**
     * Vertical pixel offset of each floor on the board; computeLevelOffsets fills it and drawMap,
     * drawCell and setCameraTarget add it to each floor's y.
     */
    private int levelOffsets[];
    public Level level = null;
    /**
     * Camera scroll in pixels. followCamera and centerCamera clamp scrollX to 4..145 and scrollY
     * to 0..229, and screen 30 uses the same limits to decide which scroll arrows to show.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    private int cameraTargetX = 0;
    private int cameraTargetY = 0;
    /**
     * Divisor for the movement progress in drawCell, so it must be non-zero whenever Level.state
     * is 3.
     */
    public int moveTime;
    public int waitTime;
    /**
     * Card sheet offsets built by loadFortress: ten 46 by 51 cards in five columns, so card 7 sits
     * at (92, 51).
     */
    private int spriteOffsetX[];
    private int spriteOffsetY[];
    public PixelBuffer pixelBuffer;
    /**
     * Top-left corner where drawShieldMenu draws pixelBuffer, under the selected shield.
     */
    private int spriteDrawX;
    private int spriteDrawY;
    private int subMenuTiles;
    public IconMenu shieldMenu = null;
    /**
     * x offset of each shield icon in the 23-pixel-wide shield strip, indexed by menu item id.
     */
    private int iconOffsets[];
    public Menu mainMenu = null;
    public Menu optionsMenu = null;
    public Menu gameMenu = null;
    public Menu levelMenu = null;
    /**
     * Page of the level grid on screen 19; each page skips three menu items.
     */
    public int levelPage;
    public Menu characterMenu = null;
    public Menu popupMenu = null;
    public Menu fortressMenu = null;
    public Label mainBox;
    public Label titleBox;
    public Label statusBox;
    private Font titleFont;
    private Font listFont;
    private String listLines[];
    private String titleText;
    private String statusText;
    public String infoLines[];
    /**
     * x positions of the icons on the cell bar and the opponent's bar, both 0..120, set by
     * updateCellTimers.
     */
    private int cellTimerPos;
    private int opponentTimerPos;
    /**
     * Animation row in LevelTables.pieceFrames for the moving piece, chosen by startPieceAnimation
     * and reset to 0 by loadPieceImage.
     */
    private int pieceAnim;
    /**
     * The fields ending in A describe the player's fighter and those ending in B the opponent's:
     * frame time, current frame, the time the next frame is due, offset into the frame tables,
     * frame count and the sheet x of the current frame.
     */
    private int frameTimeA;
    private int frameTimeB;
    private int frameA;
    private int frameB;
    private long nextFrameA;
    private long nextFrameB;
    private int fightOffsetA;
    private int frameCountA;
    private int fightOffsetB;
    private int frameCountB;
    private int fightX;
    private int fightXB;
    private int fightSpriteOffsetA;
    private int fightSpriteOffsetB;
    /**
     * Set by endFight; after it, animations stop on their last frame instead of looping and the
     * fighters stay at their final positions.
     */
    private boolean fightOver;
    private boolean playerWins;
    private int fightA;
    private int fightB;
    private int resultCard;
    /**
     * Counter 0 supplies the movement progress read by drawCell, counter 1 the fighters' slide-in
     * read by updateFight, and counter 2 the frame of the piece animation started by
     * startPieceAnimation.
     */
    public Timer fightCounters[];
    public Menu choiceMenu = null;
    public String resourcePath = null;
    public String language = null;

    /**
     * Only the three timers and twelve empty image slots are created here; images are loaded later
     * by the load methods.
     */
    public GameCanvas() {
        fightCounters = new Timer[3];
        fightCounters[1] = new Timer();
        fightCounters[0] = new Timer();
        fightCounters[2] = new Timer();
        try{
            spriteImages = new Image[12];
            for(int i = 0; i < 12; i++){
                spriteImages[i] = null;
            }
            return;
        } catch(Exception exception){
            return;
        }
    }

    /**
     * Loads the images shared by all screens. The first failing load aborts the rest, and the
     * catch then clears the symbol, softkey, font, bar and background images, after which
     * drawSymbol draws nothing. subMenuTiles stays 0 if a load before it throws, so the panel
     * loops then draw no tiles.
     */
    public final void initResources() {
        try{
            symbolsImage = Image.createImage("/gui_symbols.png");
            softkeyImage = Image.createImage("/softkey.png");
            fontOffImage = Image.createImage("/font_off.png");
            fontOnImage = Image.createImage("/font_on.png");
            menuItemBarImage = Image.createImage("/menu_item_bar.png");
            subMenuImage = Image.createImage("/sub_menu.png");
            subMenuTiles = 5;
            backgroundImage = Image.createImage("/background.png");
        } catch(Exception exception){
            symbolsImage = null;
            softkeyImage = null;
            fontOffImage = null;
            fontOnImage = null;
            menuItemBarImage = null;
            backgroundImage = null;
        }
        softkeyY = 100;
        softkeyX = 0;
        // The renderer draws 10 by 12 glyphs from fontOffImage normally and from fontOnImage when
        // a draw call asks for highlighting; paint mode 1 only uses it when the highlight image
        // loaded.
        textFont = new FontRenderer();
        textFont.glyphWidth = 10;
        textFont.glyphHeight = 12;
        textFont.lineHeight = 12;
        textFont.normalImage = fontOffImage;
        textFont.highlightImage = fontOnImage;
        textFont.loadMap("/fontmap.bin");
    }

    /**
     * The code and path are stored even when one is null; in that case nothing is read.
     * common.txt starts with the entry count. The listed indices read one line each, and the
     * others are wrapped to 128 pixels at 12-pixel line height. Indices above 14 read no line and
     * stay null. A non-numeric first line makes Integer.valueOf throw NumberFormatException.
     */
    public final void setLanguage(String code, String path) {
        this.language = code;
        this.resourcePath = path;
        if(this.language == null || path == null){
            return;
        }
        DataReader textReader;
        (textReader = new DataReader()).open(this.resourcePath + "/common.txt", 0);
        texts = new String[Integer.valueOf(textReader.readLine()).intValue()][];
        for(int i = 0; i < texts.length; i++){
            // Row 0 is shown on screens 32 and 33, rows 1 and 2 by the pause screen, row 3 by
            // showWaitTitle and row 13 as a prefix in the fortress menu; rows 5, 7 and 10 are
            // wrapped panel texts for screens 31, 26 and 27.
            switch(i){
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 11:
            case 13:
            case 14:
                texts[i] = new String[1];
                texts[i][0] = textReader.readLine();
                break;

            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
                texts[i] = TextWrap.wrap(textReader.readLine(), 128, 12);
                break;

            default:
                break;
            }
        }
        textReader.close();
    }

    /**
     * Reads the count line, then one line per tutorial entry, each wrapped to 120 pixels with
     * 12-pixel lines. resourcePath must already be set by setLanguage.
     */
    public final void loadTutorial() {
        DataReader textReader;
        (textReader = new DataReader()).open(this.resourcePath + "/tutorial.txt", 0);
        tutorialTexts = new String[Integer.valueOf(textReader.readLine()).intValue()][];
        for(int i = 0; i < tutorialTexts.length; i++){
            tutorialTexts[i] = TextWrap.wrap(textReader.readLine(), 120, 12);
        }
        textReader.close();
    }

    /**
     * Maps a tutorial step to one wrapped tutorial entry and puts it in mainBox; several steps
     * share an entry, for example steps 1, 15, 23 and 50 all show entry 0. Step 4 passes 2 as the
     * gap added when the text overflows, the others pass 4. Steps with no case leave the list as
     * it was, and step 57 reads entry 38, so tutorial.txt needs at least 39 entries.
     */
    public final void showTutorial(int step) {
        switch(step){
        case 0:
            setList(tutorialTexts[10], 4, null);
            return;

        case 1:
        case 15:
        case 23:
        case 50:
            setList(tutorialTexts[0], 4, null);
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
            setList(tutorialTexts[5], 4, null);
            return;

        case 3:
        case 6:
        case 51:
            setList(tutorialTexts[7], 4, null);
            return;

        case 4:
            setList(tutorialTexts[11], 2, null);
            return;

        case 5:
        case 28:
            setList(tutorialTexts[6], 4, null);
            return;

        case 8:
        case 13:
        case 21:
        case 32:
        case 43:
        case 53:
            setList(tutorialTexts[9], 4, null);
            return;

        case 9:
            setList(tutorialTexts[12], 4, null);
            return;

        case 10:
        case 55:
            setList(tutorialTexts[4], 4, null);
            return;

        case 12:
            setList(tutorialTexts[13], 4, null);
            return;

        case 14:
            setList(tutorialTexts[15], 4, null);
            return;

        case 17:
            setList(tutorialTexts[16], 4, null);
            return;

        case 18:
            setList(tutorialTexts[1], 4, null);
            return;

        case 20:
            setList(tutorialTexts[17], 4, null);
            return;

        case 22:
            setList(tutorialTexts[18], 4, null);
            return;

        case 26:
            setList(tutorialTexts[19], 4, null);
            return;

        case 27:
            setList(tutorialTexts[2], 4, null);
            return;

        case 29:
            setList(tutorialTexts[21], 4, null);
            return;

        case 30:
            setList(tutorialTexts[22], 4, null);
            return;

        case 31:
            setList(tutorialTexts[24], 4, null);
            return;

        case 33:
            setList(tutorialTexts[25], 4, null);
            return;

        case 34:
        case 45:
            setList(tutorialTexts[3], 4, null);
            return;

        case 35:
            setList(tutorialTexts[26], 4, null);
            return;

        case 37:
        case 39:
            setList(tutorialTexts[27], 4, null);
            return;

        case 41:
            setList(tutorialTexts[28], 4, null);
            return;

        case 42:
            setList(tutorialTexts[29], 4, null);
            return;

        case 44:
            setList(tutorialTexts[30], 4, null);
            return;

        case 46:
            setList(tutorialTexts[31], 4, null);
            return;

        case 47:
            setList(tutorialTexts[8], 4, null);
            return;

        case 48:
            setList(tutorialTexts[32], 4, null);
            return;

        case 49:
            setList(tutorialTexts[33], 4, null);
            return;

        case 52:
            setList(tutorialTexts[35], 4, null);
            return;

        case 54:
            setList(tutorialTexts[36], 4, null);
            return;

        case 56:
            setList(tutorialTexts[37], 4, null);
            return;

        case 57:
            setList(tutorialTexts[38], 4, null);
            break;

        default:
            break;
        }
    }

    // Draws one 14x14 symbol from the symbol sheet, optionally inside a softkey frame.
    private void drawSymbol(Graphics g, int index, int x, int y, boolean framed) {
        // Draws nothing unless the graphics, the symbol sheet and the softkey image are all
        // present, so a failed initResources silently hides every symbol.
        if(g != null && symbolsImage != null && softkeyImage != null){
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // A framed symbol is clipped to the 28 by 28 softkey frame and moved in by 7 pixels,
            // which centres the 14-pixel symbol inside it.
            if(framed){
                g.clipRect(x, y, 28, 28);
                g.drawImage(softkeyImage, x, y, 20);
                x += 7;
                y += 7;
            }
            // A negative index draws only the empty frame; callers pass -1 for a softkey with no
            // action.
            if(index >= 0){
                g.clipRect(x, y, 14, 14);
                // The sheet has four symbols per row, so index 6 is column 2, row 1, and the sheet
                // is shifted left 28 and up 14 pixels. Anchor 20 is TOP | LEFT.
                g.drawImage(symbolsImage, x - (index & 3) * 14, y - (index >> 2) * 14, 20);
            }
            // clipRect only narrows the clip, so the clip saved on entry is restored for the
            // caller.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    /**
     * Resets the clip to the full screen first, since drawSymbol only intersects with the current
     * clip. The left frame is at x 0 and the right at x 100.
     */
    private void drawSoftkeys(Graphics g, int left, int right) {
        g.setClip(0, 0, 128, 128);
        drawSymbol(g, left, 0, softkeyY, true);
        drawSymbol(g, right, 100, softkeyY, true);
    }

    /**
     * Returns false when the image cannot be created; splashImage then keeps its previous image
     * because the assignment never happens.
     */
    public final boolean loadSplash(int i) {
        boolean loaded;
        try{
            splashImage = Image.createImage("/splash_" + i + ".png");
            loaded = true;
        } catch(Exception exception){
            loaded = false;
        }
        return loaded;
    }

    /**
     * Restarts the highlight at the left edge and schedules the first step 3 App.time units from
     * now.
     */
    public final void resetWave() {
        waveOffset = 0;
        waveTime = App.time + 3L;
    }

    /**
     * Moves the highlight 2 pixels once App.time reaches waveTime, so a full sweep from 0 back to
     * 0 takes 64 steps.
     */
    public final void updateWave() {
        if(App.time >= waveTime){
            waveOffset += 2;
            if(waveOffset >= 128){
                waveOffset = 0;
            }
            waveTime = App.time + 3L;
        }
    }

    /**
     * Draws the highlight onto a 21-pixel menu bar whose top is at y: one line at y + 1, one at y
     * + 19, and a short gradient of eight 2-pixel dashes on each side of waveOffset. Each dash
     * lowers blue by 31 and green by 8, ending at blue 7 and green 191. The top dashes follow
     * waveOffset to the right while the bottom ones are mirrored as 128 minus the offset, so they
     * move left.
     */
    private void drawWave(Graphics g, int y) {
        int blue = 255;
        int green = 255;
        int bottom = y + 21 - 1 - 1;
        y++;
        g.setClip(0, 0, 128, 128);
        g.setColor(16759296);
        g.drawLine(0, y, 128, y);
        g.drawLine(0, bottom, 128, bottom);
        for(int i = 0; i < 8; i++){
            blue -= 31;
            green -= 8;
            g.setColor((255 << 16) + (green << 8) + blue);
            g.drawLine(waveOffset - i, y, waveOffset - i + 1, y);
            g.drawLine(waveOffset + i, y, waveOffset + i + 1, y);
            g.drawLine(128 - (waveOffset - i), bottom, 128 - (waveOffset - i + 1), bottom);
            g.drawLine(128 - (waveOffset + i), bottom, 128 - (waveOffset + i + 1), bottom);
        }
    }

    /**
     * Reads the fortress names, which also hold result, score and legend labels, and the messages,
     * then loads the board images. It reads textFont.lineHeight, so initResources must run first.
     * Message 15 is wrapped to 105 pixels, the same width as the character descriptions it
     * replaces for locked characters.
     */
    public final void loadFortress() {
        DataReader textReader;
        (textReader = new DataReader()).open(resourcePath + "/fortress.txt", 0);
        fortressNames = new String[Integer.valueOf(textReader.readLine()).intValue()];
        for(int i = 0; i < fortressNames.length; i++){
            fortressNames[i] = textReader.readLine();
        }
        textReader.close();
        textReader.open(resourcePath + "/messages.txt", 0);
        messages = new String[Integer.valueOf(textReader.readLine()).intValue()][];
        for(int i = 0; i < messages.length; i++){
            messages[i] = TextWrap.wrap(textReader.readLine(), i == 15 ? 105 : 120, textFont.lineHeight);
        }
        textReader.close();
        // Each try stops at its first failing image. A failure here leaves the later slots as they
        // were; a failure in the second try clears tiles, pieces, ladder, walls, skull and the
        // fort image, leaving beams and torch as they were.
        try{
            spriteImages[0] = Image.createImage("/cards.png");
            spriteImages[5] = Image.createImage("/timebar.png");
            spriteImages[6] = Image.createImage("/timebar_icon.png");
            spriteImages[7] = Image.createImage("/timebar_icon_danger.png");
        } catch(Exception exception){
        }
        spriteOffsetX = new int[10];
        spriteOffsetY = new int[10];
        for(int i = 0; i < 10; i++){
            // Card i lies at column i % 5 and row i / 5 of the 46 by 51 card grid, so card 7 is at
            // (92, 51).
            spriteOffsetX[i] = i % 5 * 46;
            spriteOffsetY[i] = i / 5 * 51;
        }
        try{
            spriteImages[1] = Image.createImage("/tiles.png");
            spriteImages[2] = Image.createImage("/pieces.png");
            spriteImages[3] = Image.createImage("/ladder.png");
            spriteImages[4] = Image.createImage("/walls.png");
            spriteImages[8] = Image.createImage("/skull.png");
            spriteImages[10] = Image.createImage("/beams.png");
            spriteImages[9] = Image.createImage("/torch.png");
            splashImage = Image.createImage("/fort.png");
            return;
        } catch(Exception exception){
            spriteImages[1] = null;
            spriteImages[2] = null;
            spriteImages[3] = null;
            spriteImages[4] = null;
            spriteImages[8] = null;
            splashImage = null;
            return;
        }
    }

    /**
     * Each floor starts 28 pixels per cell of the previous floor's width further down. With floor
     * widths 4 and 3 the offsets are 0, 112 and 196. level must be set and have at least one
     * floor.
     */
    public final void computeLevelOffsets() {
        levelOffsets = new int[level.floorCount];
        levelOffsets[0] = 0;
        for(int i = 1; i < level.floorCount; i++){
            levelOffsets[i] = levelOffsets[i - 1] + 28 * level.floorWidths[i - 1];
        }
    }

    private final void drawCell(Graphics g, int cell, int x, int y, int floor, boolean revealAll) {
        // Cells whose 56 by 28 tile lies entirely off the 128-pixel screen are skipped.
        if(x >= -56 && y >= -28 && x <= 128 && y <= 128){
            Image image = spriteImages[1];
            // A cell is inner when its column and row both fall inside the footprint of the floor
            // below; floor 0 never is, and the check short-circuits before reading floor -1.
            boolean inner = floor != 0 && cell % level.floorWidths[floor] < level.floorWidths[floor - 1]
                    && cell / level.floorWidths[floor] < level.floorHeights[floor - 1];
            byte tile;
            // revealAll, used by the map view on screen 30, shows the full tile map; otherwise
            // only what the player has seen.
            if(revealAll){
                tile = level.tileMap[floor][cell];
            } else{
                tile = level.seenMap[floor][cell];
            }
            // find the slot placed on this cell (9 when there is none)
            int slot;
            // Without revealAll only slots whose state is 1 count as placed on the cell.
            for(slot = 0; slot < 9 && (level.slotFloors[slot] != floor || level.slotCells[slot] != cell
                    || level.slotStates[slot] != 1 && !revealAll); slot++){
            }
            g.setClip(x, y, 56, 28);
            // The last cell of floor 0 or 1 gets a special tile while the player is on the floor
            // above at cell 0 or heading to cell 0.
            if(floor < 2 && cell == level.tileMap[floor].length - 1 && level.currentFloor == floor + 1
                    && (level.currentCell == 0 || level.targetCell == 0)){
                g.drawImage(image, x - 56, y - 28, 0);
            } else if((tile & 0x80) == 0 && !revealAll){
                g.drawImage(image, x, y - 28, 0);
            } else{
                // Slots 0 and 1 share one tile frame and slots 4 and 5 another; other cells use
                // the bit 0x20 frame, then the inner frame, then the plain tile at the sheet's
                // top-left.
                switch(slot){
                case 0:
                case 1:
                    g.drawImage(image, x, y - 84, 0);
                    break;

                case 4:
                case 5:
                    g.drawImage(image, x - 56, y - 56, 0);
                    break;

                default:
                    if((tile & 0x20) != 0){
                        g.drawImage(image, x, y - 56, 0);
                        break;
                    }
                    if(inner){
                        g.drawImage(image, x - 56, y, 0);
                        break;
                    }
                    g.drawImage(image, x, y, 0);
                    break;
                }
            }
            // During the tutorial, in Level.state 2, the cell listed for the current step in
            // TUTORIAL_CELLS gets an extra marker from the tile sheet's fifth row.
            if(GameState.tutorialStep >= 0 && Level.state == 2 && GameConstants.TUTORIAL_CELLS[GameState.tutorialStep][0] == floor
                    && GameConstants.TUTORIAL_CELLS[GameState.tutorialStep][1] == cell){
                g.drawImage(image, x, y - 112, 0);
            }
            // Bit 8 and bit 1 show the left and right halves of the wall image, which is drawn at
            // the same x each time; only the 30-pixel clip differs.
            if((tile & 8) != 0){
                g.setClip(x, y - 10, 30, 24);
                g.drawImage(spriteImages[4], x, y - 10, 0);
            }
            if((tile & 1) != 0){
                g.setClip(x + 30, y - 10, 30, 24);
                g.drawImage(spriteImages[4], x, y - 10, 0);
            }
            boolean highlight = false;
            // Highlighting happens only in Level.state 2 with App.altControls. A cell lights up
            // when both it and the player's cell hold slot 0 or 1, when its bit 0x10 or 0x20 pairs
            // with the opposite bit on the player's cell one floor away and the level's cellBelow
            // or cellAbove links the two, or when it is the player's own cell and carries one of
            // those bits or slots.
            if(Level.state == 2 && App.altControls){
                int currentSlot;
                // The short-circuit means level.currentSlot() is only computed for cells holding
                // slot 0 or 1.
                if((slot == 0 || slot == 1) && ((currentSlot = level.currentSlot()) == 0 || currentSlot == 1)){
                    highlight = true;
                }
                if((tile & 0x10) != 0 || (tile & 0x20) != 0){
                    byte currentTile = level.seenMap[level.currentFloor][level.currentCell];
                    if((tile & 0x10) != 0 && (currentTile & 0x20) != 0 && floor - 1 == level.currentFloor
                            && level.cellBelow(floor, cell) == level.currentCell){
                        highlight = true;
                    }
                    if((tile & 0x20) != 0 && (currentTile & 0x10) != 0 && floor + 1 == level.currentFloor
                            && level.cellAbove(floor, cell) == level.currentCell){
                        highlight = true;
                    }
                }
                if(level.currentFloor == floor && level.currentCell == cell
                        && ((tile & 0x10) != 0 || (tile & 0x20) != 0 || slot == 0 || slot == 1)){
                    highlight = true;
                }
            }
            if(highlight){
                g.setClip(x, y, 56, 28);
                g.drawImage(image, x - 56, y - 84, 0);
            }
            // Bit 0x10 draws the ladder; the clip starts halfway between the previous floor's row
            // and this floor's row, so only the lower part of the ladder shows. This reads
            // levelOffsets[floor - 1], so bit 0x10 must not appear on floor 0.
            if((tile & 0x10) != 0){
                int top = levelOffsets[floor - 1];
                g.setClip(0, top + 78 + (levelOffsets[floor] - top >> 1) - scrollY, 128, 128);
                g.drawImage(spriteImages[3], x + 21, y - 82, 0);
            }
            int piece;
            // Slot 9, meaning no slot found, maps to -1 and draws nothing. Otherwise PIECE_FRAMES
            // selects a 23-pixel column in the pieces sheet, drawn 37 pixels high with its bottom
            // at y + 18.
            if(slot >= 0 && slot < 9){
                piece = GameConstants.PIECE_FRAMES[slot];
            } else{
                piece = -1;
            }
            if(piece >= 0){
                int pieceX = x + 16;
                int pieceY = y + 14 - 37 + 4;
                g.setClip(pieceX, pieceY, 23, 37);
                g.drawImage(spriteImages[2], pieceX - piece * 23, pieceY, 0);
            }
            // The player's piece is drawn on its current cell, and during Level.state 3 also on
            // the target cell; each copy is clipped to its own tile, so together they show the
            // piece crossing from one tile to the next.
            if(level.currentFloor == floor && level.currentCell == cell
                    || Level.state == 3 && level.targetFloor == floor && level.targetCell == cell){
                boolean moving = Level.state == 3 && level.targetFloor == floor && level.targetCell == cell;
                if(level != null){
                    boolean visible = true;
                    int pieceIndex;
                    // A negative characterIndex hides the piece but still runs the position code.
                    if(level.characterIndex >= 0){
                        pieceIndex = GameConstants.HERO_FRAMES[level.characterIndex];
                    } else{
                        pieceIndex = -1;
                        visible = false;
                    }
                    int pieceWidth = 23;
                    // Moving frames take their width from the animation table; otherwise the piece
                    // uses the fixed 23-pixel column of the pieces sheet.
                    if(visible && Level.state == 3){
                        pieceWidth = LevelTables.pieceFrames[level.characterIndex][pieceAnim][1][fightCounters[2].value];
                    }
                    // Centres the piece in the 56-pixel tile: a 23-pixel piece starts at x + 16.
                    int drawX = x + (56 - pieceWidth >> 1);
                    int drawY = y - 19;
                    int progress = fightCounters[0].value;
                    if(visible && moving){
                        // On the target cell the offset shrinks from 14 to 0 as progress goes from
                        // 0 to moveTime, so the piece slides in. With moveTime 100, progress 50
                        // and direction 1, step is 7 and the piece sits 14 left and 7 down of its
                        // resting place.
                        int step = 14 - progress * 14 / moveTime;
                        switch(Level.direction){
                        case 1:
                            drawX -= step << 1;
                            drawY += step;
                            break;

                        case 2:
                            drawX += step << 1;
                            drawY -= step;
                            break;

                        case 4:
                            drawX -= step << 1;
                            drawY -= step;
                            break;

                        case 8:
                            drawX += step << 1;
                            drawY += step;
                            break;

                        // Any direction other than 1, 2, 4 or 8 hides the piece.
                        default:
                            visible = false;
                            break;
                        }
                    } else if(visible){
                        // On the current cell the offset grows from 0 to 14 in the opposite sense,
                        // moving the piece out toward the target cell.
                        switch(Level.state){
                        case 3: {
                            int fromFloor = level.currentFloor;
                            int fromCell = level.currentCell;
                            int toFloor = level.targetFloor;
                            int toCell = level.targetCell;
                            if(toFloor == fromFloor){
                                int step = progress * 14 / moveTime;
                                g.setColor(255);
                                switch(Level.direction){
                                case 1:
                                    drawX += step << 1;
                                    drawY -= step;
                                    break;

                                case 2:
                                    drawX -= step << 1;
                                    drawY += step;
                                    break;

                                case 4:
                                    drawX += step << 1;
                                    drawY += step;
                                    break;

                                case 8:
                                    drawX -= step << 1;
                                    drawY -= step;
                                    break;

                                default:
                                    visible = false;
                                    break;
                                }
                                break;
                            }
                            // Between floors the copy on the current cell is hidden when both ends
                            // are the cells of slots 0 and 1; otherwise it moves vertically by the
                            // share of the floor offset difference. With offsets 0 and 112,
                            // moveTime 100 and progress 25 it moves 28 pixels.
                            int exitFloorA = level.slotFloors[0];
                            int exitCellA = level.slotCells[0];
                            int exitFloorB = level.slotFloors[1];
                            int exitCellB = level.slotCells[1];
                            if((fromFloor == exitFloorA && fromCell == exitCellA || fromFloor == exitFloorB && fromCell == exitCellB)
                                    && (toFloor == exitFloorA && toCell == exitCellA || toFloor == exitFloorB && toCell == exitCellB)){
                                visible = false;
                                break;
                            }
                            drawY += progress * (levelOffsets[level.targetFloor] - levelOffsets[level.currentFloor]) / moveTime;
                            break;
                        }

                        default:
                            break;
                        }
                    }
                    if(visible){
                        int clipX;
                        int clipWidth;
                        // Clips the piece to its tile's 56-pixel column. A 23-pixel piece at x -
                        // 10 keeps a 13-pixel clip from x; one at x + 40 would reach x + 63, so it
                        // is cut to 16 pixels.
                        if(drawX < x){
                            clipX = x;
                            clipWidth = pieceWidth - (x - drawX);
                        } else{
                            clipX = drawX;
                            clipWidth = drawX + pieceWidth < x + 56 ? pieceWidth : x + 56 - clipX;
                        }
                        g.setClip(clipX, drawY, clipWidth, 37);
                        // Outside Level.state 3 the piece comes from the pieces sheet; while
                        // moving it comes from pieceImage at the frame offset picked by
                        // fightCounters[2], so loadPieceImage and startPieceAnimation must run
                        // before a move.
                        if(Level.state != 3){
                            g.drawImage(spriteImages[2], drawX - pieceIndex * 23, drawY, 0);
                            return;
                        }
                        g.drawImage(pieceImage,
                                drawX - LevelTables.pieceFrames[level.characterIndex][pieceAnim][0][fightCounters[2].value],
                                drawY, 0);
                    }
                }
            }
            return;
        }
    }

    /**
     * Draws one floor in diagonal rows from back to front, so nearer tiles overlap farther ones.
     * Rows grow by one cell until the shorter side is reached, keep that length through the middle
     * band, then shrink. For a floor 2 cells wide and 3 deep the rows are cells 0; 2,1; 4,3; 5.
     */
    private final void drawGrid(Graphics g, int floor, int top, boolean revealAll) {
        int originY = top - scrollY;
        int width = level.floorWidths[floor];
        int height = level.floorHeights[floor];
        int cellCount = width * height;
        int shortSide;
        int longSide;
        if(width < height){
            shortSide = width;
            longSide = height;
        } else{
            shortSide = height;
            longSide = width;
        }
        int diagonals = width + height - 1;
        int rowX = -scrollX + 112;
        int rowStart = 0;
        int rowY = originY;
        for(int row = 0; row < shortSide; row++){
            int cell = rowStart;
            int cellX = rowX;
            // Within a row each next cell is one row up and one column right, which is width - 1
            // cells back in the array, and 56 pixels to the right.
            for(int k = 0; k <= row; k++){
                drawCell(g, cell, cellX, rowY, floor, revealAll);
                cellX += 56;
                cell -= width - 1;
            }
            // Each new diagonal row is 14 pixels lower and starts 28 pixels further left.
            rowY += 14;
            rowX -= 28;
            rowStart += width;
        }
        int middleStart = shortSide * width;
        int middleX = -scrollX + 112 - (shortSide * 56 >> 2);
        int middleY = originY + (shortSide * 28 >> 1);
        // The middle band keeps a fixed starting x and steps down 14 pixels per row. Its first
        // cell moves down the first column until it reaches the last row, then along the last row
        // one cell at a time.
        for(int row = shortSide; row < longSide; row++){
            int cell = middleStart;
            int cellX = middleX;
            for(int k = 0; k < shortSide; k++){
                drawCell(g, cell, cellX, middleY, floor, revealAll);
                cell -= width - 1;
                cellX += 56;
            }
            middleY += 14;
            if(middleStart < cellCount - width){
                middleStart += width;
            } else{
                middleStart++;
            }
        }
        int endStart;
        // The shrinking band starts on the last row; for the 2 by 3 floor this gives 1 + 4 = 5.
        if(longSide >= height){
            endStart = longSide - height + 1 + (height - 1) * width;
        } else{
            endStart = (height - 1) * width;
        }
        int endX = -scrollX + 112 + 28 - (diagonals - longSide) * 28;
        int endY = originY + longSide * 14;
        // Each shrinking row is one cell shorter, 14 pixels lower and 28 pixels further right, and
        // starts one cell further along the last row.
        for(int row = longSide; row < diagonals; row++){
            int cell = endStart;
            int cellX = endX;
            for(int k = 0; k < diagonals - row; k++){
                drawCell(g, cell, cellX, endY, floor, revealAll);
                cell -= width - 1;
                cellX += 56;
            }
            endY += 14;
            endX += 28;
            endStart++;
        }
    }

    /**
     * Floors are drawn 2, 1, 0 so floor 0 ends up on top; levelOffsets needs at least three
     * entries. Beams come after all floors so they cover the tiles. The beam tables hold x,y
     * pairs, and the count comes from beamSources, so beamPositions and beamSizes need at least as
     * many pairs. The +4 keeps the beams aligned with the backdrop, which is drawn at 4 - scrollX.
     */
    private void drawMap(Graphics g, boolean revealAll) {
        // Without the fort backdrop the board background is filled black.
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        if(splashImage != null){
            g.drawImage(splashImage, 4 - scrollX, 0 - scrollY, 20);
        } else{
            g.fillRect(0, 0, 128, 128);
        }
        drawGrid(g, 2, levelOffsets[2] + 78, revealAll);
        drawGrid(g, 1, levelOffsets[1] + 78, revealAll);
        drawGrid(g, 0, levelOffsets[0] + 78, revealAll);
        if(spriteImages[10] != null){
            int count = LevelTables.beamSources.length >> 1;
            for(int i = 0; i < count; i++){
                g.setClip(LevelTables.beamPositions[i << 1] - scrollX + 4, LevelTables.beamPositions[(i << 1) + 1] - scrollY,
                        LevelTables.beamSizes[i << 1], LevelTables.beamSizes[(i << 1) + 1]);
                g.drawImage(spriteImages[10], LevelTables.beamPositions[i << 1] - LevelTables.beamSources[i << 1] - scrollX + 4,
                        LevelTables.beamPositions[(i << 1) + 1] - LevelTables.beamSources[(i << 1) + 1] - scrollY, 20);
            }
        }
    }

    /**
     * Projects a cell to board pixels with the same origin drawGrid uses: x is 112 plus 28 per
     * step of column minus row plus 28 to reach the tile centre, and y is the floor offset plus 78
     * plus 14 per step of column plus row. For width 4, cell 6 is column 2, row 1, giving x 168
     * and y offset + 120.
     */
    public final void setCameraTarget(int cell, int floor) {
        int column = cell % level.floorWidths[floor];
        int row = cell / level.floorWidths[floor];
        int diff = column - row;
        int sum = column + row;
        cameraTargetX = 112 + diff * 28 + 28;
        cameraTargetY = levelOffsets[floor] + 78 + sum * 14;
    }

    /**
     * The camera only moves when the target leaves a dead zone of 58..70 horizontally or 35..93
     * vertically on screen; it then re-centres the target at 64. With target x 200 and scrollX 100
     * the target is at 100, so scrollX becomes 136. The result is then clamped to the board
     * limits.
     */
    public final void followCamera() {
        if(cameraTargetX - scrollX < 58 || cameraTargetX - scrollX > 70){
            scrollX = cameraTargetX - 64;
        }
        if(cameraTargetY - scrollY < 35 || cameraTargetY - scrollY > 93){
            scrollY = cameraTargetY - 64;
        }
        if(scrollX < 4){
            scrollX = 4;
        }
        if(scrollY < 0){
            scrollY = 0;
        }
        if(scrollX > 145){
            scrollX = 145;
        }
        if(scrollY > 229){
            scrollY = 229;
        }
    }

    /**
     * Same as followCamera but always re-centres, without the dead zone, then clamps.
     */
    public final void centerCamera() {
        scrollX = cameraTargetX - 64;
        scrollY = cameraTargetY - 64;
        if(scrollX < 4){
            scrollX = 4;
        }
        if(scrollY < 0){
            scrollY = 0;
        }
        if(scrollX > 145){
            scrollX = 145;
        }
        if(scrollY > 229){
            scrollY = 229;
        }
    }

    /**
     * The buffer is locked while its pixel array is written and unlocked afterwards so the change
     * is picked up.
     */
    public final void highlightCursor() {
        int pixels[] = pixelBuffer.pixels;
        pixelBuffer.lock();
        pixels[333] = 255;
        pixels[334] = 255;
        pixels[356] = 255;
        pixels[357] = 255;
        pixelBuffer.unlock();
    }

    /**
     * Shows a single wrapped message in mainBox, with a gap of one line when it overflows, and
     * starts the box's timer at App.time.
     */
    protected final void showMessage(String as[]) {
        mainBox.setup(64, 45, 50, 12, true, 1, 100, false);
        setList(as, 1, null);
        mainBox.start(App.time, 4);
    }

    /**
     * Covers the top of the screen with 26-pixel sub-menu tiles, five of which span 130 pixels,
     * then optionally the status line at y 6, then forces the list in mainBox to redraw.
     */
    private void drawPanel(Graphics g, String as[], int i, boolean hideStatus) {
        g.setClip(0, 0, 128, 128);
        int tile = 0;
        int x = 0;
        while(tile < subMenuTiles){
            g.drawImage(subMenuImage, x, 0, 20);
            tile++;
            x += 26;
        }
        if(!hideStatus){
            drawStatus(g, 6, false, true);
        }
        g.setClip(0, 0, 128, 128);
        if(as != null){
            drawList(g, true, true);
        }
    }

    /**
     * Spaces the visible items, those with flag bit 2, evenly between top and the softkey row at
     * 100. With top 0 and three items the gap is (100 - 63) / 3 = 12, putting bars at 0, 33 and
     * 66. visibleCount must not be zero, since it divides the spacing.
     */
    private void drawMenu(Graphics g, Menu menu, int top) {
        MenuItem item = menu.first;
        int count = menu.visibleCount();
        int gap = (100 - top - count * 21) / count;
        for(; item != null; item = item.next){
            if((item.flags & 2) == 2){
                g.setClip(0, 0, 128, 128);
                g.drawImage(menuItemBarImage, 0, top, 20);
                if(item == menu.selected){
                    drawWave(g, top);
                    // The selected item's text is drawn through titleBox, so the caller must have
                    // put that label's text there.
                    drawTitle(g, top + 4, true, true);
                } else if(item.labels[0].length() <= 10){
                    textFont.draw(item.labels[0], g, 64, top + 4, false, true);
                } else{
                    // Labels longer than 10 characters are cut to 7 plus "..." and drawn
                    // left-aligned from x 0.
                    textFont.draw(item.labels[0].substring(0, 7) + "...", g, 0, top + 4, false, false);
                }
                top += gap + 21;
            }
        }
    }

    /**
     * Descriptions are wrapped to 105 pixels so they fit beside the 23-pixel portrait on the
     * character screen.
     */
    public final void loadCharDescriptions() {
        DataReader textReader;
        (textReader = new DataReader()).open(resourcePath + "/chardesc.txt", 0);
        charDescriptions = new String[Integer.valueOf(textReader.readLine()).intValue()][];
        for(int i = 0; i < charDescriptions.length; i++){
            charDescriptions[i] = TextWrap.wrap(textReader.readLine(), 105, textFont.lineHeight);
        }
        textReader.close();
    }

    protected final void showCharInfo(long time) {
        // Character ids 0 to 3 show their own description; any other unlocked id leaves the list
        // unchanged, and a locked character shows message 15.
        int id = characterMenu.selected.id;
        String as[];
        if(level.characterUnlocked[id]){
            switch(id){
            case 0:
                as = charDescriptions[0];
                break;

            case 1:
                as = charDescriptions[1];
                break;

            case 2:
                as = charDescriptions[2];
                break;

            case 3:
                as = charDescriptions[3];
                break;

            default:
                as = null;
                break;
            }
        } else{
            as = messages[15];
        }
        mainBox.setup(23, 60, 36, 12, false, 1, 100, false);
        if(as != null){
            setList(as, 2, null);
        }
        mainBox.start(time, 2);
    }

    /**
     * The heavy part is redrawn only when mainBox is dirty; the two symbols at the bottom are
     * drawn on every call. The selected item must have flag bits 1 and 2 both set, and this screen
     * reads the board images, so loadFortress must have run.
     */
    private void drawCharacterMenu(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if(mainBox.dirty){
            g.drawImage(backgroundImage, 0, 0, 20);
            int tile = 0;
            int x = 0;
            while(tile < subMenuTiles){
                g.drawImage(subMenuImage, x, 0, 20);
                tile++;
                x += 26;
            }
            textFont.draw(fortressNames[2], g, 64, 6, false, true);
            MenuItem item;
            if(characterMenu != null){
                item = characterMenu.selected;
            } else{
                item = null;
            }
            if(item != null && (item.flags & 3) == 3){
                int id = item.id;
                boolean unlocked = level.characterUnlocked[id];
                String labels[] = item.labels;
                int piece;
                if(id >= 0){
                    piece = GameConstants.HERO_FRAMES[id];
                } else{
                    piece = -1;
                }
                if(labels != null){
                    textFont.draw(labels[0], g, 64, 42, true, true);
                }
                // The description list is clipped to mainBox.visible pixels from y 60 so scrolling
                // lines do not spill out.
                g.setClip(0, 60, 128, mainBox.visible);
                drawList(g, false, true);
                g.setClip(0, 54, 23, 37);
                // A locked character shows the skull image instead of its piece, and its left
                // softkey is left empty.
                if(!unlocked){
                    g.drawImage(spriteImages[8], 0, 54, 20);
                } else if(piece >= 0){
                    g.drawImage(spriteImages[2], 0 - piece * 23, 54, 20);
                }
                drawSoftkeys(g, unlocked ? 0 : -1, GameState.backEnabled ? 1 : -1);
            }
        }
        // App.altIcons selects symbols 9 and 8 instead of 5 and 4; the same choice is made on
        // several screens.
        int left = App.altIcons ? 9 : 5;
        int right = App.altIcons ? 8 : 4;
        g.setClip(0, 0, 128, 128);
        drawSymbol(g, left, 50, 100, false);
        drawSymbol(g, right, 64, 100, false);
    }

    /**
     * Picks the result card and label for level.result, with results 0 and 1 and results 4 and 5
     * each sharing a card. An unknown result shows card 0 and an empty title. The card is drawn by
     * drawScreen in Level.state 8.
     */
    public final void showResult() {
        String s;
        switch(level.result){
        case -2:
            resultCard = 2;
            s = fortressNames[5];
            break;

        case -1:
            resultCard = 0;
            s = fortressNames[3];
            break;

        case 0:
        case 1:
            resultCard = 3;
            s = fortressNames[4];
            break;

        case 2:
            resultCard = 5;
            s = fortressNames[6];
            break;

        case 3:
            resultCard = 6;
            s = fortressNames[7];
            break;

        case 4:
        case 5:
            resultCard = 1;
            s = fortressNames[8];
            break;

        case 6:
            resultCard = 7;
            s = fortressNames[9];
            break;

        case 7:
            resultCard = 8;
            s = fortressNames[10];
            break;

        case 8:
            resultCard = 9;
            s = fortressNames[11];
            break;

        default:
            s = "";
            resultCard = 0;
            break;
        }
        titleBox.setup(64, 0, 72, 12, true, 4, 100, false);
        setLabelText(titleBox, s, 2, null);
        titleBox.start(App.time, 2);
        // The status line under the title shows fortress name 1 across 120 pixels.
        showStatusLine(fortressNames[1], 120);
    }

    /**
     * Drops every image slot, the piece image and the fight images, then requests garbage
     * collection so the memory can be reused before the next screen loads its images.
     */
    public final void releaseImages() {
        spriteImages[0] = null;
        spriteImages[1] = null;
        spriteImages[2] = null;
        spriteImages[3] = null;
        spriteImages[4] = null;
        spriteImages[5] = null;
        spriteImages[6] = null;
        spriteImages[7] = null;
        spriteImages[8] = null;
        spriteImages[9] = null;
        spriteImages[10] = null;
        spriteImages[11] = null;
        pieceImage = null;
        fightImages = null;
        System.gc();
    }

    /**
     * Only slots 0 to 3 and the splash image change; if a load fails, later slots keep whatever
     * they held.
     */
    public final void loadMenuImages() {
        try{
            spriteImages[0] = Image.createImage("/menu_shields.png");
            spriteImages[1] = Image.createImage("/menu_shield_edge.png");
            spriteImages[2] = Image.createImage("/menu_center.png");
            spriteImages[3] = Image.createImage("/menu_border.png");
            splashImage = null;
        } catch(Exception exception){
        }
        // Turns SHIELD_FRAMES into x offsets in the 23-pixel shield strip; icon 3 becomes 69.
        iconOffsets = new int[MenuData.SHIELD_FRAMES.length];
        for(int i = 0; i < MenuData.SHIELD_FRAMES.length; i++){
            iconOffsets[i] = MenuData.SHIELD_FRAMES[i] * 23;
        }
    }

    /**
     * Uses the images from loadMenuImages. shieldMenu.positions holds x,y pairs relative to
     * (53, 68), and item i reads pair i. On screens 1 and 2 the pixel buffer is drawn under the
     * selected shield and the cursor edge over it.
     */
    private void drawShieldMenu(Graphics g) {
        // Anchor 0 is treated by MIDP as TOP | LEFT, the same as 20 used elsewhere.
        g.setClip(0, 0, 128, 128);
        g.drawImage(backgroundImage, 0, 0, 0);
        int selected = shieldMenu.selectedIndex();
        g.drawImage(spriteImages[3], 6, 19, 20);
        if(GameState.screen == 1 || GameState.screen == 2){
            spriteDrawX = 53 + shieldMenu.positions[selected << 1];
            // The pixel buffer is drawn 10 pixels above the selected shield's position.
            spriteDrawY = 68 + shieldMenu.positions[(selected << 1) + 1] - 16 + 6;
            pixelBuffer.draw(g, spriteDrawX, spriteDrawY);
        }
        MenuItem item = shieldMenu.first;
        int i = 0;
        while(item != null){
            int x = 53 + shieldMenu.positions[i];
            int y = 68 + shieldMenu.positions[i + 1];
            g.setClip(x, y, 23, 25);
            // Each shield is clipped to 23 by 25 and picks its icon through iconOffsets by item
            // id.
            g.drawImage(spriteImages[0], x - iconOffsets[item.id], y, 20);
            item = item.next;
            i += 2;
        }
        g.setClip(0, 0, 128, 128);
        if(GameState.screen == 1 || GameState.screen == 2){
            g.drawImage(spriteImages[1], 53 + shieldMenu.positions[selected << 1], 68 + shieldMenu.positions[(selected << 1) + 1] - 1, 20);
        }
        drawSymbol(g, App.altIcons ? 9 : 5, 8, 5, false);
        drawSymbol(g, App.altIcons ? 8 : 4, 106, 5, false);
        drawTitle(g, 6, true, true);
        g.setClip(0, 0, 128, 128);
        if(GameState.screen == 1){
            drawSoftkeys(g, 0, -1);
        } else{
            drawSoftkeys(g, -1, -1);
        }
        g.setClip(0, 0, 128, 128);
        // Anchor 3 is HCENTER | VCENTER, so the centre image is centred on (64, 80).
        g.drawImage(spriteImages[2], 64, 80, 3);
    }

    /**
     * A full 180 units of time puts the icon at 0 and none at 120; with 90 left it is at 60.
     * Values outside 0..180 are clamped to the bar's ends.
     */
    public final void updateTimeBar() {
        timeBarX = (180 - level.timeLeft) * 120 / 180;
        if(timeBarX < 0){
            timeBarX = 0;
        }
        if(timeBarX > 120){
            timeBarX = 120;
        }
    }

    /**
     * Width is (maxDistance - distance) * 120 / maxDistance. With maxDistance 20 and distance 5 it
     * is 90. maxDistance must not be zero. opponentTimerPos only changes in versus mode.
     */
    public final void updateCellTimers() {
        cellTimerPos = (level.maxDistance
                - (level.distances != null ? level.distances[level.currentFloor][level.currentCell] : -1))
                * 120 / level.maxDistance;
        // A null distances table counts as distance -1, which puts the value past 120; that and
        // any other value above 120 becomes 0.
        if(cellTimerPos < 0){
            cellTimerPos = 0;
        } else if(cellTimerPos > 120){
            cellTimerPos = 0;
        }
        if(GameState.versusMode){
            byte distance = -1;
            if(level.opponent != null && level.opponent.timers != null){
                distance = level.opponent.timers[level.opponent.level][level.opponent.cell];
            }
            // The opponent's distance comes from its timers table at its level and cell and is
            // scaled by its timeLimit the same way.
            opponentTimerPos = (level.opponent.timeLimit - distance) * 120 / level.opponent.timeLimit;
        }
        if(opponentTimerPos < 0){
            opponentTimerPos = 0;
            return;
        }
        if(opponentTimerPos > 120){
            opponentTimerPos = 0;
        }
    }

    /**
     * The total shown is 180 plus points plus bonus points, 180 being the full time used by
     * updateTimeBar; with 40 points and 15 bonus it is 235. The pipe characters separate the parts
     * of the string passed to TextWrap.wrap.
     */
    public final void showScore() {
        String s = fortressNames[13] + ":|" + 180 + "|";
        s += fortressNames[14] + ":|" + level.bonusPoints + "|";
        s += fortressNames[0] + ":|" + level.points + "||";
        s += fortressNames[15] + ":|" + (180 + level.points + level.bonusPoints);
        resultLines = TextWrap.wrap(s, 128, 12);
        mainBox.setup(0, 21, 72, 12, false, 1, 100, false);
        mainBox.length = resultLines.length;
        // When the lines overflow the box, three extra units of length leave a gap before the
        // repeated copy drawn on screen 14.
        if(mainBox.visible < resultLines.length){
            mainBox.length += 3;
        }
        mainBox.start(App.time, 3);
    }

    private void drawBonus(Graphics g) {
        int change;
        // Shows the signed point change at the top centre, for example "+5" or "-3"; nothing is
        // drawn for zero or in versus mode.
        if((change = level.pointChange) != 0 && !GameState.versusMode){
            textFont.draw((level.pointChange > 0 ? "+" : "") + level.pointChange, g, 64, 3, true, true);
        }
    }

    private void drawResultLines(Graphics g, int y) {
        // Lines are 12 pixels apart and clipped to mainBox's area so scrolled lines are cut at its
        // edges.
        for(int i = 0; i < resultLines.length; i++){
            g.setClip(0, mainBox.top, 128, mainBox.size);
            textFont.draw(resultLines[i], g, 64, y, false, true);
            y += 12;
        }
    }

    /**
     * Shows the placed slots as cards in rows taken from CARD_ROWS, scrolling through mainBox,
     * then a fixed legend for the three state markers with fortress names 16 to 18.
     */
    private void drawCardsScreen(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.drawImage(backgroundImage, 0, 0, 20);
        int y = mainBox.top - mainBox.offset;
        int end = mainBox.firstLine + mainBox.visible + 2;
        for(int line = mainBox.firstLine; line < end; line++){
            int row = line;
            // When the rows overflow the box the line index is reduced modulo mainBox.length, so
            // the list repeats.
            if(mainBox.length > mainBox.visible){
                for(; row >= mainBox.length; row -= mainBox.length){
                }
            }
            if(row >= 0 && row < MenuData.CARD_ROWS.length){
                g.setClip(0, mainBox.top, 128, mainBox.size);
                int count = MenuData.CARD_ROWS[row].length;
                int gap;
                // Cards are spaced evenly: two cards leave (128 - 92) / 3 = 12 pixels, so they
                // start at 12 and 70.
                int x = gap = (128 - count * 46) / (count + 1);
                g.setClip(0, mainBox.top, 128, mainBox.size);
                g.drawImage(menuItemBarImage, 0, y + 51, 20);
                for(int k = 0; k < count; k++){
                    int slot = MenuData.CARD_ROWS[row][k];
                    int state;
                    // Slots with a negative state take no space; slot 1 takes space but has no
                    // card.
                    if((state = level.slotStates[slot]) >= 0){
                        int card;
                        // The slot-to-card mapping matches the result cards chosen in showResult.
                        switch(slot){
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
                        if(card >= 0){
                            g.setClip(0, mainBox.top, 128, mainBox.size);
                            g.clipRect(x, y, 46, 51);
                            g.drawImage(spriteImages[0], x - spriteOffsetX[card], y - spriteOffsetY[card], 20);
                            int symbol;
                            // State 0 shows "?" under the card, state 1 symbol 0 and state 2
                            // symbol 12, as the legend below explains.
                            switch(state){
                            case 0:
                                g.setClip(0, mainBox.top, 128, mainBox.size);
                                symbol = -1;
                                textFont.draw("?", g, x + 23, y + 51 + 4, false, true);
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
                            g.setClip(0, mainBox.top, 128, mainBox.size);
                            drawSymbol(g, symbol, x + 16, y + 51 + 3, false);
                        }
                        x += gap + 46;
                    }
                }
            }
            y += mainBox.step;
        }
        g.setClip(0, 0, 128, 128);
        textFont.draw("?", g, 1, 58, false, false);
        textFont.draw(fortressNames[16], g, 14, 58, true, false);
        drawSymbol(g, 0, 0, 72, false);
        textFont.draw(fortressNames[17], g, 14, 73, true, false);
        drawSymbol(g, 12, 0, 86, false);
        g.setClip(0, 0, 128, 128);
        textFont.draw(fortressNames[18], g, 14, 87, true, false);
    }

    /**
     * Slot 3 and slot 11 are not touched here.
     */
    public final void loadLevelSelectImages() {
        try{
            spriteImages[0] = Image.createImage("/level_shield.png");
            spriteImages[1] = Image.createImage("/level_cursor.png");
            spriteImages[2] = Image.createImage("/menu_border.png");
            spriteImages[4] = null;
            spriteImages[4] = null;
            spriteImages[5] = null;
            spriteImages[6] = null;
            spriteImages[7] = null;
            spriteImages[8] = null;
            spriteImages[9] = null;
            spriteImages[10] = null;
            splashImage = null;
            return;
        } catch(Exception exception){
            return;
        }
    }

    /**
     * Clears slots 1 to 10 and the splash image while keeping slot 0.
     */
    public final void releaseBoardImages() {
        try{
            spriteImages[1] = null;
            spriteImages[2] = null;
            spriteImages[3] = null;
            spriteImages[4] = null;
            spriteImages[4] = null;
            spriteImages[5] = null;
            spriteImages[6] = null;
            spriteImages[7] = null;
            spriteImages[8] = null;
            spriteImages[9] = null;
            spriteImages[10] = null;
            splashImage = null;
            return;
        } catch(Exception exception){
            return;
        }
    }

    /**
     * Clears the same slots as releaseBoardImages.
     */
    public final void releaseMenuImages() {
        try{
            spriteImages[1] = null;
            spriteImages[2] = null;
            spriteImages[3] = null;
            spriteImages[4] = null;
            spriteImages[4] = null;
            spriteImages[5] = null;
            spriteImages[6] = null;
            spriteImages[7] = null;
            spriteImages[8] = null;
            spriteImages[9] = null;
            spriteImages[10] = null;
            splashImage = null;
            return;
        } catch(Exception exception){
            return;
        }
    }

    public final void setList(String as[], int i, Font font) {
        listLines = as;
        listFont = font;
        if(font != null){
            mainBox.step = font.getHeight();
        }
        if(as.length > mainBox.visible){
            mainBox.length = as.length + i;
            return;
        }
        mainBox.length = as.length;
    }

    /**
     * Stores the text for titleBox in titleText and for any other label in statusText, then sets
     * the label's length in step units. With no font, 12 characters and 10 visible give a length
     * of 14, the 2 extra leaving a gap before the scrolling copy; contentWidth is that length
     * times the step.
     */
    public final void setLabelText(Label label, String s, int i, Font font) {
        if(label == titleBox){
            titleText = s;
            titleFont = font;
        } else{
            statusText = s;
        }
        if(s.length() > label.visible){
            if(font != null){
                label.length = font.stringWidth(s) / label.step + 2;
            } else{
                label.length = s.length() + 2;
            }
        } else if(font != null){
            label.length = font.stringWidth(s) / label.step;
        } else{
            label.length = s.length();
        }
        label.contentWidth = label.length * label.step;
    }

    /**
     * Draws only when dirty or forced, and clears the dirty flag. One line more than visible is
     * drawn so a partly scrolled line at the bottom still shows. Indices between the text's end
     * and mainBox.length draw nothing, which forms the gap set by setList.
     */
    private void drawList(Graphics g, boolean force, boolean wrap) {
        if(!mainBox.dirty && !force){
            return;
        }
        mainBox.dirty = false;
        int y = mainBox.top - mainBox.offset;
        int length = listLines.length;
        int end = mainBox.firstLine + mainBox.visible + 1;
        for(int line = mainBox.firstLine; line < end; line++){
            int k = line;
            if(mainBox.length > mainBox.visible && wrap){
                for(; k >= mainBox.length; k -= mainBox.length){
                }
            }
            if(k >= 0 && k < length){
                g.setClip(0, mainBox.top, 128, mainBox.size);
                if(listFont != null){
                    g.setFont(listFont);
                    g.setColor(16777215);
                    g.drawString(listLines[k], mainBox.textX, y,
                            Graphics.TOP | (mainBox.centered ? Graphics.HCENTER : Graphics.LEFT));
                } else{
                    textFont.draw(listLines[k], g, mainBox.textX, y, false, mainBox.centered);
                }
            }
            y += mainBox.step;
        }
    }

    /**
     * drawTitle and drawStatus always pass true as force to drawLabel, so they repaint whenever
     * their text is non-null.
     */
    private void drawTitle(Graphics g, int y, boolean highlight, boolean force) {
        drawLabel(titleBox, titleText, g, y, highlight, true, titleFont);
    }

    private void drawStatus(Graphics g, int y, boolean highlight, boolean force) {
        drawLabel(statusBox, statusText, g, y, highlight, true, null);
    }

    /**
     * Text that fits is drawn at the label's own x and alignment. Longer text scrolls: its x moves
     * left with scroll and offset, always left-aligned, inside a clip limited to the label's
     * column.
     */
    private void drawLabel(Label label, String s, Graphics g, int y, boolean highlight, boolean force, Font font) {
        if(!label.dirty && !force || s == null){
            return;
        }
        label.dirty = false;
        g.setClip(label.left, 0, label.size, 128);
        int x;
        boolean centered;
        if(label.length <= label.visible){
            x = label.textX;
            centered = label.centered;
        } else{
            x = label.left - label.scroll - label.offset;
            centered = false;
            // second copy of the text follows the first one while scrolling
            if(x + label.contentWidth < label.left + label.size){
                if(font != null){
                    g.setFont(font);
                    g.setColor(65535);
                    g.drawString(s, x + label.contentWidth, y, 20);
                } else{
                    textFont.draw(s, g, x + label.contentWidth, y, highlight, false);
                }
            }
        }
        if(font != null){
            g.setFont(font);
            g.setColor(65535);
            g.drawString(s, x, y, Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT));
            return;
        }
        textFont.draw(s, g, x, y, highlight, centered);
    }

    /**
     * A missing image leaves pieceImage null; the animation row is reset to 0 either way.
     */
    public final void loadPieceImage(int i) {
        try{
            pieceImage = Image.createImage("/pieces/" + i + ".png");
        } catch(Exception exception){
            pieceImage = null;
        }
        pieceAnim = 0;
    }

    /**
     * Counter 2 cycles through as many frames as the chosen animation row has offsets, and
     * drawCell reads its value as the frame index.
     */
    public final void startPieceAnimation(int index) {
        pieceAnim = index;
        fightCounters[2].init(1, 100, LevelTables.pieceFrames[level.characterIndex][index][0].length, true);
        fightCounters[2].start(App.time);
    }

    /**
     * fightTimings[piece][phase] holds {frame count, frame time}. One failed image load drops
     * both images. A negative character or slot gives -1, which startFight and drawFight cannot
     * index.
     */
    protected final void initFight(int character, int slot, boolean wins) {
        // The character and slot pick rows in HERO_FRAMES and PIECE_FRAMES, which then index the
        // fight tables and image names.
        fightCounters[1].init(50, 50);
        if(character >= 0){
            fightA = GameConstants.HERO_FRAMES[character];
        } else{
            fightA = -1;
        }
        if(slot >= 0){
            fightB = GameConstants.PIECE_FRAMES[slot];
        } else{
            fightB = -1;
        }
        playerWins = wins;
        try{
            fightImages = new Image[2];
            if(fightA >= 0){
                frameCountA = LevelTables.fightTimings[fightA][0][0];
                fightOffsetA = 0;
                frameTimeA = LevelTables.fightTimings[fightA][0][1];
                fightImages[0] = Image.createImage("/fight/fight_" + fightA + ".png");
            } else{
                fightImages[0] = null;
            }
            if(fightB >= 0){
                frameCountB = LevelTables.fightTimings[fightB][0][0];
                fightOffsetB = 0;
                frameTimeB = LevelTables.fightTimings[fightB][0][1];
                fightImages[1] = Image.createImage("/fight/fight_" + fightB + ".png");
                return;
            }
            fightImages[1] = null;
            return;
        } catch(Exception exception){
            fightImages = null;
            return;
        }
    }

    /**
     * Both fighters start at frame 0 of phase 0, counter 1 starts the slide-in, and the fight is
     * marked as running. initFight must have run with both sides non-negative.
     */
    protected final void startFight() {
        frameA = 0;
        frameB = 0;
        nextFrameA = App.time + frameTimeA;
        nextFrameB = App.time + frameTimeB;
        fightSpriteOffsetA = LevelTables.fightFrames[fightA][0][frameA];
        fightSpriteOffsetB = LevelTables.fightFrames[fightB][0][frameB];
        fightCounters[1].start(App.time);
        fightOver = false;
    }

    /**
     * The loser's strip is replaced with its dead image. The winner keeps phase-0 timings from
     * frame 0, while the loser switches to phase-1 timings, whose frames follow the phase-0 frames
     * in fightFrames; if phase 0 has 4 frames, the loser's frames start at index 4.
     */
    protected final void endFight() {
        try{
            if(!playerWins){
                fightImages[0] = Image.createImage("/fight/dead_" + fightA + ".png");
            } else{
                fightImages[1] = Image.createImage("/fight/dead_" + fightB + ".png");
            }
        } catch(Exception exception){
        }
        frameCountA = LevelTables.fightTimings[fightA][playerWins ? 0 : 1][0];
        fightOffsetA = playerWins ? 0 : LevelTables.fightTimings[fightA][0][0];
        frameTimeA = LevelTables.fightTimings[fightA][playerWins ? 0 : 1][1];
        frameCountB = LevelTables.fightTimings[fightB][playerWins ? 1 : 0][0];
        fightOffsetB = playerWins ? LevelTables.fightTimings[fightB][0][0] : 0;
        frameTimeB = LevelTables.fightTimings[fightB][playerWins ? 1 : 0][1];
        frameA = 0;
        frameB = 0;
        nextFrameA = App.time + frameTimeA;
        nextFrameB = App.time + frameTimeB;
        fightSpriteOffsetA = LevelTables.fightFrames[fightA][0][frameA + fightOffsetA];
        fightSpriteOffsetB = LevelTables.fightFrames[fightB][0][frameB + fightOffsetB];
        fightOver = true;
    }

    protected final void updateFight() {
        fightCounters[1].update(App.time);
        int distance;
        int offset;
        // While counter 1 is low the fighters slide toward each other at half the scaled distance;
        // value 500 gives distance 77 and offset 38, putting them at 90 and 11. Once past 133, or
        // after endFight, the offset stays 66, at 62 and 39.
        if((distance = fightCounters[1].value * 155 / 1000) <= 133 && !fightOver){
            offset = distance >> 1;
        } else{
            offset = 66;
            if(App.time >= nextFrameA){
                // Frames loop while the fight runs; after endFight each side stops on its last
                // frame.
                if(frameA < frameCountA - 1){
                    frameA++;
                } else if(!fightOver){
                    frameA = 0;
                }
                fightSpriteOffsetA = LevelTables.fightFrames[fightA][0][frameA + fightOffsetA];
                nextFrameA = App.time + frameTimeA;
            }
            if(App.time >= nextFrameB){
                if(frameB < frameCountB - 1){
                    frameB++;
                } else if(!fightOver){
                    frameB = 0;
                }
                fightSpriteOffsetB = LevelTables.fightFrames[fightB][0][frameB + fightOffsetB];
                nextFrameB = App.time + frameTimeB;
            }
        }
        fightX = 128 - offset;
        fightXB = offset - 27;
        statusBox.update(App.time);
    }

    /**
     * Each fighter is clipped to the width of its current frame from the fight table and drawn
     * from y 60.
     */
    private void drawFight(Graphics g) {
        g.setClip(fightX, 60, LevelTables.fightFrames[fightA][1][frameA + fightOffsetA], 128);
        g.drawImage(fightImages[0], fightX - fightSpriteOffsetA, 60, 20);
        g.setClip(fightXB, 60, LevelTables.fightFrames[fightB][1][frameB + fightOffsetB], 128);
        g.drawImage(fightImages[1], fightXB - fightSpriteOffsetB, 60, 20);
    }

    /**
     * The version comes from the MIDlet-Version application property and is placed between the two
     * about.txt lines. Text is wrapped to 114 pixels, and setList gets the same font, so lines are
     * drawn as they were wrapped.
     */
    public final void showTextPage(boolean about, Font font) {
        // About pages put the application version between the two about.txt lines. Help pages join
        // a line of help.txt, a line of controls.txt and the line read from help.txt opened with
        // 1. The title is the selected shield menu item's label, so shieldMenu must have a
        // selection.
        splashImage = null;
        DataReader textReader = new DataReader();
        String s = "";
        if(about){
            textReader.open(resourcePath + "/about.txt", 0);
            s += textReader.readLine();
            s += App.midlet.getAppProperty("MIDlet-Version");
            s += textReader.readLine();
        } else{
            textReader.open(resourcePath + "/help.txt", 0);
            s += textReader.readLine();
            textReader.close();
            textReader.open(resourcePath + "/controls.txt", 0);
            s += textReader.readLine();
            textReader.close();
            textReader.open(resourcePath + "/help.txt", 1);
            s += textReader.readLine();
        }
        textReader.close();
        if(font != null){
            aboutLines = TextWrap.wrap(s, 114, font);
        } else{
            aboutLines = TextWrap.wrap(s, 114, 12);
        }
        mainBox.setup(64, 43, 57, font == null ? 12 : font.getHeight(), true, 57, 0, true);
        setList(aboutLines, 0, font);
        mainBox.start(0L, 0);
        titleBox.setup(64, 7, 82, 12, true, 4, 100, false);
        setLabelText(titleBox, shieldMenu.selected.labels[0], 2, null);
        titleBox.start(0L, 0);
    }

    /**
     * Returns false when the image cannot be created, leaving splashImage unchanged.
     */
    public final boolean loadMoreGamesImage(int i) {
        boolean loaded;
        try{
            splashImage = Image.createImage("/moregames" + i + ".png");
            loaded = true;
        } catch(Exception exception){
            loaded = false;
        }
        return loaded;
    }

    public final void paint(Graphics g) {
        try{
            switch(App.paintMode){
            case 0:
                // The first paint after the canvas is shown clears the screen and creates the back
                // buffer; later paints copy the buffer unchanged.
                if(backBuffer == null && isShown()){
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    backBuffer = Image.createImage(128, 128);
                    break;
                }
                if(backBuffer != null){
                    g.drawImage(backBuffer, 0, 0, 20);
                }
                break;

            case 1: {
                // Mode 1 is the pause screen: it uses the bitmap font when its highlight image
                // loaded, and falls back to the system font with the built-in labels when text or
                // images are missing.
                boolean bitmapFont = false;
                String s = null;
                int width = getWidth();
                int height = getHeight();
                g.setClip(0, 0, width, height);
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                if(textFont != null && textFont.highlightImage != null){
                    bitmapFont = true;
                }
                if(texts != null){
                    s = texts[1][0];
                }
                if(s == null){
                    s = "PAUSED";
                }
                if(bitmapFont){
                    if(menuItemBarImage != null){
                        g.drawImage(menuItemBarImage, 0, 64, 20);
                    }
                    // Centres the glyphs in the 21-pixel bar: (21 - 12) / 2 = 4, so the text row
                    // is at 68.
                    textFont.draw(s, g, 64, 64 + (21 - textFont.glyphHeight >> 1), true, true);
                } else{
                    g.setColor(16777215);
                    // Anchor 17 is TOP | HCENTER.
                    g.drawString(s, 64, 64, 17);
                }
                if(softkeyImage != null && symbolsImage != null){
                    drawSoftkeys(g, 3, -1);
                    break;
                }
                g.setColor(16777215);
                int fontHeight;
                try{
                    fontHeight = g.getFont().getHeight();
                } catch(Exception exception){
                    // If the font height cannot be read, 16 pixels is assumed for placing the
                    // label at the bottom edge.
                    fontHeight = 16;
                }
                String label;
                if(texts != null){
                    label = texts[2][0];
                } else{
                    label = "CONTINUE";
                }
                g.drawString(label, 0, 128 - fontHeight, 20);
                break;
            }

            default:
                break;
            }
        } catch(Exception exception){
        }
        // Runs after any exception in the switch, blacking out everything below row 128 on taller
        // screens.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 128, getWidth(), getHeight() - 128);
    }

    /**
     * The fortress menu spaces its visible items within a 60-pixel band from y 40: two items leave
     * a gap of 9, giving bars at 40 and 70. Items with id 2 or more show the texts[13] prefix when
     * not selected, arrows on both sides when selected, and no left softkey.
     */
    private void drawFortressMenu(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(spriteImages[3], 6, 19, 20);
        g.setClip(0, 0, 23, 25);
        g.drawImage(spriteImages[0], 0 - iconOffsets[shieldMenu.selected.id], 0, 20);
        g.setClip(0, 0, 128, 128);
        drawStatus(g, 7, true, true);
        int y = 40;
        MenuItem item = fortressMenu.first;
        int gap = (60 - fortressMenu.visibleCount() * 21) / fortressMenu.visibleCount();
        for(; item != null; item = item.next){
            if((item.flags & 2) == 2){
                g.setClip(0, 0, 128, 128);
                g.drawImage(menuItemBarImage, 0, y, 20);
                if(item == fortressMenu.selected){
                    drawWave(g, y);
                    drawTitle(g, y + 4, true, true);
                    if(item.id >= 2){
                        int left = App.altIcons ? 9 : 5;
                        int right = App.altIcons ? 8 : 4;
                        g.setClip(0, 0, 128, 128);
                        drawSymbol(g, left, 0, y + 2, false);
                        drawSymbol(g, right, 114, y + 2, false);
                    }
                } else{
                    String s;
                    if(item.id >= 2){
                        s = texts[13][0] + item.labels[0];
                    } else{
                        s = item.labels[0];
                    }
                    if(s.length() <= 10){
                        textFont.draw(s, g, 64, y + 4, false, true);
                    } else{
                        textFont.draw(s.substring(0, 7) + "...", g, 0, y + 4, false, false);
                    }
                }
                y += gap + 21;
            }
        }
        if(fortressMenu.selected.id >= 2){
            drawSoftkeys(g, -1, 1);
            return;
        }
        drawSoftkeys(g, 0, 1);
    }

    /**
     * Draws the screen selected by GameState.screen; screen numbers without a case draw nothing.
     */
    public final void drawScreen(Graphics g) {
        switch(GameState.screen){
        case 0:
        case 1:
        case 2:
        case 3:
            drawShieldMenu(g);
            return;

        case 4:
        case 5: {
            drawMap(g, false);
            int barX;
            Image icon;
            // In versus mode the top bar tracks the opponent; otherwise it shows the time left,
            // with the danger icon at 36 or less when App.altIcons is set.
            if(GameState.versusMode){
                barX = opponentTimerPos;
                icon = spriteImages[6];
            } else{
                barX = timeBarX;
                if(level.timeLeft <= 36 && App.altIcons){
                    icon = spriteImages[7];
                } else{
                    icon = spriteImages[6];
                }
            }
            g.setClip(0, 0, 128, 128);
            g.drawImage(spriteImages[5], 0, 0, 20);
            g.drawImage(icon, barX, 1, 20);
            // Game mode 5 adds a second bar at y 18 for the cell timer.
            switch(GameState.gameMode){
            case 5:
                g.drawImage(spriteImages[5], 0, 18, 20);
                g.drawImage(spriteImages[6], cellTimerPos, 19, 20);
                break;

            default:
                break;
            }
            if(g != null && level != null){
                // Unless a Level.state case changes them, the left softkey shows symbol 3 and the
                // right one stays empty.
                int left = 3;
                int right = -1;
                switch(Level.state){
                case 0:
                    drawPanel(g, messages[17], 0, true);
                    break;

                case 2: {
                    byte tile = level.seenMap[level.currentFloor][level.currentCell];
                    int slot = level.currentSlot();
                    // In Level.state 2 the left softkey appears only on cells with bit 0x10 or
                    // 0x20 or slot 0 or 1, the same cells drawCell highlights.
                    if((tile & 0x10) == 0 && (tile & 0x20) == 0 && slot != 0 && slot != 1){
                        left = -1;
                    }
                    right = 2;
                    break;
                }

                case 3:
                case 6:
                case 7:
                case 9:
                case 13:
                case 17:
                    left = -1;
                    break;

                case 5:
                    drawPanel(g, messages[12], 0, true);
                    break;

                case 8: {
                    g.setClip(0, 0, 128, 128);
                    switch(level.result){
                    case -2:
                    case 0:
                    case 1:
                        drawBonus(g);
                        break;

                    default:
                        break;
                    }
                    int tile = 0;
                    int x = 0;
                    while(tile < subMenuTiles){
                        g.drawImage(subMenuImage, x, 0, 20);
                        tile++;
                        x += 26;
                    }
                    drawStatus(g, 6, false, true);
                    drawTitle(g, 100, true, true);
                    // The result card chosen by showResult is drawn 46 by 51 at (41, 40).
                    g.setClip(41, 40, 46, 51);
                    g.drawImage(spriteImages[0], 41 - spriteOffsetX[resultCard], 40 - spriteOffsetY[resultCard], 20);
                    g.setClip(0, 0, 128, 128);
                    break;
                }

                case 10:
                    drawPanel(g, messages[0], 0, true);
                    break;

                case 11:
                    drawPanel(g, messages[1], 0, true);
                    break;

                case 12:
                    drawPanel(g, messages[2], 0, true);
                    break;

                case 14:
                    drawPanel(g, null, 0, false);
                    drawFight(g);
                    break;

                case 15:
                    drawBonus(g);
                    drawPanel(g, null, 0, false);
                    drawFight(g);
                    break;

                case 16:
                    drawBonus(g);
                    drawPanel(g, null, 0, false);
                    drawFight(g);
                    break;

                case 18:
                    drawPanel(g, null, 0, false);
                    drawFight(g);
                    break;

                case 19:
                    drawBonus(g);
                    drawPanel(g, null, 0, false);
                    drawFight(g);
                    break;

                case 20:
                    drawBonus(g);
                    drawPanel(g, null, 0, false);
                    drawFight(g);
                    break;

                case 21:
                    drawPanel(g, messages[10], 0, true);
                    break;

                case 22:
                    drawBonus(g);
                    drawPanel(g, messages[11], 0, true);
                    break;

                default:
                    break;
                }
                drawSoftkeys(g, left, right);
                return;
            }
            break;
        }

        case 6: {
            // Text page screen: the page is redrawn only when the list or title changed, while the
            // scroll symbols are drawn every time. Up shows when the first line is past 0, down
            // while lines remain below the box.
            if(mainBox.dirty || titleBox.dirty){
                g.setClip(0, 0, 128, 128);
                g.drawImage(backgroundImage, 0, 0, 0);
                g.drawImage(spriteImages[3], 6, 19, 20);
                g.setClip(0, 0, 23, 25);
                g.drawImage(spriteImages[0], 0 - iconOffsets[shieldMenu.selected.id], 0, 20);
                drawTitle(g, 7, true, true);
                g.setClip(0, 0, 128, 128);
                try{
                    drawList(g, true, false);
                } catch(Exception exception){
                }
            }
            g.setClip(0, 0, 128, 128);
            if(mainBox.firstLine > 0){
                drawSymbol(g, App.altIcons ? 10 : 6, 57, 29, false);
            }
            if(mainBox.firstLine < mainBox.length - mainBox.visible){
                drawSymbol(g, App.altIcons ? 11 : 7, 57, 100, false);
            }
            drawSoftkeys(g, -1, 1);
            return;
        }

        case 8:
            g.setClip(0, 0, 128, 128);
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(splashImage, 64, 64, 3);
            if(GameState.moreGamesMode != 1){
                drawTitle(g, 0, false, true);
            }
            drawSymbol(g, App.altIcons ? 9 : 5, 0, 57, false);
            drawSymbol(g, App.altIcons ? 8 : 4, 100, 50, false);
            drawSoftkeys(g, -1, 1);
            return;

        case 9:
            drawFortressMenu(g);
            return;

        case 11:
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(splashImage, 64, 64, 3);
            return;

        case 12:
            g.setClip(0, 0, 128, 128);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawMenu(g, choiceMenu, 0);
            drawSoftkeys(g, 0, -1);
            return;

        case 13:
            g.setClip(0, 0, 128, 128);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawMenu(g, gameMenu, 10);
            drawSoftkeys(g, 0, 1);
            return;

        case 14: {
            g.setClip(0, 0, 128, 128);
            g.drawImage(backgroundImage, 0, 0, 20);
            g.drawImage(menuItemBarImage, 0, 0, 20);
            textFont.draw(fortressNames[12], g, 64, 4, true, true);
            // Scrolls the score lines by mainBox; when they overflow a second copy is drawn 12
            // pixels per length unit lower, 96 pixels for length 8, so the list appears to repeat.
            int y = 21 - (mainBox.offset + mainBox.firstLine * 12);
            drawResultLines(g, y);
            if(mainBox.visible < mainBox.length){
                drawResultLines(g, y + 12 * mainBox.length);
            }
            drawSoftkeys(g, 3, -1);
            break;
        }

        case 15:
            drawCardsScreen(g);
            drawSoftkeys(g, -1, 1);
            return;

        case 16:
            drawCharacterMenu(g);
            return;

        case 17:
            g.setClip(0, 0, 128, 128);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawMenu(g, optionsMenu, 0);
            drawSoftkeys(g, 0, -1);
            return;

        // Level select: in game mode 0 the list header takes 25 extra pixels at the top. Only one
        // row of up to three levels is drawn, starting levelPage * 3 items in.
        case 19: {
            boolean showHeader = GameState.gameMode == 0;
            g.setClip(0, 0, 128, 128);
            if(mainBox.dirty){
                g.drawImage(backgroundImage, 0, 0, 20);
                if(showHeader){
                    drawList(g, false, true);
                }
            }
            g.setClip(0, 0, 128, 128);
            g.drawImage(menuItemBarImage, 0, 10, 20);
            drawWave(g, 10);
            drawStatus(g, 14, true, true);
            MenuItem item = levelMenu.first;
            int y = 44 + (showHeader ? 25 : 0);
            int skip = levelPage * 3;
            for(int i = 0; i < skip && item != null; i++, item = item.next){
            }
            for(int row = 0; item != null && row < 1; row++){
                int x = 21;
                int column = 0;
                // Every item uses a column, but only items with flag bits 1 and 2 draw a shield
                // and move x by 30 pixels.
                for(; column < 3 && item != null; item = item.next, column++){
                    int id = item.id;
                    if((item.flags & 3) == 3){
                        g.setClip(0, 0, 128, 128);
                        g.drawImage(spriteImages[0], x, y, 20);
                        if(item == levelMenu.selected){
                            g.drawImage(spriteImages[1], x, y + 1, 20);
                        }
                        // Level numbers are one-based and padded to two digits, so id 4 shows
                        // "05", highlighted once its score is above 0.
                        textFont.draw((id + 1 < 10 ? "0" : "") + (id + 1), g, x + 1, y + 8,
                                GameState.levelScores[id] > 0, false);
                        x += 30;
                    }
                }
                if(item == null){
                    item = levelMenu.first;
                }
                y += 32;
            }
            if(levelMenu.size > 3){
                g.setClip(0, 0, 128, 128);
                if(App.altIcons){
                    drawSymbol(g, 10, 57, 30 + (showHeader ? 25 : 0), false);
                    drawSymbol(g, 11, 57, 72 + (showHeader ? 25 : 0), false);
                } else{
                    drawSymbol(g, 6, 57, 30 + (showHeader ? 25 : 0), false);
                    drawSymbol(g, 7, 57, 72 + (showHeader ? 25 : 0), false);
                }
            }
            // Modes other than 0 and 5 also show the selected level's score below the grid.
            if(GameState.gameMode != 0 && GameState.gameMode != 5){
                g.drawImage(spriteImages[2], 6, 84, 20);
                drawTitle(g, 94, false, true);
                textFont.draw("" + GameState.levelScores[levelMenu.selected.id], g, 64, 106, false, true);
            }
            drawSoftkeys(g, 0, 1);
            return;
        }

        case 20: {
            int y = 0;
            String lines[] = infoLines;
            g.setClip(0, 0, 128, 128);
            g.drawImage(backgroundImage, 0, 0, 20);
            y += 45;
            if(lines != null){
                for(int i = 0; i < lines.length; i++){
                    textFont.draw(lines[i], g, 64, y, false, true);
                    y += textFont.glyphHeight;
                }
            }
            drawSoftkeys(g, 0, 12);
            return;
        }

        case 21: {
            g.setClip(0, 0, 128, 128);
            if(mainBox.dirty){
                int tile = 0;
                int x = 0;
                while(tile < subMenuTiles){
                    g.drawImage(subMenuImage, x, mainBox.top - 45, 20);
                    tile++;
                    x += 26;
                }
                drawList(g, false, true);
            }
            // These tutorial steps show softkeys 0 and 12; every other step shows only symbol 3 on
            // the left.
            switch(GameState.tutorialStep){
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
            g.setClip(0, 0, 128, 128);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawMenu(g, mainMenu, 0);
            drawSoftkeys(g, 0, -1);
            return;

        case 25:
            g.setClip(0, 0, 128, 128);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawMenu(g, popupMenu, 10);
            drawSoftkeys(g, 0, -1);
            drawSoftkeys(g, 0, 1);
            return;

        case 26:
            g.setClip(0, 0, 128, 128);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawPanel(g, texts[7], 0, true);
            drawSoftkeys(g, 3, -1);
            return;

        case 27:
            g.setClip(0, 0, 128, 128);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawPanel(g, texts[10], 0, true);
            drawSoftkeys(g, 3, -1);
            return;

        // The map view reveals every cell, and each arrow frame appears only while scrolling in
        // that direction has not reached the limits used by followCamera.
        case 30:
            drawMap(g, true);
            g.setClip(0, 0, 128, 128);
            if(scrollX < 145){
                drawSymbol(g, App.altIcons ? 8 : 4, 100, 64, true);
            }
            if(scrollX > 4){
                drawSymbol(g, App.altIcons ? 9 : 5, 0, 64, true);
            }
            if(scrollY < 229){
                drawSymbol(g, App.altIcons ? 11 : 7, 50, 100, true);
            }
            if(scrollY > 0){
                drawSymbol(g, App.altIcons ? 10 : 6, 50, 0, true);
            }
            drawSoftkeys(g, 0, 1);
            return;

        case 31:
            g.setClip(0, 0, 128, 128);
            g.drawImage(backgroundImage, 0, 0, 20);
            drawPanel(g, texts[5], 0, true);
            drawSoftkeys(g, 3, -1);
            return;

        case 32:
        case 33:
            g.setClip(0, 0, 128, 128);
            g.drawImage(menuItemBarImage, 0, 64, 20);
            drawWave(g, 64);
            textFont.draw(texts[0][0], g, 64, 64 + (21 - textFont.glyphHeight >> 1), false, true);
            return;

        default:
            break;
        }
    }

    /**
     * Shows a centred scrolling status line of the given width and starts its timer at App.time.
     */
    public final void showStatusLine(String s, int width) {
        statusBox.setup(64, 0, width, 12, true, 4, 100, false);
        setLabelText(statusBox, s, 2, null);
        statusBox.start(App.time, 2);
    }

    /**
     * Shows texts row 3 as the scrolling title, set up like the result title.
     */
    public final void showWaitTitle() {
        titleBox.setup(64, 0, 72, 12, true, 4, 100, false);
        setLabelText(titleBox, texts[3][0], 2, null);
        titleBox.start(App.time, 2);
    }
}
