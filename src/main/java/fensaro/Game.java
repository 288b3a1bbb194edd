/*
 * Serves as the shared base for the game's scenes. It routes key, pointer, update and paint calls
 * either to its own menus (states 43 to 46) or to the scene in currentScene, and keeps static
 * state that every scene shares. It saves options, player names, per-mode score tables and best
 * results in a record store; slot 0 holds a checksum, and storeError collects any failure. It also
 * writes formatted numbers and times into textBuffer, draws HUD pieces, runs five pausable timers,
 * and provides integer trigonometry and a fixed-point 3D projection whose setup methods must run
 * before projectVertex. Most methods rethrow failures as a RuntimeException with a location tag
 * appended, while paint only prints them.
 */
package fensaro;

import fensaro.mengine.AnimatedSprite;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.GameResources;
import fensaro.mengine.RecordStorage;
import fensaro.mengine.Scene;
import fensaro.mengine.SoundPlayer;
import fensaro.mengine.menu.Widget;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class Game implements Scene {

    /**
     * Position reached in the key sequence that onKey watches for; 0 means no progress.
     */
    private static int keyComboStep = 0;
    /**
     * Set by onFocusChange when a focus event arrives in state 42. While it is set, the next
     * visible event clears it instead of pausing the scene.
     */
    private static boolean paused = false;

    /**
     * The five timers share these arrays by index. timerStart is the reference time in ms,
     * timerDelta is the last elapsed value from checkTimer (negative while an offset is still
     * pending), and timerSaved holds elapsed values captured by saveTimers for restoreTimers.
     */
    private static int[] timerStart = new int[5];
    private static int[] timerDelta = new int[5];
    private static int[] timerSaved = new int[5];
    /**
     * Ninety-one entries for whole degrees 0 to 90, ending at 10000. sinDeg mirrors every other
     * angle onto this quarter, so its results range from -10000 to 10000.
     */
    private static final int[] sinTable = {0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998,
        10000};

    /**
     * Ninety-one strictly increasing entries indexed by whole degree 0 to 90, with entry 45 equal
     * to 10000. cosTableDeg reads it with sign mirroring, and asinDeg searches it, which depends
     * on the ascending order.
     */
    private static final int[] cosTable
            = {0, 175, 349, 524, 699, 875, 1051, 1228, 1405, 1584, 1763, 1944, 2126, 2309, 2493,
                2679, 2867, 3057, 3249, 3443, 3640, 3839, 4040, 4245, 4452, 4663, 4877, 5095, 5317,
                5543, 5774, 6009, 6249, 6494, 6745, 7002, 7265, 7536, 7813, 8098, 8391, 8693, 9004,
                9325, 9657, 10000, 10355, 10724, 11106, 11504, 11918, 12349, 12799, 13270, 13764,
                14281, 14826, 15399, 16003, 16643, 17321, 18040, 18807, 19626, 20503, 21445, 22460,
                23559, 24751, 26051, 27475, 29042, 30777, 32709, 34874, 37321, 40108, 43315, 47046,
                51446, 56713, 63138, 71154, 81443, 95144, 114301, 143007, 190811, 286363, 572900, 1720000};

    /**
     * Number of projectPoint input units per table degree; with 10, an input of 305 lies between
     * degrees 30 and 31.
     */
    public static int cellSize = 10;
    /**
     * Denominator of the depth rescale in projectVertex; setupCamera throws unless it is still
     * 1000.
     */
    public static int unitScale = 1000;
    /**
     * Output slots of projectVertex, indexed by its number argument, so up to eight vertices can
     * be projected before they are read back through getProjX, getProjY and getProjScale.
     */
    private static int[] screenXs = new int[8];
    private static int[] screenYs = new int[8];
    private static int[] screenScales = new int[8];
    /**
     * Camera position subtracted from each vertex before rotation; set by setupCamera,
     * setupAxesSimple or setupAxes.
     */
    private static int cameraX, cameraY, cameraZ;
    /**
     * Fixed-point rotation factors with fixedBits fraction bits, so 4096 stands for one; used by
     * projection modes 1 and 0.
     */
    private static int rotCos, rotSin;
    /**
     * Fixed-point components of the direction in the x-z plane, used by projection modes 2 and 0.
     */
    private static int axisX, axisY;
    /**
     * Products of the axis and rotation factors, shifted back by fixedBits, so each mode 0 term
     * needs only one multiply per vertex.
     */
    private static int matrix00, matrix01, matrix10,
            matrix11;
    /**
     * Linear depth rescale applied as z * scaleNum / unitScale + scaleOffset. The axis setups
     * reset it to the identity, and setupCamera derives it.
     */
    private static int scaleNum = unitScale;
    private static int scaleOffset = 0;
    /**
     * Selects the transform in projectVertex: 3 is translation only, 2 rotates in the x-z plane, 1
     * rotates in the y-z plane, and 0 does both.
     */
    private static int projectionMode;
    protected static int focalLength;
    /**
     * Extra fraction bits. The axis setups shift direction components left by this before taking
     * lengths, and scaleForDepth and projectVertex add it to fixedBits. It belongs to each
     * instance, while the rest of the projection state is static.
     */
    protected int fixedShift = 2;
    /**
     * Fraction bits carried by camera-space coordinates in projectVertex; the depth clamp in
     * scaleForDepth is 5 shifted left by this.
     */
    public static int smallShift = 7;

    public static int fixedBits = 12;

    /**
     * Band colours drawn top to bottom by drawGradient; the array length sets the number of bands.
     */
    private static final int[] gradientColors = new int[]{11579632, 11579632, 10531056, 9478384, 8425712};

    /**
     * Handles returned by SoundPlayer.loadSound and filled by loadSounds. A value of -1 means not
     * loaded, and playSoundOn ignores negative handles.
     */
    protected static int themeSoundId = -1;
    protected static int checkpointSoundId = -1;
    protected static int countdownSoundId = -1;
    protected static int curlHitSoundId = -1;
    protected static int happySoundId = -1;
    protected static int sadSoundId = -1;

    /**
     * Screen size and its centre. projectVertex adds centerX and centerY to every projected point,
     * and the menus and HUD size themselves from screenWidth and screenHeight.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int centerX = 0;
    public static int centerY = 0;
    /**
     * Scene that receives input, updates and painting whenever the state is not one of the menu
     * states 43 to 46; replaced by changeScene.
     */
    public static Game currentScene = null;
    /**
     * Byte storage for resource strings. The write helpers find a string's start through
     * GameResources.readOffsetEntry(102, id) and treat the next id's offset minus one as the end
     * of the writable space, which leaves room for a zero terminator.
     */
    public static byte[] textBuffer;
    /**
     * Indexed as [currentLevel][levelIndex()] to get the list of textBuffer positions that the
     * level menu shows.
     */
    public static int[][][] levelData = null;
    public static boolean soundOn, musicOn, vibrationOn, hintsOn;

    public static int currentLevel = 0;
    public static int playerCount = 1; 
    /**
     * One-based: setLevelScore and currentHudSprite subtract one before indexing the player
     * arrays.
     */
    public static int selectedPlayer = 1;

    /**
     * Per-player results in four slots, matching the four names and images; saveLevelState writes
     * only the first playerCount of them.
     */
    public static int[] playerScores = new int[]{200000, 200000, 200000, 200000};
    public static int[] playerPenalties = new int[]{0, 0, 0, 0};
    public static int[] playerTimes = new int[]{0, 10000, 50000, 100000};
    public static int lastTimeDelta = 0;
    /**
     * Open record store, or null before openStore opens it. Every load and save method
     * dereferences it, so openStore must have opened it first.
     */
    private static RecordStorage recordStore = null;
    /**
     * Set when openStore creates or recreates the store; readStoreFlag also overwrites it from
     * slot 1.
     */
    public static boolean storeChanged = false;

    /**
     * randomIndexes draws values below the length of levelPalette[currentLevel][0], which is 12
     * here. Only index 0 exists, so currentLevel must be 0 while the store is being created.
     */
    public static final int[][][] levelPalette = new int[][][]{{{46, 57, 53, 51, 47, 52, 49, 55, 56, 48, 54, 50},
    {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}}};

    /**
     * Mode code. Modes 40 to 43 map to levelIndex 1 to 4 and to their own score-table slots, and
     * 190 is what the loaders fall back to when the stored position is out of range.
     */
    static int currentMode = 0;
    static int lastMode = 0;

    /**
     * Fifty rows of three strings for the current mode's table: column 0 is the value from the
     * score slot, column 1 an eight-byte name, and column 2 the value from the time slot.
     * saveLevelNames parses columns 0 and 2 back with Integer.parseInt.
     */
    public static String[][] levelNames = new String[50][3];
    public static String[] playerNames = new String[4];
    public static AnimatedSprite[] playerImages = new AnimatedSprite[4];
    public static AnimatedSprite headerSprite;
    public static AnimatedSprite timerSprite;
    public static AnimatedSprite scoreSprite;
    public static int colorWhite = 16777215;
    public static int colorBlack = 0;
    public static int colorBlob1 = 3585508;
    public static int colorBlob2 = 16163929;
    public static int colorBlob3 = 4539717;
    public static int colorBlob4 = 2140514;
    public static int colorBlob5 = 15935515;

    /**
     * Fill colour of style-0 labels and border colour of other labels in drawLabel.
     */
    public static int accentColor = 7006;

    public static int bestScore = 0;
    /**
     * Loaded from and saved to store slots 22 (hint), 30 (bonus), 26 (music), 35 (skin) and 31
     * (extra).
     */
    static boolean hintUnlocked;
    static boolean skinUnlocked;
    static boolean bonusUnlocked;
    static boolean extraUnlocked;
    static boolean musicUnlocked;

    /**
     * Mode codes in the order used by the position stored in slot 19. Saving stores a position in
     * this array, and loading turns a position back into a mode.
     */
    static final int[] levelIds = new int[]{40, 41, 42, 43};

    /**
     * Selected row of the menu that is currently built; in the level menu it is instead the scroll
     * offset of the first row shown.
     */
    public static int menuIndex = 0;
    private static Widget mainMenu;

    public static Widget focusedMenu;
    /**
     * Set to 8 when starting play has to pass through state 43 first.
     */
    public static int pendingMode = 5;
    public static int resultCode = 0;
    /**
     * Entry ids of the main menu. handleMenuKey acts on 168, 8, 177 and 17 and toggles options on
     * 28 to 31, and buildMainMenu drops 177 in some cases.
     */
    public static int[] menuLevels = new int[]{168, 177, 17, 28, 29, 30, 31, 8};

    public static int[] currentMenuIds = menuLevels;
    /**
     * Image list masks, one per mode position; handleSettingsKey unloads entry levelIndex() - 1
     * before starting play.
     */
    public static final int[] levelImageLists = new int[]{20, 23, 37, 45};
    /**
     * Set when a toggle changes an option. While it is set, leaving a menu goes through state 43
     * so that saveOptions runs.
     */
    static boolean menuDirty = false;
    /**
     * Index last passed to changeScene; menu entry 177 reuses it to rebuild the same scene.
     */
    static int lastScene;
    public static boolean alternateMenu = false;

    static final String[] playerNamePool = new String[]{"Racer_01", "Racer_02", "Racer_03", "Racer_04", "Racer_05", "Racer_06", "Racer_07", "Racer_08", "Racer_09", "Racer_10", "Racer_11", "Racer_12", "Racer_13", "Racer_14", "Racer_15", "Racer_16", "Racer_17", "Racer_18", "Racer_19", "Racer_20", "Racer_21", "Racer_22", "Racer_23", "Racer_24", "Racer_25", "Racer_26", "Racer_27", "Racer_28", "Racer_29", "Racer_30", "Racer_31", "Racer_32", "Racer_33", "Racer_34", "Racer_35", "Racer_36", "Racer_37", "Racer_38", "Racer_39", "Racer_40", "Racer_41", "Racer_42", "Racer_43", "Racer_44", "Racer_45", "Racer_46", "Racer_47", "Racer_48", "Racer_49", "Racer_50", "Racer_51", "Racer_52", "Racer_53", "Racer_54", "Racer_55", "Racer_56", "Racer_57"};
    /**
     * Sticky failure flag. Store methods OR recordStore.hasFailed() into it, so once set it stays
     * set, except that createStore assigns it outright.
     */
    private static boolean storeError = false;
    /**
     * lastSound is the -1 sentinel and currentSound is the handle last played; stopSound does
     * nothing while the two are equal.
     */
    protected static int lastSound = -1;
    protected static int currentSound = lastSound;
    /**
     * Set elsewhere when an Alert is on screen; onHide puts the canvas back and clears it.
     */
    public static boolean alertShown = false; 
    public static boolean visibleFlag = false;
    public static boolean activeFlag = false;
    /**
     * Entries of the state 46 menu: 4 starts play and 5 returns to state 44.
     */
    public static final int[] sideMenuIds = new int[]{4, 5};
    /**
     * Row widgets of the menu just built. showMenu and buildLevelMenu fill it, createRootMenu
     * clears it, and paintMenu draws highlight bars behind its visible rows.
     */
    public static Widget[] levelMenuItems;
    /**
     * Up and down arrow widgets of the level menu, created only when the list has more than eight
     * entries.
     */
    public static Widget[] menuItemsB; 
    /**
     * Value labels of option rows, indexed like levelMenuItems, so a toggle can rewrite the text
     * of the selected row.
     */
    public static Widget[] toggleItems; 
    public static int selectedIndex = 0;

    /**
     * Width of a zero time in the HUD font plus 10, measured on the first drawHud call that shows
     * a time; it is also where the HUD bar starts.
     */
    private static int hudTextWidth = 0;

    public static boolean pauseRequested = false;
    public static boolean soundAvailable = true;
    public static boolean swapSoftKeys = false;
    public static int loadedCount = 0; 

    /**
     * Reads the SOUNDPRESENT application property. Only the exact value N disables sound, and a
     * missing property leaves sound available. soundAvailable gates every SoundPlayer call in this
     * class.
     */
    public static final void loadSoundOption() {
        soundAvailable = true; 

        String value = GameResources.getAppProperty("SOUNDPRESENT", null);
        if (value != null) {
            soundAvailable = !value.equals("N");
        }
    }

    /**
     * Reads SOFTKEYSWAP; only the exact value Y swaps the soft keys. That flips the label order in
     * the menus and the key mapping in mapSoftKey and the menu key handlers.
     */
    public static final void loadSoftKeyOption() {
        swapSoftKeys = false; 

        String value = GameResources.getAppProperty("SOFTKEYSWAP", null);
        if (value != null) {
            swapSoftKeys = value.equals("Y");
        }
    }

    /**
     * Direction or pointer input. In the four menu states, handleDpad turns it into synthetic key
     * presses; in any other state it goes to the current scene.
     */
    public final void onAction(int x, int y) {
        System.out.println("here why?");
        try {
            int state = GameResources.getCurrentState();

            if (state == 44
                    || state == 45
                    || state == 46
                    || state == 43) {
                handleDpad(x, y);
            } else {
                currentScene.handleDirection(x, y);
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,79");
        }
    }

    /**
     * Runs the key-sequence watcher on every press, then dispatches by state. State 43 ignores
     * keys because its update leaves that state on its own.
     */
    public final void onKey(int keyCode, boolean isDown) {
        try {
            if (isDown) {
                // Watches for 32768, 64, 16, 16, 512 in a row and then toggles the frame-rate
                // display. Step 0 waits without resetting, steps 1 to 3 reset on a wrong key, and
                // step 4 resets whatever arrives, so a wrong fifth key restarts the sequence.
                switch (keyComboStep) {
                    case 0:
                        if (keyCode == 32768) {
                            keyComboStep++;
                        }
                        break;
                    case 1:
                        if (keyCode == 64) {
                            keyComboStep++;
                        } else {
                            keyComboStep = 0;
                        }
                        break;
                    case 2:
                    case 3:
                        if (keyCode == 16) {
                            keyComboStep++;
                        } else {
                            keyComboStep = 0;
                        }
                        break;
                    case 4:
                        if (keyCode == 512) {
                            GameResources.toggleFps();
                        }
                        keyComboStep = 0;
                        break;
                }
            }

            switch (GameResources.getCurrentState()) {
                case 44:
                    handleMenuKey(keyCode, isDown);
                    break;
                case 45:
                    handleLevelKey(keyCode, isDown);
                    break;
                case 46:
                    handleSettingsKey(keyCode, isDown);
                    break;
                case 43:
                    break;
                default:
                    currentScene.handleKey(keyCode, isDown);
                    break;
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,177");
        }
    }

    /**
     * Menu states build their widget tree on state entry and return true; any other state returns
     * what the current scene's updateScene returns.
     */
    public final boolean update() {
        try {

            switch (GameResources.getCurrentState()) {
                case 44:
                    return buildMainMenu();
                case 45:
                    return buildLevelMenu();
                case 46:
                    return buildSettingsMenu();
                case 43:
                    return buildOptionsMenu();
                default:
                    return currentScene.updateScene();
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.toString() + "~~Game,221");
        }
    }

    /**
     * Unlike the other entry points, a failure while painting is printed and not rethrown.
     */
    public final void paint(Graphics g) {
        try {
            switch (GameResources.getCurrentState()) {
                case 44:
                case 45:
                case 46:
                case 43:
                    paintMenu(g);
                    break;
                default:
                    currentScene.paintScene(g);
                    break;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the existing store and checks slot 0 against the hash of resource string 0. On a
     * mismatch the store is deleted and recreated, and when creation is requested or forced, slots
     * 0 to 42 are made to exist holding 0. A newly created store holds only zeros until
     * createStore writes its defaults. Returns false if any store call so far has failed.
     */
    public static final boolean openStore(boolean createIfMissing) {
        try {
            String predef;

            if (recordStore == null) {
                // Opens without creating, so an absent store leaves recordStore null and only the
                // create branch below can make one.
                recordStore = RecordStorage.open("WinterGames", false);
                if (recordStore.isOpen()) {
                    predef = GameResources.readString(GameResources.readOffsetEntry(102, 0));
                    // String.hashCode depends only on the characters, so a store written by
                    // createStore from the same resource text matches; changed text gives a
                    // different checksum and forces a rebuild.
                    int checksum = predef.hashCode();
                    if (recordStore.readInt(0) != checksum) {
                        recordStore.close();
                        deleteStore();
                        storeChanged = true;
                        // Forcing creation here means a store with a stale checksum is replaced
                        // whatever the caller asked.
                        createIfMissing = true;
                        recordStore = null;
                    }
                } else {
                    recordStore = null; 
                }
            }

            if (createIfMissing && recordStore == null) {
                storeChanged = true;
                recordStore = RecordStorage.open("WinterGames", true);

                // Slots 0 to 42 must exist before createStore and the load and save methods
                // address them by number.
                recordStore.ensureRecord(0, 0); 
                recordStore.ensureRecord(1, 0);
                recordStore.ensureRecord(2, 0);
                recordStore.ensureRecord(3, 0);
                recordStore.ensureRecord(4, 0);
                recordStore.ensureRecord(5, 0);
                recordStore.ensureRecord(6, 0); 
                recordStore.ensureRecord(7, 0);
                recordStore.ensureRecord(8, 0); 
                recordStore.ensureRecord(9, 0);
                recordStore.ensureRecord(10, 0); 
                recordStore.ensureRecord(11, 0);
                recordStore.ensureRecord(12, 0); 
                recordStore.ensureRecord(13, 0);
                recordStore.ensureRecord(14, 0); 
                recordStore.ensureRecord(15, 0);
                recordStore.ensureRecord(16, 0); 
                recordStore.ensureRecord(17, 0);
                recordStore.ensureRecord(18, 0); 
                recordStore.ensureRecord(19, 0);
                recordStore.ensureRecord(20, 0); 
                recordStore.ensureRecord(21, 0);
                recordStore.ensureRecord(22, 0); 
                recordStore.ensureRecord(23, 0);
                recordStore.ensureRecord(24, 0); 
                recordStore.ensureRecord(25, 0);
                recordStore.ensureRecord(26, 0); 
                recordStore.ensureRecord(27, 0);
                recordStore.ensureRecord(28, 0); 
                recordStore.ensureRecord(29, 0);
                recordStore.ensureRecord(30, 0); 
                recordStore.ensureRecord(31, 0);
                recordStore.ensureRecord(32, 0); 
                recordStore.ensureRecord(33, 0);
                recordStore.ensureRecord(34, 0); 
                recordStore.ensureRecord(35, 0);
                recordStore.ensureRecord(36, 0); 
                recordStore.ensureRecord(37, 0);
                recordStore.ensureRecord(38, 0); 
                recordStore.ensureRecord(39, 0);
                recordStore.ensureRecord(40, 0); 
                recordStore.ensureRecord(41, 0);
                recordStore.ensureRecord(42, 0); 
            }

            // OR-ing keeps any earlier failure, so the result stays false once any store call has
            // failed.
            storeError |= (recordStore == null || recordStore.hasFailed());

            return !storeError;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,448");
        }
    }

    /**
     * Removes the whole named record store; openStore calls it when the checksum does not match.
     */
    public static final void deleteStore() {
        try {
            RecordStorage.delete("WinterGames");
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,475");
        }
    }

    /**
     * Writes defaults into the slots openStore made: checksum, options, four player names and
     * images, level state, four per-mode tables of 50 random names, indexes and times, unlock
     * flags and best results. Needs an open recordStore.
     */
    public static final boolean createStore() {
        System.out.println("initalize new STORE *************************************************************");
        try {
            // Only the exact value Y makes sound and music start switched on; a missing property
            // leaves both off.
            String soundDefault = GameResources.getAppProperty("SOUNDDEFAULT", null);
            boolean sDefault = false;
            if (soundDefault != null) {
                sDefault = soundDefault.equals("Y");
            }
            System.out.println("77777777777777777777");
            String predef = GameResources.readString(GameResources.readOffsetEntry(102, 0));
            int checksum = predef.hashCode();

            // Slot 0 must hold the same checksum that openStore computes, or the next openStore
            // deletes this store.
            recordStore.writeInt(0, checksum);

            // Slot 1 is the flag that readStoreFlag copies into storeChanged; it starts true, and
            // resetStoreFlag clears it.
            recordStore.writeBoolean(1, true);
            // Option slots as saveOptions uses them: 2 sound, 4 music, 3 vibration, 5 hints.
            recordStore.writeBoolean(2, sDefault); 
            recordStore.writeBoolean(4, sDefault); 
            recordStore.writeBoolean(3, false);
            recordStore.writeBoolean(5, true); 

            // Base text for the default player names; each name gets its one-digit player number,
            // 1 to 4, appended directly after this text.
            predef = GameResources.readString(GameResources.readOffsetEntry(102, 182));

            for (int j = 0; j < 4; j++) {
                // Player names are fixed eight-byte records, the same width that savePlayerNames
                // and loadPlayerNames use.
                byte[] bytes = new byte[8];
                int k;

                for (k = 0; k < predef.length(); k++) {
                    bytes[k] = (byte) predef.charAt(k);
                }
                bytes[predef.length()] = (byte) String.valueOf(j + 1).charAt(0);

                recordStore.writeBytes(6 + j, bytes, bytes.length); 
                recordStore.writeInt(10 + j, 0); 
            }

            // Slots 14 to 16 are playerCount, selectedPlayer and bestScore, in the layout
            // saveLevelState writes.
            recordStore.writeInt(14, 1); 
            recordStore.writeInt(15, 1); 
            recordStore.writeInt(16, 0); 

            // Slot 19 holds a position in levelIds. Ten is out of range, so loadLevelIndex and
            // loadLevelState start in mode 190.
            recordStore.writeInt(19, 10); 
            // Slots 17, 18 and 21 are the per-player score, time and image arrays of
            // saveLevelState, seeded here with one zero entry each.
            int[] arrdata = new int[1]; 
            arrdata[0] = 0;
            recordStore.writeInts(17, arrdata, 1); 
            recordStore.writeInts(18, arrdata, arrdata.length); 
            byte[] nl = predef.getBytes();
            recordStore.writeBytes(20, nl, nl.length); 
            recordStore.writeInts(21, arrdata, arrdata.length); 

            // Each table takes three slots: 400 name bytes, 50 ints and 50 times. They are 23 to
            // 25 for mode 190, 27 to 29 for mode 40, 32 to 34 for mode 43 and 36 to 38 for mode
            // 42, matching saveLevelNames.
            recordStore.writeBytes(23, randomNames(), 400);
            recordStore.writeInts(24, randomIndexes(), 50);
            // Here high is above low, so the times fall across the table: the step is -8200 / 49,
            // about -167, and entry 0 lies between 10934 and 11000 after jitter.
            recordStore.writeInts(25, randomTimes(11000, 2800), 50);
            recordStore.writeBoolean(22, true);

            System.out.println("566666666666666666 666666666");
            recordStore.writeBoolean(30, true);

            recordStore.writeBytes(27, randomNames(), 400);
            recordStore.writeInts(28, randomIndexes(), 50);
            // Here high is below low, so the times rise from about 186120 at entry 0 to about
            // 202220 at entry 49.
            recordStore.writeInts(29, randomTimes(186120, 202220), 50);
            recordStore.writeBoolean(26, true);

            recordStore.writeBytes(32, randomNames(), 400);
            recordStore.writeInts(33, randomIndexes(), 50);
            recordStore.writeInts(34, randomTimes(90000, 110000), 50);
            recordStore.writeBoolean(31, true); 
            System.out.println("blah now then now then");
            recordStore.writeBytes(36, randomNames(), 400);
            recordStore.writeInts(37, randomIndexes(), 50);
            recordStore.writeInts(38, randomTimes(2763, 1588), 50);
            recordStore.writeBoolean(35, true);

            // Slots 39 and 40 hold the best time and score, which updateBest only lowers; slots 41
            // and 42 are the two saved scores of getSavedScore.
            recordStore.writeInt(39, 67406); 
            recordStore.writeInt(40, 134813);
            recordStore.writeInt(41, 18000);
            recordStore.writeInt(42, 35000);

            // Assigned rather than OR-ed, so a failure recorded before creation is dropped once
            // these writes succeed.
            storeError = recordStore.hasFailed();

            return !storeError;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,838");
        }
    }

    /**
     * Closes the store; recordStore keeps its reference.
     */
    public static final void flushStore() {
        try {
            recordStore.close();
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,858");
        }
    }

    /**
     * Clears slot 1, the flag that createStore sets to true.
     */
    public static final void resetStoreFlag() {
        try {

            recordStore.writeBoolean(1, false);

            storeError |= recordStore.hasFailed();
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,874");
        }
    }

    /**
     * Replaces storeChanged with slot 1, whatever openStore set it to.
     */
    public static final void readStoreFlag() {
        try {
            storeChanged = recordStore.readBoolean(1);
            storeError |= recordStore.hasFailed();
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,890");
        }
    }

    /**
     * Returns the int in slot 41 + index. Only index 0 and 1 fall inside the created slots.
     */
    public static final int getSavedScore(int index) {
        int v = recordStore.readInt(41 + index);
        storeError |= recordStore.hasFailed();
        return v;
    }

    /**
     * Counterpart of getSavedScore, writing slot 41 + index.
     */
    public static final void setSavedScore(int index, int score) {
        recordStore.writeInt(41 + index, score);
        storeError |= recordStore.hasFailed();
    }

    /**
     * Best time from slot 39, as written by createStore and lowered by updateBest.
     */
    public static final int getBestTime() {
        try {
            int v = recordStore.readInt(39);
            storeError |= recordStore.hasFailed();
            return v;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,957");
        }
    }

    /**
     * Best score from slot 40.
     */
    public static final int getBestScore() {
        try {
            int v = recordStore.readInt(40);
            storeError |= recordStore.hasFailed();
            return v;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,976");
        }
    }

    /**
     * Keeps the smaller of the stored and given values, for slots 39 and 40 independently, so
     * lower counts as better for both. With 67406 stored, a time of 70000 leaves 67406.
     */
    public static final void updateBest(int time, int score) {
        try {
            if (time < recordStore.readInt(39)) {
                recordStore.writeInt(39, time);
            }

            if (score < recordStore.readInt(40)) {
                recordStore.writeInt(40, score);
            }

            storeError |= recordStore.hasFailed();
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,1010");
        }
    }

    /**
     * Writes levelIds.length, which is 4, into slot 19. Valid positions are 0 to 3, so the next
     * loadLevelIndex falls back to mode 190.
     */
    public static final void saveLevelCount() {
        try {
            recordStore.writeInt(19, Game.levelIds.length);
            storeError |= recordStore.hasFailed();
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,1391");
        }
    }

    /**
     * Saves the session: player count, selected player, best score and the current mode as a
     * levelIds position. Then, for the first playerCount players, it saves scores, times,
     * eight-byte names and image frames. loadLevelState reads the same slots back.
     */
    public static final void saveLevelState() {
        try {
            int currentLevelIndex;

            recordStore.writeInt(14, playerCount); 
            recordStore.writeInt(15, selectedPlayer); 
            storeError |= recordStore.hasFailed();

            recordStore.writeInt(16, bestScore); 
            storeError |= recordStore.hasFailed();

            // Starts past the end, so a mode that is not in levelIds is saved as 4 and reloaded as
            // mode 190.
            currentLevelIndex = Game.levelIds.length;

            for (int i = 0; i < Game.levelIds.length; i++) {
                if (currentMode == Game.levelIds[i]) {
                    currentLevelIndex = i;
                }
            }

            recordStore.writeInt(19, currentLevelIndex); 

            storeError |= recordStore.hasFailed();

            int[] scores = new int[playerCount];
            // Player i owns bytes i * 8 to i * 8 + 7 of the combined name record.
            byte[] allNames = new byte[playerCount * 8];
            int[] imgs = new int[playerCount];
            int[] times = new int[playerCount];

            for (int i = 0; i < playerCount; i++) {
                for (int j = 0; j < playerNames[i].length(); j++) {
                    allNames[i * 8 + j] = (byte) playerNames[i].charAt(j);
                }
                // Requires initSprites to have created playerImages.
                imgs[i] = playerImages[i].getCurrentFrame();
                scores[i] = playerScores[i];
                times[i] = playerTimes[i];
            }

            recordStore.writeInts(17, scores, scores.length); 
            recordStore.writeInts(18, times, times.length); 
            recordStore.writeBytes(20, allNames, allNames.length); 
            recordStore.writeInts(21, imgs, imgs.length); 

            storeError |= recordStore.hasFailed();
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,1487");
        }
    }

    /**
     * Reverses saveLevelState. The arrays are sized from the playerCount just read, so slot 14
     * must agree with the lengths stored in slots 17, 18, 20 and 21.
     */
    public static final void loadLevelState() {
        playerCount = recordStore.readInt(14); 
        selectedPlayer = recordStore.readInt(15); 

        int currentLevelIndex = recordStore.readInt(19); 
        storeError |= recordStore.hasFailed();
        bestScore = recordStore.readInt(16); 
        storeError |= recordStore.hasFailed();

        // A position of 4 or more, as written by saveLevelCount or for an unknown mode, selects
        // mode 190.
        if (currentLevelIndex < Game.levelIds.length) {
            currentMode = Game.levelIds[currentLevelIndex];
        } else {
            currentMode = 190;
        }

        lastMode = currentMode;

        int[] scores = new int[playerCount];
        int[] times = new int[playerCount];
        byte[] allNames = new byte[playerCount * 8];
        int[] imgs = new int[playerCount];

        recordStore.readInts(21, imgs); 
        recordStore.readInts(17, scores); 
        recordStore.readInts(18, times); 
        recordStore.readBytes(20, allNames); 
        storeError |= recordStore.hasFailed();

        // Each name comes out exactly eight characters long, including any zero padding bytes.
        String nameData = new String(allNames);

        for (int i = 0; i < playerCount; i++) {
            playerNames[i] = nameData.substring(i * 8, (i + 1) * 8);
            playerImages[i].setCurrentFrame(imgs[i]);
            playerScores[i] = scores[i];
            playerTimes[i] = times[i];
        }
    }

    /**
     * Reads only the mode from slot 19, with the same fallback to 190 and an extra check for
     * negative positions; lastMode changes only for a valid position.
     */
    public static final void loadLevelIndex() {
        int levelIdx = recordStore.readInt(19); 
        storeError |= recordStore.hasFailed();

        if (levelIdx < levelIds.length && levelIdx > -1) {
            currentMode = levelIds[levelIdx];
            lastMode = currentMode;
        } else {
            currentMode = 190;
        }
    }

    /**
     * Reads the five unlock flags from the slots that createStore sets to true.
     */
    public static final void loadUnlockFlags() {
        try {

            hintUnlocked = recordStore.readBoolean(22);
            bonusUnlocked = recordStore.readBoolean(30);
            musicUnlocked = recordStore.readBoolean(26);
            skinUnlocked = recordStore.readBoolean(35);
            extraUnlocked = recordStore.readBoolean(31);

            storeError |= recordStore.hasFailed();
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,1638");
        }
    }

    /**
     * Writes the unlock flags back to the same slots that loadUnlockFlags reads.
     */
    public static final void saveUnlockFlags() {
        try {
            recordStore.writeBoolean(22, hintUnlocked);
            recordStore.writeBoolean(31, extraUnlocked);
            recordStore.writeBoolean(30, bonusUnlocked);
            recordStore.writeBoolean(26, musicUnlocked);
            recordStore.writeBoolean(35, skinUnlocked);

            storeError |= recordStore.hasFailed();
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,1679");
        }
    }

    /**
     * Stores the four option flags and then the player names and images, so it needs playerNames
     * and playerImages filled.
     */
    public static final void saveOptions() {
        try {
            recordStore.writeBoolean(2, soundOn);
            recordStore.writeBoolean(4, musicOn);
            recordStore.writeBoolean(3, vibrationOn);
            recordStore.writeBoolean(5, hintsOn);

            storeError |= recordStore.hasFailed();

            savePlayerNames(); 
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,1728");
        }
    }

    /**
     * Reads the option flags and then calls loadPlayerNames, which needs initSprites to have run.
     */
    public static final void loadOptions() {
        try {
            soundOn = recordStore.readBoolean(2);
            musicOn = recordStore.readBoolean(4);
            vibrationOn = recordStore.readBoolean(3);
            hintsOn = recordStore.readBoolean(5);

            storeError |= recordStore.hasFailed();

            loadPlayerNames(); 
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,1818");
        }
    }

    /**
     * Loads the current mode's 50-row table into levelNames. Modes 40, 42 and 43 have their own
     * slots; every other mode, 41 and 190 included, reads slots 23 to 25.
     */
    public static final void loadLevelNames() {
        try {
            byte[] allNames = new byte[400];
            int[] scores = new int[50];
            int[] times = new int[50];
            int nameSlot = 23;
            int scoreSlot = 24;
            int timeSlot = 25;

            try {
                if (currentMode == 40) {
                    nameSlot = 27;
                    scoreSlot = 28;
                    timeSlot = 29;
                } else if (currentMode == 42) {
                    nameSlot = 36;
                    scoreSlot = 37;
                    timeSlot = 38;
                } else if (currentMode == 43) {
                    nameSlot = 32;
                    scoreSlot = 33;
                    timeSlot = 34;
                }
            } catch (Throwable ex) {
                throw new RuntimeException(ex.getMessage() + "~~Game,1865");
            }

            try {
                recordStore.readBytes(nameSlot, allNames); 
                recordStore.readInts(scoreSlot, scores); 
                recordStore.readInts(timeSlot, times); 

                storeError |= recordStore.hasFailed();
            } catch (Throwable ex) {
                throw new RuntimeException(ex.getMessage() + "~~Game,1890");
            }

            try {
                String nameData = new String(allNames);

                for (int i = 0; i < 50; i++) {
                    levelNames[i][0] = String.valueOf(scores[i]);
                    try {
                        // The Math.min calls keep substring in range. With the full 400-byte
                        // buffer, row i gets exactly bytes i * 8 to i * 8 + 7; row 3 gets bytes 24
                        // to 31.
                        levelNames[i][1] = nameData.substring(Math.min(i * 8, nameData.length()), Math.min((i + 1) * 8, nameData.length()));
                    } catch (Throwable ex) {
                        throw new RuntimeException(ex.getMessage() + "~~Game,1904");
                    }
                    try {
                        levelNames[i][2] = String.valueOf(times[i]);
                    } catch (Throwable ex) {
                        throw new RuntimeException(ex.getMessage() + "~~Game,1917");
                    }
                }

                loadedCount = 50; 

                sleepBriefly();
            } catch (Throwable ex) {
                throw new RuntimeException(ex.getMessage() + "~~Game,1923");
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,1924");
        }
    }

    /**
     * Reuses one eight-byte buffer, and new String copies it on each pass, so every name keeps its
     * own characters. Trailing zero bytes stay in the name.
     */
    public static final void loadPlayerNames() {
        try {
            byte[] bytes = new byte[8];

            for (int j = 0; j < 4; j++) {
                recordStore.readBytes(6 + j, bytes); 
                playerImages[j].setCurrentFrame(recordStore.readInt(10 + j));
                storeError |= recordStore.hasFailed();
                playerNames[j] = new String(bytes);
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,1961");
        }
    }

    /**
     * Writes each player's image frame and an eight-byte name; names longer than eight characters
     * are cut at eight.
     */
    public static final void savePlayerNames() {
        try {
            for (int i = 0; i < 4; i++) {
                recordStore.writeInt(10 + i, playerImages[i].getCurrentFrame()); 
                storeError |= recordStore.hasFailed();
                byte[] bytes = new byte[8];
                for (int j = 0; j < playerNames[i].length() && j < 8; j++) {
                    bytes[j] = (byte) playerNames[i].charAt(j);
                }
                // The new array is already zeroed, so this byte only restates the terminator; an
                // exactly eight-character name has no terminator.
                if (playerNames[i].length() < 8) {
                    bytes[playerNames[i].length()] = 0;
                }
                recordStore.writeBytes(6 + i, bytes, bytes.length); 
                storeError |= recordStore.hasFailed();
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,2002");
        }
    }

    /**
     * Writes levelNames back into the table of the given mode; modes other than 40, 42, 43 and 190
     * write nothing. Columns 0 and 2 must be decimal integers, or Integer.parseInt throws and the
     * failure is wrapped like the others.
     */
    public static final void saveLevelNames(int levelMode) {
        try {
            byte[] allNames = new byte[400];
            int[] scores = new int[50];
            int[] times = new int[50];

            int namesRecord = -1;
            int scoresRecord = -1;
            int timesRecord = -1;

            switch (levelMode) {

                case 40:
                    namesRecord = 27;
                    scoresRecord = 28;
                    timesRecord = 29;
                    break;
                case 42:
                    namesRecord = 36;
                    scoresRecord = 37;
                    timesRecord = 38;
                    break;
                case 43:
                    namesRecord = 32;
                    scoresRecord = 33;
                    timesRecord = 34;
                    break;
                case 190:
                    namesRecord = 23;
                    scoresRecord = 24;
                    timesRecord = 25;
                    break;
            }

            if (namesRecord != -1) {
                for (int i = 0; i < 50; i++) {
                    scores[i] = Integer.parseInt(levelNames[i][0]);
                    for (int j = 0; j < levelNames[i][1].length(); j++) {
                        allNames[i * 8 + j] = (byte) levelNames[i][1].charAt(j);
                    }
                    times[i] = Integer.parseInt(levelNames[i][2]);
                }

                recordStore.writeInts(scoresRecord, scores, scores.length); 
                recordStore.writeBytes(namesRecord, allNames, allNames.length); 
                recordStore.writeInts(timesRecord, times, times.length); 

                storeError |= recordStore.hasFailed();
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,2111");
        }
    }

    /**
     * Reports the sticky failure flag, not whether any data changed.
     */
    public static final boolean isStoreDirty() {
        return storeError;
    }

    /**
     * Builds 50 eight-byte name records. Every pool entry is exactly eight characters, so each
     * record is filled completely.
     */
    private static byte[] randomNames() {
        try {
            byte[] allNames = new byte[400];

            for (int i = 0; i < 50; i++) {
                // nextInt can be negative and % keeps the sign, so the remainder lies from -56 to
                // 56 and Math.abs turns it into an index from 0 to 56.
                int r = Math.abs(GameResources.random.nextInt() % playerNamePool.length);

                for (int j = 0; j < playerNamePool[r].length(); j++) {
                    allNames[j + i * 8] = (byte) playerNamePool[r].charAt(j);
                }
            }

            return allNames;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,2147");
        }
    }

    /**
     * Fifty random values below the palette length, stored in each table's score slot.
     */
    private static int[] randomIndexes() {
        int[] indexes = new int[50];

        for (int i = 0; i < 50; i++) {
            indexes[i] = Math.abs(GameResources.random.nextInt() % levelPalette[currentLevel][0].length);
        }

        return indexes;
    }

    /**
     * Spreads 50 values linearly from high at index 0 to low at index 49. Each value is then
     * nudged toward low by 0 to 4 tenths of one step. With (11000, 2800), entry 49 is 2800 plus a
     * jitter between 0 and -66.
     */
    private static int[] randomTimes(int high, int low) {
        System.out.println("rand recs " + high + "  " + low);
        try {
            int[] times = new int[50];

            for (int i = 0; i < 50; i++) {
                times[i] = high + ((low - high) * i) / 49;
                times[i] += ((low - high) * Math.abs(GameResources.random.nextInt() % 5)) / 49 / 10;
            }

            return times;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,2190");
        }
    }

    /**
     * State 44: on state entry, rebuilds the tree with a title (text 9), the entry list from
     * showMenu and a row of two soft-key labels, then validates the root. Later updates do
     * nothing.
     */
    private static boolean buildMainMenu() {
        try {
            if (GameResources.isStateEntering()) {
                Widget rootPanel;
                menuIndex = 0;

                Widget.createStack(rootPanel = createRootMenu());

                focusedMenu = Widget.createColumn(rootPanel);
                focusedMenu.setStretch(1);

                Widget.createStack(rootPanel);
                Widget modePanel;

                (modePanel = Widget.createText(focusedMenu, 9)).setTextFont(3);
                Widget button;
                Widget button2;

                // Entry 177 is left out when alternateMenu is set or playerCount is not 1;
                // removeValue then returns a shorter copy.
                if (alternateMenu || playerCount != 1) {
                    currentMenuIds = removeValue(menuLevels, 177);
                } else {
                    currentMenuIds = menuLevels;
                }

                showMenu(focusedMenu, currentMenuIds);

                Widget panelRoot = Widget.createRow(rootPanel);

                // The two soft-key labels are created in reverse order when swapSoftKeys is set,
                // mirroring the key remapping in the handlers.
                if (!swapSoftKeys) {
                    button = Widget.createText(panelRoot, 3); 
                    Widget.createStack(panelRoot);
                    button2 = Widget.createText(panelRoot, 6); 
                } else {
                    button = Widget.createText(panelRoot, 6); 
                    Widget.createStack(panelRoot);
                    button2 = Widget.createText(panelRoot, 3); 
                }
                button.setTextFont(0);
                button2.setTextFont(0);
                mainMenu.validate();
            }
            return true;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,2262");
        }
    }

    /**
     * Main menu keys. -4 leaves, through state 43 when options changed; -1 or 65536 activates the
     * selected entry; 256 and 1024 toggle option entries; 64 and 4096 move the selection with
     * wraparound.
     */
    private static void handleMenuKey(int keyCode, boolean isDown) {
        try {
            if (isDown) {
                // For 33554432 without the swap, mapSoftKey gives -4 and it stays -4. With the
                // swap, mapSoftKey gives -1 and the block below turns it back into -4. Raw -1 and
                // -4 codes trade places only when swapped.
                int press = mapSoftKey(keyCode);

                if (swapSoftKeys) {
                    if (press == -4) {
                        press = -1;
                    } else if (press == -1) {
                        press = -4;
                    }
                }

                // 512 acts like -1 and activates the selected entry.
                if (press == 512) {
                    press = -1; 
                }

                int newIndex = menuIndex;
                switch (press) {
                    case -4:
                        if (menuDirty) {
                            GameResources.requestState(43);
                        } else {
                            exitLevel();
                        }
                        break;

                    case -1:
                    case 65536:

                        switch (currentMenuIds[menuIndex]) {
                            case 168:
                                if (menuDirty) {
                                    GameResources.requestState(43);
                                } else {
                                    exitLevel();
                                }
                                break;

                            case 8:
                                GameResources.requestState(46);
                                break;

                            case 177:
                                if (menuDirty) {
                                    GameResources.requestState(43);
                                } else {
                                    exitLevel();
                                }
                                // Rebuilds the scene last passed to changeScene, after the same
                                // exit handling as entry 168.
                                changeScene(lastScene);
                                break;
                            case 17:
                                GameResources.requestState(45);
                                break;
                        }
                        // selecting an option item also toggles it

                    case 256:
                    case 1024:
                        switch (currentMenuIds[menuIndex]) {
                            case 29:
                                musicOn = !musicOn;

                                // Sets this row's label to text 193 or 194 from the new value;
                                // toggleItems is indexed by the same row as menuIndex.
                                toggleItems[menuIndex].setItemText(102, musicOn ? 193 : 194);

                                mainMenu.markDirty(); 

                                // The next exit from this menu then goes through state 43, whose
                                // update saves the options.
                                menuDirty = true;
                                break;

                            case 30:
                                vibrationOn = !vibrationOn;

                                toggleItems[menuIndex].setItemText(102, vibrationOn ? 193 : 194);

                                mainMenu.markDirty(); 

                                menuDirty = true;
                                break;

                            case 28:
                                soundOn = !soundOn;

                                toggleItems[menuIndex].setItemText(102, soundOn ? 193 : 194);

                                mainMenu.markDirty(); 

                                menuDirty = true;
                                break;
                            case 31:
                                hintsOn = !hintsOn;

                                toggleItems[menuIndex].setItemText(102, hintsOn ? 193 : 194);

                                mainMenu.markDirty(); 

                                menuDirty = true;
                                break;
                        }
                        break;

                    case 64:
                        // Moving up from row 0 wraps to the last row, which is row 7 when all
                        // eight main entries are present.
                        if (menuIndex <= 0) {
                            newIndex = currentMenuIds.length - 1;
                        } else {
                            newIndex = menuIndex - 1;
                        }
                        break;

                    case 4096:
                        if (menuIndex >= currentMenuIds.length - 1) {
                            newIndex = 0;
                        } else {
                            newIndex = menuIndex + 1;
                        }
                        break;
                }

                // refreshMenu needs the old index to move the selection padding off that row.
                if (newIndex != menuIndex) {
                    int oldIndex = menuIndex;

                    menuIndex = newIndex;

                    refreshMenu(mainMenu, currentMenuIds, oldIndex);
                }
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,2448");
        }
    }

    /**
     * State 43 shows text 175 on its own. On an idle update it saves the options if any changed
     * and clears menuDirty; an idle update with menuDirty clear calls exitLevel.
     */
    private static boolean buildOptionsMenu() {
        try {
            if (GameResources.isStateEntering()) {
                Widget panelRoot = createRootMenu();
                Widget.createStack(panelRoot);
                focusedMenu = Widget.createText(panelRoot, 175);
                focusedMenu.setTextFont(3);
                Widget.createStack(panelRoot);
                mainMenu.validate();
            }

            if (GameResources.isStateIdle()) {
                if (menuDirty) {
                    saveOptions();
                    menuDirty = false;
                } else {
                    exitLevel();
                }
            }
            return true;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,2483");
        }
    }

    /**
     * State 45: on entry, builds at most eight rows from levelData[currentLevel][levelIndex()],
     * with up and down arrows when there are more entries; handleLevelKey scrolls this window.
     */
    private static boolean buildLevelMenu() {
        try {
            if (GameResources.isStateEntering()) {
                Widget panelRoot;
                menuIndex = 0;

                Widget.createStack(panelRoot = createRootMenu());

                focusedMenu = Widget.createColumn(panelRoot);
                focusedMenu.setStretch(1);

                Widget.createStack(panelRoot);

                Widget.createText(focusedMenu, 201).setTextFont(3);

                Widget panelRoot2;
                panelRoot2 = Widget.createRow(focusedMenu);

                Widget innerPanel;
                (innerPanel = Widget.createColumn(focusedMenu)).setStretch(1);

                // Needs levelData loaded and levelIndex() within its second dimension.
                int[] levelIds = levelData[currentLevel][levelIndex()];

                int visibleCount;
                visibleCount = Math.min(8, levelIds.length);

                Widget upArrow;

                // Arrows appear only when there are more than eight entries; the up arrow starts
                // hidden because the list starts at offset 0.
                if (visibleCount < levelIds.length) {
                    menuItemsB = new Widget[2];

                    AnimatedSprite upSprite;

                    upSprite = new AnimatedSprite(23);
                    upSprite.setCurrentFrame(1);

                    upArrow = Widget.createCustom(innerPanel, upSprite);

                    menuItemsB[0] = upArrow;

                    menuItemsB[0].setVisible(false);
                } else {
                    menuItemsB = null;
                }

                levelMenuItems = new Widget[visibleCount];

                Widget itemRow;

                for (int i = 0; i < visibleCount; i++) {
                    itemRow = Widget.createRow(innerPanel);

                    levelMenuItems[i] = Widget.createText(itemRow, 201);

                    levelMenuItems[i].setTextFont(1);

                    int idx = levelIds[i];
                    
                    // A zero byte at the entry's textBuffer position hides the row instead of
                    // pointing it at text.
                    if (textBuffer[idx] == 0) {
                        levelMenuItems[i].setVisible(false);
                    } else {
                        levelMenuItems[i].setTextPointer(idx);
                    }

                    Widget.createStack(itemRow);
                }

                if (menuItemsB != null) {
                    AnimatedSprite downSprite;

                    downSprite = new AnimatedSprite(23);
                    downSprite.setCurrentFrame(0);

                    menuItemsB[1] = Widget.createCustom(innerPanel, downSprite);
                }

                Widget.createStack(panelRoot2);

                Widget softKeys = Widget.createRow(panelRoot);
                Widget loc;
                Widget loc0;

                if (!swapSoftKeys) {
                    loc = Widget.createText(softKeys, 2); 
                    Widget.createStack(softKeys);
                    loc0 = Widget.createText(softKeys, 12); 
                } else {
                    loc = Widget.createText(softKeys, 12); 
                    Widget.createStack(softKeys);
                    loc0 = Widget.createText(softKeys, 2); 
                }

                loc.setTextFont(0);

                loc0.setTextFont(0);

                mainMenu.validate();
            }

            return true;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,2578");
        }
    }

    /**
     * Scrolls a window of eight rows. menuIndex is the offset of the first row and runs from 0 to
     * length - 8, so 12 entries stop at 4 and show entries 4 to 11. Only -4 (back to state 44), 64
     * and 4096 have any effect.
     */
    private static void handleLevelKey(int keyCode, boolean isDown) {
        try {
            if (isDown) {
                int press = mapSoftKey(keyCode);

                if (swapSoftKeys) {
                    if (press == -4) {
                        press = -1;
                    } else if (press == -1) {
                        press = -4;
                    }
                }
                if (press == 512) {
                    press = -1; 
                }

                int newIndex = menuIndex;
                int i;
                int levelSelected[] = levelData[currentLevel][levelIndex()];
                switch (press) {
                    case -4:
                        GameResources.requestState(44);
                        break;

                    case 64:
                        newIndex -= menuIndex <= 0 ? 0 : 1;
                        break;

                    case 4096:
                        newIndex += menuIndex >= levelSelected.length - 8 ? 0 : 1;
                        break;
                }

                // The offset can change only when there are more than eight entries, which is
                // exactly when buildLevelMenu created the arrow widgets in menuItemsB.
                if (newIndex != menuIndex) {
                    menuItemsB[0].setVisible(true);
                    menuItemsB[1].setVisible(true);

                    if (newIndex <= 0) {
                        menuItemsB[0].setVisible(false);
                    }

                    if (newIndex >= levelSelected.length - 8) {
                        menuItemsB[1].setVisible(false);
                    }

                    // Rebinds each visible row to entry i + offset and hides rows whose text
                    // position holds a zero byte.
                    for (i = 0; i < 8 && i < levelMenuItems.length; i++) {
                        int idx = levelSelected[i + newIndex];
                        if (textBuffer[idx] == 0) {
                            levelMenuItems[i].setVisible(false);
                        } else {
                            levelMenuItems[i].setVisible(true);
                            levelMenuItems[i].setTextPointer(idx);
                        }
                    }

                    menuIndex = newIndex;
                    mainMenu.markDirty();
                }
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,2671");
        }
    }

    /**
     * State 46: on entry, builds title text 149, entries 4 and 5 from sideMenuIds, and soft-key
     * labels 2 and 6 ordered by swapSoftKeys.
     */
    private static boolean buildSettingsMenu() {
        try {
            if (GameResources.isStateEntering()) {
                Widget placeholder;
                menuIndex = 0;
                placeholder = createRootMenu();

                Widget.createStack(placeholder);

                focusedMenu = Widget.createColumn(placeholder);

                focusedMenu.setStretch(1);

                Widget.createStack(placeholder);

                Widget modePanel;
                (modePanel = Widget.createText(focusedMenu, 149)).setTextFont(3);

                Widget.createStack(focusedMenu);

                showMenu(focusedMenu, sideMenuIds);
                Widget panelRoot = Widget.createRow(placeholder);
                Widget loc;
                Widget loc0;
                
                if (!swapSoftKeys) {
                    loc = Widget.createText(panelRoot, 2); 
                    Widget.createStack(panelRoot);
                    loc0 = Widget.createText(panelRoot, 6); 
                } else {
                    loc = Widget.createText(panelRoot, 6); 
                    Widget.createStack(panelRoot);
                    loc0 = Widget.createText(panelRoot, 2); 
                }
                
                loc.setTextFont(0);
                loc0.setTextFont(0);
                mainMenu.validate();
            }
            return true;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,2721");
        }
    }

    /**
     * Entry 4 starts play, through state 43 first when options are dirty. It needs currentMode 40
     * to 43, because levelIndex() - 1 indexes levelImageLists.
     */
    private static void handleSettingsKey(int keyCode, boolean isDown) {
        try {
            if (isDown) {
                int press = mapSoftKey(keyCode);

                if (swapSoftKeys) {
                    if (press == -4) {
                        press = -1;
                    } else if (press == -1) {
                        press = -4;
                    }
                }

                if (press == 512) {
                    press = -1; 
                }

                int delta = 1;

                int newIndex = menuIndex;

                switch (press) {
                    case -4:
                        GameResources.requestState(44);
                        break;

                    case -1:
                    case 65536:
                        // Requests garbage collection and waits 15 ms before acting on the
                        // selection; an interrupted sleep is ignored.
                        System.gc();

                        try {
                            Thread.sleep(15);
                        } catch (Exception e) {
                        }

                        if (sideMenuIds[menuIndex] == 4) {
                            if (menuDirty) {

                                GameResources.requestState(43);
                                // pendingMode is set to 8, the same state that is requested
                                // directly when nothing needs saving.
                                pendingMode = 8;
                            } else {
                                GameResources.requestState(8);
                            }
                            // Raised before changeScene(0), which selects GameScreen2's instance.
                            GameScreen2.forceRefresh = true;

                            // levelIndex() - 1 maps modes 40 to 43 onto entries 0 to 3 of
                            // levelImageLists before scene 0 is selected.
                            unloadImageList(levelImageLists[levelIndex() - 1]);
                            changeScene(0);
                        }

                        if (sideMenuIds[menuIndex] == 5) {
                            GameResources.requestState(44);
                        }
                        break;

                    case 64:
                        delta = -1; 
                        // falls through to apply the step
                    case 4096:
                        newIndex = menuIndex + delta;

                        if (newIndex < 0) {
                            newIndex = sideMenuIds.length - 1;
                        }

                        if (newIndex >= sideMenuIds.length) {
                            newIndex = 0;
                        }
                        break;
                }

                if (newIndex != menuIndex) {
                    int oldIndex = menuIndex;

                    menuIndex = newIndex;
                    refreshMenu(mainMenu, sideMenuIds, oldIndex);
                }
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,2824");
        }
    }

    /**
     * Paints every menu state: background, a band behind the focused column, the blob strip, row
     * highlights, then the widget tree.
     */
    private static void paintMenu(Graphics g) {
        try {
            if (GameResources.isStateEntering()) {
                mainMenu.validate();
            }

            // Fills the whole screen, then draws a light band behind the focused column with
            // 5-pixel bars above and below it.
            g.setColor(0x3A, 0x6C, 0xAE);
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (focusedMenu != null) {
                g.setColor(15595519); 
                g.fillRect(0, focusedMenu.getY() - 2, screenWidth, focusedMenu.getHeight() + (2));
                g.setColor(4289969); 

                g.fillRect(0, focusedMenu.getY() - 5 - 2, screenWidth, 5);
                g.fillRect(0, focusedMenu.getY() + focusedMenu.getHeight(), screenWidth, 5);
            }

            // The blob strip is centred at the bottom of the screen, twice as wide as it is high,
            // and its height is the font height plus 5.
            int hudRadius = (GameResources.getFontHeight(0) + (5));

            drawBlobs(g, centerX - hudRadius, screenHeight - hudRadius, hudRadius * 2, hudRadius, true);

            if (mainMenu != null) {
                if (levelMenuItems != null) {
                    // Highlight bars are skipped in state 45, where the rows are scroll slots, not
                    // selectable entries; the row at menuIndex gets a different colour.
                    if (GameResources.getCurrentState() != 45) {
                        for (int i = 0; i < levelMenuItems.length; i++) {
                            if (levelMenuItems[i].isVisible()) {
                                g.setColor(89, 194, 231); 
                                if (i == menuIndex) {
                                    g.setColor(230, 148, 88);
                                }
                                g.fillRect(0, levelMenuItems[i].getY() + 2, screenWidth, levelMenuItems[i].getHeight() - 4);
                            }
                        }
                    }
                }
            }

            mainMenu.paint(g);
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,2906");
        }
    }

    /**
     * Drops every widget reference, resets the widget system and starts a new tree; each menu
     * builder calls it first, so widgets from an earlier menu are never reused.
     */
    private static Widget createRootMenu() {
        levelMenuItems = null;
        menuItemsB = null;
        toggleItems = null;
        Widget rootPanel;
        focusedMenu = null;
        mainMenu = null;

        Widget.reset();

        // The root covers the full screen height with a 4-pixel margin on each side.
        mainMenu = Widget.createRoot(4, 0, screenWidth - 8, screenHeight);

        rootPanel = Widget.createColumn(mainMenu);

        rootPanel.setStretch(1);
        return rootPanel;
    }

    /**
     * Adds a column of rows for the given ids and fills levelMenuItems, plus toggleItems for
     * option entries. With more than eight ids, only six rows are shown, kept around menuIndex,
     * with arrow sprites above and below.
     */
    public static final void showMenu(Widget screenRoot, int[] levelIds) {
        toggleItems = null;
        Widget listPanel;

        Widget root;

        (listPanel = Widget.createColumn(screenRoot)).setStretch(1); 

        int visibleStart = 0;
        int visibleEnd = levelIds.length;

        // The window is six rows: menuIndex 0 to 2 shows rows 0 to 5, the last four indexes show
        // the final six, and otherwise rows menuIndex - 2 to menuIndex + 3 appear. With ten ids
        // and menuIndex 5, rows 3 to 8 are shown.
        if (levelIds.length > 8) {
            if (menuIndex <= 2) {
                visibleEnd = 6;
            } else if (menuIndex >= visibleEnd - 3 - 1) {
                visibleStart = visibleEnd - 6;
            } else {
                visibleStart = menuIndex - 2;
                visibleEnd = menuIndex + 3 + 1;
            }

            AnimatedSprite topArrow;

            topArrow = new AnimatedSprite(23);
            topArrow.setCurrentFrame(1);

            Widget.createCustom(listPanel, topArrow);
        }

        Widget column = Widget.createColumn(root = Widget.createRow(listPanel));

        levelMenuItems = new Widget[levelIds.length];

        for (int i = 0; i < levelIds.length; i++) {
            Widget wrapper = Widget.createRow(column);
            levelMenuItems[i] = Widget.createRow(wrapper);
            Widget.createStack(wrapper);

            Widget menuNode;

            menuNode = Widget.createRow(levelMenuItems[i]);

            Widget label;

            // Below state 44, entries are built as three-part label buttons from the string table;
            // in the menu states each is a single text widget.
            if (GameResources.getCurrentState() < 44) {
                createNamedButton(menuNode, levelIds[i], 0, 1);
            } else {
                (label = Widget.createText(menuNode, levelIds[i])).setTextFont(1); 
                label.setPadding(0, 0, 2, 2);
            }

            // Hidden rows get stretch 1 and shown rows stretch 0, so visibility and stretch change
            // together; refreshMenu repeats this rule.
            levelMenuItems[i].setVisible(false);
            levelMenuItems[i].setStretch(1);

            if (i >= visibleStart && i < visibleEnd) {
                levelMenuItems[i].setVisible(true);
                levelMenuItems[i].setStretch(0);
            }

            // The selected row moves its 10-pixel padding from the second argument to the first,
            // which offsets it from the other rows.
            levelMenuItems[i].setPadding(0, 10, 0, 0); 
            if (i == menuIndex) {
                levelMenuItems[i].setPadding(10, 0, 0, 0); 
            }

            // Option entries 28 to 31 show text 193 or 194 according to their flag, and entry 37
            // always shows 196. Only these rows get arrow sprites and a toggleItems entry.
            int textId = -1;
            if (levelIds[i] == 28) {
                textId = soundOn ? 193 : 194;
            }
            if (levelIds[i] == 29) {
                textId = musicOn ? 193 : 194;
            }
            if (levelIds[i] == 30) {
                textId = vibrationOn ? 193 : 194;
            }
            if (levelIds[i] == 31) {
                textId = hintsOn ? 193 : 194;
            }
            if (levelIds[i] == 37) {
                textId = 196;
            }

            if (textId != -1) {
                if (toggleItems == null) {
                    toggleItems = new Widget[levelIds.length];
                }

                Widget rightArrow;
                Widget leftArrow;

                AnimatedSprite leftSprite;

                leftSprite = new AnimatedSprite(23);
                leftSprite.setCurrentFrame(2);

                AnimatedSprite rightSprite;

                rightSprite = new AnimatedSprite(23);
                rightSprite.setCurrentFrame(3);

                leftArrow = Widget.createCustom(levelMenuItems[i], leftSprite);
                leftArrow.setPadding(0, 0, 6, 0);

                toggleItems[i] = Widget.createText(levelMenuItems[i], textId);

                rightArrow = Widget.createCustom(levelMenuItems[i], rightSprite);
                rightArrow.setPadding(0, 0, 6, 0);

                if (GameResources.getCurrentState() < 44) {

                    toggleItems[i].setTextFont(0);
                } else {
                    toggleItems[i].setTextFont(1); 
                }
                toggleItems[i].setPadding(0, 0, 2, 2);
            }
        }

        if (levelIds.length > 8) {
            AnimatedSprite botArrow;

            botArrow = new AnimatedSprite(23);
            botArrow.setCurrentFrame(0);

            Widget.createCustom(listPanel, botArrow);
        }
        Widget.createStack(root);
    }

    /**
     * Updates an already built list after menuIndex has changed, without rebuilding it, then
     * validates the root again.
     */
    public static final void refreshMenu(Widget screenRoot, int[] levelIds, int lastIndex) {
        screenRoot.markDirty();
        int visibleStart = 0;
        int visibleEnd = levelIds.length;

        if (levelIds.length > 8) {
            if (menuIndex <= 2) {
                visibleEnd = 6;
            } else if (menuIndex >= visibleEnd - 3 - 1) {
                visibleStart = visibleEnd - 6;
            } else {
                visibleStart = menuIndex - 2;
                visibleEnd = menuIndex + 3 + 1;
            }

            for (int i = 0; i < levelIds.length; i++) {
                levelMenuItems[i].setVisible(false);
                levelMenuItems[i].setStretch(1);

                if (i >= visibleStart && i < visibleEnd) {
                    levelMenuItems[i].setVisible(true);
                    levelMenuItems[i].setStretch(0);
                }

                levelMenuItems[i].setPadding(0, 10, 0, 0); 
                if (i == menuIndex) {
                    levelMenuItems[i].setPadding(10, 0, 0, 0); 
                }
            }
        } else {
            // With eight or fewer ids every row stays visible, so only the padding of the old and
            // new selected rows changes.
            levelMenuItems[lastIndex].setPadding(0, 10, 0, 0); 
            levelMenuItems[menuIndex].setPadding(10, 0, 0, 0); 
        }
        screenRoot.validate();
    }

    /**
     * Waits 15 ms and ignores an interrupted sleep; callers use it between heavy loading steps.
     */
    public static final void sleepBriefly() {
        try {
            try {
                Thread.sleep(15);
            } catch (Exception e) {
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,3650");
        }
    }

    /**
     * Turns a direction into the key codes the menu handlers use, each sent as a press: x of 1
     * becomes 1024, x of -1 becomes 256, y of 1 becomes 4096 and y of -1 becomes 64. Diagonal
     * input sends nothing, and (0, 0) sends a release of key 0.
     */
    public final void handleDpad(int x, int y) {
        if (x == 1 && y == 0) {
            onKey(0x0400, true);
        } else if (x == -1 && y == 0) {
            onKey(0x0100, true);
        } else if (x == 0 && y == 1) {
            onKey(0x1000, true);
        } else if (x == 0 && y == -1) {
            onKey(0x0040, true);
        }

        if (x == 0 && y == 0) {
            onKey(0, false);
        }
    }

    /**
     * Only 33554432 is remapped: to -4 normally, or to -1 when swapSoftKeys is set. mapSoftKeyAlt
     * gives the opposite result.
     */
    public static final int mapSoftKey(int origKey) {
        if (origKey == 33554432) {
            if (swapSoftKeys) {
                return -1;
            } else {
                return -4;
            }
        } else {
            return origKey;
        }
    }

    public static final int mapSoftKeyAlt(int origKey) {
        if (origKey == 33554432) {
            if (!swapSoftKeys) {
                return -1;
            } else {
                return -4;
            }
        } else {
            return origKey;
        }
    }

    /**
     * Counts the matches first so it can size the copy exactly. It returns the same array when
     * nothing matches; removing 177 from menuLevels gives a new seven-entry array.
     */
    public static final int[] removeValue(int[] array, int value) {
        try {
            int removed = 0;

            for (int i = 0; i < array.length; i++) {
                removed = array[i] == value ? removed + 1 : removed;
            }

            if (removed == 0) {
                return array;
            }

            int[] newArray = new int[array.length - removed];
            int j = 0;

            for (int i = 0; i < array.length; i++) {
                if (array[i] != value) {
                    newArray[j] = array[i];
                    j++;
                }
            }

            return newArray;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,3930");
        }
    }

    /**
     * Looks up record's start in textBuffer through offset table 102 and builds a label button at
     * that position.
     */
    public static final Widget createNamedButton(Widget parent, int record, int w, int h) {
        return createLabelButton(parent, GameResources.readOffsetEntry(102, record), w, h);
    }

    /**
     * Builds a group of three text widgets that all point at the same textBuffer position. The
     * first two take setLabelFont(layoutH) with different padding, and the last takes
     * setTextFont(type).
     */
    public static final Widget createLabelButton(Widget parent, int record, int type, int layoutH) {
        try {
            Widget groupRoot;
            Widget groupRow1;
            groupRoot = Widget.createGroup(parent);

            (groupRow1 = Widget.createText(groupRoot, 12)).setTextPointer(record);

            groupRow1.setLabelFont(layoutH);
            groupRow1.setPadding(2, 0, 4, 0);

            Widget groupRow2;
            (groupRow2 = Widget.createText(groupRoot, 12)).setTextPointer(record);

            groupRow2.setLabelFont(layoutH);
            groupRow2.setPadding(2, 0, 0, 0);

            Widget groupRow3;

            (groupRow3 = Widget.createText(groupRoot, 12)).setTextPointer(record);
            groupRow3.setTextFont(type);
            groupRow3.setPadding(0, 0, 2, 0);

            return groupRoot;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,3982");
        }
    }

    /**
     * Must run before any player name or state is loaded or saved, since those calls use the
     * playerImages entries.
     */
    public static final void initSprites() {
        try {

            for (int j = 0; j < playerImages.length; j++) {
                playerImages[j] = new AnimatedSprite(3);
            }

            headerSprite = new AnimatedSprite(29);

            scoreSprite = new AnimatedSprite(16);
            scoreSprite.setCurrentFrame(0);

            timerSprite = new AnimatedSprite(27);
            timerSprite.setCurrentFrame(0);
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4015");
        }
    }

    /**
     * Image of the selected player; selectedPlayer must be 1 to 4.
     */
    public static final AnimatedSprite currentHudSprite() {
        return playerImages[selectedPlayer - 1];
    }

    /**
     * Maps modes 40 to 43 to 1 to 4, and every other mode, 190 included, to 0.
     */
    public static final int levelIndex() {
        try {
            int idx = 0;

            switch (currentMode) {
                case 40:

                    idx = 1;
                    break;
                case 41:
                    idx = 2;
                    break;
                case 42:
                    idx = 3;
                    break;
                case 43:
                    idx = 4;
                    break;
            }

            return idx;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4084");
        }
    }

    /**
     * If an alert was shown, casts the current displayable to Alert and puts the game canvas back.
     * Any failure, including a different displayable type, is swallowed and leaves alertShown set.
     */
    public final void onHide() {
        try {
            try {
                if (alertShown) {
                    Alert alert;

                    alert = (Alert) Display.getDisplay(GameResources.getMidlet()).getCurrent();

                    alert.getType();

                    Display.getDisplay(GameResources.getMidlet()).setCurrent(WinterGames.canvas);
                    alertShown = false;
                }
            } catch (Throwable t) {
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4153");
        }
    }

    /**
     * Delegates to onFocusChange and drops any failure silently.
     */
    public final void setPaused(boolean newPause) {
        try {
            onFocusChange(newPause);
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Acts only when newState is true. It stops sound. In states 4 to 43 other than 39, unless
     * paused, it pauses the scene, saves the timers and, outside GameScreen2's instance, opens
     * state 44 with menuDirty cleared. If paused was set, it is cleared instead. In state 42 it
     * finally sets paused, so the next such call only clears it.
     */
    public static final void onFocusChange(boolean newState) {
        System.out.println("IOPS = " + paused);
        try {
            visibleFlag = newState;

            if (visibleFlag) {
                activeFlag = true;
                stopSound();

                if (GameResources.getCurrentState() > 3 && GameResources.getCurrentState() < 44
                        && GameResources.getCurrentState() != 39 && !paused) {
                    currentScene.pauseScene(visibleFlag);
                    // Elapsed times are captured here and re-based by restoreTimers in exitLevel,
                    // so time spent in the menu is not counted.
                    saveTimers();
                    if (currentScene != GameScreen2.getInstance()) {
                        menuDirty = false;
                        GameResources.requestState(44);
                    }
                } else if (paused) {
                    paused = false;
                }

                if (GameResources.getCurrentState() == 42) {
                    System.out.println("****************************************************************");
                    paused = true;
                }
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4181");
        }
    }

    /**
     * Resumes the current scene, shifts the timers past the pause and requests state 20.
     */
    private static void exitLevel() {
        try {
            currentScene.pauseScene(false);
            restoreTimers();
            GameResources.requestState(20);
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4196");
        }
    }

    /**
     * Called with true when focus handling pauses the scene and with false by exitLevel.
     */
    protected abstract void pauseScene(boolean paused);

    /**
     * Its result is returned from update in every state outside 43 to 46.
     */
    protected abstract boolean updateScene();

    protected abstract void paintScene(Graphics g);

    /**
     * Receives every key event outside the menu states, after the sequence watcher in onKey has
     * seen it.
     */
    protected abstract void handleKey(int keyCode, boolean isDown);

    /**
     * Receives onAction input outside the menu states.
     */
    protected abstract void handleDirection(int x, int y);

    /**
     * Stops the current sound, records the index for entry 177 and hands the chosen scene to the
     * canvas.
     */
    public static final void changeScene(int sceneIndex) {
        try {
            sleepBriefly();

            lastScene = sceneIndex;
            stopSound();

            // Index 0 reuses GameScreen2's instance and 1 to 4 build a fresh scene; any other
            // index keeps currentScene and hands it to the canvas again.
            switch (sceneIndex) {
                case 0:
                    currentScene = GameScreen2.getInstance();
                    break;
                case 2:
                    currentScene = new CannonGame(); 
                    break;
                case 3:
                    currentScene = new GameScreen(); 
                    break;
                case 1:
                    currentScene = new GameScene(); 
                    break;
                case 4:
                    currentScene = new RaceScreen(); 
                    break;
            }

            WinterGames.canvas.setNextScene(currentScene);
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4339");
        }
    }

    /**
     * Writes minutes and seconds as two digits each with a separator between them, so 7 and 42
     * give 07-42; only the last two digits of each value are kept. Nothing is written unless the
     * slot has room for at least five characters.
     */
    public static final void writeRecordText(int recordId, int minutes, int seconds) {
        int start = GameResources.readOffsetEntry(102, recordId);
        int capacity = GameResources.readOffsetEntry(102, recordId + 1) - 1 - start;

        if (capacity >= 5) {
            textBuffer[start + 0] = (byte) (48 + minutes / 10 % 10);
            textBuffer[start + 1] = (byte) (48 + minutes % 10);
            textBuffer[start + 2] = (byte) 45; 
            textBuffer[start + 3] = (byte) (48 + seconds / 10 % 10);
            textBuffer[start + 4] = (byte) (48 + seconds % 10);
            textBuffer[start + 5] = (byte) 0; 
        }
    }

    /**
     * Writes a value with one implied decimal, optionally prefixed by a precision tag and followed
     * by a unit letter, and returns the number of characters, or 0 when they do not fit. For 1234
     * with no precision and isTimer set it writes 123.4m and returns 6.
     */
    public static final int writeNumber(int recordId, int offset, int value, int precision, boolean isTimer) {
        try {
            int start = GameResources.readOffsetEntry(102, recordId) + offset;
            int maxChars = 3; 
            int len = 0;

            // The width is 3 below 100, 4 below 1000 and 5 from 1000 on, plus 4 for the precision
            // prefix and 1 for the suffix; it matches the bytes written for values up to 9999.
            if (value >= 1000) {
                maxChars = 5;
            } else if (value >= 100) {
                maxChars = 4;
            }

            if (precision > 0) {
                maxChars += 4;
            }

            if (isTimer) {
                maxChars++;
            }

            int capacity = GameResources.readOffsetEntry(102, recordId + 1) - 1 - start;
            if (capacity < maxChars) {
                return 0;
            }

            if (precision > 0) {
                // The prefix is an open parenthesis, the precision digit, a close parenthesis and
                // a space.
                textBuffer[start + len] = 40; 
                len++;
                textBuffer[start + len] = (byte) (48 + precision);
                len++;
                textBuffer[start + len] = 41; 
                len++;
                textBuffer[start + len] = 32;
                len++;
            }

            if (value >= 1000) {
                textBuffer[start + len] = (byte) (48 + value / 1000 % 10);
                len++;
            }

            if (value >= 100) {
                textBuffer[start + len] = (byte) (48 + value / 100 % 10);
                len++;
            }

            textBuffer[start + len] = (byte) (48 + value / 10 % 10);
            len++;
            // The last digit follows a decimal point, so 57 is written as 5.7.
            textBuffer[start + len] = 46;
            len++;
            textBuffer[start + len] = (byte) (48 + value % 10);
            len++;

            if (isTimer) {
                textBuffer[start + len] = (byte) 109;
                len++;
            }

            textBuffer[start + len] = (byte) 0; 
            return maxChars;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4446");
        }
    }

    /**
     * Copies the low byte of each char, up to the slot's capacity, and always terminates; null
     * writes just the terminator.
     */
    public static final void writeString(String value, int recordId) {
        try {
            int dst, i;
            dst = GameResources.readOffsetEntry(102, recordId);

            int limit = value != null
                    ? Math.min(value.length(), GameResources.readOffsetEntry(102, recordId + 1) - 1 - dst) : 0;

            for (i = 0; i < limit; i++) {
                textBuffer[dst + i] = (byte) value.charAt(i);
            }

            textBuffer[dst + limit] = (byte) 0; 
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4470");
        }
    }

    /**
     * Resets image list mask, then unloads the image group named by the textBuffer byte at each
     * acquired position until nextImageListEntry returns -1. A negative byte throws.
     */
    public static final void unloadImageList(int mask) {
        try {

            GameResources.resetImageList(0, mask);
            int imgId = 0;

            while (imgId != -1) {
                // Only positive entries are looked up: 0 is skipped, and -1 ends the loop.
                if ((imgId = GameResources.nextImageListEntry(0, mask)) > 0) {
                    byte b;
                    if ((b = textBuffer[imgId]) < 0) {
                        throw new RuntimeException("Game,4488");
                    }
                    GameResources.unloadImageGroup(b);
                }
            }

            sleepBriefly();
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4596");
        }
    }

    /**
     * Replaces the selected player's score but adds timeDelta to that player's running time; a
     * time of 50000 plus a delta of 1200 gives 51200.
     */
    public static final void setLevelScore(int score, int timeDelta) {
        try {
            playerScores[selectedPlayer - 1] = score;
            lastTimeDelta = timeDelta;
            playerTimes[selectedPlayer - 1] += lastTimeDelta;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4610");
        }
    }

    /**
     * Same as setLevelScore, and also replaces the selected player's penalty.
     */
    public static final void setLevelScoreAndTime(int score, int penalty, int timeDelta) {
        setLevelScore(score, timeDelta);
        playerPenalties[selectedPlayer - 1] = penalty;

    }

    /**
     * With isClock, the first byte is a sign (minus for negative ms, plus otherwise) and the clock
     * follows it. The clock is written only when more than seven characters remain after that,
     * using the absolute time capped at 599999 ms.
     */
    public static final void writeTime(int ms, int recordId, boolean isClock) {
        try {
            int offset = 0;
            int dst = GameResources.readOffsetEntry(102, recordId);

            if (isClock) textBuffer[dst + offset++] = (byte) (ms < 0 ? 45 : 43); 

            if (GameResources.readOffsetEntry(102, recordId + 1) - dst - offset - 1 > 7) {
                formatClock(dst + offset, Math.min(Math.abs(ms), 599999));
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4652");
        }
    }

    /**
     * Writes ms as M:SS:CC with a zero terminator. 65432 gives 1:05:43, and the 599999 cap in
     * writeTime gives 9:59:99.
     */
    public static final void formatClock(int loc, int i) {
        textBuffer[loc++] = (byte) (48 + (i / 60000) % 10);

        textBuffer[loc++] = (byte) 58; 

        textBuffer[loc++] = (byte) (48 + (i / 10000) % 6);
        textBuffer[loc++] = (byte) (48 + (i / 1000) % 10);

        textBuffer[loc++] = (byte) 58; 

        textBuffer[loc++] = (byte) (48 + (i / 100) % 10);
        textBuffer[loc++] = (byte) (48 + (i / 10) % 10);

        textBuffer[loc] = (byte) 0; 
    }

    /**
     * Draws the top HUD: the score sprite, a time text when x is not -1, the selected player's
     * sprite on the right, and a bar when y is from 0 to 100. When levelVisible is set and
     * totalcurrentValue is below totalValue, each part slides in proportionally.
     */
    public static final void drawHud(Graphics g, int x, int y, boolean levelVisible, int totalcurrentValue, int totalValue) {
        try {
            int hudHeight = scoreSprite.height; 
            int centerOffset = ((scoreSprite.height) / 2) + 1; 
            AnimatedSprite sprite;
            int availableWidth;
            int barX = 0;

            if (totalcurrentValue > totalValue) {
                totalcurrentValue = totalValue;
            }

            // For a 20-pixel sprite at 5 of 10, hudHeight becomes 10 and the sprite is drawn at y
            // = -10, half above the top edge.
            if (levelVisible && totalcurrentValue < totalValue) {
                hudHeight = (hudHeight * totalcurrentValue) / totalValue;
            }

            scoreSprite.setPosition(0, hudHeight - scoreSprite.height);
            scoreSprite.drawSprite(g);

            if (x != -1) {
                GameResources.setFontIndex(0);
                int textIdx = GameResources.readOffsetEntry(102, 198);
                // The width of a zero time is measured once and kept as the bar's start, so the
                // bar stays put while the digits change.
                if (hudTextWidth == 0) {
                    writeTime(0, 198, false);
                    hudTextWidth = GameResources.getTextWidth(textIdx) + 10;
                }

                writeTime(x, 198, false);
                int fitAcross = GameResources.getFontHeight(0);
                int widgetW = 5;

                if (levelVisible) {
                    int movieWidth = GameResources.getTextWidth(textIdx) + 5;

                    if (totalcurrentValue < totalValue) {
                        // The text starts its own width to the left of x = 5 and reaches x = 5 as
                        // the ratio reaches 1.
                        widgetW = 5 - movieWidth + (movieWidth * totalcurrentValue) / totalValue;
                    }
                }

                GameResources.drawResourceText(g, textIdx, widgetW, centerOffset - fitAcross / 2 + 1, 20);
                barX = hudTextWidth;
            }

            sprite = currentHudSprite();
            int spriteX = screenWidth - 5 - sprite.width;

            if (levelVisible) {
                availableWidth = screenWidth - spriteX;
                int spriteRight = spriteX + availableWidth;

                // The sprite's distance from the right edge scales with the ratio: at 0 it sits
                // exactly at the screen edge, and at 1 it ends 5 pixels in from the edge.
                if (totalcurrentValue < totalValue) { 
                    availableWidth = (availableWidth * totalcurrentValue) / totalValue;
                }
                spriteX = spriteRight - availableWidth;
            }

            sprite.setPosition(spriteX, centerOffset - sprite.height / 2 - 1);
            sprite.drawSprite(g);

            availableWidth = screenWidth - 10 - sprite.width;

            // Out-of-range y values skip the bar instead of being clamped here.
            if (y >= 0 && y <= 100) {
                drawBar(g, barX, hudHeight - (scoreSprite.height + 7) / 2, availableWidth - barX,
                        7, y);
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4778");
        }
    }

    /**
     * Draws the timer sprite sliding up from the bottom edge by the same ratio, in the right
     * corner, or the left one when soft keys are swapped.
     */
    public static final void drawProgress(Graphics g, boolean levelVisible, int totalcurrentValue, int totalValue) {
        try {
            if (totalValue == 0) {
                throw new RuntimeException("Game,4793:Total time for hud cannot be 0");
            }

            int maskHeight = timerSprite.height; 

            if (levelVisible && totalcurrentValue < totalValue) {
                maskHeight = (maskHeight * totalcurrentValue) / totalValue;
            }

            if (!swapSoftKeys) {
                timerSprite.setPosition(screenWidth - timerSprite.width, screenHeight - maskHeight);
                timerSprite.drawSprite(g);
            } else {
                timerSprite.setPosition(0, screenHeight - maskHeight);
                timerSprite.drawSprite(g);
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4837");
        }
    }

    /**
     * Draws a white box, a coloured fill for value clamped to 0 to 100, and a black outline. Below
     * 75, red is 255 and green rises as value * 255 / 75 (value 50 gives green 170); from 75,
     * green is 255 and red falls to 128 at 100.
     */
    public static final void drawBar(Graphics g, int x, int y, int width, int height, int value) {
        if (value <= 0) {
            value = 0;
        } else {
            value = value < 100 ? value : 100;
        }

        g.setColor(colorWhite);
        g.fillRect(x, y, width, height);

        int gVal;

        gVal = (value > 75 ? 255 : (value * 255) / 75);
        g.setColor((value < 75 ? 255 : 255 - ((127 * (value - 75)) / 25)), gVal, 0);

        // Fills from the left when the box is wider than it is tall, or from the bottom up
        // otherwise, covering value percent of the long side.
        g.fillRect(x, y - (width < height ? (height * value) / 100 : height) + height,
                width >= height ? (width * value) / 100 : width, width < height ? (height * value) / 100 : height);

        g.setColor(colorBlack);
        g.drawRect(x, y, width, height);

    }

    /**
     * Splits the width into columns of width / 8, centred with padX on each side, and alternates
     * white and black over the full height, then inverts the pattern in the middle third. Width 80
     * and height 30 give 10-pixel columns, padding 10 and 10-pixel bands; an odd width makes the
     * last white column one pixel wider.
     */
    public static final void drawStripes(Graphics g, int x, int y, int width, int height) {
        try {
            int colWidth;
            int lastColW;
            int stripH;
            int padX;

            colWidth = width / 8;
            stripH = height / 3;
            padX = (width - colWidth * 6) / 2;
            lastColW = width % 2 != 0 ? padX + 1 : padX;

            g.setColor(colorWhite);
            g.fillRect(x + padX, y, colWidth, height);
            g.fillRect(x + padX + colWidth * 2, y, colWidth, height);
            g.fillRect(x + padX + colWidth * 4, y, colWidth, height);
            g.fillRect(x + padX + colWidth * 6, y, lastColW, height);

            g.setColor(colorBlack);
            g.fillRect(x, y, padX, height);
            g.fillRect(x + padX + colWidth * 1, y, colWidth, height);
            g.fillRect(x + padX + colWidth * 3, y, colWidth, height);
            g.fillRect(x + padX + colWidth * 5, y, colWidth, height);

            g.fillRect(x, y + stripH, width, stripH);

            g.setColor(colorWhite);
            g.fillRect(x, y + stripH, padX, stripH);
            g.fillRect(x + padX + colWidth * 1, y + stripH, colWidth, stripH);
            g.fillRect(x + padX + colWidth * 3, y + stripH, colWidth, stripH);
            g.fillRect(x + padX + colWidth * 5, y + stripH, colWidth, stripH);
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4909");
        }
    }

    /**
     * Draws five ellipse outlines in colorBlob1 to colorBlob5, alternating between the top and
     * bottom of the box across its width. Each is a third of the width and two thirds of the
     * height, minus one; clearBk fills the box white first.
     */
    public static final void drawBlobs(Graphics g, int x, int y, int width, int height, boolean clearBk) {
        try {
            int w;
            int wHalf;
            int h;

            if (clearBk) {
                g.setColor(colorWhite);
                g.fillRect(x, y, width, height);
            }

            w = width / 3 - 1;
            wHalf = w / 2;
            h = (height * 2) / 3 - 1;

            g.setColor(colorBlob1);
            g.drawArc(x, y, w, h, 0, 360);

            g.setColor(colorBlob2);
            g.drawArc(x + width / 3 - wHalf - 1, y + height - h - 1, w, h, 0, 360);

            g.setColor(colorBlob3);
            g.drawArc(x + width / 2 - wHalf - 1, y, w, h, 0, 360);

            g.setColor(colorBlob4);
            g.drawArc(x + (2 * width) / 3 - wHalf - 1, y + height - h - 1, w, h, 0, 360);

            g.setColor(colorBlob5);
            g.drawArc(x + width - w - 1, y, w, h, 0, 360);
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,4949");
        }
    }

    /**
     * Draws one or two resource texts centred on a point inside a box. If record1 is not positive,
     * record2 is drawn alone, and nothing is drawn when neither is positive. Style 0 fills the box
     * with accentColor without a border; other styles fill it white with an accent border and use
     * font 1.
     */
    protected final void drawLabel(Graphics g, int centerX, int centerY, int record1, int record2, int style) {
        try {
            if (record1 <= 0) {
                if (record2 <= 0) {
                    return;
                } else {
                    record1 = record2;
                    record2 = 0;
                }
            }

            int borderAttr;

            int borderCol = colorBlack;

            int contentCol;
            int fontIndex;
            if (style == 0) {
                borderAttr = 0;
                contentCol = accentColor;
                fontIndex = 0;
            } else {
                borderAttr = 1; 

                borderCol = accentColor;
                contentCol = colorWhite;
                fontIndex = 1;
            }

            GameResources.setFontIndex(fontIndex);

            int labelX;
            int labelY;

            int textIdx1 = GameResources.readOffsetEntry(102, record1);
            // The box height is the font height plus 6 for one line, plus the font height plus 1
            // for a second line; its width is the wider text plus 10.
            int textBlockH = GameResources.getFontHeight(fontIndex) + 10 - 4;
            int labelW = GameResources.getTextWidth(textIdx1);

            int textIdx2 = 0;
            int lblW2 = 0;
            if (record2 > 0) {
                textIdx2 = GameResources.readOffsetEntry(102, record2);

                textBlockH += GameResources.getFontHeight(fontIndex) + 5 - 4;
                lblW2 = GameResources.getTextWidth(textIdx2);
            }

            int textBlockW = Math.max(labelW, lblW2) + 10;

            labelX = centerX - textBlockW / 2;
            labelY = centerY - textBlockH / 2;

            g.setColor(contentCol);
            g.fillRect(labelX, labelY, textBlockW, textBlockH);

            if (borderAttr != 0) {
                g.setColor(borderCol);
                g.drawRect(labelX, labelY, textBlockW, textBlockH);
            }

            GameResources.drawResourceText(g, textIdx1, centerX - labelW / 2, labelY + 5, 20);

            if (record2 > 0) {

                GameResources.drawResourceText(g, textIdx2, centerX - lblW2 / 2,
                        labelY + GameResources.getFontHeight(fontIndex) + 10 - 4, 20);
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5033");
        }
    }

    /**
     * Makes checkTimer return false until offsetMs has passed. At time 10000 with offset 3000, the
     * start becomes 13000: a check at 12000 gives -1000 and false, and one at 13500 gives 500 and
     * true.
     */
    public static final void setTimerOffset(int timerIdx, int offsetMs) {
        try {
            if (timerIdx >= 5) {
                throw new RuntimeException("Game,5053");
            }
            timerDelta[timerIdx] = -offsetMs;
            timerStart[timerIdx] = currentTimeMs() + offsetMs;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5056");
        }
    }

    /**
     * Starts the timer now with zero elapsed time.
     */
    public static final void startTimer(int timerIdx) {
        try {
            if (timerIdx >= 5) {
                throw new RuntimeException("Game,5066");
            }
            timerDelta[timerIdx] = 0;
            timerStart[timerIdx] = currentTimeMs();
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5069");
        }
    }

    /**
     * Updates the timer's elapsed value from the clock and reports whether the start time has been
     * reached.
     */
    public static final boolean checkTimer(int timerIdx) {
        try {
            if (timerIdx >= 5) {
                throw new RuntimeException("Game,5080");
            }
            timerDelta[timerIdx] = currentTimeMs() - timerStart[timerIdx];
            return timerDelta[timerIdx] >= 0;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5083");
        }
    }

    /**
     * Masks the frame time to 31 bits so the value stays non-negative; it wraps after 2^31 ms,
     * about 24.8 days.
     */
    public static final int currentTimeMs() {
        return (int) (GameCanvas.lastFrameTime & 0x7fffffffL);
    }

    /**
     * Returns the value from the last checkTimer, or the initial value from startTimer or
     * setTimerOffset, without reading the clock.
     */
    public final int getTimerDelta(int timerIdx) {
        if (timerIdx >= 5) {
            throw new RuntimeException("Game,5108");
        }
        return timerDelta[timerIdx];
    }

    /**
     * Stores each timer's elapsed time; a timer started at 1000 and saved at 5000 keeps 4000.
     */
    public static final void saveTimers() {
        for (int i = 0; i < 5; i++) {
            timerSaved[i] = currentTimeMs() - timerStart[i];
        }
    }

    /**
     * Moves each start so that the elapsed time resumes from the saved value: restoring 4000 at
     * 9000 sets the start to 5000.
     */
    public static final void restoreTimers() {
        for (int i = 0; i < 5; i++) {
            timerStart[i] = currentTimeMs() - timerSaved[i];
        }
    }

    /**
     * Interpolates linearly between the table values of the two whole degrees around x / cellSize.
     * With cellSize 10, x = 305 lies between degrees 30 and 31 and gives 5000 + 5 * 150 / 10 =
     * 5075.
     */
    protected final int projectPoint(int x) {
        try {
            int previous, next;
            previous = x / cellSize;
            next = previous + 1;
            int lowerSin, upperSin;
            lowerSin = sinDeg(previous);
            upperSin = sinDeg(next);
            return lerp(previous * cellSize, x, next * cellSize, lowerSin, upperSin);
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5155");
        }
    }

    /**
     * Adds 90 table degrees, the same quarter-turn offset that cosDeg uses.
     */
    protected final int projectPointOffset(int x) {
        try {
            return projectPoint(x + 90 * cellSize);
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5167");
        }
    }

    /**
     * Normalises to -179..180 and mirrors onto sinTable: 150 reads entry 30, -30 gives minus entry
     * 30, and -120 gives minus entry 60.
     */
    protected final int sinDeg(int degree) {
        try {
            int norm;
            norm = normalizeAngle(degree);
            if (norm <= -90) {
                return -sinTable[norm + 180];
            } else if (norm <= 0) {
                return -sinTable[-norm];
            } else if (norm <= 90) {
                return sinTable[norm];
            } else {
                return sinTable[180 - norm];
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5212");
        }
    }

    /**
     * Shifts the angle by 90 degrees and reuses sinDeg.
     */
    protected final int cosDeg(int degree) {
        try {
            return sinDeg(degree + 90);
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5224");
        }
    }

    /**
     * Reads cosTable with the same normalisation. The sign is positive in (0, 90] and (-180, -90]
     * and negative elsewhere, and the magnitude depends on the distance to the nearest multiple of
     * 180. Exactly 90 and 270 are rejected.
     */
    protected final int cosTableDeg(int degree) {
        try {
            if (degree == 90 || degree == 270) {
                throw new RuntimeException("Game,5235:" + degree);
            }

            int norm;
            norm = normalizeAngle(degree);
            if (norm <= -90) {
                return cosTable[norm + 180];
            } else if (norm <= 0) {
                return -cosTable[-norm];
            } else if (norm <= 90) {
                return cosTable[norm];
            } else {
                return -cosTable[180 - norm];
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5253");
        }
    }

    /**
     * Returns the whole degree whose cosTable entry is closest to |value|, with value's sign;
     * values at or above entry 90 saturate to 90 or -90. asinDeg(10000) narrows to lo 44 and hi
     * 45, and entry 45 matches exactly, giving 45.
     */
    protected final int asinDeg(int value) {
        try {
            int isPositive = value >= 0 ? 1 : 0;
            int absValue = Math.abs(value);

            if (absValue >= cosTable[90]) {
                return isPositive != 0 ? 90 : -90;
            }

            int lo = 0;
            int hi = 90;
            int mid = 0;

            // binary search in the table for the nearest entries
            while (true) {
                mid = (lo + hi) >> 1;

                if (hi - lo < 2) {
                    break;
                }

                if (absValue > cosTable[mid]) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }

            int closest = (cosTable[hi] - absValue < absValue - cosTable[lo]) ? hi : lo;

            return isPositive != 0 ? closest : -closest;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5316");
        }
    }

    /**
     * Returns the direction from point 1 to point 2 in degrees, with y growing downward; aligned
     * points return 0, 90, 180 or 270 without division. From (0, 0) to (10, -10), the ratio is -(0
     * + 10) * 10000 / (0 - 10) = 10000, asinDeg gives 45, and the final branch returns 45.
     */
    protected final int atanDeg(int x1, int y1, int x2, int y2) {
        try {
            if (x1 == x2) {
                return y1 > y2 ? 90 : 270;
            }
            if (y1 == y2) {
                return x1 < x2 ? 0 : 180;
            }
            int angle;

            angle = asinDeg(-(y1 - y2) * 10000 / (x1 - x2));

            if (-y1 >= -y2) {
                return x1 < x2 ? (360 + angle) : 180 + angle;
            }
            if (x1 <= x2) {
                return angle;
            }
            return 180 + angle;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5390");
        }
    }

    /**
     * Removes whole turns and folds the result into -179..180: 540 gives 180, -190 gives 170, and
     * -540 gives 180.
     */
    protected final int normalizeAngle(int degree) {
        try {
            int rem;
            int res;

            rem = Math.abs(degree / 360);
            if (degree >= 0) {
                res = degree - rem * 360;
                if (res > 180) {
                    res -= 360;
                }
            } else {
                res = degree + rem * 360;
                if (res <= -180) {
                    res += 360;
                }
            }

            if (res <= -180 || res > 180) {
                throw new RuntimeException("Game,5423:" + res);
            }
            return res;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5425");
        }
    }

    /**
     * Moves total by steps of delta until it is the first value at or above av reached by adding
     * at least one step. With total 25, av 10 and delta 7, it goes down to 4 and returns 11. delta
     * must be positive, or the loops never end.
     */
    protected final int wrapValue(int total, int av, int delta) {
        while (total > av) {
            total -= delta;
        }
        while (true) {
            total += delta;

            if (total < av) {
                continue;
            }
            return total;
        }
    }

    /**
     * Derives a tilted camera from two reference screen positions and their scale values. It sets
     * the tilt angle, depth rescale, camera height and depth and the rotation factors, and selects
     * projection mode 1.
     */
    protected final void setupCamera(int focal, int y1, int y2, int z1, int z2, int x1, int x2, int y12, int y22) {
        try {
            focalLength = focal;

            // Integer percentage scales from the reference pairs; later steps multiply by 10000
            // first so that integer division keeps precision.
            int nearScale = z1 * 100 / y12;
            int farScale = y1 * 100 / x1;
            int nearY = (z2 - centerY) * 10000 / nearScale;
            int farY = (y2 - centerY) * 10000 / farScale;
            int nearFocal = focalLength * 10000 / nearScale;
            int theta = asinDeg((nearY - farY) * 100 / ((focalLength * 10000 / farScale - nearFocal) / 100));

            // A zero angle would make the divisions by sinDeg(theta) below divide by zero, so it
            // is rejected.
            if (theta == 0) {
                throw new RuntimeException("Game,5541");
            }

            int zl;
            int zr;

            zl = nearY * 10000 / -sinDeg(theta);
            zr = farY * 10000 / -sinDeg(theta);

            if (unitScale != 1000) {
                throw new RuntimeException("Game,5547");
            }

            // scaleNum and scaleOffset come from the two depths zl and zr and the x2, y22 pair;
            // the unitScale check keeps the 1000 in this formula in step with projectVertex.
            scaleNum = (zr - zl) * 10 / (x2 - y22);
            scaleOffset = (zr * 10 - scaleNum * x2) / unitScale;

            cameraX = 0;

            cameraY = (0 - nearFocal * sinDeg(theta) - Math.abs(nearY) * cosDeg(theta)) / 1000000;
            cameraZ = zl / 100 - (nearFocal * cosDeg(theta) - Math.abs(nearY) * sinDeg(theta)) / 1000000;

            int temp;
            int temp1;

            temp = cosDeg(theta) * (-cameraY * cosDeg(theta) + cameraZ * sinDeg(theta)) / 10000;
            temp1 = -temp * cosTableDeg(theta) / 10000;
            cameraY += temp / 10000;
            cameraZ += temp1 / 10000;

            // Converts table values from the 10000 scale to the 4096 fixed-point scale; theta 30
            // gives sinDeg 5000 and rotCos 5000 * 4096 / 10000 = 2048.
            rotCos = sinDeg(theta) * (1 << fixedBits) / 10000;
            rotSin = cosDeg(theta) * (1 << fixedBits) / 10000;
            projectionMode = 1;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5573");
        }
    }

    /**
     * Places the camera at the view point and picks the projection mode from the direction (vX,
     * vY, vZ), normalising the components it uses to fixedBits fixed point. The depth rescale is
     * reset to the identity.
     */
    protected final void setupAxesSimple(int viewX, int viewY, int viewZ, int vX, int vY, int vZ) {
        try {
            int s1;
            int s2;
            int mag;
            // An all-zero direction has no length to normalise by.
            if (vX == 0 && vY == 0 && vZ == 0) {
                throw new RuntimeException("Game,5588");
            }
            scaleNum = unitScale;
            scaleOffset = 0;
            cameraX = viewX;
            cameraY = viewY;
            cameraZ = viewZ;

            // A direction straight along positive z needs no rotation.
            if (vX == 0 && vY == 0 && vZ > 0) {
                projectionMode = 3;
            } else if (vY == 0) {
                s1 = vX << fixedShift;
                s2 = vZ << fixedShift;
                mag = GameResources.isqrt(s1 * s1 + s2 * s2);

                axisX = -(s1 << fixedBits) / mag;
                axisY = (s2 << fixedBits) / mag;

                projectionMode = 2;
            } else if (vX == 0) {
                s1 = vY << fixedShift;
                s2 = vZ << fixedShift;
                mag = GameResources.isqrt(s1 * s1 + s2 * s2);
                rotCos = (s1 << fixedBits) / mag;
                rotSin = (s2 << fixedBits) / mag;

                projectionMode = 1;
            } else {
                vX <<= fixedShift;
                vY <<= fixedShift;
                vZ <<= fixedShift;

                mag = GameResources.isqrt(vX * vX + vZ * vZ);
                axisX = -(vX << fixedBits) / mag;
                axisY = (vZ << fixedBits) / mag;
                int mag2 = GameResources.isqrt(vY * vY + mag * mag);
                rotCos = (vY << fixedBits) / mag2;
                rotSin = (mag << fixedBits) / mag2;
                matrix00 = (axisX * rotCos) >> fixedBits;
                matrix01 = (axisX * rotSin) >> fixedBits;
                matrix10 = (axisY * rotCos) >> fixedBits;
                matrix11 = (axisY * rotSin) >> fixedBits;

                projectionMode = 0;
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5662");
        }
    }

    /**
     * Like setupAxesSimple, but (vX, vY) gives the x-z axis and (vZ, vW) gives the tilt as
     * separate pairs. Each pair used is normalised through GameResources.isqrt; an all-zero pair
     * throws in the general case.
     */
    protected final void setupAxes(int viewX, int viewY, int viewZ, int vX, int vY, int vZ, int vW) {
        try {
            int s1;
            int s2;
            int s3;
            int s4;
            int n2;
            scaleNum = unitScale;
            scaleOffset = 0;
            cameraX = viewX;
            cameraY = viewY;
            cameraZ = viewZ;

            // No axis turn, and at least one of vY and vW positive, selects the translation-only
            // mode.
            if (vX == 0 && vZ == 0 && (vY > 0 || vW > 0)) {
                projectionMode = 3;
            } else if (vZ == 0) {
                s1 = vX << fixedShift;
                s2 = vY << fixedShift;
                n2 = GameResources.isqrt(s1 * s1 + s2 * s2);

                axisX = -(s1 << fixedBits) / n2;
                axisY = (s2 << fixedBits) / n2;
                projectionMode = 2;
            } else if (vX == 0) {
                s3 = vZ << fixedShift;
                s4 = vW << fixedShift;
                n2 = GameResources.isqrt(s3 * s3 + s4 * s4);
                rotCos = (s3 << fixedBits) / n2;
                rotSin = (s4 << fixedBits) / n2;

                projectionMode = 1;
            } else {
                s1 = vX << fixedShift;
                s2 = vY << fixedShift;
                s3 = vZ << fixedShift;
                s4 = vW << fixedShift;

                if (s1 != 0 || s2 != 0) {
                    n2 = GameResources.isqrt(s1 * s1 + s2 * s2);
                    axisX = -(s1 << fixedBits) / n2;
                    axisY = (s2 << fixedBits) / n2;
                } else {
                    throw new RuntimeException("Game,5738");
                }

                if (s3 != 0 || s4 != 0) {
                    n2 = GameResources.isqrt(s3 * s3 + s4 * s4);
                    rotCos = (s3 << fixedBits) / n2;
                    rotSin = (s4 << fixedBits) / n2;
                } else {
                    throw new RuntimeException("Game,5742");
                }

                matrix00 = (axisX * rotCos) >> fixedBits;
                matrix01 = (axisX * rotSin) >> fixedBits;
                matrix10 = (axisY * rotCos) >> fixedBits;
                matrix11 = (axisY * rotSin) >> fixedBits;

                projectionMode = 0;
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5755");
        }
    }

    /**
     * Changes the numerator of scaleForDepth without touching the rest of the camera setup.
     */
    protected final void setFocalLength(int focal) {
        focalLength = focal;
    }

    /**
     * Changes this instance's extra fraction bits. Later calls to the axis setups, projectVertex,
     * scaleForDepth and getProjScale pick up the new value, but an existing camera setup is not
     * recomputed.
     */
    protected final void setShift(int shift) {
        try {
            this.fixedShift = shift;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5820");
        }
    }

    /**
     * Transforms a point into camera space with smallShift fraction bits, divides by depth through
     * scaleForDepth, and stores the screen point in slot number. In mode 3 with the camera at 0,
     * point (10, 0, 100), focal length 200 and shifts 7, 12 and 2, the scale is (200 << 14) /
     * 12800 = 256 and x lands 20 pixels right of centerX.
     */
    protected final void projectVertex(int number, int x, int y, int z) {
        try {
            int x1, y1, z1;

            // This is the identity after setupAxes or setupAxesSimple, since scaleNum equals
            // unitScale and scaleOffset is 0 there.
            z = z * scaleNum / unitScale + scaleOffset; 

            switch (projectionMode) {
                case 3:

                    x1 = (x - cameraX) << smallShift;
                    y1 = (y - cameraY) << smallShift;
                    z1 = (z - cameraZ) << smallShift;
                    break;

                case 2:
                    // Shifting right by fixedBits - smallShift removes the factor of 4096 carried
                    // by the fixed-point axis terms while keeping smallShift fraction bits,
                    // matching mode 3.
                    x1 = ((x - cameraX) * axisY + (z - cameraZ) * axisX) >> (fixedBits - smallShift);
                    y1 = (y - cameraY) << smallShift;
                    z1 = ((-x + cameraX) * axisX + (z - cameraZ) * axisY) >> (fixedBits - smallShift);
                    break;

                case 1:
                    x1 = (x - cameraX) << smallShift;
                    y1 = ((y - cameraY) * rotSin + (-z + cameraZ) * rotCos) >> (fixedBits - smallShift);
                    z1 = ((y - cameraY) * rotCos + (z - cameraZ) * rotSin) >> (fixedBits - smallShift);
                    break;

                case 0:
                default:
                    x1 = ((x - cameraX) * axisY + (z - cameraZ) * axisX) >> (fixedBits - smallShift);
                    y1 = ((x - cameraX) * matrix00 + (y - cameraY) * rotSin + (-z + cameraZ) * matrix10) >> (fixedBits - smallShift);
                    z1 = ((-x + cameraX) * matrix01 + (y - cameraY) * rotCos + (z - cameraZ) * matrix11) >> (fixedBits - smallShift);
                    break;
            }

            // Stored per slot so getProjScale can size sprites for the same vertex.
            screenScales[number] = scaleForDepth(z1);
            screenXs[number] = ((x1 * screenScales[number]) >> (fixedBits + fixedShift)) + centerX;
            screenYs[number] = ((y1 * screenScales[number]) >> (fixedBits + fixedShift)) + centerY;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5896");
        }
    }

    /**
     * Depths below 5 units (640 with smallShift 7) are clamped, which caps the scale for points at
     * or behind the camera and avoids dividing by zero.
     */
    protected final int scaleForDepth(int d) {
        try {
            if (d < 5 << smallShift) {
                d = 5 << smallShift;
            }

            return (focalLength << (fixedBits + fixedShift)) / d;
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,5918");
        }
    }

    protected final int getProjX(int i) {
        return screenXs[i];
    }

    protected final int getProjY(int i) {
        return screenYs[i];
    }

    /**
     * With fixedShift 2 this returns the scale unchanged; larger shifts are divided back down to
     * that level.
     */
    protected final int getProjScale(int i) {
        return screenScales[i] >> (fixedShift - 2);
    }

    /**
     * Wraps h into 0..360, clamps s and v to 0..100 and returns a packed 0xRRGGBB value. With h 0,
     * s 50 and v 100, max is 100 and min is 0, so the channels are 255, 0 and 0, giving 0xFF0000.
     */
    protected final int hsvToRgb(int h, int s, int v) {
        while (h > 360) {
            h -= 360;
        }
        while (h < 0) {
            h += 360;
        }
        if (s < 0) {
            s = 0;
        } else if (s > 100) {
            s = 100;
        }
        if (v < 0) {
            v = 0;
        } else if (v > 100) {
            v = 100;
        }

        int r, g, b;
        // When v is 0, all three channels get the same level, taken from s.
        if (v == 0) {
            r = g = b = 255 * s / 100;
        } else {
            int min, max;
            if (s <= 50) {
                max = s * (100 + v) / 100;
            } else {
                max = s + v - s * v / 100;
            }
            min = 2 * s - max;

            r = hueToChannel(min, max, h + 120);
            g = hueToChannel(min, max, h);
            b = hueToChannel(min, max, h - 120);
        }
        return (r << 8 | g & 0xff) << 8 | b & 0xff;
    }

    /**
     * Trapezoid over hue: it rises from min to max over 0 to 60, stays at max up to 180, falls
     * back over 180 to 240 and stays at min after that. The 0..100 level is then scaled to 0..255;
     * a single wrap is enough for the ±120 offsets used.
     */
    private int hueToChannel(int min, int max, int h) {
        int ch;
        if (h > 360) {
            h -= 360;
        } else if (h < 0) {
            h += 360;
        }

        if (h < 60) {
            ch = min + ((max - min) * h) / 60;
        } else if (h < 180) {
            ch = max;
        } else if (h < 240) {
            ch = min + (max - min) * (240 - h) / 60;
        } else {
            ch = min;
        }

        if (ch < 0) {
            ch = 0;
        }
        return ch * 255 / 100;
    }

    /**
     * Splits height h into one band per colour using 10-bit fixed point, so the band edges do not
     * drift. With h 50 each band is 10 pixels tall plus one overlapping row.
     */
    protected final void drawGradient(Graphics g, int x, int y, int w, int h) {
        int top, bottom, unit;

        top = y << 10;
        bottom = h << 10;
        unit = bottom / gradientColors.length;

        for (int i = 0; i < gradientColors.length; i++) {
            g.setColor(gradientColors[i]);
            // The extra row covers gaps that rounding down to whole pixels would leave between
            // bands.
            g.fillRect(x, top >> 10, w, (Math.min(unit, bottom) >> 10) + 1);

            top += unit;
            bottom -= unit;
        }
    }

    /**
     * Reserves six sound slots and loads the six sounds in order. A failure stops the loading
     * silently, leaving the remaining handles at -1.
     */
    protected final void loadSounds() {
        try {
            if (soundAvailable) {
                sleepBriefly();
                try {

                    startSoundFlag(6);

                    // The third argument is 1 here and for the later sounds and 0 for the
                    // checkpoint and countdown sounds; loadSound defines its meaning.
                    themeSoundId = SoundPlayer.loadSound("/Theme_polyphonic", 0, 1, true);

                    checkpointSoundId = SoundPlayer.loadSound("/Checkpoint_polyphonic", 0, 0, true);
                    countdownSoundId = SoundPlayer.loadSound("/Countdown_polyphonic", 0, 0, true);

                    curlHitSoundId = SoundPlayer.loadSound("/CurlHit", 0, 1, true);

                    happySoundId = SoundPlayer.loadSound("/Happy_mono", 0, 1, true);
                    sadSoundId = SoundPlayer.loadSound("/Sad_mono", 0, 1, true);

                } catch (Exception exception) {
                }

                sleepBriefly();
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,6229");
        }
    }

    /**
     * Releases every sound and reserves maxSounds slots. currentSound is reset first so that
     * stopSound does not target a released handle.
     */
    protected final void startSoundFlag(int maxSounds) {
        try {
            if (soundAvailable) {
                try {
                    currentSound = lastSound;

                    SoundPlayer.release();
                    SoundPlayer.allocate(maxSounds);
                } catch (Exception exception) {
                }
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,6256");
        }
    }

    /**
     * Effects need soundOn and background sounds (bg) need musicOn; negative handles, such as a
     * sound that failed to load, are skipped. The handle played is recorded for stopSound.
     */
    protected final void playSoundOn(int soundIndex, boolean bg) {
        try {
            if (soundAvailable) {
                try {
                    if ((soundOn && !bg) || (musicOn && bg)) {
                        if (soundIndex >= 0) {
                            currentSound = soundIndex;

                            if (bg) {
                                SoundPlayer.playSound(soundIndex, 1);
                            } else {
                                SoundPlayer.playSound(soundIndex, 0);
                            }
                        }
                    }
                } catch (Exception exception) {
                    System.out.println("caught inside " + exception.getMessage()); 
                }
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,6294");
        }
    }

    /**
     * Stops only the handle last played by playSoundOn and ignores player errors.
     */
    protected static final void stopSound() {
        try {
            if (soundAvailable) {
                try {

                    if (currentSound != lastSound) {
                        SoundPlayer.stopSound(currentSound);
                    }
                } catch (Exception exception) {

                }
            }
        } catch (Throwable ex) {
            throw new RuntimeException(ex.getMessage() + "~~Game,6322");
        }
    }

    /**
     * Vibrates for duration2 ms, and only when vibrationOn is set; exceptions from the display are
     * ignored.
     */
    public static final void vibrate(int duration, int duration2) {
        if (!vibrationOn) {
            return;
        }
        try {
            Display.getDisplay(GameResources.getMidlet()).vibrate(duration2);
        } catch (IllegalArgumentException e) {
        } catch (Exception e) {
        }
    }

    /**
     * Maps value linearly from the old range to the new one with integer division; lerp(300, 305,
     * 310, 5000, 5150) gives 5075. An empty old range throws.
     */
    protected final int lerp(int oldMin, int value, int oldMax, int newMin, int newMax) {
        if (oldMax - oldMin == 0) {
            throw new RuntimeException("Game,6550");
        }
        return (((value - oldMin) * (newMax - newMin)) / (oldMax - oldMin)) + newMin;
    }
}
