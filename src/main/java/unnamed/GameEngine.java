/*
 * Runs the shared engine behind every game screen: input routing, the built-in menu states, saved
 * settings and high scores, sound, pause timers and a fixed-point 3D projection, with abstract
 * hooks that each concrete screen implements. handlePointer, handleKey, update and paint all
 * switch on GameCore.getKey(): states 42 to 45 are served by menus built here from Widget trees,
 * and every other state is forwarded to currentScreen. A menu state builds its tree on the frame
 * where GameCore.isKeyPressedOnce() reports true, then edits that tree as keys arrive. All
 * persistence goes through one RecordStoreFile with numbered records, so openSave must succeed
 * before any load or save helper runs, and every access ORs the store's failed flag into
 * saveDirty. Projection needs setCamera or setCameraFull plus setViewDistance before projectPoint,
 * which fills per-index screen arrays that getScreenX, getScreenY and getScale read back.
 */
package unnamed;

import fensaro.WinterGames;

import javax.microedition.lcdui.Graphics;

public abstract class GameEngine {
   /**
    * Position in the hidden key sequence checked by handleKey; any wrong key after the first step
    * sends it back to 0.
    */
   private static int cheatStep = 0;
   /**
    * Five independent timers indexed 0 to 4. timerStart is the moment each counts from and
    * timerElapsed the value last computed by hasTimerExpired, which stays negative while a
    * startTimer delay is still pending.
    */
   private static int[] timerStart = new int[5];
   private static int[] timerElapsed = new int[5];
   /**
    * Elapsed time of each timer captured by saveTimers, so that restoreTimers can move timerStart
    * forward and leave the paused interval out of the count.
    */
   private static int[] timerSaved = new int[5];
   // sine of 0..90 degrees, scaled by 10000
   private static final int[] sineTable = {0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419,
           2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299,
           5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660,
           7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272,
           9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976,
           9986, 9994, 9998, 10000};
   /**
    * Unit for zoom: projectPoint multiplies z by zoom / unitScale, so while zoom equals unitScale
    * (1000 = 1000) depth is passed through unchanged.
    */
   public static int unitScale;
   /**
    * Projected results for up to eight points, indexed by the idx given to projectPoint; any idx
    * outside 0 to 7 throws.
    */
   private static int[] screenX;
   private static int[] screenY;
   private static int[] screenScale;
   /**
    * Camera position subtracted from every point before rotation in projectPoint.
    */
   private static int camX;
   private static int camY;
   private static int camZ;
   /**
    * Camera rotation terms in fixed point with fixedBits fraction bits (4096 stands for 1.0),
    * filled by setCamera or setCameraFull; mxE to mxH are products of the yaw and pitch terms and
    * are only set for projMode 0.
    */
   private static int mxA;
   private static int mxB;
   private static int mxC;
   private static int mxD;
   private static int mxE;
   private static int mxF;
   private static int mxG;
   private static int mxH;
   /**
    * zoom and zoomOffset are reset to identity (unitScale and 0) by every setCamera or
    * setCameraFull call.
    */
   private static int zoom;
   private static int zoomOffset;
   /**
    * Numerator of the perspective scale in computeScale: a point at depth D is drawn at
    * viewDistance / D times its camera-space offset.
    */
   public static int viewDistance;
   /**
    * Extra precision bits applied to direction vectors before isqrt and taken back off after
    * projection. getScale shifts by projShift - 2, so the default 2 returns screenScale unchanged.
    */
   public int projShift = 2;
   /**
    * Projection branch chosen by the camera setup: 3 for no rotation, 2 for yaw only, 1 for pitch
    * only, 0 for both.
    */
   private static int projMode;
   /**
    * Five band colours drawn top to bottom by drawPalette.
    */
   private static final int[] palette;

   /**
    * Each of these byte arrays is handed to SoundPlayer.load by loadSounds, and the returned
    * handle goes into one of the key* fields.
    */
   public byte[] introMessageBytes = {2, 74, 58, 64, 4, 0, 15, 28, -126, -48, 32, -62, -48, 73, 20, 0, 0};
   public byte[] titleBytes = {2, 74, 58, 64, 4, 0, 11, 28, 89, -124, -104, -125, 72, 0};
   public byte[] creditsBytes = {2, 74, 58, 64, 4, 0, 9, 28, 89, -120, 52, -64, 0};
   public byte[] helpBytes = {2, 74, 58, 64, 4, 0, 7, 28, -125, -120, 0};
   public byte[] aboutBytes = {2, 74, 58, 64, 4, 0, 19, 28, -126, 49, 51, 18, 113, 55, 18, -79, 73, 22, 0, 0};
   public byte[] logoBytes = {2, 74, 58, 64, 4, 0, 25, 28, -125, 16, 73, -122, -112, 65, -124, 16, 65, -124, 16, 66, -116, 16, 0};
   public byte[] tutorialBytes = {2, 74, 58, 64, 4, 0, -11, 28, 114, 5, 96, 86, 10, 35, 4, -107, -127, 88, 28, -127, 88, 28, -127, 88, 21, -126, -120, -63, 37, 96, 86, 7, 32, 86, 6, -96, 98, 6, -96, -94, -80, 39, 2, 48, 73, -56, 26, -127, -88, 19, -127, 56, 28, -127, 56, 19, -127, -88, 19, -127, -88, 19, -127, 56, 28, -127, 56, 19, -127, -88, 19, -127, -124, 23, 66, -119, -63, 39, 32, 114, 10, 43, 4, -100, -127, -56, 40, -100, 18, 114, 10, 39, 4, -100, -127, -56, 40, -84, 18, 114, 7, 32, -94, 112, 73, -56, 40, -116, 18, 114, 10, 35, 3, 16, 45, 2, -80, 39, 2, 48, 39, 4, -102, -127, -88, 40, -84, 18, 106, 6, -96, -94, 112, 73, -88, 40, -100, 18, 106, 6, -96, -94, -80, 73, -88, 26, -126, -119, -63, 38, -96, -93, -112, 49, 2, 108, 34, -124, 21, 32, 0};

   /**
    * These hold the sound handles returned by SoundPlayer.load in loadSounds; they stay -1 until
    * that load succeeds, and playSound ignores negative ids.
    */
   public static int keyUp;
   public static int keyDown;
   public static int keyLeft;
   public static int keyRight;
   public static int keyFire;
   public static int keyBack;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Added to every projected x and y in projectPoint, so the camera's optical centre lands at
    * this screen point.
    */
   public static int offsetX;
   public static int offsetY;
   /**
    * The screen that receives pointer, key, update and paint calls in every state other than 42 to
    * 45; set by switchScreen.
    */
   public static GameEngine currentScreen;
   /**
    * Shared text store. String id n starts at GameCore.getResourceAddress(42, n), ends at a 0
    * byte, and can use up to one byte before the start of id n + 1, which setText, formatNumber
    * and setTimeText keep free for the terminator.
    */
   public static byte[] textBuffer;
   /**
    * Indexed as [currentLevel][difficultyIndex()] to get the textBuffer ids listed in the level
    * menu.
    */
   public static int[][][] levelData;
   /**
    * Persisted in records 2, 3 and 4; soundOn gates one-shot sounds and musicOn gates looping ones
    * in playSound.
    */
   public static boolean soundOn;
   public static boolean musicOn;
   public static boolean vibrateOn;
   public static int currentLevel;
   /**
    * Number of player slots written and read by saveSettings and loadSettings. It must be 1 to 4,
    * because the player arrays have four entries.
    */
   public static int playerCount;
   /**
    * Used as a 1-based slot number by addPlayerScore, so it must be 1 to 4.
    */
   public static int teamCount;
   public static int[] playerScores;
   public static int[] playerBonus;
   public static int[] playerTimes;
   public static int lastScoreDelta;
   private static RecordStoreFile saveStore;
   public static boolean saveLoaded;
   /**
    * 40, 42 or the default 190; difficultyIndex() maps these to 1, 2 and 0, and the high-score
    * record pair is chosen from it.
    */
   public static int difficulty;
   public static int difficultyCopy;
   /**
    * 50 rows. Column 1 holds a name of up to 8 characters and column 2 a score as decimal text;
    * column 0 is neither read nor written here.
    */
   public static String[][] highScoreTable;
   /**
    * Four names persisted as 8-byte slots in records 5 to 8; names read back keep any trailing 0
    * bytes as characters.
    */
   public static String[] playerNames;
   public static AnimatedSprite background;
   /**
    * Persisted in records 15 (hintOn), 21 (helpOn) and 18 (tipsOn) by saveToggles and loadToggles.
    */
   public static boolean hintOn;
   public static boolean helpOn;
   public static boolean tipsOn;
   /**
    * The two non-default difficulties. Record 13 stores a position in this array, and any stored
    * position of 2 or more loads as difficulty 190.
    */
   public static final int[] difficultyLevels;
   public static AnimatedSprite overlay;
   /**
    * Highlighted entry in the main and options menus, but the scroll offset of the list in the
    * level menu (state 44); every menu builder resets it to 0.
    */
   public static int selectedIndex;
   /**
    * Root of the current menu's Widget tree; createRootMenu replaces it for each menu state, and
    * drawMenu paints it.
    */
   private static Widget rootMenu;
   /**
    * Central flow of the current menu; drawMenu paints a light band with borders behind its
    * bounds.
    */
   public static Widget activeMenu;
   /**
    * Set to 8 when quitting from the options menu has to go through the state-42 save step first.
    */
   public static int pendingCode;
   public static int saveVersion;
   /**
    * Label ids of the main menu rows in display order; enterMainMenu drops 177 when forceFull is
    * set or more than one player is configured.
    */
   public static int[] mainMenuIds;
   public static int[] activeMenuIds;
   /**
    * Indexed by difficultyIndex() - 1 in handleOptionKey, so that path needs difficulty 40 or 42.
    */
   public static final int[] pauseMenuIds;
   /**
    * Set when a sound, music or vibrate toggle flips. Leaving the main menu then goes through
    * state 42, where backFromMenu writes the flags before returning.
    */
   public static boolean menuChanged;
   public static int screenId;
   public static boolean forceFull;
   /**
    * Filler names for generated high-score tables; each is exactly 8 characters, which fills one
    * 8-byte name slot.
    */
   public static final String[] randomNames;
   /**
    * Sticky failure flag: each save helper ORs in saveStore.failed, so one failure stays reported
    * until createSave assigns it afresh.
    */
   private static boolean saveDirty;
   /**
    * Sentinel for "nothing playing"; stopSound does nothing while lastSoundId equals it.
    */
   public static int noSound;
   public static int lastSoundId;
   public static boolean inGame;
   public static boolean paused;
   public static boolean wasPaused;
   /**
    * Entry 4 quits to screen 0 and entry 5 returns to the main menu (state 43).
    */
   public static final int[] optionMenuIds;
   /**
    * Row widgets of the current menu. subMenuItems holds the level list's up and down arrows (or
    * null when all rows fit), and optionItems holds the value widgets of toggle rows (null when
    * there are none).
    */
   public static Widget[] menuItems;
   public static Widget[] subMenuItems;
   public static Widget[] optionItems;
   public static int levelSelectIndex;
   /**
    * Width of the zero time label plus 4 pixels, measured on the first drawLevelBar call that
    * draws a time.
    */
   private static int labelOffset;
   public static boolean tutorialSeen;
   public static boolean soundPresent;
   /**
    * When true, the menu handlers swap key codes 4194304 and 2097152, and the soft-key labels and
    * the overlay are drawn on the opposite side.
    */
   public static boolean softKeySwap;
   public static int colorHi;
   public static int colorLo;
   /**
    * Outline colours of the five ellipses drawn by drawCircles, in drawing order.
    */
   public static int ballColor1;
   public static int ballColor2;
   public static int ballColor3;
   public static int ballColor4;
   public static int ballColor5;
   /**
    * fixedBits is the number of fraction bits in the camera terms; scaleBits is the number of
    * fraction bits kept in camera-space coordinates after rotation, so 12 - 7 = 5 bits are dropped
    * per rotation product.
    */
   public static int fixedBits;
   public static int scaleBits;
   public static int entryCount;


   static {
      int[] ramp = new int[]{0, 175, 349, 524, 699, 875, 1051, 1228, 1405, 1584
              , 1763, 1944, 2126, 2309, 2493, 2679, 2867, 3057, 3249, 3443
              , 3640, 3839, 4040, 4245, 4452, 4663, 4877, 5095, 5317, 5543
              , 5774, 6009, 6249, 6494, 6745, 7002, 7265, 7536, 7813, 8098
              , 8391, 8693, 9004, 9325, 9657, 10000, 10355, 10724, 11106, 11504
              , 11918, 12349, 12799, 13270, 13764, 14281, 14826, 15399, 16003, 16643
              , 17321, 18040, 18807, 19626, 20503, 21445, 22460, 23559, 24751, 26051
              , 27475, 29042, 30777, 32709, 34874, 37321, 40108, 43315, 47046, 51446
              , 56713, 63138, 71154, 81443, 95144, 114301, 143007, 190811, 286363, 572900
              , 1720000};
      unitScale = 1000;
      screenX = new int[8];
      screenY = new int[8];
      screenScale = new int[8];
      zoom = unitScale;
      zoomOffset = 0;
      palette = new int[]{11579632, 11579632, 10531056, 9478384, 8425712};
      keyUp = -1;
      keyDown = -1;
      keyLeft = -1;
      keyRight = -1;
      keyFire = -1;
      keyBack = -1;
      screenWidth = 0;
      screenHeight = 0;
      offsetX = 0;
      offsetY = 0;
      currentScreen = null;
      levelData = (int[][][]) null;
      currentLevel = 0;
      playerCount = 1;
      teamCount = 1;
      // Default score of 200000 for every slot, replaced by addPlayerScore or loadSettings.
      playerScores = new int[]{200000, 200000, 200000, 200000};
      playerBonus = new int[]{0, 0, 0, 0};
      playerTimes = new int[]{0, 10000, 50000, 100000};
      lastScoreDelta = 0;
      saveStore = null;
      saveLoaded = false;
      difficulty = 0;
      difficultyCopy = 0;
      // Allocated up front so loadHighScores can fill the rows in place.
      highScoreTable = new String[50][3];
      playerNames = new String[4];
      difficultyLevels = new int[]{40, 42};
      overlay = null;
      selectedIndex = 0;
      pendingCode = 5;
      saveVersion = 0;
      mainMenuIds = new int[]{168, 177, 17, 28, 29, 31, 8};
      // Aliases mainMenuIds until enterMainMenu may replace it with a filtered copy.
      activeMenuIds = mainMenuIds;
      pauseMenuIds = new int[]{11, 15};
      menuChanged = false;
      forceFull = false;
      randomNames = new String[]{"Skier_01", "Skier_02", "Skier_03", "Skier_04", "Skier_05", "Skier_06", "Skier_07", "Skier_08", "Skier_09", "Skier_10", "Skier_11", "Skier_12", "Skier_13", "Skier_14", "Skier_15", "Skier_16", "Skier_17", "Skier_18", "Skier_19", "Skier_20", "Skier_21", "Skier_22", "Skier_23", "Skier_24", "Skier_25", "Skier_26", "Skier_27", "Skier_28", "Skier_29", "Skier_30", "Skier_31", "Skier_32", "Skier_33", "Skier_34", "Skier_35", "Skier_36", "Skier_37", "Skier_38", "Skier_39", "Skier_40", "Skier_41", "Skier_42", "Skier_43", "Skier_44", "Skier_45", "Skier_46", "Skier_47", "Skier_48", "Skier_49", "Skier_50", "Skier_51", "Skier_52", "Skier_53", "Skier_54", "Skier_55", "Skier_56", "Skier_57"};
      saveDirty = false;
      noSound = -1;
      lastSoundId = noSound;
      inGame = false;
      paused = false;
      wasPaused = false;
      optionMenuIds = new int[]{4, 5};
      levelSelectIndex = 0;
      labelOffset = 0;
      tutorialSeen = false;
      soundPresent = true;
      softKeySwap = false;
      colorHi = 16777215;
      colorLo = 0;
      ballColor1 = 3585508;
      ballColor2 = 16163929;
      ballColor3 = 4539717;
      ballColor4 = 2140514;
      ballColor5 = 15935515;
      fixedBits = 12;
      scaleBits = 7;
      entryCount = 0;
   }

   /**
    * In the four menu states, the two arguments are read as a direction step of -1, 0 or 1 and go
    * through handleDpad; anywhere else they are passed to the current screen as raw coordinates.
    */
   public final void handlePointer(int x, int y) {
      int state = GameCore.getKey();
      if(state != 43 && state != 44 && state != 45 && state != 42) {
         currentScreen.pointerPressed(x, y);
         return;
      }
      this.handleDpad(x, y);
   }

   public final void handleKey(int keyCode, boolean isPressed) {
      if(isPressed) {
         // hidden key sequence that toggles the frame counter
         switch(cheatStep) {
            // Trace of the sequence: 32768 (other keys are ignored while waiting), then 64, then
            // 16 twice, then 512 calls GameCore.toggleFps. Any mismatch after the first key
            // restarts the sequence, and step 4 restarts it whether or not it matched.
            case 0:
               if(keyCode == 32768) {
                  ++cheatStep;
               }
               break;
            case 1:
               if(keyCode == 64) {
                  ++cheatStep;
               } else {
                  cheatStep = 0;
               }
               break;
            case 2:
            case 3:
               if(keyCode == 16) {
                  ++cheatStep;
               } else {
                  cheatStep = 0;
               }
               break;
            case 4:
               if(keyCode == 512) {
                  GameCore.toggleFps();
               }

               cheatStep = 0;
         }
      }

      // State 42 ignores input while its message is shown, states 43 to 45 have their own menu
      // handlers, and every other state forwards the key to the current screen.
      switch(GameCore.getKey()) {
         case 42:
            break;
         case 43:
            handleMainMenuKey(keyCode, isPressed);
            break;
         case 44:
            handleLevelMenuKey(keyCode, isPressed);
            break;
         case 45:
            handleOptionKey(keyCode, isPressed);
            break;
         default:
            currentScreen.keyPressed(keyCode, isPressed);
      }

   }

   /**
    * Menu states always report true; in other states the result is the current screen's
    * isFinished().
    */
   public final boolean update() {
      switch(GameCore.getKey()) {
         case 42:
            return backFromMenu();
         case 43:
            return enterMainMenu();
         case 44:
            return enterLevelMenu();
         case 45:
            return enterOptionsMenu();
         default:
            return currentScreen.isFinished();
      }
   }

   /**
    * All four menu states share one painter, because the differences between them live in the
    * Widget tree each one built.
    */
   public final void paint(Graphics g) {
      switch(GameCore.getKey()) {
         case 42:
         case 43:
         case 44:
         case 45:
            drawMenu(g);
            return;
         default:
            currentScreen.drawScreen(g);
      }
   }

   public static boolean openSave(boolean createIfMissing) {
      // The first call opens the existing store without creating it. Record 0 must equal the hash
      // of text resource 0; on a mismatch the store is deleted and rebuilt, with createIfMissing
      // forced on.
      if(saveStore == null) {
         saveStore = RecordStoreFile.open("WinterGames", false);
         if(saveStore.isOpen()) {
            int storedHash = GameCore.getResourceString(GameCore.getResourceAddress(42, 0)).hashCode();
            if(saveStore.readInt(0) != storedHash) {
               saveStore.close();
               deleteSave();
               // saveLoaded true marks a freshly created store, which is then filled by
               // createSave.
               saveLoaded = true;
               createIfMissing = true;
               saveStore = null;
            }
         } else {
            saveStore = null;
         }
      }

      // Records 0 to 25 must exist before createSave writes them, hence the fixed list of
      // ensureRecord calls.
      if(createIfMissing && saveStore == null) {
         saveLoaded = true;
         saveStore = RecordStoreFile.open("WinterGames", true);
         saveStore.ensureRecord(0);
         saveStore.ensureRecord(1);
         saveStore.ensureRecord(2);
         saveStore.ensureRecord(3);
         saveStore.ensureRecord(4);
         saveStore.ensureRecord(5);
         saveStore.ensureRecord(6);
         saveStore.ensureRecord(7);
         saveStore.ensureRecord(8);
         saveStore.ensureRecord(9);
         saveStore.ensureRecord(10);
         saveStore.ensureRecord(11);
         saveStore.ensureRecord(12);
         saveStore.ensureRecord(13);
         saveStore.ensureRecord(14);
         saveStore.ensureRecord(15);
         saveStore.ensureRecord(16);
         saveStore.ensureRecord(17);
         saveStore.ensureRecord(18);
         saveStore.ensureRecord(19);
         saveStore.ensureRecord(20);
         saveStore.ensureRecord(21);
         saveStore.ensureRecord(22);
         saveStore.ensureRecord(23);
         saveStore.ensureRecord(24);
         saveStore.ensureRecord(25);
      }

      // Returns false if no store could be opened or any access has failed so far, because
      // saveDirty is sticky.
      saveDirty |= saveStore == null || saveStore.failed;
      return !saveDirty;
   }

   public static void deleteSave() {
      RecordStoreFile.delete("WinterGames");
   }

   public static boolean createSave() {
      // The SOUNDDEFAULT application property "Y" turns on both sound and music by default; when
      // it is missing, both start off, while vibrate and record 1 always start true.
      boolean soundDefault = false;
      String prop;
      if((prop = GameCore.getAppPropertyOr("SOUNDDEFAULT", (String)null)) != null) {
         soundDefault = prop.equals("Y");
      }

      int hash = GameCore.getResourceString(GameCore.getResourceAddress(42, 0)).hashCode();
      saveStore.writeInt(0, hash);
      saveStore.writeBoolean(1, true);
      saveStore.writeBoolean(2, soundDefault);
      saveStore.writeBoolean(3, soundDefault);
      saveStore.writeBoolean(4, true);
      String playerBase = GameCore.getResourceString(GameCore.getResourceAddress(42, 182));

      // Each default name is the base text followed by the player's digit in an 8-byte slot, so
      // the base text must be at most 7 characters long.
      for(int i = 0; i < 4; ++i) {
         byte[] nameBytes = new byte[8];
         for(int c = 0; c < playerBase.length(); ++c) {
            nameBytes[c] = (byte)playerBase.charAt(c);
         }

         // default player name followed by the player number
         nameBytes[playerBase.length()] = (byte)String.valueOf(i + 1).charAt(0);
         saveStore.writeBytes(5 + i, nameBytes, nameBytes.length);
      }

      // One player, teamCount 1, and difficulty position 10; loading maps any position of 2 or
      // more to 190, so a new store starts on the default difficulty.
      saveStore.writeInt(9, 1);
      saveStore.writeInt(10, 1);
      saveStore.writeInt(13, 10);
      int[] zeros = new int[1];
      zeros[0] = 0;
      // A single zero score and a single zero time, matching the one configured player.
      saveStore.writeInts(11, zeros, 1);
      saveStore.writeInts(12, zeros, zeros.length);
      byte[] baseBytes = playerBase.getBytes();
      saveStore.writeBytes(14, baseBytes, baseBytes.length);
      // Three high-score tables, each a 400-byte block of 50 random 8-byte names (records 16, 19,
      // 22) with 50 generated scores (17, 20, 23); the first table's scores fall from 5500 towards
      // 1400, and the others run between the given ends the same way.
      saveStore.writeBytes(16, buildRandomNames(), 400);
      saveStore.writeInts(17, buildRamp(5500, 1400), 50);
      saveStore.writeBoolean(15, true);
      saveStore.writeBytes(19, buildRandomNames(), 400);
      saveStore.writeInts(20, buildRamp(186120, 202220), 50);
      saveStore.writeBoolean(18, true);
      saveStore.writeBytes(22, buildRandomNames(), 400);
      saveStore.writeInts(23, buildRamp(2794, 1609), 50);
      saveStore.writeBoolean(21, true);
      // Seed values for the two best-result records; setBestScores only ever lowers them.
      saveStore.writeInt(24, 67406);
      saveStore.writeInt(25, 134813);
      // Assigned rather than ORed, so a successful rebuild clears a failure flagged earlier.
      saveDirty = saveStore.failed;
      return !saveDirty;
   }

   public static void flushSave() {
      // Closes the store but keeps the reference, so a later openSave finds saveStore non-null and
      // does not reopen it.
      saveStore.close();
   }

   public static void setVibrate() {
      // Clears record 1, the same flag that loadSoundFlag copies into saveLoaded.
      saveStore.writeBoolean(1, false);
      saveDirty |= saveStore.failed;
   }

   public static void loadSoundFlag() {
      saveLoaded = saveStore.readBoolean(1);
      saveDirty |= saveStore.failed;
   }

   public static int getTimeLeft() {
      int value = saveStore.readInt(24);
      saveDirty |= saveStore.failed;
      return value;
   }

   public static int getScore() {
      int value = saveStore.readInt(25);
      saveDirty |= saveStore.failed;
      return value;
   }

   public static void setBestScores(int time, int score) {
      // Both records keep the minimum. With the seed 67406 in record 24, a time of 65000 replaces
      // it and 70000 is ignored.
      if(time < saveStore.readInt(24)) {
         saveStore.writeInt(24, time);
      }

      if(score < saveStore.readInt(25)) {
         saveStore.writeInt(25, score);
      }

      saveDirty |= saveStore.failed;
   }

   public static void saveDifficulty() {
      // Stores 2, a position past the end of difficultyLevels, so the next load selects difficulty
      // 190.
      saveStore.writeInt(13, difficultyLevels.length);
      saveDirty |= saveStore.failed;
   }

   public static void saveSettings() {
      saveStore.writeInt(9, playerCount);
      saveStore.writeInt(10, teamCount);
      saveDirty |= saveStore.failed;
      // Stays at difficultyLevels.length when the current difficulty is not in the array, which
      // loads back as 190; difficulty 42 is stored as 1.
      int difficultyIndex = difficultyLevels.length;

      int i1;
      for(i1 = 0; i1 < difficultyLevels.length; ++i1) {
         if(difficulty == difficultyLevels[i1]) {
            difficultyIndex = i1;
         }
      }

      saveStore.writeInt(13, difficultyIndex);
      saveDirty |= saveStore.failed;
      int[] scores = new int[playerCount];
      byte[] nameData = new byte[playerCount * 8];
      int[] times = new int[playerCount];

      // Names are copied one char per byte into 8-byte slots, with unused bytes left 0, so every
      // name must fit in 8 characters.
      for(i1 = 0; i1 < playerCount; ++i1) {
         for(int i2 = 0; i2 < playerNames[i1].length(); ++i2) {
            nameData[i1 * 8 + i2] = (byte)playerNames[i1].charAt(i2);
         }

         scores[i1] = playerScores[i1];
         times[i1] = playerTimes[i1];
      }

      saveStore.writeInts(11, scores, scores.length);
      saveStore.writeInts(12, times, times.length);
      saveStore.writeBytes(14, nameData, nameData.length);
      saveDirty |= saveStore.failed;
   }

   public static void loadSettings() {
      // playerCount comes straight from record 9 and sizes the arrays below, so a stored value
      // above 4 overruns the four-entry player arrays.
      playerCount = saveStore.readInt(9);
      teamCount = saveStore.readInt(10);
      int difficultyIndex = saveStore.readInt(13);
      saveDirty |= saveStore.failed;
      if(difficultyIndex < difficultyLevels.length) {
         difficulty = difficultyLevels[difficultyIndex];
      } else {
         difficulty = 190;
      }

      difficultyCopy = difficulty;
      int[] scores = new int[playerCount];
      int[] times = new int[playerCount];
      byte[] nameData = new byte[playerCount * 8];
      saveStore.readInts(11, scores);
      saveStore.readInts(12, times);
      saveStore.readBytes(14, nameData);
      saveDirty |= saveStore.failed;
      // The substrings assume one character per stored byte; names come back with their trailing 0
      // bytes included as characters.
      String concatenated = new String(nameData);

      for(int i1 = 0; i1 < playerCount; ++i1) {
         playerNames[i1] = concatenated.substring(i1 * 8, (i1 + 1) * 8);
         playerScores[i1] = scores[i1];
         playerTimes[i1] = times[i1];
      }

   }

   public static void loadDifficulty() {
      int difficultyIndex = saveStore.readInt(13);
      saveDirty |= saveStore.failed;
      if(difficultyIndex < difficultyLevels.length && difficultyIndex > -1) {
         difficulty = difficultyLevels[difficultyIndex];
         difficultyCopy = difficulty;
      } else {
         difficulty = 190;
      }

   }

   public static void loadToggles() {
      hintOn = saveStore.readBoolean(15);
      tipsOn = saveStore.readBoolean(18);
      helpOn = saveStore.readBoolean(21);
      saveDirty |= saveStore.failed;
   }

   public static void saveToggles() {
      saveStore.writeBoolean(15, hintOn);
      saveStore.writeBoolean(18, tipsOn);
      saveStore.writeBoolean(21, helpOn);
      saveDirty |= saveStore.failed;
   }

   public static void saveSoundFlags() {
      // Also rewrites the four player names, the counterpart of loadSoundFlags reading them back.
      saveStore.writeBoolean(2, soundOn);
      saveStore.writeBoolean(3, musicOn);
      saveStore.writeBoolean(4, vibrateOn);
      saveDirty |= saveStore.failed;
      saveNames();
   }

   public static void loadSoundFlags() {
      soundOn = saveStore.readBoolean(2);
      musicOn = saveStore.readBoolean(3);
      vibrateOn = saveStore.readBoolean(4);
      saveDirty |= saveStore.failed;
      loadNames();
   }

   public static void loadHighScores() {
      byte[] nameData = new byte[400];
      int[] scores = new int[50];
      int namesIndex = 16;
      int scoresIndex = 17;
      // Difficulty 40 reads records 19/20, difficulty 42 reads 22/23, and any other value falls
      // back to 16/17.
      if(difficulty == 40) {
         namesIndex = 19;
         scoresIndex = 20;
      } else if(difficulty == 42) {
         namesIndex = 22;
         scoresIndex = 23;
      }

      saveStore.readBytes(namesIndex, nameData);
      saveStore.readInts(scoresIndex, scores);
      saveDirty |= saveStore.failed;
      String concatenated = new String(nameData);

      for(int i = 0; i < 50; ++i) {
         // Both substring bounds are clamped to the decoded length, so a short decode gives short
         // or empty names instead of throwing.
         highScoreTable[i][1] = concatenated.substring(Math.min(i * 8, concatenated.length()), Math.min((i + 1) * 8, concatenated.length()));
         highScoreTable[i][2] = String.valueOf(scores[i]);
      }

      // Marks the table as fully loaded, then asks for a collection to free the temporary buffers.
      entryCount = 50;
      gc();
   }

   private static void loadNames() {
      byte[] nameData = new byte[8];

      // One 8-byte buffer is reused for every slot; each new String takes its own copy of the
      // bytes.
      for(int i = 0; i < 4; ++i) {
         saveStore.readBytes(5 + i, nameData);
         saveDirty |= saveStore.failed;
         playerNames[i] = new String(nameData);
      }

   }

   private static void saveNames() {
      for(int i = 0; i < 4; ++i) {
         byte[] nameData = new byte[8];

         int j1;
         // Copies at most 8 characters; a shorter name gets an explicit 0 right after its last
         // character.
         for(j1 = 0; j1 < playerNames[i].length() && j1 < 8; ++j1) {
            nameData[j1] = (byte)playerNames[i].charAt(j1);
         }

         if(playerNames[i].length() < 8) {
            nameData[playerNames[i].length()] = 0;
         }

         saveStore.writeBytes(5 + i, nameData, nameData.length);
         saveDirty |= saveStore.failed;
      }

   }

   public static void saveHighScores(int difficulty) {
      byte[] nameData = new byte[400];
      int[] scores = new int[50];
      int namesIndex = -1;
      int scoresIndex = -1;
      // The parameter shadows the difficulty field. Only 40, 42 and 190 have a record pair; any
      // other value leaves the indices at -1 and writes nothing.
      switch(difficulty) {
         case 40:
            namesIndex = 19;
            scoresIndex = 20;
            break;
         case 42:
            namesIndex = 22;
            scoresIndex = 23;
            break;
         case 190:
            namesIndex = 16;
            scoresIndex = 17;
      }

      if(namesIndex != -1) {
         int j1;
         for(j1 = 0; j1 < 50; ++j1) {
            // Names longer than 8 characters would spill into the next slot, and a score column
            // that is not decimal text makes parseInt throw.
            for(int k = 0; k < highScoreTable[j1][1].length(); ++k) {
               nameData[j1 * 8 + k] = (byte)highScoreTable[j1][1].charAt(k);
            }

            scores[j1] = Integer.parseInt(highScoreTable[j1][2]);
         }

         saveStore.writeBytes(namesIndex, nameData, nameData.length);
         saveStore.writeInts(scoresIndex, scores, scores.length);
         saveDirty |= saveStore.failed;
      }

   }

   public static boolean isSaveDirty() {
      return saveDirty;
   }

   private static byte[] buildRandomNames() {
      byte[] names = new byte[400];

      for(int j1 = 0; j1 < 50; ++j1) {
         // The remainder lies between -56 and 56, so abs gives a valid index from 0 to 56.
         int k = Math.abs(GameCore.random.nextInt() % randomNames.length);

         for(int l = 0; l < randomNames[k].length(); ++l) {
            names[l + j1 * 8] = (byte)randomNames[k].charAt(l);
         }
      }

      return names;
   }

   private static int[] buildRamp(int start, int end) {
      int[] values = new int[50];

      for(int i = 0; i < 50; ++i) {
         // Linear interpolation over 50 steps: entry 0 is start and entry 49 is end.
         values[i] = start + (end - start) * i / 49;
         // Adds a jitter of 0 to 4 tenths of one step. For start 5500, end 1400 and a random part
         // of 4: -4100 * 4 / 49 = -334, then / 10 = -33, so entry 0 becomes 5467.
         values[i] += (end - start) * Math.abs(GameCore.random.nextInt() % 5) / 49 / 10;
      }

      return values;
   }

   private static boolean enterMainMenu() {
      // The tree is built once per visit to the state; later frames reuse it, and
      // handleMainMenuKey edits it in place.
      if(GameCore.isKeyPressedOnce()) {
         selectedIndex = 0;
         Widget menuFlow = createRootMenu();
         Widget.createFill(menuFlow);
         activeMenu = Widget.createFlow(menuFlow);
         activeMenu.setExpandMode(1);
         Widget.createFill(menuFlow);
         Widget topSpacer = Widget.createSized(activeMenu, 9);
         topSpacer.setHeight(3);
         // With forceFull set or more than one player, entry 177 is removed, which leaves six rows
         // and no scrolling window.
         if(!forceFull && playerCount == 1) {
            activeMenuIds = mainMenuIds;
         } else {
            activeMenuIds = removeValue(mainMenuIds, 177);
         }

         buildMenuItems(activeMenu, activeMenuIds);
         Widget bottomBar = Widget.createColumn(menuFlow);
         Widget leftBtn;
         Widget rightBtn;
         // Soft-key labels 6 and 3 sit at opposite ends of the bottom bar, and their sides swap
         // with softKeySwap.
         if(softKeySwap) {
            leftBtn = Widget.createSized(bottomBar, 3);
            Widget.createFill(bottomBar);
            rightBtn = Widget.createSized(bottomBar, 6);
         } else {
            leftBtn = Widget.createSized(bottomBar, 6);
            Widget.createFill(bottomBar);
            rightBtn = Widget.createSized(bottomBar, 3);
         }

         leftBtn.setHeight(0);
         rightBtn.setHeight(0);
         rootMenu.validate();
      }

      return true;
   }

   private static void handleMainMenuKey(int keyCode, boolean isPressed) {
      if(isPressed) {
         // The swap is done before 512 is mapped, so 512 always ends up as the select code
         // whatever softKeySwap says.
         if(softKeySwap) {
            if(keyCode == 4194304) {
               keyCode = 2097152;
            } else if(keyCode == 2097152) {
               keyCode = 4194304;
            }
         }

         if(keyCode == 512) {
            keyCode = 2097152;
         }

         int newIndex = selectedIndex;
         // Up and down change the index and leave the block, skipping the toggle switch below.
         // Codes 256 and 1024, and select after its action, fall through to that switch. Key 64 on
         // row 0 of seven rows wraps to row 6.
         handled: {
            switch(keyCode) {
               case 64:
                  if(selectedIndex <= 0) {
                     newIndex = activeMenuIds.length - 1;
                  } else {
                     --newIndex;
                  }
                  break handled;
               case 256:
               case 1024:
                  break;
               case 4096:
                  if(selectedIndex >= activeMenuIds.length - 1) {
                     newIndex = 0;
                  } else {
                     ++newIndex;
                  }
                  break handled;
               case 65536:
               case 2097152:
                  // Entry 8 opens the options state and 17 opens the level list. Entries 168 and
                  // 177 leave the menu, through the save step when a toggle changed; 177 also
                  // starts screenId again.
                  switch(activeMenuIds[selectedIndex]) {
                     case 8:
                        GameCore.setKey(45);
                        break;
                     case 17:
                        GameCore.setKey(44);
                        break;
                     case 168:
                        if(menuChanged) {
                           GameCore.setKey(42);
                        } else {
                           returnToMenu();
                        }
                        break;
                     case 177:
                        if(menuChanged) {
                           GameCore.setKey(42);
                        } else {
                           returnToMenu();
                        }

                        switchScreen(screenId);
                  }
                  break;
               // Back also leaves through state 42 when a setting changed, so the change gets
               // saved.
               case 4194304:
                  if(menuChanged) {
                     GameCore.setKey(42);
                  } else {
                     returnToMenu();
                  }
                  break handled;
               default:
                  break handled;
            }

            // left/right and select also flip the on/off settings
            switch(activeMenuIds[selectedIndex]) {
               case 28:
                  soundOn = !soundOn;
                  // Swaps the row's value label between ids 193 and 194 and marks the tree for
                  // relayout.
                  optionItems[selectedIndex].setSize(42, soundOn ? 193 : 194);
                  rootMenu.markRootDirty();
                  menuChanged = true;
                  break;
               case 29:
                  musicOn = !musicOn;
                  optionItems[selectedIndex].setSize(42, musicOn ? 193 : 194);
                  rootMenu.markRootDirty();
                  menuChanged = true;
                  break;
               case 31:
                  vibrateOn = !vibrateOn;
                  optionItems[selectedIndex].setSize(42, vibrateOn ? 193 : 194);
                  rootMenu.markRootDirty();
                  menuChanged = true;
            }
         }

         // Rebuilds the window and the highlight only when the index actually moved.
         if(newIndex != selectedIndex) {
            int previous = selectedIndex;
            selectedIndex = newIndex;
            refreshMenuItems(rootMenu, activeMenuIds, previous);
         }
      }

   }

   private static boolean backFromMenu() {
      if(GameCore.isKeyPressedOnce()) {
         Widget menuFlow = createRootMenu();
         Widget.createFill(menuFlow);
         // Shows the single label 175 in place of a menu while the state runs.
         activeMenu = Widget.createSized(menuFlow, 175);
         activeMenu.setHeight(3);
         Widget.createFill(menuFlow);
         rootMenu.validate();
      }

      // Once the state's time has elapsed, one frame saves the changed flags and clears
      // menuChanged, and the next elapsed frame finds it false and leaves through returnToMenu.
      if(GameCore.isStateElapsed()) {
         if(menuChanged) {
            saveSoundFlags();
            menuChanged = false;
         } else {
            returnToMenu();
         }
      }

      return true;
   }

   private static void handleLevelMenuKey(int keyCode, boolean isPressed) {
      if(isPressed) {
         if(softKeySwap) {
            if(keyCode == 4194304) {
               keyCode = 2097152;
            } else if(keyCode == 2097152) {
               keyCode = 4194304;
            }
         }

         if(keyCode == 512) {
            keyCode = 2097152;
         }

         // Here selectedIndex is the first visible entry of a five-row window, limited to 0 to
         // levels.length - 5 with no wrap. Eight entries allow offsets 0 to 3.
         int newIndex = selectedIndex;
         int levels[] = levelData[currentLevel][difficultyIndex()];
         switch(keyCode) {
            case 64:
               newIndex -= selectedIndex <= 0 ? 0 : 1;
               break;
            case 4096:
               // When five or fewer entries exist, the bound is 0 or below, so the offset never
               // changes and the null subMenuItems is never touched.
               newIndex += selectedIndex >= levels.length - 5 ? 0 : 1;
               break;
            case 4194304:
               GameCore.setKey(43);
         }

         if(newIndex != selectedIndex) {
            subMenuItems[0].visible = true;
            subMenuItems[1].visible = true;
            // The up arrow is hidden at offset 0 and the down arrow at the last offset.
            if(newIndex <= 0) {
               subMenuItems[0].visible = false;
            }

            if(newIndex >= levels.length - 5) {
               subMenuItems[1].visible = false;
            }

            for(int j1 = 0; j1 < 5 && j1 < menuItems.length; ++j1) {
               int resourceId = levels[j1 + newIndex];
               // An entry whose text starts with a 0 byte is empty, and its row is hidden rather
               // than labelled.
               if(textBuffer[resourceId] == 0) {
                  menuItems[j1].visible = false;
               } else {
                  menuItems[j1].visible = true;
                  menuItems[j1].setWidth(resourceId);
               }
            }

            selectedIndex = newIndex;
            rootMenu.markRootDirty();
         }
      }

   }

   private static boolean enterLevelMenu() {
      if(GameCore.isKeyPressedOnce()) {
         selectedIndex = 0;
         Widget menuFlow = createRootMenu();
         Widget.createFill(menuFlow);
         activeMenu = Widget.createFlow(menuFlow);
         activeMenu.setExpandMode(1);
         Widget.createFill(menuFlow);
         Widget statusRow = Widget.createSized(activeMenu, 201);
         statusRow.setHeight(3);
         Widget leftCol = Widget.createColumn(activeMenu);
         Widget listWrap = Widget.createFlow(activeMenu);
         listWrap.setExpandMode(1);
         // Shows at most five entries; the arrow widgets exist only when the list is longer than
         // that.
         int levels[] = levelData[currentLevel][difficultyIndex()];
         int visibleCount = Math.min(5, levels.length);
         AnimatedSprite arrow;
         if(visibleCount < levels.length) {
            subMenuItems = new Widget[2];
            arrow = new AnimatedSprite(2);
            arrow.currentFrame = 1;
            subMenuItems[0] = Widget.createDrawable(listWrap, arrow);
            // Starts hidden because the list opens at offset 0.
            subMenuItems[0].visible = false;
         } else {
            subMenuItems = null;
         }

         menuItems = new Widget[visibleCount];

         for(int i1 = 0; i1 < visibleCount; ++i1) {
            Widget rowCol = Widget.createColumn(listWrap);
            menuItems[i1] = Widget.createSized(rowCol, 201);
            menuItems[i1].setHeight(1);
            int levelResource = levels[i1];
            if(textBuffer[levelResource] == 0) {
               menuItems[i1].visible = false;
            } else {
               menuItems[i1].setWidth(levelResource);
            }

            Widget.createFill(rowCol);
         }

         if(subMenuItems != null) {
            arrow = new AnimatedSprite(2);
            arrow.currentFrame = 0;
            subMenuItems[1] = Widget.createDrawable(listWrap, arrow);
         }

         Widget.createFill(leftCol);
         Widget rightCol = Widget.createColumn(menuFlow);
         Widget backBtn;
         // The back label 2 goes at the top or bottom of this column according to softKeySwap.
         if(softKeySwap) {
            backBtn = Widget.createSized(rightCol, 2);
            Widget.createFill(rightCol);
         } else {
            Widget.createFill(rightCol);
            backBtn = Widget.createSized(rightCol, 2);
         }

         backBtn.setHeight(0);
         rootMenu.validate();
      }

      return true;
   }

   private static void handleOptionKey(int keyCode, boolean isPressed) {
      if(isPressed) {
         if(softKeySwap) {
            if(keyCode == 4194304) {
               keyCode = 2097152;
            } else if(keyCode == 2097152) {
               keyCode = 4194304;
            }
         }

         if(keyCode == 512) {
            keyCode = 2097152;
         }

         // Key 64 sets step to -1 and falls into the 4096 case; both wrap around the two entries.
         int step = 1;
         int newIndex = selectedIndex;
         switch(keyCode) {
            case 64:
               step = -1;
            case 4096:
               newIndex += step;
               newIndex = newIndex < 0 ? optionMenuIds.length - 1 : newIndex;
               newIndex = newIndex >= optionMenuIds.length ? 0 : newIndex;
               break;
            case 65536:
            case 2097152:
               // Quitting takes the save step first when a toggle changed (pendingCode 8),
               // otherwise it goes straight to state 8. Either way it releases the resources of
               // level pauseMenuIds[difficultyIndex() - 1] and switches to screen 0.
               if(optionMenuIds[selectedIndex] == 4) {
                  if(menuChanged) {
                     GameCore.setKey(42);
                     pendingCode = 8;
                  } else {
                     GameCore.setKey(8);
                  }

                  clearRecords(pauseMenuIds[difficultyIndex() - 1]);
                  switchScreen(0);
               }

               if(optionMenuIds[selectedIndex] == 5) {
                  GameCore.setKey(43);
               }
               break;
            case 4194304:
               GameCore.setKey(43);
         }

         if(newIndex != selectedIndex) {
            int prev = selectedIndex;
            selectedIndex = newIndex;
            refreshMenuItems(rootMenu, optionMenuIds, prev);
         }
      }

   }

   private static boolean enterOptionsMenu() {
      if(GameCore.isKeyPressedOnce()) {
         selectedIndex = 0;
         Widget menuFlow = createRootMenu();
         Widget.createFill(menuFlow);
         activeMenu = Widget.createFlow(menuFlow);
         activeMenu.setExpandMode(1);
         Widget.createFill(menuFlow);
         // Same layout as the main menu, with title label 149 and soft-key labels 6 and 2.
         Widget statusRow = Widget.createSized(activeMenu, 149);
         statusRow.setHeight(3);
         Widget.createFill(activeMenu);
         buildMenuItems(activeMenu, optionMenuIds);
         Widget bottomBar = Widget.createColumn(menuFlow);
         Widget leftBtn;
         Widget rightBtn;
         if(softKeySwap) {
            leftBtn = Widget.createSized(bottomBar, 2);
            Widget.createFill(bottomBar);
            rightBtn = Widget.createSized(bottomBar, 6);
         } else {
            leftBtn = Widget.createSized(bottomBar, 6);
            Widget.createFill(bottomBar);
            rightBtn = Widget.createSized(bottomBar, 2);
         }

         leftBtn.setHeight(0);
         rightBtn.setHeight(0);
         rootMenu.validate();
      }

      return true;
   }

   private static void drawMenu(Graphics g) {
      if(GameCore.isKeyPressedOnce()) {
         rootMenu.validate();
      }

      // Clears the whole screen, then draws a light band with 2-pixel borders above and below the
      // active menu area.
      g.setColor(58, 108, 174);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if(activeMenu != null) {
         g.setColor(15595519);
         g.fillRect(0, activeMenu.y - 2, screenWidth, activeMenu.getTotalHeight() + 2);
         g.setColor(4289969);
         g.fillRect(0, activeMenu.y - 2 - 2, screenWidth, 2);
         g.fillRect(0, activeMenu.y + activeMenu.getTotalHeight(), screenWidth, 2);
      }

      GameCore.getFontHeight(0);
      if(overlay != null) {
         overlay.paint(g);
      }

      // Row highlights are skipped in the level list, where selectedIndex is a scroll offset
      // rather than a row number; the selected row gets a different fill colour.
      if(rootMenu != null && menuItems != null && GameCore.getKey() != 44) {
         for(int i = 0; i < menuItems.length; ++i) {
            if(menuItems[i].visible) {
               g.setColor(89, 194, 231);
               if(i == selectedIndex) {
                  g.setColor(230, 148, 88);
               }

               g.fillRect(0, menuItems[i].y + 2, screenWidth, menuItems[i].getTotalHeight() - 4);
            }
         }
      }

      // Painted last so the widgets draw on top of the background and highlights.
      rootMenu.paint(g);
   }

   private static Widget createRootMenu() {
      // Drops every reference into the old tree before Widget.reset, so no stale widget is used
      // after the rebuild.
      menuItems = null;
      subMenuItems = null;
      optionItems = null;
      activeMenu = null;
      rootMenu = null;
      Widget.reset();
      // The root is inset 2 pixels on each side horizontally and spans the full screen height.
      rootMenu = Widget.createRoot(2, 0, screenWidth - 4, screenHeight);
      Widget flow = Widget.createFlow(rootMenu);
      flow.setExpandMode(1);
      return flow;
   }

   public static void buildMenuItems(Widget parent, int[] menuIds) {
      optionItems = null;
      Widget listWrap = Widget.createFlow(parent);
      listWrap.setExpandMode(1);
      int firstVisible = 0;
      int lastVisible = menuIds.length;
      // long lists show only a window of four entries around the selection
      if(menuIds.length > 6) {
         if(selectedIndex <= 1) {
            lastVisible = 4;
         } else if(selectedIndex >= lastVisible - 2 - 1) {
            firstVisible = lastVisible - 4;
         } else {
            firstVisible = selectedIndex - 1;
            lastVisible = selectedIndex + 2 + 1;
         }

         AnimatedSprite arrow = new AnimatedSprite(2);
         arrow.currentFrame = 1;
         Widget.createDrawable(listWrap, arrow);
      }

      Widget column = Widget.createColumn(listWrap);
      Widget rightCol2 = Widget.createFlow(column);
      menuItems = new Widget[menuIds.length];

      for(int i = 0; i < menuIds.length; ++i) {
         Widget col = Widget.createColumn(rightCol2);
         menuItems[i] = Widget.createColumn(col);
         Widget.createFill(col);
         Widget lineCol = Widget.createColumn(menuItems[i]);
         // States below 43 use createLabelItem rows; the menu states use sized widgets with
         // vertical margins.
         if(GameCore.getKey() < 43) {
            createLabelItem(lineCol, menuIds[i], 0, 1);
         } else {
            Widget item = Widget.createSized(lineCol, menuIds[i]);
            item.setHeight(1);
            item.setMargins(0, 0, 2, 2);
         }

         // Rows outside the window are hidden and given expand mode 1, and visible rows get mode
         // 0.
         menuItems[i].visible = false;
         menuItems[i].setExpandMode(1);
         if(i >= firstVisible && i < lastVisible) {
            menuItems[i].visible = true;
            menuItems[i].setExpandMode(0);
         }

         menuItems[i].setMargins(0, 5, 0, 0);
         // The selected row gets the two margin values swapped, which offsets it from the others.
         if(i == selectedIndex) {
            menuItems[i].setMargins(5, 0, 0, 0);
         }

         // Rows 28, 29 and 31 show an on or off label (193 or 194) for their setting, and row 37
         // always shows 196. Each value sits between two arrow frames, and optionItems is indexed
         // by row number.
         int toggleId = -1;
         if(menuIds[i] == 28) {
            toggleId = soundOn ? 193 : 194;
         }

         if(menuIds[i] == 29) {
            toggleId = musicOn ? 193 : 194;
         }

         if(menuIds[i] == 31) {
            toggleId = vibrateOn ? 193 : 194;
         }

         if(menuIds[i] == 37) {
            toggleId = 196;
         }

         if(toggleId != -1) {
            if(optionItems == null) {
               optionItems = new Widget[menuIds.length];
            }

            AnimatedSprite left = new AnimatedSprite(2);
            left.currentFrame = 2;
            AnimatedSprite right = new AnimatedSprite(2);
            right.currentFrame = 3;
            Widget.createDrawable(menuItems[i], left);
            optionItems[i] = Widget.createSized(menuItems[i], toggleId);
            Widget.createDrawable(menuItems[i], right);
            if(GameCore.getKey() < 43) {
               optionItems[i].setHeight(0);
            } else {
               optionItems[i].setHeight(1);
            }
         }
      }

      if(menuIds.length > 6) {
         AnimatedSprite arrow = new AnimatedSprite(2);
         arrow.currentFrame = 0;
         Widget.createDrawable(listWrap, arrow);
      }

      Widget.createFill(column);
   }

   public static void refreshMenuItems(Widget menu, int[] menuIds, int previousIndex) {
      // Uses exactly the same window rules as buildMenuItems, so visibility stays consistent with
      // how the rows were built.
      menu.markRootDirty();
      int firstVisible = 0;
      int lastVisible = menuIds.length;
      if(menuIds.length > 6) {
         if(selectedIndex <= 1) {
            lastVisible = 1 + 3;
         } else if(selectedIndex >= lastVisible - 2 - 1) {
            firstVisible = lastVisible - 3 - 1;
         } else {
            firstVisible = selectedIndex - 1;
            lastVisible = firstVisible + 4;
         }

         for(int i = 0; i < menuIds.length; ++i) {
            menuItems[i].visible = false;
            menuItems[i].setExpandMode(1);
            if(i >= firstVisible && i < lastVisible) {
               menuItems[i].visible = true;
               menuItems[i].setExpandMode(0);
            }

            menuItems[i].setMargins(0, 5, 0, 0);
            if(i == selectedIndex) {
               menuItems[i].setMargins(5, 0, 0, 0);
            }
         }
      } else {
         // Without a window only two rows change: the previous and the new selection swap margins.
         menuItems[previousIndex].setMargins(0, 5, 0, 0);
         menuItems[selectedIndex].setMargins(5, 0, 0, 0);
      }

      menu.validate();
   }

   public static void gc() {
      System.gc();

      try {
         // A short pause after System.gc(); an interruption is ignored.
         Thread.sleep(50L);
      } catch (Exception e) {
         ;
      }

   }

   public static void readSoundPresent() {
      soundPresent = true;
      String prop;
      if((prop = GameCore.getAppPropertyOr("SOUNDPRESENT", (String)null)) != null) {
         // Sound stays enabled unless the SOUNDPRESENT property is exactly "N".
         soundPresent = !prop.equals("N");
      }

   }

   public static void readSoftKeySwap() {
      softKeySwap = false;
      String prop;
      if((prop = GameCore.getAppPropertyOr("SOFTKEYSWAP", (String)null)) != null) {
         // Swapping is on only when the SOFTKEYSWAP property is exactly "Y".
         softKeySwap = prop.equals("Y");
      }

   }

   public final void handleDpad(int xParam, int yParam) {
      // Unit steps become key presses: x +1 gives 1024, x -1 gives 256, y +1 gives 4096 and y -1
      // gives 64. They pass through handleKey, so they also advance or reset the hidden sequence.
      if(xParam == 1 && yParam == 0) {
         handleKey(1024, true);
      } else if(xParam == -1 && yParam == 0) {
         handleKey(256, true);
      } else if(xParam == 0 && yParam == 1) {
         handleKey(4096, true);
      } else if(xParam == 0 && yParam == -1) {
         handleKey(64, true);
      }

      // (0, 0) sends a release of code 0; every other pair is ignored.
      if(xParam == 0 && yParam == 0) {
         handleKey(0, false);
      }

   }

   public static int[] removeValue(int[] data, int excludedValue) {
      int matchCount = 0;

      for(int j1 = 0; j1 < data.length; ++j1) {
         matchCount = data[j1] == excludedValue ? matchCount + 1 : matchCount;
      }

      // Returns the same array, not a copy, when the value is absent. Otherwise it returns a new
      // array with every match removed and the order kept: the seven main-menu ids minus 177 give
      // six.
      if(matchCount == 0) {
         return data;
      } else {
         int[] result = new int[data.length - matchCount];
         int outIndex = 0;

         for(int i = 0; i < data.length; ++i) {
            if(data[i] != excludedValue) {
               result[outIndex] = data[i];
               ++outIndex;
            }
         }

         return result;
      }
   }

   public static Widget createLabelItem(Widget parent, int labelId, int style, int spacing) {
      // style is passed on as the label's height, and spacing is not read.
      return createRowItem(parent, GameCore.getResourceAddress(42, labelId), style);
   }

   public static Widget createRowItem(Widget parent, int width, int height) {
      Widget stack = Widget.createStack(parent);
      // The resource address passed in as width goes to setWidth on a sized widget of kind 12
      // inside a new stack.
      Widget label = Widget.createSized(stack, 12);
      label.setWidth(width);
      label.setHeight(height);
      return stack;
   }

   public static void createBackground() {
      background = new AnimatedSprite(4);
      background.currentFrame = 0;
   }

   public static int difficultyIndex() {
      // Maps 40 to 1, 42 to 2 and anything else to 0; used as the second levelData index.
      int index = 0;
      switch(difficulty) {
         case 40:
            index = 1;
            break;
         case 42:
            index = 2;
      }

      return index;
   }

   public final int identity(int x) {
      return x;
   }

   public final void setPausedSafe(boolean isPaused) {
      try {
         // Any Throwable from setPaused is swallowed.
         setPaused(isPaused);
      } catch (Throwable e) {
         ;
      }

   }

   public static void setPaused(boolean flag) {
      paused = flag;
      // wasPaused is only ever set here. Pausing stops the current sound, and in states 4 to 42
      // other than 39 it notifies the screen, snapshots the timers and, unless the menu screen is
      // showing, moves to the main menu with menuChanged cleared. Unpausing only clears paused.
      if(flag) {
         wasPaused = true;
         stopSound();
         if(GameCore.getKey() > 3 && GameCore.getKey() < 43 && GameCore.getKey() != 39) {
            currentScreen.onVisibilityChanged(flag);
            saveTimers();
            if(currentScreen != GameMenu.getInstance()) {
               menuChanged = false;
               GameCore.setKey(43);
            }
         }
      }

   }

   private static void returnToMenu() {
      // Restores the timers so time spent in the menu is not counted, then moves to state 20.
      currentScreen.onVisibilityChanged(false);
      restoreTimers();
      GameCore.setKey(20);
   }

   public abstract void onVisibilityChanged(boolean visible);

   public abstract boolean isFinished();

   public abstract void drawScreen(Graphics g);

   public abstract void keyPressed(int keyCode, boolean isPressed);

   public abstract void pointerPressed(int x, int y);

   public static void switchScreen(int screenId) {
      // Ids 0, 1 and 3 pick a screen; any other id keeps the current one, but it is still recorded
      // and handed to the canvas again.
      gc();
      GameEngine.screenId = screenId;
      stopSound();
      switch(screenId) {
         case 0:
            currentScreen = GameMenu.getInstance();
            break;
         case 1:
            currentScreen = new TimingGame();
            break;
         case 3:
            currentScreen = new RaceScreen();
      }

      WinterGames.gameCanvas.nextScreen = currentScreen;
   }

   public static int formatNumber(int textId, int suffixLen, int value, int digits, boolean hasUnit) {
      int textPtr = GameCore.getResourceAddress(42, textId) + suffixLen;
      // Text form is [(d)]digits.digit[m], with value in tenths. neededLen counts the characters
      // but not the terminator: 3 up to 9.9, one more from 10.0 and another from 100.0.
      int neededLen = 3;

      if(value >= 1000) {
         neededLen = 5;
      } else if(value >= 100) {
         neededLen = 4;
      }

      if(digits > 0) {
         neededLen += 3;
      }

      if(hasUnit) {
         ++neededLen;
      }

      // One byte before the next string is kept for the terminator. When the text does not fit,
      // the method writes nothing and returns 0.
      int availableLen = GameCore.getResourceAddress(42, textId + 1) - 1 - textPtr;
      if(availableLen < neededLen) {
         return 0;
      } else {
         int pos = 0;
         // Example: value 1234, digits 2 and a unit give "(2)123.4m", 9 characters. The digits
         // argument must be 0 to 9 to stay a single digit, and values of 10000 or more lose their
         // leading digit.
         if(digits > 0) {
            textBuffer[textPtr + 0] = 40;
            textBuffer[textPtr + 0 + 1] = (byte)(48 + digits);
            textBuffer[textPtr + 0 + 2] = 41;
            pos += 3;
         }

         if(value >= 1000) {
            textBuffer[textPtr + pos] = (byte)(48 + value / 1000 % 10);
            ++pos;
         }

         if(value >= 100) {
            textBuffer[textPtr + pos] = (byte)(48 + value / 100 % 10);
            ++pos;
         }

         textBuffer[textPtr + pos] = (byte)(48 + value / 10 % 10);
         textBuffer[textPtr + pos + 1] = 46;
         textBuffer[textPtr + pos + 2] = (byte)(48 + value % 10);
         pos += 3;
         if(hasUnit) {
            textBuffer[textPtr + pos] = 109;
            ++pos;
         }

         textBuffer[textPtr + pos] = 0;
         return neededLen;
      }
   }

   public static void setText(String text, int textId) {
      // Copies only up to the capacity before the next string, keeping only the low byte of each
      // char. A null text writes just the terminator.
      int addr = GameCore.getResourceAddress(42, textId);
      int len = 0;
      if(text != null) {
         len = Math.min(text.length(), GameCore.getResourceAddress(42, textId + 1) - 1 - addr);
      }

      for(int i = 0; i < len; ++i) {
         textBuffer[addr + i] = (byte)text.charAt(i);
      }

      textBuffer[addr + len] = 0;
   }

   public static void clearRecords(int level) {
      // findEntry is called until it returns -1; the initial id 0 and any other non-positive id
      // unload nothing.
      GameCore.clearEntry(0, level);

      for(int recordId = 0; recordId != -1; recordId = GameCore.findEntry(0, level)) {
         if(recordId > 0) {
            byte recordType = textBuffer[recordId];
            GameCore.unloadImages(recordType);
         }
      }

      // Levels 0, 3, 6, 11 and 15 also release image blocks 0 to 4 in that order.
      switch(level) {
         case 0:
            GameCore.unloadImageBlock(0);
            break;
         case 3:
            GameCore.unloadImageBlock(1);
            break;
         case 6:
            GameCore.unloadImageBlock(2);
            break;
         case 11:
            GameCore.unloadImageBlock(3);
            break;
         case 15:
            GameCore.unloadImageBlock(4);
      }

      gc();
   }

   public static void addPlayerScore(int score, int total) {
      // The score replaces the slot's value, while the total is added to the slot's running time
      // and kept in lastScoreDelta.
      playerScores[teamCount - 1] = score;
      lastScoreDelta = total;
      playerTimes[teamCount - 1] += total;
   }

   public static void setTimeText(int timeMs, int textId, boolean signed) {
      int addr = GameCore.getResourceAddress(42, textId);
      int resourceLen = 0;
      // An optional "+" or "-" comes first, and the time itself is written as an absolute value
      // after it.
      if(signed) {
         byte[] timeStr = textBuffer;
         int index = resourceLen++;
         timeStr[addr + index] = (byte)(timeMs < 0 ? 45 : 43);
      }

      int capacity = GameCore.getResourceAddress(42, textId + 1) - addr - resourceLen - 1;
      // Formatting needs at least 8 bytes of room; otherwise nothing beyond the sign is written.
      // The clamp to 599999 caps the display at 9:59:99.
      if(capacity > 7) {
         if(timeMs > 599999 || timeMs < -599999) {
            timeMs = 599999;
         }

         formatTime(addr + resourceLen, Math.abs(timeMs));
      }
   }

   // writes the time as m:ss:hh
   private static void formatTime(int addr, int timeMs) {
      // Example: 83450 ms gives 1 minute, 83450 / 10000 % 6 = 2, 83 % 10 = 3, then 4 and 5, so the
      // text is "1:23:45".
      textBuffer[addr++] = (byte)(48 + timeMs / 60000 % 10);
      textBuffer[addr++] = 58;
      textBuffer[addr++] = (byte)(48 + timeMs / 10000 % 6);
      textBuffer[addr++] = (byte)(48 + timeMs / 1000 % 10);
      textBuffer[addr++] = 58;
      textBuffer[addr++] = (byte)(48 + timeMs / 100 % 10);
      textBuffer[addr++] = (byte)(48 + timeMs / 10 % 10);
      textBuffer[addr] = 0;
   }

   public static void drawLevelBar(Graphics g, int timeMs, boolean scaled, int value, int maxValue) {
      int barHeight = 15;
      // The strip is 15 pixels tall, or proportionally shorter when scaled and value is below
      // maxValue: value 5 of 10 gives 7 pixels.
      if(value > maxValue) {
         value = maxValue;
      }

      if(scaled && value < maxValue) {
         barHeight = 15 * value / maxValue;
      }

      g.setColor(58, 108, 174);
      g.fillRect(0, 0, screenWidth, barHeight);

      if(timeMs != -1) {
         GameCore.setFont(0);
         int textAddr = GameCore.getResourceAddress(42, 198);
         // Measured once, from a zero time, and cached in labelOffset.
         if(labelOffset == 0) {
            setTimeText(0, 198, false);
            labelOffset = GameCore.getStringWidth(textAddr) + 4;
         }

         setTimeText(timeMs, 198, false);
         GameCore.getFontHeight(0);
         int xx = 2;
         // When scaled, the label slides in from the left edge: at value 0 it starts width - 2
         // pixels off screen, and at maxValue it sits at x = 2.
         if(scaled) {
            int width = GameCore.getStringWidth(textAddr) + 2;
            if(value < maxValue) {
               xx = 2 - width + width * value / maxValue;
            }
         }

         // Anchor 0x14 is MIDP's TOP | LEFT.
         GameCore.drawString(g, textAddr, xx, 2, 0x14);
      }
   }

   public static void drawOverlay(Graphics g, boolean scaled, int value, int maxValue) {
      int clipH = background.height;
      // The sprite rises from the bottom edge by a share of its height equal to value / maxValue,
      // in the right corner when softKeySwap is set and the left corner otherwise.
      if(scaled && value < maxValue) {
         clipH = background.height * value / maxValue;
      }

      if(softKeySwap) {
         background.moveTo(screenWidth - background.width, screenHeight - clipH);
         background.paint(g);
      } else {
         background.moveTo(0, screenHeight - clipH);
         background.paint(g);
      }

   }

   public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int percent) {
      // Percent is clamped to 0..100. The red channel stays 255 up to 75% and then falls to 128,
      // while green rises from 0 to 255 by 75%: 50% gives red 255, green 170.
      int p = percent > 0 ? (percent < 100 ? percent : 100) : 0;
      g.setColor(colorHi);
      g.fillRect(x, y, w, h);
      int r = p > 75 ? 255 : 255 * p / 75;
      int gr = p < 75 ? 255 : 255 - 127 * (p - 75) / 25;
      g.setColor(gr, r, 0);
      // The fill grows to the right when the box is at least as wide as it is tall, and upwards
      // from the bottom otherwise.
      int fillW = w >= h ? w * p / 100 : w;
      int fillH = w < h ? h * p / 100 : h;
      g.fillRect(x, y - fillH + h, fillW, fillH);
      g.setColor(colorLo);
      g.drawRect(x, y, w, h);
   }

   public static void drawLetters(Graphics g, int x, int y, int w, int h) {
      // Splits the width into eighths and centres a six-cell band with a margin of base pixels.
      // The last cell is tail wide so it reaches the right edge: w = 41 gives cellW 5, base 5 and
      // tail 6.
      int cellW = w / 8;
      int cellH = h / 3;
      int base = (w - cellW * 6) / 2;
      int tail = w % 2 != 0 ? base + 1 : base;

      int currentX;
      g.setColor(colorHi);
      currentX = x + base + cellW * 0;
      g.fillRect(currentX, y, cellW, h);
      currentX = x + base + cellW * 2;
      g.fillRect(currentX, y, cellW, h);
      currentX = x + base + cellW * 4;
      g.fillRect(currentX, y, cellW, h);
      currentX = x + base + cellW * 6;
      g.fillRect(currentX, y, tail, h);
      g.setColor(colorLo);
      g.fillRect(x, y, base, h);
      currentX = x + base + cellW * 1;
      g.fillRect(currentX, y, cellW, h);
      currentX = x + base + cellW * 3;
      g.fillRect(currentX, y, cellW, h);
      currentX = x + base + cellW * 5;
      g.fillRect(currentX, y, cellW, h);
      // The middle third is painted dark across the full width and then lit again at the left
      // margin and cells 1, 3 and 5, inverting the pattern of the column stripes there.
      g.fillRect(x, y + cellH, w, cellH);
      g.setColor(colorHi);
      g.fillRect(x, y + cellH, base, cellH);
      currentX = x + base + cellW * 1;
      g.fillRect(currentX, y + cellH, cellW, cellH);
      currentX = x + base + cellW * 3;
      g.fillRect(currentX, y + cellH, cellW, cellH);
      currentX = x + base + cellW * 5;
      g.fillRect(currentX, y + cellH, cellW, cellH);
   }

   public static void drawCircles(Graphics g, int x, int y, int w, int h, boolean fillBackground) {
      if(fillBackground) {
         g.setColor(colorHi);
         g.fillRect(x, y, w, h);
      }

      // Ellipse outlines w / 3 - 1 wide and 2h / 3 - 1 tall: the first, third and fifth sit on the
      // top edge, and the second and fourth sit on the bottom edge between them.
      int diameter = w / 3 - 1;
      int radius = diameter / 2;
      int halfHeight = h * 2 / 3 - 1;
      g.setColor(ballColor1);
      g.drawArc(x, y, diameter, halfHeight, 0, 360);
      g.setColor(ballColor2);
      g.drawArc(x + w / 3 - radius - 1, y + h - halfHeight - 1, diameter, halfHeight, 0, 360);
      g.setColor(ballColor3);
      g.drawArc(x + w / 2 - radius - 1, y, diameter, halfHeight, 0, 360);
      g.setColor(ballColor4);
      g.drawArc(x + w * 2 / 3 - radius - 1, y + h - halfHeight - 1, diameter, halfHeight, 0, 360);
      g.setColor(ballColor5);
      g.drawArc(x + w - diameter - 1, y, diameter, halfHeight, 0, 360);
   }

   public static void startTimer(int index, int delay) {
      // Elapsed starts at -delay, and hasTimerExpired returns false until delay milliseconds have
      // passed: delay 500 expires half a second later.
      timerElapsed[index] = -delay;
      timerStart[index] = currentTimeMillis() + delay;
   }

   public static void resetTimer(int index) {
      timerElapsed[index] = 0;
      timerStart[index] = currentTimeMillis();
   }

   public static boolean hasTimerExpired(int index) {
      // Also refreshes the value returned by getTimerElapsed.
      timerElapsed[index] = currentTimeMillis() - timerStart[index];
      return timerElapsed[index] >= 0;
   }

   public static int currentTimeMillis() {
      // Masks the time to 31 bits so it is never negative; the value wraps after about 24.8 days.
      return (int)(ScreenInfo.lastTime & 2147483647L);
   }

   public static int getTimerElapsed(int index) {
      return timerElapsed[index];
   }

   public static void saveTimers() {
      for(int i = 0; i < 5; ++i) {
         // Only elapsed values are saved; restoreTimers rebuilds each start from them, so a timer
         // resumes where it stopped.
         timerSaved[i] = currentTimeMillis() - timerStart[i];
      }

   }

   public static void restoreTimers() {
      for(int i = 0; i < 5; ++i) {
         timerStart[i] = currentTimeMillis() - timerSaved[i];
      }

   }

   public final int sin(int angle) {
      // Reads the table by quadrant, in whole degrees scaled by 10000: -120 gives -sineTable[60] =
      // -8660, and 150 gives sineTable[30] = 5000.
      int a = normalizeAngle(angle);
      if(a <= -90) {
         return -sineTable[a + 180];
      } else {
         return a <= 0 ? -sineTable[-a] : (a <= 90 ? sineTable[a] : sineTable[180 - a]);
      }
   }

   public final int cos(int angle) {
      // Shifts by a quarter turn, so cos(0) reads sin(90) = 10000.
      return this.sin(angle + 90);
   }

   // maps an angle into (-180, 180]
   private static int normalizeAngle(int angle) {
      // Examples: 370 gives 10, 200 gives -160, -200 gives 160, and -180 and -540 both give 180.
      int turns = Math.abs(angle / 360);
      int result = 0;
      if(angle >= 0) {
         result = angle - turns * 360;
         if(result > 180) {
            result -= 360;
         }
      } else {
         result = angle + turns * 360;
         if(result <= -180) {
            result += 360;
         }
      }

      return result;
   }

   public final void setCamera(int x, int y, int z, int tx, int ty, int tz) {
      zoom = unitScale;
      zoomOffset = 0;
      camX = x;
      camY = y;
      camZ = z;
      int len;
      // Yaw comes from the x-z components and pitch from y against the horizontal length. With ty
      // = 0, tx = 3 and tz = 4: after the shift, len = 20, mxC = -2457 and mxD = 3276, about -0.6
      // and 0.8 out of 4096.
      if(tx == 0 && ty == 0 && tz > 0) {
         projMode = 3;
      } else if(ty == 0) {
         tx <<= this.projShift;
         tz <<= this.projShift;
         // The squared, shifted components must fit in an int, so inputs must stay well below 2^13
         // when projShift is 2.
         len = GameCore.isqrt(tx * tx + tz * tz);
         mxC = -(tx << fixedBits) / len;
         mxD = (tz << fixedBits) / len;
         projMode = 2;
      } else if(tx == 0) {
         ty <<= this.projShift;
         tz <<= this.projShift;
         len = GameCore.isqrt(ty * ty + tz * tz);
         mxA = (ty << fixedBits) / len;
         mxB = (tz << fixedBits) / len;
         projMode = 1;
      } else {
         tx <<= this.projShift;
         ty <<= this.projShift;
         tz <<= this.projShift;
         len = GameCore.isqrt(tx * tx + tz * tz);
         mxC = -(tx << fixedBits) / len;
         mxD = (tz << fixedBits) / len;
         int len2 = GameCore.isqrt(ty * ty + len * len);
         mxA = (ty << fixedBits) / len2;
         mxB = (len << fixedBits) / len2;
         // mxE to mxH combine yaw and pitch for mode 0 and are shifted back to fixedBits fraction
         // bits.
         mxE = mxC * mxA >> fixedBits;
         mxF = mxC * mxB >> fixedBits;
         mxG = mxD * mxA >> fixedBits;
         mxH = mxD * mxB >> fixedBits;
         projMode = 0;
      }

   }

   public final void setCameraFull(int x, int y, int z, int dx, int dy, int upx, int upy) {
      zoom = unitScale;
      zoomOffset = 0;
      camX = x;
      camY = y;
      camZ = z;
      int len;
      // Same construction as setCamera, but yaw comes from (dx, dy) and pitch from (upx, upy) as
      // separate vectors; mode 3 applies when both x parts are 0 and either y part is positive.
      if(dx == 0 && upx == 0 && (dy > 0 || upy > 0)) {
         projMode = 3;
      } else if(upx == 0) {
         dx <<= this.projShift;
         dy <<= this.projShift;
         len = GameCore.isqrt(dx * dx + dy * dy);
         mxC = -(dx << fixedBits) / len;
         mxD = (dy << fixedBits) / len;
         projMode = 2;
      } else if(dx == 0) {
         upx <<= this.projShift;
         upy <<= this.projShift;
         len = GameCore.isqrt(upx * upx + upy * upy);
         mxA = (upx << fixedBits) / len;
         mxB = (upy << fixedBits) / len;
         projMode = 1;
      } else {
         dx <<= this.projShift;
         dy <<= this.projShift;
         upx <<= this.projShift;
         upy <<= this.projShift;
         len = GameCore.isqrt(dx * dx + dy * dy);
         mxC = -(dx << fixedBits) / len;
         mxD = (dy << fixedBits) / len;
         int len2 = GameCore.isqrt(upx * upx + upy * upy);
         mxA = (upx << fixedBits) / len2;
         mxB = (upy << fixedBits) / len2;
         mxE = mxC * mxA >> fixedBits;
         mxF = mxC * mxB >> fixedBits;
         mxG = mxD * mxA >> fixedBits;
         mxH = mxD * mxB >> fixedBits;
         projMode = 0;
      }

   }

   public static void setViewDistance(int distance) {
      viewDistance = distance;
   }

   public final void projectPoint(int idx, int x, int y, int z) {
      // Depth is first scaled by zoom and offset; with the defaults 1000 / 1000 + 0 it stays as z.
      int d = z * zoom / unitScale + zoomOffset;
      int u;
      int v;
      int dia;
      // Each branch yields camera-space u, v and depth dia with scaleBits (7) fraction bits; mode
      // 3 skips rotation, and the default branch repeats mode 0.
      switch(projMode) {
         case 0:
            u = mxC * (d - camZ) + mxD * (x - camX) >> fixedBits - scaleBits;
            v = mxE * (x - camX) + mxB * (y - camY) + mxG * (-d + camZ) >> fixedBits - scaleBits;
            dia = mxF * (-x + camX) + mxA * (y - camY) + mxH * (d - camZ) >> fixedBits - scaleBits;
            break;
         case 1:
            u = x - camX << scaleBits;
            v = mxA * (-d + camZ) + mxB * (y - camY) >> fixedBits - scaleBits;
            dia = mxB * (d - camZ) + mxA * (y - camY) >> fixedBits - scaleBits;
            break;
         case 2:
            u = mxC * (d - camZ) + mxD * (x - camX) >> fixedBits - scaleBits;
            v = y - camY << scaleBits;
            dia = mxD * (d - camZ) + mxC * (-x + camX) >> fixedBits - scaleBits;
            break;
         case 3:
            u = x - camX << scaleBits;
            v = y - camY << scaleBits;
            dia = d - camZ << scaleBits;
            break;
         default:
            u = mxC * (d - camZ) + mxD * (x - camX) >> fixedBits - scaleBits;
            v = mxE * (x - camX) + mxB * (y - camY) + mxG * (-d + camZ) >> fixedBits - scaleBits;
            dia = mxF * (-x + camX) + mxA * (y - camY) + mxH * (d - camZ) >> fixedBits - scaleBits;
      }

      // Perspective divide: scale is viewDistance * 2^(fixedBits + projShift) / dia. Camera at the
      // origin in mode 3, point (10, 0, 100) and viewDistance 200 give u = 1280, dia = 12800,
      // scale = 256 and screen x = 20 + offsetX.
      screenScale[idx] = computeScale(dia);
      screenX[idx] = (u * screenScale[idx] >> fixedBits + this.projShift) + offsetX;
      screenY[idx] = (v * screenScale[idx] >> fixedBits + this.projShift) + offsetY;
   }

   private int computeScale(int distance) {
      // Depth is floored at 5 units (640 in scaled form), so points at or behind the camera
      // neither divide by zero nor flip sign.
      if(distance < 5 << scaleBits) {
         distance = 5 << scaleBits;
      }

      return (viewDistance << fixedBits + this.projShift) / distance;
   }

   public static int getScreenX(int idx) {
      return screenX[idx];
   }

   public static int getScreenY(int idx) {
      return screenY[idx];
   }

   public final int getScale(int idx) {
      // Returns viewDistance / depth in units of 1/128 for any projShift, because computeScale
      // adds projShift bits and this shift removes all but two of them.
      return screenScale[idx] >> this.projShift - 2;
   }

   public static void drawPalette(Graphics g, int x, int y, int w, int h) {
      // Positions use 10 fraction bits so rounding is spread over the bands. Each band is drawn
      // one pixel taller to avoid gaps: h = 10 gives five bands 3 pixels tall, starting 2 pixels
      // apart.
      int startY = y << 10;
      int totalH = h << 10;
      int stepH = totalH / palette.length;

      for(int i = 0; i < palette.length; ++i) {
         g.setColor(palette[i]);
         g.fillRect(x, startY >> 10, w, (Math.min(stepH, totalH) >> 10) + 1);
         startY += stepH;
         totalH -= stepH;
      }

   }

   public final void loadSounds() {
      if(soundPresent) {
         gc();

         try {
            // The bank is initialised first, which releases all previous sounds. A failing load
            // skips the loads after it, and those fields keep their old values.
            initSound(7);
            keyUp = SoundPlayer.load(logoBytes, 1, 1, true);
            SoundPlayer.load(helpBytes, 1, 1, true);
            keyDown = SoundPlayer.load(aboutBytes, 1, 1, true);
            keyLeft = SoundPlayer.load(tutorialBytes, 1, 1, true);
            keyRight = SoundPlayer.load(titleBytes, 1, 1, true);
            keyFire = SoundPlayer.load(introMessageBytes, 1, 1, true);
            keyBack = SoundPlayer.load(creditsBytes, 1, 1, true);
         } catch (Exception e) {
            ;
         }

         gc();
      }

   }

   private static void initSound(int bankId) {
      if(soundPresent) {
         try {
            // Reset before releasing everything, so stopSound never targets a released handle.
            lastSoundId = noSound;
            SoundPlayer.releaseAll();
            SoundPlayer.init(bankId);
         } catch (Exception e) {
            ;
         }

      }
   }

   public static void playSound(int soundId, boolean loop) {
      if(soundPresent) {
         try {
            // One-shot sounds need soundOn and looping ones need musicOn; negative ids, such as a
            // handle whose load failed, are ignored.
            if((soundOn && !loop || musicOn && loop) && soundId >= 0) {
               SoundPlayer.enable();
               if(loop) {
                  SoundPlayer.play(soundId, 1);
               } else {
                  SoundPlayer.play(soundId, 0);
               }

               // Remembered so stopSound can stop this sound later.
               lastSoundId = soundId;
            }
         } catch (Exception e) {
            ;
         }
      }

   }

   public static void stopSound() {
      if(soundPresent) {
         try {
            // Stops only the most recently played sound, and lastSoundId is not cleared
            // afterwards.
            if(lastSoundId != noSound) {
               SoundPlayer.stop(lastSoundId);
            }
         } catch (Exception e) {
            ;
         }
      }

   }
}
