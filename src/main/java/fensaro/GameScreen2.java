/*
 * Runs menus, loading screens and round flow as a state machine whose state number lives in
 * GameResources: handleKey turns idle key presses into actions and requests the next state,
 * updateScene polls loads, enforces the loading timeout and builds each state's widget tree on
 * entry, and paintScene draws backgrounds and bars before painting that tree. All screens share
 * one tree rooted at screenMenu, rebuilt through clearScreen and newScreen, and the row arrays
 * that menuIndex walks. Inherited fields carry a game between states; pendingMode and nextMode
 * tell pass-through states 20 and 21 where to go and what to save. wrapText splits zero-terminated
 * texts in textBuffer into line offsets.
 */
package fensaro;

import fensaro.mengine.AnimatedSprite;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.GameResources;
import fensaro.mengine.menu.MultiTapField;
import fensaro.mengine.menu.Widget;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton screen controller. handleKey reacts to input for the current GameResources state,
 * updateScene advances that state, and paintScene draws the background that sits behind the
 * widget tree.
 */
public final class GameScreen2 extends Game {

    /**
     * Start time of the loading timeout that updateScene checks against TIMEOUT_MS; zero means the
     * timeout has fired and is disarmed. In state 2 a firing re-arms it 2000 ms in the future, so
     * after a fire at time t the next one comes only after t + 9000. pauseScene(false) shifts it
     * by the paused time.
     */
    private static long stateTimer = 0L;
    /**
     * Time the menu music was started through playSoundOn, or zero when none is timed.
     * showMainMenu and the music toggle start the tune only while it is zero, and paintScene
     * zeroes it once 26000 ms have passed so a later start can play again.
     */
    private static long musicTimer;
    /**
     * The one instance, made on the first getInstance call.
     */
    private static GameScreen2 instance;

    /**
     * Time at which pauseScene(true) moved the game into pause state 39.
     */
    private long pauseStart;
    /**
     * State that was current when pauseScene(true) took a pause, or -1 before any pause.
     * pauseScene(false) reads it to rebuild the loading screen when the pause interrupted state 2,
     * 3 or 42.
     */
    private int pendingState = -1;
    /**
     * State that the next key press in state 42 requests, or -1 when none; the timeout and resume
     * paths set it to 3 and handleKey resets it after use.
     */
    private int resumeState = -1;

    /**
     * Set when the timeout in updateScene() fires. It allows the text rows on the loading screen.
     */
    private boolean timedOut = false;
    private boolean canSave = false;
    /**
     * Line offsets of text entry 142, wrapped in resource step 1; the loading screen shows these
     * instead of textLines when it is rebuilt after the timeout has fired (stateTimer zero).
     */
    private int[] savedLines;
    /**
     * Set by every handleKey call; showChoice clears it on entry and resyncs its icon frame with
     * menuIndex while it is set.
     */
    boolean redraw = true;

    /**
     * Makes showGameMenu rebuild its screen on the next update even when state 8 is not being
     * entered; showGameMenu clears it after the rebuild.
     */
    static boolean forceRefresh = false;
    /**
     * Sprite id of the loading icon last placed by setupLoadStep, reused when pauseScene,
     * handleKey or the timeout rebuild the loading screen so the same icon stays visible.
     */
    int iconId;
    /**
     * Index into loadSteps of the icon on the loading screen; showSplash starts it at -1 while
     * image list 0 is still loading.
     */
    private int loadStep = 0;
    /**
     * Sprite ids shown in turn on the loading screens. An entry of -1 places named button 141
     * instead of an icon; setupLoadStep and updateScene both check for it.
     */
    private static final int[] loadSteps = {33, 34};
    /**
     * Wrapped help lines for state 25, indexed by currentLevel. loadTexts allocates only index 0
     * of this array and the next two, so currentLevel must be 0 when they are read.
     */
    private int[][] helpTexts = null;
    private int[][] hintTexts = null;
    /**
     * Rank message lines as [level][set][line]; showRanking picks a set from 0 to 5 by the reached
     * rank.
     */
    private int[][][] rankTexts = null;
    /**
     * Line offsets of the loading-screen text; it stays null until resource step 1 allocates it
     * with a single slot.
     */
    private int[][] textLines = null;
    /**
     * Counts finished loadResources steps from 0 to 9; the state 3 bar is resourceStep / 9 of the
     * screen wide, and updateScene leaves state 3 only once it reaches 9. showLevelLoading reuses
     * it as the tick counter of the state 10 load bar.
     */
    private int resourceStep = 0;
    /**
     * Settings item ids. Resource step 5 removes 29 and 28 when no sound is available, so
     * handleKey matches the focused item by value rather than by a fixed index.
     */
    static int[] optionIds = {28, 29, 30, 31, 26, 25};
    /**
     * Mode ids listed by state 11; the chosen one becomes currentMode before the high-score table
     * of state 12 opens.
     */
    static int[] rankedModes = {40, 42, 43, 190};
    /**
     * Main menu item ids; handleKey state 5 maps each one to the state it opens.
     */
    static int[] mainMenuIds = {15, 16, 17, 18, 19, 22};
    /**
     * Full game menu. showGameMenu copies it into gameMenuCurrent, dropping 36 when currentMode is
     * 190, and handleKey state 8 indexes gameMenuCurrent so menuIndex matches the rows on screen.
     */
    static final int[] gameMenuIds = {34, 36, 35, 37};
    static int[] gameMenuCurrent = GameScreen2.gameMenuIds;
    /**
     * Mode choices of state 24; picking 202 sets currentMode to 190.
     */
    static final int[] endMenuIds = {202, 40, 41, 42, 43};
    /**
     * Text slot ids for ten table rows: [row][0] holds the rank number, [row][1] the name and
     * [row][2] the score. Row n's name slot equals 70 + n, the value showResults and
     * showScoreScreen write directly.
     */
    static final int[][] columnIds = {{60, 70, 80}, {61, 71, 81}, {62, 72, 82}, {63, 73, 83}, {64, 74, 84}, {65, 75, 85},
            {66, 76, 86}, {67, 77, 87}, {68, 78, 88}, {69, 79, 89}};
    /**
     * Set when visible content changes. updateScene lays out the tree while it is set, several
     * show methods refresh parts of their screen on it, and paintScene clears it after each paint.
     */
    boolean repaintNeeded;
    /**
     * Set by showLevelLoading once the level's image list has finished loading; until then back
     * leaves state 10, afterwards any key starts the round.
     */
    boolean levelLoaded;
    boolean firstVisit;
    /**
     * False while the name and choice screens are opened from settings, so back and select there
     * return to state 7; nextRound and the unlock checks set it true when a game starts. State 23
     * also uses it to choose between loading the level and returning to state 24.
     */
    boolean hasMore;
    /**
     * One-shot guard shared by many states: work that must run once per visit runs while it is
     * false and sets it true, and the handlers that leave those states set it false again.
     * showTransition uses it to split its work over two updates.
     */
    boolean busy;
    /**
     * Tells showTransition what to save before it moves to pendingMode: 0 saves options, 1 saves
     * only the level state, and any other value is the mode whose name table is saved.
     */
    int nextMode;
    /**
     * Player indexes in display order, filled by sortOrder; four slots for up to four players.
     */
    int[] order;
    /**
     * Number of steps of the state 10 load bar, set to the level image list's entry count plus 1.
     */
    int maxSteps;
    /**
     * Marks unsaved option or player changes, so leaving settings goes through transition state
     * 21, which saves them.
     */
    boolean settingsChanged;
    /**
     * Makes the first key in name entry clear the suggested name before typing.
     */
    private boolean firstEntry;
    /**
     * Counts consecutive action 16 presses in state 13; at 2 the next key picks a rank.
     */
    int cheatStep;
    /**
     * Set in resource step 8 and when the loading screen is switched to state 42; pausing and the
     * pause screen wait for it.
     */
    private boolean loaded;
    /**
     * Set in resource step 1 once textLines exists; the loading screens add text rows only after
     * it, and showExit destroys the MIDlet at once while it is still false.
     */
    private boolean ready;
    /**
     * Multi-tap name field of state 15; handleKey passes it every action other than select and
     * back.
     */
    MultiTapField titleField;
    /**
     * Reused per state: the text row whose y places the bar in state 10, the header row in state
     * 13, and the scrolling column in states 23 and 25. paintScene reads its position and height.
     */
    Widget scrollBar;
    /**
     * Root of the current widget tree; clearScreen nulls it and each screen builder sets a new
     * one.
     */
    Widget screenMenu;
    /**
     * Widget whose meaning varies by state: the loading icon, the loading text in state 10, the
     * choice icon in state 14, or the middle result row in state 22.
     */
    Widget contentMenu;
    /**
     * Soft-key labels made by buildButtons; paintScene sizes the blob behind them from their
     * height, and showTextInput hides okButton while the name is empty.
     */
    Widget okButton;
    Widget cancelButton;
    /**
     * Height of the loading-screen root, nine tenths of the screen; paintScene draws the load bar
     * in the strip below it.
     */
    static int bottomHeight;

    /**
     * Loading-screen timeout, measured from stateTimer.
     */
    private static final long TIMEOUT_MS = 7000;

    /**
     * The first call runs the private constructor, which loads data and requests state 1.
     */
    public static final GameScreen2 getInstance() {
        if (instance == null) {
            instance = new GameScreen2();
        }

        return instance;
    }

    private GameScreen2() {
        Math.max(5, 5);
        repaintNeeded = false;
        levelLoaded = false;
        firstVisit = true;
        hasMore = true;
        busy = false;
        order = new int[4];
        maxSteps = 0;
        settingsChanged = false;
        firstEntry = true;
        cheatStep = 0;
        loaded = false;
        ready = false;
        initialize();
        // Armed after initialize, so the 7000 ms timeout counts from the end of data loading
        // rather than from the start of construction.
        stateTimer = System.currentTimeMillis();
    }

    private void initialize() {
        GameResources.initResourceTable(1);

        // Resource 0 is read from "/data.bin" only when not yet present; its bytes become
        // textBuffer, the buffer every text offset in this class points into.
        if (!GameResources.hasResource(0)) {
            GameResources.loadResource(0, "/data.bin");
        }
        textBuffer = GameResources.getResource(0);
        screenWidth = GameCanvas.getScreenWidth();
        screenHeight = GameCanvas.getScreenHeight();
        // centerX places the soft-key blob drawn by paintScene.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // Example: a 320 pixel high screen gives 288, leaving a 32 pixel strip for the loading
        // bar.
        bottomHeight = screenHeight * 9 / 10;

        // Seeds the shared random source that pickRandomChoice draws from with the current time.
        GameResources.random.setSeed(currentTimeMs());
        // State 1 starts the loading sequence on the first updateScene call.
        GameResources.requestState(1);
        // No music is timed yet, so the first main menu entry starts it.
        musicTimer = 0L;
    }

    /**
     * Pausing (paused true) stores the current state in pendingState and resultCode and moves to
     * state 39. That happens only once loading has finished and only outside states 39 and 4.
     * Resuming (paused false) stops sound, shifts the timeout and may rebuild the loading screen.
     */
    public final void pauseScene(boolean paused) {
        System.out.println("PAUSE CALLED language loadade  = " + loaded + paused);
        // Both pausing and resuming ask for a repaint.
        repaintNeeded = true;

        if (!paused) {
            System.out.println("stateRRRRRRR " + GameResources.getCurrentState());

            // A pause taken in state 2 rewraps entry 12 into the current line list on resume.
            if (pendingState == 2) {
                textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
            }
            // Resuming stops any sound still playing.
            stopSound();
            // Only a pause that was taken shifts the timeout; one refused while loading sets no
            // pauseStart.
            if (stateTimer != 0 && pauseStart != 0) {
                // Worked example: paused at 10000 and resumed at 13000, a stateTimer of 5000
                // becomes 8000, so the same part of the timeout remains.
                stateTimer += (System.currentTimeMillis() - pauseStart);
                // Zeroing pauseStart keeps a second resume from adding the same pause again.
                pauseStart = 0;
            }
            // After a pause in state 3, once the timeout has fired, the loading screen is rebuilt
            // with the earlier icon and savedLines, and the method returns without any state
            // change.
            if (pendingState == 3 && stateTimer == 0) {
                System.out.println("========================================================");
                clearScreen();
                screenMenu = Widget.createRoot(0, 0, screenWidth, bottomHeight);
                focusedMenu = Widget.createColumn(screenMenu);

                AnimatedSprite icon = new AnimatedSprite(iconId);

                contentMenu = Widget.createCustom(focusedMenu, icon);

                if (stateTimer == 0) {
                    textLines[currentLevel] = savedLines;
                    menuItemsB = new Widget[textLines[currentLevel].length];
                    for (int j = 0; j < menuItemsB.length; j++) {
                        menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                    }
                }

                screenMenu.markDirty();
                return;
            }
            // A pause taken in state 42 rebuilds the loading screen, adds the wrapped lines of
            // entries 12 and 213 as label rows, and requests state 42 again with resumeState 3, so
            // the next key press returns to state 3.
            if (pendingState == 42) {
                System.out.println("================================================333333");
                clearScreen();
                screenMenu = Widget.createRoot(0, 10, screenWidth, bottomHeight);
                focusedMenu = Widget.createColumn(screenMenu);

                AnimatedSprite icon = new AnimatedSprite(iconId);

                contentMenu = Widget.createCustom(focusedMenu, icon);

                textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                // Each block wraps one entry into textLines and appends its lines to focusedMenu;
                // menuItemsB holds the widgets of the latest block.
                menuItemsB = new Widget[textLines[currentLevel].length];
                for (int j = 0; j < menuItemsB.length; j++) {
                    menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                }
                textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                menuItemsB = new Widget[textLines[currentLevel].length];
                for (int j = 0; j < menuItemsB.length; j++) {
                    menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                }
                textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 213), screenWidth - 8);
                menuItemsB = new Widget[textLines[currentLevel].length];
                for (int j = 0; j < menuItemsB.length; j++) {
                    menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                }
                textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                menuItemsB = new Widget[textLines[currentLevel].length];
                for (int j = 0; j < menuItemsB.length; j++) {
                    menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                }
                textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                menuItemsB = new Widget[textLines[currentLevel].length];
                for (int j = 0; j < menuItemsB.length; j++) {
                    menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                }
                textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                menuItemsB = new Widget[textLines[currentLevel].length];
                for (int j = 0; j < menuItemsB.length; j++) {
                    menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                }
                textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                menuItemsB = new Widget[textLines[currentLevel].length];
                for (int j = 0; j < menuItemsB.length; j++) {
                    menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                }
                textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                menuItemsB = new Widget[textLines[currentLevel].length];
                for (int j = 0; j < menuItemsB.length; j++) {
                    menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                }
                textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                menuItemsB = new Widget[textLines[currentLevel].length];
                for (int j = 0; j < menuItemsB.length; j++) {
                    menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                }
                screenMenu.markDirty();
                // Re-arms timer 0 with the same 1500 the loading states use before they poll
                // checkTimer.
                Game.setTimerOffset(0, 1500);
                GameResources.requestState(42);
                resumeState = 3;
                // Marks loading as done, which allows later pauses.
                loaded = true;
                return;
            }
        } else if (GameResources.getCurrentState() != 39 && GameResources.getCurrentState() != 4 && loaded) {
            pendingState = GameResources.getCurrentState();
            // resultCode gets the same state: handleKey state 39 requests it on resume, and
            // updateScene state 3 rebuilds the icon screen while it is nonzero.
            resultCode = GameResources.getCurrentState();
            GameResources.requestState(39);
            // Recorded so the resume branch can push stateTimer forward by the paused time.
            pauseStart = System.currentTimeMillis();
        }
    }

    public final void handleKey(int key, boolean pressed) {
        // showChoice uses this flag to resync its icon after any key.
        redraw = true;
        System.out.println("State WHy , ui dunno " + GameResources.getCurrentState() + "  " + key);
        // While state 42 waits, any press requests resumeState and rebuilds the loading screen
        // with the current icon; the savedLines rows appear only once the timeout has fired.
        if (GameResources.getCurrentState() == 42 && pressed && resumeState >= 0) {
            System.out.println("HEREEEEEEE " + resumeState);
            GameResources.requestState(resumeState);
            System.out.println("cn state = " + GameResources.getCurrentState());
            resumeState = -1;
            clearScreen();
            screenMenu = Widget.createRoot(0, 0, screenWidth, bottomHeight);
            focusedMenu = Widget.createColumn(screenMenu);
            AnimatedSprite icon = new AnimatedSprite(iconId);
            contentMenu = Widget.createCustom(focusedMenu, icon);
            if (stateTimer == 0) {
                textLines[currentLevel] = savedLines;
                menuItemsB = new Widget[textLines[currentLevel].length];
                for (int j = 0; j < menuItemsB.length; j++) {
                    menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                }
                screenMenu.markDirty();
                Game.setTimerOffset(0, 1500);
            }
        }
        // Only presses are handled, and only while GameResources reports the state as idle.
        if (pressed && GameResources.isStateIdle()) {
            int state = GameResources.getCurrentState();
            // mapSoftKey yields the actions used below: -1 selects, -4 goes back, 64 and 4096 move
            // focus up and down, and 256 and 1024 change the focused value in states 7 and 8.
            int action = mapSoftKey(key);
            // swapped soft keys exchange select and back
            if (swapSoftKeys) {
                if (action == -4) {
                    action = -1;
                } else if (action == -1) {
                    action = -4;
                }
            }
            // Outside states 15 and 35 action 512 becomes select; likewise 65536 becomes select
            // outside state 10.
            if (action == 512 && state != 15 && state != 35) {
                action = -1;
            }
            if (action == 65536 && state != 10) {
                action = -1;
            }
            // A leading -1 stops the focus move after the switch from calling refreshMenu, so
            // states that set no list keep their focus.
            int[] items = {-1};
            // break menu leaves the switch at once but still runs the focus move that follows it.
            menu: switch (GameResources.getCurrentState()) {
                case 5:
                    items = mainMenuIds;
                    if (action == -1) {
                        // Each item id opens a state: 15 the game menu (8), 16 the high-score mode
                        // list (11), 17 the end menu (24), 18 settings (7), 19 help (25), and 22
                        // state 6.
                        switch (mainMenuIds[menuIndex]) {
                            case 15:
                                GameResources.requestState(8);
                                break;
                            case 16:
                                alternateMenu = false;
                                GameResources.requestState(11);
                                break;
                            case 17:
                                GameResources.requestState(24);
                                break;
                            case 18:
                                // settingsChanged starts false so leaving unchanged settings skips
                                // the save.
                                settingsChanged = false;
                                GameResources.requestState(7);
                                break;
                            case 19:
                                GameResources.requestState(25);
                                break;
                            case 22:
                                // pendingMode 5 makes back from state 6 return to the main menu.
                                pendingMode = 5;
                                GameResources.requestState(6);
                                break;
                            default:
                                break;
                        }
                    }
                    // Back from the main menu also opens state 6, as item 22 does.
                    if (action == -4) {
                        busy = false;
                        pendingMode = 5;
                        GameResources.requestState(6);
                    }
                    break;
                case 6:
                    items = sideMenuIds;
                    if (action == -1) {
                        // Item 4 calls restartGame; any other select is treated as back and
                        // returns to pendingMode.
                        if (sideMenuIds[menuIndex] == 4) {
                            restartGame();
                        } else {
                            action = -4;
                        }
                    }
                    if (action == -4) {
                        GameResources.requestState(pendingMode);
                    }
                    break;
                case 7: {
                    items = optionIds;
                    switch (action) {
                        // Back leaves settings: with changes it goes through state 21, where
                        // nextMode 0 saves options, then to pendingMode 5; without changes it goes
                        // straight to the main menu.
                        case -4:
                            nextMode = 0;
                            pendingMode = 5;
                            if (settingsChanged) {
                                GameResources.requestState(21);
                                break menu;
                            }
                            GameResources.requestState(pendingMode);
                            break menu;
                        case -1:
                            // hasMore false and player 1 make the name and choice screens edit
                            // player 1 and return here.
                            hasMore = false;
                            selectedPlayer = 1;
                            switch (optionIds[menuIndex]) {
                                case 25:
                                    GameResources.requestState(15);
                                    break;
                                case 26:
                                    GameResources.requestState(14);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Select, 256 and 1024 all fall through to the toggles below, so any of
                        // them flips the focused option; other actions leave the switch.
                        case 256:
                        case 1024:
                            break;
                        default:
                            break menu;
                    }
                    // Each toggle flips its flag, relabels the row with text 193 when on or 194
                    // when off, repaints, and marks settings as changed so leaving saves them.
                    if (items[menuIndex] == 30) {
                        vibrationOn = !vibrationOn;
                        toggleItems[menuIndex].setItemText(102, vibrationOn ? 193 : 194);
                        screenMenu.markDirty();
                        settingsChanged = true;
                        break;
                    }
                    if (items[menuIndex] == 29) {
                        System.out.println("1");
                        musicOn = !musicOn;
                        if (soundAvailable) {
                            System.out.println("2");
                            if (musicOn) {
                                System.out.println("3");
                                System.out.println("timee = " + musicTimer);
                                // Music starts only when musicTimer is zero, so a tune already
                                // timed is not restarted; turning music off stops it and zeroes
                                // the timer.
                                if (musicTimer == 0L) {
                                    System.out.println("playin");
                                    playSoundOn(countdownSoundId, true);
                                    musicTimer = System.currentTimeMillis();
                                }
                            } else {
                                stopSound();
                                musicTimer = 0L;
                            }
                        }
                        toggleItems[menuIndex].setItemText(102, musicOn ? 193 : 194);
                        screenMenu.markDirty();
                        settingsChanged = true;
                        break;
                    }
                    if (items[menuIndex] == 28) {
                        soundOn = !soundOn;
                        toggleItems[menuIndex].setItemText(102, soundOn ? 193 : 194);
                        screenMenu.markDirty();
                        settingsChanged = true;
                        break;
                    }
                    if (items[menuIndex] == 31) {
                        hintsOn = !hintsOn;
                        toggleItems[menuIndex].setItemText(102, hintsOn ? 193 : 194);
                        screenMenu.markDirty();
                        settingsChanged = true;
                    }
                    break;
                }
                case 8: {
                    items = gameMenuCurrent;
                    // step stays -1 for 256 because break adjust skips the assignment; 1024 and
                    // select reach step = 1.
                    int step = -1;
                    adjust: {
                        switch (action) {
                            case -4:
                                selectedPlayer = 1;
                                GameResources.requestState(5);
                                break menu;
                            case -1:
                                // Item 34 opens mode select, 35 starts a new run through the hints
                                // screen (or at once in mode 190), and 36 continues a saved run.
                                switch (gameMenuCurrent[menuIndex]) {
                                    case 34:
                                        alternateMenu = false;
                                        GameResources.requestState(9);
                                        break;
                                    case 35:
                                        loadLevelIndex();
                                        if (currentMode != 190) {
                                            GameResources.requestState(26);
                                            break;
                                        }
                                        startNewGame();
                                        break;
                                    case 36:
                                        loadLevelIndex();
                                        if (currentMode != 190) {
                                            repaintNeeded = true;
                                            // loadLevelState restores the saved run; while
                                            // selectedPlayer is below playerCount the run resumes
                                            // at level loading (state 10), otherwise nextStage
                                            // picks the following state. In mode 190 this item
                                            // does nothing.
                                            loadLevelState();
                                            alternateMenu = true;
                                            if (playerCount > selectedPlayer) {
                                                GameResources.requestState(10);
                                            } else {
                                                GameResources.requestState(nextStage());
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 256:
                                break adjust;
                            case 1024:
                                break;
                            default:
                                break menu;
                        }
                        step = 1;
                    }
                    // player count cycles through 1..4
                    if (items[menuIndex] == 37) {
                        // Worked example: at 4, 1024 gives 5, which wraps to 1; at 1, 256 gives 0,
                        // which wraps to 4.
                        playerCount += step;
                        playerCount = playerCount > 4 ? 1 : playerCount < 1 ? 4 : playerCount;
                        // The count's single digit is written straight into the text buffer at the
                        // offset of entry 196; one byte suffices because the count stays within 1
                        // to 4.
                        textBuffer[GameResources.readOffsetEntry(102, 196)] = (byte) String.valueOf(playerCount).charAt(0);
                        repaintNeeded = true;
                    }
                    break;
                }
                case 9:
                    items = levelIds;
                    if (action == -4) {
                        GameResources.requestState(8);
                    }
                    if (action == -1) {
                        // lastMode and currentMode both take the chosen mode; nextStage advances
                        // them later.
                        lastMode = levelIds[menuIndex];
                        currentMode = lastMode;
                        selectedPlayer = 1;
                        // Mode 41 picks a random choice that differs from the current HUD frame.
                        if (currentMode == 41) {
                            pickRandomChoice();
                        }
                        // With several players nextRound walks through name entry; a pending
                        // unlock shows state 23 before loading.
                        if (playerCount > 1) {
                            nextRound();
                            break;
                        }
                        if (consumeUnlock(false)) {
                            hasMore = true;
                            GameResources.requestState(23);
                            break;
                        }
                        GameResources.requestState(10);
                    }
                    break;
                case 10:
                    // Back is allowed only until the level has loaded; it returns to the menu the
                    // run came from and unloads the level's image list.
                    if (action == -4 && !levelLoaded) {
                        busy = false;
                        if (alternateMenu) {
                            GameResources.requestState(8);
                        } else {
                            GameResources.requestState(9);
                        }
                        unloadImageList(levelImageLists[levelIndex() - 1]);
                        break;
                    }
                    // Once loaded, any idle key starts the round: several players go to the round
                    // intro (19); one player has prepareRound reset the score and call
                    // changeScene, and state 20 then requests pendingMode, 13 or 27 in mode 41.
                    if (levelLoaded) {
                        busy = false;
                        visibleFlag = false;
                        if (playerCount > 1) {
                            GameResources.requestState(19);
                            break;
                        }
                        pendingMode = 13;
                        if (lastMode == 41) {
                            pendingMode = 27;
                        }
                        prepareRound();
                        GameResources.requestState(20);
                    }
                    break;
                case 11:
                    items = rankedModes;
                    if (action == -4) {
                        GameResources.requestState(5);
                        break;
                    }
                    if (action == -1) {
                        currentMode = items[menuIndex];
                        GameResources.requestState(12);
                    }
                    break;
                case 12: {
                    // With entries loaded, items gets one slot per page so up and down wrap over
                    // pages; with none it stays {-1}, a single page.
                    int count = loadedCount;
                    if (count > 0) {
                        // The -1 keeps refreshMenu from running.
                        items = new int[pageCount(count)];
                        items[0] = -1;
                    }
                    if (action == -4) {
                        busy = false;
                        GameResources.requestState(11);
                    }
                    break;
                }
                case 13: {
                    int count = loadedCount;
                    items = new int[pageCount(count)];
                    items[0] = -1;
                    // in admin mode two presses of 16 followed by a digit key jump to a given rank
                    if (pauseRequested) {
                        if (cheatStep == 2) {
                            // Keys map to ranks (32 to 0, 64 to 31, 128 to 20, 256 to 5, 512 to 3,
                            // 1024 to 2, 2048 to 1); any other key leaves the rank unchanged and
                            // resets the sequence.
                            int rank = selectedIndex;
                            switch (action) {
                                case 32:
                                    rank = 0;
                                    break;
                                case 64:
                                    rank = 31;
                                    break;
                                case 128:
                                    rank = 20;
                                    break;
                                case 256:
                                    rank = 5;
                                    break;
                                case 512:
                                    rank = 3;
                                    break;
                                case 1024:
                                    rank = 2;
                                    break;
                                case 2048:
                                    rank = 1;
                                    break;
                                default:
                                    break;
                            }
                            // A new rank re-enters state 13 through state 20 with busy already
                            // true, so showRanking skips inserting the score and shows the chosen
                            // rank.
                            if (rank != selectedIndex) {
                                selectedIndex = rank;
                                busy = true;
                                pendingMode = 13;
                                GameResources.requestState(20);
                            } else {
                                cheatStep = 0;
                            }
                        } else if (action == 16) {
                            cheatStep++;
                        } else {
                            cheatStep = 0;
                        }
                    }
                    // Select leaves the ranking unless a rank key is awaited: several players save
                    // the name table through state 21 and continue to 22 or 19, one player goes
                    // through advanceAfterResult.
                    if (cheatStep != 2 && action == -1) {
                        busy = false;
                        if (playerCount > 1) {
                            if (alternateMenu) {
                                pendingMode = 22;
                            } else {
                                pendingMode = 19;
                            }
                            nextMode = currentMode;
                            GameResources.requestState(21);
                            break;
                        }
                        if (alternateMenu && currentMode != 190) {
                            // A full run unloads the finished level's images here, except in mode
                            // 190.
                            unloadImageList(levelImageLists[levelIndex() - 1]);
                        }
                        firstVisit = true;
                        advanceAfterResult();
                    }
                    break;
                }
                case 14:
                    // Rows of the choice menu; row i maps to sprite frame
                    // levelPalette[currentLevel][1][i].
                    items = levelPalette[currentLevel][0];
                    // Back in multiplayer returns to the same player's name entry; from settings
                    // it returns to state 7.
                    if (action == -4 && playerCount > 1) {
                        GameResources.requestState(15);
                        break;
                    }
                    if (action == -4 && !hasMore) {
                        GameResources.requestState(7);
                        break;
                    }
                    if (action == -1) {
                        int frame = 0;
                        // Rows past the frame table fall back to frame 0; the HUD sprite changes,
                        // and settings count as changed, only when the frame differs.
                        if (menuIndex < levelPalette[currentLevel][1].length) {
                            frame = levelPalette[currentLevel][1][menuIndex];
                        }
                        if (currentHudSprite().getCurrentFrame() != frame) {
                            settingsChanged = true;
                            currentHudSprite().setCurrentFrame(frame);
                        }
                        // A pending store change saves through state 21 and goes to the main menu;
                        // otherwise a new game moves to the next player and settings return to
                        // state 7.
                        if (storeChanged) {
                            pendingMode = 5;
                            nextMode = 0;
                            GameResources.requestState(21);
                            break;
                        }
                        if (hasMore) {
                            nextRound();
                            break;
                        }
                        GameResources.requestState(7);
                    }
                    break;
                case 15:
                    // Back from name entry: from settings it returns to state 7; in multiplayer
                    // players 1 and 2 return to the menu they came from, and later players step
                    // back to the previous player's choice screen. With one player and hasMore
                    // set, back does nothing.
                    if (action == -4) {
                        if (!hasMore) {
                            GameResources.requestState(7);
                            break;
                        }
                        if (playerCount > 1) {
                            if (selectedPlayer <= 2) {
                                if (alternateMenu) {
                                    GameResources.requestState(8);
                                    break;
                                }
                                GameResources.requestState(9);
                                break;
                            }
                            selectedPlayer--;
                            GameResources.requestState(14);
                        }
                        break;
                    }
                    if (action == -1) {
                        String s;
                        // The typed name is read back from text slot 211; an empty name is
                        // ignored.
                        if ((s = GameResources.readString(GameResources.readOffsetEntry(102, 211))).length() >= 1) {
                            if (selectedPlayer == 1) {
                                // For player 1 the name is compared with a fixed literal, and the
                                // result sets pauseRequested, which enables the rank keys of state
                                // 13.
                                pauseRequested = s.equals("Admj");
                            }
                            playerNames[selectedPlayer - 1] = s;
                            settingsChanged = true;
                            if (hasMore) {
                                GameResources.requestState(14);
                                break;
                            }
                            GameResources.requestState(7);
                        }
                        break;
                    }
                    // the first typed key replaces the suggested name
                    if (firstEntry) {
                        firstEntry = false;
                        textBuffer[GameResources.readOffsetEntry(102, 211)] = 0;
                        screenMenu.markDirty();
                    }
                    // Every other action goes to the multi-tap field as a typed key.
                    titleField.handleKey(action);
                    repaintNeeded = true;
                    break;
                case 17:
                    // Select after results: a full run goes to the score screen (38), otherwise to
                    // the stats screen (18).
                    if (action == -1) {
                        busy = false;
                        if (alternateMenu) {
                            GameResources.requestState(38);
                            break;
                        }
                        GameResources.requestState(18);
                    }
                    break;
                case 18:
                    items = sideMenuIds;
                    if (action == -1) {
                        // Item 4 replays: several players restart at the round intro with
                        // selectedPlayer 0, which showRound raises to 1; one player starts the
                        // next round at once. Any other item unloads the level and returns to the
                        // game menu.
                        if (sideMenuIds[menuIndex] == 4) {
                            if (playerCount > 1) {
                                selectedPlayer = 0;
                                GameResources.requestState(19);
                                break;
                            }
                            pendingMode = 13;
                            if (lastMode == 41) {
                                pendingMode = 27;
                            }
                            prepareRound();
                            GameResources.requestState(20);
                            break;
                        }
                        unloadImageList(levelImageLists[levelIndex() - 1]);
                        GameResources.requestState(8);
                    }
                    break;
                case 19:
                    // Same round start as in state 10, with the state requested before
                    // prepareRound runs.
                    if (action == -1) {
                        busy = false;
                        pendingMode = 13;
                        if (lastMode == 41) {
                            pendingMode = 27;
                        }
                        GameResources.requestState(20);
                        prepareRound();
                    }
                    break;
                case 22:
                    // Back is allowed with one player or before the last player; it unloads the
                    // level and returns to the game menu.
                    if (action == -4 && (playerCount == 1 || selectedPlayer < playerCount)) {
                        unloadImageList(levelImageLists[levelIndex() - 1]);
                        busy = false;
                        GameResources.requestState(8);
                    }
                    // Select continues: several players go to the round intro, one player to
                    // whatever nextStage picks.
                    if (action == -1) {
                        busy = false;
                        if (playerCount > 1) {
                            GameResources.requestState(19);
                            break;
                        }
                        GameResources.requestState(nextStage());
                    }
                    break;
                case 23:
                    // The event info lines for the current level index, scrolled seven at a time.
                    items = levelData[currentLevel][levelIndex()];
                    // Select with hasMore clears the pending unlock flag, saving it, and loads the
                    // level.
                    if (action == -1 && hasMore) {
                        consumeUnlock(true);
                        GameResources.requestState(10);
                        break;
                    }
                    // Back goes to state 24 when the info was opened from the end menu, otherwise
                    // to mode select or the game menu, whichever the run started from.
                    if (action == -4 && !hasMore) {
                        GameResources.requestState(24);
                        break;
                    }
                    if (action == -4 && hasMore && !alternateMenu) {
                        GameResources.requestState(9);
                        break;
                    }
                    if (action == -4 && hasMore && alternateMenu) {
                        GameResources.requestState(8);
                    }
                    break;
                case 24:
                    items = endMenuIds;
                    pendingMode = 24;
                    if (action == -4) {
                        GameResources.requestState(5);
                    }
                    if (action == -1) {
                        hasMore = false;
                        // The chosen id becomes currentMode, with 202 giving 190; hasMore false
                        // makes back from state 23 return here.
                        currentMode = endMenuIds[menuIndex];
                        if (currentMode == 202) {
                            currentMode = 190;
                        }
                        GameResources.requestState(23);
                    }
                    break;
                case 25:
                    // Help lines, scrolled by the focus move below.
                    items = helpTexts[currentLevel];
                    if (action == -4) {
                        GameResources.requestState(5);
                    }
                    break;
                case 26:
                    items = sideMenuIds;
                    if (action == -1) {
                        // Item 4 starts a new run; any other select acts as back to the game menu.
                        if (sideMenuIds[menuIndex] == 4) {
                            startNewGame();
                        } else {
                            action = -4;
                        }
                    }
                    if (action == -4) {
                        GameResources.requestState(8);
                    }
                    break;
                case 27:
                    // Select after mode 41's final screen: in multiplayer a full run saves through
                    // state 21 and other games go to the round intro; one player goes through
                    // advanceAfterResult. Back in a full run saves the level state through 21 and
                    // returns to the game menu.
                    if (action == -1) {
                        busy = false;
                        if (playerCount > 1) {
                            if (alternateMenu) {
                                pendingMode = 22;
                                nextMode = 1;
                                GameResources.requestState(21);
                                break;
                            }
                            GameResources.requestState(19);
                            break;
                        }
                        advanceAfterResult();
                        break;
                    }
                    if (action == -4 && alternateMenu) {
                        busy = false;
                        pendingMode = 8;
                        nextMode = 1;
                        GameResources.requestState(21);
                    }
                    break;
                case 38:
                    // pendingMode 0 means no key acted, so nothing below runs.
                    pendingMode = 0;
                    // Back is offered only while levels remain; select asks nextStage for the
                    // following state.
                    if (action == -4 && levelIndex() < levelIds.length) {
                        pendingMode = 8;
                    }
                    if (action == -1) {
                        pendingMode = nextStage();
                    }
                    if (pendingMode != 0) {
                        busy = false;
                        // When levelIndex() is 0, each player's total time is copied into the
                        // scores and inserted player by player into the loaded name table, which
                        // state 21 then saves for currentMode.
                        if (levelIndex() == 0) {
                            playerScores[0] = playerTimes[0];
                            playerScores[1] = playerTimes[1];
                            playerScores[2] = playerTimes[2];
                            playerScores[3] = playerTimes[3];
                            loadLevelNames();
                            selectedPlayer = 1;
                            while (selectedPlayer <= playerCount) {
                                insertScore();
                                selectedPlayer++;
                            }
                            nextMode = currentMode;
                            GameResources.requestState(21);
                            break;
                        }
                        GameResources.requestState(pendingMode);
                    }
                    break;
                case 39:
                    // Select resumes the state saved in resultCode by pauseScene(true).
                    if (action == -1) {
                        pauseScene(false);
                        GameResources.requestState(resultCode);
                        // The soft-key setting is read again after resuming.
                        loadSoftKeyOption();
                    }
                    break;
                case 40:
                    if (action == -1) {
                        // Select confirms exit by destroying the MIDlet.
                        GameResources.getMidlet().notifyDestroyed();
                    }
                    break;
                default:
                    break;
            }
            // Up from the first row wraps to the last and down from the last wraps to the first:
            // with 6 items and menuIndex 0, an up press gives 5.
            int target = menuIndex;
            if (action == 64) {
                if (--target < 0) {
                    target = items.length - 1;
                }
            } else if (action == 4096) {
                target++;
                if (target >= items.length) {
                    target = 0;
                }
            }
            if (target != menuIndex) {
                if (GameResources.getCurrentState() != 23 && GameResources.getCurrentState() != 25) {
                    if (GameResources.getCurrentState() != 13 && GameResources.getCurrentState() != 12) {
                        // A leading -1 in items marks a screen whose focus must not move through
                        // refreshMenu.
                        if (items[0] != -1) {
                            // refreshMenu gets the old index after menuIndex already holds the new
                            // one.
                            int previous = menuIndex;
                            menuIndex = target;
                            refreshMenu(screenMenu, items, previous);
                            screenMenu.markDirty();
                        }
                    } else {
                        // Ranking and list states page through loadedCount entries. There
                        // menuIndex is a page number shown by updateListItems, not a row.
                        menuIndex = target;
                        updateListItems();
                        screenMenu.markDirty();
                    }
                } else if (Math.abs(target - menuIndex) == 1 && target <= items.length - 7) {
                    menuIndex = target;
                    updateScrollList(items);
                    screenMenu.markDirty();
                }
                // Set whenever a move was attempted, even when the screen refused it.
                repaintNeeded = true;
            }
        }
    }

    public final void handleDirection(int x, int y) {
        // In the name entry state directions are not forwarded to handleDpad, so only handleKey
        // feeds the text field.
        if (GameResources.getCurrentState() != 15) {
            System.out.println("one " + GameResources.getCurrentState());
            handleDpad(x, y);
        }
        System.out.println("Two");
    }

    public final boolean updateScene() {
        // A firing sets timedOut, which lets the loading screen add its text rows.
        if (stateTimer != 0 && System.currentTimeMillis() - stateTimer > TIMEOUT_MS) {
            timedOut = true;

            // In state 2 the timeout is re-armed 2000 ms ahead rather than disarmed.
            if (GameResources.getCurrentState() == 2) {
                stateTimer = System.currentTimeMillis() + 2000L;
            } else {
                stateTimer = 0L;
                // In state 3 the loading screen is rebuilt with its text lines, switched to state
                // 42 with resumeState 3, and marked loaded; a key press then returns to state 3.
                if (GameResources.getCurrentState() == 3) {
                    clearScreen();
                    screenMenu = Widget.createRoot(0, 0, screenWidth, bottomHeight);
                    focusedMenu = Widget.createColumn(screenMenu);

                    AnimatedSprite icon = new AnimatedSprite(iconId);

                    contentMenu = Widget.createCustom(focusedMenu, icon);

                    textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                    menuItemsB = new Widget[textLines[currentLevel].length];
                    for (int j = 0; j < menuItemsB.length; j++) {
                        menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                    }
                    textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                    menuItemsB = new Widget[textLines[currentLevel].length];
                    for (int j = 0; j < menuItemsB.length; j++) {
                        menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                    }
                    textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 213), screenWidth - 8);
                    menuItemsB = new Widget[textLines[currentLevel].length];
                    for (int j = 0; j < menuItemsB.length; j++) {
                        menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                    }
                    textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                    menuItemsB = new Widget[textLines[currentLevel].length];
                    for (int j = 0; j < menuItemsB.length; j++) {
                        menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                    }
                    textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                    menuItemsB = new Widget[textLines[currentLevel].length];
                    for (int j = 0; j < menuItemsB.length; j++) {
                        menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                    }
                    textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                    menuItemsB = new Widget[textLines[currentLevel].length];
                    for (int j = 0; j < menuItemsB.length; j++) {
                        menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                    }
                    textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                    menuItemsB = new Widget[textLines[currentLevel].length];
                    for (int j = 0; j < menuItemsB.length; j++) {
                        menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                    }
                    textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                    menuItemsB = new Widget[textLines[currentLevel].length];
                    for (int j = 0; j < menuItemsB.length; j++) {
                        menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                    }
                    textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                    menuItemsB = new Widget[textLines[currentLevel].length];
                    for (int j = 0; j < menuItemsB.length; j++) {
                        menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                    }

                    screenMenu.markDirty();
                    Game.setTimerOffset(0, 1500);
                    GameResources.requestState(42);

                    resumeState = 3;
                    loaded = true;
                }
            }
        }

        int state = GameResources.getCurrentState();

        // Every state is entered with focus on its first row, before the builders below read
        // menuIndex.
        if (GameResources.isStateEntering()) {
            menuIndex = 0;
        }

        switch (state) {
            case 1:
                // The busy guard makes the load request happen only once. Image lists 0, 3 and 6 of
                // set 0 are loaded later: list 0 here, list 3 in state 2, list 6 at resource step 3.
                if (!busy) {
                    busy = true;
                    GameResources.loadImageData(0);
                    GameResources.restartImageList(0, 0);
                    GameResources.restartImageList(0, 3);
                    GameResources.restartImageList(0, 6);
                }

                // Each frame loads the next group of list 0 until the call reports the list done;
                // then timer 0 is armed and state 2 follows. Nothing loads while visibleFlag is
                // set.
                if (!visibleFlag && GameResources.loadNextImageGroup(0, 0)) {
                    busy = false;
                    Game.setTimerOffset(0, 1500);
                    GameResources.requestState(2);
                }
                break;
            case 2:
                // Entering state 2 shows the first loadSteps icon and arms timer 0.
                if (GameResources.isStateEntering()) {
                    loadStep = 0;
                    setupLoadStep();
                    Game.setTimerOffset(0, 1500);
                }

                // State 3 follows only when list 3 has loaded and timer 0 reports done, so the
                // first icon stays up at least for the timer.
                if (!visibleFlag && GameResources.loadNextImageGroup(0, 3) && Game.checkTimer(0)) {
                    busy = false;
                    GameResources.requestState(3);
                }
                break;
            case 3:
                // Entering state 3 after a pause (resultCode nonzero) rebuilds the current icon
                // screen instead of loading; otherwise one loadResources step runs per frame.
                if (GameResources.isStateEntering() && resultCode != 0) {
                    resultCode = 0;
                    setupLoadStep();
                } else if (!visibleFlag) {
                    loadResources();
                }
                // Loading ends while activeFlag is clear, the last icon is shown, resourceStep has
                // reached 9 and timer 0 is done: a store change leads to name entry (15),
                // otherwise to the main menu (5).
                if (!activeFlag && loadStep >= loadSteps.length - 1 && resourceStep >= 9 && Game.checkTimer(0)) {
                    busy = false;
                    if (state == 42) {
                        if (storeChanged) {
                            repaintNeeded = true;
                            screenMenu.setEnabled(false);
                            resumeState = 15;
                        } else {
                            resumeState = 5;
                        }
                    } else if (storeChanged) {
                        GameResources.requestState(15);
                    } else {
                        GameResources.requestState(5);
                    }
                }
                // Each expiry of timer 0 moves to the next icon; reaching the last icon adds a
                // stack to focusedMenu instead of re-arming the timer.
                if (loadStep < loadSteps.length - 1 && Game.checkTimer(0)) {
                    loadStep++;
                    if (loadSteps[loadStep] != -1) {
                        setupLoadStep();
                    }
                    if (loadStep != loadSteps.length - 1) {
                        Game.setTimerOffset(0, 1500);
                    } else {
                        Widget.createStack(focusedMenu);
                    }
                }
                // Once texts are ready and no rows are shown, the last icon screen gains its rows,
                // built from textLines after the timeout.
                if (loadStep == loadSteps.length - 1 && menuItemsB == null && ready) {
                    System.out.println("state " + GameResources.getCurrentState());
                    if (GameResources.getCurrentState() == 42) {
                        textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 213), screenWidth - 8);
                    }
                    if (loadSteps[loadStep] == -1) {
                        clearScreen();
                        screenMenu = Widget.createRoot(0, 0, screenWidth, bottomHeight);
                        focusedMenu = Widget.createColumn(screenMenu);
                        Game.createNamedButton(focusedMenu, 141, 1, 0);
                    }
                    if (timedOut) {
                        menuItemsB = new Widget[textLines[currentLevel].length];
                        for (int j = 0; j < menuItemsB.length; j++) {
                            menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                        }
                    }
                    screenMenu.markDirty();
                    Game.setTimerOffset(0, 1500);
                }
                if (activeFlag && loaded) {
                    activeFlag = false;
                }
                break;
            case 4:
                showSplash();
                break;
            case 5:
                showMainMenu();
                break;
            case 6:
                showAbout();
                break;
            case 7:
                showSettings();
                break;
            case 8:
                showGameMenu();
                break;
            case 9:
                showModeSelect();
                break;
            case 10:
                showLevelLoading();
                break;
            case 11:
                showLevelSelect();
                break;
            case 12:
                showHighScores();
                break;
            case 13:
                showRanking();
                break;
            case 14:
                showChoice();
                break;
            case 15:
                showTextInput();
                break;
            case 17:
                showResults();
                break;
            case 18:
                showStats();
                break;
            case 19:
                showRound();
                break;
            case 20:
                clearScreen();
                if (GameResources.isStateIdle()) {
                    GameResources.requestState(pendingMode);
                }
                break;
            case 21:
                showTransition();
                break;
            case 22:
                showResultScreen();
                break;
            case 23:
                showEventInfo();
                break;
            case 24:
                showEnd();
                break;
            case 25:
                showHelp();
                break;
            case 26:
                showHints();
                break;
            case 27:
                showFinal();
                break;
            case 38:
                showScoreScreen();
                break;
            case 39:
                showPaused();
                break;
            case 40:
                showExit();
                break;
            default:
                break;
        }

        // The tree is laid out again on entry to a state or after a content change.
        if ((GameResources.isStateEntering() || repaintNeeded) && screenMenu != null) {
            screenMenu.validate();
        }

        // A dirty store is flushed and deleted, then the exit confirmation (state 40) opens; the
        // state check stops the request from repeating there.
        if (isStoreDirty() && GameResources.getCurrentState() != 40) {
            flushStore();
            deleteStore();
            GameResources.requestState(40);
        }

        // The frame loop always continues.
        return true;
    }

    public final void paintScene(Graphics g) {
        // Music is treated as finished 26000 ms after it started.
        if (System.currentTimeMillis() - musicTimer > 26000L) {
            musicTimer = 0L;
        }
        System.currentTimeMillis();

        int state;
        // Loading states (below 5) get a white background; all others get the blue fill plus a
        // blob behind the soft keys.
        if ((state = GameResources.getCurrentState()) < 5) {
            if (state < 5) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                g.setColor(0x3A6CAE);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        } else {
            g.setColor(0x3A6CAE);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The blob height comes from okButton, or from cancelButton when okButton has none;
            // with h 20 and centerX 120 it spans x 100 to 140 across the bottom 20 pixels.
            int h = 0;
            if (okButton != null && okButton.getHeight() != 0) {
                h = okButton.getHeight();
            } else if (cancelButton != null && cancelButton.getHeight() != 0) {
                h = cancelButton.getHeight();
            }
            if (h != 0) {
                Game.drawBlobs(g, centerX - h, screenHeight - h, h * 2, h, true);
            }
        }

        Widget t = null;
        int color = 0;
        switch (state) {
            case 3:
            case 42: {
                g.setColor(255, 255, 255);
                // The loading screens repaint white over the earlier fill.
                g.fillRect(0, 0, screenWidth, screenHeight);

                // loading progress bar below the logo
                int h = screenHeight - bottomHeight;
                if (contentMenu != null && h > screenHeight - contentMenu.getHeight()) {
                    h = screenHeight - contentMenu.getHeight() - contentMenu.getY();
                }
                int n = screenHeight - h;
                int w = resourceStep * screenWidth / 9;
                g.setColor(0x65A7D3);
                g.fillRect(0, n + 1, w + 1, h);
                g.setColor(0);
                g.drawLine(0, n + 1, screenWidth, n + 1);
                break;
            }
            // State 10 bands the first row of menuItemsB and state 15 the name field, across the
            // full width.
            case 10:
                if (menuItemsB != null) {
                    t = menuItemsB[0];
                    color = 0x59C2E7;
                }
                break;
            case 15:
                t = titleField;
                color = 0xE69458;
                break;
            default:
                break;
        }

        if (t != null && t.isVisible()) {
            g.setColor(color);
            g.fillRect(0, t.getY(), screenWidth, t.getHeight());
        }
        // Text rows of list screens are banded, orange for the focused row and blue for others;
        // states 10, 12 and 13 are excluded because their levelMenuItems are avatars.
        if (levelMenuItems != null && state != 12 && state != 13 && state != 10) {
            for (int i = 0; i < levelMenuItems.length; i++) {
                if (levelMenuItems[i] != null && levelMenuItems[i].isVisible()) {
                    if (menuIndex == i) {
                        g.setColor(0xE69458);
                    } else {
                        g.setColor(0x59C2E7);
                    }
                    g.fillRect(0, levelMenuItems[i].getY() + 2, screenWidth, levelMenuItems[i].getHeight() - 4);
                }
            }
        }

        switch (state) {
            case 10:
                // State 10 draws an 8 pixel bar at scrollBar's y: a white track, a red fill of
                // (resourceStep - 1) / maxSteps of the width, and a black outline. Example: width
                // 230, maxSteps 11 and resourceStep 6 give a fill of 230*5/11 - 1 = 103.
                if (maxSteps > 0 && scrollBar != null) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(5, scrollBar.getY(), screenWidth - 10, 8);
                    int w = screenWidth - 10;
                    if (resourceStep > 0) {
                        g.setColor(0xCF0200);
                        g.fillRect(6, scrollBar.getY() + 1, w * (resourceStep - 1) / maxSteps - 1, 7);
                    }
                    g.setColor(0);
                    g.drawRect(5, scrollBar.getY(), w, 8);
                }
                break;
            case 13:
                if (screenMenu != null) {
                    // State 13 gets a header band as tall as its header row.
                    g.setColor(0x3B6CAE);
                    g.fillRect(0, 0, screenWidth, scrollBar.getHeight());
                }
                break;
            case 14:
                g.setColor(0x6699CC);
                // A rounded frame 2 pixels larger than the choice icon on each side.
                g.fillRoundRect(contentMenu.getX() - 2, contentMenu.getY() - 2, contentMenu.getWidth() + 4,
                        contentMenu.getHeight() + 4, 4, 4);
                break;
            case 15:
                // The name field band is inset by 2 pixels at the top and bottom.
                if (titleField != null && titleField.getX() != 0) {
                    g.setColor(0xE69458);
                    g.fillRect(0, titleField.getY() + 2, screenWidth, titleField.getHeight() - 4);
                }
                break;
            case 22:
                if (screenMenu != null && contentMenu != null) {
                    g.setColor(0x3D557B);
                    // A divider line across the middle of contentMenu, inset 4 pixels from each
                    // edge.
                    int y = contentMenu.getY() + contentMenu.getHeight() / 2;
                    g.drawLine(4, y, screenWidth - 4, y);
                }
                break;
            case 23:
            case 25:
                if (scrollBar != null) {
                    // States 23 and 25 draw a light panel reaching 5 pixels beyond the scroll
                    // column, with 5 pixel dark bars above and below it.
                    g.setColor(0xEDF7FF);
                    g.fillRect(0, scrollBar.getY() - 5, screenWidth, scrollBar.getHeight() + 10);
                    g.setColor(0x015D9A);
                    g.fillRect(0, scrollBar.getY() - 10, screenWidth, 5);
                    g.fillRect(0, scrollBar.getY() + scrollBar.getHeight() + 5, screenWidth, 5);
                }
                break;
            default:
                break;
        }
        if (screenMenu != null) {
            // The widgets paint last, over all the fills.
            screenMenu.paint(g);
        }
        repaintNeeded = false;
    }

    private void showTransition() {
        // Entering shows message 175; the save and the state change happen on later updates.
        if (GameResources.isStateEntering()) {
            Widget item;
            Widget.createStack(item = newScreen());
            Game.createNamedButton(item, 175, 0, 1);
            Widget.createStack(item);
            return;
        }
        // The first later update does the save once; the next one requests pendingMode, so saving
        // always runs in an update of its own.
        if (!busy) {
            busy = true;
            switch (nextMode) {
                case 0:
                    saveOptions();
                    return;
                default:
                    // A full run also saves its level state; nextMode 1 saves nothing more, while
                    // any other value saves that mode's name table.
                    if (alternateMenu) {
                        Game.saveLevelState();
                    }
                    if (nextMode != 1) {
                        saveLevelNames(nextMode);
                        return;
                    }
                    break;
            }
        } else {
            busy = false;
            GameResources.requestState(pendingMode);
        }
    }

    private void showResultScreen() {
        if (GameResources.isStateEntering()) {
            Widget item;
            Widget.createStack(item = newScreen());

            Game.createNamedButton(item, 35, 2, 3);
            Game.createNamedButton(item, 139, 2, 3);
            Widget.createStack(item);

            // Slot 198 gets this player's score in the mode's format, 199 gets lastTimeDelta and
            // 200 the player's total time.
            drawValue(198, playerScores[selectedPlayer - 1], playerPenalties[selectedPlayer - 1]);
            writeString(String.valueOf(lastTimeDelta), 199);
            writeString(String.valueOf(playerTimes[selectedPlayer - 1]), 200);

            Widget row;
            Game.createNamedButton(row = Widget.createRow(item), 207, 0, 1);
            Game.createNamedButton(row, 139, 0, 1);
            Widget.createStack(row);
            Game.createNamedButton(row, 198, 0, 1);

            Widget row2;
            Game.createNamedButton(row2 = Widget.createRow(item), 207, 0, 1);
            Game.createNamedButton(row2, 208, 0, 1);
            Widget.createStack(row2);
            Game.createNamedButton(row2, 199, 0, 1);

            contentMenu = Widget.createStack(item);

            Widget row3;
            Game.createNamedButton(row3 = Widget.createRow(item), 230, 0, 1);
            Widget.createStack(row3);
            Game.createNamedButton(row3, 200, 0, 1);

            // The right label is 12 after the last player of a multiplayer game, 8 otherwise.
            buildButtons(item, 6, playerCount != 1 && selectedPlayer >= playerCount ? 12 : 8);
        }
    }

    private void showScoreScreen() {
        if (GameResources.isStateEntering()) {
            // Done once per visit: totals are copied into the scores and sorted highest first into
            // order.
            if (!busy) {
                busy = true;
                playerScores[0] = playerTimes[0];
                playerScores[1] = playerTimes[1];
                playerScores[2] = playerTimes[2];
                playerScores[3] = playerTimes[3];
                sortOrder(false);
            }

            Widget item;
            Widget.createStack(item = newScreen());

            Game.createNamedButton(item, 35, 2, 3);
            Game.createNamedButton(item, 180, 2, 3);
            Widget.createStack(item);

            Widget grid;
            Widget firstColumn = Widget.createColumn(grid = Widget.createRow(item));
            Widget.createStack(grid);
            Widget numberColumn = Widget.createColumn(grid);
            Widget.createStack(grid);
            Widget imageColumn = Widget.createColumn(grid);
            Widget.createStack(grid);
            Widget nameColumn = Widget.createColumn(grid);
            Widget.createStack(grid);
            Widget scoreColumn = Widget.createColumn(grid);

            // Every table row gets height h, the tallest of both fonts and images 3 and 22; each
            // cell is padded up to it with the odd pixel on top. Example: h 20 and font height 15
            // leave 5, padded 3 above and 2 below.
            int h = Math.max(GameResources.getFontHeight(0), GameResources.getFontHeight(1));
            h = Math.max(h, GameResources.getImage(3).getHeight());
            h = Math.max(h, GameResources.getImage(22).getHeight());
            int top;
            int bottom;
            for (int n = 0; n < playerCount; n++) {
                top = 0;
                bottom = 0;
                // Rank numbers, avatars, names and scores follow the sorted order[n].
                writeString(String.valueOf(n + 1), columnIds[n][0]);
                Widget cell;
                (cell = Widget.createText(numberColumn, columnIds[n][0])).setTextFont(0);
                top = h - GameResources.getFontHeight(0);
                bottom = top / 2;
                cell.setPadding(0, 0, bottom * 2 == top ? bottom : bottom + 1, bottom);

                top = h - playerImages[order[n]].height;
                bottom = top / 2;
                Widget.createCustom(imageColumn, playerImages[order[n]])
                        .setPadding(0, 0, bottom * 2 == top ? bottom : bottom + 1, bottom);

                writeString(playerNames[order[n]], 70 + n);
                (cell = Widget.createText(nameColumn, 70 + n)).setTextFont(0);
                top = h - GameResources.getFontHeight(0);
                bottom = top / 2;
                int topPad = bottom * 2 == top ? bottom : bottom + 1;
                cell.setPadding(0, 0, topPad, bottom);

                writeString(String.valueOf(playerScores[order[n]]), columnIds[n][2]);
                (cell = Widget.createText(scoreColumn, columnIds[n][2])).setTextFont(0);
                cell.setPadding(0, 0, topPad, bottom);
            }

            Widget.createStack(firstColumn);
            // The right label is 8 while levels remain, 12 after the last.
            buildButtons(item, 6, levelIndex() < levelIds.length ? 8 : 12);
        }
    }

    private void showHelp() {
        if (GameResources.isStateEntering()) {
            Widget item;
            Game.createNamedButton(item = newScreen(), 19, 2, 3);
            Widget.createStack(item);
            // Help scrolls seven lines at a time.
            buildScrollList(item, helpTexts[currentLevel], 7);
            buildButtons(item, 12, 2);
        }
    }

    private void showEventInfo() {
        if (GameResources.isStateEntering()) {
            Widget item;
            Widget row;
            Game.createNamedButton(row = Widget.createRow(item = newScreen()), 201, 2, 3);
            Widget.createStack(row);

            Widget modeRow = Widget.createRow(item);
            if (currentMode != 190) {
                // Mode 190 uses title text 202 instead of its own id.
                Game.createNamedButton(modeRow, currentMode, 2, 3);
            } else {
                Game.createNamedButton(modeRow, 202, 2, 3);
            }
            Widget.createStack(modeRow);
            Widget.createStack(item);

            // Lines for the current level index come from levelData, prepared in loadTexts.
            buildScrollList(item, levelData[currentLevel][levelIndex()], 7);
            // The left label is 6 when the info starts a game, 12 when it was opened from the end
            // menu.
            buildButtons(item, hasMore ? 6 : 12, 2);
        }
    }

    private void showLevelLoading() {
        if (GameResources.isStateEntering()) {
            // The per-visit setup runs once; resourceStep and maxSteps restart the level-load bar.
            if (!busy) {
                busy = true;
                selectedIndex = 0;
                firstVisit = true;
                visibleFlag = false;
                resourceStep = 0;
                maxSteps = 1;
                // Mode 41 has no ranking row, so its name table is neither loaded nor shown.
                if (currentMode != 41) {
                    loadLevelNames();
                }
                levelLoaded = false;
            }
            Widget item;
            Widget.createStack(item = newScreen());
            Widget.createStack(item);

            Game.createNamedButton(item, lastMode, 2, 3);

            if (currentMode != 41) {
                Game.createNamedButton(item, 188, 0, 1);
                Widget.createStack(item);
                buildMenu(item, 1);
            }

            Widget.createStack(item);
            Widget.createStack(item);
            // Text 213 once the level is loaded, 187 while loading.
            contentMenu = Widget.createText(item, levelLoaded ? 213 : 187);
            contentMenu.setTextFont(1);
            contentMenu.setTextFont(0);
            // Text row 12 positions the bar that paintScene draws in state 10.
            scrollBar = Widget.createText(item, 12);
            Widget.createStack(item);

            buildButtons(item, 12, 7);

            // Re-entering after the load finished hides the back label at once.
            if (levelLoaded) {
                cancelButton.setVisible(false);
                return;
            }
        } else {
            // levelIndex() counts from 1, so level n's image list sits at index n - 1.
            int idx = levelIndex() - 1;
            // the first frame starts loading the level data, later frames poll it
            if (resourceStep == 0) {
                // The first tick starts the level load. maxSteps becomes the entry count plus 1.
                GameResources.restartImageList(0, levelImageLists[idx]);
                maxSteps = GameResources.countImageListEntries(0, levelImageLists[idx]) + 1;
                resourceStep++;
                return;
            }
            // Once the level's image list is loaded the level is marked as loaded and back is
            // hidden. Until then each tick advances the bar.
            if (!levelLoaded && !visibleFlag) {
                if (GameResources.loadNextImageGroup(0, levelImageLists[idx])) {
                    levelLoaded = true;
                    contentMenu.setItemText(102, 213);
                    cancelButton.setVisible(false);
                    screenMenu.markDirty();
                    return;
                }
                resourceStep++;
            }
        }
    }

    private void showTextInput() {
        if (GameResources.isStateEntering()) {
            Widget item;
            Widget.createStack(item = newScreen());

            // With several players, a row names the player by number.
            if (playerCount > 1 && hasMore) {
                Widget row;
                Game.createNamedButton(row = Widget.createRow(item), 182, 2, 3);
                writeString(String.valueOf(selectedPlayer), 198);
                Game.createNamedButton(row, 198, 2, 3);
            }
            Game.createNamedButton(item, 183, 2, 3);

            // handleKey reads the typed name back from text slot 211, which is filled below with
            // the current or suggested name.
            titleField = (MultiTapField) MultiTapField.createField(item);
            titleField.setPadding(5, 5, 5, 5);
            titleField.setFieldFont(0);

            Game.createNamedButton(item, 184, 0, 1);
            Game.createNamedButton(item, 185, 0, 1);

            if (hasMore) {
                buildButtons(item, 6, playerCount > 1 ? 2 : 12);
            } else {
                buildButtons(item, 6, 2);
            }
            // an empty name is replaced by the default player label and number
            if (playerNames[selectedPlayer - 1].getBytes()[0] == 0) {
                int player = selectedPlayer;
                String prefix = GameResources.readString(GameResources.readOffsetEntry(102, 182));
                writeString(prefix + player, 211);
            } else {
                writeString(playerNames[selectedPlayer - 1], 211);
            }
            // firstEntry lets the first key replace this suggestion.
            firstEntry = true;
            repaintNeeded = true;
        }
        // After each change the OK label is hidden while slot 211 is empty and shown otherwise;
        // the check consumes repaintNeeded.
        if (repaintNeeded) {
            repaintNeeded = false;
            String s;
            if ((s = GameResources.readString(GameResources.readOffsetEntry(102, 211))).length() == 0) {
                okButton.setVisible(false);
                return;
            }
            okButton.setVisible(true);
        }
    }

    private void showChoice() {
        // A fresh sprite is made on every update; only the entry pass places it in the tree.
        AnimatedSprite icon = new AnimatedSprite(3);

        if (GameResources.isStateEntering()) {
            redraw = false;
            menuIndex = 0;
            int frame = currentHudSprite().getCurrentFrame();
            // Focus starts on the last row whose frame equals the HUD sprite's frame, or on row 0
            // when none does.
            for (int i = 0; i < levelPalette[currentLevel][1].length; i++) {
                if (frame == levelPalette[currentLevel][1][i]) {
                    menuIndex = i;
                }
            }
            Widget item;
            Widget row;
            (row = Widget.createRow(item = newScreen())).setPadding(0, 0, 5, 0);
            writeString(playerNames[selectedPlayer - 1], 197);
            Game.createNamedButton(row, 197, 2, 3);
            Widget.createStack(row);
            icon.setCurrentFrame(levelPalette[currentLevel][1][menuIndex]);
            contentMenu = Widget.createCustom(row, icon);
            Widget labelRow;
            Game.createNamedButton(labelRow = Widget.createRow(item), 131, 2, 3);
            Widget.createStack(labelRow);
            Widget.createStack(item);
            showMenu(item, levelPalette[currentLevel][0]);
            if (playerCount > 1) {
                buildButtons(item, 6, 2);
            } else {
                buildButtons(item, 6, hasMore ? 12 : 2);
            }
        }
        // After a repaint request or a key press the shown icon follows the focused row.
        if (repaintNeeded) {
            contentMenu.getPainter().setCurrentFrame(levelPalette[currentLevel][1][menuIndex]);
        }
        if (redraw) {
            contentMenu.getPainter().setCurrentFrame(levelPalette[currentLevel][1][menuIndex]);
        }
    }

    private void showRound() {
        if (GameResources.isStateEntering()) {
            // selectedPlayer rises by one per visit of state 19, so a start value of 0 gives
            // player 1.
            if (!busy) {
                busy = true;
                selectedPlayer++;
            }

            Widget item = newScreen();
            // While players remain, the intro shows the player's avatar, name and hint text.
            if (selectedPlayer <= playerCount) {
                Widget.createStack(item);
                Widget avatar;
                (avatar = Widget.createCustom(item, currentHudSprite())).setPadding(0, 0, 2, 2);

                writeString(playerNames[selectedPlayer - 1], 197);
                Widget nameText;
                (nameText = Widget.createText(item, 197)).setTextFont(0);
                Widget hintText;
                (hintText = Widget.createText(item, 181)).setTextFont(0);
                buildButtons(item, 6, 12);
                return;
            }
            // Past the last player the tree is emptied, and the next update opens the results
            // (17).
            screenMenu = null;
            Widget.reset();
            return;
        }
        if (selectedPlayer > playerCount) {
            busy = false;
            GameResources.requestState(17);
        }
    }

    private void showLevelSelect() {
        if (GameResources.isStateEntering()) {
            firstVisit = true;
            Widget item;
            Widget group;
            Widget row;
            Game.createNamedButton(row = Widget.createRow(group = Widget.createStack(item = newScreen())), 16, 2, 3);
            Widget.createStack(row);
            showMenu(item, rankedModes);
            buildButtons(item, 6, 2);
        }
    }

    private void showRanking() {
        if (GameResources.isStateEntering()) {
            if (!busy) {
                busy = true;
                // In mode 190 the ranked score is the player's total time; the last player of a
                // full run unloads the level images first.
                if (currentMode == 190) {
                    playerScores[selectedPlayer - 1] = playerTimes[selectedPlayer - 1];
                } else if (selectedPlayer == playerCount && alternateMenu) {
                    unloadImageList(levelImageLists[levelIndex() - 1]);
                }
                // The name table is loaded, then the score is inserted and the page chosen.
                loadLevelNames();
                prepareRanking();
            }
            cheatStep = 0;
            // The page holding the reached rank: rank 12 gives page 2, and rank 0 gives page 0. A
            // table of up to 7 entries is one page.
            menuIndex = loadedCount <= 7 ? 0 : (selectedIndex - 1) / 5;
            // ordinal suffix text for the reached rank
            int textId = 96;
            if (selectedIndex > 0) {
                // Ranks 10 to 19 use suffix 95; others follow the last digit, so rank 22 gets 93
                // and rank 13 gets 95.
                if (selectedIndex / 10 == 1) {
                    textId = 95;
                } else {
                    switch (selectedIndex % 10) {
                        case 1:
                            textId = 92;
                            break;
                        case 2:
                            textId = 93;
                            break;
                        case 3:
                            textId = 94;
                            break;
                        default:
                            textId = 95;
                            break;
                    }
                }
            }
            int medal = 0;
            // Message set: ranks 1 to 15 use set 2, 16 to 30 set 3, above 30 set 4; rank 0 (not
            // placed) uses set 5, rank 1 set 0, and ranks 2 and 3 set 1. Example: rank 20 shows
            // set 3.
            int lowerSet = selectedIndex <= 30 ? 3 : 4;
            int textSet = selectedIndex <= 15 ? 2 : lowerSet;
            switch (selectedIndex) {
                case 0:
                    textId = 96;
                    textSet = 5;
                    break;
                case 1:
                    textId = 92;
                    textSet = 0;
                    // Ranks 1 to 3 also show medal frame medal - 1.
                    medal = 1;
                    break;
                case 2:
                    textId = 93;
                    textSet = 1;
                    medal = 2;
                    break;
                case 3:
                    textId = 94;
                    textSet = 1;
                    medal = 3;
                    break;
                default:
                    break;
            }
            levelMenuItems = null;
            Widget item = newScreen();
            scrollBar = Widget.createRow(item);
            if (medal != 0) {
                AnimatedSprite medalSprite;
                (medalSprite = new AnimatedSprite(22)).setCurrentFrame(medal - 1);
                Widget.createCustom(scrollBar, medalSprite);
            }
            Widget column;
            Widget line = Widget.createRow(column = Widget.createColumn(scrollBar));
            if (selectedIndex != 0) {
                writeString(String.valueOf(selectedIndex), 197);
                Game.createNamedButton(line, 197, 0, 1);
            }
            Game.createNamedButton(line, textId, 0, 1);
            Widget.createStack(line);
            for (int k = 0; k < rankTexts[currentLevel][textSet].length; k++) {
                Widget textRow;
                Game.createLabelButton(textRow = Widget.createRow(column), rankTexts[currentLevel][textSet][k], 0, 1);
                Widget.createStack(textRow);
            }
            Widget.createStack(scrollBar);
            // Up to seven entries fit one page of seven rows; longer tables show five rows between
            // up and down arrows, matching pageCount.
            if (loadedCount <= 7) {
                buildMenu(item, 7);
            } else {
                AnimatedSprite up;
                (up = new AnimatedSprite(23)).setCurrentFrame(1);
                Widget.createCustom(item, up);
                buildMenu(item, 5);
                AnimatedSprite down;
                (down = new AnimatedSprite(23)).setCurrentFrame(0);
                Widget.createCustom(item, down);
            }
            buildButtons(item, 6, 12);
            screenMenu.validate();
        }
    }

    private void showResults() {
        if (GameResources.isStateEntering()) {
            if (!busy) {
                busy = true;
                // Modes 40 and 43 sort lowest first, the others highest first.
                sortOrder(currentMode == 40 || currentMode == 43);
            }
            Widget item;
            Game.createNamedButton(item = newScreen(), 180, 2, 3);
            Game.createNamedButton(item, currentMode, 2, 3);
            Widget.createStack(item);

            Widget grid;
            Widget numberColumn = Widget.createColumn(grid = Widget.createRow(item));
            Widget imageColumn = Widget.createColumn(grid);
            Widget.createStack(grid);
            Widget nameColumn = Widget.createColumn(grid);
            Widget.createStack(grid);
            Widget scoreColumn = Widget.createColumn(grid);

            int h = Math.max(GameResources.getFontHeight(0), GameResources.getFontHeight(1));
            h = Math.max(h, GameResources.getImage(3).getHeight());
            int top;
            int bottom;
            for (int n = 0; n < playerCount; n++) {
                top = 0;
                bottom = 0;
                writeString(String.valueOf(n + 1), columnIds[n][0]);
                Widget cell;
                (cell = Widget.createText(numberColumn, columnIds[n][0])).setTextFont(0);
                top = h - GameResources.getFontHeight(0);
                bottom = top / 2;
                cell.setPadding(0, 0, bottom * 2 == top ? bottom : bottom + 1, bottom);

                top = h - playerImages[order[n]].height;
                bottom = top / 2;
                Widget.createCustom(imageColumn, playerImages[order[n]])
                        .setPadding(0, 0, bottom * 2 == top ? bottom : bottom + 1, bottom);

                writeString(playerNames[order[n]], 70 + n);
                (cell = Widget.createText(nameColumn, 70 + n)).setTextFont(0);
                top = h - GameResources.getFontHeight(0);
                bottom = top / 2;
                int topPad = bottom * 2 == top ? bottom : bottom + 1;
                cell.setPadding(0, 0, topPad, bottom);

                if (playerScores[order[n]] < 0 && playerScores[order[n]] == Integer.MAX_VALUE) {
                    playerScores[order[n]] = 599999;
                }
                // The score is written in the format of currentMode.
                drawValue(columnIds[n][2], playerScores[order[n]], playerPenalties[order[n]]);
                (cell = Widget.createText(scoreColumn, columnIds[n][2])).setTextFont(0);
                cell.setPadding(0, 0, topPad, bottom);
            }
            buildButtons(item, 6, 12);
        }
    }

    private void showHighScores() {
        if (GameResources.isStateEntering()) {
            selectedIndex = 0;
            // The name table loads once per visit, and only when firstVisit is set.
            if (firstVisit && !busy) {
                busy = true;
                loadLevelNames();
            }
            Widget item;
            Widget group;
            Widget column;
            Widget titleRow = Widget.createRow(column = Widget.createColumn(group = Widget.createRow(item = newScreen())));
            Widget modeRow = Widget.createRow(column);
            Game.createNamedButton(titleRow, 16, 2, 3);
            Game.createNamedButton(modeRow, currentMode, 2, 3);
            Widget.createStack(titleRow);
            Widget.createStack(modeRow);
            Widget.createStack(group);
            int h;
            // The header sprite appears only when levelIndex() is at least 1, using frame
            // levelIndex() - 1.
            if ((h = levelIndex() - 1) >= 0) {
                headerSprite.setCurrentFrame(h);
                Widget.createCustom(group, headerSprite);
            }
            Widget.createStack(item);
            if (loadedCount <= 7) {
                buildMenu(item, 7);
            } else {
                AnimatedSprite up;
                (up = new AnimatedSprite(23)).setCurrentFrame(1);
                Widget.createCustom(item, up);
                buildMenu(item, 5);
                AnimatedSprite down;
                (down = new AnimatedSprite(23)).setCurrentFrame(0);
                Widget.createCustom(item, down);
            }
            // Left label 12 on the first visit, 11 afterwards.
            buildButtons(item, firstVisit ? 12 : 11, 2);
        }
    }

    private void showAbout() {
        if (GameResources.isStateEntering()) {
            Widget item;
            Widget.createStack(item = newScreen());
            Widget text;
            (text = Widget.createText(item, 186)).setTextFont(2);
            Widget.createStack(item);
            showMenu(item, sideMenuIds);
            buildButtons(item, 6, 2);
        }
    }

    private void showPaused() {
        // The pause screen is built only after loading has finished.
        if (GameResources.isStateEntering() && loaded) {
            Widget item;
            Widget.createStack(item = newScreen());
            Game.createNamedButton(item, 178, 0, 1);
            Widget.createStack(item);
            Game.createNamedButton(item, 179, 0, 1);
            buildButtons(item, 6, 12);
        }
    }

    private void showExit() {
        if (GameResources.isStateEntering()) {
            // Before texts are ready the exit confirmation is skipped and the MIDlet is destroyed
            // at once.
            if (ready) {
                Widget item;
                Widget.createStack(item = newScreen());
                Game.createNamedButton(item, 263, 0, 1);
                Widget.createStack(item);
                Game.createNamedButton(item, 264, 0, 1);
                buildButtons(item, 10, 12);
                return;
            }
            GameResources.getMidlet().notifyDestroyed();
        }
    }

    private void showHints() {
        if (GameResources.isStateEntering()) {
            Widget item;
            Widget.createStack(item = newScreen());
            // One label per hint line of the current level.
            for (int n = 0; n < hintTexts[currentLevel].length; n++) {
                Game.createLabelButton(item, hintTexts[currentLevel][n], 0, 1);
            }
            Widget.createStack(item);
            showMenu(item, sideMenuIds);
            buildButtons(item, 6, 7);
        }
    }

    private void showFinal() {
        if (GameResources.isStateEntering()) {
            if (!busy) {
                busy = true;
                if (playerCount > 1) {
                    pickRandomChoice();
                }
            }
            Widget item;
            Widget.createStack(item = newScreen());
            // Text 145 when the score beats the penalty, 147 on a tie, 146 otherwise.
            int textId = 146;
            if (playerScores[selectedPlayer - 1] > playerPenalties[selectedPlayer - 1]) {
                textId = 145;
            } else if (playerScores[selectedPlayer - 1] == playerPenalties[selectedPlayer - 1]) {
                textId = 147;
            }
            Game.createNamedButton(item, textId, 2, 3);
            Widget.createStack(item);
            writeRecordText(198, playerScores[selectedPlayer - 1], playerPenalties[selectedPlayer - 1]);
            Game.createNamedButton(item, 198, 2, 3);
            // Right label 2 in a full run, 12 otherwise.
            buildButtons(item, 6, alternateMenu ? 2 : 12);
        }
    }

    private void showStats() {
        if (GameResources.isStateEntering()) {
            Widget item;
            Widget.createStack(item = newScreen());
            Game.createNamedButton(item, 177, 2, 3);
            Widget.createStack(item);
            showMenu(item, sideMenuIds);
            buildButtons(item, 6, 12);
        }
    }

    private void showModeSelect() {
        if (GameResources.isStateEntering()) {
            Widget item;
            Widget group;
            Widget row;
            Game.createNamedButton(row = Widget.createRow(group = Widget.createStack(item = newScreen())), 189, 2, 3);
            Widget.createStack(row);
            // The header sprite frame follows the focused mode row, 0 on entry.
            headerSprite.setCurrentFrame(menuIndex);
            Widget iconGroup;
            Widget iconRow;
            Widget.createStack(iconRow = Widget.createRow(iconGroup = Widget.createStack(item)));
            Widget.createCustom(iconRow, headerSprite);
            showMenu(item, levelIds);
            buildButtons(item, 6, 2);
        }
        if (repaintNeeded) {
            headerSprite.setCurrentFrame(menuIndex);
        }
        // Any mismatch left by other paths is corrected on the next update.
        if (headerSprite.getCurrentFrame() != menuIndex) {
            System.out.println("should never happen RCS");
            headerSprite.setCurrentFrame(menuIndex);
        }
    }

    private final void showGameMenu() {
        System.out.println("state is entered " + GameResources.isStateEntering());
        if (GameResources.isStateEntering() || forceRefresh) {
            firstVisit = true;
            Widget item;
            Widget group;
            Widget row;
            Game.createNamedButton(row = Widget.createRow(group = Widget.createStack(item = newScreen())), 15, 2, 3);
            Widget.createStack(row);

            // Slot 196 holds the player count shown in the game menu; handleKey rewrites the same
            // entry's first byte when the count changes.
            writeString(String.valueOf(playerCount), 196);
            gameMenuCurrent = gameMenuIds;
            loadLevelIndex();
            if (currentMode == 190) {
                // Mode 190 drops the continue item.
                gameMenuCurrent = removeValue(gameMenuIds, 36);
            }
            showMenu(item, gameMenuCurrent);
            buildButtons(item, 6, 2);
            forceRefresh = false;
        }
        if (repaintNeeded) {
            screenMenu.markDirty();
            writeString(String.valueOf(playerCount), 196);
        }
    }

    private final void showSettings() {
        if (GameResources.isStateEntering()) {
            Widget item;
            Widget group;
            Widget title;
            (title = Game.createNamedButton(group = Widget.createStack(item = newScreen()), 18, 2, 3)).setAlignment(6);
            showMenu(item, optionIds);
            buildButtons(item, 6, 2);
        }
    }

    private void showEnd() {
        if (GameResources.isStateEntering()) {
            Widget item;
            Widget group;
            Widget title;
            (title = Game.createNamedButton(group = Widget.createStack(item = newScreen()), 201, 2, 3)).setAlignment(6);
            showMenu(item, endMenuIds);
            buildButtons(item, 6, 2);
        }
    }

    private void showMainMenu() {
        if (GameResources.isStateEntering()) {
            // Image list 3 is released whenever the main menu opens.
            unloadImageList(3);

            if (soundAvailable) {
                System.out.println("time = " + musicTimer);

                if (musicTimer == 0L) {
                    playSoundOn(countdownSoundId, true);
                    musicTimer = System.currentTimeMillis();
                }
            }

            // A pending store change writes the unlock flags once and clears the mark.
            if (storeChanged) {
                storeChanged = false;
                saveUnlockFlags();
            }
            Widget item;
            Widget.createStack(item = newScreen());
            Widget.createImage(item, 21);
            Widget.createStack(item);

            showMenu(item, mainMenuIds);
            buildButtons(item, 6, 10);
        }
    }

    private void showSplash() {
        // Entering shows text 175 on a root the size of the loading screen and clears busy for the
        // setup below.
        if (GameResources.isStateEntering()) {
            clearScreen();
            screenMenu = Widget.createRoot(0, 0, screenWidth, bottomHeight);
            focusedMenu = Widget.createColumn(screenMenu);
            Widget.createText(focusedMenu, 175);
            busy = false;
            return;
        }
        // Runs once per visit: lists 0 and 3 restart after list 6 is released, and loadStep -1
        // waits for list 0.
        if (!busy) {
            busy = true;
            flushStore();
            unloadImageList(6);
            GameResources.loadImageData(0);
            GameResources.restartImageList(0, 0);
            GameResources.restartImageList(0, 3);
            loadStep = -1;
        }

        // Step -1 waits for list 0, then shows icon 0; step 0 waits for list 3 and timer 0, shows
        // icon 1 and releases list 0; later steps advance on each timer expiry. With two loadSteps
        // entries, the step after icon 1 reaches 2 and destroys the MIDlet.
        switch (loadStep) {
            case -1:
                if (GameResources.loadNextImageGroup(0, 0)) {
                    loadStep++;
                    setupLoadStep();
                    Game.setTimerOffset(0, 1500);
                    return;
                }
                break;
            case 0:
                if (GameResources.loadNextImageGroup(0, 3) && Game.checkTimer(0)) {
                    loadStep++;
                    setupLoadStep();
                    Game.setTimerOffset(0, 1500);
                    unloadImageList(0);
                    return;
                }
                break;
            default:
                System.out.println("" + loadStep);
                if (Game.checkTimer(0)) {
                    loadStep++;
                    if (loadStep >= loadSteps.length) {
                        loadStep = 1;
                        setupLoadStep();
                        Game.setTimerOffset(0, 14);
                        GameResources.getMidlet().notifyDestroyed();
                        return;
                    }
                    setupLoadStep();
                    Game.setTimerOffset(0, 14);
                }
                break;
        }
    }

    private void setupLoadStep() {
        clearScreen();
        // The first icon sits at the top; later icons start 10 pixels lower.
        if (loadStep == 0) {
            screenMenu = Widget.createRoot(0, 0, screenWidth, bottomHeight);
        } else {
            screenMenu = Widget.createRoot(0, 10, screenWidth, bottomHeight);
        }
        focusedMenu = Widget.createColumn(screenMenu);

        // The icon id is kept in iconId for later rebuilds of this screen.
        if (loadSteps[loadStep] != -1) {
            AnimatedSprite icon = new AnimatedSprite(loadSteps[loadStep]);
            contentMenu = Widget.createCustom(focusedMenu, icon);
            iconId = loadSteps[loadStep];
        }
        // Text rows are added only to the last icon screen, after texts are ready, and only once
        // the timeout has fired.
        if (loadStep == loadSteps.length - 1 && ready) {
            if (loadSteps[loadStep] == -1) {
                Game.createNamedButton(focusedMenu, 141, 1, 0);
            }
            if (stateTimer == 0) {
                menuItemsB = new Widget[textLines[currentLevel].length];
                for (int j = 0; j < menuItemsB.length; j++) {
                    menuItemsB[j] = Game.createLabelButton(focusedMenu, textLines[currentLevel][j], 1, 0);
                }
            }
        }
    }

    private void restartGame() {
        // State 4 is the splash, which reloads image lists and ends by destroying the MIDlet.
        stopSound();
        GameResources.requestState(4);
    }

    private void startNewGame() {
        // Totals reset and the run starts at mode 40; alternateMenu true marks a full run through
        // every mode.
        Game.saveLevelCount();
        playerTimes[0] = 0;
        playerTimes[1] = 0;
        playerTimes[2] = 0;
        playerTimes[3] = 0;
        lastMode = 40;
        currentMode = lastMode;
        alternateMenu = true;
        selectedPlayer = 1;

        // One player gets a random choice and then unlock info or loading; several players go
        // through nextRound for their names.
        if (playerCount <= 1) {
            pickRandomChoice();
            if (consumeUnlock(false)) {
                hasMore = true;
                GameResources.requestState(23);
                return;
            }
            GameResources.requestState(10);
            return;
        }
        nextRound();
    }

    private static void drawValue(int handle, int value, int value1) {
        // Modes 40 and 43 write a time, 41 record text using value1, 42 a number, and 190 a plain
        // decimal; other modes write nothing.
        switch (currentMode) {
            case 40:
            case 43:
                writeTime(value, handle, false);
                return;
            case 41:
                writeRecordText(handle, value, value1);
                return;
            case 42:
                writeNumber(handle, 0, value, 0, false);
                return;
            case 190:
                writeString(String.valueOf(value), handle);
                break;
            default:
                break;
        }
    }

    private void advanceAfterResult() {
        // A full run shows the result screen (22) next, unloading the level first, except in mode
        // 190, which goes where nextStage says; other games go to the stats screen (18).
        if (alternateMenu) {
            pendingMode = 22;
            if (currentMode != 190) {
                unloadImageList(levelImageLists[levelIndex() - 1]);
            } else {
                pendingMode = nextStage();
            }
        } else {
            pendingMode = 18;
        }
        // On a first visit a placed rank saves the name table through state 21, and a full run
        // without a rank saves the level state (nextMode 1); otherwise pendingMode opens directly.
        if (firstVisit) {
            if (selectedIndex != 0) {
                nextMode = currentMode;
                GameResources.requestState(21);
                return;
            }
            if (alternateMenu) {
                nextMode = 1;
                GameResources.requestState(21);
                return;
            }
            GameResources.requestState(pendingMode);
            return;
        }
        GameResources.requestState(pendingMode);
    }

    private void prepareRanking() {
        insertScore();
        // Five rows per page; a rank of 0 yields (0 - 1) / 5, which Java integer division
        // truncates to 0.
        menuIndex = (selectedIndex - 1) / 5;
    }

    private void nextRound() {
        // While players remain, name entry opens for the next one.
        selectedPlayer++;
        if (selectedPlayer <= playerCount) {
            hasMore = true;
            GameResources.requestState(15);
            return;
        }
        // After the last player a choice is drawn for player 1, selectedPlayer becomes 0 for
        // showRound to raise, and state 21 saves options before loading (10) or unlock info (23).
        selectedPlayer = 1;
        pickRandomChoice();
        selectedPlayer = 0;
        pendingMode = 10;
        if (consumeUnlock(false)) {
            hasMore = true;
            pendingMode = 23;
        }
        nextMode = 0;
        GameResources.requestState(21);
    }

    public final void insertScore() {
        selectedIndex = 0;
        // time based modes rank lower values higher
        int r = currentMode != 40 && currentMode != 43 ? 1 : -1;
        // Multiplying by r lets one greater-than test rank either way: in a time mode 300 becomes
        // -300, which beats an entry of 420 (-420).
        int points = playerScores[selectedPlayer - 1] * r;
        // The table holds 50 entries; the score goes before the first entry it strictly beats, so
        // a tie ranks below earlier equal scores.
        for (int l = 0; l < 50; l++) {
            if (points > Integer.parseInt(levelNames[l][2]) * r) {
                // Entries from l down shift one place, dropping the 50th, and the new entry stores
                // the HUD frame, name and score as strings.
                for (int k = 49; k > l; k--) {
                    levelNames[k][0] = levelNames[k - 1][0];
                    levelNames[k][1] = levelNames[k - 1][1];
                    levelNames[k][2] = levelNames[k - 1][2];
                }
                levelNames[l][0] = String.valueOf(currentHudSprite().getCurrentFrame());
                levelNames[l][1] = playerNames[selectedPlayer - 1];
                levelNames[l][2] = String.valueOf(playerScores[selectedPlayer - 1]);
                // selectedIndex is the 1-based rank, or stays 0 when the score beats no entry;
                // setting l to 50 ends the search.
                selectedIndex = l + 1;
                l = 50;
            }
        }
    }

    /**
     * Pages of 5 entries, rounded up: 12 entries give 3 pages, while up to 7 fit one page.
     */
    private static int pageCount(int count) {
        return count <= 7 ? 1 : count % 5 == 0 ? count / 5 : count / 5 + 1;
    }

    private void sortOrder(boolean asc) {
        // coeff -1 turns the largest-first selection into smallest-first.
        int coeff = asc ? -1 : 1;
        int[] scores = new int[playerCount];
        for (int n = 0; n < scores.length; n++) {
            order[n] = n;
            // In mode 41 players are ranked by score minus penalties.
            if (lastMode == 41) {
                scores[n] = playerScores[n] - playerPenalties[n];
            } else {
                scores[n] = playerScores[n];
            }
        }
        // Selection sort over order: each pass finds the best remaining player and swaps it into
        // place. Example: scores 5, 9, 7 with coeff 1 give order 1, 2, 0.
        for (int n = 0; n < playerCount; n++) {
            int i = n;
            for (int k = n + 1; k < playerCount; k++) {
                if (scores[order[i]] * coeff < scores[order[k]] * coeff) {
                    i = k;
                }
                // In mode 41 equal differences favour the player with the lower raw score.
                if (lastMode == 41 && scores[order[i]] == scores[order[k]] && playerScores[order[i]] > playerScores[order[k]]) {
                    i = k;
                }
            }
            int h = order[n];
            order[n] = order[i];
            order[i] = h;
        }
    }

    /**
     * Fills the visible rows for page menuIndex. The 1-based rank of row i is menuIndex * rows +
     * i + 1, so page 2 with 7 rows shows ranks 15 to 21. Rows past loadedCount show "-" and hide
     * their images.
     */
    private void updateListItems() {
        int lines = 0;
        int chars = 0;
        String ll = "-";
        for (int i = 0; i < levelMenuItems.length; i++) {
            // k is both the 1-based rank and the table entry shown in row i.
            int k = menuIndex * levelMenuItems.length + i + 1;
            int entry = k;
            int rank = k;
            writeString(String.valueOf(k), columnIds[i][0]);
            if (entry <= loadedCount) {
                writeString(levelNames[entry - 1][1], columnIds[i][1]);
                int avatar = Integer.parseInt(levelNames[entry - 1][0]);
                int score;
                // Score, medal and avatar are updated only for a nonnegative stored score; the
                // name is written either way.
                if ((score = Integer.parseInt(levelNames[entry - 1][2])) >= 0) {
                    drawValue(columnIds[i][2], score, 0);
                    // the first three ranks show a medal
                    if (rank < 4) {
                        // Medal frame rank - 1 for ranks 1 to 3; other ranks hide the medal.
                        menuItemsB[i].getPainter().setCurrentFrame(rank - 1);
                        menuItemsB[i].setVisible(true);
                    } else {
                        menuItemsB[i].setVisible(false);
                    }
                    levelMenuItems[i].setVisible(true);
                    levelMenuItems[i].getPainter().setCurrentFrame(avatar);
                }
            } else if (menuItemsB.length > i && menuItemsB[i] != null) {
                menuItemsB[i].setVisible(false);
                levelMenuItems[i].setVisible(false);
                writeString(ll, columnIds[i][1]);
                writeString(ll, columnIds[i][2]);
            }
        }
        screenMenu.markDirty();
    }

    private void buildMenu(Widget parent, int count) {
        // Arrays are sized for count rows, but rows exist only for the first min(count,
        // loadedCount); later slots stay null.
        levelMenuItems = new Widget[count];
        menuItemsB = new Widget[count];
        Widget grid;
        Widget medalColumn = Widget.createColumn(grid = Widget.createRow(parent));
        Widget numberColumn = Widget.createColumn(grid);
        Widget avatarColumn = Widget.createColumn(grid);
        Widget.createStack(grid);
        Widget nameColumn = Widget.createColumn(grid);
        Widget.createStack(grid);
        Widget scoreColumn = Widget.createColumn(grid);
        // Row height h is the tallest of both fonts and images 3 and 22, as in the other tables.
        int h = Math.max(GameResources.getFontHeight(0), GameResources.getFontHeight(1));
        h = Math.max(h, GameResources.getImage(3).getHeight());
        h = Math.max(h, GameResources.getImage(22).getHeight());
        int top;
        int bottom;
        for (int row = 0; row < count && row < loadedCount; row++) {
            top = 0;
            bottom = 0;
            Widget cell = Widget.createGroup(medalColumn);
            AnimatedSprite medal = new AnimatedSprite(22);
            menuItemsB[row] = Widget.createCustom(cell, medal);
            top = h - medal.height;
            bottom = top / 2;
            menuItemsB[row].setPadding(0, 0, bottom * 2 == top ? bottom : bottom + 1, bottom);

            Widget number;
            (number = Widget.createText(numberColumn, columnIds[row][0])).setTextFont(0);
            top = h - GameResources.getFontHeight(0);
            bottom = top / 2;
            number.setPadding(0, 0, bottom * 2 == top ? bottom : bottom + 1, bottom);

            AnimatedSprite avatar = new AnimatedSprite(3);
            levelMenuItems[row] = Widget.createCustom(avatarColumn, avatar);
            top = h - avatar.height;
            bottom = top / 2;
            levelMenuItems[row].setPadding(0, 0, bottom * 2 == top ? bottom : bottom + 1, bottom);

            Widget name;
            (name = Widget.createText(nameColumn, columnIds[row][1])).setTextFont(0);
            top = h - GameResources.getFontHeight(0);
            bottom = top / 2;
            int topPad = bottom * 2 == top ? bottom : bottom + 1;
            name.setPadding(0, 0, topPad, bottom);

            Widget score;
            (score = Widget.createText(scoreColumn, columnIds[row][2])).setTextFont(0);
            score.setPadding(0, 0, topPad, bottom);
        }
        // Fills the new rows for the current page.
        updateListItems();
    }

    /**
     * Shows a window of "visible" lines of ids starting at menuIndex. Up and down arrows exist
     * only when there are more lines than fit, and the up arrow starts hidden. A line whose text
     * starts with a 0 byte is hidden.
     */
    private void buildScrollList(Widget parent, int[] ids, int visible) {
        scrollBar = Widget.createColumn(parent);
        scrollBar.setStretch(1);
        if (ids.length > visible) {
            // menuItemsB holds the up arrow at 0 and the down arrow at 1; without arrows it is
            // null, which updateScrollList checks.
            menuItemsB = new Widget[2];
            AnimatedSprite up;
            (up = new AnimatedSprite(23)).setCurrentFrame(1);
            menuItemsB[0] = Widget.createCustom(scrollBar, up);
            menuItemsB[0].setVisible(false);
        } else {
            menuItemsB = null;
        }
        // One row per visible line, fewer when ids is shorter.
        levelMenuItems = new Widget[Math.min(visible, ids.length)];
        for (int i = 0; i < levelMenuItems.length; i++) {
            Widget row = Widget.createRow(scrollBar);
            // Rows start with text 201 and then point at their line's offset in textBuffer.
            levelMenuItems[i] = Widget.createText(row, 201);
            if (textBuffer[ids[i + menuIndex]] == 0) {
                levelMenuItems[i].setVisible(false);
            } else {
                levelMenuItems[i].setTextPointer(ids[i + menuIndex]);
            }
            levelMenuItems[i].setTextFont(1);
            Widget.createStack(row);
        }
        if (ids.length > visible) {
            AnimatedSprite down;
            (down = new AnimatedSprite(23)).setCurrentFrame(0);
            menuItemsB[1] = Widget.createCustom(scrollBar, down);
        }
    }

    private void updateScrollList(int[] ids) {
        if (menuItemsB != null) {
            menuItemsB[0].setVisible(true);
            // Example: 10 lines, 7 rows and menuIndex 3 show the up arrow, and 3 + 7 = 10 hides
            // the down arrow.
            if (menuIndex <= 0) {
                menuItemsB[0].setVisible(false);
            }
            menuItemsB[1].setVisible(true);
            if (menuIndex + levelMenuItems.length >= ids.length) {
                menuItemsB[1].setVisible(false);
            }
        }
        for (int i = 0; i < levelMenuItems.length; i++) {
            // Rows past the end of ids or on an empty line are hidden.
            if (i + menuIndex >= ids.length) {
                levelMenuItems[i].setVisible(false);
            } else if (textBuffer[ids[i + menuIndex]] == 0) {
                levelMenuItems[i].setVisible(false);
            } else {
                levelMenuItems[i].setVisible(true);
                levelMenuItems[i].setTextPointer(ids[i + menuIndex]);
            }
        }
    }

    private int nextStage() {
        // The result defaults to level loading (10).
        int current = 10;
        // Several players start at 0 so showRound's increment gives player 1.
        selectedPlayer = playerCount > 1 ? 0 : 1;
        // Modes advance 40, 41, 42, 43, then 190; after 43 several players return to the game menu
        // (8) and one player goes to the ranking (13). Any other mode returns to the game menu.
        switch (currentMode) {
            case 40:
                lastMode = 41;
                currentMode = lastMode;
                break;
            case 41:
                lastMode = 42;
                currentMode = lastMode;
                break;
            case 42:
                lastMode = 43;
                currentMode = lastMode;
                break;
            case 43:
                currentMode = 190;
                if (playerCount > 1) {
                    current = 8;
                    break;
                }
                current = 13;
                break;
            default:
                current = 8;
                break;
        }
        // A pending unlock for lastMode overrides the result with info state 23; mode 43 leaves
        // lastMode unchanged, so its own flag is the one checked after it.
        if (consumeUnlock(false)) {
            hasMore = true;
            current = 23;
        }
        return current;
    }

    private void prepareRound() {
        firstVisit = true;
        // The current player's score restarts at 0, and changeScene gets the mode's scene: 3 for
        // 40, 2 for 41, 1 for 42, 4 for 43.
        playerScores[selectedPlayer - 1] = 0;
        switch (lastMode) {
            case 40:
                changeScene(3);
                return;
            case 41:
                changeScene(2);
                return;
            case 42:
                changeScene(1);
                break;
            case 43:
                changeScene(4);
                return;
            default:
                break;
        }
    }

    private boolean consumeUnlock(boolean consume) {
        boolean pending = false;
        // Each mode has its own flag; consume clears it, and whenever a flag was set the flags are
        // saved, consumed or not.
        switch (lastMode) {
            case 40:
                if (musicUnlocked) {
                    if (consume) {
                        musicUnlocked = false;
                    }
                    pending = true;
                }
                break;
            case 41:
                if (bonusUnlocked) {
                    if (consume) {
                        bonusUnlocked = false;
                    }
                    pending = true;
                }
                break;
            case 42:
                if (skinUnlocked) {
                    if (consume) {
                        skinUnlocked = false;
                    }
                    pending = true;
                }
                break;
            case 43:
                if (extraUnlocked) {
                    if (consume) {
                        extraUnlocked = false;
                    }
                    pending = true;
                }
                break;
            default:
                break;
        }
        if (pending) {
            saveUnlockFlags();
        }
        return pending;
    }

    private Widget newScreen() {
        clearScreen();
        // Standard screen root, inset 4 pixels left and right at full height, with one stretched
        // column returned for content.
        screenMenu = Widget.createRoot(4, 0, screenWidth - 8, screenHeight);
        Widget item;
        (item = Widget.createColumn(screenMenu)).setStretch(1);
        return item;
    }

    /**
     * Clears every widget field before Widget.reset, so no field keeps pointing at a cleared
     * widget.
     */
    private void clearScreen() {
        screenMenu = null;
        levelMenuItems = null;
        menuItemsB = null;
        titleField = null;
        scrollBar = null;
        contentMenu = null;
        okButton = null;
        cancelButton = null;
        Widget.reset();
    }

    /**
     * okButton always shows leftText. swapSoftKeys only swaps the two buttons' places in the
     * row, matching the swapped actions in handleKey.
     */
    private void buildButtons(Widget parent, int leftText, int rightText) {
        Widget bar;
        (bar = Widget.createColumn(parent)).setStretch(1);
        Widget.createStack(bar);
        // Without swapping the row holds the rightText label first and leftText after the stack;
        // swapped, the order reverses.
        if (!swapSoftKeys) {
            Widget row = Widget.createRow(bar);
            cancelButton = Widget.createText(row, rightText);
            cancelButton.setTextFont(0);
            Widget.createStack(row);
            okButton = Widget.createText(row, leftText);
            okButton.setTextFont(0);
            return;
        }
        Widget row = Widget.createRow(bar);
        okButton = Widget.createText(row, leftText);
        okButton.setTextFont(0);
        Widget.createStack(row);
        cancelButton = Widget.createText(row, rightText);
        cancelButton.setTextFont(0);
    }

    private void pickRandomChoice() {
        int current = currentHudSprite().getCurrentFrame();
        do {
            // Draws a palette index into bestScore, redrawing until it differs from the HUD
            // sprite's current frame.
            bestScore = Math.abs(GameResources.random.nextInt()) % levelPalette[currentLevel][0].length;
        } while (bestScore == current);
    }

    /**
     * Performs one loading step per call and advances resourceStep. updateScene waits for it to
     * reach 9. Step 3 repeats until image list 6 of set 0 is loaded.
     */
    private void loadResources() {
        System.out.println("mNbResourceLoaded" + resourceStep);
        switch (resourceStep) {
            case 0:
                // Step 0 releases image list 0.
                unloadImageList(0);
                resourceStep++;
                return;
            case 1:
                setupFonts();
                System.out.println("THIS ONE CALLED");
                // Step 1: textLines gets one slot; savedLines keeps entry 142's lines and
                // textLines then holds entry 12's, and ready lets the loading screens add rows.
                textLines = new int[1][];
                textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 142), screenWidth - 8);
                savedLines = textLines[currentLevel];
                textLines[currentLevel] = wrapText(GameResources.readOffsetEntry(102, 12), screenWidth - 8);
                ready = true;
                resourceStep++;
                return;
            case 2:
                resourceStep++;
                return;
            case 3:
                System.out.println("load spriters");
                // Step 3 stays until list 6 loads, then creates sprites and reads the soft-key
                // option.
                if (GameResources.loadNextImageGroup(0, 6)) {
                    initSprites();
                    resourceStep++;
                    loadSoftKeyOption();
                    return;
                }
                break;
            case 4:
                System.out.println("load texts");
                // Step 4 wraps the help, hint, event and rank texts.
                loadTexts();
                resourceStep++;
                return;
            case 5:
                System.out.println("load sounds");
                // Step 5 reads the sound option and loads sounds only when they are available.
                loadSoundOption();
                if (soundAvailable) {
                    loadSounds();
                } else {
                    // without sound the music and sound options are hidden
                    menuLevels = removeValue(menuLevels, 29);
                    menuLevels = removeValue(menuLevels, 28);
                    optionIds = removeValue(optionIds, 29);
                    optionIds = removeValue(optionIds, 28);
                }
                resourceStep++;
                return;
            case 6:
                // Step 6 only advances.
                resourceStep++;
                break;
            case 7: {
                System.out.println("***************************************** DECIDING TO LOAD STORE ");
                // Step 7 opens the store; canSave records storeChanged, and a changed store that
                // opened is created anew.
                boolean storeOpen = openStore(true);
                System.out.println(" CAN SAVE " + storeOpen + "   " + storeChanged);
                canSave = storeChanged;
                if (storeChanged && storeOpen) {
                    boolean saved = createStore();
                    System.out.println(" cnav save now  = " + saved);
                }
                resourceStep++;
                return;
            }
            case 8:
                System.out.println("THIS ONE hheeelllo9");
                loadLevelNames();
                // loaded enables pausing in pauseScene and the pause screen, so it is set before
                // options and progress are read.
                loaded = true;
                loadOptions();
                loadUnlockFlags();
                loadSoftKeyOption();
                // Reaching 9 ends loading; later calls fall to the default branch and do nothing.
                resourceStep++;
                return;
            default:
                break;
        }
    }

    private void setupFonts() {
        // Four fonts at indexes 0 to 3: white and dark blue with style value 8, green and dark
        // blue with 0; index 0 is active afterwards.
        GameResources.setFont(64, 1, 8, 0xFFFFFF, 0);
        GameResources.setFont(64, 1, 8, 0x3D557B, 1);
        GameResources.setFont(64, 1, 0, 0xB9DDB7, 2);
        GameResources.setFont(64, 1, 0, 0x3D557B, 3);
        GameResources.setFontIndex(0);
    }

    private void loadTexts() {
        // Font 1 is active while these texts are wrapped; the scroll rows draw in font 1.
        GameResources.setFontIndex(1);
        int width = screenWidth - 8;
        hintTexts = new int[1][];
        hintTexts[0] = wrapText(GameResources.readOffsetEntry(102, 174), width);
        int[] entries = {GameResources.readOffsetEntry(102, 126), GameResources.readOffsetEntry(102, 127),
                GameResources.readOffsetEntry(102, 128), GameResources.readOffsetEntry(102, 129),
                GameResources.readOffsetEntry(102, 130)};
        levelData = new int[1][entries.length][];
        levelData[0] = wrapTexts(entries, width);
        helpTexts = new int[1][];
        helpTexts[0] = wrapText(GameResources.readOffsetEntry(102, 210), width);
        // Sets 0 to 2 are wrapped narrower by the width of image 22, the medal sprite id that
        // showRanking puts beside ranks 1 to 3.
        int iconWidth = GameResources.getImage(22).getWidth();
        rankTexts = new int[1][6][];
        rankTexts[0][0] = wrapText(GameResources.readOffsetEntry(102, 99), width - iconWidth);
        rankTexts[0][1] = wrapText(GameResources.readOffsetEntry(102, 100), width - iconWidth);
        rankTexts[0][2] = wrapText(GameResources.readOffsetEntry(102, 101), width - iconWidth);
        rankTexts[0][3] = wrapText(GameResources.readOffsetEntry(102, 102), width);
        rankTexts[0][4] = wrapText(GameResources.readOffsetEntry(102, 103), width);
        rankTexts[0][5] = wrapText(GameResources.readOffsetEntry(102, 104), width);
    }

    public final int[][] wrapTexts(int[] offsets, int maxWidth) {
        // One wrap per offset, in order.
        int[][] result = new int[offsets.length][];
        for (int i = 0; i < offsets.length; i++) {
            result[i] = wrapText(offsets[i], maxWidth);
        }
        return result;
    }

    /**
     * Splits the zero terminated text at the given offset into lines that fit
     * the width, replacing "##" placeholders in place, and returns the line
     * start offsets.
     */
    public final int[] wrapText(int offset, int maxWidth) {
        int[] lines = new int[1];
        // At most 500 lines per text.
        int[] starts = new int[500];
        int count = 0;
        int lineStart = offset;
        // Just before the text, as after a break, so the first word is kept whole however wide.
        int lastBreak = offset - 1;
        int pos = 0;
        int done = 0;
        while (done == 0) {
            // A "##" pair starts a placeholder; the next three bytes pick its text from the MIDlet
            // properties, the soft-key labels or a key text entry.
            if (textBuffer[lineStart + pos] == 35 && textBuffer[lineStart + pos + 1] == 35) {
                String s = null;
                if (textBuffer[lineStart + pos + 2] == 77 && textBuffer[lineStart + pos + 3] == 78
                        && textBuffer[lineStart + pos + 4] == 65) {
                    s = GameResources.getAppProperty("MIDlet-Name", "Name not available");
                }
                if (textBuffer[lineStart + pos + 2] == 77 && textBuffer[lineStart + pos + 3] == 86
                        && textBuffer[lineStart + pos + 4] == 69) {
                    s = GameResources.getAppProperty("MIDlet-Version", "N/A");
                }
                if (textBuffer[lineStart + pos + 2] == 77 && textBuffer[lineStart + pos + 3] == 83
                        && textBuffer[lineStart + pos + 4] == 69) {
                    s = GameResources.getAppProperty("MIDlet-Vendor", "N/A");
                }
                if (textBuffer[lineStart + pos + 2] == 76 && textBuffer[lineStart + pos + 3] == 83
                        && textBuffer[lineStart + pos + 4] == 75) {
                    // The soft key labels swap with swapSoftKeys, so the text always names the
                    // key that handleKey actually treats as select or back.
                    if (!swapSoftKeys) {
                        s = GameResources.readString(GameResources.readOffsetEntry(102, 152));
                    } else {
                        s = GameResources.readString(GameResources.readOffsetEntry(102, 153));
                    }
                } else if (textBuffer[lineStart + pos + 2] == 82 && textBuffer[lineStart + pos + 3] == 83
                        && textBuffer[lineStart + pos + 4] == 75) {
                    if (!swapSoftKeys) {
                        s = GameResources.readString(GameResources.readOffsetEntry(102, 153));
                    } else {
                        s = GameResources.readString(GameResources.readOffsetEntry(102, 152));
                    }
                } else if (textBuffer[lineStart + pos + 2] == 82 && textBuffer[lineStart + pos + 3] == 82) {
                    int entry = 0;
                    switch (textBuffer[lineStart + pos + 4]) {
                        case 48:
                            entry = 164;
                            break;
                        case 50:
                            entry = 156;
                            break;
                        case 52:
                            entry = 158;
                            break;
                        case 53:
                            entry = 154;
                            break;
                        case 54:
                            entry = 160;
                            break;
                        case 56:
                            entry = 162;
                            break;
                        case 57:
                            entry = 166;
                            break;
                        default:
                            break;
                    }
                    s = GameResources.readString(GameResources.readOffsetEntry(102, entry));
                }
                if (s != null) {
                    // The replacement overwrites the placeholder from its first byte up to and
                    // including the next '#' byte; the opening pair is blanked first so it cannot
                    // end the walk. Text longer than the placeholder is cut to its length.
                    int at = lineStart + pos;
                    textBuffer[at] = 32;
                    textBuffer[at + 1] = 32;
                    int missing = 0;
                    int end = 0;
                    int k = 0;
                    while (end == 0) {
                        end = textBuffer[at + k] == 35 ? 1 : 0;
                        if (s.length() > k) {
                            textBuffer[at + k] = (byte) s.charAt(k);
                        } else {
                            missing++;
                        }
                        k++;
                    }
                    // a shorter replacement pulls the rest of the text forward
                    if (missing > 0) {
                        // Example: a 6-byte placeholder replaced by 3 characters leaves missing at
                        // 3, and the rest of the text moves 3 bytes left, terminator included.
                        int tail = at + s.length();
                        for (int m = 0; textBuffer[tail + m + missing - 1] != 0; m++) {
                            textBuffer[tail + m] = textBuffer[tail + m + missing];
                        }
                    }
                }
            }
            // When either byte matches, two positions are skipped so neither counts as a break.
            if (textBuffer[lineStart + pos] == -85 || textBuffer[lineStart + pos + 1] == -69) {
                pos += 2;
            }
            if (textBuffer[lineStart + pos] == 0) {
                done = 1;
                // At the end, a last line wider than maxWidth - 4 that holds a break is split
                // there before the final start is stored.
                if (lastBreak != lineStart - 1 && GameResources.getTextWidth(lineStart) > maxWidth - 4) {
                    int at = lastBreak;
                    textBuffer[at] = 0;
                    starts[count++] = lineStart;
                    lineStart = at + 1;
                    pos = 0;
                }
                starts[count++] = lineStart;
                lines = new int[count];
                for (int k = 0; k < count; k++) {
                    lines[k] = starts[k];
                }
            } else if (textBuffer[lineStart + pos] == 32 || textBuffer[lineStart + pos] == 10) {
                // A space or newline ends the current word: it is zeroed so the line up to it can
                // be measured, then restored.
                int at = lineStart + pos;
                byte saved = textBuffer[at];
                textBuffer[at] = 0;
                // Too wide, with an earlier break in this line, the line ends at lastBreak.
                // Example: lineStart 100, lastBreak 110 and a space at 118 give lineStart 111 and
                // pos 7, still pointing at 118.
                if (lastBreak != lineStart - 1 && GameResources.getTextWidth(lineStart) > maxWidth - 4) {
                    textBuffer[at] = saved;
                    textBuffer[lastBreak] = 0;
                    starts[count++] = lineStart;
                    lineStart = lastBreak + 1;
                    pos = at - lastBreak - 1;
                    lastBreak = at;
                } else {
                    textBuffer[at] = saved;
                    lastBreak = at;
                }
                // A newline always ends the line; pos -1 becomes 0 after the increment below.
                if (textBuffer[lineStart + pos] == 10) {
                    int newline = lineStart + pos;
                    textBuffer[newline] = 0;
                    starts[count++] = lineStart;
                    lineStart = newline + 1;
                    lastBreak = newline;
                    pos = -1;
                }
            }
            pos++;
        }
        // Each line stays zero-terminated in textBuffer; the returned offsets point at their
        // starts.
        return lines;
    }
}
