/*
 * Runs the whole game on its own thread: about every 40 ms step takes the key the canvas stored,
 * keeps a game clock in App.time that stops while paused, hands the key to keyPressed and then
 * advances the current screen in update before drawing it into an off-screen buffer. Both the key
 * handler and update switch on the static screen number, and inside the fortress screen on
 * Board.state, so each handler only moves between numbered screens and states through setScreen
 * and setState. Menus, scrollers and images live on the canvas; this class builds and labels the
 * menus once a language is chosen and drives the Board through a level.
 */
package game;

import app.audio.SoundPlayer;
import app.text.DataReader;
import engine.midp.effect.PixelEffect;
import engine.midp.ui.IconMenu;
import engine.midp.ui.Menu;
import engine.midp.ui.MenuItem;
import engine.midp.ui.Scroller;
import game.data.MenuData;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The game loop: every frame it takes the key pressed, advances the screen and draws it through
 * GameScreen. step and keyPressed are plain methods, so they can be driven with chosen times.
 */
public final class GameState implements Runnable, GameConstants {
    /**
     * The screen now shown; update and keyPressed switch on it, and setScreen is the only place
     * here that changes it.
     */
    public static int screen;
    /** The tutorial's step, -1 outside the tutorial. */
    public static int tutorialStep = -1;
    /** 0 Adventure, 1 Time trial, 2 Versus, 5 Hot and cold. */
    public static int gameMode = 0;
    /**
     * Set only in playSetupKey, true when gameMode is 2; a versus level gets an Opponent and its
     * time does not run.
     */
    public static boolean versusMode = false;
    /** Each level's best score, 0 while it is not won. */
    public static int[] levelScores;
    /** Whether the hero select offers the way back. */
    public static boolean backEnabled = true;
    /** 0 the more games screen from its shield, 1 after Exit. */
    public static int moreGamesMode = 0;
    /**
     * The softkey codes are compared as raw key codes and never passed to getGameAction.
     */
    static final int LEFT_SOFTKEY = -6;
    static final int RIGHT_SOFTKEY = -7;
    /** Shield x,y pairs around the centre, relative to 70,80. */
    private static final int[] SHIELD_POSITIONS = { 0, -60, 56, -30, 56, 30, 0, 58, -56, 30, -56, -30 };
    /** gameMode of each value of the Mode item: Adventure, Time trial, Hot and cold, Versus. */
    private static final int[] MODES = { 0, 1, 5, 2 };
    /**
     * Holds the pressed key, the menus, scrollers, animators and images that this loop drives.
     */
    private final GameScreen canvas;
    final Board board;
    private final SoundPlayer sound = new SoundPlayer();
    /**
     * Music plays only while this is true; the sound question after the first language choice sets
     * it, the left softkey turning it on.
     */
    boolean soundOn = false;
    /**
     * Written by stop on the MIDlet's thread and read by the loop thread, so it is volatile for
     * the loop to see the change.
     */
    volatile boolean running = false;
    private boolean clockStarted = false;
    /**
     * Real time at which the game clock read 0, pushed later by each paused span.
     */
    private long timeOffset = 0;
    /**
     * Real time the pause began, -1 while not paused.
     */
    private long pausedAt = -1;
    /**
     * App.time at the last setScreen, for screens that move on after a delay.
     */
    private long screenTime;
    /**
     * App.time at the last setState, for fortress states that last a set time.
     */
    private long stateTime;
    /**
     * App.time of the last fortress update; setScreen also resets it, so time spent in the in-game
     * menu is not taken from the level's clock on return.
     */
    private long lastTime;
    /**
     * Frames updated since setScreen; screens that load resources wait until this is above 0, so
     * one frame of that screen is drawn before the slow work.
     */
    private int screenFrames;
    /**
     * Milliseconds gathered toward the next second of timeLeft.
     */
    private int clock;
    /**
     * Milliseconds gathered toward the opponent's next step.
     */
    private int rivalClock;
    private int splash = 0;
    /**
     * Index of the more games picture shown, kept in 0..moreGamesCount - 1.
     */
    int moreGames;
    private int moreGamesCount;
    /**
     * Indexed by the language menu item's id, read in pairs from /lang.txt.
     */
    private String[] languageCodes;
    private String[] languagePaths;
    /**
     * Stays null until the first language is chosen, which is how chooseLanguage tells the first
     * choice from a later one.
     */
    private String[] menuTexts = null;
    /** The Mode item's value, an index of MODES. */
    private int mode = 0;
    /** The screen that opened the confirm menu. */
    private int confirmFrom;
    /** The level chosen, 0-based; its record in /levels.txt is level + 1. */
    int level = 0;
    /**
     * True while the move under way is portal travel rather than a walk or a climb.
     */
    private boolean travelling;
    /**
     * These four are once-per-level flags, cleared in startLevel: the portal message, the ladder
     * message, the travel bonus and the low-time warning.
     */
    private boolean portalSeen;
    private boolean ladderSeen;
    private boolean travelled;
    private boolean warned;
    private int guardian;
    /**
     * Decided before the fight is shown, from the hero's number and the guardian's rank.
     */
    private boolean fightWon;
    private boolean heroUnlocked;
    /**
     * True only when the level just ended was the one that gave every level a score.
     */
    private boolean allWon;
    /** The tutorial's first step waits for a frame of the fortress to lie under its text. */
    private boolean tutorialPending;

    GameState(GameScreen canvas) {
        this.canvas = canvas;
        // The game clock starts at 0 with the first step.
        App.time = 0;
        // Each static is reset here since the statics keep their values as long as the class stays
        // loaded.
        screen = 11;
        tutorialStep = -1;
        gameMode = 0;
        versusMode = false;
        backEnabled = true;
        moreGamesMode = 0;
        canvas.loadResources();
        canvas.textScroller = new Scroller();
        canvas.titleScroller = new Scroller();
        canvas.infoScroller = new Scroller();
        canvas.effect = new PixelEffect();
        board = new Board();
        canvas.board = board;
        // One score per record after record 0, the tutorial.
        levelScores = new int[board.recordCount() - 1];
        sound.load("/sound.txt");
        DataReader reader = new DataReader();
        reader.open("/lang.txt", 0);
        // /lang.txt holds a count, then three lines per language: its code, its resource path and
        // its menu label.
        int count = Integer.parseInt(reader.readLine().trim());
        languageCodes = new String[count];
        languagePaths = new String[count];
        canvas.languageMenu = new Menu();
        for (int i = 0; i < count; i++) {
            languageCodes[i] = reader.readLine();
            languagePaths[i] = reader.readLine();
            canvas.languageMenu.add(i, 3, reader.readLine());
        }
        reader.close();
        canvas.loadSplash(0);
        // The first splash shows for two seconds, counted from here in update.
        setScreen(11);
    }

    void start() {
        // Set before the thread starts, so the loop's first test already sees true.
        running = true;
        new Thread(this).start();
    }

    void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            step(now);
            // The frame aims at 40 ms; the sleep is whatever the step left, at least 5 ms. A step
            // of 12 ms sleeps 28 ms; one of 50 ms sleeps 5.
            long wait = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame at the real time now: the game clock skips the time spent paused. */
    public void step(long now) {
        // The first frame fixes timeOffset, so App.time starts at 0 whatever the real time is.
        if (!clockStarted) {
            clockStarted = true;
            timeOffset = now;
        }
        int key = canvas.key;
        // Clearing the key makes each press handled once, on the next frame.
        canvas.key = 0;
        // While paused only keys are handled and the canvas repainted; update and the off-screen
        // draw are skipped, so App.time and every game timer stand still.
        if (App.paintMode == 1) {
            if (pausedAt < 0) {
                pausedAt = now;
            }
            if (key != 0) {
                keyPressed(key);
            }
            canvas.repaint();
            return;
        }
        // On resuming, the paused span is added to the offset. Paused at real 10,000 and resumed
        // at 14,000, timeOffset grows by 4,000 and App.time goes on from where it stopped.
        if (pausedAt >= 0) {
            timeOffset += now - pausedAt;
            pausedAt = -1;
        }
        App.time = now - timeOffset;
        if (key != 0) {
            keyPressed(key);
        }
        update(App.time);
        // The 176x220 buffer is made on the first frame that draws and then reused.
        if (canvas.buffer == null) {
            canvas.buffer = Image.createImage(176, 220);
        }
        canvas.draw(canvas.buffer.getGraphics());
        canvas.repaint();
    }

    private void setScreen(int next) {
        screen = next;
        // Screens that move on after a delay measure it from screenTime, and fortress ticks from
        // lastTime, so both restart here.
        screenTime = App.time;
        lastTime = App.time;
        screenFrames = 0;
    }

    private void setState(int next) {
        Board.state = next;
        stateTime = App.time;
    }

    private void setTitle(String text, int width) {
        // Centred on x 88 with 12 px per character, so 176 px shows 14 characters and 88 px shows
        // 7; longer titles scroll 4 px each 100 ms after a 2 s pause.
        canvas.titleScroller.setup(88, 0, width, 12, true, 4, 100, false);
        canvas.setScrollerText(canvas.titleScroller, text, 2, null);
        canvas.titleScroller.start(App.time, 2);
    }

    private void openMenu(int next, Menu menu) {
        setScreen(next);
        canvas.resetGlow();
        setTitle(menu.selected.labels[0], 176);
    }

    private void openShields(int next) {
        setScreen(next);
        setTitle(canvas.shieldMenu.selected.labels[0], 88);
    }

    /** Up and down move a menu's selection; false for any other key. */
    private boolean moveMenu(Menu menu, int action) {
        // UP selects the previous item; disabled or hidden items are skipped by the Menu and the
        // selection wraps.
        if (action == Canvas.UP) {
            menu.selectPrevious();
        } else if (action == Canvas.DOWN) {
            menu.selectNext();
        } else {
            return false;
        }
        // The glow and the title follow the new selection only when it moved.
        canvas.resetGlow();
        setTitle(menu.selected.labels[0], 176);
        return true;
    }

    /** Left and right move a menu's selection; false for any other key. */
    private boolean browse(Menu menu, int action) {
        // Unlike moveMenu this leaves the title alone; callers that need it set it themselves.
        if (action == Canvas.LEFT) {
            menu.selectPrevious();
        } else if (action == Canvas.RIGHT) {
            menu.selectNext();
        } else {
            return false;
        }
        return true;
    }

    private void music(int track, int loop) {
        // Tracks requested while sound is off are not kept for later.
        if (soundOn) {
            sound.play(track, loop);
        }
    }

    private void setSound(boolean on) {
        soundOn = on;
        if (on) {
            // Turning sound on starts track 0, the same call that the menus make with music(0,
            // -1).
            sound.play(0, -1);
        } else {
            sound.stop();
        }
    }

    private void update(long time) {
        switch (screen) {
            case 11:
                // Each splash stays 2 s unless a key skips it.
                if (time - screenTime >= 2000) {
                    nextSplash();
                }
                break;
            case 33:
                // Waits one drawn frame before building the menus, then asks the sound question.
                if (screenFrames > 0) {
                    buildMenus();
                    canvas.loadShieldMenu();
                    canvas.resultLines = canvas.commonTexts[4];
                    setScreen(20);
                }
                break;
            case 0:
                canvas.titleScroller.update(time);
                // After 500 ms the shields take keys.
                if (time - screenTime >= 500) {
                    setScreen(1);
                }
                break;
            case 1:
                canvas.markEffect();
                canvas.titleScroller.update(time);
                break;
            case 2:
                canvas.markEffect();
                // Plays 500 ms of the shield's effect before opening what it stands for.
                if (time - screenTime >= 500) {
                    openShield(canvas.shieldMenu.selected.id);
                }
                break;
            case 9:
            case 12:
            case 13:
            case 17:
            case 19:
            case 23:
            case 25:
                canvas.updateGlow();
                canvas.titleScroller.update(time);
                canvas.infoScroller.update(time);
                canvas.textScroller.update(time);
                break;
            case 6:
            case 8:
                canvas.titleScroller.update(time);
                break;
            case 14:
            case 15:
            case 16:
            case 21:
            case 26:
            case 27:
            case 31:
                canvas.textScroller.update(time);
                break;
            case 32:
                // Waits one drawn frame, then loads and starts the level.
                if (screenFrames > 0) {
                    startLevel();
                }
                break;
            case 4:
                updateFortress(time);
                break;
            default:
                break;
        }
        // Counted after the switch, so on a screen's first update screenFrames is still 0.
        screenFrames++;
    }

    private void nextSplash() {
        splash++;
        // A splash that fails to load ends the splashes and opens the language menu; otherwise the
        // new one gets its full 2 s.
        if (canvas.loadSplash(splash)) {
            screenTime = App.time;
        } else {
            openMenu(12, canvas.languageMenu);
        }
    }

    public void keyPressed(int key) {
        // While paused only the left softkey does anything, and it resumes play.
        if (App.paintMode == 1) {
            if (key == LEFT_SOFTKEY) {
                App.paintMode = 0;
            }
            return;
        }
        int action = 0;
        if (key != LEFT_SOFTKEY && key != RIGHT_SOFTKEY) {
            // getGameAction can throw for a code that is not a key, which leaves action at 0.
            try {
                action = canvas.getGameAction(key);
            } catch (Exception e) {
            }
        }
        // Select is the left softkey or the fire action, on every screen that uses it.
        boolean select = key == LEFT_SOFTKEY || action == Canvas.FIRE;
        switch (screen) {
            case 11:
                nextSplash();
                break;
            case 12:
                if (!moveMenu(canvas.languageMenu, action) && select) {
                    chooseLanguage();
                }
                break;
            case 20:
                if (key == LEFT_SOFTKEY || key == RIGHT_SOFTKEY) {
                    // Either softkey answers the sound question, left for on and right for off,
                    // and both go on to the shields.
                    setSound(key == LEFT_SOFTKEY);
                    openShields(0);
                }
                break;
            case 1:
                if (browse(canvas.shieldMenu, action)) {
                    setTitle(canvas.shieldMenu.selected.labels[0], 88);
                } else if (select) {
                    setScreen(2);
                }
                break;
            case 6:
                if (action == Canvas.UP || action == Canvas.DOWN) {
                    canvas.textScroller.page(action == Canvas.UP ? -1 : 1);
                } else if (key == RIGHT_SOFTKEY) {
                    openShields(1);
                }
                break;
            case 8:
                if (action == Canvas.LEFT || action == Canvas.RIGHT) {
                    // Adding count - 1 steps back one with wrap: with 3 pictures, LEFT from 0
                    // gives (0 + 2) % 3 = 2.
                    moreGames = (moreGames + (action == Canvas.LEFT ? moreGamesCount - 1 : 1)) % moreGamesCount;
                    canvas.loadMoreGames(moreGames);
                } else if (key == RIGHT_SOFTKEY) {
                    if (moreGamesMode == 1) {
                        App.midlet.exit();
                    } else {
                        openShields(1);
                    }
                }
                break;
            case 17:
                if (!moveMenu(canvas.optionsMenu, action) && select) {
                    chooseOption(canvas.optionsMenu.selected.id);
                }
                break;
            case 23:
                if (!moveMenu(canvas.confirmMenu, action) && select) {
                    confirm(canvas.confirmMenu.selected.id == 0);
                }
                break;
            case 9:
                playSetupKey(key, action, select);
                break;
            case 19:
                levelSelectKey(key, action, select);
                break;
            case 16:
                if (browse(canvas.characterMenu, action)) {
                    canvas.showCharacter(App.time);
                } else if (key == LEFT_SOFTKEY && board.unlocked[canvas.characterMenu.selected.id]) {
                    setScreen(32);
                } else if (key == RIGHT_SOFTKEY && backEnabled) {
                    openLevelSelect();
                }
                break;
            case 4:
                fortressKey(key, action, select);
                break;
            case 25:
                if (moveMenu(canvas.inGameMenu, action)) {
                    break;
                }
                // The right softkey or item 0 goes back to play, item 1 shows the card rows and
                // item 2 asks to quit.
                if (key == RIGHT_SOFTKEY || select && canvas.inGameMenu.selected.id == 0) {
                    setScreen(4);
                } else if (select && canvas.inGameMenu.selected.id == 1) {
                    setScreen(15);
                    canvas.textScroller.setup(0, 20, 110, 72, false, 1, 50, false);
                    canvas.textScroller.total = MenuData.CARD_ROWS.length;
                    canvas.textScroller.start(App.time, 2);
                } else if (select) {
                    confirmFrom = 25;
                    openMenu(23, canvas.confirmMenu);
                }
                break;
            case 15:
                if (key == RIGHT_SOFTKEY) {
                    openMenu(25, canvas.inGameMenu);
                }
                break;
            case 30:
                levelViewKey(key, action);
                break;
            case 14:
                if (key == LEFT_SOFTKEY) {
                    if (heroUnlocked) {
                        setScreen(26);
                        canvas.showMessage(canvas.commonTexts[7]);
                    } else {
                        afterNews();
                    }
                }
                break;
            case 26:
                if (key == LEFT_SOFTKEY) {
                    afterNews();
                }
                break;
            case 27:
                if (key == LEFT_SOFTKEY) {
                    openAfterLevel();
                }
                break;
            case 21:
                if (key == LEFT_SOFTKEY) {
                    int[] cell = TUTORIAL_CELLS[tutorialStep];
                    // A step with a target cell the hero has not reached sends the player back to
                    // play; updateFortress moves on once the hero stands there.
                    if (cell[0] >= 0 && (board.cursorLevel != cell[0] || board.cursorCell != cell[1])) {
                        setScreen(4);
                    } else {
                        nextTutorialStep();
                    }
                } else if (key == RIGHT_SOFTKEY && sectionStep()) {
                    endTutorial();
                    openPlaySetup();
                }
                break;
            case 31:
                if (key == LEFT_SOFTKEY) {
                    openPlaySetup();
                }
                break;
            case 13:
                if (moveMenu(canvas.mainMenu, action)) {
                    break;
                }
                if (select) {
                    // Item 0 plays the next level, item 1 replays the same level with a new hero
                    // choice, item 2 picks a level.
                    if (canvas.mainMenu.selected.id == 0) {
                        level++;
                    }
                    if (canvas.mainMenu.selected.id == 2) {
                        openLevelSelect();
                    } else {
                        openHeroSelect();
                    }
                } else if (key == RIGHT_SOFTKEY) {
                    music(0, -1);
                    openPlaySetup();
                }
                break;
            default:
                break;
        }
    }

    private void chooseLanguage() {
        int index = canvas.languageMenu.selected.id;
        canvas.setLanguage(languageCodes[index], languagePaths[index]);
        // The first choice builds the menus through the loading screen; a later one relabels them
        // and returns to the options.
        if (menuTexts == null) {
            setScreen(33);
        } else {
            labelMenus();
            openMenu(17, canvas.optionsMenu);
        }
    }

    private void buildMenus() {
        canvas.shieldMenu = new IconMenu(SHIELD_POSITIONS);
        canvas.fortressMenu = new Menu();
        canvas.inGameMenu = new Menu();
        canvas.confirmMenu = new Menu();
        canvas.mainMenu = new Menu();
        canvas.optionsMenu = new Menu();
        canvas.characterMenu = new Menu();
        canvas.levelMenu = new Menu();
        for (int i = 0; i < 6; i++) {
            // Labels start as null and are filled by labelMenus from the language's texts.
            canvas.shieldMenu.add(i, 3, null);
        }
        for (int i = 0; i < 5; i++) {
            canvas.optionsMenu.add(i, 3, null);
        }
        for (int i = 0; i < 3; i++) {
            canvas.fortressMenu.add(i, 3, null);
            canvas.inGameMenu.add(i, 3, null);
            canvas.mainMenu.add(i, 3, null);
        }
        canvas.confirmMenu.add(0, 3, null);
        canvas.confirmMenu.add(1, 3, null);
        for (int i = 0; i < board.unlocked.length; i++) {
            canvas.characterMenu.add(i, 3, null);
        }
        for (int i = 0; i < levelScores.length; i++) {
            // Levels are shown but not enabled here; openLevelSelect sets which can be picked.
            canvas.levelMenu.add(i, 2, "" + (i + 1));
        }
        labelMenus();
    }

    /** Labels every menu from the language's menu.txt. */
    private void labelMenus() {
        DataReader reader = new DataReader();
        reader.open(canvas.languagePath + "/menu.txt", 0);
        // menu.txt starts with its line count; each menu takes its labels from a fixed offset plus
        // the item's id.
        menuTexts = new String[Integer.parseInt(reader.readLine().trim())];
        for (int i = 0; i < menuTexts.length; i++) {
            menuTexts[i] = reader.readLine();
        }
        reader.close();
        label(canvas.shieldMenu, 0);
        label(canvas.fortressMenu, 6);
        label(canvas.inGameMenu, 12);
        label(canvas.confirmMenu, 15);
        label(canvas.mainMenu, 17);
        label(canvas.characterMenu, 28);
        // The Mode item shows the chosen mode's name, texts 8 to 11 for mode 0 to 3, instead of
        // its own label.
        canvas.fortressMenu.item(2).labels[0] = menuTexts[8 + mode];
        labelOptions();
    }

    private void label(Menu menu, int first) {
        for (MenuItem item = menu.first; item != null; item = item.next) {
            item.labels[0] = menuTexts[first + item.id];
        }
    }

    /** Each option's label shows its value. */
    private void labelOptions() {
        Menu menu = canvas.optionsMenu;
        // Each option picks one of two texts by its current value, so labels must be redone after
        // each toggle.
        menu.item(0).labels[0] = menuTexts[soundOn ? 20 : 21];
        menu.item(1).labels[0] = menuTexts[App.altControls ? 23 : 22];
        menu.item(2).labels[0] = menuTexts[App.altIcons ? 25 : 24];
        menu.item(3).labels[0] = menuTexts[26];
        menu.item(4).labels[0] = menuTexts[27];
    }

    private void chooseOption(int id) {
        switch (id) {
            case 0:
                setSound(!soundOn);
                break;
            case 1:
                App.altControls = !App.altControls;
                break;
            case 2:
                App.altIcons = !App.altIcons;
                break;
            case 3:
                openMenu(12, canvas.languageMenu);
                return;
            default:
                openShields(1);
                return;
        }
        // Only the three toggles reach here; they relabel and retitle so the new value shows at
        // once.
        labelOptions();
        setTitle(canvas.optionsMenu.selected.labels[0], 176);
    }

    private void openShield(int id) {
        switch (id) {
            case 0:
                openPlaySetup();
                break;
            case 1:
                labelOptions();
                openMenu(17, canvas.optionsMenu);
                break;
            case 2:
            case 3:
                // Ids 2 and 3 open the help screen, id 3 passing true.
                canvas.loadHelp(id == 3, Font.getDefaultFont());
                setScreen(6);
                break;
            case 4:
                moreGamesMode = 0;
                openMoreGames();
                break;
            // Id 5, the last shield, and any other id ask to confirm leaving.
            default:
                confirmFrom = 1;
                openMenu(23, canvas.confirmMenu);
                break;
        }
    }

    /** Counts the pictures and shows the first; false when there is none. */
    private boolean openMoreGames() {
        moreGamesCount = 0;
        // Counts by loading each picture until one fails, so the last load tried is not picture 0
        // and it is loaded again.
        while (canvas.loadMoreGames(moreGamesCount)) {
            moreGamesCount++;
        }
        if (moreGamesCount == 0) {
            return false;
        }
        moreGames = 0;
        canvas.loadMoreGames(0);
        setScreen(8);
        if (moreGamesMode == 0) {
            canvas.showTitle();
        }
        return true;
    }

    private void confirm(boolean yes) {
        // From the in-game menu, yes quits the level to the shields and no returns to the menu;
        // from the shields, yes shows the more games screen in its exit mode, or exits at once
        // when there is none.
        if (confirmFrom == 25) {
            if (yes) {
                endTutorial();
                canvas.releaseImages();
                canvas.loadShieldMenu();
                openShields(1);
            } else {
                openMenu(25, canvas.inGameMenu);
            }
        } else if (yes) {
            moreGamesMode = 1;
            if (!openMoreGames()) {
                App.midlet.exit();
            }
        } else {
            openShields(1);
        }
    }

    private void openPlaySetup() {
        canvas.releaseImages();
        canvas.loadShieldMenu();
        openMenu(9, canvas.fortressMenu);
        // The info line shows the label of shield 0, the one that led here.
        canvas.showInfo(canvas.shieldMenu.item(0).labels[0], 100);
    }

    private void playSetupKey(int key, int action, boolean select) {
        // Read before moveMenu, which changes the selection.
        MenuItem item = canvas.fortressMenu.selected;
        if (moveMenu(canvas.fortressMenu, action)) {
            return;
        }
        if (item.id == 2 && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
            // RIGHT adds 1 and LEFT adds length - 1, a step back with wrap: mode 0 with LEFT gives
            // 3, so gameMode becomes 2 and versus is on.
            mode = (mode + (action == Canvas.RIGHT ? 1 : MODES.length - 1)) % MODES.length;
            gameMode = MODES[mode];
            versusMode = gameMode == 2;
            item.labels[0] = menuTexts[8 + mode];
            setTitle(item.labels[0], 176);
        } else if (select && item.id == 0) {
            openLevelSelect();
        } else if (select && item.id == 1) {
            // The tutorial starts at step 0 and its hero select has no way back.
            tutorialStep = 0;
            backEnabled = false;
            openHeroSelect();
        } else if (key == RIGHT_SOFTKEY) {
            openShields(1);
        }
    }

    private boolean playable(int k) {
        // Level 0 is always open; level k opens once level k - 1 has a score.
        return k == 0 || levelScores[k - 1] > 0;
    }

    private void openLevelSelect() {
        canvas.releaseImages();
        canvas.loadLevelSelect();
        Menu menu = canvas.levelMenu;
        for (MenuItem item = menu.first; item != null; item = item.next) {
            // Flags 3 make a level selectable, 2 only shown.
            item.flags = playable(item.id) ? 3 : 2;
        }
        // A selection left on a locked level moves to level 0.
        if (menu.selected.flags != 3) {
            menu.selected = menu.first;
        }
        setScreen(19);
        canvas.resetGlow();
        canvas.showInfo(menuTexts[8 + mode], 176);
        canvas.textScroller.setup(88, 34, 48, 12, true, 1, 100, false);
        canvas.setText(canvas.commonTexts[12], 2, null);
        canvas.textScroller.start(App.time, 2);
        setTitle(canvas.commonTexts[14][0], 156);
        // Runs last so the selected level is on a shown row when the screen first draws.
        keepLevelRow();
    }

    /** Keeps the selected level's row among the two rows shown. */
    private void keepLevelRow() {
        // Five levels to a row and two rows shown. Selecting id 12 gives row 2; with levelPage 0
        // the page becomes 1, showing rows 1 and 2.
        int row = canvas.levelMenu.selected.id / 5;
        if (row < canvas.levelPage) {
            canvas.levelPage = row;
        } else if (row > canvas.levelPage + 1) {
            canvas.levelPage = row - 1;
        }
    }

    private void levelSelectKey(int key, int action, boolean select) {
        Menu menu = canvas.levelMenu;
        // Up and down move five items, but each step counts only enabled levels and wraps, so with
        // locked levels the move need not land in the same column.
        int steps = action == Canvas.UP || action == Canvas.DOWN ? 5 : 1;
        if (action == Canvas.LEFT || action == Canvas.UP) {
            for (int i = 0; i < steps; i++) {
                menu.selectPrevious();
            }
        } else if (action == Canvas.RIGHT || action == Canvas.DOWN) {
            for (int i = 0; i < steps; i++) {
                menu.selectNext();
            }
        } else if (select) {
            level = menu.selected.id;
            openHeroSelect();
            return;
        } else if (key == RIGHT_SOFTKEY) {
            openPlaySetup();
            return;
        }
        keepLevelRow();
        // The grid is drawn over the background, which is redrawn only while the text is dirty.
        canvas.textScroller.dirty = true;
    }

    private void openHeroSelect() {
        canvas.releaseImages();
        canvas.loadFortress();
        canvas.loadCharacterTexts();
        // Unlocking before the screen is shown lets heroes earned so far appear in the choice.
        board.unlock(levelScores);
        setScreen(16);
        canvas.showCharacter(App.time);
    }

    private void startLevel() {
        canvas.loadFortress();
        int hero = canvas.characterMenu.selected.id;
        // Record 0 is the tutorial's; level k uses record k + 1.
        board.start(tutorialStep >= 0 ? 0 : level + 1, hero);
        canvas.computeLevelOffsets();
        canvas.loadPieceAnimation(hero);
        canvas.moveDuration = 300;
        canvas.extraDuration = 2000;
        portalSeen = false;
        ladderSeen = false;
        travelled = false;
        warned = false;
        clock = 0;
        rivalClock = 0;
        if (gameMode == 5) {
            // In hot and cold each cell holds its distance in moves to the treasure, piece 8, and
            // the time limit is the largest one, at least 1. Cells it cannot reach hold -1 and
            // never raise the limit.
            board.cellTimers = board.distances(board.pieceLevels[8], board.pieceCells[8]);
            board.timeLimit = 1;
            for (int l = 0; l < board.levelCount; l++) {
                for (int c = 0; c < board.cellTimers[l].length; c++) {
                    if (board.cellTimers[l][c] > board.timeLimit) {
                        board.timeLimit = board.cellTimers[l][c];
                    }
                }
            }
        }
        if (versusMode) {
            board.opponent = new Opponent(board);
            // In versus the opponent's limit replaces the one above.
            board.timeLimit = board.opponent.timeLimit;
        }
        canvas.setFocus(board.cursorCell, board.cursorLevel);
        canvas.centerFocus();
        music(1, -1);
        setScreen(4);
        // The tutorial starts straight into play and shows its first step after one fortress
        // frame; other levels start with an opening message.
        if (tutorialStep >= 0) {
            canvas.loadTutorial();
            tutorialPending = true;
            setState(2);
        } else {
            setState(0);
            canvas.showMessage(canvas.messages[17]);
        }
    }

    /** The steps that start a part of the tutorial offer the right softkey, which ends it. */
    private boolean sectionStep() {
        switch (tutorialStep) {
            case 0:
            case 9:
            case 14:
            case 22:
            case 33:
            case 44:
            case 54:
                return true;
            default:
                return false;
        }
    }

    private void showTutorialStep() {
        setScreen(21);
        canvas.textScroller.setup(88, 85, 62, 12, true, 1, 100, false);
        canvas.showTutorial(tutorialStep);
        canvas.textScroller.start(App.time, 2);
    }

    private void nextTutorialStep() {
        // After the last step the tutorial ends with a closing message instead.
        if (tutorialStep < TUTORIAL_CELLS.length - 1) {
            tutorialStep++;
            showTutorialStep();
        } else {
            endTutorial();
            setScreen(31);
            canvas.showMessage(canvas.commonTexts[5]);
        }
    }

    private void endTutorial() {
        tutorialStep = -1;
        backEnabled = true;
        music(0, -1);
    }

    /** Whether the level's time runs: not in versus, not in the tutorial. */
    private boolean timed() {
        return !versusMode && tutorialStep < 0;
    }

    private void updateFortress(long time) {
        // Milliseconds since the last fortress frame, or since the screen was entered.
        int elapsed = (int) (time - lastTime);
        lastTime = time;
        switch (Board.state) {
            // States that show a message only scroll its text until a key closes it.
            case 0:
            case 5:
            case 10:
            case 11:
            case 21:
                canvas.textScroller.update(time);
                break;
            case 9:
                // After the opening message, 500 ms pass before moves are taken.
                if (time - stateTime >= 500) {
                    setState(2);
                }
                break;
            case 2:
                tick(elapsed);
                // tick may have ended the level in versus; only a timed level checks its time
                // here.
                if (Board.state != 2 || !timed()) {
                    break;
                }
                if (board.timeLeft <= 0) {
                    setState(5);
                    canvas.showMessage(canvas.messages[12]);
                } else if (board.timeLeft <= 36 && !warned) {
                    warned = true;
                    setState(21);
                    canvas.showMessage(canvas.messages[10]);
                }
                break;
            case 3:
                // The clocks run during a move too.
                tick(elapsed);
                if (Board.state != 3) {
                    break;
                }
                canvas.animators[0].update(time);
                canvas.animators[2].update(time);
                // animators[0] counts milliseconds from the move's start, held at moveDuration, so
                // the hero arrives 300 ms after the key.
                if (canvas.animators[0].value >= canvas.moveDuration) {
                    arrive();
                }
                break;
            case 8:
                canvas.titleScroller.update(time);
                canvas.infoScroller.update(time);
                break;
            case 14:
                canvas.updateFight();
                // The fight plays for extraDuration, 2 s, before its outcome is known.
                if (time - stateTime >= canvas.extraDuration) {
                    canvas.endFight();
                    if (fightWon) {
                        board.pieceStates[guardian] = 2;
                        give(50);
                        setState(15);
                        canvas.showInfo(canvas.messages[4][0], 150);
                    } else {
                        setState(18);
                        canvas.showInfo(canvas.messages[5][0], 150);
                    }
                }
                break;
            case 15:
            case 18:
                canvas.updateFight();
                if (time - stateTime >= canvas.extraDuration) {
                    if (Board.state == 15) {
                        setState(2);
                    } else {
                        // After a lost fight's message the card shows the guardian, and closing it
                        // ends the level as lost.
                        showCard(guardian);
                    }
                }
                break;
            default:
                break;
        }
        canvas.updateTimebar();
        if (gameMode == 5 || versusMode) {
            // Cell timers are only kept in hot and cold and in versus.
            canvas.updateCellTimers();
        }
        // Tutorial steps are checked only while the hero can move; a step with no cell never
        // matches, since the hero's floor is never -1.
        if (tutorialStep >= 0 && Board.state == 2 && screenFrames > 0) {
            int[] cell = TUTORIAL_CELLS[tutorialStep];
            if (tutorialPending) {
                tutorialPending = false;
                showTutorialStep();
            } else if (board.cursorLevel == cell[0] && board.cursorCell == cell[1]) {
                nextTutorialStep();
            }
        }
    }

    /** The level's clocks: a second of time, or in versus the rival's step every 1.5 s. */
    private void tick(int elapsed) {
        if (versusMode) {
            rivalClock += elapsed;
            // Each 1500 ms makes one rival step. With 3200 ms gathered, two steps run and 200 ms
            // stay. A step that returns true shows the -2 card, whose state 8 stops the loop.
            while (rivalClock >= 1500 && Board.state != 8) {
                rivalClock -= 1500;
                if (board.opponent.step()) {
                    showCard(-2);
                }
            }
        } else if (timed()) {
            clock += elapsed;
            while (clock >= 1000) {
                clock -= 1000;
                // timeLeft stops at 0; updateFortress then ends the level.
                if (board.timeLeft > 0) {
                    board.timeLeft--;
                }
            }
        }
    }

    /** The move key's wall direction, turned a quarter with altControls; 0 for another key. */
    private int direction(int key, int action) {
        // The number keys give the same walls whatever altControls says.
        switch (key) {
            case Canvas.KEY_NUM1:
                return 8;
            case Canvas.KEY_NUM3:
                return 1;
            case Canvas.KEY_NUM7:
                return 2;
            case Canvas.KEY_NUM9:
                return 4;
            default:
                break;
        }
        switch (action) {
            case Canvas.UP:
                // With altControls each arrow takes the wall that the arrow a quarter turn back
                // has by default: UP takes LEFT's 8.
                return App.altControls ? 8 : 1;
            case Canvas.RIGHT:
                return App.altControls ? 1 : 4;
            case Canvas.DOWN:
                return App.altControls ? 4 : 2;
            case Canvas.LEFT:
                return App.altControls ? 2 : 8;
            default:
                return 0;
        }
    }

    private void fortressKey(int key, int action, boolean select) {
        switch (Board.state) {
            case 0:
                if (key == LEFT_SOFTKEY) {
                    // Closing the opening message centres the view on the hero and, 500 ms later,
                    // starts play.
                    setState(9);
                    canvas.setFocus(board.cursorCell, board.cursorLevel);
                    canvas.centerFocus();
                }
                break;
            case 2: {
                int dir = direction(key, action);
                if (dir != 0) {
                    if (board.aim(dir)) {
                        Board.direction = dir;
                        travelling = false;
                        // Animations 0-3 face up-right, down-left, up-left and down-right.
                        canvas.setPieceAnimation(dir == 1 ? 0 : dir == 2 ? 1 : dir == 8 ? 2 : 3);
                        beginMove();
                    }
                } else if (select) {
                    // Set before aimUse: a cell with neither ladder flag can only be left by
                    // portal travel.
                    travelling = (board.baseTiles[board.cursorLevel][board.cursorCell] & 0x30) == 0;
                    // A cell with no ladder and no seen portal leaves the hero where it is.
                    if (board.aimUse()) {
                        Board.direction = 0;
                        canvas.setPieceAnimation(0);
                        beginMove();
                    }
                } else if (key == RIGHT_SOFTKEY) {
                    openMenu(25, canvas.inGameMenu);
                }
                break;
            }
            case 5:
                if (key == LEFT_SOFTKEY) {
                    showCard(-1);
                }
                break;
            case 10:
            case 11:
            case 21:
                if (key == LEFT_SOFTKEY) {
                    setState(2);
                }
                break;
            case 8:
                if (key == LEFT_SOFTKEY) {
                    int outcome = board.outcome;
                    // Cards for pieces 0, 1, 4 and 5 go back to play; the treasure ends the level
                    // as won except in the tutorial, and any other card ends it as lost.
                    if (outcome == 0 || outcome == 1 || outcome == 4 || outcome == 5) {
                        setState(2);
                    } else if (outcome == 8 && tutorialStep >= 0) {
                        // The tutorial goes on after its treasure.
                        board.pieceStates[8] = 2;
                        setState(2);
                    } else {
                        endLevel(outcome == 8);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void beginMove() {
        // One step per ms with moveDuration + 1 steps, held at the last, so the value climbs from
        // 0 to moveDuration and stays there.
        canvas.animators[0].setup(1, 1, canvas.moveDuration + 1, false);
        canvas.animators[0].start(App.time);
        setState(3);
    }

    private void give(int points) {
        board.levelScore += points;
        // scoreDelta keeps only the latest award, for display.
        board.scoreDelta = points;
    }

    private void showCard(int outcome) {
        board.outcome = outcome;
        setState(8);
        canvas.showResult();
    }

    private void arrive() {
        board.arrive();
        canvas.setFocus(board.cursorCell, board.cursorLevel);
        canvas.followFocus();
        int piece = board.cursorPiece();
        // Only one case runs per arrival, in this order: the first portal travel of the level
        // gives 10 points, pieces 4 and 5 cost 30 s, a guardian starts a fight, the treasure gives
        // 100, and the first seen portal and the first ladder cell each show a message once.
        if (travelling && !travelled) {
            travelled = true;
            give(10);
            showCard(piece);
        } else if (piece == 4 || piece == 5) {
            board.timeLeft -= 30;
            board.pieceStates[piece] = 2;
            showCard(piece);
        } else if (Board.isGuardian(piece)) {
            guardian = piece;
            // A hero beats a guardian whose rank is at most the hero's number, so the result is
            // known before the fight is drawn.
            fightWon = board.beats(piece);
            setState(14);
            canvas.prepareFight(board.heroIndex, piece, fightWon);
            canvas.startFight();
            canvas.showInfo(canvas.messages[3][0], 150);
        } else if (piece == 8) {
            give(100);
            showCard(8);
        } else if (!portalSeen && (board.pieceStates[0] == 1 || board.pieceStates[1] == 1)) {
            portalSeen = true;
            setState(10);
            canvas.showMessage(canvas.messages[0]);
        } else if (!ladderSeen && (board.baseTiles[board.cursorLevel][board.cursorCell] & 0x30) != 0) {
            ladderSeen = true;
            setState(11);
            canvas.showMessage(canvas.messages[1]);
        } else {
            setState(2);
        }
    }

    private boolean allScored() {
        for (int i = 0; i < levelScores.length; i++) {
            if (levelScores[i] == 0) {
                return false;
            }
        }
        return true;
    }

    private void endLevel(boolean won) {
        // Taken before the new score so allWon marks only the level that completes the set.
        boolean allBefore = allScored();
        if (won) {
            board.extraScore = board.timeLeft;
            // A win scores 180 plus the points earned plus the seconds left. Earning 160 with 95 s
            // left gives 435, kept only if above the level's best.
            int score = 180 + board.levelScore + board.extraScore;
            if (score > levelScores[level]) {
                levelScores[level] = score;
            }
        }
        heroUnlocked = board.unlock(levelScores);
        allWon = !allBefore && allScored();
        // The end tune plays once, track 2 for a win and 3 for a loss.
        music(won ? 2 : 3, 1);
        setScreen(30);
    }

    private void levelViewKey(int key, int action) {
        // Each key scrolls 8 px, x held within 4..97 and y within 0..137.
        if (action == Canvas.LEFT && canvas.scrollX > 4) {
            canvas.scrollX = Math.max(4, canvas.scrollX - 8);
        } else if (action == Canvas.RIGHT && canvas.scrollX < 97) {
            canvas.scrollX = Math.min(97, canvas.scrollX + 8);
        } else if (action == Canvas.UP && canvas.scrollY > 0) {
            canvas.scrollY = Math.max(0, canvas.scrollY - 8);
        } else if (action == Canvas.DOWN && canvas.scrollY < 137) {
            canvas.scrollY = Math.min(137, canvas.scrollY + 8);
        } else if (key == LEFT_SOFTKEY) {
            // The left softkey goes on to the score; the right skips it to the after-level menu.
            canvas.showScore();
            setScreen(14);
        } else if (key == RIGHT_SOFTKEY) {
            openAfterLevel();
        }
    }

    /** After the score and a new hero: every level won, or the menu. */
    private void afterNews() {
        // The every-level message comes before the menu only when this level completed the set.
        if (allWon) {
            setScreen(27);
            canvas.showMessage(canvas.commonTexts[10]);
        } else {
            openAfterLevel();
        }
    }

    private void openAfterLevel() {
        Menu menu = canvas.mainMenu;
        // Next is enabled only when a next level exists and is open; flags 0 also hide it, and a
        // selection left on it moves to the replay item.
        menu.item(0).flags = level + 1 < levelScores.length && playable(level + 1) ? 3 : 0;
        if (menu.selected.flags != 3) {
            menu.selected = menu.item(1);
        }
        openMenu(13, menu);
    }
}
