/*
 * Runs the game's menus, loading, splash and result screens as a state machine whose current
 * screen number is read with GameUtil.getKey() and changed with GameUtil.setKey(). handleKey
 * remaps a raw key code, applies it to the current screen (often switching screens) and then moves
 * the cursor within that screen's item array. tick advances the loading and splash steps and, on
 * the tick where GameUtil.isKeyPressedOnce() holds, calls the screen's builder, which discards the
 * old widget tree and creates a new one under screenRoot. render fills the background, paints
 * selection and progress bars from widget positions, then paints the tree. Many screens share
 * actionPending as a one-shot guard and route through screen 20 (clear, then go to nextScreen) or
 * screen 21 (a transition driven by returnScreen), while wrapText splits text stored in the shared
 * resource bytes into lines in place.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the menu-specific state; cursor, gameMode, roundIndex, levelCount, scores, scoreTable and
 * the other unqualified names used below are inherited, so any screen can change state that other
 * screens later read.
 */
public final class GameMenu extends GameEngine {
    /**
     * Created lazily by getInstance; the constructor runs init, so the resource load and layout
     * set-up below happen at most once per instance.
     */
    private static GameMenu instance;

    /**
     * Index into stepDirections for the splash sequence in screens 2 and 3 and for the outro in
     * screen 4; updateOutro sets it to -1 so that its first step waits for a resource before any
     * sprite is shown.
     */
    private int stageIndex = 0;
    // sprite shown at each splash step, -1 for none
    private static final int[] stepDirections = {0, 1, -1};
    /**
     * One row per world, each holding the line start addresses returned by wrapText; loadLevelData
     * fills only row 0, and reads use worldIndex.
     */
    private int[][] secretMenus = null;
    /**
     * Wrapped lines of the new-game confirmation text, shown as buttons by buildNewGameConfirm.
     */
    private int[][] worldMenus = null;
    /**
     * Wrapped splash caption lines, built at loading step 1 and turned into card buttons once the
     * splash reaches its last step.
     */
    private int[][] stageLabels = null;
    /**
     * Shared counter with two uses: on screen 3 it is the loading step (0 to 9, drawn as a bar in
     * ninths), and on screen 10 it counts reserveEntry attempts, drawn against progressMax.
     */
    private int progress = 0;

    // ---- menu arrays ----
    public static int[] optionKeys = {28, 29, 31, 25};
    /**
     * Values serve both as image ids for addMenu and as gameMode values; screen 11 copies the
     * chosen one into gameMode, and drawValue picks the score format from it.
     */
    public static int[] difficultyModes = {40, 42, 190};
    /**
     * Each value is drawn as a menu entry and also selects the branch taken in handleKey's screen
     * 5 case.
     */
    public static int[] mainMenuOptions = {15, 16, 17, 18, 19, 22};
    public static final int[] gameOptions = {34, 36, 35, 37};
    /**
     * Reassigned by buildGameOptions on every build, so screen 8 reads whichever variant was last
     * built, with entry 36 passed through markEnabled when gameMode is 190.
     */
    public static int[] currentOptions = GameMenu.gameOptions;
    /**
     * Choosing 202 on screen 24 sets gameMode to 190, so 202 only picks an image and is never
     * stored as a mode.
     */
    public static final int[] endOptions = {202, 40, 42};
    // ---- record/score table layout ----
    public static final int[][] menuLayout = {
            {60, 70, 80}, {61, 71, 81}, {62, 72, 82}, {63, 73, 83}, {64, 74, 84},
            {65, 75, 85}, {66, 76, 86}, {67, 77, 87}, {68, 78, 88}, {69, 79, 89}
    };

    // ---- fields ----
    public boolean needsRepaint = false;
    /**
     * Set by updateLevelLoad once reserveEntry succeeds; until then screen 10 only accepts the
     * backing-out key.
     */
    public boolean recordSaved = false;
    /**
     * When true, chooseNextScreen routes through the transition screen 21 rather than jumping
     * straight to nextScreen; buildRecordsScreen also resets scores only while it is true.
     */
    public boolean showNewGame = true;
    /**
     * False when name entry is opened from the settings screen, so that screen 15 returns to
     * settings; true when rounds or saved games are being played.
     */
    public boolean canContinue = true;
    /**
     * One-shot guard: a builder or update sets it on the first pass of its setup and a later step
     * clears it, so setup work such as resetScores or insertScore runs once even when the screen
     * is rebuilt through screen 20.
     */
    public boolean actionPending = false;
    /**
     * Read by updateTransition: 0 calls returnToMenu, 1 only resets the campaign, and any other
     * value, a gameMode, is passed to navigate.
     */
    public int returnScreen;
    /**
     * Permutation of player indices filled by sortOrder; it has four slots, which covers
     * levelCount since screen 8 wraps that value within 1 to 4.
     */
    public int[] order = new int[4];
    /**
     * Denominator for the level-load bar on screen 10; it is set to the entry count plus 1, so it
     * is never 0 once loading starts.
     */
    public int progressMax = 0;
    /**
     * Set when a setting or name changes; leaving the settings screen then goes through transition
     * screen 21 instead of straight back to the main menu.
     */
    public boolean settingsChanged = false;
    /**
     * Makes the first key press on the name entry screen clear the prefilled name before the key
     * is passed to scoreList.
     */
    private boolean needsClear = true;
    /**
     * Counts consecutive presses of key 16 on screen 13; at 2 the next number key picks a rank
     * directly.
     */
    public int comboCount = 0;
    /**
     * Set at loading step 5; until then enter(true) does not capture a pause and the pause screen
     * is not built.
     */
    private boolean loadComplete = false;
    /**
     * Set at loading step 1 once stageLabels exists; gates building the splash cards and decides
     * whether screen 40 shows a confirmation or ends the MIDlet at once.
     */
    private boolean levelsReady = false;

    // widget tree
    public ScoreList scoreList;
    /**
     * Reused per screen: the scrolling container in buildItemList, the anchor row of the load bar
     * on screen 10, and the header block on screen 13, so render only draws from it for those
     * screens.
     */
    public Widget cursorBar;
    public Widget screenRoot;
    public Widget headerLabel;
    public Widget softKeyLeft;
    public Widget softKeyRight;
    /**
     * Splash area height, 9/10 of the canvas; the strip below it holds the loading bar drawn on
     * screen 3.
     */
    public static int panelHeight;

    private GameMenu() {
        // init is static but is only called from here, so layout values are computed once per
        // created instance.
        init();
    }

    public static GameMenu getInstance() {
        if (instance == null) {
            instance = new GameMenu();
        }
        return instance;
    }

    /**
     * Loads data.bin into resource slot 0 only if the slot is empty, caches its bytes in
     * resourceBytes for every text edit below, derives the layout from the screen size and sets
     * screen 1 so the first tick starts loading.
     */
    private static void init() {
        GameUtil.initResourceTable(1);

        if (!GameUtil.hasResource(0)) {
            GameUtil.loadResource(0, "/data.bin");
        }

        resourceBytes = GameUtil.getResourceBytes(0);
        canvasWidth = ScreenInfo.getWidth();
        canvasHeight = ScreenInfo.getHeight();
        centerX = canvasWidth / 2;
        centerY = canvasHeight / 2;
        // Multiplying before dividing keeps precision: a 325 pixel screen gives 325 * 9 / 10 =
        // 292, while dividing first would give 288.
        panelHeight = canvasHeight * 9 / 10;
        GameUtil.random.setSeed(getSeed());
        GameUtil.setKey(1);
    }

    /**
     * With shouldReturn true it remembers the current screen in pausedScreen and opens pause
     * screen 39, unless already paused, on screen 4 or before loading finishes; with false it
     * calls exitToTitle, which screen 39 does before restoring pausedScreen.
     */
    public final void enter(boolean shouldReturn) {
        needsRepaint = true;

        if (shouldReturn) {
            // Skipping screen 39 keeps pausedScreen from being overwritten with the pause screen
            // itself, which would leave no screen to resume.
            if (GameUtil.getKey() != 39 && GameUtil.getKey() != 4 && loadComplete) {
                pausedScreen = GameUtil.getKey();
                GameUtil.setKey(39);
            }
        } else {
            exitToTitle();
        }
    }

    /**
     * Acts only on presses while GameUtil.isKeyIdle() holds. The key is remapped first, then the
     * labelled switch on the current screen may change screens or state; break keys ends a case
     * early, but the cursor movement after the switch still runs using that case's itemGroup.
     */
    public final void handleKey(int keyCode, boolean isPress) {
        if (isPress && GameUtil.isKeyIdle()) {
            int currentKey = GameUtil.getKey();
            int pressedKey = keyCode;

            // Codes 4194304 and 2097152 trade places so the same physical key keeps its role when
            // the soft keys are swapped; buildSoftKeys swaps the labels to match.
            if (swapSoftKeys) {
                if (pressedKey == 4194304) {
                    pressedKey = 2097152;
                } else if (pressedKey == 2097152) {
                    pressedKey = 4194304;
                }
            }

            // Code 512 acts like 2097152 except on screen 15, where it must reach scoreList as an
            // editing key, and on screen 35.
            if (pressedKey == 512
                    && currentKey != 15
                    && currentKey != 35) {
                pressedKey = 2097152;
            }

            // Code 65536 acts like 2097152 on every screen except 10.
            if (pressedKey == 65536 && currentKey != 10) {
                pressedKey = 2097152;
            }

            // A one-entry array with -1 lets the cursor code run on screens without a list:
            // wrapping stays within length 1 and the itemGroup[0] != -1 test skips moveCursor.
            int[] itemGroup = {-1};

            keys:
            switch (GameUtil.getKey()) {
                case 5:
                    itemGroup = mainMenuOptions;
                    if (pressedKey == 2097152) {
                        switch (mainMenuOptions[cursor]) {
                            case 15:
                                GameUtil.setKey(8);
                                break;
                            case 16:
                                campaignMode = false;
                                GameUtil.setKey(11);
                                break;
                            case 17:
                                GameUtil.setKey(24);
                                break;
                            case 18:
                                settingsChanged = false;
                                GameUtil.setKey(7);
                                break;
                            case 19:
                                GameUtil.setKey(25);
                                break;
                            // Opens the quit confirmation with nextScreen 5, so cancelling there
                            // returns to this menu.
                            case 22:
                                nextScreen = 5;
                                GameUtil.setKey(6);
                                break;
                        }
                    }

                    if (pressedKey == 4194304) {
                        actionPending = false;
                        nextScreen = 5;
                        GameUtil.setKey(6);
                    }
                    break;
                // Confirmation screen: entry 4 ends the game through the outro; choosing any other
                // entry is turned into 4194304 so it falls into the return branch below.
                case 6:
                    itemGroup = menuItems;

                    if (pressedKey == 2097152) {
                        if (menuItems[cursor] == 4) {
                            exitGame();
                        } else {
                            pressedKey = 4194304;
                        }
                    }

                    if (pressedKey == 4194304) {
                        GameUtil.setKey(nextScreen);
                    }
                    break;
                case 7:
                    itemGroup = optionKeys;

                    // Codes 256 and 1024 break only this inner switch and fall into the toggle
                    // code below; 2097152 also toggles after its own handling, while every other
                    // code leaves the case with break keys.
                    switch (pressedKey) {
                        case 256:
                        case 1024:
                            break;
                        case 2097152:
                            canContinue = false;
                            // canContinue false and roundIndex 1 make a later visit to name entry
                            // edit the first player's name and return to settings afterwards.
                            roundIndex = 1;

                            // Only option 25 changes screens; the other options fall through to be
                            // toggled.
                            switch (optionKeys[cursor]) {
                                case 25:
                                    GameUtil.setKey(15);
                                    break;
                            }
                            break;
                        case 4194304:
                            returnScreen = 0;
                            nextScreen = 5;

                            if (settingsChanged) {
                                GameUtil.setKey(21);
                            } else {
                                GameUtil.setKey(nextScreen);
                            }
                            break keys;
                        default:
                            break keys;
                    }

                    // left, right and select all toggle the highlighted option
                    if (itemGroup[cursor] == 29) {
                        option29 = !option29;

                        // Toggling option 29 also starts or stops sound at once, but only when
                        // musicOn is set.
                        if (musicOn) {
                            if (option29) {
                                playSound(soundId, true);
                            } else {
                                stopAll();
                            }
                        }

                        // Swaps the row's label between resources 193 and 194 to show the new
                        // state; marking the root dirty makes the change appear.
                        hudWidgets[cursor].setSize(42, option29 ? 193 : 194);
                        screenRoot.markRootDirty();
                        settingsChanged = true;
                    } else if (itemGroup[cursor] == 28) {
                        option28 = !option28;
                        hudWidgets[cursor].setSize(42, option28 ? 193 : 194);
                        screenRoot.markRootDirty();
                        settingsChanged = true;
                    } else if (itemGroup[cursor] == 31) {
                        option31 = !option31;
                        hudWidgets[cursor].setSize(42, option31 ? 193 : 194);
                        screenRoot.markRootDirty();
                        settingsChanged = true;
                    }
                    break;
                case 8: {
                    itemGroup = currentOptions;
                    // Direction starts at -1 for code 256; code 1024 and a handled 2097152 leave
                    // the inner switch and reach direction = 1, so selecting option 37 also steps
                    // its value up.
                    int direction = -1;

                    step:
                    {
                        switch (pressedKey) {
                            case 256:
                                break step;
                            case 1024:
                                break;
                            case 2097152:
                                switch (currentOptions[cursor]) {
                                    case 34:
                                        campaignMode = false;
                                        GameUtil.setKey(9);
                                        break;
                                    case 35:
                                        prepareLevel();

                                        // Mode 190 starts immediately; other modes ask for
                                        // confirmation on screen 26 first.
                                        if (gameMode != 190) {
                                            GameUtil.setKey(26);
                                        } else {
                                            startNewGame();
                                        }
                                        break;
                                    case 36:
                                        prepareLevel();

                                        if (gameMode != 190) {
                                            needsRepaint = true;
                                            startLevel();
                                            campaignMode = true;

                                            // With more players than the current round the level
                                            // loads on screen 10; otherwise nextScreenId picks the
                                            // next mode.
                                            if (levelCount > roundIndex) {
                                                GameUtil.setKey(10);
                                            } else {
                                                GameUtil.setKey(nextScreenId());
                                            }
                                        }
                                        break;
                                }
                                break;
                            case 4194304:
                                roundIndex = 1;
                                GameUtil.setKey(5);
                                break keys;
                            default:
                                break keys;
                        }

                        direction = 1;
                    }

                    // Steps the player count and wraps it within 1 to 4: 4 + 1 becomes 1 and 1 - 1
                    // becomes 4. The single digit is written into the text of resource 196 in
                    // place, so the menu label shows the new count once redrawn.
                    if (itemGroup[cursor] == 37) {
                        levelCount += direction;
                        levelCount = levelCount > 4 ? 1
                                : levelCount < 1 ? 4
                                : levelCount;
                        resourceBytes[GameUtil.getResourceAddress(42, 196)] = (byte) String.valueOf(levelCount).charAt(0);
                        needsRepaint = true;
                    }
                    break;
                }
                case 9:
                    itemGroup = levelItems;

                    if (pressedKey == 4194304) {
                        GameUtil.setKey(8);
                    }

                    // The highlighted level sets both startMode and gameMode; with several players
                    // advanceLevel moves to the name entry of round 2, and a single player goes to
                    // the continue screen if a save exists for that mode.
                    if (pressedKey == 2097152) {
                        startMode = levelItems[cursor];
                        gameMode = startMode;
                        roundIndex = 1;

                        if (levelCount > 1) {
                            advanceLevel();
                        } else {
                            if (hasSavedGame(false)) {
                                canContinue = true;
                                GameUtil.setKey(23);
                            } else {
                                GameUtil.setKey(10);
                            }
                        }
                    }
                    break;
                case 10:
                    // Before the record is saved only 4194304 acts, backing out; once recordSaved
                    // is set, any key continues, to the next-player screen with several players or
                    // to the rank screen through screen 20.
                    if (pressedKey != 4194304 || recordSaved) {
                        if (recordSaved) {
                            actionPending = false;
                            inputLocked = false;

                            if (levelCount > 1) {
                                GameUtil.setKey(19);
                                break;
                            }

                            nextScreen = 13;
                            resetStage();
                            GameUtil.setKey(20);
                        }
                    } else {
                        actionPending = false;

                        if (campaignMode) {
                            GameUtil.setKey(8);
                        } else {
                            GameUtil.setKey(9);
                        }

                        // Replays the current stage's track on leaving the loading screen.
                        playTrack(stageKeys[getStage() - 1]);
                    }
                    break;
                case 11:
                    itemGroup = difficultyModes;

                    if (pressedKey == 4194304) {
                        GameUtil.setKey(5);
                    } else if (pressedKey == 2097152) {
                        gameMode = itemGroup[cursor];
                        GameUtil.setKey(12);
                    }
                    break;
                case 12: {
                    int count = entryCount;
                    if (count > 0) {
                        // Page count is entryCount / 5 rounded up: 12 entries give 3 pages, and
                        // the cursor on this screen is a page index.
                        count = count % 5 == 0 ? count / 5 : (count / 5) + 1;

                        itemGroup = new int[count];
                        itemGroup[0] = -1;
                    }

                    if (pressedKey == 4194304) {
                        actionPending = false;
                        GameUtil.setKey(11);
                    }
                    break;
                }
                case 13: {
                    int size = entryCount;
                    // With entryCount 0 this gives size 0, so at least one page is kept.
                    size = size % 5 == 0 ? size / 5 : (size / 5) + 1;

                    itemGroup = new int[Math.max(size, 1)];
                    itemGroup[0] = -1;

                    // two presses of key 16 followed by a number key set the rank directly
                    if (cheatEnabled) {
                        // While comboCount is 2, a number key sets rank to its listed value; if
                        // rank changes, actionPending stays true so the rebuild through screen 20
                        // skips insertScore and only redraws with the new rank, otherwise the
                        // combo is dropped.
                        if (comboCount == 2) {
                            int selectedRank = rank;

                            switch (pressedKey) {
                                case 32:
                                    selectedRank = 0;
                                    break;
                                case 64:
                                    selectedRank = 31;
                                    break;
                                case 128:
                                    selectedRank = 20;
                                    break;
                                case 256:
                                    selectedRank = 5;
                                    break;
                                case 512:
                                    selectedRank = 3;
                                    break;
                                case 1024:
                                    selectedRank = 2;
                                    break;
                                case 2048:
                                    selectedRank = 1;
                                    break;
                            }

                            if (selectedRank != rank) {
                                rank = selectedRank;
                                actionPending = true;
                                nextScreen = 13;
                                GameUtil.setKey(20);
                            } else {
                                comboCount = 0;
                            }
                        } else if (pressedKey == 16) {
                            comboCount++;
                        } else {
                            comboCount = 0;
                        }
                    }

                    if (comboCount != 2 && pressedKey == 2097152) {
                        actionPending = false;

                        // With several players the move to the next round or result screen passes
                        // through transition 21 with returnScreen set to the mode.
                        if (levelCount > 1) {
                            if (campaignMode) {
                                nextScreen = 22;
                            } else {
                                nextScreen = 19;
                            }

                            returnScreen = gameMode;
                            GameUtil.setKey(21);
                            break;
                        }

                        // In a campaign with mode 190 no stage track is played before the next
                        // screen is chosen.
                        if (campaignMode && gameMode != 190) {
                            playTrack(stageKeys[getStage() - 1]);
                        }

                        showNewGame = true;
                        chooseNextScreen();
                    }
                    break;
                }
                case 15:
                    // From settings (canContinue false) it goes back to settings; with several
                    // players it goes back one round while roundIndex > 2 by re-entering screen 15
                    // through screen 20, otherwise to the game or level menu; a single player with
                    // canContinue set stays.
                    if (pressedKey == 4194304) {
                        if (!canContinue) {
                            GameUtil.setKey(7);
                        } else if (levelCount > 1) {
                            if (roundIndex > 2) {
                                roundIndex--;
                                nextScreen = 15;
                                GameUtil.setKey(20);
                            } else if (campaignMode) {
                                GameUtil.setKey(8);
                            } else {
                                GameUtil.setKey(9);
                            }
                        }
                    } else if (pressedKey == 2097152) {
                        // Reads the edited name from resource 211 and ignores an empty one. The
                        // name entered in round 1 sets cheatEnabled, and any other round-1 name
                        // clears it.
                        String playerName = GameUtil.getResourceString(GameUtil.getResourceAddress(42, 211));

                        if (playerName.length() >= 1) {
                            if (roundIndex == 1) {
                                cheatEnabled = playerName.equals("Admj");
                            }

                            playerNames[roundIndex - 1] = playerName;
                            settingsChanged = true;

                            // On the first run the name is stored and the flow returns to the main
                            // menu through transition 21 with returnScreen 0.
                            if (showIntro) {
                                nextScreen = 5;
                                returnScreen = 0;
                                GameUtil.setKey(21);
                                break;
                            }

                            if (canContinue) {
                                advanceLevel();
                            } else {
                                GameUtil.setKey(7);
                            }
                        }
                    } else {
                        // The prefilled name is wiped only on the first key other than the two
                        // handled above, by zeroing the first byte of resource 211.
                        if (needsClear) {
                            needsClear = false;
                            resourceBytes[GameUtil.getResourceAddress(42, 211)] = 0;
                            screenRoot.markRootDirty();
                        }

                        scoreList.onKey(pressedKey);
                        needsRepaint = true;
                    }
                    break;
                case 17:
                    if (pressedKey == 2097152) {
                        // Campaign play goes to the final ranking on screen 38; otherwise it goes
                        // to the retry prompt on screen 18.
                        actionPending = false;

                        if (campaignMode) {
                            GameUtil.setKey(38);
                        } else {
                            GameUtil.setKey(18);
                        }
                    }
                    break;
                case 18:
                    itemGroup = menuItems;

                    if (pressedKey == 2097152) {
                        // Entry 4 ends the session: with several players roundIndex is set to 0 so
                        // that buildNextPlayer's increment starts at round 1; a single player goes
                        // straight to the rank screen.
                        if (menuItems[cursor] == 4) {
                            if (levelCount > 1) {
                                roundIndex = 0;
                                GameUtil.setKey(19);
                            } else {
                                nextScreen = 13;
                                resetStage();
                                GameUtil.setKey(20);
                            }
                        } else {
                            playTrack(stageKeys[getStage() - 1]);
                            GameUtil.setKey(8);
                        }
                    }
                    break;
                case 19:
                    if (pressedKey == 2097152) {
                        actionPending = false;
                        nextScreen = 13;
                        GameUtil.setKey(20);
                        resetStage();
                    }
                    break;
                case 22:
                    // Backing out is allowed only for a single player or before the last round.
                    if (pressedKey == 4194304 && (levelCount == 1 || roundIndex < levelCount)) {
                        playTrack(stageKeys[getStage() - 1]);
                        actionPending = false;
                        GameUtil.setKey(8);
                    }

                    if (pressedKey == 2097152) {
                        actionPending = false;

                        if (levelCount > 1) {
                            GameUtil.setKey(19);
                        } else {
                            GameUtil.setKey(nextScreenId());
                        }
                    }
                    break;
                case 23:
                    // The list is the wrapped continue text for the current stage; the cursor
                    // scrolls it four lines at a time, as set up in buildItemList.
                    itemGroup = levelLayouts[worldIndex][getStage()];

                    // Confirming only works when a save exists, and passing true consumes it;
                    // backing out goes to the bonus menu when no save exists, otherwise to the
                    // level menu or game options depending on campaignMode.
                    if (pressedKey == 2097152 && canContinue) {
                        hasSavedGame(true);
                        GameUtil.setKey(10);
                    } else if (pressedKey == 4194304 && !canContinue) {
                        GameUtil.setKey(24);
                    } else if (pressedKey == 4194304 && canContinue && !campaignMode) {
                        GameUtil.setKey(9);
                    } else if (pressedKey == 4194304 && canContinue && campaignMode) {
                        GameUtil.setKey(8);
                    }
                    break;
                case 24:
                    itemGroup = endOptions;
                    nextScreen = 24;

                    if (pressedKey == 4194304) {
                        GameUtil.setKey(5);
                    }

                    if (pressedKey == 2097152) {
                        canContinue = false;
                        gameMode = endOptions[cursor];

                        if (gameMode == 202) {
                            gameMode = 190;
                        }

                        GameUtil.setKey(23);
                    }
                    break;
                case 25:
                    itemGroup = secretMenus[worldIndex];

                    if (pressedKey == 4194304) {
                        GameUtil.setKey(5);
                    }
                    break;
                case 26:
                    itemGroup = menuItems;

                    if (pressedKey == 2097152) {
                        if (menuItems[cursor] == 4) {
                            startNewGame();
                        } else {
                            pressedKey = 4194304;
                        }
                    }

                    if (pressedKey == 4194304) {
                        GameUtil.setKey(8);
                    }
                    break;
                case 38:
                    // nextScreen 0 means no action this press; backing out is allowed only while
                    // stages remain, and confirming asks nextScreenId, which also moves gameMode
                    // on.
                    nextScreen = 0;

                    if (pressedKey == 4194304 && getStage() < levelItems.length) {
                        nextScreen = 8;
                    }

                    if (pressedKey == 2097152) {
                        nextScreen = nextScreenId();
                    }

                    if (nextScreen != 0) {
                        actionPending = false;

                        // At stage 0 every player's best score is inserted into the score table,
                        // one call to insertScore per round from 1 to levelCount, before the
                        // transition runs with returnScreen set to the new gameMode.
                        if (getStage() == 0) {
                            scores[0] = bestScores[0];
                            scores[1] = bestScores[1];
                            scores[2] = bestScores[2];
                            scores[3] = bestScores[3];

                            resetScores();
                            roundIndex = 1;

                            while (roundIndex <= levelCount) {
                                insertScore();
                                roundIndex++;
                            }

                            returnScreen = gameMode;
                            GameUtil.setKey(21);
                        } else {
                            GameUtil.setKey(nextScreen);
                        }
                    }
                    break;
                case 39:
                    if (pressedKey == 2097152) {
                        // enter(false) must run before restoring pausedScreen, since it calls
                        // exitToTitle, which may change screens itself.
                        enter(false);
                        GameUtil.setKey(pausedScreen);
                        clearTransition();
                    }
                    break;
                case 40:
                    if (pressedKey == 2097152) {
                        GameUtil.getMidlet().notifyDestroyed();
                    }
                    break;
            }

            int newCursor = cursor;

            // Code 64 moves up and 4096 moves down, both wrapping: with 4 items cursor 0 goes to 3
            // and cursor 3 goes to 0.
            if (pressedKey == 64) {
                newCursor = cursor <= 0 ? itemGroup.length - 1 : cursor - 1;
            } else if (pressedKey == 4096) {
                newCursor = cursor >= itemGroup.length - 1 ? 0 : cursor + 1;
            }

            if (newCursor != cursor) {
                if (GameUtil.getKey() == 23
                        || GameUtil.getKey() == 25) {
                    // Scrolled text screens accept only single steps, so the wrap jumps are
                    // dropped, and stop at length - 4 so the four visible rows stay filled; 10
                    // lines allow a cursor of at most 6.
                    if (Math.abs(newCursor - cursor) == 1 && newCursor <= itemGroup.length - 4) {
                        cursor = newCursor;
                        updateScrollPosition(itemGroup);
                        screenRoot.markRootDirty();
                    }
                } else if (GameUtil.getKey() == 13
                        || GameUtil.getKey() == 12) {
                    // On the score tables the cursor is a page number, so the rows are rewritten
                    // rather than a highlight being moved.
                    cursor = newCursor;
                    refreshItems();
                    screenRoot.markRootDirty();
                } else if (itemGroup[0] != -1) {
                    int oldCursor = cursor;
                    cursor = newCursor;
                    moveCursor(screenRoot, itemGroup, oldCursor);
                    screenRoot.markRootDirty();
                }

                needsRepaint = true;
            }
        }
    }

    public final void onPointer(int pointerX, int pointerY) {
        if (GameUtil.getKey() != 15) {
            handlePointer(pointerX, pointerY);
        }
    }

    /**
     * Returns true on every tick. Builders run only on the first tick of their screen, so cursor
     * is reset to 0 before they run; buildRankScreen then overrides it with the page holding the
     * new rank.
     */
    public final boolean tick() {
        int currentKey = GameUtil.getKey();
        int index;

        if (GameUtil.isKeyPressedOnce()) {
            cursor = 0;
        }

        switch (currentKey) {
            case 1:
                // Loads image block 0 and clears flags 0, 3 and 6 once, then polls reserveEntry(0,
                // 0) on each tick until it succeeds before showing the first splash for 3 seconds.
                if (!actionPending) {
                    actionPending = true;
                    GameUtil.loadImageBlock(0);
                    GameUtil.clearFlag(0, 0);
                    GameUtil.clearFlag(0, 3);
                    GameUtil.clearFlag(0, 6);
                }

                if (!inputLocked && GameUtil.reserveEntry(0, 0)) {
                    actionPending = false;
                    GameUtil.loadImageBlock(1);
                    setTimer(0, 3000);
                    GameUtil.setKey(2);
                }
                break;
            case 2:
                if (GameUtil.isKeyPressedOnce()) {
                    stageIndex = 0;
                    resetSplash();
                    setTimer(0, 3000);
                }

                // Moves on only when entry 3 is available and the 3-second timer in slot 0 reports
                // ready, so the first splash shows at least that long.
                if (!inputLocked && GameUtil.reserveEntry(0, 3) && isSlotReady(0)) {
                    GameUtil.loadImageBlock(2);
                    actionPending = false;
                    GameUtil.setKey(3);
                }
                break;
            case 3:
                // Loading advances one step per tick unless input is locked; returning to this
                // screen with pausedScreen set clears it and rebuilds the splash instead.
                if (!GameUtil.isKeyPressedOnce() || pausedScreen == 0) {
                    if (!inputLocked) {
                        updateLoading();
                    }
                } else {
                    pausedScreen = 0;
                    resetSplash();
                }

                // Leaves loading once progress has reached 9, the splash is on its last step, no
                // load is pending and the timer is ready; the first run goes to name entry, later
                // runs to the main menu.
                if (!pendingLoad && stageIndex >= stepDirections.length - 1 && progress >= 9) {
                    if (isSlotReady(0)) {
                        actionPending = false;

                        if (showIntro) {
                            GameUtil.setKey(15);
                        } else {
                            GameUtil.setKey(5);
                        }
                    }
                }

                // Advances one splash step each time the timer is ready; intermediate steps
                // restart the 3-second timer, while the last adds a fill to menuRoot.
                if (stageIndex < stepDirections.length - 1 && isSlotReady(0)) {
                    stageIndex++;

                    if (stepDirections[stageIndex] != -1) {
                        resetSplash();
                    }

                    if (stageIndex != stepDirections.length - 1) {
                        setTimer(0, 3000);
                    } else {
                        Widget.createFill(menuRoot);
                    }
                }

                // The cards == null test makes this run once; the caption cards wait for
                // levelsReady, and a last step without a sprite rebuilds the root with image 141
                // first.
                if (stageIndex == stepDirections.length - 1 && cards == null && levelsReady) {
                    if (stepDirections[stageIndex] == -1) {
                        clearScreen();
                        screenRoot = Widget.createRoot(0, 0, canvasWidth, panelHeight);
                        menuRoot = Widget.createFlow(screenRoot);
                        addImage(menuRoot, 141, 1, 0);
                    }

                    cards = new Widget[stageLabels[worldIndex].length];

                    for (index = 0; index < cards.length; index++) {
                        cards[index] = addButton(menuRoot, stageLabels[worldIndex][index], 1);
                    }

                    screenRoot.markRootDirty();
                    setTimer(0, 3000);
                }

                // pendingLoad is cleared before enter(true), which stores screen 3 in pausedScreen
                // and opens the pause screen.
                if (pendingLoad && loadComplete) {
                    pendingLoad = false;
                    enter(true);
                    finishPendingLoad();
                }
                break;
            case 4:
                updateOutro();
                break;
            case 5:
                buildMainMenu();
                break;
            case 6:
                buildQuitConfirm();
                break;
            case 7:
                buildSettingsScreen();
                break;
            case 8:
                buildGameOptions();
                break;
            case 9:
                buildLevelMenu();
                break;
            case 10:
                updateLevelLoad();
                break;
            case 11:
                buildDifficultyMenu();
                break;
            case 12:
                buildRecordsScreen();
                break;
            case 13:
                buildRankScreen();
                break;
            case 15:
                buildNameEntry();
                break;
            case 17:
                buildPlayerRanking();
                break;
            case 18:
                buildRetryPrompt();
                break;
            case 19:
                buildNextPlayer();
                break;
            case 20:
                clearScreen();

                if (GameUtil.isKeyIdle()) {
                    GameUtil.setKey(nextScreen);
                }
                break;
            case 21:
                updateTransition();
                break;
            case 22:
                buildResultScreen();
                break;
            case 23:
                buildContinueScreen();
                break;
            case 24:
                buildBonusMenu();
                break;
            case 25:
                buildInfoScreen();
                break;
            case 26:
                buildNewGameConfirm();
                break;
            case 38:
                buildFinalRanking();
                break;
            case 39:
                buildPauseScreen();
                break;
            case 40:
                buildExitScreen();
                break;
        }

        // Lays out the tree after a builder ran or a repaint was requested, so render sees current
        // widget positions.
        if ((GameUtil.isKeyPressedOnce() || needsRepaint)
                && screenRoot != null) {
            screenRoot.validate();
        }

        // The check against 40 makes the session reset and score save run once before the exit
        // screen.
        if (shouldExit() && GameUtil.getKey() != 40) {
            resetSession();
            saveScores();
            GameUtil.setKey(40);
        }

        return true;
    }

    public final void render(Graphics g) {
        int currentKeyOrId = GameUtil.getKey();
        Widget highlightWidget = null;
        int highlightColor = 0;

        // Screens below 5 (loading and splash) get a white background; later screens get the blue
        // fill with the loading animation on top.
        if (currentKeyOrId < 5) {
            if (currentKeyOrId < 5) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
            } else {
                g.setColor(0x3A6CAE);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
            }
        } else {
            g.setColor(0x3A6CAE);
            g.fillRect(0, 0, canvasWidth, canvasHeight);

            if (loadingAnim != null) {
                loadingAnim.paint(g);
            }
        }

        switch (currentKeyOrId) {
            case 3: {
                // The bar sits in the strip below the splash: topPos is that strip's height and
                // yPos equals panelHeight. At width 240 and progress 3 it is 240 * 3 / 9 = 80
                // pixels wide.
                int topPos = canvasHeight - panelHeight;
                int yPos = canvasHeight - topPos;
                int progressWidth = progress * canvasWidth / 9;
                g.setColor(0x65A7D3);
                g.fillRect(0, yPos + 1, progressWidth + 1, topPos);
                g.setColor(0x000000);
                g.drawLine(0, yPos + 1, canvasWidth, yPos + 1);
                break;
            }
            case 10:
                if (cards != null) {
                    highlightWidget = cards[0];
                    highlightColor = 0x59C2E7;
                }
                break;
            case 15:
                highlightWidget = scoreList;
                highlightColor = 0xE69458;
                break;
        }

        // Paints a band behind the first card or the name box, sized from the widget's laid-out
        // position.
        if (highlightWidget != null && highlightWidget.visible) {
            g.setColor(highlightColor);
            g.fillRect(0, highlightWidget.y, canvasWidth, highlightWidget.getTotalHeight());
        }

        // Screens 10, 12 and 13 fill menuButtons with table slots that are not selectable, so they
        // get no selection bars; elsewhere the cursor row gets one colour and the rest another.
        if (menuButtons != null
                && currentKeyOrId != 12 && currentKeyOrId != 13 && currentKeyOrId != 10) {
            for (int index = 0; index < menuButtons.length; index++) {
                if (menuButtons[index] != null && menuButtons[index].visible) {
                    if (cursor == index) {
                        g.setColor(0xE69458);
                    } else {
                        g.setColor(0x59C2E7);
                    }

                    g.fillRect(0, menuButtons[index].y + 2, canvasWidth, menuButtons[index].getTotalHeight() - 4);
                }
            }
        }

        switch (currentKeyOrId) {
            case 10:
                // Fill width is (progress - 1) / progressMax of the bar: width 236, progress 3 and
                // progressMax 5 give 236 * 2 / 5 - 1 = 93 pixels.
                if (progressMax > 0 && cursorBar != null) {
                    g.setColor(0xffffff);
                    g.fillRect(2, cursorBar.y, canvasWidth - 4, 5);
                    int finalWidth = canvasWidth - 4;

                    if (progress > 0) {
                        g.setColor(0xCF0200);
                        g.fillRect(3, cursorBar.y + 1, finalWidth * (progress - 1) / progressMax - 1, 4);
                    }

                    g.setColor(0x000000);
                    g.drawRect(2, cursorBar.y, finalWidth, 5);
                }
                break;
            case 13:
                if (screenRoot != null) {
                    g.setColor(0x3B6CAE);
                    g.fillRect(0, 0, canvasWidth, cursorBar.getTotalHeight());
                }
                break;
            case 15:
                // The name box is highlighted only while scoreList reports a non-zero editState.
                if (scoreList != null && scoreList.editState != 0) {
                    g.setColor(0xE69458);
                    g.fillRect(0, scoreList.y + 2, canvasWidth, scoreList.getTotalHeight() - 4);
                }
                break;
            case 22:
                if (screenRoot != null && headerLabel != null) {
                    g.setColor(0x3D557B);
                    int centerY = headerLabel.y + headerLabel.getTotalHeight() / 2;
                    g.drawLine(2, centerY, canvasWidth - 2, centerY);
                }
                break;
            case 23:
            case 25:
                // Frames the scrolling text of screens 23 and 25 with a light background and a
                // 2-pixel line above and below.
                if (cursorBar != null) {
                    g.setColor(0xEDF7FF);
                    g.fillRect(0, cursorBar.y - 2, canvasWidth, cursorBar.getTotalHeight() + 4);
                    g.setColor(0x015D9A);
                    g.fillRect(0, cursorBar.y - 4, canvasWidth, 2);
                    g.fillRect(0, cursorBar.y + cursorBar.getTotalHeight() + 2, canvasWidth, 2);
                }
                break;
        }

        if (screenRoot != null) {
            screenRoot.paint(g);
        }

        // Cleared only after painting, so a repaint requested by handleKey or tick is drawn once.
        needsRepaint = false;
    }

    /**
     * Runs in three phases: the first tick shows image 175; the next tick, with actionPending
     * clear, does the work chosen by returnScreen and sets the guard; the tick after clears it and
     * switches to nextScreen. A returnScreen of 1 only resets the campaign.
     */
    private void updateTransition() {
        Widget panel;
        if (GameUtil.isKeyPressedOnce()) {
            Widget.createFill(panel = newCanvasLayer());
            addImage(panel, 175, 0, 1);
            Widget.createFill(panel);
            return;
        }
        if (!actionPending) {
            actionPending = true;
            switch (returnScreen) {
                case 0:
                    returnToMenu();
                    return;
                default:
                    if (campaignMode) {
                        resetCampaign();
                    }
                    if (returnScreen != 1) {
                        navigate(returnScreen);
                        return;
                    }
                    break;
            }
        } else {
            actionPending = false;
            GameUtil.setKey(nextScreen);
        }
    }

    /**
     * Shows the current round's score formatted by drawValue, the last score and the best score in
     * three rows; the right soft key uses text 12 on the last round of a multi-player game and 8
     * otherwise.
     */
    private void buildResultScreen() {
        Widget panel;
        if (GameUtil.isKeyPressedOnce()) {
            Widget.createFill(panel = newCanvasLayer());
            addImage(panel, 35, 2, 3);
            addImage(panel, 139, 2, 3);
            Widget.createFill(panel);
            drawValue(198, scores[roundIndex - 1]);
            addText(String.valueOf(lastScore), 199);
            addText(String.valueOf(bestScores[roundIndex - 1]), 200);
            Widget col = Widget.createColumn(panel);
            addImage(col, 139, 0, 1);
            Widget.createFill(col);
            addImage(col, 198, 0, 1);
            col = Widget.createColumn(panel);
            addImage(col, 208, 0, 1);
            Widget.createFill(col);
            addImage(col, 199, 0, 1);
            headerLabel = Widget.createFill(panel);
            col = Widget.createColumn(panel);
            addImage(col, 230, 0, 1);
            Widget.createFill(col);
            addImage(col, 200, 0, 1);
            buildSoftKeys(panel, 6, levelCount != 1
                    && roundIndex >= levelCount ? 12 : 8);
        }
    }

    /**
     * Copies every player's best score into scores once and sorts descending (sortOrder(false)),
     * then builds a table with number, name and score columns for levelCount rows.
     */
    private void buildFinalRanking() {
        if (GameUtil.isKeyPressedOnce()) {
            if (!actionPending) {
                actionPending = true;
                scores[0] = bestScores[0];
                scores[1] = bestScores[1];
                scores[2] = bestScores[2];
                scores[3] = bestScores[3];
                sortOrder(false);
            }
            Widget panel;
            Widget.createFill(panel = newCanvasLayer());
            addImage(panel, 35, 2, 3);
            addImage(panel, 180, 2, 3);
            Widget.createFill(panel);
            Widget table;
            Widget spacerCol = Widget.createFlow(table = Widget.createColumn(panel));
            Widget.createFill(table);
            Widget numberCol = Widget.createFlow(table);
            Widget.createFill(table);
            Widget.createFlow(table);
            Widget.createFill(table);
            Widget nameCol = Widget.createFlow(table);
            Widget.createFill(table);
            Widget scoreCol = Widget.createFlow(table);
            int rowHeight = Math.max(GameUtil.getFontHeight(0), GameUtil.getFontHeight(1));
            for (int i = 0; i < levelCount; i++) {
                addText(String.valueOf(i + 1), menuLayout[i][0]);
                Widget slot;
                (slot = Widget.createSized(numberCol, menuLayout[i][0])).setHeight(0);
                int extra = rowHeight - GameUtil.getFontHeight(0);
                int half = extra / 2;
                // Splits the spare row height with the larger half in the third margin argument:
                // rowHeight 14 and font height 11 give extra 3, so margins 2 and 1.
                slot.setMargins(0, 0, half * 2 == extra ? half : half + 1, half);
                addText(playerNames[order[i]], 70 + i);
                (slot = Widget.createSized(nameCol, 70 + i)).setHeight(0);
                extra = rowHeight - GameUtil.getFontHeight(0);
                half = extra / 2;
                int padTop = half * 2 == extra ? half : half + 1;
                slot.setMargins(0, 0, padTop, half);
                addText(String.valueOf(scores[order[i]]), menuLayout[i][2]);
                (slot = Widget.createSized(scoreCol, menuLayout[i][2])).setHeight(0);
                slot.setMargins(0, 0, padTop, half);
            }
            Widget.createFill(spacerCol);
            // Right soft key text 8 while stages remain, 12 on the last one, matching screen 38's
            // rule for backing out.
            buildSoftKeys(panel, 6, getStage() < levelItems.length ? 8 : 12);
        }
    }

    private void buildInfoScreen() {
        Widget panel;
        if (GameUtil.isKeyPressedOnce()) {
            addImage(panel = newCanvasLayer(), 19, 2, 3);
            Widget.createFill(panel);
            // The info text shows four lines at a time; screen 25 scrolls it with the cursor.
            buildItemList(panel, secretMenus[worldIndex], 4);
            buildSoftKeys(panel, 12, 2);
        }
    }

    private void buildContinueScreen() {
        if (GameUtil.isKeyPressedOnce()) {
            Widget panel;
            Widget titleRow;
            addImage(titleRow = Widget.createColumn(panel = newCanvasLayer()), 201, 2, 3);
            Widget.createFill(titleRow);
            Widget modeRow = Widget.createColumn(panel);
            // Mode 190 uses image 202 here, the reverse of the mapping on screen 24.
            if (gameMode != 190) {
                addImage(modeRow, gameMode, 2, 3);
            } else {
                addImage(modeRow, 202, 2, 3);
            }
            Widget.createFill(modeRow);
            Widget.createFill(panel);
            buildItemList(panel, levelLayouts[worldIndex][getStage()], 4);
            buildSoftKeys(panel, canContinue ? 6 : 12, 2);
        }
    }

    /**
     * First tick: resets per-level state once, then builds a layout with one table slot and a
     * headerLabel whose text switches from 187 to 213 once the record is saved. Later ticks:
     * progress 0 loads the stage's image block and sets progressMax to its entry count plus 1, so
     * 4 entries give 5; each later tick tries reserveEntry and adds 1 to progress while it fails.
     */
    private void updateLevelLoad() {
        if (GameUtil.isKeyPressedOnce()) {
            if (!actionPending) {
                actionPending = true;
                rank = 0;
                showNewGame = true;
                inputLocked = false;
                progress = 0;
                progressMax = 1;
                resetScores();
                recordSaved = false;
            }
            Widget root;
            Widget.createFill(root = newCanvasLayer());
            Widget.createFill(root);
            addImage(root, startMode, 2, 3);
            addImage(root, 188, 0, 1);
            Widget.createFill(root);
            buildSlots(root, 1);
            Widget.createFill(root);
            Widget.createFill(root);
            headerLabel = Widget.createSized(root, recordSaved ? 213 : 187);
            headerLabel.setHeight(1);
            headerLabel.setHeight(0);
            cursorBar = Widget.createSized(root, 12);
            Widget.createFill(root);
            buildSoftKeys(root, 12, 7);
            // A rebuild after saving hides the right soft key, since backing out no longer works
            // then.
            if (recordSaved) {
                softKeyRight.visible = false;
                return;
            }

        } else {
            int stageId = getStage() - 1;
            if (progress == 0) {
                GameUtil.loadImageBlock(stageId + 3);
                GameUtil.clearFlag(0, stageKeys[stageId]);
                progressMax = GameUtil.countEntries(0, stageKeys[stageId]) + 1;
                progress++;
            } else {
                // Stops polling once saved or while input is locked.
                if (recordSaved || inputLocked) return;
                if (GameUtil.reserveEntry(0, stageKeys[stageId])) {
                    recordSaved = true;
                    headerLabel.setSize(42, 213);
                    softKeyRight.visible = false;
                    screenRoot.markRootDirty();
                } else {
                    progress++;
                }
            }
        }
    }

    /**
     * Builds the name editor, with a round header when several players play. A stored name whose
     * first byte is 0 is replaced by the text of resource 182 followed by the round number, giving
     * that prefix plus "2" for round 2. After each redraw request the left soft key is hidden
     * while the name is empty, matching screen 15, which ignores empty names.
     */
    private void buildNameEntry() {
        if (GameUtil.isKeyPressedOnce()) {
            Widget form;
            Widget.createFill(form = newCanvasLayer());
            if (levelCount > 1 && canContinue) {
                Widget col;
                addImage(col = Widget.createColumn(form), 182, 2, 3);
                addText(String.valueOf(roundIndex), 198);
                addImage(col, 198, 2, 3);
            }
            addImage(form, 183, 2, 3);
            scoreList = (ScoreList) ScoreList.create(form);
            scoreList.setMargins(2, 2, 2, 2);
            scoreList.selectIndex(0);
            addImage(form, 184, 0, 1);
            addImage(form, 185, 0, 1);
            if (canContinue) {
                buildSoftKeys(form, 6, levelCount > 1 ? 2 : 12);
            } else {
                buildSoftKeys(form, 6, 2);
            }
            if (playerNames[roundIndex - 1].getBytes()[0] == 0) {
                int round = roundIndex;
                String prefix = GameUtil.getResourceString(GameUtil.getResourceAddress(42, 182));
                String str = new StringBuffer().append(prefix).append(round).toString();
                addText(str, 211);
            } else {
                addText(playerNames[roundIndex - 1], 211);
            }
            needsClear = true;
            needsRepaint = true;
        }
        if (needsRepaint) {
            needsRepaint = false;
            String str = GameUtil.getResourceString(GameUtil.getResourceAddress(42, 211));
            if (str.length() == 0) {
                softKeyLeft.visible = false;
            } else {
                softKeyLeft.visible = true;
            }
        }
    }

    private void buildNextPlayer() {
        if (GameUtil.isKeyPressedOnce()) {
            if (!actionPending) {
                actionPending = true;
                // The guard keeps a rebuild from skipping a player.
                roundIndex++;
            }
            Widget root = newCanvasLayer();
            // Past the last round the tree is dropped; the next tick then moves to the player
            // ranking on screen 17.
            if (roundIndex > levelCount) {
                screenRoot = null;
                Widget.reset();
                return;
            }
            Widget.createFill(root);
            addText(playerNames[roundIndex - 1], 197);
            Widget col = Widget.createSized(root, 197);
            col.setHeight(0);
            col = Widget.createSized(root, 181);
            col.setHeight(0);
            buildSoftKeys(root, 6, 12);
            return;
        }
        if (roundIndex > levelCount) {
            actionPending = false;
            GameUtil.setKey(17);
        }
    }

    private void buildDifficultyMenu() {
        if (GameUtil.isKeyPressedOnce()) {
            showNewGame = true;
            Widget root = newCanvasLayer();
            Widget col = Widget.createColumn(Widget.createFill(root));
            addImage(col, 16, 2, 3);
            Widget.createFill(col);
            addMenu(root, difficultyModes);
            buildSoftKeys(root, 6, 2);
        }
    }

    /**
     * Once per visit it inserts the round's score into the table, which sets rank, and restores
     * the best score first in mode 190. The cursor becomes the page holding the rank: rank 12
     * gives (12 - 1) / 5 = 2, and rank 0 gives page 0 because Java division truncates.
     */
    private void buildRankScreen() {
        if (GameUtil.isKeyPressedOnce()) {
            if (!actionPending) {
                actionPending = true;
                if (gameMode == 190) {
                    scores[roundIndex - 1] = bestScores[roundIndex - 1];
                } else if (roundIndex == levelCount && campaignMode) {
                    playTrack(stageKeys[getStage() - 1]);
                }
                resetScores();
                prepareResult();
            }
            comboCount = 0;
            cursor = (rank - 1) / 5;
            int suffixId = 96;
            // Chooses the ordinal suffix text: ranks 10 to 19 use 95, otherwise the last digit
            // picks 92, 93, 94 or 95, and rank 0 uses 96. For example 22 gives 93 and 31 gives 92.
            if (rank > 0) {
                if (rank / 10 == 1) {
                    suffixId = 95;
                } else {
                    switch (rank % 10) {
                        case 1:
                            suffixId = 92;
                            break;
                        case 2:
                            suffixId = 93;
                            break;
                        case 3:
                            suffixId = 94;
                            break;
                        default:
                            suffixId = 95;
                            break;
                    }
                }
            }
            switch (rank) {
                case 0:
                    suffixId = 96;
                    break;
                case 1:
                    suffixId = 92;
                    break;
                case 2:
                    suffixId = 93;
                    break;
                case 3:
                    suffixId = 94;
                    break;
            }
            menuButtons = null;
            Widget panel = newCanvasLayer();
            cursorBar = Widget.createColumn(panel);
            Widget rankRow = Widget.createColumn(Widget.createFlow(cursorBar));
            if (rank != 0) {
                addText(String.valueOf(rank), 197);
                addImage(rankRow, 197, 0, 1);
            }
            addImage(rankRow, suffixId, 0, 1);
            Widget.createFill(rankRow);
            Widget.createFill(cursorBar);
            // Up to seven entries fit on one page without arrows; more entries are shown five per
            // page with arrow sprites, matching the division by 5 in the paging.
            if (entryCount <= 7) {
                buildSlots(panel, 7);
            } else {
                AnimatedSprite topArrow = new AnimatedSprite(2);
                topArrow.currentFrame = 1;
                Widget.createDrawable(panel, topArrow);
                buildSlots(panel, 5);
                AnimatedSprite bottomArrow = new AnimatedSprite(2);
                bottomArrow.currentFrame = 0;
                Widget.createDrawable(panel, bottomArrow);
            }
            buildSoftKeys(panel, 6, 12);
            // Validated here so render can read cursorBar's height on the first frame.
            screenRoot.validate();
        }
    }

    private void buildPlayerRanking() {
        if (GameUtil.isKeyPressedOnce()) {
            if (!actionPending) {
                actionPending = true;
                // Mode 40 sorts ascending, so the lowest score ranks first, as insertScore does
                // for that mode; other modes sort descending.
                sortOrder(gameMode == 40);
            }
            Widget panel;
            addImage(panel = newCanvasLayer(), 180, 2, 3);
            addImage(panel, gameMode, 2, 3);
            Widget.createFill(panel);
            Widget table;
            Widget numberCol = Widget.createFlow(table = Widget.createColumn(panel));
            Widget.createFlow(table);
            Widget.createFill(table);
            Widget nameCol = Widget.createFlow(table);
            Widget.createFill(table);
            Widget scoreCol = Widget.createFlow(table);
            int rowHeight = Math.max(GameUtil.getFontHeight(0), GameUtil.getFontHeight(1));
            for (int i = 0; i < levelCount; i++) {
                addText(String.valueOf(i + 1), menuLayout[i][0]);
                Widget slot;
                (slot = Widget.createSized(numberCol, menuLayout[i][0])).setHeight(0);
                int extra = rowHeight - GameUtil.getFontHeight(0);
                int half = extra / 2;
                slot.setMargins(0, 0, half * 2 == extra ? half : half + 1, half);
                addText(playerNames[order[i]], 70 + i);
                (slot = Widget.createSized(nameCol, 70 + i)).setHeight(0);
                extra = rowHeight - GameUtil.getFontHeight(0);
                half = extra / 2;
                int padTop = half * 2 == extra ? half : half + 1;
                slot.setMargins(0, 0, padTop, half);
                if (scores[order[i]] < 0 && scores[order[i]] == Integer.MAX_VALUE) {
                    scores[order[i]] = 599999;
                }
                drawValue(menuLayout[i][2], scores[order[i]]);
                (slot = Widget.createSized(scoreCol, menuLayout[i][2])).setHeight(0);
                slot.setMargins(0, 0, padTop, half);
            }
            buildSoftKeys(panel, 6, 12);
        }
    }

    private void buildRecordsScreen() {
        if (GameUtil.isKeyPressedOnce()) {
            // Rank 0 means no entry is highlighted on the records table.
            rank = 0;
            if (showNewGame && !actionPending) {
                actionPending = true;
                resetScores();
            }
            Widget panel;
            Widget header;
            Widget titles;
            Widget titleRow = Widget.createColumn(titles = Widget.createFlow(header = Widget.createColumn(panel = newCanvasLayer())));
            Widget modeRow = Widget.createColumn(titles);
            addImage(titleRow, 16, 2, 3);
            addImage(modeRow, gameMode, 2, 3);
            Widget.createFill(titleRow);
            Widget.createFill(modeRow);
            Widget.createFill(header);
            Widget.createFill(panel);
            if (entryCount <= 7) {
                buildSlots(panel, 7);
            } else {
                AnimatedSprite arrowImg = new AnimatedSprite(2);
                arrowImg.currentFrame = 1;
                Widget.createDrawable(panel, arrowImg);
                buildSlots(panel, 5);
                arrowImg = new AnimatedSprite(2);
                arrowImg.currentFrame = 0;
                Widget.createDrawable(panel, arrowImg);
            }
            // Left soft key text 12 when showNewGame is set, otherwise 11.
            buildSoftKeys(panel, showNewGame ? 12 : 11, 2);
        }
    }

    private void buildQuitConfirm() {
        Widget panel;
        if (GameUtil.isKeyPressedOnce()) {
            Widget.createFill(panel = newCanvasLayer());
            Widget message;
            (message = Widget.createSized(panel, 186)).setHeight(2);
            Widget.createFill(panel);
            addMenu(panel, menuItems);
            buildSoftKeys(panel, 6, 2);
        }
    }

    private void buildPauseScreen() {
        Widget panel;
        if (GameUtil.isKeyPressedOnce() && loadComplete) {
            Widget.createFill(panel = newCanvasLayer());
            addImage(panel, 178, 0, 1);
            Widget.createFill(panel);
            addImage(panel, 179, 0, 1);
            buildSoftKeys(panel, 6, 12);
        }
    }

    private void buildExitScreen() {
        Widget panel;
        if (GameUtil.isKeyPressedOnce()) {
            // Without the wrapped texts there is nothing to confirm, so the MIDlet is told it has
            // been destroyed at once.
            if (levelsReady) {
                Widget.createFill(panel = newCanvasLayer());
                addImage(panel, 263, 0, 1);
                Widget.createFill(panel);
                addImage(panel, 264, 0, 1);
                buildSoftKeys(panel, 10, 12);
            } else {
                GameUtil.getMidlet().notifyDestroyed();
            }
        }
    }

    private void buildNewGameConfirm() {
        Widget panel;
        int i;
        if (GameUtil.isKeyPressedOnce()) {
            Widget.createFill(panel = newCanvasLayer());
            i = 0;
            // Each wrapped line of the confirmation text becomes its own button above the yes/no
            // items.
            while (i < worldMenus[worldIndex].length) {
                addButton(panel, worldMenus[worldIndex][i], 0);
                i += 1;
            }
            Widget.createFill(panel);
            addMenu(panel, menuItems);
            buildSoftKeys(panel, 6, 7);
        }
    }

    private void buildRetryPrompt() {
        Widget panel;
        if (GameUtil.isKeyPressedOnce()) {
            Widget.createFill(panel = newCanvasLayer());
            addImage(panel, 177, 2, 3);
            Widget.createFill(panel);
            addMenu(panel, menuItems);
            buildSoftKeys(panel, 6, 12);
        }
    }

    private void buildLevelMenu() {
        Widget panel;
        Widget titleCol;
        if (GameUtil.isKeyPressedOnce()) {
            titleCol = Widget.createColumn(Widget.createFill(panel = newCanvasLayer()));
            addImage(titleCol, 189, 2, 3);
            Widget.createFill(titleCol);
            addMenu(panel, levelItems);
            buildSoftKeys(panel, 6, 2);
        }
    }

    private void buildGameOptions() {
        Widget panel;
        Widget col;
        if (GameUtil.isKeyPressedOnce()) {
            showNewGame = true;
            col = Widget.createColumn(Widget.createFill(panel = newCanvasLayer()));
            addImage(col, 15, 2, 3);
            Widget.createFill(col);
            addText(String.valueOf(levelCount), 196);
            currentOptions = gameOptions;
            // prepareLevel runs on every build, so the game options always reflect the current
            // mode; mode 190 gets entry 36 passed through markEnabled.
            prepareLevel();
            if (gameMode == 190) {
                currentOptions = markEnabled(gameOptions, 36);
            }
            addMenu(panel, currentOptions);
            buildSoftKeys(panel, 6, 2);
        }
        // Re-adds the count text after handleKey changes levelCount, so the label redraws with the
        // digit already written into the resource.
        if (needsRepaint) {
            screenRoot.markRootDirty();
            addText(String.valueOf(levelCount), 196);
        }
    }

    private void buildSettingsScreen() {
        Widget panel;
        Widget tmp;
        if (GameUtil.isKeyPressedOnce()) {
            tmp = addImage(Widget.createFill(panel = newCanvasLayer()), 18, 2, 3);
            tmp.setLayoutFlags(6);
            addMenu(panel, optionKeys);
            buildSoftKeys(panel, 6, 2);
        }
    }

    private void buildBonusMenu() {
        Widget panel;
        Widget tmp;
        if (GameUtil.isKeyPressedOnce()) {
            tmp = addImage(Widget.createFill(panel = newCanvasLayer()), 201, 2, 3);
            tmp.setLayoutFlags(6);
            addMenu(panel, endOptions);
            buildSoftKeys(panel, 6, 2);
        }
    }

    private void buildMainMenu() {
        Widget panel;
        if (GameUtil.isKeyPressedOnce()) {
            // Each visit to the main menu starts track 3 and, if music is on, the sound; the
            // showIntro flag is cleared on the first visit so later loads skip name entry.
            playTrack(3);
            if (musicOn) {
                playSound(soundId, true);
            }
            if (showIntro) {
                showIntro = false;
                onIntroFinished();
            }
            Widget.createFill(panel = newCanvasLayer());
            addImage(panel, 141, 0, 1);
            Widget.createFill(panel);
            addMenu(panel, mainMenuOptions);
            buildSoftKeys(panel, 6, 10);
        }
    }

    /**
     * The first tick shows text 175 and drops the loading animation; the next starts the outro
     * once (track 6, image block 0, stageIndex -1). Then step -1 waits for entry 0, step 0 waits
     * for entry 3 and the timer, and later steps advance on the timer; with three steps,
     * stageIndex runs -1, 0, 1, 2 and reaching 3 plays track 3 and ends the MIDlet.
     */
    private void updateOutro() {
        if (GameUtil.isKeyPressedOnce()) {
            clearScreen();
            screenRoot = Widget.createRoot(0, 0, canvasWidth, panelHeight);
            menuRoot = Widget.createFlow(screenRoot);
            Widget.createSized(menuRoot, 175);
            if (loadingAnim != null) {
                loadingAnim = null;
            }
            actionPending = false;
            return;
        }
        if (!actionPending) {
            actionPending = true;
            resetSession();
            playTrack(6);
            GameUtil.loadImageBlock(0);
            GameUtil.clearFlag(0, 0);
            GameUtil.clearFlag(0, 3);
            stageIndex = -1;
        }
        switch (stageIndex) {
            case -1:
                if (GameUtil.reserveEntry(0, 0)) {
                    stageIndex = stageIndex + 1;
                    resetSplash();
                    GameUtil.loadImageBlock(1);
                    setTimer(0, 3000);
                    return;
                }
                return;
            case 0:
                if (GameUtil.reserveEntry(0, 3) && isSlotReady(0)) {
                    stageIndex = stageIndex + 1;
                    resetSplash();
                    setTimer(0, 3000);
                    playTrack(0);
                    return;
                }
                return;
            default:
                if (!isSlotReady(0)) {
                    return;
                }
                stageIndex = stageIndex + 1;
                if (stageIndex < stepDirections.length) {
                    resetSplash();
                    setTimer(0, 3000);
                    return;
                }
                playTrack(3);
                GameUtil.getMidlet().notifyDestroyed();
                return;
        }
    }

    /**
     * Rebuilds the splash root for the current stageIndex, adding the step's sprite unless its
     * entry is -1; on the last step with text ready it also adds image 141 when there is no
     * sprite, and one card per caption line.
     */
    private void resetSplash() {
        clearScreen();
        screenRoot = Widget.createRoot(0, 0, canvasWidth, panelHeight);
        menuRoot = Widget.createFlow(screenRoot);
        if (stepDirections[stageIndex] != -1) {
            AnimatedSprite spr = new AnimatedSprite(stepDirections[stageIndex]);
            headerLabel = Widget.createDrawable(menuRoot, spr);
        }
        if (stageIndex == stepDirections.length - 1 && levelsReady) {
            if (stepDirections[stageIndex] == -1) {
                addImage(menuRoot, 141, 1, 0);
            }
            cards = new Widget[stageLabels[worldIndex].length];
            int i = 0;
            while (i < cards.length) {
                cards[i] = addButton(menuRoot, stageLabels[worldIndex][i], 1);
                i++;
            }
        }
    }

    /**
     * Stops all sound and hands over to the outro on screen 4.
     */
    private static void exitGame() {
        stopAll();
        GameUtil.setKey(4);
    }

    /**
     * Starts a campaign in mode 40 with all best scores zeroed; a single player goes to the
     * continue screen if a save exists, otherwise to level loading, while several players go
     * through advanceLevel to the round-2 name entry.
     */
    private void startNewGame() {
        resetGameState();
        bestScores[0] = 0;
        bestScores[1] = 0;
        bestScores[2] = 0;
        bestScores[3] = 0;
        startMode = 40;
        gameMode = startMode;
        campaignMode = true;
        roundIndex = 1;
        if (levelCount <= 1) {
            if (hasSavedGame(false)) {
                canContinue = true;
                GameUtil.setKey(23);
            } else {
                GameUtil.setKey(10);
            }
        } else {
            advanceLevel();
        }
    }

    /**
     * Mode 40 shows the value as a time, mode 42 through addValueText and mode 190 as a plain
     * number; any other mode adds no text.
     */
    private static void drawValue(int textId, int value) {
        switch (gameMode) {
            case 40:
                addTimeText(value, textId, false);
                return;
            case 42:
                addValueText(textId, 0, value, 0, false);
                return;
            case 190:
                addText(String.valueOf(value), textId);
                break;
        }
    }

    /**
     * A campaign goes to the result screen (22), or in mode 190 to the screen nextScreenId picks;
     * outside a campaign it goes to the retry prompt. When showNewGame is set, a ranked score or a
     * campaign passes through transition 21 first.
     */
    private void chooseNextScreen() {
        if (campaignMode) {
            nextScreen = 22;
            if (gameMode != 190) {
                playTrack(stageKeys[getStage() - 1]);
            } else {
                nextScreen = nextScreenId();
            }
        } else {
            nextScreen = 18;
        }
        if (showNewGame) {
            if (rank != 0) {
                returnScreen = gameMode;
                GameUtil.setKey(21);
            } else if (campaignMode) {
                returnScreen = 1;
                GameUtil.setKey(21);
            } else {
                GameUtil.setKey(nextScreen);
            }
        } else {
            GameUtil.setKey(nextScreen);
        }
    }

    private void prepareResult() {
        insertScore();
        // rank comes from insertScore, so the page must be computed after it.
        cursor = (rank - 1) / 5;
    }

    /**
     * Moves to the next round's name entry while rounds remain; after the last, it leaves the
     * round counter at 0 and goes through transition 21 to level loading, or to the continue
     * screen when a save exists.
     */
    private void advanceLevel() {
        roundIndex++;
        if (roundIndex <= levelCount) {
            canContinue = true;
            nextScreen = 15;
            GameUtil.setKey(20);
        } else {
            roundIndex = 1;
            roundIndex = 0;
            // roundIndex ends at 0 so that buildNextPlayer's increment starts the result rounds at
            // player 1.
            nextScreen = 10;
            if (hasSavedGame(false)) {
                canContinue = true;
                nextScreen = 23;
            }
            returnScreen = 0;
            GameUtil.setKey(21);
        }
    }

    /**
     * Inserts the current round's score into the 50-row table, with names in column 1 and score
     * strings in column 2. Mode 40 negates values so lower scores rank higher: a score of 300
     * against rows 250 and 320 skips 250, beats 320 and lands at index 1, rank 2. Rows below are
     * shifted down and the last row drops off; a score that beats nothing leaves rank 0, and a tie
     * goes below the existing entry because the test is strict.
     */
    private static void insertScore() {
        rank = 0;
        int sign = gameMode == 40 ? -1 : 1;
        int val = scores[roundIndex - 1] * sign;
        int i;
        i = 0;
        while (i < 50) {
            if (val > Integer.parseInt(scoreTable[i][2]) * sign) {
                int j = 49;
                while (j > i) {
                    scoreTable[j][0] = scoreTable[j - 1][0];
                    scoreTable[j][1] = scoreTable[j - 1][1];
                    scoreTable[j][2] = scoreTable[j - 1][2];
                    j = j - 1;
                }
                scoreTable[i][1] = playerNames[roundIndex - 1];
                scoreTable[i][2] = String.valueOf(scores[roundIndex - 1]);
                rank = i + 1;

                // Setting i to 50 ends the scan after the first insertion.
                i = 50;
            }
            i = i + 1;
        }
    }

    /**
     * Selection sort over player indices by score times ascOrDesc, largest product first, with the
     * scores copied into tmp. With z false and scores 30, 10, 20, order becomes 0, 2, 1; with z
     * true it becomes 1, 2, 0.
     */
    private void sortOrder(boolean z) {
        int ascOrDesc = z ? -1 : 1;
        int[] tmp;
        tmp = new int[levelCount];
        int k = 0;
        while (k < tmp.length) {
            order[k] = k;
            tmp[k] = scores[k];
            k++;
        }

        int p = 0;
        while (p < levelCount) {
            int maxIdx = p;
            int m = p + 1;

            while (m < levelCount) {
                if (tmp[order[maxIdx]] * ascOrDesc < tmp[order[m]] * ascOrDesc) {
                    maxIdx = m;
                }
                m++;
            }
            int tmp2 = order[p];
            order[p] = order[maxIdx];
            order[maxIdx] = tmp2;
            p++;
        }
    }

    /**
     * Rewrites the table rows for the page in cursor: entry number = page * rows + row + 1, so
     * with 5 rows, page 2 row 0 shows entry 11. Existing entries show name and score, with
     * negative scores left without a value; rows past entryCount that have a slot show dashes.
     */
    private void refreshItems() {
        String str = "-";
        int a;
        int itemC;
        int y;
        a = 0;
        while (a < menuButtons.length) {
            itemC = cursor * menuButtons.length + a + 1;
            addText(String.valueOf(itemC), menuLayout[a][0]);
            if (itemC <= entryCount) {
                addText(scoreTable[itemC - 1][1], menuLayout[a][1]);
                y = Integer.parseInt(scoreTable[itemC - 1][2]);
                if (y >= 0) {
                    drawValue(menuLayout[a][2], y);
                }
            } else if (cards.length > a && cards[a] != null) {
                addText(str, menuLayout[a][1]);
                addText(str, menuLayout[a][2]);
            }
            a = a + 1;
        }
        screenRoot.markRootDirty();
    }

    /**
     * Builds a three-column table with rows for at most rowCount entries and only as many as
     * entryCount; menuButtons is sized to rowCount but its elements stay null, so render draws no
     * bars. refreshItems then fills the text.
     */
    private void buildSlots(Widget parent, int rowCount) {
        menuButtons = new Widget[rowCount];
        cards = new Widget[rowCount];
        Widget menuTable;
        int i;
        Widget leftCol = Widget.createFlow(menuTable = Widget.createColumn(parent));
        Widget.createFill(menuTable);
        Widget midCol = Widget.createFlow(menuTable);
        Widget.createFill(menuTable);
        Widget rightCol = Widget.createFlow(menuTable);
        int rowHeight = Math.max(GameUtil.getFontHeight(0), GameUtil.getFontHeight(1));
        Widget cell;
        int extra;
        int half;
        int corrected;
        i = 0;
        while (i < rowCount && i < entryCount) {
            cards[i] = Widget.createStack(leftCol);
            Widget.createFill(cards[i]);
            cell = Widget.createSized(cards[i], menuLayout[i][0]);
            cell.setHeight(0);
            extra = rowHeight - GameUtil.getFontHeight(0);
            half = extra / 2;
            // The top margin gets the larger half of the spare height: extra 5 gives 3 and 2.
            corrected = half * 2 == extra ? half : (half + 1);
            cell.setMargins(0, 0, corrected, half);
            cell = Widget.createSized(midCol, menuLayout[i][1]);
            cell.setHeight(0);
            extra = rowHeight - GameUtil.getFontHeight(0);
            half = extra / 2;
            corrected = half * 2 == extra ? half : (half + 1);
            cell.setMargins(0, 0, corrected, half);
            cell = Widget.createSized(rightCol, menuLayout[i][2]);
            cell.setHeight(0);
            cell.setMargins(0, 0, corrected, half);
            i = i + 1;
        }
        refreshItems();
    }

    /**
     * Shows up to visible lines of data starting at cursor inside cursorBar. When there are more
     * lines than fit, cards holds the top arrow, hidden while cursor is 0, and the bottom arrow;
     * rows whose line starts with a 0 byte are hidden.
     */
    private void buildItemList(Widget parent, int[] data, int visible) {
        cursorBar = Widget.createFlow(parent);
        cursorBar.setExpandMode(1);
        if (data.length > visible) {
            cards = new Widget[2];
            AnimatedSprite topArrow = new AnimatedSprite(2);
            topArrow.currentFrame = 1;
            cards[0] = Widget.createDrawable(cursorBar, topArrow);
            cards[0].visible = false;
        } else {
            cards = null;
        }
        menuButtons = new Widget[Math.min(visible, data.length)];
        int k = 0;
        while (k < menuButtons.length) {
            Widget row = Widget.createColumn(cursorBar);
            menuButtons[k] = Widget.createSized(row, 201);
            if (resourceBytes[data[k + cursor]] == 0) {
                menuButtons[k].visible = false;
            } else {
                menuButtons[k].setScroll(data[k + cursor]);
            }
            menuButtons[k].setHeight(1);
            Widget.createFill(row);
            k++;
        }
        if (data.length > visible) {
            AnimatedSprite bottomArrow = new AnimatedSprite(2);
            bottomArrow.currentFrame = 0;
            cards[1] = Widget.createDrawable(cursorBar, bottomArrow);
        }
    }

    /**
     * Shows each arrow only when lines lie beyond it and rebinds the rows to data starting at
     * cursor: 10 lines in 4 rows hide the top arrow at cursor 0 and the bottom one at cursor 6,
     * since 6 + 4 >= 10.
     */
    private static void updateScrollPosition(int[] data) {
        if (cards != null) {
            cards[0].visible = true;
            if (cursor <= 0) {
                cards[0].visible = false;
            }
            cards[1].visible = true;
            if (cursor + menuButtons.length >= data.length) {
                cards[1].visible = false;
            }
        }
        int i = 0;
        while (i < menuButtons.length) {
            if (i + cursor >= data.length) {
                menuButtons[i].visible = false;
            } else {
                byte b = resourceBytes[data[i + cursor]];
                if (b == 0) {
                    menuButtons[i].visible = false;
                } else {
                    menuButtons[i].visible = true;
                    menuButtons[i].setScroll(data[i + cursor]);
                }
            }
            i++;
        }
    }

    /**
     * Moves mode 40 on to 42 (next screen 10) and 42 on to 190 (game options with several players,
     * rank screen otherwise); other modes go to game options. A save for the new start mode
     * overrides this with the continue screen, and roundIndex becomes 0 for several players so the
     * next-player screen starts at round 1.
     */
    private int nextScreenId() {
        int result;
        roundIndex = levelCount > 1 ? 0 : 1;
        switch (gameMode) {
            case 40:
                startMode = 42;
                gameMode = startMode;
                result = 10;
                break;
            case 42:
                gameMode = 190;
                result = levelCount > 1 ? 8 : 13;
                break;
            default:
                result = 8;
                break;
        }

        if (hasSavedGame(false)) {
            canContinue = true;
            result = 23;
        }

        return result;
    }

    private void resetStage() {
        showNewGame = true;
        // Clears only the current round's score; difficulty 3 is set for mode 40 and 1 for mode
        // 42.
        scores[roundIndex - 1] = 0;
        switch (startMode) {
            case 40:
                setDifficulty(3);
                return;
            case 42:
                setDifficulty(1);
            default:
                return;
        }
    }

    /**
     * Checks the save flag of the current start mode; consume clears it. useItem runs whenever a
     * save is found, whether or not consume is set, and modes other than 40 and 42 never report a
     * save.
     */
    private static boolean hasSavedGame(boolean consume) {
        boolean z = false;
        switch (startMode) {
            case 40:
                if (hasSaveA) {
                    if (consume) {
                        hasSaveA = false;
                    }
                    z = true;
                }
                break;
            case 42:
                if (hasSaveB) {
                    if (consume) {
                        hasSaveB = false;
                    }
                    z = true;
                }
                break;
        }

        if (z) {
            useItem();
        }

        return z;
    }

    private Widget newCanvasLayer() {
        clearScreen();
        // The root is inset 2 pixels on each side, which is why wrapped text uses canvasWidth - 4.
        screenRoot = Widget.createRoot(2, 0, canvasWidth - 4, canvasHeight);
        Widget panel = Widget.createFlow(screenRoot);
        panel.setExpandMode(1);
        return panel;
    }

    /**
     * Adds a footer row with the left and right soft key labels, placing them in reverse order
     * when swapSoftKeys is set so each label stays over the key that handleKey gives that meaning.
     */
    private void buildSoftKeys(Widget parent, int leftText, int rightText) {
        Widget footer = Widget.createFlow(parent);
        footer.setExpandMode(1);
        Widget.createFill(footer);
        if (swapSoftKeys) {
            Widget row = Widget.createColumn(footer);
            softKeyRight = Widget.createSized(row, rightText);
            softKeyRight.setHeight(0);
            Widget.createFill(row);
            softKeyLeft = Widget.createSized(row, leftText);
            softKeyLeft.setHeight(0);
        } else {
            Widget row = Widget.createColumn(footer);
            softKeyLeft = Widget.createSized(row, leftText);
            softKeyLeft.setHeight(0);
            Widget.createFill(row);
            softKeyRight = Widget.createSized(row, rightText);
            softKeyRight.setHeight(0);
        }
    }

    private void clearScreen() {
        // Dropping every widget reference before Widget.reset() keeps code such as render and
        // refreshItems from reaching widgets of the previous screen.
        screenRoot = null;
        menuButtons = null;
        cards = null;
        scoreList = null;
        cursorBar = null;
        headerLabel = null;
        softKeyLeft = null;
        softKeyRight = null;
        Widget.reset();
    }

    /**
     * Runs one loading step per tick and increments progress after each, so screen 3's bar moves
     * in ninths. Step 3 repeats on later ticks until entry 6 can be reserved; after step 8
     * progress stays at 9, which screen 3 waits for.
     */
    private void updateLoading() {
        switch (progress) {
            case 0:
                playTrack(0);
                progress++;
                return;
            case 1:
                setupPalette();
                // Fonts are created before wrapping, since wrapText measures widths with
                // GameUtil.getStringWidth.
                stageLabels = new int[1][];
                stageLabels[worldIndex] = wrapText(GameUtil.getResourceAddress(42, 142), canvasWidth - 4);
                levelsReady = true;
                progress++;
                return;
            case 2:
                progress++;
                return;
            case 3:
                if (GameUtil.reserveEntry(0, 6)) {
                    beginLoad();
                    loadingAnim = new AnimatedSprite(3);
                    // Centres the animation horizontally at the bottom edge: a 32-pixel-wide
                    // sprite on a 240-pixel screen goes to x 120 - 16 = 104.
                    loadingAnim.place(centerX - loadingAnim.width / 2, canvasHeight - loadingAnim.height);
                    endLoad();
                    progress++;
                    clearTransition();
                    return;
                }
                break;
            case 4: {
                boolean success = waitForLoad(true);

                // Help is shown only on the first run and only when waitForLoad reports success.
                if (showIntro && success) {
                    showHelp();
                }

                progress++;
                return;
            }
            case 5:
                initBackground();
                loadComplete = true;
                startMusic();
                loadSprites();
                clearTransition();
                progress++;
                return;
            case 6:
                loadLevelData();
                progress++;
                return;
            case 7:
                loadMenu();
                if (musicOn) {
                    playMusic();
                } else {
                    flagItems = markEnabled(flagItems, 29);
                    flagItems = markEnabled(flagItems, 28);
                    optionKeys = markEnabled(optionKeys, 29);
                    optionKeys = markEnabled(optionKeys, 28);
                }
                progress++;
                return;
            case 8:
                progress++;
                break;
        }
    }

    /**
     * Creates font slots 0 to 3 with the same size arguments and three distinct colours (slots 1
     * and 3 share one), then selects slot 0 for later measuring and drawing.
     */
    private static void setupPalette() {
        GameUtil.createFont(64, 1, 8, 0xffffff, 0);
        GameUtil.createFont(64, 1, 8, 0x3D557B, 1);
        GameUtil.createFont(64, 1, 8, 0xB9DDB7, 2);
        GameUtil.createFont(64, 1, 8, 0x3D557B, 3);
        GameUtil.setFont(0);
        GameUtil.getStringWidth(GameUtil.getResourceAddress(42, 9));
    }

    private void loadLevelData() {
        GameUtil.setFont(1);
        int width = canvasWidth - 4;
        // Each array has one world row at index 0, and all text is wrapped to canvasWidth - 4, the
        // width newCanvasLayer gives its content.
        worldMenus = new int[1][];
        worldMenus[0] = wrapText(GameUtil.getResourceAddress(42, 174), width);
        int[] addresses = {GameUtil.getResourceAddress(42, 126), GameUtil.getResourceAddress(42, 127), GameUtil.getResourceAddress(42, 129)};
        levelLayouts = new int[1][addresses.length][];
        levelLayouts[0] = wrapAll(addresses, width);
        secretMenus = new int[1][];
        secretMenus[0] = wrapText(GameUtil.getResourceAddress(42, 210), width);
    }

    /**
     * Wraps each address in turn and keeps the results in the same order as the input addresses.
     */
    private int[][] wrapAll(int[] addresses, int width) {
        int[][] result = new int[addresses.length][];
        int i = 0;
        while (i < addresses.length) {
            result[i] = wrapText(addresses[i], width);
            i = i + 1;
        }
        return result;
    }

    // Splits the zero-terminated text at baseAddress into lines no wider than maxWidth
    // and returns the start address of each line.
    private static int[] wrapText(int baseAddress, int maxWidth) {
        // Line start addresses collect in the fixed 500-entry buffer and are copied into an array
        // of exact size when the terminating 0 is reached.
        int[] lines = new int[1];
        int[] buffer = new int[500];
        int bufCount = 0;
        int lineStart = baseAddress;
        // lastWhitespace starts just before the text, as after a break, so a first word wider
        // than maxWidth is kept whole.
        int lastWhitespace = baseAddress - 1;
        int idx = 0;
        boolean done = false;
        // Each pass looks at the byte at lineStart + idx. Breaks are made by writing 0 into
        // resourceBytes, so every returned address starts a 0-terminated line inside the shared
        // data, and the original text is changed.
        while (!done) {
            // "##" followed by a tag is replaced in place by a property or string
            if (resourceBytes[lineStart + idx] == 35 && resourceBytes[lineStart + idx + 1] == 35) {
                String replacement = null;
                // The three bytes after the marker pair are compared with fixed codes: three codes
                // select MIDlet properties with fallback text, two select the soft key labels 152
                // and 153 in an order that follows swapSoftKeys, and one family uses a fifth byte
                // to pick a resource, with unknown values leaving resId at 0.
                if (resourceBytes[lineStart + idx + 2] == 77 && resourceBytes[lineStart + idx + 3] == 78 && resourceBytes[lineStart + idx + 4] == 65) {
                    replacement = GameUtil.getAppPropertyOr("MIDlet-Name", "Name not available");
                }
                if (resourceBytes[lineStart + idx + 2] == 77 && resourceBytes[lineStart + idx + 3] == 86 && resourceBytes[lineStart + idx + 4] == 69) {
                    replacement = GameUtil.getAppPropertyOr("MIDlet-Version", "N/A");
                }
                if (resourceBytes[lineStart + idx + 2] == 77 && resourceBytes[lineStart + idx + 3] == 83 && resourceBytes[lineStart + idx + 4] == 69) {
                    replacement = GameUtil.getAppPropertyOr("MIDlet-Vendor", "N/A");
                }
                if (resourceBytes[lineStart + idx + 2] == 76 && resourceBytes[lineStart + idx + 3] == 83 && resourceBytes[lineStart + idx + 4] == 75) {
                    if (swapSoftKeys) {
                        replacement = GameUtil.getResourceString(GameUtil.getResourceAddress(42, 152));
                    } else {
                        replacement = GameUtil.getResourceString(GameUtil.getResourceAddress(42, 153));
                    }
                } else if (resourceBytes[lineStart + idx + 2] == 82 && resourceBytes[lineStart + idx + 3] == 83 && resourceBytes[lineStart + idx + 4] == 75) {
                    if (swapSoftKeys) {
                        replacement = GameUtil.getResourceString(GameUtil.getResourceAddress(42, 153));
                    } else {
                        replacement = GameUtil.getResourceString(GameUtil.getResourceAddress(42, 152));
                    }
                } else if (resourceBytes[lineStart + idx + 2] == 82 && resourceBytes[lineStart + idx + 3] == 82) {
                    int resId = 0;
                    switch (resourceBytes[lineStart + idx + 4]) {
                        case 48:
                            resId = 164;
                            break;
                        case 50:
                            resId = 156;
                            break;
                        case 52:
                            resId = 158;
                            break;
                        case 53:
                            resId = 154;
                            break;
                        case 54:
                            resId = 160;
                            break;
                        case 56:
                            resId = 162;
                            break;
                        case 57:
                            resId = 166;
                            break;
                    }

                    replacement = GameUtil.getResourceString(GameUtil.getResourceAddress(42, resId));
                }
                // Overwrites the tag in place up to and including the next marker byte (35),
                // skipping the opening pair, which was just overwritten; only as many characters
                // as that region holds are written. Leftover positions are counted in rmIndex, and
                // the rest of the text, including its 0 terminator, is moved left by that amount:
                // a 7-byte region with a 4-character replacement gives rmIndex 3.
                if (replacement != null) {
                    int absPos = lineStart + idx;
                    resourceBytes[absPos] = 32;
                    resourceBytes[absPos + 1] = 32;
                    int rmIndex = 0;
                    boolean bRm = false;
                    int i = 0;
                    while (!bRm) {
                        bRm = resourceBytes[absPos + i] == 35;
                        if (replacement.length() > i) {
                            resourceBytes[absPos + i] = (byte) replacement.charAt(i);
                        } else {
                            rmIndex++;
                        }
                        i++;
                    }
                    if (rmIndex > 0) {
                        int j = absPos + replacement.length();
                        int k = 0;
                        while (resourceBytes[j + k + rmIndex - 1] != 0) {
                            resourceBytes[j + k] = resourceBytes[j + k + rmIndex];
                            k++;
                        }
                    }
                }
            }
            if (resourceBytes[lineStart + idx] == -85 || resourceBytes[lineStart + idx + 1] == -69) {
                idx += 2;
            }
            // At the end of the text the last line is split once more at the last break when it is
            // too wide and has a break; the remaining piece is always added as the final line,
            // then the buffer is copied out.
            if (resourceBytes[lineStart + idx] == 0) {
                done = true;
                // The 4-pixel allowance keeps lines slightly narrower than maxWidth, and the same
                // margin is used at each break below.
                if (lastWhitespace != lineStart - 1 && GameUtil.getStringWidth(lineStart) > maxWidth - 4) {
                    int popAt = lastWhitespace;
                    resourceBytes[popAt] = 0;
                    buffer[bufCount] = lineStart;
                    bufCount++;
                    lineStart = popAt + 1;
                    idx = 0;
                }
                buffer[bufCount] = lineStart;
                bufCount++;
                lines = new int[bufCount];
                int idx2 = 0;
                while (idx2 < bufCount) {
                    lines[idx2] = buffer[idx2];
                    idx2++;
                }
            } else if (resourceBytes[lineStart + idx] == 32 || resourceBytes[lineStart + idx] == 10) {
                int charPos = lineStart + idx;
                byte ch = resourceBytes[charPos];
                resourceBytes[charPos] = 0;
                if (lastWhitespace == lineStart - 1 || GameUtil.getStringWidth(lineStart) <= maxWidth - 4) {
                    resourceBytes[charPos] = ch;
                    lastWhitespace = charPos;
                } else {
                    resourceBytes[charPos] = ch;
                    resourceBytes[lastWhitespace] = 0;
                    buffer[bufCount] = lineStart;
                    bufCount++;
                    lineStart = lastWhitespace + 1;
                    idx = charPos - lastWhitespace - 1;
                    lastWhitespace = charPos;
                }
                // A line-feed byte always ends the line; idx -1 makes the increment below land on
                // the first byte of the next line.
                if (resourceBytes[lineStart + idx] == 10) {
                    int newlinePos = lineStart + idx;
                    resourceBytes[newlinePos] = 0;
                    buffer[bufCount] = lineStart;
                    bufCount++;
                    lineStart = newlinePos + 1;
                    lastWhitespace = newlinePos;
                    idx = -1;
                }
            }
            idx++;
        }
        return lines;
    }
}
